/*
 * Binds one Photo to a RecyclerView cell: it sizes the thumbnail, starts its load and, once the
 * bitmap arrives, sets the selection border and status icon from the owning fragment. The
 * thumbnail, the status icon and the fragment are held through weak references taken in the
 * constructor. Width and height stay 0 until setupImageSize sets them, and the next bind uses
 * them. loadImageByPath serves a cached bitmap directly and otherwise asks the Universal Image
 * Loader, building separate options for local files. A failed load clears the thumbnail and shuts
 * down the Dropbox thumbnail cacher, and exceptions during binding or loading are logged rather
 * than thrown.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BorderImageView.BORDER_IMAGE_STATUS;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxThumbnailCacher;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * base sample for RecyclerView.ViewHolder
 */
public abstract class BasePhotoViewHolder extends RecyclerView.ViewHolder implements IBinderCustomViewHolder{
    private static final String TAG = "BasePhotoViewHolder";

    protected int width;
    protected int height;

    DisplayImageOptions options;

    /**
     * These weak references do not keep the views or the fragment alive. get() returns null once
     * they have been collected.
     */
    WeakReference<ImageView> mBorderImageView;
    WeakReference<ImageView> mStatusImageView;
    WeakReference<SelectPhotoMainFragment> parentActivity;

    public BasePhotoViewHolder(final View view, SelectPhotoMainFragment fragment) {
        super(view);
        parentActivity = new WeakReference<SelectPhotoMainFragment>(fragment);
        mBorderImageView  = new WeakReference<ImageView>((ImageView)view.findViewById(R.id.photoThumb));
        mStatusImageView = new WeakReference<ImageView>((ImageView)view.findViewById(R.id.select_status));
        // This runs the subclass hook from the superclass constructor, before the subclass's own
        // fields are initialized, so the hook must not depend on them.
        options = createDiaplayImageOptions();
    }

    /**
     * Maps a status to the checkbox icon: blue for PAGE_SELECTED, grey for OTHER_PAGE_SELECTED and
     * a white circle for NONE_SELECTED. NO_CHANGES leaves the icon as it is, and any other value
     * hides it.
     */
    public void setSelection(BorderImageView.BORDER_IMAGE_STATUS status ) {
        if (status == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
            mStatusImageView.get().setImageResource(R.drawable.ic_checkbox_marked_blue);
            mStatusImageView.get().setVisibility(View.VISIBLE);
        } else if (status == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
            mStatusImageView.get().setImageResource(R.drawable.ic_checkbox_marked_grey);
            mStatusImageView.get().setVisibility(View.VISIBLE);
        } else if (status == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
            mStatusImageView.get().setImageResource(R.drawable.ic_checkbox_circle_white);
            mStatusImageView.get().setVisibility(View.VISIBLE);
        } else if (status == BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES) {
            // keep the current status icon
        } else {
            mStatusImageView.get().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void BinderCustomViewHolder(Object itemDataObj){
        // A null item leaves the cell exactly as it was.
        if (itemDataObj == null) {
            return;
        }
        try {
            // The thumbnail is resized only when its laid-out size differs from the target. Before
            // the first layout getWidth and getHeight return 0, so any nonzero target size
            // triggers a resize.
            if(mBorderImageView.get().getWidth() !=width || mBorderImageView.get().getHeight() != height) {
                AppLogger.debug(TAG,"BinderCustomViewHolder setLayoutParams: width:"+width+" hieght"+height+" previousWidth:"+ mBorderImageView.get().getWidth()+" previousHeight:"+mBorderImageView.get().getHeight());
                mBorderImageView.get().setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            }
            // onLoadingComplete reads this tag back to drop results for an item this holder no
            // longer shows.
            mBorderImageView.get().setTag(itemDataObj);
            BorderImageView bImgView = (BorderImageView)mBorderImageView.get();
            bImgView.reset();

            bImgView.setBackgroundResource(R.color.clr_white_smoke_select_photo);
            // The status icon stays hidden until a load completes and the fragment's status for
            // the item is known.
            mStatusImageView.get().setVisibility(View.INVISIBLE);

            if((getDisplayImage((Photo) itemDataObj) != null) && getDisplayImage((Photo) itemDataObj).startsWith("dropboxthumbnail:"))
            {
                DropboxThumbnailCacher.sharedController().RemoveTask(getDisplayImage((Photo) itemDataObj));
            }
            SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ((ImageView) view).setImageBitmap(null);
                    mStatusImageView.get().setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Evicts memory-cache entries for the failed URI. An empty or null URI, as
                    // reported by loadImageByPath for a null path, skips the eviction.
                    if(!TextUtils.isEmpty(imageUri)){
                        MemoryCacheUtils.removeFromCache(imageUri,ImageLoader.getInstance().getMemoryCache());
                    }
                    PhotobookLogger.log(TAG,imageUri+":onLoadingFailed so shutdown DropboxThumbnailCacher");
                    ImageView bImgView=(ImageView) view;
                    if(bImgView!=null){
                        bImgView.setImageBitmap(null);
                    }
                    // Any failed load, including one for a null path, shuts down the shared
                    // Dropbox thumbnail cacher.
                    DropboxThumbnailCacher.sharedController().ShutDown();
                    // The display task bound to the view is cancelled next, so the loader no
                    // longer delivers to this thumbnail.
                    ImageViewAware imageViewAware=new ImageViewAware(bImgView);
                    ImageLoader.getInstance().cancelDisplayTask(imageViewAware);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if(view == null){
                        return;
                    }
                    Photo entry = (Photo) view.getTag();

                    if (entry == null || imageUri == null || loadedImage == null) {
                        return;
                    }

                    // A completion for a URI other than the current item's display image, compared
                    // ignoring case, is a stale result for a recycled holder and is ignored.
                    if (!imageUri.equalsIgnoreCase(getDisplayImage(entry))) {
                        AppLogger.debug("PhotoAdapter","need not show!");
                        return;
                    }

                    entry.isSquare = ((loadedImage.getWidth() == loadedImage.getHeight()));

                    // A width or height of 1 or less is taken from the bitmap. Otherwise a
                    // near-inverse ratio swaps them: a stored 3000x2000 (1.5) with a 200x300
                    // bitmap (inverse 300/200 = 1.5) differs by 0 < 0.05, so it becomes 2000x3000.
                    if(entry.width < 1.5 || entry.height < 1.5){
                        entry.width = loadedImage.getWidth();
                        entry.height = loadedImage.getHeight();
                    }else if(Math.abs(((float) entry.width)/entry.height - 1f/(((float) loadedImage.getWidth()) / loadedImage.getHeight())) < 0.05f){
                        int temp = entry.width;
                        entry.width = entry.height;
                        entry.height = temp;
                    }

                    BorderImageView bImgView = ((BorderImageView)view);

                    // Every completed load makes the cell selectable. This holder has no switch
                    // for turning selection off.
                    bImgView.setCanSelected(true);
                    // The fragment may be gone when the load completes, and this call sits
                    // outside the bind's try block, so a cleared reference ends the callback.
                    SelectPhotoMainFragment fragment = parentActivity.get();
                    if (fragment == null) {
                        return;
                    }
                    BORDER_IMAGE_STATUS status = fragment.isSelectedPhoto(entry);
                    // One status drives both the border drawn on the thumbnail and the checkbox
                    // icon.
                    bImgView.setSelection(status,false,width);
                    setSelection(status);
                    // For a photo from either Dropbox source that is selected on this page, its
                    // low-resolution path is also loaded with the same options and no listener.
                    if(((entry.from == Source.Dropbox)||(entry.from == Source.DropboxListAll))
                            &&(BORDER_IMAGE_STATUS.PAGE_SELECTED == status))
                    {
                        cacheLowResImage(options, entry.lowResPath,null);
                    }
                }
            };

            // load thumbnail
            loadImageByPath(options, getDisplayImage((Photo) itemDataObj), mBorderImageView.get(), imageLoadingListener);
        }catch (Exception ex){
            PhotobookLogger.log(TAG,ex.toString());
        }
    }

    /**
     * Only stores the size and does not rebind, so the new size applies from the next bind.
     */
    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected void loadImageByPath(DisplayImageOptions displayOptions, final String path, final ImageView view, ImageLoadingListener listener) {
        try {
            // A null path is reported as a failure with a null reason. In a bind, this runs
            // onLoadingFailed and so shuts down the Dropbox cacher.
            if (path == null) {
                AppLogger.error(TAG,"loadImageByPath: path == null");
                if (listener != null) {
                    listener.onLoadingFailed(path, view, null);
                }
                return;
            }
            // Cancels any earlier load bound to this view, so a recycled holder does not receive a
            // previous item's bitmap.
            ImageLoader.getInstance().cancelDisplayTask(view);
            view.clearAnimation();
            view.setImageDrawable(null);

            ImageViewAware imageAware = new ImageViewAware(view);
            ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware,
                    new ImageSize(width, height));
            String memoryCacheKey = MemoryCacheUtils.generateKey(path, targetSize);
            List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
            AppLogger.debug(TAG,"loadImageByPath with width:"+width+" height:"+height+"bitmaps:"+bitmaps.size());
            // On a hit, no load starts and onLoadingStarted is skipped, and onLoadingComplete
            // shows the status icon again. A null entry found under the key is evicted, and the
            // normal load follows.
            if (bitmaps.size() > 0) {
                Bitmap bmp = bitmaps.get(0);
                if (bmp != null) {
                    view.setImageBitmap(bmp);
                    if (listener != null) {
                        listener.onLoadingComplete(path, view, bmp);
                    }
                    return;
                }else {
                    MemoryCacheUtils.removeFromCache(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
                }
            }
            DisplayImageOptions options = null;
            // For local file URIs, memory caching, reset-before-load and scale type are copied
            // from displayOptions. EXIF orientation is applied, bitmaps decode as RGB_565, and
            // images fade in over 100 ms.
            boolean isFile = ImageDownloader.Scheme.ofUri(path) == ImageDownloader.Scheme.FILE;
            if(isFile) {
                // local files are not cached on disk
                options = new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(displayOptions.isResetViewBeforeLoading())
                        .showImageForEmptyUri(R.drawable.ic_empty)
                        .showImageOnFail(R.drawable.ic_error)
                        .cacheInMemory(displayOptions.isCacheInMemory())
                        .cacheOnDisk(false)
                        .postProcessor(null)
                        .considerExifParams(true)
                        .imageScaleType(displayOptions.getImageScaleType())
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(100)).build();
            }
            // Any other scheme uses displayOptions unchanged.
            ImageLoader.getInstance().displayImage(path, imageAware, isFile?options:displayOptions, targetSize, listener, null);
        }catch (Exception ex){
            // An exception while loading also shuts down the Dropbox cacher and is then logged
            // rather than thrown.
            DropboxThumbnailCacher.sharedController().ShutDown();
            PhotobookLogger.log(TAG,ex.toString());
        }
    }

    protected void cacheLowResImage(DisplayImageOptions displayOptions, String path, ImageLoadingListener listener) {
        // Loads into the loader's caches with no target view. The listener may be null, as it is
        // for the low-resolution preload.
        ImageLoader.getInstance().loadImage(path, displayOptions, listener);
    }
    protected abstract DisplayImageOptions createDiaplayImageOptions();
    /**
     * Must return the same URI for a Photo on each call, because the bind and the completion check
     * compare these values ignoring case.
     */
    protected abstract String getDisplayImage(Photo photo);
}
