package com.zalrolix.wrenda.workflow.pages.payment;

import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;

import org.json.JSONObject;

/**
 * Receives the outcome of a pay task started through a CheckoutFactory: progress before the request,
 * then exactly one of succeeded, null or failed result.
 */
public interface IPayMethodObserver {
	void processPreExecute();

	void processIDealPreCheckout();

	void processSucceededResult(JSONObject result, ProductCheckoutManager.PAYMENTMETHOD paymethod);

	void processNullResult();

	void processFailedResult(JSONObject result);

	void processCancelPay3DSecureSucceededResult(JSONObject result);

	void processCancelPay3DSecureFailedResult(JSONObject result);

	boolean getZeroBalanceMode();

	boolean isRememberPayInformation();
}
