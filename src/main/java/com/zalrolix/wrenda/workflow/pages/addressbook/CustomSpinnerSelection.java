package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Spinner that tells its listener about every selection, including picking the item that is
 * already selected.
 */
public class CustomSpinnerSelection extends AppCompatSpinner {
	private boolean selectionEnabled = true;

	public CustomSpinnerSelection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSpinnerSelection(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public int getSelectedItemPosition() {
		// Reads 0 while performClick is running, whatever item is selected.
		return selectionEnabled ? super.getSelectedItemPosition() : 0;
	}

	// Report position 0 while the click is being handled
	@Override
	public boolean performClick() {
		selectionEnabled = false;
		boolean ret = super.performClick();
		selectionEnabled = true;
		return ret;
	}

	// Notify the listener even when the same item is selected again
	@Override
	public void setSelection(int position, boolean animate) {
		// Compared before the super call, because afterwards the positions are always equal.
		// During performClick this is true only for position 0.
		boolean isBump = (position == getSelectedItemPosition());
		super.setSelection(position, animate);
		// onItemSelectedListener doesn't get called but I want to know every
		// time a selection is made
		if (isBump && getOnItemSelectedListener() != null) {
			// The stock spinner does not report a reselection, so the listener is called directly
			// here.
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

	// Notify the listener even when the same item is selected again
	@Override
	public void setSelection(int position) {
		boolean isBump = (position == getSelectedItemPosition());
		super.setSelection(position);
		// onItemSelectedListener doesn't get called but I want to know every
		// time a selection is made
		if (isBump && getOnItemSelectedListener() != null) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

}
