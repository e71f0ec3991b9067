/*
 * Connects the photo picker to a Flickr account: it runs the OAuth login in a WebView, keeps the
 * tokens in shared preferences, and lists albums and photos on background tasks. Login starts with
 * getLoginURL, whose task loads the authorization URL into webView. The callback URL then goes to
 * getInfoAfterOAuth, which exchanges token and verifier and ends in onOAuthDone. enumAlbums and
 * enumPhotos either replay cached results at once or start a task, and a busy flag per kind skips
 * overlapping scans. Results go to a weakly held receiver, and the caches are shared between the
 * tasks and the enum methods.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.flickr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photos.Size;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.ViewState;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlickrGalleryProvider extends BaseGalleryProvider {

    public static final String SCHEME = "filckr://";

    /**
     * Name of the private preferences file that holds the four token and user keys below.
     */
    public static final String kFlickerPrefName = "flickrj--pref";
    /**
     * Id of the pseudo album holding every photo; EnumAlbumsTask also caches the full photo list
     * under this key in cachedPhotos, so enumPhotos for that album is answered from cache unless
     * refresh is set.
     */
    public static final String kFilckerAllPhotosId = "flickrallphotos";

    public static final String kFlickrCallbackURL = "exampleapp://callback";

    public static final String kFlickerOAuthToken = "flickrj-" + "oauthToken";
    public static final String kFlickerTokenSecret = "flickrj-" + "tokenSecret";
    public static final String kFlickerUserName =  "flickrj-" + "userName";
    public static final String kFlickerUserId = "flickrj-" + "userId";

    /**
     * Set in onPreExecute and cleared in onPostExecute, both on the UI thread; while true,
     * enumPhotos returns false and starts nothing.
     */
    private boolean isGetingPhotos = false;
    /**
     * Null until an album scan finds at least one album; once set, enumAlbums replays it and no
     * further scan is started by this class.
     */
    private LinkedHashMap<String, Album> cachedAlbums;
    /**
     * Maps album id to that album's photos keyed by photo id; LinkedHashMap keeps the order in
     * which they were fetched.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
    private boolean isGetingAlbums = false;

    /**
     * Every callback first checks that the referent is still there, so a receiver that has been
     * collected just gets no notifications.
     */
    private WeakReference<IGalleryReceiver> receiver;
    /**
     * Must be set by the caller before the login URL task finishes, or the URL is dropped.
     */
    public WebView webView;
    private static final Logger logger = LoggerFactory.getLogger(FlickrGalleryProvider.class);

    public FlickrGalleryProvider(IGalleryReceiver receiver) {
        this.receiver = new WeakReference<IGalleryReceiver>(receiver);
    }

    /**
     * Fetches the authorization URL off the UI thread, then loads it into webView on the UI
     * thread.
     */
    private class GetURLTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        /**
         * A null URL or an unset webView leaves the page unchanged, and the caller is not told.
         */
        protected void onPostExecute(String result) {
            if (result != null) {
                if(webView != null){
                    webView.loadUrl(result);
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String authUrl = FlickrHelper.FlickrObtainRequestTokenSync();
            return authUrl;
        }
    }

    /**
     * Exchanges the request token and verifier for an access token in the background, then calls
     * onOAuthDone on the UI thread.
     */
    private class GetInfoTask extends AsyncTask<String, Void, Void> {

        private OAuth auth;
        public GetInfoTask(OAuth auth) {
            this.auth = auth;
        }

        @Override
        protected Void doInBackground(String... params) {
            // The field is replaced by the exchange result. A null result is passed to onOAuthDone,
            // which reports loginFailed.
            auth = FlickrHelper.FlickrObtainAccessTokenSync(params[0], params[1], params[2]);
            return null;
        }

        protected void onPostExecute(Void result) {
            onOAuthDone(auth);
        }
    }


    /**
     * Rebuilds an OAuth from the preferences file. It returns null only when both token and secret
     * are missing; if one is present, the other stays null in the result.
     */
    public static OAuth getOAuthToken() {
        SharedPreferences preferences = PurpleRainApp.getLastInstance().getSharedPreferences(kFlickerPrefName, Context.MODE_PRIVATE);
        String oauthTokenString = preferences.getString(kFlickerOAuthToken, null);
        String tokenSecret = preferences.getString(kFlickerTokenSecret, null);
        if (oauthTokenString == null && tokenSecret == null) {
            logger.warn("No oauth token retrieved");
            return null;
        } else {
            OAuth oauth = new OAuth();
            String userId = preferences.getString(kFlickerUserId, null);
            String userName = preferences.getString(kFlickerUserName, null);
            // A user is attached only when a user id is stored, which getSignStatus and
            // getInfoAfterOAuth use to tell a finished login from a pending one.
            if (userId != null) {
                User user = new User();
                user.setUsername(userName);
                user.setId(userId);
                oauth.setUser(user);
            }
            OAuthToken oauthToken = new OAuthToken();
            oauth.setToken(oauthToken);
            oauthToken.setOauthToken(oauthTokenString);
            oauthToken.setOauthTokenSecret(tokenSecret);
            return oauth;
        }
    }

    /**
     * Writes all four values in one edit; signout passes all nulls, which SharedPreferences treats
     * as removing those keys.
     */
    public static void saveOAuthToken(String username, String userId, String oauthToken, String oauthTokenSecret) {
        SharedPreferences preferences = PurpleRainApp.getLastInstance().getSharedPreferences(kFlickerPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(kFlickerOAuthToken, oauthToken);
        editor.putString(kFlickerTokenSecret, oauthTokenSecret);
        editor.putString(kFlickerUserName, username);
        editor.putString(kFlickerUserId, userId);
        // commit writes synchronously, so a getOAuthToken call right after sees the new values.
        editor.commit();
    }

    /**
     * Takes the access token result. It reports loginFailed for null or incomplete data, and
     * otherwise stores the tokens and moves the picker to its album list.
     */
    public void onOAuthDone(OAuth result) {
        if (result == null) {
            if (receiver != null && receiver.get() != null) {
                receiver.get().loginFailed();
            }
        } else {
            User user = result.getUser();
            OAuthToken token = result.getToken();
            // An incomplete result is not saved, and loginFailed is called.
            if (user == null || user.getId() == null || token == null || token.getOauthToken() == null || token.getOauthTokenSecret() == null) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().loginFailed();
                }
                return;
            }
            saveOAuthToken(user.getUsername(), user.getId(), token.getOauthToken(), token.getOauthTokenSecret());

            // Requires the receiver to be a SelectPhotoFragment; any other IGalleryReceiver would
            // fail this cast.
            if (receiver != null && receiver.get() != null){
                ((SelectPhotoFragment)receiver.get()).changeViewStateTo(ViewState.AlbumList);
                ((SelectPhotoFragment)receiver.get()).setupGridSource(false);
            }
        }

    }

    /**
     * Handles the callback URL; it acts only while the stored auth has no user, which is the state
     * between request token and access token.
     */
    public void getInfoAfterOAuth(String url) {
        OAuth auth = getOAuthToken();
        if (auth == null || auth.getUser() == null) {
            String[] urlParas = url.split("&");
            if (urlParas == null || urlParas.length != 2) {
                return;
            }
            String token = urlParas[0].substring(urlParas[0].indexOf("=") + 1);
            String verifier = urlParas[1].substring(urlParas[1].indexOf("=") + 1);
            // The exchange needs the stored request token secret; without one the callback is
            // ignored.
            if (auth == null || auth.getToken() == null || auth.getToken().getOauthTokenSecret() == null) {
                return;
            }
            String tokenSecret = auth.getToken().getOauthTokenSecret();
            // The order token, secret, verifier matches params[0], params[1], params[2] in
            // GetInfoTask.
            new GetInfoTask(auth).execute(new String[]{token, tokenSecret, verifier});
        }
    }

    @Override
    public boolean didLogin() {
        return getSignStatus();
    }

    /**
     * Always returns an empty string at once; the real URL reaches the user only through
     * GetURLTask loading it into webView.
     */
    @Override
    public String getLoginURL() {
        GetURLTask task = new GetURLTask();
        task.execute();
        return "";
    }

    /**
     * A finished page whose URL contains "#/home" is reported to the receiver as a failed login.
     */
    @Override
    public void pageFinished(String url) {
        if (url.contains("#/home")) {
            if (receiver != null && receiver.get() != null) {
                receiver.get().loginFailed();
            }
        }
    }

    /**
     * Returns true when albums were replayed from cache on this call. It returns false when a scan
     * is already running (nothing is started) or when a new scan was started.
     */
    @Override
    public boolean enumAlbums() {
        if (isGetingAlbums) {
            return false;
        }
        if (cachedAlbums != null) {
            Iterator iter = cachedAlbums.keySet().iterator();
            while (iter.hasNext()) {
                Album cachedAlbum = cachedAlbums.get(iter.next());
                if (receiver != null && receiver.get() != null){
                    receiver.get().gotAlbum(cachedAlbum);
                }
            }
            // After the cached albums, gotAlbum(null) acts as the end marker and
            // finishGotAlbum(null) closes the listing, matching what EnumAlbumsTask sends.
            if (receiver != null && receiver.get() != null){
                receiver.get().refreshGrid();
                receiver.get().gotAlbum(null);
                receiver.get().finishGotAlbum(null);
            }
            return true;
        } else {
            EnumAlbumsTask task = new EnumAlbumsTask();
            task.execute();
            return false;
        }
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    /**
     * Returns true only when photos came from cache; album must be non-null, since its id is read
     * here or in the task.
     */
    @Override
    public boolean enumPhotos(final Album album, boolean refresh) {
        if (isGetingPhotos) {
            return false;
        }
        // refresh skips the cache, so the task fetches the album again and replaces its cached
        // entry if it succeeds.
        if (!refresh && cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
            Iterator iter = cachedPhotos.get(album.id).keySet().iterator();
            while (iter.hasNext()) {
                Photo cachedPhoto = cachedPhotos.get(album.id).get(iter.next());
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(album, cachedPhoto);
                }
            }
            if (receiver != null && receiver.get() != null){
                receiver.get().gotPhoto(album, null);
                receiver.get().finishGotAlbum(album);
            }
            return true;
        } else {
            // The grid is refreshed and finishGotAlbum(null) is sent before the fetch starts;
            // photos then arrive one by one through progress updates.
            if (receiver != null && receiver.get() != null){
                receiver.get().refreshGrid();
                receiver.get().finishGotAlbum(null);
            }
            EnumPhotosTast task = new EnumPhotosTast(album);
            task.execute();
            return false;
        }
    }

    @Override
    public Album getRootAlbum() {
        return null;
    }


    /**
     * Builds the album list: first an "all photos" album from paged photo requests, then the
     * user's photosets, publishing each album as it is created.
     */
    private class EnumAlbumsTask extends AsyncTask<String, Album, ArrayList<Album>> {

        protected void onPreExecute() {
            isGetingAlbums = true;
            super.onPreExecute();
        }

        /**
         * An Album with a null id is the end marker and is forwarded as gotAlbum(null).
         */
        protected void onProgressUpdate(Album... values) {
            if (values[0].id == null) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotAlbum(null);
                }
            } else {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotAlbum(values[0]);
                }

            }
        }

        /**
         * getRootAlbum returns null, so completion is always reported as finishGotAlbum(null),
         * even when no album was found.
         */
        protected void onPostExecute(final ArrayList<Album> result) {
            isGetingAlbums = false;
            if (receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(getRootAlbum());
            }
            super.onPostExecute(result);
        }

        /**
         * Expects a stored token with a user; result is always null, and albums are delivered only
         * through progress updates and cachedAlbums.
         */
        @Override
        protected ArrayList<Album> doInBackground(String... params) {
            LinkedHashMap<String, Album> albums = new LinkedHashMap<String, Album>();
            OAuth oauth = getOAuthToken();
            User user = oauth.getUser();
            ArrayList<Photo> photos = new ArrayList<Photo>();

            try {
                // Fetches pages of 200 while the total fills every page so far: 200 then 150
                // photos gives 350 < 400 and stops; exactly 400 asks for a third page, which adds
                // nothing and stops.
                int number = 200;
                int page = 1;
                getAllPhotos(photos, user.getId(), FlickrGalleryProvider.kFilckerAllPhotosId, page, number);
                while (photos.size() >= number * page) {
                    page++;
                    getAllPhotos(photos, user.getId(), FlickrGalleryProvider.kFilckerAllPhotosId, page, number);
                }

                LinkedHashMap<String, Photo> temp = new LinkedHashMap<String, Photo>();
                for (int i = 0; i < photos.size(); i++) {
                    temp.put(photos.get(i).id, photos.get(i));
                }
                // A failed page throws out of the try before this line, so cachedPhotos gets the
                // list only when every page succeeded; the album below still counts the photos
                // gathered before the failure.
                if (photos.size() > 0) {
                    cachedPhotos.put(FlickrGalleryProvider.kFilckerAllPhotosId, temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // "All photos" pseudo album, covered by the last fetched photo
            if (photos.size() > 0) {
                // albums is still empty here, so this always creates the album, which is published
                // first and stays first in the map.
                Album album = albums.get(FlickrGalleryProvider.kFilckerAllPhotosId);
                if (album == null){
                    album = new Album();
                    album.from = Source.Flickr;
                    album.id = FlickrGalleryProvider.kFilckerAllPhotosId;
                    album.name = RegionHelper.getString(R.string.TXT_ALL_PHOTOS);
                    album.count = photos.size();
                    album.path = photos.get(photos.size() - 1).thumbPath;
                    album.thumbPath = photos.get(photos.size() - 1).thumbPath;
                    album._hasPhotos = true;
                    publishProgress(album);
                    albums.put(album.id, album);
                } else {
                    album.count = album.count + 1;
                    album._hasPhotos = true;
                }
            }

            // Photosets come from a separate API call on the stored token and secret, with the
            // request body {"user_id": id}.
            if (user != null) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("user_id", user.getId());
                    JSONObject allAlbums = PhotoBookAPI.getsInstance().flickrCallAPI("flickr.photosets.getList", getOAuthToken().getToken().getOauthToken(), getOAuthToken().getToken().getOauthTokenSecret(), data.toString());
                    if (allAlbums.optJSONObject("photosets") != null) {
                        JSONArray array = allAlbums.optJSONObject("photosets").optJSONArray("photoset");
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject album = array.getJSONObject(i);
                            String albumId = album.optString("id");
                            String albumName = "";
                            // The title may be a plain string or a nested object, which
                            // FlickrHelper.getChildValue reads.
                            if (album.opt("title") != null) {
                                Object title = album.get("title");
                                if (title instanceof String) {
                                    albumName = (String) title;
                                } else {
                                    albumName = FlickrHelper.getChildValue(album, "title");
                                }
                            }
                            String photoCount = album.optString("photos", null);
                            String secret = album.optString("secret", null);
                            String id = album.optString("primary");
                            String server = album.optString("server", null);
                            String farm = album.optString("farm", null);

                            Album flickrAlbum = albums.get(albumId);
                            if (flickrAlbum == null) {
                                flickrAlbum = new Album();
                                flickrAlbum.from = Source.Flickr;
                                flickrAlbum.id = albumId;
                                flickrAlbum.name = albumName;
                                // A set without a numeric "photos" count throws here; the catch
                                // below ends the loop, and sets already added are kept.
                                flickrAlbum.count = Integer.parseInt(photoCount);
                                flickrAlbum.path = FlickrHelper.getThumbnailUrl(farm, server, id, secret);
                                flickrAlbum.thumbPath = FlickrHelper.getThumbnailUrl(farm, server, id, secret);
                                publishProgress(flickrAlbum);
                                albums.put(albumId, flickrAlbum);
                            } else {
                                // A repeated set id only raises the existing album's count by one.
                                flickrAlbum.count = flickrAlbum.count + 1;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With no albums at all, nothing is cached and no end marker is published.
            if (albums.size() == 0) {
                return null;
            }
            // Written on the background thread and read by enumAlbums on the UI thread.
            cachedAlbums = albums;

            // An Album with a null id tells onProgressUpdate the list is complete.
            publishProgress(new Album());
            return null;
        }

        /**
         * Keeps every format and publishes nothing per photo. A failed request (a null list) or any
         * exception is passed on to the caller, so a partial list is not cached.
         */
        private void getAllPhotos(ArrayList<Photo> photos, String userId, String albumId, int page, int pageSize) {
            try {
                PhotoList photoList = FlickrHelper.FlickrPhotosetsGetList(userId, albumId, page, pageSize);
                if (photoList == null) {
                    throw new RuntimeException("page " + page + " of all photos failed");
                }

                for (int i = 0; i < photoList.size(); i++) {
                    com.googlecode.flickrjandroid.photos.Photo p = photoList.get(i);
                    Photo photo = new Photo();
                    photo.from = Source.Flickr;
                    photo.id = p.getId();
                    photo.name = p.getDescription();
                    photo.path = SCHEME + photo.id;
                    photo.thumbPath = p.getSmall320Url();
                    photo.lowResPath = p.getMediumUrl();
                    if (p.getDateTaken() != null) {
                        photo.timestamp = p.getDateTaken().getTime();
                    }
                    Size s = p.getLargeSize();
                    if (s != null) {
                        photo.width = s.getWidth();
                        photo.height = s.getHeight();
                    }
                    photos.add(photo);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Lists one album's photos page by page, publishing each kept photo as it is found, and caches
     * the full list when no page failed.
     */
    private class EnumPhotosTast extends AsyncTask<String, Photo, ArrayList<Photo>> {

        private Album mAlbum;
        /**
         * Counts every item returned, kept or skipped, so filtering formats does not end the
         * paging early.
         */
        private int mFetchedCount = 0;
        /**
         * Set when any page throws, which keeps a partial list out of cachedPhotos.
         */
        private boolean mFailed = false;

        public EnumPhotosTast(Album album) {
            super();
            this.mAlbum = album;

        }

        protected void onPreExecute() {
            isGetingPhotos = true;
            super.onPreExecute();
        }

        protected void onProgressUpdate(Photo... values) {
            if (values[0].id == null) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(mAlbum, null);
                }

            } else {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(mAlbum, values[0]);
                }

            }
        }

        /**
         * A null result means no photos were kept, and gotPhoto(null, null) reports that;
         * finishGotAlbum(mAlbum) is sent in either case.
         */
        protected void onPostExecute(final ArrayList<Photo> result) {
            isGetingPhotos = false;
            if (result == null) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(null, null);
                }
            }

            if (receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(mAlbum);
            }

            super.onPostExecute(result);
        }

        /**
         * Expects a stored token with a user, since getOAuthToken and getUser are used without
         * checks.
         */
        @Override
        protected ArrayList<Photo> doInBackground(String... params) {
            OAuth oauth = getOAuthToken();
            User user = oauth.getUser();
            String albumId = mAlbum.id;
            ArrayList<Photo> photos = new ArrayList<Photo>();
            int page = 1;
            int number = 200;
            getPhotos(photos, user.getId(), albumId, page, number);

            // Same paging rule as the album scan, counting every fetched item, kept or skipped,
            // against number * page.
            while (mFetchedCount >= number * page) {
                page++;
                getPhotos(photos, user.getId(), albumId, page, number);
            }

            // No kept photos gives null, which onPostExecute turns into gotPhoto(null, null); the
            // album is then neither cached nor marked as having photos.
            if (photos.size() <= 0) {
                return null;
            } else {
                LinkedHashMap<String, Photo> temp = new LinkedHashMap<String, Photo>();
                for (int i = 0; i < photos.size(); i++) {
                    temp.put(photos.get(i).id, photos.get(i));
                }
                if (photos.size() > 0) {
                    mAlbum._hasPhotos = true;
                }
                if (!mFailed) {
                    cachedPhotos.put(mAlbum.id, temp);
                }
            }

            return photos;
        }

        /**
         * Adds the kept photos of one page to photos and publishes each. It returns without
         * raising mFetchedCount when the page is null, which ends the paging loop.
         */
        private void getPhotos(ArrayList<Photo> photos, String userId, String albumId, int page, int pageSize) {
            try {
                PhotoList photoList = FlickrHelper.FlickrGetPhotoList(userId, albumId, page, pageSize);
                if (photoList == null) {
                    return;
                }
                mFetchedCount += photoList.size();

                for (int i = 0; i < photoList.size(); i++) {
                    com.googlecode.flickrjandroid.photos.Photo p = photoList.get(i);
                    PhotobookLogger.log("FlickgetOriginalFormat", p.getOriginalFormat());
                    // Only JPEG and PNG originals are listed. A photo with no format is skipped.
                    if (p.getOriginalFormat() != null && (p.getOriginalFormat().equalsIgnoreCase("jpg") || p.getOriginalFormat().equalsIgnoreCase("png"))) {
                        Photo photo = new Photo();
                        photo.from = Source.Flickr;
                        photo.id = p.getId();
                        photo.name = p.getDescription();
                        photo.path = SCHEME + photo.id;
                        photo.thumbPath = p.getSmall320Url();
                        photo.lowResPath = p.getMediumUrl();
                        if (p.getDateTaken() != null) {
                            photo.timestamp = p.getDateTaken().getTime();
                        }
                        Size s = p.getLargeSize();
                        if (s != null) {
                            photo.width = s.getWidth();
                            photo.height = s.getHeight();
                        }
                        photos.add(photo);

                        publishProgress(photo);
                    }
                }
            } catch (Exception e) {
                // The exception is swallowed, so paging goes on with the count reached so far and
                // the caller sees only mFailed.
                mFailed = true;
                e.printStackTrace();
            }

        }

    }


    /**
     * True only when the user id, token and token secret are all stored; a pending request token
     * without a user counts as signed out.
     */
    public static boolean getSignStatus() {
        OAuth auth = getOAuthToken();
        if (auth != null && auth.getUser() != null
                && auth.getUser().getId() != null
                && auth.getToken() != null
                && auth.getToken().getOauthToken() != null
                && auth.getToken().getOauthTokenSecret() != null) {
            return true;
        }
        return false;
    }

    /**
     * Only acts when signed in. It deletes all cookies through DeviceUtils and then removes the
     * four stored values.
     */
    public static void signout() {
        if (getSignStatus()) {
            DeviceUtils.deleteAllCookies();
            saveOAuthToken(null, null, null, null);
        }
    }

}
