/*
 * Shows a photo book as a two-page spread preview with a page-curl animation; the book is either
 * stored locally or passed in as a JSON list of web page strings. Book slots are paired into
 * spreads: spread 0 holds only slot 0 on the right, spread p holds slots 2p-1 and 2p, and the last
 * spread, pageCount, holds only slot 2*pageCount-1 on the left. Two layers show each spread:
 * pageLayer hosts the live page views, and curlView draws textures taken from snapshots of up to
 * six slots around the current spread. Starting a curl hides the live layer, and a finished turn
 * rebuilds both layers for the new pageIndex. updateLayout sizes everything from the root view's
 * measured size, so it only works after layout; the size observers, configuration changes and the
 * end of each sideways slide call it again. In portrait only one page of the spread is on screen,
 * and the live layer is slid sideways to choose which.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimationUtil;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageAnimationEndListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPageCallback;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Needs an FBYActivity host: onAttach casts the context to it, and layout reads its support action
 * bar.
 */
public class PhotoBookPreviewFragment extends BaseFragment implements PhotoBook.OnPageLayoutDeletedListener {

    private static final String TAG = PhotoBookPreviewFragment.class.getSimpleName();

    /**
     * Platform double-tap window in ms. It is both the delay before a lone quick tap is confirmed
     * and the largest gap between two taps that isDoubleTap accepts.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    private LinearLayout pageLeft;// 左页
    private LinearLayout pageRight;// 右页
    private LinearLayout pageLayer;// 左右页合成图层
    private LinearLayout blankLayer;// 空白图层
    /**
     * Soft references to page views, indexed by slot and sized to getPageCount(). A slot whose
     * view was reclaimed under memory pressure is built again on its next lookup. The live layer
     * and the curl snapshots both look up views here, so one slot's view serves both.
     */
    private SoftReference<View>[] pageViewCache;

    private WDPageView leftPage;
    private WDPageView rightPage;
    private ImageView leftWarning;
    private ImageView rightWarning;
    private ImageView coverBg;
    private ImageView bgPageLeft;
    private ImageView bgPageRight;
    private TextView txtPageLeft;
    private TextView txtPageRight;

    /**
     * Filled in onCreate; only its density is read, to widen the page background margin on
     * low-density screens.
     */
    protected DisplayMetrics displayMetrics;
    /**
     * Layout geometry in pixels, recomputed by each updateLayout. In landscape the margins are
     * shifted by half a page for the cover and back spreads.
     */
    float leftMargin;
    float rightMargin;
    float bottomOffset;
    float pageWidth;
    float pageHeight;

    /**
     * Portrait page size; page views and snapshots use it instead of pageWidthPx/pageHeightPx when
     * the device is portrait and layoutMode is 1.
     */
    float scaledWidth;
    float scaledHeight;

    // restore params of landscaping mode
    float landscapeWidth;
    /**
     * While these and the scaled sizes are all zero, no layout has run yet, and only then does
     * updateLayout infer orientation from viewWidth > viewHeight.
     */
    float landscapeHeight;
    /**
     * Root view size captured at the start of each updateLayout; both zero means the root is not
     * laid out yet and the layout is skipped.
     */
    float viewWidth;
    float viewHeight;

    /**
     * Drives the horizontal margins in updateLayout. With mode 2 the double-width layer is pushed
     * left by one page so its right half is on screen; with mode 1 its left half is. A landscape
     * layout forces 0, and a portrait layout turns 0 into 1 or 2 from isLeftPage.
     */
    private int screenMode = 2;//0,横屏;1,单页左;2,单页右
    private boolean isLandscape = false;//是否横屏

    /**
     * Host activity, held between onAttach and onDetach; used to build pages, to read resources
     * and the action bar, and to post curl callbacks to the UI thread.
     */
    private FBYActivity activity = null;

    private CurlView curlView = null;
    private View rootView = null;
    private PhotoBook photoBook = null;

    /**
     * Supplies curlView with its leaf count and with textures from curlBitmaps. loadCurlPages sets
     * the count before the snapshots are taken.
     */
    private CurlPageSource pageSource = new CurlPageSource();
    /**
     * Position i holds the snapshot of curlViews[i]. A null entry makes the matching leaf side a
     * plain white-smoke colour.
     */
    private Bitmap[] curlBitmaps = new Bitmap[6];// 包含6张bitmap 对应6个pageview

    /**
     * Six-position window filled by loadCurlPages: 0-1 the previous spread, 2-3 the current one,
     * 4-5 the next. Load callbacks find their position here by identity.
     */
    private View[] curlViews = new View[6];

    private ProgressBar leftProgress = null;
    private ProgressBar rightProgress = null;

    private int pageCount = 0;// 所有page的list大小除以2   因为2个page表现为一个view (preview的逻辑是左右2个page组合为1个view)
    private int pageIndex = 0; // 从0到pageCount   target index  例如7个页面那么pageCount=3  以2P为单位分割为curlview 例如P0(1+2)、P2(3+4)
    /**
     * Spread shown before the last completed curl. onCurlPageChanged compares it with pageIndex to
     * skip repeat work and to pick which way to slide the live layer.
     */
    private int lastPageIndex = 0;// 0到pageCount

    /**
     * WEB is chosen only when the preview_source argument equals "web" exactly; anything else,
     * including a missing argument, gives LOCAL.
     */
    private PhotoBookSource sourceType = PhotoBookSource.LOCAL;
    /**
     * Slot list for web previews, including the null padding slots added in onCreate; its size is
     * the slot count.
     */
    private List<String> webPages = new ArrayList<>();
    /**
     * Page count from the page_count argument, defaulting to the JSON length. It is read only by
     * the label rule for the spread before the back cover.
     */
    private int webPageCount = 0;

    /**
     * True during bulk rebuilds (doUIRefresh and onPhotoBookChanged). While it is set, cached
     * local views in getOrCreatePageView and cached web views in getCurlPageView get a plain
     * refresh instead of a scaled resize.
     */
    private boolean updatingBook = false;
    /**
     * Spread index passed to the last loadCurlPages call.
     */
    private int curCurlIndex = 0;
    /**
     * pageWidth and pageHeight truncated to whole pixels at the end of updateLayout. They are zero
     * until the first layout and size every new or refreshed page view.
     */
    private int pageWidthPx = 0;
    private int pageHeightPx = 0;

    /**
     * Layout hints for updateLayout, which reads the compact flag and topOffset from it.
     */
    private PhotoBookPreviewFragment.LayoutState layoutState = new PhotoBookPreviewFragment.LayoutState();
    private boolean isLeftPage = false;//当单页翻页模式时，用于标记当前是左页还是右页

    /**
     * When this is 1 in portrait, page views and snapshots use scaledWidth/scaledHeight, and
     * updateLayout takes its landscape branch.
     */
    private int layoutMode = 0;

    /**
     * With 1, PageTouchHandler forwards drags to curlView and the centring message copies the left
     * curl margin to the right. With 0, landscape margins are shifted by half a page toward the
     * side being shown.
     */
    private int touchMode = 1;

    /**
     * One-shot flag. When set, the next landscape layout skips the half-page shift for the cover
     * and back spreads and then clears the flag.
     */
    boolean skipEdgeAdjust = false;

    /**
     * Height taken off the free area when the action bar is showing; it enters the vertical
     * centring and the curl view's top margin.
     */
    private int actionBarOffset = 0;

    /**
     * Set when the orientation flips. The next updateLayout after the first one rebuilds the live
     * layer once and clears the flag.
     */
    boolean needsRefresh = true;

    /**
     * Makes the first real updateLayout select the cover through initPageToIndex(0); it is cleared
     * right after.
     */
    private boolean firstLayout = true;
    private boolean initialized = false;
    /**
     * Dimension version used to pick and size the cover backgrounds; CurlSizeObserver replaces it
     * with the current book's version.
     */
    String dimensionVersion = "1.1";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FBYActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Initial orientation; updateLayout and both size observers set it again later.
        isLandscape = DeviceUtils.isScreenLandScape(activity);

        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        Bundle bundle = getArguments();
        if (bundle != null && PhotoBookSource.fromString(bundle.getString("preview_source")) == PhotoBookSource.WEB) {
            sourceType = PhotoBookSource.WEB;

            try {
                JSONArray jsonArray = new JSONArray(bundle.getString("preview_book"));
                // page_count may differ from the JSON length. It is kept only for labelling, while
                // the slot count comes from webPages.
                webPageCount = bundle.getInt("page_count", jsonArray.length());

                // A null slot goes in before the second entry and before the last one. Four
                // entries s0..s3 give [s0, null, s1, s2, null, s3], which is six slots. A single
                // entry gives [null, s0].
                for (int i = 0; i < jsonArray.length(); ++i) {
                    if(i == 1 || i == jsonArray.length() - 1) {
                        webPages.add(null);
                    }
                    webPages.add(jsonArray.getString(i));
                }

                // With an odd entry count, one more null goes in just before the final pair, which
                // keeps the slot count even. Five entries first give [s0, null, s1, s2, s3, null,
                // s4]; a null added at index 5 then makes eight slots.
                if(jsonArray.length() % 2 == 1 && webPages.size() > 2) {
                    webPages.add(webPages.size() - 2, null);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            sourceType = PhotoBookSource.LOCAL;
            // A LOCAL preview needs a uuid that resolves to a book, because getPageCount
            // dereferences photoBook while the view is built.
            if (bundle != null && bundle.getString("uuid") != null && !bundle.getString("uuid").isEmpty()) {
                photoBook = PhotoBookManager.getInstance().getPhotoBook(getArguments().getString("uuid"));
            }
        }
    }

    /**
     * Order matters here. The root's size observer and the touch handlers are wired first.
     * initBook then sizes the cache and the spread count, spread 0 is selected and labelled, and
     * only after that does curlView get its page source and callbacks. curlView is looked up
     * before initBook so that setCountOfBook and setIndexOfBook reach it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_photo_book_preview, container, false);
        ((DeskRootView) rootView).setSizeChangedObserver(new DeskSizeObserver());
        pageLayer = rootView.findViewById(R.id.layer_real_view);
        coverBg = rootView.findViewById(R.id.cover_bg);
        bgPageLeft = rootView.findViewById(R.id.bg_page_left);
        bgPageRight = rootView.findViewById(R.id.bg_page_right);
        txtPageLeft = rootView.findViewById(R.id.txt_page_left);
        txtPageRight = rootView.findViewById(R.id.txt_page_right);

        pageLeft = rootView.findViewById(R.id.page_left);
        pageRight = rootView.findViewById(R.id.page_right);
        // Each side gets its own handler, so tap timing and press state are tracked separately for
        // the left and right containers.
        pageLeft.setOnTouchListener(new PageTouchHandler());
        pageRight.setOnTouchListener(new PageTouchHandler());

        leftProgress = rootView.findViewById(R.id.pb_left);
        rightProgress = rootView.findViewById(R.id.pb_right);

        leftWarning = rootView.findViewById(R.id.left_warning);
        rightWarning = rootView.findViewById(R.id.right_warning);
        curlView = rootView.findViewById(R.id.curl);
        initBook();
        setIndexOfBook(0);
        lastPageIndex = 0;
        updatePageLabels(pageIndex);
        setupCurlView(rootView);

        blankLayer = rootView.findViewById(R.id.layer_blank);

        return rootView;
    }

    /**
     * Euclidean distance in pixels between two touch points; the touch handler compares it with 10
     * dp to tell taps from drags.
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        float x = x2 - x1;
        float y = y2 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The next item and Up both close the host activity. Every item is reported as handled, so
     * none is passed on to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigate_next) {
            AppLogger.debug(TAG, "on next clicked");
            activity.finish();
        } else if (item.getItemId() == android.R.id.home) {
            // finish self
            AppLogger.debug(TAG, "on home clicked");
            activity.finish();
        }

        return true;
    }

    /**
     * updateLayout returns early while the root view is still unmeasured; the size observers call
     * it again once sizes are known.
     */
    @Override
    public void onResume() {
        super.onResume();
        curlView.onResume();

        updateLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        curlView.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * An orientation flip sets needsRefresh. The view cache and spread count are then rebuilt and
     * the layout recomputed, so a change in slot count is picked up too.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(isLandscape != DeviceUtils.isScreenLandScape(activity)) {
            AppLogger.debug(TAG, " orientation changed ");
            isLandscape = DeviceUtils.isScreenLandScape(activity);
            needsRefresh = true;
        }
        doUIRefresh(true);
        updateLayout();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Slot count: the book's UI page count for LOCAL, or the padded webPages size for WEB. Halving
     * it gives pageCount, so six slots give spreads 0 to 3.
     */
    private int getPageCount() {
        switch (sourceType) {
            case LOCAL:
                return photoBook.getAllUIPageCount();
            case WEB:
                return webPages.size();
            default:
                return 0;
        }
    }

    /**
     * Builds a new view for one slot. A local view comes from the book page, with its add control
     * hidden, and is refreshed at once. A web view gets the slot's string, its slot index and the
     * slot total, and reports its loads through WebPageImageListener.
     */
    private View createPageView(final int pageIndex, final int width, final int height, PageImageListener pageImageListener, boolean scale) {
        View pageView = null;

        switch (sourceType) {
            case LOCAL:
                pageView = photoBook.getPage(pageIndex).getPageView(activity, width, height, pageImageListener, scale);
                ((WDPageView) pageView).enableShowAdd(false);
                ((WDPageView) pageView).refresh();
                break;
            case WEB:
                pageView = new WDWebPageView(getContext());
                ((WDWebPageView) pageView).init(webPages.get(pageIndex), pageIndex, getPageCount(), width, height, new WebPageImageListener());
                break;
        }

        return pageView;
    }

    /**
     * Rebuilds at the current spread; with reload, the view cache and spread count are recreated
     * first.
     */
    public void doUIRefresh(boolean reload) {
        doUIRefresh(pageIndex, reload);
    }

    /**
     * Rebuilds the live layer and the curl snapshots. initRealView reads the field pageIndex
     * itself, while the curl window uses index. The curl index is set from a posted runnable, so
     * it runs after this call has finished: 0 for the cover and 2 for any other spread, matching
     * where CurlPageSource puts the current spread's slots.
     */
    public void doUIRefresh(final int index, boolean reload) {
        updatingBook = true;

        if (reload) {
            // A new cache array drops every cached view, so the next lookups create views at the
            // current page size.
            pageViewCache = new SoftReference[getPageCount()];
            setCountOfBook(getPageCount() / 2);
        }

        initRealView(rootView);
        initCurlViews(index);

        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                curlView.setCurrentIndex(index == 0 ? 0 : 2);
            }

        });

        updatingBook = false;
    }

    /**
     * Hiding also takes down the cover and page backgrounds. Showing restores only pageLayer and
     * leaves the backgrounds to updateCoverBackground and updatePageLabels.
     */
    private void setRealViewHidden(boolean hidden) {
        if (hidden) {
            pageLayer.setVisibility(View.GONE);
            coverBg.setVisibility(View.GONE);
            bgPageLeft.setVisibility(View.GONE);
            bgPageRight.setVisibility(View.GONE);
        } else {
            pageLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sizes the view cache to the slot count and resets to spread 0; callers that need another
     * spread set it afterwards.
     */
    private void initBook() {
        pageViewCache = new SoftReference[getPageCount()];
        setCountOfBook(getPageCount() / 2);
        setIndexOfBook(0);
    }

    /**
     * Connects curlView to this fragment: the turn observer moves pageIndex, pageSource supplies
     * textures, and the size observer drives the layout. The start index is 0 for the cover and 2
     * otherwise, matching the leaf layout in CurlPageSource.
     */
    private void setupCurlView(View view) {
        if (curlView == null) {
            curlView = view.findViewById(R.id.curl);
        }

        // Set curl pageIndex provider.
        curlView.setCurlPageListener(new PhotoBookPreviewFragment.CurlPageTurnObserver());
        curlView.setPageProvider(pageSource);

        // Set size changed observer.
        curlView.setSizeChangedObserver(new PhotoBookPreviewFragment.CurlSizeObserver());

        curlView.setCurrentIndex(pageIndex == 0 ? 0 : 2);
        curlView.setClearColor(getResources().getColor(R.color.clr_white_smoke));
    }

    /**
     * Refills the six-view window for spread index and snapshots each view into curlBitmaps. A
     * missing view or a failed snapshot leaves that position null, which CurlPageSource draws as
     * plain colour. Views still loading are snapshotted again from their load callbacks.
     */
    private void initCurlViews(final int index) {
        AppLogger.debug(TAG, "initCurlViews--->index = " + index);

        loadCurlPages(index);

        for (int i = 0; i < 6; i++) {
            try {
                if (curlViews[i] == null) {
                    AppLogger.error(TAG, "initCurlViews--->index = " + index + ", i = " + i);
                }

                curlBitmaps[i] = getViewBitmap(curlViews[i]);
            } catch (Exception ex) {
                AppLogger.error(TAG, "initCurlViews--->Exception " + ex.getMessage());
            }
        }
    }

    /**
     * Places the current spread's live views in the two containers and sets the progress and
     * low-resolution warning indicators. A pageIndex outside 0..pageCount leaves everything as it
     * was.
     */
    private void initRealView(View view) {

        if (pageIndex < 0 || pageIndex > pageCount) {
            AppLogger.debug(TAG, "initRealView--->m_PB_curIndex>m_PB_count! m_PB_curIndex = " + pageIndex);
            return;
        }

        pageLeft.removeAllViews();
        pageRight.removeAllViews();

        View vLeft = null;
        View vRight = null;

        leftWarning.setVisibility(View.GONE);
        rightWarning.setVisibility(View.GONE);

        if (pageIndex == 0) {//封面
            pageLeft.setBackgroundColor(Color.TRANSPARENT);
            // The cover is slot 0 on the right side; the left container stays empty and
            // transparent.
            vRight = getOrCreatePageView(pageIndex);
            vRight.setTag("right");
            pageRight.addView(vRight);
            final View page = vRight;
            // The warning check is posted, so it runs after this rebuild returns and the view is
            // already in its container.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (page instanceof WDPageView && ((WDPageView) page).hasLowResolutionPhotoSlot()) {
                        rightWarning.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if (pageIndex == pageCount) {//封底
            // The back cover is slot 2p-1 shown on the left; with pageCount 3 that is slot 5.
            vLeft = getOrCreatePageView(pageIndex * 2 - 1);
            vLeft.setTag("left");
            pageLeft.addView(vLeft);
            pageRight.setBackgroundColor(Color.TRANSPARENT);
            final View page = vLeft;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (page instanceof WDPageView && ((WDPageView) page).hasLowResolutionPhotoSlot()) {
                        leftWarning.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {//正常页
            // Inner spread p shows slot 2p-1 on the left and 2p on the right, so spread 2 shows
            // slots 3 and 4.
            vLeft = getOrCreatePageView(pageIndex * 2 - 1);
            vLeft.setTag("left");
            pageLeft.addView(vLeft);
            // A local page paints its container with the page's own background colour, so the
            // container behind the page view matches it.
            if(sourceType == PhotoBookSource.LOCAL && PhotoBookManager.getInstance().getCurrentPhotoBook() != null && vLeft instanceof WDPageView) {
                pageLeft.setBackgroundColor(((WDPageView) vLeft).getWDPage().getBgColor());
            }
            final View finalVLeft = vLeft;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (finalVLeft instanceof WDPageView && ((WDPageView) finalVLeft).hasLowResolutionPhotoSlot()) {
                        leftWarning.setVisibility(View.VISIBLE);
                    }
                }
            });

            vRight = getOrCreatePageView(pageIndex * 2);
            vRight.setTag("right");
            pageRight.addView(vRight);
            if(sourceType == PhotoBookSource.LOCAL && PhotoBookManager.getInstance().getCurrentPhotoBook() != null && vRight instanceof WDPageView) {
                pageRight.setBackgroundColor(((WDPageView) vRight).getWDPage().getBgColor());
            }
            final View finalVRight = vRight;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (finalVRight instanceof WDPageView && ((WDPageView) finalVRight).hasLowResolutionPhotoSlot()) {
                        rightWarning.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // A progress bar shows only for a web page that is still loading and has no bitmap yet. A
        // null side, such as the empty half of the cover, hides it.
        leftProgress.setVisibility(isLoadingWebPage(vLeft) ? View.VISIBLE : View.GONE);
        rightProgress.setVisibility(isLoadingWebPage(vRight) ? View.VISIBLE : View.GONE);

        // For local books the visible views get a change listener and are kept in leftPage and
        // rightPage for touch toggling and release. On the cover leftPage becomes null; on the
        // back rightPage does.
        if (sourceType == PhotoBookSource.LOCAL) {
            try {
                PhotoBookChangeListener photoBookChangeListener = new PhotoBookChangeListener();
                leftPage = (WDPageView) vLeft;
                if (leftPage != null) {
                    leftPage.setPhotoBookListener(photoBookChangeListener);
                }
                rightPage = (WDPageView) vRight;
                if (rightPage != null) {
                    rightPage.setPhotoBookListener(photoBookChangeListener);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the live view for a slot. A cached view is refreshed to pageWidthPx by pageHeightPx;
     * on a miss a new one is built and cached without a load listener.
     */
    private View getOrCreatePageView(int index) {
        int width, height;
        if (!isLandscape && layoutMode == 1) {
            width = (int) scaledWidth;
            height = (int) scaledHeight;
        } else {
            width = pageWidthPx;
            height = pageHeightPx;
        }

        // A cleared soft reference counts as a miss, so a reclaimed view is simply rebuilt.
        if (pageViewCache[index] != null && pageViewCache[index].get() != null) {
            if (sourceType == PhotoBookSource.LOCAL) {
                if (updatingBook) {
                    ((WDPageView) pageViewCache[index].get()).refresh();
                } else {
                    ((WDPageView) pageViewCache[index].get()).refreshSizeScaled(pageWidthPx, pageHeightPx, new PageImageListener());
                }
            } else {
                ((WDWebPageView) pageViewCache[index].get()).refresh(pageWidthPx, pageHeightPx);
            }
            return pageViewCache[index].get();
        }

        View pageView = createPageView(index, width, height, null, false);
        pageViewCache[index] = new SoftReference<>(pageView);
        return pageView;
    }

    /**
     * Fills a six-view window around spread p = index. In the general case it holds slots 2p-3 to
     * 2p+2. Positions 0-1 are the previous spread, 2-3 the current one (left 2p-1, right 2p) and
     * 4-5 the next. Example: p=2 gives slots 1 to 6. Positions with no slot stay null. pageSource
     * gets two leaves at the cover and back spreads and four everywhere else.
     */
    private View[] loadCurlPages(int index) {
        clearCurlPages();
        curCurlIndex = index;
        final int rightSlot = 2 * index;

        // Cover: positions 0-2 take slots 0, 1 and 2, that is the cover followed by the next
        // spread, and the source gets two leaves.
        if (index == 0) {
            pageSource.setPageCount(2);

            curlViews[0] = getCurlPageView(0);
            curlViews[1] = getCurlPageView(1);
            curlViews[2] = getCurlPageView(2);

            curlViews[3] = null;
            curlViews[4] = null;
            curlViews[5] = null;

        } else if (index == 1) {
            pageSource.setPageCount(4);

            curlViews[0] = null;
            curlViews[1] = getCurlPageView(0);
            curlViews[2] = getCurlPageView(1);
            curlViews[3] = getCurlPageView(rightSlot);
            curlViews[4] = getCurlPageView(rightSlot + 1);
            curlViews[5] = getCurlPageView(rightSlot + 2);

        } else if (index == pageCount - 1) {
            pageSource.setPageCount(4);

            curlViews[0] = getCurlPageView(rightSlot - 3);
            curlViews[1] = getCurlPageView(rightSlot - 2);
            curlViews[2] = getCurlPageView(rightSlot - 1);
            curlViews[3] = getCurlPageView(rightSlot);
            curlViews[4] = getCurlPageView(rightSlot + 1);
            curlViews[5] = null;
        } else if (index == pageCount) {
            pageSource.setPageCount(2);

            curlViews[0] = getCurlPageView(rightSlot - 3);
            curlViews[1] = getCurlPageView(rightSlot - 2);
            curlViews[2] = getCurlPageView(rightSlot - 1);
            curlViews[3] = null;
            curlViews[4] = null;
            curlViews[5] = null;
        } else {
            pageSource.setPageCount(4);

            curlViews[0] = getCurlPageView(rightSlot - 3);
            curlViews[1] = getCurlPageView(rightSlot - 2);
            curlViews[2] = getCurlPageView(rightSlot - 1);
            curlViews[3] = getCurlPageView(rightSlot);
            curlViews[4] = getCurlPageView(rightSlot + 1);
            curlViews[5] = getCurlPageView(rightSlot + 2);
        }

        return curlViews;
    }

    /**
     * Same lookup as getOrCreatePageView, but for curl snapshots. New views get a
     * PageImageListener, so a finished load re-snapshots them. Cached local views only get a plain
     * refresh.
     */
    private View getCurlPageView(int index) {
        int width, height;
        if (!isLandscape && layoutMode == 1) {
            width = (int) scaledWidth;
            height = (int) scaledHeight;
        } else {
            width = pageWidthPx;
            height = pageHeightPx;
        }

        if (pageViewCache[index] != null && pageViewCache[index].get() != null) {
            if (sourceType == PhotoBookSource.LOCAL) {
                ((WDPageView) pageViewCache[index].get()).refresh();
            } else {
                if (updatingBook) {
                    ((WDWebPageView) pageViewCache[index].get()).refresh(pageWidthPx, pageHeightPx);
                } else {
                    ((WDWebPageView) pageViewCache[index].get()).refreshSizeScaled(pageWidthPx, pageHeightPx);
                }
            }
            return pageViewCache[index].get();
        }

        View pageView = createPageView(index, width, height, new PageImageListener(), false);
        pageViewCache[index] = new SoftReference<>(pageView);
        return pageView;
    }

    /**
     * Sets the two captions and the page background visibility for a spread, and passes the same
     * captions to curlView. Inner spread p is labelled pages 2p-2 and 2p-1, so spread 3 reads
     * pages 4 and 5.
     */
    private void updatePageLabels(int pageIndex) {
        String leftLbl;
        String righLbl;

        if (pageIndex == 0) {//封面
            bgPageLeft.setVisibility(View.INVISIBLE);
            bgPageRight.setVisibility(View.INVISIBLE);
            txtPageLeft.setVisibility(View.INVISIBLE);
            txtPageRight.setVisibility(View.VISIBLE);
            leftLbl = "";
            righLbl = RegionHelper.getString(R.string.TXT_PAGE_FRONT);
        } else if (pageIndex == 1) {//内封
            bgPageLeft.setVisibility(View.VISIBLE);
            bgPageRight.setVisibility(View.VISIBLE);
            txtPageLeft.setVisibility(View.VISIBLE);
            txtPageRight.setVisibility(View.VISIBLE);
            // Spread 1 pairs the inside-cover label with page 1. It is tested before the pageCount
            // checks, so with pageCount 2 spread 1 keeps these labels even though it is also the
            // spread before the back.
            leftLbl = RegionHelper.getString(R.string.TXT_PAGE_INSIDE);
            righLbl = RegionHelper.getString(R.string.TXT_PAGE) + " " + (pageIndex * 2 - 1);
        } else if (pageIndex == pageCount - 1) {
            if (sourceType == PhotoBookSource.LOCAL) {
                if (photoBook != null && photoBook.getPageAddPageIndex() % 2 == 1) {
                    bgPageLeft.setVisibility(View.VISIBLE);
                    bgPageRight.setVisibility(View.VISIBLE);
                    txtPageLeft.setVisibility(View.VISIBLE);
                    txtPageRight.setVisibility(View.VISIBLE);
                    leftLbl = "";
                    righLbl = RegionHelper.getString(R.string.TXT_PAGE_INSIDE);
                } else {
                    bgPageLeft.setVisibility(View.VISIBLE);
                    bgPageRight.setVisibility(View.VISIBLE);
                    txtPageLeft.setVisibility(View.VISIBLE);
                    txtPageRight.setVisibility(View.VISIBLE);
                    leftLbl = RegionHelper.getString(R.string.TXT_PAGE) + " " + (pageIndex * 2 - 2);
                    righLbl = RegionHelper.getString(R.string.TXT_PAGE_INSIDE);
                }
            } else {
                // For web books the left label is blank only when slot 2p is a null padding slot
                // and the page count is odd and above 20.
                if(webPages != null && webPages.get(pageIndex * 2) == null && webPageCount > 20 && webPageCount % 2 == 1) {
                    bgPageLeft.setVisibility(View.VISIBLE);
                    bgPageRight.setVisibility(View.VISIBLE);
                    txtPageLeft.setVisibility(View.VISIBLE);
                    txtPageRight.setVisibility(View.VISIBLE);
                    leftLbl = "";
                    righLbl = RegionHelper.getString(R.string.TXT_PAGE_INSIDE);
                } else {
                    bgPageLeft.setVisibility(View.VISIBLE);
                    bgPageRight.setVisibility(View.VISIBLE);
                    txtPageLeft.setVisibility(View.VISIBLE);
                    txtPageRight.setVisibility(View.VISIBLE);
                    leftLbl = RegionHelper.getString(R.string.TXT_PAGE) + " " + (pageIndex * 2 - 2);
                    righLbl = RegionHelper.getString(R.string.TXT_PAGE_INSIDE);
                }
            }
        } else if (pageIndex == pageCount) {//封底
            bgPageLeft.setVisibility(View.INVISIBLE);
            bgPageRight.setVisibility(View.INVISIBLE);
            txtPageLeft.setVisibility(View.VISIBLE);
            txtPageRight.setVisibility(View.VISIBLE);
            leftLbl = RegionHelper.getString(R.string.TXT_PAGE_BACK);
            righLbl = "";
        } else {
            bgPageLeft.setVisibility(View.VISIBLE);
            bgPageRight.setVisibility(View.VISIBLE);
            txtPageLeft.setVisibility(View.VISIBLE);
            txtPageRight.setVisibility(View.VISIBLE);
            leftLbl = RegionHelper.getString(R.string.TXT_PAGE) + " " + ((pageIndex) * 2 - 2);
            righLbl = RegionHelper.getString(R.string.TXT_PAGE) + " " + ((pageIndex) * 2 - 1);
        }

        txtPageLeft.setText(leftLbl);
        txtPageRight.setText(righLbl);

        if (null != curlView) {
            curlView.setPageTitles(leftLbl, righLbl);
        }
    }

    /**
     * Drops all six snapshots and window views. Local views lose their loading listener first, so
     * a load that finishes later no longer reports to this fragment.
     */
    private void clearCurlPages() {
        for (int i = 0; i < 6; i++) {
            curlBitmaps[i] = null;

            if (curlViews[i] != null) {
                if (sourceType == PhotoBookSource.LOCAL) {
                    ((WDPageView) curlViews[i]).setPageLoadingListener(null);
                }
                curlViews[i] = null;
            }
        }
    }

    /**
     * Only whole-page completion is used: it re-snapshots the finished view if that view is still
     * in the curl window.
     */
    public class PageImageListener implements WDPageView.ImageLoadListener {

        @Override
        public void onPageLoadingComplete(WDPageView view) {
            AppLogger.debug(TAG, "onImageLoadingComplete--->index = " + view.getPageIndex());

            cacheCurlBitmap(view);
        }

        @Override
        public void onImageLoadingStarted(WDPageView pageView, PhotoSlot photoSlot) {
        }

        @Override
        public void onImageLoadingFailed(WDPageView pageView, PhotoSlot photoSlot) {
        }

        @Override
        public void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot photoSlot) {
        }
    }

    /**
     * Failure and success both end the wait, so the progress bar goes away and the snapshot is
     * retaken either way.
     */
    public class WebPageImageListener implements WDWebPageView.ImageLoadListener {

        @Override
        public void onImageLoadingStarted(WDWebPageView view) {
        }

        @Override
        public void onImageLoadingFailed(WDWebPageView view) {
            onWebPageLoaded(view);
        }

        @Override
        public void onImageLoadingComplete(WDWebPageView view, boolean loaded) {
            onWebPageLoaded(view);
        }
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap. A view that was never measured is measured and
     * laid out at the page size first; one already measured is drawn at its layout-param size. A
     * null view gives null, and an exception from bitmap creation reaches the caller.
     */
    private Bitmap getViewBitmap(View v) {
        if (v == null) {
            AppLogger.error(TAG, "getCachedBmpOfView--->v==null!");
            return null;
        }

        int width, height;
        if (!isLandscape && layoutMode == 1) {
            width = (int) scaledWidth;
            height = (int) scaledHeight;
        } else {
            width = pageWidthPx;
            height = pageHeightPx;
        }
        Bitmap screenshot = null;
        if (v.getMeasuredHeight() <= 0) {
            v.measure(width, height);
            screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(screenshot);
            v.layout(0, 0, width, height);
            v.draw(c);
        } else {
            screenshot = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(screenshot);
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            v.draw(c);
        }
        return screenshot;
    }

    /**
     * Guards against calls that arrive before onCreateView has produced the root.
     */
    private void updateLayout() {
        if (rootView == null) {
            AppLogger.error(TAG, "return updateLayout--->m_rootView==null");
            return;
        }
        updateLayout(layoutState);
    }

    /**
     * Detaches this fragment's listeners from the live page views and from the curl window views.
     */
    @Override
    protected void release() {
        if (leftPage != null) {
            leftPage.setPhotoBookListener(null);
        }
        if (rightPage != null) {
            rightPage.setPhotoBookListener(null);
        }
        if (curlViews != null && curlViews.length > 0) {
            for (View view : curlViews) {
                if (view instanceof WDPageView) {
                    ((WDPageView) view).setPageLoadingListener(null);
                }
            }
        }
    }

    /**
     * Recomputes page size, margins and bottom offset from the root size, places pageLayer and
     * curlView, then retakes the curl snapshots at the new size. Portrait shows one page of a
     * double-width layer; landscape shows the whole spread inside 80% of the width.
     */
    private void updateLayout(LayoutState state) {
        pageWidth = 0.0f;
        pageHeight = 0.0f;
        viewWidth = rootView.getWidth();
        viewHeight = rootView.getHeight();
        // Both zero means the root is unmeasured. pageWidth and pageHeight have already been set
        // to zero by this point.
        if (Float.compare(viewWidth, 0.0f) == 0 && Float.compare(viewHeight, 0.0f) == 0) {
            AppLogger.error(TAG, "-------------------------updateLayout---return-----------------------------");
            return;
        }

        if (Float.compare(landscapeWidth, 0.0f) == 0 && Float.compare(landscapeHeight, 0.0f) == 0
                && Float.compare(scaledWidth, 0.0f) == 0 && Float.compare(scaledHeight, 0.0f) == 0) {
            isLandscape = viewWidth > viewHeight;
        }

        // Portrait with 10% side margins: viewWidth 1000 gives margins of 100 and an 800-pixel
        // page, whose height comes from the A4 ratio.
        if (!isLandscape && layoutMode != 1) {
            AppLogger.info(TAG, "-------------------------updateLayout---Portrait-----------------------------");
            leftMargin = 0.1f * viewWidth;
            rightMargin = leftMargin;
            pageWidth = viewWidth - leftMargin - rightMargin;
            pageHeight = pageWidth * LayoutConstants.PHOTOBOOK_A4_ASPECT_RATIO;
            scaledWidth = pageWidth;
            scaledHeight = pageHeight;

            // Landscape mode 0 has no single side, so portrait picks the side from isLeftPage.
            if (screenMode == 0) {
                if (isLeftPage) {
                    screenMode = 1;
                } else {
                    screenMode = 2;
                }
            }

            // Bottom margin: compact gives topOffset plus 90. Otherwise it is topOffset plus half
            // the free height, so viewHeight 1600, topOffset 100 and pageHeight 1000 give 100 +
            // 250 = 350. When the action bar shows, actionBarOffset is first taken from the free
            // height.
            if (activity.getSupportActionBar().isShowing()) {
                if (state.compact) {
                    bottomOffset = state.topOffset + 90;
                } else {
                    bottomOffset = state.topOffset + (viewHeight - state.topOffset - pageHeight - actionBarOffset) / 2.0f;
                }
            } else if (state.compact) {
                bottomOffset = state.topOffset + 90;
            } else {
                bottomOffset = state.topOffset + (viewHeight - state.topOffset - pageHeight) / 2.0f;
            }

            if (activity.getSupportActionBar().isShowing()) {
                // Curl view margins: in mode 2 the left margin is leftMargin - pageWidth, so with
                // margins of 100 and an 800 page it is -700 and only the right page area is on
                // screen; mode 1 mirrors this. The top margin adds actionBarOffset when the bar is
                // showing.
                int top = DeviceUtils.mathRound2Int(bottomOffset - state.topOffset + actionBarOffset);
                float curlHeight = viewHeight - state.topOffset - actionBarOffset;
                FrameLayout.LayoutParams curlParams = new FrameLayout.LayoutParams(
                        (int) (pageWidth * 2.0f + leftMargin + rightMargin), (int) curlHeight);
                curlParams.gravity = Gravity.BOTTOM;
                int left;
                int right;
                if (screenMode == 2) {
                    right = (int) rightMargin;
                    left = (int) (leftMargin - pageWidth);
                } else if (screenMode == 1) {
                    left = (int) leftMargin;
                    right = (int) (leftMargin - pageWidth);
                } else {
                    right = 0;
                    left = 0;
                }
                curlView.setMargins(left, top, right, DeviceUtils.mathRound2Int(bottomOffset));
            } else {
                int top = DeviceUtils.mathRound2Int(bottomOffset - state.topOffset);
                float curlHeight = viewHeight - state.topOffset;
                FrameLayout.LayoutParams curlParams = new FrameLayout.LayoutParams(
                        (int) (pageWidth * 2.0f + leftMargin + rightMargin), (int) curlHeight);
                curlParams.gravity = Gravity.BOTTOM;
                int left;
                int right;
                if (screenMode == 2) {
                    right = (int) rightMargin;
                    left = (int) (leftMargin - pageWidth);
                } else if (screenMode == 1) {
                    left = (int) leftMargin;
                    right = (int) (leftMargin - pageWidth);
                } else {
                    right = 0;
                    left = 0;
                }
                curlView.setMargins(left, top, right, DeviceUtils.mathRound2Int(bottomOffset));
            }

            // The live layer is two pages wide. With the numbers above, mode 2 gives it a left
            // margin of -700 so its right half sits at 100..900, and mode 1 a left margin of 100
            // so its left half does.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (pageWidth * 2.0f), (int) pageHeight);
            params.gravity = Gravity.BOTTOM;
            if (screenMode == 2) {
                params.rightMargin = (int) rightMargin;
                params.leftMargin = (int) (leftMargin - pageWidth);
            } else if (screenMode == 1) {
                params.leftMargin = (int) leftMargin;
                params.rightMargin = (int) (leftMargin + pageWidth);
            }
            params.bottomMargin = DeviceUtils.mathRound2Int(bottomOffset);
            ((ViewGroup) rootView).updateViewLayout(pageLayer, params);
        } else {
            AppLogger.info(TAG, "-------------------------updateLayout---Landscape-----------------------------");
            // Resetting the direction to -1 means the next animatePageScroll never matches it and
            // so always animates, unless a slide is already running.
            screenDirection = -1;
            screenMode = 0;
            leftMargin = 0.1f * viewWidth;
            rightMargin = leftMargin;
            // Both pages share the 80% band: viewWidth 2000 gives margins of 200 and two 800-pixel
            // pages.
            pageWidth = (viewWidth - leftMargin - rightMargin) / 2.0f;
            pageHeight = pageWidth * LayoutConstants.PHOTOBOOK_A4_ASPECT_RATIO;
            landscapeWidth = pageWidth;
            landscapeHeight = pageHeight;

            if (isLeftPage) {
                if (touchMode == 0) {
                    leftMargin = (int) leftMargin + pageWidth / 2.0f;
                    rightMargin = (int) rightMargin - pageWidth / 2.0f;
                }
            } else if (touchMode == 0) {
                leftMargin = (int) leftMargin - pageWidth / 2.0f;
                rightMargin = (int) rightMargin + pageWidth / 2.0f;
            }

            if (activity.getSupportActionBar().isShowing()) {
                if (state.compact) {
                    bottomOffset = state.topOffset + 90;
                } else {
                    bottomOffset = state.topOffset + (viewHeight - state.topOffset - pageHeight - actionBarOffset) / 2.0f;
                }
            } else if (state.compact) {
                bottomOffset = state.topOffset + 90;
            } else {
                bottomOffset = state.topOffset + (viewHeight - state.topOffset - pageHeight) / 2.0f;
            }

            // The cover and the back show a single page, so the spread moves by half a page. With
            // the numbers above the cover's left margin becomes -200, which puts the cover at
            // 600..1400, centred in 2000; the back moves the same amount the other way.
            if (!skipEdgeAdjust) {
                if (pageIndex == 0) {
                    leftMargin = leftMargin - pageWidth / 2.0f;
                    rightMargin += pageWidth / 2.0f;
                } else if (pageIndex == pageCount) {
                    leftMargin = leftMargin + pageWidth / 2.0f;
                    rightMargin -= pageWidth / 2.0f;
                }
            }
            if (skipEdgeAdjust) {
                skipEdgeAdjust = false;
            }

            // The curl view's top margin is bottomOffset when the action bar shows and
            // bottomOffset - topOffset when it does not; its bottom margin is bottomOffset in both
            // cases.
            if (activity.getSupportActionBar().isShowing()) {
                FrameLayout.LayoutParams curlParams = new FrameLayout.LayoutParams(-1, -1);
                curlParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                int top = DeviceUtils.mathRound2Int(bottomOffset);
                curlView.setMargins(leftMargin, top, rightMargin, DeviceUtils.mathRound2Int(bottomOffset));
            } else {
                FrameLayout.LayoutParams curlParams = new FrameLayout.LayoutParams(-1, -1);
                curlParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                int top = DeviceUtils.mathRound2Int(bottomOffset - state.topOffset);
                curlView.setMargins(leftMargin, top, rightMargin, DeviceUtils.mathRound2Int(bottomOffset));
            }

            // The layer is taller by the caption height and sits that much lower, so the captions
            // under the pages fit inside it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (pageWidth * 2.0f),
                    (int) (pageHeight + txtPageLeft.getMeasuredHeight()));
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            params.leftMargin = (int) leftMargin;
            params.bottomMargin = DeviceUtils.mathRound2Int(bottomOffset) - txtPageLeft.getMeasuredHeight();
            ((ViewGroup) rootView).updateViewLayout(pageLayer, params);
            updateCoverBackground(dimensionVersion);
        }

        // Every later page view and snapshot takes these whole-pixel sizes, which is why the
        // snapshots are retaken right here.
        pageWidthPx = (int) pageWidth;
        pageHeightPx = (int) pageHeight;
        initCurlViews(pageIndex);

        // After the first layout, a pending refresh rebuilds the live layer once. In portrait at
        // the back spread, while the right side is showing, the layer slides half its width to
        // reveal the left page, because the back cover sits on the left.
        if (!firstLayout && needsRefresh) {
            initRealView(rootView);
            needsRefresh = false;
            if (!isLandscape && layoutMode != 1 && pageIndex == pageCount && !isLeftPage) {
                scrollPage(0.5f);
                screenMode = 1;
                isLeftPage = true;
            }
        }

        // The first layout selects the cover and builds both layers for it.
        if (firstLayout && !initialized) {
            initPageToIndex(0);
            if (firstLayout) {
                firstLayout = false;
            }
        }

        // Labels come last, so they reflect any spread selected above.
        updatePageLabels(pageIndex);
    }

    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> list) {

    }

    /**
     * Receives edits and gestures from the live local page views.
     */
    private class PhotoBookChangeListener implements PageEventListener {

        /**
         * Rebuilds everything after a book change and jumps to the spread holding slot curPage. An
         * even slot 2k is in spread k and an odd slot 2k+1 in spread k+1, so slots 5 and 6 both
         * land on spread 3.
         */
        @Override
        public void onPhotoBookChanged(int curPage) {

            updatingBook = true;

            initBook();
            setIndexOfBook(curPage / 2);
            if (curPage % 2 == 1) {
                setIndexOfBook(curPage / 2 + 1);
            }
            initRealView(rootView);
            initCurlViews(pageIndex);
            curlView.setCurrentIndex(pageIndex == 0 ? 0 : 2);

            updatingBook = false;
        }

        /**
         * Odd slots are left-hand pages, so slot 3 switches the left warning and slot 4 the right
         * one.
         */
        @Override
        public void onPageChanged(WDPageView pageView) {
            if (pageView == null) {
                AppLogger.error(TAG, "onPageChanged--->pageView==null!");
                return;
            }

            boolean bIsLeftPage = pageView.getPageIndex() % 2 == 1;
            if (pageView.hasLowResolutionPhotoSlot()) {// this page have low resolution image
                if (bIsLeftPage) {
                    leftWarning.setVisibility(View.VISIBLE);
                } else {
                    rightWarning.setVisibility(View.VISIBLE);
                }
            } else {// this page don't have low resolution image
                if (bIsLeftPage) {
                    leftWarning.setVisibility(View.GONE);
                } else {
                    rightWarning.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void setDirty(boolean dirty) {

        }

        @Override
        public boolean onCaptionClicked(WDPageView pageView, View v) {
            return false;
        }

        @Override
        public void onPageLongPressed(WDPageView pageView, View v) {
        }

        /**
         * A page in mask mode is left as it is on double tap; any other page gets doEnlargeShrink.
         */
        @Override
        public void onPageDoubleClicked(WDPageView pageView, View v) {
            if (pageView != null && pageView.getWDPage() != null && pageView.getWDPage().isMaskMode()) {
                AppLogger.error(TAG, "onPageDoubleClicked: page is mask mode, need not shrink or enlarge");
            } else {
                pageView.doEnlargeShrink();
            }
        }

        @Override
        public void onPhotoSlotImageDeleted(WDPageView pageView, View v) {
        }

        @Override
        public void onPageRightSwipe(WDPageView pageView) {
        }

        @Override
        public void onPageLeftSwipe(WDPageView pageView) {
        }

        @Override
        public void onPageClicked(WDPageView pageView, View v, boolean clickOnCaption, boolean clickOnPhotos) {
        }
    }

    /**
     * Handles animation follow-up on the looper of the thread that constructs the fragment: what
     * 1001 ends a sideways slide, and 1002 ends a centring move.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // page scroll animation finished
                case 1001:
                    // Direction 1 leaves the right page showing and 0 the left one, so screenMode
                    // is set to match before updateLayout places the layer at its final margins.
                    if (screenDirection == 1) {
                        screenMode = 2;
                    } else if (screenDirection == 0) {
                        screenMode = 1;
                    }

                    updateLayout();

                    // The layout now holds the moved position, so the translate animation is
                    // cleared. The end listener is called once and then dropped.
                    pageLayer.clearAnimation();
                    if (pageAnimationEndListener != null) {
                        pageAnimationEndListener.OnAnimationEnd();
                        pageAnimationEndListener = null;
                    }
                    break;
                // page center animation finished
                case 1002:
                    pageLayer.clearAnimation();
                    float left;
                    float right;

                    // In default portrait mode the curl view copies the layer's margins. Otherwise
                    // arg1 picks the direction and arg2 the sign of a half-page shift: arg1 1 with
                    // arg2 0 adds pageWidthPx/2 to the left margin and takes it from the right,
                    // any other arg2 does the reverse, and arg1 0 mirrors both cases.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pageLayer.getLayoutParams();
                    if (!isLandscape && layoutMode != 1) {
                        left = lp.leftMargin;
                        right = lp.rightMargin;
                    } else {
                        if (msg.arg1 == 1) {
                            left = msg.arg2 == 0 ? lp.leftMargin + pageWidthPx / 2
                                    : lp.leftMargin - pageWidthPx / 2;
                            right = msg.arg2 == 0 ? lp.rightMargin - pageWidthPx / 2
                                    : lp.rightMargin + pageWidthPx / 2;
                        } else if (msg.arg1 == 0) {
                            left = msg.arg2 == 0 ? lp.leftMargin - pageWidthPx / 2
                                    : lp.leftMargin + pageWidthPx / 2;
                            right = msg.arg2 == 0 ? lp.rightMargin + pageWidthPx / 2
                                    : lp.rightMargin - pageWidthPx / 2;
                        } else {
                            // An arg1 other than 0 or 1 puts both curl margins at 0.
                            left = right = 0;
                        }
                        // With touchMode 1 the right margin is set equal to the left one.
                        if (touchMode == 1) {
                            right = left;
                        }

                        if (!isLandscape && layoutMode == 1) {
                            lp.leftMargin = (int) left;
                            lp.rightMargin = (int) right;
                            pageLayer.setLayoutParams(lp);
                        }
                    }
                    float bottom = lp.bottomMargin;
                    // The curl top margin is the layer's bottom margin minus verticalShift plus
                    // actionBarOffset.
                    float top = (int) (bottom - verticalShift + actionBarOffset);
                    curlView.setMargins(left, top, right, bottom);

                    // Portrait stops here with the live layer shown in front of the curl view.
                    // Landscape also moves the layer itself by the same half page.
                    if (!isLandscape) {
                        AppLogger.error(TAG,
                                "pageCenterAnimator handleMessage return--->isLandscape = " + isLandscape);
                        setRealViewHidden(false);
                        pageLayer.bringToFront();
                        break;
                    }

                    if (msg.arg1 == 1) {
                        lp = (FrameLayout.LayoutParams) pageLayer.getLayoutParams();
                        lp.leftMargin = (msg.arg2 == 0 ? lp.leftMargin + pageWidthPx / 2
                                : lp.leftMargin - pageWidthPx / 2);
                        lp.rightMargin = (msg.arg2 == 0 ? lp.rightMargin - pageWidthPx / 2
                                : lp.rightMargin + pageWidthPx / 2);
                        pageLayer.setLayoutParams(lp);
                    } else if (msg.arg1 == 0) {
                        lp = (FrameLayout.LayoutParams) pageLayer.getLayoutParams();
                        lp.leftMargin = (msg.arg2 == 0 ? lp.leftMargin - pageWidthPx / 2
                                : lp.leftMargin + pageWidthPx / 2);
                        lp.rightMargin = (msg.arg2 == 0 ? lp.rightMargin + pageWidthPx / 2
                                : lp.rightMargin - pageWidthPx / 2);
                        pageLayer.setLayoutParams(lp);
                    }
                    setRealViewHidden(false);
                    pageLayer.bringToFront();
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Handles curlView size changes. It picks the portrait side, reads dimension data from the
     * current book, relays out and rebuilds, then reveals the curl view and the live layer from a
     * posted runnable.
     */
    private class CurlSizeObserver implements CurlView.SizeChangedObserver {

        @Override
        public void onSizeChanged(int w, int h) {
            isLandscape = DeviceUtils.isScreenLandScape(activity);

            // A size whose shape disagrees with the device orientation is treated as transient and
            // ignored.
            if ((isLandscape && w < h) || (!isLandscape && w > h)) {
                AppLogger.error(TAG, "CurlSizeChangedObserver--->Filtered, cause it is not real landscape");
                return;
            }

            if (isLandscape) {
                screenMode = 0;
            } else {
                // In portrait the cover shows its right page and the back spread shows its
                // left. Any other spread keeps the side last shown.
                if (pageIndex == 0) {
                    screenMode = 2;
                } else if (pageIndex == pageCount) {
                    screenMode = 1;
                    isLeftPage = true;
                } else if (isLeftPage) {
                    screenMode = 1;
                } else {
                    screenMode = 2;
                }
            }

            // With no current book the lookup throws and both values stay null; the null version
            // is still passed on below.
            String bookName = null;
            String dimensionVersion = null;
            try {
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                dimensionVersion = photoBook.getDimensionVersion();
                bookName = photoBook.getName();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AppLogger.debug(TAG, "book name = " + bookName + ", dimensionVersion = " + dimensionVersion);

            // This reads pageWidth from the previous layout, because updateLayout runs only
            // afterwards.
            DimensionHelper.getInstance().updateBGValue((int) pageWidth, dimensionVersion);

            // The local variable hides the field, so the qualified name is needed to store the
            // version for updateCoverBackground.
            PhotoBookPreviewFragment.this.dimensionVersion = dimensionVersion;
            updateLayout();
            doUIRefresh(true);
            updatePageLabels(pageIndex);

            // Posting with zero delay runs the reveal after this size change has been handled,
            // once the layout and rebuild above are done.
            messageHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setLayerBlankVisible(true);
                    setRealViewHidden(false);
                    curlView.setBackgroundResource(android.R.color.transparent);
                    curlView.setVisibility(View.VISIBLE);

                    // set cover background
                    updateCoverBackground(PhotoBookPreviewFragment.this.dimensionVersion);
                }
            }, 0);

            if (w > h) {
                curlView.setViewMode(2);
            } else {
                curlView.setViewMode(2);
            }
        }

    }

    /**
     * Maps curl leaves to snapshot positions. With four leaves, leaf 0 is blank with the mirrored
     * previous-left page on side 2, leaf 1 is previous-right with the mirrored current-left page,
     * leaf 2 is current-right with the mirrored next-left page, and leaf 3 is next-right with a
     * blank side 2. Every texture set on side 2 is a mirrored copy.
     */
    private class CurlPageSource implements CurlView.PageProvider {

        /**
         * loadCurlPages calls this before the snapshots are taken: 2 for the cover and back
         * spreads, 4 for all others.
         */
        public void setPageCount(int count) {
            this.count = count;
        }

        private int count = 0;

        @Override
        public int getPageCount() {
            return count;
        }

        @Override
        public void updatePage(CurlPage page, int width, int height, int index) {
            AppLogger.info(TAG, "CurlPageProvider--->updatePage, count = " + count + ", index = " + index + ", ["
                    + width + ", " + height + "]");

            // Two leaves. At the cover, leaf 0 is the cover with slot 1 on its side 2, and leaf 1
            // starts with slot 2. At the back, leaf 0 carries position 0 on side 2, and leaf 1
            // carries positions 1 and 2.
            if (count == 2) {
                if (pageIndex == 0) {
                    switch (index) {
                        case 0: {
                            if (curlBitmaps[0] != null) {
                                page.setTexture(curlBitmaps[0], 1);
                                AppLogger.info(TAG,
                                        "CurlPageProvider--->2-updatePage, 0, " + curlBitmaps[0]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                                AppLogger.info(TAG, "CurlPageProvider--->2-updatePage, 0---");
                            }

                            if (curlBitmaps[1] != null) {
                                page.setTexture(flipBitmap(curlBitmaps[1]), 2);
                                AppLogger.info(TAG,
                                        "CurlPageProvider--->2-updatePage, 1, " + curlBitmaps[1]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                                AppLogger.info(TAG, "CurlPageProvider--->2-updatePage, 1---");
                            }

                            break;
                        }

                        case 1: {
                            if (curlBitmaps[2] != null) {
                                page.setTexture(curlBitmaps[2], 1);
                                AppLogger.info(TAG,
                                        "CurlPageProvider--->2-updatePage, 2, " + curlBitmaps[2]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                                AppLogger.info(TAG, "CurlPageProvider--->2-updatePage, 2---");
                            }

                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                            break;
                        }
                        default:
                            break;
                    }
                }

                // 封底
                else if (pageIndex == pageCount) {
                    switch (index) {
                        case 0: {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                            if (curlBitmaps[0] != null) {
                                page.setTexture(flipBitmap(curlBitmaps[0]), 2);
                                AppLogger.info(TAG,
                                        "CurlPageProvider--->2-updatePage, 0, " + curlBitmaps[0]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                                AppLogger.info(TAG, "CurlPageProvider--->2-updatePage, 0---");
                            }

                            break;
                        }

                        case 1: {
                            if (curlBitmaps[1] != null) {
                                page.setTexture(curlBitmaps[1], 1);
                                AppLogger.info(TAG,
                                        "CurlPageProvider--->3-updatePage, 1, " + curlBitmaps[1]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                                AppLogger.info(TAG, "CurlPageProvider--->3-updatePage, 1---");
                            }

                            if (curlBitmaps[2] != null) {
                                page.setTexture(flipBitmap(curlBitmaps[2]), 2);
                                AppLogger.info(TAG,
                                        "CurlPageProvider--->2-updatePage, 2, " + curlBitmaps[2]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                                AppLogger.info(TAG, "CurlPageProvider--->2-updatePage, 2---");
                            }

                            break;
                        }
                        default:
                            break;
                    }
                }
            } else {// 正常页
                // Four leaves; the class comment lists which position each side shows.
                switch (index) {
                    case 0: {
                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                        if (curlBitmaps[0] != null) {
                            page.setTexture(flipBitmap(curlBitmaps[0]), 2);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 0");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 0---");
                        }
                        break;
                    }

                    case 1: {
                        if (curlBitmaps[1] != null) {
                            page.setTexture(curlBitmaps[1], 1);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 1");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 1---");
                        }

                        if (curlBitmaps[2] != null) {
                            page.setTexture(flipBitmap(curlBitmaps[2]), 2);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 2");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 2---");
                        }

                        break;
                    }

                    case 2: {
                        if (curlBitmaps[3] != null) {
                            page.setTexture(curlBitmaps[3], 1);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 3");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 3---");
                        }

                        if (curlBitmaps[4] != null) {
                            page.setTexture(flipBitmap(curlBitmaps[4]), 2);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 4");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 4---");
                        }

                        break;
                    }

                    case 3: {
                        if (curlBitmaps[5] != null) {
                            page.setTexture(curlBitmaps[5], 1);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 5");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                            AppLogger.info(TAG, "CurlPageProvider--->updatePage, 5---");
                        }

                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Scaling y by -1 and then rotating by 180 degrees mirrors the image left to right, because
     * the rotation negates both axes. The copy is what the reverse side of a curling leaf shows. A
     * null input gives null, and any exception is logged and gives null.
     */
    private Bitmap flipBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }
        Bitmap dst = null;
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            Matrix m = new Matrix();
            m.postScale(1, -1);
            m.postRotate(-180);
            dst = Bitmap.createBitmap(src, 0, 0, w, h, m, true);
            Canvas canvas = new Canvas(dst);
            canvas.drawBitmap(dst, new Rect(0, 0, dst.getWidth(), dst.getHeight()),
                    new Rect(0, 0, dst.getWidth(), dst.getHeight()), null);
            return dst;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * True only for a web page view that reports loading and whose image view holds no bitmap yet.
     */
    private boolean isLoadingWebPage(View pageView) {
        if (pageView != null && sourceType == PhotoBookSource.WEB && pageView instanceof WDWebPageView) {
            WDWebPageView p = (WDWebPageView) pageView;
            boolean bitmapLoaded = false;
            if (p.getPageImageView() != null && p.getPageImageView().getDrawable() != null && p.getPageImageView().getDrawable() instanceof BitmapDrawable) {
                if (((BitmapDrawable) p.getPageImageView().getDrawable()).getBitmap() != null) {
                    bitmapLoaded = true;
                }
            }
            return p.isLoading() && !bitmapLoaded;
        } else {
            return false;
        }
    }

    /**
     * Matches by identity, so a view that has already left the curl window is ignored.
     */
    private void cacheCurlBitmap(WDPageView pageView) {
        for (int i = 0; i < curlViews.length; i++) {
            if (pageView == curlViews[i]) {
                curlBitmaps[i] = pageView.getCachedBmpOfView();
                break;
            }
        }
    }

    /**
     * Hides the progress bar of whichever live side holds the view, retakes its snapshot if the
     * view is in the curl window, and reloads the curl view when the page belongs to the current
     * spread or the cover.
     */
    private void onWebPageLoaded(WDWebPageView view) {
        if ("left".equals(view.getTag()) && view.getParent() != null) {
            leftProgress.setVisibility(View.GONE);
        } else if ("right".equals(view.getTag()) && view.getParent() != null) {
            rightProgress.setVisibility(View.GONE);
        }

        for (int i = 0; i < curlViews.length; i++) {
            if (view == curlViews[i]) {
                curlBitmaps[i] = getViewBitmap(curlViews[i]);
                AppLogger.debug(TAG, "onImageLoadingComplete: mCurlDatas[" + i + "] == " + curlBitmaps[i] + "  view = " + view);
                break;
            }
        }

        // Slot to spread: slot 4 gives 2 and slot 5 gives 3, the same pairing the live layer uses.
        int loadingIndex = view.getIndex() / 2;
        if (view.getIndex() % 2 == 1) {
            loadingIndex++;
        }

        // Pages of any other spread stop here: at pageIndex 2, slot 5 (spread 3) returns, while
        // slot 0, in spread 0, always reaches the reload.
        if(Math.abs(loadingIndex - pageIndex) >= 1 && loadingIndex != 0) {
            AppLogger.error(TAG, "onImageLoadingComplete--->index_loading != m_PB_curIndex, load = " + loadingIndex + ", current = " + pageIndex);
            return;
        }

        // reload pages
        curlView.setCurrentIndex(pageIndex == 0 ? 0 : 2);
    }

    /**
     * Keeps pageIndex in step with the curl view and swaps between the two layers around each
     * curl.
     */
    private class CurlPageTurnObserver implements CurlPageCallback {

        @Override
        public void onCurlPageIndexPlus() {
            // Moves are clamped to the range 0..pageCount.
            if (pageIndex < pageCount) {
                setIndexOfBook(pageIndex + 1);
            }
        }

        @Override
        public void onCurlPageIndexMinus() {
            if (pageIndex > 0) {
                setIndexOfBook(pageIndex - 1);
            }
        }

        /**
         * Switches to the UI thread because it rebuilds views. page only clamps an out-of-range
         * value; pageIndex has normally already been moved by the plus and minus callbacks.
         */
        @Override
        public void onCurlPageChanged(final int page) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AppLogger.debug(TAG, "onCurlPageChanged--->m_PB_curIndex  = " + pageIndex);

                    // refresh m_PB_curIndex by page
                    if (page < 0) {
                        setIndexOfBook(0);
                    } else if (page > pageCount) {
                        setIndexOfBook(pageCount);
                    }

                    // When the spread is unchanged, only the labels are refreshed and the live
                    // layer is shown again.
                    if (pageIndex == lastPageIndex) {
                        AppLogger.error(TAG, " onCurlPageChanged ---> m_PB_curIndex == m_PB_lastIndex");
                        updatePageLabels(pageIndex);

                        setLayerBlankVisible(true);
                        setRealViewHidden(false);
                        return;
                    }

                    // cover background process
                    if (pageIndex == 0
                            || (pageIndex == (getPageCount() - 1) / 2 && getPageCount() % 2 == 1)
                            || (pageIndex == pageCount && getPageCount() % 2 == 0)) {
                        // For an odd slot count n, (n-1)/2 equals n/2, so both count tests pick
                        // the back spread: with 7 slots that is spread 3.
                        coverBg.setVisibility(View.VISIBLE);
                    } else {
                        coverBg.setVisibility(View.INVISIBLE);
                    }

                    leftProgress.setVisibility(View.GONE);
                    rightProgress.setVisibility(View.GONE);

                    initRealView(rootView);
                    initCurlViews(pageIndex);
                    curlView.setCurrentIndex(pageIndex == 0 ? 0 : 2);

                    AppLogger.debug(TAG, "onCurlPageChanged--->mScreenMode = " + screenMode);

                    // Slides the live layer by a quarter of its width, which is half a page.
                    // Arriving at the cover shows its right page and arriving at the back its left
                    // page; leaving the back shows the right page and leaving the cover the left.
                    if (pageIndex == 0) {
                        scrollPage(-0.25f);
                    } else if (pageIndex == pageCount) {
                        scrollPage(0.25f);
                    } else if (lastPageIndex == pageCount) {
                        scrollPage(-0.25f);
                    } else if (lastPageIndex == 0) {
                        scrollPage(0.25f);
                    }
                    if (pendingReload) {
                        pendingReload = false;
                    }

                    // Updated only after the slide, which compares against the previous spread.
                    lastPageIndex = pageIndex;
                    AppLogger.debug(TAG, "onCurlPageChanged--->2 m_PB_lastIndex = " + lastPageIndex + ", m_PB_curIndex = "
                            + pageIndex);
                    updatePageLabels(pageIndex);

                    setLayerBlankVisible(true);
                    setRealViewHidden(false);
                }
            });
        }

        /**
         * A curl hides the blank and live layers so that only the curl view is seen. For curls
         * from page 1 at the cover or spread 1, or page 2 at the spread before the back, drawing
         * of neighbour pages is turned off.
         */
        @Override
        public void onCurlPageStartCurl(int page, int curlBMPsIndex) {
            AppLogger.error(TAG, "onCurlPageStartCurl--->page = " + page + ", m_PB_curIndex = " + pageIndex);

            curlStarted = true;
            if ((page == 1 && pageIndex == 1) || (page == 2 && pageIndex == pageCount - 1)
                    || (page == 1 && pageIndex == 0)) {
                AppLogger.error(TAG, "onCurlPageStartCurl--->disable DrawFrontRearNeighbourFlag");
                curlView.setDrawNeighbourPageFlag(false);
            }

            setLayerBlankVisible(false);
            setRealViewHidden(true);

            for (int i = 0; i < curlBitmaps.length; i++) {
                AppLogger.debug(TAG, "onCurlPageStartCurl: mCurlDatas[" + i + "] = " + curlBitmaps[i]);
            }
        }

        @Override
        public void onCurlPageStartCurlAnimation(final int page) {
        }
    }

    /**
     * Lays out on root size changes only while curlView is not visible, using the right page in
     * portrait. Unless the size is filtered out, the live layer is hidden afterwards.
     */
    private class DeskSizeObserver implements DeskRootView.SizeChangedObserver {

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            AppLogger.debug(TAG, "DeskRootSizeChangedObserver onSizeChanged  width:" + w + " height:" + h + " oldw:" + oldw
                    + " oldh:" + oldh);
            if (curlView.getVisibility() != View.VISIBLE) {
                isLandscape = DeviceUtils.isScreenLandScape(activity);

                if ((isLandscape && w < h) || (!isLandscape && w > h)) {
                    AppLogger.error(TAG, "RootSizeChangedObserver--->Filter onSizeChanged, cause it is not real landscape");
                    return;
                }

                if (isLandscape) {
                    screenMode = 0;
                } else {
                    screenMode = 2;
                }
                updateLayout();
                doUIRefresh(true);
            }
            pageLayer.setVisibility(View.GONE);
        }

    }

    private void scrollPage(float scroll) {
        animatePageScroll(scroll, null);
    }

    private void setLayerBlankVisible(boolean visible) {
        if (visible) {
            blankLayer.setVisibility(View.VISIBLE);
        } else {
            blankLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the next slide ends, then cleared by the 1001 handler.
     */
    private PageAnimationEndListener pageAnimationEndListener = null;

    /**
     * Slides the live layer sideways with scroll as its self-relative end value: a positive value
     * reveals the left page (direction 0), a negative one the right (direction 1). A request made
     * while a slide runs, or one toward the side already shown, is dropped, although in the second
     * case isLeftPage is updated first.
     */
    private void animatePageScroll(float scroll, PageAnimationEndListener listener) {

        if (isAnimating) {
            AppLogger.error(TAG, "pageScrollAnimator return--->bIsAnimation = " + isAnimating + ", isLandscape = "
                    + isLandscape);
            return;
        }
        int direction = (scroll > 0 ? 0 : 1);
        isLeftPage = (scroll > 0);
        if (direction == screenDirection) {
            AppLogger.error(TAG, "pageScrollAnimator--->need not animation!");
            return;
        }

        screenDirection = direction;
        pageAnimationEndListener = listener;

        ViewAnimationUtil.doTranslateAnimation(pageLayer,
                200, true, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, scroll, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Page touches are switched off for the length of the slide.
                        isAnimating = true;
                        setLayerBlankVisible(true);
                        if (rightPage != null) {
                            rightPage.enableTouch(false);
                        }
                        if (leftPage != null) {
                            leftPage.enableTouch(false);
                        }
                        if (pageAnimationEndListener != null) {
                            pageAnimationEndListener.OnAnimationStart();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AppLogger.debug(TAG, "pageScrollAnimator--->onAnimationEnd");

                        // The message carries the direction in arg1; the handler reads
                        // screenDirection to set screenMode and lay out again.
                        Message msg = Message.obtain(messageHandler, 1001, screenDirection, 0);
                        messageHandler.sendMessage(msg);

                        isAnimating = false;
                        if (rightPage != null) {
                            rightPage.enableTouch(true);
                        }
                        if (leftPage != null) {
                            leftPage.enableTouch(true);
                        }
                    }
                });

    }

    /**
     * Claims none of the gestures it receives.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Touch listener for one page container; it also posts messages to itself for tap timing. Taps
     * stay with the page, while movement beyond 10 dp is converted into curlView coordinates and
     * forwarded, which starts a curl.
     */
    private class PageTouchHandler extends Handler implements View.OnTouchListener {

        private long downTime = 0;
        private float downX = 0;
        private float downY = 0;

        private boolean downPressed = false;

        private MotionEvent lastDownEvent;
        private MotionEvent lastUpEvent;
        private boolean doubleTapPending = false;
        private long lastClickTime = 0;

        private GestureDetector gestureDetector = new GestureDetector(getActivity(), new TapGestureListener());

        /**
         * Squared distance limit for a double tap, i.e. presses less than 100 pixels apart.
         * Presses 60 pixels apart across and 20 down give 4000, which passes.
         */
        private int touchSlopSquared = 10000;

        /**
         * Message 0 fires DOUBLE_TAP_TIMEOUT after a quick tap that got no second tap. It records
         * the time, and a firing within 600 ms of the last recorded time is skipped.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 && lastDownEvent != null) {
                if (System.currentTimeMillis() - lastClickTime < 600) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
            }
        }

        /**
         * The gap from the first release to the second press must be between 40 ms and
         * DOUBLE_TAP_TIMEOUT, and the two presses must lie within the slop.
         */
        private boolean isDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
            boolean duration = secondDown.getEventTime() - firstUp.getEventTime() <= DOUBLE_TAP_TIMEOUT
                    && secondDown.getEventTime() - firstUp.getEventTime() >= 40;
            if (!duration) {
                return false;
            }
            int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
            int deltaY = (int) firstDown.getY() - (int) secondDown.getY();

            return (deltaX * deltaX + deltaY * deltaY < touchSlopSquared);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            AppLogger.error(TAG, "page onTouch");
            ViewGroup parent = (ViewGroup) v;

            // A second finger cancels tap tracking and the event is consumed.
            if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                downTime = 0;
                downPressed = false;
                return true;
            } else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                // A pending message 0 means a quick tap has just ended, so this press may be its
                // second tap.
                boolean isActionUp = hasMessages(0);

                if (isActionUp) {
                    removeMessages(0);
                }

                doubleTapPending = false;
                if (lastDownEvent != null && lastUpEvent != null && isActionUp) {
                    doubleTapPending = isDoubleTap(lastDownEvent, lastUpEvent, ev);
                }

                // Stored down events are copies and are recycled when replaced.
                if (lastDownEvent != null) {
                    lastDownEvent.recycle();
                }

                lastDownEvent = MotionEvent.obtain(ev);
                downTime = System.currentTimeMillis();
                downX = ev.getX();
                downY = ev.getY();
                downPressed = true;

                AppLogger.debug(TAG, String.format("Action:%s, downPressed:%s", "down", downPressed));
            } else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                    && distance(downX, downY, ev.getX(), ev.getY()) < DeviceUtils.dipToPixels(
                    PurpleRainApp.getLastInstance(), 10)) {

                // A release within 10 dp of the press is a tap and is never forwarded to the curl
                // view. A press lasting 150 ms or less that is not itself a second tap schedules
                // message 0.
                MotionEvent upEvent = MotionEvent.obtain(ev);

                View pageView = parent.getChildAt(0);

                if (pageView != null) {
                    if (doubleTapPending) {
                        AppLogger.debug(TAG, String.format("Action1:%s, downPressed:%s, ", "up", downPressed));

                    } else {
                        if (System.currentTimeMillis() - downTime <= 150) {
                            Message msg = Message.obtain();
                            msg.what = 0;
                            upEvent = MotionEvent.obtain(ev);

                            removeMessages(0);

                            sendEmptyMessageDelayed(msg.what, DOUBLE_TAP_TIMEOUT);
                            downTime = 0;

                            downPressed = false;

                            AppLogger.debug(TAG, String.format("Action2:%s, downPressed:%s", "up", downPressed));
                        } else {
                            AppLogger.debug(TAG, String.format("Action4:%s, downPressed:%s", "up", downPressed));
                        }
                    }
                }

                // The release is kept for the next double-tap check.
                if (lastUpEvent != null) {
                    lastUpEvent.recycle();
                }
                lastUpEvent = upEvent;
                doubleTapPending = false;

                downTime = 0;
                downPressed = false;

                return true;
            }

            // Small moves while pressed are consumed, so slight jitter does not start a curl.
            if (downPressed && distance(downX, downY, ev.getX(), ev.getY()) < DeviceUtils.dipToPixels(
                    PurpleRainApp.getLastInstance(), 10)) {
                return true;
            }

            if (touchMode == 1) {

                MotionEvent event = MotionEvent.obtain(ev);
                // Screen positions convert between the two views: a page container at (100, 300),
                // the curl view at (0, 250) and a touch at (40, 20) give (140, 70).
                int[] pvPos = { 0, 0 };
                int[] cvPos = { 0, 0 };
                v.getLocationOnScreen(pvPos);
                curlView.getLocationOnScreen(cvPos);
                // event is located in the page view, convert it to be located in the curl view
                float x = pvPos[0] - cvPos[0] + event.getX();
                float y = pvPos[1] - cvPos[1] + event.getY();
                event.setLocation(x, y);

                // The original press was held back, so a synthetic press at the current point goes
                // first; this happens once per gesture.
                if (downPressed == true) {
                    setLayerBlankVisible(false);
                    MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 1,
                            MotionEvent.ACTION_DOWN, x, y, 0);
                    curlView.dispatchTouchEvent(upEvent);
                    upEvent.recycle();

                    downPressed = false;
                    AppLogger.debug(TAG, "onTouch--->action down! m_bIsLeftPage = " + isLeftPage);
                }

                curlView.dispatchTouchEvent(event);
            }

            return true;
        }
    }

    private boolean curlStarted = false;
    boolean pendingReload = false;

    /**
     * Last slide direction: 1 for the right page, 0 for the left, and -1 after a landscape layout.
     * The initial 1 matches the initial screenMode 2.
     */
    int screenDirection = 1;
    /**
     * Set at animation start and cleared at its end; new slides are refused in between.
     */
    boolean isAnimating = false;

    /**
     * Selects a spread and rebuilds both layers for it without any slide.
     */
    private void initPageToIndex(final int index) {
        AppLogger.error(TAG, "initPageToIndex--->index = " + index);

        setIndexOfBook(index);

        initRealView(rootView);
        initCurlViews(pageIndex);
        curlView.setCurrentIndex(pageIndex == 0 ? 0 : 2);
    }

    /**
     * Subtracted from the curl top margin in the centring message.
     */
    int verticalShift = 0;

    /**
     * Non-default dimension versions size the backgrounds from drawables chosen by page width,
     * plus the padding constants. The default version scales fixed artwork sizes by pageWidth
     * divided by SPREAD_INNER_WIDTH (front cover) or SPINE_FRONT_WIDTH (rear cover).
     */
    private void updateCoverBackground(String dimensionVersion) {
        if(!DimensionHelper.getInstance().isDefaultDimensionVersion(dimensionVersion)) {
            // The cover image is as wide as the page plus the fixed extras, and as tall as the
            // page at the book's aspect ratio plus the top and bottom offsets. Its bottom margin
            // is lowered by the bottom gap so it reaches below the page.
            float aspectRatio = getAspectRatio();
            if (pageIndex == 0) {
                coverBg.setVisibility(View.VISIBLE);
                coverBg.setImageResource(DimensionHelper.getInstance().getDrawableID(activity,"page_cover_front_bg", (int) pageWidth));
                float width = (int) (pageWidth + ArrangePageAdapter.REAR_WIDTH_EXTRA + ArrangePageAdapter.REAR_RIGHT_OFFSET);
                float height = (int) (pageWidth * aspectRatio + ArrangePageAdapter.REAR_TOP_OFFSET + ArrangePageAdapter.REAR_BOTTOM_GAP);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) width, (int) height);
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                lp.leftMargin = 4;
                lp.bottomMargin = DeviceUtils.mathRound2Int(bottomOffset - ArrangePageAdapter.REAR_BOTTOM_GAP);
                coverBg.setLayoutParams(lp);

            } else if ((pageIndex == (getPageCount() - 1) / 2 && getPageCount() % 2 == 1)
                    || (pageIndex == pageCount && getPageCount() % 2 == 0)) {
                // Back cover, which is spread pageCount for either parity of the slot count.
                coverBg.setVisibility(View.VISIBLE);
                coverBg.setImageResource(DimensionHelper.getInstance().getDrawableID(activity,"page_cover_rear_bg", (int) pageWidth));
                float width = (int) (pageWidth + ArrangePageAdapter.REAR_WIDTH_EXTRA + ArrangePageAdapter.REAR_RIGHT_OFFSET);
                float height = (int) (pageWidth * aspectRatio + ArrangePageAdapter.REAR_TOP_OFFSET + ArrangePageAdapter.REAR_BOTTOM_GAP);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) width, (int) height);
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                lp.bottomMargin = DeviceUtils.mathRound2Int(bottomOffset - ArrangePageAdapter.FRONT_BOTTOM_GAP);
                coverBg.setLayoutParams(lp);

            } else {
                coverBg.setVisibility(View.GONE);
                // Inner spreads hide the cover image. Screens with density up to 1.5, and tablets
                // larger than 7, get 2 dp on top of the base 1 dp margin.
                int marginLeft = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
                if (displayMetrics.density <= 1.5f
                        || (PurpleRainApp.getLastInstance().isPossibleTabletDevice() && PurpleRainApp.getLastInstance().getTabletScreenSize() > 7)) {
                    marginLeft += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
                }
                FrameLayout.LayoutParams left = new FrameLayout.LayoutParams((int) pageWidth,
                        (int) (pageWidth * aspectRatio + ArrangePageAdapter.TEXT_TOP_OFFSET));
                left.gravity = Gravity.BOTTOM;
                // This works out to pageHeight plus caption height minus background height, plus
                // the margin; a background taller than the page and caption gets a negative value
                // and reaches below the layer.
                left.bottomMargin = (DeviceUtils.mathRound2Int(pageWidth * aspectRatio + ArrangePageAdapter.TEXT_TOP_OFFSET)
                        - DeviceUtils.mathRound2Int(pageHeight) - txtPageLeft.getMeasuredHeight()) * -1 + marginLeft;

                bgPageLeft.setLayoutParams(left);
                bgPageLeft.setImageResource(DimensionHelper.getInstance().getDrawableID(activity,"page_bg_left", (int) pageWidth));

                FrameLayout.LayoutParams right = new FrameLayout.LayoutParams((int) pageWidth,
                        (int) (pageWidth * aspectRatio + ArrangePageAdapter.TEXT_TOP_OFFSET));
                right.gravity = Gravity.BOTTOM;
                right.bottomMargin = (DeviceUtils.mathRound2Int(pageWidth * aspectRatio + ArrangePageAdapter.TEXT_TOP_OFFSET)
                        - DeviceUtils.mathRound2Int(pageHeight) - txtPageLeft.getMeasuredHeight()) * -1 + marginLeft;

                bgPageRight.setLayoutParams(right);
                bgPageRight
                        .setImageResource(DimensionHelper.getInstance().getDrawableID(activity,"page_bg_right", (int) pageWidth));
            }
        } else {
            if (pageIndex == 0) {
                coverBg.setVisibility(View.VISIBLE);
                coverBg.setImageResource(R.drawable.page_cover_front_bg);
                // The ratio maps the artwork's inner spread width onto pageWidth; the full artwork
                // size and the bottom gap scale by the same ratio.
                float ratio = pageWidth / ArrangePageAdapter.SPREAD_INNER_WIDTH;
                float width = (int) (ArrangePageAdapter.SPREAD_WIDTH * ratio);
                float height = (int) (ArrangePageAdapter.SPREAD_HEIGHT * ratio);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) width, (int) height);
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                lp.leftMargin = 4;
                lp.bottomMargin = DeviceUtils.mathRound2Int(bottomOffset - ArrangePageAdapter.REAR_BOTTOM_GAP * ratio);
                coverBg.setLayoutParams(lp);

            } else if ((pageIndex == (getPageCount() - 1) / 2 && getPageCount() % 2 == 1)
                    || (pageIndex == pageCount && getPageCount() % 2 == 0)) {
                coverBg.setVisibility(View.VISIBLE);
                coverBg.setImageResource(R.drawable.page_cover_rear_bg);
                // Same scaling for the back, based on the spine-front width of the artwork.
                float ratio = pageWidth / ArrangePageAdapter.SPINE_FRONT_WIDTH;
                float width = (int) (ArrangePageAdapter.SPINE_SPREAD_WIDTH * ratio);
                float height = (int) (ArrangePageAdapter.SPINE_SPREAD_HEIGHT * ratio);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) width, (int) height);
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                lp.bottomMargin = DeviceUtils.mathRound2Int(bottomOffset - ArrangePageAdapter.FRONT_BOTTOM_GAP * ratio);
                coverBg.setLayoutParams(lp);

            } else {
                coverBg.setVisibility(View.GONE);
                int marginLeft = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
                if (displayMetrics.density <= 1.5f
                        || (PurpleRainApp.getLastInstance().isPossibleTabletDevice() && PurpleRainApp.getLastInstance().getTabletScreenSize() > 7)) {
                    marginLeft += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
                }
                FrameLayout.LayoutParams left = new FrameLayout.LayoutParams((int) pageWidth, (int) (pageWidth * 0.88f));
                left.gravity = Gravity.BOTTOM;
                // With pageWidth 800 the background is 704 tall; for pageHeight 1000 and a
                // 40-pixel caption the bottom margin is 1040 - 704 = 336 plus the margin.
                left.bottomMargin = (DeviceUtils.mathRound2Int(pageWidth * 0.88f) - DeviceUtils.mathRound2Int(pageHeight) - txtPageLeft.getMeasuredHeight())
                        * -1 + marginLeft;

                bgPageLeft.setLayoutParams(left);

                // This branch also re-centres both progress bars at wrap-content size.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                leftProgress.setLayoutParams(params);
                rightProgress.setLayoutParams(params);

                FrameLayout.LayoutParams right = new FrameLayout.LayoutParams((int) pageWidth, (int) (pageWidth * 0.88f));
                right.gravity = Gravity.BOTTOM;
                right.bottomMargin = (DeviceUtils.mathRound2Int(pageWidth * 0.88f) - DeviceUtils.mathRound2Int(pageHeight) - txtPageLeft.getMeasuredHeight()) * -1 + marginLeft;

                bgPageRight.setLayoutParams(right);
            }
        }
    }

    /**
     * Keeps pageIndex and curlView's book index in step; before curlView exists only the field
     * changes.
     */
    public void setIndexOfBook(int index) {
        pageIndex = index;

        if (null != curlView) {
            curlView.setIndexOfBook(index);
        } else {
            AppLogger.error(TAG, "setIndexOfBook--->mCurlView==null!");
        }
    }

    /**
     * Keeps pageCount and curlView's count in step; before curlView exists only the field changes.
     */
    public void setCountOfBook(int count) {
        pageCount = count;

        if (null != curlView) {
            curlView.setCountOfBook(count);
        } else {
            AppLogger.error(TAG, "setCountOfBook--->mCurlView==null!");
        }
    }

    /**
     * Height over width of the current book's print page, so a 300 by 200 print page gives 1.5. An
     * unknown version falls back to the latest dimension, and a missing current book to the A4
     * constant.
     */
    private float getAspectRatio() {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        float aspectRatio = LayoutConstants.PHOTOBOOK_A4_ASPECT_RATIO;
        if(photoBook != null) {
            DimensionHelper.DimensionModel dimensionModel = DimensionHelper.getInstance().getDimension(photoBook.getDimensionVersion());
            if(dimensionModel == null) {
                dimensionModel = DimensionHelper.getInstance().getLatestDimension();
            }
            aspectRatio = dimensionModel.printPageHeight / dimensionModel.printPageWidth;
        }
        return aspectRatio;
    }

    class LayoutState {

        public float scale = 0.0f;

        public int index = 0;

        public boolean hidden = false;

        /**
         * When set, the bottom margin is topOffset plus a fixed 90 pixels instead of the centred
         * value.
         */
        public boolean compact = false;

        /**
         * Added to every bottom margin computed in updateLayout and taken off the free height.
         */
        public int topOffset = 0;

        public int extraOffset = 0;

    }

    /**
     * Where the preview pages come from; value is the argument text that fromString matches.
     */
    public enum PhotoBookSource {
        LOCAL("local"),
        WEB("web");

        private String value;

        PhotoBookSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match on value. Null or unmatched text gives null, which onCreate
         * treats as LOCAL.
         */
        public static PhotoBookSource fromString(String text) {
            if (text == null) {
                return null;
            }
            for (PhotoBookSource b : PhotoBookSource.values()) {
                if (text.equals(b.value)) {
                    return b;
                }
            }
            return null;
        }
    }

}
