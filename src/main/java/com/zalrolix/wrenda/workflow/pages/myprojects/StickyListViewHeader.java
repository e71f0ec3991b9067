package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * An expandable list with a header view kept above it that always describes the group at the top
 * of the list: on each scroll the listener is asked to fill the header for that group.
 */
public class StickyListViewHeader extends ExpandableListView {

    public interface OnStickyHeaderListener {
        void initStickyHeader(int index);
    }

    public OnStickyHeaderListener stickyHeaderListener;
    private View stickyHeaderView;

    public StickyListViewHeader(Context context) {
        super(context);
        init();
    }

    public StickyListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickyListViewHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateStickyHeader(firstVisibleItem, totalItemCount);
            }
        });
    }

    public void setStickyHeaderView(View header) {
        this.stickyHeaderView = header;
    }

    private void updateStickyHeader(int firstVisibleItem, int totalItemCount) {
        if (stickyHeaderView == null) {
            return;
        }
        if (totalItemCount <= 0) {
            stickyHeaderView.setVisibility(View.GONE);
            return;
        }
        int group = getPackedPositionGroup(getExpandableListPosition(firstVisibleItem));
        if (group < 0) {
            return;
        }
        stickyHeaderView.setVisibility(View.VISIBLE);
        if (stickyHeaderListener != null) {
            stickyHeaderListener.initStickyHeader(group);
        }
    }
}
