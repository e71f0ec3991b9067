/*
 * Inflates layout_album_cell only when no view is recycled, sizes it with the grid's
 * TwoWayAbsListView layout params, and keeps its AlbumViewHolder in the view's tag under
 * R.id.album_view_holder. Each getView passes the current size to the holder and binds the album
 * at the position.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridView.TwoWayAbsListView;

/**
 * List adapter of album cells, bound the same way as in the picker's grid.
 */
public class AlbumAdapter extends ArrayAdapter<Album> {
    private final boolean isLocal;
    /**
     * Used by every later getView; until setupImageSize is called both are 0.
     */
    private int width;
    private int height;

    public AlbumAdapter(Context context, boolean isLocal) {
        super(context, R.layout.layout_album_cell);
        this.isLocal = isLocal;
    }

    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_album_cell, parent, false);
            // Layout params are set only when the cell is inflated; a recycled cell keeps its own,
            // while the thumbnail size is set again by the holder on each bind.
            convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(width, height));
            holder = new AlbumViewHolder(convertView, isLocal);
            convertView.setTag(R.id.album_view_holder, holder);
        } else {
            holder = (AlbumViewHolder) convertView.getTag(R.id.album_view_holder);
        }
        holder.setupImageSize(width, height);
        holder.BinderCustomViewHolder(getItem(position));
        return convertView;
    }
}
