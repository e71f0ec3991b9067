/*
 * Lists the folders and image files of a OneDrive drive as albums and photos for the photo picker,
 * using one OneDrive SDK client held in a static AtomicReference that all provider instances
 * share. didLogin either starts an interactive login that builds the client or, once a client
 * exists, tries a silent login; both paths report to mAuthListener, which saves the signed-in flag
 * and tells the receiver loginSuccess or loginFailed. enumPhotos replays an album from
 * cachedAlbums and cachedPhotos when not forced; otherwise it marks the album id in
 * searchingAlbumThread and requests the album's children with thumbnails expanded.
 * GetItemCallbackTask parses the first page and GetItemListTask parses each later page, and each
 * one chains the next-page request from onPostExecute. Results are merged into the caches and
 * streamed to the receiver through gotPhoto, while the parsing, enumPhotos and the failure
 * callbacks all lock on the provider instance.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.onedrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.onedrive.sdk.extensions.ThumbnailSet;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.logger.LoggerLevel;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class OneDriveGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = "OneDriveGalleryProvider";
    /**
     * OAuth scopes that every authenticator built in createConfig and signout returns.
     */
    private static final String[] ACCESS_SCOPES_ARRAY;
    /**
     * Static, so all instances share one login state; saveInfo sets it, and didLogin resets it to
     * false whenever no client exists.
     */
    private static boolean mLoggedIn;
    /**
     * The single SDK client for the process. createOneDriveClient sets it after a successful login
     * and signout clears it after a successful logout; null makes didLogin start a fresh
     * interactive login.
     */
    private static final AtomicReference<IOneDriveClient> mOneDriveClient;
    /**
     * Set once in the static block from RegionHelper.isIN() and read by every authenticator
     * through getClientId.
     */
    public static String CLIENT_ID;
    /**
     * Passed to expand() so each child item arrives with its thumbnail sets, which the tasks read
     * for thumbPath and lowResPath.
     */
    private static final String EXPAND_OPTIONS_FOR_CHILDREN_PAGE = "thumbnails";

    /**
     * Key in an item's raw JSON that holds the direct download URL; it is read with optString, so
     * a missing key gives an empty path.
     */
    public static final String ITEM_DOWNLOAD_URL_KEY = "@content.downloadUrl";

    /**
     * Item id for the drive root; folders listed under the root also get it as their parentID.
     */
    public static final String LIVE_ROOT_PATH = "root";


    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it.
     */
    private static final String kOneDrivePrefName = "onedrive--pref";
    /**
     * Albums by id: every folder seen in a listing plus every album whose listing was parsed;
     * enumPhotos scans it by parentID to replay sub-albums.
     */
    private HashMap<String, Album> cachedAlbums = new HashMap<String, Album>();
    /**
     * Photos per album id in insertion order, so a replay keeps listing order; the maps from later
     * pages are merged in with putAll.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();

    static {
        // The client id depends on the region check and is fixed for the whole process once the
        // class is loaded.
        if (RegionHelper.isIN()) {
            CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID_IN";
        } else {
            CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
        }
        ACCESS_SCOPES_ARRAY = new String[]{"onedrive.readwrite", "onedrive.appfolder"};
        mLoggedIn = false;
        mOneDriveClient = new AtomicReference<IOneDriveClient>();
    }

    /**
     * Ids of albums whose listing is in flight; enumPhotos refuses a second enumeration while an
     * id is present. The tasks remove it after the last page, and the failure callbacks remove it
     * on error.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList<String>();
    /**
     * When empty, _getRootPath falls back to LIVE_ROOT_PATH, so the root album and
     * getParentAlbum's fallback point at the drive root.
     */
    private String actuallyParentID;
    /**
     * Activity used for the interactive login; held weakly, and release clears it so
     * getOrCreateOneDriveClient stops creating clients.
     */
    private WeakReference<Activity> mActivityWeakReference;
    /**
     * Receives the outcome of both client creation and silent login; the constructor arguments are
     * null because no album is involved.
     */
    private DefaultCallback<Void> mAuthListener = new DefaultCallback<Void>(null, null) {
        @Override
        public void success(Void result) {
            // Store the sign in status
            saveInfo(true);
            // A null error string makes _resumeSelectPhotoFragment call loginSuccess.
            _resumeSelectPhotoFragment(null);
        }

        @Override
        public void failure(ClientException error) {
            // loginFailed is chosen only when the message is non-null; signout then clears cookies
            // and logs the client out.
            _resumeSelectPhotoFragment(error.getMessage());
            signout();

        }

    };

    /**
     * Only checked for non-null in _doLogin, so a silent login runs only after setParentActivity
     * has been called.
     */
    private WeakReference<SelectPhotoMainFragment> mParentActiviy;

    private WeakReference<IGalleryReceiver> receiver;

    /**
     * Takes the login activity from the fragment's parentActivity and holds both the activity and
     * the fragment weakly, so the provider does not keep them alive.
     */
    public OneDriveGalleryProvider(SelectPhotoFragment receiver) {
        if (cachedAlbums != null) {
            cachedAlbums.clear();
        }

        if (cachedPhotos != null) {
            cachedPhotos.clear();
        }
        if (searchingAlbumThread != null) {
            searchingAlbumThread.clear();
        }
        this.mActivityWeakReference = new WeakReference<Activity>(receiver.parentActivity.getActivity());
        this.receiver = new WeakReference<IGalleryReceiver>(receiver);
    }

    /**
     * Folders are not listed up front; they arrive as items while enumPhotos runs, so there is
     * nothing to enumerate here.
     */
    @Override
    public boolean enumAlbums() {
        // no need to get anything
        return false;
    }

    /**
     * Resolves the album one level up. It uses the cached parent when parentID is known; otherwise
     * it falls back to the root, preferring the cached root instance. Example: a folder listed
     * under the root has parentID "root", so it returns cachedAlbums.get("root") once the root has
     * been parsed. A null album gives null, and an empty parentID gives a fresh root album.
     */
    public Album getParentAlbum(Album album) {
        if (album != null) {
            if (album.parentID != null && !album.parentID.isEmpty()) {
                Album a = this.cachedAlbums.get(album.parentID);
                if (a == null) {
                    a = getRootAlbum();
                    // The cached root carries the count and _hasPhotos set by the tasks, which a
                    // fresh root album lacks.
                    if (cachedAlbums.get(a.id) != null) {
                        a = cachedAlbums.get(a.id);
                    }
                }
                return a;
            }
            return getRootAlbum();
        }
        return null;

    }

    /**
     * Builds a new object on each call, with both name and id taken from _getRootPath, so callers
     * compare albums by id rather than by identity.
     */
    @Override
    public Album getRootAlbum() {
        Album a = new Album();
        a.name = _getRootPath();
        a.id = _getRootPath();
        a.from = Source.OneDrive;
        return a;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    /**
     * With no client, it marks the user logged out and starts an interactive login whose result
     * arrives later through mAuthListener, so this call returns false. With a client but no login,
     * it starts a silent login and returns the current false. Only an existing client with
     * mLoggedIn set returns true.
     */
    @Override
    public boolean didLogin() {
        if (OneDriveGalleryProvider.mOneDriveClient.get() == null) {
            OneDriveGalleryProvider.mLoggedIn = false;
            getOrCreateOneDriveClient();
        } else if (OneDriveGalleryProvider.mOneDriveClient.get() != null && !OneDriveGalleryProvider.mLoggedIn) {
            _doLogin();
        }
        return OneDriveGalleryProvider.mLoggedIn;

    }

    @Override
    public void pageFinished(String url) {
    }

    public void setParentActivity(SelectPhotoMainFragment activity) {
        mParentActiviy = new WeakReference<SelectPhotoMainFragment>(activity);

    }

    /**
     * Returns true only when the album was served from cachedPhotos. A network enumeration returns
     * false after telling the receiver finishGotAlbum(null), and its results arrive later through
     * the tasks.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public synchronized boolean enumPhotos(Album album, boolean force) {
        if (receiver == null || album == null) {
            return false;
        }
        // Check the album is already got, avoid adding same albums many times
        if (searchingAlbumThread.contains(album.id)) {
            if (receiver.get() != null) {
                receiver.get().finishGotAlbum(null);
            }
            return false;
        }
        boolean matched = false;

        // Cached sub-albums are replayed only when the album itself is in cachedAlbums. The tasks
        // put the source album there after parsing, so a folder that was merely seen but never
        // opened is not treated as enumerated.
        if (!force) {
            if (cachedAlbums != null) {
                for (String key : cachedAlbums.keySet()) {

                    Album a = cachedAlbums.get(key);
                    // The parentID match ignores case, so "Root" and "root" compare equal.
                    if (a != null && a.parentID != null && a.parentID.compareToIgnoreCase(album.id) == 0 && receiver != null) {
                        if (cachedAlbums.containsKey(album.id) && receiver.get() != null) {
                            receiver.get().gotPhoto(album, a);
                        }
                        if (!matched && cachedAlbums.containsKey(album.id)) {
                            matched = true;
                        }
                    }
                }

            }
            // An existing photo map means the album was parsed, even if it is empty. With no
            // photos and no sub-albums, the receiver gets gotPhoto(null, null); otherwise it gets
            // gotPhoto(album, null) followed by finishGotAlbum(album).
            if (cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
                for (String key : cachedPhotos.get(album.id).keySet()) {
                    if (receiver.get() != null) {
                        receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(key));
                    }
                    if (!matched) {
                        matched = true;
                    }
                }
                if (!matched) {
                    if (receiver.get() != null) {
                        receiver.get().gotPhoto(null, null);
                    }
                } else {
                    if (receiver.get() != null) {
                        receiver.get().gotPhoto(album, null);
                        receiver.get().finishGotAlbum(album);
                    }
                }
                return true;
            }
        }
        // Reached when force is set or no photo map exists. If matched was set by the sub-album
        // replay alone, no request is made and the method returns false.
        if (!matched) {
            searchingAlbumThread.add(album.id);
            if (receiver.get() != null) {
                receiver.get().finishGotAlbum(null);
            }
            // pageEnum is asynchronous, and the id stays in searchingAlbumThread until a task or a
            // failure callback removes it.
            pageEnum(album, album.id);
        }
        return false;
    }

    @Override
    public String getLoginURL() {
        return null;
    }

    /**
     * After release, callbacks still in flight find receiver null and skip their notifications.
     */
    @Override
    public void release() {
        super.release();

        this.receiver = null;
        mParentActiviy = null;
        // Clears the referent but keeps the reference object, so getOrCreateOneDriveClient sees
        // get() == null and creates nothing.
        this.mActivityWeakReference.clear();
    }

    /**
     * This callback is used for every page after the first. A failure here is logged, the id is
     * released from searchingAlbumThread, and the receiver gets finishGotAlbum.
     */
    private DefaultCallback<IItemCollectionPage> getItemListCallback(final Album album, final String albumId) {
        return new DefaultCallback<IItemCollectionPage>(album, albumId) {
            @Override
            public void success(final IItemCollectionPage resultItems) {
                // Copies the current page into a list for the task, which parses it on a
                // background thread under the provider lock.
                ArrayList<Item> items = new ArrayList<Item>();
                items.addAll(resultItems.getCurrentPage());
                GetItemListTask task = new GetItemListTask(album, resultItems, items, albumId);
                task.execute(album);
            }

            @Override
            public void failure(final ClientException error) {
                if (error != null && error.getMessage() != null) {
                    AppLogger.e(getClass().getSimpleName(), error.getMessage());
                }
                synchronized (OneDriveGalleryProvider.this) {
                    searchingAlbumThread.remove(albumId);
                }
                if (receiver != null && receiver.get() != null) {
                    receiver.get().finishGotAlbum(album);
                }
            }
        };
    }


    /**
     * Callback for the first page of a listing, used by pageEnum. Success hands the page to
     * GetItemCallbackTask. Failure frees the id and reports through _resumeSelectPhotoFragment
     * rather than finishGotAlbum.
     */
    private DefaultCallback<IItemCollectionPage> getItemCallback(final Album album, final String albumId) {
        return new DefaultCallback<IItemCollectionPage> (album, albumId) {
            @Override
            public void success(final IItemCollectionPage resultItems) {
                GetItemCallbackTask task = new GetItemCallbackTask(album, resultItems, albumId);
                task.execute(album);
            }

            @Override
            public void failure(final ClientException error) {
                synchronized (OneDriveGalleryProvider.this) {
                    searchingAlbumThread.remove(albumId);
                }
                // With a non-null message, the receiver gets loginFailed.
                _resumeSelectPhotoFragment(error.getMessage());
            }
        };
    }

    /**
     * Get the checksum value from the item's file hashes
     */
    private String getFileHash(Item file) {
        // Takes the SHA-1 from the file facet; gives null for items without a file facet or
        // hashes.
        if (file.file != null && file.file.hashes != null) {
            return file.file.hashes.sha1Hash;
        }
        return null;
    }

    /**
     * Asks the drive for the children of albumId with thumbnails expanded; the SDK delivers the
     * first page to getItemCallback.
     */
    private void pageEnum(Album album, String albumId) {

        // This call can itself start an interactive login when no client exists, and then returns
        // null, so no request is sent.
        if (getOrCreateOneDriveClient() != null) {
            final DefaultCallback<IItemCollectionPage> cb = getItemCallback(album, albumId);
            getOrCreateOneDriveClient().getDrive()
                    .getItems(albumId).getChildren()
                    .buildRequest().expand(EXPAND_OPTIONS_FOR_CHILDREN_PAGE)
                    .get(cb);


        }

    }

    /**
     * Maps an error string to the receiver's login outcome: null means loginSuccess, and non-null
     * means loginFailed. With no receiver, it only logs.
     */
    private void _resumeSelectPhotoFragment(String errorString) {
        if (receiver == null) {
            AppLogger.e(OneDriveGalleryProvider.class.getSimpleName(), "_resumeSelectPhotoFragment--->receiver == null!");
            return;
        }
        if (errorString != null && receiver != null) {
            if (receiver.get() != null) {
                receiver.get().loginFailed();
            }
        } else {

            if (receiver != null && receiver.get() != null) {
                receiver.get().loginSuccess();
            }

        }

    }

    /**
     * Falls back to LIVE_ROOT_PATH when actuallyParentID is null or empty.
     */
    private String _getRootPath() {
        if (TextUtils.isEmpty(actuallyParentID)) {
            // user didn't select any album
            return LIVE_ROOT_PATH;
        }
        return this.actuallyParentID;
    }

    /**
     * Updates the static flag and persists it; commit writes synchronously, so the stored value is
     * in place when mAuthListener goes on to notify the receiver.
     */
    private static void saveInfo(boolean logged) {
        mLoggedIn = logged;
        SharedPreferences.Editor e = PurpleRainApp.getLastInstance().getSharedPreferences(kOneDrivePrefName, Context.MODE_PRIVATE).edit();
        e.putBoolean(kOneDrivePrefName, logged);
        e.commit();

    }

    /**
     * Reads the persisted flag, defaulting to false when nothing was saved; it does not consult
     * mLoggedIn or the client.
     */
    public static boolean readInfo() {
        SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences(kOneDrivePrefName, Context.MODE_PRIVATE);
        boolean logged = pref.getBoolean(kOneDrivePrefName, false);
        return logged;

    }

    public static boolean getSignStatus() {


        return readInfo();
    }

    /**
     * Builds a fresh SDK config on each call, with an MSA authenticator supplying CLIENT_ID and
     * ACCESS_SCOPES_ARRAY and debug-level logging.
     */
    public static IClientConfig createConfig() {
        IClientConfig config = DefaultClientConfig.createWithAuthenticator(new com.onedrive.sdk.authentication.MSAAuthenticator() {
            @Override
            public String getClientId() {
                return CLIENT_ID;
            }

            @Override
            public String[] getScopes() {
                return ACCESS_SCOPES_ARRAY;
            }
        });
        config.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return config;
    }

    /**
     * Clears webview cookies first. With a client, it logs out through that client's
     * authenticator, and only a successful logout clears the client and the saved flag. Without a
     * client, it builds a standalone authenticator just to log out, and the result is only logged,
     * so the saved flag is left unchanged in that branch.
     */
    public static void signout() {
        // Delete the webView cookies.
        DeviceUtils.deleteAllCookies();
        if (mOneDriveClient.get() != null) {
            mOneDriveClient.get().getAuthenticator().logout(new com.onedrive.sdk.concurrency.ICallback<Void>() {
                @Override
                public void success(Void result) {

                    mOneDriveClient.set(null);
                    saveInfo(false);

                }

                @Override
                public void failure(ClientException ex) {
                    ex.printStackTrace();
                    AppLogger.e(TAG, "failure: " + ex.getMessage());

                }
            });
        } else {
            com.onedrive.sdk.authentication.MSAAuthenticator authenticator = new com.onedrive.sdk.authentication.MSAAuthenticator() {
                @Override
                public String getClientId() {
                    return CLIENT_ID;
                }

                @Override
                public String[] getScopes() {
                    return ACCESS_SCOPES_ARRAY;
                }
            };
            IClientConfig config = createConfig();
            // The cast requires FBYActivity.getContext() to return an FBYActivity at run time;
            // otherwise it throws ClassCastException.
            authenticator.init(config.getExecutors(), config.getHttpProvider(), (FBYActivity) FBYActivity.getContext(), config.getLogger());
            authenticator.logout(new com.onedrive.sdk.concurrency.ICallback<Void>() {
                @Override
                public void success(Void result) {

                    AppLogger.d(TAG, "success: ");
                }

                @Override
                public void failure(ClientException ex) {

                    AppLogger.d(TAG, "failure: " + ex);
                }
            });

        }


    }


    /**
     * Creates a client only when none exists and the activity is still alive. Creation finishes in
     * a callback, so right after it starts this usually returns null.
     */
    private synchronized IOneDriveClient getOrCreateOneDriveClient() {
        if (OneDriveGalleryProvider.mOneDriveClient.get() == null) {
            if (mActivityWeakReference.get() != null) {
                this.createOneDriveClient(mActivityWeakReference.get(),
                        this.mAuthListener);
            }
        }

        return OneDriveGalleryProvider.mOneDriveClient.get();

    }

    public static IOneDriveClient getOneDriveClient() {
        return mOneDriveClient.get();
    }

    /**
     * Requires both an existing client and a parent fragment set through setParentActivity.
     * Exceptions thrown while starting the silent login are only printed, and mAuthListener is not
     * told.
     */
    private void _doLogin() {
        try {
            if (OneDriveGalleryProvider.mOneDriveClient.get() != null && mParentActiviy != null) {
                OneDriveGalleryProvider.mOneDriveClient.get().getAuthenticator().loginSilent(new com.onedrive.sdk.concurrency.ICallback<com.onedrive.sdk.authentication.IAccountInfo>() {
                    @Override
                    public void success(com.onedrive.sdk.authentication.IAccountInfo result) {
                        if (mAuthListener != null) {
                            mAuthListener.success(null);
                        }

                    }

                    @Override
                    public void failure(ClientException ex) {
                        if (mAuthListener != null) {
                            mAuthListener.failure(ex);
                        }

                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the interactive login on the given activity through OneDriveClient.Builder and forwards
     * the outcome to serviceCreated.
     */
    private synchronized void createOneDriveClient(Activity activity,
                                                   com.onedrive.sdk.concurrency.ICallback<Void> serviceCreated) {

        final com.onedrive.sdk.concurrency.ICallback<Void> finalServiceCreated = serviceCreated;
        DefaultCallback<IOneDriveClient> cb = new DefaultCallback<IOneDriveClient>(null, null) {
            @Override
            public void success(IOneDriveClient oneDriveClient) {

                // The client is stored before success is forwarded, so mAuthListener and later
                // didLogin calls already see it.
                OneDriveGalleryProvider.mOneDriveClient.set(oneDriveClient);
                finalServiceCreated.success(null);
            }

            @Override
            public void failure(ClientException error) {
                finalServiceCreated.failure(error);

            }
        };

        new OneDriveClient.Builder().fromConfig(OneDriveGalleryProvider.createConfig())
                .loginAndBuildClient(activity, cb);
    }


    /**
     * Parses the second and later pages of a listing. mResultItems is a copy of the page's items,
     * and mItems keeps the page so onPostExecute can chain the next one.
     */
    private class GetItemListTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {

        private Album mAlbum;
        private IItemCollectionPage mItems;
        private ArrayList<Item> mResultItems;
        private String mAlbumId;

        public GetItemListTask(Album album, IItemCollectionPage items, ArrayList<Item> data, String albumId) {
            this.mAlbum = album;
            this.mItems = items;
            this.mResultItems = data;
            this.mAlbumId = albumId;
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected ArrayList<Photo> doInBackground(Album... params) {
            // Shares the provider lock with enumPhotos, the other task and the failure callbacks,
            // so the caches and searchingAlbumThread are never changed by two threads at once.
            synchronized (OneDriveGalleryProvider.this) {
            Album sourceAlbum = null;


            sourceAlbum = params[0];
            ArrayList<Photo> photos = new ArrayList<Photo>();
            List<Album> subAlbums = new ArrayList<Album>();
            if (cachedAlbums == null) {
                cachedAlbums = new HashMap<String, Album>();
            }

            // Items with a non-null folder become albums. Other items with a non-null file become photos.
            // Items with neither are skipped.
            if (mResultItems != null && mResultItems.size() >= 0) {
                for (Item info : mResultItems) {
                    if (info.folder != null) {
                        if (info != null) {
                            Album a = null;

                            try {
                                a = new Album();
                                a.from = Source.OneDrive;
                                a.id = info.id;
                                a.path = "folder.jpg";
                                a.thumbPath = "folder.jpg";
                                a.name = info.name;
                                a.count = info.folder.childCount;
                                // Folders under the root take "root" as parentID instead of
                                // parentReference.id. Example: enumPhotos on the root album looks
                                // up id "root", so the cache replay, which compares parentID with
                                // album.id, matches these children.
                                if (sourceAlbum.id.equalsIgnoreCase(LIVE_ROOT_PATH)) {
                                    a.parentID = LIVE_ROOT_PATH;
                                } else {
                                    a.parentID = info.parentReference.id;
                                }

                                // On first sight the new album is cached; later sightings reuse
                                // the cached instance, so the count and _hasPhotos it gained when
                                // opened are kept.
                                if (!cachedAlbums.containsKey(a.id)) {
                                    if (!subAlbums.contains(a)) {
                                        subAlbums.add(a);
                                    }
                                    cachedAlbums.put(a.id, a);
                                } else {
                                    subAlbums.add(cachedAlbums.get(a.id));
                                }
                            } catch (Exception e) {

                                PhotobookLogger.error(e.toString());
                            }

                        }
                    } else if (info.file != null) {

                        Photo photo = new Photo();
                        photo.from = Source.OneDrive;
                        photo.id = info.id;
                        photo.name = info.name;
                        if(info.lastModifiedDateTime != null) {
                            // Stored in milliseconds since the epoch, taken from the Calendar the
                            // SDK provides.
                            photo.timestamp = info.lastModifiedDateTime.getTimeInMillis();
                        }
                        photo.size = "" + info.size;
                        photo.checkSum = getFileHash(info);
                        //图片的分辨率
                        if (info.image != null) {
                            if (info.image.width > 0) {
                                photo.width = info.image.width;
                            }
                            if (info.image.height > 0) {
                                photo.height = info.image.height;
                            }
                        }

                        try {
                            // Only a lowercased info.file.mimeType ending in jpg, jpeg or png is kept.
                            // "x.JPG" passes; "x.jpg.txt" does not.
                            String lower_name = info.file.mimeType.toLowerCase();
                            if (!lower_name.endsWith("jpg") && !lower_name.endsWith("jpeg") && !lower_name.endsWith("png")) {
                                continue;
                            }
                            try {
                                JSONObject obj = new JSONObject(info.getRawObject().toString());
                                photo.path = obj.optString(ITEM_DOWNLOAD_URL_KEY);

                            } catch (Exception e1) {

                                e1.printStackTrace();
                            }


                            // On these later pages a photo is listed only when thumbnails exist;
                            // the last thumbnail set is used, so three sets give index 2.
                            if (info.thumbnails != null && info.thumbnails.getCurrentPage() != null && info.thumbnails.getCurrentPage().size() > 0) {
                                ThumbnailSet thumbnail = info.thumbnails.getCurrentPage().get(info.thumbnails.getCurrentPage().size() - 1);
                                if (thumbnail != null) {
                                    photo.lowResPath = thumbnail.thumbnail.url;
                                    photo.thumbPath = thumbnail.thumbnail.url;
                                }

                                if (!photos.contains(photo)) {
                                    photos.add(photo);
                                }
                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }


                // Caching the source album after parsing is what lets enumPhotos replay it later.
                cachedAlbums.put(sourceAlbum.id, sourceAlbum);


                // Sub-albums are published before photos, so the receiver sees folders first for
                // each page.
                for (int i = 0; i < subAlbums.size(); i++) {
                    if (receiver != null) {
                        publishProgress(subAlbums.get(i));
                    }
                }

                // Keyed by item id, so a repeated id keeps only the last photo.
                LinkedHashMap<String, Photo> photoMap = new LinkedHashMap<String, Photo>();

                for (int i = 0; i < photos.size(); i++) {
                    try {
                        photoMap.put(photos.get(i).id, photos.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                for (int i = 0; i < photos.size(); i++) {
                    publishProgress(photos.get(i));
                }
                if (photos.size() > 0) {
                    mAlbum._hasPhotos = true;
                }

                // Merges this page into the album's map, and the album count becomes the total
                // number of cached photos, not the folder's childCount. Example: 3 photos on the
                // first page plus 2 on the next gives a count of 5.
                if (cachedPhotos.get(sourceAlbum.id) != null) {
                    cachedPhotos.get(sourceAlbum.id).putAll(photoMap);
                } else {
                    cachedPhotos.put(sourceAlbum.id, photoMap);
                }
                if (cachedPhotos.get(sourceAlbum.id) != null) {
                    sourceAlbum.count = cachedPhotos.get(sourceAlbum.id).size();
                }


                // The id is removed only when no next page exists, so the album stays marked in
                // flight while pages are being chained.
                if (photos.size() == 0 && subAlbums.size() == 0) {
                    if (mItems.getNextPage() == null) {
                        searchingAlbumThread.remove(sourceAlbum.id);
                    }
                    return null;
                }

                if (mItems.getNextPage() == null) {
                    searchingAlbumThread.remove(sourceAlbum.id);
                }
                return photos;

            }
            return null;

            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> result) {
            // Runs on the main thread. It either requests the next page, whose callback starts
            // another GetItemListTask, or ends the listing with finishGotAlbum, whatever the
            // result was.
            if (mItems.getNextPage() != null) {
                mItems.getNextPage().buildRequest()
                        .get(OneDriveGalleryProvider.this.getItemListCallback(mAlbum, mAlbumId));
            } else {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().finishGotAlbum(mAlbum);
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Each published value, album or photo, reaches the receiver tagged with the album being
         * listed.
         */
        @Override
        protected void onProgressUpdate(Photo... values) {
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(mAlbum, values[0]);
            }
        }
    }

    /**
     * Parses the first page of a listing. Unlike GetItemListTask, it checks MIME types with
     * contains, falls back to the download URL when thumbnails are missing, and handles the root
     * id specially.
     */
    private class GetItemCallbackTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
        private Album mAlbum;
        private IItemCollectionPage mResultItem;
        private String mAlbumId;

        public GetItemCallbackTask(Album album, IItemCollectionPage resultItem, String albumId) {
            mAlbum = album;
            mResultItem = resultItem;
            mAlbumId = albumId;
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected ArrayList<Photo> doInBackground(Album... params) {
            synchronized (OneDriveGalleryProvider.this) {
            Album sourceAlbum = null;


            sourceAlbum = params[0];
            String albumID = sourceAlbum.id;
            ArrayList<Photo> photos = new ArrayList<Photo>();
            List<Album> subAlbums = new ArrayList<Album>();
            if (cachedAlbums == null) {
                cachedAlbums = new HashMap<String, Album>();
            }
            if (mResultItem != null && mResultItem.getCurrentPage() != null) {
                for (Item info : mResultItem.getCurrentPage()) {
                    if (info.folder != null) {
                        if (info != null) {
                            Album a = null;

                            try {
                                a = new Album();
                                a.from = Source.OneDrive;
                                a.id = info.id;
                                a.path = "folder.jpg";
                                a.thumbPath = "folder.jpg";
                                a.name = info.name;
                                a.count = info.folder.childCount;
                                if (sourceAlbum.id.equalsIgnoreCase(LIVE_ROOT_PATH)) {
                                    a.parentID = LIVE_ROOT_PATH;
                                } else {
                                    a.parentID = info.parentReference.id;
                                }

                                if (!cachedAlbums.containsKey(a.id)) {
                                    if (!subAlbums.contains(a)) {
                                        subAlbums.add(a);
                                    }
                                    cachedAlbums.put(a.id, a);
                                } else {
                                    subAlbums.add(cachedAlbums.get(a.id));
                                }
                            } catch (Exception e) {

                                PhotobookLogger.error(e.toString());
                            }

                        }
                    } else if (info.file != null) {

                        Photo photo = new Photo();
                        photo.from = Source.OneDrive;
                        photo.id = info.id;
                        photo.name = info.name;
                        if(info.lastModifiedDateTime != null) {
                            photo.timestamp = info.lastModifiedDateTime.getTimeInMillis();
                        }
                        if (info.image != null) {
                            if (info.image.width > 0) {
                                photo.width = info.image.width;
                            }
                            if (info.image.height > 0) {
                                photo.height = info.image.height;
                            }
                        }
                        photo.size = "" + info.size;
                        photo.checkSum = getFileHash(info);
                        try {
                            String lower_name = info.file.mimeType.toLowerCase();
                            // Matches substrings; for example, "image/jpeg" contains "jpeg" and
                            // "image/png" contains "png", so both are kept.
                            if (!lower_name.contains("jpg") && !lower_name.contains("jpeg") && !lower_name.contains("png")) {
                                continue;
                            }
                            try {
                                JSONObject obj = new JSONObject(info.getRawObject().toString());
                                photo.path = obj.optString(ITEM_DOWNLOAD_URL_KEY);

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }


                            if (info.thumbnails != null && info.thumbnails.getCurrentPage() != null && info.thumbnails.getCurrentPage().size() > 0) {
                                ThumbnailSet thumbnail = info.thumbnails.getCurrentPage().get(info.thumbnails.getCurrentPage().size() - 1);
                                if (thumbnail != null) {
                                    photo.lowResPath = thumbnail.thumbnail.url;
                                    photo.thumbPath = thumbnail.thumbnail.url;
                                }

                            } else {
                                // Without thumbnails the download URL is used for both paths, so
                                // the photo is still listed on the first page.
                                photo.lowResPath = photo.path;
                                photo.thumbPath = photo.path;
                            }

                            if (!photos.contains(photo)) {
                                photos.add(photo);
                            }

                            // For png files, lowResPath is replaced by the full download URL. The
                            // object is already in photos, so the listed photo carries the change.
                            if (info.file.mimeType.toLowerCase().endsWith("png")) {
                                photo.lowResPath = photo.path;
                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }


                // For the root, it caches the album and, when the first item has a
                // parentReference, removes and re-adds the id, leaving exactly one entry; the
                // checks below still remove it when there is no next page.
                if (params[0].id.compareToIgnoreCase(LIVE_ROOT_PATH) == 0) {
                    cachedAlbums.put(sourceAlbum.id, sourceAlbum);
                    if (mResultItem.getCurrentPage() != null && mResultItem.getCurrentPage().size() > 0 && mResultItem.getCurrentPage().get(0) != null && mResultItem.getCurrentPage().get(0).parentReference != null) {
                        searchingAlbumThread.remove(sourceAlbum.id);
                        searchingAlbumThread.add(sourceAlbum.id);
                    }

                }

                // Every parsed album, the root included, is cached so enumPhotos can replay it.
                cachedAlbums.put(sourceAlbum.id, sourceAlbum);


                for (int i = 0; i < subAlbums.size(); i++) {
                    if (receiver != null) {
                        publishProgress(subAlbums.get(i));
                    }
                }

                LinkedHashMap<String, Photo> photoMap = new LinkedHashMap<String, Photo>();

                for (int i = 0; i < photos.size(); i++) {
                    try {
                        photoMap.put(photos.get(i).id, photos.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                for (int i = 0; i < photos.size(); i++) {
                    publishProgress(photos.get(i));
                }
                if (photos.size() > 0) {
                    mAlbum._hasPhotos = true;
                }

                if (cachedPhotos.get(sourceAlbum.id) != null) {
                    cachedPhotos.get(sourceAlbum.id).putAll(photoMap);
                } else {
                    cachedPhotos.put(sourceAlbum.id, photoMap);
                }
                if (cachedPhotos.get(sourceAlbum.id) != null) {
                    sourceAlbum.count = cachedPhotos.get(sourceAlbum.id).size();
                }


                if (photos.size() == 0 && subAlbums.size() == 0) {
                    if (mResultItem.getNextPage() == null) {
                        searchingAlbumThread.remove(sourceAlbum.id);
                    }
                    return null;
                }

                // As in GetItemListTask, the id is freed only when this was the final page.
                if (mResultItem.getNextPage() == null) {
                    searchingAlbumThread.remove(sourceAlbum.id);
                }
                return photos;

            }
            return null;

            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> result) {
            // A null result means the page had no folders and no accepted photos, and the receiver
            // gets gotPhoto(null, null). Otherwise finishGotAlbum fires after the first page, and
            // GetItemListTask fires it again after the last page.
            if (result == null) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(null, null);
                }

            } else {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().finishGotAlbum(mAlbum);
                }
            }

            // Later pages are handled by getItemListCallback, whose failure path calls
            // finishGotAlbum instead of loginFailed.
            if (mResultItem.getNextPage() != null) {
                mResultItem.getNextPage().buildRequest()
                        .get(getItemListCallback(mAlbum, mAlbumId));

            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            // Forwards each published album or photo with the album being listed.
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(mAlbum, values[0]);
            }
        }
    }
}
