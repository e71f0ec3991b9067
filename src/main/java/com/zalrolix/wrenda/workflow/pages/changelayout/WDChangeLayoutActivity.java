package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

/**
 * Changes the layout of one page: the layouts that fit the chosen photos are shown in the upper
 * panel (ChangeLayoutFragment), the photo picker in the lower one. The edge between the panels can
 * be dragged; it rests at the lowest or highest share of the screen the upper panel may take.
 * Expects the page in PageViewProvider, and "page_index", "halfscreenmode", "singlemode",
 * "latestAlbum", "latestSource" and "changlayout" in the intent.
 */
public class WDChangeLayoutActivity extends FBYActivity implements UpdatePanelObserver {
    public static final String TAG = WDChangeLayoutActivity.class.getSimpleName();
    /**
     * The "from" value of screens started from here; WDEditTextActivity compares it with TAG.
     */
    public static final String FROM = TAG;
    /**
     * Whether photos placed in a slot are centred on the faces found in them.
     */
    public static boolean useFaceDetection = true;

    private static final float PORTRAIT_MIN_TOP_PERCENT = 40f;
    private static final float LANDSCAPE_TOP_PERCENT = 50f;

    private ChangeLayoutFragment changeLayoutFragment;
    private SelectPhotoMainFragment selectPhotoFragment;
    private View rootView;
    private View layoutPanel;
    private View photoPanel;

    private Album latestAlbum;
    private Source latestSource;

    private float maxTopPercent = 60f;
    private float minTopPercent = PORTRAIT_MIN_TOP_PERCENT;
    private float currentPercent = 0f;
    private int titleHeight = 0;
    private boolean titleVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_change_layout);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(RegionHelper.getString(R.string.TXT_MENU_CHANGELAYOUT));

        rootView = findViewById(R.id.change_layout_root);
        layoutPanel = findViewById(R.id.change_layout_panel);
        photoPanel = findViewById(R.id.change_layout_photo_panel);

        Intent intent = getIntent();
        latestAlbum = (Album) intent.getSerializableExtra("latestAlbum");
        latestSource = (Source) intent.getSerializableExtra("latestSource");

        // A recreated activity gets both panels back from the fragment manager.
        boolean restored = savedInstanceState != null && getSupportFragmentManager().findFragmentById(R.id.change_layout_panel) instanceof ChangeLayoutFragment;
        changeLayoutFragment = restored ? (ChangeLayoutFragment) getSupportFragmentManager().findFragmentById(R.id.change_layout_panel) : new ChangeLayoutFragment();
        if (!restored) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("changlayout", intent.getBooleanExtra("changlayout", false));
            changeLayoutFragment.setArguments(arguments);
        }
        changeLayoutFragment.setUpdatePanelObserver(this);
        changeLayoutFragment.setPreviousSourceLocation(latestSource, latestAlbum);

        selectPhotoFragment = restored ? (SelectPhotoMainFragment) getSupportFragmentManager().findFragmentById(R.id.change_layout_photo_panel) : new SelectPhotoMainFragment();
        selectPhotoFragment.setHalfScreenSelectMode(intent.getBooleanExtra("halfscreenmode", true));
        selectPhotoFragment.setChangeLayout(true);
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(changeLayoutFragment);

        if (!restored) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.change_layout_panel, changeLayoutFragment);
            ft.add(R.id.change_layout_photo_panel, selectPhotoFragment);
            ft.commit();
        }

        rootView.post(new Runnable() {
            @Override
            public void run() {
                calMaxAndMinTopPercent();
                applyTopPercent(minTopPercent);
            }
        });
    }

    @Override
    protected void release() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The picker's source tabs exist once its view is made; it reopens where the previous
        // pick was made, or on the local photos.
        if (latestSource == null && latestAlbum == null) {
            selectPhotoFragment.setPreviousSourceLocation(Source.Local, null);
        } else {
            selectPhotoFragment.setPreviousSourceLocation(latestSource, latestAlbum);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                calMaxAndMinTopPercent();
                applyTopPercent(currentPercent == maxTopPercent ? maxTopPercent : minTopPercent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        saveLatesAlbum();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_up);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void setLastestAlbum(Album album) {
        latestAlbum = album;
        if (album != null && album.from != null) {
            latestSource = album.from;
        }
    }

    /**
     * Remembers the album the picker shows, so the next picker opens there.
     */
    public void saveLatesAlbum() {
        if (latestAlbum != null) {
            BaseGalleryProvider.saveAlbumToPersitData(latestAlbum, "LatestAlbum", latestSource);
        }
    }

    /**
     * The picker's Next with one possible layout: that layout is taken, as if it were tapped.
     */
    public void FloatingButtonGoNext() {
        if (changeLayoutFragment == null || changeLayoutFragment.recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = changeLayoutFragment.recyclerView.getLayoutManager();
        View first = layoutManager == null ? null : layoutManager.findViewByPosition(0);
        if (first != null && changeLayoutFragment.recyclerView.getOnItemClickListener() != null) {
            changeLayoutFragment.recyclerView.getOnItemClickListener().onItemClick(0, first);
        }
    }

    /**
     * Works out how much of the screen the layout panel may take. In portrait it takes at least
     * PORTRAIT_MIN_TOP_PERCENT and at most what one full-width 4:3 layout needs; in landscape the
     * screen is shared in halves.
     */
    public void calMaxAndMinTopPercent() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float heightBase = rootView.getHeight() > 0 ? rootView.getHeight() : displayMetrics.heightPixels;
        float widthBase = rootView.getWidth() > 0 ? rootView.getWidth() : displayMetrics.widthPixels;
        boolean landscape = widthBase > heightBase;
        if (landscape) {
            minTopPercent = LANDSCAPE_TOP_PERCENT;
            maxTopPercent = LANDSCAPE_TOP_PERCENT;
        } else {
            float margins = 2 * getResources().getDimensionPixelSize(R.dimen.change_layout_declare_top_bottom_margin)
                    + getResources().getDimensionPixelSize(R.dimen.change_layout_indicator_height)
                    + (titleVisible ? titleHeight : 0);
            float fullWidthItemHeight = widthBase / 1.3333334f;
            maxTopPercent = Math.min(80f, (fullWidthItemHeight + margins) * 100f / heightBase);
            minTopPercent = Math.min(PORTRAIT_MIN_TOP_PERCENT, maxTopPercent);
        }
        if (changeLayoutFragment != null) {
            changeLayoutFragment.setMaxAndMinTopPercent(displayMetrics, widthBase, heightBase, maxTopPercent, minTopPercent);
        }
    }

    private void applyTopPercent(float percent) {
        currentPercent = Math.max(minTopPercent, Math.min(maxTopPercent, percent));
        float heightBase = rootView.getHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutPanel.getLayoutParams();
        params.height = (int) (heightBase * currentPercent / 100f);
        layoutPanel.setLayoutParams(params);
        photoPanel.requestLayout();
        if (changeLayoutFragment != null && changeLayoutFragment.isAdded()) {
            changeLayoutFragment.updateGridView(currentPercent);
        }
    }

    @Override
    public void onLayoutSizeChanged(int titleHeight, boolean titleVisible) {
        this.titleHeight = titleHeight;
        this.titleVisible = titleVisible;
        if (rootView.getHeight() > 0) {
            calMaxAndMinTopPercent();
            applyTopPercent(currentPercent == 0 ? minTopPercent : currentPercent);
        }
    }

    @Override
    public void updatePanelView(float rawY) {
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);
        float heightBase = rootView.getHeight();
        if (heightBase <= 0) {
            return;
        }
        applyTopPercent((rawY - location[1]) * 100f / heightBase);
    }

    @Override
    public void finishUpdatePanelView(float distanceY) {
        // Dragged down the panel opens fully; dragged up it goes back to its smallest share.
        if (distanceY > 0) {
            applyTopPercent(maxTopPercent);
        } else if (distanceY < 0) {
            applyTopPercent(minTopPercent);
        }
    }
}
