/*
 * Three Robolectric tests of the page editor's template choosers, each driven through the designer
 * as a user would. DesignFlow opens the designer on a new book, whose page 2 is the first inner
 * page and index 0 the front cover. DesignFlow.open then builds whatever activity was started
 * last, which is why each chooser is reached through a menu tap followed by open.
 * PhotoBookManager's current book is captured before the chooser runs. Each test ends by reloading
 * that book by UUID, so the assertions check what was saved to disk rather than the in-memory
 * model.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.changelayout.CustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.changelayout.SelectLayoutViewGroup;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectShapeActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditTextActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChangeLayoutTest {

	/** The page editor's layout list previews the fitting templates without touching the book; the tapped one goes into the saved book. */
	@Test
	public void tappedLayoutReplacesThePagesTemplateInTheSavedBook() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.tapPhoto(designer, 2);
		DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_LAYOUT);
		ActivityController<WDChangeLayoutActivity> change = DesignFlow.open(designer);
		CustomRecyclerView list = DesignFlow.findView(change.get().getWindow().getDecorView(), CustomRecyclerView.class);
		View second = list.getChildAt(1);
		// The chooser's second row previews template 1006.1.
		assertEquals("1006.1", DesignFlow.findView(second, WDPageView.class).getWDPage().getTemplateId());
		// The in-memory book still has 1001.1 on that page, so building the previews did not
		// change the book.
		assertEquals("1001.1", book.getAllPages().get(2).getTemplateId());

		// A hand-made down/up pair at the cell's centre; the cell's left and top are relative to
		// the list, so the point is in the list's own coordinates.
		long now = SystemClock.uptimeMillis();
		float x = second.getLeft() + second.getWidth() / 2f;
		float y = second.getTop() + second.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down, inside tap timing, so the list sees a tap
		// rather than a long press.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Lets the chooser's result and the book's save finish before the disk is read.
		AppTestSupport.idle();

		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(change.get()).getResultCode());
		assertEquals("1006.1", PhotoBook.loadWithUUID(book.getUUID()).getAllPages().get(2).getTemplateId());
	}

	/** The page editor's shape list offers the page's templates of other shapes; the tapped one goes into the saved book with the photo kept. */
	@Test
	public void tappedShapeReplacesThePagesTemplateInTheSavedBook() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		// The page's photo item is recorded first so the test can check it survives the shape
		// change.
		String photo = book.getAllPages().get(2).getAllPhotos().get(0).getItemID();
		DesignFlow.tapPhoto(designer, 2);
		DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_CHANGE_SHAPE);
		ActivityController<WDSelectShapeActivity> shapes = DesignFlow.open(designer);
		GridView grid = DesignFlow.findView(shapes.get().getWindow().getDecorView(), GridView.class);
		View second = grid.getChildAt(1);
		String template = DesignFlow.findView(second, WDPageView.class).getWDPage().getTemplateId();
		// The tap goes to the cell's SelectLayoutViewGroup, which takes the touch, not to the grid
		// cell itself.
		AppTestSupport.tap(DesignFlow.findView(second, SelectLayoutViewGroup.class));
		AppTestSupport.idle();

		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(shapes.get()).getResultCode());
		assertEquals("1006.1", template);
		WDPage saved = PhotoBook.loadWithUUID(book.getUUID()).getAllPages().get(2);
		assertEquals(template, saved.getTemplateId());
		assertEquals(photo, saved.getAllPhotos().get(0).getItemID());
	}

	/** On the empty front cover the layout entry asks for a photo, then offers the cover templates built round it; the tapped one, with the photo and the title typed in its text editor, is the saved book's cover. */
	@Test
	public void coverPickedForAPhotoIsTheSavedBooksCover() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.editFrontCover(designer);
		DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_LAYOUT);
		// Discards the picker's intent so that the next open builds the cover chooser started
		// after the photo is picked.
		Shadows.shadowOf(designer).getNextStartedActivity(); // the picker, driven through its listener
		// Number 7 gives the file the name photo7.jpg, distinct from the book's photo0 and photo1,
		// and 60 by 40 makes it a landscape photo.
		Photo photo = DesignFlow.photo(RuntimeEnvironment.getApplication(), 7, 60, 40);
		SelectPhotoPicker.getSelectPhotoPickerListener().photoSelected("Camera", photo, null, null);
		ActivityController<WDSelectCoverActivity> covers = DesignFlow.open(designer);
		GridView grid = DesignFlow.findView(covers.get().getWindow().getDecorView(), GridView.class);
		View cell = grid.getChildAt(0);
		String template = DesignFlow.findView(cell, WDPageView.class).getWDPage().getTemplateId();
		AppTestSupport.tap(DesignFlow.findView(cell, SelectLayoutViewGroup.class));
		// The text editor is started by the cover chooser, not by the designer.
		ActivityController<WDEditTextActivity> text = DesignFlow.open(covers.get());
		DesignFlow.findView(text.get().getWindow().getDecorView(), EditText.class).setText("Our summer");
		// Selecting the home item leaves the text editor the way the toolbar's up arrow does,
		// which carries the typed title back.
		text.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppTestSupport.idle();

		WDPage saved = PhotoBook.loadWithUUID(book.getUUID()).getAllPages().get(0);
		assertEquals(template, saved.getTemplateId());
		assertEquals(photo.path, book.getItemByItemID(saved.getAllPhotos().get(0).getItemID()).getUri());
		assertEquals("Our summer", saved.getAllCaptions().get(0).getContent());
	}
}
