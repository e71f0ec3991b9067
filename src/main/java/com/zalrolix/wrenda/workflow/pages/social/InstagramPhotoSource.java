/*
 * Loads the signed-in Instagram user's profile and all of their media in one background task and
 * stores the media in the PhotoSource list. It then reports everything to the current listener as
 * a single page followed by completion. getInstance starts this load with no listener as soon as
 * the singleton is created. Screens attach later through startUpdateUI, which replays the finished
 * result if loading is already done.
 */
package com.zalrolix.wrenda.workflow.pages.social;

import android.os.AsyncTask;

import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The media of the signed-in Instagram user, all read at once through InstagramGalleryProvider.
 * The listener hears of the whole set as one page.
 */
public class InstagramPhotoSource extends PhotoSource {
    private static final String USER_QUERY_FORMAT = "https://api.instagram.com/v1/users/self/?access_token=%s";
    private static InstagramPhotoSource sInstance;

    private JSONObject user;
    private Album loadedAlbum;

    public static synchronized InstagramPhotoSource getInstance() {
        if (sInstance == null) {
            sInstance = new InstagramPhotoSource();
            // Loading starts at once with no listener; the result waits in loadedAlbum until a
            // screen calls startUpdateUI.
            sInstance.loadAllPhotos(null);
        }
        return sInstance;
    }

    @Override
    public void loadAllPhotos(UpdateListener listener) {
        started = true;
        updateListener = listener;
        new AsyncTask<Void, Void, ArrayList<Photo>>() {
            @Override
            protected ArrayList<Photo> doInBackground(Void... params) {
                // Both network reads run off the main thread, and the profile comes first so
                // getUserId has a value when onPostExecute builds the album.
                JSONObject json = HttpHelper.get(String.format(USER_QUERY_FORMAT, InstagramGalleryProvider.readToken()));
                user = json == null ? null : json.optJSONObject("data");
                return InstagramGalleryProvider.loadAllPhotos();
            }

            @Override
            protected void onPostExecute(ArrayList<Photo> loaded) {
                addPhotos(loaded);
                loadedAlbum = new Album();
                loadedAlbum.from = Source.Instagram;
                loadedAlbum.id = getUserId();
                loadedAlbum._hasPhotos = !loaded.isEmpty();
                notifyLoaded();
            }
        }.execute();
    }

    /**
     * A listener that comes after the loading has ended hears of it at once.
     */
    @Override
    public void startUpdateUI(UpdateListener listener) {
        super.startUpdateUI(listener);
        if (loadedAlbum != null) {
            notifyLoaded();
        }
    }

    private void notifyLoaded() {
        if (updateListener != null) {
            // A null response marks the whole set as one page. The album's id is the user id,
            // which is null if the profile could not be read.
            updateListener.onGetCommonPagePhotos(null, loadedAlbum);
            updateListener.onGetPhotoComplete(loadedAlbum);
        }
    }

    @Override
    public void getUserProfilePhoto(ProfilePhotoCallback callback) {
        // Until the profile has loaded, the callback is not called.
        if (user == null) {
            return;
        }
        Photo photo = new Photo();
        photo.from = Source.Instagram;
        photo.id = getUserId();
        photo.path = user.optString("profile_picture");
        photo.lowResPath = photo.path;
        photo.thumbPath = photo.path;
        callback.onGetPhoto(photo);
    }

    @Override
    public String getUserId() {
        return user == null ? null : user.optString("id");
    }
}
