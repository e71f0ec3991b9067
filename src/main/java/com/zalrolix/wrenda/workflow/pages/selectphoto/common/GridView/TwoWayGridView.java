/*
 * Maps a two-way grid onto a RecyclerView with a GridLayoutManager whose orientation and span
 * count follow the current screen orientation. Count, size and direction setters store the value
 * and call updateGrid, which recomputes spans and rebinds every cell so onBindCell applies the
 * column width and row height. The spacing setters only refresh the item decoration. A size change
 * recomputes spans without rebinding.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridView;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A grid that scrolls vertically or horizontally, chosen separately for portrait and landscape.
 * Scrolling vertically it has numColumns columns; horizontally, numRows rows. A count of
 * AUTO_FIT fits as many columns (rows) of columnWidth (rowHeight) as the view has room for.
 */
public class TwoWayGridView extends TwoWayAbsListView {
    public static final int SCROLL_VERTICAL = 0;
    public static final int SCROLL_HORIZONTAL = 1;
    /**
     * A count of AUTO_FIT makes updateSpans derive the count from the view's size.
     */
    public static final int AUTO_FIT = -1;

    private int mNumColumns = AUTO_FIT;
    private int mNumRows = AUTO_FIT;
    private int mColumnWidth;
    private int mRowHeight;
    private int mHorizontalSpacing;
    private int mVerticalSpacing;
    private int mScrollDirectionPortrait = SCROLL_VERTICAL;
    private int mScrollDirectionLandscape = SCROLL_VERTICAL;
    private final GridLayoutManager mLayoutManager;

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The span count of 1 is only a start; updateSpans replaces it once the view has a size.
        mLayoutManager = new GridLayoutManager(context, 1);
        setLayoutManager(mLayoutManager);
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, android.support.v7.widget.RecyclerView parent, State state) {
                // The spacing is added to the right and bottom of each cell, so the last column
                // and row get it too.
                outRect.set(0, 0, mHorizontalSpacing, mVerticalSpacing);
            }
        });
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
        updateGrid();
    }

    public void setNumRows(int numRows) {
        mNumRows = numRows;
        updateGrid();
    }

    public void setColumnWidth(int columnWidth) {
        // an unchanged width needs no new layout (a layout listener may set it on every pass)
        if (columnWidth == mColumnWidth) {
            return;
        }
        mColumnWidth = columnWidth;
        updateGrid();
    }

    public void setRowHeight(int rowHeight) {
        if (rowHeight == mRowHeight) {
            return;
        }
        mRowHeight = rowHeight;
        updateGrid();
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        mHorizontalSpacing = horizontalSpacing;
        // Re-lays out the cells with the new offsets without rebinding them.
        invalidateItemDecorations();
    }

    public void setVerticalSpacing(int verticalSpacing) {
        mVerticalSpacing = verticalSpacing;
        invalidateItemDecorations();
    }

    public void setScrollDirectionPortrait(int direction) {
        mScrollDirectionPortrait = direction;
        updateGrid();
    }

    public void setScrollDirectionLandscape(int direction) {
        mScrollDirectionLandscape = direction;
        updateGrid();
    }

    private boolean isVertical() {
        // The orientation is read on each call, so after a rotation the other direction applies
        // the next time spans are updated.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return (landscape ? mScrollDirectionLandscape : mScrollDirectionPortrait) == SCROLL_VERTICAL;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // AUTO_FIT counts depend on the width or height, so they must be recomputed whenever the
        // size changes.
        updateSpans();
    }

    /**
     * Sets the spans and makes every cell again, at its new size.
     */
    private void updateGrid() {
        updateSpans();
        if (getAdapter() != null) {
            // A rebind is needed because the cell sizes are applied in onBindCell, not by the
            // layout manager.
            getAdapter().notifyDataSetChanged();
        }
    }

    private void updateSpans() {
        boolean vertical = isVertical();
        int count = vertical ? mNumColumns : mNumRows;
        if (count == AUTO_FIT) {
            int room = vertical ? getWidth() - getPaddingLeft() - getPaddingRight()
                    : getHeight() - getPaddingTop() - getPaddingBottom();
            int cell = vertical ? mColumnWidth + mHorizontalSpacing : mRowHeight + mVerticalSpacing;
            // For example, a width of 1080 with no padding, columnWidth 200 and spacing 10 gives
            // 1080 / 210 = 5 columns. With no cell size set, the count is 1.
            count = cell > 0 ? room / cell : 1;
        }
        mLayoutManager.setOrientation(vertical ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL);
        // The count is kept at least 1, since a room narrower than one cell (150 / 210 = 0) would
        // otherwise give no spans.
        mLayoutManager.setSpanCount(Math.max(1, count));
    }

    @Override
    protected void onBindCell(FrameLayout cell, int position) {
        ViewGroup.LayoutParams params = cell.getLayoutParams();
        // A size of 0 or less leaves the cell at wrap content, letting the item view decide.
        params.width = mColumnWidth > 0 ? mColumnWidth : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = mRowHeight > 0 ? mRowHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        cell.setLayoutParams(params);
    }
}
