/*
 * Builds the action bar shown while editing a photo-book page, picking its items by whether the
 * current book is social and by the page type. The constructor and update call buildItems, which
 * first sets the shared static position fields and then fills menuItems with titled, iconed items
 * whose clicks go to the fragment held in fragmentRef. createInstance and reloadData install a
 * MenuViewAdapter that recounts items through countMenuItems and reads them from the current list
 * on each call. reloadData snapshots each item's enabled flag, rebuilds the list for the new page
 * and copies the flags back by position before asking the superclass to redraw.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2.MenuItemListener;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.EditPageFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * MenuView for edit page
 */

public class WDEditMenuView extends WDMenuView {
	
	/**
	 * Positions of each action in menuItems, shared by every instance because they are static;
	 * assignItemIndexes rewrites them on each build, so they follow the kind of the current book.
	 */
	public static int cropIndex = 0;
	public static int enlargeIndex = 1;
	public static int captionIndex = 2;

    public static int shapeIndex = 3;

	public static int layoutIndex = 4;
	public static int deleteIndex = 5;
    /**
     * Positions used on a social back cover, where the list holds only the logo item at 0 and the
     * profile item at 1; nothing reassigns these.
     */
    public static int logoIndex = 0;
	public static int profileIndex = 1;

	/**
	 * Height of one menu line in dip; getMenuTotalHeightInPixels converts it to pixels.
	 */
	public static int lineHeight = 60;
    /**
     * Held weakly so the menu does not keep the fragment alive; every click handler and reloadData
     * check it at call time, so clicks before setPhotoBookFragmentObj or after the fragment is
     * collected do nothing.
     */
    private WeakReference<BaseDesignPhotoBookFragment> fragmentRef;

	/**
	 * Static item count overwritten by each buildItems and by each adapter count call, so it holds
	 * the last value any instance computed.
	 */
	private static int menuItemCount = 6;
	protected List<MenuItem2> menuItems = null;
	/**
	 * Points at the caption item of the latest build; it stays null until a build adds a caption
	 * item, and a rear-cover build leaves it pointing at the previous build's item.
	 */
	private MenuItem2 captionItem;
	
	/**
	 * Items are built here, before any fragment is attached; the listeners read fragmentRef only
	 * when clicked, so attaching later is enough.
	 */
	public WDEditMenuView(Context context, WDPage page) {
		super(context);

        buildItems(context, page);
	}

    public void setPhotoBookFragmentObj(BaseDesignPhotoBookFragment fragment){
        fragmentRef =new WeakReference<BaseDesignPhotoBookFragment>(fragment);
    }

    /**
     * The adapter captures the page given here, so the count it reports follows this page's type
     * until reloadData installs a new adapter.
     */
    public static WDEditMenuView createInstance(Context context, final WDPage page)
    {
        final WDEditMenuView menuView = new WDEditMenuView(context, page);

        MenuViewAdapter collageModeAdapter = new MenuViewAdapter()
        {
            @Override
            public int getMenuLineHeight()
            {
                return lineHeight;
            }

            @Override
            public int getNumberOfMenuItems() {
                // Recounted on each query rather than cached, so a change of the current book
                // between queries changes the reported count.
                menuItemCount = countMenuItems(page);

                return menuItemCount;
            }

            @Override
            public MenuItem2 getMenuViewItemWithItemIndex(int iItemIndex) {
                // Delegates to the view's list at call time, so after update replaces menuItems
                // the adapter returns the new items without being rebuilt.
                return menuView.getMenuViewItem(iItemIndex);
            }

        };
        menuView.setMenuViewAdapter(collageModeAdapter);
        return menuView;
    }

    /**
     * shapeIndex is left as is in the social case; for example a social front cover gets crop 0,
     * enlarge 1, caption 2, layout 3, delete 4.
     */
    private static void assignItemIndexes(){
        // social books have no shape item, so layout and delete move up by one
        if (isCurrentBookSocial()) {
            cropIndex = 0;
            enlargeIndex = 1;
            captionIndex = 2;

            layoutIndex = 3;
            deleteIndex = 4;
        } else {
            cropIndex = 0;
            enlargeIndex = 1;
            captionIndex = 2;

            shapeIndex = 3;

            layoutIndex = 4;
            deleteIndex = 5;
        }
    }

    /**
     * Returns null for any index outside the list, including negative ones and positions past a
     * shorter rear-cover list.
     */
    public MenuItem2 getMenuViewItem(int iItemIndex)
    {
        if(iItemIndex >= 0 && iItemIndex < menuItems.size())
            return menuItems.get(iItemIndex);
        else
            return null;
    }

    @Override
    public int getMenuTotalHeightInPixels()
    {
        // Total height is one line's pixel height times the line count from getLines; at 60 dip
        // and a density factor of 2 with two lines, the result is 120 * 2 = 240.
        return DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), lineHeight) * getLines();
    }

    /**
     * Rebuilds the item list for a new page; the caller must still reinstall an adapter or reload
     * for the counts to match, as reloadData does.
     */
    public void update(Context context, WDPage page){
        buildItems(context, page);
    }

    /**
     * Indexes and count are set before the list is filled, so the static positions describe the
     * list being built; each call decodes fresh bitmaps for every icon.
     */
    private void buildItems(Context context, WDPage page){
        boolean socialBook = isCurrentBookSocial();
        // use cover set to be default
        WDPage.PageType pageType = WDPage.PageType.CoverFront;
        if(page != null){
            pageType = page.getPageType();
        }
        // Must run before the list is filled so enableItem calls made after a rebuild use
        // positions that match the current book kind.
        assignItemIndexes();
        menuItemCount = countMenuItems(page);
        menuItems = new ArrayList<MenuItem2>();
        // A social book gets two items on the back cover and five on the front cover or a normal
        // page; any other page type leaves the list empty.
        if(socialBook){
            // Only logo and profile here, which is why reloadData restores positions logoIndex and
            // profileIndex for this case.
            if(pageType == WDPage.PageType.CoverRear){ // back cover
                MenuItem2 item = new MenuItem2();
                item.tag = null;
                item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.MENU_TXT_SOCIAL_LOGO);
                item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_logo);
                item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_hightlight_logo);

                item.listener = new MenuItemListener() {

                    @Override
                    public void onClick(MenuItem2 currentItem) {
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().onClickLogo();
                        }
                    }
                };
                menuItems.add(item);

                MenuItem2 item1 = new MenuItem2();
                item1.tag = null;
                item1.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.MENU_TXT_SOCIAL_PROFILE_PHOTO);
                item1.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_profile);
                item1.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_hightlight_profile);

                item1.listener = new MenuItemListener() {

                    @Override
                    public void onClick(MenuItem2 currentItem) {
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().onClickProfile();
                        }
                    }
                };
                menuItems.add(item1);
            }else if(pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.Page){ // front cover and page
                MenuItem2 item = new MenuItem2();
                item.tag = null;
                item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CROP);
                item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_crop);
                item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_crop_h);
                item.listener = new MenuItemListener() {
                    @Override
                    public void onClick(MenuItem2 currentItem) {
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().onClickCrop();
                        }
                    }
                };
                menuItems.add(item);

                // Inside this branch the page is a front cover or a normal page, so only a front
                // cover reaches the background item; it takes position 1, the one named
                // enlargeIndex.
                if(pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear){
                    item = new MenuItem2();
                    item.tag = null;
                    item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_MENU_BACKGROUND);
                    item.normalImage = BitmapFactory.decodeResource(
                            getResources(), R.drawable.menu_icon_color);
                    item.highlightImage = BitmapFactory.decodeResource(
                            getResources(), R.drawable.menu_icon_color_h);
                    item.listener = new MenuItemListener() {

                        @Override
                        public void onClick(MenuItem2 currentItem) {
                            if (fragmentRef != null && fragmentRef.get() != null) {
                                fragmentRef.get().onClickBackground_Cover();
                            }
                        }
                    };
                    menuItems.add(item);
                }else{
                    item = new MenuItem2();
                    item.tag = null;
                    item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_ENLARGE);
                    item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_bleed);
                    item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_bleed_h);
                    item.listener = new MenuItemListener() {
                        @Override
                        public void onClick(MenuItem2 currentItem) {
                            if (fragmentRef != null && fragmentRef.get() != null) {
                                fragmentRef.get().onClickEnlargeShrink();
                            }
                        }
                    };
                    menuItems.add(item);
                }

                // captionText is always set here because the enclosing branch admits only front
                // covers and normal pages.
                String captionText = null;
                if(pageType == WDPage.PageType.CoverFront)
                    captionText = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_COVER_CAPTION);
                else if(pageType == WDPage.PageType.Page)
                    captionText = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CAPTION);

                item = new MenuItem2();
                item.tag = null;
                item.title = captionText;
                item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_text);
                item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_text_h);
                item.listener = new MenuItemListener() {
                    @Override
                    public void onClick(MenuItem2 currentItem) {
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().onClickFont();
                        }
                    }
                };
                menuItems.add(item);
                captionItem = item;

                item = new MenuItem2();
                item.tag = null;
                item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_LAYOUT);
                item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_layout);
                item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_layout_h);
                item.listener = new MenuItemListener() {
                    @Override
                    public void onClick(MenuItem2 currentItem) {
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().onClickLayout();
                        }
                    }
                };
                menuItems.add(item);

                item = new MenuItem2();
                item.tag = null;
                item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_DELETE);
                item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_delete);
                item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_delete_h);
                item.listener = new MenuItemListener() {
                    @Override
                    public void onClick(MenuItem2 currentItem) {
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().onClickDelete();
                        }
                    }
                };
                menuItems.add(item);
            }
        }else{
            // A non-social book always gets six items: crop, background or enlarge, logo or
            // caption, shape, layout and delete, matching the count of 6 from countMenuItems.
            MenuItem2 item = new MenuItem2();
            item.tag = null;
            item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CROP);
            item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_crop);
            item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_crop_h);
            item.listener = new MenuItemListener() {
                @Override
                public void onClick(MenuItem2 currentItem) {
                    if (fragmentRef != null && fragmentRef.get() != null) {
                        fragmentRef.get().onClickCrop();
                    }
                }
            };
            menuItems.add(item);

            // Both covers take the background action at position 1; any other page type takes
            // enlarge there.
            if(pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear){
                item = new MenuItem2();
                item.tag = null;
                item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_MENU_BACKGROUND);
                item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_color);
                item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_color_h);
                item.listener = new MenuItemListener() {
                    @Override
                    public void onClick(MenuItem2 currentItem) {
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().onClickBackground_Cover();
                        }
                    }
                };
                menuItems.add(item);
            }else{
                item = new MenuItem2();
                item.tag = null;
                item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_ENLARGE);
                item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_bleed);
                item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_bleed_h);
                item.listener = new MenuItemListener() {
                    @Override
                    public void onClick(MenuItem2 currentItem) {
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().onClickEnlargeShrink();
                        }
                    }
                };
                menuItems.add(item);
            }

            // The back cover puts the logo action at position 2 in place of the caption, so
            // captionItem is not updated for it.
            if(pageType == WDPage.PageType.CoverRear){
                item = new MenuItem2();
                item.tag = null;
                item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.MENU_TXT_SOCIAL_LOGO);
                item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_logo);
                item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_hightlight_logo);
                item.listener = new MenuItemListener() {

                    @Override
                    public void onClick(MenuItem2 currentItem) {
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().onClickLogo();
                        }
                    }
                };
                menuItems.add(item);
            }else{
                String captionText = null;
                if(pageType == WDPage.PageType.CoverFront)
                    captionText = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_COVER_CAPTION);
                else
                    captionText = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CAPTION);
                item = new MenuItem2();
                item.tag = null;
                item.title = captionText;
                item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_text);
                item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_text_h);
                item.listener = new MenuItemListener() {
                    @Override
                    public void onClick(MenuItem2 currentItem) {
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().onClickFont();
                        }
                    }
                };
                menuItems.add(item);

                captionItem = item;
            }

            // Shape sits at position 3, where assignItemIndexes puts shapeIndex for non-social
            // books.
            item = new MenuItem2();
            item.tag = null;
            item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CHANGE_SHAPE);
            item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_shapes);
            item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_shapes_h);
            item.listener = new MenuItemListener() {
                @Override
                public void onClick(MenuItem2 currentItem) {
                    if (fragmentRef != null && fragmentRef.get() != null) {
                        fragmentRef.get().onClickChangeShape();
                    }
                }
            };
            menuItems.add(item);

            item = new MenuItem2();
            item.tag = null;
            item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_LAYOUT);
            item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_layout);
            item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_layout_h);
            item.listener = new MenuItemListener() {
                @Override
                public void onClick(MenuItem2 currentItem) {
                    if (fragmentRef != null && fragmentRef.get() != null) {
                        fragmentRef.get().onClickLayout();
                    }
                }
            };
            menuItems.add(item);

            item = new MenuItem2();
            item.tag = null;
            item.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_DELETE);
            item.normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_delete);
            item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_delete_h);
            item.listener = new MenuItemListener() {
                @Override
                public void onClick(MenuItem2 currentItem) {
                    if (fragmentRef != null && fragmentRef.get() != null) {
                        fragmentRef.get().onClickDelete();
                    }
                }
            };
            menuItems.add(item);
        }
    }

    /**
     * Sets every item's flag and the view's own enabled state together.
     */
    public void enable(boolean bEnable){
        for (MenuItem2 item : menuItems) {
            item.enabled = bEnable;
        }
        if(bEnable){
            setEnabled(true);
        }else{
            setEnabled(false);
        }
    }

    /**
     * Out-of-range indexes make get throw; the exception is printed and ignored, so a wrong
     * position leaves all items unchanged.
     */
    public void enableItem(int itemIndex, boolean bEnable){
        if(menuItems != null && menuItems.size() > 0){
            MenuItem2 item = null;
            try{
                item = menuItems.get(itemIndex);
                if(item != null){
                    item.enabled = bEnable;
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public void resetTextMenu(WDPage page){
        // Reloads only when the attached fragment is an EditPageFragment; otherwise nothing is
        // rebuilt.
        if(fragmentRef != null && fragmentRef.get() != null && fragmentRef.get() instanceof EditPageFragment)
        {
            reloadData(page);
        }
    }

    /**
     * Flags are carried over by position, not by action, so after a change of page type a position
     * keeps its old flag even if it now holds a different action.
     */
    public void reloadData(final WDPage page){
        // for get state of current menu item
        if( page != null && fragmentRef.get()!=null){
            // Snapshot of the old enabled flags in list order, taken before update replaces the
            // list.
            List<Boolean> enableList = new ArrayList<>();
            for (MenuItem2 item:menuItems){
                if(item != null)
                    enableList.add(item.enabled);
            }

            // The rebuild uses the fragment's context rather than one passed in.
            Context context = fragmentRef.get().getContext();
            update(context, page);
            // A fresh adapter is needed because the count it reports comes from the page it
            // captures.
            MenuViewAdapter collageModeAdapter = new MenuViewAdapter()
            {
                @Override
                public int getMenuLineHeight()
                {
                    return lineHeight;
                }

                @Override
                public int getNumberOfMenuItems() {
                    menuItemCount = countMenuItems(page);

                    return menuItemCount;
                }

                @Override
                public MenuItem2 getMenuViewItemWithItemIndex(int iItemIndex) {
                    return getMenuViewItem(iItemIndex);
                }

            };
            setMenuViewAdapter(collageModeAdapter);

            // Positions are those just set by assignItemIndexes for the new page, so they index
            // both the snapshot and the rebuilt list.
            if(isCurrentBookSocial()){// social book
                if(page.getPageType() == WDPage.PageType.CoverRear) {// back cover
                    enableItem(logoIndex, enableList.get(logoIndex));
                    enableItem(profileIndex, enableList.get(profileIndex));
                }else if((page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.Page) && enableList.size() > deleteIndex){// front cover and page
                    enableItem(cropIndex, enableList.get(cropIndex));
                    enableItem(enlargeIndex, enableList.get(enlargeIndex));
                    enableItem(captionIndex, enableList.get(captionIndex));
                    enableItem(layoutIndex, enableList.get(layoutIndex));
                    enableItem(deleteIndex, enableList.get(deleteIndex));
                }
            }else{
                enableItem(cropIndex, enableList.get(cropIndex));
                enableItem(enlargeIndex, enableList.get(enlargeIndex));
                enableItem(captionIndex, enableList.get(captionIndex));
                enableItem(layoutIndex, enableList.get(layoutIndex));
                enableItem(deleteIndex, enableList.get(deleteIndex));
                enableItem(shapeIndex, enableList.get(shapeIndex));
            }
        }
        // Runs whether or not the list was rebuilt, so the superclass refreshes from the current
        // adapter in every case.
        super.reloadData();
    }

    /**
     * A null page counts as a normal page; for example a social book with a null page gives 5, and
     * buildItems builds the same five slots for its default front cover.
     */
    private static int countMenuItems(WDPage page){
        boolean socialBook = isCurrentBookSocial();
        if(!socialBook){
            return 6;
        }else {
            WDPage.PageType pageType = WDPage.PageType.Page;// normal page
            if(page != null)
                pageType = page.getPageType();

            // Social back cover: logo and profile only.
            if(pageType == WDPage.PageType.CoverRear) // back cover, need logo and profile photo
                return 2;
            else if(pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.Page) // front cover and normal page, crop, enlarge or background, caption, layout, delete
                return 5;
        }
        // Reached only for a social book with a page type other than the three covered above.
        return 6;
    }

    /**
     * Asks the PhotoBookManager singleton for the current book on each call, so results follow
     * whichever book is current at that moment.
     */
    private static boolean isCurrentBookSocial(){
        return PhotoBookManager.getInstance().getCurrentPhotoBook().isSocialBook();
    }
}
