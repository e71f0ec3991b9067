// Stand-in for the app's photo-source tab strip (not in the served viewpagerindicator library): an
// IconTitlePageIndicator whose tabs can be given one width, which draws an arrow under the selected
// tab, and which tells a listener where the strip came to rest after scrolling.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FPTabPageIndicator extends IconTitlePageIndicator {
    private static final long SCROLL_END_DELAY_MILLIS = 100;

    private Drawable selectArrow;
    private int subTabWidth;
    private OnEndScrollListener onEndScrollListener;
    private boolean touching;
    private final Runnable scrollEndCheck = new Runnable() {
        @Override
        public void run() {
            if (!touching && onEndScrollListener != null) {
                onEndScrollListener.onEndScroll(FPTabPageIndicator.this, getScrollX());
            }
        }
    };

    /**
     * Told when the strip stops scrolling, with where it stopped.
     */
    public interface OnEndScrollListener {
        void onEndScroll(FPTabPageIndicator indicator, int scrollX);
    }

    public FPTabPageIndicator(Context context) {
        super(context);
    }

    public FPTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectArrow(int drawableResId) {
        selectArrow = ContextCompat.getDrawable(getContext(), drawableResId);
        invalidate();
    }

    public void setOnEndScrollListener(OnEndScrollListener listener) {
        onEndScrollListener = listener;
    }

    /**
     * Every tab gets this width from the next notifyDataSetChanged on; 0 lets tabs wrap their
     * content.
     */
    public void SetSubTabWidth(int width) {
        subTabWidth = width;
    }

    public int getCurrentLeftPos(int index) {
        View tab = tabLayout.getChildAt(index);
        return tab != null ? tab.getLeft() : 0;
    }

    public TextView getTextViewByIndex(int index) {
        View tab = tabLayout.getChildAt(index);
        return tab instanceof ViewGroup ? findChild((ViewGroup) tab, TextView.class) : null;
    }

    public int getImageViewWidth(int index) {
        View tab = tabLayout.getChildAt(index);
        ImageView icon = tab instanceof ViewGroup ? findChild((ViewGroup) tab, ImageView.class) : null;
        return icon != null ? icon.getWidth() : 0;
    }

    @Override
    protected LinearLayout.LayoutParams newTabLayoutParams() {
        LinearLayout.LayoutParams params = super.newTabLayoutParams();
        if (subTabWidth > 0) {
            params.width = subTabWidth;
        }
        return params;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        touching = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        if (!touching) {
            removeCallbacks(scrollEndCheck);
            postDelayed(scrollEndCheck, SCROLL_END_DELAY_MILLIS);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        removeCallbacks(scrollEndCheck);
        postDelayed(scrollEndCheck, SCROLL_END_DELAY_MILLIS);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View selectedTab = tabLayout.getChildAt(selectedTabIndex);
        if (selectArrow == null || selectedTab == null) {
            return;
        }
        int arrowWidth = selectArrow.getIntrinsicWidth();
        int arrowHeight = selectArrow.getIntrinsicHeight();
        int centerX = tabLayout.getLeft() + selectedTab.getLeft() + selectedTab.getWidth() / 2;
        int bottom = getHeight();
        selectArrow.setBounds(centerX - arrowWidth / 2, bottom - arrowHeight, centerX + arrowWidth / 2, bottom);
        selectArrow.draw(canvas);
    }

    private static <T extends View> T findChild(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }
}
