/*
 * ViewPager that wraps any adapter in LoopPagerAdapter and shows callers only real page positions.
 * The pager itself moves over the wrapper's inner positions, and getCurrentItem, setCurrentItem
 * and the listener callbacks translate through the wrapper. A private listener registered in the
 * constructor forwards translated events to the caller's listener. When scrolling settles on an
 * edge inner page, it jumps without animation to the same real page, so swiping can continue past
 * the ends.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LoopViewPager extends ViewPager {


    OnPageChangeListener pageChangeListener;
    private LoopPagerAdapter loopAdapter;
    private boolean boundaryCaching = true;

    private boolean swipeEnabled = true;

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInternalListener();
    }


    /**
     * Maps an inner position to a real one, allowing for two extra pages before the first real
     * page. With count 3, inner 0 gives 1, inner 1 gives 2, inner 2 gives 0, and inner 5 gives 0.
     */
    public static int toRealPosition(int position, int count) {
        position = position - 2;
        if (position < 0) {
            position += count;
        } else {
            position = position % count;
        }
        return position;
    }


    public void setBoundaryCaching(boolean flag) {
        boundaryCaching = flag;
        if (loopAdapter != null) {
            loopAdapter.setBoundaryCaching(flag);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        loopAdapter = new LoopPagerAdapter(adapter);
        loopAdapter.setBoundaryCaching(boundaryCaching);
        super.setAdapter(loopAdapter);
        setCurrentItem(0, false);
    }

    @Override
    public PagerAdapter getAdapter() {
        return loopAdapter != null ? loopAdapter.getRealAdapter() : loopAdapter;
    }

    @Override
    public int getCurrentItem() {
        return loopAdapter != null ? loopAdapter.toRealPosition(super.getCurrentItem()) : 0;
    }


    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Uses loopAdapter directly, so setAdapter must have been called first.
        super.setCurrentItem(loopAdapter.toInnerPosition(item), smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        if (getCurrentItem() != item) {
            setCurrentItem(item, true);
        }
    }


    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Stored rather than passed to super, because the internal listener stays registered and
        // forwards translated events to it.
        pageChangeListener = listener;
    }

    private void initInternalListener() {
        super.setOnPageChangeListener(internalPageListener);
    }

    private OnPageChangeListener internalPageListener = new OnPageChangeListener() {


        private float lastOffset = -1;
        private float lastPosition = -1;

        @Override
        public void onPageSelected(int position) {
            final int realPosition = loopAdapter.toRealPosition(position);
            // lastPosition starts at -1, so the first selection is always reported; selecting the
            // same real page again is not.
            if (lastPosition != realPosition) {
                lastPosition = realPosition;
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(realPosition);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            int realPosition = position;
            if (loopAdapter != null) {
                realPosition = loopAdapter.toRealPosition(position);

                // Offset 0 on two calls in a row means the pager has settled. On inner page 1 or
                // the second-to-last inner page, it sets the same real page again without
                // animation.
                if (positionOffset == 0
                        && lastOffset == 0
                        && (position == 1 || position == loopAdapter.getCount() - 2)) {
                    setCurrentItem(realPosition, false);
                }
            }
            lastOffset = positionOffset;
            if (pageChangeListener != null) {
                // On the last real page, a scroll past the halfway point is reported as page 0,
                // and otherwise as the last page, both with zero offsets.
                if (realPosition != loopAdapter.getRealCount() - 1) {
                    pageChangeListener.onPageScrolled(realPosition,
                            positionOffset, positionOffsetPixels);
                } else {
                    if (positionOffset > .5) {
                        pageChangeListener.onPageScrolled(0, 0, 0);
                    } else {
                        pageChangeListener.onPageScrolled(realPosition, 0, 0);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (loopAdapter != null) {
                int position = LoopViewPager.super.getCurrentItem();
                int realPosition = loopAdapter.toRealPosition(position);
                // Once scrolling stops on either of the first two or last two inner pages, the
                // pager jumps without animation to the inner position the adapter gives for that
                // real page.
                if (state == ViewPager.SCROLL_STATE_IDLE
                        && (position == 1
                        || position == loopAdapter.getCount() - 2
                        || position == 0
                        || position == loopAdapter.getCount() - 1
                      )) {
                    setCurrentItem(realPosition, false);
                }
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

    };


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return false;
        }
        try {
            return super.onTouchEvent(event);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With swiping off, both touch methods return false, so the pager neither intercepts nor
        // consumes touches.
        if (!swipeEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
