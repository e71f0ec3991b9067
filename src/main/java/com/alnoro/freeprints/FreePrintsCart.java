package com.alnoro.freeprints;

import com.zalrolix.wrenda.PurpleRainApp;

/**
 * The prints cart under the name the photo book API uses: FreePrintsCart.getInstance() and
 * FreePrintsCart.CartItem are ShoppingCart's. Never built itself.
 */
public class FreePrintsCart extends ShoppingCart {

	private FreePrintsCart(PurpleRainApp context, CartType type) {
		super(context, type);
	}
}
