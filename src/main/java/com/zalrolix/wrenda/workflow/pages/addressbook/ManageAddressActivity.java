/*
 * Hosts the address book fragment and decides where the flow goes once an address is chosen.
 * onCreate maps the intent's action string to a ManageMode, stores it in the static mode field and
 * copies it into screenMode. onResume and onActivityResult write screenMode back to the static
 * field, so the static value follows whichever instance is in front. gotoNext passes the selected
 * address to CartManager, then opens a cart screen or finishes. goBack, active only in
 * self-service mode, sends the chosen address id to the server and opens the order confirmation on
 * success.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alnoro.freeprints.CartManager;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.PAProductManager.eFreeprints_ProductType;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.mode.FPOrder;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.SelfServiceOrderHelper;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI.APICallBack;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;

import org.json.JSONObject;

@SuppressLint({ "NewApi", "ParserError" })
public class ManageAddressActivity extends FBYActivity {
	private final static String TAG = "ManageAddressActivity";
	private ManageAddressFragment addressFragment = null;
	private ProgressDialog progressDialog = null;
	private Context context;
	// Set only in self-service mode, and only when the extras contain "orderId". It is sent with
	// the change-address request and passed to the error handler.
	private String orderId = null;
	private ActionBar actionBar;
        public enum ManageMode {
                ACTION_NORMAL,
                ACTION_DUPLICATE,
                ACTION_EDITADDRESS,
                ACTION_SELF_SERVICE_CHANGE_ADDRESS
        }
	
	// onCreate compares the incoming action against these strings with equals. gotoNext puts one
	// of the first three on the intent it starts.
	public static String ACTION_NORMAL_STRING = "com.purplerain.shipingaddress.manage.normal";
	public static String ACTION_DUPLICATE_STRING = "com.purplerain.shipingaddress.manage.duplicate";
	public static String ACTION_EDIT_STRING = "com.purplerain.shipingaddress.manage.editaddress";
	public static String ACTION_SELF_SERVICE_STRING = "com.purplerain.shipingaddress.manage.selfservicechangeaddress";
	
	// Static and shared by every instance. Each onCreate resets it, and each screen restores its own
	// mode when it resumes. getMode lets other classes read it without a reference to the activity.
	private static ManageMode mode = ManageMode.ACTION_NORMAL;
	// Per-instance copy of the mode parsed in onCreate, used to restore the shared static value.
	private ManageMode screenMode = ManageMode.ACTION_NORMAL;
	// Address id the self-service order had before the change, read from the intent. goBack
	// compares against it to catch choosing the same address again.
	private String selfserviceAddressIdOriginal = null;
	
	// Self-service order read from the intent. An FPOrder switches the request to the FP product
	// type, and the order's product type is given to the error handler.
	private BaseOrder order;
	
	public String getSelfserviceAddressIDOriginal() {
	    return this.selfserviceAddressIdOriginal;
	}

	public static ManageMode getMode() {
		return mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			context = this;
			
			// ACTION_NORMAL is assigned first, so an unrecognized action keeps it. If reading the
			// intent throws, the exception is printed and setup continues with whatever mode had
			// been reached.
			try {
			    // set default mode
			    ManageAddressActivity.mode = ManageMode.ACTION_NORMAL;
			    this.selfserviceAddressIdOriginal = null;
			    
			    Intent intent = getIntent();
			    if (intent != null) {
				if (intent.getAction().equals(ManageAddressActivity.ACTION_NORMAL_STRING)) {
				    mode = ManageMode.ACTION_NORMAL;
				} else if (intent.getAction().equals(ManageAddressActivity.ACTION_DUPLICATE_STRING)) {
				    mode = ManageMode.ACTION_DUPLICATE;
				} else if (intent.getAction().equals(ManageAddressActivity.ACTION_EDIT_STRING)) {
				    mode = ManageMode.ACTION_EDITADDRESS;
				}else if (intent.getAction().equals(ManageAddressActivity.ACTION_SELF_SERVICE_STRING)) {
				    ManageAddressActivity.mode = ManageMode.ACTION_SELF_SERVICE_CHANGE_ADDRESS;
				    if (intent.getExtras().containsKey("orderId")) {
				        this.orderId = intent.getStringExtra("orderId");
                    }
                    this.order = intent.getParcelableExtra("selfservice_order");
                    this.selfserviceAddressIdOriginal = intent.getStringExtra("selfservice_addressid_original");
				}
				
			    }
			} catch (final Exception e) {
			    e.printStackTrace();
			}
			// Copied only after parsing, so onResume can restore exactly this screen's mode.
			this.screenMode = ManageAddressActivity.mode;
			setContentView(R.layout.address_manage_activity);
			// Keeps the soft keyboard hidden when the screen opens.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);

			setTitle(RegionHelper.getString(R.string.TXT_ADDRESS_BOOK));
			FragmentManager fm = getSupportFragmentManager();
			// Kept so that onActivityResult can forward results to the fragment. It stays null if
			// the lookup fails.
			addressFragment = (ManageAddressFragment) fm.findFragmentById(R.id.frag);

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
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another instance's onCreate may have overwritten the static mode while this screen was
		// in the background.
		ManageAddressActivity.mode = this.screenMode;
		TrackerHelper.sendTaplyticsView(context, "Shipping Address - ManageAddress");
	}

	// In DUPLICATE mode it stores the selected address, resets the selection to the default and
	// opens a cart screen. In EDITADDRESS mode it stores the address and finishes. In NORMAL mode
	// it returns RESULT_OK and finishes. In self-service mode it does nothing.
	public void gotoNext() {

		if ((ManageAddressActivity.mode == ManageMode.ACTION_DUPLICATE)
				|| (ManageAddressActivity.mode == ManageMode.ACTION_EDITADDRESS)) {
			try{
				ShippingAddress address = Account.getAddressBook().getSelected();
				CartManager.getInstance().putShippingAddress(address);
				if (ManageAddressActivity.mode == ManageMode.ACTION_DUPLICATE) {
					// reset selected address to default
					Account.getAddressBook().setSelected(Account.getAddressBook().getDefaultAddress());
				}else if(ManageAddressActivity.mode == ManageMode.ACTION_EDITADDRESS){
					//should not back to shoppingbasket.
					finish();
					return;
				}
			} catch (Exception e) {
				PhotobookLogger.sendExceptionToGA(e);
			}
			Intent intent = new Intent();
			String action = "";
			if (ManageAddressActivity.mode == ManageMode.ACTION_NORMAL) {
				action = ManageAddressActivity.ACTION_NORMAL_STRING;
			} else if (ManageAddressActivity.mode == ManageMode.ACTION_DUPLICATE) {
				action = ManageAddressActivity.ACTION_DUPLICATE_STRING;
			} else if (ManageAddressActivity.mode == ManageMode.ACTION_EDITADDRESS) {
				action = ManageAddressActivity.ACTION_EDIT_STRING;
			}
			// An empty action string leaves the intent with no action.
			if (!action.isEmpty()) {
				intent.setAction(action);
			}
			// ShoppingCartActivity is opened for a normal cart or an FP product, and
			// WDShoppingBasketActivity otherwise.
			if (PBCart.getInstance().isNormalCart()) {
				intent.setClass(this, ShoppingCartActivity.class);
			} else {
				intent.setClass(this, PAProductManager.getInstance().isFP() ? ShoppingCartActivity.class : WDShoppingBasketActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} else if(ManageAddressActivity.mode == ManageMode.ACTION_NORMAL){
			ManageAddressActivity.this.setResult(Activity.RESULT_OK);
			finish();
		}
	}

	// Does nothing unless the mode is self-service. The ids are compared case-insensitively, so
	// "ab12" against "AB12" only shows the same-address dialog and sends no request.
	public void goBack(final String addressId) {
	    
		if (ManageAddressActivity.mode == ManageMode.ACTION_SELF_SERVICE_CHANGE_ADDRESS) {
		
            // change to same address
            final String originalAddressId = this.getSelfserviceAddressIDOriginal();
            if ((!TextUtils.isEmpty(originalAddressId)) && (!TextUtils.isEmpty(addressId)) && (originalAddressId.equalsIgnoreCase(addressId))) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.CHANGE_ADDRESS_TITLE_SAME_ADDRESS);
                builder.setMessage(R.string.CHANGE_ADDRESS_TEXT_SAME_ADDRESS)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                try {
                                    dialog.dismiss();

                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.create().show();
            } else {
				// The progress dialog is shown before the request starts, and both callbacks
				// dismiss it.
				this.showProgressDialog();
				// change to another address
				eFreeprints_ProductType productType = PAProductManager.eFreeprints_ProductType.PB;
				if ((this.order != null) && (this.order instanceof FPOrder)) {
				    productType = PAProductManager.eFreeprints_ProductType.FP;
				}
				// A final copy, because the anonymous callback can only capture final or
				// effectively final locals.
				final eFreeprints_ProductType productTypeFinal = productType;
				PhotoBookAPI.getsInstance().selfServiceChangeOrderAddress(productType, this.orderId, addressId, new APICallBack() {
                    
                    @Override
                    public void onSuccess(final JSONObject responseObj) {
                        ManageAddressActivity.this.dismissProgressDialog();
                        AppLogger.debug(TAG, "onSuccess: " + responseObj);
                        // Success needs "result" to be true. optBoolean gives false when the key
                        // is missing, which routes the response to the error handler. A null
                        // response only dismisses the dialog.
                        if ((responseObj != null) && (responseObj.optBoolean("result"))) {
                            final CartSummary orderInfo = new CartSummary();
                            CartSummary.convertResponseToOrderInfo(responseObj, orderInfo);

                            final Intent intent = new Intent(ManageAddressActivity.this, SelfServiceOrderConfirmActivity.class);
                            // Passes the raw response as a string together with the parsed
                            // summary. The shipping and pay methods are left empty, and "from"
                            // marks that this is an address change.
                            intent.putExtra("orderInfo", "" + responseObj);
                            intent.putExtra("product", productTypeFinal);
                            intent.putExtra("OrderSummary", orderInfo);
                            intent.putExtra("ShippingMethod", "");
                            intent.putExtra("PayMethod", "");
                            intent.putExtra("addressId", addressId);
                            intent.putExtra("from", "changeAddress");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            ManageAddressActivity.this.startActivity(intent);
                            ManageAddressActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                        } else if (responseObj != null) {
                            final SelfServiceOrderHelper selfserviceOrderHelper = SelfServiceOrderHelper.getInstance();
                            // Uses the same error handling as onFailed, with the order's product
                            // type or null when there is no order.
                            selfserviceOrderHelper.processErrorMessage(
                            		(ManageAddressActivity.this.order != null) ? ManageAddressActivity.this.order.getOrderProductType() : null,
                            		ManageAddressActivity.this,
                            		responseObj,
                            		true,
                            		null,
                            		3,
                            		ManageAddressActivity.this.orderId);
                        }
                    }

                    @Override
                    public void onFailed(final JSONObject errorInfo) {
                        ManageAddressActivity.this.dismissProgressDialog();
                        final SelfServiceOrderHelper selfserviceOrderHelper = SelfServiceOrderHelper.getInstance();
                        selfserviceOrderHelper.processErrorMessage(
                                (ManageAddressActivity.this.order != null) ? ManageAddressActivity.this.order.getOrderProductType() : null,
                        		ManageAddressActivity.this,
                        		errorInfo,
                        		true,
                        		null,
                        		3,
                        		ManageAddressActivity.this.orderId);
                    }
                });
            }
		}
	}

	// Creates the dialog once on first use and reuses it after that. The isShowing check avoids
	// calling show on a dialog that is already up.
	private void showProgressDialog() {
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(this.context);

			this.progressDialog.setMessage(this.getResources().getString(R.string.TXT_GETTING_HISTORY_MSG));
		}

		if (!this.progressDialog.isShowing()) {
			this.progressDialog.show();
		}
	}

	private void dismissProgressDialog() {
		// Skips the dismiss while the activity is finishing, as well as when no dialog exists or
		// it is already hidden.
		if ((this.progressDialog != null) && this.progressDialog.isShowing() && !isFinishing()) {
			this.progressDialog.dismiss();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Exception ex) {
			PhotobookLogger.error(ex.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}


    @Override
	public boolean onOptionsItemSelected(MenuItem item){
		try {
			// The up arrow goes through onBackPressed, so it hands the address to the cart the
			// same way. Every item reports as handled.
			if (item.getItemId() == android.R.id.home) {
				onBackPressed();
			}
		} catch (Exception ex) {
			PhotobookLogger.sendExceptionToGA(ex);
		}
		return true;

	}
	

	// Passes the currently selected address, if there is one, to CartManager before leaving with
	// RESULT_CANCELED.
	@Override
	public void onBackPressed() {
	    // hand the selected shipping address to the cart manager
	    ShippingAddress selectedAddress = Account.getAddressBook().getSelected();
	    if (selectedAddress != null) {
		CartManager.getInstance().putShippingAddress(selectedAddress);
	    }
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	protected void release() {

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Restores this screen's mode first, because gotoNext below reads the static value.
		ManageAddressActivity.mode = this.screenMode;
		try {
			if (this.addressFragment != null) {
				this.addressFragment.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For request codes 101 or 102, any result other than RESULT_CANCELED continues the flow
		// through gotoNext.
		if (((requestCode == 101) || (requestCode == 102)) && (resultCode != Activity.RESULT_CANCELED)) {
			gotoNext();
		}
	}
	
}
