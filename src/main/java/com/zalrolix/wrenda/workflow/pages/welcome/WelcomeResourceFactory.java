/*
 * Provides a fixed set of three welcome screens through the WelcomeScreens interface, and each
 * factory call returns a new instance. The portrait and landscape arrays pair up entry by entry,
 * with the same action and text but different drawables.
 */
package com.zalrolix.wrenda.workflow.pages.welcome;

import com.zalrolix.fpin.R;

public class WelcomeResourceFactory {

	public static WelcomeScreens createWelcomeResource() {
		return new WelcomeResourceImpl();
	}

	static private class WelcomeResourceImpl implements WelcomeScreens {

		private ImageInfo[] portraitScreens;
		private ImageInfo[] landscapeScreens;

		public WelcomeResourceImpl() {
			portraitScreens = new ImageInfo[] {
					new ImageInfo(R.drawable.welcome1, ScreenAction.PRODUCTINFO, "Wrenda test information 1 ...."),
					new ImageInfo(R.drawable.welcome2, ScreenAction.NONE, "Wrenda test information 2 ...."),
					new ImageInfo(R.drawable.welcome3, ScreenAction.BEGIN, "Wrenda test information 3 ....")};
			landscapeScreens = new ImageInfo[] {
					new ImageInfo(R.drawable.welcome1_land, ScreenAction.PRODUCTINFO, "Wrenda test information 1 ...."),
					new ImageInfo(R.drawable.welcome2_land, ScreenAction.NONE, "Wrenda test information 2 ...."),
					new ImageInfo(R.drawable.welcome3_land, ScreenAction.BEGIN, "Wrenda test information 3 ....")};
		}

		@Override
		public int getScreenCount() {
			// Also holds for the landscape list, since both arrays have three entries.
			return portraitScreens.length;
		}

		@Override
		public ImageInfo[] getImageList(boolean isLandscape) {
			return (isLandscape) ? landscapeScreens : portraitScreens;
		}

		@Override
		public ScreenType getType() {
			return ScreenType.A;
		}
	}

}
