/*
 * Hosts a tabbed photo picker. initSource picks the ordered list of photo sources for the app
 * flavor, region, recent mode and SDK level. initPhotoSource builds one child page and one gallery
 * provider for every listed source, plus a grid adapter keyed by source. A pager and tab indicator
 * switch pages, and selectedIndex indexes sourceList, fragmentList, ICONS and ICONS_SEL in step.
 * The selection is a list of string keys in photoDataSource, checked against photos the current
 * book already uses to decide how a cell's border is drawn. Clicks go through onPhotoIsClicked,
 * which asks the static InternalSelectPhotoUpdater whether a photo may be picked, tells it about
 * changes, and may run face detection before dismiss finishes the hosting activity.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.selectphoto.SquareWarningDialog;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.flavor.AppFlavor;
import com.zalrolix.wrenda.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.BackgroundTask;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.tools.NetConnectionChangedReceiver;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.utilities.networking.UploadScheduler;
import com.zalrolix.wrenda.workflow.pages.changelayout.PageViewProvider;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker.PhotoWillSelectReturnType;
import com.zalrolix.wrenda.workflow.pages.selectphoto.clouddrive.CloudDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BorderImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.NonScrollViewPager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.local.LocalGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.picasa.PicasaGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.recentvirtual.RecentVirtualGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.snapfish.SnapFishGalleryProvider;
import com.viewpagerindicator.FPTabPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.IconTitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Listens for the developer-preferences load through dataReadyNow, and observes connectivity
 * changes through update while it is registered between onResume and onPause.
 */
public class SelectPhotoMainFragment extends BaseFragment implements IDeveloperPreferencesListener, Observer {

    private static final String TAG = "SelectPhotoMainFragment";
    /**
     * Static, so it is shared by every instance and outlives any one fragment. When it is null,
     * checkPhotoAddValid answers CAN_SELECT and clicks add keys with no confirmation dialogs.
     */
    public static InternalSelectPhotoUpdater internalSelectPhotoUpdater;
    /**
     * Set together with imageHeight by setPhotoSourceSize; the single full-screen branch of
     * onPhotoIsClicked declares local floats with these names that shadow both fields.
     */
    public static int imageWidth;
    public static int imageHeight;
    /**
     * Set to true on each onResume; this class writes the flag but does not read or reset it.
     */
    public boolean needForceRefresh = false;
    /**
     * Drawable ids for unselected tab icons, parallel to sourceList, so ICONS[i] is the icon of
     * sourceList[i]. The same ids are the keys of _sourceIconTitleMap.
     */
    private int[] ICONS;

    /**
     * Selected-state icons, parallel to ICONS; PhotoServicesAdapter.getIconResId returns from this
     * array for the tab equal to selectedIndex.
     */
    private int[] ICONS_SEL;
    /**
     * One grid adapter per Source key, created in initPhotoSource. Click handlers look an adapter
     * up by photo.from to refresh a cell, so a source missing from this map would make those
     * lookups return null.
     */
    public HashMap<Source, PhotoAlbumRecycleViewAdapter> mixRecycleAdapters;
    /**
     * Gallery provider for each listed source, filled by initPhotoSource and emptied and set to
     * null by release; loadSelectedAlbums and the Drive result handler read it directly.
     */
    public HashMap<Source, IGalleryProvider> providers;
    /**
     * Maps a tab icon drawable id to the title shown for that source, filled in initPhotoSource.
     */
    public SparseArray<String> _sourceIconTitleMap = new SparseArray<String>();
    /**
     * Tab order; position i in the pager, the indicator and fragmentList refers to sourceList[i].
     */
    private Source sourceList[];
    /**
     * Kept so the single full-screen click path can check isShowing and not open a second
     * low-resolution alert on top of one that is already visible.
     */
    AlertDialog mLowResolutiondialog;
    /**
     * Checked in showCannotSelectDialog so repeated refusals do not stack several dialogs.
     */
    AlertDialog cannotselectDialog;
    PhotoServicesAdapter mPhotoServicesAdapter;
    /**
     * Index of the current tab into sourceList and fragmentList; it starts at 0 and is changed by
     * page selection, _setPreviousSourceLocation and the offline path of _onPageSelected.
     */
    private int selectedIndex;
    /**
     * Restored in onCreateView from the activity's last custom non-configuration instance and read
     * by getLastSource; it stays 0 when nothing was retained.
     */
    private int lastSelectedIndex;
    /**
     * the UI Component to show tips
     */
    private TextView textViewTip;
    /**
     * Keys of the photos picked in this session, built by getDataSourceKeyBySourceType. When the
     * updater supplies a preview list, this field refers to that same list object, so adds and
     * removes here change the updater's list.
     */
    private ArrayList<String> photoDataSource = new ArrayList<String>();
    /**
     * Keys of photos the current book already uses, minus those in the current selection; a match
     * makes isSelectedPhoto return OTHER_PAGE_SELECTED.
     */
    private ArrayList<String> bookPhotoDataSource = new ArrayList<String>();
    /**
     * Item ids taken from the text after the last ':' of the book's online item ids, compared by
     * isSelectedPhoto against a per-photo item id.
     */
    private ArrayList<String> onlinePhotoDataSource = new ArrayList<String>();
    private FPTabPageIndicator mIndicator;
    /**
     * Ten slots, which matches the longest non-recent source list; initSource swaps in an
     * eleven-slot array in recent mode, whose longest list has eleven sources.
     */
    private ISelectPhotoInterface fragmentList[] = new ISelectPhotoInterface[] { null, null, null, null,
            null, null, null, null, null, null };
    private View rootView;
    private boolean bEnableSelectAll = false;
    private NetConnectionChangedReceiver m_connectReceiver = new NetConnectionChangedReceiver();
    private ProgressDialog dlgProgress;
    /**
     * Task references are kept so onDestroy can cancel the select-all and clear-all tasks.
     */
    private AsyncTask<String, Void, Boolean> _asySelectAllTask = null;
    private AsyncTask<String, Void, Boolean> _asySelectAllSameDateTitleTask = null;
    private AsyncTask<String, Void, Boolean> _asyClearAllTask = null;
    private AsyncTask<String, Void, Boolean> _asyClearAllSameDateTitleTask = null;
    private LinearLayout sourceTabLayout;
    private int _displaycount = 5;
    private boolean _displayoverflow = false;
    /**
     * Guards refreshSourceTabOverflowMenu so the overflow button's margins are changed at most
     * once per fragment instance.
     */
    private boolean _layoutVerifyed = false;
    /**
     * Passed to the child page factories in initPhotoSource and PhotoServicesAdapter.getItem.
     */
    private DisplayMetrics dmDefault;
    /**
     * A date group with at least this many items makes the per-group select and clear tasks show a
     * progress dialog; 40 items shows it, 39 does not.
     */
    public static final int THRESHOLD_SHOW_SELECTALL_DIALOG = 40; //(the number of selected items)
    private boolean singleMode = false;
    private boolean forceEnableSelectMode = true;
    private boolean halfScreenMode = false;
    private boolean isChangeLayout = false;
    /**
     * Stays -1 until the one-time layout listener finds a tab titled "google photos"; the page
     * callbacks then force that tab's text colour.
     */
    private int mIndexOfGooglePhoto = -1;
    //--if the recent module is enabled
    private boolean bRecentMode = false;

    /**
     * Filled lazily from the Local provider's latest albums by loadSelectedAlbums.
     */
    private ArrayList<Album> mSelectedAlbums = new ArrayList<Album>();
    /**
     * Set by setPreviousSourceLocation; onCreateView only restores a tab from it when it is
     * non-null by then.
     */
    private Album mLatestAlbum = null;
    /**
     * Album of the most recently picked photo, initialised from BaseGalleryProvider.getLatestAlbum
     * and saved under "LatestAlbum" with the current source when leaving.
     */
    private Album mLastAlbumPosition;
    private Source mLatestSource;
    /**
     * Created when the fragment is constructed, and used to post the delayed retry and data-ready
     * runnables.
     */
    Handler handler = new Handler();

    // Hides the progress once the saved order has finished loading.
    private final BroadcastReceiver mSaveOrderLoadFinishedReceiver = new BroadcastReceiver() {

        // Registered by startWaitResotre for the local "save_order_load_finished" action and
        // unregistered in onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Clearing "saved_order" comes before hiding the progress; getActivity can be null
                // if the broadcast arrives after detach, and that exception is logged rather than
                // thrown.
                PreferenceStore.instance().putBoolean("saved_order", false);
                hideProgress();
                // Both branches make the options menu rebuild so onCreateOptionsMenu sees the
                // restored order; the support call covers API levels below 11.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    getActivity().supportInvalidateOptionsMenu();
                } else {
                    getActivity().invalidateOptionsMenu();
                }
            } catch (Exception e) {
                PhotobookLogger.error(e.toString());
            }
        }
    };
    /**
     * Whether the photo selection was started while creating a new book.
     */
    private boolean isCreateNewBook = false;

    /**
     * Set internal interface, which will pass actions like dismiss/internal select photos and so on...
     */
    public static void setInternalSelectPhotoUpdater(InternalSelectPhotoUpdater cb) {
        // Static setter; the callback stays set for later instances until it is replaced.
        internalSelectPhotoUpdater = cb;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setRecentMode(boolean _recentMode) {
        this.bRecentMode = _recentMode;
    }

    public boolean isRecentMode() {
        return this.bRecentMode;
    }

    public ArrayList<Album> getSelectedAlbums() {
        // An empty list counts as not loaded, so a Local provider that returns no albums is asked
        // again on every call.
        if (mSelectedAlbums.size() == 0)
            loadSelectedAlbums();
        return mSelectedAlbums;
    }

    /**
     * Builds sourceList from four inputs: AppFlavor.ISAMAZON, the region, bRecentMode, and for FR,
     * DE and IT the SDK level. Example: without the flavor, region FR, recent mode, API 21 gives
     * eleven sources with SnapFish sixth. In every list the first two entries are RecentPhotos and
     * Local in recent mode, or Local first otherwise, which gotoLocalGallery relies on. ICONS and
     * ICONS_SEL are then sized and filled from it.
     */
    private void initSource() {

        // Recent mode lists hold up to eleven sources, one more than the default ten-slot array,
        // so the array is replaced before initPhotoSource writes into it.
        if (bRecentMode) {
            fragmentList = new ISelectPhotoInterface[] { null, null, null, null, null, null,
                    null, null,
                    null, null, null };
        }

        // In the flavor branch, US and UK lists add Source.Amazon before Flickr; IE lists put
        // Instagram before Facebook; other regions use the base list.
        if (AppFlavor.ISAMAZON()) {
            if (RegionHelper.isUS() ||
                    RegionHelper.isUK()) {
                if (this.bRecentMode) {
                    sourceList = new Source[] { Source.RecentPhotos, Source.Local, Source.Picasa, Source.Facebook, Source.Instagram,
                            Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive,
                            Source.Amazon, Source.Flickr };
                } else {
                    sourceList = new Source[] { Source.Local, Source.Picasa, Source.Facebook, Source.Instagram,
                            Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive,
                            Source.Amazon, Source.Flickr };
                }
            } else if (RegionHelper.isIE()) {
                if (this.bRecentMode) {
                    sourceList = new Source[] { Source.RecentPhotos, Source.Local, Source.Picasa, Source.Instagram, Source.Facebook,
                            Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                } else {
                    sourceList = new Source[] { Source.Local, Source.Picasa, Source.Instagram, Source.Facebook, Source.Dropbox,
                            Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                }
            } else {
                if (this.bRecentMode) {
                    sourceList = new Source[] { Source.RecentPhotos, Source.Local, Source.Picasa, Source.Facebook, Source.Instagram,
                            Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                } else {
                    sourceList = new Source[] { Source.Local, Source.Picasa, Source.Facebook, Source.Instagram, Source.Dropbox,
                            Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                }
            }
        } else {
            // The US/UK and IE lists here are the same as in the flavor branch; the difference is
            // in the remaining regions, where FR, DE and IT can add SnapFish.
            if (RegionHelper.isUS() || RegionHelper.isUK()) {
                if (this.bRecentMode) {
                    sourceList = new Source[] { Source.RecentPhotos, Source.Local, Source.Picasa, Source.Facebook, Source.Instagram,
                            Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive,
                            Source.Amazon, Source.Flickr };
                } else {
                    sourceList = new Source[] { Source.Local, Source.Picasa, Source.Facebook, Source.Instagram, Source.Dropbox,
                            Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Amazon, Source.Flickr };
                }
            } else if (RegionHelper.isIE()) {
                if (this.bRecentMode) {
                    sourceList = new Source[] { Source.RecentPhotos, Source.Local, Source.Picasa, Source.Instagram, Source.Facebook,
                            Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                } else {
                    sourceList = new Source[] { Source.Local, Source.Picasa, Source.Instagram, Source.Facebook, Source.Dropbox,
                            Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                }
            } else {

                // SnapFish is inserted after Instagram only for FR, DE and IT on API levels above
                // 19; on older devices those regions get the base list.
                if (RegionHelper.isFR() || RegionHelper.isDE() || RegionHelper.isIT()) {
                    if (this.bRecentMode) {
                        // SDK_INT above KITKAT (19) means API 20 and up.
                        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) { //above API 19
                            sourceList = new Source[] { Source.RecentPhotos, Source.Local, Source.Picasa, Source.Facebook, Source.Instagram, Source.SnapFish,
                                    Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                        } else {
                            sourceList = new Source[] { Source.RecentPhotos, Source.Local, Source.Picasa, Source.Facebook, Source.Instagram,
                                    Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                        }
                    } else {
                        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) { //above API 19
                            sourceList = new Source[] { Source.Local, Source.Picasa, Source.Facebook, Source.Instagram, Source.SnapFish,
                                    Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                        } else {
                            sourceList = new Source[] { Source.Local, Source.Picasa, Source.Facebook, Source.Instagram,
                                    Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                        }
                    }
                } else {
                    if (this.bRecentMode) {
                        sourceList = new Source[] { Source.RecentPhotos, Source.Local, Source.Picasa, Source.Facebook, Source.Instagram, Source.Dropbox,
                                Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                    } else {
                        sourceList = new Source[] { Source.Local, Source.Picasa, Source.Facebook, Source.Instagram,
                                Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive, Source.Flickr };
                    }
                }
            }
        }


        // Both arrays are sized to sourceList so indices line up; a source without a case below
        // would keep icon id 0.
        ICONS = new int[sourceList.length];
        ICONS_SEL = new int[sourceList.length];


        for (int i = 0; i < sourceList.length; i++) {

            Source s = sourceList[i];
            switch (s) {
                case Local:
                    ICONS[i] = R.drawable.ic_photos;
                    ICONS_SEL[i] = R.drawable.ic_photos_selected;
                    break;
                case Instagram:
                    ICONS[i] = R.drawable.ic_instagram;
                    ICONS_SEL[i] = R.drawable.ic_instagram_selected;
                    break;
                case Flickr:
                    ICONS[i] = R.drawable.ic_flickr;
                    ICONS_SEL[i] = R.drawable.ic_flickr_selected;
                    break;
                case RecentPhotos:
                    ICONS[i] = R.drawable.ic_recentphotos;
                    ICONS_SEL[i] = R.drawable.ic_recentphotos_selected;
                    break;
                case Picasa:
                    ICONS[i] = R.drawable.ic_picasa;
                    ICONS_SEL[i] = R.drawable.ic_picasa_selected;
                    break;
                case Facebook:
                    ICONS[i] = R.drawable.ic_facebook;
                    ICONS_SEL[i] = R.drawable.ic_facebook_selected;
                    break;
                case Dropbox:
                    ICONS[i] = R.drawable.ic_dropbox;
                    ICONS_SEL[i] = R.drawable.ic_dropbox_selected;
                    break;
                case OneDrive:
                    ICONS[i] = R.drawable.ic_onedrive;
                    ICONS_SEL[i] = R.drawable.ic_onedrive_selected;
                    break;
                case GoogleDrive:
                    ICONS[i] = R.drawable.ic_google_drive;
                    ICONS_SEL[i] = R.drawable.ic_google_drive_selected;
                    break;
                case Amazon:
                    ICONS[i] = R.drawable.ic_clouddrive;
                    ICONS_SEL[i] = R.drawable.ic_clouddrive_selected;
                    break;
                case FreePrints:
                    ICONS[i] = R.drawable.ic_freeprints;
                    ICONS_SEL[i] = R.drawable.ic_freeprints_selected;
                    break;
                case SnapFish:
                    ICONS[i] = R.drawable.ic_snapfish;
                    ICONS_SEL[i] = R.drawable.ic_snapfish_selected;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this call, the framework does not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        AppLogger.d(TAG, "onCreate: " + this);
    }

    /**
     * Order matters here: initSource fills sourceList and the icons, initPhotoSource builds pages
     * and providers from them, and loadSelectedAlbums reads the Local provider. Only then are the
     * pager, its adapter, the indicator and the listeners set up. Intent extras and the preview
     * list are read last, after the pages exist.
     */
    @Override
    public View onCreateView(LayoutInflater theInflater, ViewGroup container,
            Bundle savedInstanceState) {
        AppLogger.d(TAG, "onCreateView: ");
        ContextThemeWrapper cmw;

        // The wrapper picks the indicator theme for change-layout mode, and cloning the inflater
        // applies it only to this view tree, not to the activity's own inflater.
        if (isChangeLayout()) {
            cmw = new ContextThemeWrapper(getActivity(), R.style.Theme_VPI_ChangeLayout);
        } else {
            cmw = new ContextThemeWrapper(getActivity(), R.style.Theme_VPI_SelectPhotos);
        }
        LayoutInflater inflater = theInflater.cloneInContext(cmw);
        rootView = inflater.inflate(R.layout.activity_selectphoto, container, false);
        CountryManager.sharedManager().RetainCurrentAppLanguage();

        if (null == rootView) {
            return null;
        }
        // Read now but used after the pages exist, because setIsCreateNewBook writes into every
        // fragmentList slot.
        Intent intent = getActivity().getIntent();

        initSource();
        // The upload scheduler is started each time the view is built.
        UploadScheduler.sharedInstance().start();
        // One dialog is reused by showProgress, hideProgress and the async tasks; before this line
        // showProgress would throw and log.
        dlgProgress = new ProgressDialog(getActivity());

        initPhotoSource(savedInstanceState);
        // Needs providers to contain Source.Local, which holds because every source list built by
        // initSource includes Local.
        loadSelectedAlbums();
        // 1. Get and setup ViewPager

        mPhotoServicesAdapter = new PhotoServicesAdapter(getChildFragmentManager());
        NonScrollViewPager mPager = (NonScrollViewPager) rootView.findViewById(R.id.pager);
        mPager.setAdapter(mPhotoServicesAdapter);

        // Alpha is 1 only at positions exactly 0 or 1 and 0 for fractional positions, so during a
        // swipe the moving pages are invisible and a tab switch shows no cross-fade.
        mPager.setPageTransformer(false, new ViewPager.PageTransformer() {

            @Override
            public void transformPage(View page, float position) {
                if (position < -1) {
                    // This page is way off-screen to the left.
                    page.setAlpha(0);
                } else if (position < 0) {
                    page.setAlpha(0);
                } else if (position == 0) {
                    page.setAlpha(1);
                } else if (position < 1) {
                    page.setAlpha(0);
                } else if (position == 1) {
                    page.setAlpha(1);
                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    page.setAlpha(0);
                }

            }
        });
        // Must be found before setTips runs below; setTips does nothing while textViewTip is null.
        textViewTip = (TextView) rootView.findViewById(R.id.text_tip);

        if (null != intent) {
            // Extras: "singlemode" selects single-pick behaviour, "tips" shows or hides the tip
            // text, and "is_createnewbook" is forwarded to every page.
            setSingleSelectMode(intent.getBooleanExtra("singlemode", false));
            setTips(intent.getStringExtra("tips"));
            setIsCreateNewBook(intent.getBooleanExtra("is_createnewbook", false));
        }

        sourceTabLayout = (LinearLayout) rootView.findViewById(R.id.sourceTabLayout);
        // Sets the tab bar height from the photo_source_tab_bar_height dimension;
        // onConfigurationChanged repeats this.
        setSourceTabLayoutHeight();
        mIndicator = (FPTabPageIndicator) rootView.findViewById(R.id.indicator);
        if (isChangeLayout()) {
            mIndicator.setSelectArrow(R.drawable.tab_selector_arrow_pb);
        }
        // Called when the tab strip stops scrolling. sigleIcontxtwidth is the left edge of tab 1,
        // used as one tab's width. Example: 10 tabs 100 px wide, strip 480 px, scrollX 450: the
        // last tab's left is 900, remainwidth = 480 + 450 - 900 = 30, which is at most 50, so the
        // strip looks for a tab whose left edge is within 50 px of scrollX. Otherwise it scrolls
        // to the end offset computed below.
        mIndicator.setOnEndScrollListener(new FPTabPageIndicator.OnEndScrollListener() {
            @Override
            public void onEndScroll(FPTabPageIndicator iconTitlePageIndicator, int scrollX) {

                // the tab strip came to its end, snap it to a tab
                int sigleIcontxtwidth = iconTitlePageIndicator.getCurrentLeftPos(1);
                int lastIndex = ICONS.length - 1;
                int TotalRightLeftpos = iconTitlePageIndicator.getCurrentLeftPos(lastIndex);
                int remainwidth = iconTitlePageIndicator.getWidth() + scrollX - TotalRightLeftpos;
                // When the visible right edge is within half a tab of the last tab, the strip
                // snaps to the first tab whose left edge is within half a tab of scrollX; the loop
                // breaks after that tab.
                if (remainwidth <= sigleIcontxtwidth / 2) {

                    for (int i = 0; i < ICONS.length; i++) {
                        int leftp = iconTitlePageIndicator.getCurrentLeftPos(i);

                        int delta = Math.abs(leftp - scrollX);

                        if (delta <= (sigleIcontxtwidth / 2)) {

                            final int index = i;
                            // Width from tab i's left edge to the end of the strip plus half a
                            // tab. Example: i = 4 with 10 tabs of 100 px gives (10 - 4 - 1) * 100
                            // + 50 = 550.
                            int toffset = (ICONS.length - i - 1) * sigleIcontxtwidth + sigleIcontxtwidth / 2;

                            DisplayMetrics dm = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                            // if landscape, width wrong and need adapt
                            int screenwidth = 0;
                            screenwidth = dm.widthPixels;
                            if (isLandscape()) {
                                screenwidth = dm.heightPixels;
                            }
                            // The snap happens only when that width exceeds the screen by at least
                            // 10 px; with 550 px and a 480 px screen, mdelta is 70, so the strip
                            // scrolls to tab 4's left edge.
                            int mdelta = toffset - screenwidth;
                            if (mdelta >= 10) {
                                Activity mactivity = getActivity();
                                if (mactivity != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int mleftpos = mIndicator.getCurrentLeftPos(index);
                                            mIndicator.smoothScrollTo(mleftpos, 0);
                                        }
                                    });
                                }

                            }
                            break;
                        }
                    }
                } else {
                    // Scroll target that puts the strip's right end at the right edge of the tab
                    // layout. Example: last tab left 900, tab width 100, layout width 480 gives
                    // 900 + 100 - 480 = 520.
                    int toffset = TotalRightLeftpos + sigleIcontxtwidth -
                            sourceTabLayout.getLayoutParams().width;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIndicator.smoothScrollTo(toffset, 0);
                        }
                    });

                }
            }
        });

        // Tapping the tab that is already current asks that page to return to its root level, for
        // example from a photo list back to its album list.
        mIndicator.setOnTabReselectedListener(new IconTitlePageIndicator.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {
                if (position == selectedIndex) {
                    ISelectPhotoInterface sphoto = fragmentList[selectedIndex];
                    if (sphoto != null) {
                        sphoto.goBackToRoot();
                    }
                }
            }
        });
        mIndicator.setViewPager(mPager);
        // The first tab starts selected in both modes; in recent mode that is the RecentPhotos
        // tab.
        if (bRecentMode) {
            selectedIndex = 0;
        } else {
            selectedIndex = 0;
        }


        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                _onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the resized "google photos" title black while its page is being scrolled.
                if (position == mIndexOfGooglePhoto) {
                    TextView ttv = mIndicator.getTextViewByIndex(position);
                    if (ttv != null) {
                        ttv.setTextColor(PurpleRainApp.getLastInstance().getResources()
                                .getColor(R.color.clrBlack));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Runs after the first layout, when the indicator's tabs have measured positions, and
        // removes itself at once, so it runs a single time. It shrinks the "google photos" title
        // by 1 px and records its index, then sets the sub-tab width from how many tabs fit on the
        // screen, using the screen's height when in landscape.
        mIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mIndicator == null) {
                    return;
                }
                mIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                boolean bislandscape = isLandscape();
                int screenwidth = 0;

                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                screenwidth = dm.widthPixels;
                if (bislandscape) {
                    screenwidth = dm.heightPixels;
                }

                int cnt = ICONS.length;
                // shrink the "google photos" title a little
                for (int i = 0; i < cnt; i++) {
                    TextView mtxt = mIndicator.getTextViewByIndex(i);
                    if (mtxt != null
                            && mtxt.getText().toString().equalsIgnoreCase("google photos")) {
                        mtxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, mtxt.getTextSize() - 1);
                        mIndexOfGooglePhoto = i;
                        break;
                    }
                }
                int mindexwidth = mIndicator.getCurrentLeftPos(1);
                int tabWidth = 0;
                // A zero or negative left edge means tab 1 has no measured position yet; since the
                // listener is already removed, the default tab widths are kept for this view.
                if (mindexwidth <= 0) {
                    return;
                }
                // Example: 1080 px screen, 200 px tabs, 10 tabs: intval 5, remain 80, which is
                // under 100, so the strip must scroll. The width becomes (int)(1080 / 5.5) = 196,
                // then the compound multiply gives (int)(196 * 1.2) = 235. With 5 tabs, intval is
                // not below cnt, so tabs become (int)(200 * 1.2) = 240 px.
                int intval = screenwidth / mindexwidth;
                int remain = screenwidth % mindexwidth;
                tabWidth = screenwidth;
                if (intval < cnt && remain < mindexwidth / 2) {
                    // can not show,should scroll
                    tabWidth = (int) ((double) tabWidth / (intval + 0.5));
                    tabWidth *= 1.2;
                    mIndicator.SetSubTabWidth(tabWidth);
                    mIndicator.notifyDataSetChanged();

                } else {
                    int widerTabWidth = (int) (mindexwidth * 1.2);

                    mIndicator.SetSubTabWidth(widerTabWidth);
                    mIndicator.notifyDataSetChanged();

                }
            }
        });

        if (getActivity().getLastCustomNonConfigurationInstance() != null) {
            // The retained object is cast to int, so it must be an Integer; another type would
            // throw ClassCastException.
            lastSelectedIndex = (int) getActivity().getLastCustomNonConfigurationInstance();
        }

        if (internalSelectPhotoUpdater != null
                && internalSelectPhotoUpdater.getPreviewList() != null) {
            // Starts the session with the updater's preview list, so photos picked earlier appear
            // selected.
            photoDataSource = internalSelectPhotoUpdater.getPreviewList();
        }
        // The book-based lists are built only when the FP product check is false; otherwise they
        // stay empty and isSelectedPhoto never reports OTHER_PAGE_SELECTED.
        if (!PAProductManager.getInstance().isFP()) {
            bookPhotoDataSource = getBookPhotoDataSource();
            onlinePhotoDataSource = getOnlineBookPhotoDataSource();
        }

        mLastAlbumPosition = BaseGalleryProvider.getLatestAlbum();
        if (null != mLatestAlbum) {
            // DropboxListAll albums are shown on the Dropbox tab, so that source is folded into
            // Dropbox before the location is forwarded.
            mLatestSource =
                    mLatestAlbum.from == Source.DropboxListAll ? Source.Dropbox : mLatestAlbum.from;
            setPreviousSourceLocation(mLatestSource, mLatestAlbum);

        }
        return rootView;
    }

    public boolean isbEnableSelectAll() {
        return this.bEnableSelectAll;
    }

    /**
     * Offline, it shows a toast, records the new index so the icons redraw, and schedules
     * gotoLocalGallery 100 ms later on a new Handler, outside this page-change callback, so the
     * user lands on the Local tab. Online, it hides the keyboard on a real change and refreshes
     * the new page. Local reloads its grid with setupGridSource(false); other sources get
     * onPageScrolled.
     */
    private void _onPageSelected(int position) {

        if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            ToastHelper.makeText(getActivity(),
                    R.string.DLG_TEXT_NETWORK_ERROR,
                    Toast.LENGTH_SHORT).show();
            if (selectedIndex != position) {
                selectedIndex = position;
                mIndicator.notifyDataSetChanged();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        gotoLocalGallery();
                    } catch (Exception e) {
                        PhotobookLogger.error(e.toString());
                    }
                }
            }, 100);
            return;
        }
        if (selectedIndex != position) {
            View focusedView = getActivity().getCurrentFocus();
            if (null != focusedView) {
                DeviceUtils.hideSoftKeyboard(getActivity(), focusedView);
            }
        }
        ISelectPhotoInterface sphoto = fragmentList[position];
        // selectedIndex changes here only if the page exists; a null slot leaves the previous
        // index in place while the pager shows the new page.
        if (null != sphoto) {
            if (sourceList[position] != Source.Local) {
                sphoto.onPageScrolled();
            } else {
                //for local only reload
                sphoto.setupGridSource(false);
            }
            selectedIndex = position;
            mIndicator.notifyDataSetChanged();

        }
        // Selecting the page re-sets the "google photos" title colour; the scroll callback does
        // the same during a swipe.
        if (position == mIndexOfGooglePhoto) {
            TextView ttv = mIndicator.getTextViewByIndex(position);
            if (ttv != null) {
                ttv.setTextColor(PurpleRainApp.getLastInstance().getResources()
                        .getColor(R.color.clrBlack));
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getActivity().supportInvalidateOptionsMenu();

        } else {

            getActivity().invalidateOptionsMenu();
        }

        return;
    }


    /**
     * Adjusts the overflow button's margins once, depending on how evenly the tab icon width
     * divides the screen width. A zero icon width is skipped, which avoids dividing by zero.
     * Example: 1080 px screen, 120 px icons, offset 0, density 2, left margin 4: the new left
     * margin is (4 + 7) * 2 = 22. On screens narrower than 540 px the step is 6 instead of 7.
     */
    @SuppressWarnings("deprecation")
    private void refreshSourceTabOverflowMenu() {

        FPTabPageIndicator iconTitlePageIndicator = (FPTabPageIndicator) rootView
                .findViewById(R.id.indicator);
        if (iconTitlePageIndicator == null) {
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        _displayoverflow = false;
        int subwidth = iconTitlePageIndicator.getImageViewWidth(0);
        if (subwidth != 0) {
            int offset = dm.widthPixels % subwidth;

            ImageButton imgbtn = (ImageButton) rootView.findViewById(R.id.indicator_overflow);
            double factor = PurpleRainApp.getLastInstance().getDeviceDensity();

            // no gap
            if ((offset == 0) && (null != imgbtn) && !_layoutVerifyed) {
                _layoutVerifyed = true;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgbtn.getLayoutParams();
                if (dm.widthPixels >= 540) {
                    double m =
                            ((double) lp.leftMargin + (double) 7) * factor;
                    lp.leftMargin = (int) m;
                    m = ((double) lp.rightMargin + (double) 7) * factor;
                    lp.rightMargin = (int) m;
                } else {
                    double m = ((double) lp.leftMargin + (double) 6) * factor;
                    lp.leftMargin = (int) m;
                    m = ((double) lp.rightMargin + (double) 6) * factor;
                    lp.rightMargin = (int) m;
                }
                imgbtn.setLayoutParams(lp);
            } else if ((imgbtn != null) && (offset > imgbtn.getWidth()) && !_layoutVerifyed) {
                _layoutVerifyed = true;
                AppLogger.d("offset bigger", String.valueOf(offset));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgbtn.getLayoutParams();

                if (dm.widthPixels >= 540) {
                    double m =
                            ((double) lp.leftMargin + (double) 7) * factor;
                    lp.leftMargin = (int) m;
                    m = ((double) lp.rightMargin + (double) 7) * factor;
                    lp.rightMargin = (int) m;
                } else {
                    double m = ((double) lp.leftMargin + (double) 6) * factor;
                    lp.leftMargin = (int) m;
                    m = ((double) lp.rightMargin + (double) 6) * factor;
                    lp.rightMargin = (int) m;
                }
            } else if ((imgbtn != null) && !_layoutVerifyed) {
                _layoutVerifyed = true;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgbtn.getLayoutParams();
                double m = ((double) lp.leftMargin - (double) 7) * factor;
                lp.leftMargin = (int) m;
                m = ((double) lp.rightMargin - (double) 7) * factor;
                lp.rightMargin = (int) m;
                imgbtn.setLayoutParams(lp);
                AppLogger.d("offset smaller", String.valueOf(offset));
            }
        }
    }

    /**
     * Reads the height from resources each time, so after a configuration change the bar takes the
     * height for the new configuration; failures such as non-linear layout params are caught and
     * ignored.
     */
    private void setSourceTabLayoutHeight() {
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sourceTabLayout
                    .getLayoutParams();
            int height = getResources()
                    .getDimensionPixelSize(R.dimen.photo_source_tab_bar_height);
            params.height = height;
            sourceTabLayout.setLayoutParams(params);
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The FreePrints login result goes to the tab that is current now, so the tab that
        // started the login must still be selected.
        if (requestCode == FreePrintsGalleryProvider.REQUEST_CODE_FP_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                fragmentList[selectedIndex].loginSuccess();
            } else {
                fragmentList[selectedIndex].loginFailed();
            }
        }
        // The Drive resolution result goes to GoogleDriveGalleryProvider. Source.GoogleDrive is in every tab list,
        // so the provider exists until release().
        if (requestCode == GoogleDriveGalleryProvider.REQUEST_CODE_RESOLUTION) {
            GoogleDriveGalleryProvider googleDriveGalleryProvider = (GoogleDriveGalleryProvider) providers
                    .get(Source.GoogleDrive);
            googleDriveGalleryProvider.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Local sits at index 1 in recent mode because RecentPhotos comes first, and at index 0
     * otherwise, as set up by initSource.
     */
    public void gotoLocalGallery() {

        NonScrollViewPager mPager = (NonScrollViewPager) rootView.findViewById(R.id.pager);

        if (bRecentMode) {
            mIndicator.setCurrentItem(1);
            mIndicator.notifyDataSetChanged();
        } else {
            mIndicator.setCurrentItem(0);
            mIndicator.notifyDataSetChanged();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getActivity().supportInvalidateOptionsMenu();

        } else {

            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Stores the album and source, then forwards them to the Local page, to the RecentPhotos page
     * in recent mode, and to the first page whose source equals source. If source is Local, the
     * Local page is told twice. Every forwarded slot must still hold a page, so this must run
     * after initPhotoSource and before release.
     */
    public void setPreviousSourceLocation(Source source, Album album) {
        mLatestAlbum = album;
        mLatestSource = source;
        for (int i = 0; i < sourceList.length; i++) {
            if (sourceList[i] == Source.Local) {
                fragmentList[i].setPreviousSourceLocation(source, album);
            } else if (sourceList[i] == Source.RecentPhotos) {
                if (bRecentMode) {
                    fragmentList[i].setPreviousSourceLocation(source, album);
                }
            }
        }
        for (int i = 0; i < sourceList.length; i++) {
            if (sourceList[i] == source) {
                fragmentList[i].setPreviousSourceLocation(source, album);
                break;
            }
        }
    }

    /**
     * Selects the tab of mLatestSource, with DropboxListAll folded into Dropbox; if that source is
     * not in sourceList, the current tab is left unchanged.
     */
    public void _setPreviousSourceLocation() {
        int i = 0;
        Source s = mLatestSource;
        if (s == Source.DropboxListAll) {
            s = Source.Dropbox;
        }

        for (i = 0; i < sourceList.length; i++) {
            if (sourceList[i] == s) {
                selectedIndex = i;
                mIndicator.setCurrentItem(selectedIndex);
                mIndicator.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Besides storing the album, forwards it to the change-layout activity when that is the host.
     */
    public void setLatestPosition(Album album) {
        mLastAlbumPosition = album;
        if (getActivity() != null) {
            if (getActivity() instanceof WDChangeLayoutActivity) {
                ((WDChangeLayoutActivity) getActivity())
                        .setLastestAlbum(album);
            }
        }
    }

    /**
     * Reuses the shared dialog; errors such as a missing window are logged. Callers that need a
     * non-cancelable dialog call setCancelable after this.
     */
    public void showProgress(String title, String msg) {
        try {
            dlgProgress.setTitle(title);
            dlgProgress.setMessage(msg);
            dlgProgress.show();
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    public void hideProgress() {
        try {
            if (this.dlgProgress != null) {
                dlgProgress.dismiss();
            }
        } catch (Exception e) {

            PhotobookLogger.error(e.toString());
        }
    }


    /**
     * Update SelectPhotoMainFragment Title
     */
    public void updateTitleText() {
        try {
            if (PAProductManager.getInstance().isFP()) {
                int count = getPhotoDataSource().size();
                if (count == 0 || singleMode) {
                    getActivity().setTitle(R.string.TXT_SELECT_PHOTO);
                } else {
                    String buttonText = "";
                    if (count == 1) {
                        buttonText = String.format(RegionHelper.getString(R.string.TXT_SELECT_ONEPHOTO_TITLE),
                                count);
                    } else {
                        buttonText = String.format(RegionHelper.getString(R.string.SELECTED_NUMBER), count);
                    }
                    getActivity().setTitle(buttonText);
                }
            } else {
                // If is halfscreenMode, do not refresh title
                if (halfScreenMode) {
                    return;
                }
                int count = getPhotoDataSource().size();
                if (count == 0) {
                    if (singleMode) {
                        getActivity().setTitle(R.string.TXT_SELECT_PHOTO);
                    } else {
                        getActivity().setTitle(R.string.TXT_SELECT_PHOTOS_TITLE);
                    }
                } else {
                    String buttonText = "";
                    if (count == 1) {
                        buttonText = String.format(RegionHelper.getString(R.string.TXT_SELECT_ONEPHOTO_TITLE),
                                count);
                    } else {
                        buttonText = String.format(RegionHelper.getString(R.string.SELECTED_NUMBER), count);
                    }
                    getActivity().setTitle(buttonText);
                }
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Saves the selected albums, then decides whether to leave. In the FP product, a warning
     * dialog can hold the screen open. Otherwise willDismissed may require a confirmation or block
     * leaving. If neither stops it, a non-FP host activity is finished, the updater is told it was
     * dismissed, and the latest album is saved with the current source.
     */
    private void goNextActivity() {

        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();

        // With nothing selected the menu is only rebuilt; the flow still continues to the
        // dismissal below.
        if (getPhotoDataSource().size() <= 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                getActivity().supportInvalidateOptionsMenu();

            } else {

                getActivity().invalidateOptionsMenu();
            }
        }

        if (internalSelectPhotoUpdater != null) {
            if (PAProductManager.getInstance().isFP()) {
                // The square warning needs a configured square size, at least one square item in
                // the cart, the prompt key unset, and a positive price for one print; otherwise
                // the flow falls through to dismissal.
                if (SizeTypeManager.sharedController().getSquareSizeType() != null) {
                    boolean haVeSquare = false;
                    for (ShoppingCart.CartItem each : ShoppingCart.getInstance().getItems()) {
                        if (each.isSquare()) {
                            haVeSquare = true;
                        }
                    }
                    boolean hasPrompt = PreferenceStore.instance().getBoolean(
                            ShoppingCart.squarePhotoHasPromptKey, false);
                    if (haVeSquare && !hasPrompt) {
                        float price = RemoteConfig.getPrintPrice(
                                SizeTypeManager.sharedController().getSquareSizeType(), 1);
                        if (price > 0) {
                            try {
                                SquareWarningDialog dialog = new SquareWarningDialog();
                                dialog.price = price;
                                dialog.show(getActivity().getSupportFragmentManager(), "UpgradePromptDialog",
                                        new SquareWarningDialog.SquareWarningListener() {
                                            @Override
                                            public void onYes() {
                                                // dismiss the photoselect
                                                if (internalSelectPhotoUpdater != null) {
                                                    internalSelectPhotoUpdater.dismissed();
                                                }
                                            }

                                            @Override
                                            public void onNo() {
                                                // dismiss the photoselect
                                                if (internalSelectPhotoUpdater != null) {
                                                    internalSelectPhotoUpdater.dismissed();
                                                }
                                            }
                                        });
                                // Leaves the picker open while the dialog is shown; either of its
                                // buttons then notifies the updater through dismissed.
                                return;
                            } catch (Exception e) {
                                PhotobookLogger.log(TAG, e.toString());
                            }
                        }
                    }
                }
            } else {
                SelectPhotoPicker.PhotoWillSelectReturnType ret = internalSelectPhotoUpdater
                        .willDismissed();
                // The confirm dialog's Yes finishes the activity and notifies the updater; its No
                // listener is null, so No just closes the dialog and the picker stays open.
                if (ret == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                    showConfirmDialog(ret, getActivity(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                            if (internalSelectPhotoUpdater != null) {
                                // dismiss the photoselect
                                internalSelectPhotoUpdater.dismissed();
                            }
                        }
                    }, null);
                    return;
                } else if (ret != null && !ret.isSelectable()) {
                    return;
                }
            }

        }
        // The FP product does not finish the host activity here; it relies on the updater's
        // dismissed callback below.
        if (!PAProductManager.getInstance().isFP()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        if (internalSelectPhotoUpdater != null) {
            // dismiss the photoselect
            internalSelectPhotoUpdater.dismissed();
        }

        // finish() does not stop this method, so the latest album is still saved after the
        // activity is asked to close.
        BaseGalleryProvider.saveAlbumToPersitData(mLastAlbumPosition, "LatestAlbum",
                sourceList[selectedIndex]);

    }

    public void saveLatestAlbum() {
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
        BaseGalleryProvider.saveAlbumToPersitData(mLastAlbumPosition, "LatestAlbum",
                sourceList[selectedIndex]);
    }

    /**
     * Each onResume refreshes state that can change while the screen is hidden: the preview list
     * in the FP product, the title, the menu and the connectivity receiver, which onPause removes
     * again. Then it either waits for a saved order to finish loading or shows the first-launch
     * prompt a single time.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLogger.d(TAG, "onResume: this = " + this);
        needForceRefresh = true;
        // If preferences finished loading while the fragment was paused, the progress dialog shown
        // by onNextPressed is closed here.
        if (DeveloperPreferences.isReady()) {
            hideProgress();
        }
        if (PAProductManager.getInstance().isFP()) {
            if (internalSelectPhotoUpdater != null
                    && internalSelectPhotoUpdater.getPreviewList() != null) {
                photoDataSource = internalSelectPhotoUpdater.getPreviewList();
            }
        }
        updateTitleText();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getActivity().supportInvalidateOptionsMenu();

        } else {

            getActivity().invalidateOptionsMenu();
        }
        if (m_connectReceiver != null) {
            // The observer is added before the receiver is registered, and onPause undoes both, so
            // update is called only while resumed.
            m_connectReceiver.getObservable().addObserver(this);
            if (getActivity() != null) {
                getActivity().registerReceiver(m_connectReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }

        PromoOverlayController.getInstance().showPromoOverlayDialog(getActivity());
        ((FBYActivity) getActivity()).registerPromoOverlayReceiver();

        // A missing key reads as true, meaning no saved order is loading; false shows a
        // non-cancelable progress until the finished broadcast arrives.
        if (!PreferenceStore.instance().getBoolean("saved_order_load_finished", true)) {
            startWaitResotre();
        } else if (PreferenceStore.instance().getBoolean("select_photo_first_launch", true)
                && !PAProductManager.getInstance().isFP()) {
            // self service and reorder books don't need the prompt.
            if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null &&
                    (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()
                            || PhotoBookManager.getInstance().getCurrentPhotoBook().isReorderBook())) {
                return;
            }

            // no prompt while replacing a photo or changing a layout
            if (getActivity() != null &&
                    (getActivity() instanceof WDReplacePhotoActivity
                            || getActivity() instanceof WDChangeLayoutActivity)) {
                return;
            }
            AlertDialog.Builder messageDialog = new AlertDialog.Builder(getActivity());
            messageDialog.setTitle(R.string.TITLE_SELECT_TWENTYPHOTOS).setMessage(R.string.TXT_SELECT_TWENTYPHOTOS)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }

                    });
            messageDialog.create().show();
            PreferenceStore.instance().putBoolean("select_photo_first_launch", false);
        }
    }

    public boolean isSingleSelectMode() {
        return this.singleMode;
    }

    public void setSingleSelectMode(boolean single) {
        singleMode = single;
    }

    public void setForceEnableSelectMode(boolean enable) {
        forceEnableSelectMode = enable;
    }

    public boolean isForceEnableSelectMode() {
        return forceEnableSelectMode;
    }

    public boolean isHalfScreenSelectMode() {
        return halfScreenMode;
    }

    public void setHalfScreenSelectMode(boolean mode) {
        halfScreenMode = mode;
    }

    public boolean isChangeLayout() {
        return isChangeLayout;
    }

    public void setChangeLayout(boolean isChangeMode) {
        isChangeLayout = isChangeMode;
    }

    /**
     * Cancels the select-all and clear-all tasks, removes the saved-order receiver and empties the
     * image loader's memory cache; errors are printed and not rethrown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.d(TAG, "onDestroy: this = " + this);
        try {
            if (_asyClearAllTask != null) {
                _asyClearAllTask.cancel(true);
            }
            if (_asySelectAllTask != null) {
                _asySelectAllTask.cancel(true);
            }
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                        mSaveOrderLoadFinishedReceiver);
            }

            ImageLoader.getInstance().clearMemoryCache();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        AppLogger.d(TAG, "onAttach: this = " + this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLogger.d(TAG, "onDetach: this = " + this);
    }

    /**
     * Releases and drops the providers, unregisters the pages' content observers and clears
     * fragmentList and the adapters. Observers are unregistered before the slots are nulled
     * because the observers are read from the pages. After this, methods that index providers or
     * fragmentList slots throw unless the pages are rebuilt.
     */
    @Override
    protected void release() {
        AppLogger.d(TAG, "release: this = " + this);
        if (providers != null && !providers.isEmpty()) {
            for (Map.Entry<Source, IGalleryProvider> entry : providers.entrySet()) {
                // Looking the key up again returns the same provider as entry.getValue().
                IGalleryProvider provider = providers.get(entry.getKey());
                if (provider != null) {
                    provider.release();
                }
            }
            providers.clear();
            providers = null;
        }
        AppLogger.d(TAG, "release() called with: " + "getActivity() " + getActivity());
        if (getActivity() != null) {
            for (int i = 0; i < fragmentList.length; i++) {
                if (fragmentList[i] != null && fragmentList[i].getContentObserver() != null) {
                    getActivity().getContentResolver().unregisterContentObserver(
                            fragmentList[i].getContentObserver());
                }
            }
        }

        if (fragmentList != null) {
            for (int i = 0; i < fragmentList.length; i++) {
                if (fragmentList[i] != null) {
                    fragmentList[i] = null;
                }
            }
        }

        if (mixRecycleAdapters != null) {
            mixRecycleAdapters.clear();
            mixRecycleAdapters = null;
        }
    }

    /**
     * Mirrors onResume by removing the connectivity observer and receiver, and also saves the
     * selected albums so they survive if the process stops.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppLogger.d(TAG, "onPause: this = " + this);
        if (m_connectReceiver != null) {
            m_connectReceiver.getObservable().deleteObserver(this);
            if (getActivity() != null) {
                getActivity().unregisterReceiver(m_connectReceiver);
            }
        }

        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
        ((FBYActivity) getActivity()).unregisterPromoOverlayReceiver();
    }

    /**
     * An empty selection shows a toast. Once preferences are loaded and the device is online, a
     * sort dialog may appear for the baseline test group, or the flow goes straight to
     * goNextActivity. If preferences are not ready, a progress dialog is shown and
     * DeveloperPreferences.update(this) starts a load that reports back through dataReadyNow.
     */
    public void onNextPressed() {

        if (getPhotoDataSource().size() <= 0) {
            ToastHelper.makeText(getActivity(),
                    R.string.select_photos_to_continue,
                    Toast.LENGTH_SHORT).show();

        } else {
            if (DeveloperPreferences.isReady()) {
                if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                    ToastHelper.makeText(getActivity(),
                            R.string.DLG_TEXT_NETWORK_ERROR,
                            Toast.LENGTH_SHORT).show();
                    TrackerHelper.sendEvent(this.getContext(), "Select Photo", "Network error", "Toast: check network", 1L);
                } else {
                    if (!PAProductManager.getInstance().isFP() &&
                            AorBTestHelper.sharedInstance().isVariationBaseline("PageSortDialog")) {
                        AorBTestHelper.sharedInstance().trackEvent("PageSortDialogShown");
                        try {
                            new AlertDialog.Builder(this.getContext()).setTitle(R.string.TXT_SORT)
                                    .setMessage(R.string.TXT_SORT_DLG_MSG)
                                    .setPositiveButton(R.string.TXT_BY_BY_SELECTION, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AorBTestHelper.sharedInstance().trackEvent("PageSortBySelection");
                                            // sortPhotoBy 2 pairs with the by-selection button and
                                            // 1 with the by-date button, whose handler also runs
                                            // sortPhotoByDate before saving.
                                            PhotoBookManager.getInstance().getCurrentPhotoBook().sortPhotoBy = 2;
                                            PhotoBookManager.getInstance().getCurrentPhotoBook().save();
                                            DropboxThumbnailCacher.sharedController().ShutDown();
                                            goNextActivity();
                                        }
                                    })
                                    .setNegativeButton(R.string.TXT_BY_DATE, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AorBTestHelper.sharedInstance().trackEvent("PageSortByDate");
                                            PhotoBookManager.getInstance().getCurrentPhotoBook().sortPhotoBy = 1;
                                            PhotoBookManager.getInstance().getCurrentPhotoBook().sortPhotoByDate();
                                            PhotoBookManager.getInstance().getCurrentPhotoBook().save();
                                            DropboxThumbnailCacher.sharedController().ShutDown();
                                            goNextActivity();
                                        }
                                    }).create().show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        goNextActivity();
                    }
                }
            } else {
                showProgress(RegionHelper.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                DeveloperPreferences.update(this);
            }
        }
    }

    /**
     * The bounds check guards only the index; a null slot, for example after release, still
     * throws.
     */
    public Album getCurrentAlbum() {
        if (selectedIndex > -1 && selectedIndex < fragmentList.length) {
            return fragmentList[selectedIndex].getCurrentAlbum();
        }
        return null;
    }

    /**
     * Returns true when the caller should go back. A page's goBackIfNeeded returning true means it
     * stepped back within itself, so false is returned. A missing page makes this method call
     * onBackPressed itself and report cancelled. Exceptions are sent to analytics and count as go
     * back.
     */
    public boolean goBackIfNeeded() {
        try {
            ISelectPhotoInterface sphoto = fragmentList[selectedIndex];
            if (sphoto == null) {
                getActivity().onBackPressed();
                if (internalSelectPhotoUpdater != null) {
                    internalSelectPhotoUpdater.cancelled();
                }
                return true;
            }
            boolean back = sphoto.goBackIfNeeded();
            if (!back && internalSelectPhotoUpdater != null) {
                internalSelectPhotoUpdater.cancelled();
            }
            // It is back means don't handle back action
            return !back;
        }
        catch (Exception e)
        {
            PhotobookLogger.sendExceptionToGA(e);
            return true;
        }
    }

    /**
     * The message depends on connectivity at the time of failure. Try again waits 300 ms on
     * handler, then shows the progress and restarts the preferences load, which leads back into
     * dataReadyNow.
     */
    private void onGetPriceFailed() {

        try {
            String sMessage = "";
            if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                sMessage = RegionHelper
                        .getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                TrackerHelper.sendEvent(this.getContext(), "Select Photo", "Network error", "Dialog: check network", 1L);
            } else {
                sMessage = RegionHelper
                        .getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
                TrackerHelper.sendEvent(this.getContext(), "Select Photo", "Network error", "Dialog: try again", 1L);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.strGetPriceErrorTitle)
                    .setMessage(sMessage)
                    .setNegativeButton(R.string.strGetPriceErrorLater,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setPositiveButton(R.string.strGetPriceErrorAgain,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            showProgress(RegionHelper
                                                            .getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER),
                                                    RegionHelper
                                                            .getString(R.string.TXT_GETTING_HISTORY_MSG));
                                            DeveloperPreferences.update(SelectPhotoMainFragment.this);
                                        }
                                    };
                                    handler.postDelayed(r, 300);
                                }
                            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The 300 ms delay on handler moves the result off the preferences callback. Ready means
     * continue to goNextActivity; not ready means the retry dialog. Exceptions inside the runnable
     * are ignored.
     */
    @Override
    public void dataReadyNow() {
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        hideProgress();
                        if (DeveloperPreferences.isReady()) {
                            goNextActivity();
                        } else {
                            onGetPriceFailed();
                        }
                    } catch (Exception e) {
                    }
                }
            };

            handler.postDelayed(r, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the menu in stages: live chat, then the Next item, then returns early when the
     * current page is missing or in single or half-screen mode. The rest sets the select and clear
     * groups on pre-API-11 devices. countCartItems counts the current book's photo items when
     * PBCart has an instance.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LiveChatHelper.addLiveChatToOptionMenu(menu);
        List<CartItem> items = null;
        int countCartItems = 0;

        if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
            items = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems();
        }
        if (items != null) {
            if (PBCart.getInstance() != null) {
                countCartItems = items.size();
            }
        }

        // Precedence reads as (not single and not half-screen) or change-layout, so change-layout
        // mode adds Next even in half-screen, though the half-screen step below then hides it
        // again.
        if (!isSingleSelectMode() && !isHalfScreenSelectMode() || isChangeLayout()) {
            menu.add(0, R.string.navigate_next, 0, R.string.navigate_next).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        boolean hasFullScreenPreview = false;
        // Detects a full-screen preview item that other code may have added, so its group can be
        // disabled below.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.string.TXT_FULLSCREEN_PREVIEW) {
                hasFullScreenPreview = true;
            }
        }

        if (fragmentList[selectedIndex] == null) {
            return;
        }

        if (!bEnableSelectAll || !fragmentList[selectedIndex].IsCurAlbumExistPhotos() || isHalfScreenSelectMode()
                || isSingleSelectMode()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && hasFullScreenPreview) {
                menu.setGroupEnabled(3, false);
            }
        }
        if (isSingleSelectMode() || isHalfScreenSelectMode()) {
            if (isHalfScreenSelectMode()) {
                MenuItem nxItem = menu.findItem(R.string.navigate_next);
                if (nxItem != null)
                    nxItem.setVisible(false);
            }
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        boolean isall = false;
        if (fragmentList[selectedIndex] != null) {
            isall = fragmentList[selectedIndex].IsCurAlbumAllSelected();
        }

        boolean selectall = false;

        boolean clearall = false;

        // Equivalent to selectall = bEnableSelectAll && !isall, so select-all is offered only when
        // enabled and the current album is not fully selected.
        if (isall && bEnableSelectAll) {
            selectall = false;
        } else if (!isall && bEnableSelectAll) {
            selectall = true;
        }

        // On API levels below 11, group 1 is enabled exactly when selectall is true; clearall ends
        // up true on this path, so group 2 is enabled exactly when the book has at least one photo
        // item.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).getItemId();
            }
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.string.TXT_CLEAR_SELECTION) {
                    clearall = true;
                }
            }
            if (!clearall) {
                clearall = true;
            }

            if (selectall) {
                if (menu != null) {
                    menu.setGroupEnabled(1, true);
                }
            } else {
                if (menu != null) {
                    menu.setGroupEnabled(1, false);

                }
            }
            if (clearall) {
                if (countCartItems < 1) {
                    if (menu != null) {
                        menu.setGroupEnabled(2, false);

                    }
                } else {

                    if (menu != null) {
                        menu.setGroupEnabled(2, true);

                    }
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * In change-layout mode Next does not leave. A change-layout host with exactly one optional
     * template goes to FloatingButtonGoNext. Otherwise a dialog asks for a layout when photos are
     * selected, or for photos and a layout when none are. Outside change-layout mode it runs
     * onNextPressed and stops pending face detection.
     */
    private void _onNextPressed() {

        if (isChangeLayout) {
            if (null != getActivity() && getActivity() instanceof WDChangeLayoutActivity) {
                if (PageViewProvider.instance().getOptionalLayoutTemplateList()
                        != null && PageViewProvider.instance()
                        .getOptionalLayoutTemplateList().size() == 1) {
                    ((WDChangeLayoutActivity) getActivity())
                            .FloatingButtonGoNext();
                } else if (PageViewProvider.instance().getSelectedWDPhotoList() != null &&
                        !PageViewProvider.instance().getSelectedWDPhotoList().isEmpty()) {

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.TXT_DLG_TITLE_CHOOSE_LAYOUT)
                            .setMessage(R.string.TXT_DLG_CHOOSE_LAYOUT_MSG)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            }).create().show();
                } else {

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.TXT_DLG_TITLE_CHOOSE_PHOTOS_AND_LAYOUT)
                            .setMessage(R.string.TXT_DLG_TITLE_CHOOSE_PHOTOS_AND_LAYOUT_MSG)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }

                            }).create().show();
                }
            } else if (null != PageViewProvider.instance().getSelectedWDPhotoList() &&
                    !PageViewProvider.instance().getSelectedWDPhotoList().isEmpty()) {

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.TXT_DLG_TITLE_CHOOSE_LAYOUT)
                        .setMessage(R.string.TXT_DLG_CHOOSE_LAYOUT_MSG)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        }).create().show();
            } else {

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.TXT_DLG_TITLE_CHOOSE_PHOTOS_AND_LAYOUT)
                        .setMessage(R.string.TXT_DLG_TITLE_CHOOSE_PHOTOS_AND_LAYOUT_MSG)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }

                        }).create().show();
            }
        } else {
            onNextPressed();
            FaceDetectionManager.getsInstance().stopAllTask();
        }
    }

    public void setSelectAllPhotos() {
        onSelectAllClicked();
    }

    /**
     * Each call builds a one-thread executor, submits the task and calls shutdown, which lets the
     * queued task finish and then ends the thread. The progress dialog appears when the group has
     * at least THRESHOLD_SHOW_SELECTALL_DIALOG items.
     */
    public void clearAllSameDateTitlePhotos(String groupOfTitle, int index) {
        LinkedBlockingQueue<Runnable> ques = new LinkedBlockingQueue<Runnable>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
                0L,
                TimeUnit.MILLISECONDS,
                ques);
        boolean showprocessdialog = fragmentList[selectedIndex].getItemCountSameDateTitle(groupOfTitle, index) >= SelectPhotoMainFragment.THRESHOLD_SHOW_SELECTALL_DIALOG;
        _asyClearAllSameDateTitleTask = new ClearAllDateTitleTask(showprocessdialog, index);
        _asyClearAllSameDateTitleTask.executeOnExecutor(executor, groupOfTitle);
        executor.shutdown();
    }

    /**
     * Same single-use executor pattern as the per-group calls, without a size check; ClearAllTask
     * shows its dialog unconditionally.
     */
    public void setClearAllPhotos() {
        LinkedBlockingQueue<Runnable> ques = new LinkedBlockingQueue<Runnable>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
                0L,
                TimeUnit.MILLISECONDS,
                ques);
        _asyClearAllTask = new ClearAllTask();
        _asyClearAllTask.executeOnExecutor(executor);
        executor.shutdown();
    }

    /**
     * Saves the latest album and selected albums before handling any item. Next is matched by both
     * R.id.navigate_next and R.string.navigate_next, because onCreateOptionsMenu adds Next with
     * the string resource as its item id. Home returns goBackIfNeeded's answer. Item id 10001
     * opens live chat, and any other item goes to NavigationUtils.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        BaseGalleryProvider.saveAlbumToPersitData(mLastAlbumPosition, "LatestAlbum",
                sourceList[selectedIndex]);
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
        if (item.getItemId() == R.id.navigate_next) {
            _onNextPressed();
        } else if (item.getItemId() == R.string.navigate_next) {
            _onNextPressed();
        } else if (item.getItemId() == android.R.id.home) {
            boolean goBack = goBackIfNeeded();
            if (goBack) {
                saveLatestAlbum();
                getActivity().onBackPressed();
            }
            return goBack;
        } else if (item.getItemId() == 10001) {
            // set livechat tracking param
            if (!isSingleSelectMode() && isHalfScreenSelectMode()) {
                PreferenceStore.instance()
                        .putString("livechat_track_param", WDChangeLayoutActivity.class.getSimpleName());
            } else if (isSingleSelectMode() && isHalfScreenSelectMode()) {
                PreferenceStore.instance()
                        .putString("livechat_track_param", WDReplacePhotoActivity.class.getSimpleName());
            }
            LiveChatHelper.startLiveChatActivity(getActivity(), this.getClass().getSimpleName(),
                    PAProductManager.getInstance().getFreeprintsProductType());
        } else {
            NavigationUtils.CommangMenuOperation(getActivity(), getActivity(), 0, item);
        }

        return true;
    }

    /**
     * Same executor pattern as clearAllSameDateTitlePhotos; the group size decides whether the
     * progress dialog is shown.
     */
    public void onSelectAllSameDateTitle(String groupOfTitle, int index) {
        LinkedBlockingQueue<Runnable> ques = new LinkedBlockingQueue<Runnable>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
                0L,
                TimeUnit.MILLISECONDS,
                ques);
        boolean showprocessdialog = fragmentList[selectedIndex].getItemCountSameDateTitle(groupOfTitle, index) >= SelectPhotoMainFragment.THRESHOLD_SHOW_SELECTALL_DIALOG;
        _asySelectAllSameDateTitleTask = new SelectAllSameDateTitleTask(showprocessdialog);
        _asySelectAllSameDateTitleTask.executeOnExecutor(executor, groupOfTitle);
        executor.shutdown();

    }

    /**
     * Runs SelectAllTask on a single-use one-thread executor; onDestroy cancels it through
     * _asySelectAllTask.
     */
    public void onSelectAllClicked() {
        LinkedBlockingQueue<Runnable> ques = new LinkedBlockingQueue<Runnable>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
                0L,
                TimeUnit.MILLISECONDS,
                ques);
        _asySelectAllTask = new SelectAllTask();
        _asySelectAllTask.executeOnExecutor(executor);
        executor.shutdown();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            setSourceTabLayoutHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For every index of sourceList it creates the page, using DropBoxSelectPhotoFragment for
     * Dropbox and SelectPhotoFragment for the rest, then a provider bound to that page, and
     * records the tab title under the source's icon id. The casts require the page type to match
     * the provider. A source without a case maps to a null provider. Calling it again replaces
     * providers and the adapter map.
     */
    public void initPhotoSource(Bundle savedInstanceState) {

        providers = new HashMap<Source, IGalleryProvider>();
        if (_sourceIconTitleMap == null) {
            _sourceIconTitleMap = new SparseArray<String>();
        }
        for (int i = 0; i < sourceList.length; i++) {
            Source s = sourceList[i];
            if (s == Source.Dropbox) {
                fragmentList[i] = DropBoxSelectPhotoFragment.newDropboxInstance(this, s, dmDefault);
            } else {
                fragmentList[i] = SelectPhotoFragment.newInstance(this, s, dmDefault);
            }

            IGalleryProvider provider = null;
            switch (s) {
                case Local:
                    provider = new LocalGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], getActivity().getResources().getString(R.string.TXT_PHOTOS));
                    break;
                case Instagram:
                    provider = new InstagramGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Instagram");
                    break;
                case Flickr:
                    provider = new FlickrGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Flickr");
                    break;
                case Facebook:
                    provider = new FacebookGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    ((FacebookGalleryProvider) provider).init(getActivity(), savedInstanceState);
                    _sourceIconTitleMap.put(ICONS[i], "Facebook");
                    break;
                case Picasa:
                    provider = new PicasaGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Picasa");
                    break;
                case Dropbox:
                    provider = new DropboxGalleryProvider(
                            (DropBoxSelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Dropbox");
                    break;
                case OneDrive:
                    provider = new OneDriveGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "OneDrive");
                    break;

                case GoogleDrive:
                    provider = new GoogleDriveGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Google Drive");
                    break;

                case Amazon:
                    provider = new CloudDriveGalleryProvider(getActivity(), (SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Cloud Drive");
                    break;
                case FreePrints:
                    provider = new FreePrintsGalleryProvider(
                            (SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "FreePrints");
                    break;
                case RecentPhotos:
                    provider = new RecentVirtualGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Recent");
                    break;
                case SnapFish:
                    provider = new SnapFishGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Snapfish");
                    break;
                default:
                    break;
            }

            providers.put(s, provider);

        }

        // Adapters are created for all thirteen keys, whether or not the source is listed, so the
        // click handlers' mixRecycleAdapters.get(photo.from) finds one. DropboxListAll gets its
        // own adapter instance built for Source.Dropbox.
        mixRecycleAdapters = new HashMap<Source, PhotoAlbumRecycleViewAdapter>();
        mixRecycleAdapters.put(Source.Local, new PhotoAlbumRecycleViewAdapter(this, Source.Local));
        mixRecycleAdapters.put(Source.Instagram, new PhotoAlbumRecycleViewAdapter(this, Source.Instagram));
        mixRecycleAdapters.put(Source.Flickr, new PhotoAlbumRecycleViewAdapter(this, Source.Flickr));
        mixRecycleAdapters.put(Source.Facebook, new PhotoAlbumRecycleViewAdapter(this, Source.Facebook));
        mixRecycleAdapters.put(Source.Picasa, new PhotoAlbumRecycleViewAdapter(this, Source.Picasa));
        mixRecycleAdapters.put(Source.Dropbox, new PhotoAlbumRecycleViewAdapter(this, Source.Dropbox));
        mixRecycleAdapters.put(Source.DropboxListAll, new PhotoAlbumRecycleViewAdapter(this, Source.Dropbox));
        mixRecycleAdapters.put(Source.OneDrive, new PhotoAlbumRecycleViewAdapter(this, Source.OneDrive));

        mixRecycleAdapters.put(Source.GoogleDrive, new PhotoAlbumRecycleViewAdapter(this, Source.GoogleDrive));

        mixRecycleAdapters.put(Source.Amazon, new PhotoAlbumRecycleViewAdapter(this, Source.Amazon));

        mixRecycleAdapters.put(Source.FreePrints, new PhotoAlbumRecycleViewAdapter(this, Source.FreePrints));

        mixRecycleAdapters.put(Source.RecentPhotos, new PhotoAlbumRecycleViewAdapter(this, Source.RecentPhotos));

        mixRecycleAdapters.put(Source.SnapFish, new PhotoAlbumRecycleViewAdapter(this, Source.SnapFish));
    }

    /**
     * Stores the size in the static fields first, then pushes it to every adapter. A
     * NullPointerException, for example when the map was cleared by release, is printed; the
     * static fields keep the new size.
     */
    public void setPhotoSourceSize(int photoImageWidth, int photoImageHeight) {
        try {
            imageWidth = photoImageWidth;
            imageHeight = photoImageHeight;
            mixRecycleAdapters.get(Source.Local).setupImageSize(photoImageWidth, photoImageHeight);
            mixRecycleAdapters.get(Source.Facebook).setupImageSize(photoImageWidth,
                    photoImageHeight);
            mixRecycleAdapters.get(Source.Picasa).setupImageSize(photoImageWidth, photoImageHeight);
            mixRecycleAdapters.get(Source.Instagram).setupImageSize(photoImageWidth,
                    photoImageHeight);

            mixRecycleAdapters.get(Source.Flickr).setupImageSize(photoImageWidth, photoImageHeight);
            mixRecycleAdapters.get(Source.Dropbox).setupImageSize(photoImageWidth, photoImageHeight);
            mixRecycleAdapters.get(Source.OneDrive).setupImageSize(photoImageWidth,
                    photoImageHeight);
            mixRecycleAdapters.get(Source.GoogleDrive).setupImageSize(photoImageWidth,
                    photoImageHeight);
            mixRecycleAdapters.get(Source.Amazon).setupImageSize(photoImageWidth, photoImageHeight);
            mixRecycleAdapters.get(Source.FreePrints).setupImageSize(photoImageWidth,
                    photoImageHeight);
            mixRecycleAdapters.get(Source.RecentPhotos).setupImageSize(photoImageWidth,
                    photoImageHeight);
            mixRecycleAdapters.get(Source.DropboxListAll).setupImageSize(photoImageWidth,
                    photoImageHeight);
            mixRecycleAdapters.get(Source.SnapFish).setupImageSize(photoImageWidth,
                    photoImageHeight);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the connectivity receiver's observable. When the network is gone, the current
     * page's progress is hidden; the Local page gets no toast because it does not need the
     * network.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())
                    && fragmentList[selectedIndex] != null) {
                ISelectPhotoInterface currentTab = fragmentList[selectedIndex];
                currentTab.hideProgress();
                if (currentTab.getSource() == Source.Local) {
                    return;
                }

                ToastHelper.makeText(getActivity(),
                        R.string.DLG_TEXT_NETWORK_ERROR,
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Unregistering before registering keeps at most one registration when this is called
     * repeatedly. The dialog is non-cancelable, so it stays until the broadcast handler hides it.
     */
    public void startWaitResotre() {
        try {
            showProgress(RegionHelper.getString(R.string.TXT_LOADING),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    mSaveOrderLoadFinishedReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    mSaveOrderLoadFinishedReceiver,
                    new IntentFilter("save_order_load_finished"));
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    public void setenableSelectAll(boolean penableSelectAll) {
        bEnableSelectAll = penableSelectAll;
    }

    /**
     * Reads the Local provider, so providers must be built and not yet released.
     */
    private void loadSelectedAlbums() {
        mSelectedAlbums = providers.get(Source.Local).getLatestAlums();
    }

    /**
     * An out-of-range index is caught and logged, and null is returned.
     */
    public Source getCurrentSource() {
        Source r = null;
        try {
            r = sourceList[selectedIndex];
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }

        return r;
    }

    public Source getLastSource() {
        Source r = null;
        try {
            r = sourceList[lastSelectedIndex];
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }

        return r;
    }

    /**
     * The updater decides whether a photo may be picked; CANNOT_SELECT_DIALOG also shows its
     * message here. Without an updater every photo gets CAN_SELECT.
     */
    public PhotoWillSelectReturnType checkPhotoAddValid(String albumName, Photo photo,
            Activity context) {
        if (internalSelectPhotoUpdater != null) {
            PhotoWillSelectReturnType ret = internalSelectPhotoUpdater.internalPhotoWillSelect(
                    albumName, photo);
            if (ret == PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG) {
                showCannotSelectDialog(ret, context);
            }
            return ret;
        } else {
            return PhotoWillSelectReturnType.CAN_SELECT;
        }
    }

    /**
     * Recreated when null, so callers can add to the result without checking.
     */
    public ArrayList<String> getPhotoDataSource() {
        if (photoDataSource == null) {
            photoDataSource = new ArrayList<String>();
        }
        return photoDataSource;
    }

    public void clearPhotoDataSource() {
        if (photoDataSource != null) {
            photoDataSource.clear();
        }
    }

    /**
     * Builds keys the same way getDataSourceKeyBySourceType does, so they can be compared with
     * selection keys: photo id for OneDrive, Dropbox, GoogleDrive, Amazon and FreePrints items,
     * falling back to the uri when the id is empty, and the uri for other sources. Duplicates are
     * skipped. Keys already in photoDataSource are removed, so a photo counts as used on another
     * page only when it is not in the current selection.
     */
    public ArrayList<String> getBookPhotoDataSource() {
        ArrayList<String> retList = new ArrayList<String>();

        // Photos from OneDrive, Dropbox, Google Drive, Cloud Drive and FreePrints are keyed by photo id,
        // all others by uri.
        PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (currentBook != null) {
            for (CartItem item : currentBook.getAllUsedPhotoItems()) {
                Source source = item.getSource();
                if (source != null && (
                        source == Source.OneDrive ||
                                source == Source.Dropbox ||
                                source == Source.GoogleDrive ||
                                source == Source.Amazon ||
                                source == Source.FreePrints)) {
                    String itemID = item.getPhotoId();
                    if (TextUtils.isEmpty(itemID)) {
                        if (!retList.contains(item.getUri())) {
                            retList.add(item.getUri());
                        }
                    } else {
                        if (!retList.contains(itemID)) {
                            retList.add(itemID);
                        }
                    }
                } else {
                    if (!retList.contains(item.getUri())) {
                        retList.add(item.getUri());
                    }
                }
            }

            // Leave out photos that are already in the current selection.
            for (String key : photoDataSource) {
                if (retList.contains(key)) {
                    // Since retList holds no duplicates, removing the first match removes the key
                    // completely.
                    retList.remove(key);
                }
            }
        }

        return retList;
    }

    /**
     * Collects the item-id suffix of every used photo item; ids without a usable suffix are
     * skipped.
     */
    public ArrayList<String> getOnlineBookPhotoDataSource() {
        ArrayList<String> retList = new ArrayList<String>();

        PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (currentBook == null || currentBook.getAllUsedPhotoItems() == null)
            return retList;
        for (CartItem item : PhotoBookManager.getInstance().getCurrentPhotoBook()
                .getAllUsedPhotoItems()) {
            String itemID = this.extactItemIdFromOnline(item.getItemID());
            if (null != itemID) {
                retList.add(itemID);
            }
        }

        return retList;
    }

    /**
     * Returns the part of an online item id after its last ':', or null if there is none.
     */
    private String extactItemIdFromOnline(String item) {
        // Requires a ':' with at least one character after the last one. Example: "a:b:c" gives
        // "c", while "a:" and "abc" give null.
        if (null != item
                && item.contains(":")
                && item.length() > (item.lastIndexOf(":") + 1)) {
            return item.substring(item.lastIndexOf(":") + 1);
        }
        return null;
    }

    /**
     * Order of checks: the current selection gives PAGE_SELECTED, then a book key match or an
     * online item id match gives OTHER_PAGE_SELECTED, otherwise NONE_SELECTED. FreePrints photos
     * compare their extracted id suffix; other sources compare CartItem.getItemIDByPhoto plus
     * ".jpg".
     */
    public BorderImageView.BORDER_IMAGE_STATUS isSelectedPhoto(Photo photo) {
        String key = getDataSourceKeyBySourceType(photo);

        if (getPhotoDataSource().contains(key)) {
            return BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
        }
        if (bookPhotoDataSource.contains(key)) {
            return BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED;
        }
        String itemID = "";
        if (photo.from == Source.FreePrints) {
            itemID = extactItemIdFromOnline(photo.id);
        } else {
            itemID = CartItem.getItemIDByPhoto(photo) + ".jpg";
        }
        if (onlinePhotoDataSource.contains(itemID)) {
            return BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED;
        }

        return BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
    }

    /**
     * Adds the key without duplicating it and tells the updater with a null face result; no
     * selection check or dialog is involved.
     */
    public void onPhotoSelected(final String albumName, final Photo photo, final Album album, WDFaceResult result) {
        String key = getDataSourceKeyBySourceType(photo);
        if (!getPhotoDataSource().contains(key)) {
            getPhotoDataSource().add(key);
        }

        if (internalSelectPhotoUpdater != null) {
            internalSelectPhotoUpdater.internalPhotoSelected(albumName, photo, album, null);
        }
    }

    /**
     * Returns true only when the key was present; the updater is told only in that case.
     */
    public boolean onPhotoIsUnselected(String albumName, Photo photo, Album album) {
        String key = getDataSourceKeyBySourceType(photo);
        if (getPhotoDataSource().contains(key)) {
            getPhotoDataSource().remove(key);
            if (internalSelectPhotoUpdater != null) {
                internalSelectPhotoUpdater.internalPhotoUnselected(albumName, photo);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the border state the caller should draw, and NO_CHANGES when a dialog will decide
     * later. There are four modes: multi-pick full screen, single-pick half-screen, multi-pick
     * half-screen and single-pick full screen. The single-pick paths run face detection and then
     * dismiss, which closes the host activity. In the multi-pick modes a click toggles the photo.
     */
    public BorderImageView.BORDER_IMAGE_STATUS onPhotoIsClicked(final String albumName, final Photo photo, final Album album, final BorderImageView vmimg) {

        if (!isSingleSelectMode() && !isHalfScreenSelectMode()) {
            BorderImageView.BORDER_IMAGE_STATUS result = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;

            if (null == photo) {
                return result;
            }
            final String key = getDataSourceKeyBySourceType(photo);
            // Deselecting recomputes the state, so a photo still used on another page shows
            // OTHER_PAGE_SELECTED and not NONE_SELECTED.
            if (getPhotoDataSource().contains(key)) {
                getPhotoDataSource().remove(key);

                if (internalSelectPhotoUpdater != null) {
                    internalSelectPhotoUpdater.internalPhotoUnselected(albumName, photo);
                }
                result = isSelectedPhoto(photo);
            } else {
                if (internalSelectPhotoUpdater != null) {
                    // Check if could select the photo and if need the user to confirm the select operation.
                    PhotoWillSelectReturnType ret = checkPhotoAddValid(albumName, photo,
                            getActivity());
                    if (ret.isSelectable()) {
                        // A selectable photo already used on another page needs a Yes before it is
                        // added, unless the updater returned COVER_CAN_SELECT.
                        if (ret != PhotoWillSelectReturnType.COVER_CAN_SELECT
                                && isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {

                            alertAlreadySelectMessage(albumName, photo, album, vmimg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPhotoDataSource().add(key);
                                    internalSelectPhotoUpdater.internalPhotoSelected(albumName, photo, album, null);
                                    mLastAlbumPosition = album;

                                    // After a confirmed pick the cell is refreshed in the adapter
                                    // of the photo's own source, by position when found and
                                    // otherwise as a whole; the current tab's adapter is refreshed
                                    // too when it shows a different source.
                                    int pidx = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                    if (pidx != -1) {
                                        mixRecycleAdapters.get(photo.from).notifyItemChanged(pidx);
                                    } else {
                                        mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                    }
                                    if (photo.from != sourceList[selectedIndex]) {
                                        mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                    }
                                    updateTitleAndOptionsMenu();
                                }
                            });
                            result = BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES;
                        } else {
                            getPhotoDataSource().add(key);
                            result = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                            internalSelectPhotoUpdater.internalPhotoSelected(albumName, photo, album, null);
                            mLastAlbumPosition = album;
                        }
                    } else if (ret == PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                        showConfirmDialog(ret, getActivity(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getPhotoDataSource().add(key);
                                mLastAlbumPosition = album;
                                internalSelectPhotoUpdater.internalPhotoSelected(albumName, photo, album, null);
                                int pidx = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                if (pidx != -1) {
                                    mixRecycleAdapters.get(photo.from).notifyItemChanged(pidx);
                                } else {
                                    mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                }
                                if (photo.from != sourceList[selectedIndex]) {
                                    mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                }
                                updateTitleText();
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onNextPressed();
                            }
                        });
                        result = BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES;
                    }
                } else {
                    // Without an updater the key is added directly, with no dialogs.
                    getPhotoDataSource().add(key);
                    result = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                }
            }

            return result;
        } else {
            // Single-pick half-screen: an already selected photo is first removed, then checked
            // and picked again. The photo is added to the selection before face detection runs,
            // and the updater gets the face result when it finishes, followed by dismiss. The
            // dialog branches end with refreshGrid on the current page.
            if (isSingleSelectMode() && isHalfScreenSelectMode()) {
                BorderImageView.BORDER_IMAGE_STATUS result = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
                final String key = getDataSourceKeyBySourceType(photo);
                PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount();
                if (getPhotoDataSource().contains(key)) {
                    getPhotoDataSource().remove(key);
                    if (internalSelectPhotoUpdater != null) {
                        internalSelectPhotoUpdater.internalPhotoUnselected(albumName, photo);
                    }
                    result = isSelectedPhoto(photo);
                }

                if (internalSelectPhotoUpdater != null) {
                    // only allow one picture for cover/or one for page, check is any selected
                    PhotoWillSelectReturnType ret = checkPhotoAddValid(albumName, photo,
                            getActivity());

                    if (ret.isSelectable()) {
                        if (ret != PhotoWillSelectReturnType.COVER_CAN_SELECT
                                && isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                            alertAlreadySelectMessage(albumName, photo, album, vmimg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPhotoDataSource().add(key);
                                    doFaceDetect(photo, album, albumName, internalSelectPhotoUpdater, new FaceDetectListener() {
                                        @Override
                                        public void onPostFaceDetect(WDFaceResult result) {
                                            if (internalSelectPhotoUpdater != null) {
                                                internalSelectPhotoUpdater.internalPhotoSelected(albumName, photo, album, result);
                                            }
                                            mLastAlbumPosition = album;
                                            int pidx = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                            if (pidx != -1) {
                                                mixRecycleAdapters.get(photo.from).notifyItemChanged(pidx);
                                            } else {
                                                mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                            }
                                            if (photo.from != sourceList[selectedIndex]) {
                                                mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                            }
                                            dismiss();
                                        }
                                    });
                                }
                            });
                            result = BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES;

                        } else {
                            getPhotoDataSource().add(key);
                            result = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                            doFaceDetect(photo, album, albumName, internalSelectPhotoUpdater, new FaceDetectListener() {
                                @Override
                                public void onPostFaceDetect(WDFaceResult result) {
                                    if (internalSelectPhotoUpdater != null) {
                                        internalSelectPhotoUpdater.internalPhotoSelected(albumName, photo, album, result);
                                    }
                                    mLastAlbumPosition = album;
                                    dismiss();
                                }
                            });
                            // The direct pick returns here, so refreshGrid below runs only after
                            // the dialog branches.
                            return result;
                        }

                    } else if (ret == PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                        showConfirmDialog(ret, getActivity(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getPhotoDataSource().add(key);
                                mLastAlbumPosition = album;
                                doFaceDetect(photo, album, albumName, internalSelectPhotoUpdater, new FaceDetectListener() {
                                    @Override
                                    public void onPostFaceDetect(WDFaceResult result) {
                                        if (internalSelectPhotoUpdater != null) {
                                            internalSelectPhotoUpdater.internalPhotoSelected(albumName, photo, album, result);
                                        }
                                        int pidx = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                        if (pidx != -1) {
                                            mixRecycleAdapters.get(photo.from).notifyItemChanged(pidx);
                                        } else {
                                            mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                        }
                                        if (photo.from != sourceList[selectedIndex]) {
                                            mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                        }
                                        updateTitleText();
                                        dialog.dismiss();
                                        dismiss();
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onNextPressed();
                            }
                        });

                        result = BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES;
                    }

                    fragmentList[selectedIndex].refreshGrid();

                } else {
                    getPhotoDataSource().add(key);
                    result = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                }
                return result;

            } else {
                // Multi-pick half-screen: same toggle and checks as full screen, but no face
                // detection or dismiss. While a dialog is pending the photo's current state is
                // returned, and a refused photo returns its state at once.
                if (!isSingleSelectMode() && isHalfScreenSelectMode()) {
                    BorderImageView.BORDER_IMAGE_STATUS result = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;

                    final String key = getDataSourceKeyBySourceType(photo);
                    if (getPhotoDataSource().contains(key)) {
                        getPhotoDataSource().remove(key);
                        if (internalSelectPhotoUpdater != null) {
                            internalSelectPhotoUpdater.internalPhotoUnselected(albumName, photo);
                        }
                        result = isSelectedPhoto(photo);
                    } else {
                        if (internalSelectPhotoUpdater != null) {
                            PhotoWillSelectReturnType ret = checkPhotoAddValid(albumName, photo,
                                    getActivity());
                            if (ret.isSelectable()) {
                                if (ret != PhotoWillSelectReturnType.COVER_CAN_SELECT
                                        && isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                                    alertAlreadySelectMessage(albumName, photo, album, vmimg, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getPhotoDataSource().add(key);
                                            mLastAlbumPosition = album;
                                            internalSelectPhotoUpdater.internalPhotoSelected(albumName, photo, album, null);
                                            int pidx = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                            if (pidx != -1) {
                                                mixRecycleAdapters.get(photo.from).notifyItemChanged(pidx);
                                            } else {
                                                mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                            }
                                            if (photo.from != sourceList[selectedIndex]) {
                                                mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                            }
                                            updateTitleAndOptionsMenu();
                                        }
                                    });
                                    result = isSelectedPhoto(photo);
                                } else {
                                    getPhotoDataSource().add(key);
                                    result = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                                    mLastAlbumPosition = album;
                                    internalSelectPhotoUpdater.internalPhotoSelected(albumName, photo, album, null);
                                }
                            } else if (ret == PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                                showConfirmDialog(ret, getActivity(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        getPhotoDataSource().add(key);
                                        mLastAlbumPosition = album;
                                        internalSelectPhotoUpdater.internalPhotoSelected(albumName, photo, album, null);
                                        int pidx = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                        if (pidx != -1) {
                                            mixRecycleAdapters.get(photo.from).notifyItemChanged(pidx);
                                        } else {
                                            mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                        }
                                        if (photo.from != sourceList[selectedIndex]) {
                                            mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                        }
                                        updateTitleText();
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        onNextPressed();
                                    }
                                });
                                result = isSelectedPhoto(photo);
                            } else if (ret == PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG) {
                                return isSelectedPhoto(photo);
                            }

                        } else {
                            getPhotoDataSource().add(key);
                            result = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                        }
                    }
                    return result;
                } else {
                    // Single-pick full screen: a selectable photo is checked for low resolution
                    // against the page size with the Fill option. A low-resolution photo opens the
                    // alert unless one is already showing and is not added yet. Otherwise it is
                    // added, face detection runs, and dismiss closes the picker. A refused photo
                    // gets NONE_SELECTED. Without an updater the picker closes at once with
                    // PAGE_SELECTED.
                    BorderImageView.BORDER_IMAGE_STATUS result;
                    if (internalSelectPhotoUpdater != null) {
                        String key = getDataSourceKeyBySourceType(photo);
                        PhotoWillSelectReturnType ret = checkPhotoAddValid(albumName, photo,
                                getActivity());
                        float imageWidth = LayoutConstants.pageWidth;
                        float imageHeight = LayoutConstants.pageHeight;

                        if (ret.isSelectable()) {
                            boolean isLowRes = WrendaCommonUtils.isLowResolution(
                                    photo.from,
                                    photo.width,
                                    photo.height, 1.0f, false, PhotoEditHelperBase.ProperRectOption.Fill,
                                    new RectF(0, 0, imageWidth, imageHeight));

                            if (isLowRes) {
                                if (mLowResolutiondialog == null
                                        || !mLowResolutiondialog.isShowing()) {
                                    alertLowResolutionMessage(albumName, photo, album, vmimg);
                                }
                                result = isSelectedPhoto(photo);
                            } else {
                                getPhotoDataSource().add(key);
                                doFaceDetect(photo, album, albumName, internalSelectPhotoUpdater, new FaceDetectListener() {
                                    @Override
                                    public void onPostFaceDetect(WDFaceResult result) {
                                        if (internalSelectPhotoUpdater != null) {
                                            internalSelectPhotoUpdater.internalPhotoSelected(albumName, photo, album, result);
                                        }
                                        mLastAlbumPosition = album;
                                        dismiss();
                                    }
                                });
                                result =
                                        BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                            }
                        } else {
                            result = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
                        }
                    } else {
                        dismiss();
                        return BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                    }

                    return result;
                }
            }
        }
    }

    /**
     * The stored face result is read in onPreExecute; a progress dialog is shown and detection
     * runs in doInBackground only when none was stored. onPostExecute closes the dialog if the
     * activity is still alive, then passes the result, which may be null, to the callback.
     */
    private void doFaceDetect(final Photo photo, final Album album, final String albumName, final InternalSelectPhotoUpdater internalSelectPhotoUpdater,final FaceDetectListener callback) {
        new BackgroundTask() {
            private WDFaceResult wdResult;
            ProgressDialog pb;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                wdResult = FaceDetectionManager.getsInstance().getFaceFromDB(photo);
                if (wdResult == null) {
                    pb = new ProgressDialog(getActivity());
                    pb.setMessage(RegionHelper.getString(R.string.TXT_LOADING));
                    pb.show();
                }
            }

            @Override
            protected void doInBackground() {
                if (wdResult == null) {
                    wdResult = FaceDetectionManager.getsInstance().getEyeCenterSync(photo);
                }
            }

            @Override
            protected void onPostExecute() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (pb != null) {
                        pb.dismiss();
                    }
                }
                if (callback != null)
                    callback.onPostFaceDetect(wdResult);
            }
        }.execute();
    }

    /**
     * Not cancelable, so the user must choose: Yes runs the caller's listener, which adds the
     * photo, and Cancel closes it with the photo left unselected.
     */
    private void alertAlreadySelectMessage(final String albumName, final Photo selectedPhoto, final Album album,
                                           final BorderImageView vmimg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(getActivity());
        messageDialog.setCancelable(false);
        messageDialog.setMessage(R.string.TXT_DLG_MESSAGE_ALREADY_SELECTED);
        messageDialog.setTitle(R.string.TXT_DLG_TITLE_ALREADY_SELECTED);
        messageDialog.setPositiveButton(R.string.TXT_YES, listener).setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        messageDialog.create().show();
    }

    /**
     * Same dialog as alertAlreadySelectMessage, built on a caller-supplied context for callers
     * that are not attached to this fragment's activity.
     */
    public void alertAlreadySelectMessageByContext(final Context c, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(c);
        messageDialog.setCancelable(false);
        messageDialog.setMessage(R.string.TXT_DLG_MESSAGE_ALREADY_SELECTED);
        messageDialog.setTitle(R.string.TXT_DLG_TITLE_ALREADY_SELECTED);
        messageDialog.setPositiveButton(R.string.TXT_YES, listener).setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();

            }
        });
        messageDialog.create().show();
    }

    /**
     * Select-all is enabled before the menu is invalidated, so the rebuilt menu sees it.
     */
    private void updateTitleAndOptionsMenu() {
        setenableSelectAll(true);
        updateTitleText();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getActivity().supportInvalidateOptionsMenu();

        } else {

            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The choose-another button removes the photo's key if present and resets the cell to the
     * unselected look. In the single full-screen path the key has not been added yet, so normally
     * nothing is removed. The keep button adds the key, runs face detection, tells the updater and
     * dismisses.
     */
    private void alertLowResolutionMessage(final String albumName, final Photo selectedPhoto, final Album album,
                                           final BorderImageView vmimg) {
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(getActivity());
        messageDialog.setCancelable(false);
        messageDialog.setMessage(R.string.low_resolution_new_message);
        messageDialog.setTitle(R.string.low_resolution_new_title);
        messageDialog.setPositiveButton(R.string.low_resolution_newphoto, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String key = getDataSourceKeyBySourceType(selectedPhoto);
                if (getPhotoDataSource().contains(key)) {
                    getPhotoDataSource().remove(key);
                    if (internalSelectPhotoUpdater != null) {
                        internalSelectPhotoUpdater.internalPhotoUnselected(albumName, selectedPhoto);
                    }
                    vmimg.setSelection(BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, true,
                            mixRecycleAdapters.get(selectedPhoto.from).mImageWidth);
                    ViewGroup viewGroup = (ViewGroup) vmimg.getParent();
                    if (viewGroup != null) {
                        ImageView selectImage = (ImageView) viewGroup.findViewById(com.zalrolix.fpin.R.id.select_status);
                        if (selectImage != null) {
                            selectImage
                                    .setImageResource(com.zalrolix.fpin.R.drawable.ic_checkbox_circle_white);
                            selectImage.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
        });
        messageDialog.setNegativeButton(R.string.low_resolution_keep, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String key = getDataSourceKeyBySourceType(selectedPhoto);
                getPhotoDataSource().add(key);
                doFaceDetect(selectedPhoto, album, albumName, internalSelectPhotoUpdater, new FaceDetectListener() {
                    @Override
                    public void onPostFaceDetect(WDFaceResult result) {
                        if (internalSelectPhotoUpdater != null) {
                            internalSelectPhotoUpdater.internalPhotoSelected(albumName, selectedPhoto, album, result);
                        }
                        mLastAlbumPosition = album;
                        dismiss();
                    }
                });
            }
        });

        // Stored so the click path can see that this alert is already showing.
        mLowResolutiondialog = messageDialog.create();
        mLowResolutiondialog.show();

    }

    /**
     * Saves the latest album under the current source, then finishes the host. In single-pick
     * half-screen mode inside the change-layout activity the result carries the host's own intent;
     * otherwise it is a plain RESULT_OK. The updater is told afterwards.
     */
    public void dismiss() {
        BaseGalleryProvider.saveAlbumToPersitData(mLastAlbumPosition, "LatestAlbum",
                sourceList[selectedIndex]);

        if (getActivity() != null) {
            if (isSingleSelectMode() && isHalfScreenSelectMode()
                    && getActivity() instanceof WDChangeLayoutActivity) {
                getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());//result for replace photo.
            } else {
                getActivity().setResult(Activity.RESULT_OK);
            }
            getActivity().finish();
        }
        if (internalSelectPhotoUpdater != null) {
            // dismiss the photoselect
            internalSelectPhotoUpdater.dismissed();
        }
    }

    /**
     * Popup dialog when need force user check select one photo or not
     *
     * @param returnType
     */
    public static void showConfirmDialog(final PhotoWillSelectReturnType returnType,
                                         final Activity context, final DialogInterface.OnClickListener yeslistener,
                                         final DialogInterface.OnClickListener nolistener) {

        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                if (returnType.dialogTitle != null) {
                    builder.setTitle(returnType.dialogTitle);
                }
                builder.setMessage(returnType.dialogMessage);
                builder.setPositiveButton(context.getString(R.string.TXT_YES), yeslistener);
                builder.setNegativeButton(context.getString(R.string.TXT_NO), nolistener);
                builder.create().show();

            }
        });

    }

    /**
     * The isShowing check runs inside the posted runnable, so two refusals in a row still produce
     * one visible dialog.
     */
    public void showCannotSelectDialog(final PhotoWillSelectReturnType returnType, final Activity context){
        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
            @Override
            public void run() {
                if (null != cannotselectDialog && cannotselectDialog.isShowing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                if (returnType.dialogTitle != null) {
                    builder.setTitle(returnType.dialogTitle);
                }
                builder.setMessage(returnType.dialogMessage);
                builder.setNegativeButton("OK", null);
                cannotselectDialog = builder.create();
                cannotselectDialog.show();
            }
        });
    }

    /**
     * OneDrive, Dropbox, DropboxListAll, GoogleDrive, Amazon and FreePrints photos are keyed by id
     * and the rest by path. A Dropbox photo and its DropboxListAll copy with the same id therefore
     * share one key.
     */
    private String getDataSourceKeyBySourceType(Photo photo) {
        String key = photo.path;
        if (photo.from == Source.OneDrive || photo.from == Source.Dropbox
                || photo.from == Source.DropboxListAll || photo.from == Source.GoogleDrive || photo.from == Source.Amazon
                || photo.from == Source.FreePrints) {
            key = photo.id;
        }
        return key;
    }

    /**
     * A null tip hides the view; before onCreateView finds the view, this does nothing.
     */
    public void setTips(String tip) {
        if (null != textViewTip) {
            if (null != tip) {
                textViewTip.setText(tip);
                textViewTip.setVisibility(View.VISIBLE);
            } else {
                textViewTip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes to every slot up to sourceList.length, so it must run after initPhotoSource; a
     * released or missing page makes it throw.
     */
    public void setIsCreateNewBook(boolean isCreate) {
        this.isCreateNewBook = isCreate;
        if (null != sourceList) {
            for (int i = 0; i < sourceList.length; i++) {
                fragmentList[i].setIsCreateNewBook(this.isCreateNewBook);
            }
        }
    }

    public HashMap<Source, IGalleryProvider> getProviders() {
        return this.providers;
    }

    /**
     * Only Local, Picasa and Dropbox pages answer; every other source reports false.
     */
    public boolean isAllSameDateTileSelected(String groupOfTitle) {
        if (fragmentList[selectedIndex].getSource() == Source.Local
                || fragmentList[selectedIndex].getSource() == Source.Picasa
                || fragmentList[selectedIndex].getSource() == Source.Dropbox) {
            return fragmentList[selectedIndex].isSameTitleAllSelected(groupOfTitle);
        }
        return false;
    }

    /**
     * To verify if the current activity is Landscape or not.
     *
     * @return
     */
    public boolean isLandscape() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        AppLogger.d("SelectPhotoActivity", "isLandscape--->metrics = (" + width + ", " + height + ")");
        return width > height;
    }

    /**
     * Callback from the picker to its caller. getPreviewList seeds the selection,
     * internalPhotoWillSelect decides whether a click may pick a photo, and internalPhotoSelected
     * and internalPhotoUnselected report changes. willDismissed can block or confirm leaving,
     * dismissed follows a finished pick, and cancelled follows backing out.
     */
    public interface InternalSelectPhotoUpdater {
        ArrayList<String> getPreviewList();

        // photo album is the Album object inside which the photo exists
        void internalPhotoSelected(String albumName, Photo photo, Album album, WDFaceResult result);

        void internalPhotoUnselected(String albumName, Photo photo);

        PhotoWillSelectReturnType internalPhotoWillSelect(String albumName, Photo photo);

        // Called before the selection is dismissed; the caller may ask the user to confirm.
        PhotoWillSelectReturnType willDismissed();

        void dismissed();

        void cancelled();
    }

    private interface FaceDetectListener{
        void onPostFaceDetect(WDFaceResult wdResult);
    }

    /**
     * Shows a cancelable progress dialog; cancelling asks the current page to stop through
     * stopSelectAll(true). doInBackground runs the page's select-all on the executor thread.
     * onPostExecute re-enables select-all, sets the bottom bar from the page's ViewState and
     * refreshes the title and menu, ignoring exceptions.
     */
    private class SelectAllTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... arg0) {
            // Uses selectedIndex when the task runs, so switching tabs meanwhile changes which
            // page is filled.
            fragmentList[selectedIndex].OnSelectAllFromCurrentAlbum();
            return true;
        }

        @Override
        protected void onPreExecute() {
            showProgress(RegionHelper.getString(R.string.TXT_TITLE_SELECT_ALL_WAITING),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(true);
            dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (selectedIndex < fragmentList.length
                            && fragmentList[selectedIndex] != null) {
                        fragmentList[selectedIndex].stopSelectAll(true);
                    }
                    hideProgress();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                hideProgress();
                fragmentList[selectedIndex].setenableSelectAll(true);
                if (fragmentList[selectedIndex].getState() == ViewState.PhotoList) {
                    fragmentList[selectedIndex].setBottomBarVisibleOnFlag(true);
                } else {
                    fragmentList[selectedIndex].setBottomBarHide(true);
                }
                updateTitleText();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

                    getActivity().supportInvalidateOptionsMenu();

                } else {

                    getActivity().invalidateOptionsMenu();
                }

                super.onPostExecute(result);
            } catch (Exception e) {
            }

        }

    }

    /**
     * Like SelectAllTask but limited to one date group passed as the first argument. The progress
     * dialog appears only when the constructor flag is set, and the bottom bar flag is set to
     * false instead of true.
     */
    private class SelectAllSameDateTitleTask extends AsyncTask<String, Void, Boolean> {


        private boolean mIsShowProcessingDialog;

        public SelectAllSameDateTitleTask(boolean isShow) {
            mIsShowProcessingDialog = isShow;
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            String GroupOfTitle = arg0[0];
            fragmentList[selectedIndex].OnSelectAllSameDateTitleFromCurrentAlbum(GroupOfTitle);
            return true;
        }

        @Override
        protected void onPreExecute() {
            if (mIsShowProcessingDialog) {
                showProgress(RegionHelper.getString(R.string.TXT_TITLE_SELECT_ALL_WAITING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                dlgProgress.setCancelable(true);
                dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (selectedIndex < fragmentList.length
                                && fragmentList[selectedIndex] != null) {
                            fragmentList[selectedIndex].stopSelectAll(true);
                        }
                        hideProgress();
                    }
                });
                super.onPreExecute();
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (mIsShowProcessingDialog) {
                    hideProgress();
                }
                fragmentList[selectedIndex].setenableSelectAll(true);
                if (fragmentList[selectedIndex].getState() == ViewState.PhotoList) {
                    fragmentList[selectedIndex].setBottomBarVisibleOnFlag(false);
                } else {
                    fragmentList[selectedIndex].setBottomBarHide(true);
                }
                updateTitleText();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

                    getActivity().supportInvalidateOptionsMenu();

                } else {

                    getActivity().invalidateOptionsMenu();
                }

                super.onPostExecute(result);
            } catch (Exception e) {
                PhotobookLogger.log(TAG, e.toString());
            }

        }

    }

    /**
     * The progress dialog is not cancelable, so the clear runs to the end.
     * setenableSelectAll(true) is called from the worker thread after the page clears its current
     * album.
     */
    private class ClearAllTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... arg0) {
            long starttime = System.currentTimeMillis();
            fragmentList[selectedIndex].OnClearAllFromCurrentAlbum();
            setenableSelectAll(true);
            return true;
        }

        @Override
        protected void onPreExecute() {
            showProgress(RegionHelper.getString(R.string.TXT_TITLE_CLEAR_ALL_WAITING),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress();
            updateTitleText();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

                getActivity().supportInvalidateOptionsMenu();

            } else {

                getActivity().invalidateOptionsMenu();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Clears one date group, identified by its title and the position given to the constructor.
     * The progress dialog depends on the group size, and afterwards the bottom bar is shown or
     * hidden with false according to the page's ViewState.
     */
    private class ClearAllDateTitleTask extends AsyncTask<String, Void, Boolean> {

        private boolean mIsShowProcessingDialog;
        private int mPosition;

        public ClearAllDateTitleTask(boolean isShow, int position) {
            mIsShowProcessingDialog = isShow;
            mPosition = position;
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            long starttime = System.currentTimeMillis();
            String groupOfTitle = arg0[0];

            fragmentList[selectedIndex].OnClearAllSameDateTileFromCurrentAlbum(groupOfTitle, mPosition);
            setenableSelectAll(true);
            return true;
        }

        @Override
        protected void onPreExecute() {
            if (mIsShowProcessingDialog) {
                showProgress(RegionHelper.getString(R.string.TXT_TITLE_CLEAR_ALL_WAITING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                dlgProgress.setCancelable(false);
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (mIsShowProcessingDialog) {
                    hideProgress();
                }
                if (fragmentList[selectedIndex].getState() == ViewState.PhotoList) {
                    fragmentList[selectedIndex].setBottomBarVisibleOnFlag(false);
                } else {
                    fragmentList[selectedIndex].setBottomBarHide(false);
                }
                updateTitleText();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

                    getActivity().supportInvalidateOptionsMenu();

                } else {

                    getActivity().invalidateOptionsMenu();
                }
                super.onPostExecute(result);
            } catch (Exception e) {
                PhotobookLogger.log(TAG, e.toString());
            }
        }

    }

    /**
     * Supplies one page per source with icons for the indicator. Icons follow selectedIndex, so
     * callers call notifyDataSetChanged on the indicator after changing it. getItem reduces the
     * position modulo sourceList.length and lazily recreates a missing page, storing it back into
     * fragmentList.
     */
    class PhotoServicesAdapter extends android.support.v4.app.FragmentPagerAdapter implements IconPagerAdapter {
        @Override
        public int getIconResId(int index) {

            if (selectedIndex == index) {
                return ICONS_SEL[index % ICONS.length];
            }

            return ICONS[index % ICONS.length];
        }

        public PhotoServicesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                position = position % sourceList.length;
                Source s = sourceList[position];
                ISelectPhotoInterface sphoto = fragmentList[position];

                if (sphoto == null) {
                    if (s == Source.Dropbox) {
                        sphoto = DropBoxSelectPhotoFragment.newDropboxInstance(SelectPhotoMainFragment.this, s, dmDefault);
                    } else {
                        sphoto = SelectPhotoFragment.newInstance(SelectPhotoMainFragment.this, s, dmDefault);
                    }

                    fragmentList[position] = sphoto;
                }
                if (s == Source.Dropbox) {
                    return (DropBoxSelectPhotoFragment) sphoto;
                } else {
                    return (SelectPhotoFragment) sphoto;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure yields a blank Fragment so the pager still gets a page.
                return new Fragment();
            }
        }

        @Override
        public int getCount() {
            if (sourceList != null)
                return sourceList.length;
            else
                return 0;
        }

        /**
         * Source titles "Photos" and "Recent" are replaced with localized strings, matched
         * case-insensitively; other titles are shown as is.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (sourceList[position].getTitle().equalsIgnoreCase("Photos")) {
                return RegionHelper.getString(R.string.TXT_PHOTOS);
            } else if (sourceList[position].getTitle().equalsIgnoreCase("Recent")) {
                return RegionHelper.getString(R.string.TXT_RECENT_PHOTOS);
            }
            return sourceList[position].getTitle();
        }

    }

}
