/*
 * Shows one page image, fetched with Universal Image Loader into an ImageView that fills the view,
 * and reports each load to a listener. init stores the address, index, count and listener, then
 * calls refresh. refresh sets the layout size, clears any scaling and starts the load.
 * refreshSizeScaled later changes only the scale, measured against the size setPageSize last
 * stored. The loading flag is set before a load starts and cleared on failure, completion or
 * cancellation, so isLoading tells whether a request is still open.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * One page of a book kept online: the page's image, loaded from its address. A page without an
 * address (the padding beside a cover) stays blank.
 */
public class WDWebPageView extends FrameLayout {

    /**
     * Each callback passes this view, so one listener can serve several pages;
     * onImageLoadingComplete gets false both when the page has no address and when the loader
     * returned no bitmap.
     */
    public interface ImageLoadListener {
        void onImageLoadingStarted(WDWebPageView view);

        void onImageLoadingFailed(WDWebPageView view);

        void onImageLoadingComplete(WDWebPageView view, boolean loaded);
    }

    /**
     * Shared by all page views: images are cached in memory and on disk so a repeated address can
     * come from cache, EXIF orientation is applied, and bitmaps decode at 32-bit colour.
     */
    private static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888).build();

    private final ImageView pageImageView;
    private String pageUrl;
    private int pageIndex;
    private int pageCount;
    private int pageWidth;
    private int pageHeight;
    private boolean loading = false;
    private ImageLoadListener listener;

    public WDWebPageView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        pageImageView = new ImageView(context);
        // FIT_XY stretches the image to the view's exact size regardless of its aspect ratio.
        pageImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(pageImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The listener is stored before refresh because refresh reports to it at once when the address
     * is empty.
     */
    public void init(String url, int pageIndex, int pageCount, int width, int height, ImageLoadListener listener) {
        this.pageUrl = url;
        this.pageIndex = pageIndex;
        this.pageCount = pageCount;
        this.listener = listener;
        refresh(width, height);
    }

    /**
     * Sizes the view to the page and loads the page's image again.
     */
    public void refresh(int width, int height) {
        setPageSize(width, height);
        // Any scale left by refreshSizeScaled is dropped, since the new layout size replaces it.
        setScaleX(1f);
        setScaleY(1f);
        if (TextUtils.isEmpty(pageUrl)) {
            // Clearing the drawable keeps a reused view from still showing a previous page's
            // image.
            pageImageView.setImageDrawable(null);
            loading = false;
            if (listener != null) {
                listener.onImageLoadingComplete(this, false);
            }
            return;
        }
        loading = true;
        ImageLoader.getInstance().displayImage(pageUrl, pageImageView, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (listener != null) {
                    listener.onImageLoadingStarted(WDWebPageView.this);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loading = false;
                if (listener != null) {
                    listener.onImageLoadingFailed(WDWebPageView.this);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loading = false;
                if (listener != null) {
                    listener.onImageLoadingComplete(WDWebPageView.this, loadedImage != null);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // Cancellation ends the loading state but sends the listener nothing.
                loading = false;
            }
        });
    }

    /**
     * Shows the page at a new size by scaling the view, without loading it again.
     */
    public void refreshSizeScaled(int width, int height) {
        // Example: laid out at 400x600, a call with 200x300 sets both scales to 0.5 while the
        // layout stays 400x600; before any size is stored, the layout size is set directly.
        if (pageWidth > 0 && pageHeight > 0) {
            setScaleX(width / (float) pageWidth);
            setScaleY(height / (float) pageHeight);
        } else {
            setPageSize(width, height);
        }
    }

    private void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
        // Outside a parent there are no params yet, so new FrameLayout params are made; otherwise
        // the existing params keep their type and only width and height change.
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    public ImageView getPageImageView() {
        return pageImageView;
    }

    public boolean isLoading() {
        return loading;
    }

    public int getIndex() {
        return pageIndex;
    }

    public int getPageCount() {
        return pageCount;
    }
}
