/*
 * Displays a photo for cropping and lets the user drag, pinch-zoom, two-finger rotate, flip, turn
 * by quarter turns and switch between colour and gray. All geometry lives in the attached
 * FitFillPhotoEditHelper (maskHelper): gestures change its current meta, and the view's image
 * matrix is rebuilt from maskHelper.getMatrix(currentMeta). When fingers lift, the meta is clamped
 * with applyNoBlankLimit and the view animates from what it shows to the helper's matrix, ignoring
 * touches until that animation ends. setImageBitmap must run before setInitialMaskHelper, and
 * addTouchSupport attaches the handler for single-finger events. Multi-finger events always reach
 * TouchHandler directly through dispatchTouchEvent.
 */
package com.alnoro.freeprints.workflow.pages.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.WDFace;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.edit.gesture.RotateGestureDetector;

import java.util.ArrayList;
import java.util.List;

public class ImageTouchView extends AppCompatImageView {
    private static final String TAG = "ImageTouchView";
    /**
     * Built on the first flipBitmapH call and reused by later flips.
     */
    protected FlipAnimation flipAnimation;
    /**
     * Set to true by animateToMatrix and animateRotationToUpright until their last frame. While it
     * is true, TouchHandler consumes touches without acting on them. The flip animation does not
     * touch this flag.
     */
    protected boolean animating = false;
    /**
     * Unfiltered drawable captured in setImageBitmap. The filter methods restore it before
     * applying gray or sepia, so filters never stack on an already filtered drawable.
     */
    protected BitmapDrawable originalDrawable = null;

    /**
     * Running two-finger rotation in degrees, built up by RotateGestureListener. It is used as a
     * live preview in rotate mode, snapped to quarter turns on pointer up, then reset to 0.
     */
    private float rotationDegrees = 0.0f;
    /**
     * Time of the last ACTION_DOWN, used to treat a short move as a tap within 200 ms.
     */
    long lastTouchDownTime = 0;
    protected TouchHandler touchHandler = new TouchHandler();
    protected OnImageGestureListener gestureListener = null;

    /**
     * Both sizes stay -1 until onSizeChanged reports the real size.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    /**
     * When true, onDraw maps srcRect onto the view bounds shifted by dstMargins instead of drawing
     * normally.
     */
    private boolean useDstMargins = false;
    /**
     * Eight offsets added to the x,y of the view corners in the order top-left, top-right,
     * bottom-right, bottom-left. It must hold at least eight values when useDstMargins is true.
     */
    private float[] dstMargins;
    private RectF srcRect;
    protected OnImageChangeListener imageChangeListener = null;
    protected OnImageClickListener imageClickListener = null;
    /**
     * Platform touch slop in pixels, read in init. It is used for both the drag threshold and the
     * zoom threshold.
     */
    private int touchSlop = 0;




    /**
     * Face overlay rectangles in view coordinates, rebuilt by getFaceRect on every setImageMatrix
     * call.
     */
    private List<RectF> faceRects = null;
    private WDFace totalFace = null;
    private RectF totalFaceRect = null;
    private Paint facePaint;
    /**
     * Filter currently shown on the drawable, kept separately from the helper's meta so
     * filterEffectBitmap knows which way to toggle.
     */
    int currentFilter = PhotoEditHelperBase.ImageMeta.filterEffect_Color;

    /**
     * When true, dispatchTouchEvent stops asking the parent not to intercept, so a scrolling
     * parent can take the gesture.
     */
    private boolean forceInterceptTouch = false;
    /**
     * Receives events only while gestureEnabled is true, so rotationDegrees stays 0 otherwise.
     */
    private RotateGestureDetector gestureDetector =null;
    private CustomPhotoView.ViewMode customPhotoViewMode;

    /**
     * Called after a gesture ends (pointer up or final up) so callers can react to the new
     * framing.
     */
    public interface OnImageChangeListener {
        public void imageChanged(View v);
    }

    /**
     * Called for a tap: an up right after down, or a quick short move (see ACTION_UP handling).
     */
    public interface OnImageClickListener {
        public void onClick(View v);
    }
    /**
     * Receives true whenever TouchHandler enters drag, zoom or rotate mode, and false when it
     * returns to idle.
     */
    public interface OnImageGestureListener {
        public void onImageGestureChanged(boolean gesturing);
    }

    public void setTouchListener(OnImageGestureListener listener) {
        gestureListener = listener;
    }

    /**
     * The cast assumes the drawable set from a bitmap is a BitmapDrawable. This copy becomes the
     * unfiltered source used by the filter methods.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        originalDrawable = (BitmapDrawable)getDrawable();
    }

    protected FitFillPhotoEditHelper maskHelper;
    private boolean gestureEnabled = false; // when set, touches are also fed to the rotation detector

    public ImageTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    /**
     * Shared by both constructors: sets up the rotation detector, the slop threshold and the thin
     * yellow paint for the face overlay.
     */
    private void init(Context context){
        gestureDetector = new RotateGestureDetector(context, new RotateGestureListener());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        facePaint.setStyle(Paint.Style.STROKE);
        facePaint.setColor(Color.YELLOW);
        facePaint.setStrokeWidth(WrendaCommonUtils.dipToPixels(1));
    }

    /**
     * Face rectangles are recomputed from the helper's current matrix, not from the matrix passed
     * in. During an animation the overlay therefore already sits at the final position.
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        getFaceRect();
        super.setImageMatrix(matrix);
    }

    /**
     * Rebuilds faceRects and totalFaceRect by mapping bitmap-space face data through the helper's
     * matrix. It does nothing until a helper with a bitmap is attached.
     */
    private void getFaceRect() {
        if (maskHelper != null && maskHelper.getBitmap() != null) {
            FitFillPhotoEditHelper helper = maskHelper;
            Matrix currentMatrix = helper.getMatrix(helper.getCurrentMeta());
            // Cleared first so the overlay never keeps rectangles from an earlier helper or
            // framing.
            faceRects = null;
            totalFaceRect = null;
            // Without a usable eye position, a filled marker over the top-left tenth of the bitmap
            // is shown (100 by 80 px for a 1000 by 800 bitmap). It is yellow when there is none or
            // either coordinate is -1, red when one is -2, and absent otherwise.
            if (maskHelper.getEyeCenter()==null || !maskHelper.hasEyePosition()){

                faceRects = new ArrayList<RectF>();
                PointF eyeCenter = maskHelper.getEyeCenter();
                int bmWidth = maskHelper.getBitmap().getWidth();
                int bmHeight = maskHelper.getBitmap().getHeight();
                // A non-null eye centre with no -1 coordinate leaves faceRects empty unless a
                // coordinate is -2.
                if (eyeCenter != null && eyeCenter.x!=-1.0f && eyeCenter.y !=-1.0f) {
                    if (eyeCenter.x == -2.0f || eyeCenter.y == -2.0f) {
                        facePaint.setColor(Color.RED);
                        facePaint.setStyle(Paint.Style.FILL);
                        RectF rect = new RectF(0, 0, .1f*bmWidth, .1f*bmHeight);
                        currentMatrix.mapRect(rect);
                        faceRects.add(rect);
                    }
                }else{
                    facePaint.setColor(Color.YELLOW);
                    facePaint.setStyle(Paint.Style.FILL);
                    RectF rect = new RectF(0, 0, .1f*bmWidth, .1f*bmHeight);
                    currentMatrix.mapRect(rect);
                    faceRects.add(rect);
                }

            } else {
                // Detected faces are drawn as outlines, while the marker branch above uses fill.
                facePaint.setStyle(Paint.Style.STROKE);
                if (maskHelper.getFaces() != null && maskHelper.getFaces().size() > 0) {
                    faceRects = new ArrayList<RectF>();
                    for (WDFace face : maskHelper.getFaces()) {
                        int bmWidth = maskHelper.getBitmap().getWidth();
                        int bmHeight = maskHelper.getBitmap().getHeight();
                        // Face fields are fractions of the bitmap size. For example x 0.25 and
                        // width 0.5 on a 1000 px wide bitmap give 250 to 750 px before mapping.
                        RectF rect = new RectF((float) face.x * bmWidth, (float) face.y * bmHeight,
                                (float) (face.x * bmWidth + face.width * bmWidth),
                                (float) (face.y * bmHeight + face.height * bmHeight));
                        currentMatrix.mapRect(rect);
                        faceRects.add(rect);
                    }
                    facePaint.setColor(Color.YELLOW);
                }
                if (maskHelper.getTotalFace() != null) {
                    //compute the total face rect, padded and clamped to the bitmap
                    totalFace = maskHelper.getTotalFace();
                    int bmWidth = maskHelper.getBitmap().getWidth();
                    int bmHeight = maskHelper.getBitmap().getHeight();
                    // Each side is pushed out by one dip plus one pixel and clamped to the bitmap.
                    // With one dip equal to 2 px, x 0.1 on a 1000 px bitmap gives 100 - 3 = 97 for
                    // the left edge.
                    RectF rect = new RectF(
                            Math.max((float) totalFace.x * bmWidth - WrendaCommonUtils.dipToPixels(1) - 1, 0f),
                            Math.max((float) totalFace.y * bmHeight - WrendaCommonUtils.dipToPixels(1) - 1, 0f),
                            Math.min((float) (totalFace.x * bmWidth + totalFace.width * bmWidth + WrendaCommonUtils.dipToPixels(1) + 1), bmWidth),
                            Math.min((float) (totalFace.y * bmHeight + totalFace.height * bmHeight + WrendaCommonUtils.dipToPixels(1) + 1), bmHeight));
                     // mapRect takes the bounding box of the mapped corners, so a rotated matrix
                     // yields an axis-aligned box around the face.
                     currentMatrix.mapRect(rect);
                     totalFaceRect = rect;
                }
            }
        }
    }

    public void setSrcRect(RectF rect) {
        srcRect = rect;
    }
    public void setDstMargins(float[] margins) {
        dstMargins = margins;
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(useDstMargins) {
            // Perspective drawing needs srcRect and dstMargins set and a drawable present.
            // Otherwise nothing is drawn in this mode.
            if(viewWidth != 1 && viewHeight != -1 && getDrawable() != null) {
                // The four srcRect corners are listed in the same order as the destination
                // corners, so setPolyToPoly pairs them one to one.
                float[] src = new float[] { srcRect.left, srcRect.top, srcRect.right, srcRect.top, srcRect.right, srcRect.bottom, srcRect.left, srcRect.bottom };
                float[] dst = new float[] { 0, 0, viewWidth, 0, viewWidth, viewHeight, 0, viewHeight };
                float[] dst2 = new float[dst.length];
                for(int i = 0; i < dst.length; ++i) {
                    dst2[i] = dst[i] + dstMargins[i];
                }

                Matrix m = new Matrix();
                // Four point pairs give a full perspective mapping, so nonzero margins can skew
                // the image into a trapezoid.
                m.setPolyToPoly(src, 0, dst2, 0, 4);

                // The mapping is concatenated onto the canvas's existing transform, so the view's
                // own translation is kept.
                if(canvas.getMatrix() == null)
                    canvas.setMatrix(m);
                else
                    canvas.concat(m);
                super.onDraw(canvas);
            }
        } else {
            super.onDraw(canvas);
        }
        // The face overlay is drawn only when this preference flag is set; it defaults to off.
        if (PreferenceStore.instance().getBoolean("ShowFaceRectOption", false)) {

            if (faceRects!=null && faceRects.size()>0) {
                // The same paint is set to red for the total-face box below. Outlines are reset to
                // yellow each frame so they do not inherit that red. Fill markers keep the colour
                // chosen in getFaceRect.
                if (facePaint.getStyle() != Paint.Style.FILL){
                    facePaint.setColor(Color.YELLOW);
                }
                for(RectF rect : faceRects) {
                    canvas.drawRect(rect, facePaint);
                }
            }
            // Drawn with the shared paint, so its style is whatever getFaceRect last chose (stroke
            // in the detected-faces branch).
            if (totalFaceRect != null && totalFaceRect.width()>0 && totalFaceRect.height()>0) {
                facePaint.setColor(Color.RED);
                canvas.drawRect(totalFaceRect, facePaint);
            }

        }
    }

    public void setImageChangeListener(OnImageChangeListener listener) {
        imageChangeListener = listener;
    }

    public void setImageOnClickListener(OnImageClickListener listener){
        imageClickListener = listener;
    }

    /**
     * Needs setImageBitmap to have run first so originalDrawable exists. The drawable is reset to
     * it, so currentFilter is reset to colour, and gray or sepia is applied when the meta asks.
     */
    public void setInitialMaskHelper(FitFillPhotoEditHelper helper) {
        // Face data is cleared before the helper is replaced. The setImageMatrix call below then
        // rebuilds the overlay from the new helper.
        resetFaceInfo();
        maskHelper = helper;
        PhotoEditHelperBase.ImageMeta originalMeta = maskHelper.getCurrentMeta();
        // Starting from the unfiltered drawable means a gray or sepia meta is applied exactly
        // once.
        setImageDrawable(originalDrawable);
        Matrix givenMatrix = maskHelper.getMatrix(originalMeta);
        setImageMatrix(givenMatrix);
        currentFilter = PhotoEditHelperBase.ImageMeta.filterEffect_Color;

        //set the filter effect
        if (originalMeta.filterEffect != currentFilter) {
            if (originalMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray) {
                setImageDrawable(FitFillPhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable()));
            } else if (originalMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Sepia) {
                setImageDrawable(FitFillPhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable) getDrawable()));
            }
            currentFilter = originalMeta.filterEffect;
        }
    }

    /**
     * Clears all face overlay state. getFaceRect refills it on the next setImageMatrix.
     */
    public void resetFaceInfo() {
        totalFace = null;
        totalFaceRect = null;
        faceRects = null;
    }

    /**
     * Set bitmap for the image view.
     * Always applies the gray or sepia filter of the current meta,
     * without comparing it with the current filter state.
     * @param helper  - a FitFillPhotoEditHelper instance
     */
    public void setInitialMaskHelper_AlwaysApplyFilter(FitFillPhotoEditHelper helper)
    {
        // The same setup as setInitialMaskHelper. The only difference is that currentFilter is
        // taken from the meta in every case instead of first being reset to colour.
        resetFaceInfo();
        maskHelper = helper;
        PhotoEditHelperBase.ImageMeta originalMeta = maskHelper.getCurrentMeta();
        setImageDrawable(originalDrawable);
        Matrix givenMatrix = maskHelper.getMatrix(originalMeta);
        setImageMatrix(givenMatrix);
        //always apply gray or sepia
        if (originalMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray) {
            setImageDrawable(FitFillPhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable()));
        } else if (originalMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Sepia) {
            setImageDrawable(FitFillPhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable) getDrawable()));
        }
        currentFilter = originalMeta.filterEffect;
    }

    public FitFillPhotoEditHelper getMaskHelper() {

        return maskHelper;
    }

    /**
     * The helper turns its meta and clamps it. The view then animates from its displayed matrix to
     * the result. Passing false negates the angle found by acos, which gives the turn its
     * direction. Nothing happens without a helper.
     */
    public void rotateCCW90() {
        if(maskHelper == null)
            return;
        maskHelper.rotateCCW90();
        maskHelper.applyNoBlankLimit();
        animateRotationToUpright(maskHelper.getMatrix(maskHelper.getCurrentMeta()), false);
    }
    
    /**
     * Toggles between colour and gray. Any filter other than colour, sepia included, switches to
     * colour, and colour switches to gray. Both the view and the helper's meta are updated.
     */
    public void filterEffectBitmap(){
        if(maskHelper == null)
            return;
        PhotoEditHelperBase.ImageMeta renderMeta = maskHelper.getCurrentMeta();
        // The filter is built from the unfiltered drawable so toggling never compounds. The matrix
        // is reapplied because the drawable changed.
        setImageDrawable(originalDrawable);
        Matrix givenMatrix = maskHelper.getMatrix(renderMeta);
        setImageMatrix(givenMatrix);
        BitmapDrawable bo = (BitmapDrawable) getDrawable();

        
        BitmapDrawable c;
        int filterEffectType=0;
        if(currentFilter==PhotoEditHelperBase.ImageMeta.filterEffect_Color){
        	filterEffectType=PhotoEditHelperBase.ImageMeta.filterEffect_Gray;
            c = FitFillPhotoEditHelper.grayBitmap(getResources(), bo);
        }else{
        	filterEffectType=PhotoEditHelperBase.ImageMeta.filterEffect_Color;
            c = FitFillPhotoEditHelper.colorBitmap(getResources(), bo);
        }        
        currentFilter = filterEffectType;
        // Records the new filter in the meta so a later setInitialMaskHelper restores it.
        maskHelper.filterEffect(filterEffectType);
        setImageDrawable(c);
    }
    
    /**
     * The helper flips and clamps its meta. The view then plays a half-turn 3D flip and swaps to
     * the new matrix halfway through.
     */
    public void flipBitmapH() {
        if(maskHelper == null)
            return;
        // Read before the flip so the axis choice below uses the rotation the user is currently
        // seeing.
        PhotoEditHelperBase.ImageMeta renderMeta = maskHelper.getRelativeMeta();
        maskHelper.flipBitmapH();

        maskHelper.applyNoBlankLimit();
        // The listener reapplies the helper's matrix at the end, because fill-after leaves the
        // final transformation in place.
        if (flipAnimation == null) {
            flipAnimation = new FlipAnimation();
            flipAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            flipAnimation.setDuration(500);
        }
        FlipAnimation flipAnim = flipAnimation;
        flipAnim.setMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
        // A rotation within 0.5 rad of a quarter or three-quarter turn means the photo lies
        // sideways on screen. The flip then turns about the screen X axis instead of Y. For
        // example, rotate 1.6 is 0.03 from PI/2, so X is used.
        if((Math.abs(renderMeta.rotate - Math.PI/2)<.5) || (Math.abs(renderMeta.rotate - Math.PI*3/2)<.5)){
            flipAnim.setRotateXYZ(true, false, false);
        }else{
            flipAnim.setRotateXYZ(false, true, false);
        }
        
        startAnimation(flipAnim);
    }


    /**
     * Needed only for single-finger events. Multi-finger events reach the handler through
     * dispatchTouchEvent even without it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void addTouchSupport() {
        setOnTouchListener(touchHandler);
    }

    public void setParentForceInterceptTouchEvent(boolean doIt) {
        forceInterceptTouch = doIt;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Stops an enclosing scrolling parent from stealing drags and pinches, unless the force
        // flag allows interception.
        if(getParent() != null && !forceInterceptTouch)
            getParent().requestDisallowInterceptTouchEvent(true);
        // Multi-pointer events skip normal dispatch, so no OnTouchListener, onTouchEvent or click
        // handling sees them. The handler's return value becomes the result.
        if(event.getPointerCount() > 1)
            return touchHandler.onTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Feeds rotationDegrees. The delta is subtracted so the preview postRotate in rotate mode
     * follows the fingers.
     */
    private class RotateGestureListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            rotationDegrees -= detector.getRotationDegreesDelta();
            return true;
        }
    }

    /**
     * Animates over 300 ms from the displayed matrix to the given one. It splits the difference
     * into a uniform scale, a shift of the view centre and an optional rotation of rotateBackAngle
     * degrees, where -1 means none. Frames are posted to the view's queue; the last frame sets the
     * exact target and then notifies the listener.
     */
    private void animateToMatrix(final Matrix matrix, final boolean transBack, final Animation.AnimationListener listener, final int rotateBackAngle) {
        final Matrix startMatrix = new Matrix(getImageMatrix());
        final int w = getWidth();
        final int h = getHeight();

        final PointF center = new PointF(w/2.0f, h/2.0f);

        Matrix inverted = new Matrix();
        final Matrix delta = new Matrix(matrix);
        startMatrix.invert(inverted);
        // delta maps what is displayed now to where the target shows it (target times the inverse
        // of the start matrix).
        delta.preConcat(inverted);

        final float[] testPoints = new float[] {0, 0, 1, 0, 0, 1};
        float[] mappedPoints = new float[testPoints.length];
        delta.mapPoints(mappedPoints, testPoints);
        // Scale is the length of delta's image of a unit X vector. For example, if (0,0) maps to
        // (5,5) and (1,0) to (7,5), the scale is 2.
        final float scale = (float) (Math.sqrt((mappedPoints[2] - mappedPoints[0]) * (mappedPoints[2] - mappedPoints[0])
                + (mappedPoints[3] - mappedPoints[1]) * (mappedPoints[3] - mappedPoints[1])) / Math.sqrt(
                (testPoints[2] - testPoints[0]) * (testPoints[2] - testPoints[0])
                + (testPoints[3] - testPoints[1]) * (testPoints[3] - testPoints[1])));

        float rotationDiff = rotateBackAngle==-1?0:rotateBackAngle;

        // The translation is measured at the view centre, so scale and rotation can be applied
        // about the moving centre.
        float[] testPoint = new float[]{center.x, center.y};
        delta.mapPoints(testPoint);
        final float dx = testPoint[0] - center.x;
        final float dy = testPoint[1] - center.y;


        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final long startTime = System.currentTimeMillis();
        final int timeSpan = 300;
        animating = true;
        final float fRotationDiff = rotationDiff;
        // Each frame rebuilds the whole transform from startMatrix rather than stepping from the
        // previous frame. Frame timing jitter therefore cannot add up.
        post(new Runnable() {
            @Override
            public void run() {
                float fraction = (System.currentTimeMillis() - startTime) / (float)timeSpan;
                if(fraction > 1)
                    fraction = 1;
                float scalar = interpolator.getInterpolation(fraction);
                float transX = scalar * dx;
                float transY = scalar * dy;
                Matrix m = new Matrix();
                m.postTranslate(transX, transY);
                // The scale grows linearly in the eased fraction, from 1 to the target scale,
                // about the translated centre.
                m.postScale(1 + scalar * (scale - 1), 1 + scalar * (scale - 1), center.x + transX, center.y + transY);
                if(fRotationDiff != 0) {
                    m.postRotate(scalar * fRotationDiff, center.x + transX, center.y + transY);
                }
                m.preConcat(startMatrix);
                // The last frame sets the exact target, because the scale-translate-rotate split
                // does not reproduce every matrix exactly.
                if (fraction < 1) {
                    setImageMatrix(m);
                    post(this);
                } else {
                    setImageMatrix(matrix);
                    invalidate();
                    animating = false;
                }
                float[] point = new float[] {0, 0};
                m.mapPoints(point);
                AppLogger.d("adjust-top", point[0] + "," + point[1]);
                // The listener runs once, on the final frame, with a null Animation.
                if(!animating) {
                    if(listener != null)
                        listener.onAnimationEnd(null);
                }
            }
        });
    }

    /**
     * Like animateToMatrix but over 500 ms. The rotation comes from delta itself: acos of the
     * mapped X vector's normalized x gives 0 to 180 degrees, and ccw picks the sign. For example,
     * a quarter turn maps (1,0) to about (0,s), so the cosine is 0, the angle is 90, and with ccw
     * false it becomes -90.
     */
    private void animateRotationToUpright(final Matrix matrix, final boolean ccw) {

        final Matrix startMatrix = new Matrix(getImageMatrix());
        final int w = getWidth();
        final int h = getHeight();

        final PointF center = new PointF(w/2.0f, h/2.0f);

        Matrix inverted = new Matrix();
        final Matrix delta = new Matrix(matrix);
        startMatrix.invert(inverted);
        delta.preConcat(inverted);

        final float[] testPoints = new float[] {0, 0, 1, 0, 0, 1};
        float[] mappedPoints = new float[testPoints.length];
        delta.mapPoints(mappedPoints, testPoints);

        final double s1 = Math.sqrt((mappedPoints[2] - mappedPoints[0]) * (mappedPoints[2] - mappedPoints[0])
                + (mappedPoints[3] - mappedPoints[1]) * (mappedPoints[3] - mappedPoints[1]));

        final float scale = (float) (s1 / Math.sqrt(
                (testPoints[2] - testPoints[0]) * (testPoints[2] - testPoints[0])
                + (testPoints[3] - testPoints[1]) * (testPoints[3] - testPoints[1])));

        // cosine clamped to 1 so acos stays defined
        double cosine = (mappedPoints[2] - mappedPoints[0])/s1;
        float rotation = (float)(Math.acos(cosine < 1.0 ? cosine : 1.0) / Math.PI * 180);
        if (!ccw){
            rotation = -rotation;
        }

        float[] testPoint = new float[]{center.x, center.y};
        delta.mapPoints(testPoint);
        final float dx = testPoint[0] - center.x;
        final float dy = testPoint[1] - center.y;


        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final long startTime = System.currentTimeMillis();
        final int timeSpan = 500;
        animating = true;
        final float rotationDiff = rotation;
        
        post(new Runnable() {
            @Override
            public void run() {
                float fraction = (System.currentTimeMillis() - startTime) / (float)timeSpan;
                if(fraction > 1)
                    fraction = 1;
                float scalar = interpolator.getInterpolation(fraction);
                float transX = scalar * dx;
                float transY = scalar * dy;
                Matrix m = new Matrix();
                m.postTranslate(transX, transY);
                m.postScale(1 + scalar * (scale - 1), 1 + scalar * (scale - 1), center.x + transX, center.y + transY);
                m.postRotate(scalar * rotationDiff, center.x + transX, center.y + transY);
                m.preConcat(startMatrix);
                if (fraction < 1) {
                    setImageMatrix(m);
                    post(this);
                } else {
                    // The final frame sets the exact target and clears animating. No listener is
                    // called here.
                    setImageMatrix(matrix);
                    animating = false;
                }
                float[] point = new float[] {0, 0};
                m.mapPoints(point);
                AppLogger.d("adjust-top", point[0] + "," + point[1]);
                AppLogger.d("adjust", dx*scalar+","+dy*scalar);

            }
        });

    }

    /**
     * Exceptions from the base touch handling are swallowed and the event is reported as
     * unhandled.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try{
            return super.onTouchEvent(event);
        }catch (Exception ex){
            return false;
        }

    }

    /**
     * Turns raw touches into helper edits. Modes are 0 idle, 1 drag, 2 zoom and 3 rotate. Drag and
     * zoom change the helper's meta at once; rotate is only a preview until pointer up snaps it.
     * Every handled event ends by applying savedMatrix to the view.
     */
    public class TouchHandler implements OnTouchListener
    {
        protected Matrix savedMatrix = new Matrix();
        protected int mode = 0;

        protected PointF lastPoint = new PointF();
        protected PointF midPoint = new PointF();
        /**
         * Starts at 1, the same value spacing returns for a single pointer, so a zoom ratio
         * computed early is 1 rather than a division by 0.
         */
        protected float lastSpacing = 1;
        /**
         * Action of the previous event. It tells a tap from a drag and marks the up that follows
         * an already handled pointer up.
         */
        int touchAction;
        boolean pointerUpPending = false;
        /**
         * Finger distance when the second finger landed; 0 means not yet recorded in this gesture.
         */
        private float initialSpacing = 0;
        /**
         * Set once a zoom has changed the spacing by more than 1.5 times the slop. After that,
         * rotation can no longer take over the gesture.
         */
        private boolean pinchExceeded = false;

        private PointF downPoint = null;

        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event)
        {
            // Without a helper, only the position is tracked and false lets the event continue
            // elsewhere.
            if(maskHelper == null)
            {
                setPoint(lastPoint, event);
                return false;
            }

            // Touches during an animation are consumed but only update the reference point.
            if(animating) {
                setPoint(lastPoint,  event);
                return true;
            }

            if(gestureEnabled)
            {
                gestureDetector.onTouchEvent(event);
            }

            // Raw screen coordinates are used for the slop test, so they are not affected by the
            // view's own position or transforms.
            lastRawX = (int)event.getRawX();
            lastRawY = (int)event.getRawY();

            ImageTouchView view = (ImageTouchView)v;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_DOWN count = "+event.getPointerCount());
                    downRawX = (int)event.getRawX();
                    downRawY = (int)event.getRawY();
                    // savedMatrix is seeded from the helper so that, if nothing changes, the view
                    // shows exactly the helper's framing.
                    savedMatrix.set(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                    lastPoint.set(event.getX(), event.getY());
                    if(event.getPointerCount() > 1)
                        setMode(1);
                    lastTouchDownTime = System.currentTimeMillis();
                    // downPoint holds the same PointF object as lastPoint. It keeps the down
                    // position only once a move replaces lastPoint with a new object.
                    downPoint = lastPoint;
                    break;
                case MotionEvent.ACTION_UP:{
                    resetPinch();
                    // An up right after a pointer up ends a two-finger gesture that was already
                    // committed there, so it only records the position.
                    if (touchAction == MotionEvent.ACTION_POINTER_UP) {
                        touchAction = MotionEvent.ACTION_UP;
                        setPoint(lastPoint, event);
                        AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                        return true;
                    }
                    
                    AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_UP count = "+event.getPointerCount());
                    Matrix commitMatrix;
                    // The displayed matrix, which may still hold a rotation preview or differ from
                    // the clamped helper matrix.
                    commitMatrix = view.getImageMatrix();
                    if(maskHelper.getCurrentMeta() != null)
                    {
                        maskHelper.applyNoBlankLimit();
                    }

                    Matrix mainMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    // Animates only if clamping or a preview left the display different from the
                    // helper's matrix. The true flag makes the acos angle positive.
                    if (!mainMatrix.equals(commitMatrix)){
                        animateRotationToUpright(mainMatrix, true);
                    }
                    setMode(0);
                    if (imageClickListener !=null){
                        // A previous DOWN counts as a tap. A previous MOVE counts only within 200
                        // ms and 80 px of the down point. For example, down at (100,100) and last
                        // move at (150,160) give about 78.1 px, which is a tap if it happens
                        // quickly enough.
                        switch (touchAction) {
                            case MotionEvent.ACTION_DOWN:
                                imageClickListener.onClick(v);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if ((System.currentTimeMillis() - lastTouchDownTime) > 200) {
                                    break;
                                }
                                float moveDis = (float) Math.sqrt((downPoint.x-lastPoint.x)*(downPoint.x-lastPoint.x)
                                        +(downPoint.y-lastPoint.y)*(downPoint.y-lastPoint.y));
                                if (moveDis<= 80)
                                    imageClickListener.onClick(v);
                                break;
                            default:
                                break;
                        }
                    }
                    // falls through to the ACTION_POINTER_UP handling
                }
                case MotionEvent.ACTION_POINTER_UP:{
                    // A final up has one pointer, so the fall-through from ACTION_UP always ends
                    // here. A pointer up with three or more fingers also just records and
                    // notifies, without snapping.
                    if (event.getPointerCount() != 2) {
                        setPoint(lastPoint, event);
                        if (imageChangeListener != null) {
                            imageChangeListener.imageChanged(v);
                        }
                        return true;
                    }
                    if (event.getPointerCount() == 2 ) {
                        resetPinch();
                    }
                    AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = "+event.getPointerCount());
                    // Captured before setMode(0) so the snapping below knows whether the gesture
                    // was a rotation.
                    int lastMode = mode;
                    setMode(0);
                    Matrix oldMatrix = view.getImageMatrix();

                    int rotate = 0;
                    boolean ccw = true;
                    AppLogger.d(TAG, "ACTION_POINTER_UP - rotate before--->>> " + String.valueOf(rotate));
                    // snap the gesture rotation back to an upright orientation
                    if (lastMode == 3){
                        // Maps the preview angle into (-360, 0]. Each band applies some helper
                        // quarter turns and leaves the rest for the animation. For example, 70
                        // gives 70 and then -290; that band adds 270 to get -20, makes three
                        // rotateCCW90 calls and animates the remaining 20 degrees.
                        rotate = (int)rotationDegrees%360;
                        rotate = (rotate-360)%360;
                        if (rotate>-50 && rotate<=0){
                            AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> -45");
                            rotate=-rotate;
                        }
                        else if (rotate>-360 && rotate<=-315){
                            AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --360 -315");
                            rotate+=360;
                            ccw = false;
                            rotate = -rotate;
                        }
                        else if (rotate>-90 && rotate<=-50){
                            AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --90 -50");
                            rotate+=90;
                            ccw = false;
                            maskHelper.rotateCCW90();
                            rotate=-rotate;
                        }
                        else if (rotate>-135 && rotate<=-90){
                            AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---135 -50");
                            rotate+=135;
                            maskHelper.rotateCCW90();
                        }
                        else if (rotate>-180 && rotate<=-135){
                            AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---180 -135");
                            rotate+=270;
                            ccw = false;
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            rotate=-rotate;
                        }
                        else if (rotate>-225 && rotate<=-180){
                            AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---225 -180");
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                        }
                        else if (rotate>-270 && rotate<=-225){
                            AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---270 -225");
                            rotate+=270;
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            rotate=-rotate;
                        }
                        else if (rotate>-315 && rotate<=-270){
                            AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---315 -270");
                            rotate+=270;
                            ccw = true;
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            rotate=-rotate;
                        }
                    }

                    AppLogger.d(TAG, "ACTION_POINTER_UP - rotate after--->>> " + String.valueOf(rotate));
                    
                    // After snapping, the meta is clamped against blank areas and the zoom is
                    // capped before the target matrix is read.
                    maskHelper.applyNoBlankLimit();
                    resetZoomIfNeeded();
                    final Matrix newMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    // Cleared so the next gesture's preview starts upright relative to the new
                    // meta.
                    rotationDegrees = 0.0f;
                    if(!newMatrix.equals(oldMatrix)) {
                        animateToMatrix(newMatrix, ccw, null, rotate);

                    }
                    pointerUpPending = false;
                    // Marks this event as a pointer up. The next up returns early, and the first
                    // one-finger move only resets the reference point.
                    touchAction = event.getAction() & MotionEvent.ACTION_MASK;
                    setPoint(lastPoint, event);
                    if (imageChangeListener != null) {
                        imageChangeListener.imageChanged(v);
                    }
                    return true;
                }
                case MotionEvent.ACTION_MOVE:{
                    float curSpacing = spacing(event);
                    // One finger beyond the slop (measured per axis from the down point) starts a
                    // drag. Otherwise, with several fingers and no rotation under way, a spacing
                    // change larger than the slop since the last zoom step starts zoom mode.
                    if (hasMovedBeyondTouchSlop() && event.getPointerCount() == 1) {
                        setMode(1);
                    } else if (mode != 3 && event.getPointerCount() > 1 && Math.abs(lastSpacing - curSpacing) > touchSlop)
                        startZoom(event);
                    if (mode == 2 && Math.abs(initialSpacing - curSpacing) > 1.5f * touchSlop) {
                        pinchExceeded = true;
                    }
                    // A rotation above 5 degrees switches to rotate mode unless a zoom has already
                    // passed its spacing threshold. This keeps a clear pinch from turning into a
                    // rotation.
                    if (event.getPointerCount() > 1 && Math.abs(rotationDegrees) > 5) {
                        if (!pinchExceeded || mode != 2) {
                            pinchExceeded = false;
                            startRotate();
                        }
                    }
                    if (mode == 1) {
                        // The first one-finger move after a lift resets the reference to the
                        // remaining finger, so its offset does not jump from where the lifted
                        // finger was.
                        if (touchAction == MotionEvent.ACTION_POINTER_UP) {
                            touchAction = MotionEvent.ACTION_UP;
                            setPoint(lastPoint, event);
                            AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                            return true;
                        }
                        AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- DRAG , count = "+event.getPointerCount());
                        // Offsets the helper by the finger's movement in view coordinates since
                        // the last event, then reads back its matrix.
                        maskHelper.offset(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                            savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            lastPoint = new PointF(event.getX(), event.getY());

                    } else if (mode == 2) {
                        AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- ZOOM , count = "+event.getPointerCount());
                        float newDist = spacing(event);
                        // Spacings of 10 px or less are ignored so ratios cannot blow up. For
                        // example, 220 after 200 zooms the helper by 1.1 about the midpoint.
                        if (newDist > 10f) {
                            float tScale = newDist / lastSpacing;
                                maskHelper.zoom(new PointF(midPoint.x, midPoint.y), tScale);
                                // The pivot follows the fingers so the next zoom step centres on
                                // where they are now.
                                setMidPoint(midPoint, event);
                                savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            lastSpacing = newDist;
                        }
                    } else if (mode == 3) {
                            setMidPoint(midPoint, event);
                            savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                        float cx = ImageTouchView.this.getWidth() / 2;
                        float cy = ImageTouchView.this.getHeight() / 2;
                        savedMatrix.postRotate(rotationDegrees, cx, cy);
                        view.setImageMatrix(savedMatrix);
                    } else if (mode == 0) {
                        savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:{
                    resetPinch();
                    AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_CANCEL count = "+event.getPointerCount());
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:{
                    // The distance is recorded only for the first second finger of a gesture.
                    // resetPinch clears it on up, cancel and two-finger pointer up.
                    if (event.getPointerCount() == 2 && initialSpacing == 0) {
                        initialSpacing = spacing(event);
                    }
                    startPinch(event);
                    // A new finger returns the gesture to idle, and the following moves decide
                    // between zoom and rotate.
                    this.setMode(0);
                    break;
                }
            }
            // Drag, zoom and idle leave the helper's matrix here; rotate leaves the rotated
            // preview.
            view.setImageMatrix(savedMatrix);
            touchAction = event.getAction() & MotionEvent.ACTION_MASK;
            setPoint(lastPoint, event);
            return true;
        }

        private void setPoint(PointF point, MotionEvent event)
        {
            point.set(event.getX(), event.getY());
        }

        /**
         * Distance between the first two pointers. With fewer than two pointers it returns 1,
         * matching lastSpacing's start.
         */
        protected float spacing(MotionEvent event)
        {
            if (event.getPointerCount() < 2)
                return 1f;
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        protected void setMidPoint(PointF point, MotionEvent event)
        {
            if (event.getPointerCount() < 2)
            {
                // With one pointer the stored point is half that pointer's coordinates.
                point.set(event.getX(0) / 2, event.getY(0) / 2);
                return;
            }
            // mid point of the first two pointers, in view coordinates
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        private void startPinch(MotionEvent event) {
            lastSpacing = spacing(event);
            // The midpoint is updated only when the fingers are more than 10 px apart, the same
            // limit the zoom step uses.
            if(lastSpacing>10f){

                setMidPoint(midPoint, event);
            }
        }

        private void startZoom(MotionEvent event)
        {
            setMode(2);
        }

        private void startRotate()
        {
            setMode(3);
        }

        /**
         * Moves set the mode on many events, so the listener may get the same value several times
         * in a row.
         */
        protected void setMode(int newMode)
        {
            mode = newMode;
            if(gestureListener != null)
                gestureListener.onImageGestureChanged(newMode != 0);
        }

        private void resetPinch() {
            pinchExceeded = false;
            initialSpacing = 0;
        }
    }

    /**
     * Caps zoom at three times the starting zoom. For example, origin 1.0 and current 4.5 pass
     * 3.0/4.5, about 0.667, as a zoom step about the view centre, then clamp again.
     */
    private void resetZoomIfNeeded() {
        PhotoEditHelperBase.ImageMeta originMata = maskHelper.getOriginMeta();
        PhotoEditHelperBase.ImageMeta currentMata = maskHelper.getCurrentMeta();
        float scaleFactor = currentMata.zoom / originMata.zoom;
        float centerX = getWidth()/2;
        float centerY = getHeight()/2;
        if (scaleFactor >= 3.0f) {
            float scale = (3.0f * originMata.zoom) / currentMata.zoom;
            maskHelper.zoom(new PointF(centerX, centerY), scale);
            maskHelper.applyNoBlankLimit();
        }
    }

    /**
     * A 3D half-turn made with Camera. It turns 0 to 180 degrees while pushing the image back in
     * depth, and swaps in the target matrix halfway so the second half shows the flipped framing.
     * Fill-after keeps the last frame.
     */
    public class FlipAnimation extends Animation {
        private Camera camera;
        private float pivotX;
        private float pivotY;
        private Matrix targetMatrix;
        private boolean rotateX = false, rotateY = true, rotateZ = false;
        /**
         * When true, the turn runs in the opposite direction.
         */
        private boolean flipReversed = false;
        private boolean matrixApplied;

        public void setMatrix(Matrix matrix) {
            targetMatrix = matrix;
            matrixApplied = false;
        }

        public void setRotateXYZ(boolean rotX, boolean rotY, boolean rotZ) {
            rotateX = rotX;
            rotateY = rotY;
            rotateZ = rotZ;
        }

        public FlipAnimation() {
            setFillAfter(true);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
            // Pivot at the view centre, so the flip turns in place.
            pivotX = width / 2;
            pivotY = height / 2;
        }

        @Override
        protected void applyTransformation(float t, Transformation transformation) {
            // The interpolated time from 0 to 1 becomes 0 to PI radians, which is 0 to 180
            // degrees.
            double angle = t * Math.PI;
            float rot = (float)(180.0 * angle / Math.PI);
            if(flipReversed)
                rot = -rot;

            // From halfway the angle is shifted by 180, for example 120 becomes -60. The image is
            // then seen from the front again while it finishes turning, and the target matrix is
            // applied once.
            if(t >= 0.5f) {
                if(flipReversed)
                    rot += 180;
                else
                    rot -= 180;
                if(!matrixApplied) {
                    setImageMatrix(targetMatrix);
                    matrixApplied = true;
                }

            }
            Matrix matrix = transformation.getMatrix();
            camera.save();
            // Depth peaks at 150 at the midpoint (sin of PI/2), so the edge-on moment looks
            // farther away.
            camera.translate(0, 0, (float)(Math.sin(angle) * 150.0));
            camera.rotateX(rotateX?rot:0);
            camera.rotateY(rotateY ? rot : 0);
            camera.rotateZ(rotateZ?rot:0);
            camera.getMatrix(matrix);
            camera.restore();
            // The camera rotates about the origin, so the matrix is shifted to rotate about the
            // pivot instead.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
    }

    /**
     * Normal mode paints the remote-config colour behind the photo; all other modes leave it
     * transparent. Color.parseColor throws on a string it cannot parse.
     */
    public void setCustomPhotoViewMode(CustomPhotoView.ViewMode customPhotoViewMode) {
        this.customPhotoViewMode = customPhotoViewMode;
        switch (customPhotoViewMode) {
            case NORMAL_MODE:
                setBackgroundColor(Color.parseColor(RemoteConfig.getSpaceColor()));
                break;
            case EASEL_MODE:
            case FRAME_MODE:
                setBackgroundColor(Color.TRANSPARENT);
                break;
            default:
                setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    /**
     * Checks each axis separately rather than the straight-line distance. With a slop of 24, a
     * move of (20, 25) counts as beyond it.
     */
    private boolean hasMovedBeyondTouchSlop() {
        // how much the finger has moved in X and Y
        int xMove = Math.abs(downRawX - lastRawX);
        int yMove = Math.abs(downRawY - lastRawY);

        // Slop value scaled for this screen size
        int slopInPixels = touchSlop;

        if (xMove > slopInPixels || yMove > slopInPixels) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Raw screen coordinates: the down position and the latest event, written by
     * TouchHandler.onTouch.
     */
    private int lastRawX, lastRawY, downRawX, downRawY;
}
