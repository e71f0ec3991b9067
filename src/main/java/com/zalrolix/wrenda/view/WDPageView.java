package com.zalrolix.wrenda.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.view.pageview.WDPageViewAddPage;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverFront;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverFrontBack;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverRear;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverRearBack;
import com.zalrolix.wrenda.view.pageview.WDPageViewInner;
import com.zalrolix.wrenda.view.pageview.WDPageViewInnerTextOnly;
import com.zalrolix.wrenda.workflow.pages.changelayout.handles.EditHandleRenderer;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextLayout;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener,
        ImageTouchView.ImageTappedListener {
    protected static final String TAG = "WDPageView";

    /**
     * Converted from dp to pixels once, when the class loads, using the last app instance.
     */
    protected static final int dragImageMargin = DeviceUtils.dipToPixels(PurpleRainApp
            .getLastInstance(), 15f);
    protected static float minScale = 0.5f;
    protected static float scale = 0.8f;
    /**
     * Public and static, so a change here affects the caption layout of every page view.
     */
    public static float captionPadding = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
    /**
     * Static, so the state and the handle position are shared by every page view in the process.
     */
    protected static int currentState = 0;
    protected static int dragHandleY = 0;
    protected int dragOffsetY;
    protected int dragOffsetX;
    protected Bitmap dragBitmap;
    protected int dragStartX;
    protected int dragStartY;
    protected WindowManager.LayoutParams dragWindowParams;
    protected FrameLayout.LayoutParams dragImageParams;
    protected WindowManager windowManager;
    ImageTouchView gestureImageView = null;
    PhotoSlot currentSlot = null;
    PhotoSlot dragSlot = null;
    PhotoSlot bottommostSlot = null;
    PhotoSlot lastSlot = null;
    PhotoSlot bottomSlot = null;
    protected int statusBarHeight;
    protected ImageLoadListener pageLoadingListener;
    protected PageViewListener options;
    protected ImageTouchView dragImageView;

    protected int pageWidth, pageHeight;
    protected int pageOffsetLeft, pageOffsetTop;
    protected RectF rect;

    protected String currentKey;
    protected WDPage page;
    protected PhotoBook book;
    protected PageEventListener bookEditor;
    protected boolean touchEnabled = true;
    protected boolean swipeEnabled = false;
    protected boolean showShadow = true;
    protected boolean doubleTapEnabled = true;
    protected boolean longTapEnabled = true;
    protected boolean photoEditEnabled = true;
    protected boolean captionEditable = true;
    protected boolean changeLayoutEditMode = false;
    protected EditHandleRenderer.HandleFlags handleState;
    protected boolean cacheEnabled = false;

    protected WDSlotBorderView slotBorderView;
    
    protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> imageViews = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> backgroundViews = new HashMap<String, ImageView>();
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
    protected HashMap<String, ImageView> lineViews = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> maskViews = new HashMap<String, ImageView>();
    protected HashMap<String, RelativeLayout> borderLayouts = new HashMap<String, RelativeLayout>();
    protected HashMap<String, LinearLayout> captionContainers = new HashMap<String, LinearLayout>();
    protected HashMap<String, Boolean> photoLoadStates = new HashMap<String, Boolean>();
    protected boolean clickSupportEnabled = false;
    protected boolean dirty = true;
    protected boolean needsWarningRefresh = false;
    protected boolean showAdd = true;
    protected boolean deleteEnabled = false;
    protected boolean grayPhotoSlotBg = false;
    protected boolean foilVisible = true;
    protected boolean captionContainersEnabled = false;
    protected ImageView borderView;
    protected ImageView foilView;
    protected ImageView bottomImageView;
    protected boolean useThumbnail = false;
    protected TextView captionView;
    protected FrameLayout container;
    protected CaptionTextLayout captionEditor = new CaptionTextLayout();
    protected boolean disableReferContent = false;

    /**
     * Caches on disk and in memory and downsamples by powers of two.
     */
    protected final DisplayImageOptions diskCacheOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheOnDisk(true)
            .cacheInMemory(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();

    /**
     * Memory-only cache with no downsampling unless the bitmap is too large to draw.
     */
    protected final DisplayImageOptions noScaleOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheOnDisk(false)
            .cacheInMemory(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();

    /**
     * Same as the disk cache options, but without the disk cache.
     */
    protected final DisplayImageOptions memoryOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheOnDisk(false)
            .cacheInMemory(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();
    /**
     * Placeholder images use RGB_565, which takes two bytes per pixel and has no alpha. An empty
     * URI or a failed load shows the matching resource instead.
     */
    protected DisplayImageOptions placeholderOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(com.zalrolix.fpin.R.drawable.ic_empty)
            .showImageOnFail(com.zalrolix.fpin.R.drawable.ic_error)
            .cacheInMemory(true)
            .cacheOnDisk(false).considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    protected int captionMaxLines = 0;
    protected float captionFontSize = 0;
    protected boolean allowZoom = true;
    protected ImageTouchView activeImageView = null;
    protected ArrayList<PhotoSlot> slots = new ArrayList<PhotoSlot>();

    protected String dropTargetName = null;

    protected boolean dragHandleActive = false;
    protected boolean dropping = false;

    protected int dragStartX2 = -1;
    protected int dragStartY2 = -1;

    protected boolean isSwapping = false;

    private Paint borderPaint = null;
    protected boolean recycled = false;
    protected boolean dragViewAttached = false;

    private static class SlotKey {
        String key = null;
        SizeF size = new SizeF(0, 0);
        private String tag;
        private int index;

        public SlotKey(String newKey, SizeF newSize, String newTag, int newIndex) {
            key = newKey;
            size = newSize;
            tag = newTag;
            index = newIndex;
        }

        @Override
        public boolean equals(Object comp) {
            if (comp == null) {
                return false;
            }
            if (!(comp instanceof SlotKey)) {
                return false;
            }
            SlotKey obj = (SlotKey) comp;
            if (obj.size == null) {
                return false;
            }
            if (size == null) {
                return false;
            }
            // Two keys match only when key, tag, index and both size dimensions are equal; a key
            // whose size is null never matches anything, including itself.
            return (obj.key.equals(key) && obj.size.width == size.width && obj.size.height == size.height &&
                    TextUtils.equals(obj.tag, tag) && obj.index == index);
        }
    }

    /**
     * Any page type not listed here, null included, gets the inner page view.
     */
    public static WDPageView allocPageViewByPageType(Context context, WDPage.PageType pageType)
    {
        if (pageType == WDPage.PageType.CoverFront) {
            return new WDPageViewCoverFront(context);
        } else if (pageType == WDPage.PageType.CoverFrontBack) {
            return new WDPageViewCoverFrontBack(context);
        } else if (pageType == WDPage.PageType.CoverRear) {
            return new WDPageViewCoverRear(context);
        }  else if (pageType == WDPage.PageType.CoverRearBack) {
            return new WDPageViewCoverRearBack(context);
        } else if (pageType == WDPage.PageType.AddPage) {
            return new WDPageViewAddPage(context);
        } else {
            return new WDPageViewInner(context);
        }
    }

    /**
     * Text-only pages are requested explicitly, because no page type maps to this view.
     */
    public static WDPageView allocTextOnlyPageView(Context context) {
        return new WDPageViewInnerTextOnly(context);
    }

    protected WDPageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The status bar height is read once, at construction.
        statusBarHeight = DeviceUtils.getStatusHeight(context);
    }

    protected WDPageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    protected WDPageView(Context context){
        this(context, null);
    }

    public void init(WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, PageViewListener options)
    {
        // A page with no parent book falls back to the book currently held by PhotoBookManager.
        PhotoBook book = page.getParent();
        if (book == null) {
            book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        init(book, page, viewWidth, viewHeight, listener, options);
    }

    public void init(PhotoBook book, WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, PageViewListener options) {
        this.book = book;
        this.page = page;
        caculateSize(viewWidth, viewHeight);
        pageLoadingListener = listener;

        // A null options argument is replaced by a default PageViewListener, so the flags below
        // are always read from some listener.
        if (options == null) {
            this.options = new PageViewListener();
        } else {
            this.options = options;
        }

        if (this.options != null) {
            needsWarningRefresh = this.options.isNeedShowWarnBtn();
            showAdd = this.options.isNeedShowAdd();
            grayPhotoSlotBg = this.options.isNeedGrayPhotoSlotBg();
            foilVisible = this.options.isNeedShowFoil();
            // The caption border flag comes from the stored preference, not from the options
            // object.
            captionContainersEnabled = PreferenceStore.instance().getBoolean("ShowTextBorder", false);
        }

        // The refresh runs last, after the size, listener and every flag are set.
        internalRefresh(false);
    }

    public void init_SelectCover(WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, boolean unusedFlag, boolean needsWarningRefresh) {
        // Set before init, because init ends with a refresh.
        disableReferContent = true;
        // Cover selection always shows the add slot and gray photo slot backgrounds.
        init(page, viewWidth, viewHeight, listener, unusedFlag, needsWarningRefresh, true, true);
    }

    /**
     * @deprecated
     * @param page	WDPage to be init
     * @param viewWidth	page view width
     * @param viewHeight page view height
     * @param unusedFlag	not used
     * @param needsWarningRefresh	whether to show warning button
     */
    @Deprecated
    public void init(WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, boolean unusedFlag, boolean needsWarningRefresh) {
        PhotoBook book = page.getParent();
        if (book == null) {
            book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        init(book, page, viewWidth, viewHeight, listener, unusedFlag, needsWarningRefresh);
    }

    /**
     * @deprecated
     * @param page	WDPage to be init
     * @param viewWidth	page view width
     * @param viewHeight page view height
     * @param unusedFlag	not used
     * @param needsWarningRefresh	whether to show warning button
     * @param showAddSlot	whether need display add event(except for TextOnly page)
     */
    @Deprecated
    public void init(WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, boolean unusedFlag,
                     boolean needsWarningRefresh, boolean showAddSlot) {
        PhotoBook book = page.getParent();
        if (book == null) {
            book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        init(book, page, viewWidth, viewHeight, listener, unusedFlag, needsWarningRefresh, showAddSlot, false);
    }

    @Deprecated
    public void init(PhotoBook book, WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, boolean unusedFlag, boolean needsWarningRefresh) {
        init(book, page, viewWidth, viewHeight, listener, unusedFlag, needsWarningRefresh, true, false);
    }

    @Deprecated
    public void init(WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, boolean unusedFlag,
                     boolean needsWarningRefresh, boolean showAddSlot, boolean grayPhotoSlotBg) {
        PhotoBook book = page.getParent();
        if (book == null) {
            book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        init(book, page, viewWidth, viewHeight, listener, unusedFlag, needsWarningRefresh, showAddSlot, grayPhotoSlotBg);
    }

    /**
     * @deprecated
     * @param page	WDPage to be init
     * @param viewWidth	page view width
     * @param viewHeight page view height
     * @param unusedFlag	not used
     * @param needsWarningRefresh	whether to show warning button
     * @param showAddSlot	whether need display add event(except for TextOnly page)
     * @param grayPhotoSlotBg	whether photo slot backgrounds are shown gray
     */
    @Deprecated
    public void init(PhotoBook book, WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, boolean unusedFlag,
                        boolean needsWarningRefresh, boolean showAddSlot, boolean grayPhotoSlotBg) {
        this.book = book;
        this.page = page;
        caculateSize(viewWidth, viewHeight);
        pageLoadingListener = listener;

        this.needsWarningRefresh = needsWarningRefresh;
        this.showAdd = showAddSlot;
        this.grayPhotoSlotBg = grayPhotoSlotBg;
        this.captionContainersEnabled = PreferenceStore.instance().getBoolean("ShowTextBorder", false);
        internalRefresh(false);
    }

    /**
     * Recomputes the page size and rebuilds the content; the stored options and flags from init
     * are kept.
     */
    public void refreshSizeChanged(int viewWidth, int viewHeight, ImageLoadListener listener) {
        caculateSize(viewWidth, viewHeight);
        pageLoadingListener = listener;

        internalRefresh(false);
    }

    /**
     * Resizes by scaling the existing view instead of rebuilding it; pageWidth and pageHeight keep
     * their old values. For a 400x600 page shown at 200x300, both scales are 0.5.
     */
    public void refreshSizeScaled(int viewWidth, int viewHeight, ImageLoadListener listener) {
        if (viewWidth != pageWidth || viewHeight != pageHeight) {
            float postScaleX = viewWidth / (float) pageWidth;
            float postScaleY = viewHeight / (float) pageHeight;

            setScaleX(postScaleX);
            setScaleY(postScaleY);
        }
        // The listener is replaced even when the size is unchanged and no scaling happens.
        pageLoadingListener = listener;
    }

    /**
     * Only swaps the model; the view is not redrawn until refresh is called.
     */
    public WDPage setWDPage(WDPage page){
        this.page = page;
        return this.page;
    }

    public void refresh() {
        internalRefresh(false);
    }

    public WDPage.PageType getPageType() {
        return this.page.getPageType();
    }

    public WDPage getWDPage() {
        return page;
    }

    /**
     * Reports the dirty flag, which starts as true.
     */
    public boolean isSlotAdd() {
        return dirty;
    }

    public void setShowThumbnail(boolean show) {
        useThumbnail = show;
    }

    public interface ImageLoadListener {
        public void onPageLoadingComplete(WDPageView view);
        public void onImageLoadingStarted(WDPageView view, PhotoSlot slot);
        public void onImageLoadingFailed(WDPageView view, PhotoSlot slot);
        public void onImageLoadingComplete(Bitmap bitmap, WDPageView view, PhotoSlot slot);
    }

    @Override
    public void imageChanged() {
        // Any image change marks the book as edited.
        if (bookEditor != null) {
            PhotoBookManager.getInstance().broadcastBookEdited();
            bookEditor.setDirty(true);
        }
    }

    /**
     * Requires init to have set both the book and the page.
     */
    public int getPageIndex() {
        return book.getPageIndex(page);
    }

    /**
     * HashMap order is unspecified, so which caption is returned is arbitrary when there is more
     * than one. Returns null when the page has no captions.
     */
    public TextView getDefaultOneCaptionEditView() {
        Iterator iterator = captionViews.keySet().iterator();
        if (iterator.hasNext()) {
            return captionViews.get(iterator.next());
        }
        return null;
    }

    /**
     * Returns the name of the caption slot with the smallest y in the page's layout template, or
     * null when the list is empty.
     */
    public String getToppestCaptionView() {
        float miny = 0.0F;
        String reVal = null;
        List<CaptionSlot> list_cap = null;
        LayoutTemplate tmp = page.getLayoutTemplate();
        if (tmp != null) {
            list_cap = tmp.getLayoutTemplateCaptionSlots(page.getLayout());
        }
        Iterator iterator = list_cap.iterator();
        while (iterator.hasNext()) {
            CaptionSlot bd = (CaptionSlot) iterator.next();
            // A miny of 0 means no caption has been seen yet, so the first slot is always taken
            // and later ones replace it only if they lie higher. For y values 0.4, 0.1 and 0.3 the
            // result is the name of the 0.1 slot.
            if ((bd.y < miny && miny > 0.0F) || miny == 0.0F) {
                miny = bd.y;
                reVal = bd.name;
            }

        }
        return reVal;
    }

    public boolean isCaptionEditable() {
        return captionEditable;
    }

    public void setCaptionEditable(boolean set) {
        captionEditable = set;
    }

    /**
     * The page must have a parent book. It is removed, the book is saved, and only then are
     * listeners notified of the edit.
     */
    public void removePage() {
        page.getParent().removePage(page);
        page.getParent().save();
        PhotoBookManager.getInstance().broadcastBookEdited();
    }

    /**
     * Only ImageTouchView photos carry a mask helper. An unknown key or a plain ImageView does
     * nothing.
     */
    public void resetPhotoEditInfo(String key) {
        if (photoViews.containsKey(key)) {
            ImageView view = photoViews.get(key);
            if (view instanceof ImageTouchView) {
                ((ImageTouchView) view).removeMaskHelper();
            }
        }
    }

    protected void internalRefresh(boolean force) {
        internalRefresh(force, false, null, null);
    }
}
