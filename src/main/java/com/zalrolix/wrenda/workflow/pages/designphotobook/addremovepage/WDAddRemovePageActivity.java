/*
 * Hosts the page-removal screen. onCreate puts an ArrangePageFragment into R.id.container, or
 * keeps the one restored after recreation, and raises a static flag on WDDesignPhotoBookActivity
 * while the screen is open. Other code marks changes through setDirty. onPause then saves the
 * current photo book, and back (or performBackPressed) turns dirty into RESULT_OK or
 * RESULT_CANCELED and lowers the flag.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageFragment;

/**
 * Removes pages: the pages of the book in a grid (ArrangePageFragment in the "mode" of the intent,
 * 2 for removing), opened at "startindex". The result is RESULT_OK once a page was removed.
 */
public class WDAddRemovePageActivity extends FBYActivity {
    private ArrangePageFragment fragment;
    /**
     * Set only through setDirty; it decides both whether onPause saves the book and which result
     * back returns.
     */
    private boolean dirty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_addremovepage);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(RegionHelper.getString(R.string.TXT_MENU_DELETEPAGE));
        WDDesignPhotoBookActivity.isAddRemovePageShowing = true;

        // After recreation the fragment manager has already restored the fragment, so adding a new
        // one would put a second grid into the container.
        if (savedInstanceState != null) {
            fragment = (ArrangePageFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        if (fragment == null) {
            fragment = new ArrangePageFragment();
            // -1 when the extra is missing; any negative value leaves the fragment at the page it
            // starts on by itself.
            int startIndex = getIntent().getIntExtra("startindex", -1);
            if (startIndex >= 0) {
                fragment.initPageToPageViewIndex(startIndex);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, fragment);
            ft.commit();
        }
    }

    @Override
    protected void release() {
    }

    @Override
    protected void onPause() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        // Saves on every pause while dirty, not only when leaving; dirty is not reset here, so
        // each later pause saves again.
        if (book != null && dirty) {
            book.save();
        }
        super.onPause();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public void onBackPressed() {
        setResult(dirty ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        // Lowered before super.onBackPressed finishes the activity.
        WDDesignPhotoBookActivity.isAddRemovePageShowing = false;
        super.onBackPressed();
    }

    /**
     * Lets code outside the activity take the same result-and-flag path as the back key.
     */
    public void performBackPressed() {
        onBackPressed();
    }
}
