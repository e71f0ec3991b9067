/*
 * Provides an off-screen drawing surface: a Canvas backed by an ARGB_8888 bitmap sized by setSize.
 * Callers draw into it through getCanvas and the matrix methods, then copy it onto another Canvas
 * with draw. save clears the bitmap to transparent before pushing the canvas state, so each pass
 * starts blank, and restore pops that state.
 */
package com.zalrolix.wrenda.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapCanvas {
    private final Canvas canvas;
    private final Paint paint;

    private Bitmap bitmap;
    private int width, height;
    private final Rect clipRect = new Rect();

    public BitmapCanvas() {
        canvas = new Canvas();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setSize(int w, int h) {
        // Zero or negative sizes are ignored, which leaves the previous size and bitmap in place.
        if (w <= 0 || h <= 0) {
            return;
        }
        width = w;
        height = h;

        clipRect.set(0, 0, w, h);

        allocateBitmap();
    }

    public void save() {
        clearBitmap();
        canvas.save();
    }

    public void restore() {
        canvas.restore();
    }

    public void setMatrix(Matrix m) {
        canvas.setMatrix(m);
    }

    public Matrix getMatrix() {
        return canvas.getMatrix();
    }

    public void concat(Matrix m) {
        canvas.concat(m);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void draw(Canvas g) {
        if (bitmap != null) {
            // A null source rect means the whole bitmap, stretched into clipRect at
            // (0,0,width,height).
            g.drawBitmap(bitmap, null, clipRect, null);
        }
    }

    public boolean isValid() {
        return bitmap != null;
    }

    private void allocateBitmap() {
        int w = width;
        int h = height;

        if (bitmap != null) {
            // A bitmap of the same size is reused and only cleared. For example, calling
            // setSize(200,100) twice keeps one bitmap, while changing to 300x100 allocates a new
            // one.
            if (bitmap.getWidth() != w || bitmap.getHeight() != h) {
                bitmap = null;
            }
        }

        if (bitmap == null) {
            try {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }

        if (bitmap != null) {
            clearBitmap();
            canvas.setBitmap(bitmap);
        }
    }

    public void setDrawFilter(DrawFilter df) {
        canvas.setDrawFilter(df);
    }

    private void clearBitmap() {
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
    }

}
