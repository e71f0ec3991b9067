/*
 * Stacks a header row of tab cells over a content frame on a white background, both sized from
 * adapter heights converted from dp to pixels. setMenuTabViewAdapter reads the heights once and
 * calls refreshItems, which rebuilds the header with one equal-width cell for each non-null item.
 * showContent then swaps the selected item's content view into the frame and marks the matching
 * header cell as selected. A tap on a cell goes through setSelectedIndex, which also notifies the
 * OnTabChangeListener.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;

/**
 * A menu with a row of tabs on top and, below it, the content of the selected tab. The adapter
 * gives the tabs and the heights (in dp) of the header row and the content area.
 */
public class WDMenuTabView extends WDMenuViewBase {

    public interface MenuTabViewAdapter {
        int getMenuTabHeaderHeight();

        int getMenuTabContentHeight();

        int getNumberOfMenuItems();

        MenuTabItem getMenuTabViewItemWithTabIndex(int index);
    }

    public interface OnTabChangeListener {
        void onTabSelected(int index);
    }

    protected MenuTabViewAdapter menuTabViewAdapter;
    protected OnTabChangeListener onTabChangeListener;
    protected int headerHeightPx = 0;
    protected int contentHeightPx = 0;
    /**
     * Starts at 0; refreshItems sets it back to 0 when the adapter now has fewer tabs than this
     * index.
     */
    protected int selectedIndex = 0;

    private LinearLayout headerRow;
    private FrameLayout contentArea;

    public WDMenuTabView(Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.WHITE);
        headerRow = new LinearLayout(context);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        contentArea = new FrameLayout(context);
        addView(headerRow);
        addView(contentArea);
    }

    public void setMenuTabViewAdapter(MenuTabViewAdapter adapter) {
        menuTabViewAdapter = adapter;
        // The heights are read only here, so a change in the adapter's heights shows only after
        // the adapter is set again.
        headerHeightPx = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), adapter.getMenuTabHeaderHeight());
        contentHeightPx = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), adapter.getMenuTabContentHeight());
        refreshItems();
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        onTabChangeListener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Shows the content of the tab at the index and tells the listener.
     */
    public void setSelectedIndex(int index) {
        // The listener is notified on every call, even when the index has not changed.
        selectedIndex = index;
        showContent();
        if (onTabChangeListener != null) {
            onTabChangeListener.onTabSelected(index);
        }
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // For example, a 40 dp header and a 200 dp content area at density 2 give 80 + 400 = 480
        // px.
        return headerHeightPx + contentHeightPx;
    }

    /**
     * Rebuilds the header row and the content area from the adapter, at the current heights.
     */
    protected void refreshItems() {
        if (menuTabViewAdapter == null) {
            return;
        }
        headerRow.removeAllViews();
        // Both children sit in the same frame, so the content is pushed below the header by a top
        // margin equal to the header height.
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeightPx);
        headerParams.gravity = Gravity.TOP;
        headerRow.setLayoutParams(headerParams);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeightPx);
        contentParams.topMargin = headerHeightPx;
        contentArea.setLayoutParams(contentParams);

        int count = menuTabViewAdapter.getNumberOfMenuItems();
        for (int i = 0; i < count; i++) {
            MenuTabItem item = menuTabViewAdapter.getMenuTabViewItemWithTabIndex(i);
            if (item == null) {
                continue;
            }
            View tab = item.iconView;
            if (tab == null) {
                // Without an icon view, a new title TextView is made on each refresh.
                TextView titleView = new TextView(context);
                titleView.setText(item.title);
                titleView.setGravity(Gravity.CENTER);
                tab = titleView;
            }
            // A view can have only one parent, and refreshes add the same icon views again, so
            // each one is removed from its previous parent first.
            if (tab.getParent() instanceof ViewGroup) {
                ((ViewGroup) tab.getParent()).removeView(tab);
            }
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(index);
                }
            });
            // A width of 0 with a weight of 1 shares the row equally among the cells.
            headerRow.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        // For example, with tab 2 selected and an adapter that now gives two tabs, the selection
        // goes back to 0.
        if (selectedIndex >= count) {
            selectedIndex = 0;
        }
        showContent();
    }

    private void showContent() {
        contentArea.removeAllViews();
        // The frame is emptied first; with no adapter or a zero content height it stays empty and
        // the header cells' selection is left as it was.
        if (menuTabViewAdapter == null || contentHeightPx == 0) {
            return;
        }
        for (int i = 0; i < headerRow.getChildCount(); i++) {
            headerRow.getChildAt(i).setSelected(i == selectedIndex);
        }
        MenuTabItem item = menuTabViewAdapter.getMenuTabViewItemWithTabIndex(selectedIndex);
        if (item != null && item.contentView != null) {
            // The same content view is added again on each switch, so it is taken from its old
            // parent first.
            if (item.contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) item.contentView.getParent()).removeView(item.contentView);
            }
            contentArea.addView(item.contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
