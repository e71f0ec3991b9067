/*
 * Renders one WDPage of a PhotoBook as a FrameLayout whose children are kept in maps keyed by slot
 * name: photo slot views, caption views, background graphics, lines, text wraps, warning buttons,
 * delete overlays and rear-cover logo and profile views. init sizes the page with caculateSize,
 * then internalRefresh reconciles those maps with the page's current layout template and starts
 * image loads, whose callbacks report through onPhotoLoadComplete to the ImageLoadListener. The
 * touch listener from addGestureListener drives taps, swipes, photo swapping through a floating
 * overlay window, and handle-based slot resizing on the multiPhotoSlots copies, which
 * savePhotoSlotCache2Real writes back to the page.
 */
package com.zalrolix.wrenda.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimationUtil;
import com.google.common.collect.Sets;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.BitmapObject;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.ImageMeta;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.ProperRectOption;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CaptionSlot.CaptionType;
import com.zalrolix.wrenda.mode.CaptionFont;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.CropRect;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PageTemplateMatcher.MatchResult;
import com.zalrolix.wrenda.mode.PageTemplateMatcher.SlotRelation;
import com.zalrolix.wrenda.mode.PageTemplateMatcher;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.RasterElement;
import com.zalrolix.wrenda.mode.SlotInfo;
import com.zalrolix.wrenda.mode.WDCaption.Alignment;
import com.zalrolix.wrenda.mode.WDCaption.TextSize;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage.LayoutMode;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import com.zalrolix.wrenda.tools.MyTextView;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.view.pageview.WDPageViewAddPage;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverFront;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverFrontBack;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverRear;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverRearBack;
import com.zalrolix.wrenda.view.pageview.WDPageViewInner;
import com.zalrolix.wrenda.view.pageview.WDPageViewInnerTextOnly;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.handles.EditHandleRenderer;
import com.zalrolix.wrenda.workflow.pages.designphotobook.EasyTouchListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookPageHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextLayout;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CoverModeHandler;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDDeleteImageView;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker.PhotoWillSelectReturnType;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker.SelectPhotoPickerListener;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import de.hdodenhof.circleimageview.CircleImageView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;

/**
 * Renders one WDPage as a stack of child views, one per template slot, kept in maps keyed by slot
 * id so later refreshes can reuse, move or remove them instead of rebuilding the page.
 * Lays out one WDPage as child image views, one per photo slot, keyed by the slot's imagePath. It
 * also listens for image changes and taps on those views.
 * Page view whose photo, caption, overlay and container views are held in maps keyed by slot name
 * (the slot's imagePath). Adding or removing a view must update the matching map entry too.
 * A single page of the book, showing its photos and captions and handing clicks to bookEditor.
 * photoViews and captionViews are keyed by slot name.
 * A page view that routes touches either to its photo slot views or to page-level actions: slot
 * swapping, drag-handle layout changes, caption taps and swipes.
 * Page view that stacks photo, caption, mask and border child views and draws the slot-edit border
 * and the debug raster-area overlay on top of them.
 * Page view that shows a WDPage's slot images, backgrounds and captions. It also runs the
 * drag-and-drop of a photo between slots, using a floating overlay window added through
 * windowManager.
 */
@SuppressWarnings("deprecation")
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener,
        ImageTouchView.ImageTappedListener {
    protected static final String TAG = "WDPageView";

    /**
     * Extra pixels added to the width and height of the dragged copy in createDragImage. Half of
     * it is subtracted from that copy's margins, so the enlarged copy stays centred over the slot
     * it came from. It is computed once from the application instance when the class loads.
     */
    protected static final int dragImageMargin = DeviceUtils.dipToPixels(PurpleRainApp
            .getLastInstance(), 15f);
    protected static float minScale = 0.5f;
    protected static float scale = 0.8f;
    /**
     * Pixels by which each caption view grows past its slot on every side. It is static, so when
     * refreshCaption reassigns it on PAD_3x4 devices the new value applies to every page view.
     * formatCaptionsLayoutParams and checkCoverCaptionPosition also read it.
     */
    public static float captionPadding = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
    /**
     * Static, so the handle position is shared by every page view in the process.
     */
    protected static int dragHandleX = 0;
    protected static int dragHandleY = 0;
    /**
     * dragOffsetX/Y hold the distance from the pressed view's top-left corner to the finger, so
     * onDragItem keeps the finger on the same spot of the floating copy. dragStartX/Y are the
     * ACTION_DOWN position in page coordinates, and doDynamicChangelayout measures handle drags
     * from it.
     */
    protected int dragOffsetY;
    protected int dragOffsetX;
    protected Bitmap dragBitmap;
    protected int dragStartX;
    protected int dragStartY;
    /**
     * Window parameters of the full-screen translucent overlay, and the layout of the dragged copy
     * inside that overlay's container. createDragImage builds both. onDragItem and the swap
     * animation move the copy by rewriting dragImageParams.
     */
    protected WindowManager.LayoutParams dragWindowParams;
    protected FrameLayout.LayoutParams dragImageParams;
    protected WindowManager windowManager;
    /**
     * Slot view that the slot border, the handles and the crop or replace modes work on. It is
     * separate from m_gesture_imageView, which the touch listener overwrites on every gesture.
     * getM_gesture_imageView fills it lazily.
     */
    ImageTouchView gestureImageView = null;
    /**
     * currentSlot is the slot whose edge handle was pressed, set by isClickDownOnHandle.
     * prepareMiniumSlots picks the other four as the limiting neighbours that
     * doDynamicChangelayout clamps against: dragSlot and lastSlot for horizontal drags,
     * bottommostSlot and bottomSlot for vertical ones.
     */
    PhotoSlot currentSlot = null;
    PhotoSlot dragSlot = null;
    PhotoSlot bottommostSlot = null;
    PhotoSlot lastSlot = null;
    PhotoSlot bottomSlot = null;
    /**
     * Subtracted from overlay coordinates whenever DeviceUtils reports the status bar as shown,
     * because the overlay window is placed in screen space.
     */
    protected int statusBarHeight;
    protected ImageLoadListener pageLoadingListener;
    /**
     * Display options. The non-deprecated init replaces null with a default PageViewListener. The
     * deprecated overloads leave the previous value, possibly null; refreshFgAndBg treats null as
     * showing the front-cover foreground.
     */
    protected PageViewListener options;
    protected ImageTouchView dragImageView;

    /**
     * Page size in pixels chosen by caculateSize. Slot geometry is stored as fractions of the page
     * and multiplied by these values. For example, a slot left of 0.25 on an 800 px wide page
     * gives a left margin of 200.
     */
    protected int pageWidth, pageHeight;
    /**
     * Screen position of the page, taken on ACTION_DOWN as raw minus local touch coordinates. The
     * overlay window uses screen coordinates, so slot margins are shifted by these values before
     * they are placed there.
     */
    protected int pageOffsetLeft, pageOffsetTop;
    protected RectF rect;

    /**
     * Slot name whose handle flags are being tracked by updateSlotBorder. Drawing a different slot
     * resets handleState and replaces this value. onDragItem compares drop targets against it.
     */
    protected String currentKey;
    protected WDPage page;
    protected PhotoBook book;
    protected PageEventListener bookEditor;
    /**
     * Gates read by the listener built in addGestureListener. touchEnabled false swallows every
     * event before any child sees it. The double-tap, long-tap and swipe flags each stop only
     * their own callback.
     */
    protected boolean touchEnabled = true;
    protected boolean swipeEnabled = false;
    protected boolean showShadow = true;
    protected boolean doubleTapEnabled = true;
    protected boolean longTapEnabled = true;
    protected boolean photoEditEnabled = true;
    protected boolean captionEditable = true;
    /**
     * True while crop/orientation mode is active. Only then does isClickDownOnHandle look for edge
     * handles, and only then can a long press start a photo swap.
     */
    protected boolean changeLayoutEditMode = false;
    /**
     * Which edges of the selected slot show a handle. checkHandle fills it, and it is reset when
     * the selected slot changes.
     */
    protected EditHandleRenderer.HandleFlags handleState;
    /**
     * Returned by isDrawFocusBorder. When true on a multi-slot page with a selected view,
     * updateSlotBorder shows the border view, and several tap paths copy the page slots into
     * multiPhotoSlots before redrawing.
     */
    protected boolean cacheEnabled = false;

    /**
     * Full-page overlay that draws the selected slot's border and handles. It is created once in
     * internalRefresh for pages with photo slots, and its visibility follows the dropping flag.
     */
    protected WDSlotBorderView slotBorderView;
    
    /**
     * Photo slot views by slot name. Besides ImageTouchView entries, it can hold the rear-cover
     * CircleImageView under profile_id, so loops that need slot views check instanceof
     * ImageTouchView.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
    /**
     * Low-resolution warning buttons by photo slot name. addWarningBtn creates them hidden,
     * refreshWarningBtn shows or hides them, and internalRefresh hides one whose slot disappears.
     */
    protected HashMap<String, ImageView> imageViews = new HashMap<String, ImageView>();
    /**
     * Background graphic views by RasterElement.text. reloadPNG loads their bitmaps, and their
     * colour comes from setCoverColor or from a pattern composed by loadPngBackground.
     */
    protected HashMap<String, ImageView> backgroundViews = new HashMap<String, ImageView>();
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
    protected HashMap<String, ImageView> lineViews = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();
    /**
     * Overlay image views that bringViewsToFront raises above all slot content. The code shown
     * stores only the rear-cover logo here, under logoSlot.
     */
    protected HashMap<String, ImageView> maskViews = new HashMap<String, ImageView>();
    /**
     * Delete overlays (WDDeleteImageView) by photo slot name, managed by refreshDeleteImage and
     * removed by _removeImage and changeLayoutByRemoveImage.
     */
    protected HashMap<String, RelativeLayout> borderLayouts = new HashMap<String, RelativeLayout>();
    /**
     * Outline containers around caption views. They are created, removed and cleared only while
     * captionContainersEnabled is true, which init reads from the ShowTextBorder preference.
     */
    protected HashMap<String, LinearLayout> captionContainers = new HashMap<String, LinearLayout>();
    /**
     * Load flag for each photo slot, graphic slot and the foil_slot entry. internalRefresh resets
     * all of them to false, and onPhotoLoadComplete reports the page loaded once none is false.
     */
    protected HashMap<String, Boolean> photoLoadStates = new HashMap<String, Boolean>();
    protected boolean clickSupportEnabled = false;
    /**
     * Returned by isSlotAdd. Each refreshPhotoSlot call overwrites it: false for a slot with a
     * photo, true for an empty slot on an inner page or cover. After a refresh it therefore
     * reflects the last slot processed. _removeImage sets it to true.
     */
    protected boolean dirty = true;
    /**
     * Display switches copied from PageViewListener or from the deprecated init arguments: warning
     * buttons, add icon, delete mode, gray backgrounds for empty multi-slot pages, foil visibility
     * and caption outline containers.
     */
    protected boolean needsWarningRefresh = false;
    protected boolean showAdd = true;
    protected boolean deleteEnabled = false;
    protected boolean grayPhotoSlotBg = false;
    protected boolean foilVisible = true;
    protected boolean captionContainersEnabled = false;
    /**
     * Full-page overlays: a side page border, the foil graphic and a foreground image picked per
     * page position. bringViewsToFront raises them above slot content.
     */
    protected ImageView borderView;
    protected ImageView foilView;
    protected ImageView bottomImageView;
    /**
     * Chooses the thumbnail uri instead of the preview uri when loading photos.
     */
    protected boolean useThumbnail = false;
    /**
     * Debug label showing the template id, added only when the showTemplateId preference is set.
     */
    protected TextView captionView;
    /**
     * Root of the floating drag overlay added to windowManager. The swap animations also add a
     * temporary view to it. removeDragImage detaches it and sets it to null.
     */
    protected FrameLayout container;
    /**
     * Caption fitting helper reused across captions. Its fields are overwritten before each run,
     * so it holds no state between calls.
     */
    protected CaptionTextLayout captionEditor = new CaptionTextLayout();
    /**
     * When true, refreshCaption shows the fitted text instead of the caption's stored refer
     * content. init_SelectCover sets it.
     */
    protected boolean disableReferContent = false;

    /**
     * Used for remote photos and template graphics: disk and memory cache, power-of-two
     * subsampling and EXIF orientation applied.
     */
    protected final DisplayImageOptions diskCacheOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheOnDisk(true)
            .cacheInMemory(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();

    /**
     * Memory cache only with NONE_SAFE scaling. loadImageScaled uses it when a graphic asks for
     * high resolution.
     */
    protected final DisplayImageOptions noScaleOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheOnDisk(false)
            .cacheInMemory(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();

    /**
     * Memory cache only with power-of-two subsampling, used for photos whose uri has the file
     * scheme or whose source is local.
     */
    protected final DisplayImageOptions memoryOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheOnDisk(false)
            .cacheInMemory(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();
    /**
     * Options for the foil graphic. The empty and error drawables appear for a missing or failed
     * uri, and images are decoded as RGB_565 and scaled EXACTLY.
     */
    protected DisplayImageOptions placeholderOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(com.zalrolix.fpin.R.drawable.ic_empty)
            .showImageOnFail(com.zalrolix.fpin.R.drawable.ic_error)
            .cacheInMemory(true)
            .cacheOnDisk(false).considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * Line count and font size from the last text-only or comments caption layout.
     * getSocialCaptionCommentsMaxLineCount and getSocialCaptionCommentsFontSize return them.
     */
    protected int captionMaxLines = 0;
    protected float captionFontSize = 0;
    /**
     * Cleared when a delete overlay is tapped and set back at the end of
     * changeLayoutByRemoveImage. A second tap while the layout is changing is therefore ignored.
     */
    protected boolean allowZoom = true;
    /**
     * The first slot view refreshed becomes this view, and doPopupSelectPhotoPicker replaces it.
     * refreshPhotoSlot registers this page as its ImageChangeListener.
     */
    protected ImageTouchView activeImageView = null;
    /**
     * At most one face-detection receiver per slot name; putFaceDetectionReceiver unregisters any
     * receiver it replaces.
     */
    private HashMap<String, BroadcastReceiver> faceDetectionReceivers = new HashMap<String, BroadcastReceiver>();
    protected ArrayList<PhotoSlot> slots = new ArrayList<PhotoSlot>();

    /**
     * Slot under the finger during a swap drag, set by onDragItem. While a swap is in progress,
     * updateSlotBorder draws the border on this slot instead of the dragged one.
     */
    protected String dropTargetName = null;

    /**
     * dragHandleActive is true from an ACTION_DOWN on a slot edge handle until ACTION_UP or
     * ACTION_CANCEL. dropping is recomputed by updateSlotBorder on each draw and gates handle
     * detection in the touch listener.
     */
    protected boolean dragHandleActive = false;
    protected boolean dropping = false;

    /**
     * First move position of a swap drag, -1 when no drag is active. Moving 5 px from it hides the
     * original slot view.
     */
    protected int swapStartX = -1;
    protected int swapStartY = -1;

    /**
     * True while the swap AnimatorSet runs. swapPhoto, onSwapPhotoFinished and removeDragImage
     * return early while it is set.
     */
    protected boolean isSwapping = false;

    private Paint borderPaint = null;
    /**
     * Set by doDynamicChangelayout. savePhotoSlotCache2Real reports it to the editor as the dirty
     * flag.
     */
    protected boolean slotLayoutChanged = false;
    protected boolean dragViewAttached = false;

    /**
     * Identity of a loaded background graphic: source path, page size, template id and page index.
     * equals needs all of them to match and is false when either size is null. reloadPNG stores
     * one as the view tag after a load.
     */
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
            return (obj.key.equals(key) && obj.size.width == size.width && obj.size.height == size.height &&
                    TextUtils.equals(obj.tag, tag) && obj.index == index);
        }
    }

    /**
     * Picks the subclass for the page type. Any type not listed, including PageType.Page, gets
     * WDPageViewInner. The caller must still call init before the view shows anything.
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
     * Text-only inner pages get their own subclass; allocPageViewByPageType never returns it.
     */
    public static WDPageView allocTextOnlyPageView(Context context) {
        return new WDPageViewInnerTextOnly(context);
    }

    /**
     * The window manager is kept for the drag overlay, and the status bar height is read once here
     * for overlay coordinates.
     */
    protected WDPageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = DeviceUtils.getStatusHeight(context);
    }

    protected WDPageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    protected WDPageView(Context context){
        this(context, null);
    }

    /**
     * A page with no parent book falls back to the current book of PhotoBookManager. caculateSize
     * needs a book, because it reads its dimension version.
     */
    public void init(WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, PageViewListener options)
    {
        PhotoBook book = page.getParent();
        if (book == null) {
            book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        init(book, page, viewWidth, viewHeight, listener, options);
    }

    /**
     * The size must be set before internalRefresh, because every slot frame comes from pageWidth
     * and pageHeight. With null options the defaults of PageViewListener apply, which turn off the
     * add icon, warning buttons and gray backgrounds and leave the foil visible.
     */
    public void init(PhotoBook book, WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, PageViewListener options) {
        this.book = book;
        this.page = page;
        caculateSize(viewWidth, viewHeight);
        pageLoadingListener = listener;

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
            // The outline preference is read again on every init, so changing it takes effect at
            // the next init and not at refresh.
            captionContainersEnabled = PreferenceStore.instance().getBoolean("ShowTextBorder", false);
        }

        internalRefresh(false);
    }

    /**
     * Sets disableReferContent before init runs, so the refreshCaption calls made by
     * internalRefresh already show fitted text. It goes through the deprecated path with the add
     * icon and gray backgrounds turned on.
     */
    public void init_SelectCover(WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, boolean unusedFlag, boolean needsWarningRefresh) {
        disableReferContent = true;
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
        // Same as the eight-argument variant with gray empty-slot backgrounds off.
        init(book, page, viewWidth, viewHeight, listener, unusedFlag, needsWarningRefresh, showAddSlot, false);
    }

    @Deprecated
    public void init(PhotoBook book, WDPage page, int viewWidth, int viewHeight, ImageLoadListener listener, boolean unusedFlag, boolean needsWarningRefresh) {
        // Shows the add icon and keeps gray backgrounds off.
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
        // Unlike the PageViewListener path, this leaves options and foilVisible unchanged and
        // takes the three flags directly.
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
     * Recomputes the page size and rebuilds all child frames through internalRefresh.
     */
    public void refreshSizeChanged(int viewWidth, int viewHeight, ImageLoadListener listener) {
        caculateSize(viewWidth, viewHeight);
        pageLoadingListener = listener;

        internalRefresh(false);
    }

    /**
     * Only scales the view; children keep their old frames. For example, a 500 px page asked to
     * show at 750 px gets scaleX 1.5. Equal sizes leave any earlier scale in place.
     */
    public void refreshSizeScaled(int viewWidth, int viewHeight, ImageLoadListener listener) {
        if (viewWidth != pageWidth || viewHeight != pageHeight) {
            float postScaleX = viewWidth / (float) pageWidth;
            float postScaleY = viewHeight / (float) pageHeight;

            setScaleX(postScaleX);
            setScaleY(postScaleY);
        }
        pageLoadingListener = listener;
    }

    /**
     * Swaps the model without rebuilding any view; call refresh afterwards to show it.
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
     * Returns dirty, which holds the empty-slot state of the last slot refreshPhotoSlot processed,
     * or true after an image removal.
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

    /**
     * Without a bookEditor the change is neither broadcast nor marked dirty.
     */
    @Override
    public void imageChanged() {
        // Any image change marks the book as edited.
        if (bookEditor != null) {
            PhotoBookManager.getInstance().broadcastBookEdited();
            bookEditor.setDirty(true);
        }
    }

    public int getPageIndex() {
        return book.getPageIndex(page);
    }

    /**
     * Takes the first key of a HashMap, so with several captions which one comes back is not
     * defined.
     */
    public TextView getDefaultOneCaptionEditView() {
        Iterator iterator = captionViews.keySet().iterator();
        if (iterator.hasNext()) {
            return captionViews.get(iterator.next());
        }
        return null;
    }

    /**
     * Looks only at the template's caption slots for the current layout mode and compares their
     * top fractions. It returns a slot name, not a view.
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
            // A null result means no caption has been seen yet, so the first slot is always taken
            // and later ones replace it only if they lie higher. For y values 0.4, 0.1 and 0.3 the
            // result is the name of the 0.1 slot.
            if (reVal == null || bd.top < miny) {
                miny = bd.top;
                reVal = bd.imagePath;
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
     * Removes this page from its parent book, saves the book and broadcasts the edit. The view
     * itself is left for the caller to discard.
     */
    public void removePage() {
        page.getParent().removePage(page);
        page.getParent().save();
        PhotoBookManager.getInstance().broadcastBookEdited();
    }

    /**
     * Drops the slot view's edit helper, so the next refreshPhotoSlot reloads its bitmap instead
     * of re-fitting the old one.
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

    /**
     * Default margins of the current template as page fractions, copied on each internalRefresh.
     */
    protected RectF layoutMargins;


    /**
     * Reconciles every child view with the page's template. It refreshes the background and
     * foreground, repairs broken cover templates, drops views whose slots are gone, walks the
     * z-order list to create or move each photo, caption, line and graphic view, then adds the
     * overlays and re-stacks everything. caller_result and caller_Template reach refreshPhotoSlot
     * as the match relations.
     */
    protected void internalRefresh(boolean force,boolean useDefaultParamForVendor,PageTemplateMatcher.MatchResult caller_result,LayoutTemplate caller_Template)
    {
        // refresh foreground and background
        refreshFgAndBg();
        // Back covers and the add-page placeholder get only their size, background and foreground;
        // no slot views are built for them.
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
        boolean isTextCoverWithoutPhotoOrCaption = layoutTemplate != null
                && layoutTemplate.isTextOnlyTemplate()
                && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear);
        // REMOVE ALL CONTENT IF NEEDED
        if (!page.hasPhotoOrCaptionAdded()
                && !isTextCoverWithoutPhotoOrCaption)
        {
            // A page with no photo or caption drops the caption layout variants and its caption
            // views, so the next photo starts from the plain layout mode.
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
                if(captionContainersEnabled){
                    for (Map.Entry<String, LinearLayout> entry : captionContainers.entrySet())
                    {
                        removeView(entry.getValue());
                    }
                    captionContainers.clear();
                }
                page.removeCaptions();
            }
            // Adjusted slot geometry is reset and the page saved even when there were no caption
            // views to remove.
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

            // A front or rear cover whose template is not text-only but yields no photo slots is
            // repaired. Its captions are dropped and its layout mode reset, and the first typed
            // cover template listed for ModeEnlarge is applied, or the default template when none
            // is listed.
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

                // The page is saved with the new template, and the template and slot list are read
                // back, so later steps see the repaired state.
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
                // A rear cover of a non-social book whose template id starts with 99999 is moved
                // to the first listed rear template without that prefix. It falls back to
                // getRearLayoutTemplate when none qualifies or the list is empty.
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

                // The replacement also forces ModeDefault and clears adjusted slot geometry before
                // saving, and the template and slots are read back.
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


            // Child views are created and stacked by this list. A slot that is missing from it
            // gets no view in this pass.
            zOrderSlots = layoutTemplate.getZOrderWithLayoutMode(page.getLayout());

           
            // A text-only front cover with no photo slots and an empty z-order moves to the
            // caption variant of its mode, ModeDefault to ModeDefaultCP or ModeEnlarge to
            // ModeEnlargeCP. The z-order is then read again.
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
                // A photo is checked on disk only when its shown uri has the file scheme, the
                // context is the design activity and the source is local. A missing file removes
                // the photo from its slot without refreshing the book.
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
                // _removeImage can replace the template of an emptied cover or page, so both
                // values are read again before the slot lists are taken.
                layoutTemplate = page.getLayoutTemplate();
                photoSlots = page.getPhotoSlotList();
            }
            // end check file exist

            // CHANGE CAPTION SLOTS IF NEEDED

            temp_captionSlots = layoutTemplate.getLayoutTemplateCaptionSlots(page.getLayout());
            // All slot lists are read for the current layout mode, which the repairs above may
            // have changed.
            coverSlot = layoutTemplate.getLayoutTemplateCoverSlots(page.getLayout());
            lineSlots = layoutTemplate.getLayoutTemplateLineSlots(page.getLayout());
            textWrapSlots = layoutTemplate.getLayoutTemplateTextWrapSlots(page.getLayout());
            this.layoutMargins = layoutTemplate.getDefaultLayoutMargins();
 
        }
        else
        {
            temp_captionSlots = null;
            zOrderSlots = null;
            photoSlots = null;
            coverSlot = null;
            lineSlots = null;
            textWrapSlots = null;
        }
        // REMOVE PHOTOS IF SLOT NO LONGER EXISTS
        Iterator<String> it = photoViews.keySet().iterator();
        // Drops each view whose slot name the current template no longer has, together with its
        // warning button, which is hidden, and its delete-overlay map entry.
        boolean isFound = false, doContinue = false;
        while (it.hasNext())
        {
            isFound = false;
            doContinue = true;
            String key = it.next();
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
                ImageView cropRect = imageViews.remove(key);
                if (cropRect != null)
                {
                    cropRect.setVisibility(View.GONE);
                }
                borderLayouts.remove(key);

                // The iterator is restarted after each removal because photoViews changed under
                // it. Keys already kept are simply checked again.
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

            // Caption views are all rebuilt when the template has none or a different number of
            // them. For example, three views against two template slots removes all three, and the
            // z-order loop below creates two new ones.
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
            // Text wrap and line views are removed only when the template has none of that kind;
            // otherwise the z-order loop moves or creates them.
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
                // Background views are kept only for names in the current cover slot set. The
                // union computed here equals current, so any view whose name is not a current
                // RasterElement.text is removed.
                Set<String> current = Sets.newHashSet();
                for (RasterElement r : coverSlot)
                    current.add(r.text);
                if (!current.containsAll(backgroundViews.keySet()) || !backgroundViews.keySet().containsAll(current))
                {
                    Set<String> toRemove = Sets.union(current, Sets.difference(current, backgroundViews.keySet()));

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
        // Every tracked slot starts as not loaded. Photo slots and graphic slots are registered
        // here, and the foil entry is registered further down.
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

            // Only rear covers get the logo view and, with their photo slots, the profile image.
            boolean needFlipToLand = false;
            if(page.getPageType() == WDPage.PageType.CoverRear)
                needFlipToLand = true;

            // GO THROUGH PHOTO SLOTS
            for (String element : zOrderSlots)
            {

                // a text wrap is refreshed before its photo slot
                if (layoutTemplate.isTextOnlyTemplate() && needFlipToLand && (photoSlots == null || photoSlots.size() <= 0))
                {
                    // A text-only rear cover with no photo slots has no photo loop to place the
                    // logo, so the logo is refreshed here for every z-order element.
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

                    // The logo drawable follows isBgLight. A hidden logo keeps its view with no
                    // drawable, so the map entry survives.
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

                    // Text wrap views for this z-order name are refreshed before the photo, so a
                    // newly added wrap lies under its photo.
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
                        // On rear covers the logo and profile are refreshed before the slot's
                        // photo. For templates whose id starts with 99999 the loop stops there, so
                        // those slots get no photo view in this pass.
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
                        // Read before refreshPhotoSlot, which creates the view when it is missing.
                        boolean isNew = photoViews.get(cropRect.imagePath) == null;
                        refreshPhotoSlot(cropRect, force,caller_result,useDefaultParamForVendor,caller_Template,false);
                        
                        // a newly added photo on a page in mask mode hides the touch views
                        if (isNew)
                        {
                            // The hidden views become visible again when reloadPNG finishes
                            // loading the mask graphic on a mask-mode page.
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

                        // Only the first photo slot with this name is refreshed for the element.
                        break;
                    }
                }

                // GO THROUGH CAPTION SLOTS
                if (temp_captionSlots != null && temp_captionSlots.size() > 0)
                {
                    if (layoutTemplate != null)
                    {
                        // If the template has no caption slots for this mode, the whole refresh
                        // ends here. The slot border, foil, re-stacking, template label and the
                        // text-only completion call below are then skipped.
                        ArrayList<CaptionSlot> templateCaptionSlots = layoutTemplate.getLayoutTemplateCaptionSlots(page.getLayout());
                        if (templateCaptionSlots == null || templateCaptionSlots.size() <= 0)
                        {
                            AppLogger.error(TAG, "temp_captionSlots==null!");
                            return;
                        }
                    }

                    for (CaptionSlot capSlot : temp_captionSlots)
                    {
                        if (!capSlot.imagePath.equals(element))
                            continue;

                        {
                            if (page.isCaptionNeedToCenter())
                            {
                                // getSortedCaptionSlotsCenterY returns a page fraction; 0 or less
                                // keeps the template position. For a slot 0.2 high and a centre of
                                // 0.5, the copy's top becomes 0.4.
                                float captionCenterY = page.getSortedCaptionSlotsCenterY();
                                if (captionCenterY > 0)
                                {
                                    // The slot is centred on the shared centre in the result of
                                    // copySerializable, not in capSlot, so capSlot keeps its
                                    // template value.
                                    CaptionSlot copyCaptionSlot = DeviceUtils.copySerializable(capSlot);
                                    copyCaptionSlot.top = captionCenterY - copyCaptionSlot.height / 2;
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
                    // Every line slot with this label is refreshed; there is no break.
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
                        // A graphic with no sourceUrl uses its own fractional rectangle. Otherwise
                        // it copies the frame of the photo slot named by sourceUrl, so the graphic
                        // follows that photo's position.
                        ImageView coverView = backgroundViews.get(e.text);
                        LayoutParams cropLayout = null;
                        if (TextUtils.isEmpty(e.sourceUrl))
                        {
                            cropLayout = new LayoutParams((int) (pageWidth * e.width), (int) (pageHeight * e.height));
                            cropLayout.leftMargin = (int) (pageWidth * e.left);
                            cropLayout.topMargin = (int) (pageHeight * e.top);
                        }
                        else
                            cropLayout = getLayoutParamsBySlot(page.getPhotoSlot(e.sourceUrl));
                        // An existing graphic view is moved and raised, then its bitmap is
                        // reloaded for the current page size.
                        if (coverView != null)
                        {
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

            // Once every z-order element exists, the cover caption and social control positions
            // are corrected, because they depend on several captions at once.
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
                // The border overlay covers the whole page and is added once; updateSlotBorder
                // manages its visibility on each draw.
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
            // Foil templates add a full-page foil view that counts as foil_slot in the load
            // states. Other templates hide an existing foil view.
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

        // Views reused above keep their old stacking, so all children are re-stacked by z-order
        // here.
        bringViewsToFront();

        // Click support is only a flag here; addOnClickSupport sets it again and adds no listener.
        if (clickSupportEnabled) {
            addOnClickSupport();
        }

        // A text-only front cover without photo slots reports completion directly, in addition to
        // any completion the graphic loads report.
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
        // Shows the template id label when the debug preference is on, then redraws.
        showTemplateId(layoutTemplate);
        invalidate();
    }


    /**
     * Shows or hides the foil overlay by foilVisible and loads the template's foil graphic into
     * it. foil_slot is marked loaded on success or failure, so a failed foil never blocks page
     * completion.
     */
    protected void refreshFoilView() {
        LayoutTemplate layoutTemplate = page.getLayoutTemplate();
        if (layoutTemplate == null || !layoutTemplate.isFoil()) {
            return;
        }

        // With the foil hidden, the enabled background graphics are hidden too, and the foil image
        // is still loaded below.
        if (!foilVisible) {
            foilView.setVisibility(GONE);

        if (backgroundViews != null) {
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

        // The graphic is decoded at 1.5 times the view size, for example 900 by 1200 for a 600 by
        // 800 view. NonViewAware gives the loader no view to fill, so the callback sets the
        // bitmap.
        int w = (int) (params.width * 1.5f);
        int h = (int) (params.height * 1.5f);

        ImageSize imageSize = new ImageSize(w, h);
        NonViewAware imageAware = new NonViewAware(imageSize, ViewScaleType.fromImageView(foilView));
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
     * Loads at the default 512 px target with disk caching; the target may be null.
     */
    private void loadImage(String uri, ImageView target, ImageLoadingListener l) {
        loadImageScaled(uri, target, l, false);
    }


    /**
     * Loads an image for a view, answering from the loader's memory cache when it can.
     * useImageViewWidth picks a square target of 1.5 times the screen's shorter side with
     * noScaleOptions, instead of 512 px with disk caching. For example, a 1080 px shorter side
     * gives 1620.
     */
    private void loadImageScaled(String uri, ImageView target, ImageLoadingListener l, boolean useImageViewWidth) {
        // An empty uri fails at once through the listener with a null reason and reports the
        // page's background state to the tracker. Exceptions while building that report are only
        // printed.
        if (TextUtils.isEmpty(uri)) {
            if (l != null) {
                l.onLoadingFailed(uri, target, null);
            }
            try {
            BackgroundSpec bgObj = page.getBgObj();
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

        if (target == null) {
            viewScaleType = ViewScaleType.FIT_INSIDE;
        } else {
            viewScaleType = ViewScaleType.fromImageView(target);
        }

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
        // The target size and key are built the way the image loader builds its memory cache key,
        // so a bitmap already cached for this uri and size is returned synchronously without a new
        // request.
        targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, targetSize);
        String key = MemoryCacheUtils.generateKey(uri, targetSize);

        List<Bitmap> cachedBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(key, ImageLoader.getInstance().getMemoryCache());
        if (cachedBitmaps.size() > 0) {
            Bitmap result = cachedBitmaps.get(0);
            if (result != null) {
                if (l != null) {
                    l.onLoadingComplete(uri, target, result);
                }
                return;
            }
        }

        if (useImageViewWidth) {
            ImageLoader.getInstance().displayImage(uri, imageAware, noScaleOptions, l);
        } else {
            ImageLoader.getInstance().displayImage(uri, imageAware, diskCacheOptions, l);
        }
    }


    /**
     * Loads a graphic slot's image into its view. With no sourcePath, the slot is marked loaded at
     * once and the cover colour applied. Otherwise the callback applies the bitmap according to
     * the page type.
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
                    // On covers, foil templates make the photo views visible, setCoverColor(-1)
                    // (opaque white as an ARGB int) resets the tint, and applyBackground chooses
                    // between a pattern composite and a plain tint.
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

                        // The tag records which graphic, page size, template and page index this
                        // bitmap was loaded for.
                        view.setTag(new SlotKey(rasterElement.sourcePath, new SizeF(pageWidth, pageHeight), page.getTemplateId(), page.getParent() == null ? -1 : page.getParent().getPageIndex(page)));
                        // With a pattern, loadPngBackground marks the slot loaded when it
                        // finishes. Without one, the flag is set again here; that is harmless
                        // because it only moves to true.
                        if (!page.isBgPattern()) {
                            onPhotoLoadComplete(rasterElement.text);
                        }
                    } else if (WDPageView.this.page.getPageType() == WDPage.PageType.Page) {
                        // On inner pages, the background, visibility and tag steps run only in
                        // mask mode.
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

                // A failed graphic counts as loaded, so page completion is not blocked.
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    onPhotoLoadComplete(rasterElement.text);
                }

                public void onLoadingStarted(String imageUri, View view) {

                }
            };
            loadImageScaled("templatethumbnail:\\" + rasterElement.sourcePath, view, l, rasterElement.useHighResImage());
        } else {
            onPhotoLoadComplete(rasterElement.text);

            if (layoutTemplate != null) {
                setCoverColor(page.getBgColor());
            }
        }
    }


    /**
     * A pattern is composed into the graphic only for slots that are neither raster elements nor
     * show-original and only when the page uses a pattern. Otherwise the graphics are tinted with
     * bgColor and the slot is marked loaded.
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
     * The label is created once and reused; it is raised above everything each time it is updated.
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
     * Places the round profile image in the rear-cover centre and fills it from the profile_id
     * photo, or a blank picture when none is chosen. When isProfilePhotoShown is false the view
     * stays with no drawable.
     */
    protected void refreshProfileImage() {
        CircleImageView profileImage = (CircleImageView) photoViews.get("profile_id");

        final FrameLayout.LayoutParams params = calculateProfileLayoutParams();

        if (profileImage != null) {
            updateViewLayout(profileImage, params);
        } else {
            profileImage = new CircleImageView(getContext());

            addView(profileImage, params);

            // Stored in photoViews under profile_id. The stale-view pass of internalRefresh
            // removes it unless a slot has that name, and this method then adds a fresh view.
            photoViews.put("profile_id", profileImage);
        }

        if (page.isProfilePhotoShown()) {
            WDPhoto profilePhoto = page.getPhoto("profile_id");
            if (profilePhoto == null || profilePhoto.getSelectedPhoto() == null) {
                profileImage.setImageResource(com.facebook.R.drawable.com_facebook_profile_picture_blank_square);
            } else {
                NonViewAware imageAware = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(profileImage));
                String cachedPath = profilePhoto.getSelectedPhoto().getPreview();

                final CircleImageView targetView = profileImage;
                ImageLoader.getInstance().displayImage(cachedPath, imageAware, diskCacheOptions, new SimpleImageLoadingListener() {
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
                        // Posted to the main thread before the bitmap is set on the view.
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
            profileImage.setImageDrawable(null);
        }
    }


    /**
     * Marks a slot loaded and calls onPageLoadingComplete when no tracked entry is still false. It
     * fires again on any later call once all entries are true. A name that internalRefresh did not
     * register is added as true.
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
                // Every page except a text-only front cover without template photo slots completes
                // as soon as all tracked loads are done.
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
     * The logo is 15% of the page width, with a height scaled by 195/633, centred horizontally
     * with its middle at 90% of the page height. On a 1000 by 1400 page it is 150 by 46 at left
     * 425, top 1236.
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
     * Square of 15% of the page width, centred on the page. On a 1000 by 1400 page it is 150 px at
     * left 425, top 625.
     */
    protected FrameLayout.LayoutParams calculateProfileLayoutParams() {
        float profileWidth = pageWidth * 0.15f;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) profileWidth, (int) profileWidth);

        params.leftMargin = (int) (pageWidth / 2 - profileWidth / 2);
        params.topMargin = (int) (pageHeight / 2 - profileWidth / 2);

        return params;
    }


    /**
     * Photo slots are searched before caption slots; CaptionSlot is returned through its PhotoSlot
     * supertype.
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
     * Refreshes one slot without a full internalRefresh. Captions get layout and text with
     * skipCreation true, so no caption view is created. Photos use isNeedRemoveView true, so only
     * an existing view is updated.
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


    public void refreshBackGroundColorPartially() {
        refreshBackGroundColorPartially(page, false);
    }

	protected RectF				displayRect;


	/**
	 * Reapplies background colour, pattern and graphic tint without rebuilding views. The branches
	 * are covers, mask-mode inner pages, back covers and other pages. Afterwards, empty slots get
	 * their add icon and backgrounds again. showCurrentPage chooses whether photos are looked up
	 * in this view's page or in the page passed in.
	 */
	public void refreshBackGroundColorPartially(final WDPage page, boolean showCurrentPage) {
		if (page.isCover()) {
			if (page.getParent() != null) {
				if (page.isBgPattern()) {
					final String patternFile = page.getPatternFile();
					loadImage(patternFile, null, new ImageLoadingListener() {


						@Override
						public void onLoadingComplete(String imageUri, View view, final Bitmap patternImage) {
							// A newer pattern may have been chosen while this one loaded; a stale
							// result is dropped.
							if (TextUtils.equals(patternFile, page.getPatternFile()) == false) {
								AppLogger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}
							WDPageView.this.setBackgroundColor(page.getBgColor());
							BitmapDrawable newBackground = new BitmapDrawable(getResources(), patternImage);
							setBackground(newBackground);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}


						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}
					});

					// Each graphic is reloaded and passed through applyBackground so it is
					// composed with the new pattern.
					for (Map.Entry<String, ImageView> s : backgroundViews.entrySet()) {
						//for refresh bg color based on local bitmap of cover page
						final ImageView tmpBgView = s.getValue();
						final RasterElement slot = getGraphicSlotBySlotName(s.getKey());

						final ImageLoadingListener currentListener = new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}


							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								AppLogger.d(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
							}


							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap original) {
								applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), original, slot, tmpBgView);
							}
						};
						loadImageScaled("templatethumbnail:\\" + slot.sourcePath, s.getValue(), currentListener, slot.useHighResImage());
					}
				} else {

					for (Map.Entry<String, ImageView> s : backgroundViews.entrySet()) {
						final ImageView tmpBgView = s.getValue();
						final RasterElement slot = getGraphicSlotBySlotName(s.getKey());
						final ImageLoadingListener currentListener = new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}


							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}


							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap original) {
								tmpBgView.setImageBitmap(original);
							}
						};
						loadImageScaled("templatethumbnail:\\" + slot.sourcePath, s.getValue(), currentListener, slot.useHighResImage());
					}


					// Without a pattern, the graphics are reloaded unmodified, and the page colour
					// is set as the view background and as the graphic tint.
					setBackgroundColor(page.getBgColor());
					setCoverColor(page.getBgColor());
				}
			}
		} else if (page.getPageType() == WDPage.PageType.Page && this.page.getLayoutTemplate().isMask()) {
			if (page.getParent() != null) {
				if (page.isBgPattern()) {
					final String patternFile = page.getPatternFile();
					final ImageLoadingListener currentListener = new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}


						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}


						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap original) {
							if (TextUtils.equals(patternFile, page.getPatternFile()) == false) {
								AppLogger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}
							BitmapDrawable newBackground = new BitmapDrawable(getResources(), original);
							setBackground(newBackground);
						}


					};

					loadImage(page.getPatternFile(), null, currentListener);

					// Graphic colours are reset to white before the pattern is composed on a mask
					// page.
					setCoverColor(Color.WHITE);
					for (Map.Entry<String, ImageView> s : backgroundViews.entrySet()) {
						final ImageView tmpBgView = s.getValue();

						final RasterElement slot = getGraphicSlotBySlotName(s.getKey());

						final ImageLoadingListener currentListener2 = new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}


							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							}


							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								AppLogger.d(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
							}


							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap original) {
								AppLogger.d(TAG, "onLoadingComplete: png image = " + imageUri);
								applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), original, slot, tmpBgView);
							}
						};
						loadImageScaled("templatethumbnail:\\" + slot.sourcePath, s.getValue(), currentListener2, slot.useHighResImage());
					}

				} else {

					for (Map.Entry<String, ImageView> s : backgroundViews.entrySet()) {
						final ImageView tmpBgView = s.getValue();
						RasterElement slot = getGraphicSlotBySlotName(s.getKey());
						final ImageLoadingListener currentListener2 = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}


							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							}


							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								AppLogger.d(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
							}


							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap original) {
								tmpBgView.setImageBitmap(original);
							}
						};

						loadImageScaled("templatethumbnail:\\" + slot.sourcePath, s.getValue(), currentListener2, slot.useHighResImage());
					}
					setBackgroundColor(page.getBgColor());
					setCoverColor(page.getBgColor());
				}
			}
		} else if (page.isCoverBack()) {
			// Back covers always use the fixed inside-cover colour.
			setBackgroundColor(getResources().getColor(R.color.clr_insidecover));
		} else if (page.getParent() != null) {
			if (page.isBgPattern()) {
				final String patternFile = page.getPatternFile();


				final ImageLoadingListener currentListener = new ImageLoadingListener() {


					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}


					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}


					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap original) {
						if (TextUtils.equals(patternFile, page.getPatternFile()) == false) {
							AppLogger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
							return;
						}
						BitmapDrawable newBackground = new BitmapDrawable(getResources(), original);
						setBackground(newBackground);
					}
				};

				// The throwaway ImageView only supplies a scale type to the loader; the bitmap
				// becomes the page background.
				loadImage(page.getPatternFile(), new ImageView(getContext()), currentListener);
			} else {
				setBackgroundColor(page.getBgColor());
			}
		}


		// Empty slots get the add icon and background again, because the light or dark choice
		// depends on the colour that just changed.
		if (photoViews != null) {
			for (Map.Entry<String, ImageView> s : photoViews.entrySet()) {
				if (s != null && TextUtils.isEmpty(s.getKey()) == false) {
					String photoSlotName = s.getKey();
					final PhotoSlot photoSlot = getPhotoSlotBySlotName(photoSlotName);
					ImageView image = s.getValue();
					if (image instanceof ImageTouchView) {
						ImageTouchView imageTouchView = (ImageTouchView) image;
						WDPhoto photo = showCurrentPage ? this.page.getPhoto(photoSlotName) : page.getPhoto(photoSlotName);
						if (photo == null || photo.getSelectedPhoto() == null) {// no photo selected in photo slot
							if (showAdd) {
								final FrameLayout.LayoutParams params = getLayoutParamsBySlot(photoSlot);
								final BitmapDrawable addPhoto;
								if (deleteEnabled)
									addPhoto = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_gray);
								else {
									if (this.page.isBgLight() && (grayPhotoSlotBg == false || isMultiPhotoSlot() == false))
										addPhoto = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo);
									else
										addPhoto = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_white);
								}
								Rect rect = new Rect();
								// The icon is half the slot height, capped at its intrinsic width,
								// with its aspect kept. For a 300 px slot and a 96 by 96 icon, the
								// bounds are 96 by 96.
								rect.right = params.height / 2;
								if (rect.right > addPhoto.getIntrinsicWidth())
									rect.right = addPhoto.getIntrinsicWidth();
								rect.bottom = rect.right * addPhoto.getIntrinsicHeight() / addPhoto.getIntrinsicWidth();
								addPhoto.setBounds(rect);
								imageTouchView.setImageDrawable(addPhoto);
								if (grayPhotoSlotBg && isMultiPhotoSlot())
									imageTouchView.setBackgroundColor(getGrayBg());
								else
									updatePhotoSlotBackgroundColor(imageTouchView);
							}
						} else {
							updatePhotoSlotBackgroundColor(imageTouchView);
						}
					}
				}
			}
		}
	}


	/**
	 * Letter spacing applies only on API 21 and later and for books whose version compares at or
	 * above 1.6. The tracking value is divided by 1000 into the em units that setLetterSpacing
	 * takes, so 50 becomes 0.05.
	 */
	protected void setCaptionTracking(TextView caption, CaptionSlot slot, WDCaption wdCaption) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (WrendaCommonUtils.compareBookVersion(PhotoBookManager.getBookVersion(page), "1.6") >= 0) {
				if (caption == null || slot == null || wdCaption == null)
					return;
				float tacking = CaptionTextLayout.initCaptionTracking(page, slot.imagePath) * wdCaption.getTextTrackingScaleForDisplay(wdCaption.getFont());
				if (caption instanceof MyTextView) {
					((MyTextView) caption).setTracking(tacking / 1000);
				} else {
					caption.setLetterSpacing(tacking / 1000);
				}
			}
		}
	}


	protected void refreshCaption(CaptionSlot captionSlot) {
		refreshCaption(captionSlot, false);
	}

// 字号


    protected void refreshCaption(CaptionSlot slot, boolean skipCreation){
        // Creates or updates one caption view. It picks the view class by caption type, grows the
        // slot frame by captionPadding, sets text, font, colour and alignment, then runs the
        // fitting routine that matches the type: multi-line text-only, auto-fit normal caption, or
        // social metrics with truncation.
        TextView textView = null;
        LinearLayout containerView = null;

        // PAD_3x4 devices get 7 dp of padding; this overwrites the static value for every page
        // view.
        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
            captionPadding = DeviceUtils.dipToPixels (PurpleRainApp.getLastInstance(),3.5f*2);
        }
        // The slot frame grows by the padding on each side. With 5 px padding, a 200 by 40 slot at
        // 100,50 becomes 210 by 50 at 95,45.
        FrameLayout.LayoutParams captionLayoutParams = getLayoutParamsBySlot(slot);
        FrameLayout.LayoutParams lp=captionLayoutParams;
        lp.leftMargin = (int) (lp.leftMargin - captionPadding);
        lp.topMargin = (int) (lp.topMargin - captionPadding);

        lp.width = (int) (lp.width + captionPadding * 2);
        lp.height = (int) (lp.height + captionPadding * 2);


        textView = captionViews.get(slot.imagePath);
        containerView = captionContainers.get(slot.imagePath);


        //fix error view
        if ((page.isPageInnerTemplateTextOnly() || slot.captionType == CaptionSlot.CaptionType.Comments || slot.captionType == CaptionSlot.CaptionType.Date || slot.captionType == CaptionSlot.CaptionType.Like || slot.captionType == CaptionSlot.CaptionType.Location) && textView instanceof MyTextView) {
            // The slot needs a plain TextView (text-only page or social caption type) but holds a
            // MyTextView, so that view and, when containers are enabled, its container are removed
            // and rebuilt.
            if (captionViews.containsKey(slot.imagePath)) {
                removeView(captionViews.remove(slot.imagePath));
            }

            if (captionContainers.containsKey(slot.imagePath) && captionContainersEnabled) {
                removeView(captionContainers.remove(slot.imagePath));
                textView = null;
                containerView = null;
            } else {
                textView = null;
            }
        } else if (!(page.isPageInnerTemplateTextOnly() || slot.captionType == CaptionSlot.CaptionType.Comments || slot.captionType == CaptionSlot.CaptionType.Date || slot.captionType == CaptionSlot.CaptionType.Like || slot.captionType == CaptionSlot.CaptionType.Location) && !(textView instanceof MyTextView)) {
            // The reverse case: a normal caption holding a plain TextView is rebuilt as a
            // MyTextView.
            if (captionViews.containsKey(slot.imagePath)) {
                removeView(captionViews.remove(slot.imagePath));
            }

            if (captionContainers.containsKey(slot.imagePath) && captionContainersEnabled) {
                removeView(captionContainers.remove(slot.imagePath));
                textView = null;
                containerView = null;
            } else {
                textView = null;
            }
        }


        // With skipCreation true, no view or container is created or moved. An existing view is
        // still updated below.
        if (skipCreation == false) {
            if (textView != null) {
                updateViewLayout(textView, lp);
            } else {
                // Text-only and comments views are padded on the left and top, date, like and
                // location views on the left and right. Like and location views also get their
                // icon.
                if (page.isPageInnerTemplateTextOnly()) {
                    textView = new TextView(this.getContext());
                    textView.setPadding((int) captionPadding, (int) captionPadding, 0,0);
                }else if (slot.captionType == CaptionSlot.CaptionType.Comments){
                    textView = new TextView(this.getContext());
                    textView.setPadding ((int) captionPadding, (int) captionPadding, 0,0);
                } else if (slot.captionType == CaptionSlot.CaptionType.Date) {
                    textView = new TextView(this.getContext());
                    textView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);
                } else if (slot.captionType == CaptionSlot.CaptionType.Like || slot.captionType == CaptionSlot.CaptionType.Location) {
                    textView = new TextView(this.getContext());
                    textView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);
                    addDrawableForSocialCaption(textView, slot);
                } else {
                    textView = new MyTextView(this.getContext());
                }

                addView(textView, lp);

                captionViews.put(slot.imagePath, textView);
            }



            // The outline container uses the unpadded slot frame, so the border sits on the slot
            // itself rather than on the grown text view.
            if (captionContainersEnabled) {
                if (containerView == null) {
                    containerView = new LinearLayout(this.getContext());
                    containerView.setContentDescription("m_captionWraperView");

                    containerView.setVisibility(VISIBLE);

                    LayoutParams _lp = getLayoutParamsBySlot(slot);
                    addView(containerView, _lp);
                } else {
                    containerView.setVisibility(VISIBLE);

                    LayoutParams _lp = getLayoutParamsBySlot(slot);
                    updateViewLayout(containerView, _lp);
                }

                containerView.setGravity(Gravity.TOP | Gravity.LEFT);
                containerView.setBackgroundResource(R.drawable.border_text_slot);

                captionContainers.put(slot.imagePath, containerView);
            }
        }

        textView.setEnabled(this.captionEditable);
        textView.setBackgroundDrawable(null);

        textView.bringToFront();

        WDCaption caption = page.getCaption(slot.imagePath);
        if (caption != null) {
            if (book != null && !(book.isSocialBook())) {
                // Non-social books fill a null caption, or an empty caption on a normal inner
                // page, with the template's default text before it is shown.
                if (caption.getContent() == null || (page.getPageType() == WDPage.PageType.Page && !page.isPageInnerTemplateTextOnly() && caption.getContent().isEmpty())) {
                    try{
                        caption.setContent(page.getDefaultCaptionText(slot));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }

            // MyTextView also receives the slot for its own layout.
            if (textView instanceof MyTextView) {
                MyTextView myText = (MyTextView) textView;
                myText.setText(caption.getContent());
                myText.setCaptionSlot(slot);
                textView.setTypeface(caption.getFont().getTypeface());
                textView.setTextColor(DeviceUtils.colorWithHexString(caption.getColor()));
            }else{
                // Social captions use a fixed font from FontManager. Likes and locations get a
                // leading space, which leaves room for the icon.
                if (slot.captionType != CaptionSlot.CaptionType.Normal) {
                    textView.setTypeface(FontManager.getInstance().getFont("Hind Medium").getTypeface());

                    if (slot.captionType == CaptionSlot.CaptionType.Like) {
                        textView.setText(String.format("%s%s", " ", caption.getContent()));
                    } else if (slot.captionType == CaptionSlot.CaptionType.Location) {
                        textView.setText(String.format("%s%s", " ", caption.getContent()));
                    } else {
                        textView.setText(caption.getContent());
                    }
                } else {
                    textView.setTypeface(caption.getFont().getTypeface());
                    textView.setText(caption.getContent());
                }
                textView.setTextColor(DeviceUtils.colorWithHexString(caption.getColor()));


            }
            setCaptionTracking(textView, slot, caption);

            if (page.getPageType() == WDPage.PageType.CoverFront && textView instanceof MyTextView) {
                MyTextView myTextView = (MyTextView) textView;
                // MyTextView's own alignment flags
                int align;
                if (caption.getAlgin() == WDCaption.Alignment.LEFT) {
                    align = 1;
                } else if (caption.getAlgin() == WDCaption.Alignment.RIGHT) {
                    align = 16;
                } else {
                    align = 4096;
                }

                // Left, right and centre map to 1, 16 and 4096. The front cover adds 0x10000,
                // where the default branch below adds 0x100.
                myTextView.setTextAlign(align | 0x10000);
            } else if(page.isPageInnerTemplateTextOnly()) {
                if(caption.getAlgin() == WDCaption.Alignment.RIGHT){
                    // Text-only pages pad on the side of the alignment, so right-aligned text gets
                    // its padding on the right.
                    textView.setPadding(0,(int)captionPadding,(int) captionPadding,0);
                }else{
                    textView.setPadding((int)captionPadding,(int)captionPadding, 0,0);
                }

                textView.setSingleLine(false);
                int gravity = Gravity.NO_GRAVITY;
                if(caption.getAlgin() == WDCaption.Alignment.LEFT){
                    gravity |= Gravity.LEFT;
                }else if(caption.getAlgin() == WDCaption.Alignment.RIGHT){
                    gravity |= Gravity.RIGHT;
                }else{
                    gravity |= Gravity.CENTER_HORIZONTAL;
                }

                if(caption.getVerticalAlign() != null){
                    // A vertical align of TOP gives Gravity.TOP and any other value gives CENTER;
                    // null adds no vertical gravity.
                    gravity |= (caption.getVerticalAlign() == WDCaption.VerticalAlign.TOP) ? Gravity.TOP : Gravity.CENTER;
                }

                textView.setGravity(gravity);
            } else if (slot.captionType == CaptionSlot.CaptionType.Comments){
                textView.setSingleLine(false);
                textView.setGravity(Gravity.TOP | Gravity.LEFT);
            } else if (slot.captionType == CaptionSlot.CaptionType.Like || slot.captionType == CaptionSlot.CaptionType.Location || slot.captionType == CaptionSlot.CaptionType.Date) {
                textView.setSingleLine(true);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else {
                textView.setSingleLine(true);
                MyTextView myTextView = (MyTextView) textView;
                // MyTextView's own alignment flags
                int align;
                if (caption.getAlgin() == WDCaption.Alignment.LEFT) {
                    align = 1;
                } else if (caption.getAlgin() == WDCaption.Alignment.RIGHT) {
                    align = 16;
                } else {
                    align = 4096;
                }

                myTextView.setTextAlign(align | 0x100);
            }

        }

        if(slot.captionType == CaptionSlot.CaptionType.Normal){
            if (page.isPageInnerTemplateTextOnly()) {
                // Text-only inner pages take font size, line spacing and wrapped text from
                // CaptionLayoutHelper and keep the size and line count for the getters.
                CaptionLayoutHelper.CaptionLayoutResult rst = CaptionLayoutHelper.getInstance().calcMultiLineCaptionParam(book, page, caption, pageWidth, pageHeight, true);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rst.fontSize);
                textView.setLineSpacing(rst.lineSpace, 1);
                textView.setText(rst.wrappedText);

                captionFontSize = rst.fontSize;
                captionMaxLines = rst.maxLineCount;

            }
            else {
                // auto-fit
                CaptionTextLayout.FitResult rst = refreshCaptionContentAndFontSize(slot, textView);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rst.fontSize);
                String origContent = null;
                if (caption != null) {
                    origContent = caption.getReferContent();
                }
                // When the fitted text differs, ignoring case, from the caption's stored refer
                // content, the refer content is shown unless disableReferContent is set, as on the
                // select-cover path.
                if (TextUtils.isEmpty(rst.text) == false && TextUtils.isEmpty(origContent) == false && rst.text.equalsIgnoreCase(origContent) == false) {
                    if (disableReferContent == false) {
                        ((MyTextView) textView).setText(origContent);
                    } else {
                        ((MyTextView) textView).setText(rst.text);
                    }
                } else {
                    ((MyTextView) textView).setText(rst.text);
                }

                if (page.getPageType() == WDPage.PageType.CoverFront) {
                    boolean  isToppestNiConneCaption = false;
                    // Only with two or more captions is the top caption checked for one specific
                    // export font name; the result goes to contentSizeToFit with the fit's font
                    // scale.
                    if(page.getAllCaptions().size() >= 2){
                        String toppestKey = getToppestCaptionView();
                        String currentKey = slot.imagePath;
                        WDCaption cationCaption = page.getCaption(currentKey);
                        if(cationCaption != null) {
                            CaptionFont currentFont = cationCaption.getFont();
                            if (currentKey.equalsIgnoreCase(toppestKey) && currentFont.getFont_export_name().equalsIgnoreCase("Niconne")){
                                isToppestNiConneCaption = true;
                            }
                        }
                    }
                    // set the font size according to the fit result's font scale
                    if (caption != null) {
                        ((MyTextView) textView).contentSizeToFit(rst.fontScale, caption.getFont(), isToppestNiConneCaption);
                    }
                }


                if (caption != null) {
                    AppLogger.debug("WDTextFontSizeCalculator", "refreshCaption--->textSize = " + new RectF(0, 0, this.captionEditor.getFontWidth(rst.fontSize, caption), this.captionEditor.getFontHeight(rst.fontSize, caption)));
                    AppLogger.debug("WDTextFontSizeCalculator", "refreshCaption--->slot = " + new RectF(0, 0, pageWidth * slot.width, pageHeight * slot.height));
                }
            }
        }else {
            CaptionTextLayout.SocialFontParams socialCaptionFontSize = refreshSocialCaptionContentAndFontSize(slot, textView);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, socialCaptionFontSize.fontSize);
            textView.setLineSpacing(socialCaptionFontSize.lineTop, 1);
            if (slot.captionType == CaptionSlot.CaptionType.Comments) {
                captionFontSize = socialCaptionFontSize.fontSize;
                // Line count is the padded-free height plus a third of a line, divided by the line
                // height. For a 400 px view, 5 px padding and 30 px lines: (390 + 10) / 30 gives
                // 13.
                captionMaxLines = (int) (((lp.height - captionPadding * 2) + socialCaptionFontSize.lineHeight / 3) / socialCaptionFontSize.lineHeight);


                // More than 18 lines drops one.
                if(captionMaxLines > 18){
                    captionMaxLines--;
                }

                // On a portrait screen with a page narrower than half the screen, a 17-line
                // comment box gets 10% more line spacing, rounded.
                if (captionMaxLines == 17 && isLandScape() == false && pageWidth < windowManager.getDefaultDisplay().getWidth() / 2) {
                    textView.setLineSpacing(Math.round(socialCaptionFontSize.lineTop * 1.1f), 1);
                }

                if (caption != null) {
                    String contentStr = caption.getContent();

                    Rect srcRect = new Rect();

                    CaptionTextLayout.CommentsResult result = null;

                    ArrayList<Integer> lineBreaksDsp = caption.getLineBreaks();

                    // Stored line breaks are reused. Otherwise the metrics are stored and the
                    // breaks computed afresh, with true asking for recomputation.
                    if (lineBreaksDsp != null && lineBreaksDsp.size() > 0) {
                        result = caption.refreshSocialCommentsLinebreaks(false, srcRect, false);
                    } else {
                        // WARNING: take it as 500%
                        try {
                            // The metrics are stored at five times the on-screen size. For a 0.4
                            // slot on a 600 px page, the stored width is 1200.
                            caption.setLineBreaks_CaptionMaxLineCount(captionMaxLines);
                            caption.setLineBreaks_CaptionLineSpace(socialCaptionFontSize.lineTop * 5);
                            caption.setLineBreaks_CaptionWidth(slot.width * getPageWidth() * 5);
                            caption.setLineBreaks_CaptionFontSize(captionFontSize * 5);
                            caption.setLineBreaks_CaptionSlotPageRatio(slot.width);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        result = caption.refreshSocialCommentsLinebreaks(true, srcRect, false);
                    }
                    String dryRunText = "";
                    if (result != null) {
                        dryRunText = result.text;
                    } else {
                        dryRunText = caption.getContent();
                    }
                    // When the dry run fits fewer characters than the content, the content is cut
                    // to that length by addEllipsize. The full text is kept as the original
                    // content and the caption is flagged as cut.
                    if (TextUtils.isEmpty(caption.getContent()) == false && TextUtils.isEmpty(dryRunText) == false && caption.getContent().length() > dryRunText.length()) {
                        AppLogger.debug(TAG, "refreshCaption--->social comments: showEllipsize");
                        String _content = caption.getContent();
                        _content = addEllipsize(_content, dryRunText.length());
                        try {
                            caption.setOriginalContent(caption.getContent());
                            caption.setContent(_content);
                            caption.setIsTextCut(true);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    textView.setText(caption.addWhiteSpaceWithLineBreaks().replaceAll("\\u00A4", "\n"));
                }
            } else if (slot.captionType == CaptionSlot.CaptionType.Location) {
                if (caption == null) {
                    AppLogger.error(TAG, "refreshCaption: caption == null");
                    return;
                }
                float pageRatio = caption.getLineBreaks_CaptionSlotPageRatio();
                // True when the stored slot ratio matches this slot's width within 0.01. Text
                // already ending in ... is then left alone, so it is not shortened twice.
                boolean dynaDelCurrentPageLocationSlot = pageRatio > 0 && Math.abs(pageRatio - slot.width) < 0.01f;

                if (!dynaDelCurrentPageLocationSlot || (caption != null && caption.getContent() != null && !caption.getContent().endsWith("..."))) {
                    String oriStr = caption.getContent().trim();

                    // The single-line check measures at five times scale, like the comment
                    // metrics.
                    TextPaint tp = CaptionTextLayout.initCommentsTextPaint((socialCaptionFontSize.fontSize + 0.5f) * 5, CaptionTextLayout.initCaptionTracking(page, slot.imagePath));

                    CaptionTextLayout.SingleLineResult rst = CaptionTextLayout.validateSingleLine(oriStr, tp, (int) (slot.width * pageWidth * 5), socialCaptionFontSize.lineTop * 5);

                    try {
                        caption.setLineBreaks_CaptionSlotPageRatio(slot.width);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    if (rst != null && (TextUtils.isEmpty(rst.text) == false) && (rst.text.equalsIgnoreCase(oriStr) == false)) {
                        // The fitted text loses its last four characters and gets an ellipsis. A
                        // fit of abcdefghij becomes abcdef... and is saved as the caption content.
                        String _content = rst.text.substring(0, rst.text.length() - 4) + "...";
                        if (textView instanceof MyTextView) {
                            ((MyTextView) textView).setText(" " + _content);
                        } else {
                            textView.setText(String.format(Locale.getDefault(), " %s", _content));
                        }
                        try {
                            if (_content != null && !_content.trim().isEmpty()) {
                                caption.setContent(_content);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        refreshSocialCaptionVisibility(slot);
    }


    /**
     * Cuts the content to about dryRunLen characters, ending in .... If the two characters before
     * the cut form an emoji, two are dropped instead of three so the emoji is not split. For
     * "Hello world again" and 10, the result is "Hello w...". A length of 3 or less, or a failed
     * character read, gives just "...".
     */
    protected String addEllipsize(String _content, int dryRunLen) {
        String retStr = "";
        if (TextUtils.isEmpty(_content) == false) {
            String charStr = null;
            try {
                char[] last2Char = new char[2];
                last2Char[0] = _content.charAt(dryRunLen - 2);
                last2Char[1] = _content.charAt(dryRunLen - 1);
                charStr = String.valueOf(last2Char);
            } catch (Exception e) {
                e.printStackTrace();
            }
            retStr = new String();


            if (dryRunLen > 3 && charStr != null) {
                if (TextUtils.isEmpty(charStr) == false && DeviceUtils.isEmojiString(charStr)) {
                    retStr = _content.substring(0, dryRunLen - 2) + "...";
                } else {
                    retStr = _content.substring(0, dryRunLen - 3) + "...";
                }

            }else{
                retStr += "...";
            }
        }
        return retStr;
    }


    /**
     * Only social templates in social books are affected; each meta caption follows its book flag,
     * and normal captions are untouched.
     */
    public void refreshSocialCaptionVisibility(CaptionSlot slot) {
        if (book.isSocialBook()) {
            if (page.getLayoutTemplate().isSocialTemplate()) {
                TextView view = captionViews.get(slot.imagePath);
                if (slot.captionType == CaptionSlot.CaptionType.Date) {
                    view.setVisibility(book.isSocialMetaDate() ? View.VISIBLE : View.GONE);
                } else if (slot.captionType == CaptionSlot.CaptionType.Like) {
                    view.setVisibility(book.isSocialMetaLikes() ? View.VISIBLE : View.GONE);
                } else if (slot.captionType == CaptionSlot.CaptionType.Location) {
                    view.setVisibility(book.isSocialMetaLocation() ? View.VISIBLE : View.GONE);
                } else if (slot.captionType == CaptionSlot.CaptionType.Comments) {
                    view.setVisibility(book.isSocialMetaCaption() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }


    /**
     * Same padding growth as in refreshCaption, but written into a new object, so the slot frame
     * passed in is unchanged.
     */
    protected FrameLayout.LayoutParams formatCaptionsLayoutParams(FrameLayout.LayoutParams captionParams){
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(captionParams.width, captionParams.height);
        lp.leftMargin = (int) (captionParams.leftMargin - captionPadding);
        lp.topMargin = (int) (captionParams.topMargin - captionPadding);

        lp.width = (int) (captionParams.width + captionPadding * 2);
        lp.height = (int) (captionParams.height + captionPadding * 2);

        return lp;
    }


    protected RectF pageBounds;

	protected RectF bounds;

	protected boolean editable = true;


	// key of a loaded image: path, target size and the extra values it was loaded with
	private static class ImageRequestKey {
		String imagePath = null;
		SizeF size = new SizeF(0.0f, 0.0f);
		private String filter;
		private int rotation;

		public ImageRequestKey(String imagePath, SizeF size, String filter, int rotation) {
			this.imagePath = imagePath;
			this.size = size;
			this.filter = filter;
			this.rotation = rotation;
		}

		/**
		 * Equal only for another ImageRequestKey with the same path, width, height, filter
		 * (compared null-safely) and rotation. A null size on either side makes it unequal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof ImageRequestKey)) {
				return false;
			}
			ImageRequestKey other = (ImageRequestKey) obj;
			if (other.size == null) {
				return false;
			}
			if (size == null) {
				return false;
			}
			return other.imagePath.equals(imagePath) && other.size.width == size.width && other.size.height == size.height
					&& TextUtils.equals(other.filter, filter) && other.rotation == rotation;
		}
	}


	/**
	 * Same four callbacks as ImageLoadListener in a different order. The loading code in this
	 * class calls ImageLoadListener through pageLoadingListener.
	 */
	public interface PageLoadingListener {
		void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);

		void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);

		void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);

		void onPageLoadingComplete(WDPageView pageView);
	}

		/**
		 * Lays out the social date, like, location and comment captions and their separator line.
		 * Each hidden caption pulls the ones after it into its place, vertically, or horizontally
		 * for photo sharp 2.
		 */
		protected void refreshSocialCtrlsPosition(){
        if (book.isSocialBook() && page.getLayoutTemplate().isSocialTemplate()) { // social book and is social template
            CaptionSlot dateSlot, likeSlot, locationSlot, commentsSlot;
            WDCaption dateCaption, likeCaption, locationCaption, commentCaption;
            TextView likeView, dateView, locationView, commentsView;
            
            // check if need hide
            likeCaption = page.getTypedCaption(CaptionSlot.CaptionType.Like);
            dateCaption = page.getTypedCaption(CaptionSlot.CaptionType.Date);
            locationCaption = page.getTypedCaption(CaptionSlot.CaptionType.Location);
            commentCaption = page.getTypedCaption(CaptionSlot.CaptionType.Comments);
            
            likeView = captionViews.get(likeCaption.getSlotName());
            dateView = captionViews.get(dateCaption.getSlotName());
            locationView = captionViews.get(locationCaption.getSlotName());
            commentsView = captionViews.get(commentCaption.getSlotName());
            
            // Each expression reduces to: hidden when the book's meta flag is off or the caption
            // text is empty.
            boolean hideDate = !((book.isSocialMetaDate()) && ((!book.isSocialMetaDate()) || (!TextUtils.isEmpty(dateCaption.getContent()))));
            boolean hideLikes = !((book.isSocialMetaLikes()) && ((!book.isSocialMetaLikes()) || (!TextUtils.isEmpty(likeCaption.getContent()))));
            boolean hideLocation = !((book.isSocialMetaLocation()) && ((!book.isSocialMetaLocation()) || (!TextUtils.isEmpty(locationCaption.getContent()))));
            boolean hideComments = !((book.isSocialMetaCaption()) && ((!book.isSocialMetaCaption()) || (!TextUtils.isEmpty(commentCaption.getContent()))));
            
            dateSlot = page.getCaptionSlot(dateCaption.getSlotName());
            likeSlot = page.getCaptionSlot(likeCaption.getSlotName());
            locationSlot = page.getCaptionSlot(locationCaption.getSlotName());
            commentsSlot = page.getCaptionSlot(commentCaption.getSlotName());
            FrameLayout.LayoutParams likeParams =  getLayoutParamsBySlot(likeSlot);
			FrameLayout.LayoutParams dateParams = getLayoutParamsBySlot(dateSlot);
			FrameLayout.LayoutParams locationParams = getLayoutParamsBySlot(locationSlot);
			FrameLayout.LayoutParams commentsParams = 	getLayoutParamsBySlot(commentsSlot);
			likeParams = formatCaptionsLayoutParams(likeParams);
			dateParams = formatCaptionsLayoutParams(dateParams);
			locationParams = formatCaptionsLayoutParams(locationParams);
			commentsParams = formatCaptionsLayoutParams(commentsParams);
			
			
			// The separator is the template's first line slot; its width is the span between x and
			// the end x stored in width.
			CropRect lineSlot = page.getLayoutTemplate().getLayoutTemplateLineSlots(page.getLayout()).get(0);

			ImageView lineView = lineViews.get(lineSlot.label);

			// the line is one dip high and spans the line slot's width
			FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
					(int) (pageWidth * Math.abs(lineSlot.width - lineSlot.x)),
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0f));
			lineParams.leftMargin = (int) (pageWidth * lineSlot.x);
			lineParams.topMargin = (int) (pageHeight * lineSlot.y);
			
            // shift the controls below each hidden caption up; for photo sharp 2 shift them left instead
            if (page.getLayoutTemplate().getPhotoSharp() != 2) {
				if (hideDate) { 
					// A hidden date moves everything below it up by the gap to the like caption.
					// With tops 0.5 and 0.55 on a 1000 px page, that is 50 px.
					float height = (likeSlot.top - dateSlot.top) * pageHeight;
					likeParams.topMargin -= height;
					locationParams.topMargin -= height;
					commentsParams.topMargin -= height;
					lineParams.topMargin -= height;
				}
				if (hideLikes) {

					float height = (locationSlot.top - likeSlot.top) * pageHeight;
					locationParams.topMargin -= height;
					commentsParams.topMargin -= height;
					lineParams.topMargin -= height;
				}
				if (hideLocation) {
					// A hidden location moves the comments and the line up by the gap between the
					// location and the line.
					float height = (float) ((lineSlot.y - locationSlot.top) * pageHeight);
					commentsParams.topMargin -= height;
					lineParams.topMargin -= height;
				}

			}else{
				if (hideDate) { // check if need hide date caption
					// For photo sharp 2 the captions sit in a row, so hidden ones shift later
					// captions left by the horizontal gap.
					float width = (likeSlot.left - dateSlot.left) * pageWidth;
					likeParams.leftMargin -= width ;
					locationParams.leftMargin -= width;
				}
				if (hideLikes) { // check if need hide likes caption

					float width = (locationSlot.left - likeSlot.left) * pageWidth;

					locationParams.leftMargin -= width;

				}

			}

			if (!hideComments && hideLikes && hideLocation && hideDate) {
				// only comments are left, move them up to the first caption's place
				commentsParams.topMargin = dateParams.topMargin;
				likeView.setVisibility(View.GONE);
				dateView.setVisibility(View.GONE);
				locationView.setVisibility(View.GONE);
			} else {
				// Otherwise each meta view's visibility follows only its book flag.
				likeView.setVisibility(book.isSocialMetaLikes() ? View.VISIBLE : View.GONE);
				dateView.setVisibility(book.isSocialMetaDate() ? View.VISIBLE : View.GONE);
				locationView.setVisibility(book.isSocialMetaLocation() ? View.VISIBLE : View.GONE);
			}
            // The new frames are applied even to hidden views, so they are in place when they are
            // shown again.
            updateViewLayout(likeView,likeParams);
			updateViewLayout(dateView,dateParams);
			updateViewLayout(locationView,locationParams);
			updateViewLayout(commentsView,commentsParams);
			updateViewLayout(lineView,lineParams);
        }
	}

	protected void refreshLineSlotVisibility(){
		if (book.isSocialBook() && page.getLayoutTemplate().isSocialTemplate()) {
			WDCaption likeCaption = page.getTypedCaption(CaptionSlot.CaptionType.Like);
			WDCaption dateCaption = page.getTypedCaption(CaptionSlot.CaptionType.Date);
			WDCaption locationCaption = page.getTypedCaption(CaptionSlot.CaptionType.Location);
			WDCaption commentCaption = page.getTypedCaption(CaptionSlot.CaptionType.Comments);
			// A caption counts only with its book flag on, a caption object and non-empty text.
			// For example, a date with no comment hides the line.
			boolean hasLike = book.isSocialMetaLikes() && likeCaption!=null && (!TextUtils.isEmpty(likeCaption.getContent()));
			boolean hasDate = (book.isSocialMetaDate() && dateCaption!=null  && (!TextUtils.isEmpty(dateCaption.getContent())));
			boolean hasLocation = (book.isSocialMetaLocation()) && locationCaption!=null && (!TextUtils.isEmpty(locationCaption.getContent()));
			boolean hasComment = (book.isSocialMetaCaption()) && commentCaption!=null && (!TextUtils.isEmpty(commentCaption.getContent()));

			// the line separates the meta captions from the comments, so both sides must be present
			boolean shouldShowLine = !((!hasLike && !hasDate && !hasLocation) || (!hasComment && (hasLike || hasDate || hasLocation)));

			if(lineViews!=null&&lineViews.size()>0){
				Iterator<String> it = lineViews.keySet().iterator();
				while (it.hasNext()){
					lineViews.get(it.next()).setVisibility(shouldShowLine?View.VISIBLE:View.GONE);
				}
			}
		}
	}


	/**
	 * Values from the last comments or text-only caption layout; 0 before any.
	 */
	public int getSocialCaptionCommentsMaxLineCount() {
		return captionMaxLines;
	}

	
	public float getSocialCaptionCommentsFontSize() {
		return captionFontSize;
	}

	
	// get default image layout slot param for page
	public FrameLayout.LayoutParams getDefaultImageLayoutParam() {
		if (page == null || page.getPhotoSlotList() == null || page.getPhotoSlotList().size() <= 0)
			return null;
		
		// Returns the frame of whichever photo view the HashMap yields first, which is not defined
		// when there are several. It is null when there are no views.
		for (HashMap.Entry<String, ImageView> entry : photoViews.entrySet()) {
			PhotoSlot slot = page.getPhotoSlot(entry.getKey());
			return getLayoutParamsBySlot(slot);
		}
		
		return null;
	}

	/**
	 * Rounds each fraction separately. A slot at 0.1 with width 0.5 on an 800 px page gives left
	 * 80 and width 400.
	 */
	protected FrameLayout.LayoutParams getLayoutParamsBySlot(PhotoSlot slot){
		FrameLayout.LayoutParams pLayoutParams = new FrameLayout.LayoutParams(
				DeviceUtils.mathRound2Int(pageWidth * slot.width),
				DeviceUtils.mathRound2Int(pageHeight * slot.height));
		pLayoutParams.leftMargin = DeviceUtils.mathRound2Int(slot.left * pageWidth);
		pLayoutParams.topMargin = DeviceUtils.mathRound2Int(slot.top * pageHeight);
		return pLayoutParams;
	}

	/**
	 * Searches the given template rather than the page's own, using the page's current layout
	 * mode, and matches names ignoring case.
	 */
	protected PhotoSlot getPhotoSlotBySlotName(String slotName, LayoutTemplate layoutTemplate) {
		List<PhotoSlot> layoutTemplate_photoSlotList = layoutTemplate.getLayoutTemplatePhotoSlots(page.getLayout());
		if (layoutTemplate_photoSlotList != null && layoutTemplate_photoSlotList.size() > 0) {
				for (PhotoSlot slot : layoutTemplate_photoSlotList) {
					if (slotName.equalsIgnoreCase(slot.imagePath)) {
						return slot;
					}
				}
		}
		return null;
	}

	/**
	 * Sizes this view to the page, sets the colour or pattern background, and creates or updates
	 * the page border and foreground image. Spine views stop before the foreground.
	 */
	protected void refreshFgAndBg() {
		int viewWidth = pageWidth;
		int viewHeight = pageHeight;

		// set self's size & backgroundColor
		ViewGroup.LayoutParams layoutParam = getLayoutParams();
		// The view's own layout params are forced to the page size, so the FrameLayout matches the
		// computed page.
		if (layoutParam == null) {
			layoutParam = new ViewGroup.LayoutParams(viewWidth, viewHeight);
		}
		else {
			layoutParam.width = viewWidth;
			layoutParam.height = viewHeight;
		}
		setLayoutParams(layoutParam);
		
		if(page.isCoverBack()){// 如果是insidecover
			setBackgroundColor(getResources().getColor(R.color.clr_insidecover));
            AppLogger.debug("pagination", "internalRefresh--->" + "insidecover");
		}else {
			// The pattern loads asynchronously, and the background is set only if the page still
			// uses that pattern when the load ends.
			if (page.isBgPattern()) {// 如果背景是图案
				// Loading pattern background image
				final String patternFile = page.getPatternFile();

				ImageLoadingListener patternListener = new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
						if (!TextUtils.equals(patternFile, page.getPatternFile())) {// 如果图案已变
							AppLogger.error(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
							return;
						}
						BitmapDrawable base = new BitmapDrawable(WDPageView.this.getResources(), loadedImage);
						setBackground(base);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				};
				loadImage(page.getPatternFile(), null, patternListener);
			}else {// otherwise
				setBackgroundColor(page.getBgColor()); // P页设置背景颜色
			}
		}
        
        // The border drawable follows the page position: the first and last index get none, an
        // even index gets the right border and an odd one the left border. Index 3, for example,
        // gets page_border_left.
        int index=book.getPageIndex(page);//找出当前页是第几页
        if(borderView==null){//如果borderView没有被初始化
        	borderView=new ImageView(getContext());
			if(index != PhotoBookPageHelper.instance().getPageCount()-1 && index != 0){
				if(index%2==0){//如果是双数页
					borderView.setBackgroundResource(R.drawable.page_border_right);
				}else{
					borderView.setBackgroundResource(R.drawable.page_border_left);
				}
			}
        	LayoutParams layoutP=new LayoutParams (pageWidth,pageHeight);
			layoutP.leftMargin = 0;
			layoutP.topMargin = 0;
			addView(borderView, layoutP);
        }else{
			if(!(index==0||index==PhotoBookPageHelper.instance().getPageCount()-1)){
				if(index%2==0){
					borderView.setBackgroundResource(R.drawable.page_border_right);
				}else{
					borderView.setBackgroundResource(R.drawable.page_border_left);
				}
			}
			LayoutParams layoutP=new LayoutParams(pageWidth,pageHeight);
			layoutP.leftMargin = 0;
			layoutP.topMargin = 0;
			updateViewLayout(borderView,layoutP);
        }

		// Spine views get no foreground image.
		if(options!=null&&options.isSpineView()){//说明是spincover
			return;
		}

		// Books with a non-default dimension version take foreground drawables by name, scaled for
		// pageWidth. Default books use the fixed resources below.
		if(book!=null&&!DimensionHelper.getInstance().isDefaultDimensionVersion(book.getDimensionVersion())){
			if(bottomImageView==null){// create bottomImageView
				bottomImageView = new ImageView(getContext());
				// On creation, the last index gets the rear cover, 0 the front cover, and even and
				// odd indexes the right and left pages. Later updates change only the inner pages.
				if(index==PhotoBookPageHelper.instance().getPageCount()-1){//封底
					DeviceUtils.setBackgroundResource(getContext(),bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_cover_rear",pageWidth));
				}else if(index==0){//封面
					DeviceUtils.setBackgroundResource(getContext(),bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_cover_front",pageWidth));
				}else if(index%2==0){//偶数页
					DeviceUtils.setBackgroundResource(getContext(), bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_front_right",pageWidth));
				}else {//奇数页
					DeviceUtils.setBackgroundResource(getContext(), bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_front_left",pageWidth));
				}
				LayoutParams layoutParams = new LayoutParams(pageWidth,pageHeight);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				addView(bottomImageView,layoutParams);
			}else {//更新bottomImageView
				if(!(index==0||index==PhotoBookPageHelper.instance().getPageCount()-1)){
					if (index%2==0){//偶数页
						DeviceUtils.setBackgroundResource(getContext(),bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_front_right",pageWidth));
					}else {
						DeviceUtils.setBackgroundResource(getContext(),bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_front_left",pageWidth));
					}
				}
				LayoutParams layoutParams = new LayoutParams(pageWidth,pageHeight);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				updateViewLayout(bottomImageView,layoutParams);
			}
		}else {// 默认尺寸版本的相册
			if(bottomImageView==null){// create bottomImageView
				bottomImageView = new ImageView(getContext());
				if(index==PhotoBookPageHelper.instance().getPageCount()-1){
					DeviceUtils.setBackgroundResource(getContext(),bottomImageView,R.drawable.page_cover_rear);
				}else if(index==0){
					// 只有需要显示前景时才设置封面
					if(options==null||options.isNeedShowForeground()){
						// A null options object counts as showing the front-cover foreground.
						DeviceUtils.setBackgroundResource(getContext(), bottomImageView, R.drawable.page_cover_front);
					}
				}else if(index%2==0){
					DeviceUtils.setBackgroundResource(getContext(), bottomImageView,R.drawable.page_front_right);
				}else {
					DeviceUtils.setBackgroundResource(getContext(),bottomImageView,R.drawable.page_front_left);
				}
				LayoutParams layoutParams = new LayoutParams(pageWidth,pageHeight);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				addView(bottomImageView,layoutParams);
			}else {// 已经创建了bottomImageView
				if(!(index==0||index==PhotoBookPageHelper.instance().getPageCount()-1)){
					if (index%2==0){
						DeviceUtils.setBackgroundResource(getContext(),bottomImageView,R.drawable.page_front_right);
					}else {
						DeviceUtils.setBackgroundResource(getContext(),bottomImageView,R.drawable.page_front_left);
					}
				}
				LayoutParams layoutParams = new LayoutParams(pageWidth,pageHeight);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				updateViewLayout(bottomImageView, layoutParams);
			}
		}
	}


    /**
     * Creates or updates one photo slot view. It positions the view, adds the delete overlay and
     * warning button, then either loads the bitmap (no edit helper yet), animates the existing
     * edit to the new frame (waitForLoad), re-fits in place, or shows the add icon for an empty
     * slot.
     */
    protected void refreshPhotoSlot(final PhotoSlot photoSlot, boolean waitForLoad, final MatchResult matchResult,
                                    final boolean applyRelations, final LayoutTemplate tmpPageLayout, boolean isNeedRemoveView) {
        FrameLayout.LayoutParams frameLayoutParams = getLayoutParamsBySlot(photoSlot);

        // When applying a template match, a slot that is a relation's toSlot starts in the frame
        // of the relation's fromSlot in tmpPageLayout, so the view moves from where the photo was.
        // The last matching relation wins.
        if (applyRelations) {
            if (matchResult != null && matchResult.getSlotRelation() != null) {
                Iterator<SlotRelation> iterator = matchResult.getSlotRelation().iterator();
                while (iterator.hasNext()) {
                    SlotRelation slotRelationItem = iterator.next();
                    if (photoSlot.imagePath.equalsIgnoreCase(slotRelationItem.toSlot.imagePath)) {
                        frameLayoutParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(slotRelationItem.fromSlot.imagePath, tmpPageLayout));
                    }
                }
            }
        }

        FrameLayout.LayoutParams previousLayoutParams = null;
        ImageView iv;
		/********************************************
		 * add or location change
		 ********************************************/
        iv = photoViews.get(photoSlot.imagePath);
        // With isNeedRemoveView true, no view is created or moved; only an existing view is
        // refreshed.
        if (!isNeedRemoveView) {
            if (iv == null) {

                iv = new ImageTouchView(getContext());

                addView(iv, frameLayoutParams);
                photoViews.put(photoSlot.imagePath, iv);
                iv.setTag(photoSlot.imagePath);
                ((ImageTouchView) iv).setWDPage(page);

                // Cover slot views get a CoverModeHandler holding the first slot's view, which is
                // null while the first view is being created.
                if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                    ((ImageTouchView) iv).setChangeCoverModeListener(new CoverModeHandler(page, getFirstImageTouchView()));
                }
            } else {
                previousLayoutParams = (FrameLayout.LayoutParams) iv.getLayoutParams();
                updateViewLayout(iv, frameLayoutParams);
            }
        }

        if (iv == null) {
            return;
        }

        // change visibility to show older added/updated imageviews
        if (applyRelations) {
            // Views placed by a template match are made visible, since a mask-mode refresh may
            // have hidden them.
            iv.setVisibility(VISIBLE);
        }
        iv.bringToFront();

        // The delete overlay and warning button follow the slot view's current frame.
        refreshDeleteImage(photoSlot, applyRelations, matchResult, tmpPageLayout);
        addWarningBtn(iv, photoSlot);

        if (!(iv instanceof ImageTouchView)) {
            AppLogger.error(TAG, "refreshPhotoSlot--->imageView is not ImageTouchView");
            return;
        }
        final ImageTouchView imageView = (ImageTouchView) iv;

        if (activeImageView == null) {
            activeImageView = imageView;
        }

        // The listener is set on activeImageView, which is not necessarily this slot's view.
        activeImageView.setImageChangeListener(this);
        final WDPhoto photo = this.page.getPhoto(photoSlot.imagePath);
        if (photo != null && photo.getSelectedPhoto() != null) {

            updatePhotoSlotBackgroundColor(imageView); // maybe not refreshed
            dirty = false;
            imageView.setPhotoSlot(photoSlot);
            // A view without an edit helper has no edit state yet, so the bitmap is loaded;
            // otherwise the existing helper is re-fitted without a load.
            if (imageView.getMaskHelper() == null) {
                imageView.setTag(photoSlot.imagePath);

                final String imageSource = useThumbnail ? photo.getSelectedPhoto().getThumbnail() : photo.getSelectedPhoto().getPreview();
                imageView.setPhoto(photo);
                imageView.enableGesture(true);
                imageView.setOnImageTappedListener(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                final NonViewAware imageViewInfo = new NonViewAware(getProperImageSize(),
                        ViewScaleType.fromImageView(imageView));
                // The file scheme of the uri selects the memory-only options.
                loadPhotoImage(photoSlot, frameLayoutParams, imageView, photo, imageViewInfo, imageSource, ImageDownloader.Scheme.FILE == ImageDownloader.Scheme
                        .ofUri(imageSource));
            } else {
                if (waitForLoad) {
                    final FrameLayout.LayoutParams originalLayoutParams = previousLayoutParams != null ? previousLayoutParams
                            : (android.widget.FrameLayout.LayoutParams) iv.getLayoutParams();
                    final FrameLayout.LayoutParams newLayoutParams = frameLayoutParams;
                    // The view animates by the margin and size change from its old frame. Old left
                    // 100 and width 200 moving to left 150 and width 300 give offsetX 50 and
                    // scaleX 1.5.
                    float offsetX = frameLayoutParams.leftMargin - originalLayoutParams.leftMargin;
                    float offsetY = frameLayoutParams.topMargin - originalLayoutParams.topMargin;
                    float scaleX = frameLayoutParams.width / (float) originalLayoutParams.width;
                    float scaleY = frameLayoutParams.height / (float) originalLayoutParams.height;
                    // The view moves from its old frame and takes the new one when the move ends.
                    updateViewLayout(iv, originalLayoutParams);
                    ViewAnimationUtil.getInstance().threadAnimation(iv, offsetX, offsetY, scaleX, scaleY, new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // On each repeat the helper is rebuilt for the view's current size and
                            // the stored edit is reapplied, so the image stays framed during the
                            // move.
                            WDPageEditHelper tmpHelper = imageView.getMaskHelper();
                            if (tmpHelper == null) {
                                return;
                            }
                            FrameLayout.LayoutParams parmas = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                            WDPhoto photo = imageView.getPhoto();
                            tmpHelper.setViewSize(new SizeF(parmas.width, parmas.height));
                            tmpHelper.setBleeding(page.generateBleeding(photoSlot.imagePath, new SizeF(
                                    pageWidth, pageHeight)));
                            tmpHelper.setFrameSize(new SizeF(parmas.width, parmas.height));
                            updatePhotoEditHelperFitInit(photoSlot, photo, tmpHelper);
                            // 是否使用人脸信息
                            if (photo.isUseFaceInfo()) {
                                tmpHelper.setRelativeMeta(photo.getEditInfo());
                            } else {
                                // 根据photoEditInfo信息设置EditInfo
                                tmpHelper.doSetRelativeMeta(photo.getEditInfo(), false, false);
                            }
                            updatePhotoEditHelperFitInit(photoSlot, photo, tmpHelper);

                            imageView.setInitialMaskHelper(tmpHelper);

                            if (needsWarningRefresh) {// 照片大小不够时，需要判断是否显示Warning按钮
                                refreshWarningBtn(photoSlot);
                            }
                            refreshDeleteImage(photoSlot, applyRelations, matchResult, tmpPageLayout);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The final frame is set before a fresh helper is built for it, so the
                            // view and helper sizes agree.
                            updateViewLayout(imageView, newLayoutParams);

                            WDPageEditHelper tmpHelper = imageView.getMaskHelper();
                            if (tmpHelper == null) {
                                return;
                            }
                            WDPageEditHelper bakHelper = new WDPageEditHelper();
                            FrameLayout.LayoutParams parmas = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                            WDPhoto photo = imageView.getPhoto();
                            bakHelper.setWDPage(page);
                            bakHelper.setViewSize(new SizeF(parmas.width, parmas.height));
                            bakHelper.setBleeding(page.generateBleeding(photoSlot.imagePath, new SizeF(
                                    pageWidth, pageHeight)));
                            bakHelper.setFrameSize(new SizeF(parmas.width, parmas.height));
                            bakHelper.setBitmap(tmpHelper.getBitmap());
                            bakHelper.setUrl(photo.getSelectedPhoto().getPreview());
                            bakHelper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto()
                                    .getImageHeight()));
                            updatePhotoEditHelperFitInit(photoSlot, photo, bakHelper);
                            // 是否使用人脸信息
                            if (photo.isUseFaceInfo()) {
                                // The fresh helper starts from no relative meta; the stored edits
                                // are replayed on it afterwards.
                                bakHelper.setRelativeMeta(null);
                            } else {
                                bakHelper.doSetRelativeMeta(null, false, false);
                            }

                            updatePhotoEditHelperFitInit(photoSlot, photo, bakHelper);
                            PhotoEditHelperBase.ImageMeta meta = photo.getEditInfo();
                            if (meta != null) {
                                // Both saved flips are replayed, horizontal first.
                                if (meta.flippedHorizontal) {
                                    bakHelper.flipBitmapH();
                                }
                                if (meta.flippedVertical) {
                                    bakHelper.flipBitmapV();
                                }
                                // Rotation and filter are replayed after the flips.
                                // applyNoBlankLimit then keeps the frame covered before the result
                                // is saved back to the photo.
                                bakHelper.rotate(meta.rotate);
                                bakHelper.filterEffect(meta.filterEffect);
                                bakHelper.applyNoBlankLimit();
                                photo.setEditInfo(bakHelper.getRelativeMeta());
                            }
                            imageView.animationToMaskHelper(bakHelper, null);
                        }
                    });
                } else {
                    // Without animation the view is re-fitted in its new frame;
                    // refreshImageTouchView skips reloading unless a swap or photo change needs
                    // it.
                    refreshImageTouchView(imageView, false);
                    if (needsWarningRefresh) {
                        refreshWarningBtn(photoSlot);
                    }
                    refreshDeleteImage(photoSlot, applyRelations, matchResult, tmpPageLayout);
                }
            }
        } else {
            // empty slot: show the add-photo icon on pages and covers
            dirty = false;
            if (page.getPageType() == WDPage.PageType.Page || page.getPageType() == WDPage.PageType.CoverFront
                    || page.getPageType() == WDPage.PageType.CoverRear) {
                // Only inner pages and covers count as having an empty slot; other page types
                // leave dirty false.
                dirty = true;
                if (showAdd) {
                    BitmapDrawable addDrawable;
                    // Delete mode uses the gray icon. A light background uses the dark icon unless
                    // gray multi-slot backgrounds are on; every other case uses the white icon.
                    if (deleteEnabled) {
                        addDrawable = (BitmapDrawable) getContext().getResources()
                                .getDrawable(R.drawable.ic_action_add_photo_gray);
                    } else if (page.isBgLight() && (!grayPhotoSlotBg || !isMultiPhotoSlot())) {
                        addDrawable = (BitmapDrawable) getContext().getResources()
                                .getDrawable(R.drawable.ic_action_add_photo);
                    } else {
                        addDrawable = (BitmapDrawable) getContext().getResources()
                                .getDrawable(R.drawable.ic_action_add_photo_white);
                    }
                    // The icon is half the slot height, capped at its intrinsic width, with its
                    // aspect kept; the same sizing is used in refreshBackGroundColorPartially.
                    Rect rect = new Rect();
                    rect.right = frameLayoutParams.height / 2;
                    rect.right = rect.right > addDrawable.getIntrinsicWidth() ? addDrawable.getIntrinsicWidth() : rect.right;
                    rect.bottom = rect.right * addDrawable.getIntrinsicHeight() / addDrawable.getIntrinsicWidth();
                    addDrawable.setBounds(rect);
                    imageView.setImageDrawable(addDrawable);
                    if (grayPhotoSlotBg && isMultiPhotoSlot()) {
                        imageView.setBackgroundColor(getGrayBg());
                    } else {
                        updatePhotoSlotBackgroundColor(imageView);
                    }
                } else {
                    imageView.setImageDrawable(null);
                    if (grayPhotoSlotBg && isMultiPhotoSlot()) {
                        imageView.setBackgroundColor(getGrayBg());
                    } else {
                        updatePhotoSlotBackgroundColor(imageView);
                    }
                }
            }
            imageView.setLayoutParams(frameLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.enableGesture(true);
            imageView.setOnImageTappedListener(this);
            // An empty slot is reported loaded at once, but only while a listener is set.
            if (pageLoadingListener != null) {
                onPhotoLoadComplete(photoSlot.imagePath);
            }
        }
    }


    /**
     * Loads the photo into the slot's view; when a remote load fails, retries with
     * the photo's fallback uri.
     */
    private void loadPhotoImage(final PhotoSlot photoSlot, final FrameLayout.LayoutParams frameLayoutParams, final ImageTouchView imageView,
                                final WDPhoto photo, final NonViewAware imageViewInfo, final String imageSource, final boolean isLocalFile) {
        // Memory-only options for local files; remote photos are also cached on disk.
        ImageLoader.getInstance().displayImage(imageSource, imageViewInfo, isLocalFile ? memoryOptions : diskCacheOptions,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if (pageLoadingListener != null) {
                            pageLoadingListener.onImageLoadingStarted(WDPageView.this, photoSlot);
                        }
                        super.onLoadingStarted(imageUri, view);
                        // The loading placeholder is shown only while the view is not yet in
                        // MATRIX mode, that is before any photo bitmap has been fitted.
                        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
                            Drawable backgroundDrawable = getResources().getDrawable(
                                    R.drawable.ic_action_load_photo_green);
                            Rect rect = new Rect();
                            rect.right = frameLayoutParams.height / 2;
                            rect.right = rect.right > backgroundDrawable.getIntrinsicWidth() ? backgroundDrawable
                                    .getIntrinsicWidth() : rect.right;
                            rect.bottom = rect.right * backgroundDrawable.getIntrinsicHeight()
                                    / backgroundDrawable.getIntrinsicWidth();
                            backgroundDrawable.setBounds(rect);
                            imageView.setImageDrawable(backgroundDrawable);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // check fallback file
                        if (!isLocalFile && failReason != null && failReason.getType() != FailReason.FailType.NETWORK_DENIED
                                && failReason.getType() != FailReason.FailType.DECODING_ERROR
                                && failReason.getType() != FailReason.FailType.OUT_OF_MEMORY) {
                            // The fallback uri is tried only for non-local loads that failed for
                            // reasons other than network denial, decoding or memory, and only when
                            // it differs from the uri just tried. A failing fallback therefore
                            // ends the chain.
                            if (!TextUtils.isEmpty(photo.getSelectedPhoto().getUriFallBack())
                                    && !imageUri.equalsIgnoreCase(photo.getSelectedPhoto().getUriFallBack())) {
                                loadPhotoImage(photoSlot, frameLayoutParams, imageView, photo, imageViewInfo, photo
                                        .getSelectedPhoto().getUriFallBack(), isLocalFile);
                                return;
                            }
                        }
                        if (pageLoadingListener != null) {
                            pageLoadingListener.onImageLoadingFailed(WDPageView.this, photoSlot);
                        }

                        // A failed photo counts as loaded, so page completion is not blocked.
                        onPhotoLoadComplete(photoSlot.imagePath);
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(final String imageUri, View view, final Bitmap bitmap) {
                        // The bitmap is applied on the main thread, where the view and edit helper
                        // are changed.
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {

                            @Override
                            public void run() {
                                // An empty uri or null bitmap reports failure to the listener but
                                // does not mark the slot loaded.
                                if (!TextUtils.isEmpty(imageUri) && bitmap != null) {
                                    resetImageTouchView(imageView, bitmap);
                                    if (needsWarningRefresh) {
                                        refreshWarningBtn(photoSlot);
                                    }
                                    if (pageLoadingListener != null) {
                                        pageLoadingListener.onImageLoadingComplete(bitmap, WDPageView.this,
                                                photoSlot);
                                    }

                                    onPhotoLoadComplete(photoSlot.imagePath);
                                } else if (pageLoadingListener != null) {
                                    pageLoadingListener.onImageLoadingFailed(WDPageView.this, photoSlot);
                                }
                            }
                        });
                    }
                });

    }


    protected void updatePhotoSlotBackgroundColor(ImageTouchView imageTouchView) {
        // The base page view clears any gray or coloured background from an earlier empty state.
        imageTouchView.setBackgroundColor(Color.TRANSPARENT);
    }


    private BroadcastReceiver putFaceDetectionReceiver(String slotName, BroadcastReceiver receiver) {
        // Replacing a receiver unregisters the previous one, so a slot never has two receivers
        // waiting for detection.
        BroadcastReceiver previous = faceDetectionReceivers.put(slotName, receiver);
        if (previous != null) {
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(previous);
        }
        return receiver;
    }

    protected int getGrayBg() {
        // Inner pages and covers use different gray resources.
        if (page.isInnerPage()) {
            return getResources().getColor(R.color.page_gray_bg);
        } else {
            return getResources().getColor(R.color.cover_gray_bg);
        }
    }


    /**
     * 根据PhotoSlot 和ImageView获取WDPageEditHelper
     *
     * @param bitmap    Photo 对应的图片内容
     */
    protected WDPageEditHelper getSlotEditHelper(final PhotoSlot photoSlot, final ImageTouchView imageView, final Bitmap bitmap) {

        // Builds an edit helper for a slot from a given bitmap; swapPhoto uses it to work out how
        // each photo will sit in the other slot. Face data from the cart item is copied to the
        // photo first, and the bitmap is set on imageView before the remaining null checks.
        if (photoSlot == null) {
            AppLogger.error(TAG, "getSlotEditHelper: photoSlot == null");
            return null;
        }

        FrameLayout.LayoutParams frameLayoutParams = getLayoutParamsBySlot(photoSlot);
        WDPhoto photo = this.page.getPhoto(photoSlot.imagePath);
        if (photo == null) {
            return null;
        }
        CartItem cartItem = book.getItemByPhotoId(photo.getItemID());
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (cartItem != null) {
            photo.setmEyeCenter(new PointF((float) cartItem.eyeCenterX, (float) cartItem.eyeCenterY));
            photo.setFaces(cartItem.faces);
            photo.setTotalFace(cartItem.totalFace);
        }
        if (imageView == null || photoSlot == null || bitmap == null || frameLayoutParams == null || photo == null) {
            return null;
        }
        WDPageEditHelper helper = new WDPageEditHelper();
        helper.setWDPage(page);
        helper.setViewSize(new SizeF(frameLayoutParams.width, frameLayoutParams.height));
        // Bleeding is computed for the slot at the current page size.
        helper.setBleeding(page.generateBleeding(photoSlot.imagePath, new SizeF(pageWidth, pageHeight)));
        helper.setFrameSize(new SizeF(frameLayoutParams.width, frameLayoutParams.height));
        helper.setBitmap(new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto() == null ? "" : photo.getSelectedPhoto().getItemID(), bitmap.getWidth(), bitmap.getHeight()));
        helper.setUrl(photo.getSelectedPhoto().getPreview());
        helper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto()
                .getImageHeight()));
        // fit_init from the photo's edit info is applied both before and after setRelativeMeta, so
        // the stored value is the one that remains.
        updatePhotoEditHelperFitInit(photoSlot, photo, helper);
        helper.setRelativeMeta(photo.getEditInfo());
        updatePhotoEditHelperFitInit(photoSlot, photo, helper);

        helper.applyNoBlankLimit();// 使moveCenter 有效，加载时会调用此函数，需要判断photo.getdit值，是否需要改变

        // The adjusted meta is written back only when it differs, so loading alone does not mark
        // the photo as edited.
        if (!helper.isMetaFullEqual(helper.getRelativeMeta(), photo.getEditInfo())) {
            photo.setEditInfo(helper.getRelativeMeta());
        }
        return helper;
    }


    /**
     * Fits a freshly loaded bitmap into its slot view, waiting for face detection when needed. If
     * detection is off or there is no cart item, the bitmap is applied now. If detection is
     * pending, a broadcast receiver applies it later. If faces are known, detection is re-run only
     * when checkNeedDoFaceDetectAgain asks.
     */
    protected void resetImageTouchView(final ImageTouchView imageView, final Bitmap bitmap) {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        final PhotoSlot photoSlot = imageView.getPhotoSlot();
        final FrameLayout.LayoutParams frameLayoutParams = getLayoutParamsBySlot(photoSlot);
        final WDPhoto photo = this.page.getPhoto(photoSlot.imagePath);
        if (photo != null) {
            final CartItem cartItem = this.book.getItemByItemID(photo.getItemID());
            if (!WDChangeLayoutActivity.useFaceDetection || cartItem == null) {
                AppLogger.debug("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.imagePath +
                        ", OK! itemId = " + (cartItem != null ? cartItem.getItemID() : null) + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                loadFaceOnImageTouchView(photo, imageView, bitmap, photoSlot, frameLayoutParams);
            } else if (cartItem.getTotalFace() == null && FaceDetectionManager.getsInstance().isWaitForDetect(cartItem.getItemID())) {
                AppLogger.debug("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.imagePath +
                        ", not ready! itemId = " + cartItem.getItemID() + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(
                        putFaceDetectionReceiver(photoSlot.imagePath, new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {
                                String itemId = intent.getStringExtra("item_id");
                                AppLogger.debug("resetImageTouchView，face_detect",  "face detection freq--->slot = " + photoSlot.imagePath +
                                        ", is ready! item_id = " + itemId + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                                // Broadcasts for other items are ignored, and the receiver stays
                                // registered until its own item_id arrives or the slot registers a
                                // new one.
                                if (TextUtils.isEmpty(itemId) || !itemId.equals(cartItem.getItemID())) {
                                    return;
                                }

                                // The receiver unregisters itself and clears its map entry only if
                                // it is still the registered one.
                                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance())
                                        .unregisterReceiver(this);
                                if (faceDetectionReceivers.get(photoSlot.imagePath) == this) {
                                    faceDetectionReceivers.remove(photoSlot.imagePath);
                                }
                                // 调用人脸识别
                                page.forceEditInfoDoFaceDetection(
                                        photoSlot.imagePath,
                                        photo,
                                        new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo
                                                .getSelectedPhoto().getImageHeight()), true);

                                loadFaceOnImageTouchView(photo, imageView, bitmap, photoSlot, frameLayoutParams);
                            }
                        }), new IntentFilter("com.zalrolix.fpin.face_detection_finished"));
            } else if (cartItem.getTotalFace() != null) {
                if (this.page.checkNeedDoFaceDetectAgain(photoSlot.imagePath, photo, 
                        new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()))) {
                    this.page.forceEditInfoDoFaceDetection(photoSlot.imagePath, photo, 
                            new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()), true);
                }
                loadFaceOnImageTouchView(photo, imageView, bitmap, photoSlot, frameLayoutParams);
            } else {
                loadFaceOnImageTouchView(photo, imageView, bitmap, photoSlot, frameLayoutParams);
            }
        }
    }


    protected void loadFaceOnImageTouchView(WDPhoto photo, ImageTouchView imageView, Bitmap bitmap, PhotoSlot photoSlot, FrameLayout.LayoutParams frameLayoutParams) {
        // Sets the bitmap, then builds and installs a fitted edit helper sized from the bitmap.
        imageView.setImageBitmap(bitmap);
        // Perform update
        doUpdateImageViewCheckingFaceDetection(imageView, photoSlot, new PhotoEditHelperBase.BitmapObject(photo.getItemID(), bitmap.getWidth(), bitmap.getHeight()), frameLayoutParams, photo);
    }

    protected static float pageScale;

    protected RectF pageRect;

    /**
     * Working copies of the page's photo slots, filled by savePhotoSlotReal2Cache in page order
     * and written back by savePhotoSlotCache2Real. Index i here is paired with index i of
     * page.getPhotoSlotList() in isClickDownOnHandle, prepareMiniumSlots and
     * doDynamicChangelayout.
     */
    protected ArrayList<PhotoSlot> multiPhotoSlots = new ArrayList<>();


    /**
     * Re-fits a slot view to the given slot geometry. It reloads the bitmap if the page's photo
     * for the slot differs from the view's or a swap is in progress; otherwise it rebuilds the
     * edit helper from the stored bitmap size.
     */
    protected void doRefreshImageTouchView(final ImageTouchView imageTouchView, final PhotoSlot photoSlot, boolean skipImageLoad) {
        final WDPageEditHelper editHelper = imageTouchView.getMaskHelper();
        if (editHelper == null || photoSlot == null) {
            return;
        }

        editHelper.setWDPage(page);

        FrameLayout.LayoutParams layoutParams = getLayoutParamsBySlot(photoSlot);

        WDPhoto mWDPhoto = imageTouchView.getPhoto();
        if (mWDPhoto == null) {
            AppLogger.error(TAG, "doRefreshImageTouchView--->photo==null! photoSlot = " + photoSlot);
            return;
        }

        // Take the page's photo for this slot when its edit info or item differs from the view's photo.
        boolean changePhoto = false;
        WDPhoto photoTmp = page.getPhoto(photoSlot.imagePath);
        if (photoTmp != null && photoTmp != mWDPhoto) {
            PhotoEditHelperBase.ImageMeta lastMeta = mWDPhoto.getEditInfo();
            PhotoEditHelperBase.ImageMeta w_meta = photoTmp.getEditInfo();
            if (lastMeta != null && w_meta != null && !editHelper.isMetaFullEqual(lastMeta, w_meta)) {
                mWDPhoto = photoTmp;
                changePhoto = true;
                imageTouchView.setPhoto(mWDPhoto);
            }

            // A different item id also replaces the view's photo, even when the edit infos match.
            if (!TextUtils.isEmpty(photoTmp.getItemID()) && !TextUtils.isEmpty(mWDPhoto.getItemID())) {
                if (!photoTmp.getItemID().equalsIgnoreCase(mWDPhoto.getItemID())) {
                    mWDPhoto = photoTmp;
                    changePhoto = true;
                    imageTouchView.setPhoto(mWDPhoto);
                }
            }
        }

        // With skipImageLoad, only the photo identity is updated; the frame and fitting stay.
        if (!skipImageLoad) {
            updateViewLayout(imageTouchView, layoutParams);

            if (isSwapPhoto() || changePhoto) {
                NonViewAware bitmapDisplayInfo = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(imageTouchView));

                String uri = useThumbnail ? mWDPhoto.getSelectedPhoto().getThumbnail() : mWDPhoto.getSelectedPhoto().getPreview();

                ImageLoader.getInstance().displayImage(uri, bitmapDisplayInfo, mWDPhoto.getSelectedPhoto().getSource() == Source.Local ? memoryOptions : diskCacheOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(final String imageUri, View view, final Bitmap bitmap) {
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                resetImageTouchView(imageTouchView, bitmap);

                                if (needsWarningRefresh) {
                                    refreshWarningBtn(photoSlot);
                                }
                            }
                        });
                    }
                });
            } else {
                PhotoEditHelperBase.BitmapObject bitmapObject = editHelper.getBitmap();
                float bitmapObjectRatio = (float) bitmapObject.getWidth() / bitmapObject.getHeight();

                PhotoEditHelperBase.BitmapObject bitmapObjectNew = new PhotoEditHelperBase.BitmapObject(mWDPhoto.getSelectedPhoto().getItemID(), mWDPhoto.getSelectedPhoto().getImageWidth(), mWDPhoto.getSelectedPhoto().getImageHeight());
                float bitmapObjectNewRatio = (float) bitmapObjectNew.getWidth() / bitmapObjectNew.getHeight();

                // When the stored bitmap's aspect differs from the photo's original by more than
                // 0.01 and the item ids differ, the stored size is replaced by the original one
                // and the event is reported. An 800 by 600 stored size against a 600 by 800
                // original would be replaced.
                if (!bitmapObject.isEmpty() && !bitmapObjectNew.isEmpty() && Math.abs(bitmapObjectRatio - bitmapObjectNewRatio) > 0.01f) {
                    if (bitmapObject.getWidth() == bitmapObjectNew.getWidth() && bitmapObject.getHeight() == bitmapObjectNew.getHeight()) {
                    } else {
                        if (!TextUtils.isEmpty(bitmapObject.getItemID()) && !TextUtils.isEmpty(bitmapObjectNew.getItemID())) {
                            if (!bitmapObject.getItemID().equalsIgnoreCase(bitmapObjectNew.getItemID())) {
                                try {
                                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Picture smaller", "Picture smaller", "olditemid=" + bitmapObject.getItemID() + ", itemid=" + bitmapObjectNew.getItemID() + ", book=" + book.getUUID() + ", " + Preference.getInstallID(), 1L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                bitmapObject.setWidth(bitmapObjectNew.getWidth());
                                bitmapObject.setHeight(bitmapObjectNew.getHeight());
                            }
                        }
                    }
                }

                this.doUpdateImageViewCheckingFaceDetection(imageTouchView, photoSlot, bitmapObject, layoutParams, mWDPhoto);
            }
        }
    }


    /**
     * Builds and installs a fresh edit helper for the view from the bitmap size, the slot frame
     * and the photo's edit info. Face data from the cart item is copied first, and the adjusted
     * edit info is saved back to the photo.
     */
    protected void doUpdateImageViewCheckingFaceDetection(ImageTouchView imageTouchView, PhotoSlot photoSlot, PhotoEditHelperBase.BitmapObject bmp, LayoutParams layoutParams, WDPhoto mWDPhoto) {
        // update the mWDPhoto edit info with the shared one.
        CartItem item = this.book.getItemByItemID(mWDPhoto.getItemID());
        if (item != null) {
            mWDPhoto.setmEyeCenter(new PointF((float) item.eyeCenterX, (float) item.eyeCenterY));
            mWDPhoto.setFaces(item.faces);
            mWDPhoto.setTotalFace(item.totalFace);
        }

        // A zero-sized frame or bitmap, or any missing input, is only reported to the tracker, and
        // the view keeps its old helper.
        if (imageTouchView == null || photoSlot == null || bmp == null || layoutParams == null || mWDPhoto == null || layoutParams.width <= 0 || layoutParams.height <=0 || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = 0 || height = 0", "WDPageView", "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid() + " itemId= " + (item == null?null:item.getItemID()), 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        WDPageEditHelper editHelper = new WDPageEditHelper();
        editHelper.setWDPage(page);

        editHelper.setViewSize(new SizeF (layoutParams.width, layoutParams.height));
        editHelper.setBleeding(page.generateBleeding(photoSlot.imagePath, new SizeF(pageWidth, pageHeight)));
        editHelper.setFrameSize(new SizeF (layoutParams.width, layoutParams.height));
        editHelper.setBitmap(bmp);
        editHelper.setUrl(mWDPhoto.getSelectedPhoto().getPreview());
        editHelper.setBitmapOrgSize(new SizeF(mWDPhoto.getSelectedPhoto().getImageWidth(), mWDPhoto.getSelectedPhoto().getImageHeight()));

        // Set Init scale
        updatePhotoEditHelperFitInit(photoSlot, mWDPhoto, editHelper);

        // Then we check if there is previous edit history.
        editHelper.setRelativeMeta(mWDPhoto.getEditInfo());

        updatePhotoEditHelperFitInit(photoSlot, mWDPhoto, editHelper);
        editHelper.applyNoBlankLimit();

        if (page.getPageType() == WDPage.PageType.CoverFront && !isMultiPhotoSlot() && mWDPhoto.getEditInfo() != null && mWDPhoto.getEditInfo().fit_init) {
            // Judge the relationship between the photo (fit_init) and the clear area.
            // If the photo's corners could exceed the clear area, we just switch to un-init status.
            if (page.getLayoutTemplate() == null || page.getLayoutTemplate().isSupportEnlargeMode()) {
                boolean shouldSwitchInitStatus = editHelper.checkCoverHitPageBorderWhenFitinit();

                if (shouldSwitchInitStatus) {
                    mWDPhoto.getEditInfo().fit_init = false;
                    editHelper.setFitInit(false);
                    editHelper.applyNoBlankLimit();
                }
            }
        }

        // apply current edit status to the photo's edit info.
        if (!editHelper.isMetaFullEqual(editHelper.getRelativeMeta(), mWDPhoto.getEditInfo())) {
            mWDPhoto.setEditInfo(editHelper.getRelativeMeta());
        }

        // The helper becomes the view's initial state, which later edits are relative to.
        imageTouchView.setInitialMaskHelper(editHelper);
    }


    //refresh an image touch view
    protected void refreshImageTouchView(ImageTouchView imageTouchView, boolean skipImageLoad) {
        PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
        if (photoSlot == null) {
            AppLogger.error(TAG, "refreshImageTouchView--->photoSlot==null!");
            return;
        }

        doRefreshImageTouchView(imageTouchView, photoSlot, skipImageLoad);
    }


    /**
     * Uses the cached slot copy with the same name, so the view follows geometry being dragged
     * before it is saved to the page; nothing happens if the cache has no such slot.
     */
    protected void refreshImageTouchViewByCache(ImageTouchView imageTouchView, boolean skipImageLoad) {
        PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
        if (photoSlot == null) {
            AppLogger.error(TAG, "refreshImageTouchViewByCache--->photoSlot==null!");
            return;
        }

        for (PhotoSlot slot : multiPhotoSlots) {
            if (slot.imagePath.equalsIgnoreCase(photoSlot.imagePath)) {
                doRefreshImageTouchView(imageTouchView, slot, skipImageLoad);
                break;
            }
        }
    }


    public RectF generateBleeding(String slotName) {
        // Bleeding for a slot at this view's page size, delegated to the page.
        return page.generateBleeding(slotName, new SizeF(pageWidth, pageHeight));
    }


    //refresh the delete overlay of a photo slot
    protected void refreshDeleteImage(PhotoSlot photoSlot) {
        refreshDeleteImage(photoSlot, false, null, null);
    }


    //refresh the delete overlay of a photo slot
    protected void refreshDeleteImage(final PhotoSlot photoSlot, boolean changeLayout, PageTemplateMatcher.MatchResult match, LayoutTemplate newTemplate) {
        // Does nothing when the page's photo list is empty, the slot has no photo or the slot has
        // no view; a null photo list passes the first check.
        if (page.getAllPhotos() != null && page.getAllPhotos().size() <= 0){
            return;
        }

        if (page.getPhoto(photoSlot.imagePath) == null) {
            return;
        }

        ImageView imageTouchView = photoViews.get(photoSlot.imagePath);
        if (imageTouchView == null) {
            return;
        }

        FrameLayout.LayoutParams layoutParams = getLayoutParamsBySlot(photoSlot);
        FrameLayout.LayoutParams borderLayoutParams = null;
        // Like refreshPhotoSlot, a template match places the overlay on the fromSlot frame, so it
        // moves with the photo.
        if (changeLayout) {
            if (match != null && match.getSlotRelation() != null) {
                for (PageTemplateMatcher.SlotRelation relation: match.getSlotRelation()) {
                    if (photoSlot.imagePath.equalsIgnoreCase(relation.toSlot.imagePath)) {
                        layoutParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(relation.fromSlot.imagePath, newTemplate));
                    }
                }
            }
        }

        if (deleteEnabled) {
            borderLayoutParams = new LayoutParams(layoutParams.width, layoutParams.height);
            boolean skipCover = false;
            // The condition reduces to: a cover with a single photo slot. Such covers get a
            // visible overlay with no delete icon and no click handler.
            if ((getPageType() == WDPage.PageType.CoverFront || getPageType() == WDPage.PageType.CoverRear) && (getPageType() != WDPage.PageType.CoverFront && getPageType() != WDPage.PageType.CoverRear || !isMultiPhotoSlot())) {
                skipCover = true;
            }

            borderLayoutParams.leftMargin = layoutParams.leftMargin;
            borderLayoutParams.topMargin = layoutParams.topMargin;

            RelativeLayout borderLayout = borderLayouts.get(photoSlot.imagePath);
            if (borderLayout != null) {
                updateViewLayout(borderLayout, borderLayoutParams);
            } else {
                borderLayout = new WDDeleteImageView(getContext());
                this.addView(borderLayout, borderLayoutParams);
                borderLayouts.put(photoSlot.imagePath, borderLayout);
            }

            // The info text is hidden when there is more than one slot view or the page is a
            // single-slot cover.
            if (photoViews.keySet().size() > 1 || skipCover) {
                TextView info = (TextView) borderLayout.findViewById(R.id.delete_info);
                info.setVisibility(View.GONE);
            }
            borderLayout.setVisibility(View.VISIBLE);

            // Tapping deletes the photo and then switches to a template with one slot fewer.
            if (!skipCover) {
                borderLayout.setTag(photoSlot);
                borderLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoSlot slot = (PhotoSlot) v.getTag();
                        if (!allowZoom) {
                            AppLogger.debug(TAG, "refreshDeleteImage--->return: " + slot.imagePath);
                            return;
                        }
                        AppLogger.debug(TAG, "refreshDeleteImage--->" + slot.imagePath);
                        allowZoom = false;
                        removeImage(slot, v);
                        changeLayoutByRemoveImage(slot);
                    }
                });
            } else {
                View deleteIcon = borderLayout.findViewById(R.id.delete_image);
                deleteIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            // Outside delete mode, existing overlays are only hidden, not removed.
            RelativeLayout borderLayout = borderLayouts.get(photoSlot.imagePath);
            if (borderLayout != null) {
                borderLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Switches the page to a matching template with one slot fewer after a photo was deleted. It
     * removes every old delete overlay, applies the match, swaps social and normal templates when
     * one social photo remains, saves, rebuilds the views, replaces the page in its book and
     * notifies listeners. allowZoom is restored on every exit path shown.
     */
    protected void changeLayoutByRemoveImage(PhotoSlot removeSlot) {
        LayoutTemplate oldTemplate = page.getLayoutTemplate();
        // A template with fewer than two slots has nothing to shrink to.
        if (oldTemplate == null || oldTemplate.getSlotCount() < 2) {
            AppLogger.error(TAG, "changeLayoutByRemoveImage--->return!");
            allowZoom = true;
            return;
        }

        PageTemplateMatcher matcher = new PageTemplateMatcher();
        PageTemplateMatcher.MatchResult match = matcher.getTemplateResult_removeSlotWithSlotName(removeSlot.imagePath, page);
        LayoutTemplate newTemplate = match.getLayoutTemplate();
        if (newTemplate == null) {
            AppLogger.error(TAG, "changeLayoutByRemoveImage--->newTemplate==null");
            allowZoom = true;
            return;
        }

        AppLogger.debug(TAG, "changeLayoutByRemoveImage--->old template = " + oldTemplate.getTemplateUID() + ", new template = " + newTemplate.getTemplateUID());
        // remove the delete overlays of the old slots.
        List<PhotoSlot> allOldSlots = oldTemplate.getLayoutTemplatePhotoSlots(page.getLayout());
        // All old overlays are removed, because the new template's slots may use different names.
        for (PhotoSlot slot: allOldSlots) {
            RelativeLayout borderLayout = borderLayouts.get(slot.imagePath);
            if (borderLayout != null) {
                borderLayout.setVisibility(View.GONE);
                this.removeView(borderLayout);
                borderLayouts.remove(slot.imagePath);
            }
        }

        matcher.applyMatchResultForRemove();
        changeLayout(newTemplate);
        page.resetAdjustSlots();
        ArrayList<CartItem> cartItemList = (ArrayList<CartItem>) page.getAllPhotoItems();

        // If only one social photo is left, switch between the normal and the social template.
        if (book.isSocialBook() && cartItemList != null && cartItemList.size() == 1) {
            CartItem item = cartItemList.get(0);
            boolean applyTemplate = false;
            if(item != null && item.isSocialPhoto()){
                applyTemplate = page.switchTemplateBetweenNormalAndSocial(item, false, page.getLayout());
            }

            if(applyTemplate) {

                // remove social caption views
                if (captionViews != null && captionViews.size() > 0) {
                    for (String slotName : captionViews.keySet()) {
                        removeView(captionViews.get(slotName));
                        if(captionContainersEnabled) {
                            removeView(captionContainers.get(slotName));
                        }
                    }
                    captionViews.clear();
                    if(captionContainersEnabled) {
                        captionContainers.clear();
                    }
                }
                newTemplate = page.getLayoutTemplate();
            }
        }

        page.updateAllPhotoFaceDetectEditInfo_IgnoreOffset();
        page.doSave();

        // This uses the page's parent book, not the book field.
        PhotoBook photoBook = page.getParent();
        // The index is read before internalRefresh and replaceWithNewPage, which needs the page's
        // old position.
        int pageIndex = getPageIndex();
        gestureImageView = null;
        gestureImageView = getM_gesture_imageView();

        // Rebuilds the views for the new template, passing the match and old template through to
        // refreshPhotoSlot.
        internalRefresh(false, false, match, oldTemplate);
        if (photoBook != null) {
            photoBook.replaceWithNewPage(page, pageIndex);
        } else {
            AppLogger.error(TAG, "changeLayoutByRemoveImage--->photoBook==null!");
        }

        notifyPageUpdated(false);
        notifyPhotoBookUpdated();

        //refresh the delete views of the new template's slots
        List<PhotoSlot> allSlots = newTemplate.getLayoutTemplatePhotoSlots((page.getLayout()));
        // Overlays are recreated for the new slots once the views exist.
        for (PhotoSlot slot : allSlots) {
            refreshDeleteImage(slot);
        }
        allowZoom = true;
    }


    /**
     * Removes the photo in a slot from view and model. Cover views are kept and reset, while
     * inner-page views are removed. An emptied cover or page falls back to a first typed template.
     * refreshPhotoBook controls whether the view refreshes and the book listeners are told;
     * internalRefresh passes false.
     */
    protected void _removeImage(final PhotoSlot photoSlot, View v, boolean refreshPhotoBook) {
        if (photoSlot != null) {
            ImageTouchView imageTouchView = (ImageTouchView) photoViews.get(photoSlot.imagePath);
            if (imageTouchView != null) {
                // Covers keep their slot views, reset below, so the add icon can show in place.
                if (getPageType() != WDPage.PageType.CoverFront && getPageType() != WDPage.PageType.CoverRear) {
                    imageTouchView.setVisibility(View.GONE);
                }
                if (grayPhotoSlotBg && (photoSlot != null && isMultiPhotoSlot())) {
                    imageTouchView.setBackgroundColor(getGrayBg());
                } else {
                    updatePhotoSlotBackgroundColor(imageTouchView);
                }
                imageTouchView.setImageBitmap(null);
            }

            // Remove the view only when the page type is not mode "cover".
            if (getPageType() == WDPage.PageType.CoverFront || getPageType() == WDPage.PageType.CoverRear) {
                if (imageTouchView != null) {
                    imageTouchView.removeMaskHelper();
                    imageTouchView.resetPhotoInfo();
                    imageTouchView.invalidate();
                }

            } else {
                removeView(photoViews.get(photoSlot.imagePath));
                photoViews.remove(photoSlot.imagePath);
            }

            dirty = true;

            // With no tapped view given, the slot's delete overlay is the view hidden.
            if (v == null) {
                v = borderLayouts.get(photoSlot.imagePath);
            }
            if (v != null) {
                v.setVisibility(View.GONE);
            }

            this.removeView(borderLayouts.get(photoSlot.imagePath));
            borderLayouts.remove(photoSlot.imagePath);

            WDPhoto photo = page.getPhoto(photoSlot.imagePath);
            page.removePhoto(photo);
            // Clears the page's current photo when it is the same item as the removed one.
            if (photo != null && page.getCurrentPhoto() != null && page.getCurrentPhoto().getItemID().equalsIgnoreCase(photo.getItemID())) {
                page.setCurrentPhoto(null);
            }
            resetPhotoEditInfo(photoSlot.imagePath);
            if (photo != null) {
                photo.clearEditInfo();
            }
            refreshWarningBtn();
            if (bookEditor != null) {
                bookEditor.onPhotoSlotImageDeleted(WDPageView.this, imageTouchView);
            }

            if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                // cover page: once it is empty, reset it to the first cover template of its type.
                if (!page.hasPhotoOrCaptionAdded()) {
                    // Front covers go to ModeEnlarge with type code 1 and rear covers to
                    // ModeDefault with type code 2, matching the codes used in internalRefresh.
                    WDPage.LayoutMode toLayoutMode = WDPage.LayoutMode.ModeEnlarge;
                    int coverType = 1;
                    if (page.getPageType() == WDPage.PageType.CoverRear) {
                        coverType = 2;
                        toLayoutMode = WDPage.LayoutMode.ModeDefault;
                    }

                    // Hide the foil view.
                    LayoutTemplate template = page.getLayoutTemplate();
                    if (template != null && template.isFoil()) {
                        if (foilView != null) {
                            foilView.setVisibility(View.GONE);
                        }
                    }
                    page.removeCaptions();

                    List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(coverType, 1, toLayoutMode);
                    LayoutTemplate newTemplate = null;
                    if (templates == null || templates.size() <= 0) {
                        newTemplate = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate();
                    } else {
                        newTemplate = templates.get(0);
                    }
                    page.setLayoutTemplate(newTemplate);
                    page.setLayout(toLayoutMode);
                    if(PhotoBookManager.getInstance().getCurrentPhotoBook().isCoverSpineSet()) PhotoBookManager.getInstance().getCurrentPhotoBook().setIsCoverSpineSet(false);	//reset cover view guide spine
                    page.doSave();
                    if (refreshPhotoBook) {
                        refresh();
                        notifyPhotoBookUpdated();
                    }
                }
            } else if (page.getPageType() == WDPage.PageType.Page) {
                // An emptied inner page takes the first type 0 template, or the default one, and
                // caption or enlarge modes are reset to ModeDefault.
                if (!page.hasPhotoOrCaptionAdded()) {
                    List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(0, 1, page.getLayout());
                    LayoutTemplate newTemplate = null;
                    if (templates != null && templates.size() > 0) {
                        newTemplate = templates.get(0);
                    } else {
                        newTemplate = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate();
                    }
                    this.changeLayout(newTemplate);
                    List<PhotoSlot> slots = newTemplate.getLayoutTemplatePhotoSlots(page.getLayout());
                    if (slots != null && slots.size() > 0) {
                        refreshDeleteImage(slots.get(0));
                    }
                    if (page.getLayout() == WDPage.LayoutMode.ModeDefaultCP || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP || page.getLayout() == WDPage.LayoutMode.ModeEnlarge) {
                        changeLayoutMode(WDPage.LayoutMode.ModeDefault);
                    }

                    page.resetAdjustSlots();
                    page.doSave();
                    refreshWarningBtn();
                    notifyPageUpdated(false);
                    if (refreshPhotoBook) {
                        notifyPhotoBookUpdated();
                    }
                }
            } else {
                if (refreshPhotoBook) {
                    refresh();
                    notifyPhotoBookUpdated();
                }
            }
        }
    }


	protected void refreshWarningBtn(){
		// Updates each photo slot's warning button in z-order; a slot name missing from the
		// z-order list is skipped.
		LayoutTemplate lt = page.getLayoutTemplate();

		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		ArrayList<String> zo = lt.getZOrderWithLayoutMode(page.getLayout());
		for(int i = 0 ; i< zo.size(); i++) {
			if (photoSlots == null) continue;

			for (PhotoSlot photoSlot : photoSlots) {
				if (photoSlot.imagePath.equals(zo.get(i))){
					refreshWarningBtn(photoSlot);
					break;
				}
			}
		}
	}


	/**
	 * Restacks children by the template's z-order. Text wraps, photos, graphics and captions are
	 * raised in list order. The slot border, delete overlays on mask pages, warning buttons and
	 * lines are raised once all views of the earlier kinds are placed. Mask views, foil,
	 * foreground, page border and other delete overlays end on top.
	 */
	protected void bringViewsToFront(){

		if (page.getLayoutTemplate() == null) return;

		boolean photoBroughtToFront = false;
		boolean slotBorderViewBroughtToFront = false;
		boolean imageBroughtToFront = false;
		boolean lineBroughtToFront = false;

		ArrayList<String> zo = page.getLayoutTemplate().getZOrderWithLayoutMode(page.getLayout());
		int zoSize = zo == null ? 0 : zo.size();
		int textWrapViewNum = textWrapViews == null? 0 : textWrapViews.size();
		int photoViewNum = photoViews == null? 0 : photoViews.size();
		int backgroundViewNum = backgroundViews == null? 0 : backgroundViews.size();
		int captionViewNum = captionViews == null? 0 : captionViews.size();

		for(int i = 0 ; i< zoSize; i++) {
			if(textWrapViews != null && textWrapViews.get(zo.get(i)) != null){
				textWrapViews.get(zo.get(i)).bringToFront();
				textWrapViewNum --;
			}
			if(photoViews != null && photoViews.get(zo.get(i)) != null){
				photoViews.get(zo.get(i)).bringToFront();
				photoViewNum --;
			}
			// Once every text wrap and photo view has been raised, the slot border is raised once,
			// and on mask-mode pages in delete mode the delete overlays too.
			if (textWrapViewNum <= 0 && photoViewNum <= 0) {
				if (!slotBorderViewBroughtToFront && slotBorderView != null) {
					slotBorderView.bringToFront();
					slotBorderViewBroughtToFront = true;
				}
				if (!photoBroughtToFront && page.isMaskMode() && deleteEnabled) {
					photoBroughtToFront = true;
					try {
						Iterator<String> iter = borderLayouts.keySet().iterator();
						while (iter.hasNext()) {
							RelativeLayout rl = borderLayouts.get(iter.next());
							rl.bringToFront();
						}
					}catch(Exception ex){
						// DO nothing
					}
				}
			}
			if(backgroundViews != null && backgroundViews.get(zo.get(i)) != null){
				backgroundViews.get(zo.get(i)).bringToFront();
				backgroundViewNum --;
			}

			// Once graphics are also placed, warning buttons and lines go above them, each group
			// once.
			if (textWrapViewNum <= 0 && photoViewNum <= 0 && backgroundViewNum <= 0 ) {

				if (!imageBroughtToFront) {
					imageBroughtToFront = true;
					try {
						Iterator<String> iter = imageViews.keySet().iterator();
						while (iter.hasNext()) {
							ImageView iv = imageViews.get(iter.next());
							iv.bringToFront();
						}
					}catch(Exception ex){
						// DO nothing
					}
				}

				if (!lineBroughtToFront) {
					lineBroughtToFront = true;
					try {
						Iterator<String> iter = lineViews.keySet().iterator();
						while (iter.hasNext()) {
							ImageView iv = lineViews.get(iter.next());
							iv.bringToFront();
						}
					}catch(Exception ex){
						// DO nothing
					}
				}
			}

			if(captionViews != null && captionViews.get(zo.get(i)) != null){
				captionViews.get(zo.get(i)).bringToFront();
				// Each caption's container is raised right after it when containers are enabled.
				if (captionContainersEnabled ) captionContainers.get(zo.get(i)).bringToFront();
			}
		}

		try{
			Iterator<String> iter = maskViews.keySet().iterator();
			while(iter.hasNext()){
				ImageView iv = maskViews.get(iter.next());
				iv.bringToFront();
			}
		}catch(Exception ex){
			// DO nothing
		}

		try{
		if(page.getLayoutTemplate().isFoil() && foilView != null){
			foilView.bringToFront();
		}
		}catch(Exception ex){
			// DO nothing
		}

		try {
			if (bottomImageView != null) {
				bottomImageView.bringToFront();
			}
		}catch(Exception ex){
			// DO nothing
		}

		try{
			if(borderView != null){
				borderView.bringToFront();
			}

		}catch(Exception ex){
			// DO nothing
		}

		// On non-mask pages, delete overlays go above everything, including the page border.
		if (! page.isMaskMode() && deleteEnabled ) {
			try {
				Iterator<String> iter = borderLayouts.keySet().iterator();
				while (iter.hasNext()) {
					RelativeLayout rl = borderLayouts.get(iter.next());
					rl.bringToFront();
				}
			}catch(Exception ex){
				// DO nothing
			}
		}
	}


	/**
	 * photoView is the photo view the button is anchored to. An existing button for the
	 * slot is reused and moved, otherwise one is added. The button always starts hidden until
	 * refreshWarningBtn decides.
	 */
	protected void addWarningBtn(ImageView photoView, PhotoSlot ps){

		FrameLayout.LayoutParams lp = getWarningBtnLayoutParams(photoView);

		ImageView iv = imageViews.get(ps.imagePath);
		if (iv != null){
			this.updateViewLayout(iv,lp);
		}
		else {
			iv = new ImageView(this.getContext());
			this.addView(iv, lp);
			imageViews.put(ps.imagePath, iv);
		}
		iv.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f),
				DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f));
		iv.setVisibility(View.GONE);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setImageResource(R.drawable.btn_low_resolution_warn);
		// Tapping shows an informational dialog whose only button closes it; nothing else changes.
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				String title = getContext().getResources().getString(R.string.low_resolution_title);
				String msg = getContext().getResources().getString(R.string.low_resolution_message);
				builder.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//Don't need to do anything
							}
						});
				builder.show();
			}
		});

	}


	protected FrameLayout.LayoutParams getWarningBtnLayoutParams(ImageView photoView){
		// A 30 dp square placed 4 dp inside the photo's bottom-right corner. At 3 px per dp, a
		// photo at 100,50 sized 400 by 300 puts the button at 398,248.
		LayoutParams photoParams = (LayoutParams)photoView.getLayoutParams();

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DeviceUtils
				.dipToPixels(PurpleRainApp.getLastInstance(), 30.0f), DeviceUtils
				.dipToPixels(PurpleRainApp.getLastInstance(), 30.0f));
		lp.leftMargin = photoParams.leftMargin + photoParams.width - lp.width - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0f);
		lp.topMargin = photoParams.topMargin + photoParams.height - lp.height - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0f);
		return lp;
	}


	protected void refreshWarningBtn(final PhotoSlot ps){
		// A visible warning needs both the slot view and an existing button; nothing is created
		// here.
		if (isLowResolutionPhotoSlot(ps)){
			ImageView iv = photoViews.get(ps.imagePath);
			if (iv == null) return;
			ImageView warniv = imageViews.get(ps.imagePath);
			if (warniv != null){
				this.updateViewLayout(warniv, getWarningBtnLayoutParams(iv));
				warniv.setVisibility(View.VISIBLE);
				warniv.bringToFront();
			}
		}
		else{
			ImageView warniv = imageViews.get(ps.imagePath);
			if (warniv != null){
				warniv.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Fits the largest page of ratio PAGE_RATIO (height over width) into the given size; sizes
	 * within 0.01 of the ratio are taken as they are. If the ratio were 0.75, a 1000 by 900
	 * request gives ratio 0.9 above it, so the page is 1000 wide and 750 high.
	 */
	protected void caculateSize(int width, int height){

		float whitePageRatio = LayoutConstants.PAGE_RATIO;

		// 1. Update size
		if (Math.abs(height/(float)width - whitePageRatio )>0.01f){
			if ((height/(float)width) > whitePageRatio){
				pageWidth = width;
				pageHeight = DeviceUtils.mathRound2Int(whitePageRatio*width);
			}
			else{
				pageHeight = height;
				pageWidth =  DeviceUtils.mathRound2Int(height/whitePageRatio);
			}
		}
		else{
			pageWidth = width;
			pageHeight = height;
		}

		// 2. Update ruler
		DimensionHelper.getInstance().updateBGValue(pageWidth, book.getDimensionVersion());
	}


	public void enableTouch(boolean touchEnabled) { this.touchEnabled = touchEnabled; }


	public void enablePhotoEdit(boolean photoEditEnabled) {this.photoEditEnabled = photoEditEnabled;}


	public void enableSwipe(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
	}


	public void enableDoubleTap(boolean doubleTapEnabled) {
		this.doubleTapEnabled = doubleTapEnabled;
	}


	public void enableLongTap(boolean longTapEnabled) {
		this.longTapEnabled = longTapEnabled;
	}


	public void addOnClickSupport(){
		// Only records the flag; internalRefresh reads it.
		clickSupportEnabled = true;
	}


	@SuppressLint("ClickableViewAccessibility")
	public void removeOnClickSupport(){
		// Clears the touch listener on each slot view and on this view, including the one set by
		// addGestureListener.
		clickSupportEnabled = false;
		for (ImageView iv : photoViews.values()) {
			iv.setOnTouchListener(null);
		}
		this.setOnTouchListener(null);
	}


	public boolean onImageSingleTapped(View view, boolean clickOnCaption, boolean clickOnPhotos) {
		// Ends the view's touch handling and saves its current edit into the photo before the
		// editor hears of the tap.
		ImageTouchView itv = (ImageTouchView)view;
		itv.removeTouchSupport();

		if (itv.getPhoto() != null && itv.getMaskHelper() != null && itv.getMaskHelper().getRelativeMeta() != null) {
			itv.getPhoto().setEditInfo(itv.getMaskHelper().getRelativeMeta());
		}

		if(bookEditor != null) {
			bookEditor.onPageClicked(this, view, clickOnCaption, clickOnPhotos);
		}

		return true;
	}


	public boolean onImageDoubleTapped(View view) {
		// Ends the view's touch handling, then tells the editor.
		ImageTouchView itv = (ImageTouchView)view;
		itv.removeTouchSupport();
		if(bookEditor != null) {
			bookEditor.onPageDoubleClicked(this, view);
		}
		return true;
	}


	public void setPhotoBookListener(PageEventListener editor) {
		bookEditor = editor;
	}


	public PageEventListener getPhotoBookListener() { return bookEditor; }


	public void setPageLoadingListener(ImageLoadListener listener){
		pageLoadingListener = listener;
	}


	public void notifyPhotoBookUpdated(){
		// A page not found in its book reports the index of the book's current page instead, when
		// there is one.
		if (bookEditor != null) {
			int index = page.getParent().getPageIndex(page);
			if (index < 0 &&  page != page.getParent().getCurrentPage() && page.getParent().getCurrentPage() != null){
				index = page.getParent().getPageIndex(page.getParent().getCurrentPage());
			}
			bookEditor.onPhotoBookChanged(index);
		}
	}


	public void removeImage(PhotoSlot ps, View view){
		// Removes with a book refresh, then broadcasts the edit.
		_removeImage(ps, view, true);
		PhotoBookManager.getInstance().broadcastBookEdited();
	}


	protected void switchBetweenEnlargeShrink(){
		// Mask-mode pages have fixed frames, so there is nothing to switch. In focus-border mode
		// the slot cache is refreshed for the new geometry.
		if (page.isMaskMode()) {
			AppLogger.e(TAG,"switchBetweenEnlargeShrink: page is mask mode, need not switch");
			return;
		}
		page.switchBetweenEnlargeShrink();
		if (cacheEnabled){
			savePhotoSlotReal2Cache();
			invalidate();
		}
		notifyPageUpdated(false);
		PhotoBookManager.getInstance().broadcastBookEdited();
	}


	public void changeLayout(LayoutTemplate template){
		// Only changes the model and refreshes the slot cache; callers refresh the views
		// themselves.
		page.setLayoutTemplate(template);
		savePhotoSlotReal2Cache();
	}


	protected void changeLayoutMode(WDPage.LayoutMode lm) {
		page.setLayout(lm);
		// Social templates clear the comment's stored line breaks, since the slot width may change
		// with the mode.
		if (page.getLayoutTemplate().isSocialTemplate()){
			WDCaption wc = page.getTypedCaption(CaptionType.Comments);
			if (wc != null){
				wc.clearAllLineBreaksInfos();
			}
		}
	}


	/**
	 * Rebuilds the views now and saves edit info on the next message loop pass, after the rebuild.
	 * A silent update skips onPageChanged; the silent flag is also passed to internalRefresh as
	 * force.
	 */
	protected void notifyPageUpdated(boolean silent){
		internalRefresh(silent);
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				saveEditInfoToPhoto();
				if (!silent && bookEditor != null) {
					bookEditor.onPageChanged(WDPageView.this);
				}
			}
		});
	}


	/**
	 * Renders the page into a new bitmap over the page background colour. An unmeasured view is
	 * laid out at page size, or at 400 dp wide with PAGE_RATIO height when no size is known.
	 */
	public Bitmap getCachedBmpOfView() {
		final Bitmap bmp;

		if (getMeasuredHeight() <= 0) {
			int w, h;
			if (pageWidth <= 0 || pageHeight <= 0) {
				w = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),400.0f);
				h = DeviceUtils.mathRound2Int(w * LayoutConstants.PAGE_RATIO);
			} else {
				w = pageWidth;
				h = pageHeight;
			}
			this.measure(w, h);
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);//bmp中的每个像素使用8888来存储。
			Canvas canvast = new Canvas(bmp);

			this.layout(0, 0, w, h);
			canvast.drawColor(page.getBgColor());
			this.draw(canvast);
		} else {
			bmp = Bitmap.createBitmap(this.getLayoutParams().width, this.getLayoutParams().height, Bitmap.Config.ARGB_8888);//bmp中的每个像素使用8888来存储。

			Canvas canvast = new Canvas(bmp);

			canvast.drawColor(page.getBgColor());
			this.draw(canvast);
		}
		return bmp;
	}


	/**
	 * Dispatches a tap by hit-testing children with strict bounds. Each slot view under the point
	 * gets a single tap unless this is a long press. On a long press nothing counts as clicked, so
	 * the fallback finds the slot view and passes it to onPageLongPressed.
	 */
	public void onPageTouched(MotionEvent event, boolean isOnLongPress){
		int count = this.getChildCount();
		boolean clicked = false;
		for (int index = 0; index < count; index++) {
			View child = this.getChildAt(index);
			float x = child.getX();
			float y = child.getY();
			float w = child.getWidth();
			float h = child.getHeight();

			if (event.getX() > x && event.getX() < x + w && event.getY() > y && event.getY() < y + h) {
				//Click on ImageView
				if (child instanceof ImageTouchView && !isOnLongPress) {
					onImageSingleTapped(child, isClickOnCaption((int) event.getX(), (int) event.getY()), isClickOnPhotos((int) event.getX(), (int) event.getY()));
					clicked = true;
				}
			}
		}

		if(!clicked){
			gestureImageView = getImageViewByXY((int)event.getX(),(int)event.getY());
			if(isOnLongPress){
				if(bookEditor != null){
					bookEditor.onPageLongPressed(WDPageView.this,gestureImageView);
				}
			} else {
				boolean clickOnCaption = isClickOnCaption((int) event.getX(), (int) event.getY());
				boolean clickOnPhotos = isClickOnPhotos((int) event.getX(), (int) event.getY());
				onPageClicked(gestureImageView, clickOnCaption, clickOnPhotos);
			}
		}
	}


	/**
	 * Any TextView under the point counts, including MyTextView captions and the template id
	 * label; bounds are inclusive.
	 */
	public boolean isClickOnCaption(int x, int y){
		boolean ret = false;
		int count = this.getChildCount();
		for (int index = 0; index < count; index++) {
			View child = this.getChildAt(index);
			float childX = child.getX();
			float childY = child.getY();
			float w = child.getWidth();
			float h = child.getHeight();

			if (x >= childX && x <= w+childX && y >= childY && y <= h+childY) {
				//Click on caption
				if (child instanceof TextView) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}


	public boolean isClickOnPhotos(int x, int y){
		boolean ret = false;
		int count = this.getChildCount();
		for (int index = 0; index < count; index++) {
			View child = this.getChildAt(index);
			float childX = child.getX();
			float childY = child.getY();
			float w = child.getWidth();
			float h = child.getHeight();

			if (x >= childX && x <= w+childX && y >= childY && y <= h+childY) {
				//Click on ImageView
				if (child instanceof ImageTouchView) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}


	/**
	 * Returns the first matching slot view in child order; because bringViewsToFront moves views
	 * to the end, this is the lowest one at that point.
	 */
	public ImageTouchView getImageViewByXY(int x, int y){
		int count = this.getChildCount();
		for (int index = 0; index < count; index++) {
			View child = this.getChildAt(index);
			float childX = child.getX();
			float childY = child.getY();
			float w = child.getWidth();
			float h = child.getHeight();

			if (x > childX && x < w+childX && y > childY && y < h+childY) {
				//Click on ImageView
				if (child instanceof ImageTouchView) {
					return (ImageTouchView) child;
				}
			}
		}
		return null;
	}


	/**
	 * Called when a gesture ends; warning buttons are re-evaluated after the commit so they
	 * reflect the new zoom.
	 */
	public void leaveEditStatus(){
		if (!isSwapPhoto()){
			//If page is in swap photo status, we don't settle caption and other editions to it
			saveEditInfoToPhoto();
		}

		if (needsWarningRefresh) {
			refreshWarningBtn();
		}
	}


	private ImageTouchView getFirstImageTouchView(){
		// A missing first slot or first slot view is logged and returns null.
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();

		if (photoSlots == null || photoSlots.size() <= 0) {
			AppLogger.e(TAG, "getFirstImageTouchView--->photoSlots = null!");
			return null;
		}

		ImageTouchView imageTouchView = (ImageTouchView)getImageViewByPhotoSlot(photoSlots.get(0));
		if (imageTouchView == null){
			AppLogger.e(TAG, "getFirstImageTouchView--->imageView = null!");
			return null;
		}

		return imageTouchView;
	}

    protected boolean swapPhoto = false;


    /**
     * Commits every slot view's current edit into its photo objects and ends its touch handling.
     * On covers the photos are marked as cover photos, and the page photo's fit_init is copied
     * into the helper before the meta is read. The meta is written to both the page's photo for
     * the tag and the view's own photo.
     */
    public void saveEditInfoToPhoto() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof ImageTouchView) {
                ImageTouchView imageTouchView = (ImageTouchView) child;
                imageTouchView.removeTouchSupport();
                if (imageTouchView.getPhoto() != null && imageTouchView.getMaskHelper() != null
                        && imageTouchView.getMaskHelper().getRelativeMeta() != null) {
                    String slotName = (String) imageTouchView.getTag();
                    WDPhoto photo = this.page.getPhoto(slotName);
                    if ((getPageType() == PageType.CoverFront || getPageType() == PageType.CoverRear)
                            && getPhotoSlotBySlotName(slotName) != null) {
                        if (photo != null) {
                            photo.setIsCover(true);
                        }
                        imageTouchView.getPhoto().setIsCover(true);
                        if (photo != null) {
                            photo.setIsCover(true);
                            if (photo.getEditInfo() != null) {
                                imageTouchView.getMaskHelper().setFitInit(photo.getEditInfo().fit_init);
                            }
                        }
                    }
                    if (photo != null) {
                        photo.setEditInfo(imageTouchView.getMaskHelper().getRelativeMeta());
                    }
                    imageTouchView.getPhoto().setEditInfo(imageTouchView.getMaskHelper().getRelativeMeta());
                }
            }
        }
    }


    /**
     * Social books defer to needShowLowResInSocialBook. Otherwise a slot is low resolution only
     * when it has a photo, a view, an edit helper with a bitmap and edit meta, and a source not
     * exempt from the check. Without an edit helper the answer is false.
     */
    protected boolean isLowResolutionPhotoSlot(PhotoSlot slot) {
        boolean tooLow = false;
        if (this.book != null && this.book.isSocialBook()) {
            return needShowLowResInSocialBook();
        }
        WDPhoto photo = this.page.getPhoto(slot.imagePath);
        if (photo == null) {
            return false;
        }
        ImageView imageView = this.photoViews.get(slot.imagePath);
        if (imageView == null) {
            return false;
        }
        ImageTouchView imageTouchView = (ImageTouchView) imageView;
        ImageMeta imageMeta = null;
        WDPageEditHelper pageEditHelper = imageTouchView.getMaskHelper();
        if (pageEditHelper == null) {
            imageMeta = photo.getEditInfo();
        } else {
            imageMeta = pageEditHelper.getRelativeMeta();
            if (pageEditHelper.getBitmap() == null) {
                return false;
            }
            if (pageEditHelper.getBitmap() == null) {
                return false;
            }
        }
        if (imageMeta == null) {
            return false;
        }
        CartItem item = photo.getSelectedPhoto();
        if (item != null && item.getSource() == Source.Dropbox) {
            return false;
        }
        if (item != null && item.getSource() == Source.Flickr) {
            return false;
        }
        if (item == null || item.getImageWidth() <= 0 || item.getImageHeight() <= 0) {
            return false;
        }
        int originalWidth = item.getImageWidth();
        int originalHeight = item.getImageHeight();
        // Rotation near 90 or 270 degrees, within about one degree, swaps the photo's width and
        // height in the check.
        boolean isroteted = imageMeta != null && ((imageMeta.rotate > 89.0f && imageMeta.rotate <= 91.0f) || (imageMeta.rotate > 269.0f && imageMeta.rotate < 271.0f));
        if (originalWidth < 1 || originalHeight < 1) {
            return false;
        }
        boolean isLowResolution = false;
        if (pageEditHelper != null) {
            // The slot fractions are multiplied by 11.5 and 8.5. A slot 0.5 wide and 0.4 high
            // gives 5.75 by 3.4 before the PPI setting and zoom are applied.
            float slotWidth = (slot.width * LayoutConstants.pageWidth) * (11.5f / LayoutConstants.pageWidth);
            float slotHeight = (slot.height * LayoutConstants.pageHeight) * (8.5f / LayoutConstants.pageHeight);
            ProperRectOption properRectOption = pageEditHelper.getCurrentOption();
            if (isLowResolution(item.getSource(), originalWidth, originalHeight, imageMeta.zoom, isroteted, properRectOption, new RectF(0.0f, 0.0f, slotWidth, slotHeight))) {
                tooLow = true;
            }
            isLowResolution = tooLow;
        }
        return isLowResolution;
    }


    /**
     * Needed pixels are slot size times the PPI setting (local or online) times zoom. Fit compares
     * only the height; Fill compares both. With PPI 150 and zoom 1.2, a 5.75 by 3.4 slot needs
     * 1035 by 612, so a 1000 by 800 photo in Fill is low.
     */
    public static boolean isLowResolution(Source source, int originalWidth, int originalHeight, float zoom, boolean rotated, ProperRectOption properRectOption, RectF slotRect) {
        float resolution;
        if (source == Source.Flickr || source == Source.Dropbox || source == Source.DropboxListAll) {
            return false;
        }
        resolution = DeveloperPreferences.narmailPhotoPPI();
        if (source != Source.Local) {
            resolution = DeveloperPreferences.onlinePhotoPPI();
        }
        float slotImageWidth = (slotRect.width() * resolution) * zoom;
        float slotImageHeight = (slotRect.height() * resolution) * zoom;
        boolean isLowResolution = false;
        // A rotated image has its width and height swapped against the slot.
        if (properRectOption == ProperRectOption.Fit) {
            if (rotated ? originalWidth < slotImageHeight : originalHeight < slotImageHeight) {
                isLowResolution = true;
            }
        } else if (properRectOption == ProperRectOption.Fill
                && (rotated ? originalHeight < slotImageWidth || originalWidth < slotImageHeight
                        : originalWidth < slotImageWidth || originalHeight < slotImageHeight)) {
            isLowResolution = true;
        }
        return isLowResolution;
    }


    /**
     * True as soon as any slot in page order is low resolution.
     */
    public boolean hasLowResolutionPhotoSlot() {
        ArrayList<PhotoSlot> slots = this.page.getPhotoSlotList();
        if (slots == null) {
            AppLogger.error(TAG, "hasLowResolutionPhotoSlot--->photoSlots==null!");
            return false;
        }
        boolean isHas = false;
        for (int i = 0; i < slots.size(); i++) {
            isHas = isLowResolutionPhotoSlot(slots.get(i));
            if (isHas) {
                break;
            }
        }
        return isHas;
    }


    /**
     * A page with no photo or caption never shows it. For social books, covers, back covers and
     * the add page return false, and an inner page returns true only when it is not in social
     * mode.
     */
    protected boolean needShowLowResInSocialBook() {
        boolean show = false;
        if (!this.page.hasPhotoOrCaptionAdded()) {
            return false;
        }
        if ((this.page.getPageType() != PageType.Page || !this.page.isSocialMode())
                && (this.page.getPageType() != PageType.CoverFront || !this.book.isSocialBook())
                && (this.page.getPageType() != PageType.CoverRear || !this.book.isSocialBook())
                && (this.page.getPageType() != PageType.CoverFrontBack || !this.book.isSocialBook())
                && (this.page.getPageType() != PageType.CoverRearBack || !this.book.isSocialBook())
                && (this.page.getPageType() != PageType.AddPage || !this.book.isSocialBook())) {
            show = true;
        }
        return show;
    }


    public void setDeletePageMode(boolean deleteEnabled) {
        // Rebuilds all views, since the icons, overlays and stacking depend on delete mode.
        this.deleteEnabled = deleteEnabled;
        internalRefresh(false);
    }


    public void enableShowAdd(boolean enable) {
        this.showAdd = enable;
    }


    public void enableGrayPhotoSlotBg(boolean enableGrayPhotoSlotBg) {
        this.grayPhotoSlotBg = enableGrayPhotoSlotBg;
    }


    public boolean isDeletePageMode() {
        return this.deleteEnabled;
    }


    public int getPageWidth() {
        return this.pageWidth;
    }


    public int getPageHeight() {
        return this.pageHeight;
    }


    public ImageTouchView getSelected_image_touche_view() {
        return this.activeImageView;
    }


    public void onPageClicked(ImageTouchView imageTouchView, boolean clickOnCaption, boolean clickOnPhotos) {
        // Makes this page the book's current page before the editor is told.
        this.page.getParent().setCurrentPage(this.page);
        if (this.bookEditor != null) {
            this.bookEditor.onPageClicked(this, imageTouchView, clickOnCaption, clickOnPhotos);
        }
    }


    /**
     * Opens the photo picker for a slot view. A chosen photo goes into that view's slot, or into
     * the next free slot when the view has no tag. The photo is then added to the page and book
     * with face data and initial edit info, and the page is saved. The book listeners are told
     * when the picker closes.
     */
    public void doPopupSelectPhotoPicker(View imageTouchView) {
        this.activeImageView = (ImageTouchView) imageTouchView;
        final ImageTouchView targetImageView = this.activeImageView;
        SelectPhotoPicker.show(getContext(), true, null, new SelectPhotoPickerListener() {
            @Override
            public PhotoWillSelectReturnType photoWillSelect(Photo photo) {
                if (WDPageView.this.page.getPageType() == PageType.CoverFront || WDPageView.this.page.getPageType() == PageType.CoverRear) {
                    return PhotoWillSelectReturnType.COVER_CAN_SELECT;
                }
                return PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void photoSelected(String picturePath, Photo photo, Album selectedAlbum, WDFaceResult detectionResult) {
                WDPhoto wdPhoto = new WDPhoto();
                String slot = null;
                if (targetImageView != null) {
                    slot = (String) targetImageView.getTag();
                    targetImageView.removeMaskHelper();
                }
                // With no slot tag, the next slot is taken by photo count: a page holding 2 photos
                // gets the name of slot index 2. With no free slot, the photo keeps no slot index.
                if (slot == null || slot.length() == 0) {
                    if (WDPageView.this.page.getLayoutTemplate().getSlotCount() > WDPageView.this.page.getAllPhotos().size()) {
                        if (TextUtils.isEmpty(slot)) {
                            wdPhoto.setSlotIndex(WDPageView.this.page.getPhotoSlotList().get(WDPageView.this.page.getAllPhotos().size()).imagePath);
                        } else {
                            wdPhoto.setSlotIndex(slot);
                        }
                    }
                } else {
                    wdPhoto.setSlotIndex(slot);
                }
                WDPageView.this.page.addPhoto(wdPhoto);
                WDPageView.this.page.setCurrentPhoto(wdPhoto);
                wdPhoto.setUseFaceInfo(true);
                CartItem cartItem = WDPageView.this.page.getParent().addPhotoForPhotoSlot(wdPhoto, picturePath, photo);
                FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(detectionResult, photo);
                WDPageView.this.page.initEditInfo(wdPhoto.getSlotName(), wdPhoto, new BitmapObject(cartItem.getItemID(), photo.width, photo.height));
                WDPageView.this.page.doSave();
            }

            @Override
            public PhotoWillSelectReturnType pickerWillDismissed() {
                return PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void photoUnselected(Photo photo) {
            }

            @Override
            public void pickerDismissed() {
                WDPageView.this.notifyPhotoBookUpdated();
            }

            @Override
            public void pickerCancelled() {
            }

            @Override
            public ArrayList<String> getPreviewList() {
                List<CartItem> list = WDPageView.this.page.getAllPhotoItems();
                ArrayList<String> previewList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    CartItem cartItem = list.get(i);
                    Source src = cartItem.getSource();
                    if (src == null || !(src == Source.OneDrive || src == Source.Dropbox || src == Source.DropboxListAll || src == Source.GoogleDrive || src == Source.Amazon)) {
                        if (!previewList.contains(cartItem.getUri())) {
                            previewList.add(cartItem.getUri());
                        }
                    } else {
                        String key = cartItem.getPhotoId();
                        if (TextUtils.isEmpty(key)) {
                            if (!previewList.contains(cartItem.getUri())) {
                                previewList.add(cartItem.getUri());
                            }
                        } else if (!previewList.contains(key)) {
                            previewList.add(key);
                        }
                    }
                }
                return previewList;
            }
        });
    }


    public PhotoSlot getCurrentPhotoSlot() {
        // Matches the current photo's slot name ignoring case; it needs a current photo.
        WDPage wdPage = getWDPage();
        ArrayList<PhotoSlot> photoSlots = this.page.getPhotoSlotList();
        String slotIndex = wdPage.getCurrentPhoto().getSlotName();
        if (photoSlots == null || photoSlots.isEmpty()) {
            return null;
        }
        Iterator<PhotoSlot> it = photoSlots.iterator();
        while (it.hasNext()) {
            PhotoSlot slot = it.next();
            if (slot.imagePath.compareToIgnoreCase(slotIndex) == 0) {
                return slot;
            }
        }
        return null;
    }


    public void doEnlargeShrink() {
        // Covers and mask-mode pages never switch between enlarge and shrink here.
        if (this.page.isMaskMode()) {
            AppLogger.error(TAG, "doEnlargeShrink: page is mask mode, need not shrink or enlarge");
        } else if (this.page.getPageType() != PageType.CoverFront && this.page.getPageType() != PageType.CoverRear) {
            switchBetweenEnlargeShrink();
        }
    }


    public void doShowLogo(boolean yesOrNo) {
        // Both methods change the book's rear cover, whichever page this view shows.
        this.page.getParent().getPageCoverRear().setLogoShown(yesOrNo);
        notifyPageUpdated(false);
    }


    public void doShowProfile(boolean yesOrNo) {
        this.page.getParent().getPageCoverRear().setProfilePhotoShown(yesOrNo);
        notifyPageUpdated(false);
    }


    public WDCaption getCaption() {
        // Returns a copy, so changes to it do not reach the page until setCaption.
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions == null || captions.size() <= 0) {
            return null;
        }
        return captions.get(0).copy();
    }


    public void setCaption(WDCaption newCaption) {
        // Replaces all captions on the page with this one.
        this.page.removeCaptions();
        this.page.addCaption(newCaption);
        this.page.doSave();
        newCaption.setParent(this.page);
    }


    public void setCaptionFont(CaptionFont newFont) {
        // These setters change only the page's first caption and refresh with silent true, so the
        // editor gets no onPageChanged.
        List<WDCaption> captionList = this.page.getAllCaptions();
        if (captionList != null && captionList.size() > 0) {
            try {
                captionList.get(0).setFont(newFont);
                notifyPageUpdated(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public void setCaptionSize(TextSize txtSize) {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions != null && captions.size() > 0) {
            try {
                captions.get(0).setSize(txtSize);
                notifyPageUpdated(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public void setCaptionSize(int fontSize) {
        // Unlike the other setters, this does not refresh the view.
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions != null && captions.size() > 0) {
            try {
                captions.get(0).setFontSize(fontSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public void setCaptionColor(String colorHex) {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions != null && captions.size() > 0) {
            try {
                captions.get(0).setColor(colorHex);
                notifyPageUpdated(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public void setCaptionAlign(Alignment align) {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions != null && captions.size() > 0) {
            try {
                captions.get(0).setAlgin(align);
                notifyPageUpdated(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public Alignment getCaptionAlign() {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions == null || captions.size() <= 0) {
            return null;
        }
        return captions.get(0).getAlgin();
    }


    public String getCaptionColor() {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions == null || captions.size() <= 0) {
            // White is returned when the page has no caption.
            return "#FFFFFF";
        }
        return captions.get(0).getColor();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Parents may not intercept any gesture that starts on the page, so pans and pinches stay
        // with it.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }


    public boolean isSwapPhoto() {
        return this.swapPhoto;
    }


    public void setM_gesture_imageView(ImageTouchView m_gesture_imageView) {
        this.gestureImageView = m_gesture_imageView;
        // The border is redrawn only in focus-border mode on multi-slot pages.
        if (this.gestureImageView != null && isMultiPhotoSlot() && this.cacheEnabled) {
            invalidate();
        }
    }


    public ImageTouchView getM_gesture_imageView() {
        // When unset, it defaults to the view of the first cached slot, or of the first page slot.
        // When set, it is re-resolved by its photo's slot name in case a swap moved the photo to
        // another view; errors there are only printed.
        if (this.gestureImageView == null) {
            if (this.multiPhotoSlots.size() > 0) {
                this.gestureImageView = (ImageTouchView) getImageViewByPhotoSlot(this.multiPhotoSlots.get(0));
            } else {
                ArrayList<PhotoSlot> slots = this.page.getPhotoSlotList();
                if (slots != null && slots.size() > 0) {
                    this.gestureImageView = (ImageTouchView) getImageViewByPhotoSlot(slots.get(0));
                }
            }
        } else {
            try {
                WDPhoto photo = this.gestureImageView.getPhoto();
                ImageTouchView view = (ImageTouchView) getImageViewByPhotoSlotName(photo.getSlotName());
                if (!photo.equals(view.getPhoto())) {
                    this.gestureImageView = view;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.gestureImageView;
    }


    public HashMap<PhotoSlot, ImageTouchView> getSlotImageTouchViewMap() {
        // Built from the cached slots; empty when the cache is empty.
        HashMap<PhotoSlot, ImageTouchView> map = new HashMap<>();
        if (this.multiPhotoSlots.size() > 0) {
            Iterator<PhotoSlot> it = this.multiPhotoSlots.iterator();
            while (it.hasNext()) {
                PhotoSlot slot = it.next();
                map.put(slot, (ImageTouchView) getImageViewByPhotoSlot(slot));
            }
        }
        return map;
    }


	@SuppressLint("ClickableViewAccessibility")
	public void addGestureListener(final boolean editEnabled) {
		this.photoEditEnabled = editEnabled;
		OnTouchListener onTouchListener = new EasyTouchListener(WDPageView.this, editEnabled,
				new EasyTouchListener.GestureCallback() {
					@Override
					public boolean onEasyTouch(View v, MotionEvent event) {
						if (!touchEnabled) {
							// Intercept event so that child doesn't get it
							return true;
						}

						if (event == null) {
							AppLogger.e(TAG, "onEasyTouch: event == null");
							return true;
						}
						
						System.out.println("PageView - onEasyTouch--->>> count = " + event.getPointerCount());
						
						switch (event.getAction()&MotionEvent.ACTION_MASK) {
						
						case MotionEvent.ACTION_DOWN:
							// The press point is kept in page coordinates. The page's screen
							// offset is derived from it for the overlay window.
							dragStartX = (int) event.getX();
							dragStartY = (int) event.getY();
							
							pageOffsetTop = (int) (event.getRawY() - dragStartY);
							pageOffsetLeft = (int) (event.getRawX() - dragStartX);

							m_gesture_imageView = getImageViewByXY((int)event.getX(), (int)event.getY());
							
							if(m_gesture_imageView != null) {
								// handle drag and changelayout
								if(dropping && page.getPageType() == PageType.Page) {
									
									// The handle size starts from the template margins plus 0.19
									// of the page height for both axes, and, being static, is kept
									// for all pages after that.
									if(dragHandleX <= 0 || dragHandleY <= 0){
										RectF pageMargin = page.getLayoutTemplate().getDefaultLayoutMargins();
										dragHandleX = (int) (pageMargin.left + pageHeight * 0.19f);
										dragHandleY = (int) (pageMargin.top + pageHeight * 0.19f);
									}
									// A handle can be grabbed only with a single pointer.
									dragHandleActive = (event.getPointerCount() == 1) ? isClickDownOnHandle(dragStartX, dragStartY) : false;
									
									m_gesture_imageView = getImageViewByXY((int)event.getX(), (int)event.getY());

									if(dragHandleActive) {
										AppLogger.d(TAG, "onEasyTouch--->ACTION_DOWN: isDragHandle!");

										if (needsWarningRefresh)
											showWarningBtn(false);

										// A handle press is not passed to the slot view, so the
										// photo does not pan while the slot is resized.
										break; // early break if clicking the dragging handle
									}
								}

								// process ChangeLayout
								if (!isClickSelectedSlot() && isChangeLayoutEditMode()) {
									// Pressing a slot other than the tracked one in crop mode
									// redraws, so the border moves to it.
									invalidate();
								}
								
								// The slot view gets gesture support and this first event only
								// when photo editing is on.
								if(photoEditEnabled) {
									m_gesture_imageView.setChangeCoverModeListener(new CoverModeHandler(page, getFirstImageTouchView()));
									
									m_gesture_imageView.enableGesture(photoEditEnabled);
									m_gesture_imageView.addTouchSupport();
								
									m_gesture_imageView.dispatchTouchEvent(event);
								}
								
								
							} else {
								System.out.println("onTouchEvent--->>>1 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
							}
							break;
							
						case MotionEvent.ACTION_MOVE:
							int x = (int) event.getX();
							int y = (int) event.getY();
							
							if (m_gesture_imageView != null) {
								// During a swap drag with one pointer, moving 5 px hides the
								// original slot, and the floating copy follows the finger.
								if(isSwapPhoto() && isMultiPhotoSlot() && event.getPointerCount() == 1){
									if (swapStartX == -1)
										swapStartX = x;
									if (swapStartY == -1)
										swapStartY = y;

									if ((Math.abs(x - swapStartX) >= 5) || (Math.abs(y - swapStartY) >= 5))
										m_gesture_imageView.setVisibility(View.INVISIBLE);

									onDragItem(x, y);
									
								} else if (dragHandleActive && dropping && event.getPointerCount() == 1
										&& !m_gesture_imageView.isInMovingAnimation()
										&& page.getPageType() == PageType.Page) {
									// A handle drag resizes slots unless the view is still
									// animating.
									doDynamicChangelayout(x, y);
									
								} else {
									if (photoEditEnabled)
										m_gesture_imageView.dispatchTouchEvent(event);
								}
							} else {
								System.out.println("onTouchEvent--->>>3 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
							}
							break;
							
						case MotionEvent.ACTION_UP:								
						
							if (m_gesture_imageView != null) {
								// Dropping a swap exchanges photos with the slot under the finger;
								// a null or same-slot target just restores the views.
								if (swappingPhoto && isMultiPhotoSlot()) {
									final ImageTouchView dropView = getImageViewByXY(
											(int) event.getX(), (int) event.getY());
								
									swapPhoto(m_gesture_imageView, dropView);
									swapStartX = -1;
									swapStartY = -1;
									
									if (needsWarningRefresh)
										refreshWarningBtn();

									if (photoEditEnabled) {
										m_gesture_imageView.dispatchTouchEvent(event);
										m_gesture_imageView.removeTouchSupport();
										leaveEditStatus();
									} else {
										System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
									}
									
									AppLogger.d(TAG, "onEasyTouch--->ACTION_UP: isSwapPhoto!");
									swappingPhoto = false;
									if(bookEditor != null)
										bookEditor.setDirty(true);

									// The drop target becomes the gesture view, so the border
									// follows the moved photo.
									m_gesture_imageView = dropView;
									invalidate();

								} else {
									// remove drag image
									removeDragImage();
			
									// Ending a handle drag removes overlaps and writes the cached
									// geometry back to the page.
									if (dragHandleActive && dropping) {
										AppLogger.d(TAG, "onEasyTouch--->ACTION_UP: isDragHandle!");

										dragHandleActive = false;
										validSlotData();
										savePhotoSlotCache2Real();

										if (needsWarningRefresh)
											refreshWarningBtn();

									} else {
										if (photoEditEnabled) {
											m_gesture_imageView.setImageChangeListener(WDPageView.this);
											m_gesture_imageView.dispatchTouchEvent(event);
											m_gesture_imageView.removeTouchSupport();
											leaveEditStatus();
										}
									}
								}
								
							} else {
								System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
								removeDragImage();
							}
							break;
							
						case MotionEvent.ACTION_CANCEL:						
							System.out.println("WDPageView - onEasyTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
							
							// A cancel ends any handle drag and undoes a swap drag without
							// exchanging photos.
							dragHandleActive = false;

							if (m_gesture_imageView != null) {
								if (swappingPhoto && isMultiPhotoSlot()) {
									swapStartX = -1;
									swapStartY = -1;
									swappingPhoto = false;
									removeDragImage();
									m_gesture_imageView.setVisibility(View.VISIBLE);
									invalidate();
			
								} else {
									// remove drag image
									removeDragImage();
								}
			
								if(photoEditEnabled)
									m_gesture_imageView.dispatchTouchEvent(event);
				
							}  else {
								System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
								removeDragImage();
							}
							break;
							
						default:
							// Other actions, such as extra pointers for pinch, go to the view
							// under the point when editing is on.
							if (m_gesture_imageView == null)
								m_gesture_imageView = getImageViewByXY((int) event.getX(), (int) event.getY());
							
							if (m_gesture_imageView != null && photoEditEnabled) {
								m_gesture_imageView.enableGesture(photoEditEnabled);
								m_gesture_imageView.setImageChangeListener(WDPageView.this);
								m_gesture_imageView.dispatchTouchEvent(event);
							} else {
								System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
							}
							break;
						}
						return true;
					}
	
					@Override
					public void onSingleTap(int x, int y) {
						// The single-tap callback is gated by showShadow as well as touchEnabled.
						if (!showShadow) {
							AppLogger.e(TAG, "onSingleTap--->return, singleTapEnable = "
									+ showShadow);
							return;
						}

						if (!touchEnabled) {
							AppLogger.e(TAG, "onSingleTap--->return, touchEnable = "
									+ touchEnabled);
							return;
						}
						
						String captionID = isClickCaption(x, y);
						
						if (!TextUtils.isEmpty(captionID)) {

							if (isCaptionEditable()) {
								CaptionSlot dtxt = page.getCaptionSlot(captionID);
								// In editable pages, a tap on a social caption other than comments
								// does nothing, and an editor returning true consumes a caption
								// tap.
								if (dtxt != null && dtxt.captionType != CaptionSlot.CaptionType.Normal
										&& dtxt.captionType != CaptionSlot.CaptionType.Comments) {
									return;
								}
								
								if (bookEditor != null) {
									if (bookEditor.onCaptionClicked(WDPageView.this, null)) {
										return;
									}
								}
							}
						}
						
						m_gesture_imageView = getImageViewByXY(x, y);
						
						if (m_gesture_imageView == null) {
							if (!(page.getPageType() == PageType.CoverFront
									|| page.getPageType() == PageType.CoverRear
									|| page.getPageType() == PageType.CoverRearBack
									|| page.getPageType() == PageType.CoverFrontBack)) {
								AppLogger.e(TAG, "onSingleTap--->return, m_gesture_imageView == null");
							}
						}
						
						if (m_gesture_imageView != null) {
							m_gesture_imageView.setImageChangeListener(WDPageView.this);
						}
						
						// Single-slot covers and both back covers report a page click, not a photo
						// tap.
						if ((page.getPageType() == PageType.CoverFront && !page.isMultiSlot())
								|| (page.getPageType() == PageType.CoverRear && !page.isMultiSlot())
								|| (page.getPageType() == PageType.CoverFrontBack)
								|| (page.getPageType() == PageType.CoverRearBack)) {
							boolean clickOnCaption = isClickOnCaption(x, y);
							boolean clickOnPhotos = isClickOnPhotos(x, y);
							onPageClicked(m_gesture_imageView, clickOnCaption, clickOnPhotos);
						} else {
							if (m_gesture_imageView != null) {
								page.getParent().setCurrentPage(page);
								page.setCurrentPhoto(m_gesture_imageView.getPhoto());
								String cacheTag;
								if (m_gesture_imageView != null)
									cacheTag = (String)m_gesture_imageView.getTag();
								else
									cacheTag = null;
								
								// In focus-border mode a tap on a filled slot only moves the
								// selection, refreshing the cache and border, without telling the
								// editor.
								if (cacheEnabled && isSelectedPhotoSlotAdded(cacheTag)) {
									savePhotoSlotReal2Cache();
									invalidate();
								} else {
									boolean clickOnCaption = isClickOnCaption(x, y);
									boolean clickOnPhotos = isClickOnPhotos(x, y);
									onImageSingleTapped(m_gesture_imageView, clickOnCaption, clickOnPhotos);
								}
							} else {
								System.out.println("Error!!! WDPageView.onSingleTap--->>>m_gesture_imageView==null");
								if (bookEditor != null) {
									boolean clickOnCaption = isClickOnCaption(x, y);
									boolean clickOnPhotos = isClickOnPhotos(x, y);
									bookEditor.onPageClicked(WDPageView.this, m_gesture_imageView, clickOnCaption,
											clickOnPhotos);
								}
							}
						}
					}
	
					@Override
					public void onDoubleTap(int x, int y) {
						// If double-tap a picture, trigger its on-double-tap callback
						if (!doubleTapEnabled) {
							AppLogger.e(TAG, "onDoubleTap--->return, doubleTapEnable = "
									+ doubleTapEnabled);
							return;
						}

						if (!touchEnabled) {
							AppLogger.e(TAG, "onDoubleTap--->return, touchEnable = "
									+ touchEnabled);
							return;
						}

						// Get the picture view from the touch-tap point 
						m_gesture_imageView = getImageViewByXY(x, y);
						
						// A tap away from a photo is ignored, except in social mode, where the
						// default gesture view is used.
						if (m_gesture_imageView == null || m_gesture_imageView.getPhoto() == null) {
							if (page.isSocialMode() == false) {
								System.out.println("Error!!! WDPageView.onDoubleTap--->>>m_gesture_imageView==null");
								return;
							}
						}
						
						if (page != null && page.isSocialMode()) {
							m_gesture_imageView = getM_gesture_imageView();
							if (m_gesture_imageView == null) {
								AppLogger.e(TAG, "onDoubleTap: gesture image view is NULL");
								return;
							}
						}
						page.getParent().setCurrentPage(page);
						page.setCurrentPhoto(m_gesture_imageView.getPhoto());
						// A view with a tap listener reports the double tap to the editor;
						// otherwise the view handles it itself.
						if (m_gesture_imageView.getOnImageTappedListener() != null) {
							onImageDoubleTapped(m_gesture_imageView);
							
						} else
							m_gesture_imageView.on2Tpas();
						
						if (cacheEnabled) {
							savePhotoSlotReal2Cache();
							invalidate();
						}
						m_gesture_imageView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
					}
	
					@Override
					public void onLongPress_S(int x, int y) {
						if (longTapEnabled == false) {
							AppLogger.e(TAG, "onLongPress_S--->return, longTapEnable = "
									+ longTapEnabled);
							return;
						}

						if (touchEnabled == false) {
							AppLogger.e(TAG, "onLongPress_S--->return, touchEnable = "
									+ touchEnabled);
							return;
						}

						m_gesture_imageView = getImageViewByXY(x, y);

						if (m_gesture_imageView != null) {
							page.getParent().setCurrentPage(page);
							page.setCurrentPhoto(m_gesture_imageView.getPhoto());
							// In crop mode a long press refreshes the slot cache. On multi-slot
							// pages it starts a swap drag, unless a handle is held or the view is
							// animating, and it never reaches the editor.
							if (changeLayoutEditMode) {
								savePhotoSlotReal2Cache();

								invalidate();
								
								if (isMultiPhotoSlot() && !dragHandleActive && !m_gesture_imageView.isInMovingAnimation()) {
									
									if (m_gesture_imageView == null || m_gesture_imageView.getPhoto() == null) {
										AppLogger.e(TAG, "WDPageView.onLongPress_S--->m_gesture_imageView==null");
										return;
									}
									swappingPhoto = true;
	
									m_gesture_imageView.setDrawingCacheEnabled(true);
									// The snapshot is copied from the drawing cache before the
									// cache is destroyed.
									dragBitmap = Bitmap.createBitmap(m_gesture_imageView.getDrawingCache());
									m_gesture_imageView.destroyDrawingCache();
									
									dragOffsetY = dragStartY - m_gesture_imageView.getTop();
									dragOffsetX = dragStartX - m_gesture_imageView.getLeft();
									createDragImage(dragBitmap, dragStartX, dragStartY);
									// The original slot is hidden while dragging unless the
									// transparency setting is 100 or more (default 75).
									if (PreferenceStore.instance().getInt("page_dragging_transparency", 75) < 100)
										m_gesture_imageView.setVisibility(View.INVISIBLE);
								}
								return;
							}

							if (bookEditor != null) {
								bookEditor.onPageLongPressed(WDPageView.this, m_gesture_imageView);
							}
						} else {
							System.out.println("Error!!! WDPageView.onLongPress_S--->>>m_gesture_imageView==null");
							// A long press on an empty area reaches the editor only on rear
							// covers, with a null view.
							if (page.getPageType() == PageType.CoverRear) {
								if (bookEditor != null) {
									bookEditor.onPageLongPressed(WDPageView.this, m_gesture_imageView);
								}
							}
						}
	
					}
	
					@Override
					public void onLongPress_L(int x, int y) {

						AppLogger.d(TAG, "onLongPress_L--->longTapEnable = "
								+ longTapEnabled);
						// Long and short presses are handled the same way.
						onLongPress_S(x, y);
					}
	
					@Override
					public void onPageLeftSwipe() {
						if (!swipeEnabled) {
							AppLogger.e(TAG, "onPageLeftSwipe--->return, swipeEnable = "
									+ swipeEnabled);
							return;
						}

						if (!touchEnabled) {
							AppLogger.e(TAG, "onPageLeftSwipe--->return, touchEnable = "
									+ touchEnabled);
							return;
						}

						if(bookEditor != null)
						{
							bookEditor.onPageLeftSwipe(WDPageView.this);
						}
					}
	
					@Override
					public void onPageRightSwipe() {
						if (!swipeEnabled) {
							AppLogger.e(TAG, "onPageRightSwipe--->return, swipeEnable = "
									+ swipeEnabled);
							return;
						}

						if (!touchEnabled) {
							AppLogger.e(TAG, "onPageRightSwipe--->return, touchEnable = "
									+ touchEnabled);
							return;
						}

						if(bookEditor != null)
					 	{
							bookEditor.onPageRightSwipe(WDPageView.this);
						}
					}
				});

		// Now, bind the registered onTouchListener to WDPageView
		setOnTouchListener(onTouchListener);
	}

    /**
     * True from the long press that starts a swap drag until ACTION_UP or ACTION_CANCEL.
     */
    protected boolean swappingPhoto = false;

    /**
     * Slot view of the gesture in progress, replaced on each ACTION_DOWN and tap;
     * onSwapPhotoFinished makes it visible again.
     */
    ImageTouchView m_gesture_imageView = null;


	protected String isClickCaption(int localX, int localY) {
		// Returns the slot name of the caption view under the point, using strict bounds, or null.
		if (captionViews == null || captionViews.size() <= 0) return null;

		Iterator<HashMap.Entry<String, TextView>> iter = captionViews.entrySet().iterator();
		while (iter.hasNext()) {
			HashMap.Entry<String, TextView> entry = iter.next();
			TextView item = entry.getValue();
			int left = item.getLeft();
			int right = item.getRight();
			int top = item.getTop();
			int bottom = item.getBottom();

			if (localX > left && localX < right) {
				if (localY > top && localY < bottom) {
					AppLogger.debug("WDPageView", "onClick caption");
					return entry.getKey().toString();
				}
			}
		}
		return null;
	}


	protected void showBorderView(boolean isShow) {
		if (borderView != null) {
			if (isShow) {
				borderView.setVisibility(View.VISIBLE);
			} else {
				borderView.setVisibility(View.GONE);
			}
		}
	}

	
	public void showCoverBorder() {
		// Switches the border to the cover drawable and shows it.
		if (borderView != null) {
			borderView.setBackgroundResource(R.drawable.page_border_cover);
			borderView.setVisibility(View.VISIBLE);
		}
	}

	
	protected void showPageBgView(boolean visible) {
		if (bottomImageView != null) {
			if (visible) {
				bottomImageView.setVisibility(View.VISIBLE);
			} else {
				bottomImageView.setVisibility(View.GONE);
			}
		}
	}


	public void updateViewInEditPageMode() {
		showBorderView(false);
	}


	public boolean isAllPhotoSlotAdded() {
		// Compares counts only: as many photos as slots counts as full.
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		List<WDPhoto> photos = page.getAllPhotos();
		if (photos == null || slots == null) {
			return false;
		} else {
			if (photos.size() == slots.size()) {
				return true;
			}
		}
		return false;
	}


	public boolean isSelectedPhotoSlotAdded(String slotName) {
		// Slot names are compared ignoring case.
		if (slotName == null) return false;
		List<WDPhoto> photoList = page.getAllPhotos();
		boolean isAdded = false;
		for (WDPhoto item : photoList) {
			if (item.getSlotName() != null && item.getSlotName().compareToIgnoreCase(slotName) == 0) {
				isAdded = true;
				break;
			}
		}
		return isAdded;
	}


	public boolean isAddIconShown() {
		// True when the page has neither photo nor caption.
		if (page.hasPhotoOrCaptionAdded())
			return false;
		else
			return true;
	}


	public boolean isMultiPhotoSlot() {
		if (page != null && page.isMultiSlot())
			return true;
		else
			return false;
	}


	public boolean isChangeLayoutEditMode() {
		return changeLayoutEditMode;
	}


	protected void setIsChangeLayoutEditMode(boolean value) {
		changeLayoutEditMode = value;
	}


	public boolean isDrawFocusBorder() {
		// Returns cacheEnabled, which also enables the focus border drawing.
		return cacheEnabled;
	}


	public void setIsDrawFocusBorder(boolean value) {
		cacheEnabled = value;
	}


	public PhotoSlot getPhotoSlotBySlotName(String slotName) {
		// Matches ignoring case; null when missing or for an empty name.
		if (TextUtils.isEmpty(slotName)) {
			AppLogger.error(TAG, "getPhotoSlotBySlotName--->slotName==null!");
			return null;
		}

		PhotoSlot slot = null;
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		if (photoSlots != null) {
			Iterator<PhotoSlot> iter = photoSlots.iterator();
			while (iter.hasNext()) {
				PhotoSlot item = iter.next();
				if (item.imagePath.equalsIgnoreCase(slotName)) {
					slot = item;
					break;
				}
			}
		}
		return slot;
	}


	public RasterElement getGraphicSlotBySlotName(String slotName) {
		// Searches the template's graphic slots for the current layout mode by RasterElement.text,
		// ignoring case.
		if (TextUtils.isEmpty(slotName)) {
			AppLogger.error(TAG, "getGraphicSlotBySlotName--->slotName==null!");
			return null;
		}

		RasterElement slot = null;
		if (page != null && page.getLayoutTemplate() != null) {
			ArrayList<RasterElement> coverSlots = page.getLayoutTemplate().getLayoutTemplateCoverSlots(page.getLayout());
			if (coverSlots != null) {
				Iterator<RasterElement> iter = coverSlots.iterator();
				while (iter.hasNext()) {
					RasterElement item = iter.next();
					if (item.text.equalsIgnoreCase(slotName)) {
						slot = item;
						break;
					}
				}
			}
		} else {
			return null;
		}
		return slot;
	}


	public PhotoSlot getSelectedPhotoSlot() {
		// Falls back to the default gesture view when none is selected and matches its tag against
		// the page's slots.
		if (gestureImageView == null) {
			gestureImageView = getM_gesture_imageView();
			AppLogger.error(TAG, "getSelectedPhotoSlot--->slot==null!");
			if (gestureImageView == null)
				return null;
		}
		String slotName = (String) gestureImageView.getTag();
		PhotoSlot slot = null;
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		if (photoSlots == null || photoSlots.isEmpty()) return slot;
		Iterator<PhotoSlot> iter = photoSlots.iterator();
		while (iter.hasNext()) {
			PhotoSlot item = iter.next();
			if (item.imagePath.equalsIgnoreCase(slotName)) {
				slot = item;
				break;
			}
		}
		return slot;
	}


	public PhotoSlot getSelectedPhotoSlotCache() {
		// Like getSelectedPhotoSlot but returns the cached copy, which holds any in-progress drag
		// geometry.
		if (gestureImageView == null) {
			gestureImageView = getM_gesture_imageView();
			AppLogger.error(TAG, "getSelectedPhotoSlot--->slot==null!");
		}
		String slotName = (String) gestureImageView.getTag();
		PhotoSlot slot = null;
		Iterator<PhotoSlot> iter = multiPhotoSlots.iterator();
		while (iter.hasNext()) {
			PhotoSlot item = iter.next();
			if (item.imagePath.equalsIgnoreCase(slotName)) {
				slot = item;
				break;
			}
		}
		return slot;
	}


	public ImageView getImageViewByPhotoSlot(PhotoSlot slot) {
		if (slot == null) {
			AppLogger.error(TAG, "getImageViewByPhotoSlot--->slot==null!");
			return null;
		}

		if (photoViews == null) {
			AppLogger.error(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}

		return photoViews.get(slot.imagePath);
	}


	public ImageView getImageViewByPhotoSlotName(String slotName) {
		if (TextUtils.isEmpty(slotName)) {
			AppLogger.error(TAG, "getImageViewByPhotoSlotName--->slotName==null!");
			return null;
		}

		if (photoViews == null) {
			AppLogger.error(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}

		return photoViews.get(slotName);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateSlotBorder();
	}


	private void drawRasterAreas(Canvas canvas) {
		// Debug outlines of the template's raster areas, drawn over the children when the
		// ShowRasterAreaBorder preference is set.
		if (PreferenceStore.instance().getBoolean("ShowRasterAreaBorder", false)) {
			ArrayList<RasterArea> layoutAreas = page.getLayoutTemplate().getRasterAreasWithLayoutMode(page.getLayout());
			if (layoutAreas == null) return;
			if (borderPaint == null) {
				borderPaint = new Paint();
				borderPaint.setAntiAlias(true);
				borderPaint.setColor(Color.argb(255, 67, 110, 238));
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(2);
			}
			for (RasterArea area : layoutAreas) {
				canvas.drawRect(new RectF(pageWidth * area.left, pageHeight * area.top, pageWidth * (area.left + area.width), pageHeight * (area.top + area.height)), borderPaint);
			}
		}
	}


	private void updateSlotBorder() {
		// Borders appear only in focus-border mode on multi-slot pages with a selected view;
		// otherwise the overlay is hidden and nothing more is done.
		dropping = gestureImageView != null && isMultiPhotoSlot() && cacheEnabled == true;

		if (slotBorderView != null) {
			slotBorderView.setVisibility(dropping ? View.VISIBLE : View.GONE);
		}

		if (!dropping) return;

		PhotoSlot slot = getSelectedPhotoSlotCache();
		if (isSwapPhoto() && dropTargetName != null) {
				if (getPhotoSlotBySlotName(dropTargetName) != null)
					slot = getPhotoSlotBySlotName(dropTargetName);
		}
		
		if (slot == null) {
			AppLogger.error(TAG, "draw--->slot==null!");
			return;
		}
		// If the selected slot has no photo and no swap is running, the selection moves to the
		// first slot with a photo. With none, the selection is cleared and an empty border is
		// drawn.
		if (isSelectedPhotoSlotAdded(slot.imagePath) == false && !isSwapPhoto()) {
			AppLogger.error(TAG, "draw-->photo is not added! slot = " + slot.imagePath);

			// fall back to the first slot that already holds a photo
			ArrayList<PhotoSlot> photos = page.getPhotoSlotList();
			PhotoSlot wantedPS = null;
			if (photos != null && !photos.isEmpty()) {
				Iterator<PhotoSlot> iter = photos.iterator();
				while (iter.hasNext()) {
					wantedPS = iter.next();
					if (isSelectedPhotoSlotAdded(wantedPS.imagePath)) {
						break;
					} else {
						wantedPS = null;
					}
				}
			}

			if (wantedPS == null) {
				gestureImageView = null;
				if (slotBorderView != null)
					slotBorderView.invalidate(page, null, pageWidth, pageHeight, null, null);
				return;
			}

			slot = wantedPS;
			ImageView imgView = getImageViewByPhotoSlot(wantedPS);
			gestureImageView = (ImageTouchView) imgView;
		}

		if (handleState == null) {
			handleState = new EditHandleRenderer.HandleFlags();
		}
		// Handle flags are kept while the same slot stays selected and reset when it changes.
		if (!TextUtils.isEmpty(currentKey) && currentKey.equalsIgnoreCase(slot.imagePath)) {

		} else {
			handleState.reset();
			currentKey = slot.imagePath;
		}

		ArrayList<RasterElement> coverTemplateAreas = null;
		// Inner pages that are not in mask mode get edge handles; covers and mask pages get the
		// graphic areas passed to the border instead.
		if (page.getPageType() == WDPage.PageType.Page && !page.isMaskMode()) {
	        checkHandle(slot, handleState);
		}
		else if( page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear || (page.getPageType() == WDPage.PageType.Page && page.isMaskMode())) {
			try {
				coverTemplateAreas = page.getLayoutTemplate().getLayoutTemplateCoverSlots(page.getLayout());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (slotBorderView != null)
			slotBorderView.invalidate(page, slot, pageWidth, pageHeight, handleState, coverTemplateAreas);
	}

	
	@Override
	public void draw(Canvas canvas) {
		// Raster debug outlines are drawn after the children, so they appear on top.
		super.draw(canvas);
		drawRasterAreas(canvas);
	}

	
	/**
	 * Sets a handle flag for each edge of slot that lies within 30 px of a neighbour's facing
	 * edge. Pages narrower than 100 px are measured 100 times larger. On a 1000 px page, a slot
	 * left at 500 and a neighbour ending at 490 show the left handle. Flags already set are kept.
	 */
	protected void checkHandle(PhotoSlot slot, EditHandleRenderer.HandleFlags param) {
		if (slot == null) {
			AppLogger.error(TAG, "checkHandle--->slot==null!");
			return;
		}
		if (param == null) {
			AppLogger.error(TAG, "checkHandle--->param==null!");
			return;
		}
		int realwidth = pageWidth >= 100 ? pageWidth : 100 * pageWidth;
		int realheight = pageHeight >= 100 ? pageHeight : 100 * pageHeight;
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		Iterator<PhotoSlot> iter = slots.iterator();
		while (iter.hasNext()) {
			PhotoSlot item = iter.next();
			if (slot.imagePath.equalsIgnoreCase(item.imagePath))
				continue;
			if (param.showLeft == false && Math.abs(slot.left * realwidth - (item.left * realwidth + item.width * realwidth)) <= 30) {
				param.showLeft = true;
			}
			if (param.showTop == false && Math.abs(slot.top * realheight - (item.top * realheight + item.height * realheight)) <= 30) {
				param.showTop = true;
			}
			if (param.showRight == false && Math.abs(slot.left * realwidth + slot.width * realwidth - (item.left * realwidth)) <= 30) {
				param.showRight = true;
			}
			if (param.showBottom == false && Math.abs(slot.top * realheight + slot.height * realheight - (item.top * realheight)) <= 30) {
				param.showBottom = true;
			}
		}
	}


	protected boolean isClickSelectedSlot() {
		// False only when both views exist and their tags differ; a missing view counts as the
		// same slot.
		ImageView preSelected = getImageViewByPhotoSlotName(currentKey);
		if (gestureImageView != null) {
			if (preSelected != null) {
				String currentSlot = (String) gestureImageView.getTag();
				String preSlot = (String) preSelected.getTag();
				if (!currentSlot.equalsIgnoreCase(preSlot)) {
					AppLogger.error(TAG, "isClickDownOnHandle--->different slot!");
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Decides whether a press in crop mode grabs an edge of the selected slot within 40 px. The
	 * result goes into the cropped, flipped, rotated and locked flags (left, right, top, bottom).
	 * Presses near the page edge in enlarge modes or near the margins in default modes grab
	 * nothing. Neighbours whose facing edges are within 30 px get the matching flags, so shared
	 * edges move together.
	 */
	protected boolean isClickDownOnHandle(int localX, int localY) {
		synchronized (this) {
			if (changeLayoutEditMode) {
				if (multiPhotoSlots == null || multiPhotoSlots.size() <= 0) {
					AppLogger.error(TAG, "isClickDownOnHandle--->m_photoSlotsCache==null!");
					return false;
				}
	
				isClickSelectedSlot();
				currentSlot = getSelectedPhotoSlot();
				if (currentSlot == null) {
					AppLogger.error(TAG, "isClickDownOnHandle--->currentSlot==null!");
					return false;
				}
				RectF margin = page.getLayoutTemplate().getDefaultLayoutMargins();
				Rect clickH = new Rect((int) (localX - 40), 0, (int) (localX + 40), pageHeight);
				if ((page.getLayout() == WDPage.LayoutMode.ModeEnlarge || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP)
						&& (Math.abs(localX) <= 40 || Math.abs(localX - pageWidth) <= 40)) {
					currentSlot.cropped = false;
					currentSlot.flipped = false;
				} else if ((page.getLayout() == WDPage.LayoutMode.ModeDefault || page.getLayout() == WDPage.LayoutMode.ModeDefaultCP)
						&& (Math.abs(localX - margin.left * pageWidth) <= 40 || Math.abs(localX
								- (pageWidth - margin.right * pageWidth)) <= 40)) {
					currentSlot.cropped = false;
					currentSlot.flipped = false;
				} else {
					// Example: a press at x 305 on a 1000 px page covers 265 to 345, so a slot
					// whose left edge is at 300 gets its left handle.
					currentSlot.cropped = clickH.contains((int) (currentSlot.left * pageWidth), 1);
					currentSlot.flipped = clickH.contains(
							(int) (currentSlot.left * pageWidth + currentSlot.width * pageWidth), 1);
				}
	
				Rect clickV = new Rect(0, (int) (localY - 40), pageWidth, (int) (localY + 40));
				if ((page.getLayout() == WDPage.LayoutMode.ModeEnlarge || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP)
						&& (Math.abs(localY) <= 40 || Math.abs(localY - pageHeight) <= 40)) {
					currentSlot.rotated = false;
					currentSlot.locked = false;
				} else if ((page.getLayout() == WDPage.LayoutMode.ModeDefault || page.getLayout() == WDPage.LayoutMode.ModeDefaultCP)
						&& (Math.abs(localY - margin.top * pageHeight) <= 40 || Math.abs(localY
								- (pageHeight - margin.bottom * pageHeight)) <= 40)) {
					currentSlot.rotated = false;
					currentSlot.locked = false;
				} else {
					currentSlot.rotated = clickV.contains(1, (int) (currentSlot.top * pageHeight));
					currentSlot.locked = clickV
							.contains(1, (int) (currentSlot.top * pageHeight + currentSlot.height * pageHeight));
				}
	
				ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
				for (int i = 0; slots != null && i < slots.size(); i++) {
					PhotoSlot tempPhotoSlot = slots.get(i);
					PhotoSlot cacheSlot = multiPhotoSlots.get(i);
					if (currentSlot.imagePath.equalsIgnoreCase(tempPhotoSlot.imagePath)) {
						// The selected slot's flags go to both the page slot and its cached copy.
						// Every other slot is reset and then takes flags only from the neighbour
						// tests below.
						tempPhotoSlot.copy(currentSlot);
						cacheSlot.copy(currentSlot);
					} else {
						tempPhotoSlot.reset();
						cacheSlot.reset();
						boolean cacheValue = false;
						if (currentSlot.cropped || currentSlot.flipped) {
							if (currentSlot.cropped) {
								cacheValue = Math.abs(currentSlot.left * pageWidth
										- (tempPhotoSlot.left * pageWidth + tempPhotoSlot.width * pageWidth)) <= 30;
								tempPhotoSlot.flipped = cacheValue;
							}
							if (currentSlot.flipped) {
								cacheValue = Math
										.abs(currentSlot.left * pageWidth + currentSlot.width * pageWidth
												- (tempPhotoSlot.left * pageWidth + tempPhotoSlot.width * pageWidth)) <= 30;
								tempPhotoSlot.flipped |= cacheValue;
							}
	
							cacheSlot.flipped = tempPhotoSlot.flipped;
	
							if (currentSlot.flipped) {
								cacheValue = Math.abs(currentSlot.left * pageWidth + currentSlot.width * pageWidth
										- tempPhotoSlot.left * pageWidth) <= 30;
								tempPhotoSlot.cropped = cacheValue;
							}
							if (currentSlot.cropped) {
								cacheValue = Math
										.abs(currentSlot.left * pageWidth - tempPhotoSlot.left * pageWidth) <= 30;
								tempPhotoSlot.cropped |= cacheValue;
							}
	
							cacheSlot.cropped = tempPhotoSlot.cropped;
						}
	
						if (currentSlot.rotated || currentSlot.locked) {
							if (currentSlot.rotated) {
								cacheValue = Math.abs(currentSlot.top * pageHeight
										- (tempPhotoSlot.top * pageHeight + tempPhotoSlot.height * pageHeight)) <= 30;
								tempPhotoSlot.locked = cacheValue;
							}
	
							if (currentSlot.locked) {
								cacheValue = Math.abs(currentSlot.top * pageHeight + currentSlot.height * pageHeight
										- (tempPhotoSlot.top * pageHeight + tempPhotoSlot.height * pageHeight)) <= 30;
								tempPhotoSlot.locked |= cacheValue;
							}
	
							cacheSlot.locked = tempPhotoSlot.locked;
	
							if (currentSlot.locked) {
								cacheValue = Math.abs(currentSlot.top * pageHeight + currentSlot.height * pageHeight
										- tempPhotoSlot.top * pageHeight) <= 30;
								tempPhotoSlot.rotated = cacheValue;
							}
							if (currentSlot.rotated) {
								cacheValue = Math.abs(currentSlot.top * pageHeight - tempPhotoSlot.top * pageHeight) <= 30;
								tempPhotoSlot.rotated |= cacheValue;
							}
	
							cacheSlot.rotated = tempPhotoSlot.rotated;
						}
					}
				}
	
				// Chooses the slots that will limit how far the handles can move.
				prepareMiniumSlots();
	
				return currentSlot.cropped || currentSlot.flipped || currentSlot.rotated
						|| currentSlot.locked;
			}
		}
		return false;
	}

	
	/**
	 * Among slots with a right handle, dragSlot is the one furthest right; among slots with a
	 * bottom handle, bottommostSlot is the lowest. Among left-handle slots, lastSlot is the
	 * narrowest; among top-handle slots, bottomSlot is the shortest. It reads the flags from the
	 * cached slots and stores the page slots.
	 */
	protected void prepareMiniumSlots() {
		synchronized (this) {
			dragSlot = null;
			bottommostSlot = null;
			lastSlot = null;
			bottomSlot = null;
			ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
			for (int i = 0; i < multiPhotoSlots.size(); i++) {
				PhotoSlot tempPhotoSlot = slots.get(i);
				PhotoSlot cacheSlot = multiPhotoSlots.get(i);
				// crop:left flip:right rotate:top lock:bottom
				if (cacheSlot.flipped) {
					if (dragSlot != null) {
						if (dragSlot.left < tempPhotoSlot.left) {
							dragSlot = tempPhotoSlot;
						}
					} else {
						dragSlot = tempPhotoSlot;
					}
				}
				if (cacheSlot.locked) {
					if (bottommostSlot != null) {
						if (bottommostSlot.top < tempPhotoSlot.top) {
							bottommostSlot = tempPhotoSlot;
						}
					} else {
						bottommostSlot = tempPhotoSlot;
					}
				}
				if (cacheSlot.cropped) {
					if (lastSlot != null) {
						if (lastSlot.width > tempPhotoSlot.width) {
							lastSlot = tempPhotoSlot;
						}
					} else {
						lastSlot = tempPhotoSlot;
					}
				}
				if (cacheSlot.rotated) {
					if (bottomSlot != null) {
						if (bottomSlot.height > tempPhotoSlot.height) {
							bottomSlot = tempPhotoSlot;
						}
					} else {
						bottomSlot = tempPhotoSlot;
					}
				}
			}
		}
	}


	/**
	 * Moves the handled edges by the finger's distance from the press. Each affected slot keeps at
	 * least drag_x or drag_y pixels, also against the limiting slots from prepareMiniumSlots. The
	 * result is written as fractions to the cached slot only, and the view is re-fitted; the page
	 * slots change when savePhotoSlotCache2Real runs.
	 */
	protected void doDynamicChangelayout(int p_x, int p_y) {
		synchronized (this) {
			if (currentSlot == null) {
				AppLogger.error(TAG, "doDynamicChangelayout--->m_currentSlot==null!");
				return;
			} else if (multiPhotoSlots == null || multiPhotoSlots.size() <= 0) {
				AppLogger.error(TAG,
						"doDynamicChangelayout--->m_photoSlotsCache==null!");
				return;
			}

			int new_x = p_x - dragStartX;
			int new_y = p_y - dragStartY;

			AppLogger.debug(TAG, "doDynamicChangelayout--->new_x = " + new_x
					+ ", new_y = " + new_y);
			ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();

			int drag_x = this.dragHandleX;
			int drag_y = this.dragHandleY;

			boolean resizeNeeded = false;
			boolean rotateNeeded = false;
			for (int i = 0; photoSlots != null && i < photoSlots.size(); i++) {
				PhotoSlot slot = photoSlots.get(i);
				if (slot.cropped || slot.flipped) {
					resizeNeeded = true;
				}
				if (slot.rotated || slot.locked) {
					rotateNeeded = true;
				}
			}
			AppLogger.debug(TAG, "doDynamicChangelayout--->p_x = " + p_x
					+ ", p_y = " + p_y);
			// In the enlarge modes the pointer is clamped so it stays drag_x pixels inside
			// the page rect. For example, with pageWidth 1000, pageRect.left 0.05 and
			// drag_x 100, p_x is kept within [150, 850].
			if (page.getLayout() == WDPage.LayoutMode.ModeEnlarge
					|| page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP) {
				// position handle in bleed range
				if (resizeNeeded) {

					// drag out bleed...
					if (p_x < (int) (drag_x + pageRect.left * pageWidth)) {
						AppLogger
								.error(TAG,
										"doDynamicChangelayout--->full bleed, move out of range < . p_x = "
												+ p_x);
						p_x = (int) (drag_x + pageRect.left * pageWidth);
					}
					if (p_x > pageWidth - (int) (drag_x + pageRect.left * pageWidth)) {
						AppLogger
								.error(TAG,
										"doDynamicChangelayout--->full bleed, move out of range > . p_x = "
												+ p_x);
						p_x = pageWidth - (int) (drag_x + pageRect.left * pageWidth);
					}
					new_x = p_x - dragStartX;
				}
				if (rotateNeeded) {
					// drag out bleed...
					if (p_y < (int) (drag_y + pageRect.top * pageHeight)) {
						AppLogger
								.error(TAG,
										"doDynamicChangelayout--->full bleed, move out of range < . p_y = "
												+ p_y);
						p_y = (int) (drag_y + pageRect.top * pageHeight);
					}
					if (p_y > pageHeight - (int) (drag_y + pageRect.top * pageHeight)) {
						AppLogger
								.error(TAG,
										"doDynamicChangelayout--->full bleed, move out of range > . p_y = "
												+ p_y);
						p_y = pageHeight - (int) (drag_y + pageRect.top
								* pageHeight);
					}
					new_y = p_y - dragStartY;
				}
			}

			// new_x and new_y are clamped in place, so a limit applied for one slot carries over
			// to the slots after it.
			for (int i = 0; i < photoSlots.size(); i++) {
				PhotoSlot pageSlot = photoSlots.get(i);
				PhotoSlot slot = multiPhotoSlots.get(i);
				FrameLayout.LayoutParams lp;
				ImageView imageView;

				imageView = getImageViewByPhotoSlot(pageSlot);
				if (imageView == null) {
					AppLogger.error(TAG, "doDynamicChangelayout--->imageView = null! slot = "
									+ pageSlot.imagePath);
					continue;
				}
				// Slots without any handle flag are not moved.
				if (pageSlot.cropped || pageSlot.rotated || pageSlot.flipped
						|| pageSlot.locked) {
					lp = new FrameLayout.LayoutParams((int) (pageSlot.width * pageWidth), (int) (pageSlot.height * pageHeight));
					lp.gravity = Gravity.TOP | Gravity.LEFT;

				} else {
					AppLogger.debug(TAG, "doDynamicChangelayout--->no need to move! slot = "
									+ pageSlot.imagePath);
					continue;
				}
				lp.leftMargin = (int) (pageSlot.left * pageWidth);
				lp.topMargin = (int) (pageSlot.top * pageHeight);

				if (pageSlot.cropped) {
					AppLogger.debug(TAG, "doDynamicChangelayout--->isHandleOnLeft: name = "
									+ pageSlot.imagePath);
					if (new_x >= 0) {
						// drag_x is the minimum slot width in pixels. For example, with
						// relWidth 0.5, pageWidth 1000 and drag_x 100, the 500px slot lets
						// new_x reach 400 at most, leaving 100px.
						if (pageSlot.width * pageWidth - Math.abs(new_x) < drag_x) {
							new_x = (int) (pageSlot.width * pageWidth - drag_x);
						}
						if (lastSlot != null
								&& pageSlot.width > lastSlot.width) {
							if (lastSlot.width * pageWidth
									- Math.abs(new_x) < drag_x) {
								new_x = (int) (lastSlot.width * pageWidth - drag_x);
							}
						}
					} else {
						if (dragSlot != null
								&& dragSlot.width * pageWidth
										- Math.abs(new_x) < drag_x) {
							new_x = (int) (dragSlot.width * pageWidth - drag_x) * -1;
						}
					}
					lp.leftMargin += new_x;
					lp.width -= new_x;
				}
				if (pageSlot.flipped) {
					AppLogger.debug(TAG, "doDynamicChangelayout--->isHandleOnRight: name = "
									+ pageSlot.imagePath);
					// A right edge moving right is limited by the narrowest left-handle slot,
					// which shrinks by the same amount; moving left is limited by this slot's own
					// width and by dragSlot.
					if (new_x >= 0) {
						if (lastSlot != null
								&& lastSlot.width * pageWidth
										- Math.abs(new_x) < drag_x) {
							new_x = (int) (lastSlot.width * pageWidth - drag_x);
						}

					} else {
						if (pageSlot.width * pageWidth - Math.abs(new_x) < drag_x) {
							new_x = (int) (pageSlot.width * pageWidth - drag_x) * -1;
						}
						if (dragSlot != null
								&& pageSlot.width > dragSlot.width) {
							if (dragSlot.width * pageWidth
									- Math.abs(new_x) < drag_x) {
								new_x = (int) (dragSlot.width * pageWidth - drag_x) * -1;
							}
						}
					}
					lp.width += new_x;
				}
				if (pageSlot.rotated) {
					AppLogger.debug(TAG, "doDynamicChangelayout--->isHandleOnTop: name = "
									+ pageSlot.imagePath);
					if (new_y >= 0) {
						// Example: a slot 0.3 high on a 1300 px page is 390 px. With drag_y 190, a
						// 250 px drag down is cut to 200, leaving 190.
						if (pageSlot.height * pageHeight - Math.abs(new_y) < drag_y) {
							new_y = (int) (pageSlot.height * pageHeight - drag_y);
						}
						if (bottomSlot != null && pageSlot.height > bottomSlot.height) {
							if (bottomSlot.height * pageHeight
									- Math.abs(new_y) < drag_y) {
								new_y = (int) (bottomSlot.height * pageHeight - drag_y);
							}
						}
					} else {
						if (bottommostSlot != null
								&& bottommostSlot.height * pageHeight
										- Math.abs(new_y) < drag_y) {
							new_y = (int) (bottommostSlot.height
									* pageHeight - drag_y)
									* -1;
						}
					}
					lp.topMargin += new_y;
					lp.height -= new_y;

				}
				if (pageSlot.locked) {
					AppLogger.debug(TAG, "doDynamicChangelayout--->isHandleOnBottom: name = "
									+ pageSlot.imagePath);

					if (new_y >= 0) {
						if (bottomSlot != null
								&& bottomSlot.height * pageHeight
										- Math.abs(new_y) < drag_y) {
							new_y = (int) (bottomSlot.height * pageHeight - drag_y);
						}

					} else {
						if (pageSlot.height * pageHeight - Math.abs(new_y) < drag_y) {
							new_y = (int) (pageSlot.height * pageHeight - drag_y)
									* -1;
						}
						if (bottommostSlot != null
								&& pageSlot.height > bottommostSlot.height) {
							if (bottommostSlot.height * pageHeight
									- Math.abs(new_y) < drag_y) {
								new_y = (int) (bottommostSlot.height
										* pageHeight - drag_y)
										* -1;
							}
						}
					}
					lp.height += new_y;

				}
				// The cached slot stores the new frame as fractions. A 400 px width on an 800 px
				// page becomes 0.5.
				slot.left = (float) lp.leftMargin / pageWidth;
				slot.top = (float) lp.topMargin / pageHeight;
				slot.width = (float) lp.width / pageWidth;
				slot.height = (float) lp.height / pageHeight;

				invalidate();
				imageView.setLayoutParams(lp);
				slotLayoutChanged = true;
				refreshImageTouchViewByCache((ImageTouchView) imageView, false);
			}

		}
	}


	/**
	 * Runs after a handle drag to remove overlaps between cached slots. Where one slot's bottom or
	 * right edge falls inside another slot, it is pulled back by the overlap plus 1% of the page
	 * width. A resulting negative size is replaced by the gap to a neighbour in the same row or
	 * column.
	 */
	protected void validSlotData() {

		synchronized (this) {
			for (int i = 0; i < multiPhotoSlots.size(); i++) {
				PhotoSlot slot = multiPhotoSlots.get(i);
				RectF p1 = new RectF(slot.left * pageWidth, slot.top
						* pageHeight, slot.left * pageWidth + slot.width
						* pageWidth, slot.top * pageHeight + slot.height
						* pageHeight);
				for (int j = i + 1; j < multiPhotoSlots.size(); j++) {
					PhotoSlot p = multiPhotoSlots.get(j);
					RectF p2 = new RectF(p.left * pageWidth, p.top
							* pageHeight, p.left * pageWidth + p.width
							* pageWidth, p.top * pageHeight + p.height
							* pageHeight);

					if (RectF.intersects(p1, p2)) {
						if (p1.bottom > p2.top && p1.bottom < p2.bottom) {
							AppLogger.error(TAG, "validSlotData - vertical");
							// Example: a bottom at 510 against a top at 500 on a 1000 by 1300 page
							// shrinks the height by (10 + 10) / 1300, about 0.015.
							slot.height = slot.height
									- (p1.bottom - p2.top + pageWidth * 0.01f)
									/ pageHeight;
						}
						if (p1.right > p2.left && p1.right < p2.right) {
							AppLogger.error(TAG, "validSlotData - horizontal");
							slot.width = slot.width
									- (p1.right - p2.left + pageWidth * 0.01f)
									/ pageWidth;
						}

					}
				}
				if (slot.width < 0) {
					for (int j = 0; j < multiPhotoSlots.size(); j++) {
						PhotoSlot p = multiPhotoSlots.get(j);
						if (!(slot.imagePath.equalsIgnoreCase(p.imagePath))) {
							if (Math.abs(slot.top - p.top) <= 0.01f
									&& slot.left < p.left) {
								float new_width = p.left - 0.01f - slot.left;
								if (new_width < slot.width
										&& slot.width > 0
										|| slot.width < 0) {
									slot.width = new_width;
								}
							}
						}
					}
				}
				if (slot.height < 0) {
					for (int j = 0; j < multiPhotoSlots.size(); j++) {
						PhotoSlot p = multiPhotoSlots.get(j);
						if (!(slot.imagePath.equalsIgnoreCase(p.imagePath))) {
							if (Math.abs(slot.left - p.left) <= 0.01f
									&& slot.top < p.top) {
								float new_height = p.top - 0.01f - slot.top;
								if (new_height < slot.height
										&& slot.height > 0
										|| slot.height < 0) {
									slot.height = new_height;
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Each slot is copied before it is stored, so the page and the cache never share a PhotoSlot
	 * instance. slotLayoutChanged is reset only when a bookEditor is present.
	 */
	public void savePhotoSlotCache2Real() {
		synchronized (this) {
			for (int i = 0; i < multiPhotoSlots.size(); i++) {
				PhotoSlot slot = multiPhotoSlots.get(i);
				PhotoSlot newSlot = new PhotoSlot();
				newSlot.copy(slot);
				page.setPhotoSlot(slot.imagePath, newSlot);
				// The opposite layout mode's copy of the slot is updated from the cached slot as
				// well.
				page.updateOppositeLayoutModeSlotData(slot);
			}
			if (bookEditor != null) {
				bookEditor.setDirty(slotLayoutChanged);
				slotLayoutChanged = false;
			}
		}
	}


	protected void savePhotoSlotReal2Cache() {
		// Rebuilds the cache from fresh copies of the page's slots, so later drags never change
		// page slots directly.
		if (multiPhotoSlots.size() > 0) {
			multiPhotoSlots.clear();
		}
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		if (photoSlots == null) {
			AppLogger.error(TAG, "savePhotoSlotReal2Cache--->photoSlots == null");
			return;
		} else {
			for (PhotoSlot slot : photoSlots) {
				PhotoSlot copy = new PhotoSlot(slot);
				multiPhotoSlots.add(copy);
			}
		}
	}


	protected void showWarningBtn(boolean showWarn) {
		// For social books the visibility ignores showWarn and follows needShowLowResInSocialBook.
		for (int i = 0; i < multiPhotoSlots.size(); i++) {
			PhotoSlot slot = multiPhotoSlots.get(i);
			ImageView child = imageViews.get(slot.imagePath);
			if (child != null) {
				if (book != null && book.isSocialBook()) {
					if (needShowLowResInSocialBook()) {
						child.setVisibility(View.VISIBLE);
					} else {
						child.setVisibility(View.GONE);
					}
					continue;
				}
				if (showWarn) {
					child.setVisibility(View.VISIBLE);
				} else {
					child.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * Exchanges the photos of two slot views with a 200 ms animation. The dragged copy flies into
	 * the target slot while a temporary view carries the target's photo back to the source slot.
	 * The slot indexes and view photos are swapped in the model before refresh, and each view is
	 * shown again when the animation ends.
	 */
	protected void swapPhoto(final ImageTouchView fromView, final ImageTouchView toView) {
		if (isSwapping) {
			// ignore the request when there is a swapping in progress...
			AppLogger.error(TAG, "swapPhoto: isSwapping = true");
			return;
		}

		// validate from view and to view
		if (fromView == null) {
			// no from view found, might need to reset view condition
			onSwapPhotoFinished();
			AppLogger.error(TAG, "swapPhoto--->from==null!");
			return;
		}
		if (toView == null) {
			// no to view found, might need to reset view condition
			onSwapPhotoFinished();
			AppLogger.error(TAG, "swapPhoto--->to==null!");
			return;
		}

		String fromIndex = (String) fromView.getTag();
		String toIndex = (String) toView.getTag();
		AppLogger.debug(TAG, "swapPhoto--->" + fromIndex + " to " + toIndex);

		if (fromIndex.equalsIgnoreCase(toIndex)) {
			AppLogger.debug(TAG, "swapPhoto--->same slot!");
			onSwapPhotoFinished();
			return;
		}
		WDPageEditHelper fromPageEdit = fromView.getMaskHelper();
		WDPageEditHelper toPageEdit = toView.getMaskHelper();
		WDPhoto photoFrom = page.getPhoto(fromIndex);
		if (photoFrom == null) {
			toView.removeMaskHelper();
		}
		WDPhoto photoTo = page.getPhoto(toIndex);
		if (photoTo == null) {
			fromView.removeMaskHelper();
		}
		if (photoFrom == null) {
			AppLogger.error(TAG, "swapPhoto--->photo_from==null!");
		} else {
			photoFrom.setSlotIndex(toIndex);
		}
		if (photoTo == null) {
			AppLogger.error(TAG, "swapPhoto--->photo_to==null!");
		} else {
			photoTo.setSlotIndex(fromIndex);
		}

		Bitmap fromBitmap = null;
		if (fromView.getDrawable() != null) {
			fromBitmap = ((BitmapDrawable) fromView.getDrawable()).getBitmap();
		}
		// Helpers for where each photo lands are built from the bitmaps shown now. This call also
		// puts the source bitmap into the dragged copy.
		final WDPageEditHelper siteToMaskHelper = getSlotEditHelper(getPhotoSlotBySlotName(toIndex), dragImageView, fromBitmap);
		final ImageTouchView tempView = new ImageTouchView(getContext());
		Bitmap toBitmap = null;
		if (toView.getDrawable() != null) {
			toBitmap = ((BitmapDrawable) toView.getDrawable()).getBitmap();
		}
		final WDPageEditHelper siteFromMaskHelper = getSlotEditHelper(getPhotoSlotBySlotName(fromIndex), tempView, toBitmap);
		List<Animator> drawAnim = new ArrayList<Animator>();
		FrameLayout.LayoutParams fromLp = getLayoutParamsBySlot(getPhotoSlotBySlotName(fromIndex));
		FrameLayout.LayoutParams toLp = getLayoutParamsBySlot(getPhotoSlotBySlotName(toIndex));
		drawAnim.add(createSecondDragViewAnimation(toView, tempView, fromLp,
				toLp, toPageEdit, siteFromMaskHelper));
		container.bringChildToFront(dragImageView);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.format = PixelFormat.TRANSLUCENT;
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		// The target frame is converted to overlay coordinates: page screen offset plus slot
		// margin, minus the status bar when it is shown.
		lp.x = pageOffsetLeft + toLp.leftMargin; 
		lp.y = pageOffsetTop - (DeviceUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0) + toLp.topMargin;
		lp.width = toLp.width;
		lp.height = toLp.height;

		drawAnim.add(createDragimageAnimations(lp));
		// With an edit helper, the copy animates from the source edit to the fitted target edit;
		// otherwise it is just centred.
		if (fromPageEdit != null) {
			dragImageView.setScaleType(ImageView.ScaleType.MATRIX);
			dragImageView.setInitialMaskHelper(fromPageEdit);
			// create edit-transition animation
			Animator editTransitionAnim = dragImageView.getAnimatorToMaskHelper(siteToMaskHelper, true);
			if (editTransitionAnim != null) {
				drawAnim.add(editTransitionAnim);
			}
		} else {
			dragImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		fromView.setPhoto(photoTo);
		toView.setPhoto(photoFrom);

		// The target view is hidden during the animation so the flying copy is the only one
		// visible there.
		toView.setVisibility(View.GONE);
		refresh();
		AnimatorSet set = new AnimatorSet();
		set.playTogether(drawAnim);
		set.setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator());
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				isSwapping = true;
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// finish the swap process
				isSwapping = false;
				fromView.setVisibility(View.VISIBLE);
				toView.setVisibility(View.VISIBLE);
				onSwapPhotoFinished();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
				// A cancelled animation still tries to restore the views and overlay, but
				// isSwapping may still be set.
				onSwapPhotoFinished();
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
		});

		set.start();
	}


	protected void onSwapPhotoFinished() {
		// While an animation runs this does nothing; the animation end listener calls it again.
		if (isSwapping) {
			AppLogger.error(TAG, "onSwapPhotoFinished: isSwapping = true");
			return;
		}
		if (gestureImageView != null) {
			gestureImageView.setVisibility(View.VISIBLE);
		}
		if (m_gesture_imageView != null) {
			m_gesture_imageView.setVisibility(View.VISIBLE);
		}
		removeDragImage();
	}




	/**
	 * Animates the dragged copy from its current frame to lp. Only the left animator pushes the
	 * layout to the container; the other three just write into dragImageParams. The four run
	 * together, so those values take effect on the next left update.
	 */
	protected AnimatorSet createDragimageAnimations(WindowManager.LayoutParams lp) {
		int width = dragImageParams.width;
		int height = dragImageParams.height;
		int left = dragImageParams.leftMargin;
		int top = dragImageParams.topMargin;

		ValueAnimator lAnimator = ValueAnimator.ofInt(left, lp.x);
		lAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				dragImageParams.leftMargin = (Integer) valueAnimator.getAnimatedValue();
				container.updateViewLayout(dragImageView, dragImageParams);
			}
		});
		ValueAnimator tAnimator = ValueAnimator.ofInt(top, lp.y);
		tAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				dragImageParams.topMargin = (Integer)valueAnimator.getAnimatedValue();
			}
		});
		ValueAnimator wAnimator = ValueAnimator.ofInt(width, lp.width);
		wAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				dragImageParams.width = (Integer) valueAnimator.getAnimatedValue();
			}
		});
		ValueAnimator hAnimator = ValueAnimator.ofInt(height, lp.height);
		hAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				dragImageParams.height = (Integer) valueAnimator.getAnimatedValue();
			}
		});

		AnimatorSet aSet = new AnimatorSet();
		aSet.playTogether(lAnimator, tAnimator, wAnimator, hAnimator);
		return aSet;
	}

 //　photoslot对应的bitmap是否加载完毕

    private static class LoadKey {
        String key = null;
        SizeF size = new SizeF(0.0F, 0.0F);
        private String tag;
        private int type;

        public LoadKey(String key, SizeF size, String tag, int type) {
            this.key = key;
            this.size = size;
            this.tag = tag;
            this.type = type;
        }

        /**
         * Equal only for another LoadKey with the same key, width, height, tag (compared
         * null-safely) and type; a null size on either side makes it unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof LoadKey)) {
                return false;
            }
            LoadKey other = (LoadKey) o;
            if (other.size == null) {
                return false;
            }
            if (size == null) {
                return false;
            }
            return other.key.equals(key) && other.size.width == size.width && other.size.height == size.height
                    && TextUtils.equals(other.tag, tag) && other.type == type;
        }
    }


    /**
     * Animates a temporary view from the dragImageParam frame to the gestureLayoutParam frame,
     * with its edit moving from initalMaskHelper to toMaskHelper. It uses the bitmap of iv, and
     * both frames are turned into overlay coordinates. The temporary view is added to the drag
     * container and removed when the animation ends.
     */
    protected AnimatorSet createSecondDragViewAnimation(final ImageTouchView iv, ImageTouchView dragSrcImageView, FrameLayout.LayoutParams gestureLayoutParam,
                                                        FrameLayout.LayoutParams dragImageParam, WDPageEditHelper initalMaskHelper, WDPageEditHelper toMaskHelper)
    {
        // The source view reuses the bitmap of iv when the drawable of iv is a BitmapDrawable.
        if (iv.getDrawable() instanceof BitmapDrawable) {
            // The temporary view gets the bitmap only when iv shows a BitmapDrawable.
            dragSrcImageView.setImageBitmap(((BitmapDrawable) iv.getDrawable()).getBitmap());
        }
        if(initalMaskHelper != null)
        {
            dragSrcImageView.setInitialMaskHelper(initalMaskHelper);
        }
        else
        {
            dragSrcImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        final FrameLayout.LayoutParams sourceLayout = new FrameLayout.LayoutParams(dragImageParam.width, dragImageParam.height);
        sourceLayout.leftMargin = pageOffsetLeft + dragImageParam.leftMargin;
        sourceLayout.topMargin = pageOffsetTop + dragImageParam.topMargin - (DeviceUtils.isStatusBarShown(getContext())?statusBarHeight:0);

        final FrameLayout.LayoutParams targetLayout = new FrameLayout.LayoutParams(gestureLayoutParam.width, gestureLayoutParam.height);
        targetLayout.leftMargin = pageOffsetLeft + gestureLayoutParam.leftMargin;
        targetLayout.topMargin = pageOffsetTop - (DeviceUtils.isStatusBarShown(getContext())?statusBarHeight:0) + gestureLayoutParam.topMargin;
        targetLayout.gravity = Gravity.TOP | Gravity.LEFT;
        final ImageTouchView targetImageView = dragSrcImageView; // 已经放入window了，现在移动dragView到gestureImageView，带动画
        container.addView(targetImageView);

        final ValueAnimator vElAnimator = ValueAnimator.ofInt(sourceLayout.leftMargin, targetLayout.leftMargin); // targetLayout.leftMargin
        final ValueAnimator vEtAnimator = ValueAnimator.ofInt(sourceLayout.topMargin, targetLayout.topMargin); // targetLayout.topMargin
        final ValueAnimator vEwAnimator = ValueAnimator.ofInt(sourceLayout.width, targetLayout.width); // targetLayout.width
        final ValueAnimator vEhAnimator = ValueAnimator.ofInt(sourceLayout.height, targetLayout.height); // targetLayout.height

        vElAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                targetLayout.leftMargin = value.intValue();
                container.updateViewLayout(targetImageView, targetLayout);
            }
        });
        vEtAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                targetLayout.topMargin = value.intValue();
            }
        });
        vEwAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                targetLayout.width = value.intValue();
            }
        });
        vEhAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                targetLayout.height = value.intValue();
            }
        });

        Animator parentToMaskHelperAnimator = targetImageView.getAnimatorToMaskHelper(toMaskHelper, true);
        List<Animator> ascList = new ArrayList<Animator>();
        ascList.add(vElAnimator);
        ascList.add(vEtAnimator);
        ascList.add(vEwAnimator);
        ascList.add(vEhAnimator);
        if(parentToMaskHelperAnimator != null)
        {
            ascList.add(parentToMaskHelperAnimator);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ascList);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                container.removeView(targetImageView);
            }
            @Override
            public void onAnimationCancel(Animator animation) {

            }
            @Override
            public void onAnimationRepeat(Animator animation) {
                container.removeView(targetImageView);
            }
        });
        return set;
    }


    /**
     * Opens the drag overlay: a full-screen translucent window below the status bar that takes
     * neither focus nor touches, so the page keeps getting the gesture. The copy is placed at the
     * finger minus the press offset, shifted into screen space and enlarged by dragImageMargin.
     */
    protected void createDragImage(Bitmap dragImageBmp, int x, int y) {
        dragWindowParams = new WindowManager.LayoutParams();
        dragWindowParams.format = PixelFormat.TRANSLUCENT;
        dragWindowParams.gravity = Gravity.TOP | Gravity.LEFT;

        //  设置页的透明度
        int DEFAULT_ALPHA_PERCENT = 75;
        // Opacity is raised from the transparency setting: up to 60 gets 20 more, up to 75 gets 10
        // more, capped at 100. The default 75 becomes 0.85, and 50 becomes 0.70.
        int bgAlpha = PreferenceStore.instance().getInt("page_dragging_transparency", DEFAULT_ALPHA_PERCENT);
        if (bgAlpha <= 60) {
            bgAlpha += 20;
        } else if (bgAlpha <= 75) {
            bgAlpha += 10;
        }
        bgAlpha = (bgAlpha > 100 ? 100 : bgAlpha);
        dragWindowParams.alpha = bgAlpha / 100f;  //透明度
        dragWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        dragWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dragWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        int viewOffsetLeft = 0;
        /*3. 获取当前这个view在界面上面的绝对坐标， 需要特殊处理， 有的时刻， 他没有在整个view上面，而是在其中的某个view里面*/
        try {
            // The root's first child may be offset horizontally, so its position is added to the
            // copy's left margin.
            View pageView_pageContainer = ((ViewGroup) getRootView()).getChildAt(0);
            viewOffsetLeft= WrendaCommonUtils.getViewLocation(pageView_pageContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dragWindowParams.x = 0;
        dragWindowParams.y = statusBarHeight;
        dragImageParams = new FrameLayout.LayoutParams(dragWindowParams.width, dragWindowParams.height);
        dragImageParams.leftMargin = x - dragOffsetX + pageOffsetLeft - dragImageMargin / 2 + viewOffsetLeft; // 让图片中心点和drapImageWindow中心点重合
        dragImageParams.topMargin = y - dragOffsetY + pageOffsetTop - dragImageMargin / 2 - (DeviceUtils.isStatusBarShown(getContext())?statusBarHeight:0); // 让图片中心点和drapImageWindow中心点重合
        dragImageParams.gravity = Gravity.TOP | Gravity.LEFT;
        // With a selected slot, the copy takes that slot's size plus the margin; otherwise it
        // wraps the bitmap.
        if(gestureImageView != null)
        {
            PhotoSlot photoHolder = getSelectedPhotoSlot();
            dragImageParams.width = (int)(photoHolder.width * pageWidth + dragImageMargin);
            dragImageParams.height = (int)(photoHolder.height * pageHeight + dragImageMargin);
        }
        else
        {
            dragImageParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            dragImageParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        dragImageView = new ImageTouchView(getContext());
        dragImageView.setImageBitmap(dragImageBmp);
        dragImageView.setAlpha(dragWindowParams.alpha);
        container = new FrameLayout(getContext());
        container.setAlpha(dragWindowParams.alpha);
        container.addView(dragImageView, dragImageParams);
        windowManager.addView(container, dragWindowParams); // 把他显示成一个窗口，这样拖动提示更明显
    }

    protected void removeDragImage() {
        // Skipped while swapping; the animation end removes the overlay through
        // onSwapPhotoFinished.
        if(isSwapping)
        {
            AppLogger.error(TAG,"removeDragImage: isSwapping = true");
            return;
        }
        // The window is removed on a later main-loop pass, and only when a dragged copy exists.
        if (dragImageView != null)
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(windowManager != null && container != null) {
                        windowManager.removeView(container);
                    }
                    dragImageView = null;
                    container = null;
                }
            });
    }


    /**
     * 拖动图片
     */
    protected void onDragItem(int x, int y)
    {
        // Moves the floating copy with the finger and records the slot under it as the drop target
        // when that differs from the tracked slot, redrawing so the border follows.
        AppLogger.error(TAG, "onDragItem--->" + x + ", " + y);
        if (dragImageView == null || container == null) {
            AppLogger.error(TAG, "onDragItem--->mDragImageView==null || mFrameLayout == null");
            return;
        }
        ImageTouchView normalImageView = getImageViewByXY(x, y);
        if (normalImageView != null && normalImageView.getTag() != null && !normalImageView.getTag().equals(currentKey)) {
            dropTargetName = (String) normalImageView.getTag();
            invalidate(); // 触发onDraw
        }
        int viewOffsetLeft = 0;
        /*3. 获取当前这个view在界面上面的绝对坐标， 需要特殊处理， 有的时刻， 他没有在整个view上面，而是在其中的某个view里面*/
        try {
            View pageView_pageContainer = ((ViewGroup) getRootView()).getChildAt(0);
            viewOffsetLeft= WrendaCommonUtils.getViewLocation(pageView_pageContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dragImageParams.leftMargin = x - dragOffsetX + pageOffsetLeft - dragImageMargin / 2 + viewOffsetLeft;
        dragImageParams.topMargin = y - dragOffsetY + pageOffsetTop - dragImageMargin / 2 - (DeviceUtils.isStatusBarShown(getContext())?statusBarHeight:0);
        container.updateViewLayout(dragImageView, dragImageParams);
    }


    /**
     * Enters crop and orientation mode with the focus border. If a slot view can be selected, the
     * slot cache is filled so handle drags have copies to change.
     */
    public void enterCropOrientationMode()
    {
        /* 设置这个view进入了，进入了changeLayout模式(裁剪和旋转)，drawSlotImageViews的时候对于focus的slotkey，请画边框，解决重影问题。 */
        setIsChangeLayoutEditMode(true);
        setIsDrawFocusBorder(true);
        if(gestureImageView == null)
        {
            gestureImageView = getM_gesture_imageView();
        }
        if(gestureImageView != null)
        {
            savePhotoSlotReal2Cache();
            invalidate();
        }
    }

    public void exitCropOrientationMode()
    {
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(false);
        invalidate();
    }

    public void enterReplacePhotoMode(String slotName)
    {
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(true);
        gestureImageView = (ImageTouchView) getImageViewByPhotoSlotName(slotName);
        if(gestureImageView != null)
        {
            savePhotoSlotReal2Cache();
            invalidate();
        }
    }

    // set cover color
    public void setCoverColor(int color) {
        // Colours every background graphic. Raster elements get a drawable tint: the detected
        // raster colour when detection applies (skipped when none is stored yet), otherwise the
        // element's own colour or color. Show-original graphics have their filter cleared. Any
        // other graphic is unwrapped and multiplied by color.
        if (backgroundViews == null || backgroundViews.size() <= 0) {
            AppLogger.error(TAG, "setCoverColor--->graphicSlotViews==null!");
            return;
        }
        if(getWDPage() == null)
        {
            AppLogger.error(TAG,"setCoverColor: page is null");
            return;
        }
        for (Map.Entry<String, ImageView> entry : backgroundViews.entrySet()) {
            RasterElement rasterEle = getGraphicSlotBySlotName(entry.getKey());
            if(rasterEle == null || entry.getValue() == null) continue;
            entry.getValue().setScaleType(ImageView.ScaleType.FIT_XY); // use drawble tint
            if(rasterEle.isRasterElement()) // 使用backgroundColor
            {
                int _color = color; // 默认使用cover color
                if (getWDPage().shouldDetectColorForRaster())
                {
                    if (TextUtils.isEmpty(getWDPage().getRasterColorForNoCaptionTemplate())) continue;
                    _color = DeviceUtils.colorWithHexString(getWDPage().getRasterColorForNoCaptionTemplate());
                }
                else
                {
                        String bgColorHex = getWDPage().getRasterElementColorByRasterKeyConsiderCaptionColor(rasterEle.text);
                        if(!TextUtils.isEmpty(bgColorHex)) // 没有强制使用color的
                        {
                            _color = DeviceUtils.colorWithHexString(bgColorHex);
                        }
                }
                Drawable wrappedDrawable = entry.getValue().getDrawable();
                if (wrappedDrawable != null) {
                    Drawable drawableCompat = DrawableCompat.wrap(wrappedDrawable);
                    DrawableCompat.setTint(drawableCompat, _color);
                    drawableCompat.invalidateSelf();
                    entry.getValue().setImageDrawable(drawableCompat);
                }
            }
            else if(rasterEle.isShowOriginal()) // 不能调整颜色
            {
                entry.getValue().clearColorFilter();
            }
            else
            {
                Drawable wrappedDrawable = entry.getValue().getDrawable();
                if (wrappedDrawable != null) {
                    Drawable drawableCompat = DrawableCompat.unwrap(wrappedDrawable);
                    drawableCompat.invalidateSelf();
                    entry.getValue().setImageDrawable(drawableCompat);
                }
                entry.getValue().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
        }
    }


    /**
     * Composes the pattern into one graphic slot. It crops the pattern to the element's page
     * fraction, draws it at page scale and multiplies the graphic bitmap over it. Elements
     * starting off the page are then shifted back by the off-page part. The result is dropped if
     * the page's pattern changed meanwhile.
     */
    private void loadPngBackground(final WDPage mPage, final String pngFileUrl, final Bitmap maskBmp, final RasterElement pEle, final ImageView pImg)
    {
        loadImageScaled(pngFileUrl, pImg, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                onPhotoLoadComplete(pEle.text);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if(loadedImage == null) {
                    onPhotoLoadComplete(pEle.text);
                    return;
                }
                if(!TextUtils.equals(pngFileUrl, mPage.getPatternFile()))
                {
                    AppLogger.error(TAG,"onLoadingComplete: pageview png loaded too late");
                    return;
                }
                // u/v 值不能越界。
                float tmpU = pEle.left < 0 ? 0 : pEle.left;
                float tmpV = pEle.top < 0 ? 0 : pEle.top;
                // The fraction is clamped to the pattern's edges. Left 0.1 and width 0.5 on a 2000
                // px pattern crop 1000 px from x 200; on an 800 px page they are drawn 400 px
                // wide.
                float tmpW = ((tmpU + pEle.width) > 1) ? (1 - tmpU) : pEle.width;
                float tmpH = ((tmpV + pEle.height) > 1) ? (1 - tmpV) : pEle.height;

                int x1 = DeviceUtils.mathRound2Int(loadedImage.getWidth() * tmpU);
                int y1 = DeviceUtils.mathRound2Int(loadedImage.getHeight() * tmpV);
                int width = DeviceUtils.mathRound2Int(loadedImage.getWidth() * tmpW);
                int height = DeviceUtils.mathRound2Int(loadedImage.getHeight() * tmpH);
                if(x1 < 0 || y1 < 0 || width <= 0 || height <= 0) return;
                Bitmap cbmp = Bitmap.createBitmap(loadedImage, x1, y1, width, height);
                width = DeviceUtils.mathRound2Int(pageWidth * tmpW);
                height = DeviceUtils.mathRound2Int(pageHeight * tmpH);
                if(width <= 0 || height <= 0) return;
                Bitmap tempBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(tempBmp);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                PorterDuffXfermode xFermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
                canvas.drawColor(Color.TRANSPARENT); // 要在使用paint之前
                int saveFlags = Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG;
                int saveCount = canvas.saveLayer(new RectF(0.0f, 0.0f, width, height), paint, saveFlags);
                canvas.drawBitmap(cbmp, null, new RectF(0.0f, 0.0f, width, height), paint);
                paint.setXfermode(xFermode);
                canvas.drawBitmap(maskBmp, null, new RectF(0.0f, 0.0f, width, height), paint);
                paint.setXfermode(null); // param could be Null.
                canvas.restoreToCount(saveCount);
                pImg.setImageBitmap(tempBmp);
                if (pEle.left < 0 || pEle.top < 0) { // offset the image by the negative part
                    pImg.setScaleType(ImageView.ScaleType.MATRIX);
                    Matrix matrix = pImg.getImageMatrix();
                    matrix.reset();
                    if (pEle.left < 0) {
                        matrix.postTranslate(-pageWidth * pEle.left, 0); // translation is 负的方向
                    }
                    if (pEle.top < 0) {
                        matrix.postTranslate(0, -pageHeight * pEle.top); // translation is 负的方向
                    }
                    pImg.setImageMatrix(matrix);
                } else {
                    pImg.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                pImg.clearColorFilter();
                onPhotoLoadComplete(pEle.text);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                AppLogger.debug(TAG, "  setPngBgDrawable   onLoadingCancelled: ");
            }
        }, pEle.useHighResImage());
    }

    /* === Caption operations begin     ===*/
    /**
     * Get captionSlot by slotName.
     *
     * @param slotName Slot name.
     * @return captionSlot.
     */
    public CaptionSlot getCaptionSlotBySlotName(String slotName)
    {
        if (TextUtils.isEmpty(slotName))
        {
            AppLogger.error(TAG, "getCaptionSlotBySlotName--->slotName = null!");
            return null;
        }
        LayoutTemplate lt = page.getLayoutTemplate();
        if (lt != null)
        {
            ArrayList<CaptionSlot> arrSlots = lt.getLayoutTemplateCaptionSlots(page.getLayout());
            if (arrSlots != null)
            {
                for (CaptionSlot slot : arrSlots)
                {
                    // Names are compared with case, unlike the photo slot lookups.
                    if (slot.imagePath.equals(slotName))
                    {
                        return slot;
                    }
                }
            }
        }
        return null;
    }


    /* === Caption operations end ===*/
    protected CaptionTextLayout.FitResult refreshCaptionContentAndFontSize(CaptionSlot slot, TextView editText) {
        // Fits the caption text currently shown in the view into the slot box, with screen size as
        // the outer bound; front covers use a fixed font size.
        if (slot == null || editText == null) {
            AppLogger.error(TAG, "refreshCaptionFontSize--->slot==null || editText==null!");
            return null;
        }
        if(captionEditor == null) {
            captionEditor = new CaptionTextLayout();
        }
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        captionEditor.slotKey = slot.imagePath;
        captionEditor.pageView = this;
        captionEditor.page = getWDPage();
        captionEditor.textContent = editText.getText()==null ? "" : editText.getText().toString();
        captionEditor.fixedFontSize = (page.getPageType() == WDPage.PageType.CoverFront);
        captionEditor.textBox = new RectF(0, 0, (slot.width * pageWidth), (slot.height * pageHeight));
        captionEditor.pageBounds = new RectF(0, 0, screenWidth, screenHeight);
        captionEditor.needsRelayout = false;
        return captionEditor.run();
    }


    /**
     * 计算social caption的fontSize已经缩放比例
     */
    protected CaptionTextLayout.SocialFontParams refreshSocialCaptionContentAndFontSize(CaptionSlot slot, TextView editText)
    {
        // Same setup as refreshCaptionContentAndFontSize but bounded by the screen baseline size.
        // Comments get multi-line parameters and other social captions single-line ones.
        if (slot == null || editText == null) {
            AppLogger.error(TAG, "refreshSocialCaptionContentAndFontSize--->slot==null || editText==null!");
            return null;
        }
        if(captionEditor == null)
        {
            captionEditor = new CaptionTextLayout();
        }
        SizeF screenBaseLineSize = CaptionTextLayout.getScreenBaseLineSize(getContext());

        captionEditor.slotKey = slot.imagePath;
        captionEditor.pageView = this;
        captionEditor.page = getWDPage();
        captionEditor.textContent = editText.getText()==null ? "" : editText.getText().toString();
        captionEditor.fixedFontSize = (page.getPageType() == WDPage.PageType.CoverFront);
        captionEditor.textBox = new RectF(0, 0, (slot.width * pageWidth), (slot.height * pageHeight));
        captionEditor.pageBounds = new RectF(0,0,screenBaseLineSize.getWidth(),screenBaseLineSize.getHeight());
        captionEditor.needsRelayout = false;
        return captionEditor.getSocialFontParam(slot.captionType == CaptionSlot.CaptionType.Comments);
    }

 
 /**
  * For cover templates whose layout overlaps the photo, samples a colour from the background under
  * the first caption slot's text area and applies it to every caption. When the area cannot be
  * found, the first colour listed for the page background is used. Both paths refresh the view;
  * errors are only printed.
  */
 public static void getProperCaptionColorForCover(Bitmap bgBitmap, WDPageView pageView, WDPage page){
  if(page == null){
   return;
  }
  
  LayoutTemplate template = page.getLayoutTemplate();
  boolean isLayoutOverlap = template.isLayoutOverlap();
  if(!isLayoutOverlap){
   return;
  }
   
  //如果page有文字框slot,则检测其在背景图位置上的颜色
  try{
   ArrayList<CaptionSlot> captionSlotList = template.getLayoutTemplateCaptionSlots( page.getLayout());
   if(captionSlotList != null && captionSlotList.size() > 0){
    CaptionSlot captionSlot = captionSlotList.get(0);
    RectF re = page.findTextAreaOnPhoto(bgBitmap.getWidth(), bgBitmap.getHeight(), captionSlot);
    if(re != null){
     Rect rect = new Rect((int) (bgBitmap.getWidth() * re.left),//left 
       (int) (bgBitmap.getHeight() * re.top),//top 
       (int) (bgBitmap.getWidth() * re.right),//right 
       (int) (bgBitmap.getHeight() * re.bottom)//bottom 
       );
     // The sampled rectangle must lie within the bitmap.
     if(rect.bottom <= bgBitmap.getHeight() && rect.right <= bgBitmap.getWidth()){
      int colorInt = WrendaCommonUtils.getTextColorOnImage(bgBitmap, rect);
  
      for (CaptionSlot slot : captionSlotList) {
       WDCaption caption = page.getCaption(slot.imagePath);
       if (null != caption) {
        try {
         caption.setColor(DeviceUtils.hexStringForColor(colorInt));
        } catch (JSONException e) {
         e.printStackTrace();
        }
       }
      }
      pageView.refresh();
     }
    }else{
     if(PhotoBookManager.getInstance().getCurrentPhotoBook() != null){
      int[] checkColorsArray = DeveloperPreferences.getCatptionColors(DeviceUtils.hexStringForColor(page.getBgColor()));
      for (CaptionSlot slot : captionSlotList) {
       WDCaption caption = page.getCaption(slot.imagePath);
       if (null != caption) {
        try {
         caption.setColor(DeviceUtils.hexStringForColor(checkColorsArray[0]));
        } catch (JSONException e) {
         e.printStackTrace();
        }
       }
      }
      pageView.refresh();
     }
    }
   }
  }catch(Exception ee){
   ee.printStackTrace();
  }
 }

 
 /**
  * Description: raster color of no caption cover
  */
 public static void getProperRasterColorForCoverPage(Bitmap bgBitmap, WDPageView pageView, WDPage page){
  // When the page wants a detected raster colour, samples the bitmap under the first raster
  // element and stores that colour on the page and on every caption, then refreshes the view.
  if(page == null){
   return;
  }
  
  LayoutTemplate template = page.getLayoutTemplate();
  if(page == null || !page.shouldDetectColorForRaster()){
   AppLogger.e(TAG, "getProperRasterColorForCoverPage: no need detect");
   return;
  }
   
  List rasterElementList  = template.getRasterElementWithLayoutMode( page.getLayout());
  if(rasterElementList != null && rasterElementList.size() > 0){
   int bmpW = bgBitmap.getWidth();
   int bmpH = bgBitmap.getHeight();
   RasterArea rdElement = (RasterArea) rasterElementList.get(0);
   RectF re = page.findTextAreaOnPhoto(bmpW, bmpH, rdElement);
   if(re != null){
    Rect rect = new Rect((int) (bgBitmap.getWidth() * re.left),//left 
      (int) (bgBitmap.getHeight() * re.top),//top 
      (int) (bgBitmap.getWidth() * re.right),//right 
      (int) (bgBitmap.getHeight() * re.bottom)//bottom 
      );
    if(rect.bottom <= bgBitmap.getHeight() && rect.right <= bgBitmap.getWidth()){
     int colorInt = WrendaCommonUtils.getTextColorOnImage(bgBitmap, rect);
     page.setRasterColorForNoCaptionTemplate(colorInt);
     try{
      String colorStr = DeviceUtils.hexStringForColor(colorInt);
      if(!TextUtils.isEmpty(page.getRasterColorForNoCaptionTemplate())){
       List<WDCaption> captionList = page.getAllCaptions();
       if(captionList != null){
        for(int i = 0; i < captionList.size(); i++){
         WDCaption caption = captionList.get(i);
         caption.setColor(colorStr);
        }
       }
      }
     }catch(Exception ee){
      
     }
     pageView.refresh();
    }
   }
  }
 }

 
 /**
  * Copies fit_init from the photo's edit info into the helper; a photo without edit info leaves
  * the helper unchanged.
  */
 public void updatePhotoEditHelperFitInit(PhotoSlot slot, WDPhoto photoSkuElement, WDPageEditHelper photoEditHelper){
  if(slot == null){
   AppLogger.e(TAG, "setWDPhotoFitInit--->photoSlot==null!");
   return;
  }
  
  if(photoEditHelper == null){
   AppLogger.e(TAG, "setWDPhotoFitInit--->photoEditHelper==null!");
   return;
  }
  
  if(photoSkuElement != null && photoSkuElement.getEditInfo() != null){
   photoEditHelper.setFitInit(photoSkuElement.getEditInfo().fit_init);
  }
 }

 
 /**
  * Places a text wrap box keyed by its title. A new box is filled with the subtitle parsed as a
  * colour, or white; later refreshes only move it, so its colour is set once.
  */
 protected void refreshTextWrap(SlotInfo ri){
  if(ri == null){
   AppLogger.e(TAG, "refreshTextWrap: textWrapSlot == null");
   return;
  }

  ImageView wrapView = this.textWrapViews.get(ri.title);
  LayoutParams wrapViewLayoutParams = new LayoutParams(DeviceUtils.mathRound2Int(pageWidth * ri.width),
    DeviceUtils.mathRound2Int(pageHeight * ri.height));
  wrapViewLayoutParams.leftMargin = DeviceUtils.mathRound2Int(pageWidth * ri.left);
  wrapViewLayoutParams.topMargin = DeviceUtils.mathRound2Int(pageHeight * ri.top);

  if (wrapView != null) {
   updateViewLayout(wrapView, wrapViewLayoutParams);
  } else {
   wrapView = new ImageView(this.getContext());
   wrapView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
   wrapView.setBackgroundResource(R.drawable.social_border_rectangle);
   GradientDrawable gd = (GradientDrawable) wrapView.getBackground();
   if (gd != null) {
    gd.setColor( ri.subtitle == null ? Color.WHITE : Color.parseColor(ri.subtitle));
   }
   this.addView(wrapView, wrapViewLayoutParams);
   textWrapViews.put(ri.title, wrapView);
  }
 }


 protected void refreshLine(CropRect ri){
  if(ri == null){
   AppLogger.e(TAG, "refreshLine--->lineSlot==null!");
   return;
  }

  // Width comes from the horizontal span between x and the end x (kept in width), and the line
  // is always 1 dp tall. The colour is kept in sourceId.
  // Views are keyed by label.
  ImageView lineView = this.lineViews.get(ri.label);
  LayoutParams lineViewLayoutParams = new LayoutParams(
    (int) (pageWidth * Math.abs(ri.width - ri.x)),
    DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),1f));
  lineViewLayoutParams.leftMargin = (int) (pageWidth * ri.x);
  lineViewLayoutParams.topMargin = (int) (pageHeight * ri.y);

  if (lineView != null) {
   updateViewLayout(lineView, lineViewLayoutParams);
   lineView.bringToFront();
  } else {
   Context context = getContext();
   lineView = new ImageView(context);
   lineView.setScaleType(ImageView.ScaleType.FIT_XY);
   lineView.setBackgroundColor(Color.parseColor(ri.sourceId));
   this.addView(lineView, lineViewLayoutParams);
   this.lineViews.put(ri.label, lineView);
  }

  // Shown only when the page has at least one photo; refreshLineSlotVisibility may change this
  // afterwards for social templates.
  if (page.getAllPhotos() != null && !page.getAllPhotos().isEmpty()) {
   lineView.setVisibility(VISIBLE);

  } else {
   lineView.setVisibility(GONE);
  }
 }

 
 @SuppressWarnings("deprecation")
 public int addDrawableForSocialCaption(TextView textView, CaptionSlot captionSlot){
  if(textView == null || captionSlot == null){
   AppLogger.e(TAG, "addDrawableForSocialCaption--->textView==null || captionSlot==null!");
   return 0;
  }

  Drawable drawable = null;
  WDCaption caption = page.getCaption(captionSlot.imagePath);

  // Likes get an icon only for non-empty text that does not start with "0 ", and only when the
  // referenced photo comes from Source.Facebook or Source.Instagram. Locations get one for any
  // non-empty text.
  if (captionSlot.captionType == CaptionSlot.CaptionType.Like) {
   if (caption != null && !TextUtils.isEmpty(caption.getContent()) && !caption.getContent().startsWith("0 ")) {
    WDPhoto wdPhotoSkuElement = page.getPhoto(captionSlot.ref);
    if (wdPhotoSkuElement != null) {
     CartItem wdPhotoSku = wdPhotoSkuElement.getSelectedPhoto();
     if (wdPhotoSku != null) {
      if (wdPhotoSku.getSource() == Source.Facebook) {
       drawable = this.getResources().getDrawable(R.drawable.icon_fb_good);
      }else if(wdPhotoSku.getSource() == Source.Instagram){
       drawable = this.getResources().getDrawable(R.drawable.icon_ig_good);
      }
     }
    }
   }
  } else if (captionSlot.captionType == CaptionSlot.CaptionType.Location) {
   if (caption != null && !TextUtils.isEmpty(caption.getContent())) {
    drawable = this.getResources().getDrawable(R.drawable.icon_location);
   }
  }

  if(drawable != null){
   LayoutParams textViewLayoutParams = getLayoutParamsBySlot(captionSlot);
   int w = textViewLayoutParams.width;
   int h = textViewLayoutParams.height;
   int width = drawable.getMinimumWidth();
   int height = drawable.getMinimumHeight();
   // A 48 px icon in a 40 px caption becomes 40 by 40; in a 60 px caption it stays 48 px with its
   // top at 6.
   float ratio = width * 1f / height;
   // Fit the icon into the caption height, centering it vertically when smaller
   if (h <= height) {
    drawable.setBounds(0, 0, (int) (h * ratio), h);
   } else {
    int top = (h - height) / 2;
    drawable.setBounds(0, top, width, top + height);
   }
   textView.setCompoundDrawables(drawable, null, null, null);

   // The caption height is returned when an icon was set, and 0 otherwise.
   return textViewLayoutParams.height;
  } else {
   return 0;
  }
 }


 public void clearAllCaptionViews() {
  // Only the maps are cleared; the views stay attached, so internalRefresh no longer sees or
  // removes them.
  if (this.captionViews != null) {
   this.captionViews.clear();
   if (captionContainersEnabled) {
    captionContainers.clear();
   }
  }
 }


 protected boolean isLandScape() {
  // Compares the default display's width and height; false without a window manager.
  if (windowManager != null) {
   return windowManager.getDefaultDisplay().getWidth() > windowManager.getDefaultDisplay()
     .getHeight();
  } else {
   return false;
  }
 }

 
 
 /**
  * When the top caption is emoji only and the bottom caption has text, the bottom caption view is
  * moved down by 1.25% of the page height on top of its padded frame; on a 1200 px page that is 15
  * px.
  */
 protected void checkCoverCaptionPosition(){
  LayoutTemplate template = page.getLayoutTemplate();
  ArrayList<CaptionSlot> captionSlotList = template.getLayoutTemplateCaptionSlots(page.getLayout());
  if(captionSlotList != null && captionSlotList.size() > 0){
   boolean shouldAdjustTopCaptionPos = false;
   CaptionSlot cptSlotTop = template.getTopCaption( page.getLayout());
   CaptionSlot cptSlotBottom = template.getBottomCaption( page.getLayout());
   try {
    WDCaption captionTop = page.getCaption(cptSlotTop.imagePath);
    WDCaption captionBottom = page.getCaption(cptSlotBottom.imagePath);
    String topCaptionText = captionTop.getContent();
    String bottomCaptionText = captionBottom.getContent();
    if(!TextUtils.isEmpty(topCaptionText) && DeviceUtils.isEmojiString(topCaptionText) 
      && !TextUtils.isEmpty(bottomCaptionText)){
     shouldAdjustTopCaptionPos = true;
    }
   } catch (Exception e) {
    e.printStackTrace();
   }
   
   // An emoji-only top caption shifts and enlarges the bottom caption view
   if(shouldAdjustTopCaptionPos){
    TextView bottomTextView = captionViews.get(cptSlotBottom.imagePath);
    LayoutParams lpTextBottom = getLayoutParamsBySlot(cptSlotBottom);
    lpTextBottom.leftMargin -= captionPadding;
    lpTextBottom.topMargin = (int) (lpTextBottom.topMargin - captionPadding + pageHeight * 0.0125f);
    
    lpTextBottom.width += captionPadding * 2;
    lpTextBottom.height += captionPadding * 2;
    if(bottomTextView != null){
     updateViewLayout(bottomTextView, lpTextBottom);
    }
   }
  }
 }

 
	/**
	 * 获取合适的预览大小
	 */
	private ImageSize getProperImageSize(){
		// Multi-preview pages with three or more slots decode photos at 250 px, others at 400 px.
		if (options != null && options.isMultiPreviewMode() && page.getPhotoSlotList() != null && page.getPhotoSlotList().size() >= 3) {
			return new ImageSize(250, 250);
		}
		return new ImageSize(400, 400);
	}

 

@Deprecated
 protected void setPhotoScaleOption(WDPageEditHelper helper){
 }

 
 public void setPageMode(int pageMode) {
 }

	
	/**
	 * Display options for init. By default the foil and the front-cover foreground show, while
	 * warning buttons, add icons, gray backgrounds, multi-preview sizing and spine mode are off.
	 */
	public static class PageViewListener {
		
		private boolean needShowFoil = true;
		private boolean multiPreviewMode = false;
		private boolean needShowWarnBtn = false;
		private boolean needShowAdd = false;
		private boolean needGrayPhotoSlotBg = false;
		private boolean spineView = false;
		private boolean needShowForeground = true;
		private boolean needShowFrame = false;
		
		public boolean isNeedShowFoil() {
			return needShowFoil;
		}

		public void setNeedShowFoil(boolean needShowFoil) {
			this.needShowFoil = needShowFoil;
		}
		
		public boolean isMultiPreviewMode() {
			return multiPreviewMode;
		}

		public void setMultiPreviewMode(boolean multiPreviewMode) {
			this.multiPreviewMode = multiPreviewMode;
		}

		public boolean isNeedShowWarnBtn() {
			return needShowWarnBtn;
		}

		public boolean isNeedShowAdd() {
			return needShowAdd;
		}

		public void setNeedShowAdd(boolean needShowAdd) {
			this.needShowAdd = needShowAdd;
		}

		public boolean isNeedGrayPhotoSlotBg() {
			return needGrayPhotoSlotBg;
		}

		public boolean isSpineView() {
			return spineView;
		}

		public void setSpineView(boolean spineView) {
			this.spineView = spineView;
		}

		public boolean isNeedShowForeground() {
			return needShowForeground;
		}

		public void setNeedShowForeground(boolean needShowForeground) {
			this.needShowForeground = needShowForeground;
		}
		
	}
}
