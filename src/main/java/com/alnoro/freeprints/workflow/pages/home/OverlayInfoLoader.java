/*
 * Supplies a promo overlay dialog with the address of the static page overlay_info_new.php, built
 * by Preference.urlForStaticPage; the constructor casts its context, so it needs an Activity.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Activity;
import android.content.Context;

import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;

public class OverlayInfoLoader extends PromoOverlayDialog {

    private Context context;

    public OverlayInfoLoader(Context context, boolean fullscreen) {
        super((Activity)context, fullscreen);
        this.context = context;
    }

    @Override
    protected String getUrl() {
        return Preference.urlForStaticPage("overlay_info_new.php");
    }
}
