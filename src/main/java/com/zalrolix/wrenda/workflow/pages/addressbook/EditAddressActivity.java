/*
 * Collects a shipping address in one of six modes, chosen from the launching intent's action, and
 * saves it to the account through the photo-book API. In new-user mode, gotoNext first stores the
 * address in the cart. It then either switches the account to a saved address, or, for US users
 * with the developer flag on, checks the address with the SmartyStreets helper. If the check does
 * not confirm the address, the user picks one on a verify screen. Only after that does it save and
 * move on to the upload progress or cart screen. Every other mode saves at once, and
 * handleSaveResponse then refreshes the address book and, depending on the mode, returns a result,
 * changes a self-service order or opens the cart before finishing. The form itself lives in an
 * EditAddressFragment that onResume looks up, and it can also be filled from a contact picked
 * through onActivityResult.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.SelfServiceOrderHelper;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.account.NetworkErrorDialogFragment;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.WalletFragmentActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "ParserError" })
public class EditAddressActivity extends WalletFragmentActivity implements
		NetworkErrorDialogFragment.ErrorDialogListener {
	private static final String TAG = "EditAddressActivity";

	// Each constant matches one of the intent action strings below; onCreate maps the launching
	// action onto it, and the rest of the class branches on it for titles, menus, tracking and
	// what happens after a save.
	public enum EditAddressAction {
		ACTION_NEW_ADDRESS, ACTION_EDIT_ADDRESS, ACTION_NEW_USER, ACTION_SELFSERVICE_NEW_ADDRESS,
		ACTION_SELFSERVICE_EDIT_ADDRESS, ACTION_SELFSERVICE_FRIEND_ADDRESS
	}

	// Matched with equals against the launching intent's action in onCreate; an action that
	// matches none of these six leaves the static mode as it was.
	public static String NEW_ADDRESS_ACTION = "com.purplerain.shipingaddress.newaddress";
	public static String EDIT_ADDRESS_ACTION = "com.purplerain.shipingaddress.editaddress";
	public static String NEW_USER_ACTION = "com.purplerain.shipingaddress.newuser";
	public static String SELFSERVICE_NEW_ADDRESS_ACTION = "com.purplerain.shipingaddress.selfservice_newaddress";
	public static String SELFSERVICE_EDIT_ADDRESS_ACTION = "com.purplerain.shipingaddress.selfservice_editaddress";
	public static String SELFSERVICE_FRIEND_ADDRESS_ACTION = "com.purplerain.shipingaddress.selfservice_friendaddress";

	// Request code that onActivityResult routes into handleContactPicked; the verify screen uses
	// request code 111 instead.
	public static int REQUEST_PICK_CONTACT = 2000;

	// Static, so the value is shared by every instance and outlives a single screen; getMode lets
	// other classes read it, and it starts as ACTION_NEW_USER until some onCreate sets it.
	private static EditAddressAction mode = EditAddressAction.ACTION_NEW_USER;

	private Context context;
	private ViewGroup frameContainer;
	private AsyncTask<String, Void, Boolean> pendingTask = null;
	// Stays null until onResume finds the fragment, which is why gotoNext and handleSaveResponse
	// check it before use.
	private EditAddressFragment addressFragment = null;

	private Handler mainHandler = new Handler();
	// Shared by the verification call in gotoNext and by asyncEditAddresses; dismissProgressDialog
	// closes whichever dialog was assigned last.
	ProgressDialog progressDialog = null;

	// Shown only by changeAddressInfo; goToCartAfterChange dismisses it and clears it, so it must
	// not run without a prior changeAddressInfo.
	private ProgressDialog changingDialog;
	private ActionBar actionBar;
	// Written only through setDirty, which ignores calls in new-user mode.
	private boolean dirty = false;
	protected MenuItem actionMenuItem;

	private String orderId;
	private PAProductManager.eFreeprints_ProductType productType;
	// Set true when the verify screen returns result code 10, and false after any result other
	// than 10 or 11.
	public boolean shouldJumpToBasket = false;

	public static EditAddressAction getMode() {
		return mode;
	}

	final static private String[] CONTACT_PROJECTION = { "_id", "display_name", ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.NUMBER };

	// The whole setup runs inside one try, so a failure at any step is sent to analytics rather
	// than thrown; the steps after the failing one are then skipped.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			context = this;

			NavigationUtils.CommonSetActionbarIcon(this);

			Intent intent = getIntent();
			if (intent != null) {
				if (intent.getAction().equals(NEW_ADDRESS_ACTION)) {
					mode = EditAddressAction.ACTION_NEW_ADDRESS;
				} else if (intent.getAction().equals(EDIT_ADDRESS_ACTION)) {
					mode = EditAddressAction.ACTION_EDIT_ADDRESS;
				} else if (intent.getAction().equals(NEW_USER_ACTION)) {
					mode = EditAddressAction.ACTION_NEW_USER;
				} else if (intent.getAction().equals(SELFSERVICE_NEW_ADDRESS_ACTION)) {
					mode = EditAddressAction.ACTION_SELFSERVICE_NEW_ADDRESS;
				} else if (intent.getAction().equals(SELFSERVICE_EDIT_ADDRESS_ACTION)) {
					mode = EditAddressAction.ACTION_SELFSERVICE_EDIT_ADDRESS;
				} else if (intent.getAction().equals(SELFSERVICE_FRIEND_ADDRESS_ACTION)) {
					mode = EditAddressAction.ACTION_SELFSERVICE_FRIEND_ADDRESS;
				}
				// Read for every mode, but only the self-service new-address branch of
				// handleSaveResponse passes it on.
				if (intent.hasExtra("selfservice_product_type")) {
					productType = (PAProductManager.eFreeprints_ProductType) intent.getSerializableExtra("selfservice_product_type");
				}
			}
			setContentView(R.layout.address_edit_activity);
			frameContainer = (ViewGroup) findViewById(R.id.frag);

			// Keeps the soft keyboard hidden when the screen first opens.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Three titles cover the six modes: friend address shares the new-address title, and
			// new user gets the shipping title.
			if (mode == EditAddressAction.ACTION_NEW_ADDRESS || mode == EditAddressAction.ACTION_SELFSERVICE_NEW_ADDRESS
					|| mode == EditAddressAction.ACTION_SELFSERVICE_FRIEND_ADDRESS) {
				setTitle(RegionHelper.getString(R.string.TXT_TITLE_NEW_ADDRESS));
			} else if (mode == EditAddressAction.ACTION_EDIT_ADDRESS || mode == EditAddressAction.ACTION_SELFSERVICE_EDIT_ADDRESS) {
				setTitle(RegionHelper.getString(R.string.TXT_TITLE_EDIT_ADDRESS));
			} else if (mode == EditAddressAction.ACTION_NEW_USER) {
				setTitle(RegionHelper.getString(R.string.TXT_SHIPPING_TITLE));
			}

			// The order id is needed only for the SelfServiceOrderHelper.doChangeAddress call made
			// after a save in this mode.
			if (mode == EditAddressAction.ACTION_SELFSERVICE_NEW_ADDRESS) {
				orderId = getIntent().getStringExtra("orderId");
			}
			// Must come after findViewById, because it reads the layout params of frameContainer.
			updateContentMargins();
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}
	}

	@Override
	public void onBackPressed() {
		// Hides the keyboard before the default back handling closes the screen.
		addressFragment.cleanSoftKeyboard();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		try {
			if (pendingTask != null) {
				pendingTask.cancel(true);
			}
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
		}
		super.onDestroy();
	}

	@Override
	protected void release() {
		// onResume tracking and showNetworkErrorDialog both read context, so they see null after
		// this runs.
		context = null;
	}

	@Override
	protected void onPause() {
		// Pairs with registerPromoOverlayReceiver in onResume, so the receiver is only registered
		// while the screen is in front.
		unregisterPromoOverlayReceiver();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// New users send create-address views split by product line and are tagged as first launch
		// or new; every other mode is tagged as a returning user.
		if (mode == EditAddressAction.ACTION_NEW_USER) {
			TrackerHelper.sendView(this, "sc_create_address");
			if (PAProductManager.getInstance().isFP()) {
				TrackerHelper.sendView(this, "and_create_address");
				TrackerHelper.sendView(this, "com_create_address");
			} else {
				TrackerHelper.sendView(this, "and_pb_create_address");
				TrackerHelper.sendView(this, "com_pb_create_address");
			}
			if (PurpleRainApp.getLastInstance().firstLaunch) {
				TrackerHelper.doGADimensionByScreenView(TrackerHelper.DimensionValue.FirstLaunch, "Shipping Address - New User");
			} else {
				TrackerHelper.doGADimensionByScreenView(TrackerHelper.DimensionValue.New, "Shipping Address - New User");
			}
			TrackerHelper.sendTaplyticsView(context, "Shipping Address - New User");
		} else {
			TrackerHelper.doGADimensionByScreenView(TrackerHelper.DimensionValue.Returning, "Shipping Address - Returning User");
			TrackerHelper.sendTaplyticsView(context, "Shipping Address - Returning User");
		}
		try {
			// The fragment is looked up again on every resume; a missing or wrongly typed fragment
			// is only logged.
			addressFragment = (EditAddressFragment) getSupportFragmentManager().findFragmentById(R.id.frag);
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}
		PromoOverlayController.getInstance().showPromoOverlayDialog(this);
		registerPromoOverlayReceiver();
		super.onResume();
	}

	// Does nothing until onResume has found the fragment. In new-user mode, the cart gets the
	// address before any branch runs, so every later step can read it from CartManager. All other
	// modes go straight to the server save.
	public void gotoNext(boolean isSavedAddresssSelected, String addressId, final ShippingAddress shipAddress) {
		if (addressFragment != null) {
			if (mode == EditAddressAction.ACTION_NEW_USER) {
				try {
					addressFragment.saveToCart(shipAddress);
					if (isSavedAddresssSelected) {
						// A saved address was chosen, so the account is pointed at it by id
						// instead of posting a new address.
						changeAddressInfo(addressId);
					} else {
						// Verification runs only for the US region with the developer flag on;
						// otherwise the flow continues with the address as typed.
						if (RegionHelper.isUS() && DeveloperPreferences.enableSmartystreets()) {
							try {
								progressDialog = new ProgressDialog(this);
								progressDialog.setMessage(RegionHelper.getString(R.string.TXT_TITLE_ORDER_SUMMARY));
								progressDialog.setCancelable(false);
								progressDialog.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Inside this callback the parameter named mode hides the static
							// field, so mode here is the VerifyMode returned by the lookup
							// and not the screen's EditAddressAction.
							SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(shipAddress, true, new SmartyStreetsAPIHelper.APICallBack() {

								@Override
								public void onSuccess(VerifyAddressActivity.VerifyMode mode, VerifyAddressActivity.Address2Mode addrMode) {
									// For a confirmed address, the validated copy replaces the
									// cart's address and is marked as accepted before the flow
									// continues. Any other result opens the verify screen with
									// request code 111, which onActivityResult handles.
									dismissProgressDialog();
									if (mode == VerifyAddressActivity.VerifyMode.CORRECT_ADDRESS) {
										saveValidatedAddressPrefs();
										CartManager.getInstance().putShippingAddress(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
										CartManager.getInstance().setCorrectedAccepted(true);
										goToNextStep();
									} else {
										// let the user confirm or pick a suggested address
										Intent intent = new Intent();
										// Forwards the caller's jumpParam bundle, if any, so the
										// verify screen receives it too.
										Bundle paramBundle = getIntent().getBundleExtra("jumpParam");
										if (paramBundle != null) {
											intent.putExtra("jumpParam", paramBundle);
										}
										intent.setClass(EditAddressActivity.this, VerifyAddressActivity.class);
										intent.putExtra("VerifyAddressMode", mode);
										intent.putExtra("Address2Mode", addrMode);
										startActivityForResult(intent, 111);
										overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
									}
								}

								@Override
								public void onFailed(JSONObject json) {
									// A failed lookup does not block the order: the flow continues
									// with the address that saveToCart already stored.
									dismissProgressDialog();
									goToNextStep();
								}
							});

						} else {
							goToNextStep();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// Non-new-user modes skip the cart and verification, and handleSaveResponse
				// decides where to go after the save.
				asyncEditAddresses(shipAddress);
			}
		}
	}

	// The new user's address, as the cart took it (verified or not), joins the account's address
	// book too; handleSaveResponse only updates the book in this mode.
	private void goToNextStep() {
		asyncEditAddresses(CartManager.getInstance().getAddressObj());
		goToCartOrUpload();
	}

	// Opens the upload progress screen, with the jumpTpShoppingBasket flag, while uploads are
	// unfinished. Otherwise it opens the cart for the product line, marked with isNewUser. This
	// activity stays on the back stack.
	private void goToCartOrUpload() {
		if (!CartManager.getInstance().isUploadAllDone()) {
			Intent intent = new Intent();
			intent.putExtra("jumpTpShoppingBasket", true);
			intent.setClass(EditAddressActivity.this, FBYUploadingProgressActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
		} else {
			Intent intent = new Intent();
			intent.putExtra("isNewUser", true);
			if (PAProductManager.getInstance().isFP()) {
				intent.setClass(EditAddressActivity.this, ShoppingCartActivity.class);
			} else {
				intent.setClass(EditAddressActivity.this, WDShoppingBasketActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		}
	}

	// Copies each non-empty field of the validated address into preferences; an empty field keeps
	// the value already stored. For example, a validated address with an empty address2 leaves the
	// earlier line-two value in place.
	private void saveValidatedAddressPrefs() {
		// Save the address
		ShippingAddress newAddress = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
		if (newAddress != null) {
			try {
				if (!TextUtils.isEmpty(newAddress.firstName)) {
					PreferenceStore.instance().putString("shippingaddress_first_name", newAddress.firstName);
				}
				if (!TextUtils.isEmpty(newAddress.lastName)) {
					PreferenceStore.instance().putString("shippingaddress_last_name", newAddress.lastName);
				}
				if (!TextUtils.isEmpty(newAddress.address1)) {
					PreferenceStore.instance().putString("shippingaddress_address_line1", newAddress.address1);
				}
				if (!TextUtils.isEmpty(newAddress.address2)) {
					PreferenceStore.instance().putString("shippingaddress_address_line2", newAddress.address2);
				}
				if (!TextUtils.isEmpty(newAddress.city)) {
					PreferenceStore.instance().putString("shippingaddress_city", newAddress.city);
				}
				if (!TextUtils.isEmpty(newAddress.county)) {
					PreferenceStore.instance().putString("shippingaddress_county", newAddress.county);
				}
				if (!TextUtils.isEmpty(newAddress.state)) {
					PreferenceStore.instance().putString("shippingaddress_state", newAddress.state);
				}
				if (!TextUtils.isEmpty(newAddress.zipCode)) {
					PreferenceStore.instance().putString("shippingaddress_zipcode", newAddress.zipCode);
				}
				if (!TextUtils.isEmpty(newAddress.phone)) {
					PreferenceStore.instance().putString("shippingaddress_phone", newAddress.phone);
				}
			} catch (Exception e) {
				e.printStackTrace();
				PhotobookLogger.sendExceptionToGA(e);
			}
		}
	}

	// Shows a loading dialog, builds the POST map and sends it. On success the cart takes the
	// address before handleSaveResponse runs; on failure the server's message is shown as a toast.
	public void asyncEditAddresses(final ShippingAddress shipAddress) {
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(RegionHelper.getString(R.string.TXT_LOADING));
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The region's country code goes in first; writeToPostData then adds the address's own
		// fields to the same map.
		HashMap<String, String> data = new HashMap<String, String>();
		if (!RegionHelper.isIE()) {
			data.put("country", RegionHelper.getCountryCode());
		} else {
			if (!data.containsKey("country")) {
				data.put("country", RegionHelper.getCountryCode());
			}
		}
		shipAddress.writeToPostData(data);
		PhotoBookAPI.getsInstance().saveAddressUrl(data, new PhotoBookAPI.APICallBack() {

			@Override
			public void onSuccess(JSONObject json) {
				CartManager.getInstance().putShippingAddress(shipAddress);
				handleSaveResponse(json);
			}

			@Override
			public void onFailed(JSONObject json) {
				dismissProgressDialog();
				ToastHelper.makeText(EditAddressActivity.this, json.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
			}
		});
	}

	// A null body or a false result shows the network error dialog. Any JSON exception also lands
	// there, because the catch falls through to the last line. In new-user mode the method stops
	// after updating the book, since goToNextStep has already navigated away.
	private void handleSaveResponse(JSONObject json) {
		dismissProgressDialog();
		try {
			if (json != null && json.getBoolean("result")) {
				if (json.has("addresses")) {
					JSONArray addressjson = json.getJSONArray("addresses");

					// The server's address list replaces the local book, which is saved at once.
					Account.getAddressBook().loadByJSONArray(addressjson);
					Account.getAddressBook().save();
				}
				// If updatedID is missing, this stays null. A self-service edit or new-address
				// save then falls through to the plain RESULT_OK branch and finishes.
				String updatedId = null;
				try {
					if (json.has("updatedID")) {
						updatedId = json.getString("updatedID");
						Account.getAddressBook().setSelectedByID(updatedId);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (addressFragment != null) {
					addressFragment.cleanSoftKeyboard();
				}

				if (mode != EditAddressAction.ACTION_NEW_USER) {
					if (mode == EditAddressAction.ACTION_SELFSERVICE_EDIT_ADDRESS && !TextUtils.isEmpty(updatedId)) {
						Intent intent = new Intent();
						intent.putExtra("addressid_tosubmit", updatedId);
						setResult(RESULT_OK, intent);

					} else if (mode == EditAddressAction.ACTION_SELFSERVICE_NEW_ADDRESS && !TextUtils.isEmpty(updatedId)) {
						// Returning here skips finish, and SelfServiceOrderHelper takes over the
						// order change.
						SelfServiceOrderHelper.getInstance().doChangeAddress(productType, this, orderId, updatedId);
						return;
					} else if (mode == EditAddressAction.ACTION_SELFSERVICE_FRIEND_ADDRESS) {
						try {
							// After a friend address is saved, the flow continues to the upload
							// progress screen or to the product line's cart, without the extras
							// that goToCartOrUpload adds.
							if (!CartManager.getInstance().isUploadAllDone()) {
								Intent intent = new Intent();
								intent.setClass(EditAddressActivity.this, FBYUploadingProgressActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
							} else {
								Intent intent = new Intent();
								if (PAProductManager.getInstance().isFP()) {
									intent.setClass(EditAddressActivity.this, ShoppingCartActivity.class);
								} else {
									intent.setClass(EditAddressActivity.this, WDShoppingBasketActivity.class);
								}
								startActivity(intent);
								overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						setResult(RESULT_OK);
					}
					finish();
				}
			} else {
				showNetworkErrorDialog();
			}
			return;
		} catch (Exception e) {
		}
		showNetworkErrorDialog();
	}

	// Checks isShowing so it can be called whether or not a dialog was ever shown; errors are only
	// printed.
	private void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showNetworkErrorDialog() {
		// Posted through mainHandler, which was created together with the activity, so the dialog
		// is built on that thread even when the caller is an API callback.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setTitle(R.string.DLG_TITLE_NETWORK_ERROR_PAYMENT);
					dialog.setMessage(RegionHelper.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT));
					// A null listener means OK just dismisses the dialog.
					dialog.setPositiveButton(R.string.TXT_OK, null);
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		try {
			super.onConfigurationChanged(config);
			// Margins are recomputed on each configuration change, so rotating switches between
			// the landscape and portrait widths.
			updateContentMargins();
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
		}
	}

	private void updateContentMargins() {
		// The cast assumes the container sits inside a LinearLayout. Landscape uses 40dp on each
		// side; portrait uses 20dp on PAD_3x4 devices and 0 on anything else.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) frameContainer.getLayoutParams();
		if (DeviceUtils.isScreenLandScape(this)) {
			lp.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 40);
			lp.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 40);
		} else {
			if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
				lp.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
				lp.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
			} else {
				lp.leftMargin = 0;
				lp.rightMargin = 0;
			}
		}
		frameContainer.setLayoutParams(lp);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// String resource ids double as menu item ids, which onOptionsItemSelected compares
		// against. Only the self-service new-address mode gets a Submit item instead of Next.
		if (mode == EditAddressAction.ACTION_NEW_USER) {
			menu.add(0, R.string.navigate_next, 0, R.string.navigate_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			if (EditAddressActivity.getMode() == EditAddressAction.ACTION_SELFSERVICE_NEW_ADDRESS) {
				actionMenuItem = menu.add(0, R.string.TXT_SUBMIT_CAPITAL, 0, R.string.TXT_SUBMIT_CAPITAL);
			} else {
				actionMenuItem = menu.add(0, R.string.navigate_next, 0, R.string.navigate_next);
			}
			actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return super.onCreateOptionsMenu(menu);
	}

	public void setDirty(boolean paramBool) {
		try {
			// New-user mode never marks the form dirty.
			if (mode != EditAddressAction.ACTION_NEW_USER) {
				dirty = paramBool;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Each button is disabled while NavigateNext runs on this thread and enabled again
			// afterwards. Unknown items go to the shared navigation handler, and true is always
			// returned.
			if (item.getItemId() == android.R.id.home) {
				onBackPressed();

			} else if (item.getItemId() == R.string.navigate_next) {
				item.setEnabled(false);
				if (addressFragment != null) {
					addressFragment.NavigateNext();
				}
				item.setEnabled(true);

			} else if (item.getItemId() == R.string.TXT_SAVE_CAPITAL || item.getItemId() == R.string.TXT_SUBMIT_CAPITAL) {
				item.setEnabled(false);
				if (addressFragment != null) {
					addressFragment.NavigateNext();
				}
				item.setEnabled(true);

			} else {
				NavigationUtils.CommangMenuOperation(context, this, 0, item);
			}
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}
		return true;
	}

	private void changeAddressInfo(String changeAddressId) {
		try {
			changingDialog = new ProgressDialog(this);
			changingDialog.setTitle(R.string.DLG_TITLE_CHANGING);
			changingDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
			changingDialog.show();

			// Makes the given address the account's selected one, passing empty strings for the
			// other fields. Both success and failure continue to the cart, and failure also shows
			// the server message.
			PhotoBookAPI.getsInstance().changeInfo(Account.getEmail(), "", "", Account.getAccountFirstName(), Account.getAccountLastName(),
					changeAddressId, "", "", new PhotoBookAPI.APICallBack() {

						@Override
						public void onSuccess(JSONObject json) {
							goToCartAfterChange();
						}

						@Override
						public void onFailed(JSONObject json) {
							ToastHelper.makeText(EditAddressActivity.this, json.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT)
									.show();
							goToCartAfterChange();
						}
					});
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}
	}

	// Same destinations as goToCartOrUpload, except the cart intent carries no isNewUser flag.
	private void goToCartAfterChange() {
		changingDialog.dismiss();
		changingDialog = null;
		if (!CartManager.getInstance().isUploadAllDone()) {
			Intent intent = new Intent();
			intent.putExtra("jumpTpShoppingBasket", true);
			intent.setClass(EditAddressActivity.this, FBYUploadingProgressActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
		} else {
			Intent intent = new Intent();
			if (PAProductManager.getInstance().isFP()) {
				intent.setClass(EditAddressActivity.this, ShoppingCartActivity.class);
			} else {
				intent.setClass(EditAddressActivity.this, WDShoppingBasketActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		dialog.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Verify screen results: 10 saves the validated fields and sets shouldJumpToBasket, and 11
		// only saves them. Every other result, including 111 with another code, goes to
		// handleContactPicked, which passes non-contact requests to super.
		if (requestCode == 111 && resultCode == 10) {
			// Save the address
			saveValidatedAddressPrefs();
			shouldJumpToBasket = true;
		} else if (requestCode == 111 && resultCode == 11) {
			// Save the address
			saveValidatedAddressPrefs();
		} else {
			handleContactPicked(requestCode, resultCode, data);
			shouldJumpToBasket = false;
		}
	}

	// Fills the address form from a picked contact.
	private void handleContactPicked(int requestCode, int resultCode, Intent data) {
		Cursor contactsCursor = null, contactPhoneCursor = null;
		Cursor mNameCursor = null;
		Cursor postalCursor = null;
		Cursor emailCursor = null;
		String phoneNumber = "";
		String shippingFirstName = "";
		String shippingLastName = "";
		String shippingProvince = "";
		String shippingCountry = "";
		String shippingPostCode = "";
		String shippingCity = "";
		ArrayList<String> shippingAddressList = new ArrayList<String>();
		try {
			// Check the request code
			if (requestCode == REQUEST_PICK_CONTACT) {
				Uri contactData = data.getData();
				// Query the picked contact's id and phone flag
				contactsCursor = getContentResolver().query(contactData, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER }, null, null, null);
				if (contactsCursor.moveToNext()) {

					// Read the contact id and phone status from the Cursor
					String id = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
					String hasPhone = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					// HAS_PHONE_NUMBER is a count stored as text, so a value of "0" skips the
					// phone query.
					if (Integer.parseInt(hasPhone) > 0) {
						// The last phone number of the contact is used
						contactPhoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
						while (contactPhoneCursor.moveToNext()) {
							phoneNumber = contactPhoneCursor.getString(contactPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							HashMap<String, String> phoneMap = new HashMap<String, String>();
						}
						contactPhoneCursor.close();
					}

					String nameWhere = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + id;
					String[] nameWhereParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
					mNameCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, nameWhere, nameWhereParams,
							ContactsContract.CommonDataKinds.Organization.TYPE);

					// When a contact has several name rows, the last one wins.
					while (mNameCursor.moveToNext()) {
						shippingFirstName = mNameCursor.getString(mNameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
						shippingLastName = mNameCursor.getString(mNameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
						String shippingName = mNameCursor.getString(mNameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
					}

					mNameCursor.close();

					contactsCursor.close();

					String postalWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
					String[] postalWhereParams = new String[] { id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
					postalCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, postalWhere, postalWhereParams, null);
					String shipInfo = "";
					// Each postal row becomes "street city region pobox ", with missing parts left
					// out and a trailing space. For example, street "1 Main St" and city
					// "Springfield" with no region or PO box give "1 Main St Springfield ". A row
					// with no parts at all is not added. City, province and country come from the
					// last row read, and the post code comes from the last non-empty row that has
					// one.
					while (postalCursor.moveToNext()) {
						shipInfo = "";
						String street = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
						if (street != null) {
							shipInfo += street;
							shipInfo += " ";
						}
						shippingCity = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
						if (shippingCity != null) {
							shipInfo += shippingCity;
							shipInfo += " ";
						}
						shippingProvince = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
						if (shippingProvince != null) {
							shipInfo += shippingProvince;
							shipInfo += " ";
						}
						String poBox = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
						if (poBox != null) {
							shipInfo += poBox;
							shipInfo += " ";
						}
						String postCode = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
						shippingCountry = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
						String typeName = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

						if (!shipInfo.isEmpty()) {
							shippingAddressList.add(shipInfo);
							if (postCode != null && !postCode.isEmpty()) {
								shippingPostCode = postCode;
							}
						}
					}
					postalCursor.close();
					// get Email
					String emailWhere = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
					String[] emailWhereParams = new String[] { id };
					emailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, emailWhere,
							emailWhereParams, null);
					while (emailCursor.moveToNext()) {
						String emailAddress = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
						String emailType = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
					}
					emailCursor.close();

					// The fragment is filled with every value collected; if no fragment was found
					// yet, the exception is caught and printed.
					addressFragment.UpdateAddressInfo(shippingFirstName, shippingLastName, shippingAddressList, shippingCity,
							shippingCountry, shippingProvince, shippingPostCode, phoneNumber);

				} else {
					// Cursor is empty.
					ToastHelper.makeText(this, "Cursor contains no data", Toast.LENGTH_LONG).show();
				}
			} else {
				// Not result of pick contact.
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (contactsCursor != null) {
				contactsCursor.close();
			}
			if (contactPhoneCursor != null) {
				contactPhoneCursor.close();
			}
			if (mNameCursor != null) {
				mNameCursor.close();
			}
			if (postalCursor != null) {
				postalCursor.close();
			}
			if (emailCursor != null) {
				emailCursor.close();
			}
		}

	}
}
