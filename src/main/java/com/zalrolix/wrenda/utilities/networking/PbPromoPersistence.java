/*
 * Lazily created singleton of the promo logging store whose getSuffix override returns "_pb";
 * LogDispatcher uses it for PB logging in the IN region.
 */
package com.zalrolix.wrenda.utilities.networking;

public class PbPromoPersistence extends PromoOverlayLogger {
    private static PbPromoPersistence instance;
    public static synchronized PbPromoPersistence getInstance(){
        if (instance == null){
            instance = new PbPromoPersistence();
        }
        return instance;
    }
    @Override
    protected String getSuffix() {
        return "_pb";
    }
}
