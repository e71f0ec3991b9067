/*
 * Represents a page of type CoverFrontBack as a WDPage subtype. It can be rebuilt from a parcel,
 * built from JSON with its owning PhotoBook, or created fresh with the default layout template,
 * and it selects no template from photos.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WDPageCoverFrontBack extends WDPage {
    private static final String TAG = WDPageCoverFrontBack.class.getSimpleName();

    public static final Parcelable.Creator<WDPageCoverFrontBack> CREATOR = new Parcelable.Creator<WDPageCoverFrontBack>() {
        @Override
        public WDPageCoverFrontBack createFromParcel(Parcel in) {
            return new WDPageCoverFrontBack(in);
        }

        @Override
        public WDPageCoverFrontBack[] newArray(int size) {
            return new WDPageCoverFrontBack[size];
        }
    };

    public WDPageCoverFrontBack(Parcel in) {
        super(in);
    }

    public WDPageCoverFrontBack(JSONObject jsonObject, PhotoBook photoBook) {
        super(jsonObject, photoBook);
    }


    public WDPageCoverFrontBack() {
        super(PageType.CoverFrontBack);
        // When the manager has no default template, templateId keeps the value from the WDPage
        // constructor.
        LayoutTemplate layoutTemplate = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate();
        if (layoutTemplate != null) {
            templateId = layoutTemplate.getTemplateUID();
        }
    }

    @Override
    public LayoutTemplate getNormalTemplateByPhoto(CartItem photoItem) {
        return null;
    }

    @Override
    public LayoutTemplate getSocialTemplateByPhoto(CartItem photoItem) {
        return null;
    }
}
