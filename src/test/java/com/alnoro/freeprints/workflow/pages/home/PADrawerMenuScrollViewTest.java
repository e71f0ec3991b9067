package com.alnoro.freeprints.workflow.pages.home;

import static org.junit.Assert.assertTrue;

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
}
