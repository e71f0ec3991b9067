/*
 * Draws the image through two matrices. baseMatrix fits the drawable, centred, into the view;
 * zoomMatrix holds the user's zoom and pan in view coordinates. applyMatrix combines them and sets
 * the result. fitImage rebuilds baseMatrix and drops all zoom whenever the drawable or the view
 * size changes. onTouchEvent passes every event to a scale detector and a gesture detector.
 * Scrolling moves the image only while zoom is above 1; the first such scroll calls startDrag, and
 * the next up or cancel calls stopDrag. A confirmed single tap goes to the OnSingleTapListener.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A full-screen image that fits the view and can be zoomed by pinching or double-tapping and
 * moved while zoomed. While it moves a zoomed image it tells its OnMovingListener, so that a
 * pager around it does not take the gesture as a page swipe.
 */
public class MatrixImageView extends AppCompatImageView {
    /**
     * Relative to the fitted size, so 4 means four times the fitted image.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * A double tap on a fitted image zooms to twice the fitted size; on a zoomed image it fits
     * again.
     */
    private static final float DOUBLE_TAP_ZOOM = 2f;

    public interface OnMovingListener {
        void startDrag();

        void stopDrag();
    }

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    private OnMovingListener movingListener;
    private OnSingleTapListener singleTapListener;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * The total scale held in zoomMatrix; zoomBy keeps it between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;
    /**
     * True from the first drag scroll until up or cancel, so startDrag and stopDrag are each sent
     * once per gesture.
     */
    private boolean dragging = false;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The factor 1 / zoom brings the target back to exactly 1, where zoomBy resets the
                // matrix. For example, zoom 3 gives a factor of 1/3 and a target of 1.
                zoomBy(zoom > 1f ? 1f / zoom : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted size nothing moves and startDrag is not sent, so the surrounding
                // swipe is not held up.
                if (zoom <= 1f) {
                    return false;
                }
                if (!dragging && movingListener != null) {
                    dragging = true;
                    movingListener.startDrag();
                }
                // The detector's distances are previous minus current position, so they are
                // negated to make the image follow the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnMovingListener(OnMovingListener listener) {
        movingListener = listener;
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        singleTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set a drawable before the fields of this class exist.
        if (zoomMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and true is always returned so the view keeps getting
        // the rest of the gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Only a gesture that sent startDrag gets a stopDrag.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            if (movingListener != null) {
                movingListener.stopDrag();
            }
        }
        return true;
    }

    /**
     * Centres the whole image in the view, and drops any zoom.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        zoom = 1f;
        zoomMatrix.reset();
        baseMatrix.reset();
        // Until the view has a size and the drawable an intrinsic size, baseMatrix stays the
        // identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // CENTER keeps the aspect ratio. For example, a 2000x1000 image in a 1000x1000 view is
            // scaled by 0.5 to 1000x500 and shifted down by 250.
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Zoom stays between the fitted size and MAX_ZOOM times it.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        // The requested zoom is clamped and the factor recomputed from the clamp. For example,
        // zoom 3 with a pinch factor of 2 asks for 6, which is cut to 4, so the factor applied is
        // 4/3.
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = target / zoom;
        zoom = target;
        if (zoom == 1f) {
            // Resetting instead of scaling also drops any pan, so the image is centred again when
            // fully zoomed out.
            zoomMatrix.reset();
        } else {
            zoomMatrix.postScale(factor, factor, focusX, focusY);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies the zoom after the fit, so zoom focus points and pans are in view
        // pixels.
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }
}
