/*
 * Checks that checking out a basket passes through FBYUploadingProgressActivity, which shows each
 * photo's upload state, before the cart opens. The backend holds uploads so the screen can be
 * inspected midway. The finally block releases them even if an assertion fails. A bounded idle
 * loop then waits for the screen to start its next activity, and the test checks the uploads, the
 * cart items' flags and that the cart is what opens.
 */
package com.zalrolix.wrenda.workflow.pages.uploading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FBYUploadingProgressActivityTest {

	@Test
	public void theBooksPhotosUploadWithProgressBeforeTheCart() throws Exception {
		// Uploads wait at the backend until the progress screen has been seen, whatever the machine's speed.
		AppTestSupport.backend().service().holdUploads(true);
		Activity progress;
		PhotoBook book;
		try {
			Activity basket = CheckoutSteps.basket();
			book = PhotoBookManager.getInstance().getCurrentPhotoBook();
			progress = CheckoutSteps.checkout(basket);
			assertTrue(progress instanceof FBYUploadingProgressActivity);
			// Each photo shows its progress: waiting, or its bar once its bytes are on the way.
			List<String> texts = AppTestSupport.texts(progress);
			// Each of the two photos counts once, either as "Waiting to upload" text or as a
			// visible bar. For example, one waiting photo plus one bar gives 2.
			assertEquals(2, Collections.frequency(texts, "Waiting to upload") + visibleProgressBars(progress.getWindow().getDecorView()));
			assertEquals(0, Collections.frequency(texts, "Upload completed"));
		} finally {
			AppTestSupport.backend().service().holdUploads(false);
		}
		Intent next = null;
		// The loop runs at most 60 idle passes. If nothing has started by then, next stays null
		// and the last assertion cannot pass.
		for (int i = 0; i < 60 && next == null; i++) {
			AppTestSupport.idle();
			next = Shadows.shadowOf(progress).getNextStartedActivity();
		}
		// The backend must hold exactly two uploads filed under the book's UUID.
		assertEquals(2, AppTestSupport.backend().service().uploads(book.getUUID()).size());
		for (CartItem item : PBCart.getInstance().getAllPhotoItems()) {
			assertTrue(item.isUploadCompleted());
		}
		assertEquals(ShoppingCartActivity.class.getName(), next.getComponent().getClassName());
	}

	private static int visibleProgressBars(View view) {
		// isShown also requires every ancestor to be visible, so bars in hidden rows are not
		// counted.
		int count = view.getId() == R.id.upload_list_item_progressbar && view.isShown() ? 1 : 0;
		// Walks the view tree depth-first and adds up the count from each child.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += visibleProgressBars(((ViewGroup) view).getChildAt(i));
			}
		}
		return count;
	}
}
