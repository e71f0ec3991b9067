/*
 * Round image button for a Theme: the inherited image button loads the theme's icon, and
 * getWDBackground returns the theme itself.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;

import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.Theme;

/**
 * A round button showing the icon of a background theme.
 */
public class WDCircleThemeButton extends WDCircleImageButton {
    private final Theme theme;

    public WDCircleThemeButton(Context context, Theme theme) {
        super(context, theme.getIcon());
        this.theme = theme;
    }

    @Override
    public BackgroundSpec getWDBackground() {
        return theme;
    }
}
