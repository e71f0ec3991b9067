package com.zalrolix.wrenda.facedetection;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric has no face finder of its own (the platform detector's native part answers "no
 * faces"), so this one gives the answer a test sets: faces as midpoint and eye distance, in
 * fractions of the bitmap's width.
 */
@Implements(FaceDetector.class)
public class FaceDetectorStandIn {
	/** Each face: midpoint x, midpoint y, eye distance, all as fractions of the bitmap width. */
	public static float[][] faces = new float[0][];

	@Implementation
	protected void __constructor__(int width, int height, int maxFaces) {
	}

	@Implementation
	protected int findFaces(Bitmap bitmap, FaceDetector.Face[] found) {
		for (int i = 0; i < faces.length; i++) {
			FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class);
			ReflectionHelpers.setField(face, "mConfidence", 0.5f);
			ReflectionHelpers.setField(face, "mMidPointX", faces[i][0] * bitmap.getWidth());
			ReflectionHelpers.setField(face, "mMidPointY", faces[i][1] * bitmap.getWidth());
			ReflectionHelpers.setField(face, "mEyesDist", faces[i][2] * bitmap.getWidth());
			found[i] = face;
		}
		return faces.length;
	}
}
