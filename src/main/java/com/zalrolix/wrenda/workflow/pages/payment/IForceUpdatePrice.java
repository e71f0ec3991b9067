package com.zalrolix.wrenda.workflow.pages.payment;

/**
 * Implemented by the pages that show a price, so that a changed promo code or cart can ask them to
 * fetch the price again.
 */
public interface IForceUpdatePrice {
	void forceUpdatePrice(boolean force);
}
