/*
 * Works out photo book prices from static price tables keyed by a print type's value string. Each
 * public getter picks a table through getPriceTableEntry. That method chooses among a promo
 * overlay table, the free table and the no-free table from the overlay state, any deep link or
 * notification promo code, login, the account's free count and the book's place in the cart.
 * doGetPrintBookPrice then finds the page-range row for the type and computes the charge. The
 * three table fields and lastPriceObj are shared static state, and the chosen table must be set
 * before any price call, since the entry is dereferenced without a null check.
 */
package com.zalrolix.wrenda.info;

import android.text.TextUtils;

import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBook.PrintType;
import com.zalrolix.wrenda.utilities.networking.NotificationPromoController;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class  Price {
    static String kEntryPrice = "price";
    static String kEntryAdvertise = "advertise";
    static String kEntryAdvertiseIcon = "advertise_icon";
    static String kEntryAdvertiseUrl = "advertise_url";
    static String kEntryCaption = "caption";
    static String kEntryMin = "lowNum";
    static String kEntryMax = "highNum";
    public static String kPriceTableNoFree = "priceTable_pb_nofree57";
    public static String kPriceTableFree = "priceTable_pb_free57";
    public static String kPriceTable = "priceTable";

    /**
     * Tables chosen by getPriceTableEntry: Free when the book falls within the account's free
     * count or isForceFree is set, NoFree otherwise, and tblBasicPrice as the starting and
     * original-price table.
     */
    public static PriceTableEntry tblBasicPriceFree;
    public static PriceTableEntry tblBasicPriceNoFree;
    public static PriceTableEntry tblBasicPrice;

    public static String kPrintType5x7Hard = "pb_5x7hard_g";
    public static String kPrintType5x7Soft = "pb_5x7soft_g";
    public static String kPrintType8x11Hard = "pb_8x11hard_g";
    public static String kPrintType8x11Flat = "pb_8x11flat_g";
    public static String kPrintType8x11UltraFlat = "pb_8x11ultraflat_g";

    static String kEntryFree = "freeNum";
    static String kItems = "items";

    /**
     * JSON set through setLastPriceObj; in the IN region the promo overlay table is looked up in
     * it instead of in DeveloperPreferences' last request object.
     */
    private static JSONObject lastPriceObj;

    /**
     * Reads from whatever table the current cart and promo state select; returns null when the
     * caption map has no entry for the type.
     */
    public static String getPrintBookCaption(PhotoBook photoBook, PrintType type) {
        PriceTableEntry entry = getPriceTableEntry(photoBook, false, false);
        return entry.captionMap.get(type.getValue());
    }

    /**
     * The map's Boolean is unboxed on return, so a type with no advertise entry throws
     * NullPointerException instead of returning false.
     */
    public static boolean getPrintBookAdvertise(PhotoBook photoBook, PrintType type) {
        PriceTableEntry entry = getPriceTableEntry(photoBook, false, false);
        return entry.advertiseTable.get(type.getValue());
    }

    public static String getPrintBookAdvertiseIcon(PhotoBook photoBook, PrintType type) {
        PriceTableEntry entry = getPriceTableEntry(photoBook, false, false);
        return entry.advertiseIconTable.get(type.getValue());
    }

    /**
     * Unlike the caption and icon getters, this checks the entry and its URL map for null and
     * returns null in that case.
     */
    public static String getPrintBookAdvertiseUrl(PhotoBook photoBook, PrintType type) {
        PriceTableEntry entry = getPriceTableEntry(photoBook, false, false);

        if (entry != null && entry.advertiseUrlTable != null) {
            return entry.advertiseUrlTable.get(type.getValue());
        }

        return null;

    }

    /**
     * The price is the matching page-range row's price times the pages beyond that row's free
     * count. When the type has no rows, or no row covers the page count, the result is 0. Example:
     * row min 20, max 40, free 20, price 0.5 with 30 pages gives (30 - 20) * 0.5 = 5.0.
     */
    private static float doGetPrintBookPrice(PriceTableEntry priceTableEntry , PhotoBook photoBook, PrintType type, int nPageCount, boolean isOriginalPrice, boolean isForceFree) {
        float nResult = 0;

        Float extraPrice = priceTableEntry.extraPagePrice.get(type.getValue());
        ArrayList<PrintPriceEntry> entries = priceTableEntry.priceTable.get(type.getValue());

        if (entries != null) {
            // Rows are not assumed to be disjoint: each matching row overwrites nResult, so the
            // last matching row in list order decides the price.
            for (PrintPriceEntry entry: entries) {
                if (nPageCount >= entry.min && nPageCount <= entry.max) {
                    nResult = (nPageCount - entry.free) * entry.price;
                }
            }
        }

        float extraPrice2 = extraPrice == null ? 0 : extraPrice * 0 * nPageCount;

        return nResult + extraPrice2;
    }

    private static float getPrintBookPrice(PhotoBook photoBook, PrintType type, int nPageCount, boolean isOriginalPrice, boolean isForceFree) {
        PriceTableEntry priceTableEntry = getPriceTableEntry(photoBook, isOriginalPrice, isForceFree);
        return doGetPrintBookPrice(priceTableEntry, photoBook, type, nPageCount, isOriginalPrice, isForceFree);
    }

    /**
     * With isOriginalPrice true, the promo and free logic is skipped and tblBasicPrice is returned
     * unchanged.
     */
    private static PriceTableEntry getPriceTableEntry(PhotoBook photoBook, boolean isOriginalPrice, boolean isForceFree) {
        PriceTableEntry tblBasicPrice = Price.tblBasicPrice;
        //对首次下单或者重复下单进行判断，取free或noFree价格
        if (!isOriginalPrice) {
            boolean bApplyPromoOverlayPrice = false;

            // The overlay price applies only when all of these hold: the current overlay is
            // active, it has not been applied yet, it has not been applied in this launch, its
            // upgrade type parses to a PrintType, and its table key resolves to a table.
            if (PromoOverlayController.getCurrentPromoOverlay().isActiveForApply() &&
                            !PromoOverlayController.getCurrentPromoOverlay().hasAppliedCurrentPromoOverlay()
                    && !PromoOverlayController.getCurrentPromoOverlay().hasAppliedPromoOverlayOnCurrentLaunch()) {

                if (PhotoBook.PrintType.fromString(PromoOverlayController.getCurrentPromoOverlay().getUpgate()) != null) {
                    String strTable = PromoOverlayController.getCurrentPromoOverlay().getPriceTableKey();
                    if (!TextUtils.isEmpty(strTable)) {
                        PriceTableEntry priceTableEntry;
                        if (RegionHelper.isIN()) {
                            priceTableEntry = DeveloperPreferences.getPriceTable(strTable, lastPriceObj);
                        } else {
                            priceTableEntry = DeveloperPreferences.getPriceTable(strTable, DeveloperPreferences.getLastRequestJsonObject());
                        }
                        if (priceTableEntry != null) {
                            bApplyPromoOverlayPrice = true;
                            PhotoBook firstPhotoBook = PBCart.getInstance().getFirstPhotoBook(true);
                            // The overlay table goes to the cart's first book, to any book when
                            // the cart has no first book, or to any book when isForceFree is set.
                            // Every other book gets the no-free table.
                            if (firstPhotoBook == null || firstPhotoBook.getUUID().equals(photoBook.getUUID()) || isForceFree) {
                                //首次下单价格
                                tblBasicPrice = priceTableEntry;
                            } else {
                                //再次下单
                                tblBasicPrice = tblBasicPriceNoFree;
                            }
                        }
                    }
                }
            }

            // An active deep link or notification promo code cancels the overlay price. The free
            // or no-free choice below then replaces whatever the overlay branch picked.
            if (DeepLinkController.sharedController().hasActiveDeepLink() ||
                    NotificationPromoController.sharedController().hasActivePromoCode()) {
                bApplyPromoOverlayPrice = false;
            }
            //如果没使用Promocode，则免费取tblBasicPriceFree,不免费取tblBasicPriceNoFree
            if (!bApplyPromoOverlayPrice) {
                if (Account.hasLogin()) {
                    int nTotalPBNum = Account.getPBFreeCount();

                    boolean bIsPromoApplied = false;

                    // The book is free when its UUID is among the first nTotalPBNum cart items, or
                    // when the cart holds fewer items than the free count. Example: with free
                    // count 2 and cart [A, B, C], A and B are free and C is not. With cart [A],
                    // any other book is free because index 1 runs past the list.
                    if (nTotalPBNum != 0) {
                        List<PBCart.BookItem> bookItems = PBCart.getInstance().getBookItemList();

                        for (int i = 0; i < nTotalPBNum; i++) {
                            if (i < bookItems.size()) {
                                String strID = photoBook.getUUID();
                                if (bookItems.get(i).getBookId().equals(strID)) {
                                    bIsPromoApplied = true;
                                    break;
                                }
                            } else {
                                bIsPromoApplied = true;
                                break;
                            }
                        }

                        tblBasicPrice = bIsPromoApplied ? tblBasicPriceFree : tblBasicPriceNoFree;
                    } else {
                        tblBasicPrice = tblBasicPriceNoFree;
                    }
                } else {
                    tblBasicPrice = tblBasicPriceNoFree;
                }

                // isForceFree overrides the login and cart checks and selects the free table here.
                if (isForceFree) {
                    tblBasicPrice = tblBasicPriceFree;
                }
            }
        }
        return tblBasicPrice;
    }

    /**
     * Repeats the free-count test from getPriceTableEntry for a bare book id, with no promo
     * overlay, deep link or force-free handling. Returns false when logged out or when the free
     * count is 0.
     */
    public static boolean isBookMonthFree(String strBookId) {
        if (Account.hasLogin()) {
            int nTotalPBNum = Account.getPBFreeCount();
            boolean bIsPromoApplied = false;

            if (nTotalPBNum != 0) {
                List<PBCart.BookItem> bookItems = PBCart.getInstance().getBookItemList();

                for (int i = 0; i < nTotalPBNum; i++) {
                    if (i < bookItems.size()) {
                        String strID = strBookId;
                        if (bookItems.get(i).getBookId().equals(strID)) {
                            bIsPromoApplied = true;
                            break;
                        }
                    } else {
                        bIsPromoApplied = true;
                        break;
                    }
                }
                return bIsPromoApplied;
            }
        }
        return false;
    }

    /**
     * Prices against the no-free table directly, whatever the promo or free state.
     */
    public static float getPrintBookNoFreePrice(PhotoBook photoBook, PrintType type, int nPageCount) {
        return doGetPrintBookPrice(tblBasicPriceNoFree, photoBook, type, nPageCount, false, false);
    }


    public static float getPrintBookPrice(PhotoBook photoBook, PrintType type, int nPageCount) {
        return getPrintBookPrice(photoBook, type, nPageCount, false, false);
    }

    /**
     * Prices with isForceFree set, so a free or overlay table is used. Any result at or below
     * 0.0001 counts as free, which allows for float rounding.
     */
    public static boolean isFreeBook(PhotoBook photoBook, PrintType type, int nPageCount) {
        boolean bFree = false;

        final float precision = 0.0001f;
        float fCurrentPrice = getPrintBookPrice(photoBook, type, nPageCount, false, true);
        if (fCurrentPrice <= precision) {
            bFree = true;
        }

        return bFree;
    }

    /**
     * Uses tblBasicPrice as is, because getPriceTableEntry skips every promo and free check when
     * isOriginalPrice is true.
     */
    public static float getPrintBookOriginalPrice(PhotoBook photoBook, PrintType type, int nPageCount) {
        return getPrintBookPrice(photoBook, type, nPageCount, true, false);
    }

    public static JSONObject getLastPriceObj() {
        return lastPriceObj;
    }

    public static void setLastPriceObj(JSONObject lastPriceObj) {
        Price.lastPriceObj = lastPriceObj;
    }
}
