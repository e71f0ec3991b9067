package com.alnoro.freeprints.workflow.pages.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.alnoro.freeprints.PrintsFlow;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.home.HomeMenuFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PADrawerMenuScrollViewTest {

	@After
	public void forgetTheRegionsDeepLinkController() throws Exception {
		Field shared = DeepLinkController.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		AccountFlow.signOut();
	}

	/** A3: the prints home's drawer's entries open their screens, as pages over home or as activities (my orders, a signed-in customer's). */
	@Test
	public void entriesOpenSettingsAndMyProjects() {
		PAStartActivity home = AppTestSupport.back(AccountFlow.signIn(PrintsFlow.home(), AccountFlow.EMAIL, AccountFlow.PASSWORD));
		AccountFlow.drawer(home, R.id.menu_settings_layout);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof HomeMenuFragment);

		AccountFlow.drawer(home, R.id.menu_myorders_layout);
		assertTrue(AppTestSupport.follow(home) instanceof WDMyProjectsActivity);
	}

	/** Offline, "write a review" tells that there is no network each time, also after the last notice was closed with the back key. */
	@Test
	public void offlineNoticeShowsAgainAfterTheLastWasClosedWithBack() {
		PAStartActivity home = PrintsFlow.home();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
		try {
			AccountFlow.drawer(home, R.id.menu_writereview_layout);
			Dialog first = ShadowDialog.getLatestDialog();
			assertTrue(first.isShowing());
			first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			AppTestSupport.idle();
			assertFalse(first.isShowing());

			AccountFlow.drawer(home, R.id.menu_writereview_layout);
			Dialog second = ShadowDialog.getLatestDialog();
			assertNotSame(first, second);
			assertTrue(second.isShowing());
			second.dismiss();
		} finally {
			Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
		}
	}
}
