/*
 * A RecyclerView that reports every touch on itself as unhandled, so the user cannot drag it to
 * scroll.
 */
package com.alnoro.freeprints.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollRecyclerView extends RecyclerView {
    public NoScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false skips RecyclerView's own drag and fling handling, while scrolling from
        // code, such as scrollToPosition, still works.
        return false;
    }
}
