/*
 * Shows one photo source as a grid. `setupGridSource` first holds Local back on API 23+ until the
 * storage permission is granted. Then, according to `state`, it starts an album or photo
 * enumeration on the provider for `source`. The providers answer through `gotAlbum`, `gotPhoto`,
 * `gotCover` and `gotThumb`, which fill the per-source adapter in
 * `parentActivity.mixRecycleAdapters` and hide the progress indicator. The login callbacks post to
 * the UI thread, choose a view state and current album, and re-enter `setupGridSource`. Most
 * callbacks return early once `released` is set, and `mLatestSource`/`mLatestAlbum` let the
 * fragment hand control back to another source or reopen a remembered album.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.InstallIdUtils;
import com.zalrolix.wrenda.tools.PermissionManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.MyImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.local.LocalGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;

@SuppressLint("NewApi")
public class SelectPhotoFragment extends BaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {


    protected static final String TAG = SelectPhotoFragment.class.getSimpleName();
    /**
     * Both storage permissions are passed together as one array to PermissionManager when
     * `setupGridSource` checks access for the Local source.
     */
    public static final String[] PHOTO_PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Key into both `parentActivity.mixRecycleAdapters` and `parentActivity.providers`, so it
     * decides which adapter is filled and which provider is asked.
     */
    protected Source source;
    /**
     * Selects the branch in `setupGridSource` and `reloadLocalSource`; any value other than
     * AlbumList or PhotoList does nothing there.
     */
    public ViewState state;

    /**
     * Album being listed; null means the top level. `gotAlbum` accepts root albums (null parentID)
     * only while this is null, and otherwise only children whose parentID equals its id.
     */
    protected Album currentAlbum;
    /**
     * Remembered position: `setupGridSource` reopens this album for Local when `currentAlbum` is
     * null, and `transmitToOtherSource` clears both fields.
     */
    protected Album mLatestAlbum;
    protected Source mLatestSource;
    /**
     * When true the grid binds the DropboxListAll adapter instead of the one for `source`, and
     * PhotoList loading keeps the existing items rather than clearing them.
     */
    public boolean mDropboxListAll = false;
    protected boolean _stopSelectAll;

    /**
     * Once true, the provider and login callbacks below return without touching views or adapters.
     */
    protected boolean released = false;
    /**
     * Base grid position that `loginFailed` scrolls back to, shifted by the full-screen browser's
     * offset.
     */
    protected int _longClickPos = 0;
    /**
     * True only after `relogin` for GoogleDrive or Picasa. While set, an empty `gotPhoto` callback
     * does not show the empty-folder view; the next non-empty callback resets it.
     */
    protected boolean googleDriveReLogin = false;
    protected RelativeLayout emptyFolderView;
    protected WebView web;
    protected LocalContentObserver contentObserver;


    //Views and parent activity.
    public SelectPhotoMainFragment parentActivity;
    protected ViewGroup vgPermissionPrompt;
    protected GridLayoutCustomRecyclerView mRecyclerView;

    /**
     * True at nine or more photos in this source's adapter; with 8 it returns false.
     */
    protected boolean shallScroolShouldShow() {
        return (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() >= 9);
    }

    @Override
    public void setupGridSource(boolean refresh) {
        AppLogger.d("CloudDriveGalleryProvider", "setupGridSource--->" + state.toString() + ", " + (currentAlbum != null ? currentAlbum.id : null));
        // The Local gate only stops loading on API 23 and above, where storage permission is
        // granted at runtime; below that, enumeration continues even when the check fails.
        if (source == Source.Local) {
            boolean permitted = PermissionManager.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION);
            if (!permitted && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (vgPermissionPrompt != null) {
                    // The prompt view only appears after the system request has been seen once,
                    // because `onRequestPermissionsResult` is what stores this flag.
                    boolean shownPermissionDialog = PreferenceStore.instance().getBoolean(HAVE_SHOWED_PERMISSION_REQUEST, false);
                    if (shownPermissionDialog)
                        vgPermissionPrompt.setVisibility(View.VISIBLE);
                }
                hideProgress();
                return;
            } else {
                if (vgPermissionPrompt != null) {
                    // With permission present the prompt is hidden so it does not cover the grid.
                    vgPermissionPrompt.setVisibility(View.INVISIBLE);
                }
            }
        }
        switch (state) {
            case AlbumList:
                showProgress();
                try {
                    // The adapter and recycler children are emptied before enumerating so items
                    // from the previous album or source do not remain.
                    parentActivity.mixRecycleAdapters.get(source).clear();
                    mRecyclerView.removeAllViews();
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVerticalScrollBarEnabled(true);
                    mRecyclerView.setAdapter(mDropboxListAll ? parentActivity.mixRecycleAdapters.get(Source.DropboxListAll) : parentActivity.mixRecycleAdapters.get(source));
                    // Restores the remembered Local album: albums are enumerated without
                    // notifying, the state moves to PhotoList and the album becomes current.
                    // `mLatestAlbum` is cleared before the recursive call, so that call cannot
                    // take this branch again.
                    if (source == Source.Local && mLatestSource == source && mLatestAlbum != null && currentAlbum == null) {
                        parentActivity.providers.get(source).enumAlbumsWithoutNotification();
                        changeViewStateTo(ViewState.PhotoList);
                        currentAlbum = mLatestAlbum;
                        mLatestAlbum = null;
                        setupGridSource(false);
                    } else {
                        // For Picasa with the empty-folder view already showing, no enumeration is
                        // started and only the spinner is removed.
                        if (Source.Picasa == source && emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {
                            hideProgress();
                        } else
                            parentActivity.providers.get(source).enumAlbums();
                    }
                } catch (Exception e) {
                    // Failures are only reported, so the caller never sees an exception from this
                    // method.
                    PhotobookLogger.sendExceptionToGA(e, "SelectPhotoFragment->setupGridSource->AlbumList:");
                }
                break;
            case PhotoList:
                showProgress();
                try {
                    if (mRecyclerView != null && parentActivity.mixRecycleAdapters.get(source) != null) {
                        mRecyclerView.setVerticalScrollBarEnabled(true);
                        mRecyclerView.setAdapter(mDropboxListAll ? parentActivity.mixRecycleAdapters.get(Source.DropboxListAll) : parentActivity.mixRecycleAdapters.get(source));
                        // In list-all mode the adapter keeps its items, so results from successive
                        // enumerations accumulate.
                        if (!mDropboxListAll) {
                            parentActivity.mixRecycleAdapters.get(source).clear();
                            mRecyclerView.removeAllViews();
                        }
                        mRecyclerView.setVisibility(View.VISIBLE);
                        // The Dropbox provider serves the DropboxListAll source, so photos for it
                        // are requested from the Dropbox entry.
                        if (source == Source.DropboxListAll) {
                            parentActivity.providers.get(Source.Dropbox).enumPhotos(currentAlbum, refresh);
                        } else
                            parentActivity.providers.get(source).enumPhotos(currentAlbum, refresh);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PhotobookLogger.sendExceptionToGA(e, "SelectPhotoFragment->setupGridSource->PhotoList:");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Stored for every request code, so any permission result marks the system dialog as
        // already shown.
        PreferenceStore.instance().putBoolean(HAVE_SHOWED_PERMISSION_REQUEST, true);

        // Only the photo permission request is handled; other codes only set the flag above.
        if (requestCode == PHOTO_PERMISSION_REQUEST_CODE) {
            // On grant the grid is reloaded; on denial only the spinner is removed, and a later
            // `setupGridSource` will show the prompt view because the flag above is now set.
            if (PermissionManager.getInstance().verifyPermission(grantResults)) {

                InstallIdUtils.checkOldIdExisted();

                refreshGridSource();

            } else {
                hideProgress();
                AppLogger.e(getClass().getSimpleName(), "permission denied");
            }
            return;
        }
    }

    @Override
    public void loginSuccess() {
        // A login that completes after release is ignored.
        if (released)
            return;

        // The body changes views and the progress dialog, so it is posted to the activity's UI
        // thread.
        parentActivity.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Any earlier spinner is replaced by the fetching message shown while the source
                // loads.
                hideProgress();
                showProgress(RegionHelper.getString(R.string.TXT_FETCHING), RegionHelper
                        .getString(R.string.TXT_GETTING_HISTORY_MSG));

                // Each source picks its own start. Instagram enumerates albums and lists photos,
                // and the cloud drives list photos of the root album. SnapFish and all other
                // sources open on the album list.
                if (Source.Instagram == source) {
                    parentActivity.providers.get(source).enumAlbums();
                    changeViewStateTo(ViewState.PhotoList);
                } else if (Source.GoogleDrive == source) {
                    changeViewStateTo(ViewState.PhotoList);
                    // A current album with a null or empty path, for example "", is replaced by
                    // the provider's root album.
                    if (currentAlbum == null || currentAlbum.path == null || currentAlbum.path.isEmpty())
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                } else if (Source.Amazon == source) {
                    changeViewStateTo(ViewState.PhotoList);
                    if (currentAlbum == null || currentAlbum.path == null || currentAlbum.path.isEmpty()) {
                        // Amazon also empties its adapter before switching to the root album, so
                        // entries from an earlier folder are dropped.
                        parentActivity.mixRecycleAdapters.get(source).clear();
                        AppLogger.d("CloudDriveGalleryProvider", "loginSuccess--->getRootAlbum");
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }
                } else if (Source.OneDrive == source) {
                    OneDriveGalleryProvider provider = (OneDriveGalleryProvider) parentActivity.providers.get(Source.OneDrive);
                    provider.setParentActivity(parentActivity);
                    // OneDrive binds its adapter and starts photo enumeration here only when the
                    // provider reports a completed login.
                    if (provider != null && provider.didLogin()) {
                        changeViewStateTo(ViewState.PhotoList);
                        parentActivity.mixRecycleAdapters.get(source).clear();
                        if (mRecyclerView != null)
                            mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                        if (currentAlbum == null || currentAlbum.path == null || currentAlbum.path.isEmpty())
                            currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                        parentActivity.providers.get(source).enumPhotos(currentAlbum, false);
                    }
                } else if (Source.SnapFish == source) {
                    // Hides the soft keyboard attached to the web view before SnapFish albums are
                    // listed.
                    DeviceUtils.hideSoftKeyboard(parentActivity.getActivity(), web);
                    if (currentAlbum == null) {
                        currentAlbum = parentActivity.providers.get(Source.SnapFish).getRootAlbum();
                    }
                    parentActivity.providers.get(source).enumAlbums();
                    changeViewStateTo(ViewState.AlbumList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }

                // Every branch ends here, so enumeration always restarts for the state chosen
                // above.
                setupGridSource(false);
            }
        });
    }

    @Override
    public void loginFailed() {
        if (released)
            return;
        parentActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A toast is shown only when offline; in every case the UI then falls back to the
                // local gallery.
                boolean isNetworkAvailable = DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance());
                if (!isNetworkAvailable) {
                    ToastHelper.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                }
                try {
                    // An exception while switching to the local gallery is printed and swallowed,
                    // so the source-specific handling below still runs.
                    parentActivity.gotoLocalGallery();

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // For Amazon the view returns to the album list and the grid is refreshed. When
                // returning from the full-screen browser on the same source, it also scrolls back,
                // e.g. `_longClickPos` 10 with offset 3 scrolls to position 13.
                if (source == Source.Amazon) {
                    changeViewStateTo(ViewState.AlbumList);
                    if (parentActivity.mixRecycleAdapters != null) {
                        if (FullScreenPhotoBrowserActivity.isFullScreenBack
                                && parentActivity.getCurrentSource() == source) {
                            if (source == Source.Dropbox
                                    || source == Source.DropboxListAll) {
                                refreshGridSource();
                            } else
                                refreshGrid();
                            // Cleared so that the next failure does a plain refresh instead of
                            // restoring the scroll position.
                            FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                            mRecyclerView
                                    .smoothScrollToPosition(_longClickPos
                                            + FullScreenPhotoBrowserActivity._offsetpos);
                        } else
                            refreshGridSource();
                    }

                    // Stops receiving content-change notifications after an Amazon login failure.
                    if (parentActivity != null && contentObserver != null)
                        parentActivity.getActivity().getContentResolver().unregisterContentObserver(contentObserver);
                } else if (source == Source.Picasa) {
                    hideProgress();
                }
            }
        });
    }

    @Override
    public void relogin() {
        // Only GoogleDrive and Picasa set the flag; every other source clears it.
        googleDriveReLogin = (source == Source.GoogleDrive || source == Source.Picasa);
        onPageScrolled();
    }

    @Override
    public void gotAlbum(com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album loaddedcurrentAlbum) {
        // Even after release the pending hand-off to another source is still carried out.
        if (released) {
            transmitToOtherSource();
            return;
        }

        // Instagram has no album hierarchy here, so any delivered album simply becomes the current
        // one.
        if (Source.Instagram == source) {
            if (loaddedcurrentAlbum != null)
                currentAlbum = loaddedcurrentAlbum;
        } else if (((currentAlbum == null && loaddedcurrentAlbum != null && loaddedcurrentAlbum.parentID == null)
                || (currentAlbum != null && loaddedcurrentAlbum != null && loaddedcurrentAlbum.parentID != null && currentAlbum.id != null && loaddedcurrentAlbum.parentID.equals(currentAlbum.id))) && (parentActivity.mixRecycleAdapters != null)) {

            if (loaddedcurrentAlbum != null) {
                //Skip the album if the adapter already holds one with the same id.
                boolean alreadyAdded = false;
                // Linear scan over the album slots at the start of the adapter. It calls equals on
                // the loaded id, so that id must be non-null.
                for (int k = 0; k < parentActivity.mixRecycleAdapters.get(source).getAlbumCount(); k++) {
                    Album album = (Album) parentActivity.mixRecycleAdapters.get(source).getItem(k);
                    if (loaddedcurrentAlbum.id.equals(album.id)) {
                        alreadyAdded = true;
                        break;
                    }
                }

                if (!alreadyAdded)
                    parentActivity.mixRecycleAdapters.get(source).AddAlbum(loaddedcurrentAlbum);
            } else {
                parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
            }
        }
        // Runs for every delivered album, accepted or not, so the spinner disappears after the
        // first callback.
        hideProgress();
        transmitToOtherSource();
    }

    protected void transmitToOtherSource() {
        // A RecentPhotos grid hops to the local gallery once. Setting `mLatestSource` to
        // RecentPhotos stops the next call from hopping again.
        if (source == Source.RecentPhotos && source != mLatestSource && parentActivity != null) {
            mLatestSource = Source.RecentPhotos;
            parentActivity.gotoLocalGallery();
        } else if (mLatestSource != null && mLatestSource != source && parentActivity != null) {
            mLatestSource = null;
            mLatestAlbum = null;
            parentActivity._setPreviousSourceLocation();
        }
    }

    @Override
    public void gotCover(com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album album, Bitmap cover) {
        if (released)
            return;
        // Only a real cover bitmap triggers a redraw; a null cover just removes the spinner.
        if (cover != null)
            parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
        hideProgress();
    }

    @Override
    public void gotPhoto(com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album album, com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo photo) {
        try {
            AppLogger.d(TAG, "gotPhoto start ");
            if (photo != null) {
                AppLogger.d(TAG, "gotPhoto timestamp: " + photo.timestamp);
            }
            if (released) {
                AppLogger.d(TAG, "gotPhoto end for released!");
                return;
            }
            // Photos from another source are dropped, except in RecentPhotos, which mixes origins.
            if (photo != null && source != Source.RecentPhotos)
                if (photo.from != source) {
                    return;
                }
            try {
                // An album and photo that are both null mean an empty result. The empty-folder
                // view gets FreePrints-specific or generic text, the grid is hidden and select-all
                // is disabled.
                if (album == null && photo == null && !googleDriveReLogin) {
                    TextView emptyFolderViewInfo = (TextView) emptyFolderView.findViewById(R.id.emptyPhotoViewTxtInfo);
                    if (emptyFolderViewInfo != null) {
                        if (source == Source.FreePrints)
                            emptyFolderViewInfo.setText(RegionHelper.getString(R.string.TXT_EMPTY_FOLDER_FREEPRINTS));
                        else
                            emptyFolderViewInfo.setText(RegionHelper.getString(R.string.TXT_EMPTY_FOLDER));
                    }
                    emptyFolderView.setVisibility(View.VISIBLE);
                    updateEmptyPhotoView();
                    mRecyclerView.setVisibility(View.INVISIBLE);
                    hideProgress();
                    parentActivity.setenableSelectAll(false);
                } else {
                    // Any non-empty callback brings the grid back and ends the relogin
                    // suppression.
                    if (emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {
                        emptyFolderView.setVisibility(View.INVISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                    googleDriveReLogin = false;

                    // Only items for the current album, compared case-insensitively by id, are
                    // added. Album instances become sub-folders, other photos mark the album as
                    // having photos, and a null photo only redraws.
                    if (album != null && album.id != null && currentAlbum != null && album.id.equalsIgnoreCase(currentAlbum.id)) {
                        if (photo != null) {
                            if (photo instanceof com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album) {
                                parentActivity.mixRecycleAdapters.get(source).AddAlbum((com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album) photo);
                            } else {
                                if (!currentAlbum._hasPhotos)
                                    currentAlbum._hasPhotos = true;
                                parentActivity.mixRecycleAdapters.get(source).AddPhoto(photo);
                            }
                        } else {
                            parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                        }
                    }
                }

                // Select-all and the bottom bar become available once the current album holds at
                // least one photo.
                if (album != null && currentAlbum != null && album.id != null && album.id.equalsIgnoreCase(currentAlbum.id) && currentAlbum._hasPhotos
                        && parentActivity != null) {

                    parentActivity.setenableSelectAll(true);
                    setBottomBar();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // The spinner is hidden only by callbacks for the current album, so results for other
            // albums leave it showing.
            if (album != null && currentAlbum != null && album.id != null && album.id.equalsIgnoreCase(currentAlbum.id)) {
                hideProgress();
            }
            AppLogger.d(TAG, "gotPhoto end");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void gotThumb(Album album, com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo photo, Bitmap bitmap) {
        if (released)
            return;

        // A thumbnail with a bitmap adds its album to the adapter; a null bitmap is ignored.
        if (bitmap != null) {
            parentActivity.mixRecycleAdapters.get(source).AddAlbum(album);
        }
    }

    @Override
    public void refreshGrid() {
        try {
            // Any refresh takes down the empty-folder view before redrawing the adapter.
            if (emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {
                emptyFolderView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processError() {
        // Only Dropbox sources react: select-all is disabled, the spinner removed and a warning
        // dialog shown. The method returns before the dialog when the fragment has no activity.
        if (source == Source.Dropbox
                || source == Source.DropboxListAll) {
            if (parentActivity != null) {
                parentActivity.setenableSelectAll(false);
            }
            hideProgress();
            if (getActivity() == null) {
                AppLogger.e(TAG, "processError: getActivity = null");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO).setMessage(
                    R.string.TXT_DROP_BOX_ERROR).setPositiveButton(R.string.TXT_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }
            );
            builder.create().show();
        }
    }

    public void reloadLocalSource() {
        if (released) {
            return;
        }
        // Always reloads the Local adapter whatever `source` is, using the provider's direct
        // enumeration after clearing the adapter.
        switch (state) {
            case AlbumList:
                showProgress();
                parentActivity.mixRecycleAdapters.get(Source.Local).clear();
                ((LocalGalleryProvider) parentActivity.providers.get(Source.Local)).enumAlbumsDirectly();
                break;
            case PhotoList:
                showProgress();
                parentActivity.mixRecycleAdapters.get(Source.Local).clear();
                ((LocalGalleryProvider) parentActivity.providers.get(Source.Local)).enumPhotosDirectly(currentAlbum);
                break;
            default:
                break;
        }
    }

    @Override
    public void stopSelectAll(boolean stop) {
        // Only stores the flag; nothing else here reads it.
        _stopSelectAll = stop;
    }

}
