/*
 * A dialog asking whether square photos in the cart should be upgraded at a stated price, which
 * records the answer. Both buttons store the choice under squareNeedUpgradeKey in PreferenceStore
 * and set squarePhotoHasPromptKey to true. No also sets every square cart item's quantity record
 * to 1 and saves each item. The caller sets price, then opens the dialog through the
 * three-argument show so the buttons can report to its listener.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.alnoro.freeprints.ShoppingCart;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.PreferenceStore;

public class SquareWarningDialog extends DialogFragment {
    private SquareWarningListener listener;

    /**
     * Amount formatted for the region into the message. It is read only in onCreateDialog, so it
     * has to be set before the dialog is created.
     */
    public float price;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DLG_TITLE_WARNING_SQUARE_PHOTO);
        builder.setMessage(String.format(RegionHelper.getString(R.string.DLG_TEXT_WARNING_SQUARE_PHOTO), RegionHelper.getRegionPrice(price)))
                .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any exception here is swallowed, so if a preference write or dismiss
                        // throws, the listener is not called.
                        try {
                            PreferenceStore.instance().putBoolean(ShoppingCart.squareNeedUpgradeKey, true);
                            PreferenceStore.instance().putBoolean(ShoppingCart.squarePhotoHasPromptKey, true);

                            dialog.dismiss();

                            if (listener != null) {
                                listener.onYes();
                            }
                        } catch (Exception e) {
                        }
                    }
                })
                .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same handling as Yes: an exception in any step skips the remaining
                        // steps, including the quantity reset and the listener.
                        try {
                            PreferenceStore.instance().putBoolean(ShoppingCart.squareNeedUpgradeKey, false);
                            PreferenceStore.instance().putBoolean(ShoppingCart.squarePhotoHasPromptKey, true);

                            dialog.dismiss();

                            resetSquareQuantities();

                            if (listener != null) {
                                listener.onNo();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    // shows the dialog and registers the listener for its buttons
    public void show(FragmentManager fragmentManager, String tag, SquareWarningListener listener) {
        // Calling the inherited two-argument show instead leaves the listener null: the buttons
        // still save the answer but notify no one.
        this.listener = listener;
        super.show(fragmentManager, tag);
    }

    /**
     * Square items get quantity record 1 and each is written back with CartItem2File; items that
     * are not square are left untouched.
     */
    private void resetSquareQuantities() {
        for(ShoppingCart.CartItem item : ShoppingCart.getInstance().getItems()) {
            if(item.isSquare()) {
                item.setUseQuantityRecord(1);
                ShoppingCart.getInstance().CartItem2File(item);
            }
        }
    }

    public interface SquareWarningListener {
        void onYes();
        void onNo();
    }

}
