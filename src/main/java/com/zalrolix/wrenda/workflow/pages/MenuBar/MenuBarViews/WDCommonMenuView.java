package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Bottom menu for photobook pages: background, arrange, add and delete page, plus a metadata item
 * only for menu type 1.
 */
public class WDCommonMenuView extends WDMenuView {
	/**
	 * These indices are static and shared by every instance, so the menu type created most
	 * recently decides them for all.
	 */
	public static int backgroundItemIndex = 0;
	public static int arrangePagesItemIndex = 1;
	public static int addPageItemIndex = 2;
	public static int deletePageItemIndex = 3;
	public static int metadataItemIndex = 4;

	/**
	 * This shared count is set per menu type. addMenuItems reads it, so it must be set before
	 * the view is constructed.
	 */
	private static int menuItemCount = 4;

	/**
	 * Weak, so the menu does not keep the fragment alive. Every click handler does nothing once
	 * the fragment is gone or was never set.
	 */
	private WeakReference<BaseDesignPhotoBookFragment> photoBookFragmentRef;

	public void setPhotoBookFragmentObj(BaseDesignPhotoBookFragment frg) {
		photoBookFragmentRef = new WeakReference<BaseDesignPhotoBookFragment>(frg);
	}

	public static WDCommonMenuView createInstance(Context context, int menuType) {
		// Must run before the constructor. addMenuItems checks menuItemCount == 5 when choosing the
		// short French titles.
		setItemIndicesForType(menuType);

		// Set the current object to be the data source of the current menu view
		final WDCommonMenuView menuView = new WDCommonMenuView(context, menuType);
		menuView.setMenuViewAdapter(new WDMenuView.MenuViewAdapter() {
			@Override
			public int getMenuLineHeight() {
				return menuLineHeightDip;
			}

			@Override
			public int getNumberOfMenuItems() {
				return menuView.menuItems.size();
			}

			@Override
			public MenuItem2 getMenuViewItemWithItemIndex(final int itemIndex) {
				return menuView.getMenuViewItem(itemIndex);
			}
		});
		return menuView;
	}

	/**
	 * this method sets the menu item indices and the item count for a menu type
	 * @param menuType the menu type; type 1 adds the metadata item as third item
	 */
	private static void setItemIndicesForType(int menuType) {
		// The order here must match the order addMenuItems adds items. Type 1 puts metadata third
		// and shifts add and delete to 3 and 4.
		if (menuType == 1) {
			backgroundItemIndex = 0;
			arrangePagesItemIndex = 1;
			metadataItemIndex = 2;
			addPageItemIndex = 3;
			deletePageItemIndex = 4;
			menuItemCount = 5;
		} else {
			backgroundItemIndex = 0;
			arrangePagesItemIndex = 1;
			addPageItemIndex = 2;
			deletePageItemIndex = 3;
			// Index 4 is past the four items of this menu, so a lookup by it returns null.
			metadataItemIndex = 4;
			menuItemCount = 4;
		}
	}

	/**
	 * this method return a {@link MenuItem2} for a index 
	 * @param itemIndex the index of the menu item
	 */
	public MenuItem2 getMenuViewItem(final int itemIndex) {
		// An index outside the list gives null instead of throwing.
		if (itemIndex < 0 || itemIndex >= menuItems.size()) {
			// Invalid parameters
			return null;
		}

		return menuItems.get(itemIndex);
	}

	// ///////////////
	// Definitions //
	// ///////////////
	public static int menuLineHeightDip = 60;

	private int menuType = 0;
	// ////////////////////////////
	// Protected member fields //
	// ////////////////////////////
	protected List<MenuItem2> menuItems = null;

	// ////////////////////
	// Contructors etc. //
	// ////////////////////
	public WDCommonMenuView(Context context, int menuType) {
		super(context);

		this.menuType = menuType;
		addMenuItems(context);
	}

    /**
     * get the whole menu view height
     * @return int value for the menu view height
     */
	@Override
	public int getMenuTotalHeightInPixels() {
		// One menu line high, converted from dip to pixels using the application instance.
		return DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), menuLineHeightDip);
	}

    /**
     * set the item whether it is clicked able
     *
     * @param itemIndex           the index of the clicked menu
     * @param enabled             whether the menu is clickable
     */
	public void enableItem(int itemIndex, boolean enabled) {
		// With no items this does nothing. An index past the end throws inside get, is caught and
		// printed, and no item changes.
		if (menuItems == null || menuItems.size() <= 0) {
			return;
		}

		try {
            MenuItem2 item = menuItems.get(itemIndex);
			if (item != null) {
				item.enabled = enabled; // whether the item is clickable
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getMenuType() {
		return menuType;
	}

	private void addMenuItems(Context context) {
		// Create the menu items and add them to the menu
		menuItems = new ArrayList<MenuItem2>();

		// Background Item
		MenuItem2 bgItem = new MenuItem2();

		bgItem.menuView = this;
		bgItem.view = null;
		// set normal icon drawable
		bgItem.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_background);
		// set selected icon drawable
		bgItem.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_background_h);
		// Set the title
		bgItem.title = RegionHelper.getString(R.string.TXT_MENU_BACKGROUND);
		// Set the event handler
		bgItem.listener = new MenuItem2.MenuItemListener() {
			@Override
			public void onClick(MenuItem2 item) {
                if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                    photoBookFragmentRef.get().onClickBackground();
                }
			}
		};
		menuItems.add(bgItem);

		// Arrange Page Item
		MenuItem2 arrangePageItem = new MenuItem2();

		arrangePageItem.view = null;
		// Set the default icon
		// set normal icon drawable
		arrangePageItem.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_arrangepage);
		// set selected icon drawable
		arrangePageItem.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_arrangepage_h);

		// Set the title
		arrangePageItem.title = RegionHelper.getString(R.string.TXT_MENU_ARRANGEPAGES);
		// Set the event handler
		arrangePageItem.listener = new MenuItem2.MenuItemListener() {
			@Override
			public void onClick(MenuItem2 item) {
                if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                    photoBookFragmentRef.get().onClickArrangePage();
                }
			}
		};
		menuItems.add(arrangePageItem);

		// The metadata item is added between arrange and add page, matching the type 1 indices.
		if (menuType == 1) {
			// Cover Menu
			MenuItem2 metadataItem = new MenuItem2();

			metadataItem.view = null;
			// Set the default icon
			// set normal icon drawable
			metadataItem.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_metadata);
			// set selected icon drawable
			metadataItem.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_metadata);
			// Set the title
			metadataItem.title = RegionHelper.getString(R.string.TXT_MENU_METADATA);
			// Set the event handler
			metadataItem.listener = new MenuItem2.MenuItemListener() {
				@Override
				public void onClick(MenuItem2 item) {
                    if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                        photoBookFragmentRef.get().onClickMetadata();
                    }
				}
			};
			menuItems.add(metadataItem);
		}

		// Add Page Item
		MenuItem2 addPageItem = new MenuItem2();

		addPageItem.view = null;
		// Set the default icon
		// set normal icon drawable
		addPageItem.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_addpage);
		// set selected icon drawable
		addPageItem.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_addpage_h);
		// Set the title
		if (((RegionHelper.isUS() || RegionHelper.isUK() || RegionHelper.isIE())
				&& PurpleRainApp.getLastInstance().getRealScreenSize() < 4.3)
				|| (RegionHelper.isFR() && menuItemCount == 5) || RegionHelper.isNL() || RegionHelper.isBE()) {
			addPageItem.title = RegionHelper.getString(R.string.TXT_MENU_ADDPG);
		} else {
			addPageItem.title = RegionHelper.getString(R.string.TXT_MENU_ADDPAGE);
		}
		// Set the event handler
		addPageItem.listener = new MenuItem2.MenuItemListener() {
			@Override
			public void onClick(MenuItem2 item) {
                if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                    photoBookFragmentRef.get().onClickAddPage();
                }
			}
		};
		menuItems.add(addPageItem);

		// Delete Page Item
		MenuItem2 deletePageItem = new MenuItem2();

		deletePageItem.view = null;
		// Set the default icon
		// set normal icon drawable
		deletePageItem.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_deletepage);
		// set selected icon drawable
		deletePageItem.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_deletepage_h);
		// Set the title
		if (((RegionHelper.isUS() || RegionHelper.isUK() || RegionHelper.isIE())
				&& PurpleRainApp.getLastInstance().getRealScreenSize() < 4.3)
				|| (RegionHelper.isFR() && menuItemCount == 5) || RegionHelper.isNL() || RegionHelper.isBE()) {
			deletePageItem.title = RegionHelper.getString(R.string.TXT_MENU_DELETEPG);
		} else {
			deletePageItem.title = RegionHelper.getString(R.string.TXT_MENU_DELETEPAGE);
		}
		// Set the event handler
		deletePageItem.listener = new MenuItem2.MenuItemListener() {
			@Override
			public void onClick(MenuItem2 item) {
                if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                    photoBookFragmentRef.get().onClickDeletePage();
                }
			}
		};
		menuItems.add(deletePageItem);
	}
}
