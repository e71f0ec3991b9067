/*
 * Lets the user long-press a page cell in a grid, drag a floating snapshot of it, and drop it to
 * reorder pages, merge two pages or delete a page on the last item, with the grid auto-scrolling
 * near its top and bottom edges. dispatchTouchEvent records the press, schedules the long-press
 * runnable and forwards delayed copies of the touch to the pressed cell through touchHandler,
 * while onInterceptTouchEvent claims every gesture so onTouchEvent can move the snapshot. Each
 * move runs onDragMove and then onSwapItem, which asks calculateHit for a swap, a merge or nothing
 * and drives the adapter and animateReorder. stopDrag then merges, drops into the trash or sends
 * the snapshot back through finishDelete. The adapter must implement ArrangePageActions and also
 * be an ArrangePageAdapter, the context must be an Activity, and the parent must be a FrameLayout.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimationUtil;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.EasyTouchListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * 可以拖动的GridView
 */
public class DragGridViewNew extends GridView {
    /**
     * Set in setAdapter; other methods also cast it to ArrangePageAdapter for getCount and
     * getIndexOfAddNewPage, so the same object has to be of both types before the first drag.
     */
    private ArrangePageActions adapter;
    /**
     * Column count used by animateReorder; -1 means onMeasure should derive it from columnWidth,
     * horizontalSpacing and the measured width.
     */
    private int numColumns;
    private int horizontalSpacing;

    /**
     * Hold time in milliseconds before the long-press runnable starts a drag; setDragResponseMS
     * changes it for later presses.
     */
    private long dragResponseMs = 500L;

    /**
     * Set by the long-press runnable and cleared after stopDrag; together with dragImageView it
     * decides in onTouchEvent whether moves drag the snapshot.
     */
    private boolean isDragging = false;
    /**
     * Returned by canMovable for every position that is not fixed, so false blocks all new drags.
     */
    private boolean isDragable = true;

    /**
     * Adapter position of the page being dragged: set from the press point on ACTION_DOWN, then
     * moved to the swap target in the pre-draw callback after each reorder, so it follows the page
     * as it moves.
     */
    private int dragPosition;
    /**
     * Position at which the current drag started; finishDelete compares its column with the
     * current dragPosition to adjust the return offset. It is -1 until the first drag.
     */
    private int selectedPosition = -1;
    private static final int ITEM_PADDING_PX = DeviceUtils.dipToPixels(
            PurpleRainApp.getLastInstance(), 20.0F);

    private Context context;

    private int statusBarHeight;
    private int actionBarSize;

    /**
     * Cell under the finger at ACTION_DOWN; it receives the delayed forwarded events and supplies
     * the drag snapshot. It is null when the press misses every cell.
     */
    private DragGridItemView dragStartItemView = null;
    /**
     * Floating snapshot added to the parent FrameLayout; while it is non-null onTouchEvent
     * consumes every event, and removeDragImage clears it.
     */
    private ImageView dragImageView;

    /**
     * Press point in the grid's own coordinates, also the start point for the snapshot in
     * createDragImage.
     */
    private int downX;
    private int downY;
    /**
     * Lift point set in onTouchEvent and read by finishDelete to place the returning snapshot.
     */
    private int upX;
    private int upY;
    /**
     * Last move point in grid coordinates; the scroll runnable compares dragY with the scroll
     * bounds and stopDrag maps the point to the drop cell.
     */
    private int dragX;
    private int dragY;
    /**
     * Wall-clock time of the press; a move of more than 30 pixels within tapDelayMs of it counts
     * as a swipe and cancels the delayed forwarding.
     */
    private long pressTime;
    private int touchOffsetY; // 控制手指按在bitmap的位置使用
    /**
     * Finger distance from the pressed cell's left edge, kept so the snapshot stays under the same
     * point of the finger. Example: a press at x 130 in a cell whose left is 100 gives 30.
     */
    private int touchOffsetX;
    /**
     * rawY minus y is the grid's offset on screen, so adding it turns a grid coordinate into a
     * screen coordinate.
     */
    private int rawOffsetY; // 事件的两个绝对坐标之间的差值
    private int rawOffsetX; // 事件的两个绝对坐标之间的差值
    private WindowManager windowManager;

    // drag image view LayoutParams.
    private WindowManager.LayoutParams dragLayoutParams;

    private final int initialPosition = 0;
    /**
     * Delay in milliseconds before touches reach the pressed cell, and the window in which a fast
     * move is treated as a swipe.
     */
    private final int tapDelayMs = 150;
    /**
     * Cleared while animateReorder runs and set again when it ends, so onSwapItem starts no new
     * swap in the middle of a 200 ms slide.
     */
    private boolean isSwapEnabled = true;
    private boolean isLongClickEnabled = true;
    private int currentPosition = 0;
    /**
     * True once setNumColumns has run; the constructor uses it to keep a column count given before
     * its body ran.
     */
    private boolean columnsAutoSet;
    private DragListener dragListener;
    private SizeChangedListener sizeChangedListener;
    private GridViewListener gridViewListener;

    private int columnWidth;

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Taken lazily from getParent() in createDragImage and cast to FrameLayout, so the grid must
     * sit directly inside a FrameLayout.
     */
    private FrameLayout parentLayout;
    /**
     * Runs the long-press runnable and the auto-scroll runnable on the thread that built the view.
     */
    private Handler mHandler;
    private Runnable mLongClickRunnable;
    private MotionEvent multiTouchEvent; // 多点触控事件
    private Instrumentation instrumentation = new Instrumentation();

    /**
     * Copy of the pressed cell's drawing cache shown by the snapshot; ACTION_MOVE and the scroll
     * runnable hide the source cell only once it exists, and removeDragImage recycles it.
     */
    private Bitmap dragBitmap;

    /**
     * Grid top in window coordinates, captured when the snapshot is created and subtracted from
     * its vertical position on every move.
     */
    private int windowTopOffset;

    /**
     * Builds the long-press runnable, then reads the window manager, status bar height and action
     * bar size; getStatusBarHeight casts the context to Activity, so any other context throws
     * ClassCastException here.
     */
    public DragGridViewNew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mHandler = new Handler();
        // 长按开始拖拽
        mLongClickRunnable = new Runnable() {
            // Posted on ACTION_DOWN after dragResponseMs and removed on ACTION_UP, ACTION_CANCEL,
            // a second pointer, or a move that leaves the cell or goes beyond 30 pixels, so it
            // only runs for a held press.
            @Override
            public void run() {
                // Positions rejected by canMovable, the first and last three and the two add-page
                // positions, never start a drag.
                if (!canMovable(dragPosition)) {
                    return;
                }
                // Child views exist only for visible rows, so the adapter position is turned into
                // a child index; a page scrolled out of view gives null and no drag.
                dragStartItemView = (DragGridItemView) getChildAt(dragPosition - getFirstVisiblePosition());
                if (dragStartItemView == null) {
                    return;
                }
                if (dragListener != null) {
                    dragListener.onBeginDrag(dragPosition);
                }
                isDragging = true;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                // The preference, 75 by default, is the snapshot opacity in percent; below 100 the
                // source cell is hidden at once and the adapter is told to keep it hidden, while
                // at 100 or more it stays until the finger moves more than 10 pixels.
                int transparency = PreferenceStore.instance().getInt("page_dragging_transparency", 75);
                if (transparency < 100) {
                    dragStartItemView.setVisibility(View.INVISIBLE);
                }
                setPageViewCtrlsVisible(dragStartItemView, View.INVISIBLE);
                adapter.beginDrag();
                if (transparency < 100) {
                    adapter.setHideItem(dragPosition);
                }

                // The trash bin is shown only with more than 26 items and a book that is not
                // self-service, the same count stopDrag checks before it allows a deletion.
                if (((ArrangePageAdapter) adapter).getCount() > 26
                        && !PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
                    adapter.showTrashBin(true);
                } else {
                    adapter.showTrashBin(false);
                }

                // 生成拖拽图片
                dragStartItemView.setDrawingCacheEnabled(true);
                // The drawing cache is copied with createBitmap because destroyDrawingCache below
                // releases it; if no cache was produced dragBitmap keeps its previous value.
                Bitmap drawingCache = dragStartItemView.getDrawingCache();
                if (drawingCache != null) {
                    dragBitmap = Bitmap.createBitmap(drawingCache);
                }
                dragStartItemView.destroyDrawingCache();

                // Saves the origin for finishDelete, whose offset correction compares it with the
                // position the page was moved to.
                selectedPosition = dragPosition;
                createDragImage(dragBitmap, downX, downY);
            }
        };

        this.setChildrenDrawingOrderEnabled(true); // 设置子View绘制顺序可修改
        this.context = context;

        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = getStatusBarHeight(context);

        // Resolves the theme's action bar size in pixels; the TypedArray is recycled right after
        // the read.
        TypedArray actionbarSizeTypedArray = context
                .obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        actionBarSize = (int) actionbarSizeTypedArray.getDimension(0, 0);

        actionbarSizeTypedArray.recycle();

        // The GridView constructor reads the numColumns attribute and calls setNumColumns before
        // this body runs; since numColumns and columnsAutoSet have no initializers, that value and
        // the flag survive here, so -1 is set only when no such call happened.
        if (!columnsAutoSet) {
            numColumns = -1;
        }
    }

    @SuppressLint("NewApi")
    public DragGridViewNew(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    /**
     * When false, canMovable refuses every position, so long presses no longer start drags; a drag
     * already running continues.
     */
    public void setIsDragable(boolean b) {
        isDragable = b;
    }

    /**
     * The superclass takes the adapter first; any adapter that does not implement
     * ArrangePageActions is then rejected with IllegalStateException.
     */
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof ArrangePageActions) {
            this.adapter = (ArrangePageActions) adapter;
        } else {
            throw new IllegalStateException(
                    "the adapter must be implements DragGridAdapter");
        }
    }

    /**
     * Also records the count locally and marks it as set, which stops onMeasure from deriving its
     * own count.
     */
    @SuppressLint("NewApi")
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        columnsAutoSet = true; // 标识已经设置过了
        this.numColumns = numColumns;
    }

    /**
     * columnWidth and horizontalSpacing are mirrored into fields because onMeasure reads its own
     * copies.
     */
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
        this.columnWidth = columnWidth;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        super.setHorizontalSpacing(horizontalSpacing);
        this.horizontalSpacing = horizontalSpacing;
    }

    /**
     * Only while numColumns is -1, fits as many columns of columnWidth plus gaps as the width
     * minus padding allows. Example: width 1000, column 300, spacing 60: 1000 / 300 = 3, but 3 ×
     * 300 + 2 × 60 = 1020 exceeds 1000, so 2. The result goes to the field only and is not
     * recomputed on later size changes.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (numColumns == -1) {
            int column;

            if (columnWidth > 0) {
                int screenWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec)
                        - getPaddingLeft() - getPaddingRight(), 0);
                column = (screenWidth / columnWidth);

                if (column > 0) {
                    // Make sure there's space between the views

                    while (column != 1
                            && ((columnWidth * column) + (column - 1)
                            * this.horizontalSpacing) > screenWidth) {
                        column--;
                    }
                } else {
                    // A column wider than the available space still gets one column; without any
                    // column width the count defaults to 2.
                    column = 1;
                }
            } else
                column = 2;

            numColumns = column;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDragResponseMS(long dragResponseMS) {
        this.dragResponseMs = dragResponseMS;
    }

    /**
     * Sees every event before interception and keeps the long-press timer, swipe detection and
     * delayed forwarding to the pressed cell in step; apart from the multi-touch move and
     * forwarded single-touch move, which return true early, each event still reaches super.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_DOWN");

                downX = (int) event.getX();
                downY = (int) event.getY();

                pressTime = Calendar.getInstance().getTimeInMillis();

                // pointToPosition gives INVALID_POSITION (-1) off every item; getChildAt then gets
                // an out-of-range index and returns null, and the early return below skips the
                // rest.
                dragPosition = pointToPosition(downX, downY);

                dragStartItemView = (DragGridItemView) getChildAt(dragPosition
                        - getFirstVisiblePosition());

                if (dragPosition == AdapterView.INVALID_POSITION) {
                    return super.dispatchTouchEvent(event);
                }

                // 长按开始拖拽
                if (isLongClickEnabled) mHandler.postDelayed(mLongClickRunnable,
                        dragResponseMs);

                // Offsets of the finger inside the cell and of the grid on screen, reused by
                // createDragImage, onDragMove and finishDelete to place the snapshot.
                touchOffsetY = downY - dragStartItemView.getTop();
                touchOffsetX = downX - dragStartItemView.getLeft();
                rawOffsetY = (int) (event.getRawY() - downY);
                rawOffsetX = (int) (event.getRawX() - downX);

                // Auto-scroll starts when the finger is in the top or bottom fifth; for a height
                // of 1000 the bounds are 200 and 800.
                scrollTopBound = getHeight() / 5;
                scrollBottomBound = getHeight() * 4 / 5;

                isPointerDown = false;

                // 移除多指触控的拖拽消息
                touchHandler.removeMessages(MSG_DISPATCH_MULTITOUCH);

                // 延时分发触控事件
                dispatchedToItem = false;
                // The pressed cell gets a synthesized down 150 ms later at the press point,
                // shifted to cell coordinates in touchHandler; if the finger swipes away sooner
                // the message is removed and the cell never sees the press.
                MotionEvent touchEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0);
                Message dispatchTouchMsg = Message.obtain(touchHandler, MSG_DISPATCH_TOUCH, touchEvent);
                touchHandler.sendMessageDelayed(dispatchTouchMsg, tapDelayMs);
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) event.getX();
                int moveY = (int) event.getY();

                System.out.println("DragGridView - isTouchInItem--->>>" + isTouchInItem(dragStartItemView, moveX, moveY));
                // Any exit from the pressed cell, or more than 30 pixels on either axis, cancels
                // the pending long press.
                if ((!isTouchInItem(dragStartItemView, moveX, moveY) || Math.abs(moveX - downX) > 30 || Math.abs(moveY - downY) > 30) && isLongClickEnabled)
                    mHandler.removeCallbacks(mLongClickRunnable);

                // After a 10 pixel move with a snapshot already made, the source cell is hidden
                // and the adapter hides its position, so the gap shows under the snapshot.
                if (Math.abs(moveX - downX) > 10 || Math.abs(moveY - downY) > 10) {
                    if (dragStartItemView != null) {
                        if (dragStartItemView.getVisibility() == View.VISIBLE) {
                            if (dragBitmap != null) {
                                dragStartItemView.setVisibility(View.INVISIBLE);
                                adapter.setHideItem(dragPosition);
                            }
                        }
                    }
                }

                // 拖动距离超过一定值，则取消拖拽响应
                if (Calendar.getInstance().getTimeInMillis() - pressTime < tapDelayMs
                        && (Math.abs(moveX - downX) > 30
                        || Math.abs(moveY - downY) > 30)) {
                    // A move of more than 30 pixels within tapDelayMs of the press is a swipe: the
                    // queued down is dropped and the event goes on to super so the grid can
                    // scroll.
                    touchHandler.removeMessages(MSG_DISPATCH_TOUCH); // 移除handler中的事件
                    System.out.println("DragGridView - ACTION_MOVE--->>>moved!");
                    break;
                }

                // With two or more fingers the event is rebuilt by EasyTouchListener, sent to the
                // cell without delay and consumed, so super never sees it.
                if (isPointerDown) {
                    // 多指触控移动
                    System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_POINTER_MOVE count = " + event.getPointerCount());
                    MotionEvent moveMultiEvent = EasyTouchListener.generateMutliTouchEvent(event);

                    // 分发多指触控事件
                    Message dispatchMutilTouchMsg = Message.obtain(touchHandler, MSG_DISPATCH_MULTITOUCH, moveMultiEvent);
                    touchHandler.sendMessageDelayed(dispatchMutilTouchMsg, 0);
                    return true;
                } else {
                    System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_MOVE count = " + event.getPointerCount());

                    // 如果处于分发范围内且当前尚未获取拖拽事件，则继续分发触摸事件
                    if (dispatchedToItem && !isDragging) {
                        // Once the delayed down has reached the cell and no drag has begun, each
                        // move is copied and queued with the same 150 ms delay, keeping its order
                        // behind the down, and consumed so the grid does not scroll.
                        MotionEvent moveEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, event.getX(), event.getY(), 0);
                        Message dispatchTouchMoveMsg = Message.obtain(touchHandler, MSG_DISPATCH_TOUCH, moveEvent);
                        touchHandler.sendMessageDelayed(dispatchTouchMoveMsg, tapDelayMs);
                        return true;
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_UP");

                // These locals shadow the upX and upY fields, which onTouchEvent sets instead.
                int upX = (int) event.getX();
                int upY = (int) event.getY();
                // 判断时间内事件是否有移动，若有移动，则不触发 —— 长按移动不记录时间，故此时为抬起动作
                if (Calendar.getInstance().getTimeInMillis() - pressTime < tapDelayMs
                        && (Math.abs(upX - downX) > 30
                        || Math.abs(upY - downY) > 30)) {
                    // A quick flick that lifts within tapDelayMs after more than 30 pixels is not
                    // forwarded, so the cell sees neither press nor release.
                    touchHandler.removeMessages(MSG_DISPATCH_TOUCH); // 移除handler中的事件
                    break;
                }

                // 不论何种情况，此时都应该分发事件
                MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, event.getX(), event.getY(), 0);
                // The release is queued with the same delay so it reaches the cell after any
                // pending down and moves.
                Message dispatchTouchUpMsg = Message.obtain(touchHandler, MSG_DISPATCH_TOUCH, upEvent);
                touchHandler.sendMessageDelayed(dispatchTouchUpMsg, tapDelayMs);

                // Lifting ends both the pending long press and the auto-scroll loop.
                if (isLongClickEnabled) mHandler.removeCallbacks(mLongClickRunnable);
                mHandler.removeCallbacks(mScrollRunnable);
                break;
            case MotionEvent.ACTION_CANCEL:
                System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_CANCEL count = " + event.getPointerCount());
                // Cancel only stops the long press; messages already queued in touchHandler still
                // run.
                if (isLongClickEnabled) mHandler.removeCallbacks(mLongClickRunnable);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_POINTER_DOWN count = " + event.getPointerCount());
                // A second finger means no drag: the long press and any pending single-touch
                // forwarding are cancelled before the multi-touch down is forwarded at once.
                if (isLongClickEnabled) mHandler.removeCallbacks(mLongClickRunnable);
                touchHandler.removeMessages(MSG_DISPATCH_TOUCH); // 移除handler中的单指触摸事件

                // 标识当前为多指触控
                isPointerDown = true;
                MotionEvent multiTouchDownEvent = EasyTouchListener.generateMutliTouchEvent(event);

                // 分发多指触控事件
                Message dispatchMutilTouchMsg = Message.obtain(touchHandler, MSG_DISPATCH_MULTITOUCH, multiTouchDownEvent);
                touchHandler.sendMessageDelayed(dispatchMutilTouchMsg, 0);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                // The flag is cleared on the first finger lift, so later moves go back to the
                // single-touch path.
                isPointerDown = false;
                MotionEvent multiTouchUpEvent = EasyTouchListener.generateMutliTouchEvent(event);

                // 分发多指触控事件
                Message dispatchMutilTouchUpMsg = Message.obtain(touchHandler, MSG_DISPATCH_MULTITOUCH, multiTouchUpEvent);
                touchHandler.sendMessageDelayed(dispatchMutilTouchUpMsg, 0);
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Tests a grid-coordinate point against the view's bounds, edges included; a null view counts
     * as outside, which at ACTION_MOVE cancels the long press.
     */
    private boolean isTouchInItem(View view, int x, int y) {
        if (view == null)
            return false;

        int left = view.getLeft(); // 左边界
        int top = view.getTop(); // 上边界
        if (x < left || x > (left + view.getWidth())) {
            return false;
        }

        return !(y < top || y > (top + view.getHeight()));
    }

    /**
     * Message codes for touchHandler; ACTION_DOWN and ACTION_POINTER_DOWN remove pending messages
     * by these codes.
     */
    private static final int MSG_DISPATCH_TOUCH = 1101;
    private static final int MSG_DISPATCH_MULTITOUCH = 1102;
    private boolean isPointerDown = false; // 标识是否开始多指触控操作
    /**
     * Set when the first forwarded event reaches the cell and reset on each press; ACTION_MOVE
     * keeps forwarding only while it is true.
     */
    private boolean dispatchedToItem = false;

    /**
     * 触控事件的延时分发
     */
    private Handler touchHandler = new Handler() {
        // Runs on the thread that built the view. Each message holds a MotionEvent obtained in
        // dispatchTouchEvent; a copy is shifted into the cell's coordinates, sent to the cell, and
        // both events are recycled.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISPATCH_TOUCH:
                    // A press that missed every cell leaves no target, so the message is only
                    // logged.
                    if (dragStartItemView == null) {
                        AppLogger.error("DragGridView", "handleMessage--->mStartDragItemView==null!");
                        return;
                    }

                    System.out.println("DragGridView - MSG_DISPATCHTOUCHEVENT--->>>");
                    MotionEvent event = (MotionEvent) msg.obj;
                    // Example: an event at (130, 240) over a cell whose left and top are (100,
                    // 200) reaches the cell at (30, 40).
                    MotionEvent e = MotionEvent.obtain(event);
                    event.recycle();
                    e.offsetLocation(-dragStartItemView.getLeft(), -dragStartItemView.getTop());

                    dispatchedToItem = true;

                    dragStartItemView.setDisallowInterrupt(true); // 设置该Item禁止DragGridView拦截触控事件
                    dragStartItemView.dispatchTouchEvent(e);
                    e.recycle();
                    break;
                case MSG_DISPATCH_MULTITOUCH:
                    if (dragStartItemView == null) {
                        AppLogger.error("DragGridView", "handleMessage--->mStartDragItemView==null!");
                        return;
                    }
                    System.out.println("DragGridView - MSG_DISPATCHMULTITOUCHEVENT--->>>");
                    MotionEvent evt = (MotionEvent) msg.obj;
                    // The multi-touch copy in multiTouchEvent is shifted by the start cell's left
                    // and top, so the cell receives coordinates relative to itself; as on the
                    // single-touch path, the queued event and the copy are recycled.
                    multiTouchEvent = MotionEvent.obtain(evt);
                    evt.recycle();
                    multiTouchEvent.offsetLocation(-dragStartItemView.getLeft(), -dragStartItemView.getTop());

                    dragStartItemView.setDisallowInterrupt(true); // 设置该Item禁止DragGridView拦截触控事件
                    dragStartItemView.dispatchTouchEvent(multiTouchEvent);
                    multiTouchEvent.recycle();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 每次拖动完毕确定swap事件时保存拖动的source及destination以免滑动距离过小导致每次都要进行swap
     */
    private int lastSwapResult = -1;
    /**
     * onSwapItem returns early when the target and source equal this recorded pair; finishDelete
     * resets both to -1 at the end of a drag.
     */
    private int lastSwapFrom = -1;
    // 标识是否允许返回拦截事件
    boolean interceptEnabled = false;

    /**
     * Returns true for every event, so the grid owns each gesture from its start and children only
     * get the touches that touchHandler dispatches to them directly.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        System.out.println("DragGridView - onInterceptTouchEvent---------------->>>" + interceptEnabled);
        return true;
    }

    /**
     * Tracks the pointer during a gesture; velocity holds its speed in pixels per second, and
     * calculateHit refuses swaps at 400 or more.
     */
    private VelocityTracker velocityTracker = null;
    private float velocity = 0f;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Exceptions in velocity tracking are printed and ignored, so the drag handling below
        // always runs.
        try {
            final int actionIndex = ev.getActionIndex();
            final int action = ev.getActionMasked();
            final int pointerId = ev.getPointerId(actionIndex);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        velocityTracker.clear();
                    }
                    velocityTracker.addMovement(ev);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    velocity = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    velocityTracker.addMovement(ev);
                    // Units of 1000 give pixels per second; the speed is the length of the
                    // velocity vector, so vX 300 and vY 400 give 500.
                    velocityTracker.computeCurrentVelocity(1000);
                    float vX = VelocityTrackerCompat
                            .getXVelocity(velocityTracker, pointerId);
                    float vY = VelocityTrackerCompat
                            .getYVelocity(velocityTracker, pointerId);
                    velocity = (float) Math.sqrt(vX * vX + vY * vY);
                    AppLogger.debug("", "velocity: " + velocity);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // While the snapshot is dragged the grid consumes every event and never passes it to
        // super, so it does not scroll by touch; mScrollRunnable scrolls it instead.
        if (isDragging && dragImageView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    dragX = (int) ev.getX();
                    dragY = (int) ev.getY();
                    onDragMove(dragX, dragY);
                    break;
                case MotionEvent.ACTION_UP:
                    upX = (int) ev.getX();
                    upY = (int) ev.getY();
                    stopDrag();
                    isDragging = false;
                    break;
            }

            return true;
        } else if (!isDragging && dragImageView != null) {
            // A snapshot that outlives the drag, while its removal or return animation is pending,
            // still absorbs events; a lift then runs stopDrag again.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    upX = (int) ev.getX();
                    upY = (int) ev.getY();
                    stopDrag();
                    isDragging = false;
                    break;
            }

            return true;
        }
        // Without a snapshot the normal GridView handling scrolls and clicks.
        boolean bRet = super.onTouchEvent(ev);
        System.out.println("DragGridView - onTouchEvent--->>>bRet = " + bRet);

        return bRet;
    }

    /**
     * Places the snapshot over the pressed cell with the opacity preference applied, then grows it
     * by 8 % over 200 ms; the parameters shadow the fields of the same name.
     */
    private void createDragImage(Bitmap bm, int downX, int downY) {

        // The grid's window position is taken once here; onDragMove reuses windowTopOffset on
        // every move.
        int[] location = new int[]{0, 0};
        getLocationInWindow(location);
        windowTopOffset = location[1];

        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.x = downX - touchOffsetX + rawOffsetX
                + WrendaCommonUtils.getViewLocation(DragGridViewNew.this);
        // Example: a press at y 130 in a cell with top 100 (touchOffsetY 30), rawOffsetY 250 and
        // windowTopOffset 200 gives 130 − 30 + 250 − 200 = 150.
        if (getNumColumns() == 4) {
        dragLayoutParams.y = downY - touchOffsetY + rawOffsetY
                -windowTopOffset;
        } else {
            dragLayoutParams.y = downY - touchOffsetY + rawOffsetY
                    -windowTopOffset;
        }
        // The snapshot takes the cell's measured size so the image keeps the cell's proportions.
        dragLayoutParams.width = dragStartItemView.getMeasuredWidth();
        dragLayoutParams.height = dragStartItemView.getMeasuredHeight();

        // Opacity preference as a percent, 75 by default, so alpha is 0.75; dragLayoutParams only
        // carries values, and the alpha takes effect through setAlpha on the ImageView.
        int transparency = PreferenceStore.instance().getInt("page_dragging_transparency", 75);
        float fAlpha = (float)transparency;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;// 让图片下面的区域透明
        dragLayoutParams.alpha = fAlpha / 100.0f;

        dragImageView = new ImageView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dragLayoutParams.width, dragLayoutParams.height);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = dragLayoutParams.x;
        lp.topMargin = dragLayoutParams.y;
        dragImageView.setAlpha(dragLayoutParams.alpha);
        dragImageView.setImageBitmap(bm);
        // parentLayout is cached after the first drag.
        if (parentLayout == null) {
            parentLayout = (FrameLayout) getParent();
        }
        parentLayout.addView(dragImageView, lp);
        // The 8 % growth is undone in finishDelete by scaling back by the same amount.
        dragImageView.animate().scaleXBy(0.080f).scaleYBy(0.080f).setInterpolator(
                new AccelerateDecelerateInterpolator()).setDuration(200);
    }

    private void removeDragImage() {
        if (dragImageView != null) {
            // Removal is posted to run after the current callback, such as the end of an
            // animation; it recycles the bitmap, detaches the snapshot and clears the field, which
            // lets onTouchEvent fall back to normal handling.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(null != dragBitmap){
                            dragBitmap.recycle();
                            dragBitmap = null;
                        }
                        parentLayout.removeView(dragImageView);
                        dragImageView = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Moves the snapshot with the finger using the same formula as createDragImage, then checks
     * for a swap or merge under the finger and keeps the auto-scroll loop running.
     */
    private void onDragMove(int x, int y) {

        dragLayoutParams.x = x - touchOffsetX + rawOffsetX
                + WrendaCommonUtils.getViewLocation(DragGridViewNew.this);
        if (getNumColumns() == 4) {
            dragLayoutParams.y = y - touchOffsetY + rawOffsetY
                    - windowTopOffset;
        } else {
            dragLayoutParams.y = y - touchOffsetY + rawOffsetY
                    - windowTopOffset;
        }
        // The FrameLayout params created in createDragImage are updated in place and reapplied.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dragImageView
                .getLayoutParams();
        lp.leftMargin = dragLayoutParams.x;
        lp.topMargin = dragLayoutParams.y;

        parentLayout.updateViewLayout(dragImageView, lp);

        if (dragStartItemView == null) {
            AppLogger.error("DragGridViewNew", "onDragItem--->mStartDragItemView == null!");
            return;
        }

        AppLogger.debug("drag_log", "onSwapItem");
        // For other column counts the status bar height is removed from y before hit testing; for
        // 4 columns it is added back, so y is unchanged. Example with a 60 pixel bar: y 500
        // becomes 440, or stays 500 with 4 columns.
        y = y - statusBarHeight;
        if (getNumColumns() == 4) {
            y = y + statusBarHeight;
        }
        onSwapItem(x, y);
        // Posting on every move restarts the scroll loop, which reposts itself while the finger
        // stays near an edge.
        mHandler.post(mScrollRunnable);
    }

    /*
     * 滑动调整位置
     */
    private void onSwapItem(int x, int y) {
        // Decides per move what the dragged page does over the cell at (x, y): a swap reorders the
        // adapter at once and animates the other cells, a merge only highlights the target until
        // stopDrag, and nothing changes when calculateHit returns NONE.
        int index = pointToPosition(x, y);

        AppLogger.debug("DragGridViewNew", "onSwapItem--->index = " + index + ", mDragPosition = " + dragPosition);
        // Outside every cell any merge highlight is dropped.
        if (index == -1) {
            clearMergingItems();
            return;
        }

        // Repeated moves over the same target from the same source are ignored until the pair
        // changes.
        if (index == this.lastSwapResult && this.dragPosition == this.lastSwapFrom) {
            AppLogger.debug("DragGridViewNew", "reorderItems--->filtered! from = " + this.dragPosition + ", to = " + index);
            return;
        }

        // Positions 1 and count − 2 can take a merge only when empty; a swap there is recorded,
        // but canMovable below rejects these positions, so the adapter is never reordered onto
        // them.
        if (index == 1 || index == this.getCount() - 2) // 左空白页或右空白页
        {
            DragGridItemView viewHit = (DragGridItemView) getChildAt(index - getFirstVisiblePosition());
            // A missing or filled edge cell clears the highlight and then fails canMovable.
            if (viewHit == null || viewHit.hasPhotoAdded()) {
                clearMergingItems();
            } else {
                if (index != dragPosition && index != -1 && isSwapEnabled) {
                    AppLogger.debug("DragGridViewNew1", "onSwapItem_Merge--->index = " + index + ", mDragPosition = " + dragPosition);
                    HitResult hitResult = calculateHit(index, x, y);

                    if (hitResult.getHitMode() == HitMode.HITMODE_MERGE) {
                        mergeWithItem(index);

                        return;
                    } else {
                        clearMergingItems();

                        if (hitResult.getHitMode() == HitMode.HITMODE_NONE) {
                            AppLogger.debug("DragGridViewNew", "onSwapItem_Merge--->Hit Mode = None! index = " + index);
                            return;
                        } else {
                            AppLogger.debug("DragGridViewNew1", "onSwapItem_Merge--->Hit Mode = Swap!");
                            lastSwapResult = hitResult.getResultIndex();
                            lastSwapFrom = dragPosition;
                        }
                    }
                }
            }
        }

        // Fixed positions, as listed in canMovable, are never swap or merge targets.
        if (!canMovable(index))
            return;

        // Swaps also wait until a running animateReorder has finished, through isSwapEnabled.
        if (index != dragPosition && index != -1 && isSwapEnabled) {
            AppLogger.debug("DragGridViewNew", "onSwapItem_Merge--->index = " + index + ", mDragPosition = " + dragPosition);
            HitResult hitResult = calculateHit(index, x, y);
            if (hitResult.getHitMode() == HitMode.HITMODE_MERGE) {
                mergeWithItem(index);

                return;
            } else {
                clearMergingItems();

                if (hitResult.getHitMode() == HitMode.HITMODE_NONE) {
                    AppLogger.debug("DragGridViewNew", "onSwapItem_Merge--->Hit Mode = None! index = " + index);
                    return;
                } else {
                    AppLogger.debug("DragGridViewNew", "onSwapItem_Merge--->Hit Mode = Swap!");
                    lastSwapResult = hitResult.getResultIndex();
                    lastSwapFrom = dragPosition;
                }
            }

            // The page is moved in the adapter and its new position hidden, so the gap stays where
            // the snapshot is.
            adapter.reorderItems(dragPosition, hitResult.getResultIndex());
            adapter.setHideItem(hitResult.getResultIndex());

            final int resultIndex = hitResult.getResultIndex();
            final ViewTreeObserver observer = getViewTreeObserver();
            // Runs once after the adapter change is laid out but before it is drawn, so the cells
            // can be animated from their old spots; dragPosition takes the new index only then.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    AppLogger.debug("DragGridViewNew", "addOnPreDrawListener--->index = " + resultIndex + ", mDragPosition = " + dragPosition);
                    observer.removeOnPreDrawListener(this);
                    animateReorder(dragPosition, resultIndex);

                    dragPosition = resultIndex;

                    return true;
                }
            });
        }
    }

    /**
     * Highlights one target: other highlights are cleared first, so mergingPositions holds at most
     * one position after this; a cell already merging is left alone.
     */
    private void mergeWithItem(int index) {
        DragGridItemView viewHit = (DragGridItemView) getChildAt(index - getFirstVisiblePosition());
        if (viewHit != null && !viewHit.isMerging()) {
            AppLogger.debug("DragGridViewNew", "onSwapItem_Merge--->Hit Mode = Merge! index = " + index);
            clearMergingItems();
            viewHit.setMerging(true);
            mergingPositions.add(index);

            animateItemScale(viewHit, true, null);
        }
    }

    /**
     * Shrinks each highlighted visible cell back and clears its merging flag; the list is emptied
     * even for cells that scrolled out of view.
     */
    private void clearMergingItems() {
        for (int i = 0; i < mergingPositions.size(); i++) {
            final DragGridItemView viewHit_Prev = (DragGridItemView) getChildAt(mergingPositions.get(i) - getFirstVisiblePosition());

            if (viewHit_Prev != null) {
                viewHit_Prev.setMerging(false);

                animateItemScale(viewHit_Prev, false, new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.cancel();
                        viewHit_Prev.clearAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
            }
        }

        mergingPositions.clear();
    }

    /**
     * Scales a cell around its centre between 1.0 and 1.08, growing when forward is true and
     * shrinking otherwise, over ANIMATION_TIME.
     */
    private void animateItemScale(final DragGridItemView viewHit, boolean forward, Animator.AnimatorListener listener) {
        float startX, endX, startY, endY;
        if (!forward) {
            startX = 1.08f;
            endX = 1.0f;
            startY = startX;
            endY = endX;
        } else {
            startX = 1.0f;
            endX = 1.08f;
            startY = startX;
            endY = endX;

        }

        ViewAnimationUtil.doScaleAnimation(viewHit,
                ANIMATION_TIME,
                true,
                startX, endX, startY, endY,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                new Animation.AnimationListener() {


                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
    }

    private static final int ANIMATION_TIME = 200;

    /**
     * Classifies a drop on cell index as NONE, SWAP or MERGE and gives the final index, which may
     * be a neighbour of the target. The result starts as index with NONE, so every early return
     * below leaves the page where it is.
     */
    private HitResult calculateHit(int index, int x, int y) {
        HitResult hitResult = new HitResult();
        hitResult.setResultIndex(index);

        AppLogger.debug("DragGridViewNew", "onSwapItem_Merge--->index = " + index + ", mDragPosition = " + dragPosition + ", [" + x + ", " + y + "]");

        // Child views are looked up by visible offset; when the dragged page's cell is off screen,
        // the pressed cell stands in for it.
        DragGridItemView viewHit = (DragGridItemView) getChildAt(index - getFirstVisiblePosition());
        DragGridItemView viewDrag = (DragGridItemView) getChildAt(dragPosition - getFirstVisiblePosition());

        AppLogger.debug("DragGridViewNew", "onSwapItem_Merge--->" + index + ": ["
                + viewHit.getLeft() + ", " + viewHit.getTop() + ", "
                + viewHit.getWidth() + ", " + viewHit.getHeight() + "]");

        if (viewHit == null) {
            AppLogger.error("DragGridViewNew", "onSwapItem_Merge--->viewHit==null!");
            return hitResult;
        }

        viewHit.updateHitRect(index);

        if (viewDrag == null) {
            AppLogger.error("DragGridViewNew", "onSwapItem_Merge--->viewDrag==null!");
            viewDrag = dragStartItemView;
        }
        if (viewDrag == null) {
            AppLogger.error("DragGridViewNew", "onSwapItem_Merge--->mStartDragItemView==null!");
            return hitResult;
        }

        // 首末空白页：仅当拖动的是单图页且目标无图片时可用
        if ((index == 1 || index == this.getCount() - 2)
                && !(!viewHit.hasPhotoAdded()
                && viewDrag.hasPhotoAdded()
                && viewDrag.getPhotoSlotCount() <= 1
                && !PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook())) {
            // Reached for the edge cells 1 and count − 2 unless a filled page with at most one
            // photo slot is dropped on an empty one in a book that is not self-service; the result
            // stays NONE.
            return hitResult;
        }

        // Merging is considered only onto an empty edge cell, or when both pages have photos,
        // their slot counts add up to at most 6 and the book is not self-service; otherwise the
        // drop is a plain swap. Example: 4 slots onto 3 slots gives 7, so swap.
        if (!((index == 1 && !viewHit.hasPhotoAdded()) // 拖动到空白首页
                || (index == this.getCount() - 2 && !viewHit.hasPhotoAdded()) // 拖动到空白末页
                || (viewHit.hasPhotoAdded() && viewDrag.hasPhotoAdded()
                && viewHit.getPhotoSlotCount() + viewDrag.getPhotoSlotCount() <= 6
                && !PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()))) {
            hitResult.setHitMode(HitMode.HITMODE_SWAP);
            return hitResult;
        }

        // Outside the edge cells a text-only page, dragged or targeted, always swaps.
        if ((index != 1 && index != this.getCount() - 2)
                && (viewHit.isTextOnly() || viewDrag.isTextOnly())) { // 拖动或目标为纯文本
            hitResult.setHitMode(HitMode.HITMODE_SWAP);
            return hitResult;
        }

        // Dragging backward. In the same row the left area swaps and the centre merges, while the
        // right area leaves NONE. Across rows the centre merges, the left swaps at index, and the
        // right swaps after the target unless it ends its row. Example: 4 columns, dragging 9 onto
        // 6: rows 2 and 1 differ and 6 % 4 = 2, so a hit on the right area gives 7.
        if (dragPosition > index) // 拖动位置在目标位置之后
        {
            // 如果拖动到的位置和原位置在同一行
            if (Math.abs(index - dragPosition) < getNumColumns()
                    && (index / getNumColumns() == dragPosition / getNumColumns())) {
                if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_LEFT)
                    hitResult.setHitMode(HitMode.HITMODE_SWAP);
                else if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_CENTER)
                    hitResult.setHitMode(HitMode.HITMODE_MERGE);
            } else {
                if (index % getNumColumns() == getNumColumns() - 1) // 行末位
                {
                    if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_RIGHT)
                        hitResult.setHitMode(HitMode.HITMODE_SWAP);
                    else if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_CENTER)
                        hitResult.setHitMode(HitMode.HITMODE_MERGE);
                    else if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_LEFT)
                        hitResult.setHitMode(HitMode.HITMODE_SWAP);
                } else if ((index % getNumColumns()) < (getNumColumns() - 1))
                {
                    if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_RIGHT) {
                        hitResult.setHitMode(HitMode.HITMODE_SWAP);
                        hitResult.setResultIndex(index + 1);
                    } else if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_LEFT)
                        hitResult.setHitMode(HitMode.HITMODE_SWAP);
                    else if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_CENTER)
                        hitResult.setHitMode(HitMode.HITMODE_MERGE);
                }
            }
        } else if (dragPosition < index) { // 拖动位置在目标位置之前
            // Dragging forward mirrors those rules: in the same row the right area swaps and the
            // centre merges; across rows a left-area hit lands before the target unless it starts
            // its row. Example: 4 columns, dragging 2 onto 9 and hitting its left area gives 8.
            if (Math.abs(index - dragPosition) < getNumColumns()
                    && (index / getNumColumns() == dragPosition / getNumColumns())) {
                if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_RIGHT) // 交换点在目标元素的右边
                    hitResult.setHitMode(HitMode.HITMODE_SWAP);
                else if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_CENTER)
                    hitResult.setHitMode(HitMode.HITMODE_MERGE);
            } else {
                if (index % getNumColumns() == 0) {
                    if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_RIGHT)
                        hitResult.setHitMode(HitMode.HITMODE_SWAP);
                    else if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_LEFT)
                        hitResult.setHitMode(HitMode.HITMODE_SWAP);
                    else if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_CENTER)
                        hitResult.setHitMode(HitMode.HITMODE_MERGE);
                } else if (index % getNumColumns() > 0) {
                    if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_LEFT) {
                        hitResult.setHitMode(HitMode.HITMODE_SWAP);
                        hitResult.setResultIndex(index - 1);
                    } else if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_RIGHT)
                        hitResult.setHitMode(HitMode.HITMODE_SWAP);
                    else if (viewHit.checkHitArea(x, y) == DragGridItemView.HitArea.HIT_CENTER)
                        hitResult.setHitMode(HitMode.HITMODE_MERGE);
                }
            }
        }

        // 拖动速度过快时不交换
        if (velocityTracker != null && velocity >= 400
                && hitResult.getHitMode() == HitMode.HITMODE_SWAP) {
            // A swap is refused while the finger moves at 400 pixels per second or faster, so fast
            // passes over cells do not reorder; merges are not affected.
            hitResult.setHitMode(HitMode.HITMODE_NONE);
        }

        return hitResult;
    }

    /**
     * Animates scaleX and scaleY together; the caller sets duration and interpolator.
     */
    private AnimatorSet createScaleAnimator(View view, float startX, float endX,
                                            float startY, float endY) {
        ObjectAnimator animatorX = ObjectAnimator
                .ofFloat(view, "scaleX", startX, endX);
        ObjectAnimator animatorY = ObjectAnimator
                .ofFloat(view, "scaleY", startY, endY);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX, animatorY);

        return animatorSet;
    }

    /**
     * Animates translationX and translationY together; the caller sets duration and interpolator.
     */
    private AnimatorSet createTranslateAnimator(View view, float startX,
                                                float endX, float startY, float endY) {
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "translationX",
                startX, endX);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "translationY",
                startY, endY);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX, animatorY);

        return animatorSet;
    }

    /**
     * After the adapter moved a page from oldPosition to newPosition, each cell in between shows
     * content shifted by one; it is slid from its previous neighbour's spot back to zero over 200
     * ms.
     */
    private void animateReorder(int oldPosition, int newPosition) {
        boolean isForward = newPosition > oldPosition;
        List<Animator> animations = new LinkedList<Animator>();
        if (isForward) {
            for (int pos = oldPosition; pos < newPosition; pos++) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                System.out.println(pos);
                if (view == null) {
                    AppLogger.error("DragGridView", "animateReorder--->view==null!");
                    continue;
                }

                // Moving forward, each cell's new content came from the next position; at the end
                // of a row that is the first column of the next row. Example: 4 columns, pos 3
                // starts at (−3 × width, +height).
                if ((pos + 1) % numColumns == 0) {
                    float offsetX = -view.getWidth() * (numColumns - 1);
                    float offsetY = view.getHeight();
                    animations.add(createTranslateAnimator(view, offsetX, 0, offsetY, 0));
                } else {
                    float offsetX = view.getWidth();
                    animations.add(createTranslateAnimator(view, offsetX, 0, 0, 0));
                }
            }
        } else {
            for (int pos = oldPosition; pos > newPosition; pos--) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                if (view == null) {
                    AppLogger.error("DragGridView", "animateReorder--->view==null!");
                    continue;
                }

                // Moving backward, content came from the previous position; at the start of a row
                // that is the last column of the row above, so it starts at ((numColumns − 1) ×
                // width, −height).
                if ((pos + numColumns) % numColumns == 0) {
                    float offsetX = view.getWidth() * (numColumns - 1);
                    float offsetY = -view.getHeight();
                    animations.add(createTranslateAnimator(view, offsetX, 0,
                            offsetY, 0));
                } else {
                    float offsetX = -view.getWidth();
                    float offsetY = 0;
                    animations.add(createTranslateAnimator(view, offsetX, 0,
                            offsetY, 0));
                }
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animations);
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                isSwapEnabled = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                isSwapEnabled = false;
            }
        });
        animatorSet.start();
    }

    /**
     * Lets callers end an active drag from outside; it does nothing when no drag is running.
     */
    public void forceStopDrag() {
        if (isDragging) {
            stopDrag();
            isDragging = false;
        }
    }

    /**
     * Ends a drag in one of three ways: merge into the highlighted cell, delete when dropped on
     * the centre of the last item, or send the snapshot back to its slot through finishDelete.
     * Each way also calls endDrag on the adapter.
     */
    private void stopDrag() {
        if (mergingPositions.size() > 0) {
            AppLogger.debug("DragGridViewNew", "onStopDrag--->mergeItems, m_ary_ZoomedIndex size = " + mergingPositions.size());
            // mergeWithItem keeps at most one highlighted position, so this loop merges once: it
            // shows hidden visible cells, merges dragPosition into the target and tears down the
            // drag.
            for (int i = 0; i < mergingPositions.size(); i++) {
                AppLogger.debug("DragGridViewNew", "onStopDrag--->mergeItems, index = " + String.valueOf(mergingPositions.get(i)) + ", mDragPosition = " + dragPosition);
                View view = getChildAt(dragPosition - getFirstVisiblePosition());
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    setPageViewCtrlsVisible(view, View.VISIBLE);
                }

                int vis_first = getFirstVisiblePosition();
                int vis_last = getLastVisiblePosition();
                // Runs from the first visible position up to two before the last visible one,
                // showing any child still hidden.
                for (int vis = vis_first; vis < vis_last - 1; vis++) {
                    View childView = getChildAt(vis - vis_first);
                    if (childView != null) {
                        if (childView.getVisibility() != View.VISIBLE) {
                            childView.setVisibility(View.VISIBLE);
                            setPageViewCtrlsVisible(childView, View.VISIBLE);
                        }
                    }
                }

                adapter.mergeItems(dragPosition, mergingPositions.get(i));
                adapter.setHideItem(-1);
                removeDragImage();

                adapter.showTrashBin(false);

                if (null != dragListener) {
                    dragListener.onEndDrag(dragPosition);
                }

                adapter.endDrag();
            }

            clearMergingItems();
            return;
        } // end zoom-merge

        // With 26 items or fewer no deletion is possible: finishDelete is posted to run after this
        // event, while endDrag is called at once.
        if(((ArrangePageAdapter) adapter).getCount() <= 26) {
            AppLogger.error("DragGridViewNew", "onStopDrag--->count is minium! cannot delete page.");

            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    finishDelete();
                }
            });

            adapter.endDrag();
            return;
        } else {
            AppLogger.debug("DragGridViewNew", "onStopDrag--->index = " + (dragPosition - getFirstVisiblePosition()));

            if (dragListener != null) {
                // The drop cell comes from the last move point, not the lift point.
                int index = pointToPosition(dragX, dragY);

                // Deletion through the trash bin needs the drop on the last item in a book that is
                // not self-service; other drops fall through to finishDelete below.
                if(index == ((ArrangePageAdapter) adapter).getCount()-1
                        && !PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
                    DragGridItemView dragPageView = (DragGridItemView) getChildAt(index - getFirstVisiblePosition());
                    int ty = dragY - dragPageView.getTop();
                    int tx = dragX - dragPageView.getLeft();

                    int w = dragPageView.getWidth();
                    int h = dragPageView.getHeight();

                    // 拖动到中间只能删除
                    if (tx < (0.33333334f * w) || tx > (0.6666667f * w)
                            || ty < (0.33333334f * h) || ty > (0.6666667f * h)) {
                        // Reached when the drop is outside the middle third on either axis; for a
                        // width of 300, tx must lie between 100 and 200 to delete. Such drops send
                        // the snapshot back to its slot.
                        AppLogger.debug("DragGridViewNew", "onStopDrag--->not in trashbin area");

                        finishDelete();

                        adapter.endDrag();
                        return;
                    }

                    // Runs after the snapshot has shrunk to nothing: shows the slot again, clears
                    // the hidden item, removes the snapshot and trash bin, and ends the drag.
                    AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            View view = getChildAt(dragPosition - getFirstVisiblePosition());
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                                setPageViewCtrlsVisible(view, View.VISIBLE);
                            }
                            adapter.setHideItem(-1);
                            removeDragImage();

                            adapter.showTrashBin(false);
                            if (null != dragListener) {
                                dragListener.onEndDrag(dragPosition);
                            }

                            adapter.endDrag();
                        }
                    };

                    animateDropIntoTrash(listener);
                    // The listener hears of the deletion right away, while the shrink animation is
                    // still running.
                    dragListener.onDeleteByTrashBin(dragPosition);
                    return;
                }
            }

            finishDelete();

            adapter.endDrag();
        }

    }

    /**
     * 完成删除或拖动到X位置后，对页面的删除或返回原位置操作
     */
    private void finishDelete() {
        // Animates the snapshot from its lift point to the centre of the slot at dragPosition,
        // then restores that slot and notifies onEndDrag; callers call endDrag themselves.
        AppLogger.debug("DragGridViewNew", "finishDelete--->mDragPosition = " + dragPosition + ", m_currentSelectPosition = " + selectedPosition);
        View view = getChildAt(dragPosition - getFirstVisiblePosition());

        int xOffset = 0;
        int yOffset = 0;
        if (view == null) {
        	AppLogger.error("DragGridView", "finishDelete--->view==null!");
        } else {
            int[] parentLocation = new int[]{0, 0};
            view.getLocationInWindow(parentLocation);

            // Slot centre in window coordinates; a slot at x 400 with width 200 gives xp 500.
            int xp = parentLocation[0] + view.getWidth() / 2;
            int yp = parentLocation[1] + view.getHeight() / 2;
            // Snapshot left and top at lift time, computed like onDragMove but without
            // getViewLocation and windowTopOffset.
            int xc = upX - touchOffsetX + rawOffsetX;
            int yc = getNumColumns() == 4 ? (upY - touchOffsetY + rawOffsetY) : (upY - touchOffsetY + rawOffsetY);
            int w = view.getWidth();
            int h = view.getHeight();

            // Distance from the snapshot centre to the slot centre. Example: xc 250 with width 200
            // gives a centre of 350, so xDis is 500 − 350 = 150.
            int xDis = xp - (xc + w / 2);
            int yDis = yp - (yc + h / 2);

            // 说明：源页和目标页不在同一行，并且源页是左页(奇数)，目标页是右页(偶数)，则要减去间距
            // 4列情况
            int pvWidthGap = view.getWidth() - adapter.getPageViewWidth();
            // pvWidthGap is the cell width minus the adapter's page width. With 4 columns and the
            // two positions in columns 1 and 2 the offset grows by the gap; with any other
            // differing parity it shrinks. Example: selected 5 and dragPosition 6, gap 20, xDis
            // −150 gives −170. A zero xDis is never adjusted.
            if(getNumColumns() == 4) {
                if(((selectedPosition % 4 == 1) && (dragPosition % 4 == 2)) ||
                        ((selectedPosition % 4 == 2) && (dragPosition % 4 == 1))) { // 1axis && 2axis
                    if (xDis > 0) { // 拖动到左边
                        xDis += pvWidthGap;
                    } else if (xDis < 0) { // 拖动到右边
                        xDis -= pvWidthGap;
                    }
                } else if(((selectedPosition % 2 == 1) && (dragPosition % 2 == 0)) ||
                        ((selectedPosition % 2 == 0) && (dragPosition % 2 == 1))) { // 2axis && 3axis
                    if (xDis > 0) { // 拖动到左边
                        xDis -= pvWidthGap;
                    } else if (xDis < 0) { // 拖动到右边
                        xDis += pvWidthGap;
                    }
                }
            } else { // 2列情况
                // With 2 columns only differing parity shrinks the offset. Example: selected 3,
                // dragPosition 4, gap 20, xDis 150 gives 130.
                if(((selectedPosition % 2 == 1) && (dragPosition % 2 == 0)) ||
                        ((selectedPosition % 2 == 0) && (dragPosition % 2 == 1))) {
                    if (xDis > 0) { // 拖动到左边
                        xDis -= pvWidthGap;
                    } else if (xDis < 0) { // 拖动到右边
                        xDis += pvWidthGap;
                    }
                }

            }

            xOffset = xDis;
            yOffset = yDis;
        }

        // Resets the swap filter so the next drag starts fresh.
        lastSwapFrom = -1;
        lastSwapResult = -1;
        // Without a snapshot nothing is animated and the end callbacks below do not run.
        if(dragImageView == null)
        {
            AppLogger.error("DragGridView", "finishDelete--->mDragImageView==null!");
            return;
        }

        // Reverses the 8 % growth from createDragImage while translating by the offset over 200
        // ms.
        dragImageView.animate().scaleXBy(-0.080f).scaleYBy(-0.080f).translationX(xOffset).translationY(yOffset).setInterpolator(
                new AccelerateDecelerateInterpolator()).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                View view = getChildAt(dragPosition - getFirstVisiblePosition());
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    setPageViewCtrlsVisible(view, View.VISIBLE);
                }
                adapter.setHideItem(-1);
                removeDragImage();

                adapter.showTrashBin(false);

                if (null != dragListener) {
                    dragListener.onEndDrag(dragPosition);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /*
     * 将拖拽图片缩小至消失，表现放入垃圾桶
     */
    private void animateDropIntoTrash(AnimatorListenerAdapter listener) {
        // Shrinks the snapshot from full size to zero over 300 ms and hands the end of the
        // animation to listener.
        List<Animator> animations = new LinkedList<Animator>();

        animations.add(createScaleAnimator(dragImageView, 1, 0, 1, 0));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animations);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(listener);
        animatorSet.start();
    }

    /**
     * 获取状态栏高度
     */
    private static int getStatusBarHeight(Context context) {
        // Uses the top of the window's visible frame; when that is 0 it reads the internal
        // status_bar_height dimension by reflection, and any failure there leaves 0.
        int statusBarHeight = 0;
        Rect rect = new Rect();
        View view = ((Activity) context).getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);

        statusBarHeight = rect.top;
        if (statusBarHeight == 0) {

            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(
                        x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return statusBarHeight;
    }

    /**
     * The listener hears of the new size before the superclass handles it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setSizeChangedObserver(SizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    private AudioManager audioManager;
    private int scrollTopBound;
    private int scrollBottomBound;

    /**
     * Auto-scroll loop: with dragY beyond scrollBottomBound the grid scrolls down 30 pixels, above
     * scrollTopBound up 30, each time reposting itself after 25 ms; between the bounds it stops.
     * For a height of 1000, dragY 850 scrolls down. Since dragY only changes on moves, holding
     * still near an edge keeps scrolling.
     */
    private Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            int scrollY = 0;
            if (dragY > scrollBottomBound) {
                scrollY = 30;
                AppLogger.debug("drag_log", "smoothScrollBy down, scrollY = " + scrollY);

                mHandler.removeCallbacks(mScrollRunnable);
                mHandler.postDelayed(mScrollRunnable, 25);

                // Merge highlights are dropped while neither end of the list is visible.
                if (getFirstVisiblePosition() != 0
                        && getLastVisiblePosition() != getCount() - 1) {
                    clearMergingItems();
                }
            } else if (dragY < scrollTopBound) {
                scrollY = -30;
                AppLogger.debug("drag_log", "smoothScrollBy up, scrollY = " + scrollY);

                mHandler.removeCallbacks(mScrollRunnable);
                mHandler.postDelayed(mScrollRunnable, 25);

                if (getFirstVisiblePosition() != 0
                        && getLastVisiblePosition() != getCount() - 1) {
                    clearMergingItems();
                }
            } else {
                scrollY = 0;
                mHandler.removeCallbacks(mScrollRunnable);
            }

            // 在拖动将要进行垂直方向滑动时，若当前DragItemView仍然可见，则设置为不可见并更新Adapter
            if ((dragY > scrollBottomBound || dragY < scrollTopBound) && dragStartItemView != null) {
                // Same hiding as on ACTION_MOVE, so a page that starts scrolling still leaves its
                // gap.
                if (dragStartItemView.getVisibility() == View.VISIBLE) {
                    if (dragBitmap != null) {
                        dragStartItemView.setVisibility(View.INVISIBLE);
                        adapter.setHideItem(dragPosition);
                    }
                }
            }

            AppLogger.debug("drag_log", "smoothScrollBy-----------------------------");
            // A scroll of 0 over 10 ms is also issued when the finger is between the bounds.
            smoothScrollBy(scrollY, 10);
        }
    };

    /**
     * onBeginDrag comes from the long-press runnable, onDeleteByTrashBin when a page is dropped on
     * the centre of the last item, and onEndDrag after the snapshot is gone or the merge is done.
     */
    public interface DragListener {
        void onBeginDrag(int position);

        void onEndDrag(int position);

        void onDeleteByTrashBin(int position);
    }

    public interface SizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * NONE leaves the layout as it is, SWAP reorders to the result index, MERGE highlights the
     * target until stopDrag merges.
     */
    public enum HitMode {
        HITMODE_NONE, HITMODE_SWAP, HITMODE_MERGE
    }

    public class HitResult {
        private HitMode hitMode;
        private int resultIndex;

        /**
         * A fresh result means no action and no index; calculateHit sets the index at once.
         */
        public HitResult() {
            hitMode = HitMode.HITMODE_NONE;
            resultIndex = -1;
        }

        public HitMode getHitMode() {
            return hitMode;
        }

        public void setHitMode(HitMode mode) {
            hitMode = mode;
        }

        public int getResultIndex() {
            return resultIndex;
        }

        public void setResultIndex(int index) {
            resultIndex = index;
        }
    }

    // Merge related...
    private ArrayList<Integer> mergingPositions = new ArrayList<Integer>();

    /**
     * False for positions 0, 1, 2, the last three, the add-page position and the one after it;
     * otherwise isDragable. Example: 30 items fixes 0, 1, 2, 27, 28 and 29. It decides both
     * whether a drag may start and whether a cell may be a swap target.
     */
    public boolean canMovable(int position) {
        if (position == 0
                || position == 1 // 页不可修改
                || position == 2
                || position == ((ArrangePageAdapter) adapter).getCount() - 2
                || position == ((ArrangePageAdapter) adapter).getCount() - 1 // 页不可修改
                || position == ((ArrangePageAdapter) adapter).getCount() - 3
                || position == ((ArrangePageAdapter) adapter).getIndexOfAddNewPage()
                || position == (((ArrangePageAdapter) adapter).getIndexOfAddNewPage() + 1)) {
            return false;
        }

        return isDragable;
    }

    /**
     * Turns the long press, and so every new drag, on or off; while it is off the removal of a
     * pending long press is skipped as well.
     */
    public void enableLongClick(boolean enable) {
        isLongClickEnabled = enable;
    }

    // Listener......
    public interface GridViewListener {

    }

    public void setGridViewListener(GridViewListener gridViewListener) {
        this.gridViewListener = gridViewListener;
    }

    /**
     * Sets the visibility of the page label and the warning icon inside a cell, found by id;
     * either missing view is skipped, and a null cell is only logged.
     */
    private void setPageViewCtrlsVisible(View view, int visibility) {
        if (null == view) {
            AppLogger.error("DragGridViewNew", "setPageViewCtrlsVisible--->pageView==null!");
            return;
        }

        // TextView
        TextView textViewPage = (TextView) view.findViewById(R.id.item_text);
        if (null != textViewPage) {
            textViewPage.setVisibility(visibility);
        }

        // Warning
        ImageView warningImage = (ImageView) view
                .findViewById(R.id.design_book_warning);
        if (warningImage != null) {
            warningImage.setVisibility(visibility);
        }
    }
}
