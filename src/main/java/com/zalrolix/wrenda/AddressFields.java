/*
 * Defines the address fields a form can show and a text filter for those fields. A field counts as
 * required only when its name appears in the region's ADDRESS_ORDER string, which RegionHelper
 * supplies. AngleBracketFilter is an InputFilter that keeps angle brackets out of the edited text.
 */
package com.zalrolix.wrenda;

import android.text.InputFilter;
import android.text.Spanned;

import com.zalrolix.fpin.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressFields {
    public enum AddressField {
        FIRST_NAME, LAST_NAME, ADDRESS1, NUMERO_CIVICO, ADDRESS2, ADDRESS3, ADDRESS4, CITY, COUNTY, STATE,
        ZIP, PHONE, KNOWUS, COUNTRY, NOTICE
    }

    static private String[] addressFieldNames = {"FIRST_NAME", "LAST_NAME", "ADDRESS1", "NUMERO_CIVICO",
            "ADDRESS2", "ADDRESS3","ADDRESS4", "CITY", "STATE", "ZIP", "PHONE", "KNOWUS",
            "COUNTRY", "NOTICE"};

    static private String bracketPattern = "[<>]";

    /**
     * This is a plain substring test, so the field is required wherever its enum name appears in
     * the order string.
     */
    public static boolean addressFieldIsRequired(AddressField field) {
        String addressOrder = RegionHelper.getString(R.string.ADDRESS_ORDER);
        return addressOrder.contains(field.toString());
    }

    public static class AngleBracketFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // If the incoming source text contains '<' or '>', returning "" drops the whole
            // insertion. Returning null tells the framework to keep the input unchanged.
            Pattern p = Pattern.compile(bracketPattern);
            Matcher m = p.matcher(source.toString());
            if(m.find()) {
                return "";
            }
            else {
                return null;
            }
        }
    }
}
