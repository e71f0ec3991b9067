/*
 * Holds one photo book offer's display data and formats its prices for the current region. The
 * constructor stores the values and turns escaped line-break sequences in the title and note into
 * real line breaks. getPriceString picks one of three price texts by comparing the current and
 * original prices.
 */
package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;

public class PhotoBookOffer {
    public String       title;  //标题
    public String       code;   //优惠券code
    public float        price;  //现价
    public String       unit;   //币种单位
    public PhotoBook.PrintType type;   //打印形式
    public String       note;   //提示信息
    public float        originalPrice;  //原价
    public float        discount;       //折扣

    public PhotoBookOffer(String t, String c, float p, String n, float originalP, float dis, String u, PhotoBook.PrintType pt) {
        title = t;
        code = c;
        price = p;
        unit = u;
        type = pt;
        note = n;
        originalPrice = originalP;
        discount = dis;

        // handle \r\n
        if (title != null) {
            // The incoming text holds the two-character sequence backslash plus n, not a newline;
            // for example "Line1\\nLine2" becomes two lines.
            title = title.replace("\\n", "\n").replace("\\r", "\r");
        }
        if (note!=null){
            note = note.replace("\\n", "\n").replace("\\r", "\r");
        }
    }

    public String getPriceString() {
        String priceStr;
        // This test runs first, so an offer priced 0 with original price 0 gets the "only" prefix
        // rather than the free text.
        if (Math.abs(originalPrice - price) <= 0.001f) {
            // In the UK region the price goes through getRegionPrice_EvendollarToInt; every other
            // region uses getRegionPrice.
            priceStr = String.format("%s %s", PurpleRainApp.getLastInstance().getString(R.string.only), RegionHelper.isUK() ? RegionHelper.getRegionPrice_EvendollarToInt(price) : RegionHelper.getRegionPrice(price));
        } else if (price <= 0.0001f) {
            // Reached only when the price is below 0.0001 and differs from the original price.
            priceStr = PurpleRainApp.getLastInstance().getString(R.string.free);
        } else {
            priceStr = RegionHelper.getRegionPrice(price);
        }
        return priceStr;
    }

    public String getOriginalPriceString(){
        return RegionHelper.getRegionPrice(originalPrice);
    }
}
