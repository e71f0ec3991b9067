/*
 * Runs a one-page photo editor. onCreate reads the page, slot name and mode extras, shows a
 * ReplacePhotoFragment preview and attaches an edit menu. The rotate, flip and filter actions
 * change the preview through that helper and turn save on. A photo can be swapped through
 * WDReplacePhotoActivity (request 1005), the menu picker, or a half-screen
 * SelectPhotoMainFragment, and the results are passed back into the helper. While the editor is
 * open, the static SelectPhotoMainFragment updater points at that helper; it is cleared before the
 * activity finishes. hasChanges controls the save icon's dimming and the discard prompt. Saving
 * reports the helper's result page to the static listener and returns it in the result intent.
 */
package com.zalrolix.wrenda.workflow.pages.edit;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageMenuStack;
import com.zalrolix.wrenda.workflow.pages.replacephoto.ReplacePhotoFragment;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskCompat;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both the edit menu's action callbacks and the touch view's change callback, so menu
 * taps and preview gestures both reach setSaveEnabled.
 */
@SuppressLint("NewApi")
public class EditorActivity extends FBYActivity implements WDEditPhotoMenuView.PhotoActionListener, ImageTouchView.ImageChangeListener {
	private static final String TAG = "EditorActivity";
	/**
	 * Display density taken from the window's metrics in onCreate.
	 */
	private float	            density;
    /**
     * Last bitmap delivered by an ImageLoader callback. While it is null, refreshView fetches
     * again from currentItem, which is why photoSelected clears it after a replacement.
     */
    private Bitmap              editedBitmap    = null;
    /**
     * Page unparcelled from the "page" extra; saveAndFinish replaces it with the helper's result
     * page before returning it.
     */
    private WDPage              page;
    private WDPhoto             currentPhoto;
    /**
     * Cart item found by the current photo's item ID. Its source picks the loading path in
     * refreshView, and null makes refreshView log and stop.
     */
    private CartItem            currentItem;
    /**
     * Load target equal to the full display, e.g. a 1080x1920 screen asks ImageLoader for
     * 1080x1920.
     */
    private ImageSize           imageSize;
    private String              slotName;
    /**
     * Mirrors the last setSaveEnabled value; confirmDiscard prompts only when this is true.
     */
    private boolean             hasChanges      = false;
    private Button              saveButton      = null;
    private ImageView           saveImage       = null;
    /**
     * Download task of the current preview load; loadDriveImage cancels the previous one before
     * starting another.
     */
    private DownloadImageTask   loadTask        = null;
    private AlertDialog         dialog;
    private ActionBar           actionBar;
    private TextView            titleView;
    private WDEditPhotoMenuView editMenu		= null;
	private Handler				handler;
	private ProgressDialog  	progressDialog;
	/**
	 * Value of the optional "changelayout" extra, false when absent.
	 */
	private boolean 			changeLayout	= false;
	/**
	 * Most recent album and its source, taken from the start extras, a 1005 result or
	 * loadLatestAlbum, and passed to WDReplacePhotoActivity.
	 */
	private Album latestAlbum;
	private Source				latestSource;
	
	private SelectPhotoMainFragment	selectPhotoFragment;
	private ReplacePhotoFragment			replacePhotoHelper;
	/**
	 * Position reported with onPhotoEdited; stays -1 when the start intent has no
	 * "pageviewPosition".
	 */
	private int					pageViewPosition	= -1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.new_editor_activity);
        
        setmToolbar(R.id.editor_actionbar);
        
        actionBar = getSupportActionBar();
        
        if(actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowCustomEnabled(false); 
            // Clears only the show-title bit and leaves the other options set above.
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
            recoverHomeAsUp();
        
            saveImage = (ImageView) findViewById(R.id.editor_save_image);
            saveButton = (Button) findViewById(R.id.editor_save_button);
            // Save starts dimmed because nothing has been edited yet.
            setSaveEnabled(false);
            if (saveButton != null) { 
            	saveButton.setOnClickListener(new View.OnClickListener() {
            		public void onClick(View view) {
                        saveAndFinish();
            		}
            	});
            }
        
            titleView = (TextView) findViewById(R.id.editor_bar_title);
            titleView.setVisibility(View.GONE);
            titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	onBackPressed();
                }
            });
        }
        
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Turn off hardware acceleration on API 18
            try {
                getWindow().getDecorView().setLayerType(View.LAYER_TYPE_NONE,
                        null);
            } catch (Exception e) {
                AppLogger.error(TAG, "turn off hardware acceleration failed!");
            }
        }

        progressDialog = new ProgressDialog(this);

        handler = new Handler();

        Intent startIntent = getIntent();
        Bundle extras = startIntent.getExtras();
        // The start intent must carry extras; this read and the getBoolean calls below dereference
        // them without a check.
        this.slotName = extras.getString("slotname");

        try {
            // A failed unparcel or cast is swallowed and leaves page null, which skips the layout
            // block below.
            this.page = (WDPage) startIntent.getParcelableExtra("page");
        } catch (Exception e) {

        }

        if (this.page != null) {
            this.page.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());

            // When the "layotmode" key is present and non-empty, its layout is applied and saved
            // before the current photo is read from the page.
            if (extras.containsKey("layotmode")) {
                String strlayoutmode = extras.getString("layotmode");
                if (strlayoutmode != null && !strlayoutmode.isEmpty()) {
                    WDPage.LayoutMode mode = WDPage.LayoutMode.fromString(strlayoutmode);
                    this.page.setLayout(mode);
                    this.page.doSave();
                }
            }
        }

        this.currentPhoto = this.page.getCurrentPhoto();
        // A failed item lookup is only printed and leaves currentItem null.
        try {
            if (this.currentPhoto != null && this.currentPhoto.getItemID() != null) {
                this.currentItem = PhotoBookManager.getInstance().getCurrentPhotoBook().getItemByItemID(this.currentPhoto.getItemID());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        density = metrics.density * 1.0f;
        imageSize = new ImageSize(metrics.widthPixels, metrics.heightPixels);
        
        // The helper is created before the extras are read so that the options below can be set on
        // it.
        this.replacePhotoHelper = new ReplacePhotoFragment();
        if(this.replacePhotoHelper != null) {
        	this.replacePhotoHelper.setCurrentPage(page);
        }
        this.selectPhotoFragment = new SelectPhotoMainFragment();
        this.selectPhotoFragment.setRecentMode(true);
        
        if (startIntent != null) {
        	if (startIntent.getExtras().containsKey("latestAlbum")) {
                latestAlbum = (Album)startIntent.getExtras().get("latestAlbum");
            }
        	
        	if (startIntent.getExtras().containsKey("latestSource")) {
        		latestSource = (Source)startIntent.getExtras().get("latestSource");
            }
        	
        	if (startIntent.getExtras().containsKey("pageviewPosition")) {
        		pageViewPosition = startIntent.getExtras().getInt("pageviewPosition");
            }
        	
        	// singlemode goes to the select fragment, while halfscreenmode goes to the helper's
        	// own setSingleSelectMode; the helper also receives the slot name and this activity as
        	// its update listener.
        	this.replacePhotoHelper.setIsFromEditorActivity(true); 
        	this.selectPhotoFragment.setSingleSelectMode(extras.getBoolean("singlemode", false));
        	this.replacePhotoHelper.setSingleSelectMode(extras.getBoolean("halfscreenmode", false));
    		this.replacePhotoHelper.setPhotoSlot(this.slotName);
    		this.replacePhotoHelper.setpageUpdateListener(this);
        	
        	this.selectPhotoFragment.setTips(startIntent.getStringExtra("tips")); 		
    		
    		// Static hook: selections made in SelectPhotoMainFragment are routed to this helper
    		// until onBackPressed or saveAndFinish sets it back to null.
    		SelectPhotoMainFragment.setInternalSelectPhotoUpdater(this.replacePhotoHelper);
        	
    		if (extras.containsKey("changelayout")) {
                this.changeLayout = extras.getBoolean("changelayout");
            }
        }
        
	   	// The preview fragment is placed before the edit menu is shown over it.
	   	showFragment(R.id.frame_replace_photo_preview, this.replacePhotoHelper);
	   	
	   	showEditMenu(true);
	   	// Go fullscreen when the display is wider than tall
	   	DisplayMetrics metricsWithSoftKeys = new DisplayMetrics();
	   	getWindowManager().getDefaultDisplay().getMetrics(metricsWithSoftKeys);
	   	boolean isNavigationBarAvailable = metricsWithSoftKeys.widthPixels > metricsWithSoftKeys.heightPixels;
	   	// For example, metrics of 1920x1080 set FLAG_FULLSCREEN, while 1080x1920 leave the window
	   	// as it is.
	   	if (isNavigationBarAvailable) {
	   		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	   	}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches this activity from the helper so that its page updates no longer reach it.
		if(this.replacePhotoHelper != null) {
			this.replacePhotoHelper.setpageUpdateListener(null);
		}
	}

	@Override
	protected void release() {
		if(this.replacePhotoHelper != null) {
			this.replacePhotoHelper.setpageUpdateListener(null);
		}
		// Besides detaching the helper, the shared DropboxThumbnailCacher controller is shut down.
		DropboxThumbnailCacher.sharedController().ShutDown();		
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {	
		// Menu item IDs are compared with string resource IDs, so the menu must create its items
		// using those same values as IDs.
		if (item.getItemId() == R.string.strSave) {
			// Save only notifies once a bitmap has been loaded, and it dims the save icon without
			// finishing.
			if (this.editedBitmap != null) {
				notifyEdited();
        		setSaveEnabled(false);
        	}
		} else if (item.getItemId() == R.string.strDelete) {
			// Removes the photo from its parent page, saves the whole book, and returns RESULT_OK
			// at once without a discard prompt.
			this.currentPhoto.getParent().removePhoto(this.currentPhoto);
        	PhotoBookManager.getInstance().getCurrentPhotoBook().save();
        	setResult(RESULT_OK);
        	finish();
		} else if (item.getItemId() == R.string.TXT_MENU_REPLACEPHOTO) {
			// The picker's answer goes into the current photo's slot, not into the helper.
			SelectPhotoPicker.show(this, true, null, new SelectPhotoPicker.SelectPhotoPickerListener() {
                public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(final Photo photo) {
                    // Cover pages answer COVER_CAN_SELECT; every other page type answers
                    // CAN_SELECT.
                    if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                        return SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT;
                    }
                    return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
                }

                // Places the picked photo into the slot, stores its face data, and resets the
                // slot's edit info with the new item's ID and the photo's width and height.
                public void photoSelected(String slotName, Photo photo, Album album, WDFaceResult result) {
                	currentPhoto.setUseFaceInfo(true);
                	final CartItem cartItem = currentPhoto.getParent().getParent().addPhotoForPhotoSlot(currentPhoto, slotName, photo);
                	FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(result, photo);
                	currentPhoto.getParent().initEditInfo(currentPhoto.getSlotName(), currentPhoto, new PhotoEditHelperBase.BitmapObject(cartItem.getItemID(), photo.width, photo.height));
                	// Dropping the old bitmap makes refreshView load the new photo instead of
                	// redrawing the previous one.
                	editedBitmap = null;
                	try {
                		// currentItem is looked up again from the photo's item ID after the add,
                		// so its source and preview describe the new photo.
                		currentItem = currentPhoto.getParent().getParent().getItemByItemID(currentPhoto.getItemID());
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
                	refreshView();
                }

				public void photoUnselected(Photo photo) {
                }

                public void pickerCancelled() {
                }

                public void pickerDismissed() {
                }

                public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
                    return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
                }

                public ArrayList<String> getPreviewList() {
                    // Builds the keys of photos already used in the book. Items from the listed
                    // cloud sources are keyed by photo ID, or by URI when the ID is empty; every
                    // other source is keyed by URI. The contains checks drop duplicates, so two
                    // items with the same ID give one entry.
                    List<CartItem> items = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllUsedPhotoItems();
                    ArrayList<String> previewList = new ArrayList<String>();
                    for (int i = 0; i < items.size(); i++) {
                        CartItem item = items.get(i);
                        Source from = item.getSource();
                        if (from != null && (from == Source.OneDrive || from == Source.Dropbox || from == Source.DropboxListAll || from == Source.GoogleDrive || from == Source.Amazon || from == Source.FreePrints)) {
                            String id = item.getPhotoId();
                            if (TextUtils.isEmpty(id)) {
                                if (!previewList.contains(item.getUri())) {
                                    previewList.add(item.getUri());
                                }
                            } else if (!previewList.contains(id)) {
                                previewList.add(id);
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
		} else if (item.getItemId() == R.string.done_legal) {
			// Reports the page to the listener without checking the bitmap and without leaving the
			// editor.
			notifyEdited();
        } else {
			// Any other item goes to the shared navigation menu handler.
			NavigationUtils.CommangMenuOperation(this, this, 0 , item);
        }
		return true;
    }
	
    @Override
    public void onBackPressed() {
    	// While the select panel is showing, back is handled by the fragment, and the panel closes
    	// only when goBackIfNeeded returns true.
    	if (selectPhotoFragment.isVisible()) {
    		if (true == selectPhotoFragment.goBackIfNeeded()) {
    			this.showSelectPanel(false);
    		}
    	} else {
    		// The static updater is cleared just before leaving so selections are no longer routed
    		// to this activity's helper.
    		
    		if (this.confirmDiscard(new Runnable() {
            	public void run() {
                    SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
                    setResult(RESULT_CANCELED);
                    finish();
                }
            })) {
    		} else {
    			SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
    			setResult(RESULT_CANCELED);
                finish();
            }
    	}
    }
    
    @Override
    public void imageChanged() {
    	// Gestures count as edits only when the page view is not in photo-swap mode, so a swap
    	// alone does not enable save.
    	if ((this.replacePhotoHelper != null) && (this.replacePhotoHelper.getPageView() != null) && (this.replacePhotoHelper.getPageView().isSwapPhoto() == false)) {
			this.setSaveEnabled(true);
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results and results without data return here, so none of the routing below
		// runs, including the default branch of the switch.
		if(resultCode == RESULT_CANCELED) {
			return;
		}
		
		if (data == null) {
			AppLogger.error(TAG, "onActivityResult: data == null");
			return;
		}
		
		// 1005 is the request code used by openReplacePhoto. The photo comes from "photo" and the
		// slot name from "albumName".
		if (requestCode == 1005) {
			Photo lastSelectedPhoto = (Photo)data.getSerializableExtra("photo");
            String lastSelectedSlotname = data.getStringExtra("albumName");
            Album lastSelectedAlbum = null;
            // A returned album becomes the latest album, and its source the latest source, for the
            // next launch.
            if (data.getExtras().containsKey("latestAlbum")) {
            	lastSelectedAlbum = (Album)data.getSerializableExtra("latestAlbum");
            	this.latestAlbum = lastSelectedAlbum;
            	this.latestSource = lastSelectedAlbum.from; 
            }
			
			PhotoSlot photoSlot = (PhotoSlot)data.getSerializableExtra("photoslot");
			// A returned slot image path selects that slot in the helper before the photo is
			// handed over.
			if (this.replacePhotoHelper != null && photoSlot != null) {
    			String photoSlotImagePath = photoSlot.imagePath;
    			if (!TextUtils.isEmpty(photoSlotImagePath)) {
    				this.replacePhotoHelper.setSelectedPhotoSlot(photoSlotImagePath);
    			}
    		}
			if (this.replacePhotoHelper != null) {
        		// The face result is null when the extra is absent, and it is passed on as it is.
        		WDFaceResult faceResult = (WDFaceResult) data
                        .getParcelableExtra("faceResult");
        		this.replacePhotoHelper.internalPhotoSelected(lastSelectedSlotname, lastSelectedPhoto, lastSelectedAlbum, faceResult);
        	}
        } else if (requestCode == 1009) {
            // 1009 results are forwarded unchanged to the helper.
            if (this.replacePhotoHelper != null) {
                this.replacePhotoHelper.onActivityResult(requestCode, resultCode, data);
            }
        }
		
		// The switch runs after the chain above, so 1005 and 1009 also reach the default branch.
		// Codes 101 and 3 go to the select fragment. Every other code is offered to the Facebook
		// provider's callback manager, and any exception there, such as no provider being
		// registered, is only logged.
		switch (requestCode) {
			case 101:
	        case 3:
	        	this.selectPhotoFragment.onActivityResult(requestCode, resultCode, data);
	        	break;
	        default:
	        	try {
			        FacebookGalleryProvider facebookGalleryProvider = (FacebookGalleryProvider)this.selectPhotoFragment.getProviders().get(Source.Facebook);
			        facebookGalleryProvider.callbackManager.onActivityResult(requestCode, resultCode, data);
		    	} catch (Exception ex) {
		    		PhotobookLogger.error(ex.toString());
		    	}
		}
	}

	public void showEditMenu(boolean show) {
		// The menu view is created once and reused for every show and dismiss.
		if(this.editMenu == null) {
			this.editMenu = WDEditPhotoMenuView.createInstance(this, this);
		}
		if (show) {
			final PageMenuStack.MenuEntry me = new PageMenuStack.MenuEntry();
			me.setType(1);
			me.setMenuView(this.editMenu);
			this.editMenu.show(this,true);
		} else {
			this.editMenu.dissMiss(true);
		}
	}

	@Override
	public void onRotatePhoto() {
		this.replacePhotoHelper.rotateRCCW90();
		setSaveEnabled(true);
	}

	@Override
	public void onReplacePhoto() {
		this.openReplacePhoto();
	}
	
	@Override
	public void onFlipHorizontal() {
		this.replacePhotoHelper.FlipBitmapHorizontal();
		setSaveEnabled(true);
	}
	
	@Override
	public void onFlipVerical() {
		this.replacePhotoHelper.FlipVertical();
		setSaveEnabled(true);
	}

	@Override
	public void onFilterEffectPhoto() {
		this.replacePhotoHelper.filterEffectBitmap();
		setSaveEnabled(true);		
	}
	
	private void loadLatestAlbum() {
		// The source is kept even when the album is dropped for having no ID; an album with a null
		// ID leaves latestAlbum null but latestSource set.
		this.latestAlbum = BaseGalleryProvider.getLatestAlbum();
		if (this.latestAlbum != null) {
			this.latestSource = this.latestAlbum.from;
			if (this.latestAlbum.id == null) {
				this.latestAlbum = null;
			}
		}
	}
	
	private void openReplacePhoto() {
		// The latest album is refreshed before launching, so the picker opens where the user last
		// browsed.
		loadLatestAlbum();
		
		Intent intent = new Intent(this, WDReplacePhotoActivity.class);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("singlemode", true);
        intent.putExtra("halfscreenmode", true);
        intent.putExtra("selectedphotoname", getSelectedPhotoName());
        // Passes the helper's current result page rather than the original one, so the picker sees
        // the edits made so far.
        intent.putExtra("page", this.replacePhotoHelper.getResultPage());
        intent.putExtra("layoutmode", this.replacePhotoHelper.getResultPage().getLayout().getValue());
        intent.putExtra("latestAlbum", this.latestAlbum);
        intent.putExtra("latestSource", latestSource);
        // The result returns through onActivityResult under 1005.
        startActivityForResult(intent, 1005);
		overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
	}
	
	private ImageTouchView getTouchView() {
		return this.replacePhotoHelper.getImageTouchView();
	}
	
	private String getSelectedPhotoName() {
    	// Reads the touch view's tag as the photo name; it stays null when the helper has no touch
    	// view yet.
    	String photoname = null;
    	ImageTouchView touchview = this.getTouchView();
    	if(touchview != null) {
    		photoname = (String) touchview.getTag();
    	} 
    	return photoname;
    }
	
	/**
	 * Shows the string in the toolbar's text view with the given id.
	 */
	private void setTitle(int titleViewId, int stringId) {
		TextView titleTextView = (TextView) findViewById(titleViewId);
		if (titleTextView != null) {
			titleTextView.setText(stringId);
		}
	}

	/**
	 * Opening the panel hides save and the edit menu and sets the replace title. Closing it
	 * restores both and the crop and orientation title, and turns Up off again.
	 */
	private void showSelectPanel(boolean show) {
		if (show) {
			this.showFragment(R.id.frame_replace_photo_select, this.selectPhotoFragment);
			this.setTitle(R.id.editor_bar_center_title, R.string.TXT_MENU_REPLACEPHOTO);
			
			this.saveButton.setVisibility(View.GONE);
			
			if (this.selectPhotoFragment != null) {
				this.selectPhotoFragment.setHalfScreenSelectMode(true); 
    		}
			this.showEditMenu(false);
			if (this.actionBar != null) {
				this.actionBar.setDisplayHomeAsUpEnabled(true);
				this.actionBar.setDisplayShowHomeEnabled(false);
			}
		} else {
			if (this.selectPhotoFragment != null) {
				this.hideFragment(R.id.frame_replace_photo_select, this.selectPhotoFragment);
    		}
			this.setTitle(R.id.editor_bar_center_title, R.string.TITLE_CORP_ORIENTATION);
			
			this.saveButton.setVisibility(View.VISIBLE);
			
			this.showEditMenu(true);
			if (this.actionBar != null) {
				this.actionBar.setDisplayHomeAsUpEnabled(false);
				this.actionBar.setDisplayShowHomeEnabled(false);
			}
		}
	}
	
	private void hideFragment(int layoutId, Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Hiding is requested only for an added fragment; an empty transaction is still committed.
		if(fragment.isAdded()) {
			transaction.hide(fragment);
		}
	    try {
	    	// commit throws IllegalStateException after the state has been saved; the exception is
	    	// printed and the transaction is dropped.
	    	transaction.commit();
	    } catch (IllegalStateException exception) {
	    	exception.printStackTrace();
	    }
	}
	
	private void showFragment(int layoutId, Fragment fragment) {
		if(fragment == null) {
			return;
		}
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// On the first show the fragment is put into the container with replace; later shows
		// reveal the same instance with its state intact.
		if(fragment.isAdded()) {
			transaction.show(fragment);
		} else {
			transaction.replace(layoutId, fragment);
		}
	    try {
	    	transaction.commit();
	    } catch (IllegalStateException exception) {
	    	exception.printStackTrace();
	    }
	}
	
    private void loadEditedBitmap(
    		String uri, 
    		ImageLoader imageLoader, 
    		boolean isFromLocal
    ) {
    	DisplayImageOptions options;
    	DisplayImageOptions localOptions;
		
		// Before Honeycomb, images are decoded unscaled as RGB_565 at 2 bytes per pixel. Later
		// versions subsample by an integer factor and use ARGB_8888 at 4 bytes per pixel, so a
		// 1000x1000 decode takes about 2 MB versus 4 MB. The two option sets differ only in disk
		// caching.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			options = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.NONE)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
					.build();
			localOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheOnDisk(false)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.NONE)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
					.build();
		} else {
			options = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
					.build();
			localOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheOnDisk(false)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
					.build();
		}

		Uri.parse(uri);
		
		// Local files use localOptions, which skips the disk cache. Every other URI is cached on disk.
		imageLoader.loadImage(uri, this.imageSize, isFromLocal ? localOptions : options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			}

			@Override
			public void onLoadingFailed(String arg0, View arg1,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
				// Only a successful load updates editedBitmap; failures leave the earlier value in
				// place.
				editedBitmap = bitmap;
			}

		});
    }
    
    private void setSaveEnabled(boolean value) {
		try {
			// The flag is set before the view is touched, so confirmDiscard sees the right state
			// even if setting the alpha throws.
			this.hasChanges = value;
			if (this.hasChanges) {
				// Honeycomb and later use the float alpha (0 to 1); older versions use the int
				// overload (0 to 255), where 125 is roughly half opacity.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && this.saveImage != null) {
	    			this.saveImage.setAlpha(1.0f);
	    		} else {
	    			if(this.saveImage != null) {
	    				this.saveImage.setAlpha(255);
	    			}
	    		}
			} else {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && this.saveImage != null) {
	    			this.saveImage.setAlpha(0.5f);
	    		} else {
	    			if(this.saveImage != null) {
	    				this.saveImage.setAlpha(125);
	    			}
	    		}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private String getCacheFilePath(String url) {
    	// Maps a URL to <cache dir>/gdrive/<hash of url>.jpg. The same URL always gives the same
    	// file, which lets loadDriveImage and DownloadImageTask find each other's downloads.
    	String cachePath = String.format("%s/%s", StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive");
    	return cachePath + File.separator + HashUtils.getStringHash(url) + ".jpg";
    }
    
    private void loadDriveImage() {
    	String cacheFile = getCacheFilePath(this.currentItem.getUri());
    	File saveFile = new File(cacheFile);
    	// A cached full image is loaded straight from the file. Otherwise the preview URL is shown
    	// first with EXACTLY scaling, and the full image is then downloaded into the cache.
    	if(saveFile.exists()) {
    		this.loadEditedBitmap(ImageDownloader.Scheme.FILE.wrap(cacheFile), ImageLoader.getInstance(), false);
    	} else {
    		DisplayImageOptions options = new DisplayImageOptions.Builder()
    				.resetViewBeforeLoading(true)
					.imageScaleType(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? ImageScaleType.NONE : ImageScaleType.EXACTLY)
					.bitmapConfig(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Bitmap.Config.RGB_565 :  Bitmap.Config.ARGB_8888)
					.considerExifParams(true)
					.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
					.build();
    		
    		ImageLoader.getInstance().loadImage(this.currentItem.getPreview(), imageSize, options, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1,
                        FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) {
					editedBitmap = loadedImage;
	            	if(loadTask != null) {
	            		// A previous download is cancelled so that only the latest task reloads
	            		// the bitmap when it finishes.
	            		loadTask.cancel(true);
	            	}
	            	loadTask = new DownloadImageTask();
	            	// Download the full image into the local cache
	            	AsyncTaskCompat.execute(loadTask, new String[]{currentItem.getUri()});
				}
    			
    		});
    	}
    }
    
    private void notifyEdited() {
    	// Does nothing when no listener is registered; otherwise it reports the helper's result
    	// page and pageViewPosition.
    	if(listener != null) {
    		listener.onPhotoEdited(this.replacePhotoHelper.getResultPage(), pageViewPosition);
    	}
    }
    
    private boolean confirmDiscard(final Runnable confirm) {
		if (this.hasChanges) {
			// Asks only when there are unsaved changes. "Don't save" runs confirm, and "Save" goes
			// through saveAndFinish.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.strSaveEdit)
					.setNegativeButton(R.string.strDonotSave,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (handler != null) {
										// Posting runs confirm after the click handler returns,
										// rather than inside the dialog callback.
										handler.post(confirm);
									}
								}
							})
					.setPositiveButton(R.string.strSave,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									saveAndFinish();
								}
							});
			dialog = builder.create();
			dialog.show();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Order matters: notify first, clear the changed state, then return the helper's page and its
	 * template UID as the result. The static updater is cleared before finishing so that later
	 * selections no longer reach this helper.
	 */
	private void saveAndFinish() {
		notifyEdited();
		setSaveEnabled(false);
		
		Intent intent = new Intent();
		this.page = this.replacePhotoHelper.getResultPage();
		intent.putExtra("page", page);
		intent.putExtra("templateID",page.getLayoutTemplate().getTemplateUID());
		setResult(RESULT_OK, intent);
		
		SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
		
		finish();
	}	

	@Override
	protected void onResume() {		
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Editor");
    }
	
	private void refreshView() {
		// Older versions invalidate the menu through the support library; newer ones call the
		// framework method.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            supportInvalidateOptionsMenu();
        } else {
            invalidateOptionsMenu();
        }
		// The edit menu shows only while the select panel is hidden.
		showEditMenu(!this.selectPhotoFragment.isVisible());
		
		if(this.editedBitmap != null) {
        	this.updateBitmap(this.editedBitmap, null);
        } else {
        	ImageLoader imageLoader = ImageLoader.getInstance();
        	if (this.currentItem == null) {
        		AppLogger.error(EditorActivity.class.getSimpleName(), "refresh--->item is null!");
        		return;
        	} else {
        		// Google Drive items are loaded through a local cache file
        		if(this.currentItem.getSource() == Source.GoogleDrive) {
        			loadDriveImage();
        		} else {
                	this.loadEditedBitmap(this.currentItem.getPreview(), imageLoader, this.currentItem.getSource() == Source.Local);        			
        		}
        	}
        }
	}
	
	public interface OnPhotoEditedListener {
    	void onPhotoEdited(WDPage page, int positon);
    }
    
    /**
     * Static hook shared by every editor instance; it is set from outside and stays set after this
     * activity finishes.
     */
    public static OnPhotoEditedListener listener = null;
    
    private class DownloadImageTask extends AsyncTask<String, Void, String> {
        // Get image by URL
        protected String doInBackground(String... strings) {        	
            // Only the first argument is used, and a null URI returns null at once.
            String uri = strings[0];

            if(uri != null) {
            	String cachePath = String.format("%s/%s", StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive");

            	// Already cached
            	String cacheFile = getCacheFilePath(uri);			    	
            	File saveFile = new File(cacheFile);

            	if(saveFile.exists()) {
            		return cacheFile;
            	}

            	new File(cachePath).mkdirs();
            	File tempFile = null;

            	// Makes up to three attempts (running is 0, 1 and 2 on the passes that run). Each
            	// attempt downloads into a fresh temp file in the cache directory and renames it
            	// to the hashed name. If the rename fails, the temp path is returned so the
            	// download is still used. A failed pull or an IOException deletes the temp file
            	// and tries again. After three failures the task returns null.
            	int max_retry = 3;
            	int running = 0;

            	while(running ++ < max_retry ) {
            		try {
            			tempFile = File.createTempFile("source", ".jpg", new File(cachePath));

            			if (HttpHelper.pull(uri, tempFile.getAbsolutePath())) {
            				if(!tempFile.renameTo(saveFile)) {
            					return tempFile.getAbsolutePath();
            				} else {
            					return cacheFile;
            				}
            			}
            			tempFile.delete();
            		} catch (IOException e) {
            			e.printStackTrace();
            			if (tempFile != null) {
            				tempFile.delete();
            			}
            		}
            	}            	
            }

            return null;
        }

        // Use downloaded image
        protected void onPostExecute(String result) {
        	// A null result means every attempt failed, and the current bitmap is left unchanged.
        	if (result != null) {
        		// The downloaded file is loaded with the disk-caching options, since isFromLocal
        		// is false here.
        		loadEditedBitmap(ImageDownloader.Scheme.FILE.wrap(result), ImageLoader.getInstance(), false);
        	}
            super.onPostExecute(result);
        }
    }
    
    private void updateBitmap(Bitmap bmp, PhotoEditHelperBase.ImageMeta meta) {
    }
}
