package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;

/**
 * Shows a book page by page with page turns (PhotoBookPreviewFragment). The extras are the
 * fragment's arguments: "uuid" of a saved book, or "preview_source" WEB with "preview_book" (the
 * page images as a JSON array) and "page_count".
 */
public class WDPhotoBookPreviewActivity extends FBYActivity {
    private PhotoBookPreviewFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_photobook_preview);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(RegionHelper.getString(R.string.TXT_TITLE_PREVIEW));

        if (savedInstanceState != null) {
            fragment = (PhotoBookPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            return;
        }
        fragment = new PhotoBookPreviewFragment();
        Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        fragment.setArguments(arguments);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, fragment);
        ft.commit();
    }

    @Override
    protected void release() {
    }
}
