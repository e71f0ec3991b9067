/*
 * Renders one photo book page as a FrameLayout: template PNG backgrounds, an optional foil
 * overlay, a round profile picture and a debug template-id label, all loaded through Universal
 * Image Loader. Each load callback, whether it succeeds or fails, ends in onPhotoLoadComplete,
 * which marks that slot's name as done in photoLoadStates and tells pageLoadingListener once every
 * recorded flag is true. loadImageScaled looks in the memory cache, using the key the loader
 * itself would build, before it starts an asynchronous load. The layout helpers place overlays
 * using pageWidth and pageHeight, so those must be set before the helpers run.
 */
package com.zalrolix.wrenda.view;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterElement;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTappedListener {
    /**
     * Identifies the background a view last showed, and is stored as that view's tag. Two keys are
     * equal only when the source path, page width and height, template id and page index all
     * match.
     */
    private static class SlotKey {
        private int index;
        private String tag;

        String key = null;
        SizeF size = new SizeF(0, 0);

        public SlotKey(String key, SizeF size, String tag, int index) {
            super();
            this.key = key;
            this.size = size;
            this.tag = tag;
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            // Neither key may have a null size, and the other key's path must be non-null, because
            // equals dereferences it.
            if (o == null) {
                return false;
            }

            if (!(o instanceof SlotKey)) {
                return false;
            }

            SlotKey other = (SlotKey) o;
            if (other.size == null) {
                return false;
            }

            if (this.size == null) {
                return false;
            }

            // Example: two keys for the same path on a 1000x1400 page, with the same template id
            // and index 3, are equal; if one has index 4 instead, they are not.
            return other.key.equals(this.key) && other.size.width == this.size.width && other.size.height == this.size.height && TextUtils.equals(other.tag, tag) && other.index == this.index;
        }
    }

    protected final static String TAG = WDPageView.class.getSimpleName();

    protected static float scale;

    /**
     * Page-level load callbacks; within this class only onPageLoadingComplete is invoked, through
     * pageLoadingListener.
     */
    public interface ImageLoadListener {
        void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);
        void onImageLoadingComplete(Bitmap loadedImage, WDPageView pageView, PhotoSlot slot);
        void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);
        void onPageLoadingComplete(WDPageView pageView);
    }

    protected int pageWidth;
    protected int pageHeight;

    protected PhotoBook book;
    protected WDPage page;

    protected TextView captionView;

    /**
     * Slot views keyed by slot name. The profile picture is kept here under "profile_id",
     * alongside the photo views.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<>();
    protected HashMap<String, ImageView> backgroundViews = new HashMap<>();
    protected HashMap<String, TextView> captionViews = new HashMap<>();
    /**
     * Slot name to loaded flag. Any false entry holds back page completion, and
     * onPhotoLoadComplete only ever sets entries to true.
     */
    protected HashMap<String, Boolean> photoLoadStates = new HashMap<>();

    protected ImageView foilView;
    /**
     * When false, refreshFoilView hides the foil view and any background views named by enabled
     * cover raster elements.
     */
    protected boolean foilVisible = true;

    protected ImageLoadListener pageLoadingListener;

    /**
     * Does nothing unless the page's template is a foil template. In both the visible and the
     * hidden case the foil PNG is still loaded, so the "foil_slot" completion flag always gets
     * set.
     */
    protected void refreshFoilView() {
        LayoutTemplate layoutTemplate = page.getLayoutTemplate();
        if (layoutTemplate == null || !layoutTemplate.isFoil()) {
            return;
        }

        if (!foilVisible) {
            foilView.setVisibility(GONE);

        if (backgroundViews != null) {
            // Only enabled cover raster elements count, and each contributes its text as a slot
            // name. A background view is hidden only if its key is one of those names.
            ArrayList<RasterElement> bgSlots = layoutTemplate.getLayoutTemplateCoverSlots(page.getLayout());
            if (bgSlots != null) {
                ArrayList<String> slotNames = new ArrayList<String>();
                for (RasterElement rasterElement : bgSlots) {
                    if (rasterElement.enabled) {
                        slotNames.add(rasterElement.text);
                    }
                }

                    for (HashMap.Entry<String, ImageView> iter : backgroundViews.entrySet()) {
                        if (iter.getValue() != null && slotNames.contains(iter.getKey())) {
                            iter.getValue().setVisibility(GONE);
                        }
                }
            }
        }
        } else {
            foilView.setVisibility(VISIBLE);
        }

        ViewGroup.LayoutParams params = foilView.getLayoutParams();

        // Requests the image at 1.5 times the foil view's laid-out size; for example, a 400x300
        // view asks for 600x450.
        int w = (int) (params.width * 1.5f);
        int h = (int) (params.height * 1.5f);

        ImageSize imageSize = new ImageSize(w, h);
        NonViewAware imageAware = new NonViewAware(imageSize, ViewScaleType.fromImageView(foilView));
        // NonViewAware does not display anything, so the listener sets the bitmap on foilView
        // itself. Failure also reports "foil_slot" as done so that page completion cannot stall; a
        // cancelled load reports nothing.
        ImageLoader.getInstance().displayImage("templatethumbnail:\\" + layoutTemplate.getFoilPNG(), imageAware, placeholderOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                foilView.setImageBitmap(loadedImage);
                onPhotoLoadComplete("foil_slot");
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                onPhotoLoadComplete("foil_slot");
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }
        });
    }

    /**
     * Loads at the fixed 512x512 size with the default display options.
     */
    private void loadImage(String uri, ImageView target, ImageLoadingListener l) {
        loadImageScaled(uri, target, l, false);
    }

    /**
     * Resolves a bitmap for uri, from the memory cache when possible, and hands it to l. The
     * target view only supplies the scale type and is passed back to the listener; the view itself
     * is never set by this method.
     */
    private void loadImageScaled(String uri, ImageView target, ImageLoadingListener l, boolean useImageViewWidth) {
        // An empty uri is reported to the listener as a failure with a null FailReason. Two
        // tracking events describing the page's background state are then sent, and any exception
        // while building them is only printed.
        if (TextUtils.isEmpty(uri)) {
            if (l != null) {
                l.onLoadingFailed(uri, target, null);
            }
            try {
            MenuBar.BackgroundItem bgObj = page.getBgObj();
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "BG issues", "generateKey null!",
                    "templateid=" + page.getLayoutTemplate().getTemplateUID()
                                    + ", pageIndex=" + getPageIndex()
                                    + ", bgType=" + bgObj.getType()
                                    + ", bgName=" + page.getBgPatternName()
                        + ", flag=" + String.format("[%b,%b,%b,%b,%b,%b]",
                        page.isShouldShowDefaultBackground(),
                        page.haveDefaultBackground(),
                        page.isInSelectCoverMode(),
                        page.getParent().isBgColorCoverManuallySet(),
                        page.getParent().isBgColorCoverSet(),
                        page.isShouldFilterBgBlacklist())
                        + ", " + Preference.getInstallID(),
                    1L);

                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "BG issues", "generateKey null! - JSON",
                    "pageIndex=" + getPageIndex()
                        + ", json=" + page.getPattern() + ", " + Preference.getInstallID(),
                    1L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        ViewScaleType viewScaleType;

        // With no target view, the image is fitted inside the requested size.
        if (target == null) {
            viewScaleType = ViewScaleType.FIT_INSIDE;
        } else {
            viewScaleType = ViewScaleType.fromImageView(target);
        }

        // The high-resolution size is 1.5 times the screen's shorter side; for example, a
        // 1080-pixel side gives 1620x1620.
        int width = (int) (WrendaCommonUtils.getScreenShorterSideSize() * 1.5f);

        NonViewAware imageAware;
        if (useImageViewWidth) {
            imageAware = new NonViewAware(new ImageSize(width, width), viewScaleType);
        } else {
            imageAware = new NonViewAware(new ImageSize(512, 512), viewScaleType);
        }

        ImageSize targetSize;
        if (useImageViewWidth) {
            targetSize = new ImageSize(width, width);
        } else {
            targetSize = new ImageSize(512, 512);
        }
        // The target size is normalised the way the loader does it, so the key built next matches
        // the one the loader would store the bitmap under.
        targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, targetSize);
        String key = MemoryCacheUtils.generateKey(uri, targetSize);

        List<Bitmap> cachedBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(key, ImageLoader.getInstance().getMemoryCache());
        // On a cache hit the listener's onLoadingComplete runs at once on the calling thread, and
        // onLoadingStarted is never called.
        if (cachedBitmaps.size() > 0) {
            Bitmap result = cachedBitmaps.get(0);
            if (result != null) {
                if (l != null) {
                    l.onLoadingComplete(uri, target, result);
                }
                return;
            }
        }

        // A cache miss starts an asynchronous load with the display options that match the chosen
        // size.
        if (useImageViewWidth) {
            ImageLoader.getInstance().displayImage(uri, imageAware, highResDisplayOptions, l);
        } else {
            ImageLoader.getInstance().displayImage(uri, imageAware, defaultDisplayOptions, l);
        }
    }

    /**
     * Loads the raster element's PNG into view, then applies the background according to the page
     * type. An element with no source path is treated as already loaded and gets the page's
     * background colour instead.
     */
    protected void reloadPNG(final ImageView view, final RasterElement rasterElement) {
        final LayoutTemplate layoutTemplate = page.getLayoutTemplate();

        if (!TextUtils.isEmpty(rasterElement.sourcePath)) {
            ImageLoadingListener l = new ImageLoadingListener() {

                public void onLoadingCancelled(String imageUri, View view) {
                    AppLogger.debug(TAG, "reloadPNG onLoadingCancelled: ");
                }

                public void onLoadingComplete(String imageUri, View backgroundView, Bitmap bitmap) {
                    view.setImageBitmap(bitmap);

                    WDPage.PageType pageType = WDPageView.this.page.getPageType();
                    // For front and rear covers, a foil template first makes every ImageTouchView
                    // photo view visible. The cover colour is then reset to -1 before the
                    // background is reapplied.
                    if ((pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear)) {
                        if (layoutTemplate != null && layoutTemplate.isFoil()) {
                            for (HashMap.Entry<String, ImageView> iter : photoViews.entrySet()) {
                                if (iter != null && !TextUtils.isEmpty(iter.getKey())) {
                                    String slotName = iter.getKey();
                                    ImageView photoView = iter.getValue();

                                    if (photoView instanceof ImageTouchView) {
                                        photoView.setVisibility(VISIBLE);
                                    }
                                }
                            }
                        }

                        setCoverColor(-1);
                        applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), bitmap, rasterElement, view);

                        // The page index is -1 when the page has no parent book.
                        view.setTag(new SlotKey(rasterElement.sourcePath, new SizeF(pageWidth, pageHeight), page.getTemplateId(), page.getParent() == null ? -1 : page.getParent().getPageIndex(page)));
                        // For pattern backgrounds this call is skipped; applyBackground and
                        // loadPngBackground deal with them. Marking a slot twice does no harm,
                        // since each mark only sets its flag to true.
                        if (!page.isBgPattern()) {
                            onPhotoLoadComplete(rasterElement.text);
                        }
                    } else if (WDPageView.this.page.getPageType() == WDPage.PageType.Page) {
                        // Inner pages apply the background and show the photo views only in mask
                        // mode.
                        if (WDPageView.this.page.isMaskMode()) {
                            applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), bitmap, rasterElement, view);
                            for (HashMap.Entry<String, ImageView> iter : photoViews.entrySet()) {
                                if (iter != null && !TextUtils.isEmpty(iter.getKey())) {
                                    String slotName = iter.getKey();
                                    ImageView photoView = iter.getValue();
                                    if (photoView instanceof ImageTouchView) {
                                        photoView.setVisibility(VISIBLE);
                                    }
                                }
                            }

                            view.setTag(new SlotKey(rasterElement.sourcePath, new SizeF(pageWidth, pageHeight), page.getTemplateId(), page.getParent() == null ? -1 : page.getParent().getPageIndex(page)));
                            if (!page.isBgPattern()) {
                                onPhotoLoadComplete(rasterElement.text);
                            }
                        }
                    }
                }

                // A failed load still marks the slot done, so the page can finish loading.
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    onPhotoLoadComplete(rasterElement.text);
                }

                public void onLoadingStarted(String imageUri, View view) {

                }
            };
            // The element decides whether the image is loaded at screen-based high resolution or
            // at 512x512.
            loadImageScaled("templatethumbnail:\\" + rasterElement.sourcePath, view, l, rasterElement.useHighResImage());
        } else {
            onPhotoLoadComplete(rasterElement.text);

            if (layoutTemplate != null) {
                setCoverColor(page.getBgColor());
            }
        }
    }

    /**
     * A pattern file is drawn only when the page uses a pattern and the element is neither a
     * raster element nor set to show its original. Every other case sets the cover colour and
     * marks the element's slot as loaded.
     */
    private void applyBackground(WDPage page, boolean isBgPattern, String patternFile, int bgColor, Bitmap bitmap, RasterElement rasterElement, ImageView view) {
        if (rasterElement == null) {
            return;
        }

        if (!rasterElement.isRasterElement() && !rasterElement.isShowOriginal() && isBgPattern) {
            loadPngBackground(page, patternFile, bitmap, rasterElement, view);
        } else {
            setCoverColor(bgColor);
            onPhotoLoadComplete(rasterElement.text);
        }
    }

    /**
     * Debug aid controlled by the "showTemplateId" preference. The label is created once, with 5dp
     * margins, and is brought to the front each time so that views added later do not cover it.
     */
    protected void showTemplateId(LayoutTemplate layoutTemplate) {
        boolean showTemplateId = PreferenceStore.instance().getBoolean("showTemplateId", false);
        if (showTemplateId) {
            if (captionView == null) {
                captionView = new TextView(getContext());

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                params.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f);
                params.topMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f);

                addView(captionView, params);
            }

            captionView.setText(layoutTemplate.getTemplateUID());
            captionView.bringToFront();
        }
    }

    /**
     * Reuses the CircleImageView stored under "profile_id", or creates and registers one; either
     * way it is centred by calculateProfileLayoutParams.
     */
    protected void refreshProfileImage() {
        CircleImageView profileImage = (CircleImageView) photoViews.get("profile_id");

        final FrameLayout.LayoutParams params = calculateProfileLayoutParams();

        if (profileImage != null) {
            updateViewLayout(profileImage, params);
        } else {
            profileImage = new CircleImageView(getContext());

            addView(profileImage, params);

            photoViews.put("profile_id", profileImage);
        }

        if (page.isProfilePhotoShown()) {
            WDPhoto profilePhoto = page.getPhoto("profile_id");
            // With no selected photo, a blank square placeholder is shown instead of a load.
            if (profilePhoto == null || profilePhoto.getSelectedPhoto() == null) {
                profileImage.setImageResource(com.facebook.R.drawable.com_facebook_profile_picture_blank_square);
            } else {
                NonViewAware imageAware = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(profileImage));
                String cachedPath = profilePhoto.getSelectedPhoto().getPreview();

                final CircleImageView targetView = profileImage;
                ImageLoader.getInstance().displayImage(cachedPath, imageAware, defaultDisplayOptions, new SimpleImageLoadingListener() {
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
                        // The bitmap is applied through postInMainQuery instead of directly in the
                        // callback.
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            public void run() {
                                if (loadedImage != null) {
                                    targetView.setImageBitmap(loadedImage);
                                }
                            }
                        });

                    }
                });
            }
        } else {
            // Clears the image when the page does not show a profile photo; the view itself stays
            // in the layout.
            profileImage.setImageDrawable(null);
        }
    }

    /**
     * Marks slotName as loaded, then notifies the listener if no slot is still pending. Every
     * later call made while all flags are true notifies again.
     */
    protected void onPhotoLoadComplete(String slotName) {
        boolean allLoaded = true;

        photoLoadStates.put(slotName, true);

        for (HashMap.Entry<String,Boolean> iter : photoLoadStates.entrySet()) {
            if (!iter.getValue()) {
                allLoaded = false;
                break;
            }
        }

        if (allLoaded) {
            if (pageLoadingListener != null) {
                // Notifies at once unless the page is a text-only front cover with no photo slots.
                if (page.getPageType() != WDPage.PageType.CoverFront
                        || page.getLayoutTemplate() == null
                        || !page.getLayoutTemplate().isTextOnlyTemplate()
                        || (page.getLayoutTemplate().getLayoutTemplatePhotoSlots(page.getLayout()) != null
                        && page.getLayoutTemplate().getLayoutTemplatePhotoSlots(page.getLayout()).size() > 0)) {
                    AppLogger.debug(TAG, "onPhotoLoadComplete: photo load states " + photoLoadStates);
                    pageLoadingListener.onPageLoadingComplete(this);
                } else if (captionViews != null && captionViews.size() == page.getLayoutTemplate().getLayoutTemplateCaptionSlots(page.getLayout()).size()) {
                    // text-only front cover: complete only once every caption view exists
                    AppLogger.debug(TAG, "onPhotoLoadComplete: photo load states " + photoLoadStates);
                    pageLoadingListener.onPageLoadingComplete(this);
                }
            }
        }
    }

    /**
     * The logo is 15% of the page width, with a 633:195 width-to-height ratio, centred
     * horizontally and centred vertically on 90% of the page height. Example: a 1000x1400 page
     * gives 150x46 at left 425, top 1236.
     */
    protected FrameLayout.LayoutParams calculateLogoLayoutParams() {
        float logoWidth = pageWidth * 0.15f;
        float logoHeight = logoWidth * 195 / 633;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) logoWidth, (int) logoHeight);

        params.leftMargin = (int) (pageWidth / 2 - logoWidth / 2);
        params.topMargin = (int) (0.9f * pageHeight - logoHeight / 2);

        return params;
    }

    /**
     * A square 15% of the page width, centred on the page. Example: a 1000x1400 page gives 150x150
     * at left 425, top 625.
     */
    protected FrameLayout.LayoutParams calculateProfileLayoutParams() {
        float profileWidth = pageWidth * 0.15f;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) profileWidth, (int) profileWidth);

        params.leftMargin = (int) (pageWidth / 2 - profileWidth / 2);
        params.topMargin = (int) (pageHeight / 2 - profileWidth / 2);

        return params;
    }

    /**
     * Photo slots take precedence over caption slots that share the same name. An empty name
     * returns null without searching either.
     */
    public PhotoSlot getPhotoOrCaptionSlot(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            return null;
        }

        PhotoSlot slot = getPhotoSlotBySlotName(slotName);
        if (slot != null) {
            return slot;
        }

        slot = getCaptionSlotBySlotName(slotName);
        if (slot != null) {
            return slot;
        }

        return null;
    }

    /**
     * Refreshes a single slot, as a caption or as a photo depending on what the name resolves to.
     * Empty names are logged as errors; names that match no slot are ignored silently.
     */
    public void refreshSlotPartially(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            AppLogger.error(TAG,"refreshSlotPartially: slotName is Empty");
            return;
        }

        PhotoSlot photoSlot = getPhotoOrCaptionSlot(slotName);

        if (photoSlot != null) {
            if (photoSlot instanceof CaptionSlot) {
                refreshCaption((CaptionSlot) photoSlot, true);
            } else {
                refreshPhotoSlot(photoSlot, false, null, false, null, true);
            }
        }
    }

    /**
     * Refreshes the current page's background colour, passing false as the flag.
     */
    public void refreshBackGroundColorPartially() {
        refreshBackGroundColorPartially(page, false);
    }

}
