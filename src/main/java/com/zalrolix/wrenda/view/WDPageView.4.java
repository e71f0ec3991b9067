/*
 * Draws a photobook page as a FrameLayout whose photo, background and caption child views are kept
 * in maps keyed by slot name. refreshBackGroundColorPartially re-applies the page background by
 * page kind, either as a solid color or as a pattern bitmap loaded asynchronously. It then reloads
 * every background slot's template thumbnail, and finally resets add-photo placeholders and slot
 * backgrounds on the photo views. Each pattern load callback compares the requested pattern file
 * with the page's current one, so a slow load cannot overwrite a newer choice. setCaptionTracking
 * applies letter spacing to a caption view only on newer platforms and newer book versions.
 */
package com.zalrolix.wrenda.view;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.RasterElement;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.tools.MyTextView;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextLayout;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTappedListener {
	/**
	 * Value object combining a slot name, size, tag and index.
	 */
	private static class SlotKey {
		String key = null;
		SizeF  size = new SizeF(0, 0);
		private String tag;
		private int    index;

		public SlotKey(String key, SizeF size, String tag, int index) {
			this.key = key;
			this.size = size;
			this.tag = tag;
			this.index = index;
		}

		@Override
		public boolean equals(Object inData) {
			if (inData == null)
				return false;

			if (inData instanceof SlotKey == false)
				return false;

			SlotKey rhs = (SlotKey) inData;
			if (rhs.size == null)
				return false;

			if (size == null)
				return false;

			return (rhs.key.equals(key) && rhs.size.width == size.width && rhs.size.height == size.height && TextUtils.equals(rhs.tag, tag) && rhs.index == index);
		}

	}
	/**
	 * Callbacks reporting per-slot image loading progress for a page view, plus completion of the
	 * whole page.
	 */
	public interface ImageLoadListener {
		void onImageLoadingStarted(WDPageView pageview, PhotoSlot slot);

		void onImageLoadingFailed(WDPageView pageview, PhotoSlot slot);

		void onImageLoadingComplete(Bitmap bitmap, WDPageView pageview, PhotoSlot slot);

		void onPageLoadingComplete(WDPageView pageview);
	}

	protected static final String TAG = WDPageView.class.getSimpleName();
	protected WDPage			page;
	protected PhotoBook			book;
	protected RectF				displayRect;
	/**
	 * Static, so one value is shared by every WDPageView instance rather than held per page.
	 */
	protected static float		scale;

	/**
	 * These three maps are keyed by slot name; the refresh code resolves each key back to its slot
	 * with getGraphicSlotBySlotName or getPhotoSlotBySlotName.
	 */
	protected HashMap<String, ImageView>	photoViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView>	backgroundViews = new HashMap<String, ImageView>();
	protected HashMap<String, TextView>		captionViews = new HashMap<String, TextView>();
	protected int							pageHeight;
	/**
	 * When false, empty photo slots are left without the add-photo placeholder.
	 */
	protected boolean						showAdd = true;
	/**
	 * When true, empty slots always get the gray add-photo icon, whatever the page brightness.
	 */
	protected boolean						deleteEnabled = false;

	/**
	 * Only takes effect together with isMultiPhotoSlot(): empty slots then get the gray icon
	 * colour choice and a gray background.
	 */
	protected boolean   					grayPhotoSlotBg = false;

	/**
	 * The page argument supplies background settings and may differ from this.page; the
	 * mask-layout test and the icon brightness test read this.page instead. Cover and mask-layout
	 * pages only restyle when the page has a parent; the inside back cover always gets a fixed
	 * color. The photo placeholder pass at the end runs for every page kind.
	 */
	public void refreshBackGroundColorPartially(final WDPage page, boolean showCurrentPage) {
		if (page.isCover()) {
			if (page.getParent() != null) {
				if (page.isBgPattern()) {
					final String patternFile = page.getPatternFile();
					loadImage(patternFile, null, new ImageLoadingListener() {


						@Override
						public void onLoadingComplete(String imageUri, View view, final Bitmap patternImage) {
							// The pattern may have changed while the bitmap was loading; a
							// mismatch means this result is stale, so it is dropped.
							if (TextUtils.equals(patternFile, page.getPatternFile()) == false) {
								AppLogger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}
							WDPageView.this.setBackgroundColor(page.getBgColor());
							BitmapDrawable newBackground = new BitmapDrawable(getResources(), patternImage);
							setBackground(newBackground);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}


						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}
					});

					// Each background slot's thumbnail is reloaded so applyBackground can combine
					// it with the pattern state. That state is read from the page when the load
					// completes, not when it is requested.
					for (Map.Entry<String, ImageView> s : backgroundViews.entrySet()) {
						//for refresh bg color based on local bitmap of cover page
						final ImageView tmpBgView = s.getValue();
						final RasterElement slot = getGraphicSlotBySlotName(s.getKey());

						final ImageLoadingListener currentListener = new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}


							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								AppLogger.d(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
							}


							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap original) {
								applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), original, slot, tmpBgView);
							}
						};
						// The thumbnail URI is the "templatethumbnail:\\" prefix plus the slot's
						// image name, and the slot decides whether the high-resolution image is
						// used.
						loadImageScaled("templatethumbnail:\\" + slot.imageName, s.getValue(), currentListener, slot.useHighResImage());
					}
				} else {

					// Solid-color cover: the thumbnails are shown unchanged, and the color is set
					// on both this view and the cover.
					for (Map.Entry<String, ImageView> s : backgroundViews.entrySet()) {
						final ImageView tmpBgView = s.getValue();
						final RasterElement slot = getGraphicSlotBySlotName(s.getKey());
						final ImageLoadingListener currentListener = new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}


							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}


							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap original) {
								tmpBgView.setImageBitmap(original);
							}
						};
						loadImageScaled("templatethumbnail:\\" + slot.imageName, s.getValue(), currentListener, slot.useHighResImage());
					}


					setBackgroundColor(page.getBgColor());
					setCoverColor(page.getBgColor());
				}
			}
		} else if (page.getPageType() == WDPage.PageType.Page && this.page.getLayoutTemplate().isMask()) {
			if (page.getParent() != null) {
				if (page.isBgPattern()) {
					final String patternFile = page.getPatternFile();
					final ImageLoadingListener currentListener = new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}


						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}


						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap original) {
							if (TextUtils.equals(patternFile, page.getPatternFile()) == false) {
								AppLogger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}
							BitmapDrawable newBackground = new BitmapDrawable(getResources(), original);
							setBackground(newBackground);
						}


					};

					loadImage(page.getPatternFile(), null, currentListener);

					// With a pattern on a mask page the cover color is forced to white rather than
					// taken from the page.
					setCoverColor(Color.WHITE);
					for (Map.Entry<String, ImageView> s : backgroundViews.entrySet()) {
						final ImageView tmpBgView = s.getValue();

						final RasterElement slot = getGraphicSlotBySlotName(s.getKey());

						final ImageLoadingListener currentListener2 = new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}


							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							}


							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								AppLogger.d(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
							}


							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap original) {
								AppLogger.d(TAG, "onLoadingComplete: png image = " + imageUri);
								applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), original, slot, tmpBgView);
							}
						};
						loadImageScaled("templatethumbnail:\\" + slot.imageName, s.getValue(), currentListener2, slot.useHighResImage());
					}

				} else {

					for (Map.Entry<String, ImageView> s : backgroundViews.entrySet()) {
						final ImageView tmpBgView = s.getValue();
						// Not final here because the listener below only uses the image view, not
						// the slot.
						RasterElement slot = getGraphicSlotBySlotName(s.getKey());
						final ImageLoadingListener currentListener2 = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}


							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							}


							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								AppLogger.d(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
							}


							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap original) {
								tmpBgView.setImageBitmap(original);
							}
						};

						loadImageScaled("templatethumbnail:\\" + slot.imageName, s.getValue(), currentListener2, slot.useHighResImage());
					}
					setBackgroundColor(page.getBgColor());
					setCoverColor(page.getBgColor());
				}
			}
		} else if (page.isCoverBack()) {
			// The inside back cover always uses the fixed resource color; no pattern or slot
			// thumbnails are loaded for it.
			setBackgroundColor(getResources().getColor(R.color.clr_insidecover));
		} else if (page.getParent() != null) {
			if (page.isBgPattern()) {
				final String patternFile = page.getPatternFile();


				final ImageLoadingListener currentListener = new ImageLoadingListener() {


					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}


					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}


					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap original) {
						if (TextUtils.equals(patternFile, page.getPatternFile()) == false) {
							AppLogger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
							return;
						}
						BitmapDrawable newBackground = new BitmapDrawable(getResources(), original);
						setBackground(newBackground);
					}
				};

				// Unlike the cover branches, this load passes a fresh, detached ImageView instead
				// of null.
				loadImage(page.getPatternFile(), new ImageView(getContext()), currentListener);
			} else {
				setBackgroundColor(page.getBgColor());
			}
		}


		// Resets the look of each photo slot so that empty slots show the add-photo placeholder
		// and every slot's background matches the page state.
		if (photoViews != null) {
			for (Map.Entry<String, ImageView> s : photoViews.entrySet()) {
				if (s != null && TextUtils.isEmpty(s.getKey()) == false) {
					String photoSlotName = s.getKey();
					final PhotoSlot photoSlot = getPhotoSlotBySlotName(photoSlotName);
					ImageView image = s.getValue();
					if (image instanceof ImageTouchView) {
						ImageTouchView imageTouchView = (ImageTouchView) image;
						// showCurrentPage picks whether photo presence is read from this view's
						// page or from the page argument.
						WDPhoto photo = showCurrentPage ? this.page.getPhoto(photoSlotName) : page.getPhoto(photoSlotName);
						if (photo == null || photo.getSelectedPhoto() == null) {// no photo selected in photo slot
							if (showAdd) {
								// Icon choice: gray when deleting is enabled; otherwise the dark
								// icon on a light page unless gray multi-slot backgrounds apply,
								// and the white icon in every other case.
								final FrameLayout.LayoutParams params = getLayoutParamsBySlot(photoSlot);
								final BitmapDrawable addPhoto;
								if (deleteEnabled)
									addPhoto = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_gray);
								else {
									if (this.page.isBgLight() && (grayPhotoSlotBg == false || isMultiPhotoSlot() == false))
										addPhoto = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo);
									else
										addPhoto = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_white);
								}
								// Icon width is half the slot height, capped at the icon's
								// intrinsic width, and the height keeps the icon's aspect ratio.
								// For a 96×96 icon in a 300 px high slot, 150 is capped to 96
								// giving 96×96; in a 100 px slot it becomes 50×50. The integer
								// division truncates.
								Rect rect = new Rect();
								rect.right = params.height / 2;
								if (rect.right > addPhoto.getIntrinsicWidth())
									rect.right = addPhoto.getIntrinsicWidth();
								rect.bottom = rect.right * addPhoto.getIntrinsicHeight() / addPhoto.getIntrinsicWidth();
								addPhoto.setBounds(rect);
								imageTouchView.setImageDrawable(addPhoto);
								// Gray multi-slot mode gets the fixed gray background; otherwise
								// the normal slot background color is applied.
								if (grayPhotoSlotBg && isMultiPhotoSlot())
									imageTouchView.setBackgroundColor(getGrayBg());
								else
									updatePhotoSlotBackgroundColor(imageTouchView);
							}
						} else {
							// A slot that already holds a photo keeps its image; only its
							// background color is refreshed.
							updatePhotoSlotBackgroundColor(imageTouchView);
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing before Lollipop, where TextView.setLetterSpacing is unavailable, or for books
	 * older than version "1.6". It also returns silently if any argument is null. The tracking
	 * from the slot's style is multiplied by the caption's font display scale and divided by 1000
	 * before being applied. For example, a tracking of 50 becomes a letter spacing of 0.05 em.
	 */
	protected void setCaptionTracking(TextView caption, CaptionSlot slot, WDCaption wdCaption) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (WrendaCommonUtils.compareBookVersion(PhotoBookManager.getBookVersion(page), "1.6") >= 0) {
				if (caption == null || slot == null || wdCaption == null)
					return;
				float tacking = CaptionTextLayout.initCaptionTracking(page, slot.trackingStyle) * wdCaption.getTextTrackingScaleForDisplay(wdCaption.getFont());
				if (caption instanceof MyTextView) {
					((MyTextView) caption).setTracking(tacking / 1000);
				} else {
					caption.setLetterSpacing(tacking / 1000);
				}
			}
		}
	}

	/**
	 * Convenience overload that passes false as the second argument to the two-argument
	 * refreshCaption.
	 */
	protected void refreshCaption(CaptionSlot captionSlot) {
		refreshCaption(captionSlot, false);
	}

}
