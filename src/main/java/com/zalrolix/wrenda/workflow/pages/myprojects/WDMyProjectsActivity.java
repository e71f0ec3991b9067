package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Intent;
import android.os.Bundle;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.ActivityNavigator;

/**
 * My projects: the drawer screen that hosts MyProjectsFragment (premade books, books in progress
 * and purchased books). The intent's extras ("subjump", "show_premadebook_tab") become the
 * fragment's arguments; "fromWhere" is read by the fragment from the intent.
 */
public class WDMyProjectsActivity extends FBYDrawerBaseActivity {

    private static final String TAG_MY_PROJECTS = "my_projects_fragment";

    private MyProjectsFragment myProjectsFragment;

    /**
     * Puts the origin and the tab to open ("freeprintsbooks", "inprogress", "purchased") on an
     * intent for this screen; null values are left out.
     */
    public static void prepareIntent(Intent intent, String fromWhere, String subJump) {
        if (fromWhere != null) {
            intent.putExtra("fromWhere", fromWhere);
        }
        if (subJump != null) {
            intent.putExtra("subjump", subJump);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshActionBar(false);
        String subJump = getIntent().getStringExtra("subjump");
        setTitle(RegionHelper.getString("purchased".equalsIgnoreCase(subJump) ? R.string.TXT_MY_ORDERS : R.string.TXT_MY_BOOKS_DRAWER));

        Object restored = savedInstanceState != null ? getSupportFragmentManager().findFragmentByTag(TAG_MY_PROJECTS) : null;
        if (restored instanceof MyProjectsFragment) {
            myProjectsFragment = (MyProjectsFragment) restored;
        } else {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            myProjectsFragment = MyProjectsFragment.newInstacne(this, args);
            // Added over the hidden home page of the drawer menu, as the menu's current page.
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, myProjectsFragment, TAG_MY_PROJECTS).commit();
        }
        drawerMenu.setCurFragment(myProjectsFragment);
    }

    @Override
    protected void setContentView() {
        setContentView(RegionHelper.isIN() ? R.layout.wd_myprojects_activity_in : R.layout.wd_myprojects_activity);
    }

    /**
     * Back first closes the Instagram login page of the fragment, then leaves for the home screen.
     */
    @Override
    public void backToHome() {
        if (myProjectsFragment != null && myProjectsFragment.onBackPressed()) {
            return;
        }
        ActivityNavigator.switchToHomeActivity(this);
        finish();
    }

    @Override
    public void backToHomeFromSettings() {
        ActivityNavigator.switchToHomeActivityLanguageUpdated(this, false, true);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A book renamed from the in-progress list shows its new name.
        if (requestCode == WDMyProjectsRenameActivity.REQUEST_CODE_RENAME && resultCode == RESULT_OK && myProjectsFragment != null) {
            myProjectsFragment.freshInProgressBooksList();
        }
    }

    @Override
    protected void release() {
        super.release();
        myProjectsFragment = null;
    }
}
