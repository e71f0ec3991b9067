package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes toasts like Toast.makeText, but one at a time: a new toast cancels the one made before, so
 * quick repeats do not queue up on the screen.
 */
public class ToastHelper {
    private static Toast lastToast;

    public static synchronized Toast makeText(Context context, CharSequence text, int duration) {
        cancelLast();
        lastToast = Toast.makeText(context, text, duration);
        return lastToast;
    }

    public static synchronized Toast makeText(Context context, int resId, int duration) {
        cancelLast();
        lastToast = Toast.makeText(context, resId, duration);
        return lastToast;
    }

    private static void cancelLast() {
        if (lastToast != null) {
            lastToast.cancel();
            lastToast = null;
        }
    }
}
