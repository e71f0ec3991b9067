/*
 * Displays a photo book's pages as a draggable grid and feeds taps, drags, deletions, merges, and
 * layout or photo choices back into the current book held by PhotoBookManager. updateDatas
 * rebuilds the soft-reference page list that ArrangePageAdapter draws, and many edits finish with
 * updateDatas, doUIRefresh and notifyDataUpdated in that order. The adapter reports inserts,
 * deletes, reorders and new cell views through the handler's message codes. Child screens report
 * back through onActivityResult under request codes 1003, 1005, 1006, 1008, 1010 and 1012. The
 * grid uses two columns in portrait and four in landscape, and a copy of the book is kept from
 * before the first page add, insert or delete so that resetAddorDelete can bring it back.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewPresenter;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu.WDLayoutMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.changelayout.PageViewProvider;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageAnimationEndListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageMenuHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookPageHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.AddPageDialog;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDAddRemovePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.EditPageFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditSpineTextActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.social.SelectMetadataActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the callback target for the layout menu, the background menu, the add-page dialog and
 * the adapter, so all four feed their edits into the same current-page and page-list state held
 * here.
 */
public class ArrangePageFragment extends BaseDesignPhotoBookFragment implements WDLayoutMenuTabView.LayoutChangedListener, WDBackgroundColorAndPatternMenuView.BackgroundColorSelectedListener, AddPageDialog.ItemQuantityListener, ArrangePageAdapter.PageActionListener {

    /**
     * How much larger than its grid cell a page is shown on its own (WDSinglePageView): a cell of
     * half the screen width becomes three quarters of it.
     */
    public static final float SINGLE_PAGE_SCALE = 1.5f;

    /**
     * Shows one cell per entry of pageReferences; starting a drag hides the shared menu, and
     * dropping a cell on the trash bin deletes it through onPageDeleted.
     */
    protected DragGridViewNew pageGridView;  //place right
    /**
     * Hidden at creation and hidden again when message 1001 brings the single-page view forward.
     */
    private ImageView pageToRecvAninmationView; //bottom Layer
    /**
     * Shows one page enlarged over the grid; it is given the status bar and menu heights, and its
     * page also receives template changes in onLayoutChanged.
     */
    private WDSinglePageView singlePageViewLeft;

    private Snackbar mSnackbar;
    /**
     * Page view the user last acted on; results from the layout, cover and photo screens are
     * applied to it, so it must be set before such a screen starts; a 1003 result clears it once
     * applied or cancelled.
     */
    private WDPageView mCurrentPageView;

    /**
     * Grid position of the first visible cell, refreshed whenever scrolling stops and passed as
     * the start index when the add/remove screen opens; -1 means not known yet.
     */
    private int mPageViewIndex = -1;

    private DeskRootView deskRootView;
    private ArrangePageAdapter pageAdapter;

    public static final String TAG = "ArrangePageFragment";


    /**
     * Width and height of the root view, read in calculatePageSize to size a single page.
     */
    float containerWidth, containerHeight;
    // above are container size parameters

    // below are page size parameters
    public static float baseScale = 1.0f;
    /**
     * Side margin and gap between pages; both are set to 10% of the container width.
     */
    float sideMargin;
    float gutter;
    float singlePageWidth;
    float singlePageHeight;

    PageAnimationEndListener animationListener;

    /**
     * True only while the first updateDatas in onCreateView runs, which lets updateDatas tell a
     * view recreation apart from an ordinary rebuild.
     */
    private boolean m_refreshingData = false;
    /**
     * Armed on an orientation change; the next updateLayout then scrolls back to targetPageIndex
     * once and clears it.
     */
    boolean needAdjustPosition = true;

    private int columns = 2;
    private boolean isEmptySpace = false;

    /**
     * Whether the fragment started in landscape; when false, grid relayout in landscape is skipped
     * in normal mode by updateLayout and both size observers.
     */
    private boolean initIsLandscape = false;
    public void setInitIsLandscape(boolean initIsLandscape) {
        this.initIsLandscape = initIsLandscape;
    }

    /**
     * Lets the host turn drag-and-drop on or off; before the view exists the call does nothing.
     */
    public void setGridViewDrable(boolean bDrable){
        if(null!=pageGridView){
            pageGridView.setIsDragable(bDrable);
        }
    }

    public ArrangePageAdapter getmAdapter() {
        return pageAdapter;
    }

    public DragGridViewNew getmDragGridView() {
        return pageGridView;
    }

    /**
     * Size at which each page view is built, derived from the display width in updateDatas and
     * used whenever this fragment builds a page view itself.
     */
    private int pageViewWidth = 0;
    private int pageViewHeight = 0;
    private ArrayList<SoftReference<WDPage>> pageReferences = new ArrayList<>();		//caching page data

    /**
     * Reset to 0 in onCreateView and updateLayout and then used as the grid's top margin.
     */
    private int heightActionBar = 0;

    private int seletectedIndex = -1;

    /**
     * Read from the launching intent's "mode" extra; modes 1 and 2 turn off long-click dragging
     * and the live-chat menu entry.
     */
    private int mMode = 0;
    /**
     * Whether the shared menu should be showing; a drag hides it, and a rotation to landscape
     * shows it again if a drag had hidden it.
     */
    private boolean commonMenuVisible = true;
    /**
     * Set when the adapter reports a reorder, and returned as isOrderChanged when the user leaves
     * WDArrangePageActivity.
     */
    private boolean m_orderChanged = false;

    private PhotoBook m_BackupPhotoBook = null;	//copy taken before pages are added or deleted, restored by resetAddorDelete

    /**
     * Stores the first visible position when scrolling stops; it is also handed to each
     * smooth-scroll helper call, so programmatic scrolls update the same index.
     */
    private AbsListView.OnScrollListener m_scrollListener = null;

    /**
     * Grid position to scroll to after layout or after pages are added; set by
     * initPageToPageViewIndex and setInitListIndexFromAddRemoveActivity.
     */
    private int targetPageIndex = 0;

    /**
     * Items passed to PageMenuHelper when the context menu is built; a long press on the rear
     * cover clears them.
     */
    private List<LayoutConstants.BookMenuItem> contextMenuItems = new ArrayList<>();
    /**
     * Released in onDestroy if it still holds a bitmap that has not been recycled.
     */
    private Bitmap cachedBitmap = null;

    private PhotoBookPageHelper pageDataProvider;

    float offsetX = 0f;
    float offsetY = 0f;
    boolean isDragging = false;
    boolean isScrolling = false;

    private boolean flagSAVENALYTICS = true;

    private boolean pendingRefresh = false;

    /**
     * Set by the host when the book was edited in landscape; it keeps updateDatas from treating
     * the next rebuild as a plain recreation, and that rebuild clears it.
     */
    private boolean dataChangedInLandscape = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called and the checkout, submit or done items
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();
        pageDataProvider = PhotoBookPageHelper.instance();
        deskRootView = (DeskRootView)inflater.inflate(R.layout.wd_arrangepage, container, false);
        // The root size observer relayouts and rebuilds while the grid is hidden, and sets the
        // bottom padding while the grid is shown.
        deskRootView.setSizeChangedObserver(new DeskRootSizeObserver());
        // Long presses on the root can open the context menu built from contextMenuItems.
        registerForContextMenu(deskRootView);

        heightActionBar = 0;
        m_orderChanged = false;
        pageGridView = (DragGridViewNew) deskRootView.findViewById(R.id.dragGridViewNew);
        pageGridView.setVisibility(View.VISIBLE);
        pageGridView.setSizeChangedObserver(new GridSizeObserver());
        pageGridView.setGridViewListener(new DragGridViewNew.GridViewListener() {
        });

        singlePageViewLeft = (WDSinglePageView) deskRootView.findViewById(R.id.singlepageview);
        singlePageViewLeft.setVisibility(View.GONE);
        singlePageViewLeft.setFragment(this);

        pageToRecvAninmationView = (ImageView) deskRootView.findViewById(R.id.animationview);
        pageToRecvAninmationView.setVisibility(View.GONE);

        // The flag brackets the first rebuild so that updateDatas can detect cached page
        // references that survived a view recreation.
        m_refreshingData = true;

        updateDatas();
        m_refreshingData = false;

        // The mode is read before the adapter is configured, because both the adapter and the
        // long-click setting depend on it.
        mMode = getActivity().getIntent().getIntExtra("mode", 0);
        // The adapter is built over pageReferences and reports its events through handler; later
        // edits change that list and then call doUIRefresh.
        pageAdapter = new ArrangePageAdapter(mContext, pageReferences, handler, this);
        pageAdapter.setMode(mMode);
        pageAdapter.setLandScape(initIsLandscape);
        pageGridView.setAdapter(pageAdapter);
        if (mMode == 1 || mMode == 2) {
            pageGridView.enableLongClick(false);
        }
        pageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // A drag hides the shared menu for its whole length; a drop on the trash bin goes through
        // the same delete path as handler message 1004.
        pageGridView.setDragListener(new DragGridViewNew.DragListener() {
            @Override
            public void onBeginDrag(int siteIndex) {
                setCommonMenuVisible(false);
            }

            @Override
            public void onEndDrag(int siteIndex) {
                setCommonMenuVisible(true);
            }

            @Override
            public void onDeleteByTrashBin(int deletedPosition) {
                ArrangePageFragment.this.onPageDeleted(deletedPosition);
            }
        });

        // Only the idle state is handled: the first visible cell then becomes mPageViewIndex,
        // which onClickDeletePage passes on as the start index.
        m_scrollListener =
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            AppLogger.d("rotate_restore", "onScrollStateChanged--->1 mRestorePosition = " + mPageViewIndex);
                            mPageViewIndex = view.getFirstVisiblePosition();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                };

        // Wrapped in the image loader's pause listener so image loading pauses during scrolls and
        // flings, while m_scrollListener still receives every callback.
        pageGridView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(ImageLoader.getInstance(), true, true, m_scrollListener));

        // Any non-normal adapter mode sets up the add/remove action bar, which changes something
        // only inside WDAddRemovePageActivity.
        if (pageAdapter.isNormalMode() == false) {
            updateAddRemoveActionBar(true);
        }

        // the WDDesignPhotoBookActivity need show the back button as Up icon.
        if (getActivity() instanceof WDDesignPhotoBookActivity && ((WDDesignPhotoBookActivity)getActivity()).isNeedShowBack()){
            ((WDDesignPhotoBookActivity)getActivity()).showHomeAsUp();
        }

        // In the add/remove screen the grid jumps straight to the index set before creation,
        // because updateLayout skips its own scroll there.
        if (getActivity() != null && getActivity() instanceof WDAddRemovePageActivity)
            pageGridView.setSelection(targetPageIndex);

        return deskRootView;
    }

    @Override
    public void onDestroy() {
        unregisterForContextMenu(deskRootView);
        // The bitmap is recycled only if it has not been already, and the reference is dropped, so
        // a second destroy does nothing.
        if (null != cachedBitmap && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    protected void release() {
        // Drops the host object and the context; methods that need the context, such as
        // updateDatas and getPageViewByIndex, then return early.
        mFragmentObject = null;
        mContext = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        //register local receiver
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(pageMergedReceiver, new IntentFilter("INTENT_ACTION_PAGE_MERGED"));

        // The page-merged receiver registered above works only while the fragment is resumed;
        // onPause removes it, so merges signalled in the background show no undo bar.
        invalidateOptionMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(pageMergedReceiver);
        // Also dismisses any open undo snackbar so it does not outlive the screen.
        closeDrawer();
    }

    private void closeDrawer() {
        if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras = null;
        if (data != null) {
            extras = data.getExtras();
        }

        // A one-shot preference marks that the user cancelled the layout choice; when it is set,
        // the edit-page jump is dropped from this result and the preference is removed so it does
        // not affect the next result.
        if (extras != null && extras.containsKey("jumptoeditpage")) {
            if (PreferenceStore.instance().getBoolean("isCancelSelectLayout", false)) {
                extras.remove("jumptoeditpage");
                PreferenceStore.instance().remove("isCancelSelectLayout");
            }
        }

        // 1003 is the page layout choice started by gotoChangeLayout for ordinary pages; the
        // chosen page is fetched from the current book by the returned page_index, which defaults
        // to 0.
        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                if (extras != null) {
                    int newPageIndex = data.getIntExtra("page_index", 0);
                    WDPage newPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(newPageIndex);

                    // The last album and source browsed in the layout screen are kept so that the
                    // next layout screen opens on them.
                    if (data.getExtras().containsKey("latestAlbum")) {
                        mSelectedAlbum = (Album) data.getExtras().get("latestAlbum");
                    }

                    if (data.getExtras().containsKey("latestSource")) {
                        mSelectedSource = (Source) data.getExtras().get("latestSource");
                    }

                    // The returned page is attached to the current book, and its photos to the
                    // page, before it is set on mCurrentPageView.
                    if (newPage != null) {
                        newPage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());

                        newPage.resetPhotoParent();

                        if (mCurrentPageView != null) {
                            mCurrentPageView.getWDPage();
                            mCurrentPageView.setWDPage(newPage);

                            // Before Lollipop, the edit jump and the relayout are posted to run
                            // after the current message, using a final copy of the extras; from
                            // Lollipop on they run at once. Both branches clear mCurrentPageView
                            // afterwards, so a later result cannot reuse it.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                                if (mCurrentPageView != null) {
                                    mCurrentPageView.notifyPhotoBookUpdated();
                                    mCurrentPageView.refresh();
                                }

                                final Bundle resultExtras = extras;
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (resultExtras.containsKey("jumptoeditpage")) {
                                            jumpToEditPage(mCurrentPageView);
                                        }
                                        mCurrentPageView = null;
                                        updateLayout();
                                    }
                                });

                            } else {

                                if (mCurrentPageView != null) {
                                    mCurrentPageView.notifyPhotoBookUpdated();
                                    mCurrentPageView.refresh();

                                    if (extras.containsKey("jumptoeditpage")) {
                                        jumpToEditPage(mCurrentPageView);
                                    }

                                    mCurrentPageView = null;
                                }
                                updateLayout();
                            }


                        }
                    }
                }
            } else {
                // A cancelled layout choice forgets the page view so later results are not applied
                // to it.
                mCurrentPageView = null;
            }
        } else if(requestCode == 1006) {
            if (resultCode == Activity.RESULT_OK) {
                String sUserId = "";
                try {
                    sUserId = PhotoBookManager.getInstance().getCurrentPhotoBook().getUUID() + ", " + Preference.getInstallID();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (data != null) {
                    // The result is applied only when the extras exist and are not marked
                    // undo_from_merge_page; otherwise only a tracker event is recorded.
                    if (extras != null && extras.getBoolean("undo_from_merge_page", false) == false) {
                        int pageIndex = data.getIntExtra("page_index", 0);
                        WDPage newPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(pageIndex);

                        if (newPage != null) {
                            newPage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
                            newPage.resetPhotoParent();
                            // When the result came from the foil alert, the target view is taken
                            // by list position: position 1 for page_index 0, and position 0 for
                            // any other index, so page_index 3 gives position 0.
                            if (extras.containsKey("isJumpFromFoilAlert") && data.getBooleanExtra("isJumpFromFoilAlert", false)) {
                                int tmpIndex = (pageIndex == 0) ? 1 : 0;
                                mCurrentPageView = getPageViewByIndex(tmpIndex);
                            }
                            if (mCurrentPageView != null) {
                                mCurrentPageView.setWDPage(newPage);
                            } else {
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDArragePageFragment-menu_PageView error!", "bookID=" + sUserId, Long.valueOf(1));
                            }
                        } else {
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDArragePageFragment-newPage error!", "bookID=" + sUserId, Long.valueOf(1));
                            return;
                        }

                        LayoutTemplate template = LayoutTemplateManager.getInstance().getLayoutTemplate(newPage.getLayoutTemplate().getTemplateUID());

                        // If the view shows a rear cover but the returned page is an ordinary
                        // page, the default back-cover layout is used instead and a tracker event
                        // records the mismatch; an exception in this block is only printed.
                        if (mCurrentPageView != null && mCurrentPageView.getPageType() == WDPage.PageType.CoverRear && newPage.getPageType() == WDPage.PageType.Page) {
                            try {
                                template = LayoutTemplateManager.getInstance().getDefaultBackCoverLayout();
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Rear Cover Losing", "newPage type is not CoverRear!", "template=" + newPage.getLayoutTemplate().getTemplateUID() + "." + newPage.getLayoutTemplate().getCurrentVersion() + ", book=" + PhotoBookManager.getInstance().getCurrentPhotoBook().getUUID() + ", " + Account.getEmail(), Long.valueOf(1));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Applies the template to mCurrentPageView and to the single-page view's
                        // page, saving each page that exists.
                        onLayoutChanged(template);

                        // The edit jump is posted before Lollipop and runs immediately on later
                        // versions, as in the 1003 handling.
                        if (extras.containsKey("jumptoeditpage") && mCurrentPageView != null) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        jumpToEditPage(mCurrentPageView);
                                    }
                                });
                            } else {
                                jumpToEditPage(mCurrentPageView);
                            }
                        }

                    } else {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDArragePageFragment-bundle error!", "bookID=" + sUserId, Long.valueOf(1));
                    }
                } else {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDArragePageFragment-data error!", "bookID=" + sUserId, Long.valueOf(1));
                }

                // The view gets a PageViewListener if it has none, so its gestures reach this
                // fragment, and is then redrawn against the updated book.
                if (mCurrentPageView != null) {
                    if (mCurrentPageView.getPhotoBookListener() == null) {
                        mCurrentPageView.setPhotoBookListener(new PageViewListener());
                    }
                    mCurrentPageView.notifyPhotoBookUpdated();
                    mCurrentPageView.refresh();
                }

            }
        } else if (requestCode == 1005) {
            if (resultCode == Activity.RESULT_OK) {
                Photo photo = (Photo) data.getSerializableExtra("photo");
                String albumName = data.getStringExtra("albumName");

                if (mCurrentPageView != null) {
                    WDPhoto wdphoto = new WDPhoto();
                    wdphoto.setUseFaceInfo(true);
                    ImageTouchView view = mCurrentPageView.getM_gesture_imageView();
                    String slotName = null;
                    if (view != null) {
                        slotName = (String) view.getTag();
                        view.removeMaskHelper();
                    }
                    WDPage pp = mCurrentPageView.getWDPage();
                    // Example: a template with three slots and one photo on the page picks slot 1
                    // from the template's slots for the page layout; with all three slots filled,
                    // no slot is set.
                    if (slotName == null || slotName.length() == 0) {
                        if (mCurrentPageView.getWDPage().getLayoutTemplate().getSlotCount() > pp.getAllPhotos().size()) {
                            PhotoSlot slot = pp.getLayoutTemplate().getLayoutTemplatePhotoSlots(pp.getLayout()).get(pp.getAllPhotos().size());
                            wdphoto.setSlotIndex(slot.imagePath);
                        }
                    } else {
                        wdphoto.setSlotIndex(slotName);
                    }
                    // The photo is registered with the book first so that the cart item's id can
                    // be stored on the WDPhoto.
                    CartItem cartItem = pp.getParent().addPhotoForPhotoSlot(wdphoto, albumName, photo);
                    wdphoto.setItemID(cartItem.getItemID());
                    // Face data from the picker fills the cart item and the photo only when each
                    // has no face count yet, so existing face results are kept.
                    WDFaceResult faceResult = data.getParcelableExtra("faceResult");
                    if(cartItem.getTotalFace() == null && faceResult != null) {
                        cartItem.setTotalFace(faceResult.getTotalFace());
                        cartItem.setEyeCenterX(faceResult.getEyeCenter().x);
                        cartItem.setEyeCenterY(faceResult.getEyeCenter().y);
                    }
                    if(wdphoto.getTotalFace() == null && faceResult != null) {
                        wdphoto.setTotalFace(faceResult.getTotalFace());
                        wdphoto.setmEyeCenter(faceResult.getEyeCenter());
                    }
                    // Any photo found under the slot name is removed before the new photo is added
                    // and made current.
                    pp.removePhoto(pp.getPhoto(slotName));
                    pp.addPhoto(wdphoto);
                    pp.setCurrentPhoto(wdphoto);

                    // Edit info is set up from the picked photo's width and height, the page is
                    // saved, and the view's edit state for the slot is reset before the redraw.
                    pp.initEditInfo(wdphoto.getSlotName(), wdphoto, new PhotoEditHelperBase.BitmapObject(wdphoto.getItemID(), photo.width, photo.height));
                    pp.doSave();
                    mCurrentPageView.resetPhotoEditInfo(slotName);
                    mCurrentPageView.refresh();
                }
            }
        } else if (requestCode == 1008) {
            WDDesignPhotoBookActivity.isAddRemovePageShowing = false;
            if (resultCode == Activity.RESULT_OK) {
                notifyDataUpdated();
            }
        } else if(requestCode == 1010) {
            if (resultCode == Activity.RESULT_OK) {
                if(doREQUEST_CODE_METADATA(data,requestCode)) {
                    if(mCurrentPageView != null){
                        mCurrentPageView.clearAllCaptionViews();
                    }
                    notifyDataUpdated();
                }
            }
        }else if (1012 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                notifyDataUpdated();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // PageMenuHelper builds the items from contextMenuItems before the base class adds its
        // own.
        PageMenuHelper.instance().onCreateContextMenu(menu, v, menuInfo, contextMenuItems, true);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 1 items carry a BookMenuItem ordinal as their id; only the two rear-logo items are
        // handled, and both act on mCurrentPageView.
        if (item.getGroupId() == 1) {
            if (LayoutConstants.BookMenuItem.MENU_REAR_LOGO_SHOW.ordinal() == item.getItemId()) {
                AppLogger.d(TAG, "onContextItemSelected--->MENU_REAR_LOGO_SHOW");
                mCurrentPageView.doShowLogo(true);
                return true;
            } else if(LayoutConstants.BookMenuItem.MENU_REAR_LOGO_HIDE.ordinal() == item.getItemId()) {
                AppLogger.d(TAG, "onContextItemSelected--->MENU_REAR_LOGO_HIDE");
                mCurrentPageView.doShowLogo(false);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isAdded()) {
            AppLogger.e(TAG, "onCreateOptionsMenu: not attached to activity");
            return;
        }
        // The menu is cleared first, so the early returns below leave the bar empty: inside
        // WDArrangePageActivity, and in normal mode when the host object needs its OK button.
        menu.clear();

        if(pageAdapter.isNormalMode() == false) {
            if(getActivity() != null && getActivity() instanceof WDArrangePageActivity)
                return;

            // Modes 1 and 2 get no live-chat entry.
            if (mMode != 1 && mMode != 2) {
                LiveChatHelper.addLiveChatToOptionMenu(menu);
            }
            // Before Lollipop, a tick item ends add/remove mode; on later versions
            // updateAddRemoveActionBar turns the home-as-up icon into a tick instead. The string
            // resource id doubles as the item id, which onOptionsItemSelected matches.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                MenuItem menuDone = menu.add(1, R.string.orderconfirm_done, 0, R.string.orderconfirm_done);
                menuDone.setIcon(R.drawable.ic_action_tick);
                menuDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }else{
            if(getActivity() != null && getActivity() instanceof WDArrangePageActivity)
                return;

            if (mFragmentObject != null && mFragmentObject.isNeedShowOK()) {
                return;
            }

            if (mMode != 1 && mMode != 2) {
                LiveChatHelper.addLiveChatToOptionMenu(menu);
            }

            // Self-service books get a submit item and other books a checkout item; both use their
            // string resource id as item id and lead to the same cover check in the host.
            if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null
                    && PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
                MenuItem menuCheckout = menu.add(0, R.string.SS_SELF_SERVICE_SUBMIT, 0, getResources().getString(R.string.SS_SELF_SERVICE_SUBMIT));
                menuCheckout.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                MenuItem menuCheckout = menu.add(0, R.string.TXT_CHECKOUT, 0, getResources().getString(R.string.TXT_CHECKOUT));
                menuCheckout.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // In the design activity, pressing home on Lollipop or later while the edit fragment
            // is shown is not handled here and returns false; in every other case it acts as back.
            if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
                if( ((WDDesignPhotoBookActivity)getActivity()).isEditFragmentShown() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){

                }else{
                    ((WDDesignPhotoBookActivity) getActivity()).performBackPressed();
                }
            } else if (getActivity() != null && getActivity() instanceof WDArrangePageActivity) {
                // Leaving the arrange screen reports whether the page order changed.
                Intent intent = new Intent();
                intent.putExtra("isOrderChanged", m_orderChanged);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return true;
            } else if(getActivity() != null && getActivity() instanceof WDAddRemovePageActivity){
                // In the add/remove screen, home finishes with RESULT_OK on Lollipop or later,
                // where it carries the tick icon, and acts as back on earlier versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    ((WDAddRemovePageActivity)getActivity()).performBackPressed();
                }
                return true;
            }
        } else if (item.getItemId() == R.string.TXT_CHECKOUT) {
            if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
                ((WDDesignPhotoBookActivity) getActivity()).coverPhotoAndCaptionAlert();
            }
        } else if (item.getItemId() == R.string.SS_SELF_SERVICE_SUBMIT) {
            if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
                ((WDDesignPhotoBookActivity) getActivity()).coverPhotoAndCaptionAlert();
            }
        } else if ( item.getItemId() == R.string.orderconfirm_done) {
            // The done item finishes the host with RESULT_OK, unless the design activity is
            // showing its edit fragment.
            if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity && ((WDDesignPhotoBookActivity)getActivity()).isEditFragmentShown()){
                return false;
            }

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return true;
        } else if (item.getItemId() == 10001) {
            if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity){
                if (((WDDesignPhotoBookActivity)getActivity()).isEditFragmentShown()){
                    PreferenceStore.instance().putString("livechat_track_param", EditPageFragment.class.getSimpleName());
                }
                LiveChatHelper.startLiveChatActivity(getActivity(), getClass().getSimpleName(), PAProductManager.eFreeprints_ProductType.PB);
            }
        }
        return false;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // mInited holds the landscape flag here. A change of orientation arms needAdjustPosition
        // so that the next layout scrolls back to targetPageIndex.
        boolean bNewOrientation = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if(bNewOrientation){
            AppLogger.d(TAG, "onConfigurationChanged--->Landscape!");
        }else{
            AppLogger.d(TAG, "onConfigurationChanged--->portrait!");
        }
        if (bNewOrientation != mInited) {
            needAdjustPosition = true;
        }
        mInited = bNewOrientation;
        if (pageAdapter != null)
            pageAdapter.setLandScape(mInited);

        // The normal design screen in landscape does not relayout the grid; it only brings the
        // shared menu back if a drag had hidden it.
        if(this.mMode == 0
                && getActivity() instanceof WDDesignPhotoBookActivity
                && mInited){
            AppLogger.d(TAG, "onConfigurationChanged--->Landscape! return-----------------------");
            if(commonMenuVisible == false) {
                setCommonMenuVisible(true);
            }
            super.onConfigurationChanged(newConfig);
            return;
        }

        // Otherwise the grid takes four columns in landscape and two in portrait, and updateUI
        // then recomputes the geometry and rebuilds the page list.
        if (mInited) {
            pageGridView.setNumColumns(4);
            if(commonMenuVisible == false) {
                setCommonMenuVisible(true);
            }
        }else{
            pageGridView.setNumColumns(2);
        }

        updateUI();

        super.onConfigurationChanged(newConfig);
    }

    public void forceStopDrag() {
        if (pageGridView != null) {
            pageGridView.forceStopDrag();
        }
    }

    @Override
    public void setItemQuantity(int quantity, int btnResID) {

        int size = quantity;

        // A negative quantity is rejected; zero still runs the rest, including taking the backup.
        if(size<0){
            AppLogger.e(TAG, "setItemQuantity--->quantity < 0!");
            return;
        }

        PhotoBookManager.getInstance().broadcastBookEdited();

        // The backup is taken only before the first change, so resetAddorDelete restores the book
        // as it was before all adds and deletes.
        if(m_BackupPhotoBook == null) {
            m_BackupPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook().doCopy(true);
        }

        PhotoBookManager.getInstance().getCurrentPhotoBook().addPages(size);

        updateDatas();

        doUIRefresh();

        // The grid then scrolls to the internal page count plus three, posted to run after the
        // current message; for example, 22 pages after the add gives position 25.
        final int targetIndex = PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() + 3;

        if (targetIndex < 0) {
            return;
        }

        new Handler().post(new Runnable() {
            public void run() {
                initPageToPageViewIndex(targetIndex);
            }
        });
    }

    public void setCurrentPageView(final View cellview) {
        // The cell must be a WDPageView, or the cast throws.
        this.mCurrentPageView = (WDPageView) cellview;
    }

    public void updateUI() {
        // Full refresh in order: grid geometry, then the page list, then the adapter redraw, then
        // the listener and update notice on the first page view.
        updateLayout();
        updateDatas();
        doUIRefresh();
        notifyDataUpdated();

    }

    public void updateLayout() {

        // A fragment that started in portrait skips relayout while in landscape in normal mode and
        // leaves the grid as it was.
        if (initIsLandscape == false && mInited && pageAdapter.isNormalMode()) {
            AppLogger.e(TAG, "updateLayout--->isLandscape!");
            return;
        }

        if (pageGridView == null) {
            AppLogger.e(TAG, "updateLayout--->mDragGridView==null!");
            return;
        }

        heightActionBar = 0;
        AppLogger.e(TAG, "updateLayout--->heightActionBar = " + heightActionBar);

        // Column width is a whole fraction of the display width: a display 1080 wide in portrait
        // gives 540-pixel columns, and one 1920 wide in landscape gives 480.
        WindowManager wm = (WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();

        if (mInited) {
            AppLogger.i(TAG, "-------------------------updateLayout---Landscape-----------------------------");
            pageGridView.setNumColumns(4);
            pageGridView.setColumnWidth(screenWidth / 4);

            pageAdapter.setCellWidth(screenWidth / 4);
        } else {
            AppLogger.i(TAG, "-------------------------updateLayout---Portrait-----------------------------");
            pageGridView.setNumColumns(2);
            pageGridView.setColumnWidth(screenWidth / 2);

            pageAdapter.setCellWidth(screenWidth / 2);
        }

        // scroll to the target page view, except in the add/remove page activity
        if (getActivity() != null && getActivity() instanceof WDAddRemovePageActivity) {
            AppLogger.d(TAG, "updateLayout--->is WDAddRemovePageActivity");
        } else {
            // The posted scroll runs after this layout pass and happens only while
            // needAdjustPosition is armed, which it then clears.
            final boolean isPortrait = needAdjustPosition;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (needAdjustPosition) {
                        WrendaCommonUtils.smoothScrollToPositionFromTop(pageGridView, targetPageIndex, m_scrollListener);
                        if(singlePageViewLeft.getVisibility() != View.VISIBLE) {
                            singlePageViewLeft.setVisibility(View.VISIBLE);
                            singlePageViewLeft.setVisibility(View.GONE);
                        }
                        needAdjustPosition = false;
                    }
                }
            });
        }

        // The grid's top margin takes heightActionBar, which this method has just reset to 0.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pageGridView.getLayoutParams();
        params.topMargin = heightActionBar;

        pageGridView.setLayoutParams(params);

        if (mCurrentPageView != null) {
            mCurrentPageView.refresh();
        }

        // The single-page view gets the status bar height on every layout.
        singlePageViewLeft.setStatusBarHeight(getStatusBarHeight());
    }

    /**
     * Update photo book dataList
     */
    public void updateDatas() {

        // The context is needed for the window manager; after release or detach this returns and
        // the list keeps its old entries.
        if (mContext == null) {
            AppLogger.e(TAG, "updateDatas--->m_context == null");
            return;
        }

        // This branch only sends a tracker event and clears the flag. It applies when a recreation
        // finds a non-empty list whose page count matches the book and no landscape edit was
        // flagged; the rebuild below runs in every case.
        if (m_refreshingData && pageReferences != null && pageReferences.size() > 0 && isBookCountChanged() == false && dataChangedInLandscape == false) {
            AppLogger.d(TAG, "updateDatas--->filter! just recreate");

            //log for tracker
            try {
                String sUserId = PhotoBookManager.getInstance().getCurrentPhotoBook() != null ? PhotoBookManager.getInstance().getCurrentPhotoBook().getUUID() : "";
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDArragePageFragment-updateDatas!", "book=" + sUserId + ", " + Preference.getInstallID(), Long.valueOf(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_refreshingData = false;
        }

        if (dataChangedInLandscape) {
            dataChangedInLandscape = false;
        }

        AppLogger.e("WREN-3644", "updateDatas!");

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        // Page views are built one cell wide minus a margin on each side, with the height
        // following the fixed page ratio; on a 1080-wide portrait display each width is 540 minus
        // twice EDGE_MARGIN_PX.
        if (screenWidth > screenHeight) {								// Landscape
            pageViewWidth = (int) (screenWidth / 4 - ArrangePageAdapter.EDGE_MARGIN_PX * 2);
            pageViewHeight = (int) (pageViewWidth * LayoutConstants.PAGE_HEIGHT_RATIO);
        } else {														// Portrait
            pageViewWidth = (int) (screenWidth / 2 - ArrangePageAdapter.EDGE_MARGIN_PX * 2);
            pageViewHeight = (int) (pageViewWidth * LayoutConstants.PAGE_HEIGHT_RATIO);
        }

        // The first and last pages are each added twice, so the list holds two more entries than
        // the book has pages, and book page i sits at list position i + 1. With four pages the
        // list is p0, p0, p1, p2, p3, p3; with a single page it is p0, p0.
        pageReferences.clear();
        int dataCount = PhotoBookPageHelper.instance().getPageCount();
        for (int i = 0; i < dataCount; i++) {
            if (i == 0) {
                WDPage tmpPage = PhotoBookPageHelper.instance().validatePage(0);
                pageReferences.add(new SoftReference<>(tmpPage));
            } else if (i == dataCount - 1) {
                WDPage tmpPage = PhotoBookPageHelper.instance().validatePage(dataCount - 1);
                pageReferences.add(new SoftReference<>(tmpPage));
            }
            WDPage tmpPage = PhotoBookPageHelper.instance().validatePage(i);
            pageReferences.add(new SoftReference<>(tmpPage));
        }

        // Cached cell views are dropped so the adapter builds them again from the new list.
        if (pageAdapter != null) {
            pageAdapter.clearPageViewCache();
        }
    }

    @Override
    public void doUIRefresh() {
        if (pageAdapter != null) {
            pageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives adapter events on the main thread: 1001 animation end, 1002 reorder, 1003 insert
     * after a position, 1004 delete, and 2001 a new page view to wire up.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    // An arg1 of 1 brings the single-page view to the front and hides the
                    // animation image; any other value shows and re-enables the grid.
                    if (msg.arg1 == 1) {

                        pageGridView.clearAnimation();
                        pageToRecvAninmationView.setVisibility(View.GONE);
                        singlePageViewLeft.setVisibility(View.VISIBLE);
                        singlePageViewLeft.bringToFront();

                    } else {
                        pageGridView.setVisibility(View.VISIBLE);
                        pageGridView.setEnabled(true);
                    }
                    break;

                case 1002:
                    // Only the arrange activity tracks reordering; it is told here so that its
                    // result can report the change.
                    if (getActivity() != null && getActivity() instanceof WDArrangePageActivity) {
                        m_orderChanged = true;
                        ((WDArrangePageActivity) getActivity()).setOrderChanged(m_orderChanged);
                    }
                    break;

                case 1003: {
                    int position = msg.arg1;
                    insertPageAt(position);
                }
                break;

                case 1004: {
                    int position = msg.arg1;
                    onPageDeleted(position);
                }
                break;

                // Each new cell view gets a listener so its taps, double taps and long presses
                // reach this fragment.
                case 2001: {
                    int position = msg.arg1;
                    WDPageView pv = (WDPageView) msg.obj;
                    if (pv != null) {
                        pv.setPhotoBookListener(new PageViewListener());
                    }
                }
                break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void hideBackgroundColorMenu() {
        // Closes the design activity's background menu, if it is open, before a page gesture is
        // acted on.
        if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
            if(((WDDesignPhotoBookActivity)getActivity()).isBackgroundColorMenuPresent()) {
                ((WDDesignPhotoBookActivity) getActivity()).showBackgroundcolorMenu(false);
            }
        }
    }

    @Override
    public void doUpdateAfterEnlargeShrink(WDPageView pageView, int index) {
        // Marks the book edited and redraws after a page was enlarged or shrunk.
        PhotoBookManager.getInstance().broadcastBookEdited();
        doUIRefresh();
        notifyDataUpdated();
    }

    /**
     * Photo book operation listener implementation
     */
    private class PageViewListener implements PageEventListener {

        /**
         * For ordinary pages, a tap on the photo area opens the layout screen when the tapped slot
         * holds no photo, or when the page is in its single-slot add state, unless the template is
         * text only. Other taps open the edit page if the page has content and the layout screen
         * if it has none.
         */
        @Override
        public void onPageClicked(WDPageView pageView, View view, boolean clickOnCaption, boolean clickOnPhotos) {

            hideBackgroundColorMenu();

            // The tapped view is cast to ImageTouchView, and its tag names the photo slot; a null
            // view leaves the slot name null.
            ImageTouchView showEditTagView = (ImageTouchView) view;
            String selectedCompositPath = null;

            if (showEditTagView != null) {
                selectedCompositPath = (String) showEditTagView.getTag();
            }

            // The page index is remembered in the design activity before any navigation.
            if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
                ((WDDesignPhotoBookActivity) getActivity()).rememberLastClickedPageIndex(pageView.getPageIndex());
            }

            if (pageView.getPageType() == WDPage.PageType.Page) {
                mCurrentPageView = pageView;
                LayoutTemplate layoutTemplate = pageView.getWDPage().getLayoutTemplate();
                if (!pageView.isSelectedPhotoSlotAdded(selectedCompositPath) && clickOnPhotos && !layoutTemplate.isTextOnlyTemplate()) {
                    gotoChangeLayout(pageView);
                } else if (pageView.isSlotAdd() && !pageView.isMultiPhotoSlot() && clickOnPhotos && !layoutTemplate.isTextOnlyTemplate())
                    gotoChangeLayout(pageView);
                else {
                    if (pageView.getWDPage().hasPhotoOrCaptionAdded()) {
                        jumpToEditPage(pageView);
                    } else {
                        gotoChangeLayout(pageView);
                    }
                }
            } else if (pageView.getPageType() == WDPage.PageType.CoverFront) {
                // Front cover: in the arrange activity, a photo-area tap on an empty slot of a
                // multi-slot cover opens a photo picker in place; otherwise a cover with content
                // opens the edit page and an empty one starts photo picking for the cover.
                mCurrentPageView = pageView;

                if (getActivity() != null && getActivity() instanceof WDArrangePageActivity
                        && (pageView.isMultiPhotoSlot()) && pageView.getWDPage().getPhoto(selectedCompositPath) == null && !clickOnCaption && clickOnPhotos) {
                    pageView.doPopupSelectPhotoPicker(view);
                } else {
                    if (pageView.getWDPage().hasPhotoOrCaptionAdded()) {
                        jumpToEditPage(pageView);
                    } else {
                        pickPhotosForCover(pageView.getWDPage());
                    }
                }
            } else if (pageView.getPageType() == WDPage.PageType.CoverRear) {
                // Rear cover: social books always open the edit page; other books follow the same
                // content check as the front cover.
                mCurrentPageView = pageView;
                if (isSocialBook()) {
                    jumpToEditPage(pageView);
                } else {
                    if (pageView.getWDPage().hasPhotoOrCaptionAdded()) {
                        jumpToEditPage(pageView);
                    } else {
                        pickPhotosForCover(pageView.getWDPage());
                    }
                }
            } else if (pageView.getPageType() == WDPage.PageType.CoverFrontBack || pageView.getPageType() == WDPage.PageType.CoverRearBack) {

                // Inside covers cannot be designed; tapping them only shows a notice dialog, and a
                // failure to show it is printed.
                try {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.TXT_TITLE_ALERTINSIDECOVER)
                            .setMessage(R.string.DLG_TXT_ALERTINSIDECOVER)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            }).create();
                    dialog.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public boolean onCaptionClicked(WDPageView pageView, View view) {
            hideBackgroundColorMenu();
            return false;
        }

        @Override
        public void onPageDoubleClicked(WDPageView pageView, View selectedView) {

            hideBackgroundColorMenu();

            // Double taps toggle enlarge and shrink, except on multi-slot front or rear covers,
            // where they are ignored.
            if (pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear) {
                if (pageView.isMultiPhotoSlot()) {
                    AppLogger.e(TAG, "onPageDoubleClicked--->return by multislot cover!");
                    return;
                }
            }
            doEnlargeShrink(pageView, mPageUpdateListener);
        }

        @Override
        public void onPageChanged(WDPageView pageView) {
            if (pageView == null) {
                AppLogger.e(TAG, "onPageChanged--->pageView==null!");
                return;
            }
            // Replaces the cached page at list position pageIndex + 1, matching the offset of the
            // doubled first entry in updateDatas; negative indexes are ignored.
            if (pageReferences != null && pageAdapter != null) {
                int pageIndex = pageView.getPageIndex();
                if (pageIndex >= 0) {
                    pageReferences.set(pageIndex + 1, new SoftReference<>(pageView.getWDPage()));
                    pageAdapter.notifyDataSetChanged();
                }
            } else {
                AppLogger.e(TAG, "onPageChanged--->m_dataList==null || mAdapter==null!");
            }
        }

        @Override
        public void onPageLeftSwipe(WDPageView pageView) {

        }

        @Override
        public void onPageRightSwipe(WDPageView pageView) {

        }

        @Override
        public void onPhotoBookChanged(int index) {
            AppLogger.d(TAG, "onPhotoBookChanged--->index = " + index);
            // A structural change flags a reorder in the arrange activity, then rebuilds the list
            // and redraws the grid.
            if (getActivity() != null && getActivity() instanceof WDArrangePageActivity) {
                m_orderChanged = true;
                ((WDArrangePageActivity) getActivity()).setOrderChanged(m_orderChanged);
            }

            updateDatas();
            doUIRefresh();
        }

        @Override
        public void setDirty(boolean dirty) {

        }

        @Override
        public void onPageLongPressed(WDPageView pageView, View selectedView) {
            hideBackgroundColorMenu();

            // A long press on the rear cover offers to flip the logo: the prompt offers to show it
            // when it is hidden and to hide it when it is shown.
            if (pageView.getPageType() == WDPage.PageType.CoverRear) {
                mCurrentPageView = pageView;
                contextMenuItems.clear();
                AlertBackCoverLogo(!pageView.getWDPage().isLogoShown());
            }

        }

        @Override
        public void onPhotoSlotImageDeleted(WDPageView pageView, View selectedView) {

        }
    }

    /**
     * Both orientations use a side margin and gap of 10% of the root width; landscape fits two
     * pages and portrait one. For a 1000-wide root, landscape gives (1000 - 100 - 100) / 2 = 400
     * and portrait 800, with heights scaled by the page ratio.
     */
    private void calculatePageSize() {
        containerWidth = deskRootView.getWidth();
        containerHeight = deskRootView.getHeight();

        if (mInited == true) {	//landscape
            AppLogger.i(TAG, "-------------------------calculatePageSize---Landscape-----------------------------");
            sideMargin = 0.1f * containerWidth;
            gutter = sideMargin;

            singlePageWidth = (containerWidth - sideMargin - gutter) / 2;
            singlePageHeight = singlePageWidth * LayoutConstants.PAGE_HEIGHT_RATIO;
        } else {
            AppLogger.i(TAG, "-------------------------calculatePageSize---Portrait-----------------------------");
            sideMargin = 0.1f * containerWidth;
            gutter = sideMargin;

            singlePageWidth = (containerWidth - sideMargin - gutter);
            singlePageHeight = singlePageWidth * LayoutConstants.PAGE_HEIGHT_RATIO;

        }
    }

    public float getSinglePageHeight() {
        // Computed on first use; a root not yet laid out has width 0, so the result stays 0 and
        // the next call computes again.
        if (Float.compare(singlePageHeight, 0) == 0) {
            calculatePageSize();
        }
        return singlePageHeight;
    }

    public float getSinglePageWidth() {
        if (Float.compare(singlePageWidth, 0) == 0) {
            calculatePageSize();
        }
        return singlePageWidth;
    }

    public void notifyCustomAnimationEnd() {
        if (animationListener != null) {
            animationListener.OnAnimationEnd();
        }
    }

    @Override
    public void onLayoutChanged(LayoutTemplate layoutTemplate) {
            // Applies the chosen template to both the last-used page view and the page in the
            // single-page view, saving each page that exists; either view may be absent.
            if (mCurrentPageView != null) {
                mCurrentPageView.changeLayout(layoutTemplate);
                if (mCurrentPageView.getWDPage() != null) {
                    mCurrentPageView.getWDPage().doSave();
                }
            }


            if (singlePageViewLeft != null && singlePageViewLeft.getPageView() != null) {
                singlePageViewLeft.getPageView().changeLayout(layoutTemplate);
                if (singlePageViewLeft.getPageView().getWDPage() != null) {
                    singlePageViewLeft.getPageView().getWDPage().doSave();
                }
            }



    }

    /**
     * Records the new menu and the heights of the new and previous menus,
     * passes the heights to the single page view and updates the layout.
     *
     * @param newMenu:
     *            new menu need show, if it is null, it means hide current menu.
     */
    WDMenuViewBase m_previousMenuView = null;
    WDMenuViewBase m_currentMenuView = null;
    int m_offsetMenu = 0;
    int m_previousMenuHeight = 0;
    int m_currentMenuHeight = 0;

    /**
     * A null menu clears everything, and a first menu records itself with both heights at 0.
     * Switching from an existing menu passes the new menu's height as current and the old one's as
     * previous. If reading a height throws, the old menu is not kept as previous.
     */
    public void updateLayoutByMenuSwitch(WDMenuViewBase newMenu) {
        if (m_currentMenuView == null) {
            AppLogger.e(TAG, "updateLayoutByMenuSwitch--->currentMenuContainerView==null!");
        }

        int actualTopMargin = 0;
        int actualNeedAdjustPadding = 0;

        if (newMenu == null) {
            AppLogger.e(TAG, "updateLayoutByMenuSwitch--->newMenu==null!");

            m_previousMenuView = null;
            m_currentMenuView = null;
            m_currentMenuHeight = 0;
            m_previousMenuHeight = 0;
        } else if (newMenu != null && m_currentMenuView != null) {
            try {
                actualNeedAdjustPadding = newMenu.getMenuTotalHeightInPixels();
                actualTopMargin = m_currentMenuView.getMenuTotalHeightInPixels();

                m_previousMenuView = m_currentMenuView;
                m_currentMenuView = newMenu;
                m_currentMenuHeight = actualNeedAdjustPadding;
                m_previousMenuHeight = actualTopMargin;
            } catch (Exception e) {
                e.printStackTrace();

                m_currentMenuView = newMenu;
                m_previousMenuView = null;
                m_currentMenuHeight = actualNeedAdjustPadding;
                m_previousMenuHeight = 0;
            }
        } else {

            m_currentMenuView = newMenu;
            m_previousMenuView = null;
            m_currentMenuHeight = 0;
            m_previousMenuHeight = 0;
        }

        // The single-page view receives the same two heights before the grid relayouts.
        if (singlePageViewLeft != null) {
            singlePageViewLeft.setCurrentMenuHeight(actualNeedAdjustPadding);
            singlePageViewLeft.setPreviousMenuHeight(actualTopMargin);
        }


        updateLayout();
    }

    /**
     * Page operation callback
     */
    @Override
    public void onClickArrangePage() {
        // No arranging happens here; the user only sees a tips dialog with an OK button.
        super.onClickArrangePage();

        try {
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.TXT_TITLE_ARRANGEPAGES)
                    .setMessage(R.string.DLG_TEXT_ARRANGEPAGES_TIPS_INPORTRAIT)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).create();
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClickBackground() {
        super.onClickBackground();
        // Assumes the host is the design activity and casts to it to open the background menu.
        if(getActivity() != null){
            ((WDDesignPhotoBookActivity)getActivity()).showBackgroundcolorMenu(true);
        }
    }

    @Override
    public void onClickAddPage() {
        if(getActivity() == null){
            AppLogger.e(TAG, "onClickAddPage--->getActivity()==null!");
            return;
        }

        super.onClickAddPage();

        // At or above the developer page limit, only the maximum warning appears. Otherwise the
        // dialog starts at 1 and is capped at the remaining room, so a limit of 100 with 40 pages
        // allows up to 60; the choice comes back through setItemQuantity.
        if(PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() >= DeveloperPreferences.pageMaxNum()) {
            PhotoBook.showMaximumWarningDialog(getActivity());
        } else {
            AddPageDialog pageNumberDialog = AddPageDialog.getInstance();
            pageNumberDialog.setM_IQuantityUpdate(this);

            Bundle bundle = new Bundle();
            bundle.putInt("max", DeveloperPreferences.pageMaxNum() - PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount());
            bundle.putInt("quantity", 1);
            pageNumberDialog.setArguments(bundle);
            pageNumberDialog.show(getActivity().getSupportFragmentManager(), "WDPageNumberDialog");
        }
    }

    @Override
    public void onClickDeletePage() {
        if(getActivity() == null){
            AppLogger.e(TAG, "onClickDeletePage--->getActivity()==null!");
            return;
        }

        super.onClickDeletePage();

        // Deletion happens in the add/remove screen, opened in mode 2 at the current first visible
        // position; its result arrives as request 1008.
        Intent intent = new Intent(getActivity(), WDAddRemovePageActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("startindex", mPageViewIndex);
        startActivityForResult(intent, 1008);
    }

    @Override
    public void onClickMetadata() {
        // The metadata screen starts with the book's four social metadata switches and returns as
        // request 1010 through the activity.
        if(getActivity() != null && PhotoBookManager.getInstance().getCurrentPhotoBook() != null){
            super.onClickMetadata();
            Intent intent = new Intent(getActivity(), SelectMetadataActivity.class);

            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();

            intent.putExtra("metadata_likes", photoBook.isSocialMetaLikes());
            intent.putExtra("metadata_caption", photoBook.isSocialMetaCaption());
            intent.putExtra("metadata_location", photoBook.isSocialMetaLocation());
            intent.putExtra("metadata_date", photoBook.isSocialMetaDate());

            getActivity().startActivityForResult(intent, 1010);
        }else{
            AppLogger.e(TAG, "onClickMetadata--->getActivity()==null || CurrentPhotoBook==null!");
        }
    }

    private void setBottomPadding(int newMenuHeight) {
        // The bottom padding keeps the last cells clear of the shared menu.
        pageGridView.setPadding(0, 0, 0, newMenuHeight);
    }

    public void flipToFront() {
        // Scrolls to the start and, if no page view is current, builds one for list position 1,
        // which holds the book's first page.
        pageGridView.smoothScrollToPosition(0);
        if (mCurrentPageView == null) {
            mCurrentPageView = getPageViewByIndex(1);
        }
    }

    private int getPreviousPageIndex(int currentSelectedPos) {

        int resetIndex = -1;

        // Returns the previous position for interior cells and -1 for the first or last cell: with
        // 10 cells, 3 gives 2, while 0 and 9 give -1.
        if (currentSelectedPos > 0
                && currentSelectedPos < pageAdapter.getCount() - 1) {
            int previousIndex = currentSelectedPos;

            resetIndex = previousIndex - 1;
        }

        return resetIndex;
    }

    @Override
    public void onBackgroundColorSelected(final BackgroundSpec bgColor) {

        // Marks the host dirty and the book edited, then applies the background to all fragments,
        // to the book and to its page views before redrawing.
        if (mFragmentObject != null) {
            mFragmentObject.setDirty(true);
        }
        PhotoBookManager.getInstance().broadcastBookEdited();

        if (bgColor.getType() != BackgroundSpec.BackgroundType.COLOR && bgColor.getType() != BackgroundSpec.BackgroundType.PATTERN) {
            bgColor.getType();
        }

        mSelectedBkColor = bgColor;

        if (getActivity() instanceof WDDesignPhotoBookActivity) {
            ((WDDesignPhotoBookActivity) getActivity()).updateBackgroundColorInAllFragment(mSelectedBkColor);
        }

        PhotoBookManager.getInstance().getCurrentPhotoBook().setBookBg(bgColor);
        PhotoBookManager.getInstance().getCurrentPhotoBook().changeBackgroundForPageViews(new PhotoBook.BackgroundChangeListener() {
        });

        doUIRefresh();
    }

    public void notifyDataUpdated() {
        // Wires up and notifies only the view for list position 0, falling back to position 1; an
        // empty list only logs.
        if (pageReferences != null && pageReferences.size() > 0) {

            WDPageView selectedPageView = getPageViewByIndex(0);
            if (selectedPageView == null) {
                selectedPageView = getPageViewByIndex(1);
            }

            if (selectedPageView != null) {
                selectedPageView.setPhotoBookListener(new PageViewListener());
                selectedPageView.notifyPhotoBookUpdated();
            }

        } else {
            AppLogger.e(TAG, "notifyPhotoBookUpdated---m_dataList==null");
        }
    }

    public int getPageViewIndex() {
        // Falls back to the first visible grid position until a scroll or the setter has stored
        // one.
        if (mPageViewIndex < 0) {
            mPageViewIndex = pageGridView.getFirstVisiblePosition();
        }
        return mPageViewIndex;
    }

    public void setCurrentPageViewIndex(int index) {
        if (index < 0) {
            return;
        }
        mPageViewIndex = index;
    }

    public void initPageToPageViewIndex(int newPageIndex) {
        AppLogger.d("rotate_restore", "index = " + newPageIndex + ", mRestorePosition = " + mPageViewIndex);
        // Stores the target and scrolls at once if the grid exists; recordPosition is reset here,
        // while the recording variant below keeps the helper's return value instead.
        targetPageIndex = newPageIndex;

        if (pageGridView != null) {
            WrendaCommonUtils.smoothScrollToPositionFromTop(pageGridView, targetPageIndex, m_scrollListener);
            recordPosition = -1;
        }
    }

    private int recordPosition = -1;

    public void initPageToPageViewIndexRecordPosition(int newPageIndex) {

        AppLogger.d("rotate_restore", "index = " + newPageIndex + ", mRestorePosition = " + mPageViewIndex);
        targetPageIndex = newPageIndex;

        if (pageGridView != null) {
            recordPosition = WrendaCommonUtils.smoothScrollToPositionFromTop(pageGridView, targetPageIndex, m_scrollListener);
        }
    }

    /**
     * Sets the list index to scroll to, as given by the add/remove page activity.
     * @param nIndex PageIndex of the changed page
     */
    public void setInitListIndexFromAddRemoveActivity(int nIndex) {
        // Only stores the index; onCreateView or the next armed updateLayout does the scrolling.
        AppLogger.d(TAG, "setInitListIndex index = " + nIndex);
        targetPageIndex = nIndex;
    }

    private WDPageView getPageViewByIndex(int index) {

        // The index is a list position, not a book page index. A cleared soft reference or a
        // failed lookup leads to the page being validated again and stored back at that position,
        // and a fresh view is then built at the current cell size.
        WDPage page = null;
        if (pageReferences != null && pageReferences.size() > 0) {
            try {
                page = pageReferences.get(index).get();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (mContext == null) {
            AppLogger.e(TAG, "getPageViewByIndex--->m_context == null");
            return null;
        }

        if (page == null) {							// if the page is not be cached, or cache is outdated, just add a new one for cache
            AppLogger.e(TAG, "getPageViewByIndex--->page == null");
            page = PhotoBookPageHelper.instance().validatePage(index);
            pageReferences.set(index, new SoftReference<>(page));
        }

        WDPageView bkPageView = page.getPageView(mContext, pageViewWidth, pageViewHeight, new WDPageView.ImageLoadListener() {
            @Override
            public void onImageLoadingComplete(Bitmap loadedImage, WDPageView pageView, PhotoSlot slot) {

            }

            @Override
            public void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot) {

            }

            @Override
            public void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot) {

            }

            @Override
            public void onPageLoadingComplete(WDPageView pageView) {

            }
        }, false);

        // Each built view gets click and gesture support so it can report to any listener set on
        // it.
        bkPageView.addOnClickSupport();
        bkPageView.addGestureListener(false);


        return bkPageView;
    }

    private void loadLatestAlbum() {
        // Uses the gallery's latest album and its source; an album without an id is dropped while
        // its source is kept.
        mSelectedAlbum = BaseGalleryProvider.getLatestAlbum();
        if (mSelectedAlbum != null) {
            mSelectedSource = mSelectedAlbum.from;
            if (mSelectedAlbum.id == null) {
                mSelectedAlbum = null;
            }
        }
    }

    @Override
    public void jumpToEditPage(WDPageView pageView) {
        // Closes the undo snackbar after the base class opens the edit page.
        super.jumpToEditPage(pageView);
        closeDrawer();
    }

    public void gotoChangeLayout(final WDPageView pageView) {

        // Covers get the select-cover provider limited to caption templates, single mode and an
        // edit-page jump, and return as 1006; ordinary pages use the full provider and return as
        // 1003. Both screens are started on the activity, so their results reach this fragment
        // only through the host's onActivityResult.
        if (getActivity() == null) {
            AppLogger.e(TAG, "gotoChangeLayout: activity = null");
            return;
        }

        closeDrawer();
        loadLatestAlbum();
        mCurrentPageView = pageView;
        Intent intent = new Intent(getActivity(), WDChangeLayoutActivity.class);
        // The tapped slot, if there is one, is passed on to the layout screen.
        if (pageView.getM_gesture_imageView() != null) {
            intent.putExtra("slot", pageView.getM_gesture_imageView().getPhotoSlot());
        }
        intent.putExtra("halfscreenmode", true);
        intent.putExtra("page_index", pageView.getPageIndex());
        intent.putExtra("latestAlbum", mSelectedAlbum);
        intent.putExtra("latestSource", mSelectedSource);
        if (pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear) {
            PageViewProvider.instance().InitPageViewProvider_SelectCover(pageView.getWDPage(), pageView.getPageIndex(), PageViewProvider.TemplateFilterMode.CaptionOnly);
            intent.putExtra("singlemode", true);
            intent.putExtra("jumptoeditpage", true); //jumptoEdit
            intent.putExtra("title", RegionHelper.getString(R.string.TXT_SELECT_LAYOUT));
            intent.putExtra("coverTemplateListMode", PageViewProvider.TemplateFilterMode.CaptionOnly);
            getActivity().startActivityForResult(intent, 1006);
        } else {
            PageViewProvider.instance().InitPageViewProvider(pageView.getWDPage(), pageView.getPageIndex());
            intent.putExtra("singlemode", false);
            getActivity().startActivityForResult(intent, 1003);
        }
        getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    //common menu
    private void setCommonMenuVisible(boolean visible) {
        // Acts only when a host object is set, and then casts the activity to the design activity.
        // Once the show animation ends, the grid's bottom padding follows the common menu's
        // height.
        this.commonMenuVisible = visible;
        if (visible) {
            if (mFragmentObject != null) {
                ((WDDesignPhotoBookActivity)getActivity()).showCommonMenu(true, new MenuViewPresenter.MenuViewAnimationListener() {
                    @Override
                    public void menuViewWillAnimate(WDMenuViewBase menu, int pixelsOffset, int animDuration) {
                    }

                    @Override
                    public void menuViewDidAnimate(WDMenuViewBase menu, int pixelsOffset, int animDuration) {
                        if (mWDCommonMenuView != null) {
                            setBottomPadding(mWDCommonMenuView.getMenuTotalHeightInPixels());
                        }
                    }
                });
            }

        } else {
            if (mFragmentObject != null) {
                ((WDDesignPhotoBookActivity)getActivity()).showCommonMenu(false, new MenuViewPresenter.MenuViewAnimationListener() {
                    @Override
                    public void menuViewWillAnimate(WDMenuViewBase menu, int pixelsOffset, int animDuration) {
                    }

                    @Override
                    public void menuViewDidAnimate(WDMenuViewBase menu, int pixelsOffset, int animDuration) {
                    }
                });
            }

        }
    }

    /**
     * Acts only in the add/remove screen: enabling shows home-as-up without the home icon, uses a
     * tick icon on Lollipop or later, and hides the header view; disabling removes home-as-up and
     * shows the header again.
     */
    private void updateAddRemoveActionBar(boolean bEnable) {

        if (getActivity() instanceof WDAddRemovePageActivity) {

            ActionBar ab = ((WDAddRemovePageActivity)getActivity()).getSupportActionBar();
            if (ab == null) {
                return;
            }

            RelativeLayout groupUploadHeaderView = (RelativeLayout) getActivity().findViewById(R.id.welcome_drawer_layout);

            if (bEnable) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ((FBYActivity)getActivity()).setHomeAsUp(R.drawable.ic_action_tick, true);

                groupUploadHeaderView.setVisibility(View.GONE);
            } else {
                ab.setDisplayHomeAsUpEnabled(false);
                groupUploadHeaderView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void resetAddorDelete() {
        // Makes the backup from before the first add or delete the current book again and saves
        // it; without a backup nothing changes.
        if (m_BackupPhotoBook != null) {
            PhotoBookManager.getInstance().setCurrentPhotoBook(m_BackupPhotoBook);
            PhotoBookManager.getInstance().getCurrentPhotoBook().save();
        }
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

    // to insert a new page (blank) after the position page.
    private void insertPageAt(int position) {

        // The backup is taken before the first insert. The new page goes in at position - 1 for
        // interior cells, so position 5 passes 4, and at -1 for the first or last cell.
        if (m_BackupPhotoBook == null){
            m_BackupPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook().doCopy(true);
        }

        int index = getPreviousPageIndex(position);
        PhotoBookManager.getInstance().getCurrentPhotoBook().addPageWithType(index, WDPage.PageType.Page);

        updateDatas();
        doUIRefresh();
    }

    // delete given page
    @Override
    public void onPageDeleted(int position) {

        // Position 1 and the second-to-last cell are covers, which are reset rather than removed:
        // captions and photos are cleared and the first matching template is applied (type 1
        // enlarged for the front, type 2 default for the rear, with the default template as
        // fallback). The spine flag is then cleared, and the cover background becomes white when
        // it differs from the book's.
        if (position == 1 || position == pageAdapter.getCount() - 2) {
            // reset the cover page
            WDPage coverPage = null;
            if (position == 1) {
                coverPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverFront();
            } else {
                coverPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverRear();
            }
            // The host is marked dirty and the backup taken only when the cover had content.
            if (coverPage.hasPhotoOrCaptionAdded() || coverPage.hasCaptionAdded()) {
                setActivityDirty(true);

                if(m_BackupPhotoBook == null) {
                    m_BackupPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook().doCopy(true);
                }
            }
            coverPage.removeCaptions();
            coverPage.removeAllPhotos();
            WDPage.LayoutMode layoutMode = WDPage.LayoutMode.ModeEnlarge;
            int templateType = 1;
            if (coverPage.getPageType() == WDPage.PageType.CoverRear) {
                templateType = 2;
                layoutMode = WDPage.LayoutMode.ModeDefault;
            }

            List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(templateType, 1, layoutMode);
            if (templates != null && templates.size() > 0) {
                coverPage.setLayoutTemplate(templates.get(0));
            } else {
                coverPage.setLayoutTemplate(LayoutTemplateManager.getInstance().getDefaultLayoutTemplate());
            }
            coverPage.setLayout(layoutMode);

            if (PhotoBookManager.getInstance().getCurrentPhotoBook().isCoverSpineSet()) {
                PhotoBookManager.getInstance().getCurrentPhotoBook().setIsCoverSpineSet(false);
            }

            BackgroundSpec backgroundSpec = coverPage.getBgObj();
            BackgroundSpec bookBg = PhotoBookManager.getInstance().getCurrentPhotoBook().getBookBg();

            if (backgroundSpec != null && !backgroundSpec.equals(bookBg)) {
                ColorBackground background = new ColorBackground(DeviceUtils.hexStringForColor(Color.WHITE));
                PhotoBookManager.getInstance().getCurrentPhotoBook().setCoverBg(background);
            }

            coverPage.doSave();

            doUIRefresh();
            notifyDataUpdated();


        } else {
            // Interior pages can be stopped by the delete warning; otherwise the host is marked
            // dirty and the backup taken before anything is removed.
            if (showDeletePageWarning(position)) {
                return;
            }

            setActivityDirty(true);
            if (m_BackupPhotoBook == null) {
                m_BackupPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook().doCopy(true);
            }

            // A book of exactly 20 pages keeps its count: after removal one page is added back and
            // the whole list is rebuilt.
            boolean isMinimumPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() == 20 ? true : false;
            if (isMinimumPage) {
                AppLogger.e(TAG, "onPageDeleted--->count is minimum!");
            }

            if (getPreviousPageIndex(position) != -1) {
                WDPageView selectedPageView = getPageViewByIndex(position);
                if (selectedPageView != null) {
                    selectedPageView.setPhotoBookListener(null);
                    selectedPageView.removePage();
                    if (isMinimumPage) {    //delete, add one page to replace it.
                        pageReferences.remove(position);
                        PhotoBookManager.getInstance().getCurrentPhotoBook().addPages(1);

                        updateDatas();
                        doUIRefresh();
                        notifyDataUpdated();
                    } else {
                        // Otherwise the list is trimmed in place rather than rebuilt, and the page
                        // count is read after removePage has run. For an even count, the entry
                        // four from the end is removed before the one at position; with 26
                        // entries, index 22 goes first and then position.
                        if (PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() % 2 == 0) {
                            pageReferences.remove(pageReferences.size() - 4);
                            pageReferences.remove(position);
                        } else {//odd pages

                            // For an odd count, only the deleted entry goes, and the page behind a
                            // fresh view for UI index count - 3 is inserted three entries from the
                            // end.
                            pageReferences.remove(position);

                            WDPageView tmpPageView = (WDPageView) PhotoBookPageHelper.instance().getViewByIndex(mContext, PhotoBookManager.getInstance().getCurrentPhotoBook().getAllUIPageCount() - 3, pageViewWidth, pageViewHeight, false);
                            tmpPageView.addOnClickSupport();
                            tmpPageView.addGestureListener(false);
                            pageReferences.add(pageReferences.size() - 3, new SoftReference<WDPage>(tmpPageView.getWDPage()));

                        }
                        doUIRefresh();
                        notifyDataUpdated();
                    }
                }
            }

        }
    }

    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> deletedPage) {
        // Scrolls to the index the book reports for the first deleted page, then drops the cached
        // cells and redraws.
        if (deletedPage != null && deletedPage.size() > 0) {
            int selectedIndex = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageIndex(deletedPage.get(0));
            if (pageGridView != null) {
                pageGridView.smoothScrollToPosition(selectedIndex);
            }
            pageAdapter.clearPageViewCache();
            doUIRefresh();

        }
    }

    /**
     * Page size change listener
     */
    private class GridSizeObserver implements DragGridViewNew.SizeChangedListener {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {

            // dont optimize
            mInited = isLandscape();
            // Re-reads the orientation on every grid resize and relayouts, except when a
            // portrait-started fragment in normal mode is now in landscape, the same case
            // updateLayout skips.
            if (mInited && (initIsLandscape == false && pageAdapter.isNormalMode() == true)) {
                return;
            }

            updateLayout();
        }
    }

    /**
     * Page size change listener
     */
    private class DeskRootSizeObserver implements DeskRootView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {

            // While the grid is hidden, a resize relayouts and rebuilds the list, except in that
            // landscape case; while the grid is shown in normal mode, only the bottom padding
            // follows the common menu.
            if (pageGridView.getVisibility() != View.VISIBLE) {
                mInited = isLandscape();
                if (!mInited || initIsLandscape == true || pageAdapter.isNormalMode() == false) {
                    updateLayout();
                    updateDatas();
                    doUIRefresh();
                }

            } else {
                if (mWDCommonMenuView != null && pageAdapter.isNormalMode()) {
                    setBottomPadding(mWDCommonMenuView.getMenuTotalHeightInPixels());
                }
            }
            // On Android 7.0 and later, a full updateUI is posted after every root resize.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }

            // The tutorial is shown only in portrait, 50 ms after the menu icon is hidden, over
            // the grid and its adapter.
            if (mFragmentObject != null && mFragmentObject.isShowTutorial() && !isLandscape()) {
                mFragmentObject.hideMenuIcon();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFragmentObject.showTutorialBg();
                        mFragmentObject.showTutorial(pageGridView, pageAdapter, 0, 0, 0, 0);
                    }
                }, 50);
            }
        }
    }

    // if the WDPage type is CoverFront or CoverRear, should select cover when merge pages.
    @Override
    public void onPageMerged(int position, int selectedIndex, WDPage.PageType pageType) {


        // The host is marked dirty first; a missing book stops the method there.
        setActivityDirty(true);
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (photoBook == null) {
            AppLogger.e(TAG, "mergeItems--->photoBook==null!");
            return;
        }

        WDPage coverPage = null;
        // Below 20 pages, one page is added and the list rebuilt; otherwise the list is trimmed in
        // place with the same even and odd rule as in onPageDeleted.
        boolean isMinimumPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() < 20 ? true : false;
        if (isMinimumPage) {
            AppLogger.e(TAG, "onPageMerged--->count is less than minimum!");
        }

        if (isMinimumPage) {
            PhotoBookManager.getInstance().getCurrentPhotoBook().addPages(1);
            updateDatas();
            doUIRefresh();
            notifyDataUpdated();
        } else {
            if (PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() % 2 == 0) {
                pageReferences.remove(pageReferences.size() - 4);
                pageReferences.remove(position);
            } else {//odd pages
                pageReferences.remove(position);
                WDPageView tmpPageView = (WDPageView) PhotoBookPageHelper.instance().getViewByIndex(mContext, PhotoBookManager.getInstance().getCurrentPhotoBook().getAllUIPageCount() - 3, pageViewWidth, pageViewHeight, false);
                tmpPageView.addOnClickSupport();
                tmpPageView.addGestureListener(false);
                pageReferences.add(pageReferences.size() - 3, new SoftReference<WDPage>(tmpPageView.getWDPage()));
            }
            doUIRefresh();
            notifyDataUpdated();
        }


        // A merge involving a cover then opens cover selection, returning as 1006 with an
        // edit-page jump and a restore of the backup requested. The front cover's view is taken at
        // selectedIndex + 1; the rear's at selectedIndex, or at selectedIndex + 1 when a page was
        // just added.
        if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {


            if (pageType == WDPage.PageType.CoverFront) {
                mCurrentPageView = getPageViewByIndex(selectedIndex + 1);
                coverPage = photoBook.getPageCoverFront();
            } else {
                if (isMinimumPage)
                    mCurrentPageView = getPageViewByIndex(selectedIndex + 1);
                else
                    mCurrentPageView = getPageViewByIndex(selectedIndex);
                coverPage = photoBook.getPageCoverRear();
            }

            Intent intent = new Intent(getActivity(), WDSelectCoverActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("page_index", photoBook.getPageIndex(coverPage));
            intent.putExtra("layoutmode", coverPage.getLayout().getValue());
            intent.putExtra("jumptoeditpage", true);
            intent.putExtra("iscovermergemode", true);
            intent.putExtra("NEED_RESTORE_BACKUP", true);

            getActivity().startActivityForResult(intent, 1006);
            getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        }

    }

    @Override
    public void onSpineClicked() {
        // Opens the spine text editor with the front cover as the page at index 0, started on the
        // activity as request 1007.
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (photoBook == null) {
            AppLogger.e(TAG, "onSpineClicked--->photoBook==null!");
            return;
        }

        Intent intent = new Intent(getActivity(), WDEditSpineTextActivity.class);
        intent.putExtra("page", photoBook.getPageCoverFront());
        intent.putExtra("page_index", 0);

        getActivity().startActivityForResult(intent, 1007);
        getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    private void setActivityDirty(boolean dirty) {
        // Only the add/remove activity tracks a dirty flag; other hosts are left unchanged.
        if (getActivity() != null && getActivity() instanceof WDAddRemovePageActivity) {
            WDAddRemovePageActivity activity = (WDAddRemovePageActivity) getActivity();
            activity.setDirty(dirty);
        }
    }

    @Override
    protected void doShowBackCoverLogo(boolean doShow) {
        // Acts on the page view stored by the rear-cover long press; without one it only logs.
        if (mCurrentPageView == null) {
            AppLogger.e(TAG, "doShowBackCoverLogo--->menu_PageView==null!");
            return;
        }

        if (doShow) {
            AppLogger.d(TAG, "onContextItemSelected--->MENU_REAR_LOGO_SHOW");
            mCurrentPageView.doShowLogo(true);
        } else {
            AppLogger.d(TAG, "onContextItemSelected--->MENU_REAR_LOGO_HIDE");
            mCurrentPageView.doShowLogo(false);
        }
    }

    /**
     * Each merge broadcast replaces any open snackbar with a six-second undo bar. Undo makes the
     * book's previous revision current and notifies the first page view; if there is no previous
     * revision, nothing happens.
     */
    private BroadcastReceiver pageMergedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeDrawer();
            mSnackbar = Snackbar.make(pageGridView, R.string.TXT_SNACKBAR_UNDO_MSG, 6000).setAction(R.string.TXT_SNACKBAR_BTN_UNDO, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook().loadPreviousRevision();
                    if (photoBook != null) {
                        PhotoBookManager.getInstance().setCurrentPhotoBook(photoBook);
                        notifyDataUpdated();
                    }
                }
            });

            // The message may wrap to two lines; if the text view cannot be adjusted, the error is
            // printed and the bar still shows.
            try {
                TextView textview = (TextView) mSnackbar.getView().findViewById(R.id.snackbar_text);
                textview.setMaxLines(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSnackbar.show();
        }
    };

    public void setDataChangedInLandscape(boolean bDataChanged) {
        dataChangedInLandscape = bDataChanged;
    }

    /**
     * Counts only ordinary pages whose soft references are still alive, so cleared references
     * lower the cached count. A change is reported only when both counts are positive and differ:
     * 24 in the book against 22 cached is a change, while 0 against anything is not.
     */
    private boolean isBookCountChanged() {
        int currentPageCount = 0;		//current book pageView
        int previousPageCount = 0;		//data reference list

        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (photoBook != null) {
            currentPageCount = PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount();
        }

        for (SoftReference<WDPage> resf : pageReferences) {
            WDPage page = resf.get();

            if (page != null && page.getPageType() == WDPage.PageType.Page) {
                previousPageCount++;
            }
        }

        boolean ret = (currentPageCount > 0 && previousPageCount > 0 && currentPageCount != previousPageCount);
        AppLogger.d(TAG, "isBookCountChanged--->cur = " + currentPageCount + ", pre = " + previousPageCount + ", ret = " + ret);
        return ret;
    }

    private boolean showDeletePageWarning(int position) {
        // Returns true, after showing an OK-only warning, only when the book has 20 pages or
        // fewer, the position is an interior cell and its page view shows its add icon; true tells
        // onPageDeleted to stop.
        if (PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() <= 20) {

            if (getPreviousPageIndex(position) == -1) {
                return false;
            }

            WDPageView selectedPageView = getPageViewByIndex(position);
            final boolean shouldDraw = selectedPageView != null && selectedPageView.isAddIconShown();
            if (shouldDraw) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setMessage(RegionHelper.getString(R.string.TXT_DELETEPAGE_WARNING));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, RegionHelper.getString(R.string.TXT_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
