package com.zalrolix.wrenda;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 *  Extend this base class for any workflow fragment
 *  make sure override the release method to clean up memory
 */
public abstract class BaseFragment extends Fragment{
	private static final String TAG = "FBYBaseFragment";

	@Override
	public void onDetach() {
		super.onDetach();
		// release() runs before the fragment is handed to the ref watcher, so subclasses must drop
		// their references in release().
		release();
		PurpleRainApp.getRefWatcher().watch(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language is applied here and again once the view exists.
		CountryManager.sharedManager().initLanguage(getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		CountryManager.sharedManager().initLanguage(getContext());
	}

	protected abstract void release();
}
