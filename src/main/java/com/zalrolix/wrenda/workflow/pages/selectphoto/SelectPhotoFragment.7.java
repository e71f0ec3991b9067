/*
 * Selects or clears photos in bulk in one album's photo grid, working through a parent fragment
 * that owns adapters and providers keyed by Source, plus the selection state. Each bulk method
 * resets _stopSelectAll and walks adapter positions, offsetting photo indices by the adapter's
 * album count. It selects or clears each photo through OnSelectPhotoItem or
 * OnClearSelectionPhotoItem and collects the positions that need redrawing. It then posts
 * AnimatorsTogether to the UI thread, which animates the borders of visible thumbnails as one set
 * and rebinds the other positions through the adapter. Bulk work runs only in PhotoList state or
 * for one of five listed sources.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BorderImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.MyImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import java.util.ArrayList;

/**
 * Lint NewApi warnings are suppressed for the whole class; the clear methods branch on SDK_INT
 * themselves before invalidating the options menu.
 */
@SuppressLint("NewApi")
public class SelectPhotoFragment extends BaseFragment implements
        ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface,
        MyImageView.IMyImageViewDelegate{

    /**
     * Owns mixRecycleAdapters and providers, both keyed by Source, and the selection state; the
     * bulk methods dereference it, so it must be set before any of them runs.
     */
    public SelectPhotoMainFragment parentActivity;
    /**
     * Bulk select, clear and count proceed when this is ViewState.PhotoList, or when source is
     * Dropbox, DropboxListAll, OneDrive, GoogleDrive or Amazon whatever the state.
     */
    public ViewState state;
    protected static final String TAG = SelectPhotoFragment.class.getSimpleName();

    /**
     * Key into parentActivity.mixRecycleAdapters and, in OnSelectAllFromCurrentAlbum, into
     * parentActivity.providers, where DropboxListAll is looked up as Dropbox.
     */
    protected Source source;
    /**
     * Album whose name is passed to checkPhotoAddValid and onPhotoIsUnselected;
     * OnSelectAllFromCurrentAlbum also writes its latestPosition and, for DropboxListAll, its from
     * field.
     */
    protected Album currentAlbum;
    /**
     * Gives the first and last visible adapter positions that AnimatorsTogether uses to turn an
     * adapter position into a child index.
     */
    protected CusGridLayoutManager mLayoutManager;


    /**
     * Each bulk loop checks this before every item and stops once it is true; each bulk method
     * sets it back to false on entry so an earlier stop does not block a new run.
     */
    protected boolean _stopSelectAll;

    /**
     * Animates every visible position in updateList toward targetState and rebinds the rest
     * through the adapter; finshUpdateList positions are rebound when the animation starts, ends
     * or is cancelled, and may be null.
     */
    protected void AnimatorsTogether(final ArrayList<Integer> updateList, final BorderImageView.BORDER_IMAGE_STATUS targetState, final ArrayList<Integer> finshUpdateList){
        final int min, max;
        min = mLayoutManager.findFirstVisibleItemPosition();
        max = mLayoutManager.findLastVisibleItemPosition();
        AnimatorSet setAnimators = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<Animator>();

        if(parentActivity == null || parentActivity.mixRecycleAdapters == null){
            AppLogger.e(TAG, "AnimatorsTogether: parent activity is null");
            return;
        }

        // The source adapter's thumbnail width is passed to each border animator so the animation
        // fits the cell size.
        int mWidth = parentActivity.mixRecycleAdapters.get(source).mImageWidth;
        for(int i = 0; i < updateList.size(); i++){
            // Positions outside [min, max] are not laid out as visible children, so they are only
            // rebound.
            if(updateList.get(i) > max || updateList.get(i) < min){
                parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i));
                continue;
            }

            // Children are indexed by offset from the first visible position, so with min 10
            // position 12 reads child 2; a missing child falls back to an adapter rebind.
            if(mLayoutManager.getChildAt(updateList.get(i) - min) == null){
                parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i));
            }else{
                BorderImageView selectImage = (BorderImageView)mLayoutManager.getChildAt(updateList.get(i) - min).findViewById(R.id.photoThumb);
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(updateList.get(i));
                // The border animates to targetState, but the status icon shows the photo's actual
                // state from isSelectedPhoto; targetState is used only when the adapter returns no
                // photo.
                BorderImageView.BORDER_IMAGE_STATUS iconState = targetState;
                if(photo != null){
                    iconState = parentActivity.isSelectedPhoto(photo);
                }
                if(selectImage != null){
                    Animator animator = selectImage.getBorderImageViewAnimator(targetState, mWidth);

                    if(animator != null){
                        animators.add(animator);
                    }

                    ImageView selectStatus = (ImageView)mLayoutManager.getChildAt(updateList.get(i) - min).findViewById(R.id.select_status);
                    selectImage.getSelectedStatus();

                    setImageSelectStatus(selectStatus, iconState);
                }else{
                    // A cell without the thumbnail view cannot be animated, so the adapter redraws
                    // it instead.
                    parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i));
                }
            }
        }

        // All collected border animators run together for 300 ms with accelerate-decelerate
        // easing.
        setAnimators.playTogether(animators);
        setAnimators.setDuration(300);
        setAnimators.setInterpolator(new AccelerateDecelerateInterpolator());

        // Start, end and cancel each post the same rebind of finshUpdateList to the UI thread,
        // returning early if the parent or its activity is gone; repeat does nothing.
        setAnimators.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if(parentActivity == null || parentActivity.getActivity() == null){
                    return;
                }
                parentActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(parentActivity != null){
                            for(int i = 0; finshUpdateList != null && i < finshUpdateList.size(); i++){
                                parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(i));
                            }
                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(parentActivity == null || parentActivity.getActivity() == null){
                    return;
                }
                parentActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(parentActivity != null){
                            for(int i = 0; finshUpdateList != null && i < finshUpdateList.size(); i++){
                                parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(i));
                            }
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(parentActivity == null || parentActivity.getActivity() == null){
                    return;
                }
                parentActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(parentActivity != null){
                            for(int i = 0; finshUpdateList != null && i < finshUpdateList.size(); i++){
                                parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(i));
                            }
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        setAnimators.start();
    }

    @Override
    public void OnClearAllSameDateTileFromCurrentAlbum(final String dateTitle, int startPos) {
        // Reset first so a stop requested by an earlier run does not cut this one short.
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();
        if (state == ViewState.PhotoList || source == Source.Dropbox
                || source == Source.DropboxListAll
                || source == Source.OneDrive
                || source == Source.GoogleDrive
                || source == Source.Amazon) {
            // Counts down from the number of selected photos, so the scan can end early: with 3
            // photos selected it stops after the third successful clear, even if later tiles also
            // match.
            int remainingSelected = parentActivity.getPhotoDataSource().size();

            int totalPhotos = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            Photo photo;
            // Starts at startPos and passes over date tiles and photos whose date title is empty
            // or differs from dateTitle ignoring case, so only that date group is cleared.
            for (int i = startPos; i < totalPhotos; i++) {
                if(_stopSelectAll){
                    break;
                }
                photo = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (photo != null && !photo.isDateTile) {
                    if(!TextUtils.isEmpty(photo.dateTitle) && photo.dateTitle.equalsIgnoreCase(dateTitle)){
                        if (OnClearSelectionPhotoItem(i + albumCount)) {
                            remainingSelected--;
                        }
                        // Every matching position is animated, whether or not it was selected
                        // before the clear.
                        updateList.add(i + albumCount);

                        if (remainingSelected == 0) {
                            break;
                        }
                    }
                }
            }
        }

        if(parentActivity != null) {
            // Animation toward NONE_SELECTED, hiding the bottom bar and refreshing the options
            // menu all run on the UI thread; below HONEYCOMB the support variant invalidates the
            // menu.
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(updateList,
                            BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, null);
                    setBottomBarVisibleOnFlag(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        parentActivity.getActivity().supportInvalidateOptionsMenu();
                    } else {
                        parentActivity.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }


    @Override
    public void OnClearAllFromCurrentAlbum() {
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();
        // Date tiles are not cleared; their positions go to AnimatorsTogether as the rebind list
        // so the headers refresh around the animation.
        final ArrayList<Integer> dateTitleList = new ArrayList<>();
        if (state == ViewState.PhotoList || source == Source.Dropbox
                || source == Source.DropboxListAll
                || source == Source.OneDrive
                || source == Source.GoogleDrive
                || source == Source.Amazon) {
            int remainingSelected = parentActivity.getPhotoDataSource().size();

            int totalPhotos = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            Photo photo;
            for (int i = 0; i < totalPhotos; i++) {
                if(_stopSelectAll){
                    break;
                }
                // Loop index i counts photos only, so each read adds albumCount to skip the album
                // items at the head of the adapter.
                photo = parentActivity.mixRecycleAdapters.get(source).getItem(i + albumCount);
                if (photo != null) {
                    if (!photo.isDateTile) {
                        if (OnClearSelectionPhotoItem(i + albumCount)) {
                            remainingSelected--;
                        }
                        updateList.add(i + albumCount);

                        if (remainingSelected == 0) {
                            break;
                        }
                    } else {
                        // A date tile does not count against remainingSelected, so headers never
                        // end the scan.
                        dateTitleList.add(i + albumCount);
                    }
                }
            }
        }

        if(parentActivity != null) {
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(updateList,
                            BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, dateTitleList);
                    setBottomBarVisibleOnFlag(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        parentActivity.getActivity().supportInvalidateOptionsMenu();
                    } else {
                        parentActivity.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    /***
     * clear the selection of the item at the given adapter position
     * @param pos is the adapter position, album items included;
     * @return true for a date tile, otherwise the result of onPhotoIsUnselected.
     */
    protected boolean OnClearSelectionPhotoItem(int pos) {
        boolean cleared = false;

        // cleared stays false when the parent or its adapters are missing, when no item is at pos,
        // or when the lookup or unselect throws; exceptions are reported through sendExceptionToGA
        // rather than rethrown.
        try {
            if(parentActivity == null || parentActivity.mixRecycleAdapters == null){
                return cleared;
            }
            Photo element = parentActivity.mixRecycleAdapters.get(source).getItem(pos);

            if (element != null) {
                if (element.isDateTile) {
                    cleared = true;
                } else {
                    cleared = parentActivity.onPhotoIsUnselected(
                            currentAlbum.name, element, currentAlbum);
                }
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        return cleared;
    }


    /**
     * Counts the run of photos from startPos whose date title equals title ignoring case; nulls
     * and date tiles are passed over, while the first photo with another or empty title ends the
     * run. Example: from startPos 4, items 4 and 5 match, 6 is a date tile, 7 matches and 8
     * differs, giving 3.
     */
    @Override
    public int getItemCountSameDateTitle(String title,int startPos){
        int counts = 0;
        if (ViewState.PhotoList == state
                || Source.Dropbox == this.source
                || Source.DropboxListAll == this.source
                || Source.OneDrive == this.source
                || Source.GoogleDrive == this.source
                ||  Source.Amazon == this.source) {
            Photo photo;
            int totalPhotos = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = startPos; i < totalPhotos; i++) {
                if(_stopSelectAll){
                    break;
                }
                photo = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (photo != null && !photo.isDateTile) {
                    if(!TextUtils.isEmpty(photo.dateTitle) && photo.dateTitle.equalsIgnoreCase(title)){
                        counts++;
                    }else{
                        break;
                    }
                }
            }
        }
        return counts;
    }

    /**
     * Scans all photo positions and tries to select each non-date-tile photo whose date title
     * matches dateTitle, collecting the selected positions for a PAGE_SELECTED animation.
     */
    @Override
    public void OnSelectAllSameDateTitleFromCurrentAlbum(String dateTitle){
        _stopSelectAll = false;
        // select every photo whose date title matches the given one
        if (ViewState.PhotoList == state
                || Source.Dropbox == this.source
                || Source.DropboxListAll == this.source
                || Source.OneDrive == this.source
                || Source.GoogleDrive == this.source
                ||  Source.Amazon == this.source) {

            int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int totalPhotos = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            final ArrayList<Integer> updateList = new ArrayList<>();
            Photo photo;
            for (int i = 0; i < totalPhotos; i++) {
                if(_stopSelectAll){
                    break;
                }
                photo = parentActivity.mixRecycleAdapters.get(source).getItem(i);

                if (photo != null
                        && !photo.isDateTile) {
                    if(!TextUtils.isEmpty(photo.dateTitle) && photo.dateTitle.equalsIgnoreCase(dateTitle)){
                        SelectPhotoPicker.PhotoWillSelectReturnType selectable = OnSelectPhotoItem(i + albumCount, parentActivity.getActivity(), currentAlbum);
                        // A photo that needs confirmation stops the scan and opens a dialog: one
                        // button restarts select all through onSelectAllClicked, the other
                        // dismisses and moves on with onNextPressed.
                        if(selectable == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                            SelectPhotoMainFragment.showConfirmDialog(selectable, parentActivity.getActivity(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            parentActivity.onSelectAllClicked();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            parentActivity.onNextPressed();
                                        }
                                    });
                            break;
                        }else if(selectable == SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG){
                            break;
                        }else if(selectable != null && selectable.isSelectable()){
                            updateList.add(i + albumCount);
                        }
                    }
                }
            }
            // The animation is posted through this fragment's own activity, unlike the clear
            // methods, which use the parent's activity.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(updateList,
                            BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED, null);
                }
            });
        }
        // These two steps run whatever the state or source, right after the animation is queued;
        // updateBottomBar performs the same pair.
        parentActivity.setenableSelectAll(true);
        setBottomBar();
    }

    /**
     * Tries to select every non-date-tile photo of the current album, animates the accepted ones
     * to PAGE_SELECTED, and collects date tile positions to rebind when the animation starts, ends
     * or is cancelled.
     */
    @Override
    public void OnSelectAllFromCurrentAlbum() {
        // select every photo of the current album
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();
        final ArrayList<Integer> finishUpdateList = new ArrayList<>();
        if (ViewState.PhotoList == state
                || Source.Dropbox == this.source
                || Source.DropboxListAll == this.source
                || Source.OneDrive == this.source
                || Source.GoogleDrive == this.source
                ||  Source.Amazon == this.source) {

            int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int totalPhotos = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();

            Photo photo;
            for (int i = 0; i < totalPhotos; i++) {
                if(_stopSelectAll){
                    break;
                }
                photo = parentActivity.mixRecycleAdapters.get(source).getItem(i + albumCount);

                if (photo != null) {
                    if (!photo.isDateTile) {
                        SelectPhotoPicker.PhotoWillSelectReturnType selectable = OnSelectPhotoItem(i + albumCount, parentActivity.getActivity(), currentAlbum);
                        if(selectable == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                            SelectPhotoMainFragment.showConfirmDialog(selectable, parentActivity.getActivity(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            parentActivity.onSelectAllClicked();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            parentActivity.onNextPressed();
                                        }
                                    });
                            break;
                        }else if(selectable == SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG){
                            break;
                        }else if(selectable != null && selectable.isSelectable() && currentAlbum != null){
                            updateList.add(i + albumCount);
                            // The album remembers the adapter position of the most recent
                            // selection; the provider and the parent both receive it.
                            currentAlbum.latestPosition = i + albumCount;
                            // For DropboxListAll the album is tagged with its real source, and the
                            // provider map is queried under Dropbox, since the listing view shares
                            // that provider.
                            if(source == Source.DropboxListAll){
                                currentAlbum.from = source;
                            }
                            parentActivity.providers.get(source == Source.DropboxListAll? Source.Dropbox: source).setOperatedPosition(source == Source.DropboxListAll? currentAlbum: currentAlbum, source, currentAlbum.latestPosition);
                            if(source == Source.DropboxListAll){
                                parentActivity.setLatestPosition(currentAlbum);
                            }else{
                                parentActivity.setLatestPosition(currentAlbum);
                            }
                        }
                    } else {
                        // Date tile positions are only rebound around the animation, never
                        // selected.
                        finishUpdateList.add(i + albumCount);
                    }

                }
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(updateList,
                            BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED, finishUpdateList);
                }
            });
        }

    }


    /**
     * Re-enables select all and refreshes the bottom bar; the same two steps end
     * OnSelectAllSameDateTitleFromCurrentAlbum.
     */
    public void updateBottomBar() {
        parentActivity.setenableSelectAll(true);
        setBottomBar();
    }


    /**
     * tries to select the photo at the given adapter position
     *
     * @param pos adapter position, album items included
     * @return the result of the selection check
     */
    protected SelectPhotoPicker.PhotoWillSelectReturnType OnSelectPhotoItem(int pos, final Activity context, final Album album) {
        Photo photo;
        try {
            // Without a parent, adapters or album nothing can be looked up or selected, so
            // CANNOT_SELECT is returned before any work; a null photo later falls through to the
            // same result.
            if(parentActivity == null || parentActivity.mixRecycleAdapters == null || album == null){
                return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
            }
            photo = parentActivity.mixRecycleAdapters.get(source).getItem(pos);

            if(photo == null){}
            else if(!photo.isDateTile) {
                // The validity check always uses currentAlbum's name, while the selection calls
                // below use the album argument.
                SelectPhotoPicker.PhotoWillSelectReturnType selectable = parentActivity.checkPhotoAddValid(
                        currentAlbum.name, photo, context);
                if(selectable.isSelectable()){
                    // A selectable photo that is already selected on another page is not selected
                    // right away unless the check returned COVER_CAN_SELECT; the user is asked
                    // first.
                    if (selectable != SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT
                            && parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                        // On confirm the photo is selected, the menu refreshed, the activity
                        // finished in single-select mode, and a full-screen browser's selection
                        // count raised.
                        parentActivity.alertAlreadySelectMessageByContext(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                parentActivity.onPhotoSelected(album.name, photo, album, null);
                                context.invalidateOptionsMenu();
                                if (parentActivity.isSingleSelectMode()) {
                                    context.finish();
                                    onFinished();
                                }
                                try {
                                    if (context instanceof FullScreenPhotoBrowserActivity) {
                                        ((FullScreenPhotoBrowserActivity) context).increaseCurrentSelects();
                                    }
                                } catch (Exception e) {
                                    PhotobookLogger.error(e.toString());

                                }
                            }
                        });
                        // Returning CANNOT_SELECT here means bulk callers do not animate this
                        // photo now; it is selected only if the user confirms.
                        return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
                    } else {
                        // Otherwise the photo is selected at once; in single-select mode one
                        // selection finishes the activity and calls onFinished.
                        parentActivity.onPhotoSelected(album.name, photo, album, null);
                        if (parentActivity.isSingleSelectMode()) {
                            context.finish();
                            onFinished();
                        }
                    }
                }
                return selectable;
            }else if(photo != null && photo.isDateTile){
                // Date tiles report CAN_SELECT without changing any selection, so bulk callers can
                // pass over them.
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }
        } catch (Exception e) {
            // A failure during lookup or selection is reported through sendExceptionToGA and ends
            // with CANNOT_SELECT.
            PhotobookLogger.sendExceptionToGA(e);
        }
        return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
    }
}
