/*
 * Gives the shared PromoOverlayLogger behaviour the suffix "_fp", through one lazily created
 * instance.
 */
package com.zalrolix.wrenda.utilities.networking;

public class FpPromoManager extends PromoOverlayLogger {

    private static FpPromoManager instance = null;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public synchronized static FpPromoManager getInstance() {
        if (null == instance) {
            instance = new FpPromoManager();
        }

        return instance;
    }

    @Override
    protected String getSuffix() {
        return "_fp";
    }
}
