/*
 * Holds one price table as maps keyed by a print type's value string: price rows, extra page
 * price, caption and advertisement flag, icon and URL.
 */
package com.zalrolix.wrenda.info;

import java.util.ArrayList;
import java.util.HashMap;

public class PriceTableEntry {
    public HashMap<String, ArrayList<PrintPriceEntry>> priceTable;
    public HashMap<String, Float> extraPagePrice;
    public HashMap<String, String> captionMap;
    public HashMap<String, Boolean> advertiseTable;
    public HashMap<String, String> advertiseIconTable;
    public HashMap<String, String> advertiseUrlTable;

    PriceTableEntry() {}
}
