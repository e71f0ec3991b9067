/*
 * Shows one photo-book page as a FrameLayout holding one ImageTouchView per photo slot, kept in
 * photoViews under the slot's image path. refreshPhotoSlot creates or moves a slot's view and then
 * does one of three things: it loads the selected photo through Universal Image Loader
 * (loadPhotoImage), it animates an already-prepared view into its new frame, or it shows an
 * add-photo icon for an empty slot. When a bitmap arrives, resetImageTouchView either hands it
 * straight to loadFaceOnImageTouchView or first waits for a face-detection broadcast through a
 * receiver kept in faceDetectionReceivers. Progress and failures go to the optional
 * pageLoadingListener, and getSlotEditHelper builds the crop/edit helper for a slot from its
 * frame, bleeding, bitmap and saved edit info.
 */
package com.zalrolix.wrenda.view;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimationUtil;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PageTemplateMatcher.MatchResult;
import com.zalrolix.wrenda.mode.PageTemplateMatcher.SlotRelation;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CoverModeHandler;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import java.util.HashMap;
import java.util.Iterator;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTappedListener {
    protected static final String TAG = WDPageView.class.getSimpleName();
    protected static float scale;
    protected RectF pageBounds;
    protected PhotoBook book;
    protected WDPage page;
    /**
     * Optional observer of per-slot loading; every call site checks it for null first, and an
     * empty slot reports completion at once only when it is set.
     */
    protected ImageLoadListener pageLoadingListener;
    // Store the id and imageView here so that we can retrieve and update it easier.
    // Notes: imageView can be ImageView or ImageTouchView,
    // refer to: refreshPhotoSlot()
    protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
    /**
     * Page size in pixels, used only to compute each slot's bleeding through
     * page.generateBleeding.
     */
    protected int pageWidth;
    protected int pageHeight;
    /**
     * Set to false once a slot with a photo is refreshed; an empty slot on a Page, CoverFront or
     * CoverRear sets it back to true.
     */
    protected boolean dirty = true;
    /**
     * When true, refreshWarningBtn runs after each image update (load, animation step or plain
     * refresh).
     */
    protected boolean needsWarningRefresh = false;
    /**
     * Use this var to control if we need to show the icon when the photo slot is empty
     */
    protected boolean showAdd = true;
    /**
     * When set, empty slots use the gray add-photo icon whatever the page background is.
     */
    protected boolean deleteEnabled = false;
    /**
     * Together with isMultiPhotoSlot(), paints empty or loading slots with getGrayBg() instead of
     * the default background.
     */
    protected boolean grayPhotoSlotBg = false;
    /**
     * Chooses the selected photo's thumbnail instead of its preview as the load source.
     */
    protected boolean useThumbnail = false;
    /**
     * The first ImageTouchView refreshed becomes active and keeps that role; refreshPhotoSlot sets
     * this view as the image-change listener.
     */
    protected ImageTouchView activeImageView = null;
    /**
     * At most one pending face-detection receiver per slot image path; putFaceDetectionReceiver
     * unregisters any receiver it replaces.
     */
    private HashMap<String, BroadcastReceiver> faceDetectionReceivers = new HashMap<String, BroadcastReceiver>();

    /**
     * Value key made of a slot key string, a size, a tag and an index.
     */
    private static class SlotKey {
        String key = null;
        SizeF size = new SizeF(0, 0);
        private String tag;
        private int index;

        public SlotKey(String key, SizeF size, String tag, int index) {
            this.key = key;
            this.size = size;
            this.tag = tag;
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (!(o instanceof SlotKey))
                return false;
            SlotKey slotKey = (SlotKey) o;
            if (slotKey.size == null)
                return false;
            if (this.size == null)
                return false;
            return slotKey.key.equals(this.key)
                    && slotKey.size.width == this.size.width
                    && slotKey.size.height == this.size.height
                    && TextUtils.equals(slotKey.tag, this.tag)
                    && slotKey.index == index;
        }
    }

    /**
     * Brings one slot's view up to date. isNeedRemoveView stops any view from being created or
     * moved. waitForLoad animates an already-prepared view from its old frame to the new one.
     * applyRelations starts the view at the frame of a related slot in tmpPageLayout.
     */
    protected void refreshPhotoSlot(final PhotoSlot photoSlot, boolean waitForLoad, final MatchResult matchResult,
                                    final boolean applyRelations, final LayoutTemplate tmpPageLayout, boolean isNeedRemoveView) {
        FrameLayout.LayoutParams frameLayoutParams = getLayoutParamsBySlot(photoSlot);

        // Every relation whose toSlot matches this slot replaces the frame with that of its
        // fromSlot in tmpPageLayout, and there is no break, so the last match wins.
        if (applyRelations) {
            if (matchResult != null && matchResult.getSlotRelation() != null) {
                Iterator<SlotRelation> iterator = matchResult.getSlotRelation().iterator();
                while (iterator.hasNext()) {
                    SlotRelation slotRelationItem = iterator.next();
                    if (photoSlot.imagePath.equalsIgnoreCase(slotRelationItem.toSlot.imagePath)) {
                        frameLayoutParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(slotRelationItem.fromSlot.imagePath, tmpPageLayout));
                    }
                }
            }
        }

        FrameLayout.LayoutParams previousLayoutParams = null;
        ImageView iv;
		/********************************************
		 * add or location change
		 ********************************************/
        iv = photoViews.get(photoSlot.imagePath);
        if (!isNeedRemoveView) {
            // Views created here are always ImageTouchView and are tagged with the slot path so
            // they can be found again.
            if (iv == null) {

                iv = new ImageTouchView(getContext());

                addView(iv, frameLayoutParams);
                photoViews.put(photoSlot.imagePath, iv);
                iv.setTag(photoSlot.imagePath);
                ((ImageTouchView) iv).setWDPage(page);

                // Cover pages get a cover-mode handler bound to the page and to the first
                // ImageTouchView.
                if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                    ((ImageTouchView) iv).setChangeCoverModeListener(new CoverModeHandler(page, getFirstImageTouchView()));
                }
            } else {
                // The old frame is kept as the starting point of the move animation below.
                previousLayoutParams = (FrameLayout.LayoutParams) iv.getLayoutParams();
                updateViewLayout(iv, frameLayoutParams);
            }
        }

        // Reached with null only when isNeedRemoveView is set and the slot never had a view.
        if (iv == null) {
            return;
        }

        // change visibility to show older added/updated imageviews
        if (applyRelations) {
            iv.setVisibility(VISIBLE);
        }
        // Views refreshed later are drawn above those refreshed earlier.
        iv.bringToFront();

        refreshDeleteImage(photoSlot, applyRelations, matchResult, tmpPageLayout);
        addWarningBtn(iv, photoSlot);

        if (!(iv instanceof ImageTouchView)) {
            AppLogger.error(TAG, "refreshPhotoSlot--->imageView is not ImageTouchView");
            return;
        }
        final ImageTouchView imageView = (ImageTouchView) iv;

        if (activeImageView == null) {
            activeImageView = imageView;
        }

        activeImageView.setImageChangeListener(this);
        final WDPhoto photo = this.page.getPhoto(photoSlot.imagePath);
        // A slot with a selected photo is loaded or re-fitted; any other slot goes to the
        // empty-slot branch at the end.
        if (photo != null && photo.getSelectedPhoto() != null) {

            updatePhotoSlotBackgroundColor(imageView); // maybe not refreshed
            dirty = false;
            imageView.setPhotoSlot(photoSlot);
            // No mask helper means no bitmap has been prepared for this view yet, so the photo
            // must be loaded.
            if (imageView.getMaskHelper() == null) {
                imageView.setTag(photoSlot.imagePath);

                final String imageSource = useThumbnail ? photo.getSelectedPhoto().getThumbnail() : photo.getSelectedPhoto().getPreview();
                imageView.setPhoto(photo);
                imageView.enableGesture(true);
                imageView.setOnImageTappedListener(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // NonViewAware loads into a size that is not bound to the view, so the image only
                // appears when the listener callbacks show it.
                final NonViewAware imageViewInfo = new NonViewAware(getProperImageSize(),
                        ViewScaleType.fromImageView(imageView));
                // A FILE-scheme source counts as local; that picks memoryOptions over
                // diskCacheOptions and turns off the fallback-uri retry.
                loadPhotoImage(photoSlot, frameLayoutParams, imageView, photo, imageViewInfo, imageSource, ImageDownloader.Scheme.FILE == ImageDownloader.Scheme
                        .ofUri(imageSource));
            } else {
                if (waitForLoad) {
                    final FrameLayout.LayoutParams originalLayoutParams = previousLayoutParams != null ? previousLayoutParams
                            : (android.widget.FrameLayout.LayoutParams) iv.getLayoutParams();
                    final FrameLayout.LayoutParams newLayoutParams = frameLayoutParams;
                    // Worked example: old frame 100x100 at (10,20) and new frame 200x150 at
                    // (30,20) give offset (20,0) and scale (2.0,1.5).
                    float offsetX = frameLayoutParams.leftMargin - originalLayoutParams.leftMargin;
                    float offsetY = frameLayoutParams.topMargin - originalLayoutParams.topMargin;
                    float scaleX = frameLayoutParams.width / (float) originalLayoutParams.width;
                    float scaleY = frameLayoutParams.height / (float) originalLayoutParams.height;
                    // The view moves from its old frame and takes the new one when the move ends.
                    updateViewLayout(iv, originalLayoutParams);
                    ViewAnimationUtil.getInstance().threadAnimation(iv, offsetX, offsetY, scaleX, scaleY, new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        // On each repeat the current helper is re-fitted to the view's present
                        // size and the saved edit info, and the warning and delete buttons are
                        // refreshed.
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            WDPageEditHelper tmpHelper = imageView.getMaskHelper();
                            if (tmpHelper == null) {
                                return;
                            }
                            FrameLayout.LayoutParams parmas = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                            WDPhoto photo = imageView.getPhoto();
                            tmpHelper.setViewSize(new SizeF(parmas.width, parmas.height));
                            tmpHelper.setBleeding(page.generateBleeding(photoSlot.imagePath, new SizeF(
                                    pageWidth, pageHeight)));
                            tmpHelper.setFrameSize(new SizeF(parmas.width, parmas.height));
                            // Fit init runs both before and after the meta is applied, so the meta
                            // is read and then clamped against the same fit.
                            updatePhotoEditHelperFitInit(photoSlot, photo, tmpHelper);
                            // 是否使用人脸信息
                            if (photo.isUseFaceInfo()) {
                                tmpHelper.setRelativeMeta(photo.getEditInfo());
                            } else {
                                // 根据photoEditInfo信息设置EditInfo
                                tmpHelper.doSetRelativeMeta(photo.getEditInfo(), false, false);
                            }
                            updatePhotoEditHelperFitInit(photoSlot, photo, tmpHelper);

                            imageView.setInitialMaskHelper(tmpHelper);

                            if (needsWarningRefresh) {// 照片大小不够时，需要判断是否显示Warning按钮
                                refreshWarningBtn(photoSlot);
                            }
                            refreshDeleteImage(photoSlot, applyRelations, matchResult, tmpPageLayout);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The final frame is applied first, so the fresh helper below is sized
                            // from the new layout params.
                            updateViewLayout(imageView, newLayoutParams);

                            WDPageEditHelper tmpHelper = imageView.getMaskHelper();
                            if (tmpHelper == null) {
                                return;
                            }
                            // A fresh helper starts from a reset crop (null meta) on the same
                            // bitmap; the saved flips, rotation and filter are then replayed on
                            // it.
                            WDPageEditHelper bakHelper = new WDPageEditHelper();
                            FrameLayout.LayoutParams parmas = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                            WDPhoto photo = imageView.getPhoto();
                            bakHelper.setWDPage(page);
                            bakHelper.setViewSize(new SizeF(parmas.width, parmas.height));
                            bakHelper.setBleeding(page.generateBleeding(photoSlot.imagePath, new SizeF(
                                    pageWidth, pageHeight)));
                            bakHelper.setFrameSize(new SizeF(parmas.width, parmas.height));
                            bakHelper.setBitmap(tmpHelper.getBitmap());
                            bakHelper.setUrl(photo.getSelectedPhoto().getPreview());
                            bakHelper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto()
                                    .getImageHeight()));
                            updatePhotoEditHelperFitInit(photoSlot, photo, bakHelper);
                            // 是否使用人脸信息
                            if (photo.isUseFaceInfo()) {
                                bakHelper.setRelativeMeta(null);
                            } else {
                                bakHelper.doSetRelativeMeta(null, false, false);
                            }

                            updatePhotoEditHelperFitInit(photoSlot, photo, bakHelper);
                            PhotoEditHelperBase.ImageMeta meta = photo.getEditInfo();
                            if (meta != null) {
                                // Both saved flips are replayed, horizontal first.
                                if (meta.flippedHorizontal) {
                                    bakHelper.flipBitmapH();
                                }
                                if (meta.flippedVertical) {
                                    bakHelper.flipBitmapV();
                                }
                                bakHelper.rotate(meta.rotate);
                                bakHelper.filterEffect(meta.filterEffect);
                                // Limits the crop so no blank area shows; the result then becomes
                                // the photo's stored edit info.
                                bakHelper.applyNoBlankLimit();
                                photo.setEditInfo(bakHelper.getRelativeMeta());
                            }
                            // The view animates from its current helper to the rebuilt one.
                            imageView.animationToMaskHelper(bakHelper, null);
                        }
                    });
                } else {
                    // Without waitForLoad the prepared view is refreshed in place with no
                    // animation.
                    refreshImageTouchView(imageView, false);
                    if (needsWarningRefresh) {
                        refreshWarningBtn(photoSlot);
                    }
                    refreshDeleteImage(photoSlot, applyRelations, matchResult, tmpPageLayout);
                }
            }
        } else {
            // empty slot: show the add-photo icon on pages and covers
            dirty = false;
            // Only Page, CoverFront and CoverRear get an icon or background; other page types just
            // get the layout and gesture setup below.
            if (page.getPageType() == WDPage.PageType.Page || page.getPageType() == WDPage.PageType.CoverFront
                    || page.getPageType() == WDPage.PageType.CoverRear) {
                dirty = true;
                if (showAdd) {
                    BitmapDrawable addDrawable;
                    // Icon choice: gray when delete is enabled; the dark icon on a light
                    // background unless the gray multi-slot background applies; otherwise white.
                    if (deleteEnabled) {
                        addDrawable = (BitmapDrawable) getContext().getResources()
                                .getDrawable(R.drawable.ic_action_add_photo_gray);
                    } else if (page.isBgLight() && (!grayPhotoSlotBg || !isMultiPhotoSlot())) {
                        addDrawable = (BitmapDrawable) getContext().getResources()
                                .getDrawable(R.drawable.ic_action_add_photo);
                    } else {
                        addDrawable = (BitmapDrawable) getContext().getResources()
                                .getDrawable(R.drawable.ic_action_add_photo_white);
                    }
                    // Icon width is half the slot height, capped at the icon's own width; height
                    // keeps its aspect. With an icon 96x64: height 300 gives 96x64, height 120
                    // gives 60x40 (integer division).
                    Rect rect = new Rect();
                    rect.right = frameLayoutParams.height / 2;
                    rect.right = rect.right > addDrawable.getIntrinsicWidth() ? addDrawable.getIntrinsicWidth() : rect.right;
                    rect.bottom = rect.right * addDrawable.getIntrinsicHeight() / addDrawable.getIntrinsicWidth();
                    addDrawable.setBounds(rect);
                    imageView.setImageDrawable(addDrawable);
                    if (grayPhotoSlotBg && isMultiPhotoSlot()) {
                        imageView.setBackgroundColor(getGrayBg());
                    } else {
                        updatePhotoSlotBackgroundColor(imageView);
                    }
                } else {
                    imageView.setImageDrawable(null);
                    if (grayPhotoSlotBg && isMultiPhotoSlot()) {
                        imageView.setBackgroundColor(getGrayBg());
                    } else {
                        updatePhotoSlotBackgroundColor(imageView);
                    }
                }
            }
            imageView.setLayoutParams(frameLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.enableGesture(true);
            imageView.setOnImageTappedListener(this);
            // An empty slot has nothing to load, so it reports completion at once.
            if (pageLoadingListener != null) {
                onPhotoLoadComplete(photoSlot.imagePath);
            }
        }
    }

    /**
     * Loads the photo into the slot's view; when a remote load fails, retries with
     * the photo's fallback uri.
     */
    private void loadPhotoImage(final PhotoSlot photoSlot, final FrameLayout.LayoutParams frameLayoutParams, final ImageTouchView imageView,
                                final WDPhoto photo, final NonViewAware imageViewInfo, final String imageSource, final boolean isLocalFile) {
        // Local files use memoryOptions and other sources use diskCacheOptions; every result goes
        // to pageLoadingListener and onPhotoLoadComplete.
        ImageLoader.getInstance().displayImage(imageSource, imageViewInfo, isLocalFile ? memoryOptions : diskCacheOptions,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if (pageLoadingListener != null) {
                            pageLoadingListener.onImageLoadingStarted(WDPageView.this, photoSlot);
                        }
                        super.onLoadingStarted(imageUri, view);
                        // The loading icon is shown only while the view is not in MATRIX mode,
                        // which resetImageTouchView sets once a bitmap is shown, so a displayed
                        // photo is not covered by it.
                        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
                            Drawable backgroundDrawable = getResources().getDrawable(
                                    R.drawable.ic_action_load_photo_green);
                            Rect rect = new Rect();
                            rect.right = frameLayoutParams.height / 2;
                            rect.right = rect.right > backgroundDrawable.getIntrinsicWidth() ? backgroundDrawable
                                    .getIntrinsicWidth() : rect.right;
                            rect.bottom = rect.right * backgroundDrawable.getIntrinsicHeight()
                                    / backgroundDrawable.getIntrinsicWidth();
                            backgroundDrawable.setBounds(rect);
                            imageView.setImageDrawable(backgroundDrawable);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // check fallback file
                        if (!isLocalFile && failReason != null && failReason.getType() != FailReason.FailType.NETWORK_DENIED
                                && failReason.getType() != FailReason.FailType.DECODING_ERROR
                                && failReason.getType() != FailReason.FailType.OUT_OF_MEMORY) {
                            if (!TextUtils.isEmpty(photo.getSelectedPhoto().getUriFallBack())
                                    && !imageUri.equalsIgnoreCase(photo.getSelectedPhoto().getUriFallBack())) {
                                loadPhotoImage(photoSlot, frameLayoutParams, imageView, photo, imageViewInfo, photo
                                        .getSelectedPhoto().getUriFallBack(), isLocalFile);
                                // A retried load does not report failure; only the final attempt
                                // does.
                                return;
                            }
                        }
                        if (pageLoadingListener != null) {
                            pageLoadingListener.onImageLoadingFailed(WDPageView.this, photoSlot);
                        }

                        onPhotoLoadComplete(photoSlot.imagePath);
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(final String imageUri, View view, final Bitmap bitmap) {
                        // The result is handled through PurpleRainApp.postInMainQuery before the
                        // view is touched.
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {

                            @Override
                            public void run() {
                                // An empty uri or a null bitmap is reported as a loading failure.
                                if (!TextUtils.isEmpty(imageUri) && bitmap != null) {
                                    resetImageTouchView(imageView, bitmap);
                                    if (needsWarningRefresh) {
                                        refreshWarningBtn(photoSlot);
                                    }
                                    if (pageLoadingListener != null) {
                                        pageLoadingListener.onImageLoadingComplete(bitmap, WDPageView.this,
                                                photoSlot);
                                    }

                                    onPhotoLoadComplete(photoSlot.imagePath);
                                } else if (pageLoadingListener != null) {
                                    pageLoadingListener.onImageLoadingFailed(WDPageView.this, photoSlot);
                                }
                            }
                        });
                    }
                });

    }

    /**
     * Default slot background; the method is protected, so other classes may replace it.
     */
    protected void updatePhotoSlotBackgroundColor(ImageTouchView imageTouchView) {
        imageTouchView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Stores the receiver for a slot and unregisters the one it replaces, then returns the new
     * receiver so the caller can register it inline.
     */
    private BroadcastReceiver putFaceDetectionReceiver(String slotName, BroadcastReceiver receiver) {
        BroadcastReceiver previous = faceDetectionReceivers.put(slotName, receiver);
        if (previous != null) {
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(previous);
        }
        return receiver;
    }

    /**
     * Inner pages and covers use different gray resources.
     */
    protected int getGrayBg() {
        if (page.isInnerPage()) {
            return getResources().getColor(R.color.page_gray_bg);
        } else {
            return getResources().getColor(R.color.cover_gray_bg);
        }
    }

    /**
     * 根据PhotoSlot 和ImageView获取WDPageEditHelper
     *
     * @param bitmap    Photo 对应的图片内容
     */
    protected WDPageEditHelper getSlotEditHelper(final PhotoSlot photoSlot, final ImageTouchView imageView, final Bitmap bitmap) {

        // Returns null when the slot, its photo, the view, the bitmap or the frame is missing.
        // Face data from the cart item is still copied onto the photo, and the bitmap onto a
        // non-null view, before the final null check.
        if (photoSlot == null) {
            AppLogger.error(TAG, "getSlotEditHelper: photoSlot == null");
            return null;
        }

        FrameLayout.LayoutParams frameLayoutParams = getLayoutParamsBySlot(photoSlot);
        WDPhoto photo = this.page.getPhoto(photoSlot.imagePath);
        if (photo == null) {
            return null;
        }
        CartItem cartItem = book.getItemByPhotoId(photo.getItemID());
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (cartItem != null) {
            photo.setmEyeCenter(new PointF((float) cartItem.eyeCenterX, (float) cartItem.eyeCenterY));
            photo.setFaces(cartItem.faces);
            photo.setTotalFace(cartItem.totalFace);
        }
        if (imageView == null || photoSlot == null || bitmap == null || frameLayoutParams == null || photo == null) {
            return null;
        }
        WDPageEditHelper helper = new WDPageEditHelper();
        helper.setWDPage(page);
        helper.setViewSize(new SizeF(frameLayoutParams.width, frameLayoutParams.height));
        helper.setBleeding(page.generateBleeding(photoSlot.imagePath, new SizeF(pageWidth, pageHeight)));
        helper.setFrameSize(new SizeF(frameLayoutParams.width, frameLayoutParams.height));
        // The bitmap object records the decoded bitmap's size; setBitmapOrgSize below records the
        // photo's original size.
        helper.setBitmap(new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto() == null ? "" : photo.getSelectedPhoto().getItemID(), bitmap.getWidth(), bitmap.getHeight()));
        helper.setUrl(photo.getSelectedPhoto().getPreview());
        helper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto()
                .getImageHeight()));
        updatePhotoEditHelperFitInit(photoSlot, photo, helper);
        helper.setRelativeMeta(photo.getEditInfo());
        updatePhotoEditHelperFitInit(photoSlot, photo, helper);

        helper.applyNoBlankLimit();// 使moveCenter 有效，加载时会调用此函数，需要判断photo.getdit值，是否需要改变

        // The photo's edit info is written back only when clamping changed the meta.
        if (!helper.isMetaFullEqual(helper.getRelativeMeta(), photo.getEditInfo())) {
            photo.setEditInfo(helper.getRelativeMeta());
        }
        return helper;
    }

    /**
     * Puts the view in MATRIX mode, then chooses a path by face-detection state. With detection
     * off or no cart item it loads at once. If faces are unknown and detection is pending, it
     * waits for a broadcast. If faces are known, it re-runs detection when the page asks for it
     * and then loads.
     */
    protected void resetImageTouchView(final ImageTouchView imageView, final Bitmap bitmap) {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        final PhotoSlot photoSlot = imageView.getPhotoSlot();
        final FrameLayout.LayoutParams frameLayoutParams = getLayoutParamsBySlot(photoSlot);
        final WDPhoto photo = this.page.getPhoto(photoSlot.imagePath);
        if (photo != null) {
            final CartItem cartItem = this.book.getItemByItemID(photo.getItemID());
            if (!WDChangeLayoutActivity.useFaceDetection || cartItem == null) {
                AppLogger.debug("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.imagePath +
                        ", OK! itemId = " + (cartItem != null ? cartItem.getItemID() : null) + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                loadFaceOnImageTouchView(photo, imageView, bitmap, photoSlot, frameLayoutParams);
            } else if (cartItem.getTotalFace() == null && FaceDetectionManager.getsInstance().isWaitForDetect(cartItem.getItemID())) {
                AppLogger.debug("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.imagePath +
                        ", not ready! itemId = " + cartItem.getItemID() + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                // The receiver is registered for the face-detection-finished action and is stored
                // per slot, so a later refresh of the slot replaces and unregisters it.
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(
                        putFaceDetectionReceiver(photoSlot.imagePath, new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {
                                String itemId = intent.getStringExtra("item_id");
                                AppLogger.debug("resetImageTouchView，face_detect",  "face detection freq--->slot = " + photoSlot.imagePath +
                                        ", is ready! item_id = " + itemId + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                                // Broadcasts for other items are ignored, and the receiver stays
                                // registered until its own item_id arrives or the slot registers a
                                // new one.
                                if (TextUtils.isEmpty(itemId) || !itemId.equals(cartItem.getItemID())) {
                                    return;
                                }

                                // The receiver unregisters itself and clears the map entry only if
                                // the map still points to it, so a newer receiver for the same
                                // slot stays.
                                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance())
                                        .unregisterReceiver(this);
                                if (faceDetectionReceivers.get(photoSlot.imagePath) == this) {
                                    faceDetectionReceivers.remove(photoSlot.imagePath);
                                }
                                // 调用人脸识别
                                page.forceEditInfoDoFaceDetection(
                                        photoSlot.imagePath,
                                        photo,
                                        new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo
                                                .getSelectedPhoto().getImageHeight()), true);

                                loadFaceOnImageTouchView(photo, imageView, bitmap, photoSlot, frameLayoutParams);
                            }
                        }), new IntentFilter("com.zalrolix.fpin.face_detection_finished"));
            } else if (cartItem.getTotalFace() != null) {
                // Known faces are re-applied only when the page reports that this slot's edit info
                // needs detection again.
                if (this.page.checkNeedDoFaceDetectAgain(photoSlot.imagePath, photo, 
                        new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()))) {
                    this.page.forceEditInfoDoFaceDetection(photoSlot.imagePath, photo, 
                            new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()), true);
                }
                loadFaceOnImageTouchView(photo, imageView, bitmap, photoSlot, frameLayoutParams);
            } else {
                loadFaceOnImageTouchView(photo, imageView, bitmap, photoSlot, frameLayoutParams);
            }
        }
    }

    /**
     * Shows the bitmap, then hands its decoded size and the slot frame on for the face-aware
     * update of the view.
     */
    protected void loadFaceOnImageTouchView(WDPhoto photo, ImageTouchView imageView, Bitmap bitmap, PhotoSlot photoSlot, FrameLayout.LayoutParams frameLayoutParams) {
        imageView.setImageBitmap(bitmap);
        // Perform update
        doUpdateImageViewCheckingFaceDetection(imageView, photoSlot, new PhotoEditHelperBase.BitmapObject(photo.getItemID(), bitmap.getWidth(), bitmap.getHeight()), frameLayoutParams, photo);
    }

    /**
     * Callbacks for one page's image loading; the three per-slot calls receive the slot concerned.
     */
    public static interface ImageLoadListener {

        public void onImageLoadingStarted(WDPageView wdPageView, PhotoSlot photoslot);

        public void onImageLoadingFailed(WDPageView wdPageView, PhotoSlot photoslot);

        public void onImageLoadingComplete(Bitmap imageBitmap, WDPageView wdPageView, PhotoSlot photoslot);

        public void onPageLoadingComplete(WDPageView wdPageView);
    }
}
