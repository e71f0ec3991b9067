/*
 * Round image button for a PatternBackground: the pattern's icon feeds the inherited loader,
 * getWDBackground returns the pattern itself, and getPatternName gives its name.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;

import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternBackground;

/**
 * A round button showing the icon of a background pattern.
 */
public class WDCirclePatternButton extends WDCircleImageButton {
    private final PatternBackground pattern;

    public WDCirclePatternButton(Context context, PatternBackground pattern) {
        super(context, pattern.getIcon());
        this.pattern = pattern;
    }

    public String getPatternName() {
        return pattern.getName();
    }

    @Override
    public BackgroundSpec getWDBackground() {
        return pattern;
    }
}
