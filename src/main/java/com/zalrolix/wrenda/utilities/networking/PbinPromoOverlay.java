/*
 * Eagerly created promo overlay singleton that logs under LogType.PB and persists its data with
 * the "_pbin" key suffix. It rejects new-user overlays for PBIN returning users.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.info.Account;

public class PbinPromoOverlay extends AbstractPromoOverlay {


    private static PbinPromoOverlay instance = new PbinPromoOverlay();

    public static PbinPromoOverlay getInstance() {
        return instance;
    }

    @Override
    public LogDispatcher.LogType getLogType() {
        return LogDispatcher.LogType.PB;
    }

    /**
     * Invalid only when Account.isPBINReturningUser() and isNewUserPromoOverlay() are both true;
     * every other combination passes.
     */
    @Override
    protected boolean isPromoValidForCurrentUser() {
        if(Account.isPBINReturningUser() && isNewUserPromoOverlay())
            return false;
        return true;
    }

    @Override
    protected String getPersistDataKeySuffix() {
        return "_pbin";
    }
}
