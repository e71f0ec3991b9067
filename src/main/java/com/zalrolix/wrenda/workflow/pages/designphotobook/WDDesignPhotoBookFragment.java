/*
 * Drives the photo book design screen: it shows the current spread of a book either as live page
 * views in the real-view layer or as bitmaps drawn by a page-curl view, and swaps between the two
 * while the user drags to turn a page. bookIndex counts spreads, where 0 is the front cover,
 * bookPageCount is the rear cover and spread n holds page view 2n-1 on the left and 2n on the
 * right. applyLayout computes the page size and margins from the root size and menu heights, which
 * set both the curl view's margins and the bitmap size used to snapshot six neighbouring page
 * views into curlBitmaps for CurlPageProvider. PageTouchListener sorts touches on the page
 * containers into taps, double taps and long presses, or forwards them to the curl view, whose
 * CurlPageListener callbacks move bookIndex and rebuild the views. Results from the layout,
 * arrange, add/remove and metadata screens come back through onActivityResult and end in a
 * refresh.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimationUtil;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu.WDLayoutMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.changelayout.PageViewProvider;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.AddPageDialog;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDAddRemovePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPageCallback;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.EditPageFragment;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.social.SelectMetadataActivity;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WDDesignPhotoBookFragment extends BaseDesignPhotoBookFragment implements WDLayoutMenuTabView.LayoutChangedListener, WDBackgroundColorAndPatternMenuView.BackgroundColorSelectedListener,
    AddPageDialog.ItemQuantityListener {
  public static final String LOG_TAG = "WDDesignPhotoBookFragment";
  /**
   * Smallest side margin of the page area as a fraction of the root width: 0.15 on the PHONE_1x2
   * device type, 0.1 on others. It is fixed once when the class loads. applyLayout takes the
   * larger of this margin and the gap left when a page fills the height, so on a 1000 px wide root
   * the margin is at least 150 or 100 px.
   */
  private static final float PAGE_MARGIN_RATIO =
      DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2 ? 0.15f : 0.1f;

  /**
   * Read once from the system configuration. LONG_PRESS_TIMEOUT delays the long-press message
   * (what 1) in PageTouchListener. DOUBLE_TAP_TIMEOUT delays the single-tap message (what 0) and
   * is the upper limit on the gap in isConsideredDoubleTap.
   */
  private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
  private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

  private View rootView; // Main view of the fragment
  /**
   * Each container holds one live WDPageView as child 0 and has its own PageTouchListener, which
   * casts that child to find the touched page.
   */
  private LinearLayout rightPageContainer;
  private LinearLayout leftPageContainer;
  /**
   * Holds the two page containers. setRealViewVisible(true) sets this layer GONE and
   * setRealViewVisible(false) sets it VISIBLE, so the live pages show while no curl is in
   * progress.
   */
  private LinearLayout realViewLayer;
  /**
   * Toggled by setCurlViewVisible; it is hidden while a curl gesture or flip is running and shown
   * again when the spread settles.
   */
  private LinearLayout blankLayer;
  private CurlView curlView; // Custom view to render and interact with the page
  private Button magnifierButton;
  private LinearLayout magnifierLayer;
  private RelativeLayout buttonLayer;

  private TextView leftPageLabel;
  private TextView rightPageLabel;

  /**
   * Shown when the page on that side has a low-resolution photo slot; initRealViews hides both and
   * re-checks them, and onPageChanged updates them when a page changes.
   */
  private ImageView leftWarningIcon;
  private ImageView rightWarningIcon;
  /**
   * Page background images under the inner spreads, and cover backgrounds under the cover spreads;
   * applyLayout sizes and picks them, setPageBackgroundsVisible and setRealViewVisible toggle
   * them.
   */
  private ImageView rightPageBackground;
  private ImageView leftPageBackground;
  private ImageView coverBackground;

  /**
   * onCreateOptionsMenu shows only the Done item while this is 1, and the home button switches it
   * back to 0 and shows the common menu again.
   */
  private int menuEditMode = 0; // 1 while the Done button is shown
  /**
   * In portrait applyLayout uses it to choose which half of the two-page-wide curl view and real
   * layer is on screen; the landscape branch resets it to 0.
   */
  private int pageAlignment = 2; // 0: center, 1:left, 2:right

  /**
   * With value 1 a portrait screen takes the landscape layout branch and page views are built at
   * the portrait page size.
   */
  private int layoutMode = 0;// 0: auto; 1:portrait
  /**
   * With value 1 page touches reach onPageTouched and drags are forwarded to the curl view; with
   * value 0 applyLayout shifts the spread by half a page towards the active side.
   */
  private int curlDirection = 1;
  /**
   * Set by onPageTouched and animatePageScroll; portrait layouts use it to decide whether the left
   * or right page is in view.
   */
  private boolean isLeftPage = false;// whether the left page of the spread is active

  float rootWidth;
  float rootHeight;
  int magnifierHeight;
  private int actionBarHeight;
  private int actionBarOffset;

  /**
   * Width of one page and its height (pageHalfWidth times the page aspect ratio), recomputed on
   * each applyLayout; they feed the curl margins and the page bitmap size.
   */
  float pageHalfWidth;
  float pageHeight;
  /**
   * The last landscape and portrait page sizes. While all four are still zero, applyLayout decides
   * the orientation from the root's shape; portrait values are also the bitmap size when
   * layoutMode is 1.
   */
  float landscapeHalfWidth;
  float landscapeHalfHeight;
  float portraitPageWidth;
  float portraitPageHeight;
  /**
   * Left and right margins of the curl view; pageBottomMargin is its bottom margin, chosen so the
   * page is vertically centred above the menu.
   */
  float pageOffset;
  float pageBottomMargin;
  float rightPageOffset;

  private RectF pageRect = new RectF();

  // Size of the page bitmaps, in pixels.
  private int pageBitmapWidth = 0;
  /**
   * Set at the end of applyLayout from pageHalfWidth and pageHeight, so they stay 0 until the
   * first layout with a non-zero root size.
   */
  private int pageBitmapHeight = 0;

  /**
   * The same provider instance is handed to the curl view; loadCurlPages sets its page count to 2
   * on cover spreads and 4 elsewhere.
   */
  private CurlPageProvider pageProvider = new CurlPageProvider();

  /**
   * Six neighbouring page views and their snapshots, indexed the same way. For an inner spread n,
   * slots 0 to 5 hold page views 2n-3 to 2n+2; for n = 3 that is pages 3 to 8. CurlPageProvider
   * uses slots 1 and 2 for the sheet left of the spine and 3 and 4 for the sheet right of it.
   * Empty slots stay null and are drawn as a plain colour.
   */
  private View[] curlViews = new View[6];
  private Bitmap[] curlBitmaps = new Bitmap[6];
  /**
   * One soft reference per page view index, sized to the helper's page count; resetBookState and a
   * reloading doUIRefresh replace the array, which drops every cached view so they are built
   * again.
   */
  private SoftReference<View>[] pageViewCache;
  /**
   * initRealViews assigns both and attaches pageUpdateListener to them; notifyDataUpdated and the
   * scroll animation use them, and either may be null on a cover spread.
   */
  private WDPageView leftPageView;// current left pageView
  private WDPageView rightPageView;// current right pageView
  /**
   * Assigned in onCreate; the rest of the class calls PhotoBookPageHelper.instance() directly.
   */
  private PhotoBookPageHelper photoBookManager;

  /**
   * Set through setCountOfBook to the helper's page count divided by 2, which also informs the
   * curl view; 24 page views give 12, so bookIndex runs from 0 to 12.
   */
  private int bookPageCount = 0;// number of spreads in the book
  private int bookIndex = 0;// current spread index. Range:0~bookPageCount

  /**
   * Spread shown before the latest turn; onCurlPageChanged compares it with bookIndex to tell a
   * real turn from a cancelled one, and afterCurlPageChanged updates it.
   */
  private int lastBookIndex = 0;

  /**
   * updateLayoutByMenuSwitch moves currentMenuView into previousMenuView when another menu
   * replaces it, and isMenuSwitched compares currentMenuView with the common menu.
   */
  WDMenuViewBase previousMenuView = null;
  WDMenuViewBase currentMenuView = null;
  /**
   * Set when the orientation changes; the next applyLayout then rebuilds the real views once and
   * clears it.
   */
  boolean needsLayout = true;
  /**
   * Cleared by animatePageScroll while the real layer slides, so PageTouchListener ignores touches
   * until onAnimationMessage sets it again.
   */
  boolean pageTouchEnabled = true;
  /**
   * While false a down event hides the blank layer and single or double taps are not acted on.
   */
  boolean flipEnabled = true;
  /**
   * The first applyLayout uses it to schedule the opening jump to spread 0 or 1 and then clears
   * it; onCreateView also uses it to decide whether page backgrounds may show.
   */
  private boolean isFirstLaunch = true;
  /**
   * While true, setPageBackgroundsVisible hides the page backgrounds even when asked to show them.
   */
  private boolean isBookReady = true;
  /**
   * Set by setmIsJumpFromShoppingCart; the next applyLayout then reloads the book and flips to
   * page 0 after 200 ms, and clears it.
   */
  private boolean isFromShoppingCart = false;
  /**
   * True when the launching intent carries a positive "jumpfromselectsamecover" extra; the book
   * then opens on the front cover instead of spread 1.
   */
  private boolean jumpFromSameCover = false;

  /**
   * True while doUIRefresh or onPhotoBookChanged rebuild views; getOrCreatePageView then calls
   * refresh() on cached page views instead of refreshSizeScaled.
   */
  private boolean isRefreshing = false;

  /**
   * Holds the fragment weakly so posted runnables and messages do not keep it alive; used for the
   * tutorial polling and the second layout pass in CurlSizeObserver.
   */
  private final WeakHandler uiHandler = new WeakHandler(this);

  public LinearLayout getPageRight() {
    return rightPageContainer;
  }

  /**
   * Passed to PageMenuHelper when the context menu is built; long presses and rear-cover clicks
   * clear it.
   */
  private List<LayoutConstants.BookMenuItem> contextMenuItems = new ArrayList<LayoutConstants.BookMenuItem>();

  private WDPageView selectedPageView;// current clicked pageView

  /**
   * mInited tracks landscape here. needsLayout is set only when the orientation really flips: a
   * landscape change arriving while mInited is still false, or a portrait change while it is true.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      AppLogger.debug(LOG_TAG, "onConfigurationChanged--->Landscape!");
      if (!mInited) {
        needsLayout = true;
      }
      mInited = true;
    } else {
      AppLogger.debug(LOG_TAG, "onConfigurationChanged--->portrait!");
      if (mInited) {
        needsLayout = true;
      }
      mInited = false;
    }

    super.onConfigurationChanged(newConfig);
  }

  /**
   * Keeps the host as mFragmentObject only when it is a WDDesignPhotoBookActivity; later calls
   * test mFragmentObject for null.
   */
  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);

    if (activity instanceof WDDesignPhotoBookActivity) {
      this.mFragmentObject = (WDDesignPhotoBookActivity) activity;
    }
  }

  /**
   * Options menu support is enabled and the action bar values are reset to 0 before the base
   * onCreate runs.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    resetActionBarHeight();
    photoBookManager = PhotoBookPageHelper.instance();
    super.onCreate(savedInstanceState);
  }

  /**
   * Builds the view tree and the starting state. Views must be found before setCurlViewVisible,
   * setRealViewVisible and updatePageLabels, which dereference them; resetBookState runs before
   * the starting spread is chosen, and initCurlView needs curlView. Any exception is logged and
   * reported, and the root view is returned as far as it was set up.
   */
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    try {
      rootView = inflater.inflate(R.layout.wd_photobook_fragment, container, false);

      DeskRootView rootDeskView = (DeskRootView) rootView;
      rootDeskView.setSizeChangedObserver(new RootSizeObserver());
      // Long clicks on the root are consumed by returning true.
      rootView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          return true;
        }
      });

      blankLayer = (LinearLayout) rootView.findViewById(R.id.layer_blank);
      realViewLayer = (LinearLayout) rootView.findViewById(R.id.layer_real_view);
      coverBackground = (ImageView) rootView.findViewById(R.id.cover_bg);
      leftPageBackground = (ImageView) rootView.findViewById(R.id.bg_page_left);
      rightPageBackground = (ImageView) rootView.findViewById(R.id.bg_page_right);

      leftPageLabel = (TextView) rootView.findViewById(R.id.txt_page_left);
      rightPageLabel = (TextView) rootView.findViewById(R.id.txt_page_right);
      // Shared by both warning icons: it shows a low-resolution alert whose OK button only closes
      // the dialog.
      View.OnClickListener warningListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
          String strTitle = getContext().getResources().getString(R.string.low_resolution_title);
          String strMessage = getContext().getResources().getString(R.string.low_resolution_message);
          builder.setTitle(strTitle).setMessage(strMessage).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
          });
          builder.show();
        }
      };
      leftWarningIcon = (ImageView) rootView.findViewById(R.id.left_warning);
      rightWarningIcon = (ImageView) rootView.findViewById(R.id.right_warning);
      leftWarningIcon.setOnClickListener(warningListener);
      rightWarningIcon.setOnClickListener(warningListener);

      // Starts with the blank layer shown and the real layer visible, since false for
      // setRealViewVisible means VISIBLE.
      setCurlViewVisible(true);
      setRealViewVisible(false);
      // Bind touch events of the page containers
      leftPageContainer = (LinearLayout) rootView.findViewById(R.id.page_left);
      leftPageContainer.setOnTouchListener(new PageTouchListener());
      rightPageContainer = (LinearLayout) rootView.findViewById(R.id.page_right);
      rightPageContainer.setOnTouchListener(new PageTouchListener());

      curlView = (CurlView) rootView.findViewById(R.id.curl);

      // Sizes the view cache and spread count from the current book and sets spread 0 before the
      // starting spread is picked.
      resetBookState();

      // Unless the user came from choosing the same cover, the book opens at spread 1, and
      // lastBookIndex matches so onCurlPageChanged sees no turn until the user makes one.
      jumpFromSameCover = (getActivity().getIntent().getIntExtra("jumpfromselectsamecover", 0) > 0);
      if (!jumpFromSameCover) {
        setIndexOfBook(1);
        lastBookIndex = 1;
      }

      initCurlView(rootView);
      // When this is the first launch isBookReady becomes false, so the page backgrounds of spread
      // 1 may show; on later launches it is true and they stay hidden. It is cleared again right
      // after.
      isBookReady = !isFirstLaunch;
      updatePageLabels(bookIndex);
      isBookReady = false;

      buttonLayer = (RelativeLayout) rootView.findViewById(R.id.layer_buttons);
      buttonLayer.setVisibility(View.GONE);
      magnifierLayer = (LinearLayout) rootView.findViewById(R.id.layer_magnifer);
      magnifierButton = (Button) rootView.findViewById(R.id.button_magnifer);

      // Paired with unregisterForContextMenu in onDestroy.
      registerForContextMenu(rootView);
      if (((WDDesignPhotoBookActivity) getActivity()).isNeedShowBack()) {
        ((WDDesignPhotoBookActivity) getActivity()).showHomeAsUp();
      }
      // set touch gesture
      enablePageTouchable(true);
    } catch (Exception e) {
      PhotobookLogger.sendExceptionToGA(e);
      e.printStackTrace();
    }

    return rootView;
  }

  /**
   * Called by AddPageDialog with the number of pages to add. It records whether a landscape user
   * sat on a cover, adds the pages, rebuilds the book state and lands on the spread after the old
   * last page. oldPageCount counts the internal pages plus 2; 22 gives spread 11, while 23 gives
   * 11 and then 12 because the odd remainder moves one spread on. Negative quantities are logged
   * and ignored.
   */
  @Override
  public void setItemQuantity(int quantity, int type) {
    if (quantity < 0) {
      AppLogger.error(LOG_TAG, "setItemQuantity--->quantity < 0!");
      return;
    }
    PhotoBookManager.getInstance().broadcastBookEdited();
    boolean needFlipToLast = false;
    boolean needFlipToFirst = false;
    // Only in landscape: at the front cover the posted scroll later moves right, at the rear cover
    // it moves left and lastBookIndex is reset to 0.
    if (mInited) {
      if (lastBookIndex == 0) {
        needFlipToFirst = true;
      } else if (lastBookIndex == bookPageCount) {
        needFlipToLast = true;
        lastBookIndex = 0;
      }
    }
    // Read before addPages so the target spread is based on the size before the new pages.
    int oldPageCount = PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() + 2;
    PhotoBookManager.getInstance().getCurrentPhotoBook().addPages(quantity);
    if (oldPageCount >= 0) {
      resetBookState();
      setCountOfBook(PhotoBookPageHelper.instance().getPageCount() / 2);
      setIndexOfBook(oldPageCount / 2);
      if (oldPageCount % 2 == 1) {
        setIndexOfBook(oldPageCount / 2 + 1);
      }
      updatePageLabels(bookIndex);
      initPageToIndex(bookIndex);
      if (mInited) {
        final boolean flipToLast = needFlipToLast;
        final boolean flipToFirst = needFlipToFirst;
        // The scroll is posted so it runs after the spread has been rebuilt by initPageToIndex.
        Handler handler = new Handler();
        handler.post(new Runnable() {
          @Override
          public void run() {
            if(flipToLast){
              animatePageScroll(-0.25f);
            }else if(flipToFirst){
              animatePageScroll(0.25f);
            }
          }
        });
      }
    }
  }

  /**
   * Called after a page is enlarged or shrunk: with no page given, notifyDataUpdated refreshes the
   * left page, or the right one when there is no left page.
   */
  @Override
  public void doUpdateAfterEnlargeShrink(WDPageView drawPage, int type) {
    PhotoBookManager.getInstance().broadcastBookEdited();
    if (drawPage == null) {
      notifyDataUpdated();
    } else {
      drawPage.notifyPhotoBookUpdated();
    }
  }

  /**
   * Acts only while curlDirection is 1. Marks which side was touched: the rear cover counts as
   * left, the front cover as right, and on inner spreads an odd page index is the left page, e.g.
   * page 5 on spread 3. The page then leaves edit status before the touch is passed on.
   */
  private void onPageTouched(MotionEvent event, WDPageView pageView, boolean isLongPress) {
    if (curlDirection == 1) {
      AppLogger.info("menu !!!", "onTouch--->pageView = " + pageView.getPageIndex());
      if (bookIndex == bookPageCount) {
        AppLogger.debug(LOG_TAG, "onPageTouched--->click, rear cover!");
        isLeftPage = true;
      } else if (bookIndex == 0) {
        AppLogger.debug(LOG_TAG, "onPageTouched--->click, front cover!");
        isLeftPage = false;
      } else {
        isLeftPage = pageView.getPageIndex() % 2 == 1;
        AppLogger.debug(LOG_TAG, "onPageTouched--->m_bIsLeftPage = " + isLeftPage);
      }
      pageView.leaveEditStatus();
      pageView.onPageTouched(event, isLongPress);
    }
  }

  /**
   * Euclidean distance in pixels between two points; PageTouchListener compares it with 10 dp to
   * separate taps from drags.
   */
  private static float distance(float x1, float y1, float x2, float y2) {
    float dx = x2 - x1;
    float dy = y2 - y1;
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  // Initialize the CurlPage listener
  private class CurlPageListener implements CurlPageCallback {
    // When the current page index changes
    @Override
    public void onCurlPageChanged(final int index) {
      // The view work below is posted to the UI thread through mContext.
      mContext.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AppLogger.debug("bugtest", "onCurlPageChanged--->m_PB_curIndex  = " + bookIndex + ", m_PB_lastIndex = " + lastBookIndex);
          AppLogger.debug("pagination", "onCurlPageChanged--->m_PB_curIndex  = " + bookIndex + ", m_PB_lastIndex = " + lastBookIndex);

          // index only clamps bookIndex when out of range; within range bookIndex keeps what
          // onCurlPageIndexPlus or onCurlPageIndexMinus already set during the turn.
          if (index < 0) {
            setIndexOfBook(0);
          } else if (index > bookPageCount) {
            setIndexOfBook(bookPageCount);
          }

          // No spread change, e.g. a drag that fell back: labels and layers are restored, the
          // cover background is shown on cover spreads and curl touch is enabled again.
          if (bookIndex == lastBookIndex) {
            AppLogger.error(LOG_TAG, "onCurlPageChanged--->m_PB_curIndex==m_PB_lastIndex");
            updatePageLabels(bookIndex);
            setCurlViewVisible(true);
            setRealViewVisible(false);
            // The rear cover spread depends on page-count parity: with 24 page views (count 12)
            // the cover background shows on spreads 0 and 12, with 25 on spreads 0 and 11.
            if (bookIndex == 0 || (bookIndex == bookPageCount - 1 && PhotoBookPageHelper.instance().getPageCount() % 2 == 1)
                || (bookIndex == bookPageCount && PhotoBookPageHelper.instance().getPageCount() % 2 == 0)) {
              coverBackground.setVisibility(View.VISIBLE);
            } else {
              coverBackground.setVisibility(View.INVISIBLE);
            }
            curlView.setEnableTouch(true);
            return;
          }

          // The live views for the new spread are built before any cover scroll, so the slide
          // moves the right pages.
          initRealViews(rootView);

          // Turns during a flip, in portrait (layoutMode not 1) or between two inner spreads
          // finish at once. A landscape turn onto or off a cover first slides the real layer by
          // half a page (a quarter of its two-page width) so the single cover sits centred.
          if (isFlipping || (!mInited && layoutMode != 1)) {
            afterCurlPageChanged();
          } else if (bookIndex != 0 && bookIndex != bookPageCount && lastBookIndex != bookIndex && lastBookIndex != bookPageCount && lastBookIndex != 0) {
            afterCurlPageChanged();
          } else {
            if (bookIndex != 0 && bookIndex != bookPageCount) {
              if (isNotFirstPage) {
                isNotFirstPage = false;
              }
            } else if (!isNotFirstPage) {
              isNotFirstPage = true;
            }
            // isNotFirstPage was just set so the matching branch below passes its check: reaching
            // the front cover slides left (-0.25), reaching the rear slides right, leaving the
            // rear slides left and leaving the front slides right. The slide is posted so it runs
            // after initRealViews has taken effect.
            Handler handler = new Handler();
            handler.post(new Runnable() {
              @Override
              public void run() {
                if (bookIndex == 0 && lastBookIndex != bookIndex) {
                  if (hasPreviousPage()) {
                    animatePageScroll(-0.25f);
                    isNotFirstPage = false;
                  }
                } else if (bookIndex == bookPageCount && lastBookIndex != bookIndex) {
                  if (hasPreviousPage()) {
                    animatePageScroll(0.25f);
                    isNotFirstPage = false;
                  }
                } else if (lastBookIndex == bookPageCount) {
                  if (!hasPreviousPage()) {
                    animatePageScroll(-0.25f);
                    isNotFirstPage = true;
                  }
                } else if (lastBookIndex == 0) {
                  if (!hasPreviousPage()) {
                    animatePageScroll(0.25f);
                    isNotFirstPage = true;
                  }
                }

                afterCurlPageChanged();
              }
            });
          }
        }
      });

    }

    // When the view starts to turn, hide it and swap with a view.
    @Override
    public void onCurlPageStartCurl(int nCurlCount, int direction) {
      // At the first sheet, at the last inner spread with two sheets or at the front cover, the
      // curl view is told not to draw the neighbour page, since there is no further page beyond.
      // The live layer is then hidden and the curl view takes over.
      AppLogger.debug(LOG_TAG, "onCurlPageStartCurl--->page = " + nCurlCount + ", m_PB_curIndex = " + bookIndex);
      if ((nCurlCount == 1 && bookIndex == 1) || (nCurlCount == 2 && bookIndex == bookPageCount - 1) || (nCurlCount == 1 && bookIndex == 0)) {
        AppLogger.error(LOG_TAG, "onCurlPageStartCurl--->disable DrawFrontRearNeighbourFlag");
        curlView.setDrawNeighbourPageFlag(false);
      }
      setCurlViewVisible(false);
      setRealViewVisible(true);

    }

    // When the view does an animate turn.
    @Override
    public void onCurlPageStartCurlAnimation(int nCurlCount) {
      AppLogger.debug("bugtest", "onCurlPageStartCurlAnimation--->index = " + nCurlCount);
      // Touch stays off until afterCurlPageChanged, or the no-change path in onCurlPageChanged,
      // turns it back on.
      curlView.setEnableTouch(false);
    }

    @Override
    public void onCurlPageIndexPlus() {
      // Both index callbacks keep bookIndex within 0 to bookPageCount.
      if (bookIndex < bookPageCount) {
        setIndexOfBook(bookIndex + 1);
      }
    }

    @Override
    public void onCurlPageIndexMinus() {
      if (bookIndex > 0) {
        setIndexOfBook(bookIndex - 1);
      }
    }
  }

  /**
   * Finishes a turn: new snapshots are taken for bookIndex before setCurrentIndex, which uses
   * them; the front cover sits at curl page 0, every other spread at curl page 2, matching the
   * slots in CurlPageProvider. lastBookIndex is then updated so the next callback sees a settled
   * spread.
   */
  private void afterCurlPageChanged() {
    AppLogger.debug(LOG_TAG, "onCurlPageChanged--->" + pageRect.toString());

    initCurlViews(bookIndex);
    curlView.setCurrentIndex(bookIndex == 0 ? 0 : 2);
    if (isFlipping) {
      isFlipping = false;
    }
    lastBookIndex = bookIndex;

    AppLogger.debug(LOG_TAG, "onCurlPageChanged--->2 m_PB_lastIndex = " + lastBookIndex + ", m_PB_curIndex = " + bookIndex);
    updatePageLabels(bookIndex);
    setCurlViewVisible(true);
    setRealViewVisible(false);

    curlView.setEnableTouch(true);
  }

  // Update the size of the bitmaps when the size of the view changes
  private class CurlSizeObserver implements CurlView.SizeChangedObserver {
    @Override
    public void onSizeChanged(final int width, final int height) {
      // Sizes whose shape contradicts the orientation are dropped; a 800x1280 report while
      // landscape is an example. Landscape centres the spread; portrait shows the right page on
      // the front cover, the left page on the last inner spread and otherwise the last touched
      // side.
      mInited = isLandscape();
      if ((mInited && width < height) || (!mInited && width > height)) {
        AppLogger.error(LOG_TAG, "CurlSizeChangedObserver--->Filtered, cause it is not real landscape");
        return;
      }
      resetActionBarHeight();

      if (mInited) {
        mInited = true;
        pageAlignment = 0;
      } else {
        mInited = false;
        if (bookIndex == 0) {
          pageAlignment = 2;
        } else if (bookIndex == bookPageCount - 1) {
          pageAlignment = 1;
        } else if (isLeftPage) {
          pageAlignment = 1;
        } else {
          pageAlignment = 2;
        }
      }

      // The count may have shrunk since the index was set, so an index past the rear cover falls
      // back to the front cover.
      if (bookIndex > bookPageCount) {
        AppLogger.error(LOG_TAG, "SizeChangedObserver--->m_PB_curIndex > m_PB_count! m_PB_curIndex = " + bookIndex + ", m_PB_count = " + bookPageCount);
        setIndexOfBook(0);
      }
      updateLayout();
      doUIRefresh();
      // Inform the view of the new size
      if (width > height) {
        curlView.setViewMode(2);
      } else {
        curlView.setViewMode(2);
      }

      // In landscape the layout and refresh run once more on a later pass of the message queue.
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          if (isLandscape()) {
            updateLayout();
            doUIRefresh();
          }
        }
      });

    }
  }

  private class RootSizeObserver implements DeskRootView.SizeChangedObserver {
    @Override
    public void onSizeChanged(final int width, final int height, final int oldwidth, final int oldheight) {
      // Handles root resizes only while the curl view is not shown. In portrait the alignment
      // follows which page view is selected; when it matches neither, the old alignment stays.
      if (curlView.getVisibility() != View.VISIBLE) {
        mInited = isLandscape();
        if ((mInited && width < height) || (!mInited && width > height)) {
          AppLogger.error(LOG_TAG, "RootSizeChangedObserver--->Filter onSizeChanged, cause it is not real landscape");
          return;
        }
        resetActionBarHeight();

        if (mInited) {
          mInited = true;
          pageAlignment = 0;
        } else {
          mInited = false;
          if (selectedPageView == leftPageView) {
            pageAlignment = 1;

          } else if (selectedPageView == rightPageView) {
            pageAlignment = 2;
          }
        }

        if (bookIndex > bookPageCount) {
          AppLogger.error(LOG_TAG, "RootSizeChangedObserver--->m_PB_curIndex > m_PB_count! m_PB_curIndex = " + bookIndex + ", m_PB_count = " + bookPageCount);
          setIndexOfBook(0);
        }
        updateLayout();
        doUIRefresh();
      }
    }
  }

  /**
   * Handles only the two rear-cover logo items of group 1, whose ids are BookMenuItem ordinals;
   * anything else returns false so other handlers may take it.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item.getGroupId() == 1) {
      if (LayoutConstants.BookMenuItem.MENU_REAR_LOGO_SHOW.ordinal() == item.getItemId()) {
        AppLogger.debug(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_SHOW");
        selectedPageView.doShowLogo(true);
        return true;
      } else if (LayoutConstants.BookMenuItem.MENU_REAR_LOGO_HIDE.ordinal() == item.getItemId()) {
        AppLogger.debug(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_HIDE");
        selectedPageView.doShowLogo(false);
        return true;
      }
    }
    return false;
  }

  /**
   * Each snapshot bitmap is recycled in its own try so one failure does not skip the rest; a slot
   * is set to null only once it was recycled here.
   */
  @Override
  public void onDestroy() {

    for (int i = 0; i < curlBitmaps.length; i++) {
      try {
        if (curlBitmaps[i] != null && !curlBitmaps[i].isRecycled()) {
          curlBitmaps[i].recycle();
          curlBitmaps[i] = null;
        }
      } catch (Exception ex) {
        PhotobookLogger.sendExceptionToGA(ex);
        ex.printStackTrace();
      }
    }
    System.gc();
    unregisterForContextMenu(rootView);
    super.onDestroy();
  }

  /**
   * PageMenuHelper fills the menu from contextMenuItems before the base class adds anything.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    PageMenuHelper.instance().onCreateContextMenu(menu, v, menuInfo, contextMenuItems, false);
    super.onCreateContextMenu(menu, v, menuInfo);
  }

  @Override
  public void onPause() {
    super.onPause();
    curlView.onPause();
  }

  /**
   * The curl view is resumed with the fragment, the cart flag on HomeFragment is cleared and the
   * options menu is rebuilt.
   */
  @Override
  public void onResume() {
    super.onResume();
    HomeFragment.showCart = false;
    curlView.onResume();
    invalidateOptionMenu();
  }

  /**
   * Stores the activity in mContext, which onDetach and release clear; getOrCreatePageView falls
   * back to getActivity() when it is null.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.mContext = activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mContext = null;
  }

  /**
   * Drops both activity references held by the fragment.
   */
  @Override
  protected void release() {
    mFragmentObject = null;
    mContext = null;
  }

  public boolean isFrontCover() {
    return bookIndex == 0;
  }

  public boolean isRearCover() {
    return bookIndex == bookPageCount;
  }

  /**
   * A fresh cache array drops every cached page view; the spread count comes from the helper's
   * page count and the index goes back to 0, so callers set the wanted index afterwards.
   */
  private void resetBookState() {
    pageViewCache = new SoftReference[PhotoBookPageHelper.instance().getPageCount()];
    setCountOfBook(PhotoBookPageHelper.instance().getPageCount() / 2);
    setIndexOfBook(0);
  }

  // Put the page views of the current spread into the real view layer.
  private void initRealViews(View rootView) {
    // Works only when bookIndex is in range and the fragment is attached. The front cover (page 0)
    // goes to the right container, the rear cover (page 2n-1) to the left, and an inner spread n
    // puts 2n-1 left and 2n right; spread 4 shows pages 7 and 8. Views come without a load
    // listener.
    if (bookIndex >= 0 && bookIndex <= bookPageCount) {
      if (!isAdded()) {
        AppLogger.error(LOG_TAG, "initRealView: is not attached to activity");
        return;
      }
      if (getResources() == null) {
        AppLogger.error(LOG_TAG, "initRealView--->getResources==null");
        return;
      }
      AppLogger.debug("pagination", "initRealView--->m_PB_curIndex = " + bookIndex);
      leftPageContainer.removeAllViews();
      rightPageContainer.removeAllViews();
      leftWarningIcon.setVisibility(View.GONE);
      rightWarningIcon.setVisibility(View.GONE);
      View rightView;
      View leftView;
      // On the front cover the empty left container is cleared to transparent; selectedPageView is
      // only set on cover spreads.
      if (bookIndex == 0) {
        leftPageContainer.setBackgroundColor(Color.TRANSPARENT);
        final View frontView = getPageViewWithoutListener(bookIndex);
        rightPageContainer.addView(frontView);
        if (frontView != null) {
          selectedPageView = (WDPageView) frontView;
        }
        // The low-resolution check is posted so it runs after the new view has been attached.
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            if (frontView instanceof WDPageView && ((WDPageView) frontView).hasLowResolutionPhotoSlot()) {
              rightWarningIcon.setVisibility(View.VISIBLE);
            }
          }
        });
        rightView = frontView;
        leftView = null;
      } else if (bookIndex == bookPageCount) {
        leftView = getPageViewWithoutListener(bookIndex * 2 - 1);
        leftPageContainer.addView(leftView);
        rightPageContainer.setBackgroundColor(Color.TRANSPARENT);
        if (leftView != null) {
          selectedPageView = (WDPageView) leftView;
        }
        rightView = null;
      } else {
        // Container backgrounds take each page's background colour so the area around the page
        // matches it; the cast assumes the helper returns WDPageView instances.
        leftView = getPageViewWithoutListener(bookIndex * 2 - 1);
        leftPageContainer.addView(leftView);
        final View newLeftView = leftView;
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            if (newLeftView instanceof WDPageView && ((WDPageView) newLeftView).hasLowResolutionPhotoSlot()) {
              leftWarningIcon.setVisibility(View.VISIBLE);
            }
          }
        });
        if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
          leftPageContainer.setBackgroundColor(((WDPageView) leftView).getWDPage().getBgColor());
        }
        rightView = getPageViewWithoutListener(bookIndex * 2);
        rightPageContainer.addView(rightView);
        final View newRightView = rightView;
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            if (newRightView instanceof WDPageView && ((WDPageView) newRightView).hasLowResolutionPhotoSlot()) {
              rightWarningIcon.setVisibility(View.VISIBLE);
            }
          }
        });
        if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
          rightPageContainer.setBackgroundColor(((WDPageView) rightView).getWDPage().getBgColor());
        }
      }
      AppLogger.debug("pagination", "initRealView--->vleft = " + leftView + ", vright = " + rightView);
      String realViews = "";
      if (leftView != null) {
        realViews = "l = " + ((WDPageView) leftView).getPageIndex() + ", ";
      }
      if (rightView != null) {
        realViews = realViews + "r = " + ((WDPageView) rightView).getPageIndex() + ", ";
      }
      AppLogger.debug(LOG_TAG, "RealViews : " + realViews);
      // pageUpdateListener receives the page's events for both live pages; a failed cast is only
      // printed.
      try {
        leftPageView = (WDPageView) leftView;
        if (leftPageView != null) {
          leftPageView.setPhotoBookListener(pageUpdateListener);
        }
        rightPageView = (WDPageView) rightView;
        if (rightPageView != null) {
          rightPageView.setPhotoBookListener(pageUpdateListener);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }
    AppLogger.debug(LOG_TAG, "initRealView--->m_PB_curIndex>m_PB_count! m_PB_curIndex = " + bookIndex);
  }

  /**
   * Reruns the full rebuild through onPhotoBookChanged with page 0, which lands on the front
   * cover.
   */
  private void refreshPhotoBook() {
    pageUpdateListener.onPhotoBookChanged(0);
  }

  /**
   * Refreshes only in landscape; in portrait it just logs.
   */
  public void doUIRefresh(boolean reloadPages) {
    if (isLandscape()) {
      doUIRefresh(bookIndex, reloadPages);
    } else {
      AppLogger.error(LOG_TAG, "doUIRefresh--->Portrait mode!");
    }
  }

  @Override
  public void doUIRefresh() {
    doUIRefresh(true);
  }

  /**
   * Reloading replaces the view cache and recounts the spreads. The real views come from
   * bookIndex, while labels, snapshots and the posted curl index use index, so callers pass
   * bookIndex. isRefreshing is already false again when the posted runnable runs.
   */
  public void doUIRefresh(final int index, boolean reloadPages) {
    isRefreshing = true;
    if (reloadPages) {
      pageViewCache = new SoftReference[PhotoBookPageHelper.instance().getPageCount()];
      setCountOfBook(PhotoBookPageHelper.instance().getPageCount() / 2);
    }
    initRealViews(rootView);
    updatePageLabels(index);
    initCurlViews(index);
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        curlView.setCurrentIndex(index == 0 ? 0 : 2);
      }
    });
    isRefreshing = false;
  }

  private void hideBackgroundColorMenu() {
    if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity
        && ((WDDesignPhotoBookActivity) getActivity()).isBackgroundColorMenuPresent()) {
      ((WDDesignPhotoBookActivity) getActivity()).showBackgroundcolorMenu(false);
    }
  }

  // Use CurlView class to get bitmap of the view.
  private Bitmap getCachedPageBitmap(View v) {
    // A null view gives a null bitmap, which CurlPageProvider draws as a plain colour. The size is
    // the page bitmap size, or the portrait page size in layoutMode 1 portrait; the page's
    // background colour is used when one is found, otherwise -2 is passed.
    if (v == null) {
      AppLogger.error(LOG_TAG, "getCachedBmpOfView--->v==null!");
      return null;
    }

    int width = pageBitmapWidth;
    int height = pageBitmapHeight;
    int backgroundColor = -2;
    // portrait,2 pageview
    if (!mInited && layoutMode == 1) {
      width = (int) portraitPageWidth;
      height = (int) portraitPageHeight;
    }

    if (v instanceof WDPageView) {
      if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
        WDPage wdPage = ((WDPageView) v).getWDPage();
        if (wdPage != null) {
          backgroundColor = wdPage.getBgColor();
        }
      }
    }
    return DeviceUtils.getCachedBmpOfView(v, width, height, backgroundColor);
  }

  /** Use CurlView class to get flipped bitmap of the view. */
  private Bitmap flipBitmap(Bitmap src) {
    return DeviceUtils.getBitmapFlipper(src);
  }

  // Initialize the views
  private void initCurlView(View rootView) {
    // Wires the curl view to this fragment: turn callbacks, the bitmap provider and size changes.
    // It needs mContext and mDisplayMetrics set beforehand.
    if (curlView == null) {
      curlView = (CurlView) rootView.findViewById(R.id.curl);
    }
    curlView.setCurlPageListener(new CurlPageListener());

    curlView.setPageProvider(pageProvider);
    curlView.setSizeChangedObserver(new CurlSizeObserver());

    curlView.setCurrentIndex(bookIndex == 0 ? 0 : 2);

    curlView.setClearColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke));

    curlView.setDisplayMetrix(mDisplayMetrics);

  }

  /**
   * Refreshes the six slots for the given spread, then snapshots each; a slot failing to snapshot
   * leaves its previous bitmap in place.
   */
  private void initCurlViews(int iPageIndex) {
    AppLogger.debug(LOG_TAG, "initCurlViews--->index = " + iPageIndex);
    loadCurlPages(iPageIndex);
    for (int i = 0; i < 6; i++) {
      try {
        if (curlViews[i] == null) {
          AppLogger.error(LOG_TAG, "initCurlViews--->index = " + iPageIndex + ", i = " + i);
        }
        curlBitmaps[i] = getCachedPageBitmap(curlViews[i]);
      } catch (Exception e) {
        AppLogger.error(LOG_TAG, "initCurlViews--->Exception");
      }
    }

  }

  /**
   * Jumps straight to a spread without animation; isNotFirstPage becomes true for any spread past
   * the front cover.
   */
  private void initPageToIndex(int index) {
    AppLogger.error(LOG_TAG, "initPageToIndex--->index = " + index);
    isNotFirstPage = (index > 0);
    setIndexOfBook(index);
    initRealViews(rootView);
    initCurlViews(bookIndex);
    curlView.setCurrentIndex(bookIndex == 0 ? 0 : 2);
  }

  /**
   * In landscape on the rear cover, the real layer first slides left by half a page, with
   * isFlipLayoutPending skipping the rear-cover offset in the next layout, and the jump runs when
   * the slide ends. In landscape on an inner spread, and in portrait, it jumps at once; on the
   * front cover in landscape nothing happens.
   */
  public void flipToFront() {
    if (mInited) {
      if (bookIndex != 0) {
        if (bookIndex == bookPageCount) {
          setCurlViewVisible(false);
          setRealViewVisible(true);
          isFlipLayoutPending = true;
          animatePageScroll(-0.25f, new PageAnimationEndListener() {
            @Override
            public void OnAnimationStart() {
            }

            @Override
            public void OnAnimationEnd() {
              flipToFrontPage();
            }
          });
        } else {
          flipToFrontPage();
        }
      }
    } else {
      flipToFrontPage();
    }
  }

  /**
   * Loads the front cover into slot 1 with slot 0 empty, so the curl view holds the cover as the
   * page before the current one. The state is reset to spread 0; after 500 ms prevPage animates
   * back one page and the provider drops to 2 pages with index 0 set without a render.
   */
  private void flipToFrontPage() {

    if (bookIndex > 0) {
      AppLogger.error(LOG_TAG, "flipToFront");
    } else {
      AppLogger.error(LOG_TAG, "flipToFront--->index<=0");
      return;

    }
    isLeftPage = false;
    isFlipping = false;

    setCurlViewVisible(false);
    setRealViewVisible(true);

    // The page count here is 2 from the rear cover and 4 otherwise, so the curl view can still
    // show the page it turns from.
    pageProvider.setPageCount((bookIndex == bookPageCount ? 2 : 4));

    curlViews[0] = null;
    curlViews[1] = getPageViewWithListener(0);
    curlBitmaps[0] = getCachedPageBitmap(curlViews[0]);
    curlBitmaps[1] = getCachedPageBitmap(curlViews[1]);
    curlView.updatePages();

    resetBookState();
    setIndexOfBook(0);

    Handler handler = new Handler();

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        curlView.prevPage();
        pageProvider.setPageCount(2);
        curlView.setCurrentIndexNotRender(0);
      }
    }, 500);

  }

  /**
   * Spread loaded by the last loadCurlPages call; starts at 0.
   */
  private int lastCurlIndex = 0;

  /**
   * Fills the six slots for a spread. The front cover takes pages 0, 1, 2 with 2 curl pages;
   * spread 1 takes 0 to 4 after an empty slot 0; the rear cover n takes 2n-3 to 2n-1; others take
   * 2n-3 to 2n+2. Branch order matters: with bookPageCount 2, spread 1 takes the spread-1 branch
   * and not the bookPageCount-1 one.
   */
  private View[] loadCurlPages(int index) {
    // Listeners of the old slot views are cleared when moving away from any spread but the front
    // cover, so late load callbacks do not overwrite the new slots.
    if (lastCurlIndex != index && lastCurlIndex != 0) {
      clearCurlPageListeners();
    }
    lastCurlIndex = index;
    if (index == 0) {// cover;

      pageProvider.setPageCount(2);
      curlViews[0] = getPageViewWithListener(0);// front cover;
      curlViews[1] = getPageViewWithListener(1);
      curlViews[2] = getPageViewWithListener(2);
      curlViews[3] = null;
      curlViews[4] = null;
      curlViews[5] = null;
    } else if (index == 1) {
      // Slot 0 stays empty because there is no page before the front cover.
      pageProvider.setPageCount(4);
      curlViews[0] = null;
      curlViews[1] = getPageViewWithListener(0);
      curlViews[2] = getPageViewWithListener(1);
      curlViews[3] = getPageViewWithListener(index * 2);
      curlViews[4] = getPageViewWithListener(index * 2 + 1);
      curlViews[5] = getPageViewWithListener(index * 2 + 2);
    } else if (index == bookPageCount-1) {

      // The last inner spread has no page after 2n+1, so slot 5 is empty.
      pageProvider.setPageCount(4);
      curlViews[0] = getPageViewWithListener(index * 2 - 3);
      curlViews[1] = getPageViewWithListener(index * 2 - 2);
      curlViews[2] = getPageViewWithListener(index * 2 - 1);
      curlViews[3] = getPageViewWithListener(index * 2);
      curlViews[4] = getPageViewWithListener(index * 2 + 1);
      curlViews[5] = null;// end;
    } else if (index == bookPageCount) {// rear cover;

      pageProvider.setPageCount(2);
      curlViews[0] = getPageViewWithListener(index * 2 - 3);
      curlViews[1] = getPageViewWithListener(index * 2 - 2);
      curlViews[2] = getPageViewWithListener(index * 2 - 1);
      curlViews[3] = null;
      curlViews[4] = null;
      curlViews[5] = null;
    } else {
      // Example for spread 5: slots hold pages 7 to 12.
      pageProvider.setPageCount(4);
      curlViews[0] = getPageViewWithListener(index * 2 - 3);
      curlViews[1] = getPageViewWithListener(index * 2 - 2);
      curlViews[2] = getPageViewWithListener(index * 2 - 1);
      curlViews[3] = getPageViewWithListener(index * 2);
      curlViews[4] = getPageViewWithListener(index * 2 + 1);
      curlViews[5] = getPageViewWithListener(index * 2 + 2);
    }

    return curlViews;

  }

  /**
   * Detaches each slot view's load listener and empties the slot.
   */
  private void clearCurlPageListeners() {
    for (int i = 0; i < 6; i++) {
      if (curlViews[i] != null) {
        ((WDPageView) curlViews[i]).setPageLoadingListener(null);
        curlViews[i] = null;
      }
    }
  }

  /**
   * Created per page view by getPageViewWithListener. When a page finishes loading, its snapshot
   * replaces the slot holding that exact view instance; unlike onPageLoaded it does not push the
   * change to the curl view.
   */
  public class PageLoadListener implements WDPageView.ImageLoadListener {

    @Override
    public void onPageLoadingComplete(WDPageView drawpage) {
      for (int i = 0; i < curlViews.length; i++) {// 0-5
        if (drawpage == curlViews[i]) {
          curlBitmaps[i] = drawpage.getCachedBmpOfView();
          break;
        }
      }
    }

    @Override
    public void onImageLoadingStarted(WDPageView drawpage, PhotoSlot slot) {
    }

    @Override
    public void onImageLoadingFailed(WDPageView drawpage, PhotoSlot slot) {
    }

    @Override
    public void onImageLoadingComplete(Bitmap bitmap, WDPageView drawpage, PhotoSlot slot) {
      // find out proper raster color for caption, if needed
      if (drawpage.getWDPage() != null && drawpage.getWDPage().shouldDetectColorForRaster()) {
        // The raster colour is detected from the loaded image only when the page asks for
        // detection and has no colour stored yet.
        if (TextUtils.isEmpty(drawpage.getWDPage().getRasterColorForNoCaptionTemplate())) {
          WDPageView.getProperRasterColorForCoverPage(bitmap, drawpage, drawpage.getWDPage());
        }
      }
    }

  }

  private View getPageViewWithListener(int pageIndex) {
    return getOrCreatePageView(pageIndex, new PageLoadListener());
  }

  private View getPageViewWithoutListener(int pageIndex) {
    return getOrCreatePageView(pageIndex, null);
  }

  /**
   * Returns the view for a page view index, creating and caching it on a miss. Before that, a page
   * edited on another screen is saved. A hit needs both the reference and its referent, since soft
   * references may be cleared; it is refreshed in place, or rescaled to the bitmap size with the
   * given listener. pageIndex must be within the cache array.
   */
  private View getOrCreatePageView(int pageIndex, PageLoadListener pageLoadltr) {

    saveEditedPage(pageIndex);

    int width, height;

    if (!mInited && layoutMode == 1) {
      width = (int) portraitPageWidth;
      height = (int) portraitPageHeight;
    } else {
      width = pageBitmapWidth;
      height = pageBitmapHeight;
    }

    if (pageViewCache[pageIndex] != null && pageViewCache[pageIndex].get() != null) {
      if (isRefreshing) {
        ((WDPageView) pageViewCache[pageIndex].get()).refresh();
      } else {
        ((WDPageView) pageViewCache[pageIndex].get()).refreshSizeScaled(pageBitmapWidth, pageBitmapHeight, pageLoadltr);
      }
      return pageViewCache[pageIndex].get();
    }
    if (mContext == null) {
      mContext = getActivity();
    }
    // New views use the portrait page size in layoutMode 1 portrait, else the page bitmap size.
    View pageView = PhotoBookPageHelper.instance().getViewByIndex(mContext, pageIndex, width, height, pageLoadltr, false);

    pageViewCache[pageIndex] = new SoftReference<View>(pageView);
    return pageView;
  }

  /**
   * Saves the page once and clears its edited-outside flag, so later lookups do not save it again.
   */
  private void saveEditedPage(int pageIndex) {
    PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
    if (photoBook != null) {
      WDPage page = photoBook.getPage(pageIndex);
      if (page != null && page.isPhotoEditedOutside()) {
        page.setPhotoEditedOutside(false);
        page.doSave();
      }
    }
  }

  /**
   * Like PageLoadListener, but after replacing the slot's bitmap it also reloads and redraws the
   * curl view.
   */
  private void onPageLoaded(WDPageView drawPage) {
    for (int i = 0; i < curlViews.length; i++) {
      if (drawPage == curlViews[i]) {
        curlBitmaps[i] = drawPage.getCachedBmpOfView();
        AppLogger.debug(LOG_TAG, "LoadingComplete--->pageindex = " + ((WDPageView) curlViews[i]).getPageIndex() + ", i = " + i);
        curlView.updatePages();
        curlView.Render();
        break;
      }
    }
  }

  /**
   * Builds the layout inputs: the current menu height becomes the top offset and the previous menu
   * height the bottom offset, and isTopMenu is false. Without a root view it does nothing.
   */
  public void updateLayout() {
    if (rootView == null) {
      AppLogger.debug(LOG_TAG, "return updateLayout--->m_rootView==null");
      return;
    }

    layoutState.reset();
    layoutState.isTopMenu = false;

    layoutState.isMenuSwitched = isMenuSwitched();
    layoutState.menuDelta = getMenuHeightDelta();
    layoutState.scrollOffset = 0;
    layoutState.topOffset = currentMenuHeight;
    layoutState.bottomOffset = previousMenuHeight;

    applyLayout(layoutState);
  }

  /**
   * Computes page geometry for the orientation, applies margins to the curl view and the real
   * layer, sizes the background images and then refreshes the snapshots. Calls on a zero-sized
   * root return before any of this.
   */
  private void applyLayout(LayoutState lt) {
    pageHalfWidth = 0;
    pageHeight = 0;
    rootWidth = rootView.getWidth();
    rootHeight = rootView.getHeight();
    if (Float.compare(rootWidth, 0f) == 0 && Float.compare(rootHeight, 0f) == 0) {
      AppLogger.error(LOG_TAG, "-------------------------updateLayout---return-----------------------------");
      return;
    }
    // judge initialized or not
    if (Float.compare(landscapeHalfWidth, 0f) == 0 && Float.compare(landscapeHalfHeight, 0f) == 0 && Float.compare(portraitPageWidth, 0f) == 0
        && Float.compare(portraitPageHeight, 0f) == 0) {
      // The first layout derives the orientation from the root's shape, e.g. 1920x1080 is
      // landscape.
      mInited = (rootWidth > rootHeight);
    }

    // if totalMenuHeight hasn't been initialized previously, try to retrieve it again
    if (totalMenuHeight <= 0 && mWDCommonMenuView != null) {
      // A menu height that was not known earlier is read again from the common menu.
      totalMenuHeight = mWDCommonMenuView.getMenuTotalHeightInPixels();
    }

    setRealViewVisible(false);

    // Landscape, or portrait when layoutMode is 1, shows the whole spread; flipDirection becomes
    // -1 so the next animatePageScroll in either direction is not skipped.
    if (mInited || (!mInited && layoutMode == 1)) {
      AppLogger.info("bugtest", "-------------------------updateLayout---Landscape-----------------------------");
      flipDirection = -1;
      pageAlignment = 0;
      int buttonHeight = leftPageLabel.getMeasuredHeight() + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
      float imageGap = PAGE_MARGIN_RATIO;
      // halfWidth is the page width if the page filled the height left after the labels and menu.
      // Assuming an aspect ratio of 0.75, root 1920x1080, labels 60 and menu 200:
      // (1080-120-200)/0.75 = 1013, the centring gap is negative, so the 192 px margin wins and
      // the page is (1920-384)/2 = 768 wide. With root height 700 the gap 453 wins and the page is
      // 507 wide.
      float halfWidth = (rootHeight - buttonHeight * 2 - lt.topOffset) / LayoutConstants.PAGE_ASPECT_RATIO;
      imageGap = (rootWidth * imageGap > (rootWidth - halfWidth * 2) / 2 ? rootWidth * imageGap : (rootWidth - halfWidth * 2) / 2);
      pageOffset = imageGap;
      rightPageOffset = imageGap;
      pageHalfWidth = (rootWidth - pageOffset - rightPageOffset) / 2;
      pageHeight = pageHalfWidth * LayoutConstants.PAGE_ASPECT_RATIO;

      landscapeHalfWidth = pageHalfWidth;
      landscapeHalfHeight = pageHeight;

      // Only with curlDirection 0 are both margins moved by half a page towards the active side.
      if (isLeftPage) {
        if (curlDirection == 0) {
          pageOffset = (int) pageOffset + pageHalfWidth / 2;
          rightPageOffset = (int) rightPageOffset - pageHalfWidth / 2;

        }
      } else {
        if (curlDirection == 0) {
          pageOffset = (int) pageOffset - pageHalfWidth / 2;
          rightPageOffset = (int) rightPageOffset + pageHalfWidth / 2;
        }
      }
      // Centres the page in the height above the menu: with root height 1080, menu 200 and page
      // height 576 the margin is 200 + (1080-200-576)/2 = 352. The action bar term is subtracted
      // when the bar shows, and updateLayout always passes isTopMenu false.
      if (mFragmentObject.getSupportActionBar().isShowing()) {
        if (lt.isTopMenu) {
          pageBottomMargin = lt.topOffset + 90;
        } else {
          pageBottomMargin = lt.topOffset + (rootHeight - lt.topOffset - pageHeight - actionBarOffset) / 2;
        }
      } else {
        if (lt.isTopMenu) {
          pageBottomMargin = lt.topOffset + 90;
        } else {
          pageBottomMargin = lt.topOffset + (rootHeight - lt.topOffset - pageHeight) / 2;
        }
      }

      // On covers the curl view is shifted by half a page so the single visible page is centred:
      // with 768 px pages, margins of 192 become -192 and 576 on the front cover, the mirror on
      // the rear. Skipped once after flipToFront's slide, then the flag is cleared.
      if (!isFlipLayoutPending) {
        if (bookIndex == 0) {
          pageOffset = pageOffset - pageHalfWidth / 2;
          rightPageOffset = rightPageOffset + pageHalfWidth / 2;
        } else if (bookIndex == bookPageCount) {
          pageOffset = pageOffset + pageHalfWidth / 2;
          rightPageOffset = rightPageOffset - pageHalfWidth / 2;
        }
      }
      if (isFlipLayoutPending) {
        isFlipLayoutPending = false;
      }

      // The curl view's top margin is the space above the page below the menu, its bottom margin
      // is pageBottomMargin.
      if (mFragmentObject.getSupportActionBar().isShowing()) {
        int realheight = (int) (rootHeight - lt.topOffset - actionBarOffset);
        new FrameLayout.LayoutParams((int) rootWidth, realheight).gravity = Gravity.BOTTOM + Gravity.LEFT;

        int vPadding = DeviceUtils.mathRound2Int(pageBottomMargin - lt.topOffset + actionBarOffset);
        curlView.setMargins(pageOffset, vPadding, rightPageOffset, DeviceUtils.mathRound2Int(pageBottomMargin));
      } else {
        int realWidth = (int) (rootWidth);
        int realheight = (int) (rootHeight - lt.topOffset - actionBarOffset);
        new FrameLayout.LayoutParams(realWidth, realheight).gravity = Gravity.BOTTOM + Gravity.LEFT;

        int vPadding = DeviceUtils.mathRound2Int(pageBottomMargin - lt.topOffset);
        curlView.setMargins(pageOffset, vPadding, rightPageOffset, DeviceUtils.mathRound2Int(pageBottomMargin));
      }

      // The real layer is as tall as the larger of 0.88 of a page width (or the dimension-based
      // height plus text offset) and the page plus its label. With 768 wide, 576 tall and a 40 px
      // label: 675 beats 616, so the layer extends 99 px below the page and sits at 352-99 = 253
      // from the bottom.
      int pageLabelOffset = leftPageLabel.getMeasuredHeight();
      int realHeight = (int) (pageHalfWidth * 0.88f);

      DimensionHelper dimensionHelper = DimensionHelper.getInstance();
      String templateDimension = null;
      String bookName = null;

      if (!dimensionHelper.isDefaultDimensionVersion(null)) {
        float aspectRatio = getPageAspectRatio();
        realHeight = (int) (pageHalfWidth * aspectRatio + ArrangePageAdapter.TEXT_TOP_OFFSET);
      }

      int pageAndLabelHeight = (int) (pageHeight + pageLabelOffset);
      int layoutHeight = realHeight > pageAndLabelHeight ? realHeight : pageAndLabelHeight;
      int realBottomMargin = realHeight > pageAndLabelHeight ? (int) (realHeight - pageHeight) : pageLabelOffset;

      FrameLayout.LayoutParams realParams = new FrameLayout.LayoutParams((int) (pageHalfWidth * 2), layoutHeight);
      // Both sizes are rounded down to even values, e.g. 1537 becomes 1536.
      if (realParams.width % 2 == 1) {
        realParams.width = realParams.width - 1;
      }
      if (realParams.height % 2 == 1) {
        realParams.height = realParams.height - 1;
      }
      realParams.gravity = Gravity.BOTTOM + Gravity.LEFT;
      realParams.leftMargin = (int) pageOffset;
      realParams.bottomMargin = DeviceUtils.mathRound2Int(pageBottomMargin) - realBottomMargin;
      ((ViewGroup) rootView).updateViewLayout(realViewLayer, realParams);

      if (mFragmentObject != null && mFragmentObject.isShowTutorial()) {
        mFragmentObject.showTutorialBg();
        showTutorialWhenReady(realParams);
      }

      // A missing book leaves the dimension version and name null; the failure is only printed.
      try {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        templateDimension = photoBook.getDimensionVersion();
        bookName = photoBook.getName();
      } catch (Exception exception) {
        exception.printStackTrace();
      }

      AppLogger.debug(LOG_TAG, "book name = " + bookName + ", dimensionVersion = " + templateDimension);
      // Background values are updated for the current page width before background drawables are
      // looked up.
      DimensionHelper.getInstance().updateBGValue((int) pageHalfWidth, templateDimension);

      // Non-default book dimensions take background drawables by name, picked for the current page
      // width, and size them from the page width, the aspect ratio and ArrangePageAdapter offsets.
      if (!DimensionHelper.getInstance().isDefaultDimensionVersion(templateDimension)) {
        float aspectRatio = getPageAspectRatio();
        // Front cover: one centred cover background, 4 px left margin, bottom aligned with the
        // page less the rear gap.
        if (bookIndex == 0) {// coverFront
          coverBackground.setVisibility(View.VISIBLE);
          coverBackground.setImageResource(DimensionHelper.getInstance().getDrawableID(mContext, "page_cover_front_bg", (int) pageHalfWidth));
          float coverWidth = (int) (pageHalfWidth + ArrangePageAdapter.REAR_WIDTH_EXTRA + ArrangePageAdapter.REAR_RIGHT_OFFSET);
          float coverHeight = (int) (pageHalfWidth * aspectRatio + ArrangePageAdapter.REAR_TOP_OFFSET + ArrangePageAdapter.REAR_BOTTOM_GAP);

          FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
          coverParams.gravity = Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL;
          coverParams.leftMargin = 4;
          coverParams.bottomMargin = DeviceUtils.mathRound2Int(pageBottomMargin - ArrangePageAdapter.REAR_BOTTOM_GAP);
          coverBackground.setLayoutParams(coverParams);
        } else if (bookIndex == bookPageCount - 1 && PhotoBookPageHelper.instance().getPageCount() % 2 == 1 || bookIndex == bookPageCount
            && PhotoBookPageHelper.instance().getPageCount() % 2 == 0) {
          // The same parity test as in onCurlPageChanged picks the spread that shows the rear
          // cover background.
          coverBackground.setVisibility(View.VISIBLE);
          coverBackground.setImageResource(DimensionHelper.getInstance().getDrawableID(mContext, "page_cover_rear_bg", (int) pageHalfWidth));
          float coverWidth = (int) (pageHalfWidth + ArrangePageAdapter.REAR_WIDTH_EXTRA + ArrangePageAdapter.REAR_RIGHT_OFFSET);
          float coverHeight = (int) (pageHalfWidth * aspectRatio + ArrangePageAdapter.REAR_TOP_OFFSET + ArrangePageAdapter.REAR_BOTTOM_GAP);
          FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
          coverParams.gravity = Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL;
          coverParams.bottomMargin = DeviceUtils.mathRound2Int(pageBottomMargin - ArrangePageAdapter.FRONT_BOTTOM_GAP);
          coverBackground.setLayoutParams(coverParams);
        } else {
          coverBackground.setVisibility(View.GONE);

          // The backgrounds are pushed down by how far they overhang below the real layer, plus 1
          // dp, or 3 dp on screens of density 1.5 or less and on tablets larger than 7. The sign
          // flip turns the overhang into a positive margin.
          int bottomMargin = DeviceUtils.mathRound2Int(pageHalfWidth * aspectRatio + ArrangePageAdapter.TEXT_TOP_OFFSET)
              - DeviceUtils.mathRound2Int(pageHeight) - realBottomMargin;
          int singleDensityOffset = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
          if (mDisplayMetrics.density <= 1.5f || (PurpleRainApp.getLastInstance().isPossibleTabletDevice() && PurpleRainApp.getLastInstance().getTabletScreenSize() > 7)) {
            singleDensityOffset += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
          }
          bottomMargin = singleDensityOffset + bottomMargin * -1;

          FrameLayout.LayoutParams leftPageParams = new FrameLayout.LayoutParams((int) (pageHalfWidth), (int) (pageHalfWidth * aspectRatio + ArrangePageAdapter.TEXT_TOP_OFFSET));
          leftPageParams.gravity = Gravity.BOTTOM;
          leftPageParams.bottomMargin = bottomMargin;
          leftPageBackground.setLayoutParams(leftPageParams);
          leftPageBackground.setImageResource(DimensionHelper.getInstance().getDrawableID(mContext, "page_bg_left", (int) pageHalfWidth));

          FrameLayout.LayoutParams rightPageParams = new FrameLayout.LayoutParams((int) (pageHalfWidth), (int) (pageHalfWidth * aspectRatio + ArrangePageAdapter.TEXT_TOP_OFFSET));
          rightPageParams.gravity = Gravity.BOTTOM;
          rightPageParams.bottomMargin = bottomMargin;
          rightPageBackground.setLayoutParams(rightPageParams);
          rightPageBackground.setImageResource(DimensionHelper.getInstance().getDrawableID(mContext, "page_bg_right", (int) pageHalfWidth));
        }
      } else {

        // Default dimensions scale fixed ArrangePageAdapter artwork sizes by the ratio of the page
        // width to the artwork's inner width.
        if (bookIndex == 0) {// coverFront
          coverBackground.setVisibility(View.VISIBLE);
          coverBackground.setImageResource(R.drawable.page_cover_front_bg);

          float scCover = pageHalfWidth / ArrangePageAdapter.SPREAD_INNER_WIDTH;
          float coverWidth = (int) (ArrangePageAdapter.SPREAD_WIDTH * scCover);
          float coverHeight = (int) (ArrangePageAdapter.SPREAD_HEIGHT * scCover);

          FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
          coverParams.gravity = Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL;
          coverParams.leftMargin = 4;
          coverParams.bottomMargin = DeviceUtils.mathRound2Int(pageBottomMargin - ArrangePageAdapter.REAR_BOTTOM_GAP * scCover);
          coverBackground.setLayoutParams(coverParams);
        } else if (bookIndex == bookPageCount - 1 && PhotoBookPageHelper.instance().getPageCount() % 2 == 1 || bookIndex == bookPageCount
            && PhotoBookPageHelper.instance().getPageCount() % 2 == 0) {
          coverBackground.setVisibility(View.VISIBLE);
          coverBackground.setImageResource(R.drawable.page_cover_rear_bg);

          float scCover = pageHalfWidth / ArrangePageAdapter.SPINE_FRONT_WIDTH;
          float coverWidth = (int) (ArrangePageAdapter.SPINE_SPREAD_WIDTH * scCover);
          float coverHeight = (int) (ArrangePageAdapter.SPINE_SPREAD_HEIGHT * scCover);
          FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
          coverParams.gravity = Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL;
          coverParams.bottomMargin = DeviceUtils.mathRound2Int(pageBottomMargin - ArrangePageAdapter.FRONT_BOTTOM_GAP * scCover);
          coverBackground.setLayoutParams(coverParams);
        } else {
          coverBackground.setVisibility(View.GONE);
          FrameLayout.LayoutParams leftPageParams = new FrameLayout.LayoutParams((int) (pageHalfWidth), (int) (pageHalfWidth * 0.88f));
          leftPageParams.gravity = Gravity.BOTTOM;

          // When the real layer is taller than page and label, realBottomMargin absorbs the
          // difference and the overhang rounds to about 0, leaving only the dp offset; otherwise
          // the label height decides it.
          int bottomMargin = DeviceUtils.mathRound2Int(pageHalfWidth * 0.88f) - DeviceUtils.mathRound2Int(pageHeight) - realBottomMargin;
          int singleDensityOffset = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
          if (mDisplayMetrics.density <= 1.5f || (PurpleRainApp.getLastInstance().isPossibleTabletDevice() && PurpleRainApp.getLastInstance().getTabletScreenSize() > 7)) {
            singleDensityOffset += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
          }
          bottomMargin = singleDensityOffset + bottomMargin * -1;
          leftPageParams.bottomMargin = bottomMargin;

          leftPageBackground.setLayoutParams(leftPageParams);

          FrameLayout.LayoutParams rightPageParams = new FrameLayout.LayoutParams((int) (pageHalfWidth), (int) (pageHalfWidth * 0.88f));
          rightPageParams.gravity = Gravity.BOTTOM;
          rightPageParams.bottomMargin = bottomMargin;
          rightPageBackground.setLayoutParams(rightPageParams);
        }
      }

    } else {
      // Portrait shows one page at a time: its width is the root width less both margins, e.g.
      // 1080 - 2*108 = 864, while the curl view and real layer stay two pages wide.
      AppLogger.info(LOG_TAG, "-------------------------updateLayout---Portrait-----------------------------");
      float imageGap = PAGE_MARGIN_RATIO;
      // pageHalfWidth briefly holds the root width before the margins are subtracted.
      pageHalfWidth = rootWidth;// just temp use
      pageOffset = rootWidth * imageGap;
      rightPageOffset = pageOffset;
      pageHalfWidth = (pageHalfWidth - pageOffset - rightPageOffset);
      pageHeight = pageHalfWidth * LayoutConstants.PAGE_ASPECT_RATIO;

      portraitPageWidth = pageHalfWidth;
      portraitPageHeight = pageHeight;

      // An alignment of 0, set by a landscape layout, is replaced by the side chosen by
      // isLeftPage.
      if (pageAlignment == 0) {// first update
        pageAlignment = (isLeftPage ? 1 : 2);
      }

      if (mFragmentObject.getSupportActionBar().isShowing()) {
        if (lt.isTopMenu) {
          pageBottomMargin = lt.topOffset + 90;
        } else {
          pageBottomMargin = lt.topOffset + (rootHeight - lt.topOffset - pageHeight - actionBarOffset) / 2;
        }
      } else {
        if (lt.isTopMenu) {
          pageBottomMargin = lt.topOffset + 90;
        } else {
          pageBottomMargin = lt.topOffset + (rootHeight - lt.topOffset - pageHeight) / 2;
        }
      }

      if (mFragmentObject.getSupportActionBar().isShowing()) {
        int realWidth = (int) (2 * pageHalfWidth + pageOffset + rightPageOffset);
        int realheight = (int) (rootHeight - lt.topOffset - actionBarOffset);

        FrameLayout.LayoutParams realParams = new FrameLayout.LayoutParams(realWidth, realheight);
        realParams.gravity = Gravity.BOTTOM;

        int vPadding = DeviceUtils.mathRound2Int(pageBottomMargin - lt.topOffset + actionBarOffset);

        int rightMargin = 0;
        int leftMargin = 0;
        // Right alignment pushes the left page off screen with a negative left margin: 108 - 864 =
        // -756, so the 1728 px wide curl view spans -756 to 972 and the right page starts 108 px
        // in. Left alignment mirrors this.
        if (pageAlignment == 2) {// right
          rightMargin = (int) (rightPageOffset);
          leftMargin = (int) (pageOffset - pageHalfWidth);
        } else if (pageAlignment == 1) {// left
          leftMargin = (int) pageOffset;
          rightMargin = (int) (pageOffset - pageHalfWidth);
        }
        curlView.setMargins(leftMargin, vPadding, rightMargin, DeviceUtils.mathRound2Int(pageBottomMargin));
      } else {
        int realWidth = (int) (2 * pageHalfWidth + pageOffset + rightPageOffset);
        int realheight = (int) (rootHeight - lt.topOffset);

        FrameLayout.LayoutParams realParams = new FrameLayout.LayoutParams(realWidth, realheight);
        realParams.gravity = Gravity.BOTTOM;

        int vPadding = DeviceUtils.mathRound2Int(pageBottomMargin - lt.topOffset);

        int rightMargin = 0;
        int leftMargin = 0;
        if (pageAlignment == 2) {// right
          rightMargin = (int) (rightPageOffset);
          leftMargin = (int) (pageOffset - pageHalfWidth);
        } else if (pageAlignment == 1) {// left
          leftMargin = (int) pageOffset;
          rightMargin = (int) (pageOffset - pageHalfWidth);
        }
        curlView.setMargins(leftMargin, vPadding, rightMargin, DeviceUtils.mathRound2Int(pageBottomMargin));

      }

      // The real layer is two pages wide and one page tall, with margins matching the curl view's.
      FrameLayout.LayoutParams realParams = new FrameLayout.LayoutParams((int) (2 * pageHalfWidth), (int) pageHeight);
      realParams.gravity = Gravity.BOTTOM;
      if (pageAlignment == 2) {// right
        realParams.rightMargin = (int) (rightPageOffset);
        realParams.leftMargin = (int) (pageOffset - pageHalfWidth);
      } else if (pageAlignment == 1) {// left
        realParams.leftMargin = (int) (pageOffset);
        realParams.rightMargin = (int) (pageOffset + pageHalfWidth);
      }
      realParams.bottomMargin = DeviceUtils.mathRound2Int(pageBottomMargin);

      ((ViewGroup) rootView).updateViewLayout(realViewLayer, realParams);
    }

    // Snapshot size follows the new layout, and the snapshots are retaken at that size before any
    // pending rebuild of the real views.
    this.pageBitmapWidth = (int) pageHalfWidth;
    this.pageBitmapHeight = (int) pageHeight;
    initCurlViews(bookIndex);
    if (needsLayout) {
      initRealViews(rootView);
      needsLayout = false;
    }
    // In portrait the magnifier layer fills the space between the menu and the page bottom.
    if (!mInited && layoutMode != 1) { // initial m_magnifierLayer layout
      magnifierHeight = (int) (pageBottomMargin - lt.topOffset);

      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) magnifierLayer.getLayoutParams();

      params.gravity = Gravity.BOTTOM + Gravity.LEFT;
      params.width = FrameLayout.LayoutParams.MATCH_PARENT;
      params.height = magnifierHeight;
      params.bottomMargin = lt.topOffset;

      magnifierLayer.setLayoutParams(params);
    }

    // On first layout the book jumps after 200 ms to the cover (same-cover case, also hiding the
    // soft keyboard) or to spread 1, unless a jump by index is already pending; then the flag is
    // cleared so this runs once.
    if (isFirstLaunch) {

      if (jumpFromSameCover) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            initPageToIndex(0);
            hideSoftKeyboard(getActivity().getCurrentFocus());
          }
        }, 200);
      } else {
        if (!isFlipPending) {
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              initPageToIndex(1);
            }
          }, 200);
        }
      }
      if (isFirstLaunch) {
        isFirstLaunch = false;
      }
    }

    // Coming back from the cart reloads the book and flips to page 0 after 200 ms; the flag is
    // cleared at once.
    if (isFromShoppingCart) {
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          refreshPhotoBook();
          notifyFlipToPageByIndex(0);
        }
      }, 200);
      isFromShoppingCart = false;
    }
  }

  public void setmIsJumpFromShoppingCart(boolean isJumpFromShoppingCart) {
    this.isFromShoppingCart = isJumpFromShoppingCart;
  }

  /**
   * Turns a page view index into its spread: index/2, plus 1 for odd indices, so 7 and 8 both give
   * 4 and 0 gives 0; out-of-range results fall back to 0. Labels change now, while after 200 ms
   * the spread is set, laid out and refreshed without reloading the cache, unless the flip was no
   * longer pending.
   */
  public void notifyFlipToPageByIndex(final int index) {
    AppLogger.debug(LOG_TAG, "notifyFlipToPageByIndex--->index = " + index);
    isNotFirstPage = (index > 0);
    isFlipPending = true;
    setCountOfBook(PhotoBookPageHelper.instance().getPageCount() / 2);
    setIndexOfBook(index / 2);
    if (index % 2 == 1) {
      setIndexOfBook(index / 2 + 1);
    }
    if (bookIndex > bookPageCount) {
      AppLogger.error(LOG_TAG, "notifyFlipToPageByIndex--->m_PB_curIndex > m_PB_count! m_PB_curIndex = " + bookIndex + ", m_PB_count = " + bookPageCount);
      setIndexOfBook(0);
    }

    final int curlIndex = bookIndex;

    updatePageLabels(curlIndex);

    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {

      @Override
      public void run() {
        // Clearing isFirstLaunch and isFlipPending here keeps the first-layout jump from
        // overriding the requested page.
        if (isFlipPending) {
          AppLogger.debug(LOG_TAG, "notifyFlipToPageByIndex--->m_PB_curIndex = " + bookIndex + ", m_PB_lastIndex = " + lastBookIndex);
          setIndexOfBook(curlIndex);
          lastBookIndex = curlIndex;

          try {
            if (getActivity() != null) {
              updateLayout();
              doUIRefresh(bookIndex, false);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }

          isFirstLaunch = false;

          isFlipPending = false;
        }

      }
    }, 200);

  }

  /**
   * Sets the spread from a page view index the same way as notifyFlipToPageByIndex but without
   * layout; isFlipPending keeps the first layout from jumping to spread 1.
   */
  public void setCurrentPageIndexFromPortrait(final int index) {
    AppLogger.debug(LOG_TAG, "setCurrentPageIndexFromPortrait--->index = " + index);
    isFlipPending = true;
    setIndexOfBook(index / 2);
    if (index % 2 == 1) {
      setIndexOfBook(index / 2 + 1);
    }
  }

  private boolean isFlipPending = false;
  /**
   * tutorialRunnable is built once and reused; tutorialPending blocks a second polling chain.
   */
  private Runnable tutorialRunnable = null;
  private boolean tutorialPending = false;

  /**
   * Polls every 50 ms until three things hold: the layer has the requested size and is visible;
   * the menu is full height and full width and sits flush with the bottom of the content; and the
   * right page has placed its default image. Polling stops once the activity no longer wants the
   * tutorial. The runnable is built only once, so it keeps the realParams of the first call, and
   * a call while it is pending starts no second chain.
   */
  private void showTutorialWhenReady(final FrameLayout.LayoutParams realParams) {

    if (tutorialRunnable == null) {
      tutorialRunnable = new Runnable() {
        @Override
        public void run() {
          tutorialPending = false;
          if (mFragmentObject == null) {
            AppLogger.error(LOG_TAG, "m_activity == null");
            return;
          }
          boolean _layoutReady = false;
          boolean _menuReady = false;
          boolean _slotReady = false;
          if (realViewLayer != null) {
            _layoutReady = (realViewLayer.getWidth() == realParams.width && realViewLayer.getHeight() == realParams.height && realViewLayer.getVisibility() == View.VISIBLE);
          }
          if (mWDCommonMenuView.getHeight() == mWDCommonMenuView.getMenuTotalHeightInPixels() && mWDCommonMenuView.getWidth() == rootWidth) {
            View decorView = mFragmentObject.getWindow().getDecorView();
            if (decorView != null) {
              ViewGroup mainContent = (ViewGroup) decorView.findViewById(android.R.id.content);
              Point p = WrendaCommonUtils.getLocationInAncestor(mainContent, mWDCommonMenuView);
              // The menu counts as placed when its top sits one menu height above the bottom of
              // root plus toolbar: root 1000, toolbar 100 and menu 200 need y = 900.
              if (p.x == 0 && p.y == (rootHeight + mFragmentObject.getmToolbarHeight()) - mWDCommonMenuView.getMenuTotalHeightInPixels()) {
                _menuReady = true;
              }
            }
          }
          if (rightPageView != null && rightPageView.getDefaultImageLayoutParam() != null) {
            FrameLayout.LayoutParams params = rightPageView.getDefaultImageLayoutParam();
            if (params.leftMargin != 0 || params.topMargin != 0) {
              _slotReady = true;
            }
          }

          AppLogger.debug(LOG_TAG, "tutorial ui status : " + _layoutReady + " " + _menuReady + " " + _slotReady);
          if (_layoutReady && _menuReady && _slotReady) {
            if (mFragmentObject != null) {
              // The tutorial target is the real layer's horizontal centre and its top edge, with
              // half its width and one page height.
              mFragmentObject.showTutorial(null, null, (int) (realParams.leftMargin + realParams.width / 2f),
                  (int) (rootHeight - realParams.bottomMargin - realParams.height), realParams.width / 2f, pageHeight);
            }
          } else {
            if (mFragmentObject != null && mFragmentObject.isShowTutorial()) {
              tutorialPending = true;
              uiHandler.postDelayed(this, 50);
            }
          }
        }
      };
    }
    if (!tutorialPending) {
      tutorialPending = true;
      uiHandler.postDelayed(tutorialRunnable, 50);
    }
  }

  /**
   * isAnimating blocks a new slide while one runs. flipDirection records the last slide: 0 after a
   * rightward slide, 1 after a leftward one, -1 after each landscape layout.
   */
  boolean isAnimating = false;
  int flipDirection = 1;

  /**
   * Ends a slide: the direction becomes the portrait alignment, the layout is redone and the
   * animation cleared so the layer stays where the new layout puts it. Touch comes back, and the
   * pending end listener runs once and is dropped.
   */
  private void onAnimationMessage(Message msg) {
    if (flipDirection == 1) {
      pageAlignment = 2;
    } else if (flipDirection == 0) {
      pageAlignment = 1;
    }
    updateLayout();
    realViewLayer.clearAnimation();
    enablePageTouchable(true);
    curlView.setEnableTouch(true);

    if (pendingAnimationListener != null) {
      pendingAnimationListener.OnAnimationEnd();
      pendingAnimationListener = null;
    }
  }

  /**
   * Messages with what 1001 reach onAnimationMessage while the fragment is still reachable; the
   * slide end builds such a message and calls onAnimationMessage directly.
   */
  private static class WeakHandler extends Handler {
    private final WeakReference<WDDesignPhotoBookFragment> fragment;

    public WeakHandler(WDDesignPhotoBookFragment aInstance) {
      this.fragment = new WeakReference<WDDesignPhotoBookFragment>(aInstance);
    }

    @Override
    public void handleMessage(Message msg) {
      WDDesignPhotoBookFragment theFragment = this.fragment.get();
      if (theFragment == null) {
        return;
      }
      if (msg.what == 1001) {
        theFragment.onAnimationMessage(msg);
      }

      super.handleMessage(msg);
    }
  }

  private PageAnimationEndListener pendingAnimationListener = null;

  /**
   * dx is a fraction of the real layer's width; the layer is two pages wide, so 0.25 moves it half
   * a page, 200 px on a 800 px layer. Positive dx means the left page becomes active and direction
   * 0; negative means direction 1. A slide in the same direction as the last is skipped, and so is
   * any call during a slide.
   */
  private void animatePageScroll(final float dx, PageAnimationEndListener listener) {
    if (isAnimating) {
      AppLogger.error(LOG_TAG, "pageScrollAnimator return--->bIsAnimation = " + isAnimating + ", isLandscape = " + mInited);
      return;
    }

    // isLeftPage changes even when the direction check below skips the slide.
    isLeftPage = (dx > 0);
    boolean isflipToBack = (dx > 0);
    int nFlipDirection = (isflipToBack ? 0 : 1);

    if (nFlipDirection == flipDirection) {
      AppLogger.error(LOG_TAG, "pageScrollAnimator--->need not animation!");
      return;
    }
    flipDirection = nFlipDirection;

    pendingAnimationListener = listener;
    // While the slide runs, page, curl and page-view touch are off; they come back at the end,
    // after the layout has been redone.
    ViewAnimationUtil.doTranslateAnimation(realViewLayer, 200, true, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, dx,
        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            isAnimating = true;
            setCurlViewVisible(true);
            enablePageTouchable(false);
            curlView.setEnableTouch(false);

            if (rightPageView != null) {
              rightPageView.enableTouch(false);
            }
            if (leftPageView != null) {
              leftPageView.enableTouch(false);
            }

            if (pendingAnimationListener != null) {
              pendingAnimationListener.OnAnimationStart();
            }

          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            AppLogger.debug(LOG_TAG, "pageScrollAnimator--->onAnimationEnd");
            Message msg = Message.obtain(uiHandler, 1001, flipDirection, 0);
            onAnimationMessage(msg);
            isAnimating = false;

            if (rightPageView != null) {
              rightPageView.enableTouch(true);
            }
            if (leftPageView != null) {
              leftPageView.enableTouch(true);
            }
          }
        });
  }

  /**
   * Layout inputs handed from updateLayout to applyLayout, which reads topOffset and isTopMenu.
   */
  public static class LayoutState {
    public float scrollOffset = 0;
    public int menuDelta = 0;
    public boolean isMenuSwitched = false;
    public boolean isTopMenu = false;
    public int topOffset = 0;
    public int bottomOffset = 0;

    public void reset() {
      scrollOffset = 0;
      menuDelta = 0;
      isMenuSwitched = false;
      isTopMenu = false;
      topOffset = 0;
      bottomOffset = 0;
    }
  }

  private void animatePageScroll(float dx) {
    animatePageScroll(dx, null);
  }

  /**
   * One instance is reset and refilled by each updateLayout.
   */
  private LayoutState layoutState = new LayoutState();

  /**
   * currentMenuHeight and previousMenuHeight come from updateLayoutByMenuSwitch and become the
   * layout's top and bottom offsets; totalMenuHeight is fetched lazily from the common menu.
   */
  boolean isMenuHidden = false;
  int totalMenuHeight = 0;
  int previousMenuHeight = 0;
  int currentMenuHeight = 0;
  private MenuState menuState = new MenuState();

  class MenuState {
    public WDMenuViewBase menuView = null;
    public boolean isDefaultState = true;

    public MenuState() {
      reset();
    }

    public void reset() {
      menuView = null;
      isDefaultState = true;
    }
  }

  /**
   * Positive when the menu shrank: from 300 to 200 gives 100.
   */
  private int getMenuHeightDelta() {
    return previousMenuHeight - currentMenuHeight;
  }

  /**
   * A switch means the current menu is not the common menu, except that the background colour menu
   * never counts as a switch.
   */
  private boolean isMenuSwitched() {
    boolean isSwitched = ((mWDCommonMenuView != currentMenuView) ? true : false);
    if (currentMenuView != null && currentMenuView != null && currentMenuView instanceof WDBackgroundColorMenuView) {
      isSwitched = false;
    }
    return isSwitched;
  }

  /**
   * Read through hasPreviousPage by the cover slide logic in onCurlPageChanged; initPageToIndex
   * and notifyFlipToPageByIndex set it to whether the target is past the front cover.
   */
  private boolean isNotFirstPage = true;

  private boolean hasPreviousPage() {
    return isNotFirstPage;
  }

  /**
   * Handles the screens started from here by request code. 1002 refreshes the selected page, 1003
   * applies a changed layout, 1001 refreshes after reordering, 1006 applies a template, 1008
   * recounts after adding or removing pages, 1012 refreshes, and 1010 applies metadata choices.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Bundle extras = null;
    if (data != null) {
      extras = data.getExtras();
    }

    // A cancelled layout selection removes the jump request from the local extras copy, which the
    // later checks read, and clears the stored preference.
    if (extras != null && extras.containsKey("jumptoeditpage")) {
      if (PreferenceStore.instance().getBoolean("isCancelSelectLayout", false)) {
        extras.remove("jumptoeditpage");
        PreferenceStore.instance().remove("isCancelSelectLayout");
      }
    }

    if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
      if (selectedPageView != null) {
        selectedPageView.notifyPhotoBookUpdated();
      } else {
        doUIRefresh(false);
      }

    } else if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
      // nothing to refresh for this request
    } else if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
      if (extras != null) {

        // The changed page is looked up by the returned index, 0 if missing, and the last album
        // and source are kept for the next picker.
        int page_index = data.getIntExtra("page_index", 0);

        WDPage newPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(page_index);

        if (data.getExtras().containsKey("latestAlbum")) {
          this.mSelectedAlbum = (Album) data.getExtras().get("latestAlbum");
        }

        if (data.getExtras().containsKey("latestSource")) {
          this.mSelectedSource = (Source) data.getExtras().get("latestSource");
        }

        if (newPage != null) {
          if (selectedPageView == null) {
            return;
          }
          selectedPageView.setWDPage(newPage);
          if (selectedPageView != null) {
            selectedPageView.notifyPhotoBookUpdated();
            if (extras.containsKey("jumptoeditpage")) {
              jumpToEditPage(selectedPageView);
            }
          }

          // The selection is dropped after the change so a later result cannot target this page by
          // mistake.
          selectedPageView = null;
          updateLayout();
        }
      }
    } else if (requestCode == 1001) {
      if (data != null) {
        boolean isOrderChanged = data.getBooleanExtra("isOrderChanged", false);
        if (isOrderChanged)
          doUIRefresh(true);
      }
    } else if (requestCode == 1006 && resultCode == Activity.RESULT_OK) {
      // Requires returned data; an undo from a merged page only refreshes everything.
      if (data == null) {
        return;
      }
      if (extras != null && !extras.getBoolean("undo_from_merge_page", false)) {
        int page_index = data.getIntExtra("page_index", 0);

        WDPage newPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(page_index);
        if (newPage != null) {
          if (extras.containsKey("isJumpFromFoilAlert") && data.getBooleanExtra("isJumpFromFoilAlert", false)) {
            // After a foil alert the front cover view becomes the target.
            selectedPageView = (WDPageView) getPageViewWithoutListener(0);
          }

          if (selectedPageView == null) {
            return;
          }
          selectedPageView.setWDPage(newPage);
        }

        // The template is reloaded by its id. If a rear cover view was handed an ordinary page,
        // the default back cover layout replaces the template and an event is sent with the
        // template and book ids.
        LayoutTemplate newLT = LayoutTemplateManager.getInstance().getLayoutTemplate(newPage.getLayoutTemplate().getTemplateUID());
        if (this.selectedPageView.getPageType() == WDPage.PageType.CoverRear && newPage.getPageType() == WDPage.PageType.Page) {
          try {
            newLT = LayoutTemplateManager.getInstance().getDefaultBackCoverLayout();
            String page0Info = "template=" + newPage.getLayoutTemplate().getTemplateUID() + "." + newPage.getLayoutTemplate().getCurrentVersion();
            page0Info += ", book=" + PhotoBookManager.getInstance().getCurrentPhotoBook().getUUID() + ", " + Preference.getInstallID();
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Rear Cover Losing", "newPage type is not CoverRear!", page0Info, 1L);
          } catch (Exception e) {
            e.printStackTrace();
          }

        }

        onLayoutChanged(newLT);

        if (extras.containsKey("jumptoeditpage")) {
          if (selectedPageView != null) {
            jumpToEditPage(selectedPageView);
          }
        }
      } else if (extras != null && extras.getBoolean("undo_from_merge_page", false)) {
        doUIRefresh(true);
      }
    } else if (requestCode == 1008) {
      // The pending flag on the activity is cleared for any result; with success the count is
      // recalculated and an index past the new rear cover moves to it, e.g. spread 12 becomes 10
      // after shrinking to 20 page views.
      WDDesignPhotoBookActivity.isAddRemoveResultPending = false;
      if (resultCode == Activity.RESULT_OK) {
        setCountOfBook(PhotoBookPageHelper.instance().getPageCount() / 2);

        // in case of auto adjusting page number
        if (bookIndex > bookPageCount) {
          setIndexOfBook(bookPageCount);
          lastBookIndex = bookPageCount;
        }

        doUIRefresh(true);
      }

    } else if (requestCode == 1012 && resultCode == Activity.RESULT_OK) {
      doUIRefresh(true);

    } else if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {

      // The base class applies the metadata result; when it reports success, captions on the
      // selected page are cleared before the refresh.
      if (doREQUEST_CODE_METADATA(data, requestCode) == true) {
        if (selectedPageView != null) {
          selectedPageView.clearAllCaptionViews();
        }
        doUIRefresh(true);
      }
    }
  }

  /**
   * Sets the two labels and the curl view titles for a spread. Printed numbers are one lower than
   * view indices because view 1 is the inside front cover: spread 3 shows views 5 and 6 labelled
   * Page 4 and Page 5. Covers hide the page backgrounds.
   */
  private void updatePageLabels(int index) {

    // rootView might be released when it was called in Handler
    if (rootView != null && leftPageLabel == null) {
      leftPageLabel = (TextView) rootView.findViewById(R.id.txt_page_left);
    }

    if (leftPageLabel == null) {
      return;
    }

    // rootView might be released when it was called in Handler
    if (rootView != null && rightPageLabel == null) {
      rightPageLabel = (TextView) rootView.findViewById(R.id.txt_page_right);
    }
    if (rightPageLabel == null) {
      return;
    }

    if (index == 0) {
      setPageBackgroundsVisible(false);
      leftPageLabel.setText("");
      leftPageLabel.setVisibility(View.INVISIBLE);
      rightPageLabel.setText(RegionHelper.getString(R.string.TXT_PAGE_FRONT));
      rightPageLabel.setVisibility(View.VISIBLE);
      curlView.setPageTitles("", RegionHelper.getString(R.string.TXT_PAGE_FRONT));
    } else if (index == 1) {
      // Spread 1 starts with the inside front cover on the left and Page 1 on the right.
      setPageBackgroundsVisible(true);
      leftPageLabel.setText(RegionHelper.getString(R.string.TXT_PAGE_INSIDE));
      leftPageLabel.setVisibility(View.VISIBLE);
      rightPageLabel.setText(String.format(Locale.getDefault(), "%s %d", RegionHelper.getString(R.string.TXT_PAGE), index * 2 - 1));
      rightPageLabel.setVisibility(View.VISIBLE);
      curlView.setPageTitles(RegionHelper.getString(R.string.TXT_PAGE_INSIDE), RegionHelper.getString(R.string.TXT_PAGE) + " " + (index * 2 - 1));
    } else {
      // The rear cover shows only Back on the left, with an empty but visible right label.
      if (index == bookPageCount) {
        setPageBackgroundsVisible(false);
        leftPageLabel.setText(RegionHelper.getString(R.string.TXT_PAGE_BACK));
        leftPageLabel.setVisibility(View.VISIBLE);
        rightPageLabel.setText("");
        rightPageLabel.setVisibility(View.VISIBLE);
        curlView.setPageTitles(RegionHelper.getString(R.string.TXT_PAGE_BACK), "");
      } else if (index == bookPageCount - 1) {
        // On the last inner spread an odd add-page index leaves the left label blank; otherwise
        // the left page gets its number, while the right side is the inside back cover.
        if (PhotoBookManager.getInstance().getCurrentPhotoBook().getPageAddPageIndex() % 2 == 1) {
          setPageBackgroundsVisible(true);
          leftPageLabel.setText("");
          leftPageLabel.setVisibility(View.VISIBLE);
          rightPageLabel.setText(RegionHelper.getString(R.string.TXT_PAGE_INSIDE));
          rightPageLabel.setVisibility(View.VISIBLE);
          curlView.setPageTitles("", RegionHelper.getString(R.string.TXT_PAGE_INSIDE));
        } else {
          setPageBackgroundsVisible(true);
          leftPageLabel.setText(String.format(Locale.getDefault(), "%s %d", RegionHelper.getString(R.string.TXT_PAGE), index * 2 - 2));
          leftPageLabel.setVisibility(View.VISIBLE);
          rightPageLabel.setText(RegionHelper.getString(R.string.TXT_PAGE_INSIDE));
          rightPageLabel.setVisibility(View.VISIBLE);
          curlView.setPageTitles(RegionHelper.getString(R.string.TXT_PAGE) + " " + (index * 2 - 2), RegionHelper.getString(R.string.TXT_PAGE_INSIDE));
        }
      } else {

        // Failures while formatting labels are printed and reported instead of thrown.
        try {
          setPageBackgroundsVisible(true);
          leftPageLabel.setText(String.format(Locale.getDefault(), "%s %d", RegionHelper.getString(R.string.TXT_PAGE), index * 2 - 2));
          leftPageLabel.setVisibility(View.VISIBLE);
          rightPageLabel.setText(String.format(Locale.getDefault(), "%s %d", RegionHelper.getString(R.string.TXT_PAGE), index * 2 - 1));
          rightPageLabel.setVisibility(View.VISIBLE);
          curlView.setPageTitles(RegionHelper.getString(R.string.TXT_PAGE) + " " + (index * 2 - 2), RegionHelper.getString(R.string.TXT_PAGE) + " " + (index * 2 - 1));
        } catch (Exception ex) {
          ex.printStackTrace();
          PhotobookLogger.sendExceptionToGA(ex);
        }
      }
    }
  }

  /**
   * Backgrounds show only when asked and isBookReady is false; hiding uses INVISIBLE so layout
   * space is kept.
   */
  private void setPageBackgroundsVisible(boolean isVisible) {
    if (isVisible && !isBookReady) {
      if (leftPageBackground != null) {
        leftPageBackground.setVisibility(View.VISIBLE);
      }
      if (rightPageBackground != null) {
        rightPageBackground.setVisibility(View.VISIBLE);
      }
    } else {
      if (leftPageBackground != null) {
        leftPageBackground.setVisibility(View.INVISIBLE);
      }
      if (rightPageBackground != null) {
        rightPageBackground.setVisibility(View.INVISIBLE);
      }
    }

  }

  public void setPreviousMenuHeight(int menuHeight) {
    previousMenuHeight = menuHeight;
  }

  /**
   * A height of 0 falls back to the common menu's full height.
   */
  public void setCurrentMenuHeight(int menuHeight) {
    currentMenuHeight = menuHeight;
    if (currentMenuHeight == 0 && mWDCommonMenuView != null) {
      currentMenuHeight = mWDCommonMenuView.getMenuTotalHeightInPixels();
    }
  }

  /**
   * The new and old heights are recorded before the menus are swapped so the layout sees the
   * correct change; a null current menu counts as the common menu. On an exception the current
   * height and menu still move to the new menu. Returning to the common menu stops caption editing
   * on the selected page.
   */
  public void updateLayoutByMenuSwitch(WDMenuViewBase newMenuView) {
    if (newMenuView == null) {
      AppLogger.error(LOG_TAG, "updateLayoutByMenuSwitch--->newMenu==null!");
      return;
    }
    if (currentMenuView == null) {
      AppLogger.error(LOG_TAG, "updateLayoutByMenuSwitch--->currentMenuView==null!");
      currentMenuView = mWDCommonMenuView;
    }

    int currentHeight = 0;
    int oldHeight = 0;
    try {
      currentHeight = newMenuView.getMenuTotalHeightInPixels();
      oldHeight = currentMenuView.getMenuTotalHeightInPixels();
      setCurrentMenuHeight(currentHeight);
      setPreviousMenuHeight(oldHeight);
      previousMenuView = currentMenuView;
      currentMenuView = newMenuView;
      updateLayout();
    } catch (Exception e) {
      e.printStackTrace();
      // To keep menuheight logic right, no matter exception happened or not
      setCurrentMenuHeight(currentHeight);
      currentMenuView = newMenuView;

    }

    if (newMenuView == mWDCommonMenuView) {
      if (selectedPageView != null) {
        selectedPageView.setCaptionEditable(false);
      }
    }
  }

  @Override
  public void onClickArrangePage() {
    super.onClickArrangePage();
    if (getActivity() == null) {
      return;
    }
    Intent intent = new Intent(getActivity(), WDArrangePageActivity.class);
    intent.putExtra("mode", 3);
    // Started from the activity with request 1001, which onActivityResult handles as a possible
    // reorder.
    getActivity().startActivityForResult(intent, 1001);
  }

  @Override
  public void onClickBackground() {
    super.onClickBackground();
    if (mFragmentObject != null) {
      mFragmentObject.showBackgroundcolorMenu(true);
    }
  }

  @Override
  public void onClickAddPage() {
    super.onClickAddPage();
    // A book at the page limit shows a warning instead of the dialog.
    if (PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() >= DeveloperPreferences.pageMaxNum()) {
      PhotoBook.showMaximumWarningDialog(getActivity());
      return;
    }
    AddPageDialog instance = AddPageDialog.getInstance();

    instance.setM_IQuantityUpdate(this);
    Bundle bundle = new Bundle();
    // The dialog's maximum is the remaining capacity: a limit of 100 with 80 pages allows 20. The
    // chosen number comes back through setItemQuantity.
    bundle.putInt("max", DeveloperPreferences.pageMaxNum() - PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount());
    bundle.putInt("quantity", 1);
    instance.setArguments(bundle);
    instance.show(getActivity().getSupportFragmentManager(), "WDPageNumberDialog");
  }

  @Override
  public void onClickDeletePage() {
    super.onClickDeletePage();
    if (getActivity() == null) {
      AppLogger.error(LOG_TAG, "onClickDeletePage: getActivity() == null");
      return;
    }

    Intent intent = new Intent(getActivity(), WDAddRemovePageActivity.class);
    intent.putExtra("mode", 2);
    // The remove screen starts at the right page of the current spread, e.g. view 6 on spread 3,
    // and the fragment itself receives request 1008.
    int curIndex = (bookIndex * 2);
    intent.putExtra("startindex", curIndex);
    startActivityForResult(intent, 1008);

  }

  /**
   * Needs an activity and a book. The book's four metadata flags are passed as extras and the
   * result comes back as request 1010.
   */
  @Override
  public void onClickMetadata() {
    if (getActivity() == null || PhotoBookManager.getInstance().getCurrentPhotoBook() == null) {
      AppLogger.error(LOG_TAG, "onClickMetadata--->getActivity()==null || CurrentPhotoBook==null!");
      return;
    }

    super.onClickMetadata();
    Intent intent = new Intent(getActivity(), SelectMetadataActivity.class);
    PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
    intent.putExtra("metadata_likes", photoBook.isSocialMetaLikes());
    intent.putExtra("metadata_caption", photoBook.isSocialMetaCaption());
    intent.putExtra("metadata_location", photoBook.isSocialMetaLocation());
    intent.putExtra("metadata_date", photoBook.isSocialMetaDate());
    getActivity().startActivityForResult(intent, 1010);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    // The menu is rebuilt from scratch each time. In edit mode only Done appears; otherwise live
    // chat is added unless menu type 2 is active, and no order item is added when the activity
    // needs an OK button.
    menu.clear();
    if (menuEditMode == 1) {// done button is shown
      NavigationUtils.CommonMenuCreation(menu, R.string.TXT_DONE, R.drawable.ic_action_tick);
      super.onCreateOptionsMenu(menu, menuInflater);
    } else {

      if (((WDDesignPhotoBookActivity) getActivity()).getMenuManager().getCurMenuType() != 2) {
        LiveChatHelper.addLiveChatToOptionMenu(menu);
      }
      if (mFragmentObject != null) {
        if (mFragmentObject.isNeedShowOK()) {
          return;
        }
      }
      int orderStringID = R.string.TXT_CHECKOUT;
      if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
        orderStringID = R.string.SS_SELF_SERVICE_SUBMIT;
      }
      menu.add(0, orderStringID, 0, RegionHelper.getString(orderStringID)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      super.onCreateOptionsMenu(menu, menuInflater);
    }
  }

  /**
   * Home either goes back through the activity or, in edit mode, leaves edit mode and shows the
   * common menu again. While the edit fragment is shown on Lollipop or later it returns false so
   * another handler can take it. Checkout and submit show the cover alert outside edit mode, item
   * 10001 opens live chat, and unknown items return false.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int selectedItem = item.getItemId();
    if (selectedItem == android.R.id.home) {
      if (((WDDesignPhotoBookActivity) getActivity()).isNeedShowBack()) {
        if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
          if (((WDDesignPhotoBookActivity) getActivity()).isEditFragmentShown() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return false;
          }

          ((WDDesignPhotoBookActivity) getActivity()).performBackPressed();
        } else {
          ((WDDesignPhotoBookActivity) getActivity()).performBackPressed();
        }
      } else {
        if (menuEditMode == 1) {
          menuEditMode = 0;
          if (mWDCommonMenuView != null && !mWDCommonMenuView.isMenuViewPresented()) {
            mWDCommonMenuView.show(mContext, true);
          }
        } else {
          if (((WDDesignPhotoBookActivity) getActivity()).isEditFragmentShown() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return false;
          }
          ((WDDesignPhotoBookActivity) getActivity()).performBackPressed();
        }
      }

    } else if (selectedItem == R.string.TXT_CHECKOUT) {
      if (menuEditMode != 1) {
        mFragmentObject.coverPhotoAndCaptionAlert();
      }
    } else if (selectedItem == R.string.SS_SELF_SERVICE_SUBMIT) {
      if (menuEditMode != 1) {
        mFragmentObject.coverPhotoAndCaptionAlert();
      }
    } else if (selectedItem == 10001) {
      if (menuEditMode != 1) {
        if (((WDDesignPhotoBookActivity) getActivity()).isEditFragmentShown()) {
          PreferenceStore.instance().putString("livechat_track_param", EditPageFragment.class.getSimpleName());
        }
        LiveChatHelper.startLiveChatActivity(getActivity(), getClass().getSimpleName(), PAProductManager.eFreeprints_ProductType.PB);
      }
    } else {
      showHomeAsUpButton(null);
      return false;
    }

    return true;
  }

  private void showHomeAsUpButton(View button) {
    if (mFragmentObject != null) {
      mFragmentObject.showHomeAsUp();
    }
  }

  /**
   * Applies the template to the selected page and saves it; without a selection nothing happens.
   */
  @Override
  public void onLayoutChanged(LayoutTemplate newLT) {
    if (selectedPageView != null) {

      selectedPageView.changeLayout(newLT);
      if (selectedPageView.getWDPage() != null) {
        selectedPageView.getWDPage().doSave();
      }
    }

  }

  /**
   * Marks the book dirty, stores the spec on the book and in every fragment through the activity,
   * repaints the page views and refreshes without reloading the view cache. The COLOR, PATTERN and
   * THEME check has no effect.
   */
  @Override
  public void onBackgroundColorSelected(BackgroundSpec backgroundSpec) {
    if(mFragmentObject!=null){
      mFragmentObject.setDirty(true);
    }
    PhotoBookManager.getInstance().broadcastBookEdited();
    if (backgroundSpec.getType() == BackgroundSpec.BackgroundType.COLOR || backgroundSpec.getType() == BackgroundSpec.BackgroundType.PATTERN || backgroundSpec.getType() == BackgroundSpec.BackgroundType.THEME) {
      // Do nothing now.
    }
    mSelectedBkColor = backgroundSpec;
    if (getActivity() instanceof WDDesignPhotoBookActivity) {
      ((WDDesignPhotoBookActivity) getActivity()).updateBackgroundColorInAllFragment(mSelectedBkColor);
    }
    PhotoBookManager.getInstance().getCurrentPhotoBook().setBookBg(backgroundSpec);
    PhotoBook.BackgroundChangeListener bgListener = new PhotoBook.BackgroundChangeListener() {

    };
    PhotoBookManager.getInstance().getCurrentPhotoBook().changeBackgroundForPageViews(bgListener);

    // invalidate current pages
    doUIRefresh(false);
  }

  /**
   * Receives events from the live page views attached by initRealViews.
   */
  private PageEventListener pageUpdateListener = new PageEventListener() {

    // Rebuilds everything around the spread containing a page view index: the cache is replaced
    // and index 7 gives spread 4, with isRefreshing making cached views refresh.
    @Override
    public void onPhotoBookChanged(int oldPageIndex) {
      isRefreshing = true;
      // Initialize the views
      resetBookState();
      setIndexOfBook(oldPageIndex / 2);
      if (oldPageIndex % 2 == 1) {
        setIndexOfBook(oldPageIndex / 2 + 1);
      }
      initRealViews(rootView);
      initCurlViews(bookIndex);
      curlView.setCurrentIndex(bookIndex == 0 ? 0 : 2);
      isRefreshing = false;
    }

    // The curl snapshot updates first; then odd page indices set the left warning icon and even
    // ones the right.
    @Override
    public void onPageChanged(WDPageView view) {
      onPageLoaded(view);
      if (view == null) {
        AppLogger.error(LOG_TAG, "onPageChanged--->pageView==null!");
        return;
      }

      boolean isLeftSide = (view.getPageIndex() % 2 == 1);
      if (view.hasLowResolutionPhotoSlot()) {
        if (isLeftSide) {
          leftWarningIcon.setVisibility(View.VISIBLE);
        } else {
          rightWarningIcon.setVisibility(View.VISIBLE);
        }
      } else {
        if (isLeftSide) {
          leftWarningIcon.setVisibility(View.GONE);
        } else {
          rightWarningIcon.setVisibility(View.GONE);
        }
      }
    }

    // Long pressing the rear cover offers to toggle its logo.
    @Override
    public void onPageLongPressed(WDPageView pageView, View selectedView) {
      hideBackgroundColorMenu();
      contextMenuItems.clear();
      if (pageView.getPageType() == WDPage.PageType.CoverRear) {
        AlertBackCoverLogo(!pageView.getWDPage().isLogoShown());
      }
    }

    // Routes a click by page type. On a page, tapping an empty slot, or an added slot on a
    // single-slot page, opens layout change; pages with content open the editor; others open
    // layout change. Covers open the editor when they have content, or a social book's rear cover;
    // otherwise the photo picker. Inside covers only show an alert.
    @Override
    public void onPageClicked(WDPageView pageView, View selectedView, boolean isOnCaption, boolean isOnPhotoSlot) {
      hideBackgroundColorMenu();
      selectedPageView = pageView;
      // selectedView must be an ImageTouchView or null; its tag names the tapped photo slot.
      ImageTouchView slotView = (ImageTouchView) selectedView;
      String selectedPhotoSlotTag = null;
      if (slotView != null) {
        selectedPhotoSlotTag = (String) slotView.getTag();
      }

      if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
        ((WDDesignPhotoBookActivity) getActivity()).rememberLastClickedPageIndex(pageView.getPageIndex());
      }
      if (pageView.getPageType() == WDPage.PageType.Page) {
        // jump to edit page if some photo or caption has been added
        if (!pageView.isSelectedPhotoSlotAdded(selectedPhotoSlotTag) && isOnPhotoSlot) {
          gotoChangeLayout(pageView);
        } else if (pageView.isSlotAdd() && !pageView.isMultiPhotoSlot() && isOnPhotoSlot) {
          gotoChangeLayout(pageView);
        } else if (pageView.getWDPage().hasPhotoOrCaptionAdded()) {
          jumpToEditPage(pageView);
        } else {
          gotoChangeLayout(pageView);
        }
      } else if (pageView.getPageType() == WDPage.PageType.CoverFront) {
        if (pageView.getWDPage().hasPhotoOrCaptionAdded()) {
          jumpToEditPage(pageView);
        } else {
          PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageView.getWDPage());
          pickPhotosForCover(PhotoBookManager.getInstance().getCurrentPhotoBook().getCurrentPage());
        }
      } else if (pageView.getPageType() == WDPage.PageType.CoverRear) {
        contextMenuItems.clear();
        if (isSocialBook()) {
          jumpToEditPage(pageView);
        } else if (pageView.getWDPage().hasPhotoOrCaptionAdded()) {
          jumpToEditPage(pageView);
        } else {
          PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageView.getWDPage());
          pickPhotosForCover(PhotoBookManager.getInstance().getCurrentPhotoBook().getCurrentPage());
        }
      } else if (pageView.getPageType() == WDPage.PageType.CoverFrontBack || pageView.getPageType() == WDPage.PageType.CoverRearBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.TXT_TITLE_ALERTINSIDECOVER).setMessage(R.string.DLG_TXT_ALERTINSIDECOVER).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

      }
    }

    @Override
    public boolean onCaptionClicked(WDPageView pageView, View selectedView) {
      hideBackgroundColorMenu();
      return false;
    }

    // Multi-slot covers do not enlarge or shrink; all other pages toggle via the base listener.
    @Override
    public void onPageDoubleClicked(WDPageView pageView, View selectedView) {
      hideBackgroundColorMenu();
      if (pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear) {
        if (pageView.isMultiPhotoSlot()) {
          AppLogger.error(LOG_TAG, "onPageDoubleClicked--->return by multislot cover!");
          return;
        }
      }
      doEnlargeShrink(pageView, mPageUpdateListener);
    }

    @Override
    public void onPageLeftSwipe(WDPageView currentPage) {
    }

    @Override
    public void onPageRightSwipe(WDPageView currentPage) {
    }

    @Override
    public void onPhotoSlotImageDeleted(WDPageView pageView, View slotView) {
    }

    @Override
    public void setDirty(boolean isDirty) {
    }

  };

  /**
   * Opens the layout screen for a page with request 1003 and a slide-down transition; the page and
   * its index go through PageViewProvider and the intent.
   */
  public void gotoChangeLayout(WDPageView pageView) {
    loadLatestAlbum();
    selectedPageView = pageView;
    PageViewProvider.instance().InitPageViewProvider(pageView.getWDPage(), pageView.getPageIndex());
    Intent intent = new Intent(getActivity(), WDChangeLayoutActivity.class);
    intent.putExtra("slot", pageView.getM_gesture_imageView().getPhotoSlot());
    intent.putExtra("halfscreenmode", true);
    intent.putExtra("singlemode", false);
    intent.putExtra("page_index", pageView.getPageIndex());
    intent.putExtra("latestAlbum", this.mSelectedAlbum);
    intent.putExtra("latestSource", this.mSelectedSource);
    getActivity().startActivityForResult(intent, 1003);
    getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
  }

  /**
   * An album without an id is dropped while its source is kept.
   */
  private void loadLatestAlbum() {
    this.mSelectedAlbum = BaseGalleryProvider.getLatestAlbum();
    if (this.mSelectedAlbum != null) {
      this.mSelectedSource = this.mSelectedAlbum.from;

      if (this.mSelectedAlbum.id == null) {
        this.mSelectedAlbum = null;
      }
    }

  }

  public void enablePageTouchable(boolean enabled) {
    pageTouchEnabled = enabled;
  }

  /**
   * Both values stay 0, so the action bar terms in applyLayout add nothing.
   */
  private void resetActionBarHeight() {
    actionBarHeight = 0;
    actionBarOffset = 0;
    AppLogger.debug(LOG_TAG, "getActionBarHeight--->Actionbar h = " + actionBarHeight);
  }

  private void setCurlViewVisible(boolean isVisible) {
    AppLogger.debug("bugtest", "hide CurlView--->" + isVisible);
    if (isVisible) {
      blankLayer.setVisibility(View.VISIBLE);
    } else {
      blankLayer.setVisibility(View.GONE);
    }
  }

  /**
   * true hides the real layer and every background image; false only shows the layer again.
   */
  private void setRealViewVisible(boolean isVisible) {
    AppLogger.debug("bugtest", "hide RealView--->" + isVisible);
    if (isVisible) {
      realViewLayer.setVisibility(View.GONE);
      coverBackground.setVisibility(View.GONE);
      leftPageBackground.setVisibility(View.GONE);
      rightPageBackground.setVisibility(View.GONE);
    } else {
      realViewLayer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * isFlipping makes onCurlPageChanged finish without a cover slide and is cleared there.
   * isFlipLayoutPending skips the cover offset in the next landscape layout.
   */
  boolean isFlipping = false;
  boolean isFlipLayoutPending = false;

  /**
   * After deleting page layouts the book refreshes and moves to the spread of the first deleted
   * page.
   */
  @Override
  public void onPageLayoutDeleted(ArrayList<WDPage> deleted) {
    if (deleted != null && deleted.size() > 0) {
      doUIRefresh();
      notifyFlipToPageByIndex(PhotoBookManager.getInstance().getCurrentPhotoBook().getPageIndex(deleted.get(0)));
    }
  }

  @Override
  protected void doShowBackCoverLogo(boolean isShowLogo) {
    if (selectedPageView == null) {
      AppLogger.error(LOG_TAG, "doShowBackCoverLogo--->menu_PageView==null!");
      return;
    }

    if (isShowLogo) {
      AppLogger.debug(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_SHOW");
      selectedPageView.doShowLogo(true);
    } else {
      AppLogger.debug(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_HIDE");

      selectedPageView.doShowLogo(false);
    }
  }

  /**
   * Only one page is notified: the left one when present, otherwise the right.
   */
  public void notifyDataUpdated() {
    if (leftPageView != null) {
      leftPageView.notifyPhotoBookUpdated();
    } else if (rightPageView != null) {
      rightPageView.notifyPhotoBookUpdated();
    }
  }

  /**
   * The field changes even when the curl view is not yet created; only the push to the curl view
   * is skipped.
   */
  public void setIndexOfBook(int index) {
    this.bookIndex = index;

    if (curlView == null) {
      AppLogger.error(LOG_TAG, "setIndexOfBook--->mCurlView==null!");
      return;
    }
    curlView.setIndexOfBook(index);
  }

  public void setCountOfBook(int count) {
    this.bookPageCount = count;

    if (curlView == null) {
      AppLogger.error(LOG_TAG, "setCountOfBook--->mCurlView==null!");
      return;
    }
    curlView.setCountOfBook(count);
  }

  /**
   * Index of the right page view of the current spread: spread 3 gives 6.
   */
  public int getPageViewIndex() {
    return bookIndex * 2;
  }

  public void setFirstLaunchFlag(boolean isFirst) {
    isFirstLaunch = isFirst;
  }

  /**
   * Page height over width of the book's print dimension, falling back to the latest dimension
   * when the book's version is unknown; a print page 200 high and 250 wide gives 0.8. Without a
   * book the default ratio is returned.
   */
  private float getPageAspectRatio() {
    DimensionHelper.DimensionModel dimension;
    PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
    float aspectRatio = LayoutConstants.PAGE_ASPECT_RATIO;
    if (photoBook != null) {
      dimension = DimensionHelper.getInstance().getDimension(photoBook.getDimensionVersion());
      if (dimension == null) {
        dimension = DimensionHelper.getInstance().getLatestDimension();
      }
      aspectRatio = dimension.printPageHeight / dimension.printPageWidth;
    }
    return aspectRatio;
  }

  // Supplies the page bitmaps of the current spread to the curl view.
  private class CurlPageProvider implements CurlView.PageProvider {
    /**
     * Maps curl pages to slot bitmaps: side 1 is the front texture and side 2 the back, drawn from
     * a flipped bitmap. With 4 pages, curl page 1 carries slots 1 and 2, so the left page 2n-1 is
     * the back of that sheet, and curl page 2 carries slots 3 and 4. Missing bitmaps become a
     * plain colour.
     */
    private int pageCount = 0;

    public void setPageCount(int count) {
      pageCount = count;
    }

    @Override
    public int getPageCount() {
      return pageCount;
    }

    @Override
    public void updatePage(CurlPage page, int width, int height, int index) {
      AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, count = " + pageCount + ", index = " + index + ", [" + width + ", " + height + "]");
      // bookIndex is read when textures are requested, so snapshots must already match the current
      // spread.
      if (pageCount == 2) {
        // Front cover: curl page 0 has the cover on its front and page 1 on its back, curl page 1
        // has page 2 on its front.
        if (bookIndex == 0) {
          switch (index) {
            case 0:
              if (curlBitmaps[0] != null) {
                page.setTexture(curlBitmaps[0], 1);
                AppLogger.info(LOG_TAG, "CurlPageProvider--->2-updatePage, 0, " + String.valueOf(curlBitmaps[0]));
              } else {
                page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 1);
                AppLogger.info(LOG_TAG, "CurlPageProvider--->2-updatePage, 0---");
              }
              if (curlBitmaps[1] != null) {
                page.setTexture(flipBitmap(curlBitmaps[1]), 2);
                AppLogger.info(LOG_TAG, "CurlPageProvider--->2-updatePage, 1, " + String.valueOf(curlBitmaps[1]));
                break;
              }
              page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 2);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->2-updatePage, 1---");
              break;
            case 1:
              if (curlBitmaps[2] != null) {
                page.setTexture(curlBitmaps[2], 1);
                AppLogger.info(LOG_TAG, "CurlPageProvider--->2-updatePage, 2, " + String.valueOf(curlBitmaps[2]));
              } else {
                page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 1);
                AppLogger.info(LOG_TAG, "CurlPageProvider--->2-updatePage, 2---");
              }
              page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 2);
              break;
            default:
              break;
          }
        } else if (bookIndex == bookPageCount) {
          // Rear cover: curl page 0 only shows slot 0 on its back, curl page 1 has slot 1 in front
          // and slot 2 behind.
          switch (index) {
            case 0:
              page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 1);
              if (curlBitmaps[0] != null) {
                page.setTexture(flipBitmap(curlBitmaps[0]), 2);
                AppLogger.info(LOG_TAG, "CurlPageProvider--->2-updatePage, 0, " + String.valueOf(curlBitmaps[0]));
                break;
              }
              page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 2);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->2-updatePage, 0---");
              break;
            case 1:
              if (curlBitmaps[1] != null) {
                page.setTexture(curlBitmaps[1], 1);
                AppLogger.info(LOG_TAG, "CurlPageProvider--->3-updatePage, 1, " + String.valueOf(curlBitmaps[1]));
              } else {
                page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 1);
                AppLogger.info(LOG_TAG, "CurlPageProvider--->3-updatePage, 1---");
              }
              if (curlBitmaps[2] != null) {
                page.setTexture(flipBitmap(curlBitmaps[2]), 2);
                AppLogger.info(LOG_TAG, "CurlPageProvider--->2-updatePage, 2, " + String.valueOf(curlBitmaps[2]));
                break;
              }
              page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 2);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->2-updatePage, 2---");
              break;
            default:
              break;
          }
        }
      } else {
        // Inner spreads use all six slots over four curl pages, with the front of page 0 and the
        // back of page 3 left blank.
        switch (index) {
          case 0:
            page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 1);
            if (curlBitmaps[0] != null) {
              page.setTexture(flipBitmap(curlBitmaps[0]), 2);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 0");
              break;
            }
            page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 2);
            AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 0---");
            break;
          case 1:
            if (curlBitmaps[1] != null) {
              page.setTexture(curlBitmaps[1], 1);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 1");
            } else {
              page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 1);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 1---");
            }
            if (curlBitmaps[2] != null) {
              page.setTexture(flipBitmap(curlBitmaps[2]), 2);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 2");
              break;
            }
            page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 2);
            AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 2---");
            break;
          case 2:
            if (curlBitmaps[3] != null) {
              page.setTexture(curlBitmaps[3], 1);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 3");
            } else {
              page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 1);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 3---");
            }
            if (curlBitmaps[4] != null) {
              page.setTexture(flipBitmap(curlBitmaps[4]), 2);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 4");
              break;
            }
            page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 2);
            AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 4---");
            break;
          case 3:
            if (curlBitmaps[5] != null) {
              page.setTexture(curlBitmaps[5], 1);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 5");
            } else {
              page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 1);
              AppLogger.info(LOG_TAG, "CurlPageProvider--->updatePage, 5---");
            }
            page.setColor(ContextCompat.getColor(mContext, R.color.clr_white_smoke), 2);
            break;
          default:
            break;
        }
      }
    }
  }

  // Handles taps, double taps and long presses on the page containers and forwards drags to the curl view.
  private class PageTouchListener extends Handler implements View.OnTouchListener {
    /**
     * One instance serves each container. It is also a Handler: message 0 is a delayed single tap
     * and message 1 a delayed long press, and both skip if another was handled less than 600 ms
     * earlier.
     */
    private WDPageView touchedPageView;
    private MotionEvent downEvent;
    private MotionEvent lastUpEvent;
    private long downTime = 0L;
    private float downX = 0.0f;
    private float downY = 0.0f;
    private boolean downPressed = false;
    private boolean isDoubleTap = false;
    private boolean isLongMoving = false;
    private long lastHandledTime = 0L;
    private GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureListener());
    /**
     * Squared distance limit for a double tap: 10000 means within 100 px.
     */
    private int doubleTapSlopSquare = 10000;

    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
        case 0:
          if (touchedPageView != null && downEvent != null) {
            if (System.currentTimeMillis() - lastHandledTime < 600L) {
              return;
            }
            onPageTouched(downEvent, touchedPageView, false);
            lastHandledTime = System.currentTimeMillis();
          }
          break;
        case 1:
          if (touchedPageView != null && downEvent != null) {
            if (System.currentTimeMillis() - lastHandledTime < 600L) {
              return;
            }
            onPageTouched(downEvent, touchedPageView, true);
            lastHandledTime = System.currentTimeMillis();
          }
          break;
        default:
          break;
      }
    }

    /**
     * A second down counts as a double tap when it follows the first up by 40 ms to the system
     * double-tap timeout and lands within 100 px of the first down; 80 ms later at offsets 30 and
     * 40 gives 2500, a double tap.
     */
    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
      long deltaTime = secondDown.getEventTime() - firstUp.getEventTime();
      if (deltaTime <= DOUBLE_TAP_TIMEOUT && deltaTime >= 40L) {
        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
        return deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare;
      }
      return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
      if (!pageTouchEnabled) {
        AppLogger.error(LOG_TAG, "page onTouch--->mEnablePageTouch is false.");
        return false;
      }
      if (!flipEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
        setCurlViewVisible(false);
      }
      AppLogger.error(LOG_TAG, "page onTouch");
      ViewGroup group = (ViewGroup) view;
      // Masking with 0xff keeps the action and drops the pointer index bits.
      if ((event.getAction() & 0xff) == MotionEvent.ACTION_POINTER_DOWN) {
        downTime = 0L;
        downPressed = false;
        return true;
      }
      if ((event.getAction() & 0xff) == MotionEvent.ACTION_DOWN) {
        // Whether a tap was still waiting decides if this down can complete a double tap, so it is
        // read before the waiting tap is cancelled.
        boolean hadTapMessage = hasMessages(0);
        if (hadTapMessage) {
          removeMessages(0);
        }
        if (downEvent != null && lastUpEvent != null && hadTapMessage && isConsideredDoubleTap(downEvent, lastUpEvent, event)) {
          isDoubleTap = true;
        } else {
          isDoubleTap = false;
        }
        if (downEvent != null) {
          downEvent.recycle();
        }
        // A copy of the down event is kept, since the original may be reused after this call; the
        // previous copy is recycled first.
        downEvent = MotionEvent.obtain(event);
        downTime = System.currentTimeMillis();
        downX = event.getX();
        downY = event.getY();
        downPressed = true;
        WDPageView childAt = (WDPageView) group.getChildAt(0);
        Message.obtain().what = 1;
        touchedPageView = childAt;
        if (hasMessages(0)) {
          removeMessages(0);
        }
        if (hasMessages(1)) {
          removeMessages(1);
        }
        // The long press fires unless an up or drag removes it first.
        sendEmptyMessageDelayed(1, LONG_PRESS_TIMEOUT);
        AppLogger.debug(LOG_TAG, String.format("Action:%s, downPressed:%s", "down", Boolean.valueOf(downPressed)));
      } else if ((event.getAction() & 0xff) == MotionEvent.ACTION_UP && distance(downX, downY, event.getX(), event.getY())
          < DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f)) {
        MotionEvent upEvent = MotionEvent.obtain(event);
        AppLogger.debug(LOG_TAG, "touchtest : ACTION_UP");
        if (!isLongMoving) {
          AppLogger.debug(LOG_TAG, "touchtest : ACTION_UP--->not isLongMoving");
          WDPageView childAt = (WDPageView) group.getChildAt(0);
          if (childAt != null && flipEnabled) {
            // A double tap removes the pending long press and toggles enlarge or shrink at once.
            if (isDoubleTap) {
              childAt.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
              removeMessages(1);
              hideBackgroundColorMenu();
              doEnlargeShrink(childAt, mPageUpdateListener);
              AppLogger.debug(LOG_TAG, String.format("Action1:%s, downPressed:%s, ", "up", Boolean.valueOf(downPressed)));
            } else if (System.currentTimeMillis() - downTime <= 150L) {
              Message.obtain().what = 0;
              touchedPageView = childAt;
              upEvent = MotionEvent.obtain(event);
              if (hasMessages(0)) {
                removeMessages(0);
              }
              if (hasMessages(1)) {
                removeMessages(1);
              }
              // The tap waits a double-tap timeout so a second down can cancel it and become a
              // double tap.
              sendEmptyMessageDelayed(0, DOUBLE_TAP_TIMEOUT);
              downTime = 0L;
              downPressed = false;
              AppLogger.debug(LOG_TAG, String.format("Action2:%s, downPressed:%s", "up", Boolean.valueOf(downPressed)));
            } else {
              AppLogger.debug(LOG_TAG, String.format("Action4:%s, downPressed:%s", "up", Boolean.valueOf(downPressed)));
            }
          }
        }
        // The up copy is kept for the next double-tap check; the older one is recycled.
        if (lastUpEvent != null) {
          lastUpEvent.recycle();
        }
        lastUpEvent = upEvent;
        isDoubleTap = false;
        downTime = 0L;
        downPressed = false;
        if (!isLongMoving) {
          return true;
        }
        AppLogger.debug(LOG_TAG, "touchtest : ACTION_UP--->isLongMoving");
        isLongMoving = false;
      } else if ((event.getAction() & 0xff) == MotionEvent.ACTION_MOVE && distance(downX, downY, event.getX(), event.getY())
          > DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f)) {
        isLongMoving = true;
        if (hasMessages(0)) {
          removeMessages(0);
        }
        if (hasMessages(1)) {
          removeMessages(1);
        }
      }
      // While the finger stays near where it went down, the event is consumed and the curl view
      // sees nothing.
      if (downPressed && distance(downX, downY, event.getX(), event.getY())
          < DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f)) {
        AppLogger.debug(LOG_TAG, "touchtest : onTouch--->return");
        return true;
      }
      if (curlDirection == 1) {
        MotionEvent curlEvent = MotionEvent.obtain(event);
        int[] viewLocation = new int[2];
        int[] curlLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        curlView.getLocationOnScreen(curlLocation);
        // Coordinates move from the container into the curl view: container at screen x 500, curl
        // view at 100 and event x 40 give 440.
        float x = viewLocation[0] - curlLocation[0] + curlEvent.getX();
        float y = viewLocation[1] - curlLocation[1] + curlEvent.getY();
        curlEvent.setLocation(x, y);
        if (downPressed) {
          setCurlViewVisible(false);
          // The real down was held back, so a synthetic down at the current point starts the curl
          // there and the blank layer is hidden.
          MotionEvent syntheticDown = MotionEvent.obtain(SystemClock.uptimeMillis(), 1L + SystemClock.uptimeMillis(),
              MotionEvent.ACTION_DOWN, x, y, 0);
          curlView.dispatchTouchEvent(syntheticDown);
          syntheticDown.recycle();
          downPressed = false;
          AppLogger.debug(LOG_TAG, "onTouch--->action down! m_bIsLeftPage = " + isLeftPage);
        }
        AppLogger.debug(LOG_TAG, String.format("touchtest :%s, downPressed:%s", Integer.valueOf(event.getAction() & 0xff),
            Boolean.valueOf(downPressed)));
        curlView.dispatchTouchEvent(curlEvent);
        if ((event.getAction() & 0xff) == MotionEvent.ACTION_UP) {
          isLongMoving = false;
        }
      }
      return true;
    }
  }

  /**
   * Every callback ignores the event or returns false.
   */
  class GestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return false;
    }
  }

}
