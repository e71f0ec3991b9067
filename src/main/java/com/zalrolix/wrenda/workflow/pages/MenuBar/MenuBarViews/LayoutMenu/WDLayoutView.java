/*
 * Shows one horizontally scrolling, two-row grid of layout template thumbnails for a fixed photo
 * count and the current page's type and layout mode. LayoutThumbnailAdapter asks
 * LayoutTemplateManager for the matching templates and binds each cell with its template as tag.
 * It loads the thumbnail through Universal Image Loader and stamps the template UID onto a copy of
 * the image. A tapped cell goes to the LayoutTemplateListener, which in WDLayoutMenuTabView pushes
 * the chosen UID back into refreshThumbnailImageStatus. Thumbnails that load later compare against
 * the same UID via getSelectedTemplateUID, and template manager changes and slider moves reload
 * the adapter's list.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridView.TwoWayAdapterView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridView.TwoWayGridView;

import java.util.ArrayList;
import java.util.List;

/**
 Based Layout View class, contain GridView for layout templates thumbnail show.
 */
public class WDLayoutView extends FrameLayout implements LayoutTemplateManager.TemplateObserver, WDSliderControl.SliderUpdateListener{

    /**
     * Not used for the grid here; WDLayoutMenuTabView copies it as its content height.
     */
    public static int thumbnailWidthDip    = 140;
    public static int thumbnailHeightDip   = 60;
    /**
     * Cell width in dip. thumbnailHeightDip is both the cell height and the grid row height.
     */
    public static int thumbnailSizeDip     = 60;
    public static int horizontalSpacingDip = 10;

    protected DisplayMetrics displayMetrics;
    protected Context context;
    private TwoWayGridView gridView;
    private LayoutThumbnailAdapter thumbnailAdapter;

    protected LayoutTemplateListener layoutListener;

    /**
     * pageType and pageMode are read by the adapter when it builds its list, so InitUI sets them
     * before the adapter is created.
     */
    protected WDPage.LayoutMode     pageMode        = WDPage.LayoutMode.ModeEnlargeCP;
    protected int                   photoCount      = 1;
    protected WDPage.PageType       pageType        = WDPage.PageType.Page;
    protected boolean               enabled         = true;
    protected WDLayoutMenuTabView   parentTabView   = null;
    /**
     * Every thumbnail view that getView has bound, each added once. Recycled cells stay in the
     * list and carry their latest template as tag.
     */
    protected List<WDLayoutBorderImageView>  thumbnailViews = new ArrayList<>();

    public WDLayoutView(Context context, WDPage.LayoutMode mode, int photoCount) {
        super(context);

        // photoCount must be set before InitUI, which builds the adapter that reads it.
        this.context = context;
        this.photoCount = photoCount;

        this.InitUI(context, mode);

        // Registered after the UI is built, so LayoutTemplateUpdated finds the adapter in place.
        LayoutTemplateManager.getInstance().addObserver(this);
    }

    public void setParentTabView(WDLayoutMenuTabView parent) {
        this.parentTabView  = parent;
    }

    public WDLayoutMenuTabView  getParentTabView() {
        return this.parentTabView;
    }

    protected void InitUI(Context context, WDPage.LayoutMode mode) {
        // Needs a current page. The type is read here, before the inflate, for the adapter's first
        // template query.
        this.pageType   = PhotoBookManager.getInstance().getCurrentPhotoBook().getCurrentPage().getPageType();
        this.pageMode   = mode;
        // Inflated with attachToRoot true, so the returned view is this FrameLayout and the grid
        // is found inside it.
        final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.wd_select_layouttemplate_submenu, this, true);

        gridView = (TwoWayGridView) view.findViewById(R.id.onelineGrid);

        RefreshUI(context);
    }

    protected void RefreshUI(Context context) {
        // The context is cast to Activity to read the display metrics, so these views must be
        // created from an Activity context.
        this.displayMetrics = new DisplayMetrics();

        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        reInitGirdView(context);
    }

    protected void reInitGirdView(Context context) {

        if (gridView != null) {
            // The constructor does not use the second argument; it loads its first template list
            // from this view's photoCount, pageType and pageMode.
            thumbnailAdapter = new LayoutThumbnailAdapter(context, -1);

            // Replaces the adapter's dip defaults with pixel sizes: width from thumbnailSizeDip
            // and height from thumbnailHeightDip.
            setThumbnailSize(
                    DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDLayoutView.thumbnailSizeDip),
                    DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDLayoutView.thumbnailHeightDip));

            gridView.setNumRows(2);
            gridView.setRowHeight(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDLayoutView.thumbnailHeightDip));
            gridView.setAdapter(thumbnailAdapter);
            gridView.setScrollDirectionLandscape(1);
            gridView.setScrollDirectionPortrait(1);
            // The column count starts at the number of templates found; refreshLayoutTemplate sets
            // it again along with the column width.
            gridView.setNumColumns(thumbnailAdapter.getCount());
            gridView.setHorizontalSpacing(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDLayoutView.horizontalSpacingDip));

            // Until this call the adapter's own pageMode is unset, and getView passes that mode to
            // getLayoutTemplateThumbnail.
            thumbnailAdapter.refreshLayoutTemplate(photoCount, pageMode);

            gridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                    WDLayoutBorderImageView imageView = (WDLayoutBorderImageView)view.findViewById(R.id.photoThumb);
                    // The cell's tag is the LayoutTemplate bound in getView.
                    LayoutTemplate template = (LayoutTemplate)view.getTag();
                    if (template!=null) {
                        // The listener runs first. In WDLayoutMenuTabView it reselects every
                        // thumbnail by UID, and the clicked one is then forced on below.
                        if (layoutListener!=null)
                            layoutListener.LayoutTempalteUpdated(template);
                    }

                    if (imageView!=null) {
                        // Selection is enabled before it is set, since setSelection does nothing
                        // while canSelect is false.
                        imageView.setCanSelected(true);
                        imageView.setSelection(true);
                    }
                }
            });
        }

    }

    public void setListener(LayoutTemplateListener lst) {
        this.layoutListener = lst;
    }

    public void setThumbnailSize(int width, int height) {
        if (this.thumbnailAdapter!=null)
            this.thumbnailAdapter.setThumbnailViewSize(width, height);
    }
    /**
     * Returns an empty string when no parent tab is set, which matches only a template whose UID
     * is empty.
     */
    public String   getSelectedTemplateUID() {
        WDLayoutMenuTabView tabView = this.getParentTabView();
        if (tabView==null)
            return "";

        return tabView.getCurrentTemplateUID();
    }

    public void refreshThumbnailImageStatus(String curUID) {
        int pageno          = this.thumbnailViews.size();
        for (int i=0; i<pageno; i++) {
            WDLayoutBorderImageView imageView = this.thumbnailViews.get(i);

            // Matching is case-insensitive, so "AB1" selects a template whose UID is "ab1". curUID
            // must not be null, since compareToIgnoreCase would throw.
            boolean selected     = (((LayoutTemplate)imageView.getTag()).getTemplateUID().compareToIgnoreCase(curUID) == 0);
            imageView.setSelection(selected);
            // Selection and focus follow the same match, so a matching thumbnail gets the
            // highlight color and the red frame.
            imageView.setFocusEffect(selected);
        }
    }

    /** Thumbnail Adapter
     * contain template data,size info
     */
    private class LayoutThumbnailAdapter extends ArrayAdapter<Bitmap> {

        /**
         * Sizes start as raw dip values and hold pixels once setThumbnailViewSize is called from
         * reInitGirdView.
         */
        protected int                   thumbnailWidth	= WDLayoutView.thumbnailSizeDip;
        protected int                   thumbnailHeight	= WDLayoutView.thumbnailHeightDip;
        /**
         * Grid order: position n in getView and getCount refers to this list, which ReFreshAdapter
         * and refreshLayoutTemplate replace whole.
         */
        protected ArrayList<LayoutTemplate> templates   = new ArrayList<LayoutTemplate>();
        /**
         * Set by refreshLayoutTemplate and kept apart from the outer view's pageMode.
         */
        protected WDPage.LayoutMode     pageMode;

        public LayoutThumbnailAdapter(Context context, int textViewResourceId) {
            // Cells are inflated in getView, not from the resource passed here.
            super(context, R.layout.layout_photo_cell, -1);

            ReFreshAdapter();
        }

        public void ReFreshAdapter(){
            // Cover pages ask for typed templates with 1 for the front cover and 2 for any other
            // non-Page type, while ordinary pages use the normal list. Both use the outer view's
            // photoCount and pageMode.
            if (WDLayoutView.this.pageType != WDPage.PageType.Page) {
                this.templates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(
                        (WDLayoutView.this.pageType==WDPage.PageType.CoverFront)?(1):(2), WDLayoutView.this.photoCount, WDLayoutView.this.pageMode);
            } else {
                this.templates = LayoutTemplateManager.getInstance().getNormalLayoutTemplatesBy(WDLayoutView.this.photoCount, WDLayoutView.this.pageMode, 0);
            }

        }
        @Override
        public int getCount() {
            return this.templates.size();
        }

        @SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView keeps its old tag, image and state, so each is reset below.
            View view = convertView;
            if (view == null) {
                view = ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_template_layout_item, null);
            }

            ImageView thumbnailView = ((ImageView) view.findViewById(R.id.photoThumb));
            // The size is applied on every bind so that a changed thumbnail size also reaches
            // recycled cells.
            RelativeLayout.LayoutParams cellFrameParams = new RelativeLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
            thumbnailView.setLayoutParams(cellFrameParams);
            view.setBackgroundColor(getResources().getColor(R.color.clrDrawBackground));

            // The cell's tag serves onItemClick; the image's tag serves the loading listener and
            // refreshThumbnailImageStatus.
            view.setTag(this.templates.get(position));
            thumbnailView.setTag(this.templates.get(position));
            WDLayoutBorderImageView photoView = (WDLayoutBorderImageView)thumbnailView;
            // reset clears any selection left from the cell's previous template; the loading
            // listener sets it again for this one.
            photoView.reset();
            photoView.setCanSelected(true);

            List<WDLayoutBorderImageView> imageViews = thumbnailViews;
            // The contains check keeps each recycled view in the list only once.
            if (imageViews.contains(photoView) == false) {
                imageViews.add(photoView);
            }

            SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
                // Clears the image when a load starts, so the previous template's picture does not
                // stay while the new one decodes.
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ((ImageView) view).setImageBitmap(null);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    PhotobookLogger.log(imageUri + "loadfailed for: " + failReason.toString());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap arg2) {
                    // The tag is read at completion time, so selection follows the template the
                    // view shows now.
                    LayoutTemplate template = (LayoutTemplate)view.getTag();
                    if(template==null||imageUri==null||arg2==null) {
                        return;
                    }
                    WDLayoutBorderImageView imageThumb = (WDLayoutBorderImageView)view;
                    // A white background is set only once a bitmap has arrived; until then the
                    // cell shows clrDrawBackground.
                    imageThumb.setBackgroundColor(getResources().getColor(R.color.clrWhite));

                    imageThumb.setCanSelected(true);
                    // Uses the parent tab's current UID, so a thumbnail that loads after a
                    // selection still shows it.
                    String curUID = getSelectedTemplateUID();
                    boolean isSelected =   (template.getTemplateUID().compareToIgnoreCase(curUID)==0)?(true):(false);
                    if (isSelected!=false)
                        imageThumb.setSelection(true);
                    else
                        imageThumb.setSelection(false);

                    if (arg2!=null) {
                        // A mutable copy is needed because Canvas can draw only into a mutable
                        // bitmap, and drawing into the copy leaves the loader's cached bitmap
                        // unchanged. getConfig keeps the loaded bitmap's format.
                        Bitmap stamped = arg2.copy(arg2.getConfig(), true);
                        Canvas canvas = new Canvas(stamped);
                        Paint paint = new Paint();
                        paint.setColor(Color.BLUE);
                        paint.setTextSize(20);

                        // The UID is drawn in blue at a 20 px text size, starting at the left edge
                        // with its baseline 30 px from the top.
                        canvas.drawText(template.getTemplateUID(), 0, 30, paint);
                        // The stamped copy replaces the bitmap the loader displayed.
                        imageThumb.setImageBitmap(stamped);
                    }
                }
            };

            // Any pending load for this recycled view is cancelled and its image cleared before
            // the new path is looked up.
            ImageLoader.getInstance().cancelDisplayTask(thumbnailView);
            thumbnailView.clearAnimation();
            thumbnailView.setImageDrawable(null);
            String templatePath = this.templates.get(position).getLayoutTemplateThumbnail(this.pageMode);
            // With a null or empty path no load starts and the cell stays empty.
            if(templatePath!=null&&!templatePath.isEmpty()) {
                DisplayImageOptions options = this.createDiaplayImageOptions();
                this.loadImageByPath(options, "file://" + templatePath, thumbnailView, imageLoadingListener);
            }

            //add the touch effect to the thumbnail view
            thumbnailView.setOnTouchListener(new OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action  = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            WDLayoutBorderImageView photoView   = (WDLayoutBorderImageView) v;
                        }
                        break;
                        // Release and cancel clear the focus effect; ACTION_DOWN changes nothing.
                        case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                                //remove focus effect.
                                ((WDLayoutBorderImageView) v).setFocusEffect(false);
                            break;
                        default:
                        break;
                    }

                    // Returning false leaves the event unconsumed, so the grid still sees it and
                    // can report the click.
                    return false;
                }
            });

            return view;
        }

        /**
         * Only later binds and refreshLayoutTemplate use the new size; cells already shown keep
         * theirs.
         */
        public void setThumbnailViewSize(int width, int height) {
            thumbnailWidth      = width;
            thumbnailHeight     = height;
        }

        public void refreshLayoutTemplate(int count, WDPage.LayoutMode mode) {

            // Needs a current page. Its type is written to the outer pageType, which
            // ReFreshAdapter reads later.
            WDPage page = PhotoBookManager.getInstance().getCurrentPhotoBook().getCurrentPage();
            //modify pageType first.
            WDLayoutView.this.pageType   = page.getPageType();
            ArrayList<LayoutTemplate> templateList = null;
            // Same cover and page choice as ReFreshAdapter, but using the count and mode passed
            // in.
            if (WDLayoutView.this.pageType != WDPage.PageType.Page) {
                templateList =  LayoutTemplateManager.getInstance().getTypedTemplatesBy(
                        (WDLayoutView.this.pageType==WDPage.PageType.CoverFront)?(1):(2), count, mode);
            } else {
                templateList =  LayoutTemplateManager.getInstance().getNormalLayoutTemplatesBy(
                        count, mode, 0);
            }

            if (templateList.size()<0) {
                return;
            }

            // Only the adapter's list and pageMode change. The outer photoCount and pageMode keep
            // their values, and ReFreshAdapter goes back to them.
            this.templates  = templateList;
            this.pageMode   = mode;
            this.notifyDataSetChanged();

            if (gridView!=null) {
                // Column width and count follow the new list, with each template taking one
                // column.
                gridView.setColumnWidth(this.thumbnailWidth);
                gridView.setNumColumns(this.templates.size());
                gridView.invalidate();
            }
        }

        protected void loadImageByPath(DisplayImageOptions options, String templatePath, ImageView thumbnail, ImageLoadingListener imageLoadingListener) {
            try {
                ImageLoader.getInstance().cancelDisplayTask(thumbnail);
                thumbnail.clearAnimation();
                thumbnail.setImageDrawable(null);

                ImageViewAware imageAware = new ImageViewAware(thumbnail);
                // The library works out the target size from the view, bounded by the thumbnail
                // size, and it must equal the size passed to displayImage below for the cache key
                // to match.
                ImageSize targetImageSize = ImageSizeUtils.defineTargetSizeForView(imageAware, new ImageSize(this.thumbnailWidth, this.thumbnailHeight));
                String memoryCacheKey = MemoryCacheUtils.generateKey(templatePath, targetImageSize);
                // The key combines URI and size, so a bitmap decoded earlier for the same template
                // at this size is reused.
                List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
                // On a cache hit the loader is bypassed. onLoadingStarted is not called, and the
                // listener runs after the bitmap is set.
                if (bitmaps.size()>0) {
                    Bitmap bm = bitmaps.get(0);
                    if (bm!=null) {
                        thumbnail.setImageBitmap(bm);
                        if (imageLoadingListener!=null)
                            imageLoadingListener.onLoadingComplete(templatePath, thumbnail, bm);

                        return;
                    }
                }
                // On a miss the loader decodes at targetImageSize and calls the listener itself;
                // the last argument is the progress listener.
                ImageLoader.getInstance().displayImage(templatePath, imageAware, options, targetImageSize, imageLoadingListener, null);
            } catch(Exception ex) {
                // Any exception is logged and the cell is left empty.
                PhotobookLogger.error(ex.toString());
            }
        }

        protected DisplayImageOptions createDiaplayImageOptions() {
            DisplayImageOptions.Builder cb  = new DisplayImageOptions.Builder();

            // Empty URIs and failures show placeholder drawables. RGB_565 uses 2 bytes per pixel
            // instead of 4 for ARGB_8888, so a 120 by 120 thumbnail takes 28,800 bytes instead of
            // 57,600 but has no alpha. EXACTLY_STRETCHED scales the decoded image to the target
            // size, enlarging small images too, and the fade-in lasts 100 ms.
            cb.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(100));

            return cb.build();
        }

    };

//=====================SliderUpdateListener
    @Override
    public boolean WDSliderControlUpdated(int oldSlot, String slotName) {

        // The slot name must be a decimal number: "3" reloads the templates for three photos in
        // the current mode, and anything else throws NumberFormatException.
        int count   = Integer.valueOf(slotName);
        this.thumbnailAdapter.refreshLayoutTemplate(count, this.pageMode);

        return false;
    }

//=======TemplateObserver
    @Override
    public void LayoutTemplateUpdated() {

        // Reloads from the outer photoCount, pageType and pageMode; the grid's column count and
        // width are left as they were.
        this.thumbnailAdapter.ReFreshAdapter();
        this.thumbnailAdapter.notifyDataSetChanged();
    }
}
