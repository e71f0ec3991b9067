package com.zalrolix.wrenda;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.SpinnerDatePicker;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateEntry;

import org.json.JSONObject;

/**
 * The steps a customer takes from the home screen to the cart, through the app's own code: a new
 * account signs in, a photo book goes into the cart, the home's cart button opens the next screen,
 * the new-address form is filled in.
 */
public final class CheckoutSteps {

	private CheckoutSteps() {
	}

	/** Creates a new account on the backend and signs in with it, as the sign-in screen does. */
	public static void signInNewCustomer() {
		// The app's singletons outlive one test's Application: the last customer signs out and
		// the cart starts over, as on a fresh install.
		Account.logoutByUser();
		PBCart.getInstance().clear();
		final String email = "buyer" + System.nanoTime() + "@example.com";
		final boolean[] done = new boolean[1];
		PhotoBookAPI.getsInstance().accountCreate("Ann", "Lee", email, "secret123", null, null, null, null, new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject response) {
				Account.tryLogin(email, "secret123", null, new Account.AccountAPICallback() {
					@Override
					public void onSuccess(JSONObject response) {
						done[0] = true;
					}

					@Override
					public void onFailed(JSONObject response) {
						throw new AssertionError("sign-in failed: " + response);
					}
				});
			}

			@Override
			public void onFailed(JSONObject response) {
				throw new AssertionError("account not created: " + response);
			}
		});
		for (int i = 0; i < 40 && !done[0]; i++) {
			AppTestSupport.idle();
		}
		if (!Account.hasLogin()) {
			throw new AssertionError("not signed in");
		}
	}

	/** A new photo book in the cart as a 5x7 softcover, as choosing the book's size does. */
	public static PhotoBook bookInCart() {
		PhotoBook book = PhotoBookManager.getInstance().createPhotoBook(true);
		PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), PhotoBook.PrintType.SmallSoft, 1);
		return book;
	}

	/** Taps the home's cart button and returns the screen it opens. */
	public static <T extends Activity> T openCart(StartActivity home) {
		home.getHomeViewFragment().cartVisibleOrGone(home);
		home.findViewById(R.id.cart_container).performClick();
		AppTestSupport.idle();
		return AppTestSupport.follow(home);
	}

	/** Fills the new-address form (a blank zip is left out) and taps "ship to this address". */
	public static void submitAddress(Activity form, String zip) {
		((EditText) form.findViewById(R.id.shippingaddress_firstname)).setText("Ann");
		((EditText) form.findViewById(R.id.shippingaddress_lastname)).setText("Lee");
		((EditText) form.findViewById(R.id.shippingaddress_address1)).setText("12 Main Street");
		((EditText) form.findViewById(R.id.shippingaddress_city)).setText("Springfield");
		((EditText) form.findViewById(R.id.shippingaddress_zipcode)).setText(zip);
		((Spinner) form.findViewById(R.id.shippingaddress_howknowus_spinner)).setSelection(0);
		form.findViewById(R.id.shipping_address_newaddress_continue).performClick();
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle();
		}
	}

	/** Picks the state of the given code in the address form's state list, as a tap on it does. */
	public static void pickState(Activity form, String code) {
		Spinner state = (Spinner) form.findViewById(R.id.shippingaddress_state_spinner);
		for (int i = 0; i < state.getCount(); i++) {
			if (code.equals(((StateEntry) state.getItemAtPosition(i)).code)) {
				state.setSelection(i);
			}
		}
		AppTestSupport.idle();
	}

	/**
	 * Fills the Indian new-address form (the street in the given line, the state Karnataka, the phone left out
	 * when null) and taps "ship to this address".
	 */
	public static void submitIndianAddress(Activity form, int streetField, String phone) {
		((EditText) form.findViewById(R.id.shippingaddress_firstname)).setText("Ann");
		((EditText) form.findViewById(R.id.shippingaddress_lastname)).setText("Lee");
		((EditText) form.findViewById(streetField)).setText("12 MG Road");
		((EditText) form.findViewById(R.id.shippingaddress_city)).setText("Bengaluru");
		pickState(form, "KA");
		((EditText) form.findViewById(R.id.shippingaddress_zipcode)).setText("560001");
		if (phone != null) {
			((EditText) form.findViewById(R.id.shippingaddress_phone_number)).setText(phone);
		}
		((Spinner) form.findViewById(R.id.shippingaddress_howknowus_spinner)).setSelection(0);
		form.findViewById(R.id.shipping_address_newaddress_continue).performClick();
		AppTestSupport.idle();
	}

	/** From the start: a new customer with a book in the cart adds an address and reaches the basket. */
	public static <T extends Activity> T basket() {
		StartActivity home = AppTestSupport.start();
		signInNewCustomer();
		bookInCart();
		submitAddress(openCart(home), "12345");
		return openCart(home);
	}

	/** From the basket, its checkout button (the list's last row) opens the cart. */
	public static <T extends Activity> T checkout(Activity basket) {
		RecyclerView list = (RecyclerView) basket.findViewById(R.id.recyclerview);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		AppTestSupport.idle();
		basket.findViewById(R.id.btn_checkout).performClick();
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle();
		}
		return AppTestSupport.follow(basket);
	}

	/** From the basket: the cart's continue button opens the payment screen. */
	public static PaymentActivity paymentScreen() {
		Activity cart = checkout(basket());
		cart.findViewById(R.id.btnContinue).performClick();
		AppTestSupport.idle();
		PaymentActivity payment = AppTestSupport.follow(cart);
		// the cart goes behind the payment screen, as on a device: it stops taking price broadcasts
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(cart);
		return payment;
	}

	/** Types a card that the bank stand-in takes once (the test's own call) and pays with it. */
	public static void payByCard(Activity payment) {
		((EditText) payment.findViewById(R.id.edtCreditCartNumber)).setText("4111111111111111");
		((SpinnerDatePicker) payment.findViewById(R.id.payment_btnShowDatePicker)).yearMonthUpdate(2030, 12);
		((EditText) payment.findViewById(R.id.payment_cvv_edt)).setText("123");
		AppTestSupport.backend().service().payNextBankCharge();
		payment.findViewById(R.id.btnCreditCardPay).performClick();
		for (int i = 0; i < 6; i++) {
			AppTestSupport.idle();
		}
	}
}
