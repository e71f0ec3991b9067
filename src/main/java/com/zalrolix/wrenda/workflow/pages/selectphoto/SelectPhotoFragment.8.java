/*
 * Shows one photo source's albums and photos in a grid and answers selection questions about them,
 * relying on the parent page (parentActivity) for providers, per-source adapters and the
 * selected-photo state. finishGotAlbum is the gallery callback: it toggles select-all, may jump
 * straight into a remembered album in recent mode, restores the scroll position and refreshes the
 * adapter on the UI thread. The selection queries all walk the source's adapter, where album items
 * come first and photo i sits at getAlbumCount() + i. Both GotoFullScreenPreview overloads collect
 * the photo URLs, register this fragment with FullScreenPhotoBrowserActivity and start that
 * activity with a bundle describing the selection mode and position.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BorderImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.MyImageView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class SelectPhotoFragment extends BaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {

	/* data fields */
	public SelectPhotoMainFragment parentActivity;
	/**
	 * Set only when this fragment is hosted under the Dropbox container; finishGotAlbum uses it to
	 * flag which Dropbox sub view has finished loading.
	 */
	public DropBoxSelectPhotoFragment mDropboxParentFragment;
	
	/**
	 * Once true, finishGotAlbum stops right after transmitToOtherSource and does no UI work.
	 */
	protected boolean released = false;
	/**
	 * Adapter position chosen by GotoFullScreenPreview(int), stored before that position is
	 * remapped for the bundle.
	 */
	protected int _longClickPos = 0;
	/**
	 * Together with mLatestSource, names an album to reopen directly in recent mode;
	 * finishGotAlbum clears it once used, so the jump happens once.
	 */
	protected Album mLatestAlbum;
	protected Album currentAlbum;
	protected Source source;
	protected CusGridLayoutManager mLayoutManager;
    protected GridLayoutCustomRecyclerView mRecyclerView;
    protected Source mLatestSource;
	/**
	 * Replaced by _getPhotoUrls() on each preview request; an empty list cancels the preview.
	 */
	protected ArrayList<String> fullScreenUrls = new ArrayList<>();
	/**
	 * When set, the selection scans stop early and keep their starting value, so the all-selected
	 * checks then report true.
	 */
	protected boolean _stopSelectAll;
	public ViewState state;
	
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
		// Select-all lives on the parent page; this only forwards the flag.
		parentActivity.setenableSelectAll(enable);
	}
	
	/**
	 * Called when an album has finished loading
	 */
	@Override
	public boolean finishGotAlbum(final Album aAlbum) {
		// Without providers nothing can be looked up, so the callback still forwards via
		// transmitToOtherSource and then returns false.
		if(released || parentActivity.providers == null) {
			 transmitToOtherSource();
			return false;
		}
        // Reacts only when the delivered album has the same id as currentAlbum (case-insensitive):
        // select-all is enabled and the bottom bar refreshed if it has photos, disabled if not.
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
        
        // DropboxListAll has no provider of its own and shares the Dropbox one; the same mapping
        // is repeated for the getLastPosition lookup below.
        Source providerSource = source;
        if (source == Source.DropboxListAll)
        	providerSource = Source.Dropbox;
        
        // The root album's id is the reference for the parent-id checks that decide whether the
        // remembered album is a top-level folder.
        Album rootAlbum = parentActivity.providers.get(providerSource).getRootAlbum();
        
        if (parentActivity.isRecentMode() && source != Source.DropboxListAll) {  
        	boolean isLocalOrRecent = source == Source.Local || source == Source.Facebook 
        			 || source == Source.Flickr || source == Source.FreePrints 
        			 || source == Source.RecentPhotos || source == Source.Picasa 
        			 || source == Source.Dropbox || source == Source.DropboxListAll 
        			 || Source.SnapFish == source || Source.OneDrive == source
        			 || Source.GoogleDrive == source;
        	
        	//for actual finishing load album if  need to jump to album
        	if (source != Source.Local && isLocalOrRecent && mLatestSource == source && mLatestAlbum != null && (aAlbum == null || (source == Source.SnapFish && aAlbum != null && aAlbum.id.equalsIgnoreCase("root")))) {
        		// The rule depends on the source. For Dropbox types, the remembered album must sit
        		// directly under the root. For the list-style sources, the callback must carry no
        		// album. For SnapFish, the delivered album must be "root" and the remembered one
        		// must not be. For OneDrive and Google Drive, the parent must be the root.
        		// Example: parentID "A1" and root id "a1" match, because the comparison ignores
        		// case.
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
            			
        		// Opens the remembered album, clears it so it is not reopened, rebuilds the grid
        		// and returns early, skipping scroll restore and the adapter refresh.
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
        	// Takes the scroll position saved in the parent's selected-album cache for the entry
        	// with the same source and id; the first match wins.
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
        
        // The provider reports -1 when it has no stored position for this album.
        int lastPosition = parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).getLastPosition(currentAlbum, source);
                
		// The provider position wins; the album's own latestPosition is used only when it is
		// neither -1 nor 0. Example: -1 and 12 scrolls to 12, while -1 and 0 falls to the else
		// branch, which scrolls to the top only when isFP() is false.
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
			// Called even when currentAlbum is null, so the parent receives null in that case.
			parentActivity.setLatestPosition(currentAlbum);
		}
		// With no current album there is nothing to show, so transmitToOtherSource and the refresh
		// are skipped.
		if (currentAlbum == null) {
			return false;
		}
		
		// To display all photos to UI
		transmitToOtherSource();
		// The adapter refresh is posted to the UI thread because RecyclerView adapters must be
		// changed there; any exception, such as a missing adapter for this source, is printed and
		// ignored.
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
			if (mDropboxParentFragment != null && aAlbum != null) {
				mDropboxParentFragment.subView2Initialized = true;
			}
		} else if (source == Source.DropboxListAll) {
			if (mDropboxParentFragment != null && aAlbum != null) {
				mDropboxParentFragment.subViewInitialized = true;
			}
		}
        // Every path returns false.
        return false;
	}
	
	/**
	 * Return All selected items count
	 * @return count
	 */
	protected int getAllSelectedCount() {
		// Counts selections across all albums by using the parent's photo data source, not just
		// the visible grid.
		return parentActivity.getPhotoDataSource().size();
	}
	
	/**
	 * Return Selected items count
	 * @return count
	 */
	protected int getCurAlbumSelectedCount() {
		int count = 0;
		// For the listed cloud sources the scan runs whatever the view state; otherwise it runs
		// only in PhotoList. Date tiles are skipped. Example: with 3 albums and 5 photos,
		// positions 3 to 7 are checked.
		if(state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll || 
				source == Source.OneDrive || source == Source.GoogleDrive || source == Source.Amazon) {
			int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount; i++) {
    			if(parentActivity == null || parentActivity.mixRecycleAdapters == null) {
    				break;
    			}
    			// if this photo is selected
    			Photo aPhoto =  parentActivity.mixRecycleAdapters.get(source).getItem(parentActivity.mixRecycleAdapters.get(source).getAlbumCount() + i);
    			if(aPhoto != null && !aPhoto.isDateTile && parentActivity.isSelectedPhoto(aPhoto) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
    				count++;
    			}
            }
		}
        return count;
	}
	
	/**
	 * Returns true unless some photo whose dateTitle matches (ignoring case) is unselected; photos
	 * with an empty title never count against it.
	 */
	@Override
	public boolean isSameTitleAllSelected(String dateTitle){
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
		// Once the current photo book holds pageMaxNum items, this reports all selected in every
		// product mode, unlike IsCurAlbumAllSelected.
		int maxSize = DeveloperPreferences.pageMaxNum();
		return PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems().size() >= maxSize || isAllSelected;
	}
	
	/**
	 * Get latest selected photo position
	 * @return latest selected photo position
	 */
	public int getLatestSelectedPhotoPosition(){
		// The result is an index among the photos, not an adapter position. It picks the selected
		// photo whose cart item has the newest createdTime, keeps the earlier index on ties, and
		// stays 0 when nothing matches or isFP() is true.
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
		// Starts true, so an album with no photos, or a scan the flag stopped, counts as fully
		// selected.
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
		
		// The cap on book size applies only outside FP mode; in FP mode only the scan result
		// counts.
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
		// Scans only in PhotoList state, and stops at the first item that is local or whose class
		// name ends with "Photo".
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
	 * Unlike the other scans, this one does not skip date tiles, so the parent's isSelectedPhoto
	 * decides for them as well.
	 */
	public boolean IsCurAlbumExistSelectedPhoto(){
		boolean isExist = false;
		if(state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll || 
				source == Source.OneDrive || source == Source.GoogleDrive || source == Source.Amazon) {
			int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
	        for (int i = 0; i < photoCount; i++) {
	        	if(_stopSelectAll) {
	        		break;
				}
				if(parentActivity == null || parentActivity.mixRecycleAdapters == null) {
					break;
				}
	        	// if this photo is selected
				Photo aPhoto =  parentActivity.mixRecycleAdapters.get(source).getItem(parentActivity.mixRecycleAdapters.get(source).getAlbumCount() + i);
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
		// Returns false on every path, including after the activity starts, so callers cannot use
		// the result to detect a launch.
		try {
	        // Album lists have no preview.
	        if(state == ViewState.AlbumList) {
	        	return false;
	        }
			
			// get image urls
			fullScreenUrls = _getPhotoUrls();
			if (fullScreenUrls == null || fullScreenUrls.size() <= 0) {
				return false;
			}
								
			Intent i = new Intent(parentActivity.getActivity(), FullScreenPhotoBrowserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFromHalfScreenSelectPhoto", parentActivity.isHalfScreenSelectMode());
			bundle.putBoolean("isFromSingleModeSelectPhoto", parentActivity.isSingleSelectMode());
			// Opens on the most recently added selected photo, as found by
			// getLatestSelectedPhotoPosition.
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
		try {		
			// For -1, starts at the first fully visible item. If that item came from Dropbox,
			// Google Drive, Amazon or OneDrive, it moves forward while the item's class name ends
			// with "Album". Example: if items 2 and 3 are albums and 4 is a photo, it starts at 4.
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
			// Uses the same launch and slide-in transition as the no-argument overload; any
			// failure is printed and reported as false.
			parentActivity.getActivity().startActivity(i);
			parentActivity.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        }
        
        return false;
	}

}
