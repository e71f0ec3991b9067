/*
 * Lets the user adjust one photo in one slot of a photo book page, then either write the page back
 * to the current book or restore the page as it was. The page comes from the current book by
 * index, and a copy is kept for undo. The photo is shown in an ImageTouchView that is fitted to
 * the screen, with a border, a grid and optional template mask overlays laid over it.
 * refreshLayout runs after the first global layout and after every configuration change: it
 * computes sizes, places the container, then either loads the bitmap and builds a WDPageEditHelper
 * or rebuilds the existing helper at the new sizes. Menu actions and gestures set the dirty flag,
 * which decides whether leaving saves directly or asks first. Replacing the photo goes through a
 * separate activity, can switch the page between normal and social templates, and then re-runs the
 * whole layout.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterElement;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.wrenda.workflow.pages.changelayout.PageViewProvider;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookPageHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageMenuStack.MenuEntry;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.OverlayGridView;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDEditEasierActivity extends FBYActivity implements WDEditPhotoMenuView.PhotoActionListener, ImageTouchView.ImageChangeListener,
        ImageTouchView.ImageTappedListener {
    /**
     * Margin kept between the fitted content frame and each edge of the view, in pixels;
     * computeLayoutSizes subtracts it twice per axis. It is computed once, when the class loads,
     * from the last app instance.
     */
    private static final float edgeMarginPx = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 25);
    /**
     * Inset in pixels that shrinks the grid and mask overlays inside the border frame, half on
     * each side; it is also subtracted twice in contentOffsetY.
     */
    private static final float frameInsetPx = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4);
    protected DisplayMetrics displayMetrics;
    protected ActionBar actionBar;
    private FrameLayout contentContainer;
    private EasierEditBorderView borderView;
    private FrameLayout pageViewContainer;
    private OverlayGridView gridOverlay;
    private ImageTouchView imageTouchView;
    /**
     * Overlay views for mask templates, keyed by each mask element's text; stays null when the
     * template is not a mask.
     */
    private Map<String, ImageView> slotOverlayViews;
    /**
     * Photo being edited: parcelled in from the caller, then replaced by the new WDPhoto after a
     * successful replace.
     */
    private WDPhoto pagePhoto;

    /**
     * Screen size in pixels, re-read on every refresh; viewWidth/viewHeight is the area under the
     * toolbar and above the menu line, and contentWidth/contentHeight is the frame fitted inside
     * it with the slot's aspect ratio.
     */
    private float screenWidth;
    private float screenHeight;
    private float viewWidth;
    private float viewHeight;
    private float contentWidth;
    private float contentHeight;
    private float contentOffsetY;
    private int toolbarHeight;
    private int statusBarHeight;
    /**
     * Bleed rect in the caller's page-view pixels, regenerated after a template switch;
     * scaledBleeding is the same rect scaled to the content frame by scaleBleeding.
     */
    private RectF bleeding;
    private RectF scaledBleeding;
    /**
     * Size of the slot's image view in the caller's page view; only its ratio and its width (for
     * scaling bleed) are used. The page view size is kept so the slot size can be recomputed from
     * a new template's fractional slot size.
     */
    private int imageViewWidth;
    private int imageViewHeight;
    private int pageViewWidth;
    private int pageViewHeight;

    private WDEditPhotoMenuView editMenuView;

    /**
     * Set by any edit or replace; decides between saving straight away and showing the
     * unsaved-changes dialog.
     */
    private boolean dirty = false;

    /**
     * page is the book's live page and is edited in place; originalPage is a copy taken in
     * onCreate that confirmExit puts back when the user chooses not to save.
     */
    private WDPage page = null;
    private WDPage originalPage = null; // used as back up in case user cancel
                                        // the last modification
    private PhotoBookPageHelper photoBookStore = null;
    /**
     * Stays -1 when the intent has no index; onCreate then finishes, and saveAndFinish refuses to
     * save.
     */
    private int pageIndex = -1;
    private boolean landscape;

    /**
     * Both flags are sent back to the caller in the result intent from saveAndFinish.
     */
    private boolean hasReplacedPhoto = false;
    private boolean hasChangedTemplate = false;

    /**
     * Slot this editor works on, taken from the intent; it is used to look up the PhotoSlot for
     * the resolution check and is echoed back in the result.
     */
    private String slotName;
    private ImageView lowResWarnIcon;

    private static final String LOG_TAG = "WDEditEasierActivity";

    /**
     * Used for photos whose preview URI is not a local file: cached on disk and in memory, decoded
     * at exactly the target size.
     */
    private final DisplayImageOptions highQualityOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    /**
     * Used for template mask thumbnails: memory cache only, with NONE_SAFE scaling.
     */
    private final DisplayImageOptions previewOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(false)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    // scale in memory, not store, not in disk
    private final DisplayImageOptions sampledOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(false)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();

    /**
     * The orientation change is handled in place: the activity is not recreated, and the full
     * refresh recomputes every size and rebuilds the helper for the new screen shape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLogger.debug(LOG_TAG, "onConfigurationChanged--->Landscape!");
            landscape = true;
        } else {
            AppLogger.debug(LOG_TAG, "onConfigurationChanged--->portrait!");
            landscape = false;
        }
        refreshLayout();

    }

    /**
     * Extras are read first, then views are found; refreshLayout waits for the first global layout
     * so that the toolbar and display sizes are real. Mask overlays are added before that first
     * layout so layoutBorderAndGrid can position them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set layout
        setContentView(R.layout.wd_activity_editeasier);

        actionBar = getSupportActionBar();

        photoBookStore = PhotoBookPageHelper.instance();

        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // Initial orientation comes from the display metrics; later changes come from
        // onConfigurationChanged.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            landscape = true;
        } else {
            landscape = false;
        }

        setHomeAsUp(R.drawable.ic_action_tick, true);
        setTitle(R.string.TITLE_ADJUSTPHOTO);

        // read coming parameters
        Intent intent = getIntent();
        try {
            pageIndex = intent.getIntExtra("page_index", -1);
            if (pageIndex != -1) {
                page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(pageIndex);
                // Snapshot taken before any edit; it is what the "don't save" button restores.
                originalPage = page.copy();
            } else {
                finish();
                return;
            }

            // Missing extras default to 0; the ratio imageViewWidth / imageViewHeight sets the
            // shape of the content frame.
            imageViewWidth = intent.getIntExtra("imageview_width", 0);
            imageViewHeight = intent.getIntExtra("imageview_height", 0);
            pageViewWidth = intent.getIntExtra("pageview_width", 0);
            pageViewHeight = intent.getIntExtra("pageview_height", 0);
            pagePhoto = intent.getParcelableExtra("photo");
            bleeding = intent.getParcelableExtra("bleeding");
            slotName = intent.getStringExtra("slot_name");

            pagePhoto.setParent(page);
            page.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());

        } catch (Exception e) {
            AppLogger.error(LOG_TAG, "There is a exception happened on getting page parameters.");
            e.printStackTrace();
        }

        // find views
        contentContainer = (FrameLayout) findViewById(R.id.content_container);
        borderView = (EasierEditBorderView) findViewById(R.id.border);
        pageViewContainer = (FrameLayout) findViewById(R.id.pageview_container);
        gridOverlay = (OverlayGridView) findViewById(R.id.overlay);
        final FrameLayout rootLayout = (FrameLayout) findViewById(R.id.root_layout);

        // One-shot listener: it removes itself on its first callback, so this path triggers
        // refreshLayout only once. removeOnGlobalLayoutListener exists from API 16, so older
        // devices use the deprecated name.
        ViewTreeObserver.OnGlobalLayoutListener layoutObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                refreshLayout();
            }
        };

        addTemplateMaskViews();
        // Seeds latestAlbum/latestSource, which are forwarded to the replace screen.
        loadLatestAlbum();

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutObserver);
        showEditMenu(true);
    }

    /**
     * Loads a mask element's image into the given overlay as a square of 1.5 times the shorter
     * screen side; for example, a shorter side of 1080 px gives a 1620×1620 target. Only a
     * completed load sets the bitmap, so a failed or cancelled load leaves the overlay empty, and
     * an element with no source path loads nothing.
     */
    private void loadTemplateThumbnail(final ImageView target, RasterElement mask) {
        if (!TextUtils.isEmpty(mask.sourcePath)) {
            int size = (int) (1.5f * WrendaCommonUtils.getScreenShorterSideSize());
            String path = mask.sourcePath;
            ImageSize targetSize = new ImageSize(size, size);
            ImageLoadingListener listener = new ImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    target.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                }

                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                }

            };
            // The path is prefixed before it is handed to ResourceHelper, together with the
            // memory-only preview options.
            ResourceHelper.getInstance().loadImageEnsureComplete("templatethumbnail:\\" + path, targetSize, previewOptions, target, listener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void release() {

    }

    /**
     * Back always goes through confirmExit, so unsaved edits prompt before they are dropped.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Below Lollipop an explicit tick item is added; on Lollipop and above the home icon, set to a
     * tick in onCreate, plays that role.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MenuItem item = menu.add(Menu.FIRST, R.string.done_legal, 0, R.string.done_legal);
            item.setIcon(R.drawable.ic_action_tick);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Trace: below Lollipop, any item other than the tick goes to onBackPressed, and the tick
     * saves if dirty or else goes back. On Lollipop and above, the first block always falls
     * through; home then saves or goes back in the same way, and any other item goes to
     * confirmExit.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.done_legal || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

        } else {
            onBackPressed();
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.string.done_legal || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && item.getItemId() == android.R.id.home)) {
            // check if dirty, if not discard any changes
            if (dirty) {
                saveAndFinish();
            } else {
                onBackPressed();
            }
        } else {
            confirmExit();
        }
        return super.onOptionsItemSelected(item);
    }

    public void setDirty(boolean _flag) {
        dirty = _flag;
    }

    /**
     * If there are no edits, the activity just finishes. Otherwise a dialog offers to save, which
     * runs saveAndFinish, or to discard, which puts originalPage back into the current book at
     * pageIndex, makes it current, saves the book and finishes.
     */
    private void confirmExit() {
        if (dirty) {

            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle(RegionHelper.getString(R.string.DLG_TITLE_UNSAVED_CHANGES));
            alert.setMessage(RegionHelper.getString(R.string.DLG_TXT_ALERTTOSAVE));

            alert.setButton(DialogInterface.BUTTON_POSITIVE, RegionHelper.getString(R.string.BTN_SAVE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveAndFinish();
                    dialog.cancel();
                }
            });

            alert.setButton(DialogInterface.BUTTON_NEGATIVE, RegionHelper.getString(R.string.BTN_DONOT_SAVE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // undo changes
                    if (originalPage != null && PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
                        originalPage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
                        originalPage.resetPhotoParent();
                        PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(originalPage, pageIndex);
                        PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(originalPage);
                        PhotoBookManager.getInstance().getCurrentPhotoBook().save();
                    }
                    finish();
                    dialog.cancel();
                }
            });
            alert.show();
        } else {
            finish();
        }
    }

    /**
     * If no helper exists yet (the bitmap never finished loading) or there is no page index, this
     * finishes without setResult, so the caller receives RESULT_CANCELED.
     */
    private void saveAndFinish() {

        if (imageTouchView != null) {

            if (imageTouchView.getMaskHelper() == null) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        if (pageIndex == -1) {
            finish();
            return;
        }

        Intent intent = new Intent();

        // The helper's relative meta is the edit state the caller applies, returned with the slot
        // name so the caller knows which slot changed.
        intent.putExtra("photoeditinfo", imageTouchView.getMaskHelper().getRelativeMeta());
        intent.putExtra("slot_name", slotName);

        intent.putExtra("has_replacephoto", hasReplacedPhoto);
        intent.putExtra("has_changed_template", hasChangedTemplate);

        // The album and source are only sent back when a replace happened, so the caller can
        // reopen the same gallery.
        if (hasReplacedPhoto) {
            intent.putExtra("latestAlbum", latestAlbum);
            intent.putExtra("latestSource", latestSource);
        }

        // should save page pontent to book
        page.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
        page.resetPhotoParent();

        PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(page, pageIndex);
        PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(page);
        PhotoBookManager.getInstance().getCurrentPhotoBook().save();

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Order matters: both layout steps read the sizes that computeLayoutSizes has just set.
     */
    private void refreshLayout() {
        computeLayoutSizes();
        applyContainerLayout();
        updateImageTouchView();
    }

    private void computeLayoutSizes() {
        if (this instanceof FBYActivity) {
            toolbarHeight = ((FBYActivity) this).getmToolbarHeight();
        } else {
            toolbarHeight = 0;
        }
        AppLogger.debug(LOG_TAG, "updateLayout--->heightActionBar = " + toolbarHeight);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenWidth = (float) wm.getDefaultDisplay().getWidth();
        screenHeight = (float) wm.getDefaultDisplay().getHeight();

        viewWidth = screenWidth;
        viewHeight = 0;
        contentWidth = contentHeight = contentOffsetY = 0;

        // The status bar height is looked up once and then cached, and the app-wide value is
        // updated on every refresh.
        if (statusBarHeight <= 0) {
            statusBarHeight = DeviceUtils.getStatusHeight(this);
        }
        PurpleRainApp.setHeightStatusBar(statusBarHeight);

        int lineHeightPx = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditPhotoMenuView.lineHeight);
        float imgAspectRatio = (float) imageViewWidth / (float) imageViewHeight;

        if (screenWidth > screenHeight) {
            // landscape
            viewHeight = screenHeight - toolbarHeight - lineHeightPx;

            // A slot wider than the view's ratio is limited by width; otherwise it is limited by
            // height, and the other side follows from the ratio.
            if (imgAspectRatio > viewWidth / viewHeight) {
                contentWidth = screenWidth - edgeMarginPx * 2;
                contentHeight = contentWidth / imgAspectRatio;
            } else {
                contentHeight = viewHeight - edgeMarginPx * 2;
                contentWidth = contentHeight * imgAspectRatio;
            }

            contentOffsetY = (viewHeight - contentHeight) / 2 + toolbarHeight - frameInsetPx * 2;
        } else {
            viewHeight = screenHeight - statusBarHeight - toolbarHeight - lineHeightPx;

            if (imgAspectRatio > viewWidth / viewHeight) {
                contentWidth = screenWidth - edgeMarginPx * 2;
                contentHeight = contentWidth / imgAspectRatio;
            } else {
                contentHeight = viewHeight - edgeMarginPx * 2;
                contentWidth = contentHeight * imgAspectRatio;
            }

            contentOffsetY = (viewHeight - contentHeight) / 2 + toolbarHeight - frameInsetPx * 2;
        }

        // Bleed is rescaled on each refresh because contentWidth changes with the screen.
        scaledBleeding = scaleBleeding(bleeding);
    }

    /**
     * Places the content container below the toolbar at the view size; because viewWidth equals
     * screenWidth, the left margin works out to 0.
     */
    private void applyContainerLayout() {
        FrameLayout.LayoutParams contentLP = new FrameLayout.LayoutParams((int) viewWidth, (int) viewHeight);
        float margin_left = (screenWidth - viewWidth) / 2;
        contentLP.leftMargin = (int) (margin_left);
        contentLP.topMargin = toolbarHeight;
        contentLP.gravity = Gravity.LEFT | Gravity.TOP;
        contentContainer.setLayoutParams(contentLP);
        contentContainer.invalidate();
    }

    /**
     * The first call creates the touch view, attaches it and installs its listeners; later calls
     * only resize it. If no helper exists, the bitmap is loaded asynchronously and the helper is
     * built when the load completes; otherwise the helper is rebuilt at once for the new sizes.
     */
    private void updateImageTouchView() {
        final FrameLayout.LayoutParams contentLP = new FrameLayout.LayoutParams((int) viewWidth, (int) viewHeight);
        contentLP.leftMargin = 0;
        contentLP.topMargin = 0;
        contentLP.gravity = Gravity.LEFT | Gravity.TOP;

        boolean needLoad = false;

        if (imageTouchView == null) {
            imageTouchView = new ImageTouchView(this);
            imageTouchView.setWDPage(page);
            if (pageViewContainer.getChildCount() > 0) {
                pageViewContainer.removeAllViews();
            }
            pageViewContainer.addView(imageTouchView, contentLP);
            needLoad = true;
            imageTouchView.setChangeCoverModeListener(new CoverModeHandler(page, imageTouchView));
            // The grid appears at once while a gesture is running and fades out over 500 ms after
            // it ends.
            imageTouchView.setTouchListener(new ImageTouchView.ImageGestureListener() {

                @Override
                public void onImageGestureChanged(boolean inAnimation) {
                    if (inAnimation) {
                        gridOverlay.animate().alpha(1.0f).setDuration(0).start();
                    } else {
                        gridOverlay.animate().alpha(0.0f).setDuration(500).start();
                    }
                }
            });

        } else {
            pageViewContainer.updateViewLayout(imageTouchView, contentLP);
        }

        // The helper is null before the first load and after onActivityResult removes it on
        // replace, so a replaced photo is loaded fresh here.
        if (imageTouchView.getMaskHelper() == null) {
            needLoad = true;
            imageTouchView.setPhoto(pagePhoto);
            imageTouchView.enableGesture(true);
            imageTouchView.setOnImageTappedListener(this);
        } else {
            needLoad = false;
        }

        if (needLoad) {
            imageTouchView.setScaleType(ScaleType.CENTER_INSIDE);
            imageTouchView.addTouchSupport();
            imageTouchView.setImageChangeListener(this);
            ImageSize targetImageSize = new ImageSize(1000, 1000); // app will
                                                                   // scaled
                                                                   // accodring
                                                                   // to
                                                                   // targetImageSize
            NonViewAware imageAware = new NonViewAware(targetImageSize, ViewScaleType.fromImageView(imageTouchView));

            if (pagePhoto.getSelectedPhoto() != null) {
                ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(pagePhoto.getSelectedPhoto().getPreview());
                // Local file URIs use power-of-2 sampling with memory cache only; any other scheme
                // uses exact scaling with disk caching.
                boolean isLocal = scheme == ImageDownloader.Scheme.FILE;

                DisplayImageOptions options = isLocal ? sampledOptions : highQualityOptions;

                ImageLoader.getInstance().displayImage(pagePhoto.getSelectedPhoto().getPreview(), imageAware, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        // The placeholder is shown only before a bitmap has switched the view to
                        // MATRIX. Its width is half the view height capped at the drawable's
                        // intrinsic width, and its height keeps the drawable's ratio; for example,
                        // a height of 1530 gives 765, which is capped to 96 for a 96×96 icon,
                        // giving 96×96.
                        if (imageTouchView.getScaleType() != ScaleType.MATRIX) {
                            Drawable _default = getResources().getDrawable(R.drawable.ic_action_load_photo_green);
                            Rect _defaultrect = new Rect();
                            _defaultrect.right = contentLP.height / 2;
                            _defaultrect.right = _defaultrect.right > _default.getIntrinsicWidth() ? _default.getIntrinsicWidth() : _defaultrect.right;
                            _defaultrect.bottom = _defaultrect.right * _default.getIntrinsicHeight() / _default.getIntrinsicWidth();
                            _default.setBounds(_defaultrect);
                            imageTouchView.setImageDrawable(_default);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Only a completed load builds the helper, so after a failed load the edit
                        // actions and saving stay inactive.
                        initMaskHelperFromBitmap(imageTouchView, loadedImage);

                        updateLowResWarning(page.getPhotoSlot(slotName));
                    }
                });
            } else {
                AppLogger.error(LOG_TAG, "updateImageTouchView: selected photo == null");
            }
        } else {
            rebuildMaskHelper(imageTouchView);
            updateLowResWarning(page.getPhotoSlot(slotName));
        }
    }

    /**
     * Only mask templates get overlays, one for each cover slot element with a source URL. Each
     * starts hidden until layoutBorderAndGrid shows it, and is darkened by a multiply black filter
     * at about half opacity (128/255).
     */
    private void addTemplateMaskViews() {
        LayoutTemplate tpl = page.getLayoutTemplate();
        List<RasterElement> masks = tpl.getLayoutTemplateCoverSlots(page.getLayout());
        if (!tpl.isMask()) {
            return;
        }
        if (slotOverlayViews == null) {
            slotOverlayViews = new HashMap<String, ImageView>();
        }
        for (RasterElement slotMask : masks) {
            if (!TextUtils.isEmpty(slotMask.sourceUrl)) {
                ImageView overlay = new ImageView(this);
                overlay.setVisibility(View.GONE);
                overlay.setScaleType(ScaleType.FIT_XY);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                contentContainer.addView(overlay, layoutParams);
                loadTemplateThumbnail(overlay, slotMask);
                overlay.setColorFilter(getResources().getColor(R.color.clrBlack), PorterDuff.Mode.MULTIPLY);
                overlay.setAlpha(128 / 255f);
                slotOverlayViews.put(slotMask.text, overlay);
            }
        }
    }

    /**
     * The border takes the helper's edge rect and the scaled bleed; the grid and overlays then
     * share one layout inset by frameInsetPx inside the border's frame rect. Example: a 930×620
     * frame at (75,455) with a 12 px inset gives 918×608 at (81,461).
     */
    private void layoutBorderAndGrid(WDPageEditHelper maskHelper) {
        RectF frameRect = maskHelper.getEdgeRect();
        borderView.setContentRect(frameRect);
        borderView.setBleed(scaledBleeding);
        borderView.preProcessAfterInit();
        borderView.invalidate();
        borderView.bringToFront();

        RectF r = borderView.getFrameRect();
        FrameLayout.LayoutParams pbp = new FrameLayout.LayoutParams((int) (r.width() - frameInsetPx), (int) (r.height() - frameInsetPx));
        pbp.leftMargin = (int) (r.left + frameInsetPx / 2);
        pbp.topMargin = (int) (r.top + frameInsetPx / 2);
        pbp.gravity = Gravity.LEFT | Gravity.TOP;

        gridOverlay.setLayoutParams(pbp);
        gridOverlay.bringToFront();
        gridOverlay.invalidate();

        if (slotOverlayViews != null && slotOverlayViews.size() > 0) {
            for (Map.Entry<String, ImageView> entry : slotOverlayViews.entrySet()) {
                if (entry.getValue() != null) {
                    ImageView overlay = entry.getValue();
                    overlay.setLayoutParams(pbp);
                    overlay.setVisibility(View.VISIBLE);
                    overlay.bringToFront();
                }
            }
        }
    }

    /**
     * Switching to MATRIX hands the image transform to the helper. The helper gets the view, bleed
     * and frame sizes and a bitmap record of item ID and decoded size. The stored edit info is
     * then applied through one of two setters chosen by the face-info flag, with fit_init set
     * before and after it. The helper is installed, and the border and grid are laid out from its
     * edge rect.
     */
    private void initMaskHelperFromBitmap(ImageTouchView targetView, Bitmap bitmap) {
        targetView.setScaleType(ScaleType.MATRIX);

        PhotoSlot slotForPhoto = targetView.getPhotoSlot();
        WDPageEditHelper maskHelper = new WDPageEditHelper();
        onMaskHelperSetup(maskHelper);
        maskHelper.setWDPage(page);
        maskHelper.setViewSize(new SizeF(viewWidth, viewHeight));
        maskHelper.setBleeding(scaledBleeding);
        maskHelper.setFrameSize(new SizeF(contentWidth, contentHeight));
        maskHelper.setPhotoFrame(false);
        WDPhoto pp = pagePhoto;

        targetView.setImageBitmap(bitmap);
        maskHelper.setBitmap(new PhotoEditHelperBase.BitmapObject(pp.getItemID(), bitmap.getWidth(), bitmap.getHeight()));

        String ppPath = pp.getSelectedPhoto().getPreview();
        maskHelper.setUrl(ppPath);

        updatePhotoEditHelperFitInit(slotForPhoto, pp, maskHelper);
        if (pp != null) {
            if (pp.isUseFaceInfo()) {
                maskHelper.setRelativeMeta(pp.getEditInfo());
            } else {
                maskHelper.doSetRelativeMeta(pp.getEditInfo(), false, false);
            }

            updatePhotoEditHelperFitInit(slotForPhoto, pp, maskHelper);

            // The no-blank limit is applied last, after all of the meta has been set, just before
            // the helper is installed.
            maskHelper.applyNoBlankLimit();
            targetView.setInitialMaskHelper(maskHelper);
        }

        layoutBorderAndGrid(maskHelper);
    }

    /**
     * Same setup as initMaskHelperFromBitmap, but the new helper reuses the old helper's bitmap
     * record and current relative meta, so the user's edits survive a resize or rotation; it does
     * nothing when there is no helper yet.
     */
    private void rebuildMaskHelper(ImageTouchView targetView) {
        WDPageEditHelper maskHelper = targetView.getMaskHelper();
        if (maskHelper == null) {
            return;
        }

        PhotoSlot slotForPhoto = targetView.getPhotoSlot();

        WDPageEditHelper newHelper = new WDPageEditHelper();
        onMaskHelperSetup(newHelper);
        newHelper.setWDPage(page);
        newHelper.setViewSize(new SizeF(viewWidth, viewHeight));
        newHelper.setBleeding(scaledBleeding);
        newHelper.setFrameSize(new SizeF(contentWidth, contentHeight));
        newHelper.setPhotoFrame(false);

        WDPhoto pp = pagePhoto;

        newHelper.setBitmap(maskHelper.getBitmap());
        newHelper.setUrl(pp.getSelectedPhoto().getPreview());

        updatePhotoEditHelperFitInit(slotForPhoto, pp, newHelper);

        if (pp.isUseFaceInfo()) {
            newHelper.setRelativeMeta(maskHelper.getRelativeMeta());
        } else {
            newHelper.doSetRelativeMeta(maskHelper.getRelativeMeta(), false, false);
        }

        updatePhotoEditHelperFitInit(slotForPhoto, pp, newHelper);

        newHelper.applyNoBlankLimit();
        targetView.setInitialMaskHelper(newHelper);

        layoutBorderAndGrid(newHelper);
    }

    /**
     * Empty; called on each new helper before it is configured.
     */
    private void onMaskHelperSetup(WDPageEditHelper maskHelper) {
    }

    /**
     * Copies fit_init from the photo's edit info onto the helper, and only for front or rear cover
     * pages; other page types are left alone. It logs and returns when the slot or the helper is
     * null.
     */
    public void updatePhotoEditHelperFitInit(PhotoSlot slotForPhoto, WDPhoto photo, WDPageEditHelper photoEditHelper) {
        if (slotForPhoto == null) {
            AppLogger.error(LOG_TAG, "setWDPhotoFitInit--->photoSlot==null!");
            return;
        }

        if (photoEditHelper == null) {
            AppLogger.error(LOG_TAG, "setWDPhotoFitInit--->photoEditHelper==null!");
            return;
        }

        if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
            if (photo != null && photo.getEditInfo() != null) {
                photoEditHelper.setFitInit(photo.getEditInfo().fit_init);
            }
        }
    }

    /**
     * Called by the touch view after a gesture edit; the resolution check is re-run because zoom
     * changes the effective resolution.
     */
    @Override
    public void imageChanged() {
        setDirty(true);

        updateLowResWarning(page.getPhotoSlot(slotName));
    }

    /**
     * The menu is created lazily on first use; passing false dismisses it instead of showing it.
     */
    public void showEditMenu(boolean add) {
        if (editMenuView == null) {
            editMenuView = WDEditPhotoMenuView.createInstance(this, this);
        }
        if (add) {
            MenuEntry ventry = new MenuEntry();
            ventry.setType(1);
            ventry.setMenuView(editMenuView);
            editMenuView.show(this, false);
        } else {
            editMenuView.dissMiss(false);
        }
    }

    /**
     * Rotate, flip and filter are ignored until the helper exists, that is, while the bitmap is
     * still loading.
     */
    @Override
    public void onRotatePhoto() {
        if (imageTouchView != null) {
            if (imageTouchView.getMaskHelper() == null) {
            } else {
                imageTouchView.rotateRCCW90();
                setDirty(true);
            }
        }
    }

    /**
     * Seeds PageViewProvider with this page and index, then opens the replace screen in single,
     * half-screen mode for this slot, passing the last album and source. The result arrives in
     * onActivityResult under request code 1005.
     */
    @Override
    public void onReplacePhoto() {
        if (page == null) {
            AppLogger.error(LOG_TAG, "onReplacePhoto: mPage == null");
            return;
        }

        PageViewProvider.instance().InitPageViewProvider(page, pageIndex);

        Intent intent = new Intent(this, WDReplacePhotoActivity.class);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("singlemode", true);
        intent.putExtra("halfscreenmode", true);
        intent.putExtra("selectedphotoname", slotName);
        intent.putExtra("page_index", pageIndex);
        intent.putExtra("layoutmode", page.getLayout().getValue());
        intent.putExtra("latestAlbum", latestAlbum);
        intent.putExtra("latestSource", latestSource);
        intent.putExtra("replacemode", 3);
        startActivityForResult(intent, 1005 /* REQUEST_CODE_REPLACE_PHOTO */);

        this.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
    }

    @Override
    public void onFlipHorizontal() {
        if (imageTouchView != null) {
            if (imageTouchView.getMaskHelper() == null) {
            } else {
                imageTouchView.flipBitmapH();
                setDirty(true);
            }
        }
    }

    @Override
    public void onFlipVerical() {
        if (imageTouchView != null) {
            if (imageTouchView.getMaskHelper() == null) {
            } else {
                imageTouchView.flipBitmapV();
                setDirty(true);
            }
        }
    }

    @Override
    public void onFilterEffectPhoto() {
        if (imageTouchView != null) {
            if (imageTouchView.getMaskHelper() == null) {
            } else {
                imageTouchView.filterEffectBitmap();
                setDirty(true);
            }
        }
    }

    /**
     * Refreshed from the gallery provider on create and after cancelled results, updated from
     * replace results, and passed both to the replace screen and back to the caller.
     */
    protected Album latestAlbum;
    protected Source latestSource;
    protected boolean modeFlag = false;

    /**
     * On a successful replace, a new face-aware WDPhoto takes the old slot's index, or the next
     * free template slot. The photo is registered with the book to get a CartItem and item ID, the
     * old photo in that slot is removed, face data is copied, and the new photo is added and made
     * current. A template switch is then decided, edit info is set up from the returned photo's
     * size, and the page is saved. Any cancelled result reloads the latest album.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 1005:
            if (resultCode == RESULT_OK) {
                this.setDirty(true);

                PhotoSlot freeSlot = (PhotoSlot) data.getSerializableExtra("photoslot");
                Photo flickrPhoto = (Photo) data.getSerializableExtra("photo");
                String replacePhotoName = data.getStringExtra("albumName");
                if (data.getExtras().containsKey("latestAlbum")) {
                    latestAlbum = (Album) data.getExtras().get("latestAlbum");
                }

                if (data.getExtras().containsKey("latestSource")) {
                    latestSource = (Source) data.getExtras().get("latestSource");
                }

                if (page != null) {
                    WDPhoto _tmpPhoto = new WDPhoto();
                    _tmpPhoto.setUseFaceInfo(true);
                    ImageTouchView targetView = imageTouchView;

                    // get the previous slotIndex from freeSlot
                    String pre_slotIndex = null;
                    if (freeSlot != null) {
                        pre_slotIndex = freeSlot.imagePath;
                        if (!TextUtils.isEmpty(pre_slotIndex) && targetView != null) {
                            // Removing the helper makes updateImageTouchView treat the view as not
                            // loaded, so the new bitmap gets loaded.
                            targetView.removeMaskHelper();
                            targetView.setImageBitmap(null);
                        }
                    }
                    WDPage mPage = page;

                    // Without a previous slot, the next free slot is the template slot whose index
                    // equals the current photo count; for example, 3 template slots and 1 photo
                    // gives slot 1's image path.
                    if ((pre_slotIndex != null) && (pre_slotIndex.length() != 0)) {
                        _tmpPhoto.setSlotIndex(pre_slotIndex);
                    } else if (page.getLayoutTemplate().getSlotCount() > mPage.getAllPhotos().size()) {
                        // no previous slot: use the next free slot of the template
                        _tmpPhoto.setSlotIndex(((PhotoSlot) mPage.getLayoutTemplate().getLayoutTemplatePhotoSlots(mPage.getLayout()).get(
                                mPage.getAllPhotos().size())).imagePath);
                    }

                    PhotoBook book = mPage.getParent();
                    CartItem photoItem = book.addPhotoForPhotoSlot(_tmpPhoto, replacePhotoName, flickrPhoto);

                    _tmpPhoto.setItemID(photoItem.getItemID());

                    if ((pre_slotIndex != null) && (pre_slotIndex.length() != 0)) {
                        // replace slot content (currently is to remove the
                        // previous WDPhoto with the slot index)
                        mPage.removePhoto(mPage.getPhoto(pre_slotIndex));
                    }

                    WDFaceResult _faceResult = data.getParcelableExtra("faceResult");
                    // Face data is copied to the cart item only if it has none yet, and separately
                    // to the new photo under the same rule.
                    if (photoItem.getTotalFace() == null && null != _faceResult) {
                        photoItem.setTotalFace(_faceResult.getTotalFace());
                        photoItem.setEyeCenterX(_faceResult.getEyeCenter().x);
                        photoItem.setEyeCenterY(_faceResult.getEyeCenter().y);
                    }

                    if (_tmpPhoto.getTotalFace() == null && null != _faceResult) {
                        _tmpPhoto.setTotalFace(_faceResult.getTotalFace());
                        _tmpPhoto.setmEyeCenter(_faceResult.getEyeCenter());
                    }

                    mPage.addPhoto(_tmpPhoto);

                    mPage.setCurrentPhoto(_tmpPhoto);

                    LayoutTemplate cur_template = mPage.getLayoutTemplate();

                    boolean isSwtich = true;
                    final boolean isCover = mPage.getPageType() == WDPage.PageType.CoverFront;
                    // A front cover with an overlapping layout never switches; otherwise the
                    // previous photo's item is compared with the new one.
                    if (isCover && cur_template != null && cur_template.isLayoutOverlap()) {
                        isSwtich = false;
                    } else {
                        isSwtich = switchTemplateBetweenNormalAndSocial(mPage, pagePhoto.getSelectedPhoto(), _tmpPhoto.getSelectedPhoto(),
                                mPage.getLayout());
                    }

                    AppLogger.debug("face_detect", "onActivityResult--->faceResult = " + photoItem.getTotalFace());

                    mPage.initEditInfo(_tmpPhoto.getSlotName(), _tmpPhoto,
                            new PhotoEditHelperBase.BitmapObject(photoItem.getItemID(), flickrPhoto.width, flickrPhoto.height));

                    mPage.doSave(); // save the page

                    pagePhoto = _tmpPhoto;

                    hasReplacedPhoto = true;

                    if (isSwtich) {
                        if (mPage.getLayoutTemplate() != null && mPage.getLayoutTemplate().isSocialTemplate()) {

                            mPage.addSicialCaptions(pagePhoto, pagePhoto.getSelectedPhoto());

                        }

                        // re-calculate the image view size and bleeding for the new template
                        PhotoSlot cur_slot = mPage.getPhotoSlot(pre_slotIndex);
                        // Slot width and height are fractions of the page view; for example, a
                        // page view 1000 wide with slot width 0.4 gives 400.
                        imageViewWidth = (int) (pageViewWidth * cur_slot.width);
                        imageViewHeight = (int) (pageViewHeight * cur_slot.height);
                        bleeding = mPage.generateBleeding(cur_slot.imagePath, new SizeF(pageViewWidth, pageViewHeight));

                        // A full refresh is needed because the slot shape, and so the content
                        // frame and bleed, may have changed with the template.
                        refreshLayout();

                        hasChangedTemplate = true;
                    } else {
                        updateImageTouchView();
                    }
                }
            }
            break;
        }

        // This runs for any request code, so any cancelled child activity refreshes the latest
        // album.
        if (resultCode == RESULT_CANCELED) {
            loadLatestAlbum();
        }
    }

    /**
     * Switches the template of the given page between normal and social.
     * 
     * @return <code>true</code> is if a switch happened. <code>false</code> is
     *         if no layout switch applied.
     */
    protected boolean switchTemplateBetweenNormalAndSocial(WDPage template, CartItem prev_item, CartItem current_item, WDPage.LayoutMode _layoutMode) {

        // Delegates to the page only in a social book with a non-null current item, and only when
        // the current item is social or the previous item is a non-null social item. The four
        // listed cases cover exactly those combinations, so the case where the current item is
        // normal and the previous one is null or normal returns false.
        PhotoBook mPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (mPhotoBook == null || !mPhotoBook.isSocialBook()) {
            AppLogger.error(LOG_TAG, "switchTemplateBetweenNormalAndSocial--->not a Social Book!");
            return false; // if not a social book, return directly
        }

        if (current_item == null) {
            AppLogger.error(LOG_TAG, "switchTemplateBetweenNormalAndSocial--->current_photoItem==null!");
            return false;
        }

        boolean succeed = false;

        if ((prev_item == null && current_item.isSocialPhoto()) ||
                (prev_item != null && prev_item.isSocialPhoto() && current_item.isSocialPhoto()) ||
                (prev_item != null && prev_item.isSocialPhoto() && !current_item.isSocialPhoto()) || // social->normal
                (prev_item != null && !prev_item.isSocialPhoto() && current_item.isSocialPhoto())) // normal->social
        {
            // will check if should switch between "social->normal","normal->social"
            succeed = template.switchTemplateBetweenNormalAndSocial(current_item, false, _layoutMode);
        }

        return succeed;
    }

    /**
     * The source is kept even when the album is dropped for having a null id.
     */
    private void loadLatestAlbum() {
        this.latestAlbum = BaseGalleryProvider.getLatestAlbum();

        if (this.latestAlbum != null) {
            this.latestSource = this.latestAlbum.from;
            if (this.latestAlbum.id == null) {
                this.latestAlbum = null;
            }
        }
    }

    /**
     * One factor, contentWidth / imageViewWidth, scales every side, which is valid because the
     * content frame keeps the slot's ratio. Example: 930 / 300 = 3.1, so a left bleed of 5 becomes
     * 15.5. A null input is logged and returned as null.
     */
    private RectF scaleBleeding(RectF old_bleeding) {
        if (old_bleeding == null) {
            AppLogger.error(LOG_TAG, "generateCurrentBleeding--->old_bleeding==null!");
            return old_bleeding;
        }

        float scalep = contentWidth / imageViewWidth;

        return new RectF(old_bleeding.left * scalep, old_bleeding.top * scalep, old_bleeding.right * scalep, old_bleeding.bottom * scalep);

    }

    /**
     * Returns false when there is no touch view, no meta, no bitmap record in the helper, an item
     * from either excluded source, or unknown image dimensions. A result of true needs both a
     * helper and a slot, so without a helper the answer is always false.
     */
    private boolean needsLowResWarning(PhotoSlot slot) {
        if (imageTouchView == null) {
            return false;
        }

        WDPageEditHelper helper = imageTouchView.getMaskHelper();
        PhotoEditHelperBase.ImageMeta meta;
        if (helper == null) {
            meta = pagePhoto.getEditInfo();
        } else {
            meta = helper.getRelativeMeta();
            if (helper.getBitmap() == null) {
                return false;
            }

            if (helper.getBitmap() == null) {
                return false;
            }
        }

        if (meta == null)
            return false;

        CartItem item = pagePhoto.getSelectedPhoto();

        if (item != null && item.getSource() == Source.Dropbox) {
            return false;
        }
        if (item != null && item.getSource() == Source.Flickr) {
            return false;
        }
        boolean has_size = item != null && item.getImageWidth() > 0 && item.getImageHeight() > 0;
        if (has_size) {
            // do the check
            int w = item.getImageWidth();
            int h = item.getImageHeight();

            boolean checking_rotation = false;

            if (meta != null) {
                // Treated as a quarter turn when the rotation is just above 89 up to 91, or
                // strictly between 269 and 271.
                checking_rotation = (meta.rotate > 89 && meta.rotate <= 91) || (meta.rotate > 269 && meta.rotate < 271);
            }

            // low resolution detection
            if (w < 1 || h < 1) {
                return false;
            }

            boolean lowResolution = false;
            if ((helper != null) && (slot != null)) {
                // The unit factors cancel, so pageW is slot.width × 11.5 and pageH is slot.height
                // × 8.5; the viewport uses those values.
                float pageW = slot.width * LayoutConstants.widthUnit * (11.5f / LayoutConstants.widthUnit);
                float pageH = slot.height * LayoutConstants.heightUnit * (8.5f / LayoutConstants.heightUnit);
                RectF viewport = new RectF(0, 0, pageW, pageH);
                PhotoEditHelperBase.ProperRectOption ratio = helper.getCurrentOption();
                lowResolution = WDPageView.isLowResolution(item.getSource(), w, h, meta.zoom, checking_rotation, ratio, viewport);
            }
            return lowResolution;
        }

        return false;
    }

    /**
     * Shows a 30 dp warning icon placed 4 dp inside the bottom-right corner of the helper's edge
     * rect, or hides it when no warning applies. The icon is created once and reused, and tapping
     * it opens an information dialog.
     */
    private void updateLowResWarning(PhotoSlot slot) {
        boolean add = needsLowResWarning(slot);
        if (add) {
            if (imageTouchView == null) {
                return;
            }
            WDPageEditHelper helper = imageTouchView.getMaskHelper();
            RectF rect = helper.getEdgeRect();
            FrameLayout.LayoutParams warnParam = new FrameLayout.LayoutParams(
                    DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30));
            warnParam.leftMargin = (int) (rect.right - warnParam.width - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4));
            warnParam.topMargin = (int) (rect.bottom - warnParam.height - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4));

            if (lowResWarnIcon != null) {
                pageViewContainer.updateViewLayout(lowResWarnIcon, warnParam);
            } else {
                lowResWarnIcon = new ImageView(this);
                pageViewContainer.addView(lowResWarnIcon, warnParam);
            }
            lowResWarnIcon.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2),
                    DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2),
                    DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));
            lowResWarnIcon.setVisibility(View.VISIBLE);
            lowResWarnIcon.setScaleType(ScaleType.CENTER_INSIDE);
            lowResWarnIcon.setImageResource(R.drawable.btn_low_resolution_warn);
            lowResWarnIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WDEditEasierActivity.this);
                    String title = RegionHelper.getString(R.string.low_resolution_title);
                    String message = RegionHelper.getString(R.string.low_resolution_message);

                    builder.setTitle(title).setMessage(message)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                }
            });
            lowResWarnIcon.bringToFront();
            lowResWarnIcon.invalidate();
        } else {
            if (lowResWarnIcon != null) {
                lowResWarnIcon.setVisibility(View.GONE);
            }
        }
    }

}
