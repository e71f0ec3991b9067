/*
 * Lets the user pick a card expiration month and year in a dialog and reports a valid choice to an
 * IYearMonthUpdate callback. The caller supplies starting values under the "year" and "month"
 * argument keys. The two NumberPickers write each change back into those same argument entries,
 * and the Set button reads them from there. A month earlier than the current one in the current
 * year is rejected with a toast, and no callback is made for it.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

import java.util.Calendar;

public class YearMonthPickerDialog extends DialogFragment {
    /**
     * currentYear and currentMonth come from the clock when the dialog is created; currentMonth is
     * 0-based, as Calendar.MONTH returns it.
     */
    private int currentYear, currentSeletYear, currentMonth;
    private NumberPicker pickerYear, pickerMonth;
    /**
     * The dialog being built, kept so that updateTitle can set its custom title.
     */
    private AlertDialog yearmonthdlg;
    /**
     * Receives the confirmed year and a 1-based month; when it is null, a confirmation has no
     * effect outside the dialog.
     */
    public IYearMonthUpdate iym = null;
    /**
     * Labels for month values 1 to 12; the picker shows the label at index value minus 1, so value
     * 1 shows "01".
     */
    private String[] monthStrings = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    /**
     * Colors the platform title divider if a view with that id exists in this dialog; a missing
     * view is skipped and any exception is only logged.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            int dividerId = getActivity().getResources().getIdentifier("titleDivider", "id", "android");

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
        currentSeletYear = getArguments().getInt("year");
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        // This value is 0 for January, so the Set check adds 1 before comparing it with the
        // picker's 1-based months.
        currentMonth = calendar.get(Calendar.MONTH);
        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is created first so that its buttons, title and view can be attached to this
        // one instance.
        final AlertDialog alert = builder.create();
        View pickerView = activity.getLayoutInflater().inflate(R.layout.year_month_datepicker, null);
        initYearListView(pickerView);
        initMonthListView(pickerView);

        alert.setButton(DialogInterface.BUTTON_POSITIVE, RegionHelper.getString(R.string.TXT_SET), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int item) {
                try {
                    int selectedYear = getYear();
                    int selectedMonth = getMonth();
                    // Rejects only past months in the current year: in April, currentMonth is 3,
                    // so month 3 of the current year shows the toast and no update is sent, while
                    // month 4 or any later year is passed on.
                    if (selectedMonth < (currentMonth + 1) && selectedYear == currentYear) {
                        ToastHelper.makeText(NavigationUtils.getCurrentContext(), RegionHelper.getString(R.string.DLG_TEXT_EXPIRATION_DATE_INVALID_2), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (iym != null) {
                            iym.yearMonthUpdate(selectedYear, selectedMonth);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading the selection or running the callback is reported
                    // to the logger, and the dialog is then still dismissed.
                    PhotobookLogger.sendExceptionToGA(e);
                }
                dlg.dismiss();
            }

        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, RegionHelper.getString(R.string.TXT_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int item) {
                dlg.cancel();
            }

        });

        // The buttons are looked up only once the dialog is shown, since before that getButton may
        // return null, which the checks here guard against.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {
                Button btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.setTextColor(ContextCompat.getColor(getActivity(), R.color.spinner_focus));
                }
                btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (btn != null) {
                    btn.setTextColor(ContextCompat.getColor(getActivity(), R.color.spinner_focus));
                }
            }
        });
        // Must be assigned before updateTitle, which sets the title on this field.
        yearmonthdlg = alert;
        updateTitle();

        alert.setView(pickerView);
        return alert;
    }

    /**
     * Inflates a new title view with fixed expiration-date text and hides its info button; the
     * picker listeners call this again after each change.
     */
    private void updateTitle() {
        View customTitle = getActivity().getLayoutInflater().inflate(R.layout.selectsize_quantity_cutomtitle, null);
        TextView titleTxt = (TextView) customTitle.findViewById(R.id.view_text_title);
        if (titleTxt != null) {
            titleTxt.setText(R.string.TXT_EXPIRATION_DATE);
            titleTxt.setTextColor(ContextCompat.getColor(getActivity(), R.color.spinner_focus));
        }
        ImageButton buttonClass = (ImageButton) customTitle.findViewById(R.id.button_info);
        if (buttonClass != null) {
            buttonClass.setVisibility(View.GONE);
        }
        yearmonthdlg.setCustomTitle(customTitle);
    }

    private void initYearListView(View pickerView) {
        // Thirteen labels for years from the current year to the current year plus 12, matching
        // the min and max set below one for one.
        final String[] yearStrings = new String[]{String.valueOf(currentYear), String.valueOf(currentYear + 1), String.valueOf(currentYear + 2), String.valueOf(currentYear + 3), String.valueOf(currentYear + 4), String.valueOf(currentYear + 5), String.valueOf(currentYear + 6), String.valueOf(currentYear + 7), String.valueOf(currentYear + 8), String.valueOf(currentYear + 9), String.valueOf(currentYear + 10), String.valueOf(currentYear + 11),
                String.valueOf(currentYear + 12)};
        pickerYear = (NumberPicker) pickerView.findViewById(R.id.year_datepicker);
        WrendaCommonUtils.setNumberPickerDividerColor(pickerYear, getActivity());
        pickerYear.setMinValue(currentYear);
        pickerYear.setMaxValue(currentYear + 12);
        pickerYear.setDisplayedValues(yearStrings);
        pickerYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Saves the new year into the arguments so that the Set button reads the value on
                // screen.
                picker.requestFocus();
                setYear(newVal);
                updateTitle();
            }
        });
        // Starts on the year passed in by the caller, which SpinnerDatePicker never sets below the
        // current year.
        pickerYear.setValue(this.getYear());
    }

    private void initMonthListView(View pickerView) {
        pickerMonth = (NumberPicker) pickerView.findViewById(R.id.month_datepicker);
        WrendaCommonUtils.setNumberPickerDividerColor(pickerMonth, getActivity());
        pickerMonth.setMinValue(1);
        pickerMonth.setMaxValue(12);
        pickerMonth.setDisplayedValues(monthStrings);
        pickerMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                picker.requestFocus();
                setMonth(newVal);
                updateTitle();
            }
        });
        // Starts on the month passed in by the caller, or on a month already stored in the
        // arguments by the listener above.
        pickerMonth.setValue(this.getMonth());
    }

    /**
     * The arguments bundle holds the working selection, so getYear and getMonth return either the
     * caller's values or the user's latest changes.
     */
    private void setYear(int year) {
        getArguments().putInt("year", year);
    }

    private int getYear() {
        return getArguments().getInt("year");
    }

    private void setMonth(int month) {
        getArguments().putInt("month", month);
    }

    private int getMonth() {
        return getArguments().getInt("month");
    }

    public interface ResultListener {
        void onResult(int result);
    }
}
