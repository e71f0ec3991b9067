/*
 * Binds an Album to a cell: name, photo count, thumbnail size and cover image. The size comes from
 * setupImageSize, and the image is loaded by ImageLoader with the app's thumbnail options for
 * local or online sources.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;

/**
 * An album cell: its cover, name and photo count. Local albums show their cover from its file.
 */
public class AlbumViewHolder extends RecyclerView.ViewHolder implements IBinderCustomViewHolder {
    protected final boolean isLocal;
    protected final ImageView thumbView;
    protected final TextView nameView;
    protected final TextView countView;
    protected int width;
    protected int height;

    public AlbumViewHolder(View view, boolean isLocal) {
        super(view);
        this.isLocal = isLocal;
        thumbView = (ImageView) view.findViewById(R.id.albumThumb);
        nameView = (TextView) view.findViewById(R.id.albumName);
        countView = (TextView) view.findViewById(R.id.albumCount);
    }

    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void BinderCustomViewHolder(Object itemDataObj) {
        // Any other object leaves the cell showing its previous content.
        if (!(itemDataObj instanceof Album)) {
            return;
        }
        Album album = (Album) itemDataObj;
        nameView.setText(album.name);
        // A count of 0 or less shows an empty label rather than "0".
        countView.setText(album.count > 0 ? String.valueOf(album.count) : "");
        // With no size set, the thumbnail keeps the size from the layout.
        if (width > 0 && height > 0) {
            thumbView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        }
        // Local albums always load their cover file from path. Online albums use thumbPath and
        // fall back to path only when thumbPath is null.
        String cover = isLocal || album.thumbPath == null ? album.path : album.thumbPath;
        ImageLoader.getInstance().displayImage(cover, thumbView, PurpleRainApp.getThumbnailDisplayOptions(isLocal));
    }
}
