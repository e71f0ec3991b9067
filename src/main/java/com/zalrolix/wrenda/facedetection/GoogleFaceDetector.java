package com.zalrolix.wrenda.facedetection;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;

/**
 * The detector preferred when Play services are there. The vision detector of Play services is
 * not available to this build, so this one does its part with the platform's
 * android.media.FaceDetector: like the vision detector it takes a bitmap of any pixel format and
 * width, turning it into the RGB_565 frame of even width the platform detector needs, and then
 * reports the faces as AndroidFaceDetector does.
 */
public class GoogleFaceDetector implements FaceCenterDetector {
    private static final String TAG = "GoogleFaceDetector";

    private final AndroidFaceDetector platformDetector = new AndroidFaceDetector();

    /**
     * The platform detector is part of every Android version this app runs on.
     */
    public boolean isGoogleServiceDetectorAvailable() {
        return true;
    }

    @Override
    public WDFaceResult getCenterPoint(Bitmap bmp, Photo photo) {
        Bitmap frame = toDetectorFrame(bmp);
        try {
            return platformDetector.getCenterPoint(frame, photo);
        } finally {
            if (frame != bmp) {
                frame.recycle();
            }
        }
    }

    /**
     * The bitmap itself when it is already RGB_565 with an even width; otherwise an RGB_565 copy
     * one pixel narrower for an odd width. Face positions are fractions of the frame, so the
     * dropped column doesn't shift them noticeably.
     */
    private Bitmap toDetectorFrame(Bitmap bmp) {
        int width = bmp.getWidth() - (bmp.getWidth() % 2);
        if (bmp.getConfig() == Bitmap.Config.RGB_565 && width == bmp.getWidth()) {
            return bmp;
        }
        AppLogger.d(TAG, "toDetectorFrame--->converting " + bmp.getConfig() + " " + bmp.getWidth() + "x" + bmp.getHeight());
        Bitmap frame = Bitmap.createBitmap(width, bmp.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(frame).drawBitmap(bmp, 0, 0, null);
        return frame;
    }
}
