/*
 * A FrameLayout that draws one page, building caption, line and text-wrap child views from slot
 * geometry. Slot coordinates are fractions of the page, so they are multiplied by pageWidth and
 * pageHeight to get pixel margins and sizes. Each created view is kept in a map keyed by its slot
 * identifier, so a later refresh moves the existing view instead of adding a second one. The
 * static helpers sample a background bitmap under a caption or raster area, write the chosen color
 * into the WDPage captions, and then call refresh() on the given view. Methods read the shared
 * page, pageWidth, pageHeight, options and the static captionPadding, so these must be set before
 * any of them runs.
 */
package com.zalrolix.wrenda.view;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.CropRect;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.SlotInfo;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener,
  ImageTouchView.ImageTappedListener {

 /**
  * Log tag used by every AppLogger call in this class.
  */
 protected static final String TAG = WDPageView.class.getSimpleName();

 public WDPageView(Context context) {
  super(context);
 }
 
 /**
  * Returns early for a null page or a template whose layout does not overlap. Only the first
  * caption slot decides the sample area, and the one sampled color is applied to every caption
  * slot. A null bgBitmap or any other exception inside the try is printed and leaves the captions
  * unchanged.
  */
 public static void getProperCaptionColorForCover(Bitmap bgBitmap, WDPageView pageView, WDPage page){
  if(page == null){
   return;
  }
  
  LayoutTemplate template = page.getLayoutTemplate();
  boolean isLayoutOverlap = template.isLayoutOverlap();
  if(!isLayoutOverlap){
   return;
  }
   
  //如果page有文字框slot,则检测其在背景图位置上的颜色
  try{
   ArrayList<CaptionSlot> captionSlotList = template.getLayoutTemplateCaptionSlots( page.getLayout());
   if(captionSlotList != null && captionSlotList.size() > 0){
    CaptionSlot captionSlot = captionSlotList.get(0);
    RectF re = page.findTextAreaOnPhoto(bgBitmap.getWidth(), bgBitmap.getHeight(), captionSlot);
    if(re != null){
     // The fractional rect is scaled to bitmap pixels and truncated; for a 1000x800 bitmap and re
     // = (0.1, 0.5, 0.9, 0.75) this gives Rect(100, 400, 900, 600).
     Rect rect = new Rect((int) (bgBitmap.getWidth() * re.left),//left 
       (int) (bgBitmap.getHeight() * re.top),//top 
       (int) (bgBitmap.getWidth() * re.right),//right 
       (int) (bgBitmap.getHeight() * re.bottom)//bottom 
       );
     // Only the right and bottom edges are checked, so a rect that spills past the bitmap is
     // skipped and neither colors nor refresh are applied.
     if(rect.bottom <= bgBitmap.getHeight() && rect.right <= bgBitmap.getWidth()){
      int colorInt = WrendaCommonUtils.getTextColorOnImage(bgBitmap, rect);
  
      for (CaptionSlot slot : captionSlotList) {
       WDCaption caption = page.getCaption(slot.id);
       if (null != caption) {
        try {
         caption.setColor(DeviceUtils.hexStringForColor(colorInt));
        } catch (JSONException e) {
         e.printStackTrace();
        }
       }
      }
      // Refresh runs after the model changes so that the views show the new caption color.
      pageView.refresh();
     }
    }else{
     // When no text area is found on the photo, the color comes from the developer palette keyed
     // by the page background color. This happens only while a current photo book exists.
     if(PhotoBookManager.getInstance().getCurrentPhotoBook() != null){
      int[] checkColorsArray = DeveloperPreferences.getCatptionColors(DeviceUtils.hexStringForColor(page.getBgColor()));
      for (CaptionSlot slot : captionSlotList) {
       WDCaption caption = page.getCaption(slot.id);
       if (null != caption) {
        try {
         // Only the first palette entry is used, so the array must not be empty.
         caption.setColor(DeviceUtils.hexStringForColor(checkColorsArray[0]));
        } catch (JSONException e) {
         e.printStackTrace();
        }
       }
      }
      pageView.refresh();
     }
    }
   }
  }catch(Exception ee){
   ee.printStackTrace();
  }
 }
 
 /**
  * Description: raster color of no caption cover
  */
 public static void getProperRasterColorForCoverPage(Bitmap bgBitmap, WDPageView pageView, WDPage page){
  // Unlike the caption variant, this body is not wrapped in a try, so a null bgBitmap throws at
  // getWidth. Only the color step further down swallows its exceptions.
  if(page == null){
   return;
  }
  
  LayoutTemplate template = page.getLayoutTemplate();
  // The page itself decides whether raster color detection applies. When it does not, a log line
  // is written and nothing changes.
  if(page == null || !page.shouldDetectColorForRaster()){
   AppLogger.e(TAG, "getProperRasterColorForCoverPage: no need detect");
   return;
  }
   
  // The list is raw and its first element is cast to RasterArea, so any other element type throws
  // ClassCastException here.
  List rasterElementList  = template.getRasterElementWithLayoutMode( page.getLayout());
  if(rasterElementList != null && rasterElementList.size() > 0){
   int bmpW = bgBitmap.getWidth();
   int bmpH = bgBitmap.getHeight();
   RasterArea rdElement = (RasterArea) rasterElementList.get(0);
   RectF re = page.findTextAreaOnPhoto(bmpW, bmpH, rdElement);
   if(re != null){
    Rect rect = new Rect((int) (bgBitmap.getWidth() * re.left),//left 
      (int) (bgBitmap.getHeight() * re.top),//top 
      (int) (bgBitmap.getWidth() * re.right),//right 
      (int) (bgBitmap.getHeight() * re.bottom)//bottom 
      );
    if(rect.bottom <= bgBitmap.getHeight() && rect.right <= bgBitmap.getWidth()){
     int colorInt = WrendaCommonUtils.getTextColorOnImage(bgBitmap, rect);
     // The sampled color is stored on the page first. Captions are recolored only when that stored
     // value reads back as non-empty.
     page.setRasterColorForNoCaptionTemplate(colorInt);
     try{
      String colorStr = DeviceUtils.hexStringForColor(colorInt);
      if(!TextUtils.isEmpty(page.getRasterColorForNoCaptionTemplate())){
       List<WDCaption> captionList = page.getAllCaptions();
       if(captionList != null){
        for(int i = 0; i < captionList.size(); i++){
         WDCaption caption = captionList.get(i);
         caption.setColor(colorStr);
        }
       }
      }
     }catch(Exception ee){
      
     }
     // Exceptions from recoloring are ignored, but the view is still refreshed once the rect
     // passed its bounds check.
     pageView.refresh();
    }
   }
  }
 }
 
 /**
  * Copies fit_init from the photo's edit info into the helper. A null photo or null edit info
  * leaves the helper untouched, and a null slot or helper only logs an error.
  */
 public void updatePhotoEditHelperFitInit(PhotoSlot slot, WDPhoto photoSkuElement, WDPageEditHelper photoEditHelper){
  if(slot == null){
   AppLogger.e(TAG, "setWDPhotoFitInit--->photoSlot==null!");
   return;
  }
  
  if(photoEditHelper == null){
   AppLogger.e(TAG, "setWDPhotoFitInit--->photoEditHelper==null!");
   return;
  }
  
  if(photoSkuElement != null && photoSkuElement.getEditInfo() != null){
   photoEditHelper.setFitInit(photoSkuElement.getEditInfo().fit_init);
  }
 }
 
 /**
  * Creates or repositions the text-wrap view keyed by ri.title. For pageWidth 600 and ri.width 0.5
  * the view is 300 px wide, and ri.left 0.2 gives a leftMargin of 120.
  */
 protected void refreshTextWrap(SlotInfo ri){
  if(ri == null){
   AppLogger.e(TAG, "refreshTextWrap: textWrapSlot == null");
   return;
  }

  ImageView wrapView = this.textWrapViews.get(ri.title);
  LayoutParams wrapViewLayoutParams = new LayoutParams(DeviceUtils.mathRound2Int(pageWidth * ri.width),
    DeviceUtils.mathRound2Int(pageHeight * ri.height));
  wrapViewLayoutParams.leftMargin = DeviceUtils.mathRound2Int(pageWidth * ri.left);
  wrapViewLayoutParams.topMargin = DeviceUtils.mathRound2Int(pageHeight * ri.top);

  // An existing view only gets new layout params. Its background color is set at creation time
  // only, so a later change to ri.subtitle is not applied.
  if (wrapView != null) {
   updateViewLayout(wrapView, wrapViewLayoutParams);
  } else {
   wrapView = new ImageView(this.getContext());
   wrapView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
   wrapView.setBackgroundResource(R.drawable.social_border_rectangle);
   // The cast assumes the border resource inflates to a GradientDrawable. ri.subtitle must be a
   // string Color.parseColor accepts; null falls back to white.
   GradientDrawable gd = (GradientDrawable) wrapView.getBackground();
   if (gd != null) {
    gd.setColor( ri.subtitle == null ? Color.WHITE : Color.parseColor(ri.subtitle));
   }
   this.addView(wrapView, wrapViewLayoutParams);
   textWrapViews.put(ri.title, wrapView);
  }
 }

 /**
  * Draws a horizontal rule 1 dp high, keyed by ri.label. For pageWidth 800, x1 0.1 and x2 0.6 it
  * is 400 px wide with leftMargin 80, and topMargin comes from y1 alone.
  */
 protected void refreshLine(CropRect ri){
  if(ri == null){
   AppLogger.e(TAG, "refreshLine--->lineSlot==null!");
   return;
  }

  ImageView lineView = this.lineViews.get(ri.label);
  LayoutParams lineViewLayoutParams = new LayoutParams(
    (int) (pageWidth * Math.abs(ri.x2 - ri.x1)),
    DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),1f));
  lineViewLayoutParams.leftMargin = (int) (pageWidth * ri.x1);
  lineViewLayoutParams.topMargin = (int) (pageHeight * ri.y1);

  if (lineView != null) {
   // On the update path the line is raised above views added since it was created; a new line is
   // already on top because addView appends it last.
   updateViewLayout(lineView, lineViewLayoutParams);
   lineView.bringToFront();
  } else {
   Context context = getContext();
   lineView = new ImageView(context);
   lineView.setScaleType(ImageView.ScaleType.FIT_XY);
   lineView.setBackgroundColor(Color.parseColor(ri.color));
   this.addView(lineView, lineViewLayoutParams);
   this.lineViews.put(ri.label, lineView);
  }

  // page must be non-null here. The line shows only when the page holds at least one photo, and it
  // is hidden with GONE otherwise.
  if (page.getAllPhotos() != null && !page.getAllPhotos().isEmpty()) {
   lineView.setVisibility(VISIBLE);

  } else {
   lineView.setVisibility(GONE);
  }
 }
 
 /**
  * Puts a left icon on Like and Location captions and returns the slot height in pixels, or 0 when
  * no icon applies. A Like caption gets an icon only when its text is non-empty and does not start
  * with "0 " (so "0 likes" gets none), and only for Facebook or Instagram photos. The
  * single-argument getDrawable is deprecated, hence the suppression.
  */
 @SuppressWarnings("deprecation")
 public int addDrawableForSocialCaption(TextView textView, CaptionSlot captionSlot){
  if(textView == null || captionSlot == null){
   AppLogger.e(TAG, "addDrawableForSocialCaption--->textView==null || captionSlot==null!");
   return 0;
  }

  Drawable drawable = null;
  WDCaption caption = page.getCaption(captionSlot.id);

  if (captionSlot.type == CaptionSlot.CaptionType.Like) {
   if (caption != null && !TextUtils.isEmpty(caption.getContent()) && !caption.getContent().startsWith("0 ")) {
    WDPhoto wdPhotoSkuElement = page.getPhoto(captionSlot.photoId);
    if (wdPhotoSkuElement != null) {
     CartItem wdPhotoSku = wdPhotoSkuElement.getSelectedPhoto();
     if (wdPhotoSku != null) {
      if (wdPhotoSku.getSource() == Source.Facebook) {
       drawable = this.getResources().getDrawable(R.drawable.icon_fb_good);
      }else if(wdPhotoSku.getSource() == Source.Instagram){
       drawable = this.getResources().getDrawable(R.drawable.icon_ig_good);
      }
     }
    }
   }
  } else if (captionSlot.type == CaptionSlot.CaptionType.Location) {
   if (caption != null && !TextUtils.isEmpty(caption.getContent())) {
    drawable = this.getResources().getDrawable(R.drawable.icon_location);
   }
  }

  if(drawable != null){
   LayoutParams textViewLayoutParams = getLayoutParamsBySlot(captionSlot);
   int w = textViewLayoutParams.width;
   int h = textViewLayoutParams.height;
   int width = drawable.getMinimumWidth();
   int height = drawable.getMinimumHeight();
   float ratio = width * 1f / height;
   // Fit the icon into the caption height, centering it vertically when smaller
   if (h <= height) {
    // setCompoundDrawables uses the drawable's bounds, so they must be set here. With h 40 and a
    // 60x60 icon the ratio is 1 and the bounds become 40x40. With h 100 and a 60x30 icon, top is
    // 35 and the bounds are (0, 35, 60, 65).
    drawable.setBounds(0, 0, (int) (h * ratio), h);
   } else {
    int top = (h - height) / 2;
    drawable.setBounds(0, top, width, top + height);
   }
   textView.setCompoundDrawables(drawable, null, null, null);

   // The return value is the caption slot height, not the icon size.
   return textViewLayoutParams.height;
  } else {
   return 0;
  }
 }

 /**
  * Only the lookup maps are emptied and the child views stay attached, so the next refresh builds
  * new views. captionContainers is cleared only when captionContainersEnabled is set.
  */
 public void clearAllCaptionViews() {
  if (this.captionViews != null) {
   this.captionViews.clear();
   if (captionContainersEnabled) {
    captionContainers.clear();
   }
  }
 }

 /**
  * Equal width and height count as not landscape, and a null windowManager also gives false.
  */
 protected boolean isLandScape() {
  if (windowManager != null) {
   return windowManager.getDefaultDisplay().getWidth() > windowManager.getDefaultDisplay()
     .getHeight();
  } else {
   return false;
  }
 }
 
 
 /**
  * The flag becomes true only when DeviceUtils.isEmojiString accepts a non-empty top caption and
  * the bottom caption is also non-empty. A missing slot or caption throws inside the try and
  * leaves the flag false.
  */
 protected void checkCoverCaptionPosition(){
  LayoutTemplate template = page.getLayoutTemplate();
  ArrayList<CaptionSlot> captionSlotList = template.getLayoutTemplateCaptionSlots(page.getLayout());
  if(captionSlotList != null && captionSlotList.size() > 0){
   boolean shouldAdjustTopCaptionPos = false;
   CaptionSlot cptSlotTop = template.getTopCaption( page.getLayout());
   CaptionSlot cptSlotBottom = template.getBottomCaption( page.getLayout());
   try {
    WDCaption captionTop = page.getCaption(cptSlotTop.id);
    WDCaption captionBottom = page.getCaption(cptSlotBottom.id);
    String topCaptionText = captionTop.getContent();
    String bottomCaptionText = captionBottom.getContent();
    if(!TextUtils.isEmpty(topCaptionText) && DeviceUtils.isEmojiString(topCaptionText) 
      && !TextUtils.isEmpty(bottomCaptionText)){
     shouldAdjustTopCaptionPos = true;
    }
   } catch (Exception e) {
    e.printStackTrace();
   }
   
   // An emoji-only top caption shifts and enlarges the bottom caption view
   if(shouldAdjustTopCaptionPos){
    TextView bottomTextView = captionViews.get(cptSlotBottom.id);
    LayoutParams lpTextBottom = getLayoutParamsBySlot(cptSlotBottom);
    lpTextBottom.leftMargin -= captionPadding;
    // With captionPadding 10 and pageHeight 800, topMargin 200 becomes 200 - 10 + 10 = 200,
    // leftMargin drops by 10, and width and height each grow by 20.
    lpTextBottom.topMargin = (int) (lpTextBottom.topMargin - captionPadding + pageHeight * 0.0125f);
    
    lpTextBottom.width += captionPadding * 2;
    lpTextBottom.height += captionPadding * 2;
    if(bottomTextView != null){
     updateViewLayout(bottomTextView, lpTextBottom);
    }
   }
  }
 }
 
	/**
	 * 获取合适的预览大小
	 */
	private com.nostra13.universalimageloader.core.assist.e getProperImageSize(){
		// Constructs with 250, 250 when options is set, multi-preview mode is on and the page has
		// three or more photo slots; in every other case it constructs with 400, 400.
		if (options != null && options.isMultiPreviewMode() && page.getPhotoSlotList() != null && page.getPhotoSlotList().size() >= 3) {
			return new com.nostra13.universalimageloader.core.assist.e(250, 250);
		}
		return new com.nostra13.universalimageloader.core.assist.e(400, 400);
	}
 

/**
 * The body is empty, so calling this has no effect.
 */
@Deprecated
 protected void setPhotoScaleOption(WDPageEditHelper helper){
 }
 
 /**
  * The body is empty; the page mode passed in is not stored.
  */
 public void setPageMode(int pageMode) {
 }

	/**
	 * The view maps are keyed by slot identifier: captionViews by CaptionSlot.id, lineViews by
	 * CropRect.label and textWrapViews by SlotInfo.title.
	 */
	protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView> imageViews = new HashMap<String, ImageView>();
	protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
	protected HashMap<String, ImageView> lineViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();
	protected HashMap<String, LinearLayout> captionContainers = new HashMap<String, LinearLayout>();
	/**
	 * When false, clearAllCaptionViews leaves captionContainers untouched.
	 */
	protected boolean captionContainersEnabled = false;
	

	protected ImageView foilView;

	protected WDPage page;

	protected WindowManager windowManager;
	/**
	 * Static, so this value is shared by every WDPageView instance.
	 */
	protected static float scale;
	/**
	 * The page size in pixels, used to scale every fractional slot coordinate.
	 */
	protected int pageWidth;
	protected int pageHeight;
	protected boolean doubleTapEnabled = true;

	/**
	 * Static and shared by all instances; checkCoverCaptionPosition adds it around the bottom
	 * caption view.
	 */
	public static float captionPadding;//微调
	
	
	/**
	 * An identity built from a key string, a SizeF, a tag and an index.
	 */
	private static class SlotKey {
		String key = null;
        SizeF size = new SizeF(0, 0);
        private int index;
        private String tag;
        
        
		public SlotKey(String key, SizeF size, String tag, int index) {
			super();
			this.key = key;
			this.size = size;
            this.tag = tag;
            this.index = index;
		}


		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}

			if (!(o instanceof SlotKey)) {
				return false;
			}

			SlotKey that = (SlotKey) o;
			// A null size on either side makes the keys unequal, even when both sizes are null.
			// The tag is compared with TextUtils.equals, so two null tags count as equal.
			if (that.size == null) {
				return false;
			}

			if (this.size == null) {
				return false;
			}
           return (that.key.equals(this.key) && that.size.width == this.size.width && that.size.height == this.size.height && TextUtils.equals(that.tag, tag) && that.index == index);
		}
	}
	
	/**
	 * Callbacks for each photo slot's image load start, failure and completion, plus one callback
	 * when the whole page finishes.
	 */
	public interface ImageLoadListener {
		public void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);

		public void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);

		public void onImageLoadingComplete(Bitmap loadedBitmap, WDPageView pageView, PhotoSlot slot);

		public void onPageLoadingComplete (WDPageView pageView);
	}
	
	/**
	 * Display options for the page. Foil and foreground are on by default and every other flag
	 * starts off.
	 */
	public static class PageViewListener {
		
		private boolean needShowFoil = true;
		private boolean multiPreviewMode = false;
		private boolean needShowWarnBtn = false;
		private boolean needShowAdd = false;
		private boolean needGrayPhotoSlotBg = false;
		private boolean spineView = false;
		private boolean needShowForeground = true;
		private boolean needShowFrame = false;
		
		public boolean isNeedShowFoil() {
			return needShowFoil;
		}

		public void setNeedShowFoil(boolean needShowFoil) {
			this.needShowFoil = needShowFoil;
		}
		
		public boolean isMultiPreviewMode() {
			return multiPreviewMode;
		}

		public void setMultiPreviewMode(boolean multiPreviewMode) {
			this.multiPreviewMode = multiPreviewMode;
		}

		public boolean isNeedShowWarnBtn() {
			return needShowWarnBtn;
		}

		public boolean isNeedShowAdd() {
			return needShowAdd;
		}

		public void setNeedShowAdd(boolean needShowAdd) {
			this.needShowAdd = needShowAdd;
		}

		public boolean isNeedGrayPhotoSlotBg() {
			return needGrayPhotoSlotBg;
		}

		public boolean isSpineView() {
			return spineView;
		}

		public void setSpineView(boolean spineView) {
			this.spineView = spineView;
		}

		public boolean isNeedShowForeground() {
			return needShowForeground;
		}

		public void setNeedShowForeground(boolean needShowForeground) {
			this.needShowForeground = needShowForeground;
		}
		
	}
	
	protected WDSlotBorderView slotBorderView;
	/**
	 * May be null; getProperImageSize checks for null before reading it.
	 */
	protected PageViewListener options;
}
