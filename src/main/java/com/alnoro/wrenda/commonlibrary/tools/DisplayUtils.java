package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class DisplayUtils {

    public static int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * On a screen wider than it is high (a tablet or landscape) the content gets the width of the
     * screen's short side, so that it is not stretched across the whole screen.
     */
    public static void setContentWidth(View content, Activity activity) {
        if (content == null || activity == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.widthPixels <= metrics.heightPixels) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        layoutParams.width = metrics.heightPixels;
        content.setLayoutParams(layoutParams);
    }
}
