/*
 * Declares the product, checkout-type and payment-method enums that checkout code keys on. It
 * hands out one cached CheckoutFactory per CHECKOUT type, created lazily on first request under a
 * lock. It also holds a static square-photo filter switch.
 */
package com.zalrolix.wrenda.workflow.pages.payment.sub;

import java.util.HashMap;

public class ProductCheckoutManager {
	
	public static enum PRODUCT
	{
		NORMAL_CART,
		UPSELL_FRAME_4x6,
		UPSELL_FRAME_5x7,
		UPSELL_EASEL,
		UPSELL_GIFT_BOX,
		UPSELL_HOLIDAY_CARD,
		UPSELL_CANVAS,
		UPSELL_PHOTO_BOOK,
		UPSELL_T_SHIRT,
		UPSELL_MORE_BOOKS,
		UPSELL_TILES,
		UPSELL_SMALLHARD_UPGRADE,
		UPSELL_LARGEHARD_UPGRADE,
		UPSELL_HOLIDAY_GIFTING,
		UPSELL_ALL
	}
	
	public static enum CHECKOUT
	{
		PRECHECK,
		NORMAL,
		UPSELL,
		UPSELL_ASK_PRICE,
		HOLIDAY_CARD,
		UPDATE_CART
	}
	
	public static enum PAYMENTMETHOD
	{
		UNKNOWN, CREDIT_CARD, PAYPAL, ELV, CAB, ThreeDSecure, KLARNA, GOOGLE_WALLET, ANDROID_PAY, SOFORT, SEPA, CC_AVENUE, GOOGLE_PAY,IDEAL, BANCONTACT
	}
	
	
	
	/**
	 * True only for the 4x6 and 5x7 frame upsells.
	 */
	public static boolean isFrame(PRODUCT product) {
		return (product == PRODUCT.UPSELL_FRAME_4x6)
				|| (product == PRODUCT.UPSELL_FRAME_5x7);
	}
	
	/**
	 * Cache from checkout type to its factory. Entries are created on first request and never
	 * removed.
	 */
	private static HashMap< CHECKOUT, CheckoutFactory> checkoutFactorys =  new HashMap< CHECKOUT, CheckoutFactory>(); 
	
	public static CheckoutFactory getCheckoutFactory(CHECKOUT type){
		// The lock is held for every read and insert of the map, so only one factory is
		// ever created per type.
			synchronized (CheckoutFactory.class) {
				if( checkoutFactorys.get(type) == null )
				{
					CheckoutFactory _factory = null;
				
					// HOLIDAY_CARD has no case and falls to the default. It is cached under its
					// own key, so it gets a NormalCheckoutFactory separate from the NORMAL one.
					switch (type) {
					case PRECHECK:
						_factory = new PreCheckoutFactory();
						break;
					case NORMAL:
						_factory = new NormalCheckoutFactory();
						break;
					case UPSELL:
						_factory = new UpsellCheckoutFactory();
						break;
					case UPSELL_ASK_PRICE:
						_factory = new UpsellAskPriceFactory();
						break;
					case UPDATE_CART:
						_factory = new UpdateCartCheckoutFactory();
						break;
					default:
						_factory = new NormalCheckoutFactory();
						break;
					}
					
					checkoutFactorys.put(type, _factory);
				}
				return checkoutFactorys.get(type);
			}
	}

	/**
	 * Defaults to true until setFilterSquarePhotos changes it; it is visible only within this
	 * package.
	 */
	static boolean shouldFliterSquarePhotos = true;
	public static void setFilterSquarePhotos( boolean should ){
		shouldFliterSquarePhotos = should;
	}

	
}
