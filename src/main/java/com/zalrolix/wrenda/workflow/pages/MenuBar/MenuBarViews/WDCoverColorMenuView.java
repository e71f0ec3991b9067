/*
 * Builds the cover background menu of color, pattern and theme buttons. createInstance constructs
 * the view, creates its items, then attaches an adapter that reports backgroundCount items and
 * looks each one up by index. getMenuList supplies the choices: the DeveloperPreferences list
 * minus anything the page's layout template blacklists. show then marks as selected the button
 * that matches the current photo book's front-cover background and deselects every other one.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;

import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewPresenter;
import com.zalrolix.wrenda.workflow.pages.MenuBar.Theme;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;

import java.util.ArrayList;
import java.util.List;

public class WDCoverColorMenuView extends WDBackgroundColorAndPatternMenuView {

	private WDPage page;

	/**
	 * The page field is null until this assignment, and getMenuList treats a null page as an empty
	 * blacklist.
	 */
	public WDCoverColorMenuView(Context context, WDPage page) {
		super(context);
		this.page = page;
	}

	public static WDCoverColorMenuView createInstance(Context context, WDPage page) {
		// Set the current object to be the data source of the current menu view
		final WDCoverColorMenuView menuView = new WDCoverColorMenuView(context, page);
		// Items must exist before the adapter is attached, since it reports backgroundCount and looks
		// items up by index.
		menuView.createMenuViewItems(context);
		menuView.setMenuViewAdapter(new WDMenuView.MenuViewAdapter() {
			@Override
			public int getMenuLineHeight() {
				return lineHeightPixels;
			}

			@Override
			public int getNumberOfMenuItems() {
				return menuView.backgroundCount;
			}

			@Override
			public MenuItem2 getMenuViewItemWithItemIndex(final int itemIndex) {
				return menuView.getMenuViewItem(itemIndex);
			}
		});
		return menuView;
	}

	@Override
	public void show(Activity activity, boolean animatin, MenuViewPresenter.MenuViewAnimationListener menuListener) {
		super.show(activity, animatin, menuListener);
		// Selection is read from the current photo book's front cover, not from the page field.
		int coverBgColor = PhotoBookManager.getInstance().getCurrentPhotoBook().getCoverBgColor();
		String bgPatternNameFrontCover = PhotoBookManager.getInstance().getCurrentPhotoBook().getBgPatternNameFrontCover();
		BackgroundSpec backgroundObj = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverFront().getBgObj();

		for (MenuItem2 item : menuViewItems) {
			// A branch is taken only when the view's class matches the cover's background type, so
			// with a PATTERN cover every color button falls through to the final else and is
			// deselected.
			if (item.view instanceof WDCircleColorButton && backgroundObj.getType() == BackgroundSpec.BackgroundType.COLOR) {
				WDCircleColorButton colorButton = (WDCircleColorButton) item.view;
				if (colorButton.getColor() == coverBgColor) {
					colorButton.setSelected(true);
				} else {
					colorButton.setSelected(false);
				}
			} else if (item.view instanceof WDCirclePatternButton && backgroundObj.getType() == BackgroundSpec.BackgroundType.PATTERN) {
				WDCirclePatternButton patternButton = (WDCirclePatternButton) item.view;
				// A button with a null pattern name never matches, and names are compared without
				// regard to case.
				if (patternButton.getPatternName() != null && patternButton.getPatternName().equalsIgnoreCase(bgPatternNameFrontCover)) {
					patternButton.setSelected(true);
				} else {
					patternButton.setSelected(false);
				}
			} else if (item.view instanceof WDCircleThemeButton && backgroundObj.getType() == BackgroundSpec.BackgroundType.THEME) {
				WDCircleThemeButton themeButton = (WDCircleThemeButton) item.view;
				// Casting backgroundObj to Theme depends on its type having just been checked as
				// THEME.
				if (themeButton.getWDBackground() != null && themeButton.getWDBackground() instanceof Theme
						&& ((Theme)themeButton.getWDBackground()).getName().equalsIgnoreCase(((Theme)backgroundObj).getName())) {
					themeButton.setSelected(true);
				} else {
					themeButton.setSelected(false);
				}
			} else {
				item.view.setSelected(false);
			}
		}
	}

	@Override
	protected BackgroundSpec[] getMenuList() {
		BackgroundSpec[] list = DeveloperPreferences.getMenuList();

		List<BackgroundSpec> menuList = new ArrayList<BackgroundSpec>();
		List<BackgroundSpec> blackList = new ArrayList<BackgroundSpec>();
		// With no page, template or blacklist, the empty list keeps every entry.
		if (page != null && page.getLayoutTemplate() != null && page.getLayoutTemplate().getBackgroundBlackList() != null) {
			blackList = page.getLayoutTemplate().getBackgroundBlackList();
		}
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				BackgroundSpec background = list[i];
				// Membership uses BackgroundSpec equality, so only entries equal to a blacklisted
				// one are dropped.
				if (!blackList.contains(background)) {
					menuList.add(background);
				}
			}
		}
		// The array is sized to the kept entries; a null source list gives an empty array.
		BackgroundSpec[] newMenuList = new BackgroundSpec[menuList.size()];
		menuList.toArray(newMenuList);
		return newMenuList;
	}
	
	/**
	 * This only changes the page that later getMenuList calls filter by; it does not rebuild
	 * existing items.
	 */
	public void setPage(WDPage page) {
		this.page = page;
	}
}
