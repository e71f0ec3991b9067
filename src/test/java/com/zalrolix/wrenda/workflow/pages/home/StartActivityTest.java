package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.alnoro.freeprints.workflow.pages.home.WelcomeFragment;
import com.alnoro.freeprints.workflow.pages.home.WelcomeViewController;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.tools.ActivityNavigator;
import com.zalrolix.wrenda.tools.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/** The deep-link controller is made once per process for the region then in force: forget an IN-region one. */
	@After
	public void forgetTheRegionsDeepLinkController() throws Exception {
		Field shared = DeepLinkController.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
	}

	/** A1: the launcher builds the home screen (drawer, action bar, home page), with no welcome screen or dialog first. */
	@Test
	public void launchShowsTheHomeScreen() {
		StartActivity activity = AppTestSupport.start();

		assertTrue(activity.getHomeViewFragment().isVisible());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_action_bar_branding).getVisibility());
		assertTrue(AppTestSupport.texts(activity).contains("CUSTOM"));
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** A1, region IN: home is PAStartActivity, which shows the welcome screen once, then home. */
	@Test
	public void inRegionHomeIsPAStartActivityWithTheWelcomeScreenFirst() {
		StartActivity launcher = AppTestSupport.start();
		ActivityNavigator.switchToHomeActivity(launcher);
		PAStartActivity home = AppTestSupport.follow(launcher);

		WelcomeViewController welcome = AppTestSupport.follow(home);
		for (int i = 0; i < 20 && welcome.getSupportFragmentManager().findFragmentById(R.id.root_layout) == null; i++) {
			AppTestSupport.idle();
		}
		assertTrue(welcome.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof WelcomeFragment);
		assertTrue(PreferenceStore.instance().getBoolean("welcome_done", false));
		welcome.onBackPressed();
		Shadows.shadowOf(home).receiveResult(Shadows.shadowOf(home).getNextStartedActivityForResult().intent,
				Shadows.shadowOf(welcome).getResultCode(), null);
		AppTestSupport.idle();
		assertTrue(home.getHomeViewFragment().isVisible());
	}

	/** A launcher tap that lands on top of the running app closes the extra start screen at once. */
	@Test
	public void launcherTapOverTheRunningAppClosesTheCopy() {
		AppTestSupport.backend();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<StartActivity> copy = Robolectric.buildActivity(StartActivity.class, launcher);
		Shadows.shadowOf(copy.get()).setIsTaskRoot(false);
		copy.create();

		assertTrue(copy.get().isFinishing());
	}
}
