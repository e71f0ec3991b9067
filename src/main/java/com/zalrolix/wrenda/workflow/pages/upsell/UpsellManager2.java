/*
 * Keeps, in one process-wide instance, the upsell state for a finished order. That state is the
 * list of deal offers, the three book copies made for the more-than-one-print-size offer and the
 * cart items built for them, the product last checked out through an upsell, and whether the order
 * still waits on an upsell choice. The order id, the pending flag and the last product name are
 * also written to PreferenceStore, and the getters read them back from there. enterUpsellMode
 * starts the pending state, and leaveUpsellModeAndNotifyServer ends it through the server's
 * no-upsell checkout. A book item must be created with setPhotoBookSizeAndCount before any
 * upselling data or results are set on it, or those setters throw.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.text.TextUtils;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * UpsellManager2 - put all the upsell data into this object
 */
public class UpsellManager2 {
    private static final String TAG = "UpsellManager2";

    private String originalOrderId;
    public static boolean upsellEnabled = false;

    /**
     * Deal offers in the order they were added; filterMyDealsItems drops gift-box offers from it
     * once newOrder is true.
     */
    private ArrayList<UpsellManager.UpsellProduct> myDeals;
    /**
     * Offers the user removed, kept without duplicates; here it is only added to and cleared.
     */
    private ArrayList<UpsellManager.UpsellProduct> removedMyDeals;

    /**
     * Set from the server's deals JSON in setMyDealsVariation, which defaults it to true when the
     * key is absent.
     */
    private boolean showMyDealsAfterPcuNoThanks;

    private boolean payAgain;
    private boolean newOrder;
    private boolean showMyDealsOverlay;
    private boolean showMyDealsBanner;

    /**
     * Stays null until setMyDealsVariation runs; isMyDealsEnable treats null like B or C, since
     * only VARIATION_A turns deals off.
     */
    private MyDealsVariation myDealsVariation;
    public enum MyDealsVariation {
        VARIATION_A,
        VARIATION_B,
        VARIATION_C
    }

    // for the more than one print sizes
    private ArrayList<String> moreSizeBooks;
    /**
     * Cart items keyed by book UUID; insertion order is kept, so getBookItemList lists books in
     * the order they were first sized.
     */
    private LinkedHashMap<String, PBCart.BookItem> bookItems;

    // last product checkout due to the upsell
    private UpsellManager.UpsellProduct productInfo;
    private String productTag;
    /**
     * Static, unlike productInfo and productTag, so it belongs to the class rather than the
     * instance; setProduct also mirrors its name into the last_product preference.
     */
    private static ProductCheckoutManager.PRODUCT product;

    public UpsellManager.UpsellProduct getProductInfo() {
        return productInfo;
    }

    public interface UpsellCallback {
        void preExecute();
        void afterExecute(JSONObject result);
    }

    /**
     * The instance is built when getInstance first loads this holder class, and class
     * initialization runs only once.
     */
    private static class InstanceHolder {
        private static final UpsellManager2 INSTANCE = new UpsellManager2();
    }

    public static UpsellManager2 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private UpsellManager2() {
        myDeals = new ArrayList<>();
        removedMyDeals = new ArrayList<>();


        payAgain = false;
        newOrder = false;
        showMyDealsOverlay = true;
        showMyDealsBanner = false;
        showMyDealsAfterPcuNoThanks = true;

        moreSizeBooks = new ArrayList<>();
        bookItems = new LinkedHashMap<>();
    }

    public ArrayList<UpsellManager.UpsellProduct> getMyDeals() {
        return myDeals;
    }

    /**
     * Returns false for variation A without touching the list. Otherwise it first drops gift-box
     * offers if newOrder is set, then reports whether any offer remains.
     */
    public boolean isMyDealsEnable() {
        if (myDealsVariation == MyDealsVariation.VARIATION_A) {
            return false;
        }

        filterMyDealsItems();

        return myDeals != null && myDeals.size() > 0;
    }

    /**
     * Returns true if at least one offer was removed, and does nothing while newOrder is false.
     */
    public boolean filterMyDealsItems() {
        boolean filtered = false;
        for (int i = 0; i < myDeals.size(); i++) {
            UpsellManager.UpsellProduct product = myDeals.get(i);
            if (newOrder && product.getType() == UpsellManager.UpsellType.GIFT_BOX) {
                myDeals.remove(product);
                // Steps back so the element shifted into slot i is checked too; with [GIFT_BOX,
                // GIFT_BOX] both are removed.
                i--;
                filtered = true;
            }
        }
        return filtered;
    }

    /**
     * Records the item once in removedMyDeals, then removes from myDeals only the first offer of
     * the same type, which may be a different object than item.
     */
    public void removeMyDealsItem(UpsellManager.UpsellProduct item) {
        if (item == null) {
            return;
        }
        if (!removedMyDeals.contains(item)) {
            removedMyDeals.add(item);
        }

        for (UpsellManager.UpsellProduct product : myDeals) {
            if (product.getType() == item.getType()) {
                myDeals.remove(product);
                // Leaving right after the removal keeps the for-each iterator from moving on over
                // a changed list, which would throw ConcurrentModificationException.
                break;
            }
        }
    }

    // more than one print size upsell
    public void initMoreSizeBooks(String orderId) {
        initMoreSizeBooks(orderId, false);
    }

    /**
     * Makes three copies of the order's book and stores their UUIDs. If three are already stored
     * it returns at once, so repeated calls reuse the same copies until clearMoreSizeBooks empties
     * the list. With holidayGifting set, each copy is marked as coming from the holiday gifting
     * offer.
     */
    public void initMoreSizeBooks(String orderId, boolean holidayGifting) {
        if (moreSizeBooks.size() == 3) return;

        moreSizeBooks.clear();
        for (int i=0; i<3; i++) {
            PhotoBookManager photoBookManager = PhotoBookManager.getInstance();
            PhotoBook photoBook = photoBookManager.copyPhotoBookFromOrder(orderId, false);
            if (holidayGifting) {
                photoBook.setFromHolidayGiftingPCU(true);
            }
            moreSizeBooks.add(photoBook.getUUID());
        }
    }

    public List<String> getMoreSizeBooks() {
        return moreSizeBooks;
    }

    /**
     * Also drops every book item, so sizes and upselling data set for the copies are lost.
     */
    public void clearMoreSizeBooks() {
        if(moreSizeBooks != null) {
            moreSizeBooks.clear();
        }

        if(bookItems != null) {
            bookItems.clear();
        }
    }

    /**
     * Returns the stored item for bookId, or creates and stores one that holds only the book id.
     */
    private PBCart.BookItem getOrCreateBookItem(String bookId) {
        if (bookItems.containsKey(bookId)) {
            return bookItems.get(bookId);
        }

        PBCart.BookItem item = new PBCart.BookItem();
        item.setBookId(bookId);
        bookItems.put(bookId, item);

        return item;
    }

    /**
     * Creates the item if needed, then overwrites its print type and quantity on each call. Books
     * marked as reorders also get the reorder type and their preview URL; if the book is not
     * found, the item keeps its earlier type.
     */
    public void setPhotoBookSizeAndCount(String bookId, PhotoBook.PrintType type, int quantity) {
        PBCart.BookItem item;
        if (bookItems.containsKey(bookId)) {
            item = bookItems.get(bookId);
        } else {
            item = getOrCreateBookItem(bookId);
        }
        item.setPrintType(type);
        item.setQuantity(quantity);

        PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(bookId);
        if (photoBook != null && photoBook.isReorder()) {
            item.setType(PBCart.BookItem.TYPE_REORDER);
            item.setPreviewUrl(photoBook.getPreviewUrl());
        }
    }

    /**
     * Removes only the cart item; the book copy and its UUID in moreSizeBooks stay.
     */
    public void deletePhotoBook(String bookId) {
        if (bookItems.containsKey(bookId)) {
            bookItems.remove(bookId);
        }
    }

    // convert
    public List<PBCart.BookItem> getBookItemList() {
        // Returns a new list, so callers can change it without touching the map, though its items
        // are the same objects the map holds.
        ArrayList<PBCart.BookItem> bookItemList = new ArrayList<>();
        Collection<PBCart.BookItem> collection = bookItems.values();
        bookItemList.addAll(collection);

        return bookItemList;
    }

    /**
     * Null clears both the field and the stored upsell_order_id, so getOriginalOrderId then
     * returns an empty string.
     */
    private void setOriginalOrderId(String originalOrderId) {
        this.originalOrderId = originalOrderId;
        if (this.originalOrderId == null) {
            PreferenceStore.instance().remove("upsell_order_id");
        } else {
            PreferenceStore.instance().putString("upsell_order_id", this.originalOrderId);
        }
    }

    /**
     * True if any one of the UpsellManager type checks accepts the string.
     */
    public boolean isSupportedUpsells(String type) {
        return (UpsellManager.getInstance().isGiftBoxUpsellType(type)
                || UpsellManager.getInstance().isFrameUpsellType(type)
                || UpsellManager.getInstance().isEaselUpsellType(type)
                || UpsellManager.getInstance().isCanvasUpsellType(type)
                || UpsellManager.getInstance().isPhotoBookUpsellType(type)
                || UpsellManager.getInstance().isTShirtUpsellType(type)
                || UpsellManager.getInstance().isMoreBooks(type)
                || UpsellManager.getInstance().isSmallHardUpgrade(type)
                || UpsellManager.getInstance().isLargeHardUpgrade(type)
                || UpsellManager.getInstance().isHolidayGifting(type)
                || UpsellManager.getInstance().isPhotoTileUpsellType(type)
        );
    }


    public boolean isPayAgain() {
        return payAgain;
    }

    public void setPayAgain(boolean payAgain) {
        this.payAgain = payAgain;
    }

    /**
     * Setting true strips gift-box offers at once; setting false does not bring back offers
     * already removed.
     */
    public void setNewOrder(boolean newOrder) {
        this.newOrder = newOrder;
        filterMyDealsItems();
    }

    public void setShowMyDealsOverlay(boolean showMyDealsOverlay) {
        this.showMyDealsOverlay = showMyDealsOverlay;
    }

    public void setShowMyDealsBanner(boolean showMyDealsBanner) {
        this.showMyDealsBanner = showMyDealsBanner;
    }

    public boolean isMydealsShowAfterPcuNoThanks() {
        return showMyDealsAfterPcuNoThanks;
    }

    public MyDealsVariation getMyDealsVariation() {
        return myDealsVariation;
    }

    public void setMyDealsVariation(JSONObject deals) {

        // A missing key counts as A, and any value other than A, B or C (matched in any case) also
        // falls back to A.
        String varString = deals.optString("mydealsAbtest", "A");
        if (varString.equalsIgnoreCase("A")) {
            myDealsVariation = MyDealsVariation.VARIATION_A;
        } else if (varString.equalsIgnoreCase("B")) {
            myDealsVariation = MyDealsVariation.VARIATION_B;
        } else if (varString.equalsIgnoreCase("C")) {
            myDealsVariation = MyDealsVariation.VARIATION_C;
        } else {
            myDealsVariation = MyDealsVariation.VARIATION_A;
        }

        showMyDealsAfterPcuNoThanks = deals.optBoolean("mydealsShowAfterPcuNoThanks", true);
    }

    public ProductCheckoutManager.PRODUCT getProduct() {
        return product;
    }

    public void setProduct(ProductCheckoutManager.PRODUCT p, UpsellManager.UpsellProduct productInfo) {
        setProduct(p, productInfo, null);
    }

    /**
     * A null product removes last_product from the store, so getLastProduct then returns null.
     */
    public void setProduct(ProductCheckoutManager.PRODUCT p, UpsellManager.UpsellProduct productInfo, String productTag) {
        product = p;
        this.productInfo = productInfo;
        this.productTag = productTag;
        if (product != null) {
            PreferenceStore.instance().putString("last_product", product.name());
        } else {
            PreferenceStore.instance().remove("last_product");
        }
    }


    public void addMyDealsItem(UpsellManager.UpsellProduct product) {
        myDeals.add(product);
    }

    /**
     * Resets the deal lists, newOrder and the last product. The upsell-mode order id, the pending
     * flag, the variation and the book data are left as they are.
     */
    public void cleanMyDeals() {
        if (myDeals != null) {
            myDeals.clear();
        }
        if (removedMyDeals != null) {
            removedMyDeals.clear();
        }
        newOrder = false;
        setProduct(null, null);
    }

    private void setOrderPendingUpsell(boolean isPending) {
        PreferenceStore.instance().putBoolean("order_pending_upsell", isPending);
    }

    private boolean isOrderPendingUpsell() {
        return PreferenceStore.instance().getBoolean("order_pending_upsell", false);
    }

    /**
     * Prefers the in-memory id and otherwise reads the stored one, returning an empty string when
     * none was stored.
     */
    public String getOriginalOrderId() {
        if (originalOrderId != null) {
            return originalOrderId;
        }
        return PreferenceStore.instance().getString("upsell_order_id", "");
    }

    /**
     * Reads only the stored name; a name that valueOf rejects yields null.
     */
    public ProductCheckoutManager.PRODUCT getLastProduct() {
        String productName = PreferenceStore.instance().getString("last_product", null);
        if (productName == null) {
            return null;
        }

        try {
            return ProductCheckoutManager.PRODUCT.valueOf(productName);
        } catch (Exception e) {
            return null;
        }
    }

    public void enterUpsellMode(String originalOrderId) {
        setOriginalOrderId(originalOrderId);
        setOrderPendingUpsell(true);
    }

    public void leaveUpsellMode() {
        AppLogger.debug(TAG, "leaveUpsellMode");
        setOrderPendingUpsell(false);
        setOriginalOrderId(null);
    }

    /**
     * True only while an order id is known and the pending flag stored by enterUpsellMode is still
     * set.
     */
    public boolean hasRemainPCUs() {
        return !TextUtils.isEmpty(getOriginalOrderId())
                && isOrderPendingUpsell();
    }

    /**
     * When no upsell is pending it sends nothing and never calls the callback; otherwise the
     * callback, not this method, receives the server's reply.
     */
    public void leaveUpsellModeAndNotifyServer(final UpsellCallback callback) {
        AppLogger.debug(TAG, "leaveUpsellModeAndNotifyServer");
        String originalOrderId = getOriginalOrderId();
        if(hasRemainPCUs()) {
            request_ResetPay(callback, originalOrderId);
        }
        AppLogger.debug("==================", "leaveUpsellModeAndNotifyServer");
    }

    /**
     * Calls preExecute before the request. Upsell mode is left and the account updated from
     * customerInfo only on success; on failure the pending state stays and afterExecute still runs
     * with the failure response.
     */
    public void request_ResetPay(final UpsellCallback callback, String orderId) {
        AppLogger.debug(TAG, "request_ResetPay");
        if (callback != null) {
            callback.preExecute();
        }
        PhotoBookAPI.getsInstance().noUpsellCheckout(orderId, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                leaveUpsellMode();

                JSONObject customerInfo = response.optJSONObject("customerInfo");
                Account.updateDirectly(customerInfo);

                if (callback != null) {
                    callback.afterExecute(response);
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                if (callback != null) {
                    callback.afterExecute(response);
                }
            }
        });
    }

    // upsell - post pcu choice
    public void postChoice(String choice) {
        // Sends a tracking event, then posts the choice to the server; the reply is only logged,
        // and nothing in this object changes.
        PurpleRainApp app = PurpleRainApp.getLastInstance();
        TrackerHelper.sendEvent(app, "PHOTOBOOK-PCU_ACTION", "CHOICE", choice, Long.valueOf(1L), false);
        PhotoBookAPI.getsInstance().updatePBPCUChoice(choice, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response != null && response.optBoolean("result")) {
                    AppLogger.debug("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    AppLogger.debug("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                AppLogger.debug("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }

    /**
     * This and the other book-item setters below throw NullPointerException when no item exists
     * for bookId, so setPhotoBookSizeAndCount must run first for that book.
     */
    public void addPhotoBookUpsellingData(String bookId, String upsellingData) {
        if (!bookItems.containsKey(bookId)) {
            throw new NullPointerException();
        }

        bookItems.get(bookId).putUpsellingData(upsellingData);
    }

    public void removePhotoBookUpsellingData(String bookId, String upsellingData) {
        if (!bookItems.containsKey(bookId)) {
            throw new NullPointerException();
        }

        bookItems.get(bookId).removeUpsellingData(upsellingData);
    }

    // result: selected or not selected
    public void setPhotoBookUpsellingResult(String bookId, String upsellingId, boolean isChecked) {
        if (!bookItems.containsKey(bookId)) {
            throw new NullPointerException();
        }

        bookItems.get(bookId).putUpsellingResult(upsellingId, isChecked);
    }

    /**
     * Stores the selected, selectable, disabled and modified flags for one upselling id on the
     * book's existing item.
     */
    public void setPhotoBookUpsellingFinalResult(String bookId, String upsellingId, boolean selected, boolean selectable, boolean disabled, boolean modified) {
        if (!bookItems.containsKey(bookId)) {
            throw new NullPointerException();
        }

        bookItems.get(bookId).putUpsellingFinalResult(upsellingId, selected, selectable, disabled, modified);
    }

}
