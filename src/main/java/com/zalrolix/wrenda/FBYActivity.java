package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities. It keeps track of the activity in front (getContext) and of the
 * activities still alive (getLastPossibleActivity), reports the app going to the background and
 * coming back to PurpleRainApp, sets up the support toolbar (R.id.actionbar by default), and
 * refreshes the screen when the country or language changes.
 */
public abstract class FBYActivity extends AppCompatActivity {

    public interface ConfigurationChangeListener {
        void onConfigureChange(Configuration newConfig);
    }

    /**
     * The activity most recently created or resumed.
     */
    private static WeakReference<FBYActivity> currentActivity;

    /**
     * Activities created and not yet destroyed, oldest first.
     */
    private static final List<WeakReference<FBYActivity>> aliveActivities = new ArrayList<>();

    private Toolbar mToolbar;
    private ConfigurationChangeListener activityListener;
    private PromoOverlayController.PromoOverlayReceiver promoOverlayReceiver;

    private final BroadcastReceiver languageUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ForceRefreshUI();
        }
    };

    /**
     * The activity in front, or the last one created when none is resumed; null before the first
     * activity or once it is destroyed.
     */
    public static Context getContext() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    /**
     * The newest activity that is alive and not finishing, else the activity in front (which may
     * be finishing), else null.
     */
    public static Activity getLastPossibleActivity() {
        synchronized (aliveActivities) {
            for (int i = aliveActivities.size() - 1; i >= 0; i--) {
                FBYActivity activity = aliveActivities.get(i).get();
                if (activity != null && !activity.isFinishing()) {
                    return activity;
                }
            }
        }
        return (Activity) getContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CountryManager.sharedManager().initLanguage(this);
        currentActivity = new WeakReference<>(this);
        synchronized (aliveActivities) {
            aliveActivities.add(new WeakReference<>(this));
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(languageUpdateReceiver,
                new IntentFilter(CountryManager.languageUpdateAction));
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                onNavBarStateChanged((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        findToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        findToolbar();
    }

    private void findToolbar() {
        View view = findViewById(R.id.actionbar);
        if (view instanceof Toolbar) {
            setmToolbar(R.id.actionbar);
        }
    }

    /**
     * Makes the toolbar with this id the support action bar.
     */
    public void setmToolbar(int toolbarId) {
        mToolbar = (Toolbar) findViewById(toolbarId);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
    }

    public Toolbar getmToolbar() {
        return mToolbar;
    }

    /**
     * The toolbar's height once it is laid out, else the theme's action bar size.
     */
    public int getmToolbarHeight() {
        if (mToolbar != null && mToolbar.getHeight() > 0) {
            return mToolbar.getHeight();
        }
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int height = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return height;
    }

    /**
     * Shows the given drawable as the home-as-up indicator, or the default one when show is false.
     */
    public void setHomeAsUp(int drawableId, boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (show) {
                actionBar.setHomeAsUpIndicator(drawableId);
            } else {
                actionBar.setHomeAsUpIndicator(null);
            }
        }
    }

    /**
     * Puts back the default home-as-up indicator.
     */
    public void recoverHomeAsUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(null);
        }
    }

    public void setActivityListener(ConfigurationChangeListener listener) {
        this.activityListener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (activityListener != null) {
            activityListener.onConfigureChange(newConfig);
        }
    }

    /**
     * Shows the promo overlay when a fetch succeeds while this activity is registered; pair with
     * unregisterPromoOverlayReceiver.
     */
    public void registerPromoOverlayReceiver() {
        if (promoOverlayReceiver == null) {
            promoOverlayReceiver = new PromoOverlayController.PromoOverlayReceiver(this);
            PromoOverlayController.registerPromoOverlayReceiver(this, promoOverlayReceiver);
        }
    }

    public void unregisterPromoOverlayReceiver() {
        if (promoOverlayReceiver != null) {
            PromoOverlayController.unregisterPromoOverlayReceiver(this, promoOverlayReceiver);
            promoOverlayReceiver = null;
        }
    }

    /**
     * Called when the system navigation bar is shown or hidden.
     */
    protected void onNavBarStateChanged(boolean bShow) {
    }

    /**
     * Called after a country or language change: applies the language and rebuilds the menu.
     */
    public void ForceRefreshUI() {
        CountryManager.sharedManager().initLanguage(this);
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = new WeakReference<>(this);
        PurpleRainApp.activityResumed();
        PurpleRainApp.getLastInstance().stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PurpleRainApp.getLastInstance().startActivityTransitionTimer();
        PurpleRainApp.activityPaused();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        PurpleRainApp.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageUpdateReceiver);
        synchronized (aliveActivities) {
            for (int i = aliveActivities.size() - 1; i >= 0; i--) {
                FBYActivity activity = aliveActivities.get(i).get();
                if (activity == null || activity == this) {
                    aliveActivities.remove(i);
                }
            }
        }
        if (getContext() == this) {
            currentActivity = null;
        }
        release();
        activityListener = null;
        mToolbar = null;
    }

    /**
     * Drops the subclass's references when the activity is destroyed.
     */
    protected void release() {
    }
}
