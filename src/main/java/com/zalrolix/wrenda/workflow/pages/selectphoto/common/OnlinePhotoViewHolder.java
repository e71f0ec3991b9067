/*
 * Fits BasePhotoViewHolder to online photos. Each cell loads thumbPath, the smaller image the
 * source serves, rather than path, with thumbnail display options built with false.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;

/**
 * A photo of an online source, drawn from the thumbnail the source serves.
 */
public class OnlinePhotoViewHolder extends BasePhotoViewHolder {

    public OnlinePhotoViewHolder(View view, SelectPhotoMainFragment fragment) {
        super(view, fragment);
    }

    @Override
    protected DisplayImageOptions createDiaplayImageOptions() {
        return PurpleRainApp.getThumbnailDisplayOptions(false);
    }

    @Override
    protected String getDisplayImage(Photo photo) {
        return photo.thumbPath;
    }
}
