/*
 * Shows a single-offer upsell page that lets the user switch every photo book in the cart to
 * another print type, or decline. onCreate reads the order extras and picks the first SKU of the
 * current upsell product. If there is no SKU it leaves through proceedAfterUpsell; otherwise it
 * posts layout and image loading to a later main-loop pass and wires the two controls. Before any
 * click can happen, restoreBookSizesBeforeUpgrade records each book's print type and quantity.
 * revertUpgradedBooks uses that record when the user declines or the order is cancelled. Every
 * on-screen position is a design-space coordinate multiplied by the ratio of the frame image's
 * width to the design width.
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

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WDSmallHardUpsellActivity extends BaseUpsellPaymentActivity {

    /**
     * Reference canvas in design pixels for the frame artwork. onCreate replaces it with 1440x2960
     * on PHONE_1x2 devices, and because the field is static the new values stay for later
     * instances in the same process.
     */
    private static int designWidth = 750;
    private static int designHeight = 1334;

    /**
     * Photo slot in design pixels: left 113, top 493, width 515 (628-113), height 381 (874-493).
     * setPhotoBitmap multiplies each value by the scale factor r.
     */
    public static Rect[] photoRects = { new Rect(113, 493, 628, 874) };
    /**
     * Eight values per slot, each multiplied by r and handed to CustomPhotoView.setDstMargins. The
     * slot index matches photoRects.
     */
    public static int[][] photoFrameMargins = { { 0, 0, 0, 4, 0, -5, 0, -6 } };

    /**
     * PAD_3x4 slot in a 1536-wide canvas, the divisor setPhotoBitmap uses on that device type:
     * width 861, height 629.
     */
    public static Rect[] padPhotoRects = { new Rect(334, 766, 1195, 1395)};
    public static int[][] padPhotoFrameMargins = { { 0, 0, 0, 7, 0, -8, 0, -8 } };

    /**
     * PHONE_1x2 slot in the 1440x2960 canvas. onCreate copies it and its margins into photoRects
     * and photoFrameMargins.
     */
    public static Rect[] phone1x2PhotoRects = { new Rect(146, 1073, 1275, 1904) };
    public static int[][] phone1x2PhotoFrameMargins = { { 0, 0, 0, 11, 0, 0, 0, -3 } };

    /**
     * Neither option set caches in memory. The cached set keeps remote images on disk, and
     * layoutPhotoViews picks the uncached set for file URIs.
     */
    private DisplayImageOptions cachedPhotoOptions;
    private DisplayImageOptions uncachedPhotoOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private ImageView fullScreenImage;
    private ImageView navigationImage;
    /**
     * Only one slot is populated, so index 0 is the only index setPhotoBitmap receives from this
     * class.
     */
    private CustomPhotoView[] photoViews = new CustomPhotoView[1];

    UpsellManager.UpsellProduct productInfo;
    private View controlsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the system bars so the frame image can cover the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photobook_pcu);

        // originalId and _paymentMethod are fields inherited from the base payment activity.
        if (getIntent() != null) {
            originalId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            _paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }

        // check device size and change design values for Phone 1x2
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
            WDSmallHardUpsellActivity.designWidth = 1440;
            WDSmallHardUpsellActivity.designHeight = 2960;
            WDSmallHardUpsellActivity.photoRects = WDSmallHardUpsellActivity.phone1x2PhotoRects;
            WDSmallHardUpsellActivity.photoFrameMargins = WDSmallHardUpsellActivity.phone1x2PhotoFrameMargins;
        }

        // The layout declares four photo views; only the first is kept and the other three are
        // hidden.
        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        navigationImage = (ImageView) findViewById(R.id.image_navigation);
        photoViews[0] = (CustomPhotoView) findViewById(R.id.image_view_1);
        ((CustomPhotoView) findViewById(R.id.image_view_2)).setVisibility(View.GONE); // Only one image is shown; the layout declares four CustomPhotoViews
        ((CustomPhotoView) findViewById(R.id.image_view_3)).setVisibility(View.GONE);
        ((CustomPhotoView) findViewById(R.id.image_view_4)).setVisibility(View.GONE);
        controlsLayout = findViewById(R.id.layout_ctrls);

        // Both sets decode as RGB_565 with power-of-two subsampling and show placeholders for
        // empty or failed URIs. They differ only in disk caching.
        cachedPhotoOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false).cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
        uncachedPhotoOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false).cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        // Get target width from design width.
        int moreSize = WDSmallHardUpsellActivity.designWidth;
        // Target decode size for the frame image. On a poor device it is halved, so 750x1334
        // becomes 375x667.
        int moreTargetHeight = WDSmallHardUpsellActivity.designHeight;
        if (PurpleRainApp.poorDevice) { // Decrease size
            moreSize = moreSize / 2;
            moreTargetHeight = moreTargetHeight / 2;
        }

        // Only the first SKU of the product drives the page.
        UpsellManager.UpsellSku sku = null;
        productInfo = UpsellManager2.getInstance().getProductInfo();
        if (productInfo != null && productInfo.getSkus() != null && productInfo.getSkus().size() > 0) {
            sku = productInfo.getSkus().get(0);
        }

        // With no SKU to offer, the page continues as if after a purchase and returns before any
        // views are wired.
        if (sku == null) {
            proceedAfterUpsell(true);
            return;
        }

        final UpsellManager.UpsellSku finalSku = sku;
        final int finalMoreSize = moreSize;
        final int finalMoreTargetHeight = moreTargetHeight;
        // Posted so it runs after onCreate returns, once the views have been inflated and given
        // layout params.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                layoutPhotoViews();
                // When the banner loads, its height is set so it fills the screen width and keeps
                // its aspect ratio. For example, a 750x200 banner on a 1080-wide screen gets
                // 1080*200/750 = 288.
                ResourceHelper.getInstance().loadImage(UpsellManager2.getInstance().getProductInfo().getBannerUrl(), null, navigationImage, -1, new ResourceHelper.OnImageLoadedListener() {

                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
                        if (loadedImage != null) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            layoutParams.height = metrics.widthPixels * loadedImage.getHeight() / loadedImage.getWidth();
                            navigationImage.setLayoutParams(layoutParams);
                            navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    }
                });
                // The frame artwork is decoded at the size chosen above, not at full resolution.
                ResourceHelper.getInstance().loadImage(finalSku.getFramePUrl(), new ImageSize(finalMoreSize, finalMoreTargetHeight), fullScreenImage, -1, null);
            }
        });

        controlsLayout.setVisibility(View.VISIBLE);
        AppCompatButton button = (AppCompatButton) controlsLayout.findViewById(R.id.button_personalize);
        // The button colours are optional hex strings from the SKU; when a string is empty the
        // layout's default is kept.
        if (!TextUtils.isEmpty(sku.getButtonCaptionColor()))
            button.setTextColor(DeviceUtils.colorWithHexString(sku.getButtonCaptionColor()));
        if (!TextUtils.isEmpty(sku.getButtonColor()))
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(DeviceUtils.colorWithHexString(sku.getButtonColor())));
        button.setText(R.string.TXT_HC_SMALLHARDUPGRADE);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Gives each cart book the SKU's upgrade print type and keeps its quantity. With
                // an empty cart the click does nothing, and no choice is posted.
                ArrayList<PBCart.BookItem> list = (ArrayList<PBCart.BookItem>) PBCart.getInstance().getBookItemList();
                if (list != null && list.size() > 0) {
                    for (PBCart.BookItem bookItem : list) {
                        String srcBookId = bookItem.getBookId();
                        PBCart.getInstance().setPhotoBookSizeAndCount(srcBookId, PhotoBook.PrintType.fromString(finalSku.getUpgrade()), bookItem.getQuantity());
                    }
                } else
                    return;
                UpsellManager2.getInstance().postChoice("VIEWINSTORE");
                gotoUpsellShoppingCartPage();
            }
        });

        // Draws the decline link as underlined, anti-aliased text.
        TextView txtNoThanks = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
        txtNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtNoThanks.getPaint().setAntiAlias(true);
        txtNoThanks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Books are reverted before the refusal, so the cart returns to its recorded state
                // before upsell mode ends.
                revertUpgradedBooks();
                refuseUpsell();
            }
        });

        // Takes the snapshot that revertUpgradedBooks relies on. It runs inside onCreate, so no
        // upgrade click can come before it.
        restoreBookSizesBeforeUpgrade();
        // refuseUpsell and proceedAfterUpsell cancel this timer.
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
     * Cancelling the order takes the same path as the decline link.
     */
    @Override
    protected void cancelOrder() {
        super.cancelOrder();
        revertUpgradedBooks();
        refuseUpsell();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this page.
    }

    /**
     * When the page was opened from My Deals it just closes. Otherwise it posts the NOTHANKS
     * choice and leaves upsell mode through the manager, which also notifies the server.
     */
    public void refuseUpsell() {
        UpsellTimer.getInstance().cancelTimer();
        if (fromMyDeals) {
            finish();
        } else {
            UpsellManager2.getInstance().postChoice("NOTHANKS");
            UpsellManager2.getInstance().leaveUpsellModeAndNotifyServer(this);
        }
    }

    /**
     * Decides whether to open the order confirmation page. In both branches the activity finishes,
     * except when no order entry exists. Any exception is logged and the activity stays open.
     */
    private void proceedAfterUpsell(boolean isPurchse) {
        UpsellTimer.getInstance().cancelTimer();
        try {
            if (!fromMyDeals) {
                // 判断是否需要进入myDeals
                boolean showMyDeals = isPurchse && UpsellManager2.getInstance().isMyDealsEnable() && UpsellManager2.getInstance().isMydealsShowAfterPcuNoThanks() || (!isPurchse && UpsellManager2.getInstance().isMyDealsEnable());
                if (!showMyDeals) {
                    // The confirmation page is built from the first order entry only, plus the
                    // cart's shipping method.
                    String method = CartManager.getInstance().getShippingMethod();
                    List<CartManager.OrderEntry> paList = CartManager.getInstance().getOrderInfoList();
                    if (paList != null && paList.size() > 0) {
                        CartManager.OrderEntry pa = paList.get(0);

                        Intent intent = new Intent(this, OrderConfirmActivity.class);
                        intent.putExtra("orderInfo", pa.getResult());
                        intent.putExtra("OrderSummary", pa.getOrderinfo());
                        intent.putExtra("ShippingMethod", method);
                        intent.putExtra("PayMethod", pa.getPaymethod());
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    } else {
                        // With no order entry the method returns before finish, so the page stays
                        // on screen.
                        return;
                    }
                }
                finish();
            } else {
                finish();
            }

        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

    }

    /**
     * Sizes the frame image and banner for the screen, then loads the book's cover photo into the
     * single slot.
     */
    private void layoutPhotoViews() {
        // Uses the first cart book and falls back to the current book in progress. With neither,
        // nothing is laid out.
        PhotoBook book = PBCart.getInstance().getFirstPhotoBook(false);
        if (book == null) {
            book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        if (book == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The shorter screen side is used as the width, so the size does not depend on
        // orientation.
        int width = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        int height = metrics.widthPixels < metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;

        // Height follows the design aspect. A 1080-wide screen gets 1080*1334/750 = 1920 after
        // integer division; PAD_3x4 uses 2048/1536, so 1536 gives 2048.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        layoutParams.width = width;
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            layoutParams.height = layoutParams.width * 2048 / 1536;
        } else {
            layoutParams.height = layoutParams.width * WDSmallHardUpsellActivity.designHeight / WDSmallHardUpsellActivity.designWidth;
        }

        fullScreenImage.setLayoutParams(layoutParams);

        // The banner's top margin is a region-specific design y-offset scaled to the image height.
        // In the default case on a phone with height 1920, that is 1920*200/1334 = 287.
        RelativeLayout.LayoutParams navigationLayoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
        if (RegionHelper.isFR() || (RegionHelper.isBE() && RegionHelper.isLaunguageFR())) {
            navigationLayoutParams.topMargin = layoutParams.height * (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? 270 : 170)
                    / (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? 2048 : WDSmallHardUpsellActivity.designHeight);
        } else if (RegionHelper.isES()) {
            navigationLayoutParams.topMargin = layoutParams.height * (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? 270 : 150)
                    / (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? 2048 : WDSmallHardUpsellActivity.designHeight);
        } else if (RegionHelper.isIT()) {
            navigationLayoutParams.topMargin = layoutParams.height * (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? 300 : 150)
                    / (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? 2048 : WDSmallHardUpsellActivity.designHeight);
        } else {
            navigationLayoutParams.topMargin = layoutParams.height * (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? 300 : 200)
                    / (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? 2048 : WDSmallHardUpsellActivity.designHeight);
        }

        // The compound assignment truncates back to int, so 287 becomes 660.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
            navigationLayoutParams.topMargin *= 2.3F;
        }

        // A server-provided margin, when enabled, replaces every computed value above.
        if (productInfo != null && productInfo.useSmartTopmargin())
            navigationLayoutParams.topMargin = productInfo.getBannerTopMargin();

        navigationImage.setLayoutParams(navigationLayoutParams);

        // Maps each URI to the slots that show it, so the completion callback can fill every slot
        // sharing one image.
        Multimap<String, Integer> uri2index = HashMultimap.create();
        // Prefers the cover thumbnail file and otherwise uses the preview of the first front-cover
        // photo. If neither exists the URI stays empty, and the loader's empty-URI image applies.
        File coverFile = book.getCoverThumbnailFile(book.getUUID());
        String photoUri = "";
        List<CartItem> cartItems = book.getPageCoverFront().getAllPhotoItems();
        if (coverFile == null) {
            if (cartItems != null && cartItems.size() > 0)
                photoUri = cartItems.get(0).getPreview();
        } else {
            photoUri = coverFile.getPath();
        }

        // The file scheme is added only when the URI came from the thumbnail path, since preview
        // URIs are used as they are.
        for (int index = 0; index < 1; index++) {
            if (coverFile != null)
                photoUri = "file://" + photoUri;
            uri2index.put(photoUri, index);

            final int finalIndex = index;

            // Local files skip the disk cache because they are already on disk.
            boolean fromLocal = ImageDownloader.Scheme.ofUri(photoUri) == ImageDownloader.Scheme.FILE;
            imageLoader.loadImage(photoUri, fromLocal ? uncachedPhotoOptions : cachedPhotoOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);

                    // layoutParams belongs to the full-screen image, and its width sets the scale
                    // factor.
                    setPhotoBitmap(loadedImage, layoutParams, finalIndex);

                    for (Integer i : uri2index.get(imageUri)) {
                        setPhotoBitmap(loadedImage, layoutParams, i);
                    }

                }
            });
        }
    }

    /**
     * Places the photo view over its slot and crops the bitmap to the slot's aspect ratio. A null
     * bitmap is ignored.
     */
    private void setPhotoBitmap(Bitmap loadedImage, FrameLayout.LayoutParams layoutParams, int finalIndex) {
        if (loadedImage == null) {
            return;
        }

        // The scale factor maps design pixels to screen pixels. With a 1080-wide image, r =
        // 1080/750 = 1.44, so the slot lands at left 162, top 709, size 741x548.
        float r = (float) layoutParams.width / (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? 1536f : WDSmallHardUpsellActivity.designWidth);

        FrameLayout.LayoutParams customPhotoViewLayoutParams = (FrameLayout.LayoutParams) photoViews[finalIndex].getLayoutParams();
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            customPhotoViewLayoutParams.leftMargin = (int) (WDSmallHardUpsellActivity.padPhotoRects[finalIndex].left * r);
            customPhotoViewLayoutParams.topMargin = (int) (WDSmallHardUpsellActivity.padPhotoRects[finalIndex].top * r);
            customPhotoViewLayoutParams.width = (int) (WDSmallHardUpsellActivity.padPhotoRects[finalIndex].width() * r);
            customPhotoViewLayoutParams.height = (int) (WDSmallHardUpsellActivity.padPhotoRects[finalIndex].height() * r);
        } else {

            customPhotoViewLayoutParams.leftMargin = (int) (WDSmallHardUpsellActivity.photoRects[finalIndex].left * r);
            customPhotoViewLayoutParams.topMargin = (int) (WDSmallHardUpsellActivity.photoRects[finalIndex].top * r);
            customPhotoViewLayoutParams.width = (int) (WDSmallHardUpsellActivity.photoRects[finalIndex].width() * r);
            customPhotoViewLayoutParams.height = (int) (WDSmallHardUpsellActivity.photoRects[finalIndex].height() * r);
        }

        photoViews[finalIndex].setLayoutParams(customPhotoViewLayoutParams);

        Bitmap srcBitmap = loadedImage;
        // Slots 2 and 3 would skip cropping and be shown uncropped.
        if (finalIndex != 2 && finalIndex != 3) {
            // When the slot is relatively wider than the image, only the top band is kept. For a
            // 741x548 slot and a 1000x1000 image, ratio = 1000/741 ≈ 1.35, top = 548*1.35 ≈ 739,
            // so a 1000x739 band is kept.
            if ((float) customPhotoViewLayoutParams.width / (float) customPhotoViewLayoutParams.height > (float) loadedImage.getWidth() / (float) loadedImage.getHeight()) {
                // Need to vertically crop the source bitmap
                float ratio = (float) loadedImage.getWidth() / (float) customPhotoViewLayoutParams.width;
                int top = (int) (customPhotoViewLayoutParams.height * ratio);
                if (top > loadedImage.getHeight()) top = loadedImage.getHeight();
                try {
                    srcBitmap = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), top);
                } catch (OutOfMemoryError e) {
                    srcBitmap = loadedImage;
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                    srcBitmap = loadedImage;
                }
            } else {
                // Need to horizontally crop the source bitmap
                float ratio = (float) loadedImage.getHeight() / (float) customPhotoViewLayoutParams.height;
                int right = (int) (customPhotoViewLayoutParams.width * ratio);
                if (right > loadedImage.getWidth()) right = loadedImage.getWidth();
                int left = (loadedImage.getWidth() - right) / 2;
                if (left < 0) left = 0;
                try {
                    srcBitmap = Bitmap.createBitmap(loadedImage, left, 0, right, loadedImage.getHeight());
                } catch (OutOfMemoryError e) {
                    srcBitmap = loadedImage;
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                    srcBitmap = loadedImage;
                }
            }
        }
        if (srcBitmap != null)
            loadedImage = srcBitmap;

        // The view maps the whole cropped bitmap into its bounds, inset by the margins, which are
        // scaled by the same r as the slot.
        photoViews[finalIndex].setScaleType(ImageView.ScaleType.MATRIX);
        photoViews[finalIndex].setSrcRect(new RectF(0, 0, loadedImage.getWidth(), loadedImage.getHeight()));
        float margins[] = null;
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            margins = new float[WDSmallHardUpsellActivity.padPhotoFrameMargins[finalIndex].length];
            for (int i = 0; i < WDSmallHardUpsellActivity.padPhotoFrameMargins[finalIndex].length; i++) {
                margins[i] = WDSmallHardUpsellActivity.padPhotoFrameMargins[finalIndex][i] * r;
            }
        } else {
            margins = new float[WDSmallHardUpsellActivity.photoFrameMargins[finalIndex].length];
            for (int i = 0; i < WDSmallHardUpsellActivity.photoFrameMargins[finalIndex].length; i++) {
                margins[i] = WDSmallHardUpsellActivity.photoFrameMargins[finalIndex][i] * r;
            }
        }

        photoViews[finalIndex].setDstMargins(margins);
        // Frame mode is switched on before the bitmap is set, so the first draw already uses the
        // source rect and margins.
        photoViews[finalIndex].setPhotoFrameMode(true);
        photoViews[finalIndex].setImageBitmap(loadedImage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hidden again on each resume, since the status bar may have come back while the activity
        // was paused.
        DeviceUtils.hideStatusBar(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Records each book's current print type and quantity through the before-upgrade setter. This
     * record is what revertUpgradedBooks restores.
     */
    private void restoreBookSizesBeforeUpgrade() {
        ArrayList<PBCart.BookItem> list = (ArrayList<PBCart.BookItem>) PBCart.getInstance().getBookItemList();
        if (list != null && list.size() > 0) {
            for (PBCart.BookItem bookItem : list) {
                String bookId = bookItem.getBookId();
                PBCart.getInstance().setPhotoBookSizeAndCount_BeforeUpgrade(bookId, bookItem.getPrintType(), bookItem.getQuantity());
            }
        } else return;
    }

    /**
     * Books whose print type and quantity still match the record are skipped. The others get their
     * recorded values back; an empty cart changes nothing.
     */
    private void revertUpgradedBooks() {
        ArrayList<PBCart.BookItem> list = (ArrayList<PBCart.BookItem>) PBCart.getInstance().getBookItemList();
        if (list != null && list.size() > 0) {
            for (PBCart.BookItem bookItem : list) {
                String bookId = bookItem.getBookId();
                if (bookItem.getPrintType() == bookItem.getPrintType_beforeUpgrade() && bookItem.getQuantity_beforeUpgrade() == bookItem.getQuantity())
                    continue;// not modified
                PBCart.getInstance().setPhotoBookSizeAndCount(bookId, bookItem.getPrintType_beforeUpgrade(), bookItem.getQuantity_beforeUpgrade());
            }
        } else return;
    }
}
