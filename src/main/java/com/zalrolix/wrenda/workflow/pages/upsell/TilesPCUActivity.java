/*
 * Shows a full-screen upsell page with a background frame image, a banner, and four photo slots
 * filled from the user's photobook, plus a store button and a "no thanks" link. onCreate enters
 * upsell mode, reads the product and its first SKU, sizes the background from the shorter screen
 * side, and starts asynchronous loads for the banner, background and slot photos. Slot rectangles
 * and frame margins are kept in background-image pixels, chosen by device type once in the static
 * block, and multiplied by displayed width / bgWidth when placed. goToOrderConfirm leaves upsell
 * mode and hands off to order confirmation, and sendChoice reports each user choice to the tracker
 * and the server.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.DeviceType;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.ImageMeta;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.helper.ResourceHelper.OnImageLoadedListener;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI.APICallBack;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager.UpsellProduct;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager.UpsellSku;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class TilesPCUActivity extends BaseUpsellPaymentActivity {
	private ImageView fullScreenImage;
	private ImageView bannerImage;
	private View controlsLayout;
	private CustomPhotoView[] photoViews;
	
	/**
	 * Background image size in its own pixels; onCreate replaces these with the SKU's size or a
	 * device fallback, and every slot and margin scale divides by bgWidth.
	 */
	private float bgWidth = 750;
	private float bgHeight = 1334;
	/**
	 * Stays 0 unless the product uses a smart top margin; layoutPhotos scales it from background
	 * pixels to screen pixels.
	 */
	private int bannerTopMargin = 0;
	private int photoCount = 4;
	/**
	 * Slot rectangles in background pixels; each edge is multiplied by the display scale. With
	 * bgWidth 750 shown 1080 wide, scale is 1.44, so slot 0 gets left 178 and width 381 (265 ×
	 * 1.44).
	 */
	public static Rect[] photoRects = new Rect [] {
		new Rect(124, 433, 389, 720),
		new Rect(402, 460, 637, 728),
		new Rect(129, 741, 392, 1022),
		new Rect(406, 750, 644, 1015),
	};
	// Per-slot margins handed to CustomPhotoView.setDstMargins, scaled to the view size
	public static int[][] frameMargins = new int[][]{
		{5,-1,-1,-9,-2,-3,-2,-4},
		{0,0,3,-12,-1,-1,0,19},
		{0,0,3,-3,-3,-13,-6,6},
		{3,2,5,-4,-4,-11,-6,5},
	};
	static{
		// Runs once when the class loads, so PurpleRainApp.getLastInstance() must already be
		// available; device types other than these two keep the default tables.
		if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PHONE_1x2) {
			photoRects = new Rect [] {
					new Rect(252, 1025, 758, 1572),
					new Rect(779, 1074, 1226, 1578),
					new Rect(258, 1603, 764, 2142),
					new Rect(783, 1623, 1232, 2123),
			};
			// Each row must line up with the photoRects row of the same index, since both arrays
			// are read by slot index.
			frameMargins = new int[][]{
				{7,-2,4,-24,-9,-11,-9,42},
				{0,0,6,-8,-5,-2,0,38},
				{2,5,4,-5,-6,-26,-11,15},
				{4,4,13,-3,-4,-17,-4,14},
			};
		} else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4) {
			photoRects = new Rect [] {
					new Rect(258, 549, 765, 1101),
					new Rect(794, 597, 1245, 1111),
					new Rect(262, 1137, 776, 1680),
					new Rect(800, 1159, 1255, 1664),
			};
			frameMargins = new int[][]{
				{6,0,0,-20,-4,-4,-4,42},
				{4,4,4,10,-4,2,0,36},
				{4,2,7,0,-6,-20,-11,12},
				{2,0,8,-4,-6,-16,-6,8},
			};
		}
	}
	
	private ImageLoader imageLoader = ImageLoader.getInstance();	// Get singleton instance
	/**
	 * Cached options serve remote previews; uncached options are used for local file previews in
	 * loadPhotoSlot.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions cachedDisplayOptions;
	private com.nostra13.universalimageloader.core.DisplayImageOptions uncachedDisplayOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the layout is measured against the full screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		product = ProductCheckoutManager.PRODUCT.UPSELL_TILES;
		checkout = ProductCheckoutManager.CHECKOUT.UPSELL;
		// Missing extras leave fromMyDeals false and originalId null; originalId is then passed to
		// enterUpsellMode as is.
		if (getIntent() != null) {
			this.fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
			this.originalId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
			this._paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
		}
		
		// Must run before getProductInfo below, which reads the product for this upsell session.
		UpsellManager2.getInstance().enterUpsellMode(originalId);

		setContentView(R.layout.activity_tiles_pcu);
		fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
		bannerImage = (ImageView) findViewById(R.id.image_navigation);
		controlsLayout = findViewById(R.id.layout_ctrls);
		
		UpsellProduct upsellProduct = UpsellManager2.getInstance().getProductInfo();
		// If there is no product or SKU, this hands off to order confirmation and skips all view
		// setup; when the cart has no order entry, goToOrderConfirm returns without finishing, so
		// the bare layout stays on screen.
		if(upsellProduct == null){
			goToOrderConfirm(true);
			return ;
		}
		
		final UpsellSku upsellSku = upsellProduct.getSkus().get(0);
		if(upsellSku == null){
			goToOrderConfirm(true);
			return ;
		}
		// The int casts drop fractions. A zero in either dimension discards both and uses the
		// device default; for example, a 1440×0 size becomes 1536×2048 on PAD_3x4.
		bgWidth = (int)upsellSku.getBgImageSize().width;
		bgHeight = (int)upsellSku.getBgImageSize().height;
		if (bgWidth == 0 || bgHeight == 0) {
			if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4) {
				bgWidth = 1536;
				bgHeight = 2048;
			} else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PHONE_1x2) {
				bgWidth = 1440;
				bgHeight = 2960;
			} else {
				bgWidth = 750;
				bgHeight = 1334;
			}
		}
		if(upsellProduct.useSmartTopmargin()) {
			bannerTopMargin = upsellProduct.getBannerTopMargin();
		}
		
		// All three tables define four slots, so four photo views are created.
		photoCount = photoRects.length;

		photoViews = new CustomPhotoView[photoCount];
		FrameLayout viewContainer = (FrameLayout)findViewById(R.id.frame_layout);
		// The views are added without explicit params, so the FrameLayout gives them
		// FrameLayout.LayoutParams, which the slot code later casts to.
		for (int i = 0; i < photoCount; i ++) {
			photoViews[i] = new CustomPhotoView(this);
			viewContainer.addView(photoViews[i]);
		}
		
		// Move this up.
		fullScreenImage.bringToFront();

		// Sent on every onCreate, so recreating the activity reports SEEN again.
		sendChoice("SEEN");
		
		// Create default options which to use cache
		cachedDisplayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();
		// Create default options which DO NOT use cache
		uncachedDisplayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.resetViewBeforeLoading(true)
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
			.imageScaleType(ImageScaleType.NONE_SAFE)
			.build();

		// Must follow the option builders and the bgWidth/bgHeight setup, because layoutPhotos
		// sizes the background from them and picks an option set for each slot.
		layoutPhotos();
		
		// This overrides the banner margin that layoutPhotos just set, until the banner callback
		// recomputes it.
		if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)bannerImage.getLayoutParams();
			lp.topMargin = WrendaCommonUtils.dipToPixels(80);
		}
		/* For banner */
		ResourceHelper.getInstance().loadImage(UpsellManager2.getInstance().getProductInfo().getBannerUrl(), bannerImage, new OnImageLoadedListener() {
			// When the banner loads, its top margin is recomputed and it is stretched to screen
			// width. For example, a 750×200 bitmap on a 1080-pixel-wide screen gets height 200 ×
			// 1080 / 750 = 288 in integer math.
			@Override
			public void onLoadingCompleted(String imageUri, View view, Bitmap loadedBitmap) {
				FrameLayout.LayoutParams viewLP = (FrameLayout.LayoutParams)fullScreenImage.getLayoutParams();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)bannerImage.getLayoutParams();
				if(upsellProduct.useSmartTopmargin()) {
					lp.topMargin = upsellProduct.getBannerTopMargin();
				}
				else {
					// Same scaling as layoutPhotos: background-pixel margin × displayed height /
					// bgHeight.
					lp.topMargin = (int) (viewLP.height * bannerTopMargin / bgHeight ); 
				}
				if (loadedBitmap != null) {
					DisplayMetrics dm = new DisplayMetrics(); 
	                getWindowManager().getDefaultDisplay().getMetrics(dm); 
					lp.width = dm.widthPixels - 0;
					lp.height = loadedBitmap.getHeight() * lp.width / loadedBitmap.getWidth();
					lp.leftMargin = 0;
					lp.rightMargin = 0;
				}
				bannerImage.setLayoutParams(lp);
				
				// FIT_XY only stretches within the computed size, which already keeps the bitmap's
				// aspect ratio when a bitmap was loaded.
				bannerImage.setScaleType(ScaleType.FIT_XY);
			}
		});
		
		/* For background */
		ResourceHelper.getInstance().loadImage(upsellSku.getFramePUrl(), new ImageSize((int)bgWidth,(int)bgHeight), fullScreenImage, -1, null);
		controlsLayout.setVisibility(View.VISIBLE);
		// On default-type devices with a 16/10 screen, the controls sit 8 dp above the bottom.
		if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.DEFAULT){
			String screenRatio = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()).getScreenScale();
			if ("16/10".equals(screenRatio)) {
				ViewGroup.MarginLayoutParams llpControlLayout = (ViewGroup.MarginLayoutParams)controlsLayout.getLayoutParams();
				llpControlLayout.bottomMargin = WrendaCommonUtils.dipToPixels(8);
			}
		}
		
		/* add personalize button*/
		Button btnPersonalize = (Button) controlsLayout.findViewById(R.id.button_personalize);
		// SKU values override the layout's button text and tint only when they are non-empty.
		if(!TextUtils.isEmpty(upsellSku.getButtonName())){
			btnPersonalize.setText(upsellSku.getButtonName());
		}
		if(!TextUtils.isEmpty(upsellSku.getWelcomeCTAButtonColor())){
			ViewCompat.setBackgroundTintList(btnPersonalize, ColorStateList.valueOf(DeviceUtils.colorWithHexString(upsellSku.getWelcomeCTAButtonColor())));
		}
		btnPersonalize.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The choice is recorded and order confirmation is started before the store is
				// opened, so leaving the store lands on order confirmation, not on this page. The
				// SKU's external URL, when set, replaces the region's default store link.
				sendChoice("VIEWINSTORE");
				goToOrderConfirm(false);
				
				//Open store
				String appStoreLink = RegionHelper.getString(R.string.LINK_PHOTOTILES_APP_STORE);
				if(!TextUtils.isEmpty(upsellSku.getExternalUrl())){
					appStoreLink = upsellSku.getExternalUrl();
				}
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(appStoreLink));
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// With no app to handle the link, the error is only logged and the
				// order-confirmation handoff above still applies.
				try {
					startActivity(marketIntent);
				} catch (ActivityNotFoundException e) {
					AppLogger.e(StartActivity.class.getSimpleName(), "openStore--->no market app found!");
				}
			} 
		});
		
		/* add no thanks button*/
		TextView textNoThanks = (TextView)controlsLayout.findViewById(R.id.txt_nothanks);
		// A malformed hex colour throws inside colorWithHexString; the catch keeps the layout's
		// default text colour.
		if(!TextUtils.isEmpty(upsellSku.getNoThanksColor())){			
			try {
				textNoThanks.setTextColor(DeviceUtils.colorWithHexString(upsellSku.getNoThanksColor()));				
			} catch (Exception e) {
				e.printStackTrace();
			}					
		}
		// setFlags replaces all paint flags, so anti-aliasing has to be switched back on
		// afterwards.
		textNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		textNoThanks.getPaint().setAntiAlias(true);//抗锯齿
		textNoThanks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// When opened from My Deals, dismissing only hides the deals banner and closes the
				// page, with no choice sent and no order confirmation.
				if (fromMyDeals) {
					UpsellManager2.getInstance().setShowMyDealsBanner(false);
					finish();
				} else {
					sendChoice("NOTHANKS");
					goToOrderConfirm(true);				
				}
			} 
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rechecks the product on every resume; a SKU with no frame image has nothing to show, so
		// the page hands straight off to order confirmation.
		try {
			UpsellProduct upsellProduct = UpsellManager2.getInstance().getProductInfo();
			if(upsellProduct == null){
				goToOrderConfirm(true);
				return ;
			}
			
			final UpsellSku upsellSku = upsellProduct.getSkus().get(0);
			if(upsellSku == null){
				goToOrderConfirm(true);
				return ;
			}		
			
			//checkout if no pics
			if(TextUtils.isEmpty(upsellSku.getFramePUrl())){
				goToOrderConfirm(true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Leaves upsell mode first, then forwards the first cart order entry to OrderConfirmActivity
	 * and finishes. With an empty or null order list it returns early, leaving this activity open.
	 * Any exception is printed and reported through PhotobookLogger.
	 */
	private void goToOrderConfirm(boolean preSelected){
		
		try {
			UpsellManager2.getInstance().leaveUpsellModeAndNotifyServer(null);
			String shippingMethod = CartManager.getInstance().getShippingMethod();
			LinkedList<CartManager.OrderEntry> list = CartManager.getInstance().getOrderInfoList();
			
			if (list == null || list.size() <= 0) {
				return;
			}
			CartManager.OrderEntry orderInfo = list.get(0);
			
			Intent intent = new Intent(this, OrderConfirmActivity.class);
			// These extra keys are what OrderConfirmActivity reads; renaming one here breaks the
			// handoff.
			intent.putExtra("orderInfo", orderInfo.getResult());
			intent.putExtra("OrderSummary", orderInfo.getOrderinfo());
			intent.putExtra("ShippingMethod", shippingMethod);
			intent.putExtra("PayMethod", orderInfo.getPaymethod());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			PhotobookLogger.sendExceptionToGA(e);
		}
	}
	
	@Override
	protected void release() {
		
	}
	
	/**
	 * Uses the first photobook in the cart, falls back to the current photobook, and returns null
	 * if neither exists.
	 */
	private PhotoBook findPhotoBook() {
		PhotoBook photobook = CartManager.getInstance().getPhotoBookCart().getFirstPhotoBook(false);
		if (photobook == null) {
			photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
		} 
		if(photobook==null) {
			return null;
		}else {
			return photobook;
		}
	}
	
	/**
	 * Sizes the background view and then loads one photo per slot. The width is the shorter screen
	 * side and the height keeps the background's ratio: a 1080×1920 screen with a 750×1334
	 * background gives 1080 × 1334 / 750 = 1920.96, truncated to 1920.
	 */
	private void layoutPhotos() {
		PhotoBook photobook = findPhotoBook();
		// With no photobook, neither the background nor the banner margin is resized.
		if (photobook == null) {
			return;
		}
		
		DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int minimum = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
		
		float scale = minimum;
		FrameLayout.LayoutParams viewLP = (FrameLayout.LayoutParams)fullScreenImage.getLayoutParams();
		viewLP.width = (int)(scale);
		viewLP.height = (int)(viewLP.width * bgHeight / bgWidth);
		fullScreenImage.setLayoutParams(viewLP);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)bannerImage.getLayoutParams();
		lp.topMargin = (int) (viewLP.height * bannerTopMargin / bgHeight ); 
		bannerImage.setLayoutParams(lp);
		
		List<CartItem> usedItems = photobook.getAllUsedPhotoItems();
		if (usedItems == null || usedItems.size() == 0) {
			return;
		}
		for (int i = 0; i < photoCount; i ++) {
			CartItem item = null;
			// With fewer used photos than slots, the last photo repeats. For example, two items
			// fill slots 0 and 1 with items 0 and 1, and slots 2 and 3 with item 1.
			if (i >= usedItems.size()) {
				item = usedItems.get(usedItems.size() - 1);
			} else {
				item = usedItems.get(i);
			}
			WDPage wdPage = null;
			WDPhoto wdPhoto = null;
			List<WDPage> allPages = photobook.getAllPages();
			// Finds the page holding a photo whose item ID matches; the break keeps wdPhoto on
			// that match.
			for (int k = 0; allPages != null && k < allPages.size(); k ++) {
				if (allPages.get(k) == null) {
					continue;
				}
				List<WDPhoto> allPhotos = allPages.get(k).getAllPhotos();
				for (int l = 0; allPhotos != null && l < allPhotos.size(); l ++) {
					wdPhoto = allPhotos.get(l);
					if (item != null && wdPhoto != null) {
						if (TextUtils.equals(item.getItemID(), wdPhoto.getItemID())) {
							wdPage = allPages.get(k);
							break;
						}
					}
				}
				if (wdPage != null) {
					break;
				}
			}
			// If no page matched, wdPage is null and wdPhoto holds only the last photo scanned, so
			// the slot is skipped and its view stays empty.
			if (wdPage == null || wdPhoto == null) {
				continue;
			}
			loadPhotoSlot(wdPage, wdPhoto, i, viewLP);
		}
	}
	
	/**
	 * Loads the slot's preview at the slot's on-screen size, which is the rect size times
	 * displayed width / bgWidth. Local file previews bypass the memory and disk caches. On
	 * completion it builds the edit state and draws the photo into the slot.
	 */
	private void loadPhotoSlot(final WDPage wdpage, final WDPhoto wdphoto, final int slotIndex, final FrameLayout.LayoutParams lp) {
		String orgUrl = wdphoto.getSelectedPhoto().getPreview();
		boolean localUrl = (Scheme.ofUri(orgUrl) == Scheme.FILE); 
		
		float scale = lp.width / bgWidth;
		final int slotWidth = (int) (photoRects[slotIndex].width() * scale);
		final int slotHeight = (int) (photoRects[slotIndex].height() * scale);
		
		ResourceHelper.getInstance().loadImageEnsureComplete(orgUrl, new ImageSize(slotWidth, slotHeight), localUrl ? uncachedDisplayOptions : cachedDisplayOptions, 
				null, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
				FrameLayout.LayoutParams photoViewLP = (android.widget.FrameLayout.LayoutParams) photoViews[slotIndex].getLayoutParams();
				photoViewLP.width = slotWidth;
				photoViewLP.height = slotHeight;
				
				WDPageEditHelper editInfo = buildEditInfo(loadedBitmap, wdpage, wdphoto, photoViewLP.width, photoViewLP.height);
				applyPhotoToSlot(loadedBitmap, lp, slotIndex, editInfo);
			}
		});
	}
	
	/**
	 * Builds edit state for one slot from a copy of the page, with fill forced. View size, frame
	 * size and bleeding all use the slot's pixel size, and the bitmap is described by its loaded
	 * dimensions. The photo's saved edit info is applied as relative meta, and applyNoBlankLimit
	 * is called last, after all sizes and meta are set.
	 */
	private WDPageEditHelper buildEditInfo(Bitmap bitmap, WDPage wdpage, WDPhoto wdphoto, int slotWidth, int slotHeight) {
		WDPage toPage = wdpage.copy();
		toPage.setForceOptionFill(true);
		
		WDPageEditHelper _editInfo = new WDPageEditHelper();
		_editInfo.setWDPage(toPage);
		_editInfo.setViewSize(new SizeF(slotWidth, slotHeight));
		
		RectF _bleeding = toPage.generateBleeding(wdphoto.getSlotName(), new SizeF(slotWidth, slotHeight));
		_editInfo.setBleeding(_bleeding);
		
		_editInfo.setFrameSize(new SizeF((float)slotWidth, (float)slotHeight));
		String itemId = wdphoto.getSelectedPhoto().getItemID();
		_editInfo.setBitmap(new PhotoEditHelperBase.BitmapObject(itemId, bitmap.getWidth(), bitmap.getHeight()));
		_editInfo.setUrl(wdphoto.getSelectedPhoto().getPreview());

		_editInfo.setBitmapOrgSize(new SizeF((float)bitmap.getWidth(), (float)bitmap.getHeight()));
		_editInfo.setRelativeMeta(wdphoto.getEditInfo());
		_editInfo.applyNoBlankLimit();
		
		return _editInfo;
	}
	
	/**
	 * Positions and sizes the slot view by scaling its background-space rect, and scales its frame
	 * margins the same way; at scale 1.44 a margin of -9 becomes -12.96.
	 */
	private void applyPhotoToSlot(final Bitmap bitmap, final FrameLayout.LayoutParams lp, int slotIndex, final WDPageEditHelper editInfo) {
		if (bitmap == null) {
			return;
		}
		float scale = (lp.width) / bgWidth;

		FrameLayout.LayoutParams photoViewLP = (android.widget.FrameLayout.LayoutParams) photoViews[slotIndex].getLayoutParams();
		photoViewLP.leftMargin = (int) (photoRects[slotIndex].left * scale);
		photoViewLP.topMargin = (int) (photoRects[slotIndex].top * scale);
		photoViewLP.width = (int) (photoRects[slotIndex].width() * scale);
		photoViewLP.height = (int) (photoRects[slotIndex].height() * scale);
		
		photoViews[slotIndex].setLayoutParams(photoViewLP);
		
		float[] margins = new float[frameMargins[slotIndex].length];
		for (int k = 0; k < frameMargins[slotIndex].length; k ++) {
			margins[k] = frameMargins[slotIndex][k] * scale;
		}
		photoViews[slotIndex].setScaleType(ScaleType.MATRIX);
		// Without edit info, the whole bitmap is the source rect and the view draws it in photo
		// frame mode.
		if (editInfo == null) {
			photoViews[slotIndex].setSrcRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
			photoViews[slotIndex].setDstMargins(margins);
			
			photoViews[slotIndex].setPhotoFrameMode(true);
			photoViews[slotIndex].setImageBitmap(bitmap);
		} else {
			// With edit info, the bitmap is drawn through the edit matrix, captured as a
			// slot-sized bitmap, and that capture replaces the image with the matrix cleared. The
			// source rect is then the full slot, so the margins frame the edited crop rather than
			// the raw photo.
			photoViews[slotIndex].setImageBitmap(bitmap);
	
			ImageMeta currMeta = editInfo.getCurrentMeta();
			Matrix matrix = new Matrix(editInfo.getMatrix(currMeta));
			photoViews[slotIndex].setImageMatrix(matrix);

			Bitmap cachedBitmap = DeviceUtils.getCachedBmpOfView(photoViews[slotIndex], photoViewLP.width, photoViewLP.height, -1);
			photoViews[slotIndex].setImageMatrix(null);
			photoViews[slotIndex].setImageBitmap(cachedBitmap);
			
			photoViews[slotIndex].setSrcRect(new RectF(0, 0, photoViewLP.width, photoViewLP.height));
			photoViews[slotIndex].setDstMargins(margins);

			// Gray and sepia filters are applied to the captured drawable, so they affect only
			// what is shown in the slot.
			if (currMeta.filterEffect == ImageMeta.filterEffect_Gray) {
				BitmapDrawable grayDrawable = WDPageEditHelper.grayBitmap(getResources(),
						(BitmapDrawable) photoViews[slotIndex].getDrawable());
				photoViews[slotIndex].setImageDrawable(grayDrawable);
			} else if (currMeta.filterEffect == ImageMeta.filterEffect_Sepia) {
				BitmapDrawable sepiaDrawable = WDPageEditHelper.sepiaBitmap(photoViews[slotIndex].getResources(),
						(BitmapDrawable) photoViews[slotIndex].getDrawable());
				photoViews[slotIndex].setImageDrawable(sepiaDrawable);
			}
			
			photoViews[slotIndex].invalidate();
		}
	}
	
	/**
	 * Back is handled only when the page came from My Deals; otherwise it is ignored and the user
	 * must pick one of the two controls.
	 */
	@Override
	public void onBackPressed() {
		if (fromMyDeals) {
			super.onBackPressed();
			return;
		}
	}
	
	
	/**
	 * Records the choice as a tracker event and sends it to the server. The reply is only logged:
	 * success needs a JSON body whose "result" is true, and anything else is logged as failed.
	 */
	private void sendChoice(String extra) {
		TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PHOTOTILE-PCU_ACTION", "CHOICE", extra, 1l, false);
		PhotoBookAPI.getsInstance().updatePTCUChoice(extra, new APICallBack()
		{
			
			@Override
			public void onSuccess(JSONObject responseObject) {
				if(responseObject != null && responseObject.optBoolean("result")){
					AppLogger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
				}else{
					AppLogger.d("UPDATE_CUSTOM_TYPE", "FAILED");
				}
			}
			
			@Override
			public void onFailed(JSONObject errorBundle) {
				AppLogger.d("UPDATE_CUSTOM_TYPE", "FAILED");
			}
		});
	}
	
}
