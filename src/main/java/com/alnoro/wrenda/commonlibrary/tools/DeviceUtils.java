package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.model.SizeF;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {
    private final static String TAG = "DeviceUtils";
    private static String secKey;

    private DeviceUtils() {

    }

    public static int[] getImageSize(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return new int[] {options.outWidth, options.outHeight};
    }

    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    public static boolean isLowMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mInfo);
        AppLogger.i("memtest", "memory available:" + (mInfo.availMem >> 20) + "M");
        AppLogger.i("memtest", "memory low:" + mInfo.lowMemory);
        AppLogger.i("memtest", "memory low limit:" + (mInfo.threshold >> 20) + "M");
        return mInfo.lowMemory;
    }

    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    private static String getSerialOrAndroidId(Context context) {
        try {
            String serial = android.os.Build.SERIAL;
            if (TextUtils.isEmpty(serial)) {
                serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return serial;
        } catch (Exception e) {
        }
        return null;
    }

    public static String getOSInfo() {
        return "Android:" + Build.VERSION.SDK_INT + "," + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.DEVICE;
    }

    public static String getReadableOsInfo() {
        return "Android:" + Build.VERSION.RELEASE + "," + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.DEVICE;
    }

    public static String getAppFullVersion(Context context) {
        String versionName = "unknown";
        try {
            PackageInfo wInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = wInfo.versionName + " (" + wInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String connectionType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return activeNetworkInfo.getTypeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "NaN";
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        return ni.isConnected();
    }

    public static String getVersionName(Context mCurActivity) {
        String name = null;
        try {
            PackageInfo appInfo = mCurActivity.getPackageManager().getPackageInfo(mCurActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            name = appInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    @SuppressWarnings("deprecation")
    public static void deleteAllCookies() {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.removeAllCookies(null);
            cm.flush();
        } else {
            cm.removeAllCookie();
        }
    }

    public static void setContentWidth(View contentView, FragmentActivity activity) {
        ViewGroup.LayoutParams contentLayoutParams;
        if (contentView == null) {
            AppLogger.e(DeviceUtils.TAG, "content view is null");
            return;
        }
        contentLayoutParams = contentView.getLayoutParams();
        DisplayMetrics dm = DeviceUtils.getDisplayMetrics(activity);
        if (isScreenLandScape(activity)) {
            contentLayoutParams.width = dm.heightPixels;
        } else {
            contentLayoutParams.width = dm.widthPixels;
        }

        if (contentLayoutParams.width > DeviceUtils.dipToPixels(activity, 600)) {
            contentLayoutParams.width = DeviceUtils.dipToPixels(activity, 600);
        }
        AppLogger.d(DeviceUtils.TAG, " screen width:" + dm.widthPixels + "  height:" + dm.heightPixels);
        contentView.setLayoutParams(contentLayoutParams);

    }

    public static DisplayMetrics getDisplayMetrics(FragmentActivity act) {
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        if (act == null) {
            return null;
        }
        act.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        return mDisplayMetrics;
    }

    public static boolean isScreenLandScape(FragmentActivity activity) {
        if (activity == null) {
            AppLogger.d(TAG, "isScreenLandScape: activity == null");
            return false;
        }
        boolean isScreenLandScape = false;
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        if (mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels) {
            isScreenLandScape = true;
        }
        return isScreenLandScape;
    }


    public static int colorWithHexString(final String colorString) {
        if (TextUtils.isEmpty(colorString)) {
            return Color.BLACK;
        }

        String realColorStr;
        if (colorString.charAt(0) != '#') {
            realColorStr = "#" + colorString;
        } else {
            realColorStr = colorString;
        }

        return Color.parseColor(realColorStr);
    }

    public static int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);

    }

    public static String hexStringForColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static String formatColorString(String color) {
        if (TextUtils.isEmpty(color)) {
            return "";
        }
        if (color.charAt(0) != '#') {
            color = "#" + color;
        }
        return color.toUpperCase();
    }

    public static int sp2px(Context context, float spValue) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    public static int mathRound2Int(float f) {
        int value = 0;
        try {
            value = new BigDecimal(f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    private final static Pattern emojiPattern = Pattern
            .compile("[^\\u0000-\\u00FF^\\u0218-\\u024F^\\u2000-\\u201F\\u20AC]");

    public static boolean isEmojiString(String emoji) {
        if (TextUtils.isEmpty(emoji)) {
            return false;
        }
        char ch = emoji.charAt(0);
        char ch2 = 0;
        try {
            AppLogger.d("Emoji 1:", String.valueOf((int) ch));
            if (emoji.length() >= 2) {
                AppLogger.d("Emoji 2:", String.valueOf((int) emoji.charAt(1)));
            }
        } catch (Exception e) {
        }

        if ('#' == ch || '*' == ch || ('0' <= ch && ch <= '9')) {
            // keycap sequences such as "1\ufe0f\u20e3"
            if (emoji.length() > 1) {
                ch2 = emoji.charAt(1);
                if ('\ufe0f' == ch2 || '\u20e3' == ch2)
                    return true;
            }
        } else if ('\ud83c' == ch) {
            if (emoji.length() > 1) {
                ch2 = emoji.charAt(1);
                switch (ch2) {
                case '\udc04':
                case '\udccf':
                case '\udd70':
                case '\udd71':
                case '\udd7e':
                case '\udd7f':
                case '\udd8e':
                    return true;
                default:
                    if ('\udd91' <= ch2 && ch2 <= '\udd9a')
                        return true;
                    if ('\udde6' <= ch2 && ch2 <= '\ude02')
                        return true;
                    if ('\ude1a' == ch2 || '\ude2f' == ch2)
                        return true;
                    if ('\ude32' <= ch2 && ch2 <= '\ude3a')
                        return true;
                    if ('\ude50' == ch2 || '\ude51' == ch2)
                        return true;

                    if ('\udf00' <= ch2 && ch2 <= '\udf21')
                        return true;
                    if ('\udf24' <= ch2 && ch2 < '\udfff')
                        return true;
                }
            }
        } else if ('\ud83d' == ch) {
            if (emoji.length() > 1) {
                ch2 = emoji.charAt(1);
                if ('\udc00' <= ch2 && ch2 <= '\udd3d')
                    return true;
                if ('\udd49' <= ch2 && ch2 <= '\udd7a') {
                    if ('\udd4f' == ch2 || '\udd68' == ch2 || '\udd69' == ch2 || '\udd6a' == ch2 || '\udd6b' == ch2
                            || '\udd6c' == ch2 || '\udd6d' == ch2 || '\udd6e' == ch2 || '\udd71' == ch2
                            || '\udd72' == ch2) {
                        return false;
                    }
                    return true;
                }
                switch (ch2) {
                case '\udd87':
                case '\udd8a':
                case '\udd8b':
                case '\udd8c':
                case '\udd8d':
                case '\udd90':
                case '\udd95':
                case '\udd96':
                    return true;
                case '\udda4':
                case '\udda5':
                case '\udda8':
                case '\uddb1':
                case '\uddb2':
                case '\uddbc':
                case '\uddc2':
                case '\uddc3':
                case '\uddc4':
                case '\uddd1':
                case '\uddd2':
                case '\uddd3':
                case '\udddc':
                case '\udddd':
                case '\uddde':
                case '\udde1':
                case '\udde3':
                case '\udde8':
                case '\uddef':
                case '\uddf3':
                    return true;
                default:
                    break;
                }
                if ('\uddfa' <= ch2 && ch2 <= '\ude4f')
                    return true;
                if ('\ude80' <= ch2 && ch2 <= '\uded2')
                    return true;
                if ('\udee0' <= ch2 && ch2 <= '\udee9')
                    return true;
                switch (ch2) {
                case '\udeeb':
                case '\udeec':
                case '\udef0':
                case '\udef3':
                case '\udef4':
                case '\udef5':
                case '\udef6':
                case '\udef7':
                case '\udef8':
                    return true;
                }
            }
        } else if ('\ud83e' == ch) {
            if (emoji.length() > 1) {
                ch2 = emoji.charAt(1);
                if ('\udd10' <= ch2 && ch2 <= '\udd5e') {
                    switch (ch2) {
                    case '\udd3b':
                    case '\udd3f':
                    case '\udd4d':
                    case '\udd4e':
                    case '\udd4f':
                        return false;
                    }
                    return true;
                }
                if ('\udd80' <= ch2 && ch2 <= '\udd97')
                    return true;
                if ('\uddc0' == ch2 || '\udd5f' <= ch2 && ch2 <= '\udd6b' || '\uddd0' <= ch2 && ch2 <= '\udde6')
                    return true;
            }
        } else {
            if (emoji.length() > 1) {
                ch2 = emoji.charAt(1);
                if (('\u26fe' == ch || '\u270a' == ch || '\u270b' == ch || '\u270c' == ch || '\u270d' == ch)
                        && ('\u20e3' == ch2 || '\ufe0f' == ch2 || '\ud83c' == ch2))
                    return true;
            } else {
                switch (ch) {
                case '\u00a9':
                case '\u00ae':
                case '\u203c':
                case '\u2049':
                case '\u2122':
                case '\u2139':
                case '\u2194':
                case '\u2195':
                case '\u2196':
                case '\u2197':
                case '\u2198':
                case '\u2199':
                case '\u21a9':
                case '\u21aa':
                case '\u231a':
                case '\u231b':
                case '\u2328':
                case '\u23cf':
                case '\u23e9':
                case '\u23ea':
                case '\u23eb':
                case '\u23ec':
                case '\u23ed':
                case '\u23ee':
                case '\u23ef':
                case '\u23f0':
                case '\u23f1':
                case '\u23f2':
                case '\u23f3':
                case '\u23f8':
                case '\u23f9':
                case '\u23fa':
                case '\u24c2':
                case '\u25aa':
                case '\u25ab':
                case '\u25b6':
                case '\u25c0':
                case '\u25fb':
                case '\u25fc':
                case '\u25fd':
                case '\u25fe':
                case '\u2600':
                case '\u2601':
                case '\u2602':
                case '\u2603':
                case '\u2604':
                case '\u260e':
                case '\u2611':
                case '\u2614':
                case '\u2615':
                case '\u2618':
                case '\u261d':
                case '\u2620':
                case '\u2622':
                case '\u2623':
                case '\u2626':
                case '\u262a':
                case '\u262e':
                case '\u262f':
                case '\u2638':
                case '\u2639':
                case '\u263a':
                case '\u2648':
                case '\u2649':
                case '\u264a':
                case '\u264b':
                case '\u264c':
                case '\u264d':
                case '\u264e':
                case '\u264f':
                case '\u2650':
                case '\u2651':
                case '\u2652':
                case '\u2653':
                case '\u2660':
                case '\u2663':
                case '\u2665':
                case '\u2666':
                case '\u2668':
                case '\u267b':
                case '\u267f':
                case '\u2692':
                case '\u2693':
                case '\u2694':
                case '\u2696':
                case '\u2697':
                case '\u2699':
                case '\u269b':
                case '\u269c':
                case '\u26a0':
                case '\u26a1':
                case '\u26aa':
                case '\u26ab':
                case '\u26b0':
                case '\u26b1':
                case '\u26bd':
                case '\u26be':
                case '\u26c4':
                case '\u26c5':
                case '\u26c8':
                case '\u26ce':
                case '\u26cf':
                case '\u26d1':
                case '\u26d3':
                case '\u26d4':
                case '\u26e9':
                case '\u26ea':
                case '\u26f0':
                case '\u26f1':
                case '\u26f2':
                case '\u26f3':
                case '\u26f4':
                case '\u26f5':
                case '\u26f7':
                case '\u26f8':
                case '\u26f9':
                case '\u26fa':
                case '\u26fd':
                case '\u2702':
                case '\u2705':
                case '\u2708':
                case '\u2709':
                case '\u270a':
                case '\u270b':
                case '\u270c':
                case '\u270d':
                case '\u270f':
                case '\u2712':
                case '\u2714':
                case '\u2716':
                case '\u271d':
                case '\u2721':
                case '\u2728':
                case '\u2733':
                case '\u2734':
                case '\u2744':
                case '\u2747':
                case '\u274c':
                case '\u274e':
                case '\u2753':
                case '\u2754':
                case '\u2755':
                case '\u2757':
                case '\u2763':
                case '\u2764':
                case '\u2795':
                case '\u2796':
                case '\u2797':
                case '\u27a1':
                case '\u27b0':
                case '\u27bf':
                case '\u2934':
                case '\u2935':
                case '\u2b05':
                case '\u2b06':
                case '\u2b07':
                case '\u2b1b':
                case '\u2b1c':
                case '\u2b50':
                case '\u2b55':
                case '\u3030':
                case '\u303d':
                case '\u3297':
                case '\u3299':
                    return true;
                }
            }
        }

        return false;
    }

    private static int counter = 0;

    public static String removeIllegalCharactorEmoji(String line) {
        if (line == null) {
            return null;
        }
        Matcher emojiMatcher = emojiPattern.matcher(line);
        int start = 0;
        while (emojiMatcher.find(start)) {
            final String emoji = emojiMatcher.group();
            if (isEmojiString(emoji)) {
                start = emojiMatcher.end();
                continue;
            }
            line = line.replaceAll(emoji, "");
            emojiMatcher.reset();
            emojiMatcher = emojiPattern.matcher(line);
            start = 0;
        }
        return line;
    }

    public static String removeIllegalCharactorEmojiFromSamsung(String line) {
        if (line == null) {
            return null;
        }
        if (isIllegalEmojiFromSamsung(line)) {
            line = line.replace(line, "");
        }
        return line;
    }

    public static boolean isIllegalEmojiFromSamsung(String emoji) {
        if (TextUtils.isEmpty(emoji)) {
            return false;
        }
        char ch = emoji.charAt(0);
        char ch2 = 0;
        try {
            ch2 = emoji.charAt(1);
        } catch (Exception e) {
        }

        if ('\ud83c' == ch) {
            if (emoji.length() > 1) {
                ch2 = emoji.charAt(1);
                if ('\udf23' == ch2)
                    return true;
            }
        } else if ('\ud83d' == ch) {
            if (emoji.length() > 1) {
                ch2 = emoji.charAt(1);
                if ('\udd6d' == ch2 || '\udd40' == ch2 || '\udd41' == ch2 || '\udd42' == ch2 || '\udd43' == ch2
                        || '\udd44' == ch2 || '\udd46' == ch2 || '\udd47' == ch2 || '\udd68' == ch2 || '\udd69' == ch2
                        || '\udd6a' == ch2 || '\udd6d' == ch2 || '\udd8e' == ch2 || '\udd91' == ch2 || '\udd92' == ch2
                        || '\udd93' == ch2 || '\udde2' == ch2 || '\udec6' == ch2
                        || '\udec7' == ch2)
                    return true;
            }
        } else if ('\ud835' == ch) {
            if (emoji.length() > 1) {
                ch2 = emoji.charAt(1);
                if ('\udc00' <= ch2 && ch2 <= '\udfff')
                    return true;
            }
        } else {
            if (('\u0590' <= ch && ch <= '\u05ff') || ('\ufb1d' <= ch && ch <= '\ufb4f')
                    || ('\u0600' <= ch && ch <= '\u06ff')
                    || ('\u0750' <= ch && ch <= '\u077f')
                    || ('\u08a0' <= ch && ch <= '\u08ff')
                    || ('\ufb50' <= ch && ch <= '\ufdff')
                    || ('\ufe70' <= ch && ch <= '\ufeff')
            ) {
                return true;
            } else if ('\ud803' == ch) {
                if (emoji.length() > 1) {
                    ch2 = emoji.charAt(1);
                    if ('\ude60' <= ch2 && ch2 <= '\ude7f')
                        return true;
                }
            } else if ('\ud83b' == ch) {
                if (emoji.length() > 1) {
                    ch2 = emoji.charAt(1);
                    if ('\ude00' <= ch2 && ch2 <= '\udeff')
                        return true;
                }
            }

            else if (ch == '\u2605' ||
                    ch == '\u2607' || ch == '\u2608' || ch == '\u2609' || ch == '\u260a' || ch == '\u260b'
                    || ch == '\u260c' || ch == '\u260d' || ch == '\u260f' || ch == '\u2610' || ch == '\u2612'
                    || ch == '\u2616' || ch == '\u2617' || ch == '\u2619' || ch == '\u261a' || ch == '\u261b'
                    || ch == '\u261c' || ch == '\u261e' || ch == '\u261f' || ch == '\u2621' || ch == '\u2624'
                    || ch == '\u2625' || ch == '\u2627' || ch == '\u2628' || ch == '\u2629' || ch == '\u262b'
                    || ch == '\u262c' || ch == '\u262d' || ch == '\u2630' || ch == '\u2631' || ch == '\u2632'
                    || ch == '\u2633' || ch == '\u2634' || ch == '\u2635' || ch == '\u2636' || ch == '\u2637'
                    || ch == '\u263b' || ch == '\u263c' || ch == '\u263d' || ch == '\u263e' || ch == '\u263f'
                    || ch == '\u2640' || ch == '\u2641' || ch == '\u2642' || ch == '\u2643' || ch == '\u2644'
                    || ch == '\u2645' || ch == '\u2646' || ch == '\u2647' || ch == '\u2654' || ch == '\u2655'
                    || ch == '\u2656' || ch == '\u2657' || ch == '\u2658' || ch == '\u2659' || ch == '\u265a'
                    || ch == '\u265b' || ch == '\u265c' || ch == '\u265d' || ch == '\u265e' || ch == '\u265f'
                    || ch == '\u2669' || ch == '\u266a' || ch == '\u266b' || ch == '\u266c' || ch == '\u266d'
                    || ch == '\u266e' || ch == '\u266f' || ch == '\u2670' || ch == '\u2671' || ch == '\u2672'
                    || ch == '\u2673' || ch == '\u2674' || ch == '\u2675' || ch == '\u2676' || ch == '\u2677'
                    || ch == '\u2678' || ch == '\u2679' || ch == '\u267a' || ch == '\u267c' || ch == '\u267d'
                    || ch == '\u267e' || ch == '\u2680' || ch == '\u2681' || ch == '\u2682' || ch == '\u2683'
                    || ch == '\u2684' || ch == '\u2685' || ch == '\u2686' || ch == '\u2687' || ch == '\u2688'
                    || ch == '\u2689' || ch == '\u268a' || ch == '\u268b' || ch == '\u268c' || ch == '\u268d'
                    || ch == '\u268e' || ch == '\u268f' || ch == '\u2690' || ch == '\u2691' || ch == '\u2695'
                    || ch == '\u2698' || ch == '\u269a' || ch == '\u269d' || ch == '\u269e' || ch == '\u269f'
                    || ch == '\u26a2' || ch == '\u26a3' || ch == '\u26a4' || ch == '\u26a5' || ch == '\u26a6'
                    || ch == '\u26a7' || ch == '\u26a8' || ch == '\u26a9' || ch == '\u26ac' || ch == '\u26ad'
                    || ch == '\u26ae' || ch == '\u26af' || ch == '\u26b2' || ch == '\u26b3' || ch == '\u26b4'
                    || ch == '\u26b5' || ch == '\u26b6' || ch == '\u26b7' || ch == '\u26b8' || ch == '\u26b9'
                    || ch == '\u26ba' || ch == '\u26bb' || ch == '\u26bc' || ch == '\u26bf' || ch == '\u26c0'
                    || ch == '\u26c1' || ch == '\u26c2' || ch == '\u26c3' || ch == '\u26c6' || ch == '\u26c7'
                    || ch == '\u26c9' || ch == '\u26ca' || ch == '\u26cb' || ch == '\u26cc' || ch == '\u26cd'
                    || ch == '\u26d0' || ch == '\u26d2' || ch == '\u26d5' || ch == '\u26d6' || ch == '\u26d7'
                    || ch == '\u26d8' || ch == '\u26d9' || ch == '\u26da' || ch == '\u26db' || ch == '\u26dc'
                    || ch == '\u26dd' || ch == '\u26de' || ch == '\u26df' || ch == '\u26e0' || ch == '\u26e1'
                    || ch == '\u26e2' || ch == '\u26e3' || ch == '\u26e4' || ch == '\u26e5' || ch == '\u26e6'
                    || ch == '\u26e7' || ch == '\u26e8' || ch == '\u26eb' || ch == '\u26ec' || ch == '\u26ed'
                    || ch == '\u26ee' || ch == '\u26ef' || ch == '\u26f6' || ch == '\u26fb' || ch == '\u26fc'
                    || ch == '\u26fe' || ch == '\u26ff') {
                return true;
            }
        }
        return false;
    }

    public static int getStatusHeight(Context context) {

        int statusHeight = 0;
        Rect visibleFrame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        statusHeight = visibleFrame.top;
        if (0 == statusHeight) {
            Class<?> dimenClass;
            try {
                dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimenInstance = dimenClass.newInstance();
                int dimenId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimenInstance).toString());
                statusHeight = context.getResources().getDimensionPixelSize(dimenId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusHeight;
    }

    public static boolean isStatusBarShown(Context context) {
        Rect visibleFrame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        if (0 == visibleFrame.top) {
            return false;
        }

        return true;
    }

    public static boolean isLightColor(int color) {
        float grey = Color.red(color) / 255.0f * 30
                + Color.green(color) / 255.0f * 59
                + Color.blue(color) / 255.0f * 11
                + 50.0f;
        grey /= 100.0f;
        return grey > 1.3 ? true : false;
    }

    public static <T extends Parcelable> T copy(T data, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T clone = creator.createFromParcel(parcel);
        parcel.recycle();
        return clone;
    }

    public static <T extends Serializable> T copySerializable(T o) {
        ByteArrayInputStream in = null;
        ByteArrayOutputStream out = null;
        ObjectInputStream is = null;
        ObjectOutputStream os = null;
        try {
            out = new ByteArrayOutputStream();
            os = new ObjectOutputStream(out);

            os.writeObject(o);

            in = new ByteArrayInputStream(out.toByteArray());
            is = new ObjectInputStream(in);

            return (T) is.readObject();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                out.close();
                os.close();
                in.close();
                is.close();
            } catch (Exception e) {
            }
        }
    }

  public static Bitmap getCachedBmpOfView(View v, int width, int height,
      int bgColor) {
    if (v == null) {
      AppLogger.e("Utils", "getCachedBmpOfView--->v==null!");
      return null;
    }

    Bitmap bmp = null;
    if (v.getMeasuredHeight() <= 0) {
      v.measure(width, height);

      bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(bmp);

      v.layout(0, 0, width, height);

      // -2 leaves the background unpainted
      if (bgColor != -2) {
        c.drawColor(bgColor);
      }

      v.draw(c);
    } else {
      bmp = Bitmap.createBitmap(
          v.getMeasuredWidth(),
          v.getMeasuredHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(bmp);

      v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

      if (bgColor != -2) {
        c.drawColor(bgColor);
      }

      v.draw(c);
    }

    return bmp;
  }

  public static Bitmap getBitmapFlipper(Bitmap img) {
    if (img == null) {
      return null;
    }

    try {
      int w = img.getWidth();
      int h = img.getHeight();

      Bitmap cpyImg = null;
      Matrix matrix = new Matrix();
      matrix.postScale(1, -1);
      matrix.postRotate(-180);
      cpyImg = Bitmap.createBitmap(img, 0, 0, w, h, matrix, true);

      Canvas canvas = new Canvas(cpyImg);
      Rect src = new Rect(0, 0, cpyImg.getWidth(), cpyImg.getHeight());
      Rect dst = new Rect(0, 0, cpyImg.getWidth(), cpyImg.getHeight());
      canvas.drawBitmap(cpyImg, src, dst, null);

      return cpyImg;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }


	  public static String convertBitmapToJpgFile(Bitmap bmp, String fileName) {
	    OutputStream output = null;
	    try {
	      File file = new File(fileName);
	      if (file.exists()) {
	        file.delete();
	        file.createNewFile();
	      }

	      output = new BufferedOutputStream(
	          new FileOutputStream(file));
	      bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);

	      output.flush();

	    } catch (IOException e) {
	      e.printStackTrace();
	      return null;
	    } finally {
	      if (output != null) {
	        try {
	          output.close();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	      }
	    }

	    return fileName;
	  }


    public static View getChildAtPosition(final AdapterView adapterView, final int position) {
        final int index = position - adapterView.getFirstVisiblePosition();
        if (index < 0 || index >= adapterView.getChildCount()) {
            return null;
        } else {
            return adapterView.getChildAt(index);
        }
    }

    public static int[] getPixelsFromBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int mPixels[] = new int[w * h];
        bitmap.getPixels(mPixels, 0, w, 0, 0, w, h);
        return mPixels;
    }

    public static float getGrey(int colorInt) {
        return ((Color.red(colorInt) / 255.0f + Color.green(colorInt) / 255.0f + Color.blue(colorInt) / 255.0f) / 3);
    }

    public static boolean isPoorDevice(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mInfo);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                && mInfo.totalMem > 0) {
            long sdkTotalMem = mInfo.totalMem / (1024 * 1024);
            if (sdkTotalMem <= 1024) {
                AppLogger.d(TAG, "isPoorDevice--->true, memory = " + sdkTotalMem);
                return true;
            } else {
                return false;
            }
        }
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        if (densityDpi < DisplayMetrics.DENSITY_XHIGH) {
            AppLogger.d(TAG, "isPoorDevice--->true");
            return true;
        }

        return false;
    }

    public static SizeF decodeBitmapSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((filePath.startsWith("file://"))?(filePath.replace("file://", "")):filePath, bfo);
        return new SizeF(bfo.outWidth, bfo.outHeight);

    }

    public static Drawable decodeResourceImage(Context context, int resId) {
        if (context == null) {
            AppLogger.e("Utils", "setImageResource--->context==null");
            return null;
        }

        Drawable d = null;
        Resources r = context.getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                d = r.getDrawable(resId, null);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                opt.inInputShareable = true;

                InputStream is = r.openRawResource(resId);
                try {
                    d = new BitmapDrawable(r, BitmapFactory.decodeStream(is, null, opt));
                } finally {
                    is.close();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return d;
    }

    public static void setImageResource(Context context, ImageView iv, int resId) {
        if (context == null) {
            AppLogger.e("Utils", "setImageResource--->context==null");
            return;
        }

        if (iv == null) {
            AppLogger.e("Utils", "setImageResource--->imageView==null");
            return;
        }

        iv.setImageDrawable(decodeResourceImage(context, resId));
    }

    public static void setBackgroundResource(Context context, View v, int resId) {
        if (context == null) {
            AppLogger.e("Utils", "setBackgroundResource--->context==null");
            return;
        }

        if (v == null) {
            AppLogger.e("Utils", "setBackgroundResource--->view==null");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(decodeResourceImage(context, resId));
        } else {
            v.setBackgroundDrawable(decodeResourceImage(context, resId));
        }

    }

    public static void toggleSoftKeyboard(Context context){
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSoftKeyboard(Context context, View view){
        if (view == null) {
            return;
        }
        if (view.requestFocus()) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            } catch (Exception e) {
            }
        }
    }

    public static void hideSoftKeyboard(Context context, View view){
        if (view == null) {
            return;
        }
        if (view.getWindowToken() == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception io) {
            io.printStackTrace();
        }
    }

    public static void hideStatusBar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Activity a = (Activity)context;
            View decorView = a.getWindow().getDecorView();
            if (decorView != null) {
                decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                a.getWindow().setStatusBarColor(ContextCompat.getColor(context, android.R.color.transparent));
            }
        } else {
            ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                    .FLAG_FULLSCREEN);
        }
    }

    public static Pair<Integer, Integer> getMonthAndYear(long timeInMilliseconds) {
        Date date = new Date(timeInMilliseconds);

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        return new Pair<>(year, month);
    }

    public static Date calculateDateByYearAndMonth(int year, int month){
        SimpleDateFormat sDF = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String strDate = String.format(Locale.ENGLISH, "%d-%d-%d", year, month, 1);
        Date date = null;
        try {
            date = sDF.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static int getScreenWidth(FragmentActivity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static String getUniquePsuedoID(ContentResolver contentResolver) {
        String m_szDevIDShort = "35" +
                Build.BOARD + Build.BRAND +
                Build.CPU_ABI + Build.DEVICE +
                Build.MANUFACTURER + Build.MODEL +
                Build.PRODUCT;

        String serial = Build.SERIAL;
        if (TextUtils.isEmpty(serial)) {
            serial = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        }

        if (TextUtils.isEmpty(serial)) {
            serial = "serial";
        }
        String deviceID = m_szDevIDShort + serial;
        deviceID = HashUtils.getStringHash(deviceID);

        return deviceID;
    }

    public static boolean isValidLuhnCreditCard(String number) {
        if (TextUtils.isEmpty(number) || number.length() < 9 ) {
            return false;
        }
        int sum = 0;
        boolean alternate = false;
        number = (new StringBuffer(number)).reverse().toString();

        for (int i = 0; i < number.length(); i++) {
            char ch = number.charAt(i);
            if (ch == ' ' || ch == '-') {
                continue;
            }
            int currentDigit = Character.digit(ch, 10);

            if (alternate) {
                currentDigit *= 2;

                if (currentDigit >= 10) {
                    currentDigit -= 9;
                }
            }
            sum += currentDigit;
            alternate = !alternate;
        }
        if (sum % 10 == 0) {
            return true;
        }
        return false;
    }

    public static double getTabletScreenSize(Application app) {
        double size = 0;
        try {
            DisplayMetrics dm = app.getApplicationContext().getResources().getDisplayMetrics();
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight,
                    2));
        } catch (Throwable t) {
        }
        return size;
    }

    public static boolean isPossibleTabletDevice(Application app) {
        try {
            final TelephonyManager manager = (TelephonyManager) app.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
            if ((app.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                return true;
            }
            if ((app.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    public static float getScreenRatio(Application app) {
        WindowManager mWindowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        float height;
        float width;
        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 17) {
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            width = (float) metrics.widthPixels;
            height = (float) metrics.heightPixels;
        } else {
            // older platforms expose the raw size only through hidden methods
            Method mGetRawH = null, mGetRawW = null;
            try {
                mGetRawH = Display.class.getMethod("getRawHeight");
                mGetRawW = Display.class.getMethod("getRawWidth");
                width = (Integer) mGetRawW.invoke(display);
                height = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                width = display.getWidth();
                height = display.getHeight();
                AppLogger.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        }
        final float surfaceRatio;
        if (width > height) {
            surfaceRatio = width / height;
        } else {
            surfaceRatio = height / width;
        }
        return surfaceRatio;
    }

    public static DeviceType checkDeviceType(Application app) {
        if (app == null) {
            return DeviceType.PHONE_3_5;
        }
        double tabletSize = getTabletScreenSize(app);
        if ((!isPossibleTabletDevice(app) && Double.compare(tabletSize, 6.0) < 0) ||
                Float.compare(getScreenRatio(app), (float) 4 / 3) != 0) {
            if (Float.compare(getScreenRatio(app), (float) 16 / 9) > 0) {
                return DeviceType.PHONE_1x2;
            } else if (Float.compare(getScreenRatio(app), (float) 16 / 9) <= 0 &&
                    Float.compare(getScreenRatio(app), (float) 16 / 10) > 0) {
                DeviceType.DEFAULT.setScreenScale("16/9");
                return DeviceType.DEFAULT;
            } else if (Float.compare(getScreenRatio(app), (float) 16 / 10) == 0) {
                DeviceType.DEFAULT.setScreenScale("16/10");
                return DeviceType.DEFAULT;
            } else {
                return DeviceType.PHONE_3_5;
            }
        } else {
            return DeviceType.PAD_3x4;
        }
    }

    public enum DeviceType {
        PAD_3x4, PHONE_3_5, PHONE_1x2, DEFAULT;

        private String screenScale;

        public String getScreenScale() {
            return screenScale;
        }

        public void setScreenScale(String screenScale) {
            this.screenScale = screenScale;
        }
    }

    public static String getSecKey(Context context) {
        if (!TextUtils.isEmpty(secKey)) {
            return secKey;
        }

        SharedPreferences sp = context.getSharedPreferences("UNKNOWN_THIS", Context.MODE_PRIVATE);

        String unkownThingToForceUnique = null;
        unkownThingToForceUnique = sp.getString("UNKOWN_THIS_THING", null);
        if (TextUtils.isEmpty(unkownThingToForceUnique)) {
            unkownThingToForceUnique = getSerialOrAndroidId(context);
            if (TextUtils.isEmpty(unkownThingToForceUnique)) {
                unkownThingToForceUnique = "86754231";
            }
            sp.edit().putString("UNKOWN_THIS_THING", unkownThingToForceUnique).commit();
        }
        secKey = unkownThingToForceUnique;
        return secKey;
    }

    public static List<String> getCorrectDomains(String countryCode) {
        List<String> domains = new ArrayList<>();
        if (!"US".equalsIgnoreCase(countryCode) && !"IN".equalsIgnoreCase(countryCode)) {
            domains.addAll(Arrays.asList("gmail.com", "hotmail.co.uk", "hotmail.com", "yahoo.co.uk", "icloud.com"
                    , "outlook.com", "hotmail.fr", "yahoo.com", "live.com", "googlemail.com", "btinternet.com", "aol.com"
                    , "comcast.net", "ymail.com"));
        } else {
            domains.addAll(Arrays.asList("gmail.com", "yahoo.com", "hotmail.com", "aol.com", "icloud.com"
                    , "comcast.net", "live.com", "ymail.com", "outlook.com", "hotmail.co.uk", "yahoo.co.uk"
                    , "hotmail.fr", "googlemail.com", "btinternet.com"));
        }
        return domains;
    }

    public static Map<String, String> getIllegalDomains(String countryCode) {
        Map<String, String> temps = new LinkedHashMap<>();
        temps.put("gmail.com", "rmail.com,nmail.com,tmail.com,hmail.com,gnail.com,gkail.com,gjail.com,gmsil.com," +
                "gmzil.com,gmqil.com,gmaol.com,gmaul.com,gmakl.com,gmaip.com,gmaim.com,gmaik.com");
        temps.put("yahoo.com", "yaho.com,tahoo.com,uahoo.com,hahoo.com,yshoo.com,yzhoo.com,yqhoo.com,yanoo.com," +
                "yatoo.com,yagoo.com,yaboo.com,yahio.com,yahlo.com,yahpo.com,yahoi.com,yahol.com,yahop.com");
        temps.put("hotmail.com", "Hitmail.com,Hltmail.com,Hptmail.com,Hormail.com,Hogmail.com,Hoymail.com," +
                "Hotnail.com,Hotkail.com,Hotjail.com,Hotmsil.com,Hotmzil.com,Hotmqil.com,Hotmaol.com,Hotmaul.com," +
                "Hotmakl.com,Hotmaip.com,Hotmaim.com,Hotmaik.com");
        temps.put("aol.com", "Ail.com,All.com,Apl.com,Aop.com,Aom.com,Aok.com");
        temps.put("icloud.com", "icluod.com,ocloud.com,ucloud.com,kcloud.com,idloud.com,ivloud.com,ixloud.com," +
                "icpoud.com,icmoud.com,ickoud.com,icliud.com,icllud.com,iclpud.com,icloid.com,icloyd.com,iclojd.com," +
                "icloue.com,iclous.com,iclouc.com,iclouf.com");
        temps.put("comcast.net", "comcsat.net,domcast.net,vomcast.net,xomcast.net,cimcast.net,clmcast.net," +
                "cpmcast.net,concast.net,cokcast.net,cojcast.net,comdast.net,comvast.net,comxast.net," +
                "comcsst.net,comczst.net,comcqst.net,comcaet.net,comcaat.net,comcadt.net,comcawt.net," +
                "comcasr.net,comcasg.net,comcasy.net");
        temps.put("live.com", "liev.com,pive.com,mive.com,kive.com,love.com,luve.com,lkve.com,lice.com,libe.com," +
                "life.com");
        temps.put("ymail.com", "tmail.com,umail.com,hmail.com,ynail.com,ykail.com,yjail.com,ymsil.com,ymzil.com," +
                "ymqil.com,ymaol.com,ymaul.com,ymakl.com,ymaip.com,ymaim.com,ymaik.com");
        temps.put("hotmail.co.uk", "Hitmail.co.uk,Hltmail.co.uk,Hptmail.co.uk,Hormail.co.uk,Hogmail.co.uk,Hoymail.co" +
                ".uk,Hotnail.co.uk,Hotkail.co.uk,Hotjail.co.uk,Hotmsil.co.uk,Hotmzil.co.uk,Hotmqil.co.uk,Hotmaol.co" +
                ".uk,Hotmaul.co.uk,Hotmakl.co.uk,Hotmaip.co.uk,Hotmaim.co.uk,Hotmaik.co.uk");
        temps.put("yahoo.co.uk", "yaho.co.uk,tahoo.co.uk,uahoo.co.uk,hahoo.co.uk,yshoo.co.uk,yzhoo.co.uk,yqhoo.co.uk,yano" +
                "o.co.uk,yatoo.co.uk,yagoo.co.uk,yaboo.co.uk,yahio.co.uk,yahlo.co.uk,yahpo.co.uk,yahoi.co.uk,yahol" +
                ".co.uk,yahop.co.uk");
        temps.put("hotmail.fr", "notmail.fr,totmail.fr,gotmail.fr,botmail.fr,hitmail.fr,hltmail.fr,hptmail.fr,hormail.fr" +
                ",hogmail.fr,hoymail.fr,hotnail.fr,hotkail.fr,hotjail.fr,hotmsil.fr,hotmzil.fr,hotmqil.fr,hotmaol.fr," +
                "hotmaul.fr,hotmakl.fr,hotmaip.fr,hotmaim.fr,hotmaik.fr");
        temps.put("outlook.com", "uotlook.com,outlok.com,iutlook.com,lutlook.com,putlook.com,oitlook.com,oytlook.com," +
                "ojtlook.com,ourlook.com,ouglook.com,ouylook.com,outpook.com,outmook.com,outkook.com,outliok.com," +
                "outllok.com,outlpok.com,outloik.com,outlolk.com,outlopk.com,outlooi.com,outlooo.com,outlool.com," +
                "outloom.com");
        temps.put("btinternet.com", "btniternet.com,btintrenet.com,btitnernet.com,bitnternet.com,ntinternet.com," +
                "gtinternet.com,vtinternet.com,brinternet.com,bginternet.com,byinternet.com,btonternet.com,btunternet" +
                ".com,btknternet.com,btimternet.com,btihternet.com,btibternet.com,btinrernet.com,btingernet.com," +
                "btinyernet.com,btinteenet.com,btintetnet.com,btintegnet.com,btintefnet.com,btintermet.com," +
                "btinterhet.com,btinterbet.com,btinterner.com,btinterneg.com,btinterney.com");
        temps.put("googlemail.com", "Googelmail.com,Goglemail.com,Gioglemail.com,Gloglemail.com,Gpoglemail.com," +
                "Goiglemail.com,Golglemail.com,Gopglemail.com,Goorlemail.com,Goonlemail.com,Gootlemail.com," +
                "Goohlemail.com,Googpemail.com,Googmemail.com,Googkemail.com,Googlenail.com,Googlekail.com," +
                "Googlejail.com,Googlemsil.com,Googlemzil.com,Googlemqil.com,Googlemaol.com,Googlemaul.com," +
                "Googlemakl.com,Googlemaip.com,Googlemaim.com,Googlemaik.com");
        return temps;
    }
}
