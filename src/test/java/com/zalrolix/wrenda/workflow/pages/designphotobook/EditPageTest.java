package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.graphics.ColorUtils;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditEasierActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class EditPageTest {

	/** E3: a tap on page 1's photo opens the page editor; crop opens the photo in its slot, rotated there, and the saved book keeps the turn. */
	@Test
	public void photoRotatedInItsSlotIsKeptInTheSavedBook() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.tapPhoto(designer, 2);
		assertTrue(designer.isEditFragmentShown());

		DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_CROP);
		// the tapped entry's label stays readable on the brown bar, and unlike a disabled entry's
		TextView crop = (TextView) PrintsFlow.findText(designer.getWindow().getDecorView(), RegionHelper.getString(R.string.EDIT_PAGE_MENU_TEXT_CROP));
		assertTrue(ColorUtils.calculateContrast(crop.getCurrentTextColor(), designer.getResources().getColor(R.color.clrBottomTabMenuBackground)) >= 4.5);
		assertNotEquals(designer.getResources().getColor(R.color.clrBottomBarPressedText), crop.getCurrentTextColor());
		ActivityController<WDEditEasierActivity> edit = DesignFlow.open(designer);
		ImageTouchView photoView = DesignFlow.findView(edit.get().getWindow().getDecorView(), ImageTouchView.class);
		for (int i = 0; i < 20 && photoView.getMaskHelper() == null; i++) {
			AppTestSupport.idle();
		}
		DesignFlow.tap(edit.get(), R.string.strRotate);
		edit.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppTestSupport.idle();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit.get()).getResultCode());
		Shadows.shadowOf(designer).receiveResult(edit.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(edit.get()).getResultIntent());
		AppTestSupport.idle();
		designer.onBackPressed(); // closes the page editor
		designer.onBackPressed(); // leaves the designer, which saves the book

		WDPhoto photo = PhotoBook.loadWithUUID(book.getUUID()).getAllPages().get(2).getAllPhotos().get(0);
		assertEquals(Math.PI / 2, photo.getEditInfo().rotate, 0.001);
		assertTrue(photo.isImageEdited());
	}

	/** E3, E5: the page editor's menu acts on the page editor now open: in a second session its layout entry opens the layout screen. */
	@Test
	public void layoutEntryOpensTheLayoutScreenInASecondEditorSession() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		for (int session = 0; session < 2; session++) {
			DesignFlow.tapPhoto(designer, 2);
			DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_LAYOUT);
			Intent started = Shadows.shadowOf(designer).getNextStartedActivity();
			assertEquals(WDChangeLayoutActivity.class.getName(), started == null ? null : started.getComponent().getClassName());
			designer.onBackPressed(); // closes the page editor
			AppTestSupport.idle();
		}
	}
}
