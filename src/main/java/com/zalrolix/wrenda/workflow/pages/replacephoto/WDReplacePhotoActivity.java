/*
 * Hosts a half-screen page preview above a single-select photo picker so the user can choose a
 * replacement photo for one slot on a page of the current photo book. setupFragments reads the
 * page index, layout mode, slot name and the last album and source from the launching intent. It
 * then configures both fragments and registers this activity as the picker's static updater. The
 * picker calls back into internalPhotoWillSelect and internalPhotoSelected, and the latter packs
 * the chosen photo and picker location into a RESULT_OK intent and finishes, while back navigation
 * returns RESULT_CANCELED.
 */
package com.zalrolix.wrenda.workflow.pages.replacephoto;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;

import java.util.ArrayList;
import java.util.List;

public class WDReplacePhotoActivity extends FBYActivity implements
		SelectPhotoMainFragment.InternalSelectPhotoUpdater {
	private static final String TAG = "WDReplacePhotoActivity";
	private ReplacePhotoFragment previewFragment;
	private SelectPhotoMainFragment selectFragment;
	private boolean isLandscape = false;
	private WDPage page;
	/**
	 * Index of the page being edited, read from the page_index extra; -1 means the extra was
	 * absent, and the activity then finishes during setup.
	 */
	private int pageIndex = -1;
	/**
	 * Last album and source the picker showed, passed in by the caller and handed back to the
	 * picker in onResume.
	 */
	private Album latestAlbum;
	private Source latestSource;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_replace_photo);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);

		}
		setTitle(R.string.TXT_MENU_REPLACEPHOTO);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Runs after setContentView because the fragment transaction targets the preview and
		// select frames of that layout.
		setupFragments();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackerHelper.sendTaplyticsView(this, "DesignBook-ReplacePhoto");
		// With no saved location the picker starts at the local source; otherwise the stored pair
		// is passed through even if one of the two is null.
		if (latestSource == null && latestAlbum == null) {
			selectFragment.setPreviousSourceLocation(Source.Local, null);
		} else {
			selectFragment.setPreviousSourceLocation(latestSource, latestAlbum);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void release() {
		DropboxThumbnailCacher.sharedController().ShutDown();

	}

	@Override
	public void onBackPressed() {
		// Back only leaves the activity while the picker is visible and goBackIfNeeded returns
		// true; a false result or a hidden picker keeps the activity open.
		if (selectFragment.isVisible()) {
			if (selectFragment.goBackIfNeeded()) {
				setResult(RESULT_CANCELED);
				SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 101 and 3 go to the picker. Every other result goes to the Facebook
		// provider's callback manager, and a missing provider or failed cast is caught and logged.
		if (requestCode == 101 || requestCode == 3) {
			selectFragment.onActivityResult(requestCode, resultCode, data);
		} else {
			try {
				((FacebookGalleryProvider) selectFragment.getProviders().get(
						Source.Facebook)).callbackManager.onActivityResult(
						requestCode, resultCode, data);
			} catch (Exception e) {
				PhotobookLogger.error(e.toString());
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			AppLogger
					.debug(TAG, "onConfigurationChanged--->Landscape!");
			isLandscape = true;
		} else {
			AppLogger
					.debug(TAG, "onConfigurationChanged--->portrait!");
			isLandscape = false;
		}
	}

	private void setupFragments() {
		if (previewFragment == null) {
			previewFragment = new ReplacePhotoFragment();
		}

		if (previewFragment == null) {
			return;
		}

		if (selectFragment == null) {
			selectFragment = new SelectPhotoMainFragment();
			selectFragment.setRecentMode(true);
		}
		if (selectFragment == null)
			return;

		Intent intent = getIntent();
		if (intent != null) {
			// Without a page index there is no page to edit, so the activity closes before any
			// fragment is added.
			pageIndex = intent.getIntExtra("page_index", -1);
			if (pageIndex == -1) {
				finish();
				return;
			}
			this.page = PhotoBookManager.getInstance().getCurrentPhotoBook()
					.getPage(pageIndex);
			if (this.page != null) {
				this.page.setParent(PhotoBookManager.getInstance()
						.getCurrentPhotoBook());
			}
			if (intent.hasExtra("layoutmode")) {
				String layoutStr = intent.getStringExtra("layoutmode");
				// A requested layout mode is applied and saved before the preview fragment
				// receives the page, so the preview shows the new layout.
				WDPage.LayoutMode mode = WDPage.LayoutMode.fromString(layoutStr);
				if (this.page != null) {
					this.page.setLayout(mode);
					this.page.doSave();
				}
			}
			if (intent.hasExtra("selectedphotoname")) {
				String photoSlot = intent.getStringExtra("selectedphotoname");
				previewFragment.setPhotoSlot(photoSlot);
			}

			if (intent.getExtras() != null
					&& intent.getExtras().containsKey("latestAlbum")) {
				latestAlbum = (Album) intent.getExtras().get("latestAlbum");
			}
			if (intent.getExtras() != null
					&& intent.getExtras().containsKey("latestSource")) {
				latestSource = (Source) intent.getExtras().get("latestSource");
			}

			previewFragment.setCurrentPage(this.page);
			// Replace mode defaults to 1 when the caller supplies none.
			previewFragment.setMode(intent.getIntExtra("replacemode", 1), null);
			previewFragment.setbHalfScreenMode(true);

			selectFragment.setHalfScreenSelectMode(true);
			selectFragment.setSingleSelectMode(true);
			selectFragment.setTips(intent.getStringExtra("tips"));

			// Registration is static, so picker callbacks reach this instance until they are
			// cleared on exit.
			SelectPhotoMainFragment.setInternalSelectPhotoUpdater(this);
		}

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		if (previewFragment.isAdded()) {
			ft.show(previewFragment);
		} else {
			ft.replace(R.id.frame_replace_photo_preview, previewFragment);
		}
		if (selectFragment.isAdded()) {
			ft.show(selectFragment);
		} else {
			ft.replace(R.id.frame_replace_photo_select, selectFragment);
		}

		// commit throws IllegalStateException once the activity state has been saved; the
		// exception is printed and the transaction is dropped.
		try {
			ft.commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	@Override
	public ArrayList<String> getPreviewList() {
		// Collects the identifiers of the photos already on this page, without duplicates. Cloud
		// items are keyed by photo id, falling back to the URI when the id is empty, and all other
		// items by URI. Example: a Dropbox item with id p1, a local item with URI u1 and another
		// Dropbox item with id p1 give [p1, u1]. A null page yields an empty list.
		List<CartItem> items = this.page != null ? this.page.getAllPhotoItems()
				: new ArrayList<CartItem>();
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++) {
			CartItem item = items.get(i);
			Source source = item.getSource();
			if (source != null
					&& (source == Source.OneDrive || source == Source.Dropbox
					|| source == Source.DropboxListAll
					|| source == Source.GoogleDrive
					|| source == Source.Amazon || source == Source.FreePrints)) {
				String photoId = item.getPhotoId();
				if (TextUtils.isEmpty(photoId)) {
					if (!list.contains(item.getUri()))
						list.add(item.getUri());
				} else {
					if (!list.contains(photoId))
						list.add(photoId);
				}
			} else {
				if (!list.contains(item.getUri()))
					list.add(item.getUri());
			}
		}

		return list;
	}

	@Override
	public SelectPhotoPicker.PhotoWillSelectReturnType willDismissed() {
		return null;
	}

	@Override
	public void cancelled() {

	}

	@Override
	public SelectPhotoPicker.PhotoWillSelectReturnType internalPhotoWillSelect(String albumName,
			Photo photo) {
		// Front and rear covers answer COVER_CAN_SELECT; every other page, and a null page,
		// answers CAN_SELECT.
		if (page != null && (page.getPageType() == WDPage.PageType.CoverFront
				|| page.getPageType() == WDPage.PageType.CoverRear)) {
			return SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT;
		}
		return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
	}

	@Override
	public void internalPhotoSelected(String albumName, Photo photo,
			Album latestAlbum, WDFaceResult faceResult) {
		try {
			// A photo with an empty id is still accepted, but first an analytics event carrying
			// the install ID, cart GUID and photo path is sent. Any exception from reporting is
			// printed so the selection continues.
			if (TextUtils.isEmpty(photo.id)) {
				TrackerHelper.sendEvent(
						PurpleRainApp.getLastInstance(),
						"Empty photo id",
						"WDReplacePhotoActivity",
						"account="
								+ Preference.getInstallID()
								+ ", cartID="
								+ PBCart.getInstance().getGuid()
								+ ", "
								+ photo.path, 1L);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (faceResult != null && faceResult.getTotalFace() != null) {
			AppLogger.debug("face_detect",
					"internalPhotoSelected--->faceResult = "	+ faceResult.getTotalFace().toString());
		}

		AppLogger
				.debug("face_detect",
						"internalPhotoSelected--->selectPhoto = " + photo.eyeCenterX + ", "
								+ photo.eyeCenterY);

		// The result carries the target slot from the preview fragment, the photo, album name and
		// face result. It also carries the picker's current source and album, which a caller can
		// pass back as latestSource and latestAlbum next time.
		Intent data = new Intent();
		data.putExtra("photoslot", previewFragment.getSelectedPhotoSlot());
		data.putExtra("photo", photo);
		data.putExtra("albumName", albumName);
		data.putExtra("faceResult", faceResult);
		Source currentSource = selectFragment.getCurrentSource();
		if (latestAlbum != null) {
			data.putExtra("latestAlbum", latestAlbum);
		}

		// Unregisters the static updater before finishing so the picker no longer calls into this
		// activity.
		if (SelectPhotoMainFragment.internalSelectPhotoUpdater != null) {
			SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
		}
		data.putExtra("latestSource", currentSource);

		if (selectFragment != null) {
			selectFragment.saveLatestAlbum();
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void internalPhotoUnselected(String deletedAlbum, Photo deletedPhoto) {

	}

	@Override
	public void dismissed() {

	}
}
