package com.zalrolix.wrenda.workflow.pages.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.google.gson.JsonObject;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivityTest;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** In the IN region (app_country IN): the cart pays through CCAvenue's web page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CCAvenuePaymentActivityTest.PostingWebView.class)
public class CCAvenuePaymentActivityTest {

	/**
	 * The test host's WebView loads no page: this one keeps the form the app posts and the script it
	 * runs in the page, for the test to carry out as a browser would.
	 */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String postedUrl;
		byte[] postedData;
		String script;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
			super.loadUrl(url);
		}

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// a javascript: address runs in the page shown and leaves it there
			if (url.startsWith("javascript:")) {
				script = url;
			} else {
				super.loadUrl(url);
			}
		}
	}

	/** From the prints home: a signed-in customer's copies of a 4x6 print go to checkout, get an address and reach the payment page. */
	public static CCAvenuePaymentActivity paymentPage(int copies) {
		SelectSizeActivity select = PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{1800, 1200});
		if (copies > 1) {
			AppTestSupport.tap(PrintsFlow.openQuantityPicker(select, "4\"x6\"", copies - 1).getButton(DialogInterface.BUTTON_POSITIVE));
			AppTestSupport.idle();
		}
		Activity cart = cart(select);
		AppTestSupport.tap(cart.findViewById(R.id.btnContinue));
		return AppTestSupport.follow(cart);
	}

	/** The size screen's checkout: a new customer signs in, gives an address and reaches the cart, priced by the backend. */
	public static Activity cart(SelectSizeActivity select) {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CheckoutSteps.signInNewCustomer();
		select.CheckOutOperationOfSelectSize();
		Activity form = AppTestSupport.follow(select);
		CheckoutSteps.submitIndianAddress(form, R.id.shippingaddress_address1, "9876543210");
		select = AppTestSupport.back(form);
		select.CheckOutOperationOfSelectSize();
		Activity review = AppTestSupport.follow(select);
		AppTestSupport.tap(review.findViewById(R.id.shipping_address_newaddress_continue));
		Activity cart = AppTestSupport.follow(review);
		// photos that an earlier test has not uploaded yet go up first, then the cart opens
		for (int i = 0; i < 60 && cart instanceof FBYUploadingProgressActivity && Shadows.shadowOf(cart).peekNextStartedActivity() == null; i++) {
			AppTestSupport.idle();
		}
		if (cart instanceof FBYUploadingProgressActivity) {
			cart = AppTestSupport.follow(cart);
		}
		// the cart's price comes from the backend
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle();
		}
		return cart;
	}

	/**
	 * The browser's part: posts the app's form to the page, which ends on the return page; once that
	 * page has loaded, the script the app runs in it hands the page's body to the app.
	 */
	public static void browse(CCAvenuePaymentActivity pay) throws Exception {
		WebView web = pay.findViewById(R.id.web);
		PostingWebView page = Shadow.extract(web);
		// the page opens once the backend has answered the checkout
		for (int i = 0; i < 40 && page.postedUrl == null; i++) {
			AppTestSupport.idle();
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(page.postedUrl).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(page.postedData);
		}
		String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		page.getWebViewClient().onPageFinished(web, web.getUrl());
		assertEquals("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('body')[0].innerHTML);", page.script);
		((CCAvenuePaymentActivity.PaymentCallbackJavaScriptInterface) page.getJavascriptInterface("HTMLOUT")).processHTML(body);
		for (int i = 0; i < 6; i++) {
			AppTestSupport.idle();
		}
	}

	@Test
	public void paidOnCCAvenuesPagePlacesTheOrderThatTheConfirmationShows() throws Exception {
		CCAvenuePaymentActivity pay = paymentPage(1);
		int before = AppTestSupport.backend().service().orders().size();
		AppTestSupport.backend().service().payNextCCAvenueAttempt();
		browse(pay);

		List<JsonObject> orders = AppTestSupport.backend().service().orders();
		assertEquals(before + 1, orders.size());
		JsonObject order = orders.get(orders.size() - 1);
		assertEquals(Account.getEmail(), order.get("email").getAsString());
		assertEquals("CCAvenue", order.getAsJsonArray("payments").get(0).getAsJsonObject().get("ptype").getAsString());
		assertEquals("560001", order.getAsJsonObject("shipping_address").get("zipCode").getAsString());
		OrderConfirmActivity confirm = AppTestSupport.follow(pay);
		assertTrue(AppTestSupport.texts(confirm).toString(), AppTestSupport.texts(confirm).contains("Order #" + order.get("orderID").getAsString()));
		assertEquals(order.getAsJsonArray("payments").get(0).getAsJsonObject().get("amount").getAsDouble(), amount(confirm.getWindow().getDecorView(), R.id.orderconfirm_lblGrandtotal), 0.001);
		// done: the paid cart is emptied and the next one gets a new id
		AppTestSupport.tapMenuItem(confirm, R.string.orderconfirm_done);
		assertTrue(ShoppingCart.getInstance().getItems().isEmpty());
		assertNotEquals(order.get("cartID").getAsString(), ShoppingCart.getInstance().getGuid());
	}

	/** UPI chosen on CCAvenue's page of a device with no UPI app: the page stays, and the order is paid on it. */
	@Test
	public void aUpiLinkWithNoUpiAppLeavesThePageToPayOn() throws Exception {
		CCAvenuePaymentActivity pay = paymentPage(1);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes upi: links
		WebView web = pay.findViewById(R.id.web);
		PostingWebView page = Shadow.extract(web);
		for (int i = 0; i < 40 && page.postedUrl == null; i++) {
			AppTestSupport.idle();
		}
		// the page's UPI option opens a UPI payment link
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "upi://pay?pa=shop@bank&pn=Shop&am=1.00&cu=INR"));
		AppTestSupport.idle();
		assertFalse(pay.isFinishing());

		int before = AppTestSupport.backend().service().orders().size();
		AppTestSupport.backend().service().payNextCCAvenueAttempt();
		browse(pay);
		assertEquals(before + 1, AppTestSupport.backend().service().orders().size());
		assertTrue(AppTestSupport.follow(pay) instanceof OrderConfirmActivity);
	}

	/** The confirmation of an order paid with a promo code reads as the cart: subtotal - discount + shipping + tax = total. */
	@Test
	public void theConfirmationOfAnOrderWithAPromoCodeAddsUp() throws Exception {
		SelectSizeActivity select = PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{1800, 1200});
		AppTestSupport.tap(PrintsFlow.openQuantityPicker(select, "8\"x10\"", 1).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		ShoppingCartActivity cart = (ShoppingCartActivity) cart(select);
		ShoppingCartActivityTest.enterPromoCode(cart, "SAVE10");
		AppTestSupport.tap(cart.findViewById(R.id.btnContinue));
		CCAvenuePaymentActivity pay = AppTestSupport.follow(cart);
		AppTestSupport.backend().service().payNextCCAvenueAttempt();
		browse(pay);
		OrderConfirmActivity confirm = AppTestSupport.follow(pay);
		assertAddsUp(confirm);
		AppTestSupport.tapMenuItem(confirm, R.string.orderconfirm_done);
	}

	/** A confirmation's rupee amounts add up: subtotal - discount + shipping + tax = total. */
	public static void assertAddsUp(Activity screen) {
		View confirm = screen.getWindow().getDecorView();
		assertEquals(amount(confirm, R.id.orderconfirm_lblGrandtotal), amount(confirm, R.id.orderconfirm_lblSubtotal) - amount(confirm, R.id.orderconfirm_lblDiscounttotal)
				+ amount(confirm, R.id.orderconfirm_lblShipping) + amount(confirm, R.id.orderconfirm_lblTax), 0.011);
	}

	/** The rupee amount that a label of a screen or of a row shows. */
	public static double amount(View screen, int id) {
		return Double.parseDouble(((TextView) screen.findViewById(id)).getText().toString().replaceAll("[^0-9.]", ""));
	}

	@Test
	public void unpaidAnswerOfCCAvenuesPageLeavesNoOrderAndItsRefusalClosesThePage() throws Exception {
		CCAvenuePaymentActivity pay = paymentPage(1);
		int before = AppTestSupport.backend().service().orders().size();
		browse(pay);

		assertEquals(before, AppTestSupport.backend().service().orders().size());
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The payment was not accepted.", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
		AppTestSupport.tap(refusal.getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		assertTrue(pay.isFinishing());
		assertNull(Shadows.shadowOf(pay).getNextStartedActivity());
	}
}
