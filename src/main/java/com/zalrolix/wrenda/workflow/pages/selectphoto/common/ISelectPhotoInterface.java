/*
 * The contract each source tab of the picker fulfils on top of IGalleryReceiver. One page receives
 * provider results and also answers the host's calls for navigation between albums, bulk and
 * per-day selection, and bottom bar visibility.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.ViewState;

/**
 * One tab page of the photo picker, as SelectPhotoMainFragment drives it: navigation between the
 * album list and an album, bulk selection, and the bottom bar.
 */
public interface ISelectPhotoInterface extends IGalleryReceiver {
    Source getSource();

    ViewState getState();

    Album getCurrentAlbum();

    void setupGridSource(boolean refresh);

    void onPageScrolled();

    boolean goBackIfNeeded();

    boolean goBackToRoot();

    void setPreviousSourceLocation(Source source, Album album);

    void setIsCreateNewBook(boolean isCreateNewBook);

    void setenableSelectAll(boolean enable);

    void hideProgress();

    void release();

    SelectPhotoFragment.LocalContentObserver getContentObserver();

    void setBottomBarVisible();

    void setBottomBarVisibleOnFlag(boolean isAllPhotoSelected);

    void setBottomBarHide(boolean isPhotoListView);

    boolean IsCurAlbumExistPhotos();

    boolean IsCurAlbumAllSelected();

    void OnSelectAllFromCurrentAlbum();

    void OnClearAllFromCurrentAlbum();

    void stopSelectAll(boolean stop);

    /**
     * The dateTitle arguments are the day titles carried in Photo.dateTitle, which group the
     * photos taken on one day.
     */
    boolean isSameTitleAllSelected(String dateTitle);

    int getItemCountSameDateTitle(String dateTitle, int startPosition);

    void OnSelectAllSameDateTitleFromCurrentAlbum(String dateTitle);

    void OnClearAllSameDateTileFromCurrentAlbum(String dateTitle, int startPosition);
}
