package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.alnoro.freeprints.CartManager;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignFlow;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.SpinnerDatePicker;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateEntry;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The steps a customer takes from the home screen to the cart, through the app's own code: a new
 * account signs in, a photo book designed from the prints home goes through its checkout, the size
 * and the Indian address form to the basket. Tests that emulate another build (asBuildOf) take that
 * build's photo-book home, whose cart button opens the next screen, and its new-address form.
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
		final boolean[] created = new boolean[1];
		PhotoBookAPI.getsInstance().accountCreate("Ann", "Lee", email, "secret123", null, null, null, null, new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject response) {
				created[0] = true;
			}

			@Override
			public void onFailed(JSONObject response) {
				throw new AssertionError("account not created: " + response);
			}
		});
		for (int i = 0; i < 40 && !created[0]; i++) {
			AppTestSupport.idle();
		}
		signIn(email, "secret123");
	}

	/** Signs in with the app's own call (Account.tryLogin), as the sign-in screen does, and waits until the app holds the account. */
	public static void signIn(String email, String password) {
		Account.tryLogin(email, password, null, new Account.AccountAPICallback() {
			@Override
			public void onSuccess(JSONObject response) {
			}

			@Override
			public void onFailed(JSONObject response) {
				throw new AssertionError("sign-in failed: " + response);
			}
		});
		for (int i = 0; i < 40 && !Account.hasLogin(); i++) {
			AppTestSupport.idle();
		}
		if (!Account.hasLogin()) {
			throw new AssertionError("not signed in");
		}
	}

	/** On the sign-in screen that the cart opened, a new customer signs up (its sign-up tab); gives the screen that opens next. */
	public static <T extends Activity> T signUp(Activity signin) {
		AccountFlow.tapSignupTab(signin);
		((EditText) signin.findViewById(R.id.edtFirstname)).setText("Ann");
		((EditText) signin.findViewById(R.id.edtLastname)).setText("Lee");
		((EditText) signin.findViewById(R.id.edtEmail)).setText("buyer" + System.nanoTime() + "@example.com");
		((EditText) signin.findViewById(R.id.edtPassword)).setText("secret123");
		AppTestSupport.tap(signin.findViewById(R.id.btnCreateAccount));
		for (int i = 0; i < 40 && !signin.isFinishing(); i++) {
			AppTestSupport.idle();
		}
		return AppTestSupport.follow(signin);
	}

	/** A new photo book in the cart as a 5x7 softcover, as choosing the book's size does (another build's way). */
	public static PhotoBook bookInCart() {
		PhotoBook book = PhotoBookManager.getInstance().createPhotoBook(true);
		PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), PhotoBook.PrintType.SmallSoft, 1);
		return book;
	}

	/** Taps the cart button of another build's photo-book home and returns the screen it opens. */
	public static <T extends Activity> T openCart(StartActivity home) {
		home.getHomeViewFragment().cartVisibleOrGone(home);
		AppTestSupport.tap(home.findViewById(R.id.cart_container));
		AppTestSupport.idle();
		return AppTestSupport.follow(home);
	}

	/** Fills another build's new-address form (a blank zip is left out) and taps "ship to this address". */
	public static void submitAddress(Activity form, String zip) {
		((EditText) form.findViewById(R.id.shippingaddress_firstname)).setText("Ann");
		((EditText) form.findViewById(R.id.shippingaddress_lastname)).setText("Lee");
		((EditText) form.findViewById(R.id.shippingaddress_address1)).setText("12 Main Street");
		((EditText) form.findViewById(R.id.shippingaddress_city)).setText("Springfield");
		((EditText) form.findViewById(R.id.shippingaddress_zipcode)).setText(zip);
		((Spinner) form.findViewById(R.id.shippingaddress_howknowus_spinner)).setSelection(0);
		AppTestSupport.tap(form.findViewById(R.id.shipping_address_newaddress_continue));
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
		submitIndianAddress(form, streetField, "560001", phone);
	}

	/** The Indian new-address form with the given PIN code (a blank one is left out). */
	public static void submitIndianAddress(Activity form, int streetField, String pin, String phone) {
		((EditText) form.findViewById(R.id.shippingaddress_firstname)).setText("Ann");
		((EditText) form.findViewById(R.id.shippingaddress_lastname)).setText("Lee");
		((EditText) form.findViewById(streetField)).setText("12 MG Road");
		((EditText) form.findViewById(R.id.shippingaddress_city)).setText("Bengaluru");
		pickState(form, "KA");
		((EditText) form.findViewById(R.id.shippingaddress_zipcode)).setText(pin);
		if (phone != null) {
			((EditText) form.findViewById(R.id.shippingaddress_phone_number)).setText(phone);
		}
		((Spinner) form.findViewById(R.id.shippingaddress_howknowus_spinner)).setSelection(0);
		AppTestSupport.tap(form.findViewById(R.id.shipping_address_newaddress_continue));
		AppTestSupport.idle();
	}

	/**
	 * From the start: a new customer with a book in the cart adds an address and reaches the basket. In this
	 * (India) build the book is a 5x7 softcover designed from the prints home's photo-book entry, and the
	 * address goes on the Indian form; a test that emulates another build takes that build's home cart button.
	 */
	public static <T extends Activity> T basket() {
		if (RegionHelper.isIN()) {
			return basket(0);
		}
		StartActivity home = AppTestSupport.start();
		signInNewCustomer();
		bookInCart();
		submitAddress(openCart(home), "12345");
		return openCart(home);
	}

	/**
	 * This build's way to the basket: a new customer signs in, designs a two-photo book from the prints home and
	 * checks it out in the size that the choose-size screen lists at {@code size}; the first "next" asks for an
	 * address (the Indian form), which takes the customer back there, and the second opens the basket.
	 */
	public static <T extends Activity> T basket(int size) {
		AppTestSupport.backend();
		signInNewCustomer();
		Activity choose = chooseSize(DesignFlow.openDesigner(2), size);
		submitIndianAddress(next(choose), R.id.shippingaddress_address1, "9876543210");
		return next(choose);
	}

	/** The designer's checkout (the customer goes on past the empty-cover question), then the book size at {@code size}. */
	public static Activity chooseSize(Activity designer, int size) {
		AppTestSupport.tapMenuItem(designer, R.string.TXT_CHECKOUT);
		AppTestSupport.idle();
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		Activity choose = AppTestSupport.follow(designer);
		AppTestSupport.tap(((ViewGroup) choose.findViewById(R.id.content_layout)).getChildAt(size));
		return choose;
	}

	/** The choose-size screen's next button, and the screen it opens. */
	public static <T extends Activity> T next(Activity choose) {
		AppTestSupport.tapMenuItem(choose, R.string.navigate_next);
		AppTestSupport.idle();
		return AppTestSupport.follow(choose);
	}

	/** From the basket, its checkout button (the list's last row) opens the cart, or the upload progress of the book's photos. */
	public static <T extends Activity> T checkout(Activity basket) {
		RecyclerView list = (RecyclerView) basket.findViewById(R.id.recyclerview);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		AppTestSupport.idle();
		AppTestSupport.tap(basket.findViewById(R.id.btn_checkout));
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle();
		}
		return AppTestSupport.follow(basket);
	}

	/** From the basket's checkout: the book's photos not uploaded yet go up first (the upload progress screen), then the cart opens. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T cart(Activity basket) {
		Activity next = checkout(basket);
		for (int i = 0; i < 60 && next instanceof FBYUploadingProgressActivity && Shadows.shadowOf(next).peekNextStartedActivity() == null; i++) {
			AppTestSupport.idle();
		}
		return next instanceof FBYUploadingProgressActivity ? AppTestSupport.follow(next) : (T) next;
	}

	/** From the basket: the cart's continue button opens the payment screen. */
	public static PaymentActivity paymentScreen() {
		Activity cart = cart(basket());
		AppTestSupport.tap(cart.findViewById(R.id.btnContinue));
		AppTestSupport.idle();
		PaymentActivity payment = AppTestSupport.follow(cart);
		return payment;
	}

	/** What the backend charges for the cart as the app holds it now, asked with the app's own price call. */
	public static JSONObject backendPrice() {
		final JSONObject[] answer = new JSONObject[1];
		PhotoBookAPI.getsInstance().getPrice(Account.getEmail(), true, PhotoBookAPI.FROM_WHERE.OTHERS, CartManager.getInstance().toJSONFilePath(), new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject response) {
				answer[0] = response;
			}

			@Override
			public void onFailed(JSONObject response) {
				throw new AssertionError("the cart was not priced: " + response);
			}
		});
		for (int i = 0; i < 40 && answer[0] == null; i++) {
			AppTestSupport.idle();
		}
		return answer[0];
	}

	/** Types a card that the bank stand-in takes once (the test's own call) and pays with it. */
	public static void payByCard(Activity payment) {
		((EditText) payment.findViewById(R.id.edtCreditCartNumber)).setText("4111111111111111");
		((SpinnerDatePicker) payment.findViewById(R.id.payment_btnShowDatePicker)).yearMonthUpdate(2030, 12);
		((EditText) payment.findViewById(R.id.payment_cvv_edt)).setText("123");
		AppTestSupport.backend().service().payNextBankCharge();
		AppTestSupport.tap(payment.findViewById(R.id.btnCreditCardPay));
		for (int i = 0; i < 6; i++) {
			AppTestSupport.idle();
		}
	}
}
