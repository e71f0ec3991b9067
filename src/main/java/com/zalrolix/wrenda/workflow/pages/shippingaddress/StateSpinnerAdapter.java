/*
 * Adapts state entries for a spinner whose closed view is an editable text field, so a state can
 * be picked or typed. An entry with code "STATE" at position 0 acts as a placeholder shown as a
 * hint. Building the drop-down removes it and notifies the StateChangeListener. On Android O and
 * later each field carries a text watcher, kept in its tag, that selects the matching entry as the
 * user types. flagMode chooses how the field is styled.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.addressbook.AddressUpdateFragment;

import java.util.List;

public class StateSpinnerAdapter extends BaseSpinnerAdapter<StateEntry> {
    /**
     * -1 stores the row's background, 0 paints the text black, and 1 and 2 pass the field to
     * AddressUpdateFragment's missing and correct markers.
     */
    private int flagMode = -1;
    private Drawable savedBackground = null;
    private Drawable arrowIcon;

    public interface StateChangeListener {
        void onChanged();
    }

    private StateChangeListener stateListener = null;

    public StateSpinnerAdapter(Context context, int textViewResourceId, List<StateEntry> objects, Spinner spinner) {
        super(context, textViewResourceId, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.spinner = spinner;

        // Bounds are set here because setCompoundDrawables in getView draws the drawable with the
        // bounds it already has.
        arrowIcon = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
        arrowIcon.setBounds(0, 0, arrowIcon.getIntrinsicWidth(),arrowIcon.getIntrinsicHeight());
    }

    /**
     * Redraws the rows with the new mode; setInititlizeMissingCorrction changes the mode without
     * redrawing.
     */
    public void setFlagMissingCorrection(int flag) {
        flagMode = flag;

        notifyDataSetChanged();
    }

    public void setInititlizeMissingCorrction(int flag) {
        flagMode = flag;
    }

    public void setOnStateSpinnerChangedListener(StateChangeListener l) {
        stateListener = l;
    }
    private Spinner spinner;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A reused row still has the watcher of its last getView: it comes off before the row
            // takes this position's text, so binding a row never moves the selection.
            if (convertView != null) {
                ((EditText) convertView).removeTextChangedListener((TextWatcher) convertView.getTag());
            }
            View v=super.getView(position, convertView, parent);
            final EditText editText = (EditText) v;
            // Returning false leaves the touch to the field's normal handling, and only the
            // release is reported to editTextClickListener.
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    AppLogger.debug("test", "onTouch: ");
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if(editTextClickListener!=null){
                            editTextClickListener.onEditTextClick(editText);
                        }
                    }

                    return false;
                }
            });

            // The placeholder's label goes into the hint over empty text, so the field never holds
            // it as typed input.
            if (position == 0 && getItem(0).code.equals("STATE")) {
                editText.setText("");
                editText.setHint(getItem(0).name);
            } else if (editText != null) {
                editText.setText(getItem(position).name);
            }

            if (flagMode == 1) {
                AddressUpdateFragment.flagMissingEdit(editText);
            } else if (flagMode == 2) {
                AddressUpdateFragment.flagCorrectEdit(editText);
            } else if (flagMode == 0) {
                editText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
            } else if (flagMode == -1) {
                savedBackground = v.getBackground();
            }

            editText.setCompoundDrawables(null, null, arrowIcon, null);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        AppLogger.debug("StateAdapter", "beforeTextChanged: "+s);
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        AppLogger.debug("StateAdapter", "afterTextChanged: ");

                        // Positions come from the adapter's own items, so they match the spinner
                        // even after the placeholder is removed.
                        final List<StateEntry> compoundList = StateEntry.statesUSA();
                        if (compoundList != null && compoundList.size() > 0) {
                            int pos = -1;
                            boolean partial = false;
                            String typed = editText.getText() + "";

                            // Each entry is tested. A full match on code or name, ignoring case,
                            // selects its position. A typed prefix of either sets partial, so
                            // incomplete input such as the start of a name stays in the field.
                            for (int i = 0; i < getCount(); i++) {
                                StateEntry entry = getItem(i);
                                if (!typed.isEmpty() && (entry.code.regionMatches(true, 0, typed, 0, typed.length()) || entry.name.regionMatches(true, 0, typed, 0, typed.length()))) {
                                    partial = true;
                                }
                                if (!TextUtils.isEmpty(editText.getText()) && (editText.getText() + "").equalsIgnoreCase(entry.code)) {
                                    // Detaching the listener keeps a text change caused by the new
                                    // selection from re-entering this method.
                                    editText.removeTextChangedListener(this);
                                    spinner.setSelection(i);
                                    editText.addTextChangedListener(this);
                                    pos = i;
                                }
                                if (!TextUtils.isEmpty(editText.getText()) && (editText.getText() + "").equalsIgnoreCase(entry.name)) {
                                    editText.removeTextChangedListener(this);
                                    spinner.setSelection(i);
                                    editText.addTextChangedListener(this);
                                    pos = i;
                                }
                            }
                            // Text that is neither a full code nor a full name, nor the start of
                            // one, resets to the placeholder and is cleared at once.
                            if (pos < 0 && !partial) {
                                editText.removeTextChangedListener(this);
                                spinner.setSelection(0);
                                editText.setText("");
                                editText.setHint(getItem(0).name);
                                editText.addTextChangedListener(this);
                            }
                        }
                    }
                };
                editText.addTextChangedListener(watcher);
                editText.setTag(watcher);
            }

            return v;
        } catch (Exception ex) {
            PhotobookLogger.sendExceptionToGA(ex);
        }

        return null;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The first drop-down build removes the placeholder for good, so later views show only
        // real states.
        if (getItem(0).code.equals("STATE")) {
            StateEntry stateEntry = getItem(0);
            remove(stateEntry);
        }

        // Position may be out of range once the placeholder entry is removed
        if (position >= getCount()) {
            return convertView;
        }

        // The listener runs for every drop-down row built, not once per opening, and its
        // exceptions are printed and ignored.
        try {
            if(stateListener !=null){
                stateListener.onChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        View view = super.getDropDownView(position, convertView, parent);
        // Rows use the platform drop-down layout, whose text1 gets the state's name.
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);

        if (text1 != null) {
            text1.setText(getItem(position).name);
        }

        return view;
    }
}
