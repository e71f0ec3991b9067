/*
 * Renders one photo-book page as a FrameLayout whose ImageTouchView children each show the photo
 * for one slot, keyed by slot name through the view tag and through photoViews. Edits flow back to
 * the model through saveEditInfoToPhoto, which copies each view's relative edit meta into the
 * page's WDPhoto. Low-resolution warnings compare the photo's pixel size with the slot size scaled
 * by a PPI preference and zoom. New photos arrive through SelectPhotoPicker callbacks that add,
 * register and save a WDPhoto. Caption setters act on the first caption only, and the gesture view
 * falls back to the first multi-photo slot and then to the first page slot.
 */
package com.zalrolix.wrenda.view;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.wrenda.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.BitmapObject;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.ImageMeta;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.ProperRectOption;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.CaptionFont;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCaption.Alignment;
import com.zalrolix.wrenda.mode.WDCaption.TextSize;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageClickListener;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker.PhotoWillSelectReturnType;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker.SelectPhotoPickerListener;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Registers itself as both the image-change and touch-event listener of its ImageTouchView
 * children, so slot views report back to this page view.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.TouchEventListener {
    protected static float scale;
    protected static final String TAG = WDPageView.class.getSimpleName();
    protected PhotoBook book;
    protected PageClickListener bookEditor;
    protected int pageHeight;
    protected int pageWidth;
    protected WDPage page;
    protected boolean longTapEnabled = true;
    /**
     * Keyed by PhotoSlot.imagePath, the same string used as the slot name;
     * isLowResolutionPhotoSlot casts the stored views to ImageTouchView.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<>();
    protected HashMap<String, TextView> captionViews = new HashMap<>();
    protected boolean showAdd = true;
    /**
     * Changed through setDeletePageMode, which redraws at once; the neighbouring flags are only
     * stored by their setters.
     */
    protected boolean deleteEnabled = false;
    protected boolean grayPhotoSlotBg = false;
    protected boolean cacheEnabled = false;
    /**
     * Set by doPopupSelectPhotoPicker to the slot view that opened the picker.
     */
    protected ImageTouchView activeImageView = null;
    /**
     * When non-empty, supplies the default gesture view and the keys of getSlotImageTouchViewMap.
     */
    protected ArrayList<PhotoSlot> multiPhotoSlots = new ArrayList<>();
    protected boolean swapPhoto = false;
    /**
     * Resolved lazily by getM_gesture_imageView.
     */
    ImageTouchView gestureImageView = null;

    /**
     * Identifies a slot by key string, width and height, tag and index together; a null size on
     * either side makes two keys unequal.
     */
    private static class SlotKey {
        private int index;
        String key = null;
        SizeF size = new SizeF(0.0f, 0.0f);
        private String tag;

        public SlotKey(String key, SizeF size, String tag, int index) {
            this.key = key;
            this.size = size;
            this.tag = tag;
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof SlotKey)) {
                return false;
            }
            SlotKey k = (SlotKey) o;
            if (k.size == null) {
                return false;
            }
            if (this.size == null) {
                return false;
            }
            // TextUtils.equals lets two null tags count as equal, while key is compared with
            // String.equals.
            if (k.key.equals(this.key) && k.size.width == this.size.width && k.size.height == this.size.height && TextUtils.equals(k.tag, this.tag) && k.index == this.index) {
                return true;
            }
            return false;
        }
    }

    /**
     * Visits every child, so each ImageTouchView loses touch support even when it holds no photo.
     * Only views with a photo, a mask helper and relative meta are saved, into both the page's
     * photo for that slot and the view's own photo.
     */
    public void saveEditInfoToPhoto() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof ImageTouchView) {
                ImageTouchView imageTouchView = (ImageTouchView) child;
                imageTouchView.removeTouchSupport();
                if (imageTouchView.getPhoto() != null && imageTouchView.getMaskHelper() != null
                        && imageTouchView.getMaskHelper().getRelativeMeta() != null) {
                    String slotName = (String) imageTouchView.getTag();
                    WDPhoto photo = this.page.getPhoto(slotName);
                    // Cover handling applies only when this page's slot list contains the view's
                    // slot. Both photos are flagged as cover, and the page photo's fit_init is
                    // passed to the mask helper before the relative meta is read and stored below.
                    if ((getPageType() == PageType.CoverFront || getPageType() == PageType.CoverRear)
                            && getPhotoSlotBySlotName(slotName) != null) {
                        if (photo != null) {
                            photo.setIsCover(true);
                        }
                        imageTouchView.getPhoto().setIsCover(true);
                        if (photo != null) {
                            photo.setIsCover(true);
                            if (photo.getEditInfo() != null) {
                                imageTouchView.getMaskHelper().setFitInit(photo.getEditInfo().fit_init);
                            }
                        }
                    }
                    if (photo != null) {
                        photo.setEditInfo(imageTouchView.getMaskHelper().getRelativeMeta());
                    }
                    imageTouchView.getPhoto().setEditInfo(imageTouchView.getMaskHelper().getRelativeMeta());
                }
            }
        }
    }

    /**
     * A social book skips every per-slot test and uses the page-level rule in
     * needShowLowResInSocialBook. Otherwise it returns false when the slot has no photo, view,
     * bitmap or edit meta, when the source is Dropbox or Flickr, or when pixel sizes are missing.
     */
    protected boolean isLowResolutionPhotoSlot(PhotoSlot slot) {
        boolean tooLow = false;
        if (this.book != null && this.book.isSocialBook()) {
            return needShowLowResInSocialBook();
        }
        WDPhoto photo = this.page.getPhoto(slot.imagePath);
        if (photo == null) {
            return false;
        }
        ImageView imageView = this.photoViews.get(slot.imagePath);
        if (imageView == null) {
            return false;
        }
        ImageTouchView imageTouchView = (ImageTouchView) imageView;
        ImageMeta imageMeta = null;
        WDPageEditHelper pageEditHelper = imageTouchView.getMaskHelper();
        if (pageEditHelper == null) {
            // Without a mask helper the meta comes from the stored edit info, but the final check
            // below needs a helper, so such slots never report low resolution.
            imageMeta = photo.getEditInfo();
        } else {
            imageMeta = pageEditHelper.getRelativeMeta();
            if (pageEditHelper.getBitmap() == null) {
                return false;
            }
            if (pageEditHelper.getBitmap() == null) {
                return false;
            }
        }
        if (imageMeta == null) {
            return false;
        }
        CartItem item = photo.getSelectedPhoto();
        if (item != null && item.getSource() == Source.Dropbox) {
            return false;
        }
        if (item != null && item.getSource() == Source.Flickr) {
            return false;
        }
        if (item == null || item.getImageWidth() <= 0 || item.getImageHeight() <= 0) {
            return false;
        }
        int originalWidth = item.getImageWidth();
        int originalHeight = item.getImageHeight();
        // A rotation within (89, 91] or (269, 271) degrees counts as a quarter turn, which swaps
        // width and height in isLowResolution.
        boolean isroteted = imageMeta != null && ((imageMeta.rotate > 89.0f && imageMeta.rotate <= 91.0f) || (imageMeta.rotate > 269.0f && imageMeta.rotate < 271.0f));
        if (originalWidth < 1 || originalHeight < 1) {
            return false;
        }
        boolean isLowResolution = false;
        if (pageEditHelper != null) {
            // LayoutConstants.pageWidth cancels out, leaving relativeWidth × 11.5, and the next
            // line gives relativeHeight × 8.5. For example, relative 0.5 × 0.5 gives 5.75 × 4.25.
            float slotWidth = (slot.relativeWidth * LayoutConstants.pageWidth) * (11.5f / LayoutConstants.pageWidth);
            float slotHeight = (slot.relativeHeight * LayoutConstants.pageHeight) * (8.5f / LayoutConstants.pageHeight);
            ProperRectOption properRectOption = pageEditHelper.getCurrentOption();
            if (isLowResolution(item.getSource(), originalWidth, originalHeight, imageMeta.zoom, isroteted, properRectOption, new RectF(0.0f, 0.0f, slotWidth, slotHeight))) {
                tooLow = true;
            }
            isLowResolution = tooLow;
        }
        return isLowResolution;
    }

    /**
     * Required pixels are the slot extent × PPI × zoom, with the local PPI preference for
     * Source.Local and the online one for any other source, null included. Flickr and both Dropbox
     * sources never count as low. Any option other than Fit or Fill returns false.
     */
    public static boolean isLowResolution(Source source, int originalWidth, int originalHeight, float zoom, boolean rotated, ProperRectOption properRectOption, RectF slotRect) {
        float resolution;
        if (source == Source.Flickr || source == Source.Dropbox || source == Source.DropboxListAll) {
            return false;
        }
        resolution = DeveloperPreferences.narmailPhotoPPI();
        if (source != Source.Local) {
            resolution = DeveloperPreferences.onlinePhotoPPI();
        }
        float slotImageWidth = (slotRect.width() * resolution) * zoom;
        float slotImageHeight = (slotRect.height() * resolution) * zoom;
        boolean isLowResolution = false;
        // A rotated image has its width and height swapped against the slot.
        if (properRectOption == ProperRectOption.Fit) {
            // Fit checks only the height, or the original width when rotated. For example, with a
            // 5.75 × 4.25 slot, 300 PPI and zoom 1.0, the required height is 1275, so a 1600×1200
            // photo is low.
            if (rotated ? originalWidth < slotImageHeight : originalHeight < slotImageHeight) {
                isLowResolution = true;
            }
        } else if (properRectOption == ProperRectOption.Fill
                && (rotated ? originalHeight < slotImageWidth || originalWidth < slotImageHeight
                        : originalWidth < slotImageWidth || originalHeight < slotImageHeight)) {
            isLowResolution = true;
        }
        return isLowResolution;
    }

    /**
     * Stops at the first low slot. It returns false for an empty or null slot list; a null list is
     * also logged.
     */
    public boolean hasLowResolutionPhotoSlot() {
        ArrayList<PhotoSlot> slots = this.page.getPhotoSlotList();
        if (slots == null) {
            AppLogger.error(TAG, "hasLowResolutionPhotoSlot--->photoSlots==null!");
            return false;
        }
        boolean isHas = false;
        for (int i = 0; i < slots.size(); i++) {
            isHas = isLowResolutionPhotoSlot(slots.get(i));
            if (isHas) {
                break;
            }
        }
        return isHas;
    }

    /**
     * Returns false when nothing has been added to the page. Otherwise it shows the warning only
     * when the page is neither a social-mode Page nor a cover, cover-back or add page of a social
     * book; any other page type returns true.
     */
    protected boolean needShowLowResInSocialBook() {
        boolean show = false;
        if (!this.page.hasPhotoOrCaptionAdded()) {
            return false;
        }
        if ((this.page.getPageType() != PageType.Page || !this.page.isSocialMode())
                && (this.page.getPageType() != PageType.CoverFront || !this.book.isSocialBook())
                && (this.page.getPageType() != PageType.CoverRear || !this.book.isSocialBook())
                && (this.page.getPageType() != PageType.CoverFrontBack || !this.book.isSocialBook())
                && (this.page.getPageType() != PageType.CoverRearBack || !this.book.isSocialBook())
                && (this.page.getPageType() != PageType.AddPage || !this.book.isSocialBook())) {
            show = true;
        }
        return show;
    }

    /**
     * Redraws immediately through internalRefresh(false), unlike enableShowAdd and
     * enableGrayPhotoSlotBg, which only store their flags.
     */
    public void setDeletePageMode(boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
        internalRefresh(false);
    }

    public void enableShowAdd(boolean enable) {
        this.showAdd = enable;
    }

    public void enableGrayPhotoSlotBg(boolean enableGrayPhotoSlotBg) {
        this.grayPhotoSlotBg = enableGrayPhotoSlotBg;
    }

    public boolean isDeletePageMode() {
        return this.deleteEnabled;
    }

    public int getPageWidth() {
        return this.pageWidth;
    }

    public int getPageHeight() {
        return this.pageHeight;
    }

    /**
     * Returns the view that last opened the photo picker, or null if none has.
     */
    public ImageTouchView getSelected_image_touche_view() {
        return this.activeImageView;
    }

    /**
     * The page is made current in its parent before the listener is called, so the listener sees
     * this page as current.
     */
    public void onPageClicked(ImageTouchView imageTouchView, boolean clickOnCaption, boolean clickOnPhotos) {
        this.page.getParent().setCurrentPage(this.page);
        if (this.bookEditor != null) {
            this.bookEditor.onPageClicked(this, imageTouchView, clickOnCaption, clickOnPhotos);
        }
    }

    /**
     * The target is captured in a final local, so the callbacks fill the slot that opened the
     * picker even if activeImageView changes later. The argument must be an ImageTouchView, or the
     * cast throws.
     */
    public void doPopupSelectPhotoPicker(View imageTouchView) {
        this.activeImageView = (ImageTouchView) imageTouchView;
        final ImageTouchView targetImageView = this.activeImageView;
        SelectPhotoPicker.show(getContext(), true, null, new SelectPhotoPickerListener() {
            @Override
            public PhotoWillSelectReturnType photoWillSelect(Photo photo) {
                // Front and rear covers answer COVER_CAN_SELECT; every other page type answers
                // CAN_SELECT.
                if (WDPageView.this.page.getPageType() == PageType.CoverFront || WDPageView.this.page.getPageType() == PageType.CoverRear) {
                    return PhotoWillSelectReturnType.COVER_CAN_SELECT;
                }
                return PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void photoSelected(String picturePath, Photo photo, Album selectedAlbum, WDFaceResult detectionResult) {
                WDPhoto wdPhoto = new WDPhoto();
                String slot = null;
                if (targetImageView != null) {
                    slot = (String) targetImageView.getTag();
                    targetImageView.removeMaskHelper();
                }
                if (slot == null || slot.length() == 0) {
                    if (WDPageView.this.page.getLayoutTemplate().getSlotCount() > WDPageView.this.page.getAllPhotos().size()) {
                        if (TextUtils.isEmpty(slot)) {
                            wdPhoto.setSlotIndex(WDPageView.this.page.getPhotoSlotList().get(WDPageView.this.page.getAllPhotos().size()).imagePath);
                        } else {
                            wdPhoto.setSlotIndex(slot);
                        }
                    }
                } else {
                    wdPhoto.setSlotIndex(slot);
                }
                // The photo is added and made current before it is registered as a cart item, and
                // initEditInfo needs that cart item's ID, so this order must hold.
                WDPageView.this.page.addPhoto(wdPhoto);
                WDPageView.this.page.setCurrentPhoto(wdPhoto);
                wdPhoto.setUseFaceInfo(true);
                CartItem cartItem = WDPageView.this.page.getParent().addPhotoForPhotoSlot(wdPhoto, picturePath, photo);
                FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(detectionResult, photo);
                WDPageView.this.page.initEditInfo(wdPhoto.getSlotName(), wdPhoto, new BitmapObject(cartItem.getItemID(), photo.width, photo.height));
                WDPageView.this.page.doSave();
            }

            @Override
            public PhotoWillSelectReturnType pickerWillDismissed() {
                return PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void photoUnselected(Photo photo) {
            }

            @Override
            public void pickerDismissed() {
                // The book is refreshed once, when the picker closes, not after each selection.
                WDPageView.this.notifyPhotoBookUpdated();
            }

            @Override
            public void pickerCancelled() {
            }

            @Override
            public ArrayList<String> getPreviewList() {
                // Builds a de-duplicated list of identifiers. OneDrive, Dropbox, DropboxListAll,
                // GoogleDrive and Amazon items use their photo ID, or their URI when the ID is
                // empty. All other sources, null included, use the URI.
                List<CartItem> list = WDPageView.this.page.getAllPhotoItems();
                ArrayList<String> previewList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    CartItem cartItem = list.get(i);
                    Source src = cartItem.getSource();
                    if (src == null || !(src == Source.OneDrive || src == Source.Dropbox || src == Source.DropboxListAll || src == Source.GoogleDrive || src == Source.Amazon)) {
                        if (!previewList.contains(cartItem.getUri())) {
                            previewList.add(cartItem.getUri());
                        }
                    } else {
                        String key = cartItem.getPhotoId();
                        if (TextUtils.isEmpty(key)) {
                            if (!previewList.contains(cartItem.getUri())) {
                                previewList.add(cartItem.getUri());
                            }
                        } else if (!previewList.contains(key)) {
                            previewList.add(key);
                        }
                    }
                }
                return previewList;
            }
        });
    }

    /**
     * Matches the current photo's slot name to a slot imagePath, ignoring case. It returns null
     * when the list is empty or nothing matches.
     */
    public PhotoSlot getCurrentPhotoSlot() {
        WDPage wdPage = getWDPage();
        ArrayList<PhotoSlot> photoSlots = this.page.getPhotoSlotList();
        String slotIndex = wdPage.getCurrentPhoto().getSlotName();
        if (photoSlots == null || photoSlots.isEmpty()) {
            return null;
        }
        Iterator<PhotoSlot> it = photoSlots.iterator();
        while (it.hasNext()) {
            PhotoSlot slot = it.next();
            if (slot.imagePath.compareToIgnoreCase(slotIndex) == 0) {
                return slot;
            }
        }
        return null;
    }

    /**
     * In mask mode it only logs. Front and rear covers are ignored without a log.
     */
    public void doEnlargeShrink() {
        if (this.page.isMaskMode()) {
            AppLogger.error(TAG, "doEnlargeShrink: page is mask mode, need not shrink or enlarge");
        } else if (this.page.getPageType() != PageType.CoverFront && this.page.getPageType() != PageType.CoverRear) {
            switchBetweenEnlargeShrink();
        }
    }

    /**
     * Writes to the parent book's rear cover whatever page this view shows, then refreshes this
     * page without a full update.
     */
    public void doShowLogo(boolean yesOrNo) {
        this.page.getParent().getPageCoverRear().setLogoShown(yesOrNo);
        notifyPageUpdated(false);
    }

    public void doShowProfile(boolean yesOrNo) {
        this.page.getParent().getPageCoverRear().setProfilePhotoShown(yesOrNo);
        notifyPageUpdated(false);
    }

    /**
     * Returns copy() of the first caption only, or null when the page has none.
     */
    public WDCaption getCaption() {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions == null || captions.size() <= 0) {
            return null;
        }
        return captions.get(0).copy();
    }

    /**
     * Replaces every caption with the given one and saves before the caption's parent is set.
     */
    public void setCaption(WDCaption newCaption) {
        this.page.removeCaptions();
        this.page.addCaption(newCaption);
        this.page.doSave();
        newCaption.setParent(this.page);
    }

    /**
     * Like the other caption setters, acts only on the first caption and does nothing when there
     * is none. A JSONException is printed and the page is not refreshed.
     */
    public void setCaptionFont(CaptionFont newFont) {
        List<WDCaption> captionList = this.page.getAllCaptions();
        if (captionList != null && captionList.size() > 0) {
            try {
                captionList.get(0).setFont(newFont);
                notifyPageUpdated(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setCaptionSize(TextSize txtSize) {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions != null && captions.size() > 0) {
            try {
                captions.get(0).setSize(txtSize);
                notifyPageUpdated(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the other setters, this one never calls notifyPageUpdated, so the new size shows only
     * after something else refreshes the page.
     */
    public void setCaptionSize(int fontSize) {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions != null && captions.size() > 0) {
            try {
                captions.get(0).setFontSize(fontSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setCaptionColor(String colorHex) {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions != null && captions.size() > 0) {
            try {
                captions.get(0).setColor(colorHex);
                notifyPageUpdated(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setCaptionAlign(Alignment align) {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions != null && captions.size() > 0) {
            try {
                captions.get(0).setAlgin(align);
                notifyPageUpdated(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Alignment getCaptionAlign() {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions == null || captions.size() <= 0) {
            return null;
        }
        return captions.get(0).getAlgin();
    }

    /**
     * With no caption it returns white as "#FFFFFF" rather than null.
     */
    public String getCaptionColor() {
        List<WDCaption> captions = this.page.getAllCaptions();
        if (captions == null || captions.size() <= 0) {
            return "#FFFFFF";
        }
        return captions.get(0).getColor();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean isSwapPhoto() {
        return this.swapPhoto;
    }

    /**
     * Redraws only when the page has multi-photo slots and caching is on.
     */
    public void setM_gesture_imageView(ImageTouchView m_gesture_imageView) {
        this.gestureImageView = m_gesture_imageView;
        if (this.gestureImageView != null && isMultiPhotoSlot() && this.cacheEnabled) {
            invalidate();
        }
    }

    /**
     * With no view set, it defaults to the first multi-photo slot's view, else the first page
     * slot's. When a view is set, it is replaced by the view now in its photo's slot if that view
     * holds a different photo. Any exception during that lookup is printed and the old view kept.
     */
    public ImageTouchView getM_gesture_imageView() {
        if (this.gestureImageView == null) {
            if (this.multiPhotoSlots.size() > 0) {
                this.gestureImageView = (ImageTouchView) getImageViewByPhotoSlot(this.multiPhotoSlots.get(0));
            } else {
                ArrayList<PhotoSlot> slots = this.page.getPhotoSlotList();
                if (slots != null && slots.size() > 0) {
                    this.gestureImageView = (ImageTouchView) getImageViewByPhotoSlot(slots.get(0));
                }
            }
        } else {
            try {
                WDPhoto photo = this.gestureImageView.getPhoto();
                ImageTouchView view = (ImageTouchView) getImageViewByPhotoSlotName(photo.getSlotName());
                if (!photo.equals(view.getPhoto())) {
                    this.gestureImageView = view;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.gestureImageView;
    }

    /**
     * Maps each multi-photo slot to its view. The result is empty when there are no multi-photo
     * slots, even if the page has ordinary slots.
     */
    public HashMap<PhotoSlot, ImageTouchView> getSlotImageTouchViewMap() {
        HashMap<PhotoSlot, ImageTouchView> map = new HashMap<>();
        if (this.multiPhotoSlots.size() > 0) {
            Iterator<PhotoSlot> it = this.multiPhotoSlots.iterator();
            while (it.hasNext()) {
                PhotoSlot slot = it.next();
                map.put(slot, (ImageTouchView) getImageViewByPhotoSlot(slot));
            }
        }
        return map;
    }
}
