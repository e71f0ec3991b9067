package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.view.View;

/**
 * A Facebook album cell; it has a view type of its own so its cells are recycled apart.
 */
public class FacebookAlbumViewHolder extends AlbumViewHolder {

    public FacebookAlbumViewHolder(View view, boolean isLocal) {
        super(view, isLocal);
    }
}
