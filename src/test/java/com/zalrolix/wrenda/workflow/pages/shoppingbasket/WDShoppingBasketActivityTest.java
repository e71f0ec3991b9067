/*
 * Checks that raising a photobook's copy count in the basket is priced again by the backend. The
 * basket from CheckoutSteps first shows the one-copy price of 499 both on screen and in the
 * backend subtotal. The count dialog then steps the quantity to two. After that the cart model,
 * the count label, the backend subtotal and the price label must all read two copies, a price of
 * 998.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingbasket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.mode.PBCart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WDShoppingBasketActivityTest {

	@Test
	public void aSecondCopyIsPricedByTheBackend() {
		WDShoppingBasketActivity basket = CheckoutSteps.basket();
		assertTrue(AppTestSupport.texts(basket).contains("5x7 in | Softcover | Flexible cover"));
		// this build offers no free book: the basket and the order charge what the size screen showed
		assertEquals("\u20b9499", ((TextView) basket.findViewById(R.id.photobook_price)).getText().toString());
		// The 0.001 delta compares doubles. If "subtotal" is absent, optDouble gives NaN and the
		// assertion fails.
		assertEquals(499, CheckoutSteps.backendPrice().optDouble("subtotal"), 0.001);

		AppTestSupport.tap(basket.findViewById(R.id.photobook_count));
		AppTestSupport.idle();
		// The dialog fragment is looked up by its tag only after the idle above has let it be
		// shown. If it were not shown yet, getDialog would be called on null.
		DialogFragment picker = (DialogFragment) basket.getSupportFragmentManager().findFragmentByTag("SizeAndCountPickerDialog");
		AlertDialog dialog = (AlertDialog) picker.getDialog();
		NumberPicker count = (NumberPicker) dialog.findViewById(R.id.month_datepicker);
		// the picker's lower number steps it up
		AppTestSupport.tapAt(count, count.getWidth() / 2f, count.getHeight() * 0.85f);
		PrintsFlow.settle(dialog.getWindow().getDecorView());
		AppTestSupport.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle();
		}

		// Half a second of main-looper time lets delayed posts from the picker and the repricing
		// run before the state is read.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(2, PBCart.getInstance().getBookItemList().get(0).getQuantity());
		assertEquals("2", ((TextView) basket.findViewById(R.id.photobook_count)).getText().toString());
		// 998 is 2 × 499, the one-copy subtotal checked before the change.
		assertEquals(998, CheckoutSteps.backendPrice().optDouble("subtotal"), 0.001);
		assertEquals("\u20b9998", ((TextView) basket.findViewById(R.id.photobook_price)).getText().toString());
	}
}
