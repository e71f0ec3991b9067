/*
 * Opens the current photo book's preview from the basket and drives its page-curl view by hand to
 * check that the book turns from the cover to page 1. The preview is reached through a tap on the
 * basket's book image, and its intent carries the book's UUID. The swipe is fed straight to the
 * curl view as raw motion events, so no gesture helper or touch slop is involved.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.preview.WDPhotoBookPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	/** The book in the basket opens in the preview at its cover; a swipe turns the page to the first spread. */
	@Test
	public void previewOpensAtTheCoverAndASwipeTurnsThePage() throws Exception {
		Activity basket = CheckoutSteps.basket();
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		AppTestSupport.idle();
		AppTestSupport.tap(basket.findViewById(R.id.bookshadowed));
		WDPhotoBookPreviewActivity preview = AppTestSupport.follow(basket);
		assertTrue(AppTestSupport.texts(preview).contains(preview.getString(R.string.TXT_PAGE_FRONT)));
		assertEquals(book.getUUID(), preview.getIntent().getStringExtra("uuid"));

		// The curl view is looked up by type in the whole window, so the test relies on the
		// preview holding a single CurlView.
		CurlView curl = DesignFlow.findView(preview.getWindow().getDecorView(), CurlView.class);
		long now = SystemClock.uptimeMillis();
		float y = curl.getHeight() / 2f;
		// Starts 5 px inside the right edge and sweeps to 5 px from the left edge, with each event
		// 100 ms after the last, as a finger drags a page leftwards.
		curl.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, curl.getWidth() - 5, y, 0));
		curl.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, curl.getWidth() / 2f, y, 0));
		curl.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, 5, y, 0));
		curl.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 5, y, 0));
		// Runs the main-looper tasks due within the next two seconds, so any work the swipe posts
		// with a delay has run before the page label is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppTestSupport.idle();
		assertTrue(AppTestSupport.texts(preview).contains("Page 1"));
	}
}
