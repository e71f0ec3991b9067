/*
 * Draws a photo preview in one of three modes and can overlay face-detection boxes. Normal mode
 * draws the image as an ordinary image view, with an optional print border sized from the chosen
 * print size. Frame mode first warps the canvas so a source rectangle maps onto the view corners
 * shifted by per-corner margins. Easel mode does the same warp inside a layer and then trims the
 * result with a mask bitmap. Callers set the mode, size description, source rectangle and margins
 * before drawing. The edit helper supplies face data that setImageMatrix turns into view-space
 * boxes, which are drawn when a stored preference is on.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.edit.FitFillPhotoEditHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.WDFace;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomPhotoView extends AppCompatImageView {
    public enum ViewMode
    {
        FRAME_MODE,
        EASEL_MODE,
        NORMAL_MODE
    }

    /**
     * DST_IN keeps pixels already drawn only where the mask bitmap is opaque, scaled by its alpha;
     * it is attached to maskPaint only for the mask draw in easel mode.
     */
    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    /**
     * Static, so one paint is shared by every instance; color, style, stroke width and xfermode
     * set during one draw stay in place for later draws of any instance.
     */
    private static Paint maskPaint;
    /**
     * Scale from mask bitmap pixels to view pixels, recomputed in onSizeChanged for easel mode;
     * the default of 1 draws the mask at its own size.
     */
    public float maskScaleX = 1;
    public float maskScaleY = 1;
    /**
     * Ratio of view size to the easel frame rectangle for the current shape, set alongside the
     * mask scale in onSizeChanged.
     */
    public float frameScaleX = 1;
    public float frameScaleY = 1;
    public boolean showFrame = false;
    public OnSizeChangedListener sizeChangedListener = null;
    /**
     * Set by setImageBitmap; setImageDrawable is not overridden, so after a gray or sepia filter
     * this still refers to the unfiltered drawable.
     */
    public BitmapDrawable bitmapDrawable = null;
    /**
     * Face boxes in view coordinates, rebuilt by getFaceRect on each setImageMatrix call; null or
     * empty means no boxes are drawn.
     */
    private List<RectF> faceRects = null;
    /**
     * getFaceRect switches this paint between filled markers and stroked outlines, and onDraw
     * reads its style to choose the color.
     */
    private Paint strokePaint;
    private WDFace totalFace = null;
    private RectF totalFaceRect = null;
    private FitFillPhotoEditHelper editHelper;

    private ViewMode viewMode;
    private SizeTypeManager.SizeTypeDescription sizeDescription;
    /**
     * Rectangle whose four corners are mapped onto the view corners in frame and easel modes; it
     * must be set before drawing in those modes.
     */
    private RectF srcRect;
    /**
     * Eight offsets added to the view corner coordinates in the order top-left, top-right,
     * bottom-right, bottom-left, x then y for each corner.
     */
    private float[] dstMargins;
    /**
     * Stays -1 until onSizeChanged reports a size.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;

    public CustomPhotoView(Context context) {
        super(context);
        init(context);
    }

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
        // The cast holds because setImageBitmap gives the view a BitmapDrawable.
        bitmapDrawable = (BitmapDrawable)getDrawable();
    }

    private void init(Context context)
    {
        // Created once for the class and reused by every later instance.
        if (maskPaint == null)
        {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setFilterBitmap(true);
        }
        if (strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        // Style, color and width are set per instance, starting as a yellow 1dp outline.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.YELLOW);
        strokePaint.setStrokeWidth(DeviceUtils.dipToPixels(context, 1f));
        this.viewMode = ViewMode.NORMAL_MODE;
    }

    /**
     * The background shows around the drawn image: it is the remote-config space color in normal
     * mode and transparent in easel and frame modes, so there only what onDraw paints is visible.
     */
    public void setCustomPhotoViewMode(ViewMode viewMode)
    {
        this.viewMode = viewMode;
        switch (viewMode)
        {
            case NORMAL_MODE:
                this.setBackgroundColor(Color.parseColor(RemoteConfig.getSpaceColor()));
                break;
            case EASEL_MODE:
            case FRAME_MODE:
                this.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // Face boxes are recomputed before the new matrix is applied; getFaceRect maps them with
        // the edit helper's matrix for its current meta, not with this argument, so the two must
        // agree for the boxes to line up.
        getFaceRect();
        super.setImageMatrix(matrix);
    }

    /**
     * Converts the edit helper's face data from bitmap to view coordinates. With no eye center, or
     * no eye position, it yields at most one filled marker over the top-left tenth of the bitmap.
     * Otherwise each face becomes an outlined box, and the combined face becomes a padded box.
     */
    private void getFaceRect() {
        if (editHelper == null || editHelper.getBitmap() == null)
            return;

        PhotoEditHelperBase.ImageMeta meta = editHelper.getCurrentMeta();
        Matrix m = editHelper.getMatrix(meta);
        // Cleared first so boxes from an earlier image never survive an early return.
        faceRects = null;
        totalFaceRect = null;
        if (editHelper.getEyeCenter() == null || !editHelper.hasEyePosition()) {
            // An empty list is kept even when the method returns early, so onDraw draws no face
            // boxes.
            faceRects = new ArrayList<>();
            PointF eyeCenter = editHelper.getEyeCenter();
            if (eyeCenter == null)
                return;
            int w = editHelper.getBitmap().getWidth();
            int h = editHelper.getBitmap().getHeight();
            RectF r = null;
            // If either coordinate is -1, a yellow marker is added below. Otherwise a red marker
            // is added only when a coordinate is -2; with neither value the list stays empty.
            if (eyeCenter.x != -1 && eyeCenter.y != -1) {
                if (eyeCenter.x != -2 && eyeCenter.y != -2)
                    return;
                strokePaint.setColor(Color.RED);
                strokePaint.setStyle(Paint.Style.FILL);
                // Example: for a 4000 x 3000 bitmap the marker covers 0 to 400 by 0 to 300 bitmap
                // pixels before mapping.
                r = new RectF(0, 0, w * 0.1f, h * 0.1f);
                m.mapRect(r);
                faceRects.add(r);
                return;
            }
            strokePaint.setColor(Color.YELLOW);
            strokePaint.setStyle(Paint.Style.FILL);
            r = new RectF(0, 0, w * 0.1f, h * 0.1f);
            m.mapRect(r);
            faceRects.add(r);
            return;
        }

        // The outline style here makes onDraw paint these boxes yellow.
        strokePaint.setStyle(Paint.Style.STROKE);
        if (editHelper.getFaces() != null && editHelper.getFaces().size() > 0) {
            faceRects = new ArrayList<>();
            for (WDFace f : editHelper.getFaces()) {
                int w = editHelper.getBitmap().getWidth();
                int h = editHelper.getBitmap().getHeight();
                // Face coordinates are fractions of the bitmap size; a face at x 0.25 with width
                // 0.5 on an 800-pixel-wide bitmap spans 200 to 600.
                RectF r = new RectF((float) f.x * w, (float) f.y * h, (float) (f.x * w + f.width * w), (float) (f.y * h + f.height * h));
                m.mapRect(r);
                faceRects.add(r);
            }

            strokePaint.setColor(Color.YELLOW);
        }
        if (editHelper.getTotalFace() != null) {
            totalFace = editHelper.getTotalFace();
            int w = editHelper.getBitmap().getWidth();
            int h = editHelper.getBitmap().getHeight();
            RectF r = new RectF((float) totalFace.x * w, (float) totalFace.y * h, (float) (totalFace.x * w + totalFace.width * w), (float) (totalFace.y * h + totalFace.height * h));
            // The combined box grows by 1dp plus one pixel on each side and is clamped to the
            // bitmap. Example: with 1dp = 3 px, a left edge of 200 becomes 196, and a right edge
            // of 998 on a 1000-pixel bitmap becomes 1002, clamped to 1000.
            r.left = Math.max(r.left - WrendaCommonUtils.dipToPixels(1) - 1, 0);
            r.right = Math.min((float) (totalFace.x * w + totalFace.width * w + WrendaCommonUtils.dipToPixels(1) + 1.0), w);
            r.top = Math.max(r.top - WrendaCommonUtils.dipToPixels(1) - 1, 0);
            r.bottom = Math.min((float) (totalFace.y * h + totalFace.height * h + WrendaCommonUtils.dipToPixels(1) + 1.0), h);
            m.mapRect(r);
            totalFaceRect = r;
        }
    }

    public void setInitialMaskHelper(FitFillPhotoEditHelper helper, Bitmap bitmap)
    {
        // The helper must be stored before setImageMatrix, because its override reads the helper
        // to build the face boxes.
        editHelper = helper;

        PhotoEditHelperBase.ImageMeta initMeta = editHelper.getCurrentMeta();
        this.setImageBitmap(bitmap);
        this.setImageMatrix(editHelper.getMatrix(initMeta));

        // A gray or sepia effect replaces the drawable with one the helper builds from the bitmap
        // just set; any other effect keeps the bitmap as it is.
        if(initMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray)
        {
            this.setImageDrawable(FitFillPhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable)this.getDrawable()));
        }
        else if(initMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Sepia)
        {
            this.setImageDrawable(FitFillPhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable)this.getDrawable()));
        }
    }

    public void setSizeDescription(SizeTypeManager.SizeTypeDescription sizeTypeDescription)
    {
        this.sizeDescription = sizeTypeDescription;
    }

    public SizeTypeManager.SizeTypeDescription getSizeDescription()
    {
        return this.sizeDescription;
    }

    public void setSrcRect(RectF srcRect)
    {
        this.srcRect = srcRect;
    }

    public void setDstMargins(float[] dstMargins)
    {
        this.dstMargins = dstMargins;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            switch (viewMode)
            {
                case EASEL_MODE:
                {
                    // Drawing needs a drawable, and srcRect and dstMargins must already be set.
                    if(viewWidth != 1 && viewHeight != -1 && this.getDrawable() != null)
                    {
                        float[] srcPoints = new float[]{this.srcRect.left, this.srcRect.top, this.srcRect.right, this.srcRect.top, this.srcRect.right, this.srcRect.bottom, this.srcRect.left, this.srcRect.bottom};
                        // Target corners run clockwise from top-left, matching srcPoints pair for
                        // pair.
                        float[] dstPoints = new float[]{0, 0, viewWidth, 0, viewWidth, viewHeight, 0, viewHeight};

                        float[] aimPoints = new float[dstPoints.length];
                        for (int i = 0; i < dstPoints.length; ++i)
                        {
                            // Example: in a view 500 wide with margins starting {20, 10, -20, 10},
                            // the top-left target moves to (20, 10) and the top-right to (480,
                            // 10).
                            aimPoints[i] = dstPoints[i] + dstMargins[i];
                        }

                        // The outer layer receives both the warped photo and the mask, so DST_IN
                        // trims only what is drawn inside this layer.
                        final int s1 = canvas.saveLayer(0, 0, viewWidth, viewHeight, null, Canvas.ALL_SAVE_FLAG);

                        // The inner layer holds the space color and the warped photo; restoring it
                        // merges them into the outer layer as one image before the mask is
                        // applied.
                        final int s2 = canvas.saveLayer(0, 0, viewWidth, viewHeight, null, Canvas.ALL_SAVE_FLAG);
                        Matrix m = new Matrix();
                        // Four point pairs give a perspective transform, so the rectangle can
                        // become any quadrilateral the margins describe.
                        m.setPolyToPoly(srcPoints, 0, aimPoints, 0, 4);

                        Matrix originalMatrix = canvas.getMatrix();
                        if(originalMatrix == null)
                        {
                            canvas.setMatrix(m);
                        }
                        else
                        {
                            // Concatenating keeps the transform the canvas already carries and
                            // applies the warp in this view's coordinates.
                            canvas.concat(m);
                        }

                        // The space color fills the warped area first, so transparent parts of the
                        // photo show that color rather than the transparent background.
                        canvas.drawColor(Color.parseColor(RemoteConfig.getSpaceColor()));
                        super.onDraw(canvas);

                        BitmapDrawable bd = ((BitmapDrawable)this.getDrawable());
                        EaselTemplate.PhotoShape myPhotoSize = EaselTemplate.checkPhotoSize(sizeDescription, bd.getBitmap());
                        Matrix matrix = new Matrix();
                        canvas.setMatrix(matrix);

                        canvas.restoreToCount(s2);

                        maskPaint.setXfermode(xfermode);
                        // Scaling stretches the mask bitmap to cover the whole view, using the
                        // factors computed in onSizeChanged.
                        canvas.scale(maskScaleX, maskScaleY);
                        maskPaint.setAntiAlias(true);
                        canvas.drawBitmap(EaselTemplate.getEaselMaskImage(myPhotoSize), 0, 0, maskPaint);
                        // Cleared because maskPaint is shared, and normal mode draws its border
                        // with it.
                        maskPaint.setXfermode(null);

                        canvas.restoreToCount(s1);
                    }
                }
                    break;
                case FRAME_MODE:
                {
                    if(viewWidth != 1 && viewHeight != -1 && this.getDrawable() != null)
                    {
                        // Frame mode uses the same corner warp as easel mode but draws straight
                        // onto the canvas, with no layer or mask. The canvas keeps the warp, so
                        // the face boxes drawn afterwards are warped too.
                        float[] srcPoints = new float[]{this.srcRect.left, this.srcRect.top, this.srcRect.right, this.srcRect.top, this.srcRect.right, this.srcRect.bottom, this.srcRect.left, this.srcRect.bottom};
                        float[] dstPoints = new float[]{0, 0, viewWidth, 0, viewWidth, viewHeight, 0, viewHeight};

                        float[] aimPoints = new float[dstPoints.length];
                        for (int i = 0; i < dstPoints.length; ++i)
                        {
                            aimPoints[i] = dstPoints[i] + dstMargins[i];
                        }

                        Matrix m = new Matrix();
                        m.setPolyToPoly(srcPoints, 0, aimPoints, 0, 4);

                        Matrix originalMatrix = canvas.getMatrix();
                        if(originalMatrix == null)
                        {
                            canvas.setMatrix(m);
                        }
                        else
                        {
                            canvas.concat(m);
                        }
                        super.onDraw(canvas);
                    }
                }
                    break;
                case NORMAL_MODE:
                {
                    super.onDraw(canvas);

                    //draw frame
                    float ppi = caclulatePointsPerSizeInch(this.sizeDescription);
                    // The border needs a positive pixels-per-unit value, which requires a size
                    // description and a laid-out view, and it is drawn only when showFrame is set.
                    if (ppi > 0 && this.showFrame) {
                        maskPaint.setColor(FitFillPhotoEditHelper.defaultFrameColor);
                        maskPaint.setStyle(Paint.Style.STROKE);
                        float frameThickness = FitFillPhotoEditHelper.getPhotoFrameThickness(sizeDescription.sizeType);
                        // Example: at 100 pixels per unit and a thickness of 0.1, the stroke is
                        // 10.3 pixels.
                        float frameStroke_realphoto = (float) (frameThickness * ppi + 0.3);
                        if (frameStroke_realphoto > 0) {
                            maskPaint.setStrokeWidth(frameStroke_realphoto);
                            // The rectangle is inset by half the stroke so the centered stroke
                            // lies fully inside the view; with 10.3 the inset is 5.15 on each
                            // side.
                            RectF rt = new RectF(frameStroke_realphoto / 2, frameStroke_realphoto / 2, viewWidth - frameStroke_realphoto / 2, viewHeight - frameStroke_realphoto / 2);
                            canvas.drawRect(rt, maskPaint);
                        }
                    }
                }
                    break;
                default:
                    super.onDraw(canvas);
                    break;
            }
        }
        catch (Exception e)
        {
            // Any failure while drawing is printed and skipped, so the face boxes below are still
            // drawn.
            e.printStackTrace();
        }

        // Draw face box(es)
        if (PreferenceStore.instance().getBoolean("ShowFaceRectOption", false)) {
            if (faceRects != null && faceRects.size() > 0) {
                // Filled markers keep the red or yellow chosen in getFaceRect. Outlines are reset
                // to yellow because drawing the combined box leaves the paint red.
                if (strokePaint.getStyle() != Paint.Style.FILL)
                    strokePaint.setColor(Color.YELLOW);
                for (RectF r : faceRects) {
                    canvas.drawRect(r, strokePaint);
                }
            }
            if (totalFaceRect != null && totalFaceRect.width() > 0 && totalFaceRect.height() > 0) {
                strokePaint.setColor(Color.RED);
                canvas.drawRect(totalFaceRect, strokePaint);
            }
        }
    }

    /**
     * Returns view pixels per unit of the size description's longer side, or -1 without a
     * description or a laid-out view. It pairs the view's longer side with the size's longer side,
     * whatever their orientations. Example: a 600 x 400 view and a 6 x 4 size give 600 / 6 = 100.
     */
    public float caclulatePointsPerSizeInch(SizeTypeManager.SizeTypeDescription sizeDescription) {
        if (sizeDescription == null)
            return -1;

        if (viewWidth <= 0 || viewHeight <= 0)
            return -1;

        float inch = Math.max(sizeDescription.height,sizeDescription.width);
        float maxPPI = Math.max(viewWidth, viewHeight);

        if(maxPPI > 0){
            return maxPPI / inch;
        }
        return -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            viewWidth = w;
            viewHeight = h;

            // In easel mode the mask scale is derived so the mask bitmap exactly covers the view;
            // a 1000 x 1500 mask in a 500 x 750 view gives 0.5 on both axes.
            if(this.viewMode == ViewMode.EASEL_MODE && this.getDrawable() != null)
            {
                BitmapDrawable bd = ((BitmapDrawable)this.getDrawable());
                EaselTemplate.PhotoShape myPhotoSize = EaselTemplate.checkPhotoSize(sizeDescription, bd.getBitmap());
                Bitmap maskImage = EaselTemplate.getEaselMaskImage(myPhotoSize);
                maskScaleX = (float)viewWidth / maskImage.getWidth();
                maskScaleY = (float)viewHeight / maskImage.getHeight();

                frameScaleX = viewWidth / EaselTemplate.frameRects[myPhotoSize.ordinal()].width();
                frameScaleY = viewHeight / EaselTemplate.frameRects[myPhotoSize.ordinal()].height();
            }

            // Listeners hear only of sizes where both dimensions are positive; errors here are
            // printed and not passed on.
            if(viewWidth > 0 && viewHeight > 0 && sizeChangedListener != null)
            {
                sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnSizeChangedListener{
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
