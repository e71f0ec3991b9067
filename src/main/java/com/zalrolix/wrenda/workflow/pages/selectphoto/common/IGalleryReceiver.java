package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.graphics.Bitmap;

/**
 * Receives what a gallery provider finds. gotAlbum(null) ends an album list, gotPhoto(album, null)
 * ends a photo list and gotPhoto(null, null) reports that nothing was found.
 */
public interface IGalleryReceiver {
    void gotAlbum(Album album);

    void gotPhoto(Album album, Photo photo);

    void gotCover(Album album, Bitmap cover);

    void gotThumb(Album album, Photo photo, Bitmap thumb);

    boolean finishGotAlbum(Album album);

    void loginSuccess();

    void loginFailed();

    void relogin();

    void refreshGrid();

    void processError();
}
