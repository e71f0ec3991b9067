/*
 * Represents a page of type AddPage as a WDPage subtype. It can be rebuilt from a parcel, built
 * from JSON with its owning PhotoBook, or created fresh with the default layout template, and it
 * picks no template from photos.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WDPageAddPage extends WDPage {
    private static final String TAG = WDPageAddPage.class.getSimpleName();

    public static final Parcelable.Creator<WDPageAddPage> CREATOR = new Parcelable.Creator<WDPageAddPage>() {
        @Override
        public WDPageAddPage createFromParcel(Parcel in) {
            return new WDPageAddPage(in);
        }

        @Override
        public WDPageAddPage[] newArray(int size) {
            return new WDPageAddPage[size];
        }
    };

    public WDPageAddPage(Parcel in) {
        super(in);
    }

    public WDPageAddPage(JSONObject jsonObject, PhotoBook photoBook) {
        super(jsonObject, photoBook);
    }

    public WDPageAddPage() {
        super(PageType.AddPage);
        // If no default template is available, templateId keeps the value set by the WDPage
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
