/*
 * Hosts the review-address screen: a ReviewAddressFragment in R.id.frag, an up button and a Next
 * menu item. Next stores the book's selected address in the cart via validate, then opens either
 * the upload progress screen, while uploads are unfinished, or the product's cart or basket with
 * request code 997. changeAddress opens the address book with request code 998; on return the
 * fragment reloads its selected address and, on RESULT_OK, is told to move on. The fragment
 * reference is looked up in each onResume and cleared in release, and every use of it is
 * null-checked.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.WalletFragmentActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;

@SuppressLint({ "NewApi", "ParserError" })
public class ReviewAddressActivity extends WalletFragmentActivity { 
	public static String REVIEW_NORMAL_ACTION = "com.purplerain.shipingaddress.review.normal" ;
	private ReviewAddressFragment addressFragment = null ;
	

	private Context context;
	private ViewGroup contentFrame;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
		
			super.onCreate(savedInstanceState);
			// Kept for the Taplytics view sent in onResume.
			context = this;
			setContentView(R.layout.address_review_activity);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			// actionBar is the field declared further down, next to onConfigurationChanged.
			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.TXT_TITLE_REVIEW_ADDRESS) ;
			actionBar.setTitle(RegionHelper.getString(R.string.TXT_TITLE_REVIEW_ADDRESS));
			
			contentFrame = (ViewGroup) findViewById(R.id.frag);
			// Constrains the content width for the device; onConfigurationChanged repeats this so
			// the width follows rotation.
			DeviceUtils.setContentWidth(contentFrame, this);
		} catch (Exception ex) {
			PhotobookLogger.sendExceptionToGA(ex);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		// Resets the stored page number each time the screen pauses.
		PreferenceStore.instance().putInt("ShippingAddress_page_number", 0);
		
		// Pairs with the registerPromoOverlayReceiver call in onResume.
		unregisterPromoOverlayReceiver();
		super.onPause();
	};

	@Override
	protected void onResume() {

		TrackerHelper.sendTaplyticsView(context, "Shipping Address - ReviewAddress");
		TrackerHelper.sendView(this, "sc_create_address"); 
		// Product builds that pass isFP send the and_ and com_ views; all others send the pb
		// variants.
		if (PAProductManager.getInstance().isFP()) {
			TrackerHelper.sendView(this, "and_create_address");
			TrackerHelper.sendView(this, "com_create_address"); 
		} else {
			TrackerHelper.sendView(this, "and_pb_create_address");
			TrackerHelper.sendView(this, "com_pb_create_address"); 
		}
		
		try {
			// Re-fetched on every resume; if the cast throws, the exception is reported and the
			// field keeps its old value.
			addressFragment = (ReviewAddressFragment)getSupportFragmentManager().findFragmentById(R.id.frag) ;
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}

		PromoOverlayController.getInstance().showPromoOverlayDialog(this);
		registerPromoOverlayReceiver();

		super.onResume();
	};

	// Proceeds only after onResume has found the fragment; validate must run before openNextScreen
	// so the cart holds the selection.
	public void gotoNext(boolean isFromMenu) {
		if (addressFragment != null) {
			this.validate() ;
			openNextScreen();
		}

	}
	private void openNextScreen(){
		boolean isConfirmUpload = CartManager.getInstance().isUploadAllDone();
		// While uploads are unfinished, the progress screen opens with the jumpTpShoppingBasket
		// extra and no result is expected.
		if (!isConfirmUpload) {
			Intent intent = new Intent();
			intent.putExtra("jumpTpShoppingBasket", true);
			intent.setClass(this, FBYUploadingProgressActivity.class);
			this.startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
		} else {
			Intent intent = new Intent();

			// NOTE: depending on product, we will have different flows
			Class <?> nextActivityClass = null ;
			
			if (PAProductManager.getInstance().isFP()) {
				nextActivityClass = ShoppingCartActivity.class ;	
				intent.setClass(this, nextActivityClass);
			} else{
				nextActivityClass = WDShoppingBasketActivity.class ;
				intent.setClass(this, nextActivityClass);
			}

			// 997 makes the return path reload the fragment's selected address.
			this.startActivityForResult(intent,997);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		}
	}
	
	private ActionBar actionBar;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			DeviceUtils.setContentWidth(contentFrame, this);
		} catch (Exception ex) {
			PhotobookLogger.sendExceptionToGA(ex);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		NavigationUtils.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == android.R.id.home) {
				onBackPressed();
			} else if (item.getItemId() == R.id.navigate_next) {
				gotoNext(true);
			}
		} catch (Exception ex) {
        	PhotobookLogger.sendExceptionToGA(ex);
		}
		// Returns true for every item, so the event counts as handled even when no branch matched.
		return true;
	}
	 public void changeAddress() {
		 Intent intent = new Intent();
		 intent.setClass(this, ManageAddressActivity.class);
		 intent.setAction(ManageAddressActivity.ACTION_NORMAL_STRING);
		 // 998 brings control back to onActivityResult when the address book closes.
		 startActivityForResult(intent, 998);		
		 overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
	 }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
			case 997: {// returned from the shopping cart
				try {
					if (addressFragment != null) {
						addressFragment.refreshSelectedAddress();
					}
				} catch (Exception e) {
					PhotobookLogger.sendExceptionToGA(e);
				}
			}
			break;
			case 998: {// returned from the address book
				try {
					if (addressFragment != null) {
						addressFragment.refreshSelectedAddress();
					}
					if (resultCode == Activity.RESULT_OK) {
		                // Only a RESULT_OK return moves the flow on; any other result just
		                // refreshes the address.
		                navigateFragmentNext();
		            }
				} catch (Exception e) {
					PhotobookLogger.sendExceptionToGA(e);
				}
			}
			break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	protected void release() {
		super.release() ;
		addressFragment = null ;
	}


	// Copies the book's selected address into the cart; a failure such as a missing selection is
	// reported. The return value is null on every path, and gotoNext ignores it.
	public ShippingAddress validate() {
		try {
			ShippingAddress address = Account.getAddressBook().getSelected();
			CartManager.getInstance().putShippingAddress(address);
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}
		return null;
	}
	
	private void navigateFragmentNext() {
		if (addressFragment != null) {
            addressFragment.navigateNext(false);
        }
    }
}
