/*
 * Checks two input rules of the address form. AddressFields.AngleBracketFilter keeps text with
 * angle brackets out of a name field. The region's address order from the string resources decides
 * which fields addressFieldIsRequired reports as required.
 */
package com.zalrolix.wrenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.widget.EditText;

import com.zalrolix.wrenda.AddressFields.AddressField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressFieldsTest {

	/** Names refuse text with angle brackets; the region's address order decides which fields are required. */
	@Test
	public void angleBracketsAreRefusedAndTheAddressOrderNamesTheRequiredFields() {
		EditText name = new EditText(RuntimeEnvironment.getApplication());
		name.setFilters(new InputFilter[]{new AddressFields.AngleBracketFilter()});
		name.setText("Anna");
		// The whole appended chunk is refused, so even its letter b never reaches the field.
		name.append("<b>");
		assertEquals("Anna", name.getText().toString());
		// Later input without brackets still passes, so a refused chunk does not lock the field.
		name.append(" Lee");
		assertEquals("Anna Lee", name.getText().toString());

		// values/strings.xml: FIRST_NAME|LAST_NAME#ADDRESS1#ADDRESS2#CITY#STATE#ZIP#PHONE#KNOWUS
		assertTrue(AddressFields.addressFieldIsRequired(AddressField.STATE));
		assertTrue(AddressFields.addressFieldIsRequired(AddressField.ZIP));
		// COUNTY and ADDRESS3 do not appear in that order, so they are not required.
		assertFalse(AddressFields.addressFieldIsRequired(AddressField.COUNTY));
		assertFalse(AddressFields.addressFieldIsRequired(AddressField.ADDRESS3));
	}
}
