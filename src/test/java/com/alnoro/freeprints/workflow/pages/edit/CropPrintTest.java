package com.alnoro.freeprints.workflow.pages.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Dragging the photo in the editor moves the crop of the print, never past the photo's edge. */
@RunWith(RobolectricTestRunner.class)
public class CropPrintTest {

	@Test
	public void dragMovesCropUpToPhotoEdge() {
		// a 2:1 photo on a 3:2 print: a quarter of its width is cropped away
		SelectSizeActivity select = PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{2400, 1200});
		ShoppingCart.CartItem item = ShoppingCart.getInstance().getItems().get(0);
		assertNull(item.getEditInfo("4x6"));
		PrintsFlow.clickText(select.getWindow().getDecorView(), "Edit");
		EditorActivity editor = AppTestSupport.follow(select);
		ImageTouchView image = editor.findViewById(com.facebook.R.id.image);
		long time = SystemClock.uptimeMillis();
		float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
		image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			image.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, x + 40 * i, y, 0));
		}
		image.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x + 200, y, 0));
		AppTestSupport.tap(editor.findViewById(R.id.editor_save_button));
		assertTrue(editor.isFinishing());
		PhotoEditHelperBase.ImageMeta crop = item.getEditInfo("4x6");
		// moved right as far as the photo reaches: half of the cropped-away quarter
		assertEquals(0.125f, crop.offsetX, 0.001f);
		assertEquals(0f, crop.offsetY, 0.001f);
		assertEquals(1f, crop.zoom, 0.001f);
	}

	/** A size added in the editor after the user left the app and came back is added to the cart. */
	@Test
	public void sizeAddedAfterLeavingAndReturningReachesTheCart() {
		SelectSizeActivity select = PrintsFlow.choosePhotos(PrintsFlow.home(), new int[]{1800, 1200});
		ShoppingCart.CartItem item = ShoppingCart.getInstance().getItems().get(0);
		PrintsFlow.clickText(select.getWindow().getDecorView(), "Edit");
		ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, Shadows.shadowOf(select).getNextStartedActivity()).setup();
		// the screen is locked and unlocked
		editor.pause().stop();
		editor.restart().resume().postResume();
		AppTestSupport.tapMenuItem(editor.get(), R.id.menuOtherSize);
		AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
		PrintsFlow.clickText(sizes.getWindow().getDecorView(), "5\"x7\"");
		AppTestSupport.tap(sizes.getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.tap(editor.get().findViewById(R.id.editor_save_button));
		editor.pause().stop().destroy();
		assertEquals(1, item.getQuantity("5x7"));
	}
}
