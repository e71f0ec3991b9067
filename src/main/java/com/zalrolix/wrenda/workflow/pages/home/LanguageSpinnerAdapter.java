/*
 * Adapts LanguageItem objects to a language spinner. The closed spinner shows the chosen item in
 * an EditText with a down arrow and reports finished touches to a listener. An item with id 999
 * acts as a hint: shown as hint text when it is last, and collapsed to one pixel in the drop-down.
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

import java.util.List;

public class LanguageSpinnerAdapter extends ArrayAdapter<LanguageItem> {

	/**
	 * Receives the EditText when a touch on the closed spinner ends or is cancelled; may be null.
	 */
	protected ShippingAddressSpinnerAdapter.OnTextClickListener listener;

	public void setListener(ShippingAddressSpinnerAdapter.OnTextClickListener listener) {
		this.listener = listener;
	}

	private Drawable arrowDrawable;

	public LanguageSpinnerAdapter(Context context, int resource, List<LanguageItem> objects, Spinner spinner) {
		super(context, resource, objects);

		// 下拉框布局
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


		arrowDrawable = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
		// setCompoundDrawables draws using the drawable's existing bounds, so they are set once
		// here to its intrinsic size.
		arrowDrawable.setBounds(0,0,arrowDrawable.getIntrinsicWidth(),arrowDrawable.getIntrinsicHeight());
	}

	public void updateLanguages(List<LanguageItem>objects) {
		clear();
		addAll(objects);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The resource given to the constructor must inflate an EditText, or this cast fails.
		EditText tv = (EditText) super.getView(position, convertView, parent);
		// A fresh touch listener is set on each call. Returning false leaves the touch to the
		// spinner, so it still opens.
		tv.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AppLogger.debug("test", "onTouch: " + event.getAction());
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					if (listener != null) {
						listener.onTextClick(tv);
					}
				}
				return false;
			}
		});

		//get the index for hint text
		if(position == getCount() - 1 && getItem(getCount() - 1).id == 999) {
			tv.setText("");
			tv.setHint(getItem(getCount() - 1).displayName);
		} else {
			tv.setText(getItem(position).displayName);
		}

		tv.setCompoundDrawables(null, null, arrowDrawable,  null); 
		return tv;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		//Hide the hint item in drop down: its row is collapsed, the data is left as it is
		boolean hintRow = getItem(position).id == 999;

		if (position >= getCount()) {
			return convertView;
		}

		// A collapsed hint row is not reused for another row.
		View view = super.getDropDownView(position, (convertView != null && convertView.getLayoutParams().height == 1) ? null : convertView, parent);
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		if (tv != null) {
			tv.setText(getItem(position).displayName);
		}
		if (hintRow) {
			// One pixel is also the marker the recycling check above looks for.
			view.getLayoutParams().height = 1;
		}
		return view;
	}
}
