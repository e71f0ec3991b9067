package com.alnoro.freeprints.workflow.pages.selectsize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.wrenda.AppTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G2: the chosen photos get a size and a quantity from the size tabs and the quantity picker. */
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
}
