package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

/**
 * The photos of a placed order, shown as an album: FreePrintsGalleryProvider loads it from the
 * order's printable photos instead of from an album of the account.
 */
public class FakeAlbum extends Album {
    private static final long serialVersionUID = 1L;

    public String orderId;
}
