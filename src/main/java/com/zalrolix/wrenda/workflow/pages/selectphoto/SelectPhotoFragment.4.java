/*
 * Drives one photo-picker page, chosen by its Source, through login, album and photo-list view
 * states. onPageScrolled branches on source: when the provider reports didLogin it shows a
 * fetching progress, sets PhotoList or AlbumList and calls setupGridSource(false); otherwise it
 * starts that provider's login, through the page's WebView or GoogleAPIProvider, and switches to
 * Login. onResume asks for local photo permissions, polls or completes cloud logins, restores the
 * scroll position, and reloads the grid when the parent's needForceRefresh or the local selection
 * flag call for it. Both methods work on the providers map, adapters and current source held by
 * parentActivity, and onPageScrolled dereferences it without a null check, so it must be assigned
 * first.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import com.dropbox.core.android.Auth;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.LocalImageManager;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PermissionManager;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.selectphoto.clouddrive.CloudDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.MyImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lint's NewApi check is silenced for the whole class; the only explicit API-level branch in this
 * code is the timer delay in onResume.
 */
@SuppressLint("NewApi")
public class SelectPhotoFragment
        extends BaseFragment
        implements
        ISelectStatusUpdate,
        IGalleryReceiver,
        ISelectPhotoInterface,
        MyImageView.IMyImageViewDelegate {

    /**
     * Used both to check and to request storage access, together with
     * PHOTO_PERMISSION_REQUEST_CODE, and only for the Source.Local page.
     */
    public static final String[] PHOTO_PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    protected static final String TAG = SelectPhotoFragment.class.getSimpleName();

    /**
     * Supplies the providers map, mixRecycleAdapters, getCurrentSource() and the needForceRefresh
     * flag that both methods below read and reset.
     */
    public SelectPhotoMainFragment parentActivity;
    /**
     * Current ViewState of the page; branches read it to decide whether to stay on PhotoList or
     * fall back to AlbumList, and change it through changeViewStateTo.
     */
    public ViewState state;

    /**
     * Selects the branch taken in onPageScrolled and onResume; each page instance serves one
     * source.
     */
    protected Source source;
    /**
     * WebView used for login pages; login branches that need it do nothing at all when it is null,
     * leaving state and currentAlbum unchanged.
     */
    protected WebView web;
    protected GridLayoutCustomRecyclerView mRecyclerView;
    /**
     * Kept so a pending Amazon login check can be cancelled on the next resume before a new one is
     * scheduled, leaving at most one pending.
     */
    protected Timer m_timer_clouddrive_check;

    /**
     * Album the grid is built from; login branches usually clear it, and several logged-in
     * branches fall back to the provider's root album only while it is null.
     */
    protected Album currentAlbum;
    /**
     * Set only in the Source.Local PhotoList reload, to the album being shown when its adapter is
     * emptied.
     */
    protected Album mLatestAlbum;
    /**
     * Per-instance guard that limits the photo permission request to one per fragment instance.
     */
    protected boolean haveShowedPermissionRequest = false;
    /**
     * Only read by the Source.Picasa branch: when true, a logged-out page requests a token through
     * GoogleAPIProvider instead of just showing Login.
     */
    protected boolean googleDriveReLogin = false;
    /**
     * The premade-books banner can only become visible while this is true; otherwise it is always
     * hidden.
     */
    protected boolean isCreateNewBook = false;

    /**
     * May be null, in which case the banner logic for Source.Instagram and Source.FreePrints is
     * skipped.
     */
    protected FrameLayout m_layout_banner;

    /**
     * Reloads this page's content or starts the provider's login, depending on source and on
     * whether that provider reports didLogin.
     */
    @Override
    public void onPageScrolled() {
        // verify the providers
        if (parentActivity.providers == null) {
            // Without providers nothing is shown or changed; the method only logs and returns.
            AppLogger.error(TAG, "onPageScrolled--->providers==null!");
            return;
        }
        if (source == Source.Local) {
            showProgress(
                    RegionHelper.getString(R.string.TXT_FETCHING),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            if (state == ViewState.PhotoList) {
                // Empties this source's adapter in mixRecycleAdapters before the reload and
                // records the album being shown in mLatestAlbum.
                parentActivity.mixRecycleAdapters.get(source).clear();
                mLatestAlbum = currentAlbum;
            }
            // Re-applies the current state, except that any state other than PhotoList, including
            // Login, becomes AlbumList.
            if (ViewState.PhotoList == state) {
                changeViewStateTo(ViewState.PhotoList);
            } else {
                changeViewStateTo(ViewState.AlbumList);
            }
            // The false argument asks for a non-forced load; onResume passes true or the parent's
            // refresh flag instead.
            setupGridSource(false);
        } else if (source == Source.RecentPhotos) {

            showProgress(
                    RegionHelper.getString(R.string.TXT_FETCHING),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            // Recent photos have no album level: the page always shows PhotoList and always
            // replaces currentAlbum with the provider's root album.
            changeViewStateTo(ViewState.PhotoList);
            currentAlbum = parentActivity.providers.get(Source.RecentPhotos).getRootAlbum();
            setupGridSource(false);
        } else if (source == Source.Instagram) {

            // Banner rule: it is hidden when not creating a new book. If new premade books exist
            // it is shown even after a close. Otherwise it is shown only if the user never closed
            // it and some premade books exist. Instagram keeps its own close key, apart from the
            // FreePrints one.
            if (m_layout_banner != null) {
                // Worked case: with isCreateNewBook true, no new premade books, existing premade
                // books and this flag false, the banner is shown; once the flag is true it stays
                // hidden until new books appear.
                boolean bHasClickedClose = PreferenceStore.instance().getBoolean(
                        "premade_books_selectphoto_hasclickclose_instagram", false);
                if (isCreateNewBook) {
                    if (PremadeBooksHelper.getInstance().hasNewPremadeBooks()) {
                        m_layout_banner.setVisibility(View.VISIBLE);
                    } else {
                        if (bHasClickedClose || !PremadeBooksHelper.getInstance().hasPremadeBooks()) {
                            m_layout_banner.setVisibility(View.GONE);
                        } else {
                            m_layout_banner.setVisibility(View.VISIBLE);
                        }
                    }
                    // updateBanner runs whenever a new book is being created, even when the banner
                    // has just been hidden.
                    updateBanner();
                } else {
                    m_layout_banner.setVisibility(View.GONE);
                }
            }

            // check the Instagram status
            if (parentActivity.providers.get(Source.Instagram).didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                // Albums are enumerated before the switch, and this source always goes straight to
                // PhotoList rather than AlbumList; updateBanner runs again after the grid is set
                // up.
                parentActivity.providers.get(Source.Instagram).enumAlbums();
                changeViewStateTo(ViewState.PhotoList);
                setupGridSource(false);
                updateBanner();
            } else {
                // The login path depends on the WebView; with web null a logged-out page keeps its
                // current state.
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_LOGIN) + "...",
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    String urlString = parentActivity.providers.get(Source.Instagram).getLoginURL();
                    // A null or empty URL is not loaded, but the page still switches to Login.
                    if (urlString != null && urlString.length() > 0) {
                        loadUrlInMainThread(urlString);
                    }
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }

        } else if (Source.SnapFish == source) {
            // check the SnapFish status
            if (parentActivity.providers.get(Source.SnapFish).didLogin()) {
                // SnapFish had logged in
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                parentActivity.providers.get(Source.SnapFish).enumAlbums();
                // Only when no album is chosen does the page fall back to the provider's root and
                // AlbumList; the state check below then re-applies PhotoList or AlbumList.
                if (currentAlbum == null) {
                    currentAlbum = parentActivity.providers.get(Source.SnapFish).getRootAlbum();
                    changeViewStateTo(ViewState.AlbumList);
                }
                if (ViewState.PhotoList == state) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
            } else {
                // SnapFish hasn't logged in
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_LOGIN) + "...",
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    // Unlike most other sources, the login URL is read back here and loaded into
                    // the WebView by this class.
                    String urlString = parentActivity.providers.get(Source.SnapFish).getLoginURL();
                    if (urlString != null && urlString.length() > 0) {
                        loadUrlInMainThread(urlString);
                    }
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }
        } else if (source == Source.Flickr) {
            // check the flickr status
            FlickrGalleryProvider flickr = (FlickrGalleryProvider) parentActivity.providers.get(Source.Flickr);
            // The provider receives this page's WebView, possibly null, on every pass and before
            // the login check.
            flickr.webView = web;
            if (parentActivity.providers.get(Source.Flickr).didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
            } else {
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_LOGIN) + "...",
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    // The returned URL is not used here; nothing is loaded into the WebView by
                    // this class for this source.
                    flickr.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }
        } else if (source == Source.Facebook) {
            // check the Facebook status
            FacebookGalleryProvider facebook = (FacebookGalleryProvider) parentActivity.providers.get(Source.Facebook);
            // Logged-in handling matches the Flickr branch, with an extra updateBanner call after
            // the grid is set up.
            if (parentActivity.providers.get(Source.Facebook).didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
                updateBanner();
            } else {
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    // The progress title here is the fetching text rather than the login text used
                    // by the Instagram, SnapFish and Flickr branches.
                    showProgress(
                            RegionHelper.getString(R.string.TXT_FETCHING),
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    facebook.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }
        } else if(Source.Picasa == source) {
            if (parentActivity.providers.get(Source.Picasa).didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
            } else {
                // Without the re-login flag the page only switches to Login, with no progress and
                // no WebView use.
                if (googleDriveReLogin) {
                    showProgress(
                            RegionHelper.getString(R.string.TXT_FETCHING),
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    changeViewStateTo(ViewState.Login);
                    // This fragment is passed as the callback for the token request.
                    GoogleAPIProvider.getInstance().getAccessTokenByCode(this);
                } else {
                    changeViewStateTo(ViewState.Login);
                }
            }
        } else if (Source.Dropbox == source || Source.DropboxListAll == source) {
            // check the Dropbox status
            DropboxGalleryProvider dropbox = (DropboxGalleryProvider)parentActivity.providers.get(Source.Dropbox);
            // The provider's context is refreshed from the parent on every pass, before the login
            // check.
            dropbox.mContext = parentActivity.getActivity();
            if (parentActivity.providers.get(Source.Dropbox).didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                // This source always goes to PhotoList and keeps any album already open, using the
                // root only when none is set.
                changeViewStateTo(ViewState.PhotoList);
                if (currentAlbum == null) {
                    currentAlbum = dropbox.getRootAlbum();
                }
                setupGridSource(false);
            } else {
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_FETCHING),
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    dropbox.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }
        } else if (source == Source.OneDrive) {
            // check the OneDrive status
            OneDriveGalleryProvider oneDrive = (OneDriveGalleryProvider)parentActivity.providers.get(Source.OneDrive);
            // The provider is handed the parent on every pass, before the login check.
            oneDrive.setParentActivity(parentActivity);
            if (parentActivity.providers.get(Source.OneDrive).didLogin()) {

                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                if (currentAlbum==null) {
                    currentAlbum = oneDrive.getRootAlbum();
                }
                setupGridSource(false);
            } else {
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_FETCHING),
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    oneDrive.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    // Unlike the other login branches, currentAlbum is set to the provider's root
                    // album here rather than cleared.
                    currentAlbum=oneDrive.getRootAlbum();
                }
            }
        } else if ( Source.GoogleDrive == source ) {
            GoogleDriveGalleryProvider googledrive = (GoogleDriveGalleryProvider) parentActivity.providers.get(Source.GoogleDrive);
            // No WebView is needed for this source: a logged-out page always requests a token
            // through GoogleAPIProvider and shows Login.
            if (googledrive.didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                if( currentAlbum == null) {
                    currentAlbum = googledrive.getRootAlbum();
                }
                setupGridSource(false);
            } else {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.Login);
                GoogleAPIProvider.getInstance().getAccessTokenByCode( this );
            }
        } else if ( Source.Amazon == source ) {
            // Logged-in handling matches Dropbox and OneDrive: PhotoList, keeping any open album
            // and falling back to the root.
            CloudDriveGalleryProvider cdp = (CloudDriveGalleryProvider)parentActivity.providers.get(Source.Amazon);
            if (cdp.didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                if( currentAlbum == null) {
                    currentAlbum = cdp.getRootAlbum();
                }
                setupGridSource(false);
            } else {
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_FETCHING),
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    cdp.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }
        } else if ( Source.FreePrints == source ) {
            // Same visibility rule as the Instagram banner, but under the key without the
            // instagram suffix, so closing one banner does not hide the other.
            if (m_layout_banner != null) {
                // Check banner visibility
                boolean bHasClickedClose = PreferenceStore.instance().getBoolean("premade_books_selectphoto_hasclickclose", false);
                if (isCreateNewBook) {
                    if (PremadeBooksHelper.getInstance().hasNewPremadeBooks()) {
                        m_layout_banner.setVisibility(View.VISIBLE);
                    } else {
                        if (bHasClickedClose || !PremadeBooksHelper.getInstance().hasPremadeBooks()){
                            m_layout_banner.setVisibility(View.GONE);
                        }
                        else {
                            m_layout_banner.setVisibility(View.VISIBLE);
                        }
                    }
                    updateBanner();
                } else {
                    // Hide banner if user is not creating a new book
                    m_layout_banner.setVisibility(View.GONE);
                }
            }
            FreePrintsGalleryProvider freePrintsProvider = (FreePrintsGalleryProvider) parentActivity.providers.get(Source.FreePrints);
            if (freePrintsProvider.didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
            } else {
                // Logging in uses the provider's own login() with a plain progress; state and
                // currentAlbum are left unchanged here.
                showProgress();
                freePrintsProvider.login();
            }
        }
    }

    /**
     * Besides the base resume, handles permissions and refresh for Source.Local, login completion
     * for Amazon and Dropbox, scroll restore, and forced reloads of cloud photo lists.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppLogger.debug(TAG, "onResume:  this = " + this);

        if (parentActivity != null && source == Source.Local) {
            // The photo permission request is shown at most once per fragment instance. It is
            // shown only on the first request, or while the stored
            // "have_showed_permission_request" flag is unset.
            if (!PermissionManager.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION) && !haveShowedPermissionRequest) {
                // Worked case: permission missing, not the first request and the stored flag
                // already true means no request; if the stored flag is false, a request is made
                // and this instance will not ask again.
                if (PermissionManager.getInstance().isFirstRequest(parentActivity.getActivity(), PHOTO_PERMISSION) || !PreferenceStore.instance().getBoolean(HAVE_SHOWED_PERMISSION_REQUEST, false)) {
                    PermissionManager.getInstance().requestPermissions(this, PHOTO_PERMISSION, PHOTO_PERMISSION_REQUEST_CODE, false);
                    haveShowedPermissionRequest = true;
                }
            }
        }

        if (source == Source.Local && parentActivity != null) {
            // The local grid is refreshed on every resume, independently of the permission outcome
            // above.
            refreshGridSource();
        }

        try {
            // Runs only while this page is also the parent's current source, and returns early,
            // skipping scroll restore and the forced-refresh logic below.
            if(Source.Amazon == source && parentActivity!=null && parentActivity.getCurrentSource() == Source.Amazon) {
                final CloudDriveGalleryProvider cdp = (CloudDriveGalleryProvider)parentActivity.providers.get(Source.Amazon);
                // A login check is scheduled only while the page is still in Login.
                if (cdp != null && ViewState.Login == state) {
                    if (m_timer_clouddrive_check != null) {
                        m_timer_clouddrive_check.cancel();
                        m_timer_clouddrive_check=null;
                    }
                    final Timer checkTimer = new Timer();
                    m_timer_clouddrive_check = checkTimer;
                    // Worked number: on API 21 (LOLLIPOP) or later the check runs 3000 ms after
                    // resume, on older versions after 5000 ms.
                    m_timer_clouddrive_check.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The task cancels its Timer before checking, so each scheduled check
                            // runs once and the Timer thread ends.
                            checkTimer.cancel();
                            cdp.checkLoginStatus();
                        }
                    }, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 3000 : 5000);
                }
                // Coming back from the full-screen browser is handled here because the early
                // return skips the same check further down.
                if(FullScreenPhotoBrowserActivity.isFullScreenBack){
                    refreshBackFromFullScreen();
                    setBottomBar();
                }
                return;
            }
            else if ((Source.Dropbox == source || Source.DropboxListAll == source) && (parentActivity.getCurrentSource() == Source.Dropbox || parentActivity.getCurrentSource() == Source.DropboxListAll)) {
                // Reached only when this page and the parent's current source are both Dropbox
                // sources; both use the Source.Dropbox provider.
                DropboxGalleryProvider dropboxGalleryProvider = (DropboxGalleryProvider) parentActivity.providers.get(Source.Dropbox);
                String accessToken = Auth.getOAuth2Token();
                // Either a token from the Dropbox Auth helper or the provider's sign status counts
                // as a completed login.
                if ( !TextUtils.isEmpty(accessToken) || DropboxGalleryProvider.getSignStatus()) {
                    try {
                        // Keys are stored before the page moves to PhotoList; any exception in
                        // this block is sent to GA and the rest of the block is skipped.
                        dropboxGalleryProvider.storeKeys();
                        changeViewStateTo(ViewState.PhotoList);
                        // The root album is used when no album is set or the album has no path, so
                        // an open folder is kept across resumes.
                        if (currentAlbum == null || currentAlbum.path == null) {
                            if(source == Source.DropboxListAll){
                                currentAlbum = parentActivity.providers.get(Source.Dropbox).getRootAlbum();
                            }
                            else {
                                currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                            }
                        }
                        // The grid is loaded only on the first resume that sees the login, since
                        // the static flag is set right after and later resumes skip this call.
                        if(!DropboxGalleryProvider.GetLoggedIn()){
                            setupGridSource(false);
                        }
                        DropboxGalleryProvider.setLoggedIn(true);
                    }
                    catch (Exception e){
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                } else {
                    // With no token or sign status, the provider's didLogin decides whether to
                    // start the WebView login.
                    if (!parentActivity.providers.get(Source.Dropbox).didLogin()) {
                        if (web != null) {
                            web.requestFocus(View.FOCUS_DOWN);
                            showProgress(
                                    RegionHelper.getString(R.string.TXT_FETCHING),
                                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                            dropboxGalleryProvider.getLoginURL();
                            changeViewStateTo(ViewState.Login);
                            currentAlbum = null;
                        }
                    }
                    // When no login is in progress and a Dropbox source is still current,
                    // loginFailed runs and the page switches to AlbumList.
                    if(!DropboxGalleryProvider.isLogining){
                        if (parentActivity.getCurrentSource() == Source.Dropbox || parentActivity.getCurrentSource() == Source.DropboxListAll) {
                            loginFailed();
                            changeViewStateTo(ViewState.AlbumList);
                        }
                        DropboxGalleryProvider.isLogining=false;
                    }
                }
            }

            // Returning from full screen takes precedence over restoring the scroll position, and
            // positions 0 and -1 are not scrolled to.
            if (FullScreenPhotoBrowserActivity.isFullScreenBack) {
                refreshBackFromFullScreen();
                setBottomBar();
            } else if (currentAlbum!=null && currentAlbum.latestPosition != -1 && currentAlbum.latestPosition != 0) {
                mRecyclerView.scrollToPosition(currentAlbum.latestPosition);
            }
        } catch (Exception e) {
            // Any exception from the login handling or scrolling is reported and swallowed, so the
            // refresh logic below still runs.
            PhotobookLogger.sendExceptionToGA(e);
        }

        // With FP the reload waits for the parent's needForceRefresh and only for the parent's
        // current source; otherwise cloud photo lists reload forced on every resume.
        if(PAProductManager.getInstance().isFP()){
            if (parentActivity.needForceRefresh && source == parentActivity.getCurrentSource()) {

                // Nine sources count as cloud services; Local, RecentPhotos, SnapFish and
                // FreePrints are not among them.
                boolean isClodService = (source == Source.Facebook || source == Source.Instagram ||
                        source == Source.Picasa || source == Source.OneDrive ||
                        source == Source.Dropbox || source == Source.DropboxListAll ||
                        source == Source.Amazon || source == Source.Flickr ||
                        source == Source.GoogleDrive);

                if (state == ViewState.PhotoList && isClodService) {
                    // The flag passed is always true here, and it is reset afterwards so only one
                    // page consumes it.
                    setupGridSource(parentActivity.needForceRefresh);
                    parentActivity.needForceRefresh = false;
                }

                if (state == ViewState.PhotoList && source == Source.Local) {
                    // The local reload happens only if the selection changed; the selection flag
                    // is cleared first and needForceRefresh is reset either way.
                    if (LocalImageManager.getInstance().photoSelectUpdated) {
                        LocalImageManager.getInstance().photoSelectUpdated = false;
                        setupGridSource(parentActivity.needForceRefresh);
                    }
                    parentActivity.needForceRefresh = false;
                }
            }
        }else{
            // Same list of nine cloud sources as in the FP branch.
            boolean isClodService = (source == Source.Facebook || source == Source.Instagram ||
                    source == Source.Picasa || source == Source.OneDrive ||
                    source == Source.Dropbox || source == Source.DropboxListAll ||
                    source == Source.Amazon|| source == Source.Flickr ||
                    source == Source.GoogleDrive);

            // Outside FP no refresh flag is consulted, so a cloud page in PhotoList reloads on
            // every resume.
            if (state == ViewState.PhotoList && isClodService) {
                setupGridSource(true);
            }

            if (state == ViewState.PhotoList && source == Source.Local) {
                // The local photo list reloads, forced, only when the selection changed, and the
                // selection flag is cleared first.
                if (LocalImageManager.getInstance().photoSelectUpdated) {
                    LocalImageManager.getInstance().photoSelectUpdated = false;
                    setupGridSource(true);
                }
            }
        }
    }
}
