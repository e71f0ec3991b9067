/*
 * Runs the crop editor for one shopping-cart item: it loads the item's photo, fits it inside a
 * frame sized to the chosen print size, and lets the user pan, zoom, flip, rotate and switch to
 * grayscale through ImageTouchView. Once the root layout is first measured, refreshPreview obtains
 * the bitmap (a cached full-resolution file, the preview, or for Source.GoogleDrive the preview
 * followed by a background download), and showBitmap builds a FitFillPhotoEditHelper whose
 * geometry drives the frame, overlay grid and warning views. Image changes mark the editor dirty
 * and recompute the low-resolution warning; saving writes the helper's relative meta into the cart
 * item for the current size. The static quantity and new-size listeners must be set before the
 * activity starts, because each instance snapshots them in onCreate, clears them in onPause and
 * restores its snapshot in onResume. Leaving, or switching size while dirty, goes through a
 * save-or-discard dialog.
 */
package com.alnoro.freeprints.workflow.pages.edit;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.selectsize.QuantityListener;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ItemNewSizeListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskCompat;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.config.AppFlavor;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.edit.FrameView;
import com.zalrolix.wrenda.workflow.pages.edit.OverlayGridView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnImageChangeListener so that ImageTouchView reports each pan or zoom through
 * imageChanged.
 */
public class EditorActivity extends FBYActivity implements ImageTouchView.OnImageChangeListener{
    /**
     * Static, so the value set before start is shared by every editor instance. onPause clears it
     * and onResume restores the value this editor started with.
     */
    private static QuantityListener quantityListener = null;
    /**
     * Shared in the same way as quantityListener; told when the user confirms adding a size the
     * item does not have yet.
     */
    private static ItemNewSizeListener itemNewSizeListener = null;
    /**
     * Snapshots taken in onCreate, so onResume can put back the static listeners that onPause
     * cleared.
     */
    private QuantityListener startQuantityListener = null;
    private ItemNewSizeListener startItemNewSizeListener = null;
    /**
     * Cart singleton captured at construction; it also supplies the glossyFinish and matteFinish
     * values passed to the listeners.
     */
    private ShoppingCart manager = ShoppingCart.getInstance();
    /**
     * Cart item being edited, looked up by the itemID extra. If the lookup throws and the cart is
     * not empty, the editor carries on with this left null, and refreshPreview then returns early.
     */
    private ShoppingCart.CartItem item;
    /**
     * Last decoded bitmap. Once it is set, refreshPreview reuses it instead of loading again, and
     * the flip, gray and rotate buttons only act while it is set.
     */
    private Bitmap bitmap;
    private ProgressDialog progressDialog;
    private ImageTouchView imageTouchView;
    private FrameView frameView;
    private OverlayGridView overlayGrid;
    private ImageButton filterButton;
    /**
     * Border in pixels for prints without a photo frame: two density-independent pixels, e.g. 6 px
     * at density 3.
     */
    private float borderWidth;
    private TextView titleText;
    private ActionBar actionBar;
    private AlertDialog unsavedDialog;
    private AlertDialog changeFinishDialog;
    private View rootLayout;
    private View menuAnchor;
    /**
     * Position from the item extra, defaulting to 0; handed unchanged to the quantity and new-size
     * listeners.
     */
    private int itemIndex;
    private Handler handler;
    /**
     * Size key being edited; it starts from the size extra and changes when another size is
     * picked. The title, saved edit info and quantity are all read for this key.
     */
    private String sizeType;
    // Size title chosen in the other size dialog
    private String selectedSize;
    /**
     * Screen size in pixels, used as the decode target for every image load.
     */
    private ImageSize imageLoadSize;
    /**
     * One-element holder for the permanent-menu-key flag saved in onCreate; it stays null when
     * reflection fails, and onPause then leaves the flag alone.
     */
    private boolean[] permanentMenuKeyState;
    private boolean dirty = false;           // Used with Save button
    private Button saveButton = null;
    private AlertDialog otherSizeDialog;
    private ImageView placeholderImage = null;
    private JSONObject photoFramesBackup;
    // Low Resolution warning views
    private FrameLayout warningFrame;
    private Toolbar toolbar;

    private static EditorListener listener;
    private AsyncTask<String, Void, Boolean> pendingTask = null;

    /**
     * Background full-resolution download for Source.GoogleDrive items; starting a new one cancels
     * the previous one, and onPause cancels it.
     */
    private GdriveLoadTask gdriveTask = null;

    /**
     * Callbacks fired from saveEdits: onPhotoEdited after every save, onAllPrintsFrameChanged only
     * after frame info was written back to the cart.
     */
    public interface EditorListener {
        void onPhotoEdited();
        void onAllPrintsFrameChanged();
    }

    /**
     * Reads the extras and wires the views. The first preview is deferred until the root layout
     * has a size, because showBitmap sizes the frame from rootLayout's width and height.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        photoFramesBackup = null;
        // Snapshot the static listeners here, before any onPause can clear them.
        startQuantityListener = quantityListener;
        startItemNewSizeListener = itemNewSizeListener;
        progressDialog = new ProgressDialog(this);
        // Find item in cart by index
        try {
            // If reading fails, for example when there are no extras, index 0 is used.
            itemIndex = extras.getInt("item");
        } catch (Exception e) {
            e.printStackTrace();
            itemIndex = 0;
        }
        try {
            item = ShoppingCart.getInstance().getItemByItemID(extras.getString("itemID"));
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.e("test", "EditorActivity::getItemByItemID--->failed!");
            // With an empty cart there is nothing to edit, so the activity closes before inflating
            // its layout; otherwise it continues with item unset.
            if(manager.getItems().size() == 0) {
                finish();
                return;
            }
        }

        AppLogger.d("test", "EditorActivity::customIndex = "+ itemIndex);

        setContentView(R.layout.fp_new_editor_activity);
        setmToolbar(R.id.editor_actionbar);
        NavigationUtils.CommonSetActionbarIcon(EditorActivity.this);
        sizeType = extras.getString("size");

        handler = new Handler();
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.action_bar_butterfly);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

            // Save button
            saveButton = (Button)findViewById(R.id.editor_save_button);
            saveButton.setText(RegionHelper.getString(R.string.TXT_SAVE_CAPITAL));

            // Starts clean, which disables the save button and greys its text.
            setDirty(false);

            if (saveButton != null) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditorActivity activity = EditorActivity.this;
                        if (activity != null) {
                            // Saves, clears dirty and finishes with RESULT_OK, bypassing the
                            // unsaved-changes prompt that onBackPressed would show.
                            saveEdits();
                            setDirty(false);
                            EditorActivity.this.setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
            }

            findViewById(R.id.editor_bar_center_title).setVisibility(View.GONE);
            titleText = (TextView) findViewById(R.id.editor_bar_title);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(buildTitle(sizeType));
        }

        filterButton = (ImageButton)findViewById(R.id.menuGray);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Two dp, e.g. 6 px on a density 3 screen.
        borderWidth = displayMetrics.density * 2;

        imageLoadSize = new ImageSize(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // On API 18 only, the decor view's layer type is set to none; any failure is just logged.
        if (Build.VERSION.SDK_INT == 18) {
            try {
                final Window window = getWindow();
                View decorView = window.getDecorView();
                decorView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
            catch (Exception e) {
                AppLogger.e(EditorActivity.class.getSimpleName(), "turn off hardware acceleration failed!");
            }
        }
        rootLayout = findViewById(R.id.root_layout);
        frameView = (FrameView)findViewById(R.id.image_frame);
        overlayGrid = (OverlayGridView)findViewById(R.id.overlay);

        // Low Resolution warning view
        warningFrame = (FrameLayout)findViewById(R.id.warning_frame);
        // The warning button opens an informational dialog whose only button dismisses it.
        warningFrame.findViewById(R.id.warningButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
                String title = getResources().getString(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
                String message = getResources().getString(R.string.low_resolution_message);
                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });

        // In the baseline variation of the SelectSizeAlerts test, the warning button gets a
        // different background.
        if (AorBTestHelper.sharedInstance().isVariationBaseline("SelectSizeAlerts")){
            if (warningFrame.findViewById(R.id.warningButton) != null){
                warningFrame.findViewById(R.id.warningButton).setBackground(ContextCompat.getDrawable(EditorActivity.this, R.drawable.btn_low_resolution_warn_d));
            }
        }
        imageTouchView = (ImageTouchView)findViewById(com.facebook.R.id.image);
        imageTouchView.setImageChangeListener(this);

        // The grid appears at once while the image is touched and fades out over 500 ms after
        // release.
        imageTouchView.setTouchListener(new ImageTouchView.OnImageGestureListener() {
            @Override
            public void onImageGestureChanged(boolean touched) {
                if (touched) {
                    overlayGrid.animate().alpha(1).setDuration(0).start();
                } else {
                    overlayGrid.animate().alpha(0).setDuration(500).start();
                }
            }
        });
        // ScaleType.MATRIX makes the view's image matrix, not a fixed fit, decide where the bitmap
        // is drawn.
        imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
        imageTouchView.setBackgroundColor(0xFF000000);
        imageTouchView.addTouchSupport();

        // Wait for the root layout to get all the correct sizes
        ViewTreeObserver.OnGlobalLayoutListener layoutReadyListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onGlobalLayout() {
                        // Ensure we call this only once
                        if (Build.VERSION.SDK_INT >= 16) {
                            // removeOnGlobalLayoutListener exists from API 16; older versions use
                            // the deprecated removeGlobalOnLayoutListener.
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // The first preview runs here because rootLayout now has its measured
                        // size.
                        refreshPreview();
                    }
                };
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutReadyListener);

        // Keep permanent menu key state
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection reads the framework's private sHasPermanentMenuKey flag, keeps its old
            // value for onPause and sets it to false, so ViewConfiguration reports no hardware
            // menu key while the editor is shown. Any reflection failure is ignored and leaves
            // permanentMenuKeyState null.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                final boolean flag = menuKeyField.getBoolean(config);
                menuKeyField.setBoolean(config, false);
                permanentMenuKeyState = new boolean[1];
                permanentMenuKeyState[0] = flag;
            }
        } catch (Exception ex) {
            // Ignore
        }

        toolbar = (Toolbar) findViewById(R.id.editor_toolbar);
        toolbar.inflateMenu(R.menu.fp_editor_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Other size goes through confirmUnsavedChanges: when the editor is dirty, the
                // menu opens after the save-or-discard choice; otherwise it opens straight away.
                // Other items go to the shared menu handler.
                if (item.getItemId() == R.id.menuOtherSize){
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showOtherSizeMenu(menuAnchor);
                        }
                    };
                    if (!confirmUnsavedChanges(runnable)) {
                        showOtherSizeMenu(menuAnchor);
                    }
            }else {
                    NavigationUtils.CommangMenuOperation(EditorActivity.this, EditorActivity.this, 0, item);}
                return true;
            }
        });

        // Update the low resolution warning once the views are laid out
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLowResolutionWarning(sizeType, item, null);
            }
        }, 300);
    }

    /////////////////////////////////////////////////////////////////////
    // Utilities
    /////////////////////////////////////////////////////////////////////
    private String buildTitle(String sizeType) {
        // The title is the crop prefix plus the size's short title; the ISAMAZON flavor uses the
        // mini title instead.
        String title = getString(R.string.crop_title_prefix) + " " +SizeTypeManager.sharedController().getSizeTypeShortTitle(sizeType);
        if (AppFlavor.ISAMAZON()) {
            title = getString(R.string.crop_title_prefix) + " " + SizeTypeManager.sharedController().getSizeTypeMiniTitle(sizeType);
        }
        return title;
    }

    ////////////////////////////////////////////////////////////
    //////  Low resolution warning
    private void updateLowResolutionWarning(String size, ShoppingCart.CartItem item, PhotoEditHelperBase.ImageMeta meta){
        // A null meta makes isLowResolution read the item's saved edit info, while imageChanged
        // passes the live meta so the warning follows the gesture. INVISIBLE keeps the layout's
        // space reserved.
        boolean isLowResolution = isLowResolution(size, item, meta);
        ViewGroup layout = (ViewGroup) warningFrame.findViewById(R.id.lowresolution_warning_Layout);
        if (layout !=null){
            layout.setVisibility( (isLowResolution) ? View.VISIBLE :View.INVISIBLE);
        }
    }

    /**
     * Compares the photo's pixel size with the pixels the print needs at the size type's dpi,
     * scaled by the current zoom. Returns false whenever the check cannot or should not be made.
     */
    private boolean isLowResolution(String size, ShoppingCart.CartItem item, PhotoEditHelperBase.ImageMeta meta){
        boolean isRotate = false;                                  // Photo is rotated
        float imageScale = 0;
        int imgWidth = 0;
        int imgHeight = 0;

        try {
            // 0.  photo source (dropbox and flickr we never check)
            if (item.getSelectedPhoto().photoSource == Source.Dropbox) {
                return false;
            }
            if (item.getSelectedPhoto().photoSource == Source.Flickr) {
                return false;
            }

            // An empty size key leaves nothing to test.
            if (size.isEmpty()) {
                return false;
            }

            // 1. photo rotate
            if (meta == null) {
                meta = item.getEditInfo(size);
            }
            // The caller's meta takes precedence, then the item's saved meta for this size; with
            // neither, zoom counts as 1 and no rotation.
            if (meta != null) {
                // Any rotation that differs from 0 by 0.01 or more counts as rotated.
                isRotate = !(Math.abs(meta.rotate - 0.0f) < 0.01f);
                imageScale = meta.zoom;
            } else {
                imageScale = 1f;
            }

            // 2. size w/h, zoom
            imgWidth = item.getImageWidth();
            imgHeight = item.getImageHeight();

            // Dimensions below 1, including unknown zero values, skip the check.
            if (imgWidth == 0 || imgHeight == 0) {
                return false;
            }
            if (imgWidth<1 || imgHeight <1) {
                return false;
            }
            // 3. quantity
            if (item.getQuantity(size) <= 0) {
                // A size that is not ordered (quantity 0 or less) never shows the warning.
                return false;
            }

            // Sides are ordered, so the shorter one is compared with the size's first dimension
            // and the longer one with its second.
            int smallerSize = Math.min(imgWidth, imgHeight);
            int biggerSize = Math.max(imgWidth, imgHeight);

            // The description is looked up with the full key before it is trimmed below; its dpi
            // sets the pixel target.
            SizeTypeManager.SizeTypeDescription stDescription = SizeTypeManager.sharedController().findSizeTypeDescription(size);
            // Keep only the part after "_", e.g. "11x0_8x10"
            if (size.contains("_")) {
                size = size.substring(size.indexOf("_") + 1);
            }
            // Inches come from the parts before and after the x, e.g. 8x10 gives 8 and 10. A key
            // without an x, or with non-digits, throws and ends in the catch as false.
            int widthIn = Integer.valueOf(size.substring(0, size.indexOf("x")));
            int heightIn = Integer.valueOf(size.substring(size.indexOf("x")+1, size.length()));

            // With 8x10, a dpi of 300 and zoom 1, the targets are 2400 and 3000; a zoom of 1.5
            // raises them to 3600 and 4500, so zooming in demands more source pixels.
            int targetWidth = (int)(widthIn * stDescription.dpi *  imageScale);
            int targetHeight = (int)(heightIn * stDescription.dpi *  imageScale);

            if (item.getImageWidth() == item.getImageHeight()) {
                // An unzoomed square photo (scale within 0.01 of 1) is judged only by its short
                // side against the target width.
                if (Math.abs(imageScale - 1.0) < 0.01) {
                    // Image not zoomed in
                    return smallerSize < targetWidth;
                }
            }
            // Image zoomed in
            if (isRotate) {
                // When rotated, only the shorter side is checked, against the second dimension: a
                // 2000x2800 photo with targets 2400 and 3000 is low because 2000 < 3000.
                return smallerSize < targetHeight;
            }
            // Otherwise, either side falling short of its target is enough: 2000x2800 against 2400
            // and 3000 is low since 2000 < 2400, while 2500x3200 passes both.
            return smallerSize < targetWidth || biggerSize < targetHeight;
        } catch (Exception e) {
            // Any exception, such as a size key that does not parse, is reported and counted as
            // not low.
            PhotobookLogger.sendExceptionToGA(e);
            return false;
        }
    }
    ////////////////////////////////////////////////////////////
    public static void setQuantityListener(QuantityListener listener) {
        quantityListener = listener;
    }

    /**
     * Same lifecycle as setQuantityListener: read in onCreate, cleared in onPause.
     */
    public static void setItemNewSizeListener(ItemNewSizeListener listener) {
        itemNewSizeListener = listener;
    }

    /**
     * Builds the finish dialog once and reuses it. Set reports the chosen finish to
     * quantityListener with the item's current quantity, stores it on the item, and leaves through
     * onBackPressed, as Cancel also does.
     */
    @SuppressLint("NewApi")
    public void showChangeFinishMenu(View anchorView) {
        if(changeFinishDialog == null) {
            CharSequence[] options = new CharSequence[]{"Glossy", "Matte"};
            changeFinishDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.strChangeFinish)
                    .setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(R.string.TXT_SET, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button's "which" is the button id, so read the chosen option from the list
                            int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            if(quantityListener != null) {
                                // Index 0 maps to glossy and anything else to matte. Without a
                                // listener the cart is not told, but the item still changes.
                                quantityListener.setItemQuantity(sizeType, item.getQuantity(sizeType), selected == 0 ? manager.glossyFinish : manager.matteFinish, itemIndex, item.getUseQuantityRecord());
                            }
                            item.setFinish(sizeType, selected == 0 ? manager.glossyFinish : manager.matteFinish);
                            // Leaving through onBackPressed means a dirty editor still asks about
                            // unsaved crop edits.
                            onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    })
                    .create();

        }

        changeFinishDialog.show();
    }

    /**
     * Lists the visible standard size titles for the item's square or non-square shape, minus the
     * current size. Set with a size the item already has switches the editor to it; otherwise it
     * offers to add that size.
     */
    public void showOtherSizeMenu(View anchorView) {
        boolean isSquare = item.isSquare();
        List<String> sizeList = SizeTypeManager.sharedController().getVisibleSizeTypeStandardTitles(isSquare);
        // Remove current size
        sizeList.remove(SizeTypeManager.sharedController().getSizeTypeStandardTitle(sizeType));
        final String[] titles = new String[sizeList.size()];
        sizeList.toArray(titles);
        // Reset so that a choice from an earlier dialog cannot carry over.
        selectedSize = null;

        otherSizeDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.strOtherSize)
                .setSingleChoiceItems(titles, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedSize = titles[which];
                    }
                })
                .setPositiveButton(R.string.TXT_SET, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do until a size has been selected
                        if (selectedSize == null) {
                            return;
                        }
                        // Dialog titles map back to size keys through SizeTypeManager.
                        String size = SizeTypeManager.sharedController().getSizeTypeByStandardTitle(selectedSize);
                        if (item.hasSize(size)) {
                            titleText.setText(buildTitle(size));
                            // With a bitmap already loaded, refreshPreview reuses it, and
                            // showBitmap takes the saved meta for the new size, or a reset one;
                            // the editor is then clean again.
                            sizeType = size;
                            refreshPreview();
                            setDirty(false);
                        } else {
                            showAddSizeDialog(size);
                        }
                    }
                })
                .setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        otherSizeDialog.show();
    }

    /**
     * Asks whether to add sizeType and shows its price; wallet sizes cost four times the single
     * price, e.g. 0.50 becomes 2.00 before regional formatting. In the FR region, easel sizes use
     * separate texts with the size description. Yes switches the editor to the size and tells
     * itemNewSizeListener with quantity 4 for wallet or 1 otherwise, glossy for small sizes and
     * matte for the rest.
     */
    private void showAddSizeDialog(final String sizeType) {
        // Build an AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = String.format(getString(R.string.DLG_TITLE_ADD_SIZE), SizeTypeManager.sharedController().getSizeTypeShortTitle(sizeType));
        String message = getString(R.string.DLG_TEXT_ADD_SIZE);

        String price = RegionHelper.getRegionPrice(SizeTypeManager.isWalletType(sizeType) ? RemoteConfig.getSinglePrice(sizeType)*4 : RemoteConfig.getSinglePrice(sizeType));
        message = String.format(message, SizeTypeManager.sharedController().getSizeTypeShortTitle(sizeType), price);

        if (RegionHelper.isFR() && SizeTypeManager.isEaselType(sizeType)){
            title = String.format(getString(R.string.DLG_TITLE_ADD_SIZE_EASEL), SizeTypeManager.sharedController().getSizeTypeSizeDescription(sizeType));
            message = String.format(getString(R.string.DLG_TEXT_ADD_SIZE_EASEL), SizeTypeManager.sharedController().getSizeTypeSizeDescription(sizeType), price);
        }

        builder.setTitle(title)
                .setMessage(message)
                // Yes button
                .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The parameter shadows the field, so the field is set through
                        // EditorActivity.this.
                        EditorActivity.this.sizeType = sizeType;
                        titleText.setText(buildTitle(EditorActivity.this.sizeType));
                        refreshPreview();
                        setDirty(false);

                        // Without a listener, the editor still shows the new size but the cart is
                        // not told about it.
                        if (itemNewSizeListener != null) {
                            String finish = SizeTypeManager.sharedController().getSmallSizeTypes().contains(sizeType) ? manager.glossyFinish : manager.matteFinish;
                            itemNewSizeListener.addItemNewSize(EditorActivity.this.sizeType, SizeTypeManager.isWalletType(sizeType) ? 4 : 1, finish, itemIndex, item.getUseQuantityRecord());
                        }
                    }
                })
                // No button
                .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Up goes through onBackPressed so unsaved edits can be saved; every item is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return true;
    }

    /**
     * Returns true when it showed the save-or-discard dialog, and the caller must then not run
     * action itself. Both buttons post action through handler, so it runs after the click returns,
     * and dismissing the dialog any other way runs nothing. Returns false when the editor is
     * clean.
     */
    private boolean confirmUnsavedChanges(final Runnable action) {
        if (dirty) {
            // AlertDialog to ask for abandon changes
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.strSaveEdit)
                    .setNegativeButton(R.string.strDonotSave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (handler != null) {
                                handler.post(action);
                            }
                        }
                    })
                    .setPositiveButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveEdits();
                            setDirty(false);
                            if (handler != null) {
                                handler.post(action);
                            }
                        }
                    });
            unsavedDialog = builder.create();
            unsavedDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Both paths finish with RESULT_OK, whether or not the edits were saved.
     */
    @Override
    public void onBackPressed() {
        // Save or abandon prompt
        boolean prompted = confirmUnsavedChanges(new Runnable() {
            @Override
            public void run() {
                // Force close without save
                EditorActivity.this.setResult(RESULT_OK);
                EditorActivity.this.finish();
            }
        });
        if (!prompted) {
            this.setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void release(){
    }

    /**
     * Invalidates the menu, then either shows the cached bitmap at once or starts a load that
     * calls showBitmap later. In both cases the warning is re-evaluated after 300 ms from the
     * item's saved meta.
     */
    private void refreshPreview() {
        // supportInvalidateOptionsMenu covers versions before API 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            supportInvalidateOptionsMenu();
        } else {
            invalidateOptionsMenu();
        }

        if (bitmap != null) {
            showBitmap(bitmap, null);
        } else {
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (item == null) {
                AppLogger.e(EditorActivity.class.getSimpleName(), "refresh--->item is null!");
                return;
            } else {
                // GoogleDrive items take the two-step path: preview first, full resolution
                // afterwards.
                if (item.getSource() == Source.GoogleDrive) {
                    loadGdriveImage();
                } else {
                    loadImage2(item.getPreview(), imageLoader);
                }
            }
        }

        // Update the low resolution warning once the views are laid out
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLowResolutionWarning(sizeType, item, null);
            }
        }, 300);
    }

    /**
     * Decodes imageUri close to screen size, using power-of-two sampling through IN_SAMPLE_INT and
     * honouring EXIF orientation. Local file: URIs skip the disk cache; failures are ignored.
     */
    private void loadImage2(String imageUri, ImageLoader imageLoader) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .considerExifParams(true)
                .cacheOnDisk(!imageUri.startsWith("file:"))
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();

        Uri.parse(imageUri);
        imageLoader.loadImage(imageUri, imageLoadSize, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                // Do nothing
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Storing the bitmap lets later refreshes and the edit buttons use it.
                EditorActivity.this.bitmap = bitmap;
                // Use relative meta instead
                PhotoEditHelperBase.ImageMeta relativeMeta = null;
                // When a helper already exists, as when the full-resolution image replaces a
                // preview, its relative meta is carried over so the crop stays where it was. On a
                // first load there is none, and showBitmap falls back to the saved meta.
                if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
                    relativeMeta = imageTouchView.getMaskHelper().getRelativeMeta();
                }
                showBitmap(bitmap, relativeMeta);
            }
        });
    }

    /**
     * Sets the bitmap and builds a new FitFillPhotoEditHelper for the current size: view size,
     * bleed, frame size, bitmap dimensions and face info, then the meta from the argument, the
     * item's saved edit info, or a reset. Its geometry places frameView, the grid and the warning
     * frame, and the helper is then handed to imageTouchView. Must run after rootLayout has been
     * laid out.
     */
    private void showBitmap(Bitmap bitmapInput, PhotoEditHelperBase.ImageMeta meta) {
        imageTouchView.setImageBitmap(bitmapInput);

        // Calculate the frame size for current size
        SizeTypeManager.SizeTypeDescription sizeDesc = SizeTypeManager.sharedController().findSizeTypeDescription(sizeType);
        // The frame follows the photo's orientation: for a description 4 wide and 6 high, a
        // 3000x2000 bitmap turns the frame into 6x4. A nearly square bitmap also gets the wider
        // frame unless the size is a wallet type, and a portrait bitmap turns a landscape frame
        // upright.
        float orientedSizeWidth = sizeDesc.width;
        float orientedSizeHeight = sizeDesc.height;
        if ((!SizeTypeManager.isWalletType(sizeDesc.sizeType) && FitFillPhotoEditHelper.isAlmostSquareBitmap(bitmapInput) && orientedSizeWidth < orientedSizeHeight)
                || (bitmapInput.getWidth() > bitmapInput.getHeight() && orientedSizeWidth < orientedSizeHeight)
                || (bitmapInput.getWidth() < bitmapInput.getHeight() && orientedSizeWidth > orientedSizeHeight)) {
            // Swap the width and height for preview
            float temp = orientedSizeWidth;
            orientedSizeWidth = orientedSizeHeight;
            orientedSizeHeight = temp;
        }

        RectF bleedingRect = new RectF(32f, 32f, 32f, 32f);

        // Init all sizes needed
        FitFillPhotoEditHelper imageMaskHelper = new FitFillPhotoEditHelper();

        imageMaskHelper.setViewSize(new SizeF(rootLayout.getWidth(), rootLayout.getHeight()));
        imageMaskHelper.setBleeding(bleedingRect);
        imageMaskHelper.setFrameSize(new SizeF(orientedSizeWidth, orientedSizeHeight));
        imageMaskHelper.setSizeType(sizeDesc.sizeType);
        imageMaskHelper.setBitmap(new PhotoEditHelperBase.BitmapObject(null, bitmapInput.getWidth(), bitmapInput.getHeight()));

        imageMaskHelper.initFaceInfo(item);

        if (meta == null) {
            // Use cached meta from pref
            PhotoEditHelperBase.ImageMeta cachedMeta = item.getEditInfo(sizeType);
            if (cachedMeta == null) {
                // init meta only
                imageMaskHelper.ResetMeta();
            } else {
                imageMaskHelper.setRelativeMeta(cachedMeta);
            }

        } else {
            imageMaskHelper.setRelativeMeta(meta);
        }

        // The content rect comes from the helper's original edge rect, set before the border is
        // styled.
        frameView.setContentRect(imageMaskHelper.getOriginalEdgeRect());
        // Prints with a photo frame use the helper's frame width and default color; other prints
        // get the thin white border.
        if(imageMaskHelper.hasPhotoFrame()) {
            imageMaskHelper.setPhotoFrame(true);
            frameView.setHasPhotoFrameFlag(true);
            frameView.setBorderWidth(imageMaskHelper.getFrameInPoint());
            frameView.setBorderColor(imageMaskHelper.defaultFrameColor);
        } else {
            imageMaskHelper.setPhotoFrame(false);
            frameView.setHasPhotoFrameFlag(false);
            frameView.setBorderWidth(borderWidth);
            frameView.setBorderColor(0xFFFFFFFF);
        }
        frameView.setMaskColor(0x80000000);

        if (SizeTypeManager.isEaselType(sizeDesc.sizeType)) {
            // Easel sizes need a bleeding in some regions
            if(RegionHelper.isUS()){
                // E.g. an edge width of 800 and a frame width of 5 give 800*0.25/2/5 = 20 in the
                // US, or 800*0.236/2/5 = 18.88 for UK or IE; other regions get no easel bleed.
                float inHeight = imageMaskHelper.getEdgeRect().width()*0.25f/2/orientedSizeWidth;
                frameView.setNeedEaselBleeding(true);
                frameView.setEaselBleeding(inHeight);
            }
            else if(RegionHelper.isUK() || RegionHelper.isIE()){
                float inHeight = imageMaskHelper.getEdgeRect().width()*0.236f /2/orientedSizeWidth;
                frameView.setNeedEaselBleeding(true);
                frameView.setEaselBleeding(inHeight);
            }
            else {
                frameView.setNeedEaselBleeding(false);
            }
        } else {
            frameView.setNeedEaselBleeding(false);
        }

        frameView.preProcessAfterInit();
        frameView.invalidate();

        // Move overlayGrid frame with frameview
        RectF frameRect = frameView.getFrameRect();
        // The grid is sized and placed from the frame rect read after the frame view is
        // configured, so these steps must follow that setup.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) frameRect.width(), (int) frameRect.height());
        layoutParams.leftMargin = (int) frameRect.left;
        layoutParams.topMargin = (int) frameRect.top;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        overlayGrid.setLayoutParams(layoutParams);

        overlayGrid.bringToFront();
        overlayGrid.invalidate();

        // Low Resolution warning
        warningFrame.setLayoutParams(layoutParams);

        // The helper is handed over last, so imageTouchView starts from the fully configured
        // geometry and meta.
        imageTouchView.setInitialMaskHelper(imageMaskHelper);

        // The filter button shows the color icon while gray is active, and the black-and-white
        // icon otherwise.
        if (imageMaskHelper.getCurrentMeta() != null && imageMaskHelper.getCurrentMeta().filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray) {
            filterButton.setImageResource(R.drawable.ic_action_filter_color);
        } else {
            filterButton.setImageResource(R.drawable.ic_action_filter_bw);
        }
    }

    /**
     * Clamps the crop with applyNoBlankLimit, then stores the relative meta on the item for the
     * current size, then notifies listener. When the item or helper is missing, nothing is stored,
     * but listener is still told.
     */
    private void saveEdits() {
        if (item != null) {
            if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
                imageTouchView.getMaskHelper().applyNoBlankLimit();
                item.setEditInfo(sizeType, imageTouchView.getMaskHelper().getRelativeMeta());
            }
        }
        if (listener != null) {
            listener.onPhotoEdited();
        }
        if (photoFramesBackup != null) {
            photoFramesBackup = ShoppingCart.getInstance().getPhotoFramesInfo();
            ShoppingCart.getInstance().savePhotoFramesInfo(photoFramesBackup);
            photoFramesBackup = null;

            if (listener != null)
                listener.onAllPrintsFrameChanged();
        }

    }

    /**
     * Every configuration change requests portrait again; errors are only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig ) {
        try {
            super.onConfigurationChanged(newConfig);
            // Lock orientation to portrait
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
        catch (Exception e){

            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * The static listeners are cleared here. onResume restores the ones this editor started with.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Restore the permanent menu key state
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            // Restores the flag only when onCreate managed to save it.
            if (menuKeyField != null && permanentMenuKeyState != null && permanentMenuKeyState.length > 0) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, permanentMenuKeyState[0]);
            }
            if (photoFramesBackup != null) {
                ShoppingCart.getInstance().loadPhotoFramesInfo(photoFramesBackup);
            }
        } catch (Exception ex) {
            // Ignore
        }

        // Cancelling the download keeps onPostExecute from loading the full image after the editor
        // has gone to the background.
        if (gdriveTask !=null )
            gdriveTask.cancel(true);

        quantityListener = null;
        itemNewSizeListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts back the listeners saved in onCreate, so an editor returning to the foreground has
        // them again; TrackerHelper logs an Editor view on every resume.
        quantityListener = startQuantityListener;
        itemNewSizeListener = startItemNewSizeListener;
        TrackerHelper.sendTaplyticsView(this,"Editor");
    }

    /**
     * Called by ImageTouchView on each change. The warning is recomputed from the live relative
     * meta, so zooming past the photo's resolution shows it right away.
     */
    @Override
    public void imageChanged(View sender) {
        setDirty(true);
        if (item != null) {
            if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
                updateLowResolutionWarning(sizeType, item, imageTouchView.getMaskHelper().getRelativeMeta());
            }
        }
    }

    /**
     * Keeps the dirty flag and the save button in step; exceptions from the button update are
     * printed and ignored.
     */
    private void setDirty(boolean dirty) {
        try {
            this.dirty = dirty;
            updateSaveButton(dirty);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dirty enables the button with white text; clean disables it and uses the disabled
     * radio-button color.
     */
    private void updateSaveButton(boolean dirty) {
        if (dirty) {
            if (saveButton != null) {
                saveButton.setEnabled(true);
                saveButton.setTextColor(0xFFFFFFFF);
            }
        } else {
            if (saveButton != null) {
                saveButton.setEnabled(false);
                saveButton.setTextColor(ContextCompat.getColor(this, R.color.radio_button_disable_color));
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////

    private String getGdriveCachePath(String urn) {
        // Places the file in a gdrive folder under the image loader's cache directory, named by a
        // hash of the URN plus .jpg, so each URN maps to one stable path.
        return String.format("%s/%s", StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive") + File.separator + HashUtils.getStringHash(urn) + ".jpg";
    }

    /**
     * A cached full-resolution file is loaded directly. Otherwise the preview is shown first with
     * EXACTLY scaling and null meta, then a GdriveLoadTask fetches the full image, whose result
     * goes through loadImage2 and keeps the current crop. Any earlier task is cancelled first.
     */
    private void loadGdriveImage() {
        String cachePath = getGdriveCachePath(item.getUri());
        if (new File(cachePath).exists()) {
            // Cached full resolution image exists
            loadImage2(ImageDownloader.Scheme.FILE.wrap(cachePath), ImageLoader.getInstance());
        } else {
            // Load preview first
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                    .build();

            ImageLoader.getInstance().loadImage(item.getPreview(), imageLoadSize, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    // Do nothing
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    EditorActivity.this.bitmap = bitmap;
                    showBitmap(EditorActivity.this.bitmap, null);

                    // Get the full resolution image
                    if (gdriveTask != null) {
                        gdriveTask.cancel(true);
                    }
                    gdriveTask = new GdriveLoadTask();
                    AsyncTaskCompat.execute(gdriveTask, item.getUri());
                }
            });
        }
    }

    /**
     * Downloads params[0] into the cache and returns a local path, or null when the URL is null or
     * all three attempts fail.
     */
    private class GdriveLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String imageUrl = params[0];
            if (imageUrl != null) {
                // Pull image from url
                String tempDir = String.format("%s/%s", StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive");
                String cachePath = getGdriveCachePath(imageUrl);
                // A file cached in the meantime is reused without downloading.
                if (new File(cachePath).exists()) {
                    return cachePath;
                }
                // If target cache file does not exist, we pull the image and rename it
                new File(tempDir).mkdirs();
                // Each attempt downloads to a fresh temp file in the same folder and renames it
                // onto the cache path. If the rename fails, the temp path is returned, so the
                // image still loads but not from its cache name. A failed or throwing attempt
                // deletes its temp file.
                for (int i = 0; i < 3; i++) {
                    File tempImage = null;
                    try {
                        tempImage = File.createTempFile("source", ".jpg", new File(tempDir));
                        if (HttpHelper.pull(imageUrl, tempImage.getAbsolutePath())) {
                            if (tempImage.renameTo(new File(cachePath))) {
                                return cachePath;
                            } else {
                                return tempImage.getAbsolutePath();
                            }
                        }
                        tempImage.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (tempImage != null) {
                            tempImage.delete();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null result leaves the preview in place.
            if (s != null) {
                loadImage2(ImageDownloader.Scheme.FILE.wrap(s), ImageLoader.getInstance());
            }
            super.onPostExecute(s);
        }
    }

    /**
     * Click handler for the edit buttons. Each action needs a loaded bitmap and marks the editor
     * dirty; gray also refreshes the filter icon from the helper's new meta.
     */
    public void editorOnClick(View v){
        switch (v.getId()){
            case R.id.menuFlip: {
                if (imageTouchView != null && bitmap != null) {
                    imageTouchView.flipBitmapH();
                    setDirty(true);
                }

                break;
            }

            case R.id.menuGray: {
                if (imageTouchView != null && bitmap != null) {

                    imageTouchView.filterEffectBitmap();
                    // Check meta for toggle icons
                    FitFillPhotoEditHelper maskHelper = imageTouchView.getMaskHelper();
                    if (maskHelper != null && maskHelper.getCurrentMeta() != null && maskHelper.getCurrentMeta().filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray) {
                        filterButton.setImageResource(R.drawable.ic_action_filter_color);
                    } else {
                        filterButton.setImageResource(R.drawable.ic_action_filter_bw);
                    }
                    setDirty(true);
                }
                break;
            }

            case R.id.menuRotate: {
                if (imageTouchView != null && bitmap != null) {
                    imageTouchView.rotateCCW90();
                    setDirty(true);
                }
                break;
            }
        }

    }
}
