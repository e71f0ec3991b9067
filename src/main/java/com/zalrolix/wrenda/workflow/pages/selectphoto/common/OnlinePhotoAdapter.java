/*
 * Fills BasePhotoAdapter's two hooks for online photos: each photo is loaded from thumbPath, not
 * its full path, with thumbnail display options built with false.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zalrolix.wrenda.PurpleRainApp;

/**
 * Grid adapter for photos of an online source, drawn from their thumbnails.
 */
public class OnlinePhotoAdapter extends BasePhotoAdapter {

    public OnlinePhotoAdapter(Context context) {
        super(context);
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
