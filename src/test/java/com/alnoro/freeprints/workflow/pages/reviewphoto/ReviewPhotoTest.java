package com.alnoro.freeprints.workflow.pages.reviewphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.backend.BackendSeed;
import com.zalrolix.backend.PrintsSeed;
import com.zalrolix.backend.BackendService;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDPurchasedBookDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;


@RunWith(RobolectricTestRunner.class)
public class ReviewPhotoTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/** G4: my orders' prints order opens the review of its photos, listed from the server by the order's album (its cart) and id. */
	@Test
	public void listsThePhotosOfThePrintsOrder() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "rita.review@example.com", "goodpass1", "Rita", "Vale");
		PrintsSeed.photo(service, key, "cart-rita-1", "one.jpg", 120, 80);
		PrintsSeed.photo(service, key, "cart-rita-1", "two.jpg", 80, 120);
		String order = BackendSeed.printsOrder(service, key, "cart-rita-1", "4x6", 2);
		PAStartActivity start = PrintsFlow.home();
		AccountFlow.signIn(start, "rita.review@example.com", "goodpass1");
		WDPurchasedBookDetailActivity detail = AccountFlow.purchasedItem(start, order);
		AppTestSupport.tap(detail.findViewById(com.zalrolix.fpin.R.id.review_photos));
		Intent intent = Shadows.shadowOf(detail).peekNextStartedActivity();
		assertEquals("cart-rita-1", intent.getStringExtra("album_id"));
		assertEquals(order, intent.getStringExtra("order_id"));
		ReviewPhotoActivity review = AppTestSupport.follow(detail);
		AccountFlow.waitFor(() -> review.photoAdapter.getCount() == 2);
		assertEquals(120, review.photoAdapter.getItem(0).width);
		assertEquals(120, review.photoAdapter.getItem(1).height);
		assertTrue(AppTestSupport.texts(review).contains(review.getString(com.zalrolix.fpin.R.string.TXT_REVIEW_PHOTOS_TITLE)));
		// each photo is drawn over its whole cell, whether the list or the grid's size came first
		AppTestSupport.idle();
		ViewGroup grid = (ViewGroup) review.findViewById(com.zalrolix.fpin.R.id.grid);
		for (int i = 0; i < 2; i++) {
			View thumb = grid.getChildAt(i).findViewById(com.zalrolix.fpin.R.id.photoThumb);
			assertTrue(thumb.getWidth() > 0);
			assertEquals(grid.getChildAt(i).getWidth(), thumb.getWidth());
			assertEquals(grid.getChildAt(i).getHeight(), thumb.getHeight());
		}
	}
}
