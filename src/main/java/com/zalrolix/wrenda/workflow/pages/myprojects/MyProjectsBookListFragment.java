/*
 * Shows a list of photo books whose behaviour depends on the "BookMode" argument: "InProgress"
 * lists the local books from PhotoBookManager, "FreePrintsBooks" (the default) lists premade books
 * cached by PremadeBooksHelper together with banners, and other values send taps to
 * WDPurchasedBookDetailActivity. A tap goes through openBook, which downloads a premade book,
 * opens a local book in the design screen once DeveloperPreferences is ready, or starts the detail
 * screen. A long press opens a support action mode whose delete item removes the books collected
 * in selectedBooks, either locally or first on the server. One ProgressDialog field is shared by
 * the loading, deleting, downloading and reconnecting flows, and some of them drop it after
 * dismissal. A broadcast receiver and a helper listener, registered in onCreateView and removed in
 * onDestroy, keep the premade list current.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookInfo;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.view.BaseDrawerMenuScrollView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements IDeveloperPreferencesListener so that DeveloperPreferences.update(this), started from
 * the retry button of the network error dialog, reports back through dataReadyNow.
 */
public class MyProjectsBookListFragment extends BaseDesignPhotoBookFragment implements IDeveloperPreferencesListener {
    private static final String LOG_TAG = "MyProjectsBookListFragment";

    /**
     * Replaced in onCreateView only by a non-empty "BookMode" argument. It is compared
     * case-insensitively everywhere and read again at each event, so listeners wired before it is
     * set still see the final value.
     */
    String bookMode = "FreePrintsBooks";

    /**
     * Created lazily in several places. refreshAdapter and hideLoadingDialog set it to null after
     * dismissing, so the next flow builds a fresh dialog, while hideProgress keeps the same
     * instance for reuse.
     */
    ProgressDialog progressDialog;
    private FrameLayout banner;
    private FrameLayout closeBannerButton;
    private FrameLayout graphicBanner;
    private FrameLayout closeGraphicBannerButton;
    private ImageView graphicBannerImage;

    /**
     * Stays null until loadPremadeBooks stores the helper's list here. deletePhotoBook removes
     * entries from this list object, and refreshAdapter hands it to each new adapter.
     */
    List<PhotoBookInfo> premadeBooks = null;
    /**
     * Re-read from PhotoBookManager.allPhotoBooks() before each use; its size decides whether the
     * empty-state text or the list is shown.
     */
    List<PhotoBookInfo> projectBooks = new ArrayList<PhotoBookInfo>();
    /**
     * Books checked while the action mode is open. toggleSelection adds or removes entries by
     * uuid. Entering or leaving edit mode clears it, and so does the action mode's destroy
     * callback.
     */
    List<PhotoBookInfo> selectedBooks = new ArrayList<PhotoBookInfo>();
    /**
     * Static, so one value is shared by every instance. It becomes true when the action mode is
     * prepared, and false when the mode is destroyed or edit mode is left.
     */
    public static boolean actionModeActive = false;

    /**
     * In "InProgress" mode this is a LocalPhotoBookAdapter created once in onCreateView. In other
     * modes refreshAdapter replaces it with a new OnlinePhotoBookAdapter on every reload.
     */
    BaseBookAdapter bookAdapter = null;

    // Actionbar context menu
    private ActionMode actionMode = null;
    private TextView tipLine1;
    private TextView tipLine2;
	private TextView lonelyText;

    // id of the in-progress book waiting for the developer preferences to be ready
    private String pendingBookId;

    ListView bookList;
    Handler handler = new Handler();
    /**
     * Static scroll position saved when the list goes idle and restored by refreshAdapter through
     * setSelectionFromTop. It therefore outlives each adapter replacement and is shared by all
     * instances. For example, if item 3 is first with its top at -40 px, item 3 is shown again
     * shifted 40 px up.
     */
    private static int firstVisibleOffset;
    private static int firstVisiblePosition;

    /**
     * Passed to both adapter kinds. A view tag can be a LocalPhotoBookAdapter.ViewHolder or a
     * PhotoBookInfo, and either leads to openBook. Views with no tag or another tag type are
     * ignored.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {

                if (v.getTag() instanceof LocalPhotoBookAdapter.ViewHolder) {
                    final PhotoBookInfo bookinfo = ((LocalPhotoBookAdapter.ViewHolder) v.getTag()).bookItem;
                    openBook(bookinfo);
                } else if (v.getTag() instanceof PhotoBookInfo) {
                    final PhotoBookInfo bookinfo = (PhotoBookInfo) v.getTag();
                    openBook(bookinfo);
                    AppLogger.e(LOG_TAG, " the tag of PhotoBookAdapter is not a PhotoBookDescription");
                }
            }
        }
    };
    /**
     * Dispatches on bookMode, and a null book does nothing. A premade book is downloaded using
     * uuid as its id and the version field as its preview URL. An in-progress book id is stored in
     * pendingBookId so that dataReadyNow can open it after a retry. Any other mode starts the
     * detail screen.
     */
    private void openBook(PhotoBookInfo bookinfo) {
        if (bookinfo == null) {
            return;
        }
        final Bundle bundle = new Bundle();
        if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
            String premadeBookId = bookinfo.uuid;
            String videoUrl = bookinfo.version;
            downloadPremadeBook(premadeBookId, videoUrl);
            return;
        } else if (bookMode.equalsIgnoreCase("InProgress")) {
            // Stored before the readiness check so that the retry path in showNetworkErrorDialog
            // and dataReadyNow opens the same book.
            pendingBookId = bookinfo.uuid;
            if (DeveloperPreferences.isReady()) {
                openDesignBook(bookinfo.uuid);
            } else {
                showNetworkErrorDialog();
            }
            return;
        } else {
            // Keys and source fields pair up as written, not by name: rowId goes under
            // "BookVersion", version under "BookCover", and the boolean flags each feed a
            // differently named key. Change both sides together.
            bundle.putString("BookUID", bookinfo.uuid);
            bundle.putString("BookVersion", bookinfo.rowId);
            bundle.putString("BookMode", bookMode);
            bundle.putInt("BookPages", bookinfo.bookType);
            bundle.putString("BookName", bookinfo.name);
            bundle.putString("OrderId", bookinfo.premadeBookId);
            bundle.putString("BookCover", bookinfo.version);
            bundle.putBoolean("isIpsDone", bookinfo.isHidden);
            bundle.putBoolean("is_printable_ready",bookinfo.isSelfService);
            bundle.putBoolean("is_album_ready",bookinfo.isDeleted);
            bundle.putBoolean("canCancel",bookinfo.isCopy);
            bundle.putBoolean("canEdit",bookinfo.isOrdered);
            bundle.putBoolean("canChangeAddress",bookinfo.isDownloaded);
            Intent intent = new Intent(getHostActivity(), WDPurchasedBookDetailActivity.class);
            intent.putExtras(bundle);

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            getHostActivity().startActivity(intent);
            getHostActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

            // openBook is also reached through the adapter's click listener while the action mode
            // may be open, so the mode is closed once the detail screen has started.
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver and listener are only registered in "FreePrintsBooks" mode in onCreateView,
        // so they are removed under the same condition.
        if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
            PremadeBooksHelper.getInstance().unregisterRecieverOfNotification(mRefreshPremadeBooksListReceiver);
            PremadeBooksHelper.getInstance().removePremadeBooksListener(premadeListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner image is swapped to the drawable for the new orientation, and mInited
        // records whether the screen is landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLogger.d(LOG_TAG, "onConfigurationChanged--->Landscape!");
            mInited = true;
            // graphicBannerImage is bound only in "FreePrintsBooks" mode, so in other modes only
            // mInited changes here.
            if (graphicBannerImage != null) {
                graphicBannerImage.setImageResource(R.drawable.banner_social_mybook_landscape);
                resetState();
            }
        } else {
            mInited = false;
            AppLogger.d(LOG_TAG, "onConfigurationChanged--->portrait!");
            if (graphicBannerImage != null) {
                graphicBannerImage.setImageResource(R.drawable.banner_social_mybook_portrait);
                resetState();
            }
        }
    }

    private void resetState() {
    }

    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> list) { updateList(); }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the action mode and clears the selection so that a half-finished multi-select
        // does not survive the fragment being stopped.
        Enter_EditMode(-1, false);

    }

    @SuppressLint("ClickableViewAccessibility") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cachedView = inflater.inflate(R.layout.fragment_myprojects_booklist, container, false);
        bookList = (ListView) cachedView.findViewById(R.id.book_list);
        if (bookList != null) {
            bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (bookAdapter != null) {
                            // While the action mode is open, a tap toggles the row's checkbox
                            // instead of opening the book. Any exception thrown during the tap is
                            // printed and swallowed.
                            if (actionMode != null) {
                                BaseBookAdapter adapter = null;
                                if (parent.getAdapter() instanceof BaseBookAdapter) {
                                    adapter = (BaseBookAdapter) parent.getAdapter();
                                }
                                if (adapter != null) {
                                    adapter.setEditMode(BaseBookAdapter.EditMode.EDIT_MODE);
                                }
                                // Removes the gray highlight left by the long press before the
                                // selection is toggled.
                                clearGrayPosition();
                                toggleSelection(view, false, position);
                            } else {
                                openBook(bookAdapter.getItem(position));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            bookList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Grays the pressed cover at once and records its position in the adapter, so
                    // the highlight survives the redraw from notifyDataSetChanged.
                    setCoverGray(view, true);
                    BaseBookAdapter adapter = null;
                    if (parent.getAdapter() instanceof BaseBookAdapter) {
                        adapter = (BaseBookAdapter) parent.getAdapter();
                        adapter.setGrayPosition(position);
                        adapter.notifyDataSetChanged();
                    }

                    // With a mode already open, a long press behaves like a tap and toggles that
                    // row.
                    if (actionMode != null) {
                        if (adapter != null) {
                            adapter.setEditMode(BaseBookAdapter.EditMode.EDIT_MODE);
                        }

                        clearGrayPosition();
                        toggleSelection(view, false, position);
                        return true;
                    }
                    // "Purchased" books cannot be multi-selected; returning false leaves the event
                    // unconsumed.
                    if (bookMode.equalsIgnoreCase("Purchased")) {
                        return false;
                    }
                    actionMode = ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionModeCallback);
                    if (adapter != null) {
                        // INITIALIZED_EDIT_MODE is set before the first toggle. forceSelect is
                        // true there, so the long-pressed row starts out checked whatever its
                        // checkbox shows.
                        adapter.setEditMode(BaseBookAdapter.EditMode.INITIALIZED_EDIT_MODE);
                        adapter.notifyDataSetChanged();
                    }
                    toggleSelection(view, true, position);
                    return true;
                }
            });
            bookList.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        if (bookList == null) {
                            return false;
                        }
                        Rect rect = new Rect();
                        //全部可见View的个数
                        int childCount = bookList.getChildCount();
                        int[] listViewCoor = new int[2];
                        bookList.getLocationOnScreen(listViewCoor);
                        //获取按下的地点相对listview的x,y坐标
                        int x = (int) event.getRawX() - listViewCoor[0];
                        int y = (int) event.getRawY() - listViewCoor[1];
                        for (int i = 0; i < childCount; i++) {
                            View child = bookList.getChildAt(i);
                            child.getHitRect(rect);
                            if(rect.contains(x,y)){
                                return false;
                            }
                        }

                        return false;
                    }
                    return false;
                }
            });
            bookList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Skipped in "InProgress" mode because that adapter is never replaced by
                    // refreshAdapter, the only place the saved position is restored.
                    if (!bookMode.equalsIgnoreCase("InProgress")) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            firstVisiblePosition = bookList.getFirstVisiblePosition();
                            View v = bookList.getChildAt(0);
                            // An empty list has no child at index 0, so the offset falls back to
                            // 0.
                            firstVisibleOffset = (v == null) ? 0 : v.getTop();
                            bookList.setSelected(true);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("BookMode")) {
                // A missing, null or empty value keeps the default "FreePrintsBooks".
                String mode = bundle.getString("BookMode");
                if (mode != null && mode.length() > 0) {
                    bookMode = mode;
                }
            }
        }

        projectBooks = PhotoBookManager.getInstance().allPhotoBooks();
        if (bookMode.equalsIgnoreCase("InProgress")) {
            lonelyText = (TextView)cachedView.findViewById(R.id.lonelytext);
            // The adapter is only created and attached when the layout provides lonelytext;
            // otherwise this mode leaves the list without an adapter.
            if (lonelyText != null) {
                if (projectBooks.size() <= 0) {
                    lonelyText.setVisibility(View.VISIBLE);
                    bookList.setVisibility(View.GONE);
                } else {
                    lonelyText.setVisibility(View.GONE);
                    bookList.setVisibility(View.VISIBLE);
                }
                if (getHostActivity() != null) {
                    // Created once and then refreshed with the current local books, so repeated
                    // view creation reuses the same adapter.
                    if (bookAdapter == null) {
                        bookAdapter = new LocalPhotoBookAdapter(getHostActivity(), -1, itemClickListener);
                    }
                    bookAdapter.refresh(projectBooks);
                    bookList.setAdapter(bookAdapter);
                    bookList.requestFocus();
                }
            }
        } else {

            if (getHostActivity() != null){
                progressDialog = new ProgressDialog(getHostActivity());
            }

            if (!bookMode.equalsIgnoreCase("Purchased")) {
                if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
                    // Both registrations are undone in onDestroy under the same mode check.
                    PremadeBooksHelper.getInstance().registerRecieverOfNotification(mRefreshPremadeBooksListReceiver);
                    PremadeBooksHelper.getInstance().addPremadeBooksListener(premadeListener);

                    lonelyText = (TextView)cachedView.findViewById(R.id.lonelytext);
                    if (lonelyText != null) {
                        if (!PremadeBooksHelper.getInstance().hasPremadeBooks()) {
                            lonelyText.setVisibility(View.VISIBLE);
                            bookList.setVisibility(View.GONE);
                        } else {
                            lonelyText.setVisibility(View.GONE);
                            bookList.setVisibility(View.VISIBLE);
                        }
                    }

                    banner = (FrameLayout) cachedView.findViewById(R.id.layout_banner);
                    // The visibility is set before the close button is wired. Closing stores
                    // "premade_books_tab_hasclickclose" as true, which keeps the banner hidden on
                    // every later call to updateBannerVisiblity.
                    updateBannerVisiblity();
                    closeBannerButton = (FrameLayout) cachedView.findViewById(R.id.btn_close);
                    closeBannerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PreferenceStore.instance().putBoolean("premade_books_hasbannershown", false);
                            PreferenceStore.instance().putBoolean("premade_books_tab_hasclickclose", true);
                            banner.setVisibility(View.GONE);
                        }
                    });

                    graphicBanner = (FrameLayout) cachedView.findViewById(R.id.layout_banner_graphic);
                    updateGraphicBannerVisiblity();
                    graphicBannerImage = (ImageView) cachedView.findViewById(R.id.image_banner_graphic);
                    // The starting drawable follows the current orientation, and
                    // onConfigurationChanged swaps it on later rotations.
                    if (isLandscape()) {
                        graphicBannerImage.setImageResource(R.drawable.banner_social_mybook_landscape);
                    } else {
                        graphicBannerImage.setImageResource(R.drawable.banner_social_mybook_portrait);
                    }
                    graphicBannerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A parent that is not a MyProjectsFragment, or no parent at all,
                                // throws here; the exception is caught and only printed.
                                MyProjectsFragment fragment = (MyProjectsFragment)getParentFragment();
                                fragment.showInstagramLogin();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    closeGraphicBannerButton = (FrameLayout) cachedView.findViewById(R.id.btn_close_graphic);
                    closeGraphicBannerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PreferenceStore.instance().putBoolean("premade_instagramlogin_hasbannershown", false);
                            PreferenceStore.instance().putBoolean("premade_instagramlogin_hasclickclose", true);
                            graphicBanner.setVisibility(View.GONE);
                        }
                    });

                    // loadPremadeBooks reads the helper's cached list and ends in refreshAdapter,
                    // which dismisses this dialog again within the same call.
                    showLoadingDialog();
                    loadPremadeBooks();
                }
            }
        }
		
		// Looked up in every mode, so the layout must contain txt_premade_tip1.
		tipLine1 = (TextView) cachedView.findViewById(R.id.txt_premade_tip1);
		tipLine1.setTypeface(FontHelper.getInstance().getTypeface(getHostActivity(), FontHelper.FONT_TYPE.TradeGothicLTPro));
        tipLine2 = (TextView) cachedView.findViewById(R.id.txt_premade_tip2);
        updateBannerTips();

        return cachedView;
    }

    /**
     * Picks the second tip line from the counts of the two premade kinds: both above 0 gives the
     * combined text, only the first gives the MYBOOKS text, and only the second gives the
     * Instagram text. For example, counts of 2 and 0 give TXT_PREMADEBOOK_BANNER_TIP2_MYBOOKS. An
     * empty or null list, or two zero counts, leaves the text unchanged.
     */
    public void updateBannerTips() {
        if (tipLine2 == null) {
            return;
        }
        List<PhotoBookInfo> premadeList = PremadeBooksHelper.getInstance().getPremadeBookList();
        if (premadeList != null && premadeList.size() > 0) {
            int countForFreeprintsPremade = PremadeBooksHelper.getInstance().getFreePrintsPremadeCount();
            int countForInsatgramPremade = PremadeBooksHelper.getInstance().getInstrgamPremadeCount();
            if (countForFreeprintsPremade > 0 && countForInsatgramPremade > 0) {
                tipLine2.setText(R.string.TXT_PREMADEBOOK_BANNER_TIP2_INSTAGRAM_AND_FREEPRINTS);
            } else if (countForFreeprintsPremade > 0 && countForInsatgramPremade == 0) {
                tipLine2.setText(R.string.TXT_PREMADEBOOK_BANNER_TIP2_MYBOOKS);
            } else if (countForFreeprintsPremade == 0 && countForInsatgramPremade > 0) {
                tipLine2.setText(R.string.TXT_PREMADEBOOK_BANNER_TIP2_INSTAGRAM_MY_PROJECTS);
            }
        }
    }
	
    /**
     * With isenter true, this clears the selection and then starts the action mode, unless a mode
     * is already open or the mode is "Purchased". With isenter false, it clears the selection and
     * closes any open mode through hideActionMode.
     */
    public void Enter_EditMode(int itemIndex, boolean isenter) {
        if (isenter) {
            if (selectedBooks != null) {
                // The selection is cleared before the early returns, so a call while a mode is
                // already open still empties it.
                selectedBooks.clear();
            }

            if (actionMode != null) {
                return;
            }

			if (bookMode.equalsIgnoreCase("Purchased")) {
					return;	
			}
            if (bookAdapter != null) {
                bookAdapter.setEditMode(BaseBookAdapter.EditMode.INITIALIZED_EDIT_MODE);
                bookAdapter.notifyDataSetChanged();
            }
            actionMode = ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionModeCallback);
        } else {
            if (selectedBooks != null) {
                selectedBooks.clear();
            }

            if (actionMode != null) {
                hideActionMode();
                actionModeActive = false;
            }
        }
    }

    /**
     * onDestroyActionMode is the one place that resets the adapter's edit state. It runs however
     * the mode ends: the close button, exitActionMode, hideActionMode or openBook.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            actionModeActive = false;
            if (selectedBooks != null) {
                selectedBooks.clear();
            }
            if (bookAdapter != null) {
                bookAdapter.clearAlldeleteChecked();
                bookAdapter.setEditMode(BaseBookAdapter.EditMode.NO_EDIT_MODE);
                bookAdapter.setGrayPosition(-1);
                bookAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.myproject_delete_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            actionModeActive = true;
            // Marks the mode active. Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean handled = false;

            // In "InProgress" mode the books are deleted locally and synchronously. In other modes
            // their uuids are first sent to the server with the "delete" status, and the local
            // removal happens only in the success callback.
            if (item.getItemId() == R.id.menu_delete) {
                if (selectedBooks != null) {

                    if (bookMode.equalsIgnoreCase("InProgress")) {
                        // Runs before exitActionMode. Finishing the mode triggers
                        // onDestroyActionMode, which clears selectedBooks, so the deletion must
                        // come first.
                        deletePhotoBook(selectedBooks);
                        //delete books from Local
                        projectBooks = PhotoBookManager.getInstance().allPhotoBooks();
                        // When the last local book is gone, the empty text is shown and the drawer
                        // of the first fragment's activity updates its account info from
                        // Account.hasLogin().
                        if (projectBooks.size() <= 0) {
                            updateLonelyText();
                            List<Fragment> fragments = getFragmentManager().getFragments();
                            if (fragments != null && fragments.size() >= 1) {
                                Fragment MyProject = getFragmentManager().getFragments().get(0);
                                FragmentActivity activity =  MyProject.getActivity();
                                if (activity != null) {
                                    BaseDrawerMenuScrollView drawerMenuScrollView = (BaseDrawerMenuScrollView) activity.findViewById(R.id.drawer_menu);
                                    if (drawerMenuScrollView != null)
                                        drawerMenuScrollView.setAccountInfoVisibility(Account.hasLogin());
                                }
                            }
                        }
                        exitActionMode(mode);
                    } else {
                        if (!selectedBooks.isEmpty()) {
                            //for FreePrintsBooks, delete the books on the server first
                            if (progressDialog == null && getHostActivity() != null) {
                                progressDialog = new ProgressDialog(getHostActivity());
                                // The message is set only on a dialog created here; an existing
                                // dialog keeps whatever title and message it already had.
                                progressDialog.setMessage(getResources().getString(R.string.TXT_GETTING_HISTORY_MSG));
                            }
                            if (progressDialog != null) {
                                progressDialog.show();
                            }
                            ArrayList<String> deleteBooks = new ArrayList<String>();
                            for(PhotoBookInfo info: selectedBooks){
                                deleteBooks.add(info.uuid);
                            }
                            // The callback still reads selectedBooks after the request returns.
                            // This is safe because the mode stays open until exitActionMode runs
                            // inside onSuccess.
                            PhotoBookAPI.getsInstance().preMadeBookUpdateStatus(deleteBooks, "delete", new PhotoBookAPI.APICallBack() {
                                @Override
                                public void onSuccess(JSONObject response) {

                                    //delete books from Local
                                    deletePhotoBook(selectedBooks);

                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    exitActionMode(mode);

                                    // After the local removal the premade list is fetched again,
                                    // and the empty-state text is updated from the new result.
                                    PremadeBooksHelper.getInstance().queryPremadeBooksList(new PremadeBooksHelper.IPremadeBooksListener() {
                                        @Override
                                        public void onSuccess(ArrayList<PhotoBookInfo> books) {
                                            updatePremadeListLonelyTextVisibility();
                                        }

                                        @Override
                                        public void onFailed(JSONObject error) {
                                            if (error != null && error.optString("message") != null
                                                    && getContext() != null) {
                                                ToastHelper.makeText(getContext(), error.optString("message"), Toast.LENGTH_SHORT).show();
                                            }
                                            AppLogger.e(LOG_TAG, "delete pre-made book---queryPremadeBooksList, onFailed: " + error);
                                        }
                                    }, true);
                                }

                                @Override
                                public void onFailed(JSONObject error) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    if (error != null && error.optString("message") != null
                                            && getContext() != null) {
                                        ToastHelper.makeText(getContext(), error.optString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                    AppLogger.e(LOG_TAG, "delete pre-made book, onFailed: " + error);
                                }
                            });
                        } else {
                            exitActionMode(mode);
                        }
                    }

                } else {
                    exitActionMode(mode);
                }

                handled = true;
            }

            return handled;
        }
    };
    /**
     * Notified through the helper after a successful premade query, and reloads the cached list
     * into a new adapter; failures are ignored.
     */
    private PremadeBooksHelper.IPremadeBooksListener premadeListener = new PremadeBooksHelper.IPremadeBooksListener() {
        @Override
        public void onSuccess(ArrayList<PhotoBookInfo> books) {
            loadPremadeBooks();
        }

        @Override
        public void onFailed(JSONObject error) {

        }
    };

    /**
     * Shows or hides the gray overlay inside a row, which must contain a view with id
     * bookcover_gray.
     */
    private void setCoverGray(View parent, boolean isgray){
        if(parent == null)
            return;
        if(isgray){
            parent.findViewById(R.id.bookcover_gray).setVisibility(View.VISIBLE);
        }else{
            parent.findViewById(R.id.bookcover_gray).setVisibility(View.GONE);
        }
    }

    /**
     * A gray position of -1 means no row is highlighted.
     */
    private void clearGrayPosition(){
        if(bookAdapter != null){
            bookAdapter.setGrayPosition(-1);
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The new state is checked when forceSelect is true or the checkbox is currently unchecked,
     * and it is stored in info.isLocked. For example, an unchecked box with forceSelect false
     * becomes selected and is added if no entry has the same uuid (ignoring case). A checked box
     * is unselected and removed. The adapter is then redrawn.
     */
    private void toggleSelection(View view, boolean forceSelect, int position) {
        PhotoBookInfo info = bookAdapter.getItem(position);
        if (view == null || info == null) {
            return;
        }

        AppCompatCheckBox item = (AppCompatCheckBox) view.findViewById(R.id.book_check);
        if (item != null) {
            info.isLocked = (item.isChecked() && !forceSelect) ? false : true;
            if (info.isLocked && info != null) {
                boolean flag = false;
                for (PhotoBookInfo photoBookInfo : selectedBooks) {
                    if (photoBookInfo.uuid.equalsIgnoreCase(info.uuid)) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    selectedBooks.add(info);
                }
            } else if (!info.isLocked && info != null) {
                boolean flag = false;
                for (PhotoBookInfo photoBookInfo : selectedBooks) {
                    if (photoBookInfo.uuid.equalsIgnoreCase(info.uuid)) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    selectedBooks.remove(info);
                }
            }
        }
        bookAdapter.notifyDataSetChanged();
    }

    /**
     * In "FreePrintsBooks" mode, only the selected entries are dropped from premadeBooks; the
     * server deletion has already been done by the caller. In other modes each book's "DELETED"
     * status is posted with the cart guid, and the book is removed from both PhotoBookManager and
     * PBCart. Either way the adapter is refreshed afterwards.
     */
    public void deletePhotoBook(List<PhotoBookInfo> selectedBooks) {
        if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
            if (selectedBooks != null && !selectedBooks.isEmpty()) {
                if (premadeBooks != null && !premadeBooks.isEmpty()) {
                    for (PhotoBookInfo bookInfo : selectedBooks) {
                        if (premadeBooks.contains(bookInfo))
                            premadeBooks.remove(bookInfo);
                    }
                }
            }
            bookAdapter.refresh(premadeBooks);
            bookAdapter.notifyDataSetChanged();
        } else {
            if (selectedBooks != null && !selectedBooks.isEmpty()) {
                for (PhotoBookInfo bookInfo : selectedBooks) {
                    PhotoBookManager.getInstance().postTrackStatus("DELETED", PBCart.getInstance().getGuid(), bookInfo.uuid);
                    PhotoBookManager.getInstance().deletePhotoBook(bookInfo.uuid);
                    PBCart.getInstance().deletePhotoBook(bookInfo.uuid);
                }
            }
            bookAdapter.refresh();
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the long-press highlight and finishes the mode, which runs onDestroyActionMode. The
     * host's options menu is then invalidated so it is rebuilt once the action bar menu is gone.
     */
    private void exitActionMode(ActionMode mode) {

        if (bookAdapter != null) {
            bookAdapter.setGrayPosition(-1);
            bookAdapter.notifyDataSetChanged();
        }
        mode.finish();

        if (getHostActivity() != null) {
            // invalidateOptionsMenu is only available from API 11
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                getHostActivity().supportInvalidateOptionsMenu();
            } else {
                getHostActivity().invalidateOptionsMenu();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (mDisplayMetrics != null) {
            // mInited is true exactly when the screen is wider than tall, matching what
            // onConfigurationChanged sets.
            mInited = mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels;
        }

        // The static needsRefresh flag is consumed either way, so a refresh requested by the
        // detail screen triggers at most one updateList.
        if (bookMode.equalsIgnoreCase("Purchased")) {
            if (WDPurchasedBookDetailActivity.needsRefresh) {
                WDPurchasedBookDetailActivity.needsRefresh = false;
                updateList();
            } else {
                WDPurchasedBookDetailActivity.needsRefresh = false;
            }
        } else if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book",
                    "enterPremadeBookScreen", "", 1L);
            // Clearing premadeReloadPending here lets the updateList below run its full path,
            // including the "open" status update.
            WDPurchasedBookDetailActivity.needsRefresh = false;
            premadeReloadPending = false;

            resetState();
            updateBannerVisiblity();
            updateGraphicBannerVisiblity();
            updatePremadeListLonelyTextVisibility();
            updateList();
        } else {
            updateList();
        }
    }

    /**
     * Nulls actionMode directly as well as through onDestroyActionMode, so a later
     * Enter_EditMode(true) can start a new mode.
     */
    public void hideActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (bookAdapter != null) {
                bookAdapter.setGrayPosition(-1);
                bookAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!bookMode.equalsIgnoreCase("InProgress") && isVisible()) {
                if (premadeBooks == null && premadeBooks != null && (premadeBooks == null || premadeBooks.size() > 0)) {
                    showLoadingDialog();
                }
            }
        } else {
            Enter_EditMode(-1, false);
        }
    }

    /**
     * Creates the dialog if needed and shows it. Without a host activity and without an existing
     * dialog, the calls below fail on the null dialog; the exception is caught, so nothing is
     * shown.
     */
    private void showLoadingDialog() {
        try {
            if (progressDialog == null && getHostActivity() != null) {
                progressDialog = new ProgressDialog(getHostActivity());
            }
            if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
                progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
            } else {
                progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
            }

            progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the online adapter from premadeBooks and restores the saved scroll position. It
     * then closes the loading dialog and drops it, but only if the dialog is currently showing; a
     * hidden dialog is kept for reuse.
     */
    private void refreshAdapter() {
        if (bookList != null) {
            try {
                if (getHostActivity() != null) {
                    bookAdapter = new OnlinePhotoBookAdapter(getHostActivity(), -1, bookMode, itemClickListener);
                    bookAdapter.refresh(premadeBooks);
                    bookList.setAdapter(bookAdapter);
                    bookAdapter.notifyDataSetChanged();
                    bookList.setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);
                }
			
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void release() {
        actionMode = null;
        actionModeCallback = null;
        itemClickListener = null;
        bookList = null;
    }

    /**
     * Refreshes projectBooks as a side effect. When lonelyText is null, the exception is caught
     * and only printed.
     */
    private void updateLonelyText() {
        try {
            projectBooks = PhotoBookManager.getInstance().allPhotoBooks();
            if (projectBooks.size() <= 0) {
                lonelyText.setVisibility(View.VISIBLE);
            } else {
                lonelyText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In "FreePrintsBooks" mode, this reloads the cached list and then marks every book whose
     * uuidAlias equals "normal" (ignoring case) as "open" on the server, ignoring the result. For
     * example, aliases "normal", "" and "NORMAL" send two uuids. The status update is skipped
     * while a reload started by the broadcast receiver is pending. "Purchased" mode only shows the
     * loading dialog, and other modes refresh the local list.
     */
    public void updateList() {
        if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
            showLoadingDialog();
            loadPremadeBooks();
            if (premadeReloadPending) {
                return;
            }

            ArrayList<String> filterBooks = new ArrayList<String>();
            for (PhotoBookInfo info: premadeBooks) {
                if (!TextUtils.isEmpty(info.uuidAlias) && info.uuidAlias.equalsIgnoreCase("normal")) {
                    filterBooks.add(info.uuid );
                }
            }

            PremadeBooksHelper.getInstance().updatePremadeBooksStatus(filterBooks, "open",
                    new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject response) {

                        }

                        @Override
                        public void onFailed(JSONObject error) {

                        }
                    });
        } else if (bookMode.equalsIgnoreCase("Purchased")) {
            showLoadingDialog();
        } else {
            if (bookAdapter != null) {
                updateLonelyText();
                if (projectBooks.size() <= 0) {
                    bookList.setVisibility(View.GONE);
                } else {
                    bookList.setVisibility(View.VISIBLE);
                }
                bookAdapter.refresh();
                bookAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the mode string as set from the arguments, so callers should compare it
     * case-insensitively, as this class does.
     */
    public String getCurrentMode() {
        return bookMode;
    }

    /**
     * Makes no network request: it takes the list PremadeBooksHelper already holds, and
     * refreshAdapter builds a new adapter from it.
     */
    private void loadPremadeBooks() {
        premadeBooks = PremadeBooksHelper.getInstance().getPremadeBookList();
        refreshAdapter();
    }

    /**
     * Set by the broadcast receiver and cleared only in onResume. While it is true, updateList
     * reloads the list but does not send the "open" status.
     */
    private boolean premadeReloadPending = false;
    private final BroadcastReceiver mRefreshPremadeBooksListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.d(LOG_TAG, "mRefreshPremadeBooksListReceiver--->Successfully");
            // Broadcasts are ignored when no account is logged in or outside "FreePrintsBooks"
            // mode. Otherwise the premade list is queried again with the flag true, and then the
            // banners, empty text and list are refreshed.
            if (Account.hasLogin()) {
                if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
                    premadeReloadPending = true;
                    PremadeBooksHelper.getInstance().queryPremadeBooksList(new PremadeBooksHelper.IPremadeBooksListener() {
                        @Override
                        public void onSuccess(ArrayList<PhotoBookInfo> books) {
                            resetState();
                            updateBannerVisiblity();
                            updateGraphicBannerVisiblity();
                            updatePremadeListLonelyTextVisibility();
                            updateList();
                        }

                        @Override
                        public void onFailed(JSONObject error) {
                        }
                    }, true);
                }
            }
        }
    };

    /**
     * Only called on "FreePrintsBooks" paths, where banner is bound in onCreateView. The first two
     * branches both show the banner, so it is visible until the user closes it and hidden
     * afterwards. The tip text is then updated.
     */
    public void updateBannerVisiblity() {
        boolean hasClickClose = PreferenceStore.instance().getBoolean("premade_books_tab_hasclickclose", false);
        if (PremadeBooksHelper.getInstance().hasNewPremadeBooks() && !hasClickClose) {
            banner.setVisibility(View.VISIBLE);
        } else if (!hasClickClose) {
            banner.setVisibility(View.VISIBLE);
        } else {
            banner.setVisibility(View.GONE);
        }
        updateBannerTips();
    }

    /**
     * Hides the graphic banner and returns false in every case.
     */
    public boolean updateGraphicBannerVisiblity() {
        graphicBanner.setVisibility(View.GONE);
        return false;
    }


    /**
     * Shows the empty-state text instead of the list when the helper reports no premade books;
     * bookList must be bound.
     */
    public void updatePremadeListLonelyTextVisibility() {
        if (lonelyText != null) {
            if (!PremadeBooksHelper.getInstance().hasPremadeBooks()) {
                lonelyText.setVisibility(View.VISIBLE);
                bookList.setVisibility(View.GONE);
            } else {
                lonelyText.setVisibility(View.GONE);
                bookList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the premade-book dialog and requests the book. On success, a "warning" from the server
     * is toasted, the book is added, and only when it has finished loading is the dialog hidden,
     * the download tracked, and the design screen opened with previous screen "premade". On
     * failure the dialog is hidden and the response message is toasted.
     */
    private void downloadPremadeBook(String premadeBooKId, final String videoURL) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getHostActivity());
        }

        progressDialog.setTitle(RegionHelper.getString(R.string.DLG_TITLE_PREMADE_BOOK));
        progressDialog.setMessage(RegionHelper.getString(R.string.DLG_TEXT_PREMADE_BOOK));
        progressDialog.show();

        PhotoBookAPI.getsInstance().getPreMadeBook(premadeBooKId, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.has("warning")) {
                        String msg = response.optString("warning");
                        ToastHelper.makeText(getHostActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                    addPremadeBook(response, videoURL, new PhotoBook.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete() {
                            hideLoadingDialog();
                            try {
                                PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
                                if (book != null) {
                                    String premadeBookID = book.getPremadeBookID();
                                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book",
                                            "downloadBook", "bookID=" + premadeBookID, 1L);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                PhotobookLogger.sendExceptionToGA(e);
                            }
					
                            Activity hostActivity = getHostActivity();
                            if (hostActivity != null) {
                                    Intent intent = new Intent(hostActivity, WDDesignPhotoBookActivity.class);
                                    intent.putExtra("designphotobook_previous_screen", "premade");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    startActivity(intent);
                                    hostActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                    PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                hideLoadingDialog();
                if (getHostActivity() != null){
                    ToastHelper.makeText(getHostActivity(), error.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Falls back to the parent fragment's activity when this fragment is not attached; the result
     * can still be null, which callers check.
     */
    private FragmentActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null && getParentFragment() != null) {
            activity = getParentFragment().getActivity();
        }

        return activity;
    }

    /**
     * Takes the "premade_photobook" object from the response. The next two lines act on
     * getCurrentPhotoBook(), so they assume the call above has already made the new book current;
     * they set the preview URL taken from the list item and save the book.
     */
    private void addPremadeBook(JSONObject bookJSON, String videoURL, PhotoBook.OnLoadCompleteListener onLoadCompleteListener) {
        JSONObject premadeBookJON = bookJSON.optJSONObject("premade_photobook");
        PhotoBookManager.getInstance().addReorderPhotoBook(premadeBookJON, true, onLoadCompleteListener);
        PhotoBookManager.getInstance().getCurrentPhotoBook().setPreviewUrl(videoURL);
        PhotoBookManager.getInstance().getCurrentPhotoBook().save();
    }

    /**
     * Leaves the dialog untouched while the activity is finishing; otherwise it dismisses the
     * dialog and drops it so the next use creates a fresh one.
     */
    private void hideLoadingDialog() {
        Activity activity = getHostActivity();
        if (activity != null && activity.isFinishing()) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WDPurchasedBookDetailActivity.REQUEST_CODE) {
            if (data != null) {
                Bundle extra = data.getExtras();
                if (extra != null) {
                    extra.containsKey("NewBookName");
                }
            }
        }
    }

    /**
     * Reuses the existing dialog; when it is null, the exception is logged and nothing is shown.
     */
    public void showProgress(String title, String message) {
        try {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Dismisses the dialog but keeps the reference, so the next showProgress shows the same
     * instance.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * The message shows a server error when the network is available and a network error when it
     * is not. "Later" just closes the dialog. "Again" waits 300 ms, shows a connecting progress
     * and asks DeveloperPreferences to update, which reports back through dataReadyNow. Any
     * exception while building the dialog is swallowed.
     */
    private void showNetworkErrorDialog() {
        try {
            String errorText = DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance()) ? RegionHelper.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR)
                    : RegionHelper.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder
                    .setTitle(R.string.strGetPriceErrorTitle)
                    .setMessage(errorText)
                    .setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Runnable connectFreeprintServer = new Runnable() {
                        @Override
                        public void run() {
                            // show loading for connect
                            if (progressDialog == null && getHostActivity() != null) {
                                progressDialog = new ProgressDialog(getHostActivity());
                            }
                            showProgress(RegionHelper.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER), RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                            DeveloperPreferences.update(MyProjectsBookListFragment.this);
                        }
                    };

                    handler.postDelayed(connectFreeprintServer, 300);
                }
            });

            builder.create().show();
        } catch (Exception e) {
        }
    }

    @Override
    public void dataReadyNow() {
        try {
            Runnable readyMessage = new Runnable() {
                @Override
                public void run() {
                    try {
                        hideProgress();
                        if (DeveloperPreferences.isReady()) {
                            openDesignBook(pendingBookId);
                        } else {
                            showNetworkErrorDialog();
                        }
                    } catch (Exception e) {
                    }
                }
            };

            handler.postDelayed(readyMessage, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty id is logged and ignored. A book already in the cart gets the choose dialog, with
     * mContext cast to WDMyProjectsActivity. Otherwise the book becomes current and the design
     * screen starts with FLAG_ACTIVITY_CLEAR_TOP. The previous screen is "premade" when a premade
     * id is set, "reorder" when only a reorder id is set, and omitted when neither is set.
     */
    private void openDesignBook(String bookID) {
        if (TextUtils.isEmpty(bookID)) {
            AppLogger.e(LOG_TAG, "gotoDesignBookScreen--->bookID==null!");
            return;
        }
        if (PBCart.getInstance().hasPhotoBook(bookID)) {
            HomeFragment.showChooseDialog((WDMyProjectsActivity) mContext, bookID, new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            PhotoBookManager.getInstance().loadCurrentPhotoBook(bookID);
            Intent intent = new Intent(mContext, WDDesignPhotoBookActivity.class);
            PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(bookID);
            if (photoBook != null) {

                String premadeBookID = photoBook.getPremadeBookID();
                String reorderBookID = photoBook.getReorderBookID();
                if (!TextUtils.isEmpty(premadeBookID)) {
                    intent.putExtra("designphotobook_previous_screen", "premade");
                } else if (!TextUtils.isEmpty(reorderBookID)) {
                    intent.putExtra("designphotobook_previous_screen", "reorder");
                }

            }

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
            PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
        }
    }
}
