package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.changelayout.CustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.EditPageFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditEasierActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.MediaStoreStandIn;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EditPageTest {

	/** A tap on page 1's photo opens the page editor; crop opens the photo in its slot, rotated there, and the saved book keeps the turn. */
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

	/** The page editor's menu acts on the page editor now open: in a second session its layout entry opens the layout screen. */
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

	/** After a finger's drag has turned to pages 2 and 3, a tap on the shown page 3 opens its page editor, and again once the editor has closed. */
	@Test
	@Config(qualifiers = "w411dp-h820dp")
	public void tapOnThePageShownAfterATurnOpensItsEditorEachTime() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(3);
		View photo = DesignFlow.findView(DesignFlow.pageView(designer.getWindow().getDecorView(), 2), ImageTouchView.class);
		int[] at = new int[2];
		photo.getLocationInWindow(at);
		float[][] drag = new float[9][];
		for (int i = 0; i < drag.length; i++) {
			drag[i] = new float[]{(at[0] + photo.getWidth() * 0.9f) * (8 - i) / 8, at[1] + photo.getHeight() / 2f};
		}
		DesignFlow.touches(designer.getWindow().getDecorView(), drag);
		for (int session = 0; session < 2; session++) {
			Thread.sleep(600); // a user looks at the page before the next tap (the designer drops a tap within 600 ms of the last one, by the wall clock)
			DesignFlow.tapPhoto(designer, 4);
			assertTrue(designer.isEditFragmentShown());
			assertTrue(AppTestSupport.texts(designer).contains("Page 3"));
			designer.onBackPressed(); // closes the page editor
			AppTestSupport.idle();
		}
	}

	/** When the page editor closes on the front cover, the designer shows the cover where it takes a tap: a tap on its empty photo slot asks for a photo. */
	@Test
	public void coverShownAfterItsEditorClosesTakesATap() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(3);
		DesignFlow.editFrontCover(designer);
		designer.onBackPressed(); // closes the page editor on the cover
		AppTestSupport.idle();
		View cover = DesignFlow.pageView(designer.getWindow().getDecorView(), 0);
		int[] at = new int[2];
		cover.getLocationInWindow(at);
		assertTrue("the cover lies on the screen", at[0] >= 0 && at[0] + cover.getWidth() <= designer.getWindow().getDecorView().getWidth());
		Thread.sleep(600);
		DesignFlow.tapPhoto(designer, 0);
		Intent started = Shadows.shadowOf(designer).getNextStartedActivity();
		assertEquals(SelectPhotoActivity.class.getName(), started == null ? null : started.getComponent().getClassName());
	}

	/** On a page given a second photo and a two-photo layout, a photo held and let go where it lies stays shown in the page editor. */
	@Test
	public void photoHeldAndLetGoInPlaceStaysShown() throws Exception {
		MediaStoreStandIn.install();
		MediaStoreStandIn.addImage(RuntimeEnvironment.getApplication(), "Camera", "third.jpg", 64, 48, 1600000000000L);
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		DesignFlow.tapPhoto(designer, 2);
		DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_LAYOUT);
		ActivityController<WDChangeLayoutActivity> change = DesignFlow.open(designer);
		RecyclerView photos = DesignFlow.findView(change.get().findViewById(R.id.change_layout_photo_panel), RecyclerView.class);
		AppTestSupport.tap(photos.findViewHolderForAdapterPosition(0).itemView); // the album
		AppTestSupport.tap(photos.findViewHolderForAdapterPosition(0).itemView); // its photo
		AppTestSupport.tap(DesignFlow.findView(change.get().getWindow().getDecorView(), CustomRecyclerView.class).getChildAt(0));
		Shadows.shadowOf(designer).receiveResult(change.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(change.get()).getResultIntent());
		AppTestSupport.idle();

		WDPageView page = null;
		for (Fragment fragment : designer.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof EditPageFragment) {
				page = DesignFlow.pageView(fragment.getView(), 2);
			}
		}
		View second = page.findViewWithTag("p2");
		int[] at = new int[2];
		second.getLocationInWindow(at);
		float x = at[0] + second.getWidth() / 2f, y = at[1] + second.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		AppTestSupport.touch(designer.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, x, y, down);
		ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
		Thread.sleep(700); // the designer tells a held finger from a tap by the wall clock
		AppTestSupport.touch(designer.getWindow().getDecorView(), MotionEvent.ACTION_UP, x, y, down);
		AppTestSupport.idle();
		assertEquals(View.VISIBLE, second.getVisibility());
	}
}
