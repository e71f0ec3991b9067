/*
 * Shows a card expiration month and year as a single-item spinner and opens a month/year dialog
 * instead of a dropdown list. Tapping the item's EditText calls performClick, which reads the last
 * saved year and month from PreferenceStore and passes defaults to YearMonthPickerDialog, with
 * this view as its callback. When the dialog confirms, yearMonthUpdate rebuilds the adapter with
 * the formatted date, saves the choice back to the same two preference keys and notifies the
 * optional listener. clearDataPicker restores the placeholder text and writes -1 to both keys.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint({"NewApi","DefaultLocale"})
public class SpinnerDatePicker extends AppCompatSpinner implements IYearMonthUpdate {
	// Points at this view and is set in every constructor before InitializeSpinner, which uses it
	// to attach the adapter.
	protected Spinner m_datespinner = null; 
	protected ArrayAdapter<String> m_dateadapter;
	protected List<String> m_items = new ArrayList<String>();
    // m_year and m_month start at -1 for "no choice"; each tap reloads them from preferences and
    // each confirmed choice overwrites them.
    public int m_year = -1,m_month = -1,m_day;
	// Optional listener that yearMonthUpdate calls after the choice has been saved; when it is
	// null, nobody is told.
	public ISpinnerDatePickerUpdate m_ispinnerDatepicker = null;
    private Context context;
    // A value of -1 means no custom size; any positive value is applied in pixels by getView.
    private float textSize = -1;
    private Drawable m_downIcon;
    // Holds the raw string from setSpinnerDate, "month/year" without zero padding from
    // yearMonthUpdate, or an empty string after clearDataPicker.
    public String strExpDate;
	public SpinnerDatePicker(Context ctx) {
		super(ctx);
        context = ctx;
        m_datespinner = this;
        InitializeSpinner();
	}
	
    public SpinnerDatePicker(Context ctx, int mode)
    {
        super(ctx,mode);
        context = ctx;
        m_datespinner = this;
        InitializeSpinner();
    }
    
    public SpinnerDatePicker(Context ctx, AttributeSet attrs)
    {
        super(ctx,attrs);
        context = ctx;
        m_datespinner = this;
        InitializeSpinner();
    }
    
    public SpinnerDatePicker(Context ctx, AttributeSet attrs, int defStyle)
    {
        super(ctx,attrs,defStyle);
        context = ctx;
        m_datespinner = this;
        InitializeSpinner();
    }
	public SpinnerDatePicker(Context ctx, AttributeSet attrs, int defStyle, int mode)
	{
		super(ctx,attrs,defStyle,mode);
        context = ctx;
        m_datespinner = this;
        InitializeSpinner();
	}

    // Replaces the shown text only; unlike yearMonthUpdate, it does not write to preferences or
    // change m_year and m_month.
    public void setSpinnerDate(String spinnerDate){
        m_items.clear();
        m_items.add(spinnerDate);

        updateAdapter(m_items.toArray(new String[m_items.size()]));
        m_datespinner.setAdapter(m_dateadapter);
        // The list always holds one item, so this selects index 0.
        m_datespinner.setSelection(m_dateadapter.getCount()-1);
        strExpDate = spinnerDate;
    }

	// Shows the placeholder text as the only item and prepares the arrow icon used by getView.
	protected void InitializeSpinner()
	{
        m_items.add(RegionHelper.getString(R.string.TXT_EXPIRATION_DATE));
		updateAdapter(m_items.toArray(new String[m_items.size()]));
		m_datespinner.setAdapter(m_dateadapter);
        m_datespinner.setSelection(m_dateadapter.getCount()-1);
        m_downIcon = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
        // setCompoundDrawables draws a drawable using the bounds it already has, so without these
        // bounds the arrow would have zero size.
        m_downIcon.setBounds(0, 0, m_downIcon.getIntrinsicWidth(), m_downIcon.getIntrinsicHeight());
	}
	
    
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean performClick()
	{	        
		try {
	        final YearMonthPickerDialog changeDatePickerDialog = new YearMonthPickerDialog();
	        final Calendar myCalendar = Calendar.getInstance();
            // Values saved by an earlier confirmation, or -1 if none have been saved or
            // clearDataPicker reset them.
            m_year = PreferenceStore.instance().getInt("credit_expiration_year", -1);
            m_month = PreferenceStore.instance().getInt("credit_expiration_month", -1);

            // Calendar.MONTH is 0-based, so the +1 makes it match the dialog's 1–12 months; a
            // stored -1 in April gives 3 + 1 = 4. A stored year below the current year, including
            // -1, falls back to the current year.
            int defMonth = (m_month >= 0 && m_month <= 12) ? m_month : myCalendar.get(java.util.Calendar.MONTH) + 1;
            // if year value is invalid, we use current year as default
            int defYear = (m_year < myCalendar.get(java.util.Calendar.YEAR)) ? myCalendar.get(java.util.Calendar.YEAR) : m_year;
	        Bundle datePickerSetting = new Bundle();
            datePickerSetting.putInt("year", defYear);
            datePickerSetting.putInt("month", defMonth);
	        changeDatePickerDialog.iym = this;
	        changeDatePickerDialog.setArguments(datePickerSetting);
	        // The context must be a FragmentActivity; otherwise the cast throws and the catch
	        // below only prints the stack trace.
	        changeDatePickerDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "YearMonthPickerDialog");
	      
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	
	    // Returns false without calling the superclass, so the spinner's own dropdown never opens
	    // from a click.
	    return false;
	}

	// Called by YearMonthPickerDialog once the selected month passes its check; the picker's
	// months are 1–12.
	@Override
	public void yearMonthUpdate(int year, int month) {
        if (m_datespinner != null){
            String selectedDate;
            // Pads single-digit months, so month 3 of year Y shows as "03/Y" and month 11 as
            // "11/Y".
            if (month < 10)
                selectedDate = String.format("0%d/%d", month, year);
            else
                selectedDate = String.format("%d/%d",month,year);
            m_year = year;
            m_month = month;

            PhotobookLogger.log(selectedDate);
            m_items.clear();
            m_items.add(selectedDate);
            updateAdapter(m_items.toArray(new String[m_items.size()]));
            m_datespinner.setAdapter(m_dateadapter);
            m_datespinner.setSelection(m_dateadapter.getCount()-1);
        }
        // Unlike the shown text, this string is not zero-padded: month 3 gives "3/Y".
        strExpDate = String.format("%s/%s",month, year);
        // The next performClick reads these keys to preselect the same month and year.
        PreferenceStore.instance().putInt("credit_expiration_year", year);
        PreferenceStore.instance().putInt("credit_expiration_month", month);
        if (m_ispinnerDatepicker != null) {
            m_ispinnerDatepicker.datePickerUpdate(year, month);
        }
	}

    // Refreshing the adapter makes getView run again so the new size takes effect on the visible
    // item.
    public void setTextSize(float size)
    {
        textSize = size;
        if (m_dateadapter != null) {
            m_dateadapter.notifyDataSetChanged();
        }
    }
    
    // Writing -1 makes the next performClick fall back to the current month and year.
    public void clearDataPicker(){

        m_items.clear();
        m_items.add(RegionHelper.getString(R.string.TXT_EXPIRATION_DATE));
        updateAdapter(m_items.toArray(new String[m_items.size()]));
        m_datespinner.setAdapter(m_dateadapter);
        m_datespinner.setSelection(m_dateadapter.getCount()-1);
        strExpDate = "";
        PreferenceStore.instance().putInt("credit_expiration_year", -1);
        PreferenceStore.instance().putInt("credit_expiration_month", -1);
    }
	// A new adapter is built on every change; getView reads textSize and m_downIcon when it draws,
	// so their latest values apply to each adapter.
	private void updateAdapter(String[] values){
		m_dateadapter = new ArrayAdapter<String>(getContext(), R.layout.sp_item_edit_text_date_picker,values)
		{
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // get your main view.
                EditText editText = (EditText) super.getView(position, convertView, parent);

                // apply the custom text size, if one was set.
                if (textSize > 0) {
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                // open the picker when the EditText is touched.
                editText.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Reacts only when the finger lifts, so one tap opens one dialog rather
                        // than one per touch event.
                        if (event.getAction() == MotionEvent.ACTION_UP ) {
                            AppLogger.debug("SpinnerDatePicker clicked", "onTouch: ");
                            performClick();
                        }
                        // Returning false leaves the event unconsumed so the EditText still
                        // handles the touch itself.
                        return false;
                    }
                });
                
                // show the down arrow on the right.
                editText.setCompoundDrawables(null, null, m_downIcon, null);

                return editText;
            }
       };
	}
}
