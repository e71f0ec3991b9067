/*
 * Models the back face of the rear cover. It can be restored from a parcel or from JSON layout
 * data. When created fresh, it uses the manager's default layout template. It never suggests a
 * template based on a photo.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WDPageCoverRearBack extends WDPage {
    private static final String tag = WDPageCoverRearBack.class.getSimpleName();

    /**
     * Rebuilds the page from a parcel through the parcel constructor.
     */
    public static final Parcelable.Creator<WDPageCoverRearBack> CREATOR = new Parcelable.Creator<WDPageCoverRearBack>() {
        @Override
        public WDPageCoverRearBack createFromParcel(Parcel source) {
            return new WDPageCoverRearBack(source);
        }

        @Override
        public WDPageCoverRearBack[] newArray(int size) {
            return new WDPageCoverRearBack[size];
        }
    };

    public WDPageCoverRearBack(Parcel in) {
        super(in);
    }

    // constructor from layout info
    public WDPageCoverRearBack(JSONObject layout, PhotoBook book) {
        super(layout, book);
    }

    public WDPageCoverRearBack() {
        super(PageType.CoverRearBack);
        LayoutTemplate lt = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate();
        // If no default template exists, templateId keeps its inherited value.
        if (lt != null)
            templateId = lt.getTemplateUID();
    }

    @Override
    public LayoutTemplate getNormalTemplateByPhoto(CartItem pt) {
        // Both photo-based lookups return null for this page type.
        return null;
    }

    @Override
    public LayoutTemplate getSocialTemplateByPhoto(CartItem pt) {
        return null;
    }
}
