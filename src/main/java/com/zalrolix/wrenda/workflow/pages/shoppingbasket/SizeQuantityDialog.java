/*
 * Shows a dialog with two pickers, a print quantity and a photo book size, under a custom title,
 * and reports the confirmed pair to a ResultListener. All state lives in the fragment's arguments
 * Bundle. The caller must supply "count", "size", "bookId", "isAddMoreSize", "choseCount" and
 * "product_type" before the dialog is shown, and every getter reads the Bundle without a null
 * check. The picker listeners write "count" and "size" back into the same Bundle, and the OK
 * button reads them from there rather than from the pickers. In add-more mode the size is fixed
 * and the count range shrinks.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingbasket;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Price;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBook.PrintType;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;

public class SizeQuantityDialog extends DialogFragment {

    /**
     * Captions for the size picker, built by setupSizePicker at the same indexes as sizeKeys.
     */
    private String[] displayValues;
    /**
     * Picker value v maps to sizeKeys[v - 1]. The three print types appear twice, so positions 4
     * to 6 map to the same types as positions 1 to 3.
     */
    private String[] sizeKeys = new String[] { PrintType.SmallSoft.getValue(), PrintType.SmallHard.getValue(),
            PrintType.LargeHard.getValue(), PrintType.SmallSoft.getValue(), PrintType.SmallHard.getValue(),
            PrintType.LargeHard.getValue() };

    public interface ResultListener {
        public void onResult(int count, PrintType size);
    }

    /**
     * Receives the chosen count and size when the dialog is confirmed.
     */
    protected ResultListener resultListener = null;

    /**
     * If no listener is set, OK only dismisses the dialog.
     */
    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The platform divider id is looked up by name at runtime. If the lookup fails, the
            // null check skips the recolor, and any exception is logged instead of reaching
            // onStart.
            int dividerId = this.getActivity().getResources().getIdentifier("titleDivider", "id", "android");
            View divider = getDialog().findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.spinner_focus));
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.getLocalizedMessage());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is created before its buttons, title and view are attached. That works
        // because AlertDialog accepts these setters until it is shown.
        final AlertDialog dialog = builder.create();

        // Use the LayoutInflater to get the view of the specified layout XML file.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.year_month_datepicker, null);
        setupCountPicker(dialogView);
        setupSizePicker(dialogView);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, RegionHelper.getString(R.string.TXT_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the values the listeners last stored. If the user never scrolls,
                        // the original arguments are returned; for example, a "count" of 3 is
                        // reported as 3.
                        int count = getCount();
                        PrintType size = getSize();
                        if (resultListener != null) {
                            resultListener.onResult(count, size);
                        }
                        dialog.dismiss();
                    }
                });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, RegionHelper.getString(R.string.TXT_CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Buttons are colored in onShow because that is when getButton returns them. The null
        // checks cover a dialog without one of the two buttons.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveBtn != null) {
                    positiveBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.spinner_focus));
                }
                Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeBtn != null) {
                    negativeBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.spinner_focus));
                }
            }

        });

        View dialogCustomTitle = activity.getLayoutInflater().inflate(R.layout.selectsize_quantity_cutomtitle, null);
        TextView title = (TextView) dialogCustomTitle.findViewById(R.id.view_text_title);
        if (title != null) {
            // Add-more mode and holiday gifting both drop the count from the title, matching the
            // hidden size picker or fixed size.
            if (isAddMoreSize() || ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING == getProductType()) {
                title.setText(RegionHelper.getString(R.string.SELECTE_SIZE));
            } else {
                title.setText(RegionHelper.getString(R.string.SELECTE_SIZE_COUNT));
            }
            title.setTextColor(ContextCompat.getColor(getActivity(), R.color.spinner_focus));
        }
        ImageButton infoButton = (ImageButton) dialogCustomTitle.findViewById(R.id.button_info);
        if (infoButton != null) {
            infoButton.setVisibility(View.GONE);
        }
        dialog.setCustomTitle(dialogCustomTitle);
        dialog.setView(dialogView);
        return dialog;
    }

    /**
     * Each caption from Price.getPrintBookCaption is split on "|". Every "in" is removed from the
     * first part, the part is trimmed, and it is joined with a space to the trimmed second part.
     * For example, "8x8 in | 20" becomes "8x8 20". A caption with no "|" throws inside the try,
     * and that entry stays null.
     */
    private void setupSizePicker(View dialogView) {
        // load pickerValues
        int i = 0;
        displayValues = new String[sizeKeys.length];
        for (i = 0; i < sizeKeys.length; i++) {
            try {
                String caption = Price.getPrintBookCaption(getPhotoBook(), PrintType.fromString(sizeKeys[i]));
                displayValues[i] = caption.split("[|]")[0].replace("in", "").trim() + " "
                        + caption.split("[|]")[1].trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        NumberPicker np = (NumberPicker) dialogView.findViewById(R.id.year_datepicker);
        // For holiday gifting the size picker is hidden but still configured, so getSize keeps the
        // value passed in.
        if (ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING == getProductType()) {
            np.setVisibility(View.GONE);
        }
        WrendaCommonUtils.setNumberPickerDividerColor(np, getActivity());
        np.setMinValue(1);
        // The range is set before the displayed values so the array length matches it: 6 captions
        // for 1..6. In add-more mode the range is 1..1, and the single caption is set once the
        // current size is found.
        if (isAddMoreSize()) {
        	 np.setMaxValue(1);
        }else{
        	np.setMaxValue(displayValues.length);
        	np.setDisplayedValues(displayValues);
        }
        String size = getSize().getValue();
        // The first key equal to the current size sets the start position n + 1, so a duplicated
        // type always opens at positions 1 to 3. If nothing matches, the picker keeps its default
        // value, and in add-more mode no caption is set.
        for (int n = 0; n < sizeKeys.length; n++) {
            if (sizeKeys[n].equals(size)) {
                np.setValue(1 + n);
                if (isAddMoreSize()) {
                    np.setDisplayedValues(new String[] { displayValues[n] });
                }
                break;
            }
        }
        np.setLongClickable(false);
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                picker.requestFocus();
                // newVal is 1-based, matching setSizeByIndex.
                setSizeByIndex(newVal);
            }

        });

    }

    private void setupCountPicker(View dialogView) {
        NumberPicker np = (NumberPicker) dialogView.findViewById(R.id.month_datepicker);
        WrendaCommonUtils.setNumberPickerDividerColor(np, getActivity());
        // In add-more mode the range is 0 to 99 - choseCount, so the existing and new quantities
        // together stay within 99. For example, a choseCount of 40 gives 0..59. Otherwise the
        // range is 1..99.
        if (isAddMoreSize()) {
            np.setMinValue(0);
            np.setMaxValue(99 - getChoseCount());
        } else {
            np.setMinValue(1);
            np.setMaxValue(99);
        }
        np.setLongClickable(false);
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                picker.requestFocus();
                setCount(newVal);
            }

        });
        // The start value is applied after the range and listener are in place. An absent "count"
        // reads as 0.
        np.setValue(getCount());
    }

    private void setCount(int count) {
        // Writing into the arguments keeps the pick where the OK handler reads it, and fragment
        // arguments are kept when the fragment is recreated.
        this.getArguments().putInt("count", count);
    }

    private int getCount() {
        // Returns 0 when "count" was never put, the Bundle default.
        return this.getArguments().getInt("count");
    }

    private int getChoseCount() {
        // Returns 0 when absent, which gives the full 0..99 range in add-more mode.
        return this.getArguments().getInt("choseCount");
    }

    private void setSizeByIndex(int newVal) {
        // newVal is 1-based. For example, 4 reads sizeKeys[3], the small soft type. The key is
        // passed through PrintType.fromString and stored back as its value string.
        this.getArguments().putString("size", PrintType.fromString(sizeKeys[newVal - 1]).getValue());
    }

    private boolean isAddMoreSize() {
        // Absent means false, which is the normal mode with the full size list and a count from 1.
        return this.getArguments().getBoolean("isAddMoreSize");
    }

    private PrintType getSize() {
        return PrintType.fromString(this.getArguments().getString("size"));
    }

    private PhotoBook getPhotoBook() {
        // The book is resolved by id through the PhotoBookManager singleton on each call. Its
        // result feeds the size captions.
        return PhotoBookManager.getInstance().getPhotoBook(this.getArguments().getString("bookId"));
    }

    private ProductCheckoutManager.PRODUCT getProductType() {
        // Returns null when "product_type" is absent. The == comparisons against
        // UPSELL_HOLIDAY_GIFTING are then false.
        return (ProductCheckoutManager.PRODUCT) (this.getArguments().getSerializable("product_type"));
    }
}
