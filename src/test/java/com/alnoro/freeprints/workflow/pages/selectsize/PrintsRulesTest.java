/*
 * These tests drive the size screen as a customer would. Each test picks photos of given pixel
 * sizes through PrintsFlow, moves the quantity picker of a size tab up by some steps and taps its
 * positive button. It then runs the main looper with AppTestSupport.idle() and reads the result
 * from the ShoppingCart singleton's first item or from the texts on screen. Each test starts again
 * from PrintsFlow.home(), and AppTestSupport clears the cart that earlier tests left.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.ShoppingCart;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Rules of the size screen: quantities, the low-resolution check and the subtotal. */
@RunWith(RobolectricTestRunner.class)
public class PrintsRulesTest {

	@Test
	public void tenCopiesAreAppliedOnlyAfterConfirmationAndWalletsCountInSetsOfFour() {
		// A single photo of 1800x1200 pixels is large enough for every size asked for here.
		SelectSizeActivity select = PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{1800, 1200});
		ShoppingCart.CartItem item = ShoppingCart.getInstance().getItems().get(0);
		// The picker opens at one copy, so nine steps up asks for ten.
		AppTestSupport.tap(PrintsFlow.openQuantityPicker(select, "5\"x7\"", 9).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		// Ten copies are not applied yet, because a second dialog asks to confirm them first.
		assertEquals(0, item.getQuantity("5x7"));
		// The latest dialog is that confirmation, and tapping its positive button applies the ten
		// copies.
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		assertEquals(10, item.getQuantity("5x7"));
		// one set of wallets is four prints
		AppTestSupport.tap(PrintsFlow.openQuantityPicker(select, "Wallet", 0).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		// Zero steps keeps the picker's first value, which is one set, and the cart counts it as
		// four prints under the wallet_2x3 key.
		assertEquals(4, item.getQuantity("wallet_2x3"));
	}

	@Test
	public void printLargerThanPhotoAllowsIsWarnedBeforeCheckout() {
		// 600x400 pixels hold a 4x6 (400 at 100 dpi) but not an 8x10 (600 at 75 dpi)
		SelectSizeActivity select = PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{600, 400});
		// The tag ends in the photo's index, so index 0 finds the warning of the only photo
		// chosen.
		View warning = select.getWindow().getDecorView().findViewWithTag("select_size_image_container0").findViewById(R.id.lowresolution_warning_Layout);
		// The 4x6 that the photo starts with fits its pixels, so the warning is hidden at first.
		assertEquals(View.INVISIBLE, warning.getVisibility());
		AppTestSupport.tap(PrintsFlow.openQuantityPicker(select, "8\"x10\"", 0).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		assertEquals(View.VISIBLE, warning.getVisibility());
		AppTestSupport.tap(cartButton(select.getWindow().getDecorView()));
		AppTestSupport.idle();
		// The warning dialog is a fragment that is only found by its tag.
		LowResolutionWarnDialog dialog = (LowResolutionWarnDialog) select.getSupportFragmentManager().findFragmentByTag("mLowResolutionWarnDlg");
		assertNotNull(dialog);
		// keep the order as it is: checkout goes on, to sign in first
		AppTestSupport.tap(((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		// No customer is signed in, so continuing checkout starts the sign-in screen.
		assertEquals(SigninActivity.class.getName(), Shadows.shadowOf(select).getNextStartedActivity().getComponent().getClassName());
	}

	/** The cart button of the size screen's action bar. */
	private static View cartButton(View view) {
		// Menu item 101 is the cart's action view, so that view is returned and not the toolbar
		// itself.
		if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(101) != null) {
			return ((Toolbar) view).getMenu().findItem(101).getActionView();
		}
		// The search goes depth first through the children in order and answers the first match.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = cartButton(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		// Null tells the caller that no branch below this view holds the cart item.
		return null;
	}

	@Test
	public void extraCopiesOfTheFreeSizeAreChargedAtItsPrice() {
		SelectSizeActivity select = PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{1800, 1200});
		// 4x6 starts at one copy: two more
		AppTestSupport.tap(PrintsFlow.openQuantityPicker(select, "4\"x6\"", 2).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		assertEquals(3, ShoppingCart.getInstance().getItems().get(0).getQuantity("4x6"));
		// Two paid copies make a subtotal of ₹18, so each extra 4x6 costs ₹9.
		assertTrue(AppTestSupport.texts(select).toString(), AppTestSupport.texts(select).containsAll(java.util.Arrays.asList("3 prints: 1 free, 2 paid", "Subtotal: \u20b918")));
	}
}
