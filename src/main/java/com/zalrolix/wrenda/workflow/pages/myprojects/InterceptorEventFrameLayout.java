package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame that keeps touch events from its children (the book cover views), so a touch goes to
 * the row that holds it.
 */
public class InterceptorEventFrameLayout extends FrameLayout {

    public InterceptorEventFrameLayout(Context context) {
        super(context);
    }

    public InterceptorEventFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
