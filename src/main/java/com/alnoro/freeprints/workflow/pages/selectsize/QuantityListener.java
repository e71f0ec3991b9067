package com.alnoro.freeprints.workflow.pages.selectsize;

/**
 * Takes a new quantity of one size for the current cart item, with its finish, the free prints
 * it may use and the quantity recorded for it.
 */
public interface QuantityListener {
	void setItemQuantity(String sizeType, int quantity, String finish, int freeQuantity, int usedQuantity);
}
