/*
 * Shows one photo-book page as a preview inside an inflated DeskRootView and keeps it placed as
 * the bottom menu and the orientation change. setPageView builds a fresh page view through the
 * PhotoBookPageHelper factory and gives it a first placement centred on the display. After that,
 * each size change of the root view reaches RootSizeObserver, which fills the shared LayoutInfo
 * from the menu heights set by the host and calls updateLayout to anchor the page from the bottom.
 * setFragment, setPageView and the menu-height setters must run before the root resizes, because
 * updateLayout and isBeyondScreen read the fragment, its action bar and the page view without null
 * checks.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookPageHelper;

public class WDSinglePageView extends LinearLayout {

    private static final String TAG = "WDSinglePageView";

    private Context context;
    private DeskRootView rootView;
    /**
     * Host fragment. The code casts it to ArrangePageFragment for page sizes and for the
     * animation-end notice, and casts its activity to AppCompatActivity for the action bar, so it
     * must be of those kinds.
     */
    private Fragment fragment;

    /**
     * Supplied through setStatusBarHeight. Only setPageView uses it, subtracting it from the
     * display height when it fills containerHeight.
     */
    private int statusBarHeight;
    /**
     * Theme actionBarSize in pixels, read once in initViews. It is 0 when the theme lacks the
     * attribute.
     */
    private int actionBarHeight;

    private WDPageView pageView;
    /**
     * Params last passed through setPageViewLayoutParams.
     */
    private FrameLayout.LayoutParams pageLayoutParams;
    private PhotoBookPageHelper pageViewFactory;


    /**
     * setPageView fills these from the display size, and updateLayout overwrites them with the
     * root view's measured size.
     */
    float containerWidth;  //整个容器的宽度
    float containerHeight;  //整个容器高度

    //将要显示page的layout
    float pageWidth;
    float pageHeight;  //page高度，有缩放，跟前面固定的高度不同
    /**
     * Left margin that centres the page horizontally; pageX is kept equal to it.
     */
    float pageLeft;
    float pageX;
    /**
     * Height of the page's bottom edge above the root's bottom edge, applied as bottomMargin.
     */
    float pageBottom;
    /**
     * Updated on configuration changes and inferred from the container's shape on the first
     * updateLayout; it picks the branch in updateLayout.
     */
    private boolean landscape = false;  //页面是否横置

    /**
     * While all four are zero, updateLayout treats the call as the first layout and derives
     * landscape from whether the container is wider than it is tall.
     */
    float savedLeft;
    float savedRight;  //page的大小、位置
    float savedTop;
    float savedBottom;
    boolean orientationChanged = false;  //横竖屏改变

    //前一个page的layout
    private int lastPageWidth = 0;
    private int lastPageHeight = 0;

    private RectF boundsRect = new RectF();

    private float leftRightGap = 0.0f;

    private boolean layoutLocked = false;  //布局锁定的标志
    /**
     * setPageViewLayoutParams sets this so that the next size-change callback is dropped once. The
     * drop clears it, and so does an orientation flip, so the resize after a rotation is handled.
     */
    private boolean filterSizeChangeEvent = false;  //忽略下一次大小改变事件

    /**
     * Bottom-menu heights in pixels, supplied by the host before a resize. RootSizeObserver copies
     * them into layoutInfo.
     */
    private int previousMenuHeight = 0;
    private int currentMenuHeight = 0;

    //处理舞台内动画
    private final int MSG_ANIMATION_END = 1001;

    public WDSinglePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * Snapshot of the menu state handed to updateLayout. Of its fields, updateLayout reads only
     * beyondScreen and currentMenuHeight.
     */
    class LayoutInfo {

        public float extraOffset = 0.0f;
        public int menuDelta = 0;      //菜单高度变化
        public boolean animationAllowed = false;      //是否允许
        public boolean beyondScreen = false;     //页面是否超出屏幕
        public int currentMenuHeight = 0;
        public int previousMenuHeight = 0;

        /**
         * Zeroes every field so that values from an earlier resize do not carry into the next one.
         */
        public void reset() {
            this.extraOffset = 0.0f;
            this.menuDelta = 0;
            this.animationAllowed = false;
            this.beyondScreen = false;
            this.currentMenuHeight = 0;
            this.previousMenuHeight = 0;
        }


    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built this view. On MSG_ANIMATION_END it clears the page's animation before applying
     * the layout carried in msg.obj, then notifies the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ANIMATION_END) {
                pageView.clearAnimation();
                LayoutInfo layoutInfo = (LayoutInfo)msg.obj;
                updateLayout(layoutInfo);
                ArrangePageFragment arrangePageFragment = (ArrangePageFragment)fragment;
                arrangePageFragment.notifyCustomAnimationEnd();
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Shared instance, refilled by RootSizeObserver on each resize it accepts.
     */
    private LayoutInfo layoutInfo = new LayoutInfo();

    float animationOffset = 0.0f;
    int animationDelta = 0;
    boolean animating = false;
    float offsetX = 0.0f;
    float offsetY = 0.0f;

    /**
     * Menu height before the change. getMenuDelta subtracts the current height from it.
     */
    public void setPreviousMenuHeight(int height) {
        previousMenuHeight = height;
    }

    public void setCurrentMenuHeight(int height) {
        currentMenuHeight = height;
    }

    /**
     * Inflates the root only while rootView is null, sizes it to fill this layout and registers
     * the resize observer that drives updateLayout.
     */
    private void initViews() {
        if (rootView == null) {
            rootView = (DeskRootView) LayoutInflater.from(this.context).inflate(R.layout.wd_arrangepage_singlepage, null);
            RootSizeObserver rootSizeObserver = new RootSizeObserver();
            rootView.setSizeChangedObserver(rootSizeObserver);
            addView(rootView);
            // The root is inflated with a null parent, so it gets default params from addView,
            // which are then widened to MATCH_PARENT.
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            rootView.setLayoutParams(layoutParams);
        }

        //init ActionBar height
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // getDimension returns pixels; the cast drops the fraction, and 0 is the fallback when the
        // attribute is unset.
        actionBarHeight = (int) typedArray.getDimension(0, 0);
        typedArray.recycle();

        pageViewFactory = PhotoBookPageHelper.instance();
    }

    private class RootSizeObserver implements DeskRootView.SizeChangedObserver {

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // A flagged event is dropped once and the flag is cleared, so only one callback is
            // skipped per setPageViewLayoutParams call.
            if (filterSizeChangeEvent) {
                AppLogger.error(TAG, "RootSizeChangedObserver--->onSizeChanged, m_bFilterSizeChangeEvent = true");
                filterSizeChangeEvent = false;
                return;
            }

            layoutInfo.reset();
            // isBeyondScreen reads the root and page heights, so a page view must already exist
            // here.
            layoutInfo.beyondScreen = isBeyondScreen(currentMenuHeight);
            layoutInfo.animationAllowed = isAnimationAllowed();
            // For example, a previous menu height of 300 and a current one of 100 give 200.
            layoutInfo.menuDelta = getMenuDelta();
            layoutInfo.extraOffset = 0.0f;
            layoutInfo.currentMenuHeight = currentMenuHeight;
            layoutInfo.previousMenuHeight = previousMenuHeight;

            updateLayout(layoutInfo);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        boolean isLandscape = false;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLogger.debug(TAG, "onConfigurationChanged--->Landscape!");
            isLandscape = true;
        } else {
            AppLogger.debug(TAG, "onConfigurationChanged--->portrait!");
            isLandscape = false;
        }

        // Only a real flip sets orientationChanged and re-enables handling of the coming resize
        // event.
        if (isLandscape != landscape) {
            orientationChanged = true; //方向有改变
            filterSizeChangeEvent = false;
        }

        landscape = isLandscape;

        super.onConfigurationChanged(newConfig);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setLeftRightGap(float leftRightGap) {
        this.leftRightGap = leftRightGap;
    }

    /**
     * Does nothing until setPageView has created a page. The flag stops the next size-change
     * callback from running updateLayout over these params.
     */
    public void setPageViewLayoutParams(FrameLayout.LayoutParams layoutParams) {
        if (pageView != null) {
            filterSizeChangeEvent = true;
            pageLayoutParams = layoutParams;
            pageView.setLayoutParams(pageLayoutParams);
        }
    }


    /**
     * Replaces any current page view: the old one loses its animation and is detached, then a new
     * view is built for the same page index at the page's size times SINGLE_PAGE_SCALE. A null
     * page changes nothing.
     */
    public void setPageView(WDPageView page) {
        if (page != null) {
            int pageIndex = page.getPageIndex();
            AppLogger.debug(TAG, "setPageView--->index = " + pageIndex);

            if (pageView != null) {
                //clear old and replace new
                pageView.clearAnimation();
                rootView.removeView(pageView);
                pageView = null;
            }

            // Uses the given page's current width and height, which are 0 if that page has not
            // been laid out yet.
            pageWidth = page.getWidth() * ArrangePageFragment.SINGLE_PAGE_SCALE;
            pageHeight = page.getHeight() * ArrangePageFragment.SINGLE_PAGE_SCALE;

            pageView = (WDPageView) pageViewFactory.getViewByIndex(context, pageIndex, (int)pageWidth, (int) pageHeight, true);
            rootView.addView(pageView);
            pageView.setPhotoBookListener(new PhotoBookEventAdapter());
            pageView.removeOnClickSupport(); //no click action

            int width, height;
            // This first placement is centred on the whole display, not on the root view.
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated

            containerWidth = width;
            containerHeight = height - statusBarHeight;

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pageView.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // For example, a display width of 1080 and a page width of 800 give a left margin of
            // 140. The top margin centres the page on the full display height and then shifts it
            // down by the action bar height.
            layoutParams.leftMargin = (int) ((containerWidth - pageWidth) / 2);
            layoutParams.topMargin = (int) ((height - pageHeight) / 2 + actionBarHeight);
            layoutParams.width = (int) pageWidth;
            layoutParams.height = (int) pageHeight;

            pageView.setLayoutParams(layoutParams);

        }
    }

    public WDPageView getPageView() {
        return this.pageView;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }


    /**
     * True when the page plus the menu, plus the action bar while it shows, fill the root's height
     * or more. For example, root 1000, page 600, menu 300 and bar 100 leave 0, which counts as
     * beyond. Returns false while either height is 0.
     */
    private boolean isBeyondScreen(int bottomMenuHeight) {
        int screenH = rootView.getHeight();
        int pageH = pageView.getHeight();
        if (screenH <= 0 || pageH <= 0) {
            AppLogger.error(TAG, "isBeyondScreen--->screenH<=0 || pageH<=0");
            return false;
        }

        boolean beyondScreen = false;
        ActionBar actionBar = ((AppCompatActivity)this.fragment.getActivity()).getSupportActionBar();

        if (actionBar.isShowing()) {
            beyondScreen = screenH - pageH - bottomMenuHeight - actionBarHeight <= 0;
        } else {
            beyondScreen = screenH - pageH - bottomMenuHeight <= 0;
        }

        return beyondScreen;
    }


    /**
     * Positive when the menu got shorter.
     */
    private int getMenuDelta() {
        return previousMenuHeight - currentMenuHeight;
    }

    /**
     * Always returns true, so animationAllowed is true after every accepted resize.
     */
    private boolean isAnimationAllowed() {
        return true;
    }


    /**
     * Anchors the page at the root's bottom-left using the fragment's single-page size and centres
     * it horizontally. Vertically it either centres the page in the space above the menu or, when
     * beyondScreen is set, puts its bottom a fixed 90 above the menu.
     */
    private void updateLayout(LayoutInfo layoutInfo) {
        // These are zeroed first, so an early return leaves them at 0.
        pageWidth = 0;
        pageHeight = 0;

        containerWidth = rootView.getWidth();  //整个容器的宽度
        containerHeight = rootView.getHeight();  //整个容器高度

        // Both sizes zero means the root has not been measured. A root that is zero in only one
        // dimension still goes on.
        if (Float.compare(containerWidth, 0) == 0 && Float.compare(containerHeight, 0) == 0) {
            AppLogger.error(TAG, "-------------------------updateLayout---return-----------------------------");
            return;
        }

        if (
                Float.compare(savedRight, 0) == 0 &&
                Float.compare(savedBottom, 0) == 0 &&
                Float.compare(savedLeft, 0) == 0 &&
                Float.compare(savedTop, 0) == 0) {  // first time
            landscape = containerWidth > containerHeight ? true : false;
        }

        // Both branches compute the placement the same way; only the log line differs.
        if (landscape) {
            AppLogger.info(TAG, "-------------------------updateLayout---Landscape-----------------------------");
            pageWidth = ((ArrangePageFragment) this.fragment).getSinglePageWidth();
            pageHeight = ((ArrangePageFragment) this.fragment).getSinglePageHeight();

            pageLeft = (containerWidth - pageWidth) / 2;
            pageX = pageLeft;


            ActionBar actionBar = ((AppCompatActivity)this.fragment.getActivity()).getSupportActionBar();

            if (actionBar.isShowing()) {
                if (layoutInfo.beyondScreen) {
                    // When the page overflows, its bottom sits 90 above the menu, whatever the
                    // root height.
                    pageBottom = layoutInfo.currentMenuHeight + 90;
                } else {
                    // For example, root 1000, menu 200, page 500 and bar 100 give a gap of 200, so
                    // pageBottom is 300. The page then spans 300 to 800 from the bottom, leaving
                    // 100 both above the menu and below the action bar.
                    float centerGap = containerHeight - layoutInfo.currentMenuHeight - pageHeight - actionBarHeight;
                    pageBottom = layoutInfo.currentMenuHeight + centerGap / 2;
                }
            } else {
                if (layoutInfo.beyondScreen) {
                    pageBottom = layoutInfo.currentMenuHeight + 90;
                } else {
                    // With no action bar, the free height is split evenly between the space above
                    // the menu and the space at the top.
                    float centerGap = containerHeight - layoutInfo.currentMenuHeight - pageHeight;
                    pageBottom = layoutInfo.currentMenuHeight + centerGap / 2;
                }
            }

            // Gravity LEFT|BOTTOM makes bottomMargin count up from the root's bottom edge.
            FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams((int) pageWidth, (int) pageHeight);
            pageParams.gravity = android.view.Gravity.LEFT | android.view.Gravity.BOTTOM;
            pageParams.leftMargin = (int) pageLeft;

            pageParams.bottomMargin = DeviceUtils.mathRound2Int(pageBottom);
            this.rootView.updateViewLayout(pageView, pageParams);
        } else {
            AppLogger.info(TAG, "-------------------------updateLayout---Portrait-----------------------------");
            pageWidth = ((ArrangePageFragment) this.fragment).getSinglePageWidth();
            pageHeight = ((ArrangePageFragment) this.fragment).getSinglePageHeight();

            pageLeft = (containerWidth - pageWidth) / 2;
            pageX = pageLeft;

            ActionBar actionBar = ((AppCompatActivity)this.fragment.getActivity()).getSupportActionBar();

            if (actionBar.isShowing()) {
                if (layoutInfo.beyondScreen) {
                    pageBottom = layoutInfo.currentMenuHeight + 90;
                } else {
                    float centerGap = containerHeight - layoutInfo.currentMenuHeight - pageHeight - actionBarHeight;
                    pageBottom = layoutInfo.currentMenuHeight + centerGap / 2;
                }
            } else {
                if (layoutInfo.beyondScreen) {
                    pageBottom = layoutInfo.currentMenuHeight + 90;
                } else {
                    float centerGap = containerHeight - layoutInfo.currentMenuHeight - pageHeight;
                    pageBottom = layoutInfo.currentMenuHeight + centerGap / 2;
                }
            }

            FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams((int) pageWidth, (int) pageHeight);
            pageParams.gravity = android.view.Gravity.LEFT | android.view.Gravity.BOTTOM;
            pageParams.leftMargin = (int) pageLeft;

            pageParams.bottomMargin = DeviceUtils.mathRound2Int(pageBottom);
            this.rootView.updateViewLayout(pageView, pageParams);
        }

        // Records the applied size, truncated to int.
        lastPageWidth = (int) pageWidth;
        lastPageHeight = (int) pageHeight;
    }

    /**
     * Page listener whose callbacks all do nothing. onCaptionClicked returns false, so no page
     * gesture has an effect through this listener.
     */
    private class PhotoBookEventAdapter implements PageEventListener {

        @Override
        public boolean onCaptionClicked(WDPageView view, View captionView) {
            //ignore
            return false;
        }

        @Override
        public void onPageChanged(WDPageView pageView) {
            //ignore
        }

        @Override
        public void onPageClicked(WDPageView pageView, View view, boolean clickOnCaption, boolean clickOnPhotos) {
            //ignore
        }

        @Override
        public void onPageDoubleClicked(WDPageView pageView, View view) {
            //ignore
        }

        @Override
        public void onPageLeftSwipe(WDPageView view) {
            //ignore
        }

        @Override
        public void onPageLongPressed(WDPageView pageView, View view) {
            //ignore
        }

        @Override
        public void onPageRightSwipe(WDPageView view) {
            //ignore
        }

        @Override
        public void onPhotoBookChanged(int pageSize) {
            //ignore
        }

        @Override
        public void onPhotoSlotImageDeleted(WDPageView pageView, View photoSlot) {
            //ignore
        }

        @Override
        public void setDirty(boolean dirty) {
            //ignore
        }
    }
}
