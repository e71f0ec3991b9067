/*
 * Adapts a list of KnownFrom items to a Spinner whose closed view is an EditText with a down-arrow
 * drawable, and reports taps on that EditText to editTextClickListener. An item with code 999 in
 * the last position is shown as a hint in the closed view, and any code 999 row is squeezed to 1
 * pixel in the open list, while other rows get a 50 dp height. The Spinner is held through a
 * SoftReference, and row heights are only changed while it is still present and shown.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

import java.lang.ref.SoftReference;
import java.util.List;

public class ShippingAddressSpinnerAdapter extends BaseSpinnerAdapter<KnownFrom> {

    private Drawable arrowDrawable = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
    private SoftReference<Spinner> spinnerRef;
    /**
     * Height in dp for regular drop-down rows, converted to pixels on each use.
     */
    int dropDownHeightDp = 50;

    public ShippingAddressSpinnerAdapter(Context context ,int textViewResId, List<KnownFrom> objects,Spinner spinner) {
        super(context, textViewResId, objects);
        // setCompoundDrawables draws with the drawable's current bounds, so they are set once here
        // to its intrinsic size; without this, the arrow would not appear.
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerRef = new SoftReference<Spinner>(spinner);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return count;
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The layout given as textViewResId must have an EditText as its root, or this cast fails.
        final EditText editText = (EditText) view;

        editText.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppLogger.debug("test", "onTouch: ");
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(editTextClickListener!=null) {
                        editTextClickListener.onEditTextClick(editText);
                    }
                }
                // Returning false lets the touch continue on to the spinner's own handling.
                return false;
            }
        });
        // Only the last position can show the hint, and the code 999 check is made on that last
        // item.
        if (position == getCount() - 1) {
            if (getItem(getCount() - 1).code == 999) {
                // Placeholder item: show its label as a hint
                editText.setText("");
                editText.setHint(getItem(getCount() - 1).label);
            } else {
                editText.setText(getItem(position).label);
            }

        } else {
            if(editText!=null) {
                editText.setText(getItem(position).label);
            }
        }

        editText.setCompoundDrawables(null, null, arrowDrawable, null);
        return view;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Positions past the end return convertView unchanged instead of reading an item that does
        // not exist.
        if (position >= getCount()) {
            return convertView;
        }
        View view = super.getDropDownView(position, convertView, parent);
        final TextView textView = (TextView) view.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(getItem(position).label);
        }

        if (getItem(position).code == 999) {
            // Collapse the placeholder item in the open list
            if (spinnerRef.get() != null && spinnerRef.get().isShown()) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = 1;
                view.setLayoutParams(params);
            }
        } else {
            // Regular rows are set to the full height every time, because a recycled view may
            // still carry the 1-pixel height of a code 999 row.
            if (spinnerRef.get() != null && spinnerRef.get().isShown()) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = WrendaCommonUtils.dipToPixels(dropDownHeightDp);
                view.setLayoutParams(params);
            }
        }
        return view;
    }

}
