/*
 * Keeps a stack of menu views in an ArrayList whose last entry is the one showing. A push hides
 * the current top and shows the new entry. If the new entry has the same type as the top, the top
 * is shown again and nothing is pushed. A pop hides the top, shows the entry below and removes the
 * top. clearAllMenuView dismisses every entry and empties the list; getCurMenuType returns -1 when
 * the stack is empty.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.app.Activity;

import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewPresenter;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;

import java.util.ArrayList;
import java.util.Iterator;

public class PageMenuStack {
    private static final String tag = "PageMenuStack";

    /**
     * type is what pushMenuView compares to decide whether a push repeats the current top.
     */
    public static class MenuEntry {
        private WDMenuViewBase menuView;
        private int type;

        public WDMenuViewBase getMenuView() {
            return menuView;
        }

        public void setMenuView(WDMenuViewBase menuView) {
            this.menuView = menuView;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

	// hold the menu data
	private ArrayList<MenuEntry> menuList = new ArrayList<>();

	public PageMenuStack(){
	}
	
	/**
	 * push menu data into stack
	 * @param menuEntry
	 */
	public void pushMenuView(Activity activity, MenuEntry menuEntry) {
		pushMenuView(activity, menuEntry, null);
	}

	/**
	 * push menu data into stack
	 * @param menuEntry
	 */
	public void pushMenuView(Activity activity, MenuEntry menuEntry, MenuViewPresenter.MenuViewAnimationListener animationListener) {
		// A null activity or entry is only logged; the stack does not change.
		if(activity == null){
			AppLogger.error(tag,"pushMenuView---->activity == null");
			return;
		}
		
		if (menuEntry == null) {
			AppLogger.error(tag,"pushMenuView--->info==null!");
			return;
		}
		
		if (menuList == null) {
			AppLogger.error(tag,"pushMenuView--->m_list==null!");
			return;
		}

		MenuEntry curMenuView = null;
		if(menuList.size()>=1){
			try {
                curMenuView = menuList.get(menuList.size() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		
		if(curMenuView!=null){
			// For example, with [A type 1] on the stack, pushing B of type 1 shows A again,
			// discards B and leaves [A].
			if(curMenuView.getType() ==menuEntry.getType()){
				AppLogger.error(tag,"pushMenuView--->both type are equal!");
				curMenuView.getMenuView().show(activity, true, animationListener);
				return;
			}
			// The old top is dismissed but stays in the list, so a pop can show it again.
			curMenuView.getMenuView().dissMiss(true, animationListener);
		}
		menuEntry.getMenuView().show(activity, true, animationListener);
		menuList.add(menuEntry);
	}
	
	/**
	 * pop from the stack,should pop continuously.
	 */
	public void popMenuView(Activity activity) {
		if (menuList != null && menuList.size() > 0) {
			try {
				if (menuList.size() >= 1) {
					MenuEntry curentInfo = null;
					try {
						curentInfo = menuList.get(menuList.size() - 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (curentInfo != null)
						curentInfo.getMenuView().dissMiss(true);
				}

				// With only one entry, the pop leaves no menu showing.
				if (menuList.size() >= 2) {
					MenuEntry preMenuView = null;
					try {
						preMenuView = menuList.get(menuList.size() - 2);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (preMenuView != null) {
						preMenuView.getMenuView().show(activity, true);
					}
				}
				// Removal comes after dismiss and show, so if either throws, the outer catch skips
				// the removal and the entry stays.
				menuList.remove(menuList.size() - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Popping an empty stack only logs.
			AppLogger.error(tag,"popMenuView--->m_list==null!");
		}
	}
	
	public void clearAllMenuView() {
		if (menuList == null) {
			AppLogger.error(tag,"clearAllMenuView--->m_list==null!");
			return;
		}
		Iterator<MenuEntry> it = menuList.iterator();
		while (it.hasNext()) {
			MenuEntry curMenu = it.next();
			// Entries are dismissed from bottom to top before the list is cleared.
			curMenu.getMenuView().dissMiss(true);
		}
		menuList.clear();
	}

	/**
	 * Returns the live list, so changes to it change the stack.
	 */
	public ArrayList<MenuEntry> getMenuViewList() {
		return menuList;
	}
	
	/**
	 * Returns the top entry's type, or -1 when the stack is empty.
	 */
	public int getCurMenuType() {
		if (menuList != null && menuList.size() > 0) {
			MenuEntry curViewInfo = null;
			try {
				curViewInfo = menuList.get(menuList.size() - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (curViewInfo != null) {
				return curViewInfo.getType();
			}
			return 0;
		} else {
			AppLogger.error(tag,"getCurMenuType--->m_list==null!");
			return -1;
		}
	}
	
	
	/**
	 * Returns the top entry without removing it, or null when the stack is empty.
	 */
	public MenuEntry getCurMenuInfo() {
		if (menuList != null && menuList.size() > 0) {
			MenuEntry curViewInfo = null;
			try {
				curViewInfo = menuList.get(menuList.size() - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return curViewInfo;
		} else {
			AppLogger.error(tag,"getCurMenuInfo--->m_list==null!");
			return null;
		}
	}
}
