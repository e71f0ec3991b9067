/*
 * Names integer error codes as constants on an interface, so callers can compare a numeric error
 * against a named value, or implement the interface to use the names unqualified.
 */
package com.zalrolix.wrenda.info;

public interface ServerResponseErrorCode {
	/**
	 * Each value appears once, but the codes are neither contiguous nor declared in numeric order:
	 * 16 and 25 sit among later groups. Search by value before adding a new code.
	 */
	public static final int ERROR_NO_SUCH_METHOD = 1;
	public static final int ERROR_METHOD_DISABLED = 2;
	public static final int ERROR_SESSIONKEY_INVALID = 3;
	public static final int ERROR_SERVER_DOWN = 4;
	public static final int ERROR_INVALID_PROMOCODE = 5;
	public static final int ERROR_EMAIL_PASSWORD_NOT_MATCH = 7;
	public static final int ERROR_PROMOCODE_ITEMS_NOT_MATCH = 8;
	public static final int ERROR_PROMOOVERLAY_ITEMS_NOT_MATCH = 9;
	public static final int ERROR_PRICE_CHANGED = 10;
	public static final int ERROR_MISSING_PHOTOS = 11;
	public static final int ERROR_PAYMENT_FAILED = 12;
	public static final int ERROR_PAYPAL_CHARGEBACK = 23;
	public static final int ERROR_BOOK_EXIST = 24;

    /**注册含有邮箱的相关错误*/
    public static final int ERROR_EMAIL_EXIST = 16;

    public static final int ERROR_IS_INVITECODE = 26;
    public static final int ERROR_MOBILENUMBER_EXIST = 27;
    public static final int ERROR_INVALID_FACEBOOK_MOBILENUMBER = 28;
    //外部账号
    public static final int ERROR_EMPTY_FACEBOOK_EMAIL = 25;
    public static final int ERROR_FACEBOOKACCOUNT_EXISTS = 30;
    public static final int ERROR_EXTERNAL_ACCOUNT_EMAIL_REPEAT_ENTER = 32;
    public static final int ERROR_EXTERNAL_ACCOUNT_PHONE_REPEAT_ENTER = 33;
    public static final int ERROR_PHONE_NOT_VERIFIED = 41;
    public static final int ERROR_PHONECHANGED_UPADTEACCOUNT = 42;
	public static final int ERROR_PB_LOCKED = 43;
}
