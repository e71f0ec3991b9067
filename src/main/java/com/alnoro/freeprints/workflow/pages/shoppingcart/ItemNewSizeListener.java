package com.alnoro.freeprints.workflow.pages.shoppingcart;

/**
 * Adds a size the cart item did not have yet, with its first quantity and finish.
 */
public interface ItemNewSizeListener {
	void addItemNewSize(String sizeType, int quantity, String finish, int freeQuantity, int useQuantity);
}
