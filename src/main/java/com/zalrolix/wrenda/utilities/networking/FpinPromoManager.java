/*
 * Eagerly created singleton of AbstractPromoOverlay. It logs under LogType.FP, stores its data
 * with the "_fpin" suffix and decides from the account whether the promo applies.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.info.Account;

public class FpinPromoManager extends AbstractPromoOverlay {

    private static FpinPromoManager instance = new FpinPromoManager();

    public static FpinPromoManager getInstance() {
        return instance;
    }

    @Override
    public LogDispatcher.LogType getLogType() {
        return LogDispatcher.LogType.FP;
    }

    @Override
    protected boolean isPromoValidForCurrentUser() {
        // False only for a returning FPIN user shown a new-user overlay. Every other combination
        // returns true.
        return !Account.isFPINReturningUser() || !isNewUserPromoOverlay();
    }

    @Override
    protected String getPersistDataKeySuffix() {
        return "_fpin";
    }
}
