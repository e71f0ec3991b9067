package com.zalrolix.wrenda.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrenda.workflow.pages.myprojects.InterceptorEventFrameLayout;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WrendaCommonUtils {
    private static final String TAG = "WrendaCommonUtils";
    private static String browserUserAgent;

    private static String browserAcceptHeader;

    private static final Pattern EMOJI_PATTERN = Pattern.compile("[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]");
    private static final Pattern ILLEGAL_CHAR_PATTERN = Pattern.compile("[^\\u0000-\\u00FF^\\u2000-\\u201F\\u20AC]");
    private static final Pattern EMOJI_SAFE_ILLEGAL_PATTERN = Pattern.compile("[^\\u0000-\\u00FF^\\u2000-\\u201f\\u20AC^\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]");

    private WrendaCommonUtils() {

    }

    /**
     * Check if external storage is built-in or removable.
     *
     * @return True if external storage is removable (like an SD card), false
     * otherwise.
     */
    @SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    /**
     * Get the external app cache directory.
     *
     * @param context The context to use
     * @return The external cache dir
     */
    public static File getExternalCacheDir(Context context) {
        if (DeviceUtils.hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }

        // Construct the external cache dir ourselves
        String cachePath = "/Android/data/" + context.getPackageName() + "/cache/"
                + (RegionHelper.isUS()?"":RegionHelper.getCountry()+"/");
        return new File(Environment.getExternalStorageDirectory().getPath() + cachePath);
    }

    /**
     * 判断图片质量
     */
    public static boolean isLowResolution(Source source, int sourcePixelWidth,
                                          int sourcePixelHeight, float zoomScale, boolean rotateLandscape,
                                          PhotoEditHelperBase.ProperRectOption properRectOption, RectF properRect) {

        if (source == Source.Flickr || source == Source.Dropbox || source == Source.DropboxListAll) {
            return false;
        }

        float usingPPI = DeveloperPreferences.narmailPhotoPPI();
        if (source != Source.Local) {
            usingPPI = DeveloperPreferences.onlinePhotoPPI();
        }

        float minPixelWidth = (float) (properRect.width() * usingPPI * zoomScale);
        float minPixelHeight = (float) (properRect.height() * usingPPI * zoomScale);

        boolean lowResolution = false;
        if (properRectOption == PhotoEditHelperBase.ProperRectOption.Fit) {
            if (rotateLandscape) {
                if (sourcePixelWidth < minPixelHeight) {
                    lowResolution = true;
                }
            } else {
                if (sourcePixelHeight < minPixelHeight) {
                    lowResolution = true;
                }
            }
        } else if (properRectOption == PhotoEditHelperBase.ProperRectOption.Fill) {
            if (rotateLandscape) {
                if (sourcePixelHeight < minPixelWidth || sourcePixelWidth < minPixelHeight) {
                    lowResolution = true;
                }
            } else {
                if (sourcePixelWidth < minPixelWidth || sourcePixelHeight < minPixelHeight) {
                    lowResolution = true;
                }
            }
        }

        return lowResolution;
    }

    public static String getBrowserInfoAcceptHeader() {
        if (browserAcceptHeader == null || browserAcceptHeader.isEmpty()) {
            browserAcceptHeader = PreferenceStore.instance().getString("acceptHeader", null);
        }
        return browserAcceptHeader;
    }

    public static void setBrowserInfoAcceptHeader(String acceptHeader) {
        WrendaCommonUtils.browserAcceptHeader = acceptHeader;
    }

    public static String getBrowserInfoUserAgent() {
        if (browserUserAgent == null || browserUserAgent.isEmpty()) {
            browserUserAgent = PreferenceStore.instance().getString("userAgent", null);
        }
        return browserUserAgent;
    }

    public static void setBrowserInfoUserAgent(String userAgent) {
        WrendaCommonUtils.browserUserAgent = userAgent;
    }

    public static int compareBookVersion(String lhs, String rhs) {
        try {
            float lv = Float.parseFloat(lhs);
            float rv = Float.parseFloat(rhs);

            if (Float.compare(lv, rv) > 0) {
                return 1;
            } else if (Float.compare(lv, rv) < 0) {
                return -1;
            } else {
                return 0;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String removeEmoji(String item) {
        if (item == null) {
            return null;
        }

        Matcher matcher = ILLEGAL_CHAR_PATTERN.matcher(item);
        item = matcher.replaceAll("");
        return item;
    }

    public static String removeIllegalCharactor(String item) {
        if (item == null) {
            return null;
        }
        Matcher matcher = ILLEGAL_CHAR_PATTERN.matcher(item);
        item = matcher.replaceAll("");
        return item;
    }

    private static float getPageAspectRatio(String dimensionKey) {
        DimensionHelper.DimensionModel dimensionModel = DimensionHelper.getInstance().getDimension(dimensionKey);
        if (dimensionModel == null) {
            dimensionModel = DimensionHelper.getInstance().getDefaultDimension();
        }
        return dimensionModel.printPageHeight / dimensionModel.printPageWidth;
    }

    public static int caculatePageViewWidth(int width, String dimensionKey) {
        DimensionHelper.getInstance().updateBGValue(width, dimensionKey);
        if (!DimensionHelper.getInstance().isDefaultDimensionVersion(dimensionKey)) {
            return width - ArrangePageAdapter.REAR_WIDTH_EXTRA - ArrangePageAdapter.REAR_RIGHT_OFFSET;
        } else {
            float scale = width / (float) ArrangePageAdapter.SPREAD_WIDTH;
            return width - (int) (ArrangePageAdapter.REAR_WIDTH_EXTRA * scale) - (int) (ArrangePageAdapter.REAR_RIGHT_OFFSET * scale);
        }
    }

    public static int caculatePageViewHeight(int siderWidth, int width, String dimensionKey) {
        DimensionHelper.getInstance().updateBGValue(siderWidth, dimensionKey);
        if (!DimensionHelper.getInstance().isDefaultDimensionVersion(dimensionKey)) {
            return (int) (width * getPageAspectRatio(dimensionKey));
        } else {
            return ArrangePageAdapter.SPREAD_HEIGHT * width / ArrangePageAdapter.SPREAD_WIDTH;
        }
    }

    public static View getPageViewFrontView(Context context, View pageView, int totalWidth, boolean needPriceReduction, String dimensionKey) {
        DimensionHelper.getInstance().updateBGValue(totalWidth, dimensionKey);
        if (!DimensionHelper.getInstance().isDefaultDimensionVersion(dimensionKey)) {
            float rate = getPageAspectRatio(dimensionKey);
            int totalHeight = (int) ((totalWidth - ArrangePageAdapter.REAR_WIDTH_EXTRA - ArrangePageAdapter.REAR_RIGHT_OFFSET) * rate + ArrangePageAdapter.REAR_TOP_OFFSET + ArrangePageAdapter.REAR_BOTTOM_GAP);
            int marginLeft = ArrangePageAdapter.REAR_WIDTH_EXTRA;
            int marginTop = ArrangePageAdapter.REAR_TOP_OFFSET;
            int marginRight = ArrangePageAdapter.REAR_RIGHT_OFFSET;
            int marginBottom = ArrangePageAdapter.REAR_BOTTOM_GAP;
            InterceptorEventFrameLayout containerLayout = new InterceptorEventFrameLayout(context);
            ImageView bg_cover_front = new ImageView(context);
            bg_cover_front.setId(R.id.bg_cover);
            bg_cover_front.setScaleType(ImageView.ScaleType.FIT_XY);
            bg_cover_front.setImageResource(DimensionHelper.getInstance().getDrawableID(context, "page_cover_front_bg", totalWidth));
            FrameLayout.LayoutParams smallParams = new FrameLayout.LayoutParams(totalWidth, totalHeight);
            smallParams.gravity = Gravity.TOP | Gravity.LEFT;
            bg_cover_front.setLayoutParams(smallParams);
            containerLayout.addView(bg_cover_front);

            FrameLayout.LayoutParams largeParams = new FrameLayout.LayoutParams(totalWidth - marginLeft - marginRight, totalHeight - marginTop - marginBottom);
            largeParams.gravity = Gravity.TOP | Gravity.LEFT;
            largeParams.leftMargin = marginLeft;
            largeParams.topMargin = marginTop;

            containerLayout.addView(pageView, largeParams);

            if (needPriceReduction) {
                ImageView signView = new ImageView(context);
                DeviceUtils.setBackgroundResource(context, signView, DimensionHelper.getInstance().getDrawableID(context, "page_cover_front", totalWidth));
                containerLayout.addView(signView, largeParams);
            }

            return containerLayout;
        } else {
            float scale = totalWidth / (float) ArrangePageAdapter.SPREAD_WIDTH;
            int totalHeight = ArrangePageAdapter.SPREAD_HEIGHT * totalWidth / ArrangePageAdapter.SPREAD_WIDTH;
            int marginLeft = (int) (ArrangePageAdapter.REAR_WIDTH_EXTRA * scale);
            int marginTop = (int) (ArrangePageAdapter.REAR_TOP_OFFSET * scale);
            int marginRight = (int) (ArrangePageAdapter.REAR_RIGHT_OFFSET * scale);
            int marginBottom = (int) (ArrangePageAdapter.REAR_BOTTOM_GAP * scale);
            InterceptorEventFrameLayout containerLayout = new InterceptorEventFrameLayout(context);
            ImageView bg_cover_front = new ImageView(context);
            bg_cover_front.setId(R.id.bg_cover);
            bg_cover_front.setImageResource(R.drawable.page_cover_front_bg);
            FrameLayout.LayoutParams smallParams = new FrameLayout.LayoutParams(totalWidth, totalHeight);
            smallParams.gravity = Gravity.TOP | Gravity.LEFT;
            bg_cover_front.setLayoutParams(smallParams);
            containerLayout.addView(bg_cover_front);

            FrameLayout.LayoutParams largeParams = new FrameLayout.LayoutParams(totalWidth - marginLeft - marginRight, totalHeight - marginTop - marginBottom);
            largeParams.gravity = Gravity.TOP | Gravity.LEFT;
            largeParams.leftMargin = marginLeft;
            largeParams.topMargin = marginTop;

            containerLayout.addView(pageView, largeParams);

            if (needPriceReduction) {
                ImageView signView = new ImageView(context);
                DeviceUtils.setBackgroundResource(context, signView, R.drawable.page_cover_front);
                containerLayout.addView(signView, largeParams);
            }

            return containerLayout;
        }
    }

    public static View getPageViewFrontView(Context context, View pageView, int siderWidth, int innerSiderWidth, boolean needPriceReduction, String dimensionKey) {
        DimensionHelper.getInstance().updateBGValue(siderWidth, dimensionKey);
        if (!DimensionHelper.getInstance().isDefaultDimensionVersion(dimensionKey)) {
            float rate = getPageAspectRatio(dimensionKey);
            int totalWidth = siderWidth - ArrangePageAdapter.REAR_WIDTH_EXTRA - ArrangePageAdapter.REAR_RIGHT_OFFSET;
            int totalHeight = (int) ((totalWidth) * rate + ArrangePageAdapter.REAR_TOP_OFFSET + ArrangePageAdapter.REAR_BOTTOM_GAP);
            int marginLeft = ArrangePageAdapter.REAR_WIDTH_EXTRA;
            int marginTop = ArrangePageAdapter.REAR_TOP_OFFSET;
            int marginRight = ArrangePageAdapter.REAR_RIGHT_OFFSET;
            int marginBottom = ArrangePageAdapter.REAR_BOTTOM_GAP;

            int offsetJump = (int) ((innerSiderWidth - totalWidth) * 0.5f);
            InterceptorEventFrameLayout containerLayout = new InterceptorEventFrameLayout(context);
            ImageView bg_cover_front = new ImageView(context);
            bg_cover_front.setId(R.id.bg_cover);
            bg_cover_front.setScaleType(ImageView.ScaleType.FIT_XY);
            bg_cover_front.setImageResource(DimensionHelper.getInstance().getDrawableID(context, "page_cover_front_bg", siderWidth));
            FrameLayout.LayoutParams smallParams = new FrameLayout.LayoutParams(siderWidth, totalHeight);
            smallParams.gravity = Gravity.TOP | Gravity.LEFT;
            smallParams.leftMargin = offsetJump - marginLeft;
            bg_cover_front.setLayoutParams(smallParams);
            containerLayout.addView(bg_cover_front);

            FrameLayout.LayoutParams largeParams = new FrameLayout.LayoutParams(siderWidth - marginLeft - marginRight, totalHeight - marginTop - marginBottom);
            largeParams.gravity = Gravity.TOP | Gravity.LEFT;
            largeParams.leftMargin = offsetJump;
            largeParams.topMargin = marginTop;

            containerLayout.addView(pageView, largeParams);

            if (needPriceReduction) {
                ImageView signView = new ImageView(context);
                DeviceUtils.setBackgroundResource(context, signView, DimensionHelper.getInstance().getDrawableID(context, "page_cover_front", siderWidth));
                containerLayout.addView(signView, largeParams);
            }

            return containerLayout;
        } else {
            float scale = siderWidth / (float) ArrangePageAdapter.SPREAD_WIDTH;
            int totalHeight = ArrangePageAdapter.SPREAD_HEIGHT * siderWidth / ArrangePageAdapter.SPREAD_WIDTH;
            int marginLeft = (int) (ArrangePageAdapter.REAR_WIDTH_EXTRA * scale);
            int marginTop = (int) (ArrangePageAdapter.REAR_TOP_OFFSET * scale);
            int marginRight = (int) (ArrangePageAdapter.REAR_RIGHT_OFFSET * scale);
            int marginBottom = (int) (ArrangePageAdapter.REAR_BOTTOM_GAP * scale);

            int offsetJump = (int) ((innerSiderWidth - (int) (ArrangePageAdapter.SPREAD_INNER_WIDTH * scale)) * 0.5f);
            InterceptorEventFrameLayout containerLayout = new InterceptorEventFrameLayout(context);
            ImageView bg_cover_front = new ImageView(context);
            bg_cover_front.setId(R.id.bg_cover);
            bg_cover_front.setImageResource(R.drawable.page_cover_front_bg);
            FrameLayout.LayoutParams smallParams = new FrameLayout.LayoutParams(siderWidth, totalHeight);
            smallParams.gravity = Gravity.TOP | Gravity.LEFT;
            smallParams.leftMargin = offsetJump - marginLeft;
            bg_cover_front.setLayoutParams(smallParams);
            containerLayout.addView(bg_cover_front);

            FrameLayout.LayoutParams largeParams = new FrameLayout.LayoutParams(siderWidth - marginLeft - marginRight, totalHeight - marginTop - marginBottom);
            largeParams.gravity = Gravity.TOP | Gravity.LEFT;
            largeParams.leftMargin = offsetJump;
            largeParams.topMargin = marginTop;

            containerLayout.addView(pageView, largeParams);

            if (needPriceReduction) {
                ImageView signView = new ImageView(context);
                DeviceUtils.setBackgroundResource(context, signView, R.drawable.page_cover_front);
                containerLayout.addView(signView, largeParams);
            }

            return containerLayout;
        }
    }

    public static WDPageView getPageViewByWDPage(final Context context, WDPage wdPage, WDPageView.ImageLoadListener listener) {
        if (wdPage != null) {
            int loadedWidth = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300);
            int loadedHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300);

            WDPageView pageView = wdPage.getPageView(context, loadedWidth, loadedHeight, listener);
            if (pageView != null) {
                pageView.setClickable(false);
                pageView.setEnabled(false);
                pageView.enableTouch(false);
                pageView.enableShowAdd(false);

                pageView.refresh();
            }
            return pageView;
        }
        return null;
    }

    public static WDPageView getPageViewByWDPageForPCU(final Context context, WDPage wdPage, WDPageView.ImageLoadListener listener) {
        if (wdPage != null) {
            int loadedWidth = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300);
            int loadedHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300);
            WDPageView.PageViewListener pageViewListener = new WDPageView.PageViewListener();
            pageViewListener.setNeedShowForeground(false);

            WDPageView pageView = wdPage.getPageView(context, loadedWidth, loadedHeight, listener, pageViewListener);
            if (pageView != null) {
                pageView.setClickable(false);
                pageView.setEnabled(false);
                pageView.enableTouch(false);
                pageView.enableShowAdd(false);

                pageView.refresh();
            }
            return pageView;
        }
        return null;
    }

    public static void jumpToShoppingCart(AppCompatActivity activity) {
        if (!CartManager.getInstance().isUploadAllDone()) {
            Intent intent = new Intent();
            intent.setClass(activity, FBYUploadingProgressActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, ShoppingCartActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }

    }

    public static int smoothScrollToPositionFromTop(final AbsListView view, final int position, final AbsListView.OnScrollListener listener) {
        final View child = DeviceUtils.getChildAtPosition(view, position);
        if (child != null && (child.getTop() == 0 || (child.getTop() > 0 && !view.canScrollVertically(1)))) {
            AppLogger.debug("rotate_restore", "smoothScrollToPositionFromTop--->return!");
            return -1;
        } else {
            view.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final AbsListView listView, int scrollState) {

                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                        listView.setOnScrollListener(null);

                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listView.setOnScrollListener(listener);
                                }
                                if (position > 0) {
                                    AppLogger.debug("rotate_restore", "smoothScrollToPositionFromTop--->setSelection position = " + position);
                                    listView.setSelection(position);
                                }
                            }
                        });

                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    AppLogger.debug("rotate_restore", "smoothScrollToPositionFromTop--->position = " + position);
                    view.smoothScrollToPositionFromTop(position, 0);
                }
            });

            return position;
        }
    }

    private final static int numChr = 3;
    private final static float thredVals = 0.2f;
    private final static int[] textColor = new int[]{Color.WHITE, Color.BLACK, Color.rgb(0xA1, 0x09, 0x36)};
    private final static float[] empirical = new float[]{0.99f, 0.01f, 0.33f};

    public static int getTextColorOnImage(Bitmap inputBitmap, Rect rect) {
        Bitmap testInpBm = Bitmap.createBitmap(inputBitmap, rect.left, rect.top, rect.width(), rect.height(), null, false);
        if (testInpBm == null || testInpBm.isRecycled()) {
            return Color.WHITE;
        }

        int w = testInpBm.getWidth(), h = testInpBm.getHeight();
        if (testInpBm.getWidth() > 100) {
            w = testInpBm.getWidth() / 10;
        }
        if (testInpBm.getHeight() > 100) {
            h = testInpBm.getHeight() / 10;
        }

        if (testInpBm.getWidth() > 64) {
            w = testInpBm.getWidth() / 8;
        }
        if (testInpBm.getHeight() > 64) {
            h = testInpBm.getHeight() / 8;
        }

        if (testInpBm.getWidth() > 16) {
            w = testInpBm.getWidth() / 4;
        }
        if (testInpBm.getHeight() > 16) {
            h = testInpBm.getHeight() / 4;
        }

        if (testInpBm.getWidth() > 8) {
            w = testInpBm.getWidth() / 2;
        }
        if (testInpBm.getHeight() > 8) {
            h = testInpBm.getHeight() / 2;
        }

        int[] pxs = DeviceUtils.getPixelsFromBitmap(testInpBm);
        int strideX = testInpBm.getWidth() / w;
        int strideY = testInpBm.getHeight() / h;
        float[] greyScales = new float[w * h];
        for (int i = 0; i < greyScales.length; ++i) {
            greyScales[i] = 0;
        }

        for (int x = 0; x < testInpBm.getWidth() && x < w * strideX; ++x) {
            for (int y = 0; y < testInpBm.getHeight() && y < h * strideY; ++y) {
                int idx = (x / strideX) + (y / strideY) * w;
                int pIdx = x + y * testInpBm.getWidth();
                greyScales[idx] += DeviceUtils.getGrey(pxs[pIdx]);
            }
        }
        for (int i = 0; i < greyScales.length; ++i) {
            greyScales[i] /= strideX * strideY;
        }

        int color = Color.WHITE;

        if (greyScales.length > 0) {
            int[] counter = new int[numChr];
            float[] residual = new float[numChr];
            for (int i = 0; i < numChr; ++i) {
                counter[i] = 0;
                residual[i] = 0;
            }
            for (int i = 0; i < greyScales.length; i++) {
                float grey = greyScales[i];
                for (int j = 0; j < numChr; ++j) {
                    if (Math.abs(grey - empirical[j]) <= thredVals) {
                        counter[j]++;
                    } else {

                        residual[j] += Math.abs(grey - empirical[j]);
                    }
                }
            }

            int solution = 0;
            int minfreq = counter[0];
            float chosenRes = residual[0];
            for (int i = 0; i < numChr; ++i) {
                if (counter[i] < minfreq) {
                    solution = i;
                    minfreq = counter[i];
                    chosenRes = residual[i];
                } else if (counter[i] == minfreq) {
                    if (residual[i] > chosenRes) {
                        solution = i;
                        chosenRes = residual[i];
                    }
                }
            }
            return textColor[solution];
        }

        return color;
    }

    public static void setNumberPickerDividerColor(NumberPicker picker, Context context) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();

        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.spinner_focus));
                try {
                    pf.set(picker, colorDrawable);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

    }

    public static boolean isStorageLow(Context context) {
        try {
            StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
            long remainSpace = stat.getAvailableBytes();
            if (remainSpace < 200 * 1024 * 1024) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    public static int getViewLocation(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        int loc[] = new int[2];
        view.getLocationOnScreen(loc);
        if (loc[0] > 0) {
            return -1 * loc[0];
        }
        return 0;
    }

    private static long parseDateWithFormat(String dateString, String format) {
        DateFormat df = new SimpleDateFormat(format, Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        long dateTime = 0;
        try {
            Date d = df.parse(dateString);
            dateTime = d.getTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dateTime;
    }

    public static long getFormatDateTimeStamp(String dateTime) {
        long mileTime = 0;
        String format = "yyyy-MM-dd HH:mm:ss Z";
        mileTime = parseDateWithFormat(dateTime, format);
        if (mileTime <= 0) {
            format = "yyyy-MM-dd HH:mm:ss";
            mileTime = parseDateWithFormat(dateTime, format);
        }

        if (mileTime <= 0) {
            format = "yyyy-MM-dd HH:mm:ssZ";
            mileTime = parseDateWithFormat(dateTime, format);
        }

        if (mileTime <= 0) {
            format = "yyyy-MM-dd HH:mm:ss a";//2017-09-15 20:34:38 PM
            mileTime = parseDateWithFormat(dateTime, format);
        }

        if (mileTime <= 0) {
            format = "yyyy-MM-dd HH:mm:ss a Z";//2017-09-15 20:34:38 PM +0800
            mileTime = parseDateWithFormat(dateTime, format);
        }

        if (mileTime <= 0) {
            format = "yyyy-MM-dd hh:mm:ss";
            mileTime = parseDateWithFormat(dateTime, format);
        }

        if (mileTime <= 0) {
            format = "yyyy-MM-dd hh:mm:ssZ";
            mileTime = parseDateWithFormat(dateTime, format);
        }

        if (mileTime <= 0) {
            format = "yyyy-MM-dd hh:mm:ss a";//2017-09-15 08:34:38 PM
            mileTime = parseDateWithFormat(dateTime, format);
        }

        if (mileTime <= 0) {
            format = "yyyy-MM-dd hh:mm:ss a Z";//2017-09-15 08:34:38 PM +0800
            mileTime = parseDateWithFormat(dateTime, format);
        }
        return mileTime;
    }

    public static String getExceptionLocationInfo(Exception exception) {

        if (exception == null) {
            AppLogger.error(TAG, "getExceptionLocationInfo: Exception = null");
            return null;
        }

        String log = null;
        StackTraceElement[] stackTraceElements = exception.getStackTrace();

        if (stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement current = stackTraceElements[0];

            log = "lineNumber = " + current.getLineNumber() + " method = " + current.getMethodName() + " class = " + current.getClassName();

        }

        return log;
    }

    public static Bitmap getFontBitmap(Context context, int textSize, String str, int bgColor, int fontColor) {

        if (TextUtils.isEmpty(str)) {
            AppLogger.error(TAG, "getFontBitmap--->str==null!");
            return null;
        }

        int textWidth = 574;
        int textHeight = 64;

        Bitmap foregroundBitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(foregroundBitmap);

        //用背景色填充画布
        canvas.drawColor(bgColor);

        //在画布上显示一段文字
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(fontColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(str, textWidth / 2, textHeight - DeviceUtils.dipToPixels(context, 4), textPaint);
        return foregroundBitmap;
    }

    public static boolean optBoolean(JSONObject json, String key, boolean defaultValue) {

        if (json != null && json.has(key)) {
            return "1".equals(json.optString(key)) || "true".equalsIgnoreCase(json.optString(key));
        }
        return defaultValue;
    }

    public static int dipToPixels(int dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, PurpleRainApp.getLastInstance().getResources().getDisplayMetrics());
    }

    public static long calTimeInterval(long start, long end) {
        if (start == 0) {
            return -1;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);

        Date d1 = new Date(start);
        Date d2 = null;
        try {
            if (end == 0) {
                d2 = dateFormat.parse(dateFormat.format(new Date()));
            } else {
                d2 = dateFormat.parse(dateFormat.format(new Date(end)));
            }

            long diff = Math.abs(d1.getTime() - d2.getTime());
            long diffDays = diff / 1000 / 60 / 60 / 24;
            return diffDays;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static boolean showFoilAlertDlg(Activity activity, String photoBookId, boolean selectCover, final DialogInterface.OnClickListener posListener, final DialogInterface.OnClickListener negListener) {
        try {
            PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(photoBookId);
            if (photoBook == null) {
                return false;
            }

            if (!photoBook.isFoilCover()) {
                return false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (selectCover) {
                builder
                        .setTitle(R.string.DLG_TITLE_FOIL_ALERT)
                        .setMessage(R.string.DLG_TXT_FOIL_ALERT_SELECTCOVER)
                        .setPositiveButton(R.string.DLG_BTN_FOIL_SELECTNEWCOVER, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                if (posListener != null) {
                                    posListener.onClick(dialogInterface, i);
                                }
                            }
                        })
                        .setNegativeButton(R.string.DLG_BTN_FOIL_SELECTNEWSIZE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                if (negListener != null) {
                                    negListener.onClick(dialogInterface, i);
                                }
                            }
                        })
                        .show();

            } else {
                builder
                        .setTitle(R.string.DLG_TITLE_FOIL_ALERT)
                        .setMessage(R.string.DLG_TXT_FOIL_ALERT_ADDMORESIZE)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                if (posListener != null) {
                                    posListener.onClick(dialogInterface, i);
                                }
                            }
                        })
                        .show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }


    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        return uri.getHost();
    }

    public static boolean isScreenLandscape(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            return true;
        }

        return false;
    }

    public static SizeF getRealScreenSize() {
        WindowManager windowManager = (WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        int mScreenWidth = 0, mScreenHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
            mScreenWidth = realDisplayMetrics.widthPixels;
            mScreenHeight = realDisplayMetrics.heightPixels;
        } else {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                mScreenWidth = (int) mGetRawW.invoke(display);
                mScreenHeight = (int) mGetRawH.invoke(display);
            } catch (Exception e) {
                mScreenWidth = display.getWidth();
                mScreenHeight = display.getHeight();
                AppLogger.error("Display Info", "Couldn't use reflection to get the real display metrics.");
            }

        }
        return new SizeF(mScreenWidth, mScreenHeight);
    }

    public static SizeF getScreenSize() {
        DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        return new SizeF(dm.widthPixels, dm.heightPixels);
    }


    /**
     * @return int 传递 pixel 类型
     */
    public static int getScreenShorterSideSize() {
        SizeF screenSize = WrendaCommonUtils.getRealScreenSize();
        return (int) Math.min(screenSize.width, screenSize.height);
    }

    public static void sendCPUInfos() {
        try {
            String[] supported_abis = new String[2];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                supported_abis = Build.SUPPORTED_ABIS;
            } else {

                supported_abis[0] = Build.CPU_ABI;
                supported_abis[1] = Build.CPU_ABI2;
            }

            String cpuInfo = new String();
            if (supported_abis != null) {
                for (int i = 0; i < supported_abis.length; i++) {
                    if (TextUtils.isEmpty(supported_abis[i])) {
                        cpuInfo = "Unknown " + i;
                        sendCpuInfoEvent(cpuInfo);
                    } else {
                        if (supported_abis[i].equalsIgnoreCase("x86")) {
                            cpuInfo = supported_abis[i];
                        } else if (supported_abis[i].equalsIgnoreCase("x86_64")) {
                            cpuInfo = supported_abis[i];
                        } else if (supported_abis[i].equalsIgnoreCase("mips64")) {
                            cpuInfo = supported_abis[i];
                        } else if (supported_abis[i].equalsIgnoreCase("mips")) {
                            cpuInfo = supported_abis[i];
                        } else if (!supported_abis[i].contains("arm")) {
                            cpuInfo = supported_abis[i];
                        }
                        sendCpuInfoEvent(cpuInfo);
                    }
                }
            } else {
                cpuInfo = "Unknown";
                sendCpuInfoEvent(cpuInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    private static void sendCpuInfoEvent(String cpuInfo) {
        try {
            if (!TextUtils.isEmpty(cpuInfo)) {
                String deviceInfo = "manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL;

                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "CPU Info", cpuInfo, deviceInfo, 1L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Point getLocationInAncestor(ViewGroup ancestor, View descendant) {
        if (ancestor != null && descendant != null) {
            Rect rect = new Rect();
            descendant.getDrawingRect(rect);
            ancestor.offsetDescendantRectToMyCoords(descendant, rect);
            return new Point(rect.left, rect.top);
        }
        return new android.graphics.Point(0, 0);
    }

    public static void setDividerColor(NumberPicker picker, Context context) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.clr_text_discount));
                try {
                    pf.set(picker, colorDrawable);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public static boolean isAppInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getPackageInfo(packagename, 1);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
