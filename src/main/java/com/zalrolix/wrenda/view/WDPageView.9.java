/*
 * Displays one photo-book page as a FrameLayout whose child views are tracked per layout slot in
 * maps keyed by the slot id. bringViewsToFront restacks those children by the template's z-order.
 * caculateSize fits the page to LayoutConstants.PAGE_RATIO inside the space it is given.
 * addWarningBtn creates the low-resolution buttons that refreshWarningBtn later positions and
 * shows or hides. Touches are hit-tested against the children and passed to the PageEventListener
 * set through setPhotoBookListener, while edits flow back to the model through the page and
 * PhotoBookManager broadcasts.
 */
package com.zalrolix.wrenda.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.Caption.CaptionType;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTappedListener {

	protected static final String TAG = WDPageView.class.getSimpleName();

	/**
	 * Static, so every WDPageView instance shares one value.
	 */
	protected static float scale;
	protected int pageWidth;
	protected int pageHeight;
	protected RectF pageBounds;

	protected WDPage page;
	protected PhotoBook book;
	protected ImageLoadListener pageLoadingListener;

	protected boolean touchEnabled = true;
	protected boolean swipeEnabled = false;
	protected boolean doubleTapEnabled = true;
	protected boolean longTapEnabled = true;
	protected boolean photoEditEnabled = true;

	/**
	 * Views in photoViews, textWrapViews, backgroundViews and captionViews are looked up with
	 * z-order entries in bringViewsToFront, so their keys must match the template's layout slot
	 * ids.
	 */
	protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
	/**
	 * Holds the low-resolution warning buttons made by addWarningBtn, one per layout slot id,
	 * rather than photos.
	 */
	protected HashMap<String, ImageView> imageViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView> backgroundViews = new HashMap<String, ImageView>();
	protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
	protected HashMap<String, ImageView> lineViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView> maskViews = new HashMap<String, ImageView>();

	protected HashMap<String, RelativeLayout> borderLayouts = new HashMap<String, RelativeLayout>();
	protected HashMap<String, LinearLayout> captionContainers = new HashMap<String, LinearLayout>();

	protected HashMap<String, Boolean> photoLoadStates = new HashMap<String, Boolean>();

	protected ImageView foilView;
	protected ImageView bottomImageView;
	protected ImageView borderView;
	protected WDSlotBorderView slotBorderView;
	protected boolean clickSupportEnabled = false;
	protected boolean needsWarningRefresh = false;

	protected boolean deleteEnabled = false;
	protected boolean captionContainersEnabled = false;
	protected boolean cacheEnabled = false;

	protected PageEventListener bookEditor;

	/**
	 * Set by onPageTouched to the ImageTouchView under the touch point, or null when none is
	 * there.
	 */
	ImageTouchView gestureImageView = null;

	/**
	 * Walks the z-order and refreshes the warning button of the slot matching each id, so slots
	 * whose id is absent from the z-order keep their current button state.
	 */
	protected void refreshWarningBtn(){
		LayoutTemplate lt = page.getLayoutTemplate();

		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		ArrayList<String> zo = lt.getZOrderWithLayoutMode(page.getLayout());
		for(int i = 0 ; i< zo.size(); i++) {
			if (photoSlots == null) continue;

			for (PhotoSlot photoSlot : photoSlots) {
				if (photoSlot.layoutSlotId.equals(zo.get(i))){
					refreshWarningBtn(photoSlot);
					// Only the first slot with a matching id is refreshed for each z-order entry.
					break;
				}
			}
		}
	}

	/**
	 * Later bringToFront calls end on top, so the order of calls here is the final stacking order.
	 * The counters track how many text-wrap, photo and background views have not yet been raised.
	 * Groups such as the slot border and warning buttons are raised once, as soon as their
	 * counters reach zero. With z-order [A, B] and photos for A and B only, photoViewNum drops to
	 * 1 and then to 0 at B, so the slot border lands just above the photos. If a map holds a key
	 * missing from the z-order, its counter never reaches zero and those groups are not raised
	 * inside the loop.
	 */
	protected void bringViewsToFront(){

		if (page.getLayoutTemplate() == null) return;

		boolean photoBroughtToFront = false;
		boolean slotBorderViewBroughtToFront = false;
		boolean imageBroughtToFront = false;
		boolean lineBroughtToFront = false;

		ArrayList<String> zo = page.getLayoutTemplate().getZOrderWithLayoutMode(page.getLayout());
		// A null z-order gives zero passes, so only the steps after the loop run.
		int zoSize = zo == null ? 0 : zo.size();
		int textWrapViewNum = textWrapViews == null? 0 : textWrapViews.size();
		int photoViewNum = photoViews == null? 0 : photoViews.size();
		int backgroundViewNum = backgroundViews == null? 0 : backgroundViews.size();
		int captionViewNum = captionViews == null? 0 : captionViews.size();

		for(int i = 0 ; i< zoSize; i++) {
			if(textWrapViews != null && textWrapViews.get(zo.get(i)) != null){
				textWrapViews.get(zo.get(i)).bringToFront();
				textWrapViewNum --;
			}
			if(photoViews != null && photoViews.get(zo.get(i)) != null){
				photoViews.get(zo.get(i)).bringToFront();
				photoViewNum --;
			}
			if (textWrapViewNum <= 0 && photoViewNum <= 0) {
				if (!slotBorderViewBroughtToFront && slotBorderView != null) {
					slotBorderView.bringToFront();
					slotBorderViewBroughtToFront = true;
				}
				// In mask mode the border layouts are raised here, just above the photos, so the
				// masks raised after the loop cover them.
				if (!photoBroughtToFront && page.isMaskMode() && deleteEnabled) {
					photoBroughtToFront = true;
					try {
						Iterator<String> iter = borderLayouts.keySet().iterator();
						while (iter.hasNext()) {
							RelativeLayout rl = borderLayouts.get(iter.next());
							rl.bringToFront();
						}
					}catch(Exception ex){
						// DO nothing
					}
				}
			}
			if(backgroundViews != null && backgroundViews.get(zo.get(i)) != null){
				backgroundViews.get(zo.get(i)).bringToFront();
				backgroundViewNum --;
			}

			// Warning buttons and line views need all backgrounds raised as well, so they sit
			// above every slot image and background.
			if (textWrapViewNum <= 0 && photoViewNum <= 0 && backgroundViewNum <= 0 ) {

				if (!imageBroughtToFront) {
					imageBroughtToFront = true;
					try {
						Iterator<String> iter = imageViews.keySet().iterator();
						while (iter.hasNext()) {
							ImageView iv = imageViews.get(iter.next());
							iv.bringToFront();
						}
					}catch(Exception ex){
						// DO nothing
					}
				}

				if (!lineBroughtToFront) {
					lineBroughtToFront = true;
					try {
						Iterator<String> iter = lineViews.keySet().iterator();
						while (iter.hasNext()) {
							ImageView iv = lineViews.get(iter.next());
							iv.bringToFront();
						}
					}catch(Exception ex){
						// DO nothing
					}
				}
			}

			// Captions are raised at their own z-order position, so a caption listed later covers
			// earlier slot content.
			if(captionViews != null && captionViews.get(zo.get(i)) != null){
				captionViews.get(zo.get(i)).bringToFront();
				if (captionContainersEnabled ) captionContainers.get(zo.get(i)).bringToFront();
			}
		}

		// After the loop, masks, foil, bottom image and border are stacked above all slot content,
		// in that order.
		try{
			Iterator<String> iter = maskViews.keySet().iterator();
			while(iter.hasNext()){
				ImageView iv = maskViews.get(iter.next());
				iv.bringToFront();
			}
		}catch(Exception ex){
			// DO nothing
		}

		try{
		if(page.getLayoutTemplate().isFoil() && foilView != null){
			foilView.bringToFront();
		}
		}catch(Exception ex){
			// DO nothing
		}

		try {
			if (bottomImageView != null) {
				bottomImageView.bringToFront();
			}
		}catch(Exception ex){
			// DO nothing
		}

		try{
			if(borderView != null){
				borderView.bringToFront();
			}

		}catch(Exception ex){
			// DO nothing
		}

		// Outside mask mode the border layouts go above everything, including the masks.
		if (! page.isMaskMode() && deleteEnabled ) {
			try {
				Iterator<String> iter = borderLayouts.keySet().iterator();
				while (iter.hasNext()) {
					RelativeLayout rl = borderLayouts.get(iter.next());
					rl.bringToFront();
				}
			}catch(Exception ex){
				// DO nothing
			}
		}
	}

	/**
	 * photoView is the photo view the button is anchored to. An existing button for the
	 * slot is reused and moved, otherwise one is added. The button always starts hidden until
	 * refreshWarningBtn decides.
	 */
	protected void addWarningBtn(ImageView photoView, PhotoSlot ps){

		FrameLayout.LayoutParams lp = getWarningBtnLayoutParams(photoView);

		// Reusing the button keyed by the slot id keeps one button per slot; updateViewLayout
		// moves it to the photo's current position.
		ImageView iv = imageViews.get(ps.layoutSlotId);
		if (iv != null){
			this.updateViewLayout(iv,lp);
		}
		else {
			iv = new ImageView(this.getContext());
			this.addView(iv, lp);
			imageViews.put(ps.layoutSlotId, iv);
		}
		// A 2dp padding on each side, converted with the application instance's display metrics.
		iv.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f),
				DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f));
		iv.setVisibility(View.GONE);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setImageResource(R.drawable.btn_low_resolution_warn);
		// Tapping the button shows an explanatory dialog whose OK button only dismisses it.
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				String title = getContext().getResources().getString(R.string.low_resolution_title);
				String msg = getContext().getResources().getString(R.string.low_resolution_message);
				builder.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//Don't need to do anything
							}
						});
				builder.show();
			}
		});

	}

	/**
	 * Builds a 30dp square placed in the photo's bottom-right corner, inset 4dp. At density 2 with
	 * a photo at leftMargin 100 and width 300, the button is 60px and its leftMargin is 100 + 300
	 * - 60 - 8 = 332. The photo's params must be FrameLayout.LayoutParams because of the cast.
	 */
	protected FrameLayout.LayoutParams getWarningBtnLayoutParams(ImageView photoView){
		LayoutParams photoParams = (LayoutParams)photoView.getLayoutParams();

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DeviceUtils
				.dipToPixels(PurpleRainApp.getLastInstance(), 30.0f), DeviceUtils
				.dipToPixels(PurpleRainApp.getLastInstance(), 30.0f));
		lp.leftMargin = photoParams.leftMargin + photoParams.width - lp.width - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0f);
		lp.topMargin = photoParams.topMargin + photoParams.height - lp.height - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0f);
		return lp;
	}

	/**
	 * Creates no button; it only moves, shows or hides one made by addWarningBtn. A low-resolution
	 * slot without a photo view returns early and leaves any existing button as it was.
	 */
	protected void refreshWarningBtn(final PhotoSlot ps){
		if (isLowResolutionPhotoSlot(ps)){
			ImageView iv = photoViews.get(ps.layoutSlotId);
			if (iv == null) return;
			ImageView warniv = imageViews.get(ps.layoutSlotId);
			if (warniv != null){
				this.updateViewLayout(warniv, getWarningBtnLayoutParams(iv));
				warniv.setVisibility(View.VISIBLE);
				warniv.bringToFront();
			}
		}
		else{
			ImageView warniv = imageViews.get(ps.layoutSlotId);
			if (warniv != null){
				warniv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fits a page with height/width equal to PAGE_RATIO inside width × height. Ratios within 0.01
	 * of it take the given size unchanged. If the available space is taller than the ratio, width
	 * is kept and height derived; otherwise height is kept. For example, if the ratio were 0.75,
	 * 1000×1000 would give 1000×750. Requires book to be set for the ruler update.
	 */
	protected void caculateSize(int width, int height){

		float whitePageRatio = LayoutConstants.PAGE_RATIO;

		// 1. Update size
		if (Math.abs(height/(float)width - whitePageRatio )>0.01f){
			if ((height/(float)width) > whitePageRatio){
				pageWidth = width;
				pageHeight = DeviceUtils.mathRound2Int(whitePageRatio*width);
			}
			else{
				pageHeight = height;
				pageWidth =  DeviceUtils.mathRound2Int(height/whitePageRatio);
			}
		}
		else{
			pageWidth = width;
			pageHeight = height;
		}

		// 2. Update ruler
		DimensionHelper.getInstance().updateBGValue(pageWidth, book.getDimensionVersion());
	}

	public void enableTouch(boolean touchEnabled) { this.touchEnabled = touchEnabled; }

	public void enablePhotoEdit(boolean photoEditEnabled) {this.photoEditEnabled = photoEditEnabled;}

	public void enableSwipe(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
	}

	public void enableDoubleTap(boolean doubleTapEnabled) {
		this.doubleTapEnabled = doubleTapEnabled;
	}

	public void enableLongTap(boolean longTapEnabled) {
		this.longTapEnabled = longTapEnabled;
	}

	/**
	 * Only sets the flag; no listeners are attached here.
	 */
	public void addOnClickSupport(){
		clickSupportEnabled = true;
	}

	/**
	 * Clears touch listeners on every photo view and on the page itself.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void removeOnClickSupport(){
		clickSupportEnabled = false;
		for (ImageView iv : photoViews.values()) {
			iv.setOnTouchListener(null);
		}
		this.setOnTouchListener(null);
	}

	/**
	 * The view must be an ImageTouchView because of the cast. Touch support is removed, and the
	 * mask helper's relative metadata is stored on the photo before the listener is told. Always
	 * reports the tap as handled.
	 */
	@Override
	public boolean onImageSingleTapped(View view, boolean clickOnCaption, boolean clickOnPhotos) {
		ImageTouchView itv = (ImageTouchView)view;
		itv.removeTouchSupport();

		if (itv.getPhoto() != null && itv.getMaskHelper() != null && itv.getMaskHelper().getRelativeMeta() != null) {
			itv.getPhoto().setEditInfo(itv.getMaskHelper().getRelativeMeta());
		}

		if(bookEditor != null) {
			bookEditor.onPageClicked(this, view, clickOnCaption, clickOnPhotos);
		}

		return true;
	}

	/**
	 * Same hand-off as a single tap, but without storing mask metadata on the photo.
	 */
	@Override
	public boolean onImageDoubleTapped(View view) {
		ImageTouchView itv = (ImageTouchView)view;
		itv.removeTouchSupport();
		if(bookEditor != null) {
			bookEditor.onPageDoubleClicked(this, view);
		}
		return true;
	}

	public void setPhotoBookListener(PageEventListener editor) {
		bookEditor = editor;
	}

	public PageEventListener getPhotoBookListener() { return bookEditor; }

	public void setPageLoadingListener(ImageLoadListener listener){
		pageLoadingListener = listener;
	}

	/**
	 * Per-slot start, failure and completion callbacks, plus one page-level completion callback.
	 */
	public interface ImageLoadListener{
		public void onImageLoadingStarted(WDPageView view, PhotoSlot curSlot);
		public void onImageLoadingFailed(WDPageView view, PhotoSlot curSlot);
		public void onImageLoadingComplete(Bitmap arg0, WDPageView view, PhotoSlot curSlot);
		public void onPageLoadingComplete(WDPageView view);
	};

	/**
	 * If this page is not found in its book (negative index) and the book has a different current
	 * page, that page's index is used instead. Otherwise the index is passed on as found, possibly
	 * negative.
	 */
	public void notifyPhotoBookUpdated(){
		if (bookEditor != null) {
			int index = page.getParent().getPageIndex(page);
			if (index < 0 &&  page != page.getParent().getCurrentPage() && page.getParent().getCurrentPage() != null){
				index = page.getParent().getPageIndex(page.getParent().getCurrentPage());
			}
			bookEditor.onPhotoBookChanged(index);
		}
	}

	/**
	 * Removes through _removeImage with true, then broadcasts that the book was edited.
	 */
	public void removeImage(PhotoSlot ps, View view){
		_removeImage(ps, view, true);
		PhotoBookManager.getInstance().broadcastBookEdited();
	}

	/**
	 * Mask-mode pages are only logged and left unchanged. Otherwise the toggle re-caches slot data
	 * when caching is on, then does a non-silent refresh and a book-edited broadcast.
	 */
	protected void switchBetweenEnlargeShrink(){
		if (page.isMaskMode()) {
			AppLogger.e(TAG,"switchBetweenEnlargeShrink: page is mask mode, need not switch");
			return;
		}
		page.switchBetweenEnlargeShrink();
		if (cacheEnabled){
			savePhotoSlotReal2Cache();
			invalidate();
		}
		notifyPageUpdated(false);
		PhotoBookManager.getInstance().broadcastBookEdited();
	}

	/**
	 * Updates the model and slot cache only; views are not refreshed here.
	 */
	public void changeLayout(LayoutTemplate template){
		page.setLayoutTemplate(template);
		savePhotoSlotReal2Cache();
	}

	/**
	 * For social templates, stored line-break info of the Comments caption is cleared after the
	 * mode changes.
	 */
	protected void changeLayoutMode(WDPage.LayoutMode lm) {
		page.setLayout(lm);
		if (page.getLayoutTemplate().isSocialTemplate()){
			WDCaption wc = page.getTypedCaption(CaptionType.Comments);
			if (wc != null){
				wc.clearAllLineBreaksInfos();
			}
		}
	}

	/**
	 * The refresh runs now; the edit save and the onPageChanged callback are posted to the current
	 * thread's looper, so they run after the current work finishes. silent suppresses only the
	 * callback, never the save.
	 */
	protected void notifyPageUpdated(boolean silent){
		internalRefresh(silent);
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				saveEditInfoToPhoto();
				if (!silent && bookEditor != null) {
					bookEditor.onPageChanged(WDPageView.this);
				}
			}
		});
	}

	/**
	 * Draws the view into a new bitmap filled first with the page background colour. Before the
	 * first measure, it measures and lays out at the page size, or at 400dp wide × PAGE_RATIO if
	 * no size is known. Otherwise it uses the layout params' width and height, which must be
	 * positive pixel sizes for createBitmap.
	 */
	public Bitmap getCachedBmpOfView() {
		final Bitmap bmp;

		if (getMeasuredHeight() <= 0) {
			int w, h;
			if (pageWidth <= 0 || pageHeight <= 0) {
				w = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),400.0f);
				h = DeviceUtils.mathRound2Int(w * LayoutConstants.PAGE_RATIO);
			} else {
				w = pageWidth;
				h = pageHeight;
			}
			this.measure(w, h);
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);//bmp中的每个像素使用8888来存储。
			Canvas canvast = new Canvas(bmp);

			this.layout(0, 0, w, h);
			canvast.drawColor(page.getBgColor());
			this.draw(canvast);
		} else {
			bmp = Bitmap.createBitmap(this.getLayoutParams().width, this.getLayoutParams().height, Bitmap.Config.ARGB_8888);//bmp中的每个像素使用8888来存储。

			Canvas canvast = new Canvas(bmp);

			canvast.drawColor(page.getBgColor());
			this.draw(canvast);
		}
		return bmp;
	}

	/**
	 * Every ImageTouchView strictly containing the point gets a single tap, not only the first. A
	 * long press never takes this path, so it always falls through to the gesture view and
	 * onPageLongPressed. With no hit, the gesture view may be null when passed on.
	 */
	public void onPageTouched(MotionEvent event, boolean isOnLongPress){
		int count = this.getChildCount();
		boolean clicked = false;
		for (int index = 0; index < count; index++) {
			View child = this.getChildAt(index);
			float x = child.getX();
			float y = child.getY();
			float w = child.getWidth();
			float h = child.getHeight();

			if (event.getX() > x && event.getX() < w+x && event.getY() > y && event.getY() < h+y) {
				//Click on ImageView
				if (child instanceof ImageTouchView && !isOnLongPress) {
					onImageSingleTapped(child, isClickOnCaption((int) event.getX(), (int) event.getY()), isClickOnPhotos((int) event.getX(), (int) event.getY()));
					clicked = true;
				}
			}
		}

		if(!clicked){
			gestureImageView = getImageViewByXY((int)event.getX(),(int)event.getY());
			if(isOnLongPress){
				if(bookEditor != null){
					bookEditor.onPageLongPressed(WDPageView.this,gestureImageView);
				}
			} else {
				boolean clickOnCaption = isClickOnCaption((int) event.getX(), (int) event.getY());
				boolean clickOnPhotos = isClickOnPhotos((int) event.getX(), (int) event.getY());
				onPageClicked(gestureImageView, clickOnCaption, clickOnPhotos);
			}
		}
	}

	/**
	 * Uses inclusive bounds, unlike the strict checks in onPageTouched, so a point on a caption's
	 * edge still counts.
	 */
	public boolean isClickOnCaption(int x, int y){
		boolean ret = false;
		int count = this.getChildCount();
		for (int index = 0; index < count; index++) {
			View child = this.getChildAt(index);
			float childX = child.getX();
			float childY = child.getY();
			float w = child.getWidth();
			float h = child.getHeight();

			if (x >= childX && x <= w+childX && y >= childY && y <= h+childY) {
				//Click on caption
				if (child instanceof TextView) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public boolean isClickOnPhotos(int x, int y){
		boolean ret = false;
		int count = this.getChildCount();
		for (int index = 0; index < count; index++) {
			View child = this.getChildAt(index);
			float childX = child.getX();
			float childY = child.getY();
			float w = child.getWidth();
			float h = child.getHeight();

			if (x >= childX && x <= w+childX && y >= childY && y <= h+childY) {
				//Click on ImageView
				if (child instanceof ImageTouchView) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Strict bounds; scans children from index 0, so with overlaps it returns the lowest
	 * ImageTouchView in drawing order, not the topmost.
	 */
	public ImageTouchView getImageViewByXY(int x, int y){
		int count = this.getChildCount();
		for (int index = 0; index < count; index++) {
			View child = this.getChildAt(index);
			float childX = child.getX();
			float childY = child.getY();
			float w = child.getWidth();
			float h = child.getHeight();

			if (x > childX && x < w+childX && y > childY && y < h+childY) {
				//Click on ImageView
				if (child instanceof ImageTouchView) {
					return (ImageTouchView) child;
				}
			}
		}
		return null;
	}

	/**
	 * needsWarningRefresh decides whether the warning buttons are re-evaluated on leaving edit
	 * status.
	 */
	public void leaveEditStatus(){
		if (!isSwapPhoto()){
			//If page is in swap photo status, we don't settle caption and other editions to it
			saveEditInfoToPhoto();
		}

		if (needsWarningRefresh) {
			refreshWarningBtn();
		}
	}

	/**
	 * Looks only at the first photo slot; its view must be an ImageTouchView because of the cast.
	 */
	private ImageTouchView getFirstImageTouchView(){
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();

		if (photoSlots == null || photoSlots.size() <= 0) {
			AppLogger.e(TAG, "getFirstImageTouchView--->photoSlots = null!");
			return null;
		}

		ImageTouchView imageTouchView = (ImageTouchView)getImageViewByPhotoSlot(photoSlots.get(0));
		if (imageTouchView == null){
			AppLogger.e(TAG, "getFirstImageTouchView--->imageView = null!");
			return null;
		}

		return imageTouchView;
	}

	/**
	 * Two keys are equal when key, size width and height, tag and index all match. Floats are
	 * compared exactly, and TextUtils.equals treats two null tags as equal.
	 */
	private static class SlotKey{

		public SlotKey(String key, SizeF size, String tag, int index) {
			this.key = key;
			this.size = size;
			this.tag = tag;
			this.index = index;
		}
		String key = null;
		SizeF size = new SizeF(0f, 0f);
		private String tag;
		private int index;

		@Override
		public boolean equals(Object obj) {
			boolean ret = false;
			if (obj == null) return false;
			if (!(obj instanceof SlotKey)) return false;
			SlotKey that = (SlotKey) obj;
			if (that.size == null) return false;
			if (size == null) return false;
			if (that.key.equals(key) && that.size.width == size.width && that.size.height == size.height
					&& TextUtils.equals(that.tag, tag) && that.index == index)
				ret = true;
			return ret;
		}
	}
}
