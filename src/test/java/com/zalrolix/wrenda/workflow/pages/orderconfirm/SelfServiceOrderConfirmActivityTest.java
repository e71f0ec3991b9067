package com.zalrolix.wrenda.workflow.pages.orderconfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalrolix.backend.BackendSeed;
import com.zalrolix.backend.BackendService;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;
import com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SelfServiceOrderConfirmActivityTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/**
	 * Self-service order: contact us, "change my order", "change the address": the order is chosen from the
	 * purchased list, a new address is entered on the Indian form, the server moves the order to it and the
	 * confirmation screen opens with the order's amounts.
	 */
	@Test
	public void changesTheShippingAddressOfAnOrder() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "joe.move@example.com", "goodpass1", "Joe", "Hill");
		String order = BackendSeed.bookOrder(service, key, "cart-joe-2", "book-joe-2", "Trip");
		WDMyProjectsPurchasedActivity orders = AccountFlow.orderForQuestion("joe.move@example.com", "goodpass1", R.string.CONTACT_US_CHANGE_ADDRESS, order);
		EditAddressActivity form = AppTestSupport.follow(orders);
		CheckoutSteps.submitIndianAddress(form, R.id.shippingaddress_address1, "9876543210");
		JsonObject[] moved = new JsonObject[1];
		AccountFlow.waitFor(() -> {
			for (JsonObject placed : service.orders()) {
				if (placed.get("orderID").getAsString().equals(order)) {
					moved[0] = placed;
				}
			}
			JsonObject address = moved[0].getAsJsonObject("shipping_address");
			return "12 MG Road".equals(address.has("addr1") ? address.get("addr1").getAsString() : null);
		});
		AppTestSupport.idle();
		SelfServiceOrderConfirmActivity confirm = AppTestSupport.follow(form);
		assertEquals("changeAddress", confirm.getIntent().getStringExtra("from"));
		assertEquals(RegionHelper.getRegionPrice(moved[0].get("shipping").getAsFloat()), ((TextView) confirm.findViewById(R.id.orderconfirm_lblShipping)).getText().toString());
		assertEquals(RegionHelper.getRegionPrice(moved[0].get("total").getAsFloat()), ((TextView) confirm.findViewById(R.id.orderconfirm_lblGrandtotal)).getText().toString());
	}

	/** A prints order paid with a promo code, moved to a new address: its confirmation adds up (subtotal - discount + shipping + tax = total). */
	@Test
	public void theConfirmationOfAMovedOrderWithAPromoCodeAddsUp() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "pat.code@example.com", "goodpass1", "Pat", "Hill");
		String order = BackendSeed.printsOrder(service, key, "cart-pat-1", "8x10", 3, "FIVEOFF");
		WDMyProjectsPurchasedActivity orders = AccountFlow.orderForQuestion("pat.code@example.com", "goodpass1", R.string.CONTACT_US_CHANGE_ADDRESS, order);
		EditAddressActivity form = AppTestSupport.follow(orders);
		CheckoutSteps.submitIndianAddress(form, R.id.shippingaddress_address1, "9876543210");
		AccountFlow.waitFor(() -> Shadows.shadowOf(form).peekNextStartedActivity() != null);
		SelfServiceOrderConfirmActivity confirm = AppTestSupport.follow(form);
		CCAvenuePaymentActivityTest.assertAddsUp(confirm);
	}

	/** The next page opens, as its menu item starts it, with only its index: with no order to show it closes. */
	@Test
	public void theNextPageWithNoOrderCloses() {
		Intent next = new Intent(RuntimeEnvironment.getApplication(), SelfServiceOrderConfirmActivity.class);
		next.putExtra("INTENT_PAGE_INDEX", 1);
		next.addCategory(Intent.CATEGORY_DEFAULT);
		assertTrue(Robolectric.buildActivity(SelfServiceOrderConfirmActivity.class, next).setup().get().isFinishing());
	}
}
