/*
 * Reformats a phone-number EditText as the user types, using an AddressFormatter and the current
 * region's country code. In the NL region it also resets the field's maximum length from the
 * formatter before each reformat. Every change this watcher makes to the field is made with the
 * watcher detached, so its own edit does not call afterTextChanged again.
 */
package com.zalrolix.wrenda.helper;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.home.ServerDevelopModeActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;

public class PhoneNumberWatcher implements TextWatcher {
    /**
     * The field this watcher is attached to; it is detached from and re-attached to this field
     * around each self-made change.
     */
    protected EditText m_parent;
    protected AddressFormatter m_phoneNumberFormatter;

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
        try {
            if (TextUtils.isEmpty(s.toString())) {
                return;
            }
            if (ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
                return;
            }
            // The length limit is recomputed from the current text on every change, so in NL it
            // can grow or shrink as the number takes shape.
            if (RegionHelper.isNL()) {
                m_parent.removeTextChangedListener(this);
                int i = m_phoneNumberFormatter.maxLengthDynamic(s.toString(),RegionHelper.getCountryCode());
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(i);
                // The new LengthFilter replaces every filter the field had before.
                m_parent.setFilters(filterArray);
                m_parent.addTextChangedListener(this);
            }

            String newStr = m_phoneNumberFormatter.format(s.toString(),RegionHelper.getCountryCode());
            // The text is only rewritten when formatting changes it, so a number that is already
            // formatted is left untouched.
            if (!newStr.equals(s.toString())) {
                m_parent.removeTextChangedListener(this);
                // Clearing and appending with the listener removed stops this edit from running
                // afterTextChanged again.
                s.clear();
                s.append(newStr);
                m_parent.addTextChangedListener(this);
            }
        }catch (Exception ex){
            // Any failure is reported and the text stays as the user typed it.
            PhotobookLogger.sendExceptionToGA(ex);
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public PhoneNumberWatcher(EditText parent, AddressFormatter phoneNumberFormatter) {
        m_parent = parent;
        m_phoneNumberFormatter = phoneNumberFormatter;
    }
}
