/*
 * Lays out the photo picker's RecyclerView as a grid, handing span count, orientation and the
 * reverse flag straight to GridLayoutManager.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The grid layout of the photo picker's RecyclerView.
 */
public class CusGridLayoutManager extends GridLayoutManager {

    public CusGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
