/*
 * Routes promo logging calls to logger singletons according to region and a LogType selector. When
 * RegionHelper.isIN() is true, FP goes to FpPromoManager, PB goes to PbPromoPersistence, and BOTH
 * goes to each in turn with FP first. In any other region, every call goes to
 * DefaultPromoPersistence and the type argument is ignored. The dispatcher keeps no state of its
 * own beyond its lazily created instance, so each call's effect depends only on its arguments and
 * the region check at that moment.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.RegionHelper;

import org.json.JSONObject;

public class LogDispatcher {
    private static LogDispatcher instance;

    /**
     * Synchronized so that concurrent first calls still create a single dispatcher.
     */
    public static synchronized LogDispatcher getInstance() {
        if (instance == null)
            instance = new LogDispatcher();
        return instance;
    }

    private LogDispatcher() {

    }

    public enum CustomerType {FIRST_LAUNCH, NEW_CUSTOMER, RETURN_CUSTOMER}

    public enum FlowStep {
        /**
         * Each step carries a numeric code from 0 to 6 in declaration order, e.g. SHOPPING_CART
         * holds 5.
         */
        HOME(0), SELECT_PHOTO(1), SELECT_SIZE(2), EDIT_ADDRESS(3), REVIEW_ADDRESS(4), SHOPPING_CART(5), CHOOSE_BOOK(6);
        private int code = 0;

        private FlowStep(int c) {
            code = c;
        }
    }

    /**
     * Chooses the target store inside the IN region: FP, PB, or BOTH for writes that go to both.
     */
    public enum LogType {
        PB, FP, BOTH
    }

    /**
     * Only FP is tested here, so in the IN region both PB and BOTH return the PB store's info. For
     * example, getLoggingInfo(BOTH) yields PbPromoPersistence's object, never a merge. Outside IN,
     * the default store answers for any type.
     */
    public JSONObject getLoggingInfo(LogType type) {
        if (RegionHelper.isIN()) {
            if (type == LogType.FP) {
                return FpPromoManager.getInstance().getLoggingInfo();
            } else {
                return PbPromoPersistence.getInstance().getLoggingInfo();
            }
        } else {
            return DefaultPromoPersistence.getInstance().getLoggingInfo();
        }
    }

    /**
     * All arguments are forwarded unchanged. The two independent ifs let BOTH write to the FP
     * store first and then to the PB store.
     */
    public void setLoggingInfo(LogType type, boolean displayed, long time, long duration, int maxOpenTimes, String failedReason, CustomerType customer, FlowStep flowStep, JSONObject item, Boolean startedCheckOut, Boolean productSelected, Boolean addedToBasket, Boolean triggeredByManually) {
        if (RegionHelper.isIN()) {
            if (type == LogType.FP || type == LogType.BOTH)
                FpPromoManager.getInstance().setLoggingInfo(displayed, time, duration, maxOpenTimes, failedReason, customer, flowStep, item, startedCheckOut, productSelected, addedToBasket, triggeredByManually);
            if (type == LogType.PB || type == LogType.BOTH)
                PbPromoPersistence.getInstance().setLoggingInfo(displayed, time, duration, maxOpenTimes, failedReason, customer, flowStep, item, startedCheckOut, productSelected, addedToBasket, triggeredByManually);
        } else {
            DefaultPromoPersistence.getInstance().setLoggingInfo(displayed, time, duration, maxOpenTimes, failedReason, customer, flowStep, item, startedCheckOut, productSelected, addedToBasket, triggeredByManually);
        }
    }

    /**
     * Same routing as setLoggingInfo: BOTH clears both IN stores, FP before PB.
     */
    public void removeLoggingInfo(LogType type) {
        if (RegionHelper.isIN()) {
            if (type == LogType.FP || type == LogType.BOTH)
                FpPromoManager.getInstance().removeLoggingInfo();
            if (type == LogType.PB || type == LogType.BOTH)
                PbPromoPersistence.getInstance().removeLoggingInfo();
        } else {
            DefaultPromoPersistence.getInstance().removeLoggingInfo();
        }
    }

    /**
     * The flag value is passed through as-is to each selected store.
     */
    public void setRequestedFlag(int requestedFlag, LogType type) {
        if (RegionHelper.isIN()) {
            if (type == LogType.FP || type == LogType.BOTH)
                FpPromoManager.getInstance().setRequestedFlag(requestedFlag);
            if (type == LogType.PB || type == LogType.BOTH)
                PbPromoPersistence.getInstance().setRequestedFlag(requestedFlag);
        } else {
            DefaultPromoPersistence.getInstance().setRequestedFlag(requestedFlag);
        }
    }

    /**
     * With BOTH, the same response object is handed to both IN stores.
     */
    public void setServerResponse(JSONObject response, LogType type) {
        if (RegionHelper.isIN()) {
            if (type == LogType.FP || type == LogType.BOTH)
                FpPromoManager.getInstance().setServerResponse(response);
            if (type == LogType.PB || type == LogType.BOTH)
                PbPromoPersistence.getInstance().setServerResponse(response);
        } else {
            DefaultPromoPersistence.getInstance().setServerResponse(response);
        }
    }

    /**
     * Forwards the flag and message together so each selected store records them as one failure.
     */
    public void setRequestedFailedReason(int requestedFlag, String errMsg, LogType type) {
        if (RegionHelper.isIN()) {
            if (type == LogType.FP || type == LogType.BOTH)
                FpPromoManager.getInstance().setRequestedFailedReason(requestedFlag, errMsg);
            if (type == LogType.PB || type == LogType.BOTH)
                PbPromoPersistence.getInstance().setRequestedFailedReason(requestedFlag, errMsg);
        } else {
            DefaultPromoPersistence.getInstance().setRequestedFailedReason(requestedFlag, errMsg);
        }
    }

    /**
     * Adds one key/value entry to each selected store. With BOTH, the same pair lands in both IN
     * stores.
     */
    public void addLog(String key, String value, LogType type) {
        if (RegionHelper.isIN()) {
            if (type == LogType.FP || type == LogType.BOTH)
                FpPromoManager.getInstance().addLog(key, value);
            if (type == LogType.PB || type == LogType.BOTH)
                PbPromoPersistence.getInstance().addLog(key, value);
        } else {
            DefaultPromoPersistence.getInstance().addLog(key, value);
        }
    }
}
