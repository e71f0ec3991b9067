/*
 * Drives checkout to the payment screen under a chosen regional build, pays by Google Pay or by
 * ELV direct debit, then checks the backend's order list and the confirmation screen.
 * paymentScreen switches the build before checkout starts. settle lets the work started by the pay
 * tap run. confirmedOrder matches the newest backend order against the confirmation screen that
 * the paying activity opened; each test counts orders before paying, so exactly one new order is
 * required.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.google.gson.JsonObject;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Payment in the regions that offer them: Google Pay in a US build, ELV direct debit in a German build. */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class)
public class GooglePayAndElvTest {

	@After
	public void backToThisBuild() {
		// The tests switch to the US or DE build, so the India build is restored after each one to
		// keep later tests from running as a foreign build.
		AppTestSupport.asBuildOf("in_flaNormal");
	}

	/** From the start, as the build of the flavour: the cart of a new customer opens the payment screen. */
	private static PaymentActivity paymentScreen(String flavour) {
		// The build is switched first, so the checkout that follows runs as that flavour's build.
		AppTestSupport.asBuildOf(flavour);
		return CheckoutSteps.paymentScreen();
	}

	private static void settle() {
		// Idles a fixed six times, so steps that the pay tap queues, and steps those queue in
		// turn, can run before any assertion.
		for (int i = 0; i < 6; i++) {
			AppTestSupport.idle();
		}
	}

	/** The order the backend placed last, checked against what the confirmation screen shows. */
	private static JsonObject confirmedOrder(Activity paid, int ordersBefore) {
		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		// Exactly one order must have been added since ordersBefore, and the newest is taken as
		// the last in the list.
		assertEquals(ordersBefore + 1, orders.size());
		JsonObject order = orders.get(orders.size() - 1);
		assertEquals(Account.getEmail(), order.get("email").getAsString());
		OrderConfirmActivity confirm = AppTestSupport.follow(paid);
		// The screen's texts are the failure message, so a missing order number shows what was
		// displayed instead.
		assertTrue(AppTestSupport.texts(confirm).toString(), AppTestSupport.texts(confirm).contains("Order #" + order.get("orderID").getAsString()));
		return order;
	}

	@Test
	public void googlePayApprovedInAUsBuildPlacesTheOrder() {
		PaymentActivity payment = paymentScreen("us_flaNormal");
		int before = AppTestSupport.backend().service().orders().size();
		View googlePay = payment.findViewById(R.id.btnGooglePay);
		assertEquals(View.VISIBLE, googlePay.getVisibility());
		// Set before the tap, so the payment fragment answers the tap with this Google Pay nonce.
		BraintreeFragment.setNextResult(new GooglePaymentCardNonce("gpay-nonce-1"));
		AppTestSupport.tap(googlePay);
		settle();

		JsonObject order = confirmedOrder(payment, before);
		assertEquals("bt", order.getAsJsonArray("payments").get(0).getAsJsonObject().get("ptype").getAsString());
	}

	@Test
	public void elvDebitInAGermanBuildPlacesTheOrder() {
		PaymentActivity payment = paymentScreen("de_flaNormal");
		View elv = payment.findViewById(R.id.imagebtn_elv_payment);
		assertEquals(View.VISIBLE, elv.getVisibility());
		AppTestSupport.tap(elv);
		ELVInformationActivity bank = AppTestSupport.follow(payment);
		// Counted on the bank-details screen just before paying, so only the order placed by the
		// pay tap is compared.
		int before = AppTestSupport.backend().service().orders().size();
		((EditText) bank.findViewById(R.id.elv_account_holder_name)).setText("Anna Lehmann");
		((EditText) bank.findViewById(R.id.elv_bank_account_number)).setText("532013000");
		((EditText) bank.findViewById(R.id.elv_bank_account_number2)).setText("532013000");
		((EditText) bank.findViewById(R.id.elv_bank_name)).setText("Musterbank");
		((EditText) bank.findViewById(R.id.elv_bank_location_id)).setText("37040044");
		((EditText) bank.findViewById(R.id.elv_bank_location)).setText("Köln");
		// The backend is told to accept the next bank charge before the pay tap sends it.
		AppTestSupport.backend().service().payNextBankCharge();
		AppTestSupport.tap(bank.findViewById(R.id.elv_pay_button));
		settle();

		JsonObject order = confirmedOrder(bank, before);
		// the account number goes out in the card number's field
		JsonObject debit = order.getAsJsonArray("payments").get(0).getAsJsonObject();
		assertEquals("elv", debit.get("ptype").getAsString());
		// The last four digits of the account number 532013000 are 3000.
		assertEquals("3000", debit.get("cc_last4").getAsString());
	}
}
