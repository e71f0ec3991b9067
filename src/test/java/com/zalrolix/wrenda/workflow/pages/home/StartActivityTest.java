package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.alnoro.freeprints.workflow.pages.home.WelcomeFragment;
import com.alnoro.freeprints.workflow.pages.home.WelcomeViewController;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.tools.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** This build's launcher is the prints home; the photo-book home (StartActivity) is the US build's, emulated. */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class)
public class StartActivityTest {

	@After
	public void backToThisBuild() {
		AppTestSupport.asBuildOf("in_flaNormal");
	}

	/** US build: the launcher builds the photo-book home (drawer, action bar, home page), with no welcome screen or dialog first. */
	@Test
	public void launchShowsTheHomeScreen() {
		AppTestSupport.asBuildOf("us_flaNormal");
		StartActivity activity = AppTestSupport.start();

		assertTrue(activity.getHomeViewFragment().isVisible());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_action_bar_branding).getVisibility());
		assertTrue(AppTestSupport.texts(activity).contains("CUSTOM"));
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** US build: the home's first welcome image offers product info, whose page opens from the server. */
	@Test
	public void firstWelcomeImageOpensProductInfo() {
		AppTestSupport.asBuildOf("us_flaNormal");
		StartActivity activity = AppTestSupport.start();
		View productInfo = AppTestSupport.find(activity.getWindow().getDecorView(), v -> v.getId() == R.id.welcome_product_info);
		AppTestSupport.tap(productInfo);

		WebViewActivity page = AppTestSupport.follow(activity);
		assertEquals(activity.getString(R.string.welcome_info_title), page.getTitle().toString());
		String url = Shadows.shadowOf((WebView) page.findViewById(R.id.fragment_webview_web)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(AppTestSupport.backend().url() + "/services/inapp/product_info.php?"));
	}

	/** The launcher is the prints home (PAStartActivity), which shows the welcome screen once, then home. */
	@Test
	public void launcherIsThePrintsHomeWithTheWelcomeScreenFirst() {
		PAStartActivity home = AppTestSupport.start();

		WelcomeViewController welcome = AppTestSupport.follow(home);
		for (int i = 0; i < 20 && welcome.getSupportFragmentManager().findFragmentById(R.id.root_layout) == null; i++) {
			AppTestSupport.idle();
		}
		assertTrue(welcome.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof WelcomeFragment);
		assertTrue(PreferenceStore.instance().getBoolean("welcome_done", false));
		welcome.onBackPressed();
		Shadows.shadowOf(home).receiveResult(Shadows.shadowOf(home).getNextStartedActivityForResult().intent,
				Shadows.shadowOf(welcome).getResultCode(), null);
		home = AppTestSupport.back(welcome);
		assertTrue(home.getHomeViewFragment().isVisible());
	}

	/** A launcher tap that lands on top of the running app closes the extra prints home at once. */
	@Test
	public void launcherTapOverTheRunningAppClosesTheCopy() {
		AppTestSupport.backend();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<PAStartActivity> copy = Robolectric.buildActivity(PAStartActivity.class, launcher);
		Shadows.shadowOf(copy.get()).setIsTaskRoot(false);
		copy.create();

		assertTrue(copy.get().isFinishing());
	}
}
