/*
 * Supplies the fixed single-line menu shown while editing one photo, offering replace, rotate,
 * vertical flip, horizontal flip and filter in that order. buildItems creates the five items once
 * in the constructor, and createInstance attaches a MenuViewAdapter that reads them by index and a
 * PhotoActionListener that receives every click.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2.MenuItemListener;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;

import java.util.ArrayList;
import java.util.List;

public class WDEditPhotoMenuView extends WDMenuView {

	/**
	 * Height of the single menu line in dip.
	 */
	public static int lineHeight = 60;
	/**
	 * The adapter always reports this count, which matches the five items built.
	 */
	private static int menuItemCount = 5;
	/**
	 * Read at click time by every item, so it may be set or replaced after the items are built;
	 * while it is null, clicks do nothing.
	 */
	private PhotoActionListener listener;

	protected List<MenuItem2> menuItems = null;

	public WDEditPhotoMenuView(Context context) {
		super(context);
		buildItems(context);
	}

	public PhotoActionListener getmListener() {
		return listener;
	}

	public void setmListener(PhotoActionListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is attached after construction; this works because the click handlers read the
	 * field only when clicked.
	 */
	public static WDEditPhotoMenuView createInstance(Context context, PhotoActionListener listener) {
		final WDEditPhotoMenuView menuView = new WDEditPhotoMenuView(context);

		MenuViewAdapter collageModeAdapter = new MenuViewAdapter() {
			@Override
			public int getMenuLineHeight() {
				return lineHeight;
			}

			@Override
			public int getNumberOfMenuItems() {
				return menuItemCount;
			}

			@Override
			public MenuItem2 getMenuViewItemWithItemIndex(int iItemIndex) {
				return menuView.getMenuViewItem(iItemIndex);
			}

		};
		menuView.setMenuViewAdapter(collageModeAdapter);
		menuView.setmListener(listener);

		return menuView;
	}

	/**
	 * Returns null for any index outside 0 to 4.
	 */
	public MenuItem2 getMenuViewItem(int iItemIndex) {
		if (iItemIndex >= 0 && iItemIndex < menuItems.size())
			return menuItems.get(iItemIndex);
		else
			return null;
	}

	/**
	 * Only one line's height in pixels, since all five items share a single line.
	 */
	@Override
	public int getMenuTotalHeightInPixels() {
		return DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), lineHeight);
	}

	/**
	 * Positions are fixed by add order: replace 0, rotate 1, vertical flip 2, horizontal flip 3,
	 * filter 4.
	 */
	private void buildItems(Context context) {

		// make menu items
		menuItems = new ArrayList<MenuItem2>();

		MenuItem2 item = new MenuItem2();
		item.tag = null;
		item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_replace_normal);
		item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_replace_highlight);
		item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.strReplace);
		item.listener = new MenuItemListener() {

			@Override
			public void onClick(MenuItem2 currentItem) {
				if (listener != null)
					listener.onReplacePhoto();
			}
		};
		menuItems.add(item);

		item = new MenuItem2();
		item.tag = null;
		item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_rotate);
		item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_rotate_h);
		item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.strRotate);
		item.listener = new MenuItemListener() {

			@Override
			public void onClick(MenuItem2 currentItem) {
				if (listener != null)
					listener.onRotatePhoto();
			}
		};
		menuItems.add(item);

		item = new MenuItem2();
		item.tag = null;
		item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_flipv);
		item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_flipv_h);
		item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_VERTICAL_FLIP);
		item.listener = new MenuItemListener() {

			@Override
			public void onClick(MenuItem2 currentItem) {
				if (listener != null)
					listener.onFlipVerical();
			}
		};
		menuItems.add(item);

		item = new MenuItem2();
		item.tag = null;
		item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_fliph);
		item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_fliph_h);
		item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_HORIXONTAL_FLIP);
		item.listener = new MenuItemListener() {

			@Override
			public void onClick(MenuItem2 currentItem) {
				if (listener != null) 
					listener.onFlipHorizontal();
			}
		};
		menuItems.add(item);

		item = new MenuItem2();
		item.tag = null;
		item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_filter);
		item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_filter_h);
		// The filter title comes from RegionHelper, unlike the other titles, which are read from
		// the application's resources.
		item.title = RegionHelper.getString(R.string.TXT_Filter);
		item.listener = new MenuItemListener() {

			@Override
			public void onClick(MenuItem2 currentItem) {
				if (listener != null)
					listener.onFilterEffectPhoto();
			}
		};
		menuItems.add(item);

	}

	/**
	 * Callbacks for the five photo actions, one per menu item, each called with no arguments.
	 */
	public interface PhotoActionListener {
		public void onReplacePhoto();
		public void onRotatePhoto();
		public void onFlipVerical();
		public void onFlipHorizontal();
		public void onFilterEffectPhoto();
	}

}
