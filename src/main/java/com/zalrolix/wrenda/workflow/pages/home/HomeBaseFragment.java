/*
 * Base for home-page fragments that adds a price-fetch retry loop and routing into checkout on top
 * of the photo-book design fragment, leaving six UI hooks to subclasses. A retry from the error
 * dialog waits 300 ms, shows the progress dialog and calls DeveloperPreferences.update with this
 * fragment as listener. The resulting dataReadyNow callback waits another 300 ms, hides progress,
 * then either routes through jumpToShoppingBasket when preferences are ready or reopens the error
 * dialog. The progressDialog field is the state these steps share: showProgress creates it on
 * demand and hideProgress dismisses and clears it.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookInfo;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class HomeBaseFragment extends BaseDesignPhotoBookFragment implements IDeveloperPreferencesListener {
    /**
     * Null means no dialog is held; showProgress reuses an existing one and only replaces its
     * title and message.
     */
    protected ProgressDialog progressDialog;

    public abstract void queryBadgeOfMybooks();

    public abstract void cartVisibleOrGone(Activity activity);

    public abstract void startSlideImages();

    public abstract void stopSlideImages();

    public abstract void refreshWelcomeABC();

    public abstract void hideContinueInProgressBook();

    /**
     * True when any local photo book exists, or when the user is signed in and the premade list is
     * non-empty; a null list counts as empty. For example, no local books and five premade books
     * gives true only when signed in.
     */
    protected boolean showContinueBook() {
        ArrayList<PhotoBookInfo> premadeList = PremadeBooksHelper.getInstance().getPremadeBookList();
        List<PhotoBookInfo> listBook = PhotoBookManager.getInstance().allPhotoBooks();

        return ( (listBook != null && listBook.size() >= 1) || (Account.hasLogin() && ( premadeList != null && premadeList.size() > 0 ) )  );
    }

    /**
     * The message depends on connectivity at the moment of failure: network text when no network
     * is available, server text otherwise. The Later button just closes the dialog, while Again
     * restarts the fetch. Any exception while building or showing the dialog is swallowed, so the
     * user then sees nothing.
     */
    protected void onGetPriceFailed() {
        try {
            // Show error dialog
            String message;
            if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                message = RegionHelper.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
            } else {
                message = RegionHelper.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(R.string.strGetPriceErrorTitle).setMessage(message).setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // do nothing
                }
            }).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // get price again
                    final Runnable r = new Runnable() {
                        public void run() {
                            showProgress(RegionHelper.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER), RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                            DeveloperPreferences.update(HomeBaseFragment.this);
                        }
                    };
                    // new Handler() attaches to the looper of the thread running the click, which
                    // is the UI thread, so the runnable and the progress dialog it opens run there
                    // after 300 ms.
                    new Handler().postDelayed(r, 300);
                }
            });

            AlertDialog dlg = alertDialog.create();

            dlg.show();
        } catch (Exception e) {
        }
    }

    /**
     * Any exception while creating or showing the dialog is logged, not thrown, so callers carry
     * on.
     */
    public void showProgress(String title, String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getContext());
            }
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Clearing the field after dismiss makes the next showProgress build a fresh dialog; with no
     * dialog held the call does nothing.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Routes by state. Signed out goes to sign-in with ForwardPage naming the basket activity,
     * after page number 1 is stored. Signed in with a non-empty cart shipping address goes
     * straight to the basket. Signed in with no address or no selected address opens the
     * new-address editor. Otherwise the selected address is put into the cart and the review
     * screen opens. Exceptions are printed and the user stays on this page.
     */
    protected void jumpToShoppingBasket() {
        try {
            if (Account.hasLogin())
            {
                if (
                        CartManager.getInstance().getShippingAddress() != null
                                && CartManager.getInstance().getShippingAddress().size() > 0
                   )
                {
                    //在这里直接进入cart...
                    Intent editUseraddressIntent = new Intent();
                    editUseraddressIntent.setClass(getActivity(), WDShoppingBasketActivity.class);
                    startActivity(editUseraddressIntent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
                else if(!Account.hasAddress()|| Account.getAddressBook().getSelected()==null)
                { // add address
                    Intent editUserAddressIntent = new Intent();
                    editUserAddressIntent.setClass(getActivity(), EditAddressActivity.class);
                    editUserAddressIntent.setAction(EditAddressActivity.NEW_ADDRESS_ACTION);
                    startActivity(editUserAddressIntent);
                    getActivity().overridePendingTransition(R.anim.fade_in,R.anim.no_animation);
                }
                else
                {
                    CartManager.getInstance().putShippingAddress(Account.getAddressBook().getSelected());
                    Intent editUseraddressIntent = new Intent();
                    editUseraddressIntent.setClass(getActivity(), ReviewAddressActivity.class);
                    startActivity(editUseraddressIntent);
                    getActivity().overridePendingTransition(R.anim.fade_in,R.anim.no_animation);
                }

            }
            else
            {
                PreferenceStore.instance().putInt("CreateAccountSign_page_number", 1);
                Intent signIntent = new Intent(getActivity(), SigninActivity.class);
                signIntent.putExtra("ForwardPage", "WDShoppingBasketActivity");
                getActivity().startActivity(signIntent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Callback from DeveloperPreferences.update. After 300 ms on this thread's looper it checks
     * the outcome: ready preferences continue to jumpToShoppingBasket, otherwise onGetPriceFailed
     * offers another retry, which leads back here.
     */
    @Override
    public void dataReadyNow() {
        try {
            // Get price just done
            final Runnable r = new Runnable() {
                public void run() {
                    hideProgress();

                    if (DeveloperPreferences.isReady()) {
                        jumpToShoppingBasket();
                    } else {
                        // Show error dialog
                        onGetPriceFailed();
                    }
                }
            };
            new Handler().postDelayed(r, 300);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
