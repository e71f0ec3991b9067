/*
 * A two-step delete control. The first tap on the close icon shows the remove icon with a scale-in
 * layout transition, then hides the close icon after 400 ms and sets mode to 1. A tap on the
 * remove icon resets the control to mode 0 with a scale-out transition and tells the
 * RemoveListener. The animating flag, set by the transition listeners, makes animator and reset
 * ignore calls while a transition runs. obj lets callers attach any object, such as the item the
 * button deletes.
 */
package com.zalrolix.wrenda.tools;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrolix.fpin.R;

public class NCClearButton extends FrameLayout {
    private static final String TAG = "NCClearButton";

    private ImageView closeButton;
    private ImageView removeButton;
    private LayoutTransition showTransition;
    private LayoutTransition hideTransition;
    /**
     * 0 means the close icon is shown and 1 means the remove icon is shown. mode becomes 1 only
     * after animator's delayed step runs.
     */
    private int mode = 0;
    private RemoveListener listener;
    private FrameLayout container;
    private boolean animating = false;
    private Object obj;

    public interface RemoveListener {
        void onRemove(NCClearButton ncClearButton);
    }

    public NCClearButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NCClearButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    public void setNCClearButtonListener(RemoveListener listener) {

        this.listener = listener;
    }

    /**
     * Safe to call again: the container and the transitions are created only once, but the click
     * listeners and the starting visibility (close shown, remove hidden) are reset on each call.
     */
    public void init() {

        if (container == null) {
            container = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_ncclearbutton, null);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(container, layoutParams);
        }
        closeButton = (ImageView) container.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animator();
            }
        });

        removeButton = (ImageView) container.findViewById(R.id.btn_remove);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If reset returns early because mode is 0 or a transition is running, the
                // listener is still notified.
                reset();
                if (listener != null) {
                    listener.onRemove(NCClearButton.this);
                }
            }
        });

        removeButton.setVisibility(INVISIBLE);
        closeButton.setVisibility(VISIBLE);

        if (showTransition == null) {
            showTransition = new LayoutTransition();
            showTransition.setDuration(200L);
            // Used when a child becomes visible. Its X scale goes from 0 to 1 over 200 ms.
            showTransition.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f));
            showTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                    Log.d(TAG, "startTransition");
                    animating = true;
                }

                @Override
                public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                    Log.d(TAG, "endTransition");
                    animating = false;
                }
            });

        }

        if (hideTransition == null) {
            hideTransition = new LayoutTransition();
            hideTransition.setDuration(200);
            hideTransition.setAnimator(LayoutTransition.DISAPPEARING, ObjectAnimator.ofFloat(this, "scaleX", 1f, 0f));
            hideTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                    Log.d(TAG, "startTransition");
                    animating = true;
                }

                @Override
                public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                    Log.d(TAG, "endTransition");
                    animating = false;
                }
            });

        }
    }

    // set the pivots used by the scale animations
    private void updatePivots() {

        // Before layout the widths are 0, so both pivots end up at 0.
        ImageView button = closeButton;
        button.setPivotX(button.getWidth() / 2);
        button.setPivotY(button.getHeight() / 2);
        button = removeButton;
        // The remove icon scales from a point half the close icon's width in from its right edge.
        // With widths 120 and 40, pivot X is 100.
        button.setPivotX(button.getWidth() - closeButton.getWidth() / 2);
        button.setPivotY(button.getHeight() / 2);
    }

    public void animator() {
        if (mode == 1) return;
        if (animating) return;

        container.setLayoutTransition(showTransition);

        updatePivots();
        removeButton.setVisibility(VISIBLE);

        // The delay (400 ms) is longer than the 200 ms transition, so the close icon is hidden
        // only after the remove icon has finished appearing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeButton.setVisibility(INVISIBLE);
                mode = 1;
            }
        }, 400);
    }


    public boolean isM_doingAnimation() {
        return animating;
    }


    /**
     * Switches the hide transition in first, so that the remove icon disappearing animates as a
     * scale-out.
     */
    public void reset() {
        if (mode == 0) return;
        if (animating) return;

        container.setLayoutTransition(hideTransition);
        updatePivots();

        closeButton.setVisibility(VISIBLE);
        removeButton.setVisibility(INVISIBLE);
        mode = 0;
    }

    public int getMode() {
        return mode;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    /**
     * Sets both icons' clickable state instead of calling the superclass, so the frame's own
     * clickable flag is not changed.
     */
    @Override
    public void setClickable(boolean value) {
        closeButton.setClickable(value);
        removeButton.setClickable(value);
    }

}
