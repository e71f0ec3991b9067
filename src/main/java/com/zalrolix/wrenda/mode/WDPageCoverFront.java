package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.wrenda.tools.AppLogger;

import org.json.JSONObject;

/**
 * The front cover. New covers start on the default front cover template; a photo dropped on it
 * keeps it on a cover template (the social one for a social photo).
 */
public class WDPageCoverFront extends WDPageCover {
    private static final String TAG = WDPageCoverFront.class.getSimpleName();

    public static final Parcelable.Creator<WDPageCoverFront> CREATOR = new Parcelable.Creator<WDPageCoverFront>() {
        @Override
        public WDPageCoverFront createFromParcel(Parcel in) {
            return new WDPageCoverFront(in);
        }

        @Override
        public WDPageCoverFront[] newArray(int size) {
            return new WDPageCoverFront[size];
        }
    };

    /**
     * No fields of its own; WDPage reads the whole parcel.
     */
    public WDPageCoverFront(Parcel in) {
        super(in);
    }

    public WDPageCoverFront(JSONObject jsonObject, PhotoBook photoBook) {
        super(jsonObject, photoBook);
    }

    /**
     * Starts with the default front cover template when one exists; otherwise templateId keeps
     * its WDPage value.
     */
    public WDPageCoverFront() {
        super(PageType.CoverFront);
        LayoutTemplate layoutTemplate = LayoutTemplateManager.getInstance().getDefaultFrontCoverLayout();
        if (layoutTemplate != null) {
            templateId = layoutTemplate.getTemplateUID();
        }
    }

    @Override
    public LayoutTemplate getNormalTemplateByPhoto(CartItem photoItem) {
        if (photoItem == null) {
            AppLogger.e(TAG, "getNormalTemplateByPhoto--->photo==null");
            return null;
        }
        return LayoutTemplateManager.getInstance().getDefaultFrontCoverLayout();
    }

    @Override
    public LayoutTemplate getSocialTemplateByPhoto(CartItem photoItem) {
        if (photoItem == null) {
            AppLogger.e(TAG, "getSocialTemplateByPhoto--->photo==null");
            return null;
        }
        return LayoutTemplateManager.getInstance().getDefaultSocialFrontCoverLayout();
    }
}
