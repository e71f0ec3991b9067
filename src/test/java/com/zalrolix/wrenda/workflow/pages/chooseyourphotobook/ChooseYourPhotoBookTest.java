package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignFlow;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseYourPhotoBookTest {

	/** The size screen draws each book's picture from the top left of its place, scaled to the screen's width. */
	@Test
	public void bookPicturesAreDrawnFromTheTopLeftOfTheirPlace() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		AppTestSupport.tapMenuItem(designer, R.string.TXT_CHECKOUT);
		AppTestSupport.idle();
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		WDChooseYourPhotoBookAcitivity choose = AppTestSupport.follow(designer);
		ViewGroup pictures = (ViewGroup) AppTestSupport.find(choose.getWindow().getDecorView(), v -> v.getId() == R.id.viewpager_item);
		float[] matrix = new float[9];
		((ImageView) ((ViewGroup) pictures.getChildAt(0)).getChildAt(1)).getImageMatrix().getValues(matrix);
		assertEquals(0f, matrix[Matrix.MTRANS_X], 0.01f);
		assertEquals(0f, matrix[Matrix.MTRANS_Y], 0.01f);
	}

	/**
	 * The designer's checkout lists the backend's book sizes, each at the IN site's rupee price of a copy;
	 * choosing the 5x7 hardcover puts the book in the cart as one, and the basket charges what the size showed.
	 */
	@Test
	public void checkoutListsTheBackendsSizesAndTheChosenOneGoesToTheCartAtItsPrice() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		CheckoutSteps.signInNewCustomer();
		AppTestSupport.tapMenuItem(designer, R.string.TXT_CHECKOUT);
		AppTestSupport.idle();
		// the new book's cover has neither photo nor caption: the designer asks first, and the customer goes on
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		WDChooseYourPhotoBookAcitivity choose = AppTestSupport.follow(designer);

		List<String> texts = AppTestSupport.texts(choose);
		assertTrue(texts.toString(), texts.contains("Softcover"));
		assertTrue(texts.contains("Hardcover"));
		assertTrue(texts.contains("8x11 in"));
		assertTrue(texts.contains("Flexible cover"));
		assertTrue(texts.containsAll(Arrays.asList("Only \u20b9499", "Only \u20b9799", "Only \u20b91,299")));

		ViewGroup sizes = (ViewGroup) choose.findViewById(R.id.content_layout);
		assertEquals(3, sizes.getChildCount());
		AppTestSupport.tap(sizes.getChildAt(1));
		AppTestSupport.tapMenuItem(choose, R.string.navigate_next);
		AppTestSupport.idle();

		assertEquals(PhotoBook.PrintType.SmallHard, PBCart.getInstance().getBookItem(book.getUUID()).getPrintType());
		// a first order asks for the address, then the same step opens the basket
		Activity form = AppTestSupport.follow(choose);
		CheckoutSteps.submitIndianAddress(form, R.id.shippingaddress_address1, "9876543210");
		choose = AppTestSupport.back(form);
		AppTestSupport.tapMenuItem(choose, R.string.navigate_next);
		AppTestSupport.idle();
		WDShoppingBasketActivity basket = AppTestSupport.follow(choose);
		AppTestSupport.idle();
		assertEquals("\u20b9799", ((TextView) basket.findViewById(R.id.photobook_price)).getText().toString());
	}
}
