package com.alnoro.freeprints;

/**
 * The cart manager under the name the start screen uses for the cached orders:
 * restoreOrderListFromCache(), clearCachedOrderInfo() and OrderEntry are CartManager's.
 * Never built itself.
 */
public class OrderCache extends CartManager {

	private OrderCache() {
	}
}
