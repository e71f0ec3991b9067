/*
 * Lists the user's Snapfish albums and their photos for the photo picker, and the root album
 * "root" stands for the album list itself. The OAuth page in a web view ends at REDIRECT_URL,
 * where pageFinished cuts the token out of the URL and saves it. enumAlbums and enumPhotos each
 * fetch one JSON document on an AsyncTask through request, which sends the saved token. A 401
 * answer signs the user out and asks the receiver, on the main thread, to log in again. Results go
 * on the main thread to a receiver held weakly, with the end markers after the last item.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.snapfish;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.selectphoto.clouddrive.IHttpErrorReciever;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's Snapfish albums, one level below the root album "root", and their photos. Sign-in
 * is an OAuth page in the web view; its redirect carries the access token, kept in the
 * preferences until signout. A refused token signs the user out and asks for a new sign-in.
 */
public class SnapFishGalleryProvider extends BaseGalleryProvider {
    private static final String API_BASE = "https://openapi.snapfish.com/v1/";
    private static final String CLIENT_ID = "snapfish_client_id";
    private static final String REDIRECT_URL = "https://localhost/snapfish_redirect";
    private static final String LOGIN_URL_FORMAT = "https://openapi.snapfish.com/oauth/authorize?client_id=%s&redirect_uri=%s&response_type=token";
    private static final String KEY_TOKEN = "snapfish_access_token";
    /**
     * Id of the root album; enumPhotos with this id lists albums instead of photos, and every
     * album's parentID is set to it.
     */
    private static final String ROOT_ID = "root";

    private final WeakReference<IGalleryReceiver> receiver;
    private final HashMap<String, Album> cachedAlbums = new HashMap<>();
    private Album mRootAlbum;

    public SnapFishGalleryProvider(IGalleryReceiver receiver) {
        this.receiver = new WeakReference<>(receiver);
    }

    private static String readToken() {
        // Empty when signed out; request sends whatever this returns.
        return PreferenceStore.instance().getString(KEY_TOKEN, "");
    }

    public static boolean getSignStatus() {
        return !TextUtils.isEmpty(readToken());
    }

    public static void signout() {
        PreferenceStore.instance().remove(KEY_TOKEN);
    }

    @Override
    public boolean didLogin() {
        return getSignStatus();
    }

    @Override
    public String getLoginURL() {
        return String.format(LOGIN_URL_FORMAT, CLIENT_ID, REDIRECT_URL);
    }

    @Override
    public void pageFinished(String url) {
        // Only the redirect matters; the pages of the login form itself are ignored.
        if (!url.startsWith(REDIRECT_URL)) {
            return;
        }
        // The token is looked for anywhere in the URL, in the fragment or the query.
        int tokenStart = url.indexOf("access_token=");
        IGalleryReceiver r = receiver.get();
        if (tokenStart >= 0) {
            String token = url.substring(tokenStart + "access_token=".length());
            // Example: "...#access_token=abc&expires_in=3600" saves "abc"; without an "&" the rest
            // of the URL is the token.
            int tokenEnd = token.indexOf('&');
            PreferenceStore.instance().putString(KEY_TOKEN, tokenEnd >= 0 ? token.substring(0, tokenEnd) : token);
            if (r != null) {
                r.loginSuccess();
            }
        } else if (r != null) {
            // A redirect without a token counts as a failed login.
            r.loginFailed();
        }
    }

    @Override
    public Album getRootAlbum() {
        if (mRootAlbum == null) {
            mRootAlbum = new Album();
            mRootAlbum.from = Source.SnapFish;
            mRootAlbum.id = ROOT_ID;
            mRootAlbum.name = ROOT_ID;
        }
        return mRootAlbum;
    }

    /**
     * Every album hangs below the root.
     */
    public Album getParentAlbum(Album album) {
        return getRootAlbum();
    }

    /**
     * Lists the albums in the background and reports each, then the end of the list.
     */
    @Override
    public boolean enumAlbums() {
        new AsyncTask<Void, Void, List<Album>>() {
            @Override
            protected List<Album> doInBackground(Void... params) {
                List<Album> albums = new ArrayList<>();
                // A failed request gives null and so an empty list, which is reported the same as
                // having no albums.
                JSONObject json = request(API_BASE + "albums");
                JSONArray entities = json == null ? null : json.optJSONArray("albums");
                for (int i = 0; entities != null && i < entities.length(); i++) {
                    JSONObject entry = entities.optJSONObject(i);
                    Album album = new Album();
                    album.from = Source.SnapFish;
                    // Missing fields become "" or 0 through optString and optInt.
                    album.id = entry.optString("id");
                    album.name = entry.optString("name");
                    album.count = entry.optInt("photoCount");
                    album.thumbPath = entry.optString("coverUrl");
                    // The cover image serves as both path and thumbnail.
                    album.path = album.thumbPath;
                    album.parentID = ROOT_ID;
                    albums.add(album);
                }
                return albums;
            }

            @Override
            protected void onPostExecute(List<Album> albums) {
                IGalleryReceiver r = receiver.get();
                for (Album album : albums) {
                    // Keyed by id, so an album listed twice keeps only its latest copy.
                    cachedAlbums.put(album.id, album);
                    if (r != null) {
                        r.gotAlbum(album);
                    }
                }
                if (r != null) {
                    // A null album marks the end of the list; finishGotAlbum gets null because no
                    // single album was loaded.
                    r.gotAlbum(null);
                    r.finishGotAlbum(null);
                }
            }
        }.execute();
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public boolean enumPhotos(final Album album, boolean refresh) {
        // The root has no photos of its own; opening it lists the albums again.
        if (ROOT_ID.equals(album.id)) {
            return enumAlbums();
        }
        new AsyncTask<Void, Void, List<Photo>>() {
            @Override
            protected List<Photo> doInBackground(Void... params) {
                List<Photo> photos = new ArrayList<>();
                // One request per album; no further pages are asked for.
                JSONObject json = request(API_BASE + "albums/" + album.id + "/photos");
                JSONArray entities = json == null ? null : json.optJSONArray("photos");
                for (int i = 0; entities != null && i < entities.length(); i++) {
                    JSONObject entry = entities.optJSONObject(i);
                    Photo photo = new Photo();
                    photo.from = Source.SnapFish;
                    photo.id = entry.optString("id");
                    photo.name = entry.optString("name");
                    photo.path = entry.optString("url");
                    // Missing sizes fall back upward: no previewUrl uses url, and no thumbnailUrl
                    // uses the preview.
                    photo.lowResPath = entry.optString("previewUrl", photo.path);
                    photo.thumbPath = entry.optString("thumbnailUrl", photo.lowResPath);
                    photo.width = entry.optInt("width");
                    photo.height = entry.optInt("height");
                    // createdTime is in milliseconds since 1970.
                    photo.timestamp = entry.optLong("createdTime");
                    photos.add(photo);
                }
                return photos;
            }

            @Override
            protected void onPostExecute(List<Photo> photos) {
                IGalleryReceiver r = receiver.get();
                if (r == null) {
                    return;
                }
                // Only _hasPhotos is updated here; the album's count stays the one the album
                // listing gave.
                album._hasPhotos = !photos.isEmpty();
                for (Photo photo : photos) {
                    r.gotPhoto(album, photo);
                }
                // End marker first, then (null, null) when the album was empty, then
                // finishGotAlbum.
                r.gotPhoto(album, null);
                if (photos.isEmpty()) {
                    r.gotPhoto(null, null);
                }
                r.finishGotAlbum(album);
            }
        }.execute();
        return false;
    }

    private JSONObject request(String url) {
        return HttpHelper.get_snapfish(url, readToken(), new IHttpErrorReciever() {
            @Override
            public void OnHttpError(int statusCode, String message) {
                // Other status codes are not acted on here.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Removing the token makes didLogin false, so later checks also ask for a
                    // sign-in.
                    signout();
                    // The sign-in page is shown again on the main thread, not on this worker.
                    PurpleRainApp.getLastInstance().postInMainQuery(() -> {
                        IGalleryReceiver r = receiver.get();
                        if (r != null) {
                            r.relogin();
                        }
                    });
                }
            }
        });
    }
}
