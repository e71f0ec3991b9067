package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignFlow;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseYourPhotoBookTest {

	/** E1: the designer's checkout lists the backend's book sizes; choosing the softcover puts the book in the cart as one. */
	@Test
	public void checkoutListsTheBackendsSizesAndTheChosenOneGoesToTheCart() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		Shadows.shadowOf(designer).clickMenuItem(R.string.TXT_CHECKOUT);
		AppTestSupport.idle();
		// the new book's cover has neither photo nor caption: the designer asks first, and the customer goes on
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		WDChooseYourPhotoBookAcitivity choose = AppTestSupport.follow(designer);

		List<String> texts = AppTestSupport.texts(choose);
		assertTrue(texts.toString(), texts.contains("Softcover"));
		assertTrue(texts.contains("Hardcover"));
		assertTrue(texts.contains("8x11 in"));
		assertTrue(texts.contains("Flexible cover"));

		ViewGroup sizes = (ViewGroup) choose.findViewById(R.id.content_layout);
		assertEquals(3, sizes.getChildCount());
		sizes.getChildAt(0).performClick();
		Shadows.shadowOf(choose).clickMenuItem(R.string.navigate_next);
		AppTestSupport.idle();

		assertEquals(PhotoBook.PrintType.SmallSoft, PBCart.getInstance().getBookItem(book.getUUID()).getPrintType());
	}
}
