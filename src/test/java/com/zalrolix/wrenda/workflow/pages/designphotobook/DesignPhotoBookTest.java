package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageActions;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.DragGridViewNew;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DesignPhotoBookTest {

	/** E2: the chosen photos fill the first inner pages, one each in the template's slot; the book is saved and shown. */
	@Test
	public void chosenPhotosBecomeABookLaidOutByTheTemplates() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(3);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();

		assertEquals(20, book.getInternalPageCount());
		assertEquals(WDPage.PageType.CoverFront, book.getAllPages().get(0).getPageType());
		List<CartItem> items = book.getAllPhotoItems();
		assertEquals(3, items.size());
		for (int i = 0; i < 3; i++) {
			WDPage page = book.getAllPages().get(2 + i);
			PhotoSlot slot = (PhotoSlot) page.getLayoutTemplate().getLayoutTemplatePhotoSlots(page.getLayout()).get(0);
			assertEquals(slot.imagePath, page.getAllPhotos().get(0).slotName);
			assertEquals(items.get(i).getItemID(), page.getAllPhotos().get(0).getItemID());
		}
		List<String> saved = DesignFlow.savedPhotos(book);
		assertEquals(items.get(0).getItemID(), saved.get(2));
		assertNull(saved.get(5));
		assertTrue(AppTestSupport.texts(designer).contains("Page 1"));
	}

	/** E2: the designer's page view draws the book's photo in its slot, over what the page lays on it (its border and front). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pageViewDrawsThePhotoInItsSlot() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(1);
		WDPageView page = DesignFlow.pageView(designer.getWindow().getDecorView(), 2);
		View slot = DesignFlow.findView(page, ImageTouchView.class);
		Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(drawn));

		// the photo (DesignFlow.photo) is black with a white top-left quarter, and fills the slot
		assertEquals(Color.WHITE, drawn.getPixel(slot.getLeft() + slot.getWidth() / 8, slot.getTop() + slot.getHeight() / 8));
		assertEquals(Color.BLACK, drawn.getPixel(slot.getLeft() + slot.getWidth() * 7 / 8, slot.getTop() + slot.getHeight() * 7 / 8));
	}

	/** E7: a page dragged two places on in the arrange grid lands there, and the saved book has the new order. */
	@Test
	public void pageDraggedInTheArrangeGridMovesInTheSavedBook() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(3);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		List<String> before = DesignFlow.savedPhotos(book);
		DesignFlow.tap(designer, R.string.TXT_MENU_ARRANGEPAGES);
		ActivityController<WDArrangePageActivity> arrange = DesignFlow.open(designer);
		DragGridViewNew grid = DesignFlow.findView(arrange.get().getWindow().getDecorView(), DragGridViewNew.class);

		// the grid's drop: cell 3 (page 2, the first inner page) onto cell 5
		((ArrangePageActions) grid.getAdapter()).reorderItems(3, 5);
		AppTestSupport.idle();
		arrange.pause();

		List<String> after = DesignFlow.savedPhotos(book);
		assertEquals(before.get(2), after.get(4));
		assertEquals(before.get(3), after.get(2));
		assertEquals(before.get(4), after.get(3));
	}

	/**
	 * E11: after a restart the home screen offers the saved book again (its "finish project" opens my books),
	 * and it reopens with its pages and photos.
	 */
	@Test
	public void bookIsOpenedAgainAfterARestart() throws Exception {
		DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		List<String> saved = DesignFlow.savedPhotos(book);

		forgetBooksInMemory();
		PAStartActivity start = PrintsFlow.home();

		assertEquals(View.VISIBLE, start.findViewById(R.id.container_button).getVisibility());
		AppTestSupport.tap(start.findViewById(R.id.btn_finish_project));
		AppTestSupport.idle();
		WDMyProjectsActivity projects = AppTestSupport.follow(start);
		ListView books = projects.findViewById(R.id.book_list);
		AppTestSupport.tap(books.getChildAt(0));
		AppTestSupport.<WDDesignPhotoBookActivity>follow(projects);
		PhotoBook reopened = PhotoBookManager.getInstance().getCurrentPhotoBook();
		assertEquals(book.getUUID(), reopened.getUUID());
		assertTrue(reopened != book);
		assertEquals(book.getAllPages().size(), reopened.getAllPages().size());
		assertEquals(saved, DesignFlow.savedPhotos(reopened));
		assertEquals(book.getAllPages().get(2).getTemplateId(), reopened.getAllPages().get(2).getTemplateId());
	}

	/** A new process starts with no books in memory: only what the app saved is left. */
	private static void forgetBooksInMemory() throws Exception {
		PhotoBookManager manager = PhotoBookManager.getInstance();
		Field cache = PhotoBookManager.class.getDeclaredField("photoBookCache");
		cache.setAccessible(true);
		cache.set(manager, new HashMap<String, PhotoBook>());
		Field current = PhotoBookManager.class.getDeclaredField("currentPhotoBook");
		current.setAccessible(true);
		current.set(manager, null);
	}
}
