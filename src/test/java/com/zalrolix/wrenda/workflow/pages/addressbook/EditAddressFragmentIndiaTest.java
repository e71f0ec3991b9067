/*
 * Tests the IN region's address form as a new customer's first prints checkout opens it.
 * newAddressForm chooses photos on the home screen, signs in a new customer, starts checkout from
 * select-size and follows the activity it starts. The tests check that a street in the second line
 * is accepted but a mobile number is required, that a picked state shows by name on the form and
 * is saved as its code, and that typing a state code into the state field picks that state.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** In the IN region (app_country IN): the address form's own checks differ from the other regions'. */
@RunWith(RobolectricTestRunner.class)
public class EditAddressFragmentIndiaTest {

	/** The new-address form that a new customer's first prints checkout opens. */
	private static Activity newAddressForm() {
		SelectSizeActivity select = PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{1800, 1200});
		// Sign-in happens before checkout starts, so the checkout runs for a new customer who has
		// no address yet.
		CheckoutSteps.signInNewCustomer();
		select.CheckOutOperationOfSelectSize();
		// follow returns the activity that select started, the new-address form.
		return AppTestSupport.follow(select);
	}

	@Test
	public void streetInTheSecondLineIsEnoughButTheMobileNumberIsRequired() {
		Activity form = newAddressForm();
		// The street goes in the second address line, and null leaves the mobile number out.
		CheckoutSteps.submitIndianAddress(form, R.id.shippingaddress_address2, null);

		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Please enter a valid 10-digit mobile number.\n", message.getText().toString());
		// The refusal saves nothing, so the address book is still empty.
		assertTrue(Account.getAddressBook().getAddresses().isEmpty());

		((EditText) form.findViewById(R.id.shippingaddress_phone_number)).setText("9876543210");
		// With the number filled in, continue is tapped again and the looper is run so the save
		// completes.
		AppTestSupport.tap(form.findViewById(R.id.shipping_address_newaddress_continue));
		AppTestSupport.idle();

		assertTrue(form.isFinishing());
		ShippingAddress chosen = Account.getAddressBook().getSelected();
		assertEquals("12 MG Road", chosen.address2);
		// The mobile number is kept on the saved address.
		assertFalse(chosen.phone == null || chosen.phone.isEmpty());
	}

	@Test
	public void thePickedStateStaysPickedOnTheFormAndInTheSavedAddress() {
		Activity form = newAddressForm();
		CheckoutSteps.submitIndianAddress(form, R.id.shippingaddress_address1, "9876543210");

		Spinner state = (Spinner) form.findViewById(R.id.shippingaddress_state_spinner);
		// The spinner shows the state's name, while the saved address below holds its two-letter
		// code.
		assertEquals("Karnataka", ((TextView) state.getSelectedView()).getText().toString());
		assertEquals("KA", Account.getAddressBook().getSelected().state);
	}

	/** A state code typed into the state field, a letter at a time, picks that state. */
	@Test
	public void aStateCodeTypedIntoTheStateFieldPicksThatState() {
		Activity form = newAddressForm();
		Spinner state = (Spinner) form.findViewById(R.id.shippingaddress_state_spinner);
		// The spinner's selected view is an EditText, so it can be typed into like any text field.
		EditText field = (EditText) state.getSelectedView();
		// Tapped first to focus it, then given one letter per append, as typing would, so every
		// text change is seen.
		AppTestSupport.tap(field);
		field.append("K");
		field.append("A");
		AppTestSupport.idle();

		// The selected item is the StateEntry whose code matches the typed letters.
		assertEquals("KA", ((StateEntry) state.getSelectedItem()).code);
		assertEquals("Karnataka", ((TextView) state.getSelectedView()).getText().toString());
	}
}
