/*
 * Supplies the cells of a drag-and-drop grid that shows the current photo book's pages, with an
 * add-page and tip cell at position 0, a trash-bin cell at the last position, the front cover at
 * position 1, the rear cover second from last, and inner pages alternating left and right in
 * between. setCellWidth drives initSizeValues, which turns the cell width into pixel sizes for
 * backgrounds, frames, labels and buttons. getView and bindPageItem then build or refresh cells
 * from those sizes, reusing WDPageView instances kept in a soft-referenced LRU cache keyed by each
 * page's toString. The drag callbacks and the merge path change the book through
 * PhotoBookPageHelper and PhotoBook, then report back through the handler, PageActionListener or a
 * local broadcast. The mode field decides the edit and drag flags and whether add or delete
 * buttons appear.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.PageTemplateMatcher;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookPageHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

/**
 * Keeps all layout sizes as instance state that initSizeValues recomputes, so any change to width,
 * orientation or spine must be followed by a recompute before cells are rebound.
 */
public class ArrangePageAdapter extends BaseAdapter implements ArrangePageActions {
    private static final String TAG = "ArrangePageAdapter";

    /**
     * Evaluated once when the class initializes, using whatever context
     * PurpleRainApp.getLastInstance returns at that moment; twice this margin is the horizontal
     * space left around each page thumbnail.
     */
    public static final float EDGE_MARGIN_PX = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);
    /**
     * Vertical gap above every page frame, spine container and background; the cover and rear
     * background tops are derived by subtracting their top offsets from it.
     */
    public static final int GAP_PX = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);

    // Layout sizes based on template
    public static int SPINE_GAP = 35;
    public static int LEFT_EDGE_GAP = 28;
    public static int TIP_GAP = 12;

    /**
     * These raw numbers are added to or scaled against the page width in computeLayoutSizes to
     * size the cover art that has a spine, letting the art overhang the page area.
     */
    public static int COVER_WIDTH_EXTRA = 75;
    public static int COVER_TOP_OFFSET = 30;
    public static int COVER_RIGHT_OFFSET = 47;
    public static int BOTTOM_GAP = 28;
    public static int SINGLE_PAGE_WIDTH = 507;
    public static int SINGLE_PAGE_HEIGHT = 348;
    /**
     * Worked value: 507 − 75 − 47 = 385. Because these statics are computed once at class load,
     * changing a base value later does not update this result.
     */
    public static int COVER_FRONT_WIDTH = SINGLE_PAGE_WIDTH - COVER_WIDTH_EXTRA - COVER_RIGHT_OFFSET;
    /**
     * Worked value: 348 − 30 − 28 = 290.
     */
    public static int COVER_FRONT_HEIGHT = SINGLE_PAGE_HEIGHT - COVER_TOP_OFFSET - BOTTOM_GAP;

    /**
     * Rear-cover and spineless-front art measurements; the non-default dimension branch adds these
     * offsets straight to the page width as pixels.
     */
    public static int REAR_WIDTH_EXTRA = 38;
    public static int REAR_TOP_OFFSET = 30;
    public static int REAR_RIGHT_OFFSET = 39;
    public static int REAR_BOTTOM_GAP = 28;
    public static int SPREAD_WIDTH = 465;
    public static int SPREAD_HEIGHT = 348;
    /**
     * Worked value: 465 − 38 − 39 = 388.
     */
    public static int SPREAD_INNER_WIDTH = SPREAD_WIDTH - REAR_WIDTH_EXTRA - REAR_RIGHT_OFFSET;
    /**
     * Worked value: 348 − 30 − 28 = 290.
     */
    public static int SPREAD_INNER_HEIGHT = SPREAD_HEIGHT - REAR_TOP_OFFSET - REAR_BOTTOM_GAP;

    /**
     * Measurements for the default-dimension branch, where SPINE_FRONT_WIDTH serves as the
     * reference width that every art size is scaled against.
     */
    public static int FRONT_WIDTH_EXTRA = 40;
    public static int FRONT_TOP_OFFSET = 30;
    public static int FRONT_RIGHT_OFFSET = 37;
    public static int FRONT_BOTTOM_GAP = 28;
    public static int SPINE_SPREAD_WIDTH = 465;
    public static int SPINE_SPREAD_HEIGHT = 348;
    /**
     * Worked value: 465 − 40 − 37 = 388. This is the divisor for the scale in computeLayoutSizes,
     * so a page 388 pixels wide draws all art at scale 1.
     */
    public static int SPINE_FRONT_WIDTH = SPINE_SPREAD_WIDTH - FRONT_WIDTH_EXTRA - FRONT_RIGHT_OFFSET;
    /**
     * Worked value: 348 − 30 − 28 = 290.
     */
    public static int SPINE_FRONT_HEIGHT = SPINE_SPREAD_HEIGHT - FRONT_TOP_OFFSET - FRONT_BOTTOM_GAP;

    public static int TIP_MARGIN_LEFT = 7;
    public static int TIP_MARGIN_TOP = 4;
    public static int TIP_MARGIN_RIGHT = 7;
    public static int TIP_MARGIN_BOTTOM = 10;
    public static int LANDSCAPE_WIDTH = 550;
    public static int LANDSCAPE_HEIGHT = 417;
    /**
     * Worked value: 550 − 7 − 7 = 536.
     */
    public static int LANDSCAPE_INNER_WIDTH = LANDSCAPE_WIDTH - TIP_MARGIN_LEFT - TIP_MARGIN_RIGHT;
    /**
     * Worked value: 417 − 4 − 10 = 403.
     */
    public static int LANDSCAPE_INNER_HEIGHT = LANDSCAPE_HEIGHT - TIP_MARGIN_TOP - TIP_MARGIN_BOTTOM;

    /**
     * Added to the scaled page height in the non-default branch of computeLayoutSizes, which makes
     * the left and right page backgrounds taller than the page image.
     */
    public static int TEXT_TOP_OFFSET = 52;

    /**
     * Action mode. 0 is normal mode and shows no add or delete buttons. 1 and 2 turn off page edit
     * and drag and show add or delete buttons. 3 keeps edit and drag on, like 0. Change it through
     * setMode so the cache and flags follow.
     */
    private int mode = 0;

    /**
     * Both drawables are reloaded from resources on every setupPageButton call in their mode.
     */
    private BitmapDrawable addPageDrawable = null;
    private BitmapDrawable deletePageDrawable = null;

    /**
     * Adapter position that getView draws INVISIBLE while it keeps its place in the grid; -1 hides
     * nothing.
     */
    private int hiddenIndex = -1;
    /**
     * Read only in setupTrashBinItem; when false, the trash-bin layout is GONE outside modes 1 and
     * 2.
     */
    private boolean trashBinVisible = false;

    /**
     * While true, getView ignores recycled views and inflates a fresh one for every call, so every
     * cell goes through full setup during a drag.
     */
    private boolean dragging = false;
    /**
     * Changes button size and tip text visibility, and is compared with PageItemHolder.bound to
     * force a full rebuild of cells set up under the other value.
     */
    private boolean landscape = false;
    /**
     * Chooses between the spined and spineless front-cover art and sizes; notifyDataSetChanged
     * re-reads it from the current book.
     */
    private boolean hasCoverSpine = false;
    /**
     * Bumped by notifyDataSetChanged when the spine flag changes; a holder whose generation
     * differs gets full setup on its next getView.
     */
    private int layoutGeneration = 0;

    /**
     * Cell width given to setCellWidth. It stays 0 until then, and getView returns cells
     * unconfigured while it is not positive.
     */
    private float viewWidth;
    private float viewHeight;

    private LayoutInflater inflater;

    /**
     * Holds the same value that loadPageView treats specially as a position.
     */
    private final int addPagePosition = 1001;
    /**
     * At most 30 page views, keyed by WDPage.toString(). Entries are soft references, so the
     * collector may clear a view; loadPageView then builds a new one.
     */
    private LruCache<String, SoftReference<WDPageView>> pageViewCache = new LruCache<String, SoftReference<WDPageView>>(30);

    private Context context;
    /**
     * The caller's list object itself, indexed by adapter position including the add and trash
     * cells; loadPageView overwrites entries with the page taken from each newly built view.
     */
    private ArrayList<SoftReference<WDPage>> pages = new ArrayList<SoftReference<WDPage>>();
    private DisplayMetrics displayMetrics;

    /**
     * -2 means no add-page cell was recorded. setupPageView stores the position of any page whose
     * type is AddPage, and getIndexOfAddNewPage resets it to -2 when the internal page count is
     * even.
     */
    private int addPageIndex = -2;
    /**
     * Receives message code 2001 after each page view is attached, 1003 from add buttons and 1002
     * after a reorder; sends are wrapped in try blocks that only log failures.
     */
    private Handler handler;
    private PageActionListener pageListener = null;

    /**
     * Applied when a page view is created in loadPageView, so a change only reaches views built
     * after the cache is cleared.
     */
    boolean allowPageEdit = true;
    boolean allowPageDrag = true;

    /**
     * Background size and top for inner left and right pages; the width is also the default
     * background width for the covers before they override it.
     */
    private int pageWidthPx = 0;
    private int pageHeightPx = 0;
    private int pageTopPx = 0;

    /**
     * Rear-cover background size and offsets. The right margin is negative so the art can extend
     * past the cell's right edge.
     */
    private int rearWidthPx = 0;
    private int rearHeightPx = 0;
    private int rearTopPx = 0;
    private int rearRightPx = 0;
    private int rearGravity = Gravity.LEFT | Gravity.TOP;

    /**
     * Front-cover background size and offsets. The left margin is negative so the art can extend
     * past the cell's left edge.
     */
    private int frontWidthPx = 0;
    private int frontHeightPx = 0;
    private int frontTopPx = 0;
    private int frontLeftPx = 0;
    private int frontGravity = Gravity.LEFT | Gravity.TOP;

    /**
     * Left margin of the spine container in the front-cover cell; computeLayoutSizes only updates
     * it when hasCoverSpine is true.
     */
    private int spineLeftPx = 0;

    /**
     * Page image rectangle at origin 0,0: width is the cell width minus twice EDGE_MARGIN_PX, and
     * height is that width times LayoutConstants.PAGE_ASPECT_RATIO.
     */
    private RectF pageBounds;
    /**
     * Taken from the current book, or from the default dimension when there is no book; it picks
     * the sizing branch in computeLayoutSizes.
     */
    private String dimensionVersion = null;

    /**
     * Label row geometry: the label spans the page width, sits under the page image, and is pushed
     * to one side by the side margin.
     */
    private int textWidthPx = 0;
    private int textTopPx = 0;
    private int textSideMarginPx = 0;

    /**
     * Frame size and size of newly built page views; both pairs equal pageBounds truncated to int.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    private int pageViewWidthPx = 0;
    private int pageViewHeightPx = 0;

    /**
     * Add/delete button size. The halves let setupPageButton center the button on the page frame's
     * top outer corner.
     */
    private int buttonWidthPx = 0;
    private int buttonHeightPx = 0;
    private float buttonHalfWidth = 0f;
    private float buttonHalfHeight = 0f;

    /**
     * The sizes computed here start from a viewWidth of 0, so they only become usable after
     * setCellWidth recomputes them with the real cell width.
     */
    public ArrangePageAdapter(Context context, ArrayList<SoftReference<WDPage>> pages, Handler handler, PageActionListener pageListener) {
        super();

        this.context = context;
        this.pages = pages;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
        this.pageListener = pageListener;

        // Filled with the default display's metrics through the window service; later code in this
        // class does not read it.
        displayMetrics = new DisplayMetrics();

        ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        // Has cover spine
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        // With no current book the spine flag starts false; notifyDataSetChanged later re-reads it
        // from the book.
        hasCoverSpine = (photoBook != null && photoBook.isCoverSpineSet());

        initSizeValues();
        initPageViewFlags();
    }

    /**
     * Drops every cached page view so the next getView builds new ones with the current sizes and
     * flags; the same as clearCache.
     */
    public void clearPageViewCache() {
        if (pageViewCache != null) {
            pageViewCache.evictAll();
        }
    }

    /**
     * Six types, 0 to 5, matching the values getItemViewType can return.
     */
    @Override
    public int getViewTypeCount() {
        return 5 + 1;
    }

    /**
     * The checks run in order: 0 is the add cell (4), the last position is the trash (5), second
     * from last is the rear cover (1), other even positions are left pages (2), 1 is the front
     * cover (0), and the rest are right pages (3). Example with 8 cells: 0→4, 7→5, 6→1, 2 and 4→2,
     * 1→0, 3 and 5→3. With 3 cells, position 1 is second from last and so is typed 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 4;
        }

        if (position == (getCount() - 1)) {
            return 5;
        }

        if (position == (getCount() - 2)) {
            return 1;
        }

        if (position % 2 == 0) {
            return 2;
        }

        if (position == 1) {
            return 0;
        }

        return 3;
    }

    /**
     * Counts the supplied list as is, so it must hold one entry per grid cell, including the add
     * cell and the trash cell.
     */
    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    /**
     * The id is the position, so ids follow slots and not pages when pages move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Chooses between full setup and a lighter rebind, then applies the saved-page flag and the
     * hidden-position visibility. Position maps to a page index as follows: the last cell uses
     * position − 2, position 0 uses 0, and the rest use position − 1. With 8 cells, position 7 and
     * position 6 both map to index 5, and position 3 maps to index 2.
     */
    @SuppressWarnings("ConstantConditions")
	@Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final int pageIndex;
        boolean needBind = false;

        try {
            if (position == (getCount() - 1)) {
                pageIndex = position - 2;
            } else if (position == 0) {
                pageIndex = position;
            } else {
                pageIndex = position - 1;
            }

            // During a drag, a recycled view could still show a page that has since moved, so a
            // new view is inflated instead.
            if (dragging) {
                view = inflater.inflate(R.layout.wd_arrangepage_grid_item, parent, false);
                needBind = true;
            } else if (view == null) {
                view = inflater.inflate(R.layout.wd_arrangepage_grid_item, parent, false);
                needBind = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        try {
            final PageItemHolder holder;
            if (needBind) {
                holder = createPageItemHolder(view);
            } else {
                holder = (PageItemHolder) view.getTag();
                // bound records the landscape flag in force when the view was last fully set up. A
                // view set up under the other orientation is rebuilt from scratch, because label,
                // frame and button sizes all depend on that flag.
                // A view whose full setup never completed, or predates a layout change, is rebuilt
                // too.
                needBind = (holder.generation != layoutGeneration) || (holder.bound != landscape);
                // The light path calls setupPageView, setupPageLabel and setupPageButton;
                // background and frame layout stay as the last full setup left them.
                if (!needBind) {
                    bindPageItem(view, holder, position, pageIndex);
                }
            }

            // Returning here skips writing bound and generation, so once a width is set, the same
            // view still gets full setup on a later call.
            if (viewWidth <= 0) {
                return view;
            }

            // Background, label and frame come first because they depend only on position and
            // sizes. The label is set up again at the end, after setupPageView may have shown the
            // low-res warning, because the label's click behaviour depends on that warning's
            // visibility.
            if (needBind) {
                setPageBackground(holder, position);
                setupPageLabel(holder, position);
                setupPageFrame(holder, position);
                // Reset before the content is set up; setupLowResWarning inside setupPageView
                // shows it again if the page needs it.
                holder.lowResWarning.setVisibility(View.GONE);

                AppLogger.d(TAG, "getView--->count = " + getCount() + ", position = " + position + ", pageIndex = " + pageIndex + ", ChildCount = " + parent.getChildCount());

                // The add cell carries no page view. The trash cell and the page cells are told
                // apart by comparing with the last position.
                if (position == 0) {
                    setupAddPageItem(holder);
                } else {
                    if (position == (getCount() - 1)) {
                        setupTrashBinItem(holder, position);
                    } else {
                        // Page index
                        ((DragGridItemView) view).setIndex(pageIndex);

                        // A missing book or page leaves the grid item's flags as they were; the
                        // page view is still set up below.
                        final PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();

                        if (photoBook != null) {
                            WDPage wdPage = photoBook.getPage(pageIndex);
                            if (wdPage != null) {
                                // True when the page has a photo or caption. Front and rear covers
                                // whose template is text-only are forced to false before the value
                                // is passed to setHasPhotoAdded.
                                boolean isTextOnlyTemplate = wdPage.hasPhotoOrCaptionAdded();

                                if (wdPage.isCoverFront() || wdPage.isCoverRear()) {
                                    if (wdPage.getLayoutTemplate() != null && wdPage.getLayoutTemplate().isTextOnlyTemplate()) {
                                        isTextOnlyTemplate = false;
                                    }
                                }

                                // Has photos flag
                                ((DragGridItemView) view).setHasPhotoAdded(isTextOnlyTemplate);

                                // Set Slot Count
                                if(((DragGridItemView) view).hasPhotoAdded()) {
									((DragGridItemView) view).setPhotoSlotCount(wdPage.getLayoutTemplate().getSlotCount());
								}

                                ((DragGridItemView) view).setIsTextOnly(wdPage.isTemplateTextOnly());
                            }
                        }

                        // Content first, then the button, which reads the frame's layout params
                        // set by setupPageFrame, then the label, which reads the warning
                        // visibility set during content setup.
                        setupPageView(holder, position, pageIndex);
                        setupPageButton(holder, position, pageIndex);
                        setupPageLabel(holder, position);
                    }
                }

                // Reached only on the full-setup path; the light path leaves both fields
                // untouched.
                holder.bound = landscape;
                holder.generation = layoutGeneration;
            }

            // Runs for every cell, the add and trash cells included, using the mapped page index.
            // The first cell drawn for a page flagged as edited outside clears that flag and saves
            // the page.
            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (photoBook != null) {
                final WDPage wdPage = photoBook.getPage(pageIndex);
                if (wdPage.isPhotoEditedOutside()) {
                    wdPage.setPhotoEditedOutside(false);
                    wdPage.doSave();
                }
            }

            // Keeps the hidden cell in the layout so the grid does not reflow during a drag.
            if (position == hiddenIndex) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }

            // Height as the view reports it at this point; it is 0 for a view not yet laid out.
            viewHeight = view.getHeight();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    /**
     * Looks up each subview once and stores them in the view's tag; the new holder has generation
     * -1, so it never passes the reuse check until a full setup completes.
     */
    private PageItemHolder createPageItemHolder(View view) {
        PageItemHolder holder = new PageItemHolder();

        holder.addDeleteButton = (ImageView) view.findViewById(R.id.button_addordeletepage);
        holder.lowResWarning = (ImageView) view.findViewById(R.id.design_book_warning);
        holder.trashBinIcon = (ImageView) view.findViewById(R.id.image_trashbin);
        holder.backgroundImage = (ImageView) view.findViewById(R.id.layout_bg);
        holder.contentLayout = (FrameLayout) view.findViewById(R.id.layout_content);
        holder.tipLayout = (FrameLayout) view.findViewById(R.id.layout_tip);
        holder.spineClickArea = (LinearLayout) view.findViewById(R.id.spine_clickarea);
        holder.trashBinLayout = (FrameLayout) view.findViewById(R.id.layout_trashbin);
        holder.pageViewContainer = (LinearLayout) view.findViewById(R.id.item_pageview);
        holder.spineContainer = (LinearLayout) view.findViewById(R.id.item_pageview_spine);
        holder.pageLabel = (TextView) view.findViewById(R.id.item_text);
        holder.tipText = (AutofitTextView) view.findViewById(R.id.txt_tip);
        holder.tipChangeOrderText = (AutofitTextView) view.findViewById(R.id.txt_tip_changeorder);
        holder.trashBinText = (TextView) view.findViewById(R.id.item_trashbin_text);

        view.setTag(holder);

        return holder;
    }

    /**
     * Light rebind for a recycled cell already set up under the current orientation and layout
     * generation. All four page types share setupPageView; the add and trash cells get their own
     * setup and skip the index, flag and button steps.
     */
    @SuppressWarnings("ConstantConditions")
	private void bindPageItem(View view, PageItemHolder holder, final int position, int pageIndex) {
        holder.lowResWarning.setVisibility(View.GONE);

        final int type = getItemViewType(position);
        switch (type) {
            case 0: // FRONT COVER
                setupPageView(holder, position, pageIndex);
                break;

            case 1: // BACK COVER
                setupPageView(holder, position, pageIndex);
                break;

            case 2: // LEFT PAGES
                setupPageView(holder, position, pageIndex);
                break;

            case 3: // RIGHT PAGES
                setupPageView(holder, position, pageIndex);
                break;

            case 4: // ADD PAGE
                setupAddPageItem(holder);
                break;

            case 5: // TRASH BIN
                setupTrashBinItem(holder, position);
                break;

            default:
                break;
        }

        if (type != 4 && type != 5) {
            final DragGridItemView gridItemView = (DragGridItemView) view;
            gridItemView.setIndex(pageIndex);

            final PhotoBook	photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if(photoBook != null) {
                WDPage wdPage = photoBook.getPage(pageIndex);
                if(wdPage != null) {
                    // Same rule as in getView: photo or caption present, except covers with a
                    // text-only template, which get false.
                    boolean isTextOnlyTemplate = wdPage.hasPhotoOrCaptionAdded();

                    if(wdPage.isCoverFront() || wdPage.isCoverRear()) {
                        if(wdPage.getLayoutTemplate() != null && wdPage.getLayoutTemplate().isTextOnlyTemplate()) {
                            isTextOnlyTemplate = false;
                        }
                    }

                    // Has photos flag
                    gridItemView.setHasPhotoAdded(isTextOnlyTemplate);

                    // getLayoutTemplate() is read here only when the flag above is true.
                    if (gridItemView.hasPhotoAdded()) {
						gridItemView.setPhotoSlotCount(wdPage.getLayoutTemplate().getSlotCount());
					}

                    gridItemView.setIsTextOnly(wdPage.isTemplateTextOnly());
                }
            }
        }

        // Set Page Label
        setupPageLabel(holder, position);

        if(type != 4 && type != 5) {
            setupPageButton(holder, position, pageIndex);
        }
    }

    /**
     * Init size values
     * */
    public void initSizeValues() {
        // Example: viewWidth 400 and EDGE_MARGIN_PX 30 give a page width of 340, and the height is
        // 340 × PAGE_ASPECT_RATIO. A zero viewWidth gives a negative width, which is why the
        // constructor-time values are replaced by setCellWidth.
        final float width 	= viewWidth - (EDGE_MARGIN_PX * 2);
        final float height 	= LayoutConstants.PAGE_ASPECT_RATIO * width;

        setBounds(new RectF(0, 0, width, height));

        // The version must be set before computeLayoutSizes, which branches on it.
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if(photoBook != null) {
            dimensionVersion = photoBook.getDimensionVersion();
        }
        else {
            dimensionVersion = DimensionHelper.getInstance().getDefaultDimension().version;
        }

        // DimensionHelper receives the new page width and version before the background drawable
        // lookups in setPageBackground use the same width.
        if(pageBounds != null) {
            DimensionHelper.getInstance().updateBGValue((int) pageBounds.width(), dimensionVersion);
        }

        // All steps read pageBounds or viewWidth set above; computeMarginSizes also reads the
        // landscape flag as it stands at this call.
        computeLayoutSizes();
        computeTextSizes();
        computePageSize();
        computeSpineSize();
        computeMarginSizes();
    }

    /**
     * Init page view flags
     * */
    public void initPageViewFlags() {
        // Modes 1 and 2 turn page editing and dragging off; every other value, 3 included, turns
        // both on.
        if (mode == 1 || mode == 2) {
            allowPageEdit = false;
            allowPageDrag = false;
        } else if (mode == 3) {
            allowPageEdit = true;
            allowPageDrag = true;
        } else {
            allowPageEdit = true;
            allowPageDrag = true;
        }
    }

    /**
     * Compute layout sizes
     * */
    private void computeLayoutSizes() {
        // Two sizing schemes. For non-default dimension versions, pixel offsets are added to the
        // page width and to width × book aspect ratio. For the default version, every art size is
        // scaled by page width ÷ SPINE_FRONT_WIDTH.
        pageWidthPx = (int) pageBounds.width();

        if(!DimensionHelper.getInstance().isDefaultDimensionVersion(dimensionVersion)) {
            final float ratio = getPageAspectRatio();

            // Example: width 340 and ratio r give 340·r + 52, truncated, minus 2dp in pixels.
            pageHeightPx = (int) ((pageWidthPx * ratio) + TEXT_TOP_OFFSET) - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
            pageTopPx = GAP_PX;

            // Example: width 340 gives rear width 340 + 38 + 39 = 417, and a right margin of −39
            // so the art overhangs the right edge by that amount.
            rearWidthPx = (int) (pageBounds.width() + REAR_WIDTH_EXTRA + REAR_RIGHT_OFFSET);
            rearHeightPx = (int) ((pageBounds.width() * ratio) + REAR_TOP_OFFSET + REAR_BOTTOM_GAP);
            rearRightPx = REAR_RIGHT_OFFSET * -1;
            rearTopPx = GAP_PX - REAR_TOP_OFFSET;
            rearGravity = Gravity.RIGHT | Gravity.TOP;

            if(hasCoverSpine) {
                // Example: width 340 gives 340 + 75 + 47 = 462 wide, with a left margin of −75.
                frontWidthPx = (int) (pageBounds.width() + COVER_WIDTH_EXTRA + COVER_RIGHT_OFFSET);
                frontHeightPx = (int) ((pageBounds.width() * ratio) + COVER_TOP_OFFSET + BOTTOM_GAP);
                frontLeftPx = COVER_WIDTH_EXTRA * -1;
                frontTopPx = GAP_PX - COVER_TOP_OFFSET;
                frontGravity = Gravity.LEFT | Gravity.TOP;

                // The spine container starts SPINE_GAP pixels to the right of where the cover art
                // starts.
                spineLeftPx = frontLeftPx + SPINE_GAP;
            }
            else {
                frontWidthPx = (int) (pageBounds.width() + REAR_WIDTH_EXTRA + REAR_RIGHT_OFFSET);
                frontHeightPx = (int) ((pageBounds.width() * ratio) + REAR_TOP_OFFSET + REAR_BOTTOM_GAP);
                frontLeftPx = REAR_WIDTH_EXTRA * -1;
                frontTopPx = GAP_PX - REAR_TOP_OFFSET;
                frontGravity = Gravity.LEFT | Gravity.TOP;
            }
        }
        else {
            // Example: a page width of 388 gives scale 1, a page width of 776 gives scale 2.
            float scale = pageWidthPx / (float) SPINE_FRONT_WIDTH;

            // The inner-page background height here is a fixed fraction of the width, independent
            // of the book's aspect ratio; 388 gives 341.
            pageHeightPx = (int) (pageWidthPx * 0.88f);
            pageTopPx = GAP_PX - 2;

            // REAR
            rearWidthPx = (int) (SPINE_SPREAD_WIDTH * scale);
            // The rear top and right offsets in this branch are taken from the FRONT_* constants.
            // At scale 1: 465 × 348, top GAP_PX − 30, right margin −40.
            rearHeightPx = (int) (SPINE_SPREAD_HEIGHT * scale);
            rearTopPx = (int) (GAP_PX - (FRONT_TOP_OFFSET * scale));
            rearRightPx = ((int) (FRONT_WIDTH_EXTRA * scale)) * -1;
            rearGravity = Gravity.RIGHT | Gravity.TOP;

            if(hasCoverSpine) {
                // COVER
                frontWidthPx = (int) (SINGLE_PAGE_WIDTH * scale);
                // At scale 1: 507 × 348, top GAP_PX − 30, left margin −75, and spine left −75 + 35
                // = −40.
                frontHeightPx = (int) (SINGLE_PAGE_HEIGHT * scale);
                frontTopPx = (int) (GAP_PX - (COVER_TOP_OFFSET * scale));
                frontLeftPx = ((int) (COVER_WIDTH_EXTRA * scale)) * -1;
                frontGravity = Gravity.LEFT | Gravity.TOP;

                spineLeftPx = (int) (frontLeftPx + (SPINE_GAP * scale));
            }
            else {
                // COVER
                frontWidthPx = (int) (SPREAD_WIDTH * scale);
                // At scale 1: 465 × 348, top GAP_PX − 30, left margin −38.
                frontHeightPx = (int) (SPREAD_HEIGHT * scale);
                frontTopPx = (int) (GAP_PX - (REAR_TOP_OFFSET * scale));
                frontLeftPx = ((int) (REAR_WIDTH_EXTRA * scale)) * -1;
                frontGravity = Gravity.LEFT | Gravity.TOP;
            }
        }
    }

    /**
     * Compute text sizes
     * */
    private void computeTextSizes() {
        // Example: viewWidth 400 and a margin of 30 give label width 340, and top = 340 ×
        // PAGE_ASPECT_RATIO + GAP_PX + 2dp, which places it under the page image. The side margin
        // is 400 − 340 = 60.
        textWidthPx = (int) (viewWidth - (EDGE_MARGIN_PX * 2));
        textTopPx = (int) (((viewWidth - (EDGE_MARGIN_PX * 2)) * LayoutConstants.PAGE_ASPECT_RATIO) + GAP_PX)
                    + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);

        textSideMarginPx = (int) (viewWidth - textWidthPx);
    }

    /**
     * Compute page thumbnail size
     * */
    private void computePageSize() {
        // The frame and spine container use this size, so the frame matches the page view built at
        // the same size.
        thumbWidth = (int) pageBounds.width();
        thumbHeight = (int) pageBounds.height();
    }

    /**
     * Compute page view size
     * */
    private void computeSpineSize() {
        // Newly built WDPageViews get this size; getPageViewWidth returns its width.
        pageViewWidthPx = (int) pageBounds.width();
        pageViewHeightPx = (int) pageBounds.height();
    }

    /**
     * Compute button sizes
     * */
    private void computeMarginSizes() {
        // 18dp in landscape, 24dp otherwise, converted to pixels; the half sizes are used to
        // offset the button so its center lies on the frame corner.
        buttonWidthPx = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), landscape ? 18 : 24);
        buttonHeightPx = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), landscape ? 18 : 24);
        buttonHalfWidth = buttonWidthPx / 2f;
        buttonHalfHeight = buttonHeightPx / 2f;
    }

    /**
     * Set page background
     * */
    private void setPageBackground(PageItemHolder holder, int position) {
        // Clears the image for the add and trash cells. Other cells get background art and layout
        // chosen by position: rear cover at second from last, checked before parity, so a rear
        // cover at an even position still gets rear art; left art at other even positions; front
        // art at position 1; right art at the rest. The branch follows the dimension version of
        // the page's own book.
        final ImageView updateView = holder.backgroundImage;
        String bookName = null;
        String dimVersion = null;

        if(position == 0 /* addPage */ || position == getCount() - 1 /* trashbin */) {
            updateView.setImageBitmap(null);
        }
        else {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );

            params.width 	= pageWidthPx;

            try {
                // The page may already be collected from its soft reference; the failure is
                // logged, and bookName and dimVersion stay null.
                WDPage wdPage = pages.get(position).get();
                dimVersion = wdPage.getParent().getDimensionVersion();
                bookName = wdPage.getParent().getName();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AppLogger.d(TAG, "book name = " + bookName + ", dimensionVersion = " + dimVersion);

            // This branch asks DimensionHelper for a drawable by base name and page width; the
            // other branch uses fixed drawable resources.
            if(!DimensionHelper.getInstance().isDefaultDimensionVersion(dimVersion)) {
                final float ratio = getPageAspectRatio();

                // Rear cover page
                if (position == (getCount() - 2)) {
                    params.width 		= rearWidthPx;
                    params.height 		= rearHeightPx;

                    params.rightMargin 	= rearRightPx;
                    params.topMargin 	= rearTopPx;
                    params.gravity 		= rearGravity;

                    DeviceUtils.setImageResource(context, updateView, DimensionHelper.getInstance().getDrawableID(context, "page_cover_rear_bg", (int)pageBounds.width()));
                }
                // Even pages
                else if (position % 2 == 0) {
                    // Left-page art keeps the default pageWidthPx width and is pinned to the
                    // cell's right edge.
                    params.height 		= pageHeightPx;
                    params.topMargin 	= pageTopPx;

                    DeviceUtils.setImageResource(context, updateView, DimensionHelper.getInstance().getDrawableID(context, "page_bg_left", (int)pageBounds.width()));
                    params.gravity 		= Gravity.RIGHT;
                }
                // First page
                else if (position == 1) {
                    params.width 		= frontWidthPx;
                    params.height 		= frontHeightPx;

                    params.leftMargin 	= frontLeftPx;
                    params.topMargin 	= frontTopPx;
                    params.gravity 		= frontGravity;

                    if (hasCoverSpine) {
                        DeviceUtils.setImageResource(context, updateView, DimensionHelper.getInstance().getDrawableID(context, "page_cover_front_bg_withspine", (int)pageBounds.width()));
                    } else {
                        DeviceUtils.setImageResource(context, updateView, DimensionHelper.getInstance().getDrawableID(context, "page_cover_front_bg", (int)pageBounds.width()));
                    }
                }
                // Odd pages
                else {
                    // Right-page art is pinned to the cell's left edge, mirroring the left-page
                    // art.
                    params.height 		= pageHeightPx;
                    params.topMargin 	= pageTopPx;

                    DeviceUtils.setImageResource(context, updateView, DimensionHelper.getInstance().getDrawableID(context, "page_bg_right", (int)pageBounds.width()));
                    params.gravity 		= Gravity.LEFT;
                }

                updateView.setLayoutParams(params);
            }
            else {
                // Rear cover page
                if (position == (getCount() - 2)) {
                    params.width 		= rearWidthPx;
                    params.height 		= rearHeightPx;

                    params.rightMargin 	= rearRightPx;
                    params.topMargin 	= rearTopPx;
                    params.gravity 		= rearGravity;

                    DeviceUtils.setImageResource(context, updateView, R.drawable.page_cover_rear_bg);
                }
                // Even pages
                else if (position % 2 == 0) {
                    params.height 		= pageHeightPx;
                    params.topMargin 	= pageTopPx;

                    DeviceUtils.setImageResource(context, updateView, R.drawable.page_bg_left);
                    params.gravity 		= Gravity.RIGHT;
                }
                // First page
                else if (position == 1) {
                    params.width 		= frontWidthPx;
                    params.height 		= frontHeightPx;

                    params.leftMargin 	= frontLeftPx;
                    params.topMargin 	= frontTopPx;
                    params.gravity 		= frontGravity;

                    if (hasCoverSpine) {
                        DeviceUtils.setImageResource(context, updateView, R.drawable.page_cover_front_bg_withspine);
                    } else {
                        DeviceUtils.setImageResource(context, updateView, R.drawable.page_cover_front_bg);
                    }
                }
                // Odd pages
                else {
                    params.height 		= pageHeightPx;
                    params.topMargin 	= pageTopPx;

                    DeviceUtils.setImageResource(context, updateView, R.drawable.page_bg_right);
                    params.gravity 		= Gravity.LEFT;
                }

                updateView.setLayoutParams(params);
            }
        }
    }

    /**
     * Setup low res warning
     * */
    private void setupLowResWarning(final PageItemHolder holder, final int position) {
        // Skips the add and trash cells. For page cells it builds or fetches the page view and
        // hides the warning unless that view has a low-resolution photo slot.
        if((position == 0) || (position == (getCount() - 1))) {
            return;
        }

        WDPageView pageView = getPageView(position, allowPageEdit, allowPageDrag);

        ImageView imageWarning = holder.lowResWarning;
        if (pageView.hasLowResolutionPhotoSlot()) {
            setupLowResWarningIcon(pageView, imageWarning);
        } else {
            imageWarning.setVisibility(View.GONE);
        }
    }

    /*
    * Whether it's social book
    * */
    private boolean isSocialPhotoBook() {
        // False when no book is current.
        final PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        return photoBook != null && photoBook.isSocialBook();
    }

    /**
     * Setup label
     * */
    private void setupPageLabel(final PageItemHolder holder, final int position) {
        // Sets width and top on every call. The add and trash cells get empty text: the add cell
        // always uses a left margin, and the trash cell uses a left margin when the count is even
        // and a right margin when it is odd. Example: with 8 cells, the trash at 7 gets a left
        // margin; with 9 cells, the trash at 8 gets a right margin.
        TextView textView = holder.pageLabel;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.width 		= textWidthPx;
        layoutParams.topMargin 	= textTopPx;

        if (position == 0 || position == getCount() - 1) {
            textView.setText("");

            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            if (position == 0 || getCount() % 2 == 0) {
                layoutParams.leftMargin 	= textSideMarginPx;
                layoutParams.rightMargin 	= 0;
            } else {
                layoutParams.leftMargin 	= 0;
                layoutParams.rightMargin 	= textSideMarginPx;
            }

            textView.setLayoutParams(layoutParams);
            return;
        }

        // Even cells hold left pages, so the label hugs the right side with the margin on the
        // left; odd cells mirror that.
        if (position % 2 == 0) {
            layoutParams.rightMargin 	= 0;
            layoutParams.leftMargin 	= textSideMarginPx;
            layoutParams.gravity 		= Gravity.TOP | Gravity.RIGHT;
        } else if (position % 2 == 1) {
            layoutParams.leftMargin 	= 0;
            layoutParams.rightMargin 	= textSideMarginPx;
            layoutParams.gravity 		= Gravity.TOP | Gravity.LEFT;
        }

        // Cover labels override the parity gravity and stay left-aligned.
        if (position == 1 || position == getCount() - 2) {
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            textView.setGravity(Gravity.LEFT);

            if (position == getCount() - 2) {
                textView.setText(RegionHelper.getString(R.string.TXT_PAGE_BACK));
            } else {
                textView.setText(RegionHelper.getString(R.string.TXT_PAGE_FRONT));
            }
        } else if (position == 2 || position == getCount() - 3) {
            textView.setText(RegionHelper.getString(R.string.TXT_PAGE_INSIDE));
        } else {
            if (position == 0) {
                textView.setText("");
            } else {
                // Example: position 3 maps to index 2 and reads as page 1; position 5 reads as
                // page 3. Pages of type AddPage get no label.
                int pageIndex = 0;

                if (position == getCount() - 1) {
                    pageIndex = position - 2;
                } else if (position != 0) {
                    pageIndex = position - 1;
                } else {
                    pageIndex = position;
                }

                final WDPage wdPage = PhotoBookPageHelper.instance().validatePage(pageIndex);
                if (wdPage != null && wdPage.getPageType() == WDPage.PageType.AddPage) {
                    textView.setText("");
                } else {
                    textView.setText(String.format(Locale.getDefault(), "%s %d", RegionHelper.getString(R.string.TXT_PAGE), position - 2));
                }
            }
        }

        // Text gravity is set on every call so a recycled cover label does not keep left alignment
        // elsewhere.
        if (position != 1 && position != getCount() - 2) {
            textView.setGravity(Gravity.CENTER);
        }
        textView.setLayoutParams(layoutParams);
        textView.setVisibility(View.VISIBLE);

        // The warning icon's visibility at this moment decides whether the label opens the
        // low-resolution dialog, so this must run after the warning is set.
        final int warningVisibility = holder.lowResWarning.getVisibility();
        if (warningVisibility == View.VISIBLE) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The OK handler does nothing itself; the dialog closes when the button is
                    // pressed.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final String title    = context.getResources().getString(R.string.low_resolution_title);
                    final String message  = context.getResources().getString(R.string.low_resolution_message);

                    builder.setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            });
        } else {
            // setOnClickListener makes the label clickable even for null; a clickable label would
            // take the taps that open the page.
            textView.setOnClickListener(null);
            textView.setClickable(false);
        }
    }

    /**
     * Setup page frame
     * */
    private void setupPageFrame(PageItemHolder holder, final int position) {
        // Places the page frame GAP_PX below the cell top at thumbnail size, on the right edge for
        // even cells and the left edge for odd cells. For position 1 it also shows the spine
        // container or hides it, depending on the spine flag.
        final LinearLayout pageFrame = holder.pageViewContainer;
        final FrameLayout.LayoutParams pageLayoutParams = (FrameLayout.LayoutParams) pageFrame.getLayoutParams();

        pageLayoutParams.topMargin 	= GAP_PX;
        pageLayoutParams.width 		= thumbWidth;
        pageLayoutParams.height 	= thumbHeight;

        // Even pages
        if (position % 2 == 0) {
            pageLayoutParams.gravity = Gravity.RIGHT;
        }
        // Odd pages
        else if (position % 2 == 1) {
            pageLayoutParams.gravity = Gravity.LEFT;
        }

        FrameLayout topFrameLayout = holder.contentLayout;
        // Applies the params through the parent so the frame is laid out again with the new size.
        topFrameLayout.updateViewLayout(pageFrame, pageLayoutParams);

        // Spine container
        if (position == 1) {
            if (hasCoverSpine) {
                LinearLayout spineContainer = holder.spineContainer;

                spineContainer.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams spineLayoutParams = (FrameLayout.LayoutParams) spineContainer.getLayoutParams();

                spineLayoutParams.topMargin 	= GAP_PX;
                // Usually negative, which moves the spine container left of the front-cover frame.
                spineLayoutParams.leftMargin 	= spineLeftPx;
                spineLayoutParams.width 		= thumbWidth;
                spineLayoutParams.height 		= thumbHeight;

                spineLayoutParams.gravity = Gravity.LEFT;
                topFrameLayout.updateViewLayout(spineContainer, spineLayoutParams);
            } else {
                final LinearLayout contaier = holder.spineContainer;
                contaier.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Setup add page item
     * */
    private void setupAddPageItem(final PageItemHolder holder) {
        // The visibility helper shows only the tip; removing children detaches any page view a
        // recycled cell still holds, so that view can be added elsewhere.
        setItemVisibility(holder, false, true, false, false);

        final LinearLayout container = holder.pageViewContainer;
        container.removeAllViews();

        final FrameLayout tipContainer = holder.tipLayout;
        final FrameLayout trashBinContainer = holder.trashBinLayout;
        final FrameLayout pageViewContainer = holder.contentLayout;
        // Tips show only in modes 0 and 3; in other modes the whole cell stays INVISIBLE, which
        // keeps its space.
        if (getMode() == 0 || getMode() == 3) {
            FrameLayout.LayoutParams tipParams = (FrameLayout.LayoutParams) tipContainer.getLayoutParams();
            tipParams.leftMargin = (int) (EDGE_MARGIN_PX * 2);
            tipContainer.setLayoutParams(tipParams);

            tipContainer.setVisibility(View.VISIBLE);

            AutofitTextView textView = holder.tipText;
            AutofitTextView changeOrderTextView = holder.tipChangeOrderText;

            // On devices not seen as tablets, both tips drop to text size 10.
            if (!PurpleRainApp.getLastInstance().isPossibleTabletDevice()) {
                textView.setTextSize(10);
                changeOrderTextView.setTextSize(10);
            }

            // Landscape hides the main tip and keeps only the change-order tip.
            if (landscape) {
                textView.setVisibility(View.GONE);
                changeOrderTextView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.VISIBLE);
                changeOrderTextView.setVisibility(View.VISIBLE);
            }

            // INVISIBLE, not GONE, so these layouts keep their space beside the tip.
            trashBinContainer.setVisibility(View.INVISIBLE);
            pageViewContainer.setVisibility(View.INVISIBLE);

            // The spine tap target reports to the listener only when the book has a spine;
            // otherwise any listener a recycled cell had is cleared.
            if (hasCoverSpine) {
                holder.spineClickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.d(TAG, "spine---click");

                        if (pageListener != null) {
                            pageListener.onSpineClicked();
                        }
                    }
                });
            } else {
                final LinearLayout clickArea = holder.spineClickArea;
                clickArea.setOnClickListener(null);
            }
        } else {
            tipContainer.setVisibility(View.INVISIBLE);
            pageViewContainer.setVisibility(View.INVISIBLE);
            trashBinContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Setup tashbin item
     * */
    private void setupTrashBinItem(final PageItemHolder holder, int position) {
        // Detaches any page view left in a recycled cell before showing only the trash-bin layout.
        final LinearLayout tiemViewContainer = holder.pageViewContainer;
        tiemViewContainer.removeAllViews();

        setItemVisibility(holder, false, false, true, false);

        final FrameLayout tipContainer 			= holder.tipLayout;
        final FrameLayout trashBinContainer 	= holder.trashBinLayout;
        final FrameLayout pageViewContainer 	= holder.contentLayout;

        // Modes 1 and 2 hide the trash bin entirely; other modes size it to the page width, pin it
        // by parity, and show it only while trashBinVisible is true.
        if (getMode() == 1 || getMode() == 2) {
            tipContainer.setVisibility(View.INVISIBLE);
            pageViewContainer.setVisibility(View.INVISIBLE);
            trashBinContainer.setVisibility(View.INVISIBLE);
        }
        else {
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) trashBinContainer.getLayoutParams();
            params.width = (int) (viewWidth - (EDGE_MARGIN_PX * 2));

            // Even pages
            if ((position % 2) == 0) {
                params.gravity = Gravity.RIGHT | Gravity.CENTER;
            } else if ((position % 2) == 1) {
                params.gravity = Gravity.LEFT | Gravity.CENTER;
            }

            trashBinContainer.setLayoutParams(params);
            trashBinContainer.setVisibility(trashBinVisible ? View.VISIBLE : View.GONE);

            tipContainer.setVisibility(View.INVISIBLE);
            pageViewContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Setup page view
     * */
    private void setupPageView(PageItemHolder holder, final int position, int pageIndex) {
        // Clears the frame, fetches or builds the page view, colors the frame, attaches the view,
        // posts message 2001 with position, page index and view, then refreshes the background and
        // updates the low-res warning.
        final LinearLayout pageFrameLayout = holder.pageViewContainer;
        pageFrameLayout.removeAllViews();

        setItemVisibility(holder, true, false, false, false);

        WDPageView pageView = getPageView(position, allowPageEdit, allowPageDrag);
        // Repeated on each bind, not only when loadPageView creates the view.
        pageView.addOnClickSupport();
        pageView.addGestureListener(false);

        // Both inside-cover types get the fixed inside-cover color; all other pages use their own
        // background color.
        if (pageView.getPageType() == WDPage.PageType.CoverFrontBack || pageView.getPageType() == WDPage.PageType.CoverRearBack) {
            pageFrameLayout.setBackgroundColor(context.getResources().getColor(R.color.clr_insidecover));
        } else {
            pageFrameLayout.setBackgroundColor(pageView.getWDPage().getBgColor());
        }

        TextView pageLabel = holder.pageLabel;

        if (pageView.getPageType() == WDPage.PageType.AddPage) {
            // Records the last position bound with an AddPage-type page; getIndexOfAddNewPage
            // reports it when the page count is odd.
            addPageIndex = position;
            pageLabel.setText("");
        } else if (pageView.getPageType() == WDPage.PageType.CoverRearBack) {
            pageLabel.setText(RegionHelper.getString(R.string.TXT_PAGE_INSIDE));
        }

        // A cached view may still be attached to another recycled cell, and a view can only have
        // one parent.
        if (pageView.getParent() != null) {
            ((ViewGroup) pageView.getParent()).removeView(pageView);
        }

        pageFrameLayout.addView(pageView);
        pageFrameLayout.setVisibility(View.VISIBLE);

        try {
            Message m = Message.obtain(handler, 2001, position, pageIndex, pageView);
            handler.sendMessage(m);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs after the view is attached so that it acts on the view in its new frame.
        pageView.refreshBackGroundColorPartially();

        setupLowResWarning(holder, position);
    }

    /**
     * Setup add or delete page button
     * */
    private void setupPageButton(PageItemHolder holder, final int position, int pageIndex) {
        // Mode 0 hides the button. For pages other than the two inside covers and AddPage type,
        // mode 1 shows an add button that posts message 1003 with the position, and mode 2 shows a
        // delete button that calls onPageDeleted with the adapter position.
        final ImageView addDeleteButton = holder.addDeleteButton;
        if (getMode() == 0) {
            addDeleteButton.setVisibility(View.GONE);
            return;
        }

        WDPageView pageView = getPageView(position, allowPageEdit, allowPageDrag);

        if (pageView.getPageType() != WDPage.PageType.CoverFrontBack && pageView.getPageType() != WDPage.PageType.CoverRearBack && pageView.getPageType() != WDPage.PageType.AddPage) {
            BitmapDrawable addOrDeleteBitmapDrawable = null;

            if (getMode() == 1) {
                addPageDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_action_addpage);
                addOrDeleteBitmapDrawable = addPageDrawable;

                addDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.d(TAG, "add page--->position = " + position);

                        try {
                            Message m = Message.obtain(handler, 1003, position, 0);
                            handler.sendMessage(m);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else if (getMode() == 2) {
                addDeleteButton.setVisibility(View.VISIBLE);

                deletePageDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_action_deletepage);
                addOrDeleteBitmapDrawable = deletePageDrawable;

                addDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.d(TAG, "delete page--->position = " + position);

                        if (pageListener != null) {
                            pageListener.onPageDeleted(position);
                        }
                    }
                });
            }

            addDeleteButton.setImageDrawable(addOrDeleteBitmapDrawable);
            addDeleteButton.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) addDeleteButton.getLayoutParams();
            params.width  = buttonWidthPx;
            params.height = buttonHeightPx;

            // Reads the frame params set by setupPageFrame, so the frame must be set up before
            // this runs.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.pageViewContainer.getLayoutParams();

            // Even pages
            if (position % 2 == 0) {
                params.gravity 		= Gravity.LEFT | Gravity.TOP;
                // Example: viewWidth 400, frame 340 and a 48-pixel button give leftMargin 400 −
                // 340 − 24 = 36, which centers the button on the frame's left edge at x = 60;
                // topMargin is GAP_PX − 24.
                params.leftMargin 	= (int) (viewWidth - layoutParams.width - buttonHalfWidth);
                params.topMargin 	= (int) (layoutParams.topMargin - buttonHalfHeight);
            }
            // Odd pages
            else {
                params.gravity 		= Gravity.RIGHT | Gravity.TOP;
                // Mirror of the even case for odd cells, whose frame is pinned left, measured from
                // the right edge.
                params.rightMargin 	= (int) (viewWidth - layoutParams.width - buttonHalfWidth);
                params.topMargin 	= (int) (layoutParams.topMargin - buttonHalfHeight);
            }

            addDeleteButton.setLayoutParams(params);

        } else {
            addDeleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Set item visibility
     * */
    private void setItemVisibility(PageItemHolder holder, boolean pageviewVisible, boolean tipVisible, boolean trashBinVisible, boolean addDeleteButtonVisible) {
        // Hidden layouts become GONE. Every caller passes false for the add/delete button, and
        // setupPageButton shows it again where needed.
        holder.contentLayout.setVisibility(pageviewVisible ? View.VISIBLE : View.GONE);
        holder.tipLayout.setVisibility(tipVisible ? View.VISIBLE : View.GONE);
        holder.trashBinLayout.setVisibility(trashBinVisible ? View.VISIBLE : View.GONE);
        holder.addDeleteButton.setVisibility(addDeleteButtonVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reorder items
     * */
    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Evicts the cached view of every position between the two, both ends included. A position
        // with no cached view first gets one built and cached, and then has it removed.
        int from = Math.min(originalPosition, newPosition);
        int to = Math.max(originalPosition, newPosition);

        for(int i = from; i <= to; i++) {
            WDPageView pageView = getPageView(i, allowPageEdit, allowPageDrag);
            if(pageView != null && pageView.getWDPage() != null) {
                pageViewCache.remove(pageView.getWDPage().toString());
            }
        }

        // Adapter positions are shifted by one to skip the add cell before the page is moved in
        // the book.
        int fromIndex = originalPosition - 1;
        int toIndex = newPosition - 1;
        AppLogger.e(TAG, "reorderItems--->from = " + fromIndex + ", to = " + toIndex);
        PhotoBookPageHelper.instance().movePage(fromIndex, toIndex);
        // The book is marked as edited before message 1002 is posted to the handler.
        PhotoBookManager.getInstance().broadcastBookEdited();

        try {
            Message m = Message.obtain(handler, 1002, 0, 0);
            handler.sendMessage(m);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set the index of item hidden
     * */
    @Override
    public void setHideItem(int pos) {
        // The notify rebinds the visible cells so the change takes effect at once.
        hiddenIndex = pos;
        notifyDataSetChanged();
    }

    /**
     * Show/Hide trash bin
     * */
    @Override
    public void showTrashBin(boolean show) {
        // The notify rebinds the visible cells, and the trash cell reads the new flag in
        // setupTrashBinItem.
        trashBinVisible = show;
        notifyDataSetChanged();
    }

    /**
     * Begin drag
     * */
    @Override
    public void beginDrag() {
        // The flag is set before the book check, so fresh inflation during a drag applies even
        // when no book is current.
        dragging = true;

        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if(photoBook == null) {
            AppLogger.e(TAG, "mergeItems--->photoBook==null!");
            return;
        }

        // Save current revision
        photoBook.saveCurrentRevision();
    }

    /**
     * End drag
     */
    @Override
    public void endDrag() {
        // Clears the flag without calling notify; recycled views are reused again from the next
        // getView.
        dragging = false;
    }

    /**
     * Set cell width in grid view
     * */
    public void setCellWidth(float cellWidth) {
        // Must be called with the real cell width before cells are set up; it stores the width and
        // recomputes every size.
        AppLogger.e(TAG, "setCellWidth--->width = " + cellWidth);

        viewWidth = cellWidth;
        initSizeValues();
    }

    /**
     * Get page view width
     * */
    @Override
    public int getPageViewWidth() {
        return pageViewWidthPx;
    }

    /**
     * Get index
     * */
    public int getIndexOfAddNewPage() {
        // Returns -2 whenever the internal page count is even; otherwise it returns the position
        // recorded by setupPageView, or -2 if none was recorded.
        if (!isPageCountOddNumber()) {
            addPageIndex = -2;
        }

        return addPageIndex;
    }

    /**
     * Is page count odd number
     * */
    protected boolean isPageCountOddNumber() {
        // Any failure, including having no current book, is logged and yields false.
        boolean isPageCountOddNumber = false;

        try {
            isPageCountOddNumber = (PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() % 2 == 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isPageCountOddNumber;
    }

    /**
     * Set landscape flag
     * */
    public void setLandScape(boolean landscape) {
        // Only stores the flag. Button sizes follow on the next initSizeValues, while cells
        // compare the flag with their holder and get full setup on their next getView.
        this.landscape = landscape;
    }

    /**
     * Get page view
     * */
    private WDPageView getPageView(int position, boolean allowPageEdit, boolean allowPageDrag) {
        // Always takes the non-spine path of loadPageView.
        return loadPageView(position, allowPageEdit, allowPageDrag, false);
    }

    /**
     * Load page view
     * */
    private WDPageView loadPageView(int position, boolean allowPageEdit, boolean allowPageDrag, boolean isSpineView) {
        // Maps position to page index as getView does, looks the page's view up in the cache, and
        // builds a new view when none is cached or the soft reference was cleared. The lookup is
        // skipped while the cache is empty.
        WDPageView pageView = null;
        WDPage wdPage = null;
        int pageIndex;

        if (position == (getCount() - 1)) {
            pageIndex = position - 2;
        } else if (position != 0) {
            pageIndex = position - 1;
        } else {
            pageIndex = position;
        }

        if (position == 1001) {
            // Position 1001 loads a copy of the first page
            pageIndex = position % 1001;
            // For this position the index is reset to 1001 % 1001 = 0, and a copy of that page is
            // used.
            wdPage = PhotoBookPageHelper.instance().validatePage(pageIndex).copy();
        } else {
            wdPage = PhotoBookPageHelper.instance().validatePage(pageIndex);
        }

        if (pageViewCache != null && pageViewCache.size() > 0) {
            try {
                SoftReference<WDPageView> ref = pageViewCache.get(wdPage.toString());
                if (ref != null) {
                    pageView = ref.get();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (pageView == null) {
            AppLogger.d("WREN-3644", "getView--->getPageViewByIndex New, " + position);

            // Create view
            WDPageView.ImageLoadListener pageViewListener = new WDPageView.ImageLoadListener() {
                @Override
                public void onImageLoadingComplete(Bitmap loadedImage, WDPageView pageView, PhotoSlot photoSlot) {
                    // Cover color detection runs only when the page asks for it and has no raster
                    // color yet.
                    if (pageView.getWDPage() != null
                            && pageView.getWDPage().shouldDetectColorForRaster() && TextUtils.isEmpty(pageView.getWDPage().getRasterColorForNoCaptionTemplate())) {
                        WDPageView.getProperRasterColorForCoverPage(loadedImage, pageView, pageView.getWDPage());
                    }
                }

                @Override
                public void onPageLoadingComplete(WDPageView pageView) {
                    // Walks two parents up from the page view to reach the cell layout, then shows
                    // the warning icon found there.
                    if (pageView.hasLowResolutionPhotoSlot()) {
                        ViewGroup parentFramel = (ViewGroup) pageView.getParent();
                        if (parentFramel != null) {
                            ViewGroup itemLayout = (ViewGroup) parentFramel.getParent();
                            if (itemLayout != null) {
                                if (itemLayout.findViewById(R.id.design_book_warning) != null) {
                                    ImageView imageWarning = (ImageView) itemLayout.findViewById(R.id.design_book_warning);
                                    setupLowResWarningIcon(pageView, imageWarning);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onImageLoadingStarted(WDPageView pageView, PhotoSlot photoSlot) {
                }

                @Override
                public void onImageLoadingFailed(WDPageView pageView, PhotoSlot photoSlot) {
                }
            };
            WDPageView.PageViewListener viewType = new WDPageView.PageViewListener();
            // Add support follows the drag flag, and every view built here is put in multi-preview
            // mode.
            viewType.setNeedShowAdd(allowPageDrag);
            viewType.setMultiPreviewMode(true);

            if (isSpineView) {
                viewType.setSpineView(true);
                pageView = (WDPageView) PhotoBookPageHelper.instance().getViewByIndex(context, wdPage, pageViewWidthPx, pageViewHeightPx, pageViewListener, viewType);
            } else {
                pageView = (WDPageView) PhotoBookPageHelper.instance().getViewByIndex(context, pageIndex, pageViewWidthPx, pageViewHeightPx, pageViewListener, viewType);
            }
            pageView.addOnClickSupport();
            pageView.addGestureListener(false);

            // The touch state set here is replaced by the next line, so allowPageEdit decides the
            // final state.
            if (mode != 0) {
                pageView.enableTouch(false);
            } else {
                pageView.enableTouch(true);
            }

            pageView.enableTouch(allowPageEdit);

            WDPage loadedPage = pageView.getWDPage();

            // For the special position, the page list is left unchanged and only the cache gets
            // the view.
            if (position == 1001) {
                // Save wdpage into cache
                pageViewCache.put(wdPage.toString(), new SoftReference<WDPageView>(pageView));
            } else {
                // The cell's entry in the page list is replaced by the view's page, and the cache
                // key comes from that same page.
                pages.set(position, new SoftReference<WDPage>(loadedPage));
                // Save wdpage into cache
                pageViewCache.put(loadedPage.toString(), new SoftReference<WDPageView>(pageView));
            }
        }

        return pageView;
    }

    /**
     * Setup low res warning icon
     * */
    private void setupLowResWarningIcon(final WDPageView item, final ImageView imageWarning) {
        // In social books the warning shows only when isWarningNeeded says so; in other books it
        // always shows. Its top equals the label top, so it sits in the label row.
        final WDPage wdPage = item.getWDPage();

        if (isSocialPhotoBook() && !isWarningNeeded(item)) {
            imageWarning.setVisibility(View.GONE);
        } else {
            imageWarning.setVisibility(View.VISIBLE);
        }

        // Example: page index 2 gives 3 % 2 == 1, so the icon is inset from the right by twice
        // EDGE_MARGIN_PX; page index 3 gives 0 and no inset.
        if ((item.getPageIndex() + 1) % 2 == 1) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageWarning.getLayoutParams();

            layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            layoutParams.topMargin = (int) (pageViewWidthPx * LayoutConstants.PAGE_ASPECT_RATIO + GAP_PX) + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
            layoutParams.rightMargin = (int) (EDGE_MARGIN_PX * 2);

            imageWarning.setLayoutParams(layoutParams);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageWarning.getLayoutParams();

            layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            layoutParams.topMargin = (int) (pageViewWidthPx * LayoutConstants.PAGE_ASPECT_RATIO + GAP_PX) + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
            layoutParams.rightMargin = 0;

            imageWarning.setLayoutParams(layoutParams);
        }

        // The listener is set on every call, so the icon opens the low-resolution dialog even
        // while it is hidden and later shown again.
        imageWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final String title    = context.getResources().getString(R.string.low_resolution_title);
                final String message  = context.getResources().getString(R.string.low_resolution_message);

                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Returns false for a missing page, a page with no photo or caption, an inner page in social
     * mode, and cover or AddPage pages in a social book; otherwise true. It is only consulted for
     * social books, where all the book checks hold.
     */
    private boolean isWarningNeeded(WDPageView pageView) {
        WDPage wdPage = pageView.getWDPage();
        if (wdPage == null) {
            return false;
        }

        // No photos return false.
        if (!wdPage.hasPhotoOrCaptionAdded()) {
            return false;
        }

        if (wdPage.getPageType() == WDPage.PageType.Page && wdPage.isSocialMode()) {
            return false;
        }

        if (wdPage.getPageType() == WDPage.PageType.CoverFront && isSocialPhotoBook()) {
            return false;
        }

        if (wdPage.getPageType() == WDPage.PageType.CoverRear && isSocialPhotoBook()) {
            return false;
        }

        if (wdPage.getPageType() == WDPage.PageType.CoverFrontBack && isSocialPhotoBook()) {
            return false;
        }

        if (wdPage.getPageType() == WDPage.PageType.CoverRearBack && isSocialPhotoBook()) {
            return false;
        }

        if (wdPage.getPageType() == WDPage.PageType.AddPage && isSocialPhotoBook()) {
            return false;
        }

        return true;
    }

    // ------------------------------------------------------------
    // // Public methods (For Design Book Arrange Page action mode)
    // ------------------------------------------------------------
    public int getMode() {
        return mode;
    }

    /**
     * Clears cached views because edit and drag flags are applied only when a view is built; it
     * does not notify, so the caller must trigger a rebind.
     */
    public void setMode(int mode) {
        this.mode = mode;

        // Clear cached information
        clearCache();

        // Refresh grid flags
        initPageViewFlags();
    }

    /*
    * Just check if is normal mode
    * */
    public boolean isNormalMode() {
        // True only for mode 0.
        return mode == 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes the spine flag from the current book before every rebind. A current book must
        // exist here. A change recomputes the sizes and makes every cell redo its full setup.
        if(hasCoverSpine != PhotoBookManager.getInstance().getCurrentPhotoBook().isCoverSpineSet()) {
            hasCoverSpine = PhotoBookManager.getInstance().getCurrentPhotoBook().isCoverSpineSet();
            initSizeValues();
            layoutGeneration++;
        }

        super.notifyDataSetChanged();
    }

    /**
     * Same as clearPageViewCache.
     */
    public void clearCache() {
        if(pageViewCache != null) {
            pageViewCache.evictAll();
        }
    }

    /**
     * Stores a new rectangle instead of the one passed in.
     */
    private void setBounds(RectF bounds) {
        pageBounds = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * Returns printPageHeight ÷ printPageWidth of the book's dimension, falling back to the latest
     * dimension when the version is unknown, and to PAGE_ASPECT_RATIO when there is no book.
     */
    private float getPageAspectRatio() {
        final PhotoBook	photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        float ratio = LayoutConstants.PAGE_ASPECT_RATIO;

        if(photoBook != null) {
            DimensionHelper.DimensionModel dimension = DimensionHelper.getInstance().getDimension(photoBook.getDimensionVersion());
            if(dimension == null) {
                dimension = DimensionHelper.getInstance().getLatestDimension();
            }

            ratio = dimension.printPageHeight / dimension.printPageWidth;
        }

        return ratio;
    }

    // ------------------------------
    // // PageItemHolder
    // ------------------------------
    private static class PageItemHolder {
        /**
         * PageItemHolder is stored as each cell's tag and holds the subviews found once at
         * inflation, plus the orientation and layout generation from the last completed full
         * setup.
         */
        FrameLayout 	tipLayout;
        LinearLayout 	spineClickArea;
        FrameLayout 	trashBinLayout;
        FrameLayout 	contentLayout;
        LinearLayout 	pageViewContainer;
        LinearLayout 	spineContainer;
        TextView 		pageLabel;
        AutofitTextView tipText;
        AutofitTextView tipChangeOrderText;
        ImageView 		trashBinIcon;
        TextView 		trashBinText;
        ImageView 		backgroundImage;
        ImageView 		lowResWarning;
        ImageView 		addDeleteButton;

        /**
         * Landscape flag at the last full setup; getView rebuilds the cell when it differs from
         * the current one.
         */
        boolean			bound = false;

        /**
         * Adapter layout generation at the last full setup; -1 until one completes.
         */
        int				generation = -1;
    }

    // ------------------------------------------------------------
    // // Page move
    // ------------------------------------------------------------
    @Override
    public void mergeItems(final int originalPosition, final int newPosition) {
        // Handles a page dropped onto another page. Self-service books are ignored. Positions
        // become page indices by subtracting one, and a social template on either page requires
        // confirmation before doMergePages runs.
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if(photoBook == null) {
            AppLogger.e(TAG, "mergeItems--->photoBook==null!");
            return;
        }

        if(photoBook.isSelfServiceBook()) {
            AppLogger.e(TAG, "mergeItems--->photoBook isSelfServiceBook!");
            return;
        }

        final int from = originalPosition - 1;
        final int to = newPosition - 1;

        AppLogger.d(TAG, "mergeItems--->from = " + from + ", to = " + to);

        // Check social layout templates
        final WDPage 	toPage 	= photoBook.getPage(to);
        final WDPage 	fromPage = photoBook.getPage(from);

        final LayoutTemplate 	toLayoutTemplate 	= toPage.getLayoutTemplate();
        final LayoutTemplate 	fromLayoutTemplate 	= fromPage.getLayoutTemplate();

        final boolean hasSocialLayout = toLayoutTemplate.isSocialTemplate() || fromLayoutTemplate.isSocialTemplate();

        if(!hasSocialLayout) {
            doMergePages(from, to);
        }
        else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(RegionHelper.getString(R.string.TXT_MERGE_PAGES))
                    .setMessage(RegionHelper.getString(R.string.TXT_MSG_MERGE_PAGES))
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doMergePages(from, to);
                        }
                    }).setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling only closes the dialog and leaves the book unchanged.
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Re-reads the book when run, since it may run after the dialog. Inner targets get a template
     * from PageTemplateMatcher, lose the source page, save, bump the revision and broadcast. Cover
     * targets take the first photo of the dragged page into a cover slot.
     */
    private void doMergePages(final int from, final int to) {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if(photoBook == null) {
            AppLogger.e(TAG, "mergeItems--->photoBook==null!");
            return;
        }

        AppLogger.d(TAG, "mergeItems--->from = " + from + ", to = " + to);

        // Check social layout templates
        final WDPage 	toPage 	= photoBook.getPage(to);
        final WDPage 	fromPage = photoBook.getPage(from);

        final LayoutTemplate 	toLayoutTemplate 	= toPage.getLayoutTemplate();
        final LayoutTemplate 	fromLayoutTemplate 	= fromPage.getLayoutTemplate();

        if (toPage.getPageType() != WDPage.PageType.CoverFront && toPage.getPageType() != WDPage.PageType.CoverRear) {
            final boolean hasSocialLayout = toLayoutTemplate.isSocialTemplate() || fromLayoutTemplate.isSocialTemplate();

            // Get new layout by action
            PageTemplateMatcher templateMatcher = new PageTemplateMatcher();
            PageTemplateMatcher.MatchResult result = templateMatcher.getTemplateResult_mergePage(fromPage, toPage);
            // A null match result skips the template change, but the merge still continues; a
            // result without a template stops the merge.
            if (result != null) {
                LayoutTemplate newLayoutTemplate = result.getLayoutTemplate();
                if (newLayoutTemplate == null) {
                    AppLogger.e(TAG, "changeLayoutByRemoveImage--->newTemplate==null");
                    return;
                }

                AppLogger.d(TAG, "changeLayoutByRemoveImage--->old template = " + toLayoutTemplate.getTemplateUID()
                        + ", new template = " + newLayoutTemplate.getTemplateUID());

                templateMatcher.applyMatchResultForMerge();

            }

            // Social merges whose target ends with more than one photo slot move from the caption
            // layout modes to the plain ones and drop the page's captions.
            if (hasSocialLayout && toPage.getPhotoSlotList() != null && toPage.getPhotoSlotList().size() > 1) {
                // Change layout mode for layout templates with more than one image slot.
                if (toPage.getLayout() == WDPage.LayoutMode.ModeDefaultCP) {
                    toPage.setLayout(WDPage.LayoutMode.ModeDefault);
                } else if (toPage.getLayout() == WDPage.LayoutMode.ModeEnlargeCP) {
                    toPage.setLayout(WDPage.LayoutMode.ModeEnlarge);
                }

                // Remove caption page items
                toPage.removeCaptions();
            }

            // Remove old page
            photoBook.removePage(fromPage);

            // Notify listener
            if (pageListener != null) {
                // Reports page indices, not adapter positions, with type Page.
                pageListener.onPageMerged(from, to, WDPage.PageType.Page);
            }

            toPage.doSave();

            // Plus revision and save the book
            photoBook.plusRevisionAndSave();

            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent("INTENT_ACTION_PAGE_MERGED"));
            return;
        }

        // Cover pages: move the first photo of the dragged page into the cover's photo slot
        ArrayList<PhotoSlot> photoSlots = toLayoutTemplate.getLayoutTemplatePhotoSlots(toPage.getLayout());
        // For text-only cover templates, the slot comes from the first ModeEnlarge slot of the
        // default front or back cover layout.
        String defaultSlotIndex = null;

        if (toLayoutTemplate.isTextOnlyTemplate()) {
            if (toPage.getPageType() == WDPage.PageType.CoverFront) {
                defaultSlotIndex = LayoutTemplateManager.getInstance().getDefaultFrontCoverLayout()
                        .getLayoutTemplatePhotoSlots(WDPage.LayoutMode.ModeEnlarge).get(0).imagePath;
            } else if (toPage.getPageType() == WDPage.PageType.CoverRear) {
                defaultSlotIndex = LayoutTemplateManager.getInstance().getDefaultBackCoverLayout()
                        .getLayoutTemplatePhotoSlots(WDPage.LayoutMode.ModeEnlarge).get(0).imagePath;
            }
        } else if (photoSlots == null || photoSlots.size() <= 0) {
            // A non-text-only cover with no slots is logged to the tracker and the merge stops
            // before any change to the book.
            try {
                String info = String.format(Locale.getDefault(),
                        "index:old=%d,new=%d, template:old=%s,drag=%s, layoutmode:page=%s,drag=%s", from,
                        to, toLayoutTemplate.getTemplateUID(), fromLayoutTemplate.getTemplateUID(),
                        toPage.getLayout(), fromPage.getLayout());
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Merge pages",
                        "doMergePages--->photoSlots null!",
                        info + ", book=" + photoBook.getUUID() + ", " + Preference.getInstallID(),
                        1L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (fromPage.getAllPhotos().size() > 0) {
            WDPhoto photo = fromPage.getAllPhotos().get(0);
            if (photoSlots != null && photoSlots.size() > 0 || TextUtils.isEmpty(defaultSlotIndex)) {
                photo.setSlotIndex(photoSlots.get(0).imagePath);
            } else {
                photo.setSlotIndex(defaultSlotIndex);
            }
            // Edit info is cleared and then rebuilt for the new slot from the selected photo's id
            // and size.
            photo.clearEditInfo();
            toPage.addPhoto(photo);
            if (photo != null && photo.getSelectedPhoto() != null) {
                toPage.initEditInfo(photo.getSlotName(), photo,
                        new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(),
                        photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()));
            }
        }

        // Remove old page
        photoBook.removePage(fromPage);

        toPage.doSave();

        photoBook.plusRevisionAndSave();

        // Reported with the cover's own page type, after the save.
        if (pageListener != null) {
            pageListener.onPageMerged(from, to, toPage.getPageType());
        }
    }

    // ---------------------------------------------
    // // Listener
    // ---------------------------------------------
    /**
     * Page related callback, including merge page, delete page and spine click
     */
    public interface PageActionListener {
        /**
         * Receives page indices and the target's type: Page for inner merges, the cover type for
         * cover merges.
         */
        public void onPageMerged(int from, int to, WDPage.PageType pageType);

        /**
         * Receives the adapter position of the page whose delete button was tapped.
         */
        public void onPageDeleted(int position);

        /**
         * Called when the add cell's spine area is tapped in modes 0 or 3 while the book has a
         * spine.
         */
        public void onSpineClicked();
    }
}
