/*
 * Shows the checkout cart for either a print order or a photo book order, chosen by
 * PAProductManager.isFP(), and keeps its prices in step with the server. onStart calls
 * updateOrder, which blanks the totals in orderSummary and asks AskPriceHelper for a server price.
 * While the request runs, hold(true) shows spinners and disables continuing, until the listener
 * set in setupAskPriceListener reports back. On completion the listener replaces orderSummary, and
 * afterQueryOrderInfo unlocks the screen and, when asked to check the cart, runs update to sync
 * upsells, correct the shipping method and redraw every label. Toggling an upsell or recovering
 * from a network error starts another price request, and continueOperation routes a priced cart to
 * sign-in or to the region's payment screen.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.AskPriceHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.ActivityNavigator;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoApplyManager;
import com.zalrolix.wrenda.utilities.networking.SharedUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.payment.CCAvenuePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.IForceUpdatePrice;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PromoCodeDialog;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shopping Cart page, display the order summary for photo book or photo print.
 * It depends on the product type for different layout.
 */
@SuppressLint("DefaultLocale")
public class ShoppingCartFragment extends BaseFragment implements IForceUpdatePrice {

	/**
	 * Replaced wholesale by askPriceHelper.getOrderInfo() after every successful price reply, so
	 * reads should go through this field rather than a kept copy; it is also passed as the
	 * OrderSummary extra to the promo dialog and the payment screens.
	 */
	protected CartSummary orderSummary = new CartSummary();

	protected LinearLayout cartItemsLayout;
	protected LinearLayout upsellLayout;
	protected TextView shippingText;
	protected TextView upgradeText;

    protected TextView emptyCartText;
    protected LinearLayout cartTopLayout;

	private LinearLayout taxLayout;
	protected TextView nameText;
	protected TextView addressText;
	protected ImageView editImage;

	private FrameLayout promoContainer;
	private TextView promoInfoText;

    private PromoOverlayDialog promoWebDialog;
    /**
     * Static and private, so it outlives this fragment: within one process a given sspo URL opens
     * its promo overlay only once, not once per visit to the cart.
     */
    private static String lastPromoUrl;

    private ShoppingCartActivity shoppingActivity;

	/**
	 * Alert text attached to the upgrade_matte_finish upsell, filled in by
	 * onQueryOrderInfoCompleted and shown at most once per account email by afterQueryOrderInfo.
	 */
	private class ReturnCustomerAlert {
		boolean hasAlert;

		String alertTitle;
		String alertMessage;
	}

	// ===== Upsell
	// ==========================================================================================================================
	private HashMap<String, LinearLayout> upsellViews = new HashMap<String, LinearLayout>();
	/**
	 * Group header views keyed by upsellingGroup; each header is tagged with the upsell that
	 * created it, and bindUpsellView uses that tag to give that first item a smaller top margin.
	 * Item views live in upsellViews, keyed by upsellId.
	 */
	private HashMap<String, LinearLayout> upsellHeaders = new HashMap<String, LinearLayout>();
	private ReturnCustomerAlert returnCustomerAlert = new ReturnCustomerAlert();

	private boolean needPopupWebView = false;

	private PromoApplyManager promoCodeStrategy;
	/**
	 * Runs the price request; its callbacks are wired in setupAskPriceListener, which onCreateView
	 * calls before onStart can trigger forceUpdatePrice.
	 */
	private AskPriceHelper askPriceHelper = new AskPriceHelper();

	/**
	 * Builds the cart screen and wires the continue button, address editor, promo code entry and
	 * price listener. Any exception is reported and null is returned, which leaves the fragment
	 * without a view. The empty-cart text and the top layout are toggled here from the local cart,
	 * before any price has arrived.
	 */
	@SuppressLint({ "CutPasteId", "ClickableViewAccessibility" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_wallet_shoppingcart, container, false);

		try {
			connectionError = false;
			setHasOptionsMenu(true);

			// In India, for photo book orders, the column title reads as an item rather than a
			// size.
			if (RegionHelper.isIN() && !PAProductManager.getInstance().isFP()) {
				TextView tv_size_title = (TextView) v.findViewById(R.id.tv_size_title);
				tv_size_title.setText(R.string.strItem);
			}

			continueButton = (FrameLayout) v.findViewById(R.id.btnContinue);
			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					continueOperation(true);
				}
			});

			lockImage = (ImageView) v.findViewById(R.id.iv_lock);
			continueText = (TextView) v.findViewById(R.id.tvContinue);

			promoCodeText = (TextView) v.findViewById(R.id.text_promo_code);
			cartItemsLayout = (LinearLayout) v.findViewById(R.id.cart_items_datail);
			upsellLayout = (LinearLayout) v.findViewById(R.id.upsellLayout);

			shippingText = (TextView) v.findViewById(R.id.lblshippinghandle);
			upgradeText = (TextView) v.findViewById(R.id.payment_txtUpgrade);
			upgradeText.setText(orderSummary.shippingText);

            emptyCartText = (TextView) v.findViewById(R.id.no_products_subtotal);
            cartTopLayout = (LinearLayout) v.findViewById(R.id.shopping_cart_top_layout);

            // Only local cart contents decide this; hasCartItems treats a cart whose quantities
            // all sum to zero as empty.
            if (!hasCartItems()) {
                emptyCartText.setVisibility(View.VISIBLE);
                cartTopLayout.setVisibility(View.GONE);
                emptyCartText.setText(RegionHelper.getString(R.string.empty_shopping_cart));
            }
            else {
                emptyCartText.setVisibility(View.GONE);
                cartTopLayout.setVisibility(View.VISIBLE);
            }
            
            taxLayout = (LinearLayout) v.findViewById(R.id.lblTaxLinearLayout);
            taxLayout.setVisibility(View.GONE);

            nameText = (TextView) v.findViewById(R.id.text_name);
            addressText = (TextView) v.findViewById(R.id.text_address);
            editImage = (ImageView) v.findViewById(R.id.image_edit);
            editImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null != getActivity()) {
                        ((ShoppingCartActivity) getActivity()).editAddress();
                    }
                }
            });
            // Dims the edit icon while it is pressed and restores it on release; returning false
            // lets the click listener above still receive the tap. Before Honeycomb the int alpha
            // overload takes 0 to 255, so 125 and 255 stand in for 0.5 and 1.
            editImage.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint({ "NewApi", "ClickableViewAccessibility" })
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            editImage.setAlpha(0.5f);
                        } else {
                            editImage.setAlpha(125);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            editImage.setAlpha(1f);
                        } else {
                            editImage.setAlpha(255);
                        }
                    }

                    return false;
                }
            });

			// Starts hidden until onResume or the five-tap handler in onActivityCreated shows it;
			// updatePromoInfoMargin reads this visibility, so it is called after each change.
			promoContainer = (FrameLayout) v.findViewById(R.id.container_promo_code);
            promoContainer.setVisibility(View.GONE);
			promoInfoText = (TextView) v.findViewById(R.id.text_promo_code_info);
			updatePromoInfoMargin();

            promoCodeText = (TextView) v.findViewById(R.id.text_promo_code);
            promoCodeText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            promoCodeText.getPaint().setAntiAlias(true);
            if (promoCodeText != null) {
				// Opens PromoCodeDialog with the current summary and gives it this fragment as its
				// IForceUpdatePrice, so an applied code can call forceUpdatePrice. hasPromoCode is
				// true when the cart's stored code is non-empty. An exception while building the
				// dialog is reported instead of ending the tap.
				promoCodeText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					    try {
			                PromoCodeDialog dlg = new PromoCodeDialog();
			                dlg.m_iforceUpdate = ShoppingCartFragment.this;
			                Bundle args = new Bundle();
			                args.putSerializable("OrderSummary", orderSummary);
			                String promocode = CartManager.getInstance().getPromoCode().getCode();
			                promocode.trim();
			                args.putBoolean("hasPromoCode", promocode.isEmpty() ? false : true);
			                dlg.setArguments(args);
			                dlg.show(getFragmentManager(), "PromoCodeDialog");
					    } catch (Exception e) {
					        PhotobookLogger.sendExceptionToGA(e);
					    }
					}
				});
            }
            
            ImageButton btnPromoHelp = (ImageButton) v.findViewById(R.id.promo_code_help);
            if (btnPromoHelp != null) {
            	btnPromoHelp.setVisibility(View.GONE);
            }

            setupAskPriceListener();
			DeviceUtils.setContentWidth(cartTopLayout, getActivity());
			DeviceUtils.setContentWidth(v.findViewById(R.id.headercontainer), getActivity());


			// Only the US and UK fetch a Braintree token. It is stored on the app object when the
			// reply's result flag is true and the token is non-empty; a failed request leaves any
			// earlier token as it was.
			if (RegionHelper.isUS() || RegionHelper.isUK()){
				PhotoBookAPI.getsInstance().getBtToken(new PhotoBookAPI.APICallBack() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						AppLogger.debug("ShoppingCartFragment", "onSuccess: breen tree token got");
						if (jsonObject.optBoolean(HttpHelper.kResponseResult) && !TextUtils.isEmpty(jsonObject.optString("token"))){
							PurpleRainApp.getLastInstance().setBrainTreeToken(jsonObject.optString("token"));
						}
						}

					@Override
					public void onFailed(JSONObject jsonObject) {

					}
				});
			}
			return v;
		} catch (Exception ex) {
			ex.printStackTrace();
			PhotobookLogger.sendExceptionToGA(ex);
			return null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each early return leaves the toolbar subtitle without the tap handler, for example when
		// the host is not an FBYActivity or its toolbar has no home_subtitle view.
		if (null == getActivity() || !(getActivity() instanceof FBYActivity)) {
			return;
		}

		Toolbar toolbar = ((FBYActivity) getActivity()).getmToolbar();
		if (null == toolbar) {
			return;
		}

		TextView textSubtitle = (TextView) toolbar.findViewById(R.id.home_subtitle);
		if (null == textSubtitle) {
			return;
		}

		textSubtitle.setOnClickListener(new View.OnClickListener() {

			// Counts taps for the life of this listener; only the fifth tap acts, and later taps
			// change nothing.
			private int clickCount = 0;

			@Override
			public void onClick(View v) {
				clickCount++;
				if (clickCount == 5) {
                    // Setting PurpleRainApp.appReady makes onResume keep the promo container
                    // visible from then on, whatever the developer toggle says.
                    PurpleRainApp.appReady = true;
					promoContainer.setVisibility(View.VISIBLE);
					updatePromoInfoMargin();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (promoContainer != null) {
            // While appReady is false the developer promo-code toggle decides visibility; the
            // margin is recomputed afterwards because it depends on this visibility.
            if (!PurpleRainApp.appReady) {
                promoContainer.setVisibility(DeveloperPreferences.getTogglePromoCode() ? View.VISIBLE : View.GONE);
            }
            else {
                promoContainer.setVisibility(View.VISIBLE);
            }

			updatePromoInfoMargin();
		}

		if (null != getActivity()) {
			// Rebuilds the options menu, so onCreateOptionsMenu checks hasCartItems again and adds
			// or leaves out the next item.
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			if (null != getView()) {
			    DeviceUtils.setContentWidth(cartTopLayout, getActivity());
				DeviceUtils.setContentWidth(getView().findViewById(R.id.headercontainer), getActivity());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

        // When a promo overlay URL exists, PromoOverlayDialog.refresh can rebuild the dialog for
        // the new configuration; a null result keeps the old reference.
        if (orderSummary.sspo != null) {
            PromoOverlayDialog dlg = (PromoOverlayDialog) PromoOverlayDialog.refresh(promoWebDialog, orderSummary.sspo, getContext());
            if (null != dlg) {
                promoWebDialog = dlg;
            }
        }
	}

	/**
	 * Records a shipping choice both on screen and in orderSummary.shipping, so that update later
	 * prefers this name over the saved cart method. Only the free expedited upgrade callback calls
	 * it.
	 */
	private void updateShippingOption(String text, int min, int max) {
		shippingText.setText(text);

		orderSummary.shipping.shippingName = text;
		orderSummary.shipping.minDays = min;
		orderSummary.shipping.maxDays = max;

		upgradeText.setText(orderSummary.shippingText);
	}

	/**
	 * Builds the name and a one-line address from CartManager's stored address; with no address
	 * stored, both labels keep their previous text.
	 */
	public void updateSelectedShippingToInfo() {
		ShippingAddress addressObj = CartManager.getInstance().getAddressObj();
		if (addressObj != null) {
			// --------------------------Name----------------------------//
			String name = "";
			// With only a last name the string starts with a space, which trim removes; a null
			// first name and a last name L give L.
			if (addressObj.firstName != null) {
				name += addressObj.firstName;
			}
			if (addressObj.lastName != null) {
				name += " " + addressObj.lastName;
			}
			name = name.trim();

			nameText.setText(name);
			// ------------------------Address---------------------------//
			String address = "";

			if (!TextUtils.isEmpty(addressObj.address1))
				address += addressObj.address1;

			if (!TextUtils.isEmpty(addressObj.address2))
				address += " " + addressObj.address2;

			if (!TextUtils.isEmpty(addressObj.address3))
				address += " " + addressObj.address3;

			// France, Italy and Belgium put the zip before the city, while other regions append it
			// at the end. With address1 A, city C, state S and zip Z this yields A C, S Z in the
			// US, A Z C in France with no state, and A Z C S in Italy, where the state gets no
			// comma.
			if (!TextUtils.isEmpty(addressObj.city)) {
				if (RegionHelper.isFR() || RegionHelper.isIT() || RegionHelper.isBE()) {
					if (!TextUtils.isEmpty(addressObj.zipCode))
						address += " " + addressObj.zipCode + " " + addressObj.city;
					else
						address += " " + addressObj.city;
				} else
					address += " " + addressObj.city;
			} else if ((RegionHelper.isFR() || RegionHelper.isIT() || RegionHelper.isBE())
					&& !TextUtils.isEmpty(addressObj.zipCode)) {
				// In those three regions a zip is still shown when the city is missing.
				address += " " + addressObj.zipCode;
			}

			if (!TextUtils.isEmpty(addressObj.state)) {
				if (RegionHelper.isIT()) {
					address += " " + addressObj.state;
				} else {
					address += ", " + addressObj.state;
				}
			}

			// The zip is appended last in every region except France, Italy and Belgium.
			if (!RegionHelper.isFR() && !RegionHelper.isIT() && !RegionHelper.isBE() && !TextUtils.isEmpty(addressObj.zipCode)) {
				address += " " + addressObj.zipCode;
			}

			address = address.trim();
			addressText.setText(address);
		}
	}

	// ======= Other
	// ===================================================================================================================
	private boolean connectionError = false;
	/**
	 * Created only when the cart has items; hold toggles it together with the continue button, so
	 * it stays disabled until the first price reply arrives.
	 */
	protected MenuItem navigateNextItem;
	protected FrameLayout continueButton;
	private ImageView lockImage;
	private TextView continueText;
	protected TextView promoCodeText;

	/**
	 * Moves a priced cart on to checkout. Without a network it sets connectionError and shows a
	 * toast. If the flag is still set from an earlier failure, it reprices instead of continuing;
	 * the listener or afterQueryOrderInfo clears the flag. Outside India, an order with deleted
	 * layouts stops here. A signed-in user goes to payment, anyone else to sign-in.
	 */
	protected void continueOperation(boolean isNavNext) {
        if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            connectionError = true;
            ToastHelper.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
            return;
        }

		if (connectionError) {
			forceUpdatePrice(false);
			return;
		}

        if (!RegionHelper.isIN() && PhotoBookManager.haveDeletedLayout(null, false)) {
			return;
		}

		if (Account.hasLogin()) {

		    // India uses the CCAvenue payment screen unless the EnableTestCardPayment preference
		    // is set, in which case it falls through to the normal PaymentActivity path below. A
		    // total under 0.001 skips payment and hands over to the activity's zero-balance flow,
		    // but only when the host is a ShoppingCartActivity.
		    if (RegionHelper.isIN() && !PreferenceStore.instance().getBoolean("EnableTestCardPayment", false)) {

		    	if (orderSummary.total < 0.001f && null != getActivity() && getActivity() instanceof ShoppingCartActivity) {
		    		shoppingActivity = (ShoppingCartActivity) getActivity();
		    		shoppingActivity.zeroBlanceOperation();
		    	} else {
		    		Intent intent = new Intent(getActivity(), CCAvenuePaymentActivity.class);
					intent.putExtra("OrderSummary", orderSummary);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		    	}
		    }
		    else {
		    	// Holiday gifting upsell orders carry extra extras: the product, the NORMAL
		    	// checkout way and a flag to proceed as a new order.
		    	if (ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING == UpsellManager2.getInstance().getProduct()) {
					Intent intent = new Intent(getActivity(), PaymentActivity.class);
					intent.putExtra("OrderSummary", orderSummary);
					intent.putExtra("INTENT_PARAM_PRODUCT", UpsellManager2.getInstance().getProduct());
					intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", ProductCheckoutManager.CHECKOUT.NORMAL);
					intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", true);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		    	} else {
					Intent intent = new Intent(getActivity(), PaymentActivity.class);
					intent.putExtra("OrderSummary", orderSummary);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		    	}
		    }
		} else {
			Bundle bundle = new Bundle();
			// The sign-in screen opens on page 1. It receives, as the page to forward to, the
			// payment screen's class name with the com.zalrolix.wrenda. prefix removed, for
			// example workflow.pages.payment.PaymentActivity.
			bundle.putInt("SelectPage", 1);
			Intent intent = new Intent(getActivity(), SigninActivity.class);
			if (RegionHelper.isIN()) {
			    intent.putExtra("ForwardPage", CCAvenuePaymentActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
			} else {
			    intent.putExtra("ForwardPage", PaymentActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
			}
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		}
	}
	
	/**
	 * For prints, sums the quantity of every size of every item, so two items whose sizes all hold
	 * 0 count as empty. For photo books, only the first book id is checked: the cart counts as
	 * non-empty when that book exists with a quantity above 0.
	 */
	private boolean hasCartItems() {
		if (PAProductManager.getInstance().isFP()) {
		    List<ShoppingCart.CartItem> cartItems = ShoppingCart.getInstance().getItems();
			
		    int qty = 0;
		    for (int i = 0; i < cartItems.size(); ++i) {
	            ShoppingCart.CartItem it  = cartItems.get(i);
	            	List<String> sizes = it.getSizeList();
	            	for (String size : sizes) {
		            	qty += it.getQuantity(size);
	            	}
		    }
		    
		    if (cartItems.size() == 0 || qty == 0) {
				return false;
			}
		    else {
		    	return true;			
		    }
		} else {
			PBCart cart = PBCart.getInstance();
			if (cart.getBookIds().isEmpty()) {
				return false;
			}
			PBCart.BookItem item = cart.getBookItem(cart.getBookIds().get(0));
			if (item == null || item.getQuantity() <= 0) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	@Override
	public void onStart() {
		// updateOrder runs before super.onStart each time the fragment becomes visible, so
		// returning from another screen reprices the cart.
		updateOrder();
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Resets the screen from the local cart and starts a new price request. The shipping label
	 * comes from the saved method. Overnight is shown only when the express shipping developer
	 * option is off, and an empty or unknown key shows standard. An empty cart shows the empty
	 * message and sends no request. The promo label shows the stored code or the default prompt.
	 */
	public void updateOrder() {
		try {
		    if (hasCartItems()) {
		    	String shippingMethod = CartManager.getInstance().getShippingMethod();
		        if(!TextUtils.isEmpty(shippingMethod)) {
			        if(BaseCart.stdShipKey.equals(shippingMethod)) {
			        	shippingText.setText(RegionHelper.getString(R.string.strStandardShipping));
			        	upgradeText.setText(orderSummary.shippingText);
			        } else if (BaseCart.expShipKey.equals(shippingMethod)) {
			        	shippingText.setText(RegionHelper.getString(R.string.strExpeditedShipping));
			        	upgradeText.setText(orderSummary.shippingText);
			        } else if (BaseCart.ovnShipKey.equals(shippingMethod) && !DeveloperPreferences.getExpressShippingOption()) {
			        	shippingText.setText(RegionHelper.getString(R.string.strOverNightShipping));
			        	upgradeText.setText(orderSummary.shippingText);
			        } else {
			        	shippingText.setText(RegionHelper.getString(R.string.strStandardShipping));
			        	upgradeText.setText(orderSummary.shippingText);
			        }
		        } else {
		        	shippingText.setText(RegionHelper.getString(R.string.strStandardShipping));
		        	upgradeText.setText(orderSummary.shippingText);
		        }

		    	updateSelectedShippingToInfo();

                // Totals are blanked before the request, and hold shows spinners in place of the
                // old figures while it runs; this request passes false for needCheckCart.
                resetOrderTotals();
                forceUpdatePrice(false);
                
            }
		    else {
                emptyCartText.setVisibility(View.VISIBLE);
                cartTopLayout.setVisibility(View.GONE);
                emptyCartText.setText(RegionHelper.getString(R.string.empty_shopping_cart));
		    }
		    
            if (CartManager.getInstance() != null
                    && CartManager.getInstance().getPromoCode() != null
                    && !TextUtils.isEmpty(CartManager.getInstance().getPromoCode().getCode())) {
            	promoCodeText.setText(CartManager.getInstance().getPromoCode().getCode());
            }
            else if (promoCodeText != null) {
                promoCodeText.setText(R.string.str_shoppingcart_promo_code);
            }
		} catch (Exception ex) {
			PhotobookLogger.sendExceptionToGA(ex);
		}
	}

	// =============== Price Updating
	// ==================================================================
	@Override
	public void forceUpdatePrice(boolean needCheckCart) {
		// Locking before the request keeps the continue button, next item and upsell switches
		// disabled until afterQueryOrderInfo calls hold(false).
		hold(true);
		askForServerCalc(needCheckCart);
	}

	public void askForServerCalc(boolean needCheckCart) {
		// Always asks from the CHECKOUT context with the first flag false; the listener set in
		// setupAskPriceListener receives the reply.
		askPriceHelper.askForServerCalc(false, PhotoBookAPI.FROM_WHERE.CHECKOUT, needCheckCart);
	}
	
	/**
	 * Connects AskPriceHelper's callbacks to this fragment. Each callback forwards to the fragment
	 * method of the same name, with two differences: completion first swaps in the helper's order
	 * summary, and connection changes set connectionError directly.
	 */
	private void setupAskPriceListener() {
		askPriceHelper.setAskPriceListener(new AskPriceHelper.IAskPriceListener() {
			
			@Override
			public void onQueryOrderInfoCompleted() {
				orderSummary = askPriceHelper.getOrderInfo();
				ShoppingCartFragment.this.onQueryOrderInfoCompleted();
			}
			
			@Override
			public void onQueryOrderInfoFailed(int errorCode, String errorMessage) {
				ShoppingCartFragment.this.onQueryOrderInfoFailed(errorCode, errorMessage);
			}
			
			@Override
			public void preQueryOrderInfo() {
				ShoppingCartFragment.this.preQueryOrderInfo();
			}
			
			@Override
			public void afterQueryOrderInfo(boolean needCheckCart, String errorCode, String errorDescription,
					boolean goNext) {
			    ShoppingCartFragment.this.afterQueryOrderInfo(needCheckCart, errorCode, errorDescription, goNext);
			}
			
			@Override
			public void onConnectionChanged(boolean connectionError) {
				ShoppingCartFragment.this.connectionError = connectionError;
			}
			
			@Override
			public PromoApplyManager getPromoCodeStrategy() {
				// The promo strategy is created lazily once and reused for every later request.
				if (null == promoCodeStrategy) {
					promoCodeStrategy = new PromoApplyManager();
				}
				return promoCodeStrategy;
			}

			// For Free Upgrade Exp Shipping order.
			@Override
			public void freeUpgradeExpShippingResult(int pagesCount) {
				if (null == getView()) {
					return;
				}
				// Only when the helper reports exactly one page is the cart switched to expedited
				// shipping, as both the current and the saved method, with the day range read from
				// developer preferences.
				if (pagesCount == 1) {
					CartManager.getInstance().setShippingMethod(BaseCart.expShipKey);
					CartManager.getInstance().setSaveShippingMethod(BaseCart.expShipKey);

					String freeship = RegionHelper.getString(R.string.strExpeditedShipping);
					int expMin = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayExpMin);
					int expMax = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayExpMax);
					updateShippingOption(freeship, expMin, expMax);
				}
			}

			@Override
			public void onPromoCodeError() {

			}
		});
	}

	/**
	 * Logs and does nothing when the view has already been destroyed.
	 */
	private void setViewVisible(final int id, final boolean visible) {
		View view = getView();
		if (view == null) {
			AppLogger.error(ShoppingCartFragment.class.getSimpleName(), "hold: view == null");
			return;
		}
		
		view.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setTextById(final int id, final String text) {
		if (getView() != null) {
			TextView textView = ((TextView)getView().findViewById(id));
			textView.setText(text);
		}
	}


	/**
	 * Used by the posted runnable in afterQueryOrderInfo, which may run after the view is gone;
	 * the null check turns that case into a no-op.
	 */
	private void setTextByIdChecked(final int id, final String text) {
		if (getView() != null) {
			((TextView)getView().findViewById(id)).setText(text);
		}
	}

	/**
	 * Zeroes the subtotal, shipping and tax figures here and in CartManager, and sets both totals
	 * to -9999 until the next reply replaces orderSummary. showBottomCtrls then forces standard
	 * shipping if the current item type flags do not allow a choice.
	 */
	private void resetOrderTotals() {
		// Reset all
        orderSummary.subtotalWithoutCode = 0f;
        orderSummary.subtotal = 0f;
		CartManager.getInstance().setSubTotal(0.0f);
        CartManager.getInstance().setTotal(0.0f);

		orderSummary.shippingWithoutCode = 0f;
		orderSummary.shippingAmount = 0f;
        orderSummary.taxWithoutCode = 0f;
		orderSummary.taxAmount = 0f;
		orderSummary.totalWithoutCode = -9999f;
		orderSummary.total = -9999f;

		showBottomCtrls(orderSummary.itemTypeFlags);
	}

	/**
	 * True shows the loading wheels and hides the price labels, and false does the reverse;
	 * INVISIBLE rather than GONE keeps row heights fixed. While holding, the continue button, the
	 * next item and every upsell switch and row are disabled, so no second selection starts during
	 * a request.
	 */
	protected void hold(boolean hold) {
		try {
			if (null != getView()) {
			    getView().findViewById(R.id.wheelShippingOriginal).setVisibility(hold ? View.VISIBLE : View.INVISIBLE);
			    getView().findViewById(R.id.wheelTax).setVisibility(hold ? View.VISIBLE : View.INVISIBLE);
				getView().findViewById(R.id.wheelDiscounttotal).setVisibility(hold ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.wheelDiscounttotal).setVisibility(hold ? View.VISIBLE : View.INVISIBLE);
				getView().findViewById(R.id.wheelGrandtotal).setVisibility(hold ? View.VISIBLE : View.INVISIBLE);

				getView().findViewById(R.id.btnContinue).setEnabled(!hold);

				getView().findViewById(R.id.lblShippingOrignal).setVisibility(hold ? View.INVISIBLE :  View.VISIBLE);
				getView().findViewById(R.id.lblShippingReal).setVisibility(hold ? View.INVISIBLE :  View.VISIBLE);
				getView().findViewById(R.id.lblTax).setVisibility(hold ? View.INVISIBLE :  View.VISIBLE);
                getView().findViewById(R.id.lblDiscounttotal).setVisibility(hold ? View.INVISIBLE :  View.VISIBLE);
				getView().findViewById(R.id.lblDiscounttotal).setVisibility(hold ? View.INVISIBLE :  View.VISIBLE);
				getView().findViewById(R.id.lblGrandtotal).setVisibility(hold ? View.INVISIBLE :  View.VISIBLE);
				getView().findViewById(R.id.lblSubtotal).setVisibility(hold ? View.INVISIBLE :  View.VISIBLE);
			}

			if (null != navigateNextItem) {
				navigateNextItem.setEnabled(!hold);
			}

			continueButton.setEnabled(!hold);

			if (upsellViews != null && upsellViews.size() > 0) {
				for (LinearLayout layout : upsellViews.values()) {
					((CompoundButton) layout.findViewById(R.id.upsell_switch)).setEnabled(!hold);
					layout.setClickable(!hold);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Redraws the whole price area from the current orderSummary. It first copies the server's
	 * upsell state into CartManager. It stops early when applyShippingRules has already started a
	 * new request because the shipping method disagreed with the selected upsells.
	 */
	protected void update() {
		syncUpsellingData();

		if (applyShippingRules()) {
			// Method 'applyShippingRules' do two things:
			// 1) Correct shipping method. 2) update price.
			return;
		}

		refreshCartItems();
		refreshUpsellViews();

        if (RegionHelper.isIN()) {
            if (getView() != null) {
            	// In India a subtotal at or below 0.001 shows the FREE text in red; otherwise the
            	// price takes the color of the subtotal caption, which also undoes an earlier red.
            	if (orderSummary.subtotalWithoutCode <= 0.001f) {
                    ((TextView) getView().findViewById(R.id.lblSubtotal)).setText(R.string.strFREE);
                    ((TextView) getView().findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat.getColor(
                            getContext(),
                            R.color.shopping_cart_red_text));
		        }
		        else {
                    ((TextView) getView().findViewById(R.id.lblSubtotal)).setText(
                            RegionHelper.getRegionPrice(orderSummary.subtotalWithoutCode));
                    ((TextView) getView().findViewById(R.id.lblSubtotal)).setTextColor(((TextView) getView().findViewById(R.id.tipSubtotal)).getTextColors());
		        }
            }
        }
        else {
            setTextByIdChecked(R.id.lblSubtotal, RegionHelper.getRegionPrice(orderSummary.subtotalWithoutCode));
        }
		setTextById(R.id.lblShippingOrignal, RegionHelper.getRegionPrice(orderSummary.shippingWithoutCode));

		// When a code changes shipping, the real amount, or the FREE text below 0.001, is shown
		// next to the struck-through original. Equal amounts clear the real label and remove the
		// strike-through flag, which would otherwise stay set across redraws.
		if (Float.compare(orderSummary.shippingAmount, orderSummary.shippingWithoutCode) != 0) {
			if (orderSummary.shippingAmount < 0.001f) {
				setTextById(R.id.lblShippingReal, RegionHelper.getString(R.string.TXT_FREE));
			} else {
				setTextById(R.id.lblShippingReal, RegionHelper.getRegionPrice(orderSummary.shippingAmount));
			}

			if (null != getView()) {
				TextView textView = (TextView) getView().findViewById(R.id.lblShippingOrignal);
				textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		} else {
			setTextById(R.id.lblShippingReal, "");

			if (null != getView()) {
				TextView textView = (TextView) getView().findViewById(R.id.lblShippingOrignal);
				textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}

        // Tax row: India hides it when the tax is exactly 0 and the US always shows it. Other
        // regions only set the text and leave the row as onCreateView left it, hidden.
        if (RegionHelper.isIN()) {
            if (Float.compare(orderSummary.taxAmount, 0) == 0) {
	            taxLayout.setVisibility(View.GONE);
	        }
	        else {
		        taxLayout.setVisibility(View.VISIBLE);
		        setTextById(R.id.lblTax, RegionHelper.getRegionPrice(orderSummary.taxAmount));
	        }
        }
		else if (RegionHelper.isUS()) {
            taxLayout.setVisibility(View.VISIBLE);
            setTextById(R.id.lblTax, RegionHelper.getRegionPrice(orderSummary.taxAmount));
		}
		else {
            setTextById(R.id.lblTax, RegionHelper.getRegionPrice(orderSummary.taxAmount));
		}

        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.lblGrandtotal)).setText(
                    RegionHelper.getRegionPrice(orderSummary.total));
        }

		// A total below 0.001 shows the lock and the pay caption; any other total shows the
		// continue caption without the lock.
		if (orderSummary.total < 0.001f) {
            lockImage.setVisibility(View.VISIBLE);
            continueText.setText(RegionHelper.getString(R.string.strPay));
        }
        else {
            lockImage.setVisibility(View.GONE);
            continueText.setText(RegionHelper.getString(R.string.commmon_continue));
        }

		showBottomCtrls(orderSummary.itemTypeFlags);

		if (CartManager.getInstance() != null
                && CartManager.getInstance().getPromoCode() != null
                && !TextUtils.isEmpty(CartManager.getInstance().getPromoCode().getCode())) {
            promoCodeText.setText(CartManager.getInstance().getPromoCode().getCode());
        }
		else if (promoCodeText != null) {
            promoCodeText.setText(R.string.str_shoppingcart_promo_code);
        }
		
		// India shows one promo description, preferring overlay over deeplink over the user's own
		// code, and hides the info text when none is set; the margin is recomputed afterwards.
		if (RegionHelper.isIN()) {
			if (!TextUtils.isEmpty(orderSummary.overlayPromoDescription)) {
				setViewVisible(R.id.text_promo_code_info, true);
				setTextById(R.id.text_promo_code_info, orderSummary.overlayPromoDescription);
			}
			else if (!TextUtils.isEmpty(orderSummary.deeplinkPromoDescription)) {
				setViewVisible(R.id.text_promo_code_info, true);
				setTextById(R.id.text_promo_code_info, orderSummary.deeplinkPromoDescription);
			}
			else if (!TextUtils.isEmpty(orderSummary.userPromoDescription)) {
				setViewVisible(R.id.text_promo_code_info, true);
				setTextById(R.id.text_promo_code_info, orderSummary.userPromoDescription);
			}
			else {
                setViewVisible(R.id.text_promo_code_info, false);
			}
			
			updatePromoInfoMargin();
		}
		// refresh shipping text after the price request
        if(!TextUtils.isEmpty(orderSummary.shipping.shippingName)) {
            shippingText.setText(orderSummary.shipping.shippingName);
            upgradeText.setText(orderSummary.shippingText);
		} else {
            // With no shipping name from the server, the saved cart method picks the label, using
            // the same mapping as updateOrder.
            String savedShippingMethod = CartManager.getInstance().getShippingMethod();
            if(BaseCart.stdShipKey.equals(savedShippingMethod)) {
                shippingText.setText(RegionHelper.getString(R.string.strStandardShipping));
                upgradeText.setText(orderSummary.shippingText);
            } else if (BaseCart.expShipKey.equals(savedShippingMethod)) {
                shippingText.setText(RegionHelper.getString(R.string.strExpeditedShipping));
                upgradeText.setText(orderSummary.shippingText);
			} else if (BaseCart.ovnShipKey.equals(savedShippingMethod) && !DeveloperPreferences.getExpressShippingOption()) {
                shippingText.setText(RegionHelper.getString(R.string.strOverNightShipping));
                upgradeText.setText(orderSummary.shippingText);
			} else {
                shippingText.setText(RegionHelper.getString(R.string.strStandardShipping));
                upgradeText.setText(orderSummary.shippingText);
			}
		}
	}
	
	/**
	 * Gives the promo info text a 10dp bottom margin only when it is visible while the promo
	 * container is not; in every other case the margin is 0. It expects LinearLayout params and
	 * does nothing when there are none.
	 */
	private void updatePromoInfoMargin() {
		if (null == promoInfoText) {
			return;
		}
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) promoInfoText.getLayoutParams();
		if (lp == null) {
			return;
		}
		
		lp.bottomMargin = 0;
		if (null != promoContainer && promoContainer.getVisibility() != View.VISIBLE && promoInfoText.getVisibility() == View.VISIBLE) {
			lp.bottomMargin = WrendaCommonUtils.dipToPixels(10);
		}
		promoInfoText.setLayoutParams(lp);
	}
	
	/**
	 * Adjust shipping status and refresh view.
	 * 
	 * @return true if shipping method need to change.
	 */
	private boolean applyShippingRules() {
		if (orderSummary.upsellings != null) {
			boolean hasShippingOption = false;
			boolean isShippingOptionSelect = false;

			// Only selectable items in the shipping group count; a selected but unselectable
			// shipping item is ignored.
			for (int i = 0; i < orderSummary.upsellings.size(); ++i) {
				final CartSummary.Upsell item = orderSummary.upsellings.get(i);
				if (isShippingUpsell(item) && item.selectable) {
					hasShippingOption = true;

					if (item.selected) {
						isShippingOptionSelect = true;
					}
				}
			}

			// Three corrections, checked in order; each switches the cart method and requests a
			// new price before returning true. Expedited with no selectable shipping upsell goes
			// back to standard, a selected shipping upsell forces expedited, and no selected one
			// forces standard. For example, a selected shipping upsell while the cart is on
			// standard switches to expedited, and update stops until the next reply.
			if (!hasShippingOption && BaseCart.expShipKey.equals(CartManager.getInstance().getShippingMethod())) {
				setStandardShipping();
				forceUpdatePrice(false);
				return true;
			}

			if (isShippingOptionSelect && !BaseCart.expShipKey.equals(CartManager.getInstance().getShippingMethod())) {
				setExpeditedShipping();
				forceUpdatePrice(false);
				return true;
			}

			if (!isShippingOptionSelect && !BaseCart.stdShipKey.equals(CartManager.getInstance().getShippingMethod())) {
				setStandardShipping();
				forceUpdatePrice(false);
				return true;
			}
		}

		return false;
	}

	private void refreshCartItems() {
		// The item list is rebuilt from scratch each time: prints convert cartItems and books
		// convert books from the summary, and nothing is added when the conversion returns null.
		cartItemsLayout.removeAllViews();
		LinearLayout itemDetailLayout ;
		if(PAProductManager.getInstance().isFP()){
			itemDetailLayout = CartSummary.convertResponseToLinearLayout(
					getContext(),
					orderSummary.cartItems,
					true,
					false);
		} else {
			itemDetailLayout = CartSummary.convertResponseToLinearLayout(
					getContext(),
					orderSummary.books,
					true,
					false);
		}
		
		if (itemDetailLayout != null) {
			cartItemsLayout.addView(itemDetailLayout);
		}
	}
	
	/**
	 * Sync upsell data to cart from the price request
	 */
	private void syncUpsellingData() {
		// Replaces CartManager's upsell results with the server's view. Every upsell's flags are
		// recorded, and only those that are both selectable and selected are stored as chosen. A
		// summary without upsells clears both.
		if (orderSummary.upsellings != null) {
			CartManager.getInstance().clearFinalUpsellingResult();
			CartManager.getInstance().removeUpsellingData();

			for (CartSummary.Upsell u : orderSummary.upsellings) {
				CartManager.getInstance().updateUpsellingFinalResult(u.upsellId, u.selectable, u.selected, u.disabled);

				if (u.selectable && u.selected) {
					CartManager.getInstance().putUpsellingData(u.upsellId);
				}
			}
		} else {
			CartManager.getInstance().clearFinalUpsellingResult();
			CartManager.getInstance().removeUpsellingData();
		}
	}

	/**
	 * All headers are removed and added again by showUpsellItem, while item views are reused. Each
	 * selectable upsell's view is moved to the end of upsellLayout in response order, so each
	 * header lands just before the first item of its group. Views of upsells that are no longer
	 * selectable or no longer in the reply are detached and forgotten.
	 */
	private void refreshUpsellViews() {
		try {
			if (null != orderSummary.upsellings) {
				// Remove all group headers.
				ArrayList<String> groupKeys = new ArrayList<String>(upsellHeaders.keySet());
				for (String key : groupKeys) {
					try {
						View groupHeader = upsellHeaders.get(key);
						if (groupHeader != null && groupHeader.getParent() != null) {
							((ViewGroup) groupHeader.getParent()).removeView(groupHeader);
						}
						upsellHeaders.remove(key);
					} catch (Exception ex) {
					}
				}

				// Clear all the upsell items that have been removed from the request
				// response
				ArrayList<String> keys = new ArrayList<String>(upsellViews.keySet());

				for (int i = 0; i < orderSummary.upsellings.size(); ++i) {
					CartSummary.Upsell upsell = orderSummary.upsellings.get(i);
					if (upsell.selectable) {
						showUpsellItem(upsell);
						// Ids left in keys after this loop belong to views that are no longer
						// needed, and the next loop removes them.
						keys.remove(upsell.upsellId);
					}
				}

				for (String key : keys) {
					try {
						if (upsellViews.containsKey(key)) {
							View upsellItem = upsellViews.get(key);
							if (upsellItem != null && upsellItem.getParent() != null) {
								((ViewGroup) upsellItem.getParent()).removeView(upsellItem);
							}
							upsellViews.remove(key);
						}
					} catch (Exception ex) {
					}
				}
			}

			// Runs even when there are no upsells, so the switch states always rebuild the chosen
			// upsell data and the shipping method.
			updateUpsellSelection();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Takes the chosen upsells from the switch states, not from the summary. Each checked switch
	 * is stored, the matte switch drives ShoppingCart.forceMatte, and any checked shipping upsell
	 * makes shipping expedited, otherwise standard. Results for upsells that have no view are then
	 * filtered out of CartManager.
	 */
	private void updateUpsellSelection() {
		CartManager.getInstance().removeUpsellingData();
		try {
			if (null != upsellViews) {
				boolean shippingOptionSelect = false;
				Iterator<String> keys = upsellViews.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					if (upsellViews.get(key) != null) {
						CompoundButton swi = (CompoundButton) upsellViews.get(key).findViewById(R.id.upsell_switch);
						boolean check = swi.isChecked();
						if (check) {
							CartManager.getInstance().putUpsellingData(key);
						}

						if (key.equals("upgrade_matte_finish")) {
							ShoppingCart.forceMatte = check;
						}

						CartSummary.Upsell item = orderSummary.getUpsellItem(key);
						if (isShippingUpsell(item)) {
							if (check) {
								shippingOptionSelect = true;
							}
						}
					}
				}

				if (shippingOptionSelect) {
					setExpeditedShipping();
				} else {
					setStandardShipping();
				}

				CartManager.getInstance().filterUselessUpsellingResult(upsellViews.keySet());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Add or update upsell item view.
	 */
	private void showUpsellItem(final CartSummary.Upsell upsell) {
		if (upsellViews == null) {
			return;
		}

		// Add upsell group header if need.
		if (upsellHeaders.get(upsell.upsellingGroup) == null) {
			// The header comes first, so a new group's header is appended to upsellLayout before
			// the item it belongs to.
			addGroupHeader(upsell);
		}

		// An existing view is detached and appended again, so the order follows the reply, and is
		// then bound to the new data.
		if (upsellViews.containsKey(upsell.upsellId)) {
			final LinearLayout view = upsellViews.get(upsell.upsellId);
			if (view != null) {
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				upsellLayout.addView(view);

				bindUpsellView(view, upsell);
			}
		} else {
			addUpsellView(upsell);
		}
	}

	/**
	 * A group without a name gets no header and no map entry, so this check runs again for each of
	 * its items.
	 */
	private void addGroupHeader(CartSummary.Upsell u) {
		if (TextUtils.isEmpty(u.upsellingGroupName)) {
			return;
		}

		LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.upsell_group_header, null);
		((TextView) view.findViewById(R.id.text_shipping_options)).setText(u.upsellingGroupName);
		upsellLayout.addView(view);

		// The tag records which upsell object the header was created for; bindUpsellView compares
		// against it by identity.
		view.setTag(u);
		upsellHeaders.put(u.upsellingGroup, view);
	}

	private void addUpsellView(final CartSummary.Upsell upsell) {
		final LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.upsell_item_view, null);
		upsellLayout.addView(view);
		upsellViews.put(upsell.upsellId, view);

		bindUpsellView(view, upsell);
	}

	/**
	 * Fills an upsell row from server data. The upsell that created its group's header gets a 2dp
	 * top margin and every other row 10dp. Tapping anywhere on the row toggles its switch, which
	 * then runs the change listener below.
	 */
	private void bindUpsellView(final LinearLayout view, final CartSummary.Upsell u) {
		if (view == null) {
			return;
		}

		// Layout params
		LinearLayout.LayoutParams linearParam = (LinearLayout.LayoutParams) view.getLayoutParams();
		if (upsellHeaders.get(u.upsellingGroup) != null && u == upsellHeaders.get(u.upsellingGroup).getTag()) {
			linearParam.topMargin = WrendaCommonUtils.dipToPixels(2);
		} else {
			linearParam.topMargin = WrendaCommonUtils.dipToPixels(10);
		}
		view.setLayoutParams(linearParam);

		// On click layout
		view.setTag(u);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CompoundButton swi = (CompoundButton) v.findViewById(R.id.upsell_switch);
				if (v.getTag() != null) {
					if (swi.isChecked()) {
						swi.setChecked(false);
					} else {
						swi.setChecked(true);
					}
				}
			}
		});

		// Relative layout

		if ((LinearLayout) view.findViewById(R.id.upsell_relative) != null) {
			// 'Free" flag
			TextView freeFlag = (TextView) view.findViewById(R.id.text_free_flag);
			freeFlag.setVisibility(u.isNew ? View.VISIBLE : View.GONE);

			// Title
			((TextView) view.findViewById(R.id.txtUpsellTitle)).setText(u.title);

			// Discount
			TextView txtdiscount = (TextView) view.findViewById(R.id.txtdiscount);
			txtdiscount.setText(u.discount);

			// Price
			TextView txtPrice = (TextView) view.findViewById(R.id.txtUpsellPrice);
			// Price text, first match wins: the server's amountText; then, for a finite amount,
			// the free text below 0.001 (red FREE in India); then amountDescription plus the
			// price; then only or add plus the price, for shipping and other upsells. Shipping
			// prices drop the first .00, so 5.00 reads 5. A NaN or infinite amount with no text
			// hides the price but keeps its space.
			if (!TextUtils.isEmpty(u.amountText)) {
				txtPrice.setText(u.amountText);
				txtPrice.setVisibility(View.VISIBLE);
			} else if (!Float.isNaN(u.amount) && !Float.isInfinite(u.amount)) {
				if (u.amount < 0.001f) {
					if (RegionHelper.isIN()) {
						txtPrice.setText(RegionHelper.getString(R.string.strFREE));
						txtPrice.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
					} else {
						txtPrice.setText(getString(R.string.free));
					}
				} else if (!TextUtils.isEmpty(u.amountDescription)){
				    if (isShippingUpsell(u)) {
				        txtPrice.setText(String.format(Locale.getDefault(), "%s%s",u.amountDescription, RegionHelper.getRegionPrice(u.amount).replaceFirst("\\.00", "")));
                    }
                    else {
                        txtPrice.setText(String.format(Locale.getDefault(), "%s%s",u.amountDescription, RegionHelper.getRegionPrice(u.amount)));
                    }
                } else if (isShippingUpsell(u)) {
					txtPrice.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.only), RegionHelper
							.getRegionPrice(u.amount).replaceFirst("\\.00", "")));
				} else {
					txtPrice.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.add), RegionHelper.getRegionPrice(u.amount)));
				}
			} else {
				txtPrice.setVisibility(View.INVISIBLE);
			}

			if (RegionHelper.isIN()) {
				txtPrice.setTypeface(null, Typeface.BOLD);
			}

			if(!TextUtils.isEmpty(u.amountColor)) {
				txtPrice.setTextColor(DeviceUtils.colorWithHexString(u.amountColor));
			}
			
			// Switch
			CompoundButton swi = (CompoundButton) view.findViewById(R.id.upsell_switch);
			// The listener is removed before setChecked so that binding the server state does not
			// count as a user change and start another price request; it is attached again right
			// after.
			swi.setOnCheckedChangeListener(null);
			swi.setChecked(u.selected);
			swi.setTag(u.upsellId);
			// Disabled upsells keep their server state: neither the switch nor, further down, the
			// row responds to taps.
			swi.setClickable(!u.disabled);
			// A user toggle saves the choice in CartManager, updates forceMatte for the matte
			// upsell and switches the shipping method for the shipping group, then reprices.
			swi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Save the upsell selection to local when it changed.
					String upsellId = buttonView.getTag().toString();
					CartManager.getInstance().updatePhotoBoxUnCheck(upsellId, isChecked);
					
					CartSummary.Upsell item = orderSummary.getUpsellItem(upsellId);
					if (upsellId.equals("upgrade_matte_finish")) {
						ShoppingCart.forceMatte = isChecked;
					}

					if (isShippingUpsell(item)) {
						if (isChecked) {
							setExpeditedShipping();
						} else {
							setStandardShipping();
						}
					}

					// For group items, single select in the same group.
					if (!TextUtils.isEmpty(item.upsellingGroup) && isChecked) {
						// Checking an item in a group unchecks its siblings with their listeners
						// detached, so only one item per group stays on and only one price request
						// is sent.
						List<CartSummary.Upsell> groupItems = orderSummary.getGroupedUpsellItems(item.upsellingGroup);
						for (CartSummary.Upsell t : groupItems) {
							if (!t.upsellId.equals(upsellId) && upsellViews.containsKey(t.upsellId)) {
								View view = upsellViews.get(t.upsellId);
								if (view != null) {
									CompoundButton swi = (CompoundButton) view.findViewById(R.id.upsell_switch);
									swi.setOnCheckedChangeListener(null);
									swi.setChecked(false);
									swi.setOnCheckedChangeListener(this);
									CartManager.getInstance().updatePhotoBoxUnCheck(t.upsellId, false);
								}
							}
						}
					}

					// Recomputing from every switch makes the final shipping method depend on all
					// shipping switches, not only the one just toggled.
					updateUpsellSelection();
					forceUpdatePrice(false);
				}
			});
			
			// Tips for discount
			if (!TextUtils.isEmpty(u.color)) {
				txtdiscount.setTextColor(DeviceUtils.colorWithHexString(u.color));
			}
			
			// A discount with a link opens that link in a promo overlay when its text is tapped.
			if (!TextUtils.isEmpty(u.link)) {
			    final String link = u.link;
                txtdiscount.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        PromoOverlayDialog dlg = new PromoOverlayDialog(getActivity()) {
                            @Override
                            protected String getUrl() {
                                return link;
                            }
                        };
                        dlg.setCancelable(true);
                        dlg.show();
                    }
                });
			}
		}

		view.setClickable(!u.disabled);
	}

	/**
	 * Shipping upsells are those in the group named shipping; a null item counts as not shipping,
	 * which covers ids the summary does not contain.
	 */
	private boolean isShippingUpsell(CartSummary.Upsell item) {
		if (item == null) {
			return false;
		}

		return ("shipping".equals(item.upsellingGroup));
	}

	private void setStandardShipping() {
		CartManager.getInstance().setShippingMethod(BaseCart.stdShipKey);
	}

	private void setExpeditedShipping() {
		CartManager.getInstance().setShippingMethod(BaseCart.expShipKey);
	}

	// =============== Action Bar Events
	// =======================================================================
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The next item starts disabled and is enabled by hold(false) once a price reply arrives;
		// an empty cart gets no next item, and navigateNextItem keeps whatever it held before.
		LiveChatHelper.addLiveChatToOptionMenu(menu);
		
		if (hasCartItems()) {
		    navigateNextItem = menu.add(Menu.NONE, R.string.navigate_next, Menu.NONE, R.string.navigate_next);
			navigateNextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			navigateNextItem.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			return false;
		}

		// The next item is disabled while continueOperation runs and enabled again when it
		// returns; taps on a disabled item are ignored. Item id 10001 starts live chat with this
		// class name and the product type.
		if (item.getItemId() == R.string.navigate_next) {
			if (item.isEnabled()) {
				item.setEnabled(false);
				continueOperation(true);
				item.setEnabled(true);
			}
		} else if (item.getItemId() == 10001) {
			String menuName = getClass().getSimpleName();
			PAProductManager.eFreeprints_ProductType productId = PAProductManager.getInstance().getFreeprintsProductType();
			LiveChatHelper.startLiveChatActivity(getActivity(), menuName, productId);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Runs after the listener has replaced orderSummary. It reads the alert of the first upsell
	 * whose id matches upgrade_matte_finish, ignoring case; hasAlert is true when either the title
	 * or the message is non-empty. Without such an upsell, the earlier alert values stay.
	 */
	protected void onQueryOrderInfoCompleted() {
		if (null != orderSummary && null != orderSummary.upsellings) {
			for (CartSummary.Upsell upsell : orderSummary.upsellings) {
				if (upsell.upsellId.equalsIgnoreCase("upgrade_matte_finish")) {
					returnCustomerAlert.alertMessage = upsell.alert;
					returnCustomerAlert.alertTitle = upsell.alertTitle;
					returnCustomerAlert.hasAlert = !TextUtils.isEmpty(returnCustomerAlert.alertTitle) || !TextUtils.isEmpty(returnCustomerAlert.alertMessage);
					break;
				}
			}
		}
	}

	/**
	 * Missing photos reset upload state and send the user to the uploading screen. An invite code
	 * error with no stored invite code replaces the promo label. A locked book shows the lock
	 * dialog when the host is an FBYActivity. Other codes do nothing here.
	 */
	protected void onQueryOrderInfoFailed(int errorCode, String errorDescription) {
		if (ServerResponseErrorCode.ERROR_MISSING_PHOTOS == errorCode)
		{
			doClearCartItemUpdateStatus();
		} else if (errorCode == ServerResponseErrorCode.ERROR_IS_INVITECODE) {
		    if (null != promoCodeText && TextUtils.isEmpty(Account.getInviteCode())) {
                promoCodeText.setText(R.string.TXT_FAKE_TEXT_TEMPLATE_MSG);
            }
		} else if (errorCode == ServerResponseErrorCode.ERROR_PB_LOCKED && getActivity() instanceof FBYActivity) {
			ActivityNavigator.showPBIsLockedDialog((FBYActivity) getActivity(), errorDescription);
		}
	}

	/**
	 * Always unlocks the screen first. Only when needCheckCart is true does it redraw, show
	 * one-off alerts and possibly go on to checkout; otherwise it only shows an error toast.
	 */
	public void afterQueryOrderInfo(boolean needCheckCart, String errorCode, String errorDescription, boolean goNext) {
        hold(false);

        if (needCheckCart) {
            update();
            // The matte alert shows once per account: its flag key is the account email with
            // select_matte_finish appended, and the flag is set right after the alert is shown.
            if (returnCustomerAlert.hasAlert &&!PreferenceStore.instance().getBoolean(Account.getEmail() + "select_matte_finish", false)) {
				showReturnCustomerMatterAlert();
				PreferenceStore.instance().putBoolean(Account.getEmail() + "select_matte_finish", true);
			}

			// The discount is shown as a positive amount with a leading minus, and below 0.001 the
			// row is hidden. The text is set by a runnable posted to the current thread's Handler,
			// so it is applied after this method returns.
			final float discount = Math.abs(CartSummary.getDisocunt(orderSummary));
			if (discount < 0.001f) {
	            if (null != getView()) {
	            	getView().findViewById(R.id.layout_discount).setVisibility(View.GONE);
	            }
	        }
	        else {
	            if (null != getView()) {
	            	getView().findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
	            }
	            new Handler().post(new Runnable() {

					@Override
					public void run() {
						 setTextByIdChecked(R.id.lblDiscounttotal, "-" + RegionHelper.getRegionPrice(discount));
		            }
	            });
	        }

            if (connectionError) {
                connectionError = false;
            }

            // The server's promo overlay opens only when sspo differs from the last URL shown, so
            // repricing does not show the same URL again.
            if (!TextUtils.isEmpty(orderSummary.sspo) && (TextUtils.isEmpty(lastPromoUrl) || !lastPromoUrl.equals(orderSummary.sspo))) {
                promoWebDialog = new PromoOverlayDialog(getContext()) {
                    @Override
                    protected String getUrl() {
                        return orderSummary.sspo;
                    }
                };
                promoWebDialog.setCancelable(true);
				promoWebDialog.show();
                lastPromoUrl = orderSummary.sspo;
            }

			// An error message takes precedence over goNext; with no error and goNext true,
			// checkout continues at once and the method returns.
			if (errorDescription != null && !errorDescription.isEmpty()) {
				ToastHelper.makeText(getActivity(), errorDescription, Toast.LENGTH_LONG).show();
            } else if (goNext) {
				continueOperation(true);
				return;
			}
        } else {
			try {
				if (errorDescription != null && !errorDescription.isEmpty() && null != getActivity()) {
					ToastHelper.makeText(getActivity(), errorDescription, Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				PhotobookLogger.log(ex.getLocalizedMessage());
			}
		}
	}

	protected void preQueryOrderInfo() {
	}

	/**
	 * Shows the stored title and message with a single OK button that only closes the dialog; any
	 * failure to build the dialog is printed and ignored.
	 */
	protected void showReturnCustomerMatterAlert() {
		try {
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		    String title = returnCustomerAlert.alertTitle;
		    String message = returnCustomerAlert.alertMessage;
		    builder.setTitle(title).setMessage(message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

		    builder.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A shipping choice is offered only in the US, UK and Ireland, and only when the type flags
	 * are not 2.
	 */
	private boolean isShippingSupported(int type) {
		return (RegionHelper.isUS() || RegionHelper.isUK() || RegionHelper.isIE()) && type != 2;
	}

	/**
	 * Forces standard shipping when the order type does not allow choosing a shipping method.
	 */
	protected void showBottomCtrls(final int type) {
		AppLogger.debug(ShoppingCartFragment.class.getSimpleName(), "showBottomCtrls--->" + type);
		
		// This overwrites any saved expedited choice, and it runs both when the totals are reset
		// and after every redraw in update.
		if (!isShippingSupported(type)) {
        	CartManager.getInstance().setShippingMethod(BaseCart.stdShipKey);
        	shippingText.setText(RegionHelper.getString(R.string.strStandardShipping));
        	upgradeText.setText(orderSummary.shippingText);
		}
	}

	/**
	 * Asks the host to rebuild the options menu, using the support call before Honeycomb.
	 */
	@SuppressLint("NewApi")
	public void setMode() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getActivity().supportInvalidateOptionsMenu();
		} else {
			getActivity().invalidateOptionsMenu();
		}
	}
    
	/**
	 * Resets local upload progress and both upload controllers, then opens the uploading progress
	 * screen and finishes the host activity, so the user continues in the upload flow.
	 */
	protected void doClearCartItemUpdateStatus() {
		clearCartItemUploadStatus(); // Called for error code 11
		UploadController.sharedController().RestFBYUploadController();
		SharedUploadController.sharedController().RestFBYUploadController();

		if (null != this.getActivity()) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), FBYUploadingProgressActivity.class);
			startActivity(intent);

			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			getActivity().finish();
		}
	}

	/**
	 * For prints, resets only items that have a selected photo. For books, clears the upload
	 * status of each book in PBCart that PhotoBookManager still knows. Errors are logged and
	 * swallowed, so the caller still goes on to the upload screen.
	 */
	protected void clearCartItemUploadStatus() {
		try {
			if (PAProductManager.getInstance().isFP()) {
				List<ShoppingCart.CartItem> cartItems = ShoppingCart.getInstance().getItems();
				for (ShoppingCart.CartItem cartItem : cartItems) {
					if (cartItem != null && cartItem.getSelectedPhoto() != null) {
						cartItem.resetStatus();
					}
				}
			} else {
				List<String> bookIdList = PBCart.getInstance().getBookIds();
				for (String bookID : bookIdList) {
					PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(bookID);
					if (photoBook != null) {
						photoBook.clearItemUploadStatus(false);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			PhotobookLogger.error(ex.toString());
		}
	}
    
	// ================= Release
	@Override
	protected void release() {
	}
}
