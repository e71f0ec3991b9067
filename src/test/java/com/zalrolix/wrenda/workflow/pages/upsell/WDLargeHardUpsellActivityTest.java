package com.zalrolix.wrenda.workflow.pages.upsell;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class)
public class WDLargeHardUpsellActivityTest {

	@After
	public void backToThisBuild() {
		AppTestSupport.asBuildOf("in_flaNormal");
	}

	/** From the start: a large hardcover book paid by card, whose lay-flat offer is taken into the upsell cart. */
	private static UpsellShoppingCartActivity layFlatOfferInTheUpsellCart() {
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
		assertEquals(PhotoBook.PrintType.LargeHardFlat, PBCart.getInstance().getBookItemList().get(0).getPrintType());
		return AppTestSupport.follow(offer);
	}

	private static void settle() {
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle();
		}
	}

	@Test
	public void paidLargeHardcoverOrderIsOfferedTheLayFlatUpgradeWhichGoesToTheUpsellCart() {
		UpsellShoppingCartActivity upsellCart = layFlatOfferInTheUpsellCart();
		int before = AppTestSupport.backend().service().orders().size();
		String original = AppTestSupport.backend().service().orders().get(before - 1).get("orderID").getAsString();
		// the offer is charged to the card of the order
		AppTestSupport.backend().service().payNextBankCharge();
		upsellCart.findViewById(R.id.btnSubmitOrder).performClick();
		settle();

		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		assertEquals(before + 1, orders.size());
		JsonObject upsellOrder = orders.get(before);
		assertEquals(original, upsellOrder.get("orig_order").getAsString());
		assertEquals("pb_8x11flat_g", upsellOrder.getAsJsonArray("products").get(0).getAsString());
	}

	/** As the US build, which pays by card: a refused charge of the offer opens the payment screen, where a card pays it. */
	@Test
	public void aRefusedOfferChargeCanBePaidAgainOnThePaymentScreen() {
		AppTestSupport.asBuildOf("us_flaNormal");
		UpsellShoppingCartActivity upsellCart = layFlatOfferInTheUpsellCart();
		int before = AppTestSupport.backend().service().orders().size();
		upsellCart.findViewById(R.id.btnSubmitOrder).performClick();
		settle();
		assertEquals(before, AppTestSupport.backend().service().orders().size());

		PaymentActivity payment = AppTestSupport.follow(upsellCart);
		CheckoutSteps.payByCard(payment);

		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		assertEquals(before + 1, orders.size());
		assertEquals("pb_8x11flat_g", orders.get(before).getAsJsonArray("products").get(0).getAsString());
	}
}
