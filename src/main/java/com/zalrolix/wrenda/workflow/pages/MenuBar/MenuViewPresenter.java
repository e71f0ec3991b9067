/*
 * Shows and hides a menu view pinned to the bottom of an activity window, either at once or by
 * sliding it vertically with a TranslateAnimation. showMenuView places the menu one menu-height
 * below the bottom edge through a negative bottom margin and targets a zero margin; dissMiss
 * reverses that movement. presentMenuView attaches the view the first time and records it in a
 * weak reference, which isMenuViewPresented and dissMiss test and hideMenuView clears. The static
 * animationListener and the listener passed in each get a will-animate callback as soon as the
 * move is set up, and a did-animate callback when an animated move ends. The offset they receive
 * is the negative menu height when showing and the positive height when hiding.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;

import java.lang.ref.WeakReference;

public class MenuViewPresenter {

    /**
     * The offset is the vertical distance of the move, and the duration is 0 for moves that are
     * not animated. Only animated moves report menuViewDidAnimate.
     */
    public interface MenuViewAnimationListener {
        void menuViewWillAnimate(WDMenuViewBase menuView, int targetYOffsetFromBottom, int duration);
        void menuViewDidAnimate(WDMenuViewBase menuView, int targetYOffsetFromBottom, int duration);
    }

    public interface MenuViewBackgroundListener {

    }

    /**
     * Non-null means a menu is shown or still sliding out. The reference is weak, so the presenter
     * does not keep the view alive on its own.
     */
    private WeakReference<WDMenuViewBase> menuViewRef = null;
    /**
     * Milliseconds, used for both showing and hiding.
     */
    private int animationDuration = 300;
    private View overlayView = null;
    
    /**
     * Static, so it is shared by every presenter instance and notified alongside each call's own
     * listener.
     */
    private static MenuViewAnimationListener animationListener;
    private static MenuViewBackgroundListener backgroundListener;

    public static void setMenuViewBackgroundListenerLintener(MenuViewBackgroundListener listener) {
        backgroundListener = listener;
    }

    /**
     * The Rects are used as margins, not coordinates: left, top, right and bottom map onto the
     * matching layout margins. The height is fixed to the menu's total height.
     */
    private void presentMenuView(final Activity parentActivity, final WDMenuViewBase menuView, boolean animated, final Rect startingFrame,
            final Rect targetFrame, final MenuViewAnimationListener listener) {
        final int menuHeight = menuView.getMenuTotalHeightInPixels();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, menuHeight);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The screen width is captured so the slide can pin an explicit width while it runs.
        final int screenWidth = displayMetrics.widthPixels;

        if (animated) {
            params.topMargin = startingFrame.top;
            params.leftMargin = startingFrame.left;
            params.rightMargin = startingFrame.right;
            params.bottomMargin = startingFrame.bottom;
        } else {
            params.topMargin = targetFrame.top;
            params.leftMargin = targetFrame.left;
            params.rightMargin = targetFrame.right;
            params.bottomMargin = targetFrame.bottom;
        }
        // Bottom gravity makes bottomMargin measure from the window's bottom edge, so a negative
        // value pushes the menu below the screen.
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        // The view is added only once; on later calls it already has a parent and just gets new
        // layout params.
        if (menuView.getParent() == null) {
            // Inside the design photo book activity the menu goes into its container view when one
            // exists; otherwise it is added to the activity's content.
            if (parentActivity instanceof WDDesignPhotoBookActivity && parentActivity.findViewById(R.id.container) != null) {
                ViewGroup viewGroup = ((ViewGroup)parentActivity.findViewById(R.id.container));
                viewGroup.addView(menuView, params);
            } else {
                parentActivity.addContentView(menuView, params);
            }
        } else {
            menuView.setLayoutParams(params);
        }
        // Needed because hiding leaves the view GONE.
        menuView.setVisibility(View.VISIBLE);

        int duration = 0;
        if (!animated) {
            menuViewRef = new WeakReference<WDMenuViewBase>(menuView);
        } else {
            duration = animationDuration;
            // With a menu height of 200, startingFrame.bottom is -200 and the target is 0. The y
            // delta is -200, so the view moves up 200 pixels; the x delta is 0.
            TranslateAnimation animation = new TranslateAnimation(0.0f, targetFrame.left - startingFrame.left,
                    0.0f, startingFrame.bottom - targetFrame.bottom);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(animationDuration);
            // fillAfter holds the translated position until onAnimationEnd moves the real margins.
            animation.setFillAfter(true);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuView.getLayoutParams();
                    // Re-applies the starting margins, then shifts left and bottom by one pixel
                    // toward the target; a bottom of -200 moving to 0 becomes -199. Width is
                    // pinned to the screen width.
                    params.topMargin = startingFrame.top;
                    params.leftMargin = startingFrame.left;
                    params.rightMargin = startingFrame.right;
                    params.bottomMargin = startingFrame.bottom;
                    if (targetFrame.left < startingFrame.left) {
                        params.leftMargin = params.leftMargin - 1;
                    } else if (targetFrame.left > startingFrame.left) {
                        params.leftMargin = params.leftMargin + 1;
                    }
                    if (targetFrame.bottom < startingFrame.bottom) {
                        params.bottomMargin = params.bottomMargin - 1;
                    } else if (targetFrame.bottom > startingFrame.bottom) {
                        params.bottomMargin = params.bottomMargin + 1;
                    }
                    params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    params.width = screenWidth;
                    menuView.setLayoutParams(params);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the kept translation before applying the target margins stops the
                    // offset from being applied twice.
                    menuView.clearAnimation();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuView.getLayoutParams();
                    params.topMargin = targetFrame.top;
                    params.leftMargin = targetFrame.left;
                    params.rightMargin = targetFrame.right;
                    params.bottomMargin = targetFrame.bottom;
                    // Width goes back to MATCH_PARENT after being pinned to the screen width
                    // during the slide.
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    menuView.setLayoutParams(params);
                    if (animationListener != null) {
                        animationListener.menuViewDidAnimate(menuView, menuHeight * -1, animationDuration);
                    }
                    if (listener != null) {
                        listener.menuViewDidAnimate(menuView, menuHeight * -1, animationDuration);
                    }
                }
            });
            menuView.startAnimation(animation);
            // Recorded once the animation starts, so isMenuViewPresented is true before the slide
            // finishes.
            menuViewRef = new WeakReference<WDMenuViewBase>(menuView);
        }
        // Runs synchronously at the end of this call, after any animation has been started, with a
        // duration of 0 when not animated.
        if (animationListener != null) {
            animationListener.menuViewWillAnimate(menuView, menuHeight * -1, duration);
        }
        if (listener != null) {
            listener.menuViewWillAnimate(menuView, menuHeight * -1, duration);
        }
    }

    private void hideMenuView(boolean animated, final Rect targetFrame, final MenuViewAnimationListener listener) {
        // Does nothing when no menu is presented.
        if (menuViewRef == null) { return; }
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        final WDMenuViewBase menuView = menuViewRef.get();
        final int menuHeight = menuView.getMenuTotalHeightInPixels();
        // No activity is available here, so the screen width comes from the view's own context.
        Display display = ((WindowManager) menuView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        final int screenWidth = displayMetrics.widthPixels;

        int duration = 0;
        // Without animation the menu jumps to the target margins and is hidden, and the reference
        // is cleared at once.
        if (!animated) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuView.getLayoutParams();
            params.leftMargin = targetFrame.left;
            params.topMargin = targetFrame.top;
            params.rightMargin = targetFrame.right;
            params.bottomMargin = targetFrame.bottom;
            params.width = screenWidth;
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            menuView.setLayoutParams(params);
            menuView.setVisibility(View.GONE);
            menuViewRef = null;
        } else {
            duration = animationDuration;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuView.getLayoutParams();
            // Deltas are measured from the current margins. Hiding from bottom 0 to -200 gives a y
            // delta of 200, so the view slides down.
            TranslateAnimation animation = new TranslateAnimation(0.0f, targetFrame.left - params.leftMargin,
                    0.0f, params.bottomMargin - targetFrame.bottom);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(animationDuration);
            animation.setFillAfter(true);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuView.getLayoutParams();
                    // Zeroes every margin, the resting position showMenuView leaves behind, so the
                    // translation starts from where the delta assumes.
                    params.topMargin = 0;
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    params.bottomMargin = 0;
                    params.width = screenWidth;
                    params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    menuView.setLayoutParams(params);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuView.clearAnimation();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuView.getLayoutParams();
                    params.leftMargin = targetFrame.left;
                    params.topMargin = targetFrame.top;
                    params.rightMargin = targetFrame.right;
                    params.bottomMargin = targetFrame.bottom;
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    menuView.setLayoutParams(params);
                    menuView.setVisibility(View.GONE);
                    // With animation, the reference is cleared only here, so isMenuViewPresented
                    // stays true while the menu slides out.
                    menuViewRef = null;
                    if (animationListener != null) {
                        // Hiding reports the positive menu height, the opposite sign of showing.
                        animationListener.menuViewDidAnimate(menuView, menuHeight, animationDuration);
                    }
                    if (listener != null) {
                        listener.menuViewDidAnimate(menuView, menuHeight, animationDuration);
                    }
                }
            });
            menuView.startAnimation(animation);
        }
        if (animationListener != null) {
            animationListener.menuViewWillAnimate(menuView, menuHeight, duration);
        }
        if (listener != null) {
            listener.menuViewWillAnimate(menuView, menuHeight, duration);
        }
    }

    public void showMenuView(Activity parentActivity, WDMenuViewBase menuView, boolean animated, final MenuViewAnimationListener listener) {
        int menuHeight = menuView.getMenuTotalHeightInPixels();
        // For a menu 200 pixels tall this gives a starting bottom margin of -200 (off screen) and
        // a target of 0.
        Rect startingFrame = new Rect(0, 0, 0, menuHeight * -1);
        Rect targetFrame = new Rect(0, 0, 0, 0);
        presentMenuView(parentActivity, menuView, animated, startingFrame, targetFrame, listener);
    }

    public void dissMiss(boolean animated, final MenuViewAnimationListener listener) {
        if (menuViewRef == null) { return; }
        WDMenuViewBase menuView = menuViewRef.get();
        int menuheight = menuView.getMenuTotalHeightInPixels();
        // The target bottom margin of minus the menu height puts the menu fully below the window's
        // bottom edge.
        Rect targetFrame = new Rect(0, 0, 0, menuheight * -1);
        hideMenuView(animated, targetFrame, listener);
    }

    public boolean isMenuViewPresented() {
        // True from presentation until a hide has finished.
        return menuViewRef != null;
    }
}
