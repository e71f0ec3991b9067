/*
 * Fills PBCart with two photo books, a shipping address, a total and promo codes, then has the
 * cart write its checkout order as a gzip JSON file. Reading the file back checks the books, the
 * price and which promo code is sent. Cart and promo state live in singletons, so they are reset
 * after the test.
 */
package com.zalrolix.wrenda.mode;

import static org.junit.Assert.assertEquals;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.CartManager;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PhotoBook.PrintType;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PBCartTest {

	@After
	public void startOver() {
		CartManager.getInstance().setDeepLinkPromoCode("");
		CartManager.getInstance().setPromoOverlayCode("");
		CartManager.getInstance().getPromoCode().setCode("");
		PBCart.getInstance().clearBookItems();
	}

	/** The order sent at checkout: the cart's books in order with their size and count, the total to the cent, and the promo code that wins. */
	@Test
	public void orderJsonHoldsTheBooksTheTotalAndTheWinningPromoCode() throws Exception {
		AppTestSupport.start();
		// the prints home's photo-book entry makes the book's cart the one the cart manager works on
		PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
		PBCart cart = PBCart.getInstance();
		cart.clearBookItems();
		PhotoBook soft = PhotoBookManager.getInstance().createPhotoBook(true);
		PhotoBook hard = PhotoBookManager.getInstance().createPhotoBook(true);
		cart.setPhotoBookSizeAndCount(soft.getUUID(), PrintType.SmallSoft, 2);
		// The soft book is added first, so it comes first in photobookIDs and the hard book gets
		// index 1.
		cart.setPhotoBookSizeAndCount(hard.getUUID(), PrintType.LargeHard, 1);
		ShippingAddress address = new ShippingAddress();
		address.firstName = "Ann";
		address.lastName = "Lee";
		address.address1 = "12 Main Street";
		address.city = "Springfield";
		address.zipCode = "12345";
		CartManager.getInstance().putShippingAddress(address);
		// The order keeps two decimals, so 3.14159 is written as 3.14.
		CartManager.getInstance().setTotal(3.14159);
		// With no typed code, the overlay code is chosen over the deep-link code set below.
		CartManager.getInstance().getPromoCode().setCode("");
		CartManager.getInstance().setDeepLinkPromoCode("LINK");
		CartManager.getInstance().setPromoOverlayCode("OVERLAY");

		JSONObject order = read(cart.toJSONFilePath(PRODUCT.NORMAL_CART));
		assertEquals("[\"" + soft.getUUID() + "\",\"" + hard.getUUID() + "\"]", order.getJSONArray("photobookIDs").toString());
		JSONObject hardBook = order.getJSONObject("photobooks").getJSONObject(hard.getUUID());
		// LargeHard is written under pb_8x11hard_g and SmallSoft under pb_5x7soft_g, each with its
		// copy count.
		assertEquals(1, hardBook.getJSONObject("print").getInt("pb_8x11hard_g"));
		assertEquals(1, hardBook.getInt("index"));
		assertEquals(2, order.getJSONObject("photobooks").getJSONObject(soft.getUUID()).getJSONObject("print").getInt("pb_5x7soft_g"));
		assertEquals(3.14, order.getDouble("priceTotal"), 0.0001);
		assertEquals("Springfield", order.getJSONObject("ShippingAddress").getString(BaseCart.cityKey));
		assertEquals("OVERLAY", order.getString("promoCode"));
		assertEquals("overlay", order.getString("promoType"));

		// a code the customer typed beats every other
		CartManager.getInstance().getPromoCode().setCode("TYPED");
		// The file is written again on each call, so the second read sees the typed code.
		order = read(cart.toJSONFilePath(PRODUCT.NORMAL_CART));
		assertEquals("TYPED", order.getString("promoCode"));
		assertEquals("user", order.getString("promoType"));
	}

	private static JSONObject read(String gzipPath) throws Exception {
		// The order file is gzip-compressed, so it is inflated and decoded as UTF-8, and
		// try-with-resources closes the whole chain.
		try (Reader in = new InputStreamReader(new GZIPInputStream(new FileInputStream(gzipPath)), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file as one token.
			return new JSONObject(new Scanner(in).useDelimiter("\\A").next());
		}
	}
}
