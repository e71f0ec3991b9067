/*
 * A Serializable record for one cart line, with public fields read and written directly. It holds
 * identifiers, page count, quantity, size code, the prices, shipping, tax and total as floats, and
 * status and selection flags.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import java.io.Serializable;

public class CartItem implements Serializable {

    private static final long serialVersionUID = 2482883868395700174L;
    public String itemId;
    public String bookId;
    public int  index;
    public int  pageCount;
    public int  quantity               = 0;
    public float price                  = 0;
    public float discountedPrice                  = 0;
    public float shippingCost                  = 0;
    public float tax                  = 0;
    /**
     * A boxed Boolean, so unlike the primitive flags it can be set to null.
     */
    public Boolean  selected               = false;
    public String sizeCode;
    public String previewUrl;
    public int status                = 0;
    public float total                  = 0;
    public String productName;
    public boolean upsold = false;
    public boolean promoApplied = false;
}
