/*
 * Rebuilds the child views of a photo book page from its page model and layout template.
 * internalRefresh first repairs the page where needed, saving it after each change: it swaps a
 * cover template that has no photo slots, replaces a 99999-prefixed rear cover template on a
 * non-social book, and drops local photos whose files are gone. It then removes views whose slots
 * the template no longer has. Next it walks the template's z-order list and creates or updates the
 * text wrap, photo, caption, line and cover views for each entry, so list order decides how they
 * stack. The view maps are keyed by slot identifiers and persist between refreshes, so an existing
 * view is updated rather than added again.
 */
package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.common.collect.Sets;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.CropRect;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PageTemplateMatcher;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterElement;
import com.zalrolix.wrenda.mode.SlotInfo;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.LayoutMode;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A FrameLayout whose slot views are tracked in the maps below; each entry is the live view for
 * one slot, so a refresh can update, keep or remove it by key.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTappedListener
{

    /**
     * Keyed by PhotoSlot.imagePath; the removal pass in internalRefresh drops any key not found
     * among the current photo slots.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
    /**
     * Shares keys with photoViews; when a photo slot disappears, its entry here is removed and the
     * view hidden.
     */
    protected HashMap<String, ImageView> imageViews = new HashMap<String, ImageView>();
    /**
     * Cover image views keyed by RasterElement.text and scaled with FIT_XY.
     */
    protected HashMap<String, ImageView> backgroundViews = new HashMap<String, ImageView>();
    /**
     * Its keys are also used to look up captionContainers, so both maps are emptied together when
     * containers are enabled.
     */
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();

    protected HashMap<String, ImageView> lineViews = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();
    /**
     * Holds the rear-cover logo view under the key logoSlot.
     */
    protected HashMap<String, ImageView> maskViews = new HashMap<String, ImageView>();

    /**
     * Keyed by photo slot imagePath and dropped together with the photoViews entry.
     */
    protected HashMap<String, RelativeLayout> borderLayouts = new HashMap<String, RelativeLayout>();
    protected HashMap<String, LinearLayout> captionContainers = new HashMap<String, LinearLayout>();
    protected WDPage page;
    protected int pageWidth, pageHeight;
    protected PhotoBook book;
    protected RectF layoutMargins;
    /**
     * Created the first time a refresh finds photo slots, sized to the full page; later refreshes
     * only resize it.
     */
    protected WDSlotBorderView slotBorderView;
    protected ImageView foilView;
    protected boolean doubleTapEnabled = true;
    protected boolean longTapEnabled = true;
    /**
     * Reset on each refresh to hold one false entry per current photo slot and cover slot, plus
     * foil_slot for foil templates.
     */
    protected HashMap<String, Boolean> photoLoadStates = new HashMap<String, Boolean>();
    /**
     * internalRefresh calls onPageLoadingComplete on it directly for a text-only front cover with
     * no photo slots.
     */
    protected ImageLoadListener pageLoadingListener;
    protected static float scale;
    protected static final String TAG = WDPageView.class.getSimpleName();
    /**
     * When true, internalRefresh calls addOnClickSupport after all views are placed.
     */
    protected boolean clickSupportEnabled = false;
    /**
     * When true, each caption view has a container under the same key, removed alongside it.
     */
    protected boolean captionContainersEnabled = false;
    /**
     * Chooses whether the file-existence check reads the selected photo's thumbnail URL or its
     * preview URL.
     */
    protected boolean useThumbnail = false;

    /**
     * Identifies a loaded cover image by source path, page size, template id and page index;
     * equality needs all five to match, and a key with a null size on either side is never equal.
     */
    private static class SlotKey
    {
        String key = null;
        private int index;
        private String tag;
        SizeF size = new SizeF(0, 0);
        public SlotKey(String key,SizeF size,String tag,int index){
            this.key = key;
            this.size = size;
            this.tag = tag;
            this.index = index;
        }
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
                return false;
            if (!(obj instanceof SlotKey))
                return false;
            SlotKey another = (SlotKey) obj;
            if (another.size == null)
                return false;
            if (this.size == null)
                return false;
            // Sizes are compared as exact float values, so 1000x1500 and 1000x1500.5 are different
            // keys.
            return another.key.equals(key) && (another.size.width == this.size.width) && (another.size.height == this.size.height)
                    && TextUtils.equals(another.tag, this.tag) && (another.index == this.index);
        }

    }

    /**
     * Callbacks for the loading progress of a page's slot images; within internalRefresh only
     * onPageLoadingComplete is called.
     */
    public interface ImageLoadListener
    {
        void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot photoSlot);

        void onImageLoadingFailed(WDPageView pageView, PhotoSlot photoSlot);

        void onImageLoadingStarted(WDPageView pageView, PhotoSlot photoSlot);

        void onPageLoadingComplete(WDPageView pageView);
    }

    /**
     * Brings the page's views in line with its model; force, useDefaultParamForVendor,
     * caller_result and caller_Template go unchanged to refreshPhotoSlot for each photo slot
     * refreshed. The page is saved after each model change, and the method returns early for back
     * covers, for add pages, or when the template has no caption slots for the layout while
     * captions are pending.
     */
    protected void internalRefresh(boolean force,boolean useDefaultParamForVendor,PageTemplateMatcher.MatchResult caller_result,LayoutTemplate caller_Template)
    {
        // refresh foreground and background
        refreshFgAndBg();
        // Back covers and the add-page placeholder get only the foreground and background refresh;
        // none of their slots are built.
        if (page.getPageType() == PageType.CoverFrontBack || page.getPageType() == PageType.CoverRearBack)
        {
            AppLogger.debug("pagination", "internalRefresh--->return 1");
            return;
        }
        if (page.getPageType() == PageType.AddPage)
        {
            AppLogger.debug("pagination", "internalRefresh--->return 2");
            return;
        }
        LayoutTemplate layoutTemplate = page.getLayoutTemplate();
        // A text-only front or rear cover template is kept even when the page has no photo or
        // caption, so the clean-up below skips it.
        boolean isTextCoverWithoutPhotoOrCaption = layoutTemplate != null
                && layoutTemplate.isTextOnlyTemplate()
                && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear);
        // REMOVE ALL CONTENT IF NEEDED
        if (!page.hasPhotoOrCaptionAdded()
                && !isTextCoverWithoutPhotoOrCaption)
        {
            // An empty page cannot stay in a caption layout: ModeDefaultCP and ModeEnlargeCP are
            // switched to their no-caption mode before captions are dropped.
            if (page.getLayout() == LayoutMode.ModeDefaultCP
                    || page.getLayout() == LayoutMode.ModeEnlargeCP)
            {
                page.changeToNoCaptionLayoutMode();
            }
            if (captionViews != null && captionViews.size() > 0)
            {
                for (Map.Entry<String, TextView> entry : captionViews.entrySet())
                {
                    TextView captionView = entry.getValue();
                    removeView(captionView);
                }
                captionViews.clear();
                // Containers are only tracked when captionContainersEnabled is true.
                if(captionContainersEnabled){
                    for (Map.Entry<String, LinearLayout> entry : captionContainers.entrySet())
                    {
                        removeView(entry.getValue());
                    }
                    captionContainers.clear();
                }
                // The model's captions are removed only when caption views were present.
                page.removeCaptions();
            }
            // On an empty page the slot adjustments are reset and the page saved, whether or not
            // any captions were removed.
            page.resetAdjustSlots();
            page.doSave();
        }

        // UPDATE TEMPLATE IF A COVER TEMPLATE HAS NO PHOTO SLOTS

        ArrayList<CaptionSlot> temp_captionSlots;
        ArrayList<String> zOrderSlots;
        ArrayList<PhotoSlot> photoSlots;
        ArrayList<RasterElement> coverSlot;
        ArrayList<CropRect> lineSlots;
        ArrayList<SlotInfo> textWrapSlots;
        if (layoutTemplate != null)
        {
            photoSlots = page.getPhotoSlotList();

            // A front or rear cover whose non-text template has no photo slots is given a new
            // template. Front covers get ModeEnlarge and rear covers ModeDefault, and the first
            // typed template in ModeEnlarge is used (kind 1 for front, 2 for rear), falling back
            // to the default template.
            if (!layoutTemplate.isTextOnlyTemplate()
                    && (photoSlots == null || photoSlots.size() <= 0)
                    && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear))
            {
                page.removeCaptions();
                page.setLayout(page.getPageType() == PageType.CoverFront ? LayoutMode.ModeEnlarge
                        : LayoutMode.ModeDefault);
                List<LayoutTemplate> lst = LayoutTemplateManager
                        .getInstance()
                        .getTypedTemplatesBy(page.getPageType() == PageType.CoverFront ? 1 : 2,
                                1, LayoutMode.ModeEnlarge);

                if (lst != null && lst.size() > 0)
                {
                    layoutTemplate = lst.get(0);
                }
                else
                {
                    layoutTemplate = LayoutTemplateManager.getInstance()
                            .getDefaultLayoutTemplate();

                }

                // Failures while building or sending the tracking event, including a null book,
                // are caught and only printed, so the template repair still completes.
                try
                {
                    if (photoSlots != null && photoSlots.size() > 0)
                    {
                        TrackerHelper.sendEvent(
                                PurpleRainApp.getLastInstance(),
                                "Cover Losing",
                                "WDPageView-template error!",
                                "template=" + layoutTemplate.getTemplateUID()
                                        + "." + layoutTemplate.getCurrentVersion()
                                        + ", book="
                                        + book.getUUID()
                                        + (", " + Preference.getInstallID()),
                                1L);
                    }
                    else
                    {
                        TrackerHelper.sendEvent(
                                PurpleRainApp.getLastInstance(),
                                "Cover Losing",
                                "WDPageView-template error-photoSlots null!",
                                "template=" + layoutTemplate.getTemplateUID()
                                        + "." + layoutTemplate.getCurrentVersion()
                                        + ", book="
                                        + book.getUUID()
                                        + (", " + Preference.getInstallID()),
                                1L);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // After saving, the template and photo slots are read back from the page so the
                // rest of the refresh works on the stored values.
                page.setLayoutTemplate(layoutTemplate);

                page.doSave();

                layoutTemplate = page.getLayoutTemplate();
                photoSlots = page.getPhotoSlotList();

            }
            
            
            // a rear cover of a non-social book must not use a "99999" template
            if(book != null && !book.isSocialBook() && 
                    page.getPageType() == PageType.CoverRear 
                    && layoutTemplate.getTemplateUID().startsWith("99999"))
            {
                // Takes the first ModeDefault rear-cover template whose UID is non-null and not
                // prefixed 99999; if none qualifies or the list is empty, getRearLayoutTemplate is
                // used.
                List<LayoutTemplate> lst = LayoutTemplateManager
                        .getInstance()
                        .getTypedTemplatesBy(2,
                                1, LayoutMode.ModeDefault);
                LayoutTemplate template = null;
                if (lst != null && lst.size() > 0)
                {
                    for (LayoutTemplate t : lst)
                    {
                        if (t.getTemplateUID() == null) continue;
                        if (!t.getTemplateUID().startsWith("99999"))
                        {
                            template = t;
                            break;
                        }
                        
                    }
                    if (template == null) 
                    {
                        template = LayoutTemplateManager.getInstance().getRearLayoutTemplate();
                    }
                }
                else
                {
                    template = LayoutTemplateManager.getInstance().getRearLayoutTemplate();

                }

                try
                {
                    if (photoSlots != null && photoSlots.size() > 0)
                    {
                        TrackerHelper.sendEvent(
                                PurpleRainApp.getLastInstance(),
                                "Rear Cover Losing",
                                "WDPageView-template error!",
                                "template=" + template.getTemplateUID()
                                        + "." + template.getCurrentVersion()
                                        + ", book="
                                        + book.getUUID()
                                        + (", " + Preference.getInstallID()),
                                1L);
                    }
                    else
                    {
                        TrackerHelper.sendEvent(
                                PurpleRainApp.getLastInstance(),
                                "Rear Cover Losing",
                                "WDPageView-template error-photoSlots null!",
                                "template=" + template.getTemplateUID()
                                        + "." + template.getCurrentVersion()
                                        + ", book="
                                        + book.getUUID()
                                        + (", " + Preference.getInstallID()),
                                1L);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // The replacement is applied only when non-null, with ModeDefault and reset slot
                // adjustments, then saved and read back as in the cover repair above.
                if (template != null)
                {
                    page.setLayout(LayoutMode.ModeDefault);
                    page.setLayoutTemplate(template);
                    page.resetAdjustSlots();
                    page.doSave();
                    layoutTemplate = page.getLayoutTemplate();
                    photoSlots = page.getPhotoSlotList();                    
                }

            }


            // The z-order list for the current layout drives every view built below; each entry is
            // a slot id matched against text wrap titles, photo image paths, caption slot ids,
            // line labels and cover texts.
            zOrderSlots = layoutTemplate.getZOrderWithLayoutMode(page.getLayout());

           
            // A text-only front cover with no photo slots and an empty z-order is switched to its
            // caption layout (ModeDefault to ModeDefaultCP, ModeEnlarge to ModeEnlargeCP), and the
            // z-order is fetched again for that mode; other layouts keep their mode.
            if (layoutTemplate.isTextOnlyTemplate() && page.getPageType() == PageType.CoverFront
                    && (photoSlots == null || photoSlots.size() <= 0) && (zOrderSlots == null || zOrderSlots.size() <= 0))
            {
                if (page.getLayout() == LayoutMode.ModeDefault)
                {
                    page.setLayout(LayoutMode.ModeDefaultCP);
                    page.doSave();
                }
                else
                {
                    if (page.getLayout() == LayoutMode.ModeEnlarge)
                    {
                        page.setLayout(LayoutMode.ModeEnlargeCP);
                        page.doSave();
                    }
                }
                zOrderSlots = layoutTemplate.getZOrderWithLayoutMode(page.getLayout());
                try
                {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing",
                            "WDPageView-template error 2!", "book=" + book.getUUID() + (", " + Preference.getInstallID()), 1L);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
           
            // remove local photos whose files no longer exist
            if (zOrderSlots != null && photoSlots != null)
            {
                // A slot's photo file is checked only when its URL has the file scheme, the view
                // sits in WDDesignPhotoBookActivity and the photo's source is Local.
                for (PhotoSlot photoSlot : photoSlots)
                {
                    WDPhoto wdp = page.getPhoto(photoSlot.imagePath);
                    if (wdp != null && wdp.getSelectedPhoto() != null)
                    {
                        String url = null;
                        if(useThumbnail)
                            url = wdp.getSelectedPhoto().getThumbnail();
                        else
                            url = wdp.getSelectedPhoto().getPreview();
                        {
                            Scheme uriScheme = Scheme.ofUri(url);
                            boolean needCheckFileExist = uriScheme == Scheme.FILE;
                            needCheckFileExist = needCheckFileExist && getContext() instanceof WDDesignPhotoBookActivity;
                            needCheckFileExist = needCheckFileExist && wdp.getSelectedPhoto().getSource() == Source.Local;
                            if (needCheckFileExist)
                            {
                                try
                                {
                                    String filepath = (wdp.getSelectedPhoto().getUri().replaceFirst("file://", ""));
                                    File file = new File(filepath);
                                    if (!file.exists())
                                    {
                                        // A missing file clears that slot's image; any exception
                                        // during the check is logged and the slot is left as it
                                        // is.
                                        _removeImage(photoSlot, null, false);
                                        try
                                        {
                                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing",
                                                    "WDPageView-file exist error!",
                                                    "filepath=" + filepath + ", book=" + book.getUUID() + (", " + Preference.getInstallID()), 1L);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    AppLogger.debug(TAG, e.toString());
                                }
                            }
                            
                        }
                    }
                }
                // Read back after the loop so the later steps use the page's lists after any
                // removals.
                layoutTemplate = page.getLayoutTemplate();
                photoSlots = page.getPhotoSlotList();
            }
            // end check file exist

            // CHANGE CAPTION SLOTS IF NEEDED

            temp_captionSlots = layoutTemplate.getLayoutTemplateCaptionSlots(page.getLayout());
            coverSlot = layoutTemplate.getLayoutTemplateCoverSlots(page.getLayout());
            lineSlots = layoutTemplate.getLayoutTemplateLineSlots(page.getLayout());
            textWrapSlots = layoutTemplate.getLayoutTemplateTextWrapSlots(page.getLayout());
            // layoutMargins is only updated when a template exists; without one it keeps its
            // previous value.
            this.layoutMargins = layoutTemplate.getDefaultLayoutMargins();
 
        }
        else
        {
            // Without a template every slot list is null, so the passes below remove all photo,
            // caption, text wrap, line and cover views and build nothing new.
            temp_captionSlots = null;
            zOrderSlots = null;
            photoSlots = null;
            coverSlot = null;
            lineSlots = null;
            textWrapSlots = null;
        }
        // REMOVE PHOTOS IF SLOT NO LONGER EXISTS
        Iterator<String> it = photoViews.keySet().iterator();
        boolean isFound = false, doContinue = false;
        while (it.hasNext())
        {
            isFound = false;
            doContinue = true;
            String key = it.next();
            // Linear search of the current photo slots for this view's key; doContinue stops the
            // scan at the first match.
            for (int i = 0; doContinue && photoSlots != null
                    && i < photoSlots.size(); i++)
            {
                PhotoSlot gridItem = photoSlots.get(i);
                if (gridItem.imagePath.equals(key))
                {

                    // Slot found, no need to search further
                    isFound = true;
                    doContinue = false;
                }
            }
            if (!isFound)
            {
                removeView(photoViews.get(key));

                photoViews.remove(key);
                // The matching imageViews entry is dropped from the map and its view hidden with
                // GONE rather than removed here.
                ImageView cropRect = imageViews.remove(key);
                if (cropRect != null)
                {
                    cropRect.setVisibility(View.GONE);
                }
                borderLayouts.remove(key);

                // The entry was removed from the map directly, not through the iterator, so a
                // fresh iterator is taken; reusing the old one would throw
                // ConcurrentModificationException. Restarting from the beginning is harmless
                // because kept keys are simply found again.
                it = photoViews.keySet().iterator();
            }
        }
        // REMOVE CAPTIONS IF NEW COUNT IS DIFFERENT THAN CURRENT COUNT
        // (only a shortcut so no need
        // to check every slot)
        // the caption containers are removed as well

        if (captionViews != null
                && captionViews.size() > 0
                && (temp_captionSlots == null
                        || temp_captionSlots.size() == 0 || (temp_captionSlots != null
                        && temp_captionSlots.size() > 0 && captionViews.size() != temp_captionSlots.size())))
        {

            // Captions are replaced as a whole. All views go when the template has no caption
            // slots or a different count, for example 3 caption views against 2 slots; with equal
            // counts the existing views are kept.
            for (String key : captionViews.keySet())
            {
                removeView(captionViews.get(key));
                if(captionContainersEnabled)
                    removeView(captionContainers.get(key));
            }
            captionViews.clear();
            if(captionContainersEnabled)
                captionContainers.clear();
        }

        // remove text wraps
        if (textWrapViews != null && textWrapViews.size() > 0
                && (textWrapSlots == null || textWrapSlots.size() == 0))
        {
            // Text wrap views, and line views below, are removed only when the template has none
            // of that kind; otherwise the existing ones stay for the refresh loop.
            for (String key : textWrapViews.keySet())
            {
                removeView(textWrapViews.get(key));
            }
            textWrapViews.clear();
        }
        // remove lines
        if (lineViews != null && lineViews.size() > 0
                && (lineSlots == null || lineSlots.size() == 0))
        {
            for (String key : lineViews.keySet())
            {
                removeView(lineViews.get(key));
            }
            lineViews.clear();
        }

        // REMOVE COVER SLOT IF EXISTS
        if (backgroundViews != null && backgroundViews.size() > 0)
        {
            if (coverSlot == null || coverSlot.size() == 0)
            {
                for (String key : backgroundViews.keySet())
                {
                    removeView(backgroundViews.get(key));
                }
                backgroundViews.clear();
            }
            else
            {
                // A cover view is kept when its key is among the cover slot texts. toRemove equals
                // current, because the difference of current and the view keys is a subset of
                // current, so only views whose key no cover slot has are removed; views {a, b}
                // with slots {b, c} lose a.
                Set<String> current = Sets.newHashSet();
                for (RasterElement r : coverSlot)
                    current.add(r.text);
                if (!current.containsAll(backgroundViews.keySet()) || !backgroundViews.keySet().containsAll(current))
                {
                    Set<String> toRemove = Sets.union(current, Sets.difference(current, backgroundViews.keySet()));

                    // A copy of the key set is iterated because entries are removed inside the
                    // loop.
                    for (String key : new HashSet<String>(backgroundViews.keySet()))
                    {
                        if (!toRemove.contains(key))
                        {
                            removeView(backgroundViews.get(key));
                            backgroundViews.remove(key);
                        }
                    }
                }
            }
        }
        // Rebuilt from scratch so keys of slots that no longer exist do not linger.
        photoLoadStates.clear();
        if (photoSlots != null)
        {
            for (PhotoSlot photo : photoSlots)
            {
                photoLoadStates.put(photo.imagePath, false);
            }
        }
        if (coverSlot != null)
        {
            for (RasterElement element : coverSlot)
            {
                photoLoadStates.put(element.text, false);
            }
        }
        AppLogger.debug(TAG, "internal refresh: photo load states " + photoLoadStates);
        if (zOrderSlots != null)
        {

            // Only a rear cover places the logo, both in the text-only pass and next to its
            // matching photo slot.
            boolean needFlipToLand = false;
            if(page.getPageType() == WDPage.PageType.CoverRear)
                needFlipToLand = true;

            // GO THROUGH PHOTO SLOTS
            for (String element : zOrderSlots)
            {

                // a text wrap is refreshed before its photo slot
                if (layoutTemplate.isTextOnlyTemplate() && needFlipToLand && (photoSlots == null || photoSlots.size() <= 0))
                {
                    // For a text-only rear cover with no photo slots, the logo is laid out again
                    // on every z-order entry; the view is created and stored under logoSlot on the
                    // first pass and only re-laid out after that.
                    ImageView logoView = maskViews.get("logoSlot");
                    FrameLayout.LayoutParams cropLayout = calculateLogoLayoutParams();
                    if (logoView != null)
                    {
                        updateViewLayout(logoView, cropLayout);
                    }
                    else
                    {
                        logoView = new ImageView(getContext());
                        addView(logoView, cropLayout);
                        maskViews.put("logoSlot", logoView);
                    }

                    // logo_pashadow is used on a light background and logo_pashadow_w otherwise;
                    // when the logo is not shown, the drawable is cleared but the view stays.
                    if (page.isLogoShown())
                    {
                        if(page.isBgLight())
                            logoView.setImageResource(R.drawable.logo_pashadow);
                        else
                            logoView.setImageResource(R.drawable.logo_pashadow_w);
                    }
                    else
                        logoView.setImageDrawable(null);

                }
                if (photoSlots != null)
                {

                    // Text wraps whose title matches the current entry are refreshed before the
                    // photo slot with the same id.
                    if (textWrapSlots != null && textWrapSlots.size() > 0)
                    {
                        for (SlotInfo textWrapRect : textWrapSlots)
                        {
                            if (!textWrapRect.title.equals(element))
                                continue;

                            refreshTextWrap(textWrapRect);

                        }
                    }

                    for (PhotoSlot cropRect : photoSlots)
                    {
                        if (!cropRect.imagePath.equals(element))
                            continue;
                        // On a rear cover the logo is placed and refreshProfileImage called before
                        // the matching photo; with a 99999-prefixed template the loop stops there
                        // and the photo slot itself is not refreshed.
                        if (needFlipToLand)
                        {
                            ImageView logoView = maskViews.get("logoSlot");
                            FrameLayout.LayoutParams cropLayout = calculateLogoLayoutParams();

                            if (logoView != null)
                            {
                                updateViewLayout(logoView, cropLayout);

                            }
                            else
                            {
                                logoView = new ImageView(getContext());
                                addView(logoView, cropLayout);
                                maskViews.put("logoSlot", logoView);
                            }
                            if (page.isLogoShown())
                            {
                                if(page.isBgLight())
                                    logoView.setImageResource(R.drawable.logo_pashadow);
                                else
                                    logoView.setImageResource(R.drawable.logo_pashadow_w);
                            }
                            else
                                logoView.setImageDrawable(null);

                            refreshProfileImage();
                            if(layoutTemplate.getTemplateUID().startsWith("99999"))
                                break;
                        }
                        // isNew reflects the map before refreshPhotoSlot runs, so it tells whether
                        // this slot had no photo view on entry.
                        boolean isNew = photoViews.get(cropRect.imagePath) == null;
                        refreshPhotoSlot(cropRect, force,caller_result,useDefaultParamForVendor,caller_Template,false);
                        
                        // a newly added photo on a page in mask mode hides the touch views
                        if (isNew)
                        {
                            // On a regular page in mask mode, a slot that had no view makes every
                            // ImageTouchView in photoViews INVISIBLE, earlier ones included;
                            // entries with an empty key are skipped.
                            if (page.getPageType() == PageType.Page &&
                                    page.isMaskMode())
                            {
                                Set<Map.Entry<String, ImageView>> entrySet = photoViews.entrySet();
                                for (Map.Entry<String, ImageView> e : entrySet)
                                {
                                    if (e != null)
                                    {
                                        String id = e.getKey();
                                        if (TextUtils.isEmpty(id))
                                        {
                                            continue;
                                        }
                                        
                                        ImageView mask = e.getValue();
                                        if (mask instanceof ImageTouchView)
                                        {
                                            mask.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            }
                        }

                        // Only the first photo slot with this id is handled for each z-order
                        // entry.
                        break;
                    }
                }

                // GO THROUGH CAPTION SLOTS
                if (temp_captionSlots != null && temp_captionSlots.size() > 0)
                {
                    // If the template reports no caption slots for the current layout, the whole
                    // refresh stops here, skipping the remaining entries, the border view, the
                    // foil, click support and invalidate.
                    if (layoutTemplate != null)
                    {
                        ArrayList<CaptionSlot> templateCaptionSlots = layoutTemplate.getLayoutTemplateCaptionSlots(page.getLayout());
                        if (templateCaptionSlots == null || templateCaptionSlots.size() <= 0)
                        {
                            AppLogger.error(TAG, "temp_captionSlots==null!");
                            return;
                        }
                    }

                    for (CaptionSlot capSlot : temp_captionSlots)
                    {
                        if (!capSlot.slotId.equals(element))
                            continue;

                        {
                            // When captions must be centered and a positive center Y exists, a
                            // serialized copy gets that centerY and is refreshed instead, so the
                            // template's own slot keeps its value.
                            if (page.isCaptionNeedToCenter())
                            {
                                float captionCenterY = page.getSortedCaptionSlotsCenterY();
                                if (captionCenterY > 0)
                                {
                                    CaptionSlot copyCaptionSlot = DeviceUtils.copySerializable(capSlot);
                                    copyCaptionSlot.centerY = captionCenterY;
                                    refreshCaption(copyCaptionSlot);
                                    break;
                                }
                            }
                            refreshCaption(capSlot);
                        }
                        break;
                    }
                }

                // refresh lines
                if (lineSlots != null && lineSlots.size() > 0)
                {
                    // Every line slot with a matching label is refreshed; unlike the other kinds,
                    // this loop does not stop at the first match.
                    for (CropRect lineRect : lineSlots)
                    {
                        if (!lineRect.label.equals(element))
                            continue;
                        refreshLine(lineRect);
                    }
                }

                // GO THROUGH COVER SLOT
                if (coverSlot != null && coverSlot.size() > 0)
                {
                    for (RasterElement e : coverSlot)
                    {
                        if (!e.text.equals(element))
                            continue;
                        ImageView coverView = backgroundViews.get(e.text);
                        LayoutParams cropLayout = null;
                        // With no sourceUrl, the cover image uses the element's fractional box
                        // scaled by the page size: left 0.1 and width 0.5 on a 1000 px wide page
                        // give leftMargin 100 and width 500. Otherwise it takes the layout of the
                        // photo slot named by sourceUrl.
                        if (TextUtils.isEmpty(e.sourceUrl))
                        {
                            cropLayout = new LayoutParams((int) (pageWidth * e.width), (int) (pageHeight * e.height));
                            cropLayout.leftMargin = (int) (pageWidth * e.left);
                            cropLayout.topMargin = (int) (pageHeight * e.top);
                        }
                        else
                            cropLayout = getLayoutParamsBySlot(page.getPhotoSlot(e.sourceUrl));
                        if (coverView != null)
                        {
                            // An existing view is re-laid out and raised above the children added
                            // before it, then its image is reloaded.
                            updateViewLayout(coverView, cropLayout);
                            coverView.bringToFront();
                            Object loadedPic = coverView.getTag();
                            SlotKey loaded = new SlotKey(e.sourcePath, new SizeF(pageWidth, pageHeight),
                                    page.getTemplateId(), page.getParent() == null ? -1 : page.getParent()
                                            .getPageIndex(page));
                            reloadPNG(coverView, e);
                        }
                        else
                        {
                            // The new view is stored under the element text, so the removal pass
                            // above can match it on the next refresh.
                            coverView = new ImageView(getContext());
                            coverView.setScaleType(ImageView.ScaleType.FIT_XY);
                            addView(coverView, cropLayout);
                            backgroundViews.put(e.text, coverView);
                            reloadPNG(coverView, e);
                        }
                        break;
                    }
                }

            }

            // Caption and social control positions are checked once, after every caption has been
            // placed.
            if (temp_captionSlots != null && temp_captionSlots.size() > 0)
            {
                checkCoverCaptionPosition();
                refreshSocialCtrlsPosition();
            }

            if (lineSlots != null && lineSlots.size() > 0)
            {
                refreshLineSlotVisibility();
            }

            if (photoSlots != null && photoSlots.size() > 0)
            {
                // The border view covers the whole page and is added after the slot views built on
                // the first refresh.
                if (slotBorderView == null)
                {
                    slotBorderView = new WDSlotBorderView(getContext());
                    slotBorderView.init(pageWidth, pageHeight);
                    FrameLayout.LayoutParams cropLayout = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                    addView(slotBorderView, cropLayout);
                }
                else
                {
                    FrameLayout.LayoutParams cropLayout = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                    updateViewLayout(slotBorderView, cropLayout);
                }
            }
        }

        if (layoutTemplate != null)
        {
            // Foil templates get a full-page FIT_XY overlay and a foil_slot load state; otherwise
            // an existing foil view is hidden with GONE and kept for later use.
            if (layoutTemplate.isFoil())
            {
                if (foilView == null)
                {
                    foilView = new ImageView(getContext());
                    foilView.setScaleType(ImageView.ScaleType.FIT_XY);
                    FrameLayout.LayoutParams cropLayout = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                    addView(foilView, cropLayout);
                }
                else
                {
                    FrameLayout.LayoutParams cropLayout = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                    updateViewLayout(foilView, cropLayout);
                }
                photoLoadStates.put("foil_slot", false);
                refreshFoilView();
            }
            else
            {
                if (foilView != null && foilView.getVisibility() == VISIBLE)
                {
                    foilView.setVisibility(GONE);
                }
            }
        }

        bringViewsToFront();

        if (clickSupportEnabled) {
            addOnClickSupport();
        }

        // A text-only front cover with no photo slots reports completion here at once, since no
        // photo slot is refreshed for it.
        if (page.getPageType() == PageType.CoverFront)
        {
            if (layoutTemplate != null && layoutTemplate.isTextOnlyTemplate()
                    && (photoSlots == null || photoSlots.size() <= 0))
            {
                if (pageLoadingListener != null)
                {
                    pageLoadingListener.onPageLoadingComplete(this);
                }
            }
        }
        // showTemplateId is called even when layoutTemplate is null.
        showTemplateId(layoutTemplate);
        invalidate();
    }


}
