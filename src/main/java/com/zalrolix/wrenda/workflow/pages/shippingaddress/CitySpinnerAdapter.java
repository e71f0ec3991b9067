/*
 * Backs a spinner of city names. The closed spinner view is treated as an EditText: lifting a
 * finger on it calls the inherited editTextClickListener, and the touch is not consumed. Each time
 * a drop-down row is built, the optional city listener is called before the row's label is set
 * from the string at that position.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.util.List;

public class CitySpinnerAdapter extends BaseSpinnerAdapter<String> {
    /**
     * Called once for every drop-down row that is built, not once per opening of the list; null
     * means no one is told.
     */
    private OnCitySpinnerChangedListener cityListener = null;

    public CitySpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void setOnCitySpinnerChangedListener(OnCitySpinnerChangedListener listener) {
        cityListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        try {
            View view = super.getView(position, convertView, parent);
            // The layout passed to the constructor must have an EditText as its root view, because
            // a ClassCastException here goes to the catch below.
            final EditText customEditText = (EditText) view;
                customEditText.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View v, MotionEvent event) {
                        // 特定の処理
                        AppLogger.debug("test","onTouch: ");
                        // Only ACTION_UP triggers the callback, so one tap gives one call and not
                        // one call per down or move event.
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            if (editTextClickListener != null) {
                                editTextClickListener.onEditTextClick(customEditText);
                            }
                        }
                        // 通常の処理
                        return false;
                    }
                });



        // Looking up text1 on an EditText root returns the view itself, because findViewById also
        // checks the view it is called on; the null check covers layouts that have no such id.
        TextView v = (TextView) view.findViewById(android.R.id.text1);
        if (v != null) {
            v.setText(getItem(position));//Label
        }

        return view;
             }catch (Exception ex) {
                  // Any failure while building the view is reported through sendExceptionToGA, and
                  // null is returned for that position.
                  PhotobookLogger.sendExceptionToGA(ex);
                         return null;
             }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A position at or past getCount() gets the recycled view back unchanged, and the listener
        // is not called.
        if (position >= getCount()) {
            return convertView;
        }

        try {
            // A failure thrown by the listener is caught and printed, so the row is still built
            // and labelled.
            if (cityListener != null) {
                cityListener.onChanged();
            }
        }catch (Exception ex){
                ex.printStackTrace();
        }

        View view = super.getDropDownView(position, convertView, parent);
        TextView v = (TextView) view.findViewById(android.R.id.text1);
        if (v != null) {
           v.setText(getItem(position));
        }
        return view;
    }

    public interface OnCitySpinnerChangedListener {
        void onChanged();
    }

}
