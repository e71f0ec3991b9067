/*
 * Draws an image with a perspective warp: the corners of a source rectangle are mapped onto the
 * view's own corners, each shifted by a per-corner margin, and the image is drawn through that
 * mapping. Until onSizeChanged has run and the source rectangle, margins and a drawable are all
 * set, it draws like a plain image view. On EMUI devices, the warped image is first drawn into an
 * offscreen canvas sized in onSizeChanged and then copied to the screen. EMUI is detected only by
 * the two-argument constructor.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.tools.BitmapCanvas;
import com.zalrolix.wrenda.tools.EmuiDetector;

public class CustomPhotoView extends AppCompatImageView {

    /**
     * Lets the owner react to layout; onSizeChanged calls it only when both width and height are
     * above zero.
     */
    public static interface SizeChangedListener{
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * Static, so it is created once and shared by every instance.
     */
    private static Paint bitmapPaint;
    private Xfermode dstInXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public float offsetX = 1.0f;
    public float offsetY = 1.0f;
    public boolean selected = false;
    public SizeChangedListener sizeListener = null;
    private BitmapCanvas offscreenCanvas = new BitmapCanvas();
    private boolean isEmui = false;
    /**
     * Refreshed only by setImageBitmap; other ways of setting the image leave its previous value.
     */
    public BitmapDrawable bitmapDrawable = null;

    private RectF srcRect;  //源四边形
    private float[] dstMargins; //目标四边形各角坐标（x、y交替）的偏移量
    private boolean easelMode = false;
    private boolean photoFrameMode = false;

    /**
     * Stays at -1 until the first onSizeChanged, and onDraw uses that to fall back to the plain
     * draw.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;

    private SizeTypeManager.SizeTypeDescription sizeDescription;

    public CustomPhotoView(Context context) {
        super(context);
        init(context);
    }

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        isEmui = EmuiDetector.isEMUI();
    }

    public CustomPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmapDrawable = (BitmapDrawable)getDrawable();
    }

    private void init(Context context) {
        if (bitmapPaint == null) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bitmapPaint.setFilterBitmap(true);
        }
        easelMode = false;
        photoFrameMode = false;

        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setPhotoFrameMode(boolean photoFrameMode) {
        // Unlike setEaselMode, the background stays transparent whether the flag is true or false.
        this.photoFrameMode = photoFrameMode;
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setEaselMode(boolean easelMode) {
        this.easelMode = easelMode;

        if (easelMode) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            setBackgroundColor(Color.BLACK);
        }
    }

    public void setSizeDescription(SizeTypeManager.SizeTypeDescription description) {
        sizeDescription = description;
    }

    public SizeTypeManager.SizeTypeDescription getSizeDescription() {
        return sizeDescription;
    }

    public void setSrcRect(RectF srcRect) { this.srcRect = srcRect; }
    /**
     * The array is kept by reference and needs at least eight entries, with x and y alternating in
     * tl, tr, br, bl order, since onDraw reads indices 0 to 7.
     */
    public void setDstMargins(float[] dstMargins) { this.dstMargins = dstMargins; }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewWidth == -1 || viewHeight == -1 || getDrawable() == null || srcRect == null || dstMargins == null) {
            super.onDraw(canvas);
            return;
        }

        //源四边形的四个角坐标
        float[] src = {srcRect.left, srcRect.top,   //tl
                               srcRect.right, srcRect.top,  //tr
                               srcRect.right, srcRect.bottom,   //br
                               srcRect.left, srcRect.bottom};   //bl


        //换算目标四边形的四个角坐标
        float dst[] = {0, 0,    //tl
                                viewWidth, 0, //tr
                                viewWidth, viewHeight,   //br
                                0, viewHeight};   //bl

        // Example: a 200x100 view with margins {10,0, -10,0, 0,0, 0,0} gives corners (10,0),
        // (190,0), (200,100) and (0,100). The top edge narrows to 180 pixels and the image is
        // drawn as a trapezoid.
        float[] markedDst = new float[dst.length];  //dst各角坐标加上对应的偏移量
        for (int i=0; i<dst.length; i++) {
            markedDst[i] = dst[i] + dstMargins[i];
        }

        if (isEmui && offscreenCanvas.isValid()) {
            // setPolyToPoly with four point pairs builds a perspective transform that sends each
            // source corner to the matching shifted corner.
            Matrix matrix = new Matrix();
            matrix.setPolyToPoly(src, 0, markedDst, 0, 4); //对于每个顶点，第一个坐标为横坐标，第二个坐标为纵坐标。
            offscreenCanvas.save();
            // The matrix is set when the canvas reports none and concatenated otherwise, which
            // keeps any transform already on the canvas under the warp.
            if (offscreenCanvas.getMatrix() == null) {
                offscreenCanvas.setMatrix(matrix);
            } else {
                offscreenCanvas.concat(matrix);
            }
            // The filter clears anti-aliasing and then sets it again together with bitmap
            // filtering, so the warped image is drawn smooth whatever paint the image view uses.
            offscreenCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            super.onDraw(offscreenCanvas.getCanvas());
            offscreenCanvas.restore();
            offscreenCanvas.draw(canvas);
        } else {
            Matrix matrix = new Matrix();
            matrix.setPolyToPoly(src, 0, markedDst, 0, 4); //对于每个顶点，第一个坐标为横坐标，第二个坐标为纵坐标。
            if (canvas.getMatrix() == null) {
                canvas.setMatrix(matrix);
            }
            else {
                canvas.concat(matrix);
            }
            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The size is stored before the try, so it is kept even when resizing the offscreen canvas
        // or the listener throws; that exception is printed and dropped.
        viewWidth = w;
        viewHeight = h;

        try {
            if (viewWidth > 0 && viewHeight > 0) {
                if (isEmui) {
                    offscreenCanvas.setSize(viewWidth, viewHeight);
                }
                if (sizeListener != null) {
                    sizeListener.onSizeChanged(w, h, oldw, oldh);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
