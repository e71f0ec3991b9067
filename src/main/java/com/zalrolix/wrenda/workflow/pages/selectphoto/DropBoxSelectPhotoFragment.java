/*
 * Runs the Dropbox photo picker as a pager with two child SelectPhotoFragment pages: page 0 lists
 * all photos (Source.DropboxListAll) and page 1 browses files (Source.Dropbox). onCreateView
 * builds both children through initFragments before attaching the pager adapter, then wires the
 * bottom navigation, which switches pages, sets DropboxGalleryProvider.S_LISTALLPHOTOS, saves the
 * page index under "DropboxSelectPhotoPosition" and refreshes the matching adapter in
 * parentActivity.mixRecycleAdapters. Most gallery, selection and login callbacks are forwarded to
 * whichever child the pager currently shows. A location stored through setPreviousSourceLocation
 * is held in mLatestSource and mLatestAlbum until both children exist. subViewDidLoaded later uses
 * it, or the saved page index, to pick the starting tab. onResume checks the Dropbox sign-in state
 * and loads the current child's grid.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.MyImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.NonScrollViewPager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;

import java.io.Serializable;
import java.util.ArrayList;

public class DropBoxSelectPhotoFragment extends BaseFragment implements
		ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface,
		MyImageView.IMyImageViewDelegate {
	protected static final String TAG = "DropBoxSelectPhotoFragment";

	/**
	 * Set by newDropboxInstance, or taken from getParentFragment in onCreateView when null. It
	 * supplies mixRecycleAdapters, providers and the select or clear-all actions used throughout.
	 */
	public SelectPhotoMainFragment parentActivity;
	/**
	 * onCreateView overwrites this with Source.Dropbox whatever the factory passed, so page 1 and
	 * the provider lookups use the Dropbox source.
	 */
	protected Source source;
	public ViewState state;


	/**
	 * Pending location held while the children may not exist yet. It is read by initFragments and
	 * subViewDidLoaded. Either field being non-null is enough for initFragments to pass both on.
	 */
	public Album mLatestAlbum;
	public Source mLatestSource;
	/**
	 * Restored from the saved "album" entry when null. Selecting the photos tab replaces it with
	 * page 0's album.
	 */
	protected Album currentAlbum;
	/**
	 * Copied into each child only when initFragments creates it, so a change made after the
	 * children exist does not reach them.
	 */
	protected boolean isCreateNewBook = false;
	protected Bundle m_savedInstanceState = null;
	protected ImageView mFullScreenView;

	private DisplayMetrics dmDefault;
	/**
	 * Two slots whose index equals the pager position: 0 is the all-photos child and 1 is the
	 * files child. Methods that index it without a guard assume onCreateView has already filled
	 * both slots.
	 */
	private SelectPhotoFragment fragmentList[] = { null, null };
	DropBoxPhotoServicesAdapter  mPhotoServicesAdapter;
	NonScrollViewPager mViewpager;
	protected View mSelectPhotoBottomBar;
	protected TextView mSelectAllPhotos;
	protected BottomNavigationView mBottomNavigationBar;
	/**
	 * Set by subViewDidLoaded for each page. The navigation listener reads them together with the
	 * public *Initialized flags, which this class never sets, to decide whether to call
	 * setupGridSource.
	 */
	private boolean subViewDidLoaded = false;
	public boolean subViewInitialized = false;
	private boolean subView2DidLoaded = false;
	public boolean subView2Initialized = false;
	/**
	 * Last selected page index, mirrored in PreferenceStore. It defaults to 1, the files page,
	 * when nothing has been stored.
	 */
	private int mPreviousLocation = 0;

	/**
	 * Fills fields directly, with no arguments Bundle. If the framework recreates this fragment
	 * these fields start empty, and onCreateView then looks up parentActivity again and restores
	 * the album from saved state.
	 */
	public static DropBoxSelectPhotoFragment newDropboxInstance(
			SelectPhotoMainFragment parentActivity, Source source,
			DisplayMetrics dm) {
		DropBoxSelectPhotoFragment fragment = new DropBoxSelectPhotoFragment();

		fragment.parentActivity = parentActivity;
		fragment.source = source;
		fragment.state = ViewState.Unknown;
		fragment.currentAlbum = null;
		fragment.dmDefault = dm;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.debug(TAG, "onCreate: source = " + source + " this = " + this);
	}

	/**
	 * Creates each missing child once and leaves existing ones untouched, so repeated calls are
	 * harmless. Only child 0 is marked mDropboxListAll. Both children get this fragment as their
	 * Dropbox parent and the current isCreateNewBook value.
	 */
	private void initFragments() {
		if (fragmentList[0] == null) {
			fragmentList[0] = SelectPhotoFragment.newInstance(parentActivity,
					Source.DropboxListAll, dmDefault);
			fragmentList[0].mDropboxParentFragment = DropBoxSelectPhotoFragment.this;
			// The test uses OR, so a pending source with a null album is still handed to the
			// child.
			if (null != mLatestAlbum || null != mLatestSource) {
				fragmentList[0].setPreviousSourceLocation(mLatestSource,
						mLatestAlbum);
			}
			fragmentList[0].mDropboxListAll = true;
			fragmentList[0].setIsCreateNewBook(isCreateNewBook);
		}

		if (fragmentList[1] == null) {
			fragmentList[1] = SelectPhotoFragment.newInstance(parentActivity,
					source, dmDefault);
			fragmentList[1].mDropboxParentFragment = DropBoxSelectPhotoFragment.this;
			if (null != mLatestAlbum || null != mLatestSource) {
				fragmentList[1].setPreviousSourceLocation(mLatestSource,
						mLatestAlbum);
			}
			fragmentList[1].setIsCreateNewBook(isCreateNewBook);
		}
	}

	@Override
	public void onPageScrolled() {
		// Forwarding is skipped until the pager exists and the slot for the current page holds a
		// child.
		if (null != mViewpager && mViewpager.getCurrentItem() != -1
				&& null != fragmentList
				&& null != fragmentList[mViewpager.getCurrentItem()]) {
			fragmentList[mViewpager.getCurrentItem()]
					.changeViewStateTo(ViewState.PhotoList);
			fragmentList[mViewpager.getCurrentItem()].onPageScrolled();
			// Notifies the pager adapter after the child has switched to the photo list so the
			// pager rechecks its pages.
			mPhotoServicesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setupGridSource(boolean refresh) {
		if (null != mViewpager && mViewpager.getCurrentItem() != -1
				&& null != fragmentList
				&& null != fragmentList[mViewpager.getCurrentItem()]) {
			fragmentList[mViewpager.getCurrentItem()]
					.changeViewStateTo(ViewState.PhotoList);
			fragmentList[mViewpager.getCurrentItem()]
					.setupGridSource(refresh);
		}
	}

	@Override
	public int getItemCountSameDateTitle(String strTitle, int viewFrom) {
		if (null != mViewpager && mViewpager.getCurrentItem() != -1
				&& null != fragmentList
				&& null != fragmentList[mViewpager.getCurrentItem()]) {
			return fragmentList[mViewpager.getCurrentItem()]
					.getItemCountSameDateTitle(strTitle, viewFrom);
		}
		// -1 tells the caller that no child could count the items.
		return -1;
	}

	@Override
	public void OnClearAllSameDateTileFromCurrentAlbum(String strTitle,
			int viewFrom) {
		// Has no guard, so it needs the pager and the current child to exist.
		fragmentList[mViewpager.getCurrentItem()]
				.OnClearAllSameDateTileFromCurrentAlbum(strTitle, viewFrom);
	}

	@Override
	public void setBottomBarVisibleOnFlag(boolean isAllPhotoSelected) {
		if (null != mSelectPhotoBottomBar) {
			// The count comes from the adapter of the page on screen: position 0 reads
			// DropboxListAll, any other position reads source. Only the label changes here; with
			// photos present the bar's visibility is left as it is.
			int count = parentActivity.mixRecycleAdapters.get(
					 mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll
							: source).getPhotoCount();
			if (count > 0) {
				// The 500 limit is checked against the source adapter even while page 0 is shown.
				// At 500 or more photos the label follows isAllPhotoSelected instead of the real selection
				// state.
				if (parentActivity.mixRecycleAdapters.get(source)
						.getPhotoCount() < 500)
					if (IsCurAlbumAllSelected())
						mSelectAllPhotos
								.setText(getString(R.string.TXT_DESELECT_PHOTO));
					else
						mSelectAllPhotos
								.setText(getString(R.string.TXT_SELECT_ALL));
				else {
					if (isAllPhotoSelected) {
						mSelectAllPhotos
								.setText(getString(R.string.TXT_DESELECT_PHOTO));
					} else {
						mSelectAllPhotos
								.setText(getString(R.string.TXT_SELECT_ALL));
					}
				}
			} else {
				// With an empty page the select bar is hidden.
				setBottomBarHide(true);
			}
		}
	}

	/**
	 * The navigation bar is made visible only when source is Dropbox. Having photos clears
	 * ALIGN_PARENT_BOTTOM (0) and having none sets it (1). No branch hides the bar;
	 * setBottomNavigationBarHide does that.
	 */
	public void setBottomNavigationVisible() {
		if (isCreateNewBook) {
			int count = parentActivity.mixRecycleAdapters.get(
					mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source)
					.getPhotoCount();
			if (count > 0) {
				if (null != mBottomNavigationBar && source == Source.Dropbox) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomNavigationBar
							.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					mBottomNavigationBar.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != mBottomNavigationBar) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomNavigationBar
							.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
					if (source == Source.Dropbox) {
						mBottomNavigationBar.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			// Inside this else, isCreateNewBook is false, so the test reduces to isFP().
			if (PAProductManager.getInstance().isFP()
					|| (PAProductManager.getInstance().isFP() == false && isCreateNewBook == true)) {
				int count = parentActivity.mixRecycleAdapters.get(
						mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source)
						.getPhotoCount();
				if (count > 0) {
					if (null != mBottomNavigationBar && source == Source.Dropbox) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomNavigationBar
								.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
						mBottomNavigationBar.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != mBottomNavigationBar) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomNavigationBar
								.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
						if (source == Source.Dropbox) {
							mBottomNavigationBar.setVisibility(View.VISIBLE);
						}
					}
				}
			} else {
				// Neither isFP() nor a new book: the bar is pinned to the bottom whatever the
				// photo count.
				if (null != mBottomNavigationBar) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomNavigationBar
							.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
					if (source == Source.Dropbox) {
						mBottomNavigationBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	@Override
	public void setBottomBarVisible() {
		// Unlike setBottomBarVisibleOnFlag, this shows the bar and always takes the label from
		// IsCurAlbumAllSelected, with no 500-photo limit.
		if (null != mSelectPhotoBottomBar) {
			int count = parentActivity.mixRecycleAdapters.get(
					mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll
							: source).getPhotoCount();
			if (count > 0) {
				mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
				if (IsCurAlbumAllSelected())
					mSelectAllPhotos
							.setText(getString(R.string.TXT_DESELECT_PHOTO));
				else
					mSelectAllPhotos
							.setText(getString(R.string.TXT_SELECT_ALL));
			} else {
				if (null != mSelectPhotoBottomBar) {
					mSelectPhotoBottomBar.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void setBottomBarHide(boolean bFlag) {
		if (null != mSelectPhotoBottomBar) {
			if (bFlag) {
				mSelectPhotoBottomBar.setVisibility(View.GONE);
			} else {
				mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
			}

		}
	}

	public void setBottomNavigationBarHide() {
		if (null != mBottomNavigationBar) {
			mBottomNavigationBar.setVisibility(View.GONE);
		}
	}

	@Override
	public Album getCurrentAlbum() {
		// Has no guard: this and the other unguarded forwarders below throw if the pager or the
		// current child is missing.
		return fragmentList[mViewpager.getCurrentItem()].getCurrentAlbum();
	}

	@Override
	public boolean goBackIfNeeded() {
		return fragmentList[mViewpager.getCurrentItem()].goBackIfNeeded();
	}

	@Override
	public boolean goBackToRoot() {
		// Returns false when there is no child to navigate back in.
		if (mViewpager.getCurrentItem() != -1
				&& null != fragmentList[mViewpager.getCurrentItem()]) {
			return fragmentList[mViewpager.getCurrentItem()].goBackToRoot();
		}
		return false;

	}

	@Override
	public boolean isSameTitleAllSelected(String strTitle) {
		return fragmentList[mViewpager.getCurrentItem()]
				.isSameTitleAllSelected(strTitle);
	}

	@Override
	public void loginSuccess() {
		fragmentList[mViewpager.getCurrentItem()].loginSuccess();
	}

	@Override
	public void loginFailed() {
		fragmentList[mViewpager.getCurrentItem()].loginFailed();

	}

	@Override
	public boolean IsCurAlbumExistPhotos() {
		if (null != mViewpager && mViewpager.getCurrentItem() != -1
				&& null != fragmentList
				&& null != fragmentList[mViewpager.getCurrentItem()]) {
			return fragmentList[mViewpager.getCurrentItem()]
					.IsCurAlbumExistPhotos();
		}
		// With no child the defaults are that the album has photos (true here) and is not fully
		// selected (false below).
		return true;
	}

	@Override
	public boolean IsCurAlbumAllSelected() {
		if (null != mViewpager && mViewpager.getCurrentItem() != -1
				&& null != fragmentList
				&& null != fragmentList[mViewpager.getCurrentItem()]) {
			return fragmentList[mViewpager.getCurrentItem()]
					.IsCurAlbumAllSelected();
		}
		return false;
	}

	@Override
	public void OnClearAllFromCurrentAlbum() {
		fragmentList[mViewpager.getCurrentItem()].OnClearAllFromCurrentAlbum();
	}

	@Override
	public void refreshGrid() {
		fragmentList[mViewpager.getCurrentItem()].refreshGrid();
	}

	@Override
	public void OnSelectAllFromCurrentAlbum() {
		fragmentList[mViewpager.getCurrentItem()].OnSelectAllFromCurrentAlbum();
	}

	@Override
	public void stopSelectAll(boolean bstop) {
		// Reaches both children, not just the page on screen, so both slots must be filled.
		fragmentList[0].stopSelectAll(bstop);
		fragmentList[1].stopSelectAll(bstop);
	}

	@Override
	public void OnSelectAllSameDateTitleFromCurrentAlbum(String strTitle) {
		fragmentList[mViewpager.getCurrentItem()]
				.OnSelectAllSameDateTitleFromCurrentAlbum(strTitle);

	}

	@Override
	public SelectPhotoFragment.LocalContentObserver getContentObserver() {
		// Checks only the pager; the slot itself is not tested for null.
		if (null != mViewpager && mViewpager.getCurrentItem() != -1) {
			return fragmentList[mViewpager.getCurrentItem()]
					.getContentObserver();
		}
		return null;
	}

	@Override
	public void setIsCreateNewBook(boolean bCreateNewBook) {
		isCreateNewBook = bCreateNewBook;
	}

	@Override
	public void setPreviousSourceLocation(Source source, Album album) {
		// The source argument is ignored and album.from decides everything. A null album is
		// dropped. Example: with both children present and album.from == Dropbox, child 1 receives
		// the album and mLatestSource becomes Dropbox, while mLatestAlbum is left unchanged. Any
		// other from value only updates mLatestSource.
		if (album == null) {
			return;
		} else if (fragmentList[0] != null && fragmentList[1] != null) {
			mLatestSource = album.from;
			if (album.from == Source.DropboxListAll) {
				fragmentList[0].setPreviousSourceLocation(album.from, album);
			} else if (album.from == Source.Dropbox) {
				fragmentList[1].setPreviousSourceLocation(album.from, album);
			}
		} else {
			// Children not built yet: both values are kept for initFragments and subViewDidLoaded
			// to hand over later.
			mLatestSource = album.from;
			mLatestAlbum = album;
		}
	}

	@Override
	public void hideProgress() {
		fragmentList[mViewpager.getCurrentItem()].hideProgress();
	}

	@Override
	public void gotPhoto(Album album, Photo photo) {
		// Provider results go to whichever page is showing when they arrive, not to the page that
		// asked for them.
		fragmentList[mViewpager.getCurrentItem()].gotPhoto(album, photo);
	}

	@Override
	public void gotCover(Album album, Bitmap bitmap) {
		fragmentList[mViewpager.getCurrentItem()].gotCover(album, bitmap);
	}

	@Override
	public void gotThumb(Album album, Photo photo, Bitmap bitmap) {
		fragmentList[mViewpager.getCurrentItem()].gotThumb(album, photo, bitmap);
	}

	@Override
	public boolean finishGotAlbum(Album album) {
		return fragmentList[mViewpager.getCurrentItem()].finishGotAlbum(album);
	}

	@Override
	public void gotAlbum(Album album) {
		fragmentList[mViewpager.getCurrentItem()].gotAlbum(album);
	}

	@Override
	public Source getSource() {
		return source;
	}

	@Override
	public ViewState getState() {
		return state;
	}

	@Override
	public void setenableSelectAll(boolean enableselectall) {
		// Select-all enablement is owned by the parent.
		parentActivity.setenableSelectAll(enableselectall);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Serves the children held in fragmentList, so the pager and this class always share the same
	 * instances. getCount is the array length, 2.
	 */
	class DropBoxPhotoServicesAdapter extends FragmentPagerAdapter {
		public DropBoxPhotoServicesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			try {
				SelectPhotoFragment fragment = fragmentList[position];
				if (null == fragment) {
					// A child made here uses Source.Dropbox for page 1 rather than source. It also
					// lacks the list-all flag, the pending location and isCreateNewBook that
					// initFragments sets, which is why onCreateView fills the slots before
					// attaching this adapter.
					fragment = SelectPhotoFragment.newInstance(parentActivity,
							position == 0 ? Source.DropboxListAll : Source.Dropbox, dmDefault);
					fragment.mDropboxParentFragment = DropBoxSelectPhotoFragment.this;
					fragmentList[position] = fragment;
				}
				return fragment;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If building a child throws, an empty Fragment fills the page so the pager still gets
			// a non-null item.
			return new Fragment();
		}

		@Override
		public int getCount() {
			return fragmentList.length;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		AppLogger.debug(TAG, "onCreateView: parentActivity = " + parentActivity + "  source = " + source  + "this = " + this);
		try {
			if(parentActivity == null){
				parentActivity = (SelectPhotoMainFragment) this.getParentFragment();
			}
			if(parentActivity == null){
				// A missing parent finishes the activity, yet the method still goes on to build
				// the view.
				getActivity().finish();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		source = Source.Dropbox;
		state = ViewState.PhotoList;
		m_savedInstanceState = savedInstanceState;
		// Fills both slots before setAdapter, so getItem reuses these fully configured children.
		initFragments();
		ContextThemeWrapper themedView = new ContextThemeWrapper(getActivity(), R.style.Theme_VPI_SelectPhotos);
		// When the parent reports isChangeLayout the alternative theme is used. The inflater is
		// cloned so the layout resolves its attributes from the chosen theme.
		if (null != parentActivity && parentActivity.isChangeLayout())
			themedView = new ContextThemeWrapper(getActivity(), R.style.Theme_VPI_ChangeLayout);
		inflater = inflater.cloneInContext(themedView);
		View rootView = inflater.inflate(R.layout.fragment_dropbox_selectphoto, container, false);
		// Only on API 18 is the root view's layer type set to software. A failure is logged and
		// inflation goes on.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception ex) {
				AppLogger.error(SelectPhotoFragment.class.getSimpleName(),"turn off hardware acceleration failed!");
			}
		}
		try {
			if (null == parentActivity) {
				parentActivity = (SelectPhotoMainFragment) this.getParentFragment();
			}

			if (null != m_savedInstanceState) {
				if (source == null) {
					int ordinal = m_savedInstanceState.getInt("source");
					source = Source.values()[ordinal];
				}
				if (state == null) {
					int ordinal = m_savedInstanceState.getInt("state");
					state = ViewState.values()[ordinal];
				}
				// The album is read back as a Serializable from the "album" entry and only fills a
				// currentAlbum that is still null.
				if (currentAlbum == null) {
					Serializable serializable = m_savedInstanceState.getSerializable("album");
					if (serializable != null) {
						currentAlbum = (Album) serializable;
					}
				}
			}
			mPhotoServicesAdapter = new DropBoxPhotoServicesAdapter(getChildFragmentManager());
			mViewpager = (NonScrollViewPager) rootView.findViewById(R.id.dropbox_pager);
			mViewpager.setAdapter(mPhotoServicesAdapter);
			mViewpager.setPageTransformer(false, new ViewPager.PageTransformer() {
				// Only a page resting exactly in place stays visible
				@Override
				public void transformPage(View view, float position) {
					if (position < -1) {
						view.setAlpha(0);
					} else if (position < 0) {
						view.setAlpha(0);
					} else if (position == 0) {
						view.setAlpha(1);
					} else if (position < 1) {
						view.setAlpha(0);
					} else if (position == 1) {
						view.setAlpha(1);
					} else {
						view.setAlpha(0);
					}
				}
			});
			// A limit of 2 covers both pages, so neither child's view is destroyed when the user
			// switches tabs.
			mViewpager.setOffscreenPageLimit(2);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// setNestedScrollingEnabled exists on View from API 21, hence the version check.
				mViewpager.setNestedScrollingEnabled(false);
			}
			mSelectAllPhotos = (TextView) rootView
					.findViewById(R.id.photos_select_all);
			mSelectAllPhotos.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The action is chosen from the label's current localized text: "deselect"
					// clears all photos, anything else selects all. The label flips before the
					// parent call.
					if (getString(R.string.TXT_DESELECT_PHOTO).equals(
							mSelectAllPhotos.getText().toString())) {
						mSelectAllPhotos
								.setText(getString(R.string.TXT_SELECT_ALL));
						parentActivity.setClearAllPhotos();
					} else {
						mSelectAllPhotos
								.setText(getString(R.string.TXT_DESELECT_PHOTO));
						parentActivity.setSelectAllPhotos();
					}

				}
			});
			mPreviousLocation = PreferenceStore.instance().getInt("DropboxSelectPhotoPosition", 1);

			mSelectPhotoBottomBar = rootView
					.findViewById(R.id.select_photo_bottom_bar);
			mBottomNavigationBar = (BottomNavigationView) rootView
					.findViewById(R.id.bottom_navigation);
			// Returning true from the listener lets the tapped item show as selected.
			mBottomNavigationBar
					.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
						@Override
						public boolean onNavigationItemSelected(
								MenuItem item) {

							if (item.getItemId() == R.id.navigation_photos) {
								mViewpager.setCurrentItem(0);
								// The static flag switches the Dropbox provider to list-all mode
								// for page 0.
								DropboxGalleryProvider.S_LISTALLPHOTOS = true;
								fragmentList[0]
										.changeViewStateTo(ViewState.PhotoList);
								if (null == fragmentList[0]
										.getCurrentAlbum()) {
									// A child without an album starts at the provider's root album
									// for source, which is Dropbox here.
									fragmentList[0].currentAlbum = parentActivity.providers
											.get(source).getRootAlbum();
								}
								currentAlbum = fragmentList[0]
										.getCurrentAlbum();
								// The grid is loaded here only after page 0 has reported loaded
								// and is not marked initialized.
								if (subViewDidLoaded && !subViewInitialized) {
									fragmentList[0].setupGridSource(false);
								}

								mPreviousLocation = 0;
								PreferenceStore.instance().putInt(
										"DropboxSelectPhotoPosition",
										mPreviousLocation);
								parentActivity.mixRecycleAdapters
										.get(Source.DropboxListAll)
										.notifyDataSetChanged();
							} else if (item.getItemId() == R.id.navigation_files) {

								// The files branch gives the child its album before switching
								// pages. It also requires source to be Dropbox before loading the
								// grid.
								if (null == fragmentList[1]
										.getCurrentAlbum()) {
									fragmentList[1].currentAlbum = parentActivity.providers
											.get(source).getRootAlbum();
								}
								mViewpager.setCurrentItem(1);
								fragmentList[1]
										.changeViewStateTo(ViewState.PhotoList);

								DropboxGalleryProvider.S_LISTALLPHOTOS = false;
								if (subView2DidLoaded
										&& !subView2Initialized
										&& source == Source.Dropbox) {
									fragmentList[1].setupGridSource(false);
								}

								mPreviousLocation = 1;
								PreferenceStore.instance().putInt(
										"DropboxSelectPhotoPosition",
										mPreviousLocation);
								parentActivity.mixRecycleAdapters
										.get(Source.Dropbox)
										.notifyDataSetChanged();
							}
							return true;
						}
					});
			// Setting a listener, even null, makes the view clickable, so taps land on the bar
			// instead of the views beneath it.
			mSelectPhotoBottomBar.setOnClickListener(null);
			mFullScreenView = (ImageView) (rootView
					.findViewById(R.id.full_screen_view));
			mFullScreenView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the full-screen preview of the page currently shown.
					if (null != mViewpager && mViewpager.getCurrentItem() != -1) {
						SelectPhotoFragment fragment = fragmentList[mViewpager
								.getCurrentItem()];
						fragment.GotoFullScreenPreview();
					}
				}
            });
			mPhotoServicesAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	/**
	 * Chooses the starting tab once a child reports its view as loaded. setSelectedItemId acts
	 * like a tap, so the navigation listener above runs.
	 */
	public void subViewDidLoaded(Source source) {
		if (source == Source.DropboxListAll) {

			// Only the first DropboxListAll report acts, and its work is posted to the UI thread.
			// Example: with mLatestSource null and mPreviousLocation 0, the photos tab is
			// selected.
			if (!subViewDidLoaded) {
				subViewDidLoaded = true;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (null != fragmentList[0]
								&& null != fragmentList[1]) {
							// Hands the pending location to the child matching its source,
							// provided both children exist.
							if (mLatestSource == Source.DropboxListAll) {
								fragmentList[0].setPreviousSourceLocation(
										mLatestSource, mLatestAlbum);
							} else if (mLatestSource == Source.Dropbox) {
								fragmentList[1].setPreviousSourceLocation(
										mLatestSource, mLatestAlbum);
							}
						}
						if (mLatestSource == Source.DropboxListAll) {
							mBottomNavigationBar
									.setSelectedItemId(R.id.navigation_photos);
						} else if (mLatestSource != Source.Dropbox
								&& mLatestSource != Source.DropboxListAll
								&& mPreviousLocation == 0) {
							mBottomNavigationBar
									.setSelectedItemId(R.id.navigation_photos);
						}
					}
				});
			}
		} else if (source == Source.Dropbox) {
			// Unlike the branch above, this runs on every Dropbox report, directly on the calling
			// thread. Example: with mLatestSource null and the default mPreviousLocation 1, the
			// files tab is selected.
			if (!subView2DidLoaded) {
				subView2DidLoaded = true;
			}
			if (mLatestSource == Source.Dropbox) {
				mBottomNavigationBar.setSelectedItemId(R.id.navigation_files);
			} else if (mLatestSource != Source.DropboxListAll
					&& mLatestSource != Source.Dropbox && mPreviousLocation == 1) {
				mBottomNavigationBar.setSelectedItemId(R.id.navigation_files);
			}
		}
	}

	public int getCurrentView() {
		if (mViewpager != null) {
			return mViewpager.getCurrentItem();
		} else {
			// -1 means the view has not been created yet.
			return -1;
		}
	}

	@Override
	public void onResume() {
		AppLogger.debug(TAG,"onResume:  this = " + this);

		try {
			super.onResume();
			// Counts as signed in when an OAuth2 token is present or the provider reports a sign
			// status.
			if (!TextUtils.isEmpty(Auth.getOAuth2Token())
					|| DropboxGalleryProvider.getSignStatus()) {

				try {
					((DropboxGalleryProvider) parentActivity.providers
							.get(Source.Dropbox)).storeKeys();
					if (mViewpager != null
							&& mViewpager.getCurrentItem() != -1) {
						if (!DropboxGalleryProvider.GetLoggedIn()) {
							fragmentList[mViewpager.getCurrentItem()]
									.changeViewStateTo(ViewState.PhotoList);
							if (null == fragmentList[mViewpager
									.getCurrentItem()].currentAlbum
									|| null == fragmentList[mViewpager
											.getCurrentItem()].currentAlbum.path) {
								// A missing album or album path falls back to the root album.
								// DropboxListAll maps to the Dropbox provider for this lookup.
								fragmentList[mViewpager.getCurrentItem()].currentAlbum = parentActivity.providers
										.get(source == Source.DropboxListAll ? Source.Dropbox : source)
										.getRootAlbum();
							}

							fragmentList[mViewpager.getCurrentItem()]
									.setupGridSource(false);
						}

					}
					DropboxGalleryProvider.setLoggedIn(true);

				} catch (Exception e) {
					PhotobookLogger.sendExceptionToGA(e);
				}
			} else {
				// Login failure is reported only while the parent shows a Dropbox source.
				// isLogining is reset either way.
				if (parentActivity.getCurrentSource() == Source.Dropbox || parentActivity.getCurrentSource() == Source.DropboxListAll) {
					loginFailed();
				}
				DropboxGalleryProvider.isLogining = false;
			}
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}
	}

	@Override
	public void processError() {
		// Error handling belongs to the page currently shown.
		fragmentList[mViewpager.getCurrentItem()].processError();
	}

	@Override
	public boolean deSelectItem(String url) {
		return false;
	}

	@Override
	public boolean isItemSelected(String url) {
		return false;
	}

	@Override
	public ArrayList<String> getImageUrls() {
		return null;
	}

	@Override
	public boolean isCurrentPageSelected(String id) {
		return false;
	}

	@Override
	public boolean onFinished() {
		return false;
	}

	@Override
	public SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String sourceid, Activity a) {
		return null;
	}

	@Override
	public void relogin() {

	}

	@Override
	public void release() {

	}

	@Override
	public boolean EnableImageView() {
		return false;
	}

	@Override
	public void IMyImageViewScrollPosition(int x) {

	}
}
