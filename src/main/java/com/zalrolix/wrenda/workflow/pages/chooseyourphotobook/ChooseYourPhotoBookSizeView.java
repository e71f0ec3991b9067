/*
 * Builds one cell of a photo book size picker as a LinearLayout. The cell takes one of five forms,
 * chosen by the integer key passed to newInstance: a row of three clickable size previews
 * (optionally with the current book's cover drawn underneath), an indicator page with an upgrade
 * badge, a selectable offer item, or an offer item with a quantity counter. Offer items pick their
 * badge, background, price and description from the offer, the cart, the account and the active
 * promo overlay. The public setters and getters act only when viewType matches the form they
 * belong to, and otherwise do nothing or return a default.
 */
package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Price;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBook.PrintType;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.changelayout.SelectLayoutViewGroup;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class ChooseYourPhotoBookSizeView extends LinearLayout {
	
	public static final String TAG = ChooseYourPhotoBookSizeView.class.getSimpleName();
	
	/**
	 * Screen and book dimensions shared by every instance. They start at 0 and must be filled
	 * before newInstance builds a view type 1, because the preview geometry divides by them.
	 */
	public static class ScaleFactors {

		public static float portraitBookWidth = 0;
		public static float portraitBookHeight = 0;
		public static float landscapeBookWidth = 0;
		public static float landscapeBookHeight = 0;
		public static float displayWidth = 0;
		public static float displayHeight = 0;
	}

	/**
	 * Called from the preview images of view type 1 with the print type of the tapped preview.
	 */
	public interface OnClickImageListener {
		public void onClickImage(PrintType type);
	}

	/**
	 * Called from the quantity field of view type 4 with the cell itself, its print type and the
	 * count currently shown.
	 */
	public interface OnClickCountListener {
		public void onClickCount(View v, PhotoBook.PrintType type, int count);
	}

	/**
	 * Set by the two offer setups: FREE when a SmallHard price contains the localized free text,
	 * AGAIN when the account's last order was 6x8, NORMAL for any other SmallHard. It stays null
	 * for other print types.
	 */
	public enum UpgradeBadgeType {
		NORMAL, FREE, AGAIN
	}

	/**
	 * Index-aligned with both crop rect arrays, so preview i is sized by cropRects[i] and reports
	 * bookSizeTypes[i] when tapped.
	 */
	private final static PrintType[] bookSizeTypes = { PrintType.SmallSoft, PrintType.SmallHard, PrintType.LargeHard };

	/**
	 * Crop rects below are in this reference coordinate space. Dividing a book dimension by it
	 * gives the factor that maps a rect onto the scaled book image.
	 */
	public static final PointF PORTRAIT_REFERENCE_SIZE = new PointF(935, 875);
	public static final RectF[] portraitCropRects = { new RectF(228, 259, 719, 616), new RectF(220, 256, 723, 631), new RectF(144, 210, 832, 718) };

	/**
	 * Landscape counterpart of the portrait reference size and crop rects, with one rect per entry
	 * of bookSizeTypes.
	 */
	public static final PointF LANDSCAPE_REFERENCE_SIZE = new PointF(375, 230);
	public static final RectF[] landscapeCropRects = { new RectF(88, 47, 283, 191), new RectF(74, 25, 297, 192), new RectF(57, 12, 332, 218) };

	/**
	 * 1 means previews, 2 and 5 indicator pages, 3 a selectable item, 4 a quantity item. It stays
	 * 0 when newInstance receives no matching key.
	 */
	private int viewType;
	/** ChooseYourPhotoBook viewPagerListener **/
	private OnClickImageListener viewPagerListener;
	/** ChooseYourPhotoBook contentItemListener **/
	private OnClickCountListener contentItemListener;
	/**
	 * Set only by setupContentItemView, so it is null for view types 1, 2 and 5.
	 */
	private PrintType printType;

	/**
	 * Selection radio image. It is stored only for view types 3 and 4, and selectedContentView
	 * uses it only for type 3.
	 */
	private ImageView selectedView;
	private TextView quantityView;
	private TextView descriptionView;
	private UpgradeBadgeType upgradeBadgeType = null;
	/**
	 * Filled only for view type 1, holding one entry per thumbnail in thumbnail order.
	 */
	private ImageView[] imageViews;
	private FrameLayout[] itemGroups;
	private CirclePageIndicator indicator;
	private Context context;
	private String photoBookId;
	/**
	 * 0 adds a rendering of the current book's cover beneath each preview. A positive value
	 * combined with landscape switches the preview matrix to portrait scaling.
	 */
	private int mode;
	private boolean landscape;

	/**
	 * The plain constructors leave viewType at 0 and inflate nothing. newInstance is the path that
	 * fills the cell.
	 */
	public ChooseYourPhotoBookSizeView(Context context) {
		super(context);
	}

	public ChooseYourPhotoBookSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChooseYourPhotoBookSizeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getViewType() {
		return viewType;
	}

	/**
	 * Only the first key returned by the map's iterator is used; any other entries are ignored.
	 * photoBookId, mode and landscape are assigned before the setup call because the setup methods
	 * read them, and viewType is set first because the offer setups branch on 4 and 5. An unknown
	 * key leaves an empty view of type 0.
	 */
	public static ChooseYourPhotoBookSizeView newInstance(Context context, HashMap<Integer, Object> viewTypeContent, String photoBookId, int mode) {
		ChooseYourPhotoBookSizeView chooseYourPhotoBookSizeView = new ChooseYourPhotoBookSizeView(context);
		chooseYourPhotoBookSizeView.photoBookId = photoBookId;
		chooseYourPhotoBookSizeView.mode = mode;

		chooseYourPhotoBookSizeView.landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		if (viewTypeContent != null && viewTypeContent.size() > 0) {
			Iterator<Integer> it = viewTypeContent.keySet().iterator();
			switch (it.next()) {
			case 1:
				chooseYourPhotoBookSizeView.viewType = 1;
				int[] previewThumbnails = (int[]) viewTypeContent.get(1);
				chooseYourPhotoBookSizeView.populatePreviewImages(context, previewThumbnails);
				break;
			case 2:
				chooseYourPhotoBookSizeView.viewType = 2;
				PhotoBookOffer offer2 = (PhotoBookOffer) viewTypeContent.get(2);
				chooseYourPhotoBookSizeView.setupIndicatorView(context, offer2);
				break;
			case 3:
				chooseYourPhotoBookSizeView.viewType = 3;
				PhotoBookOffer offer3 = (PhotoBookOffer) viewTypeContent.get(3);
				chooseYourPhotoBookSizeView.setupContentItemView(context, offer3);
				break;
			case 4:
				chooseYourPhotoBookSizeView.viewType = 4;
				PhotoBookOffer offer4 = (PhotoBookOffer) viewTypeContent.get(4);
				chooseYourPhotoBookSizeView.setupContentItemView(context, offer4);
				break;
			case 5:
				chooseYourPhotoBookSizeView.viewType = 5;
				PhotoBookOffer offer5 = (PhotoBookOffer) viewTypeContent.get(5);
				chooseYourPhotoBookSizeView.setupIndicatorView(context, offer5);
				break;
			}
		}
		return chooseYourPhotoBookSizeView;
	}

	/**
	 * A non-empty id is looked up in the cart. A null or empty id falls back to the book currently
	 * being edited. Either lookup may return null.
	 */
	private PhotoBook findPhotoBook(String photoBookId) {
		PhotoBook photoBook = null;
		if (photoBookId != null && !"".equals(photoBookId)) {
			PBCart pbCart = PBCart.getInstance();
			photoBook = pbCart.getPhotoBook(photoBookId);
		} else {
			PhotoBookManager photoBookManager = PhotoBookManager.getInstance();
			photoBook = photoBookManager.getCurrentPhotoBook();
		}
		return photoBook;
	}

	/**
	 * Stacks one frame per thumbnail, each with equal weight. Inside each frame a cover preview is
	 * placed over the book's crop rect and the thumbnail is drawn on top of it. The thumbnails
	 * array may hold at most three entries, since cropRects and bookSizeTypes have three; a longer
	 * array ends in the outer catch. Any failure is only printed, leaving the frames built so far.
	 */
	private void populatePreviewImages(final Context context, final int[] previewThumbnails) {
		try {
			this.context = context;
			View view = LayoutInflater.from(this.context).inflate(R.layout.item_choose_your_photo_book, this, true);
			imageViews = new ImageView[previewThumbnails.length];
			itemGroups = new FrameLayout[previewThumbnails.length];

			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.viewpager_item);
			linearLayout.setVisibility(View.VISIBLE);

			float extraOffsetRatio = 0;
			float verticalFactor, commonFactor, horizontalFactor, verticalOffsetRatio;
			RectF[] cropRects;
			PointF referenceSize;

			if (landscape == false) {
				float displayHeightDP = ScaleFactors.displayHeight;
				// The products horizontalFactor*commonFactor and
				// verticalFactor*verticalOffsetRatio reduce to displayWidth/referenceSize.x and
				// displayHeight/referenceSize.y. Crop rects therefore map straight from reference
				// space to display space, and the book dimensions cancel out.
				horizontalFactor = (float) ScaleFactors.displayWidth / ScaleFactors.portraitBookWidth;
				verticalFactor = displayHeightDP / ScaleFactors.portraitBookHeight;
				referenceSize = PORTRAIT_REFERENCE_SIZE;
				verticalOffsetRatio = ScaleFactors.portraitBookHeight / referenceSize.y;
				commonFactor = ScaleFactors.portraitBookWidth / referenceSize.x;
				cropRects = portraitCropRects;
			} else {
				float displayHeightDP = ScaleFactors.displayHeight;
				horizontalFactor = (float) ScaleFactors.displayWidth / ScaleFactors.landscapeBookWidth;
				verticalFactor = displayHeightDP / ScaleFactors.landscapeBookHeight;
				referenceSize = LANDSCAPE_REFERENCE_SIZE;
				verticalOffsetRatio = ScaleFactors.landscapeBookHeight / referenceSize.y;
				commonFactor = ScaleFactors.landscapeBookWidth / referenceSize.x;
				cropRects = landscapeCropRects;
			}

			for (int i = 0; i < previewThumbnails.length; i++) {
				// make sure the group frame always rendered under snapshot image.
				FrameLayout snapshotGroup = new FrameLayout(this.context);
				LinearLayout.LayoutParams groupLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);

				// Example, portrait with displayWidth 1080: the factor is 1080/935, about 1.155.
				// Rect 0 has width 719-228 = 491, giving cropWidth 567 and leftMargin
				// (int)(1.155*228) = 263. The height follows from the width through the layout
				// ratio, not from the rect.
				float scaledCropWidth = horizontalFactor * commonFactor * cropRects[i].width();
				int cropWidth = (int) scaledCropWidth;
				int cropHeight = (int) (scaledCropWidth * LayoutConstants.heightToWidthRatio);

				SelectLayoutViewGroup layoutViewGrounp = new SelectLayoutViewGroup(this.context);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cropWidth, cropHeight);
				lp.gravity = Gravity.BOTTOM;
				lp.leftMargin = (int) (horizontalFactor * commonFactor * cropRects[i].left);
				// Measured from the bottom because of Gravity.BOTTOM. In portrait the margin
				// equals displayHeight*(875-bottom)/875, which is displayHeight*259/875 for rect
				// 0.
				lp.bottomMargin = (int) (verticalFactor * verticalOffsetRatio * (referenceSize.y - cropRects[i].bottom));

				// Any exception here, including a null book from findPhotoBook, is logged, and the
				// frame keeps an empty cover group.
				if (mode == 0) {
					try {
						PhotoBook photoBook = findPhotoBook(photoBookId);

						if (!photoBook.isReorder()) {
							WDPageView.PageViewListener pageViewListener = new WDPageView.PageViewListener();
							// Index 2 is LargeHard in bookSizeTypes, so only that preview renders
							// the cover without foil.
							if (i == 2) {
								pageViewListener.setNeedShowFoil(false);
							}
							pageViewListener.setMultiPreviewMode(false);
							WDPageView pageView = photoBook.getPageCoverFront().getPageView(this.context, cropWidth, cropHeight, null, pageViewListener);
							pageView.enableShowAdd(false);
							pageView.refresh();

							layoutViewGrounp.addView(pageView);
						} else {
							// Reordered books show their stored preview image instead of rendering
							// the front page. With a null or empty URL, an empty ImageView is
							// still added.
							ImageView cover = new ImageView(this.context);
							LinearLayout.LayoutParams cliLayout = new LinearLayout.LayoutParams(cropWidth, cropHeight);
							String thumbUrl = photoBook.getPreviewUrl();
							if (thumbUrl != null && !"".equals(thumbUrl)) {
								
								// File URIs get different display options from remote ones.
								boolean isFromFile = ImageDownloader.Scheme.ofUri(thumbUrl) == ImageDownloader.Scheme.FILE;
								
								ImageLoader.getInstance().displayImage(thumbUrl, cover, 
										PurpleRainApp.getThumbnailDisplayOptions(isFromFile), new SimpleImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {
										super.onLoadingStarted(imageUri, view);
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										super.onLoadingFailed(imageUri, view, failReason);
									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										super.onLoadingComplete(imageUri, view, loadedImage);
										view.setVisibility(View.VISIBLE);
									}
								});
							}
							layoutViewGrounp.addView(cover, cliLayout);
						}
					} catch (Exception e) {
						Log.e(TAG + "_Error", String.valueOf(e.getMessage()));
						e.printStackTrace();
					}

				}

				ImageView imageButton = new ImageView(this.context);
				Matrix matrix = new Matrix();
				
				// This branch overwrites horizontalFactor and verticalFactor with portrait values.
				// extraOffsetRatio is how far the width-scaled image is taller than the display.
				// Example: book 1000x1200 and display 800x600 give scale 0.8 and height 960, so
				// the image shifts up 360 and its bottom 600 pixels stay visible.
				if (mode > 0 && landscape) {
					horizontalFactor = ScaleFactors.displayWidth / ScaleFactors.portraitBookWidth;
					verticalFactor = (float) ScaleFactors.displayHeight / ScaleFactors.portraitBookHeight;
					extraOffsetRatio = ScaleFactors.portraitBookHeight * horizontalFactor - ScaleFactors.displayHeight;
					matrix.postScale(horizontalFactor, horizontalFactor);
					matrix.postTranslate(0, -extraOffsetRatio);
				} else {
					// extraOffsetRatio is still 0 here, because only the branch above assigns it
					// and its condition is the same in every iteration. The thumbnail is therefore
					// only scaled to the display width.
					matrix.postScale(horizontalFactor, horizontalFactor);
					matrix.postTranslate(0, -extraOffsetRatio);
				}

				// The matrix applies only with ScaleType.MATRIX, and both are set before the image
				// resource.
				imageButton.setImageMatrix(matrix);
				imageButton.setScaleType(ImageView.ScaleType.MATRIX);
				imageButton.setImageResource(previewThumbnails[i]);

				// A final copy of the loop index for the listener. The listener may be null,
				// because setViewPagerListener keeps it only for view type 1.
				final int tempI = i;
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (viewPagerListener != null) {
							viewPagerListener.onClickImage(bookSizeTypes[tempI]);
						}
					}
				});
				// The full-size thumbnail is added after the cover group, so it sits on top and
				// receives the taps.
				snapshotGroup.addView(layoutViewGrounp, lp);
				snapshotGroup.addView(imageButton, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				linearLayout.addView(snapshotGroup, groupLayout);

				imageViews[i] = imageButton;
				itemGroups[i] = layoutViewGrounp;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The price string is taken first because it decides the FREE badge. The badge conditions are
	 * tried in order and only the first match applies. Other print types keep the layout's default
	 * badge image, but viewType 5 skips the promo badge.
	 */
	private void setupIndicatorView(Context context, PhotoBookOffer offer) {
		this.context = context;
		View view = LayoutInflater.from(this.context).inflate(R.layout.item_choose_your_photo_book, this, true);
		FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.indicator_item);
		this.indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		frameLayout.setVisibility(View.VISIBLE);
		String strPrice = "";
		// View type 5 shows the regional price of the offer's discount; type 2 shows the offer's
		// own price string.
		if (viewType == 5) {
			strPrice = RegionHelper.getRegionPrice(offer.discount);
		} else {
			strPrice = offer.getPriceString();
		}
		ImageView freeUpdateImageView = (ImageView) view.findViewById(R.id.free_upgrade_1);
		if (offer.type == PrintType.SmallHard && strPrice.contains(PurpleRainApp.getLastInstance().getString(R.string.strFREE))) {
			freeUpdateImageView.setVisibility(View.VISIBLE);
			upgradeBadgeType = UpgradeBadgeType.FREE;
		} else if (offer.type == PrintType.SmallHard && Account.isLastOrder6x8()) {
			freeUpdateImageView.setVisibility(View.VISIBLE);
			freeUpdateImageView.setImageResource(R.drawable.burst_your_last_purchase);
			upgradeBadgeType = UpgradeBadgeType.AGAIN;
		} else if (offer.type == PrintType.SmallHard) {
			freeUpdateImageView.setVisibility(View.VISIBLE);
			freeUpdateImageView.setImageResource(R.drawable.burst_most_popular);
			upgradeBadgeType = UpgradeBadgeType.NORMAL;
		} else if (offer.type == PrintType.LargeHard && Price.getPrintBookAdvertise(findPhotoBook(this.photoBookId), offer.type)) {
			freeUpdateImageView.setVisibility(View.VISIBLE);
			
			String url = null;
			boolean isDebugFreeMonth = Price.isBookMonthFree(this.photoBookId);

			// The 10Off image is used for view type 5, or when Price.isBookMonthFree is false;
			// otherwise Only10 is used. Both URLs come from developer preferences.
			if (this.viewType == 5 || !isDebugFreeMonth) {
				url = DeveloperPreferences.getHardCoverUpgrade_10Off();
			} else {
				url = DeveloperPreferences.getHardCoverUpgrade_Only10();
			}
			loadThumbnail(freeUpdateImageView, url);
		}
		// Runs after the regular badge so that, when a promo applies, its image replaces the one
		// just chosen.
		if (this.viewType != 5) {
			applyPromoBadge(freeUpdateImageView, offer);
		}
	}

	/**
	 * Fills the offer item: title, size code, price, badge and background, description,
	 * struck-through original price. It then either turns the item into a quantity counter (view
	 * type 4) or applies the foil disabled state to the radio (type 3). selectedView and printType
	 * are stored before applyFoilDisabledState reads them.
	 */
	private void setupContentItemView(Context context, PhotoBookOffer offer) {
		this.context = context;
		// Inflating with attachToRoot true returns this view, so view.findViewById and the plain
		// findViewById calls search the same tree.
		View view = LayoutInflater.from(this.context).inflate(R.layout.item_choose_your_photo_book, this, true);
		RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.content_item);
		ImageView imageConfettiView = (ImageView) view.findViewById(R.id.image_confetti);
		ImageView freeUpdateImageView = (ImageView) view.findViewById(R.id.free_upgrade);
		ImageView selectedView = (ImageView) view.findViewById(R.id.selected);
		LinearLayout layDesc = (LinearLayout) view.findViewById(R.id.desclayout);
		LinearLayout layCount = (LinearLayout) view.findViewById(R.id.countlayout);
		LinearLayout layFreeUpdate = (LinearLayout) view.findViewById(R.id.freeupdatelayout);
		TextView tvDiscount = (TextView) findViewById(R.id.bookdiscount);
		TextView tvFreeUpdate = (TextView) view.findViewById(R.id.txt_free_upgrade);

		this.selectedView = selectedView;
		this.printType = offer.type;
		relativeLayout.setVisibility(View.VISIBLE);

		TextView titleView = (TextView) findViewById(R.id.booktype);
		if (titleView != null && offer.title != null) {
			titleView.setText(offer.title);
		}

		TextView codeView = (TextView) findViewById(R.id.booksize);
		if (codeView != null && offer.code != null) {
			codeView.setText(offer.code);
		}

		TextView priceView = (TextView) findViewById(R.id.bookprice);
		String strPrice = "";
		if (priceView != null) {
			// Same price rule as the indicator page, but keyed on view type 4. Each badge branch
			// also sets the item's background color.
			if (viewType == 4) {
				strPrice = RegionHelper.getRegionPrice(offer.discount);
			} else {
				strPrice = offer.getPriceString();
			}
			if (offer.type == PrintType.SmallHard && strPrice.contains(PurpleRainApp.getLastInstance().getString(R.string.strFREE))) {
				relativeLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.free_upgrade_background));
				upgradeBadgeType = UpgradeBadgeType.FREE;
			} else if (offer.type == PrintType.SmallHard && Account.isLastOrder6x8()) {
				freeUpdateImageView.setImageResource(R.drawable.burst_your_last_purchase);
				relativeLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.clr_white_smoke));
				upgradeBadgeType = UpgradeBadgeType.AGAIN;
			} else if (offer.type == PrintType.SmallHard) {
				freeUpdateImageView.setImageResource(R.drawable.burst_most_popular);
				relativeLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.clr_white_smoke));
				upgradeBadgeType = UpgradeBadgeType.NORMAL;
			} else if (offer.type == PrintType.LargeHard && Price.getPrintBookAdvertise(findPhotoBook(this.photoBookId), offer.type)) {
				
				String url = null;
				boolean isDebugFreeMonth = Price.isBookMonthFree(this.photoBookId);

				if (this.viewType == 4 || !isDebugFreeMonth) {
					url = DeveloperPreferences.getHardCoverUpgrade_10Off();
				} else {
					url = DeveloperPreferences.getHardCoverUpgrade_Only10();
				}
				loadThumbnail(freeUpdateImageView, url);
				
				relativeLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.selectbooksize_hardcoverupgrade_color));
			}
			// For view type 3 the promo badge and background follow the regular choice and may
			// override it.
			if (this.viewType != 4) {
				applyPromoBadge(freeUpdateImageView, offer);
				applyPromoBackground(relativeLayout, offer);
			}

			// Called for every item type; it hides the confetti image itself when viewType is 4.
			applyPromoImage(imageConfettiView, offer);

			// The price is prefixed only after the FREE check above has used the bare price
			// string.
			if (viewType == 4) {
				strPrice = String.format("%s %s", PurpleRainApp.getLastInstance().getString(R.string.only), strPrice);
			}
			priceView.setText(strPrice);
		}

		this.descriptionView = (TextView) findViewById(R.id.bookDesc);
		if (descriptionView != null && offer.note != null) {
			// The note is split on "|": the first token is the title and the second, if any, is
			// the upgrade text. In portrait all commas are removed, so "A|B,C" shows "BC".
			// Landscape removes only the exact sequence ",\r\n". The note needs at least one
			// non-empty token, or nextToken throws.
			if (offer.type == PrintType.SmallHard && strPrice.contains(PurpleRainApp.getLastInstance().getString(R.string.strFREE))) {

				String cost = "";
				StringTokenizer st = new StringTokenizer(offer.note, "|");
				String title = st.nextToken();

				descriptionView.setText(title);

				layFreeUpdate.setVisibility(View.VISIBLE);
				tvFreeUpdate.setVisibility(View.VISIBLE);

				if (st.hasMoreTokens()) {
					if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						cost = st.nextToken();
						cost = cost.replace(",", "");
						tvFreeUpdate.setText(cost);
					} else {
						cost = st.nextToken();
						cost = cost.replace(",\r\n", "");
						tvFreeUpdate.setText(cost);
					}
				}

			} else if (PhotoBookManager.getInstance().getCurrentPhotoBook()!=null && Price.isFreeBook(PhotoBookManager.getInstance().getCurrentPhotoBook(), this.printType, 1)) {
				// Example: a free count of 1 with one book already in the cart shows the
				// already-in-cart text instead of the note. A free count of 0 always shows the
				// note.
				if (Account.getPBFreeCount() > 0 && Account.getPBFreeCount() <= PBCart.getInstance().getBookItemList().size()) {
					descriptionView.setText(R.string.TXT_FREE_BOOK_ALREADY_IN_CART);
				} else {
					descriptionView.setText(offer.note);
				}
			} else  {
				descriptionView.setText(offer.note);
			}
		}

		// An empty description hides the whole description row.
		if (TextUtils.isEmpty(descriptionView.getText().toString())) {
			layDesc.setVisibility(View.GONE);
		}

		// The 0.001 tolerance absorbs float rounding, so only a real difference shows the struck
		// original price.
		if (Math.abs(offer.price - offer.originalPrice) > 0.001f && tvDiscount != null) {
			tvDiscount.setVisibility(View.VISIBLE);
			String strOriginalPrice = offer.getOriginalPriceString();
			SpannableString discountString = new SpannableString(strOriginalPrice);
			discountString.setSpan(new StrikethroughSpan(), 0, strOriginalPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvDiscount.setText(discountString);
		}

		// Quantity mode hides description, radio and badges. It keeps the discount text only for
		// an advertised LargeHard and always starts the count at 0.
		if (viewType == 4) {
			layDesc.setVisibility(View.GONE);
			layCount.setVisibility(View.VISIBLE);
			selectedView.setVisibility(View.GONE);
			freeUpdateImageView.setVisibility(View.GONE);
			tvDiscount.setVisibility((offer.type == PrintType.LargeHard && Price.getPrintBookAdvertise(findPhotoBook(this.photoBookId), offer.type)) ? VISIBLE : GONE);
			tvFreeUpdate.setVisibility(View.GONE);
			layFreeUpdate.setVisibility(View.GONE);

			this.quantityView = (TextView) findViewById(R.id.bookCount);
			if (this.quantityView != null) {
				// A LargeHard with a foil cover gets the disabled box background. The field stays
				// clickable, and the click handler below decides.
				if (printType==PrintType.LargeHard){
					PhotoBook photoBook =PhotoBookManager.getInstance().getPhotoBook(photoBookId);
					if (photoBook==null){
						photoBook =PhotoBookManager.getInstance().getCurrentPhotoBook();
					}
					if (photoBook !=null && photoBook.isFoilCover()){
						this.quantityView.setBackgroundResource(R.drawable.holidaycard_fontcolor_box_disable);
					}
				}
				this.quantityView.setText(String.format(Locale.getDefault(), "%d", 0));
				final ChooseYourPhotoBookSizeView itemView = this;
				this.quantityView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// The context must be an Activity here. When the foil alert handles the
						// tap for LargeHard, the count is not reported.
						if (printType==PrintType.LargeHard && WrendaCommonUtils.showFoilAlertDlg((Activity)context, findPhotoBook(photoBookId).getUUID(), false, null, null)){
							return;
						}
						
						// The count is read back from the field's text, which setQuantity and the
						// initial "%d" keep numeric.
						int count = Integer.parseInt(((TextView) v).getText().toString());
						contentItemListener.onClickCount(itemView, printType, count);
					}
				});
			}

		} else {
			// Only view type 3 is affected, where a foil LargeHard gets the disabled radio icon.
			applyFoilDisabledState();
		}

	}

	/**
	 * Does nothing unless a promo is active and provides select-book content. Each print type
	 * takes its image location from a different content field, and an empty field leaves the badge
	 * unchanged.
	 */
	private void applyPromoBadge(final ImageView freeUpdateImageView, final PhotoBookOffer offer) {
		if (this.isPromoActive()) {
			PromoOverlayController.PromoContent promoContent = PromoOverlayController.getCurrentPromoOverlay().getSelectBookBK();
			if (promoContent == null) {
				return;
			}
			// Types already in the cart with a positive quantity keep their regular badge.
			if (!isBookInCart(offer.type)) {
				if (offer.type == PrintType.SmallSoft) {
					if (!TextUtils.isEmpty(promoContent.buttonText)) {
						ResourceHelper.getInstance().loadImage(promoContent.buttonText, freeUpdateImageView, null);
					}
				} else if (offer.type == PrintType.SmallHard) {
					if (!TextUtils.isEmpty(promoContent.hint)) {
						ResourceHelper.getInstance().loadImage(promoContent.hint, freeUpdateImageView, null);
					}
				} else if (offer.type == PrintType.LargeHard) {
					if (!TextUtils.isEmpty(promoContent.extraInfo)) {
						ResourceHelper.getInstance().loadImage(promoContent.extraInfo, freeUpdateImageView, null);
					}
				}
			}
		}
	}

	/**
	 * Same gating as applyPromoBadge. Each type reads a hex color string from its own content
	 * field, and an unparsable value keeps the background chosen earlier.
	 */
	private void applyPromoBackground(final RelativeLayout contenItem, final PhotoBookOffer offer) {
		if (this.isPromoActive()) {
			PromoOverlayController.PromoContent promoContent = PromoOverlayController.getCurrentPromoOverlay().getSelectBookBK();
			if (promoContent == null) {
				return;
			}
			if (!isBookInCart(offer.type)) {
				if (offer.type == PrintType.SmallSoft) {
					if (!TextUtils.isEmpty(promoContent.body)) {
						try {
							contenItem.setBackgroundColor(DeviceUtils.colorWithHexString(promoContent.body));
						} catch (IllegalArgumentException e) {
							// invalid color string, keep current background
						}
					}
				} else if (offer.type == PrintType.SmallHard) {
					if (!TextUtils.isEmpty(promoContent.footerText)) {
						try {
							contenItem.setBackgroundColor(DeviceUtils.colorWithHexString(promoContent.footerText));
						} catch (IllegalArgumentException e) {
							// invalid color string, keep current background
						}
					}
				} else if (offer.type == PrintType.LargeHard) {
					if (!TextUtils.isEmpty(promoContent.deepLink)) {
						try {
							contenItem.setBackgroundColor(DeviceUtils.colorWithHexString(promoContent.deepLink));
						} catch (IllegalArgumentException e) {
							// invalid color string, keep current background
						}
					}
				}
			}
		}
	}
	
	/**
	 * The image is made invisible before any load and becomes visible only in fitImageToView. So
	 * it stays hidden for type 4, an inactive promo, missing content, a type already in the cart,
	 * or an empty URL.
	 */
	private void applyPromoImage(final ImageView promoImageView, final PhotoBookOffer offer) {
		if (offer == null) {
			return;
		}
		
		if (this.viewType == 4) {
			promoImageView.setVisibility(View.INVISIBLE);
			return;
		}
		
		if (this.isPromoActive()) {
			PromoOverlayController.PromoContent promoContent = PromoOverlayController.getCurrentPromoOverlay().getSelectBookBK();
			if (promoContent == null) {
				promoImageView.setVisibility(View.INVISIBLE);
				return;
			}
			
			promoImageView.setVisibility(View.INVISIBLE);
			
			if (!this.isBookInCart(offer.type)) {
				if (offer.type == PrintType.SmallSoft) {
					String url = null;
					// Landscape and portrait read different content fields for the same print
					// type.
					if (this.landscape) {
						url = promoContent.title;
					} else {
						url = promoContent.imageUrl;
					}
					if (!TextUtils.isEmpty(url)) {
						ResourceHelper.getInstance().loadImage(url, promoImageView, new ResourceHelper.OnImageLoadedListener(){
							@Override
							public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
								fitImageToView(promoImageView, loadedImage);
							}
						});
					}
				} else if (offer.type == PrintType.SmallHard) {
					String url = null;
					if (this.landscape) {
						url = promoContent.subtitle;
					} else {
						url = promoContent.linkUrl;
					}
					if (!TextUtils.isEmpty(url)) {
						ResourceHelper.getInstance().loadImage(url, promoImageView, new ResourceHelper.OnImageLoadedListener(){
							@Override
							public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
								fitImageToView(promoImageView, loadedImage);
							}
						});
					}
				} else if (offer.type == PrintType.LargeHard) {
					String url = null;
					if (this.landscape) {
						url = promoContent.expiry;
					} else {
						url = promoContent.code;
					}
					if (!TextUtils.isEmpty(url)) {
						ResourceHelper.getInstance().loadImage(url, promoImageView, new ResourceHelper.OnImageLoadedListener(){
							@Override
							public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
								fitImageToView(promoImageView, loadedImage);
							}
						});
					}
				}
			}
		} else {
			promoImageView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Waits for the next layout pass and then a further 300 ms, so that measured sizes and the
	 * loaded drawable are in place. It then scales the drawable uniformly to the view width.
	 * Example: a 600-wide view with a 300x200 drawable gives scale 2 and a 600x400 image. The
	 * horizontal offset is 0 because the scaled width equals the view width, and taller images are
	 * cut at the bottom.
	 */
	private void fitImageToView(final ImageView spImgView, final Bitmap bitmap) {
		if (spImgView != null) {
			spImgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (spImgView != null) {
						// Handler() binds to the looper of the calling thread, here the UI thread
						// running the layout callback.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								int width = spImgView.getMeasuredWidth();
								int height = spImgView.getMeasuredHeight();
								Drawable d = spImgView.getDrawable();
								if (d != null) {
									int realWidth = d.getIntrinsicWidth();
									int realHeight = d.getIntrinsicHeight();
									float scaleWidth = ((float) width) / (float) realWidth;
									Matrix matrix = new Matrix();
									float scale = scaleWidth;
									// scale to the view's width and center horizontally
									matrix.setScale(scale, scale);
									matrix.postTranslate((width - realWidth * scale) / 2, 0);
									spImgView.setScaleType(ImageView.ScaleType.MATRIX);
									spImgView.setImageMatrix(matrix);
								}
								// The view becomes visible even when it has no drawable.
								spImgView.setVisibility(View.VISIBLE);
							}
						}, 300);
					}

					// The listener removes itself so it runs once. removeOnGlobalLayoutListener
					// exists only from API 16, so older releases use the deprecated name.
					if (Build.VERSION.SDK_INT < 16) {
						spImgView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						spImgView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

				}
			});
		}
	}

	/**
	 * Returns true only after swapping in the disabled radio icon. That happens for a LargeHard
	 * view type 3 whose book, found by id or else the current book, has a foil cover, and callers
	 * then skip the normal selection image.
	 */
	private boolean applyFoilDisabledState() {
		if (printType == PrintType.LargeHard) {
			PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(photoBookId);
			if (photoBook == null)
				photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();

			if (photoBook != null && photoBook.isFoilCover() && viewType == 3) {
				if (selectedView != null) // disable foil radio button
				{
					selectedView.setImageResource(R.drawable.ic_toggle_radio_button_disable);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Ignored unless viewType is 3. The foil disabled icon takes precedence over both selected and
	 * unselected states.
	 */
	public void selectedContentView(boolean isSelect) {
		if (this.viewType == 3 && selectedView != null) {
			if (applyFoilDisabledState()) return;

			this.selectedView.setImageResource(isSelect ? R.drawable.ic_checkbox_marked_blue : R.drawable.ic_toggle_radio_button_off);
		}
	}

	/**
	 * Returns the indicator only for view types 2 and 5, whose layout provides it; other types
	 * return null.
	 */
	public CirclePageIndicator setIndicator(ViewPager viewPager) {
		if ((viewType == 2 || viewType == 5) && indicator != null) {
			indicator.setViewPagerWithoutListener(viewPager);
			return indicator;
		}
		return null;
	}

	/**
	 * Null for types 1, 2 and 5, since printType is set only by the offer item setup.
	 */
	public PrintType getPrintType() {
		return (viewType == 3 || viewType == 4) ? printType : null;
	}

	/**
	 * Listeners passed to a view that is not type 1 are dropped, and its previews then ignore
	 * taps.
	 */
	public void setViewPagerListener(OnClickImageListener l) {
		if (viewType == 1) {
			this.viewPagerListener = l;
		}
	}

	/**
	 * INVISIBLE keeps the description's space so neighbouring items stay aligned; only view type 3
	 * reacts.
	 */
	public void setTvdescVisibility(boolean isVisibility) {
		if (viewType == 3 && descriptionView != null) {
			if (!isVisibility) {
				descriptionView.setVisibility(INVISIBLE);
			} else {
				descriptionView.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Only view type 4 stores the listener. The quantity click calls it without a null check, so
	 * it must be set before a tap.
	 */
	public void setContentItemListener(OnClickCountListener l) {
		if (viewType == 4) {
			this.contentItemListener = l;
		}
	}

	/**
	 * Returns 0 for every view other than type 4. For type 4 it parses the field's text.
	 */
	public int getQuantity() {
		int count = 0;
		if (viewType == 4 && this.quantityView != null) {
			count = Integer.parseInt(this.quantityView.getText().toString());
		}
		return count;
	}

	public void setQuantity(int count) {
		if (viewType == 4 && this.quantityView != null) {
			this.quantityView.setText(String.valueOf(count));
		}
	}

	/**
	 * Null until an offer setup picks a SmallHard badge, and for all other print types and view
	 * types.
	 */
	public UpgradeBadgeType getSmallHardType() {
		return upgradeBadgeType;
	}

	/**
	 * Nothing is loaded for an empty link or a null view. Links are always treated as non-file
	 * URIs for the display options.
	 */
	private void loadThumbnail(final ImageView productImageView, String strLink) {
		if (!TextUtils.isEmpty(strLink) && productImageView != null) {
			ImageLoader.getInstance().displayImage(strLink, productImageView, PurpleRainApp.getThumbnailDisplayOptions(false), new SimpleImageLoadingListener() {
			});
		}
	}

	/**
	 * Only the first cart item of the given type decides: a quantity above zero gives true,
	 * otherwise the loop stops and false is returned.
	 */
	private boolean isBookInCart(final PrintType type) {
		PBCart pbCart = PBCart.getInstance();
		List<PBCart.BookItem> items = pbCart.getBookItemList();
		for (PBCart.BookItem item : items) {
			if (item.getPrintType() == type) {
				if (item.getQuantity() > 0)
					return true;
				else
					break;
			}
		}
		return false;
	}

	/**
	 * All five conditions must hold, checked in order with short-circuiting: the overlay is
	 * applicable, was not applied before or on this launch, its upgate value parses to a print
	 * type, and it has a price table key.
	 */
	private boolean isPromoActive() {
		return PromoOverlayController.getCurrentPromoOverlay().isActiveForApply()
				&& !PromoOverlayController.getCurrentPromoOverlay().hasAppliedCurrentPromoOverlay()
				&& !PromoOverlayController.getCurrentPromoOverlay().hasAppliedPromoOverlayOnCurrentLaunch()
				&& PrintType.fromString(PromoOverlayController.getCurrentPromoOverlay().getUpgate()) != null
				&& !TextUtils.isEmpty(PromoOverlayController.getCurrentPromoOverlay().getPriceTableKey());
	}

}
