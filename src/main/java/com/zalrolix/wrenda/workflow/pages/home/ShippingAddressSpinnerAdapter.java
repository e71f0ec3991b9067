/*
 * Presents Country items in a Spinner whose closed view is an EditText with a down-arrow on its
 * right and whose dropdown rows are plain text items. A country whose code parses to 999 acts as a
 * prompt. In the last position of the closed view its name is shown as a hint over empty text, and
 * in the dropdown its row is collapsed to a height of 1. Releasing or cancelling a touch on the
 * closed view calls the listener set through setListener with that EditText.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.Country;

import java.util.List;

public class ShippingAddressSpinnerAdapter extends ArrayAdapter<Country> {

    public interface OnTextClickListener {
        void onTextClick(EditText countryText);
    }

    private Drawable arrowDrawable;
    protected OnTextClickListener listener;

    public void setListener(OnTextClickListener l) {
        listener = l;
    }


    public ShippingAddressSpinnerAdapter(Context context, int spinnerResId, List<Country> listCountries, Spinner spinner) {
        super(context, spinnerResId, listCountries);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Loaded once and shared by every closed view. setBounds to the intrinsic size is required
        // because setCompoundDrawables draws with the bounds already set on the drawable.
        arrowDrawable = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(),arrowDrawable.getIntrinsicHeight());
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(int position, View convertView, ViewGroup parent) {
         // The cast requires the layout given as spinnerResId to inflate an EditText.
         final EditText editText = (EditText) super.getView(position, convertView, parent);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent event) {
                AppLogger.debug("test","onTouch: "+event.getAction());
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (listener != null)
                        listener.onTextClick(editText);
                }
                // Returning false leaves the event unconsumed, so the EditText and the Spinner
                // still handle it.
                return false;
            }
        });

        // Each code must parse as an integer or Integer.valueOf throws. Example: for three
        // countries with the last coded 999, position 2 shows empty text with that name as hint,
        // and positions 0 and 1 show their names.
        if (position == (getCount() - 1) && (Integer.valueOf(getItem(getCount() - 1).code) == 999))
        {
            editText.setText("");
            editText.setHint(getItem(getCount() - 1).name);
        }
        else
        {
            editText.setText(getItem(position).name);
        }

        //get the drawable and set to the EditText
        editText.setCompoundDrawables(null,null,arrowDrawable,null);
        return editText;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View ret = convertView;

        //hide the Select button for dropdown list: its row is collapsed, the data is left as it is
        boolean selectRow = Integer.valueOf(getItem(position).code) == 999;

        // A position past the end of the list returns the unchanged convertView.
        if (position >= getCount())
            return ret;

        // A collapsed Select row is not reused for another row.
        ret = super.getDropDownView(position, (convertView != null && convertView.getLayoutParams().height == 1) ? null : convertView, parent);
        TextView text1 = (TextView) ret.findViewById(android.R.id.text1);
        if (text1 != null)
            text1.setText(getItem(position).name);
        // A height of 1 is also the marker that the reuse check above looks for.
        if (selectRow)
            ret.getLayoutParams().height = 1;

            return ret;
    }

    @Override
    public Country getItem(int position) {
        return super.getItem(position);
    }
}
