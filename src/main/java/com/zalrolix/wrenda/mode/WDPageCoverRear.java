/*
 * Models the rear cover page of a photo book. It extends the cover page with a rear-specific
 * default template, a rear background pattern, a stored raster colour and rear rules for caption
 * overflow. A new page picks its template once, in the no-argument constructor. Pages rebuilt from
 * a parcel or from JSON rely on the superclass to restore their state. hasExceededCaption measures
 * each caption in one of two ways, depending on the slot's caption type.
 */
package com.zalrolix.wrenda.mode;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec.BackgroundType;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.Theme;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextLayout;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WDPageCoverRear extends WDPageCover {
    private static final String tag = WDPageCoverRear.class.getSimpleName();


    /**
     * Rebuilds a rear cover from a parcel through the parcel constructor.
     */
    public static final Parcelable.Creator<WDPageCoverRear> CREATOR = new Parcelable.Creator<WDPageCoverRear>() {
        @Override
        public WDPageCoverRear createFromParcel(Parcel source) {
            return new WDPageCoverRear(source);
        }

        @Override
        public WDPageCoverRear[] newArray(int size) {
            return new WDPageCoverRear[size];
        }
    };

    public WDPageCoverRear(Parcel in) {
        super(in);
    }

    // constructor from layout info
    public WDPageCoverRear(JSONObject layout, PhotoBook book) {
        super(layout, book);
    }

    public WDPageCoverRear() {
        // Leaves templateId unset if neither lookup yields a template.
        super(PageType.CoverRear);
        // use the first rear template whose id doesn't start with "99999", else the default rear template
        List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(2, 1, layout);
        LayoutTemplate lt = null;
        if (templates != null && templates.size() > 0){
            for (LayoutTemplate layoutTemplate : templates) {
                // Templates with a null id are skipped as well as those with the prefix.
                if (layoutTemplate.getTemplateUID() != null &&
                        !layoutTemplate.getTemplateUID().startsWith("99999")) {
                    lt = layoutTemplate;
                    break;
                }
            }
        }
        if(lt == null){
            lt = LayoutTemplateManager.getInstance().getRearLayoutTemplate();
        }
        if (lt != null)
            templateId = lt.getTemplateUID();
    }

    @Override
    public void updateOppositeLayoutModeSlotData(PhotoSlot slot) {
        // Single-slot rear covers have no opposite-layout slot data to update, so only multi-slot
        // ones delegate.
        if (!isMultiSlot()) {
            return;
        }
        super.updateOppositeLayoutModeSlotData(slot);
    }

    @Override
    public void updatePhotoEditHelperFitInit(PhotoSlot photoSlot, WDPhoto wdPhoto, WDPageEditHelper photoEditHelper) {
        // Both guards log and return without touching the helper.
        if (photoSlot == null) {
            AppLogger.error(tag, "setWDPhotoFitInit--->photoSlot==null!");
            return;
        }
        if (photoEditHelper == null) {
            AppLogger.error(tag, "setWDPhotoFitInit--->photoEditHelper==null!");
            return;
        }

        // The fit_init value is copied only when the photo and its edit info both exist; otherwise
        // the helper keeps whatever fit setting it had.
        if (wdPhoto != null && wdPhoto.getEditInfo() != null) {
            photoEditHelper.setFitInit(wdPhoto.getEditInfo().fit_init);
        }
    }

    @Override
    public boolean hasPhotoOrCaptionAdded() {
        Boolean hasPhotoOrCaptionAdded;
        LayoutTemplate lt = getLayoutTemplate();
        // A text-only template counts as filled even with zero photos, so the page is never
        // reported empty.
        if(lt != null && getLayoutTemplate().isTextOnlyTemplate()) {
            hasPhotoOrCaptionAdded = true;
        } else {
            hasPhotoOrCaptionAdded = photos.size() > 0;
        }
        return hasPhotoOrCaptionAdded;
    }

    @Override
    public boolean hasExceededCaption() {
        boolean exceededCaptionShow = false;
        // Only captions whose slot is missing, Normal or Comments are kept; other caption types
        // are never measured.
        ArrayList<WDCaption> validCaptions = new ArrayList<>();
        List<WDCaption> captionList = getAllSortedCaptions();
        for (WDCaption caption : captionList) {
            CaptionSlot captionSlot = getCaptionSlot(caption.getSlotName());
            if (captionSlot == null || captionSlot.captionType == CaptionSlot.CaptionType.Normal ||
                    captionSlot.captionType == CaptionSlot.CaptionType.Comments){
                validCaptions.add(caption);
            }
        }

        for (int i = 0; i < validCaptions.size(); i++) {

            WDCaption caption = validCaptions.get(i);
            CaptionSlot slot = getCaptionSlot(caption.getSlotName());
            // A caption whose slot lookup returns null passes the filter but is not measured here.
            if (slot != null) {
                if(slot.captionType == CaptionSlot.CaptionType.Comments){
                    //comment style caption
                    int maxWidth = (int) caption.getLineBreaks_CaptionWidth();
                    float lineSpace = caption.getLineBreaks_CaptionLineSpace();
                    int maxlineCount = caption.getLineBreaks_CaptionMaxLineCount();
                    TextPaint textPaint = CaptionTextLayout.initCommentsTextPaint(caption.getLineBreaks_CaptionFontSize(), CaptionTextLayout.initCaptionTracking(this, slot.imagePath));
                    String captionContent = caption.getContent();
                    if (!TextUtils.isEmpty(captionContent)) {
                        CaptionTextLayout.CommentsResult commentsResult = CaptionTextLayout.validateComments(captionContent, textPaint, maxWidth, maxlineCount, lineSpace);
                        // Overflow means the fitted text came back shorter than the input: for
                        // example, 120 characters in and 95 out gives true.
                        if (commentsResult != null && commentsResult.text != null && captionContent.length() > commentsResult.text.length()) {
                            exceededCaptionShow = true;
                        }
                    }
                    // the check ends at the first comments caption
                    break;
                }else{
                    String captionContent = caption.getContent();
                    if (!TextUtils.isEmpty(captionContent)) {
                        // Normal captions are fitted against the full screen size; the first one
                        // that gets truncated ends the loop with true.
                        CaptionTextLayout.FitResult fitResult =  refreshCaptionFontSize(slot, captionContent);
                        if(fitResult != null && fitResult.text != null && captionContent.length() > fitResult.text.length()){
                            exceededCaptionShow = true;
                            break;
                        }
                    }
                }
            }
        }
        return exceededCaptionShow;
    }

    private CaptionTextLayout.FitResult refreshCaptionFontSize(CaptionSlot slot, String editText) {
        if (slot == null || editText == null) {
            AppLogger.error(tag, "refreshCaptionFontSize--->slot==null || editText==null!");
            return null;
        }

        // Builds a throwaway layout with no page view, using the current display's width and
        // height as the page bounds.
        CaptionTextLayout textLayout = new CaptionTextLayout();
        WindowManager wm = (WindowManager) PurpleRainApp.getLastInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        int width = wm.getDefaultDisplay().getWidth();

        int height = wm.getDefaultDisplay().getHeight();
        textLayout.slotKey = slot.imagePath;
        textLayout.pageView = null;
        textLayout.page = this;
        textLayout.textContent = editText;
        // Font size is fixed only when the page type is CoverFront; otherwise the layout may
        // shrink the font before it truncates.
        textLayout.fixedFontSize = getPageType() == PageType.CoverFront;
        textLayout.pageBounds = new RectF(0, 0, width, height);
        textLayout.needsRelayout = true;

        return textLayout.run();
    }

    @Override
    public PatternBackground getPattern() {
        // Without a parent book there is no rear pattern name to look up.
        if (parentBook == null)
            return null;

        return DeveloperPreferences.getPatternByName(parentBook.getBgPatternNameRearCover());
    }

    @Override
    public String getPatternFile() {
        PatternBackground pt = getPattern();
        // Stays null when no pattern is found.
        String f = null;
        if (pt != null)
            f = pt.getPatternBackFile();
        return f;
    }

    @Override
    public String getRasterColorForNoCaptionTemplate() {
        return rasterColorNoCaptionTemplate;
    }

    @Override
    public void setRasterColorForNoCaptionTemplate(int color) {
        try{
            // The colour int is stored as a hex string; if the conversion throws, the field is
            // cleared to null instead.
            rasterColorNoCaptionTemplate = DeviceUtils.hexStringForColor(color);
        }catch(Exception e){
            e.printStackTrace();
            rasterColorNoCaptionTemplate = null;
        }
    }

    @Override
    public boolean isPageInnerTemplateTextOnly() {
        return isTemplateTextOnly();
    }

    @Override
    public LayoutTemplate getNormalTemplateByPhoto(CartItem pt) {
        // Rear covers offer no photo-based normal template suggestion.
        return null;
    }

    @Override
    public LayoutTemplate getSocialTemplateByPhoto(CartItem pt) {
        // Rear covers offer no photo-based social template suggestion.
        return null;
    }
}
