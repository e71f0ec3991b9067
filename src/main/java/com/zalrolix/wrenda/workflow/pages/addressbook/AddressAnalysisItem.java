package com.zalrolix.wrenda.workflow.pages.addressbook;

import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;

/**
 * Plain holder pairing an address option with the start and end index of its text in the address
 * lines. All fields are public and mutable.
 */
public class AddressAnalysisItem {

    public SmartyStreetsAPIHelper.AddressOptionEnum option;
    public int startIndex;
    public int endIndex;

    public AddressAnalysisItem(SmartyStreetsAPIHelper.AddressOptionEnum newOption, int newStartIndex, int newEndIndex){
        option = newOption;
        startIndex = newStartIndex;
        endIndex = newEndIndex;
    }
}
