/*
 * Fetches remote images into a disk cache folder named upsell_resource under the app's item cache
 * path, keeps decoded bitmaps in a soft-reference map, and loads images for views or callers
 * through Universal Image Loader (UIL). The prefetch path runs downloadAndCacheImage, then
 * doLoadImage, then DownloadImageRunnable on TaskExecutor. That runnable pulls the file, posts
 * back through postInMainQuery, and stores the decoded bitmap in the map. The loadImage overloads
 * all funnel into the six-argument one, which tries the map, then the cached file, then the
 * network URL. Both paths key the map by HashUtils.getStringHash of the original URL, so a
 * prefetched image is found by a later loadImage. The loadImageEnsureComplete variants instead
 * check UIL's own memory cache and report a hit straight to the listener.
 */
package com.zalrolix.wrenda.helper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ResourceHelper
{
    private static String TAG = "ResourceHelper";

    //default options setting
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .considerExifParams(true)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();

    //default options setting
    private final DisplayImageOptions optionsNoneScale = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(R.drawable.ic_error)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Keys are URL hashes. Soft references let the GC drop bitmaps under memory pressure, so every
     * reader must treat a cleared reference as a miss. Entries are written by both the prefetch
     * runnable and the six-argument loadImage.
     */
    private HashMap<String, SoftReference<Bitmap> > m_map_imageBitmaps = new HashMap<String, SoftReference<Bitmap> >();
    /**
     * URLs already passed to doLoadImage, so repeat prefetch requests are ignored. An entry is
     * removed only when a download ends without any file, which lets a failed URL be retried. URLs
     * that succeeded stay listed for the life of the instance.
     */
    private ArrayList<String> downloadingUrls = new ArrayList<String>();

    private static ResourceHelper mInstance = null;
    /**
     * Created lazily on first call and then reused, so the map and the URL list are shared by
     * every caller.
     */
    public static ResourceHelper getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ResourceHelper();
        }
        return mInstance;
    }
    private ResourceHelper()
    {
    }

    /**
     * Returns early, with a log, on a null or empty URL or key. When the hashed cache file already
     * exists it does nothing, so no bitmap is put into the map; loadImage later finds the file on
     * disk instead.
     */
    private void doLoadImage(String url, String key)
    {
        if (url == null || url.length() <= 0)
        {
            AppLogger.e(TAG, "doLoadImage--->imageurl==null!");
            return;
        }

        if (key == null || key.length() <= 0)
        {
            AppLogger.e(TAG, "doLoadImage--->key==null!");
            return;
        }

        String cachePath = generateCachePath(url);
        File file = new File(cachePath);
        if (!file.exists())
        {
            TaskExecutor.execute(new DownloadImageRunnable(key, url));
        }
    }

    /**
     * Carries the map key (the URL hash) and the URL into the download job that doLoadImage
     * queues.
     */
    private class DownloadImageRunnable implements Runnable
    {
        private String url;
        private String key;

        DownloadImageRunnable(String key, String url)
        {
            this.key = key;
            this.url = url;
        }

        @Override
        public void run()
        {
            if (url == null)
            {
                return;
            }
            String cacheDir = getCacheDir();
            String cachePath = generateCachePath(url);
            String targetPath = null;
            File file = new File(cachePath);
            // Checks again because the file may have been written between queuing and running. If
            // it already exists, it goes straight to decoding.
            if (!file.exists())
            {
                File dir = new File(cacheDir);
                if (!dir.exists())
                {
                    // File.createTempFile throws IOException if the directory is missing, so it is
                    // created first.
                    dir.mkdirs();
                }
                // Each attempt downloads into a fresh temp file named source…png in the same
                // folder, so a partial download never appears at the cache path.
                for (int i = 0; i < 3; i++) //尝试下载3次既可
                {
                    File tempFile = null;
                    try
                    {
                        tempFile = File.createTempFile("source", ".png", new File(cacheDir));
                        if (HttpHelper.pull(url, tempFile.getAbsolutePath()))
                        {
                            // A successful rename publishes the file at its hashed name. If the
                            // rename fails, the temp file is decoded for this run only, the cache
                            // path stays absent, and later calls download again.
                            if (tempFile.renameTo(new File(cachePath)))
                            {
                                targetPath = cachePath;
                                break;
                            }
                            else
                            {
                                targetPath = tempFile.getAbsolutePath();
                                break;
                            }
                        }
                        // Reached only when HttpHelper.pull returned false. The temp file is
                        // deleted and the next attempt starts.
                        tempFile.delete();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        if (tempFile != null)
                        {
                            tempFile.delete();
                        }
                    }
                }
            }
            else
            {
                targetPath = cachePath;
            }
            // targetPath is still null only when all three attempts failed and no cached file
            // existed.
            if (targetPath != null)
            {
                final String path = targetPath;
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (path != null)
                        {
                            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.FILE;
                            ImageLoader.getInstance().loadImage(scheme.wrap(path), new ImageSize(1500, 500), new SimpleImageLoadingListener()
                            {
                                @Override
                                public void onLoadingStarted(String imageUri, View view)
                                {
                                }
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                                {
                                }
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                                {
                                    m_map_imageBitmaps.put(key, new SoftReference<Bitmap>(loadedImage));
                                }
                            });
                        }
                    }
                });
            }
            else
            {
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clearing the URL on failure is what allows a later downloadAndCacheImage
                        // call to try it again.
                        downloadingUrls.remove(url);
                    }
                });
            }
        }
    }

    /** 预下载banner广告图片*/
    public void initPicMap(JSONArray bannerUrls) {
        // A null or empty array is only logged. Each element is read as a string; a bad element is
        // logged and skipped, and the loop continues.
        if (bannerUrls != null && bannerUrls.length() > 0)
        {
            for (int i = 0; i < bannerUrls.length(); i++)
            {
                try {
                    downloadAndCacheImage(bannerUrls.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            AppLogger.e(TAG, "initPicMap--->bannerUrls == null!");
        }
    }

    private String getCacheDir()
    {
        // Folder is "<item cache path>/upsell_resource". It is read again on each call, not
        // stored.
        return String.format("%s/%s", PurpleRainApp.getLastInstance().getItemCachePath(), "upsell_resource");
    }

    private String generateCachePath(String url)
    {
        // The same URL always maps to the same file. The .png suffix is fixed whatever the image
        // format, for example "<dir>/<hash of url>.png".
        return getCacheDir() + File.separator + HashUtils.getStringHash(url) + ".png";
    }

    public void downloadAndCacheImage(String url)
    {
        // The URL is recorded even when doLoadImage returns early because the URL is empty or the
        // file is already cached. From then on, repeated calls with it do nothing.
        if (!downloadingUrls.contains(url))
        {
            doLoadImage(url, HashUtils.getStringHash(url));
            downloadingUrls.add(url);
        }
    }

    /**
     * Asks UIL to load the URL with the shared options, which enable its disk cache, so the image
     * is fetched ahead of time. The bitmap is not kept here; success is only logged.
     */
    public void downloadAndCacheImageWithUIL(String imageurl)
    {
        ImageLoader.getInstance().loadImage(imageurl, options, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                AppLogger.d(TAG, "downloadAndCacheImageWithUIL--->Success, url = " + imageUri);
            }
        });
    }

    public interface OnImageLoadedListener
    {
        /**
         * bitmap is null when a load failed and a default image id was given.
         */
        void onLoadingCompleted(String url, View view, Bitmap bitmap);
    }

    public void loadImage(String pic_url, ImageView imageview, OnImageLoadedListener onImageLoadedListener)
    {
        // Target is 750x750 on a poor device, 1500x1500 otherwise. A default id of -1 means no
        // fallback image.
        int w = PurpleRainApp.poorDevice ? 750 : 1500;
        int h = PurpleRainApp.poorDevice ? 750 : 1500;
        loadImage(pic_url, new ImageSize(w, h), imageview, -1, onImageLoadedListener);
    }

    public void loadImage(String pic_url, ImageSize size, OnImageLoadedListener onImageLoadedListener)
    {
        // Uses optionsNoneScale, with no scaling and RGB_565, only for the PHONE_1x2 and PAD_3x4
        // device types. For other types it passes null options, and UIL then uses its configured
        // defaults.
        loadImage(pic_url, size, null, -1, (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2
                || DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) ? optionsNoneScale : null, onImageLoadedListener);
    }

    public void loadImage(String pic_url, ImageSize size, ImageView imageview, int defaultimg_id, OnImageLoadedListener onImageLoadedListener)
    {
        loadImage(pic_url, size, imageview, defaultimg_id, (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2
                || DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) ? optionsNoneScale : null, onImageLoadedListener);
    }

    /**
     * Lookup order is memory map, then the hashed disk file, then the URL itself. The result goes
     * into the map and is applied to the view by hand, because UIL is given a NonViewAware rather
     * than the view.
     */
    public void loadImage(String url, ImageSize size, final ImageView imageview, final int defaultimg_id, DisplayImageOptions options, final OnImageLoadedListener onImageLoadedListener)
    {
        // With an empty URL, only the default image is set, and only when both an id and a view
        // are given. The listener is not called.
        if (url == null || url.length() <= 0)
        {
            if (defaultimg_id != -1 && imageview != null)
            {
                imageview.setImageResource(defaultimg_id);
            }
            AppLogger.e(TAG, "loadBanner--->m_cur_banner_url==null!");
        }
        else
        {
            final String key = HashUtils.getStringHash(url);
            Bitmap bitmap = null;
            try
            {
                SoftReference<Bitmap> reference = m_map_imageBitmaps.get(key);
                // A reference whose bitmap has been collected returns null here, and the code
                // falls through to the disk and network lookup.
                if (reference != null)
                {
                    bitmap = reference.get();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            if(bitmap != null)
            {
                if (imageview != null)
                {
                    imageview.setImageBitmap(bitmap);
                }
                if (onImageLoadedListener != null)
                {
                    // A map hit is reported synchronously with the caller's original URL.
                    onImageLoadedListener.onLoadingCompleted(url, imageview, bitmap);
                }
            }
            else
            {
                //先查找本地缓存文件cache/upsell_resource
                String imgurl = url;
                String cachePath = generateCachePath(url);
                File cachefile = new File(cachePath);
                if (cachefile.exists())
                {
                    // Points UIL at the locally cached download, so no network request is made for
                    // an already cached image.
                    imgurl = ImageDownloader.Scheme.FILE.wrap(cachePath);
                }

                if(size == null)
                    size =  new ImageSize(2960, 2960);
                NonViewAware imageAware = new NonViewAware(size, ViewScaleType.CROP);

                // 通过ImageLoader执行图片的加载和展示
                ImageLoader.getInstance().displayImage(imgurl, imageAware, options, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {
                        PhotobookLogger.log(TAG, "image load start: " + imageUri);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                        // Failure reaches the view and the listener only when a default image id
                        // was given. With -1, the caller gets no callback at all.
                        if(defaultimg_id != -1)
                        {
                            if (imageview != null)
                            {
                                imageview.setImageResource(defaultimg_id);
                            }
                            if (onImageLoadedListener != null)
                            {
                                onImageLoadedListener.onLoadingCompleted(imageUri, imageview, null);
                            }
                        }
                        PhotobookLogger.log(TAG, "image load failed: " + imageUri);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        // The key comes from the original URL, not imageUri, so a load served from
                        // the cached file still fills the same map entry.
                        m_map_imageBitmaps.put(key, new SoftReference<Bitmap>(loadedImage));
                        if (imageview != null)
                        {
                            imageview.setImageBitmap(loadedImage);
                        }
                        if (onImageLoadedListener != null)
                        {
                            onImageLoadedListener.onLoadingCompleted(imageUri, imageview, loadedImage);
                        }
                        PhotobookLogger.log(TAG, "image load complete: " + imageUri);
                    }
                });
            }
        }
    }

    /**
     * Creates the parent folders and an empty destination first. It then copies the whole source
     * through channels, replacing any earlier content because FileOutputStream truncates. Both
     * channels are closed in finally even if the copy throws.
     */
    public void copyFile(String in, String out) throws IOException
    {
        File srcFile = new File(in);
        File destFile = new File(out);
        if (!destFile.getParentFile().exists())
        {
            destFile.getParentFile().mkdirs();
        }
        if (!destFile.exists())
        {
            destFile.createNewFile();
        }

        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        try
        {
            srcChannel = new FileInputStream(srcFile).getChannel();
            dstChannel = new FileOutputStream(destFile).getChannel();
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        }
        finally
        {
            if (srcChannel != null)
            {
                srcChannel.close();
            }
            if (dstChannel != null)
            {
                dstChannel.close();
            }
        }
    }


    /**
     * Cancels any UIL task bound to the view, stops its animation and blanks it before loading. On
     * a UIL memory-cache hit for the key built from the URL and a 512x512 target, it calls only
     * onLoadingComplete, synchronously, and returns. The view itself is never set here, so the
     * listener must display the bitmap.
     */
    public void loadImageEnsureComplete(String url, ImageView imageView, ImageLoadingListener listener)
    {
        if (imageView != null)
        {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
        }

        // Without a view the target is fitted inside 512x512. With a view, its own scale type
        // decides how the size key is derived.
        ViewScaleType scaleType = imageView == null ? ViewScaleType.FIT_INSIDE : ViewScaleType.fromImageView(imageView);
        final ImageSize imageSize = new ImageSize(512, 512);
        NonViewAware imageAware = new NonViewAware(imageSize, scaleType);
        //显示图片之前，先查看是否有缓存，有缓存直接显示
        String memoryCacheKey = MemoryCacheUtils.generateKey(url, ImageSizeUtils.defineTargetSizeForView(imageAware, imageSize));
        // The key must be built from the same target size UIL uses when it caches, or a bitmap
        // already in memory would be missed.
        List<Bitmap> bitmapList = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
        if(bitmapList.size() > 0)
        {
            Bitmap bitmap = bitmapList.get(0);
            if(bitmap != null)
            {
                if(listener != null)
                    listener.onLoadingComplete(url, imageView, bitmap);
                return;
            }
        }

        // Display goes through the shared options, whose builder sets disk caching and EXIF
        // handling.
        ImageLoader.getInstance().displayImage(url, imageAware, options, listener);
    }

    /**
     * Same flow as the two-argument-size variant, but the caller supplies both the target size and
     * the display options used for the cache key and the load.
     */
    public void loadImageEnsureComplete(String url, ImageSize size, DisplayImageOptions options, ImageView imageView, ImageLoadingListener listener)
    {
        if (imageView != null)
        {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
        }

        ViewScaleType scaleType = imageView == null ? ViewScaleType.FIT_INSIDE : ViewScaleType.fromImageView(imageView);
        NonViewAware imageAware = new NonViewAware(size, scaleType);
        //显示图片之前，先查看是否有缓存，有缓存直接显示
        String memoryCacheKey = MemoryCacheUtils.generateKey(url, ImageSizeUtils.defineTargetSizeForView(imageAware, size));
        List<Bitmap> bitmapList = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
        if(bitmapList.size() > 0)
        {
            Bitmap bitmap = bitmapList.get(0);
            if(bitmap != null)
            {
                if(listener != null)
                    listener.onLoadingComplete(url, imageView, bitmap);
                return;
            }
        }

        ImageLoader.getInstance().displayImage(url, imageAware, options, listener);
    }
}
