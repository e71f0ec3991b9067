package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * A photo cell of the picker. A selected photo is drawn shrunk inside its cell, so the cell's
 * background shows as a border around it; the change can be animated.
 */
public class BorderImageView extends AppCompatImageView {

    public enum BORDER_IMAGE_STATUS {
        NONE_SELECTED,
        /**
         * Selected for the page or book being made.
         */
        PAGE_SELECTED,
        /**
         * Already used on another page.
         */
        OTHER_PAGE_SELECTED,
        /**
         * Keep whatever is shown.
         */
        NO_CHANGES
    }

    /**
     * A selected photo is inset by this share of the cell width on each side.
     */
    private static final float SELECTED_INSET_RATIO = 0.08f;
    private static final int ANIMATION_DURATION = 300;

    private BORDER_IMAGE_STATUS status = BORDER_IMAGE_STATUS.NONE_SELECTED;
    private boolean canSelect = false;

    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Drawn unselected, and not selectable until setCanSelected(true).
     */
    public void reset() {
        canSelect = false;
        status = BORDER_IMAGE_STATUS.NONE_SELECTED;
        setInset(0);
    }

    public boolean canSelected() {
        return canSelect;
    }

    public void setCanSelected(boolean value) {
        canSelect = value;
    }

    public BORDER_IMAGE_STATUS getSelectedStatus() {
        return status;
    }

    /**
     * While the view cannot be selected, every status is drawn as NONE_SELECTED. NO_CHANGES keeps
     * what is shown.
     */
    public void setSelection(BORDER_IMAGE_STATUS target, boolean animated, int width) {
        if (animated) {
            Animator animator = getBorderImageViewAnimator(target, width);
            if (animator != null) {
                animator.setDuration(ANIMATION_DURATION);
                animator.start();
            }
            return;
        }
        if (target == BORDER_IMAGE_STATUS.NO_CHANGES) {
            return;
        }
        status = canSelect ? target : BORDER_IMAGE_STATUS.NONE_SELECTED;
        setInset(insetOf(status, width));
    }

    /**
     * Sets the new status at once and returns an animator that moves the drawn border to it, or
     * null when nothing changes.
     */
    public Animator getBorderImageViewAnimator(BORDER_IMAGE_STATUS target, int width) {
        if (target == BORDER_IMAGE_STATUS.NO_CHANGES) {
            return null;
        }
        status = canSelect ? target : BORDER_IMAGE_STATUS.NONE_SELECTED;
        int from = getPaddingLeft();
        int to = insetOf(status, width);
        if (from == to) {
            return null;
        }
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setInset((Integer) animation.getAnimatedValue());
            }
        });
        return animator;
    }

    private static int insetOf(BORDER_IMAGE_STATUS status, int width) {
        return status == BORDER_IMAGE_STATUS.NONE_SELECTED ? 0 : Math.round(width * SELECTED_INSET_RATIO);
    }

    private void setInset(int inset) {
        setPadding(inset, inset, inset, inset);
    }
}
