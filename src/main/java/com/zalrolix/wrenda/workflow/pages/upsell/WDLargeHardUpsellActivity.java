/*
 * Shows a full-screen upsell page that offers to switch every photobook in the cart to one
 * upgraded print type, with a preview of the customer's own cover fitted into a frame on the
 * product artwork. onCreate reads the first SKU of the current upsell product, lays out the
 * artwork and banner in a posted runnable, and wires two choices. Personalize upgrades each cart
 * book and opens the cart page. No thanks restores the sizes snapshotted at the end of onCreate
 * and leaves upsell mode. The frame tables are static, so a phone swap made by one instance is
 * still in place for any later instance.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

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
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WDLargeHardUpsellActivity extends BaseUpsellPaymentActivity
{
    /**
     * Slot bounds in design pixels, scaled at layout time by the full-screen image width divided
     * by designWidth; entry j belongs to photoViews[j].
     */
    public static Rect[] frameRects = {
            new Rect(92, 640, 672, 1075) // left, top, right, bottom
    };

    /**
     * Eight values per slot, each multiplied by the same scale factor as the rects and handed to
     * CustomPhotoView.setDstMargins.
     */
    public static int[][] frameMargins = {
            {
                    0, 0, -6, 0,
                    12, -15, 0, -15 }
    };

    /**
     * Used in place of frameRects on PAD_3x4 devices, where the design width is 1536 instead of
     * designWidth.
     */
    public static Rect[] padFrameRects = {
            new Rect(318, 1001, 1224, 1670) // left, top, right, bottom
    };

    public static int[][] padFrameMargins = {
            {
                    0, 10, 0, 0,
                    18, -12, -12, -13 }
    };

    /**
     * Copied into frameRects and frameMargins in onCreate on PHONE_1x2 devices, together with the
     * 1440 by 2960 design size.
     */
    public static Rect[] phoneFrameRects = {
            new Rect(140, 1337, 1292, 2201) // left, top, right, bottom
    };

    public static int[][] phoneFrameMargins = {
            {
                    0, 12, 0, 0,
                    12, -30, 0, -35 }
    };

    /**
     * Static and reassigned in onCreate, so after a PHONE_1x2 run every later instance in the
     * process keeps the larger design size.
     */
    private static int designWidth          = 750;
    private static int designHeight         = 1334;

    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private CustomPhotoView photoViews[] = new CustomPhotoView[1];
    private View controlsLayout;

    UpsellManager.UpsellProduct productInfo;

    /**
     * File URIs load with the uncached options and all other URIs with these disk-cached ones;
     * neither set caches in memory.
     */
    private DisplayImageOptions cachedDisplayOptions;
    private DisplayImageOptions uncachedDisplayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photobook_pcu);

        // originalId, _paymentMethod and fromMyDeals are not declared here and come from the base
        // class.
        if ( getIntent() != null ) {
            originalId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            _paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }

        // The swap must happen before the posted runnable reads designWidth, designHeight and
        // frameRects.
        if ( DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2 ) {
            designWidth = 1440;
            designHeight = 2960;
            frameRects = phoneFrameRects;
            frameMargins = phoneFrameMargins;
        }

        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        navigationImage = (ImageView) findViewById(R.id.image_navigation);
        photoViews[0] = (CustomPhotoView) findViewById(R.id.image_view_1);
        ((CustomPhotoView) findViewById(R.id.image_view_2)).setVisibility(View.GONE);
        ((CustomPhotoView) findViewById(R.id.image_view_3)).setVisibility(View.GONE);
        ((CustomPhotoView) findViewById(R.id.image_view_4)).setVisibility(View.GONE);
        controlsLayout = findViewById(R.id.layout_ctrls);

        cachedDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        uncachedDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();


        // Only the size requested for the artwork download is halved on poor devices; the layout
        // maths still uses the full design size.
        int dWidth = designWidth, dHeight = designHeight;
        if ( PurpleRainApp.poorDevice ) {
            dWidth = dWidth/2;
            dHeight = dHeight/2;
        }

        productInfo = UpsellManager2.getInstance().getProductInfo();
        UpsellManager.UpsellSku productSku = null;
        if ( productInfo != null && productInfo.getSkus() != null && productInfo.getSkus().size() > 0 )
            productSku = productInfo.getSkus().get(0);
        // With no SKU to offer, the page is left at once as if refused, so no buttons are wired,
        // no timer starts and no size snapshot is taken.
        if ( productSku == null ) {
            proceedAfterUpsell(true);
            return;
        }

        final int _dWidth = dWidth;
        final int _dHeight = dHeight;
        final UpsellManager.UpsellSku selectedSku = productSku;
        // Work is posted to the main thread's queue so it runs after onCreate has returned. The
        // runnable reads getProductInfo() again instead of using the productInfo field.
        Handler h = new Handler();
        h.post(new Runnable() {

            @Override
            public void run() {
                loadPhotoFrames();

                ResourceHelper.getInstance().loadImage(
                        UpsellManager2.getInstance().getProductInfo().getBannerUrl(),
                        null,
                        navigationImage,
                        -1,
                        new ResourceHelper.OnImageLoadedListener() {

                            @Override
                            public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                                // The banner is stretched to the screen width and keeps its aspect
                                // ratio, so a 750 by 150 banner on a 1080 pixel wide screen gets
                                // height 1080 * 150 / 750 = 216.
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
                                if (bitmap != null) {
                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                    lp.height = displayMetrics.widthPixels * bitmap.getHeight() / bitmap.getWidth();
                                    navigationImage.setLayoutParams(lp);
                                    navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                            }

                        });
                ResourceHelper.getInstance().loadImage(
                        selectedSku.getFramePUrl(),
                        new ImageSize(_dWidth, _dHeight),
                        fullScreenImage,
                        -1,
                        null);
            }
        });

        controlsLayout.setVisibility(View.VISIBLE);
        AppCompatButton btn = (AppCompatButton) controlsLayout.findViewById(R.id.button_personalize);
        // Color
        if ( !TextUtils.isEmpty(productSku.getButtonCaptionColor()) ) {
            btn.setTextColor(DeviceUtils.colorWithHexString(productSku.getButtonCaptionColor()));
        }
        if ( !TextUtils.isEmpty(productSku.getButtonColor()) ) {
            ViewCompat.setBackgroundTintList(btn, ColorStateList.valueOf(DeviceUtils.colorWithHexString(productSku.getButtonColor())));
        }
        btn.setText(R.string.TXT_HC_SMALLHARDUPGRADE);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Every book keeps its quantity and gets the SKU's upgrade print type; an empty or
                // null cart returns before any choice is posted.
                ArrayList<PBCart.BookItem> productList = (ArrayList<PBCart.BookItem>) PBCart.getInstance().getBookItemList();
                if ( productList == null || productList.size() <= 0 )
                    return;
                for ( PBCart.BookItem item : productList ) {
                    String strBookKey = item.getBookId();
                    PBCart.getInstance().setPhotoBookSizeAndCount(
                            strBookKey,
                            PhotoBook.PrintType.fromString(selectedSku.getUpgrade()),
                            item.getQuantity());
                }
                UpsellManager2.getInstance().postChoice("VIEWINSTORE");
                gotoUpsellShoppingCartPage();
            }
        });

        TextView txtNothanks = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
        txtNothanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtNothanks.getPaint().setAntiAlias(true);
        txtNothanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sizes must be restored before refuseUpsell, which may finish the activity or
                // leave upsell mode.
                revertBookSizesAfterUpsell();
                refuseUpsell();
            }
        });

        // Must run after the buttons are wired and before any choice, because
        // revertBookSizesAfterUpsell compares against these snapshots.
        restoreBookSizesBeforeUpgrade();
        UpsellTimer.getInstance().startTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void release() {
    }

    /**
     * Runs the base cancellation, then undoes any upgrade and refuses, the same way the No thanks
     * link does.
     */
    @Override
    protected void cancelOrder()
    {
        super.cancelOrder();

        revertBookSizesAfterUpsell();

        refuseUpsell();
    }

    /**
     * Left empty, so the Back key neither finishes nor navigates away from this page.
     */
    @Override
    public void onBackPressed()
    {

    }

    /**
     * Entered from the My Deals screen, the page just closes; otherwise the NOTHANKS choice is
     * posted and UpsellManager2 leaves upsell mode and notifies the server.
     */
    public void refuseUpsell()
    {
        UpsellTimer.getInstance().cancelTimer();

        if ( fromMyDeals ) {
            finish();
            return;
        }

        UpsellManager2.getInstance().postChoice("NOTHANKS");

        UpsellManager2.getInstance().leaveUpsellModeAndNotifyServer(this);
    }

    /**
     * Outside My Deals, the order confirmation page is skipped when My Deals is enabled and either
     * this is an acceptance or My Deals is set to show after a refusal. In every other case the
     * first order entry is shown on OrderConfirmActivity. If there are no orders the method
     * returns without finishing. Any exception is sent to the logger and the activity stays open.
     */
    private void proceedAfterUpsell(boolean isRefuse)
    {
        UpsellTimer.getInstance().cancelTimer();

        try {
            if ( !fromMyDeals ) {
                if ( (isRefuse && UpsellManager2.getInstance().isMyDealsEnable()
                        && UpsellManager2.getInstance().isMydealsShowAfterPcuNoThanks())
                        || (!isRefuse && UpsellManager2.getInstance().isMyDealsEnable()) ) {
                    // Nothing to show before finishing
                } else {
                    String shipping_method = CartManager.getInstance().getShippingMethod();
                    List<CartManager.OrderEntry> orders = CartManager.getInstance().getOrderInfoList();
                    if (orders != null && orders.size() > 0) {
                        CartManager.OrderEntry successOrder = orders.get(0);
                        Intent intent = new Intent(this, OrderConfirmActivity.class);
                        intent.putExtra("orderInfo", successOrder.getResult());
                        intent.putExtra("OrderSummary", successOrder.getOrderinfo());
                        intent.putExtra("ShippingMethod", shipping_method);
                        intent.putExtra("PayMethod", successOrder.getPaymethod());
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    } else
                        return;
                }
                // Reached both when the confirmation page was started and when nothing needed
                // showing.
                finish();
            } else {
                finish();
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    private void loadPhotoFrames()
    {
        // Use the first photobook in the cart, or else the current photobook in the workflow.
        PhotoBook photoBook = PBCart.getInstance().getFirstPhotoBook(false);
        // With no book in the cart and no current book in the workflow, nothing is drawn into the
        // frame.
        if ( photoBook == null )
            photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if ( photoBook == null )
            return;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The shorter display side is used as the width so the layout is the same in either
        // orientation.
        final int screenWidth = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        final int screenHeight = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        layoutParams.width = screenWidth;
        // The height keeps the artwork's design aspect ratio; on a 1080 wide phone with the 750 by
        // 1334 design, 1080 * 1334 / 750 = 1920.96 gives 1920.
        if ( DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 )
            layoutParams.height = layoutParams.width*2048/1536;
        else
            layoutParams.height = layoutParams.width*designHeight/designWidth;
        fullScreenImage.setLayoutParams(layoutParams);
        // The banner's top margin is overridden only when the product asks for a smart top margin.
        if ( productInfo != null && productInfo.useSmartTopmargin() ) {
            RelativeLayout.LayoutParams _lp = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
            _lp.topMargin = productInfo.getBannerTopMargin();
            navigationImage.setLayoutParams(_lp);
        }
        final Multimap<String, Integer> imageIndexes = HashMultimap.create();
        // The cover thumbnail file is preferred; without it the preview of the first photo on the
        // front cover is used, and with neither the URI stays empty.
        File backimage = photoBook.getCoverThumbnailFile(photoBook.getUUID());
        String backuri = "";
        List<CartItem> bgs = photoBook.getPageCoverFront().getAllPhotoItems();
        if ( backimage == null ) {
            if ( bgs != null && bgs.size() > 0 ) {
                backuri = bgs.get(0).getPreview();
            }
        } else {
            backuri = backimage.getPath();
        }
        // Runs for slot 0 only, matching the single-element photoViews array.
        for ( int i = 0; i < 1; i++ ) {
            String uri = backuri;
            if ( backimage != null ) {
                // Only a thumbnail file path needs the file scheme added; cover previews are used
                // as they come.
                uri = "file://" + uri;
            }
            // Records every slot that uses this URI, so the completed load can fill each of them
            // from one bitmap.
            imageIndexes.put(uri, i);
            final int j = i;
            boolean isFileUri = ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE;
            imageLoader.loadImage(
                    uri,
                    isFileUri ? uncachedDisplayOptions : cachedDisplayOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            applyFrameBitmap(loadedImage, layoutParams, j);
                            for (Integer _i : imageIndexes.get(imageUri)) {
                                applyFrameBitmap(loadedImage, layoutParams, _i);
                            }
                        }
                    });
        }
    }

    /**
     * Places slot j over the artwork, crops the bitmap to the slot's aspect ratio and hands it to
     * the view with scaled margins. The layout params passed in must already hold the final
     * artwork width. A null bitmap, such as from a failed load, leaves the slot untouched.
     */
    private void applyFrameBitmap(Bitmap loadedImage, final FrameLayout.LayoutParams layoutParams, int j)
    {
        if ( loadedImage == null )
            return;
        // With the 750 design and a 375 pixel wide artwork the scale is 0.5, so the phone rect 92,
        // 640, 672, 1075 becomes left 46, top 320, width 290 and height 217.
        float scale = 1f*layoutParams.width/(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? 1536 : designWidth);
        FrameLayout.LayoutParams photoViewLP = (FrameLayout.LayoutParams) photoViews[j].getLayoutParams();
        if ( DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ) {
            photoViewLP.leftMargin = (int) (scale * padFrameRects[j].left);
            photoViewLP.topMargin = (int) (scale * padFrameRects[j].top);
            photoViewLP.width = (int) (scale * padFrameRects[j].width());
            photoViewLP.height = (int) (scale * padFrameRects[j].height());
        } else {
            photoViewLP.leftMargin = (int) (scale * frameRects[j].left);
            photoViewLP.topMargin = (int) (scale * frameRects[j].top);
            photoViewLP.width = (int) (scale * frameRects[j].width());
            photoViewLP.height = (int) (scale * frameRects[j].height());
        }
        photoViews[j].setLayoutParams(photoViewLP);
        Bitmap croppedBitmap = loadedImage;
        // Slot indexes 2 and 3 keep the full bitmap; with one slot only index 0 reaches this
        // check.
        if ( j == 2 || j == 3 ) {
            // No cropping for these slots
        } else if ( photoViewLP.width/(float)photoViewLP.height > loadedImage.getWidth()/(float)loadedImage.getHeight() ) {
            float wScale = loadedImage.getWidth() / (float)photoViewLP.width;
            int cbHeight = (int)(photoViewLP.height * wScale);
            // Clamping keeps the crop inside the bitmap, since createBitmap rejects a region
            // larger than its source.
            if ( cbHeight > loadedImage.getHeight() ) cbHeight = loadedImage.getHeight();
            try {
                croppedBitmap = Bitmap.createBitmap(loadedImage,
                        0,
                        0,
                        loadedImage.getWidth(),
                        cbHeight);
            } catch (OutOfMemoryError ex) {
                croppedBitmap = loadedImage;
            } catch (Exception ex) {
                PhotobookLogger.sendExceptionToGA(ex);
                croppedBitmap = loadedImage;
            }
        } else {
            // The slot is relatively taller than the image, so the full height is kept and the
            // crop is centred across the width. For the same slot and a 2000 by 1000 bitmap,
            // cbWidth is 290 * 1000 / 217 = 1336 and the crop starts at l = (2000 - 1336) / 2 =
            // 332.
            float wScale = loadedImage.getHeight()/(float)photoViewLP.height;
            int cbWidth = (int) (photoViewLP.width*wScale);
            if ( cbWidth > loadedImage.getWidth() ) cbWidth = loadedImage.getWidth();
            int l = (loadedImage.getWidth() - cbWidth)/2;
            if ( l < 0 ) l = 0;
            try {
                croppedBitmap = Bitmap.createBitmap(loadedImage,
                        l,
                        0,
                        cbWidth,
                        loadedImage.getHeight());
            } catch (OutOfMemoryError ex) {
                croppedBitmap = loadedImage;
            } catch (Exception ex) {
                PhotobookLogger.sendExceptionToGA(ex);
                croppedBitmap = loadedImage;
            }
        }
        if ( croppedBitmap != null )
            loadedImage = croppedBitmap;
        // Matrix scaling with a source rect covering the whole bitmap lets CustomPhotoView map it
        // into the slot using the destination margins set below.
        photoViews[j].setScaleType(ImageView.ScaleType.MATRIX);
        photoViews[j].setSrcRect(new RectF(0, 0, loadedImage.getWidth(), loadedImage.getHeight()));
        float[] margins;
        if ( DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ) {
            // Margins are scaled by the same factor as the slot rect, so they stay aligned with
            // the artwork at any screen width.
            margins = new float[padFrameMargins[j].length];
            for ( int i = 0, l = padFrameMargins[j].length; i < l; i ++ )
                margins[i] = scale * padFrameMargins[j][i];
        } else {
            margins = new float[frameMargins[j].length];
            for ( int i = 0, l = frameMargins[j].length; i < l; i ++ )
                margins[i] = scale * frameMargins[j][i];
        }
        photoViews[j].setDstMargins(margins);
        photoViews[j].setPhotoFrameMode(true);
        photoViews[j].setImageBitmap(loadedImage);
    }

    /**
     * Hiding the status bar on every resume brings full screen back after the activity returns to
     * the foreground.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        DeviceUtils.hideStatusBar(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Copies each cart book's current print type and quantity into its before-upgrade fields;
     * these copies are what revertBookSizesAfterUpsell later restores.
     */
    private void restoreBookSizesBeforeUpgrade()
    {
        ArrayList<PBCart.BookItem> productList = (ArrayList<PBCart.BookItem>) PBCart.getInstance().getBookItemList();
        if ( productList == null || productList.size() <= 0 )
            return;

        for ( PBCart.BookItem item : productList ) {
            String strBookKey = item.getBookId();
            PBCart.getInstance().setPhotoBookSizeAndCount_BeforeUpgrade(
                    strBookKey,
                    item.getPrintType(),
                    item.getQuantity());
        }
    }

    /**
     * Only books whose print type or quantity now differ from the snapshot are reset, so books
     * left unchanged trigger no cart update. An empty or null cart does nothing.
     */
    private void revertBookSizesAfterUpsell()
    {
        ArrayList<PBCart.BookItem> productList = (ArrayList<PBCart.BookItem>) PBCart.getInstance().getBookItemList();
        if ( productList == null || productList.size() <= 0 )
            return;

        for ( PBCart.BookItem item : productList ) {
            String strBookKey = item.getBookId();

            if ( item.getPrintType() != item.getPrintType_beforeUpgrade()
                    || item.getQuantity_beforeUpgrade() != item.getQuantity() ) {
                PBCart.getInstance().setPhotoBookSizeAndCount(
                        strBookKey,
                        item.getPrintType_beforeUpgrade(),
                        item.getQuantity_beforeUpgrade());
            }
        }
    }
}
