/*
 * Checks AndroidFaceDetector.getCenterPoint on faces reported by the FaceDetector shadow set in
 * the config. The eye centre is the mean of the face midpoints, and the total face is the union of
 * their boxes, both given as fractions of the bitmap and clamped to its edges.
 */
package com.zalrolix.wrenda.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.zalrolix.wrenda.mode.WDFace;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FaceDetectorStandIn.class)
public class AndroidFaceDetectorTest {

	private WDFaceResult detect(float[]... faces) {
		// findFaces reads this static array, so it is set before every detection and stays set
		// afterwards.
		FaceDetectorStandIn.faces = faces;
		// The 200 by 100 bitmap makes x fractions divide by 200 and y fractions by 100, while the
		// shadow scales every input by the width.
		return new AndroidFaceDetector().getCenterPoint(Bitmap.createBitmap(200, 100, Bitmap.Config.RGB_565), new Photo());
	}

	@Test
	public void facesGiveTheMiddleOfTheirCentresAndTheirUnionClampedToThePicture() {
		// midpoints (50,50) and (180,40) with eye distances 20 and 30: the centre is (115,45); the
		// union runs from x 30 to 210 and y 10 to 70, and is cut at the right edge
		WDFaceResult result = detect(new float[]{0.25f, 0.25f, 0.1f}, new float[]{0.9f, 0.2f, 0.15f});
		assertEquals(0.575f, result.getEyeCenter().x, 1e-6);
		assertEquals(0.45f, result.getEyeCenter().y, 1e-6);
		assertEquals(2, result.getAllFaces().size());
		WDFace all = result.getTotalFace();
		assertEquals(0.15, all.x, 1e-6);
		assertEquals(0.85, all.width, 1e-6);
		assertEquals(0.1, all.y, 1e-6);
		assertEquals(0.6, all.height, 1e-6);
	}

	@Test
	public void noFaceMarksTheCentreAsNotFound() {
		WDFaceResult result = detect();
		assertEquals(-2f, result.getEyeCenter().x, 0);
		assertEquals(-2f, result.getEyeCenter().y, 0);
		assertNull(result.getTotalFace());
		assertEquals(0, result.getAllFaces().size());
	}
}
