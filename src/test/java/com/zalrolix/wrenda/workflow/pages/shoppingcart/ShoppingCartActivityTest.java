package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.CartManager;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.RegionHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartActivityTest {

	@Test
	public void cartShowsTheBackendsPricesAndAFreeShippingCodeTakesOffTheShipping() {
		ShoppingCartActivity cart = CheckoutSteps.cart(CheckoutSteps.basket());
		TextView shipping = (TextView) cart.findViewById(R.id.lblShippingOrignal);
		TextView total = (TextView) cart.findViewById(R.id.lblGrandtotal);
		assertTrue(AppTestSupport.texts(cart).contains("5x7 in | Softcover | Flexible cover, 20 to 100 pages"));
		JSONObject price = CheckoutSteps.backendPrice();
		assertEquals(RegionHelper.getRegionPrice((float) price.optDouble("shipping")), shipping.getText().toString());
		// the new customer's first book is free: the total is the shipping
		assertEquals(shipping.getText().toString(), total.getText().toString());

		enterPromoCode(cart, "FREESHIP");

		assertEquals(RegionHelper.getRegionPrice(0), total.getText().toString());
	}

	@Test
	public void anUnknownPromoCodeIsDroppedAndTheCartKeepsItsPrice() {
		ShoppingCartActivity cart = CheckoutSteps.cart(CheckoutSteps.basket());
		String total = ((TextView) cart.findViewById(R.id.lblGrandtotal)).getText().toString();
		enterPromoCode(cart, "NOSUCHCODE");

		assertEquals("", CartManager.getInstance().getPromoCode().getCode());
		assertEquals(total, ((TextView) cart.findViewById(R.id.lblGrandtotal)).getText().toString());
		assertFalse(AppTestSupport.texts(cart).contains("NOSUCHCODE"));
	}

	private static void enterPromoCode(ShoppingCartActivity cart, String code) {
		cart.findViewById(R.id.text_promo_code).performClick();
		AppTestSupport.idle();
		DialogFragment promo = (DialogFragment) cart.getSupportFragmentManager().findFragmentByTag("PromoCodeDialog");
		((EditText) promo.getView().findViewById(R.id.text_promo_code_input)).setText(code);
		promo.getView().findViewById(R.id.btnEnterPromoCode).performClick();
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle();
		}
	}
}
