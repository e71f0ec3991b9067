/*
 * Reads the address URL from the launching intent and loads it in a WebViewFragment placed in the
 * layout's content container. Both Up and the back key first step back through the page's own
 * history and only close the screen when there is none.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewFragment;

/**
 * Opened from an update_address push message: shows the server's address editing page, given by
 * the "update_address_url" extra, in a web view.
 */
public class WDShippingAddressEditingOnWebActivity extends FBYActivity {

    public static final String INTENT_PARAM_UPDATE_ADDRESS_URL = "update_address_url";

    private WebViewFragment contentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shipping_address_editing_on_web);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        String url = getIntent().getStringExtra(INTENT_PARAM_UPDATE_ADDRESS_URL);
        // The fragment is kept in a field so onBackPressed can ask it for page history; a missing
        // extra leaves url null, and it is passed on as is.
        contentFragment = WebViewFragment.newInstacne(this, -1, url, false);
        getSupportFragmentManager().beginTransaction().replace(R.id.shipping_address_editing_web_content, contentFragment).commit();
    }

    @Override
    protected void release() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routed through onBackPressed so that Up follows the same history-first rule as the
            // back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The page's own history goes back first.
        if (contentFragment != null && contentFragment.checkGoback()) {
            return;
        }
        // Reached only when there is no fragment or checkGoback returned false, so the activity
        // closes.
        super.onBackPressed();
    }
}
