package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One state (US), province (IT) or state (IN) of the address state spinner. The list starts with a
 * placeholder entry of code "STATE" whose name is shown as the hint.
 */
public class StateEntry {
    public String code;
    public String name;
    /**
     * Cities to offer in a spinner for this state; empty when the city is typed.
     */
    public ArrayList<String> cities;

    /**
     * Shared list for the current region, built on the first statesUSA call and rebuilt by
     * renewStateList.
     */
    private static ArrayList<StateEntry> states = null;

    public StateEntry(String code, String name, ArrayList<String> cities) {
        this.code = code;
        this.name = name;
        this.cities = cities;
    }

    public static List<StateEntry> statesUSA() {
        if (states == null) {
            renewStateList();
        }
        return states;
    }

    /**
     * Rebuilds the list from the arrays of the current region, so a changed region or a spinner
     * that removed its placeholder starts again from the full list.
     */
    public static void renewStateList() {
        int codesId = R.array.state_codes_us;
        int namesId = R.array.state_names_us;
        if (RegionHelper.isIT()) {
            codesId = R.array.state_codes_it;
            namesId = R.array.state_names_it;
        } else if (RegionHelper.isIN()) {
            codesId = R.array.state_codes_in;
            namesId = R.array.state_names_in;
        }
        String[] codes = PurpleRainApp.getLastInstance().getResources().getStringArray(codesId);
        String[] names = PurpleRainApp.getLastInstance().getResources().getStringArray(namesId);

        states = new ArrayList<StateEntry>();
        states.add(new StateEntry("STATE", RegionHelper.getString(R.string.shippingaddress_state_hint), new ArrayList<String>()));
        for (int i = 0; i < codes.length && i < names.length; i++) {
            states.add(new StateEntry(codes[i], names[i], new ArrayList<String>()));
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
