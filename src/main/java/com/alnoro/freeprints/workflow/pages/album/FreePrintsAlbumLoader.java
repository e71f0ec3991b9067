/*
 * Loads the photos of one album from the FreePrints server, page by page on a background thread,
 * and hands them to one registered listener keyed by photo id. The loader is a process-wide
 * singleton, and its map is shared across calls: each getPhotos call cancels the running task,
 * empties the map and starts a new AsyncTask. The task requests pages of up to 1000 entries until
 * a page comes back short and turns each JSON entry into a Photo. On the main thread it then
 * copies the photos into the map and calls the listener. The listener is read only when a task
 * finishes, so a listener set after that misses the result.
 */
package com.alnoro.freeprints.workflow.pages.album;

import android.os.AsyncTask;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreePrintsAlbumLoader {
    private final static String TAG = "FreePrintsAlbumLoader";

    /**
     * The single listener notified after each load; each setPhotosListener call replaces it.
     */
    private OnPhotosLoadedListener listener;

    public interface OnPhotosLoadedListener {
        void OnSuccessGetPhotos(HashMap<String, Photo> paths);
    }

    /**
     * Created lazily by getInstance without any locking.
     */
    private static FreePrintsAlbumLoader instance;


    /**
     * The task started by the latest getPhotos call, kept so that the next call can cancel it.
     */
    private AsyncTask<String, Photo, ArrayList<Photo>> loadTask = null;
    /**
     * Photos of the last finished load, keyed by id. The listener receives this same map object,
     * so its contents change when getPhotos clears it for another album.
     */
    private HashMap<String, Photo> photos;

    private FreePrintsAlbumLoader() {
        photos = new HashMap<String, Photo>();
    }

    public static FreePrintsAlbumLoader getInstance() {
        if (instance == null) {
            instance = new FreePrintsAlbumLoader();
        }
        return instance;
    }

    public void getPhotos(final String albumId) {
        // A null or empty id only logs and returns, leaving the running task and the map as they
        // are.
        if (albumId == null || albumId.length() <= 0) {
            AppLogger.e(TAG, "getPhotos--->error! album_id==null!");
            return;
        }

        try {
            if (loadTask != null) {
                // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a superseded
                // load neither writes into the map nor calls the listener.
                loadTask.cancel(true);
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }

        // Cleared on the calling thread before the new task starts, so a listener still holding
        // this map from an earlier load sees it emptied.
        photos.clear();
        loadTask = new AsyncTask<String, Photo, ArrayList<Photo>>() {

            // photo entries returned by the server so far, counted before any entry is skipped
            private int fetched = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Photo... path) {
            }


            @Override
            protected void onPostExecute(ArrayList<Photo> result) {
                super.onPostExecute(result);
                if (result != null) {
                    // add photos to cache on the main thread
                    for (Photo p : result) {
                        // An entry with a repeated id overwrites the earlier one, so the map can
                        // hold fewer photos than the list.
                        photos.put(p.id, p);
                    }
                }
                // The listener is called even when nothing loaded, and then gets an empty map.
                if (listener != null) {
                    listener.OnSuccessGetPhotos(photos);
                }
            }

            @Override
            protected ArrayList<Photo> doInBackground(String... params) {
                if (albumId == null || albumId.length() == 0) {
                    publishProgress((Photo[]) null);
                    return null;
                }

                ArrayList<Photo> tmpPhotos = new ArrayList<Photo>();
                int limit = 1000;
                loadPage(tmpPhotos, albumId, 0, limit);
                // Paging example: a first page of 1000 makes fetched 1000, offset steps to 1000
                // and a second page loads. If that page returns 250, fetched is 1250, which is
                // below the next offset of 2000, so paging stops. A failed page adds nothing to
                // fetched, which also ends the loop.
                int offset = 0;
                // keep paging while the previous page came back full
                while (fetched >= (offset += limit)) {
                    loadPage(tmpPhotos, albumId, offset, limit);
                }
                // An album with no usable photos returns null, which onPostExecute treats as
                // nothing to add.
                if (tmpPhotos.size() > 0) {
                    return tmpPhotos;
                } else {
                    publishProgress((Photo[]) null);
                    return null;
                }
            }

            // Appends the parsed photos of the page starting at index from to tmpPhotos and adds
            // the page's raw entry count to fetched. A null response, or one without a photos
            // array, returns without changing either.
            private void loadPage(final ArrayList<Photo> tmpPhotos, final String albumId, int from, int limit) {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("album_id", albumId);
                param.put("include_album", "0");
                param.put("from", String.valueOf(from));
                param.put("limit", String.valueOf(limit));

                JSONObject result = FreePrintsApi.getsInstance().getAlbumInfo(albumId, String.valueOf(from), String.valueOf(limit));
                if (result == null) {
                    return;
                }

                JSONArray rawData;
                try {
                    rawData = result.getJSONArray("photos");
                } catch (Exception e) {
                    try {
                        publishProgress((Photo[]) null);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    return;
                }

                // Counted before parsing, so entries skipped for missing fields still count toward
                // a full page and paging goes on past them.
                fetched += rawData.length();
                // A photo missing any read field (sizes.s, sizes.ms, height, width) throws and
                // is skipped; the other photos of the page are kept.
                for (int index = 0; index < rawData.length(); index++) {
                    try {
                        JSONObject photoObject = rawData.getJSONObject(index);
                        String photoID = photoObject.getString("id");
                        Photo photo = new Photo();
                        // This source tag makes photoSelected in PhotoPickerListener add the photo
                        // with addFreePrintsPhoto.
                        photo.from = Source.FreePrints;
                        photo.id = photoID;
                        photo.path = photoObject.getString("url");
                        photo.thumbPath = photoObject.getJSONObject("sizes").getJSONObject("s").getString("url");
                        photo.lowResPath = photoObject.getJSONObject("sizes").getJSONObject("ms").getString("url");
                        photo.height = photoObject.getInt("height");
                        photo.width = photoObject.getInt("width");
                        // add a record
                        tmpPhotos.add(photo);

                        // update to ui
                        publishProgress(photo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return;
            }
        }.execute();
    }

    public void setPhotosListener(OnPhotosLoadedListener listener) {
        this.listener = listener;
    }
}
