/*
 * Image view that splits single taps by position: a tap in the top half goes to the listener's
 * onFPTapped, and one in the bottom half goes to onPBTapped. Touches pass through a
 * GestureDetector first and fall back to normal image-view handling when the detector does not
 * consume them.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class PAHomeWelcomeImageView extends AppCompatImageView {

    public interface TapListener{
        void onFPTapped();
        void onPBTapped();
    }
    private TapListener tapListener;
    private GestureDetector gestureDetector;

    public PAHomeWelcomeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector(context);
    }

    public PAHomeWelcomeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestureDetector(context);
    }


    private void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (tapListener != null){
                    // The midpoint counts as the top half. With a height of 400, y = 200 calls
                    // onFPTapped and y = 201 calls onPBTapped. With no listener, the tap is not
                    // consumed.
                    if (e.getY() <= getHeight() / 2.0F)
                        tapListener.onFPTapped();
                    else
                        tapListener.onPBTapped();
                    return true;

                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Events the detector consumes stop here. All others, including the down event (onDown
        // returns false), reach the superclass.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)){
            return true;

        }
        return super.onTouchEvent(event);
    }

    /**
     * A new listener replaces any earlier one, and null stops tap dispatch.
     */
    public void setSingleTappedListener(TapListener listener){

        tapListener = listener;
    }

    public TapListener getSingleTappedListener(){

        return tapListener;
    }
}
