package com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * A list of views made by a ListAdapter. Each item view is kept in a cell of its own, and the
 * adapter gets the cell's previous item view back to reuse as convertView.
 */
public abstract class TwoWayAbsListView extends TwoWayAdapterView<ListAdapter> {

    /**
     * Size of an item view in the list. The item view sits in its cell, a FrameLayout, so these are
     * that parent's params.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private ListAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            getAdapter().notifyDataSetChanged();
        }
    };

    public TwoWayAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter == null) {
            super.setAdapter(null);
            return;
        }
        adapter.registerDataSetObserver(mObserver);
        super.setAdapter(new CellAdapter());
    }

    /**
     * Called for each cell before its item view is made, so subclasses can size it.
     */
    protected void onBindCell(FrameLayout cell, int position) {
    }

    private static class CellHolder extends ViewHolder {
        View content;

        CellHolder(FrameLayout cell) {
            super(cell);
        }
    }

    private class CellAdapter extends Adapter<CellHolder> {
        @Override
        public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout cell = new FrameLayout(parent.getContext());
            cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new CellHolder(cell);
        }

        @Override
        public void onBindViewHolder(final CellHolder holder, int position) {
            FrameLayout cell = (FrameLayout) holder.itemView;
            onBindCell(cell, position);
            View view = mAdapter.getView(position, holder.content, cell);
            if (view != holder.content) {
                cell.removeAllViews();
                cell.addView(view);
                holder.content = view;
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != NO_POSITION) {
                        performItemClick(v, adapterPosition, mAdapter.getItemId(adapterPosition));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mAdapter == null ? 0 : mAdapter.getCount();
        }
    }
}
