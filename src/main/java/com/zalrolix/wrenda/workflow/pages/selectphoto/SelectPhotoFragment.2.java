/*
 * A fragment that shows one photo source's albums and photos in a grid, lets the user pick photos
 * for a book, and handles the web sign-in pages for online sources. onCreateView builds the themed
 * grid on the parent's adapter for the current source, and restores source, view state and album
 * from the saved bundle when those fields are unset. Taps in the album list open an album, and
 * taps in the photo list toggle photos through the parent. Drag swipes select or unselect ranges,
 * using a begin position and begin status that persist across swipe callbacks. An embedded WebView
 * catches OAuth redirects for Flickr and Google, and a media observer plus a local broadcast
 * receiver are registered in onCreateView and removed in onDestroyView.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PermissionManager;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BorderImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.DateTitleViewHolder;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ItemClickSupport;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.MyImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.SpacesItemDecoration;
import com.zalrolix.wrenda.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;

import java.io.Serializable;

/**
 * The class answers callbacks from the parent, gallery providers and image views through the
 * interfaces it implements, and keeps all per-source grid state in its own fields.
 */
@SuppressLint("NewApi")
public class SelectPhotoFragment extends BaseFragment implements ISelectStatusUpdate, IGalleryReceiver,
	ISelectPhotoInterface, MyImageView.IMyImageViewDelegate
{
	/**
	 * Used as the log tag; swipe traces append "swipe" to it.
	 */
	protected static final String TAG = SelectPhotoFragment.class.getSimpleName();
	/**
	 * Both storage permissions are requested together by the settings button, but only the write
	 * permission is checked before the grid is loaded.
	 */
	public static final String[] PHOTO_PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	protected ProgressBar progressIndicator;
	protected WebView web;
	private ScrollView googlePhotoLoginContainer;
	private Button googlePhotoLoginBtn;
	protected ViewGroup vgPermissionPrompt;
	/**
	 * When set and the source is Dropbox or DropboxListAll, it is told through subViewDidLoaded
	 * once onCreateView has built the view.
	 */
	public DropBoxSelectPhotoFragment mDropboxParentFragment;


	/**
	 * While true, the WebView client does nothing: shouldOverrideUrlLoading returns false and
	 * onPageFinished returns at once.
	 */
	protected boolean released = false;
	/**
	 * Kept from onCreateView; source, state and album are read from it only when those fields are
	 * still null.
	 */
	protected Bundle m_savedInstanceState = null;
	protected ImageView mFullScreenView;
	protected View mSelectPhotoBottomBar;
	protected TextView mSelectAllPhotos;
	protected TextView mEmptyInfoBottom;
	protected FrameLayout m_btn_close;
	protected RelativeLayout emptyFolderView;
	protected FrameLayout m_layout_banner;
	protected FrameLayout m_layout_banner_social;
	protected FrameLayout m_layout_banner_premade;
	protected TextView mEmptyPhotoViewTxtTitle;
	/**
	 * -1 means no swipe is in progress; long press opens the preview only in that case.
	 */
	protected int _swipeBeginPosition = -1;
	/**
	 * Whether the photo where the swipe began was selected; positions inside the swiped range get
	 * the opposite value, and positions the swipe has left get this value back.
	 */
	protected boolean _swipeBeginStatus = false;
	/**
	 * Set while a single-select tap is being handled, so further taps are ignored until it is
	 * cleared at the end of the handler.
	 */
	protected boolean mIsSingleSelecting;
	/**
	 * Size of the parent's photo data source when the view was built; in single-select mode, taps
	 * stop once the size has grown by one or more.
	 */
	protected int mPreviousPhotoCount;

	/**
	 * The parent SelectPhotoMainFragment, which owns the adapter and provider maps keyed by Source
	 * that this fragment reads on every grid operation.
	 */
	public SelectPhotoMainFragment parentActivity;
	/**
	 * Decides what a grid tap does: AlbumList opens an album, PhotoList toggles a photo.
	 */
	public ViewState state;
	protected GridLayoutCustomRecyclerView mRecyclerView;
	protected LocalContentObserver contentObserver;
	protected CusGridLayoutManager mLayoutManager;
	protected Source source;
	protected Album currentAlbum;
	/**
	 * Grid span count, set in onCreateView to 8 when the display is wider than tall and to 4
	 * otherwise. It is static, so every instance shares the value most recently set. The swipe
	 * listener also reports it as its row count.
	 */
	protected static int cPreferredThumbCount;
	/**
	 * Long and short display sides in pixels, filled from the display metrics in onCreateView
	 * whatever the orientation.
	 */
	protected int longScreenSlide = 0;
	protected int shortScreenSlide = 0;
	protected boolean isLandscape = false;

	protected boolean isCreateNewBook = false;
	/**
	 * Added to the grid's view tree observer in onCreateView, only when it is non-null at that
	 * point.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener recycleViewLayoutChangeListener;
	/**
	 * Runs the delayed reset of the swipe begin state on the main thread; a new swipe range
	 * cancels any reset still pending.
	 */
	private final Handler mSwipeResetHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by cancelSelectRange so that the next onSelectRange drops the pending reset and starts
	 * from fresh begin state at once.
	 */
	private boolean mSwipeEnded = false;

    /**
     * Registered on the external images URI with descendants included, so any change under it
     * calls onChange; callbacks run on the looper of the handler given here.
     */
    public class LocalContentObserver extends ContentObserver
    {
	    public LocalContentObserver(Handler handler)
	    {
		    super(handler);
	    }

	    @Override
	    public void onChange(boolean selfChange)
	    {
		    // Media changes reload the grid only when this fragment shows local photos; other
		    // sources ignore them.
		    if (source == Source.Local)
		    {
			    reloadLocalSource();
		    }
	    } // onChange
    } // LocalContentObserver

	/**
	 * Builds the view in this order: resolve the parent, pick a theme, add the size observer and
	 * permission prompt, restore saved fields, set up the banner, grid, swipe and click handlers
	 * and the web client, then register the observer and receiver. Most of the work sits in one
	 * try block, so an exception part way through is only printed and the partly wired view is
	 * still returned.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		AppLogger.debug(TAG, "onCreateView: parentActivity = " + parentActivity + "  source = " +
			source + "this = " + this);
		try
		{
			// The parent may be injected before creation; if it is not, the parent fragment is
			// used when it has the right type. If the parent is still null, the host activity is
			// finished, but this method carries on.
			if(parentActivity == null && getParentFragment() instanceof SelectPhotoMainFragment)
			{
				parentActivity = (SelectPhotoMainFragment) getParentFragment();
			}
			if(parentActivity == null)
			{
				getActivity().finish();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		m_savedInstanceState = savedInstanceState;

		// The select-photos theme is the default; the change-layout theme replaces it when the
		// parent is in change-layout mode.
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
		// A width greater than the height counts as landscape; a square size counts as portrait.
		rootLayout.setSizeChangedObserver(new SelectPhotoRootView.RootSizeChangedObserver() {
			@Override
			public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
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

		// The prompt starts invisible, after setPermissionLocation has placed it.
		vgPermissionPrompt = (ViewGroup) rootView.findViewById(R.id.vg_permission_prompt);
		Button btnSettings = (Button) rootView.findViewById(R.id.btn_settings);

		setPermissionLocation();
		vgPermissionPrompt.setVisibility(View.INVISIBLE);
		btnSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With write access already granted, the settings button reloads the grid at once;
				// otherwise it asks for both storage permissions.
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

		// Only on API 18 is the root view's layer type set to none; a failure there is logged and
		// ignored.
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
			// Second chance to resolve the parent, with an unchecked cast of the parent fragment.
			if(this.parentActivity == null)
			{
				this.parentActivity = (SelectPhotoMainFragment) getParentFragment();
			}
			// Source and state are stored as enum ordinals by onSaveInstanceState; Bundle.getInt
			// returns 0 for a missing key, which maps to the first constant of each enum.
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
					// The album is restored only if a Serializable is stored under "album".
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
				// Premade banner rule, shown when creating a new book: new premade books always
				// show it; otherwise it shows only if the user has not closed it and some premade
				// books exist. Example: creating a book, no new books, closed once before, so the
				// banner is GONE. When not creating a book it is always hidden.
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
                    updateBanner();
                }
                else
                {
                    m_layout_banner.setVisibility(View.GONE);
                }

                // Closing stores a per-source flag, so on later loads the banner stays hidden
                // unless new premade books appear.
                m_btn_close = (FrameLayout) rootView.findViewById(R.id.btn_close_premade);
                m_btn_close.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PreferenceStore.instance().putBoolean("premade_books_selectphoto_hasclickclose", true);
                        m_layout_banner.setVisibility(View.GONE);
                    }
                });
                // The first tip gets a fixed typeface; the second tip's text is region-specific
                // and differs between FreePrints and Instagram.
                TextView txtPremade1 = (TextView) rootView.findViewById(R.id.txt_premade_tip1);
                txtPremade1.setTypeface(FontHelper.getInstance().getTypeface(getActivity(), FontHelper.FONT_TYPE.TradeGothicLTPro));
                TextView txtPremade2 = (TextView) rootView.findViewById(R.id.txt_premade_tip2);
                txtPremade2.setText(RegionHelper.getString(R.string.TXT_PREMADEBOOK_BANNER_TIP2));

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
				// Same rule as the FreePrints branch; only the preference key and the second tip
				// text differ.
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
                // Sources other than FreePrints and Instagram never show the premade banner.
                m_layout_banner.setVisibility(View.GONE);
            }

			mRecyclerView = (GridLayoutCustomRecyclerView)rootView.findViewById(R.id.recycleview);
			// JavaScript is enabled for the provider sign-in pages, wide viewport is turned on and
			// password saving is turned off.
			web = (WebView)rootView.findViewById(R.id.web);
			web.getSettings().setUseWideViewPort(true);
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setSavePassword(false);

			progressIndicator = (ProgressBar)rootView.findViewById(R.id.progressIndicator);

			// Metrics of the default display decide the long and short sides and the span count.
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Determine the long and short sides of the screen.
			if (metrics.widthPixels > metrics.heightPixels)
			{
				longScreenSlide = metrics.widthPixels;
				shortScreenSlide = metrics.heightPixels;
			} // 竖屏
			else
			{
				longScreenSlide = metrics.heightPixels;
				shortScreenSlide = metrics.widthPixels;
			}

			// Example: a 1920x1080 display gives 8 columns and a 1080x1920 display gives 4.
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

				// The first getAlbumCount positions are album rows spanning the full width. For
				// Local, Picasa, Dropbox and DropboxListAll, date tiles also span the full width.
				// Everything else takes one cell. Example: 4 columns and 2 albums, so positions 0
				// and 1 use 4 spans each and position 2 uses 1. Any exception, such as a missing
				// adapter for the source, falls back to 1.
				mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
				{

					@Override
					public int getSpanSize(int position)
					{
						try
						{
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

				// Caps recycled views per view type: types 1, 3 and 4 keep up to 30, and types 0
				// and 2 keep up to 20.
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(4, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(3, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(2, 20);
				mRecyclerView.setLayoutManager(mLayoutManager);
				mRecyclerView.addItemDecoration(new SpacesItemDecoration(0));
				// The adapter comes from the parent's map, so the grid shows the same adapter
				// object the parent uses for this source.
				mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));

			}

			// Attached only when the listener was assigned before the view was created.
			if (recycleViewLayoutChangeListener != null)
			{
				mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(recycleViewLayoutChangeListener);
			}

			// Now turn on swipe functionality, add & remove photo to batch.
			mRecyclerView.setSwipeMoveListener(new GridLayoutCustomRecyclerView.OnSwipeMoveListener()
			{
				// from is where the swipe began and to is the current position. firstMin and
				// lastMax are the lowest and highest positions used for restoring; -1 means none.
				// Positions in the current range get the opposite of the begin status, and
				// positions between those bounds but outside the range get the begin status back.
				@Override
				public void onSelectRange(int from, int to, int firstMin, int lastMax)
				{
					// A previous swipe ended but its delayed reset has not run yet, so the reset
					// is done now and the pending one is dropped.
					if (mSwipeEnded)
					{
						mSwipeEnded = false;
						mSwipeResetHandler.removeCallbacksAndMessages(null);
						_swipeBeginPosition = -1;
						_swipeBeginStatus = false;
					}
					PhotobookLogger.log(TAG + "swipe", "from is: " + from + " to is:" + to);
					Photo photo =null;
					// Single tap, not swipe.
					if(from == to)
					{
						// The finger is back at its start: every position from firstMin to lastMax
						// except from returns to the begin status, and from itself is left alone.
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
							 // The begin status is read once per starting position: the first
							 // non-null item at or after from decides it. Later calls with the
							 // same from skip this block, so the status does not flip while the
							 // swipe toggles items.
							 photo = parentActivity.mixRecycleAdapters.get(source).getItem(from);
							// Null items are skipped by moving forward one position at a time
							// until an item is found.
							for(int t = from + 1; photo==null; t++)
							{
								AppLogger.error(TAG,"photo = null");
								photo = parentActivity.mixRecycleAdapters.get(source).getItem(t);
							}
							// True only when the parent reports the photo as PAGE_SELECTED.
							_swipeBeginStatus = parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
							PhotobookLogger.log(TAG + "swipe", "begin is: " + from + " select status is:" + _swipeBeginStatus);
							_swipeBeginPosition = from;
						}

						// Select from to to.
						for(int i = to; i <= from; i++)
						{
							// Example: from 10, to 6, with the begin item unselected, so positions
							// 6 through 10 become selected.
							SelectPhotoFragment.this.setSelected(i,!_swipeBeginStatus);
						}

						// Unselect as needed.
						// Unselect from first to min + 1.


						if(firstMin > -1 && firstMin < to)
						{
							// Positions the swipe reached earlier and then backed away from are
							// restored. Example: firstMin 3 and to 6, so 3, 4 and 5 return to the
							// begin status.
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
							// Positions past from that an earlier upward move covered are
							// restored. Example: from 10 and lastMax 12, so 11 and 12 are
							// restored.
							SelectPhotoFragment.this.setSelected(i,_swipeBeginStatus);
						}
					}
					else // Add and remove
					{
						// Case 2: scroll up
						// Find first selected.
						if(_swipeBeginPosition != from)
						{
							// Same begin-status lookup as the downward branch.
							photo = parentActivity.mixRecycleAdapters.get(source).getItem(from);
							for(int t = from + 1; photo==null; t++)
							{
								AppLogger.error(TAG,"photo = null");
								photo = parentActivity.mixRecycleAdapters.get(source).getItem(t);
							}
							_swipeBeginStatus = parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
							PhotobookLogger.log(TAG + "swipe", "begin is: " + from + " select status is:" + _swipeBeginStatus);
							_swipeBeginPosition = from;
						}

						// Select from to to.
						for(int i = from; i <= to; i++)
						{
							// Example: from 4, to 9, with the begin item selected, so positions 4
							// through 9 become unselected.
							SelectPhotoFragment.this.setSelected(i,!_swipeBeginStatus);
						}

						// Unselect as needed.
						// Unselect to to max - 1
						// no pos lower and top items, so:
						if(lastMax > -1 && lastMax > to)
						{
							PhotobookLogger.log(TAG + "swipe", "Unselect items: ");
							// Positions past the current end, up to lastMax, are restored to the
							// begin status, except from.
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
							// Positions from firstMin up to from minus one are restored; the loop
							// is empty when firstMin is not below from.
							for (int i = firstMin; i < from; i++)
							{
								SelectPhotoFragment.this.setSelected(i,_swipeBeginStatus);
							}
						}
					}
				}

				// The reset waits 500 ms. Until then _swipeBeginPosition stays set, so long press
				// does not open the preview, and a new range in that window resets at once through
				// mSwipeEnded.
				@Override
				public void cancelSelectRange()
				{
					mSwipeEnded = true;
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
					// -1 when no album is open.
					return currentAlbum != null ? currentAlbum.latestPosition : -1;
				}

				@Override
				public int getRowCount()
				{
					// Matches the grid's span count.
					return cPreferredThumbCount;
				}
			});

			// Both callbacks only call the default implementation.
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
			ItemClickSupport.addTo(mRecyclerView)
			                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
			                {
				                @Override
				                public void onItemClicked(RecyclerView recyclerView, final int position, final View itemView)
				                {
					                AppLogger.debug(TAG, "click on " + position);
					                switch (state)
					                {
						                // The state switches to PhotoList before the item is
						                // checked, so a non-album item still leaves the fragment
						                // in PhotoList. For an album, the provider's operated
						                // position is reset to 0, the parent records the album and
						                // the grid reloads.
						                case AlbumList:
							                changeViewStateTo(ViewState.PhotoList);
							                if (parentActivity.mixRecycleAdapters.get(source).getItem(position) instanceof Album)
							                {
								                currentAlbum = (Album) parentActivity.mixRecycleAdapters.get(source).getItem(position);
								                parentActivity.providers.get(source).setOperatedPosition(currentAlbum,
								                        source,0);
								                if(parentActivity != null)
									                parentActivity.setLatestPosition(currentAlbum);

								                setupGridSource(false);
							                }
							                break;
						                case PhotoList:
							                // Activity.runOnUiThread runs the block at once when
							                // already on the UI thread and posts it otherwise.
							                getActivity().runOnUiThread(new Runnable()
							                {
								                @Override
								                public void run()
								                {
									                if (itemView != null)
									                {
										                if (null == currentAlbum)
											                return;
										                final Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(position);
										                if(photo==null)
										                {
											                AppLogger.error(TAG,"photo = null");
											                return;
										                }
										                // A date tile toggles every photo with the same date
										                // title: if all are already selected, the icon turns
										                // to a gray circle and they are cleared; otherwise
										                // the icon shows marked and all are selected. Empty
										                // titles and single-select mode ignore the tap.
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

										                // Single-select guards: a tap is ignored while
										                // another is being handled, or once the data source
										                // has grown since the view was built. Example:
										                // baseline 5 and current size 6, so the tap is
										                // ignored.
										                if (parentActivity.isSingleSelectMode() && mIsSingleSelecting)
											                return;
										                else if (parentActivity.isSingleSelectMode() &&
										                         (parentActivity.getPhotoDataSource().size() -
										                          mPreviousPhotoCount) >= 1)
											                return;

										                if (parentActivity.isSingleSelectMode())
											                mIsSingleSelecting = true;

										                BorderImageView photoThumb = (BorderImageView) itemView.findViewById(R.id.photoThumb);
										                // A thumbnail that cannot be selected ends the tap
										                // and releases the single-select flag.
										                if(photoThumb != null && !photoThumb.canSelected()){
										                	mIsSingleSelecting = false;
											                return;
										                }

										                // When checkAlbum returns false, the low-res image
										                // is preloaded with options chosen by whether its
										                // URI uses the file scheme. The parent then toggles
										                // the photo, and the returned status drives the
										                // border and the check icon.
										                if (!checkAlbum(photo, position))
										                {
										                	boolean isLocalFile = ImageDownloader.Scheme.ofUri(photo.lowResPath) == ImageDownloader.Scheme.FILE;
											                ImageLoader.getInstance().loadImage(photo.lowResPath, PurpleRainApp.getThumbnailDisplayOptions(isLocalFile), null);
											                BorderImageView.BORDER_IMAGE_STATUS status = parentActivity.onPhotoIsClicked(currentAlbum.name, photo, currentAlbum, photoThumb);
											                if (photoThumb != null)
											                {
												                photoThumb.setSelection(status, true, parentActivity.mixRecycleAdapters.get(source).mImageWidth);
												                ImageView select_status = (ImageView) ((ViewGroup) photoThumb.getParent()).findViewById(R.id.select_status);
												                setImageSelectStatus(select_status, status);
											                }
										                }

										                // The tapped position is kept on the album so the
										                // grid can return to it.
										                currentAlbum.latestPosition = position;
										                Album alb = currentAlbum;

										                // alb refers to the same object as currentAlbum, so
										                // tagging it with DropboxListAll also changes
										                // currentAlbum, and both branches below pass that
										                // one object.
										                if (source == Source.DropboxListAll)
										                {
											                alb.from = Source.DropboxListAll;
										                }

										                if (source == Source.DropboxListAll)
											                parentActivity.setLatestPosition(alb);
										                else
											                parentActivity.setLatestPosition(currentAlbum);

										                // After any toggle, select-all is enabled and the
										                // bottom bar, title, date tiles and options menu are
										                // refreshed; before Honeycomb the support call is
										                // used.
										                parentActivity.setenableSelectAll(true);
														// update bottom bar
										                setBottomBar();
										                parentActivity.updateTitleText();
										                if (photo != null)
											                parentActivity.mixRecycleAdapters.get(source).invalidateDateTitle(photo.dateTitle);

														if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
											                parentActivity.getActivity().supportInvalidateOptionsMenu();
														else
											                parentActivity.getActivity().invalidateOptionsMenu();

										                // DropboxListAll shares the Dropbox provider, so the
										                // lookup maps it to Dropbox, while the real source
										                // is still passed along.
										                parentActivity.providers.get(source == Source.DropboxListAll? Source.Dropbox: source).setOperatedPosition(
												                source == Source.DropboxListAll? alb : currentAlbum, source, position);

										                // Releases the single-select guard only after every
										                // update above has run.
										                if (parentActivity.isSingleSelectMode())
											                mIsSingleSelecting = false;
									                }
								                }
							                });
							                break;
					                }// end of switch
				                }
			                });
			ItemClickSupport.addTo(mRecyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClicked(RecyclerView recyclerView, final int position, final View itemView)
				{
					// Long click open full screen preview when select photo
					if (false == mRecyclerView.ismDragSelectActive() && _swipeBeginPosition == -1)
					{
						// Preview opens only when no drag selection is active and no swipe begin
						// is recorded; returning false leaves the long press unconsumed.
						SelectPhotoFragment.this.GotoFullScreenPreview(position);
					}
					return false;// click effect
				}
			});

            // Swipe selection is off in single-select and change-layout modes.
            if (parentActivity.isSingleSelectMode() || parentActivity.isChangeLayout())
            {
                mRecyclerView.setEnableSwipeMove(false);
            }
            else
            {
                mRecyclerView.setEnableSwipeMove(true);
            }

			web.setWebViewClient(new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						if (released)
							return false;

						if (url.startsWith("avanquestfullbelly://callback"))
						{
							((FlickrGalleryProvider) parentActivity.providers.get(source)).getInfoAfterOAuth(url.substring(url.indexOf('?') + 1));
							return true;
						}
						else if (url.startsWith("http://localhost/google_redirect_url"))
						{
							Bundle extras = decodeUrl(url);
							String code = extras.getString("code");
							if (code == null || code.isEmpty())
								return true;
							GoogleAPIProvider.getInstance().getAccessTokenByCode(code,
									((GoogleGalleryProvider) parentActivity.providers.get
											(source)).receiver.get());
							return true;
						}
						else if (url.startsWith("https://instagram.com/oauth") || url.startsWith("https://accounts.google.com") || url.startsWith("https://www.flickr.com"))
						{
							hideProgress();
						}
						return false;
					}

					@Override
					public void onPageFinished(WebView view, String url)
					{
						// After the release flag, each finished page hides the progress and passes
						// its URL to the current source's provider.
						if (released)
							return;

						super.onPageFinished(view, url);
						hideProgress();
						parentActivity.providers.get(source).pageFinished(url);
					}
				}
			);

			emptyFolderView = (RelativeLayout) rootView.findViewById(R.id.emptyPhotoView);
			// Local loads at once; another source loads only when it matches the parent's last
			// source.
			if (source == Source.Local)
			{
				onPageScrolled();
			}

			if (source != Source.Local && source == parentActivity.getLastSource())
			{
				onPageScrolled();
			}

			// The handler binds to the thread running onCreateView; the observer is removed in
			// onDestroyView.
			contentObserver = new LocalContentObserver(new Handler());
			if (parentActivity != null && contentObserver != null)
			{
				parentActivity.getActivity().getContentResolver()
				              .registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
			}
			AppLogger.debug(TAG, "onCreateView: contentObserver =  " + contentObserver);

			mSelectAllPhotos = (TextView) rootView.findViewById(R.id.photos_select_all);
			mSelectAllPhotos.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The label itself holds the toggle state: if it reads deselect, everything is
					// cleared and it switches to select all; otherwise everything is selected and
					// it switches to deselect.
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
			mFullScreenView = (ImageView) rootView.findViewById(R.id.full_screen_view);
			mFullScreenView.setOnClickListener(new View.OnClickListener()
			{
				// View in full screen
				@Override
				public void onClick(View v)
				{
					// The button calls the preview variant that takes no position.
					SelectPhotoFragment.this.GotoFullScreenPreview();
				}
			});

			if (mDropboxParentFragment != null &&
			    (source == Source.Dropbox || source == Source.DropboxListAll))
			{
				mDropboxParentFragment.subViewDidLoaded(source);
			}

			mEmptyInfoBottom = (TextView) rootView.findViewById(R.id.emptyPhotoViewTxtInfo);
			mEmptyPhotoViewTxtTitle = (TextView) rootView.findViewById(R.id.emptyPhotoViewTxtTitle);

			// Baseline for the single-select guard in the click handler.
			mPreviousPhotoCount = parentActivity.getPhotoDataSource().size();

			googlePhotoLoginContainer = (ScrollView) rootView.findViewById(R.id.google_photo_container);
			googlePhotoLoginBtn = (Button) rootView.findViewById(R.id.btn_login_google_photo);

			if(googlePhotoLoginBtn != null){

				// In the FR region the login button gets 20 dp margins on both sides.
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
						// Shows progress first, then asks for a Google access token with this
						// fragment as the receiver.
						showProgress(RegionHelper.getString(R.string.TXT_FETCHING), RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));

						GoogleAPIProvider.getInstance().getAccessTokenByCode(SelectPhotoFragment.this);
					}
				});
			}

			// Registered on the parent's activity for UPDATE_DATE_FROMCART and removed in
			// onDestroyView.
			final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.parentActivity.getActivity());
			localBroadcastManager.registerReceiver(updateNotification, new IntentFilter( UPDATE_DATE_FROMCART ));

		}
		catch (Exception e)
	    {
		    e.printStackTrace();
	    }
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Ordinals depend on enum declaration order, so reordering Source or ViewState changes
		// what a saved bundle restores to.
		if (source != null)
			outState.putInt("source", source.ordinal());
		if (state != null)
			outState.putInt("state", state.ordinal());
	}

	@Override
	public void onDestroyView()
	{
		// The observer is removed and nulled, and the receiver is removed, only when the parent's
		// activity is still reachable; super.onDestroyView runs last.
		if (contentObserver != null && parentActivity != null && parentActivity.getActivity() != null)
		{
			parentActivity.getActivity().getContentResolver().unregisterContentObserver(contentObserver);
			contentObserver = null;
		}
		if (parentActivity != null && parentActivity.getActivity() != null)
		{
			LocalBroadcastManager.getInstance(parentActivity.getActivity()).unregisterReceiver(updateNotification);
		}
		super.onDestroyView();
	}

}
