package com.alnoro.wrenda.commonlibrary.tools;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * The adapter that LoopViewPager shows: the real pages with two copies on each side, so that the
 * pager can run past either end. Inner positions 0 and 1 show the last two real pages, inner
 * count-2 and count-1 the first two. With boundary caching, the pages at the real first and last
 * inner positions are kept when the pager drops them, because the pager jumps back to them from
 * the copies.
 */
public class LoopPagerAdapter extends PagerAdapter {
    private static final int EXTRA_PAGES = 2;

    private final PagerAdapter realAdapter;
    private SparseArray<Object> keptPages = new SparseArray<Object>();
    private boolean boundaryCaching;

    public LoopPagerAdapter(PagerAdapter realAdapter) {
        this.realAdapter = realAdapter;
    }

    public void setBoundaryCaching(boolean flag) {
        boundaryCaching = flag;
    }

    public PagerAdapter getRealAdapter() {
        return realAdapter;
    }

    public int getRealCount() {
        return realAdapter.getCount();
    }

    @Override
    public int getCount() {
        return getRealCount() + 2 * EXTRA_PAGES;
    }

    public int toRealPosition(int position) {
        int realCount = getRealCount();
        if (realCount == 0) {
            return 0;
        }
        return LoopViewPager.toRealPosition(position, realCount);
    }

    public int toInnerPosition(int realPosition) {
        return realPosition + EXTRA_PAGES;
    }

    private int getRealFirstPosition() {
        return EXTRA_PAGES;
    }

    private int getRealLastPosition() {
        return EXTRA_PAGES + getRealCount() - 1;
    }

    @Override
    public void notifyDataSetChanged() {
        keptPages = new SparseArray<Object>();
        super.notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (boundaryCaching) {
            Object kept = keptPages.get(position);
            if (kept != null) {
                keptPages.remove(position);
                return kept;
            }
        }
        return realAdapter.instantiateItem(container, toRealPosition(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (boundaryCaching && (position == getRealFirstPosition() || position == getRealLastPosition())) {
            keptPages.put(position, object);
        } else {
            realAdapter.destroyItem(container, toRealPosition(position), object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return realAdapter.isViewFromObject(view, object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        realAdapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        realAdapter.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        realAdapter.setPrimaryItem(container, toRealPosition(position), object);
    }

    @Override
    public Parcelable saveState() {
        return realAdapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        realAdapter.restoreState(state, loader);
    }
}
