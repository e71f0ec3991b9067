/*
 * Models an inner page of a photo book. It reports whether a page still holds placeholder captions
 * and whether it has content. It also reports whether any caption is too long, by asking the
 * shared caption layout helper whether the text would be ellipsized. Captions on inner pages are
 * never centred.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;

import java.util.List;

import org.json.JSONObject;

public class WDPageInner extends WDPage {
    private static final String tag = WDPageInner.class.getSimpleName();

    /**
     * Rebuilds an inner page from a parcel through the parcel constructor.
     */
    public static final Parcelable.Creator<WDPageInner> CREATOR = new Parcelable.Creator<WDPageInner>() {
        @Override
        public WDPageInner createFromParcel(Parcel source) {
            return new WDPageInner(source);
        }

        @Override
        public WDPageInner[] newArray(int size) {
            return new WDPageInner[size];
        }
    };

    public WDPageInner(Parcel in) {
        super(in);
    }

    // constructor from layout info
    public WDPageInner(JSONObject layout, PhotoBook book) {
        super(layout, book);
    }

    public WDPageInner() {
        super(PageType.Page);
        LayoutTemplate t = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate();
        // A fresh inner page takes the default template when one exists.
        if (t != null)
            templateId = t.getTemplateUID();
    }

    @Override
    public boolean hasDefaultCaption() {
        boolean hasDefaultCaption = false;
        // Returns false straight away when no caption has been added.
        if (hasCaptionAdded()) {
            for (WDCaption caption : captions) {
                if(caption == null)
                    continue;
                // An empty or null caption counts as default, as does text matching the slot's
                // default text regardless of case.
                if(TextUtils.isEmpty(caption.getContent())){
                    hasDefaultCaption = true;
                    break;
                }
                if (caption != null && caption.getContent() != null && caption.getContent().equalsIgnoreCase(getDefaultCaptionText(getCaptionSlot(caption.getSlotName())))) {
                    hasDefaultCaption = true;
                    break;
                }
            }
        }
        return hasDefaultCaption;
    }

    @Override
    public boolean hasPhotoOrCaptionAdded() {
        // A text-only template counts as content even with no photos.
        return photos.size() > 0 || isTemplateTextOnly();
    }

    @Override
    public boolean hasExceededCaption() {
        List<WDCaption> captionList = getAllCaptions();

        // Stops at the first ellipsized caption.
        for (WDCaption caption : captionList) {
            if (isCaptionTooLong(caption)) {
                return true;
            }
        }
        return false;
    }

    private boolean isCaptionTooLong(WDCaption caption) {
        if (caption == null) {
            AppLogger.error(tag, "isCaptionTooLong--->caption == null!");
            return false;
        }
        String captionContent = caption.getContent();
        // The layout is computed for every caption, but an empty caption never counts as too long,
        // even when the layout reports it ellipsized.
        CaptionLayoutHelper.CaptionLayoutResult captionLayoutResult = CaptionLayoutHelper.getInstance().calcMultiLineCaptionParam(getParent(), this, caption, 0, 0, false);
        if (!TextUtils.isEmpty(captionContent) && captionLayoutResult.isEllipsized) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isPageInnerTemplateTextOnly() {
        return isTemplateTextOnly();
    }

    @Override
    public boolean isCaptionNeedToCenter() {
        // Inner pages never centre their captions.
        return false;
    }


}
