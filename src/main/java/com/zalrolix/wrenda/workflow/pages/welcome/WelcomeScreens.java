/*
 * Describes welcome-screen content: how many screens there are, the image list for each
 * orientation and a screen type, with ImageInfo bundling a drawable id, caption text and action.
 */
package com.zalrolix.wrenda.workflow.pages.welcome;

public interface WelcomeScreens {
	public static enum ScreenType {
		A,
		B,
		C
	}

	static public class ImageInfo {
		public int resourceId;
		public String text;
		public ScreenAction action;

		public ImageInfo(int id, ScreenAction action, String text) {
			this.resourceId = id;
			this.action = action;
			this.text = text;
		}
	}

	public static enum ScreenAction {
		NONE,
		PRODUCTINFO,
		BEGIN,
		BEGIN_PRODUCTINFO
	}

	public int getScreenCount();

	public ImageInfo[] getImageList(boolean isLandscape);

	ScreenType getType();
}
