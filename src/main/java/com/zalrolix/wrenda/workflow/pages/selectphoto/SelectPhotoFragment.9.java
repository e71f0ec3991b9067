/*
 * Drives a photo-picking grid for one photo source. It maps displayed image URLs back to entries
 * in the parent's per-source recycler adapter and forwards each pick or unpick to the parent and
 * the source's provider. Adapter indexes hold album entries first, then photos with date tiles
 * mixed in; every scan starts at albumCount and skips the tiles. parentActivity and source must be
 * set before any lookup, or lookups quietly return null, -1 or false. It also sizes grid columns
 * by orientation, toggles banners, opens other screens and decodes resource bitmaps with one
 * downsampled retry.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BorderImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.MyImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.social.WDSelectMonthActivity;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a shared controller fragment. Derive it to form your GUI for different purpose.
 */
@SuppressLint("NewApi")
public class SelectPhotoFragment extends BaseFragment implements ISelectStatusUpdate,
        IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {

    /**
     * Content observer that reloads the local gallery only while this fragment is showing the
     * Local source; changes seen while another source is shown are ignored.
     */
    public class LocalContentObserver extends ContentObserver {
        public LocalContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // invoke updating
            if (Source.Local == source) {
                reloadLocalSource();
            }
        }
    }

    /**
     * When this is PhotoList, _getPhotoUrls collects URLs whatever the source is; otherwise only
     * the cloud sources are collected.
     */
    public ViewState state;
    /**
     * Owner of the per-source adapters (mixRecycleAdapters), the providers and the selection
     * state; a null value makes URL lookups fail soft.
     */
    public SelectPhotoMainFragment parentActivity;
    protected Album currentAlbum;
    /**
     * Key used to pick both the adapter and the provider out of the parent's maps.
     */
    protected Source source;

    protected GridLayoutCustomRecyclerView mRecyclerView;
    protected FrameLayout m_layout_banner_social;
    protected FrameLayout m_layout_banner_premade;
    protected TextView mEmptyInfoBottom;
    protected TextView mEmptyPhotoViewTxtTitle;
    protected WebView web;


    protected CusGridLayoutManager mLayoutManager;

    /**
     * Long and short screen sides in pixels, filled by updateLayout from the size it is given.
     */
    protected int longScreenSlide = 0;
    protected int shortScreenSlide = 0;

    /**
     * Static, so every instance shares the last column count chosen by updateLayout (8 in
     * landscape, 4 in portrait).
     */
    protected static int cPreferredThumbCount = 0;

    /**
     * Returned as-is by getImageUrls, so callers hold this same list rather than a copy.
     */
    protected ArrayList<String> fullScreenUrls = new ArrayList<String>();
    protected boolean isLandscape = false;
    protected boolean isCreateNewBook = false;

    /**
     * Builds the display URLs of the photo entries in adapter order, picking the field per origin:
     * Local gives path, Instagram gives pathFallBack, and others give lowResPath. These are the
     * same fields _getItemPositionFromUrl compares, so a returned URL can be resolved back to its
     * index. Gives an empty list when neither the state nor the source qualifies, and null when
     * the parent or its adapter map is missing.
     */
    protected ArrayList<String> _getPhotoUrls() {
        ArrayList<String> arrPhotos = new ArrayList<String>();
        if (ViewState.PhotoList == state
                || source == Source.Dropbox
                || source == Source.DropboxListAll
                || source == Source.OneDrive
                || source == Source.GoogleDrive
                || source == Source.Amazon) {
            // Photo list
            if (parentActivity == null || parentActivity.mixRecycleAdapters == null)
                return null;
            // Photos start after the album entries: with 3 albums and 10 photos, the loop reads
            // indexes 3 to 12.
            int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int countAll = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i =0;i < countAll; i++) {
                try {
                    // Checked again on every pass, so if the parent or its adapters turn null
                    // part-way through, the whole result becomes null instead of a partial list.
                    if( parentActivity == null || parentActivity.mixRecycleAdapters == null)
                        return  null;
                    Photo item = parentActivity.mixRecycleAdapters.get(source).getItem(albumCount + i);
                    if (item == null)
                        continue;
                    if (item.isDateTile) {
                        continue;
                    }
                    if (item.from == Source.Local) {
                        arrPhotos.add(item.path);
                    } else if (((item.from == Source.Dropbox | item.from == Source.GoogleDrive | item.from == Source.Amazon | item.from == Source.OneDrive) &&
                            parentActivity.mixRecycleAdapters.get(source).getItem(albumCount + i).getClass().getName().endsWith("Album"))) {
                        // Cloud entries whose runtime class name ends in "Album" are folders, not
                        // photos, so they add no URL.
                        continue;
                    }else  if (item.from == Source.Instagram) {
                        arrPhotos.add(item.pathFallBack);
                    } else {
                        arrPhotos.add(item.lowResPath);
                    }
                }catch(Exception ex){
                    // A failure on one entry is reported and the scan moves on to the next entry.
                    PhotobookLogger.sendExceptionToGA(ex);
                }
            }
        }
        return arrPhotos;
    }

    /**
     * return whether this image have been selected.
     */
    @Override
    public boolean isItemSelected(String foldedFileUri) {
        // Resolves the URL to an adapter index, then asks the parent for that photo's border
        // status. Any status other than NONE_SELECTED counts as selected, including PAGE_SELECTED.
        if (parentActivity == null || parentActivity.mixRecycleAdapters == null) {
            return false;
        }

        int selectedPosition = _getItemPositionFromUrl(foldedFileUri);
        if (selectedPosition == -1) {
            return false;
        }
        Photo foundObj = parentActivity.mixRecycleAdapters.get(source).getItem(selectedPosition);
        if (foundObj == null)
            return false;

        return parentActivity.isSelectedPhoto(foundObj)==BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED?false:true;

    }

    /**
     * return whether this image selected by Current Page
     */
    @Override
    public boolean isCurrentPageSelected(String foldedFileUri) {

        if (parentActivity == null || parentActivity.mixRecycleAdapters == null) {
            return false;
        }

        int selectedPosition = _getItemPositionFromUrl(foldedFileUri);
        if (selectedPosition == -1) {
            return false;
        }
        Photo foundObj = parentActivity.mixRecycleAdapters.get(source).getItem(selectedPosition);
        if (foundObj == null)
            return false;

        // Narrower than isItemSelected: only the PAGE_SELECTED status gives true.
        return parentActivity.isSelectedPhoto(foundObj)==BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
    }

    /**
     * callback this method when user click the photo.
     *
     * @param foldedFileUri file uri that is ready for displaying.
     */
    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String foldedFileUri, Activity context) {
        // A URL that matches no photo entry is refused before any selection state is touched.
        int selectedPosition = _getItemPositionFromUrl(foldedFileUri);
        if (selectedPosition == -1) {
            // Cannot find the particular image for selection
            return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
        }
        // OnSelectPhotoItem makes the actual selection against the current album, and its result
        // is passed back unchanged.
        SelectPhotoPicker.PhotoWillSelectReturnType ret = this.OnSelectPhotoItem(selectedPosition, context, this.currentAlbum);
        ret.isSelectable();
        // Records the picked index on the album, the provider and the parent, so that returning to
        // this album can restore the last position used.
        if (currentAlbum != null && this.parentActivity != null) {
                this.currentAlbum.latestPosition = selectedPosition;
                // A list-all Dropbox view tags the album with its own source, while the provider
                // used below is still the plain Dropbox one.
                if (this.source == Source.DropboxListAll) {
                    this.currentAlbum.from = Source.DropboxListAll;
                }
                try {
                    // DropboxListAll has no provider of its own, so the Dropbox provider is used,
                    // but the real source is still passed along. A failure here is printed and
                    // swallowed, so the selection result is returned anyway.
                    this.parentActivity.providers.get(
                            this.source == Source.DropboxListAll
                                    ? Source.Dropbox
                                    : this.source
                    ).setOperatedPosition(
                            this.source == Source.DropboxListAll
                                    ? currentAlbum
                                    : this.currentAlbum
                            , this.source, selectedPosition);
                }catch(Exception ex){
                    ex.printStackTrace();
                }

                if (this.source == Source.DropboxListAll) {
                    parentActivity.setLatestPosition(currentAlbum);
                } else {
                    parentActivity.setLatestPosition(this.currentAlbum);
                }
        }
        return ret;
    }

    /**
     * cancel select the photo; always returns false
     */
    @Override
    public boolean deSelectItem(String foldedFileUri) {
        int selectedPosition = _getItemPositionFromUrl(foldedFileUri);
        if (selectedPosition == -1) return false;
        // Same bookkeeping as selectItem after clearing the selection. Here the provider call has
        // no try block, so an exception from it reaches the caller.
        this.OnClearSelectionPhotoItem(selectedPosition);
        if (currentAlbum != null && this.parentActivity != null) {
            this.currentAlbum.latestPosition = selectedPosition;
            if (this.source == Source.DropboxListAll) {
                this.currentAlbum.from = Source.DropboxListAll;
            }
            this.parentActivity.providers.get(
                    this.source == Source.DropboxListAll
                            ? Source.Dropbox
                            : this.source
            ).setOperatedPosition(
                    this.source == Source.DropboxListAll
                            ? currentAlbum
                            : this.currentAlbum
                    , this.source, selectedPosition);

            if (this.source == Source.DropboxListAll) {
                parentActivity.setLatestPosition(currentAlbum);
            } else {
                parentActivity.setLatestPosition(this.currentAlbum);
            }
        }
        return false;
    }

    /**
     * callback this method when user click the done button
     * return true if the flow achieve the end.
     */
    @Override
    public boolean onFinished() {

        // Three exits: single-select mode dismisses the picker, half-screen mode finishes the host
        // activity, and full mode moves on to the next page. parentActivity must be non-null here.
        if (parentActivity.isSingleSelectMode()) {
            parentActivity.dismiss();
        } else if (parentActivity.isHalfScreenSelectMode()) {
            parentActivity.getActivity().finish();
        } else {
            // jump to next page
            parentActivity.onNextPressed();
        }
        return true;
    }

    @Override
    public ArrayList<String> getImageUrls() {
        return fullScreenUrls;
    }

    /**
     * get item position from url
     */
    protected int _getItemPositionFromUrl(String imageUrl) {
        // Linear scan comparing the URL case-insensitively with the field matching each entry's
        // origin. It returns the absolute adapter index albumCount + i: with 2 albums, a match on
        // the fifth photo (i = 4) returns 6. It returns -1 when nothing matches, when an input is
        // null, or on any exception during the scan.
        if (parentActivity == null || parentActivity.mixRecycleAdapters == null) return -1;
        if (imageUrl == null) return -1;
        try {
            int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int countAll = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < countAll; i++) {
                final Photo item = parentActivity.mixRecycleAdapters.get(source).getItem(albumCount + i);
                if (item == null)
                    continue;
                if (item.isDateTile) {
                    continue;
                } else if (item.from == Source.Local) {
                    // Local photos are matched only on their file path.
                    if (item.path.compareToIgnoreCase(imageUrl) == 0) return albumCount + i;
                } else if ((item.from == Source.Dropbox | item.from == Source.GoogleDrive | item.from == Source.OneDrive)
                        && item.getClass() != null
                        && item.getClass().getName() != null
                        && item.getClass().getName().endsWith("Album")) {
                    // cloud albums are not photos
                    continue;
                } else {
                    // Instagram entries match on either path or pathFallBack, since _getPhotoUrls
                    // hands out pathFallBack for them.
                    if (item.from == Source.Instagram) {
                        if (item.path.compareToIgnoreCase(imageUrl) == 0
                                || item.pathFallBack.compareToIgnoreCase(imageUrl) == 0) return albumCount + i;
                    } else {
                        // An empty lowResPath can never match, which keeps a blank URL from
                        // hitting an entry.
                        if (TextUtils.isEmpty(item.lowResPath) == false &&  item.lowResPath.compareToIgnoreCase(imageUrl) == 0) return albumCount + i;
                    }
                }
            }
        }catch (Exception ex){
            //Exception can appear here
            return -1;
        }
        return -1;
    }

    /**
     * Turns a photo offset into an adapter offset by adding one for each date tile among the
     * selectedPosition entries that start at position. Example: position 0, selectedPosition 5 and
     * one tile in the first five entries gives 6. The scanned range itself is not widened for the
     * tiles it finds.
     */
    protected int _reCorrectPositionFullScreen(int position, int selectedPosition) {

        int newPosition = position + selectedPosition;
        int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        for (int i = albumCount + position;
             i < albumCount + selectedPosition + position; i++) {
            Photo item = parentActivity.mixRecycleAdapters.get(source).getItem(i);
            if (item == null)
                continue;
            if (item.isDateTile) {
               newPosition ++;
            }
        }

        return newPosition;
    }

    /**
     * Counts the entries before the matching photo while leaving out date tiles and cloud album
     * entries; their decrement cancels the increment at the end of the loop. Example: tile, photo
     * A, tile, target photo gives 1. A null entry still counts one, and with no match the result
     * is the count of every counted entry.
     */
    protected int _reCorrectPositionFromPhoto(Photo p) {
        int position = 0;
        int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        int countAll = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
        for (int i = albumCount; i < albumCount + countAll; i++) {
            Photo item = parentActivity.mixRecycleAdapters.get(source).getItem(i);
            if (item == null) {
                position++;
                continue;
            }
            if (item.isDateTile) {
                position--;
            } else if (item.from == Source.Local) {
                // Local entries compare path; every other origin, Instagram included, compares
                // lowResPath in the last branch.
                if (item.path.compareToIgnoreCase(p.path) == 0) break;
            } else if (!(item != null
                    && item.getClass() != null
                    && item.getClass().getName() != null
                    && !item.getClass().getName().endsWith("Album"))
                    && (item.from == Source.Dropbox | item.from == Source.GoogleDrive | (item.from == Source.Amazon) | item.from == Source.OneDrive)
                    ) {
                position--;
            } else {
                if (item.lowResPath.compareToIgnoreCase(p.lowResPath) == 0) break;
            }
            position++;
        }
        return position;
    }

    /**
     * Compares the default display's pixel width and height; a square screen counts as portrait.
     * An attached activity is needed.
     */
    public boolean isLandscape() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;
        int deviceHeight = metrics.heightPixels;
        AppLogger.d(TAG, "isLandscape--->metrics = (" + deviceWidth + ", " + deviceHeight + ")");
        return deviceWidth > deviceHeight;
    }

    /**
     * Opens the projects screen with the premade-book tab shown. It starts on "freeprintsbooks"
     * when new premade books exist, or when premade books exist and the book list is non-null,
     * because size() >= 0 holds for any list. Otherwise it starts on "inprogress".
     */
    protected void jumpToMyBooksFreeprintsBooks() {
        Intent intent = new Intent(getActivity(), WDMyProjectsActivity.class);
        List<PhotoBookManager.PhotoBookInfo> books = PhotoBookManager.getInstance().allPhotoBooks();
        boolean isNewPremade = PremadeBooksHelper.getInstance().hasNewPremadeBooks();
        boolean isPremade = PremadeBooksHelper.getInstance().hasPremadeBooks();
        String sTabStart = null;
        if (isNewPremade || (isPremade && books != null && books.size() >= 0)) sTabStart = "freeprintsbooks";
        else sTabStart = "inprogress";
        WDMyProjectsActivity.prepareIntent(intent, null, sTabStart);
        intent.putExtra("show_premadebook_tab", true);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    @Override
    public void setIsCreateNewBook(boolean isCreateNewBook) {
        this.isCreateNewBook = isCreateNewBook;
    }

    /**
     * The social banner is hidden in every branch. The premade banner is shown only for FreePrints
     * with a FreePrints premade count above zero, or for Instagram with an Instagram premade count
     * above zero. Views that are null are skipped.
     */
    protected void updateBanner() {
        if ((source == Source.FreePrints || source == Source.Instagram )) {
                if(source == Source.FreePrints && PremadeBooksHelper.getInstance().getFreePrintsPremadeCount() > 0){
                    if (m_layout_banner_social != null)
                        m_layout_banner_social.setVisibility(View.GONE);
                    if(m_layout_banner_premade != null){
                        m_layout_banner_premade.setVisibility(View.VISIBLE);
                    }
                }else if(source == Source.Instagram && PremadeBooksHelper.getInstance().getInstrgamPremadeCount() > 0){
                    if (m_layout_banner_social != null)
                        m_layout_banner_social.setVisibility(View.GONE);
                    if(m_layout_banner_premade != null){
                        m_layout_banner_premade.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (m_layout_banner_social != null)
                        m_layout_banner_social.setVisibility(View.GONE);
                    if(m_layout_banner_premade != null){
                        m_layout_banner_premade.setVisibility(View.GONE);
                    }
                
            }

        } else {
            if (m_layout_banner_social != null)
                m_layout_banner_social.setVisibility(View.GONE);
            if(m_layout_banner_premade != null){
                m_layout_banner_premade.setVisibility(View.GONE);
            }
        }

    }



    /**
     * Holds a slot rectangle's x, y, width and height as given to the constructor; the fields are
     * public and can be changed.
     */
    public static class BannerButtonInfo {

        public BannerButtonInfo(float x, float y, float w, float h) {
            xslot = x;
            yslot = y;
            wslot = w;
            hslot = h;
        }

        public float xslot = 0.f;
        public float yslot = 0.f;
        public float wslot = 0.f;
        public float hslot = 0.f;
    }
    /**
     * Fresh options each call, so inSampleSize starts at its default of 0, which decodeSafeImage
     * raises to 1 on the first try.
     */
    public Bitmap loadBitmap(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return decodeSafeImage(PurpleRainApp.getLastInstance(), id, options, true);
    }
    /**
     * Decodes through the fragment's getResources(), so the context argument is only passed on to
     * the retry call.
     */
    protected Bitmap decodeSafeImage(Context context, int resourceId,BitmapFactory.Options options, boolean firstAttempt) {
        Bitmap bmp = null;
        try {
            // First try uses max(1, current) and a retry doubles it. With fresh options the first
            // try decodes at 1 and the retry at 2, since the first try already stored 1 in the
            // options.
            options.inSampleSize = Math.max(1, options.inSampleSize) * (firstAttempt ? 1 : 2);
            bmp = BitmapFactory.decodeResource( getResources() ,resourceId, options);
        } catch (Exception e) {
            e.printStackTrace();
            if (firstAttempt)
                bmp = decodeSafeImage(context, resourceId, options, false);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            // Requests a collection before the smaller retry; if the retry also fails, null is
            // returned and no third try is made.
            System.gc();
            if (firstAttempt)
                bmp = decodeSafeImage(context, resourceId, options, false);
        }
        return bmp;
    }
    /**
     * Passes the source title under PHOTO_SOURCE, so source must be non-null.
     */
    protected void jumpToSelectSocialSite() {
        Intent intent = new Intent(getActivity(), WDSelectMonthActivity.class);
        intent.putExtra("PHOTO_SOURCE", source.getTitle());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Landscape uses 8 columns over the full long side; portrait uses 4 columns over the short
     * side minus the column count. Example: portrait width 1080 gives (1080 - 4) / 4 = 269 px, and
     * landscape width 1920 gives 1920 / 8 = 240 px. The result goes to the parent as a square
     * thumb size. mLayoutManager must be set once mRecyclerView is.
     */
    private void updateLayout( final int width, final  int height){
        if(mRecyclerView == null || getActivity() == null){
            return;
        }

            int recyclerWidth;
            if (isLandscape()) {
                longScreenSlide = width;
                shortScreenSlide = height;
                cPreferredThumbCount = 8;
                recyclerWidth = longScreenSlide;
            } else {
                longScreenSlide = height;
                shortScreenSlide = width;
                cPreferredThumbCount = 4;
                recyclerWidth = shortScreenSlide - cPreferredThumbCount;
            }

            mLayoutManager.setSpanCount(cPreferredThumbCount);

            int thumbSize = recyclerWidth / cPreferredThumbCount;

            if (parentActivity != null)
                parentActivity.setPhotoSourceSize(thumbSize, thumbSize);
            updateEmptyPhotoView();
        }

        /**
         * Compact landscape means the recycler is already laid out (height above 0) and either its
         * height or the short side is under 120 dp. Then the bottom info is hidden and the title
         * is centered. Every other case, including a recycler not yet measured, puts the title
         * above the info text and shows the info. A rule value of 0 turns that rule off.
         */
        private void updateEmptyPhotoView(){
            if(mRecyclerView.getHeight() > 0 &&
                    (mRecyclerView.getHeight() < WrendaCommonUtils.dipToPixels(120) || shortScreenSlide < WrendaCommonUtils.dipToPixels(120)) && isLandscape()){
                if(mEmptyInfoBottom != null)
                    mEmptyInfoBottom.setVisibility(View.INVISIBLE);
                if(mEmptyPhotoViewTxtTitle != null){
                    RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams)mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                    layoutParams.addRule(RelativeLayout.ABOVE, 0);
                    mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }
            }else if(mRecyclerView.getHeight() >= WrendaCommonUtils.dipToPixels(120) && !isLandscape()){
                if(mEmptyPhotoViewTxtTitle != null){
                    RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams)mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.emptyPhotoViewTxtInfo);
                    mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }
                if(mEmptyInfoBottom != null)
                    mEmptyInfoBottom.setVisibility(View.VISIBLE);

            }else{
                if(mEmptyPhotoViewTxtTitle != null){
                    RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams)mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.emptyPhotoViewTxtInfo);
                    mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }
                if(mEmptyInfoBottom != null)
                    mEmptyInfoBottom.setVisibility(View.VISIBLE);
            }
        }

    /**
     * WebView calls must run on the UI thread, so the load is posted there. It is skipped when the
     * activity is gone or finishing, and web must already be set.
     */
    private void loadUrlInMainThread(final String url){

        final Activity context =getActivity();
        if(null != context && !context.isFinishing()){
            context.runOnUiThread( () -> web.loadUrl(url) );
        }

    }



    /**
     * Always reports the image view as disabled.
     */
    @Override
    public boolean EnableImageView() {
        return false;
    }

    @Override
    public void IMyImageViewScrollPosition(int position) {

    }

    /**
     * Does nothing here; as a protected hook, a subclass can supply the scroll-bar computation.
     */
    protected void computeScrollBarPosition(int width , int longScreenSlide){

    }

    /**
     * Returns -1 ("no item") here; a subclass can override it to map a y offset to an item.
     */
    protected int positionYComputeItemPosition(int positionY){
        return -1;
    }

}
