/*
 * Shows one photo inside a page slot and lets the user drag, pinch-zoom, two-finger rotate,
 * double-tap zoom, flip and turn it by quarter turns. The photo's placement lives in a
 * WDPageEditHelper (maskHelper): gestures change its current meta through offset, zoom and rotate
 * calls, and the view reads the image matrix back from it. Touch events reach MultiTouchListener
 * from dispatchTouchEvent or the attached touch listener; when fingers lift, the helper is clamped
 * and animateTo eases the shown matrix to the clamped one. While an animation runs,
 * inMovingAnimation makes touch handling ignore events. Call setImageBitmap before
 * setInitialMaskHelper, because filters always restart from the drawable saved there. onDraw can
 * also warp the image with a four-corner perspective map and draw a face-rectangle overlay.
 */
package com.zalrolix.wrenda.workflow.pages.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.WDFace;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.BitmapCanvas;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.edit.gesture.RotateGestureDetector;

import java.util.List;

/**
 * Photo viewer, support zoom/slide/rotate
 */
public class ImageTouchView extends AppCompatImageView {
	private static final String TAG = "ImageTouchView";

	// Maximum zoom relative to the original zoom
	private static final float cFirstZXoomBasedMaxZoom = 3.0F;

	/**
	 * Source of truth for the photo's rotation, zoom, offset and filter. When it is null, onTouch
	 * returns false and the rotate, flip and frame methods do nothing.
	 */
	protected WDPageEditHelper maskHelper;
	/**
	 * True while animateTo or the animator from getAnimatorToMaskHelper is running; onTouch
	 * consumes and ignores events while it is set, so a gesture cannot fight the animation.
	 */
	protected boolean inMovingAnimation = false;

	private WDPhoto photo;
	private PhotoSlot photoSlot;

	/**
	 * Drawable captured by the last setImageBitmap. Filters restore it first, so gray is never
	 * applied to an already grayed drawable.
	 */
	private BitmapDrawable originalDrawable = null;

	/**
	 * Controls both the double-tap GestureDetector and the rotation detector; drag and pinch zoom
	 * run whether or not it is set.
	 */
	private boolean isGestureDetectorEnabled = false;

	private Paint mFacePaint;
	private GestureDetector detector;
	private RotateGestureDetector mRotateDetector;
	/**
	 * Sum of the negated rotation deltas reported during a two-finger gesture. ACTION_MOVE reads
	 * it to enter ROTATE mode and to preview the turn, and ACTION_POINTER_UP snaps it to quarter
	 * turns and sets it back to 0.
	 */
	private float mRotationDegrees = 0;
	private final MultiTouchListener m_MulitPointTouchListener = new MultiTouchListener();

	private WDPage m_WDPage = null;

	/**
	 * Scaled touch slop in pixels; isMoved and the zoom tests compare finger travel and spacing
	 * change against it.
	 */
	private int mTouchSlop = 0;
	/**
	 * Raw screen coordinates of the first finger at ACTION_DOWN and at the latest event; isMoved
	 * compares the two to tell a drag from a tap.
	 */
	private int mDownInScreenX = 0;
	private int mDownInScreenY = 0;
	private int mCurrentInScreenX = 0;
	private int mCurrentInScreenY = 0;

	/**
	 * Callbacks from the two-finger release: onChangeCoverMode fires before the rotation snap, and
	 * onCheckCoverMode fires after the no-blank clamp but before the zoom cap.
	 */
	public interface ChangeCoverModeListener {
		void onChangeCoverMode();

		void onCheckCoverMode();
	}

	private ChangeCoverModeListener m_IChangeCoverModeListener = null;

	public void setChangeCoverModeListener(ChangeCoverModeListener listener) {
		m_IChangeCoverModeListener = listener;
	}

	protected ImageChangeListener listener = null;

	protected ImageGestureListener mGestureListener = null;

	private ImageTappedListener onImageTappedListener = null;

	/**
	 * Face rectangles and their union, refreshed from the helper on every setImageMatrix and drawn
	 * by onDraw when the overlay preference is on.
	 */
	private List<RectF> mFaceRects = null;
	private WDFace mTotalFace = null;
	private RectF mTotalFaceRect = null;

	/**
	 * Filter currently shown. filterEffectBitmap flips it between color and gray, and
	 * setInitialMaskHelper syncs it from the meta so that the next toggle goes the right way.
	 */
	private int _filterEffect = PhotoEditHelperBase.ImageMeta.filterEffect_Color;

	// Parent handle touch event.
	private boolean bParentForceInterceptTouchEvent = false;

	/**
	 * Called by every constructor after load. Builds the double-tap and rotation detectors, reads
	 * the touch slop and prepares the 1dp yellow stroke paint for face rectangles.
	 */
	private void initGestureDetectors(Context ctx) {
		detector = new GestureDetector(ctx, new GestureListener());
		mRotateDetector = new RotateGestureDetector(ctx, new RotateGestureListener());

		mTouchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();

		mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFacePaint.setStyle(Paint.Style.STROKE);
		mFacePaint.setColor(Color.YELLOW);
		mFacePaint.setStrokeWidth(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1));
	}

	/**
	 * All three constructors run the same steps in the same order: super, load, then
	 * initGestureDetectors.
	 */
	public ImageTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		load(context);
		initGestureDetectors(context);
	}

	public ImageTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		load(context);
		initGestureDetectors(context);
	}

	public ImageTouchView(Context context) {
		super(context);
		load(context);
		initGestureDetectors(context);
	}

	/**
	 * Store the original drawable
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The cast holds because super has just wrapped the bitmap in a BitmapDrawable.
		originalDrawable = (BitmapDrawable) getDrawable();
	}

	/**
	 * Associates the view with a photo.
	 */
	public void setPhoto(WDPhoto photo) {
		this.photo = photo;
	}

	/**
	 * Associates the view with a photo slot
	 */
	public void setPhotoSlot(PhotoSlot photoSlot) {
		this.photoSlot = photoSlot;
	}

	/**
	 * Returns the photo displayed in this view.
	 */
	public WDPhoto getPhoto() {
		return photo;
	}

	/**
	 * Returns the photo slot displayed in this view.
	 */
	public PhotoSlot getPhotoSlot() {
		return photoSlot;
	}

	public void setImageChangeListener(ImageChangeListener changeListener) {
		listener = changeListener;
	}

	public ImageChangeListener getImageChangeListener() {
		return listener;
	}

	public void setOnImageTappedListener(ImageTappedListener listener) {
		onImageTappedListener = listener;
	}

	public ImageTappedListener getOnImageTappedListener() {
		return onImageTappedListener;
	}

	/**
	 * Sets image gesture listener.
	 */
	public void setTouchListener(ImageGestureListener listener) {
		mGestureListener = listener;
	}

	/**
	 * After this, touches are passed on unhandled and the rotate and flip calls return at once
	 * until a helper is set again.
	 */
	public void removeMaskHelper() {
		maskHelper = null;
	}

	/**
	 * Drops the photo, its face data and the saved drawable but keeps maskHelper. A later filter
	 * call would then restore a null drawable.
	 */
	public void resetPhotoInfo() {
		photo = null;
		mTotalFace = null;
		mFaceRects = null;
		mTotalFaceRect = null;
		originalDrawable = null;
	}

	/**
	 * Installs a helper and shows its current state: the original drawable, the matrix from the
	 * current meta, then gray if the meta says so. A null helper is stored and nothing else
	 * changes.
	 */
	public void setInitialMaskHelper(WDPageEditHelper MaskHelper) {
		maskHelper = MaskHelper;
		if (maskHelper == null) {
			return;
		}

		PhotoEditHelperBase.ImageMeta meta = maskHelper.getCurrentMeta();

		// Restoring first means a meta saved as gray is grayed from the color original, not from
		// an earlier gray drawable.
		setImageDrawable(originalDrawable);// clean the previous drawing
		setImageMatrix(maskHelper.getMatrix(meta));

		if (meta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray) {
			setImageDrawable(WDPageEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable()));
		}
		_filterEffect = meta.filterEffect;
	}

	/** {@inheritDoc} */
	@Override
	public void setImageMatrix(Matrix matrix) {
		// Refreshes the face rectangles before every matrix change, so the overlay follows each
		// gesture frame. The refresh only runs when a photo, a helper and the helper's bitmap are
		// all present.
		getFaceRect();
		super.setImageMatrix(matrix);
	}

	/**
	 * Asks the helper to compute face rectangles for the photo and picks the paint. If the photo
	 * has an eye position, the style is stroke and yellow is used when faces exist. If the eye
	 * center's x or y is -1, the paint is yellow fill; if it is -2, the paint is red fill.
	 */
	private void getFaceRect() {
		if (photo != null && getMaskHelper() != null && getMaskHelper().getBitmap() != null) {
			getMaskHelper().initFaceRect(photo);

			mFaceRects = getMaskHelper().getFaceRects();
			mTotalFaceRect = getMaskHelper().getTotalFaceRect();

			if (photo.getmEyeCenter() != null && photo.hasEyePosition()) {
				mFacePaint.setStyle(Paint.Style.STROKE);
				if (photo.getFaces() != null && photo.getFaces().size() > 0) {
					mFacePaint.setColor(Color.YELLOW);
				}
			} else if (photo.getmEyeCenter() != null) {
				PointF ef = photo.getmEyeCenter();
				if (ef.x == -1 || ef.y == -1) {
					mFacePaint.setColor(Color.YELLOW);
					mFacePaint.setStyle(Paint.Style.FILL);
				} else if (ef.x == -2 || ef.y == -2) {
					mFacePaint.setColor(Color.RED);
					mFacePaint.setStyle(Paint.Style.FILL);
				}
			}
		}
	}

	public List<RectF> getFaceRects() {
		return mFaceRects;
	}

	public RectF getTotalFaceRect() {
		return mTotalFaceRect;
	}

	/**
	 * With the curl effect on, the drawable's source rectangle is mapped onto the view's corners,
	 * each shifted by its margin. Nothing is drawn when the size is still unknown, there is no
	 * drawable, or mSrc or mDstMargins is missing. Without the effect the image draws normally.
	 * The face overlay is drawn on top in both cases.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mIsCurlEffectEnabled) {
			if (mWidth != -1 && mHeight != -1 && getDrawable() != null && (mSrc != null && mDstMargins != null)) {
				// Corners in the order top-left, top-right, bottom-right, bottom-left; mDstMargins
				// must hold eight x,y offsets in the same order.
				float[] sourcePoints = new float[] { mSrc.left, mSrc.top, mSrc.right, mSrc.top, mSrc.right, mSrc.bottom,
						mSrc.left, mSrc.bottom };
				float[] destinationPoints = new float[] { 0, 0, mWidth, 0, mWidth, mHeight, 0, mHeight };

				float[] newDestinationPoints = new float[destinationPoints.length];
				for (int i = 0; i < destinationPoints.length; i++) {
					// For example, with mSrc = (0,0,w,h) and all margins zero the points match and
					// the matrix below is the identity; a margin of 20 at index 0 moves the
					// top-left corner 20px right.
					newDestinationPoints[i] = destinationPoints[i] + mDstMargins[i];
				}

				// Offscreen path: the image is drawn warped into the wrapper's bitmap and then
				// copied to the real canvas. save and restore stop the warp from piling up across
				// frames.
				if (mIsNeedCanvasWrapper && mCanvasWrapper.isValid()) {

					Matrix m = new Matrix();
					m.setPolyToPoly(sourcePoints, 0, newDestinationPoints, 0, 4);

					mCanvasWrapper.save();
					if (mCanvasWrapper.getMatrix() == null) {
						mCanvasWrapper.setMatrix(m);
					} else {
						mCanvasWrapper.concat(m);
					}
					// Adds bitmap filtering so the warped image is smoothed.
					mCanvasWrapper.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG,
							Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
					super.onDraw(mCanvasWrapper.getCanvas());
					mCanvasWrapper.restore();

					mCanvasWrapper.draw(canvas);
				} else {
					Matrix m = new Matrix();
					m.setPolyToPoly(sourcePoints, 0, newDestinationPoints, 0, 4);

					if (canvas.getMatrix() == null) {
						canvas.setMatrix(m);
					} else {
						canvas.concat(m);
					}
					canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG,
							Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
					super.onDraw(canvas);
				}

			}
		} else {
			super.onDraw(canvas);
		}

		// The overlay is off unless the stored preference is true and the photo uses face info.
		// Single faces are drawn yellow unless the paint is in fill style (the eye-center markers
		// keep their color), and the union is drawn red when it has a positive area.
		if (PreferenceStore.instance().getBoolean("ShowFaceRectOption", false)) {
			if (photo != null && photo.isUseFaceInfo()) {
				if (mFaceRects != null && mFaceRects.size() > 0) {
					if (mFacePaint.getStyle() != Paint.Style.FILL) {
						mFacePaint.setColor(Color.YELLOW);
					}
					for (RectF r : mFaceRects) {
						canvas.drawRect(r, mFacePaint);
					}
				}
				if (mTotalFaceRect != null && (mTotalFaceRect.width() > 0 && mTotalFaceRect.height() > 0)) {
					mFacePaint.setColor(Color.RED);
					canvas.drawRect(mTotalFaceRect, mFacePaint);
				}
			}
		}
	}

	/**
	 * Animate the change of the mask helper.
	 */
	public void animationToMaskHelper(WDPageEditHelper MaskHelper, Animation.AnimationListener listener) {
		// Swaps in a new helper and eases the shown matrix to its current meta with no extra
		// rotation (-1). The listener gets onAnimationEnd(null) after the last frame.
		maskHelper = MaskHelper;
		animateTo(maskHelper.getMatrix(maskHelper.getCurrentMeta()), false, listener, -1);
	}

	/**
	 * Builds an unstarted ValueAnimator that moves the image to the new helper's matrix. It
	 * returns null when either helper is null. With backToNormal the start is the old helper's
	 * matrix and frame size; otherwise it is the shown matrix and the view size. The caller starts
	 * it; inMovingAnimation covers its run.
	 */
	public Animator getAnimatorToMaskHelper(WDPageEditHelper MaskHelper, boolean backToNormal) {
		if (MaskHelper == null || maskHelper == null) {
			return null;
		}
		final Matrix targetMatrix = MaskHelper.getMatrix(MaskHelper.getCurrentMeta());
		Matrix fromMatrix;
		if (backToNormal) {
			final PhotoEditHelperBase.ImageMeta fromMeta = maskHelper.getCurrentMeta();
			fromMatrix = maskHelper.getMatrix(fromMeta);
		} else {
			fromMatrix = getImageMatrix();
		}
		final Matrix startMatrix = new Matrix(fromMatrix);
		final int w = (int) (backToNormal ? maskHelper.getFrameSize().getWidth() : getWidth());
		final int h = (int) (backToNormal ? maskHelper.getFrameSize().getHeight() : getHeight());

		final PointF center = new PointF(w / 2f, h / 2f);

		// delta = target × inverse(start), so delta applied after start gives target.
		Matrix preMatrix = new Matrix();
		Matrix currentMatrix = new Matrix(targetMatrix);
		startMatrix.invert(preMatrix);
		currentMatrix.preConcat(preMatrix);

		// The uniform scale is the length of the mapped unit x vector. For example, if delta
		// doubles and shifts by (5,3), then (0,0)→(5,3) and (1,0)→(7,3), giving length 2.
		float[] ps = new float[] { 0, 0, 1, 0, 0, 1 };
		float[] pd = new float[ps.length];
		currentMatrix.mapPoints(pd, ps);

		float scaleRatio = (float) (Math.sqrt((pd[2] - pd[0]) * (pd[2] - pd[0]) + (pd[3] - pd[1]) * (pd[3] - pd[1])) / Math
				.sqrt((ps[2] - ps[0]) * (ps[2] - ps[0]) + (ps[3] - ps[1]) * (ps[3] - ps[1])));

		// The shift is where delta sends the frame center, minus the center itself.
		ps = new float[] { w / 2f, h / 2f };
		pd = new float[ps.length];
		currentMatrix.mapPoints(pd, ps);

		final float dx = pd[0] - ps[0];
		final float dy = pd[1] - ps[1];
		final float scale = scaleRatio;
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
		final ImageTouchView view = this;
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// At fraction pp the matrix shifts by pp·(dx,dy) and scales about the shifted
				// center from 1 up to scale. At pp=1 this reproduces delta exactly when delta is a
				// uniform scale plus a shift.
				float pp = animation.getAnimatedFraction();
				float x = dx * pp;
				float y = dy * pp;

				Matrix tempMatrix = new Matrix();
				tempMatrix.postTranslate(x, y);
				tempMatrix.postScale((scale - 1) * pp + 1f, (scale - 1) * pp + 1f, center.x + x, center.y + y);

				tempMatrix.preConcat(startMatrix);

				setScaleType(ImageView.ScaleType.MATRIX);

				view.setImageMatrix(tempMatrix);

				float p[] = new float[] { 0, 0 };
				tempMatrix.mapPoints(p);
				AppLogger.d("adjust-top", p[0] + "," + p[1]);

				setScaleType(ImageView.ScaleType.MATRIX);
			}
		});

		// Raises inMovingAnimation for the animator's run so onTouch ignores events.
		valueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				inMovingAnimation = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				inMovingAnimation = false;
			}
		});
		return valueAnimator;
	}

	public WDPageEditHelper getMaskHelper() {
		return maskHelper;
	}

	public void enableGesture(boolean toggle) {
		isGestureDetectorEnabled = toggle;
	}

	/**
	 * Rotate bitmap counter-clockwise 90 degrees
	 */
	public void rotateCCW90() {
		// The helper turns its meta a quarter turn and clamps it so no blank shows. The view then
		// eases to the result with -90 degrees animated about the center.
		if (maskHelper == null)
			return;

		maskHelper.rotateCCW90();
		maskHelper.applyNoBlankLimit();
		animateTo(maskHelper.getMatrix(maskHelper.getCurrentMeta()), false, -90);
	}

	/**
	 * Rotate bitmap right counter-clockwise 90 degrees
	 */
	public void rotateRCCW90() {
		// The animated extra rotation is the meta's rotate after the turn plus 90, truncated to
		// int and wrapped by % 360; for example, rotate 0 gives 90.
		if (maskHelper == null)
			return;

		maskHelper.rotateRCCW90();
		maskHelper.applyNoBlankLimit();
		animateTo(maskHelper.getMatrix(maskHelper.getCurrentMeta()), true,
				((int) (maskHelper.getCurrentMeta().rotate + 90)) % 360);
	}

	/**
	 * Apply filter effect to the bitmap
	 */
	public void filterEffectBitmap() {
		// Must only be called once a mask helper is set. It restarts from the saved original,
		// toggles between color and gray, records the new filter in the helper and shows the
		// result.
		PhotoEditHelperBase.ImageMeta meta = maskHelper.getCurrentMeta();

		setImageDrawable(originalDrawable);// clean the previous drawing
		setImageMatrix(maskHelper.getMatrix(meta));

		BitmapDrawable drawable = (BitmapDrawable) getDrawable();

		BitmapDrawable filterEffectDrawable;
		if (_filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Color) {
			_filterEffect = PhotoEditHelperBase.ImageMeta.filterEffect_Gray;
			filterEffectDrawable = WDPageEditHelper.grayBitmap(getResources(), drawable);
		} else {
			_filterEffect = PhotoEditHelperBase.ImageMeta.filterEffect_Color;
			filterEffectDrawable = WDPageEditHelper.colorBitmap(getResources(), drawable);
		}

		maskHelper.filterEffect(_filterEffect);
		setImageDrawable(filterEffectDrawable);
	}

	/**
	 * Returns 0 without a helper; otherwise returns whatever the helper reports.
	 */
	public float setPhotoFrame(boolean bFullFrame) {
		if (maskHelper == null)
			return 0;
		return maskHelper.setPhotoFrame(bFullFrame);
	}

	/**
	 * Toggles the photo frame through the mask helper.
	 */
	public float toggleFrame() {
		if (maskHelper == null)
			return 0;
		return maskHelper.toggleFrame();
	}

	/**
	 * flip the bitmap vertically
	 */
	public void flipBitmapV() {
		// Flips the image top-to-bottom as seen on screen. When the relative rotation is within
		// 0.5 of π/2 or 3π/2, the bitmap's axes are swapped on screen, so a horizontal bitmap flip
		// is used; for example, rotate 1.6 picks _flipBitmapH. A 500 ms 3D flip about the x axis
		// follows.
		if (maskHelper == null)
			return;

		PhotoEditHelperBase.ImageMeta meta = maskHelper.getRelativeMeta();
		if (Math.abs(meta.rotate - Math.PI / 2) < 0.5 || Math.abs(meta.rotate - 3 * Math.PI / 2) < 0.5)
			// flip horizontally
			_flipBitmapH();
		else
			// flip vertically
			_flipBitmapV();

		// One FlipAnimation is shared by both flip methods and its listener is attached once. On
		// end, the helper's current matrix is applied again.
		if (flipAnimation == null) {
			flipAnimation = new FlipAnimation();
			flipAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
				}

			});
			flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			flipAnimation.setDuration(500);
		}
		// Each run hands over the flipped target matrix, which the animation swaps in at the
		// halfway point, and sets the axis for this flip.
		flipAnimation.setMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
		flipAnimation.setRotateXYZ(true, false, false);
		startAnimation(flipAnimation);
	}

	private void _flipBitmapV() {
		maskHelper.flipBitmapV();
		maskHelper.applyNoBlankLimit();
	}

	/**
	 * flip the bitmap horizontally
	 */
	public void flipBitmapH() {
		// Mirrors flipBitmapV: near a quarter turn it flips the bitmap vertically instead, then
		// animates about the y axis.
		if (maskHelper == null)
			return;

		PhotoEditHelperBase.ImageMeta meta = maskHelper.getRelativeMeta();
		if (Math.abs(meta.rotate - Math.PI / 2) < 0.5 || Math.abs(meta.rotate - 3 * Math.PI / 2) < 0.5)
			// flip vertically
			_flipBitmapV();
		else
			// flip horizontally
			_flipBitmapH();

		if (flipAnimation == null) {
			flipAnimation = new FlipAnimation();
			flipAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
				}

			});

			flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			flipAnimation.setDuration(500);
		}
		flipAnimation.setMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
		flipAnimation.setRotateXYZ(false, true, false);
		startAnimation(flipAnimation);

	}

	/**
	 * Created by whichever flip method runs first and then reused.
	 */
	private FlipAnimation flipAnimation;

	private void _flipBitmapH() {
		maskHelper.flipBitmapH();
		maskHelper.applyNoBlankLimit();
	}

	/**
	 * Attaches the multi-touch listener for single-finger events. Events with more than one
	 * pointer reach it through dispatchTouchEvent even without this call.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void addTouchSupport() {
		setOnTouchListener(m_MulitPointTouchListener);
	}

	@SuppressLint("ClickableViewAccessibility")
	public void removeTouchSupport() {
		setOnTouchListener(null);
	}

	/**
	 * An nRotate of -1 means no rotation is animated.
	 */
	protected void animateTo(Matrix targetMatrix, boolean bclockwise, int nRotate) {
		AppLogger.d(TAG, "ImageTouchView - animateTo--->>>bclockwise = " + bclockwise);
		animateTo(targetMatrix, bclockwise, null, nRotate);
	}

	/**
	 * Eases the shown matrix to targetMatrix over 300 ms. Like getAnimatorToMaskHelper, it splits
	 * the change into a center shift and a uniform scale, plus an optional rotation about the
	 * center. A Runnable re-posts itself every frame. The last frame sets targetMatrix exactly, so
	 * anything the split missed is dropped.
	 */
	private void animateTo(final Matrix targetMatrix, final boolean bclockwise,
			final Animation.AnimationListener listener, int nRotate) {
		final Matrix startMatrix = new Matrix(getImageMatrix());
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		final int w = getWidth();
		final int h = getHeight();

		final PointF center = new PointF(w / 2f, h / 2f);

		Matrix preMatrix = new Matrix();
		Matrix currentMatrix = new Matrix(targetMatrix);
		startMatrix.invert(preMatrix);
		currentMatrix.preConcat(preMatrix);

		float[] ps = new float[] { 0, 0, 1, 0, 0, 1 };
		float[] pd = new float[ps.length];
		currentMatrix.mapPoints(pd, ps);

		float scaleRatio = (float) (Math.sqrt((pd[2] - pd[0]) * (pd[2] - pd[0]) + (pd[3] - pd[1]) * (pd[3] - pd[1])) / Math
				.sqrt((ps[2] - ps[0]) * (ps[2] - ps[0]) + (ps[3] - ps[1]) * (ps[3] - ps[1])));

		final float scale = scaleRatio;
		final float rotation = nRotate == -1 ? 0 : nRotate;

		ps = new float[] { w / 2f, h / 2f };
		pd = new float[ps.length];
		currentMatrix.mapPoints(pd, ps);

		final float dx = pd[0] - ps[0];
		final float dy = pd[1] - ps[1];
		final long startTime = System.currentTimeMillis();

		// Set before the first post so touches are ignored from this point.
		inMovingAnimation = true;

		final ImageTouchView self = this;
		post(new Runnable() {
			@Override
			public void run() {
				// Elapsed fraction of 300 ms, capped at 1. At 150 ms it is 0.5, which the
				// accelerate-decelerate curve also maps to 0.5.
				float elapsed = (System.currentTimeMillis() - startTime) / 300f;
				if (elapsed > 1) {
					elapsed = 1;
				}
				float pp = interpolator.getInterpolation(elapsed);

				float x = dx * pp;
				float y = dy * pp;

				Matrix tempMatrix = new Matrix();
				tempMatrix.postTranslate(x, y);
				tempMatrix.postScale((scale - 1) * pp + 1f, (scale - 1) * pp + 1f, center.x + x, center.y + y);
				if (rotation != 0) {
					// The rotation grows with pp; for example, -90 at pp 0.5 gives -45 about the
					// shifted center.
					tempMatrix.postRotate(rotation * pp, center.x + x, center.y + y);
				}

				tempMatrix.preConcat(startMatrix);
				if (elapsed < 1) {
					self.setImageMatrix(tempMatrix);
					self.post(this);
				} else {
					self.setImageMatrix(targetMatrix);
					self.invalidate();
					inMovingAnimation = false;
				}

				float p[] = new float[2];
				p[0] = 0;
				p[1] = 0;
				tempMatrix.mapPoints(p);
				AppLogger.d("adjust-top", p[0] + "," + p[1]);

				// The listener fires once, after the frame that set the exact target; its argument
				// is null.
				if (!inMovingAnimation && listener != null) {
					listener.onAnimationEnd(null);
				}
			}
		});
	}

	// Double tap: zoom in to the maximum zoom, or back out to the original zoom
	public void on2Tpas() {
		if (maskHelper == null)
			return;
		PhotoEditHelperBase.ImageMeta fullMeta = maskHelper.getOriginMeta();
		PhotoEditHelperBase.ImageMeta meta = maskHelper.getCurrentMeta();

		float factor = meta.zoom / fullMeta.zoom;
		// The integer halving drops the odd pixel; a width of 101 gives 50.
		float centerX = getWidth() / 2;
		float centerY = getHeight() / 2;
		if (factor >= cFirstZXoomBasedMaxZoom) { // zoom out
			maskHelper.zoom(new PointF(centerX, centerY), fullMeta.zoom / meta.zoom);
			setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
		} else { // zoom in
			maskHelper.zoom(new PointF(centerX, centerY), cFirstZXoomBasedMaxZoom / factor);
			setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
		}
	}

	// Zooms back to the maximum zoom when it has been exceeded.
	private void applyZoomLimit() {
		// Caps zoom at three times the original: when factor is 3 or more, it scales by
		// 3·origin/current about the center and clamps blanks. For example, origin 1 and current
		// 4.5 scale by 0.667 back to 3. It is reached only after onTouch has checked maskHelper.
		PhotoEditHelperBase.ImageMeta fullMeta = maskHelper.getOriginMeta();
		PhotoEditHelperBase.ImageMeta meta = maskHelper.getCurrentMeta();

		float factor = meta.zoom / fullMeta.zoom;
		float centerX = getWidth() / 2;
		float centerY = getHeight() / 2;
		if (factor >= cFirstZXoomBasedMaxZoom) { // zoom out
			maskHelper.zoom(new PointF(centerX, centerY),
					fullMeta.zoom * cFirstZXoomBasedMaxZoom / meta.zoom);
			maskHelper.applyNoBlankLimit();
		}

	}

	/**
	 * When true, dispatchTouchEvent stops asking the parent not to intercept, so an enclosing
	 * scroll container can take the gesture.
	 */
	public void setParentForceInterceptTouchEvent(boolean bForce) {
		bParentForceInterceptTouchEvent = bForce;
	}

	/** {@inheritDoc} */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// On every event the parent is asked not to steal the touch, unless the force flag is set.
		if (getParent() != null) {
			if (!bParentForceInterceptTouchEvent)
				getParent().requestDisallowInterceptTouchEvent(true);

		}

		// Multi-pointer events go straight to the listener and skip normal dispatch, so pinch and
		// rotate work even when no touch listener is attached.
		if (ev.getPointerCount() > 1) {
			return m_MulitPointTouchListener.onTouch(this, ev);
		}

		return super.dispatchTouchEvent(ev);
	}

	// whether the touch has moved further than the touch slop
	private boolean isMoved() {
		return Math.abs(mDownInScreenX - mCurrentInScreenX) > mTouchSlop
				|| Math.abs(mDownInScreenY - mCurrentInScreenY) > mTouchSlop;
	}

	// return current state in moving animation
	public boolean isInMovingAnimation() {
		return inMovingAnimation;
	}

	// get WDPage object which contains the image
	public WDPage getWDPage() {
		return m_WDPage;
	}

	// set WDPage object which contains the image
	public void setWDPage(WDPage page) {
		m_WDPage = page;
	}

	// touch image
	public class MultiTouchListener implements View.OnTouchListener {
		public static final int NONE = 0;
		public static final int DRAG = 1;
		public static final int ZOOM = 2;
		public static final int ROTATE = 3;

		/**
		 * Working matrix pushed to the view at the end of each event handled by the switch.
		 */
		protected Matrix matrix = new Matrix();
		protected int mode = NONE;

		// Remember some things for zooming
		protected PointF lastPoint = new PointF();
		/**
		 * midPoint is the pinch center used as the zoom pivot; lastDist is the finger spacing at
		 * the previous zoom step and is the denominator of the next zoom ratio.
		 */
		protected final PointF midPoint = new PointF();
		protected float lastDist = 1f;

		/**
		 * Masked action of the last event that reached the end of onTouch. When it is
		 * ACTION_POINTER_UP, the next ACTION_UP skips clamping and notifying, because the
		 * pointer-up branch already did both.
		 */
		int lastEvent;
		boolean bRotate = false;

		/**
		 * initDistance is the spacing when the second finger went down. isEnsuredZoom latches once
		 * a ZOOM has changed spacing by more than 1.5 slops, which keeps rotation from taking over
		 * a real pinch.
		 */
		private float initDistance = 0f;
		private boolean isEnsuredZoom = false;

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// When the gesture detector reports the event handled, only lastPoint is refreshed and
			// false is returned.
			if (isGestureDetectorEnabled && detector.onTouchEvent(event)) {
				AppLogger.d(TAG, "ImageTouchView - onTouch--->>> return 1");
				setLastPoint(lastPoint, event);
				return false;
			}

			if (maskHelper == null) {
				AppLogger.d(TAG, "ImageTouchView - onTouch--->>> return 2");
				setLastPoint(lastPoint, event);
				return false;
			}

			// During an animation, events are consumed but ignored. lastPoint stays current so the
			// first drag afterwards does not jump.
			if (inMovingAnimation) {
				AppLogger.d(TAG, "ImageTouchView - onTouch--->>> return 3");
				setLastPoint(lastPoint, event);
				return true;
			}

			// The rotation detector sees every event and adds to mRotationDegrees through
			// RotateGestureListener.
			if (isGestureDetectorEnabled) {
				mRotateDetector.onTouchEvent(event);
			}

			mCurrentInScreenX = (int) event.getRawX();
			mCurrentInScreenY = (int) event.getRawY();

			ImageTouchView view = (ImageTouchView) v;
			// Masking drops the pointer index bits so that pointer up and pointer down match their
			// cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_DOWN count = " + event.getPointerCount());
				mDownInScreenX = (int) event.getRawX();
				mDownInScreenY = (int) event.getRawY();

				// Seeds the working matrix with the helper's current state at the start of a
				// gesture.
				matrix.set(maskHelper.getMatrix(maskHelper.getCurrentMeta())); // get
																				// current
																				// position

				PointF pf = new PointF(event.getX(), event.getY());
				lastPoint.set(pf); // save current position,

				if (event.getPointerCount() > 1) {
					setMode(DRAG); // change into move (for selected area)

				}
				break;

			case MotionEvent.ACTION_CANCEL:
				resetZoomInitState();
				AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
				break;

			// For a one-finger gesture, this is where clamping happens.
			case MotionEvent.ACTION_UP: // up doesn't work with second pointer
				resetZoomInitState();
				if (lastEvent == MotionEvent.ACTION_POINTER_UP) {
					lastEvent = MotionEvent.ACTION_UP;

					setLastPoint(lastPoint, event);

					AppLogger.d(TAG,
							"ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
					return true;
				}

				AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_UP count = " + event.getPointerCount());

				// The view is animated only when clamping changed the matrix; otherwise it stays
				// put.
				@SuppressWarnings("deprecation")
				Matrix shownMatrix = view.getImageMatrix();

				// Moves and clamps
				if (maskHelper.getCurrentMeta() != null) {
					maskHelper.applyNoBlankLimit();
				}

				Matrix limitedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());

				if (!limitedMatrix.equals(shownMatrix)) {
					animateTo(limitedMatrix, true, -1);
				}

				// Any completed gesture marks the photo as edited and notifies the change
				// listener, even if nothing moved.
				if (listener != null) {
					if (photo != null) {
						photo.setImageEdited(true);
					}
					listener.imageChanged();
				}
				setMode(NONE);
				break;

			// The count still includes the lifting finger, so only a change from two fingers to
			// one ends the gesture; with three or more fingers down, it just tracks lastPoint.
			case MotionEvent.ACTION_POINTER_UP:
				if (event.getPointerCount() != 2) {
					setLastPoint(lastPoint, event);
					return true;
				}

				if (event.getPointerCount() == 2) {
					resetZoomInitState();
				}
				AppLogger.d(TAG,
						"ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());

				// The mode is saved before it is reset, so the snap below knows whether this was a
				// rotation.
				int nModel = mode;
				setMode(NONE);

				if (m_IChangeCoverModeListener != null) {
					m_IChangeCoverModeListener.onChangeCoverMode();
				}
				@SuppressWarnings("deprecation")
				Matrix imageMatrix = view.getImageMatrix();
				int nRotate = 0;
				boolean bclockwise = true;

				AppLogger.d(TAG, "ACTION_POINTER_UP - rotate before--->>> " + (nRotate));

				// Maps the accumulated angle into (-360,0] and then snaps it to the nearest
				// quarter turn in the helper. nRotate becomes the remaining turn to animate. For
				// example, 60° gives -300, so three counter-clockwise quarter turns are applied
				// and 30° is animated; -20° gives 20 and the image eases back.
				if (nModel == ROTATE) {
					nRotate = ((int) mRotationDegrees) % 360;
					nRotate = (nRotate - 360) % 360;

					if ((nRotate > -50) && (nRotate <= 0)) {
						AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> -45");
						nRotate = -nRotate;
					} else if ((nRotate > -360) && (nRotate <= -315)) {
						AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --360 -315");
						nRotate = 360 + nRotate;
						nRotate = -nRotate;
						bclockwise = false;
					} else if ((nRotate > -90) && (nRotate <= -50)) {
						AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --90 -50");
						maskHelper.rotateCCW90();
						nRotate = 90 + nRotate;
						nRotate = -nRotate;
						bclockwise = false;
					} else if ((nRotate > -135) && (nRotate <= -90)) {
						AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---135 -50");
						maskHelper.rotateCCW90();
						nRotate = 135 + nRotate;
					} else if ((nRotate > -180) && (nRotate <= -135)) {
						AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---180 -135");
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();
						nRotate = 270 + nRotate;
						nRotate = -nRotate;
						bclockwise = false;
					} else if ((nRotate > -225) && (nRotate <= -180)) {
						AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---225 -180");
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();
					} else if ((nRotate > -270) && (nRotate <= -225)) {
						AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---270 -225");
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();
						nRotate = 270 + nRotate;
						nRotate = -nRotate;
					} else if ((nRotate > -315) && (nRotate <= -270)) {
						AppLogger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---315 -270");
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();
						nRotate = 270 + nRotate;
						nRotate = -nRotate;
					}

				}

				AppLogger.d(TAG, "ACTION_POINTER_UP - rotate after--->>> " + (nRotate));
				// Order matters: blanks are clamped first, then the cover-mode check runs, then
				// the zoom cap (which clamps again), and only then is the final target read.
				maskHelper.applyNoBlankLimit();
				if (m_IChangeCoverModeListener != null) {
					m_IChangeCoverModeListener.onCheckCoverMode();
				}
				applyZoomLimit();
				Matrix targetMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());

				// Cleared here so the next two-finger gesture starts from zero.
				mRotationDegrees = 0; // reset rotate data

				if (!targetMatrix.equals(imageMatrix)) {
					animateTo(targetMatrix, bclockwise, nRotate);
				}

				bRotate = false;

				if (listener != null) {
					if (photo != null) {
						photo.setImageEdited(true);
					}
					listener.imageChanged();
				}
				// Recorded so that the ACTION_UP from the last finger does not clamp and notify
				// again.
				lastEvent = (event.getAction() & MotionEvent.ACTION_MASK);
				setLastPoint(lastPoint, event);
				return true;

			case MotionEvent.ACTION_POINTER_DOWN:
				// initDistance is captured once per gesture, when the second finger lands; UP,
				// CANCEL and the two-finger POINTER_UP reset it.
				if ((event.getPointerCount() == 2) && initDistance == 0f) {
					// 初始空格
					initDistance = spacing(event);
				}

				// Sets the baseline for the zoom ratio. The midpoint is only updated when the
				// fingers are more than 10px apart.
				setLastDist(event); // remember the current finger distance
				break;

			case MotionEvent.ACTION_MOVE:
				float currentDistance = spacing(event);

				// One finger past the slop means DRAG. Several fingers whose spacing changed by
				// more than a slop since lastDist mean ZOOM, unless the gesture is already
				// rotating.
				if (isMoved() && event.getPointerCount() == 1) {
					setMode(DRAG);
				} else if (mode != ROTATE && event.getPointerCount() > 1
						&& Math.abs(lastDist - currentDistance) > mTouchSlop) {
					enterZoomMode(event);
				}

				if ((mode == ZOOM) && (Math.abs(initDistance - currentDistance) > mTouchSlop * 1.5f)) {
					isEnsuredZoom = true;
				}

				// A turn of more than 5° with several fingers switches to ROTATE, unless a zoom
				// has already been confirmed.
				if (event.getPointerCount() > 1
						&& Math.abs(mRotationDegrees) > 5) {
					if (!isEnsuredZoom || mode != ZOOM) {
						isEnsuredZoom = false;
						enterRotateMode();
					}
				}

				if (mode == DRAG) {
					AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- DRAG , count = "
							+ event.getPointerCount());
					// Drags by the finger movement since the last event, applied to the helper.
					maskHelper.offset(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
					matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());

					lastPoint = new PointF(event.getX(), event.getY());
				} else if (mode == ZOOM) {
					AppLogger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- ZOOM , count = "
							+ event.getPointerCount());
					float newDist = spacing(event);
					if (newDist > 10f) {
						// The ratio of new to previous spacing, applied about the previous
						// midpoint; for example, 200→220px zooms by 1.1. Spacing of 10px or less
						// is ignored, which avoids huge ratios.
						float scale = (newDist / lastDist);
						maskHelper.zoom(new PointF(midPoint.x, midPoint.y), scale);
						setMidPoint(midPoint, event);
						matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());

						lastDist = newDist;
					}
				} else if (mode == ROTATE) {
					// Previews the turn by rotating the helper's matrix about the view center. The
					// helper is left unchanged until the two-finger release snaps it.
					setMidPoint(midPoint, event);
					matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());

					lastPoint = new PointF(event.getX(), event.getY());

					float centerX = getWidth() / 2;
					float centerY = getHeight() / 2;

					matrix.postRotate(mRotationDegrees, centerX, centerY);

					view.setImageMatrix(matrix);
				} else {
					if (mode == NONE) {
						matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());

						lastPoint = new PointF(event.getX(), event.getY());
					}
				}

				break;
			}

			// Every event that reaches the switch ends by pushing the working matrix to the view.
			view.setImageMatrix(matrix);

			AppLogger.d(TAG,
					"ImageTouchView - onTouch--->>> return 4 , count = " + event.getPointerCount());
			lastEvent = (event.getAction() & MotionEvent.ACTION_MASK);
			setLastPoint(lastPoint, event);

			return true;
		}

		private void setLastPoint(PointF point, MotionEvent event) {
			point.set(event.getX(), event.getY());
		}

		/**
		 * Distance between the first two pointers; with fewer than two pointers it returns 1.
		 */
		protected float spacing(MotionEvent event) {
			if (event.getPointerCount() < 2) {
				return 1;
			}
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);

			return (float) Math.sqrt(x * x + y * y);
		}

		/**
		 * With two or more pointers this is their average; with one pointer it is half of that
		 * pointer's coordinates.
		 */
		protected void setMidPoint(PointF point, MotionEvent event) {
			if (event.getPointerCount() < 2) {
				point.set(event.getX(0) / 2, event.getY(0) / 2);
			} else {
				point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			}
		}

		private void setLastDist(MotionEvent event) {
			lastDist = spacing(event);
			if (lastDist > 10f) {
				setMidPoint(midPoint, event);
			}

		}

		private void enterZoomMode(MotionEvent event) {
			setMode(ZOOM);
		}

		private void enterRotateMode() {
			setMode(ROTATE);
		}

		/**
		 * Runs on every mode set, including repeated DRAG sets on each move, and reports begin
		 * whenever the mode is not NONE.
		 */
		protected void setMode(int m) {
			mode = m;
			if (mGestureListener != null) {
				mGestureListener.onImageGestureChanged(m != NONE);
			}
		}

		private void resetZoomInitState() {
			isEnsuredZoom = false;
			initDistance = 0f;
		}

	}

	/**
	 * Adds the negated delta from each rotation step into the view's running angle.
	 */
	private class RotateGestureListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
		@Override
		public boolean onRotate(RotateGestureDetector detector) {
			mRotationDegrees -= detector.getRotationDegreesDelta();
			return true;
		}
	}

	/**
	 * Only double tap does anything, and only when no ImageTappedListener is set; every callback
	 * reports the event as not consumed.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			AppLogger.d(TAG, "MyGestureListener - double click");
			if (null == onImageTappedListener) {
				on2Tpas();
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}
	}

	/**
	 * Interface for change with a event.
	 */
	public static interface ImageChangeListener {
		/**
		 * Called when the image has been changed.
		 */
		void imageChanged();
	}

	/**
	 * Interface for MultiTouchListener events
	 */
	public static interface ImageGestureListener {
		/**
		 * Gesture event on image.
		 * 
		 * @param begin
		 *            'true' - drag/zoom/rotate started; 'false' - gesture ended
		 */
		void onImageGestureChanged(boolean begin);
	}

	/**
	 * Interface for the user to specify what to do when a image is tapped.
	 */
	public static interface ImageTappedListener {
	}

	/**
	 * A 3D flip drawn with a Camera. The angle runs from 0 to 180 degrees, but from halfway on it
	 * is shifted by 180, so the second half runs from -90 to 0 and the image never shows mirrored.
	 * At the halfway point, when the view is edge-on, the new image matrix is swapped in once. The
	 * view is pushed back by sin(πt)·150 so that it recedes mid-flip.
	 */
	public class FlipAnimation extends Animation {

		private Camera camera;
		private float centerX, centerY;
		private boolean rotateXEnabled = false;
		private boolean rotateYEnabled = true;
		private boolean rotateZEnabled = false;
		private boolean matrixApplied;
		private boolean reversed = false;
		private Matrix transformMatrix;

		public FlipAnimation() {
			// fillAfter keeps the final transform, which at t=1 is the identity (0 degrees and
			// zero depth).
			setFillAfter(true);
		}

		public void setMatrix(Matrix targetMatrix) {
			transformMatrix = targetMatrix;
			matrixApplied = false;
		}

		/**
		 * Sets along which axes the view rotates when it flips.
		 */
		public void setRotateXYZ(boolean x, boolean y, boolean z) {
			rotateXEnabled = x;
			rotateYEnabled = y;
			rotateZEnabled = z;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			camera = new Camera();
			centerX = width / 2;
			centerY = height / 2;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// degree is in radians (π·t) and degrees is the same angle in degrees; for example,
			// t=0.25 gives 45 and t=0.75 gives 135-180 = -45.
			double degree = Math.PI * interpolatedTime;
			float degrees = (float) (180.0 * degree / Math.PI);
			if (reversed)
				degrees = -degrees;
			if (interpolatedTime >= .5f) {
				if (reversed) {
					degrees += 180.f;
				} else {
					degrees -= 180.f;
				}
				if (!matrixApplied) {
					setImageMatrix(transformMatrix);
					matrixApplied = true;
				}
			}
			Matrix matrix = t.getMatrix();
			camera.save();
			camera.translate(0, 0, (float) (Math.sin(degree) * 150.0));
			camera.rotateX(rotateXEnabled ? degrees : 0);
			camera.rotateY(rotateYEnabled ? degrees : 0);
			camera.rotateZ(rotateZEnabled ? degrees : 0);
			camera.getMatrix(matrix);
			camera.restore();
			// Shifting to the origin and back makes the camera rotate about the view's center.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}

	/**
	 * State for the curl warp: mSrc is the rectangle to map and mDstMargins holds eight corner
	 * offsets; onDraw needs both, plus a known size, before it draws anything.
	 */
	private boolean mIsCurlEffectEnabled = false;
	private static Paint mPaint;
	private RectF mSrc;
	private float[] mDstMargins;

	/**
	 * Stays -1 until the first onSizeChanged; onDraw skips the curl path until then.
	 */
	private int mWidth = -1;
	private int mHeight = -1;

	/**
	 * Creates the static paint once, shared by every instance.
	 */
	private void load(Context ctx) {
		if (mPaint == null) {
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setFilterBitmap(true);
		}
	}

	public void enableCurlEffect(boolean enable) {
		mIsCurlEffectEnabled = enable;
	}

	public void setSrcRect(RectF rect) {
		mSrc = rect;
	}

	public void setDstMargins(float[] dstMargins) {
		mDstMargins = dstMargins;
	}

	/**
	 * Records the size for the curl path and resizes the offscreen canvas when it is in use. A
	 * failure in that resize is printed, not rethrown.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		try {
			if (mWidth > 0 && mHeight > 0 && mIsNeedCanvasWrapper) {
				mCanvasWrapper.setSize(mWidth, mHeight);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private BitmapCanvas mCanvasWrapper = new BitmapCanvas();
	private boolean mIsNeedCanvasWrapper = false;

	/**
	 * Renders the view into a new ARGB bitmap. If the view has not been measured yet, it uses the
	 * given size, or 400dp wide and width×ASPECT_RATIO high when either size is not positive, then
	 * lays itself out before drawing. Otherwise the layout params must hold explicit positive
	 * sizes, because createBitmap rejects non-positive dimensions.
	 */
	public Bitmap getCachedBmpOfView(int width, int height) {
		Bitmap bmp;
		if (getMeasuredHeight() <= 0) {
			if (width <= 0 || height <= 0) {
				width = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
				height = DeviceUtils.mathRound2Int((width * LayoutConstants.ASPECT_RATIO));
			}
			this.measure(width, height);
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas tempcanvas = new Canvas(bmp);
			this.layout(0, 0, width, height);
			this.draw(tempcanvas);
			return bmp;
		} else {
			bmp = Bitmap.createBitmap(this.getLayoutParams().width, this.getLayoutParams().height,
					Bitmap.Config.ARGB_8888);
			Canvas tempcanvas = new Canvas(bmp);
			this.draw(tempcanvas);
			return bmp;
		}
	}

}
