/*
 * Reports when a horizontal scroll has settled after the finger lifts, and reports every finger
 * lift as a click. Each scroll change restarts a 100 ms timer. When the timer fires and the last
 * touch event was an up, onEndScroll receives the last scroll x on the UI thread. Otherwise the
 * timer checks again, so the wait repeats while the finger is down. Timer access is synchronized
 * on the view, and detaching cancels any pending check.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.zalrolix.wrenda.tools.AppLogger;

import java.util.Timer;
import java.util.TimerTask;

public class FixedHorizontalScrollView extends HorizontalScrollView {
    protected Timer scrollTimer = new Timer();
    protected OnEndScrollListener endScrollListener = null;
    /**
     * Holds a copy, since the system may reuse the event object it passes to onTouchEvent; the
     * timer thread reads it.
     */
    protected MotionEvent lastEvent;

    public FixedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        // l is the new horizontal scroll offset, handed on to onEndScroll.
        checkAgain(l, oldl);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnEndScrollListener(OnEndScrollListener scrollListener) {
        endScrollListener = scrollListener;
    }

    public interface OnEndScrollListener {
        void onEndScroll(FixedHorizontalScrollView carouseScrollView, int l);

        void onClick();
    }

    public synchronized void checkAgain(final int l, final int oldl) {
        // Cancelling first means only the latest scroll position is ever reported.
        closeTimer();
        try {
            scrollTimer = new Timer();
            scrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the timer's own thread, so onEndScroll is posted to the
                    // UI thread. The view argument is always passed as null.
                    if (lastEvent != null && lastEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (endScrollListener != null) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    endScrollListener.onEndScroll(null, l);
                                }
                            });
                            // Stopping the timer here ends the polling until the next scroll
                            // change.
                            closeTimer();
                        }
                    } else {
                        try {
                            // The finger is still down or no touch has been seen, so the check
                            // runs again in 100 ms with the same offsets.
                            checkAgain(l, oldl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 100);
        } catch (Exception | OutOfMemoryError e) {

        }
    }

    public synchronized void closeTimer() {
        try {
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer.purge();
            }
        } catch (Exception | OutOfMemoryError e) {
        } finally {
            // Set to null even if cancelling fails, so checkAgain always builds a new timer.
            scrollTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled first, so no end-of-scroll callback is queued after the view leaves the
        // window.
        closeTimer();
        super.onDetachedFromWindow();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastEvent = MotionEvent.obtain(event);
        AppLogger.debug("test", "event = " + event.getAction());
        // onClick fires on every finger lift, including the end of a drag, before the scroll view
        // handles the event.
        if (event.getAction() == MotionEvent.ACTION_UP){
            AppLogger.debug("test", "up");
            if (endScrollListener != null) {
                endScrollListener.onClick();
            }
        }
        return super.onTouchEvent(event);
    }
}
