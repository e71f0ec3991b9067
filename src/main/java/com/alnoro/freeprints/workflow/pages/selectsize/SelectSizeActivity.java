/*
 * Runs the print-size screen: a ViewPager shows one page per shopping-cart photo, a sizes bar
 * picks sizes and quantities, and a subtotal bar prices the cart. The cart singleton is the shared
 * state, and currentItem mirrors the pager position, so page callbacks must update it before bars,
 * arrows and previews refresh. Pages come from SizePagerAdapter and SizeItemHolder, which load the
 * photo and pass it to setupNormalBox or setupEaselBox; layoutSizeBox then picks the single, easel
 * or four-up wallet layout. Quantity changes from the picker or the editor enter setItemQuantity,
 * may prompt to apply to all photos, and finish in applyQuantityChange.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.ShoppingCart.CartItem;
import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.freeprints.tools.NoScrollRecyclerView;
import com.alnoro.freeprints.workflow.pages.edit.EditorActivity;
import com.alnoro.freeprints.workflow.pages.edit.FitFillPhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.home.OverlayInfoDialog;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ItemNewSizeListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.SizeTypeManager.SizeTypeDescription;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.BitmapObject;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.ImageMeta;
import com.zalrolix.wrenda.helper.ThreeDSecureHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The overridden addItemNewSize and setItemQuantity both end in setItemQuantity, so picker results
 * and editor results follow one path; showEaselHelp and showWalletHelp are the other overrides.
 */
public class SelectSizeActivity extends FBYActivity
    implements HelpHost, QuantityListener, ItemNewSizeListener
{

	private static final String TAG = "SelectSizeActivity";
    private FrameLayout tutorialLayout;
    private FitXBottomView tutorialView;
    /**
     * Window-coordinate centre of each size label visible on one screen, indexed by slot counted
     * from the first visible size. Entries start as [x, y] pairs and are replaced by [x, y,
     * halfWidth] once labels lay out; the tutorial cycle places its icons at these slots.
     */
    private int tutorialPositions[][];
    private DeskRootView rootView;
    /**
     * Holds the most recent subtotal info dialog; showOverlayInfo replaces it on each tap of the
     * info icon.
     */
    private PromoOverlayDialog overlayInfoDialog;

    DisplayImageOptions displayOptions;
    DisplayImageOptions thumbnailDisplayOptions;
    /**
     * Square target of screen-width pixels on each side, passed to every page's image load so the
     * decoded bitmap is sampled down to about screen size.
     */
    ImageSize imageSize;
    /**
     * Time of the previous tap on a page's size box; handleClick compares each new tap against it.
     */
    private long lastClickTime;
    /**
     * True when the latest tap came within 250 ms of the one before; the delayed single-tap
     * handler and the size box click listener both read it.
     */
    private boolean doubleClickDetected;
    private ViewPager pager;
    private SizePagerAdapter pagerAdapter;
    private SizesBarsManager sizesBarsManager;
    /**
     * Box margin of 32 dp in pixels, passed to setupNormalBox and setupEaselBox as marginW and
     * subtracted twice from the pager size in positionSubtitleBar.
     */
    private int sizeBoxMargin;
    /**
     * Box padding of 1 dp in pixels, passed as marginH and also subtracted twice in
     * positionSubtitleBar.
     */
    private int sizeBoxPadding;
    private MenuItem cartMenuItem;
    private ImageButton realleftArrowButton;
    private ImageButton realrightArrowButton;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Starting bar position handed to the sizes bars manager; onCreate resets it to 0 before init.
     */
    private int barPosition = 0;
    /**
     * Index of the cart item on the visible page. It is written by page callbacks, deletes, resume
     * and result handling, and read by nearly every refresh, so it must be updated before those
     * run; setCurrentItem can leave it at -1 on an empty cart.
     */
    public int currentItem = 0;
    /**
     * Shared by all pages: a single tap on any page toggles it, and each page created later copies
     * it, so the edit and delete buttons stay consistently shown or hidden across pages.
     */
    private boolean editDeleteVisible = true;
    /**
     * Created with the activity; onCreate gives it this activity before the cart button can show
     * it.
     */
    private LowResolutionWarnDialog lowResWarnDialog = new LowResolutionWarnDialog();
    /**
     * Created lazily in onResume; CheckQuantityAlertDlg shows it only once it exists.
     */
    private SelectSizeDialog noQuantityDialog = null;
    /**
     * Print count from the last updateSubtotal pass.
     */
    private int totalQuantity = 0;
    Typeface mediumTypeface = null;
    Typeface lightTypeface = null;
    Typeface regularTypeface = null;
    /**
     * Gutter between wallet cells in pixels; layoutSizeBox recomputes it from the fitted box size
     * each time a wallet layout is built.
     */
    int walletItemSpacing = 0;
    /**
     * Constructed with the initial gutter of 0; layoutSizeBox pushes the recomputed gutter into
     * this single instance before attaching it again.
     */
    private final SpaceItemDecoration spaceDecoration = new SpaceItemDecoration(walletItemSpacing);
    /**
     * Index of the first size whose tutorial icon is shown; advanced by the repeating task and
     * read by layout callbacks, which is why it is atomic.
     */
    private AtomicInteger tutorialCycle = new AtomicInteger(0);
    /**
     * showTutorial builds the overlay only while this is true; tapping the overlay sets it to
     * false.
     */
    private boolean isTutorialShown = false;

    @Override
    protected void release()
    {
    }

    public int getCurrentItem()
    {
        return currentItem;
    }

    /**
     * Clamps only the upper end: with 3 items, 7 becomes 2, and with an empty cart the result is
     * -1. Negative input is stored unchanged, and any failure reading the cart falls back to 0.
     */
    public void setCurrentItem(int item)
    {
        try
        {
            List<ShoppingCart.CartItem> items = ShoppingCart.getInstance().getItems();
            if (item >= items.size())
                currentItem = items.size() - 1;
            else
                currentItem = item;
        }
        catch (Exception e)
        {
            currentItem = 0;
        }
    }

    /**
     * Clamps both ends before reading, so 7 with 3 items gives item 2 and -4 gives item 0. With an
     * empty cart the clamp lands on 0, get throws, and null is returned, so callers must accept
     * null.
     */
    public ShoppingCart.CartItem getCartItem(int item)
    {
        ShoppingCart.CartItem cartItem = null;
        try
        {
            List<ShoppingCart.CartItem> items = ShoppingCart.getInstance().getItems();
            if (item >= items.size())
                item = items.size() - 1;
            if (item < 0)
                item = 0;
            cartItem = items.get(item);
        }
        catch (Exception e)
        {
        }
        return cartItem;
    }

    private SizesViewBar currentSizesBar()
    {
        return sizesBarsManager.getCurrentSizesBar();
    }

    /**
     * Asks the manager to show the bar that fits currentItem; call it after currentItem changes
     * and before currentSizesBar is used for that item.
     */
    private void updateSizesBarsVisibility()
    {
        sizesBarsManager.setSizesBarsVisibility(this, currentItem);
    }

    /**
     * Setup order matters here: the sizes bar manager must exist before anything calls
     * currentSizesBar, the display options and imageSize must exist before checkCartItemsSizes
     * rebuilds the pager, and the arrow buttons must be found before updateArrowVisibility runs.
     */
    @Override
    @SuppressLint({"NewApi", "UseSparseArrays"})
    public void onCreate(Bundle savedInstanceState)
    {
        CountryManager.sharedManager().RetainCurrentAppLanguage();
        super.onCreate(savedInstanceState);
		PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
        AorBTestHelper.sharedInstance().checkRunningExperiments();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        float dpWidth = (float) PurpleRainApp.getLastInstance().getTabletScreenSize();
        int width = Math.round(dpWidth);
        lightTypeface = FontHelper.getInstance().getTypeface(this, FontHelper.FONT_TYPE.ROBOTO_LIGHT);
        mediumTypeface = FontHelper.getInstance().getTypeface(this, FontHelper.FONT_TYPE.ROBOTO_MEDIUM);
        regularTypeface = FontHelper.getInstance().getTypeface(this, FontHelper.FONT_TYPE.ROBOTO_REGULAR);
        setContentView(R.layout.selectsize_activity);
        // On API 18 only, the window's decor view is switched to no layer type; a failure is
        // logged and creation continues.
        if (android.os.Build.VERSION.SDK_INT == 18) {
        	try {
        		this.getWindow().getDecorView().setLayerType(View.LAYER_TYPE_NONE, null);
        	}
        	catch(Exception e) {
        		AppLogger.e(SelectSizeActivity.class.getSimpleName(), "turn off hardware acceleration failed!");
        	}
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }
        barPosition = 0;
        LinearLayout barLayout = (LinearLayout)findViewById(R.id.sizesBar_layout);
        sizesBarsManager = new SizesBarsManager();
        // The manager is created and initialised here because every later call to currentSizesBar
        // reads from it.
        sizesBarsManager.init(this, barLayout, barPosition);
        updateSizesBarsVisibility();
        // At density 2.0 these give a 64 px margin and 2 px padding; the int cast truncates, so
        // density 1.5 yields 48 and 1.
        sizeBoxMargin = (int)(metrics.density * 32F);
        sizeBoxPadding = (int)(metrics.density * 1.0F);
        // Full-size page images: cached in memory and on disk, decoded as RGB_565 with
        // power-of-two sampling and EXIF orientation applied.
        displayOptions = (new DisplayImageOptions.Builder()).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).considerExifParams(true).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(android.graphics.Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
        // Same as displayOptions but without disk caching; used for file: URIs, which are local
        // already.
        thumbnailDisplayOptions = (new DisplayImageOptions.Builder()).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).considerExifParams(true).cacheInMemory(true).cacheOnDisk(false).bitmapConfig(android.graphics.Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        imageSize = new ImageSize(dm.widthPixels, dm.widthPixels);
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int i)
            {
            }

            @Override
            public void onPageScrolled(int i, float f, int j)
            {
                // Called repeatedly while dragging with the leftmost visible page index, so the
                // page counter and currentItem follow the drag before onPageSelected settles on a
                // page.
                updatePageOfText(i);
            }

            @Override
            public void onPageSelected(int i)
            {
                // currentItem is updated and clamped first because every refresh below reads it:
                // bar visibility, title, arrows, the preview image and the tab titles for the
                // newly shown cart item.
                List<ShoppingCart.CartItem> cartItems = ShoppingCart.getInstance().getItems();
                currentItem = i;
                if (i >= cartItems.size())
                    currentItem = cartItems.size() - 1;
                updateSizesBarsVisibility();
                updateTitleText();
                updateArrowVisibility();
                updateCurentImageView(true);
                (currentSizesBar()).updateTabTitle(getCartItem(currentItem));
            }

        });
        // Runs once after the first layout, when the pager has a measured size that
        // positionSubtitleBar can use; the listener removes itself so later layouts do not repeat
        // it.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout()
            {
                // Guards against a layout callback arriving after the pager reference is gone.
                if (pager == null)
                    return;
                pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                positionSubtitleBar();
            }

        });
        // The real* buttons are only shown or hidden by updateArrowVisibility; clicks go to the
        // separate leftButton and rightButton wired below.
        realleftArrowButton = (ImageButton)findViewById(R.id.realLeftButton);
        realrightArrowButton = (ImageButton)findViewById(R.id.realRightButton);
        ((ImageButton)findViewById(R.id.leftButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                previousItem();
            }

        });
        ((ImageButton)findViewById(R.id.rightButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                nextItem();
            }

        });
        // Fills a default size for items without one and builds the pager, so the title, subtotal
        // and tab titles below read a populated bar and cart.
        checkCartItemsSizes();
        updateTitleText();
        updateSubtotal();
        (currentSizesBar()).updateTabTitle(getCartItem(currentItem));
        initThreeDSecure();
        if (lowResWarnDialog != null)
            lowResWarnDialog.activity = this;
        // Builds the tutorial overlay and starts its icon cycle; the size-change observer below
        // only re-lays it out without starting a second cycle.
        showTutorial(true, true);
        rootView = (DeskRootView)this.findViewById(R.id.root);
        rootView.setSizeChangedObserver(new DeskRootView.SizeChangedObserver() {

            @Override
            public void onSizeChanged(int w, int h, int ow, int oh) {
                AppLogger.d(TAG, "onSizeChanged:");
                // Re-lays out the overlay after the root changes size with startCycle false, so no
                // second scheduler is started, while storeCenters true re-records the label
                // centres for the new layout.
                showTutorial(false, true);
            }
        });
        // Both screen views are reported on each creation.
        TrackerHelper.sendView(this, "and_select_size");
        TrackerHelper.sendView(this, "com_select_size");
    }

    /**
     * Builds or re-lays out a full-screen overlay: a background image chosen by device type and
     * downsampled to screen width, copies of the sizes bar arrows, and a numbered icon over each
     * size label. With startCycle, a repeating task shows one screenful of icons at a time; with
     * storeCenters, label centres are recorded into tutorialPositions for the cycle to use.
     */
    @SuppressLint("NewApi")
    private void showTutorial(final boolean startCycle, final boolean storeCenters)
    {
        // The overlay is built only while isTutorialShown is true; otherwise this logs and
        // returns.
        if (!isTutorialShown)
        {
            AppLogger.e(TAG, "initTutorial: tutorial has been showed");
            return;
        } else
        {
            final ImageView tutorialImages[];
            // -1 and -1 are MATCH_PARENT for both sides, so the overlay covers the whole content
            // area.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            // The overlay and its background view are created once and reused; later calls only
            // re-apply the layout params.
            if (tutorialLayout == null)
            {
                tutorialLayout = new FrameLayout(this);
                tutorialLayout.setTag("tutorial");
                tutorialLayout.setBackgroundResource(R.color.tutorial_bg);
                addContentView(tutorialLayout, layoutParams);
            } else
            {
                tutorialLayout.setLayoutParams(layoutParams);
            }
            if (tutorialView == null)
            {
                tutorialView = new FitXBottomView(this);
                int resId = R.drawable.tutorial_phone;
                if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4)
                {
                    resId = R.drawable.tutorial_pad;
                }
                else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                	resId = R.drawable.tutorial_bg_s8;
                }
                float screenWidth = DeviceUtils.getScreenWidth(this);
                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                boundsOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), resId, boundsOptions);
                // Sampling uses whole factors: a 2160 px wide image on a 1080 px screen gets
                // inSampleSize 2, while a 1500 px image rounds 1.39 down to 1 and is decoded at
                // full size.
                if ((float)boundsOptions.outWidth > screenWidth)
                    boundsOptions.inSampleSize = Math.round((float)boundsOptions.outWidth / screenWidth);
                boundsOptions.inJustDecodeBounds = false;
                Bitmap src = BitmapFactory.decodeResource(getResources(), resId, boundsOptions);
                tutorialView.setImageBitmap(src);
                tutorialLayout.addView(tutorialView, layoutParams);
            } else
            {
                tutorialLayout.updateViewLayout(tutorialView, layoutParams);
            }
            // Arrow copies are placed first so they sit under the size icons added later in the
            // same overlay.
            initTutorialArrow(currentSizesBar().getLeftArrow(), tutorialLayout, true);
            initTutorialArrow(currentSizesBar().getRightArrow(), tutorialLayout, false);
            View sizeBoxes[] = currentSizesBar().getSizeViews();
            // Ceil turns a fractional count of visible sizes, such as 3.5, into 4 slots so a
            // partly visible box still gets a slot.
            final int sizeCountInOneScreen = (int)Math.ceil(currentSizesBar().getsizeCountInOneScreen());
            final int count = sizeBoxes.length;
            tutorialImages = new ImageView[count];
            // Slots are allocated on the first call only; later calls reuse and overwrite them.
            if (tutorialPositions == null)
                tutorialPositions = new int[sizeCountInOneScreen][2];
            for (int i = 0; i < count; i++)
            {
                final TextView textView = (TextView)sizeBoxes[i].findViewById(R.id.text_size);
                final int noIdx = i;
                // A label's position is only known after layout, so it is read in a one-shot
                // global layout listener per label.
                textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Icon scale comes from the label text size: a 45 px label on a screen
                        // where 1 sp is 1 px gives (45 - 1) / 44 = 1.0, so the icon keeps its
                        // bitmap size.
                        float scale = (textView.getTextSize() - DeviceUtils.sp2px(SelectSizeActivity.this, 1.0F)) / 44F;
                        int textRect[] = new int[2];
                        int textCenter[] = new int[2];
                        textView.getLocationInWindow(textRect);
                        // Below API 21 window coordinates include the status bar, so its height is
                        // removed to match the overlay's coordinates.
                        if (android.os.Build.VERSION.SDK_INT < 21)
                            textRect[1] -= DeviceUtils.getStatusHeight(SelectSizeActivity.this);
                        textCenter[0] = (int)((float)textRect[0] + (float)textView.getWidth() / 2.0F);
                        // The icon centre is the label centre pushed 3 dp down.
                        textCenter[1] = (int)((float)textRect[1] + (float)textView.getHeight() / 2.0F) + WrendaCommonUtils.dipToPixels(3);
                        // Icons are drawable resources looked up by name: size_1 for label 0,
                        // size_2 for label 1 and so on. A missing resource gives id 0 and skips
                        // the icon, but not the cycle start below.
                        int sizeIcon = getResources().getIdentifier((new StringBuilder("size_")).append(noIdx + 1).toString(), "drawable", getPackageName());
                        if (sizeIcon != 0)
                        {
                            Bitmap src = BitmapFactory.decodeResource(getResources(), sizeIcon);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)((float)src.getWidth() * scale), (int)((float)src.getHeight() * scale));
                            params.leftMargin = (int)((float)textCenter[0] - (float)params.width / 2.0F) - WrendaCommonUtils.dipToPixels(1);
                            params.topMargin = (int)((float)textCenter[1] - (float)params.height / 2.0F);
                            // Icons carry the same name as a tag, so a re-layout finds and moves
                            // the existing view instead of adding another.
                            Object iconView = tutorialLayout.findViewWithTag((new StringBuilder("size_")).append(noIdx + 1).toString());
                            if (iconView == null)
                            {
                                iconView = new ImageView(SelectSizeActivity.this);
                                ((ImageView)iconView).setTag((new StringBuilder("size_")).append(noIdx + 1).toString());
                                tutorialLayout.addView(((View) (iconView)), params);
                            } else
                            {
                                tutorialLayout.updateViewLayout(((View) (iconView)), params);
                            }
                            int point[] = new int[3];
                            point[0] = textCenter[0];
                            point[1] = textCenter[1];
                            point[2] = (int)((float)textView.getWidth() / 2.0F);
                            // The slot is the label's position relative to the first visible size;
                            // only on-screen labels, with 0 <= index < sizeCountInOneScreen,
                            // record a centre.
                            int index = noIdx - currentSizesBar().getFirstVisibleIndex();
                            if (storeCenters && index < sizeCountInOneScreen && index >= 0)
                                tutorialPositions[index] = point;
                            tutorialImages[noIdx] = (ImageView)iconView;
                            ((ImageView)iconView).setImageBitmap(src);
                            ((ImageView)iconView).setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                            // Only icons in the current group, cycle to cycle + perScreen - 1, are
                            // shown, each moved to the slot it occupies on screen, so numbered
                            // icons appear over the visible boxes in turn.
                            int cycle = tutorialCycle.get();
                            if (noIdx < cycle || noIdx >= cycle + sizeCountInOneScreen)
                            {
                                ((ImageView)iconView).setVisibility(View.GONE);
                            } else
                            {
                                params.leftMargin = (int)((float)tutorialPositions[noIdx - cycle][0] - (float)params.width / 2.0F) - WrendaCommonUtils.dipToPixels(1);
                                params.topMargin = (int)((float)tutorialPositions[noIdx - cycle][1] - (float)params.height / 2.0F);
                                tutorialImages[noIdx].setLayoutParams(params);
                                ((ImageView)iconView).setVisibility(View.VISIBLE);
                            }
                        }
                        // The repeating task is started once, from the callback of the last label,
                        // so all icon views exist when it first runs.
                        if (noIdx == count - 1 && startCycle)
                        {
                            // A single-thread scheduler ticks every 1500 ms after an initial 1500
                            // ms; each tick only posts work to the main thread, where views may be
                            // touched.
                            final ScheduledExecutorService service = new ScheduledThreadPoolExecutor(1);
                            service.scheduleWithFixedDelay(new Runnable() {

                                @Override
                                public void run() {
                                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Groups wrap after count - perScreen + 1 steps: with
                                            // 6 sizes and 4 per screen, the cycle goes 0, 1, 2, 0,
                                            // ... showing icons 1-4, 2-5, 3-6 and back.
                                            int groupSpace = count - sizeCountInOneScreen + 1;
                                            if (tutorialCycle.incrementAndGet() >= groupSpace)
                                                tutorialCycle.set(0);
                                            View root = tutorialLayout;
                                            // While the overlay is visible and attached, every
                                            // icon is hidden and then the current group is shown
                                            // again at the stored slots.
                                            if (root.getVisibility() == View.VISIBLE && root.getParent() != null) {
                                                AppLogger.d(TAG, (new StringBuilder("run: mTutorialCycle = ")).append(tutorialCycle).toString());
                                                for (int index = 0; index < tutorialImages.length; index++)
                                                    if (tutorialImages[index] != null)
                                                        tutorialImages[index].setVisibility(View.GONE);

                                                int cycle = tutorialCycle.get();
                                                for (int index = cycle; index < cycle + sizeCountInOneScreen; index++) {
                                                    // Skips icons whose label never laid out and slots
                                                    // that were never recorded.
                                                    if (tutorialImages[index] == null || tutorialPositions[index - cycle] == null)
                                                        continue;
                                                    FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams)tutorialImages[index].getLayoutParams();
                                                    params.leftMargin = (int)((float)tutorialPositions[index - cycle][0] - (float)params.width / 2.0F) - WrendaCommonUtils.dipToPixels(1);
                                                    params.topMargin = (int)((float)tutorialPositions[index - cycle][1] - (float)params.height / 2.0F);
                                                    tutorialImages[index].setLayoutParams(params);
                                                    tutorialImages[index].setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                // Once the overlay is hidden by a tap or detached,
                                                // it is removed from its parent and the scheduler
                                                // shut down, ending the cycle.
                                                if (root.getParent() != null && root.getParent() instanceof ViewGroup)
                                                    ((ViewGroup)root.getParent()).removeView(root);

                                                service.shutdown();
                                            }
                                        }

                                    });
                                }

                            }, 1500L, 1500L, TimeUnit.MILLISECONDS);
                        }
                    }

                });
            }

            // A tap anywhere on the overlay hides it; the next tick then removes it and stops the
            // scheduler.
            tutorialLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    isTutorialShown = false;
                }

            });
        }
    }

    /**
     * Places a transparent copy of a sizes-bar arrow, with no click handler, at the same window
     * position on the overlay, so the arrows stay visible above its dimmed background. The
     * listener stays registered until a layout gives the arrow a non-zero size.
     */
    private void initTutorialArrow(final ImageButton arrow, final FrameLayout tutorial, final boolean isLeft)
    {
        if (arrow == null || tutorial == null)
        {
            AppLogger.e(TAG, "initTutorialArrow: arrow == null || tutorial == null");
            return;
        } else
        {
            arrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    int w = arrow.getWidth();
                    int h = arrow.getHeight();
                    if (w <= 0 || h <= 0)
                    {
                        AppLogger.e(TAG, "onGlobalLayout: width = 0");
                    } else
                    {
                        arrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int location[] = new int[2];
                        arrow.getLocationInWindow(location);
                        // Below API 21 the status bar height is removed so the copy lines up with
                        // the overlay's coordinates.
                        if (android.os.Build.VERSION.SDK_INT < 21)
                            location[1] -= DeviceUtils.getStatusHeight(SelectSizeActivity.this);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                        params.leftMargin = location[0];
                        params.topMargin = location[1];
                        // Tagged copies let later calls move the existing copy rather than add
                        // another.
                        View arrowCopy = tutorial.findViewWithTag(isLeft ? "leftArrow" : "rightArrow");
                        if (arrowCopy == null)
                        {
                            arrowCopy = new ImageButton(SelectSizeActivity.this);
                            ((ImageButton) (arrowCopy)).setBackgroundColor(getResources().getColor(R.color.transparent));
                            ((ImageButton) (arrowCopy)).setImageResource(isLeft ? R.drawable.arrow_previous : R.drawable.arrow_next);
                            ((ImageButton) (arrowCopy)).setPadding(isLeft ? WrendaCommonUtils.dipToPixels(5) : 0, 0, !isLeft ? WrendaCommonUtils.dipToPixels(5) : 0, 0);
                            ((ImageButton) (arrowCopy)).setTag(isLeft ? "leftArrow" : "rightArrow");
                            tutorial.addView(arrowCopy, params);
                        } else
                        {
                            tutorial.updateViewLayout(arrowCopy, params);
                        }
                    }
                }
            });
            return;
        }
    }

    /**
     * Frees the easel template resources and clears each item's record of alerts already shown for
     * a size, so the next visit to this screen can show them again; the sizes bars are released
     * before the activity goes.
     */
    @Override
    protected void onDestroy()
    {
        EaselTemplate.freeEaselImageResource();
        List<ShoppingCart.CartItem> items = ShoppingCart.getInstance().getItems();
        for (int i = 0; i < items.size(); i++)
        {
            ShoppingCart.CartItem cartItem = items.get(i);
            if (cartItem != null)
                cartItem.resetAlertShownMap();
        }
        if (sizesBarsManager != null)
            sizesBarsManager.release();
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // The cart may have changed while this activity was in the background, so sizes are
        // checked and the pager rebuilt before the new intent is delivered.
        checkCartItemsSizes();
        super.onNewIntent(intent);
    }

    /**
     * Gives each cart item without a last-selected size a default, then rebuilds the pager. Square
     * photos move to the square size when one exists, the upgrade flag is set in preferences and
     * the image width is known: the first supported size drops to 0 prints and the square size
     * gets 1. Every other such item gets the first supported size; items that already have a size
     * are left untouched.
     */
    private void checkCartItemsSizes()
    {
        // Returns to the first page when currentItem points past the cart, such as after items
        // were removed elsewhere.
        if (currentItem >= ShoppingCart.getInstance().getItems().size())
            setCurrentItem(0);
        String squareSizeType = SizeTypeManager.sharedController().getSquareSizeType();
        List<ShoppingCart.CartItem> items = ShoppingCart.getInstance().getItems();
        for (int i = 0; i < items.size(); i++)
        {
            ShoppingCart.CartItem cartItem = items.get(i);
            if (cartItem.getLastSelectSize() != null && !cartItem.getLastSelectSize().isEmpty())
                continue;
            if (squareSizeType != null && PreferenceStore.instance().getBoolean(ShoppingCart.squareNeedUpgradeKey, false) && cartItem.getImageWidth() > 0 && cartItem.isSquare())
            {
                cartItem.setQuantity(SizeTypeManager.sharedController().getSupportedSizeTypes().get(0), 0, true);
                cartItem.setQuantity(SizeTypeManager.sharedController().getSquareSizeType(), 1, true);
                // clearEditInfo runs before initEditInfo so the square size starts from fresh crop
                // info built from the stored image dimensions.
                if (cartItem.getEditInfo(SizeTypeManager.sharedController().getSquareSizeType()) == null)
                {
                    cartItem.clearEditInfo(SizeTypeManager.sharedController().getSquareSizeType());
                    PhotoEditHelperBase.BitmapObject bmpObj = new PhotoEditHelperBase.BitmapObject(cartItem.getItemID(), cartItem.getImageWidth(), cartItem.getImageHeight());
                    cartItem.initEditInfo(SizeTypeManager.sharedController().getSquareSizeType(), bmpObj, false);
                }
                cartItem.setLastSelectSize(SizeTypeManager.sharedController().getSquareSizeType());
            } else
            {
                cartItem.setLastSelectSize(SizeTypeManager.sharedController().getSupportedSizeTypes().get(0));
            }
        }

        reloadPager();
        updateArrowVisibility();
    }

    /**
     * Switches the size shown on page pageIdx and rebuilds its preview only when the size differs,
     * so repeated calls with the same size cost nothing.
     */
    public void updateImagePage(int pageIdx, String sizeType)
    {
        List<ShoppingCart.CartItem> cartItems = ShoppingCart.getInstance().getItems();
        if (cartItems.get(pageIdx).getLastSelectSize() == null || !cartItems.get(pageIdx).getLastSelectSize().equals(sizeType))
        {
            cartItems.get(pageIdx).setLastSelectSize(sizeType);
            updateSizeImage(pageIdx, true);
        }
    }

    /**
     * Centres the page counter in the space left below the preview frame. With density 2 and a
     * 1000 px high, 700 px wide pager: border 52, frame height 868 - 52 = 816, width limit (700 -
     * 132 - 52) * 6 / 4 = 774 caps it to 774, extra space (1000 - 774) / 2 = 113, and a 40 px
     * counter gets a bottom margin of 36.
     */
    private void positionSubtitleBar()
    {
        double desiredHeight = getResources().getDisplayMetrics().density * 20F;
        int adjustedHeight = pager.getMeasuredHeight() - 2 * sizeBoxMargin - 2 * sizeBoxPadding;
        int borderThickness = 2 * (int)((desiredHeight / 1.5D) - 0.5D);
        int adjustedWidth = pager.getMeasuredWidth() - 2 * sizeBoxMargin - 2 * sizeBoxPadding - borderThickness;
        float frameHeight = adjustedHeight - borderThickness;
        float scaledWidth = (float)adjustedWidth * 6F;
        // Caps the frame height at 1.5 times the available width.
        if (frameHeight * 4F > scaledWidth)
            frameHeight = scaledWidth / 4F;
        float extraSpace = ((float)pager.getHeight() - frameHeight) / 2.0F;
        TextView pageSequence = (TextView)findViewById(R.id.purplerain_subtotal_bar_page_sequence);
        // Skipped until the counter has been laid out, since its height feeds the margin.
        if (pageSequence != null && pageSequence.getHeight() != 0)
        {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)pageSequence.getLayoutParams();
            lp.bottomMargin = (int)((extraSpace - (float)pageSequence.getHeight()) / 2.0F);
            pageSequence.setLayoutParams(lp);
        }
    }

    /**
     * Computes the on-screen print box for a non-easel size, places the given photo view in it and
     * configures a FitFillPhotoEditHelper so the preview shows the same crop the editor would. Box
     * proportions come from the size description, oriented to the bitmap, and the result goes to
     * layoutSizeBox, which may swap in the wallet grid. Exceptions are printed and stop the setup.
     */
    @SuppressLint("NewApi")
	private void setupNormalBox(ViewGroup widget, CustomPhotoView imageView, PhotoEditHelperBase.ImageMeta meta, Bitmap bitmap, String selectSize, int marginW, int marginH, boolean imageFocused, ShoppingCart.CartItem cartItem)
    {
        // Returns without changes when any of these inputs is missing; cartItem is not checked
        // here and is read later inside the try.
        if (widget == null || imageView == null || bitmap == null || selectSize == null)
            return;
        double borderBase = 0.0D;
        float density = 0.0F;
        try
        {
            density = getResources().getDisplayMetrics().density;
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
            return;
        }
        borderBase = density * 20F;
        // Border thickness is 20 dp / 1.5 - 0.5 truncated: density 2 gives 26 px, density 3 gives
        // 39 px.
        int borderThickness = (int)((borderBase / 1.5D) - 0.5D);
        try
        {
        	ViewGroup selectSizeBox = (ViewGroup)widget.findViewById(R.id.select_size_box);
        	ViewGroup tempBoxFrame = (ViewGroup)selectSizeBox.findViewById(R.id.temp_bg_frame);
        	View realBox = widget.findViewById(R.id.select_size_box_image);
        	// The layout's placeholder photo view is hidden; the view passed in replaces it inside
        	// the frame.
        	realBox.setVisibility(View.INVISIBLE);
        	ImageView easelImageView = (ImageView)widget.findViewById(R.id.select_size_shadow_bg);
        	easelImageView.setVisibility(View.VISIBLE);
	        // Available space removes twice each of the margin, the padding and the border from
	        // the page's measured size.
	        int realWidth = widget.getMeasuredWidth() - 2 * marginW - 2 * marginH - 2 * borderThickness;
	        int realHeight = widget.getMeasuredHeight() - 2 * marginW - 2 * marginH - 2 * borderThickness;
	        float arrowWidth = 0;
	        float arrowHeight = 0;
	        SizeTypeManager.SizeTypeDescription typeDescription = SizeTypeManager.sharedController().findSizeTypeDescription(selectSize);
	        // j holds the print height and k the print width from the size description; they may
	        // be swapped below to match the photo.
	        float j = typeDescription.height;
	        float k = typeDescription.width;
            // Near-square photos on a non-wallet size whose height is less than its width fill the
            // full width at the print's aspect: with a 600 px width and j 4, k 6 the box is 600 by
            // 400.
            if(!SizeTypeManager.isWalletType(typeDescription.sizeType) && FitFillPhotoEditHelper.isAlmostSquareBitmap(bitmap) && j < k) {
            	arrowWidth = realWidth;
            	arrowHeight = (arrowWidth * j) / k;
            }
            else {
                // Swaps unless photo and print already agree in orientation, that is a landscape
                // photo with j < k or a portrait photo with j > k; square photos always take the
                // swap. Afterwards k pairs with the box width and j with its height.
                if ((bitmap.getWidth() <= bitmap.getHeight() || !(j < k)) && (bitmap.getWidth() >= bitmap.getHeight() || !(j > k)))
                {
                	float tmp = k;
                    k = j;
                    j = tmp;
                }
                // Fits the k:j box inside realWidth by realHeight. Example: k 6, j 4 in 600 by
                // 800: scaleW 4800 exceeds scaleH 2400, so the height becomes 2400 / 6 = 400 and
                // the box is 600 by 400; otherwise the width shrinks to k * realHeight / j.
                float scaleW = k * (float)realHeight;
                float scaleH = j * (float)realWidth;
                arrowWidth = realWidth;
                arrowHeight = realHeight;
                if (scaleW > scaleH)
                {
                    arrowHeight = scaleH / k;
                }
                else
                {
                    arrowWidth = scaleW / j;
                }
            }

			// Removes the photo view added by a previous setup, if any, so rebuilding a page does
			// not stack previews.
			int childCount = tempBoxFrame.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = tempBoxFrame.getChildAt(i);
				if (child.getClass().equals(com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView.class)) {
					tempBoxFrame.removeView(child);
					break;
				}
			}
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectSizeBox.getLayoutParams();
			// The outer box is the photo area plus padding and border on each side.
			layoutParams.width = (int) (arrowWidth + (float)(marginH * 2) + (float)(borderThickness * 2));
			layoutParams.height = (int) ((float)(marginH * 2) + arrowHeight + (float)(borderThickness * 2));
			selectSizeBox.setLayoutParams(layoutParams);

			FrameLayout.LayoutParams tmpbox = (FrameLayout.LayoutParams) tempBoxFrame.getLayoutParams();
			tmpbox.leftMargin = borderThickness;
			tmpbox.topMargin = borderThickness;
			tmpbox.rightMargin = borderThickness;
			tmpbox.bottomMargin = borderThickness;
			tempBoxFrame.setLayoutParams(tmpbox);

			ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams((int) arrowWidth, (int) arrowHeight);
			// Inserted at index 0, beneath any other children of the frame.
			tempBoxFrame.addView(imageView, 0, viewParams);

			// The helper gets view size, no bleed, print size (k, j), the size type and the bitmap
			// dimensions, then saved crop info or a reset default, before its matrix is read.
			FitFillPhotoEditHelper initialMaskHelper = new FitFillPhotoEditHelper();
			initialMaskHelper.setViewSize(new SizeF(arrowWidth, arrowHeight));
			initialMaskHelper.setBleeding(new RectF(0, 0, 0, 0));
			initialMaskHelper.setFrameSize(new SizeF(k, j));
			initialMaskHelper.setSizeType(typeDescription.sizeType);
			BitmapObject bmpObj = new BitmapObject(cartItem.getItemID(), bitmap.getWidth(), bitmap.getHeight());
			initialMaskHelper.setBitmap(bmpObj);
			initialMaskHelper.initFaceInfo(cartItem);
			// Null edit info means the item has no saved crop for this size, so the helper's
			// default meta is used.
			if (meta == null) {
				initialMaskHelper.ResetMeta();
			} else {
				initialMaskHelper.setRelativeMeta(meta);
			}

			// Photos with no prints in any size are shown at half opacity; the float setter exists
			// only from API 11, and older devices use the int alpha on a 0-255 scale.
			if (imageFocused) {
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					imageView.setAlpha(0.5F);
				} else {
					imageView.setAlpha(125);
				}
			} else {
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					imageView.setAlpha(1.0F);
				} else {
					imageView.setAlpha(255);
				}
			}
			PhotoEditHelperBase.ImageMeta imageMeta = initialMaskHelper.getCurrentMeta();
			imageView.setSizeDescription(typeDescription);
			imageView.setImageMatrix(initialMaskHelper.getMatrix(imageMeta));
			imageView.setCustomPhotoViewMode(CustomPhotoView.ViewMode.NORMAL_MODE);
			imageView.setInitialMaskHelper(initialMaskHelper, bitmap);
			// A photo-frame option in the meta paints the box with the default frame colour;
			// otherwise the box is transparent.
			imageView.showFrame = imageMeta.hasPhotoFrame();
			if (imageView.showFrame) {
				selectSizeBox.setBackgroundColor(FitFillPhotoEditHelper.defaultFrameColor);
			} else {
				selectSizeBox.setBackgroundResource(R.color.transparent);
			}
			// Normal boxes report frame size (k, j), matching what the helper was given, so the
			// wallet cells can rebuild the same crop.
			PhotoSizeInfo sizeInfo = new PhotoSizeInfo(imageView, cartItem, bitmap, meta, typeDescription, arrowWidth, arrowHeight, k, j);
			layoutSizeBox(sizeInfo, widget, marginH, borderThickness);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    }

    /**
     * Lays out an easel preview: the box takes the easel template's proportions, the photo view
     * sits at the template's photo rectangle scaled to the box, and the template bitmap is shown
     * behind it. The crop helper is sized from the print size separately, and the view gets an
     * inset source rectangle and scaled destination margins before any grey or sepia filter is
     * applied.
     */
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setupEaselBox(ViewGroup widget, CustomPhotoView imageView, EaselTemplate easel, PhotoEditHelperBase.ImageMeta meta, Bitmap bitmap, String selectSize, int marginW, int marginH, boolean imageFocused, ShoppingCart.CartItem cartItem)
    {
        // cartItem and easel are not checked here and are read inside the try.
        if (widget == null || imageView == null || bitmap == null || selectSize == null)
        {
            return;
        }
        double borderBase = 0.0D;
        float density = 0.0F;
        try
        {
            density = getResources().getDisplayMetrics().density;
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
            return;
        }
        borderBase = density * 20F;
        int borderThickness = (int)((borderBase / 1.5D) - 0.5D);
        try
        {
        	ViewGroup selectSizeBox = (ViewGroup)widget.findViewById(R.id.select_size_box);
        	ViewGroup tempBoxFrame = (ViewGroup)selectSizeBox.findViewById(R.id.temp_bg_frame);
        	ImageView easelImageView = (ImageView)widget.findViewById(R.id.select_size_shadow_bg);
	        int realWidth = widget.getMeasuredWidth() - 2 * marginW - 2 * marginH;
	        int realHeight = widget.getMeasuredHeight() - 2 * marginW - 2 * marginH;
	        // When the plain shadow background is still visible, the available area grows by the
	        // border on each side, because easel boxes draw no border.
	        if (easelImageView != null && easelImageView.getVisibility() == View.VISIBLE) {
	            realWidth += 2 * borderThickness;
	            realHeight += 2 * borderThickness;
	        }

            float j = easel.templateWidth;
            float k = easel.templateHeight;
            // j (template width) and k (template height) are swapped when the easel bitmap's
            // orientation contradicts them, so the box follows the bitmap.
            if (easel.easelBitmap.getWidth() > easel.easelBitmap.getHeight() && j < k || easel.easelBitmap.getWidth() < easel.easelBitmap.getHeight() && j > k)
            {
            	float tmp = k;
                k = j;
                j = tmp;
            }
            // Fits the j:k template into the available area: if j * realHeight exceeds k *
            // realWidth the width is full and the height k * realWidth / j, otherwise the height
            // is full. Example: j 3, k 4 in 600 by 900: 2700 > 2400, so the box is 600 by 800.
            float scaleW = j * (float)realHeight;
            float scaleH = k * (float)realWidth;
            float arrowWidth = 0;
            float arrowHeight = 0;
            if (scaleW > scaleH)
            {
                arrowWidth = realWidth;
                arrowHeight = scaleH / j;
            }
            else
            {
                arrowWidth = scaleW / k;
                arrowHeight = realHeight;
            }

        	int childCount = tempBoxFrame.getChildCount();
            for(int i = 0; i < childCount; i++) {
            	View child = tempBoxFrame.getChildAt(i);
            	if(child.getClass().equals(com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView.class)) {
            		tempBoxFrame.removeView(child);
            		break;
            	}
            }
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)selectSizeBox.getLayoutParams();
            layoutParams.width = (int)(arrowWidth + (float)(marginH * 2));
            layoutParams.height = (int)(arrowHeight + (float)(marginH * 2));
            selectSizeBox.setLayoutParams(layoutParams);
            // Pixels per template unit, measured against the unswapped template width; photoRect
            // and dstMargins are multiplied by it to reach view pixels.
            float ratio = arrowWidth / easel.templateWidth;
            FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams((int)(easel.photoRect.width() * ratio), (int)(easel.photoRect.height() * ratio));
            viewParams.leftMargin = (int)(easel.photoRect.left * ratio);
            viewParams.topMargin = (int)(easel.photoRect.top * ratio);
            // 51 is Gravity.TOP | Gravity.LEFT, so the margins place the photo from the top-left
            // corner.
            viewParams.gravity = 51;
            tempBoxFrame.addView(imageView, 0, viewParams);
            FrameLayout.LayoutParams bgFramParams = (FrameLayout.LayoutParams)tempBoxFrame.getLayoutParams();
            // Inner frame margins are cleared only while the shadow background is visible; it is
            // hidden just below.
            if(easelImageView != null && easelImageView.getVisibility() == View.VISIBLE) {
	            bgFramParams.leftMargin = 0;
	            bgFramParams.topMargin = 0;
	            bgFramParams.rightMargin = 0;
	            bgFramParams.bottomMargin = 0;
	            tempBoxFrame.setLayoutParams(bgFramParams);
            }
            imageView.setLayoutParams(viewParams);

            ImageView easelBg = (ImageView)widget.findViewById(R.id.select_size_easel_bg);
            easelBg.setImageBitmap(easel.easelBitmap);
            easelImageView.setVisibility(View.GONE);
            SizeTypeManager.SizeTypeDescription typeDescription = SizeTypeManager.sharedController().findSizeTypeDescription(selectSize);
	        // A second fit, for the crop helper, uses the print size rather than the template: j2
	        // is the height and k2 the width, possibly swapped.
	        float j2 = typeDescription.height;
	        float k2 = typeDescription.width;
	        float viewWidth = realWidth;
	        float viewHeight = realHeight;
	        float frameHeight;
            // Near-square photo on a wider-than-tall print: full width, height = width * j2 / k2,
            // and the frame becomes (k2, original j2). With width 600, j2 4 and k2 6: view 600 by
            // 400, frame 6 by 4.
            if(FitFillPhotoEditHelper.isAlmostSquareBitmap(bitmap) && j2 < k2) {
            	frameHeight = j2;
            	viewHeight = viewWidth * j2 / k2;
            	j2 = k2;
            }
            else {
                // Otherwise j2 and k2 swap when the photo is landscape with j2 < k2 or portrait
                // with j2 > k2, then the view is fitted to the j2:k2 ratio by shrinking whichever
                // side overflows, and the frame is (j2, k2).
                if (bitmap.getWidth() > bitmap.getHeight() && j2 < k2 || bitmap.getWidth() < bitmap.getHeight() && j2 > k2)
                {
                	float tmp2 = k2;
                    k2 = j2;
                    j2 = tmp2;
                }
                float scaleW2 = j2 * viewHeight;
                float scaleH2 = k2 * viewWidth;
                if (scaleW2 > scaleH2)
                {
                    viewHeight = scaleH2 / j2;
                    frameHeight = k2;
                }
                else
                {
                    viewWidth = scaleW2 / k2;
                    frameHeight = k2;
                }
            }

        	FitFillPhotoEditHelper initialMaskHelper = new FitFillPhotoEditHelper();
	        initialMaskHelper.setViewSize(new SizeF(viewWidth, viewHeight));
	        initialMaskHelper.setBleeding(new RectF(0, 0, 0, 0));
	        initialMaskHelper.setFrameSize(new SizeF(j2, frameHeight));
	        initialMaskHelper.setSizeType(typeDescription.sizeType);
	        BitmapObject bmpObj = new BitmapObject(cartItem.getItemID(), bitmap.getWidth(), bitmap.getHeight());
	        initialMaskHelper.setBitmap(bmpObj);
	        initialMaskHelper.initFaceInfo(cartItem);
	        // Here the helper is attached before its meta is set; the matrix below is read only
	        // after the meta is in place.
	        imageView.setInitialMaskHelper(initialMaskHelper, bitmap);
	        if (meta == null) {
	            initialMaskHelper.ResetMeta();
	        } else {
	            initialMaskHelper.setRelativeMeta(meta);
	        }

            if (imageFocused)
            {
                if (android.os.Build.VERSION.SDK_INT >= 11)
                    imageView.setAlpha(0.5F);
                else
                    imageView.setAlpha(125);
            } else
            if (android.os.Build.VERSION.SDK_INT >= 11)
                imageView.setAlpha(1.0F);
            else
                imageView.setAlpha(255);
            PhotoEditHelperBase.ImageMeta imageMeta = initialMaskHelper.getCurrentMeta();
            Matrix matrix = initialMaskHelper.getMatrix(imageMeta);
            float dstMargin[] = new float[easel.dstMargins.length];
            for (int i = 0; i < easel.dstMargins.length; i++)
                dstMargin[i] = easel.dstMargins[i] * ratio;

            // The source rectangle is inset on all sides by a region-dependent amount proportional
            // to viewWidth / 2 / j2; regions other than the US, UK and Ireland get no inset.
            float im = 0.0F;
            if (RegionHelper.isUS())
            {
                im = 0.25F * viewWidth / 2.0F / j2;
            } else
            if (RegionHelper.isUK() || RegionHelper.isIE()) {
                im = 0.236F * viewWidth / 2.0F / j2;
            }
            imageView.setSizeDescription(typeDescription);

            RectF srcRect = new RectF(0.0F + im, 0.0F + im, viewWidth - im, viewHeight - im);
            imageView.setSrcRect(srcRect);
            imageView.setDstMargins(dstMargin);
            imageView.setImageMatrix(matrix);

            // Grey and sepia effects from the saved meta are applied to the current drawable;
            // other effects leave it unchanged.
            if (imageMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray)
                imageView.setImageDrawable(FitFillPhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable)imageView.getDrawable()));
            else
            if (imageMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Sepia)
                imageView.setImageDrawable(FitFillPhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable)imageView.getDrawable()));

			// Easel boxes report the helper's view and frame size, not the template box.
			PhotoSizeInfo sizeInfo = new PhotoSizeInfo(imageView, cartItem, bitmap, meta, typeDescription, viewWidth, viewHeight, j2, frameHeight);
			layoutSizeBox(sizeInfo, widget, marginH, borderThickness);
        }
        catch (Exception e1) {
			e1.printStackTrace();
        }
    }

    /**
     * Adds the cart action with id 101 and a custom action view, plus the live chat item. Tapping
     * the cart view first checks every item's sizes for low resolution; if one is found and the
     * warning dialog is not already added it is shown, otherwise the no-quantity check runs, which
     * leads to checkout.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        cartMenuItem = menu.add(1, 101, 1, "FPCart");
        LiveChatHelper.addLiveChatToOptionMenu(menu);
        View indicatorImage = LayoutInflater.from(this).inflate(R.layout.custom_shoppingcart_list_actionbar, null);
        indicatorImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                boolean fExist = false;
                List<ShoppingCart.CartItem> it = ShoppingCart.getInstance().getItems();
                Iterator<ShoppingCart.CartItem> readyto;
                for (readyto = it.iterator(); readyto.hasNext();)
                {
                	ShoppingCart.CartItem cartitem = readyto.next();
                	Iterator<String> snlistIterator = cartitem.getSizeList().iterator();
                    while (snlistIterator.hasNext() && !(fExist = isLowResolution(snlistIterator.next(), cartitem)));
                    if(fExist)
                    	break;
                }

                try {
	                if (fExist && lowResWarnDialog != null && !lowResWarnDialog.isAdded()) {
	                	lowResWarnDialog.show(getSupportFragmentManager(), "mLowResolutionWarnDlg");
	                } else {
	                	CheckQuantityAlertDlg();
	                }
                } catch (Exception w) { w.printStackTrace();}
            }
        });
        cartMenuItem.setActionView(indicatorImage);
        // 2 is SHOW_AS_ACTION_ALWAYS, keeping the cart in the action bar.
        cartMenuItem.setShowAsAction(2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Routes menu ids: 102 edit, 103 delete, 104 the info overlay when the network is
        // available, home goes back, 10001 opens live chat. Every id, including the cart's 101,
        // returns true.
        if (item.getItemId() != 101) {
        	if(item.getItemId() == 102) {
        		onEditCartItem();
        	}
        	else if(item.getItemId() == 103) {
        		onDeleteCartItem();
        	}
    		else if(item.getItemId() == 104) {
				if (NetworkHelper.checkNetworkAvailableAndAlert(this))
					(new OverlayInfoDialog(this)).show();
        	}
        	else if(item.getItemId() == android.R.id.home) {
        		onBackPressed();
        	}
        	else if(item.getItemId() == 10001) {
				LiveChatHelper.startLiveChatActivity(this, getClass().getSimpleName(), PAProductManager.eFreeprints_ProductType.FP);
        	}
        }
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        List<ShoppingCart.CartItem> items = ShoppingCart.getInstance().getItems();
        // An empty cart finishes the screen before anything reads currentItem.
        if (items.size() <= 0)
        {
            finish();
            return;
        }
        if (pagerAdapter != null)
        {
            List<String> itemsList = pagerAdapter.getImageUrls();
            List<String> sameList = new ArrayList<String>();
            // Only shrinkage is handled here: items removed elsewhere, such as in the editor, have
            // their pages dropped without rebuilding the whole pager.
            if (items.size() < itemsList.size())
            {
                for (int i = 0; i < items.size(); i++)
                {
                    ShoppingCart.CartItem cartItem = items.get(i);
                    sameList.add(cartItem.getPreview());
                }

                ArrayList<String> deleteList = new ArrayList<String>();
                for (int i = 0; i < itemsList.size(); i++)
                {
                    String item = itemsList.get(i);
                    if (!sameList.contains(item))
                        deleteList.add(item);
                }

                if (!deleteList.isEmpty())
                {
                    for (int i = 0; i < deleteList.size(); i++)
                    {
                        // The index is looked up in the adapter's own list, which shrinks with
                        // each removal, so each lookup sees current positions.
                        onDeleteCartItemByIndex(itemsList.indexOf(deleteList.get(i)), deleteList.get(i));
                        pager.setCurrentItem(currentItem);
                        updatePageOfText(currentItem);
                    }

                }
            }
            updateTitleText();
        } else
        {
            // No adapter yet, so the pager is built from the cart.
            reloadPager();
        }
        if (currentItem >= items.size())
            setCurrentItem(0);
        // The no-quantity dialog is created here rather than in onCreate, so CheckQuantityAlertDlg
        // has it only after the first resume.
        if (noQuantityDialog == null)
        {
            noQuantityDialog = new SelectSizeDialog();
            noQuantityDialog.activity = this;
        }
        updateSubtotal();
        syncPagerAndBar();
        updateCurentImageView(true);
        currentSizesBar().updateTabTitle(getCartItem(currentItem));
        TrackerHelper.sendTaplyticsView(this, "CreateOrder-SelectSize");
        PromoOverlayController.getInstance().showPromoOverlayDialog(this);
        registerPromoOverlayReceiver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        List<ShoppingCart.CartItem> items;
        // Request code 102 is the only one handled: the cart is re-read, the screen finishes if it
        // emptied, otherwise currentItem is clamped and the pager rebuilt.
        if (requestCode == 102)
        {
            items = ShoppingCart.getInstance().getItems();
            if (items.size() == 0)
            {
                finish();
            } else
            {
                if (currentItem >= items.size())
                    currentItem = items.size() - 1;
                reloadPager();
            }
        }
    }

    @Override
    protected void onPause()
    {
        unregisterPromoOverlayReceiver();
        super.onPause();
    }

    public void updateTitleText()
    {
        setTitle(RegionHelper.getString(R.string.TXT_SELECT_SIZE_TITLE));
    }

    /**
     * Sets currentItem to the given position, clamped to the last item, and writes the page
     * counter: position 2 in a 5-item cart gives 3 and 5. Any exception is swallowed, leaving the
     * counter as it was.
     */
    public void updatePageOfText(int position)
    {
        try
        {
            List<ShoppingCart.CartItem> cartItems = ShoppingCart.getInstance().getItems();
            currentItem = position;
            if (currentItem >= cartItems.size())
                currentItem = cartItems.size() - 1;
            int count = ShoppingCart.getInstance().getItems().size();
            int i = currentItem + 1;
            String title = String.format(RegionHelper.getString(R.string.TXT_SELECT_SIZE_NUMBER), new Object[] {
                Integer.valueOf(i), Integer.valueOf(count)
            });
            TextView titleText = (TextView)findViewById(R.id.purplerain_subtotal_bar_page_sequence);
            if (titleText != null)
                titleText.setText(title);
            updateArrowVisibility();
        }
        catch (Exception exception) { }
    }

    /**
     * Moves the pager to currentItem and focuses the bar on its layout-mode index; currentItem -1
     * skips the pager move.
     */
    private void syncPagerAndBar()
    {
        if (pager != null && currentItem > -1)
            pager.setCurrentItem(currentItem);
        SizesViewBar sizesBar = currentSizesBar();
        sizesBar.setSizeViewFocus(sizesBar.layoutMode);
    }

    /**
     * Rebuilds the current page's preview when the item has a last-selected size and the pager
     * exists; otherwise, or when currentItem is out of range, only resets the bar focus.
     * Exceptions are ignored.
     */
    public void updateCurentImageView(boolean reloadImage)
    {
        try
        {
            if (currentItem > -1 && currentItem < ShoppingCart.getInstance().getCount())
            {
                if (ShoppingCart.getInstance().getItems().get(currentItem).getLastSelectSize() != null && pager != null)
                    updateSizeImage(currentItem, reloadImage);
                else
                {
                    SizesViewBar sizesBar = currentSizesBar();
                    sizesBar.setSizeViewFocus(sizesBar.layoutMode);
                }
            } else
            {
                SizesViewBar sizesBar = currentSizesBar();
                sizesBar.setSizeViewFocus(sizesBar.layoutMode);
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Brings page idx in line with its item's last-selected size: focuses that size in the bar,
     * sets the low-resolution warning and edit/delete visibility, then either builds a new photo
     * view and box (reloadImage) or only re-lays out the button margins. The bitmap is taken from
     * the page's current photo view, so nothing happens when that view has no drawable yet.
     */
    private void updateSizeImage(final int idx, boolean reloadImage)
    {
        List<ShoppingCart.CartItem> items = ShoppingCart.getInstance().getItems();
        if (items.size() >= 1 && idx < items.size())
        {
            ShoppingCart.CartItem cartItem = items.get(idx);
            String lastSize = cartItem.getLastSelectSize();
            int foucsIdx = 0;
            // Finds the index of lastSize in the bar; when absent the loop stops at
            // sizeTypes.size().
            for (foucsIdx = 0; foucsIdx < currentSizesBar().sizeTypes.size() && !(currentSizesBar().sizeTypes.get(foucsIdx)).equals(lastSize); foucsIdx ++);
            SizesViewBar sizesBar = currentSizesBar();
            int layoutMode = sizesBar.layoutMode;
            if ((foucsIdx != 0 || layoutMode != 0) && (foucsIdx != 1 || layoutMode != 1))
            {
                sizesBar.setSizeViewFocus(foucsIdx);
            } else
            {
                sizesBar.setSizeViewFocus(sizesBar.layoutMode);
            }
            if (cartItem == null || lastSize == null)
                return;
            // Pages are found by the tag set in SizeItemHolder.instantiateItem; a page the pager
            // has not created returns null and is skipped.
            ViewGroup outerContainer = (ViewGroup)pager.findViewWithTag((new StringBuilder("select_size_image_container")).append(idx).toString());
            if (outerContainer == null) return;
            CustomPhotoView v = (CustomPhotoView)outerContainer.findViewById(R.id.select_size_box_image);
            if (outerContainer != null)
            {
                boolean showWarning = isLowResolution(lastSize, cartItem);
                ViewGroup bottomContainer = (ViewGroup)outerContainer.findViewById(R.id.editDeleteLayout);
                ViewGroup warningContainer = (ViewGroup)outerContainer.findViewById(R.id.lowresolution_warning_Layout);
                if (warningContainer != null)
                    warningContainer.setVisibility(showWarning ? View.VISIBLE : View.INVISIBLE);
                bottomContainer.setVisibility(editDeleteVisible ? View.VISIBLE : View.INVISIBLE);
                v.setImageDrawable(v.bitmapDrawable);
                Drawable drawable = v.getDrawable();
                if (drawable == null)
                    return;
                final Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if (bitmap == null)
                    return;
                final SizeTypeManager.SizeTypeDescription size_desc = SizeTypeManager.sharedController().findSizeTypeDescription(lastSize);
                if(reloadImage) {
	                // A fresh CustomPhotoView is built because setupNormalBox and setupEaselBox
	                // remove the existing CustomPhotoView from the frame before inserting the new
	                // one.
	                final CustomPhotoView v1 = new CustomPhotoView(this);
	                v1.setId(R.id.select_size_box_image);
	                v1.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
	                v1.setImageBitmap(bitmap);
	                if(SizeTypeManager.isEaselType(size_desc.sizeType)) {
	                	EaselTemplate easel = EaselTemplate.createEaselTemplate(bitmap, size_desc);
	                	// Half opacity when the item has no prints in any size.
	                	boolean imageFocused = cartItem.getAllSizePrintCount() < 1;
	                    setupEaselBox(outerContainer, v1, easel, cartItem.getEditInfo(lastSize), bitmap, lastSize, sizeBoxMargin, sizeBoxPadding, imageFocused, cartItem);
	    	            ViewGroup selectSizeBox = (ViewGroup)outerContainer.findViewById(R.id.select_size_box);
	    				selectSizeBox.setBackgroundColor(Color.TRANSPARENT);
	    				ImageView easelBg = (ImageView)outerContainer.findViewById(R.id.select_size_easel_bg);
	    				easelBg.setVisibility(View.VISIBLE);
	                    // Button placement depends on the view's final size, so after each size
	                    // change the easel layout is redone on the main queue, looking the page up
	                    // again by tag.
	                    v1.sizeChangedListener = new CustomPhotoView.OnSizeChangedListener() {

	                        @Override
	                        public void onSizeChanged(int w, int h, int oldw, int oldh) {
	        					PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
	        		            	@Override
	        		            	public void run() {
	                                	ViewGroup outerContainer = (ViewGroup)pager.findViewWithTag((new StringBuilder("select_size_image_container")).append(idx).toString());
	                    	            ImageView easelBg = (ImageView)outerContainer.findViewById(R.id.select_size_easel_bg);
	                    	            easelBg.setVisibility(View.VISIBLE);
	        		            		layoutEaselBox(outerContainer, bitmap, size_desc);
	        		            	}
	        		            });
	                        }

	                    };
	                    v1.setSizeDescription(size_desc);
	                    v1.setCustomPhotoViewMode(CustomPhotoView.ViewMode.EASEL_MODE);
	                }
	                else {
	                	PhotoEditHelperBase.ImageMeta meta = cartItem.getEditInfo(lastSize);
	                	if(meta != null && meta.hasPhotoFrame()) {
	    					ViewGroup selectSizeBox = (ViewGroup)outerContainer.findViewById(R.id.select_size_box);
	    					selectSizeBox.setBackgroundColor(FitFillPhotoEditHelper.defaultFrameColor);
	                    } else {
	                    	ViewGroup selectSizeBox = (ViewGroup)outerContainer.findViewById(R.id.select_size_box);
	    					selectSizeBox.setBackgroundColor(Color.TRANSPARENT);
	                    }
	    	            ImageView easelBg = (ImageView)outerContainer.findViewById(R.id.select_size_easel_bg);
	    	            easelBg.setVisibility(View.GONE);

	                    v1.setCustomPhotoViewMode(CustomPhotoView.ViewMode.NORMAL_MODE);
	                	boolean imageFocused = cartItem.getAllSizePrintCount() < 1;
	                    PhotoEditHelperBase.ImageMeta imageMeta = cartItem.getEditInfo(lastSize);
	                    setupNormalBox(outerContainer, v1, imageMeta, bitmap, lastSize, sizeBoxMargin, sizeBoxPadding, imageFocused, cartItem);

	                    // Same for normal boxes: the edit/delete and warning margins are
	                    // recomputed once the view has its size, using the frame flag set during
	                    // setup.
	                    v1.sizeChangedListener = new CustomPhotoView.OnSizeChangedListener() {

	                        @Override
	                        public void onSizeChanged(int w, int h, int oldw, int oldh) {
		    					PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
		    		            	@Override
		    		            	public void run() {
		                    			ViewGroup outerContainer = (ViewGroup)pager.findViewWithTag((new StringBuilder("select_size_image_container")).append(idx).toString());
		                                applyBoxLayout(outerContainer, v1.showFrame, size_desc);
		    		            	}
		    		            });
	                        }

	                    };
	                }
                }
                else {
                    // Without a reload only the button positions for the existing view are
                    // recomputed.
                    if(SizeTypeManager.isEaselType(size_desc.sizeType)) {
                        layoutEaselBox(outerContainer, bitmap, size_desc);
                    }
                    else {
	                	PhotoEditHelperBase.ImageMeta imageMeta = cartItem.getEditInfo(lastSize);
	                	applyBoxLayout(outerContainer, imageMeta != null && imageMeta.hasPhotoFrame(), size_desc);
                    }
                }
            }
        }
    }

	/**
	 * Places the edit/delete group at the bottom right and the warning group at the bottom left,
	 * 10 dp in from the edges. On screens narrower than 480 px the buttons get 10 dp side and 5 dp
	 * vertical padding. When a photo frame is shown and the view has a width, the frame thickness
	 * in pixels is added so the buttons sit inside the frame. Failures are logged.
	 */
	private void applyBoxLayout(ViewGroup outerContainer, boolean refreshFrameColor, SizeTypeDescription size_desc) {
	    try {
	        ViewGroup bottomContainer = (ViewGroup)outerContainer.findViewById(R.id.editDeleteLayout);
	        ViewGroup warningContainer = (ViewGroup)outerContainer.findViewById(R.id.lowresolution_warning_Layout);
	        double ratio = PurpleRainApp.getLastInstance().getDeviceDensity();
	        int offSet = 0;
	        FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams)bottomContainer.getLayoutParams();
	        buttonParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
	        buttonParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
	        offSet = (int)(10 * ratio);
	        buttonParams.bottomMargin = offSet;
	        buttonParams.rightMargin = offSet;
	        bottomContainer.setLayoutParams(buttonParams);
	        FrameLayout.LayoutParams warningParams = (FrameLayout.LayoutParams)warningContainer.getLayoutParams();
	        warningParams.leftMargin = offSet;
	        warningParams.bottomMargin = offSet;
	        warningContainer.setLayoutParams(warningParams);
	        DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
	        int screenWidth = dm.widthPixels;
			if (screenWidth < 480) {
	        	ImageButton image = (ImageButton)warningContainer.findViewById(R.id.warningButton);
	        	if(image != null) {
		        	LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams)image.getLayoutParams();
		        	int verticalPadding = (int)(ratio * 5);
		            image.setPadding(offSet, verticalPadding, offSet, verticalPadding);
		        	image.setLayoutParams(imageParams);

		        	Button button = (Button)bottomContainer.findViewById(R.id.editButton);
		        	if(button != null) {
			        	LinearLayout.LayoutParams buttonParams1 = (LinearLayout.LayoutParams)button.getLayoutParams();
			        	buttonParams1.width = WindowManager.LayoutParams.WRAP_CONTENT;
			        	buttonParams1.height = WindowManager.LayoutParams.WRAP_CONTENT;
			            button.setPadding(offSet, verticalPadding, offSet, verticalPadding);
			        	button.setLayoutParams(buttonParams1);
		        	}

		        	button = (Button)bottomContainer.findViewById(R.id.deleteButton);
		        	if(button != null) {
			        	LinearLayout.LayoutParams buttonParams1 = (LinearLayout.LayoutParams)button.getLayoutParams();
			        	buttonParams1.width = WindowManager.LayoutParams.WRAP_CONTENT;
			        	buttonParams1.height = WindowManager.LayoutParams.WRAP_CONTENT;
			            button.setPadding(offSet, verticalPadding, offSet, verticalPadding);
			        	button.setLayoutParams(buttonParams1);
		        	}
	        	}
	        }
	        if(refreshFrameColor) {
	        	CustomPhotoView photoView = (CustomPhotoView)outerContainer.findViewById(R.id.select_size_box_image);
	        	if(size_desc != null && photoView.getWidth() > 1) {
	        		float frameWidth = FitFillPhotoEditHelper.getPhotoFrameThickness(size_desc.sizeType);
	        		// Frame thickness times the view's points per size inch gives pixels; a
	        		// thickness of 0.25 at 200 gives 50, which plus 20 px at density 2 makes a 70
	        		// px margin.
	        		int offset = (int)(frameWidth * photoView.caclulatePointsPerSizeInch(size_desc));
	        		if(offset > 0) {
	        			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)bottomContainer.getLayoutParams();
	        			offset += (int)(10 * ratio);
	        			layoutParams.bottomMargin = offset;
	        			layoutParams.rightMargin = offset;
	        			bottomContainer.setLayoutParams(layoutParams);
	                    FrameLayout.LayoutParams warning2Params = (FrameLayout.LayoutParams)warningContainer.getLayoutParams();
	                    warning2Params.leftMargin = offset;
	                    warning2Params.bottomMargin = offset;
	                    warningContainer.setLayoutParams(warning2Params);
	        		}
	        	}
	    	}
	    } catch (Exception e) {
	    	PhotobookLogger.error(e.toString());
		}
	}

	/**
	 * Places the edit/delete and warning groups over the easel artwork. Margins are fixed offsets
	 * chosen by whether the photo is square, horizontal or otherwise, scaled by the view's frame
	 * scale factors. On screens narrower than 480 px the warning, edit and delete buttons become
	 * 30 dp squares with 4 dp side and 2 dp vertical padding.
	 */
	private void layoutEaselBox(ViewGroup outerContainer, Bitmap bitmap, SizeTypeDescription size_desc) {
		if(outerContainer == null)
			return;
        CustomPhotoView easelLayout = (CustomPhotoView)outerContainer.findViewById(R.id.select_size_box_image);
        if(easelLayout == null)
        	return;
    	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)easelLayout.getLayoutParams();
        ViewGroup bottomContainer = (ViewGroup)outerContainer.findViewById(R.id.editDeleteLayout);
        ViewGroup warningContainer = (ViewGroup)outerContainer.findViewById(R.id.lowresolution_warning_Layout);
        int offSet = 0;
        int left = 0;
        EaselTemplate.PhotoShape shape = EaselTemplate.checkPhotoSize(size_desc, bitmap);
        boolean isSquare = shape == EaselTemplate.PhotoShape.PHOTO_SQUARE;
		boolean isHorizontal = EaselTemplate.checkPhotoSize(size_desc, bitmap) == EaselTemplate.PhotoShape.PHOTO_HORIZONTAL;
        offSet = (int)((isSquare ? 232 : (isHorizontal ? 175 : 235)) * easelLayout.frameScaleX);
        left = (int)((isSquare ? 100 : (isHorizontal ? 95 : 120)) * easelLayout.frameScaleY);
        int offSet2 = (int)((isSquare ? 150 : (isHorizontal ? 135 : 160)) * easelLayout.frameScaleY);
        int left2 = (int)((isSquare ? 135 : (isHorizontal ? 100 : 190)) * easelLayout.frameScaleX);
        FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams)bottomContainer.getLayoutParams();
        buttonParams.bottomMargin = left;
        buttonParams.rightMargin = offSet;
        bottomContainer.setLayoutParams(buttonParams);
        FrameLayout.LayoutParams warningParams = (FrameLayout.LayoutParams)warningContainer.getLayoutParams();
        warningParams.leftMargin = left2;
        warningParams.bottomMargin = offSet2;
        warningContainer.setLayoutParams(warningParams);
        DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
		if (screenWidth < 480) {
	        double ratio = PurpleRainApp.getLastInstance().getDeviceDensity();
	    	ImageButton image = (ImageButton)warningContainer.findViewById(R.id.warningButton);
	    	LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams)image.getLayoutParams();
	    	int size = (int)(30 * ratio);
	    	imageParams.width = size;
	    	imageParams.height = size;
	    	offSet = (int)(4 * ratio);
	    	left = (int)(2 * ratio);
	        image.setPadding(offSet, left, offSet, left);
	    	image.setLayoutParams(imageParams);

	        Button button = (Button)bottomContainer.findViewById(R.id.editButton);
        	LinearLayout.LayoutParams buttonParams1 = (LinearLayout.LayoutParams)button.getLayoutParams();
        	buttonParams1.width = size;
        	buttonParams1.height = size;
            button.setPadding(offSet, left, offSet, left);
        	button.setLayoutParams(buttonParams1);

        	button = (Button)bottomContainer.findViewById(R.id.deleteButton);
        	buttonParams1 = (LinearLayout.LayoutParams)button.getLayoutParams();
        	buttonParams1.width = size;
        	buttonParams1.height = size;
            button.setPadding(offSet, left, offSet, left);
        	button.setLayoutParams(buttonParams1);
		}
	}

    /**
     * Decides whether a size would print below the size's minimum DPI. Print dimensions are parsed
     * from the size name's WxH part and multiplied by minDpi and the crop zoom: 4x6 with minDpi
     * 100 and zoom 1 needs 400 px on the short side, so a 3000 by 350 photo is flagged. Returns
     * false for Dropbox or Flickr sources, an empty size, zero image size, no quantity, or any
     * exception, which is reported.
     */
    private boolean isLowResolution(String sizeType, ShoppingCart.CartItem cartItem) {
        boolean isLowResolution = false;
        try {
            if (cartItem.getSelectedPhoto().photoSource == Source.Dropbox) {
                return false;
            }

            if (cartItem.getSelectedPhoto().photoSource == Source.Flickr) {
                return false;
            }

        	if(sizeType.isEmpty()) {
                return false;
        	}

            boolean b_rotate = false;
            float zoom = 1.0F;

        	PhotoEditHelperBase.ImageMeta editInfo = cartItem.getEditInfo(sizeType);
        	if(editInfo != null) {
        		// Rotation counts only when it differs from 0 by at least 0.01.
        		b_rotate = !(Math.abs(editInfo.rotate - 0.0F) < 0.01F);
        		zoom = editInfo.zoom;
        	}

            int image_width = cartItem.getImageWidth();
            int image_height = cartItem.getImageHeight();
            if(image_width== 0 || image_height == 0) {
                return false;
            }
            if (image_width < 1 || image_height < 1) {
                return false;
            }
            if(cartItem.getQuantity(sizeType) <= 0) {
            	return false;
            }

            int min = Math.min(image_width, image_height);
            int max = Math.max(image_width, image_height);
            SizeTypeManager.SizeTypeDescription desc = SizeTypeManager.sharedController().findSizeTypeDescription(sizeType);
            // Text after the first underscore is kept, so x_5x7 parses as 5 by 7; a name without
            // an x throws and falls to the catch.
            if(sizeType.contains("_")) {
            	sizeType = sizeType.substring(sizeType.indexOf("_") + 1);
            }
            int width = Integer.valueOf(sizeType.substring(0, sizeType.indexOf("x")));
            int height = Integer.valueOf(sizeType.substring(sizeType.indexOf("x") + 1, sizeType.length()));
            int sizeW = (int)(width * desc.minDpi * zoom);
            int sizeH = (int)(height * desc.minDpi * zoom);
            boolean sameFrame = cartItem.getImageHeight() == cartItem.getImageHeight();
            if (sameFrame && Math.abs((double)zoom - 1.0D) < 0.01D)
            {
                // Without zoom only the short side is checked
                if (min < sizeW)
                	isLowResolution = true;
            }
            else
            {
            	// With zoom away from 1, a rotated crop needs the short side to reach sizeH;
            	// otherwise the short side must reach sizeW and the long side sizeH.
            	if (b_rotate ? min < sizeH : (min < sizeW || max < sizeH))
            	{
            		isLowResolution = true;
            	}
            }
        }
        catch (Exception e)
        {
            PhotobookLogger.sendExceptionToGA(e);
            return false;
        }

        return isLowResolution;
    }

    /**
     * Walks every cart item against every size description, counting prints, granting free prints
     * and adding paid ones to the subtotal, then writes the totals bar and stores the subtotal in
     * the cart. freeCount from the account is spent across the whole cart in item order.
     */
    @SuppressWarnings("deprecation")
    private void updateSubtotal()
    {
        double subTotal = 0.0D;
        List<SizeTypeManager.SizeTypeDescription> list = SizeTypeManager.sharedController().getSizeTypeDescriptions();
        int freeCount = Account.getFPFreeCount();
		int cartSumCount = 0;
		int paidSumCount = 0;
		int freeSumCount = 0;

		List<CartItem> cart_list = ShoppingCart.getInstance().getItems();
		for (CartItem item : cart_list) {
			for (SizeTypeManager.SizeTypeDescription desc : list) {
        		String sizeStr = desc.sizeType;

        		int count = item.getQuantity(sizeStr);
        		int maxFreeCount = RemoteConfig.getFreeNumbers(desc.sizeType, 10);

				if(desc.freeEligible && maxFreeCount > 0) {
					boolean hasFreeSlot = false;
					// At most one free print per item and size. Example: freeCount 1, item A with
					// 3 prints of an eligible size and item B with 2: A takes the free print (1
					// free, 2 paid), B pays for both, giving 5 prints, 1 free, 4 paid.
					if(count > 0 && freeCount > 0) {
						item.setForcePaid(0);
						count--;
						freeCount--;
						hasFreeSlot = true;
					}
					else {
						// The item's force-paid flag is rewritten for every eligible description,
						// so the last eligible size in list order decides its final value.
						item.setForcePaid(1);
					}

	            	if(hasFreeSlot) {
	                	freeSumCount++;
	                	cartSumCount++;
	            	}
            	}

            	paidSumCount += count;
            	cartSumCount += count;

            	float price = 0.0f;
            	// Eligible and other sizes read prices with different second arguments; count here
            	// is already net of any free print.
            	if(desc.freeEligible && maxFreeCount > 0) {
            		price = RemoteConfig.getPrintPrice(desc.sizeType, 2);
            	}
            	else {
            		price = RemoteConfig.getPrintPrice(desc.sizeType, 1);
            	}
                subTotal += count * price;
        	}

    	}

        TextView mainTitle = (TextView)findViewById(R.id.purplerain_subtotal_bar_main_title);
        TextView subTitle = (TextView)findViewById(R.id.purplerain_subtotal_bar_sub_title);
        ImageView subTitleInfo = (ImageView)findViewById(R.id.purplerain_subtotal_bar_sub_title_info);
        if(subTitleInfo != null) {
            subTitleInfo.setOnClickListener(new View.OnClickListener() {

            	@Override
                public void onClick(View v)
                {
                    showOverlayInfo();
                }

            });
        }
        ShoppingCart.getInstance().setSubTotal(subTotal);
        // In France the count words take an s suffix when a count is above 1; elsewhere the suffix
        // is empty.
        String s = RegionHelper.isFR() ? "s" : "";
        String title = String.format(RegionHelper.getString(R.string.TXT_SELECT_SIZE_TOTAL), new Object[] {
            Integer.valueOf(cartSumCount), Integer.valueOf(freeSumCount), freeSumCount > 1 ? s : "", Integer.valueOf(paidSumCount), paidSumCount > 1 ? s : ""
        });
        if (mainTitle != null)
        {
            mainTitle.setText(title);
            if (lightTypeface != null)
                mainTitle.setTypeface(lightTypeface);
        }
        String sub_title;
        // A zero subtotal shows the free text instead of a price.
        if (subTotal <= 0.0D)
            sub_title = getResources().getString(R.string.TXT_SELECT_SIZE_SUBTOTAL_FREE);
        else
            sub_title = String.format(RegionHelper.getString(R.string.TXT_SELECT_SIZE_SUBTOTAL), new Object[] {
                    RegionHelper.getRegionPrice((float)subTotal)
                });
        subTitle.setText(sub_title);
        if (mediumTypeface != null)
            subTitle.setTypeface(mediumTypeface);
        totalQuantity = cartSumCount;
        // The cart action stays hidden until at least one print is counted.
        if (cartSumCount >= 1)
        {
            if (cartMenuItem != null)
                cartMenuItem.setVisible(true);
        } else
        if (cartMenuItem != null)
            cartMenuItem.setVisible(false);
    }

    private void showOverlayInfo()
    {
        // A new cancellable dialog showing the overlay info page is created on each tap.
        overlayInfoDialog = new PromoOverlayDialog(this) {

            @Override
            protected String getUrl()
            {
                return Preference.urlForStaticPage("overlay_info_new.php");
            }

        };
        overlayInfoDialog.setCancelable(true);
        overlayInfoDialog.show();
    }

    /**
     * Both arrows are shown, then hidden at the ends; with a single item both end up hidden.
     */
    private void updateArrowVisibility()
    {
    	realrightArrowButton.setVisibility(View.VISIBLE);
		realleftArrowButton.setVisibility(View.VISIBLE);
        int nItems = ShoppingCart.getInstance().getItems().size();
		if(currentItem == (nItems - 1)) {
			realrightArrowButton.setVisibility(View.INVISIBLE);
		}
		if(currentItem == 0) {
			realleftArrowButton.setVisibility(View.INVISIBLE);
		}
    }

    /**
     * Rebuilds the adapter from the cart's preview URLs. Items whose file: URI points to a missing
     * file are deleted from the cart and get no page. The new adapter recreates every page and the
     * pager returns to currentItem.
     */
    private void reloadPager()
    {
        List<String> previewList = new ArrayList<String>();
        List<CartItem> items = ShoppingCart.getInstance().getItems();
        for (int i = 0; i < items.size(); i++)
        {
            CartItem item = items.get(i);
            if (Scheme.ofUri(item.getUri()) == Scheme.FILE) {
                String filePath = Scheme.FILE.crop(item.getUri());
                File file = new File(filePath);
                if (!file.exists()) {
                    ShoppingCart.getInstance().deleteItem(item);
                }
                else {
                	previewList.add(item.getPreview());
                }
            }
            else {
            	previewList.add(item.getPreview());
            }
        }
        pagerAdapter = new SizePagerAdapter(previewList);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentItem);
        pager.setBackgroundColor(0xff0000);
        // This resource background replaces the colour set on the line before.
        pager.setBackgroundResource(R.drawable.empty);
    }

    /**
     * Opens the quantity picker for the tapped size on the current item, after focusing the bar on
     * the item's last-selected size. The dialog gets the current quantity, whether the duplicate
     * alert was shown, the finish, the force-paid flag except for the free size type, and the free
     * quantity available; easel and wallet sizes also trigger a one-time help page.
     */
    public void onClickSizeTabItem(final String clickedSize)
    {
        List<ShoppingCart.CartItem> items = ShoppingCart.getInstance().getItems();
        if (clickedSize.length() <= 0 || currentItem >= items.size() || currentItem < 0) {
            return;
        }

        final ShoppingCart.CartItem cartItem = items.get(currentItem);
        String lastSize = cartItem.getLastSelectSize();
		AppLogger.d("sz", "lastSelectedSize = " + lastSize);

        int foucsIdx = 0;
        for (foucsIdx = 0; foucsIdx < currentSizesBar().sizeTypes.size() && !(currentSizesBar().sizeTypes.get(foucsIdx)).equals(lastSize); foucsIdx ++);
        currentSizesBar().setSizeViewFocus(foucsIdx);

        boolean alertAlreadyShown = cartItem.isAlertShownWithSize(clickedSize);
        int clickedSizeQuantity = cartItem.getQuantity(clickedSize);
        SizeQuantityDialog quantityPickerDlg = new SizeQuantityDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("max", 100);
		if(SizeTypeManager.isWalletType(clickedSize)) {
			// Wallet quantities are shown divided by 4: 8 stored gives 2 in the picker.
			bundle.putInt("quantity", clickedSizeQuantity / 4);
		} else {
			bundle.putInt("quantity", clickedSizeQuantity);
		}
		bundle.putBoolean("isAlertShown", alertAlreadyShown);
		bundle.putString("size", clickedSize);
		// 0 for glossy, 1 for any other finish.
		bundle.putInt("glossy_matte", !cartItem.getFinish(clickedSize).equals(ShoppingCart.glossyFinish) ? 1 : 0);
		if(!clickedSize.equals(SizeTypeManager.sharedController().getFreeSizeType())) {
			bundle.putInt("force4x6Paid", cartItem.getForcePaid());
		}
		// Remaining free quantity in the cart plus what this item already used, so the item's own
		// free prints count as available in the picker.
		bundle.putInt("useQuantityRecord", ShoppingCart.getInstance().getRemainFreeQuartity() + cartItem.getUseQuantityRecord());
		quantityPickerDlg.setArguments(bundle);
        quantityPickerDlg.show(getSupportFragmentManager(), "QuantityPickerDialog");
		SizeTypeDescription desc = SizeTypeManager.sharedController().findSizeTypeDescription(clickedSize);
		if(SizeTypeManager.isEaselType(desc.sizeType)) {
			showEaselHelpOverlayDialog();
		}
		else if(SizeTypeManager.isWalletType(desc.sizeType)) {
			showWalletHelpOverlayDialog();
		}
    }

    private void previousItem()
    {
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        // Only moves the pager; onPageSelected then updates currentItem and the rest of the page
        // state.
        if (currentItem > 0)
        {
            pager.setCurrentItem(currentItem - 1);
        }
        updateArrowVisibility();
    }

    private void nextItem()
    {
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        // Only moves the pager when a later page exists; onPageSelected does the refresh.
        int count = ShoppingCart.getInstance().getItems().size();
        if (currentItem < count - 1)
        {
            pager.setCurrentItem(currentItem + 1);
        }
        updateArrowVisibility();
    }

    @Override
    public void onBackPressed()
    {
         super.onBackPressed();
    }

    /**
     * Opens the editor for the current item, passing its index, id and last-selected size. This
     * activity registers as the editor's static listeners, so quantity or new-size results come
     * back through setItemQuantity. An empty cart finishes this screen instead.
     */
    public void onEditCartItem()
    {
        List<CartItem> items = ShoppingCart.getInstance().getItems();
        if (items.size() <= 0)
        {
            finish();
            return;
        }
        if (currentItem > items.size() - 1)
            currentItem = items.size() - 1;
        if (currentItem < 0)
            currentItem = 0;
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("item", getCurrentItem());
        intent.putExtra("itemID", items.get(currentItem).getItemID());
        intent.putExtra("size", items.get(currentItem).getLastSelectSize());
        EditorActivity.setQuantityListener(this);
        EditorActivity.setItemNewSizeListener(this);
        startActivity(intent);
    }

    /**
     * Updates the screen after a cart item was already removed elsewhere; deleteCI is its preview
     * URL. count starts as the old cart size and after the decrement equals the new size, so a
     * match with index means the last page went: with 5 items and index 4 removed, 4 remain and
     * currentItem becomes 3.
     */
    public void onDeleteCartItemByIndex(int index, String deleteCI)
    {
        AppLogger.w("delete", (new StringBuilder("delete ")).append(index).toString());
        int count = ShoppingCart.getInstance().getItems().size() + 1;
        if (index < 0)
            return;
        // When nothing remains the cart is cleared and the screen finishes; the refreshes below
        // still run.
        if (ShoppingCart.getInstance().getItems().size() == 0)
        {
            ShoppingCart.getInstance().clear();
            finish();
        } else
        {
            count--;
            if (count == index)
                setCurrentItem(index - 1);
            else
                setCurrentItem(index);
            if (pagerAdapter != null)
            {
                pagerAdapter.removeViewByUrl(deleteCI);
                pager.setCurrentItem(currentItem);
            } else
            {
                reloadPager();
            }
        }
        updateSubtotal();
        updateArrowVisibility();
        updateTitleText();
        (currentSizesBar()).updateTabTitle(getCartItem(currentItem));
    }

    /**
     * Removes the current item from the cart and drops its page. The index check guards against a
     * stale currentItem, and the same last-page rule as onDeleteCartItemByIndex moves the
     * selection back one when the last page is deleted.
     */
    public void onDeleteCartItem()
    {
        int index = getCurrentItem();
        AppLogger.w("delete", (new StringBuilder("delete ")).append(index).toString());
        List<CartItem> items = ShoppingCart.getInstance().getItems();
        int count = items.size();
        if (index >= count || index < 0)
            return;
        ShoppingCart.CartItem cartItem = items.get(index);
        if (cartItem == null)
            return;
        ShoppingCart.getInstance().deleteItem(index);
        if (ShoppingCart.getInstance().getItems().size() == 0)
        {
            ShoppingCart.getInstance().clear();
            finish();
        } else
        {
            count--;
            if (count == index)
                setCurrentItem(index - 1);
            else
                setCurrentItem(index);
            if (pagerAdapter != null)
            {
                // POSITION_NONE in the adapter makes the pager rebuild all pages after this
                // removal, so page tags and positions are renumbered.
                pagerAdapter.removeViewByIndex(index);
                pager.setCurrentItem(currentItem);
            } else
            {
                reloadPager();
            }
        }
        updateSubtotal();
        updateArrowVisibility();
        updateTitleText();
        (currentSizesBar()).updateTabTitle(getCartItem(currentItem));
    }

    /**
     * Receives a new quantity for one size of the current item. Raising 4x6 from 1 to 2, or giving
     * a non-square 5x7 its first print in a cart that is not all square, offers to apply the
     * change to every photo in the same state; lowering 4x6 from 2 to 1 or a non-square 5x7 from 1
     * to 0 offers an undo for all. Otherwise the change applies to this photo only.
     */
    @Override
    public void setItemQuantity(final String sizeType, final int quantity, final String finish, final int freeQuantity, final int usedQuantity)
    {
        int index = getCurrentItem();
        final ShoppingCart.CartItem cartItem = ShoppingCart.getInstance().getItems().get(index);
        // -1 means no change; the item is read before this check.
        if (quantity == -1)
            return;
        final int oldQuantity = cartItem.getQuantity(sizeType);
        boolean showDuplicatePopUp = false;
        boolean showToast = false;
        // Counts items, this one included, still at 1 print of 4x6; the prompt appears only when
        // at least one other photo is in that state.
        if ("4x6".equalsIgnoreCase(sizeType) && oldQuantity == 1 && quantity == 2)
        {
            List<CartItem> itemsList = ShoppingCart.getInstance().getItems();
            int sameItemCount = 0;
            if (itemsList != null && !itemsList.isEmpty())
            {
                for (CartItem item : itemsList)
                {
                    if (item.getQuantity(sizeType) == 1 && "4x6".equalsIgnoreCase(sizeType))
                        sameItemCount++;
                }
            }
            showDuplicatePopUp = sameItemCount > 1;
        }
        // Undo case: counts items at 2 prints of 4x6, this one included.
        if ("4x6".equalsIgnoreCase(sizeType) && oldQuantity == 2 && quantity == 1)
        {
            List<CartItem> itemsList = ShoppingCart.getInstance().getItems();
            int sameItemCount = 0;
            if (itemsList != null && !itemsList.isEmpty())
            {
                for (CartItem item : itemsList)
                {
                    if ("4x6".equalsIgnoreCase(sizeType) && item.getQuantity(sizeType) == 2)
                        sameItemCount++;
                }

            }
            showToast = sameItemCount > 1;
        }
        // First 5x7 print: counts non-square items still at 0 prints of 5x7.
        if ("5x7".equalsIgnoreCase(sizeType) && !ShoppingCart.getInstance().isAllSquare() && !cartItem.isSquare() &&
                oldQuantity == 0 && quantity == 1)
        {
            List<CartItem> itemsList = ShoppingCart.getInstance().getItems();
            int sameItemCount = 0;
            if (itemsList != null && !itemsList.isEmpty())
            {
                for (CartItem item : itemsList)
                {
                    if (item.getQuantity(sizeType) == 0 && "5x7".equalsIgnoreCase(sizeType) && !item.isSquare())
                        sameItemCount++;
                }
            }
            showDuplicatePopUp = sameItemCount > 1;
        }
        // 5x7 undo: counts non-square items at exactly 1 print of 5x7.
        if ("5x7".equalsIgnoreCase(sizeType) && !ShoppingCart.getInstance().isAllSquare() && !cartItem.isSquare() &&
                oldQuantity == 1 && quantity == 0)
        {
            List<CartItem> itemsList = ShoppingCart.getInstance().getItems();
            int sameItemCount = 0;
            if (itemsList != null && !itemsList.isEmpty())
            {
                for (CartItem item : itemsList)
                {
                    if ("5x7".equalsIgnoreCase(sizeType) && item.getQuantity(sizeType) == 1 && !item.isSquare())
                        sameItemCount++;
                }
            }
            showToast = sameItemCount > 1;
        }
        // The baseline arm of the SelectSizeAlerts experiment never prompts.
        if (AorBTestHelper.sharedInstance().isVariationBaseline("SelectSizeAlerts"))
        {
            showDuplicatePopUp = false;
            showToast = false;
        }
        // A cart with at most one item never prompts, since there are no other photos to apply to.
        if (ShoppingCart.getInstance().getItems() == null || ShoppingCart.getInstance().getItems().size() <= 1)
        {
            showDuplicatePopUp = false;
            showToast = false;
        }
        if (showDuplicatePopUp)
        {
            if ("4x6".equalsIgnoreCase(sizeType))
            {
                (new AlertDialog.Builder(this)).setTitle(String.format(RegionHelper.getString(R.string.TXT_TITLE_DUPLICATE_4_6), new Object[] {
                    SizeTypeManager.sharedController().getSizeTypeShortTitle(sizeType)
                })).setMessage(String.format(RegionHelper.getString(R.string.TXT_BODY_DUPLICATE_4_6), new Object[] {
                    SizeTypeManager.sharedController().getSizeTypeShortTitle(sizeType)
                })).setPositiveButton(R.string.TXT_THIS_PHOTO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        applyQuantityChange(false, false, sizeType, quantity, finish, freeQuantity, usedQuantity);
                    }

                }).setNegativeButton(R.string.TXT_ALL_PHOTOS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
						// Choosing all photos also records the change in the size history before
						// applying it.
						SizeTypeManager.saveSizeHistory(sizeType, oldQuantity, quantity);
                        applyQuantityChange(true, false, sizeType, quantity, finish, freeQuantity, usedQuantity);
                    }

                }).setNeutralButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }

                }).create().show();
            } else
            {
                if ("5x7".equalsIgnoreCase(sizeType))
                {
                    (new AlertDialog.Builder(this)).setTitle(String.format(RegionHelper.getString(R.string.TXT_TITLE_ADDITIONAL_5_7), new Object[] {
                        SizeTypeManager.sharedController().getSizeTypeShortTitle(sizeType)
                    })).setMessage(String.format(RegionHelper.getString(R.string.TXT_BODY_ADDITIONAL_5_7), new Object[] {
                        SizeTypeManager.sharedController().getSizeTypeShortTitle(sizeType)
                    })).setPositiveButton(R.string.TXT_THIS_PHOTO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            applyQuantityChange(false, false, sizeType, quantity, finish, freeQuantity, usedQuantity);
                        }

                    }).setNegativeButton(R.string.TXT_ALL_PHOTOS, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
							SizeTypeManager.saveSizeHistory(sizeType, oldQuantity, quantity);
                            applyQuantityChange(true, false, sizeType, quantity, finish, freeQuantity, usedQuantity);
                        }

                    }).setNeutralButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }

                    }).create().show();
                }
            }
        } else
        if (showToast)
            (new AlertDialog.Builder(this)).setTitle(R.string.TXT_UNDO_SELECT_SIZE_TITLE).setMessage(R.string.TXT_UNDO_SELECT_SIZE_BODY).setPositiveButton(R.string.TXT_THIS_PHOTO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    applyQuantityChange(false, true, sizeType, quantity, finish, freeQuantity, usedQuantity);
                }

            }).setNegativeButton(R.string.TXT_ALL_PHOTOS, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    applyQuantityChange(true, true, sizeType, quantity, finish, freeQuantity, usedQuantity);
                }

            }).setNeutralButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }

            }).create().show();
        else
            applyQuantityChange(false, false, sizeType, quantity, finish, freeQuantity, usedQuantity);
    }

    /**
     * Applies a quantity, finish and fresh edit info for one size to the current item or, with
     * applyToAll, to every item in the same pre-change state (undo: 4x6 at 2 or non-square 5x7 at
     * 1; otherwise 4x6 at 1 or non-square 5x7 at 0). The subtotal and tab titles refresh per item;
     * its page then shows the changed size, or the nearest size that still has prints when the
     * quantity drops to 0.
     */
    private void applyQuantityChange(boolean applyToAll, boolean isUndo, String sizeType, int quantity, final String finish, int freeQuantity, int usedQuantity)
    {
        int index = getCurrentItem();
        ShoppingCart.CartItem cartItem = ShoppingCart.getInstance().getItems().get(index);
        List<ShoppingCart.CartItem> itemCartItemList = new ArrayList<ShoppingCart.CartItem>();
        if (applyToAll)
        {
            List<ShoppingCart.CartItem> items = ShoppingCart.getInstance().getItems();
            if (items != null && !items.isEmpty())
            {
				for (CartItem item : items) {
					if (isUndo) {
						if (("4x6".equalsIgnoreCase(sizeType) && item.getQuantity(sizeType) == 2)||("5x7".equalsIgnoreCase(sizeType) && item.getQuantity(sizeType) == 1 && !item.isSquare())) {
							itemCartItemList.add(item);
						}
					} else {
						if ((item.getQuantity(sizeType) == 1 && "4x6".equalsIgnoreCase(sizeType)) || (item.getQuantity(sizeType) == 0 && "5x7".equalsIgnoreCase(sizeType) && !item.isSquare())) {
							itemCartItemList.add(item);
						}
					}
				}
            }
        } else
        {
            itemCartItemList.add(cartItem);
        }
        if (!itemCartItemList.isEmpty())
        {
            itemLoop:
            for (ShoppingCart.CartItem item : itemCartItemList)
            {
                // Items are fetched again by id so the cart's own instance is updated.
                ShoppingCart.CartItem targetItem = ShoppingCart.getInstance().getItemByItemID(item.getItemID());
                int has_quantity = 0;
                // has_quantity totals every size before the change, telling whether the item had
                // any prints at all.
                Iterator<String> snlistIterator = targetItem.getSizeList().iterator();
                do {
                	if(!snlistIterator.hasNext()) {
                		break;
                	}
                	String ssa = snlistIterator.next();
                	if(ssa != null && !ssa.isEmpty()) {
                		has_quantity += targetItem.getQuantity(ssa);
                	}
                } while (true);

                targetItem.setQuantity(sizeType, quantity, true);
                targetItem.initEditInfo(sizeType, new BitmapObject(targetItem.getItemID(), targetItem.getImageWidth(), targetItem.getImageHeight()), false);
                targetItem.setFinish(sizeType, finish);
                updateSubtotal();
                // The last-selected size is set to sizeType only while the tab title refreshes, so
                // the bar shows the changed size, then restored; updateImagePage below decides the
                // lasting value.
                String lastSize = targetItem.getLastSelectSize();
                targetItem.setLastSelectSize(sizeType);
                if (targetItem.getItemID().equalsIgnoreCase(cartItem.getItemID()))
                    currentSizesBar().updateTabTitle(targetItem, true);
                else
                    currentSizesBar().updateTabTitle(targetItem, false);
                targetItem.setLastSelectSize(lastSize);
                int indexOfCartItem = ShoppingCart.getInstance().getItems().indexOf(targetItem);
                if (indexOfCartItem < 0)
                    continue;
                if (quantity > 0)
                {
                    updateImagePage(indexOfCartItem, sizeType);
                    // Forces a rebuild even when the size did not change, so a photo that had no
                    // prints loses its half opacity.
                    if (has_quantity == 0) {
                    	updateSizeImage(indexOfCartItem, true);
                    }
                    continue;
                }
                try {
                    targetItem.getLastSelectSize();
                    int focusIndex = 0;
                    // Searches outward from the cleared size: step 0 checks itself, then each step
                    // tries the lower neighbour before the higher one. With sizes A, B, C, D, C
                    // cleared, B at 0 and D at 3, step 1 picks D.
                    for (focusIndex = 0; focusIndex < currentSizesBar().sizeTypes.size() && !(currentSizesBar().sizeTypes.get(focusIndex)).equals(sizeType); focusIndex ++);
                    // Move to the nearest size that still has a quantity
                    for (int i = 0; i < currentSizesBar().sizeTypes.size(); i++) {
                    	int prev = focusIndex - i;
                    	if(prev >= 0 && targetItem.getQuantity(currentSizesBar().sizeTypes.get(prev)) > 0) {
                    		updateImagePage(indexOfCartItem, currentSizesBar().sizeTypes.get(prev));
                    		continue itemLoop;
                    	}
                    	int next = focusIndex + i;
                    	if(next < currentSizesBar().sizeTypes.size() && targetItem.getQuantity(currentSizesBar().sizeTypes.get(next)) > 0) {
                    		updateImagePage(indexOfCartItem, currentSizesBar().sizeTypes.get(next));
                    		continue itemLoop;
                    	}
                    }
                    updateSizeImage(indexOfCartItem, true);
                } catch (Exception e) {
                	e.printStackTrace();
                }
                // Reached when no size has prints or the search threw; the page falls back to the
                // first supported size.
                updateImagePage(indexOfCartItem, SizeTypeManager.sharedController().getSupportedSizeTypes().get(0));
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);
            // A configuration change is answered by requesting portrait orientation.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
        	PhotobookLogger.error(ex.toString());
        }
    }

    /**
     * Checkout routing: signed-in users with an address go to the review page, those without one
     * add an address, and others sign in first with the review page as the forward target, named
     * by its class name without the package prefix.
     */
    public void CheckOutOperationOfSelectSize()
    {
        try
        {
            if (Account.hasLogin())
            {
                if (Account.hasAddress())
                {
                    Intent intent = new Intent();
                    intent.setClass(this, ReviewAddressActivity.class);
                    intent.setAction(ReviewAddressActivity.REVIEW_NORMAL_ACTION);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                } else
                {
                    Intent intent = new Intent();
                    intent.setClass(this, EditAddressActivity.class);
                    intent.setAction(EditAddressActivity.NEW_ADDRESS_ACTION);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
            } else
            {
                Bundle params = new Bundle();
                params.putInt("SelectPage", 1);
                Intent intent1 = new Intent(this, SigninActivity.class);
                intent1.putExtra("ForwardPage", ReviewAddressActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
                intent1.addCategory("android.intent.category.DEFAULT");
                startActivity(intent1);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        }
        catch (Exception e)
        {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Pages to each item with a low-resolution size and re-applies that size's quantity through
     * setItemQuantity, with glossy for small sizes and matte otherwise. The break leaves only the
     * size loop, so every item is visited.
     */
    public void FindFirstBlureImage()
    {
        List<ShoppingCart.CartItem> items = ShoppingCart.getInstance().getItems();
        for (int i = 0; i < items.size(); i++)
        {
            ShoppingCart.CartItem item = items.get(i);
            for (String sizeType:item.getSizeFinishMap().keySet()) {
                if (isLowResolution(sizeType, item))
                {
                	pager.setCurrentItem(i);
                    String finish = SizeTypeManager.sharedController().getSmallSizeTypes().contains(sizeType) ? ShoppingCart.glossyFinish : ShoppingCart.matteFinish;
					setItemQuantity(sizeType, item.getQuantity(sizeType), finish, 0, item.getUseQuantityRecord());
                    break;
                }
            }
        }
    }

    /**
     * Shows the no-quantity dialog when some photo has no prints in any size; otherwise goes
     * straight to checkout. An error showing the dialog is ignored and does not fall through to
     * checkout.
     */
    public void CheckQuantityAlertDlg()
    {
        boolean bFound = findFirstNoQuantityIndex() >= 0;
        if (bFound && noQuantityDialog != null)
        {
            try
            {
                noQuantityDialog.show(getSupportFragmentManager(), "mNoQuantityAlertDialog");
            }
            catch (Exception exception) { }
            return;
        } else
        {
            CheckOutOperationOfSelectSize();
            return;
        }
    }

    public void FindFirstNoQuantityImage()
    {
        int i = findFirstNoQuantityIndex();
        if (i >= 0)
            pager.setCurrentItem(i);
    }

    /**
     * Index of the first item whose quantities across all size descriptions sum to 0, or -1 when
     * every item has prints.
     */
    private int findFirstNoQuantityIndex(){
        List<ShoppingCart.CartItem> items = ShoppingCart.getInstance().getItems();
        List<SizeTypeManager.SizeTypeDescription> list = SizeTypeManager.sharedController().getSizeTypeDescriptions();
        for (int i = 0; i < items.size(); i++){
            int hasQuantity = 0;
            for (SizeTypeManager.SizeTypeDescription sizeDesc : list) {
                hasQuantity += items.get(i).getQuantity(sizeDesc.sizeType);
            }
            if (hasQuantity == 0)
                return i;
        }
        return -1;
    }

    /**
     * Shows the easel help page only until the preference flag is set; the flag is written inside
     * the posted task, which runs after the current work such as showing the quantity picker.
     */
    public void showEaselHelpOverlayDialog() {
		if (!hasShownEaselHelpOverlay()) {
			try {
				Handler handle = new Handler();
				handle.post(new Runnable() {
					@Override
					public void run() {
						showEaselHelp();
						setHasShownEaselHelpOverlay(true);
					}
				});
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
    }

	/**
	 * Same once-only behaviour for the wallet help page, with its own preference flag.
	 */
	public void showWalletHelpOverlayDialog() {
		if (!hasShownWalletHelpOverlay()) {
			try {
				Handler handle = new Handler();
				handle.post(new Runnable() {
					@Override
					public void run() {
						showWalletHelp();
						setHasShownWalletHelpOverlay(true);
					}
				});
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	@Override
	public void showEaselHelp() {
		PromoOverlayDialog dialog = new PromoOverlayDialog(this) {
			@Override
			protected String getUrl() {
				return SelectSizeActivity.this.getResources().getString(R.string.TXT_EASEL_INFO_LINK);
			}
		};
		dialog.setCancelable(true);
		dialog.show();
	}

	public boolean hasShownEaselHelpOverlay() {
		return PreferenceStore.instance().getBoolean("hasShowEaselHelpOverlay", false);
	}

	public void setHasShownEaselHelpOverlay(boolean value) {
    	PreferenceStore.instance().putBoolean("hasShowEaselHelpOverlay", value);
	}

	@Override
	public void showWalletHelp() {
		PromoOverlayDialog dialog = new PromoOverlayDialog(this) {
			@Override
			protected String getUrl() {
				return SelectSizeActivity.this.getResources().getString(R.string.TXT_WALLET_INFO_LINK);
			}
		};
		dialog.setCancelable(true);
		dialog.show();
	}

	public boolean hasShownWalletHelpOverlay() {
		return PreferenceStore.instance().getBoolean("hasShowWalletHelpOverlay", false);
	}

	public void setHasShownWalletHelpOverlay(boolean value) {
    	PreferenceStore.instance().putBoolean("hasShowWalletHelpOverlay", value);
	}

	/**
	 * Editor results for an added size take the same path as picker results, including any
	 * apply-to-all prompt.
	 */
	@Override
	public void addItemNewSize(String sizeType, int quantity, String finish, int freeQuantity, int useQuantity) {
		setItemQuantity(sizeType, quantity, finish, freeQuantity, useQuantity);
	}

	private void initThreeDSecure() {
		ThreeDSecureHelper.getInstance().init(this.getApplicationContext());
	}

	/**
	 * Final box sizing by size kind. Wallet sizes hide the single photo and show a two-column grid
	 * of four cells with gutters; easel sizes clear the inner frame margins and keep the photo;
	 * all others size the box to the photo plus margins. Here marginW is the callers' 1 dp padding
	 * and marginH their border thickness.
	 */
	private void layoutSizeBox(PhotoSizeInfo sizeInfo, ViewGroup outerContainer, int marginW,int marginH) {
        ViewGroup selectSizeBox = (ViewGroup)outerContainer.findViewById(R.id.select_size_box);
        NoScrollRecyclerView walletLayout = (NoScrollRecyclerView)outerContainer.findViewById(R.id.select_size_wallet);
        LinearLayout walletFrame = (LinearLayout)outerContainer.findViewById(R.id.wallet_frame);
        android.widget.FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams)selectSizeBox.getLayoutParams();
        CustomPhotoView imageView = sizeInfo.photoView;
        SizeTypeDescription sizeDesc = sizeInfo.sizeDesc;
        float arrowWidth = sizeInfo.viewWidth;
        float arrowHeight = sizeInfo.viewHeight;
        // The gutter is 16 units per 1800 of width for landscape boxes and per 1200 for portrait:
        // a 900 px landscape box and a 600 px portrait box both get 8 px.
        if(arrowWidth > arrowHeight) {
        	walletItemSpacing = (int)(arrowWidth / 1800.0f * 16);
        }
        else {
        	walletItemSpacing = (int)(arrowWidth / 1200.0f * 16);
        }
        if(SizeTypeManager.isWalletType(sizeDesc.sizeType)) {
            layoutParams.width = (int)(arrowWidth + (float)(marginW * 2) + 2 * marginH + walletItemSpacing);
            layoutParams.height = (int)(arrowHeight + (float)(marginW * 2) + 2 * marginH + walletItemSpacing);
            selectSizeBox.setLayoutParams(layoutParams);
            imageView.setVisibility(View.INVISIBLE);
            walletLayout.setVisibility(View.VISIBLE);
            walletFrame.setVisibility(View.VISIBLE);

            GridLayoutManager layout = new GridLayoutManager(this, 2);
            WalletAdapter adapter = new WalletAdapter(this, sizeInfo, (int)arrowWidth, (int)arrowHeight);
            // The one shared decoration is removed before its spacing changes and added back, so
            // it is never attached twice.
            walletLayout.removeItemDecoration(spaceDecoration);
    		spaceDecoration.setSpace(walletItemSpacing);
    		walletLayout.addItemDecoration(spaceDecoration);
            walletLayout.setLayoutManager(layout);
            walletLayout.setAdapter(adapter);
        }
        else if(SizeTypeManager.isEaselType(sizeDesc.sizeType)) {
        	ViewGroup tempLayout = (ViewGroup)selectSizeBox.findViewById(R.id.temp_bg_frame);
        	FrameLayout.LayoutParams tmpbox = (FrameLayout.LayoutParams) tempLayout.getLayoutParams();
        	tmpbox.leftMargin = 0;
        	tmpbox.topMargin = 0;
        	tmpbox.rightMargin = 0;
        	tmpbox.bottomMargin = 0;
        	tempLayout.setLayoutParams(tmpbox);

            imageView.setVisibility(View.VISIBLE);
            walletLayout.setVisibility(View.GONE);
            walletFrame.setVisibility(View.GONE);
        }
        else {
            layoutParams.width = (int)(arrowWidth + (float)(marginW * 2) + 2 * marginH);
            layoutParams.height = (int)(arrowHeight + (float)(marginW * 2) + 2 * marginH);
            selectSizeBox.setLayoutParams(layoutParams);
            imageView.setVisibility(View.VISIBLE);
            walletLayout.setVisibility(View.GONE);
            walletFrame.setVisibility(View.GONE);
        }
	}

    /**
     * Offsets for the 2x2 wallet grid: each cell gets half the gutter on the sides facing other
     * cells, so two neighbours together make the full gap. Positions above 3 get no offset.
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration
    {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            switch (parent.getChildLayoutPosition(view)) {
            case 0:
                outRect.bottom = outRect.right = spacing;
                return;

            case 1:
                outRect.bottom = outRect.left = spacing;
                return;

            case 2:
                outRect.top = outRect.right = spacing;
                break;

            case 3:
                outRect.top = outRect.left = spacing;
                break;
            }
        }

        public void setSpace(int space)
        {
            // Halved with integer division: a 9 px gutter gives 4 px per side and an 8 px total
            // gap.
            spacing = space / 2;
        }

        private int spacing;

        public SpaceItemDecoration(int space)
        {
            spacing = space / 2;
        }
    }

    /**
     * The fitted box from setupNormalBox or setupEaselBox, carried to layoutSizeBox and the wallet
     * grid so each cell can rebuild the same crop.
     */
    public static class PhotoSizeInfo {
    	public CustomPhotoView photoView;
    	public CartItem item;
    	public Bitmap bitmap;
    	public ImageMeta meta;
    	public SizeTypeDescription sizeDesc;
    	public float viewWidth;
    	public float viewHeight;
    	public float frameWidth;
    	public float frameHeight;
    	public PhotoSizeInfo(CustomPhotoView imageView, CartItem cartItem, Bitmap bitmap, ImageMeta meta, SizeTypeDescription sizeDesc, float viewWidth, float viewHeight, float frameWidth, float frameHeight) {
    		this.photoView = imageView;
    		this.item = cartItem;
    		this.bitmap = bitmap;
    		this.meta = meta;
    		this.sizeDesc = sizeDesc;
    		this.viewWidth = viewWidth;
    		this.viewHeight = viewHeight;
    		this.frameWidth = frameWidth;
    		this.frameHeight = frameHeight;
    	}
    }

    /**
     * Wraps a CustomPhotoView item directly; the cast needs onCreateViewHolder to create that
     * type.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

		public CustomPhotoView photoView;

		public PhotoViewHolder(View itemView) {
			super(itemView);
			photoView = (CustomPhotoView)itemView;
		}

    }

    /**
     * Fills the wallet grid with four copies of one photo. Each cell gets its own crop helper
     * sized to half the fitted view and fed the saved meta, so every copy shows the same crop, and
     * a layout size of half the box.
     */
    public static class WalletAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private PhotoSizeInfo photoSizeInfo;
        private int boxWidth;
        private int boxHeight;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    		CustomPhotoView imageView = new CustomPhotoView(context);
        	return new PhotoViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageMeta meta = photoSizeInfo.meta;
            SizeTypeDescription sizeDesc = photoSizeInfo.sizeDesc;
            Bitmap bitmap = photoSizeInfo.bitmap;
            FitFillPhotoEditHelper initialMaskHelper = new FitFillPhotoEditHelper();
            initialMaskHelper.setViewSize(new SizeF(photoSizeInfo.viewWidth / 2.0f, photoSizeInfo.viewHeight / 2.0f));
            initialMaskHelper.setBleeding(new RectF(0, 0, 0, 0));
            initialMaskHelper.setFrameSize(new SizeF(photoSizeInfo.frameWidth, photoSizeInfo.frameHeight));
            initialMaskHelper.setSizeType(sizeDesc.sizeType);
            // The bitmap object carries no item id here, unlike the single-photo setup.
            BitmapObject bmpObj = new BitmapObject(null, bitmap.getWidth(), bitmap.getHeight());
            initialMaskHelper.setBitmap(bmpObj);
            initialMaskHelper.initFaceInfo(photoSizeInfo.item);
            if (meta == null) {
                initialMaskHelper.ResetMeta();
            } else {
                initialMaskHelper.setRelativeMeta(meta);
            }
            ImageMeta imageMeta = initialMaskHelper.getCurrentMeta();

            PhotoViewHolder walletHolder = (PhotoViewHolder)holder;
            ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(boxWidth / 2, boxHeight / 2);
            walletHolder.photoView.setLayoutParams(viewParams);
            walletHolder.photoView.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
            walletHolder.photoView.setSizeDescription(sizeDesc);
            walletHolder.photoView.setImageMatrix(initialMaskHelper.getMatrix(imageMeta));
            walletHolder.photoView.setCustomPhotoViewMode(CustomPhotoView.ViewMode.NORMAL_MODE);
            walletHolder.photoView.setInitialMaskHelper(initialMaskHelper, bitmap);
            walletHolder.photoView.showFrame = imageMeta.hasPhotoFrame();
        }

        @Override
        public int getItemCount() {
        	// Always four cells, matching positions 0 to 3 in SpaceItemDecoration.
        	return 4;
        }

        public WalletAdapter(Context context, PhotoSizeInfo sizeInfo, int boxWidth, int boxHeight) {
            this.context = context;
            this.photoSizeInfo = sizeInfo;
            this.boxWidth = boxWidth;
            this.boxHeight = boxHeight;
        }

    }

    /**
     * Page adapter over preview URLs, one per cart item in cart order. Each page is built by a new
     * SizeItemHolder; no state is saved, and POSITION_NONE makes the pager drop and recreate every
     * page after notifyDataSetChanged.
     */
    private class SizePagerAdapter extends PagerAdapter {

		SizePagerAdapter(List<String> imageUrls) {
			this.imageUrls = imageUrls;
			inflater = SelectSizeActivity.this.getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			int size = 0;
			if (imageUrls != null) {
				size = imageUrls.size();
			}
			return size;
		}

		/**
		 * Out-of-range indices leave the list alone, but the pager is still notified.
		 */
		public void removeViewByIndex(int index) {
			try {
				if (imageUrls != null && index < imageUrls.size()) {
					imageUrls.remove(index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			notifyDataSetChanged();
		}

		/**
		 * Removes the first URL matching case-insensitively; an empty list or URL changes nothing.
		 */
		public void removeViewByUrl(String url) {
			try {
				if (!imageUrls.isEmpty() && !TextUtils.isEmpty(url)) {
					int itemIndex = -1;
					for (int index = 0; index < imageUrls.size(); ++index) {
						if (imageUrls.get(index).equalsIgnoreCase(url)) {
							itemIndex = index;
							break;
						}
					}
					if (itemIndex >= 0) {
						imageUrls.remove(itemIndex);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			notifyDataSetChanged();
		}

		public List<String> getImageUrls() {
			return imageUrls;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Out-of-range positions yield null.
			if (position >= 0 && position < imageUrls.size()) {
				View itemView = (new SizeItemHolder(imageUrls.get(position))).instantiateItem(inflater, container, position);
				container.addView(itemView, 0);
				return itemView;
			} else {
				return null;
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		private List<String> imageUrls;
		private LayoutInflater inflater;
	}

    /**
     * Builds one page: inflates the layout, tags it with its position for lookup by
     * updateSizeImage, wires the tap, edit, delete and warning buttons, and loads the photo once
     * the page is laid out. After loading, the preview is set up as an easel or normal box for the
     * item's last-selected size.
     */
    class SizeItemHolder {

		String imageUrl;
		View itemView;
		ViewGroup selectBox;
		ProgressBar loadingBar;
		ViewGroup editDeleteLayout;

		public SizeItemHolder(String imageUrl) {
			this.imageUrl = imageUrl;
		}

        /**
         * Tells a single tap from a double tap. A tap within 250 ms of the last marks a double
         * tap; otherwise a message is posted for 250 ms later that toggles the edit/delete group
         * if no second tap came. Taps at 0 and 200 ms: the second sets the flag, the check at 250
         * ms sees it and does nothing, and the caller opens the editor.
         */
        private boolean handleClick()
        {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - lastClickTime;
            if (diff <= 250L)
                doubleClickDetected = true;
            else
            {
                doubleClickDetected = false;
                // A Handler built with no looper binds to the calling thread's looper, here the
                // main thread where taps arrive.
                Handler handler = new Handler() {

                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (!doubleClickDetected)
                        {
                        	AppLogger.d(SelectSizeActivity.class.getSimpleName(),"-----onClick");
                            try
                            {
                                // The choice is stored in editDeleteVisible, so new pages inherit it.
                                if (editDeleteLayout.getVisibility() == View.VISIBLE)
                                {
                                    editDeleteLayout.setVisibility(View.INVISIBLE);
                                    editDeleteVisible = false;
                                } else
                                {
                                    editDeleteLayout.setVisibility(View.VISIBLE);
                                    editDeleteVisible = true;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                };
                handler.sendMessageDelayed(new Message(), 250L);
            }
            lastClickTime = currentTime;
            return doubleClickDetected;
        }

		public View instantiateItem(LayoutInflater inflater, ViewGroup container, final int position) {
			// A holder inflates at most once; the pager creates a new holder per instantiation.
			if (itemView == null) {
				itemView = inflater.inflate(R.layout.item_selectsize_image, container, false);
			}
	        // The tag carries the position, so it must match the cart index that updateSizeImage
	        // looks up.
	        itemView.setTag((new StringBuilder("select_size_image_container")).append(position).toString());
            selectBox = (ViewGroup)itemView.findViewById(R.id.select_size_box);
            loadingBar = (ProgressBar)itemView.findViewById(R.id.loading);
            editDeleteLayout = (ViewGroup)itemView.findViewById(R.id.editDeleteLayout);
	        try {
	            editDeleteLayout.setVisibility(!editDeleteVisible ? View.INVISIBLE : View.VISIBLE);
				selectBox.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View view) {
                        handleClick();
                        if (doubleClickDetected) {
                        	AppLogger.d(SelectSizeActivity.class.getSimpleName(),"-----onDoubleClick");
                        	onEditCartItem();
                        }
					}

				});
	            // Loading waits for layout so the page has its measured size when setupNormalBox
	            // or setupEaselBox runs.
	            itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						if(itemView == null) {
							return;
						}
                        if (android.os.Build.VERSION.SDK_INT >= 16)
                        	itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                        	itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        String sizeType;
                        try {
                            // Reads the size for this page's position; if the cart shrank under
                            // the page this throws and loading is skipped.
                            sizeType = ShoppingCart.getInstance().getItems().get(position).getLastSelectSize();
                        }catch (Exception e) {
                        	return;
                        }
						try {
                            if(imageUrl == null) {
                                 return;
                            }

                            // file: URIs use the options without disk caching.
                            imageLoader.loadImage(imageUrl, imageSize,
									imageUrl.startsWith("file:") ? thumbnailDisplayOptions : displayOptions,
	                                new SimpleImageLoadingListener() {

	                                    @Override
	                                    public void onLoadingStarted(String imageUri, View view)
	                                    {
	    	                                loadingBar.setVisibility(View.VISIBLE);
	    	                                selectBox.setVisibility(View.INVISIBLE);
	                                    }

	                                    @Override
	                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
	                                    {
	    	                                loadingBar.setVisibility(View.GONE);
	    	                                selectBox.setVisibility(View.VISIBLE);
	                                    }

	                                    @Override
	                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
	                                    {
	                                    	final ViewGroup outerContainer = (ViewGroup)itemView;
	                                        final Bitmap bitmap = loadedImage;
	                                        if (outerContainer == null || selectBox == null)
	                                            return;
	                                        try {
	                                        	// The cart may have shrunk while the image loaded,
	                                        	// so the position is checked again.
	                                        	if(position >= ShoppingCart.getInstance().getItems().size()) {
	                                        		return;
	                                        	}
	                                            ShoppingCart.CartItem item = ShoppingCart.getInstance().getItems().get(position);
	                                            boolean imageFocused = item.getAllSizePrintCount() < 1;
	                                            float sizeScale = (float)item.getImageWidth() / (float)item.getImageHeight();
	                                            float bitmapScale = (float)bitmap.getWidth() / (float)bitmap.getHeight();
	                                            // Corrects stored dimensions swapped against the
	                                            // decoded image: stored 4000 by 3000 (1.33) versus a
	                                            // 750 by 1000 bitmap (0.75) differ by more than 0.05
	                                            // but match the inverse, so the stored size becomes
	                                            // 3000 by 4000 and the crop for the last-selected
	                                            // size is rebuilt.
	                                            if (Math.abs(sizeScale - bitmapScale) > 0.05F && Math.abs(sizeScale - 1.0F / bitmapScale) < 0.05F) {
	                                                item.setWidthHeight(item.getImageHeight(), item.getImageWidth());
	                                                item.clearEditInfo(item.getLastSelectSize());
	                                                BitmapObject bitmapObj = new BitmapObject(item.getItemID(), item.getImageWidth(), item.getImageHeight());
	                                                item.initEditInfo(item.getLastSelectSize(), bitmapObj, false);
	                                            }

	                                            final CustomPhotoView v = new CustomPhotoView(SelectSizeActivity.this);
	                                            v.setId(R.id.select_size_box_image);
	                    		                v.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
	                                            v.setImageBitmap(bitmap);
	                                            final SizeTypeManager.SizeTypeDescription size_desc = SizeTypeManager.sharedController().findSizeTypeDescription(item.getLastSelectSize());
	                                            v.setSizeDescription(size_desc);
	                                            PhotoEditHelperBase.ImageMeta imageMeta = item.getEditInfo(sizeType);
	                                            if (imageMeta != null && imageMeta.hasPhotoFrame()) {
	                                                v.showFrame = true;
	                    							itemView.findViewById(R.id.select_size_box).setBackgroundColor(FitFillPhotoEditHelper.defaultFrameColor);
	                                            } else {
	                                                v.showFrame = false;
	                    							itemView.findViewById(R.id.select_size_box).setBackgroundColor(Color.TRANSPARENT);
	                                            }
	                                            if (SizeTypeManager.isEaselType(size_desc.sizeType)) {
	                                            	EaselTemplate easel = EaselTemplate.createEaselTemplate(bitmap, size_desc);
			                                        setupEaselBox(outerContainer, v, easel, item.getEditInfo(sizeType), bitmap, sizeType, sizeBoxMargin, sizeBoxPadding, imageFocused, item);
	    		                    				loadingBar.setVisibility(View.GONE);
	    		                    				selectBox.setVisibility(View.VISIBLE);

	                    				                ViewGroup sizeBox = (ViewGroup)outerContainer.findViewById(R.id.select_size_box);
	                    				                sizeBox.setBackgroundColor(Color.TRANSPARENT);
	                    				                ImageView easelBg = (ImageView)outerContainer.findViewById(R.id.select_size_easel_bg);
	                    				                easelBg.setVisibility(View.VISIBLE);
	                                                    v.sizeChangedListener = new CustomPhotoView.OnSizeChangedListener() {

	                                                        @Override
	                                                        public void onSizeChanged(int w, int h, int oldw, int oldh) {
	                                        					PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
	                                        		            	@Override
	                                        		            	public void run() {
	                                        		            		ViewGroup outerContainer = (ViewGroup)itemView;
	                                        		            		ImageView easelBg = (ImageView)outerContainer.findViewById(R.id.select_size_easel_bg);
	                                        		            		easelBg.setVisibility(View.VISIBLE);
	                                        		            		layoutEaselBox(outerContainer, bitmap, size_desc);
	                                        		            	}
	                                        		            });
	                                                        }

	                                                    };
	                                                    v.setCustomPhotoViewMode(CustomPhotoView.ViewMode.EASEL_MODE);
	                                            } else {
	                                                setupNormalBox(outerContainer, v, item.getEditInfo(sizeType), bitmap, sizeType, sizeBoxMargin, sizeBoxPadding, imageFocused, item);
	                                                loadingBar.setVisibility(View.GONE);
	                                                selectBox.setVisibility(View.VISIBLE);
	                    				                if(v.showFrame) {
	                    					                ViewGroup sizeBox = (ViewGroup)outerContainer.findViewById(R.id.select_size_box);
	                    				                sizeBox.setBackgroundColor(FitFillPhotoEditHelper.defaultFrameColor);
	                    				                } else {
	                    					                ViewGroup sizeBox = (ViewGroup)outerContainer.findViewById(R.id.select_size_box);
	                    				                sizeBox.setBackgroundColor(Color.TRANSPARENT);
	                    				                }
	                    				                v.setCustomPhotoViewMode(CustomPhotoView.ViewMode.NORMAL_MODE);
	    			                                ImageView easelBg = (ImageView)outerContainer.findViewById(R.id.select_size_easel_bg);
	    			                                easelBg.setVisibility(View.GONE);
	                    				                v.sizeChangedListener = new CustomPhotoView.OnSizeChangedListener() {

	                    									@Override
	                    									public void onSizeChanged(int w, int h, int oldw, int oldh) {
	                    	        		            			PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
	                    	        		            				@Override
	                    	        		            				public void run() {
	                                        			                    ViewGroup outerContainer = (ViewGroup)itemView;
	                    	        		            					applyBoxLayout(outerContainer, v.showFrame, size_desc);
	                    	        		            				}
	                    	        		            			});
	                    									}

	                    							};
	                    				                }

	                                            // The warning reflects this page's size and the
	                                            // item's current quantity for it.
	                                            boolean showWarning = isLowResolution(sizeType, item);
	                                            ViewGroup warningContainer = (ViewGroup)selectBox.findViewById(R.id.lowresolution_warning_Layout);
	                                            if (warningContainer != null)
	                                                warningContainer.setVisibility(showWarning ? View.VISIBLE : View.INVISIBLE);
	                                        }
	                                        catch (Exception e) {
	                                        }
	                                    }

	                                }
	                 );
						}
						catch (Exception e) { }
					}

				});
	            itemView.findViewById(R.id.editButton).setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View view) {
	                    onEditCartItem();
					}

				});
	            itemView.findViewById(R.id.deleteButton).setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View view) {
	                    onDeleteCartItem();
					}

				});
	            // Explains the low-resolution warning in a plain dialog whose OK button only
	            // closes it.
	            itemView.findViewById(R.id.warningButton).setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SelectSizeActivity.this);
                        String title = getResources().getString(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
                        String message = getResources().getString(R.string.low_resolution_message);
                        builder.setTitle(title).setMessage(message).setPositiveButton(R.string.TXT_OK, new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }

                         });
                        builder.show();
					}

				});
	        }
	        catch (Exception e) {
				e.printStackTrace();
	        }
	        return itemView;
		}
	}
}
