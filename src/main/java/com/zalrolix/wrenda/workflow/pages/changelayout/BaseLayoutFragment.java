/*
 * Base fragment for layout-change pages. It holds the host activity from onAttach until onDetach,
 * and in onCreate caches the host as a WDDesignPhotoBookActivity when it is one, along with its
 * support action bar and the default display's metrics. onResume rebuilds the host's options menu
 * each time. The host must be an AppCompatActivity for the action bar cast to succeed.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;

public class BaseLayoutFragment extends BaseFragment {
    private static final String TAG = "BaseLayoutFragment";
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so onCreate can already
     * reach the window service through it. Null after onDetach, so refreshOptionMenu and
     * isLandscape work only while attached.
     */
    protected Activity activity;
    protected WDDesignPhotoBookActivity photoBookActivity;
    protected ActionBar actionBar;
    protected boolean landscapeFlag = false;
    protected DisplayMetrics displayMetrics;


    public BaseLayoutFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null under any other host activity, so subclasses must check it before use.
        if(getActivity() instanceof WDDesignPhotoBookActivity){
            photoBookActivity = (WDDesignPhotoBookActivity)getActivity();
        }
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
    }

    @Override
    protected void release() {

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOptionMenu();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * Below API 11 the host must be a FragmentActivity for the support call; from 11 on, the
     * framework method is used.
     */
    protected void refreshOptionMenu() {
        if (Build.VERSION.SDK_INT < 11) {
            ((FragmentActivity) activity).supportInvalidateOptionsMenu();
        } else {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Compares the display's current size, not the metrics cached in onCreate, which are only
     * logged. For example, 1920 by 1080 gives true and a square display gives false. It also needs
     * onCreate to have run, because the log line reads displayMetrics.
     */
    public boolean isLandscape() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int mDisplayWidth = display.getWidth();
        int mDisplayHeight = display.getHeight();
        AppLogger.d(TAG, "isLandscape--->metrics = " + "(" + displayMetrics.widthPixels + ", "
                + displayMetrics.heightPixels + ")");
        AppLogger.d(TAG, "isLandscape--->metrics = " + "(" + mDisplayWidth + ", "
                + mDisplayHeight + ")");
        return mDisplayWidth > mDisplayHeight ? true : false;
    }


}
