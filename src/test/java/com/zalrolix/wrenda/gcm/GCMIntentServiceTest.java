/*
 * Delivers push data to GCMIntentService by calling onMessageReceived directly on a
 * Robolectric-built service, then inspects what the shadow NotificationManager holds under id 999.
 * The text goes in "message", the id in "msg_id", and an optional JSON string in "mc" carries the
 * title and a picture address. The tests cover the title and its fallback, the tap intent, the
 * canResume switch that stops posting, a failed picture load, and processLastPushinPO raising the
 * in-app alert.
 */
package com.zalrolix.wrenda.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.content.Intent;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.home.NotificationAlert;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void push(String message, String title) throws Exception {
		// A null title leaves out "mc" altogether rather than sending JSON without a title, and
		// every message from this overload carries the id m42.
		push(message, title == null ? null : "{\"title\":\"" + title + "\"}", "m42");
	}

	private static void push(String message, String mc, String msgId) throws Exception {
		Map<String, String> data = new HashMap<>();
		data.put("message", message);
		data.put("msg_id", msgId);
		if (mc != null) {
			data.put("mc", mc);
		}
		// create() runs the service's onCreate first, so the handler finds the service in its
		// started state.
		Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(new RemoteMessage(data));
	}

	/** A push message shows a notification; tapping it opens the prints home, which records the message id. */
	@Test
	public void pushShowsANotificationThatOpensTheStartScreen() throws Exception {
		AppTestSupport.start();
		push("Your prints are on their way", "Order shipped");

		// The service posts under id 999, and looking up that id is how each test finds the
		// notification.
		Notification notification = Shadows.shadowOf(notifications()).getNotification(999);
		assertEquals("Order shipped", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your prints are on their way", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// getSavedIntent unwraps the PendingIntent, and starting that intent runs the start
		// screen's handling of its extras, which stores the message id.
		Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PAStartActivity.class.getName(), tap.getComponent().getClassName());
		AppTestSupport.start(tap);
		assertEquals("m42", PreferenceStore.instance().getString("msgid_from_notification", ""));
	}

	/** Without a title the notification carries the app's name; while the app may not resume, nothing is posted. */
	@Test
	public void titleFallsBackToTheAppNameAndNothingIsPostedWhileTheAppCannotResume() throws Exception {
		AppTestSupport.start();
		push("Hello", null);
		Notification notification = Shadows.shadowOf(notifications()).getNotification(999);
		assertEquals(RuntimeEnvironment.getApplication().getString(com.zalrolix.fpin.R.string.app_name),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Clearing the first notification means the null check below can only see what the second
		// push would post.
		notifications().cancelAll();
		// canResume is static app-wide state, so the finally block puts it back even if the push
		// throws.
		PurpleRainApp.canResume = false;
		try {
			push("Hello again", null);
		} finally {
			PurpleRainApp.canResume = true;
		}
		assertNull(Shadows.shadowOf(notifications()).getNotification(999));
	}

	/** A push whose picture cannot be loaded still shows its message, as a plain notification. */
	@Test
	public void pushWhosePictureFailsToLoadStillShowsItsMessage() throws Exception {
		AppTestSupport.start();
		// The file address points at nothing, so loading the picture fails.
		push("Your prints are on their way", "{\"title\":\"Order shipped\",\"img_url\":\"file:///nowhere/banner.png\"}", "m43");
		// The notification may come only after the failed picture load, so the test waits until
		// one exists before reading it.
		AccountFlow.waitFor(() -> Shadows.shadowOf(notifications()).getNotification(999) != null);

		Notification notification = Shadows.shadowOf(notifications()).getNotification(999);
		assertEquals("Order shipped", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your prints are on their way", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** A pending push handed over while the app is open shows its message in the in-app alert. */
	@Test
	public void pendingPushShowsTheInAppAlert() throws Exception {
		PAStartActivity start = PrintsFlow.home();
		JSONObject push = new JSONObject().put("msg_id", "m7").put("type", "news").put("ts", "1700000000");
		// Hands the pending push and its text to the open start screen, which then starts
		// NotificationAlert.
		GCMIntentService.processLastPushinPO(start, push, "New album layouts are here");

		// follow gives the activity that the start screen started, and the alert's dialog is the
		// latest one Robolectric shows.
		NotificationAlert alert = AppTestSupport.follow(start);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("New album layouts are here", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		AppTestSupport.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		// Idling lets the button's click handling run before the test checks that the alert is
		// finishing.
		AppTestSupport.idle();
		assertTrue(alert.isFinishing());
	}
}
