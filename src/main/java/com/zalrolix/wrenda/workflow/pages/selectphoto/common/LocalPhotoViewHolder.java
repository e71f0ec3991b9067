/*
 * Fits BasePhotoViewHolder to device photos. The image loader gets each photo's full path as its
 * source, with thumbnail display options built with true, where the online holders pass false.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;

/**
 * A photo of the device's gallery, drawn from its own file.
 */
public class LocalPhotoViewHolder extends BasePhotoViewHolder {

    public LocalPhotoViewHolder(View view, SelectPhotoMainFragment fragment) {
        super(view, fragment);
    }

    @Override
    protected DisplayImageOptions createDiaplayImageOptions() {
        return PurpleRainApp.getThumbnailDisplayOptions(true);
    }

    @Override
    protected String getDisplayImage(Photo photo) {
        return photo.path;
    }
}
