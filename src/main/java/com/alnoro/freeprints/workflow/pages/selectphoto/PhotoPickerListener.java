/*
 * Connects the shared photo picker to the FreePrints shopping cart. Selecting a photo finds or
 * creates its cart entry, and unselecting it removes the entry and cancels its upload. Cart
 * entries are matched by uri first; for the cloud sources named in the checks, the photo id is a
 * second key. getPreviewList returns the cart's entries as photo ids or uris, and dismissing the
 * picker opens the size selection screen.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.util.ArrayList;

public class PhotoPickerListener implements SelectPhotoPicker.SelectPhotoPickerListener {
    /**
     * Used only in pickerDismissed, to start the next screen and its transition.
     */
    private Activity activity = null;
    public PhotoPickerListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {
        // Rejects by runtime class name, so any object whose class name ends in Album cannot be
        // selected; a null photo is allowed.
        if (photo  != null && photo.getClass().getName().endsWith("Album")) {
            return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
        }
        return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
    }

    @Override
    public void photoUnselected(Photo photo) {
        // photo must be non-null, because its path and id are read at once.
        CartItem item = null;
        ShoppingCart.CartItem cartItem = ShoppingCart.getInstance().getItemByUri(photo.path);
        // Built only to name the upload task to cancel; it is never added to the cart.
        item = buildPhotoItem(photo);

        if (cartItem != null && item != null) {
            String itemID = cartItem.getItemID();

            // The entry was found by uri, so it is removed by path, and the upload built from the
            // same photo is cancelled.
            ShoppingCart.getInstance().removePhoto(photo.path);
            UploadController.sharedController().cancelTask(item);
        } else {
            // Cloud photos with no uri match get a second lookup by photo id; photos from other
            // sources with no uri match are left alone.
            if (photo.from == Source.OneDrive || photo.from == Source.Dropbox || photo.from == Source.DropboxListAll || photo.from == Source.GoogleDrive || photo.from == Source.Amazon) {
                cartItem = ShoppingCart.getInstance().getItemByPhotoId(photo.id);
            }
            if (cartItem != null) {
                ShoppingCart.getInstance().removePhotoById(photo.id);
                UploadController.sharedController().cancelTask(item);
            }
        }
    }

    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
        return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
    }

    @Override
    public void photoSelected(String storeID, Photo photo, Album album, WDFaceResult faceResult) {
        ShoppingCart.CartItem cartItem;

        // A local photo uses its path as both uri and preview, and gets no album name, item name
        // or photo id.
        if(photo.from == Source.Local) {
            cartItem = ShoppingCart.getInstance().getItemByUri(photo.path);
            if(cartItem == null) {
                cartItem = ShoppingCart.getInstance().addPhoto(photo.path, null, photo.path, photo);
            }

            // On each selection, a square item, new or already in the cart, has its quantity
            // record set to 0; SquareWarningDialog sets it to 1 when the user answers No.
            if(cartItem.isSquare()) {
                cartItem.setUseQuantityRecord(0);
            }
        } else {
            cartItem = ShoppingCart.getInstance().getItemByUri(photo.path);
            if (cartItem == null) {
                // Same fallback as in photoUnselected, so a cloud photo already in the cart under
                // another uri but the same id is not added twice.
                if (photo.from == Source.OneDrive || photo.from == Source.Dropbox || photo.from == Source.DropboxListAll || photo.from == Source.GoogleDrive || photo.from == Source.Amazon) {
                    cartItem = ShoppingCart.getInstance().getItemByPhotoId(photo.id);
                }
            }
            if (cartItem == null) {
                if (photo.from == Source.FreePrints) {
                    // FreePrints photos use their own add method, Dropbox photos are added without
                    // a fallback path, and every other source passes pathFallBack.
                    cartItem = ShoppingCart.getInstance().addFreePrintsPhoto(photo.path, null, photo.lowResPath, photo);
                } else if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) {
                    cartItem = ShoppingCart.getInstance().addPhoto(photo.path, null, photo.lowResPath, photo);
                } else {
                    cartItem = ShoppingCart.getInstance().addPhoto(photo.path, photo.pathFallBack, photo.lowResPath, photo);
                }

                // storeID is stored as the album name; these three fields are set only on a newly
                // created entry.
                cartItem.setAlbumName(storeID);
                cartItem.setItemName(photo.name);

                cartItem.setPhotoId(photo.id, true);
            }

            if (cartItem.isSquare()) {
                cartItem.setUseQuantityRecord(0);
            }
        }
    }

    @Override
    public void pickerDismissed() {
        Intent intent = new Intent(activity, SelectSizeActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intent);

        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
    }

    @Override
    public void pickerCancelled() {

    }

    @Override
    public ArrayList<String> getPreviewList() {
        // Example: a Dropbox item with photo id "abc" and a local item with uri "/x.jpg" give
        // ["abc", "/x.jpg"]. Cloud and FreePrints items with an empty id fall back to their uri.
        // Duplicates are dropped by a linear contains check, so the cost grows with the square of
        // the cart size.
        ArrayList<String> result = new ArrayList<>();
        for(ShoppingCart.CartItem cartItem : ShoppingCart.getInstance().getItems()) {
            Source photoFrom = cartItem.getSource();
            if (photoFrom != null && (photoFrom == Source.OneDrive || photoFrom == Source.Dropbox || photoFrom == Source.DropboxListAll || photoFrom == Source.GoogleDrive || photoFrom == Source.Amazon || photoFrom == Source.FreePrints)) {
                String photoID = cartItem.getPhotoId();
                if(TextUtils.isEmpty(photoID)) {
                    if(!result.contains(cartItem.getUri())) {
                        result.add(cartItem.getUri());
                    }
                } else {
                    if(!result.contains(photoID)) {
                        result.add(photoID);
                    }
                }
            } else {
                if(!result.contains(cartItem.getUri())) {
                    result.add(cartItem.getUri());
                }
            }
        }

        return result;
    }

    /**
     * Copies the photo's paths, dimensions, dates, size, checksum, orientation and social fields
     * into a new upload-controller CartItem, used in this class only as the key for cancelTask.
     */
    private CartItem buildPhotoItem(Photo photo) {
        CartItem item = new CartItem("", "");
        item.setItemID(photo.id);

        // Read back so that the check below tests the id that was set, before any replacement.
        String key = item.getItemID();

        // an empty photo id falls back to a hash of the path and is reported
        if (key == null || TextUtils.isEmpty(key)) {
            item.setItemID(HashUtils.getStringHash(photo.path));

            try {
                // Always true here, since key had to be empty to enter the block. A failure to
                // send the event is caught, so the item is still built.
                if(TextUtils.isEmpty(key)) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty photo id",
                            "FP - createPhotoItemByPhoto", "account="+Preference.getInstallID() + ", cartID="+ PBCart.getInstance().getGuid()+photo.path, 1L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        item.uri = photo.path;
        item.uriFallBack = photo.pathFallBack;
        item.source = photo.from;

        item.preview = photo.lowResPath;
        item.thumbnail = photo.thumbPath;

        item.imageWidth = photo.width;
        item.imageHeight = photo.height;

        item.createdTime = photo.timestamp;
        item.fileSize = photo.size;
        item.md5 = photo.checkSum;

        item.latestModifiedStamp = photo.latestmodifieditemstamp;

        item.orientation = photo.orientation;
        item.clientOrientation = photo.tag_orientation;


        String comment = photo.comment;
        // Strips leading newlines one at a time, so "\n\nNice" becomes "Nice"; a null or empty
        // comment is stored unchanged.
        while (!TextUtils.isEmpty(comment) && comment.startsWith("\n")) {
            comment = comment.replaceFirst("\n", "");
        }
        item.comment = comment;
        item.likesCount = photo.likesCount;
        item.location = photo.location;

        return item;
    }
}
