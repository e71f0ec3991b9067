package com.alnoro.freeprints;

/**
 * The cart manager under the name the photo book API uses: getInstance(), getFreePrintsCart() and
 * getProductType(cartId) are CartManager's.
 * Never built itself.
 */
public class FreePrintsManager extends CartManager {

	private FreePrintsManager() {
	}
}
