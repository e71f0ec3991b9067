/*
 * Checks DeveloperPreferences in two ways. The first test covers what the app fetches at start and
 * keeps in static state. The second covers how getPriceTable turns one named price table into
 * tiers that Price then charges by page count.
 */
package com.zalrolix.wrenda.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.widget.EditText;

import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.DeveloperPreferences.FBYAddressFieldType;
import com.zalrolix.wrenda.info.DeveloperPreferences.FBYShippingDayType;
import com.zalrolix.wrenda.mode.PhotoBook.PrintType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeveloperPreferencesTest {

	/** What the start fetches from site.get_preferences (stubs/server-data/preferences.json) is parsed and kept. */
	@Test
	public void backendPreferencesAreParsedAtStart() {
		AppTestSupport.start();
		// Loading is asynchronous, so the main looper is idled up to a hundred times until isReady
		// turns true.
		for (int i = 0; i < 100 && !DeveloperPreferences.isReady(); i++) {
			AppTestSupport.idle();
		}
		assertTrue(DeveloperPreferences.isReady());
		// "std": "5-9" is split into its least and most days
		assertEquals(5, DeveloperPreferences.getShippingDay(FBYShippingDayType.FBYShippingDayStdMin));
		assertEquals(9, DeveloperPreferences.getShippingDay(FBYShippingDayType.FBYShippingDayStdMax));
		assertEquals(10, DeveloperPreferences.getAddressFieldLimit(FBYAddressFieldType.FieldZip));
		EditText zip = new EditText(RuntimeEnvironment.getApplication());
		DeveloperPreferences.setAddressFieldLimit(zip, FBYAddressFieldType.FieldZip);
		// setAddressFieldLimit puts a length filter first among the field's filters, carrying the
		// same limit that getAddressFieldLimit reports.
		assertEquals(10, ((InputFilter.LengthFilter) zip.getFilters()[0]).getMax());
		assertTrue(DeveloperPreferences.getPaymentMethods().contains("paypal"));
		assertEquals(3, DeveloperPreferences.getLocalUploadNumber());
		assertTrue(DeveloperPreferences.getTogglePromoCode());
		assertEquals(6, DeveloperPreferences.passwordRequirementMin);
		assertEquals(100, DeveloperPreferences.pageMaxNum());
		assertEquals("5x7 in | Softcover | Flexible cover", Price.tblBasicPrice.captionMap.get("pb_5x7soft_g"));
	}

	/** A price table is read whole or not at all; "freeNum" of the product applies to each of its tiers, and the page count picks the tier. */
	@Test
	public void priceTableIsReadWholeAndPricesByTier() throws Exception {
		JSONObject product = new JSONObject("{caption:'Soft', freeNum:20, extraPagePrice:0.5,"
				+ " items:[{lowNum:20, highNum:40, price:0.5}, {lowNum:41, highNum:100, price:0.4}]}");
		// The named table maps product keys to their definitions, and pb_5x7soft_g is the key the
		// SmallSoft prices below are looked up under.
		JSONObject tables = new JSONObject().put("t", new JSONObject().put("pb_5x7soft_g", product));

		PriceTableEntry table = DeveloperPreferences.getPriceTable("t", tables);
		assertEquals(2, table.priceTable.get("pb_5x7soft_g").size());
		PrintPriceEntry second = table.priceTable.get("pb_5x7soft_g").get(1);
		assertEquals(41, second.min);
		assertEquals(100, second.max);
		// The product's freeNum is copied onto each tier, so the second tier holds 20 as well.
		assertEquals(20, second.free);
		assertEquals(0.4f, second.price, 0.0001f);
		PriceTableEntry backendTable = Price.tblBasicPrice;
		// Price reads the static tblBasicPrice, so the parsed table is swapped in here and the
		// fetched one is restored in finally for later tests.
		Price.tblBasicPrice = table;
		try {
			// 30 pages fall in the 20 to 40 tier, giving (30 - 20 free) x 0.5 = 5. 50 pages use
			// the 41 to 100 tier, giving (50 - 20) x 0.4 = 12. 101 pages match no tier and cost 0.
			assertEquals(5f, Price.getPrintBookOriginalPrice(null, PrintType.SmallSoft, 30), 0.0001f);
			assertEquals(12f, Price.getPrintBookOriginalPrice(null, PrintType.SmallSoft, 50), 0.0001f);
			assertEquals(0f, Price.getPrintBookOriginalPrice(null, PrintType.SmallSoft, 101), 0.0001f);
		} finally {
			Price.tblBasicPrice = backendTable;
		}

		// With one tier's price missing, the whole table reads as null rather than as a shorter
		// table.
		product.getJSONArray("items").getJSONObject(1).remove("price");
		assertNull(DeveloperPreferences.getPriceTable("t", tables));
		assertNull(DeveloperPreferences.getPriceTable("absent", tables));
		// A table that is present but has no products still parses to a non-null result.
		assertNotNull(DeveloperPreferences.getPriceTable("t", new JSONObject().put("t", new JSONObject())));
	}
}
