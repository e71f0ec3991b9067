/*
 * Shows the empty shopping cart screen. onCreate inflates the layout, shows the subtotal text view
 * with the empty-cart message and turns on the action bar's up arrow. onResume logs a screen-enter
 * tracking event, onPause unregisters the promo overlay receiver, and the home menu item acts like
 * the back button.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;

@SuppressLint("DefaultLocale")
public class EmptyShoppingCartActivity extends FBYActivity {

	private ActionBar actionBar;

	protected TextView subtotalView;

	
	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		try {
			setContentView(R.layout.activity_emptyshoppingcart);
			NavigationUtils.CommonSetActionbarIcon(this);
			subtotalView = (TextView)findViewById(R.id.no_products_subtotal);
			subtotalView.setVisibility(View.VISIBLE);
			subtotalView.setText(getResources().getText(R.string.empty_shopping_cart));

			actionBar = this.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			// Any exception from the setup above, such as a missing view or a null action bar,
			// goes to PhotobookLogger, and the activity stays open only partly set up.
			PhotobookLogger.sendExceptionToGA(e);
		}
	}
	
	@Override
	protected void onResume() {
		TrackerHelper.sendEvent(this, EmptyShoppingCartActivity.class.getName(), "Android-Screen-EmptyShoppingCart", "enter", 1l);	
		super.onResume();
	}

	@Override
	protected void release() {
	}
	
	@Override
	protected void onPause() {
		unregisterPromoOverlayReceiver();
		super.onPause();	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
         case android.R.id.home:
             onBackPressed();
             return true;
         default:
             break;
		 }
		return false;
	}
}
