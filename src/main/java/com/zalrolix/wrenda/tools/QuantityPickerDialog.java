/*
 * Shows an AlertDialog with a NumberPicker for choosing a whole number from 1 to maxQuantity, with
 * a custom title and increment and decrement buttons. show stores its arguments and inflates the
 * layout, and setupDialogViews fills the picker and wires the buttons. Every picker change updates
 * currentQuantity, and the OK button passes it to the listener registered through
 * setM_IQuantityUpdate; Cancel only closes the dialog. Reflection into NumberPicker makes the
 * buttons step with animation and recolors the selection divider.
 */
package com.zalrolix.wrenda.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.AddPageDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class QuantityPickerDialog  {
    private int itemIndex;
    private int maxQuantity;
    private int originalQuantity;
    private int selectedValue=-1;
    private int currentQuantity=-1;
    private String[] quantityLabels;
    /**
     * Stays null until setM_IQuantityUpdate is called; OK then reports nothing.
     */
    private AddPageDialog.ItemQuantityListener quantityListener=null;

    private void setCurrentQuantity(int q){
        currentQuantity=q;
    }

    private int getCurrentQuantity(){
        return currentQuantity;
    }

    /**
     * The picker starts at currentQuantity, which is expected to lie between 1 and maxQuantity.
     */
    public void show(Activity activity, final int index, final int maxQuantity, final int currentQuantity){
        this.itemIndex = index;
        this.maxQuantity = maxQuantity;
        this.originalQuantity = currentQuantity;
        this.currentQuantity=currentQuantity;

        String titleMsgFormat = "Change transparency";

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        final LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.selectsize_quantity, null);
        // If the layout fails to inflate, a bare dialog is still shown with no picker, buttons or
        // title.
        if(dialogLayout!=null) {
            setupDialogViews(dialogLayout);

            dialogBuilder.setPositiveButton(RegionHelper.getString(R.string.TXT_OK),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try{
                        int c=getCurrentQuantity();
                        if(quantityListener!=null ){
                            // The second argument is always -1 from this dialog.
                            quantityListener.setItemQuantity(c, -1);
                        }
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }

                    dialog.dismiss();
                }
            }).setNegativeButton(RegionHelper.getString(R.string.TXT_CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    dialog.cancel();
                }
            });
            dialogBuilder.setTitle(titleMsgFormat);
            View titleView = activity.getLayoutInflater().inflate(R.layout.selectsize_quantity_cutomtitle, null);
            TextView title=(TextView) titleView.findViewById(R.id.view_text_title);
            if(title!=null){
                title.setText(titleMsgFormat);
            }
            ImageButton btnInfo=(ImageButton) titleView.findViewById(R.id.button_info);
            if(btnInfo!=null){
                btnInfo.setVisibility(View.GONE);
            }
            // The custom title view is what appears; the plain title set above is replaced by it.
            dialogBuilder.setCustomTitle(titleView);

            dialogBuilder.setView(dialogLayout);
        }

        AlertDialog dialog=dialogBuilder.create();
        dialog.show();
    }

    @SuppressLint("NewApi")
    private void setupDialogViews(View view) {
        // Labels must exist before setDisplayedValues, which needs at least one entry per value in
        // the range; maxQuantity 3 gives {"1","2","3"}, with index i-1 holding the label for value
        // i.
        buildQuantityLabels();

        final ImageButton increment = (ImageButton)view.findViewById(R.id.increment);
        final ImageButton decrement = (ImageButton)view.findViewById(R.id.decrement);
        final NumberPicker picker = (NumberPicker)view.findViewById(R.id.picker_price);

        picker.setMinValue(1);
        picker.setMaxValue(maxQuantity);
        picker.setLongClickable(false);
        picker.setDisplayedValues(quantityLabels);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                picker.requestFocus();
                // This keeps currentQuantity in step with the picker, whether it is scrolled or
                // stepped by the buttons.
                setCurrentQuantity(newVal);
            }
        });
        picker.setLongClickable(false);

        picker.setValue(getCurrentQuantity());

        increment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stepping through the picker's own method plays its animation and fires the
                // value-change listener above.
                invokeChangeValue(picker, true);
            }
        });
        decrement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeChangeValue(picker, false);
            }
        });

        tintSelectionDivider(picker);
    }

    private void buildQuantityLabels() {
        quantityLabels = new String[maxQuantity];
        for (int i = 1; i <= maxQuantity; i++) {
            String quantityLabel = "" + i;
            quantityLabels[i-1] = quantityLabel;
        }
    }

    // Calls NumberPicker's hidden changeValueByOne to step with animation
    private void invokeChangeValue(Object obj, boolean increment) {
        // If the method can't be found or called, the Throwable is caught and the tap has no
        // effect.
        try {
            Method method = obj.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(obj, increment);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Finds NumberPicker's private divider field by name and replaces its drawable with a solid
     * color, stopping at the first match; if no field has that name, the picker is left unchanged.
     */
    private void tintSelectionDivider(final NumberPicker np) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(np, new ColorDrawable(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clr_dlg_title)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * The listener is read when OK is tapped, so it may be set before or after show.
     */
    public void setM_IQuantityUpdate(AddPageDialog.ItemQuantityListener listener){
        quantityListener=listener;
    }
}
