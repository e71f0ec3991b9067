/*
 * Hosts the arrange-pages screen: it attaches an ArrangePageFragment, reusing it after recreation,
 * and hands it the latest gallery album. It finishes with an isOrderChanged result when the device
 * turns to portrait or back is pressed. While the activity is between onResume and onPause, a
 * shake offers to replace the current photo book with its previous revision and then refreshes the
 * fragment. A local broadcast and the static photo-picker flow both feed page changes back into
 * the fragment; the picker's result arrives under request code 1006, which onActivityResult
 * forwards. The current photo book is saved on each pause.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.SensorManageHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.List;

public class WDArrangePageActivity extends FBYActivity 
{
    private static final String logTag = WDArrangePageActivity.class.getSimpleName();

    private ArrangePageFragment fragment;
	/**
	 * Set through setOrderChanged and reported to the caller as the isOrderChanged extra, then
	 * reset to false once reported.
	 */
	private boolean orderChanged = false;
    private SensorManageHelper sensorHelper;
    /**
     * Built on the first qualifying shake and reused afterwards.
     */
    private AlertDialog undoDialog;

    private Source source;
    private Album album;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_arrangepage);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(RegionHelper.getString(R.string.TXT_TITLE_ARRANGEPAGES));

        // The source is kept even when the album has no id; in that case only the album becomes
        // null, so the fragment can receive a null album together with a non-null source.
        album = BaseGalleryProvider.getLatestAlbum();
        if(album != null) {
            source = album.from;
            if(album.id == null) {
                album = null;
            }
        }
        // After a recreation the fragment manager already holds the fragment; reusing it, and
        // adding only a newly created one, keeps a second fragment from being stacked in the
        // container.
        fragment = (ArrangePageFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        boolean isNewFragment = fragment == null;
        if (isNewFragment) {
            fragment = new ArrangePageFragment();
        }
        // These setters run for a reused fragment too, so it gets fresh album data on each
        // onCreate.
        fragment.setSelectedAlbum(album, source);
        fragment.setInitIsLandscape(true);
        if (isNewFragment) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, fragment);
            ft.commit();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Registered with the application's LocalBroadcastManager and removed in onDestroy, so
        // enlarge/shrink broadcasts reach this activity from creation until destruction.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(
                enlargeShrinkReceiver, new IntentFilter("dialog_enlarge_shrink"));

        sensorHelper = new SensorManageHelper(this);
        sensorHelper.setOnShakeListener(new SensorManageHelper.OnShakeListener() {
            @Override
            public void onShake() {
                // A shake does nothing unless there is a current photo book with a previous
                // revision to return to.
                PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                if (currentPhotoBook == null)
                    return;

                if (!currentPhotoBook.hasPreviousRevision())
                    return;

                if (undoDialog == null) {
                    undoDialog = new AlertDialog.Builder(WDArrangePageActivity.this).setMessage(R.string.TXT_UNDO_MSG).
                            setNegativeButton(R.string.TXT_BTN_UNDO, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //undo here
                                    PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                                    // The undo button replaces the current book with the loaded
                                    // previous revision and asks the fragment to redraw; a null
                                    // revision leaves everything unchanged.
                                    PhotoBook previousRevision = currentPhotoBook.loadPreviousRevision();
                                    if (previousRevision != null) {
                                        PhotoBookManager.getInstance().setCurrentPhotoBook(previousRevision);
                                        if (fragment != null) {
                                            fragment.notifyDataUpdated();
                                        }
                                    }
                                }
                            }).
                            setPositiveButton(R.string.TXT_MERGE_CANCEL, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).create();
                }
                // Repeated shakes while the dialog is open do not show it a second time.
                if (undoDialog != null && !undoDialog.isShowing()) {
                    undoDialog.show();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape is the only orientation this screen stays in; turning to portrait returns the
        // same result as pressing back and then finishes.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLogger.debug(logTag, "onConfigurationChanged--->Landscape!");
        } else {
            AppLogger.debug(logTag, "onConfigurationChanged--->portrait!");
            Intent intent = new Intent();
            intent.putExtra("isOrderChanged", orderChanged);
            setResult(RESULT_OK, intent);
            orderChanged = false;
            finish();
        }
    }

	@Override
	protected void release() {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        TrackerHelper.sendTaplyticsView(this, "DesignPhotoBook-ArrangePage");
        if (sensorHelper != null) {
            sensorHelper.start();
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
        // Saving before super.onPause persists any rearrangement whenever the screen is left or
        // covered.
        PhotoBookManager.getInstance().getCurrentPhotoBook().save();
		super.onPause();
        // Stopping the shake detector here pairs with the start in onResume, so shakes are handled
        // only while the activity is in the foreground.
        if (sensorHelper != null) {
            sensorHelper.stop();
        }
	}

	@Override
	protected void onDestroy() {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).
                unregisterReceiver(enlargeShrinkReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only these request codes are passed to the fragment; 1006 is the code the photo-picker
		// flow below uses, and any other result stops here.
		if (requestCode == 1003
                || requestCode == 1005
                || requestCode == 1006){
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
	public void onBackPressed() {
        Intent intent = new Intent();
		intent.putExtra("isOrderChanged", orderChanged);
		setResult(RESULT_OK, intent);
		orderChanged = false;
		super.onBackPressed();
	}
	
	public void setOrderChanged(boolean orderChanged) {
		this.orderChanged = orderChanged;
	}

    public void doPopupSelectPhotoPicker(final WDPage page) {
        doPopupSelectPhotoPicker(this, page);
    }

    /**
     * The same for any host activity (the designer too); the result comes back to {@code host}.
     */
    public static void doPopupSelectPhotoPicker(final FBYActivity host, final WDPage page) {
        SelectPhotoPicker.show(host, true, null, new SelectPhotoPicker.SelectPhotoPickerListener() {
            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {
                // Front and rear cover pages get the cover-specific selection answer; every other
                // page type gets plain CAN_SELECT.
                if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                    return SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT;
                }
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void photoSelected(final String path, final Photo photo, Album album, WDFaceResult faceResult) {
                // The new photo is linked to the page and registered with the page's parent for a
                // photo slot. It takes the item ID the parent returns, so the editor receives an
                // item the book already knows.
                WDPhoto wdPhoto = new WDPhoto();
                wdPhoto.setParent(page);
                wdPhoto.setUseFaceInfo(true);
                wdPhoto.setItemID(page.getParent().addPhotoForPhotoSlot(wdPhoto, path, photo).getItemID());

                // Face data from the picker is stored against the chosen photo before the editor
                // opens.
                FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(faceResult, photo);

                // Opens WDSelectCoverActivity for this page. Its result comes back to host under
                // request code 1006, which this activity's onActivityResult forwards to the
                // fragment.
                Intent intent = new Intent(host, WDSelectCoverActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("page_index", PhotoBookManager.getInstance().getCurrentPhotoBook().getPageIndex(page));
                intent.putExtra("layoutmode", page.getLayout().getValue());
                intent.putExtra("photo", wdPhoto);
                intent.putExtra("jumptoeditpage", true);
                host.startActivityForResult(intent, 1006);
                host.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
            }

			@Override
			public void photoUnselected(final Photo photo) {
			}

            @Override
            public void pickerCancelled() {
            }

			@Override
			public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
				return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
			}

            @Override
            public void pickerDismissed() {
            }

            @Override
            public ArrayList<String> getPreviewList() {
                // Builds a de-duplicated list of identifiers from a copy of the page's photo
                // items. Cloud-sourced items use their photo id, or their uri when the id is
                // empty; all other items use their uri. For example, two local items sharing one
                // uri plus a Dropbox item with id "a" give a two-entry list.
                List<CartItem> cartItems = page.copy().getAllPhotoItems();
                ArrayList<String> previewList = new ArrayList<>();
                for (int i = 0; i < cartItems.size(); i++) {
                    CartItem item = cartItems.get(i);
                    boolean cloudFlag = false;
                    Source source = item.getSource();
                    if (source != null &&
                            (source == Source.OneDrive ||
                                    source == Source.Dropbox ||
                                    source == Source.DropboxListAll ||
                                    source == Source.GoogleDrive ||
                                    source == Source.Amazon ||
                                    source == Source.FreePrints)) {
                        cloudFlag = true;
                    }
                    if (cloudFlag) {
                        String photoId = item.getPhotoId();
                        if (TextUtils.isEmpty(photoId)) {
                            if (!previewList.contains(item.getUri())) {
                                previewList.add(item.getUri());
                            }
                        } else {
                            if (!previewList.contains(photoId)) {
                                previewList.add(photoId);
                            }
                        }
                    } else {
                        if (!previewList.contains(item.getUri())) {
                            previewList.add(item.getUri());
                        }
                    }
                }
                return previewList;
            }
        });
    }

	/**
	 * Ignored unless the fragment exists and is attached, so an update that arrives too early or
	 * too late does nothing.
	 */
	public void doUpdateAfterEnlargeShrink(int pageIndex) {
		if (fragment != null && fragment.isAdded()) {
			fragment.doUpdateAfterEnlargeShrink(null, pageIndex);
		}
	}

    private final BroadcastReceiver enlargeShrinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing page_index extra reads as -1 and is dropped, as is any other negative
            // index.
            int pageIndex = intent.getIntExtra("page_index", -1);
            if (pageIndex >= 0) {
                doUpdateAfterEnlargeShrink(pageIndex);
            }
        }
    };
}
