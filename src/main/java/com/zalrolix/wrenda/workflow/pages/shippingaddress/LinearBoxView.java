/*
 * Vertical layout that grows one row at a time. Each addRow call wraps the given views, in order,
 * in a new horizontal LinearLayout that fills the width and wraps its height, and adds it as the
 * last child. The list version adds 10dp margins on the left and right; the array version adds
 * none.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;

import java.util.ArrayList;

public class LinearBoxView extends LinearLayout {

	private Context context;

	public LinearBoxView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		setOrientation(VERTICAL);
	}

	public LinearBoxView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		setOrientation(VERTICAL);
	}

	public void addRow(ArrayList<View> list) {

		LinearLayout row = new LinearLayout(this.context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams rowLp = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 10dp margins are converted to pixels with the application instance, so they scale
		// with screen density.
		rowLp.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
		rowLp.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
		row.setLayoutParams(rowLp);
		for (int i = 0; i < list.size(); i++) {
			// Each view must already carry LinearLayout.LayoutParams, or null, or this cast throws
			// a ClassCastException. The same params object is set back on the view.
			LayoutParams inputBoxLP = (LayoutParams) list.get(i).getLayoutParams();
			list.get(i).setLayoutParams(inputBoxLP);

			// A view that already has a parent makes addView throw an IllegalStateException, so
			// each view can go into only one row.
			row.addView(list.get(i));
		}

		this.addView(row);
	}

	public void addRow(View[] list) {

		LinearLayout row = new LinearLayout(this.context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams rowLp = new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(rowLp);

		for (int i = 0; i < list.length; i++) {
			LayoutParams inputBoxLP = (LayoutParams) list[i].getLayoutParams();
			list[i].setLayoutParams(inputBoxLP);
			row.addView(list[i]);
		}

		this.addView(row);
	}
}
