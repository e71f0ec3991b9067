/*
 * Shows one photo source inside the select-photo screen: a login web view, an album grid or a
 * photo grid in a single RecyclerView, chosen by the state field. Providers, adapters and the set
 * of selected photos belong to the parent SelectPhotoMainFragment and are looked up by source.
 * setupGridSource asks a provider to enumerate, and the provider answers through gotAlbum,
 * gotPhoto, finishGotAlbum, loginSuccess and loginFailed, which fill the shared adapter. Taps,
 * swipes and select-all go through OnSelectPhotoItem and OnClearSelectionPhotoItem to the parent,
 * then the cells and the bottom bar are redrawn. The full-screen browser uses this fragment to map
 * image URLs back to adapter positions.
 */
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
import android.os.Looper;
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
import android.content.IntentFilter;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PermissionManager;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BorderImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.DateTitleViewHolder;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ItemClickSupport;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.SpacesItemDecoration;
import com.zalrolix.wrenda.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import java.io.Serializable;
import android.content.res.Configuration;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import com.dropbox.core.android.Auth;
import com.zalrolix.wrenda.LocalImageManager;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.clouddrive.CloudDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;
import java.util.TimerTask;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.wrenda.workflow.pages.selectphoto.local.LocalGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.snapfish.SnapFishGalleryProvider;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.tools.InstallIdUtils;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.view.animation.AccelerateDecelerateInterpolator;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.CartItem;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.WindowManager;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.social.WDSelectMonthActivity;

/**
 * The NewApi lint check is switched off for the whole class, so newer-API calls are not flagged;
 * several calls, such as the options-menu invalidation, carry their own SDK_INT checks instead.
 */
@SuppressLint("NewApi")
public class SelectPhotoFragment extends BaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {

    protected static final String TAG = "SelectPhotoFragment";
    public static final boolean IS_NEW_SELECTPHOTO = false;
    /**
     * Action of the local broadcast that updateNotification listens for. It is registered near the
     * end of onCreateView and unregistered in onDestroyView, so a broadcast sent while no view
     * exists is not received.
     */
    public static final String UPDATE_DATE_FROMCART = "cart_date_updated";
    /**
     * Charset name handed to URLDecoder.decode in decodeUrl for both keys and values.
     */
    protected static final String UTF8 = "UTF-8";

    /**
     * Both storage permissions are checked and requested as one array, so the Local source counts
     * as permitted only when the permission manager reports the whole set granted; onResume,
     * setupGridSource and the settings button all use it.
     */
    public static final String[] PHOTO_PERMISSION = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Request code matched in onRequestPermissionsResult; a result with any other code only sets
     * the stored flag and is otherwise ignored.
     */
    protected final static int PHOTO_PERMISSION_REQUEST_CODE = 1;
    /**
     * Preference key written to true on every permission result. setupGridSource shows the in-page
     * prompt only once it is true, so the first missing-permission case gets the system dialog
     * rather than the prompt; onResume also asks again while it is still false.
     */
    protected static final String HAVE_SHOWED_PERMISSION_REQUEST = "have_showed_permission_request";

    /**
     * Prompt shown over the grid when the Local source lacks permission; it starts INVISIBLE in
     * onCreateView and only setupGridSource makes it VISIBLE.
     */
    protected ViewGroup vgPermissionPrompt;
	/**
	 * Column count of the grid, and the row count reported to the swipe listener. It is static, so
	 * every instance shares it: 8 when the screen is wider than tall, 4 otherwise, reset in
	 * onCreateView and in updateLayout.
	 */
	protected static int cPreferredThumbCount = 3;

    /**
     * The owning SelectPhotoMainFragment, despite the name. It holds providers, mixRecycleAdapters
     * and the selected photos, and nearly every method here dereferences it. newInstance sets it;
     * after recreation onCreateView recovers it from getParentFragment.
     */
    public SelectPhotoMainFragment parentActivity;
    /**
     * When true, setupGridSource binds the DropboxListAll adapter instead of this source's adapter
     * and, in PhotoList, skips clearing it before enumeration.
     */
    public boolean mDropboxListAll = false;
    protected GridLayoutCustomRecyclerView mRecyclerView;
    protected CusGridLayoutManager mLayoutManager;
	/**
	 * Login, AlbumList, PhotoList or Unknown; it picks the branch in the click handler,
	 * setupGridSource, refreshGridSource and both back methods. Code sets it through
	 * changeViewStateTo so that web view visibility and the bottom bar follow.
	 */
	public ViewState state;
    /**
     * Set only by release(). Provider callbacks and the web view client test it first and return,
     * because release has nulled web and detached the adapter.
     */
    protected boolean	released = false;

    protected ProgressBar progressIndicator;
    protected Source source;
    protected TextView mSelectAllPhotos;
	protected int mPreviousPhotoCount;


    /**
     * Cooperative stop flag for the long select-all and scan loops: each loop checks it once per
     * item and breaks. The bulk select and clear methods reset it to false before they start;
     * stopSelectAll sets it from outside.
     */
    protected boolean _stopSelectAll;

    /**
     * In single-select mode, blocks a second tap while the first is still being processed; the
     * click handler sets it before selecting and clears it at the end or when the thumb refuses
     * selection.
     */
    protected boolean mIsSingleSelecting;

    /**
     * Bundle passed to onCreateView, kept so that source, state and album can be restored from it
     * after recreation.
     */
    protected Bundle m_savedInstanceState = null;

    private Button googlePhotoLoginBtn;
    private ScrollView googlePhotoLoginContainer;

    protected FrameLayout m_layout_banner;
    protected FrameLayout m_layout_banner_premade;
    protected FrameLayout m_layout_banner_social;
    protected FrameLayout m_btn_close;
    protected ImageView   mFullScreenView;

    protected WebView web;

    /**
     * The album last visited, set by setPreviousSourceLocation. setupGridSource (Local) and
     * finishGotAlbum (other sources) use it to open that album directly; transmitToOtherSource and
     * the back methods clear it.
     */
    protected Album mLatestAlbum; // Latest visited album
    /**
     * Source paired with mLatestAlbum. When it differs from this fragment's source,
     * transmitToOtherSource asks the parent to move back to it after loading finishes.
     */
    protected Source mLatestSource;

    /**
     * Four fractions of a banner's size giving the position (xslot, yslot) and size (wslot, hslot)
     * of a tappable area; one instance exists for portrait and one for landscape further down.
     */
    public static class BannerButtonInfo{
        public float xslot, yslot, wslot, hslot;
        public BannerButtonInfo(float x, float y, float width, float height){
            xslot = x;  yslot = y; wslot = width; hslot = height;
        }
    }

    protected  BannerButtonInfo m_banner_social_buttoninfo;

    /**
     * Decoded banner images; onDestroy recycles and nulls both, so they must not be drawn after
     * the fragment is destroyed.
     */
    protected Bitmap m_bmp_banner_landscape, m_bmp_banner_portrait;

    protected View mSelectPhotoBottomBar;
	/**
	 * Adapter position of the last item opened in the full-screen browser;
	 * refreshBackFromFullScreen adds the browser's _offsetpos to it to scroll back to where the
	 * user ended.
	 */
	protected int _longClickPos = 0;
	/**
	 * Start position of the running swipe, or -1 when no swipe is active. The start status below
	 * is computed once per swipe, the first time onSelectRange sees a from that differs from this
	 * value.
	 */
	protected int _swipeBeginPosition = -1;
	/**
	 * Whether the photo under the swipe start was PAGE_SELECTED. Cells inside the swipe range get
	 * the opposite value; cells the swipe has left get this value back.
	 */
	protected boolean _swipeBeginStatus = false;
	/**
	 * Runs the delayed swipe reset on the main thread; its pending callbacks are dropped when a
	 * new swipe starts before the reset fires.
	 */
	private final Handler mSwipeResetHandler = new Handler(Looper.getMainLooper());
	/**
	 * True from cancelSelectRange until the next onSelectRange, which then clears the swipe state
	 * at once instead of waiting for the 500 ms reset.
	 */
	private boolean mSwipeEnded = false;

    protected TextView mEmptyPhotoViewTxtTitle, mEmptyInfoBottom;


    /**
     * Layout shown instead of the grid when gotPhoto reports an empty listing (album and photo
     * both null).
     */
    protected RelativeLayout emptyFolderView;
    /**
     * Watches the external image store; created and registered in onCreateView and unregistered in
     * onDestroyView.
     */
    protected LocalContentObserver contentObserver;

    /**
     * Per-instance guard so onResume shows the system permission dialog at most once for this
     * fragment.
     */
    protected boolean haveShowedPermissionRequest = false;

    /**
     * Album whose content the grid shows in PhotoList; null in AlbumList and after a failed login.
     * Its latestPosition is the scroll position remembered for it.
     */
    protected Album currentAlbum;

	/**
	 * One-shot timer that checks the Source.Amazon login status after a resume; onPause cancels it
	 * and onResume replaces it.
	 */
	protected Timer m_timer_clouddrive_check;

    protected final float ratio_landscape = 4.8686132f;
    protected final float ratio_portrait = 1800f/660f;

    /**
     * Longer and shorter screen sides in pixels, recomputed in onCreateView and updateLayout;
     * updateEmptyPhotoView compares the short side with 120 dp.
     */
    protected int longScreenSlide = 0;
    protected int shortScreenSlide = 0;

    /**
     * Set by relogin for GoogleDrive or Picasa. While true, onPageScrolled on Picasa requests a
     * token at once, the Picasa login container stays hidden, and an empty listing does not show
     * the empty view. The next non-empty gotPhoto or a sign-in activity result clears it.
     */
    protected boolean googleDriveReLogin = false;

    protected List<Bitmap> faceImages = new ArrayList<Bitmap>();

    /**
     * Dropbox container fragment, set from outside. When present, bottom bar calls for Dropbox
     * sources go to it instead of this fragment's own bar.
     */
    public DropBoxSelectPhotoFragment mDropboxParentFragment;

    /**
     * Fields are assigned directly, not through arguments. A fragment recreated by the framework
     * gets none of them, so onCreateView restores source, state and album from the bundle written
     * by onSaveInstanceState and the parent from getParentFragment. The metrics argument is not
     * used.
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
        // Enums are stored as ordinals and rebuilt with values()[index] in onCreateView, so the
        // constant order of Source and ViewState must stay the same between save and restore.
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

    /**
     * Scrolls to the provider's remembered position for this album, else to the album's
     * latestPosition, else to the top. Example: provider returns -1 and latestPosition is 12, so
     * the grid scrolls to 12; with both -1, or no album, it scrolls to 0 and stores 0 on the
     * album.
     */
    public void ScrollToCorrectPosition () {
        Source providerSource = source;
        if (providerSource == Source.DropboxListAll) {
            providerSource = Source.Dropbox;
        }
        // The provider is looked up with Dropbox in place of DropboxListAll, but the real source
        // is still passed so the provider can keep positions of the two listings apart.
        int lastPosition = parentActivity.providers.get(providerSource).getLastPosition(currentAlbum, source);
        if (lastPosition == -1) {
            if ((currentAlbum == null)|| currentAlbum.latestPosition == -1) {
                if (mRecyclerView != null) {
                    mRecyclerView.scrollToPosition(0);
                }
                if (currentAlbum != null) {
                    currentAlbum.latestPosition = 0;
                }

                return;
            }
        }
        mRecyclerView.scrollToPosition(lastPosition == -1 ? currentAlbum.latestPosition : lastPosition);
    }

    /**
     * Registered on the external image content URI with descendants included. Any change reloads
     * the grid, but only for the Local source; other sources ignore it.
     */
    public class LocalContentObserver extends ContentObserver{

        public LocalContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if(source== Source.Local){
                reloadLocalSource();
            }
        }
    }

    /**
     * Redraws this source's adapter when the cart date broadcast arrives; a missing adapter or
     * parent throws, and the exception is only logged.
     */
    BroadcastReceiver updateNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
            } catch (Exception e) {
                PhotobookLogger.error(e.toString());
            }
        }
    };
	protected ArrayList<String> fullScreenUrls = new ArrayList<>();

    protected boolean isLandscape = false;
    protected boolean isCreateNewBook = false;

    protected BannerButtonInfo m_banner_social_buttoninfo_portrait = new BannerButtonInfo(0.4533f, 0.4379f, 0.5066f, 0.4509f);
    protected BannerButtonInfo m_banner_social_buttoninfo_landscape = new BannerButtonInfo(0.3883f, 0.5072f, 0.5562f, 0.3284f);


    /**
     * One-shot listener: it removes itself on the first global layout, then sizes the grid from
     * the current display metrics through updateLayout. onDestroyView also removes it in case no
     * layout ever happened.
     */
    private ViewTreeObserver.OnGlobalLayoutListener recycleViewLayoutChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            isLandscape = isLandscape();

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            updateLayout(metrics.widthPixels, metrics.heightPixels);
        }
    };

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		AppLogger.debug(TAG, "onCreateView: parentActivity = " + parentActivity + "  source = " +
			source + "this = " + this);
		try
		{
			// A fragment recreated by the framework has no parent reference from newInstance, so
			// it is taken from the parent fragment when that is a SelectPhotoMainFragment.
			if(parentActivity == null && getParentFragment() instanceof SelectPhotoMainFragment)
			{
				parentActivity = (SelectPhotoMainFragment) getParentFragment();
			}
			if(parentActivity == null)
			{
				// Without a parent nothing on this page can work, so the hosting activity is
				// finished; setup still continues and its failures are caught below.
				getActivity().finish();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		m_savedInstanceState = savedInstanceState;

		// The select-photo theme is the default; the change-layout mode of the parent swaps in its
		// own theme before the layout is inflated.
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_VPI_SelectPhotos);

		if(null != parentActivity && parentActivity.isChangeLayout())
		{
			ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_VPI_ChangeLayout);
		}

		// clone the inflater using the ContextThemeWrapper
		LayoutInflater localInflater = inflater.cloneInContext(ctw);

		// inflate the layout using the cloned inflater, not default inflater
		View rootView = localInflater.inflate(R.layout.fragment_selectphoto, container, false);

		// Set root size observer to observe size change.
		SelectPhotoRootView rootLayout = (SelectPhotoRootView) rootView.findViewById(R.id.selectphoto_root_view);
		// Tracks orientation from the root view's own size. updateLayout is posted rather than
		// called so it runs after the current layout pass has finished.
		rootLayout.setSizeChangedObserver(new SelectPhotoRootView.RootSizeChangedObserver() {
			@Override
			public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
				// Width greater than height counts as landscape; a square size counts as portrait.
				if(w > h)
				{
					isLandscape = true;
				}
				else
				{
					isLandscape = false;
				}
				// Defer the layout update until after the size change.
				Handler mHandler = new Handler();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateLayout(w, h);
					}
				});
			}
		});

		// The permission prompt starts hidden and is positioned once its layout is known;
		// setupGridSource reveals it only when the Local source lacks permission.
		vgPermissionPrompt = (ViewGroup) rootView.findViewById(R.id.vg_permission_prompt);
		Button btnSettings = (Button) rootView.findViewById(R.id.btn_settings);

		setPermissionLocation();
		vgPermissionPrompt.setVisibility(View.INVISIBLE);
		btnSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If the write permission was granted in system settings meanwhile, the grid is
				// loaded right away; otherwise the whole permission array is requested again.
				if(PermissionManager.getInstance().checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					setupGridSource(false);
				}
				else
				{
					PermissionManager.getInstance().requestPermissions(SelectPhotoFragment.this,
							PHOTO_PERMISSION, PHOTO_PERMISSION_REQUEST_CODE, true);
				}
			}
		});

		// On API 18 only, the root view's layer type is set to none; any failure is logged and
		// setup goes on.
		if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			try
			{
				rootView.setLayerType(View.LAYER_TYPE_NONE, null);
			}
			catch (Exception e)
			{
				AppLogger.error(SelectPhotoFragment.class.getSimpleName(), "turn off hardware acceleration failed!");
			}
		}

		try
		{
			if(this.parentActivity == null)
			{
				this.parentActivity = (SelectPhotoMainFragment) getParentFragment();
			}
			// Saved values are restored only for fields still null, so values set by newInstance
			// win. Example: a bundle without "source" yields getInt default 0, which maps to the
			// first Source constant.
			if(m_savedInstanceState != null)
			{
				if(source == null)
				{
					int index = m_savedInstanceState.getInt("source");
					source = Source.values()[index];
				}
				if(state == null)
				{
					int index = m_savedInstanceState.getInt("state");
					state = ViewState.values()[index];
				}
				if(currentAlbum == null)
				{
					Serializable savedAlbum = m_savedInstanceState.getSerializable("album");
					if(savedAlbum != null)
					{
						currentAlbum = (Album) savedAlbum;
					}
				}
			}

			m_layout_banner = (FrameLayout) rootView.findViewById(R.id.layout_banner);
			m_layout_banner_social = (FrameLayout) rootView.findViewById(R.id.layout_banner_social);
			m_layout_banner_premade = (FrameLayout) rootView.findViewById(R.id.layout_banner_premade);
	        // Premade Banner
	        if (source == Source.FreePrints)
            {
				// Banner rule for this source: hidden unless a new book is being created; shown
				// when new premade books exist even after a close; otherwise shown only while the
				// close flag is unset and some premade books exist. The Source.Instagram branch
				// below repeats this with its own close key and tip text.
				boolean clickClose = PreferenceStore.instance().getBoolean
						("premade_books_selectphoto_hasclickclose", false);
                if(isCreateNewBook)
                {
                    if(PremadeBooksHelper.getInstance().hasNewPremadeBooks())
                    {
                        m_layout_banner.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        if (!clickClose && PremadeBooksHelper.getInstance().hasPremadeBooks())
                        {
                            m_layout_banner.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            m_layout_banner.setVisibility(View.GONE);
                        }
                    }
                    // updateBanner then picks which inner banner (premade or social) is visible
                    // inside the outer layout.
                    updateBanner();
                }
                else
                {
                    m_layout_banner.setVisibility(View.GONE);
                }

                m_btn_close = (FrameLayout) rootView.findViewById(R.id.btn_close_premade);
                m_btn_close.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The stored close flag keeps the banner hidden on later visits until new
                        // premade books appear, which overrides it.
                        PreferenceStore.instance().putBoolean("premade_books_selectphoto_hasclickclose", true);
                        m_layout_banner.setVisibility(View.GONE);
                    }
                });
                // Labels of the premade banner: a font for the first line and a region-specific
                // text for the second.
                TextView txtPremade1 = (TextView) rootView.findViewById(R.id.txt_premade_tip1);
                txtPremade1.setTypeface(FontHelper.getInstance().getTypeface(getActivity(), FontHelper.FONT_TYPE.TradeGothicLTPro));
                TextView txtPremade2 = (TextView) rootView.findViewById(R.id.txt_premade_tip2);
                txtPremade2.setText(RegionHelper.getString(R.string.TXT_PREMADEBOOK_BANNER_TIP2));

                // The see-my-books area opens the projects screen on the premade tab or the
                // in-progress tab, decided in jumpToMyBooksFreeprintsBooks.
                RelativeLayout layout_seemybooks = (RelativeLayout) rootView.findViewById(R.id.layout_premade_seemybooks);
                layout_seemybooks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToMyBooksFreeprintsBooks();
                    }
                });
            }
			else if(source == Source.Instagram)
			{
				// Same banner rule as the branch above, read from the Instagram close key so
				// closing one source's banner does not hide the other's.
				boolean clickClose = PreferenceStore.instance().getBoolean
						("premade_books_selectphoto_hasclickclose_instagram", false);
				if(isCreateNewBook)
				{
					if(PremadeBooksHelper.getInstance().hasNewPremadeBooks())
					{
						m_layout_banner.setVisibility(View.VISIBLE);
					}
					else
					{
						if (!clickClose && PremadeBooksHelper.getInstance().hasPremadeBooks())
						{
							m_layout_banner.setVisibility(View.VISIBLE);
						}
						else
						{
							m_layout_banner.setVisibility(View.GONE);
						}
					}
					updateBanner();
				}
				else
				{
					m_layout_banner.setVisibility(View.GONE);
				}

				m_btn_close = (FrameLayout) rootView.findViewById(R.id.btn_close_premade);
				m_btn_close.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Stores the Instagram close flag only; the key used by the first branch
						// is left as it is.
						PreferenceStore.instance().putBoolean("premade_books_selectphoto_hasclickclose_instagram", true);
						m_layout_banner.setVisibility(View.GONE);
					}
				});
				TextView txtPremade1 = (TextView) rootView.findViewById(R.id.txt_premade_tip1);
				txtPremade1.setTypeface(FontHelper.getInstance().getTypeface(getActivity(), FontHelper.FONT_TYPE.TradeGothicLTPro));
				TextView txtPremade2 = (TextView) rootView.findViewById(R.id.txt_premade_tip2);
				txtPremade2.setText(RegionHelper.getString(R.string.TXT_PREMADEBOOK_BANNER_TIP2_INSTAGRAM));

				RelativeLayout layout_seemybooks = (RelativeLayout) rootView.findViewById(R.id.layout_premade_seemybooks);
				layout_seemybooks.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						jumpToMyBooksFreeprintsBooks();
					}
				});
			}

	        else
            {
                // Every other source never shows the premade banner.
                m_layout_banner.setVisibility(View.GONE);
            }

			// The web view hosts the OAuth login pages. JavaScript is enabled for them, wide
			// viewport makes desktop-sized pages fit, and password saving is off.
			mRecyclerView = (GridLayoutCustomRecyclerView)rootView.findViewById(R.id.recycleview);
			web = (WebView)rootView.findViewById(R.id.web);
			web.getSettings().setUseWideViewPort(true);
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setSavePassword(false);

			// Spinner shown by showProgress and hidden by hideProgress; title and message passed
			// to showProgress are not displayed.
			progressIndicator = (ProgressBar)rootView.findViewById(R.id.progressIndicator);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Determine the long and short sides of the screen.
			if (metrics.widthPixels > metrics.heightPixels)
			{
				// Long and short sides are stored apart from orientation so later code can pick
				// the grid width per orientation.
				longScreenSlide = metrics.widthPixels;
				shortScreenSlide = metrics.heightPixels;
			} // 竖屏
			else
			{
				longScreenSlide = metrics.heightPixels;
				shortScreenSlide = metrics.widthPixels;
			}

			// Initial column count: 8 in landscape, 4 in portrait. updateLayout recomputes it
			// after the first layout and on every size change.
			if(metrics.widthPixels > metrics.heightPixels)
			{
				cPreferredThumbCount = 8;
			}
			else
			{
				cPreferredThumbCount = 4;
			}

			if (mRecyclerView != null)
			{
				// Now add layout manager to grid view.
				mLayoutManager = new CusGridLayoutManager(mRecyclerView.getContext(), cPreferredThumbCount, GridLayoutManager.VERTICAL, false);

				// Albums at the head of the adapter and, for Local, Picasa, Dropbox and
				// DropboxListAll, date tiles take the full row; everything else takes one cell.
				// Example: 4 columns and 2 albums, positions 0 and 1 fill a row each and the photo
				// at 2 fills one of four cells. Any exception falls back to 1.
				mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
				{

					@Override
					public int getSpanSize(int position)
					{
						try
						{
							// Adapter positions below getAlbumCount are album items; photos and
							// date tiles follow them.
							if (position < parentActivity.mixRecycleAdapters.get(source).getAlbumCount())
							{
								return mLayoutManager.getSpanCount();
							} else if ((source == Source.Local || source == Source.Picasa ||
							            source == Source.Dropbox || source == Source.DropboxListAll) &&
							           parentActivity.mixRecycleAdapters.get(source).getItem(position).isDateTile)
							{
								return mLayoutManager.getSpanCount();
							}

						}
						catch (Exception e)
						{

						}
						return 1;
					}
				});

				// Raises the recycled-holder pool to 30 for view types 1, 3 and 4 and to 20 for
				// types 0 and 2, so fast scrolling reuses more holders; the meaning of each type
				// id comes from the adapter.
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(4, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(3, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(2, 20);
				mRecyclerView.setLayoutManager(mLayoutManager);
				// Item spacing is zero; thumbnail size comes from updateLayout instead.
				mRecyclerView.addItemDecoration(new SpacesItemDecoration(0));
				// The adapter instance belongs to the parent, so loaded content outlives this
				// fragment's view and is reused when the view is recreated.
				mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));

			}

			// The listener fires on the first layout and then removes itself, so the initial grid
			// sizing runs once per view.
			mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(recycleViewLayoutChangeListener);

			// Now turn on swipe functionality, add & remove photo to batch.
			mRecyclerView.setSwipeMoveListener(new GridLayoutCustomRecyclerView.OnSwipeMoveListener()
			{
				// Swipe selection. from is the adapter position where the drag started and to the
				// current one; firstMin and lastMax, when not -1, bound positions covered earlier
				// in the drag. Cells inside the current range get the opposite of the start
				// status; cells outside it but inside the earlier bounds get the start status
				// back.
				@Override
				public void onSelectRange(int from, int to, int firstMin, int lastMax)
				{
					// After a cancel, a new swipe starts from a clean state at once instead of
					// waiting for the delayed reset to run.
					if (mSwipeEnded)
					{
						mSwipeEnded = false;
						mSwipeResetHandler.removeCallbacksAndMessages(null);
						_swipeBeginPosition = -1;
						_swipeBeginStatus = false;
					}
					// Debug trace of each range update.
					PhotobookLogger.log(TAG + "swipe", "from is: " + from + " to is:" + to);
					Photo photo =null;
					// Single tap, not swipe.
					if(from == to)
					{
						// A drag back onto its start cell: every earlier-covered cell except the
						// start cell is restored to the start status.
						for(int i = firstMin; i <= lastMax; i++)
						{
							if(i != from)
							{
								SelectPhotoFragment.this.setSelected(i,_swipeBeginStatus);
							}
						}
					}
					else if (to < from)
					{
						// Case 1, scroll down
						// Find first selected.
						if(_swipeBeginPosition != from)
						{
							 // First update of this drag: read the start photo so the whole swipe
							 // toggles to the opposite of its status.
							 photo = parentActivity.mixRecycleAdapters.get(source).getItem(from);
							for(int t = from + 1; photo==null; t++)
							{
								AppLogger.error(TAG,"photo = null");
								photo = parentActivity.mixRecycleAdapters.get(source).getItem(t);
							}
							// Only PAGE_SELECTED counts as selected here, so a photo marked for
							// another page starts a swipe that selects. Example: start unselected,
							// drag from 10 up to 6, so cells 6 to 10 are selected; if the drag
							// earlier reached 4, cells 4 and 5 are restored to unselected.
							_swipeBeginStatus = parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
							PhotobookLogger.log(TAG + "swipe", "begin is: " + from + " select status is:" + _swipeBeginStatus);
							_swipeBeginPosition = from;
						}

						// Select from to to.
						for(int i = to; i <= from; i++)
						{
							// Upward drag: the current range is to through from, both ends
							// included.
							SelectPhotoFragment.this.setSelected(i,!_swipeBeginStatus);
						}

						// Unselect as needed.
						// Unselect from first to min + 1.


						if(firstMin > -1 && firstMin < to)
						{
							// Restores cells above the current range that the drag passed over
							// earlier; the start cell is skipped.
							for (int i = firstMin; i < to; i++)
							{
								if (i != from)
								{
									SelectPhotoFragment.this.setSelected(i,_swipeBeginStatus);
								}

							}
						}

						// Unselect from [from + 1, max]
						if(lastMax > -1)
						for(int i = from + 1; i <= lastMax; i++)
						{
							// Restores cells below the start that an earlier downward part of the
							// drag covered.
							SelectPhotoFragment.this.setSelected(i,_swipeBeginStatus);
						}
					}
					else // Add and remove
					{
						// Case 2: scroll up
						// Find first selected.
						if(_swipeBeginPosition != from)
						{
							// Same start-status read as the upward case, for a downward drag.
							photo = parentActivity.mixRecycleAdapters.get(source).getItem(from);
							for(int t = from + 1; photo==null; t++)
							{
								AppLogger.error(TAG,"photo = null");
								photo = parentActivity.mixRecycleAdapters.get(source).getItem(t);
							}
							// Example: start selected at 3, drag down to 7 with lastMax 9, so
							// cells 3 to 7 are unselected and cells 8 and 9 get their selected
							// status back.
							_swipeBeginStatus = parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
							PhotobookLogger.log(TAG + "swipe", "begin is: " + from + " select status is:" + _swipeBeginStatus);
							_swipeBeginPosition = from;
						}

						// Select from to to.
						for(int i = from; i <= to; i++)
						{
							// Downward drag: the current range is from through to, both ends
							// included.
							SelectPhotoFragment.this.setSelected(i,!_swipeBeginStatus);
						}

						// Unselect as needed.
						// Unselect to to max - 1
						// no pos lower and top items, so:
						if(lastMax > -1 && lastMax > to)
						{
							// Cells past to that the drag passed over earlier get the start status
							// back.
							PhotobookLogger.log(TAG + "swipe", "Unselect items: ");
							for (int i = to + 1; i <= lastMax; i++)
							{
								if (i != from)
								{
									SelectPhotoFragment.this.setSelected(i,_swipeBeginStatus);
								}
							}
						}
						// Unselect from min - 1 to 0,
						if(firstMin > -1)
						{
							PhotobookLogger.log(TAG + "swipe", "min > -1: ");
							for (int i = firstMin; i < from; i++)
							{
								// Cells before the start that an earlier upward part of the drag
								// covered get the start status back.
								SelectPhotoFragment.this.setSelected(i,_swipeBeginStatus);
							}
						}
					}
				}

				@Override
				public void cancelSelectRange()
				{
					// Marks the swipe as ended; the next onSelectRange will reset immediately if
					// it comes first.
					mSwipeEnded = true;
					// The start position stays set for 500 ms after the swipe ends, which keeps
					// the long-click handler from opening the full-screen preview at the end of a
					// swipe.
					mSwipeResetHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							_swipeBeginPosition = -1;
							_swipeBeginStatus = false;
							PhotobookLogger.log(TAG + "swipe", "_swipeBeginPosition set to -1");
						}
					}, 500);
				}

				@Override
				public int getLatestPosition()
				{
					// Last position recorded on the current album, or -1 when there is no album.
					return currentAlbum != null ? currentAlbum.latestPosition : -1;
				}

				@Override
				public int getRowCount()
				{
					// The grid's column count, which the recycler view uses to turn touch points
					// into positions.
					return cPreferredThumbCount;
				}
			});

			mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
			{
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy)
				{
					super.onScrolled(recyclerView, dx, dy);
				}

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState)
				{
					super.onScrollStateChanged(recyclerView, newState);
				}
			});
			// Single tap. In AlbumList it enters the tapped album; in PhotoList it toggles the
			// photo, toggles a whole date group, or enters a cloud folder.
			ItemClickSupport.addTo(mRecyclerView)
			                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
			                {
				                @Override
				                public void onItemClicked(RecyclerView recyclerView, final int position, final View itemView)
				                {
					                AppLogger.debug(TAG, "click on " + position);
					                switch (state)
					                {
						                case AlbumList:
							                // The state switches to PhotoList before the item type
							                // is checked, so setupGridSource below enumerates
							                // photos.
							                changeViewStateTo(ViewState.PhotoList);
							                if (parentActivity.mixRecycleAdapters.get(source).getItem(position) instanceof Album)
							                {
								                currentAlbum = (Album) parentActivity.mixRecycleAdapters.get(source).getItem(position);
								                // Entering an album resets the provider's remembered
								                // position for it to 0 and tells the parent it is
								                // the latest album.
								                parentActivity.providers.get(source).setOperatedPosition(currentAlbum,
								                        source,0);
								                if(parentActivity != null)
									                parentActivity.setLatestPosition(currentAlbum);

								                setupGridSource(false);
							                }
							                break;
						                case PhotoList:
							                // The photo work runs through runOnUiThread, which
							                // runs it at once when already on the UI thread.
							                getActivity().runOnUiThread(new Runnable()
							                {
								                @Override
								                public void run()
								                {
									                if (itemView != null)
									                {
										                // No album means no photo list is loaded, so the tap
										                // is ignored.
										                if (null == currentAlbum)
											                return;
										                final Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(position);
										                if(photo==null)
										                {
											                AppLogger.error(TAG,"photo = null");
											                return;
										                }
										                // A date tile toggles its whole date group: if
										                // isSameTitleAllSelected reports all selected (or
										                // the book already full), the group is cleared and
										                // the tile shows a grey circle; otherwise the group
										                // is selected and the tile shows the blue check.
										                // Tiles with no title, and any tile in single-select
										                // mode, do nothing.
										                if (photo != null && photo.isDateTile)
										                {
											                final ImageView select_status = (ImageView) itemView.findViewById(R.id.date_select_status);
											                if (TextUtils.isEmpty(photo.dateTitle) || parentActivity.isSingleSelectMode())
												                return;

											                if (isSameTitleAllSelected(photo.dateTitle))
											                {
												                select_status.setImageResource(R.drawable.ic_checkbox_circle_white);
												                select_status.setImageDrawable(DateTitleViewHolder.tintDrawable(select_status.getDrawable(),
														                getResources().getColorStateList(R.color.clrGray)));
												                parentActivity.clearAllSameDateTitlePhotos(photo.dateTitle, position);
											                }
											                else
											                {
												                select_status.setImageResource(R.drawable.ic_checkbox_marked_blue);
												                parentActivity.onSelectAllSameDateTitle(photo.dateTitle, position);
											                }
											                return;
										                }

										                // Single-select guards: ignore a tap while another
										                // is still being handled, and ignore all taps once
										                // the parent's selected count has grown since the
										                // view was created. Example: 3 selected at creation
										                // and 4 now, 4 - 3 = 1, so the tap is ignored.
										                if (parentActivity.isSingleSelectMode() && mIsSingleSelecting)
											                return;
										                else if (parentActivity.isSingleSelectMode() &&
										                         (parentActivity.getPhotoDataSource().size() -
										                          mPreviousPhotoCount) >= 1)
											                return;

										                if (parentActivity.isSingleSelectMode())
											                mIsSingleSelecting = true;

										                BorderImageView photoThumb = (BorderImageView) itemView.findViewById(R.id.photoThumb);
										                // A thumb that refuses selection ends the tap and
										                // releases the single-select lock.
										                if(photoThumb != null && !photoThumb.canSelected()){
										                	mIsSingleSelecting = false;
											                return;
										                }

										                // checkAlbum returns true when the item is a cloud
										                // folder it has just opened; only plain photos reach
										                // the toggle.
										                if (!checkAlbum(photo, position))
										                {
										                	// The low-resolution image is loaded into the image
										                	// loader's cache now, with options that depend on
										                	// whether it is a local file.
										                	boolean isLocalFile = ImageDownloader.Scheme.ofUri(photo.lowResPath) == ImageDownloader.Scheme.FILE;
											                ImageLoader.getInstance().loadImage(photo.lowResPath, PurpleRainApp.getThumbnailDisplayOptions(isLocalFile), null);
											                // The parent toggles the photo and returns the new
											                // status, which drives the thumb border and the
											                // check-mark icon.
											                BorderImageView.BORDER_IMAGE_STATUS status = parentActivity.onPhotoIsClicked(currentAlbum.name, photo, currentAlbum, photoThumb);
											                if (photoThumb != null)
											                {
												                photoThumb.setSelection(status, true, parentActivity.mixRecycleAdapters.get(source).mImageWidth);
												                ImageView select_status = (ImageView) ((ViewGroup) photoThumb.getParent()).findViewById(R.id.select_status);
												                setImageSelectStatus(select_status, status);
											                }
										                }

										                // The tapped position is stored on the album, on the
										                // parent and, below, on the provider, so a reload or
										                // a return from elsewhere scrolls back here.
										                currentAlbum.latestPosition = position;
										                Album alb = currentAlbum;

										                // For DropboxListAll the album is tagged with that
										                // source so the stored position belongs to the
										                // list-all view, not the folder view.
										                if (source == Source.DropboxListAll)
										                {
											                alb.from = Source.DropboxListAll;
										                }

										                if (source == Source.DropboxListAll)
											                parentActivity.setLatestPosition(alb);
										                else
											                parentActivity.setLatestPosition(currentAlbum);

										                // After a toggle: select-all is enabled, the bottom
										                // bar and title are refreshed, the photo's date tile
										                // is redrawn to match its group, and the options
										                // menu is rebuilt.
										                parentActivity.setenableSelectAll(true);
														// update bottom bar
										                setBottomBar();
										                parentActivity.updateTitleText();
										                if (photo != null)
											                parentActivity.mixRecycleAdapters.get(source).invalidateDateTitle(photo.dateTitle);

														// Below Honeycomb the support-library call is used;
														// otherwise the platform call.
														if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
											                parentActivity.getActivity().supportInvalidateOptionsMenu();
														else
											                parentActivity.getActivity().invalidateOptionsMenu();

										                // Dropbox positions are stored on the shared Dropbox
										                // provider even for the list-all view.
										                parentActivity.providers.get(source == Source.DropboxListAll? Source.Dropbox: source).setOperatedPosition(
												                source == Source.DropboxListAll? alb : currentAlbum, source, position);

										                // Releases the single-select lock taken above.
										                if (parentActivity.isSingleSelectMode())
											                mIsSingleSelecting = false;
									                }
								                }
							                });
							                break;
					                }// end of switch
				                }
			                });
			// Long click opens the full-screen preview, but not during drag-selection or within
			// 500 ms after a swipe, while _swipeBeginPosition is still set.
			ItemClickSupport.addTo(mRecyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClicked(RecyclerView recyclerView, final int position, final View itemView)
				{
					// Long click open full screen preview when select photo
					if (false == mRecyclerView.ismDragSelectActive() && _swipeBeginPosition == -1)
					{
						SelectPhotoFragment.this.GotoFullScreenPreview(position);
					}
					// Returns false so the long click is not consumed and the normal click effect
					// is shown.
					return false;// click effect
				}
			});

            // Swipe selection is off in single-select and change-layout modes, where selecting
            // many photos at once does not apply.
            if (parentActivity.isSingleSelectMode() || parentActivity.isChangeLayout())
            {
                mRecyclerView.setEnableSwipeMove(false);
            }
            else
            {
                mRecyclerView.setEnableSwipeMove(true);
            }

			// Web view client for the OAuth flows: it intercepts the redirect URLs and hands the
			// results to the provider.
			web.setWebViewClient(new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// After release the callback does nothing and lets the web view handle the
						// URL itself.
						if (released)
							return false;

						// The Flickr callback passes everything after the first '?' to the
						// provider. Example: "cb?x=1&y=2" gives "x=1&y=2"; with no '?', indexOf
						// gives -1 and the whole URL is passed.
						if (url.startsWith(FlickrGalleryProvider.kFlickrCallbackURL))
						{
							((FlickrGalleryProvider) parentActivity.providers.get(source)).getInfoAfterOAuth(url.substring(url.indexOf('?') + 1));
							return true;
						}
						else if (url.startsWith("http://localhost/google_redirect_url"))
						{
							// decodeUrl splits the redirect URL into parameters; the request is
							// consumed even when no code is found, so the web view never loads the
							// redirect URL.
							Bundle extras = decodeUrl(url);
							String code = extras.getString("code");
							if (code == null || code.isEmpty())
								return true;
							// The code is exchanged for a token, and the result goes to the
							// receiver held by this source's Google provider.
							GoogleAPIProvider.getInstance().getAccessTokenByCode(code,
									((GoogleGalleryProvider) parentActivity.providers.get
											(source)).receiver.get());
							return true;
						}
						else if (url.startsWith("https://instagram.com/oauth") || url.startsWith("https://accounts.google.com") || url.startsWith("https://www.flickr.com"))
						{
							// For these login hosts the spinner is hidden as soon as navigation
							// starts, so the user can see the login page; the page still loads
							// normally.
							hideProgress();
						}
						return false;
					}

					@Override
					public void onPageFinished(WebView view, String url)
					{
						if (released)
							return;

						super.onPageFinished(view, url);
						// Every finished page hides the spinner and reports its URL to this
						// source's provider.
						hideProgress();
						parentActivity.providers.get(source).pageFinished(url);
					}
				}
			);

			// Empty-listing view toggled by gotPhoto and refreshGrid.
			emptyFolderView = (RelativeLayout) rootView.findViewById(R.id.emptyPhotoView);
			// Local content loads as soon as the view exists; other sources load here only when
			// they were the parent's last source, and otherwise wait for onPageScrolled to be
			// called.
			if (source == Source.Local)
			{
				onPageScrolled();
			}

			if (source != Source.Local && source == parentActivity.getLastSource())
			{
				onPageScrolled();
			}

			// The observer's handler is created on the thread running onCreateView; descendants of
			// the image URI are watched too (the true argument).
			contentObserver = new LocalContentObserver(new Handler());
			if (parentActivity != null && contentObserver != null)
			{
				parentActivity.getActivity().getContentResolver()
				              .registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
			}
			AppLogger.debug(TAG, "onCreateView: contentObserver =  " + contentObserver);

			// The select-all label doubles as state: when it reads "deselect", a tap clears all
			// photos; otherwise it selects all. The label is flipped before the parent is called.
			mSelectAllPhotos = (TextView) rootView.findViewById(R.id.photos_select_all);
			mSelectAllPhotos.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (getString(R.string.TXT_DESELECT_PHOTO).equals(mSelectAllPhotos.getText()
					                                                                  .toString()))
					{
						mSelectAllPhotos.setText(getString(R.string.TXT_SELECT_ALL));
						parentActivity.setClearAllPhotos();
					} else
					{
						mSelectAllPhotos.setText(getString(R.string.TXT_DESELECT_PHOTO));
						parentActivity.setSelectAllPhotos();
					}
				}
			});

			mSelectPhotoBottomBar = rootView.findViewById(R.id.select_photo_bottom_bar);
			mSelectPhotoBottomBar.setOnClickListener(null);
			// Tap target that opens the full-screen browser at the latest selected photo.
			mFullScreenView = (ImageView) rootView.findViewById(R.id.full_screen_view);
			mFullScreenView.setOnClickListener(new View.OnClickListener()
			{
				// View in full screen
				@Override
				public void onClick(View v)
				{
					SelectPhotoFragment.this.GotoFullScreenPreview();
				}
			});

			// Tells the Dropbox container which of its sub-views has finished creating its view.
			if (mDropboxParentFragment != null &&
			    (source == Source.Dropbox || source == Source.DropboxListAll))
			{
				mDropboxParentFragment.subViewDidLoaded(source);
			}

			mEmptyInfoBottom = (TextView) rootView.findViewById(R.id.emptyPhotoViewTxtInfo);
			mEmptyPhotoViewTxtTitle = (TextView) rootView.findViewById(R.id.emptyPhotoViewTxtTitle);

			// Baseline of the parent's selected count for the single-select guard in the click
			// handler.
			mPreviousPhotoCount = parentActivity.getPhotoDataSource().size();

			googlePhotoLoginContainer = (ScrollView) rootView.findViewById(R.id.google_photo_container);
			googlePhotoLoginBtn = (Button) rootView.findViewById(R.id.btn_login_google_photo);

			if(googlePhotoLoginBtn != null){

				// In France the login button gets 20 dp side margins, converted to pixels, on both
				// sides.
				if (RegionHelper.isFR()) {
					// margin change for france
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) googlePhotoLoginBtn.getLayoutParams();
					if (params != null) {
						params.leftMargin = WrendaCommonUtils.dipToPixels(20);
						params.rightMargin = params.leftMargin;

						googlePhotoLoginBtn.setLayoutParams(params);
					}
				}

				googlePhotoLoginBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The spinner is shown before the token request; this fragment is the
						// receiver, and the callbacks hide it again.
						showProgress(RegionHelper.getString(R.string.TXT_FETCHING), RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));

						GoogleAPIProvider.getInstance().getAccessTokenByCode(SelectPhotoFragment.this);
					}
				});
			}

			// The receiver holds a reference to this fragment, so it is unregistered in
			// onDestroyView.
			final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.parentActivity.getActivity());
			localBroadcastManager.registerReceiver(updateNotification, new IntentFilter( UPDATE_DATE_FROMCART ));

		}
		catch (Exception e)
	    {
		    // Any failure in setup is only printed; the view is still returned, possibly only
		    // partly wired.
		    e.printStackTrace();
	    }
		return rootView;
	}


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs permission prompt placement, because its size depends on orientation.
        setPermissionLocation();
    }
    /**
     * Maps a selection status to the check-mark image: PAGE_SELECTED blue check,
     * OTHER_PAGE_SELECTED grey check, NONE_SELECTED white circle. NO_CHANGES leaves the view
     * untouched; any other status hides it. A null view is ignored.
     */
    protected void setImageSelectStatus(ImageView imageView, BorderImageView.BORDER_IMAGE_STATUS status) {
        if(null != imageView) {
            if (BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED == status) {
                imageView.setImageResource(R.drawable.ic_checkbox_marked_blue);
                imageView.setVisibility(ImageView.VISIBLE);
            } else if (BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED == status) {
                imageView.setImageResource(R.drawable.ic_checkbox_marked_grey);
                imageView.setVisibility(ImageView.VISIBLE);
            } else if (BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED == status) {
                imageView.setImageResource(R.drawable.ic_checkbox_circle_white);
                imageView.setVisibility(ImageView.VISIBLE);
            } else if (BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES == status) {
                // do nothing
            } else {
                imageView.setVisibility(ImageView.INVISIBLE);
            }
        }
    }
    /**
     * Brings one position to the wanted selection, used by swipe. It returns without action when
     * there is no album, no item, a date tile, or when the status already matches. Only
     * PAGE_SELECTED counts as selected, so a photo marked for another page goes through the select
     * path.
     */
    protected void setSelected(final int position, boolean isSelected){
        PhotobookLogger.log(TAG, "position:" + position + "is selected:" +isSelected);
        if(currentAlbum == null){
            return;
        }
        final Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(position);
        if(photo == null){
            AppLogger.e(TAG, "photo = null");
            return;
        }
        
        if(photo.isDateTile){
            return;
        }
            

        BorderImageView.BORDER_IMAGE_STATUS status = parentActivity.isSelectedPhoto(photo);
        if(((status == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED)) == isSelected){
            // the same, no action
            return;
        }

        // A position with no laid-out view cannot be animated, so the model is changed directly
        // and the cell is rebound through notifyItemChanged on the UI thread.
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
            // Re-enables a thumb that was marked unselectable, so the swipe can act on it.
            if (!imageView.canSelected())
                imageView.setCanSelected(true);

            // The cell's own drawn status is checked as well, so a cell already drawn as selected
            // (either kind) is not selected again and a cell drawn as unselected is not cleared.
            if ((imageView.getSelectedStatus() == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) || (imageView.getSelectedStatus() == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED)) {
                if(isSelected)
                    return;
            }
            if(imageView.getSelectedStatus() == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED){
                if(!isSelected)
                    return;
            }
            
            // Same toggle path as a single tap: skipped for cloud folders, otherwise preload,
            // toggle through the parent, redraw border and check mark, and store the position.
            if(!checkAlbum(photo, position)){
                boolean isLocalFile = ImageDownloader.Scheme.ofUri(photo.lowResPath) == ImageDownloader.Scheme.FILE;
                ImageLoader.getInstance().loadImage(photo.lowResPath, PurpleRainApp.getThumbnailDisplayOptions(isLocalFile), null);

                status = parentActivity.onPhotoIsClicked(currentAlbum.name, photo, currentAlbum, imageView);
                if (imageView != null) {
                    imageView.setSelection(status, true, parentActivity.mixRecycleAdapters.get(source).mImageWidth);
                    ViewGroup parentGrp = (ViewGroup) imageView.getParent();
                    ImageView checkMarkImage = (ImageView) parentGrp.findViewById(R.id.select_status);
                    setImageSelectStatus(checkMarkImage, status);
                }
                parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(currentAlbum, source, position);
                currentAlbum.latestPosition = position;
                parentActivity.setLatestPosition(currentAlbum);
            }
            // Select-all, bottom bar, title and options menu are refreshed after each swiped cell.
            parentActivity.setenableSelectAll(true);
            setBottomBar();
            parentActivity.updateTitleText();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                parentActivity.getActivity().supportInvalidateOptionsMenu();
            }else{
                parentActivity.getActivity().invalidateOptionsMenu();
            }
        }
        // Reached only when the cell is on screen (the off-screen path returned above); it stores
        // the position again and redraws the date tile of the photo's group.
        currentAlbum.latestPosition = position;
        parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(currentAlbum, source, position);
        checkAlbum(photo, position);
        parentActivity.mixRecycleAdapters.get(source).invalidateDateTitle(photo.dateTitle);

    }







    /**
     * Adds a layout listener that waits until the prompt is as wide as the display, then removes
     * itself and places the text. Called from onCreateView and on each configuration change, so
     * each call adds one such listener.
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

                // Width equal to the display width shows the prompt has its final full-screen
                // layout; earlier passes are skipped.
                DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
                if (vgPermissionPrompt.getWidth() == dm.widthPixels) {
                    // Below API 16 only the older removeGlobalOnLayoutListener name exists.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        vgPermissionPrompt.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        vgPermissionPrompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // Top margin = (prompt height - description - title - button - 35 dp) * 0.5 *
                    // 0.6. Example: 1000 - 200 - 50 - 100 - 105 (35 dp at density 3) = 545, times
                    // 0.3 = 163.5, stored as 163.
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

    @Override
    public void setPreviousSourceLocation(Source recentSource, Album recentAlbum) {
        // Remembers where the user was. For the listed sources the album also becomes the current
        // one at once; for the rest, mLatestAlbum is used later by setupGridSource (Local) or
        // finishGotAlbum.
        mLatestSource = recentSource;
        mLatestAlbum = recentAlbum;

        if (source == Source.Dropbox || source == Source.FreePrints || source == Source.Picasa || source == Source.RecentPhotos || source == Source.Flickr || source == Source.GoogleDrive|| source == Source.OneDrive) {
            currentAlbum = mLatestAlbum;
        }
    }


    /**
     * Parses "k=v&k2=v2" into a bundle of decoded strings. Pairs with two parts give key and
     * value, one part gives the key with an empty value, more parts are dropped. Example:
     * "a=1&b&c=x=y" gives a "1" and b "" with no c. Null gives an empty bundle; a repeated key
     * keeps its last value.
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
     * For photos from Dropbox, GoogleDrive, OneDrive or Amazon, checks whether the adapter item at
     * the position is an Album, judged by the class name ending in "Album". If so it becomes the
     * current album, its content is loaded and true is returned; otherwise nothing changes and
     * false is returned.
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


    @Override
    public void onDestroyView() {
        AppLogger.d(TAG, "onDestroyView() called with:  parentActivity = " + parentActivity + " contentObserver" + contentObserver + "  source = " + source + " this = " + this);
        // Observer and receivers are removed here because they hold this fragment; without the
        // parent's activity the content resolver cannot be reached and the observer stays
        // registered.
        if (parentActivity != null && contentObserver != null && parentActivity.getActivity() != null) {
            parentActivity.getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        }
        if (parentActivity != null && parentActivity.getActivity() != null) {
            LocalBroadcastManager.getInstance(parentActivity.getActivity()).unregisterReceiver(updateNotification);
        }

        // Removes the one-shot sizing listener in case the view never got a layout.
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
        // The Amazon login check timer is cancelled so it cannot fire while paused; onResume
        // schedules a new one when needed.
        if (m_timer_clouddrive_check != null) {
            m_timer_clouddrive_check.cancel();
            m_timer_clouddrive_check = null;
        }
        AppLogger.d(TAG, "onPause: source = " + source + " this = " + this);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        AppLogger.d(TAG, "onDestroy: source = " + source + " this = " + this);

        // Banner bitmaps are recycled here, so they must not be used after onDestroy.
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





    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A sign-in result is passed to the Google provider only for a normal login; during a
        // relogin the result only clears the relogin flag.
        if (requestCode == GoogleAPIProvider.RC_SIGN_IN && !googleDriveReLogin ) {
            GoogleAPIProvider.getInstance().handleGoogleSignInResult(requestCode, data, this);
        }
        if(requestCode == GoogleAPIProvider.RC_SIGN_IN && googleDriveReLogin == true){
            googleDriveReLogin = false;
        }
    }

    @Override
    public void release() {
        // Detaches this fragment: web is nulled, the flag makes provider and web callbacks return
        // early, and click support and adapter are removed from the grid. Observers stay
        // registered until onDestroyView.
        AppLogger.d(TAG, "release() called with:   source = " + source + " this = " + this);
        web = null;
        released = true;
        if(mRecyclerView != null){
            ItemClickSupport.removeFrom(mRecyclerView);
            mRecyclerView.setAdapter(null);
        }
    }

    @Override
    public LocalContentObserver getContentObserver() {
        return contentObserver;
    }

    /**
     * Entry point when this source's page is shown. Each source either loads content because it is
     * logged in (spinner, pick AlbumList or PhotoList, then setupGridSource) or starts its login
     * (web view page, provider flow or token request) and moves to Login.
     */
    @Override
    public void onPageScrolled() {
        // verify the providers
        if (parentActivity.providers == null) {
            AppLogger.error(TAG, "onPageScrolled--->providers==null!");
            return;
        }
        if (source == Source.Local) {
            showProgress(
                    RegionHelper.getString(R.string.TXT_FETCHING),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            // Local photo list is cleared and its album remembered before the reload, so
            // setupGridSource starts from an empty grid.
            if (state == ViewState.PhotoList) {
                parentActivity.mixRecycleAdapters.get(source).clear();
                mLatestAlbum = currentAlbum;
            }
            // The state is re-set even when unchanged, so web view visibility, select-all and the
            // bottom bar match it.
            if (ViewState.PhotoList == state) {
                changeViewStateTo(ViewState.PhotoList);
            } else {
                changeViewStateTo(ViewState.AlbumList);
            }
            setupGridSource(false);
        } else if (source == Source.RecentPhotos) {

            showProgress(
                    RegionHelper.getString(R.string.TXT_FETCHING),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            // RecentPhotos always shows the photo grid of the provider's root album.
            changeViewStateTo(ViewState.PhotoList);
            currentAlbum = parentActivity.providers.get(Source.RecentPhotos).getRootAlbum();
            setupGridSource(false);
        } else if (source == Source.Instagram) {

            // Banner rule: it is hidden when not creating a new book. If new premade books exist
            // it is shown even after a close. Otherwise it is shown only if the user never closed
            // it and some premade books exist. Instagram keeps its own close key, apart from the
            // FreePrints one.
            if (m_layout_banner != null) {
                boolean bHasClickedClose = PreferenceStore.instance().getBoolean(
                        "premade_books_selectphoto_hasclickclose_instagram", false);
                if (isCreateNewBook) {
                    if (PremadeBooksHelper.getInstance().hasNewPremadeBooks()) {
                        m_layout_banner.setVisibility(View.VISIBLE);
                    } else {
                        if (bHasClickedClose || !PremadeBooksHelper.getInstance().hasPremadeBooks()) {
                            m_layout_banner.setVisibility(View.GONE);
                        } else {
                            m_layout_banner.setVisibility(View.VISIBLE);
                        }
                    }
                    updateBanner();
                } else {
                    m_layout_banner.setVisibility(View.GONE);
                }
            }

            // check the Instagram status
            if (parentActivity.providers.get(Source.Instagram).didLogin()) {
                // Logged in: albums are enumerated first, then the photo grid is loaded and the
                // banner refreshed.
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                parentActivity.providers.get(Source.Instagram).enumAlbums();
                changeViewStateTo(ViewState.PhotoList);
                setupGridSource(false);
                updateBanner();
            } else {
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_LOGIN) + "...",
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    // An empty or null login URL leaves the web view blank, but the state still
                    // becomes Login.
                    String urlString = parentActivity.providers.get(Source.Instagram).getLoginURL();
                    if (urlString != null && urlString.length() > 0) {
                        loadUrlInMainThread(urlString);
                    }
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }

        } else if (Source.SnapFish == source) {
            // check the SnapFish status
            if (parentActivity.providers.get(Source.SnapFish).didLogin()) {
                // SnapFish had logged in
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                // With no current album the root album is used and AlbumList set, so the state
                // check below picks AlbumList; with an album, PhotoList is kept only if it was
                // already the state.
                parentActivity.providers.get(Source.SnapFish).enumAlbums();
                if (currentAlbum == null) {
                    currentAlbum = parentActivity.providers.get(Source.SnapFish).getRootAlbum();
                    changeViewStateTo(ViewState.AlbumList);
                }
                if (ViewState.PhotoList == state) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
            } else {
                // SnapFish hasn't logged in
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_LOGIN) + "...",
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    String urlString = parentActivity.providers.get(Source.SnapFish).getLoginURL();
                    if (urlString != null && urlString.length() > 0) {
                        loadUrlInMainThread(urlString);
                    }
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }
        } else if (source == Source.Flickr) {
            // check the flickr status
            FlickrGalleryProvider flickr = (FlickrGalleryProvider) parentActivity.providers.get(Source.Flickr);
            // The provider gets the web view so it can drive its own login pages; the URL returned
            // by getLoginURL is not used here.
            flickr.webView = web;
            if (parentActivity.providers.get(Source.Flickr).didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
            } else {
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_LOGIN) + "...",
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    flickr.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }
        } else if (source == Source.Facebook) {
            // check the Facebook status
            FacebookGalleryProvider facebook = (FacebookGalleryProvider) parentActivity.providers.get(Source.Facebook);
            if (parentActivity.providers.get(Source.Facebook).didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                // Logged-in Facebook keeps PhotoList if it was the state, otherwise shows albums,
                // then refreshes the banner.
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
                updateBanner();
            } else {
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_FETCHING),
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    facebook.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }
        } else if(Source.Picasa == source) {
            // Source.Picasa has no web login: Login state shows the native login container. During
            // a relogin a token request starts right away and the container stays hidden.
            if (parentActivity.providers.get(Source.Picasa).didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
            } else {
                if (googleDriveReLogin) {
                    showProgress(
                            RegionHelper.getString(R.string.TXT_FETCHING),
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    changeViewStateTo(ViewState.Login);
                    GoogleAPIProvider.getInstance().getAccessTokenByCode(this);
                } else {
                    changeViewStateTo(ViewState.Login);
                }
            }
        } else if (Source.Dropbox == source || Source.DropboxListAll == source) {
            // check the Dropbox status
            DropboxGalleryProvider dropbox = (DropboxGalleryProvider)parentActivity.providers.get(Source.Dropbox);
            // The Dropbox provider gets the parent's activity as its context before login or
            // enumeration.
            dropbox.mContext = parentActivity.getActivity();
            if (parentActivity.providers.get(Source.Dropbox).didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                // Dropbox always opens in PhotoList, starting at the root folder when no album is
                // set.
                if (currentAlbum == null) {
                    currentAlbum = dropbox.getRootAlbum();
                }
                setupGridSource(false);
            } else {
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_FETCHING),
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    dropbox.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }
        } else if (source == Source.OneDrive) {
            // check the OneDrive status
            OneDriveGalleryProvider oneDrive = (OneDriveGalleryProvider)parentActivity.providers.get(Source.OneDrive);
            // The OneDrive provider gets the parent before login and enumeration.
            oneDrive.setParentActivity(parentActivity);
            if (parentActivity.providers.get(Source.OneDrive).didLogin()) {

                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                if (currentAlbum==null) {
                    currentAlbum = oneDrive.getRootAlbum();
                }
                setupGridSource(false);
            } else {
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_FETCHING),
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    oneDrive.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    // Unlike the other web logins, OneDrive keeps its root album as current while
                    // logging in, instead of null.
                    currentAlbum=oneDrive.getRootAlbum();
                }
            }
        } else if ( Source.GoogleDrive == source ) {
            // Source.GoogleDrive never uses the web view: it requests a token with this fragment
            // as receiver, and loginSuccess later loads the root album.
            GoogleDriveGalleryProvider googledrive = (GoogleDriveGalleryProvider) parentActivity.providers.get(Source.GoogleDrive);
            if (googledrive.didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                if( currentAlbum == null) {
                    currentAlbum = googledrive.getRootAlbum();
                }
                setupGridSource(false);
            } else {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.Login);
                GoogleAPIProvider.getInstance().getAccessTokenByCode( this );
            }
        } else if ( Source.Amazon == source ) {
            // Amazon follows the same pattern as the other cloud drives: root album when none is
            // set, web login otherwise.
            CloudDriveGalleryProvider cdp = (CloudDriveGalleryProvider)parentActivity.providers.get(Source.Amazon);
            if (cdp.didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                if( currentAlbum == null) {
                    currentAlbum = cdp.getRootAlbum();
                }
                setupGridSource(false);
            } else {
                if (web != null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(
                            RegionHelper.getString(R.string.TXT_FETCHING),
                            RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    cdp.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
            }
        } else if ( Source.FreePrints == source ) {
            if (m_layout_banner != null) {
                // Check banner visibility
                boolean bHasClickedClose = PreferenceStore.instance().getBoolean("premade_books_selectphoto_hasclickclose", false);
                if (isCreateNewBook) {
                    if (PremadeBooksHelper.getInstance().hasNewPremadeBooks()) {
                        m_layout_banner.setVisibility(View.VISIBLE);
                    } else {
                        if (bHasClickedClose || !PremadeBooksHelper.getInstance().hasPremadeBooks()){
                            m_layout_banner.setVisibility(View.GONE);
                        }
                        else {
                            m_layout_banner.setVisibility(View.VISIBLE);
                        }
                    }
                    updateBanner();
                } else {
                    // Hide banner if user is not creating a new book
                    m_layout_banner.setVisibility(View.GONE);
                }
            }
            // When not logged in, the provider runs its own login; only the spinner is shown here.
            FreePrintsGalleryProvider freePrintsProvider = (FreePrintsGalleryProvider) parentActivity.providers.get(Source.FreePrints);
            if (freePrintsProvider.didLogin()) {
                showProgress(
                        RegionHelper.getString(R.string.TXT_FETCHING),
                        RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
            } else {
                showProgress();
                freePrintsProvider.login();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLogger.debug(TAG, "onResume:  this = " + this);

        // Permission handling runs before the refresh below, so refreshGridSource and
        // setupGridSource see the current permission state and can show the prompt.
        if (parentActivity != null && source == Source.Local) {
            // The photo permission request is shown at most once per fragment instance. It is
            // shown only on the first request, or while the stored
            // "have_showed_permission_request" flag is unset.
            if (!PermissionManager.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION) && !haveShowedPermissionRequest) {
                // Requests again on the first request or while no result has ever been stored; the
                // false argument differs from the settings-button call.
                if (PermissionManager.getInstance().isFirstRequest(parentActivity.getActivity(), PHOTO_PERMISSION) || !PreferenceStore.instance().getBoolean(HAVE_SHOWED_PERMISSION_REQUEST, false)) {
                    PermissionManager.getInstance().requestPermissions(this, PHOTO_PERMISSION, PHOTO_PERMISSION_REQUEST_CODE, false);
                    haveShowedPermissionRequest = true;
                }
            }
        }

        // Local content is refreshed on every resume, reusing the adapter when it is not empty.
        if (source == Source.Local && parentActivity != null) {
            refreshGridSource();
        }

        try {
            // For Amazon shown as the current source: while in Login, a timer checks the login
            // status after 3 s (5 s below Lollipop) on the timer's thread. This branch returns
            // early and skips the generic refresh below.
            if(Source.Amazon == source && parentActivity!=null && parentActivity.getCurrentSource() == Source.Amazon) {
                final CloudDriveGalleryProvider cdp = (CloudDriveGalleryProvider)parentActivity.providers.get(Source.Amazon);
                if (cdp != null && ViewState.Login == state) {
                    if (m_timer_clouddrive_check != null) {
                        m_timer_clouddrive_check.cancel();
                        m_timer_clouddrive_check=null;
                    }
                    m_timer_clouddrive_check = new Timer();
                    m_timer_clouddrive_check.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            cancel();
                            cdp.checkLoginStatus();
                        }
                    }, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 3000 : 5000);
                }
                if(FullScreenPhotoBrowserActivity.isFullScreenBack){
                    refreshBackFromFullScreen();
                    setBottomBar();
                }
                return;
            }
            else if ((Source.Dropbox == source || Source.DropboxListAll == source) && (parentActivity.getCurrentSource() == Source.Dropbox || parentActivity.getCurrentSource() == Source.DropboxListAll)) {
                DropboxGalleryProvider dropboxGalleryProvider = (DropboxGalleryProvider) parentActivity.providers.get(Source.Dropbox);
                // A token from the Dropbox auth activity, or the provider's sign status, means
                // login succeeded: keys are stored, the photo grid shown from the root folder when
                // none is set, and content loaded only the first time before the provider is
                // marked logged in.
                String accessToken = Auth.getOAuth2Token();
                if ( !TextUtils.isEmpty(accessToken) || DropboxGalleryProvider.getSignStatus()) {
                    try {
                        dropboxGalleryProvider.storeKeys();
                        changeViewStateTo(ViewState.PhotoList);
                        if (currentAlbum == null || currentAlbum.path == null) {
                            if(source == Source.DropboxListAll){
                                currentAlbum = parentActivity.providers.get(Source.Dropbox).getRootAlbum();
                            }
                            else {
                                currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                            }
                        }
                        if(!DropboxGalleryProvider.GetLoggedIn()){
                            setupGridSource(false);
                        }
                        DropboxGalleryProvider.setLoggedIn(true);
                    }
                    catch (Exception e){
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                } else {
                    // With no token, the web login is shown unless already logged in; if no login
                    // is in progress either, the failure path sends the parent to the local
                    // gallery and shows albums.
                    if (!parentActivity.providers.get(Source.Dropbox).didLogin()) {
                        if (web != null) {
                            web.requestFocus(View.FOCUS_DOWN);
                            showProgress(
                                    RegionHelper.getString(R.string.TXT_FETCHING),
                                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                            dropboxGalleryProvider.getLoginURL();
                            changeViewStateTo(ViewState.Login);
                            currentAlbum = null;
                        }
                    }
                    if(!DropboxGalleryProvider.isLogining){
                        if (parentActivity.getCurrentSource() == Source.Dropbox || parentActivity.getCurrentSource() == Source.DropboxListAll) {
                            loginFailed();
                            changeViewStateTo(ViewState.AlbumList);
                        }
                        DropboxGalleryProvider.isLogining=false;
                    }
                }
            }

            // Returning from the full-screen browser restores content and position; otherwise the
            // grid scrolls to the remembered position, unless it is 0 or -1.
            if (FullScreenPhotoBrowserActivity.isFullScreenBack) {
                refreshBackFromFullScreen();
                setBottomBar();
            } else if (currentAlbum!=null && currentAlbum.latestPosition != -1 && currentAlbum.latestPosition != 0) {
                mRecyclerView.scrollToPosition(currentAlbum.latestPosition);
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

        // In FP products, a forced refresh happens once, for the source the parent is showing, and
        // the parent's flag is then cleared. Other products reload cloud photo lists on every
        // resume in PhotoList, and Local only when the local image manager reports changed
        // selection.
        if(PAProductManager.getInstance().isFP()){
            if (parentActivity.needForceRefresh && source == parentActivity.getCurrentSource()) {

                boolean isClodService = (source == Source.Facebook || source == Source.Instagram ||
                        source == Source.Picasa || source == Source.OneDrive ||
                        source == Source.Dropbox || source == Source.DropboxListAll ||
                        source == Source.Amazon || source == Source.Flickr ||
                        source == Source.GoogleDrive);

                // The parent's flag is cleared only when this branch actually runs, so another
                // source can still consume it if this one is not in PhotoList.
                if (state == ViewState.PhotoList && isClodService) {
                    setupGridSource(parentActivity.needForceRefresh);
                    parentActivity.needForceRefresh = false;
                }

                // Local reloads only when its selection changed; the parent's flag is cleared
                // either way.
                if (state == ViewState.PhotoList && source == Source.Local) {
                    if (LocalImageManager.getInstance().photoSelectUpdated) {
                        LocalImageManager.getInstance().photoSelectUpdated = false;
                        setupGridSource(parentActivity.needForceRefresh);
                    }
                    parentActivity.needForceRefresh = false;
                }
            }
        }else{
            boolean isClodService = (source == Source.Facebook || source == Source.Instagram ||
                    source == Source.Picasa || source == Source.OneDrive ||
                    source == Source.Dropbox || source == Source.DropboxListAll ||
                    source == Source.Amazon|| source == Source.Flickr ||
                    source == Source.GoogleDrive);

            if (state == ViewState.PhotoList && isClodService) {
                setupGridSource(true);
            }

            if (state == ViewState.PhotoList && source == Source.Local) {
                if (LocalImageManager.getInstance().photoSelectUpdated) {
                    LocalImageManager.getInstance().photoSelectUpdated = false;
                    setupGridSource(true);
                }
            }
        }
    }

    /**
     * Local gets a new provider bound to this fragment. When coming back from the browser on the
     * shown source (or on the list-all tab, view 0, of the Dropbox container), content is
     * refreshed and the browser's offset applied: _longClickPos 20 with offset 3 scrolls to and
     * stores 23. Any other case just refreshes.
     */
    protected void refreshBackFromFullScreen() {
        if(null == parentActivity.mixRecycleAdapters){
            return;
        }

        if(Source.Local == source){
            parentActivity.providers.put(source, new LocalGalleryProvider(this));
        }

        if(FullScreenPhotoBrowserActivity.isFullScreenBack
            && ((parentActivity.getCurrentSource() == source) || (Source.Dropbox == parentActivity.getCurrentSource() && Source.DropboxListAll == source && mDropboxParentFragment != null && 0 == mDropboxParentFragment.getCurrentView()))){
            if (Source.Dropbox == source || Source.DropboxListAll == source){
                refreshGridSource();
            }else{
                refreshGrid();
            }
            FullScreenPhotoBrowserActivity.isFullScreenBack = false;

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

    /**
     * Returns true when it navigated, false when the caller should handle back. Login only resets
     * the Facebook permission retry count; AlbumList returns false; PhotoList jumps to the
     * source's root folder, or back to the album list by default.
     */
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
            // Instagram and RecentPhotos have no folder levels, so back is left to the caller.
            if (Source.Instagram == source || Source.RecentPhotos  == source) {
                return false;
            }

            if (Source.Dropbox == source || Source.DropboxListAll == source) {
                // Dropbox's root folder is named "/": any other folder jumps to the root and
                // returns true, the root returns false. The thumbnail cacher is shut down on both
                // paths.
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
                DropboxThumbnailCacher.sharedController().ShutDown();
                return ret;
            }

            if (Source.OneDrive == source) {
                // OneDrive's root is named "root", compared ignoring case; a non-root folder jumps
                // to the root.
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
                // Amazon compares album ids with the provider's static root album rather than
                // names.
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
                // SnapFish redraws first, then leaves a non-root album for the root album list.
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


    /**
     * Goes up one folder level per call, through each provider's getParentAlbum, and returns
     * whether it moved. Unlike goBackToRoot, it refreshes the bottom bar on every path.
     */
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
                        // Dropbox moves to the parent folder; at the root ("/") it returns false.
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
                        // A missing Google Drive parent falls back to the root album.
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
                        // When the parent is SnapFish's root, the view switches to the album list.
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

        setBottomBar();
        return ret;
    }

    /**
     * Shows the indicator only if it is not already visible; nothing else changes.
     */
    public void showProgress() {
        if (null != progressIndicator && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title and info arguments are ignored; this is the same as the no-argument version.
     */
    public void showProgress(String title, String info) {
        if (null != progressIndicator && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        // INVISIBLE keeps the indicator's space in the layout.
        if (null != progressIndicator && progressIndicator.getVisibility() == View.VISIBLE) {
            progressIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The web view is visible only in Login; select-all is disabled in Login and AlbumList.
     * Source.Picasa uses its own login container instead. An exception in this block leaves state
     * unchanged.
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
     * Picasa variant: the web view stays hidden, and the native login container is visible only in
     * Login and outside a relogin.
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
                googlePhotoLoginContainer.setVisibility((ViewState.Login == state) ? ((googleDriveReLogin ? View.GONE : View.VISIBLE)) : View.GONE);
            }

            this.state = state;
            setBottomBar();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void setBottomBar() {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so provider callbacks
        // on other threads can call this.
        parentActivity.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The full bar with select-all shows only in PhotoList and only for FP products or
                // when a new book is created (the condition reduces to isFP() || isCreateNewBook).
                // Otherwise select-all is hidden and the bar stays only in PhotoList. Dropbox
                // sources with a container hand both cases to it.
                if (state == ViewState.PhotoList &&
                        (PAProductManager.getInstance().isFP() || (!PAProductManager.getInstance().isFP() && isCreateNewBook))) {

                    if ((source == Source.Dropbox || source == Source.DropboxListAll) && null != mDropboxParentFragment) {
                        mDropboxParentFragment.setBottomBarVisible();
                    } else {
                        setBottomBarVisible();
                    }
                } else {
                    final boolean isPhotoListView = (state == ViewState.PhotoList);

                    if ((source == Source.Dropbox || source == Source.DropboxListAll) && null != mDropboxParentFragment) {
                        mDropboxParentFragment.setBottomBarHide(isPhotoListView);
                    } else {
                        setBottomBarHide(isPhotoListView);
                    }
                }

                // The Dropbox container's folder navigation bar follows the same PhotoList rule.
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
        // With photos, select-all is shown and labelled from a full scan of the album. Without
        // photos only the select-all button is hidden; the bar's own visibility is left as it was.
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
        // Same as setBottomBarVisible, but from 500 photos up the caller's flag is trusted instead
        // of scanning. Example: 499 photos triggers a scan; 500 uses isAllPhotoSelected. An empty
        // album hides select-all and keeps the bar.
        if (null != mSelectPhotoBottomBar) {
            if (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() > 0) {
                if ((source == Source.Dropbox || source == Source.DropboxListAll) && null != mDropboxParentFragment) {
                    mDropboxParentFragment.setBottomBarVisibleOnFlag(isAllPhotoSelected);
                    return;
                }

                View tmpBtnSelectAllPhotos = mSelectPhotoBottomBar.findViewById(R.id.photos_select_all);
                tmpBtnSelectAllPhotos.setVisibility(View.VISIBLE);

                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);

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
        // Select-all is always hidden here; the bar itself stays only in the photo list.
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
     * Reuses loaded content when the adapter has items (AlbumList) or photos (PhotoList),
     * rebinding it to the grid; an empty or missing adapter triggers a full load. Login and
     * Unknown do nothing.
     */
    public void refreshGridSource() {
        if (null == parentActivity) {
            AppLogger.error(TAG, "refreshGridSource: parentActivity = null");
            return;
        }

        switch (state) {
            case AlbumList:
                PhotoAlbumRecycleViewAdapter mAlbumRVAdapter = parentActivity.mixRecycleAdapters.get(source);
                if (null == mAlbumRVAdapter || mAlbumRVAdapter.getItemCount() <= 0) {
                    setupGridSource(false);
                } else {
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

    /**
     * True once the adapter holds at least 9 photos. Example: 8 gives false, 9 gives true.
     */
    protected boolean shallScroolShouldShow() {
        return (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() >= 9);
    }

    /**
     * Clears the grid and asks the provider to enumerate for the current state; results arrive
     * through gotAlbum, gotPhoto and finishGotAlbum. For Local on API 23 and up without permission
     * it stops, hides the spinner, and shows the prompt only if a permission result was stored
     * before.
     */
    @Override
    public void setupGridSource(boolean refresh) {
        AppLogger.d("CloudDriveGalleryProvider", "setupGridSource--->" + state.toString() + ", " + (currentAlbum != null ? currentAlbum.id : null));
        if (source == Source.Local) {
            boolean permitted = PermissionManager.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION);
            if (!permitted && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (vgPermissionPrompt != null) {
                    boolean shownPermissionDialog = PreferenceStore.instance().getBoolean(HAVE_SHOWED_PERMISSION_REQUEST, false);
                    if (shownPermissionDialog)
                        vgPermissionPrompt.setVisibility(View.VISIBLE);
                }
                hideProgress();
                return;
            } else {
                if (vgPermissionPrompt != null) {
                    vgPermissionPrompt.setVisibility(View.INVISIBLE);
                }
            }
        }
        switch (state) {
            case AlbumList:
                // Album list: clear adapter and child views, rebind, then enumerate. Exceptions
                // are reported and the grid stays empty.
                showProgress();
                try {
                    parentActivity.mixRecycleAdapters.get(source).clear();
                    mRecyclerView.removeAllViews();
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVerticalScrollBarEnabled(true);
                    mRecyclerView.setAdapter(mDropboxListAll ? parentActivity.mixRecycleAdapters.get(Source.DropboxListAll) : parentActivity.mixRecycleAdapters.get(source));
                    // Coming back to the Local album last visited: albums are enumerated without
                    // notifying the grid, the state switches to PhotoList, and the call repeats
                    // itself to load that album's photos.
                    if (source == Source.Local && mLatestSource == source && mLatestAlbum != null && currentAlbum == null) {
                        parentActivity.providers.get(source).enumAlbumsWithoutNotification();
                        changeViewStateTo(ViewState.PhotoList);
                        currentAlbum = mLatestAlbum;
                        mLatestAlbum = null;
                        setupGridSource(false);
                    } else {
                        // Picasa with the empty view showing skips enumeration and hides the
                        // spinner.
                        if (Source.Picasa == source && emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {
                            hideProgress();
                        } else
                            parentActivity.providers.get(source).enumAlbums();
                    }
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e, "SelectPhotoFragment->setupGridSource->AlbumList:");
                }
                break;
            case PhotoList:
                showProgress();
                try {
                    // Photo list: the adapter is bound before clearing; a list-all listing keeps
                    // its content.
                    if (mRecyclerView != null && parentActivity.mixRecycleAdapters.get(source) != null) {
                        mRecyclerView.setVerticalScrollBarEnabled(true);
                        mRecyclerView.setAdapter(mDropboxListAll ? parentActivity.mixRecycleAdapters.get(Source.DropboxListAll) : parentActivity.mixRecycleAdapters.get(source));
                        if (!mDropboxListAll) {
                            parentActivity.mixRecycleAdapters.get(source).clear();
                            mRecyclerView.removeAllViews();
                        }
                        mRecyclerView.setVisibility(View.VISIBLE);
                        // DropboxListAll enumerates through the shared Dropbox provider; refresh
                        // is passed on to the provider.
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
        // The flag is stored for every result, which lets setupGridSource show the in-page prompt
        // from now on.
        PreferenceStore.instance().putBoolean(HAVE_SHOWED_PERMISSION_REQUEST, true);

        // Only the photo permission request is handled; other codes only set the flag above.
        if (requestCode == PHOTO_PERMISSION_REQUEST_CODE) {
            // On grant, the install id check runs and the grid is refreshed; on denial only the
            // spinner is hidden, and the next setupGridSource shows the prompt.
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
        // Provider callback after a successful login; ignored after release. The work is posted to
        // the UI thread.
        if (released)
            return;

        parentActivity.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Hiding then showing the spinner leaves it visible while content loads.
                hideProgress();
                showProgress(RegionHelper.getString(R.string.TXT_FETCHING), RegionHelper
                        .getString(R.string.TXT_GETTING_HISTORY_MSG));

                // Instagram enumerates albums and shows photos; GoogleDrive and Amazon start at
                // the root album when the current album has no path.
                if (Source.Instagram == source) {
                    parentActivity.providers.get(source).enumAlbums();
                    changeViewStateTo(ViewState.PhotoList);
                } else if (Source.GoogleDrive == source) {
                    changeViewStateTo(ViewState.PhotoList);
                    if (currentAlbum == null || currentAlbum.path == null || currentAlbum.path.isEmpty())
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                } else if (Source.Amazon == source) {
                    changeViewStateTo(ViewState.PhotoList);
                    if (currentAlbum == null || currentAlbum.path == null || currentAlbum.path.isEmpty()) {
                        parentActivity.mixRecycleAdapters.get(source).clear();
                        AppLogger.d("CloudDriveGalleryProvider", "loginSuccess--->getRootAlbum");
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }
                } else if (Source.OneDrive == source) {
                    // OneDrive sets the parent on its provider, then, once logged in, clears and
                    // rebinds the grid and enumerates the album before the shared setupGridSource
                    // call below.
                    OneDriveGalleryProvider provider = (OneDriveGalleryProvider) parentActivity.providers.get(Source.OneDrive);
                    provider.setParentActivity(parentActivity);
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
                    // SnapFish hides the keyboard opened by the login page, then lists albums from
                    // the root.
                    DeviceUtils.hideSoftKeyboard(parentActivity.getActivity(), web);
                    if (currentAlbum == null) {
                        currentAlbum = parentActivity.providers.get(Source.SnapFish).getRootAlbum();
                    }
                    parentActivity.providers.get(source).enumAlbums();
                    changeViewStateTo(ViewState.AlbumList);
                } else {
                    // Any other source lands on the album list.
                    changeViewStateTo(ViewState.AlbumList);
                }

                // Loads content for whatever state was chosen above.
                setupGridSource(false);
                // A picker opened for a social book on this source goes on to its month screen.
                if (source == parentActivity.getActivity().getIntent().getSerializableExtra("target_source"))
                    jumpToSelectSocialSite();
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

                // Provider callback after a failed login; ignored after release. Without network a
                // toast is shown, then the parent switches to the local gallery in every case.
                boolean isNetworkAvailable = DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance());
                if (!isNetworkAvailable) {
                    ToastHelper.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                }
                try {
                    parentActivity.gotoLocalGallery();

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Amazon returns to the album list, refreshes content (restoring the browser
                // position when coming back from full screen) and stops observing the image store.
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
                            FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                            mRecyclerView
                                    .smoothScrollToPosition(_longClickPos
                                            + FullScreenPhotoBrowserActivity._offsetpos);
                        } else
                            refreshGridSource();
                    }

                    if (parentActivity != null && contentObserver != null)
                        parentActivity.getActivity().getContentResolver().unregisterContentObserver(contentObserver);
                } else if (source == Source.Picasa) {
                    // Picasa only hides the spinner and keeps its login container.
                    hideProgress();
                }
            }
        });
    }

    @Override
    public void relogin() {
        // The relogin flag is set only for GoogleDrive and Picasa, changing how onPageScrolled and
        // the callbacks behave; then the page entry runs again.
        googleDriveReLogin = (source == Source.GoogleDrive || source == Source.Picasa);
        onPageScrolled();
    }

    @Override
    public void gotAlbum(com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album loaddedcurrentAlbum) {
        // After release the album is dropped, but the pending source switch is still forwarded.
        if (released) {
            transmitToOtherSource();
            return;
        }

        // Instagram adopts the loaded album as the current album without adding it to the grid.
        if (Source.Instagram == source) {
            if (loaddedcurrentAlbum != null)
                currentAlbum = loaddedcurrentAlbum;
        } else if (((currentAlbum == null && loaddedcurrentAlbum != null && loaddedcurrentAlbum.parentID == null)
                || (currentAlbum != null && loaddedcurrentAlbum != null && loaddedcurrentAlbum.parentID != null && currentAlbum.id != null && loaddedcurrentAlbum.parentID.equals(currentAlbum.id))) && (parentActivity.mixRecycleAdapters != null)) {

            // Accepted albums are a top-level album while no album is open (null parentID), or a
            // child of the open album (parentID equals its id). Example: open album id "A" and
            // incoming parentID "A" adds it.
            if (loaddedcurrentAlbum != null) {
                //Skip the album if the adapter already holds one with the same id.
                boolean alreadyAdded = false;
                // An album whose id is already in the adapter is skipped; the scan covers only the
                // album range at the head of the adapter.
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
        hideProgress();
        // Loading is done for this album, so a pending move to another source may run now.
        transmitToOtherSource();
    }

    protected void transmitToOtherSource() {
        // RecentPhotos hands over to the local gallery once, marking itself as the latest source
        // so it does not repeat. A different pending source is cleared and the parent restores the
        // previous location.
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
        // Ignored after release; a cover redraws the whole adapter, and the spinner is hidden
        // either way.
        if (released)
            return;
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
            // Photos from another source are dropped, except in RecentPhotos, which shows photos
            // from several sources.
            if (photo != null && source != Source.RecentPhotos)
                if (photo.from != source) {
                    return;
                }
            try {
                // Album and photo both null marks an empty listing: the empty view replaces the
                // grid with a source-specific text and select-all is disabled. During a relogin
                // this is skipped.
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
                    // Any content hides the empty view again and ends the relogin.
                    if (emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {
                        emptyFolderView.setVisibility(View.INVISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                    googleDriveReLogin = false;

                    // Items are added only for the open album, matched by id ignoring case, so
                    // late results from another album are dropped.
                    if (album != null && album.id != null && currentAlbum != null && album.id.equalsIgnoreCase(currentAlbum.id)) {
                        if (photo != null) {
                            // Cloud folders arrive as Album objects and go to the album range;
                            // real photos mark the album as having photos.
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

                // Select-all and the bottom bar are enabled only once the open album has at least
                // one photo.
                if (album != null && currentAlbum != null && album.id != null && album.id.equalsIgnoreCase(currentAlbum.id) && currentAlbum._hasPhotos
                        && parentActivity != null) {

                    parentActivity.setenableSelectAll(true);
                    setBottomBar();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // The spinner is hidden only for results that belong to the open album.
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

        // A thumbnail result adds its album to the adapter; a null bitmap is ignored.
        if (bitmap != null) {
            parentActivity.mixRecycleAdapters.get(source).AddAlbum(album);
        }
    }

    @Override
    public void refreshGrid() {
        try {
            // A redraw always leaves the grid visible, not the empty view.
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
        // Only Dropbox sources react: select-all is disabled, the spinner hidden and a warning
        // dialog shown; without an activity there is no dialog.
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

    /**
     * Called by the content observer for Local: clears the adapter and enumerates through the
     * provider's direct methods for the current state; other states and a released fragment do
     * nothing.
     */
    public void reloadLocalSource() {
        if (released) {
            return;
        }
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
        _stopSelectAll = stop;
    }

    /**
     * Animates selection changes of on-screen cells and rebinds the rest. Child index is position
     * minus the first visible position: first visible 12 and position 15 gives child 3, which
     * assumes children are in adapter order. finshUpdateList (date tiles) is rebound when the
     * animation starts, ends or is cancelled.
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

        int mWidth = parentActivity.mixRecycleAdapters.get(source).mImageWidth;
        // Positions outside the visible range only get notifyItemChanged and pick up their state
        // on the next bind.
        for(int i = 0; i < updateList.size(); i++){
            // Positions outside [min, max] are not laid out as visible children, so they are only
            // rebound.
            if(updateList.get(i) > max || updateList.get(i) < min){
                parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i));
                continue;
            }

            if(mLayoutManager.getChildAt(updateList.get(i) - min) == null){
                parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i));
            }else{
                BorderImageView selectImage = (BorderImageView)mLayoutManager.getChildAt(updateList.get(i) - min).findViewById(R.id.photoThumb);
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(updateList.get(i));
                // The icon follows the parent's real status, which may differ from targetState;
                // targetState is the fallback when no photo is found.
                BorderImageView.BORDER_IMAGE_STATUS iconState = targetState;
                if(photo != null){
                    iconState = parentActivity.isSelectedPhoto(photo);
                }
                if(selectImage != null){
                    // Each border animator goes to targetState with the current image width; a
                    // null animator is skipped but the icon is still updated.
                    Animator animator = selectImage.getBorderImageViewAnimator(targetState, mWidth);

                    if(animator != null){
                        animators.add(animator);
                    }

                    ImageView selectStatus = (ImageView)mLayoutManager.getChildAt(updateList.get(i) - min).findViewById(R.id.select_status);
                    selectImage.getSelectedStatus();

                    setImageSelectStatus(selectStatus, iconState);
                }else{
                    parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i));
                }
            }
        }

        // All border animations play together for 300 ms with accelerate-decelerate easing.
        setAnimators.playTogether(animators);
        setAnimators.setDuration(300);
        setAnimators.setInterpolator(new AccelerateDecelerateInterpolator());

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
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();
        if (state == ViewState.PhotoList || source == Source.Dropbox
                || source == Source.DropboxListAll
                || source == Source.OneDrive
                || source == Source.GoogleDrive
                || source == Source.Amazon) {
            // remainingSelected starts at the parent's total selected count and drops per cleared
            // photo, so the loop ends once nothing selected is left. Example: 2 selected in total,
            // both in this group, so it stops after the second clear.
            int remainingSelected = parentActivity.getPhotoDataSource().size();

            int totalPhotos = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            Photo photo;
            // Runs for PhotoList, or for the cloud drive sources in any state.
            for (int i = startPos; i < totalPhotos; i++) {
                if(_stopSelectAll){
                    break;
                }
                photo = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (photo != null && !photo.isDateTile) {
                    // Matching is by date title ignoring case; photos with no title never match.
                    if(!TextUtils.isEmpty(photo.dateTitle) && photo.dateTitle.equalsIgnoreCase(dateTitle)){
                        if (OnClearSelectionPhotoItem(i + albumCount)) {
                            remainingSelected--;
                        }
                        updateList.add(i + albumCount);

                        if (remainingSelected == 0) {
                            break;
                        }
                    }
                }
            }
        }

        // The animation to NONE_SELECTED, the bottom bar and the options menu are updated on the
        // UI thread.
        if(parentActivity != null) {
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
            // Walks the photo range after the albums: clears each photo and collects date tiles
            // separately, so their check marks are rebound after the animation.
            for (int i = 0; i < totalPhotos; i++) {
                if(_stopSelectAll){
                    break;
                }
                photo = parentActivity.mixRecycleAdapters.get(source).getItem(i + albumCount);
                if (photo != null) {
                    if (!photo.isDateTile) {
                        if (OnClearSelectionPhotoItem(i + albumCount)) {
                            remainingSelected--;
                        }
                        updateList.add(i + albumCount);

                        // Stops once the parent reports no selected photos left anywhere.
                        if (remainingSelected == 0) {
                            break;
                        }
                    } else {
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
                    // The bar is told that not everything is selected, which matters from 500
                    // photos up, where no scan is done.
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
        // Needs a current album for real photos: a null album throws inside the try, the exception
        // is reported and false returned. Missing items return false too.
        boolean cleared = false;

        try {
            if(parentActivity == null || parentActivity.mixRecycleAdapters == null){
                return cleared;
            }
            Photo element = parentActivity.mixRecycleAdapters.get(source).getItem(pos);

            if (element != null) {
                if (element.isDateTile) {
                    cleared = true;
                } else {
                    // The parent removes the photo from the selection and reports whether it did.
                    cleared = parentActivity.onPhotoIsUnselected(
                            currentAlbum.name, element, currentAlbum);
                }
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        return cleared;
    }


    @Override
    public int getItemCountSameDateTitle(String title,int startPos){
        // Counts matching photos from startPos until the first photo with another title; date
        // tiles and nulls are skipped. Example: from startPos [tile, A, A, B, A] with title A
        // gives 2.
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

    @Override
    public void OnSelectAllSameDateTitleFromCurrentAlbum(String dateTitle){
        // Selects every photo of the date group through OnSelectPhotoItem and animates the ones
        // accepted; select-all and the bottom bar are refreshed afterwards in every case.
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
                        // A photo that needs confirmation shows the dialog and ends the loop: the
                        // positive button reruns select-all through the parent, the negative one
                        // dismisses and goes to the next page.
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
                            // A photo that cannot be selected ends the loop too; earlier accepted
                            // photos stay selected.
                            break;
                        }else if(selectable != null && selectable.isSelectable()){
                            updateList.add(i + albumCount);
                        }
                    }
                }
            }
            // The animation to PAGE_SELECTED runs on the UI thread with the collected positions.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(updateList,
                            BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED, null);
                }
            });
        }
        parentActivity.setenableSelectAll(true);
        setBottomBar();
    }

    @Override
    public void OnSelectAllFromCurrentAlbum() {
        // select every photo of the current album
        _stopSelectAll = false;
        // Selects every photo of the open album, with the same confirm and stop rules as the
        // date-group version. Each accepted photo also becomes the album's remembered position, so
        // after the loop it points at the last one selected. Date tiles are collected for
        // rebinding.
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
                            // Positions are stored on the shared Dropbox provider for the list-all
                            // view, which tags the album with that source.
                            updateList.add(i + albumCount);
                            currentAlbum.latestPosition = i + albumCount;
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
                        // Date tiles are rebound when the animation starts and ends so their group
                        // checks are redrawn.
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


    public void updateBottomBar() {
        // Enables select-all and refreshes the bottom bar.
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
        // Returns CANNOT_SELECT for a missing parent, adapter or album, and for an exception. The
        // parent's checkPhotoAddValid decides what else happens.
        Photo photo;
        try {
            if(parentActivity == null || parentActivity.mixRecycleAdapters == null || album == null){
                return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
            }
            photo = parentActivity.mixRecycleAdapters.get(source).getItem(pos);

            if(photo == null){}
            else if(!photo.isDateTile) {
                // Validity is checked against the current album's name, while the selection below
                // is filed under the album argument.
                SelectPhotoPicker.PhotoWillSelectReturnType selectable = parentActivity.checkPhotoAddValid(
                        currentAlbum.name, photo, context);
                if(selectable.isSelectable()){
                    // A photo already used on another page needs confirmation unless it is
                    // accepted as a cover. The alert's OK selects it, rebuilds the menu, finishes
                    // in single-select mode and bumps the browser's counter. CANNOT_SELECT is
                    // returned now, so callers do not count it yet.
                    if (selectable != SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT
                            && parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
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
                        return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
                    } else {
                        // Accepted without question: selected at once; single-select mode finishes
                        // the given activity and then the flow.
                        parentActivity.onPhotoSelected(album.name, photo, album, null);
                        if (parentActivity.isSingleSelectMode()) {
                            context.finish();
                            onFinished();
                        }
                    }
                }
                // Returns the validity result, which may be a non-selectable value such as
                // ASK_CONFIRM_SELECT.
                return selectable;
            }else if(photo != null && photo.isDateTile){
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
    }
	
	/**
	 * get a source
	 * @return source
	 */
	@Override
	public Source getSource(){
		return source;
	}
	
	/**
	 * get a state
	 * @return state
	 */
	@Override
	public ViewState getState(){
		return state;
	}
	
	// set select all button state enable or disable
	@Override
	public void setenableSelectAll(boolean enable) {
		// Passes straight to the parent.
		parentActivity.setenableSelectAll(enable);
	}
	
	/**
	 * Called when an album has finished loading
	 */
	@Override
	public boolean finishGotAlbum(final Album aAlbum) {
		// Called when a provider finishes an album. It returns false on every path. After release,
		// or without providers, only the pending source switch is forwarded.
		if(released || parentActivity.providers == null) {
			 transmitToOtherSource();
			return false;
		}
        // For the open album, select-all is enabled (with the bottom bar) when it has photos and
        // disabled when it has none.
        if (aAlbum != null && currentAlbum != null && aAlbum.id != null && 
        		aAlbum.id.equalsIgnoreCase(currentAlbum.id) && currentAlbum._hasPhotos) {
        	if(parentActivity != null) {
        		parentActivity.setenableSelectAll(true);
        		setBottomBar();
        	}
        } else if (aAlbum != null && currentAlbum != null && aAlbum.id != null &&
        		aAlbum.id.equalsIgnoreCase(currentAlbum.id) && !currentAlbum._hasPhotos) {
        	if(parentActivity != null) {
        		parentActivity.setenableSelectAll(false);
        	}
        }
        
        Source providerSource = source;
        if (source == Source.DropboxListAll)
        	providerSource = Source.Dropbox;
        
        // The root album of the provider (Dropbox for list-all) decides below whether the
        // remembered album sits directly under the root.
        Album rootAlbum = parentActivity.providers.get(providerSource).getRootAlbum();
        
        // In recent mode, when the root listing has just loaded and a remembered album exists for
        // this source, it is opened directly. Local is left out here because setupGridSource
        // handles it.
        if (parentActivity.isRecentMode() && source != Source.DropboxListAll) {  
        	boolean isLocalOrRecent = source == Source.Local || source == Source.Facebook 
        			 || source == Source.Flickr || source == Source.FreePrints 
        			 || source == Source.RecentPhotos || source == Source.Picasa 
        			 || source == Source.Dropbox || source == Source.DropboxListAll 
        			 || Source.SnapFish == source || Source.OneDrive == source
        			 || Source.GoogleDrive == source;
        	
        	//for actual finishing load album if  need to jump to album
        	if (source != Source.Local && isLocalOrRecent && mLatestSource == source && mLatestAlbum != null && (aAlbum == null || (source == Source.SnapFish && aAlbum != null && aAlbum.id.equalsIgnoreCase("root")))) {
        		// Dropbox opens the remembered folder only when its parent is the root. Facebook,
        		// FreePrints, Picasa, RecentPhotos and Flickr open it after the album listing ends
        		// (null album). SnapFish opens it when the root has loaded and it is not the root.
        		// OneDrive and GoogleDrive need its parent to be the root.
        		boolean showLatestAlbumDirectly = false;
        		if (Source.Dropbox == mLatestSource || Source.DropboxListAll == mLatestSource) {
        			showLatestAlbumDirectly = mLatestAlbum.id != null &&
                    				   mLatestAlbum.parentID != null &&
                    				   mLatestAlbum.parentID.compareToIgnoreCase(rootAlbum.id) == 0;
        		} else {
        			//for facebook, freeprints, picasa, recent photos, flickr
        			showLatestAlbumDirectly = mLatestAlbum.id != null && aAlbum == null && (mLatestSource == Source.Facebook || mLatestSource == Source.FreePrints || mLatestSource == Source.Picasa || mLatestSource == Source.RecentPhotos || mLatestSource == Source.Flickr);
        			//for snapfish
        			if(!showLatestAlbumDirectly && mLatestSource == Source.SnapFish && mLatestAlbum.id != null && source == Source.SnapFish && aAlbum != null && aAlbum.id.equalsIgnoreCase("root") && !mLatestAlbum.id.equalsIgnoreCase("root"))
        				showLatestAlbumDirectly = true;
        			//for OneDrive and Google Drive
        			if(!showLatestAlbumDirectly && (Source.OneDrive == mLatestSource || Source.GoogleDrive == mLatestSource) && mLatestAlbum.parentID != null && mLatestAlbum.parentID.equalsIgnoreCase(rootAlbum.id) )
        				showLatestAlbumDirectly = true;
        		}
            			
        		// Switching to PhotoList and reloading ends this call; the remembered album is
        		// consumed.
        		if (showLatestAlbumDirectly) {
                	changeViewStateTo(ViewState.PhotoList);
                	currentAlbum = mLatestAlbum;
                    mLatestAlbum = null;
                    setupGridSource(false);
                    return false;
                }
        	}
        	
        	//restore the latest position of the current album from the selected albums
        	List<Album> mSelectedCacheAlbumList = parentActivity.getSelectedAlbums();
        	// The open album's position is restored from the parent's list of selected albums,
        	// matched by source and id.
        	for (Album album : mSelectedCacheAlbumList) {
				if (currentAlbum != null && album != null 
						&& album.from == currentAlbum.from 
						&& album.id != null && currentAlbum.id != null 
						&& album.id.equalsIgnoreCase(currentAlbum.id)) {
					currentAlbum.latestPosition = album.latestPosition;
					break;
				}
			}
        }
        
        int lastPosition = parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).getLastPosition(currentAlbum, source);
                
		// Scroll rule: provider position first, then the album's position when it is neither -1
		// nor 0; otherwise non-FP products jump to the top and store 0. Example: provider -1 and
		// album position 0 means the grid goes to the top.
		if (lastPosition != -1 || (currentAlbum != null && currentAlbum.latestPosition != -1 && currentAlbum.latestPosition != 0)) {
			if (mRecyclerView != null)
				mRecyclerView.scrollToPosition(lastPosition == -1 ? currentAlbum.latestPosition : lastPosition);
		} else {
			// jump to top
			if (!PAProductManager.getInstance().isFP()) {
				if (mRecyclerView != null)
                	mRecyclerView.scrollToPosition(0);
                if (currentAlbum != null)
                	currentAlbum.latestPosition = 0;
			}
		}
		
		if (parentActivity != null) {
			parentActivity.setLatestPosition(currentAlbum);
		}
		// No open album means nothing to show; the adapter is not notified.
		if (currentAlbum == null) {
			return false;
		}
		
		// To display all photos to UI
		transmitToOtherSource();
		// The adapter notification is posted to the UI thread because this callback may come from
		// a provider's thread.
		getActivity().runOnUiThread(new Runnable() {
			// UI thread
			@Override
			public void run() {
				try{ 
					parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Mark the Dropbox parent's sub view as initialized
		if (source == Source.Dropbox) {
			// Tells the Dropbox container which sub-view has loaded a real album: the folder view
			// sets subView2Initialized, the list-all view sets subViewInitialized.
			if (mDropboxParentFragment != null && aAlbum != null) {
				mDropboxParentFragment.subView2Initialized = true;
			}
		} else if (source == Source.DropboxListAll) {
			if (mDropboxParentFragment != null && aAlbum != null) {
				mDropboxParentFragment.subViewInitialized = true;
			}
		}
        return false;
	}
	
	/**
	 * Return All selected items count
	 * @return count
	 */
	protected int getAllSelectedCount() {
		// Size of the parent's selection across all sources and albums.
		return parentActivity.getPhotoDataSource().size();
	}
	
	/**
	 * Return Selected items count
	 * @return count
	 */
	protected int getCurAlbumSelectedCount() {
		// Counts photos of the open album that are selected for this page or for another page;
		// date tiles are not counted.
		int count = 0;
		if(state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll || 
				source == Source.OneDrive || source == Source.GoogleDrive || source == Source.Amazon) {
			int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
			int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount; i++) {
    			if(parentActivity == null || parentActivity.mixRecycleAdapters == null) {
    				break;
    			}
    			// if this photo is selected
    			Photo aPhoto =  parentActivity.mixRecycleAdapters.get(source).getItem(albumCount + i);
    			if(aPhoto != null && !aPhoto.isDateTile && parentActivity.isSelectedPhoto(aPhoto) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
    				count++;
    			}
            }
		}
        return count;
	}
	
	@Override
	public boolean isSameTitleAllSelected(String dateTitle){
        // True when no photo of the date group is unselected, or when the current book already
        // holds at least the maximum number of photo items, so a full book makes the tile act as
        // "clear". A group with no matching photos counts as all selected.
        boolean isAllSelected = true;
		if(state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll || 
				source == Source.OneDrive || source == Source.GoogleDrive || source == Source.Amazon) {
			int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
			int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
	        for (int i = 0; i < photoCount; i++) {
	        	if(_stopSelectAll) {
	        		break;
				}
				if(parentActivity == null || parentActivity.mixRecycleAdapters == null) {
					break;
				}
	        	// if this photo is selected
				int curPhotoPositon = albumCount + i;
				Photo aPhoto =  parentActivity.mixRecycleAdapters.get(source).getItem(curPhotoPositon);
				if (aPhoto != null && !aPhoto.isDateTile) {
					if (!TextUtils.isEmpty(aPhoto.dateTitle) && aPhoto.dateTitle.equalsIgnoreCase(dateTitle)
							&& parentActivity.isSelectedPhoto(aPhoto) == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
						isAllSelected = false;
						break;
					}
				}
	        }
		}
		int maxSize = DeveloperPreferences.pageMaxNum();
		return PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems().size() >= maxSize || isAllSelected;
	}
	
	/**
	 * Get latest selected photo position
	 * @return latest selected photo position
	 */
	public int getLatestSelectedPhotoPosition(){
		// Finds the selected photo whose cart item has the latest creation time and returns its
		// index among the adapter items after the albums (date tiles included). In FP products, or
		// with nothing selected, it returns 0.
		int latestPosition = 0;
		long latestCreatedTime = 0;
		if(state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll || 
				source == Source.OneDrive || source == Source.GoogleDrive || source == Source.Amazon) {
			int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
			int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
	        for (int i = 0; i < photoCount; i++) {
	        	if(parentActivity == null || parentActivity.mixRecycleAdapters == null) {
	        		break;
				}
	        	// if this photo is selected
				Photo aPhoto =  parentActivity.mixRecycleAdapters.get(source).getItem(albumCount + i);
				if (aPhoto != null && !aPhoto.isDateTile) {
	        		if(parentActivity.isSelectedPhoto(aPhoto) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED){
	        			if(!PAProductManager.getInstance().isFP()){
							CartItem item = PhotoBookManager.getInstance().getCurrentPhotoBook().getItemByPhotoId(
									aPhoto.id);
							if(item != null && latestCreatedTime < item.createdTime){
								latestCreatedTime = item.createdTime;
								latestPosition = i;
							}
						}
	        		}
        		}
	        }
		}
		return latestPosition;
	}
	
	/**
	 * Check if is current album select all
	 * @return true is select all, false not select all 
	 */
	@Override
	public boolean IsCurAlbumAllSelected(){
		// Any unselected photo makes this false. An album with no photos counts as all selected.
		// Outside FP products a book at its maximum size also counts as all selected.
		boolean isAllSelected = true;
		if(state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll || 
				source == Source.OneDrive || source == Source.GoogleDrive || source == Source.Amazon) {
			int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
			int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
	        for (int i = 0; i < photoCount; i++) {
	        	if(_stopSelectAll) {
	        		break;
				}
				if(parentActivity == null || parentActivity.mixRecycleAdapters == null) {
					break;
				}
	        	// if this photo is selected
				int curPhotoPositon = albumCount + i;
				Photo aPhoto =  parentActivity.mixRecycleAdapters.get(source).getItem(curPhotoPositon);
				if (aPhoto != null && !aPhoto.isDateTile
						&& parentActivity.isSelectedPhoto(aPhoto) == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
					isAllSelected = false;
					break;
				}
	        }
		}
		
		if(!PAProductManager.getInstance().isFP()){
    		int maxSize = DeveloperPreferences.pageMaxNum();
    		
    		return PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems().size() >= maxSize || isAllSelected;
		}
		return isAllSelected;
	}
	
	/**
	 * Check if is current album is existed photos 
	 * @return true is existed, false not existed  
	 */
	@Override
	public boolean IsCurAlbumExistPhotos(){
		// True when the photo list holds a real photo: a Local item or an item whose class name
		// ends in "Photo". Outside PhotoList it is always false.
		boolean isExist = false;
		if(state == ViewState.PhotoList) {
			int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
			int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
	        for (int i = 0; i < photoCount; i++) {
				if(_stopSelectAll) {
					break;
				}
				if(parentActivity == null || parentActivity.mixRecycleAdapters == null) {
					break;
				}
				int curPhotoPositon = albumCount + i;
				Photo aPhoto =  parentActivity.mixRecycleAdapters.get(source).getItem(curPhotoPositon);
				if (aPhoto != null && !aPhoto.isDateTile) {
		        	// if this photo's type is photo
					if(aPhoto.from == Source.Local || 
							parentActivity.mixRecycleAdapters.get(source).getItem(curPhotoPositon).getClass()
									.getName().endsWith("Photo")) {
					 isExist = true;
					 break;
					}
				}
	        }
		}
		return isExist;
	}
	
	/**
	 * True when any item of the open album is selected for any page; the stop flag ends the scan
	 * early with false.
	 */
	public boolean IsCurAlbumExistSelectedPhoto(){
		boolean isExist = false;
		if(state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll || 
				source == Source.OneDrive || source == Source.GoogleDrive || source == Source.Amazon) {
			int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
			int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
	        for (int i = 0; i < photoCount; i++) {
	        	if(_stopSelectAll) {
	        		break;
				}
				if(parentActivity == null || parentActivity.mixRecycleAdapters == null) {
					break;
				}
	        	// if this photo is selected
				Photo aPhoto =  parentActivity.mixRecycleAdapters.get(source).getItem(albumCount + i);
				if (aPhoto != null) {
					if (parentActivity.isSelectedPhoto(aPhoto) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
						isExist = true;
						break;
					}
	        	}
	        }
		}
		return isExist;
	}

	
	/**
	 * Goto full screen Preview Activity
	 */
	public boolean GotoFullScreenPreview(){
		// Opens the browser at the latest selected photo. The URL list is rebuilt first and this
		// fragment registered as the browser's selection manager. It returns false even when the
		// browser opens; true is never returned.
		try {
	        if(state == ViewState.AlbumList) {
	        	return false;
	        }
			
			// get image urls
			fullScreenUrls = _getPhotoUrls();
			// An empty list (no real photos) opens nothing.
			if (fullScreenUrls == null || fullScreenUrls.size() <= 0) {
				return false;
			}
								
			Intent i = new Intent(parentActivity.getActivity(), FullScreenPhotoBrowserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFromHalfScreenSelectPhoto", parentActivity.isHalfScreenSelectMode());
			bundle.putBoolean("isFromSingleModeSelectPhoto", parentActivity.isSingleSelectMode());
			bundle.putInt("CurrentPosition", getLatestSelectedPhotoPosition());
			bundle.putInt("SelectedItems", getAllSelectedCount());
			bundle.putBoolean("singlemode", parentActivity.isSingleSelectMode());
			bundle.putBoolean("forceEnableSelectMode", parentActivity.isForceEnableSelectMode());
			bundle.putBoolean("IsLocalPhotoPreview", getSource() == Source.Local);
			i.putExtras(bundle);
			i.addCategory(Intent.CATEGORY_DEFAULT);
									
			// select status manager
			FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
			
			parentActivity.getActivity().startActivity(i);
			parentActivity.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        } 
        
        return false;
	}
	
	/**
	 * Goto full screen Preview Activity
	 * @param position adapter position, or -1 for the first completely visible item
	 */
	public boolean GotoFullScreenPreview(int position){
		// Opens the browser at a tapped adapter position; -1 means the first fully visible item.
		// _longClickPos stores the adapter position for the return trip, and the bundle gets the
		// index in the URL list.
		try {		
			if (position == -1){
				position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
				Photo tmpPhoto;
				tmpPhoto = parentActivity.mixRecycleAdapters.get(source).getItem(position);
				while((tmpPhoto.from == Source.Dropbox || tmpPhoto.from == Source.GoogleDrive || tmpPhoto.from == Source.Amazon || tmpPhoto.from == Source.OneDrive) && parentActivity.mixRecycleAdapters.get(source).getItem(position).getClass().getName().endsWith("Album")){
					position += 1;
				}
			}
	        if(state == ViewState.AlbumList) {
	        	return false;
	        }
			// save long click position 
			_longClickPos = position; 
			// get image urls
			fullScreenUrls = _getPhotoUrls();
			if (fullScreenUrls == null || fullScreenUrls.size() <= 0) {
				return false;
			}
			
			// re-correct position
			position = _reCorrectPositionFromPhoto(parentActivity.mixRecycleAdapters.get(source).getItem(position));
									
			Intent i = new Intent(parentActivity.getActivity(), FullScreenPhotoBrowserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFromHalfScreenSelectPhoto", parentActivity.isHalfScreenSelectMode());
			bundle.putBoolean("isFromSingleModeSelectPhoto", parentActivity.isSingleSelectMode());
			bundle.putInt("CurrentPosition", position);
			bundle.putInt("SelectedItems", getAllSelectedCount());
			bundle.putBoolean("singlemode", parentActivity.isSingleSelectMode());
			bundle.putBoolean("forceEnableSelectMode", parentActivity.isForceEnableSelectMode());
			bundle.putBoolean("IsLocalPhotoPreview", getSource() == Source.Local);
			i.putExtras(bundle);
			i.addCategory(Intent.CATEGORY_DEFAULT);
						
			
			// select status manager
			FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
			parentActivity.getActivity().startActivity(i);
			parentActivity.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        }
        
        return false;
	}

    /**
     * Builds the browser's URL list in adapter order, one entry per real photo: Local uses path,
     * Instagram pathFallBack, others lowResPath. Cloud folders, date tiles and nulls are skipped;
     * a failing item is reported and skipped. Returns null if the parent goes away during the
     * scan.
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
            int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int countAll = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i =0;i < countAll; i++) {
                try {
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
                        continue;
                    }else  if (item.from == Source.Instagram) {
                        arrPhotos.add(item.pathFallBack);
                    } else {
                        arrPhotos.add(item.lowResPath);
                    }
                }catch(Exception ex){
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
        // True when the photo behind the URL is selected for this page or another one.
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

        // True only for PAGE_SELECTED, unlike isItemSelected.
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

        return parentActivity.isSelectedPhoto(foundObj)==BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
    }

    /**
     * callback this method when user click the photo.
     *
     * @param foldedFileUri file uri that is ready for displaying.
     */
    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String foldedFileUri, Activity context) {
        // Browser callback: selects the photo behind the URL and stores its position on album,
        // provider and parent even when selection was refused. An unknown URL returns
        // CANNOT_SELECT.
        int selectedPosition = _getItemPositionFromUrl(foldedFileUri);
        if (selectedPosition == -1) {
            // Cannot find the particular image for selection
            return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
        }
        SelectPhotoPicker.PhotoWillSelectReturnType ret = this.OnSelectPhotoItem(selectedPosition, context, this.currentAlbum);
        ret.isSelectable();
        if (currentAlbum != null && this.parentActivity != null) {
                this.currentAlbum.latestPosition = selectedPosition;
                if (this.source == Source.DropboxListAll) {
                    this.currentAlbum.from = Source.DropboxListAll;
                }
                try {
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
        // Browser callback: clears the photo behind the URL and stores its position like
        // selectItem. It returns false on every path.
        int selectedPosition = _getItemPositionFromUrl(foldedFileUri);
        if (selectedPosition == -1) return false;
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

        // Ends the flow by mode: single-select dismisses the parent, half-screen finishes the
        // activity, otherwise the parent moves to the next page. It returns true in every case.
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
        // The list built by the last GotoFullScreenPreview call; the browser's indexes refer to
        // it.
        return fullScreenUrls;
    }

    /**
     * get item position from url
     */
    protected int _getItemPositionFromUrl(String imageUrl) {
        // Maps a URL back to an adapter position (album count included), comparing ignoring case.
        // Local matches path, Instagram path or pathFallBack, others a non-empty lowResPath. Null
        // input, no match or an exception return -1.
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
                    if (item.path.compareToIgnoreCase(imageUrl) == 0) return albumCount + i;
                } else if ((item.from == Source.Dropbox | item.from == Source.GoogleDrive | item.from == Source.OneDrive)
                        && item.getClass() != null
                        && item.getClass().getName() != null
                        && item.getClass().getName().endsWith("Album")) {
                    // cloud albums are not photos
                    continue;
                } else {
                    if (item.from == Source.Instagram) {
                        if (item.path.compareToIgnoreCase(imageUrl) == 0
                                || item.pathFallBack.compareToIgnoreCase(imageUrl) == 0) return albumCount + i;
                    } else {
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
     * Adds one for each date tile in adapter positions albumCount + position up to albumCount +
     * position + selectedPosition - 1. Example: position 2, selectedPosition 5, albumCount 1 scans
     * 3 to 7; two tiles there give 7 + 2 = 9.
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

    protected int _reCorrectPositionFromPhoto(Photo p) {
        // Index of p among real photos: each item counts once, while date tiles and cloud folders
        // cancel out. Example: after the albums [tile, P1, P2, tile, P3] with p = P3 gives 2, its
        // index in the URL list [P1, P2, P3].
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
                // Local items match by path, other photos by lowResPath, ignoring case.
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

    public boolean isLandscape() {
        // Reads the default display, not this view, so split-screen or window sizes are not taken
        // into account.
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;
        int deviceHeight = metrics.heightPixels;
        AppLogger.d(TAG, "isLandscape--->metrics = (" + deviceWidth + ", " + deviceHeight + ")");
        return deviceWidth > deviceHeight;
    }

    protected void jumpToMyBooksFreeprintsBooks() {
        // Opens the projects screen on the "freeprintsbooks" tab when premade books exist,
        // otherwise on "inprogress", and asks it to show the premade tab.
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
        // Read by the banner rules and by setBottomBar; it must be set before onCreateView for the
        // first banner decision to use it.
        this.isCreateNewBook = isCreateNewBook;
    }

    protected void updateBanner() {
        // The premade banner shows only for FreePrints or Instagram with at least one premade book
        // of that source; the social banner is hidden in every branch.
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
    public Bitmap loadBitmap(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes a resource with default options through decodeSafeImage.
        return decodeSafeImage(PurpleRainApp.getLastInstance(), id, options, true);
    }
    protected Bitmap decodeSafeImage(Context context, int resourceId,BitmapFactory.Options options, boolean firstAttempt) {
        Bitmap bmp = null;
        try {
            // The first attempt uses the given sample size; the retry doubles it (at least 2),
            // halving each side. Example: default 0 is taken by the decoder as 1; the retry uses
            // 2.
            options.inSampleSize = firstAttempt ? options.inSampleSize : Math.max(1, options.inSampleSize) * 2;
            bmp = BitmapFactory.decodeResource( getResources() ,resourceId, options);
        } catch (Exception e) {
            e.printStackTrace();
            if (firstAttempt)
                bmp = decodeSafeImage(context, resourceId, options, false);
        } catch (OutOfMemoryError oom) {
            // On out-of-memory, a garbage collection is requested before the single retry; a
            // failed retry returns null. Resources come from the fragment, so it must be attached.
            oom.printStackTrace();
            System.gc();
            if (firstAttempt)
                bmp = decodeSafeImage(context, resourceId, options, false);
        }
        return bmp;
    }
    protected void jumpToSelectSocialSite() {
        Intent intent = new Intent(getActivity(), WDSelectMonthActivity.class);
        // The source's title is passed so the month screen knows which social site to use.
        intent.putExtra("PHOTO_SOURCE", source.getTitle());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    private void updateLayout( final int width, final  int height){
        // Sizes the grid: landscape has 8 columns over the long side, portrait 4 columns over the
        // short side minus 4. Example: portrait 1080 wide gives (1080 - 4) / 4 = 269; landscape
        // 2340 gives 2340 / 8 = 292. The orientation comes from the display, not from the
        // arguments.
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

            // The parent gets the square thumbnail size used to load images.
            if (parentActivity != null)
                parentActivity.setPhotoSourceSize(thumbSize, thumbSize);
            updateEmptyPhotoView();
        }

        /**
         * Lays out the empty-listing text. In landscape with a grid under 120 dp tall (or a short
         * side under 120 dp) the info line is hidden and the title centred; otherwise the title
         * sits above the visible info line. A grid not yet laid out (height 0) uses the second
         * layout.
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

    private void loadUrlInMainThread(final String url){

        final Activity context =getActivity();
        // Skipped when the activity is gone or finishing; the web field is read when the posted
        // lambda runs, not when it is posted.
        if(null != context && !context.isFinishing()){
            context.runOnUiThread( () -> web.loadUrl(url) );
        }

    }



    @Override
    public boolean EnableImageView() {
        // This fragment does not use the image-view delegate: it returns false and the other
        // delegate methods are empty.
        return false;
    }

    @Override
    public void IMyImageViewScrollPosition(int position) {

    }

    protected void computeScrollBarPosition(int width , int longScreenSlide){

    }

    protected int positionYComputeItemPosition(int positionY){
        // Returns -1 for any input.
        return -1;
    }
}
