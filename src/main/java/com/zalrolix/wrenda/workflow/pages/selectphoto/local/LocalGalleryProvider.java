/*
 * Reads the device's image media store and reports albums (image buckets) and their photos to a
 * receiver that is held only by weak reference. Album listing builds a CursorLoader whose
 * completion callback groups rows by bucket id, reports each new album and stores the map in
 * cachedAlbums; enumAlbumsWithoutNotification fills the same cache without reporting each album.
 * Photo listing starts a per-bucket CursorLoader and hands its cursor to an AsyncTask on a shared
 * thread pool, which builds Photo objects, streams them to the receiver in batches and fills
 * cachedPhotos. enumAlbums and enumPhotos replay from these caches when they can, and otherwise
 * start the direct load and return false because results arrive later. Static helpers build
 * region-specific date titles and check whether a cart item's file changed in the media store.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.local;

import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PermissionManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Executor;

public class LocalGalleryProvider extends BaseGalleryProvider {
    /**
     * Keys of the map returned by getFormattedDateOnLocal; popupPhotoBaseOnDate reads the two
     * titles back through these keys.
     */
    public static final String DATETITLE = "dateTitle";
    public static final String HANDLETITLE = "handleTitle";
    /**
     * Shared by every instance; executeAsyncTask runs each MyTask on this pool instead of the
     * default AsyncTask executor.
     */
    private static Executor sMyExecutor = TaskExecutor.getNewThreadPoolExecutor(32);
    /**
     * Set while enumAlbumsDirectly has a query in flight, so a second call returns at once instead
     * of starting a parallel load; each completion path of the listener clears it.
     */
    private boolean bloadingAlbum = false;
    /**
     * A weak reference, so the provider does not keep the receiver alive; every report first
     * checks get() for null and drops the call if the receiver is gone.
     */
    private WeakReference<IGalleryReceiver> receiver;
    /**
     * Albums keyed by bucket id, in cursor order (bucket display name ascending). The field is
     * null until the first album load completes, and enumAlbums uses that null to choose between
     * replay and a fresh query.
     */
    private LinkedHashMap<String, Album> cachedAlbums = null;
    /**
     * Outer key is album id, inner map is photo id to Photo in cursor order. MyTask.onPostExecute
     * replaces the whole outer map, so it holds at most the album loaded most recently.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = null;

    /**
     * The receiver gets every album and photo callback; the provider never owns it.
     */
    public LocalGalleryProvider(IGalleryReceiver r) {
        this.receiver = new WeakReference<>(r);
    }

    @Override
    public void pageFinished(String url) {

    }

    @Override
    public boolean didLogin() {
        return true;
    }

    @Override
    public String getLoginURL() {
        return null;
    }

    @Override
    public Album getRootAlbum() {
        return null;
    }

    @Override
    public boolean enumAlbums() {
        if (!PermissionManager.getInstance().checkSelfPermission(PurpleRainApp.getLastInstance(), SelectPhotoFragment.PHOTO_PERMISSION))
            return false;
        if (cachedAlbums != null) {
            // Replays in the LinkedHashMap's insertion order, so the receiver sees albums in the
            // same order as the original load.
            Iterator<String> iter = cachedAlbums.keySet().iterator();
            while (iter.hasNext()) {
                Album tempAlbum = cachedAlbums.get(iter.next());
                if (receiver.get() != null) {
                    receiver.get().gotAlbum(tempAlbum);
                }
            }
            if (receiver.get() != null) {
                // A null album marks the end of the list, and finishGotAlbum(null) follows. This
                // matches what enumAlbumsDirectly sends after a live load.
                receiver.get().gotAlbum(null);
                receiver.get().finishGotAlbum(null);
            }
        } else {
            enumAlbumsDirectly();
            return false;
        }
        return true;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        try {
            WeakReference<IGalleryReceiver> receiver = this.receiver;
            if (!PermissionManager.getInstance().checkSelfPermission(PurpleRainApp.getLastInstance(), SelectPhotoFragment.PHOTO_PERMISSION))
                return false;
            CursorLoader cursorLoader = new CursorLoader(PurpleRainApp.getLastInstance());
            Uri tempUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursorLoader.setUri(tempUri);
            cursorLoader.setProjection(new String[]{
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA});
            // Sorting by bucket name, then _ID descending, makes the first row of each bucket its
            // highest-id image. That row's path becomes the album's path in the grouping loop
            // below.
            String sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC," + MediaStore.Images.Media._ID + " DESC";
            cursorLoader.setSortOrder(sortOrder);
            cursorLoader = filterImages(cursorLoader);
            if (receiver.get() != null) {
                receiver.get().finishGotAlbum(null);
            }
            // Listener id 0 distinguishes this loader from photo loads, which register with id 1.
            cursorLoader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
                @Override
                public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
                    try {
                        // Stopping and unregistering first keeps a later content change from
                        // delivering this cursor to the callback again.
                        loader.stopLoading();
                        loader.unregisterListener(this);
                        if (data == null) {
                            return;
                        }
                        int nameIndex = data.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        int idIndex = data.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        int dataIndex = data.getColumnIndex(MediaStore.Images.Media.DATA);
                        // getColumnIndex returns -1 for a column missing from the projection
                        // result; in that case the cursor is released and the cache is left as it
                        // was.
                        if (nameIndex < 0 || idIndex < 0 || dataIndex < 0) {
                            if (!data.isClosed())
                                data.close();
                            loader.reset();
                            return;
                        }
                        LinkedHashMap<String, Album> maps = new LinkedHashMap<>();
                        if (data.moveToFirst()) {
                            do {
                                // Bucket ids are read as ints and stored as strings.
                                // enumPhotosDirectly passes the same string back as the BUCKET_ID
                                // selection argument.
                                String tempID = String.valueOf(data.getInt(idIndex));
                                Album album = maps.get(tempID);
                                if (album == null) {
                                    Album tempAlbum = new Album();
                                    tempAlbum.from = Source.Local;
                                    tempAlbum.id = tempID;
                                    tempAlbum.name = data.getString(nameIndex);
                                    // The first row of a bucket creates the album with count 1,
                                    // and each later row of that bucket only increments it. A
                                    // bucket with three matching images ends with count 3.
                                    tempAlbum.count = 1;
                                    String tempPath = "file://" + data.getString(dataIndex);
                                    tempAlbum.path = tempPath;
                                    maps.put(tempID, tempAlbum);
                                } else {
                                    album.count++;
                                }
                            } while (data.moveToNext());
                        }
                        if (!data.isClosed())
                            data.close();
                        loader.reset();
                        // The cache is replaced only after the whole cursor has been read, so a
                        // failed load never leaves a partial map behind.
                        cachedAlbums = maps;
                    } catch (Exception e) {
                    } finally {
                        if (data != null && !data.isClosed()) {
                            data.close();
                        }
                    }
                }
            });
            cursorLoader.startLoading();
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e, "LocalGalleryProvider(enumPhotosDirectly:null):");
        }
        return false;
    }

    public void enumAlbumsDirectly() {
        try {
            // Guards against overlapping loads; a call made during a load returns without queuing
            // another one.
            if (bloadingAlbum)
                return;
            bloadingAlbum = true;
            WeakReference<IGalleryReceiver> receiver = this.receiver;
            if (!PermissionManager.getInstance().checkSelfPermission(PurpleRainApp.getLastInstance(), SelectPhotoFragment.PHOTO_PERMISSION))
                return;
            CursorLoader cursorLoader = new CursorLoader(PurpleRainApp.getLastInstance());
            Uri tempUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursorLoader.setUri(tempUri);
            cursorLoader.setProjection(new String[]{
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA});
            String sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC," + MediaStore.Images.Media._ID + " DESC";
            cursorLoader.setSortOrder(sortOrder);
            cursorLoader = filterImages(cursorLoader);
            // The receiver gets finishGotAlbum(null) before the query starts, and again once the
            // album list ends below.
            if (receiver.get() != null) {
                receiver.get().finishGotAlbum(null);
            }
            cursorLoader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
                @Override
                public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
                    try {
                        loader.stopLoading();
                        loader.unregisterListener(this);
                        // A null cursor still clears the loading flag and sends the end markers,
                        // so the receiver is not left waiting.
                        if (data == null) {
                            bloadingAlbum = false;
                            if (receiver.get() != null) {
                                receiver.get().gotAlbum(null);
                                receiver.get().finishGotAlbum(null);
                            }
                            return;
                        }
                        int nameIndex = data.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        int idIndex = data.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        int dataIndex = data.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (nameIndex < 0 || idIndex < 0 || dataIndex < 0) {
                            if (!data.isClosed())
                                data.close();
                            loader.reset();
                            bloadingAlbum = false;
                            if (receiver.get() != null) {
                                receiver.get().gotAlbum(null);
                                receiver.get().finishGotAlbum(null);
                            }
                            return;
                        }
                        LinkedHashMap<String, Album> maps = new LinkedHashMap<>();
                        if (data.moveToFirst()) {
                            do {
                                String tempID = String.valueOf(data.getInt(idIndex));
                                Album album = maps.get(tempID);
                                if (album == null) {
                                    Album tempAlbum = new Album();
                                    tempAlbum.from = Source.Local;
                                    tempAlbum.id = tempID;
                                    tempAlbum.name = data.getString(nameIndex);
                                    tempAlbum.count = 1;
                                    String imagePath = data.getString(dataIndex);
                                    String tempPath = "file://" + imagePath;
                                    tempAlbum.path = tempPath;

                                    // albums under private storage are skipped
                                    if (imagePath.toLowerCase().startsWith("/storage/private/")) {
                                        // In a do-while, continue jumps to moveToNext(). Because
                                        // the album was never put in the map, later rows of the
                                        // same bucket also create and skip a new Album, so such
                                        // buckets are never reported or counted.
                                        continue;
                                    }

                                    maps.put(tempID, tempAlbum);
                                    // Each album is reported as soon as its first row is seen,
                                    // before its count is final. Later rows only increment the
                                    // same object's count.
                                    if (receiver.get() != null) {
                                        receiver.get().gotAlbum(tempAlbum);
                                    }
                                } else {
                                    album.count++;
                                }
                            } while (data.moveToNext());
                        }
                        if (!data.isClosed())
                            data.close();
                        loader.reset();
                        // When no album survives, gotPhoto(null, null) tells the receiver the
                        // gallery is empty, before the usual end markers.
                        if (maps.size() == 0 && receiver.get() != null) {
                            receiver.get().gotPhoto(null, null);
                        }
                        if (receiver.get() != null) {
                            receiver.get().gotAlbum(null);
                            receiver.get().finishGotAlbum(null);
                        }
                        // The cache is set and the flag cleared only after all callbacks, so an
                        // enumAlbums call made from inside a callback still sees no cache and no
                        // replay.
                        cachedAlbums = maps;
                        bloadingAlbum = false;
                    } catch (Exception e) {
                        // Any failure while reading rows still releases the flag and sends the end
                        // markers; the cache keeps its previous value.
                        bloadingAlbum = false;
                        if (receiver.get() != null) {
                            receiver.get().gotAlbum(null);
                            receiver.get().finishGotAlbum(null);
                        }
                    } finally {
                        if (data != null && !data.isClosed()) {
                            data.close();
                        }
                    }
                }
            });
            cursorLoader.startLoading();
        } catch (Exception e) {
            // Covers failures before the listener is registered, such as loader construction; the
            // listener's own paths reset the flag themselves.
            bloadingAlbum = false;
            PhotobookLogger.sendExceptionToGA(e, "LocalGalleryProvider(enumPhotosDirectly:null):");
        }
    }

    private CursorLoader filterImages(CursorLoader cursorLoader) {
        // Three placeholders joined with OR, bound in order to jpeg, jpg and png, so only those
        // MIME types are listed.
        String selection = MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? ";
        String[] args = new String[]{"image/jpeg", "image/jpg", "image/png"};
        cursorLoader.setSelection(selection);
        cursorLoader.setSelectionArgs(args);
        // Mutates and returns the same loader, so callers may ignore the return value or reassign
        // it.
        return cursorLoader;
    }

    /**
     * Sorts the photos newest first, tags each with its date titles, groups them by dateTitle
     * while dropping repeated ids within a group, and then reports every grouped photo to the
     * receiver under the given album, group by group.
     */
    private void popupPhotoBaseOnDate(ArrayList<Photo> photos, Album album) {
        final HashMap<String, ArrayList<Photo>> combineByDate = new HashMap<String, ArrayList<Photo>>();
        ArrayList<String> dateKeys = new ArrayList<String>();
        int size = photos.size();
        if (size > 0) {
            Collections.sort(photos, new Comparator<Photo>() {
                @Override
                public int compare(Photo photo, Photo photo2) {
                    // Descending order by timestamp: comparing 300 with 200 returns -1, so the
                    // photo at 300 comes first.
                    if (photo.timestamp > photo2.timestamp) {
                        return -1;
                    }
                    if (photo.timestamp == photo2.timestamp) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            for (int i = 0; i < photos.size(); i++) {
                Photo photo = photos.get(i);
                HashMap<String, String> dateTitles = getFormattedDateOnLocal(new Date(photo.timestamp));
                photo.dateTitle = dateTitles.get(DATETITLE);
                photo.handleTitle = dateTitles.get(HANDLETITLE);
                // A repeated id in the same date group, compared case-insensitively, is added only
                // once; the same id under a different dateTitle is not checked.
                if (combineByDate.containsKey(photo.dateTitle)) {
                    ArrayList<Photo> photoArr = combineByDate.get(photo.dateTitle);
                    boolean isExist = false;
                    for (int j = 0; j < photoArr.size(); j++) {
                        if (photoArr.get(j).id.equalsIgnoreCase(photo.id)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        combineByDate.get(photo.dateTitle).add(photo);
                    }
                } else {
                    ArrayList<Photo> photoArr = new ArrayList<Photo>();
                    photoArr.add(photo);
                    combineByDate.put(photo.dateTitle, photoArr);
                    // dateKeys keeps groups in first-seen order. Because the list is sorted newest
                    // first, groups come out from newest date to oldest.
                    dateKeys.add(photo.dateTitle);
                }
            }
            for (int i = 0; i < dateKeys.size(); i++) {
                Photo dateTilePhoto = new Photo();
                dateTilePhoto.from = Source.Local;
                dateTilePhoto.id = dateKeys.get(i);
                dateTilePhoto.isDateTile = true;
                dateTilePhoto.dateTitle = dateKeys.get(i);
                // The first photo of a group is its newest, so its handleTitle and timestamp stand
                // for the whole group.
                dateTilePhoto.handleTitle = combineByDate.get(dateKeys.get(i)).get(0).handleTitle;
                dateTilePhoto.timestamp = combineByDate.get(dateKeys.get(i)).get(0).timestamp;
                ArrayList<Photo> sortPhotos = combineByDate.get(dateKeys.get(i));
                for (Photo photoTest : sortPhotos) {
                    if (receiver.get() != null) {
                        receiver.get().gotPhoto(album, photoTest);
                    }
                }
            }
        }
    }

    /**
     * Bridges loader completion to MyTask, so reading rows and opening every file for EXIF happen
     * on the shared pool rather than on the thread that delivers the cursor.
     */
    private class MyLoadCompleteListener implements Loader.OnLoadCompleteListener<Cursor> {
        Album mAlbum;

        MyLoadCompleteListener(Album album) {
            mAlbum = album;
        }

        @Override
        public void onLoadComplete(Loader loader, Cursor data) {
            LoadCompleteParameter tempParam = new LoadCompleteParameter();
            tempParam.mData = data;
            tempParam.mLoader = (Loader<Cursor>) loader;
            // The task gets only a weak reference to this listener, so it can unregister the
            // listener without keeping it alive.
            executeAsyncTask(new MyTask(mAlbum, new WeakReference<MyLoadCompleteListener>(this)), tempParam);
        }
    }

    /**
     * AsyncTask takes a single parameter type, so the loader and its cursor travel together in
     * this holder.
     */
    private class LoadCompleteParameter {
        public Cursor mData;
        public Loader<Cursor> mLoader;
    }

    /**
     * Runs on sMyExecutor. doInBackground builds the Photo list, onProgressUpdate streams batches
     * to the receiver, and onPostExecute sends the end markers and fills cachedPhotos; the last
     * two run on the main thread, as AsyncTask guarantees.
     */
    private class MyTask extends AsyncTask<LoadCompleteParameter, Photo, ArrayList<Photo>> {
        private Album mAlbum;
        private WeakReference<MyLoadCompleteListener> myLoadCompleteListenterWeakReference;

        public MyTask(Album album, WeakReference<MyLoadCompleteListener> myLoadCompleteListenterWeakReference) {
            this.mAlbum = album;
            this.myLoadCompleteListenterWeakReference = myLoadCompleteListenterWeakReference;
        }

        @Override
        protected ArrayList<Photo> doInBackground(LoadCompleteParameter... params) {
            LoadCompleteParameter param = params[0];
            Loader<Cursor> loader = param.mLoader;
            Cursor data = param.mData;
            // Stops the loader before touching the cursor so it is not redelivered while this task
            // reads it.
            loader.stopLoading();
            MyLoadCompleteListener listener = myLoadCompleteListenterWeakReference.get();
            if (listener != null) {
                try {
                    loader.unregisterListener(listener);
                } catch (Exception ex) {
                    PhotobookLogger.error(ex.toString());
                }
            }

            // Returning null here is handled in onPostExecute exactly like an album with no
            // photos.
            if (data == null || data.isClosed()) {
                return null;
            }

            int id = -1;
            int name = -1;
            int file_path = -1;
            int date_added = -1;
            int date_modify = -1;
            int date_taken = -1;
            int orientation = -1;
            int image_width = -1;
            int image_height = -1;

            id = data.getColumnIndex(MediaStore.Images.Media._ID);
            name = data.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            file_path = data.getColumnIndex(MediaStore.Images.Media.DATA);
            date_added = data.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            date_modify = data.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            date_taken = data.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            orientation = data.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            // Below Jelly Bean the width and height indices stay at -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                image_width = data.getColumnIndex(MediaStore.Images.Media.WIDTH);
                image_height = data.getColumnIndex(MediaStore.Images.Media.HEIGHT);
            }

             // Only id, name and path are required; the date and orientation columns are checked
             // or read per row inside the row loop.
             if (id < 0 || name < 0 || file_path < 0) {
                if (data != null && !data.isClosed()) {
                    data.close();
                }
                loader.reset();
                return null;
            }



            ArrayList<Photo> photosResult = new ArrayList<Photo>();

            ArrayList<Photo> uiPhotos = new ArrayList<Photo>();

            try {
                if (data != null && data.moveToFirst()) {
                    do {
                        Photo tempPhoto = new Photo();
                        // A failure on one row is printed and that row is skipped, so a bad row
                        // does not end the whole listing.
                        try {
                            tempPhoto.from = Source.Local;
                            tempPhoto.id = String.valueOf(data.getInt(id));
                            tempPhoto.name = data.getString(name);
                            tempPhoto.path = "file://" + data.getString(file_path);
                            tempPhoto.latestmodifieditemstamp = data.getLong(date_modify);
                            tempPhoto.orientation = data.getInt(orientation);

                            if (date_taken != -1) {
                                // DATE_TAKEN is stored in milliseconds and DATE_ADDED in seconds,
                                // so only the fallback is multiplied by 1000 to give the same
                                // unit.
                                tempPhoto.timestamp = data.getLong(date_taken);
                            } else if (date_added != -1) {
                                tempPhoto.timestamp = data.getLong(date_added) * 1000;
                            }
                            if (date_modify != -1) {
                                tempPhoto.latestmodifieditemstamp = data.getLong(date_modify);
                            }
                            // the EXIF size is used first; the media store's width and height only as a fallback
                            Rect rect = getRectExif(tempPhoto, data.getString(file_path));
                            if (rect == null || rect.isEmpty()) {
                                if (!data.isNull(image_width) && !data.isNull(image_height)) {
                                    // The media store orientation is in degrees. For 90 or 270 the
                                    // stored size is swapped, so a 4000 by 3000 entry at 90
                                    // becomes width 3000 and height 4000.
                                    if (tempPhoto.orientation == 90 || tempPhoto.orientation == 270) {
                                        tempPhoto.width = data.getInt(image_height);
                                        tempPhoto.height = data.getInt(image_width);
                                    } else {
                                        tempPhoto.width = data.getInt(image_width);
                                        tempPhoto.height = data.getInt(image_height);
                                    }
                                }
                            }
                            photosResult.add(tempPhoto);
                            uiPhotos.add(tempPhoto);
                            // A batch is published once it holds 51 photos. With 120 photos the
                            // receiver gets 51, 51 and then 18 in the final publish below, which
                            // runs even when the last batch is empty.
                            if (uiPhotos.size() > 50) {
                                publishProgress(uiPhotos.toArray(new Photo[0]));
                                uiPhotos.clear();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (data.moveToNext());
                    publishProgress(uiPhotos.toArray(new Photo[0]));
                    uiPhotos.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (data != null && !data.isClosed()) {
                    data.close();
                }
                // Resetting releases the loader once its cursor has been consumed, whether reading
                // succeeded or failed.
                loader.reset();
            }
            return photosResult;
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            super.onProgressUpdate(values);
            if (receiver != null && receiver.get() != null) {
                for (int i = 0; i < values.length; i++) {
                    receiver.get().gotPhoto(mAlbum, values[i]);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            super.onPostExecute(photos);
            if (receiver != null && receiver.get() != null) {
                // A null photo ends this album's list. When there were no photos at all,
                // gotPhoto(null, null) then signals empty before finishGotAlbum.
                receiver.get().gotPhoto(mAlbum, null);
            }
            if (photos == null || photos.size() <= 0) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(null, null);
                }
            } else {
                mAlbum._hasPhotos = true;
            }

            if (receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(mAlbum);
            }

            // Replaces the whole cache, dropping other albums. With a null result the cache
            // becomes an empty map, so the next enumPhotos for this album runs a fresh query.
            cachedPhotos = new HashMap<>();
            LinkedHashMap<String, Photo> photoMaps = new LinkedHashMap<>();
            if (photos != null) {
                for (int i = 0; i < photos.size(); i++) {
                    // Keyed by photo id, so a repeated id keeps the later row while holding the
                    // first one's position in the LinkedHashMap.
                    photoMaps.put(photos.get(i).id, photos.get(i));
                }
                cachedPhotos.put(mAlbum.id, photoMaps);
            }
        }
    }

    @Override
    public boolean enumPhotos(Album album, boolean refresh) {
        if (!PermissionManager.getInstance().checkSelfPermission(PurpleRainApp.getLastInstance(), SelectPhotoFragment.PHOTO_PERMISSION))
            return false;
        if (!refresh && cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
            Iterator<String> iter = cachedPhotos.get(album.id).keySet().iterator();
            while (iter.hasNext()) {
                Photo tempPhoto = cachedPhotos.get(album.id).get(iter.next());
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(album, tempPhoto);
                }
            }
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(album, null);
            }
            // _hasPhotos is recomputed from the cached map, so an album cached with zero photos
            // reports false.
            album._hasPhotos = !cachedPhotos.get(album.id).isEmpty();
            if (receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(album);
            }
            return true;
        }
        if (receiver.get() != null) {
            // The receiver gets a null photo before the load starts, and the task sends another
            // one when it finishes.
            receiver.get().gotPhoto(album, null);
        }
        enumPhotosDirectly(album);
        return false;
    }

    @SafeVarargs
    private static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        try {
            // Runs the task on the shared pool. Exceptions thrown by executeOnExecutor, such as a
            // rejected or already-started task, are logged instead of propagated, and the task
            // then never runs.
            asyncTask.executeOnExecutor(sMyExecutor, params);
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    public void enumPhotosDirectly(Album album) {
        try {
            if (!PermissionManager.getInstance().checkSelfPermission(PurpleRainApp.getLastInstance(), SelectPhotoFragment.PHOTO_PERMISSION))
                return;

            CursorLoader cursorLoader = new CursorLoader(PurpleRainApp.getLastInstance());

            Uri tempUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursorLoader.setUri(tempUri);
            cursorLoader.setProjection(new String[]{
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.ORIENTATION});
            // The bucket id comes first and the three MIME types are grouped in parentheses, so
            // the AND applies to all of them; args bind in that order.
            String selections = MediaStore.Images.Media.BUCKET_ID + " = ?" + " AND (" + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? )";
            String[] args = new String[]{album.id, "image/jpeg", "image/jpg", "image/png"};
            cursorLoader.setSelection(selections);
            cursorLoader.setSelectionArgs(args);
            // Newest modified first; this order reaches the receiver and the LinkedHashMap built
            // in onPostExecute.
            String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
            cursorLoader.setSortOrder(sortOrder);
            if (receiver.get() != null) {
                receiver.get().finishGotAlbum(null);
            }
            // Listener id 1 separates photo loads from album loads, which use id 0.
            cursorLoader.registerListener(1, new MyLoadCompleteListener(album));
            cursorLoader.startLoading();
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e, "LocalGalleryProvider(enumPhotosDirectly):");
        }
    }

    /**
     * Reads the size from the file's EXIF tags, swaps it for 90 or 270 degree orientation codes,
     * and also writes the orientation code and size into the photo. Missing tags give 0 by 0,
     * which the caller treats as empty and replaces with the media store size.
     */
    private Rect getRectExif(Photo photo, String path) {
        Rect rect = null;
        try {
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(imageFile.getPath());
            int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            // An image stored 4000 by 3000 with ROTATE_90 gives a rect 3000 wide and 4000 high,
            // its size as displayed.
            if (ori == ExifInterface.ORIENTATION_ROTATE_90 || ori == ExifInterface.ORIENTATION_ROTATE_270) {
                rect = new Rect(0, 0, height, width);
            } else {
                rect = new Rect(0, 0, width, height);
            }
            photo.tag_orientation = ori;
            photo.width = rect.width();
            photo.height = rect.height();
        } catch (Exception e) {

        }
        // Null when the file cannot be opened or parsed, in which case the photo's width and
        // height are left unchanged.
        return rect;
    }

    /**
     * Builds two titles for a date: dateTitle joins the default locale's short weekday with the
     * region's medium-style date, and handleTitle gives month and year from the default-locale
     * pattern.
     */
    public static HashMap<String, String> getFormattedDateOnLocal(Date date) {
        HashMap<String, String> titlemap = new HashMap<String, String>();
        SimpleDateFormat sdfTime_new = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        DateFormat df;
        // The region checks are tried in order and the first match wins; Belgium uses whatever
        // locale RegionHelper reports, and any other region uses the device default.
        if (RegionHelper.isUS()) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
        } else if (RegionHelper.isUK()) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.UK);
        } else if (RegionHelper.isDE()) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY);
        } else if (RegionHelper.isIT()) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ITALY);
        } else if (RegionHelper.isCA()) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.CANADA);
        } else if (RegionHelper.isFR()) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.FRANCE);
        } else if (RegionHelper.isES()) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale("es", "ES"));
        } else if (RegionHelper.isIE()) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale("en", "IE"));
        } else if (RegionHelper.isNL()) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale("nl", "NL"));
        } else if (RegionHelper.isBE()) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, RegionHelper.getCurrentLocale());
        } else {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        }

        String datedf = df.format(date);
        String showDate = sdfTime_new.format(date);
        // Part 0 of the split pattern output is the weekday alone, placed before the
        // region-formatted date.
        String dateTitle = showDate.split(",")[0] + ", " + datedf;
        // Takes the " MMM d" part, drops the trailing day-of-month digits, and appends
        // the " yyyy" part. The result is month plus year, such as " MMM " + " yyyy".
        String handleTitle = showDate.split(",")[1].replaceFirst(String.valueOf(date.getDate()) + "$", "") + (showDate.split(",")[2]);
        titlemap.put(DATETITLE, dateTitle);
        titlemap.put(HANDLETITLE, handleTitle);
        return titlemap;
    }

    /**
     * Compares a cart item's file against its media store row. When the row is missing or its
     * modified time or orientation changed, it updates the item's stamp and orientation, evicts
     * the item's three image URIs from the image loader's memory cache and returns true.
     */
    public static boolean isLocalGalleryFileUpdated(CartItem item) {
        // an error while reading the media store counts as not updated
        boolean updated = false;
        Cursor cursor = null;
        try {
            String realPath = item.getUri().replaceFirst("file://", "");
            cursor = PurpleRainApp.getLastInstance().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.ORIENTATION},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{realPath}, null);
            boolean found = cursor != null && cursor.moveToFirst();

            int id = -1;
            long modifiedDate = 0;
            int orientation = 0;
            if (!found) {
                // A file with no media store row is treated as changed; the stamp becomes the
                // current time in seconds, the same unit as DATE_MODIFIED.
                updated = true;
                item.latestModifiedStamp = System.currentTimeMillis() / 1000;
                MemoryCacheUtils.removeFromCache(item.getUri(), ImageLoader.getInstance().getMemoryCache());
                MemoryCacheUtils.removeFromCache(item.getThumbnail(), ImageLoader.getInstance().getMemoryCache());
                MemoryCacheUtils.removeFromCache(item.getPreview(), ImageLoader.getInstance().getMemoryCache());
            } else {
                id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                if (id == -1) {
                    updated = false;
                } else {
                    modifiedDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                    // DATE_MODIFIED is in seconds. A stored stamp of 1000 against a row value of
                    // 1200 marks the item updated and sets the stamp to 1200; an orientation
                    // change alone also counts.
                    if (modifiedDate > item.latestModifiedStamp || orientation != item.getOrientation()) {
                        updated = true;
                        if (modifiedDate > item.latestModifiedStamp) {
                            item.latestModifiedStamp = modifiedDate;
                        }
                        if (orientation != item.getOrientation()) {
                            item.setOrientation(orientation);
                        }
                        // The item's image, thumbnail and preview are all evicted, so none of them
                        // is shown stale after the change.
                        MemoryCacheUtils.removeFromCache(item.getUri(), ImageLoader.getInstance().getMemoryCache());
                        MemoryCacheUtils.removeFromCache(item.getThumbnail(), ImageLoader.getInstance().getMemoryCache());
                        MemoryCacheUtils.removeFromCache(item.getPreview(), ImageLoader.getInstance().getMemoryCache());
                    } else {
                        updated = false;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return updated;
    }
}
