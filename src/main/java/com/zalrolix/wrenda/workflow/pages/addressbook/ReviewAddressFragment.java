/*
 * Shows the account's selected shipping address in an AddressCellView, with a continue button and
 * a change-address button, inside a ReviewAddressActivity host. Tapping the cell or the change
 * button asks the host to change the address. Continue, or navigateNext called from outside,
 * checks the network, disables the button and calls the host's gotoNext. On resume, a user who is
 * not logged in is sent to sign-in with the shopping cart as the forward page, and the host is
 * finished.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;

public class ReviewAddressFragment extends BaseFragment {
    /**
     * Captured in onCreate and used by onResume and proceedToNext; proceedToNext casts it to
     * ReviewAddressActivity, so continuing only works in that host.
     */
    private Activity hostActivity;
    protected ProgressDialog progressDialog;
    private Button continueButton;
    private Button changeAddressButton;
    /**
     * Set in bindViews; refreshSelectedAddress is public and checks this for null, since it can be
     * called before the view exists.
     */
    private AddressCellView addressCellView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // Any failure while inflating or binding is logged and null is returned, so the fragment
        // shows no view rather than crashing.
        try {
            view = inflater.inflate(R.layout.address_review_fragment, container, false);
            bindViews(view);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
            return null;
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Logged-in users only record a screen view; everyone else is redirected to sign-in.
            if (Account.hasLogin()){
                TrackerHelper.doGADimensionByScreenView(TrackerHelper.DimensionValue.Returning,"Shipping Address - ReviewAddress");
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("SelectPage", 1);
                Intent intent = new Intent(hostActivity, SigninActivity.class);
                // The forward page is the cart class name with the package prefix removed, e.g.
                // "com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity" becomes
                // "workflow.pages.shoppingcart.ShoppingCartActivity".
                intent.putExtra("ForwardPage", ShoppingCartActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                // Finishing the host takes the review screen off the back stack, so a user who is
                // not logged in cannot return to it without signing in.
                getActivity().finish();
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    public void refreshSelectedAddress() {
        try {
            ShippingAddress address = Account.getAddressBook().getSelected();

            if (addressCellView != null) {
                addressCellView.setCellMode(AddressCellView.CellMode.CELL_NOTOUCH);
                // The cell is hidden whenever setAddress reports false, so a selection the view
                // cannot show leaves no blank cell. A later successful refresh makes the cell
                // visible again.
                if (!addressCellView.setAddress(address)) {
                    addressCellView.setVisibility(View.GONE);
                } else {
                    addressCellView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // Failures here are only printed, not sent to PhotobookLogger like the rest of the
            // class.
            e.printStackTrace();
        }
    }

    @Override
    protected void release() {
    }

    private void proceedToNext(boolean newAddress) {
        try {
            // With no network, a toast is shown and the method returns before the button is
            // disabled, so there is nothing to re-enable.
            if (DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance()) == false) {
                ToastHelper.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
                return;
            }
            // Disabling the button blocks a second tap while gotoNext runs.
            if (continueButton != null)
            continueButton.setEnabled(false);

            if (hostActivity != null) {
	            // Any other host type makes this cast throw a ClassCastException, which the catch
	            // below logs.
	            ReviewAddressActivity activity = (ReviewAddressActivity) hostActivity;
	            activity.gotoNext(newAddress);
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

        // This sits outside the try, so the button is enabled again after gotoNext either returns
        // or throws.
        if (continueButton != null)
            continueButton.setEnabled(true);
    }

    private void bindViews(View root) {
        initializeProgressDialog();

        addressCellView = (AddressCellView) root.findViewById(R.id.address_cell);

        // Fills the cell as soon as it is found, during view creation.
        refreshSelectedAddress();

        addressCellView.setOnClickListener(new View.OnClickListener() {
            // Tapping the address cell does the same as the change-address button below.
            public void onClick(View v) {
                ((ReviewAddressActivity) getActivity()).changeAddress();
            }
        });

        continueButton = (Button)root.findViewById(R.id.shipping_address_newaddress_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button always passes true for newAddress; navigateNext lets the host choose
                // the value.
                proceedToNext(true);
            }
        });

        changeAddressButton = (Button) root.findViewById(R.id.btn_change_address);
        changeAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host's type is checked before the cast, so a tap while detached, or in
                // another host, is ignored.
                if (getActivity() != null && getActivity() instanceof ReviewAddressActivity) {
                    ReviewAddressActivity activity = (ReviewAddressActivity) getActivity();
                    activity.changeAddress();
                }
            }
        });

        // Only the PAD_3x4 device type gets extra margins, converted from dp: the cell gets 15
        // left, 25 right and 10 top, and both buttons get 20 on each side. Other devices keep the
        // layout's margins. The casts assume each view's parent is a LinearLayout.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            LinearLayout.LayoutParams addressParams = (LinearLayout.LayoutParams) addressCellView.getLayoutParams();
            addressParams.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);
            addressParams.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 25);
            addressParams.topMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
            addressCellView.setLayoutParams(addressParams);

            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) continueButton.getLayoutParams();
            buttonParams.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
            buttonParams.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
            continueButton.setLayoutParams(buttonParams);

            LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) changeAddressButton.getLayoutParams();
            textParams.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
            textParams.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
            changeAddressButton.setLayoutParams(textParams);
        }
    }

    /**
     * Initialize the progress dialog.
     */
    protected void initializeProgressDialog() {
        // This uses getActivity(), so it must run while the fragment is attached; bindViews calls
        // it from onCreateView.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Public entry point that lets the host run the continue flow with its own newAddress flag.
     */
    public void navigateNext(boolean newAddress) {
        proceedToNext(newAddress);}
}
