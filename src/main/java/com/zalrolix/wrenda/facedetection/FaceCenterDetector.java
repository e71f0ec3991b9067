/*
 * Common contract for detectors that turn a bitmap and photo into a result.
 */
package com.zalrolix.wrenda.facedetection;

import android.graphics.Bitmap;

import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;

public interface FaceCenterDetector {
    WDFaceResult getCenterPoint(Bitmap bmp, Photo photo);
}
