/*
 * Keeps the edit state of one photo in a page slot as an ImageMeta (offset, zoom, rotation in
 * radians, flips, frame width, filter and fit flag) and changes it through the rotate, zoom,
 * offset, flip, frame and filter methods. Several hooks (getMatrix, internalGetBleedRect,
 * getOriginMeta, setBitmap, getCurrentAnchor and others) return null or do nothing here. The
 * rotation, image-rect and face-rect methods therefore work only once the edge rect and matrix
 * come back non-null. Static helpers compute aspect fit/fill rects, near-square tests and gray,
 * sepia or plain drawables. Face data comes from a cart item or a WDPhoto and is mapped through
 * the current matrix into mFaceRects and mTotalFaceRect.
 */
package com.zalrolix.wrenda.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.mode.WDFace;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PhotoEditHelperBase {
	/**
	 * Pairs an item ID with pixel dimensions. getImageRect and initFaceRect read these dimensions
	 * to build rects in bitmap space.
	 */
	public static class BitmapObject {
		private int width = 0;
		private int height = 0;
		private String itemID = new String();

		public BitmapObject(String itemID, int width, int height) {
			setItemID(itemID);
			setWidth(width);
			setHeight(height);
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public String getItemID() {
			return itemID;
		}

		public void setItemID(String itemID) {
			this.itemID = itemID;
		}

		/**
		 * Both dimensions must be zero, so a 0x100 object still counts as non-empty.
		 */
		public boolean isEmpty() {
			return this.width == 0 && this.height == 0;
		}
	}

	/**
	 * A Parcelable edit state. writeToParcel and the private Parcel constructor must keep the same
	 * field order for an instance to round-trip.
	 */
	public static class ImageMeta implements Parcelable {
		/**
		 * The default constructor leaves this null, and hasFullInfo then reports false.
		 */
		public RectF rcImage;
		public float offsetX;
		public float offsetY;
		/**
		 * A multiplicative scale where 1.0 means unscaled; zoom multiplies it on each call rather
		 * than replacing it.
		 */
		public float zoom;
		/**
		 * Radians kept in [0, 2π) by internalLimitRotate, as rotateCCW90 and rotateRCCW90 step it
		 * by π/2.
		 */
		public float rotate;
		public boolean flippedHorizontal;
		public boolean flippedVertical;
		/**
		 * The frame thickness; any value above FLOAT_MIN_DELTA (0.01) counts as having a frame.
		 */
		public float frameW;
		public int filterEffect;
		public boolean fit_init;

		public ImageMeta() {
			offsetX = 0.0f;
			offsetY = 0.0f;
			zoom = 1.0f;
			rotate = 0.0f;
			flippedVertical = false;
			flippedHorizontal = false;
			frameW = 0.0f;
			filterEffect = ImageMeta.filterEffect_Color;
			fit_init = false;
		}

		/**
		 * Copies every field and builds a new RectF for rcImage, so later edits to the copy's rect
		 * leave src unchanged.
		 */
		public ImageMeta(ImageMeta src) {
			this.offsetX = src.offsetX;
			this.offsetY = src.offsetY;
			this.zoom = src.zoom;
			this.rotate = src.rotate;
			this.flippedHorizontal = src.flippedHorizontal;
			this.flippedVertical = src.flippedVertical;
			this.frameW = src.frameW;
			this.filterEffect = src.filterEffect;
			this.rcImage = new RectF(src.rcImage);
			this.fit_init = src.fit_init;
		}

		/**
		 * Zoom is rounded half-up to two decimals before it is compared with 1, so 0.996 counts as
		 * default while 0.994 becomes 0.99 and does not. A rotation or offset under 0.001 in
		 * magnitude counts as zero. With ignoreOffset the offsets are skipped altogether. Any
		 * flip, a filter other than filterEffect_Color, or fit_init set makes the meta
		 * non-default.
		 */
		public boolean isDefaultValue(boolean ignoreOffset) {
			float fNewZoom = new BigDecimal(zoom).setScale(2, java.math.BigDecimal.ROUND_HALF_UP).floatValue();
			float fNewRotate = 0;
			if(Float.compare(Math.abs(rotate), 0.001f) >= 0)
				fNewRotate = rotate;
			if(!ignoreOffset)
				if((Math.abs(offsetX) < 0.001f && Math.abs(offsetY) < 0.001f)
					&&(Float.compare(fNewZoom, 1.0f) == 0) 
					&& (Float.compare(fNewRotate, 0.f) == 0)
					&& (flippedHorizontal == false)
					&& (flippedVertical == false)
					&& filterEffect == ImageMeta.filterEffect_Color
					&& fit_init == false)
				return true;
			else
					return false;
			else if((Float.compare(fNewZoom, 1.0f) == 0) 
					&& (Float.compare(fNewRotate, 0.f) == 0)
					&& (flippedHorizontal == false)
					&& (flippedVertical == false)
					&& filterEffect == ImageMeta.filterEffect_Color
					&& fit_init == false)
				return true;
			else
				return false;					
		}
		
		/**
		 * Both sides must exceed 1 unit, so a null rect or a 1x1 rect reports missing info.
		 */
		public boolean hasFullInfo() {
			return rcImage != null && rcImage.width() > 1.0 && rcImage.height() > 1.0f;
		}
		
		/**
		 * check if meta has PhotoFrame
		 * @return bool
		 */
		public boolean hasPhotoFrame() {
			// Uses the same 0.01 threshold as the outer hasPhotoFrame, which asks the helper's own
			// _meta.
			return frameW > FLOAT_MIN_DELTA;
		}
		
		@Override
		public String toString() {
			return "offsetX:" + offsetX + " offsetY:" + offsetY + " zoom:" + zoom + " rotate:" + rotate + " flippedH:"
					+ flippedHorizontal + " flippedV:" + flippedVertical + " filterEffect:" + filterEffect + " frameW:"
					+ frameW + " fit_init:" + fit_init;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The order here is the rect, four floats, two flip bytes, frameW, the filter int and
			// the fit_init byte. ImageMeta(Parcel) reads the same sequence, so both must change
			// together. Booleans travel as 1 or 0 bytes.
			dest.writeParcelable(rcImage, 0);
			dest.writeFloat(offsetX);
			dest.writeFloat(offsetY);
			dest.writeFloat(zoom);
			dest.writeFloat(rotate);
			dest.writeByte((byte) (flippedHorizontal ? 1 : 0));
			dest.writeByte((byte) (flippedVertical ? 1 : 0));
			dest.writeFloat(frameW);
			dest.writeInt(filterEffect);
			dest.writeByte((byte) (fit_init ? 1 : 0));
		}

		/**
		 * The default constructor and isDefaultValue treat filterEffect_Color as the unfiltered
		 * state.
		 */
		public static int filterEffect_Color = 0;
		public static int filterEffect_Gray = 1;
		public static int filterEffect_Sepia = 2;

		/**
		 * Reads in exactly the order writeToParcel writes; any non-zero byte reads back as true.
		 */
		private ImageMeta(Parcel in) {
			rcImage = (RectF) in.readParcelable(RectF.class.getClassLoader());
			offsetX = in.readFloat();
			offsetY = in.readFloat();
			zoom = in.readFloat();
			rotate = in.readFloat();
			flippedHorizontal = in.readByte() != 0;
			flippedVertical = in.readByte() != 0;
			frameW = in.readFloat();
			filterEffect = in.readInt();
			fit_init = in.readByte() != 0;
		}

		/**
		 * Parcelable requires this static CREATOR to rebuild instances through the private Parcel
		 * constructor.
		 */
		public static final Creator<ImageMeta> CREATOR = new Creator<ImageMeta>() {
			public ImageMeta createFromParcel(Parcel in) {
				return new ImageMeta(in);
			}

			public ImageMeta[] newArray(int size) {
				return new ImageMeta[size];
			}
		};
	}

	/**
	 * Fit keeps the whole source inside the target, while Fill scales it to cover the target.
	 * calcProperRect and internalGetZoomForRectCoverRect branch on this value.
	 */
	public enum ProperRectOption {
		Fit, Fill
	}

	/**
	 * VTop pins the result's top to the bleed rect's top. VCenter keeps the symmetric inset, which
	 * leaves the result centred.
	 */
	public enum ProperRectAnchor {
		VTop, VCenter
	}

	public SizeF getViewSize() {
		return _viewSize;
	}

	public void setViewSize(SizeF viewSize) {
		this._viewSize = viewSize;
	}

	public RectF getBleeding() {
		return _bleeding;
	}

	public void setBleeding(RectF bleeding) {
		this._bleeding = bleeding;
	} 

	public SizeF getFrameSize() {
		return _frameSize;
	}

	public void setFrameSize(SizeF _frameSize) {
		this._frameSize = _frameSize;
	}

	public String getSizeType() {
		return _sizeType;
	}

	public void setSizeType(String sizeType) {
		_sizeType = sizeType;
	}

	public ProperRectOption getOption() {
		return _option;
	}

	public void setOption(ProperRectOption option) {
		this._option = option;
	}

	public void setRelativeMeta(ImageMeta meta) {
	}

	/**
	 * Here the edge rect is just the bleed rect. Since internalGetBleedRect returns null,
	 * rotateCCW90, rotateRCCW90, rotate and isPhotoExceedEdge need an override that returns a
	 * rect.
	 */
	protected RectF internalGetEdgeRect() {
		return internalGetBleedRect();
	};

	public ImageMeta getRelativeMeta() {
		return null;
	}

	public ImageMeta getOriginMeta() {
		return null;
	}

	// return the bitmap edge rect, include bleding area.
	protected RectF internalGetBleedRect() {
		return null;
	}

	/**
	 * Both flags are ignored here. _meta becomes whatever getOriginMeta returns, and most editing
	 * methods dereference _meta afterwards.
	 */
	protected void ResetMeta(boolean resetOffset, boolean resetFaceInfo) {
		_meta = getOriginMeta();
	}

	public void ResetMeta() {
		_meta = getOriginMeta();
	}

	/**
	 * An absolute tolerance of 0.01, so 1.571 and π/2 (about 1.5708) compare equal.
	 */
	protected boolean internalIsFloatEqual(float f0, float f1) {
		return Math.abs(f0 - f1) < FLOAT_MIN_DELTA;
	}

	/**
	 * Wraps any angle into [0, 2π) by whole turns, so -π/2 becomes about 4.712. A result within
	 * 0.01 of 2π snaps to 0, so 6.28 returns 0.
	 */
	public float internalLimitRotate(float r) {
		float result = r;
		while (result < 0)
			result += 2 * Math.PI;
		while (result > 2.0f * Math.PI)
			result -= 2 * Math.PI;
		if (internalIsFloatEqual(result, (float) (2.0 * Math.PI))) {
			result = 0;
		}
		return result;
	}

	/**
	 * Returns null here. initFaceRect and getImageRect call mapRect on the result, so they need an
	 * override.
	 */
	public Matrix getMatrix(ImageMeta meta) {
		return null;
	}

	// Acceptable deviation of the width/height ratio from 1
	private static float cAcceptableWidthHeightRatioDiff = 0.10f;

	/**
	 * For example, 1000x1080 gives 0.926 and is square, while 1000x1200 gives 0.833 and is not. A
	 * zero height yields Infinity or NaN under float division, which fails both bounds and returns
	 * false.
	 */
	public static boolean isAlmostSquareBitmap(Bitmap bitmap) {
		float widthHeightRatio = (float) bitmap.getWidth() / bitmap.getHeight();
		return widthHeightRatio >= 1.0f - cAcceptableWidthHeightRatioDiff
				&& widthHeightRatio <= 1.0f + cAcceptableWidthHeightRatioDiff;
	}

	public static boolean isAlmostSquareBitmap(int width, int height) {
		float widthHeightRatio = (float) width / height;
		return widthHeightRatio >= 1.0f - cAcceptableWidthHeightRatioDiff
				&& widthHeightRatio <= 1.0f + cAcceptableWidthHeightRatioDiff;
	}

	public static boolean isAlmostSquareBitmap(float width, float height) {
		float widthHeightRatio = (float) width / height;
		return widthHeightRatio >= 1.0f - cAcceptableWidthHeightRatioDiff
				&& widthHeightRatio <= 1.0f + cAcceptableWidthHeightRatioDiff;
	}

	public static boolean isAlmostSquareBitmap(BitmapObject bitmap) {
		float widthHeightRatio = (float) bitmap.getWidth() / bitmap.getHeight();
		return widthHeightRatio >= 1.0f - cAcceptableWidthHeightRatioDiff
				&& widthHeightRatio <= 1.0f + cAcceptableWidthHeightRatioDiff;
	}

	/**
	 * Takes the ratio from the rect's edges and applies the same 0.9 to 1.1 band.
	 */
	public static boolean isSelectSuqareSize(RectF sizeRect) {
		float widthHeightRatio = (sizeRect.right - sizeRect.left) / (sizeRect.bottom - sizeRect.top);
		return widthHeightRatio >= 1.0f - cAcceptableWidthHeightRatioDiff
				&& widthHeightRatio <= 1.0f + cAcceptableWidthHeightRatioDiff;
	}

	/**
	 * Starts from a copy of bleedRect and insets it until it has srcRect's aspect ratio. Fit
	 * shrinks one side so the result lies inside bleedRect. In Fill the inset comes out negative,
	 * so the result grows to cover bleedRect. Example with bleed (0,0,200,100) and a 100x100 src:
	 * Fit gives wo=50 and (50,0,150,100). Fill gives ho=(100-200)/2=-50 and (0,-50,200,150), which
	 * VTop then shifts down by 50 to (0,0,200,200).
	 */
	public static RectF calcProperRect(RectF bleedRect, RectF srcRect, ProperRectOption option, ProperRectAnchor anchor) {
		RectF results = new RectF(bleedRect);
		float dBeddingRatio = bleedRect.width() / bleedRect.height();
		float dSofaRatio = srcRect.width() / srcRect.height();
		float wo, ho;
		switch (option) {
		case Fit:
			if (dBeddingRatio > dSofaRatio) {// bleeding bigger than sofa
				// shrink width
				wo = (bleedRect.width() - (bleedRect.height() * dSofaRatio)) / 2;
				results.inset(wo, 0);
			} else {
				// shrink height
				ho = (bleedRect.height() - (bleedRect.width() / dSofaRatio)) / 2;
				results.inset(0, ho);
			}
			break;
		case Fill:
			if (dBeddingRatio < dSofaRatio) {// bleeding smaller than sofa
				// shrink width
				wo = (bleedRect.width() - (bleedRect.height() * dSofaRatio)) / 2;
				results.inset(wo, 0);
			} else {
				// shrink height
				ho = (bleedRect.height() - (bleedRect.width() / dSofaRatio)) / 2;
				results.inset(0, ho);
			}
			break;
		default:
			AppLogger.error("calcProperRect", "Invalid option");
			break;
		}
		float newTop;
		switch (anchor) {
		case VCenter:
			break;
		// Moves the result vertically so its top equals bleedRect.top, keeping its height.
		case VTop:
			newTop = bleedRect.top;
			results.offset(0, newTop - results.top);
			break;
		default:
			AppLogger.error("calcProperRect", "Invalid anchor");
			break;
		}
		return results;
	}

	/**
	 * Returns 0 whenever the current meta has no frame, whatever _frame_point holds.
	 */
	public float getFrameInPoint() {
		if (hasPhotoFrame()) {
			return _frame_point;
		} else {
			return 0.0f;
		}
	}

	public boolean hasPhotoFrame() {
		return _meta.frameW > FLOAT_MIN_DELTA;
	}

	/**
	 * get frame thickness by sizetype
	 * 
	 * @param sizetype
	 * @return thickness
	 */
	public static float getPhotoFrameThickness(String sizetype) {
		// Thickness comes from SizeTypeManager's shared controller, keyed by the sizetype string.
		return SizeTypeManager.sharedController().getPhotoFrameThickness(sizetype);
	}

	protected ProperRectAnchor getCurrentAnchor() {
		return null;
	}

	protected ProperRectOption getCurrentOption() {
		return null;
	}

	/**
	 * Turns the offset point -90 degrees about the edge rect's centre with Android's y-down
	 * Matrix, which is counterclockwise on screen, then subtracts π/2 from rotate. Example with
	 * centre (100,50) and offset (110,50): translated to (10,0), rotated to (0,-10), back to
	 * (100,40). A rotate of 0 becomes 3π/2.
	 */
	public void rotateCCW90() {
		RectF currentImageRect = internalGetEdgeRect();
		PointF centerPt = new PointF(currentImageRect.centerX(), currentImageRect.centerY());

		Matrix matrix = new Matrix();
		matrix.postTranslate(-centerPt.x, -centerPt.y);

		matrix.postRotate(-90);
		matrix.postTranslate(centerPt.x, centerPt.y);

		float[] zp = new float[2];
		zp[0] = _meta.offsetX;
		zp[1] = _meta.offsetY;
		matrix.mapPoints(zp);
		_meta.offsetX = zp[0];
		_meta.offsetY = zp[1];

		// rotate from 0 - 2PI
		_meta.rotate = internalLimitRotate((float) (_meta.rotate - Math.PI / 2));
	}

	/**
	 * The mirror of rotateCCW90: with the same centre, (110,50) maps to (100,60). A rotate of 3π/2
	 * plus π/2 reaches 2π and snaps to 0.
	 */
	public void rotateRCCW90() {
		RectF currentImageRect = internalGetEdgeRect();
		PointF centerPt = new PointF(currentImageRect.centerX(), currentImageRect.centerY());

		Matrix matrix = new Matrix();
		matrix.postTranslate(-centerPt.x, -centerPt.y);
		matrix.postRotate(90);
		matrix.postTranslate(centerPt.x, centerPt.y);

		float[] zp = new float[2];
		zp[0] = _meta.offsetX;
		zp[1] = _meta.offsetY;
		matrix.mapPoints(zp);
		_meta.offsetX = zp[0];
		_meta.offsetY = zp[1];

		// rotate from 0 - 2PI
		_meta.rotate = internalLimitRotate((float) (_meta.rotate + Math.PI / 2));
	}

	/**
	 * Sets an absolute angle rather than adding one. r near 0 returns before anything changes.
	 * Only π/2, π and 3π/2 turn the offset, by -270, -180 and -90 degrees; any other r turns it by
	 * 0 but still stores r wrapped. The offset turn depends on r alone, not on the current rotate.
	 */
	public void rotate(float r) {
		RectF currentImageRect = internalGetEdgeRect();
		PointF centerPt = new PointF(currentImageRect.centerX(), currentImageRect.centerY());
		if (internalIsFloatEqual(r, 0)) {
			return;
		}
		int angleAfterRotating = 0;
		if (internalIsFloatEqual(r, (float) (Math.PI / 2))) {
			angleAfterRotating = -270;
		} else if (internalIsFloatEqual(r, (float) (Math.PI))) {
			angleAfterRotating = -180;
		} else if (internalIsFloatEqual(r, (float) (3 * Math.PI / 2))) {
			angleAfterRotating = -90;
		}

		Matrix matrix = new Matrix();
		matrix.postTranslate(-centerPt.x, -centerPt.y);
		matrix.postRotate(angleAfterRotating);
		matrix.postTranslate(centerPt.x, centerPt.y);

		float[] zp = new float[2];
		zp[0] = _meta.offsetX;
		zp[1] = _meta.offsetY;
		matrix.mapPoints(zp);
		_meta.offsetX = zp[0];
		_meta.offsetY = zp[1];

		_meta.rotate = internalLimitRotate(r);
	}

	/**
	 * Offsets accumulate across calls.
	 */
	public void offset(float dx, float dy) {
		_meta.offsetX += dx;
		_meta.offsetY += dy;
	}

	/**
	 * Scales the offset point about pt and multiplies zoom by the same rate. Example with pt
	 * (100,100), offset (120,100) and rate 2: the offset becomes (140,100) and zoom goes from 1 to
	 * 2.
	 */
	public void zoom(PointF pt, float zoomRate) {
		Matrix matrix = new Matrix();
		matrix.postTranslate(-pt.x, -pt.y);
		matrix.postScale(zoomRate, zoomRate);
		matrix.postTranslate(pt.x, pt.y);

		float[] zp = new float[2];
		zp[0] = _meta.offsetX;
		zp[1] = _meta.offsetY;
		matrix.mapPoints(zp);
		_meta.offsetX = zp[0];
		_meta.offsetY = zp[1];

		_meta.zoom *= zoomRate;
	}
	
	/**
	 * Uses the thickness for _sizeType when turning the frame on and 0 when turning it off. The
	 * getEdgeRect result is not kept; the method returns the new frameW.
	 */
	public float setPhotoFrame(boolean isOn) {
		if (isOn) {
			_meta.frameW = getPhotoFrameThickness(_sizeType);
		} else {
			_meta.frameW = 0.0f;
		}

		getEdgeRect();
		return _meta.frameW;
	}

	/**
	 * Decides with the 0.01 frame threshold and returns the resulting thickness, which is 0 after
	 * turning off.
	 */
	public float toggleFrame() {

		if (hasPhotoFrame()) {
			setPhotoFrame(false);
		} else {
			setPhotoFrame(true);
		}

		return _meta.frameW;
	}

	/**
	 * Returns the live object, so a caller that changes it changes this helper's state.
	 */
	public ImageMeta getCurrentMeta() {
		return _meta;
	}

	public RectF getEdgeRect() {
		return internalGetEdgeRect();
	}

	public void flipBitmapV() {
		_meta.flippedVertical = !_meta.flippedVertical;
	}

	public void flipBitmapH() {
		_meta.flippedHorizontal = !_meta.flippedHorizontal;
	}

	/**
	 * Stores the code as given with no range check.
	 */
	public void filterEffect(int filterEffect) {
		_meta.filterEffect = filterEffect;
	}
	
	public void setFitInit(boolean fitInit) {
		_meta.fit_init = fitInit;
		AppLogger.debug("PhotoEditHelper", "doEnlargeShrink--->fitinit = "+fitInit); 
	}
	
	public boolean isFitInit() {
		return _meta.fit_init;
	}

	public void applyNoBlankLimit() {
	}

	public boolean checkCoverHitPageBorderWhenFitinit() {
		return false;
	}

	public float thresholdZoomWhenHitPageEdgeBorder() {
		return 1.0f;
	}

	/**
	 * Returns the factor that makes rect match baseRect along one axis, chosen by _option, with
	 * null treated as Fit. Example with rect 100x50 (ratio 2) and base 200x200 (ratio 1): Fill
	 * gives 200/50=4, so 400x200 covers the base. Fit gives 200/100=2, so 200x100 fits inside.
	 */
	protected float internalGetZoomForRectCoverRect(RectF rect, RectF baseRect) {
		float dRcaRatio = rect.width() / rect.height();
		float dRcRatio = baseRect.width() / baseRect.height();

		float zoom = 1.0f;
		if (_option == ProperRectOption.Fill) {
			if (dRcaRatio < dRcRatio) {// soft bleeding smaller than sofa
				zoom = baseRect.width() / rect.width();
			} else {
				zoom = baseRect.height() / rect.height();
			}
		} else {
			if (dRcaRatio > dRcRatio) {
				zoom = baseRect.width() / rect.width();
			} else {
				zoom = baseRect.height() / rect.height();
			}
		}
		return zoom;
	}

	/**
	 * Scales in place about (width/2, height/2), which is the rect's centre only when it starts at
	 * the origin. For example, (0,0,100,50) at rate 2 becomes (-50,-25,150,75).
	 */
	protected void internalZoomRect(RectF rect, float zoomRate) {
		Matrix matrix = new Matrix();
		matrix.postTranslate(-rect.width() / 2.0f, -rect.height() / 2.0f);
		matrix.postScale(zoomRate, zoomRate);
		matrix.postTranslate(rect.width() / 2.0f, rect.height() / 2.0f);
		matrix.mapRect(rect);
	}

	/**
	 * On each axis, a rect narrower than baseRect is pulled back inside it. A wider rect is
	 * shifted only when it leaves a gap at an edge of baseRect. Example on x against base (0,100):
	 * (-50,150) stays put, while (20,220) moves by -20 to (0,200).
	 */
	protected void internalMoveRectToCoverRect(RectF rect, RectF baseRect) {
		// move
		if (rect.width() < baseRect.width()) {
			if (rect.right > baseRect.right) {
				rect.offset(baseRect.right - rect.right, 0);
			} else if (rect.left < baseRect.left) {
				rect.offset(baseRect.left - rect.left, 0);
			}
		} else if (rect.right < baseRect.right) {
			rect.offset(baseRect.right - rect.right, 0);
		} else if (rect.left > baseRect.left) {
			rect.offset(baseRect.left - rect.left, 0);
		}
		if (rect.height() < baseRect.height()) {
			if (rect.bottom > baseRect.bottom) {
				rect.offset(0, baseRect.bottom - rect.bottom);
			} else if (rect.top < baseRect.top) {
				rect.offset(0, baseRect.top - rect.top);
			}
		} else if (rect.bottom < baseRect.bottom) {
			rect.offset(0, baseRect.bottom - rect.bottom);
		} else if (rect.top > baseRect.top) {
			rect.offset(0, baseRect.top - rect.top);
		}
	}

	// API
	public void setBitmap(BitmapObject bitmap) {
	}
	public BitmapObject getBitmap() {
		return _bitmap;
	}

	public void setBitmapOrgSize(SizeF bitmapSize) {
	}

	public SizeF getBitmapOrgSize() {
		return _bitmapOrgSize;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public WDPage getWDPage() {
		return m_WDPage;
	}

	public void setWDPage(WDPage pPage) {
		m_WDPage = pPage;
	}

	// ============ face detection process =============
	public void doSetRelativeMeta(ImageMeta relative_meta, boolean detectFaces, boolean doEditing) {

	}

	public void doFaceDetect(String pOriginImagePath) {

	}

	/**
	 * The meta moved so that the faces in the photo stay in view. Here, with no faces known, the
	 * meta is returned as it is; subclasses place the faces.
	 */
	public ImageMeta getMetaWithFaceDetection(ImageMeta currentMeta, boolean isCrop, String pageItemId) {
		return currentMeta;
	}

	/**
	 * The meta without any face placement. Here the origin meta; subclasses may adjust it.
	 */
	public ImageMeta getMetaWithoutFaceDetection() {
		return getOriginMeta();
	}

	// ============= image effect =================
	public static BitmapDrawable grayBitmap(Resources res, BitmapDrawable oldDrawable) {

		Bitmap old_bmp = oldDrawable.getBitmap();

		float oldWidth = old_bmp.getWidth();
		float oldHeight = old_bmp.getHeight();

		Bitmap grayed_bmp = Bitmap.createScaledBitmap(old_bmp, (int) oldWidth, (int) oldHeight, true);
		BitmapDrawable newDrawable = new BitmapDrawable(res, grayed_bmp);

		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);

		newDrawable.setColorFilter(f);
		return newDrawable;
	}

	/**
	 * Rewrites the pixels through toSephia, then wraps a same-size scaled copy in a drawable.
	 */
	public static BitmapDrawable sepiaBitmap(Resources res, BitmapDrawable oldDrawable) {
		Bitmap sepia_bmp = toSephia(oldDrawable);
		return new BitmapDrawable(res, Bitmap.createScaledBitmap(sepia_bmp, sepia_bmp.getWidth(), sepia_bmp.getHeight(), true));
	}

	/**
	 * Linear interpolation where opacity 1 returns sr and 0 returns ds.
	 */
	private static float blend(float ds, float sr, float opacity) {
		return ds * (1.0f - opacity) + sr * opacity;
	}

	/**
	 * Loads all w*h pixels into one int array, replaces each with weighted channel sums and writes
	 * them to a new ARGB_8888 bitmap. Color.rgb sets alpha to 255, so transparency is lost.
	 * Example with (200,100,50): tr=122, tg=108 and tb=84 after truncation. The red weights sum to
	 * 1.0, so white gives red 255, and the clamps cap any channel above 255.
	 */
	public static Bitmap toSephia(BitmapDrawable oldDrawable) {
		Bitmap old_mp = oldDrawable.getBitmap();

		int wd = old_mp.getWidth();
		int hi = old_mp.getHeight();

		Bitmap sepia_bmp = Bitmap.createBitmap(wd, hi, Bitmap.Config.ARGB_8888);
		// At 1.0, blend returns the sepia value outright.
		float sepia_Factor = 1.0f;

		int size = wd * hi;
		int rs[] = new int[size];
		old_mp.getPixels(rs, 0, wd, 0, 0, wd, hi);
		for (int i = 0; i < size; ++i) {
			int p = rs[i];
			int r1 = p >> 16 & 0xFF;
			int g1 = p >> 8 & 0xFF;
			int b1 = p >> 0 & 0xFF;

			int tr = (int) ((0.291 * r1) + (0.569 * g1) + (0.14 * b1));
			int tg = (int) ((0.258 * r1) + (0.508 * g1) + (0.124 * b1));
			int tb = (int) ((0.201 * r1) + (0.395 * g1) + (0.097 * b1));
			int r2 = (int) blend(r1, tr, sepia_Factor);
			int g2 = (int) blend(g1, tg, sepia_Factor);
			int b2 = (int) blend(b1, tb, sepia_Factor);

			if (r2 > 255)
				r2 = 255;
			if (b2 > 255)
				b2 = 255;
			if (g2 > 255)
				g2 = 255;

			rs[i] = Color.rgb(r2, g2, b2);
		}
		sepia_bmp.setPixels(rs, 0, wd, 0, 0, wd, hi);
		return sepia_bmp;
	}

	/**
	 * Makes a same-size copy and sets no colour filter, so the drawable shows the bitmap's own
	 * colours.
	 */
	public static BitmapDrawable colorBitmap(Resources res, BitmapDrawable oldDrawable) {

		Bitmap old_bmp = oldDrawable.getBitmap();

		float oldWidth = old_bmp.getWidth();
		float oldHeight = old_bmp.getHeight();

		Bitmap colored_bmp = Bitmap.createScaledBitmap(old_bmp, (int) oldWidth, (int) oldHeight, true);
		BitmapDrawable newDrawable = new BitmapDrawable(res, colored_bmp);
		newDrawable.setColorFilter(null);
		return newDrawable;
	}

	// =============== STATIC MEMBERS =======================
	protected static float FLOAT_MIN_DELTA = 0.01f;
	public static int defaultFrameColor = Color.WHITE;
	// ======================members=========================
	protected RectF _bleeding; // bleeding rect
	protected String _sizeType; // sizetype
	protected SizeF _frameSize; // frame size
	protected ProperRectOption _option;
	protected ProperRectOption _photoOption;

	// view render
	protected BitmapObject _bitmap; // bitmap
	protected SizeF _bitmapOrgSize;// original real size of the original photo.
	/**
	 * Starts as a default ImageMeta, so the editing methods can run before any meta is loaded.
	 */
	protected ImageMeta _meta = new ImageMeta(); // my image meta info
	protected SizeF _viewSize; // view size
	protected String _url;

	// eye pos
	protected PointF _eyeCenter = new PointF(-1, -1);
	protected WDFace _totalFace;
	protected WDPage m_WDPage = null;
    /**
     * Filled by initFaceRect and read through getFaceRects; stays null until that call or when the
     * photo has no faces.
     */
    private List<RectF> mFaceRects = null;
    private RectF mTotalFaceRect = null;
	protected List<WDFace> faces;
	protected float _frame_point;

	public PointF getEyeCenter() {
		return _eyeCenter;
	}

	public void setEyeCenter(PointF eyeFrom) {
		_eyeCenter = eyeFrom;
	}

	public WDFace getTotalFace() {
		return _totalFace;
	}

	public void setTotalFace(WDFace face) {
		_totalFace = face;
	}

	public List<WDFace> getFaces() {
		return faces;
	}

	public void setFaces(List<WDFace> faces) {
		this.faces = faces;
	}

	/**
	 * Copies the eye centre, cast to float, plus the total face and face list from the cart item.
	 */
	public void initFaceInfo(ShoppingCart.CartItem cartitem) {
		_eyeCenter = new PointF((float) cartitem.getEyeCenterX(), (float) cartitem.getEyeCenterY());
		_totalFace = cartitem.getTotalFace();
		faces = cartitem.getFaces();
	}

	/**
	 * Restores the same unset values the fields start with.
	 */
	public void resetFaceInfo() {
		_eyeCenter = new PointF(-1, -1);
		_totalFace = null;
		faces = null;
	}

	/**
	 * Tests only _totalFace; _eyeCenter is not consulted.
	 */
	public boolean hasEyePosition() {
		return this._totalFace != null;
	}

	/**
	 * These accessors return 0 for a null rect instead of throwing.
	 */
	protected float rectGetMinX(RectF r) {
		if (r == null)
			return 0;
		return r.left;
	}

	protected float rectGetMinY(RectF r) {
		if (r == null)
			return 0;
		return r.top;
	}

	protected float rectGetMaxX(RectF r) {
		if (r == null)
			return 0;
		return r.right;
	}

	protected float rectGetMaxY(RectF r) {
		if (r == null)
			return 0;
		return r.bottom;
	}

	protected float rectGetWidth(RectF r) {
		if (r == null)
			return 0;
		return r.width();
	}

	protected float rectGetHeight(RectF r) {
		if (r == null)
			return 0;
		return r.height();
	}
	
	
	// Maps the photo's face rects and total face rect into view coordinates
	public void initFaceRect(WDPhoto wdPhoto) {
		// Clears both results after the null checks, so a later call never leaves stale rects from
		// an earlier photo.
		if (wdPhoto == null || this.getBitmap() == null)
			return;
		Matrix matrix = this.getMatrix(this.getCurrentMeta());
		mFaceRects = null;
		mTotalFaceRect = null;
		// if detectionfaces encounter error
		if (wdPhoto.getmEyeCenter() == null || wdPhoto.hasEyePosition() == false) {
			// draw face default rect
			mFaceRects = new ArrayList<RectF>();
			PointF eye = wdPhoto.getmEyeCenter();
			int width = getBitmap().getWidth();
			int height = getBitmap().getHeight();
			// if never detected faces yet
			if (eye == null || eye.x == -1 || eye.y == -1) {
				RectF rect = new RectF(0, 0, width * 0.1f, height * 0.1f);
				matrix.mapRect(rect);
			} // detectionfaces encounter error
			else if (eye.x == -2 || eye.y == -2) {
				RectF rect = new RectF(0, 0, width * 0.1f, height * 0.1f);
				matrix.mapRect(rect);
			}
		} else {
			// draw face rect
			if (wdPhoto.getFaces() != null && wdPhoto.getFaces().size() > 0) {
				mFaceRects = new ArrayList<RectF>();
				for (WDFace pwfFace : wdPhoto.getFaces()) {
					int bitmapW = getBitmap().getWidth();
					int bitmapH = getBitmap().getHeight();
					RectF rect = new RectF((float) pwfFace.x * bitmapW, (float) pwfFace.y * bitmapH,
							(float) (pwfFace.x * bitmapW + pwfFace.width * bitmapW),
							(float) (pwfFace.y * bitmapH + pwfFace.height * bitmapH));
					matrix.mapRect(rect);
					mFaceRects.add(rect);
				}
			}
			// draw totalface rect
			if(wdPhoto.getTotalFace() != null)	{
				this._totalFace = wdPhoto.getTotalFace();
				float bitmapW = getBitmap().getWidth();
				float bitmapH = getBitmap().getHeight();
				float _totalfaceMinX = (float) this._totalFace.x * bitmapW;
				float _totalfaceMinY = (float) this._totalFace.y * bitmapH;
				float left = Math.max(_totalfaceMinX - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0f) - 1.0f, 0);
				float top = Math.max(_totalfaceMinY - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0f) - 1.0f, 0);
				float right = Math.min((float)(this._totalFace.x * bitmapW + this._totalFace.width * bitmapW + DeviceUtils
						.dipToPixels(PurpleRainApp.getLastInstance(), 1.0f) + 1.0), bitmapW);
				float bottom = Math.min((float)(this._totalFace.y * bitmapH + this._totalFace.height * bitmapH + DeviceUtils
						.dipToPixels(PurpleRainApp.getLastInstance(), 1.0f) + 1.0), bitmapH);
				
				mTotalFaceRect = new RectF(left, top, right, bottom);
				matrix.mapRect(mTotalFaceRect);
			}
		}
	}
	
	/**
	 * Returns the live list, which is null before initFaceRect or when no faces were mapped.
	 */
	public List<RectF> getFaceRects()	{		
		return mFaceRects;
	}
	
	public RectF getTotalFaceRect()	{
		return mTotalFaceRect;
	}

	/**
	 * Maps the full bitmap bounds through the current meta's matrix, so it needs _bitmap set and
	 * getMatrix returning non-null.
	 */
	public RectF getImageRect() {
		float wo = _bitmap.getWidth();
		float ho = _bitmap.getHeight();
		RectF currentImageRect = new RectF(0.0f, 0.0f, wo, ho);
		Matrix matrix = getMatrix(getCurrentMeta());
		matrix.mapRect(currentImageRect);
		return currentImageRect;
	}

	/**
	 * Returns false only when rectF covers the whole edge rect, so that their intersection equals
	 * it exactly. With edge (0,0,100,100), the rect (-10,-10,110,110) gives false, while
	 * (10,0,110,100) gives true. intersect changes only the local copy.
	 */
	public boolean isPhotoExceedEdge(RectF rectF) {
		RectF bleedRect = internalGetEdgeRect();
		RectF overlapRect = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
		if (!overlapRect.intersect(bleedRect)) {
			return true;
		} else {
			if (!overlapRect.equals(bleedRect)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The slot is (0,0) to the frame size. The method returns true unless totalFaceRect lies fully
	 * inside it. Example with a 100x100 frame: (90,10,120,40) clips to (90,10,100,40), which
	 * differs, so the result is true.
	 */
	public boolean isTotalfaceExceedSlotEdge(RectF totalFaceRect) {
		RectF slotRect = new RectF(0, 0, getFrameSize().width, getFrameSize().height);
		RectF overlapRect = new RectF(totalFaceRect.left, totalFaceRect.top, totalFaceRect.right, totalFaceRect.bottom);
		if (!overlapRect.intersect(slotRect)) {
			return true;
		} else {
			if (!overlapRect.equals(totalFaceRect)) {
				return true;
			}
		}
		return false;
	}
}
