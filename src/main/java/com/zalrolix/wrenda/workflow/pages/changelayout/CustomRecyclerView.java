/*
 * Sends touches on a grid-backed recycler list through a GestureDetector, so a tap reports the
 * tapped item's position and view. In single page mode it also makes flings and drags settle on
 * the first or last visible item. The view owns one ItemClickGestureListener and forwards to it
 * the click listener and any GridLayoutManager it is given; the listener reads singlePageMode back
 * from the view. onInterceptTouchEvent takes touches away from children, and onTouchEvent hands
 * each event to the detector first and snaps on release only when the detector has not handled it.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zalrolix.wrenda.tools.AppLogger;

/**
 * 提供Recycleview的ItemClickListener监听器
 * 整体来说就是Recycleview的ItemClickListener
 */
public class CustomRecyclerView extends RecyclerView {

    private static final String TAG = "CustomRecyclerView";

    //拦截Touch事件
    private boolean interceptTouches = true;
    //单页模式（手势拖动不会出现半屏）
    private boolean singlePageMode = true;
    //Touch手势检测
    private GestureDetector gestureDetector = null;
    //手势事件监听器
    private ItemClickGestureListener gestureListener = null;
    //Item点击接口
    private OnItemClickListener onItemClickListener = null;

    /**
     * Gesture callbacks that turn a single tap into an item click and, in single page mode, a
     * fling into a snap scroll. The layout manager must be set before a tap lands on a child or a
     * fling arrives, since both calls use it directly.
     */
    private static class ItemClickGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String TAG = "ItemClickGestureListener";
        private CustomRecyclerView recyclerView = null;
        private GridLayoutManager layoutManager = null;
        private OnItemClickListener onItemClickListener = null;

        public ItemClickGestureListener(CustomRecyclerView recyclerView, RecyclerView.LayoutManager layoutManager) {
            this.recyclerView = recyclerView;
            // Any other layout manager type leaves the field null until setmLayoutManager supplies
            // a grid.
            if (layoutManager != null && layoutManager instanceof GridLayoutManager) {
                this.layoutManager = (GridLayoutManager) layoutManager;
            }
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        public void setmLayoutManager(GridLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            AppLogger.debug(TAG, "onDown ");
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            AppLogger.debug(TAG, "onShowPress ");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            AppLogger.debug(TAG, "onSingleTapUp ");

            // The action check limits the click to the release. A position of -1 or a missing
            // listener falls back to the default, which returns false.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null) {
                    int childPos = layoutManager.getPosition(childView);

                    if (childPos != -1 && onItemClickListener != null) {
                        onItemClickListener.onItemClick(childPos, childView);
                        // Returning true makes onTouchEvent return at once, so the tap release
                        // reaches neither the snapping code nor RecyclerView.
                        return true;
                    }
                }
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            AppLogger.debug(TAG, "onScroll ");
            // Returning false leaves drag moves unhandled, so RecyclerView scrolls the list
            // itself.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            AppLogger.debug(TAG, "onLongPress ");
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            AppLogger.debug(TAG, "onFling ");
            // Outside single page mode the default returns false, so RecyclerView performs its own
            // fling.
            if (!recyclerView.isSinglePageMode()) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            int mFirstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int mLastVisibleItem = layoutManager.findLastVisibleItemPosition();

            View mFirstVisibleItemView = layoutManager.findViewByPosition(mFirstVisibleItem);
            View mLastVisibleItemView = layoutManager.findViewByPosition(mLastVisibleItem);
            try {
                // A negative velocityX means the finger moved left, so the list advances to the
                // last visible item; otherwise it goes back to the first visible one. Returning
                // true ends onTouchEvent before its drag snapping and before RecyclerView sees the
                // release.
                if (velocityX < 0) {
                    layoutManager.smoothScrollToPosition(recyclerView, null, mLastVisibleItem);
                } else {
                    layoutManager.smoothScrollToPosition(recyclerView, null, mFirstVisibleItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int pos, View item);
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * The gesture listener keeps its own copy of the click listener, so a new one must be
     * forwarded before taps can reach it.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        if (gestureListener != null) {
            gestureListener.setOnItemClickListener(onItemClickListener);
        }
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        // Only a GridLayoutManager is forwarded. onTouchEvent bypasses the detector for any other
        // type, so the listener's older grid is not used then.
        super.setLayoutManager(layout);
        if (layout instanceof GridLayoutManager) {
            if (gestureListener != null) {
                gestureListener.setmLayoutManager((GridLayoutManager) layout);
            }
        }
    }

    public boolean isSinglePageMode() {
        return singlePageMode;
    }

    public void setIsSinglePageMode(boolean singlePageMode) {
        this.singlePageMode = singlePageMode;
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    private void initGestureDetector() {
        // Runs after the superclass constructor, so it picks up a layout manager already set by
        // then; any set later arrives through setLayoutManager.
        gestureListener = new ItemClickGestureListener(this, getLayoutManager());
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While interceptTouches is true, events are taken from child views, so item taps are
        // detected here instead of by the children.
        if (interceptTouches) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first; a handled tap or single page fling ends processing
        // here.
        if (gestureDetector != null && getLayoutManager() != null && getLayoutManager() instanceof GridLayoutManager) {
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
            //多页模式
            if (!singlePageMode) {
                return super.onTouchEvent(event);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) getLayoutManager();

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Example: an item width of 300 gives a threshold of 100 by integer division.
                    // A release 80 px left of the down point is short and scrolls back to the
                    // first visible item, while 150 px left moves on to the last visible one;
                    // right drags mirror this.
                    float xDistance = event.getX() - touchDownX;
                    AppLogger.debug(TAG, " downX:" + touchDownX + " distanceX:" + xDistance);

                    int mFirstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    int mLastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // -1 means no item is laid out, so there is nothing to snap to.
                    if (mFirstVisibleItem == -1) {
                        return super.onTouchEvent(event);
                    }

                    View mItemView = layoutManager.findViewByPosition(mFirstVisibleItem);
                    if (Math.abs(xDistance) < mItemView.getWidth() / 3) {
                        if (xDistance < 0) {
                            layoutManager.smoothScrollToPosition(this, null, mFirstVisibleItem);
                        } else {
                            layoutManager.smoothScrollToPosition(this, null, mLastVisibleItem);
                        }
                    } else {
                        if (xDistance < 0) {
                            layoutManager.smoothScrollToPosition(this, null, mLastVisibleItem);
                        } else {
                            layoutManager.smoothScrollToPosition(this, null, mFirstVisibleItem);
                        }
                    }
                    // Consuming the release keeps RecyclerView from starting its own fling over
                    // the snap scroll.
                    return true;
                case MotionEvent.ACTION_DOWN:
                    // Recorded only in single page mode with a grid; the release measures its drag
                    // from this point.
                    touchDownX = event.getX();
                    break;
            }
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Starts at 0, so a release with no recorded down measures its drag from the left edge.
     */
    private float touchDownX = 0;

}
