package com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;

/**
 * Asks how many pages to add. The arguments give the upper bound ("max") and the first value
 * ("quantity"); OK hands the chosen number to the listener, with -1 as the second argument.
 */
public class AddPageDialog extends DialogFragment {

    /**
     * Receives a chosen number; the meaning of the second argument is up to the caller.
     */
    public interface ItemQuantityListener {
        void setItemQuantity(int quantity, int type);
    }

    private ItemQuantityListener quantityListener;

    public static AddPageDialog getInstance() {
        return new AddPageDialog();
    }

    public void setM_IQuantityUpdate(ItemQuantityListener listener) {
        quantityListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        int max = arguments != null ? arguments.getInt("max", 1) : 1;
        int quantity = arguments != null ? arguments.getInt("quantity", 1) : 1;

        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(1);
        picker.setMaxValue(Math.max(1, max));
        picker.setValue(Math.min(Math.max(1, quantity), picker.getMaxValue()));
        picker.setWrapSelectorWheel(false);

        return new AlertDialog.Builder(getActivity())
                .setTitle(RegionHelper.getString(R.string.TXT_MENU_ADDPAGE))
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picker.clearFocus();
                        if (quantityListener != null) {
                            quantityListener.setItemQuantity(picker.getValue(), -1);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
