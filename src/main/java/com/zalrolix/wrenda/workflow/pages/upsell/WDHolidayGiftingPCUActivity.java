/*
 * Shows a full-screen holiday-gifting upsell page with a frame image, a banner and the customer's
 * cover photo placed inside the frame. onCreate reads the order id and payment method from the
 * intent, picks device-specific design sizes, then posts a task that lays out the preview and
 * loads the images. setPhotoFrameBitmap positions the cover photo by scaling static design-space
 * rectangles and margins by view width over design width. The gift button reports the choice and
 * moves to the add-more-size upsell; the no-thanks link reports the choice and then hands control
 * to the upsell manager or to order confirmation.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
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
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class WDHolidayGiftingPCUActivity extends BaseUpsellPaymentActivity {

    /**
     * Design canvas size and banner top offsets, in design pixels. They are static, so the region
     * and device changes made in onCreate stay in effect for later instances in the same process.
     */
    private static int designWidth = 750;
    private static int designHeight = 1334;
    private static int phoneTopMargin = 175;
    private static int padTopMargin = 270;

    /**
     * Frame slot for the cover photo, in design pixels. Its single entry matches the one-element
     * photoViews array, so index 0 is the only valid index. On a 750-wide design shown 1080 pixels
     * wide, scale is 1.44, and this rect becomes left 288, top 1022, width 639 and height 293.
     */
    public static Rect[] phoneFrameRects = {
            new Rect(200, 710, 644, 914)
    };
    /**
     * Eight offsets per slot, each multiplied by the same scale before being passed to
     * setDstMargins; at scale 1.44, for example, 27 becomes 38.88.
     */
    public static int[][] phoneFrameMargins = {
            {27, 0, -40, 0, -1, 0, 0, 0}
    };
    /**
     * Pad counterparts, used when the device type is PAD_3x4. For these the scale divisor is 1536
     * instead of designWidth.
     */
    public static Rect[] padFrameRects = {
            new Rect(466, 1073, 1219, 1410)
    };
    public static int[][] padFrameMargins = {
            {32, 0, -62, 0, -9, 0, 0, 0}
    };

    /**
     * Copied over the phone arrays in onCreate when the device is PHONE_1x2, together with the
     * 1440 by 2960 design size.
     */
    public static Rect[] largePhoneFrameRects = {
            new Rect(389, 1617, 1243, 1995)
    };

    public static int[][] largePhoneFrameMargins = {
            {49, 0, -70, 0, -2, 0, 1, 0}
    };

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Both option sets decode as RGB_565, subsample by powers of two, honour EXIF orientation and
     * show placeholder drawables for an empty URI or a failure. They differ only in disk caching.
     */
    private DisplayImageOptions diskCacheOptions;
    private DisplayImageOptions memoryOnlyOptions;
    UpsellManager.UpsellProduct productInfo;
    
    /**
     * One view per frame rect; setPhotoFrameBitmap uses the same index into this array and into
     * the frame arrays.
     */
    private CustomPhotoView[] photoViews = new CustomPhotoView[1];
    
    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private View controlsLayout;

    /**
     * Created lazily by showProgressDialog and set back to null by hideProgressDialog, so each
     * show that follows a hide builds a new dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void release() {

    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag hides the status bar for the whole page, and onResume hides it
        // again each time the page returns.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_holiday_gifting_pcu);

        // openAddMoreSizeUpsell forwards the order id and payment method to the next upsell page.
        if (this.getIntent() != null) {
            originalId = this.getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            _paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) this.getIntent().getSerializableExtra("PayMethod");
        }

        // For France, or Belgium with French language, phones use an offset of 150; Spain uses 240
        // on pads. The new value is written to a static field and lasts for the process.
        if (RegionHelper.isFR() || (RegionHelper.isBE() && RegionHelper.isLaunguageFR())) {
            phoneTopMargin = 150;
        } else if (RegionHelper.isES()) {
            padTopMargin = 240;
        }

        // Device type decides the design space. PHONE_1x2 switches to a 1440 by 2960 canvas and
        // the large-phone frame arrays, PAD_3x4 switches to 1536 by 2048, and other devices keep
        // 750 by 1334.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
            WDHolidayGiftingPCUActivity.designWidth = 1440;
            WDHolidayGiftingPCUActivity.designHeight = 2960;
            WDHolidayGiftingPCUActivity.phoneFrameRects = WDHolidayGiftingPCUActivity.largePhoneFrameRects;
            WDHolidayGiftingPCUActivity.phoneFrameMargins = WDHolidayGiftingPCUActivity.largePhoneFrameMargins;
        }
        else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
            WDHolidayGiftingPCUActivity.designWidth = 1536;
            WDHolidayGiftingPCUActivity.designHeight = 2048 ;
        }

        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        navigationImage = (ImageView) findViewById(R.id.image_navigation);

        photoViews[0] = (CustomPhotoView) findViewById(R.id.image_view_1);
        controlsLayout = findViewById(R.id.layout_ctrls);

        diskCacheOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
        memoryOnlyOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // Requested decode size for the frame image. Poor devices halve it with integer division,
        // so 750 by 1334 becomes 375 by 667.
        int bmpWidth = designWidth;
        int bmpHeight = designHeight;

        if (PurpleRainApp.poorDevice) {
            bmpWidth = designWidth / 2;
            bmpHeight = designHeight / 2;
        }

        // Without product info or SKUs there is nothing to show, so the page hands off to order
        // confirmation. The explicit finish covers the case where finishOrOpenOrderConfirm returns
        // early because the cart has no order entries.
        productInfo = UpsellManager2.getInstance().getProductInfo();
        if (productInfo == null || productInfo.getSkus().isEmpty()) {
            finishOrOpenOrderConfirm(true);
            finish();
            return;
        }

        // Only the first SKU drives the frame image and the button colours.
        final UpsellManager.UpsellSku sku = productInfo.getSkus().get(0);
        if (null == sku) {
            finishOrOpenOrderConfirm(true);
            return;
        }

        final int imageWidth = bmpWidth;
        final int imageHeight = bmpHeight;

        // The handler is bound to the looper of the thread running onCreate, so the posted layout
        // and image loads run after onCreate returns.
        final Handler uiHandler = new Handler();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updatePreviewLayout();

                // The banner URL is read again from UpsellManager2 rather than from the
                // productInfo field.
                ResourceHelper.getInstance().loadImage(UpsellManager2.getInstance().getProductInfo().getBannerUrl(), null, navigationImage, -1,
                        new ResourceHelper.OnImageLoadedListener() {
                            @Override
                            public void onLoadingCompleted(String imageUri, View view, Bitmap img) {
                                // Banner height follows the image aspect ratio at full screen
                                // width: a 750 by 200 banner on a 1080-pixel-wide screen gets 1080
                                // * 200 / 750 = 288. A null bitmap leaves the layout unchanged.
                                RelativeLayout.LayoutParams lParams = ((RelativeLayout.LayoutParams) navigationImage.getLayoutParams());
                                if (img != null) {

                                    DisplayMetrics metrics = new DisplayMetrics();
                                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    lParams.height = metrics.widthPixels * img.getHeight() / img.getWidth();
                                    navigationImage.setLayoutParams(lParams);
                                    navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                            }
                        });

                // The frame image is requested at the decode size chosen above;
                // updatePreviewLayout places the cover photo over it.
                ResourceHelper.getInstance().loadImage(sku.getFramePUrl(), new ImageSize(imageWidth, imageHeight), fullScreenImage, -1,
                        null);
            }
        });

        controlsLayout.setVisibility(View.VISIBLE);
        AppCompatButton pesonalizeBtn = (AppCompatButton) controlsLayout.findViewById(R.id.button_personalize);

        // Button colours are applied only when the SKU supplies a non-empty hex string.
        if (!TextUtils.isEmpty(sku.getButtonCaptionColor())) {
            pesonalizeBtn.setTextColor(DeviceUtils.colorWithHexString(sku.getButtonCaptionColor()));
        }

        if (!TextUtils.isEmpty(sku.getButtonColor())) {
            ViewCompat.setBackgroundTintList(pesonalizeBtn,
                    ColorStateList.valueOf(DeviceUtils.colorWithHexString(sku.getButtonColor())));
        }

        pesonalizeBtn.setText(R.string.TXT_SEND_AS_GIFT);
        // Gift choice: report it, leave upsell mode with a null argument, then load size options
        // and open the add-more-size page. This handler does not finish the page.
        pesonalizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPcuChoice("VIEWINSTORE");
                UpsellManager2.getInstance().leaveUpsellModeAndNotifyServer(null);
                openAddMoreSizeUpsell();
            }
        });

        TextView nothanksBtn = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
        nothanksBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        nothanksBtn.getPaint().setAntiAlias(true);
        // When the page was reached from My Deals, no choice is reported and the page simply
        // closes. Otherwise the upsell manager receives this activity when more PCUs remain; if
        // none remain, the flow ends at order confirmation.
        nothanksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromMyDeals) {
                    finish();
                } else {
                    sendPcuChoice("NOTHANKS");
                    if (UpsellManager2.getInstance().hasRemainPCUs()) {
                        UpsellManager2.getInstance().leaveUpsellModeAndNotifyServer(WDHolidayGiftingPCUActivity.this);
                    } else {
                        finishOrOpenOrderConfirm(true);
                    }
                }
            }
        });
    }
    
    /**
     * Ends this page and opens order confirmation only when My Deals will not take over. With
     * showMyDeals true, My Deals takes over when it is enabled and set to show after a no-thanks;
     * with false, whenever it is enabled. In those cases the page just finishes.
     */
    private void finishOrOpenOrderConfirm(final boolean showMyDeals) {
        try {
            if (!fromMyDeals) {
                if ((showMyDeals && UpsellManager2.getInstance().isMyDealsEnable() && UpsellManager2.getInstance().isMydealsShowAfterPcuNoThanks()) || (!showMyDeals && UpsellManager2.getInstance().isMyDealsEnable())) {
                    ;
                } else {
                    String shipMethod = CartManager.getInstance().getShippingMethod();
                    List<CartManager.OrderEntry> orderInfoList = CartManager.getInstance().getOrderInfoList();
                    // Order confirmation is built from the first order entry only. With no entries
                    // the method returns without finishing, so callers that must close the page
                    // call finish themselves.
                    if (orderInfoList != null && orderInfoList.size() > 0) {
                        CartManager.OrderEntry entry = orderInfoList.get(0);

                        Intent intent = new Intent(WDHolidayGiftingPCUActivity.this, OrderConfirmActivity.class);
                        intent.putExtra("orderInfo", entry.getResult());
                        intent.putExtra("OrderSummary", entry.getOrderinfo());
                        intent.putExtra("ShippingMethod", shipMethod);
                        intent.putExtra("PayMethod", entry.getPaymethod());
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                        // The confirmation page slides in from the right, and this page finishes
                        // right after.
                        this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    } else {
                        return;
                    }
                }
                finish();
            } else {
                finish();
            }
        } catch (Exception ex) {
            PhotobookLogger.sendExceptionToGA(ex);
        }
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Needs at least one book id in the cart. With none, it returns before showing the dialog, so
     * the gift button leads nowhere.
     */
    private void openAddMoreSizeUpsell() {
        //show progressdialog
        final List<String> bookIds = PBCart.getInstance().getBookIds();
        if (bookIds == null || bookIds.size() <= 0) {
            return;
        }

        showProgressDialog();

        // initMoreSizeBooks runs on the app's urgent queue with the first book id. Hiding the
        // dialog, the cart changes and the navigation are then posted to the main queue.
        PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
            @Override
            public void run() {
                UpsellManager2.getInstance().initMoreSizeBooks(bookIds.get(0), true);
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                    @Override
                    public void run() {

                        hideProgressDialog();

                        //save cart changed tracking reason
                        MarketCollectTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_UPSELL_HOLIDAYGIFTING);

                        // The tracking reason above is saved with the guid read before
                        // newUpsellOrder runs.
                        PBCart.getInstance().newUpsellOrder();

                        Intent intent;
                        intent = new Intent(WDHolidayGiftingPCUActivity.this, WDAddMoreSizeUpsellAcitivity.class);
                        // product, checkout and isUpsellProceededAsNewOrder are inherited fields
                        // passed through unchanged.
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
    
    /**
     * Sizes the frame view and the banner, then loads the cover photo into the frame slot. It uses
     * the cart's first photo book and falls back to the current book; with neither, nothing is
     * laid out.
     */
    private void updatePreviewLayout() {
        PhotoBook book = null;
        PBCart cart = PBCart.getInstance();
        book = cart.getFirstPhotoBook(false);
        if (book == null) {
            book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        if (book == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The shorter screen side is taken as the width, whatever the orientation.
        int width = ((metrics.widthPixels < metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels);
        int height = ((metrics.widthPixels < metrics.heightPixels) ? metrics.heightPixels : metrics.widthPixels);

        // The frame view spans the width and keeps the design aspect: 1080 wide on a 750 by 1334
        // phone gives 1080 * 1334 / 750 = 1920 high.
        final FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        lparams.width = width;
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            lparams.height = lparams.width * 2048 / 1536;
        }
        else {
            lparams.height = lparams.width * designHeight / designWidth;
        }
        fullScreenImage.setLayoutParams(lparams);

        RelativeLayout.LayoutParams lparams2 = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
        // The banner offset scales the design offset by view height over design height: with the
        // 1920-high view, 1920 * 175 / 1334 = 251. On PHONE_1x2 at 1440 wide, 2960 * 175 / 2960 =
        // 175, which is doubled below to 350. A smart top margin from the product replaces the
        // result.
        lparams2.topMargin = lparams.height * (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? WDHolidayGiftingPCUActivity.padTopMargin : WDHolidayGiftingPCUActivity.phoneTopMargin) / ( (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) ? 2048 : WDHolidayGiftingPCUActivity.designHeight );

        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
            lparams2.topMargin *= 2;
        }

        if (productInfo != null && productInfo.useSmartTopmargin()) {
            lparams2.topMargin = productInfo.getBannerTopMargin();
        }
        navigationImage.setLayoutParams(lparams2);

        // Without any used photo items, the frame stays empty.
        List<CartItem> cartItems = book.getAllUsedPhotoItems();
        if (cartItems == null || cartItems.size() == 0) {
            return;
        }

        // Cover source order: the saved cover thumbnail file, then the first photo on the front
        // cover, then the first used photo.
        String coverThumbUrl;
        File coverThumbFile = book.getCoverThumbnailFile(book.getUUID());
        List<CartItem> items = book.getPageCoverFront().getAllPhotoItems();
        if (coverThumbFile == null) {
            if (items != null && items.size() > 0) {
                coverThumbUrl = items.get(0).getPreview();
            }
            else {
                coverThumbUrl = cartItems.get(0).getPreview();
            }
        }
        else {
            coverThumbUrl = ImageDownloader.Scheme.FILE.wrap(coverThumbFile.getPath());
        }
        // local files are loaded without disk caching
        boolean local = (ImageDownloader.Scheme.ofUri(coverThumbUrl) == ImageDownloader.Scheme.FILE);
        // Only a completed load places the photo; a failed load leaves the frame slot empty.
        imageLoader.loadImage(coverThumbUrl, local ? memoryOnlyOptions : diskCacheOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                setPhotoFrameBitmap(loadedImage, lparams, 0);
            }
        });
    }
    
    /**
     * Positions one frame slot over the frame image and gives it the bitmap. Scale is view width
     * over design width, so each rect and margin value converts from design pixels to screen
     * pixels, with layout values truncated to int. A null bitmap does nothing.
     */
    private void setPhotoFrameBitmap(Bitmap bitmap, FrameLayout.LayoutParams fullLayoutParams, int index)
    {
        if (bitmap == null) {
            return;
        }

        float scale = (float) fullLayoutParams.width / ((DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) ? 1536 : designWidth );

        FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) photoViews[index].getLayoutParams();
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            lparams.leftMargin = (int) (padFrameRects[index].left * scale);
            lparams.topMargin = (int) (padFrameRects[index].top * scale);
            lparams.width = (int) (padFrameRects[index].width() * scale);
            lparams.height = (int) (padFrameRects[index].height() * scale);
        }
        else {
            lparams.leftMargin = (int) (phoneFrameRects[index].left * scale);
            lparams.topMargin = (int) (phoneFrameRects[index].top * scale);
            lparams.width = (int) (phoneFrameRects[index].width() * scale);
            lparams.height = (int) (phoneFrameRects[index].height() * scale);
        }
        photoViews[index].setLayoutParams(lparams);

        photoViews[index].setScaleType(ImageView.ScaleType.MATRIX);
        // The source rect covers the whole bitmap.
        photoViews[index].setSrcRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));

        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            float[] scaledMargins = new float[padFrameMargins[index].length];
            for (int i = 0; i < padFrameMargins[index].length; i++) {
                scaledMargins[i] = padFrameMargins[index][i] * scale;
            }
            photoViews[index].setDstMargins(scaledMargins);
        }
        else {
            float[] scaledMargins = new float[phoneFrameMargins[index].length];
            for (int i = 0; i < phoneFrameMargins[index].length; i++) {
                scaledMargins[i] = phoneFrameMargins[index][i] * scale;
            }
            photoViews[index].setDstMargins(scaledMargins);
        }

        // Rects, margins and frame mode are all set before the bitmap is assigned.
        photoViews[index].setPhotoFrameMode(true);
        photoViews[index].setImageBitmap(bitmap);
    }

    /**
     * Back is ignored: super is not called, so the key does not close this page.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status bar is hidden again on every resume.
        DeviceUtils.hideStatusBar(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Reports the choice twice, as an analytics event and to the photo book API. The API result
     * reaches only the debug log; a missing or false result flag counts as a failure, and neither
     * outcome changes navigation.
     */
    private void sendPcuChoice(String choice) {
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PHOTOBOOK-PCU_ACTION", "CHOICE", choice, 1L, false);

        PhotoBookAPI.getsInstance().updatePBPCUChoice(choice, new PhotoBookAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject json) {
                if (json != null && json.optBoolean("result")) {
                    AppLogger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    AppLogger.d("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onFailed(JSONObject json) {
                AppLogger.d("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }
}
