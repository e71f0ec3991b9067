/*
 * Runs an AsyncTask on the shared thread pool on Honeycomb and later, so tasks can run in
 * parallel, and with plain execute on older versions.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

@SuppressLint("NewApi")
public class AsyncTaskCompat {
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}
}
