/*
 * Shows a grid of photos from a gallery provider held by the hosting ReviewPhotoActivity, fills it
 * as the provider calls back, and opens a full-screen browser when a photo is tapped. onCreateView
 * restores the source, view state and album from a saved bundle when they are unset, and sizes
 * square cells from the display width. It then either starts listing photos, if the provider has
 * logged in, or calls login and waits for loginSuccess, which switches to the album list. The
 * provider's callbacks add items to the activity's adapters and toggle the empty view and progress
 * bar, and the album, cover, photo, thumb and login callbacks return early after release().
 * viewState decides which adapter setupGridSource attaches and whether taps open the preview.
 */
package com.alnoro.freeprints.workflow.pages.reviewphoto;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.SelfServiceOrderHelper;
import com.zalrolix.wrenda.tools.SelfServiceOrderHelper.ErrorCallback;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.selectphoto.FullScreenPhotoBrowserActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.ViewState;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.FakeAlbum;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridView.TwoWayAdapterView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridView.TwoWayGridView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class ReviewPhotoFragment extends BaseFragment implements ErrorCallback,IGalleryReceiver
{
	/**
	 * Set by newInstance, or taken from getActivity() in onCreateView when null, and cleared by
	 * release(); it supplies galleryProvider, albumAdapter and photoAdapter to every grid
	 * operation.
	 */
	public ReviewPhotoActivity											activity;
	
	private static int													landscapeColumns	= 8;
	/**
	 * Static, so one value is shared by all instances; onCreateView resets it to 4 and the layout
	 * listener switches it between 4 and landscapeColumns.
	 */
	private static int													columnCount			= 4;	
	private Source														source;
	private FakeAlbum													album;
	
	private TwoWayGridView												gridView;
	
	private ProgressBar													progressBar;
	private ViewState													viewState;
	private RelativeLayout												emptyView;
	/**
	 * Set only by release(); the provider callbacks check it so that late results do not touch the
	 * cleared activity and grid.
	 */
	private boolean														released			= false;
	private Bundle														savedState			= null;
	/**
	 * Adapter position of the last tapped photo; onResume scrolls back to it after the full-screen
	 * browser returns.
	 */
	private int 														scrollPosition=0;

	/**
	 * Fields are assigned directly rather than through fragment arguments, so after a system
	 * recreation they come back only through the bundle written in onSaveInstanceState. The album
	 * is a FakeAlbum that carries only an id and an order id.
	 */
	public static ReviewPhotoFragment newInstance( ReviewPhotoActivity activity, Source source, String albumId, String orderId) {
		ReviewPhotoFragment fragment = new ReviewPhotoFragment();

		fragment.activity = activity;
		fragment.source = source;
		fragment.viewState = ViewState.Unknown;

		FakeAlbum album = new FakeAlbum();
		album.id = albumId;
		album.orderId = orderId;
		fragment.album = album;
		
		return fragment;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Enums are stored by ordinal and read back with values()[index], so reordering the Source
		// or ViewState constants changes what a saved bundle restores to.
		outState.putInt("source", source.ordinal());
		outState.putInt("state", viewState.ordinal());
		if(album != null) {
			outState.putSerializable("album", album);
		}
		super.onSaveInstanceState(outState);

	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		savedState = savedInstanceState;
		View view = inflater.inflate(R.layout.fragment_review_photo, container, false);
		// Only API level 18 switches the view to a software layer; a failure is logged and
		// inflation continues.
		if(Build.VERSION.SDK_INT == 18) {
		   //turn off hardware acceleration
		   try 
		   {
			   view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		   } 
		   catch (Exception e)
		   {
			   AppLogger.error(ReviewPhotoFragment.class.getSimpleName(), "turn off hardware acceleration failed!"); 
		   }
		}
	
		try
		{
			if (activity == null)
				activity = (ReviewPhotoActivity) getActivity();
			
			// Each value is restored only when still null, so values set by newInstance win over
			// the bundle; after a recreation through the no-argument constructor all three are
			// null and come from the bundle.
			if (savedState != null)
			{
				// restore member variables from savedInstanceState bundle...
				// each member variable is only restored if it is not already set
				if (source == null)
				{
					int sourceIndex = savedState.getInt("source");
					source = Source.values()[sourceIndex];
				}
				if (viewState == null)
				{
					int stateIndex = savedState.getInt("state");
					viewState = ViewState.values()[stateIndex];
				}
				if (album == null)
				{
					Serializable savedAlbum = savedState.getSerializable("album");
					if (null != savedAlbum)
					{
						album = (FakeAlbum) savedAlbum;
					}
				}
			}
	
			
			// Starts from the portrait count; the layout listener below moves to landscapeColumns
			// once the display is wider than it is tall.
			columnCount = 4;
			gridView = (TwoWayGridView) view.findViewById(R.id.grid);
			gridView.setNumColumns(columnCount);
			gridView.setNumRows(TwoWayGridView.AUTO_FIT);
			gridView.setScrollDirectionPortrait(TwoWayGridView.SCROLL_VERTICAL);
			gridView.setScrollDirectionLandscape(TwoWayGridView.SCROLL_HORIZONTAL);
			gridView.setHorizontalSpacing(WrendaCommonUtils.dipToPixels(2));
			gridView.setVerticalSpacing(WrendaCommonUtils.dipToPixels(2));
			
			view.findViewById(R.id.web).setVisibility(View.GONE);
			
			progressBar = (ProgressBar) view.findViewById(R.id.progressIndicator);
	
			DisplayMetrics display = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
			// Splits the screen width into equal square cells after the gaps between columns; for
			// example, a 1080 px width with 6 px spacing gives (1080 - 3*6) / 4 = 265 px, with
			// integer division dropping the remainder.
			int w = (display.widthPixels - (columnCount - 1) * WrendaCommonUtils.dipToPixels(2)) / columnCount;
			
			gridView.setColumnWidth(w);
			gridView.setRowHeight(w);
	
			// Runs on every global layout, so a rotation recomputes the column count and cell size
			// and passes the new size to the activity through setPhotoSourceSize.
			gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// gridView is null after release(), which stops the listener from resizing a
					// released grid.
					if (gridView == null)
						return;
					
					DisplayMetrics display = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
					int widthSize = 0;
					if(display.widthPixels > display.heightPixels ){
						//Landscape
						widthSize = display.widthPixels;
						columnCount = landscapeColumns;
					}
					else{
						widthSize = display.widthPixels;
						columnCount = 4;
					}
					
					// Same formula as the initial size; for example, a 1920 px landscape width
					// with 6 px spacing gives (1920 - 7*6) / 8 = 234 px.
					int width = (widthSize - (columnCount - 1) * WrendaCommonUtils.dipToPixels(2)) / columnCount;
					
					gridView.setColumnWidth(width);
					gridView.setRowHeight(width);
	

					((ReviewPhotoActivity) getActivity()).setPhotoSourceSize(width,width);
				}
			});
	
			gridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
					
					GotoFullScreenPreview(position);
				}
	
				
			});
	
			emptyView = (RelativeLayout)view.findViewById(R.id.emptyPhotoView);
			
			FreePrintsGalleryProvider p = activity.galleryProvider;
			
            // Are we (at least partially) logged in to the source?
			if (p.didLogin())
			{
				showProgress(RegionHelper.getString(R.string.TXT_FETCHING),RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
				
				changeViewStateTo( ViewState.PhotoList );
				setupGridSource();
			}
			else
			{
				// Need to login first.
				showProgress();
	            p.login();
			}
		}
		catch(Exception e)
		{
			
		}
		
		
		return view;
	}
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
		
	public void release()
	{
		activity = null;
		gridView = null;
		released = true;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		try
		{
			// Scrolls only once per return from the full-screen browser, because the static flag
			// is cleared before scrolling; the target is the tapped position plus the offset kept
			// in FullScreenPhotoBrowserActivity._offsetpos.
			if(activity.photoAdapter != null)
			{
				if(FullScreenPhotoBrowserActivity.isFullScreenBack)
				{
					FullScreenPhotoBrowserActivity.isFullScreenBack = false;
					
					gridView.smoothScrollToPosition((scrollPosition+FullScreenPhotoBrowserActivity._offsetpos));
				}
			}
		}
		catch(Exception e)
		{
			PhotobookLogger.sendExceptionToGA(e);
		}
	}
	
	public void showProgress()
	{
		if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void showProgress(String title, String message)
	{
		if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * INVISIBLE keeps the bar's space in the layout, so the grid does not shift when it hides.
	 */
	public void hideProgress()
	{
		if (progressBar != null)
		{
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	public void changeViewStateTo( ViewState v )
	{
		try
		{
			viewState = v;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each adapter is cleared before it is attached and enumeration starts, so the provider's
	 * results are appended to an empty list; any other view state leaves the grid unchanged.
	 */
	public void setupGridSource()
	{
		AppLogger.debug("CloudDriveGalleryProvider","setupGridSource--->"+viewState.toString() + ", " + (album != null ? album.id : null));
		switch (viewState)
		{
			
			case AlbumList:
				showProgress();
				try
				{
					activity.albumAdapter.clear();
					gridView.setAdapter(activity.albumAdapter);
					activity.galleryProvider.enumAlbums();
				}
				catch( Exception e)
				{
					PhotobookLogger.sendExceptionToGA(e, "ReviewPhotoFragment->setupGridSource->AlbumList:");
				}
				break;
				
			case PhotoList:
				showProgress();
				try
				{
					activity.photoAdapter.clear();
					gridView.setAdapter(activity.photoAdapter);
					activity.galleryProvider.enumPhotos(album,false);
	
				}
				catch( Exception e )
				{
					e.printStackTrace();
					PhotobookLogger.sendExceptionToGA(e, "ReviewPhotoFragment->setupGridSource->PhotoList:");
				}
				break;
				
			default:
				break;
		}
	}
	

	@Override
	public void relogin() {
		
	}

	@Override
	public void loginSuccess()
	{
		if (released)
			return;
		
		hideProgress();
		showProgress(RegionHelper.getString(R.string.TXT_FETCHING), RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
		// After a login the grid shows the album list, not the photo list chosen in onCreateView
		// for an existing login.
		changeViewStateTo( ViewState.AlbumList );
		setupGridSource();
	}

	@Override
	public void loginFailed()
	{
		if (released)
			return;
		
		// A toast appears only when no network is available; other login failures leave the screen
		// as it is.
		if (DeviceUtils.isNetworkAvailable(getActivity()) == false)
		{
			ToastHelper.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR,
					0).show();
		}
	}

	@Override
	public boolean finishGotAlbum(Album album)
	{
		return false;
	}

	@Override
	public void gotAlbum(Album album)
	{
		if (released)
			return;
		
		// For the Instagram source each non-null album replaces the current one. For other sources
		// an album is added only when no album with an equal id is already in the adapter, found
		// by a linear scan, and a null album just refreshes the list.
		if (Source.Instagram == source)
		{
			if(album != null) 
				this.album = (FakeAlbum)album;
		}
		else
		{
			if(album != null)
			{
				boolean found = false;
				for(int i=0;i<activity.albumAdapter.getCount();i++)
				{
					Album a = activity.albumAdapter.getItem(i);
					if(album.id.equals(a.id))
					{
						found = true;
						break;
					}
				}
				if(!found)
					activity.albumAdapter.add(album);
			}
			else
				activity.albumAdapter.notifyDataSetChanged();
		}
		hideProgress();
	}

	@Override
	public void gotCover(Album album, Bitmap thumb)
	{
		if (released)
			return;
		
		if (thumb != null)
			activity.albumAdapter.notifyDataSetChanged();
		hideProgress();
	}

	@Override
	public void gotPhoto(Album album, Photo photo)
	{
		
		if (released)
			return;
		
		try
		{
			// A null album together with a null photo marks an empty result: the empty view
			// replaces the grid, and for the FreePrints source its text is set to the FreePrints
			// empty-folder message.
			if( album == null && photo == null  )
			{
				if( source == Source.FreePrints )
				{
					TextView emptyTxt = (TextView)emptyView.findViewById(R.id.emptyPhotoViewTxtInfo);
					if( emptyTxt != null )
						emptyTxt.setText( RegionHelper.getString(R.string.TXT_EMPTY_FOLDER_FREEPRINTS) );
				}
				emptyView.setVisibility( View.VISIBLE );
				gridView.setVisibility( View.INVISIBLE );
				hideProgress();
			}
			else
			{
				// Any real result hides a previously shown empty view and shows the grid again.
				if( emptyView != null )
				{
					if( emptyView.getVisibility() == View.VISIBLE)
					{
						emptyView.setVisibility(View.INVISIBLE );
						gridView.setVisibility( View.VISIBLE );
					}
				}
				
				// Only photos of the album this fragment shows are added; a null photo for that
				// album only refreshes the adapter.
				if (album.id == this.album.id)
				{
					if (photo != null)
					{
						activity.photoAdapter.add(photo);
					}
					else
						activity.photoAdapter.notifyDataSetChanged();
				}
			}
		}
		catch( NullPointerException e ) {}
		
		// The progress bar hides on each callback for the current album, so it disappears as soon
		// as the first photo arrives.
		if(album != null && this.album != null)
			if(album.id == this.album.id)
				hideProgress();
	}

	@Override
	public void gotThumb(Album album, Photo photo, Bitmap thumb)
	{
		if (released)
			return;
		
		if (thumb != null)
		{
			activity.photoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void refreshGrid()
	{
		try
		{
			if( emptyView != null )
			{
				if( emptyView.getVisibility() == View.VISIBLE)
				{
					emptyView.setVisibility(View.INVISIBLE );
					gridView.setVisibility( View.VISIBLE );
				}
			}
			activity.photoAdapter.notifyDataSetChanged();
		}
		catch( Exception e) {}
	}

	@Override
	public void processError()
	{
		// Only the Dropbox sources show a warning dialog, whose OK button just dismisses it;
		// errors from other sources are not handled here.
		if(source == Source.Dropbox || source == Source.DropboxListAll)
		{
			hideProgress();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO)
					.setMessage(R.string.TXT_DROP_BOX_ERROR)
					.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			final AlertDialog _alert = builder.create();
			_alert.show();

		}
	}

	//open the full-screen photo browser at the tapped photo
	public boolean GotoFullScreenPreview(int pos)
	{
		try
		{
			// Taps in the album list do nothing here; in other states the tapped position is
			// remembered for onResume.
			if (viewState != ViewState.AlbumList)
			{
				scrollPosition = pos;
				ArrayList<String> urls = getPhotoUrls();
				if( urls != null )
				{
					if (urls.size() <= 0)
						return false;
					// The start index is found by matching low-res paths, so if two photos share a
					// path the browser opens at the first of them.
					int photoPos = indexOfPhoto(activity.photoAdapter.getItem(pos));
	
					Intent fullScreenIntent = new Intent(getActivity(),FullScreenPhotoBrowserActivity.class);
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("ImageUrlList", urls);
					bundle.putInt("CurrentPosition", photoPos);
					bundle.putInt("SelectedItems",1);
					// Passes the URL list, the start index, a selected-items count of 1 and the
					// review flag as extras.
					bundle.putBoolean("isFromReviewPhotos", true);
					fullScreenIntent.putExtras(bundle);
					fullScreenIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					getActivity().startActivity(fullScreenIntent);
					getActivity().overridePendingTransition( R.anim.slide_in_right, R.anim.no_animation );
						
				}
				
			}
	
		}
		catch(Exception e){}
		// Returns false on every path, including after the browser has been started.
		return false;
	}
	
	private ArrayList<String> getPhotoUrls() 
	{
		ArrayList<String> Photos = new ArrayList<String>();
		// Returns an empty list unless the grid shows photos; null adapter entries are skipped and
		// add no URL.
		if (viewState == ViewState.PhotoList)
		{
			int count = activity.photoAdapter.getCount();
			for (int i = 0; i < count; i++) 
			{
				try
				{
					if (activity == null || activity.photoAdapter == null)
						return null;
					
					Photo photo = activity.photoAdapter.getItem(i);
					if(photo != null )
					{
						String url = photo.lowResPath;
						Photos.add(url);
					}
				}
				catch(Exception e)
				{
					PhotobookLogger.sendExceptionToGA(e);
				}
				
				
			}
		}
		return Photos;
	}
	
	/**
	 * Returns the index of the photo in the photo adapter, matched by its low-res path.
	 */
	private int indexOfPhoto(Photo photo)
	{
		// Returns the first index whose low-res path matches case-insensitively, or the item count
		// when none matches; for example, with paths A, B, C, a photo with path c gives 2 and one
		// with path D gives 3.
		int count = activity.photoAdapter.getCount();
		int photoPos = 0;
			
		for (int i = 0; i < count; i++) 
		{
			Photo p = activity.photoAdapter.getItem(i);
			if( p != null )
			{
				if( p.lowResPath.compareToIgnoreCase(photo.lowResPath) == 0 )
					break;
			}
			photoPos++;
		}
			
		return photoPos;
			
	}

	@Override
	public void error(final String tag, final String message)
	{
		
		if (activity == null)
			return;
		// Posts to the main looper so that errorMessage runs on the UI thread whatever thread
		// reported the error.
		Handler mainHandler = new Handler( activity.getMainLooper() );
		mainHandler.post(new Runnable() {
			public void run() {
				SelfServiceOrderHelper.getInstance().errorMessage( activity, tag, message );
		    }} );
	
	}
}
