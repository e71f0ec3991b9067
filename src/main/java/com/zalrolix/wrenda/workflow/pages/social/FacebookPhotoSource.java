/*
 * Loads the signed-in Facebook user's photos through FacebookGalleryProvider, which calls back
 * once per page of Graph results. Each page is parsed into Photo objects and added to the shared
 * list of PhotoSource before being passed to the current listener. The inner callback reads
 * updateListener each time, so startUpdateUI and stopUpdateUI can swap or clear the listener while
 * loading runs. Like counts and the profile picture come from separate asynchronous Graph requests
 * made with the current access token.
 */
package com.zalrolix.wrenda.workflow.pages.social;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The photos of the signed-in Facebook user, read page by page through FacebookGalleryProvider.
 */
public class FacebookPhotoSource extends PhotoSource {
    /**
     * One shared instance, created lazily under the class lock, so photos loaded for one screen
     * stay available to later screens.
     */
    private static FacebookPhotoSource sInstance;

    private final FacebookGalleryProvider provider = new FacebookGalleryProvider(null);

    public static synchronized FacebookPhotoSource getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookPhotoSource();
        }
        return sInstance;
    }

    @Override
    public void loadAllPhotos(UpdateListener listener) {
        // Marked before any request is sent, so isStarted is already true while the first page is
        // pending.
        started = true;
        updateListener = listener;
        Album album = new Album();
        album.from = Source.Facebook;
        // "me" is the Graph alias for the signed-in user.
        album.id = "me";
        provider.loadAllPhotos(new UpdateListener() {
            @Override
            public void onGetCommonPagePhotos(GraphResponse response, Album loadedAlbum) {
                // Photos are stored before the listener is told, so a listener that calls
                // getPhotosByDate or the date range methods inside its callback already sees this
                // page.
                addPhotos(parsePhotos(response));
                if (updateListener != null) {
                    updateListener.onGetCommonPagePhotos(response, loadedAlbum);
                }
            }

            @Override
            public void onGetPhotoComplete(Album loadedAlbum) {
                if (updateListener != null) {
                    updateListener.onGetPhotoComplete(loadedAlbum);
                }
            }

            @Override
            public void onGetPageLikes(GraphResponse response, Album loadedAlbum) {
                if (updateListener != null) {
                    updateListener.onGetPageLikes(response, loadedAlbum);
                }
            }

            // Left empty because loadLikes reports to the listener passed to it, not through this
            // callback.
            @Override
            public void onGetLikesComplete(GraphResponse response) {
            }
        }, album);
    }

    /**
     * Sets the like count of each photo, then tells the listener.
     */
    public void loadLikes(final List<Photo> likedPhotos, final UpdateListener listener) {
        // One "likes" request covers all photos by joining their ids with commas: ids 11 and 22
        // give ids=11,22. The reply is read as an object keyed by photo id, each holding a
        // "summary" with "total_count".
        List<String> ids = new ArrayList<>();
        for (Photo photo : likedPhotos) {
            ids.add(photo.id);
        }
        Bundle params = new Bundle();
        params.putString("ids", TextUtils.join(",", ids));
        params.putString("summary", "total_count");
        new GraphRequest(AccessToken.getCurrentAccessToken(), "likes", params, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        JSONObject json = response.getJSONObject();
                        for (Photo photo : likedPhotos) {
                            JSONObject entry = json == null ? null : json.optJSONObject(photo.id);
                            JSONObject summary = entry == null ? null : entry.optJSONObject("summary");
                            // Photos missing from the reply, or without a summary, keep their
                            // previous likesCount. A reply with no JSON leaves every photo
                            // unchanged but still reaches the listener.
                            if (summary != null) {
                                photo.likesCount = summary.optInt("total_count");
                            }
                        }
                        listener.onGetLikesComplete(response);
                    }
                }).executeAsync();
    }

    @Override
    public void getUserProfilePhoto(final ProfilePhotoCallback callback) {
        Bundle params = new Bundle();
        params.putString("type", "large");
        // redirect=false makes the picture endpoint return JSON describing the image instead of
        // the image itself.
        params.putString("redirect", "false");
        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/picture", params, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        JSONObject json = response.getJSONObject();
                        JSONObject data = json == null ? null : json.optJSONObject("data");
                        // Without a "data" object the callback is not called at all.
                        if (data == null) {
                            return;
                        }
                        Photo photo = new Photo();
                        photo.from = Source.Facebook;
                        // The user id doubles as the photo id, and the one URL serves as the full,
                        // low-resolution and thumbnail path.
                        photo.id = getUserId();
                        photo.path = data.optString("url");
                        photo.lowResPath = photo.path;
                        photo.thumbPath = photo.path;
                        photo.width = data.optInt("width");
                        photo.height = data.optInt("height");
                        callback.onGetPhoto(photo);
                    }
                }).executeAsync();
    }

    @Override
    public String getUserId() {
        // Null when no one is signed in to Facebook.
        return AccessToken.getCurrentAccessToken() == null ? null : AccessToken.getCurrentAccessToken().getUserId();
    }

    /**
     * Each entry's largest image becomes the photo; entries without images are left out.
     */
    private static List<Photo> parsePhotos(GraphResponse response) {
        List<Photo> result = new ArrayList<>();
        JSONObject json = response == null ? null : response.getJSONObject();
        JSONArray data = json == null ? null : json.optJSONArray("data");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject entry = data.optJSONObject(i);
            JSONArray images = entry.optJSONArray("images");
            if (images == null || images.length() == 0) {
                continue;
            }
            Photo photo = new Photo();
            photo.from = Source.Facebook;
            photo.id = entry.optString("id");
            photo.name = entry.optString("name", null);
            photo.comment = photo.name;
            for (int k = 0; k < images.length(); k++) {
                JSONObject image = images.optJSONObject(k);
                // Keeps the image whose longer side is largest so far, and >= lets a later image
                // of equal size replace an earlier one. For example, 720x480 followed by 2048x1365
                // ends with the second image's source and 2048 by 1365.
                if (Math.max(image.optInt("width"), image.optInt("height")) >= Math.max(photo.width, photo.height)) {
                    photo.path = image.optString("source");
                    photo.width = image.optInt("width");
                    photo.height = image.optInt("height");
                }
            }
            photo.lowResPath = photo.path;
            // The thumbnail is the entry's top-level "source" if present, otherwise its "picture".
            photo.thumbPath = entry.has("source") ? entry.optString("source") : entry.optString("picture");
            try {
                photo.timestamp = format.parse(entry.optString("created_time")).getTime();
            } catch (ParseException e) {
                // An entry whose created_time does not parse is dropped, since a photo without a
                // time cannot fall in any month range of getPhotosByDate.
                continue;
            }
            result.add(photo);
        }
        return result;
    }
}
