/*
 * Models one page of a photo book: its page type, layout template and mode, the photos and
 * captions bound to the template's slots, per-page adjusted photo slots, caption caches and
 * remembered caption colors. A page is filled from JSON by load and written back by
 * exportJSONObject, and duplicated through the Parcel constructor and writeToParcel, which must
 * keep the same field order. Most queries go through getLayoutTemplate, which resolves templateId
 * through LayoutTemplateManager, and through the parent PhotoBook, which supplies background, page
 * index and dimension data; doSave persists by saving that whole book. Photo placement combines
 * template slots, slots converted between normal and bleed modes, bleed insets from
 * generateBleeding and a face-detection pass that can move photos away from text rasters.
 */
package com.zalrolix.wrenda.mode;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.Theme;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of all page kinds: the static alloc methods choose the concrete subclass from a PageType or
 * from JSON, and allocWDPageByCopy passes the matching CREATOR so a copy keeps its subclass.
 */
public class WDPage implements Parcelable {
    /**
     * Constant names are written to JSON with name() and read back with valueOf, so renaming one
     * breaks loading of saved pages; ordinals go into the Parcel, so writer and reader must share
     * the same order.
     */
    public enum PageType{
        CoverFront, CoverFrontBack, Page, CoverRearBack, CoverRear, AddPage
    }

    /**
     * The ordinal of SlotTypePhoto is exported as each layoutData entry's slotType, so reordering
     * the constants changes the stored number.
     */
    public static enum SlotType {
        SlotTypeText,
        SlotTypePhoto,
        SlotTypeGraphic
    }

    /**
     * Each mode's string is what JSON stores under layout and what makeLayoutSlotKey appends to
     * slot names; the four strings are distinct and none contains another, which exportJSONObject
     * relies on when it filters keys with contains.
     */
    public enum LayoutMode {
        ModeDefault("normal_nocap"),      // normal, no caption
        ModeDefaultCP("normal_cap"),      // normal, with caption
        ModeEnlarge("bleed_nocap"),       // bleeding, no caption
        ModeEnlargeCP("bleed_cap");       // bleeding, with caption
        private LayoutMode(String v) { value = v; }
        private String value;
        public String getValue() { return value; }
        /**
         * Matches case-insensitively against the stored strings, so "BLEED_CAP" gives
         * ModeEnlargeCP; a null or unknown string returns null, and load keeps that null as the
         * page layout.
         */
        public static LayoutMode fromString(String layout) {
            LayoutMode ret = null;
            if (layout != null) {
                for (LayoutMode m : LayoutMode.values()) {
                    if (layout.equalsIgnoreCase(m.value)) {
                        ret = m;
                        break;
                    }
                }
            }
            return ret;
        }

        /**
         * Maps a mode to its caption variant while keeping the normal or bleed choice: ModeEnlarge
         * gives ModeEnlargeCP, ModeDefault gives ModeDefaultCP, and null falls back to
         * ModeDefaultCP.
         */
        public static LayoutMode convertToCaptionMode(LayoutMode mode) {
            LayoutMode convertedMode = ModeDefaultCP;
            if (mode == null) {
                return convertedMode;
            }

            switch (mode) {
                case ModeDefault:
                case ModeDefaultCP:
                    convertedMode = ModeDefaultCP;
                    break;
                case ModeEnlarge:
                case ModeEnlargeCP:
                    convertedMode = ModeEnlargeCP;
                    break;
                default:
                    break;
            }
            return convertedMode;
        }

        /**
         * Swaps normal and bleed while keeping the caption choice, for example ModeDefaultCP gives
         * ModeEnlargeCP and ModeEnlarge gives ModeDefault; null gives null.
         */
        public static LayoutMode findOppositeMode(LayoutMode mode) {
            LayoutMode oppositeMode = null;
            if (mode == null) {
                return oppositeMode;
            }

            switch (mode) {
                case ModeDefault:
                    oppositeMode = ModeEnlarge;
                    break;
                case ModeDefaultCP:
                    oppositeMode = ModeEnlargeCP;
                    break;
                case ModeEnlarge:
                    oppositeMode = ModeDefault;
                    break;
                case ModeEnlargeCP:
                    oppositeMode = ModeDefaultCP;
                    break;
                default:
                    oppositeMode = mode;
                    break;
            }
            return oppositeMode;
        }
    }

    private final static String LOG_TAG = "WDPage";

    /**
     * Held weakly so the model does not keep a page view alive after the UI drops it;
     * getPageView() returns null once the view has been collected.
     */
    private WeakReference<WDPageView> pageViewRef = null;
    /**
     * Weak link from a copy back to the page it was made from, set in allocWDPageByCopy.
     */
    private WeakReference<WDPage> originalPageRef = null;
    /**
     * View state handed to the newest non-deprecated getPageView call; generateBleeding asks it
     * whether the page is shown as a spine view.
     */
    private WDPageView.PageViewListener pageViewState = new WDPageView.PageViewListener();
    // store texture caption raster image color in non-caption template
    protected String rasterColorNoCaptionTemplate = null;
    protected PageType pageType;
    protected LayoutMode layout;
    /**
     * Holds at most one photo per slot name, compared ignoring case, when filled through
     * addPhotoIfAbsent; exportJSONObject writes the photos in list order.
     */
    protected ArrayList<WDPhoto> photos = new ArrayList<WDPhoto>();
    /**
     * Captions are tied to caption slots by slot name; the list object itself is replaced by
     * setAllCaptions and getCaptionCacheByPhotoItem, so callers should not keep an old reference.
     */
    protected ArrayList<WDCaption> captions = new ArrayList<WDCaption>();

    // store the selected caption color for the page.
    // the key combines 3 parts: [bg color/pattern]_[template id]_[caption slot name].
    // the value is the hex string of the color.
    protected HashMap<String, String> selectedCaptionColors = new HashMap<String, String>();

    // page level photo adjust data, keyed by slot name and layout mode.
    // normalSlots holds the no-caption modes, bleedSlots holds the caption modes.
    protected HashMap<String, PhotoSlot> normalSlots = new HashMap<String, PhotoSlot>();
    protected HashMap<String, PhotoSlot> bleedSlots = new HashMap<String, PhotoSlot>();
    /**
     * Owning book; load, background lookups, page index and doSave all go through it. It is not
     * carried in the Parcel, so copy sets it again on the duplicate.
     */
    protected PhotoBook parentBook;
    /**
     * Defaults to true here, but load reads show_logo with optBoolean, which yields false when the
     * key is absent, and only rear covers export the key.
     */
    protected boolean showLogo = true;
    protected boolean showProfile = true;
    /**
     * Key into LayoutTemplateManager used by getLayoutTemplate; changing it through
     * setLayoutTemplate or setLayoutTemplateLocal also drops every adjusted photo slot.
     */
    protected String templateId;
    /**
     * Set only from templates with exactly one photo slot, see setLastLayoutTemplate.
     */
    protected String lastTemplateId;
    protected boolean photoEditedOutside = false;
    protected boolean shouldShowDefaultBackground = false;
    protected boolean inSelectCoverMode = false;
    protected boolean shouldFilterBgBlacklist = false;
    // key is the photo item ID.
    // Value is the caption array.
    protected HashMap<String, ArrayList<WDCaption>> cacheCaptionsSocial = new HashMap<String, ArrayList<WDCaption>>();
    /**
     * Captions cached per photo item ID for the normal case, chosen by the same test in
     * getCaptionCacheByPhotoItem and setCaptionCacheByPhotoItem; only social books export either
     * cache.
     */
    protected HashMap<String, ArrayList<WDCaption>> cacheCaptionsNormal = new HashMap<String, ArrayList<WDCaption>>();
    // set while the slot of the opposite layout mode is being computed
    private boolean adjustingOppositeMode = false;

    /**
     * Updated from the last photo of a front or rear cover during load and exportJSONObject, and
     * read back through isHasFitInitForCover.
     */
    private boolean hasFitInitForCover = true;

    protected WDPhoto currentPhoto;
    /**
     * When false, adjustCaptionColorsAccodingBg resets every caption to the first color of the new
     * background's palette; when true it tries to keep the color the user chose.
     */
    protected boolean hasChangedTextColor;

    private boolean forceOptionFill = false;
    /**
     * Rebuilds a page through the protected Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<WDPage> CREATOR = new Creator<WDPage>() {
        @Override
        public WDPage createFromParcel(Parcel in) {
            return new WDPage(in);
        }
        @Override
        public WDPage[] newArray(int size) {
            return new WDPage[size];
        }
    };

    public boolean isInnerPage() {
        return (pageType == PageType.Page);
    }

    public boolean isCoverFront() {
        return (pageType == PageType.CoverFront);
    }

    public boolean isCoverFrontBack() { return (pageType == PageType.CoverFrontBack); }

    public boolean isCoverRear() {
        return (pageType == PageType.CoverRear);
    }

    public boolean isCoverRearBack() { return (pageType == PageType.CoverRearBack); }

    /**
     * Only the outer front and rear covers count here; their inner faces are answered by
     * isCoverBack.
     */
    public boolean isCover() { return (isCoverFront() || isCoverRear()); }

    public boolean isCoverBack() { return (isCoverFrontBack() || isCoverRearBack()); }
    
    public boolean isAddPage() {
    	return (pageType == PageType.AddPage);
    }

    /**
     * Decided by the runtime class of the page rather than by pageType.
     */
    public boolean isTextOnlyInnerPage() {
        return this instanceof WDPageInnerTextOnly;
    }

    /**
     * New pages start in ModeDefault with empty photo and caption lists and no template.
     */
    protected WDPage(PageType pt) {
        this.pageType = pt;
        layout = LayoutMode.ModeDefault;
    }

    /**
     * Reads in exactly the order writeToParcel writes. parentBook, the weak references and flags
     * such as photoEditedOutside are not in the Parcel, so a page built here keeps their defaults
     * and has no parent until setParent or copy supplies one.
     */
    protected WDPage(Parcel in) {
        templateId = in.readString();
        lastTemplateId = in.readString();
        rasterColorNoCaptionTemplate = in.readString();
        int tmp = in.readInt();
        // An ordinal of -1 stands for a null layout, matching writeToParcel; the same rule applies
        // to pageType below.
        layout = tmp == -1 ? null : LayoutMode.values()[tmp];
        tmp = in.readInt();
        pageType = tmp == -1 ? null : PageType.values()[tmp];
        photos = new ArrayList<WDPhoto>();
        in.readTypedList(photos, WDPhoto.CREATOR);
        captions = new ArrayList<WDCaption>();
        in.readTypedList(captions, WDCaption.CREATOR);
        // The normal cache is read before the social cache, mirroring the write order; swapping
        // the order on one side would put captions into the wrong map.
        int countCacheNormalCaptions = in.readInt();
        for (int i = 0; i < countCacheNormalCaptions; i ++) {
            String key = in.readString();
            ArrayList<WDCaption> value = new ArrayList<WDCaption>();
            in.readTypedList(value, WDCaption.CREATOR);
            cacheCaptionsNormal.put(key, value);
        }

        int countCacheSocialCaptions = in.readInt();
        for (int i = 0; i < countCacheSocialCaptions; i ++) {
            String key = in.readString();
            ArrayList<WDCaption> value = new ArrayList<WDCaption>();
            in.readTypedList(value, WDCaption.CREATOR);
            cacheCaptionsSocial.put(key, value);
        }

        // Both slot maps travel through Java serialization as whole HashMaps, so PhotoSlot values
        // must be Serializable.
        normalSlots = (HashMap<String, PhotoSlot>) in.readSerializable();
        bleedSlots = (HashMap<String, PhotoSlot>) in.readSerializable();

        showLogo = in.readByte() != 0;
        showProfile = in.readByte() != 0;

        currentPhoto = (WDPhoto) in.readParcelable(WDPhoto.class.getClassLoader());
        hasChangedTextColor = in.readByte() != 0;
        // Read as a raw map with this class's loader; it is the last item, matching writeMap at
        // the end of writeToParcel.
        selectedCaptionColors = in.readHashMap(getClass().getClassLoader());
    }

    /**
     * parentBook is assigned before load because load consults the book for social checks and
     * background colors.
     */
    protected WDPage(JSONObject json, PhotoBook parent) {
        parentBook = parent;
        load(json);
    }

    /**
     * Maps each cover and add-page type to its subclass; Page and any other value, including null,
     * produce a WDPageInner.
     */
    public static WDPage allocWDPageByPageType(PageType pt) {
        WDPage wdPage = null;
        if (pt == PageType.CoverFront) {
            wdPage = new WDPageCoverFront();
        } else if (pt == PageType.CoverFrontBack) {
            wdPage = new WDPageCoverFrontBack();
        } else if (pt == PageType.CoverRear) {
            wdPage = new WDPageCoverRear();
        } else if (pt == PageType.CoverRearBack) {
            wdPage = new WDPageCoverRearBack();
        } else if (pt == PageType.AddPage){
        	wdPage = new WDPageAddPage();
        } else {
            wdPage = new WDPageInner();
        }
        return wdPage;
    }

    /**
     * Text-only variants exist for the front and rear covers; every other type, cover backs
     * included, gets a WDPageInnerTextOnly.
     */
    public static WDPage allocWDPageInnerTextOnly(PageType pt) {
        WDPage wdPage = null;
        if (pt == PageType.CoverFront) {
            wdPage = new WDPageCoverFrontTextOnly();
        } else if (pt == PageType.CoverRear) {
            wdPage = new WDPageCoverRearTextOnly();
        } else {
            wdPage = new WDPageInnerTextOnly();
        }
        return wdPage;
    }

    /**
     * page_type must hold an exact PageType constant name, since valueOf throws for a null or
     * unknown name; the chosen subclass constructor then runs load on the same JSON.
     */
    public static WDPage allocWDPageByPageType(JSONObject json, PhotoBook parent) {
        WDPage wdPage = null;
        PageType pt = PageType.valueOf(json.optString("page_type", null));
        AppLogger.debug(LOG_TAG, "allocWDPage--->type = " + pt.toString());
        if (pt == PageType.CoverFront) {
            wdPage = new WDPageCoverFront(json, parent);
        } else if (pt == PageType.CoverFrontBack) {
            wdPage = new WDPageCoverFrontBack(json, parent);
        } else if (pt == PageType.CoverRear) {
            wdPage = new WDPageCoverRear(json, parent);
        } else if (pt == PageType.CoverRearBack) {
            wdPage = new WDPageCoverRearBack(json, parent);
        } else if (pt == PageType.AddPage){
        	wdPage = new WDPageAddPage(json, parent);
        } else {
            wdPage = new WDPageInner(json, parent);
        }
        return wdPage;
    }

    public PhotoBook getParent() {
        return parentBook;
    }

    public void setParent(PhotoBook parent) {
        parentBook = parent;
    }

    // Resets the parent of every photo to this page.
    public void resetPhotoParent() {
        for (WDPhoto p : photos) {
            p.setParent(this);
        }
    }

    public WDPhoto getCurrentPhoto() {
        return currentPhoto;
    }

    public void setCurrentPhoto(WDPhoto currentPhoto) {
        this.currentPhoto = currentPhoto;
    }

    public String getTemplateId() {
        return templateId;
    }

    /**
     * Resolves templateId through LayoutTemplateManager. When the ID is unknown, a tracking event
     * is sent and the latest version of that template is adopted through setLayoutTemplate, which
     * clears adjusted slots, before the book is saved; any exception in this fallback is caught
     * and printed, and whatever template was obtained is returned.
     */
    public LayoutTemplate getLayoutTemplate() {
        LayoutTemplate template = LayoutTemplateManager.getInstance().getLayoutTemplate(templateId);
        if (template == null) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Template outOfDate", "WDPage-template error!", "template=" + templateId + ", book=" + ((parentBook == null) ? "" : parentBook.getUUID()) + ", " + Preference.getInstallID(), 1L);
                template = LayoutTemplateManager.getInstance().getLatestLayoutTemplate(templateId);
                setLayoutTemplate(template);
                doSave();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return template;
    }

    /**
     * Adjusted photo slots are cleared because they were derived from the previous template's slot
     * geometry.
     */
    public void setLayoutTemplate(LayoutTemplate template) {
        templateId = template.getTemplateUID();
        resetAdjustSlots();
        this.save();
    }
    /**
     * Only a template with exactly one photo slot is remembered; a null or multi-slot template
     * leaves lastTemplateId as it was.
     */
    public void setLastLayoutTemplate(LayoutTemplate lastTemplate) {
        if (lastTemplate != null) {
            // only set it when a single photo slot template.
            int photoSlotCount = lastTemplate.getSlotCount();
            if (photoSlotCount == 1) {
                lastTemplateId = lastTemplate.getTemplateUID();
            }
        }
        this.save();
    }

    /**
     * Same as setLayoutTemplate without the save call; load and the normal/social template switch
     * use it.
     */
    public void setLayoutTemplateLocal(LayoutTemplate template) {
        templateId = template.getTemplateUID();
        resetAdjustSlots();
    }

    public boolean hasChangedTextColor() {
        return hasChangedTextColor;
    }

    public void setHasChangedTextColor(boolean newVal) {
        hasChangedTextColor = newVal;
    }

    public PageType getPageType() {
        return pageType;
    }

    public LayoutMode getLayout() {
        return layout;
    }
    public void setLayout(LayoutMode mode) {
        setLayoutLocal(mode);
        save();
    }
    /**
     * The requested mode is passed through the template's findRelevantLayoutMode, so the stored
     * layout is whatever the template maps it to; with no template the mode is stored unchanged.
     */
    public void setLayoutLocal(LayoutMode mode) {
        LayoutTemplate template = getLayoutTemplate();
        if (template != null) {
            mode = template.findRelevantLayoutMode(mode);
        }
        layout = mode;
    }

    /**
     * A caption counts once it holds text.
     */
    public boolean hasPhotoOrCaptionAdded() {
        // A photo alone is enough; captions whose content is null or empty do not count, so a page
        // holding only empty placeholder captions and no photo returns false.
        for (WDCaption caption : captions) {
            if (caption != null && !TextUtils.isEmpty(caption.getContent())) {
                return true;
            }
        }
        return photos.size() > 0;
    }

    /**
     * Counts caption objects including empty ones, unlike hasPhotoOrCaptionAdded.
     */
    public boolean hasCaptionAdded() {
        if (captions != null) {
            return captions.size() > 0;
        } else {
            return false;
        }
    }

    /**
     * True only when the page has at least one photo and a caption whose slot name equals
     * cs.imagePath ignoring case; a null slot gives false.
     */
    public boolean isCaptionAdded(CaptionSlot cs) {
        boolean bRet = false;

        if (photos != null && photos.size() > 0 && cs != null) {
            for (WDCaption caption : captions) {
                if (caption != null) {
                    if (caption.getSlotName() != null && caption.getSlotName().equalsIgnoreCase(cs.imagePath)) {
                        bRet = true;
                        break;
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * Applies only with exactly two captions and when the template does not forbid merging text
     * slots for the layout: the result is true when every caption after the first, in sorted slot
     * order, is empty, so the single text can be centered over both slots. Example: contents "Hi"
     * and "" give true; "Hi" and "there" give false.
     */
    public boolean isCaptionNeedToCenter() {
        boolean ret = false;
        if (captions==null || (captions.size() > 1 && captions.size() <= 2)) {
            LayoutTemplate template = getLayoutTemplate();
            if (template == null || !template.isNoTextslotMerge(getLayout())) {
                List<WDCaption> sortedCaptions = getAllSortedCaptions();
                ret = true;
                for (int i=1; i<sortedCaptions.size(); i++) {
                    if (!TextUtils.isEmpty(sortedCaptions.get(i).getContent())) {
                        ret = false;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * False when there is no template; otherwise the template's own text-only flag.
     */
    public boolean isTemplateTextOnly() {
        boolean bRet = false;
        LayoutTemplate template = getLayoutTemplate();
        if (template != null) {
        	if (template.isTextOnlyTemplate()) {
        		bRet = true;
        	} else {
        		bRet = false;
        	}
        }
        return bRet;
    }

    public boolean isPageInnerTemplateTextOnly() {
        return isTemplateTextOnly();
    }

    /**
     * Looks up the caption slot of the current layout by the caption's slot name; a null caption
     * or an unknown slot gives false.
     */
    public boolean isCaptionMultiLine(WDCaption caption) {
        boolean ret = false;
        if (caption != null) {
            CaptionSlot captionSlot = getCaptionSlot(caption.getSlotName());
            if (captionSlot != null) {
                ret = captionSlot.multiLines;
            }
        }
        return ret;
    }

    /**
     * Gives the top at which the first caption slot sits centered over the span from the first
     * slot's top to the second slot's bottom. Example: slot 1 top 0.70 height 0.05, slot 2 top
     * 0.76 height 0.05: midpoint (0.70 + 0.81) / 2 = 0.755, minus 0.025 gives 0.73. Fewer than two
     * caption slots give -1; a template is required.
     */
    public float getSortedCaptionSlotsCenterY() {
        float y = -1;
        LayoutTemplate template = getLayoutTemplate();

        ArrayList<CaptionSlot> slots = template.getLayoutTemplateCaptionSlots(layout);
        if (slots != null && slots.size() > 1) {
            CaptionSlot caption1 = slots.get(0);
            CaptionSlot caption2 = slots.get(1);

            y = (caption1.top + caption2.top + caption2.height) / 2.0f - caption1.height / 2.0f;
        }
        return y;
    }

    /**
     * Keeps at most one photo per slot name, compared ignoring case: a photo whose slot is already
     * taken is dropped without a log, and a null photo or one without a slot name is only logged.
     * The first photo for a slot wins, so in load the JSON order decides.
     */
    private void addPhotoIfAbsent(WDPhoto photo) {
        if (photo != null) {
            // Check if the slot name is already used by another photo
            String slotName = photo.getSlotName();
            if (!TextUtils.isEmpty(slotName)) {
                boolean bFound = false;
                for (WDPhoto tmpPhoto : photos) {
                    String photoSlotName = tmpPhoto.getSlotName();
                    if (!TextUtils.isEmpty(photoSlotName) && photoSlotName.equalsIgnoreCase(slotName)) {
                        bFound = true;
                        break;
                    }
                }
                if (!bFound) {
                    photos.add(photo);
                }
            } else {
                AppLogger.error(LOG_TAG, "doAddPhoto--->slotName==null!");
            }
        } else {
            AppLogger.error(LOG_TAG, "doAddPhoto--->photo==null!");
        }
    }

    /**
     * The photo's parent is set to this page even when addPhotoIfAbsent dropped it as a duplicate.
     */
    public void addPhoto(WDPhoto photo) {
        addPhotoIfAbsent(photo);
        photo.setParent(this);
        this.save();
    }

    public void addPhotoLocal(WDPhoto photo) {
        addPhotoIfAbsent(photo);
        photo.setParent(this);
    }

    /**
     * Removes by equals; the tracking event sits in its own try so a missing parent book or a
     * tracker failure does not stop the save.
     */
    public void removePhoto(WDPhoto photo) {
        photos.remove(photo);
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "WDPhotoBook-removePhoto(WDPhoto)!", "item id=" + photo.getItemID() + ", book=" + parentBook.getUUID() + ", " + Preference.getInstallID(), 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.save();
    }

    /**
     * Reports a tracking event before clearing, unlike removeAllPhotos.
     */
    public void clearPhotos() {
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "WDPage-clearPhotos!", "book=" + parentBook.getUUID() + ", " + Preference.getInstallID(), 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        photos.clear();
        this.save();
    }

    /**
     * Same as removePhoto(WDPhoto) without the trailing save.
     */
    public void removePhotoLocal(WDPhoto photo) {
        photos.remove(photo);
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "WDPhotoBook-removePhotoLocal(WDPhoto)!", "item id=" + photo.getItemID() + ", book=" + parentBook.getUUID() + ", " + Preference.getInstallID(), 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every photo whose item ID matches ignoring case, sending one tracking event per
     * removal; the index steps back after each removal so the element that shifted into that index
     * is still checked. Nothing is saved.
     */
    public void removePhoto(String itemId) {
        if (photos != null) {
            WDPhoto photo = null;
            for (int i = 0; i < photos.size(); i++) {
                photo = photos.get(i);
                if (photo.getItemID()!=null && photo.getItemID().equalsIgnoreCase(itemId)) {
                    photos.remove(i--);
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "WDPhotoBook-removePhoto(String)!", "item id=" + itemId + ", book=" + parentBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, so callers that modify it change the page directly.
     */
    public List<WDPhoto> getAllPhotos() {
        return photos;
    }

    /**
     * Collects the distinct item IDs in photo order, then resolves each through the parent book;
     * IDs the book does not know are skipped and with no parent the result is empty. Two photos
     * showing the same item yield one entry.
     */
    public List<CartItem> getAllPhotoItems() {

        // keep the same order of items as getAllPhotos().
        ArrayList<CartItem> photoItems = new ArrayList<CartItem>();

        ArrayList<String> itemIDS = new ArrayList<String>();
        for (WDPhoto photo : photos) {
            if (!itemIDS.contains(photo.getItemID())) {
                itemIDS.add(photo.getItemID());
            }
        }

        for (String itemID : itemIDS) {
            if (this.getParent() != null) {
                CartItem item = this.getParent().getItemByItemID(itemID);
                if (item != null) {
                    photoItems.add(item);
                }
            }
        }
        return photoItems;
    }

    /**
     * Exact, case-sensitive match on slot name, unlike addPhotoIfAbsent; a null name gives null.
     */
    public WDPhoto getPhoto(String slotName) {
        for (int i=0; i<photos.size(); i++) {
            WDPhoto photo = photos.get(i);
            if (slotName != null && slotName.equals(photo.slotName)) {
                return photo;
            }
        }
        return null;
    }

    /**
     * Orders captions by the lexicographic order of their slot names, so "t10" sorts before "t2".
     * A copy of the template's slot list is sorted so the template's own list keeps its order.
     * Captions with no matching slot in the current layout are left out, while an empty caption
     * list or a layout with no caption slots returns the page's list unsorted.
     */
    @Deprecated
    public List<WDCaption> getAllSortedCaptions() {

        if (captions == null || captions.size() == 0) {
            return captions;
        }

        LayoutTemplate template = getLayoutTemplate();
        ArrayList<CaptionSlot> slots = template.getLayoutTemplateCaptionSlots(getLayout());

        if (slots == null || slots.size() == 0) {
            return captions;
        }

        // Sort those slots
        ArrayList<CaptionSlot> copiedSlots = new ArrayList<CaptionSlot>(slots);
        Collections.sort(copiedSlots, new Comparator<CaptionSlot>() {
            @Override
            public int compare(CaptionSlot lhs, CaptionSlot rhs) {
                return lhs.imagePath.compareTo(rhs.imagePath);
            }
        });

        // For each slot, check if there is a correspondence caption
        ArrayList<WDCaption> sortedCaptions = new ArrayList<WDCaption>();
        for (int i = 0; i < copiedSlots.size(); ++i) {
            CaptionSlot slot = copiedSlots.get(i);
            for (int j = 0; j < captions.size(); ++j) {
                if (captions.get(j).getSlotName().equals(slot.imagePath)) {
                    sortedCaptions.add(captions.get(j));
                }
            }
        }

        return sortedCaptions;
    }

    public List<WDCaption> getAllCaptions() {
        return captions;
    }

    // The raster color follows the color of the first caption on the page.
    public String getRasterElementColorByRasterKeyConsiderCaptionColor(String rasterKey) {
        // Three outcomes: null when there is no template, no raster for the key or the element is
        // not a raster; the background's configured raster color when the raster keeps its color
        // or the page has no captions; otherwise the color of the first sorted caption.
        if (getLayoutTemplate()==null) {
            return null;
        }

        RasterElement rasterEl = getLayoutTemplate().getRasterSlotWithLayoutMode(getLayout(), rasterKey);
        if (null != rasterEl && rasterEl.isRasterElement()) {
            if (rasterEl.isRasterElementNoColorChange()) {
                // No color change: use the default color for the page background.
                return getDefaultRasterColorAccordingPageBg();
            } else {
                // Otherwise use the color of the first text module.
                List<WDCaption> allCaptions = getAllSortedCaptions();
                if (allCaptions != null && allCaptions.size() > 0) {
                    WDCaption firstModuleCaption = allCaptions.get(0);
                    if (firstModuleCaption != null) {
                        return firstModuleCaption.getColor();
                    } else {
                        return null;
                    }
                } else {
                    return getDefaultRasterColorAccordingPageBg();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * The DeveloperPreferences lookup is keyed by the pattern name for a pattern background and by
     * the hex string of the background color otherwise; the result is null when nothing is
     * configured for that key.
     */
    public String getDefaultRasterColorAccordingPageBg() {
        String rasterColorForBgFromDP = null;
        // get raster color from Developer Preferences based on BG pattern and color.
        if (isBgPattern()) {
            String pngPatternName = getBgPatternName();
            rasterColorForBgFromDP = DeveloperPreferences.getRasterColorForBgPattern(pngPatternName);
        } else {
            String pngColor = DeviceUtils.hexStringForColor(getBgColor());
            rasterColorForBgFromDP = DeveloperPreferences.getRasterColorForBgColor(pngColor);
        }

        return rasterColorForBgFromDP;
    }

    /**
     * Recolors every caption after a background change. With raster elements in the layout,
     * nothing changes when raster color detection applies; otherwise each caption takes the color
     * resolved for the first raster's key. Without rasters, the caption palette of the background
     * decides as traced in the branches below.
     */
    public void adjustCaptionColorsAccodingBg(){
        if (hasCaptionAdded()) {
            List<WDCaption> wdCaptions = getAllCaptions();
            if (wdCaptions != null && wdCaptions.size() > 0) {
                for (int idx = 0; idx < wdCaptions.size(); idx++) {
                    WDCaption caption = wdCaptions.get(idx);

                    if (getLayoutTemplate() != null && getLayoutTemplate().hasRasterElementWithLayoutMode(getLayout())) {
                        if (shouldDetectColorForRaster()) {
                            // the raster color is detected elsewhere, leave the captions as they are.
                            return;
                        } else {
                            List<RasterElement> rasters = getLayoutTemplate().getRasterElementWithLayoutMode(getLayout());
                            if (rasters != null && rasters.size() > 0) {
                                RasterElement rasterEl = rasters.get(0);
                                if (rasterEl != null) {
                                    try {
                                        caption.setColor(getRasterElementColorByRasterKeyConsiderCaptionColor(rasterEl.text));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        // put default color for caption according to background.
                        int[] colors = getDefaultCaptionColors();

                        if (colors != null && colors.length > 0) {
                            if (hasChangedTextColor == false) {
                                // User hasn't changed the text color, so just apply the first color for the new BG.
                                try {
                                    caption.setColor(DeviceUtils.hexStringForColor(colors[0]));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The user has picked colors before, so a caption whose current
                                // color is in the new palette keeps it; colors are compared as int
                                // values.
                                boolean hasFoundTheColor = false;
                                String currentCaptionColorString = caption.getColor();
                                if (!TextUtils.isEmpty(currentCaptionColorString)) {
                                    int currentCaptionColorValue = DeviceUtils.colorWithHexString(currentCaptionColorString);
                                    for (int i=0; i<colors.length; i++) {
                                        // keep the current caption color if it is one of the colors for the new BG.
                                        if (colors[i] == currentCaptionColorValue) {
                                            hasFoundTheColor = true;
                                            break;
                                        }
                                    }

                                }

                                // Otherwise the color remembered for this background, template and
                                // slot is used if it is also in the new palette, else the
                                // palette's first color. Example: palette {A, B}, caption color C,
                                // remembered B gives B; remembered C gives A.
                                if (!hasFoundTheColor) {
                                    // look up the color the user selected for this slot in this template under this background.
                                    // The key is combined by these 3 parts: "bg color/pattern_tid_caption_slot_name"
                                    String pngKey = null;
                                    if (isBgPattern()) {
                                        pngKey = getBgPatternName();
                                    } else {
                                        String pngColor = null;
                                        try {
                                            pngColor = DeviceUtils.hexStringForColor(getBgColor());
                                        } catch (Exception e) {
                                            pngColor = DeviceUtils.hexStringForColor(Color.WHITE);
                                        }
                                        pngKey = pngColor;
                                    }
                                    // This key format must stay identical to the one in
                                    // saveSelectedCaptionColor, or stored choices will not be
                                    // found.
                                    String captionColorKey = String.format("%s_%s_%s", pngKey, templateId , caption.getSlotName());
                                    String colorFromUser = selectedCaptionColors.get(captionColorKey);
                                    for (int i=0; i<colors.length; i++) {
                                        try {
                                            if (!TextUtils.isEmpty(colorFromUser) && DeviceUtils.colorWithHexString(colorFromUser) == colors[i]) {
                                                hasFoundTheColor = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (!hasFoundTheColor) {
                                        try {
                                            caption.setColor(DeviceUtils.hexStringForColor(colors[0]));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // found that color then apply it.
                                        try {
                                            caption.setColor(colorFromUser);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the user's color for a slot under the current background and template, so
     * adjustCaptionColorsAccodingBg can restore it when the same background returns. If converting
     * the background color throws, white's hex string forms the background part of the key.
     * Choices made under other backgrounds stay in the map.
     */
    public void saveSelectedCaptionColor(String slotName, String hexColor) {
        if (selectedCaptionColors == null) {
            selectedCaptionColors = new HashMap<String, String>();
        }

        String pngKey = null;
        if (isBgPattern()) {
            pngKey = getBgPatternName();
        } else {
            String pngColor = null;
            try {
                pngColor = DeviceUtils.hexStringForColor(getBgColor());
            } catch (Exception e) {
                pngColor = DeviceUtils.hexStringForColor(Color.WHITE);
            }
            pngKey = pngColor;
        }
        String captionColorKey = String.format("%s_%s_%s", pngKey, templateId , slotName);
        try {
            selectedCaptionColors.put(captionColorKey, hexColor);
        } catch (Exception e) {
            selectedCaptionColors.remove(captionColorKey);
            return;
        }
    }

    /**
     * Replaces the list object itself; the captions' parents are not updated here.
     */
    public void setAllCaptions(ArrayList<WDCaption> alCaptions) {
        captions = alCaptions;
    }

    /**
     * Duplicates are not checked; the caption's parent becomes this page.
     */
    public void addCaption(WDCaption caption) {
        captions.add(caption);
        caption.setParent(this);
        this.save();
    }

    public void addCaptionLocal(WDCaption caption) {
        captions.add(caption);
        caption.setParent(this);
    }

    /**
     * Clears in place, so a caller holding the list from getAllCaptions sees it empty.
     */
    public void removeCaptions() {
        captions.clear();
        this.save();
    }

    /**
     * Clears without a tracking event or save, unlike clearPhotos.
     */
    public void removeAllPhotos() {
        if (photos != null) {
            photos.clear();
        }
    }

    /**
     * Empties the page, then applies the default template for this page, which also clears
     * adjusted slots.
     */
    public void removeDeletedLayout() {
        // Clear photos and captions
        removeAllPhotos();
        removeCaptions();

        // Apply the default layout template
        LayoutTemplate template = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(this);
        setLayoutTemplate(template);
    }

    public void changeToCaptionLayoutMode() {
        if (getLayout() != LayoutMode.ModeDefaultCP && getLayout() != LayoutMode.ModeEnlargeCP) {
            switchCaptionLayoutMode();
        }
    }

    public void changeToNoCaptionLayoutMode() {
        if (getLayout() == LayoutMode.ModeDefaultCP || getLayout() == LayoutMode.ModeEnlargeCP) {
            switchCaptionLayoutMode();
        }
    }

    /**
     * From a no-caption mode, applyLayoutMode moves to the caption variant when the template
     * supports it, and a page without captions then gets an empty caption for the first caption
     * slot of the new layout. From a caption mode, applyLayoutMode moves back and removes
     * captions, or only empties the typed caption's text. doSave runs at the end in every case.
     */
    public void switchCaptionLayoutMode() {
        if (getLayout() == LayoutMode.ModeDefault) {
            // Apply with caption layout mode
            applyLayoutMode(LayoutMode.ModeDefault);

            // If no caption has been added yet, then add a default caption
            if (getAllCaptions().size() == 0) {
                // getLayout now returns the mode set by applyLayoutMode, so these are the caption
                // layout's slots.
                ArrayList<CaptionSlot> slots = getLayoutTemplate().getLayoutTemplateCaptionSlots(getLayout());

                if (slots != null && slots.size() > 0) {
                 WDCaption caption = new WDCaption(this);
                 try {
                     caption.setSlotName(slots.get(0).imagePath);
                     addCaption(caption);
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
                }
            }
        } else if (getLayout() == LayoutMode.ModeEnlarge) {

            applyLayoutMode(LayoutMode.ModeEnlarge);

            if (getAllCaptions().size() == 0) {
                ArrayList<CaptionSlot> slots = getLayoutTemplate().getLayoutTemplateCaptionSlots(getLayout());
                if (slots != null) {
                    WDCaption caption = new WDCaption(this);
                    try {
                        caption.setSlotName(slots.get(0).imagePath);
                        addCaption(caption);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (getLayout() == LayoutMode.ModeDefaultCP) {

            applyLayoutMode(LayoutMode.ModeDefaultCP);
        } else if (getLayout() == LayoutMode.ModeEnlargeCP) {

            applyLayoutMode(LayoutMode.ModeEnlargeCP);
        }

        doSave();
    }

    /**
     * layoutMode is the page's current mode. A no-caption mode switches to its caption variant
     * when the template supports it. A caption mode switches to its no-caption variant and removes
     * all captions when supported; otherwise the layout stays and only the Comments caption
     * (social templates) or Normal caption loses its text and line-break data.
     */
    private void applyLayoutMode(LayoutMode layoutMode) {
        // cleared when the opposite caption mode could not be applied from a caption mode
        boolean clearTypedCaption = true;

        if (layoutMode == LayoutMode.ModeDefault) {
            if (getLayoutTemplate().isSupportMode(LayoutMode.ModeDefaultCP)) {
                setLayout(LayoutMode.ModeDefaultCP);
                return;
            }
            clearTypedCaption = false;
        } else if (layoutMode == LayoutMode.ModeEnlarge) {
            if (getLayoutTemplate().isSupportMode(LayoutMode.ModeEnlargeCP)) {
                setLayout(LayoutMode.ModeEnlargeCP);
                return;
            }
            clearTypedCaption = false;
        } else if (layoutMode == LayoutMode.ModeDefaultCP) {
            if (getLayoutTemplate().isSupportMode(LayoutMode.ModeDefault)) {
                setLayout(LayoutMode.ModeDefault);
                removeCaptions();
                return;
            }
        } else if (layoutMode == LayoutMode.ModeEnlargeCP) {
            if (getLayoutTemplate().isSupportMode(LayoutMode.ModeEnlarge)) {
                setLayout(LayoutMode.ModeEnlarge);
                removeCaptions();
                return;
            }
        } else {
            clearTypedCaption = false;
        }

        if (clearTypedCaption) {
            WDCaption caption = null;
            if (WDPage.this.isSocialMode()) {
                caption = getTypedCaption(CaptionSlot.CaptionType.Comments);
            } else {
                caption = getTypedCaption(CaptionSlot.CaptionType.Normal);
            }
            if (caption != null) {
                try {
                    caption.setContent("");
                    caption.clearAllLineBreaksInfos();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * slotName must not be null, since equals is called on it; null entries in the list are
     * skipped.
     */
    public WDCaption getCaption(String slotName) {
        WDCaption caption = null;
        for (int i=0; i<captions.size(); i++) {
            caption = captions.get(i);
            if (null != caption) {
                if (slotName.equals(caption.getSlotName())) {
                    return caption;
                }
            }
        }
        return null;
    }

    public boolean isLogoShown()
    {
        return showLogo;
    }

    /**
     * doSave writes the whole book through the parent.
     */
    public void setLogoShown(boolean shown)
    {
        showLogo = shown;
        doSave();
        this.save();
    }

    public boolean isProfilePhotoShown()
    {
        return showProfile;
    }

    public void setProfilePhotoShown(boolean shown)
    {
        showProfile = shown;
        doSave();
        this.save();
    }

    /**
     * slotName plays no part: every slot gets the first color of the background's palette.
     */
    public int getCaptionColor(String slotName) {
        // return the first default color
        return getDefaultCaptionColors()[0];
    }

    /**
     * Without a parent, the current book from PhotoBookManager only decides whether a background
     * is looked up; isBgPattern and getBgColor still use this page's parentBook, so they give no
     * pattern and white. With no book at all white is used. When DeveloperPreferences has no
     * palette for the key, the default caption colors are returned.
     */
    public int[] getDefaultCaptionColors() {
        // Use the background color or pattern to query the caption colors via DeveloperPreferences
        String pngColorOrPattern = null;
        PhotoBook thisBook;
        if (this.parentBook == null) {
            thisBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        } else {
            thisBook = getParent();
        }

        if (thisBook != null) {
            if (isBgPattern()) {
                pngColorOrPattern = getBgPatternName();
            } else {
                pngColorOrPattern = DeviceUtils.hexStringForColor(getBgColor());
            }
        } else {
            pngColorOrPattern = DeviceUtils.hexStringForColor(Color.WHITE);
        }

        int[] ret = null;
        if (isBgPattern()) {
            ret = DeveloperPreferences.getPatternCatptionColors(pngColorOrPattern);
        } else {
            ret = DeveloperPreferences.getCatptionColors(pngColorOrPattern);
        }

        if (ret == null) {
            ret = DeveloperPreferences.getDefaultCaptionColors();
        }

        return ret;
    }

    /**
     * Only Normal caption slots or a null slot get default text; other caption types get an empty
     * string. Slot names starting with "t0" get TXT_DEFAULT_CAPTION, other names
     * TXT_DEFAULT_CAPTION_OTHERS, and a null slot TXT_DEFAULT_CAPTION.
     */
    public String getDefaultCaptionText(CaptionSlot slot) {
    	if (slot == null || slot.captionType == CaptionSlot.CaptionType.Normal) {
    	} else {
    		return "";
    	}
    	
        String defaultCaption = "";
        if (slot != null) {
            String slotName = slot.imagePath;
            if (slotName.startsWith("t0")) {
                defaultCaption = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
            } else {
                defaultCaption = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION_OTHERS);
            }
        } else {
            defaultCaption = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
        }
        return defaultCaption;
    }

    /**
     * Persists by saving the entire parent book; a page with no parent is not saved.
     */
    public void doSave() {
        if (parentBook != null) {
            parentBook.save();
        }

    }

    /**
     * Fills the page in a fixed order: scalar fields, photos, texts and caption colors first.
     * Empty captions for caption layouts are created only after templateId, layout and the loaded
     * texts are in place, since the check needs the template and skips slots that already hold a
     * caption. Adjusted slots, caption caches, flags and the profile photo follow, and the
     * social-to-normal template swap runs last.
     */
    public void load(JSONObject json) {
        templateId = json.optString("template", null);
        lastTemplateId = json.optString("last_template", null);
        // A missing layout key defaults to ModeDefault's string, but an unknown string leaves
        // layout null.
        layout = LayoutMode.fromString(json.optString("layout", LayoutMode.ModeDefault.getValue()));
        // page_type is required here as well; valueOf throws for a missing or unknown name.
        pageType = PageType.valueOf(json.optString("page_type", null));
        rasterColorNoCaptionTemplate = json.optString("rasterColorForNoCaptionTemplate", null);

        // A rear cover without template gets the rear layout template.
        if (pageType == PageType.CoverRear) {
            try {
                if (TextUtils.isEmpty(templateId)) {
                    LayoutTemplate rearTemplate = LayoutTemplateManager.getInstance().getRearLayoutTemplate();
                    if (rearTemplate != null) {
                        templateId = rearTemplate.getTemplateUID();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A missing photos array leaves the current list untouched; a present one replaces it,
        // keeping the first photo for any duplicated slot name.
        JSONArray jsonPhotos = json.optJSONArray("photos");
        if (jsonPhotos != null) {
            photos.clear();
            for (int i = 0; i < jsonPhotos.length(); i++) {
                JSONObject jsonPhoto = jsonPhotos.optJSONObject(i);
                if (jsonPhoto != null) {
                    WDPhoto wdPhoto = new WDPhoto(jsonPhoto, this.getPageType());
                    wdPhoto.setParent(this);
                    // For covers the flag ends up holding the value of the last photo in the
                    // array.
                    if (this.getPageType() == PageType.CoverFront || this.getPageType() == PageType.CoverRear) {
                        hasFitInitForCover = wdPhoto.isHasFitInitForCover();
                    }
                    addPhotoIfAbsent(wdPhoto);
                }
            }
        }

        // Like photos, texts replace the list only when the array is present.
        JSONArray jsonTexts = json.optJSONArray("texts");
        if (jsonTexts != null) {
            captions.clear();
            for (int i = 0; i < jsonTexts.length(); i++) {
                JSONObject jsonText = jsonTexts.optJSONObject(i);
                if (jsonText != null) {
                    WDCaption wdCaption = new WDCaption(jsonText);
                    wdCaption.setParent(this);
                    captions.add(wdCaption);
                }
            }
        }

        // Set saved selected caption colors
        JSONObject jsonSelectedCaptionColors = json.optJSONObject("selected_caption_colors");
        // Stored choices are always replaced, even when the JSON has no selected_caption_colors
        // object.
        if (selectedCaptionColors == null) {
            selectedCaptionColors = new HashMap<String, String>();
        }
        selectedCaptionColors.clear();
        if (jsonSelectedCaptionColors != null) {
            Iterator<String> keys = jsonSelectedCaptionColors.keys();
            if (keys != null) {
                while (keys.hasNext()) {
                    String key = keys.next();
                    selectedCaptionColors.put(key, jsonSelectedCaptionColors.optString(key));
                }
            }
        }

        // Add empty caption if it is the first initialization.
        if (getLayout() == LayoutMode.ModeDefaultCP || getLayout() == LayoutMode.ModeEnlargeCP) {

            // Check caption
            ArrayList<CaptionSlot> slots = null;
            if (getLayoutTemplate() != null) {
                slots = getLayoutTemplate().getLayoutTemplateCaptionSlots(getLayout());
            }
            // Each caption slot of the current caption layout without a caption gets an empty one.
            // In social mode (a social template, or a front or rear cover of a social book) only
            // the slot name and empty content are set; otherwise the slot's alignment, the
            // Playfair font and the first palette color are applied too.
            if (slots != null && slots.size() > 0) {
                for (CaptionSlot slot : slots) {
                    if (slot != null && getCaption(slot.imagePath) == null) {
                        WDCaption caption = null;
                        try {
                            caption = new WDCaption(this);
                            boolean isSocialMode = false;
                            if (this.getLayoutTemplate() != null && this.getLayoutTemplate().isSocialTemplate()) {
                                isSocialMode = true;
                            } else {
                                if ((this.getPageType() == PageType.CoverFront || this.getPageType() == PageType.CoverRear) && this.parentBook != null && this.parentBook.isSocialBook()) {
                                    isSocialMode = true;
                                }
                            }
                            try {
                                caption.setSlotName(slot.imagePath);
                                caption.setContent("");

                                if (!isSocialMode) {
                                    caption.setAlgin(slot.alignment);
                                    caption.setFont(FontManager.getInstance().getFont("Playfair"));
                                    int captionColor = getCaptionColor(slot.imagePath);

                                    caption.setColor(DeviceUtils.hexStringForColor(captionColor));
                                }
                            } catch (Exception e) {
                                // A styling failure is reported, yet the caption is still added.
                                PhotobookLogger.sendExceptionToGA(e);
                            }

                            captions.add(caption);
                            caption.setParent(this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }



        try {
            JSONObject jsonLayoutData = json.optJSONObject("layoutData");
            // Each entry becomes a PhotoSlot with normalized x, y, w and h, where missing numbers
            // read as NaN through optDouble. Entries are keyed with the page's current layout and
            // filed into normalSlots or bleedSlots, the inverse of the suffix stripping in
            // exportJSONObject, so layout must already be loaded.
            if (jsonLayoutData != null) {
                normalSlots.clear();
                bleedSlots.clear();
                Iterator<String> it = jsonLayoutData.keys();
                String key = null;
                while (it.hasNext()) {
                    key = it.next();
                    JSONObject jsonSlot = jsonLayoutData.optJSONObject(key);
                    if (jsonSlot != null) {
                        PhotoSlot slot = new PhotoSlot();
                        slot.imagePath = key;
                        slot.left = (float) jsonSlot.optDouble("x");
                        slot.top = (float) jsonSlot.optDouble("y");
                        slot.width = (float) jsonSlot.optDouble("w");
                        slot.height = (float) jsonSlot.optDouble("h");
                        if (layout == LayoutMode.ModeDefault || layout == LayoutMode.ModeEnlarge) {
                            normalSlots.put(WDPage.makeLayoutSlotKey(key, layout), slot);
                        } else {
                            bleedSlots.put(WDPage.makeLayoutSlotKey(key, layout), slot);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

         // Each cache entry maps a photo item ID to captions kept for that photo; both caches are
         // cleared even when their JSON objects are absent.
         try {
            cacheCaptionsSocial.clear();
            JSONObject jsonSocialCaptions = json.optJSONObject("cache_caption_social");
            if (jsonSocialCaptions != null) {
                Iterator<?> keys = jsonSocialCaptions.keys();
                while( keys.hasNext() ) {
                    String key = (String)keys.next();
                    JSONArray jsonCaptions = jsonSocialCaptions.optJSONArray(key);
                    if (jsonCaptions != null) {
                        ArrayList<WDCaption> captions = new ArrayList<WDCaption>();
                        for (int i = 0; i < jsonCaptions.length(); i++) {
                            JSONObject jsonCaption = jsonCaptions.optJSONObject(i);
                            if (jsonCaption != null) {
                                WDCaption caption = new WDCaption(jsonCaption);
                                caption.setParent(this);
                                captions.add(caption);
                            }
                        }
                        cacheCaptionsSocial.put(key, captions);
                    }

                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cacheCaptionsNormal.clear();
           JSONObject jsonNormalCaptions = json.optJSONObject("cache_caption_normal");
            if (jsonNormalCaptions != null) {
                Iterator<?> keys = jsonNormalCaptions.keys();
                while( keys.hasNext() ) {
                    String key = (String)keys.next();
                    JSONArray jsonCaptions = jsonNormalCaptions.optJSONArray(key);
                    if (jsonCaptions != null) {
                        ArrayList<WDCaption> captions = new ArrayList<WDCaption>();
                        for (int i = 0; i < jsonCaptions.length(); i++) {
                            JSONObject jsonCaption = jsonCaptions.optJSONObject(i);
                            if (jsonCaption != null) {
                                WDCaption caption = new WDCaption(jsonCaption);
                                caption.setParent(this);
                                captions.add(caption);
                            }
                        }
                        cacheCaptionsNormal.put(key, captions);
                    }

                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

        // optBoolean gives false for a missing key, so pages other than a rear cover, whose export
        // omits show_logo and show_profile, load with both false.
        showLogo = json.optBoolean("show_logo");
        showProfile = json.optBoolean("show_profile");
        hasChangedTextColor = json.optBoolean("has_changed_text_color");


        // A rear cover of a social book exports its first photo's item ID as profile_id; it
        // returns here as an extra photo in the "profile_id" slot, unless that slot is already
        // taken.
        String profileId = json.optString("profile_id");
        if (!TextUtils.isEmpty(profileId)) {
            WDPhoto p = new WDPhoto();
            p.slotName = "profile_id";
            p.itemID = profileId;
            addPhotoLocal(p);
        }

        // set back a normal template when the book is not a social book but the page still has a social template.
        if (this.parentBook != null && !this.parentBook.isSocialBook()) {
            // Template IDs starting with 99999 are treated as social here. The replacement is the
            // first template from getTypedTemplatesBy whose ID lacks that prefix, or the rear
            // template when that query returns nothing; if every returned ID has the prefix, the
            // page is left as it is.
            if (!TextUtils.isEmpty(templateId) && templateId.startsWith("99999")) {
                LayoutTemplate currentNormalTemplate = null;
                List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(2, 1, LayoutMode.ModeDefault);
                if (templates != null && templates.size() > 0) {
                    for (LayoutTemplate t : templates) {
                        if (t.getTemplateUID() != null && !t.getTemplateUID().startsWith("99999")) {
                            currentNormalTemplate = t;
                            break;
                        }
                    }
                } else {
                    currentNormalTemplate = LayoutTemplateManager.getInstance().getRearLayoutTemplate();
                }

                if (currentNormalTemplate != null) {
                    // always use normal mode when switch from social to normal.
                    this.layout = LayoutMode.ModeDefault;
                    // layout is assigned directly, so findRelevantLayoutMode is not applied, and
                    // setLayoutTemplateLocal clears the adjusted slots read above.
                    setLayoutTemplateLocal(currentNormalTemplate);
                }
            }
        }
    }

    /**
     * Writes the fields load reads back. An exception in the main block is caught and tracked with
     * the book UUID, and the partly filled object is still returned; the cache, background, logo
     * and raster groups have their own catches so one failure does not stop the rest.
     */
    public JSONObject exportJSONObject() {
        JSONObject json = new JSONObject();
        JSONArray jsonPhotos = null;
        JSONArray jsonTexts = null;

        try {
            // A null pageType or layout throws at these calls and lands in the outer catch.
            json.put("page_type", pageType.name());
            json.put("template", templateId);
            json.put("last_template", lastTemplateId);
            json.put("layout", layout.getValue());
            json.put("rasterColorForNoCaptionTemplate", rasterColorNoCaptionTemplate);

            jsonPhotos = new JSONArray();
            for (WDPhoto photo : photos) {
                jsonPhotos.put(photo.exportJSONObject(this.getPageType()));
                // Exporting also refreshes hasFitInitForCover from the last cover photo.
                if (this.getPageType() == PageType.CoverFront || this.getPageType() == PageType.CoverRear) {
                    hasFitInitForCover = photo.isHasFitInitForCover();
                }
            }
            json.put("photos", jsonPhotos);

            jsonTexts = new JSONArray();
            for (WDCaption caption : captions) {
                jsonTexts.put(caption.exportJSONObject());
            }
            json.put("texts", jsonTexts);

            if (selectedCaptionColors != null) {
                JSONObject jsonSelectedCaptionColors = new JSONObject();
                for (Map.Entry<String, String> entry : selectedCaptionColors.entrySet()) {
                    jsonSelectedCaptionColors.put(entry.getKey(), entry.getValue());
                }
                json.put("selected_caption_colors", jsonSelectedCaptionColors);
            }

            // Only the map for the current caption class is exported, and from it only keys of the
            // exact current mode, with the mode suffix removed; load adds back the suffix of the
            // layout it reads. Example: layout ModeEnlarge, key "p1-bleed_nocap" is written as
            // "p1", while "p1-normal_nocap" in the same map is skipped.
            HashMap<String, PhotoSlot> slots = null;
            if (layout == LayoutMode.ModeDefault || layout == LayoutMode.ModeEnlarge) {
                if (normalSlots != null && normalSlots.size() > 0) {
                    slots = normalSlots;
                }
            } else {
                if (bleedSlots != null && bleedSlots.size() > 0) {
                    slots = bleedSlots;
                }
            }

            if (slots != null) {
                JSONObject jsonLayoutData = new JSONObject();
                PhotoSlot slot = null;
                for (String key : slots.keySet()) {
                    if ((layout == LayoutMode.ModeDefault && key.contains(LayoutMode.ModeDefault.getValue()))
                            || (layout == LayoutMode.ModeDefaultCP && key.contains(LayoutMode.ModeDefaultCP.getValue()))
                            || (layout == LayoutMode.ModeEnlarge && key.contains(LayoutMode.ModeEnlarge.getValue()))
                            || (layout == LayoutMode.ModeEnlargeCP && key.contains(LayoutMode.ModeEnlargeCP.getValue()))) {
                    } else {
                        continue;
                    }
                    slot = slots.get(key);
                    if (slot != null) {
                        JSONObject temp = new JSONObject();
                        temp.put("x", slot.left);
                        temp.put("y", slot.top);
                        temp.put("w", slot.width);
                        temp.put("h", slot.height);
                        temp.put("slotType", SlotType.SlotTypePhoto.ordinal());
                        if (key.contains(LayoutMode.ModeDefault.getValue())) {
                            key = key.replace("-" + LayoutMode.ModeDefault.getValue(), "");
                        } else if (key.contains(LayoutMode.ModeDefaultCP.getValue())) {
                            key = key.replace("-" + LayoutMode.ModeDefaultCP.getValue(), "");
                        } else if (key.contains(LayoutMode.ModeEnlarge.getValue())) {
                            key = key.replace("-" + LayoutMode.ModeEnlarge.getValue(), "");
                        } else if (key.contains(LayoutMode.ModeEnlargeCP.getValue())) {
                            key = key.replace("-" + LayoutMode.ModeEnlargeCP.getValue(), "");
                        }
                        jsonLayoutData.put(key, temp);
                    }
                }
                json.put("layoutData", jsonLayoutData);
            }

            // social cache captions
            if (parentBook != null && parentBook.isSocialBook()) {
                // Caption caches are exported only for social books, so a non-social book's save
                // drops them.
                try {
                    JSONObject jsonSocialCaptions = new JSONObject();
                    for (String key	: cacheCaptionsSocial.keySet()) {
                        ArrayList<WDCaption> socialCaptions = cacheCaptionsSocial.get(key);
                        JSONArray jsonCaptions = new JSONArray();
                        for (WDCaption wdText	: socialCaptions) {
                            jsonCaptions.put(wdText.exportJSONObject());
                        }
                        jsonSocialCaptions.put(key, jsonCaptions);
                    }

                    json.put("cache_caption_social", jsonSocialCaptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                 try {
                    JSONObject jsonNormalCaptions = new JSONObject();
                    for (String key	: cacheCaptionsNormal.keySet()) {
                        ArrayList<WDCaption> normalCaptions = cacheCaptionsNormal.get(key);
                        JSONArray jsonCaptions = new JSONArray();
                        for (WDCaption wdText	: normalCaptions) {
                            jsonCaptions.put(wdText.exportJSONObject());
                        }
                        jsonNormalCaptions.put(key, jsonCaptions);
                    }

                    json.put("cache_caption_normal", jsonNormalCaptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // png_color is written only for the front and rear covers; load does not read it.
                if (isCover()) {
                    if (isBgPattern()) {
                        json.put("png_color", getBgPatternName());
                    } else {
                        json.put("png_color", DeviceUtils.hexStringForColor(getBgColor()));
                    }
                }
                json.put("has_changed_text_color", hasChangedTextColor);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Logo and profile flags, and the profile_id of a social book, are exported only
                // for the rear cover.
                if (getPageType() == PageType.CoverRear) {
                    json.put("show_logo", showLogo);
                    json.put("show_profile", showProfile);

                    if (parentBook != null && parentBook.isSocialBook()) {
                        if (photos != null && photos.size() > 0) {
                            WDPhoto photo = photos.get(0);
                            json.put("profile_id", photo.getItemID());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // save generated raster colors if there are some.
            try {
                // When raster colors are detected and a detected color is stored, every raster
                // gets that one color; otherwise each raster gets the color its key resolves to,
                // skipping empty results.
                if (getLayoutTemplate() != null && getLayoutTemplate().hasRasterElementWithLayoutMode(layout)) {
                    JSONObject jsonRasters = new JSONObject();
                    ArrayList<RasterElement> rasters = getLayoutTemplate().getRasterElementWithLayoutMode(getLayout());
                    if (rasters != null && rasters.size() > 0) {
                        if (shouldDetectColorForRaster() && !TextUtils.isEmpty(getRasterColorForNoCaptionTemplate())) {
                            for (RasterElement raster : rasters) {
                                String rasterColor = getRasterColorForNoCaptionTemplate();
                                jsonRasters.put(raster.text, rasterColor);
                            }
                        } else {
                            for (RasterElement raster : rasters) {
                                String rasterColor = getRasterElementColorByRasterKeyConsiderCaptionColor(raster.text);
                                if (!TextUtils.isEmpty(rasterColor)) {
                                    jsonRasters.put(raster.text, getRasterElementColorByRasterKeyConsiderCaptionColor(raster.text));
                                }
                            }
                        }
                    }
                    json.put("rasters", jsonRasters);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errorLocation = (parentBook==null ? "" : parentBook.getUUID());
            TrackerHelper.sendEvent(PurpleRainApp
                            .getLastInstance(),
                    "Book Save Error",
                    "save - WDPage Export",
                    "book = "
                            + errorLocation
                            + ", account = "
                            + Preference.getInstallID()
                            + ", "
                            + WrendaCommonUtils
                            .getExceptionLocationInfo(e), 1L);
        }
        return json;
    }

    // --------------------------------------------------------------------------------
    // Photo slot
    // --------------------------------------------------------------------------------
    public PhotoSlot getPhotoSlot(String slotName) {
        // The adjusted slot comes first; failing that, the template slot of the current layout
        // with exactly the same name; null if neither exists. The template must exist.
        PhotoSlot slot = getAdjustedPhotoSlot(slotName);
        if (slot == null) {
            ArrayList<PhotoSlot> photoSlots = getLayoutTemplate().getLayoutTemplatePhotoSlots(getLayout());
            if (null != photoSlots) {
                for (int i=0; i<photoSlots.size(); i++) {
                    if (photoSlots.get(i).imagePath.equals(slotName)) {
                        slot = photoSlots.get(i);
                        break;
                    }
                }
            }
        }
        return slot;
    }

    /**
     * Exact name match among the current layout's caption slots, null when absent; the template
     * and its caption slot list must be non-null.
     */
    public CaptionSlot getCaptionSlot(String slotName) {
        CaptionSlot slot = null;
        ArrayList<CaptionSlot> captionSlots = getLayoutTemplate().getLayoutTemplateCaptionSlots(getLayout());
        for (int i=0; i<captionSlots.size(); i++) {
            if (captionSlots.get(i).imagePath.equals(slotName)) {
                slot = captionSlots.get(i);
                break;
            }
        }

        return slot;
    }
    /**
     * Looks up the adjusted slot for the current mode. If absent, the slot stored for the other
     * mode of the same caption class is converted, to the margin version for a normal mode or the
     * bleed version for an enlarge mode, and saved through setPhotoSlot, which removes the
     * old-mode entry. Example: only "p1-normal_nocap" exists and layout is ModeEnlarge; the bleed
     * version is stored as "p1-bleed_nocap" and the normal entry is dropped.
     */
    protected PhotoSlot getAdjustedPhotoSlot(String slotName) {
        String layoutSlotName = WDPage.makeLayoutSlotKey(slotName, layout);

        // normalSlots holds ModeDefault and ModeEnlarge entries and bleedSlots the two caption
        // modes; a conversion never crosses between the maps.
        HashMap<String, PhotoSlot> slots = (layout == LayoutMode.ModeDefault || layout == LayoutMode.ModeEnlarge) ? normalSlots : bleedSlots;

        PhotoSlot ps = slots.get(layoutSlotName);
        if (ps == null) {
            // Not found
            // Calculate it from the slot of the opposite mode
            LayoutMode fromMode = null;
            if (layout == LayoutMode.ModeDefault) {
                fromMode = LayoutMode.ModeEnlarge;
            } else if (layout == LayoutMode.ModeEnlarge) {
                fromMode = LayoutMode.ModeDefault;
            } else if (layout == LayoutMode.ModeDefaultCP) {
                fromMode = LayoutMode.ModeEnlargeCP;
            } else {
                fromMode = LayoutMode.ModeDefaultCP;
            }
            String oppositeKey = WDPage.makeLayoutSlotKey(slotName, fromMode);
            ps = slots.get(oppositeKey);
            if (ps != null) {
                LayoutTemplate layoutTemplate = getLayoutTemplate();
                if (layout == LayoutMode.ModeDefault || layout == LayoutMode.ModeDefaultCP) {
                    ps = computeSlotWithMargins(ps, layoutTemplate);
                } else {
                    ps = computeSlotWithBleedMargins(ps, layoutTemplate);
                }

                // Save it to local
                setPhotoSlot(slotName, ps);
            }
        }
        return ps;
    }

    /**
     * Stores, beside the given slot of the current mode, its counterpart for the opposite mode of
     * the same caption class, writing straight into the map so both entries coexist.
     * adjustingOppositeMode is raised while the bleed version is computed from ModeDefaultCP, so
     * computeSlotWithBleedMargins treats the result as ModeEnlargeCP.
     */
    public void updateOppositeLayoutModeSlotData(PhotoSlot ps) {
        if (ps != null) {
            LayoutTemplate layoutTemplate = getLayoutTemplate();
            PhotoSlot oppositeSlot = null;
            LayoutMode oppositeMode = null;
            if (layout == LayoutMode.ModeDefault || layout == LayoutMode.ModeDefaultCP) {
                adjustingOppositeMode = true;
                oppositeSlot = computeSlotWithBleedMargins(ps, layoutTemplate);
                adjustingOppositeMode = false;
                if (layout == LayoutMode.ModeDefault) {
                    oppositeMode = LayoutMode.ModeEnlarge;
                } else {
                    oppositeMode = LayoutMode.ModeEnlargeCP;
                }
            } else {
                oppositeSlot = computeSlotWithMargins(ps, layoutTemplate);
                if (layout == LayoutMode.ModeEnlarge) {
                    oppositeMode = LayoutMode.ModeDefault;
                } else if (layout == LayoutMode.ModeEnlargeCP) {
                    oppositeMode = LayoutMode.ModeDefaultCP;
                }
            }

            try {
            	if (oppositeMode == LayoutMode.ModeDefault || oppositeMode == LayoutMode.ModeEnlarge) {
            		normalSlots.put(WDPage.makeLayoutSlotKey(oppositeSlot.imagePath, oppositeMode), oppositeSlot);	
            	} else {
            		bleedSlots.put(WDPage.makeLayoutSlotKey(oppositeSlot.imagePath, oppositeMode), oppositeSlot);
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shrinks a bleed slot into the page margins; all values are fractions of the page. A slot
     * starting left of or above the margin moves onto it and loses that margin from its size, and
     * one ending past the right or bottom margin loses that margin too. Example: margins 0.05 on
     * every side and slot (0, 0, 1, 1): x = 0.05, w = 0.95, then the right end 1 > 0.95 gives w =
     * 0.90; likewise y = 0.05 and h = 0.90. Returns null when the template has no margins.
     */
    private PhotoSlot computeSlotWithMargins(PhotoSlot ps, LayoutTemplate template) {
        PhotoSlot ret = null;
        RectF margins = template.getDefaultLayoutMargins();
        if (margins != null) {
            ret = new PhotoSlot(ps);
            // Adjust the slot to fit in the default layout
            RectF pageRect = new RectF(margins.left, margins.top, 1.0f - margins.right, 1.0f - margins.bottom);

            float x = ps.left;
            float y = ps.top;
            float w = ps.width;
            float h = ps.height;
            if (ps.left < pageRect.left) {
                x = pageRect.left;
                w = ps.width - margins.left;
            } else {
                x = ps.left;
            }

            if (ps.top < pageRect.top) {
                y = pageRect.top;
                h = ps.height - margins.top;
            } else {
                y = ps.top;
            }

            if (ps.left + ps.width > pageRect.width() + margins.left) {
                w -= margins.right;
            }

            if (ps.top + ps.height > pageRect.height() + margins.top) {
                h -= margins.bottom;
            }
            ret.left = x;
            ret.top = y;
            ret.width = w;
            ret.height = h;
        }
        return ret;
    }

    /**
     * Inverse of computeSlotWithMargins: a side lying within 0.02 of a margin line is pushed out
     * to the page edge. Example: margins 0.05 and slot (0.05, 0.05, 0.90, 0.90): left and top snap
     * to 0 with sizes 0.95, then right and bottom reach 1.0, giving (0, 0, 1, 1). Returns null
     * when the template has no margins.
     */
    private PhotoSlot computeSlotWithBleedMargins(PhotoSlot ps, LayoutTemplate template) {
        PhotoSlot ret = null;
        RectF margins = template.getDefaultLayoutMargins();
        if (margins != null) {
            ret = new PhotoSlot(ps);

            // Extend the slot to the page edges it is close to
            RectF pageRect = new RectF(margins.left, margins.top, 1.0f - margins.right, 1.0f - margins.bottom);

            float x = ps.left;
            float y = ps.top;
            float w = ps.width;
            float h = ps.height;
            if (Math.abs(ps.left - pageRect.left) < 0.02f) {
                x = 0;
                w = ps.width + margins.left;
            }

            if (Math.abs(ps.top - pageRect.top) < 0.02f) {
                y = 0;
                h = ps.height + margins.top;
            }

            if (Math.abs(ps.left + ps.width - margins.left - pageRect.width()) < 0.02f) {
                w = 1.0f - x;
            }

            if (Math.abs(ps.top + ps.height - margins.top - pageRect.height()) < 0.02f) {
                h = 1.0f - y;
                // Caption bleed layouts keep the bottom margin, so the example slot ends with
                // height 0.95; adjustingOppositeMode covers the case where layout still reads
                // ModeDefaultCP while the result is meant for ModeEnlargeCP.
                if (this.layout == LayoutMode.ModeEnlargeCP || (adjustingOppositeMode == true && this.layout == LayoutMode.ModeDefaultCP)) {
                    h -= margins.bottom;
                }
            }
            ret.left = x;
            ret.top = y;
            ret.width = w;
            ret.height = h;
        }
        return ret;
    }

    /**
     * Keeps one adjusted entry per slot name and caption class: both mode keys of the pair are
     * removed before the slot is stored under the current mode.
     */
    public void setPhotoSlot(String slotName, PhotoSlot slot) {
        if (layout == LayoutMode.ModeDefault || layout == LayoutMode.ModeEnlarge) {
        	normalSlots.remove(WDPage.makeLayoutSlotKey(slotName, LayoutMode.ModeDefault));
        	normalSlots.remove(WDPage.makeLayoutSlotKey(slotName, LayoutMode.ModeEnlarge));
        	normalSlots.put(WDPage.makeLayoutSlotKey(slotName, layout), slot);
        	
        } else {
        	bleedSlots.remove(WDPage.makeLayoutSlotKey(slotName, LayoutMode.ModeDefaultCP));
        	bleedSlots.remove(WDPage.makeLayoutSlotKey(slotName, LayoutMode.ModeEnlargeCP));
        	bleedSlots.put(WDPage.makeLayoutSlotKey(slotName, layout), slot);
        }
    }

    /**
     * Returns null when the template or its slot list is missing. Front and rear covers with at
     * most one slot get the template's own list object, unadjusted; other pages get a new list
     * where each template slot is replaced by its adjusted version when one exists, except on
     * social templates, which use the template slots as they are.
     */
    public ArrayList<PhotoSlot> getPhotoSlotList() {
        ArrayList<PhotoSlot> photoSlotList = new ArrayList<PhotoSlot>();
        LayoutTemplate template = getLayoutTemplate();
        if (template == null) {
            AppLogger.error(LOG_TAG, "getPhotoSlotList: template == null");
            return null;
        }
        ArrayList<PhotoSlot> photoSlots = template.getLayoutTemplatePhotoSlots(getLayout());

        if (photoSlots == null) {
            AppLogger.error(LOG_TAG, "getPhotoSlotList--->photoSlots==null!");
            return null;
        } else {
            if ((getPageType() == PageType.CoverFront || getPageType() == PageType.CoverRear) && photoSlots.size()<=1) {
                photoSlotList = photoSlots;
            } else {
                PhotoSlot ps = null;
                for (int i = 0; i < photoSlots.size(); i++) {
                    // don't get adjust slot for social templates
                    if (!template.isSocialTemplate()) {
                        ps = getAdjustedPhotoSlot(photoSlots.get(i).imagePath);
                    } else {
                        ps = null;
                    }
                    if (ps == null) {
                        ps = photoSlots.get(i);
                    }
                    photoSlotList.add(ps);
                }
            }
        }
        return photoSlotList;
    }

    /**
     * Counts the slots of getPhotoSlotList, so a missing template gives false.
     */
    public boolean isMultiSlot() {
        boolean ret = false;
        ArrayList<PhotoSlot> slots = getPhotoSlotList();
        if (slots != null && slots.size() > 1) {
            ret = true;
        }
        return ret;
    }

    @Deprecated
    protected void save() {
        // Do nothing
    }

    /**
     * Builds keys such as "p1-bleed_cap" for slot p1 in ModeEnlargeCP; exportJSONObject strips "-"
     * plus the mode value to get the slot name back.
     */
    private static String makeLayoutSlotKey(String slotName, LayoutMode mode) {
        return String.format("%s-%s", slotName, mode.getValue());
    }

    /**
     * Creates the view subclass matching pageType and binds it to this page; the view is held only
     * weakly, and pageViewState is replaced so generateBleeding sees whether the view is a spine
     * view.
     */
    public WDPageView getPageView(Context context, int width, int height,
                                                   WDPageView.ImageLoadListener listener, WDPageView.PageViewListener pageViewState) {
        WDPageView pageView = WDPageView.allocPageViewByPageType(context, getPageType());
        pageView.init(this, width, height, listener, pageViewState);
        pageViewRef = new WeakReference<WDPageView>(pageView);
        this.pageViewState = pageViewState;
        return pageView;
    }

    /**
     * Unlike the overload taking a PageViewListener, this and the other deprecated overloads leave
     * pageViewState as it was.
     */
    @Deprecated
    public WDPageView getPageView(Context context, int width, int height,
                                  WDPageView.ImageLoadListener listener, boolean monitorDelay) {
        WDPageView pageView = WDPageView.allocPageViewByPageType(context, getPageType());
        pageView.init(this, width, height, listener, monitorDelay, false);
        pageViewRef = new WeakReference<WDPageView>(pageView);
        return pageView;
    }

    @Deprecated
    public WDPageView getPageView(Context context, int width, int height,
                                  WDPageView.ImageLoadListener listener, boolean monitorDelay, boolean isPageCopy) {
        WDPageView pageView = WDPageView.allocPageViewByPageType(context, getPageType());
        pageView.init(this, width, height, listener, monitorDelay, isPageCopy);
        pageViewRef = new WeakReference<WDPageView>(pageView);
        return pageView;
    }

    @Deprecated
    public WDPageView getPageView(Context context, int width, int height,
                                  WDPageView.ImageLoadListener listener, boolean monitorDelay, boolean isPageCopy, boolean waitForAnimationTime) {
        WDPageView pageView = WDPageView.allocPageViewByPageType(context, getPageType());
        pageView.init(this, width, height, listener, monitorDelay, isPageCopy, waitForAnimationTime);
        pageViewRef = new WeakReference<WDPageView>(pageView);
        return pageView;
    }

    @Deprecated
    public WDPageView getPageView(Context context, int width, int height,
                                  WDPageView.ImageLoadListener listener, boolean monitorDelay, boolean isPageCopy, boolean waitForAnimationTime, boolean isCameraFilter) {
        WDPageView pageView = WDPageView.allocPageViewByPageType(context, getPageType());
        pageView.init(this, width, height, listener, monitorDelay, isPageCopy, waitForAnimationTime, isCameraFilter);
        pageViewRef = new WeakReference<WDPageView>(pageView);
        return pageView;
    }

    /**
     * Delegates with monitorDelay and isPageCopy both false.
     */
    @Deprecated
    public WDPageView getPageView(Context context, int width, int height,
                                  WDPageView.ImageLoadListener listener) {
        return getPageView(context, width, height, listener, false, false);
    }

    protected WDPageView getPageView() {
        WDPageView pageView = null;
        if (pageViewRef == null) {
            pageView = null;
        } else {
            pageView = pageViewRef.get();
        }
        return pageView;
    }

    public WDPage getOriginalPage() {
        WDPage page = null;
        if (this.originalPageRef == null) {
            page = null;
        } else {
            page = this.originalPageRef.get();
        }
        return page;
    }

    public void setOriginalPage(WDPage originalPage) {
        this.originalPageRef = new WeakReference<WDPage>(originalPage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the contract read by the Parcel constructor: strings, enum ordinals (-1
     * for null), photos, captions, the normal cache then the social cache as a count plus key/list
     * pairs, the serialized slot maps, flags, the current photo and the color map. A new field
     * needs the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateId);
        dest.writeString(lastTemplateId);
        dest.writeString(rasterColorNoCaptionTemplate);
        dest.writeInt(layout == null ? -1 : layout.ordinal());
        dest.writeInt(pageType == null ? -1 : pageType.ordinal());
        dest.writeTypedList(photos);
        dest.writeTypedList(captions);
        dest.writeInt(cacheCaptionsNormal.size());
        if (cacheCaptionsNormal.size() > 0) {
            for (Map.Entry<String, ArrayList<WDCaption>> entry : cacheCaptionsNormal.entrySet()) {

                dest.writeString(entry.getKey());
                dest.writeTypedList(entry.getValue());
            }
        }

        dest.writeInt(cacheCaptionsSocial.size());
        if (cacheCaptionsSocial.size() > 0) {
            for (Map.Entry<String, ArrayList<WDCaption>> entry : cacheCaptionsSocial.entrySet()) {

                dest.writeString(entry.getKey());
                dest.writeTypedList(entry.getValue());
            }
        }

        dest.writeSerializable(this.normalSlots);
        dest.writeSerializable(this.bleedSlots);
        dest.writeByte((byte) (showLogo ? 1 : 0));
        dest.writeByte((byte) (showProfile ? 1 : 0));
        dest.writeParcelable(currentPhoto, flags);
        dest.writeByte((byte) (hasChangedTextColor ? 1 : 0));
        // hash map here
        dest.writeMap(selectedCaptionColors);
    }

    /**
     * alloc a WDPage the same page type as the current object , only used by copy() method for now
     */
    protected WDPage allocWDPageByCopy() {
        // Chooses the CREATOR by runtime type and passes it to DeviceUtils.copy, so the copy can
        // be built as the same subclass; WDPageInnerTextOnly is tested before WDPageInner. The
        // copy remembers this page as its original through a weak reference.
        WDPage wdPage = null;
        if (this instanceof WDPageCoverFront) {
            wdPage = DeviceUtils.copy((WDPageCoverFront)this, WDPageCoverFront.CREATOR);
        } else if (this instanceof WDPageCoverFrontBack) {
            wdPage = DeviceUtils.copy((WDPageCoverFrontBack)this, WDPageCoverFrontBack.CREATOR);
        } else if (this instanceof WDPageCoverRear) {
            wdPage = DeviceUtils.copy((WDPageCoverRear)this, WDPageCoverRear.CREATOR);
        } else if (this instanceof WDPageCoverRearBack) {
            wdPage = DeviceUtils.copy((WDPageCoverRearBack)this, WDPageCoverRearBack.CREATOR);
        } else if (this instanceof WDPageAddPage) {
        	wdPage = DeviceUtils.copy((WDPageAddPage)this, WDPageAddPage.CREATOR);
        } else if (this instanceof WDPageInnerTextOnly) {
            wdPage = DeviceUtils.copy((WDPageInnerTextOnly)this, WDPageInnerTextOnly.CREATOR);
        } else if (this instanceof WDPageInner) {
            wdPage = DeviceUtils.copy((WDPageInner)this, WDPageInner.CREATOR);
        }
        wdPage.setOriginalPage(this);
        return wdPage;
    }

    /**
     * copy the whole WDPage
     */
    public WDPage copy() {

        // The copy is built through a CREATOR, that is from Parcel data, which carries no parent
        // links; so the book is set on the page, and each photo, the current photo and each
        // caption are pointed at the copy.
        WDPage wdPageCopy = allocWDPageByCopy();
        wdPageCopy.setParent(parentBook);
        ArrayList<WDPhoto> photos = (ArrayList<WDPhoto>)wdPageCopy.getAllPhotos();
        if (photos != null) {
            for (int i = 0; i < photos.size(); i++) {
                photos.get(i).setParent(wdPageCopy);
            }
        }

        if (wdPageCopy.currentPhoto != null) {
            wdPageCopy.currentPhoto.setParent(wdPageCopy);
        }

        ArrayList<WDCaption> captions = (ArrayList<WDCaption>)wdPageCopy.getAllCaptions();
        if (captions != null) {
            for (int i = 0; i < captions.size(); i++) {
                captions.get(i).setParent(wdPageCopy);
            }
        }

        return wdPageCopy;
    }

    /**
     * Drops every adjusted position, so getPhotoSlot falls back to the template slots.
     */
    public void resetAdjustSlots() {
        if (normalSlots != null && normalSlots.size() > 0) {
            normalSlots.clear();
        }
        if (bleedSlots != null && bleedSlots.size() > 0) {
            bleedSlots.clear();
        }
    }
    
    public boolean isFullBleedLayout() {
    	return layout == LayoutMode.ModeEnlarge || layout == LayoutMode.ModeEnlargeCP;
    }

    // Finds the area of the text raster on the photo of the first slot, relative to the crop rect.
    public RectF findTextAreaOnPhoto(int thumbWidth, int thumbHeight, RasterArea rArea) {
        // Works out which part of the text raster lies over the visible photo in the page's first
        // slot, as fractions of the crop size. Steps: bleed sizes for enlarge layouts (front cover
        // values for CoverFront, rear values for any other page), the raster area clamped to the
        // slot, the middle half of it horizontally, that rectangle in slot pixels, the photo's
        // crop rectangle including bleed and edit offset, and their intersection. Returns null
        // when no slot exists or the text misses the crop.
        float pgWidth = LayoutConstants.pageWidth;
        float pgHeight = LayoutConstants.pageHeight;

        float bleedHeight;
        float bleedLeft;
        float bleedWidth;
        float bleedTop;
        if (isFullBleedLayout()) {
	        PhotoBook book = getParent();
	        DimensionHelper.DimensionModel dimensionModel;
	        if (book != null) {
	        	dimensionModel = DimensionHelper.getInstance().getDimension(book.getDimensionVersion());
	        } else {
	        	dimensionModel = null;
	        }
	        if (dimensionModel == null) {
	        	dimensionModel = DimensionHelper.getInstance().getLatestDimension();
	        }
	        
	        if (pageType == PageType.CoverFront) {
	        	bleedLeft = dimensionModel.bleedCoverLeft;
	        } else {
	        	bleedLeft = dimensionModel.bleedRearLeft;
	        }
	        float bleedRight = pageType == PageType.CoverFront ? dimensionModel.bleedCoverRight : dimensionModel.bleedRearRight;
	        if (pageType == PageType.CoverFront) {
	            bleedTop = dimensionModel.bleedCoverTop;
	        } else {
	            bleedTop = dimensionModel.bleedRearTop;
	        }
	        bleedHeight = (pageType == PageType.CoverFront ? dimensionModel.bleedCoverBottom : dimensionModel.bleedRearBottom) + bleedTop;
	        bleedWidth = bleedRight + bleedLeft;
        } else {
            bleedWidth = 0.0f;
            bleedHeight = 0.0f;
            bleedLeft = 0.0f;
            bleedTop = 0.0f;
        }

        List<PhotoSlot> slots = getPhotoSlotList();
        if (slots != null && slots.size() > 0) {
            PhotoSlot photoSlot = slots.get(0);

            float slotWidth = pgWidth * photoSlot.width;
            float slotHeight = pgHeight * photoSlot.height;
            // Update crop info
            if (rArea.left < photoSlot.left) {
                // A raster area starting before the slot is moved to the slot's start and given
                // the slot's full size on that axis.
                rArea.left = photoSlot.left;
                rArea.width = photoSlot.width;
            }
            if (rArea.top < photoSlot.top) {
                rArea.top = photoSlot.top;
                rArea.height = photoSlot.height;
            }

            // texture rect relative to the slot
            RectF textureRect = new RectF();
            textureRect.left = (rArea.left - photoSlot.left) / photoSlot.width;
            textureRect.top = (rArea.top - photoSlot.top) / photoSlot.height;
            textureRect.right = rArea.width / photoSlot.width + textureRect.left;
            textureRect.bottom = rArea.height / photoSlot.height + textureRect.top;

            // keep the middle half horizontally
            float textureWidth = textureRect.width();
            // Example: a texture spanning 0.1 to 0.9 of the slot width (0.8 wide) becomes 0.3 to
            // 0.7.
            textureRect.left += textureWidth / 4.0f;
            textureRect.right = textureRect.left + textureWidth / 2.0f;
            AppLogger.debug("FindTextRect", "textSlotRatio:" + textureRect.toString());
            
            // text rect in slot pixels
            RectF textViewRect = new RectF();
            textViewRect.left = textureRect.left * slotWidth;
            textViewRect.top = textureRect.top * slotHeight;
            textViewRect.right = textViewRect.left + textureRect.width() * slotWidth;
            textViewRect.bottom = textViewRect.top + textureRect.height() * slotHeight;

            WDPhoto photo = getPhoto(photoSlot.imagePath);
            boolean fitInit;
            if (photo != null && photo.getEditInfo() != null) {
                fitInit = photo.getEditInfo().fit_init;
            } else {
                AppLogger.debug("WDPage", "findTextAreaOnPhoto--->currentPhoto==null || currentPhoto.getEditInfo()==null!");
                fitInit = photoSlot.isFitInit();
            }
            PhotoEditHelperBase.ProperRectOption properScaleOption = WDPageEditHelper.getProperScaleOption(this,
                    slotWidth, slotHeight, thumbWidth, thumbHeight, isFullBleedLayout(), pageType == PageType.CoverFront || pageType == PageType.CoverRear, false, fitInit,
                    photo.getSelectedPhoto().getPreview(),
                    new SizeF(photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()));
            // The frame used for fitting is the slot plus its bleed, so the crop follows how the
            // enlarged photo is laid out.
            RectF cropRect = WDPageEditHelper.calcProperRect(new RectF(0.0f, 0.0f, slotWidth + bleedWidth,
                    slotHeight + bleedHeight), new RectF(0.0f, 0.0f, thumbWidth, thumbHeight), properScaleOption,
                    WDPageEditHelper.getAnchor(this, fitInit));

            float cropWidth;
            // When the fitted image starts at or before the frame's left edge, left becomes the
            // hidden part plus the left bleed, the image-space x of the slot's visible left edge;
            // example: left -20 and bleed 5 give 25. Otherwise the image sits inside the frame and
            // left is negated. The top edge below follows the same rule.
            if (cropRect.left <= 0.0f) {
                cropWidth = cropRect.width();
                cropRect.left = Math.abs(cropRect.left - bleedLeft);
                cropRect.right = cropRect.left + slotWidth;
            } else {
                cropRect.left *= -1.0f;
                cropWidth = cropRect.width();
            }
            float cropHeight;
            if (cropRect.top <= 0.0f) {
                cropHeight = cropRect.height();
                cropRect.top = Math.abs(cropRect.top - bleedTop);
                cropRect.bottom = cropRect.top + slotHeight;
            } else {
                cropRect.top *= -1.0f;
                cropHeight = cropRect.height();
            }

            // apply the edit offset
            if (photo.getEditInfo() != null) {
                PhotoEditHelperBase.ImageMeta editInfo = photo.getEditInfo();
                // Edit offsets are fractions of the crop size; example: offsetX 0.1 with a crop
                // width of 500 moves the rectangle by 50.
                float offsetX = editInfo.offsetX * cropWidth;
                float offsetY = editInfo.offsetY * cropHeight;
                cropRect.left -= offsetX;
                cropRect.top -= offsetY;
                cropRect.right = cropRect.left + slotWidth;
                cropRect.bottom = cropRect.top + slotHeight;
            }

            RectF textRect = new RectF();
            textRect.left = cropRect.left + textViewRect.left;
            textRect.top = cropRect.top + textViewRect.top;
            textRect.right = textRect.left + textViewRect.width();
            textRect.bottom = textRect.top + textViewRect.height();

            // Negative starts are clamped to 0 before the overlap test; a text rectangle entirely
            // outside the crop gives null.
            if (cropRect.left < 0.0f) cropRect.left = 0.0f;
            if (cropRect.top < 0.0f) cropRect.top = 0.0f;
            if (textRect.right <= cropRect.left || textRect.bottom <= cropRect.top
                    || textRect.left >= cropRect.right || textRect.top >= cropRect.bottom){
                return null;
            }

            if (cropRect.intersect(textRect)) {
                // normalize to the crop size
                RectF promptTextTotransformRect = new RectF();
                // Example: an intersection starting at x 125 in a 500-wide crop gives left 0.25.
                promptTextTotransformRect.left = cropRect.left / cropWidth;
                promptTextTotransformRect.top = cropRect.top / cropHeight;
                promptTextTotransformRect.right = promptTextTotransformRect.left + cropRect.width() / cropWidth;
                promptTextTotransformRect.bottom = promptTextTotransformRect.top + cropRect.height() / cropHeight;

                AppLogger.debug("FindTextRect", "TextRect:" + promptTextTotransformRect.toString());
                return promptTextTotransformRect;
            } else
                return null;
        }
        return null;
    }

    public boolean isHasFitInitForCover() {
        return hasFitInitForCover;
    }

    //显示使用layout模式下，相应页面模板槽位中textType的具体bean对象
    public WDCaption getTypedCaption(CaptionSlot.CaptionType textType) {

        // Only the first photo slot of the current layout is examined; the result is null when the
        // layout has no photo slot, that slot has no caption slot of the type, or no caption is
        // bound to it. The template must exist.
        WDCaption retCaption = null;
        List<PhotoSlot> slots = getLayoutTemplate().getLayoutTemplatePhotoSlots(getLayout());
        if (slots != null && !slots.isEmpty()) {
            //获取第一个Photo槽位
            PhotoSlot slot = slots.get(0);
            //获取第一个Photo槽位中，类型为textType的caption槽位
            CaptionSlot captionSlot = getLayoutTemplate().getTypedCaptionSlot(getLayout(), slot.imagePath, textType);
            if (captionSlot != null) {
                //从页面的CaptionBeans Array中查找该元素
                if (captions != null && captions.size() > 0) {
                    for (WDCaption c : captions) {
                        if (c != null && !TextUtils.isEmpty(c.getSlotName()) && c.getSlotName().equals(captionSlot.imagePath)) {
                            retCaption = c;
                            break;
                        }
                    }
                }
            }
        }
        return retCaption;
    }
    
    public boolean isSocialMode() {
        LayoutTemplate currentLayoutTemplate = getLayoutTemplate();
        return currentLayoutTemplate!=null && currentLayoutTemplate.isSocialTemplate();
    }

    // Returns null if the page cannot switch to a social template.
    // photo sharp: 0 portrait, 1 square, 2 landscape.
    public LayoutTemplate getSocialTemplateByPhoto(CartItem photo) {
        // Preconditions are checked in order, each logged and yielding null: a photo, a social
        // book, a single photo slot, a social photo source and a non-empty template list. The
        // first template is the fallback. Square and portrait photos take a template of shape 1 or
        // 0, preferring position 2 on even page indexes and position 1 on odd ones, else the last
        // of that shape seen; landscape photos take the first of shape 2. When no branch matches,
        // the first template stays.
        LayoutTemplate template = null;
        if (photo == null) {
            AppLogger.error(LOG_TAG, "getSocialTemplateByPhoto--->photo==null");
        } else {
            if (!this.parentBook.isSocialBook()) {
                AppLogger.error(LOG_TAG, "getSocialTemplateByPhoto--->not a Social book");
            } else {
                if (isMultiSlot()) {
                    AppLogger.error(LOG_TAG, "getSocialTemplateByPhoto--->not a single slot");
                } else {
                    if (!photo.getSource().isSocial()) {
                        AppLogger.error(LOG_TAG, "getSocialTemplateByPhoto--->not a Social photo");
                    } else {
                        ArrayList<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getSocialBookTemplatesByPosition(-1);
                        if (templates != null && templates.size() > 0) {
                            template = templates.get(0);
                            int currentPageIndex = this.parentBook.getPageIndex(this);

                            if (WDPageEditHelper.isSelectSuqareSize(new RectF(0, 0, photo.getImageWidth(), photo.getImageHeight()))) {
                                for (LayoutTemplate tempTemplate : templates) {
                                    if (tempTemplate.getPhotoSharp() == 1) {
                                        if ((currentPageIndex%2 == 0 && tempTemplate.getPosition() == 2)
                                                || (currentPageIndex%2 == 1 && tempTemplate.getPosition() == 1)) {
                                            template = tempTemplate;
                                            break;
                                        } else {
                                            template = tempTemplate;
                                        }
                                    }
                                }
                            } else {
                                if (photo.getImageWidth() > photo.getImageHeight()) {
                                    for (LayoutTemplate tempTemplate : templates) {
                                        if (tempTemplate.getPhotoSharp() == 2) {
                                            template = tempTemplate;
                                            break;
                                        }
                                    }
                                } else if (photo.getImageWidth() < photo.getImageHeight()) {
                                    for (LayoutTemplate tempTemplate : templates) {
                                        if (tempTemplate.getPhotoSharp() == 0) {
                                            if ((currentPageIndex%2 == 0 && tempTemplate.getPosition() == 2)
                                                    || (currentPageIndex%2 == 1 && tempTemplate.getPosition() == 1)) {
                                                template = tempTemplate;
                                                break;
                                            } else {
                                                template = tempTemplate;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            AppLogger.error(LOG_TAG, "getSocialTemplateByPhoto--->templates==null");
                        }
                    }
                }
            }
        }
        return template;
    }

    /**
     * Returns the manager's default template unless no photo is given or the page has several
     * photo slots.
     */
    public LayoutTemplate getNormalTemplateByPhoto(CartItem photo) {
        LayoutTemplate template = null;
        if (photo == null) {
            AppLogger.error(LOG_TAG, "getNormalTemplateByPhoto--->photo==null");
        } else {
            if (isMultiSlot()) {
                AppLogger.error(LOG_TAG, "getNormalTemplateByPhoto--->not a single slot");
            } else {
                template = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate();
            }
        }
        return template;
    }

    // Switches the page template between normal and social according to the photo.
    public boolean switchTemplateBetweenNormalAndSocial(CartItem photo, boolean saveBook, LayoutMode originalLayout) {
        // Picks the normal template when the book reports the photo's social data as invalid or
        // the photo is not from a social source, else a social one. When the kind changes, each
        // cache is cleared unless it already holds captions for this photo. The layout is then
        // remapped (social to normal drops the caption variant, normal to social enlarges, e.g.
        // ModeDefaultCP gives ModeEnlargeCP), setLayoutLocal lets the template adjust it, and
        // captions are restored from cache. parentBook and the current template must exist.
        boolean ret = false;
        if (photo == null) {
            AppLogger.error(LOG_TAG, "switchTemplateBetweenNormalAndSocial--->photo==null");
        } else {
            LayoutTemplate oldTemplate = getLayoutTemplate();
            LayoutTemplate template = null;
          
            if (this.parentBook.isSocialMetaAllInvalid(this, photo) || !photo.getSource().isSocial()) {
                template = getNormalTemplateByPhoto(photo);
            } else {
                template = getSocialTemplateByPhoto(photo);
            }

            if (template == null) {
                AppLogger.error(LOG_TAG, "switchTemplateBetweenNormalAndSocial--->template==null");
            } else {
            	// clear caches when switch from normal to social, or social to normal.
            	if ((oldTemplate.isSocialTemplate() && !template.isSocialTemplate()) || (!oldTemplate.isSocialTemplate() && template.isSocialTemplate())) {
            		if (!cacheCaptionsSocial.containsKey(photo.getItemID())) {
            			cacheCaptionsSocial.clear();
            		}
            		if (!cacheCaptionsNormal.containsKey(photo.getItemID())) {
            			cacheCaptionsNormal.clear();
            		}
            	}
            	setLayoutTemplateLocal(template);
    			LayoutMode updatedLayoutMode = originalLayout;
    			if (oldTemplate.isSocialTemplate()) {
    				if (!template.isSocialTemplate()) {
    					// now it's normal template.
    					if (originalLayout == LayoutMode.ModeDefaultCP) {
    						updatedLayoutMode = LayoutMode.ModeDefault;
    					} else if (originalLayout == LayoutMode.ModeEnlargeCP) {
    						updatedLayoutMode = LayoutMode.ModeEnlarge;
    					}

    				}
    			}
    			
    			if (!oldTemplate.isSocialTemplate()) {
    				if (template.isSocialTemplate()) {
    					// now it's social template.
    					if (originalLayout == LayoutMode.ModeDefault) {
    						updatedLayoutMode = LayoutMode.ModeEnlarge;
    					} else if (originalLayout == LayoutMode.ModeDefaultCP){
    						updatedLayoutMode = LayoutMode.ModeEnlargeCP;
    					}
    				}
    			}
    			
    			setLayoutLocal(updatedLayoutMode);
    			getCaptionCacheByPhotoItem(photo);

                if (saveBook) {
                    getParent().save();
                }

                ret = true;
            }
        }
        return ret;
    }

    /**
     * Replaces all captions with the social ones the template offers for this photo's slot: Like
     * (formatted count, or empty for zero), Comments, Location trimmed, and Date. Each caption is
     * added before its content is set, and missing caption slot types are skipped.
     */
    public void addSicialCaptions(WDPhoto photo, CartItem item) {
        // Clear other existed caption items first
        this.removeCaptions();

        LayoutTemplate template = getLayoutTemplate();
        CaptionSlot slot = template.getTypedCaptionSlot(this.getLayout(), photo.getSlotName(), CaptionSlot.CaptionType.Like);
        if (slot != null) {
            WDCaption caption = new WDCaption(this ,slot);
            try {
                caption.setSlotName(slot.imagePath);
                addCaptionLocal(caption);

                caption.setContent(item.likesCount > 0 ? caption.formatSocialLikeContent(item.likesCount) : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        slot = template.getTypedCaptionSlot(this.getLayout(), photo.getSlotName(), CaptionSlot.CaptionType.Comments);
        if (slot != null) {
            WDCaption caption = new WDCaption(this ,slot);
            try {
                caption.setSlotName(slot.imagePath);
                addCaptionLocal(caption);

                caption.setContent(item.comment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        slot = template.getTypedCaptionSlot(this.getLayout(), photo.getSlotName(), CaptionSlot.CaptionType.Location);
        if (slot != null) {
            WDCaption caption = new WDCaption(this ,slot);
            try {
                caption.setSlotName(slot.imagePath);
                addCaptionLocal(caption);

                caption.setContent(item.location==null ? null : item.location.trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        slot = template.getTypedCaptionSlot(this.getLayout(), photo.getSlotName(), CaptionSlot.CaptionType.Date);
        if (slot != null) {
            WDCaption caption = new WDCaption(this ,slot);
            try {
                caption.setSlotName(slot.imagePath);
                addCaptionLocal(caption);

                try {
                // Dates use "MMM d, yyyy" by default and "d MMM yyyy" for the UK, Ireland, India,
                // France and French-language Belgium, formatted in UTC from timestampCreated read
                // as epoch milliseconds.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                    if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isIN()) {
                        dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                    } else if (RegionHelper.isFR() || (RegionHelper.isBE() && RegionHelper.isLaunguageFR())) {
                        dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                    }

                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String s = dateFormat.format(new Date(item.timestampCreated));
                caption.setContent(s);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For a book that is not social (with a parent), the current captions are returned untouched.
     * Otherwise, on a single-slot page, the captions cached for the photo's item are restored as a
     * shallow clone of the cached list, so the WDCaption objects are shared with the cache. The
     * normal cache is chosen under the same test as setCaptionCacheByPhotoItem, and the two must
     * agree. Returns null for a missing photo or a multi-slot page.
     */
    public ArrayList<WDCaption> getCaptionCacheByPhotoItem(CartItem photo) {
    	ArrayList<WDCaption> ret = null;
    	if (this.parentBook == null || this.parentBook.isSocialBook()) {
    	} else {
    		AppLogger.error(LOG_TAG, "getCaptionCacheByPhotoItem--->not a social book");
    		return captions;
    	}
        
        if (photo == null) {
            AppLogger.error(LOG_TAG, "getCaptionCacheByPhotoItem--->photo==null");
            ret = null;
        } else {
        	 if (isMultiSlot()) {
                AppLogger.error(LOG_TAG, "getCaptionCacheByPhotoItem--->isMultiSlot");
                ret = null;
            } else {
		    	ArrayList<WDCaption> socialCaptions = null;
		    	if (this.parentBook.isSocialMetaAllInvalid(this, photo) || !photo.getSource().isSocial() || !this.isSocialMode()) {
		    		socialCaptions = cacheCaptionsNormal.get(photo.getItemID());
		    	} else {
		    		socialCaptions = cacheCaptionsSocial.get(photo.getItemID());
		    	}
		    	
		    	if (socialCaptions != null) {
		    		if (captions != null) {
	    				captions.clear();
	    			}
	    			captions = (ArrayList<WDCaption>) socialCaptions.clone();
		    		for (WDCaption c : captions) {
		    			if (c.getParent() == null || (c.getParent() != null && c.getParent() != this)) {
		    				c.setParent(this);
		    			}
		    		}
		    		
		    		// Restored captions on a non-social template in a no-caption mode move the
		    		// page to the mode LayoutTemplate.convertNormalModeToSocialMode gives.
		    		if (!getLayoutTemplate().isSocialTemplate() && (getLayout() == LayoutMode.ModeDefault || getLayout() == LayoutMode.ModeEnlarge)) {
		    			setLayoutLocal(LayoutTemplate.convertNormalModeToSocialMode(getLayout()));
		    		}
		    		
		    	} else {
		    		if (captions != null) {
		    			captions.clear();
		    		}
		    		List<WDPhoto> photos = getAllPhotos();
		    		List<CartItem> items = getAllPhotoItems();
		    		LayoutTemplate template = getLayoutTemplate();
		    		
		    		// add the social captions of the first photo.
		    		if (photo.isSocialPhoto() && template.isSocialTemplate()) {
		    			// Uses the page's first photo and first distinct item, not the photo
		    			// argument, so both lists must be non-empty.
		    			this.addSicialCaptions(photos.get(0), items.get(0));
		    		}
		    	}
		    	
		    	this.save();
				this.doSave();
		    	ret = captions;
            }
    	}
    	return ret;
    }

    public HashMap<String, ArrayList<WDCaption>> getCacheCaptionsSocial() {
        return cacheCaptionsSocial;
    }

    public void setCacheCaptionsSocial(
            HashMap<String, ArrayList<WDCaption>> cacheCaptionsSocial) {
        this.cacheCaptionsSocial = cacheCaptionsSocial;
    }

    public HashMap<String, ArrayList<WDCaption>> getCacheCaptionsNormal() {
        return cacheCaptionsNormal;
    }

    public void setCacheCaptionsNormal(
            HashMap<String, ArrayList<WDCaption>> cacheCaptionsNormal) {
        this.cacheCaptionsNormal = cacheCaptionsNormal;
    }

    /**
     * Snapshots the current caption list as a shallow clone under the photo's item ID in the
     * normal or social cache, using the same test as getCaptionCacheByPhotoItem; does nothing for
     * a missing photo, a multi-slot page or a non-social book with a parent.
     */
    public void setCaptionCacheByPhotoItem(CartItem photo) {
    	if (this.parentBook == null || this.parentBook.isSocialBook()) {
    	} else {
    		AppLogger.error(LOG_TAG, "setCaptionCacheByPhotoItem--->not a social book");
    		return;
    	}
        
        if (photo == null) {
            AppLogger.error(LOG_TAG, "setCaptionCacheByPhotoItem--->photo==null");
        } else {
	    	if (isMultiSlot()) {
	            AppLogger.error(LOG_TAG, "setCaptionCacheByPhotoItem--->isMultiSlot");
	        } else {
	        	ArrayList<WDCaption> socialCaptions = (ArrayList<WDCaption>) captions.clone();
		    	if (this.parentBook.isSocialMetaAllInvalid(this, photo) || !photo.getSource().isSocial() || !this.isSocialMode()) {
		    		cacheCaptionsNormal.put(photo.getItemID(), socialCaptions);
		    	} else {
		    		cacheCaptionsSocial.put(photo.getItemID(), socialCaptions);
		    	}
	        }
    	}
    }

    /**
     * Computes a default placement for the photo in its slot using face detection. It returns
     * early for missing input or a zero-sized bitmap, and, unless
     * ignorePhotoInfoForForceDoingFaceDetect is set, when the photo already carries non-default
     * edit info, so user edits survive. The helper is set up against a reference page view 400dp
     * wide with the page's aspect ratio, gets the slot's pixel size and bleed, runs face detection
     * with eye data when present, applies the no-blank limit, and both meta and helper are stored
     * on the photo.
     */
    public void initEditInfo_IgnoreOffset(String slotName, WDPhoto photo, PhotoEditHelperBase.BitmapObject bitmap, final boolean bCheckParamLimit, boolean ignorePhotoInfoForForceDoingFaceDetect) {

        if (TextUtils.isEmpty(slotName) || bitmap == null || photo == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            AppLogger.error("face_detect", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
            return;
        }

        if (ignorePhotoInfoForForceDoingFaceDetect == false && (photo.getEditInfo() != null) && !photo.getEditInfo().isDefaultValue(bCheckParamLimit)) {
            // don't change any meta for non-default value, except forcing to do face detect.
            AppLogger.error("face_detect", "initEditInfo--->Do face detection! photo.getEditInfo()!=null && !photo.getEditInfo().isDefaultValue()");
            return;
        }
        
        photo.clearEditInfo();
        
        AppLogger.debug(LOG_TAG, "initEditInfo--->Do face detection!");
        // page view size: 400dp wide with the page aspect ratio
        float aspectRatio = pageAspectRatio();
        float localViewWidth = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0f);
        float localViewHeight = aspectRatio * localViewWidth;

        PhotoSlot ps = getPhotoSlot(slotName);
        if (ps == null) {
            AppLogger.error("face_detect", "initEditInfo--->Do face detection! photoSlot==null");
            return;
        }
        
        // Slot fractions become reference-view pixels; example: 400dp giving 800 px with aspect
        // ratio 0.75 (600 px high), a slot of width 0.5 and left 0.25 gives a 400 px wide frame at
        // x 200.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(ps.width * localViewWidth), (int)(ps.height * localViewHeight));
        params.leftMargin = (int)(ps.left * localViewWidth);
        params.topMargin = (int)(ps.top * localViewHeight);

        WDPageEditHelper photoEditHelper = new WDPageEditHelper();
        photoEditHelper.setWDPage(this);
        photoEditHelper.setViewSize(new SizeF(params.width, params.height));
        photoEditHelper.setBleeding(this.generateBleeding(slotName, new SizeF(localViewWidth, localViewHeight)));
        photoEditHelper.setFrameSize(new SizeF(params.width, params.height));

        photoEditHelper.setBitmap(bitmap);
        photoEditHelper.setUrl(photo.getSelectedPhoto().getPreview());
        photoEditHelper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()));
        
        // Add the eye center info
        CartItem item = photo.getSelectedPhoto();
        if (item != null && item.hasEyePosition()) {
            photoEditHelper.setTotalFace(item.totalFace);
            photoEditHelper.setEyeCenter(new PointF((float) item.eyeCenterX, (float) item.eyeCenterY));
        } else {
        	AppLogger.error("face_detect","initEditInfo--->no face data!");
        }
        this.updatePhotoEditHelperFitInit(ps, photo, photoEditHelper);

        photoEditHelper.doFaceDetect(item.getItemID());
        this.updatePhotoEditHelperFitInit(ps, photo, photoEditHelper);
        // Use the slot dimension to do the crop
        photoEditHelper.applyNoBlankLimit();

        // Update relative edit meta
        photo.setEditInfo(photoEditHelper.getRelativeMeta());
        // This helper is saved with the photo.
        photo.setPhotoEditHelper(photoEditHelper);

        // Runs after the helper is stored on the photo, because moveFaceToAvoidOverlapWithRaster
        // reads it back through getPhotoEditHelper and may move it again.
        this.initEditInfo_checkRasterOverlapped(photoEditHelper, photo);
    }

    /**
     * Runs the default placement without forcing, so photos with non-default edit info are left
     * alone.
     */
    public void initEditInfo(String slotName, WDPhoto photo, PhotoEditHelperBase.BitmapObject bitmap) {
        this.initEditInfo_IgnoreOffset(slotName, photo, bitmap, false, false);
    }

    /**
     * Forces face detection even when the photo already has non-default edit info.
     */
    public void forceEditInfoDoFaceDetection(String slotName, final WDPhoto photo, PhotoEditHelperBase.BitmapObject bitmap, boolean bCheckParamLimit) {
        this.initEditInfo_IgnoreOffset(slotName, photo, bitmap, false, true);
    }

    /**
     * Builds the same helper setup as initEditInfo_IgnoreOffset but computes the placement without
     * face detection; returns true only when the photo's stored edit info equals that plain
     * placement, and false for missing input or an unknown slot.
     */
    public boolean checkNeedDoFaceDetectAgain(String slotName, WDPhoto photo, PhotoEditHelperBase.BitmapObject bitmap) {
        if (TextUtils.isEmpty(slotName) || bitmap == null || photo == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            AppLogger.error("face_detect", "checkNeedDoFaceDetect--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
            return false;
        }

        // page view size: 400dp wide with the page aspect ratio
        float aspectRatio = pageAspectRatio();
        float localViewWidth = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0f);
        float localViewHeight = aspectRatio * localViewWidth;

        PhotoSlot ps = getPhotoSlot(slotName);
        if (ps == null) {
            AppLogger.error(LOG_TAG, "checkNeedDoFaceDetectAgain: photoSlot == null");
            return false;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(ps.width * localViewWidth), (int)(ps.height * localViewHeight));
        params.leftMargin = (int)(ps.left * localViewWidth);
        params.topMargin = (int)(ps.top * localViewHeight);

        WDPageEditHelper photoEditHelper = new WDPageEditHelper();
        photoEditHelper.setWDPage(this);
        photoEditHelper.setViewSize(new SizeF(params.width, params.height));
        photoEditHelper.setBleeding(this.generateBleeding(slotName, new SizeF(localViewWidth, localViewHeight)));
        photoEditHelper.setFrameSize(new SizeF(params.width, params.height));

        photoEditHelper.setBitmap(bitmap);
        photoEditHelper.setUrl(photo.getSelectedPhoto().getPreview());
        photoEditHelper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()));

        PhotoEditHelperBase.ImageMeta meta = photoEditHelper.getMetaWithoutFaceDetection();
        AppLogger.debug("face_detect", "checkNeedDoFaceDetectAgain--->" + photo.getEditInfo() + ", ---- " + meta);
        if (photoEditHelper.isMetaFullEqual(photo.getEditInfo(), meta)) {
            return true;
        }

        AppLogger.debug("face_detect", "checkNeedDoFaceDetectAgain--->bRet = " + false);
        return false;
    }

    public void updatePhotoEditHelperFitInit(PhotoSlot photoSlot, WDPhoto photo, WDPageEditHelper photoEditHelper) {
        if (photoSlot == null) {
            AppLogger.error(LOG_TAG, "setWDPhotoFitInit--->photoSlot==null!");
            return;
        }
        if (photoEditHelper == null) {
            AppLogger.error(LOG_TAG, "setWDPhotoFitInit--->photoEditHelper==null!");
            return;
        }
    }

    /**
     * Re-places every photo after a layout change: face info is enabled, photos whose meta is
     * still default are marked unedited, and the placement runs with bCheckParamLimit true on a
     * bitmap object built from the selected item's ID and image size.
     */
    public void updateAllPhotoFaceDetectEditInfo_IgnoreOffset() {
        List<WDPhoto> photos = this.getAllPhotos();
        for (WDPhoto photo : photos) {
    		photo.setUseFaceInfo(true);
    		
    		if (photo.getEditInfo() != null && photo.getEditInfo().isDefaultValue(false)) {
    			// default values: mark as not edited so face detection is applied again.
    			photo.setImageEdited(false);
    		}
            this.initEditInfo_IgnoreOffset(photo.getSlotName(), photo, new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()), true, false);
        }
    }
    
    // page aspect ratio from the dimension of the current photobook.
    private float pageAspectRatio() {
    	// Uses PhotoBookManager's current book rather than parentBook; example: a print page 3000
    	// wide and 2400 high gives 0.8. Without a current book the default ratio constant applies.
    	PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		float aspectRatio = LayoutConstants.defaultPageAspectRatio;
		if (book != null) {
			DimensionHelper.DimensionModel dimensionModel = DimensionHelper.getInstance().getDimension(book.getDimensionVersion());
			if (dimensionModel == null) {
				dimensionModel = DimensionHelper.getInstance().getLatestDimension();
			}
			aspectRatio = dimensionModel.printPageHeight / dimensionModel.printPageWidth;
		}
		return aspectRatio;
    }

	private boolean isEnlargeLayoutMode() {
		if (getLayout() == LayoutMode.ModeEnlarge || getLayout() == LayoutMode.ModeEnlargeCP) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns negative insets in pageFrameSize pixels by which the photo reaches past its slot for
	 * bleed; non-enlarge layouts get all zeros. Covers use cover bleed (front values for
	 * CoverFront, rear values otherwise) and inner pages the odd or even page bleed. Each value is
	 * a fraction of the print page size times the frame size; example: bleed 30 on a 3000-wide
	 * print page with an 800 px frame gives left -8.
	 */
	public RectF generateBleeding(String slotName, SizeF pageFrameSize) {
		float left;
		float top;
		float right;
		float bottom = 0.0f;
		if (isEnlargeLayoutMode()) {
	        PageType currentPageType = getPageType();
	        
	        DimensionHelper.DimensionModel dimensionModel = null;
	        PhotoBook book = getParent();
	        if (book != null) {
	        	dimensionModel = DimensionHelper.getInstance().getDimension(book.getDimensionVersion());
	        }
	        if (dimensionModel == null) {
	        	dimensionModel = DimensionHelper.getInstance().getLatestDimension();
	        }
	        
			float bleedLeft;
			if (currentPageType == PageType.CoverFront) {
	        	bleedLeft = dimensionModel.bleedCoverLeft;
	        } else {
	        	bleedLeft = dimensionModel.bleedRearLeft;
	        }
			float bleedRight;
			if (currentPageType == PageType.CoverFront) {
	            bleedRight = dimensionModel.bleedCoverRight;
	        } else {
	            bleedRight = dimensionModel.bleedRearRight;
	        }
			float bleedTop = currentPageType == PageType.CoverFront ? dimensionModel.bleedCoverTop : dimensionModel.bleedRearTop;
			float bleedBottom = currentPageType == PageType.CoverFront ? dimensionModel.bleedCoverBottom : dimensionModel.bleedRearBottom;
	        
	        float spineBleedReduce;
	        // In a spine view, the cover bleed is shifted from the left side to the right by the
	        // page-width share of the adapter's left edge gap.
	        if (pageViewState != null && pageViewState.isSpineView()) {
	        	spineBleedReduce = dimensionModel.printPageWidth * ArrangePageAdapter.LEFT_EDGE_GAP / ArrangePageAdapter.COVER_FRONT_WIDTH;
	        	bleedLeft = bleedLeft - spineBleedReduce;
	        	bleedRight = bleedRight + spineBleedReduce;
	        } else {
	        	spineBleedReduce = 0.0f;
	        }

	        float printPageLeft;
	        float printPageRight;
	        float printPageTop;
	        float printPageBottom;
	        
	        // Even page indexes use the bleedOddPage values and odd indexes the bleedEvenPage
	        // values; the parent book must exist here.
	        if (getParent().getPageIndex(this) % 2 == 0) {
	            printPageLeft = dimensionModel.bleedOddPageLeft;
	            printPageRight = dimensionModel.bleedOddPageRight;
	            printPageTop = dimensionModel.bleedOddPageTop;
	            printPageBottom = dimensionModel.bleedOddPageBottom;
	            
	        } else {
	            printPageLeft = dimensionModel.bleedEvenPageLeft;
	            printPageRight = dimensionModel.bleedEvenPageRight;
	            printPageTop = dimensionModel.bleedEvenPageTop;
	            printPageBottom = dimensionModel.bleedEvenPageBottom;
	        }

            SizeF printPageSize = new SizeF(dimensionModel.printPageWidth, dimensionModel.printPageHeight);

            // fall back to the default page size when the print page size is missing.
            if (dimensionModel.printPageWidth == 0 || dimensionModel.printPageHeight == 0) {
                printPageSize = new SizeF(LayoutConstants.pageWidth, LayoutConstants.pageHeight);
            }
            boolean isCover = (currentPageType == PageType.CoverFront || currentPageType == PageType.CoverRear);

	        float realBleedingTopPx = isCover ? bleedTop : printPageTop;
	        float realBleedingBottomPx = isCover ? bleedBottom : printPageBottom;
	        float realBleedingLeftPx = isCover ? bleedLeft : printPageLeft;
	        float bleedRightPx = (isCover ? bleedRight : printPageRight) / printPageSize.width;
	        float bleedTopPx = realBleedingTopPx / printPageSize.height;
	        float bleedBottomPx = realBleedingBottomPx / printPageSize.height;
	        float bleedLeftPx = realBleedingLeftPx / printPageSize.width;
	        // bleeding base on the size
	        left = bleedLeftPx * pageFrameSize.getWidth() * -1;
	        right = bleedRightPx * pageFrameSize.getWidth() * -1;
	        top = bleedTopPx * pageFrameSize.getHeight() * -1;
	        float fullBottom = bleedBottomPx * pageFrameSize.getHeight() * -1;
	        
	        // for spine view, the bleed of covers is reduced.
	        float spineBleedReducePx;
	        if (isCover && pageViewState != null && pageViewState.isSpineView()) {
	        	spineBleedReducePx = -1 * (spineBleedReduce / printPageSize.width * pageFrameSize.getWidth());
	        } else {
	        	spineBleedReducePx = 0.0f;
	        }

			PhotoSlot slot = getPhotoSlot(slotName);
			// From book version 1.5, bleed is kept only on sides where the slot comes within 0.05
			// of the page edge; other sides drop to zero, or to the spine shift on covers.
			// Example: slot left 0.1 gives left 0. Bottom bleed applies only when the slot's
			// bottom lies within 0.05 of 1. Older books or an unknown slot keep full bleed on
			// every side.
			if (slot != null && WrendaCommonUtils.compareBookVersion(PhotoBookManager.getBookVersion(this), "1.5") >= 0) {
				// no bleeding on the sides where the slot does not reach the page edge
				if (Math.abs(slot.left - 0) >= 0.05f) {
					if (isCover && pageViewState != null && pageViewState.isSpineView()) {
						left = 0 - spineBleedReducePx;
					} else {
						left = 0;
					}
				}
				if (Math.abs(slot.top - 0) >= 0.05f) {
					top = 0;
				}
				if (Math.abs(slot.left + slot.width - 1) >= 0.05f) {
					if (isCover && pageViewState != null && pageViewState.isSpineView()) {
						right = spineBleedReducePx + 0;
					} else {
						right = 0;
					}
				}
				if (!(Math.abs(slot.top + slot.height - 1) >= 0.05f)) {
					bottom = fullBottom;
				}
			} else {
				bottom = fullBottom;
			}
		} else {
			right = 0.0f;
			left = 0.0f;
			top = 0.0f;
		}

        return new RectF(left, top, right, bottom);
    }

	public boolean isPhotoEditedOutside() {
		return photoEditedOutside;
	}

	public void setPhotoEditedOutside(boolean photoEditedOutside) {
		this.photoEditedOutside = photoEditedOutside;
	}

	public void switchBetweenEnlargeShrink() {
		if (getLayout() == LayoutMode.ModeDefault || getLayout() == LayoutMode.ModeDefaultCP) {
			switchBetweenEnlargeShrink(true);
		} else {
			switchBetweenEnlargeShrink(false);
		}
	}

	/**
	 * Mask templates and templates without the opposite mode are left alone, and isEnlarge must
	 * match the current mode: enlarging only from a normal mode, shrinking only from an enlarge
	 * mode. Before enlarging, a social comment caption has its line-break data cleared and, if it
	 * was cut, its original text restored. After the switch every photo is re-placed and the book
	 * saved.
	 */
	public void switchBetweenEnlargeShrink(boolean isEnlarge) {
		if (isMaskMode()) {
			AppLogger.error(LOG_TAG, "switchBetweenEnlargeShrink: is mask mode, need not switch");
			// no enlarge-shrink for masks.
			return;
		}
		
        LayoutTemplate template = getLayoutTemplate();
        if (template == null) {
            AppLogger.error(LOG_TAG, "switchBetweenEnlargeShrink--->template==null!");
            return;
        }

        boolean hasOppositeMode = false;
        for (LayoutMode mode : template.getLayoutModes()) {
        	if ((mode == LayoutMode.ModeDefault && getLayout() == LayoutMode.ModeEnlarge)
    			|| (mode == LayoutMode.ModeDefaultCP && getLayout() == LayoutMode.ModeEnlargeCP)
    			|| (mode == LayoutMode.ModeEnlarge && getLayout() == LayoutMode.ModeDefault)
    			|| (mode == LayoutMode.ModeEnlargeCP && getLayout() == LayoutMode.ModeDefaultCP)) {
	        	hasOppositeMode = true;
	            break;
	        }
        }
        
        if (!hasOppositeMode) {
            // no opposite mode template
            AppLogger.error(LOG_TAG, "switchBetweenEnlargeShrink--->cannot do this!");
            return;
        }

        if (isEnlarge) {
	        if (getLayout() == LayoutMode.ModeDefault || getLayout() == LayoutMode.ModeDefaultCP) {
            	
            } else {
            	return;
            }

            try {
                WDCaption socialTextCaption = getTypedCaption(CaptionSlot.CaptionType.Comments);
                if (socialTextCaption != null) {
                	socialTextCaption.clearAllLineBreaksInfos();
                    if (socialTextCaption.isTextCut()) {
                        socialTextCaption.setIsTextCut(false);
                        socialTextCaption.setContent(socialTextCaption.getOriginalContent());
                        doSave();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            enlarge();
            
        } else {
            if (getLayout() == LayoutMode.ModeEnlarge || getLayout() == LayoutMode.ModeEnlargeCP) {
            } else {
            	return;
            }

            shrink();
        }
        
        // After switch, update page edit info
        updateAllPhotoFaceDetectEditInfo_IgnoreOffset();
        doSave();
    }

    /**
     * ModeDefault goes to ModeEnlarge; any other mode, caption modes included, goes to
     * ModeEnlargeCP.
     */
    public void enlarge() {
        if (this.getLayout() == LayoutMode.ModeDefault) {
            setLayoutClearingComments(LayoutMode.ModeEnlarge);
        } else {
           setLayoutClearingComments(LayoutMode.ModeEnlargeCP);
        }
    }

    /**
     * ModeEnlarge goes to ModeDefault; any other mode goes to ModeDefaultCP.
     */
    public void shrink() {
        if (this.getLayout() == LayoutMode.ModeEnlarge) {
            setLayoutClearingComments(LayoutMode.ModeDefault);
        } else {
            setLayoutClearingComments(LayoutMode.ModeDefaultCP);
        }
    }

    private void setLayoutClearingComments(LayoutMode layout)
    {
        setLayout(layout);
        if (getLayoutTemplate().isSocialTemplate())
        {
            WDCaption socialCaption = getTypedCaption(CaptionSlot.CaptionType.Comments);
            if (socialCaption != null) {
                socialCaption.clearAllLineBreaksInfos();
            }
        }
    }

    public boolean isMaskMode() {
    	return getLayoutTemplate().isMask();
    }
    
    /**
     * Null when the page has no parent or no pattern background; otherwise the pattern
     * DeveloperPreferences holds under that name.
     */
    public PatternBackground getPattern() {
        String pattern = getBgPatternName();
        if (parentBook == null || TextUtils.isEmpty(pattern)) {
        	return null;
        }
        
        return DeveloperPreferences.getPatternByName(getBgPatternName());
    }

    public String getPatternFile() {
        String ret = null;

        PatternBackground pattern = getPattern();
        if (pattern != null) {
            ret = pattern.getPatternFile();
        }

        return ret;
    }

    /**
     * White by default, without a parent or without a book background. Inner and add pages under a
     * theme take the theme item at the page's theme index modulo the item count, e.g. index 5 with
     * 3 items uses item 2, if it is a color; a plain color background overrides that.
     */
    public int getBgColor() {
        int color = Color.WHITE;

        PhotoBook book = this.parentBook;
        if (book == null) {
            return Color.WHITE;
        }
        BackgroundSpec bg = book.getBookBg();
        if (bg == null) {
            return Color.WHITE;
        }
        // Use the theme item of the current page.
        if (bg.getType() == BackgroundSpec.BackgroundType.THEME && (isInnerPage() || isAddPage())) {
            List<BackgroundSpec> items = ((Theme) bg).getItems();
            if (items != null && items.size() > 0) {
                int itemSize = items.size();
                if (this.parentBook.getPageThemeIndex(this)>=0) {
                    BackgroundSpec specBg = items.get(this.parentBook.getPageThemeIndex(this) % itemSize);
                    if (specBg != null && specBg instanceof ColorBackground) {
                        color = ((ColorBackground) specBg).getColorInt();
                    }
                }
            }
        }

        if (bg.getType() == BackgroundSpec.BackgroundType.COLOR && bg instanceof ColorBackground) {
            color = ((ColorBackground) bg).getColorInt();
        }

        return color;
    }

    public BackgroundSpec getBgObj() {
        PhotoBook book = this.parentBook;
        if (book == null) {
            return null;
        }
        return book.getBookBg();
    }

    public boolean isBgFixed() {
        return false;
    }

    /**
     * True when a pattern name resolves for this page and the background is not fixed; isBgFixed
     * returns false in this class.
     */
    public boolean isBgPattern() {
    	PhotoBook book = parentBook;
        if (book == null) {
        	return false;
        }

        if (isBgFixed()) {
            return false;
        } else {
            return !TextUtils.isEmpty(getBgPatternName());
        }
    }

    public boolean isBgPatternLight() {
        boolean ret = false;
        PhotoBook book = parentBook;
        if (book == null) {
        	return false;
        }
        
        PatternBackground pattern = DeveloperPreferences.getPatternByName(getBgPatternName());
        if (pattern != null && pattern.isLightColor()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Mirrors getBgColor: inner and add pages under a theme take the item at the theme index
     * modulo the item count if it is a pattern, otherwise the book's pattern background is used;
     * color backgrounds and missing data give null.
     */
    public String getBgPatternName() {
        BackgroundSpec bg = getBgObj();

        if (parentBook == null) {
            return null;
        }
        
        if (bg == null) {
            return null;
        }

        // Use the theme item of the current page.
        if (bg.getType() == BackgroundSpec.BackgroundType.THEME && (isInnerPage() || isAddPage())) {
            List<BackgroundSpec> items = ((Theme) bg).getItems();
            if (items != null && items.size() > 0) {
                int itemSize = items.size();
                // Any non-negative theme index is looked up here, as in getBgColor.
                if (this.parentBook.getPageThemeIndex(this)>=0) {
                    BackgroundSpec specBg = items.get(this.parentBook.getPageThemeIndex(this) % itemSize);
                    if (specBg != null && specBg instanceof PatternBackground) {
                        return ((PatternBackground) specBg).getName();
                    }
                }
            }
        }

        if (bg.getType() == BackgroundSpec.BackgroundType.PATTERN) {
            return ((PatternBackground) bg).getName();
        }
        return null;
    }

    public boolean isBgLight() {
        if (isBgPattern()) {
            return isBgPatternLight();
        }

        return DeviceUtils.isLightColor(getBgColor());
    }

    public boolean isShouldShowDefaultBackground() {
        return shouldShowDefaultBackground;
    }
    public void setShouldShowDefaultBackground(boolean shouldShowDefaultBackground) {
        this.shouldShowDefaultBackground = shouldShowDefaultBackground;
    }
    public boolean isShouldFilterBgBlacklist() {
        return shouldFilterBgBlacklist;
    }
    public void setShouldFilterBgBlacklist(boolean shouldFilterBgBlacklist) {
        this.shouldFilterBgBlacklist = shouldFilterBgBlacklist;
    }
    /**
     * When the template blacklists the book's own background, the result is the first menu entry
     * not on the blacklist; otherwise it is the book's own background.
     */
    public BackgroundSpec getBgAfterFilterBlacklist() {
        BackgroundSpec bg = getBgObj();
        LayoutTemplate template = getLayoutTemplate();
        if (template == null) {
        } else {
            List<BackgroundSpec> templateBackgroundBlackList = template.getBackgroundBlackList();
            BackgroundSpec[] bgMenuList = DeveloperPreferences.getMenuList();
            if (templateBackgroundBlackList != null && templateBackgroundBlackList.size() > 0
                    && templateBackgroundBlackList.contains(getBgObj()) && bgMenuList != null && bgMenuList.length > 0) {
                // find the first background of the full list which is not blocked.
                for (BackgroundSpec background : bgMenuList) {
                    if (!templateBackgroundBlackList.contains(background)) {
                        return background;
                    }
                }
            }
        }
        return bg;
    }

    public boolean haveDefaultBackground() {
        return (getLayoutTemplate() != null && getLayoutTemplate().getDefaultBackground() != null);
    }

    public String getFixedBgColor() {
        return null;
    }

    public String getRasterColorForNoCaptionTemplate() {
        return null;
    }

    public void setRasterColorForNoCaptionTemplate(int rasterColor) {
    }

    /**
     * True only when a template exists, its layout overlaps, its background is not fixed and the
     * current mode has raster elements; adjustCaptionColorsAccodingBg then leaves captions
     * unchanged.
     */
    public boolean shouldDetectColorForRaster() {
        return (getLayoutTemplate() != null
                && getLayoutTemplate().isLayoutOverlap()
                && !getLayoutTemplate().isBgFixed()
                && getLayoutTemplate().hasRasterElementWithLayoutMode(getLayout()));
    }

    /**
     * Copies face data from the selected item onto the photo, has the helper build face
     * rectangles, shifts them into page coordinates and, if any face touches a raster area of the
     * current layout, tries to move the photo clear of it. Returns early when the helper produces
     * no face list.
     */
    protected void initEditInfo_checkRasterOverlapped(WDPageEditHelper photoEditHelper, WDPhoto photo) {
        LayoutTemplate currentTemplate = this.getLayoutTemplate();
        final ArrayList<RasterArea> rasterAreas = currentTemplate.getRasterAreasWithLayoutMode(getLayout());
        // check raster and faces overlapping, and make some refine if needed.
        HashMap<String, ArrayList<RectF>> faceRects = new HashMap<String, ArrayList<RectF>>();
        CartItem item = photo.getSelectedPhoto();
        if (item != null) {
            photo.setmEyeCenter(new PointF((float)item.eyeCenterX, (float)item.eyeCenterY));
            photo.setFaces(item.faces);
            photo.setTotalFace(item.totalFace);
        }

        photoEditHelper.initFaceRect(photo);
        ArrayList<RectF> oriFaceRects = (ArrayList<RectF>) photoEditHelper.getFaceRects();
        if (oriFaceRects == null) {
            AppLogger.error("Better sort", "initEditInfo_checkRasterOverlapped--->faceRects==null");
            return;
        }
        ArrayList<RectF> listFaceRects = new ArrayList<RectF>();
        for (RectF rect : oriFaceRects) {
            listFaceRects.add(mapRectFtoPage(rect, this, photo.getSlotName()));
        }
        if (listFaceRects.size() > 0) {
            faceRects.put(photo.getSlotName(), listFaceRects);
        }

        // when faces and rasters collide, move the photo to keep the faces clear.
        if (isHitBetweenRastFace(this, faceRects, rasterAreas)) {
            moveFaceToAvoidOverlapWithRaster(this, faceRects, rasterAreas, photo);
        }
    }

    /**
     * Rebuilds a helper from the photo's current edit info without face detection, clamps it with
     * the no-blank limit, and stores the clamped meta and helper back on the photo. Returns null
     * when the slot or the selected item is missing.
     */
    public WDPageEditHelper initPhotoEditHelperForCalcFaceRects(WDPage page, WDPhoto photo) {

        float aspectRatio = pageAspectRatio();
        float localViewWidth = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0f);
        float localViewHeight = aspectRatio * localViewWidth;

        PhotoSlot ps = page.getPhotoSlot(photo.getSlotName());
        if (ps == null) {
            AppLogger.error("Better sort", "initPhotoEditHelperForCalcFaceRects--->photoSlot==null");
            return null;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(ps.width * localViewWidth), (int)(ps.height * localViewHeight));
        params.leftMargin = (int)(ps.left * localViewWidth);
        params.topMargin = (int)(ps.top * localViewHeight);

        if (photo.getSelectedPhoto() == null) {
            return null;
        }
        WDPageEditHelper photoEditHelper = new WDPageEditHelper();
        photoEditHelper.setWDPage(page);
        photoEditHelper.setViewSize(new SizeF(params.width, params.height));
        photoEditHelper.setBleeding(page.generateBleeding(photo.getSlotName(), new SizeF(localViewWidth, localViewHeight)));
        photoEditHelper.setFrameSize(new SizeF(params.width, params.height));

        photoEditHelper.setBitmap(new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()));
        photoEditHelper.setUrl(photo.getSelectedPhoto().getPreview());
        photoEditHelper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()));
        photoEditHelper.setRelativeMeta(photo.getEditInfo());
        photoEditHelper.applyNoBlankLimit();
        photo.setEditInfo(photoEditHelper.getRelativeMeta());
        photo.setPhotoEditHelper(photoEditHelper);
        return photoEditHelper;
    }

    /**
     * Shifts a rectangle in slot-view pixels by the slot's origin in the 400dp reference page;
     * example: slot left 0.25 in an 800 px view moves it 200 px right. Width and height are
     * unchanged.
     */
    public RectF mapRectFtoPage(RectF rectF, WDPage page, String slotName) {
        PhotoSlot photoSlot = page.getPhotoSlot(slotName);

        // move the rect from slot coordinates to page coordinates
        RectF mapFaceRect = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
        float aspectRatio = pageAspectRatio();
        float localViewWidth = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0f);
        float localViewHeight = aspectRatio * localViewWidth;

        mapFaceRect.left += photoSlot.left * localViewWidth;
        mapFaceRect.top += photoSlot.top * localViewHeight;
        mapFaceRect.right += localViewWidth * photoSlot.left;
        mapFaceRect.bottom += localViewHeight * photoSlot.top;
        return mapFaceRect;
    }

    /**
     * Slot rectangle in reference-view pixels, on the same 400dp width and page aspect ratio as
     * the face rectangles.
     */
    public RectF mapPhotoSlottoPage(PhotoSlot photoSlot) {
        RectF mapFaceRect = new RectF();

        // Calculate view size of slot
        float aspectRatio = pageAspectRatio();
        float localViewWidth = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0f);
        float localViewHeight = aspectRatio * localViewWidth;

        mapFaceRect.left = photoSlot.left * localViewWidth;
        mapFaceRect.top = photoSlot.top * localViewHeight;
        mapFaceRect.right = mapFaceRect.left + localViewWidth * photoSlot.width;
        mapFaceRect.bottom = mapFaceRect.top + localViewHeight * photoSlot.height;
        return mapFaceRect;
    }

    /**
     * True as soon as any slot's faces hit any raster area.
     */
    public boolean isHitBetweenRastFace(WDPage page, HashMap<String, ArrayList<RectF>> faceRectsHashMap, final ArrayList<RasterArea> rasterAreas) {
        for (Map.Entry<String, ArrayList<RectF>> entry : faceRectsHashMap.entrySet()) {
            if (isHitBetweenRastFace(page, entry.getValue(), rasterAreas)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raster areas are page fractions scaled to the reference view; each face rectangle is copied
     * before intersect because RectF.intersect changes the rectangle it is called on. No raster
     * areas means no hit.
     */
    public boolean isHitBetweenRastFace(WDPage page, ArrayList<RectF> faceRects, final ArrayList<RasterArea> rasterAreas) {

        // Calculate view size of the page
        float aspectRatio = pageAspectRatio();
        float localViewWidth = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0f);
        float localViewHeight = aspectRatio * localViewWidth;

        if (rasterAreas != null && rasterAreas.size() != 0) {
            for (RasterArea rasterArea : rasterAreas) {
                RectF textureRect = new RectF(rasterArea.left * localViewWidth, rasterArea.top * localViewHeight,
                        (rasterArea.left + rasterArea.width) * localViewWidth, (rasterArea.top + rasterArea.height) * localViewHeight);

                for (RectF rectF : faceRects) {
                    RectF fRect = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
                    if (fRect.intersect(textureRect)) {
                        return true;
                    }
                }

            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * One fiftieth of the photo rectangle's longer side; example: 800 by 600 gives 16.
     */
    protected float getStepDistance(RectF rectPhoto) {
        float fWidth = rectPhoto.width();
        float fHeight = rectPhoto.height();
        float fStepDistance = (fWidth > fHeight) ? fWidth : fHeight;
        fStepDistance = fStepDistance / 50;
        return fStepDistance;
    }

    /**
     * For the given photo, or every photo when null, tries to shift the image so no face touches a
     * raster while the image still covers the slot and the faces stay inside it. Photos without
     * eye data, a stored helper or face rectangles are skipped. Offsets are tested on square rings
     * of growing size around the original position and the first valid one is applied; after 50
     * rings without success the placement falls back to face detection.
     */
    public void moveFaceToAvoidOverlapWithRaster(WDPage phPage, HashMap<String, ArrayList<RectF>> faceRectsHashMap, final ArrayList<RasterArea> rasterAreas, WDPhoto photo) {

        List<WDPhoto> allPhotos = phPage.getAllPhotos();
        if (photo != null) {
            allPhotos = new ArrayList<WDPhoto>();
            allPhotos.add(photo);
        }
        for (WDPhoto phPhoto : allPhotos) {
            if (!phPhoto.hasEyePosition()) {
                continue;
            }
            WDPageEditHelper photoEditHelper = phPhoto.getPhotoEditHelper();
            if(photoEditHelper == null) {
                AppLogger.debug("Better sort", "moveFaceToAvoidOverlapWithRaster--->photoEditHelper == null! tid = " + phPage.getLayoutTemplate().getTemplateUID());
                continue;
            }
            if(!faceRectsHashMap.containsKey(phPhoto.getSlotName())) {
                AppLogger.debug("Better sort", "moveFaceToAvoidOverlapWithRaster--->no face in this photo! tid = " + phPage.getLayoutTemplate().getTemplateUID());
                continue;
            }

            ArrayList<RectF> faceRects = faceRectsHashMap.get(phPhoto.getSlotName());

            // Get photo rect
            RectF rectPhoto = photoEditHelper.getImageRect();
            RectF totalFaceRect = photoEditHelper.getTotalFaceRect();

            // A move is attempted when the face list is empty, the image or the faces already
            // break the slot edge, or a face hits a raster.
            if (faceRects.size() <= 0 || photoEditHelper.isPhotoExceedEdge(rectPhoto)
                    || photoEditHelper.isTotalfaceExceedSlotEdge(totalFaceRect)
                    || isHitBetweenRastFace(phPage, faceRects, rasterAreas)) {

                boolean bMovedFace = false;
                float fStepDistance = getStepDistance(rectPhoto);

                // search around the photo in growing rounds, going clockwise over the sides
                for (int iCheckCount = 1; iCheckCount <= 50 && !bMovedFace; iCheckCount++) {
                    // Ring k starts at (-k*s, k*s) and walks clockwise on screen, testing 2k
                    // positions per side with a corner step between sides. Example k=1, s=16:
                    // (-16,16), (-16,0), then (-16,-16), (0,-16), (16,-16), (16,0), (16,16),
                    // (0,16): eight positions.
                    float fOnePieceMoveX = -fStepDistance * iCheckCount;
                    PointF delta = new PointF(fOnePieceMoveX, -fOnePieceMoveX);
                    CollisionSide collisionSide = CollisionSide.eCollisionSideLeft;

                    for (int iCollisionCount = 0; iCollisionCount<(CollisionSide.values().length) && !bMovedFace; iCollisionCount++) {
                        int iCheckEnd = iCheckCount * 2;
                        for (int i = 0; i < iCheckEnd; i++) {
                            if (i != 0) {
                                delta = movePointBySideDirection(collisionSide, delta, fStepDistance);
                            }

                            // Each candidate is offset from the original rectangles, not from the
                            // previous candidate.
                            RectF haveOffsetPhotoRect = new RectF(rectPhoto.left, rectPhoto.top, rectPhoto.right, rectPhoto.bottom);
                            haveOffsetPhotoRect.offset(delta.x, delta.y);

                            if (!photoEditHelper.isPhotoExceedEdge(haveOffsetPhotoRect)) {
                                RectF haveOffsetTotalFaceRect = new RectF(totalFaceRect.left, totalFaceRect.top, totalFaceRect.right, totalFaceRect.bottom);
                                haveOffsetTotalFaceRect.offset(delta.x, delta.y);
                                if (!photoEditHelper.isTotalfaceExceedSlotEdge(haveOffsetTotalFaceRect)) {

                                    ArrayList<RectF> haveOffsetFaceRects = new ArrayList<RectF>();
                                    for(RectF rectF : faceRects) {
                                        RectF haveOffsetRectF = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
                                        haveOffsetRectF.offset(delta.x, delta.y);
                                        haveOffsetFaceRects.add(haveOffsetRectF);
                                    }
                                    if (!isHitBetweenRastFace(phPage, haveOffsetFaceRects, rasterAreas)) {
                                        // move the image so the faces don't collide with the rasters.
                                        photoEditHelper.offset(delta.x, delta.y);
                                        phPhoto.setEditInfo(photoEditHelper.getRelativeMeta());
                                        faceRectsHashMap.remove(phPhoto.getSlotName());
                                        faceRectsHashMap.put(phPhoto.getSlotName(), haveOffsetFaceRects);
                                        bMovedFace = true;
                                        break;
                                    }
                                }
                            }
                        }

                        delta = movePointBySideDirection(collisionSide, delta, fStepDistance);
                        // next() is skipped after the last side, since eCollisionSideBottom has no
                        // following value.
                        if (iCollisionCount < (CollisionSide.values().length-1)) {
                            collisionSide = collisionSide.next();
                        }
                    }
                }

                if (!bMovedFace) {
                    // no position found, fall back to face detection.
                    photoEditHelper.doFaceDetect(phPhoto.getItemID());
                    photoEditHelper.applyNoBlankLimit();
                    phPhoto.setEditInfo(photoEditHelper.getRelativeMeta());

                    photoEditHelper.initFaceRect(phPhoto);

                    ArrayList<RectF> rectFList = new ArrayList<RectF>();
                    if (photoEditHelper.getFaceRects() != null) {
                        for (RectF rectF : photoEditHelper.getFaceRects()) {
                            rectFList.add(mapRectFtoPage(rectF, this, phPhoto.getSlotName()));
                        }
                    }
                    if (rectFList.size() > 0) {
                        faceRectsHashMap.remove(phPhoto.getSlotName());
                        faceRectsHashMap.put(phPhoto.getSlotName(), rectFList);
                    }
                }
            }
        }
    }

    /** clock-wise */
    public enum CollisionSide {
        eCollisionSideLeft,
        eCollisionSideTop,
        eCollisionSideRight,
        eCollisionSideBottom;

        /**
         * eCollisionSideBottom has no successor: values()[4] is out of range, so callers must stop
         * before calling next() on it.
         */
        public CollisionSide next() {
            return values()[(this.ordinal() + 1)];
        }
    }

    /**
     * Moves the shared point one step along the side being walked and returns the same object;
     * components within 0.1 of zero snap to 0, so a float sum such as 16 - 16.00001 lands exactly
     * on 0.
     */
    protected PointF movePointBySideDirection(CollisionSide collisionSide, PointF point, float stepDistance) {
        switch (collisionSide) {
            case eCollisionSideTop:
                point.x = point.x + stepDistance;
                break;
            case eCollisionSideRight:
                point.y = point.y + stepDistance;
                break;
            case eCollisionSideBottom:
                point.x = point.x - stepDistance;
                break;
            case eCollisionSideLeft:
                point.y = point.y - stepDistance;
                break;
            default:
                break;
        }
        if (Math.abs(point.x) < 0.1f)
            point.x = 0.0f;
        if (Math.abs(point.y) < 0.1f)
            point.y = 0.0f;
        return point;
    }

    public void setForceOptionFill(boolean forceOptionFill) {
        this.forceOptionFill = forceOptionFill;
    }

    public boolean isForceOptionFill() {
        return this.forceOptionFill;
    }

    public boolean isInSelectCoverMode() {
        return inSelectCoverMode;
    }
    public void setInSelectCoverMode(boolean inSelectCoverMode) {
        this.inSelectCoverMode = inSelectCoverMode;
    }

    public boolean hasDefaultCaption()
    {
        return false;
    }

    public boolean hasExceededCaption()
    {
        return false;
    }

    public boolean isPreviewMode() {
        return false;
    }

    public void setPreviewMode(boolean isPreviewMode) {
        return;
    }
}
