package com.alnoro.freeprints.workflow.pages.reviewphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.google.gson.JsonObject;
import com.zalrolix.backend.BackendService;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.utilities.networking.UploadScheduler;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDPurchasedBookDetailActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivityTest;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = CCAvenuePaymentActivityTest.PostingWebView.class)
public class ReviewPhotoTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/**
	 * Photos chosen as a guest, one deleted on the size screen after its upload, a new customer signs in at
	 * checkout and pays; my orders' prints order opens the review of its photos (by its album, the cart, and id).
	 */
	@Test
	public void listsThePhotosOfThePrintsOrder() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		// the photos are uploaded from the device's storage while the customer goes on, from when the picker's
		// screen (which PrintsFlow skips) has opened
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UploadScheduler.sharedInstance().start();
		PAStartActivity start = PrintsFlow.home();
		SelectSizeActivity select = PrintsFlow.choosePhotos(start, new int[]{100, 100}, new int[]{120, 80}, new int[]{80, 120});
		String cartId = ShoppingCart.getInstance().getGuid();
		AccountFlow.waitFor(() -> service.uploads(cartId).size() == 3);
		AppTestSupport.tap(select.findViewById(R.id.pager).findViewWithTag("select_size_image_container0").findViewById(R.id.deleteButton));
		AppTestSupport.idle();
		Activity cart = CCAvenuePaymentActivityTest.cart(select);
		AppTestSupport.tap(cart.findViewById(R.id.btnContinue));
		CCAvenuePaymentActivity pay = AppTestSupport.follow(cart);
		service.payNextCCAvenueAttempt();
		CCAvenuePaymentActivityTest.browse(pay);
		List<JsonObject> orders = service.orders();
		String order = orders.get(orders.size() - 1).get("orderID").getAsString();
		// the paid prints are offered photo tiles: "no thanks", then the confirmation's done, which goes home
		Activity offer = AppTestSupport.follow(pay);
		AppTestSupport.tap(offer.findViewById(R.id.txt_nothanks));
		AppTestSupport.idle();
		OrderConfirmActivity confirm = AppTestSupport.follow(offer);
		AppTestSupport.tapMenuItem(confirm, R.string.orderconfirm_done);

		WDPurchasedBookDetailActivity detail = AccountFlow.purchasedItem(AppTestSupport.follow(confirm), order);
		AppTestSupport.tap(detail.findViewById(R.id.review_photos));
		Intent intent = Shadows.shadowOf(detail).peekNextStartedActivity();
		assertEquals(cartId, intent.getStringExtra("album_id"));
		assertEquals(order, intent.getStringExtra("order_id"));
		ReviewPhotoActivity review = AppTestSupport.follow(detail);
		AccountFlow.waitFor(() -> review.photoAdapter.getCount() == 2);
		assertEquals(200, review.photoAdapter.getItem(0).width + review.photoAdapter.getItem(1).width);
		assertEquals(200, review.photoAdapter.getItem(0).height + review.photoAdapter.getItem(1).height);
		assertTrue(AppTestSupport.texts(review).contains(review.getString(R.string.TXT_REVIEW_PHOTOS_TITLE)));
		// each photo is drawn over its whole cell, whether the list or the grid's size came first
		AppTestSupport.idle();
		ViewGroup grid = (ViewGroup) review.findViewById(R.id.grid);
		for (int i = 0; i < 2; i++) {
			View thumb = grid.getChildAt(i).findViewById(R.id.photoThumb);
			assertTrue(thumb.getWidth() > 0);
			assertEquals(grid.getChildAt(i).getWidth(), thumb.getWidth());
			assertEquals(grid.getChildAt(i).getHeight(), thumb.getHeight());
		}
	}
}
