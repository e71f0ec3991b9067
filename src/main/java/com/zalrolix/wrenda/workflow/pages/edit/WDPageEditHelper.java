/*
 * Places a photo inside a photo-book page frame for the editor. It picks a Fit or Fill option and
 * a vertical anchor from the page type, layout flags and book version, and builds the starting
 * ImageMeta (offset and zoom) from them. It converts between absolute metas and metas stored
 * relative to that starting placement. The page set through setWDPage, together with the inherited
 * bitmap, frame, view, bleed, option and meta fields, is state shared by nearly every method, so
 * the bitmap and sizes must be set before any placement is asked for. Face detection and
 * applyNoBlankLimit then shift or re-zoom the current meta so the image keeps covering the frame.
 */
package com.zalrolix.wrenda.workflow.pages.edit;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

import java.math.BigDecimal;

/**
 * Page-specific placement helper; all placement math works in view coordinates, where the frame
 * sits centered in the view and is inset by the bleed margins.
 */
public class WDPageEditHelper extends PhotoEditHelperBase{

	// The page being edited
	private WDPage  page = null;

	@Override
	public void setBitmap(BitmapObject bmp)
	{
		_bitmap = bmp;
		// A zero-size bitmap is still stored, but it is reported once through the tracker.
		if (bmp != null && (bmp.getWidth() == 0 || bmp.getHeight() == 0)){
			try{
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = " + 0 + " || height = " + 0, "PhotoEditHelper",
						  "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid() + " itemId= " + bmp.getItemID(), (long) 1);	
			}
			catch(Exception e){
				// Reporting failures are swallowed so that setting the bitmap itself never fails.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setBitmapOrgSize(SizeF size){
		// Consulted by getProperScaleOption for non-file URLs whose ratio lies near the 16:9 or
		// 9:16 bounds.
		_bitmapOrgSize  = size;
	}
	
	@Override
	public ProperRectOption getCurrentOption()
	{
		// With a null page the full-bleed, cover and multi-slot flags are all false; _frameSize
		// and _bitmap must already be set.
		return getProperScaleOption(page, _frameSize.width, _frameSize.height, _bitmap.getWidth(), _bitmap.getHeight(), page != null ? page.isFullBleedLayout() : false,
				page != null ? (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) : false, page != null ? page.isMultiSlot() : false, isFitInit(), _url,_bitmapOrgSize);
	}

	@Override
	public ProperRectAnchor getCurrentAnchor()
	{
		return getAnchor(page, isFitInit());
	}
	
	public static ProperRectAnchor getAnchor(WDPage page, boolean isFitInit)
	{
		// VTop is the default; it is returned for a null page and whenever no VCenter rule below
		// matches.
		ProperRectAnchor anchor = ProperRectAnchor.VTop;

		if (page == null)
		{
			AppLogger.e("PhotoEditHelper", "getCurrentAnchor--->m_WDPage==null!");
			return anchor;
		}
		
		String bookVer = PhotoBookManager.getBookVersion(page);
		// The two oldest book versions always center vertically, whatever the layout.
		if (bookVer.equalsIgnoreCase("book_cart_v1.0") || bookVer.equalsIgnoreCase("1.1")) {
			anchor = ProperRectAnchor.VCenter;
		} else {
			boolean isFullBleed = page.isFullBleedLayout();
			// A full bleed cover that is fit_init is handled as not full bleed
			if ((page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) && isFitInit && isFullBleed){
				isFullBleed = false;
			}
			// For books that compare at 1.3 or later, multi-slot pages also stay at VTop. For
			// example, a single-slot, non-full-bleed Page centers, and the same page with several
			// slots keeps VTop.
			if (WrendaCommonUtils.compareBookVersion(bookVer, "1.3") >= 0) {
				if (((page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) && !isFullBleed && !page.isMultiSlot())
						|| (page.getPageType() == PageType.Page && !isFullBleed && !page.isMultiSlot())) {
					anchor = ProperRectAnchor.VCenter;
				}
			} else {
				// For older books only full bleed decides: any non-full-bleed cover or page
				// centers, even when it is multi-slot.
				if (((page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) && !isFullBleed)
						|| (page.getPageType() == PageType.Page && !isFullBleed)) {
					anchor = ProperRectAnchor.VCenter;
				}
			}
		}

		return anchor;
	}

	/**
	 * The early returns run in priority order, and the first rule that matches wins: forced fill,
	 * social template, mask mode, multi-slot in a 1.3+ book, then full-bleed cover. Only after
	 * these does the aspect-ratio test run.
	 */
	public static ProperRectOption getProperScaleOption(WDPage page, float frame_w, float frame_h, int image_w, int image_h, boolean isFullBleedLayout,
			boolean isTypeCover, boolean isMultiSlot, boolean isFitInit, String url, SizeF bitmapOriginSize){
		
		// ProperOption
		ProperRectOption option = ProperRectOption.Fit;
		
		if (page != null && page.isForceOptionFill()) {
			option = ProperRectOption.Fill;
			return option;
		}
		
		if (page != null && page.getLayoutTemplate().isSocialTemplate()) {
			option = ProperRectOption.Fill;
			return option;
		}

		if (page != null && page.isMaskMode()){
			//Masking always use Fill option
			option = ProperRectOption.Fill;
			return option;
		}
		
		if (isMultiSlot && WrendaCommonUtils.compareBookVersion(PhotoBookManager.getBookVersion(page), "1.3") >= 0){
			option = ProperRectOption.Fill;
			return option;
		}
		
		if (isTypeCover && isFullBleedLayout) {
			// A full-bleed cover shows the whole image when fit_init is set, and otherwise fills
			// the bleed.
			option = isFitInit ? ProperRectOption.Fit : ProperRectOption.Fill; //Fit if fit_init
			return option;
		}
		
		RectF rectFrame = new RectF(0, 0, frame_w, frame_h);
		RectF rectOrig = new RectF(0, 0, image_w, image_h);
		// A zero image height makes ratioOrig infinite (isNormalRatio becomes false) or NaN for
		// 0x0 (isNormalRatio stays true, since every NaN comparison is false).
		float ratioOrig = rectOrig.width() / rectOrig.height();
		float ratioFrame = rectFrame.width() / rectFrame.height();
		
		// Aspect ratio bound for images that are longer (16:9)
		float rect16_9 = (float) 1.8d;
		// Aspect ratio bound for images that are taller (9:16)
		float rect9_16 = (float) 0.5555556d;
		// Within 0.05 of a bound the decision is redone from the source image's own size. For
		// example, a ratio of 1.77 is 0.03 from 1.8, so it is rechecked.
		float rectEps = 0.05f;
		
		// Whether the image's aspect ratio lies between 9:16 and 16:9
		boolean isNormalRatio = !(ratioOrig > rect16_9) && !(ratioOrig < rect9_16);
		
		// Full-bleed pages other than covers always fill.
		if (isFullBleedLayout) {
			option = ProperRectOption.Fill;
		} else {
			if ((Math.abs(ratioOrig - rect16_9) <= rectEps ||
					Math.abs(ratioOrig - rect9_16) <= rectEps) && !TextUtils.isEmpty(url)) {
				// Near the bounds, check the aspect ratio of the original image
				boolean isLocalFile = ImageDownloader.Scheme.ofUri(url) == ImageDownloader.Scheme.FILE;
				// File URIs are measured by decoding the file itself; other URLs use the stored
				// original size. A missing or zero size keeps the bitmap-based verdict.
				SizeF size = !isLocalFile ? bitmapOriginSize : DeviceUtils.decodeBitmapSize(url);
				if (size != null && size.width > 0
						&& size.height > 0) {
					isNormalRatio = !((size.width / size.height) > rect16_9)
							&& !((size.width / size.height) < rect9_16);
				}
			}

			// For 1.4+ books only the slot count matters. Older books fill when the image is wider
			// than the frame. For example, a 1600x1200 image (1.33) in a 300x400 frame (0.75)
			// gives Fill.
			if (isNormalRatio) {
				if (WrendaCommonUtils.compareBookVersion(PhotoBookManager.getBookVersion(page), "1.4") >= 0) {
					if (isMultiSlot) {
						option = ProperRectOption.Fill;
					} else {
						option = ProperRectOption.Fit;
					}
				} else if (ratioOrig > ratioFrame || isMultiSlot) {
					option = ProperRectOption.Fill;
				} else {
					option = ProperRectOption.Fit;
				}
			} else {
				// Images beyond the 9:16 to 16:9 range, such as panoramas, are always fitted so
				// they are not heavily cropped.
				option = ProperRectOption.Fit;
			}
		}
		
		return option;
	}
	
	@Override
	public ImageMeta getOriginMeta()
	{
		
		RectF edgeRect = internalGetEdgeRect();
		RectF rcImgae = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());

		ImageMeta meta = new ImageMeta();
		// calcProperRect places the whole bitmap rect in the edge rect using the current option
		// and anchor. The placed rect's top-left becomes the offset.
		meta.rcImage = calcProperRect(edgeRect, rcImgae, getCurrentOption(), getCurrentAnchor());
		meta.offsetX = meta.rcImage.left;
		meta.offsetY = meta.rcImage.top;
		if (_bitmap.getHeight() != 0) {
			// Zoom is the placed height over the bitmap height. For example, 400 placed pixels
			// from an 800-pixel bitmap gives 0.5.
			meta.zoom = meta.rcImage.height() / _bitmap.getHeight();
		} else{
			// With a zero-height bitmap, zoom falls back to 1 instead of dividing by zero, and the
			// case is reported.
			meta.zoom = (float) 1.0;
			try{
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = " + 0 + " || height = " + 0, "PhotoEditHelper",
						  "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid() + "itemId = " + _bitmap.getItemID(), (long) 1);	
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		// The origin meta is always neutral: no rotation or flip, color filter, and no frame
		// width.
		meta.rotate = 0.0f;
		meta.flippedVertical = false;
		meta.flippedHorizontal = false;
		meta.filterEffect = ImageMeta.filterEffect_Color;
		meta.frameW = 0.0f;
		// fit_init is carried only for covers, because only covers use it in the option and anchor
		// rules.
		if ( page != null && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)){
			meta.fit_init = isFitInit();
		} else{
			meta.fit_init = false;
		}
		
		return meta;

	}

	@Override
	public float thresholdZoomWhenHitPageEdgeBorder()
	{
		RectF fitRect = new RectF(0, 0, getFrameSize().width, getFrameSize().height);
		RectF rcImage = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
		getMatrix(_meta).mapRect(rcImage);
		// The image's current aspect ratio, mapped through _meta, picks the axis. The result is
		// 90% of the zoom that matches the frame on that axis. For example, a 400x300 frame with a
		// 2000x1000 bitmap gives ratio 2 > 1.33, so 0.9*300/1000 = 0.27.
		float zoom = (rcImage.width() / rcImage.height() < fitRect.width() / fitRect.height()) ?
				0.9f * fitRect.width() / getBitmap().getWidth() : 0.9f * fitRect.height() / getBitmap().getHeight();
		return zoom;
	}

	@Override
	public boolean checkCoverHitPageBorderWhenFitinit()
	{
		boolean isHitBorder = false;
		

		RectF fitRect = new RectF(0, 0, getFrameSize().width, getFrameSize().height);
		RectF imgRect = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
		getMatrix(_meta).mapRect(imgRect);
		
		RectF viewEdgeRect = new RectF(0, 0, getViewSize().width, getViewSize().height);
		
		// When the frame is smaller than the view on both axes, the frame rect is moved to the
		// view's center so it matches where the mapped image was drawn.
		if (getFrameSize().width < getViewSize().width && getFrameSize().height < getViewSize().height) {
			fitRect = new RectF((viewEdgeRect.width() - fitRect.width()) / 2,  //left
					(viewEdgeRect.height() - fitRect.height()) / 2, //top
					(viewEdgeRect.width() - fitRect.width()) / 2 + fitRect.width(),  //right
					(viewEdgeRect.height() - fitRect.height()) / 2 + fitRect.height());  //bottom
			AppLogger.d("PhotoEditHelper", "checkCoverHitPageBorderWhenFitinit--->full screen editor");
		}
		
		// Only the edges on the axis where the image is relatively narrower are tested. An edge
		// counts as hit within 5% of the frame size; for example, a 15-pixel gap on a 400-wide
		// frame is 0.0375.
		if ( imgRect.width() / imgRect.height() < fitRect.width() / fitRect.height()){
			// zoom by width cover fitRect's width
			if ( (Math.abs(fitRect.left - imgRect.left) / fitRect.width()) < 0.05f ){
				// hit left border
				isHitBorder = true;
			} else if (( Math.abs(fitRect.right - imgRect.right) / fitRect.width()) < 0.05f ){
				// hit right border
				isHitBorder = true;
			}
		} else{
			// zoom by height cover fitRect's height
			if ((Math.abs(fitRect.top - imgRect.top) / fitRect.height()) < 0.05f ){
				// hit top border
				isHitBorder = true;
			} else if ((Math.abs(fitRect.bottom - imgRect.bottom) / fitRect.height()) < 0.05f ){
				// hit bottom border
				isHitBorder = true;
			}
		}
		
		return isHitBorder;
	}
	
	private ImageMeta resolveOriginMeta(ImageMeta metaFromDB)
	{
		// fit_init must be adopted before getOriginMeta, because the option and anchor it uses
		// both read isFitInit.
		if ( page != null && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)){
			if (metaFromDB != null){
				// take fit_init from the given meta
				setFitInit(metaFromDB.fit_init);
			}
		}
		
		return getOriginMeta();

	}

	@Override
	protected void ResetMeta(boolean clearOffset, boolean clearTransform) 
	{
		// No reset meta for page, always return original one
		{
			// Both flags are ignored; a reset always recomputes the origin meta from the current
			// page, bitmap and sizes.
			_meta = getOriginMeta();
		}
	}

	@Override
	public Matrix getMatrix(ImageMeta meta) 
	{
		// Post-operations apply in order, so offsetX/offsetY is where the bitmap's origin corner
		// lands after zoom and rotation (rotate is in radians). This is why applyNoBlankLimit
		// writes back a different corner for each right-angle rotation.
		Matrix mat = new Matrix();

		// Flip first, then zoom, rotate and at last move by OffsetX/Y
		if (meta.flippedHorizontal)
		{
			mat.postScale(-1.0f, 1.0f);
			// Scaling by -1 moves the image into negative x; the translation brings it back. For
			// example, on a 1000-wide bitmap x=0 maps to 1000 and x=1000 maps to 0.
			mat.postTranslate(_bitmap.getWidth(), 0);
		}

		if (meta.flippedVertical)
		{
			mat.postScale(1.0f, -1.0f);
			mat.postTranslate(0, _bitmap.getHeight());
		}

		mat.postScale(meta.zoom, meta.zoom);
		mat.postRotate((float) Math.toDegrees(meta.rotate), 0.0f, 0.0f);
		mat.postTranslate(meta.offsetX, meta.offsetY);

		return mat;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	//// Save and Retrieve                                                                ///
	/////////////////////////////////////////////////////////////////////////////////////////
	protected ImageMeta calcRelativeMeta(ImageMeta meta){

		// Offsets become fractions of the origin placed size and zoom becomes a ratio to the
		// origin zoom, so a saved meta still applies after frame or bitmap sizes change. For
		// example, origin offsetX 20 and width 400 with current offsetX 60 gives 0.1; zoom 0.75
		// over 0.5 gives 1.5.
		if (meta == null) {
			return null;
		}

		ImageMeta resultMeta = new ImageMeta();

		// Reset orgMeta, in order to calculate relative offset/zoom property
		ImageMeta orgMeta = getOriginMeta();

		// Calculate relative meta
		resultMeta.rcImage = meta.rcImage;
		resultMeta.offsetX = (meta.offsetX - orgMeta.offsetX) / orgMeta.rcImage.width();
		resultMeta.offsetY = (meta.offsetY - orgMeta.offsetY) / orgMeta.rcImage.height();
		resultMeta.zoom = meta.zoom / orgMeta.zoom;
		resultMeta.rotate = meta.rotate;
		resultMeta.flippedHorizontal = meta.flippedHorizontal;
		resultMeta.flippedVertical = meta.flippedVertical;
		resultMeta.filterEffect = meta.filterEffect;
		resultMeta.frameW = meta.frameW;
		resultMeta.fit_init = meta.fit_init;
		
		return resultMeta;
		
	}
	
	@Override
	public ImageMeta getRelativeMeta()
	{
		return calcRelativeMeta(_meta);
	}

	@Override
	public void doSetRelativeMeta(ImageMeta meta, boolean isLandscape, boolean isFit) 
	{
		
		// A null meta resets to the origin placement.
		if (meta == null)
		{
			ResetMeta(isLandscape, isFit);
			return;
		}

		ImageMeta orgMeta;

		if ( page != null && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)){
			// Restore original meta, taking fit_init from the given meta
			orgMeta = resolveOriginMeta(meta);
		}else{
			// Restore original meta.
			orgMeta = getOriginMeta();
		}
		
		ImageMeta resultMeta = new ImageMeta();
		
		resultMeta.rcImage = orgMeta.rcImage;
		// Inverse of calcRelativeMeta. With the numbers above, 20 + 0.1*400 = 60 and 0.5*1.5 =
		// 0.75, which restores the absolute values.
		resultMeta.offsetX = orgMeta.offsetX + meta.offsetX * orgMeta.rcImage.width();
		resultMeta.offsetY = orgMeta.offsetY + meta.offsetY * orgMeta.rcImage.height();
		resultMeta.zoom = orgMeta.zoom * meta.zoom;
		// Rotation is normalised by the inherited limiter; all other fields pass through
		// unchanged.
		resultMeta.rotate = internalLimitRotate(meta.rotate);
		resultMeta.flippedHorizontal = meta.flippedHorizontal;
		resultMeta.flippedVertical = meta.flippedVertical;
		resultMeta.filterEffect = meta.filterEffect;
		resultMeta.frameW = meta.frameW;
		resultMeta.fit_init = meta.fit_init;
		
		// Replaces the current meta outright; the previous meta is not merged.
		_meta = resultMeta;

	}

	@Override
	public void setRelativeMeta(ImageMeta meta)
	{
		// Both flags are true, but they only matter on the null path, where ResetMeta ignores
		// them.
		doSetRelativeMeta(meta, true, true);
	}

	@Override
	public void applyNoBlankLimit()
	{
		RectF rectEdgeFrame = internalGetEdgeRect();
		RectF rcImage = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
		// The image rect is mapped through the current meta, and _option is refreshed first,
		// because the zoom helpers read _option.
		getMatrix(_meta).mapRect(rcImage);
		setOption(getCurrentOption());
		
		float factor = 1.0f;
		// A Fit image smaller than the edge rect by more than 1 pixel on both axes snaps to the
		// fitted placement, and factor is the zoom that reaches it.
		if (_option == ProperRectOption.Fit && rectEdgeFrame.width() > (rcImage.width() + 1) && rectEdgeFrame.height() > (rcImage.height() + 1) )
		{
			ProperRectAnchor anchor = getCurrentAnchor();

			RectF rcFit = calcProperRect(rectEdgeFrame, rcImage, _option, anchor);
			factor = internalGetZoomForRectCoverRect(rcImage, rcFit);
			rcImage = rcFit;
		}
		else
		{
			// Otherwise the image is zoomed about its center until it covers the edge rect, then
			// shifted to remove gaps.
			factor = internalGetZoomForRectCoverRect(rcImage, rectEdgeFrame);
			// The image is never shrunk here. For example, a 600x450 Fill image over a 500x400
			// edge gives 400/450 = 0.89, which is clamped to 1.
			factor = (factor > 1.0f) ? factor : 1.0f;
			
			internalZoomRect(rcImage, factor);
			internalMoveRectToCoverRect(rcImage, rectEdgeFrame);
		}
		// Fit-init covers that are smaller than the frame are recentered before the result is
		// stored.
		rcImage = keepCenterInShrinkMode(rcImage);

		// Update result to _meta
		if (internalIsFloatEqual(_meta.rotate, 0.0f))
		{
			// At zero rotation the origin corner is the top-left of the mapped rect.
			_meta.offsetX = rcImage.left;
			_meta.offsetY = rcImage.top;
			_meta.zoom *= factor;
		}
		else if (internalIsFloatEqual(_meta.rotate, (float) Math.PI / 2))
		{
			// At a quarter turn the bitmap origin maps to the top-right corner.
			_meta.offsetX = rcImage.left + rcImage.width();
			_meta.offsetY = rcImage.top;
			_meta.zoom *= factor;
		}
		else if (internalIsFloatEqual(_meta.rotate, (float) Math.PI))
		{
			// At a half turn the bitmap origin maps to the bottom-right corner.
			_meta.offsetX = rcImage.left + rcImage.width();
			_meta.offsetY = rcImage.top + rcImage.height();
			_meta.zoom *= factor;
		}
		else if (internalIsFloatEqual(_meta.rotate, (float) Math.PI * 3 / 2))
		{
			// At three-quarter turn the bitmap origin maps to the bottom-left corner. Other
			// rotation angles leave _meta unchanged.
			_meta.offsetX = rcImage.left;
			_meta.offsetY = rcImage.top + rcImage.height();
			_meta.zoom *= factor;
		}
	}
	
	@Override
	protected float internalGetZoomForRectCoverRect(RectF rcSrc, RectF rcDst) 
	{
		float saleSrc = rcSrc.width() / rcSrc.height();
		float saleDst = rcDst.width() / rcDst.height();
		float factor; 

		// Fill matches the axis on which the source is relatively narrower, so the source covers
		// the destination; Fit matches the other axis, so it fits inside. For example, src 200x100
		// and dst 300x300 give Fill 300/100 = 3 (600x300) and Fit 300/200 = 1.5 (300x150).
		if (this._option == ProperRectOption.Fill)
		{
			if (saleSrc < saleDst)
				factor = rcDst.width() / rcSrc.width();
			else
				factor = rcDst.height() / rcSrc.height();	
		}else{
			if (saleSrc > saleDst)
				factor = rcDst.width() / rcSrc.width();
			else
				factor = rcDst.height() / rcSrc.height();	
		}
		

		return factor;
	}

	@Override
	protected void internalZoomRect(RectF rc, float factor) 
	{
		Matrix mat = new Matrix();
		// Scales about the rect's own center, so the center stays put.
		mat.postTranslate(-rc.centerX(), -rc.centerY());
		mat.postScale(factor, factor);
		mat.postTranslate(rc.centerX(), rc.centerY());

		mat.mapRect(rc);
	}

	@Override
	protected void internalMoveRectToCoverRect(RectF rc, RectF rcCover) 
	{
		// A rect narrower than the cover is pulled inside it; a wider one is pushed so no gap
		// shows. For example, rc 100..700 over cover 50..550 has left 100 > 50, so it shifts by
		// -50 to 50..650.
		if (rc.width() < rcCover.width())
		{
			// Fix left/right
			if (rc.right > rcCover.right)
				rc.offset(rcCover.right - rc.right, 0);
			else if (rc.left < rcCover.left)
				rc.offset(rcCover.left - rc.left, 0);
		}
		else
		{
			// Fix left/right
			if (rc.right < rcCover.right)
				rc.offset(rcCover.right - rc.right, 0);
			else if ( rc.left > rcCover.left)
				rc.offset(rcCover.left - rc.left, 0);
		}

		// The vertical axis follows the same rule as the horizontal one.
		if (rc.height() < rcCover.height())
		{
			// Fix top/bottom
			if (rc.bottom > rcCover.bottom)
				rc.offset(0, rcCover.bottom - rc.bottom);
			else if (rc.top < rcCover.top)
				rc.offset(0, rcCover.top - rc.top);	
		} 
		else
		{
			// Fix top/bottom
			if (rc.bottom < rcCover.bottom)
				rc.offset(0, rcCover.bottom - rc.bottom);
			else if (rc.top > rcCover.top)
				rc.offset(0, rcCover.top - rc.top);	
		}
	}

	@Override
	protected RectF internalGetBleedRect() 
	{
		// The frame is centered in the view and each side is moved inward by its bleeding margin.
		// For example, view width 500, frame 400 and bleeding 10 on each side give left 60 and
		// right 440.
		return new RectF((_viewSize.width - _frameSize.width) / 2 + _bleeding.left,
				(_viewSize.height - _frameSize.height) / 2 + _bleeding.top,
				_frameSize.width + (_viewSize.width - _frameSize.width) / 2 - _bleeding.right,
				_frameSize.height + (_viewSize.height - _frameSize.height) / 2 - _bleeding.bottom);
	}

	@Override
	protected RectF internalGetEdgeRect() 
	{
		// The edge rect that placement covers is the bleed rect itself.
		return internalGetBleedRect();
	}

	@Override
	public void doFaceDetect(String pageItemID)
	{
		// Recalculate latest _meta before face detection, in case of not congruent with layout/frame size
		_meta = getOriginMeta();
		// We always avoid that face is cut when doing face detection.
		_meta = getMetaWithFaceDetection(_meta, false, pageItemID);
	}

	@Override
	public ImageMeta getMetaWithoutFaceDetection(){
		AppLogger.d("face_detect", "getMetaWithoutFaceDetection");

		ImageMeta resultMeta = getOriginMeta();
		boolean isTypePage = page != null ? page.getPageType() == PageType.Page : false;
		boolean isTypeCover = page != null ? (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) : false;
		
		ProperRectOption aspectOption = getCurrentOption();
		// Don't zoom fill book covers that have been fit_init
		if (aspectOption == ProperRectOption.Fit || (isTypeCover && isFitInit()))
		{
			AppLogger.e("face_detect", "getMetaWithoutFaceDetection return--->aspectOption == ProperRectOption.Fit || (isTypeCover && isFitInit())");
			// For option Fit, no matter how to crop, image will show completely, we won't do face detection in this case.
			return resultMeta;
		}

		// Layout frame rect
		ProperRectAnchor anchor = getCurrentAnchor();
		RectF edgeRect = internalGetEdgeRect();
		RectF imageRect = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
		RectF rectScreenMapped = calcProperRect(edgeRect, imageRect, aspectOption, anchor);

		float W_ScreenMapped = (float) rectScreenMapped.width();
		float H_ScreenMapped = (float) rectScreenMapped.height();

		PointF				centralPoint_ScreenMapped = new PointF(0, 0);
		// This center is measured within the placed rect, not offset by its left or top.
		centralPoint_ScreenMapped.x = rectScreenMapped.width() / 2;
		centralPoint_ScreenMapped.y = rectScreenMapped.height() / 2;

		// _frameSize is layout frame rect
		RectF	Rect_Frame = new RectF(0, 0, _frameSize.width, _frameSize.height);
		PointF	Central_Frame = new PointF(0, 0);
		Central_Frame.x = Rect_Frame.width() / 2;
		Central_Frame.y = Rect_Frame.height() / 2;

		boolean enableCenterPhotoWithNoFace = PreferenceStore.instance().getBoolean("EnableCenterPhotoWithNoFace", true);
		// When a Fill image is relatively taller than the frame, it is shifted so its center row
		// meets the frame center. For example, frame height 400 with placed top 0 and height 600
		// gives top 0 + (200 - 300) = -100.
		if (enableCenterPhotoWithNoFace && aspectOption == ProperRectOption.Fill &&
				(rectScreenMapped.width() / rectScreenMapped.height()) < (Rect_Frame.width() / Rect_Frame.height())){
			rectScreenMapped.top = rectScreenMapped.top + (Central_Frame.y - centralPoint_ScreenMapped.y);
			rectScreenMapped.bottom = rectScreenMapped.top + H_ScreenMapped;
			resultMeta.offsetY = rectGetMinY(rectScreenMapped);
		}
		
		return calcRelativeMeta(resultMeta);
	}

	@Override
	public ImageMeta getMetaWithFaceDetection(ImageMeta currentMeta, boolean isCrop, String pageItemId)
	{
		// currentMeta is edited in place and returned, so the caller's object changes too.
		ImageMeta resultMeta = currentMeta;

		boolean isTypePage = page != null ? page.getPageType() == PageType.Page : false;
		boolean isTypeCover = page != null ? (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) : false;

		// ProperOption
		ProperRectOption aspectOption = getCurrentOption();
		

		// Don't zoom fill book covers that have been fit_init
		if (aspectOption == ProperRectOption.Fit || (isTypeCover && isFitInit()))
		{
			AppLogger.e("face_detect", "return--->aspectOption == ProperRectOption.Fit || (isTypeCover && isFitInit())");
			// For option Fit, no matter how to crop, image will show completely, we won't do face detection in this case.
			return resultMeta;
		}

		// Layout frame rect
		ProperRectAnchor anchor = getCurrentAnchor();
		RectF edgeRect = internalGetEdgeRect();
		float imgW = _bitmap.getWidth();
		float imgH = _bitmap.getHeight();
		RectF imageRect = new RectF(0, 0, imgW, imgH);
		RectF rectScreenMapped = calcProperRect(edgeRect, imageRect, aspectOption, anchor);

		float W_ScreenMapped = (float) rectScreenMapped.width();
		float H_ScreenMapped = (float) rectScreenMapped.height();

		PointF				centralPoint_ScreenMapped = new PointF(0, 0);
		// Unlike getMetaWithoutFaceDetection, this center includes the placed rect's left and top.
		centralPoint_ScreenMapped.x = rectScreenMapped.width() / 2 + rectScreenMapped.left;
		centralPoint_ScreenMapped.y = rectScreenMapped.height() / 2 + rectScreenMapped.top;

		// _frameSize is layout frame rect
		float Layout_W = _frameSize.width;
		float Layout_H = _frameSize.height;
		RectF	Rect_Frame = new RectF(0, 0, Layout_W, Layout_H);
		PointF	Central_Frame = new PointF(0, 0);
		Central_Frame.x = Rect_Frame.width() / 2;
		Central_Frame.y = Rect_Frame.height() / 2;

		if ( hasEyePosition() && _totalFace != null)
		{
			// Get face rect in screen
			RectF		rectFaceMapped = new RectF
					((float) (_totalFace.x * rectScreenMapped.width() + rectScreenMapped.left),
							(float) (_totalFace.y * rectScreenMapped.height() + rectScreenMapped.top),
							(float) (_totalFace.x * rectScreenMapped.width() + rectScreenMapped.left + (_totalFace.width) * rectScreenMapped.width()),
							(float) (_totalFace.y * rectScreenMapped.height() + rectScreenMapped.top + (_totalFace.height) * rectScreenMapped.height())
					);
			
			AppLogger.d("face_detect", rectFaceMapped.toString() + ", itemID = " + pageItemId + ", tempID = " + page.getLayoutTemplate().getTemplateUID());

			float	centralX_FaceMapped = (float) (_totalFace.x * rectScreenMapped.width() + rectScreenMapped.left + (_totalFace.width) * rectScreenMapped.width() / 2);
			float	centralY_FaceMapped = (float) (_totalFace.y * rectScreenMapped.height() + rectScreenMapped.top + (_totalFace.height) * rectScreenMapped.height() / 2);
			PointF	Central_FaceMapped = new PointF(0, 0);
			Central_FaceMapped.x = centralX_FaceMapped;
			Central_FaceMapped.y = centralY_FaceMapped;

			// For option Fit, no matter how to crop, image will show completely, we won't do face detection in this case.
			if (aspectOption == ProperRectOption.Fit)
			{
				return resultMeta;
			}
			else if (aspectOption == ProperRectOption.Fill)
			{
				/////////////////
				// For Fill Option
				/////////////////
				if (rectFaceMapped.height() > Rect_Frame.height())
				{
					rectScreenMapped.top = rectScreenMapped.top + (Central_Frame.y - Central_FaceMapped.y);
					rectScreenMapped.bottom = rectScreenMapped.top + H_ScreenMapped;
				}
				else
				{
					// A face starting above the frame top (which is 0) is moved down by exactly
					// that overshoot.
					if (rectGetMinY(rectFaceMapped) < Rect_Frame.top)
					{
						float changedY = Math.abs(rectGetMinY(rectFaceMapped));
						rectScreenMapped.top = rectScreenMapped.top + changedY;
						rectScreenMapped.bottom = rectScreenMapped.top + H_ScreenMapped;
					}
					else
					{
						// Move the face to central point even if there is still space
						rectScreenMapped.top = rectScreenMapped.top + (Central_Frame.y - Central_FaceMapped.y);
						rectScreenMapped.bottom = rectScreenMapped.top + H_ScreenMapped;
					}
				}

				// The two clamps undo any shift that would uncover the edge rect: the image bottom
				// may not rise above the edge bottom, and the image top may not drop below the
				// edge top.
				if (rectGetMaxY(rectScreenMapped) < rectGetMaxY(edgeRect))
				{
					rectScreenMapped.top = rectGetMaxY(edgeRect) - rectGetHeight(rectScreenMapped);
					rectScreenMapped.bottom = rectScreenMapped.top + H_ScreenMapped;
				}

				if (rectGetMinY(rectScreenMapped) > rectGetMinY(edgeRect))
				{
					rectScreenMapped.top = rectGetMinY(edgeRect);
					rectScreenMapped.bottom = rectScreenMapped.top + H_ScreenMapped;
				}

				// Deal with X axis
				if (rectFaceMapped.width() > Rect_Frame.width())
				{
					rectScreenMapped.left = rectScreenMapped.left + (Central_Frame.x - Central_FaceMapped.x);
					rectScreenMapped.right = rectScreenMapped.left + W_ScreenMapped;
				}
				else
				{
					// Move the face to central point even if there is still space
					rectScreenMapped.left = rectScreenMapped.left + (Central_Frame.x - Central_FaceMapped.x);
					rectScreenMapped.right = rectScreenMapped.left + W_ScreenMapped;
				}

				// The same clamps apply on the X axis, keeping the edge rect covered on the left
				// and right.
				if (rectGetMaxX(rectScreenMapped) < rectGetMaxX(edgeRect))
				{
					rectScreenMapped.left = rectGetMaxX(edgeRect) - rectGetWidth(rectScreenMapped);
					rectScreenMapped.right = rectScreenMapped.left + W_ScreenMapped;
				}

				if (rectGetMinX(rectScreenMapped) > rectGetMinX(edgeRect))
				{
					rectScreenMapped.left = rectGetMinX(edgeRect);
					rectScreenMapped.right = rectScreenMapped.left + W_ScreenMapped;
				}
			}
			else
			{
				AppLogger.e("face_detect", "We only add code to deal with FIT and FILL option. If there are new options, we need to add codes for them.");
			}
			// Only the offsets change; zoom stays as computed by the origin placement.
			resultMeta.offsetX = rectGetMinX(rectScreenMapped);
			resultMeta.offsetY = rectGetMinY(rectScreenMapped);

		}
		else
		{
			AppLogger.e("face_detect", "return--->no face data! itemID = " + pageItemId + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
			boolean enableCenterPhotoWithNoFace = PreferenceStore.instance().getBoolean("EnableCenterPhotoWithNoFace", true);
			// With no face data, the same vertical centering rule as getMetaWithoutFaceDetection
			// applies, gated by the same preference.
			if ( enableCenterPhotoWithNoFace && aspectOption == ProperRectOption.Fill &&
					(rectScreenMapped.width() / rectScreenMapped.height()) < (Rect_Frame.width() / Rect_Frame.height())){
				rectScreenMapped.top = rectScreenMapped.top + (Central_Frame.y - centralPoint_ScreenMapped.y);
				rectScreenMapped.bottom = rectScreenMapped.top + H_ScreenMapped;
				resultMeta.offsetY = rectGetMinY(rectScreenMapped);
			}
		}

		return resultMeta;
	}
	
	public boolean isMetaFullEqual(ImageMeta meta1, ImageMeta meta2) 
	{
		if (meta1 == null || meta2 == null)
			return false;
		
		// Zooms are compared after half-up rounding to two places. For example, 1.004 and 0.996
		// both become 1.00.
		float z1 = new BigDecimal(meta1.zoom).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
		float z2 = new BigDecimal(meta2.zoom).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
		
		// Rotations with magnitude under 0.001 count as zero. rcImage, frameW and fit_init are not
		// compared.
		float rotate1 = Float.compare(Math.abs(meta1.rotate), 0.001f) >= 0 ?  meta1.rotate : 0.0f;
		float rotate2 = Float.compare(Math.abs(meta2.rotate), 0.001f) >= 0 ?  meta2.rotate : 0.0f;
		
		return Math.abs(meta1.offsetX - meta2.offsetX) < 0.001f
				&& Math.abs(meta1.offsetY - meta2.offsetY) < 0.001f
				&& Float.compare(z1, z2) == 0
				&& Float.compare(rotate1, rotate2) == 0
				&& meta1.flippedHorizontal == meta2.flippedHorizontal
				&& meta1.flippedVertical == meta2.flippedVertical
				&& meta1.filterEffect == meta2.filterEffect;
	}
	
	@Override
	public WDPage getWDPage() {
		return page;
	}

	@Override
	public void setWDPage(WDPage m_WDPage) {
		this.page = m_WDPage;
	}
	
	/**
	 * Only fit_init covers are adjusted. The given rect is moved in place and returned.
	 */
	private RectF keepCenterInShrinkMode(RectF rcImageMapped){
		RectF	fitRect = new RectF(0, 0, getFrameSize().width, getFrameSize().height);
		RectF viewEdgeRect = new RectF(0, 0, getViewSize().width, getViewSize().height);
		// The frame is centered in the view when it is smaller on both axes, as in
		// checkCoverHitPageBorderWhenFitinit.
		if (getFrameSize().width < getViewSize().width && getFrameSize().height < getViewSize().height) {
			fitRect = new RectF((viewEdgeRect.width() - fitRect.width()) / 2,  //left
					(viewEdgeRect.height() - fitRect.height()) / 2, //top
					(viewEdgeRect.width() - fitRect.width()) / 2 + fitRect.width(),  //right
					(viewEdgeRect.height() - fitRect.height()) / 2 + fitRect.height());  //bottom
			AppLogger.d("PhotoEditHelper", "keepCenterInShrinkMode--->full screen editor");
		}
		if ( page != null && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)){
			if (isFitInit()){
				// An image relatively narrower than the frame is centered horizontally; otherwise
				// it is centered vertically. The other axis is left where it was.
				if ( rcImageMapped.width() < fitRect.width() || rcImageMapped.height() < fitRect.height()){
					// should move to center 
					if ( rcImageMapped.width() / rcImageMapped.height() < fitRect.width() / fitRect.height()){
						// zoom by width cover fitRect's width
						rcImageMapped.offsetTo((fitRect.width() - rcImageMapped.width()) / 2 + fitRect.left, rcImageMapped.top);
					}else{
						// zoom by height cover fitRect's height
						rcImageMapped.offsetTo(rcImageMapped.left, (fitRect.height() - rcImageMapped.height()) / 2 + fitRect.top);
					}
				}
			}
		}
		return rcImageMapped;
	}
}
