package com.alnoro.freeprints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.alnoro.freeprints.workflow.pages.home.SavedOrderDialogFragment;
import com.alnoro.freeprints.workflow.pages.shoppingcart.EmptyShoppingCartActivity;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The prints cart is saved, comes back after a restart as a saved order, and goes on to checkout. */
@RunWith(RobolectricTestRunner.class)
public class PrintsCartTest {

	@Test
	public void savedCartSurvivesRestartAndReachesCheckout() {
		PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{1800, 1200}, new int[]{1200, 1800});
		String guid = ShoppingCart.getInstance().getGuid();
		PAStartActivity home = restart();
		assertEquals(guid, ShoppingCart.getInstance().getGuid());
		assertEquals(2, ShoppingCart.getInstance().getItems().size());
		assertEquals(1, ShoppingCart.getInstance().getItems().get(0).getQuantity("4x6"));
		AppTestSupport.tap(savedOrderDialog(home).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		// not signed in: checkout starts with the shipping address
		assertEquals(EditAddressActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startOverEmptiesCartAndCheckoutShowsEmptyCart() {
		PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{1800, 1200});
		String guid = ShoppingCart.getInstance().getGuid();
		PAStartActivity home = restart();
		AppTestSupport.tap(savedOrderDialog(home).getButton(DialogInterface.BUTTON_NEGATIVE));
		AppTestSupport.idle();
		assertEquals(0, ShoppingCart.getInstance().getItems().size());
		assertTrue(!guid.equals(ShoppingCart.getInstance().getGuid()));
		home.startShoppingCart();
		EmptyShoppingCartActivity empty = AppTestSupport.follow(home);
		assertTrue(AppTestSupport.texts(empty).toString(), AppTestSupport.texts(empty).contains(empty.getString(com.zalrolix.fpin.R.string.empty_shopping_cart)));
	}

	/** What the Application does at start: the cart is built anew and loads its saved files; then the home opens. */
	private static PAStartActivity restart() {
		// a new process has not offered the saved order yet
		com.alnoro.freeprints.workflow.pages.home.CartManager.getInstance().cartChanged = false;
		ShoppingCart.CartHolder.resetCart();
		ShoppingCart.getInstance().LoadCartItem();
		AppTestSupport.idle();
		return PrintsFlow.home();
	}

	private static AlertDialog savedOrderDialog(PAStartActivity home) {
		for (Object fragment : home.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SavedOrderDialogFragment) {
				return (AlertDialog) ((SavedOrderDialogFragment) fragment).getDialog();
			}
		}
		throw new AssertionError("no saved-order dialog on the home");
	}
}
