/*
 * Shows a screen with an Up button and the invite-and-earn title, then places a new
 * FBYInviteAndEarnFragment in the invite container. Up acts as the back key.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;

/**
 * Invite and earn on its own screen (the drawer's share item): hosts FBYInviteAndEarnFragment.
 */
public class FBYInviteAndEarnActivity extends FBYActivity {

    private FBYInviteAndEarnFragment inviteFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fbyinviteandearn_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(RegionHelper.getString(R.string.TXT_TITLE_INVITE_AND_EARN));

        // A fresh fragment is created on every onCreate, and replace removes whatever fragment the
        // container already held, such as one restored after recreation.
        inviteFragment = new FBYInviteAndEarnFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.invite_container, inviteFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void release() {
        // Only clears this activity's reference to the fragment.
        inviteFragment = null;
    }
}
