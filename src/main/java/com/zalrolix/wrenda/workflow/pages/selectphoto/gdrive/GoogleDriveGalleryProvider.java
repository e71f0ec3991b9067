/*
 * Browses Google Drive as a photo gallery. enumPhotos either replays what was already fetched for
 * an album, or starts a background MyTask that lists an album's folders and JPEG/PNG images
 * through the Drive files list API. Folders become Album entries keyed by id in cachedAlbums, and
 * images become Photo entries grouped by parent id in cachedPhotos. Both reach the receiver
 * through gotPhoto and are closed by finishGotAlbum. searchingAlbumThread and both caches are
 * shared between the main thread and the task, guarded by the provider's monitor, and a virtual
 * shared-with-me album sits under root.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.gdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class GoogleDriveGalleryProvider extends GoogleGalleryProvider {
    private static final String TAG = "GoogleDriveGalleryProvider";

    /**
     * Request codes for activity results; only REQUEST_CODE_RESOLUTION is acted on in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    public static final int REQUEST_CODE_CREATOR = 2;
    public static final int REQUEST_CODE_RESOLUTION = 3;

    /**
     * Drive accepts "root" as an alias for the top folder, so this id goes straight into the "in
     * parents" query.
     */
    public static final String GOOGLE_DRIVE_ROOT = "root";

    /**
     * Id of the virtual shared album; it is not a Drive folder id, and doInBackground compares
     * against it to switch to the sharedWithMe query.
     */
    private static final String GOOGLE_DRIVE_SHARED_WITH_ME = "sharedWithMe";

    private Album mRootAlbum = new Album();
    private Album mSharedAlbum = new Album();

    /**
     * Fetched again on every enumPhotos call, so a sign-in that happens after construction is
     * picked up; a null service or null mService makes the task return false.
     */
    GoogleAPIProvider.GoogleDriveService googleDriveService = null;

    // parent album id -> (photo id -> photo)
    private HashMap<String, LinkedHashMap<String, Photo> > cachedPhotos = new HashMap<>();
    // album id -> album
    private HashMap<String, Album > cachedAlbums = new HashMap<>();

    /**
     * Album ids whose fetch has been started. An id stays after a successful fetch, marking its
     * cache as filled, and is removed only when the Drive request throws, so the next call fetches
     * again.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList<String>();

    /**
     * Sets up the root album and the shared album; the shared album's parentID is root, so the
     * child scan in doInBackground lists it whenever root is browsed.
     */
    public GoogleDriveGalleryProvider(SelectPhotoFragment selectPhoto) {
        super(selectPhoto);

        mRootAlbum.name = GOOGLE_DRIVE_ROOT;
        mRootAlbum.id = GOOGLE_DRIVE_ROOT;

        //- share with me
        mSharedAlbum.name = GOOGLE_DRIVE_SHARED_WITH_ME;
        mSharedAlbum.id = GOOGLE_DRIVE_SHARED_WITH_ME;
        mSharedAlbum.path = "folder.jpg";
        mSharedAlbum.thumbPath = "folder.jpg";
        mSharedAlbum.name = GOOGLE_DRIVE_SHARED_WITH_ME;
        mSharedAlbum.from = Source.GoogleDrive;
        mSharedAlbum.parentID = GOOGLE_DRIVE_ROOT;
        // The display name becomes a localized string, while the id keeps the constant that the
        // query switch and parent matching compare against.
        mSharedAlbum.name = PurpleRainApp.getLastInstance().getString(R.string.TITLE_GD_SHARED_WITH_ME);

        mRootAlbum.from = Source.GoogleDrive;

        googleDriveService = GoogleAPIProvider.getInstance().getGoogleDriveService();
    }

    /**
     * Only a non-OK resolution result is handled, by telling the receiver the login failed; an OK
     * result or any other request code is ignored.
     */
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case REQUEST_CODE_RESOLUTION:
                if(resultCode != Activity.RESULT_OK){
                    if (receiver != null && receiver.get() != null)
                        receiver.get().loginFailed();
                }
                break;
        }
    }

    @Override
    public Album getRootAlbum() {
        return mRootAlbum;
    }

    @Override
    public synchronized boolean enumPhotos(Album album, boolean forceRefresh) {
        if(receiver == null || album == null)
            return false;
        googleDriveService = GoogleAPIProvider.getInstance().getGoogleDriveService();
        // Cache path, taken when this album's fetch was already started and no refresh is forced;
        // for example, reopening a browsed folder replays its subfolders and photos with no
        // network call.
        if(!forceRefresh && searchingAlbumThread.contains(album.id)){
            boolean putEmptyMessage = false;
            // Child albums are found by scanning every cached album for a parentID equal to this
            // album's id, ignoring case; putEmptyMessage records whether anything was delivered.
            if(null != cachedAlbums) {
                for(String id:cachedAlbums.keySet()) {
                    Album childAlbum = cachedAlbums.get(id);
                    if (childAlbum != null && childAlbum.parentID != null && childAlbum.parentID.compareToIgnoreCase(album.id) == 0
                            && receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(album, childAlbum);
                        if(!putEmptyMessage) {
                            putEmptyMessage = true;
                        }
                    }
                }
            }

            //- show cached assets
            if(null != cachedPhotos && cachedPhotos.containsKey(album.id)) {
                for (String id2 : cachedPhotos.get(album.id).keySet()) {
                    if (receiver != null && receiver.get() != null)
                        receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(id2));
                    if(!putEmptyMessage) {
                        putEmptyMessage = true;
                    }
                }
                if(!putEmptyMessage)
                {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(null, null); //- put empty photo asset
                        receiver.get().finishGotAlbum(null); //- there are no album/photo asset, so update view empty mark
                    }
                }else {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(album, null);
                        receiver.get().finishGotAlbum(album); //- update album
                    }
                }
                return true;
            }else if(!putEmptyMessage) {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(null, null); //- put empty photo asset
                        receiver.get().finishGotAlbum(null); //- there are no album/photo asset, so update view empty mark
                    }
            }else if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(album, null);
                receiver.get().finishGotAlbum(album); //- update album
            }

        }else {
            // Fetch path: the id is marked before the task runs, so a repeated non-forced call
            // during the fetch takes the cache path instead of starting a second task.
            if (!searchingAlbumThread.contains(album.id))
                searchingAlbumThread.add(album.id);

            // finishGotAlbum(null) lets the view show a waiting state until the task publishes
            // results.
            if (receiver != null && receiver.get() != null)
                receiver.get().finishGotAlbum(null); //- wait for albums/photos

            new MyTask(album).execute(album);
        }

        return false;
    }

    @Override
    public void release() {
        super.release();
        receiver = null;
    }

    /**
     * Returns root only when parentID is null; otherwise returns the cached parent, which is null
     * if that parent was never cached.
     */
    public Album getParentAlbum(Album album) {
        if(null != cachedAlbums && null != album.parentID)
            return cachedAlbums.get(album.parentID);
        return getRootAlbum();
    }

    @Override
    public boolean enumAlbums() {
        //- albums are enumerated through enumPhotos
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        //- albums are enumerated through enumPhotos
        return false;
    }

    /**
     * Runs one paged Drive listing for an album off the main thread and writes results into the
     * shared caches. It then publishes the album's children from those caches, and onPostExecute
     * turns a false result into a relogin.
     */
    private class MyTask extends AsyncTask<Album, Photo, Boolean> {
        private Album mAlbum;

        public MyTask(Album album) {
            mAlbum = album;
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            // publishProgress is called with one item at a time, so only values[0] is read.
            if (receiver != null && receiver.get() != null)
                receiver.get().gotPhoto(mAlbum, values[0]);
        }

        private void relogin() {
            // Posted with a delay of 100, it signs the Drive service out before asking the
            // receiver to log in again.
            PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                @Override
                public void run() {
                    if (googleDriveService != null)
                        googleDriveService.signout();

                    if (receiver != null && receiver.get() != null)
                        receiver.get().relogin();
                }
            }, 100);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(receiver != null) {
                if (!result) {
                    relogin();
                }else if(!mAlbum._hasPhotos) {
                    if(receiver != null && receiver.get() != null)
                        receiver.get().gotPhoto(null, null); //- put empty photo asset
                }else {
                    if(receiver != null && receiver.get() != null) {
                        receiver.get().finishGotAlbum(mAlbum); //- update album/photo view
                    }
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Album... albums) {
            Album pickingAlbum = albums[0];
            try {
                // Without a service the task stops before any network call, and onPostExecute
                // turns the false into a relogin.
                if (googleDriveService == null || googleDriveService.mService == null) {
                    return false;
                }

                Drive.Files.List request = googleDriveService.mService.files().list();

                // The shared album has no Drive parent to filter on, so it uses sharedWithMe;
                // other albums filter on their id in parents, and both keep only non-trashed
                // folders and JPEG/PNG images.
                if (pickingAlbum.id.equals(mSharedAlbum.id))
                    request.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder'" +
                            " or mimeType contains 'image/jpeg' or mimeType contains 'image/png') and sharedWithMe"
                    );
                else
                    request.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder'" +
                            " or mimeType contains 'image/jpeg' or mimeType contains 'image/png') and '" + pickingAlbum.id + "' in parents"
                    );
                // Partial response: only these fields are returned, so any other File getter
                // yields null here.
                request.setFields("kind,nextPageToken,files(kind,id,name,mimeType,parents,webContentLink,thumbnailLink,createdTime,md5Checksum,imageMediaMetadata(width,height))");

                // Pages are fetched until nextPageToken is null or empty; each page's token is set
                // on the same request before the loop test.
                do {
                    FileList result = request.execute();
                    LinkedHashMap photos;
                    for (File file : result.getFiles()) {
                        // Only the exact folder MIME type becomes an Album; every other matched
                        // file is treated as a photo.
                        if(file.getMimeType().equals("application/vnd.google-apps.folder")) {
                            Album album = new Album();
                            album.id = file.getId();
                            album.path = "folder.jpg";
                            album.thumbPath = "folder.jpg";
                            album.name = file.getName();
                            album.from = Source.GoogleDrive;

                            List<String> parents = file.getParents();
                            String parentID = null;
                            // While browsing root (its name contains "root"), the first parent is
                            // replaced by the root album id, because Drive reports the real folder
                            // id rather than the alias. Folders without parents attach to the
                            // shared album only while it is being browsed.
                            if(null != parents && parents.size()>0) {
                                parentID = parents.get(0);
                                if(pickingAlbum.name.contains(GOOGLE_DRIVE_ROOT))
                                    album.parentID = mRootAlbum.id;
                                else
                                    album.parentID = parentID;
                            }else {
                                if(pickingAlbum.id.equals(mSharedAlbum.id)) {
                                    album.parentID = mSharedAlbum.id;
                                }
                            }

                            synchronized (GoogleDriveGalleryProvider.this) {
                                // A folder already cached keeps its first entry, so seeing it
                                // again does not change its parentID.
                                if (!cachedAlbums.containsKey(album.id))
                                    cachedAlbums.put(album.id, album);
                            }

                        }else {
                            Photo photo = new Photo();
                            photo.from = Source.GoogleDrive;
                            photo.id = file.getId();
                            photo.name = file.getName();
                            // The timestamp is the created time in epoch milliseconds and stays
                            // unset when Drive gives none.
                            if (file.getCreatedTime() != null)
                                photo.timestamp = file.getCreatedTime().getValue();

                            photo.checkSum = file.getMd5Checksum();

                            File.ImageMediaMetadata metadata = file.getImageMediaMetadata();
                            if (metadata != null) {
                                photo.width = metadata.getWidth();
                                photo.height = metadata.getHeight();
                            }

                            photo.thumbPath = photo.lowResPath = file.getThumbnailLink();

                            // Files without a thumbnail link are skipped entirely, so they never
                            // enter cachedPhotos.
                            if(TextUtils.isEmpty(photo.thumbPath)) //- skip empty thumb image
                                continue;

                            // The full-size path is the Drive v3 media download URL for the file
                            // id, with the current user token as a query parameter.
                            photo.path = String.format("https://www.googleapis.com/drive/v3/files/%s?alt=media&access_token=%s", file.getId(), GoogleAPIProvider.getInstance().getUserToken());
                            AppLogger.debug("GoogleDrive:thumb", photo.thumbPath + "");
                            AppLogger.debug("GoogleDrive:source", file.getId() + " ");

                            // Example: thumbnail ".../abc=s220" gives the index of "s220", so
                            // lowResPath becomes ".../abc=s640"; other thumbnails keep lowResPath
                            // equal to thumbPath.
                            if (null != photo.thumbPath && photo.thumbPath.endsWith("=s220")) {
                                int index = photo.thumbPath.lastIndexOf("s220");
                                photo.lowResPath = photo.thumbPath.substring(0, index) + "s640";
                            }

                            List<String> parents = file.getParents();
                            // Photos with no parents default to root, unless the shared album is
                            // being browsed.
                            String parentID = GOOGLE_DRIVE_ROOT; //-default: root
                            if(null != parents && parents.size()>0) {
                                parentID = parents.get(0);
                                if(pickingAlbum.name.contains(GOOGLE_DRIVE_ROOT))
                                    parentID = mRootAlbum.id;
                            }else {
                                if(pickingAlbum.id.equals(mSharedAlbum.id))
                                    parentID = mSharedAlbum.id;
                            }

                            synchronized (GoogleDriveGalleryProvider.this) {
                                // Photos are grouped per parent id, and a later Photo with the
                                // same id replaces the earlier one; the lock is needed because
                                // enumPhotos reads this map on the main thread.
                                if (cachedPhotos.containsKey(parentID)) {
                                    photos = cachedPhotos.get(parentID);
                                } else {
                                    photos = new LinkedHashMap<String, Photo>();
                                    cachedPhotos.put(parentID, photos);
                                }
                                photos.put(photo.id, photo);
                            }
                        }
                    }
                    request.setPageToken(result.getNextPageToken());
                } while (request.getPageToken() != null && request.getPageToken().length() > 0);
            } catch (UserRecoverableAuthIOException e) {
                // Dropping the id lets the next non-forced enumPhotos call start a fresh fetch
                // after signing in again.
                synchronized (GoogleDriveGalleryProvider.this) {
                    searchingAlbumThread.remove(pickingAlbum.id);
                }
                return false;
            }  catch (IOException e) {
                e.printStackTrace();
                synchronized (GoogleDriveGalleryProvider.this) {
                    searchingAlbumThread.remove(pickingAlbum.id);
                }
                return false;
            }

            //- update ui when browsing a parent (1) browsing Root (2) browsing drive folders
            if(null != cachedAlbums) {
                synchronized (GoogleDriveGalleryProvider.this) {
                    if(!cachedAlbums.containsKey(pickingAlbum.id)) {
                        cachedAlbums.put(pickingAlbum.id, pickingAlbum);
                    }
                    if(pickingAlbum.id.equals(mRootAlbum.id) && !cachedAlbums.containsKey(mSharedAlbum.id))
                        cachedAlbums.put(mSharedAlbum.id, mSharedAlbum);
                }

                // Each cached album whose parentID equals the picked id is published, and any
                // published item sets _hasPhotos so onPostExecute skips the empty marker.
                for (Album childAlbum:cachedAlbums.values()) {
                    if (childAlbum.parentID !=null && childAlbum.parentID.equals(pickingAlbum.id)) {
                        publishProgress(childAlbum);
                        if(!mAlbum._hasPhotos)
                            mAlbum._hasPhotos = true;
                    }
                }
            }

            //- update ui when browsing a parent (1) browsing Root (2) browsing drive folders
            if(null != cachedPhotos && cachedPhotos.containsKey(pickingAlbum.id)) {
                Collection<Photo> assets = cachedPhotos.get(pickingAlbum.id).values();
                Iterator<Photo> iterator = assets.iterator();
                while (iterator.hasNext()) {
                    publishProgress(iterator.next());
                    if(!mAlbum._hasPhotos)
                        mAlbum._hasPhotos = true;
                }
            }

            return true;
        }
    }
}
