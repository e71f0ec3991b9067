/*
 * OneDrive SDK callback base that carries an album and its id for subclasses. Failure prints any
 * stack trace, and success throws, so each subclass that receives results must override success.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;

public class DefaultCallback<T> implements ICallback<T> {
    public static final String SUCCESS_MUST_BE_IMPLEMENTED = "Success must be implemented";
    private static final int AUTHENTICATION_FAILURE = 401;
    public Album mAlbum;
    public String mAlbumId;
    public DefaultCallback(Album album, String albumId) {
        mAlbum = album;
        mAlbumId = albumId;
    }

    @Override
    public void success(final T result) {
        // Reached only when a subclass does not override success, turning that into a runtime
        // error.
        throw new RuntimeException(SUCCESS_MUST_BE_IMPLEMENTED);
    }

    @Override
    public void failure(final ClientException ex) {
        if (ex != null)
            ex.printStackTrace();
    }
}
