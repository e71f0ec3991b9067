/*
 * Cancels orders through contact us, "change my order", "cancel", against a test backend that the
 * tests seed and then read back. One test seeds an account and a hardcover book order and cancels
 * it through two dialogs and the reason page. The other places a prints order through the payment
 * page and cancels it through one confirmation dialog. Both wait on the server or on the started
 * activity, then check the self-service confirmation screen. Every test ends signed out.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import static com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivityTest.amount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.google.gson.JsonObject;
import com.zalrolix.backend.BackendSeed;
import com.zalrolix.backend.BackendService;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivityTest;
import com.zalrolix.wrenda.workflow.pages.upsell.TilesPCUActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The shadowed web view comes from the payment tests and lets the prints-order test complete a
 * payment page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CCAvenuePaymentActivityTest.PostingWebView.class)
public class FeedbackCancelOrderQuestionActivityTest {

	/**
	 * Signing out after each test keeps the next one from starting with this test's account.
	 */
	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/**
	 * Contact us, "change my order", "cancel": the photo book order is chosen from the purchased list, the customer
	 * confirms, answers why on the cancel question page, and the server cancels the order with that reason. The
	 * confirmation, opened from the prints home, reads as the book order's: its book and shipping, no prints copy,
	 * no empty address, and no refund row for an order without a code (a hardcover, whose total is over ₹1,000).
	 */
	@Test
	public void cancelsAnOrderWithAReason() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "joe.cancel@example.com", "goodpass1", "Joe", "Hill");
		// The book's product code is the one that the confirmation below must show as "5x7 in |
		// Hardcover | Sturdy cover".
		String order = BackendSeed.bookOrder(service, key, "cart-joe-1", "book-joe-1", "Trip", "pb_5x7hard_g");
		WDMyProjectsPurchasedActivity orders = AccountFlow.orderForQuestion("joe.cancel@example.com", "goodpass1", R.string.CONTACT_US_CANCEL_ORDER, order);
		// A book order first shows a cancel-order dialog and then an are-you-sure dialog; the
		// neutral button of the first leads to the second, whose positive button opens the
		// question page.
		assertEquals(orders.getString(R.string.TXT_CANCEL_ORDER), AccountFlow.dialogTitle());
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
		AppTestSupport.idle();
		assertEquals(orders.getString(R.string.TXT_ARE_YOU_SURE), AccountFlow.dialogTitle());
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		FeedbackCancelOrderQuestionActivity question = AppTestSupport.follow(orders);
		assertEquals(order, AccountFlow.text(question, R.id.order_id));
		RadioGroup reasons = question.findViewById(R.id.cancel_reason_group);
		// RadioGroup.check takes a child's view ID, not its position; the assertion below expects
		// ID 1 to be the first entry of cancel_order_reasons.
		reasons.check(1);
		((EditText) question.findViewById(R.id.cancel_reason_comment)).setText("Wrong photos");
		AppTestSupport.tap(question.findViewById(R.id.btn_submit));
		// A one-element array lets the lambda hand back the matching order, since a captured local
		// must stay effectively final.
		JsonObject[] cancelled = new JsonObject[1];
		AccountFlow.waitFor(() -> {
			for (JsonObject placed : service.orders()) {
				// Waits until the server lists this order ID with state 9; if several entries
				// match, the last one is kept.
				if (placed.get("orderID").getAsString().equals(order) && placed.get("state").getAsInt() == 9) {
					cancelled[0] = placed;
				}
			}
			return cancelled[0] != null;
		});
		String firstReason = question.getResources().getStringArray(R.array.cancel_order_reasons)[0];
		// The server stores the reason as "<reason>: <comment>", e.g. the first reason followed by
		// ": Wrong photos".
		assertEquals(firstReason + ": Wrong photos", cancelled[0].get("cancel_reason").getAsString());
		AppTestSupport.idle();
		SelfServiceOrderConfirmActivity confirm = AppTestSupport.follow(question);
		assertEquals("cancel", confirm.getIntent().getStringExtra("from"));
		List<String> texts = AppTestSupport.texts(confirm);
		// The shipping method's name is read from the server's own order record, so the check does
		// not depend on which method was seeded.
		assertTrue(texts.toString(), texts.contains("5x7 in | Hardcover | Sturdy cover") && texts.contains(cancelled[0].get("shipping_name").getAsString() + ":"));
		assertFalse(texts.contains(confirm.getString(R.string.COPY_ORDER_TITLE)));
		// A hardcover's total is over ₹1,000 and the order carries no code, so no refund row may
		// appear.
		assertFalse(texts.contains(confirm.getString(R.string.TXT_REFUND)));
		assertEquals(View.GONE, confirm.findViewById(R.id.address_cell).getVisibility());
	}

	/**
	 * A prints order paid in the app, of one size: contact us, "change my order", "cancel" lists it in my orders; the
	 * customer taps it, confirms and gives a reason; the confirmation's paid rows each show QTY x price and add up to
	 * its subtotal, and my orders then show it cancelled.
	 */
	@Test
	public void cancelsAPrintsOrderPlacedInTheApp() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		CCAvenuePaymentActivity pay = CCAvenuePaymentActivityTest.paymentPage(5);
		// Makes the next payment attempt succeed before the page is browsed, so an order is
		// placed.
		service.payNextCCAvenueAttempt();
		CCAvenuePaymentActivityTest.browse(pay);
		List<JsonObject> placed = service.orders();
		// The newest server order is the one just paid for; the e-mail is read now, while the
		// customer is still signed in.
		String order = placed.get(placed.size() - 1).get("orderID").getAsString(), email = Account.getEmail();
		TilesPCUActivity offer = AppTestSupport.follow(pay);
		AppTestSupport.tap(offer.findViewById(R.id.txt_nothanks));
		AppTestSupport.idle();
		// Declining the upsell opens the order confirmation, and its done item ends the purchase
		// flow before sign-out.
		AppTestSupport.tapMenuItem(AppTestSupport.<OrderConfirmActivity>follow(offer), R.string.orderconfirm_done);
		AccountFlow.signOut();
		WDMyProjectsPurchasedActivity orders = AccountFlow.orderForQuestion(email, "secret123", R.string.CONTACT_US_CANCEL_ORDER, order);
		// A prints order shows a single confirmation message instead of the book order's two
		// titled dialogs.
		assertEquals(orders.getString(R.string.TXT_CANCEO_ORDER_CONFIRM), AccountFlow.dialogMessage());
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		FeedbackCancelOrderQuestionActivity question = AppTestSupport.follow(orders);
		AppTestSupport.tap(((RadioGroup) question.findViewById(R.id.cancel_reason_group)).getChildAt(0));
		AppTestSupport.tap(question.findViewById(R.id.btn_submit));
		// Submitting works in the background, so the test waits until the question page has
		// started its next screen.
		AccountFlow.waitFor(() -> Shadows.shadowOf(question).peekNextStartedActivity() != null);
		SelfServiceOrderConfirmActivity confirm = AppTestSupport.follow(question);
		ViewGroup rows = confirm.findViewById(R.id.orderconfirm_datail_list);
		double paid = 0;
		// Rows priced as FREE are left out; each paid row must satisfy count × price = amount,
		// e.g. a count of 2 at 15.00 must show 30.00, and the paid amounts are summed.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (!((TextView) row.findViewById(R.id.lblCommonPrice)).getText().toString().equals(confirm.getString(R.string.strFREE))) {
				paid += amount(row, R.id.lblCommonAmount);
				assertEquals(amount(row, R.id.lbCommonCount) * amount(row, R.id.lblCommonPrice), amount(row, R.id.lblCommonAmount), 0.001);
			}
		}
		// The root view is searched because the subtotal lies outside the row list.
		assertEquals(amount(rows.getRootView(), R.id.orderconfirm_lblSubtotal), paid, 0.001);
		AppTestSupport.tapMenuItem(confirm, R.string.orderconfirm_done);
		PAStartActivity home = AppTestSupport.follow(confirm);
		AccountFlow.drawer(home, R.id.menu_myorders_layout);
		WDMyProjectsActivity myOrders = AppTestSupport.follow(home);
		// My orders loads from the server, so the test waits for the order ID before checking for
		// the cancelled state text.
		AccountFlow.waitFor(() -> AppTestSupport.texts(myOrders).contains(order));
		assertTrue(AppTestSupport.texts(myOrders).toString(), AppTestSupport.texts(myOrders).contains(myOrders.getString(R.string.TXT_ORDER_STATE_CANCLLED)));
	}
}
