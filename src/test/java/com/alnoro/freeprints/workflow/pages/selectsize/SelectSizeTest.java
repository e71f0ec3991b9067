package com.alnoro.freeprints.workflow.pages.selectsize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivityTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The chosen photos get a size and a quantity from the size tabs and the quantity picker. */
@RunWith(RobolectricTestRunner.class)
public class SelectSizeTest {

	@Test
	public void sizeTabSetsQuantityOfCurrentPhoto() {
		PAStartActivity home = PrintsFlow.home();
		SelectSizeActivity select = PrintsFlow.choosePhotos(home, new int[]{1800, 1200}, new int[]{1200, 1800});
		// the picker opens at one copy: two steps up
		AppTestSupport.tap(PrintsFlow.openQuantityPicker(select, "5\"x7\"", 2).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		assertEquals(3, ShoppingCart.getInstance().getItems().get(0).getQuantity("5x7"));
		// one free 4x6 per photo, three 5x7 at the IN site's 25 rupees
		assertTrue(AppTestSupport.texts(select).containsAll(Arrays.asList("5 prints: 2 free, 3 paid", "Subtotal: \u20b975", "QTY 3")));
	}

	/** On a US build's phone the two easel sizes share the bar without arrows, also when the posters were shown before. */
	@Test
	@Config(application = OtherBuildApp.class)
	public void easelSizesFitTheBarAfterThePosters() {
		SelectSizeActivity select = PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{1800, 1200});
		AppTestSupport.asBuildOf("us_flaNormal");
		try {
			AppTestSupport.tap(select.findViewById(R.id.layout_types_poster));
			AppTestSupport.tap(select.findViewById(R.id.layout_types_easel));
			assertEquals(View.GONE, select.findViewById(R.id.rightArrow).getVisibility());
		} finally {
			AppTestSupport.asBuildOf("in_flaNormal");
		}
	}

	/** A size has one unit price, so the quantity picker, the size screen's bar and the cart show one amount for a count. */
	@Test
	public void aCountOfPrintsCostsTheSameOnThePickerTheBarAndTheCart() {
		SelectSizeActivity select = PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{1800, 1200});
		AlertDialog picker = PrintsFlow.openQuantityPicker(select, "5\"x7\"", 11);
		String[] labels = ((NumberPicker) picker.findViewById(R.id.picker_price)).getDisplayedValues();
		assertTrue(labels[4], labels[4].endsWith(" \u20b9100"));
		assertTrue(labels[12], labels[12].endsWith(" \u20b9300"));
		AppTestSupport.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(12, ShoppingCart.getInstance().getItems().get(0).getQuantity("5x7"));
		assertTrue(AppTestSupport.texts(select).contains("Subtotal: \u20b9300"));
		Activity cart = CCAvenuePaymentActivityTest.cart(select);
		assertEquals("\u20b9300", ((TextView) cart.findViewById(R.id.lblSubtotal)).getText().toString());
	}

	/** A customer signed in before choosing has the account's free prints (one): the bar and the cart charge alike. */
	@Test
	public void aSignedInCustomersFreePrintsCostTheSameOnTheBarAndTheCart() {
		PAStartActivity home = PrintsFlow.home();
		CheckoutSteps.signInNewCustomer();
		SelectSizeActivity select = PrintsFlow.choosePhotos(home, new int[]{1800, 1200}, new int[]{1200, 1800});
		AppTestSupport.tap(PrintsFlow.openQuantityPicker(select, "8\"x10\"", 0).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		assertTrue(AppTestSupport.texts(select).toString(), AppTestSupport.texts(select).containsAll(Arrays.asList("3 prints: 1 free, 2 paid", "Subtotal: \u20b9108")));
		Activity cart = CCAvenuePaymentActivityTest.cart(select);
		assertEquals("\u20b9108", ((TextView) cart.findViewById(R.id.lblSubtotal)).getText().toString());
	}

	/** A cart whose 4x6 prints are partly free lists the free row beside the paid one; its QTY column sums to the prints ordered. */
	@Test
	public void theCartListsTheFreeAndThePaidRowsOfASize() {
		SelectSizeActivity select = PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{1800, 1200}, new int[]{1200, 1800});
		AppTestSupport.tap(PrintsFlow.openQuantityPicker(select, "4\"x6\"", 2).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		// four 4x6 prints; the new customer signed in at checkout has one free print
		ViewGroup rows = (ViewGroup) ((ViewGroup) CCAvenuePaymentActivityTest.cart(select).findViewById(R.id.cart_items_datail)).getChildAt(0);
		assertEquals(2, rows.getChildCount());
		int qty = 0;
		for (int i = 0; i < rows.getChildCount(); i++) {
			assertEquals("4x6 Prints", ((TextView) rows.getChildAt(i).findViewById(R.id.lblCommonSizeTitle)).getText().toString());
			qty += Integer.parseInt(((TextView) rows.getChildAt(i).findViewById(R.id.lbCommonCount)).getText().toString());
		}
		assertEquals(4, qty);
		assertEquals("Free", ((TextView) rows.getChildAt(0).findViewById(R.id.lblCommonAmount)).getText().toString());
	}
}
