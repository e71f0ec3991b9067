/*
 * Adds drag-to-select to the photo grid. Both onInterceptTouchEvent and onTouchEvent pass each
 * event to handleSwipe first. A down records the start cell. A mainly sideways move past the touch
 * slop starts a selection and stops ancestors from intercepting. Each move onto a new cell reports
 * the range to the OnSwipeMoveListener, and up or cancel ends it with cancelSelectRange. Nothing
 * happens unless a listener is set and swipe moves are enabled.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The photo grid. Besides scrolling, a sideways swipe that starts on a cell selects a range: the
 * listener hears the cell where the swipe began, the cell under the finger now, and the lowest
 * and highest cells the swipe has reached, so it can restore cells the swipe has left again.
 */
public class GridLayoutCustomRecyclerView extends RecyclerView {

    public interface OnSwipeMoveListener {
        /**
         * from is the start cell and to is the cell now under the finger. firstMin and lastMax are
         * the extent reached before this move, so the listener can restore cells outside the new
         * range.
         */
        void onSelectRange(int from, int to, int firstMin, int lastMax);

        /**
         * Called when a drag selection ends, on either ACTION_UP or ACTION_CANCEL.
         */
        void cancelSelectRange();

        int getLatestPosition();

        int getRowCount();
    }

    private OnSwipeMoveListener mSwipeMoveListener;
    private boolean mEnableSwipeMove = true;
    private boolean mDragSelectActive = false;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    /**
     * All four positions are adapter positions, and NO_POSITION until a down or a drag sets them.
     */
    private int mFrom = NO_POSITION;
    private int mLastTo = NO_POSITION;
    private int mFirstMin = NO_POSITION;
    private int mLastMax = NO_POSITION;

    public GridLayoutCustomRecyclerView(Context context) {
        this(context, null);
    }

    public GridLayoutCustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The touch slop is in pixels scaled for the screen density; sideways movement below it
        // never starts a selection.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeMoveListener(OnSwipeMoveListener listener) {
        mSwipeMoveListener = listener;
    }

    public void setEnableSwipeMove(boolean enable) {
        mEnableSwipeMove = enable;
    }

    public boolean ismDragSelectActive() {
        return mDragSelectActive;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning true here takes the rest of the gesture away from the child cells once a
        // selection owns it.
        if (handleSwipe(e)) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (handleSwipe(e)) {
            return true;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Returns true while a swipe selection owns the gesture.
     */
    private boolean handleSwipe(MotionEvent e) {
        if (!mEnableSwipeMove || mSwipeMoveListener == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                mFrom = positionAt(e.getX(), e.getY());
                mDragSelectActive = false;
                // A down is never consumed, so taps, long presses and normal scrolling still get
                // it.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mDragSelectActive) {
                    float dx = Math.abs(e.getX() - mDownX);
                    float dy = Math.abs(e.getY() - mDownY);
                    // Only a mainly sideways move starting on a cell selects; anything else scrolls.
                    if (mFrom == NO_POSITION || dx < mTouchSlop || dx < dy) {
                        return false;
                    }
                    mDragSelectActive = true;
                    mLastTo = NO_POSITION;
                    mFirstMin = mFrom;
                    mLastMax = mFrom;
                    // Keeps a parent such as a pager or scroll view from taking over the gesture
                    // while the finger drags across cells.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                int to = positionAt(e.getX(), e.getY());
                // The listener hears only when the finger enters a different cell; gaps between
                // cells give NO_POSITION and are skipped. For example, starting on 5: moving to 6
                // reports (5, 6, 5, 5), then moving to 3 reports (5, 3, 5, 6), and the extent
                // becomes 3 to 6.
                if (to != NO_POSITION && to != mLastTo) {
                    mSwipeMoveListener.onSelectRange(mFrom, to, mFirstMin, mLastMax);
                    mLastTo = to;
                    mFirstMin = Math.min(mFirstMin, to);
                    mLastMax = Math.max(mLastMax, to);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragSelectActive) {
                    mDragSelectActive = false;
                    mSwipeMoveListener.cancelSelectRange();
                    return true;
                }
                return false;
            default:
                // Other actions, such as an extra pointer, are swallowed while a selection is
                // active and passed on otherwise.
                return mDragSelectActive;
        }
    }

    private int positionAt(float x, float y) {
        View child = findChildViewUnder(x, y);
        // A point over padding or spacing has no child under it and gives NO_POSITION.
        return child == null ? NO_POSITION : getChildAdapterPosition(child);
    }
}
