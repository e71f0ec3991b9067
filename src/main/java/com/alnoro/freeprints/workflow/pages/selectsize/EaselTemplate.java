package com.alnoro.freeprints.workflow.pages.selectsize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.alnoro.freeprints.workflow.pages.edit.FitFillPhotoEditHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeTypeManager;

/**
 * The easel panel artwork a photo is shown on, one per photo shape: the artwork, its size in
 * template units, where the photo sits on it, how far each photo corner leans (the perspective of
 * the panel) and the mask that cuts the photo to the panel. Artwork and masks are decoded once and
 * kept until freeEaselImageResource().
 */
public class EaselTemplate {

	public enum PhotoShape {
		PHOTO_VERTICAL,
		PHOTO_HORIZONTAL,
		PHOTO_SQUARE
	}

	/** Template size per shape, in template units */
	private static final float[][] templateSizes = {
		{1000f, 1300f},
		{1300f, 1000f},
		{1000f, 1150f}
	};

	/** Where the photo sits on the template, per shape */
	public static final RectF[] frameRects = {
		new RectF(150f, 120f, 850f, 1100f),
		new RectF(160f, 100f, 1140f, 800f),
		new RectF(150f, 120f, 850f, 820f)
	};

	/**
	 * Offsets of the photo corners (top left, top right, bottom right, bottom left; x then y), in
	 * template units: the top edge leans back.
	 */
	private static final float[][] cornerMargins = {
		{20f, 0f, -20f, 0f, 0f, 0f, 0f, 0f},
		{28f, 0f, -28f, 0f, 0f, 0f, 0f, 0f},
		{20f, 0f, -20f, 0f, 0f, 0f, 0f, 0f}
	};

	private static final int[] easelImageIds = {R.drawable.easel_template_vertical, R.drawable.easel_template_horizontal, R.drawable.easel_template_square};
	private static final int[] maskImageIds = {R.drawable.easel_mask_vertical, R.drawable.easel_mask_horizontal, R.drawable.easel_mask_square};

	private static final Bitmap[] easelImages = new Bitmap[PhotoShape.values().length];
	private static final Bitmap[] maskImages = new Bitmap[PhotoShape.values().length];

	public float templateWidth;
	public float templateHeight;
	public Bitmap easelBitmap;
	public RectF photoRect;
	public float[] dstMargins;

	/**
	 * A square size, or a photo that is almost square, takes the square panel; otherwise the
	 * photo's orientation decides.
	 */
	public static PhotoShape checkPhotoSize(SizeTypeManager.SizeTypeDescription sizeDescription, Bitmap bitmap) {
		if ((sizeDescription != null && sizeDescription.square) || FitFillPhotoEditHelper.isAlmostSquareBitmap(bitmap)) {
			return PhotoShape.PHOTO_SQUARE;
		}
		if (bitmap.getWidth() > bitmap.getHeight()) {
			return PhotoShape.PHOTO_HORIZONTAL;
		}
		return PhotoShape.PHOTO_VERTICAL;
	}

	public static EaselTemplate createEaselTemplate(Bitmap bitmap, SizeTypeManager.SizeTypeDescription sizeDescription) {
		int shape = checkPhotoSize(sizeDescription, bitmap).ordinal();
		EaselTemplate template = new EaselTemplate();
		template.templateWidth = templateSizes[shape][0];
		template.templateHeight = templateSizes[shape][1];
		template.photoRect = new RectF(frameRects[shape]);
		template.dstMargins = cornerMargins[shape].clone();
		template.easelBitmap = loadImage(easelImages, easelImageIds, shape);
		return template;
	}

	public static Bitmap getEaselMaskImage(PhotoShape shape) {
		return loadImage(maskImages, maskImageIds, shape.ordinal());
	}

	public static synchronized void freeEaselImageResource() {
		for (int i = 0; i < easelImages.length; i++) {
			if (easelImages[i] != null) {
				easelImages[i].recycle();
				easelImages[i] = null;
			}
			if (maskImages[i] != null) {
				maskImages[i].recycle();
				maskImages[i] = null;
			}
		}
	}

	private static synchronized Bitmap loadImage(Bitmap[] cache, int[] ids, int index) {
		if (cache[index] == null) {
			cache[index] = BitmapFactory.decodeResource(PurpleRainApp.getLastInstance().getResources(), ids[index]);
		}
		return cache[index];
	}
}
