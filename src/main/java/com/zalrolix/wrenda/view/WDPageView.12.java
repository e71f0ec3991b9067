/*
 * Holds one page of a photo layout as a FrameLayout, with references to its background, foil,
 * border and per-slot photo, caption, text-wrap and mask child views. Each onDraw refreshes the
 * slot border overlay through updateSlotBorder, and draw adds raster-area outlines when a
 * preference flag is set. In change-layout edit mode, isClickDownOnHandle finds which edges of the
 * selected slot a touch grabs and copies matching edge flags to lined-up neighbours. It then calls
 * prepareMiniumSlots to pick one extreme slot per edge. The page slot list and the multiPhotoSlots
 * cache are walked by the same index, so their order must match.
 */
package com.zalrolix.wrenda.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.RasterElement;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.changelayout.handles.EditHandleRenderer;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTappedListener {
	protected static final String TAG = "WDPageView";
	protected int pageWidth;
	protected int pageHeight;

	/**
	 * Static, so one value is shared by every instance of this view.
	 */
	protected static float scale;

	protected WDPage page = null;

	protected ImageView bottomImageView = null;
	protected ImageView foilView = null;
	/**
	 * Keyed by the slot's imagePath, which is the same string getImageViewByPhotoSlotName receives
	 * as a slot name.
	 */
	protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
	protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
	protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView> maskViews = new HashMap<String, ImageView>();
	protected ImageView borderView = null;
	protected WDSlotBorderView slotBorderView = null;
	/**
	 * isClickDownOnHandle does edge hit-testing only while this is true; otherwise it returns
	 * false at once.
	 */
	protected boolean changeLayoutEditMode = false;

	/**
	 * Exposed as isDrawFocusBorder. updateSlotBorder shows the overlay only when this is set, a
	 * photo view is selected and the page has several slots.
	 */
	protected boolean cacheEnabled = false;
	/**
	 * Index-aligned copies of page.getPhotoSlotList(). isClickDownOnHandle and prepareMiniumSlots
	 * read entry i of both lists together, and getSelectedPhotoSlotCache searches only this list.
	 */
	protected ArrayList<PhotoSlot> multiPhotoSlots = new ArrayList<PhotoSlot>();

	/**
	 * Recomputed on every onDraw, so any value set elsewhere lasts only until the next draw.
	 */
	protected boolean dropping = false;

	/**
	 * Selected photo view; its tag holds the slot name used by the selection lookups.
	 */
	ImageTouchView gestureImageView = null;
	PhotoSlot currentSlot = null;
	// crop:left flip:right rotate:top lock:bottom
	PhotoSlot dragSlot = null;
	/**
	 * These four are filled by prepareMiniumSlots. Among slots flagged on the right edge, dragSlot
	 * has the greatest u. Among bottom-edge slots, bottommostSlot has the greatest v. Among
	 * left-edge slots, lastSlot has the smallest w. Among top-edge slots, bottomSlot has the
	 * smallest x.
	 */
	PhotoSlot bottommostSlot = null;
	PhotoSlot lastSlot = null;
	PhotoSlot bottomSlot = null;

	// used for show current photo border status
	protected String currentKey = null;
	/**
	 * Edge flags for the slot named by currentKey; they are reset only when the selected slot's
	 * name changes.
	 */
	protected EditHandleRenderer.HandleFlags handleState = null;
	
	private Paint borderPaint = null;
	/**
	 * When isSwapPhoto() is true and this names an existing slot, updateSlotBorder outlines this
	 * slot instead of the selected one.
	 */
	protected String dropTargetName = null;

	/**
	 * Returns the key of a caption view whose bounds strictly contain the point; a point on the
	 * edge does not count. With overlapping captions, HashMap iteration order decides which key is
	 * returned.
	 */
	protected String isClickCaption(int localX, int localY) {
		if (captionViews == null || captionViews.size() <= 0) return null;

		Iterator<HashMap.Entry<String, TextView>> iter = captionViews.entrySet().iterator();
		while (iter.hasNext()) {
			HashMap.Entry<String, TextView> entry = iter.next();
			TextView item = entry.getValue();
			int left = item.getLeft();
			int right = item.getRight();
			int top = item.getTop();
			int bottom = item.getBottom();

			if (localX > left && localX < right) {
				if (localY > top && localY < bottom) {
					AppLogger.debug("WDPageView", "onClick caption");
					return entry.getKey().toString();
				}
			}
		}
		return null;
	}

	protected void showBorderView(boolean isShow) {
		if (borderView != null) {
			if (isShow) {
				borderView.setVisibility(View.VISIBLE);
			} else {
				borderView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Replaces the border background with the cover drawable before making it visible.
	 */
	public void showCoverBorder() {
		if (borderView != null) {
			borderView.setBackgroundResource(R.drawable.page_border_cover);
			borderView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void showPageBgView(boolean visible) {
		if (bottomImageView != null) {
			if (visible) {
				bottomImageView.setVisibility(View.VISIBLE);
			} else {
				bottomImageView.setVisibility(View.GONE);
			}
		}
	}

	public void updateViewInEditPageMode() {
		showBorderView(false);
	}

	/**
	 * Compares counts only. For example, 3 photos on a 3-slot page gives true, whichever slots
	 * those photos name. A null page throws.
	 */
	public boolean isAllPhotoSlotAdded() {
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		List<WDPhoto> photos = page.getAllPhotos();
		if (photos == null || slots == null) {
			return false;
		} else {
			if (photos.size() == slots.size()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any photo names this slot, compared case-insensitively; stops at the first match.
	 */
	public boolean isSelectedPhotoSlotAdded(String slotName) {
		if (slotName == null) return false;
		List<WDPhoto> photoList = page.getAllPhotos();
		boolean isAdded = false;
		for (WDPhoto item : photoList) {
			if (item.getSlotName() != null && item.getSlotName().compareToIgnoreCase(slotName) == 0) {
				isAdded = true;
				break;
			}
		}
		return isAdded;
	}

	/**
	 * The add icon shows only while the page has no photo and no caption.
	 */
	public boolean isAddIconShown() {
		if (page.hasPhotoOrCaptionAdded())
			return false;
		else
			return true;
	}

	public boolean isMultiPhotoSlot() {
		if (page != null && page.isMultiSlot())
			return true;
		else
			return false;
	}

	public boolean isChangeLayoutEditMode() {
		return changeLayoutEditMode;
	}

	protected void setIsChangeLayoutEditMode(boolean value) {
		changeLayoutEditMode = value;
	}

	public boolean isDrawFocusBorder() {
		return cacheEnabled;
	}

	public void setIsDrawFocusBorder(boolean value) {
		cacheEnabled = value;
	}

	/**
	 * Matches on imagePath, ignoring case, and returns the first match. An empty name, or no
	 * match, gives null.
	 */
	public PhotoSlot getPhotoSlotBySlotName(String slotName) {
		if (TextUtils.isEmpty(slotName)) {
			AppLogger.error(TAG, "getPhotoSlotBySlotName--->slotName==null!");
			return null;
		}

		PhotoSlot slot = null;
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		if (photoSlots != null) {
			Iterator<PhotoSlot> iter = photoSlots.iterator();
			while (iter.hasNext()) {
				PhotoSlot item = iter.next();
				if (item.imagePath.equalsIgnoreCase(slotName)) {
					slot = item;
					break;
				}
			}
		}
		return slot;
	}

	/**
	 * Searches the cover slots of the template for the current layout, matching each element's
	 * text field against the name, ignoring case.
	 */
	public RasterElement getGraphicSlotBySlotName(String slotName) {
		if (TextUtils.isEmpty(slotName)) {
			AppLogger.error(TAG, "getGraphicSlotBySlotName--->slotName==null!");
			return null;
		}

		RasterElement slot = null;
		if (page != null && page.getLayoutTemplate() != null) {
			ArrayList<RasterElement> coverSlots = page.getLayoutTemplate().getLayoutTemplateCoverSlots(page.getLayout());
			if (coverSlots != null) {
				Iterator<RasterElement> iter = coverSlots.iterator();
				while (iter.hasNext()) {
					RasterElement item = iter.next();
					if (item.text.equalsIgnoreCase(slotName)) {
						slot = item;
						break;
					}
				}
			}
		} else {
			return null;
		}
		return slot;
	}

	/**
	 * Resolves the selected slot from the tag of the selected view, looking the view up when the
	 * field is null. The error is logged whenever that lookup happens, even if it then finds a
	 * view.
	 */
	public PhotoSlot getSelectedPhotoSlot() {
		if (gestureImageView == null) {
			gestureImageView = getM_gesture_imageView();
			AppLogger.error(TAG, "getSelectedPhotoSlot--->slot==null!");
			if (gestureImageView == null)
				return null;
		}
		String slotName = (String) gestureImageView.getTag();
		PhotoSlot slot = null;
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		if (photoSlots == null || photoSlots.isEmpty()) return slot;
		Iterator<PhotoSlot> iter = photoSlots.iterator();
		while (iter.hasNext()) {
			PhotoSlot item = iter.next();
			if (item.imagePath.equalsIgnoreCase(slotName)) {
				slot = item;
				break;
			}
		}
		return slot;
	}

	/**
	 * Same tag-based match as getSelectedPhotoSlot, but it searches the multiPhotoSlots cache,
	 * whose edge flags isClickDownOnHandle maintains.
	 */
	public PhotoSlot getSelectedPhotoSlotCache() {
		if (gestureImageView == null) {
			gestureImageView = getM_gesture_imageView();
			AppLogger.error(TAG, "getSelectedPhotoSlot--->slot==null!");
		}
		String slotName = (String) gestureImageView.getTag();
		PhotoSlot slot = null;
		Iterator<PhotoSlot> iter = multiPhotoSlots.iterator();
		while (iter.hasNext()) {
			PhotoSlot item = iter.next();
			if (item.imagePath.equalsIgnoreCase(slotName)) {
				slot = item;
				break;
			}
		}
		return slot;
	}

	public ImageView getImageViewByPhotoSlot(PhotoSlot slot) {
		if (slot == null) {
			AppLogger.error(TAG, "getImageViewByPhotoSlot--->slot==null!");
			return null;
		}

		if (photoViews == null) {
			AppLogger.error(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}

		return photoViews.get(slot.imagePath);
	}

	public ImageView getImageViewByPhotoSlotName(String slotName) {
		if (TextUtils.isEmpty(slotName)) {
			AppLogger.error(TAG, "getImageViewByPhotoSlotName--->slotName==null!");
			return null;
		}

		if (photoViews == null) {
			AppLogger.error(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}

		return photoViews.get(slotName);
	}

	/**
	 * Refreshing the overlay here keeps the border in step with each redraw of the page.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateSlotBorder();
	}

	/**
	 * Converts each area's fractions to pixels, with x as the height fraction. For example,
	 * pageWidth 1000, u 0.1 and w 0.5 give left 100 and right 600. The paint is built once and
	 * reused.
	 */
	private void drawRasterAreas(Canvas canvas) {
		if (PreferenceStore.instance().getBoolean("ShowRasterAreaBorder", false)) {
			ArrayList<RasterArea> layoutAreas = page.getLayoutTemplate().getRasterAreasWithLayoutMode(page.getLayout());
			if (layoutAreas == null) return;
			if (borderPaint == null) {
				borderPaint = new Paint();
				borderPaint.setAntiAlias(true);
				borderPaint.setColor(Color.argb(255, 67, 110, 238));
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(2);
			}
			for (RasterArea area : layoutAreas) {
				canvas.drawRect(new RectF(pageWidth * area.u, pageHeight * area.v, pageWidth * (area.u + area.w), pageHeight * (area.v + area.x)), borderPaint);
			}
		}
	}

	private void updateSlotBorder() {
		// The overlay is needed only when all three conditions hold; otherwise it is hidden and
		// nothing else runs.
		dropping = gestureImageView != null && isMultiPhotoSlot() && cacheEnabled == true;

		if (slotBorderView != null) {
			slotBorderView.setVisibility(dropping ? View.VISIBLE : View.GONE);
		}

		if (!dropping) return;

		PhotoSlot slot = getSelectedPhotoSlotCache();
		// A swap target replaces the cached selection, but only when that name resolves to a slot
		// on the page.
		if (isSwapPhoto() && dropTargetName != null) {
				if (getPhotoSlotBySlotName(dropTargetName) != null)
					slot = getPhotoSlotBySlotName(dropTargetName);
		}
		
		if (slot == null) {
			AppLogger.error(TAG, "draw--->slot==null!");
			return;
		}
		// The chosen slot holds no photo and no swap is running, so the first slot in page order
		// that holds a photo becomes the selection.
		if (isSelectedPhotoSlotAdded(slot.imagePath) == false && !isSwapPhoto()) {
			AppLogger.error(TAG, "draw-->photo is not added! slot = " + slot.imagePath);

			// fall back to the first slot that already holds a photo
			ArrayList<PhotoSlot> photos = page.getPhotoSlotList();
			PhotoSlot wantedPS = null;
			if (photos != null && !photos.isEmpty()) {
				Iterator<PhotoSlot> iter = photos.iterator();
				while (iter.hasNext()) {
					wantedPS = iter.next();
					if (isSelectedPhotoSlotAdded(wantedPS.imagePath)) {
						break;
					} else {
						wantedPS = null;
					}
				}
			}

			// No slot holds a photo, so the selection is cleared and the overlay is told to draw
			// without a slot.
			if (wantedPS == null) {
				gestureImageView = null;
				if (slotBorderView != null)
					slotBorderView.invalidate(page, null, pageWidth, pageHeight, null, null);
				return;
			}

			slot = wantedPS;
			ImageView imgView = getImageViewByPhotoSlot(wantedPS);
			// This cast requires the photo views to be ImageTouchView instances.
			gestureImageView = (ImageTouchView) imgView;
		}

		// checkHandle only ever turns flags on, so the flags build up across draws while the same
		// slot stays selected. Resetting on a change of slot stops one slot's edges carrying over
		// to the next.
		if (handleState == null) {
			handleState = new EditHandleRenderer.HandleFlags();
		}
		if (!TextUtils.isEmpty(currentKey) && currentKey.equalsIgnoreCase(slot.imagePath)) {

		} else {
			handleState.reset();
			currentKey = slot.imagePath;
		}

		ArrayList<RasterElement> coverTemplateAreas = null;
		// Normal pages outside mask mode get edge handles. Covers and mask-mode pages get the
		// cover template areas instead. Any other page type gets neither, and a failed template
		// lookup leaves the areas null.
		if (page.getPageType() == WDPage.PageType.Page && !page.isMaskMode()) {
	        checkHandle(slot, handleState);
		}
		else if( page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear || (page.getPageType() == WDPage.PageType.Page && page.isMaskMode())) {
			try {
				coverTemplateAreas = page.getLayoutTemplate().getLayoutTemplateCoverSlots(page.getLayout());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (slotBorderView != null)
			slotBorderView.invalidate(page, slot, pageWidth, pageHeight, handleState, coverTemplateAreas);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Outlines are drawn after super.draw so they sit on top of the child views.
		super.draw(canvas);
		drawRasterAreas(canvas);
	}
	
	/**
	 * Turns on an edge flag when another slot's opposite edge lies within 30 px. For example, at
	 * pageWidth 800, a slot at u 0.5 has its left edge at 400. A neighbour with u 0.1 and w 0.38
	 * ends at 384, a gap of 16, so showLeft is set. The slot itself is skipped by name.
	 */
	protected void checkHandle(PhotoSlot slot, EditHandleRenderer.HandleFlags param) {
		if (slot == null) {
			AppLogger.error(TAG, "checkHandle--->slot==null!");
			return;
		}
		if (param == null) {
			AppLogger.error(TAG, "checkHandle--->param==null!");
			return;
		}
		// A dimension below 100 is multiplied by 100 before the 30 px test, so a width of 8 is
		// measured as 800.
		int realwidth = pageWidth >= 100 ? pageWidth : 100 * pageWidth;
		int realheight = pageHeight >= 100 ? pageHeight : 100 * pageHeight;
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		Iterator<PhotoSlot> iter = slots.iterator();
		while (iter.hasNext()) {
			PhotoSlot item = iter.next();
			if (slot.imagePath.equalsIgnoreCase(item.imagePath))
				continue;
			if (param.showLeft == false && Math.abs(slot.u * realwidth - (item.u * realwidth + item.w * realwidth)) <= 30) {
				param.showLeft = true;
			}
			if (param.showTop == false && Math.abs(slot.v * realheight - (item.v * realheight + item.x * realheight)) <= 30) {
				param.showTop = true;
			}
			if (param.showRight == false && Math.abs(slot.u * realwidth + slot.w * realwidth - (item.u * realwidth)) <= 30) {
				param.showRight = true;
			}
			if (param.showBottom == false && Math.abs(slot.v * realheight + slot.x * realheight - (item.v * realheight)) <= 30) {
				param.showBottom = true;
			}
		}
	}

	/**
	 * Returns false only when both views exist and their tags differ, ignoring case; the tag of
	 * the selected view must be a non-null String.
	 */
	protected boolean isClickSelectedSlot() {
		ImageView preSelected = getImageViewByPhotoSlotName(currentKey);
		if (gestureImageView != null) {
			if (preSelected != null) {
				String currentSlot = (String) gestureImageView.getTag();
				String preSlot = (String) preSelected.getTag();
				if (!currentSlot.equalsIgnoreCase(preSlot)) {
					AppLogger.error(TAG, "isClickDownOnHandle--->different slot!");
					return false;
				}
			}
		}
		return true;
	}

	protected boolean isClickDownOnHandle(int localX, int localY) {
		// Locks on the same monitor as prepareMiniumSlots, so the edge flags and the extreme slots
		// are updated together.
		synchronized (this) {
			if (changeLayoutEditMode) {
				if (multiPhotoSlots == null || multiPhotoSlots.size() <= 0) {
					AppLogger.error(TAG, "isClickDownOnHandle--->m_photoSlotsCache==null!");
					return false;
				}
	
				isClickSelectedSlot();
				currentSlot = getSelectedPhotoSlot();
				if (currentSlot == null) {
					AppLogger.error(TAG, "isClickDownOnHandle--->currentSlot==null!");
					return false;
				}
				RectF margin = page.getLayoutTemplate().getDefaultLayoutMargins();
				// clickH is an 80 px wide band centred on the touch x across the full height;
				// testing with y 1 leaves only x to decide. For example, localX 300 with a left
				// edge at 0.35 × 800 = 280 lies in [260, 340), so crop_enable is set.
				Rect clickH = new Rect((int) (localX - 40), 0, (int) (localX + 40), pageHeight);
				// In enlarge layouts, a touch within 40 px of the page's left or right side grabs
				// no horizontal edge. Default layouts apply the same rule to the margin lines,
				// which are fractions of the page width.
				if ((page.getLayout() == WDPage.LayoutMode.ModeEnlarge || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP)
						&& (Math.abs(localX) <= 40 || Math.abs(localX - pageWidth) <= 40)) {
					currentSlot.crop_enable = false;
					currentSlot.flip_enable = false;
				} else if ((page.getLayout() == WDPage.LayoutMode.ModeDefault || page.getLayout() == WDPage.LayoutMode.ModeDefaultCP)
						&& (Math.abs(localX - margin.left * pageWidth) <= 40 || Math.abs(localX
								- (pageWidth - margin.right * pageWidth)) <= 40)) {
					currentSlot.crop_enable = false;
					currentSlot.flip_enable = false;
				} else {
					currentSlot.crop_enable = clickH.contains((int) (currentSlot.u * pageWidth), 1);
					currentSlot.flip_enable = clickH.contains(
							(int) (currentSlot.u * pageWidth + currentSlot.w * pageWidth), 1);
				}
	
				// The same test applied vertically: rotate is the top edge and lock is the bottom
				// edge.
				Rect clickV = new Rect(0, (int) (localY - 40), pageWidth, (int) (localY + 40));
				if ((page.getLayout() == WDPage.LayoutMode.ModeEnlarge || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP)
						&& (Math.abs(localY) <= 40 || Math.abs(localY - pageHeight) <= 40)) {
					currentSlot.rot_enable = false;
					currentSlot.lock_enable = false;
				} else if ((page.getLayout() == WDPage.LayoutMode.ModeDefault || page.getLayout() == WDPage.LayoutMode.ModeDefaultCP)
						&& (Math.abs(localY - margin.top * pageHeight) <= 40 || Math.abs(localY
								- (pageHeight - margin.bottom * pageHeight)) <= 40)) {
					currentSlot.rot_enable = false;
					currentSlot.lock_enable = false;
				} else {
					currentSlot.rot_enable = clickV.contains(1, (int) (currentSlot.v * pageHeight));
					currentSlot.lock_enable = clickV
							.contains(1, (int) (currentSlot.v * pageHeight + currentSlot.x * pageHeight));
				}
	
				// The selected slot's flags are copied into both lists. Every other slot has its
				// flags cleared, then gets flags on edges that line up with a grabbed edge within
				// 30 px.
				ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
				for (int i = 0; slots != null && i < slots.size(); i++) {
					PhotoSlot tempPhotoSlot = slots.get(i);
					PhotoSlot cacheSlot = multiPhotoSlots.get(i);
					if (currentSlot.imagePath.equalsIgnoreCase(tempPhotoSlot.imagePath)) {
						tempPhotoSlot.copy(currentSlot);
						cacheSlot.copy(currentSlot);
					} else {
						tempPhotoSlot.reset();
						cacheSlot.crop_enable = cacheSlot.flip_enable = cacheSlot.rot_enable = cacheSlot.lock_enable = false;
						boolean cacheValue = false;
						// A neighbour's right edge is flagged if it sits within 30 px of the
						// grabbed left edge or lines up with the grabbed right edge. Its left edge
						// is flagged if it meets the grabbed right edge or lines up with the
						// grabbed left edge. For example, a left edge at 400 and a neighbour
						// ending at 390 flags that neighbour's right edge.
						if (currentSlot.crop_enable || currentSlot.flip_enable) {
							if (currentSlot.crop_enable) {
								cacheValue = Math.abs(currentSlot.u * pageWidth
										- (tempPhotoSlot.u * pageWidth + tempPhotoSlot.w * pageWidth)) <= 30;
								tempPhotoSlot.flip_enable = cacheValue;
							}
							if (currentSlot.flip_enable) {
								cacheValue = Math
										.abs(currentSlot.u * pageWidth + currentSlot.w * pageWidth
												- (tempPhotoSlot.u * pageWidth + tempPhotoSlot.w * pageWidth)) <= 30;
								tempPhotoSlot.flip_enable |= cacheValue;
							}
	
							cacheSlot.flip_enable = tempPhotoSlot.flip_enable;
	
							if (currentSlot.flip_enable) {
								cacheValue = Math.abs(currentSlot.u * pageWidth + currentSlot.w * pageWidth
										- tempPhotoSlot.u * pageWidth) <= 30;
								tempPhotoSlot.crop_enable = cacheValue;
							}
							if (currentSlot.crop_enable) {
								cacheValue = Math
										.abs(currentSlot.u * pageWidth - tempPhotoSlot.u * pageWidth) <= 30;
								tempPhotoSlot.crop_enable |= cacheValue;
							}
	
							cacheSlot.crop_enable = tempPhotoSlot.crop_enable;
						}
	
						// Vertical counterpart: a neighbour's bottom edge is flagged against the
						// grabbed top or bottom edge, and its top edge against the grabbed bottom
						// or top edge.
						if (currentSlot.rot_enable || currentSlot.lock_enable) {
							if (currentSlot.rot_enable) {
								cacheValue = Math.abs(currentSlot.v * pageHeight
										- (tempPhotoSlot.v * pageHeight + tempPhotoSlot.x * pageHeight)) <= 30;
								tempPhotoSlot.lock_enable = cacheValue;
							}
	
							if (currentSlot.lock_enable) {
								cacheValue = Math.abs(currentSlot.v * pageHeight + currentSlot.x * pageHeight
										- (tempPhotoSlot.v * pageHeight + tempPhotoSlot.x * pageHeight)) <= 30;
								tempPhotoSlot.lock_enable |= cacheValue;
							}
	
							cacheSlot.lock_enable = tempPhotoSlot.lock_enable;
	
							if (currentSlot.lock_enable) {
								cacheValue = Math.abs(currentSlot.v * pageHeight + currentSlot.x * pageHeight
										- tempPhotoSlot.v * pageHeight) <= 30;
								tempPhotoSlot.rot_enable = cacheValue;
							}
							if (currentSlot.rot_enable) {
								cacheValue = Math.abs(currentSlot.v * pageHeight - tempPhotoSlot.v * pageHeight) <= 30;
								tempPhotoSlot.rot_enable |= cacheValue;
							}
	
							cacheSlot.rot_enable = tempPhotoSlot.rot_enable;
						}
					}
				}
	
				// Recomputed here so the extreme slots match the flags just written.
				prepareMiniumSlots();
	
				// True when the touch grabbed at least one edge of the selected slot.
				return currentSlot.crop_enable || currentSlot.flip_enable || currentSlot.rot_enable
						|| currentSlot.lock_enable;
			}
		}
		return false;
	}
	
	/**
	 * Reads the flags from the cache but returns the matching page slot objects. It loops over the
	 * cache size, so the page list must be at least that long. Comparisons are strict, so on a tie
	 * the earlier slot is kept.
	 */
	protected void prepareMiniumSlots() {
		synchronized (this) {
			dragSlot = null;
			bottommostSlot = null;
			lastSlot = null;
			bottomSlot = null;
			ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
			for (int i = 0; i < multiPhotoSlots.size(); i++) {
				PhotoSlot tempPhotoSlot = slots.get(i);
				PhotoSlot cacheSlot = multiPhotoSlots.get(i);
				// crop:left flip:right rotate:top lock:bottom
				if (cacheSlot.flip_enable) {
					if (dragSlot != null) {
						if (dragSlot.u < tempPhotoSlot.u) {
							dragSlot = tempPhotoSlot;
						}
					} else {
						dragSlot = tempPhotoSlot;
					}
				}
				if (cacheSlot.lock_enable) {
					if (bottommostSlot != null) {
						if (bottommostSlot.v < tempPhotoSlot.v) {
							bottommostSlot = tempPhotoSlot;
						}
					} else {
						bottommostSlot = tempPhotoSlot;
					}
				}
				if (cacheSlot.crop_enable) {
					if (lastSlot != null) {
						if (lastSlot.w > tempPhotoSlot.w) {
							lastSlot = tempPhotoSlot;
						}
					} else {
						lastSlot = tempPhotoSlot;
					}
				}
				if (cacheSlot.rot_enable) {
					if (bottomSlot != null) {
						if (bottomSlot.x > tempPhotoSlot.x) {
							bottomSlot = tempPhotoSlot;
						}
					} else {
						bottomSlot = tempPhotoSlot;
					}
				}
			}
		}
	}
	
	
}
