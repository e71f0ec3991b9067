/*
 * Shows a full-screen photo book upsell screen for an order. It has a product frame image, a
 * banner, and five photo views that preview the customer's own book photos inside fixed
 * design-space slot rectangles, plus a button to browse more book sizes and a "no thanks" link.
 * onCreate picks the design size and slot tables for the device type, then posts layoutScreen.
 * layoutScreen sizes the frame and banner and, for each slot, asks findPhotoSlot for a page and
 * photo and passes them to loadSlotPhoto. Each loaded bitmap goes through buildPhotoEditor so
 * applyPhotoToSlot can render the photo's saved edit info into the slot, while photoSlotsByItemId
 * tracks placed item IDs so later slots prefer other photos. Every pixel position is a design
 * coordinate multiplied by the displayed frame width over the design width.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager.UpsellProduct;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager.UpsellSku;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WDPhotoBookPCUActivity extends BaseUpsellPaymentActivity {

    /**
     * Design canvas size that every phone slot Rect and margin table is written in; onCreate
     * replaces it for PHONE_1x2 and PAD_3x4 devices. Because the field is static, a value set
     * there stays for later instances in the same process.
     */
    private static int designWidth = 750;
    private static int designHeight = 1334;

    private ImageView fullScreenImage;
    private ImageView navigationImage;
    /**
     * Five slot views, matched by index to the rows of the slot Rect and margin tables below.
     */
    private CustomPhotoView photoViews[] = new CustomPhotoView[5];
    private DisplayImageOptions photoDisplayOptions;
    private DisplayImageOptions uncachedDisplayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private View controlsLayout;

    private ProgressDialog loadingDialog;

    /**
     * Item IDs already placed in a slot, mapped to their page and photo; cleared at the start of
     * each layoutScreen and read by isItemUsed and findPhotoSlot so later slots prefer photos not
     * yet shown.
     */
    private HashMap<String, PagePhotoRef> photoSlotsByItemId = new HashMap<>();

    // Ratios of (designWidth, designHeight)
    private static int phoneTopMarginRatio = 175;
    /**
     * Banner top margin as a numerator over the design height (over 2048 on PAD_3x4). For example,
     * a 1920-pixel-tall frame on a 750x1334 phone gives 1920*175/1334 = 251 pixels.
     */
    private static int padTopMarginRatio = 270;
    /**
     * Phone slot rectangles in design coordinates. Slot 0 spans 266x201 design units, which on a
     * 1080-pixel-wide frame with ratio 1080/750 = 1.44 becomes 383x289 pixels.
     */
    public static Rect phoneSlotRects[] = {
            new Rect(219,627,485,828),
            new Rect(374,556,558,693),
            new Rect(76,803,392,1025),
            new Rect(406,834,555,1022),
            new Rect(547,841,682,1049)
    };

    /**
     * Eight values per slot, multiplied by the same ratio in applyPhotoToSlot and handed to
     * CustomPhotoView.setDstMargins; all-zero rows pass zeros through.
     */
    public static int phoneDstMargins[][] = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {48,0,0,31,-16,0,0,-41},
            {18,5,0,4,-8,0,0,0},
            {6,0,0,30,0,0,0,-25}
    };

    /**
     * Pad counterparts, read only when the device type is PAD_3x4, where the scaling divisor is
     * fixed at 1536 rather than designWidth.
     */
    public static Rect padSlotRects[] = {
            new Rect(448,900,956,1274),
            new Rect(726,778,1066,1038),
            new Rect(186,1230,752,1624),
            new Rect(788,1288,1054,1620),
            new Rect(1052,1304,1280,1668)
    };
    public static int padDstMargins[][] = {
            {2,0,0,2,2,0,0,-2},
            {0,0,0,0,0,0,0,0},
            {100,0,0,58,-40,0,0,-82},
            {22,0,0,0,-8,0,0,0},
            {12,0,0,54,0,0,0,-48}
    };

    /**
     * High-resolution phone tables in 1440x2960 design space; onCreate assigns these arrays to
     * phoneSlotRects and phoneDstMargins on PHONE_1x2 devices, so later phone code reads them
     * through those names.
     */
    public static Rect phoneHighResSlotRects[] = {
            new Rect(405,1355,1077,1877),
            new Rect(737,1257,1173,1575),
            new Rect(147,1773,785,2219),
            new Rect(803,1823,1116,2237),
            new Rect(1109,1847,1373,2275)
    };
    public static int phoneHighResDstMargins[][] = {
            {0,76,-88,0,0,-98,80,0},
            {0,34,-66,0,0,-52,54,0},
            {96,0,0,62,-50,0,0,-82},
            {43,0,0,28,-3,0,0,-10},
            {12,0,0,60,0,-10,3,0}
    };

    /**
     * Product fetched from UpsellManager2 in onCreate; layoutScreen reads its smart top margin
     * settings for the banner.
     */
    UpsellProduct productInfo;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen flags are set before setContentView so the frame image can fill the display
        // together with the status bar hiding in onResume.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photobook_pcu);

        // The order ID and payment method are kept so openAddMoreSize can forward them to the next
        // screen.
        if(getIntent() != null) {
            this.originalId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            _paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }

        // Region tweaks to the banner margin numerators; since the fields are static, the changed
        // value also holds for later instances.
        if (RegionHelper.isFR() || (RegionHelper.isBE() && RegionHelper.isLaunguageFR())) {
            phoneTopMarginRatio = 150;
        }
        else if (RegionHelper.isES()) {
            padTopMarginRatio = 240;
        }

        // Device type chooses the design canvas. PHONE_1x2 also switches the phone tables to the
        // high-resolution set, and PAD_3x4 sets the 1536x2048 canvas that layoutScreen also
        // hardcodes.
        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2){
            designWidth = 1440;
            designHeight = 2960;
            phoneSlotRects = phoneHighResSlotRects;
            phoneDstMargins = phoneHighResDstMargins;
        }else if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
            designWidth = 1536;
            designHeight = 2048;
        }

        fullScreenImage = (ImageView)findViewById(R.id.image_full_screen);
        navigationImage = (ImageView)findViewById(R.id.image_navigation);
        photoViews[0] = (CustomPhotoView)findViewById(R.id.image_view_1);
        photoViews[1] = (CustomPhotoView)findViewById(R.id.image_view_2);
        photoViews[2] = (CustomPhotoView)findViewById(R.id.image_view_3);
        photoViews[3] = (CustomPhotoView)findViewById(R.id.image_view_4);
        photoViews[4] = (CustomPhotoView)findViewById(R.id.image_view_5);

        controlsLayout = findViewById(R.id.layout_ctrls);

        // Options for network images: cached on disk but not in memory, and downsampled by powers
        // of two to limit memory.
        photoDisplayOptions =
                new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.ic_empty)
                        .showImageOnFail(R.drawable.ic_error)
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new SimpleBitmapDisplayer())
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .build();

        // Options for local file URIs, chosen in loadSlotPhoto: no disk or memory caching and
        // NONE_SAFE scaling.
        uncachedDisplayOptions =
                new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.ic_empty)
                        .showImageOnFail(R.drawable.ic_error)
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(false)
                        .cacheOnDisk(false)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new SimpleBitmapDisplayer())
                        .imageScaleType(ImageScaleType.NONE_SAFE)
                        .build();

        // Requested frame image size; poor devices ask for half, e.g. 750x1334 becomes 375x667.
        int imageWidth = designWidth;
        int imageHeight = designHeight;
        if (PurpleRainApp.poorDevice) {
            imageWidth = imageWidth / 2;
            imageHeight = imageHeight / 2;
        }
        // Without product info or a first SKU there is nothing to show, so finishUpsell(true)
        // leaves the screen at once.
        productInfo = UpsellManager2.getInstance().getProductInfo();
        if(productInfo == null) {
            finishUpsell(true);
            return;
        }
        // Only the first SKU is used for the frame image and button colours.
        final UpsellSku sku = productInfo.getSkus().get(0);
        if(sku == null){
            finishUpsell(true);
            return;
        }

        final int frameWidth = imageWidth;
        final int frameHeight = imageHeight;
        // Posted to the main thread's Handler so layoutScreen and the image loads run after
        // onCreate returns and the layout is inflated.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                layoutScreen();
                ResourceHelper.getInstance().loadImage(UpsellManager2.getInstance().
                                getProductInfo().getBannerUrl(),
                        null,
                        navigationImage,
                        -1,
                        new ResourceHelper.OnImageLoadedListener() {
                            @Override
                            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                                // Banner height is set from the display width and the image's
                                // aspect ratio, e.g. a 750x200 banner on a 1080-pixel display gets
                                // 1080*200/750 = 288 pixels, then drawn FIT_XY to fill it.
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)navigationImage.getLayoutParams();
                                if(loadedImage != null){
                                    DisplayMetrics dm = new DisplayMetrics();
                                    WDPhotoBookPCUActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                                    int displayWidth = dm.widthPixels;
                                    params.height = displayWidth*loadedImage.getHeight()/loadedImage.getWidth();
                                    navigationImage.setLayoutParams(params);
                                    navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                            }
                        }
                );
                // The frame picture is requested at the design size, or half of it on poor
                // devices.
                ResourceHelper.getInstance().loadImage(
                        sku.getFramePUrl(),
                        new ImageSize(frameWidth, frameHeight),
                        fullScreenImage,
                        -1,
                        null);
            }
        });
        controlsLayout.setVisibility(View.VISIBLE);
        AppCompatButton btn = (AppCompatButton) controlsLayout.findViewById(R.id.button_personalize);
        // Button text and tint colours come from the SKU only when given as non-empty hex strings;
        // otherwise the layout defaults stay.
        if(!TextUtils.isEmpty(sku.getButtonCaptionColor())) {
            btn.setTextColor(DeviceUtils.colorWithHexString(sku.getButtonCaptionColor()));
        }
        if(!TextUtils.isEmpty(sku.getButtonColor())){
             ViewCompat.setBackgroundTintList(btn, ColorStateList.valueOf(DeviceUtils.colorWithHexString(sku.getButtonColor())));
        }
        btn.setText(R.string.TXT_HC_GETMOREBOOKS);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice is reported before opening the size picker, so it is recorded even if
                // no book IDs are found there.
                recordChoice("VIEWINSTORE");
                openAddMoreSize();
            }
        });

        TextView txt = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
        txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txt.getPaint().setAntiAlias(true);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When reached from My Deals, "no thanks" only closes this screen and skips
                // tracking and the server notification.
                if (fromMyDeals) {
                    WDPhotoBookPCUActivity.this.finish();
                    return;
                }
                recordChoice("NOTHANKS");
                UpsellManager2.getInstance()
                        .leaveUpsellModeAndNotifyServer(WDPhotoBookPCUActivity.this);
            }
        });
    }


    /**
     * Leaves the upsell, opening the order confirmation screen unless My Deals settings say it
     * takes over. fromScreen is true when called from this screen's own checks. Any exception is
     * reported through PhotobookLogger instead of crashing.
     */
    private void finishUpsell(boolean fromScreen){
        try {
            if (fromMyDeals){
                finish();
            } else {
                // Open the order confirmation unless My Deals takes over
                if (!(fromScreen && UpsellManager2.getInstance().isMyDealsEnable() && UpsellManager2.getInstance().isMydealsShowAfterPcuNoThanks() ||
                        !fromScreen && UpsellManager2.getInstance().isMyDealsEnable())) {
                    // Reached when fromScreen is true and the My Deals enable and
                    // show-after-no-thanks flags are not both on, or when fromScreen is false and
                    // My Deals is off.
                    final String shippingMethod = CartManager.getInstance().getShippingMethod();
                    final List<CartManager.OrderEntry> orderEntries = CartManager.getInstance().getOrderInfoList();
                    // With no order entries the method returns before finish(), so this screen
                    // stays open.
                    if (orderEntries == null || orderEntries.size() <= 0){
                        return;
                    }

                    // Only the first order entry feeds the confirmation screen.
                    CartManager.OrderEntry orderEntry = orderEntries.get(0);

                    Intent confirmIntent = new Intent(this, OrderConfirmActivity.class);
                    confirmIntent.putExtra("orderInfo",orderEntry.getResult());
                    confirmIntent.putExtra("OrderSummary",orderEntry.getOrderinfo());
                    confirmIntent.putExtra("ShippingMethod",shippingMethod);
                    confirmIntent.putExtra("PayMethod",orderEntry.getPaymethod());

                    confirmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(confirmIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
                // Finishes in both the confirmation and My Deals cases; the confirmation activity
                // was already started above when it applies.
                finish();
            }

        }catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }


    /**
     * Lazily builds one indeterminate dialog; hideLoadingDialog drops it so the next show builds a
     * fresh one.
     */
    private void showLoadingDialog() {
        if( loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            loadingDialog.setIndeterminate(true);
        }
        loadingDialog.show();
    }
    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Does nothing without cart book IDs. Otherwise it loads more-size books for the first ID on
     * the app's urgent queue and then, on the main queue, hides the dialog and starts the
     * add-more-size screen.
     */
    private void openAddMoreSize() {
        final List<String> bookIds = PBCart.getInstance().getBookIds();
        if (bookIds != null && bookIds.size() > 0) {
            showLoadingDialog();
            PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
                @Override
                public void run() {
                    // initMoreSizeBooks runs before the main-queue step, so the next screen starts
                    // after that call returns.
                    UpsellManager2.getInstance().initMoreSizeBooks(bookIds.get(0));
                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                            Intent intent = new Intent(WDPhotoBookPCUActivity.this, WDAddMoreSizeUpsellAcitivity.class);
                            // product, checkout and isUpsellProceededAsNewOrder come from the base
                            // class and are forwarded with the order ID and payment method.
                            intent.putExtra("INTENT_PARAM_PRODUCT", product);
                            intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
                            intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
                            intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
                            intent.putExtra("PayMethod", _paymentMethod);
                            startActivity(intent);
                        }
                    });
                }
            });
        }
    }

    /**
     * Sizes the frame and banner, then fills the five photo slots from the cart's book, or the
     * current book if the cart has none. It returns early with no book, and after sizing when the
     * book has no used photo items.
     */
    private void layoutScreen() {
        PhotoBook book = getCartOrCurrentPhotoBook();
        if (book == null) {
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width and height are taken as the shorter and longer display sides, so the portrait size
        // is used even if the metrics are reported in landscape.
        int displayWidth = dm.widthPixels<dm.heightPixels?dm.widthPixels:dm.heightPixels;
        int displayHeight = dm.widthPixels<dm.heightPixels?dm.heightPixels:dm.widthPixels;

        FrameLayout.LayoutParams fullScreenImageParams = (FrameLayout.LayoutParams)fullScreenImage.getLayoutParams();
        fullScreenImageParams.width = displayWidth;
        // Frame height keeps the design aspect ratio, e.g. 1080 wide on a 750x1334 phone gives
        // 1080*1334/750 = 1920 with integer division.
        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
            fullScreenImageParams.height = fullScreenImageParams.width*2048/1536;
        }else {
            fullScreenImageParams.height = fullScreenImageParams.width * designHeight / designWidth;
        }
        fullScreenImage.setLayoutParams(fullScreenImageParams);

        RelativeLayout.LayoutParams navigationImageParams = (RelativeLayout.LayoutParams)navigationImage.getLayoutParams();
        // Banner margin is the frame height scaled by the region numerator over the design height;
        // PHONE_1x2 then doubles it, and a product with a smart top margin replaces it outright.
        navigationImageParams.topMargin = fullScreenImageParams.height*(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())==DeviceUtils.DeviceType.PAD_3x4?padTopMarginRatio:phoneTopMarginRatio)/(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())==DeviceUtils.DeviceType.PAD_3x4?2048:designHeight);
        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2){
            navigationImageParams.topMargin = navigationImageParams.topMargin*2;
        }
        if(productInfo != null && productInfo.useSmartTopmargin()){
            navigationImageParams.topMargin = productInfo.getBannerTopMargin();
        }
        navigationImage.setLayoutParams(navigationImageParams);

        List<CartItem> photoItems = book.getAllUsedPhotoItems();
        if (photoItems == null || photoItems.size() == 0) {
            return;
        }
        // Multimap from image path to every slot index showing that path, so one finished load
        // fills all slots that share it.
        final HashMultimap<String, Integer> slotMap = HashMultimap.create();

        File coverImgFile = book.getCoverThumbnailFile(book.getUUID());
        List<CartItem> frontCoverItem = book.getPageCoverFront().getAllPhotoItems();

        String itemPath = null;
        if(coverImgFile == null){
            if (frontCoverItem != null && frontCoverItem.size() > 0) {
                itemPath = frontCoverItem.get(0).getPreview();
            }
        }else{
            itemPath = coverImgFile.getPath();
        }

        // Cleared before the slot loop so findPhotoSlot starts each layout with no photos marked
        // as used.
        photoSlotsByItemId.clear();

        // {page index, photo index on that page} for each of the five slots
        int slotPos[][] = {{0, 0}, {0, 0}, {11, 0}, {12, 0}, {12, 1}};
        // Each slot names a page and photo index. Slots 0 and 1 both point at page 0's first
        // photo, so they show the same photo when page 0 has one. If page 0 has none, they get the
        // two best unused photos from the search in findPhotoSlot.
        for (int i=0;i<5;i++) {
            final int slotIndex = i;
            // Pixels per design unit; the pad divisor is fixed at 1536, others use designWidth.
            float ratio = (float)fullScreenImageParams.width/(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())==DeviceUtils.DeviceType.PAD_3x4?1536:designWidth);
            int width;
            int height;
            if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
                width = (int)(padSlotRects[slotIndex].width()*ratio);
                height = (int)(padSlotRects[slotIndex].height()*ratio);
            }else {
                width = (int) (phoneSlotRects[slotIndex].width() * ratio);
                height = (int) (phoneSlotRects[slotIndex].height() * ratio);
            }
            // The slot's pixel size is passed so findPhotoSlot can match a fallback photo's aspect
            // ratio to it; a null result leaves the slot empty.
            final PagePhotoRef info = findPhotoSlot(slotPos[slotIndex][0], slotPos[slotIndex][1], width, height);
            if (info != null) {
                loadSlotPhoto(info, slotIndex, width, height, fullScreenImageParams, slotMap);
            }
        }
    }

    /**
     * Starts an asynchronous load of the chosen photo's preview and registers the slot in slotMap
     * first, so the completion callback finds it.
     */
    private void loadSlotPhoto(final PagePhotoRef info, final int slotIndex, int width, int height, final FrameLayout.LayoutParams fullScreenImageParams, final Multimap<String, Integer> slotMap) {
        final String imagePath = info.photo.getSelectedPhoto().getPreview();

        slotMap.put(imagePath, slotIndex);
        // Local files use the uncached options; other schemes use disk-cached, downsampled
        // options.
        boolean isFile = ImageDownloader.Scheme.ofUri(imagePath) == ImageDownloader.Scheme.FILE;
        imageLoader.loadImage(imagePath, isFile ? uncachedDisplayOptions:photoDisplayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // Success in retrieving bitmap resource
                for (Integer slot : slotMap.get(imageUri)) {
                    // Every slot mapped to this URI is sized and edited with this call's page and
                    // photo, then filled by applyPhotoToSlot.
                    float ratio = (float)fullScreenImageParams.width/(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())==DeviceUtils.DeviceType.PAD_3x4?1536:designWidth);
                    FrameLayout.LayoutParams photoParams = (FrameLayout.LayoutParams)photoViews[slot].getLayoutParams();
                    if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
                        photoParams.width = (int) (padSlotRects[slot].width() * ratio);
                        photoParams.height = (int) (padSlotRects[slot].height() * ratio);
                    }else {
                        photoParams.width = (int) (phoneSlotRects[slot].width() * ratio);
                        photoParams.height = (int) (phoneSlotRects[slot].height() * ratio);
                    }

                    // The editor is sized to the slot in pixels so the saved edit matrix maps the
                    // bitmap into that view.
                    final WDPageEditHelper pageHelper = buildPhotoEditor(loadedImage, info.page, info.photo, photoParams.width, photoParams.height);
                    applyPhotoToSlot(loadedImage, fullScreenImageParams, slot, pageHelper);
                }
            }
        });
    }

    /**
     * Places a slot view at its scaled design position and shows the photo in it. A null bitmap,
     * e.g. after a failed load, leaves the slot as it is.
     */
    private void applyPhotoToSlot(Bitmap bitmap, FrameLayout.LayoutParams fullScreenImageParams, int slotIndex, WDPageEditHelper pageHelper) {
        if(bitmap == null) {
            return;
        }
        float ratio = (float) fullScreenImageParams.width / (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? 1536 : designWidth);
        FrameLayout.LayoutParams photoParams = (FrameLayout.LayoutParams) photoViews[slotIndex].getLayoutParams();
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            // Position and size use the same ratio as the frame, e.g. phone slot 0 at (219,627)
            // becomes (315,902) on a 1080-pixel-wide frame.
            photoParams.leftMargin = (int) (padSlotRects[slotIndex].left * ratio);
            photoParams.topMargin = (int) (padSlotRects[slotIndex].top * ratio);
            photoParams.width = (int) (padSlotRects[slotIndex].width() * ratio);
            photoParams.height = (int) (padSlotRects[slotIndex].height() * ratio);
        }else{
            photoParams.leftMargin = (int) (phoneSlotRects[slotIndex].left * ratio);
            photoParams.topMargin = (int) (phoneSlotRects[slotIndex].top * ratio);
            photoParams.width = (int) (phoneSlotRects[slotIndex].width() * ratio);
            photoParams.height = (int) (phoneSlotRects[slotIndex].height() * ratio);
        }
        photoViews[slotIndex].setLayoutParams(photoParams);

        // Margins are scaled per value, e.g. phone slot 2's row {48,0,0,31,-16,0,0,-41} at ratio
        // 1.44 becomes {69.12,0,0,44.64,-23.04,0,0,-59.04}.
        float newDstMargins[];
        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            newDstMargins = new float[padDstMargins[slotIndex].length];
            for (int index = 0; index < padDstMargins[slotIndex].length; index++) {
                newDstMargins[index] = padDstMargins[slotIndex][index] * ratio;
            }
        }else{
            newDstMargins = new float[phoneDstMargins[slotIndex].length];
            for(int index=0;index<phoneDstMargins[slotIndex].length;index++){
                newDstMargins[index] = phoneDstMargins[slotIndex][index]*ratio;
            }
        }

        // MATRIX scale type lets the edit helper's matrix position the bitmap exactly as it was
        // placed when the photo was edited.
        photoViews[slotIndex].setScaleType(ImageView.ScaleType.MATRIX);
        if (pageHelper != null) {
            photoViews[slotIndex].setImageBitmap(bitmap);
            // The edit matrix is applied, the view is drawn into a bitmap at slot size, then the
            // matrix is cleared and that drawn bitmap replaces the source, so the crop is baked in
            // before the margins and filters apply.
            final PhotoEditHelperBase.ImageMeta meta = pageHelper.getCurrentMeta();
            final Matrix matrix = new Matrix(pageHelper.getMatrix(meta));
            photoViews[slotIndex].setImageMatrix(matrix);
            Bitmap covertedBitmap = DeviceUtils.getCachedBmpOfView(photoViews[slotIndex], photoParams.width, photoParams.height, -1);
            photoViews[slotIndex].setImageMatrix(null);
            photoViews[slotIndex].setImageBitmap(covertedBitmap);

            photoViews[slotIndex].setSrcRect(new RectF(0,0,photoParams.width, photoParams.height));
            photoViews[slotIndex].setDstMargins(newDstMargins);
            // Gray and sepia effects from the photo's edit meta are applied to the baked drawable;
            // other effects leave it unchanged.
            if (meta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray) {
                BitmapDrawable grayedBitmap = WDPageEditHelper.grayBitmap(getResources(), (BitmapDrawable) photoViews[slotIndex].getDrawable());
                photoViews[slotIndex].setImageDrawable(grayedBitmap);
            } else if (meta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Sepia) {
                BitmapDrawable sepiaBitmap = WDPageEditHelper.sepiaBitmap(photoViews[slotIndex].getResources(), (BitmapDrawable) photoViews[slotIndex].getDrawable());
                photoViews[slotIndex].setImageDrawable(sepiaBitmap);
            }
            photoViews[slotIndex].invalidate();
        } else {
            // Without an editor, the whole bitmap is the source rect and the view is switched to
            // photo frame mode.
            photoViews[slotIndex].setSrcRect(new RectF(0,0,bitmap.getWidth(),bitmap.getHeight()));
            photoViews[slotIndex].setDstMargins(newDstMargins);
            photoViews[slotIndex].setPhotoFrameMode(true);
            photoViews[slotIndex].setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hidden on each resume because the status bar can reappear after the activity returns to
        // the foreground.
        DeviceUtils.hideStatusBar(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Left empty, so this screen frees nothing extra when the base class calls release.
     */
    @Override
    protected void release() {

    }

    /**
     * Sends the user's choice as an analytics event and to the server; the server result is only
     * logged and does not affect navigation.
     */
    private void recordChoice(String choice){
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                "PHOTOBOOK-PCU_ACTION",
                "CHOICE",
                choice,
                Long.valueOf(1),
                false);

        PhotoBookAPI.getsInstance().updatePBPCUChoice(choice, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject object) {
                if (object != null && object.optBoolean("result")) {
                    AppLogger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    AppLogger.d("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                AppLogger.d("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }

    /**
     * Picks the page and photo for one slot and records the item ID as used. If the page has a
     * photo at slotLocationIndex, that photo is taken. Otherwise it tries the unused photo with
     * the closest aspect ratio, then any unused photo, then any already used photo, and returns
     * null only if all three find nothing.
     */
    private PagePhotoRef findPhotoSlot(int slotPageIndex, int slotLocationIndex, int width, int height) {
        PhotoBook book = getCartOrCurrentPhotoBook();
        if (book == null) {
            return null;
        }

        WDPage page = book.getPage(slotPageIndex);
        ArrayList<WDPhoto> photos = (ArrayList<WDPhoto>)page.getAllPhotos();
        // The search branch runs when the page has no photo at the requested index, e.g. page 12
        // with one photo for slot 4's index 1.
        if(photos.size() <= 0 || photos.size() <= slotLocationIndex){
            WDPage newPage;
            WDPhoto bestPhoto = null;
            newPage = page;
            // 1000 marks "nothing chosen yet", so the first unused photo found is always taken and
            // later ones replace it only with a smaller gap.
            float smallestGap = 1000f;
            // Pick the unused photo whose aspect ratio is closest to the slot's
            for (WDPage aPage : book.getAllPages()){
                if(aPage.getPageType() == WDPage.PageType.CoverFront || aPage.getPageType() == WDPage.PageType.CoverRear || aPage.getPageType() == WDPage.PageType.Page) {
                    photos = (ArrayList<WDPhoto>) aPage.getAllPhotos();
                    if(photos.size() > 0){
                        for(int i=0;i<photos.size();i++) {
                            if(!isItemUsed(photos.get(i).getItemID())) {
                                // Aspect ratio gap, e.g. a 4000x3000 photo (1.333) for a 383x289
                                // slot (1.325) gives a gap of about 0.008.
                                float photoRatio = (float)photos.get(i).getSelectedPhoto().getImageWidth()/photos.get(i).getSelectedPhoto().getImageHeight();
                                float slotRatio = (float)width/height;
                                float gap = Math.abs(slotRatio-photoRatio);
                                if(smallestGap == 1000f || gap<smallestGap) {
                                    bestPhoto = photos.get(i);
                                    newPage = aPage;
                                    smallestGap = gap;
                                }
                            }
                        }
                    }
                }
            }
            // Second pass over all pages regardless of type, keeping the last unused photo found.
            if(newPage == null || bestPhoto == null) {
                for (WDPage aPage : book.getAllPages()) {
                    photos = (ArrayList<WDPhoto>) aPage.getAllPhotos();
                    if (photos.size() > 0) {
                        for(int i=0;i<photos.size();i++) {
                            if(!isItemUsed(photos.get(i).getItemID())) {
                                bestPhoto = photos.get(i);
                                newPage = aPage;
                            }
                        }
                    }
                }
            }
            // Last resort reuses an already placed photo; the entry taken depends on HashMap
            // iteration order.
            if(newPage == null || bestPhoto == null){
                if(photoSlotsByItemId != null && photoSlotsByItemId.size() > 0) {
                    Set<Map.Entry<String, PagePhotoRef>> allPhotos = photoSlotsByItemId.entrySet();
                    Iterator<Map.Entry<String, PagePhotoRef>> iterator=allPhotos.iterator();
                    while (iterator.hasNext()){
                        Map.Entry<String, PagePhotoRef> nextPhoto = iterator.next();
                        bestPhoto = nextPhoto.getValue().photo;
                        newPage = nextPhoto.getValue().page;
                        break;
                    }
                }
            }
            if(newPage == null || bestPhoto == null) {
                return null;
            }
            PagePhotoRef pagePhotoRef = new PagePhotoRef(newPage, bestPhoto);
            // Recorded only when not already present, so a reused photo keeps its first slot
            // mapping.
            if(!photoSlotsByItemId.containsKey(bestPhoto.getItemID())) {
                photoSlotsByItemId.put(bestPhoto.getItemID(), pagePhotoRef);
            }
            return new PagePhotoRef(newPage, bestPhoto);
        }else{
            // The direct branch overwrites any existing mapping for that item ID.
            PagePhotoRef info = null;
            if (slotLocationIndex < photos.size()) {
                WDPhoto targetPhoto = photos.get(slotLocationIndex);
                info = new PagePhotoRef(page, targetPhoto);
                photoSlotsByItemId.put(targetPhoto.getItemID(), info);
            }
            return info;
        }
    }

    /**
     * Returns the first photo book in the cart, or else the current photo book.
     */
    private PhotoBook getCartOrCurrentPhotoBook() {
        PhotoBook book = PBCart.getInstance().getFirstPhotoBook(false);
        if (book == null) {
            book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        if (book == null) {
            return null;
        }
        return book;
    }

    /**
     * Empty or null item IDs always count as unused, so such photos can be picked for more than
     * one slot.
     */
    private boolean isItemUsed(String itemId) {
        if (!TextUtils.isEmpty(itemId) && photoSlotsByItemId != null) {
            return photoSlotsByItemId.containsKey(itemId);
        }
        return false;
    }


    /**
     * Left empty, so the back button does nothing here and the user must pick the button or "no
     * thanks".
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * Builds an edit helper on a copy of the page sized to the slot, with bleeding for the photo's
     * slot name and the loaded bitmap's real size. The saved relative edit info is then mapped
     * onto that bitmap.
     */
    private WDPageEditHelper buildPhotoEditor(final Bitmap bitmap, WDPage page, WDPhoto photo, int width, int height) {
        // Convert to editable
        WDPage newPage = page.copy();
        newPage.setForceOptionFill(true);

        WDPageEditHelper pageObj = new WDPageEditHelper();
        pageObj.setWDPage(newPage);
        pageObj.setViewSize(new SizeF(width, height));
        pageObj.setBleeding(newPage.generateBleeding(photo.getSlotName(), new SizeF(width, height)));
        pageObj.setFrameSize(new SizeF(width, height));
        pageObj.setBitmap(new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(), bitmap.getWidth(), bitmap.getHeight()));
        pageObj.setUrl(photo.getSelectedPhoto().getPreview());
        pageObj.setBitmapOrgSize(new SizeF(bitmap.getWidth(), bitmap.getHeight()));
        pageObj.setRelativeMeta(photo.getEditInfo());
        // Called after all sizes and the edit meta are set, since it works on the helper's current
        // state.
        pageObj.applyNoBlankLimit();

        return pageObj;
    }
    /**
     * Pairs a page with one of its photos; stored in photoSlotsByItemId and passed to
     * loadSlotPhoto and buildPhotoEditor.
     */
    public class PagePhotoRef {
        WDPage page;
        WDPhoto photo;

        public PagePhotoRef(WDPage page, WDPhoto photo) {
            this.page = page;
            this.photo = photo;
        }
    }

}
