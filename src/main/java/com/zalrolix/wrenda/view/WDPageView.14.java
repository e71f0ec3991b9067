/*
 * Renders one photo-book page as a FrameLayout of per-slot image views and drives its drag, crop
 * and caption interactions. A drag begins with createDragImage, which adds a translucent,
 * untouchable overlay window holding the dragged bitmap. onDragItem then moves that bitmap and
 * records the slot under the finger as the drop target, and removeDragImage tears the window down
 * unless a swap is in progress. createSecondDragViewAnimation reuses the same overlay container to
 * animate a view into a slot's bounds, so it depends on createDragImage having run first.
 * Background views are coloured by setCoverColor and filled by loadPngBackground, and caption
 * sizing copies slot and page sizes into one shared CaptionTextLayout before running it.
 */
package com.zalrolix.wrenda.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterElement;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextLayout;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTappedListener {
    protected static final String TAG = WDPageView.class.getSimpleName();
    protected static float scale;
    /**
     * Extra pixels around the dragged image; half of it is subtracted from each margin so that the
     * enlarged image stays centred on the same point.
     */
    protected static final int dragImageMargin; // 拖动图片外围的margin
    protected WDPage page;
    protected PhotoBook book;
    /**
     * Pixel size of the page, used to turn the normalized (0..1) slot and element coordinates into
     * pixels.
     */
    protected int pageWidth, pageHeight;       // page size
    protected WindowManager windowManager;
    protected FrameLayout container;
    protected ImageTouchView dragImageView;
    protected FrameLayout.LayoutParams dragImageParams;
    protected WindowManager.LayoutParams dragWindowParams;
    /**
     * Set before a drag starts; every margin computation subtracts these values so that the finger
     * keeps the same relative position inside the dragged image.
     */
    protected int dragOffsetX, dragOffsetY; // 拖动的图片中心点偏离normalImageView中心点的位移
    protected HashMap<String, ImageView> backgroundViews = new HashMap<String, ImageView>(); // slot->imageview
    protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>(); // 保存textWrap图片的view，slot->imageview
    protected HashMap<String, ImageView> maskViews = new HashMap<String, ImageView>(); // slot->imageview
    protected HashMap<String, RelativeLayout> borderLayouts = new HashMap<String, RelativeLayout>(); // slot->layout
    protected int statusBarHeight; // 在不同手机上的高度值
    protected int pageOffsetLeft; // page本身在（framelayout）中的left offset
    protected int pageOffsetTop; // page本身在（framelayout）中的top offset
    /**
     * Shared by both caption-sizing methods, which overwrite all of its input fields before each
     * run, so no state from an earlier caption leaks into the next.
     */
    protected CaptionTextLayout captionEditor = new CaptionTextLayout();
    /**
     * Slot view that crop, replace and drag sizing act on; when it is non-null, createDragImage
     * sizes the drag image from the selected photo slot instead of wrapping the bitmap.
     */
    ImageTouchView gestureImageView = null; // 手势可以控制的imageView
    /**
     * Written by onDragItem whenever the finger is over a slot whose tag differs from currentKey;
     * it keeps the last such slot even after the finger moves off it.
     */
    protected String dropTargetName = null;     // 当前drop此次结束的时候，placeHolder的名字
    /**
     * While true, removeDragImage returns early, so the overlay window stays in place for the swap
     * animation.
     */
    protected boolean isSwapping = false;          // 当前是否正在切换图片
    /**
     * Tag of the dragged slot's view; onDragItem compares view tags against it so that the source
     * slot is never chosen as its own drop target.
     */
    protected String currentKey; //　当前图片的键值
    protected HashMap<String, Boolean> photoLoadStates = new HashMap<String, Boolean>(); //　photoslot对应的bitmap是否加载完毕

    /**
     * Value object identifying an image load by key, target size, tag and type.
     */
    private static class LoadKey {
        String key = null;
        SizeF size = new SizeF(0.0F, 0.0F);
        private String tag;
        private int type;

        public LoadKey(String key, SizeF size, String tag, int type) {
            this.key = key;
            this.size = size;
            this.tag = tag;
            this.type = type;
        }

        /**
         * Returns false when either size is null; tags are compared with TextUtils.equals, which
         * also treats two null tags as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof LoadKey)) {
                return false;
            }
            LoadKey other = (LoadKey) o;
            if (other.size == null) {
                return false;
            }
            if (size == null) {
                return false;
            }
            // Sizes are compared by exact float equality, so 100.0 and 100.0001 count as different
            // loads.
            return other.key.equals(key) && other.size.width == size.width && other.size.height == size.height
                    && TextUtils.equals(other.tag, tag) && other.type == type;
        }
    }

    /**
     * Builds, but does not start, an animation that moves dragSrcImageView from the drag rectangle
     * (dragImageParam) to the slot rectangle (gestureLayoutParam) inside the overlay container,
     * and optionally runs the view's mask-helper animation at the same time. The container must
     * already exist, so createDragImage has to have been called.
     */
    protected AnimatorSet createSecondDragViewAnimation(final ImageTouchView iv, ImageTouchView dragSrcImageView, FrameLayout.LayoutParams gestureLayoutParam,
                                                        FrameLayout.LayoutParams dragImageParam, WDPageEditHelper initalMaskHelper, WDPageEditHelper toMaskHelper)
    {
        // The source view reuses the bitmap of iv when the drawable of iv is a BitmapDrawable.
        if (iv.getDrawable() instanceof BitmapDrawable) {
            dragSrcImageView.setImageBitmap(((BitmapDrawable) iv.getDrawable()).getBitmap());
        }
        // With a mask helper the view starts from that helper's state; without one, the bitmap is
        // only fitted inside the bounds.
        if(initalMaskHelper != null)
        {
            dragSrcImageView.setInitialMaskHelper(initalMaskHelper);
        }
        else
        {
            dragSrcImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        // Both rectangles are converted from page coordinates to overlay coordinates by adding the
        // page offset and, when the status bar is visible, subtracting its height, matching the
        // shift applied in createDragImage.
        final FrameLayout.LayoutParams sourceLayout = new FrameLayout.LayoutParams(dragImageParam.width, dragImageParam.height);
        sourceLayout.leftMargin = pageOffsetLeft + dragImageParam.leftMargin;
        sourceLayout.topMargin = pageOffsetTop + dragImageParam.topMargin - (DeviceUtils.isStatusBarShown(getContext())?statusBarHeight:0);

        // targetLayout starts at the end size but is used as the live params object: the animators
        // overwrite its fields on every frame, beginning at the source values.
        final FrameLayout.LayoutParams targetLayout = new FrameLayout.LayoutParams(gestureLayoutParam.width, gestureLayoutParam.height);
        targetLayout.leftMargin = pageOffsetLeft + gestureLayoutParam.leftMargin;
        targetLayout.topMargin = pageOffsetTop - (DeviceUtils.isStatusBarShown(getContext())?statusBarHeight:0) + gestureLayoutParam.topMargin;
        targetLayout.gravity = Gravity.TOP | Gravity.LEFT;
        final ImageTouchView targetImageView = dragSrcImageView; // 已经放入window了，现在移动dragView到gestureImageView，带动画
        // Added without params here; the first update from the left animator supplies
        // targetLayout.
        container.addView(targetImageView);

        // One integer animator per edge value, from source to target, for example leftMargin 120
        // to 40 and width 300 to 420.
        final ValueAnimator vElAnimator = ValueAnimator.ofInt(sourceLayout.leftMargin, targetLayout.leftMargin); // targetLayout.leftMargin
        final ValueAnimator vEtAnimator = ValueAnimator.ofInt(sourceLayout.topMargin, targetLayout.topMargin); // targetLayout.topMargin
        final ValueAnimator vEwAnimator = ValueAnimator.ofInt(sourceLayout.width, targetLayout.width); // targetLayout.width
        final ValueAnimator vEhAnimator = ValueAnimator.ofInt(sourceLayout.height, targetLayout.height); // targetLayout.height

        // Only this listener calls updateViewLayout; the top, width and height listeners only
        // write into the shared targetLayout, and their values reach the screen through this call.
        vElAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                targetLayout.leftMargin = value.intValue();
                container.updateViewLayout(targetImageView, targetLayout);
            }
        });
        vEtAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                targetLayout.topMargin = value.intValue();
            }
        });
        vEwAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                targetLayout.width = value.intValue();
            }
        });
        vEhAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                targetLayout.height = value.intValue();
            }
        });

        // Passes null through when there is nothing to animate for the mask, in which case only
        // the four geometry animators are played.
        Animator parentToMaskHelperAnimator = targetImageView.getAnimatorToMaskHelper(toMaskHelper, true);
        List<Animator> ascList = new ArrayList<Animator>();
        ascList.add(vElAnimator);
        ascList.add(vEtAnimator);
        ascList.add(vEwAnimator);
        ascList.add(vEhAnimator);
        if(parentToMaskHelperAnimator != null)
        {
            ascList.add(parentToMaskHelperAnimator);
        }
        // All animators run in parallel, so they share the set's duration and interpolator.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ascList);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            // When the view reaches the slot, the temporary copy is removed from the overlay
            // container.
            @Override
            public void onAnimationEnd(Animator animation) {
                container.removeView(targetImageView);
            }
            @Override
            public void onAnimationCancel(Animator animation) {

            }
            @Override
            public void onAnimationRepeat(Animator animation) {
                container.removeView(targetImageView);
            }
        });
        return set;
    }

    /**
     * Creates the overlay window that shows the dragged bitmap above the whole screen; x and y are
     * touch coordinates inside the page, and the bitmap is placed so that the touch keeps its
     * offset from the image centre.
     */
    protected void createDragImage(Bitmap dragImageBmp, int x, int y) {
        dragWindowParams = new WindowManager.LayoutParams();
        dragWindowParams.format = PixelFormat.TRANSLUCENT;
        dragWindowParams.gravity = Gravity.TOP | Gravity.LEFT;

        //  设置页的透明度
        int DEFAULT_ALPHA_PERCENT = 75;
        // The stored transparency percentage is raised and then clamped: 50 becomes 70, 75 becomes
        // 85, 90 stays 90, and anything above 100 becomes 100; the result is divided by 100 to
        // give the window alpha.
        int bgAlpha = PreferenceStore.instance().getInt("page_dragging_transparency", DEFAULT_ALPHA_PERCENT);
        if (bgAlpha <= 60) {
            bgAlpha += 20;
        } else if (bgAlpha <= 75) {
            bgAlpha += 10;
        }
        bgAlpha = (bgAlpha > 100 ? 100 : bgAlpha);
        dragWindowParams.alpha = bgAlpha / 100f;  //透明度
        // The overlay neither takes focus nor receives touches, so the touch stream keeps going to
        // the page view underneath while the window covers the screen.
        dragWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        dragWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dragWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        int viewOffsetLeft = 0;
        /*3. 获取当前这个view在界面上面的绝对坐标， 需要特殊处理， 有的时刻， 他没有在整个view上面，而是在其中的某个view里面*/
        try {
            // The horizontal screen position of the root's first child is added to the left margin
            // so that the drag image lines up when the page sits inside a nested container; on any
            // exception the offset stays 0.
            View pageView_pageContainer = ((ViewGroup) getRootView()).getChildAt(0);
            viewOffsetLeft= WrendaCommonUtils.getViewLocation(pageView_pageContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dragWindowParams.x = 0;
        // The window is placed below the status bar, which is why the top margins subtract
        // statusBarHeight when the bar is shown.
        dragWindowParams.y = statusBarHeight;
        dragImageParams = new FrameLayout.LayoutParams(dragWindowParams.width, dragWindowParams.height);
        // Example: x 300, dragOffsetX 40, pageOffsetLeft 20, margin 20, viewOffsetLeft 0 gives
        // leftMargin 300 - 40 + 20 - 10 = 270.
        dragImageParams.leftMargin = x - dragOffsetX + pageOffsetLeft - dragImageMargin / 2 + viewOffsetLeft; // 让图片中心点和drapImageWindow中心点重合
        dragImageParams.topMargin = y - dragOffsetY + pageOffsetTop - dragImageMargin / 2 - (DeviceUtils.isStatusBarShown(getContext())?statusBarHeight:0); // 让图片中心点和drapImageWindow中心点重合
        dragImageParams.gravity = Gravity.TOP | Gravity.LEFT;
        // When a slot is selected, the image is sized to that slot plus the margin; a slot 0.5
        // wide on an 800-pixel page with a 20-pixel margin gives a width of 420.
        if(gestureImageView != null)
        {
            PhotoSlot photoHolder = getSelectedPhotoSlot();
            dragImageParams.width = (int)(photoHolder.width * pageWidth + dragImageMargin);
            dragImageParams.height = (int)(photoHolder.height * pageHeight + dragImageMargin);
        }
        else
        {
            dragImageParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            dragImageParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        // The alpha is applied to the image view, the container and the window, so the three
        // factors multiply together.
        dragImageView = new ImageTouchView(getContext());
        dragImageView.setImageBitmap(dragImageBmp);
        dragImageView.setAlpha(dragWindowParams.alpha);
        container = new FrameLayout(getContext());
        container.setAlpha(dragWindowParams.alpha);
        container.addView(dragImageView, dragImageParams);
        // The container becomes the root of the new window; removeDragImage removes it again, and
        // onDragItem and the swap animation add to it or lay it out until then.
        windowManager.addView(container, dragWindowParams); // 把他显示成一个窗口，这样拖动提示更明显
    }
    /**
     * Removal is posted to the view's message queue, so it runs after the current event has been
     * handled; both references are cleared only inside that runnable.
     */
    protected void removeDragImage() {
        if(isSwapping)
        {
            AppLogger.error(TAG,"removeDragImage: isSwapping = true");
            return;
        }
        if (dragImageView != null)
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Guards against the container having been cleared between posting and
                    // running.
                    if(windowManager != null && container != null) {
                        windowManager.removeView(container);
                    }
                    dragImageView = null;
                    container = null;
                }
            });
    }

    /**
     * 拖动图片
     */
    protected void onDragItem(int x, int y)
    {
        AppLogger.error(TAG, "onDragItem--->" + x + ", " + y);
        if (dragImageView == null || container == null) {
            AppLogger.error(TAG, "onDragItem--->mDragImageView==null || mFrameLayout == null");
            return;
        }
        // Hit-tests the page slots at the touch point; a view with no tag or with the dragged
        // slot's own tag leaves the drop target unchanged.
        ImageTouchView normalImageView = getImageViewByXY(x, y);
        if (normalImageView != null && normalImageView.getTag() != null && !normalImageView.getTag().equals(currentKey)) {
            dropTargetName = (String) normalImageView.getTag();
            // Redraws so that the drawing code can highlight the new drop target.
            invalidate(); // 触发onDraw
        }
        int viewOffsetLeft = 0;
        /*3. 获取当前这个view在界面上面的绝对坐标， 需要特殊处理， 有的时刻， 他没有在整个view上面，而是在其中的某个view里面*/
        try {
            View pageView_pageContainer = ((ViewGroup) getRootView()).getChildAt(0);
            viewOffsetLeft= WrendaCommonUtils.getViewLocation(pageView_pageContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the same formula as createDragImage, so the image follows the finger with a
        // constant offset; the two computations have to stay identical.
        dragImageParams.leftMargin = x - dragOffsetX + pageOffsetLeft - dragImageMargin / 2 + viewOffsetLeft;
        dragImageParams.topMargin = y - dragOffsetY + pageOffsetTop - dragImageMargin / 2 - (DeviceUtils.isStatusBarShown(getContext())?statusBarHeight:0);
        container.updateViewLayout(dragImageView, dragImageParams);
    }

    /**
     * Switches the view into crop/rotate mode: it sets both mode flags, falls back to
     * getM_gesture_imageView when no slot is selected yet, and only caches the slot values and
     * redraws when a slot view was found.
     */
    public void enterCropOrientationMode()
    {
        /* 设置这个view进入了，进入了changeLayout模式(裁剪和旋转)，drawSlotImageViews的时候对于focus的slotkey，请画边框，解决重影问题。 */
        setIsChangeLayoutEditMode(true);
        setIsDrawFocusBorder(true);
        if(gestureImageView == null)
        {
            gestureImageView = getM_gesture_imageView();
        }
        if(gestureImageView != null)
        {
            savePhotoSlotReal2Cache();
            invalidate();
        }
    }
    /**
     * Leaves both flags false but keeps gestureImageView, so a later crop entry reuses the same
     * slot.
     */
    public void exitCropOrientationMode()
    {
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(false);
        invalidate();
    }
    /**
     * Selects the slot view by name, with focus border drawing but without change-layout mode; an
     * unknown name leaves gestureImageView null and skips the cache and redraw.
     */
    public void enterReplacePhotoMode(String slotName)
    {
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(true);
        gestureImageView = (ImageTouchView) getImageViewByPhotoSlotName(slotName);
        if(gestureImageView != null)
        {
            savePhotoSlotReal2Cache();
            invalidate();
        }
    }
    // set cover color
    public void setCoverColor(int color) {
        // Returns without changes until at least one background view exists and the page is set.
        if (backgroundViews == null || backgroundViews.size() <= 0) {
            AppLogger.error(TAG, "setCoverColor--->graphicSlotViews==null!");
            return;
        }
        if(getWDPage() == null)
        {
            AppLogger.error(TAG,"setCoverColor: page is null");
            return;
        }
        // Each background view is handled by its element kind: raster elements are tinted,
        // elements marked show-original lose any filter, and all others are multiplied with the
        // cover colour.
        for (Map.Entry<String, ImageView> entry : backgroundViews.entrySet()) {
            RasterElement rasterEle = getGraphicSlotBySlotName(entry.getKey());
            if(rasterEle == null || entry.getValue() == null) continue;
            // FIT_XY is set for every element before the branch, including those that are later
            // skipped by continue.
            entry.getValue().setScaleType(ImageView.ScaleType.FIT_XY); // use drawble tint
            if(rasterEle.isRasterElement()) // 使用backgroundColor
            {
                int _color = color; // 默认使用cover color
                // In colour-detection mode, the page's raster colour for no-caption templates
                // replaces the cover colour, and elements are left untouched while that colour is
                // empty.
                if (getWDPage().shouldDetectColorForRaster())
                {
                    if (TextUtils.isEmpty(getWDPage().getRasterColorForNoCaptionTemplate())) continue;
                    _color = DeviceUtils.colorWithHexString(getWDPage().getRasterColorForNoCaptionTemplate());
                }
                else
                {
                        // Otherwise a per-element colour, if the page has one, overrides the cover
                        // colour; an empty result keeps the cover colour.
                        String bgColorHex = getWDPage().getRasterElementColorByRasterKeyConsiderCaptionColor(rasterEle.text);
                        if(!TextUtils.isEmpty(bgColorHex)) // 没有强制使用color的
                        {
                            _color = DeviceUtils.colorWithHexString(bgColorHex);
                        }
                }
                // Tinting wraps the existing drawable with DrawableCompat and sets it back on the
                // view, so the tint stays with the drawable shown by the view.
                Drawable wrappedDrawable = entry.getValue().getDrawable();
                if (wrappedDrawable != null) {
                    Drawable drawableCompat = DrawableCompat.wrap(wrappedDrawable);
                    DrawableCompat.setTint(drawableCompat, _color);
                    drawableCompat.invalidateSelf();
                    entry.getValue().setImageDrawable(drawableCompat);
                }
            }
            else if(rasterEle.isShowOriginal()) // 不能调整颜色
            {
                // Removes any multiply filter left by an earlier call, so the original pixels
                // show.
                entry.getValue().clearColorFilter();
            }
            else
            {
                // Unwraps a drawable that an earlier tint pass may have wrapped, so that only the
                // multiply filter below colours it.
                Drawable wrappedDrawable = entry.getValue().getDrawable();
                if (wrappedDrawable != null) {
                    Drawable drawableCompat = DrawableCompat.unwrap(wrappedDrawable);
                    drawableCompat.invalidateSelf();
                    entry.getValue().setImageDrawable(drawableCompat);
                }
                entry.getValue().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Loads the page pattern PNG, cuts out the element's normalized rectangle, scales it to page
     * pixels, multiplies maskBmp over it and shows the result in pImg; every path except a stale
     * or zero-size result reports completion through onPhotoLoadComplete, keyed by the element's
     * text.
     */
    private void loadPngBackground(final WDPage mPage, final String pngFileUrl, final Bitmap maskBmp, final RasterElement pEle, final ImageView pImg)
    {
        loadImageScaled(pngFileUrl, pImg, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failure still counts as complete, so page-level load tracking is not left
                // waiting on this slot.
                onPhotoLoadComplete(pEle.text);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if(loadedImage == null) {
                    onPhotoLoadComplete(pEle.text);
                    return;
                }
                // Drops a result whose URL no longer matches the page's current pattern file, so
                // that a slow earlier load cannot overwrite a newer background.
                if(!TextUtils.equals(pngFileUrl, mPage.getPatternFile()))
                {
                    AppLogger.error(TAG,"onLoadingComplete: pageview png loaded too late");
                    return;
                }
                // u/v 值不能越界。
                float tmpU = pEle.left < 0 ? 0 : pEle.left;
                float tmpV = pEle.top < 0 ? 0 : pEle.top;
                // Negative origins are clamped to 0, and the size is cut so that the crop ends at
                // 1; for example left 0.7 and width 0.5 gives tmpW 0.3.
                float tmpW = ((tmpU + pEle.width) > 1) ? (1 - tmpU) : pEle.width;
                float tmpH = ((tmpV + pEle.height) > 1) ? (1 - tmpV) : pEle.height;

                // With a 1000-pixel-wide pattern, tmpU 0.7 and tmpW 0.3 give x1 700 and width 300.
                int x1 = DeviceUtils.mathRound2Int(loadedImage.getWidth() * tmpU);
                int y1 = DeviceUtils.mathRound2Int(loadedImage.getHeight() * tmpV);
                int width = DeviceUtils.mathRound2Int(loadedImage.getWidth() * tmpW);
                int height = DeviceUtils.mathRound2Int(loadedImage.getHeight() * tmpH);
                // Stops before createBitmap when rounding leaves an empty or out-of-range crop,
                // since createBitmap cannot build one.
                if(x1 < 0 || y1 < 0 || width <= 0 || height <= 0) return;
                Bitmap cbmp = Bitmap.createBitmap(loadedImage, x1, y1, width, height);
                // The output bitmap has the element's size on the page, for example 0.3 × 800 =
                // 240 pixels, not the pattern's pixel size.
                width = DeviceUtils.mathRound2Int(pageWidth * tmpW);
                height = DeviceUtils.mathRound2Int(pageHeight * tmpH);
                if(width <= 0 || height <= 0) return;
                Bitmap tempBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(tempBmp);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                PorterDuffXfermode xFermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
                canvas.drawColor(Color.TRANSPARENT); // 要在使用paint之前
                int saveFlags = Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG;
                // The crop and the mask are drawn into an offscreen layer; restoring the layer
                // composites the multiplied result onto tempBmp.
                int saveCount = canvas.saveLayer(new RectF(0.0f, 0.0f, width, height), paint, saveFlags);
                canvas.drawBitmap(cbmp, null, new RectF(0.0f, 0.0f, width, height), paint);
                paint.setXfermode(xFermode);
                // In MULTIPLY mode, the mask darkens the pattern and lets it through only where
                // the mask has colour and alpha.
                canvas.drawBitmap(maskBmp, null, new RectF(0.0f, 0.0f, width, height), paint);
                paint.setXfermode(null); // param could be Null.
                canvas.restoreToCount(saveCount);
                pImg.setImageBitmap(tempBmp);
                // Because the crop began at 0 for a negative origin, the matrix pushes the image
                // right or down by the clipped amount; left -0.1 on an 800-pixel page translates
                // by 80 pixels.
                if (pEle.left < 0 || pEle.top < 0) { // offset the image by the negative part
                    pImg.setScaleType(ImageView.ScaleType.MATRIX);
                    Matrix matrix = pImg.getImageMatrix();
                    matrix.reset();
                    if (pEle.left < 0) {
                        matrix.postTranslate(-pageWidth * pEle.left, 0); // translation is 负的方向
                    }
                    if (pEle.top < 0) {
                        matrix.postTranslate(0, -pageHeight * pEle.top); // translation is 负的方向
                    }
                    pImg.setImageMatrix(matrix);
                } else {
                    pImg.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                // Clears any cover-colour multiply filter that setCoverColor may have set on this
                // view earlier.
                pImg.clearColorFilter();
                onPhotoLoadComplete(pEle.text);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                AppLogger.debug(TAG, "  setPngBgDrawable   onLoadingCancelled: ");
            }
        }, pEle.useHighResImage());
    }
    /* === Caption operations begin     ===*/
    /**
     * Get captionSlot by slotName.
     *
     * @param slotName Slot name.
     * @return captionSlot.
     */
    public CaptionSlot getCaptionSlotBySlotName(String slotName)
    {
        // Empty or null names return null after logging.
        if (TextUtils.isEmpty(slotName))
        {
            AppLogger.error(TAG, "getCaptionSlotBySlotName--->slotName = null!");
            return null;
        }
        // Searches the caption slots of the template for the page's current layout and returns the
        // first slot with an equal name; it returns null when the template, the slot list or a
        // match is missing.
        LayoutTemplate lt = page.getLayoutTemplate();
        if (lt != null)
        {
            ArrayList<CaptionSlot> arrSlots = lt.getLayoutTemplateCaptionSlots(page.getLayout());
            if (arrSlots != null)
            {
                for (CaptionSlot slot : arrSlots)
                {
                    if (slot.slotName.equals(slotName))
                    {
                        return slot;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Load image.(Original image)
     */
    public interface ImageLoadListener {
        /**
         * Start loading.
         */
        void onImageLoadingStarted(WDPageView pageView, PhotoSlot photoSlot);

        /**
         * Loading failed.
         */
        void onImageLoadingFailed(WDPageView pageView, PhotoSlot photoSlot);

        /**
         * Loading complete.
         *
         * @param pageView    The pageView.
         * @param photoSlot   Image slot.
         * @param loadedImage Get the loaded image.
         */
        void onImageLoadingComplete(final Bitmap loadedImage, WDPageView pageView, PhotoSlot photoSlot);

        /**
         * Loading complete.
         *
         * @param pageView The pageView.
         */
        void onPageLoadingComplete(WDPageView pageView);
    }

    /* === Caption operations end ===*/
    protected CaptionTextLayout.FitResult refreshCaptionContentAndFontSize(CaptionSlot slot, TextView editText) {
        // Sizes caption text to fit its slot: it copies the slot box, text and screen bounds into
        // the shared captionEditor and returns what run() produces, or null for a null slot or
        // TextView.
        if (slot == null || editText == null) {
            AppLogger.error(TAG, "refreshCaptionFontSize--->slot==null || editText==null!");
            return null;
        }
        if(captionEditor == null) {
            captionEditor = new CaptionTextLayout();
        }
        // The page bounds are the full display size from the window manager; windowManager must be
        // set before this is called.
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        captionEditor.slotKey = slot.slotName;
        captionEditor.pageView = this;
        captionEditor.page = getWDPage();
        // A null text becomes an empty string, so the layout always receives a non-null string.
        captionEditor.textContent = editText.getText()==null ? "" : editText.getText().toString();
        // Only the front cover keeps a fixed font size; every other page type lets the layout
        // resize the text.
        captionEditor.fixedFontSize = (page.getPageType() == WDPage.PageType.CoverFront);
        // The slot box is in page pixels; a slot 0.4 × 0.1 on an 800 × 600 page gives a 320 × 60
        // box.
        captionEditor.textBox = new RectF(0, 0, (slot.width * pageWidth), (slot.height * pageHeight));
        captionEditor.pageBounds = new RectF(0, 0, screenWidth, screenHeight);
        captionEditor.needsRelayout = false;
        // The result depends on every field set above, so all of them are assigned on each call.
        return captionEditor.run();
    }

    /**
     * 计算social caption的fontSize已经缩放比例
     */
    protected CaptionTextLayout.SocialFontParams refreshSocialCaptionContentAndFontSize(CaptionSlot slot, TextView editText)
    {
        // Same input preparation as refreshCaptionContentAndFontSize, but the bounds come from the
        // screen baseline size and the result is the social font parameters.
        if (slot == null || editText == null) {
            AppLogger.error(TAG, "refreshSocialCaptionContentAndFontSize--->slot==null || editText==null!");
            return null;
        }
        if(captionEditor == null)
        {
            captionEditor = new CaptionTextLayout();
        }
        // Baseline bounds replace the display size, so social captions are sized against that
        // fixed reference rather than the current screen.
        SizeF screenBaseLineSize = CaptionTextLayout.getScreenBaseLineSize(getContext());

        captionEditor.slotKey = slot.slotName;
        captionEditor.pageView = this;
        captionEditor.page = getWDPage();
        captionEditor.textContent = editText.getText()==null ? "" : editText.getText().toString();
        captionEditor.fixedFontSize = (page.getPageType() == WDPage.PageType.CoverFront);
        captionEditor.textBox = new RectF(0, 0, (slot.width * pageWidth), (slot.height * pageHeight));
        captionEditor.pageBounds = new RectF(0,0,screenBaseLineSize.getWidth(),screenBaseLineSize.getHeight());
        captionEditor.needsRelayout = false;
        // The flag is true only for Comments captions, selecting the comment variant of the social
        // font parameters.
        return captionEditor.getSocialFontParam(slot.captionType == CaptionSlot.CaptionType.Comments);
    }

}
