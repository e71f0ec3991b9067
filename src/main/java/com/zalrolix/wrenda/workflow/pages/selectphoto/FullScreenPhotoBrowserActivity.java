/*
 * Shows a list of image URLs full screen in a swipeable pager and lets the user select or deselect
 * the photo on screen through an action-bar item. The URL list and the selection manager sit in
 * static fields, set before launch by setSelectStatusManager or, in review mode, from the intent
 * extras. onCreate reads the mode flags and then builds the pager. Each settled or changed page
 * updates the current index, the title and the menu. The menu item hands select and deselect to
 * the manager and keeps a local count for the title.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.util.ArrayList;

public class FullScreenPhotoBrowserActivity extends FBYActivity {
    private AlbumViewPager.ViewPagerAdapter _pagerAdapter;
    private AlbumViewPager _pagerPreview;
    private DisplayImageOptions options;
    private ImageSize imageTargetSize;
    
    private ImageView _selector;
    
    /**
     * Static, so the list set by setSelectStatusManager before the activity starts is still there
     * in onCreate.
     */
    private static ArrayList<String> _imageUrls = new ArrayList<String>();
    /**
     * _startpos is the page the activity opened on. _offsetpos is how far the last settled page
     * lies from it, negative when the user moved back: start 3 and settle on 1 gives -2.
     */
    public  static int _startpos = 0;
    public  static int _offsetpos = 0;
    private int _currentpos = 0;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private boolean isLocalPhotoPreview = false;
    /**
     * Only the title reads this count; it moves with each select or deselect here and is never
     * reloaded from the manager.
     */
    private int  _currentSelects = 0; // number of selected photo
    private MenuItem _mi;
    private boolean singleMode = false;
    private boolean isLandScape = false;
    private float screenWidth = 0;
    private float screenHeight = 0;
    
    private boolean forceEnableSelectMode = true;
    private boolean isFromHalfScreenSelectPhoto = false;
    private boolean isFromSingleModeSelectPhoto = false;
    private boolean isFromReviewPhotos = false;
    
    /**
     * Cleared in onDestroy, so a later launch needs setSelectStatusManager again or the select
     * item does nothing.
     */
    private static ISelectStatusUpdate _selectMangaer = null;   //keep select maanger
    
    public static boolean isFullScreenBack = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Setup failures are logged and swallowed. If the extras bundle is null, getBoolean throws
    	// before _initUI, so no layout is set.
    	try {
    	    super.onCreate(savedInstanceState);
	        Bundle extras = getIntent().getExtras();
	        isFromHalfScreenSelectPhoto = extras.getBoolean("isFromHalfScreenSelectPhoto", false);
	        isFromSingleModeSelectPhoto = extras.getBoolean("isFromSingleModeSelectPhoto", false);
	        // Defaults to true, so a caller that omits "singlemode" gets an activity that closes
	        // after the first successful selection.
	        singleMode = extras.getBoolean("singlemode", true);
	        forceEnableSelectMode = extras.getBoolean("forceEnableSelectMode", true);
	        isFromReviewPhotos = extras.getBoolean("isFromReviewPhotos", false);
	        
	        //set url for review photos
	        if(isFromReviewPhotos)
	        	_imageUrls = extras.getStringArrayList("ImageUrlList");
	        
	        _currentpos= extras.getInt("CurrentPosition");
	        isLocalPhotoPreview = extras.getBoolean("IsLocalPhotoPreview");
	        // The statics outlive the instance, so each launch resets the baseline and offset for
	        // the new start page.
	        _startpos = _currentpos;
	        _offsetpos = 0;
	        _currentSelects = extras.getInt("SelectedItems");
	        
	        _initUI();
	        
	        isLandScape = DeviceUtils.isScreenLandScape(this);
	        screenWidth = DeviceUtils.getDisplayMetrics(this).widthPixels;
	        screenHeight = DeviceUtils.getDisplayMetrics(this).heightPixels;
    	}catch (Exception e) {
    		PhotobookLogger.error(e.toString());
    	}
    }
    
    @Override
    public void onDestroy() {
       _selectMangaer = null;
       super.onDestroy();
    }
    
    @Override
    protected void release() {
    	
    }

    /**
     * Call before starting the activity. A non-null manager also replaces _imageUrls with its
     * list; null keeps the previous list.
     */
    public static void setSelectStatusManager(ISelectStatusUpdate sm){
        _selectMangaer = sm;
        if(_selectMangaer != null)
        	_imageUrls = _selectMangaer.getImageUrls();
    }
    
    private void _initUI() {
    	
    	setContentView(R.layout.activity_fullscreenbrowser);
    	
    	ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
    		// Show the Up button in the action bar.
    	    actionBar.setDisplayHomeAsUpEnabled(true);
    	}
    	
    	// Images are cached on disk but not in memory, and RGB_565 uses half the bytes per pixel
    	// of ARGB_8888, which keeps full-screen bitmaps cheaper.
    	DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .resetViewBeforeLoading(true)
        .cacheInMemory(false)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer());
    	
    	// Before Honeycomb images are decoded to the exact target size; later versions subsample
    	// by powers of two.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    		builder.imageScaleType(ImageScaleType.EXACTLY);
    	else
    		builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
    	options = builder.build();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        imageTargetSize = new ImageSize(displaymetrics.widthPixels, displaymetrics.widthPixels);
        
    	// init Image ViewPager preview
        _initImagePagerView();
        
        updateTitleText(_currentSelects);
    }
    
    //init image pagareview 
    private void _initImagePagerView() {
		_pagerPreview  =  (AlbumViewPager)  findViewById(R.id.pager);
		if (_pagerPreview != null) {
			// ViewPagerAdapter is an inner class of AlbumViewPager, so it is created through the
			// pager instance.
			_pagerAdapter = _pagerPreview.new ViewPagerAdapter(_imageUrls);
			_pagerAdapter.mIsLocalPhotoPreview = isLocalPhotoPreview;
			_pagerPreview.setAdapter(_pagerAdapter);
			// Opens on the page passed as CurrentPosition.
			_pagerPreview.setCurrentItem(_currentpos);
			_pagerPreview.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// update current position, and the offset when a page settles on it
					if (_currentpos != position || positionOffsetPixels == 0) {
						// Runs only when the page index changes or the scroll settles (offset 0).
						// Mid-swipe frames on the same page are ignored. A position past the end
						// is clamped: with 5 URLs, position 7 becomes 4.
						int allSize = _imageUrls.size();
						_currentpos = (position < allSize) ? position : (allSize - 1);
                        // Update Title Text
                        updateTitleText(_currentSelects);
						// Update select status
	    	            // Update Action Bar / Menu Item selection status
	                    supportInvalidateOptionsMenu();
	    	            // Update Offset to show current viewed position on parents activity
	                    if (positionOffsetPixels == 0) {
	                    	// Counted only on a settled page: start 2, settle on 5 gives 3.
	                    	_offsetpos = _currentpos - _startpos;
	                    }
	                    AppLogger.d("FullScreenPreviewActivity", "onPageScrolled: current position = " + _currentpos);
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageSelected(int position) {
				}
			});
		}
		
		// init selectter
		_selector = (ImageView) findViewById(R.id.selecter);

    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			    super.onConfigurationChanged(newConfig);
			    isLandScape = DeviceUtils.isScreenLandScape(this);
			    screenWidth = DeviceUtils.getDisplayMetrics(this).widthPixels;
			    screenHeight = DeviceUtils.getDisplayMetrics(this).heightPixels;
			    // Rebinds the pages so they are drawn again for the new orientation.
			    if(_pagerAdapter != null)
			    	_pagerAdapter.notifyDataSetChanged();
			    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Review mode adds no select item.
    	if (isFromReviewPhotos){
    		return super.onCreateOptionsMenu(menu);
    	}else{
	        // The item id is the TXT_SELECT string resource id, which onOptionsItemSelected
	        // matches against.
	        _mi = menu.add(1, R.string.TXT_SELECT, 0, R.string.TXT_SELECT);
	        if (_mi != null){
	            _mi .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            
	            if(_selectMangaer != null){
	        	   // With forceEnableSelectMode the state comes from isCurrentPageSelected,
	        	   // otherwise from isItemSelected. Both branches show the same icon and title for
	        	   // a given state.
	        	   if(forceEnableSelectMode){
	                //Set item select status
	                    if(_selectMangaer.isCurrentPageSelected(_imageUrls.get(_currentpos))){
		                    _mi.setIcon(R.drawable.ic_fullscreen_deselect);
		                    _mi.setTitle(getResources().getString(R.string.TXT_DESELECT));
	                    }
	                    else{
	        	            _mi.setIcon(R.drawable.ic_fullscreen_select);
	                        _mi.setTitle(getResources().getString(R.string.TXT_SELECT));
	                    }
	        	   }
	        	   else {
	        		   boolean isSelected = _selectMangaer.isItemSelected(_imageUrls.get(_currentpos));
	        		   if (isSelected) {
	        			   _mi.setIcon(R.drawable.ic_fullscreen_deselect);
	                       _mi.setTitle(getResources().getString(R.string.TXT_DESELECT)); 
	        		   } else {
	        			   	_mi.setIcon(R.drawable.ic_fullscreen_select);
	                        _mi.setTitle(getResources().getString(R.string.TXT_SELECT));
	        		   }
	        		   
	        	   }
	            }
	        }
	        return super.onCreateOptionsMenu(menu);
    	}
    }
    
    
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem bitem) {
        // Handle item selection
        if(bitem.getItemId() == android.R.id.home){
        	// Up behaves like back, so it also sets isFullScreenBack.
        	onBackPressed();
        }
        else if (bitem.getItemId() == R.string.TXT_SELECT) {
        	if(_selectMangaer != null) {
         	    if(forceEnableSelectMode){
	                if(_selectMangaer.isCurrentPageSelected(_imageUrls.get(_currentpos))) {
					   _selectMangaer.deSelectItem(_imageUrls.get(_currentpos));
		               _mi.setIcon(R.drawable.ic_fullscreen_select);
	           	       _mi.setTitle(getResources().getString(R.string.TXT_SELECT));
	           	       // The count floors at zero even if it was never raised here.
	           	       if (_currentSelects > 0)
						_currentSelects--;
	         	    }
	         	    else{
						// ASK_CONFIRM_SELECT shows a dialog. Its positive button runs this handler
						// again with the same item; its negative button closes this screen and
						// tells the manager to finish.
						final SelectPhotoPicker.PhotoWillSelectReturnType type = _selectMangaer.selectItem(  _imageUrls.get(_currentpos), this);
						if( type == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
							SelectPhotoActivity.showConfirmDialog(type, this, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface di, int which){
									onOptionsItemSelected(bitem);
								}
							}, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface di, int which){
									di.dismiss();
									// close now.
									finish();
									_selectMangaer.onFinished();
								}
							});
						}
						// Only a selectable result marks the item and counts it. In singleMode the
						// first one closes this activity and calls onFinished.
						if( type.isSelectable()){
		                   _mi.setIcon(R.drawable.ic_fullscreen_deselect);
	        	           _mi.setTitle(getResources().getString(R.string.TXT_DESELECT));
	        	           _currentSelects++;
	        	           if (singleMode) {
	        	            	finish(); // finish fullscreen activity
	        	            	_selectMangaer.onFinished(); // finsh select photo activity
	        	            }
							}
	                    }
	            }
            	else {
					// Same flow as above, but the selected state comes from isItemSelected.
					if( _selectMangaer.isItemSelected(_imageUrls.get(_currentpos))){
						_selectMangaer.deSelectItem(_imageUrls.get(_currentpos));
						_mi.setIcon(R.drawable.ic_fullscreen_select);
	           	        _mi.setTitle(getResources().getString(R.string.TXT_SELECT));
	           	        if (_currentSelects > 0)
		 		           _currentSelects--;
					}
					else{
						final SelectPhotoPicker.PhotoWillSelectReturnType type = _selectMangaer.selectItem(  _imageUrls.get(_currentpos), this);
						if( type == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT){
							SelectPhotoActivity.showConfirmDialog(type, this, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface di, int which){
									onOptionsItemSelected(bitem);
								}
							}, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface di, int which){
									di.dismiss();
									// close now.
									finish();
									_selectMangaer.onFinished();
								}
							});
						}
						if( type.isSelectable()){
	                       _mi.setIcon(R.drawable.ic_fullscreen_deselect);
	        	           _mi.setTitle(getResources().getString(R.string.TXT_DESELECT));
	        	           _currentSelects++;
	        	           if (singleMode) {
	        	            	finish(); // finish fullscreen activity
	        	            	_selectMangaer.onFinished(); // finsh select photo activity
	        	            }
						}
					 
					}
            	}
	            // Runs only when a manager exists, so the title changes only after a select or
	            // deselect was attempted.
	            updateTitleText(_currentSelects);
	        }
        }
        // Returns true for every item, including ones this method doesn't handle.
        return true;
    }
    	
    @Override
    protected void onResume() {
    	super.onResume();
    	TrackerHelper.sendTaplyticsView(this, "SelectPhoto-FullScreenPhotoBrowser");
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    /**
     * For outside callers: raises the count and redraws the title in one step.
     */
    public void increaseCurrentSelects() {
    	_currentSelects++;
    	updateTitleText(_currentSelects);
    }

    public void updateTitleText(int number) {
        String title = "";
        // Review mode shows position over total: page index 0 of 12 URLs gives 1 and 12 in the
        // TXT_SELECT_SIZE_NUMBER format. The argument only gates this.
        if (isFromReviewPhotos){
            if(number >= 0) {
 	           int i = _currentpos + 1;
               title = String.format(RegionHelper.getString(R.string.TXT_SELECT_SIZE_NUMBER), i, _imageUrls.size());
            }
        } else {
           // Screens opened from half-screen or single-mode selection get a fixed title. Otherwise
           // the title depends on the _currentSelects field, not on the argument: 1 uses the
           // one-photo text, 3 uses SELECTED_NUMBER with 3, 0 uses a product-specific prompt.
           if (isFromHalfScreenSelectPhoto || isFromSingleModeSelectPhoto) {
        	   title = RegionHelper.getString(R.string.TXT_SELECT_PHOTO);
           } else {	
	           if(_currentSelects==1)
	               title = String.format(RegionHelper.getString(R.string.TXT_SELECT_ONEPHOTO_TITLE), _currentSelects);
	           else if (_currentSelects > 1)
	        	   title = String.format(RegionHelper.getString(R.string.SELECTED_NUMBER), _currentSelects);
	           else {
	            if (PAProductManager.getInstance().isFP())
	        	   title = RegionHelper.getString(R.string.TXT_SELECT_PHOTOS);
	            else
	               title = RegionHelper.getString(R.string.TXT_SELECT_PHOTOS_TITLE);
	           }
           }
        }
        setTitle(title);
    }
    
    @Override
    public void onBackPressed() {
    	// Set before the default back handling finishes the activity, so the launching screen can
    	// read it on return.
    	isFullScreenBack = true;
		super.onBackPressed();
	}
}
