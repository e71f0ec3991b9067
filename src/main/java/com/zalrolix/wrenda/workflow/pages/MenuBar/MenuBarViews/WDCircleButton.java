/*
 * Base image button for the background menus. Subclasses draw the selected state and supply the
 * background spec that the menus compare and report. A menu sets clickListener to receive the
 * tapped button.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;

import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;

public abstract class WDCircleButton extends AppCompatImageButton {
    public interface OnClickListener {
        void onClick(WDCircleButton button);
    }

    /**
     * Public so that menus can assign it directly; it is null until set.
     */
    public OnClickListener clickListener = null;

    protected boolean selected = false;
    protected int index = -1;

    public WDCircleButton(Context context) {
        super(context);
    }

    public boolean getSelected() {
        return selected;
    }

    @Override
    abstract public void setSelected(boolean selected);

    abstract public BackgroundSpec getWDBackground();
}
