/*
 * Base fragment for picking photos from one gallery source, such as the device, a cloud drive or a
 * social service, moving between the Login, AlbumList and PhotoList view states. The maps on
 * parentActivity are shared with the other source fragments: providers load albums per Source, and
 * mixRecycleAdapters feed the grid. Back navigation climbs each source's album tree through its
 * provider's getParentAlbum or getRootAlbum, then rebuilds the grid with setupGridSource. Every
 * view-state change ends in setBottomBar, which decides on the UI thread whether the select-all
 * bar shows. For Dropbox that decision is handed to mDropboxParentFragment.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.clouddrive.CloudDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.MyImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.local.LocalGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.snapfish.SnapFishGalleryProvider;

/**
 * Acts as the selection-status, gallery-receiver and image-view delegate for one source, so a
 * single instance handles both the provider callbacks and the grid taps.
 */
@SuppressLint("NewApi")
public class SelectPhotoFragment extends BaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {
    protected static final String TAG = SelectPhotoFragment.class.getSimpleName();
    /**
     * Holds the providers and mixRecycleAdapters maps keyed by Source and the activity used for
     * UI-thread posting; only refreshGridSource checks it for null, so every other method needs it
     * set first.
     */
    public SelectPhotoMainFragment parentActivity;
    /**
     * Current view state; the back methods branch on it, and setBottomBar reads it when its
     * runnable runs, not when it is posted.
     */
    public ViewState state;
    protected ProgressBar progressIndicator;
    protected WebView web;
    /**
     * Key into both provider and adapter maps; DropboxListAll has no provider of its own and is
     * mapped to Dropbox wherever a provider is fetched.
     */
    protected Source source;
    /**
     * Album shown in PhotoList; the default back path sets it to null, and cloud sources replace
     * it with a parent or root album.
     */
    protected Album currentAlbum;
    protected Album mLatestAlbum; // Latest visited album

    protected GridLayoutCustomRecyclerView mRecyclerView;
    protected TextView mSelectAllPhotos;
    private ScrollView googlePhotoLoginContainer;
    protected View mSelectPhotoBottomBar;

    /**
     * Grid position of the item opened in full screen; refreshBackFromFullScreen adds the
     * browser's offset to it to find where to scroll back to.
     */
    protected int _longClickPos = 0;
    /**
     * When true, the Picasa login container stays GONE even in the Login state.
     */
    protected boolean googleDriveReLogin = false;
    /**
     * Lets a non-FP product still show the select-all bar in PhotoList.
     */
    protected boolean isCreateNewBook = false;

    /**
     * When set and the source is Dropbox or DropboxListAll, bottom-bar and navigation updates go
     * to this fragment instead of this one's views.
     */
    public DropBoxSelectPhotoFragment mDropboxParentFragment;

    protected void refreshBackFromFullScreen() {
        // Adapters are built by the parent; until they exist there is no grid to refresh.
        if(null == parentActivity.mixRecycleAdapters){
            return;
        }

        // The Local source gets a new LocalGalleryProvider bound to this fragment before the
        // refresh below, so the grid is rebuilt from a freshly created provider.
        if(Source.Local == source){
            parentActivity.providers.put(source, new LocalGalleryProvider(this));
        }

        // Position is restored only when the full-screen browser flagged a return and this
        // fragment owns the current source, or when it is the list-all Dropbox fragment while
        // Dropbox is current and the Dropbox parent's view index is 0.
        if(FullScreenPhotoBrowserActivity.isFullScreenBack
            && ((parentActivity.getCurrentSource() == source) || (Source.Dropbox == parentActivity.getCurrentSource() && Source.DropboxListAll == source && mDropboxParentFragment != null && 0 == mDropboxParentFragment.getCurrentView()))){
            // Dropbox variants go through refreshGridSource, which reuses the cached adapter when
            // it has photos; other sources call refreshGrid.
            if (Source.Dropbox == source || Source.DropboxListAll == source){
                refreshGridSource();
            }else{
                refreshGrid();
            }
            // The flag is cleared so that a later refresh takes the plain refreshGridSource path
            // instead of restoring position again.
            FullScreenPhotoBrowserActivity.isFullScreenBack = false;

            // Example: long-click on position 12, then swipe three photos forward in the browser,
            // gives _offsetpos 3, so latestPosition 15 is stored in the album, passed to the
            // provider and scrolled to.
            currentAlbum.latestPosition = _longClickPos + FullScreenPhotoBrowserActivity._offsetpos;
            Source providerSource = source;
            if (Source.DropboxListAll == source){
                providerSource = Source.Dropbox;
            }
            parentActivity.providers.get(providerSource).setOperatedPosition(currentAlbum, source, currentAlbum.latestPosition);
            mRecyclerView.scrollToPosition(_longClickPos + FullScreenPhotoBrowserActivity._offsetpos);
        }else{
            AppLogger.debug(this.getClass().getSimpleName(), "onResume refreshGridSource()");
            refreshGridSource();
        }
    }

    @Override
    public boolean goBackToRoot() {
        boolean ret = false;
        if (state == ViewState.Login) {
            if (Source.Facebook == source) {
                //Facebook only
                FacebookGalleryProvider provider = (FacebookGalleryProvider)parentActivity.providers.get(source);
                provider.mPermissionTry = 0;
            }
        } else if (state == ViewState.AlbumList) {
            ret = false;
        } else if (state == ViewState.PhotoList) {
            // These sources have no album level above the photo list, so back is never consumed
            // here.
            if (Source.Instagram == source || Source.RecentPhotos  == source) {
                return false;
            }

            if (Source.Dropbox == source || Source.DropboxListAll == source) {
                // Dropbox's root album is named "/"; at the root, or with no current album, ret
                // stays false and nothing is reloaded.
                if (null == currentAlbum || null == currentAlbum.name || 0 != currentAlbum.name.compareToIgnoreCase("/")) {
                    if (null != currentAlbum) {
                        currentAlbum = parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).getRootAlbum();
                        setupGridSource(false);
                        ret = true;
                    } else if (null == currentAlbum) {
                        ret = false;
                    } else {
                        ret = false;
                    }
                }
                // The thumbnail cacher is shut down on every Dropbox back, whether or not the
                // album changed.
                DropboxThumbnailCacher.sharedController().ShutDown();
                return ret;
            }

            if (Source.OneDrive == source) {
                // OneDrive and Google Drive roots are recognised by the name "root"; Amazon below
                // compares ids with CloudDriveGalleryProvider.mRootAlbum, and SnapFish compares
                // its id with "root".
                if (null == currentAlbum || null == currentAlbum.name || 0 != currentAlbum.name.compareToIgnoreCase("root")) {
                    if (null != currentAlbum) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                        setupGridSource(false);
                        ret = true;
                    } else if (currentAlbum == parentActivity.providers.get(source).getRootAlbum()) {
                        ret = false;
                    } else {
                        ret = false;
                    }
                }
                return ret;
            }

            if (Source.GoogleDrive == source) {
                if (null == currentAlbum || null == currentAlbum.name || 0 != currentAlbum.name.compareToIgnoreCase("root")) {
                    if (null != currentAlbum){
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                        setupGridSource(false);
                        ret = true;
                    }
                }
                return ret;
            }

            if (Source.Amazon == source) {
                if (null == currentAlbum || null == currentAlbum.id || 0 != currentAlbum.id.compareToIgnoreCase(CloudDriveGalleryProvider.mRootAlbum.id)) {
                    if (null != currentAlbum) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                        setupGridSource(false);
                        ret = true;
                    }
                }
                return ret;
            }

            //refresh grid firstly
            if (Source.SnapFish == source){
                // SnapFish refreshes the grid before deciding, and switches to AlbumList when it
                // jumps to root, because its root level is shown as an album list.
                refreshGrid();
                if (null == currentAlbum || null == currentAlbum.id || 0 != currentAlbum.id.compareToIgnoreCase("root")) {
                    if (null != currentAlbum) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                        changeViewStateTo(ViewState.AlbumList);
                        setupGridSource(false);
                        ret = true;
                    }
                }
                return ret;
            }

            //Default
            changeViewStateTo(ViewState.AlbumList);
            currentAlbum = null;
            mLatestAlbum = null;
            refreshGrid();
            setupGridSource(false);
            ret = true;
        }

        return ret;
    }


    @Override
    public boolean goBackIfNeeded() {
        boolean ret = false;
        if (state == ViewState.Login) {
            if (Source.Facebook == source) {
                //Facebook only
                FacebookGalleryProvider provider = (FacebookGalleryProvider)parentActivity.providers.get(source);
                provider.mPermissionTry = 0;
            }
        } else if (state == ViewState.AlbumList) {
            ret = false;
        } else if (state == ViewState.PhotoList) {
            if (Source.Instagram == source || Source.RecentPhotos  == source) {
                setBottomBar();
                return false;
            }

            if (Source.Dropbox == source || Source.DropboxListAll == source) {
                if (null == currentAlbum || null == currentAlbum.name || 0 != currentAlbum.name.compareToIgnoreCase("/")) {
                    if (null != currentAlbum) {
                        // Parent lookup needs the concrete Dropbox provider, since the shared
                        // provider type is only used for getRootAlbum here.
                        currentAlbum = ((DropboxGalleryProvider)parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source)).getParentAlbum(currentAlbum);
                        setupGridSource(false);
                        ret = true;
                    } else if (null == currentAlbum) {
                        ret = false;
                    } else {
                        ret = false;
                    }
                }
                DropboxThumbnailCacher.sharedController().ShutDown();
                setBottomBar();
                return ret;
            }

            if (Source.OneDrive == source) {
                if (null == currentAlbum || null == currentAlbum.name || 0 != currentAlbum.name.compareToIgnoreCase("root")) {
                    if (null != currentAlbum) {
                        currentAlbum = ((OneDriveGalleryProvider)parentActivity.providers.get(source)).getParentAlbum(currentAlbum);
                        setupGridSource(false);
                        ret = true;
                    } else if (currentAlbum == parentActivity.providers.get(source).getRootAlbum()) {
                        ret = false;
                    } else {
                        ret = false;
                    }
                }
                setBottomBar();
                return ret;
            }

            if (Source.GoogleDrive == source) {
                if (null == currentAlbum || null == currentAlbum.name || 0 != currentAlbum.name.compareToIgnoreCase("root")) {
                    if (null != currentAlbum) {
                        currentAlbum = ((GoogleDriveGalleryProvider)parentActivity.providers.get(source)).getParentAlbum(currentAlbum);
                        // A null parent from the Google Drive provider is treated as the root
                        // album, so the grid always has an album to load.
                        if (null == currentAlbum) {
                            currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                        }
                        setupGridSource(false);
                        ret = true;
                    }
                }
                setBottomBar();
                return ret;
            }

            if(Source.Amazon == source) {
                if (null == currentAlbum || null == currentAlbum.id || 0 != currentAlbum.id.compareToIgnoreCase(CloudDriveGalleryProvider.mRootAlbum.id)) {
                    if (null != currentAlbum) {
                        currentAlbum = ((CloudDriveGalleryProvider)parentActivity.providers.get(source)).getParentAlbum(currentAlbum);
                        setupGridSource(false);
                        ret = true;
                    }
                }
                setBottomBar();
                return ret;
            }

            //refresh grid firstly
            if( Source.SnapFish == source){
                refreshGrid();

                if(null == currentAlbum || null == currentAlbum.id || 0 != currentAlbum.id.compareToIgnoreCase("root")) {
                    if (null != currentAlbum) {
                        currentAlbum = ((SnapFishGalleryProvider)parentActivity.providers.get(source)).getParentAlbum(currentAlbum);
                        // If the parent is SnapFish's first level, the view moves to AlbumList
                        // before the grid is rebuilt, matching how goBackToRoot shows that level.
                        if(currentAlbum.id.equalsIgnoreCase("root")){
                            //It is 1st level, so load root level list albums
                            changeViewStateTo(ViewState.AlbumList);
                        }
                        setupGridSource(false);
                        ret = true;
                    } else if (null == currentAlbum) {
                        ret = false;
                    } else {
                        ret = false;
                    }
                }
                setBottomBar();
                return ret;
            }

            //Default
            changeViewStateTo(ViewState.AlbumList);
            currentAlbum = null;
            mLatestAlbum = null;
            refreshGrid();
            setupGridSource(false);
            ret = true;
        }

        // Reached from Login, from AlbumList and from the default PhotoList path; all of them
        // leave the bar in step with state.
        setBottomBar();
        return ret;
    }

    public void showProgress() {
        // The guard skips the call when the indicator is missing or already visible.
        if (null != progressIndicator && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the same indicator; title and info do not change what is displayed.
     */
    public void showProgress(String title, String info) {
        if (null != progressIndicator && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (null != progressIndicator && progressIndicator.getVisibility() == View.VISIBLE) {
            // INVISIBLE rather than GONE keeps the indicator's layout space, so the views around
            // it do not shift.
            progressIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picasa is routed to googlePhotoChangeViewStateTo; for other sources the web view is visible
     * only in Login, and select-all is disabled in Login and AlbumList but left alone for
     * PhotoList. An exception before the assignment below leaves the old state in place.
     */
    public void changeViewStateTo(ViewState state) {
        try {
            if (source == Source.Picasa) {
                googlePhotoChangeViewStateTo(state);
            } else {
                if (null != web) {
                    web.setVisibility((ViewState.Login == state) ? View.VISIBLE : View.INVISIBLE);
                    if (ViewState.Login == state) {
                        parentActivity.setenableSelectAll(false);
                        web.requestFocus(View.FOCUS_DOWN);
                    } else if (ViewState.AlbumList == state) {
                        parentActivity.setenableSelectAll(false);
                    }
                }
            }

            this.state = state;
            setBottomBar();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Picasa never shows the web view; its login UI is googlePhotoLoginContainer.
     */
    public void googlePhotoChangeViewStateTo(ViewState state) {
        try {
            if (null != web) {
                web.setVisibility(View.INVISIBLE);
                if (ViewState.Login == state) {
                    parentActivity.setenableSelectAll(false);
                    web.requestFocus(View.FOCUS_DOWN);
                } else if (ViewState.AlbumList == state) {
                    parentActivity.setenableSelectAll(false);
                }
            }

            if(null != googlePhotoLoginContainer) {
                // Example: in Login with googleDriveReLogin false the container is VISIBLE; with
                // it true, or in any other state, it is GONE.
                googlePhotoLoginContainer.setVisibility((ViewState.Login == state) ? ((googleDriveReLogin ? View.GONE : View.VISIBLE)) : View.GONE);
            }

            this.state = state;
            setBottomBar();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void setBottomBar() {
        // runOnUiThread lets this be called from provider callbacks on any thread while touching
        // views only on the UI thread.
        parentActivity.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The condition reduces to PhotoList and (isFP or isCreateNewBook); for example, a
                // non-FP product in PhotoList shows the bar only when isCreateNewBook is true.
                if (state == ViewState.PhotoList &&
                        (PAProductManager.getInstance().isFP() || (!PAProductManager.getInstance().isFP() && isCreateNewBook))) {

                    if ((source == Source.Dropbox || source == Source.DropboxListAll) && null != mDropboxParentFragment) {
                        mDropboxParentFragment.setBottomBarVisible();
                    } else {
                        setBottomBarVisible();
                    }
                } else {
                    // In every other case select-all is hidden, but the bar itself stays visible
                    // when the state is still PhotoList.
                    final boolean isPhotoListView = (state == ViewState.PhotoList);

                    if ((source == Source.Dropbox || source == Source.DropboxListAll) && null != mDropboxParentFragment) {
                        mDropboxParentFragment.setBottomBarHide(isPhotoListView);
                    } else {
                        setBottomBarHide(isPhotoListView);
                    }
                }

                // Only the Dropbox parent has a bottom navigation bar, so other sources skip this
                // step.
                if (state == ViewState.PhotoList) {
                    if ((source == Source.Dropbox || source == Source.DropboxListAll) && null != mDropboxParentFragment) {
                        mDropboxParentFragment.setBottomNavigationVisible();
                    }
                } else {
                    if ((source == Source.Dropbox || source == Source.DropboxListAll) && null != mDropboxParentFragment) {
                        mDropboxParentFragment.setBottomNavigationBarHide();
                    }
                }
            }
        });
    }

    @Override
    public void setBottomBarVisible() {
        if (null != mSelectPhotoBottomBar) {
            if (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() > 0) {
                View tmpBtnSelectAllPhotos = mSelectPhotoBottomBar.findViewById(R.id.photos_select_all);
                tmpBtnSelectAllPhotos.setVisibility(View.VISIBLE);

                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);

                if (IsCurAlbumAllSelected()) {
                    mSelectAllPhotos.setText(getString(R.string.TXT_DESELECT_PHOTO));
                } else {
                    mSelectAllPhotos.setText(getString(R.string.TXT_SELECT_ALL));
                }
            } else {
                if (null != mSelectPhotoBottomBar) {
                    View tmpBtnSelectAllPhotos = mSelectPhotoBottomBar.findViewById(R.id.photos_select_all);
                    tmpBtnSelectAllPhotos.setVisibility(View.GONE);

                    if (null != mRecyclerView) {
                        mRecyclerView.getLayoutParams();
                    }
                }

            }
        }
    }

    @Override
    public void setBottomBarVisibleOnFlag(final boolean isAllPhotoSelected) {
        if (null != mSelectPhotoBottomBar) {
            if (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() > 0) {
                if ((source == Source.Dropbox || source == Source.DropboxListAll) && null != mDropboxParentFragment) {
                    mDropboxParentFragment.setBottomBarVisibleOnFlag(isAllPhotoSelected);
                    return;
                }

                View tmpBtnSelectAllPhotos = mSelectPhotoBottomBar.findViewById(R.id.photos_select_all);
                tmpBtnSelectAllPhotos.setVisibility(View.VISIBLE);

                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);

                // Below 500 photos the label is computed from the album; at 500 or more the
                // caller's flag is used instead. Example: 499 photos calls IsCurAlbumAllSelected,
                // 500 photos reads isAllPhotoSelected.
                if(parentActivity.mixRecycleAdapters.get(source).getPhotoCount() < 500){
                    if (IsCurAlbumAllSelected()) {
                        mSelectAllPhotos.setText(getString(R.string.TXT_DESELECT_PHOTO));
                    } else {
                        mSelectAllPhotos.setText(getString(R.string.TXT_SELECT_ALL));
                    }
                }else{
                    if(isAllPhotoSelected){
                        mSelectAllPhotos.setText(getString(R.string.TXT_DESELECT_PHOTO));
                    }else {
                        mSelectAllPhotos.setText(getString(R.string.TXT_SELECT_ALL));
                    }
                }

            } else {
                // hide the select-all button when the album has no photo
                setBottomBarHide(true);
            }
        }
    }

    @Override
    public void setBottomBarHide(boolean isPhotoListView) {
        if (null != mSelectPhotoBottomBar) {
            TextView tmpBtnSelectAllPhotos = (TextView) (mSelectPhotoBottomBar.findViewById(R.id.photos_select_all));
            if (null != tmpBtnSelectAllPhotos) {
                tmpBtnSelectAllPhotos.setVisibility(View.GONE);
            }

            // the bottom bar stays visible only in the photo list
            if (isPhotoListView) {
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
            } else {
                mSelectPhotoBottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses the cached per-source adapter when it already has content, and otherwise rebuilds it
     * with setupGridSource(false); the Login state falls to default and is left unchanged.
     */
    public void refreshGridSource() {
        if (null == parentActivity) {
            AppLogger.error(TAG, "refreshGridSource: parentActivity = null");
            return;
        }

        switch (state) {
            case AlbumList:
                PhotoAlbumRecycleViewAdapter mAlbumRVAdapter = parentActivity.mixRecycleAdapters.get(source);
                // Album lists are judged by item count, while the photo list below is judged by
                // getPhotoCount, so a PhotoList adapter holding items but no photos is rebuilt.
                if (null == mAlbumRVAdapter || mAlbumRVAdapter.getItemCount() <= 0) {
                    setupGridSource(false);
                } else {
                    // The adapter is set again because another source's fragment may have shown
                    // the shared grid in the meantime, then notified so the rows redraw from
                    // current data.
                    mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                }
                break;
            case PhotoList:
                PhotoAlbumRecycleViewAdapter mPhotoRVAdapter = parentActivity.mixRecycleAdapters.get(source);
                if (null == mPhotoRVAdapter || mPhotoRVAdapter.getPhotoCount() <= 0) {
                    setupGridSource(false);
                } else {
                    mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }
}
