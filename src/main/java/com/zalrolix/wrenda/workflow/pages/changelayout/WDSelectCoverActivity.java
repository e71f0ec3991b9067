/*
 * Lets the user pick a cover layout for the current photo book from a grid of live previews.
 * initData gets the candidate templates from PageViewProvider and drops foil ones when the screen
 * was opened from the foil alert. initAllPagesWithSortLogic then builds one preview page per
 * template into pagesByTemplateUid and usually reorders the templates by a face-overlap score.
 * Only after that is the CoverAdapter created, because its cells read those preview pages through
 * createPageView. Tapping a cell applies the template's foil and background rules to the book,
 * removes photos that have no slot in the new layout, and then either returns a result directly or
 * opens WDEditTextActivity with request 1007. onActivityResult passes any OK result from that
 * screen back to the caller.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.view.WDPageView.ImageLoadListener;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditTextActivity;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cover-specific version of the layout picker; currentPage, layoutTemplates, pageIndex, gridView
 * and the navigation flags are not declared here, so they come from WDSelectLayoutActivity.
 */
public class WDSelectCoverActivity extends WDSelectLayoutActivity {
	public static final String TAG = WDSelectCoverActivity.class.getSimpleName();

	/**
	 * One preview page per template UID. It is cleared and refilled by initAllPagesWithSortLogic,
	 * read by createPageView for each cell, and read again by the click handler when the same
	 * cover is chosen a second time.
	 */
	protected HashMap<String, WDPage> pagesByTemplateUid = new HashMap<String, WDPage>();

	/**
	 * Grid adapter that renders layoutTemplates by position, so the cells follow whatever order
	 * sortCoverOrders left in that list.
	 */
	protected class CoverAdapter extends BaseLayoutAdapter {
		/**
		 * Filled from the default display in the constructor and only used to decide whether cells
		 * get an extra top margin.
		 */
		private DisplayMetrics dm = new DisplayMetrics();

		public CoverAdapter(Context c) {
			super(c);
			((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutTemplate template = layoutTemplates.get(position);
			final String templateUid = template.getTemplateUID();
			View cellView = null;
			// A recycled view is reused only when its tag is viewTagPrefix plus this same template
			// UID; a view left over from another template (e.g. tagged for "A" while drawing "B")
			// is discarded and a new cell is built.
			if (convertView == null || !convertView.getTag().toString().equals(viewTagPrefix + templateUid)) { // check if can re-use
				int topMargin = 0;
				// Float.compare(...) > 0 means the density must be strictly above 3, so a density
				// of exactly 3 gets no extra margin.
				if (Float.compare(dm.density, 3) > 0) {
					topMargin = (int) WrendaCommonUtils.dipToPixels(5);
				}
				// The preview has every gesture turned off so that taps are not consumed by the
				// page and reach the cell's click listener below.
				final WDPageView pageView = (WDPageView) createPageView(templateUid);
				if (pageView != null) {
					pageView.enableTouch(false);
					pageView.enablePhotoEdit(false);
					pageView.enableDoubleTap(false);
					pageView.enableLongTap(false);
					pageView.enableSwipe(false);
					pageView.setCaptionEditable(false);
				}
				FrameLayout cellLayout = new FrameLayout(activity);
				cellLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
				FrameLayout cellLayoutInner = new SelectLayoutViewGroup(activity);

				// Books with a non-default dimension version size the cell background through
				// DimensionHelper and the page ratio; the default version scales fixed spine
				// artwork constants instead.
				if (!DimensionHelper.getInstance().isDefaultDimensionVersion(PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion())) {
					// The drop-shadow values have to be updated for this cell width before
					// getDrawableID picks the background further down.
					DimensionHelper.getInstance().updateBGValue((int) getCellWidth(), null); // first set DropShadow

					float pageRatio = getPageRatio(PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion());

					// The background frame is the page width plus the rear extra and right offset;
					// its height is the width times the page ratio plus the top offset and bottom
					// gap.
					int lpw = (int) (getCellWidth() + ArrangePageAdapter.REAR_WIDTH_EXTRA + ArrangePageAdapter.REAR_RIGHT_OFFSET);
					int lph = (int) (getCellWidth() * pageRatio + ArrangePageAdapter.REAR_TOP_OFFSET + ArrangePageAdapter.REAR_BOTTOM_GAP);
					FrameLayout.LayoutParams lpInner = new FrameLayout.LayoutParams(lpw, lph);
					lpInner.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

					lpInner.topMargin = topMargin;

					cellLayoutInner.setLayoutParams(lpInner);
					int resID = DimensionHelper.getInstance().getDrawableID(getContext(), "page_cover_front_bg", (int) getCellWidth());
					cellLayoutInner.setBackgroundResource(resID);
				} else {
					FrameLayout.LayoutParams lpInner = new FrameLayout.LayoutParams((int) getCellWidth(), (int) getCellHeight());
					// k scales the spine artwork to the cell: for a cell exactly SPINE_FRONT_WIDTH
					// wide, k is 1 and the frame takes the spread width and height unchanged.
					float k = 1.0f * lpInner.width / ArrangePageAdapter.SPINE_FRONT_WIDTH;
					lpInner.width = (int) (k * ArrangePageAdapter.SPINE_SPREAD_WIDTH);
					lpInner.height = (int) (k * ArrangePageAdapter.SPINE_SPREAD_HEIGHT);
					lpInner.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
					lpInner.topMargin = topMargin;

					cellLayoutInner.setLayoutParams(lpInner);
					cellLayoutInner.setBackgroundResource(R.drawable.page_cover_front_bg);
				}

				// The page keeps its own page size and is centred inside the larger background
				// frame.
				FrameLayout.LayoutParams pageLP = new FrameLayout.LayoutParams(pageView.getPageWidth(), pageView.getPageHeight());
				pageLP.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				cellLayoutInner.addView(pageView, pageLP);
				cellLayoutInner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();

						// Foil state and a fixed background colour are written to the book, and
						// saved, only when the page being edited is the front cover.
						if (currentPage.getPageType() == PageType.CoverFront && currentPhotoBook != null) {
							currentPhotoBook.setFoilCover(template.isFoil());

							if (template.isBgFixed())
								currentPhotoBook.setCoverBg(new ColorBackground(template.getFixedBgColor()));

							currentPhotoBook.save();
						}

						final LayoutTemplate layoutTemplate = currentPage.getLayoutTemplate();
						// Re-selecting the current template on a page that already has a photo or
						// caption does not rebuild the page; unless skipSameCover is set, the
						// stored preview replaces page 0 and the design screen opens with the
						// jumpfromselectsamecover extra.
						if (currentPage.hasPhotoOrCaptionAdded() && layoutTemplate.getTemplateUID() != null && layoutTemplate.getTemplateUID().equals(templateUid) && !skipSameCover) { // the same cover was selected again
							if (currentPhotoBook != null && pagesByTemplateUid != null && pagesByTemplateUid.containsKey(layoutTemplate.getTemplateUID())) {
								// The select-cover flags are cleared before the preview is
								// inserted so that it draws as an ordinary page inside the book.
								resetCoverPage(pagesByTemplateUid.get(layoutTemplate.getTemplateUID()));
								currentPhotoBook.replaceWithNewPage(pagesByTemplateUid.get(layoutTemplate.getTemplateUID()), 0);
							}
							Intent intent = new Intent(WDSelectCoverActivity.this, WDDesignPhotoBookActivity.class);
							intent.putExtra("jumpfromselectsamecover", 1);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
							PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
						} else {
							if (pageView == null) {
								return;
							}
							if (currentPhotoBook != null && currentPage.getPageType() == PageType.CoverFront) {
								// Changing the front cover drops any cached upselling result
								// stored under this book's UUID.
								PBCart.getInstance().clearPhotoBookUpsellingFinalResult(currentPhotoBook.getUUID());
							}

							// temp is the preview page from this cell; from here on it is what
							// gets written back or handed to the text editor.
							WDPage temp = pageView.getWDPage();
							if (temp != null) {
								temp.setShouldFilterBgBlacklist(false);
								resetCoverPage(temp);
							}

							// Cover background rules: use the new template's default unless the
							// colour was set manually; clear the background when the new template
							// has no default but the old one did; and when the template blacklists
							// backgrounds, switch to the filtered background if it differs.
							if (currentPhotoBook != null && currentPage.isCover()) {
								if (template.getDefaultBackground() != null && temp != null && !temp.getParent().isBgColorCoverManuallySet()) {
									currentPhotoBook.setCoverBg(template.getDefaultBackground());
								}
								if (template.getDefaultBackground() == null && currentPage.getLayoutTemplate() != null && currentPage.getLayoutTemplate().getDefaultBackground() != null && !currentPhotoBook.isBgColorCoverManuallySet()) {
									// if this template don't have background, and the original page have
									currentPhotoBook.clearCoverBg();
								}
								if (temp != null && template.getBackgroundBlackList() != null && template.getBackgroundBlackList().size() > 0) {
									BackgroundSpec bgAfterFilterBlacklist = temp.getBgAfterFilterBlacklist();
									BackgroundSpec bgObj = temp.getBgObj();
									if (bgObj != null && bgAfterFilterBlacklist != null) {
										if (!bgObj.equals(bgAfterFilterBlacklist)) {
											currentPhotoBook.setCoverBg(bgAfterFilterBlacklist);
										}
									}
								}
							}
							// clear invalid photo.
							if (temp != null && temp.getAllPhotos().size() > 0) {
								LayoutTemplate dstTemplate = temp.getLayoutTemplate();
								ArrayList<WDPhoto> shouldRemovedList = new ArrayList<WDPhoto>();
								ArrayList<PhotoSlot> dstPhotoSlots = dstTemplate.getLayoutTemplatePhotoSlots(temp.getLayout());
								if (dstPhotoSlots != null && dstPhotoSlots.size() > 0) {
									for (WDPhoto photo : temp.getAllPhotos()) {
										boolean hasPhoto = false;
										for (PhotoSlot photoSlot : dstPhotoSlots) {
											if (photo.getSlotName().equalsIgnoreCase(photoSlot.imagePath)) {
												hasPhoto = true;
												break;
											}
										}
										if (!hasPhoto) {
											shouldRemovedList.add(photo);
										}
									}

									for (WDPhoto photo : shouldRemovedList) {
										temp.removePhoto(photo);
									}
								}
							}

							// With existing captions, caption editing enabled and no caption
							// overflow, the page is saved and the result returned at once. In
							// every other case the text editor opens with request 1007, and its OK
							// result is passed on by onActivityResult.
							if (currentPage.getAllCaptions() != null && currentPage.getAllCaptions().size() > 0
									&& captionEditEnabled && !temp.hasExceededCaption()) {

								saveEditInfoToBook(temp);
								Intent intent = new Intent();
								if (jumpToEditPage) {
									intent.putExtra("jumptoeditpage", true);
								}
								intent.putExtra("page_index", pageIndex);
								setResult(RESULT_OK, intent);
								finish();
							} else {
								Intent intent = new Intent(WDSelectCoverActivity.this, WDEditTextActivity.class);
								intent.putExtra("page", temp);
								if (currentPhotoBook != null) {
									intent.putExtra("page_index", currentPhotoBook.getPageIndex(temp));
								}
								intent.putExtra("from", WDSelectCoverActivity.TAG);
								startActivityForResult(intent, 1007);
								overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
							}

						}
					}
				});

				cellLayout.addView(cellLayoutInner);

				/*
				 * Foil Template
				 * Add a burst ImageView on top of the cell.
				 */
				if (template.isFoil()) {
					// Foil templates get a burst image drawn over the cell in the outer layout,
					// outside the clickable inner frame.
					ImageView foilBurstView = new ImageView(activity);
					foilBurstView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					loadThumbnail(foilBurstView, DeveloperPreferences.getFoilBurstPng());
					// The burst is a square 35% of the cell height; with a cell height of 200 it
					// is 70 px, leftMargin is half the cell width minus 7, and topMargin gains 24
					// (1.75 * 70 / 5) on top of the cover-offset shift.
					int w = (int) (0.35f * getCellHeight());
					int h = (int) (0.35f * getCellHeight());
					FrameLayout.LayoutParams foilBurstLP = new FrameLayout.LayoutParams(w, h);
					foilBurstLP.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
					foilBurstLP.leftMargin = (int) (getCellWidth() / 2.0f) - (int) (0.5f * w / 5);
					foilBurstLP.topMargin = (int) (-1.0f * getCellWidth() * LayoutConstants.coverOffsetRatio / 2.0f) + (int) (1.75f * w / 5) + topMargin;
					cellLayout.addView(foilBurstView, foilBurstLP);
				}

				// This tag is the value the reuse check at the top compares against.
				cellLayout.setTag(viewTagPrefix + templateUid);
				cellView = cellLayout;
			} else {
				cellView = convertView;
			}
			return cellView;
		}

	}

	/**
	 * Loads an image into the view through the shared ImageLoader with thumbnail options. It does
	 * nothing for an empty URI or a null view, and the listener overrides only call through to
	 * super.
	 */
	private void loadThumbnail(ImageView imageView, String uri) {
		if (TextUtils.isEmpty(uri) || imageView == null) {
			return;
		}
		ImageLoader.getInstance().displayImage(uri, imageView, PurpleRainApp.getThumbnailDisplayOptions(false), new SimpleImageLoadingListener() {
			public void onLoadingStarted(String uri, View view) {
				super.onLoadingStarted(uri, view);
			}

			public void onLoadingFailed(String uri, View view, FailReason reason) {
				super.onLoadingFailed(uri, view, reason);
			}

			public void onLoadingComplete(String uri, View view, android.graphics.Bitmap loadedImage) {

				super.onLoadingComplete(uri, view, loadedImage);
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The options menu is rebuilt on every resume, and each resume also sends a screen-view
		// tracking event.
		invalidateOptionsMenu();
		TrackerHelper.sendTaplyticsView(this, "DesignBook-SelectCover");
	}

	/**
	 * Builds the preview view for one template from the page stored in pagesByTemplateUid, so
	 * initAllPagesWithSortLogic must already have run for templateUid. An image-load listener is
	 * attached only when captions may overlap the photo or the raster colour must be detected; on
	 * each loaded image it recomputes the caption colour, the raster colour, or both.
	 */
	public View createPageView(String templateUid) {
		WDPage temp = pagesByTemplateUid.get(templateUid);

		applyCoverLayout(templateUid, temp, currentPage);

		final WDPageView ret = WDPageView.allocPageViewByPageType(this, temp.getPageType());
		final boolean hasOverlap = hasOverlapCaption(templateUid);
		ret.init_SelectCover(temp, (int) getCellWidth(), (int) getCellHeight(), (!hasOverlap && !temp.shouldDetectColorForRaster()) ? null : new ImageLoadListener() {

			@Override
			public void onPageLoadingComplete(WDPageView pageView) {

			}

			@Override
			public void onImageLoadingStarted(WDPageView pageView, PhotoSlot photoSlot) {

			}

			@Override
			public void onImageLoadingFailed(WDPageView pageView, PhotoSlot photoSlot) {

			}

			@Override
			public void onImageLoadingComplete(Bitmap loadedImage, WDPageView pageView, PhotoSlot photoSlot) {
				if (hasOverlap) {
					WDPageView.getProperCaptionColorForCover(loadedImage, pageView, temp);
				}
				if (temp.shouldDetectColorForRaster()) {
					WDPageView.getProperRasterColorForCoverPage(loadedImage, pageView, temp);
				}

			}
		}, false, false);

		return ret;
	}

	/**
	 * Takes the caption slots of the template's first layout mode. If the current page has no
	 * captions and the template has caption slots, the template's overlap flag is returned.
	 * Otherwise the overlap flag counts only while the page's text colour is unchanged. With no
	 * captions and no slots, or on any exception, the result is false.
	 */
	private boolean hasOverlapCaption(String templateUid) {
		boolean hasSomeCaptions = false;
		try {
			WDPage currentPage = this.currentPage;
			LayoutTemplate lt = LayoutTemplateManager.getInstance().getLayoutTemplate(templateUid);
			ArrayList<CaptionSlot> captionSlots = lt.getLayoutTemplateCaptionSlots((WDPage.LayoutMode) lt.getLayoutModes().get(0));
			if (currentPage.getAllCaptions().size() == 0 && captionSlots != null) {
				return lt.isLayoutOverlap();
			} else {

				for (int i = 0; i < currentPage.getAllCaptions().size(); i++) {
					LayoutTemplate currentCaptionTemplate = currentPage.getLayoutTemplate();
					if (!currentPage.hasChangedTextColor()) {
						hasSomeCaptions = lt.isLayoutOverlap();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasSomeCaptions;
	}

	/**
	 * temp is the preview page and tmp the page being edited. The preview shows the template's
	 * default background only for a cover whose template background is not fixed and whose colour
	 * was not set manually. It enters select-cover mode whenever its template differs from the
	 * current page's template or the current page has none.
	 */
	private void applyCoverLayout(String templateUid, WDPage temp, WDPage tmp) {
		if (temp == null || tmp == null) {
			return;
		}
		LayoutTemplate clt = LayoutTemplateManager.getInstance().getLayoutTemplate(templateUid);
		LayoutTemplate dlt = tmp.getLayoutTemplate();

		if (tmp.isCover() && clt.getDefaultBackground() != null && !clt.isBgFixed() && !tmp.getParent().isBgColorCoverManuallySet()) {
			// show the template's default background unless the cover color was set manually
			temp.setShouldShowDefaultBackground(true);
		}

		if (dlt == null || !TextUtils.equals(dlt.getTemplateUID(), clt.getTemplateUID())) {
			temp.setInSelectCoverMode(true);
		}
	}

	/**
	 * Undoes both flags that applyCoverLayout may set, before the preview page is used as a real
	 * book page.
	 */
	private void resetCoverPage(WDPage pb) {
		if (pb != null) {
			pb.setShouldShowDefaultBackground(false);
			pb.setInSelectCoverMode(false);
		}
	}

	@Override
	protected void initData() {
		// The current page is re-attached to the current book and the provider is initialised with
		// its index and filter mode before the template list is read from it.
		if (currentPage != null) {
			currentPage.resetAdjustSlots();
			currentPage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
			PageViewProvider.instance().InitPageViewProvider_SelectCover(currentPage, currentPage.getParent().getPageIndex(currentPage), templateFilterMode);
		}
		// From the foil alert only non-foil templates are added to layoutTemplates, creating the
		// list if it is null; otherwise the provider's list is used as is.
		if (jumpFromFoilAlert) {
			List<LayoutTemplate> list = PageViewProvider.instance().getOptionalLayoutTemplateList();
			for (LayoutTemplate layoutTemplate : list) {
				if(layoutTemplate.isFoil()==false){
					if (layoutTemplates == null) {
						layoutTemplates = new ArrayList<LayoutTemplate>();
					}
					layoutTemplates.add(layoutTemplate);
				}
			}
		} else {
			layoutTemplates = PageViewProvider.instance().getOptionalLayoutTemplateList();
		}
		activity = this;
		// Preview pages must exist and be sorted before the adapter is created, because its cells
		// read pagesByTemplateUid by template UID.
		initAllPagesWithSortLogic();
		adapter = new CoverAdapter(activity);
	}

	@Override
	protected void initTitle() {
		// Index 0 is the front cover; any other index is treated as the back cover.
		if (pageIndex == 0) {
			setTitle(R.string.TXT_SELECT_COVER);
		} else {
			setTitle(R.string.TXT_SELECT_BACKCOVER);
		}
	}

	@Override
	protected void initUI() {
		super.initUI();
		// The grid scrolls to the page's current template only when caption editing is enabled and
		// the template is found in the list.
		if (captionEditEnabled) {
			if (currentPage != null) {
				int index = indexOfTemplate(currentPage.getLayoutTemplate());
				if (index >= 0) {
					gridView.setSelection(index);
				}
			}
		}
	}

	/**
	 * @return the index reference Replacement template. -1 Templates not found
	 */
	private int indexOfTemplate(LayoutTemplate lt) {
		if (lt != null && layoutTemplates != null && layoutTemplates.size() > 0) {
			for (int i = 0; i < layoutTemplates.size(); i++) {
				LayoutTemplate tempLt = layoutTemplates.get(i);
				if (lt.getTemplateUID().equalsIgnoreCase(tempLt.getTemplateUID())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Builds one preview page per template, scores how much its layout covers faces, then reorders
	 * layoutTemplates by that score. When the source photo already has eye positions, the preview
	 * pages are built but the order is not touched.
	 */
	protected void initAllPagesWithSortLogic() {
		// In both branches every template gets a preview page, and blacklist filtering is turned
		// on only for templates with a non-empty background blacklist.
		if (faceSourcePhoto != null && faceSourcePhoto.getmEyeCenter() != null && faceSourcePhoto.hasEyePosition()) {
			// nothing to sort when the source photo already has eye positions
			pagesByTemplateUid.clear();
			for (LayoutTemplate lt : layoutTemplates) {
				WDPage temp = PageViewProvider.instance().createPage(lt.getTemplateUID(), currentPage, faceSourcePhoto);
				temp.setShouldFilterBgBlacklist(lt.getBackgroundBlackList() != null && lt.getBackgroundBlackList().size() > 0);
				pagesByTemplateUid.put(lt.getTemplateUID(), temp);
			}
		} else {
			if (!pagesByTemplateUid.isEmpty()) {
				pagesByTemplateUid.clear();
			}
			// Score per template UID; a lower score means faces are hidden less, and
			// sortCoverOrders puts those templates first.
			HashMap<String, Float> facesMap = new HashMap<String, Float>();

			for (int i = 0; i < layoutTemplates.size(); i++) {

				LayoutTemplate lt = layoutTemplates.get(i);
				String tempId = lt.getTemplateUID();

				WDPage temp = PageViewProvider.instance().createPage(tempId, currentPage, faceSourcePhoto);

				if (lt.getBackgroundBlackList() != null && lt.getBackgroundBlackList().size() > 0) {
					temp.setShouldFilterBgBlacklist(true);
				} else {
					temp.setShouldFilterBgBlacklist(false);
				}

				pagesByTemplateUid.put(tempId, temp);
				ArrayList<RasterArea> rasterAreas = temp.getLayoutTemplate().getRasterAreasWithLayoutMode(temp.getLayout());
				HashMap<String, ArrayList<RectF>> facesRectMap = new HashMap<String, ArrayList<RectF>>();
				List<WDPhoto> photos = temp.getAllPhotos();
				for (WDPhoto photo : photos) {

					CartItem item = photo.getSelectedPhoto();
					if (null != item) {
						// Eye centre, face list and face count are copied from the cart item so
						// that the edit helper can compute face rectangles for this photo.
						photo.setmEyeCenter(new PointF((float) item.eyeCenterX, (float) item.eyeCenterY));
						photo.setFaces(item.faces);
						photo.setTotalFace(item.totalFace);

					}
					WDPageEditHelper helper = photo.getPhotoEditHelper();
					// If no helper exists and one cannot be made, the photo is skipped and adds no
					// face rectangles to this template's score.
					if (helper == null) {
						helper = temp.initPhotoEditHelperForCalcFaceRects(temp, photo);
						if (helper == null) {
							AppLogger.d("Better sort", "initAllPagesWithSortLogic--->photoEditHelper = null! template id = " + tempId);
							continue;
						}
					}

					helper.initFaceRect(photo);
					ArrayList<RectF> faceRects = (ArrayList<RectF>) helper.getFaceRects();
					ArrayList<RectF> mappedFaceRects = new ArrayList<RectF>();
					if (faceRects != null) {
						for (RectF faceRect : faceRects) {
							// Face rectangles are mapped from photo coordinates into page
							// coordinates through the photo's slot, so they can be compared with
							// slot and raster rectangles.
							RectF mappedRect = temp.mapRectFtoPage(faceRect, temp, photo.getSlotName());
							mappedFaceRects.add(mappedRect);
						}
					}
					if (mappedFaceRects.size() > 0) { // only photo slots with face rects go into the map
						facesRectMap.put(photo.getSlotName(), mappedFaceRects);
					}
				}
				// move the face area
				if (!this.currentPage.getLayoutTemplate().getTemplateUID().equalsIgnoreCase(tempId)) {
					temp.moveFaceToAvoidOverlapWithRaster(temp, facesRectMap, rasterAreas, null);
				}
				float weight = checkHitAreaWithFace(temp, facesRectMap, rasterAreas);
				facesMap.put(tempId, weight);
			}
			sortCoverOrders(facesMap);
		}
	}

	/**
	 * @param hashMap map with slotName rect tuples, only store photo slot which have face rects,
	 */
	protected float checkHitAreaWithFace(WDPage temp, HashMap<String, ArrayList<RectF>> hashMap, ArrayList<RasterArea> rasterAreas) {
		final LayoutTemplate templateToCheck = temp.getLayoutTemplate();

		/**
		 * if text template, we don't need check the hit area
		 */
		if (templateToCheck != null && templateToCheck.isTextOnlyTemplate()) {
			return 300;
		}
		if (hashMap == null || hashMap.size() <= 0) {
			return 0;
		}

		float ratio = getPageRatio(PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion());
		Context lastActivity = PurpleRainApp.getLastInstance();
		float aratio = 400;
		aratio = DeviceUtils.dipToPixels(lastActivity, aratio);
		if (rasterAreas == null || rasterAreas.size() == 0) { // if has no raster area, just check the face position
			float weight = computePhotoSlotFaceOverlap(temp, hashMap, rasterAreas);

			if (weight > 0) {
				weight += 100;
			}
			return weight;
		}

		float weight = computeRasterFaceOverlap(temp, hashMap, rasterAreas);

		if (weight > 0) {
			if (temp.isMaskMode()) {				
				weight += 100; //   add extra 100 weight for mask mode
			} else			
				weight += 200; // face over raster area
			AppLogger.d("Better sort", "checkHitAreaBetweenRastFace--->template id = " + temp.getLayoutTemplate().getTemplateUID() + ", weight = " + weight);
			return weight;
		}

		weight = computePhotoSlotFaceOverlap(temp, hashMap, rasterAreas);
		if (weight > 0) {
			weight += 100;
		}

		AppLogger.d("Better sort", "checkHitAreaBetweenRastFace--->template id = " + temp.getLayoutTemplate().getTemplateUID() + ", weight = " + weight);

		return weight;
	}

	/**
	 * For each face that touches its own slot, adds the share of the face lying outside the slot.
	 * A 100x100 face with 60x100 inside the slot adds (10000 - 6000) / 10000 = 0.4; a face wholly
	 * inside adds 0, and a face that misses the slot adds nothing.
	 */
	private float computePhotoSlotFaceOverlap(WDPage page, HashMap<String, ArrayList<RectF>> hashMap, ArrayList<RasterArea> rasterAreas) {
		if (hashMap == null || hashMap.size() <= 0) {
			return 0;
		}

		float ratio = getPageRatio(PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion());
		Context lastActivity = PurpleRainApp.getLastInstance();
		float aratio = 400;
		aratio = DeviceUtils.dipToPixels(lastActivity, aratio);

		List<WDPhoto> photos = page.getAllPhotos();
		ArrayList<RectF> maskRectFList = new ArrayList<RectF>();
		float totalOverlapArea = 0;

		for (WDPhoto photo : photos) {

			PhotoSlot photoSlot = page.getPhotoSlot(photo.getSlotName());
			if (photoSlot == null) {
				continue;
			}

			RectF photoSlotRect = page.mapPhotoSlottoPage(photoSlot);

			ArrayList<RectF> arrayList = hashMap.get(photo.getSlotName());
			if (arrayList == null) {
				continue;
			}

			for (RectF faceRect : arrayList) {

				// The face is copied because RectF.intersect overwrites its receiver with the
				// intersection, and faceRect is still needed unchanged for the area arithmetic.
				RectF rectF = new RectF(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom);

				boolean intersected = rectF.intersect(photoSlotRect);

				if (intersected) {
					RectF intersectRectArea = getIntersectRect(faceRect, photoSlotRect);
					float intersectArea = intersectRectArea.width() * intersectRectArea.height();
					AppLogger.d("Better sort", "2 checkHitAreaBetweenRastFace--->   template id = " + page.getLayoutTemplate().getTemplateUID() + ", intersectArea = " + intersectArea);
					if (faceRect.equals(intersectRectArea)) {
						totalOverlapArea += 0f;
					} else {
						totalOverlapArea += (faceRect.width() * faceRect.height() - intersectArea) / (faceRect.width() * faceRect.height());
					}
				}
			}
		}

		return totalOverlapArea;
	}

	/**
	 * Raster area values are scaled to pixels: horizontally by 400 dp converted to pixels,
	 * vertically by that value times the page ratio. Each face and raster pair that intersects
	 * adds the covered share of the face, e.g. 0.5 for a 100x100 face with 50x100 under the
	 * raster, or 1 if fully covered; a face under two rasters counts twice.
	 */
	private float computeRasterFaceOverlap(WDPage page, HashMap<String, ArrayList<RectF>> hashMap, ArrayList<RasterArea> rasterAreas) {
		if (hashMap == null || hashMap.size() <= 0) {
			return 0;
		}
		float ratio = getPageRatio(PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion());
		Context lastActivity = PurpleRainApp.getLastInstance();
		float aratio = 400;
		aratio = DeviceUtils.dipToPixels(lastActivity, aratio);
		float bratio = aratio * ratio;

		float wieghtZ = 0;

		ArrayList<RectF> facesRectOnPageList = new ArrayList<RectF>();
		for (Map.Entry<String, ArrayList<RectF>> entry : hashMap.entrySet()) {
			ArrayList<RectF> rectFs = entry.getValue();
			facesRectOnPageList.addAll(rectFs);
		}

		for (RasterArea rasterArea : rasterAreas) {
			RectF tempRectF = new RectF(rasterArea.left * aratio, rasterArea.top * bratio, (rasterArea.left + rasterArea.width) * aratio, (rasterArea.top + rasterArea.height) * bratio);

			for (RectF rectF : facesRectOnPageList) {
				RectF rectF2 = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
				boolean intersected = rectF2.intersect(tempRectF);

				if (intersected) {

					RectF intersectRectArea = getIntersectRect(rectF, tempRectF);
					float intersectArea = intersectRectArea.width() * intersectRectArea.height();

					AppLogger.d("Better sort", "3 checkHitAreaBetweenRastFace--->   template id = " + page.getLayoutTemplate().getTemplateUID() + ", intersectArea = " + intersectArea);
					if (rectF.equals(intersectRectArea)) {
						wieghtZ += 1f;
					} else {

						wieghtZ += (intersectArea) / (rectF.width() * rectF.height());
					}

				}
			}

		}

		return wieghtZ;
	}

	/**
	 * Returns the overlap box as the larger left and top and the smaller right and bottom, e.g.
	 * (0,0,10,10) with (5,5,20,20) gives (5,5,10,10). The result is only meaningful when the
	 * rectangles intersect, and both callers check that first.
	 */
	protected RectF getIntersectRect(RectF rect1, RectF rect2) {
		float x1 = rect1.left;
		float y1 = rect1.top;
		float x2 = rect1.right;
		float y2 = rect1.bottom;

		float x3 = rect2.left;
		float y3 = rect2.top;
		float x4 = rect2.right;
		float y4 = rect2.bottom;
		return new RectF(Math.max(x1, x3), Math.max(y1, y3), Math.min(x4, x2), Math.min(y2, y4));
	}

	/**
	 * @param hashMap Store cover template to map
	 */
	protected void sortCoverOrders(final HashMap<String, Float> hashMap) {
		Collections.sort(layoutTemplates, new Comparator<LayoutTemplate>() {
			@Override
			public int compare(LayoutTemplate lhs, LayoutTemplate rhs) {
				String a = lhs.getTemplateUID();
				String b = rhs.getTemplateUID();
				float ascore = hashMap.get(a);
				float bscore = hashMap.get(b);
				return Float.compare(ascore, bscore);
			}
		});

		for (LayoutTemplate lt : layoutTemplates) {
			AppLogger.d("Better sort", "sortCoverOrders--->checkHitAreaBetweenRastFace, template id = " + lt.getTemplateUID() + ", weight = " + hashMap.get(lt.getTemplateUID()));
		}

	}

	@Override
	public void onBackPressed() {
		// After a page merge, going back restores the book's previous revision when one loads and
		// reports undo_from_merge_page; any exception here is ignored and back navigation
		// continues.
		if (fromMergePage) {
			try {
				PhotoBook pb = PhotoBookManager.getInstance().getCurrentPhotoBook().loadPreviousRevision();
				if (pb != null) {
					PhotoBookManager.getInstance().setCurrentPhotoBook(pb);
				}

				Intent intent = new Intent();
				intent.putExtra("undo_from_merge_page", true);
				setResult(RESULT_OK, intent);
			} catch (Exception e) {
			}
		} else if (jumpToEditPage) {
			// Cancelling a jump to the edit page clears the flag and records isCancelSelectLayout
			// in preferences for other screens to read.
			jumpToEditPage = false;
			PreferenceStore.instance().putBoolean("isCancelSelectLayout", true);
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// OK results from request 1007 (text editor) or 1006 are returned to this screen's caller
		// with the jump flags added, and this picker then closes.
		if ((requestCode == 1007 || requestCode == 1006) && RESULT_OK == resultCode) {
			if (jumpToEditPage) {
				data.putExtra("jumptoeditpage", true);
			}
			if (jumpFromFoilAlert) {
				data.putExtra("isJumpFromFoilAlert", true);
			}
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
