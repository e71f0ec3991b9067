/*
 * Lists a user's Cloud Drive folders and PNG or JPEG images as gallery albums and photos for a
 * photo-selection screen, and runs the Login with Amazon authorization that the listing needs. A
 * login goes from getLoginURL to AuthListener and then ProfileListener, and ends in
 * updateLoginState. That method fetches a token, builds the shared SDK client, resolves the
 * account endpoint and saves everything in a private SharedPreferences file before it tells the
 * receiver loginSuccess. Browsing needs getRootAlbum first, whose background task puts the real
 * root node id into the returned placeholder. After that, enumPhotos either replays the cached
 * child folders and photos or starts a task that pages through a folder's children, fills both
 * caches and publishes the results. Login state, token, root album, client and auth manager are
 * static and shared by all instances, and reset clears them together with the stored preferences.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.clouddrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.amazon.clouddrive.auth.LoginWithAmazonAuthenticatedURLConnectionFactory;
import com.amazon.clouddrive.model.ListChildrenRequest;
import com.amazon.clouddrive.model.ListNodesResponse;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.Node;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the Cloud Drive API and to locate the user's media files.
 */
public class CloudDriveGalleryProvider extends BaseGalleryProvider {

    /**
     * Endpoint URLs and customer flag, read from the stored preferences in the constructor and
     * replaced after a token fetch succeeds.
     */
    private CDEndPoint mEndpoint;
    /**
     * Photos keyed first by the id of their parent folder node and then by photo id; the linked
     * maps keep listing order, so a replay follows the order in which items arrived.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
    /**
     * Every folder seen so far, keyed by node id and linked to its parent through parentID; an id
     * already present is never replaced, so the first copy of a folder stays.
     */
    private LinkedHashMap<String, Album> cachedAlbums = new LinkedHashMap<String, Album>();
    /**
     * Set by the HTTP error callback in updateUrlEndpoint to ask its loop for another attempt, and
     * cleared before that attempt runs.
     */
    private boolean mNeedRetry = false;
    /**
     * Ids of albums whose listing has started or succeeded; it also serves as the lock for its own
     * reads and writes.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList<String>();

    // CloudDrive
    private static final String kCloudDrivePrefName = "clouddrive_pref";
    /**
     * Keys in the private preferences file: reset writes empty or false values under all five, and
     * the constructor reads four of them back.
     */
    private static final String kMetaDataUrl= "url_metadata";
    private static final String kContentUrl = "url_content";
    private static final String kCustomerExists = "customerExists";
    private static final String kAuthzToken = "authztoken";
    private static final String kLogFlag = "logflag";
    private static final String TAG = CloudDriveGalleryProvider.class.getSimpleName();
    /**
     * Appended as the application_id query value to the resized JPEG thumbnail and low-resolution
     * links.
     */
    private static final String AMAZON_CLOUD_DRIVE_APP_ID = RegionHelper.getString(R.string.amazon_clouddrive_app_id);
    /**
     * Scopes used for authorize, for every getToken call and for the SDK client's connection
     * factory.
     */
    private static final String[] APP_SCOPES = { "profile", "clouddrive:read" };
    private static final Random random = new Random();
    /**
     * Upper bound on endpoint lookups per call of updateUrlEndpoint.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 500;
    /**
     * Shared by every instance; getRootAlbum builds it once, and release and reset set it to null
     * so the next call fetches the root again.
     */
    public static Album mRootAlbum = null;
    /**
     * Static token shared by all instances; each new provider overwrites it with the stored value,
     * which is empty when nothing was saved.
     */
    private static String authzToken;
    private static boolean mIsLoggedIn = false;
    /**
     * Built lazily by getAmazonCloudDriveClientInstance and dropped by reset; both listing tasks
     * call it directly, so they need a finished login.
     */
    private static com.amazon.clouddrive.AmazonCloudDriveClient sAmazonCloudDriveClient;
    /**
     * Static and replaced in several places, so a manager created for one activity can be used
     * later by another instance or by the static methods.
     */
    public static AmazonAuthorizationManager mAuthManager = null;
    public Context mContext = null;
    /**
     * Held weakly so the provider does not keep the fragment alive; callbacks check it before use.
     */
    public WeakReference<IGalleryReceiver> receiver = null;
    private WeakReference<FragmentActivity> host;

    /**
     * Takes the application instance as context and holds the fragment weakly as the receiver of
     * photo and login callbacks.
     */
    private CloudDriveGalleryProvider(SelectPhotoFragment fragment) {
        if (mContext == null) {
            mContext = PurpleRainApp.getLastInstance();
        }

        receiver = new WeakReference<IGalleryReceiver>(fragment);
    }

    /**
     * Restores the endpoint and token saved by an earlier login, so a provider built after a
     * restart starts with the last stored values; an empty string is used for any missing value.
     */
    public CloudDriveGalleryProvider(FragmentActivity activity, SelectPhotoFragment fragment) {
        this(fragment);
        host = new WeakReference<FragmentActivity>(activity);

        SharedPreferences sp = PurpleRainApp.getLastInstance().getSharedPreferences(kCloudDrivePrefName, Context.MODE_PRIVATE);

        mEndpoint = new CDEndPoint();
        mEndpoint.customerExists = sp.getBoolean(kCustomerExists, false);
        mEndpoint.contentUrl = sp.getString(kContentUrl, "");
        mEndpoint.metadataUrl = sp.getString(kMetaDataUrl, "");
        authzToken = sp.getString(kAuthzToken, "");
    }
    /*******
     **** implementations BaseGalleryProvider -start
     *******/
    @Override
    public boolean didLogin() {
        // Returns true only when the stored flag is set and the in-memory flag is also set. When
        // the flag is stored but the process has not logged in yet, for example after a restart,
        // it starts an asynchronous token refresh and returns false now; the receiver is told
        // loginSuccess later if the refresh gets a token.
        boolean bRet = false;

        SharedPreferences sp = PurpleRainApp.getLastInstance().getSharedPreferences(kCloudDrivePrefName, Context.MODE_PRIVATE);
        if(sp.getBoolean(kLogFlag, false))
        {
            if(mIsLoggedIn) {
                bRet = true;
            }
            else
            {
                if (host != null && host.get() != null) {
                    mAuthManager = new AmazonAuthorizationManager(host.get(), Bundle.EMPTY);
                    updateLoginState();
                }
                bRet = false;
            }
        }
        else
        {
            bRet = false;
        }

        return bRet;
    }

    @Override
    public void pageFinished(String url) {
    }

    @Override
    public boolean enumAlbums() {
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    /**
     * Starts the Amazon authorization when no token is stored. Always returns null.
     */
    @Override
    public String getLoginURL() {

        // With a stored token nothing happens; the caller must use didLogin or checkLoginStatus to
        // learn the state.
        if (TextUtils.isEmpty(authzToken))
        {
            try {
                if (host != null && host.get() != null) {
                    // If the constructor throws, an auth manager left over from an earlier call is
                    // used instead, because the static field keeps its old value.
                    this.mAuthManager = new AmazonAuthorizationManager(host.get(), Bundle.EMPTY);
                }
            }
            catch(IllegalArgumentException ex) {
                AppLogger.e(TAG, "Unable to Use Amazon Authorization Manager. APIKey is incorrect or does not exist.", ex);
            }
            if(mAuthManager != null)
            {
                // The result arrives only through AuthListener, which either goes on to the
                // profile and token fetch or clears the stored login.
                mAuthManager.authorize(APP_SCOPES, Bundle.EMPTY, new AuthListener());
            }

            return null;
        }

        return null;
    }

    // upper class needs recall it after login successfully.
    @Override
    public Album getRootAlbum() {

        // The placeholder is returned at once with the source title as its id; the background task
        // later overwrites id and name on this same object, so callers holding the reference see
        // the real root id once the task finishes.
        if ( mRootAlbum != null ) {
            AppLogger.d(TAG, "getRootAlbum--->already exist. id = " + mRootAlbum.id);
            return mRootAlbum;
        }

        mRootAlbum = new Album();
        mRootAlbum.from = Source.Amazon;
        mRootAlbum.id =  Source.Amazon.getTitle();

        // The task uses the static client, so it only works after updateLoginState has built it.
        GetRootAlbumTask task = new GetRootAlbumTask();
        task.execute();

        return mRootAlbum;
    }

    public Album getParentAlbum(Album album)
    {
        // Returns the cached parent when the album has a parent id, which is null if that parent
        // was never cached; an album with no parent id gets the root album.
        if ( cachedAlbums != null && album.parentID != null ) {
            return cachedAlbums.get(album.parentID);
        }

        return this.getRootAlbum();
    }

    // upper class needs recall it after login and getRootAlbum successfully
    @Override
    public boolean enumPhotos(Album album, boolean refresh) {

        // Returns true only when cached photos were replayed or a null album id matched a null
        // entry; starting a network load, replaying only subfolders and invalid input all return
        // false.
        if (this.receiver == null || album == null ) {
            AppLogger.e(TAG, "enumPhotos--->album == null!");
            return false;
        }

        AppLogger.d(TAG, "enumPhotos");

        boolean bFound = false;
        Iterator<String> it;
        // The album counts as already loaded when its id matches an entry, ignoring case.
        synchronized (searchingAlbumThread) {
            it = searchingAlbumThread.iterator();
            while(it.hasNext())
            {
                String albumId = it.next();

                if ( albumId != null ) {
                    if ( albumId.compareToIgnoreCase(album.id) == 0 ) {
                        bFound = true;
                        break;
                    }
                } else if ( album.id == null ) {
                    // A null album id that meets a null entry returns at once without sending the
                    // receiver anything.
                    return true;
                }
            }
        }

        // With refresh set, or for an album never seen before, the children are always listed from
        // the network again.
        if (bFound && !refresh) {

            boolean isExistPhoto = false;
            if (this.cachedAlbums != null)
            {
                // Subfolders are delivered through gotPhoto like photos; since the task passes
                // them to publishProgress, Album must be assignable to Photo.
                synchronized (cachedAlbums) {
                    Set<String> keys = cachedAlbums.keySet();
                    it = keys.iterator();
                    while(it.hasNext()) {
                        String key = it.next();
                        Album subAlbum = cachedAlbums.get(key);
                        if (subAlbum != null && subAlbum.parentID != null ) {
                            // Replay matches parent ids without regard to case, while the task's
                            // publish step uses exact equality.
                            if ( subAlbum.parentID.compareToIgnoreCase(album.id) == 0 ) {

                                if (this.receiver != null && this.receiver.get() != null) {
                                    this.receiver.get().gotPhoto(album, subAlbum);
                                    isExistPhoto = true;
                                }
                            }else {
                                continue;
                            }
                        }
                    }
                }
            }

            // The photo cache is looked up by the exact album id, even though the match above
            // ignored case.
            synchronized (cachedPhotos) {
                if (this.cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
                    // Example: two cached photos under this id produce two gotPhoto calls, then
                    // gotPhoto(album, null) and finishGotAlbum(album) as the end marks, and the
                    // method returns true.
                    Set<String> photos = cachedPhotos.get(album.id).keySet();
                    it = photos.iterator();
                    while(it.hasNext()) {
                        String key = it.next();
                        if (this.receiver != null && this.receiver.get() != null) {
                            this.receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(key));
                        }

                        isExistPhoto = true;
                    }

                    // show progress disappear
                    if (isExistPhoto) {
                        if (this.receiver != null && this.receiver.get() != null) {
                            this.receiver.get().gotPhoto(album, null);
                            this.receiver.get().finishGotAlbum(album);
                        }
                    } else {
                        if (this.receiver != null && this.receiver.get() != null) {
                            // Null album and null photo mark an empty result; this branch is
                            // reached only if cached photos exist but none were iterated, which an
                            // empty map would cause.
                            this.receiver.get().gotPhoto(null, null);
                            this.receiver.get().finishGotAlbum(null);
                        }
                    }

                    return true;
                }
            }

            // With no photo cache for the album, the end marks depend only on subfolders: a folder
            // with three cached subfolders gets three gotPhoto calls, then the album end marks,
            // and false is returned.
            if (!isExistPhoto) {
                if (this.receiver != null && this.receiver.get() != null) {
                    this.receiver.get().gotPhoto(null, null);
                    this.receiver.get().finishGotAlbum(null);
                }
            } else if (this.receiver != null && this.receiver.get() != null) {
                this.receiver.get().gotPhoto(album, null);
                this.receiver.get().finishGotAlbum(album);
            }

        } else {
            // The id is recorded before the task runs, so a later call without refresh replays the
            // caches instead of listing again. The id is removed only when loading fails, so a
            // successful load stays cached for this provider's lifetime.
            synchronized (searchingAlbumThread) {
                if (!searchingAlbumThread.contains(album.id)) {
                    searchingAlbumThread.add(album.id);
                }
            }
            // The receiver gets finishGotAlbum(null) before the listing starts; items arrive later
            // through the task's progress updates.
            if (this.receiver != null && this.receiver.get() != null) {
                this.receiver.get().finishGotAlbum(null);
            }
            EnumPhotosTask task = new EnumPhotosTask(album);
            task.execute(album);
        }

        return false;
    }

    /**
     * Lists one album on a worker thread and reports each folder or photo as a progress update on
     * the UI thread; mAlbum is the same album passed to execute.
     */
    private class EnumPhotosTask extends AsyncTask<Album, Photo, Boolean> {

        private Album mAlbum;

        public EnumPhotosTask(Album album) {
            this.mAlbum = album;
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(mAlbum, values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // False means an error or an album with no folders and no photos; both get only
            // gotPhoto(null, null), with no finishGotAlbum. An empty album keeps its id in the
            // searched list because only exceptions remove it.
            if (!result && receiver != null) {
                if (receiver.get() != null) {
                    receiver.get().gotPhoto(null, null);
                }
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

        @Override
        protected Boolean doInBackground(Album... params) {

            Album album = params[0];
            // A null start token asks for the first page of children.
            String start_token = null;
            boolean bResult = false;

            AppLogger.d(TAG, "enumPhotos--->LoadData");

            try {

                // Download the children nodes page by page.
                try {
                    // Each response's next token feeds the next request, and the loop stops when
                    // it is null: three pages are fetched with tokens null, t1 and t2, and the
                    // third response returns null.
                    do {

                        ListChildrenRequest listRequest = new ListChildrenRequest(album.id);
                        // Temporary links are requested because they become the photo's path and
                        // the base of its resized links.
                        listRequest.setTempLink(true);
                        listRequest.setStartToken(start_token);
                        ListNodesResponse dataObject = sAmazonCloudDriveClient.listChildren(listRequest);
                        start_token = dataObject.getNextToken();

                        // Process the next page of children nodes
                        List<Node> data = dataObject.getData();
                        for (Node item : data) {

                            // The kind check ignores case; any node that is not a folder is read
                            // as a file and must carry content properties.
                            if (item.getKind().equalsIgnoreCase("FOLDER")) {

                                final String nodeId = item.getId();

                                Album subAlbum = new Album();
                                subAlbum.id = nodeId;
                                // Folders have no image of their own, so a fixed name is used as
                                // both path and thumbnail.
                                subAlbum.path = "folder.jpg";
                                subAlbum.thumbPath = subAlbum.path;
                                subAlbum.name = item.getName();
                                subAlbum.from = Source.Amazon;
                                List<String> parents = item.getParents();
                                // Only the first parent is kept; a node with no parents hangs
                                // under the root album, which therefore must not be null while the
                                // task runs.
                                if (parents.size() > 0) {
                                    subAlbum.parentID = parents.get(0);
                                } else {
                                    subAlbum.parentID = mRootAlbum.id;
                                }

                                synchronized (cachedAlbums) {
                                    // A folder listed again keeps its first cached copy, so later
                                    // changes to its name are not picked up.
                                    if (!cachedAlbums.containsKey(subAlbum.id)) {
                                        cachedAlbums.put(subAlbum.id, subAlbum);
                                    }
                                }

                            } else {

                                com.amazon.clouddrive.model.ContentProperties contentProperties = item.getContentProperties();
                                String contentType = contentProperties.getContentType();
                                // Only the three listed types are kept: image/gif starts with the
                                // prefix but fails every equality test, so it is skipped.
                                if (contentType.startsWith("image/")
                                        && (contentType.equalsIgnoreCase("image/png")
                                        || contentType.equalsIgnoreCase("image/jpeg")
                                        || contentType.equalsIgnoreCase("image/jpg"))) {

                                    String extension = contentProperties.getExtension();
                                    final String nodeId = item.getId();

                                    Photo photo = new Photo();
                                    photo.from = Source.Amazon;
                                    photo.id = nodeId;
                                    photo.name = item.getName();
                                    // Width and height come from the image metadata of the content
                                    // properties.
                                    photo.height = contentProperties.getImage().getHeight();
                                    photo.width = contentProperties.getImage().getWidth();
                                    photo.checkSum = contentProperties.getMd5();
                                    // Size is stored as its decimal string.
                                    photo.size = String.valueOf(contentProperties.getSize());
                                    if(item.getCreatedDate() != null)
                                    {
                                        try {
                                            // Parsing uses UTC and ignores any
                                            // text after the seconds. If parsing fails, the
                                            // failure is only reported and photo.timestamp keeps
                                            // its default.
                                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            Date dt = df.parse(item.getCreatedDate());
                                            if(dt != null)
                                            {
                                                photo.timestamp = dt.getTime();
                                            }

                                        }
                                        catch (Exception e)
                                        {
                                            PhotobookLogger.sendExceptionToGA(e);
                                        }

                                    }

                                    // Resized links are built on top of the temporary link, so all
                                    // three paths expire with it.
                                    String tempLink = item.getTempLink();
                                    photo.path = tempLink;
                                    // PNG uses the unchanged link for thumbnail and low
                                    // resolution. Any other accepted type gets a viewBox query;
                                    // for link L the thumbnail is
                                    // L?viewBox=200&application_id=<app id>, and the
                                    // low-resolution path uses 720.
                                    if (contentType.equalsIgnoreCase("image/png")) {
                                        photo.thumbPath = photo.path;
                                        photo.lowResPath = photo.path;
                                    } else {
                                        photo.thumbPath = String.format(Locale.getDefault(),
                                                "%s?viewBox=%d&application_id=%s",
                                                tempLink,
                                                200,
                                                AMAZON_CLOUD_DRIVE_APP_ID);
                                        photo.lowResPath = String.format(Locale.getDefault(),
                                                "%s?viewBox=%d&application_id=%s",
                                                tempLink,
                                                720,
                                                AMAZON_CLOUD_DRIVE_APP_ID);
                                    }

                                    // Photos are filed under the node's first parent id, or the
                                    // root id when it has none, so that enumPhotos and the publish
                                    // step can find them by album id.
                                    String albumKey = mRootAlbum.id;
                                    List<String> parents = item.getParents();
                                    if (parents.size() > 0) {
                                        albumKey = parents.get(0);
                                    } else {
                                        albumKey = mRootAlbum.id;
                                    }

                                    LinkedHashMap<String, Photo> photos;
                                    // put replaces an entry with the same photo id, so listing
                                    // again refreshes the cached copy while keeping its place in
                                    // the order.
                                    synchronized (cachedPhotos) {
                                        if (cachedPhotos.containsKey(albumKey)) {
                                            photos = cachedPhotos.get(albumKey);
                                        } else {
                                            photos = new LinkedHashMap<String, Photo>();
                                            cachedPhotos.put(albumKey, photos);
                                        }

                                        photos.put(photo.id, photo);
                                    }
                                }
                            }
                        }

                    } while(start_token != null);
                } catch (Exception e) {
                    AppLogger.e(TAG, "Caught exception listing node contents.", e);
                    synchronized (searchingAlbumThread) {
                        searchingAlbumThread.remove(album.id);
                    }
                    return false;
                }

                //publish cached photos and albums after load successfully.

                // publish sub albums.
                boolean isExistPhoto = false;
                synchronized (cachedAlbums) {
                    // The listed album itself is cached so that getParentAlbum can resolve it for
                    // its children.
                    if (!cachedAlbums.containsKey(album.id)) {
                        cachedAlbums.put(album.id, album);
                    }

                    // Every cached folder whose parent is this album is published, including ones
                    // found by earlier listings; the match is exact, unlike the case-insensitive
                    // replay.
                    Iterator<Album> albums = cachedAlbums.values().iterator();
                    while(albums.hasNext())
                    {
                        Album subAlbum = albums.next();
                        if (subAlbum.parentID != null ) {
                            if ( subAlbum.parentID.equals(album.id) ) {
                                publishProgress(subAlbum);
                                isExistPhoto = true;
                            }else {
                                continue;
                            }
                        }
                    }
                }

                // publish photos
                if (cachedPhotos.containsKey(album.id))
                {
                    // All cached photos of this album are published, including ones from earlier
                    // listings, and the album is marked as having photos once any exists.
                    Iterator<Photo> photos = cachedPhotos.get(album.id).values().iterator();
                    while(photos.hasNext())
                    {
                        publishProgress(photos.next());
                        if (!mAlbum._hasPhotos) {
                            mAlbum._hasPhotos = true;
                        }

                        isExistPhoto = true;
                    }
                }

                // True when at least one folder or photo was published; an empty folder gives
                // false.
                bResult =  isExistPhoto;

            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions raised while publishing also clear the searched id, so the next call
                // lists again.
                synchronized (searchingAlbumThread) {
                    searchingAlbumThread.remove(album.id);
                }
                return false;
            }

            return bResult;
        }
    }

    @Override
    public void release() {
        // Clears the static root album that other instances share too; callbacks that arrive
        // afterwards find the receiver null and do nothing.
        super.release();
        mRootAlbum = null;
        receiver = null;
        host = null;
    }
    /*****
     ***** implementations BaseGalleryProvider -End
     *****/

    /**
     * This listener is notified when authorization finishes. If
     * authorization was successful, it will retrieve the user profile
     * information from Amazon.
     */
    private class AuthListener implements com.amazon.identity.auth.device.authorization.api.AuthorizationListener {

        /**
         * Called when the authorization process completes successfully.
         *
         * @param response
         *            The authorization response.
         */
        @Override
        public void onSuccess(final Bundle response) {

            // Authorization success first asks for the profile; only the profile callback goes on
            // to fetch the token.
            if (mAuthManager != null) {
                mAuthManager.getProfile(new ProfileListener());
            }
        }

        /**
         * Called when there was an error during the authorization process.
         *
         * @param ae
         *            The AuthError object has some information about why
         *            authorization failed.
         */
        @Override
        public void onError(AuthError ae) {
            AppLogger.e(TAG, "AuthError during authorization", ae);

            // Clears all stored login state and tells the receiver loginFailed.
            updateLogoutState();
        }

        /**
         * Called when the user cancels the authorization process.
         *
         * @param cause
         *            The cancellation details.
         */
        @Override
        public void onCancel(Bundle cause) {
            AppLogger.e(TAG, "User cancelled authorization");

            updateLogoutState();
        }
    }

    /**
     * This listener is notified once the user's profile information is
     * retrieved by Amazon.
     */
    private class ProfileListener implements com.amazon.identity.auth.device.shared.APIListener {

        /**
         * Called when the request for profile information completes
         * successfully.
         *
         * @param response
         *            The Bundle holding the requested profile information.
         */
        @Override
        public void onSuccess(final Bundle response) {
            // A response without a profile bundle is treated as a failed login.
            final Bundle profileBundle = response.getBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val);
            if (null == profileBundle) {
                AppLogger.e(TAG, "Error retrieving profile information.\nPlease log in again");
                updateLogoutState();
            } else {
                final String name = profileBundle.getString(com.amazon.identity.auth.device.authorization.api.AuthzConstants.PROFILE_KEY.NAME.val);
                final String email = profileBundle.getString(com.amazon.identity.auth.device.authorization.api.AuthzConstants.PROFILE_KEY.EMAIL.val);

                // Name and email are only logged; nothing here stores them.
                final String message = String.format("Welcome, %s!\n", name) + String.format("Your email is %s\n", email);
                AppLogger.d(TAG, "Profile Response: " + message);

                updateLoginState();
            }
        }

        /**
         * Called when there was an error during the request for profile
         * information.
         *
         * @param ae
         *            The AuthError object has some information about why
         *            request to Amazon failed.
         */
        @Override
        public void onError(final AuthError ae) {
            AppLogger.e(TAG, "ERROR: Request for profile information failed.\nPlease log out, and then try logging in again.", ae);
            updateLogoutState();
        }
    }

    /**
     * Retrieves the auth token, then stores it together with the Cloud Drive
     * endpoint and notifies the receiver when logged in.
     */
    private void updateLoginState() {
        // Needs a non-null auth manager. An empty token counts as logged out, and the stored flag
        // is written false.
        mAuthManager.getToken(APP_SCOPES, new com.amazon.identity.auth.device.shared.APIListener() {
            @Override
            public void onSuccess(final Bundle response) {
                authzToken = response.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);

                mIsLoggedIn = !TextUtils.isEmpty(authzToken);

                final SharedPreferences.Editor editor = PurpleRainApp.getLastInstance().getSharedPreferences(kCloudDrivePrefName, Context.MODE_PRIVATE).edit();

                // The client and endpoint are set up only while both references are still set;
                // after release the token and flag are still saved, but the receiver is not told
                // anything.
                if( mIsLoggedIn == true && receiver != null && host != null)
                {
                    // An existing client is reused, because the factory only builds one when none
                    // is stored.
                    sAmazonCloudDriveClient = getAmazonCloudDriveClientInstance();
                    // The endpoint lookup can block for several HTTP attempts plus backoff sleeps
                    // before this callback goes on.
                    mEndpoint = updateUrlEndpoint();

                    // When the lookup fails, the previously stored URLs and flag stay in the
                    // preferences.
                    if(mEndpoint != null)
                    {
                        editor.putString(kMetaDataUrl, mEndpoint.metadataUrl);
                        editor.putString(kContentUrl, mEndpoint.contentUrl);
                        editor.putBoolean(kCustomerExists, mEndpoint.customerExists);
                    }

                    if (host != null && host.get() != null) {
                        // loginSuccess is posted to the UI thread because the token callback may
                        // arrive on another thread.
                        host.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (receiver!= null && receiver.get() != null) {
                                    receiver.get().loginSuccess();
                                }
                            }
                        });
                    }
                }

                // Token and flag are written in every success case, so a refresh that returns no
                // token stores an empty token and a false flag.
                editor.putString(kAuthzToken, authzToken);
                editor.putBoolean(kLogFlag, mIsLoggedIn);
                editor.commit();
            }

            @Override
            public void onError(final AuthError ae) {
                AppLogger.e(TAG, "AuthError during updateLoginState", ae);
                updateLogoutState();
            }

        });
    }

    // Update Status while authorization failed
    private void _loginFailed(final AuthError ae) {
        // Called with null when getToken itself throws, so only real auth errors are logged.
        if(ae != null) {
            AppLogger.e(TAG, "AuthError during updateLoginState", ae);
        }

        reset();

        // reset always clears the in-memory flag, so loginFailed is posted whenever the host
        // activity is still reachable.
        if(!mIsLoggedIn) {
            if (host != null && host.get() != null) {
                host.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (receiver != null && receiver.get() != null) {
                            receiver.get().loginFailed();
                        }
                    }
                });
            }
        }
    }

    /**
     * Refreshes the stored token and flag without building the client or the endpoint, and reports
     * only failure; with no auth manager it does nothing.
     */
    public void checkLoginStatus() {
        if(mAuthManager == null)
            return;

        try {
            mAuthManager.getToken(APP_SCOPES, new com.amazon.identity.auth.device.shared.APIListener() {
                @Override
                public void onSuccess(final Bundle response) {
                    authzToken = response.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);

                    mIsLoggedIn = !TextUtils.isEmpty(authzToken);

                    final SharedPreferences.Editor editor = PurpleRainApp.getLastInstance().getSharedPreferences(kCloudDrivePrefName, Context.MODE_PRIVATE).edit();

                    editor.putString(kAuthzToken, authzToken);
                    editor.putBoolean(kLogFlag, mIsLoggedIn);
                    editor.commit();

                    // A successful refresh sends no callback; only an empty token leads to
                    // loginFailed.
                    if(mIsLoggedIn == false && host != null && host.get() != null)
                    {
                        host.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (receiver != null && receiver.get() != null) {
                                    receiver.get().loginFailed();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(final AuthError ae) {
                    _loginFailed(ae);
                }
            });
        } catch( Exception ex) {
            // An exception thrown synchronously by getToken is handled like an auth error and
            // wipes the stored login.
            _loginFailed(null);
        }

    }

    /**
     * The URL endpoint and the auth token are required in order to perform
     * Amazon Cloud Drive REST API.
     */
    @SuppressWarnings("static-access")
    private CDEndPoint updateUrlEndpoint() {

        // With no token, no request is made.
        if (authzToken == null || authzToken.isEmpty()) {
            AppLogger.e(TAG, "updateUrlEndpoint--->authzToken is error!");
            return null;
        }

        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            // mNeedRetry is checked as soon as the request returns, so a retry depends on the
            // error callback having run by then.
            JSONObject jObject = HttpHelper.get_clouddrive(
                    "https://drive.amazonaws.com/drive/v1/account/endpoint",
                    authzToken,
                    new IHttpErrorReciever() {
                        @Override
                        public void OnHttpError(int statusCode, String zipFilePath) {
                            // A 401 starts a fresh authorization and does not set the retry flag,
                            // so this attempt goes on to the null check.
                            if (isTokenInvalid(statusCode)) {
                                return;
                            }

                            // Example: two 503 responses followed by success sleep twice and
                            // return the endpoint on the third attempt; five failures in a row end
                            // the loop and return null.
                            doBackOffAlgorithm();
                            mNeedRetry = true;
                        }
                    });

            if (mNeedRetry) {
                mNeedRetry = false;
                continue;
            }

            // A null response without a retry request ends the lookup at once.
            if (jObject == null) {
                return null;
            }

            try {
                // The CDEndPoint constructor catches JSON errors itself, so a response with
                // missing fields gives an endpoint with default values rather than an exception.
                return
                        new CDEndPoint(jObject);
            } catch (Exception e) {
                e.printStackTrace();

                return
                        null;
            }
        }

        return
                null;
    }

    /**
     * Unlike _loginFailed, loginFailed is sent on the calling thread without posting to the UI
     * thread.
     */
    private void updateLogoutState() {
        this.reset();
        if (receiver != null && receiver.get() != null) {
            receiver.get().loginFailed();
        }
    }

    /**
     * Reads only the stored flag, with no network call, so it can be true while the in-memory
     * login has not been restored yet.
     */
    public static boolean getSignStatus() {
        SharedPreferences sp = PurpleRainApp.getLastInstance().getSharedPreferences(kCloudDrivePrefName, Context.MODE_PRIVATE);
        return sp.getBoolean(kLogFlag, false);
    }

    /**
     * Only acts when the stored flag is set; the stored state is wiped only after the
     * authorization state has been cleared, and an error leaves it unchanged.
     */
    public static void signout()
    {
        if(getSignStatus())
        {
            if(mAuthManager == null)
            {
                try {
                    // The application instance is used because this static method has no activity.
                    mAuthManager = new AmazonAuthorizationManager(PurpleRainApp.getLastInstance(), Bundle.EMPTY);
                }
                catch(IllegalArgumentException ex) {
                    AppLogger.e(TAG, "Unable to Use Amazon Authorization Manager. APIKey is incorrect or does not exist.", ex);
                }

            }

            mAuthManager.clearAuthorizationState(new com.amazon.identity.auth.device.shared.APIListener() {

                @Override
                public void onSuccess(final Bundle response) {
                    reset();
                }

                @Override
                public void onError(AuthError ae) {
                    AppLogger.e(TAG, "Error clearing authorization state.", ae);
                }
            });

        }
    }

    /**
     * Useful when the server returns a HTTP error 5xx or 4xx indicating that
     * the service cannot be reached at this time. The best practice would be
     * to wait for a little period of time before retrying.
     */
    private void doBackOffAlgorithm() {

        // nextInt(400) returns 0 to 399, so each wait lasts 600 to 999 ms.
        long waitTime = random.nextInt(400) + 600;

        // Wait for the backoff period to elapse.
        try {

            AppLogger.d(TAG, "Sleeping for " + waitTime + " ms before retry");
            // Blocks the calling thread; an interrupt ends the wait early and is only printed.
            Thread.sleep(waitTime);

        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }

    /**
     * Token should be refreshed if there was HTTP 401 error which indicates
     * that the token is invalid.
     */
    private boolean isTokenInvalid(int statusCode) {

        // Only 401 counts as an invalid token. It also clears the authorization state and, once
        // that succeeds, resets the stored login and calls getLoginURL, which starts a new
        // authorization because the token is now empty.
        boolean isInvalide = false;
        if (statusCode == 401) {

            AppLogger.e(TAG, "isTokenInvalid--->Token is invalid! Refreshing!");
            isInvalide = true;

            if(mAuthManager == null)
            {
                try {
                    if (mContext == null) {
                        mContext = PurpleRainApp.getLastInstance();
                    }
                    // Falls back to the application context because no activity is at hand here.
                    mAuthManager = new AmazonAuthorizationManager(mContext, Bundle.EMPTY);
                }
                catch(IllegalArgumentException ex)
                {
                    AppLogger.e(TAG, "Unable to Use Amazon Authorization Manager. APIKey is incorrect or does not exist.", ex);
                }
            }

            mAuthManager.clearAuthorizationState(new com.amazon.identity.auth.device.shared.APIListener() {
                @Override
                public void onSuccess(final Bundle response) {
                    reset();
                    getLoginURL();
                }

                @Override
                public void onError(AuthError ae) {
                    AppLogger.e(TAG, "Error clearing authorization state.", ae);
                }
            });

        } else {
            isInvalide = false;
        }

        return isInvalide;
    }

    /**
     * Create an instance of the Amazon Cloud Drive Android SDK client
     * singleton object.
     */
    public static synchronized com.amazon.clouddrive.AmazonCloudDriveClient getAmazonCloudDriveClientInstance() {

        // Built once and kept until reset sets it to null; the connection factory keeps the auth
        // manager current at build time, so a later replacement of the static manager does not
        // reach an existing client.
        if (sAmazonCloudDriveClient == null) {

            com.amazon.clouddrive.configuration.AccountConfiguration amazonWebServiceSdkClientConfig = new com.amazon.clouddrive.configuration.AccountConfiguration(
                    new LoginWithAmazonAuthenticatedURLConnectionFactory(mAuthManager, CloudDriveGalleryProvider.APP_SCOPES));

            com.amazon.clouddrive.configuration.ClientConfiguration drive_config = new com.amazon.clouddrive.configuration.ClientConfiguration(
                    "FreePrints_PhotoBook/"+ HttpHelper.getVersionName());
            // The SDK retries a failed request up to 3 times and waits 30 000 ms for a read.
            drive_config.setMaxErrorRetry(3);
            drive_config.setReadTimeOutMillis(1000 * 30);

            sAmazonCloudDriveClient = new com.amazon.clouddrive.AmazonCloudDriveClient(
                    amazonWebServiceSdkClientConfig, drive_config);

        }

        return sAmazonCloudDriveClient;
    }

    /**
     * Clears in-memory login state and overwrites all five stored keys; commit writes
     * synchronously. The album caches and searched ids belong to instances and are left as they
     * are, so enumPhotos may still replay earlier results.
     */
    public static synchronized void reset()
    {
        mIsLoggedIn = false;
        authzToken = "";
        mRootAlbum = null;

        // cleanup web shared preference.
        SharedPreferences sp = PurpleRainApp.getLastInstance().getSharedPreferences(kCloudDrivePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(kMetaDataUrl, "");
        editor.putString(kContentUrl, "");
        editor.putBoolean(kCustomerExists, false);
        editor.putString(kAuthzToken, "");
        editor.putBoolean(kLogFlag, false);
        editor.commit();

        // set sAmazonCloudDriveClient to null
        sAmazonCloudDriveClient = null;
    }

    /**
     * Holds the account's metadata and content URLs and whether a customer exists, as read from
     * the endpoint response or from preferences.
     */
    class CDEndPoint {

        public String metadataUrl;
        public String contentUrl;
        public boolean customerExists = false;

        public CDEndPoint() {
        }

        /**
         * Fields are read in order and the first missing one stops the rest: with no
         * customerExists key, neither URL is set and all three keep their defaults.
         */
        public CDEndPoint(JSONObject jObject) {

            if (jObject != null) {

                try {

                    this.customerExists = jObject.getBoolean("customerExists");
                    this.metadataUrl = jObject.getString("metadataUrl");
                    this.contentUrl = jObject.getString("contentUrl");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Only doInBackground does work; the other overrides just call the superclass, and the result
     * is not used.
     */
    private class GetRootAlbumTask extends AsyncTask<Void, Void, Album> {

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Album result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Album doInBackground(Void... params) {

            // Get the root node
            try {

                ListNodesRequest rootNodeRequest = new ListNodesRequest();
                // The filter asks for the single node marked as the drive root.
                rootNodeRequest.setFilters("isRoot:true");
                List<Node> rootNodeList = sAmazonCloudDriveClient.listNodes(rootNodeRequest).getData();
                // When no root is returned the placeholder keeps its source-title id, and
                // getRootAlbum keeps returning it until release or reset.
                if (rootNodeList.isEmpty()) {
                    return null;
                }

                Node rootNode = rootNodeList.get(0);
                // The shared album object is updated in place, so the id returned earlier by
                // getRootAlbum changes after the fact.
                mRootAlbum.id = rootNode.getId();
                mRootAlbum.name = mRootAlbum.id;
                AppLogger.d(TAG, "getRootAlbum--->id = " + mRootAlbum.id);

            } catch (Exception e) {
                // A failure is only logged; the placeholder id stays and the album is still
                // returned.
                AppLogger.e(TAG, "Caught exception while getting root node.", e);
            }

            return mRootAlbum;
        }
    }
}
