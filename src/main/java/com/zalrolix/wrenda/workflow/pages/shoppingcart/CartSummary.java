/*
 * Holds a parsed cart or order response and builds the cart rows shown on screen. It keeps totals,
 * promo text, shipping details, line items, per-book groupings and upsell offers.
 * convertResponseToOrderInfo is the main parser: it clears the collections and refills them from
 * one of two shapes of "items", either size-keyed print counts or book-keyed groups.
 * selfServiceConvertResponseToOrderInfo fills a narrower set of fields. The
 * convertResponseToLinearLayout overloads then turn either the parsed books or an item map into
 * inflated row views. Both parsers finish by pushing subtotal and total into the shared
 * CartManager instance, and neither one resets the scalar fields before reading.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.alnoro.freeprints.CartManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable as a whole. Java serialization needs every non-transient field's runtime type to be
 * serializable, so the CartItem, CartBook and Upsell objects stored in the collections must stay
 * serializable too.
 */
public class CartSummary implements Serializable {
    private static final long serialVersionUID = 8789459233169093191L;
    /**
     * Bit flags OR'd into itemTypeFlags while FP items are read. A value of 3 means at least one
     * basic item and one easel item were seen.
     */
    private static final int BASIC_TYPE = 1;
    private static final int EASEL_TYPE = 2;
    public String orderId;// The order ID
    public String orderCompleteTitle;
    public String orderCompleteMessage;
    public String shippingText;
    /**
     * Both parsers reset this to 0 before reading items. The book-keyed branch sets no bits, so it
     * stays 0 there.
     */
    public int itemTypeFlags = 0;

    /**
     * The keys depend on the branch. The size-keyed branch uses converted size keys, or one shared
     * free size key for free rows. The book branch uses itemKey+"page", itemKey+"free" or the bare
     * itemKey. The map keeps insertion order until sortCartSummaryItem rebuilds it by pageCount.
     */
    public LinkedHashMap<String, CartItem> cartItems = new LinkedHashMap<String, CartItem>();

    //cart item in array list
    public ArrayList<CartItem> cartItemList = new ArrayList<CartItem>();

    /**
     * Non-static inner class, so each instance carries a reference to its enclosing CartSummary,
     * which is serializable as well. The initial values below are defaults that
     * convertResponseToOrderInfo replaces while it reads shipping data.
     */
    public class ShippingInfo implements Serializable {

        private static final long serialVersionUID = 378475286499671121L;
        /** The name of the shipping method. **/
        public String shippingName = "Standard Shipping";
        /**
         * The default day range covers 7 to 13 days. A response with shipping_time but no min or
         * max key sets the missing bound to 0, because optInt falls back to 0.
         */
        public int minDays = 7;
        public int maxDays = 13;
    }

    public ShippingInfo shipping = new ShippingInfo();
    /**
     * Filled only by the book-keyed branch. Books are added after the list is sorted by index, so
     * iterating this map gives the same order as books.
     */
    public LinkedHashMap<String, CartBook> booksById = new LinkedHashMap<String, CartBook>();
    public ArrayList<CartBook> books = new ArrayList<CartBook>();
    /**
     * Cleared on each full parse. When the top-level response has "upsellings", the reference is
     * replaced by a freshly built list.
     */
    public ArrayList<Upsell> upsellings = new ArrayList<Upsell>();
    public String promoCode;
    public String overlayPromoDescription;
    public String deeplinkPromoDescription;
    public String userPromoDescription;
    /**
     * Assigned only when the key is present and not null. Otherwise the value from an earlier
     * parse of this instance stays.
     */
    public String sspo;
    /**
     * The amount fields are never reset by the parsers. A missing or JSON-null key leaves the
     * value from the previous parse, and a fresh instance keeps 0.
     */
    public float subtotalWithoutCode = 0;
    public float subtotal = 0;
    public float shippingWithoutCode = 0; //This is the original shipping amount. If there is promocode, it
    //will change.
    public float shippingAmount = 0;//current shipping amount
    public float taxWithoutCode = 0;//This is the original tax amount. If there is promocode, it
    //will change.
    public float taxAmount = 0;
    /**
     * Derived instead of read from the response: subtotalWithoutCode + shippingWithoutCode +
     * taxAmount. For example, 20 + 5 + 1.5 gives 26.5.
     */
    public float totalWithoutCode = 0;
    public float total = 0;
    /**
     * The three prices come from "all_shippings". optDouble without a default yields NaN for any
     * missing key, and ovnShippingPrice is read only by the full parser.
     */
    public float stdShippingPrice = 0;
    public float expShippingPrice = 0;
    public float ovnShippingPrice = 0;
    /**
     * optInt gives 0 when the key is missing or not numeric.
     */
    public int freeExceeded = 0;
    /**
     * Only ever set to true. Neither parser clears it, so once a cancelled book is seen it stays
     * true for this instance.
     */
    public boolean hasCancelledBook = false;//Set when a book in the response is cancelled
    public boolean hasPendingChange = false;

    /**
     * Static nested value type filled by setupGeneralUpsellingData and setupUpsellingData. Its
     * identity is upsellId, which getUpsellItem uses for lookups.
     */
    public static class Upsell implements Serializable {
        private static final long serialVersionUID = 548265561336451149L;

        public Upsell(String upsell_id) {
            this.upsellId = upsell_id;
        }

        public String upsellId;// ID is the key for Upsell, upsell-id which retrieved from backend
        public String title;
        public float amount;
        public String discount;
        public String link;
        /**
         * Set to -1 by both upsell parsers when the "price" key is absent. If the key is present
         * but not numeric, the value is NaN.
         */
        public float price;
        public String color;
        public String amountColor;
        public String amountDescription;
        public boolean selected;
        public boolean selectable;
        public boolean disabled = false;
        public boolean modified = false;
        public boolean withoutTax = false;
        public boolean isNew = false;
        public String amountText;
        public String upsellingGroup;
        public String upsellingGroupName;
        public String alertTitle;
        public String alert;
        /**
         * After setupUpsellingData it holds the 0-based insert position, with 1 stored as 0.
         * setupGeneralUpsellingData stores the raw value it used as the index.
         */
        public int order;// The ordre of upsell  starts with 1, 0 means unknown
    }


    /**
     * Linear scan that returns the first upsell whose id equals the argument. It returns null when
     * the list is null, has no match, or the argument is null, since equals(null) is false.
     */
    public Upsell getUpsellItem(String upsellId) {
        if (upsellings == null)
            return null;
        for (int i = 0; i < upsellings.size(); i++) {
            Upsell u = upsellings.get(i);
            if (u.upsellId.equals(upsellId))
                return u;
        }
        return null;
    }


    /**
     * Returns a new list in the order of upsellings, so changes to that list do not alter this
     * one. Upsells with a null group are skipped. The parsers store "" for a missing group, so
     * passing "" collects the ungrouped ones, and passing null returns an empty list.
     */
    public ArrayList<Upsell> getGroupedUpsellItems(String upsellingGroup) {
        ArrayList<Upsell> grouped = new ArrayList<>();
        if (upsellings == null)
            return grouped;
        for (int i = 0; i < upsellings.size(); i++) {
            Upsell u = upsellings.get(i);
            if (u.upsellingGroup != null && u.upsellingGroup.equals(upsellingGroup)) {
                grouped.add(u);
            }
        }
        return grouped;
    }


    /**
     * The total saving minus the shipping saving, taken as an absolute value. For example,
     * totalWithoutCode 30, total 24, shippingWithoutCode 6 and shippingAmount 3 give |6 - 3| = 3.
     * Because of Math.abs, a negative difference is reported as positive.
     */
    public static float getDisocunt(CartSummary summary) {
        return Math.abs(summary.totalWithoutCode - summary.total - (summary.shippingWithoutCode - summary.shippingAmount));
    }

    // Parses a cart response into the summary, including multiple books; returns false when parsing fails.
    public static boolean convertResponseToOrderInfo(JSONObject result, CartSummary shopCart) {
        // Any exception that escapes the nested handlers is logged and turns into false. Fields
        // already written keep their new values, so shopCart can be left partly updated.
        try {
            // The completion texts are read from the outer object, before any "orderInfo"
            // unwrapping, so they are not taken from the nested order object.
            shopCart.orderCompleteTitle = result.optString("order_complete_title");
            shopCart.orderCompleteMessage = result.optString("order_complete_message");

            // From here on every read uses the nested "orderInfo" object when it exists, or the
            // response itself when it does not.
            if (result.has("orderInfo")) {
                result = result.getJSONObject("orderInfo");
            }
            shopCart.orderId = result.optString("orderID");
            // A failure while reading shipping is only printed, and parsing continues with the
            // amounts and items.
            try {
                // optString returns "" for a missing key. A colon is appended only to a non-empty
                // name, so "Express" becomes "Express:".
                shopCart.shipping.shippingName = result.optString("shipping_name");
                if (!TextUtils.isEmpty(shopCart.shipping.shippingName)) {
                    shopCart.shipping.shippingName += ":";
                }

                // When shipping_time is present, its min and max values win over any shipping
                // method and over the DeveloperPreferences day ranges.
                JSONObject shippingDays = result.optJSONObject("shipping_time");

                if (shippingDays != null) {
                    shopCart.shipping.minDays = shippingDays.optInt("min");
                    shopCart.shipping.maxDays = shippingDays.optInt("max");
                } else {

                    // Fallback when shipping_time is absent. The day range comes from
                    // DeveloperPreferences and is chosen by comparing the "shippingMethod" value
                    // with PBCart's overnight and express keys. Any other value, an empty value,
                    // or no "shipMethod" key gives the standard range.
                    if (result.has("shipMethod")) {
                        String method = result.optString("shippingMethod");
                        if (!TextUtils.isEmpty(method)) {
                            // The "shipMethod" value becomes the display name only when
                            // shipping_name gave nothing, and it gets the same trailing colon.
                            if (TextUtils.isEmpty(shopCart.shipping.shippingName)) {
                                shopCart.shipping.shippingName = result.optString("shipMethod") + ":";
                            }

                            if (PBCart.ovnShipKey.equals(method)) { //overnight shipping
                                shopCart.shipping.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayOvnMin);
                                shopCart.shipping.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayOvnMax);
                            } else if (PBCart.expShipKey.equals(method)) {
                                shopCart.shipping.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayExpMin);
                                shopCart.shipping.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayExpMax);
                            } else {
                                shopCart.shipping.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
                                shopCart.shipping.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);
                            }
                        } else {
                            shopCart.shipping.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
                            shopCart.shipping.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);
                        }
                    } else {
                        shopCart.shipping.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
                        shopCart.shipping.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // promoType stays "" when the key is missing or null. The comparisons ignore case, so
            // "Overlay" counts as overlay.
            String promoType = "";
            if (!result.isNull("promoType")) {
                promoType = result.getString("promoType");
            }
            boolean isOverlay = promoType.equalsIgnoreCase("overlay");
            boolean isDeeplink = promoType.equalsIgnoreCase("deeplink");
            boolean isUser = promoType.equalsIgnoreCase("user");
            shopCart.freeExceeded = result.optInt("freeExceeded");
            // promoCode is only ever assigned here. With an overlay or deeplink type, or a null
            // key, the code from an earlier parse stays on the instance.
            if (!isOverlay && !isDeeplink) {
                //overlay and deeplink promotions carry no promo code
                if (!result.isNull("promoCode")) {
                    shopCart.promoCode = result.getString("promoCode");
                    if (shopCart.promoCode != null) {
                        shopCart.promoCode = shopCart.promoCode.trim();
                    }
                }

            }
            // Each of the three descriptions is filled only when promoType matches it and is reset
            // to "" otherwise, so at most one of them is non-empty after a parse.
            if (!result.isNull("promo_description") && isOverlay) {
                shopCart.overlayPromoDescription = result.getString("promo_description");
                if (shopCart.overlayPromoDescription != null) {
                    shopCart.overlayPromoDescription = shopCart.overlayPromoDescription.trim();
                }
            } else {
                shopCart.overlayPromoDescription = "";
            }
            if (!result.isNull("promo_description") && isDeeplink) {
                shopCart.deeplinkPromoDescription = result.getString("promo_description");
                if (shopCart.deeplinkPromoDescription != null) {
                    shopCart.deeplinkPromoDescription = shopCart.deeplinkPromoDescription.trim();
                }
            } else {
                shopCart.deeplinkPromoDescription = "";
            }

            if (!result.isNull("promo_description") && isUser) {
                shopCart.userPromoDescription = result.getString("promo_description");
                if (shopCart.userPromoDescription != null) {
                    shopCart.userPromoDescription = shopCart.userPromoDescription.trim();
                }
            } else {
                shopCart.userPromoDescription = "";
            }

            if (!result.isNull("sspo")) {
                shopCart.sspo = result.getString("sspo");
            }
            // isNull is true both for a missing key and for JSON null, so those amounts keep their
            // previous values. A non-numeric value makes getDouble throw, which ends the whole
            // parse with false.
            if (!result.isNull("subtotal")) {
                shopCart.subtotal = (float) result.getDouble("subtotal");
            }
            if (!result.isNull("subtotal_without_code")) {
                shopCart.subtotalWithoutCode = (float) result.getDouble("subtotal_without_code");
            }
            if (!result.isNull("tax")) {
                shopCart.taxAmount = (float) result.getDouble("tax");
            }
            if (!result.isNull("tax_without_code")) {
                shopCart.taxWithoutCode = (float) result.getDouble("tax_without_code");
            }
            if (!result.isNull("shipping")) {
                shopCart.shippingAmount = (float) result.getDouble("shipping");
            }
            if (!result.isNull("shipping_without_code")) {
                shopCart.shippingWithoutCode = (float) result.getDouble("shipping_without_code");
            }
            if (!result.isNull("total")) {
                shopCart.total = (float) result.getDouble("total");
            }
            // Reading all_shippings replaces all three option prices together. If the key is
            // missing, the old values stay.
            if (!result.isNull("all_shippings")) {
                JSONObject sp = result.getJSONObject("all_shippings");
                shopCart.stdShippingPrice = (float) sp.optDouble("std");
                shopCart.expShippingPrice = (float) sp.optDouble("exp");
                shopCart.ovnShippingPrice = (float) sp.optDouble("ovn");
            }
            if (!result.isNull("shipping_text")) {
                shopCart.shippingText = result.optString("shipping_text");
            }

            // tax_without_code is read above, but this sum uses taxAmount. For example,
            // subtotalWithoutCode 18, shippingWithoutCode 4 and taxAmount 2 give 24.
            shopCart.totalWithoutCode = shopCart.subtotalWithoutCode + shopCart.shippingWithoutCode + shopCart.taxAmount;

            // Only the item-related state is reset before items are read. Because the reset comes
            // first, a failure later in the parse leaves these collections empty or partly filled.
            shopCart.itemTypeFlags = 0;
            shopCart.cartItems.clear();
            shopCart.cartItemList.clear();
            shopCart.booksById.clear();
            shopCart.books.clear();
            shopCart.upsellings.clear();


            //global upsellings at the top level of the response
            if (result.has("upsellings")) {
                try {
                    // Any exception here is swallowed, and upsellings then stays the list cleared
                    // above.
                    shopCart.upsellings = setupGeneralUpsellingData(result);
                } catch (Exception e) {
                }
            }
            // In the FP branch "items" maps size keys to counts. In the other branch it maps book
            // ids to books, and each book holds its own "items". An order reads them by its own
            // order_type; a cart, which has none, by the current product.
            if ("FP".equalsIgnoreCase(result.optString("order_type", PAProductManager.getInstance().isFP() ? "FP" : "PB"))) {
                // Size-keyed branch. The key of each entry is a response size key, and the entry
                // object holds "qty", "free", prices and a caption.
                if (result.has("items")) {
                    try {
                        // getInt throws when "free" or "qty" is missing. The catch below then
                        // stops the loop, and entries already put stay in cartItems unsorted. For
                        // example, qty 5 and free 2 give one free row of 2 and one paid row of 3.
                        JSONObject items = result.getJSONObject("items");
                        if (items.length() > 0) {
                            JSONArray keys = items.names();
                            // Every free row is stored under this single size key, so when several
                            // sizes carry free prints the map keeps only the row put last.
                            SizeTypeManager.SizeTypeDescription freeType = SizeTypeManager.sharedController().getFreeSizeTypeDescription();
                            for (int j = 0; j < keys.length(); ++j) {
                                String key = keys.getString(j);
                                String resizedKey = SizeTypeManager.convertFromResponseSizeKey(key);
                                JSONObject subObj = items.getJSONObject(key);
                                int freeCount = subObj.getInt("free");
                                int paidCount = subObj.getInt("qty") - freeCount;

                                // The easel check runs on the converted key, not on the raw
                                // response key.
                                if (!SizeTypeManager.isEaselType(resizedKey)) {
                                    shopCart.itemTypeFlags |= BASIC_TYPE;

                                    if (freeCount > 0) {
                                        CartItem item = new CartItem();
                                        item.quantity = freeCount;
                                        item.selected = true;
                                        // The free row shows the size name with "Free" removed,
                                        // and all of its money fields are 0 except total.
                                        item.productName = resizedKey.replace("Free", "");
                                        item.previewUrl = subObj.optString("caption");
                                        item.price = (float)0;
                                        item.discountedPrice = (float)0;
                                        item.shippingCost = (float)0;
                                        item.tax = (float)0;
                                        // total holds the "voucher" value, or 0 when it is absent.
                                        item.total = (float) subObj.optDouble("voucher", 0);
                                        item.upsold = subObj.optBoolean("upsold");
                                        // pageCount holds "item_sort_index", which
                                        // sortCartSummaryItem uses as the sort key. A missing
                                        // index is 0, so such rows come first.
                                        item.pageCount = subObj.optInt("item_sort_index",0);
                                        // promoApplied holds the "is_cancelled" flag. In IN, the
                                        // item-map overload of convertResponseToLinearLayout shows
                                        // the cancelled text instead of the amount when it is
                                        // true.
                                        item.promoApplied = WrendaCommonUtils.optBoolean(subObj,"is_cancelled", false);
                                        shopCart.cartItems.put(freeType.sizeKey, item);
                                    }

                                    if (paidCount > 0) {
                                        CartItem item = new CartItem();
                                        item.quantity = paidCount;
                                        item.price = (float) subObj.optDouble("price", 0);
                                        // For a paid row, discountedPrice equals price, and both
                                        // shippingCost and tax take the "amount" value.
                                        item.discountedPrice = item.price;
                                        item.shippingCost = (float) subObj.optDouble("amount", 0);
                                        item.tax = item.shippingCost;
                                        item.total = (float) subObj.optDouble("voucher", 0);
                                        item.upsold = subObj.optBoolean("upsold");
                                        item.productName = resizedKey;
                                        item.previewUrl = subObj.optString("caption");
                                        item.pageCount = subObj.optInt("item_sort_index", 0);
                                        item.promoApplied = WrendaCommonUtils.optBoolean(subObj, "is_cancelled", false);
                                        shopCart.cartItems.put(resizedKey, item);
                                    }

                                } else {
                                    //EASEL
                                    shopCart.itemTypeFlags |= EASEL_TYPE;
                                    // An easel entry always yields exactly one row with the paid
                                    // count, and free units are not split out. For example, qty 1
                                    // and free 1 give a row with quantity 0.
                                    CartItem item = new CartItem();
                                    item.quantity = paidCount;
                                    item.price = (float) subObj.optDouble("price", 0);
                                    item.discountedPrice = item.price;
                                    item.shippingCost = (float) subObj.optDouble("amount", 0);
                                    item.tax = item.shippingCost;
                                    item.total = (float) subObj.optDouble("voucher", 0);
                                    item.upsold = subObj.optBoolean("upsold");
                                    item.previewUrl = subObj.optString("caption");
                                    item.pageCount = subObj.optInt("item_sort_index", 0);
                                    item.promoApplied = WrendaCommonUtils.optBoolean(subObj, "is_cancelled", false);
                                    item.productName = resizedKey;
                                    shopCart.cartItems.put(resizedKey, item);
                                }
                            }
                            // The sort runs once, after all entries are in place. If the loop
                            // fails early, this sort is skipped.
                            sortCartSummaryItem(shopCart.cartItems);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }

                CartSummary.setupUpsellingData(result);

            } else {
                // Three groups are kept apart so they can be appended in the fixed order page,
                // free, paid. They are HashMaps, so the order inside each group does not follow
                // the JSON order.
                HashMap<String, CartItem> pageItems = new HashMap<>();
                HashMap<String, CartItem> freeItems = new HashMap<>();
                HashMap<String, CartItem> paidItems = new HashMap<>();
                if (result.has("items")) {
                    try {
                        JSONObject items = result.getJSONObject("items");
                        if (items.length() > 0) {
                            JSONArray keys = items.names();

                            for (int j = 0; j < keys.length(); ++j) {
                                // The book is added to books before its fields are set, so a
                                // failure partway through still leaves that partial book in the
                                // list.
                                JSONObject bookItem = items.getJSONObject(keys.getString(j));
                                CartBook book = new CartBook();
                                shopCart.books.add(book);
                                book.setBookID(keys.getString(j));
                                if (bookItem.has("index")) {
                                    book.setIndex(bookItem.getInt("index"));
                                }
                                // Only the string value "1" marks a book as cancelled. Any other
                                // value, or a missing key, sets cancelled to false.
                                if ("1".equals(bookItem.optString("is_cancelled"))) {
                                    shopCart.hasCancelledBook = true;
                                    book.setCancelled(true);
                                } else {
                                    book.setCancelled(false);
                                }

                                if (bookItem.has("upsellings")) {
                                    // Per-book upsells go through setupUpsellingData, which turns
                                    // the 1-based "order" into a 0-based insert position.
                                    book.setUpsellings(setupUpsellingData(bookItem));
                                }
                                if (bookItem.has("items")) {
                                    JSONObject itemObj = bookItem.getJSONObject("items");
                                    JSONArray itemKeys = itemObj.names();
                                    for (int k = 0; k < itemKeys.length(); ++k) {
                                        String itemKey = itemKeys.getString(k);
                                        JSONObject subObj = itemObj.getJSONObject(itemKey);

                                        // A caption row is built for every entry that has a
                                        // caption and goes into the book's own items. Its fields
                                        // come from these keys: discountedPrice from "price",
                                        // price from "discount_price", tax from "amount", index
                                        // from "photos", status from "free", and sizeCode from
                                        // "discount_amount". The row builders read discountedPrice
                                        // and tax.
                                        if (subObj.has("caption")) {
                                            CartItem item = new CartItem();
                                            item.tax = (float) subObj.optDouble("amount");
                                            item.index = subObj.optInt("photos");
                                            item.status = subObj.optInt("free");
                                            item.discountedPrice = (float) subObj.optDouble("price");
                                            item.price = (float) subObj.optDouble("discount_price");
                                            item.previewUrl = subObj.optString("caption");
                                            item.quantity = subObj.optInt("qty");
                                            item.sizeCode = subObj.optString("discount_amount");
                                            item.bookId = itemKey;
                                            item.itemId = subObj.optString("caption_cart");
                                            // The caption is lowercased in the default locale
                                            // before the match. For example, a caption of "Extra
                                            // Pages" puts the row into pageItems under
                                            // itemKey+"page".
                                            if (subObj.optString("caption").toLowerCase().contains("page")) {
                                                String cartItemKey = itemKey + "page";
                                                pageItems.put(cartItemKey, item);
                                            }
                                            book.getItems().add(item);
                                        }

                                        // optInt defaults to 0 here, so a missing "qty" with
                                        // "free" set to 2 gives paidCount -2 and no paid row. For
                                        // example, qty 4 and free 1 give a caption row of 4, a
                                        // free row of 1 and a paid row of 3.
                                        int freeCount = subObj.optInt("free", 0);
                                        int paidCount = subObj.optInt("qty", 0) - freeCount;
                                        // The free row holds only the free count.
                                        if (subObj.has("free") && subObj.optInt("free") > 0) {
                                            CartItem item = new CartItem();
                                            item.tax = (float) subObj.optDouble("amount");
                                            item.index = subObj.optInt("photos");
                                            item.status = subObj.optInt("free");
                                            item.discountedPrice = (float) subObj.optDouble("price");
                                            item.price = (float) subObj.optDouble("discount_price");
                                            item.previewUrl = subObj.optString("caption");
                                            item.quantity = freeCount;
                                            item.sizeCode = subObj.optString("discount_amount");
                                            item.bookId = itemKey;
                                            // The "free" suffix keeps the free row apart from the
                                            // paid row, which uses the bare item key. Keys are not
                                            // scoped by book, so the same item key in two books
                                            // leaves only the last row put.
                                            String freeItemKey = itemKey + "free";
                                            freeItems.put(freeItemKey, item);
                                        }

                                        // A paid row needs a "free" key. Without one, only the
                                        // caption row above is built for this entry. The paid row
                                        // holds only the paid count.
                                        if (subObj.has("free") && paidCount > 0) {
                                            CartItem item = new CartItem();
                                            item.tax = (float) subObj.optDouble("amount");
                                            item.index = subObj.optInt("photos");
                                            item.status = subObj.optInt("free");
                                            item.discountedPrice = (float) subObj.optDouble("price");
                                            item.price = (float) subObj.optDouble("discount_price");
                                            item.previewUrl = subObj.optString("caption");
                                            item.quantity = paidCount;
                                            item.sizeCode = subObj.optString("discount_amount");
                                            item.bookId = itemKey;
                                            paidItems.put(itemKey, item);
                                        }
                                    }
                                    // bookId holds the item key here, so a book's items sort
                                    // lexically by that key.
                                    Collections.sort(book.getItems(), new ItemKeyComparator());
                                }
                            }
                        }
                        // The sort is ascending by index and stable, so books with equal index
                        // keep the JSON key order.
                        Collections.sort(shopCart.books, new BookIndexComparator());
                        for (CartBook book : shopCart.books) {
                            // The map is filled after sorting so that its order matches books. The
                            // JSON keys are unique, so no book id overwrites another.
                            shopCart.booksById.put(book.getBookID(), book);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }
                // The groups are appended in the order page, free, paid, and cartItemList receives
                // the same objects in the same order. Unlike the size-keyed branch, these rows are
                // not sorted by pageCount.
                for (String key : pageItems.keySet()) {
                    shopCart.cartItems.put(key, pageItems.get(key));
                    shopCart.cartItemList.add(pageItems.get(key));
                }
                for (String key : freeItems.keySet()) {
                    shopCart.cartItems.put(key, freeItems.get(key));
                    shopCart.cartItemList.add(freeItems.get(key));
                }
                for (String key : paidItems.keySet()) {
                    shopCart.cartItems.put(key, paidItems.get(key));
                    shopCart.cartItemList.add(paidItems.get(key));
                }
            }

            // Reached only when no exception escaped the parse. The CartManager singleton then
            // holds the same subtotal and total as this summary.
            CartManager.getInstance().setSubTotal(shopCart.subtotal);
            CartManager.getInstance().setTotal(shopCart.total);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
            return false;
        }

        return true;
    }

    /**
     * Self-service variant. It fills only totals, promo, shipping and cartItems. It reads no
     * upsellings or books and leaves cartItemList untouched. It reads paid prices with getDouble
     * and sends every error to the logger with no result to the caller.
     */
    public static void selfServiceConvertResponseToOrderInfo(JSONObject result, CartSummary shopCart) {
        // Unlike the full parser, this one has no inner try around shipping. A failure there skips
        // the items and the CartManager update, and only the logger hears of it.
        try {
            shopCart.orderCompleteTitle = result.optString("order_complete_title");
            shopCart.orderCompleteMessage = result.optString("order_complete_message");

            if (result.has("orderInfo")) {
                result = result.getJSONObject("orderInfo");
            }

            shopCart.orderId = result.optString("orderID");

            // The promo handling is the same as in the full parser: promoCode is kept when absent,
            // and at most one of the three descriptions is non-empty.
            String promoType = "";
            if (!result.isNull("promoType")) {
                promoType = result.getString("promoType");
            }
            boolean isOverlay = promoType.equalsIgnoreCase("overlay");
            boolean isDeeplink = promoType.equalsIgnoreCase("deeplink");
            boolean isUser = promoType.equalsIgnoreCase("user");
            shopCart.freeExceeded = result.optInt("freeExceeded");
            if (!isOverlay && !isDeeplink) {
                //overlay and deeplink promotions carry no promo code
                if (!result.isNull("promoCode")) {
                    shopCart.promoCode = result.getString("promoCode");
                    if (shopCart.promoCode != null) {
                        shopCart.promoCode = shopCart.promoCode.trim();
                    }
                }
            }
            if (!result.isNull("promo_description") && isOverlay) {
                shopCart.overlayPromoDescription = result.getString("promo_description");
                if (shopCart.overlayPromoDescription != null) {
                    shopCart.overlayPromoDescription = shopCart.overlayPromoDescription.trim();
                }
            } else {
                shopCart.overlayPromoDescription = "";
            }

            if (!result.isNull("promo_description") && isDeeplink) {
                shopCart.deeplinkPromoDescription = result.getString("promo_description");
                if (shopCart.deeplinkPromoDescription != null) {
                    shopCart.deeplinkPromoDescription = shopCart.deeplinkPromoDescription.trim();
                }
            } else {
                shopCart.deeplinkPromoDescription = "";
            }

            if (!result.isNull("promo_description") && isUser) {
                shopCart.userPromoDescription = result.getString("promo_description");
                if (shopCart.userPromoDescription != null) {
                    shopCart.userPromoDescription = shopCart.userPromoDescription.trim();
                }
            } else {
                shopCart.userPromoDescription = "";
            }

            // The same keep-when-missing rule applies to the amounts. A non-numeric value throws
            // and ends the whole method.
            if (!result.isNull("subtotal")) {
                shopCart.subtotal = (float) result.getDouble("subtotal");
            }
            if (!result.isNull("subtotal_without_code")) {
                shopCart.subtotalWithoutCode = (float) result.getDouble("subtotal_without_code");
            }
            if (!result.isNull("tax")) {
                shopCart.taxAmount = (float) result.getDouble("tax");
            }
            if (!result.isNull("tax_without_code")) {
                shopCart.taxWithoutCode = (float) result.getDouble("tax_without_code");
            }
            if (!result.isNull("shipping")) {
                shopCart.shippingAmount = (float) result.getDouble("shipping");
            }
            if (!result.isNull("shipping_without_code")) {
                shopCart.shippingWithoutCode = (float) result.getDouble("shipping_without_code");
            }
            if (!result.isNull("total")) {
                shopCart.total = (float) result.getDouble("total");
            }
            // Only the standard and express prices are read here, so ovnShippingPrice keeps
            // whatever an earlier parse stored.
            if (!result.isNull("all_shippings")) {
                JSONObject sp = result.getJSONObject("all_shippings");
                shopCart.stdShippingPrice = (float) sp.optDouble("std");
                shopCart.expShippingPrice = (float) sp.optDouble("exp");
            }
            if (!result.isNull("shipping_text")) {
                shopCart.shippingText = result.optString("shipping_text");
            }

            // The shipping name and day range are read after the amounts here. An empty
            // shipping_name again gets no colon.
            shopCart.shipping.shippingName = result.optString("shipping_name");
            if (!TextUtils.isEmpty(shopCart.shipping.shippingName)) {
                shopCart.shipping.shippingName += ":";
            }

            // The day range follows the same order as in the full parser: shipping_time first,
            // then the method-based DeveloperPreferences ranges, then the standard range.
            JSONObject shippingDays = result.optJSONObject("shipping_time");

            if (shippingDays != null) {
                shopCart.shipping.minDays = shippingDays.optInt("min");
                shopCart.shipping.maxDays = shippingDays.optInt("max");
            } else {

                if (result.has("shipMethod")) {
                    String method = result.optString("shippingMethod");
                    if (!TextUtils.isEmpty(method)) {
                        if (TextUtils.isEmpty(shopCart.shipping.shippingName)) {
                            shopCart.shipping.shippingName = result.optString("shipMethod") + ":";
                        }

                        if (PBCart.ovnShipKey.equals(method)) { //overnight shipping
                            shopCart.shipping.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayOvnMin);
                            shopCart.shipping.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayOvnMax);
                        } else if (PBCart.expShipKey.equals(method)) {
                            shopCart.shipping.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayExpMin);
                            shopCart.shipping.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayExpMax);
                        } else {
                            shopCart.shipping.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
                            shopCart.shipping.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);
                        }
                    } else {
                        shopCart.shipping.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
                        shopCart.shipping.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);
                    }
                } else {
                    shopCart.shipping.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
                    shopCart.shipping.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);
                }
            }
            // The same derived sum as in the full parser, using taxAmount instead of
            // taxWithoutCode.
            shopCart.totalWithoutCode = shopCart.subtotalWithoutCode + shopCart.shippingWithoutCode + shopCart.taxAmount;

            shopCart.itemTypeFlags = 0;
            // Only cartItems is reset. cartItemList, books, booksById and upsellings keep their
            // contents from earlier parses.
            shopCart.cartItems.clear();

            if (result.has("items")) {
                try {
                    JSONObject items = result.getJSONObject("items");
                    if (items.length() > 0) {
                        JSONArray keys = items.names();
                        SizeTypeManager.SizeTypeDescription freeType = SizeTypeManager.sharedController().getFreeSizeTypeDescription();
                        for (int j = 0; j < keys.length(); ++j) {
                            String key = keys.getString(j);
                            String resizedKey = SizeTypeManager.convertFromResponseSizeKey(key);
                            JSONObject subObj = items.getJSONObject(key);
                            // "free" and "qty" are required. A missing key throws, ends the loop
                            // and leaves the entries put so far unsorted.
                            int free = subObj.getInt("free");
                            int qty = subObj.getInt("qty") - free;

                            if (!SizeTypeManager.isEaselType(resizedKey)) {
                                shopCart.itemTypeFlags |= BASIC_TYPE;

                                // The free row here sets no prices, so its money fields keep
                                // CartItem's own defaults. All free rows share the single free
                                // size key.
                                if (free > 0) {
                                    CartItem item = new CartItem();
                                    item.quantity = free;
                                    item.selected = true;
                                    item.productName = resizedKey.replace("Free", "");
                                    item.previewUrl = subObj.optString("caption");
                                    item.upsold = subObj.optBoolean("upsold");
                                    item.promoApplied = WrendaCommonUtils.optBoolean(subObj, "is_cancelled", false);
                                    item.pageCount = subObj.optInt("item_sort_index", 0);
                                    shopCart.cartItems.put(freeType.sizeKey, item);
                                }

                                // The paid row takes discountedPrice from "discount_price" and tax
                                // from "discount_amount". Because these reads use getDouble, any
                                // missing price key throws and stops the loop.
                                if (qty > 0) {
                                    CartItem item = new CartItem();
                                    item.quantity = qty;
                                    item.price = (float) subObj.getDouble("price");
                                    item.discountedPrice = (float) subObj.getDouble("discount_price");
                                    item.shippingCost = (float) subObj.getDouble("amount");
                                    item.tax = (float) subObj.getDouble("discount_amount");
                                    item.total = (float) subObj.getDouble("voucher");
                                    item.upsold = subObj.optBoolean("upsold");
                                    item.productName = resizedKey;
                                    item.previewUrl = subObj.optString("caption");
                                    item.pageCount = subObj.optInt("item_sort_index", 0);
                                    item.promoApplied = WrendaCommonUtils.optBoolean(subObj, "is_cancelled", false);
                                    shopCart.cartItems.put(resizedKey, item);
                                }

                            } else {
                                //EASEL
                                shopCart.itemTypeFlags |= EASEL_TYPE;
                                // The easel row uses the same required keys as the paid row and
                                // the paid count only. With qty equal to free, its quantity is 0.
                                CartItem item = new CartItem();
                                item.quantity = qty;
                                item.price = (float) subObj.getDouble("price");
                                item.discountedPrice = (float) subObj.getDouble("discount_price");
                                item.shippingCost = (float) subObj.getDouble("amount");
                                item.tax = (float) subObj.getDouble("discount_amount");
                                item.total = (float) subObj.getDouble("voucher");
                                item.upsold = subObj.optBoolean("upsold");
                                item.previewUrl = subObj.optString("caption");
                                item.pageCount = subObj.optInt("item_sort_index", 0);
                                item.promoApplied = WrendaCommonUtils.optBoolean(subObj, "is_cancelled", false);
                                item.productName = resizedKey;
                                shopCart.cartItems.put(resizedKey, item);
                            }
                        }
                        // Rebuilds cartItems in pageCount order after the loop. It is skipped when
                        // the loop throws.
                        sortCartSummaryItem(shopCart.cartItems);
                    }
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                }
            }

            CartManager.getInstance().setSubTotal(shopCart.subtotal);
            CartManager.getInstance().setTotal(shopCart.total);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Raw Comparator, so both arguments must be CartBook, or the cast throws. Indexes 3 and 1 give
     * 2, so index 1 sorts first. The subtraction is exact while both indexes stay far from the int
     * limits.
     */
    public static class BookIndexComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            CartBook b = (CartBook) o1;
            CartBook b1 = (CartBook) o2;
            return b.getIndex() - b1.getIndex();

        }
    }

    /**
     * Compares bookId strings, and in the book branch bookId holds the item key. Because the order
     * is lexical, "10" sorts before "9". A null bookId on either item throws.
     */
    public static class ItemKeyComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            CartItem i1 = (CartItem) o1;
            CartItem i2 = (CartItem) o2;
            return i1.bookId.compareTo(i2.bookId);
        }
    }


    /**
     * Fills one inflated row: the count, the caption with escaped line breaks resolved, the price
     * cell and the amount cell. The FREE colour is red in checkout and spinner_focus elsewhere,
     * and a cancelled book always shows red cancelled text in the amount cell.
     */
    private static void fillCartItemRow(CartBook book, LinearLayout view, CartItem item, Context context, boolean isCheckout) {

        TextView countView = (TextView) view.findViewById(R.id.lbCommonCount);
        countView.setText(String.format(Locale.getDefault(), "%d", item.quantity));
        String size = item.previewUrl;
        if (item.previewUrl != null) { // turn escaped line breaks into real ones
            // The pattern is the four characters backslash, r, backslash, n. For example,
            // "4x6\\r\\nMatte" becomes two lines.
            size = size.replace("\\r\\n", "\r\n");
        }

        TextView szView = (TextView) view.findViewById(R.id.lblCommonSizeTitle);
        szView.setText(size);

        // For a cancelled book, the price cell still shows FREE or the discounted price, but the
        // amount cell shows the cancelled text instead of tax.
        if (book.isCancelled()) {
            if (Float.compare(item.discountedPrice, 0f) <= 0) {
                TextView tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                tv.setText(RegionHelper.getString(R.string.strFREE));
                tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                tv.setTextColor(ContextCompat.getColor(context, isCheckout ? R.color.clrRed : R.color.spinner_focus));
            } else {
                TextView tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                tv.setText(RegionHelper.getRegionPrice(item.discountedPrice));
            }
            TextView tv = (TextView) view.findViewById(R.id.lblCommonAmount);
            tv.setText(RegionHelper.getString(R.string.TXT_ORDER_STATE_CANCLLED));
            tv = (TextView) view.findViewById(R.id.lblCommonAmount);
            tv.setTextColor(ContextCompat.getColor(context, R.color.clrRed));

        } else {
            // When the price is zero or below, both cells show FREE. Otherwise the price cell
            // shows discountedPrice and the amount cell shows tax, even when tax is 0.
            if (item.discountedPrice <= 0) {
                TextView tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                tv.setText(RegionHelper.getString(R.string.strFREE));
                tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                tv.setText(RegionHelper.getString(R.string.strFREE));
                tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                tv.setTextColor(ContextCompat.getColor(context, isCheckout ? R.color.clrRed : R.color.spinner_focus));
                tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                tv.setTextColor(ContextCompat.getColor(context, isCheckout ? R.color.clrRed : R.color.spinner_focus));
            } else {
                TextView tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                tv.setText(RegionHelper.getRegionPrice(item.discountedPrice));
                tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                tv.setText(RegionHelper.getRegionPrice(item.tax));
            }
        }
    }

    /**
     * Generates a linear layout with the items in the provided books vector
     *
     * @param context  the context where its shown
     * @param books    the vector of books
     * @param isCheckout It is used for checkout view.
     * @param isINCheckout is FP IN and Checkout page.
     * @return the linear layout having each layout separate
     */
    public static LinearLayout convertResponseToLinearLayout(Context context, ArrayList<CartBook> books, boolean isCheckout,  boolean isINCheckout) {
        // Produces one vertical container. For each book it adds one row per item, followed by a
        // divider, including after the last book. Rows use the IN layout only when isINCheckout is
        // true and the region is IN.
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        for (CartBook book : books) {
            ArrayList<CartItem> items = book.getItems();
            for (int i = 0; i < items.size(); i++) {
                CartItem item = items.get(i);
                LinearLayout view;
                if (isINCheckout && RegionHelper.isIN()) {
                    view = (LinearLayout) inflater.inflate(R.layout.common_cart_item_linearlayout_in, null);
                } else {
                    view = (LinearLayout) inflater.inflate(R.layout.common_cart_item_linearlayout, null);
                }
                // The first item, and any later item whose caption equals the first item's
                // caption, gets the full row through fillCartItemRow. Other items get a row with
                // no count.
                if (i == 0) {
                    fillCartItemRow(book, view, item, context, isCheckout);
                } else {
                    // This compares with equals on the first item's caption, so that caption must
                    // not be null when a book has more than one item.
                    if (items.get(0).previewUrl.equals(item.previewUrl)) {
                        fillCartItemRow(book, view, item, context, isCheckout);
                    } else {
                        // Rows whose caption differs from the first leave the count blank, while
                        // their price and amount cells follow the rules below.
                        TextView tv = (TextView) view.findViewById(R.id.lbCommonCount);
                        tv.setText("");
                        String s = item.previewUrl;
                        if (item.previewUrl != null) { // turn escaped line breaks into real ones
                            s = s.replace("\\r\\n", "\r\n");
                        }
                        tv = (TextView) view.findViewById(R.id.lblCommonSizeTitle);
                        tv.setText(s);


                        if (book.isCancelled()) {
                            // Cancelled rows here show the discounted price formatted even when it
                            // is 0, which differs from fillCartItemRow.
                            tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                            tv.setText(RegionHelper.getRegionPrice(item.discountedPrice));

                            tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                            tv.setText(RegionHelper.getString(R.string.TXT_ORDER_STATE_CANCLLED));

                            // Colours the row's fourth direct child, not a view looked up by id.
                            // This depends on the child order of the inflated layout, and that
                            // child must be a TextView for the cast.
                            tv = (TextView) view.getChildAt(3);
                            tv.setTextColor(ContextCompat.getColor(context, R.color.clrRed));
                        } else {
                            // Float.compare ranks NaN above 0, so a NaN price goes to the
                            // formatted branch. Zero or negative prices show TXT_FREE in the FREE
                            // colour.
                            if (Float.compare(item.discountedPrice, 0f) > 0) {
                                tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                                tv.setText(RegionHelper.getRegionPrice(item.discountedPrice));
                            } else {
                                tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                                tv.setText(RegionHelper.getString(R.string.TXT_FREE));
                                tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                                tv.setTextColor(ContextCompat.getColor(context, isCheckout ? R.color.clrRed : R.color.spinner_focus));

                            }
                            // The amount cell follows the same rule for tax: above 0 it is
                            // formatted, and otherwise it shows TXT_FREE.
                            if (Float.compare(item.tax, 0f) > 0) {
                                tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                                tv.setText(RegionHelper.getRegionPrice(item.tax));
                            } else {
                                tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                                tv.setText(RegionHelper.getString(R.string.TXT_FREE));
                                tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                                tv.setTextColor(ContextCompat.getColor(context, isCheckout ? R.color.clrRed : R.color.spinner_focus));
                            }
                        }
                    }
                }
                container.addView(view);
            }
            View divider = new View(context);
            // The divider height of 0.7 dp is converted to pixels through the app instance. The
            // bottom margin of 10 is in pixels, because setMargins takes pixel values.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.7f));
            lp.setMargins(0, 0, 0, 10);
            divider.setBackgroundColor(ContextCompat.getColor(context, R.color.clr_sliding_menu_divide));
            container.addView(divider, lp);
        }
        return container;
    }

    /**
     * Generates a linear layout with the items in the provided books vector
     *
     * @param context  the context where its shown
     * @param books    the vector of books
     * @return the linear layout having each layout separate
     */
    public static LinearLayout convertResponseToLinearLayout(Context context, ArrayList<CartBook> books) {
        // Default overload for the books list: not checkout, no IN layout.
        return convertResponseToLinearLayout(context,books,false, false);
    }

    /**
     * Generates a linear layout with the items in the provided items map
     *
     * @param context  the context where its shown
     * @param items    the map of items
     * @param isCheckout It is used for checkout view.
     * @param isOrderConfirm is FP order confirmation page
     * @return the linear layout having each layout separate
     */
    public static LinearLayout convertResponseToLinearLayout(Context context, LinkedHashMap<String, CartItem> items, boolean isCheckout, boolean isOrderConfirm) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The keys are copied to an array first, and each item is looked up by key, so rows follow
        // the map's current iteration order, for example after sortCartSummaryItem.
        Object[] keys = items.keySet().toArray();

        for (int i = 0; i < keys.length; i++) {
            CartItem item = items.get(keys[i]);
            LinearLayout view;
            if( isOrderConfirm ) {
                view = (LinearLayout) inflater.inflate(R.layout.fp_order_confirm_item_linearlayout, null);
            } else {
                view = (LinearLayout) inflater.inflate(R.layout.common_cart_item_linearlayout, null);
            }

            TextView countView = (TextView) view.findViewById(R.id.lbCommonCount);
            countView.setText(String.format(Locale.getDefault(), "%d", item.quantity));
            // The caption is used when present. Otherwise the display name is taken from the size
            // description found for productName, which for free rows is the size key with "Free"
            // removed.
            String size = "";
            if (!TextUtils.isEmpty(item.previewUrl)) {
                size = item.previewUrl;
            } else {
                SizeTypeManager.SizeTypeDescription desc = SizeTypeManager.sharedController().findSizeTypeDescription(item.productName);
                size = desc.displayName;
            }

            TextView szView = (TextView) view.findViewById(R.id.lblCommonSizeTitle);
            szView.setText(size);
            // Only a price above 0 is formatted. Zero, negative values and -0.0 show TXT_FREE in
            // the FREE colour.
            if (Float.compare(item.discountedPrice, 0f) > 0) {
                TextView tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                tv.setText(RegionHelper.getRegionPrice(item.discountedPrice));
            } else {
                TextView tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                tv.setText(RegionHelper.getString(R.string.TXT_FREE));
                tv = (TextView) view.findViewById(R.id.lblCommonPrice);
                tv.setTextColor(ContextCompat.getColor(context, isCheckout ? R.color.clrRed : R.color.spinner_focus));
            }
            //cancelled items in IN show the cancelled state instead of the amount
            if (RegionHelper.isIN() && item.promoApplied) {
                TextView tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                tv.setText(RegionHelper.getString(R.string.TXT_ORDER_STATE_CANCLLED));
                tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                tv.setTextColor(ContextCompat.getColor(context, R.color.clrRed));
            } else {
                // Outside the IN cancelled case, a tax above 0 is formatted and anything else
                // shows TXT_FREE. In the size-keyed branch, tax holds the "amount" value.
                if (Float.compare(item.tax, 0f) > 0) {
                    TextView tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                    tv.setText(RegionHelper.getRegionPrice(item.tax));
                } else {
                    TextView tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                    tv.setText(RegionHelper.getString(R.string.TXT_FREE));
                    tv = (TextView) view.findViewById(R.id.lblCommonAmount);
                    tv.setTextColor(ContextCompat.getColor(context, isCheckout ? R.color.clrRed : R.color.spinner_focus));
                }
            }
            container.addView(view);
        }

        return container;
    }

    /**
     * Parses the "upsellings" object of the response into upsell items, keyed by upsell id.
     * Each item is inserted at its "order" position when that position exists.
     *
     * @param result the JSON object
     * @return the upselling list, empty when there is none
     */
    public static ArrayList<Upsell> setupGeneralUpsellingData(JSONObject result){
        // Used for the top-level upsells. Its "order" value is used as the insert index without
        // any change.
        ArrayList<Upsell> upsellingArray = new ArrayList<Upsell>();
        try {
            if (result.has("upsellings")) {
                // The whole response object is logged at info level before parsing.
                Log.i("Asking Price Receive", result.toString());
                JSONObject upsellings = result.getJSONObject("upsellings");
                if (upsellings != null && upsellings.length() > 0) {
                    JSONArray upsellingIds = upsellings.names();
                    for (int i = 0; i < upsellingIds.length(); ++i) {
                        String upsellingId = upsellingIds.getString(i);
                        JSONObject detail = upsellings.getJSONObject(upsellingId);
                        Upsell upsell = new Upsell(upsellingId);
                        // "title" is required. A missing title throws JSONException, which stops
                        // the loop, and the method returns the upsells built so far.
                        upsell.title = detail.getString("title");
                        // optDouble without a default gives NaN for a missing amount, while the
                        // boolean fields below default to false.
                        upsell.amount = (float) detail.optDouble("amount");
                        upsell.selected = detail.optBoolean("selected");
                        upsell.selectable = detail.optBoolean("selectable");
                        upsell.disabled = detail.optBoolean("disabled");
                        upsell.modified = detail.optBoolean("modified");
                        upsell.withoutTax = detail.optBoolean("withoutTax");
                        upsell.discount = detail.optString("discount", "");
                        upsell.link = detail.optString("link");
                        if (detail.has("price")) {
                            upsell.price = (float) detail.optDouble("price");
                        } else{
                            upsell.price = -1;
                        }
                        upsell.color = detail.optString("color");

                        upsell.amountColor = detail.optString("amount_color");
                        upsell.amountDescription = detail.optString("amount_description");
                        upsell.isNew = detail.optBoolean("is_new");
                        upsell.amountText = detail.optString("amount_txt");

                        upsell.upsellingGroup = detail.optString("upselling_group");
                        upsell.upsellingGroupName = detail.optString("upselling_group_name");

                        upsell.alert = detail.optString("alert");
                        upsell.alertTitle = detail.optString("alert_title");
                        upsell.order = detail.optInt("order", 0);
                        // Inserting at the order index builds the list in order as long as
                        // positions fit. For example, A with order 1 and B with order 0: A sees 1
                        // <= 0 false and is appended, giving [A]; B is then inserted at 0, giving
                        // [B, A]. An order beyond the current size is appended.
                        if (upsell.order <= upsellingArray.size()) { //sort with order, when it is before of array index , insert the item
                            upsellingArray.add(upsell.order, upsell);
                        } else {
                            upsellingArray.add(upsell);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return upsellingArray;
    }

    /**
     * Parses the "upsellings" object of the response into upsell items, keyed by upsell id.
     * The 1-based "order" is turned into an insert position when present.
     *
     * @param result the JSON object
     * @return the upselling list, empty when there is none
     */
    public static ArrayList<Upsell> setupUpsellingData(JSONObject result) {
        // Used for per-book upsells. Unlike the general variant, it requires "selected" and
        // "selectable", and it treats "order" as 1-based.
        ArrayList<Upsell> upsellingArray = new ArrayList<Upsell>();
        try {
            if (result.has("upsellings")) {
                Log.i("Asking Price Receive", result.toString());
                JSONObject upsellings = result.getJSONObject("upsellings");
                if (upsellings != null && upsellings.length() > 0) {
                    JSONArray upsellingIds = upsellings.names();
                    for (int i = 0; i < upsellingIds.length(); ++i) {
                        String upsellingId = upsellingIds.getString(i);
                        JSONObject detail = upsellings.getJSONObject(upsellingId);
                        Upsell upsell = new Upsell(upsellingId);
                        upsell.title = detail.getString("title");
                        upsell.amount = (float) detail.optDouble("amount");
                        // getBoolean throws when "selected" or "selectable" is missing or not
                        // boolean. The loop then stops, and the list built so far is returned.
                        upsell.selected = detail.getBoolean("selected");
                        upsell.selectable = detail.getBoolean("selectable");
                        upsell.disabled = detail.optBoolean("disabled");
                        upsell.modified = detail.optBoolean("modified");
                        upsell.withoutTax = detail.optBoolean("withoutTax");
                        upsell.discount = detail.optString("discount", "");
                        upsell.link = detail.optString("link");
                        if (detail.has("price")) {
                            upsell.price = (float) detail.optDouble("price");
                        } else{
                            upsell.price = -1;
                        }
                        upsell.color = detail.optString("color");
                        upsell.amountColor = detail.optString("amount_color");
                        upsell.amountDescription = detail.optString("amount_description");
                        upsell.isNew = detail.optBoolean("is_new");
                        upsell.amountText = detail.optString("amount_txt");
                        upsell.upsellingGroup = detail.optString("upselling_group");
                        upsell.upsellingGroupName = detail.optString("upselling_group_name");
                        upsell.alert = detail.optString("alert");
                        upsell.alertTitle = detail.optString("alert_title");
                        // For example, A with order 2 and B with order 1 become positions 1 and 0.
                        // A is appended because 1 > 0, giving [A]; B is inserted at 0, giving [B,
                        // A]. An order of 0 stays 0, so that entry goes to the front.
                        if (detail.has("order")) {
                            upsell.order = detail.optInt("order", 0);
                            if (upsell.order > 0) upsell.order--;// 1,2,3.. to 0,1,2...

                            if (upsell.order <= upsellingArray.size()) { //sort with order, when it is before of array index , insert the item
                                upsellingArray.add(upsell.order, upsell);
                            } else {
                                upsellingArray.add(upsell);
                            }
                        } else {
                            // Without "order", the upsell is appended and keeps order 0.
                            upsellingArray.add(upsell);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return upsellingArray;
    }

    /**
     * Reorders the map in place by ascending pageCount. Callers holding this map see the new
     * order, because it is the same LinkedHashMap instance refilled with the same keys and values.
     */
    public static void sortCartSummaryItem(LinkedHashMap<String, CartItem> hash) {
        List<Map.Entry<String, CartItem>> list = new ArrayList<Map.Entry<String, CartItem>>();
        for (Map.Entry<String, CartItem> entry : hash.entrySet()) {
            list.add(entry);
        }
        // For example, pageCounts 5 and 2 give a difference of 3, so the entry with pageCount 2
        // comes first.
        Collections.sort(list, new Comparator<Map.Entry<String, CartItem>>() {
            @Override
            public int compare(Map.Entry<String, CartItem> entry, Map.Entry<String, CartItem> entry1) {
                // Keys are compared as numbers, so a pageCount of 2 sorts before 10.
                // Collections.sort is stable, so entries with equal pageCount keep their
                // insertion order.
                return entry.getValue().pageCount - entry1.getValue().pageCount;
            }
        });

        // The sorted copy is built before hash is cleared, because the entries in list come from
        // hash's own entry set.
        LinkedHashMap<String, CartItem> sortlist = new LinkedHashMap<String, CartItem>();
        for (Map.Entry<String, CartItem> entry : list) {
            sortlist.put(entry.getKey(), entry.getValue());
        }
        hash.clear();
        hash.putAll(sortlist);
    }


}
