/*
 * Lets a photo picker browse a signed-in Facebook user's albums and photos through the Graph API
 * and pass the results to an IGalleryReceiver. init registers the login callbacks: they check the
 * granted permissions and retry once, then upload the email, register the token and notify the
 * receiver. enumAlbums posts a fixed "me" album and then pages through me/albums with parseAlbum
 * and checkAlbumPageNext, which post each album to mHandler and end the list with a null message.
 * enumPhotos clears the photo caches and starts loadAllPhotos; iterateStatuses follows cursors
 * page by page, and parsePhotos turns entries into Photo objects posted through sHandler. Albums
 * and photos are cached, so later calls replay them without network requests.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.FacebookAppUserIdManager;
import com.zalrolix.wrenda.workflow.pages.account.FacebookLoginHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.social.PhotoSource;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FacebookGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = FacebookGalleryProvider.class.getSimpleName();
    /**
     * Read permissions requested at login; the login callback treats the login as incomplete
     * unless the token holds all three of them.
     */
    static final List<String> requiredPermission = Arrays.asList("public_profile", "user_photos", "email");
    /**
     * Id of the built-in "photos of you" album; since photo requests use album.id + "/photos",
     * this album loads from the me/photos path.
     */
    public static final String kFacebookAlbumPhotosOfMeID = "me";
    /**
     * Page size for me/albums requests, applied to the first page and again to every follow-up
     * page in checkAlbumPageNext.
     */
    private static final int ALBUM_PAGE_LIMIT = 60;
    /**
     * Page size used only by the two-argument iterateStatuses, which follows the SDK's next-page
     * requests.
     */
    private static final int PAGE_LIMIT = 50;
    /**
     * Page size for the first photo page in loadAllPhotos and for each cursor page in the
     * one-argument iterateStatuses.
     */
    private static final int PAGE_LIMIT_COMMON = 200;
    /**
     * Batch entry names; the likes request names batchFirst as its dependency and reads photo ids
     * from that entry's result.
     */
    private static final String batchFirst = "first";
    private static final String batchSecond = "second";


    public CallbackManager callbackManager;
    public Bundle mSavedInstanceState;
    /**
     * Counts permission re-requests; the constructor resets it and nothing else does, so within
     * one provider only one retry is made before loginFailed is reported.
     */
    public int mPermissionTry = 0;

    /**
     * Held weakly so the provider does not keep the receiver alive; every delivery first checks
     * that the referent still exists.
     */
    private WeakReference<IGalleryReceiver> receiver;
    /**
     * Insertion-ordered map from album id to album, so the hardcoded "me" album stays first and
     * albums keep the order in which pages arrived.
     */
    private LinkedHashMap<String, Album> albums = new LinkedHashMap<>();
    /**
     * Collects photos across every page of one enumPhotos call; it is cleared at the start of each
     * fresh load and used to rebuild the photo cache.
     */
    private ArrayList<Photo> photos = new ArrayList<>();
    /**
     * Set by parseAlbum to the same map instance as albums; once it is non-null, enumAlbums
     * replays it instead of fetching again.
     */
    private LinkedHashMap<String, Album> cachedAlbums;
    /**
     * Album id to insertion-ordered photos by id; enumPhotos clears it before each fresh load, so
     * it holds only the album loaded most recently.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos;
    /**
     * Photo id to like total, filled by like responses and read by parsePhotos; a photo with no
     * entry gets a count of 0.
     */
    private Map<String, Integer> likesMap = new HashMap<String, Integer>();
    public Context mContext;
    private PhotoSource.UpdateListener mLoadPhotoListener;
    /**
     * Most recent photo-page response; request callbacks write it, batch callbacks and
     * iterateStatuses read its paging data, and it is reset to null when paging ends.
     */
    private GraphResponse getPhotosResponse;
    private Handler mHandler;

    public FacebookGalleryProvider(IGalleryReceiver _receiver) {
        receiver = new WeakReference<>(_receiver);
        mPermissionTry = 0;
        // A Handler created with no arguments is bound to the looper of the constructing thread,
        // so album callbacks reach the receiver on that thread; a non-null obj is one album, and a
        // null obj ends the list.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.obj != null) {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotAlbum((Album) msg.obj);
                    }
                } else {
                    if (receiver != null && receiver.get() != null) {
                        // The end-of-list signal is a gotAlbum(null) followed by
                        // finishGotAlbum(null), the same pair the cached replay in enumAlbums
                        // sends.
                        receiver.get().gotAlbum(null);
                        receiver.get().finishGotAlbum(null);
                    }
                }
            }
        };

        // Each message carries a map with "album" and "photo" entries; every message triggers both
        // gotPhoto and finishGotAlbum, so the receiver gets a finish call after each single photo
        // as well as at the end.
        sHandler = new Handler() {
            public void handleMessage(Message msg) {
                HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto((Album) map.get("album"), (Photo) map.get("photo"));
                    receiver.get().finishGotAlbum((Album) map.get("album"));
                }
            }
        };
    }

    /**
     * Must run before getLoginURL or any login, because it sets mContext, which is cast to
     * Activity when login is launched, and it creates the callbackManager that the login callback
     * is registered with.
     */
    public void init(Context context, Bundle state) {
        mContext = context;
        mSavedInstanceState = state;
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // A login can succeed while permissions were declined; each permission in
                // requiredPermission must be present on the new token.
                if (!AccessToken.getCurrentAccessToken().getPermissions().containsAll(requiredPermission)) {
                    if (mPermissionTry < 1) {
                        mPermissionTry++;
                        // try getReadPermission again
                        TrackerHelper.sendEvent(mContext, "Facebook", "Select Photos", "Request permission", 1L);
                        // The retry starts a new login, whose result comes back through this same
                        // callback with mPermissionTry now at 1, so a second refusal falls through
                        // to loginFailed.
                        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, requiredPermission);
                    } else {
                        if (receiver != null && receiver.get() != null) {
                            receiver.get().loginFailed();
                        }
                    }
                } else {
                    // upload facebook email
                    uploadFacebookEmail();
                    // Check AppUserId
                    FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
                    registerTokenForFacebook();
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().loginSuccess();
                    }
                }
            }

            @Override
            public void onCancel() {
                TrackerHelper.sendEvent(mContext, "Facebook", "Facebook Login Cancelled", "", 1L);
                if (receiver != null && receiver.get() != null) {
                    receiver.get().loginFailed();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (exception != null) {
                    // Shows the exception message, or the exception's string form when the message
                    // is null.
                    ToastHelper.makeText(mContext, exception.getMessage() != null ? exception.getMessage() : exception.toString(), Toast.LENGTH_SHORT).show();
                }

                TrackerHelper.sendEvent(mContext, "Facebook", "Facebook Login Failed", "", 1L);

                if (receiver != null && receiver.get() != null) {
                    receiver.get().loginFailed();
                }
            }
        });

        // An existing token is refreshed in the background so its permission list and expiry are
        // current before didLogin is consulted.
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.refreshCurrentAccessTokenAsync();
        }
    }

    @Override
    public boolean didLogin() {
        // Reads the SDK's current access token on each call rather than keeping one, so a logout
        // or expiry made elsewhere is seen on the next check.
        if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().getPermissions().contains(requiredPermission) && !AccessToken.getCurrentAccessToken().isExpired()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public String getLoginURL() {
        // Without a context there is no Activity to start the login from, so only an error is
        // logged.
        if (mContext == null) {
            AppLogger.error(TAG, "mContext == null");
            return "";
        }
        // Starts the SDK login flow as a side effect; the outcome arrives through the callback
        // registered in init, and the return value carries no URL.
        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, requiredPermission);
        return "";
    }

    @Override
    public boolean enumAlbums() {
        // Cached albums are replayed in their stored order and the method returns true, meaning
        // everything was delivered before returning; a fresh fetch returns false and delivers
        // later.
        if (cachedAlbums != null) {
            for (String id : cachedAlbums.keySet()) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotAlbum(cachedAlbums.get(id));
                }
            }

            if (receiver != null && receiver.get() != null) {
                receiver.get().gotAlbum(null);
                receiver.get().finishGotAlbum(null);
            }

            return true;
        }

        if (albums == null) {
            albums = new LinkedHashMap<String, Album>();
        }
        albums.clear();
        // Add hardcoded album
        Album a = new Album();
        a.from = Source.Facebook;
        a.id = kFacebookAlbumPhotosOfMeID;
        a.name = RegionHelper.getString(R.string.FB_PHOTOS_OF_YOU);
        // Placeholder count until photos load; parsePhotos overwrites count with the number of
        // photos it has collected.
        a.count = 20;
        albums.put(a.id, a);
        // Posted before any request runs, so the built-in album appears at once while the album
        // list is still loading.
        mHandler.sendMessage(mHandler.obtainMessage(0, a));

        Bundle params = new Bundle();
        params.putString("limit", String.valueOf(ALBUM_PAGE_LIMIT));
        params.putString("fields", "id,name,cover_photo,count");

        // The callback parses the page and then asks checkAlbumPageNext for the following one,
        // forming a chain that ends when no next page exists or an error occurs.
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(), "me/albums",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        parseAlbum(response);
                        checkAlbumPageNext(response);
                    }
                });
        request.setParameters(params);
        request.executeAsync();

        return false;
    }

    /**
     * The batch holds the first photo request with a limit of PAGE_LIMIT_COMMON. The request's own
     * callback stores getPhotosResponse, which the batch callback then hands to the listener
     * before iterateStatuses continues with the cursor pages.
     */
    public void loadAllPhotos(PhotoSource.UpdateListener listener, final Album album) {
        mLoadPhotoListener = listener;
        GraphRequest request = getPhotosRequest(album, PAGE_LIMIT_COMMON);
        GraphRequest likesRequest = getLikesRequest(album);
        GraphRequestBatch requestBatch = new GraphRequestBatch(request);
        requestBatch.addCallback(new GraphRequestBatch.Callback() {

            @Override
            public void onBatchCompleted(GraphRequestBatch batch) {
                if (mLoadPhotoListener != null) {
                    mLoadPhotoListener.onGetCommonPagePhotos(getPhotosResponse, album);
                }
                iterateStatuses(album);
                AppLogger.debug(TAG, "onBatchCompleted: batch" + batch);
            }
        });
        requestBatch.executeAsync();
    }

    /**
     * Continues paging only when the last response has both a paging.next URL and a non-empty
     * cursors.after value. For example, a response whose paging object has a next URL but no
     * cursors object ends the load. A failed request has no JSON object, so it also ends the load.
     */
    public void iterateStatuses(final Album album) {
        boolean isFinish = false;
        String url = null;
        String cursor = null;
        if (getPhotosResponse != null && getPhotosResponse.getJSONObject() != null) {
            JSONObject jsonObject = getPhotosResponse.getJSONObject();
            JSONObject page = jsonObject.optJSONObject("paging");
            if (page != null) {
                url = page.optString("next");
                JSONObject cursors = page.optJSONObject("cursors");
                if (cursors != null && !TextUtils.isEmpty(cursors.optString("after"))) {
                    cursor = cursors.optString("after");
                }
            }
        }

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(cursor)) {
            isFinish = true;
        }

        if (!isFinish) {
            Bundle params = new Bundle();
            params.putString("limit", "" + PAGE_LIMIT_COMMON);
            params.putString("fields",
                    "data,page,id,name,count,picture,source,width,height,cover_photo,tags,created_time,backdated_time,place,images");
            params.putString("after", cursor);
            // Each follow-up page is run as a single-request batch whose callback passes the page
            // on and calls this method again, so the recursion goes one step per page.
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), album.id + "/photos",
                    params, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            AppLogger.debug(TAG, "onCompleted: ");
                            getPhotosResponse = response;
                        }
                    });

            request.setBatchEntryName(batchFirst);
            request.setBatchEntryOmitResultOnSuccess(false); //ensure the response format isn't altered
            GraphRequestBatch requestBatch = new GraphRequestBatch(request);
            requestBatch.addCallback(new GraphRequestBatch.Callback() {

                @Override
                public void onBatchCompleted(GraphRequestBatch batch) {
                    if (mLoadPhotoListener != null) {
                        mLoadPhotoListener.onGetCommonPagePhotos(getPhotosResponse, album);
                    }
                    iterateStatuses(album);
                }
            });
            requestBatch.executeAsync();
        }

        if (isFinish) {
            // Cleared so the next album's load does not start from this album's last paging data.
            getPhotosResponse = null;
            if (null != mLoadPhotoListener) {
                mLoadPhotoListener.onGetPhotoComplete(album);
            }
        }
    }

    /**
     * restTotal becomes the page limit; for the "me" album the path resolves to me/photos.
     */
    public GraphRequest getPhotosRequest(final Album album, int restTotal) {
        Bundle params = new Bundle();
        params.putString("limit", "" + restTotal);
        params.putString("fields",
                "data,page,id,name,count,picture,source,width,height,cover_photo,tags,created_time,backdated_time,place,images");

        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), album.id + "/photos",
                params, HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        getPhotosResponse = response;
                        AppLogger.debug(TAG, "onCompleted: response" + response);
                    }
                });

        request.setBatchEntryName(batchFirst);
        // A batch entry is named so that other requests in the same batch can reference its result
        // by that name.
        request.setBatchEntryOmitResultOnSuccess(false); //ensure the response format isn't altered
        request.setParameters(params);
        return request;
    }

    /**
     * Builds a request that runs after the batchFirst entry and takes its ids from that entry's
     * data ids through a batch JSONPath reference. The response is keyed by photo id, and each
     * value's summary.total_count is stored in likesMap before the listener's onGetPageLikes is
     * called.
     */
    private GraphRequest getLikesRequest(final Album album) {
        Bundle params = new Bundle();
        params.putString("summary", "total_count,can_like,has_liked");
        params.putString("ids", "{result=first:$.data.*.id}");
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "likes",
                params, HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response != null && response.getJSONObject() != null) {
                            JSONObject jsonObject = response.getJSONObject();
                            Iterator iterator = jsonObject.keys();
                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                JSONObject object = jsonObject.optJSONObject(key);
                                if (object != null) {
                                    JSONObject summary = object.optJSONObject("summary");
                                    if (summary != null) {
                                        likesMap.put(key, summary.optInt("total_count"));
                                    }
                                }
                            }

                            if (mLoadPhotoListener != null) {
                                mLoadPhotoListener.onGetPageLikes(response, album);
                            }
                        }
                        AppLogger.debug(TAG, "onCompleted: response " + response);
                    }
                });
        request.setBatchEntryName(batchSecond);
        request.setBatchEntryOmitResultOnSuccess(false); //ensure the response format isn't altered
        request.setBatchEntryDependsOn(batchFirst);
        return request;
    }

    /**
     * Only the four listed English system album names are replaced with localized strings; any
     * other name, or a name whose lookup throws, is returned unchanged.
     */
    private String localizeAlbumName(String albumName) {
        if (albumName == null) {
            return null;
        }
        String result = albumName;
        try {
            if (albumName.equals("Cover Photos")) {
                result = RegionHelper.getString(R.string.FB_COVER_PHOTOS);
            } else if (albumName.equals("Timeline Photos")) {
                result = RegionHelper.getString(R.string.FB_TIMELINE_PHOTOS);
            } else if (albumName.equals("Profile Pictures")) {
                result = RegionHelper.getString(R.string.FB_PROFILE_PICTURES);
            } else if (albumName.equals("Mobile Uploads")) {
                result = RegionHelper.getString(R.string.FB_MOBILE_UPLOADS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The SDK builds the next request from the response's paging data, and the same limit and
     * fields are applied again. When there is no next page, the response is null or anything
     * throws, a null message is posted so the receiver's album list always gets its end signal.
     */
    public void checkAlbumPageNext(final GraphResponse response) {
        try {
            final GraphRequest nextRequest = response
                    .getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);

            if (nextRequest != null) {
                Bundle params = new Bundle();
                params.putString("limit", String.valueOf(ALBUM_PAGE_LIMIT));
                params.putString("fields", "id,name,cover_photo,count");
                nextRequest.setCallback(new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        parseAlbum(response);
                        checkAlbumPageNext(response);
                    }
                });
                nextRequest.setParameters(params);
                nextRequest.executeAsync();
            } else {
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(0, null));
                }
            }
        } catch (Exception e) {
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(0, null));
            }
        }
    }

    /**
     * Each entry needs a string id; an entry that fails that cast or read aborts the rest of the
     * page through the outer catch. cover_photo, name and count are optional, each read in its own
     * try block.
     */
    public void parseAlbum(final GraphResponse response) {
        try {
            if (response.getJSONObject() == null) {
                return;
            }
            JSONArray data = (JSONArray) response.getJSONObject().get("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject albumInfo = (JSONObject) data.get(i);
                    String albumId = (String) albumInfo.get("id");
                    // An id already in the map reuses the stored album without re-reading its
                    // fields, and it is still posted again, so the receiver can get gotAlbum twice
                    // for the same id.
                    Album album = albums.get(albumId);
                    if (album == null) {
                        album = new Album();
                        album.from = Source.Facebook;
                        album.parentID = null;
                        album.id = albumId;

                        try {
                            JSONObject cover_photo = albumInfo
                                    .getJSONObject("cover_photo");
                            album.coverPhotoID = cover_photo.getString("id");
                        } catch (Exception e) {
                        }
                        try {
                            album.name = localizeAlbumName(albumInfo.getString("name"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            album.count = albumInfo.getInt("count");
                            // empty albums are skipped; an album whose count can't be read is still shown
                            if (album.count == 0) {
                                // Skipping here means the album is neither stored nor posted; an
                                // entry with no readable count keeps its default and is still
                                // listed.
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    albums.put(albumId, album);
                    mHandler.sendMessage(mHandler.obtainMessage(0, album));
                }
            }

            // Assigned after every parsed page, so the cache holds whatever pages have arrived so
            // far.
            cachedAlbums = albums;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean enumPhotos(final Album album, boolean reload) {
        // Replays cached photos and then sends an end marker: gotPhoto(null, null) when the album
        // count is 0, otherwise gotPhoto(album, null), followed by finishGotAlbum.
        if (!reload && cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
            for (String id : cachedPhotos.get(album.id).keySet()) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(id));
                }
            }
            if (album.count == 0) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(null, null);
                }
            } else {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(album, null);
                }
            }

            if (receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(album);
            }

            return true;
        }

        if (receiver != null && receiver.get() != null) {
            // The grid is refreshed before the id check, so even an album with no id clears the
            // current display first.
            receiver.get().refreshGrid();
        }

        // An album with no id cannot form a Graph path, so the empty end marker and the finish
        // call are sent at once.
        if (album.id == null || album.id.isEmpty()) {
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(album, null);
                receiver.get().finishGotAlbum(album);
            }

            return false;
        }


        if (cachedPhotos == null) {
            cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
        }
        // Clearing here drops photos cached for every other album, so switching albums always
        // reloads from the network.
        cachedPhotos.clear();

        if (photos == null) {
            photos = new ArrayList<Photo>();
        }
        photos.clear();


        loadAllPhotos(new PhotoSource.UpdateListener() {

            @Override
            public void onGetCommonPagePhotos(GraphResponse response, Album _album) {
                parsePhotos(_album, response);
            }

            @Override
            public void onGetPageLikes(GraphResponse response, Album _album) {
                if (response != null && response.getJSONObject() != null) {
                    JSONObject jsonObject = response.getJSONObject();
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject object = jsonObject.optJSONObject(key);
                        if (object != null) {
                            JSONObject summary = object.optJSONObject("summary");
                            if (summary != null) {
                                likesMap.put(key, summary.optInt("total_count"));
                            }
                        }
                    }
                }
            }

            @Override
            public void onGetPhotoComplete(Album _album) {
                HashMap<String, Object> map = new HashMap<>();
                // An album already known to be empty is sent as null, so the receiver gets the
                // same album-less finish message that parsePhotos posts for an empty page.
                map.put("album", (_album != null && !_album._hasPhotos) ? null : _album);
                map.put("photo", null);
                sHandler.sendMessage(sHandler.obtainMessage(0, map));
            }

            @Override
            public void onGetLikesComplete(GraphResponse _response) {

            }

        }, album);

        return false;
    }

    /**
     * Builds a new album on each call whose id is the Facebook source title; this album is
     * separate from the "me" album that enumAlbums lists.
     */
    @Override
    public Album getRootAlbum() {
        Album a = new Album();
        a.from = Source.Facebook;
        a.id = Source.Facebook.getTitle();
        a.name = RegionHelper.getString(R.string.FB_PHOTOS_OF_YOU);
        return a;
    }

    @Override
    public void release() {
        super.release();
        mContext = null;
    }

    /**
     * Follows the SDK's next-page request with a limit of PAGE_LIMIT, parsing and recursing on
     * each page until none remains; it sends no completion callback of its own.
     */
    public void iterateStatuses(final Album album,
                                final GraphResponse response) {

        final GraphRequest nextRequest = response
                .getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);

        if (nextRequest != null) {
            Bundle params = new Bundle();
            params.putString("limit", "" + PAGE_LIMIT);
            params.putString("fields",
                    "data,page,id,name,count,picture,source,width,height,cover_photo,tags,created_time,backdated_time,place,images");
            nextRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse nextResponse) {
                    parsePhotos(album, nextResponse);
                    iterateStatuses(album, nextResponse);
                }
            });
            nextRequest.setParameters(params);
            nextRequest.executeAsync();
        }
    }


    /**
     * Each entry must have an id and an images array, because a JSONException from either abandons
     * the rest of the page and skips the cache update. The display path comes from the largest
     * image, the thumbnail from source or else picture.
     */
    private void parsePhotos(final Album album,
                             final GraphResponse response) {
        try {
            if (response.getJSONObject() == null) {
                return;
            }
            JSONArray jsonArray = response.getJSONObject().getJSONArray("data");
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                Photo p = new Photo();
                p.from = Source.Facebook;
                p.id = entry.getString("id");
                try {
                    p.name = entry.getString("name");
                } catch (Exception e) {
                }
                FBPhoto sourceURLFromFacebookImages = getSourceURLFromFacebookImages(entry.getJSONArray("images"));
                p.lowResPath = sourceURLFromFacebookImages.path;
                p.path = sourceURLFromFacebookImages.path;
                p.width = sourceURLFromFacebookImages.width;
                p.height = sourceURLFromFacebookImages.height;

                if (entry.has("source")) {
                    p.thumbPath = entry.optString("source");
                } else {
                    p.thumbPath = entry.optString("picture");
                }
                // The photo is added before its timestamps, likes and location are filled in;
                // since the list holds the same object, those later fields still appear in the
                // cache.
                photos.add(p);
                // The pattern expects a numeric zone offset such as +0000 and uses the default
                // locale.
                SimpleDateFormat f = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                if (entry.optString("created_time") != null
                        && !"".equals(entry.optString("created_time"))) {
                    try {
                        // On a ParseException the timestamp keeps its default and the exception is
                        // logged.
                        p.timestamp = f.parse(entry.optString("created_time")) == null ? 0 : f.parse(entry.getString("created_time")).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }

                if (!TextUtils.isEmpty(entry.optString("updated_time"))) {
                    try {
                        p.latestmodifieditemstamp = f.parse(entry.optString("updated_time")) == null ? 0 : f.parse(entry.getString("updated_time")).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }

                p.likesCount = likesMap.get(p.id) == null ? 0 : likesMap.get(p.id);
                p.comment = p.name;
                if (entry.optJSONObject("place") != null) {
                    JSONObject locationJson = entry.optJSONObject("place").optJSONObject("location");
                    if(locationJson != null) {
                        p.location = locationJson.optString("city");
                    }
                }
                HashMap<String, Object> map = new HashMap<>();
                map.put("album", album);
                map.put("photo", p);
                // One message is posted per photo, so the receiver draws photos as each page is
                // parsed rather than after the whole album.
                sHandler.sendMessage(sHandler.obtainMessage(0, map));
            }
            // Rebuilt from every photo gathered so far, so after pages of 200 and 37 photos, both
            // the cache and album.count hold 237; a repeated id keeps its first position but takes
            // the later object.
            LinkedHashMap<String, Photo> cachedPhotosMap = new LinkedHashMap<>();
            for (int k = 0; k < photos.size(); k++) {
                cachedPhotosMap.put(photos.get(k).id, photos.get(k));
            }
            album._hasPhotos = photos.size() > 0;
            album.count = photos.size();

            // A page that leaves the list empty posts an album-less message, which the receiver
            // gets as gotPhoto(null, null).
            if (!album._hasPhotos) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("album", null);
                map.put("photo", null);
                sHandler.sendMessage(sHandler.obtainMessage(0, map));
            }
            cachedPhotos.put(album.id, cachedPhotosMap);
        } catch (JSONException e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Created in the constructor; delivers per-photo and finish messages on the same thread as
     * mHandler.
     */
    private Handler sHandler;

    /**
     * Holds the chosen image's source URL and its pixel size.
     */
    private static class FBPhoto {
        public int width;
        public int height;
        public String path;
    }

    /**
     * Static form of didLogin, using the same token test, for use without a provider instance.
     */
    public static boolean getSignStatus() {
        if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().getPermissions().contains(requiredPermission) && !AccessToken.getCurrentAccessToken().isExpired()) {
            return true;
        }

        return false;
    }

    public static void signout() {
        // Only the SDK login state is cleared; albums and photos cached inside existing providers
        // are left as they are.
        LoginManager.getInstance().logOut();
    }

    @Override
    public void pageFinished(String url) {
        // do nothing
    }


    // upload FBemail
    private void uploadFacebookEmail() {
        // Requests only the email field; an account that returns no email makes getString throw,
        // which is caught, so nothing is uploaded.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object,
                                            GraphResponse response) {
                        if (object != null) {
                            try {
                                FacebookLoginHelper.uploadFacebookEmail(object.getString("email"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Sorts the entries by pixel area in ascending order and returns the source of the first one,
     * the smallest; an empty array leaves the initial value.
     */
    private String sortJsonArrayByResolution(JSONArray jsonArray) {
        String source = "";
        try {
            // to move all items to an ArrayList
            ArrayList arrays = new ArrayList();
            for (int i = 0; i < jsonArray.length(); i++)
                arrays.add(jsonArray.optJSONObject(i));

            // Sorting
            Collections.sort(arrays, new JsonComparator());
            if (arrays.size() > 0) {
                source = ((JSONObject) arrays.get(0)).optString("source");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return source;
    }

    /**
     * Orders image entries by width times height, with a missing dimension read as 0.
     */
    private static class JsonComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            int aSize = a.optInt("width") * a.optInt("height");
            int bSize = b.optInt("width") * b.optInt("height");
            return (aSize > bSize) ? 1 : -1;
        }
    } // comparator


    static public void registerTokenForFacebook() {
        // A token is sent only while the app's own account is logged in; the results are only
        // logged and nothing is retried.
        if (!Account.hasLogin()) {
            return;
        }
        if (AccessToken.getCurrentAccessToken() != null && !TextUtils.isEmpty(AccessToken.getCurrentAccessToken().getToken())) {
            PhotoBookAPI.getsInstance().registerSocialToken("facebook", AccessToken.getCurrentAccessToken().getToken(), false, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject json) {
                    AppLogger.debug("registerTokenForFacebook", "Success!");
                }

                @Override
                public void onFailed(JSONObject json) {
                    AppLogger.debug("registerTokenForFacebook", "Failed!");
                }
            });
        }
    }

    /**
     * Find the image entry with the largest side; stops at the first malformed entry
     *
     * @param colorsJsonArray
     */
    private FBPhoto getSourceURLFromFacebookImages(JSONArray colorsJsonArray) {
        // Stays null when the array is empty, and is returned as is when the first entry is
        // malformed.
        FBPhoto fbPhoto = null;
        int curWidth = 0;
        int colorSize = colorsJsonArray.length();
        for (int i = 0; i < colorSize; i++) {
            try {
                JSONObject colorObject = colorsJsonArray.getJSONObject(i);
                int width = colorObject.optInt("width");
                int height = colorObject.optInt("height");
                int maxWidth = Math.max(width, height);
                // The >= test lets ties go to the later entry; with 720x960 followed by 960x720,
                // both have a largest side of 960, so the second is chosen.
                if (maxWidth >= curWidth) {
                    curWidth = maxWidth;
                    fbPhoto = new FBPhoto();
                    fbPhoto.path = colorObject.optString("source");
                    fbPhoto.width = width;
                    fbPhoto.height = height;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return fbPhoto;
            }
        }

        return fbPhoto;
    }
}
