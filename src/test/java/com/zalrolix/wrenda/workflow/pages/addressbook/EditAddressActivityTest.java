/*
 * Tests the address form that follows the choose-size step of a new customer's photo book
 * checkout. A complete Indian address is saved with an id and selected, and the same next step
 * then opens the basket. An address with an empty PIN code is refused with a dialog, and the
 * address book stays empty. Each test builds its starting screen through chooseSize.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignFlow;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditAddressActivityTest {

	/** A new customer's designed book, its size chosen: the choose-size screen, whose next asks for an address. */
	private static Activity chooseSize() {
		AppTestSupport.backend();
		CheckoutSteps.signInNewCustomer();
		// The size at index 0 of the choose-size screen is picked.
		return CheckoutSteps.chooseSize(DesignFlow.openDesigner(2), 0);
	}

	@Test
	public void newAddressIsSavedChosenAndOpensTheBasket() {
		Activity choose = chooseSize();
		Activity form = CheckoutSteps.next(choose);
		assertTrue(form instanceof EditAddressActivity);

		CheckoutSteps.submitIndianAddress(form, R.id.shippingaddress_address1, "9876543210");

		assertTrue(form.isFinishing());
		ShippingAddress chosen = Account.getAddressBook().getSelected();
		assertEquals("12 MG Road", chosen.address1);
		// A non-empty id shows the address was stored on saving, not only kept in the form.
		assertFalse(chosen.id == null || chosen.id.isEmpty());
		// back returns to the choose-size screen; with an address now selected, next goes to the
		// basket instead of the form.
		Activity basket = CheckoutSteps.next(AppTestSupport.back(form));
		assertTrue(basket instanceof WDShoppingBasketActivity);
	}

	@Test
	public void addressWithoutPinCodeIsRefusedWithAMessageNamingIt() {
		Activity form = CheckoutSteps.next(chooseSize());

		// An empty string is passed as the PIN code, ahead of the phone number.
		CheckoutSteps.submitIndianAddress(form, R.id.shippingaddress_address1, "", "9876543210");

		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Please enter your PIN code.\n", message.getText().toString());
		assertFalse(form.isFinishing());
		// The refused address leaves the address book with no entries at all.
		assertTrue(Account.getAddressBook().getAddresses().isEmpty());
	}
}
