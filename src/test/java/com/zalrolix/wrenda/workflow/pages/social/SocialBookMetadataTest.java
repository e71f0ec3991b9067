package com.zalrolix.wrenda.workflow.pages.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.DeepLinkControllerTest;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignFlow;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A social book made from months of Facebook photos, from its link; its details (likes, caption, location, date) chosen from the designer's menu. */
@RunWith(RobolectricTestRunner.class)
public class SocialBookMetadataTest {

	/** The controller outlives the test: drop the link taken here. */
	@After
	public void dropTheLink() {
		DeepLinkController.sharedController().remove();
	}

	@Test
	public void detailsChosenFromTheDesignersMenuAreSavedAndShownOnThePages() throws Exception {
		OnlineSourceSteps.image("facebook/Holidays", "lake.jpg", 40).setLastModified(1579000000000L); // January 2020
		OnlineSourceSteps.image("facebook/Party", "cake.jpg", 40).setLastModified(1584000000000L); // March 2020
		// the link jump=social_book opens the picker on Facebook, for a new book
		PAStartActivity home = AppTestSupport.start(DeepLinkControllerTest.link("wrenda://open?jump=social_book"));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		SelectPhotoActivity select = AppTestSupport.follow(home);
		OnlineSourceSteps.page(select, Source.Facebook); // the Facebook tab asks for sign-in; its stand-in answers signed in
		Intent signIn = Shadows.shadowOf(select).peekNextStartedActivity();
		Activity login = AppTestSupport.follow(select);
		Shadows.shadowOf(select).receiveResult(signIn, Shadows.shadowOf(login).getResultCode(), null);
		select = AppTestSupport.back(login);
		// signed in, the picker goes on to the month screen of Facebook
		WDSelectMonthActivity months = AppTestSupport.follow(select);
		AppTestSupport.tap(OnlineSourceSteps.withText(months.getWindow().getDecorView(), "Jan"));
		AppTestSupport.tap(OnlineSourceSteps.withText(months.getWindow().getDecorView(), "Mar"));
		assertEquals("2 selected", months.getTitle().toString());
		AppTestSupport.tapMenuItem(months, R.string.TXT_NEXT);
		for (int i = 0; i < 3; i++) {
			AppTestSupport.idle();
		}
		Intent next = Shadows.shadowOf(months).getNextStartedActivity();
		while (next.getComponent() == null) { // a permission request of the month screen may come first
			next = Shadows.shadowOf(months).getNextStartedActivity();
		}
		RuntimeEnvironment.setQualifiers("+land"); // the designer shows spreads, and refreshes them, on a landscape screen
		WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class, next).setup().get();
		AppTestSupport.idle();
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		assertEquals(2, book.getAllPhotoItems().size());
		String date = book.getAllPages().get(2).getTypedCaption(CaptionSlot.CaptionType.Date).getContent();
		// the first inner page shows its photo's date among its details
		assertTrue(shows(designer, date));

		// the first landscape designer dims the screen under its tutorial hint; a tap closes it
		AppTestSupport.tap(OnlineSourceSteps.withText(designer.getWindow().getDecorView(), RegionHelper.getString(R.string.TXT_TUTORIAL_DESIGN_PAGE)));
		AppTestSupport.tap(OnlineSourceSteps.withText(designer.getWindow().getDecorView(), RegionHelper.getString(R.string.TXT_MENU_METADATA)));
		AppTestSupport.idle();
		Intent request = Shadows.shadowOf(designer).peekNextStartedActivity();
		SelectMetadataActivity metadata = AppTestSupport.follow(designer);
		assertTrue(((CheckBox) metadata.findViewById(R.id.cb_metadata_date)).isChecked());
		AppTestSupport.tap(metadata.findViewById(R.id.cb_metadata_date));
		AppTestSupport.tapMenuItem(metadata, R.id.navigate_next);
		Shadows.shadowOf(designer).receiveResult(request, Shadows.shadowOf(metadata).getResultCode(), Shadows.shadowOf(metadata).getResultIntent());
		designer = AppTestSupport.back(metadata);

		PhotoBook saved = PhotoBook.loadWithUUID(book.getUUID());
		assertFalse(saved.isSocialMetaDate());
		assertTrue(saved.isSocialMetaLikes() && saved.isSocialMetaCaption() && saved.isSocialMetaLocation());
		// the page is laid out again without the date (a Facebook photo is not of a "social" source to
		// Source.isSocial, so the page takes the plain layout of its photo)
		assertFalse(shows(designer, date));
	}

	/** Whether the first inner page of the designer shows the text. */
	private static boolean shows(WDDesignPhotoBookActivity designer, String text) {
		View view = OnlineSourceSteps.withText(DesignFlow.pageView(designer.getWindow().getDecorView(), 2), text);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

}
