/*
 * Tests cart pricing under OtherBuildApp, which lets a test switch regional builds with
 * AppTestSupport.asBuildOf. The @After switches back to "in_flaNormal" so the US test leaves no
 * build behind for the next test. Each test reaches ShoppingCartActivity through CheckoutSteps and
 * compares its labels with the backend's price JSON, formatted by RegionHelper.getRegionPrice.
 * enterPromoCode drives the promo dialog for two of the tests. The address-book test hands
 * activity results back by hand along the cart, address book and form chain.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.CartManager;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class)
public class ShoppingCartActivityTest {

	@After
	public void backToThisBuild() {
		AppTestSupport.asBuildOf("in_flaNormal");
	}

	@Test
	public void cartShowsTheBackendsPricesAndAFreeShippingCodeTakesOffTheShipping() {
		ShoppingCartActivity cart = CheckoutSteps.cart(CheckoutSteps.basket());
		TextView shipping = (TextView) cart.findViewById(R.id.lblShippingOrignal);
		TextView total = (TextView) cart.findViewById(R.id.lblGrandtotal);
		assertTrue(AppTestSupport.texts(cart).contains("5x7 in | Softcover | Flexible cover"));
		JSONObject price = CheckoutSteps.backendPrice();
		// Labels are compared as formatted strings, so the amount and its regional formatting must
		// both match.
		assertEquals(RegionHelper.getRegionPrice((float) price.optDouble("shipping")), shipping.getText().toString());
		assertEquals(RegionHelper.getRegionPrice((float) price.optDouble("total")), total.getText().toString());

		enterPromoCode(cart, "FREESHIP");

		// FREESHIP must take off exactly the shipping. For example, a total of 599 with shipping
		// of 100 must show the formatted price of 499.
		assertEquals(RegionHelper.getRegionPrice((float) (price.optDouble("total") - price.optDouble("shipping"))), total.getText().toString());
	}

	@Test
	public void anUnknownPromoCodeIsDroppedAndTheCartKeepsItsPrice() {
		ShoppingCartActivity cart = CheckoutSteps.cart(CheckoutSteps.basket());
		String total = ((TextView) cart.findViewById(R.id.lblGrandtotal)).getText().toString();
		enterPromoCode(cart, "NOSUCHCODE");

		// A rejected code leaves the promo code empty, and the total captured before entry must
		// not change.
		assertEquals("", CartManager.getInstance().getPromoCode().getCode());
		assertEquals(total, ((TextView) cart.findViewById(R.id.lblGrandtotal)).getText().toString());
		// The rejected code must not stay visible anywhere on the cart screen.
		assertFalse(AppTestSupport.texts(cart).contains("NOSUCHCODE"));
	}

	/**
	 * As the US build, where the tax follows the state: a new customer signs up at the first checkout, whose
	 * address joins the address book; the cart is priced again for the address its address book gives it.
	 */
	@Test
	public void anAddressChosenInTheCartsAddressBookGetsItsOwnTaxAndTotal() {
		AppTestSupport.asBuildOf("us_flaNormal");
		StartActivity home = AppTestSupport.start();
		PhotoBook book = CheckoutSteps.bookInCart();
		// Three small softcover copies are set before sign-up, so the first cart that is priced
		// already holds them.
		PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), PhotoBook.PrintType.SmallSoft, 3);
		Activity form = CheckoutSteps.signUp(CheckoutSteps.openCart(home));
		CheckoutSteps.pickState(form, "TX");
		CheckoutSteps.submitAddress(form, "75001");
		ShoppingCartActivity cart = CheckoutSteps.checkout(AppTestSupport.follow(form));
		TextView tax = (TextView) cart.findViewById(R.id.lblTax);
		TextView total = (TextView) cart.findViewById(R.id.lblGrandtotal);
		// This is the tax priced for the TX address. After the CA address is chosen, the tax must
		// change to the second value.
		assertEquals("$1.13", tax.getText().toString());

		// the address book's new address is chosen for the cart when it is saved
		AppTestSupport.tap(cart.findViewById(R.id.image_edit));
		// Peeking leaves the started intent queued. It is kept as the request that receiveResult
		// answers later.
		Intent toAddressBook = Shadows.shadowOf(cart).peekNextStartedActivityForResult().intent;
		Activity addressBook = AppTestSupport.follow(cart);
		AppTestSupport.tap(addressBook.findViewById(R.id.new_address_button));
		Intent toForm = Shadows.shadowOf(addressBook).peekNextStartedActivityForResult().intent;
		Activity newAddress = AppTestSupport.follow(addressBook);
		CheckoutSteps.pickState(newAddress, "CA");
		CheckoutSteps.submitAddress(newAddress, "94105");
		// Robolectric does not route results between these activities here. The form's result goes
		// to the address book first, and only then the address book's result goes to the cart,
		// matching the order in which they close.
		Shadows.shadowOf(addressBook).receiveResult(toForm, Shadows.shadowOf(newAddress).getResultCode(), Shadows.shadowOf(newAddress).getResultIntent());
		AppTestSupport.idle();
		// The cart receives only the address book's result code, with no data intent.
		Shadows.shadowOf(cart).receiveResult(toAddressBook, Shadows.shadowOf(addressBook).getResultCode(), null);
		// the address book closed itself with the new address: the form's close shows the cart
		cart = AppTestSupport.back(newAddress);
		// Four idle passes let the repricing for the new address return and update the tax and
		// total labels.
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle();
		}

		assertTrue(AppTestSupport.texts(cart).contains("12 Main Street Springfield, CA 94105"));
		assertEquals("$1.31", tax.getText().toString());
		assertEquals("$27.30", total.getText().toString());
	}

	/**
	 * Taps the promo label, finds the dialog by its "PromoCodeDialog" tag, types the code and
	 * submits it. It then idles four times so the backend reply reaches the cart before the caller
	 * asserts. The dialog must be shown by the first idle, or the lookup yields null.
	 */
	public static void enterPromoCode(ShoppingCartActivity cart, String code) {
		AppTestSupport.tap(cart.findViewById(R.id.text_promo_code));
		AppTestSupport.idle();
		DialogFragment promo = (DialogFragment) cart.getSupportFragmentManager().findFragmentByTag("PromoCodeDialog");
		((EditText) promo.getView().findViewById(R.id.text_promo_code_input)).setText(code);
		AppTestSupport.tap(promo.getView().findViewById(R.id.btnEnterPromoCode));
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle();
		}
	}
}
