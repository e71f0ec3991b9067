package com.alnoro.freeprints.workflow.pages.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.tools.ActivityNavigator;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** G1: the IN region's home opens on the welcome screen once, and the welcome's start button returns home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rIN")
public class PrintsHomeTest {

	@Test
	public void regionInHomeShowsWelcomeOnce() {
		StartActivity start = AppTestSupport.start();
		ActivityNavigator.switchToHomeActivity(start);
		PAStartActivity home = AppTestSupport.follow(start);
		WelcomeViewController welcome = AppTestSupport.follow(home);
		assertTrue(PreferenceStore.instance().getBoolean("welcome_done", false));
		System.out.println("WELCOME " + AppTestSupport.texts(welcome));
		View button = welcome.findViewById(R.id.welcome_contineu_button);
		System.out.println("BUTTON " + button + " " + (button == null ? "" : button.getVisibility()));
		button.performClick();
		assertTrue(welcome.isFinishing());
		assertFalse(BaseStartActivity.welcomeShown);
		System.out.println("HOME " + AppTestSupport.texts(home) + " frag " + ((PADrawerMenuScrollView) home.findViewById(R.id.drawer_menu)).getCurFragment());
	}
}
