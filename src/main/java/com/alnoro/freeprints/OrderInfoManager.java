package com.alnoro.freeprints;

/**
 * The cart manager under the name the photo book cart uses to clear the cached order info.
 * Never built itself.
 */
public class OrderInfoManager extends CartManager {

	private OrderInfoManager() {
	}
}
