/*
 * Uploads the photo of one cart item to the photobook server, stopping at the first attempt that
 * succeeds. First it tries a server upload naming a local file. Next come direct file uploads: the
 * local file itself, or a cached Google Drive copy. Otherwise the server fetches the image from a
 * URL, which is first resolved for OneDrive, Instagram, Dropbox or Flickr. startAsynchronous
 * stores the listener and runs startSynchronous on a new thread. handleUploadResponse reports
 * success, the finally block reports failure, and ProgressRequestBody feeds progress.
 * UploadController.cancelTask is called for the item after every attempt.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.text.TextUtils;

import com.googlecode.flickrjandroid.photos.Size;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.flickr.FlickrHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

public class PhotoUploadRequest {

    /**
     * Called on whichever thread runs startSynchronous, which is a new thread when the upload was
     * started through startAsynchronous.
     */
    public interface UploadListener {
        /**
         * cartId receives photoBookId; uploadTime is the server's "datetime" value, or "" when the
         * response has none.
         */
        void uploadRequestFinished(PhotoUploadRequest request, String uploadTime, String cartId);

        void uploadRequestProgress(PhotoUploadRequest request, float progress);

        void uploadRequestFailed(PhotoUploadRequest request);
    }

    /**
     * Holds the request to run; a null request makes run do nothing.
     */
    class UploadTask implements Runnable {
        PhotoUploadRequest request = null;

        public UploadTask(PhotoUploadRequest aRequest) {
            request = aRequest;
        }

        public void run() {
            if (request != null) {
                request.startSynchronous();
            }
        }
    }

    private UploadListener listener = null;
    private CartItem item;
    private String imageUrl;
    /**
     * Set only for items that are not local files.
     */
    private String fallbackUrl;
    private String itemId;
    private String photoBookId;
    private long startTime;
    private boolean isLocalFile;
    private long transferredBytes;
    private long photoCreateTime;
    /**
     * Set only for local files. When non-empty it enables the first, path-based server upload.
     */
    private String fileName;

    public PhotoUploadRequest(CartItem item, boolean isLocalFile, String aFileName, long createTime) {
        this.item = item;
        this.imageUrl = toFilePath(item);
        this.itemId = item.getItemID();

        // Shopping cart items use the cart's GUID as the cart ID; other items use their own photo
        // book ID.
        if (item instanceof ShoppingCart.CartItem) {
            this.photoBookId = ShoppingCart.getInstance().getGuid();
        } else {
            this.photoBookId = item.getPhotoBookID();
        }

        this.isLocalFile = isLocalFile;
        this.transferredBytes = 0;
        if (!this.isLocalFile) {
            fallbackUrl = item.getUriFallBack();
        } else {
            fileName = aFileName;
        }
        // Feeds elapsedMillis, which trackRequestInfo reports.
        this.startTime = System.currentTimeMillis();
        this.photoCreateTime = createTime;
    }

    public CartItem getItem() {
        return item;
    }

    private String toFilePath(CartItem cartItem) {
        String imageUrl = cartItem.getUri();
        return imageUrl.replaceFirst("file://", "");
    }

    public void startAsynchronous(UploadListener aListener) {
        // The listener is set before the thread starts, so startSynchronous sees it from the
        // beginning.
        listener = aListener;
        UploadTask t = new UploadTask(this);
        new Thread(t).start();
    }

    public boolean isLive() {
        // A missing listener records a "Zombie" tracking event and reports the request as not
        // live.
        if (listener == null) {
            trackRequestInfo("Zombie");
            return false;
        }

        return true;
    }

    // only the last 4096 bytes of the file take part in the hash
    private InputStream trimStreamForHash(FileInputStream fileInputStream) {
        try {
            // For example, a 10000-byte file skips 5904 bytes and leaves the last 4096. A file of
            // 4096 bytes or fewer is hashed whole.
            int len = fileInputStream.available();
            int skipSize = len - 4096;
            if (skipSize > 0) {
                fileInputStream.skip(skipSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return fileInputStream;
    }

    /**
     * Returns "" when opening or hashing throws. The stream is closed in finally on both paths.
     */
    private String computeFileHash(String file) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            return HashUtils.getStreamHash(trimStreamForHash(fileInputStream));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean startSynchronous() {
        ProgressRequestBody.ProgressListener progressListener = new ProgressRequestBody.ProgressListener() {
            @Override
            public void transferred(float num) {
                // Progress is forwarded only while a listener is set.
                if (listener != null) {
                    listener.uploadRequestProgress(getRequestPtr(), num);
                }
            }
        };

        boolean successful = false;
        JSONObject jsonObject;
        HashMap albumDict;
        try {

            if (TextUtils.isEmpty(photoBookId)) {
                listener.uploadRequestFailed(this);
                return false;
            }

            AppLogger.debug("Uploading===", "start: " + itemId);
            // The server receives the local path and the name with ".jpg" appended, not the file
            // bytes.
            if (fileName != null && !fileName.isEmpty()) {  // local file
                albumDict = new HashMap<>();
                albumDict.put("fileName", fileName + ".jpg");
                albumDict.put("CartID", photoBookId);
                albumDict.put("imageUrl", imageUrl);  // this imageUrl is the local file path
                albumDict.put("source", item.getSource().name().toLowerCase());
                if (fallbackUrl != null) {
                    albumDict.put("imageFallbackUrl", fallbackUrl);
                }

                String remotePhotoUploadLink = DeveloperPreferences.getRemotePhotoUploadLink();
                // A non-empty developer upload link replaces the default endpoint.
                jsonObject = TextUtils.isEmpty(remotePhotoUploadLink) ? PhotoBookAPI.getsInstance().serverUpload(albumDict) : PhotoBookAPI.getsInstance().serverUpload(remotePhotoUploadLink, albumDict);

                successful = handleUploadResponse(jsonObject);

                // The finally block still runs after this return: it calls cancelTask and skips
                // the failure callback because successful is true.
                if (successful) {
                    return true;
                }
            }

            // For example, item "abc" gives "abc.jpg". It is the photo ID for file uploads and the
            // fileName for the URL upload.
            String localFileName = itemId + ".jpg";
            boolean uploadedLocally = false;
            if (isLocalFile) {
                // Only the last 4096 bytes are hashed; see trimStreamForHash.
                String md5 = computeFileHash(imageUrl);
                successful = handleUploadResponse(uploadLocalFile(progressListener, imageUrl, localFileName, new File(imageUrl), md5));
                // Set whether or not the upload succeeded, so the URL upload below is skipped
                // after any file attempt.
                uploadedLocally = true;
            }

            // a Google Drive photo that was downloaded before is uploaded from the cache
            if (item.getSource() == Source.GoogleDrive) {
                // Uses the same cache name that downloadFileContent writes, so a file downloaded
                // by an earlier fallback is reused. Its result overwrites any earlier value of
                // successful.
                String cachedFile = PurpleRainApp.getLastInstance().getCacheDir().getAbsolutePath() + "/source-gd-" + itemId;
                File cachedContent = new File(cachedFile);
                if (cachedContent.exists()) {
                    successful = handleUploadResponse(uploadLocalFile(progressListener, cachedFile, localFileName, cachedContent, computeFileHash(cachedFile)));
                    uploadedLocally = true;
                }
            }

            if (item.getSource() == Source.OneDrive) {
                try {
                    // Replaces imageUrl with a fresh "@content.downloadUrl" from the item's
                    // metadata. optString gives "" if the key is missing, and any exception keeps
                    // the old URL.
                    com.onedrive.sdk.extensions.Item driveItem = OneDriveGalleryProvider.getOneDriveClient().getDrive().getItems(item.getPhotoId()).buildRequest().get();
                    imageUrl = new JSONObject(driveItem.getRawObject().toString()).optString("@content.downloadUrl");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Large-size Instagram media URLs are resolved through their redirect. An empty
            // redirect falls back to fallbackUrl, which may be null and is then caught by the null
            // check below.
            if (item.getSource() == Source.Instagram && imageUrl.contains("/media?size=l")) {
                String redirectURL = HttpHelper.getRedirectURL(imageUrl);
                if (TextUtils.isEmpty(redirectURL)) {
                    imageUrl = fallbackUrl;
                } else {
                    imageUrl = redirectURL;
                }
            }

            if (!uploadedLocally) {
                albumDict = new HashMap<>();
                albumDict.put("fileName", localFileName);
                albumDict.put("CartID", photoBookId);
                try {
                    // Formatted in UTC with a US locale; for example 0 becomes "1970-01-01
                    // 00:00:00".
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    albumDict.put("photoCreateTime", format.format(new Date(photoCreateTime)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (imageUrl == null) {
                    listener.uploadRequestFailed(this);
                    return false;
                }

                // Removing the prefix leaves a Dropbox path, which the Dropbox client exchanges
                // for a temporary download link.
                if (imageUrl.startsWith("https://db.tt")) {
                    imageUrl = imageUrl.replaceFirst("https://db.tt", "");
                    String link = DropboxGalleryProvider.DropboxClientFactory.getClient().files().getTemporaryLink(imageUrl).getLink();
                    if (TextUtils.isEmpty(link)) {
                        listener.uploadRequestFailed(this);
                        return false;
                    }
                    albumDict.put("imageUrl", link);
                } else if (imageUrl.startsWith("filckr://")) {
                    String flickrSource = findFlickrOriginalSource(imageUrl.substring(9));
                    if (flickrSource == null) {
                        listener.uploadRequestFailed(this);
                        return false;
                    }
                    albumDict.put("imageUrl", flickrSource);
                } else {
                    String debugSuffix = "";
                    if (item.getSource() == Source.GoogleDrive) {
                        // replace the stored access token with the current one
                        int indexOf = imageUrl.indexOf("&access_token");
                        // A match at index 0 is ignored. Everything from "&access_token" onward is
                        // replaced with the current token; for example "…?id=1&access_token=old"
                        // becomes "…?id=1&access_token=" followed by the new token.
                        if (indexOf > 0) {
                            imageUrl = imageUrl.substring(0, indexOf);
                            imageUrl = imageUrl + "&access_token=" + GoogleAPIProvider.getInstance().getUserToken();
                        }
                        // When this preference is set, "downloadLocalDebug" is appended to both
                        // the image URL and the fallback URL.
                        if (PreferenceStore.instance().getBoolean("GoogleDriveDownloadLocalPhoto", false)) {
                            debugSuffix = "downloadLocalDebug";
                        } else {
                            debugSuffix = "";
                        }
                    }
                    albumDict.put("imageUrl", imageUrl + debugSuffix);
                    if (fallbackUrl != null) {
                        albumDict.put("imageFallbackUrl", fallbackUrl + debugSuffix);
                    }
                }

                // OneDrive items never send file_size.
                if (item.fileSize != null && item.getSource() != Source.OneDrive) {
                    albumDict.put("file_size", item.fileSize);
                }

                // item.md5 holds whatever hash the source supplied. Dropbox gives sha256, OneDrive
                // sha1 and every other source md5. The pair is sent only when the hash is
                // non-empty.
                if (item.md5 != null) {
                    String hashType;
                    if (item.getSource() == Source.Dropbox) {
                        hashType = "sha256";
                    } else if (item.getSource() == Source.OneDrive) {
                        hashType = "sha1";
                    } else {
                        hashType = "md5";
                    }
                    if (!TextUtils.isEmpty(hashType) && !TextUtils.isEmpty(item.md5)) {
                        albumDict.put("hashType", hashType);
                        albumDict.put("hash", item.md5);
                    }
                }

                albumDict.put("source", item.getSource().name().toLowerCase());

                String remotePhotoUploadLink = DeveloperPreferences.getRemotePhotoUploadLink();
                jsonObject = TextUtils.isEmpty(remotePhotoUploadLink) ? PhotoBookAPI.getsInstance().serverUpload(albumDict) : PhotoBookAPI.getsInstance().serverUpload(remotePhotoUploadLink, albumDict);

                successful = handleUploadResponse(jsonObject);

                // the server could not fetch the Google Drive photo, so download it and upload the file
                if (!successful && item.getSource() == Source.GoogleDrive) {
                    // Passes the item URI; downloadFileContent returns false at once when it is
                    // empty.
                    successful = downloadFileContent(item.getPhotoId(), item.getUri(), item.md5, progressListener);
                }
            }
        } catch (Exception e) {
            // Any exception is sent to analytics. The finally block then reports failure unless
            // successful is true, and always calls cancelTask.
            PhotobookLogger.sendExceptionToGA(e, "For analyze uploading error issue!");
        } finally {
            if (!successful && listener != null)
                listener.uploadRequestFailed(this);
            UploadController.sharedController().cancelTask(item);
        }
        return false;
    }


    private JSONObject uploadLocalFile(ProgressRequestBody.ProgressListener progressListener, String fileName, String photoID, File fileContent, String md5) {
        // Reorders the arguments for HttpHelper: the ".jpg" name passed as photoID goes first,
        // then the file path, cart ID, hash, create time, file and listener.
        return HttpHelper.localUploadWithHttpUrlConnection(photoID, fileName, photoBookId, md5,
                photoCreateTime, fileContent, progressListener);
    }

    /**
     * Downloads the Google Drive file into the shared cache name, then uploads it with
     * PhotoBookAPI.localUpload. Returns false when the URL is empty, the download fails or the
     * file is missing afterwards.
     */
    public boolean downloadFileContent(String photoID, String photoURL, String md5, final ProgressRequestBody.ProgressListener progressListener) throws Exception {
        if (TextUtils.isEmpty(photoURL)) {
            return false;
        }

        // item.uploadProgress is set to 0.01 both before and after the download.
        item.uploadProgress = 0.01f;
        String filename = PurpleRainApp.getLastInstance().getCacheDir().getAbsolutePath() + "/" + "source-gd-" + itemId;
        boolean result = GoogleAPIProvider.getInstance().getGoogleDriveService().downloadFile(photoID, md5, filename);
        if (result) {
            item.uploadProgress = 0.01f;
            trackRequestInfo("GD Download");
            File fileContent = new File(filename);
            if (fileContent.exists()) {
                String fileHash = computeFileHash(filename);
                String localFileName = itemId + ".jpg";
                JSONObject jsonObject = PhotoBookAPI.getsInstance().localUpload(localFileName, filename, photoBookId, fileHash, photoCreateTime, fileContent, progressListener);
                return handleUploadResponse(jsonObject);
            }
        }

        return false;
    }

    /**
     * Success requires "result" to be true. The listener then receives the "datetime" value, or
     * "", as uploadTime. A non-string "datetime" throws ClassCastException, which startSynchronous
     * catches.
     */
    private boolean handleUploadResponse(JSONObject jsonObject) throws JSONException {
        String uploadTime = null;
        boolean successful = false;

            // The response needs a "result" key that optBoolean reads as true; a missing response
            // or key means failure.
            if (jsonObject != null && jsonObject.has("result") && jsonObject.optBoolean("result")) {
                successful = true;
                uploadTime = "";
                if (jsonObject.has("datetime")) {
                    uploadTime = (String) jsonObject.get("datetime");
                }

                // A non-empty "backup_url" becomes the item's fallback URI and the item is saved.
                // Later requests built from that item read it back as fallbackUrl.
                if (!TextUtils.isEmpty(jsonObject.optString("backup_url"))) {
                    if (item != null) {
                        item.setUriFallBack(jsonObject.optString("backup_url"));
                        item.saveToFile();
                    }
                }

                if (listener != null) {
                    listener.uploadRequestFinished(this, uploadTime, photoBookId);
                }
            }


        return successful;
    }

    /**
     * Returns the source of the first size labelled Size.ORIGINAL. Returns null when no such size exists or
     * when reading the sizes throws, including when the collection is null.
     */
    private String findFlickrOriginalSource(String photoID) {
        Collection<Size> sizes = FlickrHelper.FlickerGetPhotoSizes(photoID);

        try {
            for (Size size : sizes) {
                // The first matching size is used, in the order the collection returns them.
                if (size.getLabel() == Size.ORIGINAL) {
                    return size.getSource();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private long elapsedMillis() {
        return (System.currentTimeMillis() - startTime);
    }

    /**
     * Logs and tracks the status with connection type, elapsed seconds, IDs and the local flag;
     * for example 2500 ms is reported as 2.5. Exceptions are swallowed so tracking cannot break an
     * upload.
     */
    public void trackRequestInfo(String status) {
        try {
            String loggedUrl = imageUrl;
            // keep the Google Drive access token out of the log
            if (loggedUrl != null && loggedUrl.indexOf("&access_token") > 0) {
                loggedUrl = loggedUrl.substring(0, loggedUrl.indexOf("&access_token"));
            }
            AppLogger.error("FBYUploading Thread", status + " uploading: " + DeviceUtils.connectionType(NavigationUtils.getCurrentContext()) + " " + (elapsedMillis() / 1000.0f) + " secs " + loggedUrl + " " + itemId + " " + photoBookId + " " + isLocalFile);
            TrackerHelper.sendEvent(NavigationUtils.getCurrentContext(), "FBYUploading", status + " uploading", DeviceUtils.connectionType(NavigationUtils.getCurrentContext()) + " " + (elapsedMillis() / 1000.0f) + " " + photoBookId + " " + itemId + " " + isLocalFile + " " + transferredBytes, 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the anonymous progress listener pass the enclosing request, since this inside that
     * class refers to the listener.
     */
    public PhotoUploadRequest getRequestPtr() {
        return this;
    }
}
