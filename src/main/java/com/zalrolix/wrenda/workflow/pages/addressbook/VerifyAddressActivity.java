/*
 * Hosts one fragment in R.id.frag, chosen by the VerifyMode passed in the "VerifyAddressMode"
 * extra. VERIFY_ADDRESS shows a VerifyAddressFragment; any other mode shows an
 * AddressUpdateFragment. The title, the Next menu action and the refresh after request 998 all
 * branch on that same mode. The fragments call back into changeAddress, to go back with or without
 * result 10, or into gotoNext, to move on to the upload progress screen or the cart. onResume
 * registers the promo overlay receiver and onPause unregisters it.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;

public class VerifyAddressActivity extends FBYActivity {

    public enum Address2Mode {
        NEED_ADDRESS2,
        NEED_ADDRESS2_NO_OTHER_ERROR,
        NORMAL_ADDRESS2,
    }

    public enum VerifyMode {
        VERIFY_ADDRESS,
        UPDATE_ADDRESS,
        UPDATE_ADDRESS_MISSING,
        CORRECT_ADDRESS
    }

    private Context context;
    private ActionBar actionBar;
    private VerifyAddressFragment verifyFragment = null;
    private AddressUpdateFragment updateFragment = null;
    /**
     * Default used when the intent has no extras; it leads to the update fragment and the error
     * title.
     */
    private VerifyMode verifyMode = VerifyMode.UPDATE_ADDRESS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);

            context = this;

            setContentView(R.layout.activity_verify_address);
            actionBar = getSupportActionBar();

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            actionBar.setDisplayHomeAsUpEnabled(true);

            // Use passed-in verify mode.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // If there are extras but no "VerifyAddressMode" key, getSerializable returns null
                // and verifyMode becomes null. A null mode takes every non-VERIFY_ADDRESS branch,
                // so the update fragment is shown, while the Next action matches no branch and
                // does nothing.
                verifyMode = (VerifyMode) extras.getSerializable("VerifyAddressMode");
            }
            if (verifyMode == VerifyMode.VERIFY_ADDRESS) {
                setTitle(RegionHelper.getString(R.string.VERIFY_ADDRESS_VERIFY_TITLE));
            } else {
                setTitle(RegionHelper.getString(R.string.VERIFY_ADDRESS_ERROR_TITLE));
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void onPause() {
        // Resets the shipping-address page counter and unregisters the promo receiver each time
        // the screen leaves the foreground; onResume registers the receiver again.
        PreferenceStore.instance().putInt("ShippingAddress_page_number", 0);
        unregisterPromoOverlayReceiver();
        super.onPause();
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
                // Both Up and Next set "verify_address_active" to 1 before acting.
                PreferenceStore.instance().putInt("verify_address_active", 1);
                onBackPressed();
            } else if (item.getItemId() == R.id.navigate_next) {
                PreferenceStore.instance().putInt("verify_address_active", 1);
                navigateFragmentNext();
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

        // Returns true for every item, so items not handled here are still reported as consumed.
        return true;
    }

    @Override
    protected void onResume() {
        SmartyStreetsAPIHelper.getsInstance().showDebugDialog(this);
        TrackerHelper.sendTaplyticsView(context, "Shipping Address - ReviewAddress");

        // Show the fragment that matches the verify mode.
        try {
            if (verifyMode == VerifyMode.VERIFY_ADDRESS) {
                // Each fragment is created once and reused; the replace on every resume attaches
                // the same instance again.
                if (verifyFragment == null)
                    verifyFragment = new VerifyAddressFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frag, verifyFragment).commit();
            } else {
                if (updateFragment == null)
                    updateFragment =new AddressUpdateFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frag, updateFragment).commit();
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        PromoOverlayController.getInstance().showPromoOverlayDialog(this);
        registerPromoOverlayReceiver();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 998 refreshes the selected address in whichever fragment the mode shows,
        // whatever the result code; any other request goes to the superclass.
        if (requestCode == 998) {
            try {
                if (verifyMode == VerifyMode.VERIFY_ADDRESS) {
                    if (verifyFragment != null)
                        verifyFragment.refreshSelectedAddress();
                } else {
                    if (updateFragment != null)
                        updateFragment.refreshSelectedAddress();
                }
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void changeAddress(boolean accept_suggestion) {
        if (accept_suggestion) {
            // Result code 10 marks an accepted suggestion. It is set before going back, so the
            // calling screen receives it; otherwise the result is left unchanged.
            setResult(10);
        }

        this.onBackPressed();
        finish();
    }

    public void gotoNext() {
        // While uploads are still unfinished, the user goes to the upload progress screen with
        // jumpTpShoppingBasket set. Otherwise the user goes to ShoppingCartActivity when isFP() is
        // true, or to WDShoppingBasketActivity otherwise, with isNewUser set. In both cases this
        // activity then finishes.
        if (!com.alnoro.freeprints.CartManager.getInstance().isUploadAllDone()) {
            Intent intent = new Intent();
            intent.putExtra("jumpTpShoppingBasket", true);
            intent.setClass(this, FBYUploadingProgressActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else {
            Intent intent = new Intent();
            intent.putExtra("isNewUser", true);
            intent.setClass(this, PAProductManager.getInstance().isFP() ? ShoppingCartActivity.class :  WDShoppingBasketActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        finish();
    }

    private void navigateFragmentNext() {
        // CORRECT_ADDRESS matches neither branch, so Next does nothing in that mode, even though
        // onResume shows the update fragment for it.
        if (verifyMode == VerifyMode.VERIFY_ADDRESS) {
            if (verifyFragment != null)
                verifyFragment.NavigateNext();
        } else if (verifyMode == VerifyMode.UPDATE_ADDRESS || verifyMode == VerifyMode.UPDATE_ADDRESS_MISSING) {
            if (updateFragment != null)
                updateFragment.NavigateNext();
        }
    }

    @Override
    protected void release() {

    }
}
