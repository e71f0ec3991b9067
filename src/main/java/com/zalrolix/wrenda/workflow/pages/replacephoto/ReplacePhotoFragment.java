/*
 * Shows one photo-book page for editing or for replacing photos, sizing it to the screen and
 * wiring its touch behaviour. After onCreateView inflates the root view, the first orientation
 * change it reports runs refreshLayout, which measures the page through computeLayout or
 * computeLayoutWithToolbar and then builds the WDPageView in createPageView. Photo picks arrive
 * through the InternalSelectPhotoUpdater callbacks and are written into the shared page model
 * before the view is refreshed. A double tap in mode 0 opens the photo editor, and its result
 * comes back through onActivityResult. The layout, page and view fields are shared state that
 * later steps read, so the size fields must be computed before createPageView uses them.
 */
package com.zalrolix.wrenda.workflow.pages.replacephoto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.utilities.networking.SharedUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditEasierActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.changelayout.PageViewProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;

public class ReplacePhotoFragment extends BaseDesignPhotoBookFragment implements	SelectPhotoMainFragment.InternalSelectPhotoUpdater {

	/**
	 * Set by callers and not read anywhere in this class.
	 */
	private boolean singleSelectMode;
	private DeskRootView rootView;
	protected FrameLayout pageContainer;
	private ImageView shadowView;
	protected WDPageView pageView;

	/**
	 * Model of the page being shown. It is replaced when a new page arrives in applyPageResult and
	 * re-read from the view after createPageView and internalPhotoSelected, and callers read it
	 * back through getResultPage.
	 */
	protected WDPage page;
	/**
	 * Slot name passed to enterReplacePhotoMode in modes 1, 2 and 3.
	 */
	private String photoSlot;

	/**
	 * Screen size in pixels, refreshed by each layout pass and read later by updateTipViews.
	 */
	private float screenWidth;
	private float screenHeight;

	private float pageWidth;
	private float pageHeight;
	private float toolbarHeight;
	private float statusBarHeight;
	private float pageTopMargin;
	private boolean landscape;
	/**
	 * Top offset applied to the page container in createPageView; it is derived from
	 * pageTopMargin.
	 */
	private float pageTop;

	/**
	 * Called when the page view reports that its page finished loading.
	 */
	protected PageLoadListener loadListener;

	/**
	 * When true, the page is sized by computeLayoutWithToolbar to about half the screen height
	 * instead of by computeLayout.
	 */
	private boolean halfScreenMode = false;

	public interface PageLoadListener {
		public void pageViewLoadedSucceeded();
	}

	private final static String TAG = "ReplacePhotoFragment";

	protected android.content.Context context;

	/**
	 * Most recent album and source returned with a replaced page; cleared when the result omits
	 * them.
	 */
	protected Source latestSource;
	protected Album latestAlbum;

	/**
	 * Told when the page view marks itself dirty; see PageClickHandler.setDirty.
	 */
	protected ImageTouchView.ImageChangeListener pageUpdateListener = null;

	public void setpageUpdateListener(
			ImageTouchView.ImageChangeListener listener) {
		this.pageUpdateListener = listener;
	}

	public WDPageView getPageView() {
		return pageView;
	}

	private LinearLayout tipContainer;
	private TextView tipText1;
	private TextView tipText2;
	
	
	/**
	 * Chooses how createPageView configures the page: 0 is full photo editing, 1 and 2 replace
	 * photos with touch enabled, and 3 replaces photos with touch disabled. Mode 2 also changes
	 * the margins.
	 */
	private int mode = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root must be a DeskRootView, because it reports size changes that drive the
		// first layout pass.
		rootView = (DeskRootView) inflater.inflate(R.layout.fragment_template_preview, container, false);
		if (rootView == null) {
			return null;
		}

		rootView.setSizeChangedObserver(new SizeChangedHandler());

		// isLandscape and computeLayoutWithToolbar read this context, so neither can run before
		// this assignment.
		context = getActivity();
		pageContainer = (FrameLayout) rootView.findViewById(R.id.layout_container);

		progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
		tipContainer = (LinearLayout) rootView.findViewById(R.id.container_tip_text);
		tipText1 = (TextView) rootView.findViewById(R.id.tip_txt1);
		tipText2 = (TextView) rootView.findViewById(R.id.tip_txt2);

		// Stored inverted, so the first size change the root view reports differs from the real
		// orientation and runs refreshLayout, which builds the page view for the first time.
		landscape = !isLandscape();
		
		return rootView;
	}

	protected void release() {
	}

	public void setSingleSelectMode(boolean singleSelectMode) {
		this.singleSelectMode = singleSelectMode;
	}
	
	/**
	 * Both values are read by the next createPageView, so they must be set before the first layout
	 * pass to take effect.
	 */
	public void setMode(int mode,  PageLoadListener loadListener) {
		this.mode = mode;
		this.loadListener = loadListener;
	}
	
	public void setbHalfScreenMode(boolean halfScreenMode) {
		this.halfScreenMode = halfScreenMode;
	}

	/**
	 * A null argument is ignored, so the previous page stays in place.
	 */
	public void setCurrentPage(WDPage currentPage) {
		if (currentPage != null)
			this.page = currentPage;
	}

	/**
	 * Returns the page as changed by replacements or photo picks, not necessarily the one passed
	 * to setCurrentPage.
	 */
	public WDPage getResultPage() {
		return this.page;
	}
	public void setPhotoSlot(String photoSlot) {
		this.photoSlot = photoSlot;
	}

	/**
	 * Each edit action works on the focused image view and then saves its edit state into the
	 * photo model. Nothing happens when no image view is focused.
	 */
	public void FlipVertical() {
		if(getImageTouchView() != null) {
			getImageTouchView().flipBitmapV();
			saveEditInfo();
		}
	}
	
	public void FlipBitmapHorizontal() {
		if(getImageTouchView() != null) {
			getImageTouchView().flipBitmapH();
			saveEditInfo();
		}
	}

	public void rotateRCCW90() {
		if(getImageTouchView() != null) {
			getImageTouchView().rotateRCCW90();
			saveEditInfo();
		}
	}

	public void filterEffectBitmap() {
		if(getImageTouchView() != null) {
			getImageTouchView().filterEffectBitmap();
			saveEditInfo();
		}
	}

	/**
	 * Only called after getImageTouchView returned a non-null view, which implies pageView is
	 * non-null.
	 */
	private void saveEditInfo() {
		pageView.saveEditInfoToPhoto();
	}
	
	/**
	 * Compares the pixel width and height of the default display, so a square display counts as
	 * portrait.
	 */
	public boolean isLandscape() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		dis.getMetrics(metrics);
		if (metrics.widthPixels > metrics.heightPixels) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Only request 1009, the photo editor opened on double tap, is handled. Cancelled results and
	 * other codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case 1009:
			applyPhotoEditResult(data);
			break;
		}
	}
	/**
	 * Installs a page returned from another screen. With no extras it only refreshes the current
	 * view. Otherwise it attaches the page to the current book, saves the book and rebuilds the
	 * view unless requestCode is 1007.
	 */
	private void applyPageResult(Intent data, int requestCode) {
		if (data == null || data.getExtras() == null) {
			if (pageView != null) {
				pageView.notifyPhotoBookUpdated();
				pageView.refresh();
			}
			return;
		}

		WDPage replacePage = data.getExtras().getParcelable("page");
		if (((Intent) data).getExtras().containsKey("latestAlbum")) {
			latestAlbum = (Album) ((Intent) data).getExtras().get("latestAlbum");
		} else {
			latestAlbum = null;
		}
		if (((Intent) data).getExtras().containsKey("latestSource")) {
			latestSource = (Source) ((Intent) data).getExtras().get("latestSource");
		} else {
			latestSource = null;
		}
		if (replacePage != null && pageView != null) {
			// The returned page is given the current book as its parent, and its photos are
			// re-parented, before it is shown and saved.
			replacePage.setParent((PhotoBook) PhotoBookManager.getInstance().getCurrentPhotoBook());
			replacePage.resetPhotoParent();
			if (((Intent) data).getBooleanExtra("noCaption", false)) {
				replacePage.changeToNoCaptionLayoutMode();
			}

			pageView.setWDPage(replacePage);
			PhotoBookManager.getInstance().getCurrentPhotoBook().save();
			PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageView.getWDPage());

			boolean oldState = pageView.isDrawFocusBorder();
			page = replacePage;
			// Dropping the old view forces createPageView to build a new one. For request 1007 no
			// rebuild happens, so pageView stays null and the refresh at the end is skipped.
			pageView = null;

			if (requestCode != 1007) {
				refreshLayout();
				// Restores the focus-border setting read from the old view onto the rebuilt one.
				pageView.setIsDrawFocusBorder(oldState);
			}
		}
		if(pageView != null) {
			pageView.notifyPhotoBookUpdated();
			pageView.refresh();
		}
	}

	/**
	 * If the editor also replaced the page, that page is installed first with code 1003, so it is
	 * rebuilt. The edit metadata is then applied to the named slot of whichever page is now shown.
	 */
	private void applyPhotoEditResult(Intent data) {
		if (data == null || data.getExtras() == null) {
			return;
		}

		Bundle bundle = data.getExtras();
		boolean replacePageLayout = bundle.getBoolean("has_replacephoto");
		if (replacePageLayout) {
			applyPageResult(data, 1003);
		}
		PhotoEditHelperBase.ImageMeta imageMeta = bundle.getParcelable("photoeditinfo");
		String slotName = bundle.getString("slot_name");
		// A missing edit record or an empty slot name ends the method here, after any page swap
		// has already happened.
		if (imageMeta == null || TextUtils.isEmpty(slotName)) {
			return;
		}

		final WDPhoto wdPhoto = pageView.getWDPage().getPhoto(slotName);
		if (wdPhoto != null) {
			wdPhoto.setImageEdited(true);
			wdPhoto.setEditInfo(imageMeta);
			pageView.refresh();
		}
	}

	@Override
	public SelectPhotoPicker.PhotoWillSelectReturnType internalPhotoWillSelect(String slotKey, Photo photo) {
		if ((this.page != null) && (this.page.getPageType() == PageType.CoverFront || this.page.getPageType() == PageType.CoverRear)) {
			return SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT;
		} else {
			return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
		}
	}


	public ImageTouchView getImageTouchView() {
		if(pageView != null) {
			return pageView.getM_gesture_imageView();
		}
		return null;
	}

	public PhotoSlot getSelectedPhotoSlot() {
		if(pageView != null && pageView.getM_gesture_imageView() != null) {
		return pageView.getM_gesture_imageView().getPhotoSlot();}
		return null;
	}

	/**
	 * Moves focus to the image view for the given slot name. Null or empty names and a missing
	 * view are ignored.
	 */
	public void setSelectedPhotoSlot(String path) {
		if (pageView != null && !TextUtils.isEmpty(path)) {
			ImageTouchView imageView = (ImageTouchView) pageView.getImageViewByPhotoSlotName(path);
			pageView.setM_gesture_imageView(imageView);
		}
	}

	@Override
	public void internalPhotoSelected(String originalPhotoId, Photo photo, Album album,  WDFaceResult faceDetectResult) {
		WDPhoto wdPhoto = new WDPhoto();
		ImageTouchView imageTouchView = getImageTouchView();
		String slotName = null;
		if (imageTouchView != null) {
			slotName = (String) imageTouchView.getTag();
			// This runs before the pageView check below, so the mask helper is removed even when
			// the method returns early.
			imageTouchView.removeMaskHelper();
		}
		if (pageView == null) {
			AppLogger.error(TAG, "internalPhotoSelected: currentpageView = null");
			return;
		}

		page = pageView.getWDPage();
		if(slotName != null && slotName.length() != 0) {
			wdPhoto.setSlotIndex(slotName);
		} else {
			// Falls back to the first unfilled slot by position, for example a three-slot template
			// holding one photo gets slot index 1. When every slot is already filled, no slot
			// index is set.
			if (page.getLayoutTemplate().getSlotCount() > page.getAllPhotos().size()) {
				PhotoSlot photoSlot = (PhotoSlot) page.getLayoutTemplate().getLayoutTemplatePhotoSlots(page.getLayout()).get(page.getAllPhotos().size());
				wdPhoto.setSlotIndex(photoSlot.imagePath);
			}
		}
		
		wdPhoto.setUseFaceInfo(true);
		// The book registers the photo and returns its cart item, whose item ID links the page
		// photo to that item.
		CartItem cartItem = page.getParent().addPhotoForPhotoSlot(wdPhoto, originalPhotoId, photo);
		FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(faceDetectResult, photo);
		
		wdPhoto.setItemID(cartItem.getItemID());

		//删除当前页对应选中照片槽的照片，实际就是做替换的时候，把原来的旧照片先删除
		if(imageTouchView != null && imageTouchView.getPhotoSlot() != null) {
			// The photo already in the focused slot is removed first, so replacing a photo never
			// leaves two photos in one slot.
			page.removePhotoLocal(page.getPhoto(imageTouchView.getPhotoSlot().imagePath));
		}
		//将新照片加入到当前页
		page.addPhotoLocal(wdPhoto);
		page.setCurrentPhoto(wdPhoto);
		//初始化编辑信息
		page.initEditInfo(wdPhoto.getSlotName(), wdPhoto, new PhotoEditHelperBase.BitmapObject(cartItem.getItemID(), photo.width, photo.height));
		
		// Only the size fields are recomputed here; the existing page view is kept and refreshed
		// rather than rebuilt.
		if (halfScreenMode)
			computeLayoutWithToolbar();
		else
			computeLayout();
		pageView.resetPhotoEditInfo(slotName);
		
		LayoutTemplate layoutTemplate = page.getLayoutTemplate();
		// For covers whose layout is overlapping, the thumbnail is loaded first so that caption
		// and raster colours can be chosen from it. The view refreshes once loading completes or
		// fails.
		if ((page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) && layoutTemplate != null && layoutTemplate.isLayoutOverlap()) {
			// Local file thumbnails get display options different from remote ones.
			boolean isLocal = ImageDownloader.Scheme.ofUri(cartItem.getThumbnail()) == ImageDownloader.Scheme.FILE ? true : false;
			ImageLoader.getInstance().loadImage(cartItem.getThumbnail(), PurpleRainApp.getThumbnailDisplayOptions(isLocal), new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
					pageView.refresh();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					WDPageView.getProperCaptionColorForCover(loadedImage, pageView, page);
					WDPageView.getProperRasterColorForCoverPage(loadedImage, pageView, page);
					pageView.refresh();
				}

			});
		} else {
			pageView.refresh();
		}
	}

	/**
	 * Deselecting a photo drops its cart item and cancels its upload.
	 */
	public void internalPhotoUnselected(String slotName, Photo photo) {
		cancelPhotoUpload(photo);
	}

	/**
	 * Recomputes the page size for the current mode and then rebuilds the page view with those
	 * values.
	 */
	private void refreshLayout() {
		if (halfScreenMode)
			this.computeLayoutWithToolbar();
		else
			this.computeLayout();
		this.createPageView();
	}
	/**
	 * Finds the cart item by file path first and then by photo ID. It removes the item from the
	 * book and cancels its upload in the shared controller for self-service books, or in the
	 * regular controller otherwise. If neither lookup finds an item, nothing happens.
	 */
	private void cancelPhotoUpload(Photo photo) {
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		CartItem fileItem = book.getItemByUri(photo.path);
		if (fileItem != null) {
			PhotoBookManager.getInstance().getCurrentPhotoBook().removePhotoItem(fileItem);
			if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
				SharedUploadController.sharedController().cancelTask(fileItem);
			} else {
				UploadController.sharedController().cancelTask(fileItem);
			}
		} else {
			fileItem = book.getItemByPhotoId(photo.id);
			if (fileItem != null) {
				PhotoBookManager.getInstance().getCurrentPhotoBook().removePhotoItem(fileItem);
				if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
					SharedUploadController.sharedController().cancelTask(fileItem);
				} else {
					UploadController.sharedController().cancelTask(fileItem);
				}
			}
		}
	}

	protected ProgressBar progressBar;

	/**
	 * Sizes the page to the full area left after the status bar, toolbar and menu header. In
	 * portrait with a 1080x1920 screen, status bar 60, toolbar 144 and header 120, rh is 1596,
	 * pageWidth is 1080 - 1596*20/438*2 ≈ 934.3, pageTopMargin ≈ 86.9 and pageTop ≈ 80.7.
	 */
	private void computeLayout() {
		toolbarHeight = 0;
		try {
			// If the host is not an FBYActivity or is null, the cast or call throws, the exception
			// is printed, and toolbarHeight stays 0.
			toolbarHeight = ((FBYActivity) getActivity()).getmToolbarHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int headerHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeightDip);
		if (getActivity() == null)
			return;
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = (float) dm.widthPixels;
		screenHeight = (float) dm.heightPixels;

		pageWidth = pageHeight = pageTopMargin = 0;

		// The status bar height is fetched only once and reused by later passes.
		if (statusBarHeight <= 0)
			statusBarHeight = PurpleRainApp.getHeightStatusBar();

		// Landscape is driven by height. With a 1920x1080 screen, toolbar 144 and header 120, rh
		// is 816, pageTopMargin ≈ 46.6 and pageHeight ≈ 722.9, and the width then follows from the
		// aspect ratio.
		if (screenWidth > screenHeight) {
			float rh = screenHeight - toolbarHeight - headerHeight;
			pageTopMargin = 0.057077625f * rh;
			pageHeight = rh - pageTopMargin * 2;
			pageWidth = pageHeight / LayoutConstants.aspectRatio;
			if (mode == 2) {
				pageTopMargin = (rh - pageHeight) / 2;
			}

			pageTop = pageTopMargin - 6.179775f;

		} else { // 竖屏
			float rh = screenHeight - statusBarHeight - toolbarHeight - headerHeight;
			pageWidth = screenWidth - rh * 20.0f / 438 * 2;
			pageHeight = pageWidth * LayoutConstants.aspectRatio;
			if (mode != 2)
				pageTopMargin = 0.054421768f * rh;
			else
				pageTopMargin = 20f;
			pageTop = pageTopMargin - 6.179775f;
		}
	}

	/**
	 * Sizes the page to about half the usable height, leaving room for a toolbar below it. In
	 * portrait with screen height 1920, toolbar 144, status bar 60 and header 120, the margin is
	 * 0.054421768*1596 ≈ 86.9 and pageHeight is 858 - 173.7 ≈ 684.3.
	 */
	private void computeLayoutWithToolbar() {
		int[] attrs = new int[] { android.R.attr.actionBarSize };

		TypedArray ta = context.obtainStyledAttributes(attrs);
		toolbarHeight = 0;
		try {
			toolbarHeight = ((FBYActivity) getActivity()).getmToolbarHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int headerHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeightDip);
		if (getActivity() == null)
			return;
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = (float) dm.widthPixels;
		screenHeight = (float) dm.heightPixels;

		pageWidth = pageHeight = pageTopMargin = 0;

		if (statusBarHeight <= 0)
			statusBarHeight = PurpleRainApp.getHeightStatusBar();

		if (screenWidth > screenHeight) {// 横屏
			// In landscape, the theme's action bar size replaces the activity's toolbar height.
			toolbarHeight = (int) ta.getDimension(0, 0); // index = 0
			float rh = screenHeight - toolbarHeight - headerHeight;
			pageTopMargin = 0.027210884f * rh;
			pageHeight = (screenHeight - toolbarHeight) / 2 - pageTopMargin * 2;
			pageWidth = pageHeight / LayoutConstants.aspectRatio;
			pageTop = pageTopMargin;

		} else { // 竖屏
			float rh = screenHeight - statusBarHeight - toolbarHeight - headerHeight;
			pageTopMargin = 0.054421768f * rh;
			pageHeight = (screenHeight - toolbarHeight - statusBarHeight) / 2 - pageTopMargin * 2;
			pageWidth = pageHeight / LayoutConstants.aspectRatio;
			pageTop = pageTopMargin;

		}
		ta.recycle();
	}

	/**
	 * The shadow and the container are this factor larger than the page, so the shadow shows
	 * around its edges.
	 */
	private final float shadowScale = 1.02996250f;

	float translateX, translateY, scale = 1.0f, rotation;

	/**
	 * Builds a fresh page view at the computed size, puts the shadow and then the page into the
	 * container, and configures touch handling by mode. A null page aborts before anything
	 * changes.
	 */
	private void createPageView() {
		if (page == null)
			return;

		// Create page view and add it to containder
		pageView = (WDPageView) PageViewProvider.instance().getViewByTemplateNoCache(getActivity(), page, (int) pageWidth, (int) pageHeight, new WDPageView.ImageLoadListener() {

			@Override
			public void onPageLoadingComplete(WDPageView pageView) {
				if (loadListener != null)
					loadListener.pageViewLoadedSucceeded();
			}

			@Override
			public void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot) {
			}

			@Override
			public void onImageLoadingComplete(Bitmap loadedImage, WDPageView pageView, PhotoSlot slot) {
			}

			@Override
			public void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot) {
			}

		});
		// The model is re-read from the new view, so later steps use the page object that the view
		// holds.
		page = pageView.getWDPage();

		if (pageContainer.getChildCount() > 0)
			pageContainer.removeAllViews();

		// The shadow is added before the page view, so the FrameLayout draws it underneath the
		// page.
		createShadowView();

		if(fromEditorActivity){
			updateTipViews();
		}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) pageWidth, (int) (pageHeight));
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// The top offset scales with the page width. For example, pageWidth 934 gives a rate of
		// about 1.75 and a topMargin of 10 pixels.
		float rate = pageWidth / 534;

		if (mode != 2) {
			layoutParams.topMargin = (int) (rate * 6f);
		} else {
			layoutParams.topMargin = 10;
		}
		pageView.updateViewInEditPageMode();
		// Any mode other than 0 to 3 leaves the view without a mode setup.
		if (mode == 0) {
			pageView.enterCropOrientationMode();
			pageView.enableTouch(true);
			pageView.enablePhotoEdit(true);
			pageView.enableDoubleTap(true);
			pageView.enableLongTap(true);
			pageView.addGestureListener(true);
		} else if (mode == 1
				|| mode == 2) {
			pageView.enterReplacePhotoMode(photoSlot);
			pageView.enableTouch(true);
			pageView.enablePhotoEdit(false);
			pageView.enableDoubleTap(false);
			pageView.enableLongTap(false);
			pageView.addGestureListener(false);
		}else if(mode == 3){
			pageView.enterReplacePhotoMode(photoSlot);
			pageView.enableTouch(false);
			pageView.enablePhotoEdit(false);
			pageView.enableDoubleTap(false);
			pageView.enableLongTap(false);
			pageView.addGestureListener(false);
		}
		
		pageView.setPhotoBookListener(new PageClickHandler());

		pageContainer.addView(pageView, layoutParams);

		// Set shadow bg parent layout size
		layoutParams = new FrameLayout.LayoutParams((int) (pageWidth * shadowScale), (int) (pageHeight * shadowScale));
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		layoutParams.topMargin = DeviceUtils.mathRound2Int(pageTop);
		pageContainer.setLayoutParams(layoutParams);
	}

	/**
	 * Creates a new shadow image each time it is called. The extra 6 pixels of height extend the
	 * shadow below the page.
	 */
	private void createShadowView() {
		shadowView = new ImageView(getActivity());
		shadowView.setBackgroundResource(R.drawable.page_edit_bg);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (pageWidth * shadowScale), (int) (pageHeight * shadowScale + 6f));
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		if (shadowView.getParent() != null) {
			pageContainer.updateViewLayout(shadowView, layoutParams);
		} else
			pageContainer.addView(shadowView, layoutParams);
	}

	/**
	 * Hides the tips in landscape. In portrait it places them halfway down the space left below
	 * the page; for example, pageHeight 700 with 200 pixels left over gives a topMargin of 800.
	 * Multi-slot pages show both tips, single-slot pages only the second, and a null view leaves
	 * their visibility unchanged.
	 */
	private void updateTipViews(){
		if(screenWidth > screenHeight){
			tipContainer.setVisibility(View.GONE);
		}else{
			tipContainer.setVisibility(View.VISIBLE);
			int headerHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeightDip);
			float tipTopMargin = screenHeight - statusBarHeight - toolbarHeight - headerHeight - pageHeight - pageTopMargin;
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tipContainer.getLayoutParams();
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			params.topMargin = (int) (pageHeight + tipTopMargin / 2);
			tipContainer.setLayoutParams(params);
		}
		if(pageView != null && pageView.isMultiPhotoSlot()){
			tipText1.setVisibility(View.VISIBLE);
			tipText2.setVisibility(View.VISIBLE);
		}else{
			if(pageView != null && !pageView.isMultiPhotoSlot()){
				tipText1.setVisibility(View.GONE);
				tipText2.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Rebuilds the page only when the orientation flips; other size changes are ignored.
	 */
	private class SizeChangedHandler implements DeskRootView.SizeChangedObserver {

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (landscape != isLandscape()) {
				landscape = isLandscape();
				refreshLayout();
			}
		}

	}

	private class PageClickHandler implements PageEventListener {
		@Override
		public void onPageChanged(WDPageView pageView) {

		}

		@Override
		public void setDirty(boolean isDirty) {
			// Only a change to dirty is forwarded. Clean notifications are ignored.
			if (isDirty && pageUpdateListener != null)
				pageUpdateListener.imageChanged();
		}

		@Override
		public void onPageClicked(WDPageView pageView, View imageView, boolean clickOnCaption, boolean clickOnPhotos) {
			// On regular pages and covers, tapping an add slot opens the photo picker.
			// Inside-cover pages show an alert whose OK button only closes it.
			if (pageView.getPageType() == PageType.Page || pageView.getPageType() == PageType.CoverFront || pageView.getPageType() == PageType.CoverRear) {
				if (pageView.isSlotAdd()) {
					pageView.doPopupSelectPhotoPicker(imageView);
				}
			} else if (pageView.getPageType() == PageType.CoverFrontBack || pageView.getPageType() == PageType.CoverRearBack) {
				AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.TXT_TITLE_ALERTINSIDECOVER)
						.setMessage(R.string.DLG_TXT_ALERTINSIDECOVER).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create();
				dialog.show();
			}
		}

		@Override
		public boolean onCaptionClicked(WDPageView pageView, View imageView) {
			return false;
		}

		@Override
		public void onPhotoSlotImageDeleted(WDPageView pageView, View imageView) {
		}

		@Override
		public void onPageDoubleClicked(WDPageView pageView, View imageView) {
			// In mode 0, a double tap on a slot that holds a photo opens the editor with a copy of
			// the page and the slot's size and bleeding. Empty slots and a null view are logged
			// and ignored.
			if (mode == 0) {
				if (imageView == null) {
					AppLogger.error(TAG, "onPageDoubleClicked--->imageView==null!");
					return;
				}
				ImageTouchView touchView = (ImageTouchView) imageView;
				String slotName = null;
				if(touchView != null)
					slotName = (String) touchView.getTag();
				if (!ReplacePhotoFragment.this.pageView.isSelectedPhotoSlotAdded(slotName)) {
					AppLogger.error(TAG, "onPageDoubleClicked--->isSelectedPhotoSlotAdded==false!");
					return;
				}

				Intent intent = new Intent(getActivity(), WDEditEasierActivity.class);
				intent.putExtra("page", ReplacePhotoFragment.this.pageView.getWDPage().copy());
				intent.putExtra("page_index", ReplacePhotoFragment.this.pageView.getPageIndex());
				intent.putExtra("slot_name", slotName);
				intent.putExtra("imageview_width", touchView.getWidth());
				intent.putExtra("imageview_height", touchView.getHeight());
				intent.putExtra("photo", pageView.getWDPage().getPhoto(slotName));
				intent.putExtra("bleeding", ReplacePhotoFragment.this.pageView.generateBleeding(slotName));

				// Started through the activity, so Android delivers the 1009 result to the
				// activity's onActivityResult. applyPhotoEditResult runs only if that result
				// reaches this fragment's onActivityResult.
				getActivity().startActivityForResult(intent, 1009);
				getActivity().overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
			} else {
				// In the other modes a double tap toggles enlarge and shrink, except on mask-mode
				// pages.
				if(pageView.getWDPage() != null && pageView.getWDPage() != null && pageView.getWDPage().isMaskMode()){
					AppLogger.error(TAG, "onPageDoubleClicked: page is mask mode, need not shrink or enlarge");
					return;
				}
				pageView.doEnlargeShrink();
			}
		}

		@Override
		public void onPageRightSwipe(WDPageView pageView) {

		}

		@Override
		public void onPageLeftSwipe(WDPageView pageView) {

		}

		@Override
		public void onPageLongPressed(WDPageView pageView, View imageView) {

		}

		@Override
		public void onPhotoBookChanged(int pageIndex) {

		}

	}

	public void cancelled() {
	}

	public void dismissed() {
	}

	public ArrayList<String> getPreviewList() {
		return null;
	}

	public SelectPhotoPicker.PhotoWillSelectReturnType willDismissed() {
		return null;
	}

	public void onPageLayoutDeleted(ArrayList<WDPage> pages) {
	}

	/**
	 * When true, createPageView positions and shows the tip texts through updateTipViews. It must
	 * be set before the page view is built.
	 */
	private boolean fromEditorActivity = false;

	public void setIsFromEditorActivity(boolean b){
		fromEditorActivity = b;
	}

}
