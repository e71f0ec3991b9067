/*
 * Tests of the prints home's drawer, driven through the shared AccountFlow and AppTestSupport
 * helpers. One signs in and opens settings and my orders, one cuts the network to check that the
 * write-a-review notice comes back after a back-key close, and one drags the settings list both
 * ways and checks each switch row's header against its adapter item. After each test the shared
 * DeepLinkController instance is cleared and the account is signed out, so the next test does not
 * start from the previous one's controller or session.
 */
package com.alnoro.freeprints.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PADrawerMenuScrollViewTest {

	@After
	public void forgetTheRegionsDeepLinkController() throws Exception {
		// sharedInstance is static, so Field.set takes null as the object. setAccessible lets the
		// write through whatever the field's access modifier.
		Field shared = DeepLinkController.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		AccountFlow.signOut();
	}

	/** The prints home's drawer's entries open their screens, as pages over home or as activities (my orders, a signed-in customer's). */
	@Test
	public void entriesOpenSettingsAndMyProjects() {
		PAStartActivity home = AppTestSupport.back(AccountFlow.signIn(PrintsFlow.home(), AccountFlow.EMAIL, AccountFlow.PASSWORD));
		AccountFlow.drawer(home, R.id.menu_settings_layout);
		// Settings opens as a fragment in the home's root_layout, not as a new activity.
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof HomeMenuFragment);

		AccountFlow.drawer(home, R.id.menu_myorders_layout);
		assertTrue(AppTestSupport.follow(home) instanceof WDMyProjectsActivity);
	}

	/** Offline, "write a review" tells that there is no network each time, also after the last notice was closed with the back key. */
	@Test
	public void offlineNoticeShowsAgainAfterTheLastWasClosedWithBack() {
		PAStartActivity home = PrintsFlow.home();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so that the finally block can put it back.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network info, the app sees the device as offline.
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
		try {
			AccountFlow.drawer(home, R.id.menu_writereview_layout);
			Dialog first = ShadowDialog.getLatestDialog();
			assertTrue(first.isShowing());
			// A Dialog acts on back when the key is released after a tracked press, so both the
			// down and the up event are sent.
			first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			// The main looper is run so that the dismissal has taken effect before isShowing is
			// checked.
			AppTestSupport.idle();
			assertFalse(first.isShowing());

			AccountFlow.drawer(home, R.id.menu_writereview_layout);
			Dialog second = ShadowDialog.getLatestDialog();
			// A second, different dialog must be shown, not the closed one brought back.
			assertNotSame(first, second);
			assertTrue(second.isShowing());
			second.dismiss();
		} finally {
			// Restored in finally, so a failed assertion still leaves the network for the tests
			// that follow.
			Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
		}
	}

	/** The settings list dragged down to its end and back up: each online service's row names its own service, whose sign-out it does. */
	@Test
	public void settingsRowsKeepTheirServiceWhenTheListIsScrolled() {
		PAStartActivity home = PrintsFlow.home();
		AccountFlow.drawer(home, R.id.menu_settings_layout);
		ListView list = home.findViewById(R.id.about_list);
		// A finger moving up scrolls the list toward its end, so rows are recycled for other
		// positions.
		drag(list, -1);
		assertRowsNameTheirService(list);
		drag(list, 1);
		assertRowsNameTheirService(list);
	}

	private static void assertRowsNameTheirService(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.ctrl_switch) != null) {
				// A row's adapter position is the first visible position plus its child index: for
				// example, first visible 3 and child 2 give item 5. A switch row's item is a
				// string-array resource id whose first entry is the expected header.
				int titles = (Integer) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
				assertEquals(list.getResources().getStringArray(titles)[0], ((TextView) row.findViewById(R.id.item_header)).getText().toString());
			}
		}
	}

	/** A finger's drag over the list's height, up (-1) or down (1), twice over. */
	private static void drag(View list, int direction) {
		int[] at = new int[2];
		list.getLocationInWindow(at);
		// The drag runs between 90% and 10% of the list's height, in window coordinates. For
		// example, a list at y=100 with height 500 is dragged up from 550 to 150.
		float x = at[0] + list.getWidth() / 2f, from = at[1] + list.getHeight() * (direction < 0 ? 0.9f : 0.1f), to = at[1] + list.getHeight() * (direction < 0 ? 0.1f : 0.9f);
		for (int twice = 0; twice < 2; twice++) {
			long down = SystemClock.uptimeMillis();
			// Events go to the root view, which is why the list's location in the window is added
			// to the points.
			AppTestSupport.touch(list.getRootView(), MotionEvent.ACTION_DOWN, x, from, down);
			for (int i = 1; i <= 10; i++) {
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
				// Ten moves, 20 ms apart, each cover a tenth of the way. With the numbers above,
				// step 5 is at 350.
				AppTestSupport.touch(list.getRootView(), MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, down);
			}
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			AppTestSupport.touch(list.getRootView(), MotionEvent.ACTION_UP, x, to, down);
			// Two seconds let any fling end before the next drag or assertion.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		}
	}
}
