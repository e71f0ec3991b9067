package com.zalrolix.wrenda.workflow.pages.upsell;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * F7: the offer after a large hardcover book is paid. This (India) build pays on CCAvenue's page and shows the
 * offer; a card build (tried as the US build) also charges the offer to the card of the order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class, shadows = CCAvenuePaymentActivityTest.PostingWebView.class)
public class WDLargeHardUpsellActivityTest {

	@After
	public void backToThisBuild() {
		AppTestSupport.asBuildOf("in_flaNormal");
	}

	@Test
	public void paidLargeHardcoverOrderIsOfferedTheLayFlatUpgradeWhichGoesToTheUpsellCart() throws Exception {
		// the choose-size screen's third size: the 8x11 hardcover
		Activity cart = CheckoutSteps.cart(CheckoutSteps.basket(2));
		assertEquals(PhotoBook.PrintType.LargeHard, PBCart.getInstance().getBookItemList().get(0).getPrintType());
		cart.findViewById(R.id.btnContinue).performClick();
		AppTestSupport.idle();
		CCAvenuePaymentActivity pay = AppTestSupport.follow(cart);
		AppTestSupport.backend().service().payNextCCAvenueAttempt();
		CCAvenuePaymentActivityTest.browse(pay);

		WDLargeHardUpsellActivity offer = AppTestSupport.follow(pay);
		offer.findViewById(R.id.button_personalize).performClick();
		AppTestSupport.idle();

		assertEquals(PhotoBook.PrintType.LargeHardFlat, PBCart.getInstance().getBookItemList().get(0).getPrintType());
		UpsellShoppingCartActivity upsellCart = AppTestSupport.follow(offer);
		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		assertEquals(orders.get(orders.size() - 1).get("orderID").getAsString(), upsellCart.getIntent().getStringExtra("INTENT_PARAM_ORDER_ID"));
	}

	@Test
	public void layFlatUpgradeIsChargedToTheCardOfTheOrderInACardBuild() {
		AppTestSupport.asBuildOf("us_flaNormal");
		StartActivity home = AppTestSupport.start();
		CheckoutSteps.signInNewCustomer();
		PhotoBook book = CheckoutSteps.bookInCart();
		PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), PhotoBook.PrintType.LargeHard, 1);
		CheckoutSteps.submitAddress(CheckoutSteps.openCart(home), "12345");
		Activity cart = CheckoutSteps.checkout(CheckoutSteps.openCart(home));
		cart.findViewById(R.id.btnContinue).performClick();
		AppTestSupport.idle();
		Activity payment = AppTestSupport.follow(cart);
		CheckoutSteps.payByCard(payment);

		WDLargeHardUpsellActivity offer = AppTestSupport.follow(payment);
		offer.findViewById(R.id.button_personalize).performClick();
		AppTestSupport.idle();

		UpsellShoppingCartActivity upsellCart = AppTestSupport.follow(offer);
		int before = AppTestSupport.backend().service().orders().size();
		String original = AppTestSupport.backend().service().orders().get(before - 1).get("orderID").getAsString();
		// the offer is charged to the card of the order
		AppTestSupport.backend().service().payNextBankCharge();
		upsellCart.findViewById(R.id.btnSubmitOrder).performClick();
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle();
		}

		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		assertEquals(before + 1, orders.size());
		JsonObject upsellOrder = orders.get(before);
		assertEquals(original, upsellOrder.get("orig_order").getAsString());
		assertEquals("pb_8x11flat_g", upsellOrder.getAsJsonArray("products").get(0).getAsString());
	}
}
