package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDAddRemovePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageActions;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.DragGridViewNew;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The rules the designer's jobs rest on: template matching when pages merge, and the book's page count floor. */
@RunWith(RobolectricTestRunner.class)
public class BookRulesTest {

	/** A page dropped onto another takes a template with a slot for each photo of both; the emptied page goes. */
	@Test
	public void mergedPagesGetATemplateWithASlotForEachPhoto() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(3);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		List<CartItem> items = book.getAllPhotoItems();
		DesignFlow.tap(designer, R.string.TXT_MENU_ARRANGEPAGES);
		ActivityController<WDArrangePageActivity> arrange = DesignFlow.open(designer);
		DragGridViewNew grid = DesignFlow.findView(arrange.get().getWindow().getDecorView(), DragGridViewNew.class);

		((ArrangePageActions) grid.getAdapter()).mergeItems(4, 3); // page 3 onto page 2
		AppTestSupport.idle();
		arrange.pause();

		WDPage merged = PhotoBook.loadWithUUID(book.getUUID()).getAllPages().get(2);
		List<String> saved = DesignFlow.savedPhotos(book);
		assertEquals(2, merged.getAllPhotos().size());
		assertEquals(2, merged.getLayoutTemplate().getSlotCount());
		assertEquals(items.get(2).getItemID(), saved.get(3));
	}

	/** At the 20-page floor a removed page is replaced by a blank one at the end: the count stays, the photos move up. */
	@Test
	public void removingAPageAtTheFloorKeepsTwentyPages() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.tap(designer, R.string.TXT_MENU_DELETEPAGE);
		ActivityController<WDAddRemovePageActivity> remove = DesignFlow.open(designer);
		DragGridViewNew grid = DesignFlow.findView(remove.get().getWindow().getDecorView(), DragGridViewNew.class);
		View cell = grid.getChildAt(3 - grid.getFirstVisiblePosition());
		AppTestSupport.tap(cell.findViewById(R.id.button_addordeletepage));
		AppTestSupport.idle();
		remove.pause();

		PhotoBook saved = PhotoBook.loadWithUUID(book.getUUID());
		assertEquals(20, saved.getInternalPageCount());
		assertEquals(book.getAllPhotoItems().get(1).getItemID(), saved.getAllPages().get(2).getAllPhotos().get(0).getItemID());
		assertEquals(WDPage.PageType.Page, saved.getAllPages().get(21).getPageType());
	}
}
