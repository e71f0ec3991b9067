package com.zalrolix.wrenda.workflow.pages.account;

import android.content.res.Resources;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;

/**
 * The application as an IN-region build sees it: the app_country resource reads "IN", so
 * RegionHelper.isIN() holds. Everything else is the app's own PurpleRainApp.
 */
public class InRegionApp extends PurpleRainApp {
	private Resources resources;

	@Override
	public Resources getResources() {
		if (resources == null) {
			Resources base = super.getResources();
			resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == R.string.app_country ? "IN" : super.getString(id);
				}
			};
		}
		return resources;
	}
}
