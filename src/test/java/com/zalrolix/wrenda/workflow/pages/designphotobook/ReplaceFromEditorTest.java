/*
 * Follows one photo from the designer's crop screen through the replace picker and back, then
 * reloads the saved book to check that the slot holds the new photo. Results never move between
 * activities by themselves here: each finished screen's result intent is handed to the screen that
 * started it with receiveResult, in the order replace, crop, designer. The book is written only
 * when the designer is left, so the back presses come before the reload.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditEasierActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ReplaceFromEditorTest {

	/** The page editor's crop screen replaces the slot's photo through the replace picker; the saved page holds the picked photo. */
	@Test
	public void photoPickedInTheReplacePickerTakesTheSlotInTheSavedBook() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.tapPhoto(designer, 2);
		DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_CROP);
		ActivityController<WDEditEasierActivity> edit = DesignFlow.open(designer);
		ImageTouchView photoView = DesignFlow.findView(edit.get().getWindow().getDecorView(), ImageTouchView.class);
		// Polls until the photo view has a mask helper, for at most 20 idle passes; if it never
		// appears the loop ends quietly and the replace tap acts on the view as it is.
		for (int i = 0; i < 20 && photoView.getMaskHelper() == null; i++) {
			AppTestSupport.idle();
		}

		DesignFlow.tap(edit.get(), R.string.strReplace);
		ActivityController<WDReplacePhotoActivity> replace = DesignFlow.open(edit.get());
		// The 7 ties this photo to the asserted file name photo7.jpg in the Camera album.
		Photo picked = DesignFlow.photo(RuntimeEnvironment.getApplication(), 7, 64, 48);
		((SelectPhotoMainFragment) replace.get().getSupportFragmentManager().findFragmentById(R.id.frame_replace_photo_select))
				.onPhotoSelected("Camera", picked, null, null);
		AppTestSupport.idle();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(replace.get()).getResultCode());
		Shadows.shadowOf(edit.get()).receiveResult(replace.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(replace.get()).getResultIntent());
		AppTestSupport.idle();
		// The home item leaves the crop screen, which sets the result that is passed on to the
		// designer below.
		edit.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppTestSupport.idle();
		Shadows.shadowOf(designer).receiveResult(edit.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(edit.get()).getResultIntent());
		AppTestSupport.idle();
		designer.onBackPressed(); // closes the page editor
		designer.onBackPressed(); // leaves the designer, which saves the book

		PhotoBook saved = PhotoBook.loadWithUUID(book.getUUID());
		// Looks the item up by ID in the freshly loaded book, so the check reads what was written
		// to storage rather than the book held in memory.
		String uri = saved.getItemByItemID(DesignFlow.savedPhotos(book).get(2)).getUri();
		assertTrue(uri, uri.endsWith("/Camera/photo7.jpg"));
	}
}
