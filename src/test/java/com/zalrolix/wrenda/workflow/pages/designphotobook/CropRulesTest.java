package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.EditPageFragment;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** How a photo is laid into its slot: fitted whole or filling the slot (WDPageEditHelper's option, as WDPageView applies it). */
@RunWith(RobolectricTestRunner.class)
public class CropRulesTest {

	/**
	 * A single-slot page shows the whole photo: a portrait one at the slot's height, centred between blank bands, a
	 * landscape one of the slot's shape edge to edge. Enlarged to full bleed, the photo fills the slot and its bleed.
	 */
	@Test
	public void photoIsShownWholeInItsSlotAndFillsItOnceEnlarged() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(3);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		((WDDesignPhotoBookFragment) designer.getSupportFragmentManager().findFragmentById(R.id.design_fragment_container)).notifyFlipToPageByIndex(3);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View spreads = designer.getWindow().getDecorView();
		ImageTouchView portrait = DesignFlow.findView(DesignFlow.pageView(spreads, 3), ImageTouchView.class); // 48 x 64
		RectF shown = shown(portrait);
		assertEquals(portrait.getHeight(), shown.height(), 0.5f);
		assertEquals(portrait.getHeight() * 48f / 64f, shown.width(), 0.5f);
		assertEquals(portrait.getWidth() / 2f, shown.centerX(), 0.5f);
		ImageTouchView landscape = DesignFlow.findView(DesignFlow.pageView(spreads, 4), ImageTouchView.class); // 64 x 48
		assertEquals(landscape.getWidth(), shown(landscape).width(), 0.5f);

		AppTestSupport.tap(landscape); // the left page (the portrait photo's) lies off a portrait screen
		DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_ENLARGE);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View editor = null;
		for (Fragment fragment : designer.getSupportFragmentManager().getFragments()) {
			editor = fragment instanceof EditPageFragment ? fragment.getView() : editor;
		}
		ImageTouchView enlarged = DesignFlow.findView(DesignFlow.pageView(editor, 4), ImageTouchView.class);
		RectF bleed = enlarged.getMaskHelper().getEdgeRect();
		RectF filling = shown(enlarged);
		assertTrue(Math.abs(bleed.width() - filling.width()) < 0.5f || Math.abs(bleed.height() - filling.height()) < 0.5f);
		assertTrue(filling.left <= bleed.left + 0.5f && filling.right >= bleed.right - 0.5f && filling.top <= bleed.top + 0.5f && filling.bottom >= bleed.bottom - 0.5f);
		assertEquals(WDPage.LayoutMode.ModeEnlarge, PhotoBook.loadWithUUID(book.getUUID()).getAllPages().get(4).getLayout());
	}

	/** Where the slot view draws its photo. */
	private static RectF shown(ImageTouchView slot) {
		RectF rect = new RectF(0, 0, slot.getDrawable().getIntrinsicWidth(), slot.getDrawable().getIntrinsicHeight());
		slot.getImageMatrix().mapRect(rect);
		return rect;
	}
}
