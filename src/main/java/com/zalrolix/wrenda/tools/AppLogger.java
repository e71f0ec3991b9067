/*
 * Routes tagged log messages by build mode. In debug builds they go to standard output or
 * Android's log, depending on printToConsole. In release builds, debug, warning and error messages
 * reach Crashlytics as message text only, and info messages are dropped. A separate in-memory
 * screen log collects timestamped lines and notifies one registered observer whenever it is
 * appended to or cleared. The long-named methods are thin aliases for the one-letter ones.
 */
package com.zalrolix.wrenda.tools;

import android.text.format.DateFormat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalrolix.wrenda.PurpleRainApp;

import java.util.Date;

public class AppLogger {

	public static boolean enabled = false;

	/**
	 * Only consulted in debug builds; when true, messages are printed to standard output with a
	 * TYPE prefix instead of going to Log, except in the Throwable overload of e, which always
	 * uses Log.
	 */
	public static boolean printToConsole = true;

	public static interface ScreenLogObserver {
		public void onLogChanged();
	}

	private static String screenLog = "";

	private static ScreenLogObserver screenLogObserver;

	public static void i(String tag, String msg) {

		// Info messages are discarded outside debug builds; unlike the other levels, they are not
		// forwarded to Crashlytics.
		if (!PurpleRainApp.isDebug()) {
			return;
		}

		if (printToConsole) {
			System.out.println(String.format("TYPE=i, %s, %s", tag, msg));

		} else {
			Log.i(tag, msg);

		}

	}

	public static void d(String tag, String msg) {

		if (PurpleRainApp.isDebug()) {
			if (printToConsole) {
				System.out.println(String.format("TYPE=d, %s, %s", tag, msg));

			} else {
				Log.d(tag, msg);

			}
		} else {
			// Release builds send only the message to Crashlytics; the tag is dropped.
			Crashlytics.log(msg);
		}
	}

	public static void w(String tag, String msg) {
		if (PurpleRainApp.isDebug()) {
			if (printToConsole) {
				System.out.println(String.format("TYPE=w, %s, %s", tag, msg));

			} else {
				Log.w(tag, msg);
			}
		} else {
			Crashlytics.log(msg);

		}
	}

	public static void e(String tag, String msg) {
		if (PurpleRainApp.isDebug()) {
			if (printToConsole) {
				System.out.println(String.format("TYPE=e, %s, %s", tag, msg));

			} else {
				Log.e(tag, msg);
			}
		} else {
			Crashlytics.log(msg);

		}
	}

	public static void e(String tag, String msg, Throwable ex) {
		if (PurpleRainApp.isDebug()) {
			// The exception reaches only Log in debug builds; in release only msg goes to
			// Crashlytics, without the stack trace.
			Log.e(tag, msg, ex);
		} else {
			Crashlytics.log(msg);
		}
	}

	public static void s(String tags, String msg) {
		try {
			Date now;
			now = new Date();
			// Each entry becomes one line, e.g. "14:05:09 Upload:\tdone\n", and the string keeps
			// growing until clearScreenLog resets it.
			screenLog += DateFormat.format("HH:mm:ss", now) + " " + tags + ":\t" + msg + "\n";
			if (screenLogObserver != null) {
				screenLogObserver.onLogChanged();
			}
		} catch (Exception e) {

		}
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void warning(String tag, String msg) {
		w(tag, msg);
	}

	public static void error(String tag, String msg) {
		e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable ex) {
		e(tag, msg, ex);
	}

	public static void errorWithThrowable(String tag, String msg, Throwable ex) {
		e(tag, msg, ex);
	}

	public static void appendScreenLog(String tags, String msg) {
		s(tags, msg);
	}

	public static CharSequence getScreenLog() {
		return screenLog;
	}

	public static void clearScreenLog() {
		screenLog = "";

		try {
			if (screenLogObserver != null) {
				screenLogObserver.onLogChanged();
			}
		} catch (Exception e) {

		}
	}

	public static void addScreenLogObserver(ScreenLogObserver screenLogObserver) {
		// Only one observer is held, so registering another replaces the previous one.
		AppLogger.screenLogObserver = screenLogObserver;

	}

}
