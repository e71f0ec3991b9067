/*
 * Tests the page count through the designer's add and remove flows. Two pages are added through
 * the add-page dialog's number picker, and the size of the saved book's photo list is checked. One
 * page is then removed on the remove-pages screen, after which the size drops by one and the next
 * photo moves up. The saved list is read through DesignFlow.savedPhotos, and the remove screen is
 * paused before that read.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.AddPageDialog;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDAddRemovePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.DragGridViewNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddRemovePageTest {

	/** Two pages added through the add-page dialog, then one removed on the remove-pages screen; the saved book follows. */
	@Test
	public void pagesAddedAndRemovedShowInTheSavedBook() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();

		DesignFlow.tap(designer, R.string.TXT_MENU_ADDPAGE);
		AddPageDialog dialog = (AddPageDialog) designer.getSupportFragmentManager().findFragmentByTag("WDPageNumberDialog");
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		// The number picker is set to 2 before OK is tapped, so two pages are added.
		DesignFlow.findView(alert.getWindow().getDecorView(), NumberPicker.class).setValue(2);
		AppTestSupport.tap(alert.getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		assertEquals(22 + 5, DesignFlow.savedPhotos(book).size());

		DesignFlow.tap(designer, R.string.TXT_MENU_DELETEPAGE);
		// open picks up the remove-pages activity that the designer started, as a controller the
		// test can pause.
		ActivityController<WDAddRemovePageActivity> remove = DesignFlow.open(designer);
		DragGridViewNew grid = DesignFlow.findView(remove.get().getWindow().getDecorView(), DragGridViewNew.class);
		// grid cell 3 holds page 2, the first inner page, with the first photo
		View cell = grid.getChildAt(3 - grid.getFirstVisiblePosition());
		// getChildAt counts only the visible children, so the grid position is offset by the first
		// visible one: if position 1 is at the top, cell 3 is child 2.
		AppTestSupport.tap(cell.findViewById(R.id.button_addordeletepage));
		AppTestSupport.idle();
		// The remove screen is paused before the saved book is read, so any save it does on
		// pausing has already run.
		remove.pause();

		List<String> saved = DesignFlow.savedPhotos(book);
		assertEquals(21 + 5, saved.size());
		// With page 2 and its first photo gone, the second photo item, at index 1, is now at index
		// 2 of the saved list.
		assertEquals(book.getAllPhotoItems().get(1).getItemID(), saved.get(2));
	}
}
