package com.zalrolix.wrenda.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.home.HomeMenuFragment;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;


/** The photo-book home's drawer, which only other countries' builds show: tried as a US build. */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class)
public class DrawMenuScrollViewTest {

	@Before
	public void asAUsBuild() {
		AppTestSupport.asBuildOf("us_flaNormal");
	}

	@After
	public void backToThisBuild() {
		AppTestSupport.asBuildOf("in_flaNormal");
		AccountFlow.signOut();
	}

	/** The "My projects" entry (a signed-in customer's) opens WDMyProjectsActivity on its in-progress tab. */
	@Test
	public void myProjectsEntryOpensMyProjects() {
		AppTestSupport.backend();
		CheckoutSteps.signInNewCustomer();
		StartActivity start = AppTestSupport.start();
		AccountFlow.drawer(start, R.id.sliding_menu_mybooks);

		Intent intent = Shadows.shadowOf(start).peekNextStartedActivity();
		assertEquals("inprogress", intent.getStringExtra("subjump"));
		assertTrue(AppTestSupport.follow(start) instanceof WDMyProjectsActivity);
		assertTrue(!start.isFinishing());
	}

	/** Page entries show their page over home with its title; going home brings the home page back. */
	@Test
	public void settingsEntryShowsItsPageOverHomeUntilHomeIsChosen() {
		StartActivity start = AppTestSupport.start();
		AccountFlow.drawer(start, R.id.sliding_menu_settings);

		Fragment shown = start.getSupportFragmentManager().findFragmentById(R.id.root_layout);
		assertTrue(shown instanceof HomeMenuFragment);
		assertTrue(AppTestSupport.texts(start).contains("Settings"));

		AccountFlow.drawer(start, R.id.sliding_menu_home);
		assertTrue(start.getHomeViewFragment().isVisible());
		assertEquals(View.VISIBLE, start.findViewById(R.id.welcome_action_bar_branding).getVisibility());
	}

	/** Signed out with no saved books, the drawer hides My Books, My Orders and Earn Bonus, and offers sign-in. */
	@Test
	public void signedOutDrawerHidesAccountEntries() {
		Account.logoutByUser();
		PhotoBookManager.getInstance().deleteAllPhotoBooks();
		StartActivity start = AppTestSupport.start();

		assertEquals(View.GONE, start.findViewById(R.id.sliding_menu_mybooks).getVisibility());
		assertEquals(View.GONE, start.findViewById(R.id.sliding_menu_myorders).getVisibility());
		assertEquals(View.GONE, start.findViewById(R.id.sliding_menu_earn_bonus).getVisibility());
		assertEquals(start.getString(R.string.str_log_in), ((TextView) start.findViewById(R.id.tv_sing_abt)).getText().toString());
	}
}
