package com.zalrolix.wrenda;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: under Robolectric, creates the Application from the manifest, starts the backend
 * stand-in and points the app at it, launches the launcher activity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void show() {
		Activity activity = AppTestSupport.start();
		System.out.println("Backend stand-in: " + AppTestSupport.backend().url());
		System.out.println("Screen: " + activity.getClass().getName());
		for (String text : AppTestSupport.texts(activity)) {
			System.out.println("  " + text);
		}
	}

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
