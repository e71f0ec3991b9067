/*
 * Draws a layout thumbnail image with a translucent tint and an outline in one color, and adds a
 * red frame while it is selected. setFocusEffect and setSelection both pick the color, using the
 * highlight blue when on and white when off, and then request a redraw. onDraw paints from that
 * shared state over the image the superclass has drawn. setSelection has effect only after
 * setCanSelected(true). reset clears the flags without redrawing, so a view that is reused must be
 * reset before its state is set again.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.zalrolix.wrenda.PurpleRainApp;

/**
 Layout Thumbnail Image View with border layout
 */
public class WDLayoutBorderImageView extends AppCompatImageView {

    private int borderColor = 0;
    private int borderWidth = 0;
    /**
     * Shared by every instance and used as the border color whenever focus or selection is turned
     * on.
     */
    private static final int highlightColor = Color.rgb(0, 180, 213);

    private final Rect clipRect = new Rect();
    private final Paint borderPaint = new Paint();
    /**
     * Set once in initPaint to a red two-pixel stroke, and drawn around the thumbnail only while
     * selected is true.
     */
    private Paint focusPaint = new Paint();

    private boolean selected    = false;
    private boolean focused     = false;
    /**
     * Gates setSelection. It starts false and reset sets it back to false, so selection is ignored
     * until setCanSelected(true) is called.
     */
    private boolean canSelect   = false;

    static {
        // display metrics are looked up when the class loads; the result is not kept
        PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
    }

    public WDLayoutBorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public WDLayoutBorderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        this.focusPaint.setColor(Color.RED);
        this.focusPaint.setStrokeWidth(2);
        this.focusPaint.setStyle(Paint.Style.STROKE);
    }

    public void setCanSelected(boolean value) {
        this.canSelect = value;
    }

    /**
     * Clears selection and eligibility and sets the off color, but does not call invalidate, so
     * the change appears only on the next redraw.
     */
    public void reset() {
        this.borderColor    = Color.TRANSPARENT;
        this.borderColor    = Color.WHITE;
        this.borderWidth    = 0;
        this.canSelect      = false;
        this.selected       = false;
    }

    public void setFocusEffect(boolean value) {
        this.focused    = value;
        if (this.focused) {
            this.borderColor    = highlightColor;
            this.borderWidth    = 0;
        } else {
            this.borderColor    = Color.TRANSPARENT;
            this.borderColor    = Color.WHITE;
            this.borderWidth    = 0;
        }

        this.invalidate();
    }

    public void setSelection(boolean value) {
        if (!this.canSelect)
            return;

        this.selected   = value;
        if (this.selected) {
            this.borderColor    = highlightColor;
            this.borderWidth    = 0;
        } else {
            this.borderColor    = Color.TRANSPARENT;
            this.borderColor    = Color.WHITE;
            this.borderWidth    = 0;
        }

        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.getClipBounds(clipRect);
        // The rectangle is inset by half the stroke width because a stroke is centered on its
        // edge. With borderWidth 4 and clip bounds 0..100, the rect is 2..98 and the stroke covers
        // 0..100 exactly. With the width of 0 set everywhere here, the rect equals the clip
        // bounds.
        RectF rect = new RectF();
        rect.bottom = clipRect.bottom-borderWidth/2.0f;
        rect.right = clipRect.right-borderWidth/2.0f;
        rect.top = clipRect.top+borderWidth/2.0f;
        rect.left = clipRect.left+borderWidth/2.0f;

        //fill the rect
        this.borderPaint.setColor(this.borderColor);
        // Alpha 0x4c is 76 of 255, about 30 percent, so the image shows through the tint. setAlpha
        // after setColor keeps the RGB and replaces only the alpha.
        this.borderPaint.setAlpha(0x4c);
        this.borderPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, this.borderPaint);

        //border
        this.borderPaint.setAlpha(0xff);
        // setColor also restores the alpha of borderColor. A stroke width of 0 is drawn by Android
        // as a one-pixel hairline.
        this.borderPaint.setColor(this.borderColor);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(this.borderWidth);
        canvas.drawRect(rect, this.borderPaint);

        if (this.selected)  {
            // borderPaint is reused on every draw, so the reset and the anti-alias flag set here
            // carry into the next onDraw. The steps above set color, alpha, style and width again,
            // but not anti-aliasing.
            this.borderPaint.reset();
            if (!this.focused)
                this.borderPaint.setAntiAlias(true);

            canvas.drawRect(rect, this.focusPaint);
        } else if (this.focused) {
            this.borderPaint.reset();
            this.borderPaint.setAntiAlias(true);
        }
    }
}
