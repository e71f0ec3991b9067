package com.zalrolix.wrenda.workflow.pages.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.alnoro.freeprints.PrintsFlow;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivityTest;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The offers after a checkout, each opened by the paid product of the order that qualifies for it. The
 * books are paid by card, as the US build pays; the prints as this build pays, on CCAvenue's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class)
public class WDLargeHardUpsellActivityTest {

	@After
	public void backToThisBuild() {
		AppTestSupport.asBuildOf("in_flaNormal");
	}

	/** From the start of the US build: a new customer pays by card for copies of a book of the given type; gives the screen the payment opens. */
	private static <T extends Activity> T offerAfterPaying(PhotoBook.PrintType type, int copies) {
		AppTestSupport.asBuildOf("us_flaNormal");
		StartActivity home = AppTestSupport.start();
		CheckoutSteps.signInNewCustomer();
		PhotoBook book = CheckoutSteps.bookInCart();
		PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), type, copies);
		Activity form = CheckoutSteps.openCart(home);
		CheckoutSteps.submitAddress(form, "12345");
		Activity cart = CheckoutSteps.checkout(CheckoutSteps.openCart(AppTestSupport.back(form)));
		AppTestSupport.tap(cart.findViewById(R.id.btnContinue));
		AppTestSupport.idle();
		Activity payment = AppTestSupport.follow(cart);
		CheckoutSteps.payByCard(payment);
		return AppTestSupport.follow(payment);
	}

	/** Submits the upsell cart, charged to the card of the order, and gives the order it adds to the last one; its confirmation opens. */
	private static JsonObject submitUpsellCart(UpsellShoppingCartActivity upsellCart) {
		int before = AppTestSupport.backend().service().orders().size();
		AppTestSupport.backend().service().payNextBankCharge();
		// the action bar's submit (the submit button shows only with My Deals)
		PrintsFlow.clickText(upsellCart.getWindow().getDecorView(), upsellCart.getString(R.string.SS_SELF_SERVICE_SUBMIT));
		settle();
		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		assertEquals(before + 1, orders.size());
		JsonObject upsellOrder = orders.get(before);
		assertEquals(orders.get(before - 1).get("orderID").getAsString(), upsellOrder.get("orig_order").getAsString());
		assertTrue(AppTestSupport.follow(upsellCart) instanceof OrderConfirmActivity);
		return upsellOrder;
	}

	@Test
	public void paidLargeHardcoverOrderIsOfferedTheLayFlatUpgradeWhichGoesToTheUpsellCart() {
		WDLargeHardUpsellActivity offer = offerAfterPaying(PhotoBook.PrintType.LargeHard, 1);
		AppTestSupport.tap(offer.findViewById(R.id.button_personalize));
		AppTestSupport.idle();

		assertEquals(PhotoBook.PrintType.LargeHardFlat, PBCart.getInstance().getBookItemList().get(0).getPrintType());
		JsonObject upsellOrder = submitUpsellCart(AppTestSupport.follow(offer));
		assertEquals("pb_8x11flat_g", upsellOrder.getAsJsonArray("products").get(0).getAsString());
	}

	/** A refused charge of the offer opens the payment screen, where a card pays it. */
	@Test
	public void aRefusedOfferChargeCanBePaidAgainOnThePaymentScreen() {
		WDLargeHardUpsellActivity offer = offerAfterPaying(PhotoBook.PrintType.LargeHard, 1);
		AppTestSupport.tap(offer.findViewById(R.id.button_personalize));
		AppTestSupport.idle();
		UpsellShoppingCartActivity upsellCart = AppTestSupport.follow(offer);
		assertEquals("Item", ((TextView) upsellCart.findViewById(R.id.tv_size_title)).getText().toString()); // the book row's column name
		int before = AppTestSupport.backend().service().orders().size();
		// the action bar's submit (the submit button shows only with My Deals)
		PrintsFlow.clickText(upsellCart.getWindow().getDecorView(), upsellCart.getString(R.string.SS_SELF_SERVICE_SUBMIT));
		settle();
		assertEquals(before, AppTestSupport.backend().service().orders().size());

		PaymentActivity payment = AppTestSupport.follow(upsellCart);
		CheckoutSteps.payByCard(payment);

		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		assertEquals(before + 1, orders.size());
		assertEquals("pb_8x11flat_g", orders.get(before).getAsJsonArray("products").get(0).getAsString());
	}

	/** A paid softcover (a second copy beside the free one) is offered the hardcover upgrade. */
	@Test
	public void paidSoftcoverOrderIsOfferedTheHardcoverUpgrade() {
		WDSmallHardUpsellActivity offer = offerAfterPaying(PhotoBook.PrintType.SmallSoft, 2);
		AppTestSupport.tap(offer.findViewById(R.id.button_personalize));
		AppTestSupport.idle();

		JsonObject upsellOrder = submitUpsellCart(AppTestSupport.follow(offer));
		assertEquals("pb_5x7hard_g", upsellOrder.getAsJsonArray("products").get(0).getAsString());
	}

	/** A paid 5x7 hardcover is offered more books in other sizes; the chosen copies go to the upsell cart. */
	@Test
	public void paidHardcoverOrderIsOfferedMoreBooks() {
		WDPhotoBookPCUActivity offer = offerAfterPaying(PhotoBook.PrintType.SmallHard, 1);
		WDShoppingBasketActivity basket = basketOfCopies(offer, 2, 1);
		AppTestSupport.tapMenuItem(basket, R.string.navigate_next);
		AppTestSupport.idle();

		JsonObject upsellOrder = submitUpsellCart(AppTestSupport.follow(basket));
		assertEquals("pb_8x11hard_g", upsellOrder.getAsJsonArray("products").get(0).getAsString());
	}

	/** "No thanks" on an offer opens the confirmation of the order that was paid for, with its number and amounts. */
	@Test
	public void noThanksOnAnOfferConfirmsThePaidOrder() {
		WDPhotoBookPCUActivity offer = offerAfterPaying(PhotoBook.PrintType.SmallHard, 1);
		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		JsonObject order = orders.get(orders.size() - 1);
		AppTestSupport.tap(offer.findViewById(R.id.txt_nothanks));
		settle();

		OrderConfirmActivity confirm = AppTestSupport.follow(offer);
		assertTrue(AppTestSupport.texts(confirm).contains("Order #" + order.get("orderID").getAsString()));
		assertEquals(RegionHelper.getRegionPrice(order.get("subtotal").getAsFloat()), ((TextView) confirm.findViewById(R.id.orderconfirm_lblSubtotal)).getText().toString());
		assertEquals(RegionHelper.getRegionPrice(order.get("total").getAsFloat()), ((TextView) confirm.findViewById(R.id.orderconfirm_lblGrandtotal)).getText().toString());
	}

	/** A paid lay-flat book is offered holiday gifts: copies of it in a new order of their own. */
	@Test
	public void paidLayFlatOrderIsOfferedHolidayGifts() {
		WDHolidayGiftingPCUActivity offer = offerAfterPaying(PhotoBook.PrintType.LargeHardFlat, 1);
		WDShoppingBasketActivity basket = basketOfCopies(offer, 0, 2);
		int before = AppTestSupport.backend().service().orders().size();
		Activity cart = CheckoutSteps.checkout(basket);
		AppTestSupport.tap(cart.findViewById(R.id.btnContinue));
		AppTestSupport.idle();
		Activity payment = AppTestSupport.follow(cart);
		CheckoutSteps.payByCard(payment);

		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		assertEquals(before + 1, orders.size());
		assertTrue(orders.get(before).getAsJsonArray("products").toString(), orders.get(before).getAsJsonArray("products").contains(new JsonPrimitive("pb_5x7soft_g")));
		assertTrue(AppTestSupport.follow(payment) instanceof OrderConfirmActivity);
	}

	/**
	 * The IN build's prints: paid 4x6 prints (a second copy beside the free one), paid on CCAvenue's page, are
	 * offered photo tiles; accepting opens the tiles' page from the offer, and the order's confirmation.
	 */
	@Test
	@Config(shadows = CCAvenuePaymentActivityTest.PostingWebView.class)
	public void paidPrintsOrderIsOfferedPhotoTiles() throws Exception {
		CCAvenuePaymentActivity pay = CCAvenuePaymentActivityTest.paymentPage(2);
		AppTestSupport.backend().service().payNextCCAvenueAttempt();
		CCAvenuePaymentActivityTest.browse(pay);
		TilesPCUActivity offer = AppTestSupport.follow(pay);
		AppTestSupport.tap(offer.findViewById(R.id.button_personalize));
		AppTestSupport.idle();

		Intent tiles = Shadows.shadowOf(offer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tiles.getAction());
		assertEquals(AppTestSupport.backend().url() + "/services/phototiles.php", tiles.getDataString());
		OrderConfirmActivity confirm = AppTestSupport.follow(offer);
		// the server is told that the order takes no other offer, and the app leaves the offers
		AccountFlow.waitFor(() -> !UpsellManager2.getInstance().hasRemainPCUs());
		AppTestSupport.tapMenuItem(confirm, R.string.orderconfirm_done);
	}

	private static void settle() {
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle();
		}
	}

	/**
	 * Takes the offer, sets the quantity of the size row at {@code row} on its sizes screen as the row's picker
	 * does, and gives the basket that the screen's continue opens.
	 */
	private static WDShoppingBasketActivity basketOfCopies(Activity offer, int row, int copies) {
		AppTestSupport.tap(offer.findViewById(R.id.button_personalize));
		AppTestSupport.idle();
		WDAddMoreSizeUpsellAcitivity sizes = AppTestSupport.follow(offer);
		NumberPicker picker = ((ViewGroup) sizes.findViewById(R.id.more_size_list)).getChildAt(row).findViewById(R.id.more_size_quantity);
		for (int i = 0; i < copies; i++) { // the picker's lower number steps it up
			AppTestSupport.tapAt(picker, picker.getWidth() / 2f, picker.getHeight() * 0.85f);
			PrintsFlow.settle(sizes.getWindow().getDecorView());
		}
		AppTestSupport.tap(sizes.findViewById(R.id.more_size_continue));
		return AppTestSupport.follow(sizes);
	}
}
