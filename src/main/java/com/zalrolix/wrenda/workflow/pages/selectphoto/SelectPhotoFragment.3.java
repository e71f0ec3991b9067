/*
 * Shows one photo source as a grid and keeps each thumbnail's selection state in step with the
 * shared state held by parentActivity, whose adapter and provider maps are looked up by the
 * current source. For cloud sources, tapping a folder-like item opens that folder as the current
 * album instead of selecting it. It also positions the permission prompt once it is laid out, and
 * in the lifecycle callbacks it unregisters its observers and frees its banner bitmaps. The nested
 * content observer reloads the grid when local photos change. parentActivity, source and
 * currentAlbum must be set before selection calls, because they are dereferenced without null
 * checks, apart from currentAlbum in setSelected.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BorderImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ItemClickSupport;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.MyImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

@SuppressLint("NewApi")
public class SelectPhotoFragment extends BaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {
    /**
     * Banner bitmaps owned by this fragment; onDestroy recycles both and clears the fields.
     */
    protected Bitmap m_bmp_banner_portrait;
    protected Bitmap m_bmp_banner_landscape;
    protected static final String TAG = SelectPhotoFragment.class.getSimpleName();

    protected GridLayoutCustomRecyclerView mRecyclerView;
    protected CusGridLayoutManager mLayoutManager;
    public SelectPhotoMainFragment parentActivity = null;
    /**
     * The latest source and album, stored by setPreviousSourceLocation.
     */
    protected Source mLatestSource;
    protected Album mLatestAlbum;
    /**
     * Key used for every lookup in parentActivity.mixRecycleAdapters and parentActivity.providers.
     */
    protected Source source;
    /**
     * Album shown in the grid; while it is null, setSelected does nothing.
     */
    protected Album currentAlbum;
    protected ViewGroup vgPermissionPrompt;

    protected WebView web;

    /**
     * Set by release() once the recycler has lost its adapter and click support.
     */
    protected boolean released = false;
    /**
     * While true, the next sign-in result is dropped instead of handled, and the flag is cleared.
     */
    protected boolean googleDriveReLogin = false;

    /**
     * Removed from the recycler's tree observer in onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener recycleViewLayoutChangeListener;
    /**
     * Unregistered from the activity's content resolver in onDestroyView when it is non-null.
     */
    protected LocalContentObserver contentObserver;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Adds a fresh layout listener so that the prompt margin is recomputed for the new screen
        // size.
        setPermissionLocation();
    }
    /**
     * Picks the check-mark icon for a status: blue for this page, grey for another page, a white
     * circle for none. NO_CHANGES leaves the icon as it is, and any other value, null included,
     * hides it. A null view is ignored.
     */
    protected void setImageSelectStatus(ImageView imageView, BorderImageView.BORDER_IMAGE_STATUS status) {
        if(null != imageView) {
            if (BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED == status) {
                imageView.setImageResource(com.alnoro.wrenda.commonlibrary.R.drawable.ic_checkbox_marked_blue);
                imageView.setVisibility(ImageView.VISIBLE);
            } else if (BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED == status) {
                imageView.setImageResource(com.alnoro.wrenda.commonlibrary.R.drawable.ic_checkbox_marked_grey);
                imageView.setVisibility(ImageView.VISIBLE);
            } else if (BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED == status) {
                imageView.setImageResource(com.alnoro.wrenda.commonlibrary.R.drawable.ic_checkbox_circle_white);
                imageView.setVisibility(ImageView.VISIBLE);
            } else if (BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES == status) {
                // do nothing
            } else {
                imageView.setVisibility(ImageView.INVISIBLE);
            }
        }
    }
    /**
     * Selects or clears one grid position. It returns early for date tiles or when the current
     * state already matches. Rows without a view are changed through the selection callbacks and
     * then rebound. For a visible row it also updates the border and check mark, the bars and the
     * menu. Finally it records the position and refreshes the row's date header.
     */
    protected void setSelected(final int position, boolean isSelected){
        PhotobookLogger.log(TAG, "position:" + position + "is selected:" +isSelected);
        if(currentAlbum == null){
            return;
        }
        // The adapter for the current source supplies the item; a position with no item is only
        // logged.
        final Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(position);
        if(photo == null){
            AppLogger.e(TAG, "photo = null");
            return;
        }
        
        // Date tiles are header rows and cannot be selected.
        if(photo.isDateTile){
            return;
        }
            

        BorderImageView.BORDER_IMAGE_STATUS status = parentActivity.isSelectedPhoto(photo);
        // Compares "selected on this page" with the request. A photo marked on another page counts
        // as not selected here, so a select request goes on past this check.
        if(((status == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED)) == isSelected){
            // the same, no action
            return;
        }

        // Only rows on screen have a view. Off-screen rows are changed through the selection
        // callbacks, and notifyItemChanged is posted to the UI thread so that the row shows its
        // new state when it is bound again.
        final View view = mLayoutManager.findViewByPosition(position);
        if (view == null) {
            PhotobookLogger.log(TAG, "setSelected position:" + position + "is null\ufffd\ufffd");
            if(isSelected){
                OnSelectPhotoItem(position, parentActivity.getActivity(), currentAlbum);
            }else{
                OnClearSelectionPhotoItem(position);
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(position);
                }
            });
            return;
        }
        final BorderImageView imageView = (BorderImageView) view.findViewById(R.id.photoThumb);

        if (imageView != null) {
            // Makes sure the thumbnail accepts a selection before its state is changed.
            if (!imageView.canSelected())
                imageView.setCanSelected(true);

            // View-level guard: a thumbnail marked on either page ignores a select request, and an
            // unmarked one ignores a clear request, so the toggle in onPhotoIsClicked never runs
            // the wrong way.
            if ((imageView.getSelectedStatus() == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) || (imageView.getSelectedStatus() == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED)) {
                if(isSelected)
                    return;
            }
            if(imageView.getSelectedStatus() == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED){
                if(!isSelected)
                    return;
            }
            
            // checkAlbum returns true when the item is a folder it has just opened; only for a
            // real photo does the code below preload, toggle and redraw.
            if(!checkAlbum(photo, position)){
                // A file-scheme path gets the local thumbnail display options; any other scheme
                // gets the remote ones.
                boolean isLocalFile = ImageDownloader.Scheme.ofUri(photo.lowResPath) == ImageDownloader.Scheme.FILE;
                ImageLoader.getInstance().loadImage(photo.lowResPath, PurpleRainApp.getThumbnailDisplayOptions(isLocalFile), null);

                // The parent toggles the photo and returns its new status, which drives both the
                // border width and the check-mark icon.
                status = parentActivity.onPhotoIsClicked(currentAlbum.name, photo, currentAlbum, imageView);
                if (imageView != null) {
                    imageView.setSelection(status, true, parentActivity.mixRecycleAdapters.get(source).mImageWidth);
                    ViewGroup parentGrp = (ViewGroup) imageView.getParent();
                    ImageView checkMarkImage = (ImageView) parentGrp.findViewById(R.id.select_status);
                    setImageSelectStatus(checkMarkImage, status);
                }
                // DropboxListAll has no provider of its own and records its position through the
                // Dropbox provider.
                parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(currentAlbum, source, position);
                currentAlbum.latestPosition = position;
                parentActivity.setLatestPosition(currentAlbum);
            }
            // Refreshes the select-all state, the bottom bar, the title and the options menu;
            // before Honeycomb the menu is invalidated through the support call.
            parentActivity.setenableSelectAll(true);
            setBottomBar();
            parentActivity.updateTitleText();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                parentActivity.getActivity().supportInvalidateOptionsMenu();
            }else{
                parentActivity.getActivity().invalidateOptionsMenu();
            }
        }
        // Runs for both visible rows and rows whose thumbnail view is missing, so the album and
        // provider always record the last position acted on.
        currentAlbum.latestPosition = position;
        parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(currentAlbum, source, position);
        checkAlbum(photo, position);
        // Refreshes the header of the date group this photo belongs to, so that its group state
        // follows the change.
        parentActivity.mixRecycleAdapters.get(source).invalidateDateTitle(photo.dateTitle);

    }







    /**
     * Adds a layout listener that waits until the prompt is as wide as the screen. It then removes
     * itself and sets the top margin of the "access disabled" text. Until the widths match, it
     * stays registered and runs on every layout pass.
     */
    protected void setPermissionLocation() {
        if (vgPermissionPrompt == null) {
            AppLogger.e(TAG, "onGlobalLayout: vgPermissionPrompt = null");
            return;
        }
        vgPermissionPrompt.getViewTreeObserver() .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (vgPermissionPrompt == null) {
                    AppLogger.e(TAG, "onGlobalLayout: vgPermissionPrompt = null");
                    return;
                }

                DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
                if (vgPermissionPrompt.getWidth() == dm.widthPixels) {
                    // Before Jelly Bean only the older removal method exists; both detach this
                    // listener.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        vgPermissionPrompt.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        vgPermissionPrompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    TextView tvPhotoAccessDisable = (TextView)vgPermissionPrompt.findViewById(R.id.tv_photo_access_disable);
                    Button btnSettings = (Button) vgPermissionPrompt.findViewById(R.id.btn_settings);
                    TextView tvAccessDes = (TextView)vgPermissionPrompt.findViewById(R.id.tv_photo_access_des);
                    LinearLayout.LayoutParams tvAccessDisableLayoutParams = (LinearLayout.LayoutParams) tvPhotoAccessDisable.getLayoutParams();
                    //set middle two item to correct location
                    tvAccessDisableLayoutParams.topMargin = (int)((vgPermissionPrompt.getHeight() - tvAccessDes.getHeight() - tvPhotoAccessDisable.getHeight() - btnSettings.getHeight() - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 35.0f)) * 0.5f * 0.6f);
                    tvPhotoAccessDisable.setLayoutParams(tvAccessDisableLayoutParams);

                }

            }
        });
    }
    @Override
    public Album getCurrentAlbum() {
        return currentAlbum;
    }

    /**
     * Stores the latest location. For the listed sources it also makes that album current; for
     * other sources, such as Local or Amazon, currentAlbum is left unchanged.
     */
    @Override
    public void setPreviousSourceLocation(Source recentSource, Album recentAlbum) {
        mLatestSource = recentSource;
        mLatestAlbum = recentAlbum;

        if (source == Source.Dropbox || source == Source.FreePrints || source == Source.Picasa || source == Source.RecentPhotos || source == Source.Flickr || source == Source.GoogleDrive|| source == Source.OneDrive) {
            currentAlbum = mLatestAlbum;
        }
    }


    /**
     * Parses an ampersand-separated query into a Bundle of URL-decoded strings. "a=1&b" gives
     * a="1" and b="". A part with more than one "=", such as "a=1=2", is skipped. A repeated key
     * keeps its last value. Null input gives an empty Bundle, and a decoding exception is only
     * printed.
     */
    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            String array[] = s.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                try {
                    if (v.length == 2)
                        params.putString(URLDecoder.decode(v[0], UTF8), URLDecoder.decode(v[1], UTF8));
                    else if (v.length == 1)
                        params.putString(URLDecoder.decode(v[0], UTF8), "");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return params;
    }


    /**
     * For Dropbox, Google Drive, OneDrive and Amazon items, it checks the runtime class of the
     * adapter item at the position. If the class name ends in "Album", that item becomes
     * currentAlbum and the grid is set up again. A true result means a folder was opened, not a
     * photo selected.
     */
    protected boolean checkAlbum(Photo photo, int position){
        if(photo.from == Source.Dropbox){
            Class<?> classobj = parentActivity.mixRecycleAdapters.get(source).getItem(position).getClass();
            String classname = classobj.getName();
            if(classname.endsWith("Album")){
                currentAlbum = (Album)parentActivity.mixRecycleAdapters.get(source).getItem(position);
                setupGridSource(false);
                return true;
            }
        }
        
        if(photo.from == Source.GoogleDrive){
            Class<?> classobj = parentActivity.mixRecycleAdapters.get(source).getItem(position).getClass();
            String classname = classobj.getName();
            if(classname.endsWith("Album")){
                currentAlbum = (Album)parentActivity.mixRecycleAdapters.get(source).getItem(position);
                setupGridSource(false);
                return true;
            }
        }

        if(photo.from == Source.OneDrive){
            Class<?> classobj = parentActivity.mixRecycleAdapters.get(source).getItem(position).getClass();
            String classname = classobj.getName();
            if(classname.endsWith("Album")){
                currentAlbum = (Album)parentActivity.mixRecycleAdapters.get(source).getItem(position);
                setupGridSource(false);
                return true;
            }
        }
        
        if (photo.from == Source.Amazon) {
            Class<?> classobj = parentActivity.mixRecycleAdapters.get(source).getItem(position).getClass();
            String classname = classobj.getName();
            if (classname.endsWith("Album")) {
                currentAlbum = (Album) parentActivity.mixRecycleAdapters.get(source).getItem(position);
                setupGridSource(false);
                return true;
            }
        }

        return false;
    }


    /**
     * Unregisters the content observer and the broadcast receiver only while the hosting activity
     * can still be reached. It then removes the recycler's layout listener before the view is torn
     * down.
     */
    @Override
    public void onDestroyView() {
        AppLogger.d(TAG, "onDestroyView() called with:  parentActivity = " + parentActivity + " contentObserver" + contentObserver + "  source = " + source + " this = " + this);
        if (parentActivity != null && contentObserver != null && parentActivity.getActivity() != null) {
            parentActivity.getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        }
        if (parentActivity != null && parentActivity.getActivity() != null) {
            LocalBroadcastManager.getInstance(parentActivity.getActivity()).unregisterReceiver(updateNotification);
        }

        if (mRecyclerView != null)
            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(recycleViewLayoutChangeListener);

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        AppLogger.d(TAG, "onAttach: source = " + source + " this = " + this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.d(TAG, "onCreate: source = " + source + " this = " + this);
    }


    @Override
    public void onPause() {
        super.onPause();
        AppLogger.d(TAG, "onPause: source = " + source + " this = " + this);
    }
    /**
     * Each bitmap field is nulled after recycle, so repeated calls skip bitmaps already freed.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        AppLogger.d(TAG, "onDestroy: source = " + source + " this = " + this);

        if(m_bmp_banner_portrait!=null){
            m_bmp_banner_portrait.recycle();
            m_bmp_banner_portrait=null;
        }
        if(m_bmp_banner_landscape!=null){
            m_bmp_banner_landscape.recycle();
            m_bmp_banner_landscape=null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLogger.d(TAG, "onDetach() called with:   source = " + source + " this = " + this);
    }





    

    /**
     * A sign-in result is handed to the Google provider with this fragment as receiver, unless a
     * re-login is pending. In that case the result is dropped and the flag reset, so the next
     * sign-in result is handled again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GoogleAPIProvider.RC_SIGN_IN && !googleDriveReLogin ) {
            GoogleAPIProvider.getInstance().handleGoogleSignInResult(requestCode, data, this);
        }
        if(requestCode == GoogleAPIProvider.RC_SIGN_IN && googleDriveReLogin == true){
            googleDriveReLogin = false;
        }
    }

    /**
     * Detaches click handling and the adapter from the recycler and drops the WebView, so the grid
     * no longer responds or holds the adapter.
     */
    @Override
    public void release() {
        AppLogger.d(TAG, "release() called with:   source = " + source + " this = " + this);
        web = null;
        released = true;
        if(mRecyclerView != null){
            ItemClickSupport.removeFrom(mRecyclerView);
            mRecyclerView.setAdapter(null);
        }
    }

    /**
     * May return null; onDestroyView checks this before unregistering.
     */
    @Override
    public LocalContentObserver getContentObserver() {
        return contentObserver;
    }

    /**
     * The `ContentObserver` monitor the change of local photos.
     */
    public class LocalContentObserver extends ContentObserver{

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public LocalContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Only a fragment showing the Local source reloads on a media change; for every other
            // source the notification, selfChange included, is ignored.
            if(source == Source.Local){
                reloadLocalSource();
            }
        }
    }

}
