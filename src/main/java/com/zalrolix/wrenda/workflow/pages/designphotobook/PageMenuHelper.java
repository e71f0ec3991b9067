/*
 * A lazily created singleton that fills a context menu from a list of BookMenuItem values. It adds
 * one entry per item in list order, in group Menu.FIRST, titled with a localized string from
 * RegionHelper. Remove-page entries are left out when canRemovePage is false.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.LayoutConstants;

import java.util.List;

/**
 * Builds the page context menu from a list of menu items.
 */

public class PageMenuHelper {
    /**
     * Created on the first call to instance() without locking, and kept for the life of the
     * process.
     */
    private static PageMenuHelper instance;

    public static PageMenuHelper instance() {
        if (instance==null) {
            instance = new PageMenuHelper();
        }
        return instance;
    }

    private PageMenuHelper() {
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo,
                                    List<LayoutConstants.BookMenuItem> items, boolean canRemovePage) {
        // A null list adds nothing; an empty list likewise adds nothing.
        if (items==null) return;

        // Declared outside the loop, so an item that matches no branch keeps the previous item's
        // title, or null if it comes first.
        String itemText = null;
        for (LayoutConstants.BookMenuItem item: items) {
            if(LayoutConstants.BookMenuItem.MENU_PAGE_ADD == item) {
                itemText = RegionHelper.getString(R.string.TXT_MENU_ADDPAGE);
            }
            else if(LayoutConstants.BookMenuItem.MENU_PAGE_REMOVE == item) {
                itemText = RegionHelper.getString(R.string.TXT_MENU_REMOVEPAGE);
                // The title is looked up before the skip, but no entry is added.
                if (!canRemovePage) continue;
            }
            else if(LayoutConstants.BookMenuItem.MENU_PAGE_ENLARGE == item) {
                itemText = RegionHelper.getString(R.string.TXT_MENU_ENLARGE);
            }
            else if(LayoutConstants.BookMenuItem.MENU_PAGE_SHRINK == item) {
                itemText = RegionHelper.getString(R.string.TXT_MENU_SHRINK);
            }
            else if(LayoutConstants.BookMenuItem.MENU_PAGE_LAYOUT_CHANGE == item) {
                itemText = RegionHelper.getString(R.string.TXT_MENU_CHANGELAYOUT);
            }
            else if(LayoutConstants.BookMenuItem.MENU_PAGE_CAPTION_ADD == item) {
                itemText = RegionHelper.getString(R.string.TXT_MENU_ADDCAPTION);
            }
            else if(LayoutConstants.BookMenuItem.MENU_PHOTO_ADD == item) {
                itemText = RegionHelper.getString(R.string.TXT_MENU_ADDPHOTO);
            }

            else if(LayoutConstants.BookMenuItem.MENU_PHOTO_EDIT == item) {
                itemText = RegionHelper.getString(R.string.TXT_MENU_EDITPHOTO);
            }
            else if(LayoutConstants.BookMenuItem.MENU_REAR_LOGO_SHOW == item) {
                itemText = RegionHelper.getString(R.string.TXT_MENU_SHOWLOGO);
            }
            else if(LayoutConstants.BookMenuItem.MENU_REAR_LOGO_HIDE == item) {
                itemText = RegionHelper.getString(R.string.TXT_MENU_HIDELOGO);
            }
            else if(LayoutConstants.BookMenuItem.MENU_PAGE_CAPTION_EDIT == item) {
                itemText = RegionHelper.getString(R.string.TXT_MENU_EDITCAPTION);
            }

            // The item id is the enum ordinal, so reordering BookMenuItem changes the ids.
            menu.add(Menu.FIRST, item.ordinal(), 0, itemText);
        }
    }
}
