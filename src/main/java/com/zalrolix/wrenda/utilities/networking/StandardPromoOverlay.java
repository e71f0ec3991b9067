/*
 * Eagerly created default promo overlay singleton that logs under LogType.PB with no key suffix.
 * It rejects new-user overlays for returning users.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.info.Account;

public class StandardPromoOverlay extends AbstractPromoOverlay {


    private static StandardPromoOverlay instance = new StandardPromoOverlay();

    public static StandardPromoOverlay getInstance() {
        return instance;
    }

    /**
     * Invalid only when Account.isReturningUser() and isNewUserPromoOverlay() are both true; every
     * other combination passes.
     */
    @Override
    protected boolean isPromoValidForCurrentUser() {
        if (Account.isReturningUser() && isNewUserPromoOverlay())
            return false;
        return true;
    }

    @Override
    public LogDispatcher.LogType getLogType() {
        return LogDispatcher.LogType.PB;
    }

    @Override
    protected String getPersistDataKeySuffix() {
        return "";
    }
}
