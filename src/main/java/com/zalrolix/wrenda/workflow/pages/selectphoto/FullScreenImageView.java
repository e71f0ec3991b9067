/*
 * Full-screen image view that installs its own touch listener for pan, pinch zoom and double-tap
 * zoom in place of the inherited one. For each gesture the listener updates the matrix held by
 * maskHelper, copies it into matrix and applies it to the view at the end of every event. On
 * release the no-blank limit is applied, and the view animates to the corrected matrix if it
 * changed.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrolix.wrenda.tools.AppLogger;

public class FullScreenImageView extends com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView {
	
	/**
	 * Scale treated as the unzoomed level by the double-tap toggle.
	 */
	private float _initscale = 1.0f;
	/**
	 * Time of the first tap of a possible double tap; 0 means no tap is pending.
	 */
	private long _firstDownTime = 0;
	
	public FullScreenImageView(Context context) {
		super(context);
	}
	
	public FullScreenImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		load(context);
	}
	
	public FullScreenImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		load(context);
	}
	
	private void load(Context context) {
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void addTouchSupport() {
		setOnTouchListener(new FullScreenMulitPointTouchListener());
		setParentForceInterceptTouchEvent(true);
	}
	
	public class FullScreenMulitPointTouchListener extends MultiTouchListener{
		private PointF _previousDown = null;
		@SuppressLint({ "NewApi", "FloatMath", "ClickableViewAccessibility" })
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if (maskHelper == null)
				return true;

			if (inMovingAnimation) {
				return true;
			}

			FullScreenImageView view = (FullScreenImageView) v;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				matrix.set(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
				lastPoint.set(event.getX(), event.getY());
				
				// The first tap opens a one-second window and records where it landed.
				if (_firstDownTime == 0){
					_firstDownTime = System.currentTimeMillis();
					if (_previousDown == null)
						_previousDown = new PointF(lastPoint.x, lastPoint.y);
				}
				else{
					if (System.currentTimeMillis() - _firstDownTime < 1000){
						// second tap close to the first one toggles between initial and double zoom
						float xlen = _previousDown.x - lastPoint.x;
						float ylen = _previousDown.y - lastPoint.y;
						// The second tap counts only within 30 pixels of the first. values[0] is
						// the matrix x scale. When it is away from _initscale the view zooms back,
						// so 2.0 with an initial 1.0 gives a factor of 0.5. When it equals
						// _initscale the view zooms by 2, so 1.0 becomes 2.0.
						if ((float)Math.sqrt(xlen * xlen + ylen * ylen) < 30){
							float[] values = new float[9];
							maskHelper.getMatrix(maskHelper.getCurrentMeta()).getValues(values);
							float scaleFactor = values[0];
							if (Math.abs(scaleFactor - _initscale) > 0.0001){
								maskHelper.zoom(
										new PointF(event.getX(),
										event.getY()), _initscale / scaleFactor);
								matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
							}
							else{
								maskHelper.zoom(
										new PointF(event.getX(),
										event.getY()), 2 * _initscale / scaleFactor);
								matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
							}
							AppLogger.debug("test", "zoom factor:" + String.valueOf(scaleFactor - _initscale));
						}
						
						// The window closes either way, and the break skips entering drag mode for
						// this tap.
						_firstDownTime = 0;
						_previousDown = null;
						AppLogger.debug("test", "ACTION_DOWN less then second");
						break;
					}
					else {
						// A second tap that comes too late closes the old window and starts a
						// new one from this tap.
						_firstDownTime = System.currentTimeMillis();
						_previousDown = new PointF(lastPoint.x, lastPoint.y);
						setMode(0);
					}
				}
				
				lastPoint.set(event.getX(), event.getY());
				setMode(1);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				lastDist = spacing(event);
				if (lastDist > 10f) {
					setMidPoint(midPoint, event);
					setMode(2);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == 1) {
					// Panning starts only after the finger has moved more than 2 pixels from the
					// recorded tap point; with no tap point recorded, no pan happens.
					if (_previousDown != null && (Math.abs(event.getX() - _previousDown.x) > 2.0F || Math.abs(event.getY() - _previousDown.y) > 2.0F)) {
						maskHelper.offset(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
						matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
						lastPoint = new PointF(event.getX(), event.getY());
					}
				} else if (mode == 2) {

					float newDist = spacing(event);
					if (newDist > 10f) {
						// Zoom is relative to the previous spacing: fingers going from 100 to 150
						// pixels apart scale by 1.5. Spacings of 10 or less are ignored.
						float scale = newDist / lastDist;
						maskHelper.zoom(
								new PointF(midPoint.x,
										midPoint.y), scale);
						matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
						lastDist = newDist;
					}
					// A pinch cancels any pending double tap.
					_firstDownTime = 0;
					_previousDown = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				setMode(0);
				Matrix beginmatrix = view.getImageMatrix();

				// Clamps the matrix so no blank area shows, then animates only when the clamped
				// matrix differs from the view's current one.
				maskHelper.applyNoBlankLimit();
				Matrix endmatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
				if(!endmatrix.equals(beginmatrix)){
					animateTo(endmatrix, true, -1);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				setMode(0);
				if (listener != null) {
					listener.imageChanged();
				}
				break;
			}
			// Perform the transformation
			view.setImageMatrix(matrix);

			return true; // indicate event was handled;
		}

	}
}
