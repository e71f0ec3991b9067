/*
 * Runs the payment screen as the US build, pays by card and by PayPal, then checks the backend's
 * order list, the stored order fields and the confirmation screen. Each test counts orders before
 * paying and compares the count afterwards. backFromPayPalsPage opens PayPal's page in the
 * screen's web view, fetches that page and hands its link to the web view client as a browser
 * would. Whether the backend then records a paid order depends on whether payNextPayPalApproval
 * was called first.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Payment by card and PayPal: the payment screen of the builds that offer them, tried as the US build (this India
 * build's cart pays on CCAvenue's page, CCAvenuePaymentActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class)
public class PaymentActivityTest {

	@Before
	public void asUsBuild() {
		// Every test here needs the US build, and it is set before any screen is opened.
		AppTestSupport.asBuildOf("us_flaNormal");
	}

	@After
	public void backToThisBuild() {
		// Restores the India build so later tests do not run as the US build.
		AppTestSupport.asBuildOf("in_flaNormal");
	}

	@Test
	public void cardPaymentPlacesAnOrderThatTheConfirmationShows() {
		PaymentActivity payment = CheckoutSteps.paymentScreen();
		int before = AppTestSupport.backend().service().orders().size();
		CheckoutSteps.payByCard(payment);

		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		assertEquals(before + 1, orders.size());
		JsonObject order = orders.get(orders.size() - 1);
		assertEquals(Account.getEmail(), order.get("email").getAsString());
		assertEquals("12345", order.getAsJsonObject("shipping_address").get("zipCode").getAsString());
		OrderConfirmActivity confirm = AppTestSupport.follow(payment);
		assertTrue(AppTestSupport.texts(confirm).contains("Order #" + order.get("orderID").getAsString()));
		// the free book was used: the summary shows what the backend charged, the shipping alone
		assertEquals(0, order.get("subtotal").getAsDouble(), 0.001);
		assertEquals(order.get("shipping").getAsDouble(), order.get("total").getAsDouble(), 0.001);
		// Both labels must read exactly as RegionHelper.getRegionPrice formats the amounts: 0 for
		// the subtotal, and the backend's total for the grand total.
		assertEquals(RegionHelper.getRegionPrice(0), ((TextView) confirm.findViewById(R.id.orderconfirm_lblSubtotal)).getText().toString());
		assertEquals(RegionHelper.getRegionPrice(order.get("total").getAsFloat()), ((TextView) confirm.findViewById(R.id.orderconfirm_lblGrandtotal)).getText().toString());
	}

	/**
	 * PayPal: the PayPal button opens PayPal's approval page in the payment screen; the page's
	 * link back to the shop is on the app's own server, whose answer ends the payment.
	 */
	private static PaymentActivity backFromPayPalsPage() throws Exception {
		PaymentActivity payment = CheckoutSteps.paymentScreen();
		View button = payment.findViewById(R.id.btnPayPayPalWithAndroid);
		// Taps the Android PayPal button when it is visible, and otherwise the other PayPal
		// button.
		AppTestSupport.tap((button.getVisibility() == View.VISIBLE ? button : payment.findViewById(R.id.btnPayPayPal)));
		AppTestSupport.idle();
		WebView web = payment.findViewById(R.id.web);
		String html;
		// The page the web view last loaded is fetched over a real URL connection and read as
		// UTF-8.
		try (InputStream in = new URL(Shadows.shadowOf(web).getLastLoadedUrl()).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// the browser follows the page's link
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, html.replaceFirst("(?s).*href=\"([^\"]*)\".*", "$1"));
		for (int i = 0; i < 6; i++) {
			AppTestSupport.idle();
		}
		return payment;
	}

	@Test
	public void payPalApprovedOnItsPagePlacesTheOrder() throws Exception {
		int before = AppTestSupport.backend().service().orders().size();
		// Set before the PayPal flow so the server's answer to the link reports a paid approval;
		// the refusal test leaves it unset.
		AppTestSupport.backend().service().payNextPayPalApproval();
		PaymentActivity payment = backFromPayPalsPage();

		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		assertEquals(before + 1, orders.size());
		JsonObject order = orders.get(orders.size() - 1);
		assertEquals("paypal", order.getAsJsonArray("payments").get(0).getAsJsonObject().get("ptype").getAsString());
		OrderConfirmActivity confirm = AppTestSupport.follow(payment);
		assertTrue(AppTestSupport.texts(confirm).contains("Order #" + order.get("orderID").getAsString()));
	}

	@Test
	public void unpaidPayPalAnswerLeavesNoOrderAndShowsTheRefusal() throws Exception {
		int before = AppTestSupport.backend().service().orders().size();
		PaymentActivity payment = backFromPayPalsPage();

		// No order may be added, a dialog must carry the refusal text, and no further activity,
		// such as the confirmation, may be started.
		assertEquals(before, AppTestSupport.backend().service().orders().size());
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("The payment was not accepted.", message.getText().toString());
		assertNull(Shadows.shadowOf(payment).getNextStartedActivity());
	}
}
