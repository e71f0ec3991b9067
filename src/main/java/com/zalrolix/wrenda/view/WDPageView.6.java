/*
 * A FrameLayout that draws one page of a photo book from fractional slot coordinates scaled by
 * pageWidth and pageHeight. Photo, caption and line views are kept in maps keyed by slot name or
 * line label, and the social-template methods look views up there, so those maps must already be
 * filled for the page's social caption slots and its first line slot. refreshFgAndBg sizes the
 * view and sets its background, either a colour or a pattern bitmap loaded asynchronously. It then
 * adds a border view and a bottom overlay view on the first call and only re-lays them out on
 * later calls. For social templates, refreshSocialCtrlsPosition closes the gaps left by hidden
 * meta captions, and refreshLineSlotVisibility shows or hides the separator lines.
 */
package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.CropRect;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookPageHelper;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Besides drawing the page, the view registers for ImageTouchView touch and image-change
 * callbacks.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.OnImageTouchListener, ImageTouchView.OnImageChangedListener {

	protected static final String TAG = WDPageView.class.getSimpleName();
	
	protected WDPage page;
	protected PhotoBook book;
	/**
	 * Keyed by photo slot name; getDefaultImageLayoutParam resolves each key back to a slot
	 * through page.getPhotoSlot.
	 */
	protected HashMap<String, ImageView> photoViews = new HashMap<>();
	/**
	 * Keyed by caption slot name, which is the value WDCaption.getSlotName returns.
	 */
	protected HashMap<String, TextView> captionViews = new HashMap<>();
	protected PageViewListener options;
	protected RectF bounds;
	/**
	 * Page size in pixels; every slot fraction is multiplied by these, so they must be set before
	 * any layout method runs.
	 */
	protected int pageWidth;
	protected int pageHeight;
	/**
	 * Created lazily by refreshFgAndBg and reused afterwards, so the page gets exactly one border
	 * child.
	 */
	protected ImageView borderView;
	protected ImageView bottomImageView;
	protected static float scale;
	/**
	 * Keyed by line slot label; refreshSocialCtrlsPosition reads only the first line slot's entry,
	 * while refreshLineSlotVisibility walks all entries.
	 */
	protected HashMap<String, ImageView> lineViews = new HashMap<>();
	protected boolean editable = true;

	// key of a loaded image: path, target size and the extra values it was loaded with
	private static class ImageRequestKey {
		String imagePath = null;
		SizeF size = new SizeF(0.0f, 0.0f);
		private String filter;
		private int rotation;

		public ImageRequestKey(String imagePath, SizeF size, String filter, int rotation) {
			this.imagePath = imagePath;
			this.size = size;
			this.filter = filter;
			this.rotation = rotation;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof ImageRequestKey)) {
				return false;
			}
			ImageRequestKey other = (ImageRequestKey) obj;
			if (other.size == null) {
				return false;
			}
			if (size == null) {
				return false;
			}
			// Sizes match only on exact float equality of both width and height.
			return other.imagePath.equals(imagePath) && other.size.width == size.width && other.size.height == size.height
					&& TextUtils.equals(other.filter, filter) && other.rotation == rotation;
		}
	}

	/**
	 * Per-slot callbacks report the start, success or failure of each photo load;
	 * onPageLoadingComplete covers the page as a whole.
	 */
	public interface PageLoadingListener {
		void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);

		void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);

		void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);

		void onPageLoadingComplete(WDPageView pageView);
	}
	
	/**
	 * Both start at zero and are only returned by the two getters below.
	 */
	protected int captionMaxLines = 0;
	protected float captionFontSize = 0.0f;
		/**
		 * Runs only for a social book on a social template; it needs all four typed captions and
		 * matching entries in captionViews, because none of them are null-checked here.
		 */
		protected void refreshSocialCtrlsPosition(){
        if (book.isSocialBook() && page.getLayoutTemplate().isSocialTemplate()) { // social book and is social template
            CaptionSlot dateSlot, likeSlot, locationSlot, commentsSlot;
            WDCaption dateCaption, likeCaption, locationCaption, commentCaption;
            TextView likeView, dateView, locationView, commentsView;
            
            // check if need hide
            likeCaption = page.getTypedCaption(CaptionSlot.CaptionType.Like);
            dateCaption = page.getTypedCaption(CaptionSlot.CaptionType.Date);
            locationCaption = page.getTypedCaption(CaptionSlot.CaptionType.Location);
            commentCaption = page.getTypedCaption(CaptionSlot.CaptionType.Comments);
            
            likeView = captionViews.get(likeCaption.getSlotName());
            dateView = captionViews.get(dateCaption.getSlotName());
            locationView = captionViews.get(locationCaption.getSlotName());
            commentsView = captionViews.get(commentCaption.getSlotName());
            
            // Each flag reduces to "meta switch off or content empty". For example, with date meta
            // on and content "", the inner expression is true && (false || false) = false, so
            // hideDate becomes true.
            boolean hideDate = !((book.isSocialMetaDate()) && ((!book.isSocialMetaDate()) || (!TextUtils.isEmpty(dateCaption.getContent()))));
            boolean hideLikes = !((book.isSocialMetaLikes()) && ((!book.isSocialMetaLikes()) || (!TextUtils.isEmpty(likeCaption.getContent()))));
            boolean hideLocation = !((book.isSocialMetaLocation()) && ((!book.isSocialMetaLocation()) || (!TextUtils.isEmpty(locationCaption.getContent()))));
            boolean hideComments = !((book.isSocialMetaCaption()) && ((!book.isSocialMetaCaption()) || (!TextUtils.isEmpty(commentCaption.getContent()))));
            
            dateSlot = page.getCaptionSlot(dateCaption.getSlotName());
            likeSlot = page.getCaptionSlot(likeCaption.getSlotName());
            locationSlot = page.getCaptionSlot(locationCaption.getSlotName());
            commentsSlot = page.getCaptionSlot(commentCaption.getSlotName());
            FrameLayout.LayoutParams likeParams =  getLayoutParamsBySlot(likeSlot);
			FrameLayout.LayoutParams dateParams = getLayoutParamsBySlot(dateSlot);
			FrameLayout.LayoutParams locationParams = getLayoutParamsBySlot(locationSlot);
			FrameLayout.LayoutParams commentsParams = 	getLayoutParamsBySlot(commentsSlot);
			likeParams = formatCaptionsLayoutParams(likeParams);
			dateParams = formatCaptionsLayoutParams(dateParams);
			locationParams = formatCaptionsLayoutParams(locationParams);
			commentsParams = formatCaptionsLayoutParams(commentsParams);
			
			
			// Uses only the first line slot of the current layout, so that list must not be empty.
			CropRect lineSlot = page.getLayoutTemplate().getLayoutTemplateLineSlots(page.getLayout()).get(0);

			ImageView lineView = lineViews.get(lineSlot.label);

			// the line is one dip high and spans the line slot's width
			FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
					(int) (pageWidth * Math.abs(lineSlot.endX - lineSlot.x)),
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0f));
			// Margins truncate toward zero, so a pageWidth of 1000 with x = 0.1 gives 100 px.
			lineParams.leftMargin = (int) (pageWidth * lineSlot.x);
			lineParams.topMargin = (int) (pageHeight * lineSlot.y);
			
            // shift the controls below each hidden caption up; for photo sharp 2 shift them left instead
            if (page.getLayoutTemplate().getPhotoSharp() != 2) {
				if (hideDate) { 
					float height = (likeSlot.top - dateSlot.top) * pageHeight;
					likeParams.topMargin -= height;
					locationParams.topMargin -= height;
					commentsParams.topMargin -= height;
					lineParams.topMargin -= height;
				}
				if (hideLikes) {

					float height = (locationSlot.top - likeSlot.top) * pageHeight;
					locationParams.topMargin -= height;
					commentsParams.topMargin -= height;
					lineParams.topMargin -= height;
				}
				if (hideLocation) {
					// The slot after location is the line, so this gap is measured to the line's y
					// rather than to the comments slot.
					float height = (float) ((lineSlot.y - locationSlot.top) * pageHeight);
					commentsParams.topMargin -= height;
					lineParams.topMargin -= height;
				}

			}else{
				if (hideDate) { // check if need hide date caption
					float width = (likeSlot.left - dateSlot.left) * pageWidth;
					likeParams.leftMargin -= width ;
					locationParams.leftMargin -= width;
				}
				if (hideLikes) { // check if need hide likes caption

					float width = (locationSlot.left - likeSlot.left) * pageWidth;

					locationParams.leftMargin -= width;

				}

			}

			// When comments are the only thing left, they take the date's top margin and all three
			// meta views are removed. In every other case visibility follows only the book's meta
			// switches, not whether the content is empty.
			if (!hideComments && hideLikes && hideLocation && hideDate) {
				// only comments are left, move them up to the first caption's place
				commentsParams.topMargin = dateParams.topMargin;
				likeView.setVisibility(View.GONE);
				dateView.setVisibility(View.GONE);
				locationView.setVisibility(View.GONE);
			} else {
				likeView.setVisibility(book.isSocialMetaLikes() ? View.VISIBLE : View.GONE);
				dateView.setVisibility(book.isSocialMetaDate() ? View.VISIBLE : View.GONE);
				locationView.setVisibility(book.isSocialMetaLocation() ? View.VISIBLE : View.GONE);
			}
            // The layouts are applied only after every offset has been accumulated, because each
            // hidden caption adds to the same params.
            updateViewLayout(likeView,likeParams);
			updateViewLayout(dateView,dateParams);
			updateViewLayout(locationView,locationParams);
			updateViewLayout(commentsView,commentsParams);
			updateViewLayout(lineView,lineParams);
        }
	}
	/**
	 * Unlike refreshSocialCtrlsPosition, this method tolerates missing typed captions, treating a
	 * null caption as absent.
	 */
	protected void refreshLineSlotVisibility(){
		if (book.isSocialBook() && page.getLayoutTemplate().isSocialTemplate()) {
			WDCaption likeCaption = page.getTypedCaption(CaptionSlot.CaptionType.Like);
			WDCaption dateCaption = page.getTypedCaption(CaptionSlot.CaptionType.Date);
			WDCaption locationCaption = page.getTypedCaption(CaptionSlot.CaptionType.Location);
			WDCaption commentCaption = page.getTypedCaption(CaptionSlot.CaptionType.Comments);
			boolean hasLike = book.isSocialMetaLikes() && likeCaption!=null && (!TextUtils.isEmpty(likeCaption.getContent()));
			boolean hasDate = (book.isSocialMetaDate() && dateCaption!=null  && (!TextUtils.isEmpty(dateCaption.getContent())));
			boolean hasLocation = (book.isSocialMetaLocation()) && locationCaption!=null && (!TextUtils.isEmpty(locationCaption.getContent()));
			boolean hasComment = (book.isSocialMetaCaption()) && commentCaption!=null && (!TextUtils.isEmpty(commentCaption.getContent()));

			// the line separates the meta captions from the comments, so both sides must be present
			boolean shouldShowLine = !((!hasLike && !hasDate && !hasLocation) || (!hasComment && (hasLike || hasDate || hasLocation)));

			// Every line view gets the same visibility.
			if(lineViews!=null&&lineViews.size()>0){
				Iterator<String> it = lineViews.keySet().iterator();
				while (it.hasNext()){
					lineViews.get(it.next()).setVisibility(shouldShowLine?View.VISIBLE:View.GONE);
				}
			}
		}
	}

	public int getSocialCaptionCommentsMaxLineCount() {
		return captionMaxLines;
	}
	
	public float getSocialCaptionCommentsFontSize() {
		return captionFontSize;
	}
	
	// get default image layout slot param for page
	public FrameLayout.LayoutParams getDefaultImageLayoutParam() {
		if (page == null || page.getPhotoSlotList() == null || page.getPhotoSlotList().size() <= 0)
			return null;
		
		for (HashMap.Entry<String, ImageView> entry : photoViews.entrySet()) {
			PhotoSlot slot = page.getPhotoSlot(entry.getKey());
			return getLayoutParamsBySlot(slot);
		}
		
		return null;
	}
	/**
	 * Fractions become rounded pixels; for example, width 0.25 on a page 800 wide gives 200.
	 */
	protected FrameLayout.LayoutParams getLayoutParamsBySlot(PhotoSlot slot){
		FrameLayout.LayoutParams pLayoutParams = new FrameLayout.LayoutParams(
				DeviceUtils.mathRound2Int(pageWidth * slot.width),
				DeviceUtils.mathRound2Int(pageHeight * slot.height));
		pLayoutParams.leftMargin = DeviceUtils.mathRound2Int(slot.left * pageWidth);
		pLayoutParams.topMargin = DeviceUtils.mathRound2Int(slot.top * pageHeight);
		return pLayoutParams;
	}
	/**
	 * Matches slotName case-insensitively against each template slot's imagePath field and returns
	 * the first hit, or null.
	 */
	protected PhotoSlot getPhotoSlotBySlotName(String slotName, LayoutTemplate layoutTemplate) {
		List<PhotoSlot> layoutTemplate_photoSlotList = layoutTemplate.getLayoutTemplatePhotoSlots(page.getLayout());
		if (layoutTemplate_photoSlotList != null && layoutTemplate_photoSlotList.size() > 0) {
				for (PhotoSlot slot : layoutTemplate_photoSlotList) {
					if (slotName.equalsIgnoreCase(slot.imagePath)) {
						return slot;
					}
				}
		}
		return null;
	}
	/**
	 * The order is fixed: self size, background, border, then an early exit for spine views before
	 * the bottom overlay is placed.
	 */
	protected void refreshFgAndBg() {
		int viewWidth = pageWidth;
		int viewHeight = pageHeight;

		// set self's size & backgroundColor
		ViewGroup.LayoutParams layoutParam = getLayoutParams();
		if (layoutParam == null) {
			layoutParam = new ViewGroup.LayoutParams(viewWidth, viewHeight);
		}
		else {
			layoutParam.width = viewWidth;
			layoutParam.height = viewHeight;
		}
		setLayoutParams(layoutParam);
		
		if(page.isCoverBack()){// 如果是insidecover
			setBackgroundColor(getResources().getColor(R.color.clr_insidecover));
            AppLogger.debug("pagination", "internalRefresh--->" + "insidecover");
		}else {
			// A pattern background is loaded asynchronously, while a plain page sets its colour
			// immediately.
			if (page.isBgPattern()) {// 如果背景是图案
				// Loading pattern background image
				final String patternFile = page.getPatternFile();

				ImageLoadingListener patternListener = new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
						// The load is asynchronous, so a bitmap that arrives after the page's
						// pattern file has changed is dropped instead of overwriting the newer
						// background.
						if (!TextUtils.equals(patternFile, page.getPatternFile())) {// 如果图案已变
							AppLogger.error(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
							return;
						}
						BitmapDrawable base = new BitmapDrawable(WDPageView.this.getResources(), loadedImage);
						setBackground(base);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				};
				loadImage(page.getPatternFile(), null, patternListener);
			}else {// otherwise
				setBackgroundColor(page.getBgColor()); // P页设置背景颜色
			}
		}
        
        // The page index picks the border side. Even indices such as 4 get the right border and
        // odd ones such as 3 get the left; index 0 and the last page get none.
        int index=book.getPageIndex(page);//找出当前页是第几页
        if(borderView==null){//如果borderView没有被初始化
        	borderView=new ImageView(getContext());
			if(index != PhotoBookPageHelper.instance().getPageCount()-1 && index != 0){
				if(index%2==0){//如果是双数页
					borderView.setBackgroundResource(R.drawable.page_border_right);
				}else{
					borderView.setBackgroundResource(R.drawable.page_border_left);
				}
			}
        	// Border and overlay both cover the whole page from the top-left corner.
        	LayoutParams layoutP=new LayoutParams (pageWidth,pageHeight);
			layoutP.leftMargin = 0;
			layoutP.topMargin = 0;
			addView(borderView, layoutP);
        }else{
			// On updates, a cover index leaves the border's previous background untouched and only
			// refreshes its size.
			if(!(index==0||index==PhotoBookPageHelper.instance().getPageCount()-1)){
				if(index%2==0){
					borderView.setBackgroundResource(R.drawable.page_border_right);
				}else{
					borderView.setBackgroundResource(R.drawable.page_border_left);
				}
			}
			LayoutParams layoutP=new LayoutParams(pageWidth,pageHeight);
			layoutP.leftMargin = 0;
			layoutP.topMargin = 0;
			updateViewLayout(borderView,layoutP);
        }

		// Spine views stop here and never receive a bottom overlay.
		if(options!=null&&options.isSpineView()){//说明是spincover
			return;
		}

		// Books with a non-default dimension version resolve the overlay drawable by name and
		// pageWidth through DimensionHelper; default books use fixed resources.
		if(book!=null&&!DimensionHelper.getInstance().isDefaultDimensionVersion(book.getDimensionVersion())){
			if(bottomImageView==null){// create bottomImageView
				bottomImageView = new ImageView(getContext());
				// The last page is tested before index 0, so in a one-page book the single page
				// gets the rear cover.
				if(index==PhotoBookPageHelper.instance().getPageCount()-1){//封底
					DeviceUtils.setBackgroundResource(getContext(),bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_cover_rear",pageWidth));
				}else if(index==0){//封面
					DeviceUtils.setBackgroundResource(getContext(),bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_cover_front",pageWidth));
				}else if(index%2==0){//偶数页
					DeviceUtils.setBackgroundResource(getContext(), bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_front_right",pageWidth));
				}else {//奇数页
					DeviceUtils.setBackgroundResource(getContext(), bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_front_left",pageWidth));
				}
				LayoutParams layoutParams = new LayoutParams(pageWidth,pageHeight);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				addView(bottomImageView,layoutParams);
			}else {//更新bottomImageView
				if(!(index==0||index==PhotoBookPageHelper.instance().getPageCount()-1)){
					if (index%2==0){//偶数页
						DeviceUtils.setBackgroundResource(getContext(),bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_front_right",pageWidth));
					}else {
						DeviceUtils.setBackgroundResource(getContext(),bottomImageView,DimensionHelper.getInstance().getDrawableID(getContext(),"page_front_left",pageWidth));
					}
				}
				LayoutParams layoutParams = new LayoutParams(pageWidth,pageHeight);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				updateViewLayout(bottomImageView,layoutParams);
			}
		}else {// 默认尺寸版本的相册
			if(bottomImageView==null){// create bottomImageView
				bottomImageView = new ImageView(getContext());
				if(index==PhotoBookPageHelper.instance().getPageCount()-1){
					DeviceUtils.setBackgroundResource(getContext(),bottomImageView,R.drawable.page_cover_rear);
				}else if(index==0){
					// 只有需要显示前景时才设置封面
					if(options==null||options.isNeedShowForeground()){
						DeviceUtils.setBackgroundResource(getContext(), bottomImageView, R.drawable.page_cover_front);
					}
				}else if(index%2==0){
					DeviceUtils.setBackgroundResource(getContext(), bottomImageView,R.drawable.page_front_right);
				}else {
					DeviceUtils.setBackgroundResource(getContext(),bottomImageView,R.drawable.page_front_left);
				}
				LayoutParams layoutParams = new LayoutParams(pageWidth,pageHeight);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				addView(bottomImageView,layoutParams);
			}else {// 已经创建了bottomImageView
				// As with the border, an existing overlay keeps its cover background on index 0
				// and the last page and is only resized there.
				if(!(index==0||index==PhotoBookPageHelper.instance().getPageCount()-1)){
					if (index%2==0){
						DeviceUtils.setBackgroundResource(getContext(),bottomImageView,R.drawable.page_front_right);
					}else {
						DeviceUtils.setBackgroundResource(getContext(),bottomImageView,R.drawable.page_front_left);
					}
				}
				LayoutParams layoutParams = new LayoutParams(pageWidth,pageHeight);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				updateViewLayout(bottomImageView, layoutParams);
			}
		}
	}

}
