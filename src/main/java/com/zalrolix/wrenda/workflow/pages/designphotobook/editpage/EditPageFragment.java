/*
 * Runs the single-page editor of a photo book: the centred page sits between its two neighbours in
 * three background containers and three page containers that slide sideways when the user flings
 * or taps the arrows. updateLayout first computes page size and margins from the root view, menu
 * height and delete bar, then drawPages and layoutPageViews place the containers, build or reuse a
 * WDPageView for each, and updateEditMenuState enables menu entries for the centred page. The
 * flags deleteMode, editPhotoMode and coverColorMode, together with actionType, decide the title,
 * the options menu, touch handling and which controls show. Before risky edits the centred page is
 * copied into originalPage or pageBeforeDelete, so the reset methods can put that copy back into
 * the book. Sub-activities are started with request codes and their results come back through
 * onActivityResult, which reapplies the page from the current book and marks the host fragment
 * object dirty.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu.WDLayoutMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.wrenda.workflow.pages.changelayout.PageViewProvider;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectShapeActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookPageHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;

/**
 * Besides editing pages, the fragment is the listener for layout-template choices, cover
 * background colours, photo actions (rotate, flip, filter, replace) and image changes in the touch
 * view; each of these acts on currentPageView, so each one does nothing useful while no page view
 * is centred.
 */
public class EditPageFragment extends BaseDesignPhotoBookFragment implements WDLayoutMenuTabView.LayoutChangedListener, WDBackgroundColorAndPatternMenuView.BackgroundColorSelectedListener, WDEditPhotoMenuView.PhotoActionListener, ImageTouchView.ImageChangeListener {
    public static final String TAG = "EditPageFragment";
    /**
     * Singleton helper that supplies page counts and the edit title for a page index;
     * setTitleByActionType fetches it again if it is still null.
     */
    private PhotoBookPageHelper pageManager;
    /**
     * Refreshed from isLandscape() on each size change; when true the side previous/next buttons
     * show, otherwise the arrow row and the direction text below the page show.
     */
    private boolean landscape = false;
    /**
     * Read from the device once, in updateLayoutValues, while it is still zero or less; the
     * portrait fling check adds it to the page bottom.
     */
    private int statusBarHeight = 0;
    /**
     * The activity's action bar, whose height is left out of the area where a fling turns pages.
     */
    private View titleBar;

    /**
     * Handed in through setParamPageViewInfo before onCreateView; the index of its pageView sets
     * the page the editor opens on.
     */
    public static class PageViewInfo {
        public WDPageView pageView;
        public Rect pageRect;
    }

    /**
     * DeskRootView reports every size change to DeskSizeChangeListener, which is what first
     * triggers a layout once real dimensions exist.
     */
    private DeskRootView rootView;
    /**
     * Looked up twice in onCreateView and again in drawPages; zoomPageView scales and shifts this
     * container to enlarge a caption.
     */
    private FrameLayout betaPageContainer;
    private ImageView animationView;
    private PageViewInfo pageViewInfo;
    /**
     * Page view in whichever background container carries tag 1 (the centre slot); many paths set
     * it to null so the next layoutPageViews builds a fresh one.
     */
    private WDPageView currentPageView;
    /**
     * Copy of the centred page taken by prepareOriginalPageData; resetPhotoEdit and
     * resetCoverColor write it back into the book.
     */
    private WDPage originalPage;
    private int originalBgColor;
    private String originalBgPattern;

    /**
     * On each size change it re-places the popup anchors, recomputes landscape and posts
     * updateLayout to the main looper, so the layout runs after the current pass when rootView
     * already reports its new width and height.
     */
    private class DeskSizeChangeListener implements DeskRootView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // A fragment restored from saved state skips all relayout here; restoredFromState is
            // only ever set to true, in onActivityCreated.
            if (restoredFromState) {
                return;
            }
            layoutAnchorViews(rootView);

            landscape = isLandscape();

            // Posting instead of calling directly lets the size change finish before page sizes
            // are measured from the root view.
            Handler layoutHandler = new Handler();
            layoutHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLayout();
                }
            });

            Handler refreshHandler = new Handler();
            refreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The page view showing the last index (page count minus one) gets an extra
                    // refresh after the relayout.
                    if (currentPageView != null && currentPageView.getPageIndex() == pageManager.getPageCount() - 1) currentPageView.refresh();
                }
            });
        }
    }

    private ImageView selectedImageView;
    private RelativeLayout imageViewContainer;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private ImageView previousButton;
    private ImageView nextButton;
    private LinearLayout directionTextLayout;
    private LinearLayout deleteBar;
    /**
     * Created only once and kept across onCreateView calls; release removes it from the delete
     * bar's tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener deleteBarLayoutListener;
    private FrameLayout centerBgContainer = null;
    /**
     * While true, the root gesture detector ignores downs and flings, a single tap leaves delete
     * mode, and every edit-menu entry is disabled.
     */
    private boolean deleteMode = false;
    /**
     * When true, updatePageViewListeners does not attach the page view's gesture listener.
     */
    private boolean skipGestureListener = false;
    private boolean editPhotoMode = false;
    private boolean coverColorMode = false;
    private GestureDetector gestureDetector;
    /**
     * Page index the editor opened on; backFromEditPage compares against it to choose between
     * dismissing with -1 or with the current index.
     */
    private int originalPageIndex = -1;
    /**
     * Book index of the centred page, -1 until onCreateView reads it from pageViewInfo; swipes and
     * onPhotoBookChanged update it.
     */
    private int currentPageIndex = -1;
    private boolean zoomEnabled = false;
    /**
     * Values set in this class are 2 for delete mode, 4 for photo editing, 5 for cover colour and
     * 0 for plain editing; setTitleByActionType and the options menu also handle 1 and 3.
     */
    private int actionType = 0;
    /**
     * Forwards root-view touches to gestureDetector; cover-colour and edit-photo modes swap it out
     * and put it back when they end.
     */
    private View.OnTouchListener rootTouchListener;
    private WDPageView alphaPageView;
    private ImageView alphaBgView;
    private FrameLayout alphaBgContainer;
    private FrameLayout alphaPageContainer;
    private FrameLayout betaBgContainer;
    private ImageView betaBgView;
    /**
     * Copy of the page taken when delete mode starts, written back by resetDeletePhotos.
     */
    private WDPage pageBeforeDelete;
    private int pageIndexBeforeDelete;
    private int bgColorBeforeDelete;
    private WDPageView sparePageView;
    private WDPageView gammaPageView;
    private ImageView gammaBgView;
    private FrameLayout gammaBgContainer;
    private FrameLayout gammaPageContainer;
    /**
     * Set in onActivityCreated when a saved state exists, which stops DeskSizeChangeListener from
     * laying out.
     */
    private boolean restoredFromState = false;
    /**
     * Photo last sent to the crop editor from onClickCrop or a double tap.
     */
    private WDPhoto editingPhoto = null;
    /**
     * The following sizes are all in pixels and are recomputed by updateLayoutValues on each
     * updateLayout; containers, backgrounds and the fling threshold read them.
     */
    private float rootWidth;
    private float rootHeight;
    private float pageWidth;
    private float pageHeight;
    private float pageMarginTop;
    private float pageBgTop;
    private float contentWidth;
    private float contentHeight;
    /**
     * 80 dp while the delete bar shows and 0 when hidden; in landscape it is taken off the height
     * left for the page.
     */
    private float deleteBarHeight;
    /**
     * Measured height of the delete bar in portrait, stored by the delete-bar layout listener and
     * used to centre the bar under the page.
     */
    private float removePageHeight;
    /**
     * Width and height factors of the inner-page background; the same values appear as literals in
     * updateBackgroundView, updateLayoutValues and updateControlVisibility.
     */
    private final float bgWidthScale = 1.0299625f;
    private final float bgHeightScale = 1.0425f;
    // horizontal slot of each of the three cycling containers: left, center, right
    private int[] pageCycle = new int[]{-1, 0, 1};
    private int cycleOffset = 0;
    private final int firstRequestCode = 1021;
    private final int secondRequestCode = 1022;
    /**
     * The only handler whose pending callbacks release clears.
     */
    private Handler handler = new Handler();
    /**
     * Makes updatePageView build a new centre view instead of resizing the existing one;
     * layoutPageViews clears it after one pass.
     */
    private boolean forceReloadPage = false;
    /**
     * Index of the page that originalPage was copied from; a swipe to a different page makes
     * updatePageViewListeners take a new snapshot.
     */
    private int snapshotPageIndex = -1;

    /**
     * Stores the mode, then on Lollipop and later with an action bar shows the tick as the home
     * button for any non-zero mode, then rebuilds the options menu and the title so both match the
     * new mode.
     */
    @SuppressLint("NewApi")
    public void setActionType(int type) {
        actionType = type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && titleBar != null) {
            if (actionType != 0) {
                if (getActivity() != null) {
                    ((FBYActivity) getActivity()).setHomeAsUp(R.drawable.ic_action_tick, true);
                }
            } else if (getActivity() != null) {
                ((FBYActivity) getActivity()).setHomeAsUp(R.drawable.ic_action_tick, false);
            }
        }
        invalidateOptionMenu();
        setTitleByActionType(type);
    }

    public int getActionType() {
        return actionType;
    }

    /**
     * Chooses the activity title from the mode: 1 gives the cover-caption text on a front cover
     * and caption-edit text elsewhere, 4 the crop-orientation title, 5 the cover-colour title, and
     * any other value the page title for currentPageIndex.
     */
    public void setTitleByActionType(int type) {
        if (mContext == null) {
            AppLogger.e(TAG, "setTitleByActionType--->m_context==null!");
            return;
        }
        // Mode 1 reads the page type of currentPageView, so it expects a centred page view to
        // exist.
        if (type == 1) {
            mContext.setTitle(RegionHelper.getString(currentPageView.getPageType() == PageType.CoverFront
                    ? R.string.TXT_CAPTION_COVER_ADD : R.string.TXT_CAPTION_EDIT));
        } else if (type == 4) {
            mContext.setTitle(RegionHelper.getString(R.string.TITLE_CORP_ORIENTATION));
        } else if (type == 5) {
            mContext.setTitle(R.string.TXT_COVER_COLOR);
        } else {
            if (pageManager == null) {
                pageManager = PhotoBookPageHelper.instance();
            }
            mContext.setTitle(pageManager.getEditPageTitleByIndex(currentPageIndex));
        }
    }

    /**
     * Edit changes are recorded on the host fragment object; nothing happens before it is
     * attached.
     */
    private void setEditDirty(boolean dirty) {
        if (mFragmentObject != null) {
            mFragmentObject.setDirty(dirty);
        }
    }

    /**
     * Kept apart from the edit flag so deleting photos and other edits can be undone separately;
     * resetDeletePhotos clears it.
     */
    private void setDeleteDirty(boolean dirty) {
        if (mFragmentObject != null) {
            mFragmentObject.setDirtyAfterDelete(dirty);
        }
    }

    /**
     * The edit is applied to the selected touch view first, then saveEditInfoToPhoto copies the
     * new state into the page's photo before the page is marked dirty; without a selected image
     * view it does nothing.
     */
    @Override
    public void onRotatePhoto() {
        if (getGestureImageView() != null) {
            getGestureImageView().rotateRCCW90();
            currentPageView.saveEditInfoToPhoto();
            setEditDirty(true);
        }
    }

    /**
     * Loads the current page into PageViewProvider, then opens the half-screen replace picker with
     * request 1005; handleReplaceResult takes the result.
     */
    @Override
    public void onReplacePhoto() {
        if (currentPageView == null) {
            AppLogger.e(TAG, "onReplacePhoto: m_pageview == null");
            return;
        }
        refreshLatestAlbum();
        PageViewProvider.instance().InitPageViewProvider(currentPageView.getWDPage(), currentPageView.getPageIndex());
        Intent intent = new Intent(getActivity(), WDReplacePhotoActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("singlemode", true);
        intent.putExtra("halfscreenmode", true);
        intent.putExtra("selectedphotoname", getSelectedPhotoName());
        intent.putExtra("page_index", currentPageView.getPageIndex());
        intent.putExtra("layoutmode", currentPageView.getWDPage().getLayout().getValue());
        intent.putExtra("latestAlbum", mSelectedAlbum);
        intent.putExtra("latestSource", mSelectedSource);
        // The latest album and source are refreshed just before so the picker opens on the newest
        // album.
        getActivity().startActivityForResult(intent, 1005);
        getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
    }

    @Override
    public void onFlipHorizontal() {
        if (getGestureImageView() != null) {
            getGestureImageView().flipBitmapH();
            currentPageView.saveEditInfoToPhoto();
            setEditDirty(true);
        }
    }

    @Override
    public void onFlipVerical() {
        if (getGestureImageView() != null) {
            getGestureImageView().flipBitmapV();
            currentPageView.saveEditInfoToPhoto();
            setEditDirty(true);
        }
    }

    @Override
    public void onFilterEffectPhoto() {
        if (getGestureImageView() != null) {
            getGestureImageView().filterEffectBitmap();
            currentPageView.saveEditInfoToPhoto();
            setEditDirty(true);
        }
    }

    /**
     * The touch view the page view currently has selected, or null when no page view is centred.
     */
    private ImageTouchView getGestureImageView() {
        if (currentPageView != null) {
            return currentPageView.getM_gesture_imageView();
        }
        return null;
    }

    /**
     * Touch views carry their photo name as a String tag, which the replace picker receives to
     * mark the current photo.
     */
    private String getSelectedPhotoName() {
        ImageTouchView view = getGestureImageView();
        if (view != null) {
            return (String) view.getTag();
        }
        return null;
    }

    /**
     * Image changes during a photo swap on the page do not count as edits.
     */
    @Override
    public void imageChanged() {
        if (currentPageView != null && !currentPageView.isSwapPhoto()) {
            setEditDirty(true);
        }
    }

    public void setParamPageViewInfo(PageViewInfo param) {
        pageViewInfo = param;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            restoredFromState = true;
        }
        AppLogger.d(TAG, "onActivityCreated: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes callbacks posted through the handler field and detaches the delete-bar layout
     * listener; runnables posted through other Handler instances or View.post are not affected.
     */
    @Override
    protected void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (deleteBar != null && deleteBarLayoutListener != null) {
            // The listener is removed with the older method name up to API 16 and with the newer
            // name above it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                deleteBar.getViewTreeObserver().removeGlobalOnLayoutListener(deleteBarLayoutListener);
            } else {
                deleteBar.getViewTreeObserver().removeOnGlobalLayoutListener(deleteBarLayoutListener);
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The hosting activity doubles as mContext for titles and for starting sub-activities.
        mContext = getActivity();
        currentPageView = null;
        selectedImageView = null;

        pageManager = PhotoBookPageHelper.instance();

        // Without a page view in pageViewInfo the index keeps its previous value (-1 on first
        // use), and originalPageIndex copies whatever it is.
        if (pageViewInfo != null) {
            if (pageViewInfo.pageView != null) {
                currentPageIndex = pageViewInfo.pageView.getPageIndex();
            }
            originalPageIndex = currentPageIndex;


            mContext.setTitle(pageManager.getEditPageTitleByIndex(currentPageIndex));
        }
        rootView = (DeskRootView) inflater.inflate(R.layout.wd_editpage_fragment, container, false);
        rootView.setSizeChangedObserver(new DeskSizeChangeListener());
        // The action bar is found in the decor view; its height is part of the portrait fling
        // threshold and its presence gates the tick button.
        titleBar = mContext.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);

        directionTextLayout = (LinearLayout) rootView.findViewById(R.id.direction_txt);
        leftArrow = (ImageView) rootView.findViewById(R.id.left_arrow);
        rightArrow = (ImageView) rootView.findViewById(R.id.right_arrow);
        // Left arrow and previous button go back one page; right arrow and next button go forward,
        // all through swipePage.
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipePage(true);
            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipePage(false);
            }
        });
        previousButton = (ImageView) rootView.findViewById(R.id.imageview_previous);
        nextButton = (ImageView) rootView.findViewById(R.id.imageview_next);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipePage(true);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipePage(false);
            }
        });
        imageViewContainer = (RelativeLayout) rootView.findViewById(R.id.imageview_container);
        landscape = !isLandscape();

        centerBgContainer = (FrameLayout) rootView.findViewById(R.id.bg_center_container);
        betaPageContainer = (FrameLayout) rootView
                .findViewById(R.id.pageview_center_container);
        animationView = (ImageView) rootView.findViewById(R.id.animationview);
        animationView.setVisibility(View.GONE);
        // onDown must return true for GestureDetector to report a later fling; in delete mode it
        // returns false so flings are ignored, while a confirmed single tap leaves delete mode.
        gestureDetector = new GestureDetector(this.getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                if (deleteMode) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                if (deleteMode) {
                    return false;
                }
                if (isLandscape()) {
                    handleFling(e1, e2, velocityX);
                } else {
                    // Example: page height 900, action bar 168, top margin 60 and status bar 72
                    // mean a fling only counts when its first touch has a raw y above 1200, below
                    // the page.
                    int titleHeight = 0;
                    if (titleBar != null)
                        titleHeight = titleBar.getHeight();
                    // only flings that start below the page count as swipes
                    if (e1 != null && e1.getRawY() > (pageHeight + titleHeight + pageMarginTop + statusBarHeight))
                    {
                        handleFling(e1, e2, velocityX);
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                if (!deleteMode) {
                    return false;
                }
                // Tapping the empty desk in delete mode restores the up button and leaves delete
                // mode.
                mFragmentObject.showHomeAsUp();
                enterDeleteMode(false);
                return true;
            }
        });

        rootTouchListener = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent evt) {
                return gestureDetector.onTouchEvent(evt);
            }
        };

        // Replaced temporarily by cover-colour and edit-photo modes; setRootViewOnTouchListener
        // can restore it.
        rootView.setOnTouchListener(rootTouchListener);

        deleteBar = (LinearLayout) rootView.findViewById(R.id.editpage_delete);
        if (deleteBarLayoutListener == null) {
            // Runs on every layout pass while delete mode is on: it decides whether the bar may
            // show and, in portrait, records the bar's height and lays out again when that height
            // has changed.
            deleteBarLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!deleteMode)
                        return;
                    // Inner pages may be deleted only while the book has more internal pages than
                    // the minimum set in developer preferences.
                    boolean candelete = PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() > DeveloperPreferences.pageMinNum();
                    deleteBarHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80.f);

                    deleteBar.setVisibility(View.VISIBLE);

                    // Covers hide the bar when they have several photo slots or an empty slot; a
                    // single full slot always allows removing its image.
                    if (currentPageView != null && (currentPageView.getPageType() == PageType.CoverFront || currentPageView.getPageType() == PageType.CoverRear)) {
                        if (currentPageView.isMultiPhotoSlot() || !currentPageView.isAllPhotoSlotAdded()) {
                            deleteBarHeight = 0.0f;
                            deleteBar.setVisibility(View.GONE);
                        }

                        if (!currentPageView.isMultiPhotoSlot() && currentPageView.isAllPhotoSlotAdded()) {
                            candelete = true;
                        }

                    } else if (currentPageView != null && currentPageView.getPageType() == PageType.Page) {
                        if (!candelete) {

                            deleteBarHeight = 0.0f;
                            deleteBar.setVisibility(View.GONE);
                        }
                    }

                    if (!candelete)
                        return;

                    boolean isLandscape = isLandscape();

                    // Only portrait acts; comparing with removePageHeight means updateLayout runs
                    // once per new height, so the relayout it causes does not trigger it again.
                    if ((deleteBar != null)
                            && (isLandscape && deleteBar.getHeight() > 0)
                            || (!isLandscape && deleteBar.getHeight() > 0 && removePageHeight != deleteBar
                            .getHeight())) {

                        if (!isLandscape) {
                            removePageHeight = deleteBar.getHeight();
                            AppLogger.d(TAG, "getViewTreeObserver--->vertical height of page = (" + removePageHeight + ")");

                            updateLayout();
                        }
                    }
                }
            };
        }
        // Attached again on each onCreateView, to the delete bar of the newly inflated view.
        deleteBar.getViewTreeObserver().addOnGlobalLayoutListener(deleteBarLayoutListener);

        updateActionBarButton(rootView);

        // Background containers are looked up only while still null; the centre one is the
        // bg_center_container found above.
        if (alphaBgContainer == null)
            alphaBgContainer = (FrameLayout) rootView.findViewById(R.id.bg_left_container);
        if (betaBgContainer == null)
            betaBgContainer = centerBgContainer;
        if (gammaBgContainer == null)
            gammaBgContainer = (FrameLayout) rootView.findViewById(R.id.bg_right_container);

        alphaPageContainer = (FrameLayout) rootView.findViewById(R.id.pageview_left_container);
        betaPageContainer = (FrameLayout) rootView.findViewById(R.id.pageview_center_container);
        gammaPageContainer = (FrameLayout) rootView.findViewById(R.id.pageview_right_container);
        // Runs once here with the width the view has at this point; the size-change listener and
        // onConfigurationChanged run it again.
        layoutAnchorViews(rootView);
        return rootView;
    }

    /**
     * Places the three anchor views that the logo and profile popup menus hang from, each 196 dp
     * wide, above the bottom menu. Example with width 1080 and 3 px per dp: logo left = 270 + (270
     * − 588)/2 − 30 = 81, profile left = 540 − 159 − 30 = 351, centre anchor = (1080 − 588)/2 − 30
     * = 216.
     */
    private void layoutAnchorViews(final View v) {
        if (v == null) return;
        final View objLogoAnchorView = v.findViewById(R.id.logo_anchor_view);
        final View objProfileAnchorView = v.findViewById(R.id.profile_anchor_view);
        final View objLogoAnchorViewCenter = v.findViewById(R.id.logo_anchor_center_view);

        FrameLayout.LayoutParams objLogoAnchorViewParams = (FrameLayout.LayoutParams) objLogoAnchorView.getLayoutParams();
        double leftMarginDouble = (v.getWidth() * 0.25);
        leftMarginDouble = leftMarginDouble + ((leftMarginDouble - DeviceUtils.dipToPixels(getActivity(), 196)) * 0.5);
        int leftMargin = (int) leftMarginDouble - DeviceUtils.dipToPixels(getActivity(), 10);
        objLogoAnchorViewParams.leftMargin = leftMargin;
        // All three anchors share this bottom margin: 48 dp plus the menu line height plus 4 dp.
        objLogoAnchorViewParams.bottomMargin = DeviceUtils.dipToPixels(getActivity(), 48) + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeightDip) + DeviceUtils.dipToPixels(getActivity(), 4);
        objLogoAnchorView.setLayoutParams(objLogoAnchorViewParams);

        FrameLayout.LayoutParams objProfileAnchorViewParams = (FrameLayout.LayoutParams) objProfileAnchorView.getLayoutParams();
        double rightMarginDouble = (v.getWidth() * 0.5 + ((v.getWidth() * 0.25) - DeviceUtils.dipToPixels(getActivity(), 196)) * 0.5);
        int rightMarginInt = (int) rightMarginDouble - DeviceUtils.dipToPixels(getActivity(), 10);
        objProfileAnchorViewParams.leftMargin = rightMarginInt;
        objProfileAnchorViewParams.bottomMargin = objLogoAnchorViewParams.bottomMargin;
        objProfileAnchorView.setLayoutParams(objProfileAnchorViewParams);

        FrameLayout.LayoutParams objLogoAnchorViewCenterParams = (FrameLayout.LayoutParams) objLogoAnchorViewCenter.getLayoutParams();
        double leftMarginDoubleCenter = (v.getWidth() - DeviceUtils.dipToPixels(getActivity(), 196)) * 0.5;
        int leftMarginCenter = (int) leftMarginDoubleCenter - DeviceUtils.dipToPixels(getActivity(), 10);
        objLogoAnchorViewCenterParams.leftMargin = leftMarginCenter;
        objLogoAnchorViewCenterParams.bottomMargin = objLogoAnchorViewParams.bottomMargin;
        objLogoAnchorViewCenter.setLayoutParams(objLogoAnchorViewCenterParams);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterForContextMenu(rootView);
    }

    /**
     * A fling turns a page only if it drifts at most 250 px vertically and travels over 120 px
     * horizontally at over 200 px/s. Example: x from 800 to 500 at −1500 px/s is right to left and
     * moves to the next page; a missing first event throws and is caught.
     */
    private void handleFling(MotionEvent e1, MotionEvent e2, float velocityX) {

        AppLogger.i(TAG, "onFling has been called!");
        final int SWIPE_MIN_DISTANCE = 120;
        final int SWIPE_MAX_OFF_PATH = 250;
        final int SWIPE_THRESHOLD_VELOCITY = 200;
        try {
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return;

            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                AppLogger.i(TAG, "Right to Left");
                swipePage(false);
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                AppLogger.i(TAG, "Left to Right");
                swipePage(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Entering the editor clears the static cart flag of HomeFragment and rebuilds the menu.
        HomeFragment.showCart = false;
        invalidateOptionMenu();
    }

    /**
     * Before Lollipop the home button shows as up, from Lollipop on as OK.
     */
    private void updateActionBarButton(final View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mFragmentObject.showHomeAsUp();
        } else {
            mFragmentObject.showHomeAsOK();
        }
    }

    /**
     * Routes results by request code: 1003 is the layout picker, 1005 photo replace, 1006 cover or
     * shape selection, 1007 the text editor and 1009 the crop editor. updateControlVisibility runs
     * after every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Even when a layout change or a crop is cancelled, the
        // page is read again from the book and the layout redrawn.
        if ((resultCode == Activity.RESULT_CANCELED) && ((requestCode == 1009) || (requestCode == 1003))
                && currentPageView != null) {


            // The page is read from the book again, since the cancelled activity may still have
            // changed it.
            final PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            WDPage mpage = photobook.getPage(currentPageIndex);

            if (mpage != null) {
                currentPageView.setWDPage(mpage);
            }
            currentPageView.refresh();


            updateLayout();

        }

        // A successful 1002 result only tells the page view that the book was updated.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            if (currentPageView != null) {
                currentPageView.notifyPhotoBookUpdated();
            }
        }

        // The replace result is handled here and, being also OK, passes none of the later checks,
        // because 1005 is none of their codes.
        if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            setEditDirty(true);
            handleReplaceResult(data);
        }

        // Layout, cover/shape and text results all go through applyIntentToPage with the request
        // code deciding how the page is redrawn.
        if ((resultCode == Activity.RESULT_OK)
                && ((requestCode == 1003) || (requestCode == 1006) || (requestCode == 1007))) {

            applyIntentToPage(data, requestCode);
            setEditDirty(true);

        } else if ((resultCode == Activity.RESULT_OK && requestCode == 1009)) {
            handleEditResult(data);
            setEditDirty(true);
        }
        updateControlVisibility();
    }

    // 换取片
    private void handleReplaceResult(Intent data) {
        // With a cover template that overlaps text on the photo, caption and raster colours are
        // derived from the new photo's loaded thumbnail; with a changed template the centre view
        // is rebuilt from the book.
        if (null == data)
            return;

        String selectedPhotoSlotName = data.getStringExtra("slot_name");

        refreshLatestAlbum();

        if (currentPageView != null) {
            final PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            final WDPage page = photobook.getPage(currentPageIndex);

            // The photo is found by the slot name that the replace activity returned.
            WDPhoto currentPhoto = page.getPhoto(selectedPhotoSlotName);

            // The replace activity can ask for the page to switch to its caption-less layout mode.
            boolean nocaption = data.getBooleanExtra("noCaption", false);
            if (nocaption) {
                page.changeToNoCaptionLayoutMode();
            }

            final LayoutTemplate template = page.getLayoutTemplate();
            if (page.getPageType() == PageType.CoverFront && template != null && template.isLayoutOverlap()) {
                // File thumbnails and remote thumbnails get different display options from the
                // app.
                boolean isFileThumb = (ImageDownloader.Scheme.ofUri(currentPhoto.getSelectedPhoto().getThumbnail()) == ImageDownloader.Scheme.FILE);
                ImageLoader.getInstance().loadImage(currentPhoto.getSelectedPhoto().getThumbnail(), PurpleRainApp.getThumbnailDisplayOptions(isFileThumb), new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {

                        // Colours can only be picked once the bitmap has loaded, so the refresh
                        // happens inside the loader callback.
                        WDPageView.getProperCaptionColorForCover(loadedImage, currentPageView, page);
                        WDPageView.getProperRasterColorForCoverPage(loadedImage, currentPageView, page);
                        currentPageView.refresh();
                    }
                });

            } else if (data.getBooleanExtra("has_changed_template", false)) {
                // Clearing the view and forcing a reload make layoutPageViews build a new centre
                // view for the changed template, which is then notified.
                currentPageView = null;
                forceReloadPage = true;
                updateLayout();
                currentPageView.notifyPhotoBookUpdated();
            }
        }
    }

    /**
     * The album's source is kept even when the album itself is dropped for having no id.
     */
    private void refreshLatestAlbum() {
        //更新最新相册

        mSelectedAlbum = BaseGalleryProvider.getLatestAlbum();
        if (mSelectedAlbum != null) {
            mSelectedSource = mSelectedAlbum.from;
            if (mSelectedAlbum.id == null)
                mSelectedAlbum = null;
        }
    }

    /**
     * Reloads the page from the book into the view, then redraws according to the request: 1003
     * and 1006 relayout, while 1007 relayouts social pages and re-breaks comment lines, or
     * re-breaks lines of every caption on text-only pages. A template id in the extras is then
     * applied and the slot returned as selected becomes the gesture view.
     */
    private void applyIntentToPage(Intent intent, int requestCode) {

        if (intent != null) {
            refreshLatestAlbum();

            if (currentPageView != null) {
                final PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                final WDPage page = photobook.getPage(currentPageIndex);

                boolean nocaption = intent.getBooleanExtra("noCaption", false);
                if (nocaption) {
                    page.changeToNoCaptionLayoutMode();
                }

                WDPage newPage = currentPageView.setWDPage(page);

                // The focus border flag is read first because updateLayout may put a new page view
                // in the centre, which gets the old flag back.
                boolean isDrawFocusBorder = currentPageView.isDrawFocusBorder();
                if (requestCode != 1007) {
                    updateLayout();
                    if (currentPageView != null) {
                        currentPageView.setIsDrawFocusBorder(isDrawFocusBorder);
                    }
                } else if (newPage.isSocialMode()) {
                    updateLayout();
                    WDCaption socialCaption = newPage.getTypedCaption(CaptionSlot.CaptionType.Comments);
                    if (socialCaption != null) {
                        // Captions need a parent page before their line breaks can be refreshed.
                        if (socialCaption.getParent() == null) {
                            socialCaption.setParent(newPage);
                        }

                        socialCaption.refreshSocialCommentsLinebreaks(true, null, false);
                    }
                } else if (newPage.isPageInnerTemplateTextOnly()) {
                    for (WDCaption cap : newPage.getAllCaptions()) {
                        if (cap.getParent() == null) {
                            cap.setParent(newPage);
                        }
                        cap.refreshSocialCommentsLinebreaks(true, null, true);
                    }
                }

                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String templateUID = bundle.getString("templateID", null);
                    if (templateUID != null && !templateUID.isEmpty()) {
                        LayoutTemplate template = LayoutTemplateManager.getInstance().getLayoutTemplate(templateUID);

                        // When the view is a rear cover but the book's page is an inner page, the
                        // default back-cover layout replaces the chosen template and a tracking
                        // event records the template, book and install id.
                        if (currentPageView.getPageType() == PageType.CoverRear && page.getPageType() == PageType.Page) {
                            try {
                                template = LayoutTemplateManager.getInstance().getDefaultBackCoverLayout();
                                String detail = "template=" + page.getLayoutTemplate().getTemplateUID() + "." + page.getLayoutTemplate().getCurrentVersion() + ", ";
                                detail += "book=" + PhotoBookManager.getInstance().getCurrentPhotoBook().getUUID() + ", " + Preference.getInstallID();
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Rear Cover Losing", "newPage type is not CoverRear!", detail, 1L);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Applying the template also broadcasts the edit and saves the page.
                        onLayoutChanged(template);
                    }
                }
            }
        }

        if (currentPageView != null && intent != null) {
            String photoSlotName = intent.getStringExtra("selectedPhotoSlotName");
            // The slot name picked in the sub-activity becomes the view's selected touch view.
            ImageTouchView imageView = (ImageTouchView) currentPageView.getImageViewByPhotoSlotName(photoSlotName);
            currentPageView.setM_gesture_imageView(imageView);

            currentPageView.notifyPhotoBookUpdated();
            currentPageView.refresh();
        }
    }

    /**
     * Crop-editor results either carry a replaced photo, handled as a replace, or only edits, in
     * which case the page is reloaded from the book. The returned edit metadata is then stored on
     * the photo in the named slot and marked as edited.
     */
    private void handleEditResult(Intent data) {

        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                boolean hasReplacephoto = bundle.getBoolean("has_replacephoto");
                if (hasReplacephoto) {
                    this.handleReplaceResult(data);
                } else {
                    final PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                    final WDPage page = photobook.getPage(currentPageIndex);
                    currentPageView.setWDPage(page);
                }

                PhotoEditHelperBase.ImageMeta meta = (PhotoEditHelperBase.ImageMeta) bundle.getParcelable("photoeditinfo");
                String slotname = bundle.getString("slot_name");
                if (meta != null && !TextUtils.isEmpty(slotname)) {
                    if (currentPageView != null) {
                        WDPhoto cur_photo = currentPageView.getWDPage().getPhoto(slotname);
                        if (cur_photo != null) {
                            cur_photo.setImageEdited(true);
                            cur_photo.setEditInfo(meta);
                        }
                    }
                }

                if (currentPageView != null) {
                    currentPageView.refresh();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Modes 0 to 5 get the live-chat entry plus, before Lollipop, a done tick; from Lollipop
        // the home button acts as done instead. The item id is the string resource id, which
        // onOptionsItemSelected matches.
        if ((getActionType() == 1) || (getActionType() == 2) || (getActionType() == 3) || (getActionType() == 4) || (getActionType() == 5) || (getActionType() == 0)) {
            menu.clear();
            LiveChatHelper.addLiveChatToOptionMenu(menu);
            MenuItem item;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                item = menu.add(1, R.string.orderconfirm_done, 0,
                        R.string.orderconfirm_done);

                item.setIcon(R.drawable.ic_action_tick);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else {
            menu.clear();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // In mode 1 done only navigates back; modes 0, 2, 3, 4 and 5 save the whole book and clear
        // the dirty flag first. Id 10001 is the live-chat entry in both groups.
        if (getActionType() == 1) {
            if (((item.getItemId() == R.string.orderconfirm_done) || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (item.getItemId() == android.R.id.home)))) {
                mFragmentObject.performBackPressedByDone();
                updateActionBarButton(null);

                return true;
            } else if (item.getItemId() == 10001) {
                LiveChatHelper.startLiveChatActivity(getActivity(), this.getClass().getSimpleName(), PAProductManager.eFreeprints_ProductType.PB);
            }
        } else if ((getActionType() == 2) || (getActionType() == 3) || (getActionType() == 4) || (getActionType() == 5) || (getActionType() == 0)) {

            if (((item.getItemId() == R.string.orderconfirm_done) || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (item.getItemId() == android.R.id.home)))) {
                PhotoBookManager.getInstance().getCurrentPhotoBook().save();
                mFragmentObject.setDirty(false);
                mFragmentObject.performBackPressedByDone();
                // The action bar button is reset for every mode except plain editing.
                if (getActionType() != 0) {
                    updateActionBarButton(null);
                }

                return true;
            } else if (item.getItemId() == 10001) {
                LiveChatHelper.startLiveChatActivity(getActivity(), this.getClass().getSimpleName(), PAProductManager.eFreeprints_ProductType.PB);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Anchors are recomputed from the new view width and the menu state is refreshed.
        layoutAnchorViews(getView());
        updateEditMenuState();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items are added in group 2 with the menu enum's ordinal as id, so the id maps
        // back to the logo and profile actions.
        if (item.getGroupId() == 2) {
            if (currentPageView == null)
                return super.onContextItemSelected(item);

            if (LayoutConstants.BookMenuItem.MENU_REAR_LOGO_SHOW.ordinal() == item.getItemId()) {
                AppLogger.d(TAG, "onContextItemSelected--->==========MENU_REAR_LOGO_SHOW");
                currentPageView.doShowLogo(true);
                return true;
            } else if (LayoutConstants.BookMenuItem.MENU_REAR_LOGO_HIDE.ordinal() == item.getItemId()) {
                AppLogger.d(TAG, "onContextItemSelected--->========MENU_REAR_LOGO_HIDE");
                currentPageView.doShowLogo(false);
                return true;
            } else if (LayoutConstants.BookMenuItem.MENU_REAR_PROFILE_SHOW.ordinal() == item.getItemId()) {
                AppLogger.d(TAG, "onContextItemSelected--->=========MENU_REAR_PROFILE_SHOW");
                currentPageView.doShowProfile(true);
                return true;
            } else if (LayoutConstants.BookMenuItem.MENU_REAR_PROFILE_HIDE.ordinal() == item.getItemId()) {
                AppLogger.d(TAG, "onContextItemSelected--->=============MENU_REAR_PROFILE_HIDE");
                currentPageView.doShowProfile(false);
                return true;
            }

        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the rear cover has a context menu; the item comes from the BookMenuItem placed in
        // the view's tag, and one entry with matching text is added.
        if (currentPageView == null) {
            AppLogger.e(TAG, "onClickLogo--->m_pageview==null!");
            return;
        }

        WDPage page = currentPageView.getWDPage();
        if (page == null) {
            AppLogger.e(TAG, "onClickLogo--->page==null!");
            return;
        }

        if (page.getPageType() != PageType.CoverRear) return;

        LayoutConstants.BookMenuItem menuITem = (LayoutConstants.BookMenuItem) v.getTag();
        if (menuITem == null) return;

        String strItem = RegionHelper.getString(R.string.TXT_MENU_SHOWLOGO);
        if (LayoutConstants.BookMenuItem.MENU_REAR_LOGO_SHOW == menuITem) { //show logo
            strItem = RegionHelper.getString(R.string.TXT_MENU_SHOWLOGO);
        } else if (LayoutConstants.BookMenuItem.MENU_REAR_LOGO_HIDE == menuITem) { //hide logo
            strItem = RegionHelper.getString(R.string.TXT_MENU_HIDELOGO);
        } else if (LayoutConstants.BookMenuItem.MENU_REAR_PROFILE_SHOW == menuITem) { //show profile
            strItem = RegionHelper.getString(R.string.EDIT_PAGE_MENU_TEXT_ADDPROFILEPHOTO);
        } else if (LayoutConstants.BookMenuItem.MENU_REAR_PROFILE_HIDE == menuITem) { //hide profile
            strItem = RegionHelper.getString(R.string.EDIT_PAGE_MENU_TEXT_REMOVEPROFILEPHOTO);
        }

        menu.add(2, menuITem.ordinal(), 0, strItem);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean getDeleteMode() {
        return deleteMode;
    }

    // start draw background

    public void updateLayout() {
        updateLayoutValues();
        drawPages();
        zoomPageView(zoomEnabled);
        if (currentPageView != null && mFragmentObject != null) {
            mFragmentObject.resetEditMenu(currentPageView.getWDPage());
        }
    }

    /**
     * Computes page size and offsets in four branches: default or other dimension version, and
     * landscape (root wider than tall) or portrait. It also places the delete bar, beneath the
     * content in landscape and centred in the gap under the page in portrait.
     */
    private void updateLayoutValues() {

        // The menu height defaults to the edit-menu line height and is replaced by the host's real
        // menu height when one is attached.
        int menuheight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditMenuView.lineHeight);

        if (mFragmentObject != null) {
            menuheight = mFragmentObject.getEditMenuHeight();
        }

        // Without a context or root view no sizes are computed, and the previous values stay in
        // use.
        if (mContext == null) {
            return;
        }

        if (rootView == null) {
            AppLogger.e(TAG, "updateLayoutValues: root view is null");
            return;
        }
        rootWidth = rootView.getWidth();
        rootHeight = rootView.getHeight();

        contentWidth = rootWidth;
        contentHeight = 0;
        pageWidth = 0;
        pageHeight = 0;
        pageMarginTop = 0;

        if (statusBarHeight <= 0) {
            statusBarHeight = DeviceUtils.getStatusHeight(getActivity());
        }
        PurpleRainApp.setHeightStatusBar(statusBarHeight);

        // keep the delete_page view in the center of the image
        PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();

        int pageIndex = getCurPageIndex();
        // The delete bar counts when the book has more pages than the minimum, when a front cover
        // is centred, or when the index is 0.
        boolean show_delete_bar = ((photobook.getAllUIPageCount() > DeveloperPreferences.pageMinNum()) || ((currentPageView != null) && (currentPageView.getPageType() == PageType.CoverFront)) || (pageIndex == 0));

        //是否是默认的dimension
        boolean isDefaultDimension = DimensionHelper.getInstance().isDefaultDimensionVersion(photobook.getDimensionVersion());

        if (!isDefaultDimension) {
            // Aspect ratio is print height over print width of the book's dimension version.
            float contentAspectRatio = getPageAspectRatio(photobook.getDimensionVersion());
            if (rootWidth > rootHeight) {

                int menuBarHeight = menuheight;
                // Unless the activity's menu manager reports menu type 1, only the base line
                // height is subtracted.
                if (getActivity() instanceof WDDesignPhotoBookActivity && ((WDDesignPhotoBookActivity) getActivity()).getMenuManager().getCurMenuType() != 1) {
                    menuBarHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditMenuView.lineHeight);
                }

                float delete_bar_height = (show_delete_bar ? deleteBarHeight : 0.f);

                // Example: root height 1000, menu 120 and no delete bar give content 880, top
                // margin about 50.2, page height about 779.6, and with a ratio of 0.75 a page
                // width of about 1039.5.
                contentHeight = rootHeight - menuBarHeight - delete_bar_height;
                pageMarginTop = contentHeight * 0.057077624f;
                pageHeight = contentHeight - 2.f * pageMarginTop;

                pageWidth = pageHeight / contentAspectRatio;

                // Background drawables for this dimension are chosen by page width, so the value
                // is updated before backgrounds are drawn.
                DimensionHelper.getInstance().updateBGValue((int) pageWidth, null);
                // Index 0 uses the spread's top offset scaled by page width; other pages move the
                // background up by 9/400 of the page height.
                if (pageIndex == 0) {
                    pageBgTop = pageMarginTop - ArrangePageAdapter.REAR_TOP_OFFSET * (pageWidth / ArrangePageAdapter.SPREAD_INNER_WIDTH);
                } else {
                    pageBgTop = pageMarginTop - pageHeight / 400.f * 9;
                }

                if (show_delete_bar) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) deleteBar
                            .getLayoutParams();

                    AppLogger.d(TAG, "updateLayoutValues--->height of content_height = (" + contentHeight + ")");
                    AppLogger.d(TAG, "updateLayoutValues--->height of page_height = (" + pageHeight + ")");
                    AppLogger.d(TAG, "updateLayoutValues--->height of margin_top = (" + pageMarginTop + ")");
                    AppLogger.d(TAG, "updateLayoutValues--->top margin = (" + (int) contentHeight + ")");

                    // The bar sits 3 px under the content area.
                    params.setMargins(0, (int) (contentHeight + 3), 0, 0);
                    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    deleteBar.setLayoutParams(params);
                }
            } else {
                contentHeight = rootHeight - menuheight;

                // The side margin is 20/438 of the content height. Example: root 1080 by 1920 with
                // menu 160 gives content 1760, margin about 80.4 and page width about 919.3.
                pageWidth = rootWidth - (contentHeight * 20 / 438) * 2;
                pageHeight = pageWidth * contentAspectRatio;
                pageMarginTop = contentHeight * 0.054421768f;

                DimensionHelper.getInstance().updateBGValue((int) pageWidth, null);
                float scale_16_9 = pageWidth / ArrangePageAdapter.SPREAD_INNER_WIDTH;
                if (pageIndex == 0) {
                    pageBgTop = pageMarginTop - ArrangePageAdapter.REAR_TOP_OFFSET * scale_16_9;
                } else {
                    pageBgTop = pageMarginTop - pageHeight / 400 * 6;
                }

                float nheight_remove_page = (removePageHeight);
                if (!show_delete_bar) {
                    nheight_remove_page = 0.f;
                }
                // Only when the bar's height has been measured: it is placed at the bottom of the
                // page background plus half of the space that remains.
                if (show_delete_bar && (removePageHeight > 0)) {
                    float add_height = 0f;
                    if (pageIndex == 0) {
                        add_height = (int) (ArrangePageAdapter.SPREAD_HEIGHT * scale_16_9) + DeviceUtils.mathRound2Int(pageMarginTop - ArrangePageAdapter.REAR_TOP_OFFSET * scale_16_9);
                    } else {
                        add_height = (int) (pageHeight * 1.0425f) + DeviceUtils.mathRound2Int(pageBgTop);
                    }

                    // Example: root 1920, page bottom 1300, menu 160 and bar 200 leave 260 px, so
                    // the bar starts at 1300 + 130 = 1430.
                    double total_add_page = (double) (rootHeight - add_height - menuheight - nheight_remove_page);
                    double center_add = total_add_page / 2.f;

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) deleteBar
                            .getLayoutParams();

                    AppLogger.d(TAG, "updateLayoutValues--->top margin of delete page = (" + (int) add_height + ")");
                    AppLogger.d(TAG, "updateLayoutValues--->center_add of delete page = (" + (int) center_add + ")");
                    AppLogger.d(TAG, "updateLayoutValues--->nheight_remove_page = (" + (int) nheight_remove_page + ")");

                    // A zero bar height means no centring offset is added.
                    if (nheight_remove_page == 0) {
                        center_add = 0;
                    }
                    params.setMargins(0,
                            (int) (add_height + center_add), 0, 0);
                    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    deleteBar.setLayoutParams(params);
                }
            }
        } else {
            if (rootWidth > rootHeight) {

                int menuBarHeight = menuheight;
                if (getActivity() instanceof WDDesignPhotoBookActivity && ((WDDesignPhotoBookActivity) getActivity()).getMenuManager().getCurMenuType() != 1) {
                    menuBarHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditMenuView.lineHeight);
                }

                float delete_bar_height = (show_delete_bar ? deleteBarHeight : 0.f);

                contentHeight = rootHeight - menuBarHeight - delete_bar_height;
                pageMarginTop = contentHeight * 0.057077624f;
                pageHeight = contentHeight - 2.f * pageMarginTop;

                // Default-dimension books use the fixed default page ratio instead of the
                // dimension model.
                pageWidth = pageHeight / LayoutConstants.DEFAULT_PAGE_RATIO;
                pageBgTop = pageMarginTop - pageHeight / 400 * 9;

                if (show_delete_bar) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) deleteBar
                            .getLayoutParams();

                    AppLogger.d(TAG, "updateLayoutValues--->height of content_height = (" + contentHeight + ")");
                    AppLogger.d(TAG, "updateLayoutValues--->height of page_height = (" + pageHeight + ")");
                    AppLogger.d(TAG, "updateLayoutValues--->height of margin_top = (" + pageMarginTop + ")");
                    AppLogger.d(TAG, "updateLayoutValues--->top margin = (" + (int) contentHeight + ")");

                    params.setMargins(0, (int) (contentHeight + 3), 0, 0);
                    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    deleteBar.setLayoutParams(params);
                }
            } else {
                contentHeight = rootHeight - menuheight;

                pageWidth = rootWidth - (contentHeight * 20 / 438) * 2;
                pageHeight = pageWidth * LayoutConstants.DEFAULT_PAGE_RATIO;
                pageMarginTop = contentHeight * 0.054421768f;
                pageBgTop = pageMarginTop - pageHeight / 400 * 6;

                float nheight_remove_page = (removePageHeight);
                if (!show_delete_bar) {
                    nheight_remove_page = 0.f;
                }
                if (show_delete_bar && (removePageHeight > 0)) {
                    float add_height = 0.f;
                    if (pageIndex == 0) {
                        // Index 0 measures the spread with page width minus 2 px and adds a small
                        // offset that scales with page width over 534.
                        float scale_16_9 = (pageWidth - 2.f) / (float) ArrangePageAdapter.SPREAD_INNER_WIDTH;
                        add_height = (int) (ArrangePageAdapter.SPREAD_HEIGHT * scale_16_9) + (DeviceUtils.mathRound2Int(pageBgTop - ArrangePageAdapter.REAR_TOP_OFFSET * scale_16_9) + (int) (6 * (pageWidth / 534.f)));
                    } else {
                        add_height = (int) (pageHeight * 1.0425f) + DeviceUtils.mathRound2Int(pageBgTop);
                    }
                    double total_add_page = (double) (rootHeight - add_height - menuheight - nheight_remove_page);
                    double center_add = total_add_page / 2;

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) deleteBar
                            .getLayoutParams();

                    AppLogger.d(TAG, "updateLayoutValues--->top margin of delete page = (" + (int) add_height + ")");
                    AppLogger.d(TAG, "updateLayoutValues--->center_add of delete page = (" + (int) center_add + ")");
                    AppLogger.d(TAG, "updateLayoutValues--->nheight_remove_page = (" + (int) nheight_remove_page + ")");

                    if (nheight_remove_page == 0) {
                        center_add = 0;
                    }
                    params.setMargins(0,
                            (int) (add_height + center_add), 0, 0);
                    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    deleteBar.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Creates the background image the first time, picks the drawable by page type, and sizes it:
     * covers and index 0 as a spread around the page, inner pages slightly larger than the page.
     * The view is added to its container once and only re-laid out afterwards.
     */
    private ImageView updateBackgroundView(ImageView bg, FrameLayout container, int index) {

        if (bg == null) {
            bg = new ImageView(getContext());
        }

        final PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        // Neighbour indexes can be -1; when getPage yields null the inner-page drawable is used.
        WDPage page = book.getPage(index);

        boolean isDefaultDimension = DimensionHelper.getInstance().isDefaultDimensionVersion(PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion());
        // Non-default dimensions load drawables by name for the page width and size them with
        // fixed padding around the page.
        if (!isDefaultDimension) {

            DimensionHelper.getInstance().updateBGValue((int) pageWidth, null);
            float contentAspectRatio = getPageAspectRatio(book.getDimensionVersion());

            bg.setScaleType(ImageView.ScaleType.FIT_XY);
            if (page != null && page.getPageType() == PageType.CoverFront) {
                bg.setImageResource(DimensionHelper.getInstance().getDrawableID(getContext(),
                        "page_cover_front_bg", (int) pageWidth));
            } else if (page != null && page.getPageType() == PageType.CoverRear) {
                bg.setImageResource(DimensionHelper.getInstance().getDrawableID(getContext(),
                        "page_cover_rear_bg", (int) pageWidth));
            } else {
                bg.setImageResource(DimensionHelper.getInstance().getDrawableID(getContext(),
                        "page_edit_bg", (int) pageWidth));
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DeviceUtils.mathRound2Int(pageWidth), FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // Covers and index 0 get the wider spread background with rear-cover offsets; inner
            // pages get tip margins on each side.
            if (index == 0 || (page != null && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear))) {
                lp.width = (int) (pageWidth + ArrangePageAdapter.REAR_WIDTH_EXTRA + ArrangePageAdapter.REAR_RIGHT_OFFSET);
                lp.height = (int) (pageWidth * contentAspectRatio + ArrangePageAdapter.REAR_TOP_OFFSET + ArrangePageAdapter.REAR_BOTTOM_GAP);
                lp.topMargin = DeviceUtils.mathRound2Int(pageMarginTop - ArrangePageAdapter.REAR_TOP_OFFSET);
                lp.leftMargin = (int) ((rootWidth - pageWidth) / 2.f - ArrangePageAdapter.REAR_WIDTH_EXTRA);
            } else {
                lp.width = (int) (pageWidth + ArrangePageAdapter.TIP_MARGIN_LEFT + ArrangePageAdapter.TIP_MARGIN_RIGHT);
                lp.height = (int) (pageWidth * contentAspectRatio + ArrangePageAdapter.TIP_MARGIN_TOP + ArrangePageAdapter.TIP_MARGIN_BOTTOM);
                lp.topMargin = DeviceUtils.mathRound2Int(pageMarginTop - ArrangePageAdapter.TIP_MARGIN_TOP);
                lp.leftMargin = (int) ((rootWidth - pageWidth) / 2.f - ArrangePageAdapter.TIP_MARGIN_LEFT);
            }

            if (bg.getParent() == null) {
                container.addView(bg, lp);
            } else {
                try {
                    container.updateViewLayout(bg, lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AppLogger.d(TAG, "updateBackgroundView: rootview_width = " + rootWidth + "  page_width = " + pageWidth + "  leftMargin = " + lp.leftMargin + " layoutParam.width = " + lp.width);

        } else {
            if (page != null && page.getPageType() == PageType.CoverFront) {
                bg.setImageResource(R.drawable.page_cover_front_bg);
            } else if (page != null && page.getPageType() == PageType.CoverRear) {
                bg.setImageResource(R.drawable.page_cover_rear_bg);
            } else {
                bg.setImageResource(R.drawable.page_edit_bg);
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DeviceUtils.mathRound2Int(pageWidth), FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            if (index == 0 || (page != null && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear))) {
                float scale = (pageWidth - 2) / (float) ArrangePageAdapter.SPREAD_INNER_WIDTH;
                float scale_16_9 = pageWidth / 534.f;
                lp.width = (int) (ArrangePageAdapter.SPREAD_WIDTH * scale);
                lp.height = (int) (ArrangePageAdapter.SPREAD_HEIGHT * scale);
                lp.topMargin = DeviceUtils.mathRound2Int(pageBgTop - ArrangePageAdapter.REAR_TOP_OFFSET * scale) + (int) (6 * scale_16_9);
                lp.leftMargin = (int) ((rootWidth - pageWidth) / 2.f - ArrangePageAdapter.REAR_WIDTH_EXTRA * scale);
            } else {
                // Example: page width 900 gives a background 926 wide, placed at (1080 − 926)/2 =
                // 77 in a 1080 px root.
                lp.width = (int) (pageWidth * 1.0299625f);
                lp.height = (int) (pageHeight * 1.0425f);
                lp.topMargin = DeviceUtils.mathRound2Int(pageBgTop);
                lp.leftMargin = (int) ((rootWidth - lp.width) / 2.f);
            }

            if (bg.getParent() == null) {
                container.addView(bg, lp);
            } else {
                try {
                    container.updateViewLayout(bg, lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AppLogger.d(TAG, "updateBackgroundView: rootview_width = " + rootWidth + "  page_width = " + pageWidth + "  leftMargin = " + lp.leftMargin + " layoutParam.width = " + lp.width);
        }

        return bg;
    }


    /**
     * The result is always the currentPageIndex field.
     */
    public int getCurPageIndex() {
        if (currentPageView != null) {
            currentPageView.getPageIndex();
        }
        return currentPageIndex;
    }

    // start draw page
    private void drawPages() {
        int oldIndex = getCurPageIndex();
        if (currentPageIndex != oldIndex) {
            currentPageView = null;
            oldIndex = currentPageIndex;
        }
        FrameLayout bgContainer = (FrameLayout) rootView.findViewById(R.id.all_page_container);
        alphaBgContainer = (FrameLayout) bgContainer.findViewById(R.id.bg_left_container);
        betaBgContainer = (FrameLayout) bgContainer.findViewById(R.id.bg_center_container);
        gammaBgContainer = (FrameLayout) bgContainer.findViewById(R.id.bg_right_container);

        alphaPageContainer = (FrameLayout) rootView.findViewById(R.id.pageview_left_container);
        betaPageContainer = (FrameLayout) rootView.findViewById(R.id.pageview_center_container);
        gammaPageContainer = (FrameLayout) rootView.findViewById(R.id.pageview_right_container);

        // initType true keeps existing tags, so containers stay in their cycle positions after a
        // swipe.
        layoutPageViews(oldIndex, true, false);

        betaPageContainer.postDelayed(new Runnable() {
            private int counter = 0;

            @Override
            public void run() {
                updateControlVisibility();

                if (currentPageView != null && (currentPageView.getPageType() == PageType.CoverFront || currentPageView.getPageType() == PageType.Page) && currentPageView.getWDPage().getLayoutTemplate().isTextOnlyTemplate() && (Integer) betaBgContainer.getTag() == 1) {
                    updateBgContainerLocation(alphaBgContainer, (int) (rootWidth * -1f));
                    updateBgContainerLocation(betaBgContainer, 0);
                    updateBgContainerLocation(gammaBgContainer, (int) rootWidth);
                }
            }
        }, 0);
    }

    /**
     * Positions containers either from their tags (initial) or by shifting every tag one step
     * after a swipe, then draws backgrounds and page views for the previous, current and next
     * index. The container tagged 1 is the centre one, and the view built in it becomes
     * currentPageView.
     */
    private void layoutPageViews(int oldIndex, boolean initType, boolean isNext) {
        if (initType) {
            setBgContainerInitialPosition(alphaBgContainer, 0);
            setBgContainerInitialPosition(betaBgContainer, 1);
            setBgContainerInitialPosition(gammaBgContainer, 2);
        } else {
            updateBgContainerIndex(alphaBgContainer, isNext);
            updateBgContainerIndex(betaBgContainer, isNext);
            updateBgContainerIndex(gammaBgContainer, isNext);
        }

        // UPDATE VIEW LAYOUT
        positionPageContainer(alphaPageContainer);
        positionPageContainer(betaPageContainer);
        positionPageContainer(gammaPageContainer);

        // BACKGROUND (BG) OF EACH PAGE
        alphaBgView = updateBackgroundView(alphaBgView, alphaBgContainer,
                getCycleIndexForLayout(oldIndex, alphaBgContainer));
        gammaBgView = updateBackgroundView(gammaBgView, gammaBgContainer,
                getCycleIndexForLayout(oldIndex, gammaBgContainer));
        betaBgView = updateBackgroundView(betaBgView, betaBgContainer,
                getCycleIndexForLayout(oldIndex, betaBgContainer));

        // UPDATE PHOTO, CAPTION, AND DECORATION OF EACH PAGE
        if ((Integer) alphaBgContainer.getTag() == 1) {//center
            currentPageView = updatePageView(alphaPageView, alphaPageContainer,
                    getCycleIndexForLayout(oldIndex, alphaBgContainer), alphaBgView, alphaBgContainer, initType);
            updatePageView(currentPageView, betaPageContainer,
                    getCycleIndexForLayout(oldIndex, betaBgContainer), betaBgView, betaBgContainer, initType);
            updatePageView(gammaPageView, gammaPageContainer,
                    getCycleIndexForLayout(oldIndex, gammaBgContainer), gammaBgView, gammaBgContainer, initType);
        } else if ((Integer) betaBgContainer.getTag() == 1) {//center
            updatePageView(alphaPageView, alphaPageContainer,
                    getCycleIndexForLayout(oldIndex, alphaBgContainer), alphaBgView, alphaBgContainer, initType);
            currentPageView = updatePageView(currentPageView, betaPageContainer,
                    getCycleIndexForLayout(oldIndex, betaBgContainer), betaBgView, betaBgContainer, initType);
            updatePageView(gammaPageView, gammaPageContainer,
                    getCycleIndexForLayout(oldIndex, gammaBgContainer), gammaBgView, gammaBgContainer, initType);
        } else if ((Integer) gammaBgContainer.getTag() == 1) {//center
            updatePageView(alphaPageView, alphaPageContainer,
                    getCycleIndexForLayout(oldIndex, alphaBgContainer), alphaBgView, alphaBgContainer, initType);
            updatePageView(currentPageView, betaPageContainer,
                    getCycleIndexForLayout(oldIndex, betaBgContainer), betaBgView, betaBgContainer, initType);
            currentPageView = updatePageView(gammaPageView, gammaPageContainer,
                    getCycleIndexForLayout(oldIndex, gammaBgContainer), gammaBgView, gammaBgContainer, initType);
        }

        // On an initial layout the centred page starts in crop-orientation mode with touch modes
        // on.
        if (initType) {
            if (currentPageView != null) {
                currentPageView.enterCropOrientationMode();
                applyTouchModes(true);
            }
        }

        if (forceReloadPage) {
            forceReloadPage = false;
        }

        // Runs after the centre view is known so the snapshot and listeners belong to it.
        updatePageViewListeners();

        if (!editPhotoMode) {
            applyTouchModes(true);
        }

        updateEditMenuState();
    }

    /**
     * Takes a new page snapshot when there is none or the centred page changed since the last one,
     * then attaches the gesture listener (unless skipped) and a new PhotoBookPageListener.
     */
    private void updatePageViewListeners() {

        if (currentPageView == null) {
            AppLogger.e(TAG, "updatePageViewDataAndListener: m_pageview == null");
            return;
        }

        if (originalPage == null) {
            prepareOriginalPageData();
        } else if (currentPageView.getPageIndex() != this.snapshotPageIndex) {
            prepareOriginalPageData();
        }

        if (!skipGestureListener) {
            currentPageView.addGestureListener(true);
        }

        currentPageView.setPhotoBookListener(new PhotoBookPageListener());
    }

    /**
     * Cleared tags make the next initial layout fall back to slots 0, 1 and 2 for the three
     * containers.
     */
    public void resetSwipeView() {
        alphaBgContainer.setTag(null);
        betaBgContainer.setTag(null);
        gammaBgContainer.setTag(null);
        currentPageView = null;
        alphaBgView = null;
        betaBgView = null;
        gammaBgView = null;
    }

    /**
     * Moves a slot tag one step with wrap-around over three slots. Example: tag 2 forward gives 3
     * % 3 = 0; tag 0 backward gives −1 + 3 = 2.
     */
    private int getAdjacentCycleIndex(int oldIndex, boolean isnext) {
        if (isnext) {
            int index = oldIndex + 1;
            while (index < 0) index += 3;
            return index % 3;
        } else {
            int index = oldIndex - 1;
            while (index < 0) index += 3;
            return index % 3;
        }
    }

    /**
     * Maps a container's slot (−1 left, 0 centre, 1 right, through pageCycle) to a page index: the
     * centre shows oldIndex and the sides the previous or next page from getSwipePageIndex.
     */
    private int getCycleIndexForLayout(int oldIndex, FrameLayout bgContainer) {
        if (pageCycle[(Integer) bgContainer.getTag()] == 0) {
            return oldIndex;
        } else {
            boolean prev = (pageCycle[(Integer) bgContainer.getTag()] == -1);
            return getSwipePageIndex(prev, oldIndex);
        }
    }

    /**
     * Returns the index a swipe lands on, or −1 at either end. Index 0 and index 2 jump over 1 in
     * both directions, and the step to or from the last index skips 2 or 3 depending on whether
     * the add-page index is odd. Example: 24 pages with add-page index 22 move 21 → 23 forward and
     * 23 → 21 back.
     */
    private int getSwipePageIndex(boolean prev, int oldIndex) {
        if (prev) {
            if (oldIndex <= 0) {
                AppLogger.e(TAG, "swipePreviousPage--->index<=0");
                return -1;
            } else if (oldIndex == pageManager.getPageCount() - 1) {
                // last inner page
                return ((PhotoBookManager.getInstance().getCurrentPhotoBook().getPageAddPageIndex() % 2 == 1) ? oldIndex - 3
                        : oldIndex - 2);
            } else if (oldIndex == 2) {
                return oldIndex - 2;
            }

            return (oldIndex - 1);
        } else {
            if (oldIndex >= pageManager.getPageCount() - 1) {
                AppLogger.e(TAG, "swipeNextPage--->index>maxcount");
                return -1;
            } else if (oldIndex == PhotoBookManager.getInstance()
                    .getCurrentPhotoBook().getPageAddPageIndex() - 1) {
                // last inner page
                return ((PhotoBookManager.getInstance().getCurrentPhotoBook().getPageAddPageIndex() % 2 == 1) ? oldIndex + 3
                        : oldIndex + 2);
            } else if (oldIndex == 0) {
                return oldIndex + 2;
            }

            return (oldIndex + 1);
        }
    }

    /**
     * Each page container is centred horizontally; its top follows the page margin for non-default
     * dimensions and the background top for the default one.
     */
    private void positionPageContainer(FrameLayout pageContainer) {

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        lp.leftMargin = (int) ((rootWidth - pageWidth) / 2.f);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        boolean isDefaultDimension = DimensionHelper.getInstance().isDefaultDimensionVersion(PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion());
        if (!isDefaultDimension) {
            lp.topMargin = DeviceUtils.mathRound2Int(pageMarginTop);
        } else {
            lp.topMargin = DeviceUtils.mathRound2Int(pageBgTop);
        }

        pageContainer.setLayoutParams(lp);
    }

    /**
     * Places the navigation controls for the orientation, then hides or shows them by mode, page
     * position and photo-edit state. In landscape the button row spans the page plus 50 dp each
     * side and is centred on the page; in portrait the direction text is placed in a posted
     * runnable so the measured height is known.
     */
    private void updateControlVisibility() {
        int control_height = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeightDip);
        if (mFragmentObject != null) {
            control_height = mFragmentObject.getEditMenuHeight();
        }
        if (landscape) {
            int margin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 50);
            int parentMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30);
            int totalWidth = (int) (margin * 2 + pageWidth);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(totalWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            int pageContainerTopMargin = (int) (pageMarginTop + (pageHeight / 2) - parentMargin / 2f);
            params.setMargins((int) ((rootWidth - totalWidth) / 2f), pageContainerTopMargin,
                    0, 0);
            imageViewContainer.setLayoutParams(params);
            directionTextLayout.setVisibility(View.GONE);
            imageViewContainer.setVisibility(View.VISIBLE);

        } else {
            final int menuheight = control_height;
            imageViewContainer.post(new Runnable() {

                @Override
                public void run() {
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.TOP | Gravity.CENTER;
                    // Space left under the page: root height minus the container, menu, top margin
                    // and scaled page height; the text goes halfway through it, less 10 dp.
                    int height_rest = (int) (rootHeight - imageViewContainer.getMeasuredHeight() - menuheight - pageMarginTop
                            - (int) (pageHeight * 1.0299625f));
                    int center_rest = height_rest / 2
                            - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20) / 2;
                    int pageContainerHeight = (int) (pageHeight * 1.0299625f);
                    int top_pos = center_rest
                            + (int) (pageContainerHeight + pageMarginTop);

                    // In photo-edit mode a multi-slot page moves the text up another 20 dp.
                    if (actionType == 4 && currentPageView != null) {
                        if (currentPageView.isMultiPhotoSlot()) {
                            top_pos -= DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
                        }
                    }

                    setTextViewVisibility();
                    params.setMargins(0, top_pos, 0, 0);
                    directionTextLayout.setLayoutParams(params);
                    imageViewContainer.setVisibility(View.GONE);
                }
            });
        }
        setImageViewContainerVisibility();
        setTextViewVisibility();
        TextView txtSwipe = (TextView) rootView.findViewById(R.id.swipe_txt);
        TextView txtEasyEdit1 = (TextView) rootView.findViewById(R.id.easy_edit_txt1);
        TextView txtEasyEdit2 = (TextView) rootView.findViewById(R.id.easy_edit_txt2);
        // Modes 1 and 2 hide both control groups; mode 4 shows only the easy-edit hints in
        // portrait, both hints for multi-slot pages and the second alone otherwise.
        if (actionType == 1 || actionType == 2) {
            if (imageViewContainer != null && directionTextLayout != null) {
                imageViewContainer.setVisibility(View.GONE);
                directionTextLayout.setVisibility(View.GONE);
            }
        } else if (actionType == 4) {
            if (imageViewContainer != null && directionTextLayout != null) {
                imageViewContainer.setVisibility(View.GONE);
                directionTextLayout.setVisibility(landscape ? View.GONE : View.VISIBLE);
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
                txtSwipe.setVisibility(View.GONE);
                boolean isMultiPhotoLayout = (currentPageView != null && currentPageView.isMultiPhotoSlot());
                if (isMultiPhotoLayout) {
                    txtEasyEdit1.setVisibility(View.VISIBLE);
                    txtEasyEdit2.setVisibility(View.VISIBLE);
                } else if (currentPageView != null && !currentPageView.isMultiPhotoSlot()) {
                    txtEasyEdit1.setVisibility(View.GONE);
                    txtEasyEdit2.setVisibility(View.VISIBLE);
                }
            }
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
            txtSwipe.setVisibility(View.VISIBLE);
            txtEasyEdit1.setVisibility(View.GONE);
            txtEasyEdit2.setVisibility(View.GONE);
        }

        imageViewContainer.bringToFront();
        imageViewContainer.requestLayout();
        imageViewContainer.invalidate();

        if (coverColorMode) {
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
        } else {
            // At index 0 or below there is no previous page; above the blank-inclusive page count
            // minus 4 there is no next page.
            if (currentPageIndex <= 0) {
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                if (landscape) {
                    nextButton.setVisibility(View.VISIBLE);
                    previousButton.setVisibility(View.GONE);
                }
            } else if (currentPageIndex > pageManager.getPageCountWithBlankPage() - 4) {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
                if (landscape) {
                    nextButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.VISIBLE);
                }
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                if (landscape) {
                    nextButton.setVisibility(View.VISIBLE);
                    previousButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Photo editing hides the arrows whatever the page position.
        if (editPhotoMode) {
            imageViewContainer.setVisibility(View.GONE);
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Touch, photo edit and double tap are always on; long press is on for inner pages and both
     * covers, and swipe only for inner pages, both off when en is false.
     */
    private void applyTouchModes(boolean en) {
        if (currentPageView != null) {
            boolean longpress_all = ((currentPageView.getPageType() == PageType.Page)
                    || (currentPageView.getPageType() == PageType.CoverFront) || (currentPageView
                    .getPageType() == PageType.CoverRear));
            // 开启/关闭长按手势
            if (!en) {
                longpress_all = false;
            }

            boolean swipe = ((currentPageView.getPageType() == PageType.Page));
            if (!en) {
                swipe = false;
            }

            currentPageView.enableTouch(true);
            currentPageView.enablePhotoEdit(true);
            currentPageView.enableDoubleTap(true);

            currentPageView.enableLongTap(longpress_all);

            currentPageView.enableSwipe(swipe);
        }
    }

    /**
     * Builds six enable flags indexed by WDEditMenuView's index constants, starting all on and
     * turning entries off by page type, page content and template; delete mode turns all six off.
     */
    private void updateEditMenuState() {
        if ((currentPageView == null) || (currentPageView.getWDPage() == null)) {
            AppLogger.e(TAG, "updateMenu--->m_pageview==null || m_pageview.getWDPage()==null");
            return;
        }

        final LayoutTemplate template = currentPageView.getWDPage().getLayoutTemplate();

        boolean[] sAllup = new boolean[]{true, true, true, true, true, true};
        // On a front cover, delete and crop need a photo or caption and a template that is not
        // text-only, caption needs template support, enlarge needs a background that is not fixed,
        // and shape is always off.
        if (currentPageView.getPageType() == PageType.CoverFront) {
            //delete
            if (!currentPageView.getWDPage().hasPhotoOrCaptionAdded() || template == null || template.isTextOnlyTemplate()) {
                sAllup[WDEditMenuView.deleteIndex] = false;
            }
            //caption
            if (template != null && !template.isSupportCaptionMode()) {
                sAllup[WDEditMenuView.captionIndex] = false;
            }
            //enlarge
            if (currentPageView.getWDPage().isBgFixed() || (template != null && template.isBgMenuDisable())) {
                sAllup[WDEditMenuView.enlargeIndex] = false;
            }
            //crop
            if (!currentPageView.getWDPage().hasPhotoOrCaptionAdded() || (template != null && template.isTextOnlyTemplate())) {
                sAllup[WDEditMenuView.cropIndex] = false;
            }
            //mask shape
            sAllup[WDEditMenuView.shapeIndex] = false;
        } else if (currentPageView.getPageType() == PageType.CoverRear) {
            //delete
            if (!currentPageView.getWDPage().hasPhotoOrCaptionAdded() || template == null || template.isTextOnlyTemplate()) {
                sAllup[WDEditMenuView.deleteIndex] = false;
            }
            //enlarge
            if (currentPageView.getWDPage().isBgFixed() || (template != null && template.isBgMenuDisable())) {
                sAllup[WDEditMenuView.enlargeIndex] = false;
            }
            //crop
            if (!currentPageView.getWDPage().hasPhotoOrCaptionAdded() || (template != null && template.isTextOnlyTemplate())) {
                sAllup[WDEditMenuView.cropIndex] = false;
            }
            //mask shape
            sAllup[WDEditMenuView.shapeIndex] = false;
        } else {
            // Inner pages with content can change shape only with a single-slot template; empty
            // inner pages lose crop, enlarge, caption and shape.
            if (currentPageView.getWDPage().hasPhotoOrCaptionAdded()) {
                //enlarge
                if (template != null && (!template.isSupportEnlargeMode() || !template.isSupportShrinkMode())) {
                    sAllup[WDEditMenuView.enlargeIndex] = false;
                }
                //caption
                if (template != null && !template.isSupportCaptionMode()) {
                    sAllup[WDEditMenuView.captionIndex] = false;
                }
                //crop
                if (template != null && template.isTextOnlyTemplate()) {
                    sAllup[WDEditMenuView.deleteIndex] = false;
                    sAllup[WDEditMenuView.cropIndex] = false;
                }

                PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
                // In a social book without meta captions, social templates lose the caption entry.
                if (book != null && book.isSocialBook() && !book.isSocialMetaCaption()) {
                    // 隐藏文字编辑按钮
                	if (template.isSocialTemplate()) {
                        sAllup[WDEditMenuView.captionIndex] = false;
                	}
                }

                //mask shape
                sAllup[WDEditMenuView.shapeIndex] = (template != null && (template.getSlotCount() == 1));
            } else {
                sAllup[WDEditMenuView.cropIndex] = false;
                sAllup[WDEditMenuView.enlargeIndex] = false;
                sAllup[WDEditMenuView.captionIndex] = false;

                // An empty page cannot be deleted when the book is at the minimum page count or is
                // a self-service book.
                if (PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() == DeveloperPreferences.pageMinNum()) {
                    sAllup[WDEditMenuView.deleteIndex] = false;
                }

                PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
                if (book != null && book.isSelfServiceBook()) {
                    sAllup[WDEditMenuView.deleteIndex] = false;
                }
                //mask shape
                sAllup[WDEditMenuView.shapeIndex] = false;
            }
        }

        if (deleteMode) {
            sAllup = new boolean[]{false, false, false, false, false, false};
        }

        if (mFragmentObject != null) {
            mFragmentObject.updateEditMenu(currentPageView.getWDPage(), sAllup);
        }
    }

    /**
     * Ignored during a photo swap or when the swipe would leave the book. Otherwise it updates the
     * title and arrows for the new index at once, drops the page-view references so new ones get
     * built, slides all three containers by one root width over 350 ms, and lays them out again
     * when the animation ends.
     */
    private void swipePage(boolean prev) {

        if (currentPageView == null) {
            AppLogger.e(TAG, "swipePage: pageview == null");
            return;
        }

        if (currentPageView.isSwapPhoto()) {
            return;
        }

        int index = currentPageView.getPageIndex();

        currentPageIndex = index;

        currentPageIndex = getSwipePageIndex(prev, index);

        // getSwipePageIndex returns −1 at either end, and the index is put back.
        if (currentPageIndex < 0) {
            currentPageIndex = index;
            return;
        }

        mContext.setTitle(pageManager.getEditPageTitleByIndex(currentPageIndex));

        if (currentPageIndex <= 0) {
            if (!landscape) {
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
            } else {
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            }
        } else if (currentPageIndex <= pageManager.getPageCountWithBlankPage() - 4) {
            if (!landscape) {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
            } else {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (!landscape) {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
            } else {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
            }
        }

        currentPageView = null;
        alphaPageView = null;
        sparePageView = null;
        gammaPageView = null;

        ValueAnimator animator;
        if (prev) {
            // Going back slides everything right by the root width; going forward slides it left.
            animator = ValueAnimator.ofInt(0, (int) rootWidth);
        } else {
            animator = ValueAnimator.ofInt(0, -(int) rootWidth);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animation.getAnimatedValue();
                // Each container's left margin is its slot offset times root width plus the
                // animated offset. Example with width 1080: the left container goes from −1080 to
                // 0 during a backward swipe.
                updateBgContainerLocation(alphaBgContainer,
                        ((Integer) animation.getAnimatedValue()));
                updateBgContainerLocation(betaBgContainer,
                        ((Integer) animation.getAnimatedValue()));
                updateBgContainerLocation(gammaBgContainer,
                        ((Integer) animation.getAnimatedValue()));
            }
        });
        animator.setDuration(350);

        // swipePage's prev value is passed on as isNext, so a backward swipe adds 1 to every slot
        // tag.
        final boolean isNext = prev;
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(final Animator animation) {
                AppLogger.d(TAG, "onAnimationStart: alphaTag = " + alphaBgContainer.getTag() + "  betaTag = " + betaBgContainer.getTag() + " gammaTag = " + gammaBgContainer.getTag());
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {

            }

            @Override
            public void onAnimationEnd(final Animator animation) {

                AppLogger.d(TAG, "onAnimationEnd: alphaTag = " + alphaBgContainer.getTag() + "  betaTag = " + betaBgContainer.getTag() + " gammaTag = " + gammaBgContainer.getTag());
                // Shifting the tags puts each container at the position it slid to. Example after
                // a backward swipe: the old centre becomes slot 2 at +width, the old left becomes
                // centre at 0, and the old right wraps to −width.
                layoutPageViews(currentPageIndex, false, isNext);
                if (currentPageView != null) {
                    currentPageView.enterCropOrientationMode();
                    applyTouchModes(true);
                }
                if (mFragmentObject != null) {
                    // The host learns the new index only after the new page views exist.
                    mFragmentObject.setCurrentPageIndex(currentPageIndex);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        animator.start();
    }

    /**
     * The first call uses identifier as the slot; once a container has a tag, its tag keeps
     * deciding its slot and margin.
     */
    private void setBgContainerInitialPosition(FrameLayout bgContainer,
                                               int identifier) {
        int[] location = new int[3];
        location[0] = (int) -rootWidth;
        location[1] = 0;
        location[2] = (int) rootWidth;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bgContainer
                .getLayoutParams();
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = location[bgContainer.getTag() == null ? identifier
                : (Integer) bgContainer.getTag()];
        bgContainer.setLayoutParams(lp);
        bgContainer.setTag(bgContainer.getTag() != null ? (Integer) bgContainer
                .getTag() : Integer.valueOf(identifier));
    }

    /**
     * Moves the container to the next or previous slot and sets its margin to −width, 0 or +width
     * for the new slot.
     */
    private void updateBgContainerIndex(FrameLayout bgContainer, boolean isNext) {
        int[] location = new int[3];
        location[0] = (int) -rootWidth;
        location[1] = 0;
        location[2] = (int) rootWidth;

        int cycleIndex = getAdjacentCycleIndex(
                (Integer) bgContainer.getTag(), isNext);
        AppLogger.d(TAG, "setBgContainerParam: bgContainer.getTag() == " + bgContainer.getTag() + " updated Index == " + cycleIndex);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bgContainer
                .getLayoutParams();
        lp.leftMargin = location[cycleIndex];
        bgContainer.setLayoutParams(lp);
        bgContainer.setTag(Integer.valueOf(cycleIndex));
    }

    /**
     * Errors here, such as a container without a tag, are logged and reported rather than thrown
     * from the animation.
     */
    private void updateBgContainerLocation(FrameLayout bgContainer, int offset) {
        try {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bgContainer
                    .getLayoutParams();
            lp.leftMargin = (int) (pageCycle[(Integer) bgContainer
                    .getTag()] * rootWidth + offset);
            AppLogger.d(TAG, "updateBgContainerLocation: bgContainer updated location " + bgContainer.getTag() + "  == " + lp.leftMargin);
            bgContainer.setLayoutParams(lp);
        } catch (Exception ex) {
            ex.printStackTrace();
            PhotobookLogger.sendExceptionToGA(ex);
        }
    }

    /**
     * Returns null for index −1. The centre container reuses its existing page view unless
     * forceReloadPage is set, only resizing it; every other case builds a new view through
     * PhotoBookPageHelper and replaces the container's children.
     */
    private WDPageView updatePageView(WDPageView curPageView,
                                      FrameLayout pageContainer, final int index, ImageView bg,
                                      FrameLayout bgContainer, final boolean isInitOrReset) {
        WDPageView tmpWDPageView = null;

        if (index == -1) {
            return null;
        }

        PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        WDPage page = null;
        if(photobook != null){
            page = photobook.getPage(index);
        }
        final boolean isCoverPage = (page != null && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear));
        // Only the centre slot reuses its view, so side pages are rebuilt after each swipe.
        if (((Integer) bgContainer.getTag()).intValue() == 1 && pageContainer.getChildAt(0) != null && !forceReloadPage) {
            tmpWDPageView = (WDPageView) pageContainer.getChildAt(0);
            tmpWDPageView.refreshSizeChanged((int) pageWidth, (int) pageHeight,
                    new WDPageView.ImageLoadListener() {

                        @Override
                        public void onPageLoadingComplete(WDPageView pageview) {
                            // Both paths report page load completion so the front-cover thumbnail
                            // can be uploaded once.
                            uploadCoverThumbnailOnce(index, isInitOrReset, pageview);
                            AppLogger.d(TAG, "onImageLoadingComplete: view = " + pageview + " index = " + index);
                        }

                        @Override
                        public void onImageLoadingComplete(Bitmap bitmap,
                                                           WDPageView pageview, PhotoSlot slot) {

                        }

                        @Override
                        public void onImageLoadingFailed(WDPageView pageview, PhotoSlot slot) {

                        }

                        @Override
                        public void onImageLoadingStarted(WDPageView pageview, PhotoSlot slot) {

                        }

                    });

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    (int) pageWidth, (int) pageHeight);


            lp.gravity = Gravity.TOP | Gravity.LEFT;

            boolean isDefaultDimension = DimensionHelper.getInstance().isDefaultDimensionVersion(PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion());
            if (!isDefaultDimension) {
                lp.topMargin = 0;
            } else {
                // Default-dimension pages sit lower by 6/534 of the page width. Example: page
                // width 900 gives a 10 px top margin.
                lp.topMargin = (int) ((pageWidth / 534.f) * 6);
            }

            pageContainer.updateViewLayout(tmpWDPageView, lp);
            tmpWDPageView.bringToFront();

            tmpWDPageView.enableGrayPhotoSlotBg(isCoverPage);
        } else {
            tmpWDPageView = (WDPageView) PhotoBookPageHelper.instance().getViewByIndex(mContext,
                    index, (int) pageWidth, (int) pageHeight, new WDPageView.ImageLoadListener() {
                        @Override
                        public void onPageLoadingComplete(WDPageView pageview) {
                            uploadCoverThumbnailOnce(index, isInitOrReset, pageview);
                            AppLogger.d(TAG, "onImageLoadingComplete: view = " + pageview + " index = " + index);
                        }

                        @Override
                        public void onImageLoadingComplete(Bitmap bitmap,
                                                           WDPageView pageview, PhotoSlot slot) {

                        }

                        @Override
                        public void onImageLoadingFailed(WDPageView pageview, PhotoSlot slot) {

                        }

                        @Override
                        public void onImageLoadingStarted(WDPageView pageview, PhotoSlot slot) {

                        }
                    }, false, true, isCoverPage);
            // A failed build returns null and the container keeps its old content.
            if (tmpWDPageView == null) {
                AppLogger.e(TAG, "updatePageView--->pageView==null");

                return tmpWDPageView;
            }

            if (pageContainer.getChildCount() > 0) {
                pageContainer.removeAllViews();
            }

            boolean isDefaultDimension = DimensionHelper.getInstance().isDefaultDimensionVersion(PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion());
            if (!isDefaultDimension) {
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams((int) pageWidth, (int) pageHeight);
                containerParams.gravity = Gravity.TOP | Gravity.LEFT;
                tmpWDPageView.updateViewInEditPageMode();
                pageContainer.addView(tmpWDPageView, containerParams);
                tmpWDPageView.bringToFront();
            } else {
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams((int) pageWidth, (int) pageHeight);
                containerParams.gravity = Gravity.TOP | Gravity.LEFT;
                containerParams.topMargin = (int) ((pageWidth / 534.f) * 6);
                tmpWDPageView.updateViewInEditPageMode();
                pageContainer.addView(tmpWDPageView, containerParams);
                tmpWDPageView.bringToFront();
            }
        }
        bgContainer.bringChildToFront(pageContainer);
        // At index 0 the background image is brought to front after the page container.
        if (index == 0) {
            bgContainer.bringChildToFront(bg);
        }
        return tmpWDPageView;
    }

    /**
     * Set at the first qualifying load so the thumbnail work is scheduled at most once per
     * fragment instance.
     */
    private boolean coverThumbnailUploaded = false;

    /**
     * Only the front cover (index 0) loaded during an initial or reset layout qualifies. After 500
     * ms the view's cached bitmap is uploaded unless the book's temporary cover is already
     * uploaded, and self-service books also save it locally; the flag is set before the delay
     * runs.
     */
    private void uploadCoverThumbnailOnce(final int index, final boolean isInitOrReset, final WDPageView pageview) {
        if (index == 0 && isInitOrReset && !coverThumbnailUploaded) { // front cover init successfully

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
                    if (book != null && pageview != null) {
                        Bitmap bitmap = pageview.getCachedBmpOfView();
                        if (!book.isTempCoverUploaded()) {

                            HttpHelper.uploadCoverThumbnail(bitmap, book);
                        }
                        if (book.isSelfServiceBook()) {
                            book.saveCoverThumbnail(bitmap, book.getUUID());
                        }
                    }
                }
            }, 500);

            coverThumbnailUploaded = true;
        }
    }

    // draw page end

    float zoomPivotX = 0;// the x offset of zoom(pivot x) when preview pageview
    float zoomPivotY = 0;// the y offset of zoom(pivot y) when preview pageview
    float zoomScale = 1;// zoom scale
    float zoomTranslationY = 0;// the y offset when preview pageview

    /**
     * Resets the centre container to scale 1 at the origin. When enabled it waits for the caption
     * edit view to be laid out, then scales so the caption fills the display width and lifts the
     * page. Example: display 1080 and caption 540 give scale 2. Enabling needs currentPageView.
     */
    public void zoomPageView(boolean en_zoom) {
        zoomEnabled = en_zoom;

        zoomPivotX = 0;
        zoomPivotY = 0;
        zoomScale = 1;
        zoomTranslationY = 0;
        if (en_zoom) {
            final TextView editView = currentPageView.getDefaultOneCaptionEditView();
            if (editView == null) {
                AppLogger.e(TAG, "zoomPageView--->editView==null");
                return;
            }

            if (getActivity() == null) {
                AppLogger.e(TAG, "zoomPageView:  activity == null");
                return;
            }

            final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

            final int dest_width = wm.getDefaultDisplay().getWidth();

            editView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so the zoom is computed once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        editView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    } else {
                        editView.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }

                    final float edit_width = editView.getWidth();
                    final float edit_height = editView.getHeight();
                    if (Float.compare(edit_width, 0) == 0) {
                        AppLogger.e(TAG, "zoomPageView--->edit_width==0");
                    } else {
                        zoomScale = dest_width / edit_width;
                        // Pivot x is the middle of the container and pivot y the caption's centre,
                        // so the caption grows in place before the upward shift.
                        zoomPivotX = betaPageContainer.getWidth() / 2;

                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editView
                                .getLayoutParams();
                        zoomPivotY = edit_height / 2.f + lp.topMargin;

                        // Landscape moves up 160 dp less half the caption height; portrait moves
                        // up 80 dp.
                        zoomTranslationY = landscape ? (DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 160) * -1 + edit_height / 2) : DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80) * -1;
                    }

                    betaPageContainer.setPivotX(zoomPivotX);
                    betaPageContainer.setPivotY(zoomPivotY);
                    betaPageContainer.setScaleX(zoomScale);
                    betaPageContainer.setScaleY(zoomScale);
                    betaPageContainer.setTranslationY(zoomTranslationY);
                }
            });
        } else {
            betaPageContainer.setPivotX(zoomPivotX);
            betaPageContainer.setPivotY(zoomPivotY);
            betaPageContainer.setScaleX(zoomScale);
            betaPageContainer.setScaleY(zoomScale);
            betaPageContainer.setTranslationY(zoomTranslationY);
        }
    }

    @Override
    public void onLayoutChanged(LayoutTemplate template) {

        // Broadcasts the edit, applies the template to the view and saves the page.
        if (currentPageView != null) {
            PhotoBookManager.getInstance().broadcastBookEdited();
            currentPageView.changeLayout(template);

            if (currentPageView.getWDPage() != null) {
                currentPageView.getWDPage().doSave();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setRootViewOnTouchListener() {
        rootView.setOnTouchListener(rootTouchListener);
    }

    /**
     * The side buttons show only in landscape and the direction text only in portrait outside
     * delete mode.
     */
    public void setImageViewContainerVisibility() {
        if (imageViewContainer != null) {
            if (landscape) {
                imageViewContainer.setVisibility(View.VISIBLE);
            } else {
                imageViewContainer.setVisibility(View.GONE);
            }
        }
    }

    public void setTextViewVisibility() {

        if (directionTextLayout != null) {
            if (landscape) {
                directionTextLayout.setVisibility(View.GONE);
            } else {
                if (getDeleteMode()) {
                    directionTextLayout.setVisibility(View.GONE);
                } else {
                    directionTextLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Called when a sub-screen or mode starts, so navigation hints do not cover it.
     */
    private void hideTextAndImageContainers() {
        if (directionTextLayout != null) {
            directionTextLayout.setVisibility(View.GONE);
        }
        if (imageViewContainer != null) {
            imageViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a selected photo slot, a selected touch view and a photo in that slot; it sends view
     * and page sizes and the slot's bleeding to the crop editor with request 1009.
     */
    @Override
    public void onClickCrop() {
        if (currentPageView == null) {
            AppLogger.e(TAG, "onClickCrop--->m_pageview==null!");
            return;
        }

        PhotoSlot slot = currentPageView.getSelectedPhotoSlot();
        ImageTouchView selectedImageV = currentPageView.getM_gesture_imageView();
        if (slot == null) {
            AppLogger.e(TAG, "onClickCrop: selected image view == null");
            return;
        }
        WDPhoto photo = currentPageView.getWDPage().getPhoto(slot.imagePath);
        if ((selectedImageV == null) || (slot == null) || photo == null) {
            AppLogger.e(TAG, "onClickCrop: selected image view == null");
            return;
        }
        editingPhoto = photo;
        Intent mIntent = new Intent(getActivity(), WDEditEasierActivity.class);
        mIntent.putExtra("page_index", currentPageIndex);
        mIntent.putExtra("slot_name", slot.imagePath);
        mIntent.putExtra("imageview_width", selectedImageV.getWidth());
        mIntent.putExtra("imageview_height", selectedImageV.getHeight());
        mIntent.putExtra("pageview_width", currentPageView.getPageWidth());
        mIntent.putExtra("pageview_height", currentPageView.getPageHeight());
        mIntent.putExtra("photo", photo);
        mIntent.putExtra("bleeding", currentPageView.generateBleeding(slot.imagePath));
        getActivity().startActivityForResult(mIntent, 1009);
        getActivity().overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
    }

    @Override
    public void onClickBackground_Cover() {
        enterCoverColorMode(true);
        hideTextAndImageContainers();
    }

    /**
     * The resize is done first, and crop orientation and touch modes are restored in a post so
     * they act on the resized view.
     */
    @Override
    public void onClickEnlargeShrink() {
        if (currentPageView == null) {
            AppLogger.e(TAG, "onClickEnlargeShrink: m_pageview == null");
            return;
        }

        setEditDirty(true);
        currentPageView.doEnlargeShrink();

        currentPageView.post(new Runnable() {
            @Override
            public void run() {

                if (currentPageView != null) {
                    currentPageView.enterCropOrientationMode();
                    applyTouchModes(true);
                }
            }
        });
        // Resets the edit menu for the page right away, not after the post.
        mFragmentObject.resetEditMenu(currentPageView.getWDPage());
    }

    @Override
    public void onClickFont() {
        // Inner pages and front covers are switched to caption layout mode before the text editor
        // starts; the result comes back as request 1007.
        if (currentPageView == null) {
            AppLogger.e(TAG, "onClickFont: m_pageview == null");
            return;
        }
        currentPageView.getWDPage();
        // Posted so the editor starts after the current event finishes. Inner pages and the front
        // cover switch to a caption layout before the editor opens.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {

                if (getActivity() == null) {
                    AppLogger.e(TAG, "run: getActivity() == null");
                    return;
                }
                Intent mIntent = new Intent(getActivity(), WDEditTextActivity.class);
                if (currentPageView.getWDPage().getPageType() == PageType.Page || currentPageView.getWDPage().getPageType() == PageType.CoverFront) {
                    currentPageView.getWDPage().changeToCaptionLayoutMode();
                }
                mIntent.putExtra("page_index", currentPageView.getPageIndex());
                mIntent.putExtra("page_width", currentPageView.getPageWidth());
                mIntent.putExtra("page_Height", currentPageView.getPageHeight());
                mIntent.putExtra("socialcaption_comments_maxline", currentPageView.getSocialCaptionCommentsMaxLineCount());
                mIntent.putExtra("socialcaption_comments_fontsize", currentPageView.getSocialCaptionCommentsFontSize());
                // Size extras put earlier under the same key are replaced here; page_Height and
                // page_height are separate keys.
                putTextEditorSize(mIntent);
                getActivity().startActivityForResult(mIntent, 1007);
                getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
                hideTextAndImageContainers();
            }
        });
    }

    /**
     * An empty inner page opens the layout picker with changlayout false; any other page opens it
     * with true.
     */
    @Override
    public void onClickLayout() {
        if (currentPageView != null && currentPageView.getWDPage() != null
                && (currentPageView.getWDPage().isInnerPage() && !currentPageView.getWDPage().hasPhotoOrCaptionAdded())) {
            openLayoutPicker(false);
        } else {
            openLayoutPicker(true);
        }
    }

    /**
     * On covers, an empty or text-only page goes to the host's photo picker and others to cover
     * selection (1006); inner pages go to the layout picker (1003) loaded with the current page.
     * Errors are printed and swallowed.
     */
    private void openLayoutPicker(boolean click_layout) {
        if (currentPageView == null) {
            AppLogger.e(TAG, "_onClickLayout: m_pageview == null");
            return;
        }
        try {

            if (currentPageView.getPageType() == PageType.CoverFront || currentPageView.getPageType() == PageType.CoverRear) {
                if (!currentPageView.getWDPage().hasPhotoOrCaptionAdded() || currentPageView.getWDPage().getLayoutTemplate().isTextOnlyTemplate()) {
                    if (mFragmentObject != null) {
                        mFragmentObject.doPopupSelectPhotoPicker(currentPageView.getWDPage());
                    }
                } else {
                    Intent intent = new Intent(getActivity(), WDSelectCoverActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("page_index", currentPageView.getPageIndex());
                    intent.putExtra("FROM_CHANGE_LAYOUT", true);
                    getActivity().startActivityForResult(intent, 1006);
                    getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
                }

            } else {

                refreshLatestAlbum();

                PageViewProvider.instance().InitPageViewProvider(currentPageView.getWDPage(), currentPageView.getPageIndex()); // update page content provider
                Intent intent = new Intent(getActivity(), WDChangeLayoutActivity.class);
                intent.putExtra("halfscreenmode", true);
                intent.putExtra("singlemode", false);
                intent.putExtra("page_index", currentPageView.getPageIndex());
                intent.putExtra("latestAlbum", mSelectedAlbum);
                intent.putExtra("latestSource", mSelectedSource);
                intent.putExtra("changlayout", click_layout);
                getActivity().startActivityForResult(intent, 1003);
                getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
            hideTextAndImageContainers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClickDelete() {
        if (currentPageView == null) {
            AppLogger.e(TAG, "onClickDelete--->m_pageview==null!");
            return;
        }
        enterDeleteMode(true);
        hideTextAndImageContainers();
    }

    /**
     * Tags rootView with the show or hide item that matches the page state, then pops up one entry
     * over the logo anchor (social books) or the centre anchor; choosing it toggles the logo.
     */
    @Override
    public void onClickLogo() {
        if (currentPageView == null) {
            AppLogger.e(TAG, "onClickLogo--->m_pageview==null!");
            return;
        }

        final WDPage page = currentPageView.getWDPage();
        if (page == null) {
            AppLogger.e(TAG, "onClickLogo--->page==null!");
            return;
        }

        LayoutConstants.BookMenuItem menuITem;
        if (page.isLogoShown()) { //hide
            menuITem = LayoutConstants.BookMenuItem.MENU_REAR_LOGO_HIDE;
        } else { //show
            menuITem = LayoutConstants.BookMenuItem.MENU_REAR_LOGO_SHOW;
        }

        rootView.setTag(menuITem);
        View v = null;
        if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSocialBook()) {
            v = getView().findViewById(R.id.logo_anchor_view);
        } else {
            v = getView().findViewById(R.id.logo_anchor_center_view);
        }

        if (null != v) {
            PopupMenu m_popupMenu = new PopupMenu(getActivity(), v);
            m_popupMenu.setGravity(Gravity.TOP | Gravity.START);
            m_popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The click handler ignores which item was chosen and flips the page's current
                    // state.
                    currentPageView.doShowLogo(!page.isLogoShown());
                    return false;
                }
            });

            String strItem = "";
            if (LayoutConstants.BookMenuItem.MENU_REAR_LOGO_SHOW == menuITem) { //show logo
                strItem = RegionHelper.getString(R.string.TXT_MENU_SHOWLOGO);
            } else if (LayoutConstants.BookMenuItem.MENU_REAR_LOGO_HIDE == menuITem) { //hide logo
                strItem = RegionHelper.getString(R.string.TXT_MENU_HIDELOGO);
            } else if (LayoutConstants.BookMenuItem.MENU_REAR_PROFILE_SHOW == menuITem) { //show profile
                strItem = RegionHelper.getString(R.string.EDIT_PAGE_MENU_TEXT_ADDPROFILEPHOTO);
            } else if (LayoutConstants.BookMenuItem.MENU_REAR_PROFILE_HIDE == menuITem) { //hide profile
                strItem = RegionHelper.getString(R.string.EDIT_PAGE_MENU_TEXT_REMOVEPROFILEPHOTO);
            }

            m_popupMenu.getMenu().add(strItem);
            m_popupMenu.show();
        }

    }

    /**
     * Same flow as the logo, anchored over the profile anchor and toggling the profile photo.
     */
    @Override
    public void onClickProfile() {
        if (currentPageView == null) {
            AppLogger.e(TAG, "onClickProfile--->m_pageview==null!");
            return;
        }

        final WDPage page = currentPageView.getWDPage();
        if (page == null) {
            AppLogger.e(TAG, "onClickProfile--->page==null!");
            return;
        }

        LayoutConstants.BookMenuItem menuITem;
        if (page.isProfilePhotoShown()) { //hide
            menuITem = LayoutConstants.BookMenuItem.MENU_REAR_PROFILE_HIDE;
        } else { //show
            menuITem = LayoutConstants.BookMenuItem.MENU_REAR_PROFILE_SHOW;
        }
        rootView.setTag(menuITem);
        View v = getView().findViewById(R.id.profile_anchor_view);
        if (null != v) {
            PopupMenu m_popupMenu = new PopupMenu(getActivity(), v, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            m_popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    currentPageView.doShowProfile(!page.isProfilePhotoShown());
                    return false;
                }
            });


            String strItem = "";
            if (LayoutConstants.BookMenuItem.MENU_REAR_LOGO_SHOW == menuITem) { //show logo
                strItem = RegionHelper.getString(R.string.TXT_MENU_SHOWLOGO);
            } else if (LayoutConstants.BookMenuItem.MENU_REAR_LOGO_HIDE == menuITem) { //hide logo
                strItem = RegionHelper.getString(R.string.TXT_MENU_HIDELOGO);
            } else if (LayoutConstants.BookMenuItem.MENU_REAR_PROFILE_SHOW == menuITem) { //show profile
                strItem = RegionHelper.getString(R.string.EDIT_PAGE_MENU_TEXT_ADDPROFILEPHOTO);
            } else if (LayoutConstants.BookMenuItem.MENU_REAR_PROFILE_HIDE == menuITem) { //hide profile
                strItem = RegionHelper.getString(R.string.EDIT_PAGE_MENU_TEXT_REMOVEPROFILEPHOTO);
            }
            m_popupMenu.getMenu().add(strItem);
            m_popupMenu.show();
        }

    }

    /**
     * Opens shape selection for the page's index in the book; the 1006 result is applied through
     * applyIntentToPage.
     */
    @Override
    public void onClickChangeShape() {
        if (currentPageView == null) {
            return;
        }

        Intent intent = new Intent(mContext, WDSelectShapeActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("page_index", PhotoBookManager.getInstance().getCurrentPhotoBook().getPageIndex(currentPageView.getWDPage()));
        intent.putExtra("jumptoeditpage", true);
        intent.putExtra("FROM_CHANGE_LAYOUT", true);

        mContext.startActivityForResult(intent, 1006);
        mContext.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
    }

    /**
     * Entering snapshots multi-slot front covers, sets mode 5 and shows the colour menu, and a
     * down touch anywhere on the root leaves the mode. Leaving sets mode 0, swaps back to the edit
     * menu, clears the dirty flag and restores the gesture listener. Page touch is off while the
     * mode is on.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void enterCoverColorMode(boolean en) {
        coverColorMode = en;
        if (en) {
            if (currentPageView != null && currentPageView.getPageType() == PageType.CoverFront && currentPageView.isMultiPhotoSlot())
            {
                prepareOriginalPageData();
            }

            setActionType(5);
            mFragmentObject.showCoverColorMenu(true, currentPageView == null ? originalPage : currentPageView.getWDPage());

            rootView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent evt) {
                    if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                        enterCoverColorMode(false);
                    }
                    // Returning false leaves the touch unconsumed after the mode is closed.
                    return false;
                }
            });
        } else {
            setActionType(0);
            if (mFragmentObject != null) {
                mFragmentObject.showCoverColorMenu(false, currentPageView == null ? originalPage : currentPageView.getWDPage());
                if (currentPageView != null) {
                    mFragmentObject.showEditMenu(true, currentPageView.getWDPage());
                }
                mFragmentObject.setDirty(false);
            }

            if (rootView != null) {
                rootView.setOnTouchListener(rootTouchListener);
            }

            if (currentPageView != null) {
                currentPageView.invalidate();
            }
        }

        applyTouchModes(!en);
        if (currentPageView != null) {
            currentPageView.enableTouch(!en);
        }
    }

    /**
     * Cover-colour mode is closed first, and the call is ignored in delete mode. Entering sets
     * mode 4, turns off root gestures so flings cannot turn pages, and enables every page touch
     * feature including long tap and swipe; leaving turns long tap and swipe off again.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void enterEditPhotoMode(boolean en) {
        if (coverColorMode) {
            enterCoverColorMode(false);
        }

        if (deleteMode) { //already in deletemode
            return;
        }

        editPhotoMode = en;
        if (en) {
            if (currentPageView != null && currentPageView.getPageType() == PageType.CoverFront && currentPageView.isMultiPhotoSlot()) {
                // The snapshot lets resetPhotoEdit undo photo edits on a multi-slot front cover.
                prepareOriginalPageData(); //while in edit photomode, take a snapshot of current page
            }

            setActionType(4);
            if (mFragmentObject != null) {
                mFragmentObject.showEditPhotoMenu(true);
            }

            rootView.setOnTouchListener(null);

            if (currentPageView != null) {
                currentPageView.enterCropOrientationMode();

                currentPageView.enableTouch(true);
                currentPageView.enablePhotoEdit(true);
                currentPageView.enableDoubleTap(true);
                currentPageView.enableLongTap(true);
                currentPageView.enableSwipe(true);
            }
            if (getGestureImageView() != null) {
                getGestureImageView().setImageChangeListener(this);
            }

        } else {
            setActionType(0);
            if (mFragmentObject != null) {
                mFragmentObject.showEditPhotoMenu(false);
                if (currentPageView != null) {
                    mFragmentObject.showEditMenu(true, currentPageView.getWDPage());
                }
            }

            rootView.setOnTouchListener(rootTouchListener);

            if (currentPageView != null) {
                currentPageView.exitCropOrientationMode();
                currentPageView.enableTouch(true);
                currentPageView.enablePhotoEdit(true);
                currentPageView.enableDoubleTap(true);
                currentPageView.enableLongTap(false);
                currentPageView.enableSwipe(false);
                currentPageView.invalidate();
            }

            if (getGestureImageView() != null) {
                getGestureImageView().setImageChangeListener(this);
            }
        }
        updateControlVisibility();
    }

    /**
     * Takes a fresh snapshot, then dismisses with −1 when still on the opening inner page, or with
     * the current index for covers or a different page. Returns false when no host or page view
     * exists.
     */
    public boolean backFromEditPage(final WDPageView pageview) {
        if (mFragmentObject != null) {
            if (currentPageView != null) {
                prepareOriginalPageData();
                if ((currentPageView.getPageIndex() == originalPageIndex)
                        && (currentPageView.getPageType() != PageType.CoverRear)
                        && (currentPageView.getPageType() != PageType.CoverFront)) {
                    mFragmentObject.dismissEditPageFragment(-1);
                } else {
                    mFragmentObject.dismissEditPageFragment(currentPageView.getPageIndex());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Entering copies the page for undo, sets mode 2 and shows the delete bar when allowed; the
     * bar removes the whole page on inner pages, or the current slot's image on covers. Leaving
     * restores caption editing and adding, hides the bar and relayouts. The bottom menu bar is
     * disabled while the mode is on.
     */
    public void enterDeleteMode(boolean en) {
        if (currentPageView == null) {
            AppLogger.e(TAG, "enterDeleteMode: m_pageview == null");
            return;
        }

        deleteMode = en;
        if (mFragmentObject != null) {
            mFragmentObject.enableBottomMenubar(currentPageView.getWDPage(), !en);
        }

        if (en) {
            prepareDeletePageData();

            setActionType(2);

            PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            // Covers can always enter, inner pages only above the minimum page count.
            boolean candelete = photobook.getInternalPageCount() > DeveloperPreferences.pageMinNum()
                    || (currentPageView.getPageType() == PageType.CoverFront || currentPageView.getPageType() == PageType.CoverRear);

            if (deleteBar != null && candelete) {

                deleteBarHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80.f);

                deleteBar.setVisibility(View.VISIBLE);

                if (currentPageView != null && (currentPageView.getPageType() == PageType.CoverFront || currentPageView.getPageType() == PageType.CoverRear)) //cover page with photo
                {
                    TextView title = (TextView) deleteBar.findViewById(R.id.editpage_delete_title);
                    if (title != null) {
                        title.setText(R.string.TXT_REMOVE_IMAGE);
                    }

                    if (currentPageView.isMultiPhotoSlot() || !currentPageView.isAllPhotoSlotAdded()) {
                        deleteBarHeight = 0.0f;
                        deleteBar.setVisibility(View.GONE);
                    }
                } else if (currentPageView != null && currentPageView.getPageType() == PageType.Page) {
                    TextView title = (TextView) deleteBar.findViewById(R.id.editpage_delete_title);
                    if (title != null) {
                        title.setText(R.string.TXT_PAGE_REMOVE);
                    }

                    // Self-service books keep the bar but make its title and icon invisible.
                    if (photobook.isSelfServiceBook()) {
                        if (title != null) {
                            title.setVisibility(View.INVISIBLE);
                        }

                        ImageView delete_img = (ImageView) deleteBar.findViewById(R.id.editpage_delete_imageview);
                        if (delete_img != null) {
                            delete_img.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                deleteBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((currentPageView != null) && (currentPageView.getPageType() == PageType.Page)) {
                            deleteBarHeight = 0.0f;
                            deleteBar.setVisibility(View.GONE);

                            // Removing an inner page ends the mode, notifies the host, saves and
                            // broadcasts the book, then leaves the editor.
                            PhotoBookManager.getInstance().getCurrentPhotoBook().removePage(currentPageView.getWDPage());

                            deleteMode = false;
                            enterDeleteMode(false);
                            try {
                                mFragmentObject.notifyDataUpdated();
                            } catch (Exception ex) {

                            }
                            PhotoBookManager.getInstance().getCurrentPhotoBook().save();
                            PhotoBookManager.getInstance().broadcastBookEdited();

                            mFragmentObject.performBackPressedByDone();
                            mFragmentObject.refreshActionBar(false);
                        } else if (currentPageView != null && (currentPageView.getPageType() == PageType.CoverFront || currentPageView.getPageType() == PageType.CoverRear))// cover page: remove the image of the current slot
                        {
                            PhotoSlot slot = currentPageView.getCurrentPhotoSlot();
                            currentPageView.removeImage(slot, null);
                        }
                    }
                });
            }

            if (currentPageView != null) {
                currentPageView.setDeletePageMode(true);
                currentPageView.enableShowAdd(false);
                currentPageView.setCaptionEditable(false);
            }

            // Relayout makes room for the bar before the menu is switched off.
            updateLayout();

            if (currentPageView != null) {
                // The rear cover of a social book gets a menu with two entries on; every other
                // page gets all six off.
                if (photobook.isSocialBook() && (currentPageView.getPageType() == PageType.CoverRear)) {
                    mFragmentObject.updateEditMenu(currentPageView.getWDPage(), true, true);
                } else {
                    mFragmentObject.updateEditMenu(currentPageView.getWDPage(), false, false, false, false, false, false);
                }
            }

        } else {
            setActionType(0);
            deleteBarHeight = 0.0f;

            if (currentPageView != null) {
                currentPageView.setDeletePageMode(false);
                currentPageView.enableShowAdd(true);
                currentPageView.setCaptionEditable(true);
            }

            setTextViewVisibility();
            deleteBar.setVisibility(View.GONE);

            updateLayout();
            updateEditMenuState();

            updateActionBarButton(null);
        }
    }

    // photo edit
    public void resetPhotoEdit() {
        if (originalPage == null) {
            AppLogger.e(TAG, "resetPhotoEdit--->m_page_original==null!");
            return;
        } else {
            AppLogger.d(TAG, "resetPhotoEdit--->save!");
        }

        if (currentPageView != null) {
            PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(originalPage, currentPageView.getPageIndex());
            PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(originalPage);
            PhotoBookManager.getInstance().getCurrentPhotoBook().save();

            currentPageView.setWDPage(originalPage);
            forceReloadPage = true;
            currentPageView = null;
            updateLayout();

            AppLogger.d(TAG, "resetPhotoEdit--->save!");
        }
    }

    /**
     * Commits edit info and cached slot photos to the page, then takes a new snapshot so later
     * resets return to this state.
     */
    public void savePhotoEdit() {
        if (currentPageView != null) {
            currentPageView.saveEditInfoToPhoto();
            currentPageView.savePhotoSlotCache2Real();
            currentPageView.refresh();
            prepareOriginalPageData();
        }
    }

    // cover

    @Override
    public void onBackgroundColorSelected(BackgroundSpec spec) {
        PhotoBookManager.getInstance().broadcastBookEdited();
        PhotoBookManager.getInstance().getCurrentPhotoBook().setBgColorCoverManuallySet(true);
        PhotoBookManager.getInstance().getCurrentPhotoBook().setCoverBg(spec);

        mSelectedBkColor = spec;

        if ((PhotoBookManager.getInstance().getCurrentPhotoBook() != null) && (currentPageView != null) && (currentPageView.getWDPage() != null)) {
            final WDPage page = currentPageView.getWDPage();
            for (WDCaption cap : page.getAllCaptions()) {
                currentPageView.refreshSlotPartially(cap.getSlotName());
            }

            if (page.getPageType() == PageType.CoverRear && page.getPhotoSlotList() != null && !page.getPhotoSlotList().isEmpty()) {
                for (PhotoSlot slot : page.getPhotoSlotList()) {
                    currentPageView.refreshSlotPartially(slot.imagePath);
                }
            }

            currentPageView.refreshBackGroundColorPartially();
        }
    }

    /**
     * The colour and pattern from the snapshot are reapplied before the page itself is restored.
     */
    public void resetCoverColor() {// reset cover bg color to original

        if (originalPage != null) {
            onBackgroundColorSelected(originalBgColor, originalBgPattern);
        }

        resetPhotoEdit();
    }

    /**
     * Refreshes the page and takes a new snapshot as the baseline for later resets.
     */
    public void saveCoverColor() {
        if (currentPageView != null) {
            currentPageView.refresh();
            prepareOriginalPageData();
        }
    }

    // delete photos in cover page
    public void resetDeletePhotos() {
        if (currentPageView != null) {
            PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(pageBeforeDelete, currentPageView.getPageIndex());
            PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageBeforeDelete);
            PhotoBookManager.getInstance().getCurrentPhotoBook().save();

            currentPageView.setWDPage(pageBeforeDelete);
            currentPageView = null;
            updateLayout();
        }

        setDeleteDirty(false);
    }

    public void saveDeletePhotos() {
        if (currentPageView != null) {
            currentPageView.refresh();
        }
    }

    /**
     * Copies the centred page together with its background colour, pattern and index, so the reset
     * methods restore exactly this page.
     */
    private void prepareOriginalPageData() {
        if (currentPageView == null) {
            AppLogger.e(TAG, "prepareOriginalDataForReset: m_pageview == null");
            return;
        }
        originalPage = currentPageView.getWDPage().copy();

        // remember which page the snapshot belongs to
        snapshotPageIndex = currentPageView.getPageIndex();

        originalBgColor = originalPage.getBgColor();
        originalBgPattern = originalPage.getBgPatternName();
    }

    /**
     * Delete mode keeps its own copy so photo edits and deletions are undone separately.
     */
    private void prepareDeletePageData() {
        if (currentPageView == null) {
            AppLogger.e(TAG, "prepareOriginalDataForRestWhenDeleting: pageview == null");
            return;
        }
        pageBeforeDelete = currentPageView.getWDPage().copy();
        pageIndexBeforeDelete = currentPageView.getPageIndex();
        bgColorBeforeDelete = pageBeforeDelete.getBgColor();
    }

    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> pages) {
        //do nothing
    }

    /**
     * The first call stores the current page view size in preferences; later calls send the stored
     * size. Example: a width of 900 saved once is still sent when the view is 1200 wide.
     */
    private void putTextEditorSize(Intent mIntent) {
        if (PreferenceStore.instance().getInt("pageview_width_for_texteditor", 0) <= 0) {
            mIntent.putExtra("page_width", currentPageView.getWidth());
            PreferenceStore.instance().putInt("pageview_width_for_texteditor", currentPageView.getWidth());
        } else {
            mIntent.putExtra(
                    "page_width",
                    PreferenceStore.instance().getInt("pageview_width_for_texteditor", 0));
        }

        if (PreferenceStore.instance().getInt("pageview_height_for_texteditor", 0) <= 0) {
            mIntent.putExtra("page_height", currentPageView.getHeight());
            PreferenceStore.instance().putInt("pageview_height_for_texteditor", currentPageView.getHeight());
        } else {
            mIntent.putExtra(
                    "page_height",
                    PreferenceStore.instance().getInt("pageview_height_for_texteditor", 0));
        }
    }

    /**
     * Unknown dimension versions fall back to the latest dimension. Example: print width 200 and
     * height 150 give 0.75.
     */
    private float getPageAspectRatio(final String dimensionVersion) {
        DimensionHelper.DimensionModel model = DimensionHelper.getInstance().getDimension(dimensionVersion);
        if (model == null) {
            model = DimensionHelper.getInstance().getLatestDimension();
        }
        return model.printPageHeight / model.printPageWidth;
    }

    /**
     * Listener on the centred page view, attached anew on each layout, that sends page events back
     * into the fragment.
     */
    private class PhotoBookPageListener implements PageEventListener {

        /**
         * After a book change the editor relayouts on the given index and notifies the host; in
         * delete mode it saves and leaves when a cover is centred, or when the book is at the
         * minimum and the page is empty.
         */
        @Override
        public void onPhotoBookChanged(int index) {
            currentPageIndex = index;
            updateLayout();

            if (mFragmentObject != null) {
                mFragmentObject.notifyDataUpdated();
            }

            if (getDeleteMode()) {
                PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                int pagecount = photobook.getInternalPageCount();
                if (currentPageView != null && (currentPageView.getPageType() == PageType.CoverFront || currentPageView.getPageType() == PageType.CoverRear) ||
                        (pagecount <= DeveloperPreferences.pageMinNum() && currentPageView != null && !currentPageView.getWDPage().hasPhotoOrCaptionAdded())) {

                    PhotoBookManager.getInstance().getCurrentPhotoBook().save();

                    mFragmentObject.performBackPressedByDone();
                    updateActionBarButton(null);
                }

            }
        }

        @Override
        public void onPageChanged(WDPageView pageview) {
            if (mFragmentObject != null) {
                mFragmentObject.resetEditMenu(pageview.getWDPage());
            }
        }

        @Override
        public void onPhotoSlotImageDeleted(WDPageView pageview, View view) {
            setDeleteDirty(true);
        }

        @Override
        public void onPageClicked(final WDPageView pageView, final View view, boolean clickOnCaption, boolean clickOnPhotos) {
            ImageTouchView imageview = (ImageTouchView) view;
            String photoname = null;
            if (imageview != null) {
                photoname = (String) imageview.getTag();
            }

            if (pageView.getWDPage().getLayoutTemplate().isTextOnlyTemplate()) {
                AppLogger.d(TAG, "onPageClicked--->isTextOnlyTemplate! return");
                return;
            }

            // Acts only when the page view is in slot-add state, or on a multi-slot page when the
            // tapped slot has no photo.
            if ((!pageView.isMultiPhotoSlot() && pageView.isSlotAdd()) ||
                    (pageView.isMultiPhotoSlot() && pageView.getWDPage().getPhoto(photoname) == null))
            {
                if (!pageView.isDeletePageMode())
                {
                    if (currentPageView == null) {
                        return;
                    }
                    if (currentPageView.getPageType() == PageType.CoverFront) {
                        if (pageView.isMultiPhotoSlot() && pageView.getWDPage().getPhoto(photoname) == null && !clickOnCaption && clickOnPhotos) {
                            pageView.doPopupSelectPhotoPicker(view);
                        } else if (pageView.getWDPage().getLayoutTemplate().isTextOnlyTemplate()) {
                            pickPhotosForCover(pageView.getWDPage());
                        } else if (!pageView.getWDPage().hasPhotoOrCaptionAdded() || clickOnCaption || clickOnPhotos) //must change layout firstly while no photo in cover
                        {
                            openLayoutPicker(false);
                        }
                    } else if (currentPageView.getPageType() == PageType.CoverRear) {
                        if (!isSocialBook()) {
                            if (pageView.isMultiPhotoSlot() && pageView.getWDPage().getPhoto(photoname) == null && !clickOnCaption && clickOnPhotos) {
                                pageView.doPopupSelectPhotoPicker(view);
                            } else if (pageView.getWDPage().getLayoutTemplate().isTextOnlyTemplate()) {
                                pickPhotosForCover(pageView.getWDPage());
                            } else if (!pageView.getWDPage().hasPhotoOrCaptionAdded() || clickOnCaption || clickOnPhotos) //must change layout firstly while no photo in cover
                            {
                                openLayoutPicker(false);
                            }
                        }

                    } else if (currentPageView.getPageType() == PageType.Page) //inner pageview
                    {
                        // On inner pages only taps on a photo act. A slot counted as added opens the
                        // photo picker; otherwise the layout picker opens.
                        if (clickOnPhotos) {
                            if (currentPageView.isSelectedPhotoSlotAdded(photoname)) {
                                pageView.doPopupSelectPhotoPicker(view);
                            } else {
                                openLayoutPicker(false);
                            }

                        }
                    }
                }
            }
        }

        @Override
        public boolean onCaptionClicked(WDPageView pageview, View view) {
            // Falls back to the clicked view when no page view is centred, then opens the text
            // editor with request 1007.
            if (currentPageView == null)
            {
                currentPageView = pageview;
            }

            if (getActivity() == null) {
                return true;
            }
            Intent mIntent = new Intent(getActivity(), WDEditTextActivity.class);
            mIntent.putExtra("page_index", currentPageIndex);
            mIntent.putExtra("page_width", currentPageView.getPageWidth());
            mIntent.putExtra("page_Height", currentPageView.getPageHeight());
            mIntent.putExtra("socialcaption_comments_maxline", currentPageView.getSocialCaptionCommentsMaxLineCount());
            mIntent.putExtra("socialcaption_comments_fontsize", currentPageView.getSocialCaptionCommentsFontSize());
            putTextEditorSize(mIntent);
            getActivity().startActivityForResult(mIntent, 1007);
            getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            return true;
        }

        @Override
        public void onPageDoubleClicked(WDPageView pageview, View view) {
            if (actionType == 4) {
                if (view == null) {
                    AppLogger.e(TAG, "onPageDoubleClicked--->imageView==null!");
                    return;
                }
                ImageTouchView imageview = (ImageTouchView) view;
                String photoname = null;
                if (imageview != null) {
                    photoname = (String) imageview.getTag();
                }

                if (currentPageView == null) {
                    currentPageView = pageview;
                }

                if (!currentPageView.isSelectedPhotoSlotAdded(photoname)) {
                    AppLogger.e(TAG, "onPageDoubleClicked--->isSelectedPhotoSlotAdded==false!");
                    return;
                }

                Intent mIntent = new Intent(getActivity(), WDEditEasierActivity.class);
                mIntent.putExtra("page_index", currentPageView.getPageIndex());
                mIntent.putExtra("slot_name", photoname);
                mIntent.putExtra("imageview_width", imageview.getWidth());
                mIntent.putExtra("imageview_height", imageview.getHeight());
                mIntent.putExtra("pageview_width", currentPageView.getPageWidth());
                mIntent.putExtra("pageview_height", currentPageView.getPageHeight());
                mIntent.putExtra("photo", pageview.getWDPage().getPhoto(photoname));
                editingPhoto = pageview.getWDPage().getPhoto(photoname);
                mIntent.putExtra("bleeding", currentPageView.generateBleeding(photoname));
                getActivity().startActivityForResult(mIntent, 1009);
                getActivity().overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
            } else {
                if (((pageview.getPageType() == PageType.CoverFront) && pageview
                        .isMultiPhotoSlot())) {
                    AppLogger.e(TAG, "onPageDoubleClicked--->return by multislot cover!");
                    return;
                }

                if (currentPageView != null && currentPageView.getWDPage() != null && currentPageView.getWDPage().isMaskMode()) {
                    AppLogger.e(TAG, "onPageDoubleClicked: page is mask mode, need not shrink or enlarge");
                    return;
                }

                pageview.doEnlargeShrink();
                setDirty(true);
            }
        }

        @Override
        public void onPageLongPressed(WDPageView pageview, View view) {
            ImageTouchView imageview = (ImageTouchView) view;
            if (imageview != null) {
                pageview.doPopupSelectPhotoPicker(imageview);
            }
        }

        @Override
        public void onPageLeftSwipe(WDPageView pageview) {
        }

        @Override
        public void onPageRightSwipe(WDPageView pageview) {
        }

        @Override
        public void setDirty(boolean v) {
            setEditDirty(v);
        }
    }
}
