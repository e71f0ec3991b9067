package com.zalrolix.wrenda.tools;

import com.zalrolix.wrenda.PurpleRainApp;

/**
 * Runs doInBackground on the app's urgent queue and posts onPostExecute and onProgressUpdate to
 * the main queue.
 */
public abstract class BackgroundTask {

	/**
	 * Called before the task is executed on the background thread. This step
	 * happens within the same thread as whatever triggered the execution of
	 * the background task.
	 */
	protected void onPreExecute() {
	}

	/**
	 * the code supplied here will be run on a background thread.
	 */
	protected abstract void doInBackground();

	/**
	 * Called when doInBackground() completes, to perform work on the main thread.
	 */
	protected abstract void onPostExecute();

	/**
	 * Called by publishProgress() from the background thread. The default
	 * implementation does nothing. Can be overridden to allow progress
	 * indication on the GUI.
	 *
	 * @param progress  any type including null
	 */
	protected void onProgressUpdate(final Object progress) {
	}

	/**
	 * Start the background task. onPreExecute() runs immediately, then doInBackground()
	 * is posted to a background queue.
	 *
	 * @return the task itself, in case you want to hang onto it for some reason.
	 */
	public final BackgroundTask execute() {
		// Runs synchronously on the calling thread before anything is queued.
		onPreExecute();
		PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
			@Override
			public void run() {                
				doInBackground();
				// An exception from doInBackground skips this, so onPostExecute is never posted.
				callFinish();
			}
		});

		// Nothing stops a second execute(); each call repeats every step.
		return this;
	}

	private void callFinish() {
		PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
			@Override
			public void run() {
				BackgroundTask.this.onPostExecute();
			}
		});
	}

	/**
	 * Publish intermediate progress. When an object progress is passed to publishProgress(),
	 * onProgressUpdate(progress) will be called from the UI thread.
	 *
	 * @param progress  any type including null
	 */
	protected final void publishProgress(final Object progress) {
		PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
			@Override
			public void run() {
				BackgroundTask.this.onProgressUpdate(progress);
			}
		});
	}
}
