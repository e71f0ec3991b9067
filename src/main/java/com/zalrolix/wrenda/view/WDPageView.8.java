/*
 * Shows one photo-book page as a FrameLayout. Each photo slot gets a photo view and, when deletion
 * is on, a delete overlay on top of it. Refreshing a slot first syncs the view's photo with the
 * page's photo for that slot. It then either loads a fresh bitmap or reuses the helper's bitmap
 * size, and builds a new WDPageEditHelper holding fit, bleeding and stored edit info. Removing a
 * photo clears the slot, updates the page model and may swap the page to a template with fewer
 * slots. Cover pages keep their slot views, while ordinary pages drop them. The per-slot maps and
 * the allowZoom flag are shared by these paths.
 */
package com.zalrolix.wrenda.view;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PageTemplateMatcher;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BookEditor;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDDeleteImageView;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Page view that takes gesture callbacks from its ImageTouchView children. Every per-slot map
 * below uses the slot's imagePath as its key, so one slot name points to one photo view, caption,
 * overlay and container.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.ImageTouchListener, ImageTouchView.ImageTouchCallback {
    protected static final String TAG = WDPageView.class.getSimpleName();
    protected static float pageScale;
    protected BookEditor bookEditor;
    protected RectF pageRect;
    protected PhotoBook photoBook;
    protected WDPage page;
    protected int pageWidth;
    protected int pageHeight;
    protected ImageView foilView;
    protected boolean editable = true;
    /**
     * Photo views keyed by slot imagePath. The views are put into this container as well, and
     * _removeImage takes entries out of both.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<>();
    protected HashMap<String, TextView> captionViews = new HashMap<>();
    /**
     * Delete overlays keyed by slot imagePath. refreshDeleteImage adds and reuses them, and
     * changeLayoutByRemoveImage removes them when the template changes.
     */
    protected HashMap<String, RelativeLayout> borderLayouts = new HashMap<>();
    protected HashMap<String, LinearLayout> captionContainers = new HashMap<>();
    /**
     * Set to true whenever a photo is removed from a slot.
     */
    protected boolean dirty = true;
    /**
     * When true, the warning button for a slot is refreshed after its freshly loaded bitmap has
     * been applied.
     */
    protected boolean needsWarningRefresh = false;
    protected boolean deleteEnabled = false;
    protected boolean grayPhotoSlotBg = false;
    protected boolean captionContainersEnabled = false;
    protected boolean useThumbnail = false;
    /**
     * Works as a busy flag for deletion. An overlay click sets it to false, and
     * changeLayoutByRemoveImage sets it back to true on each of its return paths. A second click
     * made while a removal is still running is therefore ignored.
     */
    protected boolean allowZoom = true;
    /**
     * Slots that refreshImageTouchViewByCache searches by name instead of using the view's own
     * slot object.
     */
    protected ArrayList<PhotoSlot> multiPhotoSlots = new ArrayList<>();
    ImageTouchView gestureImageView = null;

    //inner interface used for receive imageload callback
    public interface ImageLoadListener {
        /**
         * Callbacks that report image loading progress for a single slot, and for the page once
         * loading is complete.
         */
        public void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);

        public void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);

        public void onImageLoadingComplete(Bitmap bitmap,  WDPageView pageView, PhotoSlot slot);

        public void onPageLoadingComplete(WDPageView pageView);
    }

    /**
     * Identifies a slot by its key, size, tag and index.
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
            // Two keys are equal only when the key strings, both size dimensions, the tags
            // (compared with TextUtils.equals, so two nulls match) and the indexes all match.
            if (o == null) {
                return false;
            }

            if (!(o instanceof SlotKey)) {
                return false;
            }

            SlotKey slotKey = (SlotKey) o;
            // If either size is null the keys are never equal, even when every other field
            // matches.
            if (slotKey.size == null) {
                return false;
            }

            if (this.size == null) {
                return false;
            }
            return slotKey.key.equals(this.key) && slotKey.size.width == this.size.width && slotKey.size.height == this.size.height
                    && TextUtils.equals(slotKey.tag, this.tag) && slotKey.index == this.index;
        }
    }

    /**
     * Brings one slot's ImageTouchView up to date with the page model. It swaps in the page's
     * photo when that photo differs. Then it either reloads the bitmap asynchronously or rebuilds
     * the edit helper straight away using the existing bitmap's size. With skipImageLoad set to
     * true, only the photo sync runs.
     */
    protected void doRefreshImageTouchView(final ImageTouchView imageTouchView, final PhotoSlot photoSlot, boolean skipImageLoad) {
        final WDPageEditHelper editHelper = imageTouchView.getMaskHelper();
        // Without a mask helper or a slot there is nothing to refresh, so the method returns
        // before touching the page.
        if (editHelper == null || photoSlot == null) {
            return;
        }

        // The existing helper is pointed at this view's current page before any comparison is
        // made.
        editHelper.setWDPage(page);

        FrameLayout.LayoutParams layoutParams = getLayoutParamsBySlot(photoSlot);

        WDPhoto mWDPhoto = imageTouchView.getPhoto();
        if (mWDPhoto == null) {
            AppLogger.error(TAG, "doRefreshImageTouchView--->photo==null! photoSlot = " + photoSlot);
            return;
        }

        // Take the page's photo for this slot when its edit info or item differs from the view's photo.
        boolean changePhoto = false;
        // The page's photo for this slot is checked by reference. Only a different object can
        // trigger a swap.
        WDPhoto photoTmp = page.getPhoto(photoSlot.imagePath);
        if (photoTmp != null && photoTmp != mWDPhoto) {
            PhotoEditHelperBase.ImageMeta lastMeta = mWDPhoto.getEditInfo();
            PhotoEditHelperBase.ImageMeta w_meta = photoTmp.getEditInfo();
            // A swap happens only when both photos carry edit info and those infos are not fully
            // equal. A missing meta on either side leaves the view's photo in place.
            if (lastMeta != null && w_meta != null && !editHelper.isMetaFullEqual(lastMeta, w_meta)) {
                mWDPhoto = photoTmp;
                changePhoto = true;
                imageTouchView.setPhoto(mWDPhoto);
            }

            // A second trigger for the swap: both item IDs are non-empty and differ, ignoring
            // case. This check uses mWDPhoto after the first check, which may already be photoTmp.
            if (!TextUtils.isEmpty(photoTmp.getItemID()) && !TextUtils.isEmpty(mWDPhoto.getItemID())) {
                if (!photoTmp.getItemID().equalsIgnoreCase(mWDPhoto.getItemID())) {
                    mWDPhoto = photoTmp;
                    changePhoto = true;
                    imageTouchView.setPhoto(mWDPhoto);
                }
            }
        }

        // The layout is updated only when loading is allowed. A skipImageLoad call therefore
        // leaves the view's size and position unchanged.
        if (!skipImageLoad) {
            updateViewLayout(imageTouchView, layoutParams);

            // A new bitmap is fetched only when photos are being swapped or the slot's photo was
            // just replaced. Otherwise the size of the current bitmap is reused on the branch
            // below.
            if (isSwapPhoto() || changePhoto) {
                // NonViewAware decodes to getProperImageSize() using the view's scale type,
                // without binding the load to the view itself.
                NonViewAware bitmapDisplayInfo = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(imageTouchView));

                // The thumbnail URI is used when useThumbnail is set, and the preview URI
                // otherwise.
                String uri = useThumbnail ? mWDPhoto.getSelectedPhoto().getThumbnail() : mWDPhoto.getSelectedPhoto().getPreview();

                // Local photos load with memoryOptions, and photos from any other Source load with
                // diskCacheOptions.
                ImageLoader.getInstance().displayImage(uri, bitmapDisplayInfo, mWDPhoto.getSelectedPhoto().getSource() == Source.Local ? memoryOptions : diskCacheOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(final String imageUri, View view, final Bitmap bitmap) {
                        // The result is applied through the app's postInMainQuery runnable instead
                        // of directly inside the loader callback. resetImageTouchView, and the
                        // warning refresh when needsWarningRefresh is set, both run there.
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                resetImageTouchView(imageTouchView, bitmap);

                                if (needsWarningRefresh) {
                                    refreshWarningBtn(photoSlot);
                                }
                            }
                        });
                    }
                });
            } else {
                PhotoEditHelperBase.BitmapObject bitmapObject = editHelper.getBitmap();
                // Float division gives the aspect ratio of the helper's current bitmap. For
                // example, 4000x3000 gives 1.333.
                float bitmapObjectRatio = (float) bitmapObject.getWidth() / bitmapObject.getHeight();

                // A size record built from the selected photo's stored item ID and pixel size, to
                // compare against the current bitmap.
                PhotoEditHelperBase.BitmapObject bitmapObjectNew = new PhotoEditHelperBase.BitmapObject(mWDPhoto.getSelectedPhoto().getItemID(), mWDPhoto.getSelectedPhoto().getImageWidth(), mWDPhoto.getSelectedPhoto().getImageHeight());
                float bitmapObjectNewRatio = (float) bitmapObjectNew.getWidth() / bitmapObjectNew.getHeight();

                // The sizes are reconciled only when both records are non-empty and their ratios
                // differ by more than 0.01. For example, 4000x3000 (1.333) against 3000x3000 (1.0)
                // differs by 0.333, so it qualifies, while 1.333 against 1.335 does not.
                if (!bitmapObject.isEmpty() && !bitmapObjectNew.isEmpty() && Math.abs(bitmapObjectRatio - bitmapObjectNewRatio) > 0.01f) {
                    if (bitmapObject.getWidth() == bitmapObjectNew.getWidth() && bitmapObject.getHeight() == bitmapObjectNew.getHeight()) {
                    } else {
                        if (!TextUtils.isEmpty(bitmapObject.getItemID()) && !TextUtils.isEmpty(bitmapObjectNew.getItemID())) {
                            // Only when the item IDs differ as well is a tracking event sent and
                            // the old record's width and height overwritten with the new values,
                            // such as 3000x3000. Its item ID is kept.
                            if (!bitmapObject.getItemID().equalsIgnoreCase(bitmapObjectNew.getItemID())) {
                                try {
                                    // A failure in tracking is caught and printed, so it cannot
                                    // stop the refresh.
                                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Picture smaller", "Picture smaller", "olditemid=" + bitmapObject.getItemID() + ", itemid=" + bitmapObjectNew.getItemID() + ", book=" + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                bitmapObject.setWidth(bitmapObjectNew.getWidth());
                                bitmapObject.setHeight(bitmapObjectNew.getHeight());
                            }
                        }
                    }
                }

                // The reconciled bitmap record is passed on to build the view's new edit helper.
                this.doUpdateImageViewCheckingFaceDetection(imageTouchView, photoSlot, bitmapObject, layoutParams, mWDPhoto);
            }
        }
    }

    /**
     * Builds a fresh WDPageEditHelper for one slot and installs it on the view. It fits the bitmap
     * to the slot, applies any stored edit info and limits blank areas. On a single-slot front
     * cover it may drop the fit_init state. Finally it writes the resulting meta back to the
     * photo.
     */
    protected void doUpdateImageViewCheckingFaceDetection(ImageTouchView imageTouchView, PhotoSlot photoSlot, PhotoEditHelperBase.BitmapObject bmp, LayoutParams layoutParams, WDPhoto mWDPhoto) {
        // update the mWDPhoto edit info with the shared one.
        CartItem item = this.photoBook.getItemByItemID(mWDPhoto.getItemID());
        // Face and eye-centre data are copied from the book's cart item before the guard. They are
        // updated even if the method then gives up.
        if (item != null) {
            mWDPhoto.setmEyeCenter(new PointF((float) item.eyeCenterX, (float) item.eyeCenterY));
            mWDPhoto.setFaces(item.faces);
            mWDPhoto.setTotalFace(item.totalFace);
        }

        // A missing argument, or a zero or negative view or bitmap dimension, would break the
        // fitting maths. In that case only an event is logged and the view keeps its old helper.
        if (imageTouchView == null || photoSlot == null || bmp == null || layoutParams == null || mWDPhoto == null || layoutParams.width <= 0 || layoutParams.height <=0 || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = 0 || height = 0", "WDPageView", "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid() + " itemId= " + (item == null?null:item.getItemID()), 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        WDPageEditHelper editHelper = new WDPageEditHelper();
        editHelper.setWDPage(page);

        editHelper.setViewSize(new SizeF (layoutParams.width, layoutParams.height));
        // Bleeding is computed from the slot name against the full page size, not the slot size.
        editHelper.setBleeding(page.generateBleeding(photoSlot.imagePath, new SizeF(pageWidth, pageHeight)));
        editHelper.setFrameSize(new SizeF (layoutParams.width, layoutParams.height));
        editHelper.setBitmap(bmp);
        editHelper.setUrl(mWDPhoto.getSelectedPhoto().getPreview());
        // The original pixel size of the selected photo is kept apart from the bitmap record
        // passed in, which may be a different size.
        editHelper.setBitmapOrgSize(new SizeF(mWDPhoto.getSelectedPhoto().getImageWidth(), mWDPhoto.getSelectedPhoto().getImageHeight()));

        // Set Init scale
        updatePhotoEditHelperFitInit(photoSlot, mWDPhoto, editHelper);

        // Then we check if there is previous edit history.
        editHelper.setRelativeMeta(mWDPhoto.getEditInfo());

        updatePhotoEditHelperFitInit(photoSlot, mWDPhoto, editHelper);
        // Limits the result to one with no blank areas, after the stored edit info has been
        // applied.
        editHelper.applyNoBlankLimit();

        // This only applies to a front cover that is not in multi-photo-slot mode and whose photo
        // is still marked fit_init.
        if (page.getPageType() == WDPage.PageType.CoverFront && !isMultiPhotoSlot() && mWDPhoto.getEditInfo() != null && mWDPhoto.getEditInfo().fit_init) {
            // Judge the relationship between the photo (fit_init) and the clear area.
            // If the photo's corners could exceed the clear area, we just switch to un-init status.
            if (page.getLayoutTemplate() == null || page.getLayoutTemplate().isSupportEnlargeMode()) {
                // Only when the cover has no template, or has one that supports enlarge mode, does
                // the helper test whether the fitted photo reaches the page border.
                boolean shouldSwitchInitStatus = editHelper.checkCoverHitPageBorderWhenFitinit();

                if (shouldSwitchInitStatus) {
                    // The photo's meta and the helper both leave fit_init, and the no-blank limit
                    // is applied again for the un-init state.
                    mWDPhoto.getEditInfo().fit_init = false;
                    editHelper.setFitInit(false);
                    editHelper.applyNoBlankLimit();
                }
            }
        }

        // apply current edit status to the photo's edit info.
        if (!editHelper.isMetaFullEqual(editHelper.getRelativeMeta(), mWDPhoto.getEditInfo())) {
            mWDPhoto.setEditInfo(editHelper.getRelativeMeta());
        }

        imageTouchView.setInitialMaskHelper(editHelper);
    }

    //refresh an image touch view
    protected void refreshImageTouchView(ImageTouchView imageTouchView, boolean skipImageLoad) {
        // The slot comes from the view. A view without a slot is logged and skipped.
        PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
        if (photoSlot == null) {
            AppLogger.error(TAG, "refreshImageTouchView--->photoSlot==null!");
            return;
        }

        doRefreshImageTouchView(imageTouchView, photoSlot, skipImageLoad);
    }

    protected void refreshImageTouchViewByCache(ImageTouchView imageTouchView, boolean skipImageLoad) {
        PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
        if (photoSlot == null) {
            AppLogger.error(TAG, "refreshImageTouchViewByCache--->photoSlot==null!");
            return;
        }

        // The cached slot whose imagePath matches, ignoring case, is used instead of the view's
        // own slot object. Only the first match is refreshed, and nothing happens when there is no
        // match.
        for (PhotoSlot slot : multiPhotoSlots) {
            if (slot.imagePath.equalsIgnoreCase(photoSlot.imagePath)) {
                doRefreshImageTouchView(imageTouchView, slot, skipImageLoad);
                break;
            }
        }
    }

    /**
     * Bleeding for a named slot, measured against this view's current page size.
     */
    public RectF generateBleeding(String slotName) {
        return page.generateBleeding(slotName, new SizeF(pageWidth, pageHeight));
    }

    //refresh the delete overlay of a photo slot
    protected void refreshDeleteImage(PhotoSlot photoSlot) {
        // Refreshes the overlay for the current layout, with no template change.
        refreshDeleteImage(photoSlot, false, null, null);
    }

    //refresh the delete overlay of a photo slot
    protected void refreshDeleteImage(final PhotoSlot photoSlot, boolean changeLayout, PageTemplateMatcher.MatchResult match, LayoutTemplate newTemplate) {
        // A page whose photo list exists but is empty gets no overlay. A null list does not stop
        // the method here.
        if (page.getAllPhotos() != null && page.getAllPhotos().size() <= 0){
            return;
        }

        // A slot with no photo on the page, or with no photo view, has no overlay to show.
        if (page.getPhoto(photoSlot.imagePath) == null) {
            return;
        }

        ImageView imageTouchView = photoViews.get(photoSlot.imagePath);
        if (imageTouchView == null) {
            return;
        }

        // By default the overlay uses this slot's own position and size.
        FrameLayout.LayoutParams layoutParams = getLayoutParamsBySlot(photoSlot);
        FrameLayout.LayoutParams borderLayoutParams = null;
        if (changeLayout) {
            if (match != null && match.getSlotRelation() != null) {
                // During a template change, the position comes from the new template's slot that
                // this slot is related to. If several relations match, the last one wins.
                for (PageTemplateMatcher.SlotRelation relation: match.getSlotRelation()) {
                    if (photoSlot.imagePath.equalsIgnoreCase(relation.toSlot.imagePath)) {
                        layoutParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(relation.fromSlot.imagePath, newTemplate));
                    }
                }
            }
        }

        if (deleteEnabled) {
            // The overlay copies the width, height and top-left margins of the chosen slot layout.
            borderLayoutParams = new LayoutParams(layoutParams.width, layoutParams.height);
            boolean skipCover = false;
            // This works out to true only for a front or rear cover that is not in
            // multi-photo-slot mode. Such a cover gets an overlay, but no delete action.
            if ((getPageType() == WDPage.PageType.CoverFront || getPageType() == WDPage.PageType.CoverRear) && (getPageType() != WDPage.PageType.CoverFront && getPageType() != WDPage.PageType.CoverRear || !isMultiPhotoSlot())) {
                skipCover = true;
            }

            borderLayoutParams.leftMargin = layoutParams.leftMargin;
            borderLayoutParams.topMargin = layoutParams.topMargin;

            // The overlay for this slot is reused and moved if it exists. Otherwise a
            // WDDeleteImageView is created, added to this view and recorded in the map.
            RelativeLayout borderLayout = borderLayouts.get(photoSlot.imagePath);
            if (borderLayout != null) {
                updateViewLayout(borderLayout, borderLayoutParams);
            } else {
                borderLayout = new WDDeleteImageView(getContext());
                this.addView(borderLayout, borderLayoutParams);
                borderLayouts.put(photoSlot.imagePath, borderLayout);
            }

            // The delete hint text is hidden when the page has more than one photo view, or on a
            // single-slot cover.
            if (photoViews.keySet().size() > 1 || skipCover) {
                TextView info = (TextView) borderLayout.findViewById(R.id.delete_info);
                info.setVisibility(View.GONE);
            }
            borderLayout.setVisibility(View.VISIBLE);

            if (!skipCover) {
                // The slot is kept in the view's tag, so the click handler reads the slot from the
                // clicked view instead of capturing it.
                borderLayout.setTag(photoSlot);
                borderLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoSlot slot = (PhotoSlot) v.getTag();
                        // allowZoom is false while an earlier removal is still running, so a
                        // repeated click does nothing.
                        if (!allowZoom) {
                            AppLogger.debug(TAG, "refreshDeleteImage--->return: " + slot.imagePath);
                            return;
                        }
                        AppLogger.debug(TAG, "refreshDeleteImage--->" + slot.imagePath);
                        allowZoom = false;
                        // The image is removed from the slot first, and only then is the page
                        // switched to a template with fewer slots.
                        removeImage(slot, v);
                        changeLayoutByRemoveImage(slot);
                    }
                });
            } else {
                View deleteIcon = borderLayout.findViewById(R.id.delete_image);
                // Covers keep the overlay but make the delete icon invisible, so there is nothing
                // to tap.
                deleteIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            // With deletion off, an existing overlay is only hidden, not removed.
            RelativeLayout borderLayout = borderLayouts.get(photoSlot.imagePath);
            if (borderLayout != null) {
                borderLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the page to a template with one fewer slot after the photo in removeSlot has been
     * deleted. It rebuilds the overlays for the new slots and pushes the updated page to the book.
     * Each return path sets allowZoom back to true.
     */
    protected void changeLayoutByRemoveImage(PhotoSlot removeSlot) {
        LayoutTemplate oldTemplate = page.getLayoutTemplate();
        // A page with no template, or with fewer than two slots, cannot shrink any further.
        if (oldTemplate == null || oldTemplate.getSlotCount() < 2) {
            AppLogger.error(TAG, "changeLayoutByRemoveImage--->return!");
            allowZoom = true;
            return;
        }

        PageTemplateMatcher matcher = new PageTemplateMatcher();
        // The matcher picks a template for the page with the named slot removed, together with the
        // slot relations used to move overlays.
        PageTemplateMatcher.MatchResult match = matcher.getTemplateResult_removeSlotWithSlotName(removeSlot.imagePath, page);
        LayoutTemplate newTemplate = match.getLayoutTemplate();
        if (newTemplate == null) {
            AppLogger.error(TAG, "changeLayoutByRemoveImage--->newTemplate==null");
            allowZoom = true;
            return;
        }

        AppLogger.debug(TAG, "changeLayoutByRemoveImage--->old template = " + oldTemplate.getTemplateUID() + ", new template = " + newTemplate.getTemplateUID());
        // remove the delete overlays of the old slots.
        List<PhotoSlot> allOldSlots = oldTemplate.getLayoutTemplatePhotoSlots(page.getLayout());
        for (PhotoSlot slot: allOldSlots) {
            RelativeLayout borderLayout = borderLayouts.get(slot.imagePath);
            if (borderLayout != null) {
                borderLayout.setVisibility(View.GONE);
                this.removeView(borderLayout);
                borderLayouts.remove(slot.imagePath);
            }
        }

        // The match is applied to the page before the view switches layout, and the adjusted slots
        // are reset after that.
        matcher.applyMatchResultForRemove();
        changeLayout(newTemplate);
        page.resetAdjustSlots();
        ArrayList<CartItem> cartItemList = (ArrayList<CartItem>) page.getAllPhotoItems();

        // If only one social photo is left, switch between the normal and the social template.
        if (photoBook.isSocialBook() && cartItemList != null && cartItemList.size() == 1) {
            CartItem item = cartItemList.get(0);
            boolean applyTemplate = false;
            if(item != null && item.isSocialPhoto()){
                applyTemplate = page.switchTemplateBetweenNormalAndSocial(item, false, page.getLayout());
            }

            if(applyTemplate) {

                // remove social caption views
                if (captionViews != null && captionViews.size() > 0) {
                    for (String slotName : captionViews.keySet()) {
                        removeView(captionViews.get(slotName));
                        if(captionContainersEnabled) {
                            removeView(captionContainers.get(slotName));
                        }
                    }
                    captionViews.clear();
                    if(captionContainersEnabled) {
                        captionContainers.clear();
                    }
                }
                // The template may have changed, so the overlays at the end are built from the
                // page's current template.
                newTemplate = page.getLayoutTemplate();
            }
        }

        page.updateAllPhotoFaceDetectEditInfo_IgnoreOffset();
        page.doSave();

        // The owning book is read from the page itself, not from the photoBook field.
        PhotoBook photoBook = page.getParent();
        // The index is captured before the refresh so the page can replace its entry in the book.
        int pageIndex = getPageIndex();
        gestureImageView = null;
        gestureImageView = getM_gesture_imageView();

        // The old template and the match are passed to the refresh so that positions can be
        // related to the previous layout.
        internalRefresh(false, false, match, oldTemplate);
        if (photoBook != null) {
            photoBook.replaceWithNewPage(page, pageIndex);
        } else {
            AppLogger.error(TAG, "changeLayoutByRemoveImage--->photoBook==null!");
        }

        notifyPageUpdated(false);
        notifyPhotoBookUpdated();

        //refresh the delete views of the new template's slots
        List<PhotoSlot> allSlots = newTemplate.getLayoutTemplatePhotoSlots((page.getLayout()));
        // One overlay is rebuilt for each slot of the new template, replacing those removed above.
        for (PhotoSlot slot : allSlots) {
            refreshDeleteImage(slot);
        }
        allowZoom = true;
    }

    /**
     * Clears one slot. It resets or removes the slot's view, drops its overlay, removes the photo
     * and its edit info from the page, and notifies the editor. When the page ends up empty, it
     * resets the page to a default template. refreshPhotoBook decides whether the whole view is
     * refreshed and the book is notified.
     */
    protected void _removeImage(final PhotoSlot photoSlot, View v, boolean refreshPhotoBook) {
        if (photoSlot != null) {
            ImageTouchView imageTouchView = (ImageTouchView) photoViews.get(photoSlot.imagePath);
            if (imageTouchView != null) {
                // Cover photo views stay visible, because covers keep their slot view. Views on
                // other pages are hidden before removal.
                if (getPageType() != WDPage.PageType.CoverFront && getPageType() != WDPage.PageType.CoverRear) {
                    imageTouchView.setVisibility(View.GONE);
                }
                // A gray background is used only when grayPhotoSlotBg is on and the page is in
                // multi-photo-slot mode. Otherwise the normal slot background is restored.
                if (grayPhotoSlotBg && (photoSlot != null && isMultiPhotoSlot())) {
                    imageTouchView.setBackgroundColor(getGrayBg());
                } else {
                    updatePhotoSlotBackgroundColor(imageTouchView);
                }
                imageTouchView.setImageBitmap(null);
            }

            // Remove the view only when the page type is not mode "cover".
            if (getPageType() == WDPage.PageType.CoverFront || getPageType() == WDPage.PageType.CoverRear) {
                if (imageTouchView != null) {
                    imageTouchView.removeMaskHelper();
                    imageTouchView.resetPhotoInfo();
                    imageTouchView.invalidate();
                }

            } else {
                removeView(photoViews.get(photoSlot.imagePath));
                photoViews.remove(photoSlot.imagePath);
            }

            dirty = true;

            // Without a clicked view, the slot's overlay is the view that gets hidden.
            if (v == null) {
                v = borderLayouts.get(photoSlot.imagePath);
            }
            if (v != null) {
                v.setVisibility(View.GONE);
            }

            this.removeView(borderLayouts.get(photoSlot.imagePath));
            borderLayouts.remove(photoSlot.imagePath);

            // The photo is read before removal so that the current-photo marker can be cleared
            // when it points to the same item ID.
            WDPhoto photo = page.getPhoto(photoSlot.imagePath);
            page.removePhoto(photo);
            if (photo != null && page.getCurrentPhoto() != null && page.getCurrentPhoto().getItemID().equalsIgnoreCase(photo.getItemID())) {
                page.setCurrentPhoto(null);
            }
            // The stored edit info for the slot, and the photo's own edit info, are both cleared
            // so that a later photo in this slot starts from a fresh fit.
            resetPhotoEditInfo(photoSlot.imagePath);
            if (photo != null) {
                photo.clearEditInfo();
            }
            refreshWarningBtn();
            if (bookEditor != null) {
                bookEditor.onPhotoSlotImageDeleted(WDPageView.this, imageTouchView);
            }

            if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                // cover page: once it is empty, reset it to the first cover template of its type.
                if (!page.hasPhotoOrCaptionAdded()) {
                    // An empty front cover resets to cover type 1 in ModeEnlarge, and an empty
                    // rear cover resets to type 2 in ModeDefault.
                    WDPage.LayoutMode toLayoutMode = WDPage.LayoutMode.ModeEnlarge;
                    int coverType = 1;
                    if (page.getPageType() == WDPage.PageType.CoverRear) {
                        coverType = 2;
                        toLayoutMode = WDPage.LayoutMode.ModeDefault;
                    }

                    // Hide the foil view.
                    LayoutTemplate template = page.getLayoutTemplate();
                    if (template != null && template.isFoil()) {
                        if (foilView != null) {
                            foilView.setVisibility(View.GONE);
                        }
                    }
                    page.removeCaptions();

                    // The first template of that cover type and mode is used. When none exists,
                    // the default layout template is used instead.
                    List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(coverType, 1, toLayoutMode);
                    LayoutTemplate newTemplate = null;
                    if (templates == null || templates.size() <= 0) {
                        newTemplate = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate();
                    } else {
                        newTemplate = templates.get(0);
                    }
                    page.setLayoutTemplate(newTemplate);
                    page.setLayout(toLayoutMode);
                    // The current book's cover spine flag is reset once the cover is empty.
                    if(PhotoBookManager.getInstance().getCurrentPhotoBook().isCoverSpineSet()) PhotoBookManager.getInstance().getCurrentPhotoBook().setIsCoverSpineSet(false);	//reset cover view guide spine
                    page.doSave();
                    if (refreshPhotoBook) {
                        refresh();
                        notifyPhotoBookUpdated();
                    }
                }
            } else if (page.getPageType() == WDPage.PageType.Page) {
                if (!page.hasPhotoOrCaptionAdded()) {
                    // An empty ordinary page takes the first type-0 template for its current
                    // layout mode, or the default template when none is found.
                    List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(0, 1, page.getLayout());
                    LayoutTemplate newTemplate = null;
                    if (templates != null && templates.size() > 0) {
                        newTemplate = templates.get(0);
                    } else {
                        newTemplate = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate();
                    }
                    this.changeLayout(newTemplate);
                    List<PhotoSlot> slots = newTemplate.getLayoutTemplatePhotoSlots(page.getLayout());
                    if (slots != null && slots.size() > 0) {
                        // Only the first slot of the new template gets a refreshed overlay.
                        refreshDeleteImage(slots.get(0));
                    }
                    // The CP modes and ModeEnlarge all fall back to ModeDefault once the page is
                    // empty.
                    if (page.getLayout() == WDPage.LayoutMode.ModeDefaultCP || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP || page.getLayout() == WDPage.LayoutMode.ModeEnlarge) {
                        changeLayoutMode(WDPage.LayoutMode.ModeDefault);
                    }

                    page.resetAdjustSlots();
                    page.doSave();
                    refreshWarningBtn();
                    notifyPageUpdated(false);
                    if (refreshPhotoBook) {
                        notifyPhotoBookUpdated();
                    }
                }
            } else {
                // Any other page type is only refreshed, and only when refreshPhotoBook is set.
                if (refreshPhotoBook) {
                    refresh();
                    notifyPhotoBookUpdated();
                }
            }
        }
    }
}
