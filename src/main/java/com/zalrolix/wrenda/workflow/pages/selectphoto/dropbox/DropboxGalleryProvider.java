/*
 * Lists the signed-in user's Dropbox for the photo picker and reports what it finds to a receiver
 * held only weakly. enumPhotos lists a folder on an AsyncTask and follows the cursor until no
 * entries remain. Back on the main thread it turns folders into sub-albums, kept in cachedAlbums
 * so getParentAlbum can walk back up, and image files into photos. Each photo waits for a
 * temporary link fetched on DropboxThumbnailCacher's single worker. The folder's end markers are
 * queued on that same worker after the photo lookups, so they reach the receiver after any photo
 * that got its link. DropboxClientFactory rebuilds its client whenever the token saved in the
 * preferences changes.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The user's Dropbox: folders as albums with the JPEG and PNG files in them, or, while
 * S_LISTALLPHOTOS is set, every such file of the whole Dropbox as one list. Sign-in goes through
 * the Dropbox app; its token is kept in the preferences until signout.
 */
public class DropboxGalleryProvider extends BaseGalleryProvider {
    /**
     * Passed to the Dropbox app as the app key when the sign-in starts.
     */
    private static final String APP_KEY = "dropbox_app_key";
    /**
     * Preference key of the saved token; an absent or empty value counts as signed out in
     * getSignStatus.
     */
    private static final String KEY_TOKEN = "dropbox_access_token";
    /**
     * A photo's path is its Dropbox path behind this prefix; the upload swaps it for a temporary
     * link to the file.
     */
    private static final String LINK_PREFIX = "https://db.tt";

    /**
     * Set to 1 when the upload screen finds the sign-in unfinished.
     */
    public static int STARTAUTH = 0;
    /**
     * Set while the Dropbox app's sign-in runs.
     */
    public static boolean isLogining = false;
    /**
     * While true, enumPhotos lists recursively, skips folders and reports files as
     * Source.DropboxListAll; a listing reads it once at its start, so changing it later does not
     * affect that listing.
     */
    public static boolean S_LISTALLPHOTOS = false;
    /**
     * Its checks read the token the Dropbox library holds after the sign-in, not the token saved
     * in the preferences.
     */
    public static DropboxSession mApi = new DropboxSession();
    /**
     * Cleared by signout; only setLoggedIn sets it.
     */
    private static boolean sLoggedIn = false;

    /**
     * Needed to start the sign-in.
     */
    public Context mContext;
    /**
     * Weak, so a pending listing does not keep the screen alive; every callback checks it for null
     * before reporting.
     */
    private final WeakReference<IGalleryReceiver> receiver;
    /**
     * Sub-albums keyed by their lower-case Dropbox path, filled as folders are listed;
     * getParentAlbum looks parents up here.
     */
    private final HashMap<String, Album> cachedAlbums = new HashMap<>();
    /**
     * Work finished on background threads is posted through this to the main thread, where the
     * receiver is called.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Album mRootAlbum;

    /**
     * The Dropbox client of the saved token.
     */
    public static class DropboxClientFactory {
        private static DbxClientV2 sClient;
        private static String sToken;

        /**
         * Reads the token on each call and builds a new client when none exists or the token
         * differs from the one the client was built with, e.g. after signout and a new sign-in;
         * synchronized so two threads cannot build it at once.
         */
        public static synchronized DbxClientV2 getClient() {
            String token = readToken();
            if (sClient == null || !token.equals(sToken)) {
                sClient = new DbxClientV2(DbxRequestConfig.newBuilder("PhotoBook/" + HttpHelper.getVersionName()).build(), token);
                sToken = token;
            }
            return sClient;
        }
    }

    /**
     * The sign-in through the Dropbox app, as a screen checks it when it comes back from there.
     */
    public static class DropboxSession {
        public DropboxSession getSession() {
            return this;
        }

        /**
         * True once the Dropbox library holds a token from the sign-in, whether or not it has been
         * saved yet.
         */
        public boolean authenticationSuccessful() {
            return !TextUtils.isEmpty(Auth.getOAuth2Token());
        }

        /**
         * An empty token is ignored by saveToken, so an earlier saved token stays.
         */
        public void finishAuthentication() {
            saveToken(Auth.getOAuth2Token());
        }
    }

    public DropboxGalleryProvider(IGalleryReceiver receiver) {
        this.receiver = new WeakReference<>(receiver);
    }

    /**
     * Gives an empty string, not null, when nothing is saved, so callers can call equals on the
     * result.
     */
    private static String readToken() {
        return PreferenceStore.instance().getString(KEY_TOKEN, "");
    }

    private static void saveToken(String token) {
        // An empty token from an unfinished sign-in leaves the saved token as it was.
        if (!TextUtils.isEmpty(token)) {
            PreferenceStore.instance().putString(KEY_TOKEN, token);
        }
    }

    public static boolean getSignStatus() {
        return !TextUtils.isEmpty(readToken());
    }

    public static void signout() {
        // Only the saved token is removed; DropboxClientFactory builds a new client on its next
        // use because the token no longer matches.
        PreferenceStore.instance().remove(KEY_TOKEN);
        sLoggedIn = false;
    }

    /**
     * Whether the grid was already loaded after the sign-in.
     */
    public static boolean GetLoggedIn() {
        return sLoggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        sLoggedIn = loggedIn;
    }

    /**
     * Keeps the token that the Dropbox app's sign-in left.
     */
    public void storeKeys() {
        saveToken(Auth.getOAuth2Token());
        // Clears the flag that getLoginURL set.
        isLogining = false;
    }

    @Override
    public boolean didLogin() {
        return getSignStatus();
    }

    /**
     * Starts the sign-in in the Dropbox app; there is no page to load, so it returns null.
     */
    @Override
    public String getLoginURL() {
        // Without a context nothing starts and isLogining keeps its value.
        if (mContext != null) {
            isLogining = true;
            Auth.startOAuth2Authentication(mContext, APP_KEY);
        }
        return null;
    }

    /**
     * No web page takes part in this sign-in, so there is nothing to watch for.
     */
    @Override
    public void pageFinished(String url) {
    }

    @Override
    public Album getRootAlbum() {
        // Built once per provider; its empty id makes a listing start at the top of the Dropbox.
        if (mRootAlbum == null) {
            mRootAlbum = new Album();
            mRootAlbum.from = Source.Dropbox;
            mRootAlbum.id = "";
            mRootAlbum.path = "";
            mRootAlbum.name = "/";
        }
        return mRootAlbum;
    }

    /**
     * The root for a folder whose parent is not known.
     */
    public Album getParentAlbum(Album album) {
        // Example: a folder listed inside "/trips" has parentID "/trips", and the album for
        // "/trips" is found only if "/trips" was itself listed as a sub-album; top-level folders
        // have parentID "", which finds nothing, so the root is returned.
        Album parent = album.parentID == null ? null : cachedAlbums.get(album.parentID);
        return parent != null ? parent : getRootAlbum();
    }

    @Override
    public boolean enumAlbums() {
        // The albums are just the root folder's listing, so it goes through enumPhotos.
        return enumPhotos(getRootAlbum(), false);
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    /**
     * Lists the folder in the background. Sub-folders are reported at once; each photo is
     * reported once the link of its image is known, and the end markers after the last photo.
     * A listing that fails is reported as an error instead.
     */
    @Override
    public boolean enumPhotos(final Album album, boolean refresh) {
        // Copied before the task starts, so the background listing and the reporting use the same
        // mode.
        final boolean listAll = S_LISTALLPHOTOS;
        new AsyncTask<Void, Void, List<Metadata>>() {
            @Override
            protected List<Metadata> doInBackground(Void... params) {
                List<Metadata> entries = new ArrayList<>();
                try {
                    DbxClientV2 client = DropboxClientFactory.getClient();
                    // With listAll the listing recurses through every folder below album.id;
                    // otherwise only the folder's own entries come back.
                    ListFolderResult result = client.files().listFolderBuilder(album.id).withRecursive(listAll).start();
                    entries.addAll(result.getEntries());
                    // The service returns entries in pages; each cursor fetches the next one, and
                    // all pages are collected before anything is reported.
                    while (result.getHasMore()) {
                        result = client.files().listFolderContinue(result.getCursor());
                        entries.addAll(result.getEntries());
                    }
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                    // Null marks the failure for onPostExecute; entries already fetched are
                    // dropped.
                    return null;
                }
                return entries;
            }

            @Override
            protected void onPostExecute(List<Metadata> entries) {
                // Only processError is sent; neither the end markers nor finishGotAlbum follow a
                // failed listing.
                if (entries == null) {
                    if (receiver.get() != null) {
                        receiver.get().processError();
                    }
                    return;
                }
                int photoCount = 0, folderCount = 0;
                for (Metadata entry : entries) {
                    if (entry instanceof FolderMetadata && !listAll) {
                        Album subAlbum = new Album();
                        subAlbum.from = Source.Dropbox;
                        // The lower-case path is both the id used to list this folder later and
                        // its key in cachedAlbums.
                        subAlbum.id = entry.getPathLower();
                        subAlbum.name = entry.getName();
                        // Folders get a fixed placeholder image name as path and thumbnail.
                        subAlbum.path = "folder.jpg";
                        subAlbum.thumbPath = subAlbum.path;
                        subAlbum.parentID = album.id;
                        folderCount++;
                        cachedAlbums.put(subAlbum.id, subAlbum);
                        if (receiver.get() != null) {
                            receiver.get().gotPhoto(album, subAlbum);
                        }
                    } else if (entry instanceof FileMetadata && isImage(entry.getName())) {
                        // Only names ending in .jpg, .jpeg or .png, in any case, count; other
                        // files are neither reported nor counted.
                        photoCount++;
                        reportPhoto(album, (FileMetadata) entry, listAll ? Source.DropboxListAll : Source.Dropbox);
                    }
                }
                // The count is taken before the links arrive, so a photo whose link lookup fails
                // is still counted.
                album._hasPhotos = photoCount > 0;
                album.count = photoCount;
                // An album with neither photos nor folders also gets the (null, null) marker after
                // its end marker.
                final boolean empty = photoCount == 0 && folderCount == 0;
                // Queued on the single worker after every photo task added above, so it runs after
                // those lookups. The trailing slash keeps this key apart from every file's key,
                // because AddTask cancels a waiting task with the same key.
                DropboxThumbnailCacher.sharedController().AddTask(DropboxThumbnailCacher.SCHEME + album.id + "/", new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                IGalleryReceiver r = receiver.get();
                                if (r != null) {
                                    r.gotPhoto(album, null);
                                    if (empty) {
                                        r.gotPhoto(null, null);
                                    }
                                    r.finishGotAlbum(album);
                                }
                            }
                        });
                    }
                });
            }
        }.execute();
        // Results arrive through the receiver; the return value is always false.
        return false;
    }

    private void reportPhoto(final Album album, final FileMetadata file, Source from) {
        final Photo photo = new Photo();
        photo.from = from;
        photo.id = file.getId();
        photo.name = file.getName();
        // Example: "/trips/a.jpg" becomes LINK_PREFIX followed by "/trips/a.jpg", so the Dropbox
        // path comes back by removing the prefix.
        photo.path = LINK_PREFIX + file.getPathLower();
        photo.size = String.valueOf(file.getSize());
        // Client-modified time serves as the photo's time and server-modified time as its change
        // stamp, both in milliseconds since 1970.
        photo.timestamp = file.getClientModified().getTime();
        photo.latestmodifieditemstamp = file.getServerModified().getTime();
        // Keyed by the file's path, so listing the same file again while its lookup still waits
        // replaces the waiting task.
        DropboxThumbnailCacher.sharedController().AddTask(DropboxThumbnailCacher.SCHEME + file.getPathLower(), new Runnable() {
            @Override
            public void run() {
                try {
                    // The temporary link is fetched on the cacher's worker and serves as both the
                    // low-resolution image and the thumbnail.
                    photo.lowResPath = DropboxClientFactory.getClient().files().getTemporaryLink(file.getPathLower()).getLink();
                    photo.thumbPath = photo.lowResPath;
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                    // A photo whose link lookup fails is logged and never reported to the
                    // receiver.
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (receiver.get() != null) {
                            receiver.get().gotPhoto(album, photo);
                        }
                    }
                });
            }
        });
    }

    private static boolean isImage(String name) {
        // Locale.US keeps the lower-casing independent of the device language, e.g. a Turkish
        // locale would turn "I" into a dotless i.
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }
}
