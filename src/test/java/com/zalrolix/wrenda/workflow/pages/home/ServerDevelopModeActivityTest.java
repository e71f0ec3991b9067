/*
 * Robolectric tests that open the server developer settings from the prints home and check which
 * server the app is left using. openServerSettings first waits for the start-up password fetch,
 * then replaces the stored hash with the hash of a known password. It taps the drawer title, types
 * that password into the prompt and follows the activity that starts. choose checks a labelled
 * row's switch, types an address into that row and selects a menu item. rowOf and find search the
 * view tree by type and text. After each test, backend() is called again.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerDevelopModeActivityTest {

	/** Points the app back at the backend stand-in for the tests that follow. */
	@After
	public void backToTheStandIn() {
		AppTestSupport.backend();
	}

	/** 16 quick taps on the drawer's welcome title and the debug password open the server settings; CUSTOM with a URL points the app there. */
	@Test
	public void customServerChosenFromTheHomeScreen() {
		ServerDevelopModeActivity settings = openServerSettings();
		String url = AppTestSupport.backend().url();
		choose(settings, "CUSTOM", url);

		assertEquals(Preference.SERVER_KIND.CUSTOM, Preference.serverKind());
		assertEquals(url, Preference.getCustomServerURL());
		assertEquals(112, Shadows.shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());
	}

	/** A custom server address that is not a URL is refused: the app falls back to LIVE. */
	@Test
	public void customServerWithoutAValidUrlFallsBackToLive() {
		ServerDevelopModeActivity settings = openServerSettings();
		choose(settings, "CUSTOM", "not a server");

		assertEquals(Preference.SERVER_KIND.LIVE, Preference.serverKind());
	}

	private static ServerDevelopModeActivity openServerSettings() {
		PAStartActivity start = PrintsFlow.home();
		// What the debug-menu password fetch at start stores (once it has answered): the hash of the password.
		for (int i = 0; i < 100 && DeveloperPreferences.passwordDebug == null; i++) {
			AppTestSupport.idle();
		}
		DeveloperPreferences.passwordDebug = HashUtils.getStringHash("open sesame");
		View title = start.findViewById(R.id.menu_welcome_title);
		for (int i = 0; i < 16; i++) {
			// Only ACTION_DOWN events are sent, all with event time 0, dispatched straight to the
			// title view.
			title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(prompt.getWindow().getDecorView(), EditText.class, null)).setText("open sesame");
		AppTestSupport.idle();
		AppTestSupport.tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		return AppTestSupport.follow(start);
	}

	private static void choose(ServerDevelopModeActivity settings, String kind, String url) {
		View row = rowOf(settings, kind);
		((SwitchCompat) row.findViewById(R.id.cbox_action)).setChecked(true);
		((EditText) row.findViewById(R.id.item_domain)).setText(url);
		// The menu item has id 0 and is passed straight to the handler; the tests' Preference
		// assertions show whether the choice was saved.
		settings.onOptionsItemSelected(new RoboMenuItem(0));
	}

	private static View rowOf(ServerDevelopModeActivity settings, String label) {
		View name = find(settings.findViewById(R.id.develop_item), TextView.class, label);
		View row = name;
		// findViewById also checks the view itself, so the climb stops at the nearest ancestor
		// holding a switch.
		while (row.findViewById(R.id.cbox_action) == null) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static View find(View view, Class<?> type, String text) {
		// EditText is a TextView, so it is skipped when a label text is given; otherwise an input
		// showing that text could match. With a null text, any view of the type matches.
		if (type.isInstance(view) && !(view instanceof EditText && text != null)
				&& (text == null || text.contentEquals(((TextView) view).getText()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		// The search is pre-order, so the first match wins; null means the subtree has no match.
		return null;
	}
}
