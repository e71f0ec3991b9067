package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.view.View;

/**
 * A folder of a cloud drive, shown as a full-width row with a folder icon in place of a cover.
 */
public class DriveAlbumViewHolder extends AlbumViewHolder {

    public DriveAlbumViewHolder(View view, boolean isLocal) {
        super(view, isLocal);
    }

    @Override
    public void BinderCustomViewHolder(Object itemDataObj) {
        if (!(itemDataObj instanceof Album)) {
            return;
        }
        Album album = (Album) itemDataObj;
        nameView.setText(album.name);
        countView.setText(album.count > 0 ? String.valueOf(album.count) : "");
        thumbView.setImageResource(com.zalrolix.fpin.R.drawable.ic_folder);
    }
}
