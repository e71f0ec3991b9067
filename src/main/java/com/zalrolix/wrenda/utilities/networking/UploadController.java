/*
 * Tracks in-flight photo uploads as UploadTask entries and starts a PhotoUploadRequest for each
 * accepted CartItem. Local-file and remote uploads are capped separately by limits from
 * DeveloperPreferences. addTask rejects items when offline, already queued or already uploaded. It
 * picks a FREEPRINTS_TEMP name when the photo is found in a stored book, then starts the request
 * asynchronously. On success or failure the listener updates the item and removes the task via
 * cancelTask so a slot frees up. checkAllTasks sweeps out tasks whose request is missing, no
 * longer live, or older than five minutes.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.support.media.ExifInterface;

import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBookDb;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class UploadController {

    /**
     * Process-wide instance used by UploadScheduler; subclasses build their own through the
     * protected constructor.
     */
    private final static UploadController instance = new UploadController();
    public static UploadController sharedController(){
        return instance;
    }

    /**
     * Non-static inner class, so each task holds its controller; local decides which cap the task
     * counts against.
     */
    public class UploadTask {
        public CartItem item;
        public long startedAt;
        public PhotoUploadRequest request;
        public boolean local;
        public UploadTask(CartItem item, long startedAt, boolean local) {
            this.item = item;
            this.startedAt = startedAt;
            this.local = local;
            this.request = null;
        }
    }
    /**
     * Vector synchronizes each call, but index loops can still race with removals, hence the try
     * blocks around each get.
     */
    protected Vector<UploadTask> tasks;

    /**
     * Ordinary void method that replaces the list, so tracked tasks are forgotten while their
     * requests keep running, and later callbacks find nothing to remove.
     */
    public void RestFBYUploadController(){
      tasks = new Vector<UploadTask>();
    }
    protected UploadController() {
        tasks = new Vector<UploadTask>();
    }

    public boolean canAddLocalTask() {
        // The limit is read on every check, so a changed developer setting applies to the next
        // check; a limit of 0 or less blocks every new local task.
        if (countLocalTasks() < DeveloperPreferences.getLocalUploadNumber()) {
            return true;
        }
        return false;
    }
    public boolean canAddRomoteTask() {
        if (countRemoteTasks() < DeveloperPreferences.getServerUploadNumber()) {
            return true;
        }
        return false;
    }

    private int countTasks(boolean isLocal) {
        int count = 0;
        for (int i = 0; i < tasks.size(); i++) {
            UploadTask task = null;
            try {
                // If another thread shrinks the Vector between size() and get(), the exception is
                // ignored and that slot simply isn't counted.
                task = tasks.get(i);
            } catch (Exception e) {
            }
            if (task != null && task.local == isLocal) {
                count++;
            }
        }
        return count;
    }
    private int countLocalTasks() {
        return countTasks(true);
    }
    private int countRemoteTasks() {
        return countTasks(false);
    }
    private boolean isLocalFile(CartItem item) {
        return item.getUri().startsWith("file://") && !item.getItemID().startsWith("FREEPRINTS:");
    }
    private String toFilePath(CartItem item) {
        return item.getUri().replaceFirst("file://", "");
    }
    private boolean isTaskQueued(CartItem item) {
        for (int i = 0; i < tasks.size(); i++) {
            UploadTask task = null;
            try {
                task = tasks.get(i);
            } catch (Exception e) {
            }
            // Compares by identity, so an equal but distinct CartItem object is not seen as
            // queued.
            if (task != null && task.item == item) {
                return true;
            }
        }

        // Completed uploads also count as queued, so addTask skips them.
        if (item != null && item.isUploadCompleted()) return true;

        return false;
    }
    public void addTask(CartItem item) {
        // Offline items are reset to one attempt with uploadStarted false, which makes them
        // eligible in the scheduler's retry pass rather than the first-attempt pass.
        if( !DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())){
            try {
                item.uploadAttempts = 1;
                item.uploadStarted = false;
            } catch (Exception e){
                PhotobookLogger.error(e.toString());
            }
            return;
        }

        boolean isLocal = false;
        boolean eliminate = false;
        // A null item, URI or ID throws in these checks and the item is dropped without logging.
        try {
            isLocal = isLocalFile(item);
            toFilePath(item);
            eliminate = isTaskQueued(item);
        } catch(Exception e){
            // invalid photoItem.
            return;
        }
        if (eliminate) {
            return;
        }

        String itemId = item.getItemID();
        String tmpFileName = null;
        PhotoBookDb db = PhotoBookDb.getInstance();
        // Looks up stored book UIDs for this item's ID, source and modification stamp.
        HashMap<String, String> bookKeys = db.queryUploadedPhotoItemBookUIDS(item.getItemID(), item.getSource(), item.latestModifiedStamp);
        // find photoItem is used in photoBooks.
        for (String bookuid : bookKeys.keySet()) {
            // The first qualifying book in HashMap iteration order wins, e.g. book B1 and item
            // IMG9 give FREEPRINTS_TEMP:B1:IMG9.jpg. FreePrints-source items and IDs already
            // carrying either FREEPRINTS prefix keep tmpFileName null.
            if( item.getSource() != Source.FreePrints
                    && bookKeys.get(bookuid) != null
                    && !bookKeys.get(bookuid).isEmpty()
                    && !itemId.startsWith("FREEPRINTS_TEMP:")
                    && !itemId.startsWith("FREEPRINTS:"))
            {
                tmpFileName = "FREEPRINTS_TEMP:" + bookuid + ":" + item.getItemID() + ".jpg";
                break;
            }
        }

        PhotoUploadRequest req = null;
        // Capacity is checked again here because the caller's check may be stale; when the
        // matching cap is full no task is created, req stays null and the item waits for a later
        // pass.
        if (isLocal && countLocalTasks() < DeveloperPreferences.getLocalUploadNumber()) {
            UploadTask task = new UploadTask(item, System.currentTimeMillis(), true);
            req = new PhotoUploadRequest(item, isLocal,tmpFileName,item.timestampCreated);
            task.request = req;
            tasks.add(task);
        } else if (!isLocal && countRemoteTasks() < DeveloperPreferences.getServerUploadNumber()) {
            UploadTask task = new UploadTask(item, System.currentTimeMillis(), false);
            req = new PhotoUploadRequest(item, isLocal,tmpFileName,item.timestampCreated);
            task.request = req;
            tasks.add(task);
        }

        // The task is already in the list before the request starts, so even an immediate callback
        // finds it in cancelTask.
        if (req != null) {
            req.startAsynchronous(new PhotoUploadRequest.UploadListener() {
                @Override
                public void uploadRequestFinished(PhotoUploadRequest req, String uploadTime, String cartID_upload) {

                    CartItem item = req.getItem();
                    AppLogger.d("UploadController","uploadRequestFinished--->cartID_upload="+cartID_upload+", cartID="+item.getPhotoBookID()+", name="+item.getItemID());

                    try {
                        // ShoppingCart items also update the cart's UploadInfo, looked up by the
                        // captured itemId, and rewrite the cart item's file. Other items are saved
                        // and stored in PhotoBookDb under their book.
                        if( item instanceof ShoppingCart.CartItem){
                            ShoppingCart.UploadInfo uploadInfo = ShoppingCart.getInstance().getPhotoByItemID(itemId);
                            uploadInfo.uploadCartId = cartID_upload;
                            uploadInfo.uploadCompleted = true;
                            uploadInfo.uploadTime = uploadTime;

                            item.uploadCompleted = true;
                            item.uploadTime = uploadTime;

                            ShoppingCart.getInstance().CartItem2File(ShoppingCart.getInstance().getItemByItemID(itemId));
                        }
                        else {
                            item.uploadCompleted = true;
                            item.uploadTime = uploadTime;
                            // For local files the EXIF orientation is reread and stored when it
                            // differs; -1 means the read failed and keeps the old value.
                            if (isLocalFile(item)) {
                                String filePath = toFilePath(item);
                                int innerOrientation = readOrientation(filePath);
                                if (innerOrientation != -1 && innerOrientation != item.clientOrientation){
                                    item.clientOrientation = innerOrientation;
                                }
                            }
                            item.saveToFile();
                            PhotoBookDb.getInstance().insertPhotoItem(item.getPhotoBookID(), item);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.error(e.toString());
                    } finally {
                        try {
                            // Runs in finally so the slot is released even when recording the
                            // result throws.
                            cancelTask(item);
                        } catch (Exception e2) {
                        }
                    }
                }

                @Override
                public void uploadRequestFailed(PhotoUploadRequest req) {
                    CartItem item = req.getItem();
                    try {
                        // After one or two failures the scheduler's retry pass picks the item up
                        // again, the second time only with uploadStarted set; from the third
                        // failure on it is tracked as Failed and not retried.
                        ++item.uploadAttempts;
                        item.uploadProgress = 0f;

                        if( item.uploadAttempts > 2 ) {
                            req.trackRequestInfo("Failed");
                        }
                    } catch(Exception e) {
                        PhotobookLogger.error(e.toString());
                    } finally {
                        try {
                            cancelTask(item);
                        } catch (Exception ie) {
                        }
                    }
                }

                @Override
                public void uploadRequestProgress(PhotoUploadRequest req, float progress) {
                    try{
                        req.getItem().uploadProgress = progress;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Removes only the first task holding this same object; an item with no task is a no-op.
     */
    public void cancelTask(CartItem item) {
        UploadTask task = null;
        try {
            for (int i = 0; i < tasks.size(); i++) {
                UploadTask candidate = tasks.get(i);
                if (candidate.item == item) {
                    task = candidate;
                    break;
                }
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
        try {
            if (task != null) {
                tasks.remove(task);
                    AppLogger.d("Uploading===", "cancel: " + task.item.getItemID());
            }
        } catch (Exception e) {
        }
    }


    public void checkAllTasks() {
        try {
            // Walks backwards so removing the current index doesn't shift entries still to be
            // visited.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                try{
                    UploadTask task = tasks.get(i);
                    if (task.request == null){
                        tasks.remove(task);
                        continue;
                    }
                    if (!task.request.isLive()){
                        tasks.remove(task);
                        continue;
                    }
                    // 300000 ms is five minutes; an older task is dropped from tracking even if
                    // its request is still live, freeing its slot without stopping the request.
                    if (System.currentTimeMillis() - task.startedAt > 300000){
                        tasks.remove(task);
                    }
                }catch (Exception e){

                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns the EXIF orientation tag, ORIENTATION_NORMAL when the tag is absent, or -1 when the
     * file can't be read.
     */
    private int readOrientation(final String fileName){
        final File imageFile = new File(fileName);

        try {
            ExifInterface exifInterface = new ExifInterface(imageFile.getPath());

            return exifInterface.getAttributeInt("Orientation",
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }
}
