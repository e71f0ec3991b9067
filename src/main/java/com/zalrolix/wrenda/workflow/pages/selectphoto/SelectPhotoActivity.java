/*
 * Hosts the photo-picking screen by placing one SelectPhotoMainFragment in the layout's container
 * and setting it up from the launching intent's extras. Other calls on the activity are handed to
 * that fragment: back presses, the last-source query, the local-gallery jump and results from the
 * login and Drive resolution flows. onCreate may fill previous_album. onResume then passes it to
 * the fragment as the place to reopen. In multi-select mode a promo banner is redrawn on each
 * resume and each configuration change, with the current orientation. Other activity results go to
 * the Facebook provider, and if that fails the screen falls back to the local gallery.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog.Builder;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.gdrive.GoogleDriveGalleryProvider;

import java.io.Serializable;

@SuppressLint({ "NewApi", "ShowToast" })
public class SelectPhotoActivity extends FBYActivity {

	private static final String TAG = "SelectPhotoActivity";

	// Place to reopen. onCreate sets it to the latest album in single mode, or to a new Album
	// carrying only the requested source. onResume reads it.
	private Album previous_album;
	// Copied from the album's source in onResume and kept even when the album itself is dropped.
	private Source previous_source;
	// Null when the layout has no container or after release(), so the public helpers below check
	// for null first.
	private SelectPhotoMainFragment select_photo_main_fragment;

	public SelectPhotoActivity() {

	}

	// Falls back to 0 when there is no fragment.
	private int getIndexofViewPager() {
		return select_photo_main_fragment == null ? 0 : select_photo_main_fragment.getSelectedIndex();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The index is boxed to an Integer and kept across a configuration change.
		return getIndexofViewPager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.d(TAG, "onCreate:  this = " + this);
		setContentView(R.layout.activity_selectphoto_new);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		Intent intent = getIntent();
		// Without this container no fragment is created and the field stays null.
		FrameLayout f = (FrameLayout) findViewById(R.id.container);
		if (f != null) {
			select_photo_main_fragment = new SelectPhotoMainFragment();
			if (intent != null) {
				// With no extras, single mode defaults to false and forced select mode to true.
				boolean single_mode = intent.getBooleanExtra("singlemode", false);
				boolean forceEnableSelectMode = intent.getBooleanExtra("forceEnableSelectMode", true);
				select_photo_main_fragment.setSingleSelectMode(single_mode);
				select_photo_main_fragment.setForceEnableSelectMode(forceEnableSelectMode);

				// Single mode also turns on recent mode and starts from the latest album.
				if (single_mode) {
					select_photo_main_fragment.setRecentMode(single_mode);
					previous_album = BaseGalleryProvider.getLatestAlbum();
				} else {
					Serializable target_source = intent.getSerializableExtra("target_source");
					if (target_source != null) {
						Source s = (Source) target_source;
						previous_album = new Album();
						previous_album.from = s;
					}
				}
				select_photo_main_fragment.setTips(intent.getStringExtra("tips"));
			}
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			if (select_photo_main_fragment.isAdded()) {
				t.show(select_photo_main_fragment);
			} else {
				t.replace(R.id.container, select_photo_main_fragment);
			}
			// commit throws IllegalStateException if state was already saved. It is caught here,
			// so the fragment may then not appear.
			try {
				t.commit();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		if (RegionHelper.isIN()) {
			DeveloperPreferences.update(null);
		}
	}

	@Override
	protected void release() {
		// After this the null-guarded helpers do nothing, and back presses take the default path.
		select_photo_main_fragment = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLogger.d(TAG, "onPause: this = " + this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLogger.d(TAG, "onResume: this = " + this);
		TrackerHelper.sendTaplyticsView(this, "CreatePrint-SelectPhoto");
		// The product manager picks print view names; otherwise photobook names are sent.
		if (PAProductManager.getInstance().isFP()) {
			TrackerHelper.sendView(this, "and_select_photos");
			TrackerHelper.sendView(this, "com_select_photos");
		} else { // PhotoBook
			TrackerHelper.sendView(this, "and_pb_select_photos");
			TrackerHelper.sendView(this, "com_pb_select_photos");
		}
		if (previous_album != null) {
			previous_source = previous_album.from;
			// An album without an id cannot be reopened. It is dropped, a null album goes with the
			// source, and later resumes skip this block.
			if (previous_album.id == null) {
				previous_album = null;
			}
			select_photo_main_fragment.setPreviousSourceLocation(previous_source, previous_album);
		}

		if (select_photo_main_fragment != null && !select_photo_main_fragment.isSingleSelectMode()) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Strict comparison: 1920x1080 gives landscape, while a square display counts as
			// portrait.
			boolean isLandscape = dm.widthPixels > dm.heightPixels;
			PromoOverlayController.getCurrentPromoOverlay().showPOBanner(this, (ImageView) findViewById(R.id.image_po_banner), isLandscape);
		}

		BaseStartActivity.welcomeShown = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// Returns null when there is no fragment or when the fragment throws, and the exception is
	// logged.
	public Source getLastSource() {
		Source lastSource = null;
		try {
			if (select_photo_main_fragment != null) {
				lastSource = select_photo_main_fragment.getLastSource();
			}
		} catch (Exception ex) {
			PhotobookLogger.error(ex.toString());
		}
		return lastSource;
	}

	public static void showConfirmDialog(final SelectPhotoPicker.PhotoWillSelectReturnType returnType, Activity context, final DialogInterface.OnClickListener yeslistener, final DialogInterface.OnClickListener nolistener) {
		// The dialog is built and shown inside a Runnable handed to the app's postInMainQuery, not
		// on the caller's stack.
		PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {

			@Override
			public void run() {
				Builder builder = new Builder(context);
				// The title is optional; the message and the yes/no buttons are always set.
				if (returnType.dialogTitle != null) {
					builder.setTitle(returnType.dialogTitle);
				}
				builder.setMessage(returnType.dialogMessage);
				builder.setPositiveButton(context.getString(R.string.TXT_YES), yeslistener);

				builder.setNegativeButton(context.getString(R.string.TXT_NO), nolistener);
				builder.create().show();
			}
		});

	}

	public void gotoLocalGallery() {
		if (select_photo_main_fragment != null) {
			select_photo_main_fragment.gotoLocalGallery();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			if (select_photo_main_fragment != null && !select_photo_main_fragment.isSingleSelectMode()) {
				// Uses the reported orientation rather than pixel sizes, so an undefined
				// orientation is treated as portrait.
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					PromoOverlayController.getCurrentPromoOverlay().showPOBanner(this, (ImageView) findViewById(R.id.image_po_banner), true);
				} else {
					PromoOverlayController.getCurrentPromoOverlay().showPOBanner(this, (ImageView) findViewById(R.id.image_po_banner), false);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		if (select_photo_main_fragment == null) {
			super.onBackPressed();
		} else if (select_photo_main_fragment.goBackIfNeeded()) {
			super.onBackPressed();
		}
		return;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The FreePrints login and Drive resolution results go to the main fragment; any other
		// result goes to the Facebook provider's callback manager.
		if (requestCode == FreePrintsGalleryProvider.REQUEST_CODE_FP_LOGIN || requestCode == GoogleDriveGalleryProvider.REQUEST_CODE_RESOLUTION) {
			select_photo_main_fragment.onActivityResult(requestCode, resultCode, data);
		} else {
			try {
				// A missing fragment, a missing map entry or a provider of another type each
				// throws. All of them land in the catch below.
				FacebookGalleryProvider fb_provider = (FacebookGalleryProvider) select_photo_main_fragment.getProviders().get(Source.Facebook);
				fb_provider.callbackManager.onActivityResult(requestCode, resultCode, data);
			} catch (Exception ex) {
				// On the UI thread this warns when there is no network and then switches to the
				// local gallery. A failure in that switch is ignored.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
							ToastHelper.makeText(SelectPhotoActivity.this, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
						}
						try {
							gotoLocalGallery();
						} catch (Exception ex) {
						}
					}
				});
                PhotobookLogger.error(ex.toString());
			}
		}
	}
}
