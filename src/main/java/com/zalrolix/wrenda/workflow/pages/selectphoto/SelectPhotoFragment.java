package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.MyImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

@SuppressLint("NewApi")
public class SelectPhotoFragment extends BaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {

    protected static final String TAG = "SelectPhotoFragment";
    public static final boolean IS_NEW_SELECTPHOTO = false;
    public static final String UPDATE_DATE_FROMCART = "cart_date_updated";
    protected static final String UTF8 = "UTF-8";

    public static final String[] PHOTO_PERMISSION = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    protected final static int PHOTO_PERMISSION_REQUEST_CODE = 1;
    protected static final String HAVE_SHOWED_PERMISSION_REQUEST = "have_showed_permission_request";

    protected ViewGroup vgPermissionPrompt;

    protected static int cPreferredThumbCount = 3;

    public SelectPhotoMainFragment parentActivity;
    public boolean mDropboxListAll = false;
    protected GridLayoutCustomRecyclerView mRecyclerView;
    protected CusGridLayoutManager mLayoutManager;
    public ViewState state;
    protected boolean	released = false;

    protected ProgressBar progressIndicator;
    protected Source source;
    protected TextView mSelectAllPhotos;
    protected int mPreviousPhotoCount;
    protected boolean _stopSelectAll;

    protected boolean mIsSingleSelecting;

    protected Bundle m_savedInstanceState = null;

    private Button googlePhotoLoginBtn;
    private ScrollView googlePhotoLoginContainer;

    protected FrameLayout m_layout_banner;
    protected FrameLayout m_layout_banner_premade;
    protected FrameLayout m_layout_banner_social;
    protected FrameLayout m_btn_close;
    protected ImageView   mFullScreenView;

    protected WebView web;

    protected Album mLatestAlbum;
    protected Source mLatestSource;

    /**
     * Holds the x, y, width and height of a banner button slot as floats.
     */
    public static class BannerButtonInfo{
        public float xslot, yslot, wslot, hslot;
        public BannerButtonInfo(float x, float y, float width, float height){
            xslot = x;  yslot = y; wslot = width; hslot = height;
        }
    }

    protected  BannerButtonInfo m_banner_social_buttoninfo;

    protected Bitmap m_bmp_banner_landscape, m_bmp_banner_portrait;

    protected View mSelectPhotoBottomBar;

    protected int _longClickPos = 0;
    protected int _swipeBeginPosition = -1;
    protected boolean _swipeBeginStatus = false;

    protected TextView mEmptyPhotoViewTxtTitle, mEmptyInfoBottom;


    protected RelativeLayout emptyFolderView;
    protected LocalContentObserver contentObserver;

    protected boolean haveShowedPermissionRequest = false;

    protected Album currentAlbum;

	protected Timer m_timer_clouddrive_check;

    protected final float ratio_landscape = 4.8686132f;
    /**
     * This is 1800 / 660, which is about 2.727.
     */
    protected final float ratio_portrait = 1800f/660f;

    protected int longScreenSlide = 0;
    protected int shortScreenSlide = 0;

    protected boolean googleDriveReLogin = false;

    protected List<Bitmap> faceImages = new ArrayList<Bitmap>();

    public DropBoxSelectPhotoFragment mDropboxParentFragment;

    /**
     * The parent, the source and the initial Unknown state are assigned directly on the new
     * instance rather than passed through arguments.
     */
    public static SelectPhotoFragment newInstance (SelectPhotoMainFragment parentActivity, Source source, DisplayMetrics metrics)
    {
        SelectPhotoFragment fragment = new SelectPhotoFragment();
        fragment.parentActivity = parentActivity;
        fragment.source = source;
        fragment.state = ViewState.Unknown;
        fragment.currentAlbum = null;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Enums are stored by ordinal, so reordering Source or ViewState changes what a restored
        // "source" or "state" key means. A null field writes no key at all, so the key may be
        // missing on restore.
        if (source != null) {
            outState.putInt("source", source.ordinal());
        }
        if (state != null) {
            outState.putInt("state", state.ordinal());
        }
        if (currentAlbum != null) {
            outState.putSerializable("album", currentAlbum);
        }
        super.onSaveInstanceState(outState);
    }

    public void ScrollToCorrectPosition () {
        Source mSource = source;
        if (mSource == Source.DropboxListAll) {
            mSource = Source.Dropbox;
        }
        // The provider is looked up under Dropbox when the source is DropboxListAll, but the
        // unmapped source is still passed on. The saved position is chosen in this order: the
        // provider's last position, then the album's latestPosition, and otherwise the top of the
        // list.
        int lastPosition = parentActivity.providers.get(mSource).getLastPosition(currentAlbum, source);
        if (lastPosition == -1) {
            if ((currentAlbum == null)|| currentAlbum.latestPosition == -1) {
                if (mRecyclerView != null) {
                    mRecyclerView.scrollToPosition(0);
                }
                // The album is reset to 0 so a later call takes the album branch instead of
                // falling through here again.
                if (currentAlbum != null) {
                    currentAlbum.latestPosition = 0;
                }

                return;
            }
        }
        mRecyclerView.scrollToPosition(lastPosition == -1 ? currentAlbum.latestPosition : lastPosition);
    }

    public class LocalContentObserver extends ContentObserver{

        public LocalContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The observer can fire for any change it is registered for. The grid reloads only
            // while this fragment shows the Local source.
            if(source== Source.Local){
                reloadLocalSource();
            }
        }
    }

    BroadcastReceiver updateNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any failure from the adapter lookup or the refresh is logged and dropped, so a
            // broadcast cannot crash the receiver.
            try {
                parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
            } catch (Exception e) {
                PhotobookLogger.error(e.toString());
            }
        }
    };

    protected ArrayList<String> fullScreenUrls = new ArrayList<String>();

    protected boolean isLandscape = false;
    protected boolean isCreateNewBook = false;

    /**
     * All four values lie between 0 and 1, and x + w and y + h stay below 1. For portrait, 0.4533
     * + 0.5066 = 0.9599 and 0.4379 + 0.4509 = 0.8888.
     */
    protected BannerButtonInfo m_banner_social_buttoninfo_portrait = new BannerButtonInfo(0.4533f, 0.4379f, 0.5066f, 0.4509f);
    protected BannerButtonInfo m_banner_social_buttoninfo_landscape = new BannerButtonInfo(0.3883f, 0.5072f, 0.5562f, 0.3284f);


    private ViewTreeObserver.OnGlobalLayoutListener recycleViewLayoutChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The listener removes itself first so it runs once. A global layout callback fires on
            // every layout pass, so leaving it attached would call updateLayout again after each
            // relayout.
            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            isLandscape = isLandscape();

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            updateLayout(metrics.widthPixels, metrics.heightPixels);
        }
    };

}
