/*
 * Chooses one face detector for the app, runs detection for photos and stores the results in the
 * photo database and on matching cart items. addPhoto reuses a stored result when its
 * last_modify_time equals the photo's latestmodifieditemstamp; otherwise it queues the photo by
 * item ID. The waitingPhotos lock guards both waitingPhotos and runningTasks. runPendingRequests
 * moves at most one photo into runningTasks and hands it to TaskExecutor. A finished
 * FaceDetectTask saves its result, broadcasts the item ID, removes the photo from both maps and
 * calls runPendingRequests again, so queued photos run one after another.
 */
package com.zalrolix.wrenda.facedetection;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBookDb;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDFace;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetectionManager {
    private static final String TAG = "FaceDetectionManager";
    /**
     * Created eagerly with the class, so choosing the detector, including the Play services check,
     * happens on first use of the class.
     */
    private static FaceDetectionManager instance = new FaceDetectionManager();
    private FaceCenterDetector detector = null;
    /**
     * Photos waiting for detection, keyed by item ID, and insertion order picks the next one to
     * run. An entry stays here until its task finishes, so isWaitForDetect also reports photos
     * that are running.
     */
    private final Map<String, Photo> waitingPhotos = new LinkedHashMap<>();
    /**
     * Holds at most one task and is only read or changed while holding the waitingPhotos lock.
     */
    private final Map<String, FaceDetectTask> runningTasks = new HashMap<>();

    private FaceDetectionManager() {
        //默认优先使用Google Play services，如果没有再使用Android原始的
        if (isGooglePlayAvailable()) {
            GoogleFaceDetector googleDetector = new GoogleFaceDetector();
            // Play services being present is not enough; the Google detector must also report that
            // it can run.
            if (googleDetector.isGoogleServiceDetectorAvailable()) {
                detector = googleDetector;
            }
        }

        if (detector == null) {
            detector = new AndroidFaceDetector();
        }
    }

    public static FaceDetectionManager getsInstance() {
        return instance;
    }

    private static boolean isGooglePlayAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Only a SUCCESS status selects the Google path; any other status leaves the platform
        // detector.
        return apiAvailability.isGooglePlayServicesAvailable(PurpleRainApp.getLastInstance().getApplicationContext()) == ConnectionResult.SUCCESS;
    }

    public void addPhoto(final Photo photo) {
        Cursor cursor = PhotoBookDb.getInstance().queryUniquePhotoItem("item_id = ?", new String[]{CartItem.getItemIDByPhoto(photo)}, null);
        try {

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                double x = cursor.getDouble(cursor.getColumnIndex("eye_center_x"));
                double y = cursor.getDouble(cursor.getColumnIndex("eye_center_y"));
                PointF eyeCenter = new PointF((float) x, (float) y);
                String faces = cursor.getString(cursor.getColumnIndex("faces"));
                long time = cursor.getLong(cursor.getColumnIndex("last_modify_time"));
                String totalFaceStr = cursor.getString(cursor.getColumnIndex("totalFace"));
                // A stored result is reused only if it was saved for the same modification stamp;
                // a different stamp falls through to fresh detection.
                if(time == photo.latestmodifieditemstamp) {
                    List<WDFace> allFaces = null;

                    if (faces != null) {
                        try {
                            // The list exists before parsing, so a JSON error leaves the faces
                            // read so far instead of null.
                            allFaces = new ArrayList<WDFace>();
                            JSONArray faceArray = new JSONArray(faces);
                            if (faceArray.length() > 0) {
                                for (int i = 0; i < faceArray.length(); i++) {
                                    JSONObject faceObject = faceArray.optJSONObject(i);
                                    if (faceObject != null) {
                                        WDFace wd = WDFace.loadFromJSONObject(faceObject);
                                        if (wd != null) {
                                            allFaces.add(wd);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    WDFace totalFace = null;
                    if (totalFaceStr != null) {
                        // Invalid JSON here throws to the outer catch, which skips the cached path
                        // and queues detection instead.
                        JSONObject wdFace = new JSONObject(totalFaceStr);
                        totalFace = WDFace.loadFromJSONObject(wdFace);
                    }
                    //相册数据库中如果有，就直接使用数据库中的
                    saveFacesDataToPhotoItem(new WDFaceResult(totalFace, allFaces, eyeCenter), photo);
                    // Returning here schedules no detection; the finally block still closes the
                    // cursor.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if (cursor != null) {
                cursor.close();
            }
        }


        //保证任务只有一个在执行
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A photo already waiting or running is ignored, so repeated calls for one item
                // queue only one detection.
                synchronized (waitingPhotos) {
                    if (waitingPhotos.keySet().contains(CartItem.getItemIDByPhoto(photo))) {
                        return;
                    }
                    waitingPhotos.put(CartItem.getItemIDByPhoto(photo), photo);

                    // A task is created directly only when none exists; otherwise the photo waits
                    // until runPendingRequests picks it after the current task ends.
                    if (runningTasks.size() < 1) {
                        runningTasks.put(CartItem.getItemIDByPhoto(photo), new FaceDetectTask(photo));
                    }

                }
                // Called outside the synchronized block; it takes the same lock itself and submits
                // the task if it is still RAW.
                runPendingRequests();
            }
        });
    }

    /**
     * Uses the same stamp-checked lookup as addPhoto and also copies the result to the cart item.
     * Returns null when there is no row, the stamp differs or parsing fails, and never schedules
     * detection.
     */
    public WDFaceResult getFaceFromDB(Photo photo) {
        Cursor cursor = PhotoBookDb.getInstance().queryUniquePhotoItem("item_id = ?", new String[]{CartItem.getItemIDByPhoto(photo)}, null);
        WDFaceResult result = null;
        try {

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                double x = cursor.getDouble(cursor.getColumnIndex("eye_center_x"));
                double y = cursor.getDouble(cursor.getColumnIndex("eye_center_y"));
                PointF eyeCenter = new PointF((float) x, (float) y);
                String faces = cursor.getString(cursor.getColumnIndex("faces"));
                long time = cursor.getLong(cursor.getColumnIndex("last_modify_time"));
                String totalFaceStr = cursor.getString(cursor.getColumnIndex("totalFace"));
                if(time == photo.latestmodifieditemstamp) {
                    List<WDFace> allFaces = null;

                    if (faces != null) {
                        try {
                            allFaces = new ArrayList<WDFace>();
                            JSONArray faceArray = new JSONArray(faces);
                            if (faceArray.length() > 0) {
                                for (int i = 0; i < faceArray.length(); i++) {
                                    JSONObject faceObject = faceArray.optJSONObject(i);
                                    if (faceObject != null) {
                                        WDFace wd = WDFace.loadFromJSONObject(faceObject);
                                        if (wd != null) {
                                            allFaces.add(wd);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    WDFace totalFace = null;
                    if (totalFaceStr != null) {
                        JSONObject wdFace = new JSONObject(totalFaceStr);
                        totalFace = WDFace.loadFromJSONObject(wdFace);
                    }
                    //相册数据库中如果有，就直接使用数据库中的
                    result = new WDFaceResult(totalFace, allFaces, eyeCenter);
                    saveFacesDataToPhotoItem(result, photo);
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads the stored result by item ID without checking the modification stamp and writes
     * nothing back; null when no row exists or parsing fails.
     */
    public WDFaceResult getFaceFromDB(String itemID) {
        Cursor cursor = PhotoBookDb.getInstance().queryUniquePhotoItem("item_id = ?", new String[]{itemID}, null);
        WDFaceResult result = null;
        try {

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                double x = cursor.getDouble(cursor.getColumnIndex("eye_center_x"));
                double y = cursor.getDouble(cursor.getColumnIndex("eye_center_y"));
                PointF eyeCenter = new PointF((float) x, (float) y);
                String faces = cursor.getString(cursor.getColumnIndex("faces"));
                String totalFaceStr = cursor.getString(cursor.getColumnIndex("totalFace"));

                List<WDFace> allFaces = null;

                if (faces != null) {
                    try {
                        allFaces = new ArrayList<WDFace>();
                        JSONArray faceArray = new JSONArray(faces);
                        if (faceArray.length() > 0) {
                            for (int i = 0; i < faceArray.length(); i++) {
                                JSONObject faceObject = faceArray.optJSONObject(i);
                                if (faceObject != null) {
                                    WDFace wd = WDFace.loadFromJSONObject(faceObject);
                                    if (wd != null) {
                                        allFaces.add(wd);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                WDFace totalFace = null;
                if (totalFaceStr != null) {
                    JSONObject wdFace = new JSONObject(totalFaceStr);
                    totalFace = WDFace.loadFromJSONObject(wdFace);
                }
                //相册数据库中如果有，就直接使用数据库中的
                result = new WDFaceResult(totalFace, allFaces, eyeCenter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * True from the moment a photo is queued until its task completes or removePhoto drops it.
     */
    public boolean isWaitForDetect(String itemID) {
        synchronized (waitingPhotos) {
            return waitingPhotos.keySet().contains(itemID);
        }
    }

    /**
     * Fills the single running slot from the waiting photos in insertion order, then submits every
     * task still in RAW state.
     */
    private void runPendingRequests() {
        synchronized (waitingPhotos) {
            AppLogger.d(TAG, "scheduleRequest: working request " + runningTasks);

                for (Map.Entry<String, Photo> waitingEntry : waitingPhotos.entrySet()) {
                    // Stops once one task is present, which keeps detection to one photo at a
                    // time.
                    if (runningTasks.size() >= 1 || waitingPhotos.size() <= 0) break;

                    if (!runningTasks.keySet().contains(waitingEntry.getKey())) {
                        runningTasks.put(waitingEntry.getKey(), new FaceDetectTask(waitingEntry.getValue()));
                    }
                }

            if (!runningTasks.isEmpty()) {
                for (Map.Entry<String, FaceDetectTask> runningEntry : runningTasks.entrySet()) {
                    FaceDetectTask task = runningEntry.getValue();
                    // The RAW check stops a task that is already queued or running from being
                    // submitted again when this method runs a second time.
                    if (task.state == FaceDetectTask.RAW) {
                        task.state = FaceDetectTask.QUEUED;
                        TaskExecutor.execute(task);
                    }
                }
            }
        }
    }

    /**
     * Empties both maps; a task already submitted still runs, and its removePhoto call then finds
     * nothing to remove.
     */
    public void stopAllTask() {
        synchronized (waitingPhotos) {
            runningTasks.clear();
            waitingPhotos.clear();
        }
    }

    public void removePhoto(Photo photo) {
        synchronized (waitingPhotos) {
            if (waitingPhotos.keySet().contains(CartItem.getItemIDByPhoto(photo))) {
                waitingPhotos.remove(CartItem.getItemIDByPhoto(photo));
            }
            if (runningTasks.keySet().contains(CartItem.getItemIDByPhoto(photo))) {
                runningTasks.remove(CartItem.getItemIDByPhoto(photo));
            }
        }
    }

    /**
     * Detection job for one photo, run on TaskExecutor. Its state moves from RAW to QUEUED to
     * RUNNING to COMPLETED, and only RAW tasks are submitted.
     */
    private class FaceDetectTask implements Runnable {
        public static final int RAW = 0;
        public static final int QUEUED = 1;
        public static final int RUNNING = 2;
        public static final int COMPLETED = 3;
        private int state = RAW;
        private Photo photo;

        public FaceDetectTask(Photo photo) {
            this.photo = photo;
        }

        @Override
        public void run() {
            try {
                AppLogger.d(TAG, "run: FaceDetectTask photo id = " + photo.id + "  thread = " + Thread.currentThread());
                state = RUNNING;
                // Image loading and detection block this worker thread until they finish.
                WDFaceResult result = getsInstance().getEyeCenterSync(photo);

                getsInstance().saveFacesDataToPhotoItem(result, photo);
                // The broadcast carries the item ID in the item_id extra and is sent only after
                // the result has been saved.
                Intent intent = new Intent("com.zalrolix.fpin.face_detection_finished");
                intent.putExtra("item_id", CartItem.getItemIDByPhoto(photo));
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                // This block runs even if detection or saving threw, so a failed photo still
                // leaves both maps and the next waiting photo starts.
                state = COMPLETED;
                getsInstance().removePhoto(photo);
                getsInstance().runPendingRequests();
            }
        }
    }

    /**
     * 同步获取目标点
     */
    public WDFaceResult getEyeCenterSync(Photo photo) {
        // Returned when the image cannot be loaded: no faces and the (-2, -2) marker.
        WDFaceResult result = new WDFaceResult(null, null, new PointF(-2, -2));

        boolean isLocal = photo.from == Source.Local;
        // Local photos load from their file path and others from their low-resolution path, with a
        // 512x512 target size so detection works on a small bitmap.
        Bitmap bmpLow = ImageLoader.getInstance().loadImageSync(isLocal ? photo.path : photo.lowResPath, new ImageSize(512, 512), PurpleRainApp.getThumbnailDisplayOptions(isLocal));

        if (bmpLow != null) {
            return detector.getCenterPoint(bmpLow, photo);
        }

        return result;
    }

    /**
     * Writes the result to the photo database under the photo's item ID. If the current photo book
     * has an item with that ID, it also copies the eye center, faces and total face onto that
     * item.
     */
    public void saveFacesDataToPhotoItem(final WDFaceResult result, final Photo photo){

        if (result == null) {
            AppLogger.e(TAG, "saveFacesDataToPhotoItem: result == null");
            return;
        }

        String itemID = CartItem.getItemIDByPhoto(photo);
        PhotoBookDb.getInstance().insertUniquePhotoItem(photo, itemID, result);
        PointF eyeCenter = result.getEyeCenter();
        List<WDFace> faces = result.getAllFaces();
        WDFace totalFace = result.getTotalFace();

        // Without a current photo book, only the database is updated.
        if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
            CartItem item = PhotoBookManager
                    .getInstance()
                    .getCurrentPhotoBook()
                    .getItemByItemID(CartItem.getItemIDByPhoto(photo));
            if (item != null) {
                item.setEyeCenterX(eyeCenter.x);
                item.setEyeCenterY(eyeCenter.y);
                item.setFaces(faces);
                item.setTotalFace(totalFace);
            }
        }
    }

}
