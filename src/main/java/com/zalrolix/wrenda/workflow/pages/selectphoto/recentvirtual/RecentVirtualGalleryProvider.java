/*
 * Presents the items of the current photo book to a gallery receiver as one virtual album, with no
 * sign-in and no album listing of its own. getRootAlbum builds a fixed album, and enumPhotos turns
 * each cart item into a Photo, hands it to the receiver, then signals that the album is finished.
 * The receiver is held weakly, so it is checked before each callback.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.recentvirtual;

import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class RecentVirtualGalleryProvider extends BaseGalleryProvider {
    /**
     * get() returns null once the receiver has been collected, so every callback first checks it.
     */
    private WeakReference<IGalleryReceiver> receiver;

    public RecentVirtualGalleryProvider(IGalleryReceiver receiver) {
        this.receiver = new WeakReference<IGalleryReceiver>(receiver);
    }

    @Override
    public void pageFinished(String url) {

    }
    @Override
    public Album getRootAlbum() {
        Album album = new Album();
        album.name = "root";
        album.id = "root";
        return album;
    }

    @Override
    public boolean didLogin() {
        // Always reports a signed-in state, matching the null login URL.
        return true;
    }

    @Override
    public boolean enumAlbums() {
        return true;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    // Reports every photo item of the current photo book to the receiver.
    @Override
    public boolean enumPhotos(Album album, boolean refresh) {
        List<CartItem> photos = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems();
        if(photos != null && photos.size() > 0) {
            if(photos.size() > 0) {
                album._hasPhotos = true;
            }

            Iterator<CartItem> iterator = photos.iterator();
            while(iterator.hasNext()) {
                CartItem item = iterator.next();
                Photo photo = new Photo();
                photo.id = item.getPhotoId();
                photo.from = item.getSource();

                photo.path = item.getUri();
                photo.thumbPath = item.getPreview();
                // Thumbnail and low-resolution paths share the same preview value.
                photo.lowResPath = item.getPreview();
                photo.width = item.getImageWidth();
                photo.height = item.getImageHeight();
                photo.latestmodifieditemstamp = item.latestModifiedStamp;

                // Checked per photo, because the receiver can be collected mid-loop; any later
                // photos are then dropped.
                if(receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(album, photo);
                }
            }


            // Sent only after all gotPhoto calls, so the receiver sees the complete set first.
            if(receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(album);
            }
            return true;
        }
        else {
            // On a null or empty list the receiver is still told the album is finished, and false
            // is returned.
            album._hasPhotos = false;
            if(receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(album);
            }
            return false;
        }
    }

    @Override
    public String getLoginURL() {
        return null;
    }
}
