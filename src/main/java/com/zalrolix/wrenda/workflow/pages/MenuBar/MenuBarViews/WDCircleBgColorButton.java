/*
 * Wraps a ColorBackground in a round colour button: the fill comes from its colour int, and
 * getWDBackground hands back the same background object.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;

import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;

/**
 * A colour button that stands for a page background colour.
 */
public class WDCircleBgColorButton extends WDCircleColorButton {
    private final ColorBackground background;

    public WDCircleBgColorButton(Context context, ColorBackground background) {
        super(context, background.getColorInt());
        this.background = background;
    }

    @Override
    public BackgroundSpec getWDBackground() {
        return background;
    }
}
