package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.view.View;

/**
 * One tab of a WDMenuTabView: its header shows the icon view, or the title when there is none,
 * and selecting it shows the content view below the header.
 */
public class MenuTabItem {
    public String title;
    public Object data;
    public View iconView;
    public View contentView;
}
