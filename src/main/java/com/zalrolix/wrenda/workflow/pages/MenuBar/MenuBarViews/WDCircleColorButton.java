/*
 * Draws a circle filled with its colour and, when selected, a grey ring two dip wide just outside
 * it, on a transparent view. Clicks go to the inherited clickListener with this button as the
 * argument. setSelected and updateColor store their value and invalidate, so onDraw repaints.
 * Subclasses reuse getRadius and drawSelection, so the ring sits in the same place on every circle
 * button.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;

/**
 * A round button filled with one colour; the selected one has a ring around it.
 */
public class WDCircleColorButton extends WDCircleButton {
    protected int color;
    protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WDCircleColorButton(Context context, int color) {
        super(context);
        this.color = color;
        setBackgroundColor(Color.TRANSPARENT);
        fillPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.GRAY);
        ringPaint.setStrokeWidth(DeviceUtils.dipToPixels(context, 2));
        setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Without a listener, a tap does nothing.
                if (clickListener != null) {
                    clickListener.onClick(WDCircleColorButton.this);
                }
            }
        });
    }

    public int getColor() {
        return color;
    }

    public void updateColor(int newColor) {
        color = newColor;
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    /**
     * A plain colour button (caption colours) stands for no background.
     */
    @Override
    public BackgroundSpec getWDBackground() {
        return null;
    }

    protected float getRadius() {
        // The circle stays two stroke widths inside the shorter side, which leaves room for the
        // ring. For a 48 px view with a 4 px stroke, the radius is 24 - 8 = 16; the ring is drawn
        // at 20, and its stroke spans 18 to 22, within 24.
        return Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth() * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        fillPaint.setColor(color);
        canvas.drawCircle(cx, cy, getRadius(), fillPaint);
        drawSelection(canvas);
    }

    protected void drawSelection(Canvas canvas) {
        if (selected) {
            // The ring's radius is the circle's plus one stroke width, so the ring sits clear of
            // the fill.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getRadius() + ringPaint.getStrokeWidth(), ringPaint);
        }
    }
}
