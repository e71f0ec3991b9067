/*
 * Highlights an editing area: it strokes a teal frame around a content rectangle widened by bleed
 * and dims the rest of the view with half-transparent black. Callers set the content rectangle
 * and, if needed, the bleed, which starts at zero. Each onDraw recomputes the frame and the four
 * dim strips from the current view size through preProcessAfterInit, so changes show on the next
 * redraw. Nothing is drawn until a content rectangle is set.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;

public class EasierEditBorderView extends FrameLayout {

    /**
     * Pixel sizes computed once at class load from the app instance, so that instance must exist
     * before this class is first used.
     */
    public static final float STROKE_WIDTH = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0f);
    public static final float HANDLE_WIDTH = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 50.0f);

    private RectF contentRect;
    private RectF bleed = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    private RectF frameRect;
    private Paint paint = new Paint();

    private RectF topRect;
    private RectF bottomRect;
    private RectF leftRect;
    private RectF rightRect;

    public EasierEditBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; this turns drawing on.
        this.setWillNotDraw(false);
        this.invalidate();
    }

    public EasierEditBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
        this.invalidate();
    }

    public void setContentRect(RectF contentRect) {
        this.contentRect = contentRect;
    }

    public void setBleed(RectF bleed) {
        this.bleed = bleed;
    }

    /**
     * The frame lies STROKE_WIDTH/2 outside the bleed-widened content, so the stroke, which is
     * centred on it, ends exactly at the outer rectangle. For example, content left 100, bleed 10
     * and stroke 8 give a frame left of 86; the stroke covers 82 to 90, and the outer left is 82.
     * contentRect must be set before a direct call.
     */
    public void preProcessAfterInit() {
        this.frameRect = new RectF(contentRect.left - STROKE_WIDTH / 2 - bleed.left,
                contentRect.top - STROKE_WIDTH / 2 - bleed.top,
                contentRect.right + STROKE_WIDTH / 2 + bleed.right,
                contentRect.bottom + STROKE_WIDTH / 2 + bleed.bottom);

        RectF innerRect = new RectF(0, 0, getWidth(), getHeight());
        RectF outerRect = new RectF(contentRect.left - STROKE_WIDTH - bleed.left,
                contentRect.top - STROKE_WIDTH - bleed.top,
                contentRect.right + STROKE_WIDTH + bleed.right,
                contentRect.bottom + STROKE_WIDTH + bleed.bottom);
        // The top and bottom strips span the full width and the side strips lie only between them,
        // so no area is filled twice and the translucent dimming stays even.
        topRect = new RectF(innerRect.left, innerRect.top, innerRect.right, outerRect.top);
        bottomRect = new RectF(innerRect.left, outerRect.bottom, innerRect.right, innerRect.bottom);
        leftRect = new RectF(innerRect.left, outerRect.top, outerRect.left, outerRect.bottom);
        rightRect = new RectF(outerRect.right, outerRect.top, innerRect.right, outerRect.bottom);
    }

    public RectF getFrameRect() {
        return this.frameRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.contentRect == null) {
            return;
        }

        RectF borderRect = this.frameRect;

        preProcessAfterInit();

        paint.setAntiAlias(true);

        paint.setColor(Color.argb(255, 72, 194, 197));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);

        canvas.drawRect(frameRect, paint);

        // Alpha 128 gives about half-transparent black over everything outside the frame.
        paint.setColor(Color.argb(128, 0, 0, 0));
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(topRect, paint);
        canvas.drawRect(bottomRect, paint);
        canvas.drawRect(leftRect, paint);
        canvas.drawRect(rightRect, paint);
    }
}
