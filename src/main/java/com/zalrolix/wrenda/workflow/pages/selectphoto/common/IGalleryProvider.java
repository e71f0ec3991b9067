package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import java.util.ArrayList;

/**
 * A source of albums and photos. Results are reported to the provider's IGalleryReceiver.
 */
public interface IGalleryProvider {
    boolean didLogin();

    String getLoginURL();

    void pageFinished(String url);

    Album getRootAlbum();

    boolean enumAlbums();

    boolean enumAlbumsWithoutNotification();

    boolean enumPhotos(Album album, boolean refresh);

    void release();

    void setOperatedPosition(Album album, Source source, int position);

    int getLastPosition(Album album, Source source);

    ArrayList<Album> getLatestAlums();
}
