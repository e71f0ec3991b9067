package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;

import java.util.List;

/**
 * A grid of the templates the page can take; subclasses fill layoutTemplates and the adapter
 * (initData) and the title (initTitle). The page is the current book's page at "page_index";
 * "layoutmode", "jumptoeditpage", "photo", "coverTemplateListMode", "iscovermergemode",
 * "isJumpFromFoilAlert" and "FROM_CHANGE_LAYOUT" are read from the intent.
 */
public abstract class WDSelectLayoutActivity extends FBYActivity {
    protected static final float CELL_MARGIN_DP = 10f;

    protected Activity activity;
    protected WDPage currentPage;
    protected int pageIndex = -1;
    protected List<LayoutTemplate> layoutTemplates;
    protected BaseLayoutAdapter adapter;
    protected GridView gridView;
    /**
     * Grid cells are tagged with this prefix and the template id, to tell whether a recycled cell
     * shows the same template.
     */
    protected String viewTagPrefix = "layout_";
    protected boolean jumpToEditPage = false;
    protected boolean jumpFromFoilAlert = false;
    protected boolean fromMergePage = false;
    /**
     * The cover's content was changed before (pages merged into it), so picking its current
     * template again lays the cover out anew instead of leaving it as it is.
     */
    protected boolean skipSameCover = false;
    /**
     * Opened from the page editor, where captions are edited in place.
     */
    protected boolean captionEditEnabled = false;
    /**
     * The photo the new page is built around, when the screen is opened for a just picked photo.
     */
    protected WDPhoto faceSourcePhoto;
    protected PageViewProvider.TemplateFilterMode templateFilterMode = PageViewProvider.TemplateFilterMode.All;

    private float cellWidth;
    private float cellHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_select_layout);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        activity = this;

        Bundle extras = getIntent().getExtras();
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (extras != null) {
            pageIndex = extras.getInt("page_index", -1);
            jumpToEditPage = extras.getBoolean("jumptoeditpage", false);
            jumpFromFoilAlert = extras.getBoolean("isJumpFromFoilAlert", false);
            fromMergePage = extras.getBoolean("iscovermergemode", false);
            skipSameCover = extras.getBoolean("NEED_RESTORE_BACKUP", false);
            captionEditEnabled = extras.getBoolean("FROM_CHANGE_LAYOUT", false);
            faceSourcePhoto = extras.getParcelable("photo");
            if (extras.getSerializable("coverTemplateListMode") != null) {
                templateFilterMode = (PageViewProvider.TemplateFilterMode) extras.getSerializable("coverTemplateListMode");
            }
        }
        if (book != null && pageIndex >= 0) {
            currentPage = book.getPage(pageIndex);
            String layoutMode = extras.getString("layoutmode");
            if (currentPage != null && !TextUtils.isEmpty(layoutMode)) {
                currentPage.setLayout(WDPage.LayoutMode.fromString(layoutMode));
            }
        }

        calculateCellSize();
        initData();
        initTitle();
        initUI();
    }

    @Override
    protected void release() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        calculateCellSize();
        gridView.setNumColumns(getColumnCount());
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Fills layoutTemplates and creates the adapter.
     */
    protected abstract void initData();

    protected abstract void initTitle();

    protected void initUI() {
        gridView = (GridView) findViewById(R.id.grid_layouts);
        gridView.setNumColumns(getColumnCount());
        gridView.setAdapter(adapter);
    }

    protected int getColumnCount() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels ? 3 : 2;
    }

    /**
     * Each cell takes an equal share of the screen width less its margins; its height follows the
     * page ratio of the book.
     */
    private void calculateCellSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int margin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), CELL_MARGIN_DP);
        cellWidth = metrics.widthPixels / (float) getColumnCount() - 2 * margin;
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        cellHeight = cellWidth * getPageRatio(book == null ? null : book.getDimensionVersion());
    }

    public float getCellWidth() {
        return cellWidth;
    }

    public float getCellHeight() {
        return cellHeight;
    }

    /**
     * Page height divided by page width for the dimension version; an unknown version uses the
     * default dimension.
     */
    public float getPageRatio(String dimensionVersion) {
        DimensionHelper.DimensionModel dimension = DimensionHelper.getInstance().getDimension(dimensionVersion);
        if (dimension == null) {
            dimension = DimensionHelper.getInstance().getDefaultDimension();
        }
        return dimension.printPageHeight / dimension.printPageWidth;
    }

    /**
     * Puts the edited page into the current book at pageIndex and saves the book.
     */
    protected void saveEditInfoToBook(WDPage page) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        page.setParent(book);
        page.resetPhotoParent();
        if (page.isPreviewMode()) {
            page.setPreviewMode(false);
        }
        book.replaceWithNewPage(page, pageIndex);
        book.setCurrentPage(page);
        book.save();
    }

    /**
     * One cell per template of layoutTemplates.
     */
    protected abstract class BaseLayoutAdapter extends BaseAdapter {
        private final Context context;

        public BaseLayoutAdapter(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        @Override
        public int getCount() {
            return layoutTemplates == null ? 0 : layoutTemplates.size();
        }

        @Override
        public Object getItem(int position) {
            return layoutTemplates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
