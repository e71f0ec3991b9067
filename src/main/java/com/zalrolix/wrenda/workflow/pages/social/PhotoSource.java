package com.zalrolix.wrenda.workflow.pages.social;

import com.facebook.GraphResponse;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * All photos of the user on a social site, loaded once, to be picked by month. Listeners hear of
 * each loaded page and of the end.
 */
public abstract class PhotoSource {

    public interface UpdateListener {
        void onGetCommonPagePhotos(GraphResponse response, Album loadedAlbum);

        void onGetPhotoComplete(Album loadedAlbum);

        void onGetPageLikes(GraphResponse response, Album loadedAlbum);

        void onGetLikesComplete(GraphResponse response);
    }

    public interface ProfilePhotoCallback {
        void onGetPhoto(Photo photo);
    }

    protected final List<Photo> photos = new ArrayList<>();
    protected UpdateListener updateListener;
    protected boolean started = false;

    /**
     * Starts loading every photo; listener hears of the progress.
     */
    public abstract void loadAllPhotos(UpdateListener listener);

    public abstract void getUserProfilePhoto(ProfilePhotoCallback callback);

    public abstract String getUserId();

    /**
     * Whether loading has begun, so that a second screen only listens.
     */
    public boolean isStarted() {
        return started;
    }

    public void startUpdateUI(UpdateListener listener) {
        updateListener = listener;
    }

    public void stopUpdateUI() {
        updateListener = null;
    }

    /**
     * The oldest photo's time; Long.MAX_VALUE while there is none, so that it is after
     * getPhotoDateLastest().
     */
    public synchronized long getPhotoDateEarliest() {
        long earliest = Long.MAX_VALUE;
        for (Photo photo : photos) {
            earliest = Math.min(earliest, photo.timestamp);
        }
        return earliest;
    }

    /**
     * The newest photo's time; 0 while there is none.
     */
    public synchronized long getPhotoDateLastest() {
        long latest = 0;
        for (Photo photo : photos) {
            latest = Math.max(latest, photo.timestamp);
        }
        return latest;
    }

    /**
     * The photos taken in the month that starts at monthStart.
     */
    public synchronized List<Photo> getPhotosByDate(long monthStart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(monthStart);
        calendar.add(Calendar.MONTH, 1);
        long monthEnd = calendar.getTimeInMillis();
        List<Photo> result = new ArrayList<>();
        for (Photo photo : photos) {
            if (photo.timestamp >= monthStart && photo.timestamp < monthEnd) {
                result.add(photo);
            }
        }
        return result;
    }

    protected synchronized void addPhotos(List<Photo> loaded) {
        photos.addAll(loaded);
    }
}
