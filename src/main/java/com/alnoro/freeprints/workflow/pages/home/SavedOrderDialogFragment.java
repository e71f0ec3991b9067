/*
 * Asks whether to continue a saved order or start over, and acts on the public hostActivity that
 * the caller sets before showing it. Start over clears the cart and resets the host's order-check
 * fields. Continue opens the cart at once unless CartManager is still loading, in which case the
 * host's wait routine is started instead. The dialog can be closed only through its buttons.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.alnoro.freeprints.ShoppingCart;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.tools.MarketCollectTracker;

public class SavedOrderDialogFragment extends DialogFragment {
    public PAStartActivity hostActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DLG_TITLE_CONTINUE);
        builder.setMessage(R.string.saved_order_info)
                .setNegativeButton(R.string.start_over, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a host nothing is recorded or cleared, and the button only
                        // dismisses the dialog.
                        if (hostActivity == null) {
                            return;
                        }

                        // save current cartid, type when click start over when has saved order
                        MarketCollectTracker.getInstance().saveCartChangedParams(ShoppingCart.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_FP_STARTOVER);
                        // This uses ShoppingCart's own clear rather than
                        // CartManager.ClearCartItems, and the host fields are reset after it.
                        ShoppingCart.getInstance().ClearCartItems(ShoppingCart.ClearCartMode.Default);
                        hostActivity.checkingOrder = false;
                        hostActivity.pendingShoppingCart = false;
                        hostActivity.checkOrderResult = null;
                    }
                })
                .setPositiveButton(R.string.navigate_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // While CartManager is still restoring files the cart is not opened here;
                        // the host's startWaitResotre takes over.
                        if (!CartManager.getInstance().isLoading()) {
                            proceedToShoppingCart();
                        } else {
                            if (hostActivity != null) {
                                hostActivity.startWaitResotre();
                            }
                        }
                    }
                });
        builder.setCancelable(false);

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // DialogFragment applies its own cancelable flag to the dialog it manages, so this call,
        // not just the builder's, is what stops the back key from closing it.
        setCancelable(false);
        return dialog;
    }

    private void proceedToShoppingCart() {
        if (hostActivity == null) {
            return;
        }
        // Ends any wait started from the Continue button before the cart is opened.
        hostActivity.endWaitRestore();

        hostActivity.startShoppingCart();
    }
}
