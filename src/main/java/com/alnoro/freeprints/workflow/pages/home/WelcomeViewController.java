/*
 * Runs a full-screen welcome activity that decodes one welcome image on a background thread and
 * shows it in a WelcomeFragment. onCreate builds the image source before setupView, because the
 * loader thread reads it. The thread and onDestroy share the bitmaps list, which is also the lock
 * for the destroyed flag, so every decoded bitmap is recycled exactly once. The activity also
 * writes the welcome_done and first_launch preferences, and on back press returns result 111
 * unless it was opened with displaywelcome set.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeScreens;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class WelcomeViewController extends FBYActivity {
    private boolean firstLaunch;
    /**
     * Comes from the displaywelcome extra, and is false when there are no extras or reading them
     * throws; onBackPressed uses it to choose the result code.
     */
    private boolean displayWelcome;
    /**
     * Set in setupView before loadWelcomeImage starts the thread that reads it.
     */
    private Context hostContext;
    /**
     * Holds the decoded bitmaps so onDestroy can recycle them; it is also the monitor that guards
     * destroyed.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    // Guarded by bitmaps; set in onDestroy so late decodes are recycled instead of tracked.
    private boolean destroyed;
    private WelcomeScreens imageSource;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageSource = new WelcomeImageSource();

        setupView();

        try {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                displayWelcome = false;
            } else {
                displayWelcome = extras.getBoolean("displaywelcome");
            }
        } catch (Exception exp) {
            displayWelcome = false;
            PhotobookLogger.error(exp.toString());
        }

        TrackerHelper.sendView(this, "and_welcome");
        TrackerHelper.sendView(this, "com_welcome");
    }

    private void setupView() {
        try {
            // Logs the native heap allocated size in KiB.
            AppLogger.info("Memory", Debug.getNativeHeapAllocatedSize() / 1024+"");
            setContentView(R.layout.welcome_view_home);

            hostContext = this;

            // For the IN region on API 28 and above, lets the window draw into the display cutout
            // on the short edges.
            if (RegionHelper.isIN() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }

            loadWelcomeImage();
            // Written only if the layout and the thread start succeed; any exception earlier in
            // the try skips this flag.
            PreferenceStore.instance().putBoolean("welcome_done", true);
        } catch (Exception exp) {
            PhotobookLogger.sendExceptionToGA(exp);
        }
    }

    private void loadWelcomeImage() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (bitmaps) {
                    bitmaps.clear();
                }
                try {
                    WelcomeScreens.ImageInfo[] imageList = imageSource.getImageList(false);

                    // Only the first image is used; an empty list leaves the root layout without a
                    // fragment.
                    if (imageList.length > 0) {
                        Bitmap bitmap = loadBitmap(hostContext, imageList[0].resourceId);
                        if (bitmap != null) {
                            synchronized (bitmaps) {
                                // If onDestroy ran during the decode, the bitmap is recycled here
                                // and no fragment is shown. Since this check and onDestroy take
                                // the same lock, each bitmap is recycled either here or there.
                                if (destroyed) {
                                    bitmap.recycle();
                                    return;
                                }
                                bitmaps.add(bitmap);
                            }
                            final WelcomeFragment fragment = WelcomeFragment.newInstacne(hostContext, imageList[0], bitmap);
                            // The fragment transaction has to run on the UI thread.
                            // commitAllowingStateLoss lets it commit even after the activity's
                            // state has been saved.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, fragment).commitAllowingStateLoss();
                                }
                            });
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onPause() {
        // Persists firstLaunch on every pause.
        PreferenceStore.instance().putBoolean("first_launch", firstLaunch);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both the margin and the immersive flags are applied again on every resume.
        hideNavBar();
        DeviceUtils.hideStatusBar(this);
        TrackerHelper.sendTaplyticsView(this, "Welcome-1");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Locks the activity to portrait after any configuration change; a failure is only
            // logged.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception exp) {
            PhotobookLogger.error(exp.toString());
        }
    }

    @Override
    public void onBackPressed() {
        if (!displayWelcome) {
            // Result 111 is set only when the welcome was not requested explicitly; finish is then
            // called before the default back handling.
            setResult(111);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void release() {

    }

    @Override
    protected void onDestroy() {
        TrackerHelper.sendView(this, "Home Display");

        try {
            synchronized (bitmaps) {
                // Set before recycling, under the lock, so a decode that finishes later recycles
                // its own bitmap instead of adding it.
                destroyed = true;
                for(Bitmap bt : bitmaps){
                    bt.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    public Bitmap loadBitmap(Context context, int resId) {
        Bitmap bitmap = null;

        try {

            // Picks a sample size so the decoded width is close to 80% of the screen width. For
            // example, a screen 1080 wide gives subWidth 864; a 2160-wide image gives inSampleSize
            // 2, and a 1440-wide image gives 1 because of integer division.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final int width = metrics.widthPixels;
            final int height = metrics.heightPixels;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resId, options);

            final int imageWidth = options.outWidth;
            final int imageHeight = options.outHeight;

            int subWidth = (int) ((double) width * 0.80);

            options.inSampleSize = imageWidth / subWidth;

            options.inJustDecodeBounds = false;
            // Called with retry false, so the sample size stays unchanged and there is one
            // attempt.
            bitmap = decodeBitmapSafely(context, resId, options, false);

            if (bitmap == null) {
                return null;
            }

        } catch (OutOfMemoryError exp) {
            exp.printStackTrace();
            return null;
        }

        return bitmap;
    }

    private Bitmap decodeBitmapSafely(Context context, int resId, BitmapFactory.Options options, boolean retry) {
        try {
            // With retry set, the sample size doubles before decoding; for example, 2 becomes 4.
            int times = retry ? 2 : 1;
            options.inSampleSize *= times;
            // Decodes with this activity's resources, not with the context parameter.
            return BitmapFactory.decodeResource(getResources(), resId, options);
        } catch (Exception e) {
            e.printStackTrace();
            if (retry) {
                decodeBitmapSafely(context, resId, options, true);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Requests a garbage collection after running out of memory; the method then returns
            // null.
            System.gc();
            if (retry) {
                decodeBitmapSafely(context, resId, options, true);
            }
        }
        return null;
    }

    /**
     * Moves the action bar below the status bar and hides the navigation bar.
     */
    public void hideNavBar() {
        View view = findViewById(R.id.actionbar);
        // Requires the actionbar view to sit in a LinearLayout, or this cast throws.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        // Pushes the action bar down by the status bar height so it isn't drawn under it.
        params.topMargin = DeviceUtils.getStatusHeight(this);
        view.setLayoutParams(params);
        // Below KitKat, IMMERSIVE_STICKY is left out, because that flag arrived in API 19.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Provides a single welcome screen whose drawable depends on the device type.
     */
    private static class WelcomeImageSource implements WelcomeScreens {
        private ImageInfo[] images = new ImageInfo[1];

        public WelcomeImageSource() {
            int resId;
            // PAD_3x4 devices get the pad drawable, PHONE_1x2 devices the s8 drawable, and every
            // other type the phone drawable.
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    resId = R.drawable.fp_welcome1_pad;
                    break;
                case PHONE_1x2:
                    resId = R.drawable.fp_welcome1_s8;
                    break;
                default:
                    resId = R.drawable.fp_welcome1_phone;
                    break;
            }
            images[0] = new ImageInfo(resId, ScreenAction.BEGIN_PRODUCTINFO, null);
        }

        @Override
        public int getScreenCount() {
            return images.length;
        }

        @Override
        public ImageInfo[] getImageList(boolean showLogo) {
            // Ignores showLogo and returns the internal array itself on each call.
            return images;
        }

        @Override
        public ScreenType getType() {
            return ScreenType.A;
        }
    }
}
