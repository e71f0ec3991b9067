/*
 * Hosts a ReviewPhotoFragment for a FreePrints album, named by the album_id and order_id intent
 * extras. In onCreate the fragment must exist before initPhotoSource, because the gallery provider
 * is built from it. Between onResume and onPause the activity observes connectivity broadcasts,
 * and when the network drops it hides the fragment's progress and shows a toast. Login results for
 * request code 101 are passed to the fragment. On destroy the activity clears the image loader's
 * memory cache and releases the fragment.
 */
package com.alnoro.freeprints.workflow.pages.reviewphoto;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.NetConnectionChangedReceiver;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.AlbumAdapter;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BasePhotoAdapter;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.OnlinePhotoAdapter;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;

import java.util.Observable;
import java.util.Observer;

@SuppressLint({"NewApi", "ShowToast"})
public class ReviewPhotoActivity extends FBYActivity implements Observer {
	// Created once in onCreate and shared with the gallery provider. Login callbacks, network-loss
	// handling and onDestroy all reach the fragment through this field.
	private ReviewPhotoFragment reviewFragment;
	private ProgressDialog progressDialog;
	private NetConnectionChangedReceiver netReceiver = new NetConnectionChangedReceiver();
	public BasePhotoAdapter photoAdapter;
	public AlbumAdapter albumAdapter;
	public String albumId;
	public FreePrintsGalleryProvider galleryProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reviewphoto);

		albumId = getIntent().getStringExtra("album_id");
		String order_id = getIntent().getStringExtra("order_id");

		if (reviewFragment == null) {
			reviewFragment =
					ReviewPhotoFragment.newInstance(this, Source.FreePrints, albumId, order_id);
		}
		// Shows the fragment before initPhotoSource builds the provider that wraps it.
		showFragment(reviewFragment);

		initPhotoSource(savedInstanceState);

		// Configure the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(R.string.TXT_REVIEW_PHOTOS_TITLE);

		progressDialog = new ProgressDialog(this);
	}
	@Override
	protected void release() {
		
	}

	// Only request code 101 is handled. Any result code other than RESULT_OK, including a cancel,
	// counts as a failed login.
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the login result to the review fragment.
        if (requestCode == 101) {
            if (resultCode != RESULT_OK) {
                if (reviewFragment != null) {
                    reviewFragment.loginFailed();
                }
            } else {
                if (reviewFragment != null) {
                    reviewFragment.loginSuccess();
                }
            }
        }
    }

	public void hideProgress() {
		try {
			if (progressDialog != null) {
                progressDialog.dismiss();
            }
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
		}
	}

	public void updateTitleText(){
		try {
            setTitle(R.string.TXT_REVIEW_PHOTOS_TITLE);
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideProgress();
		updateTitleText();

		TrackerHelper.sendEvent(this, ReviewPhotoActivity.class.getName(), "Android-Screen-ReviewPhoto", "enter", 1L);

		// Registering here and unregistering in onPause keeps the pair symmetric, so the receiver
		// is never unregistered without a matching registration.
		if (netReceiver != null) {
			netReceiver.getObservable().addObserver(this);
			registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Clears the image loader's shared in-memory cache when this screen goes away. Any
			// failure is swallowed so that releasing the fragment still runs.
			imageLoader.clearMemoryCache();
		}catch (Exception e) {
		}
		if (reviewFragment != null) {
			reviewFragment.release();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (netReceiver != null) {
			netReceiver.getObservable().deleteObserver(this);
			unregisterReceiver(netReceiver);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			NavigationUtils.CommangMenuOperation(this, this, 0, item);
		}
		// Always returns true, so every item counts as consumed here, including the home item,
		// which acts as back.
		return true;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Whatever the new configuration, the activity requests portrait.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void initPhotoSource(Bundle savedInstanceState) {
		// The same fragment is passed as both constructor arguments. This needs reviewFragment to
		// be set, so the call must stay after fragment creation in onCreate.
		galleryProvider = new FreePrintsGalleryProvider(reviewFragment, reviewFragment);
		albumAdapter = new AlbumAdapter(this, false);
		photoAdapter = new OnlinePhotoAdapter(this);
		photoAdapter.enableSelect(false);
	}

	public void setPhotoSourceSize(int length, int scale) {
		// Calls that arrive before initPhotoSource has created the adapters throw
		// NullPointerException, which is swallowed, so the size is silently dropped.
		try {
			albumAdapter.setupImageSize(length, scale);
			photoAdapter.setupImageSize(length, scale);
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
            // Called by the receiver's observable on each connectivity broadcast. It acts only
            // when the network is now unavailable.
            if (!DeviceUtils.isNetworkAvailable(this) && reviewFragment != null) {
                reviewFragment.hideProgress();
                ToastHelper.makeText(this, R.string.DLG_TEXT_NETWORK_ERROR,
                        Toast.LENGTH_LONG).show();
            }
		} catch (Exception e) {
            PhotobookLogger.error(e.toString());
		}
	}

	private void showFragment(Fragment fragment){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A fragment that is already added is only shown; otherwise it replaces whatever is in
		// content_layout.
		if (fragment.isAdded()) {
			ft.show(fragment);
		} else {
			ft.replace(R.id.content_layout, fragment);
		}

		try{
			ft.commit();
		}catch (IllegalStateException ex){
			// commit throws IllegalStateException once the activity's state has been saved. The
			// fallback commits anyway and accepts that the change may be lost on restore.
			ft.commitAllowingStateLoss();
		}
	}

}
