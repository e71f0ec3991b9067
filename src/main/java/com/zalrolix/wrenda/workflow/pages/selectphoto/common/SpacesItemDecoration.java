/*
 * Adds a fixed gap in pixels above and to the left of every RecyclerView item, so a space of 8
 * puts 8 pixels at the top and left of each cell.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
            // Only top and left are set here; right and bottom are left as they were.
            outRect.top = space;
            outRect.left = space;
    }
}
