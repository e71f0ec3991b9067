package com.zalrolix.wrenda.workflow.pages.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditAddressActivityTest {

	@Test
	public void newAddressIsSavedChosenAndOpensTheBasket() {
		StartActivity home = AppTestSupport.start();
		CheckoutSteps.signInNewCustomer();
		CheckoutSteps.bookInCart();
		Activity form = CheckoutSteps.openCart(home);
		assertTrue(form instanceof EditAddressActivity);

		CheckoutSteps.submitAddress(form, "12345");

		assertTrue(form.isFinishing());
		ShippingAddress chosen = Account.getAddressBook().getSelected();
		assertEquals("12 Main Street", chosen.address1);
		assertFalse(chosen.id == null || chosen.id.isEmpty());
		Activity basket = CheckoutSteps.openCart(home);
		assertTrue(basket instanceof WDShoppingBasketActivity);
	}

	@Test
	public void addressWithoutZipIsRefusedWithTheFormsMessage() {
		StartActivity home = AppTestSupport.start();
		CheckoutSteps.signInNewCustomer();
		CheckoutSteps.bookInCart();
		Activity form = CheckoutSteps.openCart(home);

		CheckoutSteps.submitAddress(form, "");

		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Please enter your ZIP code.\n", message.getText().toString());
		assertFalse(form.isFinishing());
		assertTrue(Account.getAddressBook().getAddresses().isEmpty());
	}
}
