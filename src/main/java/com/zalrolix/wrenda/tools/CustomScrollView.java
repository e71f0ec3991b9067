/*
 * A ScrollView that reports when scrolling starts and when it stops. The first scroll event while
 * idle calls onScrollStart and posts a checker. Each event updates lastScrollTime, and the checker
 * reposts itself every 100 ms until 100 ms pass with no scroll event. Example: events at 0, 50 and
 * 150 ms make the checks at 100 and 200 ms repost, and the check at 300 ms ends the scroll.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView{
    /**
     * -1 means idle. Any other value is the time of the latest scroll event, which also stops a
     * second checker from starting.
     */
    private long lastScrollTime = -1;
    private ScrollStateListener listener = null;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (lastScrollTime == -1) {
            if(listener != null)
                listener.onScrollStart();
            postDelayed(new ScrollEndChecker(), 100);
        }

        lastScrollTime = System.currentTimeMillis();
    }

    /**
     * Polls to test if scrolling is finished. Continues polling until finished, when it calls the onScrollEnd callback.
     */
    private class ScrollEndChecker implements Runnable {
        public void run() {
            if (System.currentTimeMillis() - lastScrollTime > 100) {
                lastScrollTime = -1;
                if(listener != null)
                    listener.onScrollEnd();
            }
            else
                postDelayed(this, 100);
        }
    }

    public void setListener(ScrollStateListener listener) {
        this.listener = listener;
    }

    public interface ScrollStateListener{
        void onScrollStart();
        void onScrollEnd();
    }
}
