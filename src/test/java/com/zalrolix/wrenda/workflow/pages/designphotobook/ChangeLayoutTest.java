package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.changelayout.CustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChangeLayoutTest {

	/** E5: the page editor's layout list previews the fitting templates without touching the book; the tapped one goes into the saved book. */
	@Test
	public void tappedLayoutReplacesThePagesTemplateInTheSavedBook() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		WDPageView page = EditPageTest.pageView(designer.getWindow().getDecorView(), 2);
		page.onImageSingleTapped(DesignFlow.findView(page, ImageTouchView.class), false, true);
		AppTestSupport.idle();
		DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_LAYOUT);
		ActivityController<WDChangeLayoutActivity> change = DesignFlow.open(designer);
		CustomRecyclerView list = DesignFlow.findView(change.get().getWindow().getDecorView(), CustomRecyclerView.class);
		View second = list.getChildAt(1);
		assertEquals("1006.1", DesignFlow.findView(second, WDPageView.class).getWDPage().getTemplateId());
		assertEquals("1001.1", book.getAllPages().get(2).getTemplateId());

		long now = SystemClock.uptimeMillis();
		float x = second.getLeft() + second.getWidth() / 2f;
		float y = second.getTop() + second.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppTestSupport.idle();

		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(change.get()).getResultCode());
		assertEquals("1006.1", PhotoBook.loadWithUUID(book.getUUID()).getAllPages().get(2).getTemplateId());
	}
}
