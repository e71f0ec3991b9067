/*
 * Finds faces in a bitmap with the platform android.media.FaceDetector and turns them into results
 * relative to the image. getCenterPoint keeps faces above 0.3 confidence and builds a square box
 * for each one. It then uses unionFaceRects to cover all kept faces and midpointAverage to pick
 * one target point. Coordinates are divided by the bitmap width or height, so they are fractions
 * of the image. A target point of (-2, -2) means no usable face was found.
 */
package com.zalrolix.wrenda.facedetection;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.zalrolix.wrenda.mode.WDFace;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndroidFaceDetector implements FaceCenterDetector {

    private static final String TAG = "AndroidFaceDetector";

    @Override
    public WDFaceResult getCenterPoint(Bitmap bmp, Photo photo) {
        // Starts at the (-2, -2) marker, which stays if no face passes the confidence filter.
        PointF c = new PointF(-2, -2);
        // Both the detector and the array stop at 10 faces; unused slots stay null, so the loop
        // skips nulls.
        FaceDetector fd = new FaceDetector(bmp.getWidth(), bmp.getHeight(), 10);
        FaceDetector.Face[] faces = new FaceDetector.Face[10];
        fd.findFaces(bmp, faces);

        List<PointF> centers = new ArrayList<>();
        List<WDFace> wdFaces = new ArrayList<>();
        List<FaceDetector.Face> keptFaces = new ArrayList<>();
        for (int i = 0; i < faces.length; i++) {
            FaceDetector.Face f = faces[i];
            if (f == null) continue;
            // Faces at or below 0.3 confidence add no box, no center and no part of the union.
            if (f.confidence() > 0.3) {
                PointF faceCenter = new PointF();
                f.getMidPoint(faceCenter);
                centers.add(faceCenter);
                keptFaces.add(f);

                WDFace wdface = new WDFace();
                // Each box is a square with a side of twice the eye distance, centered on the eye
                // midpoint, stored as fractions of the bitmap. Example: a 512x384 bitmap, midpoint
                // (256, 192) and eye distance 40 give x = 216/512 = 0.421875, y = 152/384 ≈ 0.396,
                // width = 80/512 = 0.15625, height = 80/384 ≈ 0.208. These boxes are not clipped.
                wdface.x = (faceCenter.x - f.eyesDistance()) / bmp.getWidth();
                wdface.y = (faceCenter.y - f.eyesDistance()) / bmp.getHeight();
                wdface.width = f.eyesDistance() * 2 / bmp.getWidth();
                wdface.height = f.eyesDistance() * 2 / bmp.getHeight();
                wdFaces.add(wdface);
            }
        }
        WDFace totalfaces = null;

        if (centers.size() > 0) {
            // keptFaces is non-empty here and holds no nulls, so unionFaceRects can read its first
            // element directly.
            RectF rect = unionFaceRects(keptFaces.toArray(new FaceDetector.Face[0]));
            totalfaces = new WDFace();
            totalfaces.x = rect.left / bmp.getWidth();
            totalfaces.y = rect.top / bmp.getHeight();
            totalfaces.width = rect.width() / bmp.getWidth();
            totalfaces.height = rect.height() / bmp.getHeight();
            // The union is clipped to the image. A negative x moves to 0 and its overflow comes
            // off the width: x = -0.05 with width = 0.3 becomes x = 0 with width = 0.25. Any part
            // past 1 is then cut, and y and height are handled the same way.
            if (totalfaces.x < 0){
                totalfaces.width += totalfaces.x;
                totalfaces.x = 0;
            }
            if (totalfaces.x + totalfaces.width > 1){
                totalfaces.width = 1 - totalfaces.x;
            }
            if (totalfaces.y < 0){
                totalfaces.height += totalfaces.y;
                totalfaces.y = 0;
            }
            if (totalfaces.y + totalfaces.height > 1){
                totalfaces.height = 1 - totalfaces.y;
            }

            PointF centerAvg = midpointAverage(centers);
            // midpointAverage returns null when no center has both coordinates above zero, and the
            // point then falls back to the marker.
            if (centerAvg != null) {
                c.x = centerAvg.x / bmp.getWidth();
                c.y = centerAvg.y / bmp.getHeight();
            } else {
                c.x = -2;
                c.y = -2;
                AppLogger.e(TAG, "getCenterPoint: calCenter error " + centers);
            }

            AppLogger.d(TAG, "getCenterPoint: success id = " + photo.id + " name = " + photo.name + " bmp width = " + bmp.getWidth() + " height = " + bmp.getHeight() + "  photo width = " + photo.width + " height = " + photo.height);
        } else {
            AppLogger.e(TAG, "getCenterPoint: failed id = " + photo.id + " name = " + photo.name + " bmp width = " + bmp.getWidth() + " height = " + bmp.getHeight() + "  photo width = " + photo.width + " height = " + photo.height);
            c.x = -2;
            c.y = -2;
        }

        return new WDFaceResult(totalfaces, wdFaces, c);
    }

    /**
     * Grows the first face's square into the smallest pixel rectangle that covers every given
     * face's square.
     */
    private RectF unionFaceRects(FaceDetector.Face[] faces) {
        RectF uRect = faceRect(faces[0]);
        for (int i = 1; i < faces.length; i++) {
            FaceDetector.Face face = faces[i];
            if (face == null) continue;
            PointF facePoint = new PointF();
            face.getMidPoint(facePoint);
            float leftEdge = facePoint.x - face.eyesDistance();
            float topEdge = facePoint.y - face.eyesDistance();
            float rightEdge = facePoint.x - face.eyesDistance() + 2*face.eyesDistance();
            float bottomEdge = facePoint.y - face.eyesDistance() + 2*face.eyesDistance();
            if (leftEdge < uRect.left) uRect.left = leftEdge;
            if (rightEdge > uRect.right) uRect.right = rightEdge;
            if (topEdge < uRect.top) uRect.top = topEdge;
            if (bottomEdge > uRect.bottom) uRect.bottom = bottomEdge;
        }
        return uRect;
    }

    private RectF faceRect(FaceDetector.Face face) {
        PointF facePoint = new PointF();
        face.getMidPoint(facePoint);
        float leftEdge = facePoint.x - face.eyesDistance();
        float topEdge = facePoint.y - face.eyesDistance();
        float rightEdge = facePoint.x - face.eyesDistance() + 2*face.eyesDistance();
        float bottomEdge = facePoint.y - face.eyesDistance() + 2*face.eyesDistance();
        return new RectF(leftEdge, topEdge, rightEdge, bottomEdge);
    }

    /**
     * Takes the middle of the range the centers span, with x and y sorted separately and their
     * extremes averaged: x values 100, 200 and 300 give (100 + 300) / 2 = 200. Points with a
     * coordinate at or below zero are dropped. A single remaining point is returned unchanged, and
     * none gives null.
     */
    private PointF midpointAverage(List<PointF> points) {
        List<Float> xList = new ArrayList<>();
        List<Float> yList = new ArrayList<>();
        for (PointF p : points) {
            if ((p.x > 0) && (p.y > 0)) {
                xList.add(p.x);
                yList.add(p.y);
            }
        }
        if (xList.size() > 0) {
            if (xList.size() == 1) {
                return new PointF(xList.get(0), yList.get(0));
            }
            Collections.sort(xList);
            Collections.sort(yList);
            float xAvg = (xList.get(0) + xList.get(xList.size()-1)) / 2;
            float yAvg = (yList.get(0) + yList.get(yList.size()-1)) / 2;
            return new PointF(xAvg, yAvg);
        }
        return null;
    }
}
