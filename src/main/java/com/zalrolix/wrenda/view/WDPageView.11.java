/*
 * Turns touches on one photobook page into editing actions: addGestureListener wraps this
 * FrameLayout in an EasyTouchListener whose callback receives raw motion events and recognised
 * taps, long presses and swipes. The raw path finds the ImageTouchView under the finger on
 * ACTION_DOWN, keeps it in m_gesture_imageView, and forwards the following moves and the release
 * to it, unless a layout-handle drag or a photo swap has taken the gesture. A long press in
 * change-layout mode starts a swap by building a floating drag bitmap. ACTION_UP or ACTION_CANCEL
 * then drops or aborts the swap. Taps and swipes go to the image view or to the PageEventListener,
 * and touchEnabled gates every callback.
 */
package com.zalrolix.wrenda.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.designphotobook.EasyTouchListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CoverModeHandler;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.HashMap;

/**
 * Registers itself as ImageChangeListener on the touched image views before forwarding releases
 * and extra-pointer events to them, so edits made in those views come back to this page view.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTappedListener {
	protected static final String TAG = "WDPageView";
	
	/**
	 * Page model backing this view; its type, layout margins, caption slots and parent book decide
	 * how each gesture is routed.
	 */
	protected WDPage page;

	/**
	 * Starts false, so both swipe callbacks log and return until it is turned on.
	 */
	protected boolean swipeEnabled = false;
	protected boolean touchEnabled = true;
	
	protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
	/**
	 * When true, the warning button is hidden as the drag handle is pressed and refreshed after a
	 * swap or a handle drop.
	 */
	protected boolean needsWarningRefresh = false;

	/**
	 * While true, a long press caches the slot layout and may begin a photo swap instead of
	 * notifying bookEditor.
	 */
	protected boolean changeLayoutEditMode = false;
	
	/**
	 * Can be null; every use in the gesture callback checks it first.
	 */
	protected PageEventListener bookEditor;

	@SuppressLint("ClickableViewAccessibility")
	public void addGestureListener(final boolean editEnabled) {
		this.photoEditEnabled = editEnabled;
		OnTouchListener onTouchListener = new EasyTouchListener(WDPageView.this, editEnabled,
				new EasyTouchListener.GestureCallback() {
					@Override
					public boolean onEasyTouch(View v, MotionEvent event) {
						// Returning true consumes the event, so neither the page nor its children
						// react while touch is disabled.
						if (!touchEnabled) {
							// Intercept event so that child doesn't get it
							return true;
						}

						if (event == null) {
							AppLogger.e(TAG, "onEasyTouch: event == null");
							return true;
						}
						
						System.out.println("PageView - onEasyTouch--->>> count = " + event.getPointerCount());
						
						// Masking strips the pointer index, so a second finger's
						// ACTION_POINTER_DOWN or ACTION_POINTER_UP falls through to the default
						// branch.
						switch (event.getAction()&MotionEvent.ACTION_MASK) {
						
						case MotionEvent.ACTION_DOWN:
							dragStartX = (int) event.getX();
							dragStartY = (int) event.getY();
							
							// Raw minus local position gives the page's screen offset; for
							// example, rawY 500 with y 120 gives pageOffsetTop 380.
							pageOffsetTop = (int) (event.getRawY() - dragStartY);
							pageOffsetLeft = (int) (event.getRawX() - dragStartX);

							m_gesture_imageView = getImageViewByXY((int)event.getX(), (int)event.getY());
							
							if(m_gesture_imageView != null) {
								// handle drag and changelayout
								if(dropping && page.getPageType() == PageType.Page) {
									
									// The handle position is computed once, when it is still zero
									// or negative, as the top-left margin plus 19% of pageHeight.
									// With left 20, top 30 and pageHeight 1000, that gives handle
									// (210, 220).
									if(dragHandleX <= 0 || dragHandleY <= 0){
										RectF pageMargin = page.getLayoutTemplate().getDefaultLayoutMargins();
										dragHandleX = (int) (pageMargin.left + pageHeight * 0.19f);
										dragHandleY = (int) (pageMargin.top + pageHeight * 0.19f);
									}
									// A handle drag can only begin with exactly one pointer down.
									dragHandleActive = (event.getPointerCount() == 1) ? isClickDownOnHandle(dragStartX, dragStartY) : false;
									
									m_gesture_imageView = getImageViewByXY((int)event.getX(), (int)event.getY());

									if(dragHandleActive) {
										AppLogger.d(TAG, "onEasyTouch--->ACTION_DOWN: isDragHandle!");

										if (needsWarningRefresh)
											showWarningBtn(false);

										// Leaving before the DOWN is forwarded keeps the image
										// view from starting its own pan while the handle is
										// dragged.
										break; // early break if clicking the dragging handle
									}
								}

								// process ChangeLayout
								if (!isClickSelectedSlot() && isChangeLayoutEditMode()) {
									invalidate();
								}
								
								if(photoEditEnabled) {
									// A fresh CoverModeHandler is attached on every press, built
									// from the current page and its first image view.
									m_gesture_imageView.setChangeCoverModeListener(new CoverModeHandler(page, getFirstImageTouchView()));
									
									m_gesture_imageView.enableGesture(photoEditEnabled);
									m_gesture_imageView.addTouchSupport();
								
									// The DOWN must reach the image view so that it sees a
									// complete gesture when the moves and the release are
									// forwarded later.
									m_gesture_imageView.dispatchTouchEvent(event);
								}
								
								
							} else {
								System.out.println("onTouchEvent--->>>1 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
							}
							break;
							
						case MotionEvent.ACTION_MOVE:
							int x = (int) event.getX();
							int y = (int) event.getY();
							
							if (m_gesture_imageView != null) {
								// A swap drag, which a long press arms, takes priority over a
								// handle drag; both need a single pointer.
								if(isSwapPhoto() && isMultiPhotoSlot() && event.getPointerCount() == 1){
									// A value of -1 means the swap origin is unset; the first move
									// records it, and UP or CANCEL resets it.
									if (swapStartX == -1)
										swapStartX = x;
									if (swapStartY == -1)
										swapStartY = y;

									// The source view is hidden only after the finger moves 5 px
									// or more on either axis; from (100,100) to (103,106), dy is
									// 6, so it hides.
									if ((Math.abs(x - swapStartX) >= 5) || (Math.abs(y - swapStartY) >= 5))
										m_gesture_imageView.setVisibility(View.INVISIBLE);

									onDragItem(x, y);
									
								} else if (dragHandleActive && dropping && event.getPointerCount() == 1
										&& !m_gesture_imageView.isInMovingAnimation()
										&& page.getPageType() == PageType.Page) {
									doDynamicChangelayout(x, y);
									
								} else {
									if (photoEditEnabled)
										m_gesture_imageView.dispatchTouchEvent(event);
								}
							} else {
								System.out.println("onTouchEvent--->>>3 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
							}
							break;
							
						case MotionEvent.ACTION_UP:								
						
							if (m_gesture_imageView != null) {
								// swappingPhoto is only set by a long press in change-layout mode
								// on a multi-slot page.
								if (swappingPhoto && isMultiPhotoSlot()) {
									// The drop target is looked up at the release point and passed
									// to swapPhoto as found.
									final ImageTouchView dropView = getImageViewByXY(
											(int) event.getX(), (int) event.getY());
								
									swapPhoto(m_gesture_imageView, dropView);
									swapStartX = -1;
									swapStartY = -1;
									
									if (needsWarningRefresh)
										refreshWarningBtn();

									if (photoEditEnabled) {
										m_gesture_imageView.dispatchTouchEvent(event);
										m_gesture_imageView.removeTouchSupport();
										leaveEditStatus();
									} else {
										System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
									}
									
									AppLogger.d(TAG, "onEasyTouch--->ACTION_UP: isSwapPhoto!");
									swappingPhoto = false;
									if(bookEditor != null)
										bookEditor.setDirty(true);

									// Later taps and gestures now act on the view under the
									// release point rather than on the dragged one.
									m_gesture_imageView = dropView;
									invalidate();

								} else {
									// remove drag image
									removeDragImage();
			
									// A handle drop validates the slot data before writing the
									// cached slots back to the real ones.
									if (dragHandleActive && dropping) {
										AppLogger.d(TAG, "onEasyTouch--->ACTION_UP: isDragHandle!");

										dragHandleActive = false;
										validSlotData();
										savePhotoSlotCache2Real();

										if (needsWarningRefresh)
											refreshWarningBtn();

									} else {
										if (photoEditEnabled) {
											// The listener is set before forwarding UP so that the
											// edit's result is reported to this view.
											m_gesture_imageView.setImageChangeListener(WDPageView.this);
											m_gesture_imageView.dispatchTouchEvent(event);
											m_gesture_imageView.removeTouchSupport();
											leaveEditStatus();
										}
									}
								}
								
							} else {
								System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
								removeDragImage();
							}
							break;
							
						case MotionEvent.ACTION_CANCEL:						
							System.out.println("WDPageView - onEasyTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
							
							// A cancel always ends a handle drag, whatever view was hit.
							dragHandleActive = false;

							if (m_gesture_imageView != null) {
								if (swappingPhoto && isMultiPhotoSlot()) {
									swapStartX = -1;
									swapStartY = -1;
									swappingPhoto = false;
									removeDragImage();
									// Undoes the hiding done during the swap move, since no drop
									// happens.
									m_gesture_imageView.setVisibility(View.VISIBLE);
									invalidate();
			
								} else {
									// remove drag image
									removeDragImage();
								}
			
								if(photoEditEnabled)
									m_gesture_imageView.dispatchTouchEvent(event);
				
							}  else {
								System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
								removeDragImage();
							}
							break;
							
						// Reached for masked actions such as a second finger going down; it finds
						// the image view if none is held yet and forwards the event, so pinch
						// gestures reach it.
						default:
							if (m_gesture_imageView == null)
								m_gesture_imageView = getImageViewByXY((int) event.getX(), (int) event.getY());
							
							if (m_gesture_imageView != null && photoEditEnabled) {
								m_gesture_imageView.enableGesture(photoEditEnabled);
								m_gesture_imageView.setImageChangeListener(WDPageView.this);
								m_gesture_imageView.dispatchTouchEvent(event);
							} else {
								System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
							}
							break;
						}
						return true;
					}
	
					@Override
					public void onSingleTap(int x, int y) {
						// showShadow doubles as the single-tap switch, as the log text shows.
						if (!showShadow) {
							AppLogger.e(TAG, "onSingleTap--->return, singleTapEnable = "
									+ showShadow);
							return;
						}

						if (!touchEnabled) {
							AppLogger.e(TAG, "onSingleTap--->return, touchEnable = "
									+ touchEnabled);
							return;
						}
						
						// Caption hits are checked first, because an editable caption tap can be
						// consumed before any photo handling.
						String captionID = isClickCaption(x, y);
						
						if (!TextUtils.isEmpty(captionID)) {

							if (isCaptionEditable()) {
								CaptionSlot dtxt = page.getCaptionSlot(captionID);
								// Only Normal and Comments captions open the caption editor; a tap
								// on any other caption type ends here.
								if (dtxt != null && dtxt.captionType != CaptionSlot.CaptionType.Normal
										&& dtxt.captionType != CaptionSlot.CaptionType.Comments) {
									return;
								}
								
								if (bookEditor != null) {
									// A true result from the editor means it handled the caption
									// tap.
									if (bookEditor.onCaptionClicked(WDPageView.this, null)) {
										return;
									}
								}
							}
						}
						
						m_gesture_imageView = getImageViewByXY(x, y);
						
						if (m_gesture_imageView == null) {
							// On cover pages an empty hit is expected, so it is only logged for
							// other page types.
							if (!(page.getPageType() == PageType.CoverFront
									|| page.getPageType() == PageType.CoverRear
									|| page.getPageType() == PageType.CoverRearBack
									|| page.getPageType() == PageType.CoverFrontBack)) {
								AppLogger.e(TAG, "onSingleTap--->return, m_gesture_imageView == null");
							}
						}
						
						if (m_gesture_imageView != null) {
							m_gesture_imageView.setImageChangeListener(WDPageView.this);
						}
						
						// Single-slot front and rear covers, and both back covers, report a page
						// click even when no photo was hit.
						if ((page.getPageType() == PageType.CoverFront && !page.isMultiSlot())
								|| (page.getPageType() == PageType.CoverRear && !page.isMultiSlot())
								|| (page.getPageType() == PageType.CoverFrontBack)
								|| (page.getPageType() == PageType.CoverRearBack)) {
							boolean clickOnCaption = isClickOnCaption(x, y);
							boolean clickOnPhotos = isClickOnPhotos(x, y);
							onPageClicked(m_gesture_imageView, clickOnCaption, clickOnPhotos);
						} else {
							if (m_gesture_imageView != null) {
								page.getParent().setCurrentPage(page);
								page.setCurrentPhoto(m_gesture_imageView.getPhoto());
								String cacheTag;
								if (m_gesture_imageView != null)
									cacheTag = (String)m_gesture_imageView.getTag();
								else
									cacheTag = null;
								
								// With caching on, if isSelectedPhotoSlotAdded accepts the view's
								// tag, the tap snapshots the real slots into the cache and redraws
								// instead of reporting a single tap.
								if (cacheEnabled && isSelectedPhotoSlotAdded(cacheTag)) {
									savePhotoSlotReal2Cache();
									invalidate();
								} else {
									boolean clickOnCaption = isClickOnCaption(x, y);
									boolean clickOnPhotos = isClickOnPhotos(x, y);
									onImageSingleTapped(m_gesture_imageView, clickOnCaption, clickOnPhotos);
								}
							} else {
								System.out.println("Error!!! WDPageView.onSingleTap--->>>m_gesture_imageView==null");
								if (bookEditor != null) {
									boolean clickOnCaption = isClickOnCaption(x, y);
									boolean clickOnPhotos = isClickOnPhotos(x, y);
									bookEditor.onPageClicked(WDPageView.this, m_gesture_imageView, clickOnCaption,
											clickOnPhotos);
								}
							}
						}
					}
	
					@Override
					public void onDoubleTap(int x, int y) {
						// If double-tap a picture, trigger its on-double-tap callback
						if (!doubleTapEnabled) {
							AppLogger.e(TAG, "onDoubleTap--->return, doubleTapEnable = "
									+ doubleTapEnabled);
							return;
						}

						if (!touchEnabled) {
							AppLogger.e(TAG, "onDoubleTap--->return, touchEnable = "
									+ touchEnabled);
							return;
						}

						// Get the picture view from the touch-tap point 
						m_gesture_imageView = getImageViewByXY(x, y);
						
						// Outside social mode, a tap with no photo ends here; in social mode, the
						// view from getM_gesture_imageView() is used instead and only its null
						// ends the tap.
						if (m_gesture_imageView == null || m_gesture_imageView.getPhoto() == null) {
							if (page.isSocialMode() == false) {
								System.out.println("Error!!! WDPageView.onDoubleTap--->>>m_gesture_imageView==null");
								return;
							}
						}
						
						if (page != null && page.isSocialMode()) {
							m_gesture_imageView = getM_gesture_imageView();
							if (m_gesture_imageView == null) {
								AppLogger.e(TAG, "onDoubleTap: gesture image view is NULL");
								return;
							}
						}
						page.getParent().setCurrentPage(page);
						page.setCurrentPhoto(m_gesture_imageView.getPhoto());
						// A registered tap listener gets the double tap; otherwise the view
						// handles it itself through on2Tpas.
						if (m_gesture_imageView.getOnImageTappedListener() != null) {
							onImageDoubleTapped(m_gesture_imageView);
							
						} else
							m_gesture_imageView.on2Tpas();
						
						if (cacheEnabled) {
							savePhotoSlotReal2Cache();
							invalidate();
						}
						// The haptic pulse runs after every handled double tap, including the
						// cache snapshot.
						m_gesture_imageView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
					}
	
					@Override
					public void onLongPress_S(int x, int y) {
						if (longTapEnabled == false) {
							AppLogger.e(TAG, "onLongPress_S--->return, longTapEnable = "
									+ longTapEnabled);
							return;
						}

						if (touchEnabled == false) {
							AppLogger.e(TAG, "onLongPress_S--->return, touchEnable = "
									+ touchEnabled);
							return;
						}

						m_gesture_imageView = getImageViewByXY(x, y);

						if (m_gesture_imageView != null) {
							page.getParent().setCurrentPage(page);
							page.setCurrentPhoto(m_gesture_imageView.getPhoto());
							// In change-layout mode the long press never reaches bookEditor; it
							// always returns after caching and possibly arming a swap.
							if (changeLayoutEditMode) {
								savePhotoSlotReal2Cache();

								invalidate();
								
								// A swap starts only on a multi-slot page, and not while the
								// handle is dragged or the view is animating.
								if (isMultiPhotoSlot() && !dragHandleActive && !m_gesture_imageView.isInMovingAnimation()) {
									
									if (m_gesture_imageView == null || m_gesture_imageView.getPhoto() == null) {
										AppLogger.e(TAG, "WDPageView.onLongPress_S--->m_gesture_imageView==null");
										return;
									}
									swappingPhoto = true;
	
									m_gesture_imageView.setDrawingCacheEnabled(true);
									// The bitmap is copied before the drawing cache is destroyed,
									// so dragBitmap stays valid for the whole drag.
									dragBitmap = Bitmap.createBitmap(m_gesture_imageView.getDrawingCache());
									m_gesture_imageView.destroyDrawingCache();
									
									// The grab point inside the view keeps the drag image under
									// the finger; a press at (150,260) on a view at (100,200)
									// gives offset (50,60).
									dragOffsetY = dragStartY - m_gesture_imageView.getTop();
									dragOffsetX = dragStartX - m_gesture_imageView.getLeft();
									createDragImage(dragBitmap, dragStartX, dragStartY);
									// The "page_dragging_transparency" preference defaults to 75;
									// any value below 100 hides the original so that only the
									// floating copy shows.
									if (PreferenceStore.instance().getInt("page_dragging_transparency", 75) < 100)
										m_gesture_imageView.setVisibility(View.INVISIBLE);
								}
								return;
							}

							if (bookEditor != null) {
								bookEditor.onPageLongPressed(WDPageView.this, m_gesture_imageView);
							}
						} else {
							System.out.println("Error!!! WDPageView.onLongPress_S--->>>m_gesture_imageView==null");
							// A long press that misses every photo is still reported for a rear
							// cover, with a null image view.
							if (page.getPageType() == PageType.CoverRear) {
								if (bookEditor != null) {
									bookEditor.onPageLongPressed(WDPageView.this, m_gesture_imageView);
								}
							}
						}
	
					}
	
					@Override
					public void onLongPress_L(int x, int y) {

						AppLogger.d(TAG, "onLongPress_L--->longTapEnable = "
								+ longTapEnabled);
						// A longer press is handled exactly like a short one, including the
						// longTapEnabled and touchEnabled checks.
						onLongPress_S(x, y);
					}
	
					@Override
					public void onPageLeftSwipe() {
						if (!swipeEnabled) {
							AppLogger.e(TAG, "onPageLeftSwipe--->return, swipeEnable = "
									+ swipeEnabled);
							return;
						}

						if (!touchEnabled) {
							AppLogger.e(TAG, "onPageLeftSwipe--->return, touchEnable = "
									+ touchEnabled);
							return;
						}

						if(bookEditor != null)
						{
							bookEditor.onPageLeftSwipe(WDPageView.this);
						}
					}
	
					@Override
					public void onPageRightSwipe() {
						if (!swipeEnabled) {
							AppLogger.e(TAG, "onPageRightSwipe--->return, swipeEnable = "
									+ swipeEnabled);
							return;
						}

						if (!touchEnabled) {
							AppLogger.e(TAG, "onPageRightSwipe--->return, touchEnable = "
									+ touchEnabled);
							return;
						}

						if(bookEditor != null)
					 	{
							bookEditor.onPageRightSwipe(WDPageView.this);
						}
					}
				});

		// Now, bind the registered onTouchListener to WDPageView
		setOnTouchListener(onTouchListener);
	}
	
	/**
	 * Reports page-level and per-slot image loading: each slot is reported as started, then failed
	 * or complete, and completion carries the loaded bitmap.
	 */
	public interface ImageLoadListener {
		public void onPageLoadingComplete(WDPageView view);
		public void onImageLoadingStarted(WDPageView view, PhotoSlot slot);
		public void onImageLoadingFailed(WDPageView view, PhotoSlot slot);
		public void onImageLoadingComplete(Bitmap image, WDPageView view, PhotoSlot slot);
	}
	
	// function for draging slot imageview
	protected static int dragHandleX;
	/**
	 * Like dragHandleX, this is static, so every page view shares one handle position.
	 */
	protected static int dragHandleY;
	/**
	 * View-local position of the last ACTION_DOWN; a long press reuses it to place the drag image.
	 */
	protected int dragStartX;
	protected int dragStartY;

	/**
	 * Scales the drag-handle offset to 19% of its value; at 0 the handle sits exactly on the
	 * margin corner.
	 */
	protected int pageHeight;
	protected int pageOffsetLeft;
	protected int pageOffsetTop;

	/**
	 * Gates onDoubleTap, as longTapEnabled below gates both long-press callbacks.
	 */
	protected boolean doubleTapEnabled = true;
	protected boolean longTapEnabled = true;
	
	/**
	 * Overwritten by addGestureListener; when false, raw events are not forwarded to image views.
	 */
	protected boolean photoEditEnabled = true;
	protected boolean showShadow = true;
	
	/**
	 * Identifies a photo slot by slot id, width and height, tag and index, all of which must match
	 * for equality.
	 */
	private static class SlotKey{
		String key = null;
		SizeF size = new SizeF(0f, 0f);
		private String tag;
		private int index;
		public SlotKey(String slot_id, SizeF size, String tag, int index)
		{
			key =slot_id;
			this.size = size;
			this.tag = tag;
			this.index = index;
		}
		@Override
		public boolean equals(Object object) {
			boolean result = false;
			
			if(object == null)
				return false;
			
			if(object instanceof SlotKey == false)				
				return false;
			
			// Verify that two SlotKey objects are for the same slot.
			
			SlotKey slotKey = (SlotKey)object;
			
			// A null size on either side makes the keys unequal, even when both sizes are null.
			if(slotKey.size == null)
				return false;
			
			if(this.size == null)
				return false;
			
			// Sizes are compared with exact float equality, and tags through TextUtils.equals, so
			// two null tags count as equal.
			if((slotKey.key.equals(key)) && (slotKey.size.width == this.size.width)
					&& (slotKey.size.height == this.size.height) && (TextUtils.equals(slotKey.tag, tag))
					&& (slotKey.index == index)) {
				result = true;
			}
			
			return result;
		}
	}
	
	//-----create drag image-----//
    protected Bitmap dragBitmap;
    protected int dragOffsetX;
    protected int dragOffsetY;
    /**
     * When true, taps, double taps and long presses snapshot the real slot layout into the cache.
     */
    protected boolean cacheEnabled = false;
    /**
     * Set only on a single-pointer press on the handle, and cleared on a handle drop or a cancel.
     */
    protected boolean dragHandleActive = false;
    protected boolean dropping = false;
    /**
     * These hold -1 while no swap drag is in progress, and the first swap move records its origin.
     */
    protected int swapStartX = -1;
    protected int swapStartY = -1;
    protected boolean swappingPhoto = false;
    /**
     * Shared by every callback and reassigned on each press, tap, double tap and long press; it
     * may be null, so each path checks it before use.
     */
    ImageTouchView m_gesture_imageView = null; // current ImageView that gesture has been applied on.

}
