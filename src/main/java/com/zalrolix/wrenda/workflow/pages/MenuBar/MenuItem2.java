package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.graphics.Bitmap;
import android.view.View;

/**
 * One entry of a bottom menu: a button drawn from its two images and title, or a custom view,
 * with the listener told when it is tapped.
 */
public class MenuItem2 {

    public interface MenuItemListener {
        void onClick(MenuItem2 item);
    }

    public String title;
    public String label;
    public Object tag;
    public Object data;
    public Bitmap normalImage;
    public Bitmap highlightImage;
    /**
     * The view that stands for this item (e.g. a circle button), shown instead of the image button when set.
     */
    public View view;
    /**
     * The menu that holds the item.
     */
    public WDMenuView menuView;
    public boolean enabled = true;
    public MenuItemListener listener;
}
