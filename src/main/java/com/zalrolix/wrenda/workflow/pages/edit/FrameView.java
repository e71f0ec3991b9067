package com.zalrolix.wrenda.workflow.pages.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the photo editor: dims everything outside the print's area, draws the border (or the
 * photo frame) along the area's edge, and, for easel prints, dims the band at the bottom that the
 * easel hides.
 */
public class FrameView extends View {
    private final RectF contentRect = new RectF();
    private final RectF frameRect = new RectF();
    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean hasPhotoFrame = false;
    private float borderWidth = 0f;
    private boolean needEaselBleeding = false;
    private float easelBleeding = 0f;

    public FrameView(Context context) {
        super(context);
        init();
    }

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(0x80000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFFFFFFFF);
    }

    /**
     * The print's area, in this view's coordinates.
     */
    public void setContentRect(RectF rect) {
        if (rect != null) {
            contentRect.set(rect);
        }
    }

    public void setHasPhotoFrameFlag(boolean hasPhotoFrame) {
        this.hasPhotoFrame = hasPhotoFrame;
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    public void setMaskColor(int color) {
        maskPaint.setColor(color);
    }

    public void setNeedEaselBleeding(boolean need) {
        needEaselBleeding = need;
    }

    /**
     * Height in pixels of the band at the bottom that the easel hides.
     */
    public void setEaselBleeding(float bleeding) {
        easelBleeding = bleeding;
    }

    /**
     * Takes the settings made since init: the frame is the print's area.
     */
    public void preProcessAfterInit() {
        frameRect.set(contentRect);
        borderPaint.setStrokeWidth(borderWidth);
    }

    public RectF getFrameRect() {
        return new RectF(frameRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0, 0, width, frameRect.top, maskPaint);
        canvas.drawRect(0, frameRect.bottom, width, height, maskPaint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, maskPaint);
        canvas.drawRect(frameRect.right, frameRect.top, width, frameRect.bottom, maskPaint);

        if (needEaselBleeding && easelBleeding > 0) {
            canvas.drawRect(frameRect.left, frameRect.bottom - easelBleeding, frameRect.right, frameRect.bottom, maskPaint);
        }

        if (borderWidth > 0) {
            // The stroke lies inside the area; a photo frame is as wide as the frame given.
            float inset = borderWidth / 2f;
            canvas.drawRect(frameRect.left + inset, frameRect.top + inset, frameRect.right - inset,
                    frameRect.bottom - inset, borderPaint);
        }
    }
}
