package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of the design screens: tells its observer each time its size changes, so the pages can
 * be laid out for the space they get.
 */
public class DeskRootView extends FrameLayout {

    public interface SizeChangedObserver {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private SizeChangedObserver sizeChangedObserver;

    public DeskRootView(Context context) {
        super(context);
    }

    public DeskRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeskRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        sizeChangedObserver = observer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedObserver != null) {
            sizeChangedObserver.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
