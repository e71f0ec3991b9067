/*
 * Builds the layout menu: one tab per photo count, each holding a WDLayoutView grid of layout
 * template thumbnails for the current page of the current photo book. buildTabs runs in the
 * constructor and makes four tabs for ordinary pages or one for front and rear covers. It
 * registers this view as the listener of each grid. When a grid reports a chosen template, the
 * template goes to the outside LayoutChangedListener and its UID is pushed to every tab, so each
 * grid highlights the matching thumbnail. createInstance wires a MenuTabViewAdapter that reads the
 * static sizes and tab count at call time.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuTabItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuTabView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Layout Menu tab view with header
 */
public class WDLayoutMenuTabView extends WDMenuTabView implements LayoutTemplateListener {

    /**
     * Static fields are shared by all instances and read through the adapter set in
     * createInstance, so a change here affects every layout menu.
     */
    public static int headerHeightDip       = 30;
    /**
     * Copied from WDLayoutView.thumbnailWidthDip (140) when this class loads; later changes to
     * that field do not reach this one.
     */
    public static int contentHeightDip      = WDLayoutView.thumbnailWidthDip;
    /**
     * Overwritten by each buildTabs call with 1 or 4, so the adapter reports the count of the menu
     * built most recently.
     */
    public static int tabCount              = 4;
    private  BaseDesignPhotoBookFragment            photoBookFragment;
    public interface LayoutChangedListener {
        void onLayoutChanged(LayoutTemplate template);
    }

    protected LayoutChangedListener layoutChangedListener   = null;
    /**
     * UID of the template currently applied. It starts empty and is replaced by
     * refreshAllThumbnailImageStatus, and grids read it through getSelectedTemplateUID when a
     * thumbnail finishes loading.
     */
    protected String templateUID                            = "";
    /**
     * Stays null when buildTabs finds no current page.
     */
    protected List<MenuTabItem> menuItems                   = null;

    /***************************************************************************
     *
     * Basic Logic
     *
     */

    public WDLayoutMenuTabView(Context context, LayoutChangedListener listener) {
        super(context);

        this.setLayoutChangedListener(listener);
        // Tabs are built here, before createInstance installs the adapter that serves them by
        // index.
        this.buildTabs(context);
    }

    public String   getCurrentTemplateUID() {
        return this.templateUID;
    }

    public void setPhotoBookFragmentObj(BaseDesignPhotoBookFragment obj)
    {
        this.photoBookFragment = obj;
    }

    public void setLayoutChangedListener(LayoutChangedListener listener) {
        this.layoutChangedListener  = listener;
    }

    /***************************************************************************
     *
     * LayoutMenu View Create factory
     *
     */
    public static WDLayoutMenuTabView createInstance(Context context, LayoutChangedListener listener) {
        final WDLayoutMenuTabView tabView   = new WDLayoutMenuTabView(context, listener);
        tabView.setMenuTabViewAdapter(new MenuTabViewAdapter() {
            @Override
            public int getMenuTabHeaderHeight() {
                return WDLayoutMenuTabView.headerHeightDip;
            }

            @Override
            public int getMenuTabContentHeight() {
                return WDLayoutMenuTabView.contentHeightDip;
            }

            @Override
            public int getNumberOfMenuItems() {
                return WDLayoutMenuTabView.tabCount;
            }

            @Override
            public MenuTabItem getMenuTabViewItemWithTabIndex(int tabIndex) {
                return tabView.getMenuTabViewItem(tabIndex);
            }
        });

        return tabView;
    }

    /**
     * Called by the adapter from createInstance. Each item's contentView is the WDLayoutView grid
     * for that photo count.
     */
    public MenuTabItem  getMenuTabViewItem(int tabIndex) {
        // Indexes outside 0..size-1 return null. If buildTabs found no current page, menuItems
        // is still null and null is returned as well.
        if (this.menuItems == null || tabIndex<0 || tabIndex>=this.menuItems.size()) {
            return null;
        }

        return this.menuItems.get(tabIndex);
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // Header (30 dip) and content (140 dip) are converted to pixels separately and then added.
        return this.getMenuHeaderHeightInPixels() + this.getMenuContentHeightInPixels();
    }

    public int getMenuHeaderHeightInPixels() {
        return DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDLayoutMenuTabView.headerHeightDip);
    }

    public int getMenuContentHeightInPixels() {
        return DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDLayoutMenuTabView.contentHeightDip);
    }

    /***************************************************************************
     *
     * Misc Functions
     *
     */

    public void refreshAllThumbnailImageStatus(String curUID) {
        // The UID is stored before the loop, so thumbnails that finish loading later also select
        // against it. This requires menuItems to have been built by buildTabs.
        this.templateUID    = curUID;

        int pageno          = this.menuItems.size();
        for (int i=0; i<pageno; i++) {
            WDLayoutView layoutView = (WDLayoutView)this.menuItems.get(i).contentView;
            if (layoutView != null)
                layoutView.refreshThumbnailImageStatus(curUID);
        }
    }

    private void buildTabs(Context context) {
        //get the page from Photobook
        WDPage page = PhotoBookManager.getInstance().getCurrentPhotoBook().getCurrentPage();
        // With no current page, no tabs are made and menuItems stays null.
        if (page==null)
            return;

        // Every tab takes its layout mode from this one page, and the page's template UID decides
        // the first highlighted thumbnail.
        WDPage.PageType pageType = page.getPageType();
        WDPage.LayoutMode mode = page.getLayout();
        LayoutTemplate template= page.getLayoutTemplate();

        //build the tabs according to page type.
        this.menuItems = new ArrayList<>();

        int i;
        // Covers get a single tab and any other page type gets four. The value is also written to
        // the static tabCount after the loop.
        int maxTabs = 4;
        if (pageType==WDPage.PageType.CoverFront||pageType==WDPage.PageType.CoverRear)
            maxTabs = 1;
        for (i=0; i<maxTabs; i++) {
            MenuTabItem item = new MenuTabItem();
            if (i>0) {
                // Index 0 is titled "1 Photo" and indexes 1 to 3 run from "2 Photos" to "4
                // Photos". The number shown is also the photo count given to that tab's grid.
                item.title = String.format(Locale.getDefault(), "%d Photos", i+1);
            } else {
                item.title = String.format(Locale.getDefault(), "%d Photo", i+1);
            }

            item.data = null;

            // Each grid gets the page's current layout mode and photo count i+1. This view becomes
            // its listener, so a click in any grid comes back to LayoutTempalteUpdated.
            WDLayoutView layoutView = new WDLayoutView(this.context, mode, i+1);
            layoutView.setListener(this);

            item.contentView = layoutView;

            layoutView.setParentTabView(this);

            this.menuItems.add(item);
        }

        //modify the tab count value
        tabCount    = maxTabs;

        //after build all tabs, update the current layout status
        this.refreshAllThumbnailImageStatus(template.getTemplateUID());
    }

//=======LayoutTemplateListener
    @Override
    public boolean LayoutTempalteUpdated(LayoutTemplate template) {
        //if someone need to notify
        if (this.layoutChangedListener!=null)
            this.layoutChangedListener.onLayoutChanged(template);

        //change the layout status
        this.refreshAllThumbnailImageStatus(template.getTemplateUID());

        // The outside listener hears of the template before the tabs are reselected by its UID;
        // false is returned in every case.
        return false;
    }
}
