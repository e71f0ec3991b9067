/*
 * Lazily created singleton of the promo logging store whose getSuffix override returns an empty
 * string; LogDispatcher uses it outside the IN region.
 */
package com.zalrolix.wrenda.utilities.networking;

public class DefaultPromoPersistence extends PromoOverlayLogger {
    private static DefaultPromoPersistence instance;
    public static synchronized DefaultPromoPersistence getInstance(){
        if (instance == null){
            instance = new DefaultPromoPersistence();
        }
        return instance;
    }
    @Override
    protected String getSuffix() {
        return "";
    }
}
