/*
 * Draws a book spread on a Canvas and turns its sheets by touch. updatePages asks the provider for
 * every sheet, sized to the right page's rectangle, and refills whenever the size or margins
 * change. onDraw paints the neighbour sheets beside the spine and then the turning sheet. The
 * state shared by touch, drawing and animation is turningSheet, turnDirection, turnProgress and
 * turnAnimator. A turn runs startTurn, then ACTION_MOVE updates the progress, then finishTurn
 * animates to 0 or 1; at the end it moves currentIndex and indexOfBook and tells the callback.
 * setCurrentIndex and stopTurn drop a running turn without any callback.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a spread of the book and lets the user turn its sheets by dragging. The page provider
 * gives a few sheets (front and back of each); the sheets before the current index lie on the
 * left, showing their backs, the others on the right, showing their fronts. A drag from the right
 * page turns the top right sheet forward, one from the left page turns the top left sheet back;
 * the sheet folds about the spine while the finger moves, and on release finishes the turn when
 * it is past half way, or falls back.
 */
public class CurlView extends View {

    /**
     * Supplies the sheets that updatePages stores.
     */
    public interface PageProvider {
        int getPageCount();

        /**
         * Fills the front and back of the sheet at index, for pages of the given size.
         */
        void updatePage(CurlPage page, int width, int height, int index);
    }

    /**
     * Told after every size change, once the sheets have been refilled for the new size.
     */
    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }

    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;

    /**
     * Milliseconds for a full 0-to-1 turn; finishTurn scales it by the distance left.
     */
    private static final long TURN_DURATION = 300;

    private PageProvider pageProvider;
    private SizeChangedObserver sizeChangedObserver;
    private CurlPageCallback curlPageCallback;
    /**
     * One entry per provider sheet; empty until a provider is set.
     */
    private CurlPage[] sheets = new CurlPage[0];
    /**
     * Sheets below this index lie on the left and the rest on the right. It stays within
     * 0..sheets.length only as long as callers pass such values, since the touch and prevPage
     * guards check the range before turning.
     */
    private int currentIndex = 0;
    private int viewMode = SHOW_TWO_PAGES;
    private int clearColor = Color.WHITE;
    private boolean touchEnabled = true;
    private boolean drawNeighbourPages = true;
    private float marginLeft, marginTop, marginRight, marginBottom;
    private String leftTitle = "";
    private String rightTitle = "";
    /**
     * finishTurn moves this after each finished turn and passes it to onCurlPageChanged.
     */
    private int indexOfBook = 0;
    /**
     * Caps indexOfBook when going forward; 0 means no cap.
     */
    private int countOfBook = 0;
    private DisplayMetrics displayMetrics;

    /**
     * The sheet being turned, -1 when none; its direction (1 forward, -1 back) and how far it has
     * turned, from 0 (where it lay) to 1 (turned over).
     */
    private int turningSheet = -1;
    private int turnDirection = 0;
    private float turnProgress = 0f;
    /**
     * Kept so touch input can be ignored while it runs and so stopTurn can cancel it; null until
     * the first finishTurn and again after stopTurn.
     */
    private ValueAnimator turnAnimator;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint colorPaint = new Paint();
    /**
     * init gives it black; shadowPaint(float) sets its alpha before every draw.
     */
    private final Paint shadowPaint = new Paint();
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public CurlView(Context context) {
        super(context);
        init(context);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CurlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        titlePaint.setColor(Color.DKGRAY);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // 12sp converted to pixels with the device's metrics, so titles scale with the user's font
        // setting.
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        shadowPaint.setColor(Color.argb(60, 0, 0, 0));
    }

    /**
     * Fills the sheets at once. If the view has no size yet, each sheet is asked for 1x1 pixels;
     * onSizeChanged refills them later with the real size.
     */
    public void setPageProvider(PageProvider provider) {
        pageProvider = provider;
        updatePages();
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        sizeChangedObserver = observer;
    }

    public void setCurlPageListener(CurlPageCallback callback) {
        curlPageCallback = callback;
    }

    /**
     * Sheets are not refilled here; drawSide scales each bitmap to whatever rectangle the new mode
     * gives.
     */
    public void setViewMode(int mode) {
        viewMode = mode;
        invalidate();
    }

    public void setClearColor(int color) {
        clearColor = color;
        invalidate();
    }

    /**
     * When disabled, onTouchEvent returns false, so the gesture goes to the parent views.
     */
    public void setEnableTouch(boolean enable) {
        touchEnabled = enable;
    }

    public void setDrawNeighbourPageFlag(boolean draw) {
        drawNeighbourPages = draw;
        invalidate();
    }

    public void setDisplayMetrix(DisplayMetrics metrics) {
        displayMetrics = metrics;
    }

    /**
     * Insets of the pages from the view's edges, in pixels.
     */
    public void setMargins(float left, float top, float right, float bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        updatePages();
        invalidate();
    }

    /**
     * null becomes empty, which onDraw's length checks skip.
     */
    public void setPageTitles(String left, String right) {
        leftTitle = left == null ? "" : left;
        rightTitle = right == null ? "" : right;
        invalidate();
    }

    public void setIndexOfBook(int index) {
        indexOfBook = index;
    }

    public void setCountOfBook(int count) {
        countOfBook = count;
    }

    /**
     * Index of the top sheet on the right; asks the provider for the sheets again and redraws.
     */
    public void setCurrentIndex(int index) {
        // Drops any running turn first, so its end listener cannot move the new index again.
        stopTurn();
        currentIndex = index;
        drawNeighbourPages = true;
        updatePages();
        invalidate();
    }

    /**
     * Same as setCurrentIndex, but the sheets are not refilled and nothing is redrawn; the caller
     * must call updatePages or Render.
     */
    public void setCurrentIndexNotRender(int index) {
        stopTurn();
        currentIndex = index;
        drawNeighbourPages = true;
    }

    /**
     * Asks the provider for every sheet.
     */
    public void updatePages() {
        // With no provider the array is empty, so nothing is drawn and no touch can start a turn.
        if (pageProvider == null) {
            sheets = new CurlPage[0];
            return;
        }
        int count = pageProvider.getPageCount();
        // A negative count is treated as zero.
        sheets = new CurlPage[Math.max(0, count)];
        // Every sheet is sized to the right page. Example: width 1000 and margins of 20 give an
        // area 960 wide; the spine is at 500 and the right page is 480 wide.
        RectF right = getPageRect(true);
        int width = Math.max(1, (int) right.width());
        int height = Math.max(1, (int) right.height());
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = new CurlPage();
            pageProvider.updatePage(sheets[i], width, height, i);
        }
    }

    public void Render() {
        invalidate();
    }

    public void onResume() {
        invalidate();
    }

    /**
     * end() jumps to the final value and runs the end listener, so a turn in progress completes or
     * falls back instead of freezing midway.
     */
    public void onPause() {
        if (turnAnimator != null) {
            turnAnimator.end();
        }
    }

    /**
     * Turns the top left sheet back, animated, as if the user had done it.
     */
    public void prevPage() {
        // Nothing to turn back, an index past the sheets, or a drag or animation already in
        // progress.
        if (currentIndex <= 0 || currentIndex > sheets.length || turningSheet >= 0) {
            return;
        }
        // Starts from progress 0, so the animation takes the full 301 ms. Neither
        // onCurlPageStartCurl nor onCurlPageStartCurlAnimation is called on this path.
        startTurn(currentIndex - 1, -1);
        finishTurn(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The page size depends on the view size, so the sheets are made again.
        updatePages();
        if (sizeChangedObserver != null) {
            sizeChangedObserver.onSizeChanged(w, h);
        }
    }

    /**
     * The right or the left page's area; in one-page mode both are the whole area within the
     * margins.
     */
    private RectF getPageRect(boolean right) {
        float left = marginLeft;
        float top = marginTop;
        float width = Math.max(0, getWidth() - marginLeft - marginRight);
        // bottom never rises above top; a view shorter than its margins gives a zero-height page,
        // which drawSide skips.
        float bottom = Math.max(top, getHeight() - marginBottom);
        if (viewMode == SHOW_ONE_PAGE) {
            return new RectF(left, top, left + width, bottom);
        }
        // In two-page mode the spine splits the area within the margins in half.
        float spine = left + width / 2f;
        return right ? new RectF(spine, top, left + width, bottom) : new RectF(left, top, spine, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(clearColor);
        RectF leftRect = getPageRect(false);
        RectF rightRect = getPageRect(true);

        if (drawNeighbourPages) {
            // The sheet under the one that turns shows once it has lifted.
            int leftSheet = turningSheet >= 0 && turnDirection < 0 ? turningSheet - 1 : currentIndex - 1;
            int rightSheet = turningSheet >= 0 && turnDirection > 0 ? turningSheet + 1 : currentIndex;
            if (viewMode == SHOW_TWO_PAGES) {
                drawSide(canvas, leftSheet, CurlPage.SIDE_BACK, leftRect);
            }
            drawSide(canvas, rightSheet, CurlPage.SIDE_FRONT, rightRect);
        }

        if (turningSheet >= 0) {
            drawTurningSheet(canvas, leftRect, rightRect);
        }

        // Sits one and a half text heights below the pages, raised if needed so the text's descent
        // stays inside the view.
        float titleY = Math.min(getHeight() - titlePaint.descent(), rightRect.bottom + titlePaint.getTextSize() * 1.5f);
        if (viewMode == SHOW_TWO_PAGES && leftTitle.length() > 0) {
            canvas.drawText(leftTitle, leftRect.centerX(), titleY, titlePaint);
        }
        if (rightTitle.length() > 0) {
            canvas.drawText(rightTitle, rightRect.centerX(), titleY, titlePaint);
        }
    }

    /**
     * The sheet folds about the spine: in the first half of the turn its starting side narrows
     * towards the spine, in the second half its other side widens away from it.
     */
    private void drawTurningSheet(Canvas canvas, RectF leftRect, RectF rightRect) {
        float progress = turnProgress;
        boolean fromRight = turnDirection > 0;
        // Runs from 1 at progress 0, through 0 at 0.5, to -1 at 1. Example: progress 0.25 gives a
        // half-width starting side with shadow alpha 40; progress 0.75 gives a half-width other
        // side with alpha 80*(1-0.5)=40.
        float firstHalf = 1f - 2f * progress;
        if (firstHalf > 0) {
            RectF from = fromRight ? rightRect : leftRect;
            float width = from.width() * firstHalf;
            // In two-page mode the narrowing side stays attached at the spine: the right page's
            // left edge, or the left page's right edge.
            RectF rect = fromRight ? new RectF(from.left, from.top, from.left + width, from.bottom)
                    : new RectF(from.right - width, from.top, from.right, from.bottom);
            drawSide(canvas, turningSheet, fromRight ? CurlPage.SIDE_FRONT : CurlPage.SIDE_BACK, rect);
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, shadowPaint(1f - firstHalf));
        } else {
            RectF to = fromRight ? leftRect : rightRect;
            float width = to.width() * -firstHalf;
            RectF rect = fromRight ? new RectF(to.right - width, to.top, to.right, to.bottom)
                    : new RectF(to.left, to.top, to.left + width, to.bottom);
            drawSide(canvas, turningSheet, fromRight ? CurlPage.SIDE_BACK : CurlPage.SIDE_FRONT, rect);
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, shadowPaint(1f + firstHalf));
        }
    }

    private Paint shadowPaint(float amount) {
        // Alpha is clamped to 0..80, darkest near the middle of the turn, when the sheet stands
        // upright.
        shadowPaint.setAlpha((int) (80 * Math.max(0f, Math.min(1f, amount))));
        return shadowPaint;
    }

    /**
     * Draws one side of a sheet into the rectangle; a back is given mirrored, so it is mirrored
     * again to lie flat.
     */
    private void drawSide(Canvas canvas, int sheetIndex, int side, RectF rect) {
        // Out-of-range indices draw nothing and leave clearColor showing. Examples are -1 left of
        // the first spread and sheets.length right of the last.
        if (sheetIndex < 0 || sheetIndex >= sheets.length || rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        CurlPage sheet = sheets[sheetIndex];
        Bitmap texture = sheet.getTexture(side);
        // A missing or recycled bitmap falls back to the side's plain colour.
        if (texture == null || texture.isRecycled()) {
            colorPaint.setColor(sheet.getColor(side));
            canvas.drawRect(rect, colorPaint);
            return;
        }
        matrix.reset();
        float scaleX = rect.width() / texture.getWidth();
        float scaleY = rect.height() / texture.getHeight();
        // The negative x scale flips the image, and the translation to rect.right brings it back
        // into the rectangle. Example: a 100-pixel texture in 500..980 has scale 4.8, so x=0 lands
        // at 980 and x=100 at 500.
        if (side == CurlPage.SIDE_BACK) {
            matrix.setScale(-scaleX, scaleY);
            matrix.postTranslate(rect.right, rect.top);
        } else {
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(rect.left, rect.top);
        }
        canvas.drawBitmap(texture, matrix, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the parent handle the gesture.
        if (!touchEnabled) {
            return false;
        }
        RectF leftRect = getPageRect(false);
        RectF rightRect = getPageRect(true);
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch during an animation is consumed but starts nothing.
                if (turnAnimator != null && turnAnimator.isRunning()) {
                    return true;
                }
                // Past this point a press turns forward: the spine in two-page mode, the middle of
                // the page in one-page mode. Forward needs an unturned sheet, back a turned one.
                float forwardFrom = viewMode == SHOW_ONE_PAGE ? rightRect.centerX() : rightRect.left;
                if (x >= forwardFrom && currentIndex < sheets.length) {
                    startTurn(currentIndex, 1);
                } else if (x < forwardFrom && currentIndex > 0 && currentIndex <= sheets.length) {
                    startTurn(currentIndex - 1, -1);
                } else {
                    // Returning false on ACTION_DOWN means the view gets no further events of this
                    // gesture.
                    return false;
                }
                if (curlPageCallback != null) {
                    curlPageCallback.onCurlPageStartCurl(turningSheet, turnDirection);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (turningSheet >= 0 && (turnAnimator == null || !turnAnimator.isRunning())) {
                    // The span is the whole spread in two-page mode and one page in one-page mode.
                    // Example: a forward drag at x=500 with a spread from 20 to 980 gives
                    // (980-500)/960 = 0.5.
                    float span = viewMode == SHOW_ONE_PAGE ? rightRect.width() : rightRect.right - leftRect.left;
                    float progress = turnDirection > 0 ? (rightRect.right - x) / span : (x - leftRect.left) / span;
                    turnProgress = Math.max(0f, Math.min(1f, progress));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (turningSheet >= 0 && (turnAnimator == null || !turnAnimator.isRunning())) {
                    if (curlPageCallback != null) {
                        curlPageCallback.onCurlPageStartCurlAnimation(turningSheet);
                    }
                    // Only a release past half way completes the turn; exactly 0.5 or a cancel
                    // falls back.
                    finishTurn(event.getActionMasked() == MotionEvent.ACTION_UP && turnProgress > 0.5f);
                }
                return true;
            default:
                return true;
        }
    }

    private void startTurn(int sheetIndex, int direction) {
        turningSheet = sheetIndex;
        turnDirection = direction;
        turnProgress = 0f;
        invalidate();
    }

    /**
     * Animates the turning sheet to the end it goes to, then moves the index and tells the
     * listener.
     */
    private void finishTurn(final boolean complete) {
        turnAnimator = ValueAnimator.ofFloat(turnProgress, complete ? 1f : 0f);
        // The time is proportional to the distance left, plus 1 ms so it is never zero. Example:
        // completing from 0.8 takes 300*0.2+1 = 61 ms.
        turnAnimator.setDuration((long) (TURN_DURATION * Math.abs((complete ? 1f : 0f) - turnProgress)) + 1);
        turnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                turnProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        turnAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            // Makes the end work run at most once per animator.
            private boolean done = false;

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (done) {
                    return;
                }
                done = true;
                // Saved before the reset below, which clears turnDirection.
                int direction = turnDirection;
                turningSheet = -1;
                turnDirection = 0;
                turnProgress = 0f;
                if (complete) {
                    if (direction > 0) {
                        currentIndex++;
                        // Example: with countOfBook 10, an indexOfBook of 10 stays 10.
                        indexOfBook = countOfBook > 0 ? Math.min(indexOfBook + 1, countOfBook) : indexOfBook + 1;
                        if (curlPageCallback != null) {
                            curlPageCallback.onCurlPageIndexPlus();
                        }
                    } else {
                        currentIndex--;
                        indexOfBook = Math.max(0, indexOfBook - 1);
                        if (curlPageCallback != null) {
                            curlPageCallback.onCurlPageIndexMinus();
                        }
                    }
                }
                // Runs for completed and fallen-back turns alike, so onCurlPageChanged follows any
                // plus or minus call.
                invalidate();
                if (curlPageCallback != null) {
                    curlPageCallback.onCurlPageChanged(indexOfBook);
                }
            }
        });
        turnAnimator.start();
    }

    /**
     * The listeners are removed before cancel, so cancelling fires no callback and does not change
     * the index.
     */
    private void stopTurn() {
        if (turnAnimator != null) {
            turnAnimator.removeAllListeners();
            turnAnimator.cancel();
            turnAnimator = null;
        }
        turningSheet = -1;
        turnDirection = 0;
        turnProgress = 0f;
    }
}
