package com.alnoro.wrenda.commonlibrary.view;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Runs the small view animations of the designer: slides, scales, and a move-and-resize of a view
 * to a new frame.
 */
public class ViewAnimationUtil {
    private static ViewAnimationUtil instance;

    public static ViewAnimationUtil getInstance() {
        if (instance == null) {
            instance = new ViewAnimationUtil();
        }
        return instance;
    }

    /**
     * Slides the view; the from and to values are read with their types as in TranslateAnimation.
     */
    public static void doTranslateAnimation(View view, long duration, boolean fillAfter,
                                            int fromXType, float fromXValue, int toXType, float toXValue,
                                            int fromYType, float fromYValue, int toYType, float toYValue,
                                            Animation.AnimationListener listener) {
        TranslateAnimation animation = new TranslateAnimation(fromXType, fromXValue, toXType, toXValue,
                fromYType, fromYValue, toYType, toYValue);
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Scales the view about the pivot, read with its types as in ScaleAnimation.
     */
    public static void doScaleAnimation(View view, long duration, boolean fillAfter,
                                        float fromX, float toX, float fromY, float toY,
                                        int pivotXType, float pivotXValue, int pivotYType, float pivotYValue,
                                        Animation.AnimationListener listener) {
        ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType, pivotYValue);
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Moves the view by (offsetX, offsetY) pixels while scaling it from its top left corner, as it
     * goes to a new frame; the caller sets the new frame when the animation ends.
     */
    public void threadAnimation(View view, float offsetX, float offsetY, float scaleX, float scaleY,
                                Animation.AnimationListener listener) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(1f, scaleX, 1f, scaleY, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f));
        set.addAnimation(new TranslateAnimation(0f, offsetX, 0f, offsetY));
        set.setDuration(250);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setAnimationListener(listener);
        view.startAnimation(set);
    }
}
