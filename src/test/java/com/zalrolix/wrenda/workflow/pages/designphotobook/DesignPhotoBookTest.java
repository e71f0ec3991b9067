package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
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
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.DragGridViewNew;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DesignPhotoBookTest {

	/** The chosen photos fill the first inner pages, one each in the template's slot; the book is saved and shown. */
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

	/** The designer's page view draws the book's photo in its slot, over what the page lays on it (its border and front). */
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

	/**
	 * A finger's double tap on page 1's photo asks how far to enlarge it, and "This page" saves the page full
	 * bleed and shows it so in the designer; a finger dragged from the right page across the spread turns it to pages 2 and 3.
	 */
	@Test
	public void doubleTapEnlargesThePageAndADragTurnsIt() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		View photo = DesignFlow.findView(DesignFlow.pageView(designer.getWindow().getDecorView(), 2), ImageTouchView.class);
		int[] at = new int[2];
		photo.getLocationInWindow(at);
		float x = at[0] + photo.getWidth() / 2f, y = at[1] + photo.getHeight() / 2f;
		DesignFlow.touches(photo.getRootView(), new float[][]{{x, y}}, new float[][]{{x, y}});
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(PhotoBook.loadWithUUID(book.getUUID()).getAllPages().get(2).isFullBleedLayout());
		// the designer's page is drawn anew full bleed: its photo covers the whole page
		WDPageView shown = DesignFlow.pageView(designer.getWindow().getDecorView(), 2);
		View enlarged = DesignFlow.findView(shown, ImageTouchView.class);
		assertEquals(0, enlarged.getLeft());
		assertEquals(shown.getWidth(), enlarged.getWidth());

		float[][] drag = new float[9][];
		float from = at[0] + photo.getWidth() * 0.9f;
		for (int i = 0; i < drag.length; i++) {
			drag[i] = new float[]{from - i * from / 8, y};
		}
		DesignFlow.touches(designer.getWindow().getDecorView(), drag);
		assertTrue(AppTestSupport.texts(designer).containsAll(Arrays.asList("Page 2", "Page 3")));
	}

	/**
	 * A page dragged two places on in the arrange grid lands there, and the saved book has the new order. The screen is
	 * tall enough that cell 5 lies above the grid's bottom fifth, where a dragged page scrolls the grid.
	 */
	@Test
	@Config(qualifiers = "w411dp-h820dp")
	public void pageDraggedInTheArrangeGridMovesInTheSavedBook() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(3);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		List<String> before = DesignFlow.savedPhotos(book);
		DesignFlow.tap(designer, R.string.TXT_MENU_ARRANGEPAGES);
		ActivityController<WDArrangePageActivity> arrange = DesignFlow.open(designer);
		DragGridViewNew grid = DesignFlow.findView(arrange.get().getWindow().getDecorView(), DragGridViewNew.class);

		// a finger's long press on cell 3 (page 2, the first inner page), moved slowly (a fast one does not swap) onto cell 5's right side
		View from = grid.getChildAt(3 - grid.getFirstVisiblePosition()), to = grid.getChildAt(5 - grid.getFirstVisiblePosition());
		int[] a = new int[2], b = new int[2];
		from.getLocationInWindow(a);
		to.getLocationInWindow(b);
		float x0 = a[0] + from.getWidth() / 2f, y0 = a[1] + from.getHeight() / 2f, x1 = b[0] + to.getWidth() * 7 / 8f, y1 = b[1] + to.getHeight() / 2f;
		View root = grid.getRootView();
		long down = SystemClock.uptimeMillis();
		AppTestSupport.touch(root, MotionEvent.ACTION_DOWN, x0, y0, down);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		for (int i = 1; i <= 20; i++) {
			AppTestSupport.touch(root, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, down);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		AppTestSupport.touch(root, MotionEvent.ACTION_UP, x1, y1, down);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AppTestSupport.idle();
		arrange.pause();

		List<String> after = DesignFlow.savedPhotos(book);
		assertEquals(before.get(2), after.get(4));
		assertEquals(before.get(3), after.get(2));
		assertEquals(before.get(4), after.get(3));
	}

	/**
	 * After a restart the home screen offers the saved book again (its "finish project" opens my books),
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
