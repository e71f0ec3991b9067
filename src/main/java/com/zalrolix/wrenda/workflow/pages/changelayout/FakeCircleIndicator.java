/*
 * Draws one dot per page along a row or column, with a filled dot over the current item; the page
 * count and item are set through setmPageCount and setCurrentItem. The constructor reads colours,
 * stroke width, radius, orientation, centring and snap from styled attributes, with resource
 * defaults, and the setters change these and redraw. onMeasure sizes the view to fit the dots
 * along the chosen axis, and onDraw spaces them three radii apart. The current item is saved and
 * restored across view recreation.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.DebugLog;

/**
 * 小圆点页面指示器
 */
public class FakeCircleIndicator extends View {
    /**
     * Item the filled dot uses when snap is on. It is set when state is restored and by setCurrentItem.
     */
    private int savedItem;
    /**
     * Number of dots; 0 makes onDraw draw nothing.
     */
    private int pageCount;
    private final Paint pagePaint;
    private final Paint strokePaint;
    private final Paint fillPaint;
    /**
     * 0 lays the dots along the width and 1 along the height; setOrientation accepts no other
     * value.
     */
    private int orientation;
    private float radius;
    private boolean centered;
    /**
     * When true, the filled dot sits on savedItem and ignores positionOffset.
     */
    private boolean snap;
    private int currentItem;
    /**
     * Fraction of the dot spacing added to the filled dot when snap is off; for example, 0.5 moves
     * it halfway to the next dot.
     */
    private float positionOffset;
    private int touchSlop;
    private float activePointerX;
    private int activePointerId;

    public int getmPageCount() {
        return pageCount;
    }

    /**
     * Measured size depends on the count, so layout is requested as well as a redraw.
     */
    public void setmPageCount(int mPageCount) {
        this.pageCount = mPageCount;
        requestLayout();
        invalidate();
    }

    public FakeCircleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public FakeCircleIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pagePaint = new Paint(1);
        strokePaint = new Paint(1);
        fillPaint = new Paint(1);
        activePointerX = -1.0F;
        activePointerId = -1;
        // In the layout editor nothing below runs, so radius, orientation and paint colours keep
        // their defaults.
        if (!this.isInEditMode()) {
            Resources res = this.getResources();
            int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
            int defaultFillColor = res.getColor(R.color.text_light_gray);
            int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
            int defaultStrokeColor = res.getColor(R.color.clrGray);
            float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
            float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
            boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
            boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);
            // The numeric indexes select entries of the CirclePageIndicator styleable, and each
            // one falls back to the resource default read above when its attribute is absent.
            TypedArray a = context.obtainStyledAttributes(attrs, DebugLog.CirclePageIndicatorStyleable.CirclePageIndicator, defStyle, 0);
            this.centered = a.getBoolean(2, defaultCentered);
            this.orientation = a.getInt(0, defaultOrientation);
            this.pagePaint.setStyle(Paint.Style.FILL);
            this.pagePaint.setColor(a.getColor(4, defaultPageColor));
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setColor(a.getColor(7, defaultStrokeColor));
            this.strokePaint.setStrokeWidth(a.getDimension(8, defaultStrokeWidth));
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setColor(a.getColor(3, defaultFillColor));
            this.radius = a.getDimension(5, defaultRadius);
            this.snap = a.getBoolean(6, defaultSnap);
            Drawable background = a.getDrawable(1);
            if (background != null) {
                this.setBackgroundDrawable(background);
            }

            // The TypedArray must be recycled once read and not touched afterwards.
            a.recycle();
            ViewConfiguration configuration = ViewConfiguration.get(context);
            this.touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        }
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        this.invalidate();
    }

    public void setPageColor(int pageColor) {
        this.pagePaint.setColor(pageColor);
        this.invalidate();
    }

    public int getPageColor() {
        return this.pagePaint.getColor();
    }

    public void setFillColor(int fillColor) {
        this.fillPaint.setColor(fillColor);
        this.invalidate();
    }

    public int getFillColor() {
        return this.fillPaint.getColor();
    }

    public void setOrientation(int orientation) {
        // Any value other than 0 or 1 throws. A valid change requests layout because onMeasure
        // swaps its width and height rules by orientation.
        switch (orientation) {
            case 0:
            case 1:
                this.orientation = orientation;
                this.requestLayout();
                return;
            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokePaint.setColor(strokeColor);
        this.invalidate();
    }

    public int getStrokeColor() {
        return this.strokePaint.getColor();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokePaint.setStrokeWidth(strokeWidth);
        this.invalidate();
    }

    public float getStrokeWidth() {
        return this.strokePaint.getStrokeWidth();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        this.invalidate();
    }

    public float getRadius() {
        return this.radius;
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0) {
            return;
        }
        // An item past the end is clamped to the last page. setCurrentItem invalidates, so this
        // pass draws nothing and the next pass draws the clamped state.
        if (currentItem >= pageCount) {
            setCurrentItem(pageCount - 1);
        } else {
            int longSize;
            int longPaddingBefore;
            int longPaddingAfter;
            int shortPaddingBefore;
            if (this.orientation == 0) {
                longSize = this.getWidth();
                longPaddingBefore = this.getPaddingLeft();
                longPaddingAfter = this.getPaddingRight();
                shortPaddingBefore = this.getPaddingTop();
            } else {
                longSize = this.getHeight();
                longPaddingBefore = this.getPaddingTop();
                longPaddingAfter = this.getPaddingBottom();
                shortPaddingBefore = this.getPaddingLeft();
            }

            // Centres are three radii apart: one diameter plus a gap of one radius.
            float threeRadius = this.radius * 3.0F;
            float shortOffset = shortPaddingBefore + this.radius;
            float longOffset = longPaddingBefore + this.radius;
            // Example: width 200 with no padding, radius 4 and 5 pages gives threeRadius 12 and
            // longOffset 4 + 100 - 30 = 74, so the centres fall at 74, 86, 98, 110 and 122.
            if (this.centered) {
                longOffset += (float) (longSize - longPaddingBefore - longPaddingAfter) / 2.0F - (float) pageCount * threeRadius / 2.0F;
            }

            float radius = this.radius;
            // With a stroke, the page fill shrinks by half the stroke width so it sits inside the
            // ring drawn at full radius. With a width of 0 the two radii stay equal and no ring is
            // drawn.
            if (this.strokePaint.getStrokeWidth() > 0.0F) {
                radius -= this.strokePaint.getStrokeWidth() / 2.0F;
            }

            for (int iLoop = 0; iLoop < pageCount; ++iLoop) {
                float drawLong = longOffset + (float) iLoop * threeRadius;
                float cX;
                float cY;
                if (this.orientation == 0) {
                    cX = drawLong;
                    cY = shortOffset;
                } else {
                    cX = shortOffset;
                    cY = drawLong;
                }

                // A fully transparent page colour skips the fill draw.
                if (this.pagePaint.getAlpha() > 0) {
                    canvas.drawCircle(cX, cY, radius, this.pagePaint);
                }

                if (radius != this.radius) {
                    canvas.drawCircle(cX, cY, this.radius, this.strokePaint);
                }
            }

            // The filled dot is placed relative to the first centre; for example, item 2 with
            // radius 4 lies 24 px past it.
            float cx = this.snap ? (float) this.savedItem * threeRadius : (float) this.currentItem * threeRadius;
            if (!this.snap) {
                cx += this.positionOffset * threeRadius;
            }

            float fshortOffset;
            float flongOffset;
            // fshortOffset is passed as the x coordinate and flongOffset as y, so in horizontal
            // mode the dot moves along x.
            if (this.orientation == 0) {
                fshortOffset = longOffset + cx;
                flongOffset = shortOffset;
            } else {
                fshortOffset = shortOffset;
                flongOffset = longOffset + cx;
            }

            // Drawn last at full radius, so it covers the page dot and ring at that spot.
            canvas.drawCircle(fshortOffset, flongOffset, this.radius, this.fillPaint);

        }
    }

    /**
     * Sets both fields, so drawing with and without snap agrees on the item.
     */
    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        this.savedItem = currentItem;
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In vertical orientation the rules swap: the dot-count rule sizes the height and the
        // single-dot rule sizes the width.
        if (this.orientation == 0) {
            this.setMeasuredDimension(this.measureWidth(widthMeasureSpec), this.measureHeight(heightMeasureSpec));
        } else {
            this.setMeasuredDimension(this.measureHeight(widthMeasureSpec), this.measureWidth(heightMeasureSpec));
        }

    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // 1073741824 is MeasureSpec.EXACTLY, so a fixed size from the parent is used as is.
        if (specMode == 1073741824) {
            result = specSize;
        } else {
            int count = this.pageCount;
            // The desired span is padding plus n diameters plus n-1 gaps plus 1. For example, 5
            // pages of radius 4 with no padding give 40 + 16 + 1 = 57, one more than the 56 px
            // from the first dot's edge to the last in onDraw.
            float desired = (float) (this.orientation == 0 ? this.getPaddingLeft() + this.getPaddingRight() : this.getPaddingTop() + this.getPaddingBottom()) + (float) (count * 2) * this.radius + (float) (count - 1) * this.radius + 1.0F;
            // -2147483648 is MeasureSpec.AT_MOST, which caps the desired size at the parent's
            // limit; otherwise the desired size is used, truncated to int.
            if (specMode == -2147483648) {
                result = (int) Math.min(desired, (float) specSize);
            } else {
                result = (int) desired;
            }
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == 1073741824) {
            result = specSize;
        } else {
            // One diameter plus the cross-axis padding plus 1; for example, radius 4 with no
            // padding gives 9.
            float desired = this.radius * 2.0F + (float) (this.orientation == 0 ? this.getPaddingTop() + this.getPaddingBottom() : this.getPaddingLeft() + this.getPaddingRight()) + 1.0F;
            if (specMode == -2147483648) {
                result = (int) Math.min(desired, (float) specSize);
            } else {
                result = (int) desired;
            }
        }

        return result;
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the state built by onSaveInstanceState, since any other Parcelable fails the
        // cast. The superclass part is handed back before the item is read.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.currentItem = savedState.currentItem;
        this.savedItem = savedState.currentItem;
        this.requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        FakeCircleIndicator.SavedState savedState = new FakeCircleIndicator.SavedState(superState);
        // Only currentItem is kept; page count, colours and positionOffset come back from
        // attributes or callers.
        savedState.currentItem = this.currentItem;
        return savedState;
    }

    static class SavedState extends BaseSavedState {
        int currentItem;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the order writeToParcel writes: the superclass state first, then the item.
         */
        private SavedState(Parcel in) {
            super(in);
            this.currentItem = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.currentItem);
        }

        /**
         * The framework rebuilds the state from a Parcel through this creator, so it must stay
         * public, static and named CREATOR.
         */
        public static final Parcelable.Creator<FakeCircleIndicator.SavedState> CREATOR = new Parcelable.Creator<FakeCircleIndicator.SavedState>() {
            @Override
            public FakeCircleIndicator.SavedState createFromParcel(Parcel in) {
                return new FakeCircleIndicator.SavedState(in);
            }

            @Override
            public FakeCircleIndicator.SavedState[] newArray(int size) {
                return new FakeCircleIndicator.SavedState[size];
            }
        };
    }
}
