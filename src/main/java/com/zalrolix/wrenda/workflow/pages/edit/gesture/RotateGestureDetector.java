package com.zalrolix.wrenda.workflow.pages.edit.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Tells how far two fingers turn: between two moves, the angle of the line through the fingers
 * changes by getRotationDegreesDelta() degrees (counter-clockwise on screen is positive).
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    /**
     * Does nothing but keep going; override the calls wanted.
     */
    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final OnRotateGestureListener listener;
    private boolean inProgress = false;
    private float previousAngle;
    private float rotationDelta;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    previousAngle = angleOf(event);
                    rotationDelta = 0;
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    float angle = angleOf(event);
                    rotationDelta = angle - previousAngle;
                    // Across the ±180° line the change is taken the short way round.
                    if (rotationDelta > 180f) {
                        rotationDelta -= 360f;
                    } else if (rotationDelta < -180f) {
                        rotationDelta += 360f;
                    }
                    if (listener.onRotate(this)) {
                        previousAngle = angle;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    listener.onRotateEnd(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Angle of the line from the second finger to the first, in degrees; screen y grows downwards,
     * so it is turned round to make counter-clockwise positive.
     */
    private static float angleOf(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(-dy, dx));
    }

    public float getRotationDegreesDelta() {
        return rotationDelta;
    }

    public boolean isInProgress() {
        return inProgress;
    }
}
