package com.zalrolix.wrenda.workflow.pages.addressbook;

import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;

/**
 * Plain holder pairing an address option with its rank and weight. All fields are public and
 * mutable.
 */
public class AddressAnalysisItem {

    public SmartyStreetsAPIHelper.AddressOptionEnum option;
    public int rank;
    public int weight;

    public AddressAnalysisItem(SmartyStreetsAPIHelper.AddressOptionEnum newOption, int newRank, int newWeight){
        option = newOption;
        rank = newRank;
        weight = newWeight;
    }
}
