package com.zalrolix.wrenda.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBook.PrintType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Book prices from the backend's tables (stubs/server-data/prices.json, "pb"; this build's in rupees under "IN"), by the
 * number of copies. An account's free books are offered only by other countries' builds (this one has none): tried as a
 * US build, whose 5x7 soft is 9.00, one free in the free table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class)
public class PriceTest {
	private PhotoBook first;
	private PhotoBook second;

	private void startWithTwoBooksInTheCart() {
		AppTestSupport.start();
		// the build's own price tables, as the app loads them (an earlier test may have left another build's)
		boolean[] loaded = {false};
		DeveloperPreferences.update(() -> loaded[0] = true);
		for (int i = 0; i < 100 && !loaded[0]; i++) {
			AppTestSupport.idle();
		}
		// the app's singletons outlive one test's Application: start signed out with an empty cart
		Account.logoutByUser();
		PBCart.getInstance().clearBookItems();
		first = new PhotoBook("1.6");
		second = new PhotoBook("1.6");
		PBCart.getInstance().setPhotoBookSizeAndCount(first.getUUID(), PrintType.SmallSoft, 1);
		PBCart.getInstance().setPhotoBookSizeAndCount(second.getUUID(), PrintType.SmallSoft, 1);
	}

	@After
	public void emptyTheCartAndBackToThisBuild() {
		PBCart.getInstance().clearBookItems();
		AppTestSupport.asBuildOf("in_flaNormal");
	}

	@Test
	public void withoutAnAccountEveryBookPaysEveryCopy() {
		startWithTwoBooksInTheCart();
		assertEquals(499f, Price.getPrintBookPrice(first, PrintType.SmallSoft, 1), 0.001f);
		assertEquals(2598f, Price.getPrintBookPrice(first, PrintType.LargeHard, 2), 0.001f);
		assertEquals(1497f, Price.getPrintBookOriginalPrice(first, PrintType.SmallSoft, 3), 0.001f);
		assertFalse(Price.isBookMonthFree(first.getUUID()));
	}

	@Test
	public void anAccountsFreeBooksAreTheFirstOnesInTheCartOfAUsBuild() throws Exception {
		AppTestSupport.asBuildOf("us_flaNormal");
		startWithTwoBooksInTheCart();
		Account.updateAccountInfo(new JSONObject().put("result", true).put("email", "free@example.com")
				.put("sessionKey", "s1").put(Account.kAccountFreeRemains, 1));
		try {
			assertTrue(Price.isBookMonthFree(first.getUUID()));
			assertFalse(Price.isBookMonthFree(second.getUUID()));
			// the free copy is taken off the first book only
			assertEquals(9f, Price.getPrintBookPrice(first, PrintType.SmallSoft, 2), 0.001f);
			assertEquals(18f, Price.getPrintBookPrice(second, PrintType.SmallSoft, 2), 0.001f);
			assertEquals(18f, Price.getPrintBookNoFreePrice(first, PrintType.SmallSoft, 2), 0.001f);
			// free when forced free pricing leaves nothing to pay
			assertTrue(Price.isFreeBook(second, PrintType.SmallSoft, 1));
			assertFalse(Price.isFreeBook(second, PrintType.SmallSoft, 2));
			assertFalse(Price.isFreeBook(second, PrintType.LargeHard, 1));
		} finally {
			Account.logoutByUser();
		}
	}
}
