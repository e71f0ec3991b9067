/*
 * Lists albums and photos from the Google Photos Library REST API for the photo picker, and
 * streams each result to the receiver fragment as soon as it is parsed. enumAlbums and enumPhotos
 * either replay a cached result synchronously and return true, or cancel any running task of the
 * same kind, start EnumAlbumTask or EnumPhotosTask, and return false. Each task pages through the
 * API on its background thread and pushes items through publishProgress to the receiver on the
 * main thread. Null items tell the receiver that a list has ended or a request failed, and
 * finishGotAlbum signals completion. The provider instance holds the album and photo caches, a
 * token-refresh retry counter and a no-data flag, all shared across runs; a list is cached only
 * when its paging did not stop on a failed request.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.picasa;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskCompat;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.local.LocalGalleryProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicasaGalleryProvider extends GoogleGalleryProvider {

    private static final String KEY_ALBUMS             = "albums";
    private static final String KEY_ALBUM_NAME         = "title";
    private static final String KEY_ALBUM_COUNT        = "mediaItemsCount";
    private static final String KEY_ALBUM_COVER_PATH   = "coverPhotoBaseUrl";
    private static final String KEY_NEXT_PAGE_TOKEN    = "nextPageToken";
    private static final String KEY_PHOTO_MEDIA_ITEMS  = "mediaItems";
    private static final String KEY_PHOTO_WIDTH        = "width";
    private static final String KEY_PHOTO_HEIGHT       = "height";
    private static final String KEY_PHOTO_BASE_URL     = "baseUrl";
    private static final String KEY_PHOTO_FILE_NAME    = "filename";
    private static final String KEY_ID = "id";
    private static final String KEY_PHOTO_META_DATA = "mediaMetadata";
    private static final String KEY_PHOTO_CREATE_TIME = "creationTime";
    private static final String KEY_PHOTO_MIME_TYPE = "mimeType";

    /**
     * Placeholder id for the synthetic all-photos album built in EnumAlbumTask; getPhotos sends an
     * empty albumId for it and counts its photos differently.
     */
    private static final String DEFAULT_ALBUM_ID = "Picasa-Default-AlbumId-ByRandom";
    private static final String DEFAULT_ALBUM_NAME_AUTO_BACKUP = "Auto Backup";
    private static final String DATE_FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * The only image MIME types getPhotos keeps, compared ignoring case.
     */
    private static final String MIME_TYPE_PNG = "image/png";
    private static final String MIME_TYPE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_JPG = "image/jpg";

    /**
     * Counts failed token refreshes across task runs; once it reaches 1, the next invalid-token
     * case gives up instead of refreshing again, and giving up resets it to 0.
     */
    private int retryTime = 0;
    /**
     * Set by EnumAlbumTask when it ends with nothing to show, so onPostExecute reports an empty
     * result; reset at the start of each new album enumeration.
     */
    private boolean isNoDatas = false;

    /**
     * Albums keyed by id in insertion order, with the synthetic album first; stays null until an
     * album run ends without a failed page, after which enumAlbums replays it without network.
     */
    private LinkedHashMap<String, Album> cachedAlbums;

    /**
     * Per-album photo maps keyed by album id, each in API order; read and written under the
     * provider's monitor in enumPhotos and EnumPhotosTask.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos;

    /**
     * The latest tasks of each kind, kept so a new request can cancel the previous one.
     */
    private AsyncTask albumAsyncTask;
    private AsyncTask photoAsyncTask;


    /**
     * Every use of the receiver here checks both it and its get() for null.
     */
    public PicasaGalleryProvider(SelectPhotoFragment receiver) {
        super(receiver);
    }


    /**
     * This source has no root album, so album listing finishes with finishGotAlbum(null).
     */
    @Override
    public Album getRootAlbum() {
        return null;
    }

    @Override
    public boolean enumAlbums() {
        // Cache hit: every album goes out synchronously in insertion order, then a null album and
        // finishGotAlbum(null) as end markers, and true tells the caller that no task started.
        if (cachedAlbums != null) {
            Iterator<String> iterator = cachedAlbums.keySet().iterator();
            while (iterator.hasNext()) {
                Album cachedAlbum = cachedAlbums.get(iterator.next());
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotAlbum(cachedAlbum);
                }
            }
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotAlbum(null);
                receiver.get().finishGotAlbum(null);
            }
            return true;
        }else {
            // Cancelling stops the old task's progress updates and onPostExecute from reaching the
            // receiver while the new one runs.
            if (albumAsyncTask != null) {
                albumAsyncTask.cancel(true);
            }
            isNoDatas = false;
            albumAsyncTask = new EnumAlbumTask();
            AsyncTaskCompat.execute(albumAsyncTask, (Void) null);
            return false;
        }
    }

    /**
     * Not supported by this source: does nothing and reports false.
     */
    @Override
    public boolean enumAlbumsWithoutNotification() {

        return false;
    }

    /**
     * Background album listing that publishes the synthetic album first and then each API album as
     * it parses. It returns null on every path, so its outcome reaches onPostExecute only through
     * isNoDatas.
     */
    private class EnumAlbumTask extends AsyncTask<Void, Album, ArrayList<Album>> {

        @Override
        protected ArrayList<Album> doInBackground(Void... params) {
            final LinkedHashMap<String, Album> Albums = new LinkedHashMap<>();
            // Without a signed-in user id, only the null end marker is sent; isNoDatas stays
            // false, so onPostExecute just finishes.
            if(null == GoogleAPIProvider.getInstance().getUserId()) {
                publishProgress((Album[]) null);
            } else {
                // The synthetic album is published before any request, so the list shows it at
                // once; its thumbnail is the stored profile picture, or the default person
                // drawable when the stored value is empty.
                Album album = new Album();
                album.id = DEFAULT_ALBUM_ID;
                album.count = 100;
                album.name = RegionHelper.getString(R.string.TXT_PHOTOS);
                album.from = Source.Picasa;

                String thumbPath = PreferenceStore.instance().getString("picture", "drawable://" + R.drawable.icon_person_circle_default);
                if (TextUtils.isEmpty(thumbPath)) {
                    thumbPath = "drawable://" + R.drawable.icon_person_circle_default;
                }
                album.thumbPath = thumbPath;
                album.path = thumbPath;

                publishProgress(album);
                Albums.put(album.id, album);

                String lastToken = "";
                // Before the first page, an invalid token is refreshed once. A failed refresh is
                // counted, and on the main thread it signs out and asks the receiver to log in
                // again. The next invalid-token run after such a failure gives up with isNoDatas
                // set and retryTime back at 0.
                if (!GoogleAPIProvider.getInstance().isTokenValid()) {
                    if (retryTime >= 1) {
                        isNoDatas = true;
                        retryTime = 0;
                        return null;
                    } else {
                        boolean refreshTokenResult = GoogleAPIProvider.getInstance().refreshToken();
                        if (!refreshTokenResult) {
                            retryTime++;
                            PurpleRainApp.getLastInstance().postInMainQuery(()->{
                                GoogleAPIProvider.signout();
                                if (receiver != null && receiver.get()!= null) {
                                    receiver.get().relogin();
                                }
                            });
                            return null;
                        } else {
                            lastToken = getAlbums(Albums, lastToken);
                        }
                    }
                } else {
                    lastToken = getAlbums(Albums, lastToken);
                }

                // Only the default album came back: refresh the token once and retry
                if (Albums.size() == 1) {
                    if (retryTime >= 1) {
                        isNoDatas = true;
                        retryTime = 0;
                        return null;
                    } else {
                        boolean refreshTokenResult = GoogleAPIProvider.getInstance().refreshToken();
                        if (!refreshTokenResult) {
                            retryTime++;
                            PurpleRainApp.getLastInstance().postInMainQuery(()->{
                                GoogleAPIProvider.signout();
                                if (receiver != null && receiver.get()!= null) {
                                    receiver.get().relogin();
                                }
                            });
                            return null;
                        } else {
                            lastToken = getAlbums(Albums, lastToken);
                        }
                    }
                }

                // Follows nextPageToken until it is empty (last page) or null (failed request).
                // pageFailed ends true only when the loop stopped on null. Example: the first page
                // returns token a, the loop fetches page a, that page returns an empty string, and
                // the loop ends with pageFailed false.
                boolean pageFailed = false;
                while (!TextUtils.isEmpty(lastToken) ) {
                    lastToken = getAlbums(Albums, lastToken);
                    pageFailed = lastToken == null;
                }
                if (Albums.size() <= 0) {
                    isNoDatas = true;
                    return null;
                }

                // The null progress is the receiver's end-of-list marker; keeping the cache only
                // after clean paging means a later enumAlbums goes back to the network.
                publishProgress((Album[]) null);
                if (!pageFailed) {
                    cachedAlbums = Albums;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Album... values) {
            // A null varargs array is the sentinel from publishProgress((Album[]) null); otherwise
            // one album is published per call.
            if (values == null) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotAlbum(null);
                }
            } else {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotAlbum(values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Album> albumList) {
            super.onPostExecute(albumList);
            // doInBackground returns null on every path, so whenever isNoDatas is set, the event
            // is tracked and gotPhoto(null, null) tells the receiver the result is empty.
            if (isNoDatas) {
                if (albumList == null || albumList.isEmpty()) {
                    trackGA("enumAlbums--->onPostExecute", "result is null");
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(null,null);
                    }
                }
            }
            // Runs for every task that completes without cancellation, passing the null root
            // album.
            if (receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(getRootAlbum());
            }
        }

        /**
         * Fetches one page of up to 50 albums, limited by the fields mask to cover URL, id, item
         * count and title, and merges it into Albums. Returns the next page token, or an empty
         * string on the last page because optString defaults to empty. Returns null when the
         * request fails or the response has no albums array.
         */
        private String getAlbums(LinkedHashMap<String, Album> Albums, String lastToken) {
            JSONObject json  = null;
            try {
                String address = "https://content-photoslibrary.googleapis.com/v1/albums?access_token=" + GoogleAPIProvider.getInstance().getUserToken() +"&pageSize=50";
                address = address + "&fields=" + "albums(coverPhotoBaseUrl,id,mediaItemsCount,title),nextPageToken";

                // The first call passes an empty token, so no pageToken parameter is added.
                if (!TextUtils.isEmpty(lastToken)) {
                    address += "&pageToken=" + lastToken;
                }

                json = HttpHelper.get(address);
            } catch (Exception e) {
                e.printStackTrace();
                trackGA("getAlbums", WrendaCommonUtils.getExceptionLocationInfo(e));
            }
            if (json == null){
                trackGA("getAlbums", "json=="+null+"!");
                return null;
            }

            try {
                JSONArray jsonArray = json.optJSONArray(KEY_ALBUMS);
                lastToken = json.optString(KEY_NEXT_PAGE_TOKEN);
                if (jsonArray == null) {
                    return null;
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject albumNodeItem = jsonArray.getJSONObject(i);

                        String id = albumNodeItem.getString(KEY_ID);
                        // An id seen before only raises that album's count by one instead of
                        // replacing the album.
                        Album album = Albums.get(id);
                        if (album == null) {
                            album = new Album();
                            album.from = Source.Picasa;
                            album.id = id;
                            String albumName = albumNodeItem.getString(KEY_ALBUM_NAME);
                            // The auto-backup album, matched ignoring case, is shown under the
                            // localized photos name and flagged.
                            if (!TextUtils.isEmpty(albumName) && albumName.equalsIgnoreCase(DEFAULT_ALBUM_NAME_AUTO_BACKUP)) {
                                albumName = RegionHelper.getString(R.string.TXT_PHOTOS);
                                album.isAutoBackupOfGoogle = true;
                            }
                            album.name = albumName;

                            // isNull is true for both a missing and a JSON null count, so either
                            // becomes 0.
                            if (albumNodeItem.isNull(KEY_ALBUM_COUNT)) {
                                album.count = 0;
                            } else {
                                album.count = albumNodeItem.getInt(KEY_ALBUM_COUNT);
                            }
                            album.thumbPath = albumNodeItem.getString(KEY_ALBUM_COVER_PATH);
                            album.path = album.thumbPath;
                            // Published before insertion, so the receiver sees each album as soon
                            // as it parses.
                            publishProgress(album);

                            Albums.put(id, album);
                        } else {
                            album.count += 1;
                        }

                    }catch (Exception e){
                        // A malformed album entry is logged and skipped; the rest of the page
                        // still parses.
                        PhotobookLogger.error(e.getMessage());
                    }
                }
            } catch (Exception e) {
                // Errors outside single items end this page but still return the token already
                // read, so paging can continue.
                e.printStackTrace();
                trackGA("getAlbums", WrendaCommonUtils.getExceptionLocationInfo(e));
            }
            return lastToken;
        }

    }

    @Override
    public boolean enumPhotos(Album album, final boolean forceUpdate) {
        // Without forceUpdate, a cached album is replayed under the provider monitor, the same
        // lock EnumPhotosTask holds when it writes the cache. Each photo goes out in order, then a
        // null photo and finishGotAlbum(album) as end markers, and the method returns true.
        if (!forceUpdate) {
            synchronized (this) {
                if (cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
                    ArrayList<Photo> arrayList = new ArrayList<>();
                    Iterator<String> iterator = cachedPhotos.get(album.id).keySet().iterator();
                    while (iterator.hasNext()) {
                        Photo photo = cachedPhotos.get(album.id).get(iterator.next());

                        if (receiver != null && receiver.get() != null) {
                            receiver.get().gotPhoto(album, photo);
                        }
                    }
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(album, null);
                        receiver.get().finishGotAlbum(album);
                    }

                    return true;
                }
            }
        }

        // Before a fetch, the receiver redraws its grid and gets finishGotAlbum(null); then any
        // running photo task is cancelled so its progress stops reaching the receiver.
        if (receiver != null && receiver.get() != null) {
            receiver.get().refreshGrid();
            receiver.get().finishGotAlbum(null);
        }
        if (photoAsyncTask != null) {
            photoAsyncTask.cancel(true);
        }
        photoAsyncTask = new EnumPhotosTask(album);
        AsyncTaskCompat.execute(photoAsyncTask, (Void) null);
        return false;
    }

    /**
     * Fetches every page of one album's photos, streams each accepted photo, and caches the
     * album's photos when paging ends cleanly. A null result means there was no user or no album,
     * and onPostExecute then does nothing; an empty list means the album had no usable photos.
     */
    private class EnumPhotosTask extends AsyncTask<Void, Photo, ArrayList<Photo>> {

        private Album mAlbum;
        public EnumPhotosTask(Album album) {
            mAlbum = album;
        }

        @Override
        protected ArrayList<Photo> doInBackground(Void... voids) {
            // Both early exits publish the null marker, so the receiver gets gotPhoto(mAlbum,
            // null).
            if(null == GoogleAPIProvider.getInstance().getUserId()) {
                publishProgress((Photo[]) null);
                return null;
            } else {
                if (mAlbum == null) {
                    publishProgress((Photo[]) null);
                    return null;
                }
                final String id = mAlbum.id;
                ArrayList<Photo> photoList = new ArrayList<>();

                String lastToken = "";
                lastToken = getPhotos(photoList, lastToken, mAlbum);

                // Same paging rule as album listing: stop on an empty or null token, with
                // pageFailed marking a stop on null.
                boolean pageFailed = false;
                while (!TextUtils.isEmpty(lastToken)) {
                    lastToken = getPhotos(photoList, lastToken, mAlbum);
                    pageFailed = lastToken == null;
                }

                // An empty result is returned without caching, so the next enumPhotos for this
                // album fetches again.
                if (photoList.size() <=  0) {
                    return photoList;
                }

                // The outer map is created lazily under the provider monitor, the same lock
                // enumPhotos reads it under.
                synchronized (PicasaGalleryProvider.this) {
                    if (cachedPhotos == null) {
                        cachedPhotos = new HashMap<>();
                    }
                }
                // Keying by id keeps API order and collapses repeated ids; the ids are the sized
                // URLs set in getPhotos.
                LinkedHashMap<String, Photo> photoMap = new LinkedHashMap<>();
                for (int i = 0; i < photoList.size(); i++) {
                    photoMap.put(photoList.get(i).id, photoList.get(i));
                }

                if (photoList.size() > 0) {
                    // Marks the album as having at least one usable photo.
                    mAlbum._hasPhotos = true;
                }

                if (!pageFailed) {
                    synchronized (PicasaGalleryProvider.this) {
                        cachedPhotos.put(mAlbum.id, photoMap);
                    }
                }

                return photoList;
            }
        }

        /**
         * Requests one page of up to 100 media items through HttpHelper.ask, with a fields mask
         * for URL, id, file name, size, creation time and MIME type, and appends accepted photos
         * to photoArrayList. Returns the next page token, an empty string on the last page, or
         * null when an input is null or the request yields no JSON.
         */
        private String getPhotos(ArrayList<Photo> photoArrayList, String lastToken, Album album) {
            if (photoArrayList == null || album == null) {
                return null;
            }
            String address = "https://photoslibrary.googleapis.com/v1/mediaItems:search?access_token=" + GoogleAPIProvider.getInstance().getUserToken();

            JSONObject json  = null;
            try {
                HashMap<String, String> params = new HashMap<>(2);
                params.put("pageToken", lastToken);
                // The synthetic album sends an empty albumId rather than its placeholder id.
                params.put("albumId", TextUtils.equals(album.id, DEFAULT_ALBUM_ID) ? "" : album.id);
                params.put("pageSize", String.valueOf(100));
                params.put("fields", "mediaItems(baseUrl,id,filename,mediaMetadata(creationTime,height,width),mimeType),nextPageToken");

                json = HttpHelper.ask(address, params);
            } catch (Exception e) {
                e.printStackTrace();
                trackGA("getPhotos", WrendaCommonUtils.getExceptionLocationInfo(e));
            }

            // A failed request publishes the null marker and returns null, which stops paging with
            // pageFailed set.
            if (json == null){
                publishProgress((Photo[]) null);
                trackGA("getPhotos", "json=="+null+"!");
                return null;
            }

            try {
                JSONArray photoItems = json.optJSONArray(KEY_PHOTO_MEDIA_ITEMS);
                lastToken = json.optString(KEY_NEXT_PAGE_TOKEN);

                // A page with no mediaItems is not treated as a failure: its token is still
                // returned.
                if (photoItems == null) {
                    return lastToken;
                }

                for (int i = 0; i< photoItems.length(); i++) {
                    JSONObject photoNodeItem = null;
                    try {
                        photoNodeItem = photoItems.getJSONObject(i);
                        // An item without a MIME type is dropped and lowers the count of any
                        // album, including the synthetic one.
                        if (photoNodeItem.isNull(KEY_PHOTO_MIME_TYPE)) {
                            album.count -= 1;
                            continue;
                        }
                        String id = photoNodeItem.getString(KEY_ID);
                        String mimeType = photoNodeItem.getString(KEY_PHOTO_MIME_TYPE);
                        // Only png, jpeg and jpg images are kept. For real albums, whose count
                        // started from the API total, each dropped item lowers the count: 10 items
                        // with 2 videos and 1 gif leave a count of 7. The synthetic album's count
                        // is not lowered here.
                        if (!mimeType.contains("image")) {
                            trackGA("getPhotos", "mimeType = image : " + mimeType);
                            if (!TextUtils.equals(album.id, DEFAULT_ALBUM_ID)) {
                                album.count -= 1;
                            }
                            continue;
                        }else {
                            if (!(mimeType.equalsIgnoreCase(MIME_TYPE_PNG) || mimeType.equalsIgnoreCase(MIME_TYPE_JPEG) || mimeType.equalsIgnoreCase(MIME_TYPE_JPG))) {
                                trackGA("getPhotos", "mimeType != image/png && image/jpeg : " + mimeType);
                                if (!TextUtils.equals(album.id, DEFAULT_ALBUM_ID)) {
                                    album.count -= 1;
                                }
                                continue;
                            }
                        }

                        JSONObject photoMetaData = photoNodeItem.getJSONObject(KEY_PHOTO_META_DATA);

                        Photo photo = new Photo();
                        photo.from = Source.Picasa;
                        photo.id = id;

                        photo.name = photoNodeItem.getString(KEY_PHOTO_FILE_NAME);
                        photo.height = photoMetaData.getInt(KEY_PHOTO_HEIGHT);
                        photo.width = photoMetaData.getInt(KEY_PHOTO_WIDTH);

                        // The full-size URL asks for the original dimensions: width 4032 and
                        // height 3024 give baseUrl=w4032-h3024. This sized URL then replaces the
                        // API id as the photo id.
                        photo.path = TextUtils.concat(photoNodeItem.getString(KEY_PHOTO_BASE_URL)
                                , "=w", Integer.toString(photo.width)
                                , "-", "h", Integer.toString(photo.height)).toString();
                        photo.id = photo.path;
                        if (photo.path.endsWith(".heic") || photo.path.endsWith(".HEIC")) {
                            trackGA("getPhotos", "mimeType = image/heic : " + photo.path);
                            if (!TextUtils.equals(album.id, DEFAULT_ALBUM_ID)) {
                                album.count -= 1;
                            }
                            continue;
                        }

                        // The thumbnail and the low-resolution preview ask the same base URL for
                        // boxes of 256 and 800 pixels.
                        photo.thumbPath = TextUtils.concat(photoNodeItem.getString(KEY_PHOTO_BASE_URL), "=w256-h256").toString();
                        photo.lowResPath = TextUtils.concat(photoNodeItem.getString(KEY_PHOTO_BASE_URL), "=w800-h800").toString();

                        String dateStr = photoMetaData.getString(KEY_PHOTO_CREATE_TIME);
                        // The pattern treats Z as a literal, so the formatter is set to UTC and
                        // fractional seconds are dropped before parsing. A ParseException is not a
                        // JSONException: it escapes the per-item catch and ends the rest of this page.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_ISO8601, Locale.getDefault());
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        if (!TextUtils.isEmpty(dateStr)) {
                            photo.timestamp = simpleDateFormat.parse(dateStr.replaceFirst("\\.\\d+Z$", "Z")).getTime();
                        }

                        // Each accepted photo adds one to the synthetic album's count; real albums
                        // already start from the API total.
                        if (TextUtils.equals(album.id, DEFAULT_ALBUM_ID)) {
                            album.count += 1;
                        }
                        photoArrayList.add(photo);
                        // Each photo reaches the receiver as soon as it is accepted, before the
                        // page finishes.
                        publishProgress(photo);

                    } catch (JSONException e) {
                        // An item with a missing or mistyped field is skipped alone.
                        e.printStackTrace();
                        trackGA("getPhotos", WrendaCommonUtils.getExceptionLocationInfo(e));
                    }

                }

            }catch (Exception e){
                // Other exceptions end this page but return the token already read, so the next
                // page is still fetched.
                e.printStackTrace();
                trackGA("getPhotos", WrendaCommonUtils.getExceptionLocationInfo(e));
            }
            return lastToken;
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            // A null array is the failure marker from publishProgress((Photo[]) null).
            if (values == null) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(mAlbum, null);
                }
            } else {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(mAlbum, values[0]);
                }
            }


        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photoArrayList) {
            super.onPostExecute(photoArrayList);
            // Null comes from the early exits, which have already sent their null marker, so
            // nothing more is reported.
            if (photoArrayList == null) {
               return;
            }else {
                // An album with no usable photos is reported as gotPhoto(null, null) before
                // finishing.
                if (photoArrayList.isEmpty()) {
                    trackGA("enumPhotos--->onPostExecute", "result is null");
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(null,null);
                    }
                }

                AppLogger.d("Picasa", "getPhotos--->photo total count = " + photoArrayList.size());

                if (receiver != null && receiver.get() != null) {
                    receiver.get().finishGotAlbum(mAlbum);
                }
            }
        }
    }

    /**
     * Sorts photos newest first and groups them by the dateTitle that LocalGalleryProvider formats
     * from each timestamp, keeping groups in first-seen order. Each group's photos are then handed
     * to the receiver for the album.
     */
    private void popupPhotoBaseOnDate(ArrayList<Photo> photoArrayList, Album album) {
        HashMap<String, ArrayList<Photo>> cacheDatePhotos = new HashMap<>();
        ArrayList<String> resultDateKey = new ArrayList<>();
        if (photoArrayList.size() > 0) {
            // Sorts by timestamp, descending: 300, 100, 200 become 300, 200, 100.
            Collections.sort(photoArrayList, new Comparator<Photo>() {
                @Override
                public int compare(Photo o1, Photo o2) {
                    if (o1.timestamp > o2.timestamp) {
                        return -1;
                    } else if (o1.timestamp == o2.timestamp) {
                        return 0;
                    }
                    return 1;
                }
            });

            for (int i = 0; i < photoArrayList.size(); i++) {
                final Photo photo = photoArrayList.get(i);
                HashMap<String, String> dateMsg = LocalGalleryProvider.getFormattedDateOnLocal(new Date(photo.timestamp));
                // Photos with the same dateTitle share a group; a key goes into resultDateKey only
                // the first time it appears.
                String dateKey = (String) dateMsg.get("dateTitle");

                if (cacheDatePhotos.containsKey(dateKey)) {
                    cacheDatePhotos.get(dateKey).add(photo);
                }else {
                    ArrayList<Photo> cacheDataListItems = new ArrayList<>();
                    cacheDataListItems.add(photo);
                    cacheDatePhotos.put(dateKey, cacheDataListItems);

                    resultDateKey.add(dateKey);
                }
            }

            // Because of the sort, groups run newest first; each date tile copies the handle title
            // and timestamp of its group's newest photo.
            for (int i = 0; i < resultDateKey.size(); i++) {
                Photo photoDate = new Photo();
                photoDate.from = Source.Picasa;
                photoDate.id = resultDateKey.get(i);
                photoDate.isDateTile = true;
                photoDate.dateTitle = resultDateKey.get(i);
                photoDate.handleTitle = cacheDatePhotos.get(resultDateKey.get(i)).get(0).handleTitle;
                photoDate.timestamp = cacheDatePhotos.get(resultDateKey.get(i)).get(0).timestamp;

                for (Photo photo : cacheDatePhotos.get(resultDateKey.get(i))) {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(album, photo);
                    }
                }
            }
        }
    }

    /**
     * Sends a Picasa analytics event with value 1, whose label carries the cart guid, the install
     * id and the message. Any exception is printed and swallowed, so tracking cannot interrupt
     * enumeration.
     */
    private void trackGA(String name, String message){
        try {
            Long value = 1L;
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"Picasa",name, "cart = "+ ShoppingCart.getInstance().getGuid()+", account = "+ Preference.getInstallID()+", msg = "+message, value);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
