package com.alnoro.freeprints.workflow.pages.home;

import static org.junit.Assert.assertTrue;

import com.alnoro.freeprints.PrintsFlow;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.workflow.pages.home.HomeMenuFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PADrawerMenuScrollViewTest {

	@After
	public void forgetTheRegionsDeepLinkController() throws Exception {
		Field shared = DeepLinkController.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
	}

	/** A3: the prints home's drawer's entries open their screens, as pages over home or as activities. */
	@Test
	public void entriesOpenSettingsAndMyProjects() {
		PAStartActivity home = PrintsFlow.home();
		home.findViewById(R.id.menu_settings_layout).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof HomeMenuFragment);

		home.findViewById(R.id.menu_mybooks_layout).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(AppTestSupport.follow(home) instanceof WDMyProjectsActivity);
	}
}
