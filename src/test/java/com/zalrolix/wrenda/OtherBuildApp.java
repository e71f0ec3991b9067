package com.zalrolix.wrenda;

import android.content.res.Resources;

import com.zalrolix.fpin.R;

/**
 * The application as another country's build sees it (tests only): the app_country resource, fixed per
 * build, answers that build's country once AppTestSupport.asBuildOf names it, so RegionHelper.isIN() is
 * false for a "us_flaNormal" build. Everything else is the app's own PurpleRainApp. A test class that
 * emulates another build runs with {@code @Config(application = OtherBuildApp.class)}.
 */
public class OtherBuildApp extends PurpleRainApp {
	/** The app_country of the emulated build; null until a test names one (then this build's own value). */
	static String country;
	private Resources resources;

	public OtherBuildApp() {
		country = null;
	}

	@Override
	public Resources getResources() {
		if (resources == null) {
			Resources base = super.getResources();
			resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == R.string.app_country && country != null ? country : super.getString(id);
				}
			};
		}
		return resources;
	}
}
