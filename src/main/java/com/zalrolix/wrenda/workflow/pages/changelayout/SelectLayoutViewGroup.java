/*
 * A frame for one layout choice that covers its children with a translucent black layer while it
 * is pressed.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame of one layout to choose from; it is dimmed while pressed.
 */
public class SelectLayoutViewGroup extends FrameLayout {
    private static final int PRESSED_COLOR = Color.argb(60, 0, 0, 0);

    public SelectLayoutViewGroup(Context context) {
        super(context);
        // A clickable view receives the pressed state on touch; that state is what the overlay
        // follows.
        setClickable(true);
        setWillNotDraw(false);
    }

    public SelectLayoutViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children, so it tints them too.
        super.dispatchDraw(canvas);
        if (isPressed()) {
            canvas.drawColor(PRESSED_COLOR);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A change of pressed state schedules a redraw, so the tint appears and goes away with the
        // touch.
        invalidate();
    }
}
