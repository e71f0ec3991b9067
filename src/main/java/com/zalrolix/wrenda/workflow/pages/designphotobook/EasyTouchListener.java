/*
 * Turns raw touch events on one view into gestures reported through GestureCallback: single tap,
 * double tap, short and long press, and fast horizontal swipes. Raw events are also forwarded
 * through onEasyTouch. onTouch first passes each event to onProcSingleDoubleEvent, which handles
 * taps and forwarding. It then runs its own switch, which schedules press timers and detects
 * swipes. Timing relies on longPressHandler messages: 0 is the delayed single tap, 1 is the short
 * press after 600 ms and 2 is the long press after 1000 ms. Down, move and up events cancel these
 * messages. The no-argument Handler constructors bind to the creating thread's Looper, so the
 * listener must be built on a thread that has one.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppLogger;

import java.util.Calendar;

/**
 * @description touch listener
 */
public class EasyTouchListener implements View.OnTouchListener {

	@SuppressWarnings("unused")
    private static final String  tag = "a";

	/**
	 * Raw screen coordinates of the latest event, refreshed at the start of each onTouch so
	 * isPointerMoved compares this event against downRawX and downRawY.
	 */
	private int rawX, rawY;

	private int tapCount = 0;

	private Handler handler = new Handler();

	private boolean touchUp = false;

	private boolean moved = false;

	private boolean enabled = true; // edit ability

	private int     downRawX, downRawY, downX, downY;

	private long downTime;
	private MotionEvent lastDownEvent;
	private MotionEvent lastUpEvent;

	private boolean clickable = false;
    /**
     * Message 0 is scheduled by onProcSingleDoubleEvent; messages 1 and 2 are scheduled by onTouch
     * on a single-finger down.
     */
    private Handler longPressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (lastDownEvent != null) {
                        // A second single tap within 600 ms of the last reported one is dropped.
                        long clickDelayTime = System.currentTimeMillis() - lastSingleTapTime;
                        if(clickDelayTime < 600){
                            return;
                        }
                        System.out.println("SingleClicked--->>>");
                        if(callback != null){
                            callback.onSingleTap((int) lastDownEvent.getX(),(int) lastDownEvent.getY());
                        }
                        lastSingleTapTime = System.currentTimeMillis();
                    }
                    break;
                case 1:
                    if (callback != null) {
                        callback.onEasyTouch(view, lastDownEvent);
                        callback.onLongPress_S((int) lastDownEvent.getX(),(int) lastDownEvent.getY());
                        // Removing message 2 means a held finger gets the short press and no long
                        // press afterwards.
                        if(hasMessages(2)){
                            removeMessages(2);
                        }
                    }

                    break;
                case 2:
                    if (callback != null) {
                        callback.onEasyTouch(view, lastDownEvent);
                        callback.onLongPress_L((int) lastDownEvent.getX(),(int) lastDownEvent.getY());
                    }
                    break;
                default:
                    break;
            }
        }
    };
	
	// double click event
	private long lastTapTime = 0;
	/**
	 * View-local coordinates of the last down. They are the origin for the 10 dp tap and move
	 * distance tests and the point reported for a double tap.
	 */
	private float downLocalX = 0;
	private float downLocalY = 0;
	private boolean downPressed = false;

	/**
	 * Set on a down that qualifies as a second tap; the next qualifying up consumes it and resets
	 * it.
	 */
	private boolean doubleTapPending = false;

	/**
	 * A radius of 100 px, squared so isDoubleTap can compare squared distances without a square
	 * root.
	 */
	private int slopSquared = 100 * 100;

    private long lastSingleTapTime = 0;

	// true until the stored down event has been forwarded on the first move
	private boolean firstMove = false;

	/**
	 * Its parent receives the requestDisallowInterceptTouchEvent calls. onTouch calls
	 * view.getParent() without a null check, so the view must be attached before it is touched.
	 */
	private View view;

	private GestureCallback callback;

	/**
	 * Serves both as the largest allowed gap between the first up and the second down, and as the
	 * delay before a pending single tap fires.
	 */
	private final static int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

	public EasyTouchListener (View v, boolean b, GestureCallback cal) {
		view = v;
		clickable = b;
		callback = cal;
	}

	@SuppressLint ("ClickableViewAccessibility")
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		rawX = (int) event.getRawX();
		rawY = (int) event.getRawY();

		System.out.println("EasyTouchListener - onTouch--->>> count = " + event.getPointerCount());

		// 处理双击事件及其他事件
		onProcSingleDoubleEvent(v, event);

		// Masking strips the pointer index, so POINTER_DOWN and POINTER_UP match whichever finger
		// caused them.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
			// Stops the parent from intercepting the rest of this gesture.
			view.getParent().requestDisallowInterceptTouchEvent(true);
			touchUp = false;
			moved = false;
			downRawX = (int) event.getRawX();
			downRawY = (int) event.getRawY();
			downX = (int) event.getX();
			downY = (int) event.getY();

			downTime = Calendar.getInstance().getTimeInMillis(); // down事件的时间，便于与Up近对比判定是LongPress还是Click

			tapCount++;
			if (longPressHandler.hasMessages(1))
                longPressHandler.removeMessages(1);  // 连续按下，重置点击事件
            if (longPressHandler.hasMessages(2))
                longPressHandler.removeMessages(2);  // 连续按下，重置点击事件
			// Timers start only for the first finger; a later POINTER_DOWN only cancels them.
			if (action == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {  // 单点触摸
                longPressHandler.sendEmptyMessageDelayed(1, 600);   // 短按
                longPressHandler.sendEmptyMessageDelayed(2, 1000);  // 长按
            }
			break;
		case MotionEvent.ACTION_MOVE: {
			view.getParent().requestDisallowInterceptTouchEvent(true);
			// Once the finger leaves the 30 px box around the down point, the press timers are
			// cancelled and the gesture counts as a drag.
			if (isPointerMoved()) {
				moved = true;
                if (longPressHandler.hasMessages(1))
                    longPressHandler.removeMessages(1);  // 移动时，重置点击事件
                if (longPressHandler.hasMessages(2))
                    longPressHandler.removeMessages(2);  // 移动时，重置点击事件
				tapCount = 0;
			}
		}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		{
			view.getParent().requestDisallowInterceptTouchEvent(true);
			touchUp = true;
			long dur = Calendar.getInstance().getTimeInMillis() - downTime;
			// An unmoved release within 600 ms cancels both presses before the short press fires.
			// After 600 ms the short press has already fired and removed the long press.
			if (!isPointerMoved()) {
				if (dur <= 600) {// 最长点击时间
                    if (longPressHandler.hasMessages(1))
                        longPressHandler.removeMessages(1);  // 触屏结束，重置点击事件
                    if (longPressHandler.hasMessages(2))
                        longPressHandler.removeMessages(2);  // 触屏结束，重置点击事件
				}
			} else {
                if (longPressHandler.hasMessages(1))
                    longPressHandler.removeMessages(1);  // 触屏结束，重置点击事件
                if (longPressHandler.hasMessages(2))
                    longPressHandler.removeMessages(2);  // 触屏结束，重置点击事件
			}
			
			//判断是否为快速滑动
			float downPointX = downX;
			float upPointX = event.getX();

			// Horizontal speed in px per second. For example, moving 200 px left in 150 ms gives
			// (200/150)*1000 ≈ 1333, which passes the 800 threshold and triggers a left swipe.
			float speed = ((downPointX - upPointX)/dur)*1000f;

			if(Math.abs(speed) > 800){
				// Both the speed and a 100 px distance are required, so a slow drag or a short
				// flick does not page.
				final float bound = 100;
				if ((downPointX - upPointX) > bound){//快速左滑翻页
					if(callback != null){
						callback.onPageLeftSwipe();
					}
				}
				if ((upPointX - downPointX) > bound){//快速右滑翻页
					if(callback != null){
						callback.onPageRightSwipe();
					}
				}
			}
		}
		
			break;
		case MotionEvent.ACTION_CANCEL:
			if(event!=null){
				System.out.println("EasyTouchListener - onTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
			}
			
			// Cancel hands interception back to the parent.
			view.getParent().requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		}

		// Every event is consumed, so the view's own click handling never sees these events.
		return true;
	}

	private boolean isPointerMoved() {
		// The test is per axis: moving more than 30 raw px on either axis counts as moved.
		return Math.abs(downRawX - rawX) > 30 || Math.abs(downRawY - rawY) > 30;
	}

	/**
	 * generate multi-touch event from common event
	 * 
	 * @param event
	 * @return
	 */
	public static MotionEvent generateMutliTouchEvent(MotionEvent event) {
		// For pointer down, pointer up and move, builds a new two-pointer event from pointers 0
		// and 1 stamped with the current uptime. Any other action returns null. The event must
		// hold at least two pointers, and the caller owns the returned event, which should be
		// recycled.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// 多点手势的意义在于主要为识别缩放，旋转，平移手势工作，这里也只是对这几个手势中的down,move,up进行识别
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_MOVE) {

			MotionEvent.PointerProperties pp0 = new MotionEvent.PointerProperties();
			MotionEvent.PointerProperties pp1 = new MotionEvent.PointerProperties();

			MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[2];
			pointerProperties[0] = pp0;
			pointerProperties[1] = pp1;

			event.getPointerProperties(0, pointerProperties[0]);
			event.getPointerProperties(1, pointerProperties[1]);

			MotionEvent.PointerCoords pc0 = new MotionEvent.PointerCoords();
			MotionEvent.PointerCoords pc1 = new MotionEvent.PointerCoords();

			MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[2];
			pointerCoords[0] = pc0;
			pointerCoords[1] = pc1;

			event.getPointerCoords(0, pointerCoords[0]);
			event.getPointerCoords(1, pointerCoords[1]);

			return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 2,
					pointerProperties, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);
		} else {
			return null;
		}
	}

	// 判断是否为双击事件
	// 判断up-down时间
	// up-down之间的距离范围
	// 第二次down距离第一次up的时间
	private boolean isDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
		long deltaTime = secondDown.getEventTime() - firstUp.getEventTime();
		// The gap between the first up and the second down must lie between 40 ms and
		// doubleTapTimeout; gaps shorter than 40 ms are rejected.
		if (deltaTime > doubleTapTimeout || deltaTime < 40) {
			return false;
		}
		// Coordinates are truncated to int before subtracting, so the slop test works on whole
		// pixels.
		int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
		int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
		return (deltaX * deltaX + deltaY * deltaY < slopSquared);
	}
	
	//处理双击事件
	public boolean onProcSingleDoubleEvent(View view,MotionEvent event) {
		
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Repeats onTouch's parent-intercept handling, with a null check here.
		if (this.view != null && this.view.getParent() != null) {
			if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_POINTER_DOWN) || action == MotionEvent.ACTION_MOVE
					|| action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
				this.view.getParent().requestDisallowInterceptTouchEvent(true);
			else if (action == MotionEvent.ACTION_CANCEL) {
				this.view.getParent().requestDisallowInterceptTouchEvent(false);
			}
		}
		
		if (action == MotionEvent.ACTION_DOWN ) {
	        // A pending message 0 means the previous up was a quick tap whose single-tap report
	        // has not fired yet. Removing it cancels that single tap, so only the double tap is
	        // reported.
	        final boolean hadTapMessage = longPressHandler.hasMessages(0);
	        if (hadTapMessage) longPressHandler.removeMessages(0);

	        if ((lastDownEvent != null) && (lastUpEvent != null) && hadTapMessage &&
	            isDoubleTap(lastDownEvent, lastUpEvent, event)) {
	            // This is a second tap
	            doubleTapPending = true;
	        } else {
	            // This is a first tap
	            doubleTapPending = false;
	        }
	        
			// The previous copy is recycled before a new one is taken. The copy is needed because
			// the framework reuses the event passed in.
			if(lastDownEvent!=null){
				lastDownEvent.recycle();
			}
			
			lastDownEvent = MotionEvent.obtain(event);
			// Lets the first move past 10 dp replay the stored down before the move itself.
			firstMove=true;

			lastTapTime = System.currentTimeMillis();
			downLocalX = event.getX();
			downLocalY = event.getY();
			downPressed=true;
			AppLogger.debug(tag, String.format("Action:%s, downPressed:%s", "down", downPressed));

	    } else if (action == MotionEvent.ACTION_UP &&
	            distance(downLocalX, downLocalY, event.getX(), event.getY())  < DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),10)) {
			// An up within 10 dp of the down counts as a tap. A farther up drops through to the
			// last else branch and is only forwarded.
			MotionEvent currentUpEvent = MotionEvent.obtain(event);

			if (doubleTapPending) {
				// 是双击事件
                System.out.println("DoubleClicked--->>>");
                if(callback != null){
                    callback.onDoubleTap((int) downLocalX,(int) downLocalY);
                    callback.onEasyTouch(view, event);
                }

				AppLogger.debug(tag, String.format("Action1:%s, downPressed:%s, ", "up", downPressed));
			} else if (System.currentTimeMillis() - lastTapTime <= 250) {
				Message msg = Message.obtain();
				msg.what = 0;
				currentUpEvent.recycle();
				currentUpEvent = MotionEvent.obtain(event);
				longPressHandler.removeMessages(0);
				longPressHandler.sendEmptyMessageDelayed(0, doubleTapTimeout);
				lastTapTime = 0;
				downPressed = false;
				AppLogger.debug(tag, String.format("Action2:%s, downPressed:%s", "up", downPressed));
			} else {
				// A slower tap is only forwarded; no single tap is reported.
				AppLogger.debug(tag, String.format("Action4:%s, downPressed:%s", "up", downPressed));
				if(callback != null){
                    callback.onEasyTouch(view, event);
                }
			}

			if (lastUpEvent != null) {
				lastUpEvent.recycle();
			}
			// The next down's isDoubleTap compares against this up event.
			lastUpEvent = currentUpEvent;
			doubleTapPending = false;
			lastTapTime = 0;
			downPressed = false;
	    } else if (action == MotionEvent.ACTION_MOVE && distance(downLocalX, downLocalY, event.getX(), event.getY()) > DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),10)) {
			if(callback != null){
				// Replays the stored down so the receiver sees a down before the drag events.
				if(firstMove){
					callback.onEasyTouch(view, lastDownEvent);
                    firstMove =false;
				}
				callback.onEasyTouch(view, event);
			}

        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger ends tap tracking. The stored down and then the pointer-down are
            // forwarded, so the receiver gets the full multi-touch sequence without a later
            // replay.
            lastTapTime = 0;
            downPressed = false;
            firstMove = false;
            if(callback != null){
                callback.onEasyTouch(view, lastDownEvent);
                callback.onEasyTouch(view, event);
            }
        } else {
            // All other events, including short moves, far ups, pointer ups and cancel, are
            // forwarded unchanged.
            if(callback != null){
                callback.onEasyTouch(view, event);
            }
        }
		
		return true;
	}
	
	// 两点坐标距离
	private float distance(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		// Euclidean distance between the two points.
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * onEasyTouch receives both live and replayed events; this listener does not read the boolean
	 * it returns.
	 */
	public interface GestureCallback {
		void onDoubleTap(int x, int y);

		void onSingleTap(int x, int y);
		
		void onLongPress_S(int x, int y);  // 短按
        void onLongPress_L(int x, int y); // 长按
		
		void onPageLeftSwipe();

		void onPageRightSwipe();
		
		boolean onEasyTouch(View v, MotionEvent event);
	}

}
