package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Base of the caption sub-menus (font, size, colour, alignment): each tells the caption listener
 * what the user picked.
 */
public class WDBaseCaptionMenuSubView extends FrameLayout {
    protected Context context;
    protected LayoutInflater inflater;
    protected WDCaptionMenuTabView.CaptionChangeListener listener;

    public WDBaseCaptionMenuSubView(Context context) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnCaptionChangeListener(WDCaptionMenuTabView.CaptionChangeListener listener) {
        this.listener = listener;
    }
}
