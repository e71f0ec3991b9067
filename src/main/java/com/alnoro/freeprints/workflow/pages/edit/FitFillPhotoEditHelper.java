/*
 * Places a photo bitmap inside a print frame on an editing view. It chooses fit or fill placement,
 * turns an ImageMeta (offset, zoom, rotation, flip, frame width) into a drawing matrix, and pulls
 * edits back so the photo covers the edge rect. getOriginMeta builds the default placement inside
 * the edge rect, which is the bleed area, further shrunk when a photo frame is shown. The relative
 * meta methods convert the shared _meta to values relative to that default and back. Most methods
 * read _bitmap, _frameSize, _viewSize and _bleeding, so these must be set before they are called.
 */
package com.alnoro.freeprints.workflow.pages.edit;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.tools.AppLogger;

public class FitFillPhotoEditHelper extends PhotoEditHelperBase {

    /**
     * Clears any earlier original size so it is not applied to the new bitmap; call
     * setBitmapOrgSize afterwards to correct the aspect ratio.
     */
    @Override
    public void setBitmap(BitmapObject bitmap) {
        this._bitmap = bitmap;
        this._bitmapOrgSize = null;
    }

    @Override
    public void setBitmapOrgSize(SizeF sizeF) {
        // A null or non-positive size is ignored, and the previously stored size is kept.
        if(sizeF != null && Float.compare(sizeF.width, 0.0f) > 0 && Float.compare(sizeF.height, 0.0f) > 0) {
            this._bitmapOrgSize = sizeF;

            if(_bitmap != null && Float.compare(_bitmap.getWidth(), 0.0f) > 0 && Float.compare(
                    _bitmap.getHeight(), 0.0f) > 0) {
                float originSizeRatio = _bitmap.getWidth() / _bitmap.getHeight();
                float newSizeRatio = _bitmapOrgSize.width / _bitmapOrgSize.height;

                // When the aspect ratios differ, only the width is changed and the height is kept;
                // e.g. height 1000 with an original size of 3000x2000 gives ratio 1.5, so the
                // width becomes 1500, truncated by the int cast.
                if(Float.compare(originSizeRatio, newSizeRatio) != 0) {
                    _bitmap.setWidth((int)(_bitmap.getHeight() * newSizeRatio));
                }
            }
        }
    }

    /**
     * Returns the frame's aspect fitted and centered in the bleed area, without the photo-frame
     * shrink that internalGetEdgeRect applies.
     */
    public RectF getOriginalEdgeRect() {
        return internalGetOriginalEdgeRect();
    }

    @Override
    public ImageMeta getOriginMeta() {
        // Calculate bitmap rect.
        RectF rcEdge = internalGetEdgeRect();
        RectF rcBitmap = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());

        // Construct meta.
        ImageMeta meta = new ImageMeta();

        ProperRectOption option = getCurrentOption();
        // The bitmap is centered vertically only when the square-size check passes for the bitmap
        // rect and the edge rect is taller than wide; otherwise it is aligned to the top.
        ProperRectAnchor anchor = isSelectSuqareSize(rcBitmap) && rcEdge.width() < rcEdge.height() ? ProperRectAnchor.VCenter : ProperRectAnchor.VTop;
        meta.rcImage = calcProperRect(rcEdge, rcBitmap, option, anchor);
        meta.offsetX = meta.rcImage.left;
        meta.offsetY = meta.rcImage.top;
        // Zoom is the displayed width over the bitmap width; e.g. a 2000-wide bitmap placed in a
        // 500-wide rect gives 0.25.
        meta.zoom = meta.rcImage.width() / _bitmap.getWidth();
        meta.rotate = 0.0f;
        meta.flippedHorizontal = false;
        meta.filterEffect = ImageMeta.filterEffect_Color;
        meta.frameW = 0.0f;

        return meta;
    }

    @Override
    public Matrix getMatrix(ImageMeta meta) {
        // Steps are applied in order: flip, zoom, rotate about the origin, then translate. Because
        // the rotation pivots on (0,0), the offsets give where the bitmap's origin corner lands,
        // which applyNoBlankLimit relies on.
        Matrix matrix = new Matrix();

        if(meta.flippedHorizontal) {
            matrix.postScale(-1.0f, 1.0f);
            // Mirroring about x=0 puts the bitmap at negative x, so it is shifted back by its
            // width to stay in 0..width before zooming.
            matrix.postTranslate(_bitmap.getWidth(), 0.0f);
        }

        matrix.postScale(meta.zoom, meta.zoom);
        matrix.postRotate((float)Math.toDegrees(meta.rotate), 0.0f, 0.0f);
        matrix.postTranslate(meta.offsetX, meta.offsetY);

        return matrix;
    }

    @Override
    public ImageMeta getRelativeMeta() {
        ImageMeta meta = new ImageMeta();

        ImageMeta metaOrigin = getOriginMeta();

        meta.rcImage = _meta.rcImage;
        // Offsets are normalized by the default rect size; e.g. an offset 50 px right of the
        // default on a 500-wide rect becomes 0.1. rcImage is passed through from _meta unchanged.
        meta.offsetX = (_meta.offsetX - metaOrigin.offsetX) / metaOrigin.rcImage.width();
        meta.offsetY = (_meta.offsetY - metaOrigin.offsetY) / metaOrigin.rcImage.height();
        meta.zoom = _meta.zoom / metaOrigin.zoom;
        meta.rotate = _meta.rotate;
        meta.flippedHorizontal = _meta.flippedHorizontal;
        meta.filterEffect = _meta.filterEffect;
        meta.frameW = _meta.frameW;

        return meta;
    }

    @Override
    public void setRelativeMeta(ImageMeta meta) {
        // frameW is stored first because getOriginMeta reads _meta.frameW through
        // internalGetEdgeRect, so the default placement must reflect the new frame width.
        _meta.frameW = meta.frameW;

        // Construct a meta based on relative meta.
        ImageMeta metaOrigin = getOriginMeta();
        ImageMeta newMeta = new ImageMeta();

        newMeta.rcImage = metaOrigin.rcImage;
        // Reverses getRelativeMeta, scaling the normalized offsets by the current default rect;
        // the rotation is passed through internalLimitRotate.
        newMeta.offsetX = metaOrigin.offsetX + meta.offsetX * metaOrigin.rcImage.width();
        newMeta.offsetY = metaOrigin.offsetY + meta.offsetY * metaOrigin.rcImage.height();
        newMeta.zoom = metaOrigin.zoom * meta.zoom;
        newMeta.rotate = internalLimitRotate(meta.rotate);
        newMeta.flippedHorizontal = meta.flippedHorizontal;
        newMeta.filterEffect = meta.filterEffect;
        newMeta.frameW = meta.frameW;

        // Set it.
        _meta = newMeta;
    }

    @Override
    public void applyNoBlankLimit() {

        // if _bitmap is square, always check min zoom ratio.
        // otherwise, check if blank area still exists.
        boolean isSquareBitmap = isAlmostSquareBitmap(_bitmap.getWidth(),_bitmap.getHeight());

        // Get edge rect & rect to be covered.
        RectF rcEdge = internalGetEdgeRect();
        RectF rcCover = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());

        // Get current image rect.
        Matrix matrix = getMatrix(this._meta);
        // rcCover becomes the on-screen bounding box of the bitmap under the current meta.
        matrix.mapRect(rcCover);

        // Calc zoom.
        // If it is square bitmap, never stay below the origin zoom.
        float zoom = 1.0f;

        if(isSquareBitmap) {
            ImageMeta metaOrigin = getOriginMeta();
            float d = this._meta.zoom - metaOrigin.zoom;
            // A square bitmap keeps its zoom when it exceeds the default by more than
            // FLOAT_MIN_DELTA; otherwise it is scaled back to the default, e.g. default 0.25 and
            // current 0.2 give a factor of 1.25.
            zoom = FLOAT_MIN_DELTA < d ? 1.0f : metaOrigin.zoom / this._meta.zoom;
        } else {
            zoom = internalGetZoomForRectCoverRect(rcCover, rcEdge);

            // The cover zoom is only allowed to enlarge; a factor at or below 1, or NaN, leaves
            // the size as is.
            if (!(zoom > 1.0f))
                zoom = 1.0f;
        }

        // Zoom rect.
        internalZoomRect(rcCover, zoom);

        // Move rect to cover the edge rect.
        internalMoveRectToCoverRect(rcCover, rcEdge);

        // Update _meta.
        if(internalIsFloatEqual(this._meta.rotate, 0.0f)) {
            // Rotation pivots on the bitmap origin, so the origin lands on a different corner of
            // the box: top-left at 0, top-right at 90°, bottom-right at 180°, bottom-left at 270°.
            // Any other angle leaves _meta untouched.
            this._meta.offsetX = rcCover.left;
            this._meta.offsetY = rcCover.top;
            this._meta.zoom *= zoom;
        }
        else if(internalIsFloatEqual(this._meta.rotate, (float)Math.PI / 2.0f)) {
            this._meta.offsetX = rcCover.left + rcCover.width();
            this._meta.offsetY = rcCover.top;
            this._meta.zoom *= zoom;
        }
        else if(internalIsFloatEqual(this._meta.rotate, (float)Math.PI)) {
            this._meta.offsetX = rcCover.left + rcCover.width();
            this._meta.offsetY = rcCover.top + rcCover.height();
            this._meta.zoom *= zoom;
        }
        else if(internalIsFloatEqual(this._meta.rotate, (float)Math.PI + (float)Math.PI / 2.0f)) {
            this._meta.offsetX = rcCover.left;
            this._meta.offsetY = rcCover.top + rcCover.height();
            this._meta.zoom *= zoom;
        }
    }

    @Override
    protected float internalGetZoomForRectCoverRect(RectF rc, RectF rcCover) {
        // The rect with the wider aspect must match heights; e.g. rc 400x100 (ratio 4) against
        // cover 200x200 gives 200/100 = 2, and the 800x200 result spans the cover.
        if(rc.width() / rc.height() > rcCover.width() / rcCover.height()) {
            return rcCover.height() / rc.height();
        } else {
            return rcCover.width() / rc.width();
        }
    }

    @Override
    protected void internalZoomRect(RectF rc, float zoom) {
        // Translate coords to make center of rect at zero point.
        Matrix matrix = new Matrix();
        // Moving the center to the origin first makes the rect grow equally on all sides instead
        // of away from its top-left corner.
        matrix.postTranslate(-rc.centerX(), -rc.centerY());
        matrix.postScale(zoom, zoom);
        matrix.postTranslate(rc.centerX(), rc.centerY());
        matrix.mapRect(rc);
    }

    @Override
    protected void internalMoveRectToCoverRect(RectF rc, RectF rcCover) {
        // A rect narrower than the cover cannot span it, so it is pulled inside instead. A wider
        // one is pushed until its edges reach past the cover's. At most one shift is made per
        // axis.
        if(rc.width() < rcCover.width()) {
            if(rc.right > rcCover.right)
                rc.offset(rcCover.right - rc.right, 0.0f);
            else if(rc.left < rcCover.left)
                rc.offset(rcCover.left - rc.left, 0.0f);
        } else {
            if(rc.right < rcCover.right)
                rc.offset(rcCover.right - rc.right, 0.0f);
            else if(rc.left > rcCover.left)
                rc.offset(rcCover.left - rc.left, 0.0f);
        }

        if(rc.height() < rcCover.height()) {
            if(rc.bottom > rcCover.bottom)
                rc.offset(0.0f, rcCover.bottom - rc.bottom);
            else if(rc.top < rcCover.top)
                rc.offset(0.0f, rcCover.top - rc.top);
        } else {
            if(rc.bottom < rcCover.bottom)
                rc.offset(0.0f, rcCover.bottom - rc.bottom);
            else if(rc.top > rcCover.top)
                rc.offset(0.0f, rcCover.top - rc.top);
        }
    }

    @Override
    protected RectF internalGetBleedRect() {
        // The view is inset by the bleeding margins on each side.
        return new RectF(_bleeding.left, _bleeding.top, _viewSize.width - _bleeding.right, _viewSize.height - _bleeding.bottom);
    }

    protected RectF internalGetOriginalEdgeRect() {
        RectF rcBleed = internalGetBleedRect();

        return calcProperRect(rcBleed, new RectF(0, 0, _frameSize.width, _frameSize.height), ProperRectOption.Fit, ProperRectAnchor.VCenter);
    }

    @Override
    protected RectF internalGetEdgeRect() {

        RectF rcEdge = null;

        RectF rcBleed = internalGetBleedRect();
        RectF rcFrame = new RectF(0, 0, _frameSize.width, _frameSize.height);

        // The frame's aspect is fitted into the bleed rect and centered; this is the edge rect
        // when no photo frame is shown.
        rcEdge = calcProperRect(rcBleed, rcFrame, ProperRectOption.Fit, ProperRectAnchor.VCenter);

        // If hasPhotoFrame, set _frame_point and shrink the edge rect by the frame.
        if(hasPhotoFrame()) {
            float size = Math.max(rcEdge.width(), rcEdge.height());
            float frameHeight = Math.max(_frameSize.width, _frameSize.height);
            // Converts frameW from frame units to view units by the ratio of longer sides; e.g.
            // edge 600, frame 3000 and frameW 150 give 30.
            this._frame_point = size * this._meta.frameW / frameHeight;

            RectF rcValid = null;
            float frameW = Math.min(_frameSize.width, _frameSize.height);
            float frameH = Math.max(_frameSize.width, _frameSize.height);
            float frameM = this._frame_point;

            // Portrait, non-square bitmaps get a narrower side margin; others keep the frame width on left, top and right.
            if(getBitmap().getWidth()<=getBitmap().getHeight() && !isAlmostSquareBitmap(_bitmap.getWidth(), _bitmap.getHeight())) {
                // The margin is the frame width scaled by short over long side; e.g. frame
                // 2000x3000 and frameM 30 give 20, so the sides get 20 while the top and bottom
                // get 30.
                float margin = frameW * frameM / frameH ;
                rcValid = new RectF(rcBleed.left + margin,
                        rcBleed.top + frameM,
                        rcBleed.right - margin,
                        rcBleed.bottom - frameM);
            } else {
                float margin = frameW * frameM / frameH ;
                // Left, top and right get the full frame width, and the bottom gets 2 x margin -
                // frameM; with the numbers above, 40 - 30 = 10.
                rcValid = new RectF(rcBleed.left + frameM,
                        rcBleed.top + frameM,
                        rcBleed.right - frameM,
                        (float)(rcBleed.bottom -  (margin*2.0 - frameM)));
            }

            // Fit the frame into rcValid.
            rcEdge = calcProperRect(rcValid, rcFrame, ProperRectOption.Fit, ProperRectAnchor.VCenter);
        }

        return rcEdge;
    }

    @Override
    public void doFaceDetect(String filePath) {
        // Reset meta
        _meta = getOriginMeta();

        // Continue face detection
        if(RemoteConfig.isFaceDetectionEnabled()) {
            _meta = getMetaWithFaceDetection(_meta, false, filePath);
        }
    }


    @Override
    public ImageMeta getMetaWithFaceDetection(ImageMeta meta, boolean rotate, String filePath) {
        AppLogger.debug("face_detect", "getMetaWithFaceDetection");
        ImageMeta metaFD = meta;
        ProperRectOption option = getCurrentOption();

        //If default option is fit, we don't need to do face detect
        if(option == ProperRectOption.Fit) {

            return meta;
        }

        ProperRectAnchor an = getCurrentAnchor();
        RectF rcBleed = internalGetBleedRect();
        // width and height are saved so that every later move changes only the position, never the
        // size.
        RectF rcImage = calcProperRect(rcBleed, new RectF(0.0f, 0.0f, _bitmap.getWidth(), _bitmap.getHeight()), option, an);
        float width = rcImage.width();
        float height = rcImage.height();

        PointF centerImagePt = new PointF(0,0);
        centerImagePt.x = rcImage.width()/2.0f;
        centerImagePt.y = rcImage.height()/2.0f;

        RectF rcFrame = new RectF(0, 0, _viewSize.width, _viewSize.height);
        PointF centerCanvasPt = new PointF(0, 0);
        centerCanvasPt.x = rcFrame.width() / 2.0f;
        centerCanvasPt.y = rcFrame.height() / 2.0f;

        // _totalFace holds fractions of the image and is mapped into view coordinates; e.g. x 0.25
        // on an 800-wide image at left 0 gives 200.
        if(hasEyePosition() && _totalFace !=null){
            RectF _rectFaced = new RectF(
                    (float)(_totalFace.x*rcImage.width() + rcImage.left),
                    (float)(_totalFace.y*rcImage.height() + rcImage.top),
                    (float)(_totalFace.x*rcImage.width() + rcImage.left + _totalFace.width*rcImage.width()),
                    (float)(_totalFace.y*rcImage.height() + rcImage.top + _totalFace.height*rcImage.height()));
            AppLogger.debug("face_detect", _rectFaced.toString());
            PointF centerFacePt = new PointF(0, 0);
            centerFacePt.x = (float)(_totalFace.x*rcImage.width() + rcImage.left + _totalFace.width*rcImage.width()/2.0);
            centerFacePt.y = (float)(_totalFace.y*rcImage.height() + rcImage.top + _totalFace.height*rcImage.height()/2.0);

            if (option == ProperRectOption.Fit) {

                return metaFD;
            } else if(option == ProperRectOption.Fill){

                // A face taller than the view is centered. A face whose top is above the view is
                // shifted down by the absolute value of its top. Otherwise the face's center is
                // moved to the view's center.
                if(_rectFaced.height()>rcFrame.height()){
                    float y1 = centerCanvasPt.y - centerFacePt.y;
                    rcImage.top = rcImage.top + y1;
                    rcImage.bottom = rcImage.top + height;
                }else{
                    if(rectGetMinY(_rectFaced) < rcFrame.top){
                        float adjust = Math.abs(rectGetMinY(_rectFaced) );
                        rcImage.top = rcImage.top + adjust;
                        rcImage.bottom = rcImage.top + height;
                    }else{
                        float y2 = centerCanvasPt.y - centerFacePt.y;
                        rcImage.top = rcImage.top + y2;
                        rcImage.bottom = rcImage.top + height;
                    }
                }

                // The clamps keep the image covering the bleed rect vertically. Bottom is checked
                // before top, so if the image is shorter than the bleed rect the top alignment
                // wins.
                if(rectGetMaxY(rcImage)< rectGetMaxY(rcBleed)){
                    rcImage.top = rectGetMaxY(rcBleed) - rectGetHeight(rcImage);
                    rcImage.bottom = rcImage.top + height;
                }

                if(rectGetMinY(rcImage)> rectGetMinY(rcBleed)){
                    rcImage.top = rectGetMinY(rcBleed);
                    rcImage.bottom = rcImage.top + height;
                }

                // Both branches center the face horizontally, and the same bottom-then-top style
                // clamps follow for left and right.
                if(_rectFaced.width()>rcFrame.width()){
                    float x1 = (centerCanvasPt.x - centerFacePt.x);
                    rcImage.left = rcImage.left + x1;
                    rcImage.right = rcImage.left + width;
                }else{
                    float x2 = (centerCanvasPt.x - centerFacePt.x);
                    rcImage.left = rcImage.left + x2;
                    rcImage.right = rcImage.left + width;
                }

                if(rectGetMaxX(rcImage)< rectGetMaxX(rcBleed)){
                    rcImage.left = rectGetMaxX(rcBleed) - rectGetWidth(rcImage);
                    rcImage.right =  rcImage.left + width;
                }

                if(rectGetMinX(rcImage)> rectGetMinX(rcBleed)){
                    rcImage.left =  rectGetMinX(rcBleed);
                    rcImage.right = rcImage.left + width;
                }

            } else {
                AppLogger.error("PhotoEditHelper", "We only add code to deal with FIT and FILL option. If there are new options, we need to add codes for them.");
            }

            // Only the offsets change and the zoom stays as given. metaFD is the same object as
            // meta, so the caller's meta is modified in place.
            metaFD.offsetX = rectGetMinX(rcImage);
            metaFD.offsetY = rectGetMinY(rcImage);

        }else{
            if(option == ProperRectOption.Fill) {
                // If the image is narrower than the view, center it vertically.
                if (width / height < rcFrame.width() / rcFrame.height()) {
                    float y = (centerCanvasPt.y - centerImagePt.y);
                    rcImage.top = rcImage.top + y;
                    rcImage.bottom = rcImage.top + height;
                    metaFD.offsetY = rectGetMinY(rcImage);
                }
            }
        }

        return metaFD;
    }


    @Override
    protected ProperRectOption getCurrentOption() {
        ProperRectOption properRectOption = null;

        RectF rcEdge = internalGetEdgeRect();

        // The option is Fit when there is no bitmap. It is Fill for any bitmap that is not almost
        // square, and for a square one only when the edge rect passes the square-size check.
        properRectOption = ProperRectOption.Fit;
        if(_bitmap != null) {
            if(!isAlmostSquareBitmap(_bitmap.getWidth(), _bitmap.getHeight())) {
                properRectOption = ProperRectOption.Fill;
            } else {
                if (isSelectSuqareSize(rcEdge)) {
                    properRectOption = ProperRectOption.Fill;
                }
            }
        }

        return properRectOption;
    }

    @Override
    protected ProperRectAnchor getCurrentAnchor() {
        ProperRectAnchor properRectAnchor = null;
        // The anchor is always VTop, so face-detection placement starts top-aligned.
        properRectAnchor = ProperRectAnchor.VTop;
        return properRectAnchor;
    }
}
