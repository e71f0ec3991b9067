package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;

/**
 * The purchased orders on their own screen, opened from contact us (edit a book, change the
 * address or cancel an order). The intent's extras ("from_where", "selectOrderstate") become the
 * arguments of PurchasedOrdersFragment.
 */
public class WDMyProjectsPurchasedActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_myprojects_purchased_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(RegionHelper.getString(R.string.TXT_MY_ORDERS));

        if (savedInstanceState == null) {
            PurchasedOrdersFragment fragment = new PurchasedOrdersFragment();
            fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
            getSupportFragmentManager().beginTransaction().replace(R.id.myprojects_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
