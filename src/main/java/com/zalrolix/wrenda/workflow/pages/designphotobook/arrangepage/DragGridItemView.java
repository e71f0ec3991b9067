/*
 * Models one cell of a drag-and-drop page grid as a frame layout that splits its bounds into left,
 * center and right drop zones. updateHitRect builds the zones from the view's current layout
 * position and the parity of the index it is given. checkHitArea then maps a touch point to a
 * HitArea, so updateHitRect must run after layout and before any hit test. The other fields are
 * per-cell flags that callers set and read back: index, photo presence, slot count, text-only and
 * merging. A layout listener logs the view's size once, on first layout.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.AppLogger;

public class DragGridItemView extends FrameLayout {
    private static final String logTag = DragGridItemView.class.getSimpleName();
    private boolean initDone;
    private boolean disallowInterrupt;
    /**
     * The zones are in parent coordinates because they are built from
     * getLeft/getTop/getRight/getBottom. Until updateHitRect runs they are empty RectF objects,
     * which makes checkHitArea return HIT_NONE.
     */
    private RectF cellRect, leftRect, centerRect, rightRect;
    /**
     * The result of a hit test; HIT_NONE covers both a miss and zones that have not been computed
     * yet.
     */
    public static enum HitArea {
        HIT_NONE,
        HIT_LEFT,
        HIT_CENTER,
        HIT_RIGHT
    }
    /**
     * Stays -1 until setIndex assigns a grid position.
     */
    private int index;
    private boolean hasPhotoAdded;
    private int photoSlotCount;
    private boolean textOnly;
    private boolean merging;
    private boolean forceUpdate;

    public DragGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDone = false;
        disallowInterrupt = false;
        forceUpdate = false;
        cellRect = new RectF();
        leftRect = new RectF();
        centerRect = new RectF();
        rightRect = new RectF();
        index = -1;
        hasPhotoAdded = false;
        merging = false;
        photoSlotCount = 0;
        textOnly = false;
        initLayoutListener();
    }

    public DragGridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDone = false;
        disallowInterrupt = false;
        forceUpdate = false;
        cellRect = new RectF();
        leftRect = new RectF();
        centerRect = new RectF();
        rightRect = new RectF();
        index = -1;
        hasPhotoAdded = false;
        merging = false;
        photoSlotCount = 0;
        textOnly = false;
        initLayoutListener();
    }

    private void initLayoutListener() {
        // The listener removes itself in its first callback, so it fires once; before Jelly Bean
        // only the older removeGlobalOnLayoutListener name exists.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                AppLogger.debug(logTag, "init--->index: " + index + ", w = " + getWidth() + ", h = " + getHeight());
            }
        });
    }

    /**
     * The parity comes from the argument, not the stored index field, which appears only in the
     * log line.
     */
    public void updateHitRect(int index) {
        // Even positions get the margin on the left, odd ones on the right
        boolean even = (index % 2 == 0);
        float u = even ? ArrangePageAdapter.EDGE_MARGIN_PX : 0;
        float v = even ? 0 : ArrangePageAdapter.EDGE_MARGIN_PX;

        // Left quarter, center half and right quarter of the cell are separate hit zones
        cellRect = new RectF(getLeft() + u, getTop(), getRight() - v, getBottom());
        // For a cell inset to span x 100 to 500 (width 400), the left zone covers 100–200, center
        // 200–400 and right 400–500. RectF.contains includes the left edge and excludes the right,
        // so x = 200 falls only in center.
        leftRect = new RectF(cellRect.left, cellRect.top, cellRect.left + cellRect.width() * 0.25f, cellRect.bottom);
        centerRect = new RectF(cellRect.left + cellRect.width() * 0.25f, cellRect.top, cellRect.left + cellRect.width() * 0.75f, cellRect.bottom);
        rightRect = new RectF(cellRect.left + cellRect.width() * 0.75f, cellRect.top, cellRect.left + cellRect.width(), cellRect.bottom);

        cellRect = new RectF(getLeft() + u, getTop(), getRight() - v, getBottom());
        leftRect = new RectF(cellRect.left, cellRect.top, cellRect.left + cellRect.width() * 0.25f, cellRect.bottom);
        centerRect = new RectF(cellRect.left + cellRect.width() * 0.25f, cellRect.top, cellRect.left + cellRect.width() * 0.75f, cellRect.bottom);
        rightRect = new RectF(cellRect.left + cellRect.width() * 0.75f, cellRect.top, cellRect.left + cellRect.width(), cellRect.bottom);

        // The margin strip is folded back into the outer zone: an even cell's left zone starts at
        // the view's own left edge, and an odd cell's right zone ends at its own right edge, so a
        // drop in the margin counts as left or right rather than a miss.
        if (even) leftRect.left = getLeft();
        else      rightRect.right = getRight();

        AppLogger.debug(logTag, "updateHitRect--->index: " + this.index + ", m_rt_left = " + leftRect);
    }

    public HitArea checkHitArea(int x, int y) {
        HitArea ret = HitArea.HIT_NONE;
        // An empty zone means updateHitRect has not run yet or the cell has no width or height, so
        // the answer stays HIT_NONE.
        if (leftRect.isEmpty() || centerRect.isEmpty() || rightRect.isEmpty()) {
            AppLogger.error(logTag, "checkHitArea--->rect is null!");
        } else {
            // Zones are tested center, left, right; a point outside all three, such as one above
            // or below the cell, keeps HIT_NONE.
            if (centerRect.contains(x, y)) {
                ret = HitArea.HIT_CENTER;
            } else if (leftRect.contains(x, y)) {
                ret = HitArea.HIT_LEFT;
            } else if (rightRect.contains(x, y)) {
                ret = HitArea.HIT_RIGHT;
            }

            AppLogger.error("DragGridViewNew", "onSwapItem_Merge--->ret = " + ret);
        }
        return ret;
    }

    public void setDisallowInterrupt(boolean disallowInterrupt) {
        this.disallowInterrupt = disallowInterrupt;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        AppLogger.debug(logTag, "setIndex--->index: " + index + ", w = " + getWidth() + ", h = " + getHeight());
        this.index = index;
    }

    public boolean hasPhotoAdded() {
        return hasPhotoAdded;
    }

    public void setHasPhotoAdded(boolean hasPhotoAdded) {
        this.hasPhotoAdded = hasPhotoAdded;
    }

    public int getPhotoSlotCount() {
        return photoSlotCount;
    }

    public void setPhotoSlotCount(int photoSlotCount) {
        this.photoSlotCount = photoSlotCount;
    }

    public boolean isMerging() {
        return merging;
    }

    public void setMerging(boolean merging) {
        this.merging = merging;
    }

    public boolean isTextOnly() {
        return textOnly;
    }

    public void setIsTextOnly(boolean textOnly) {
        this.textOnly = textOnly;
    }
}
