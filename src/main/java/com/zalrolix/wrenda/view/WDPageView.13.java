/*
 * Shows one page of a photo book as a FrameLayout and lets the user resize the slots of a
 * multi-photo layout by dragging a handle, or swap the photos of two slots with an animation. Slot
 * geometry is kept as fractions of the page size. savePhotoSlotReal2Cache copies the page's slots
 * into multiPhotoSlots. doDynamicChangelayout then edits those copies while a drag runs,
 * validSlotData trims overlaps between them, and savePhotoSlotCache2Real writes them back to the
 * page. swapPhoto flies dragImageView onto the target slot; isSwapping blocks a second swap until
 * onSwapPhotoFinished restores the views. The methods that change slot data synchronize on this
 * view.
 */
package com.zalrolix.wrenda.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener,
													   ImageTouchView.ImageTappedListener {
	/**
	 * Callbacks for loading each slot's image and the whole page; every callback passes this view,
	 * so one listener can tell pages apart.
	 */
	public static interface ImageLoadListener {
		public void onImageLoadingStarted(WDPageView pv, PhotoSlot slot);
		public void onImageLoadingFailed(WDPageView pv, PhotoSlot slot);
		public void onImageLoadingComplete(Bitmap loadedImage, WDPageView pv, PhotoSlot slot);
		public void onPageLoadingComplete(WDPageView pv);
	}
	protected static final String TAG = WDPageView.class.getSimpleName();

	protected PhotoBook book;
	protected WDPage page;
	protected PageEventListener bookEditor;
	/**
	 * Holds fractions, not pixels: doDynamicChangelayout multiplies left by pageWidth and top by
	 * pageHeight to get the inset used by the bleed clamp.
	 */
	protected RectF pageRect;
	protected int pageWidth;
	protected int pageHeight;
	protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
	/**
	 * Keyed by slot imagePath; showWarningBtn looks up each cached slot here and toggles the
	 * view's visibility.
	 */
	protected HashMap<String, ImageView> imageViews = new HashMap<String, ImageView>();
	protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
	protected HashMap<String, ImageView> lineViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView> maskViews = new HashMap<String, ImageView>();
	protected HashMap<String, RelativeLayout> borderLayouts = new HashMap<String, RelativeLayout>();
	protected HashMap<String, Boolean> photoLoadStates = new HashMap<String, Boolean>();

	// multi-photos layout
	protected ArrayList<PhotoSlot> multiPhotoSlots = new ArrayList<PhotoSlot>();
	/**
	 * The image that follows the finger and flies to the target slot during a swap; it is placed
	 * by dragImageParams inside container.
	 */
	protected ImageTouchView dragImageView;
	/**
	 * Shared, mutable params: createDragimageAnimations starts its animators from these values and
	 * writes each frame back into this same object.
	 */
	protected FrameLayout.LayoutParams dragImageParams;
	ImageTouchView gestureImageView = null;
	PhotoSlot currentSlot = null;
	/**
	 * dragSlot and lastSlot bound horizontal edge moves, bottomSlot and bottommostSlot vertical
	 * ones; any of them may be null, and a null one adds no limit in doDynamicChangelayout.
	 */
	PhotoSlot dragSlot = null;
	PhotoSlot bottommostSlot = null;
	PhotoSlot lastSlot = null;
	PhotoSlot bottomSlot = null;
	protected static float scale;
	/**
	 * Static, so shared by every page view; doDynamicChangelayout uses these as the smallest width
	 * or height, in pixels, a slot may shrink to, and as the bleed inset.
	 */
	protected static int dragHandleX;
	protected static int dragHandleY;
	/**
	 * Pointer position at drag start; subtracting it from the current pointer gives the edge
	 * offset.
	 */
	protected int dragStartX;
	protected int dragStartY;
	protected boolean longTapEnabled = true;

	private static class SlotKey {
		String key = null;
		SizeF size = new SizeF(0, 0);
		private String tag;
		private int index;

		public SlotKey(String key, SizeF size, String tag, int index) {
			this.key = key;
			this.size = size;
			this.tag = tag;
			this.index = index;
		}

		/**
		 * Keys match only when key, both size dimensions, tag and index all match; tag may be null
		 * on both sides, but compare.key must not be null. A null size on either side makes the
		 * keys unequal.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (!(o instanceof SlotKey)) {
				return false;
			}
			SlotKey compare = (SlotKey) o;
			if (compare.size == null) {
				return false;
			}
			if (size == null) {
				return false;
			}
			return compare.key.equals(key) && compare.size.width == size.width
					&& compare.size.height == size.height
					&& TextUtils.equals(compare.tag, tag)
					&& compare.index == index;
		}
	}

	/**
	 * Position of the page in window coordinates; swapPhoto adds a slot's margins to these to find
	 * where the drag image should land.
	 */
	protected int pageOffsetTop;
	protected int pageOffsetLeft;
	protected FrameLayout container;
	protected int statusBarHeight;

	/**
	 * Moves slot edges to follow the pointer at (p_x, p_y). The offset from the drag start is
	 * clamped into the page in the enlarge modes. Each page slot that has an edge flag is then
	 * rebuilt from its page geometry, its edge is moved by the offset, and the offset is bounded
	 * so the slot keeps at least drag_x or drag_y pixels. The result is written as fractions into
	 * the cached slot at the same index. currentSlot must be set and the cache filled, or the call
	 * only logs and returns.
	 */
	protected void doDynamicChangelayout(int p_x, int p_y) {
		synchronized (this) {
			if (currentSlot == null) {
				AppLogger.error(TAG, "doDynamicChangelayout--->m_currentSlot==null!");
				return;
			} else if (multiPhotoSlots == null || multiPhotoSlots.size() <= 0) {
				AppLogger.error(TAG,
						"doDynamicChangelayout--->m_photoSlotsCache==null!");
				return;
			}

			int new_x = p_x - dragStartX;
			int new_y = p_y - dragStartY;

			AppLogger.debug(TAG, "doDynamicChangelayout--->new_x = " + new_x
					+ ", new_y = " + new_y);
			// Geometry is always rebuilt from the page's slots, not the cache, so each call
			// measures the full offset from the drag start instead of adding to the last move.
			ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();

			int drag_x = this.dragHandleX;
			int drag_y = this.dragHandleY;

			// A slot flagged cropped or flipped (left or right edge) turns on horizontal clamping;
			// rotated or locked (top or bottom edge) turns on vertical clamping.
			boolean resizeNeeded = false;
			boolean rotateNeeded = false;
			for (int i = 0; photoSlots != null && i < photoSlots.size(); i++) {
				PhotoSlot slot = photoSlots.get(i);
				if (slot.cropped || slot.flipped) {
					resizeNeeded = true;
				}
				if (slot.rotated || slot.locked) {
					rotateNeeded = true;
				}
			}
			AppLogger.debug(TAG, "doDynamicChangelayout--->p_x = " + p_x
					+ ", p_y = " + p_y);
			// In the enlarge modes the pointer is clamped so it stays drag_x pixels inside
			// the page rect. For example, with pageWidth 1000, pageRect.left 0.05 and
			// drag_x 100, p_x is kept within [150, 850].
			if (page.getLayout() == WDPage.LayoutMode.ModeEnlarge
					|| page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP) {
				// position handle in bleed range
				if (resizeNeeded) {

					// drag out bleed...
					if (p_x < (int) (drag_x + pageRect.left * pageWidth)) {
						AppLogger
								.error(TAG,
										"doDynamicChangelayout--->full bleed, move out of range < . p_x = "
												+ p_x);
						p_x = (int) (drag_x + pageRect.left * pageWidth);
					}
					if (p_x > pageWidth - (int) (drag_x + pageRect.left * pageWidth)) {
						AppLogger
								.error(TAG,
										"doDynamicChangelayout--->full bleed, move out of range > . p_x = "
												+ p_x);
						p_x = pageWidth - (int) (drag_x + pageRect.left * pageWidth);
					}
					// Recompute the offset from the clamped pointer so edges stop at the page
					// limit.
					new_x = p_x - dragStartX;
				}
				if (rotateNeeded) {
					// drag out bleed...
					if (p_y < (int) (drag_y + pageRect.top * pageHeight)) {
						AppLogger
								.error(TAG,
										"doDynamicChangelayout--->full bleed, move out of range < . p_y = "
												+ p_y);
						p_y = (int) (drag_y + pageRect.top * pageHeight);
					}
					if (p_y > pageHeight - (int) (drag_y + pageRect.top * pageHeight)) {
						AppLogger
								.error(TAG,
										"doDynamicChangelayout--->full bleed, move out of range > . p_y = "
												+ p_y);
						p_y = pageHeight - (int) (drag_y + pageRect.top
								* pageHeight);
					}
					new_y = p_y - dragStartY;
				}
			}

			// Index i pairs each page slot with the cached copy at the same position, so both
			// lists must hold the same slots in the same order. new_x and new_y are shared across
			// iterations, so a limit applied for one slot also holds for every slot handled after
			// it.
			for (int i = 0; i < photoSlots.size(); i++) {
				PhotoSlot pageSlot = photoSlots.get(i);
				PhotoSlot slot = multiPhotoSlots.get(i);
				FrameLayout.LayoutParams lp;
				ImageView imageView;

				imageView = getImageViewByPhotoSlot(pageSlot);
				if (imageView == null) {
					AppLogger.error(TAG, "doDynamicChangelayout--->imageView = null! slot = "
									+ pageSlot.imagePath);
					continue;
				}
				// A slot with no edge flag does not take part in this drag, and its cached
				// geometry is left as it was.
				if (pageSlot.cropped || pageSlot.rotated || pageSlot.flipped
						|| pageSlot.locked) {
					lp = new FrameLayout.LayoutParams((int) (pageSlot.relWidth * pageWidth), (int) (pageSlot.relHeight * pageHeight));
					lp.gravity = Gravity.TOP | Gravity.LEFT;

				} else {
					AppLogger.debug(TAG, "doDynamicChangelayout--->no need to move! slot = "
									+ pageSlot.imagePath);
					continue;
				}
				// Start from the page slot's pixel rectangle; the edge moves below are applied on
				// top of it.
				lp.leftMargin = (int) (pageSlot.relX * pageWidth);
				lp.topMargin = (int) (pageSlot.relY * pageHeight);

				if (pageSlot.cropped) {
					AppLogger.debug(TAG, "doDynamicChangelayout--->isHandleOnLeft: name = "
									+ pageSlot.imagePath);
					if (new_x >= 0) {
						// drag_x is the minimum slot width in pixels. For example, with
						// relWidth 0.5, pageWidth 1000 and drag_x 100, the 500px slot lets
						// new_x reach 400 at most, leaving 100px.
						if (pageSlot.relWidth * pageWidth - Math.abs(new_x) < drag_x) {
							new_x = (int) (pageSlot.relWidth * pageWidth - drag_x);
						}
						// lastSlot also caps a rightward move when it is narrower than this slot,
						// so the smaller of the two widths sets the limit.
						if (lastSlot != null
								&& pageSlot.relWidth > lastSlot.relWidth) {
							if (lastSlot.relWidth * pageWidth
									- Math.abs(new_x) < drag_x) {
								new_x = (int) (lastSlot.relWidth * pageWidth - drag_x);
							}
						}
					} else {
						// A leftward move is bounded by dragSlot's width and stays negative; for
						// example, dragSlot 300px wide with drag_x 100 lets new_x go no lower than
						// -200.
						if (dragSlot != null
								&& dragSlot.relWidth * pageWidth
										- Math.abs(new_x) < drag_x) {
							new_x = (int) (dragSlot.relWidth * pageWidth - drag_x) * -1;
						}
					}
					// The left edge moves by new_x and the right edge stays put, so the width
					// shrinks by the same amount.
					lp.leftMargin += new_x;
					lp.width -= new_x;
				}
				// Only the width changes here, so the right edge moves and the left stays. A
				// rightward move is bounded by lastSlot; a leftward move is bounded by this slot
				// and, when it is narrower, by dragSlot.
				if (pageSlot.flipped) {
					AppLogger.debug(TAG, "doDynamicChangelayout--->isHandleOnRight: name = "
									+ pageSlot.imagePath);
					if (new_x >= 0) {
						if (lastSlot != null
								&& lastSlot.relWidth * pageWidth
										- Math.abs(new_x) < drag_x) {
							new_x = (int) (lastSlot.relWidth * pageWidth - drag_x);
						}

					} else {
						if (pageSlot.relWidth * pageWidth - Math.abs(new_x) < drag_x) {
							new_x = (int) (pageSlot.relWidth * pageWidth - drag_x) * -1;
						}
						if (dragSlot != null
								&& pageSlot.relWidth > dragSlot.relWidth) {
							if (dragSlot.relWidth * pageWidth
									- Math.abs(new_x) < drag_x) {
								new_x = (int) (dragSlot.relWidth * pageWidth - drag_x) * -1;
							}
						}
					}
					lp.width += new_x;
				}
				// The top edge moves and the bottom stays. A downward move is bounded by this slot
				// and by bottomSlot when it is shorter; an upward move is bounded by
				// bottommostSlot.
				if (pageSlot.rotated) {
					AppLogger.debug(TAG, "doDynamicChangelayout--->isHandleOnTop: name = "
									+ pageSlot.imagePath);
					if (new_y >= 0) {
						if (pageSlot.relHeight * pageHeight - Math.abs(new_y) < drag_y) {
							new_y = (int) (pageSlot.relHeight * pageHeight - drag_y);
						}
						if (bottomSlot != null && pageSlot.relHeight > bottomSlot.relHeight) {
							if (bottomSlot.relHeight * pageHeight
									- Math.abs(new_y) < drag_y) {
								new_y = (int) (bottomSlot.relHeight * pageHeight - drag_y);
							}
						}
					} else {
						if (bottommostSlot != null
								&& bottommostSlot.relHeight * pageHeight
										- Math.abs(new_y) < drag_y) {
							new_y = (int) (bottommostSlot.relHeight
									* pageHeight - drag_y)
									* -1;
						}
					}
					lp.topMargin += new_y;
					lp.height -= new_y;

				}
				// Only the height grows or shrinks, so the bottom edge moves. A downward move is
				// bounded by bottomSlot; an upward move is bounded by this slot and, when it is
				// shorter, by bottommostSlot.
				if (pageSlot.locked) {
					AppLogger.debug(TAG, "doDynamicChangelayout--->isHandleOnBottom: name = "
									+ pageSlot.imagePath);

					if (new_y >= 0) {
						if (bottomSlot != null
								&& bottomSlot.relHeight * pageHeight
										- Math.abs(new_y) < drag_y) {
							new_y = (int) (bottomSlot.relHeight * pageHeight - drag_y);
						}

					} else {
						if (pageSlot.relHeight * pageHeight - Math.abs(new_y) < drag_y) {
							new_y = (int) (pageSlot.relHeight * pageHeight - drag_y)
									* -1;
						}
						if (bottommostSlot != null
								&& pageSlot.relHeight > bottommostSlot.relHeight) {
							if (bottommostSlot.relHeight * pageHeight
									- Math.abs(new_y) < drag_y) {
								new_y = (int) (bottommostSlot.relHeight
										* pageHeight - drag_y)
										* -1;
							}
						}
					}
					lp.height += new_y;

				}
				// Only the cached copy changes, and the page keeps its old geometry until
				// savePhotoSlotCache2Real. For example, leftMargin 450 on pageWidth 1000 gives
				// relX 0.45.
				slot.relX = (float) lp.leftMargin / pageWidth;
				slot.relY = (float) lp.topMargin / pageHeight;
				slot.relWidth = (float) lp.width / pageWidth;
				slot.relHeight = (float) lp.height / pageHeight;

				invalidate();
				imageView.setLayoutParams(lp);
				// Marks the layout as edited so the next save reports the page as dirty.
				slotLayoutChanged = true;
				// The cast requires every slot image view to be an ImageTouchView.
				refreshImageTouchViewByCache((ImageTouchView) imageView, false);
			}

		}
	}

	/**
	 * Removes overlaps between cached slots. For each pair i < j that intersects, only slot i is
	 * trimmed: its bottom or right edge is pulled back to end a gap of pageWidth * 0.01 pixels
	 * before slot j. For example, with pageWidth 1000, pageHeight 800, p1.bottom 420 and p2.top
	 * 400, relHeight drops by (20 + 10) / 800 = 0.0375. Both vertical and horizontal trims can
	 * apply to one pair.
	 */
	protected void validSlotData() {

		synchronized (this) {
			for (int i = 0; i < multiPhotoSlots.size(); i++) {
				PhotoSlot slot = multiPhotoSlots.get(i);
				RectF p1 = new RectF(slot.relX * pageWidth, slot.relY
						* pageHeight, slot.relX * pageWidth + slot.relWidth
						* pageWidth, slot.relY * pageHeight + slot.relHeight
						* pageHeight);
				for (int j = i + 1; j < multiPhotoSlots.size(); j++) {
					PhotoSlot p = multiPhotoSlots.get(j);
					RectF p2 = new RectF(p.relX * pageWidth, p.relY
							* pageHeight, p.relX * pageWidth + p.relWidth
							* pageWidth, p.relY * pageHeight + p.relHeight
							* pageHeight);

					if (RectF.intersects(p1, p2)) {
						if (p1.bottom > p2.top && p1.bottom < p2.bottom) {
							AppLogger.error(TAG, "validSlotData - vertical");
							slot.relHeight = slot.relHeight
									- (p1.bottom - p2.top + pageWidth * 0.01f)
									/ pageHeight;
						}
						if (p1.right > p2.left && p1.right < p2.right) {
							AppLogger.error(TAG, "validSlotData - horizontal");
							slot.relWidth = slot.relWidth
									- (p1.right - p2.left + pageWidth * 0.01f)
									/ pageWidth;
						}

					}
				}
				// A width pushed below zero is rebuilt from slots on the same row (relY within
				// 0.01) to its right, ending 0.01 before that slot. After the first match, a
				// candidate replaces it only if it is narrower, or while the width is still
				// negative.
				if (slot.relWidth < 0) {
					for (int j = 0; j < multiPhotoSlots.size(); j++) {
						PhotoSlot p = multiPhotoSlots.get(j);
						if (!(slot.imagePath.equalsIgnoreCase(p.imagePath))) {
							if (Math.abs(slot.relY - p.relY) <= 0.01f
									&& slot.relX < p.relX) {
								float new_width = p.relX - 0.01f - slot.relX;
								if (new_width < slot.relWidth
										&& slot.relWidth > 0
										|| slot.relWidth < 0) {
									slot.relWidth = new_width;
								}
							}
						}
					}
				}
				// The same repair for height, using slots in the same column (relX within 0.01)
				// below this one.
				if (slot.relHeight < 0) {
					for (int j = 0; j < multiPhotoSlots.size(); j++) {
						PhotoSlot p = multiPhotoSlots.get(j);
						if (!(slot.imagePath.equalsIgnoreCase(p.imagePath))) {
							if (Math.abs(slot.relX - p.relX) <= 0.01f
									&& slot.relY < p.relY) {
								float new_height = p.relY - 0.01f - slot.relY;
								if (new_height < slot.relHeight
										&& slot.relHeight > 0
										|| slot.relHeight < 0) {
									slot.relHeight = new_height;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Set by each drag move and read by savePhotoSlotCache2Real, which reports it to bookEditor.
	 */
	protected boolean slotLayoutChanged = false;

	/**
	 * Each slot is copied before it is stored, so the page and the cache never share a PhotoSlot
	 * instance. slotLayoutChanged is reset only when a bookEditor is present.
	 */
	public void savePhotoSlotCache2Real() {
		synchronized (this) {
			for (int i = 0; i < multiPhotoSlots.size(); i++) {
				PhotoSlot slot = multiPhotoSlots.get(i);
				PhotoSlot newSlot = new PhotoSlot();
				newSlot.copy(slot);
				page.setPhotoSlot(slot.imagePath, newSlot);
				page.updateOppositeLayoutModeSlotData(slot);
			}
			if (bookEditor != null) {
				bookEditor.setDirty(slotLayoutChanged);
				slotLayoutChanged = false;
			}
		}
	}

	/**
	 * Replaces the cache with copies of the page's slots, so drags never edit the page directly.
	 * If the page has no slot list, the cache is left empty, and doDynamicChangelayout then
	 * returns early.
	 */
	protected void savePhotoSlotReal2Cache() {
		if (multiPhotoSlots.size() > 0) {
			multiPhotoSlots.clear();
		}
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		if (photoSlots == null) {
			AppLogger.error(TAG, "savePhotoSlotReal2Cache--->photoSlots == null");
			return;
		} else {
			for (PhotoSlot slot : photoSlots) {
				PhotoSlot copy = new PhotoSlot(slot);
				multiPhotoSlots.add(copy);
			}
		}
	}

	/**
	 * Social books ignore showWarn and use needShowLowResInSocialBook instead; a null book counts
	 * as not social.
	 */
	protected void showWarningBtn(boolean showWarn) {
		for (int i = 0; i < multiPhotoSlots.size(); i++) {
			PhotoSlot slot = multiPhotoSlots.get(i);
			ImageView child = imageViews.get(slot.imagePath);
			if (child != null) {
				if (book != null && book.isSocialBook()) {
					if (needShowLowResInSocialBook()) {
						child.setVisibility(View.VISIBLE);
					} else {
						child.setVisibility(View.GONE);
					}
					continue;
				}
				if (showWarn) {
					child.setVisibility(View.VISIBLE);
				} else {
					child.setVisibility(View.GONE);
				}
			}
		}
	}

	protected boolean isSwapping = false;

	/**
	 * Swaps the photos of two slot views. Each photo takes the other's slot index, and each view
	 * gets the other's photo at once. The target view is hidden while dragImageView animates onto
	 * the target slot and a temporary view animates into the source slot. A request made while a
	 * swap is animating is ignored; a null view or a single slot only resets the drag state.
	 */
	protected void swapPhoto(final ImageTouchView fromView, final ImageTouchView toView) {
		if (isSwapping) {
			// ignore the request when there is a swapping in progress...
			AppLogger.error(TAG, "swapPhoto: isSwapping = true");
			return;
		}

		// validate from view and to view
		if (fromView == null) {
			// no from view found, might need to reset view condition
			onSwapPhotoFinished();
			AppLogger.error(TAG, "swapPhoto--->from==null!");
			return;
		}
		if (toView == null) {
			// no to view found, might need to reset view condition
			onSwapPhotoFinished();
			AppLogger.error(TAG, "swapPhoto--->to==null!");
			return;
		}

		// Each view's tag is its slot name and must be a String; a null from-tag would fail at the
		// comparison below.
		String fromIndex = (String) fromView.getTag();
		String toIndex = (String) toView.getTag();
		AppLogger.debug(TAG, "swapPhoto--->" + fromIndex + " to " + toIndex);

		if (fromIndex.equalsIgnoreCase(toIndex)) {
			AppLogger.debug(TAG, "swapPhoto--->same slot!");
			onSwapPhotoFinished();
			return;
		}
		WDPageEditHelper fromPageEdit = fromView.getMaskHelper();
		WDPageEditHelper toPageEdit = toView.getMaskHelper();
		WDPhoto photoFrom = page.getPhoto(fromIndex);
		// toView will receive photoFrom below, so an empty source slot leaves it with no photo and
		// no mask helper; the check on photoTo does the same for fromView.
		if (photoFrom == null) {
			toView.removeMaskHelper();
		}
		WDPhoto photoTo = page.getPhoto(toIndex);
		if (photoTo == null) {
			fromView.removeMaskHelper();
		}
		if (photoFrom == null) {
			AppLogger.error(TAG, "swapPhoto--->photo_from==null!");
		} else {
			photoFrom.setSlotIndex(toIndex);
		}
		if (photoTo == null) {
			AppLogger.error(TAG, "swapPhoto--->photo_to==null!");
		} else {
			photoTo.setSlotIndex(fromIndex);
		}

		// Drawables must be BitmapDrawable; a view without one passes a null bitmap to
		// getSlotEditHelper.
		Bitmap fromBitmap = null;
		if (fromView.getDrawable() != null) {
			fromBitmap = ((BitmapDrawable) fromView.getDrawable()).getBitmap();
		}
		// The target helper pairs dragImageView with the source bitmap, and the source helper
		// pairs a fresh tempView with the target bitmap, so each image ends with the crop of the
		// slot it lands in.
		final WDPageEditHelper siteToMaskHelper = getSlotEditHelper(getPhotoSlotBySlotName(toIndex), dragImageView, fromBitmap);
		final ImageTouchView tempView = new ImageTouchView(getContext());
		Bitmap toBitmap = null;
		if (toView.getDrawable() != null) {
			toBitmap = ((BitmapDrawable) toView.getDrawable()).getBitmap();
		}
		final WDPageEditHelper siteFromMaskHelper = getSlotEditHelper(getPhotoSlotBySlotName(fromIndex), tempView, toBitmap);
		List<Animator> drawAnim = new ArrayList<Animator>();
		FrameLayout.LayoutParams fromLp = getLayoutParamsBySlot(getPhotoSlotBySlotName(fromIndex));
		FrameLayout.LayoutParams toLp = getLayoutParamsBySlot(getPhotoSlotBySlotName(toIndex));
		drawAnim.add(createSecondDragViewAnimation(toView, tempView, fromLp,
				toLp, toPageEdit, siteFromMaskHelper));
		// Brought to front so the flying image draws above the slot views.
		container.bringChildToFront(dragImageView);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.format = PixelFormat.TRANSLUCENT;
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		// For example, pageOffsetLeft 40 and leftMargin 300 give x 340; pageOffsetTop 200 with a
		// shown 60px status bar and topMargin 100 give y 240. These params only carry the target
		// rectangle into createDragimageAnimations.
		lp.x = pageOffsetLeft + toLp.leftMargin; 
		lp.y = pageOffsetTop - (DeviceUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0) + toLp.topMargin;
		lp.width = toLp.width;
		lp.height = toLp.height;

		drawAnim.add(createDragimageAnimations(lp));
		// With a mask helper, the drag image uses MATRIX scaling and also animates its crop to the
		// target helper; without one it falls back to CENTER_INSIDE.
		if (fromPageEdit != null) {
			dragImageView.setScaleType(ImageView.ScaleType.MATRIX);
			dragImageView.setInitialMaskHelper(fromPageEdit);
			// create edit-transition animation
			Animator editTransitionAnim = dragImageView.getAnimatorToMaskHelper(siteToMaskHelper, true);
			if (editTransitionAnim != null) {
				drawAnim.add(editTransitionAnim);
			}
		} else {
			dragImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		// Photos are reassigned before the animation, and toView stays hidden until the end, so
		// only the flying image shows over the target slot.
		fromView.setPhoto(photoTo);
		toView.setPhoto(photoFrom);

		toView.setVisibility(View.GONE);
		refresh();
		AnimatorSet set = new AnimatorSet();
		set.playTogether(drawAnim);
		set.setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator());
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				// isSwapping becomes true only once the set starts, and onAnimationEnd clears it
				// before calling onSwapPhotoFinished, which would otherwise return early.
				isSwapping = true;
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// finish the swap process
				isSwapping = false;
				fromView.setVisibility(View.VISIBLE);
				toView.setVisibility(View.VISIBLE);
				onSwapPhotoFinished();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
				// isSwapping is still true here, so this call returns early; the cleanup runs in
				// onAnimationEnd, which Android also calls after a cancel.
				onSwapPhotoFinished();
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
		});

		set.start();
	}

	/**
	 * Does nothing while a swap is animating. Otherwise it shows the gesture image views again and
	 * removes the drag image.
	 */
	protected void onSwapPhotoFinished() {
		if (isSwapping) {
			AppLogger.error(TAG, "onSwapPhotoFinished: isSwapping = true");
			return;
		}
		if (gestureImageView != null) {
			gestureImageView.setVisibility(View.VISIBLE);
		}
		if (m_gesture_imageView != null) {
			m_gesture_imageView.setVisibility(View.VISIBLE);
		}
		removeDragImage();
	}



	/**
	 * Builds four animators that run together, taking the drag image's left, top, width and height
	 * from dragImageParams to the target in lp. Only the left animator calls updateViewLayout.
	 * Because all four write into the same params object, each of its frames applies all four
	 * current values. For example, left 100 to 340 at the halfway point writes leftMargin 220.
	 */
	protected AnimatorSet createDragimageAnimations(WindowManager.LayoutParams lp) {
		int width = dragImageParams.width;
		int height = dragImageParams.height;
		int left = dragImageParams.leftMargin;
		int top = dragImageParams.topMargin;

		ValueAnimator lAnimator = ValueAnimator.ofInt(left, lp.x);
		lAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				dragImageParams.leftMargin = (Integer) valueAnimator.getAnimatedValue();
				container.updateViewLayout(dragImageView, dragImageParams);
			}
		});
		ValueAnimator tAnimator = ValueAnimator.ofInt(top, lp.y);
		tAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				dragImageParams.topMargin = (Integer)valueAnimator.getAnimatedValue();
			}
		});
		ValueAnimator wAnimator = ValueAnimator.ofInt(width, lp.width);
		wAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				dragImageParams.width = (Integer) valueAnimator.getAnimatedValue();
			}
		});
		ValueAnimator hAnimator = ValueAnimator.ofInt(height, lp.height);
		hAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				dragImageParams.height = (Integer) valueAnimator.getAnimatedValue();
			}
		});

		AnimatorSet aSet = new AnimatorSet();
		aSet.playTogether(lAnimator, tAnimator, wAnimator, hAnimator);
		return aSet;
	}

}
