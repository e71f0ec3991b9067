/*
 * Checks SecurePreferences on three points. Entries written through it must not appear as plain
 * names or values in the underlying SharedPreferences file of the same name. They must read back
 * through a fresh instance with the same key, and must not decode under another key.
 */
package com.zalrolix.wrenda.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalrolix.wrenda.PurpleRainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

	/** The app's store (as PreferenceStore opens it) keeps neither names nor values readable; opened again with the app's key it reads them back. */
	@Test
	public void appStoreIsNotPlainAndReadsBackAfterARestart() {
		SecurePreferences store = PurpleRainApp.getLastInstance().getSecureSharedPreferences("purlerain_perferences");
		store.putString("payment_credit_number", "4111111111111111");
		store.putInt("payment_remeber_pay_method", 2);
		store.putBoolean("is_pb_unlock", true);

		// Reads the raw file under the same name and turns every entry into text, so the plain
		// strings can be searched for.
		String raw = RuntimeEnvironment.getApplication().getSharedPreferences("purlerain_perferences", Context.MODE_PRIVATE)
				.getAll().toString();
		assertFalse(raw, raw.contains("payment_credit_number") || raw.contains("4111111111111111") || raw.contains("is_pb_unlock"));

		// A second instance with the app's key reads what the first instance wrote.
		SecurePreferences reopened = PurpleRainApp.getLastInstance().getSecureSharedPreferences("purlerain_perferences");
		assertEquals("4111111111111111", reopened.getString("payment_credit_number", null));
		assertEquals(2, reopened.getInt("payment_remeber_pay_method", -1));
		assertTrue(reopened.getBoolean("is_pb_unlock", false));
	}

	/** Another key cannot read the values; null removes an entry; a value of another type gives the default. */
	@Test
	public void wrongKeyRemovedEntriesAndOtherTypesGiveTheDefault() {
		Context context = RuntimeEnvironment.getApplication();
		SecurePreferences store = new SecurePreferences(context, "secure_test", "right key", true);
		store.putString("name", "value");
		store.putString("count", "many");

		assertEquals("value", new SecurePreferences(context, "secure_test", "right key", true).getString("name", "default"));
		SecurePreferences otherKey = new SecurePreferences(context, "secure_test", "wrong key", false);
		// Stored names are not plain, so every raw name is tried under the wrong key, and none of
		// them may give back the value.
		for (String storedName : context.getSharedPreferences("secure_test", Context.MODE_PRIVATE).getAll().keySet()) {
			assertNotEquals("value", otherKey.getString(storedName, "default"));
		}
		// count holds a string, so asking for an int gives the default 7.
		assertEquals(7, store.getInt("count", 7));

		// Putting null removes the entry rather than storing a null.
		store.putString("name", null);
		assertFalse(store.contains("name"));
		assertEquals("default", store.getString("name", "default"));
		// A set that was never stored gives the passed default, here null.
		assertNull(store.getStringSet("never stored", null));
	}
}
