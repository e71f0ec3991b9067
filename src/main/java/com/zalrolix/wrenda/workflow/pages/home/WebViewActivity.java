/*
 * Shows a web page in a WebViewFragment. The URL and title come from the "WebData" and "Title"
 * intent extras, and "DoneActionBar" decides whether a Done action appears. Back from the up
 * button, the Done view or the system key goes to the fragment first, which can handle it inside
 * the page instead of leaving.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.TrackerHelper;

public class WebViewActivity extends FBYActivity{

    private String webData;
    private String title;
    private boolean showDoneAction;

    private WebViewFragment contentFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Without extras, webData stays null when the fragment is created, and no title is set.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            webData = bundle.getString("WebData");//Url
            title = bundle.getString("Title");
            showDoneAction = bundle.getBoolean("DoneActionBar");
            setTitle(title);
        }

        contentFragment = WebViewFragment.newInstacne(this, -1, webData, false);

        // Using replace rather than add means a recreated activity swaps out the fragment in the
        // container instead of stacking a second one on it.
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_webview_content, contentFragment).commit();

    }

    @Override
    protected void release() {

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true. Only the up button acts here; the
        // Done item works through its custom action view.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // An IllegalStateException thrown by onBackPressed, as happens after state has been
            // saved, is ignored.
            try {
                onBackPressed();
            } catch (IllegalStateException e) {
            }
        } else {
            switch (item.getItemId()) {
                case R.string.done_legal:
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Home-WebView-m_title");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showDoneAction) {
            // R.string.done_legal serves as both the item id and its label.
            MenuItem doneActionItem = menu.add(Menu.FIRST, R.string.done_legal, Menu.NONE, R.string.done_legal);
            View customView = LayoutInflater.from(this).inflate(R.layout.info_actionber, null);
            doneActionItem.setActionView(customView);
            doneActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onBackPressed();
                    } catch (IllegalStateException e) {
                    }
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // A true result from checkGoback means the fragment handled back, so the activity stays
        // open.
        if (contentFragment != null && contentFragment.checkGoback()) {
            return;
        }
        super.onBackPressed();
    }
}
