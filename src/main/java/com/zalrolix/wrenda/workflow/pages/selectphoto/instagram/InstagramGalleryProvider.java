/*
 * Reads the signed-in user's Instagram media for the photo picker and reports it as a single album
 * to a receiver held weakly. The login page in a web view ends at cRedirectURL with the token in
 * the fragment. pageFinished saves that token, clears the expired flag, hands the token to the
 * backend and tells the receiver. enumPhotos reads every page through loadAllPhotos on an
 * AsyncTask, following each page's next_url. On the main thread it then either asks for a new
 * login, if the token was refused, or reports each photo, the end markers and finishGotAlbum.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.instagram;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The user's own Instagram media, as one album. The access token comes from the login page's
 * redirect (saveToken) and is kept in the preferences until signout.
 */
public class InstagramGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = "InstagramGalleryProvider";

    /**
     * Sent as the client id in the login URL.
     */
    public static final String cAppID = "instagram_client_id";
    /**
     * pageFinished matches finished pages against this prefix to catch the end of the login.
     */
    public static final String cRedirectURL = "https://localhost/instagram_redirect";
    /**
     * Arguments: the client id and the redirect URL. The token comes back in the redirect's
     * fragment, as "#access_token=...".
     */
    public static final String cLoginURLFormat = "https://api.instagram.com/oauth/authorize/?client_id=%s&redirect_uri=%s&response_type=token";
    /**
     * Arguments: the page size and the access token. Not final, so that a stand-in service's
     * address can be put in its place.
     */
    public static String cQueryFormat = "https://api.instagram.com/v1/users/self/media/recent/?count=%d&access_token=%s";

    private static final String KEY_TOKEN = "instagram_access_token";
    /**
     * Set when the service refuses the token and cleared by a new login; while it is set
     * getSignStatus reports signed out, even though the token stays saved.
     */
    private static final String KEY_TOKEN_EXPIRED = "instagram_token_expired";
    /**
     * Media asked for per page; because the reading follows next_url to the end, this only sets
     * how many requests it takes, e.g. 100 items at 33 per page take four requests.
     */
    private static final int PAGE_SIZE = 33;

    private final WeakReference<IGalleryReceiver> receiver;
    private Album mRootAlbum;

    public InstagramGalleryProvider(IGalleryReceiver receiver) {
        this.receiver = new WeakReference<>(receiver);
    }

    /**
     * Stores the token as given, even an empty one, and leaves the expired flag alone.
     */
    public static void saveToken(String token) {
        PreferenceStore.instance().putString(KEY_TOKEN, token);
    }

    /**
     * Empty when the user has not logged in.
     */
    public static String readToken() {
        return PreferenceStore.instance().getString(KEY_TOKEN, "");
    }

    public static boolean hasLoggedIn() {
        return !TextUtils.isEmpty(readToken());
    }

    public static boolean isTokenExpired() {
        return PreferenceStore.instance().getBoolean(KEY_TOKEN_EXPIRED, false);
    }

    public static void setTokenExpired(boolean expired) {
        PreferenceStore.instance().putBoolean(KEY_TOKEN_EXPIRED, expired);
    }

    public static boolean getSignStatus() {
        // A saved token that the service refused counts as signed out.
        return hasLoggedIn() && !isTokenExpired();
    }

    public static void signout() {
        // Removes only the token; the expired flag keeps its value until a new login clears it.
        PreferenceStore.instance().remove(KEY_TOKEN);
    }

    /**
     * Hands the token to the backend for the signed-in account; the outcome is only logged.
     */
    public static void registerTokenForInstagram() {
        // Needs both a signed-in app account and a saved token; otherwise nothing is sent.
        if (!Account.hasLogin() || !hasLoggedIn()) {
            return;
        }
        // Differs from registerTokenForInstagramAndGenerateBook only in the false flag and in
        // logging the outcome instead of calling back a caller.
        PhotoBookAPI.getsInstance().registerSocialToken("instagram", readToken(), false, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                AppLogger.debug("registerTokenForInstagram", "Success!");
            }

            @Override
            public void onFailed(JSONObject json) {
                AppLogger.debug("registerTokenForInstagram", "Failed!");
            }
        });
    }

    /**
     * Like registerTokenForInstagram, and asks the backend to make a book from the photos now.
     */
    public static void registerTokenForInstagramAndGenerateBook(PhotoBookAPI.APICallBack callBack) {
        // Unlike registerTokenForInstagram, this does not check for a signed-in app account;
        // without a token it returns and the callback is never called.
        if (!hasLoggedIn()) {
            return;
        }
        PhotoBookAPI.getsInstance().registerSocialToken("instagram", readToken(), true, callBack);
    }

    /**
     * Reads every page of the user's media. A token the service refuses is marked expired and
     * ends the reading.
     */
    public static ArrayList<Photo> loadAllPhotos() {
        ArrayList<Photo> photos = new ArrayList<>();
        // The token is read once, for the first page; later pages come from each response's
        // next_url.
        String url = String.format(cQueryFormat, PAGE_SIZE, readToken());
        while (!TextUtils.isEmpty(url)) {
            // A null answer ends the reading and keeps the photos from earlier pages.
            JSONObject json = HttpHelper.getContainsError(url);
            if (json == null) {
                break;
            }
            JSONObject meta = json.optJSONObject("meta");
            // Example: a page whose meta has error_type "OAuthAccessTokenException", in any case,
            // sets the expired flag; photos from earlier pages are still returned, but enumPhotos
            // then asks for a new login instead of reporting them.
            if (meta != null && "OAuthAccessTokenException".equalsIgnoreCase(meta.optString("error_type"))) {
                setTokenExpired(true);
                break;
            }
            JSONArray data = json.optJSONArray("data");
            // A missing data array adds nothing, but the reading still goes on to the next page.
            for (int i = 0; data != null && i < data.length(); i++) {
                Photo photo = parsePhoto(data.optJSONObject(i));
                if (photo != null) {
                    photos.add(photo);
                }
            }
            JSONObject pagination = json.optJSONObject("pagination");
            // A missing pagination object or next_url gives null, and an empty string also ends
            // the loop.
            url = pagination == null ? null : pagination.optString("next_url", null);
        }
        return photos;
    }

    /**
     * Null for an entry that is not an image.
     */
    private static Photo parsePhoto(JSONObject entry) {
        // An entry without a type counts as an image because the default is "image"; other types
        // are skipped.
        if (entry == null || !"image".equals(entry.optString("type", "image"))) {
            return null;
        }
        JSONObject images = entry.optJSONObject("images");
        if (images == null) {
            return null;
        }
        JSONObject standard = images.optJSONObject("standard_resolution");
        JSONObject low = images.optJSONObject("low_resolution");
        JSONObject thumbnail = images.optJSONObject("thumbnail");
        Photo photo = new Photo();
        photo.from = Source.Instagram;
        photo.id = entry.optString("id");
        // Without standard_resolution, path, width and height keep the Photo defaults.
        if (standard != null) {
            photo.path = standard.optString("url");
            photo.width = standard.optInt("width");
            photo.height = standard.optInt("height");
        }
        // Each smaller size falls back to the next larger one: a missing low_resolution reuses
        // path, and a missing thumbnail reuses the low-resolution URL.
        photo.pathFallBack = low != null ? low.optString("url") : photo.path;
        photo.lowResPath = photo.pathFallBack;
        photo.thumbPath = thumbnail != null ? thumbnail.optString("url") : photo.lowResPath;
        // created_time is in seconds since 1970.
        photo.timestamp = entry.optLong("created_time") * 1000L;
        // No change time is read, so the creation time serves as both stamps.
        photo.latestmodifieditemstamp = photo.timestamp;
        JSONObject likes = entry.optJSONObject("likes");
        // Missing likes, caption or location give 0 or null.
        photo.likesCount = likes == null ? 0 : likes.optInt("count");
        JSONObject caption = entry.optJSONObject("caption");
        photo.comment = caption == null ? null : caption.optString("text");
        JSONObject location = entry.optJSONObject("location");
        photo.location = location == null ? null : location.optString("name");
        return photo;
    }

    @Override
    public boolean didLogin() {
        return getSignStatus();
    }

    @Override
    public String getLoginURL() {
        return String.format(cLoginURLFormat, cAppID, cRedirectURL);
    }

    @Override
    public void pageFinished(String url) {
        // Everything after "#access_token=" is taken as the token, e.g. cRedirectURL +
        // "#access_token=abc" saves "abc".
        if (url.startsWith(cRedirectURL + "#access_token=")) {
            saveToken(url.substring((cRedirectURL + "#access_token=").length()));
            // A new token clears an earlier refusal, so getSignStatus reports signed in again.
            setTokenExpired(false);
            registerTokenForInstagram();
            if (receiver.get() != null) {
                receiver.get().loginSuccess();
            }
        } else if (url.startsWith(cRedirectURL) && url.contains("error")) {
            // A redirect carrying "error" reports failure; any other page, such as the login form,
            // reports nothing.
            if (receiver.get() != null) {
                receiver.get().loginFailed();
            }
        }
    }

    @Override
    public Album getRootAlbum() {
        if (mRootAlbum == null) {
            mRootAlbum = new Album();
            mRootAlbum.from = Source.Instagram;
            // Both id and name are the source's title; the service has no album id for it.
            mRootAlbum.id = Source.Instagram.getTitle();
            mRootAlbum.name = Source.Instagram.getTitle();
        }
        return mRootAlbum;
    }

    /**
     * Instagram has one album: it is reported, then its photos are loaded.
     */
    @Override
    public boolean enumAlbums() {
        // gotAlbum comes before loading starts, so the receiver sees the album before its photos.
        Album album = getRootAlbum();
        if (receiver.get() != null) {
            receiver.get().gotAlbum(album);
        }
        return enumPhotos(album, false);
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public boolean enumPhotos(final Album album, boolean refresh) {
        new AsyncTask<Void, Void, ArrayList<Photo>>() {
            @Override
            protected ArrayList<Photo> doInBackground(Void... params) {
                return loadAllPhotos();
            }

            @Override
            protected void onPostExecute(ArrayList<Photo> photos) {
                IGalleryReceiver r = receiver.get();
                if (r == null) {
                    return;
                }
                // A refusal seen during loadAllPhotos outweighs any photos it read: they are
                // dropped and only relogin is sent.
                if (isTokenExpired()) {
                    r.relogin();
                    return;
                }
                // An empty result still produces the album end marker, then the (null, null)
                // marker, then finishGotAlbum.
                album._hasPhotos = !photos.isEmpty();
                album.count = photos.size();
                for (Photo photo : photos) {
                    r.gotPhoto(album, photo);
                }
                r.gotPhoto(album, null);
                if (photos.isEmpty()) {
                    r.gotPhoto(null, null);
                }
                r.finishGotAlbum(album);
            }
        }.execute();
        return false;
    }
}
