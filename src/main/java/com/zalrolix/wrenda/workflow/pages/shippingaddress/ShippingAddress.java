/*
 * Holds one shipping address as public mutable fields and converts it between forms. loadByJson
 * fills it from a JSON object, while jsonExport and writeToPostData emit the same keys (addr1,
 * zip, first_name and so on), and jsonExportForLog emits a smaller set under other key names.
 * Several readers branch on RegionHelper region checks, which are evaluated at call time, so one
 * object formats differently per region. correctionToAddressString and analysisOptionItemInfo
 * build the same multi-line address text, and the character offsets of the second must agree with
 * the layout of the first. An AddressCellView is built lazily, cached per instance and linked back
 * to this address.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.content.Context;
import android.text.TextUtils;

import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.addressbook.AddressAnalysisItem;
import com.zalrolix.wrenda.workflow.pages.addressbook.AddressCellView;
import com.zalrolix.wrenda.workflow.pages.addressbook.AddressCellViewWithButtons;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields left null are skipped by both exports, and referredFromId uses -1 to mark no value.
 */
public class ShippingAddress implements Cloneable {

    public String id = null;
    public String firstName = null;
    public String lastName = null;
    public String address1 = null;
    //which is added for Italy region
    public String via = null;

    //which is added for Italy region
    public String streetNumber = null;
    
    public String address2 = null;
    public String address3 = null; //shown only for India
    public String address4 = null;
    public String city = null;
    public String county = null;
    public String state = null;
    public String zipCode = null;
    public String phone = null;
    public String referredFromOtherText = null;
    public String country = null;
    /**
     * -1 marks no referral: jsonExport and writeToPostData skip the key then, and loadByJson falls
     * back to -1 when the value is not an integer string.
     */
    public int referredFromId = -1;
    /**
     * Read as true only when is_default equals "1", and exported as "1" or "0".
     */
    public boolean isDefault = false;
    /**
     * Only read from last_used in loadByJson; no export writes it.
     */
    public int lastUsed = 0;

    /**
     * Cached row view for this address, built by getAddressCellView or renewCellView and dropped
     * by clearCellView.
     */
    private AddressCellView cellView;
    
    public ShippingAddress() {

    }

    /**
     * Builds a JSON of the location fields only, under keys (address1, zipCode) that differ from
     * jsonExport's addr1 and zip. id, names, phone, county, via and streetNumber are left out, and
     * null fields are omitted. Returns null if a put throws JSONException.
     */
    public JSONObject jsonExportForLog() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();

            if (this.address1 != null) {
                jsonObject.put("address1", this.address1);
            }

            if (this.address2 != null) {
                jsonObject.put("address2", this.address2);
            }

            if (this.address3 != null) {
                jsonObject.put("address3", this.address3);
            }

            if (this.address4 != null) {
                jsonObject.put("address4", this.address4);
            }

            if (this.city != null) {
                jsonObject.put("city", this.city);
            }

            if (this.country != null) {
                jsonObject.put("country", this.country);
            }

            if (this.state != null) {
                jsonObject.put("state", this.state);
            }

            if (this.zipCode != null) {
                jsonObject.put("zipCode", this.zipCode);
            }


            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serialises each set field under the keys loadByJson reads, so a loaded address exports back
     * under the same keys. Null fields and a referredFromId of -1 are skipped, lastUsed is never
     * written, and is_default is always present. Returns null if a put throws.
     */
    public JSONObject jsonExport() {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            if (this.id != null) {
                jsonObject.put("id", this.id);
            }
            if (this.firstName != null) {
                jsonObject.put("first_name", this.firstName);
            }
            if (this.lastName != null) {
                jsonObject.put("last_name", this.lastName);
            }
            if (this.address1 != null) {
                jsonObject.put("addr1", this.address1);
            }

            // via and streetNumber are exported whenever they are set, whatever the region.
            if (this.via != null) {
                jsonObject.put("via", this.via);
            }

            if (this.streetNumber != null) {
                jsonObject.put("numero_civico", this.streetNumber);
            }

            if (this.country != null) {
                jsonObject.put("country", this.country);
            }
            if (this.address2 != null) {
                jsonObject.put("addr2", this.address2);
            }
            if (this.address3 != null) {
                jsonObject.put("addr3", this.address3);
            }
            if (this.address4 != null) {
                jsonObject.put("addr4", this.address4);
            }
            if (this.city != null) {
                jsonObject.put("city", this.city);
            }
            if (this.county != null) {
                jsonObject.put("county", this.county);
            }
            if (this.state != null) {
                jsonObject.put("state", this.state);
            }
            if (this.zipCode != null) {
                jsonObject.put("zip", this.zipCode);
            }
            if (this.phone != null) {
                jsonObject.put("phone", this.phone);
            }
            if (this.referredFromId != -1) {
                // Sent as a string, so 7 becomes "7", matching the string parse in loadByJson.
                jsonObject.put("referredFromId", "" + this.referredFromId);
            }
            if (this.referredFromOtherText != null) {
                jsonObject.put("referredFromOtherText", this.referredFromOtherText);
            }

            // Always written, so reloading the output restores isDefault exactly.
            jsonObject.put("is_default", this.isDefault ? "1" : "0");


            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies values only for keys that are present and non-null; an absent key leaves the current
     * field value as it is, so loading into a reused object keeps old data for that field. The
     * outer catch swallows every exception, so a failure midway keeps the fields set before it. A
     * null jsonObject throws on the first isNull call into that catch, and nothing is loaded.
     */
    public void loadByJson(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("id")) {
                this.id = jsonObject.getString("id");
            }

            if (!jsonObject.isNull("first_name")) {
                this.firstName = jsonObject.getString("first_name");
            }

            if (!jsonObject.isNull("last_name")) {
                this.lastName = jsonObject.getString("last_name");
            }

            if (!jsonObject.isNull("addr1")) {
                this.address1 = jsonObject.getString("addr1");
            }

            if (!jsonObject.isNull("via")) {
                this.via = jsonObject.getString("via");
            }

            if (!jsonObject.isNull("numero_civico")) {
                this.streetNumber = jsonObject.getString("numero_civico");
            }

            if (!jsonObject.isNull("country")) {
                this.country = jsonObject.getString("country");
            }

            if (!jsonObject.isNull("addr2")) {
                this.address2 = jsonObject.getString("addr2");
            }

            if (!jsonObject.isNull("addr3")) {
                this.address3 = jsonObject.getString("addr3");
            }

            if (!jsonObject.isNull("addr4")) {
                this.address4 = jsonObject.getString("addr4");
            }

            if (!jsonObject.isNull("city")) {
                this.city = jsonObject.getString("city");
            }

            // Under isIT, state falls back to the county key when state is empty, and county
            // itself is never assigned, so it keeps its prior value.
            if (RegionHelper.isIT()){
                if(!TextUtils.isEmpty(jsonObject.optString("state"))){
                    this.state = jsonObject.optString("state");
                }else if(!TextUtils.isEmpty(jsonObject.optString("county"))){
                    this.state = jsonObject.optString("county");
                }

                // address1 is rebuilt from the two parts when both are non-empty, overriding any
                // addr1 read above; for example via "Roma" and streetNumber "10" give "Roma 10".
                // This relies on via and streetNumber being read earlier in this method.
                if(!TextUtils.isEmpty(this.via) && !TextUtils.isEmpty(this.streetNumber)){
                    this.address1 = via + " " + streetNumber;
                }
            }else {
                if (!jsonObject.isNull("state")) {
                    this.state = jsonObject.getString("state");
                }

                // A missing or null county becomes an empty string rather than null, so
                // writeToPostData then sends county as "".
                if(!jsonObject.isNull("county")){
                    this.county = jsonObject.getString("county");
                }else {
                    this.county = "";
                }
            }


            if (!jsonObject.isNull("zip")) {
                this.zipCode = jsonObject.getString("zip");
            }

            if (!jsonObject.isNull("phone")) {
                this.phone = jsonObject.getString("phone");
            }

            // Parsed from a string; a non-integer such as "abc" resets the value to -1 instead of
            // ending the load.
            if (!jsonObject.isNull("referredFromId")) {
                try {
                    this.referredFromId = Integer.parseInt(jsonObject.getString("referredFromId"));
                } catch (Exception e) {
                    this.referredFromId = -1;
                }
            }

            if (!jsonObject.isNull("referredFromOtherText")) {
                this.referredFromOtherText = jsonObject.getString("referredFromOtherText");
            }

            if (!jsonObject.isNull("is_default")) {
                try {
                    // Only the exact string "1" counts as default; "0", "true" or any other value
                    // gives false.
                    this.isDefault = jsonObject.getString("is_default").equals("1");
                } catch (Exception e) {
                    this.isDefault = false;
                }
            }

            // A value that getInt cannot read as a number sets lastUsed back to 0.
            if (!jsonObject.isNull("last_used")) {
                try {
                    this.lastUsed = jsonObject.getInt("last_used");
                } catch (Exception e) {
                    this.lastUsed = 0;
                }
            }

        } catch (Exception e) {

        }
    }


    /**
     * Writes the same keys as jsonExport into a form-style map, replacing existing entries with
     * the same key. Null fields are left out, except addr2, addr3 and addr4, which are always sent
     * and become "" when null. is_default and last_used are never written. A null map is ignored.
     */
    public void writeToPostData(HashMap<String, String> postData) {
        if (postData != null) {
            try {
                if (this.id != null) {
                    postData.put("id", this.id);
                }
                if (this.firstName != null) {
                    postData.put("first_name", this.firstName);
                }
                if (this.lastName != null) {
                    postData.put("last_name", this.lastName);
                }
                if (this.address1 != null) {
                    postData.put("addr1", this.address1);
                }
                if (this.via != null) {
                    postData.put("via", this.via);
                }
                if (this.streetNumber != null) {
                    postData.put("numero_civico", this.streetNumber);
                }
                if (this.country != null) {
                    postData.put("country", this.country);
                }
                if (this.address2 != null) {
                    postData.put("addr2", this.address2);
                } else {
                    postData.put("addr2", "");
                }

                if (this.address3 != null) {
                    postData.put("addr3", this.address3);
                } else {
                    postData.put("addr3", "");
                }

                if (this.address4 != null) {
                    postData.put("addr4", this.address4);
                } else {
                    postData.put("addr4", "");
                }

                if (this.city != null) {
                    postData.put("city", this.city);
                }
                if (this.county != null) {
                    postData.put("county", this.county);
                }
                if (this.state != null) {
                    postData.put("state", this.state);
                }
                if (this.zipCode != null) {
                    postData.put("zip", this.zipCode);
                }
                if (this.phone != null) {
                    postData.put("phone", this.phone);
                }
                if (this.referredFromId != -1) {
                    postData.put("referredFromId", "" + this.referredFromId);
                }
                if (this.referredFromOtherText != null) {
                    postData.put("referredFromOtherText", this.referredFromOtherText);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps each address part to its character span in the text that correctionToAddressString
     * builds, so a caller can locate address1, address2, city, state and zip within it. Spans are
     * filled only in the last branch of each county case, where neither isFR/isBE nor isIT holds;
     * under those regions the map comes back empty. In the filled branches, address1, city, state
     * and zipCode must be non-null, since their lengths are taken.
     */
    public HashMap<SmartyStreetsAPIHelper.AddressOptionEnum,AddressAnalysisItem> analysisOptionItemInfo(){
        HashMap<SmartyStreetsAPIHelper.AddressOptionEnum,AddressAnalysisItem> hashMap = new HashMap<>();
        if(!TextUtils.isEmpty(county)){
            if(RegionHelper.isFR() || RegionHelper.isBE()){
                //France,Belgium
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + zipCode + " " + city + ", " + county;

                if (!TextUtils.isEmpty(state)) {
                    typedAddress += ", " + state;
                }
            }else if(RegionHelper.isIT()){
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + zipCode + " " + city + " " + county + " "+ state;
            }else {
                //US and other regions
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + city + ", " + county + ", " + state + " " + zipCode;

                // address1 always starts the text, so its span is 0 to address1.length().
                AddressAnalysisItem addressAnalysisItem1 = new AddressAnalysisItem(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1,0,address1.length());
                hashMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1,addressAnalysisItem1);

                if (!TextUtils.isEmpty(address2)){
                    // The +1 skips the newline between address1 and address2. With address1 "12
                    // Main St" (10 characters) and address2 "Apt 4", the span runs from 11 to 16.
                    int start2 = address1.length() + 1;
                    int end2 = start2 + address2.length();
                    final AddressAnalysisItem addressAnalysisItem2 = new AddressAnalysisItem(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2,start2,end2);
                    hashMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2,addressAnalysisItem2);
                }


                // Each prefix below repeats the exact text that comes before a part in the county
                // layout, so its length is that part's start offset. Any change to the layout in
                // correctionToAddressString must be mirrored in these prefixes.
                String cityPrefix = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n";
                int cityStart = cityPrefix.length();
                int cityEnd = cityStart + city.length();

                final AddressAnalysisItem addressAnalysisItem3 = new AddressAnalysisItem(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_CITY,cityStart,cityEnd);
                hashMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_CITY,addressAnalysisItem3);

                // State follows "city, county, ". For example, address1 "12 Main St", no address2,
                // city "Austin" and county "Travis" give a prefix of 11 + 6 + 2 + 6 + 2 = 27
                // characters, so state starts at 27.
                String statePrefix = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n" + city + ", "+ county + ", ";
                final int stateStart = statePrefix.length();
                final int stateEnd = stateStart + state.length();
                final AddressAnalysisItem addressAnalysisItem4 = new AddressAnalysisItem(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE,stateStart,stateEnd);
                hashMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE,addressAnalysisItem4);

                // The zip comes after the state and one space; continuing the example with state
                // "TX", the zip starts at 27 + 2 + 1 = 30.
                String zipPrefix = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n" + city + ", "+ county +", " + state + " ";
                final int zipcodeStart = zipPrefix.length();
                final int zipcodeEnd = zipcodeStart + zipCode.length();
                final AddressAnalysisItem addressAnalysisItem5 = new AddressAnalysisItem(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ZIPCODE,zipcodeStart,zipcodeEnd);
                hashMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ZIPCODE,addressAnalysisItem5);
            }
        }else {

            // Without a county, the isFR/isBE and isIT branches likewise add nothing to the map.
            if(RegionHelper.isFR() || RegionHelper.isBE()) {
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + zipCode + " " + city;

                if (!TextUtils.isEmpty(state)) {
                    typedAddress += ", " + state;
                }
            }else if(RegionHelper.isIT()){
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + zipCode + " " + city + " " + state;
            }else {
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + city + ", " + state + " " + zipCode;

                // Same spans as in the county branch, but the prefixes drop the county and its
                // comma.
                AddressAnalysisItem addressAnalysisItem1 = new AddressAnalysisItem(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1,0,address1.length());
                hashMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1,addressAnalysisItem1);

                if (!TextUtils.isEmpty(address2)){
                    int start2 = address1.length() + 1;
                    int end2 = start2 + address2.length();
                    final AddressAnalysisItem addressAnalysisItem2 = new AddressAnalysisItem(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2,start2,end2);
                    hashMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2,addressAnalysisItem2);
                }

                String cityPrefix = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n";
                int cityStart = cityPrefix.length();
                int cityEnd = cityStart + city.length();

                final AddressAnalysisItem addressAnalysisItem3 = new AddressAnalysisItem(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_CITY,cityStart,cityEnd);
                hashMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_CITY,addressAnalysisItem3);

                // Without a county, state follows "city, ". For "12 Main St\nAustin, TX 78701",
                // state spans 19 to 21 and the zip spans 22 to 27.
                String statePrefix = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n" + city + ", ";
                final int stateStart = statePrefix.length();
                final int stateEnd = stateStart + state.length();
                final AddressAnalysisItem addressAnalysisItem4 = new AddressAnalysisItem( SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE,stateStart,stateEnd);
                hashMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE,addressAnalysisItem4);

                String zipPrefix = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n" + city + ", "+state +" ";
                final int zipcodeStart = zipPrefix.length();
                final int zipcodeEnd = zipcodeStart + zipCode.length();

                final AddressAnalysisItem addressAnalysisItem5 =  new AddressAnalysisItem(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ZIPCODE,zipcodeStart,zipcodeEnd);
                hashMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ZIPCODE,addressAnalysisItem5);
            }
        }

        return hashMap;
    }

    /**
     * Builds the multi-line address text: address1, then address2 on its own line if it is
     * non-empty, then a locality line whose order depends on the region and on whether county is
     * empty. isFR/isBE put the zip first and append state only when it is non-empty. isIT puts the
     * zip first and always appends state. Every other region uses "city, county, state zip", or
     * "city, state zip" when county is empty. Null parts appear as the text "null" through string
     * concatenation.
     */
    public String correctionToAddressString(){
        String address = null;
        // An empty or null county selects the layouts without county; analysisOptionItemInfo makes
        // the same split so that its offsets line up.
        if(!TextUtils.isEmpty(county)){
            if(RegionHelper.isFR() || RegionHelper.isBE()){
                //France,Belgium
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + zipCode + " " + city + ", " + county;

                if (!TextUtils.isEmpty(state)) {
                    typedAddress += ", " + state;
                }

                address = typedAddress;
            }else if(RegionHelper.isIT()){
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + zipCode + " " + city + " " + county + " "+ state;

                address = typedAddress;
            }else {
                //US and other regions
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + city + ", " + county + ", " + state + " " + zipCode;

                address = typedAddress;
            }
        }else {

            if(RegionHelper.isFR() || RegionHelper.isBE()) {
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + zipCode + " " + city;

                if (!TextUtils.isEmpty(state)) {
                    typedAddress += ", " + state;
                }
                address = typedAddress;
            }else if(RegionHelper.isIT()){
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + zipCode + " " + city + " " + state;
                address = typedAddress;
            }else {
                String typedAddress = address1 + (address2 == null || address2.isEmpty() ? "" : "\n" + address2) + "\n"
                        + city + ", " + state + " " + zipCode;

                address = typedAddress;
            }
        }

        return address;
    }

    /**
     * Returns the street line with line breaks turned into spaces. Under isIT, address1 and
     * address2 are joined with one space and an empty part counts as "", so "Via Roma 10" with an
     * empty address2 gives "Via Roma 10 " with a trailing space. Elsewhere only address1 is used,
     * and it must be non-null because replace is called on it.
     */
    public String toAddressString() {
        String fullAddress = address1;
        if (RegionHelper.isIT()) {    //Italy have the format: address1( means Via and Numbers)+address2
            fullAddress = (TextUtils.isEmpty(address1)?"":address1) + " " + (TextUtils.isEmpty(address2) ? "" : address2);
        }
        // Line breaks become spaces
        fullAddress = fullAddress.replace("\n", " ");
        return fullAddress;
    }

    /**
     * Returns address2 unchanged, which may be null, except under isIT.
     */
    public String toAddressTwoString() {
        String fullAddress = address2;
        if (RegionHelper.isIT()) {    //Italy does not have the format: address2
            fullAddress = "";
        }
        return fullAddress;
    }
    
    /**
     * Returns address3 only when RegionHelper.isIN() holds, otherwise ""; under isIN the result
     * may be null.
     */
    public String toAddressThreeString(){
    	String fullAddress = address3;
    	if(!RegionHelper.isIN()){
    		fullAddress = "";
    	}
    	return fullAddress;
    }

    /**
     * Builds the one-line locality text: zip first under isFR/isBE (with county and state) and
     * under isIT (state only), otherwise "city, county state zip". It does not check for empty
     * parts, so their separators remain; for example, an empty county gives "Austin,  TX 78701".
     */
    public String toTownCountryPostcode() {
        if(RegionHelper.isFR() || RegionHelper.isBE()) {
            return "" + zipCode + " " + city + " " + county + " " +state;
        } else if (RegionHelper.isIT()) {
            return "" + zipCode + " " + city + " " + state;
        } else {
            return city + ", " + county + " " + state + " " + zipCode;
        }
    }


    /**
     * Always builds a new AddressCellViewWithButtons and links it both ways, through its address
     * field and setAddress, replacing any cached view. If the constructor throws, the exception is
     * printed and the previous cellView is kept.
     */
    public void renewCellView(Context context) {
        try {
            this.cellView = new AddressCellViewWithButtons(context);
            this.cellView.address = this;
            this.cellView.setAddress(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the cached view, building it on the first call in the same way as renewCellView;
     * later calls ignore context. Returns null if the constructor throws on the first build, and
     * the next call tries again.
     */
    public AddressCellView getAddressCellView(Context context) {
        try {
            if (this.cellView == null) {
                this.cellView = new AddressCellViewWithButtons(context);
                this.cellView.address = this;
                this.cellView.setAddress(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.cellView;
    }

    /**
     * Drops the cached view so that the next getAddressCellView call builds a new one.
     */
    public void clearCellView() {
        this.cellView = null;
    }

    /**
     * Compares names, address1, address2, city, zipCode and referredFromId, ignoring case for the
     * strings; state is compared only when RegionHelper.isUS() holds. id, phone, county, address3,
     * address4, country and isDefault play no part. equalsIgnoreCase is called on the argument's
     * fields, so those must be non-null; a null field on this object just makes that comparison
     * false. A null argument is logged and gives false.
     */
    public boolean isEqual(ShippingAddress address) {
        if (address == null) {
            AppLogger.error("FBYShippingAddress", "isEqual--->address==null");
            return false;
        }

        if (RegionHelper.isUS()) {

            return
                    address.firstName.equalsIgnoreCase(this.firstName) &&
                    address.lastName.equalsIgnoreCase(this.lastName) &&
                    address.address1.equalsIgnoreCase(this.address1) &&
                    address.address2.equalsIgnoreCase(this.address2) &&
                    address.city.equalsIgnoreCase(this.city) &&
                    address.state.equalsIgnoreCase(this.state) &&
                    address.zipCode.equalsIgnoreCase(this.zipCode) &&
                    address.referredFromId == this.referredFromId;
        } else {
            return
                    address.firstName.equalsIgnoreCase(this.firstName) &&
                            address.lastName.equalsIgnoreCase(this.lastName) &&
                            address.address1.equalsIgnoreCase(this.address1) &&
                            address.address2.equalsIgnoreCase(this.address2) &&
                            address.city.equalsIgnoreCase(this.city) &&
                            address.zipCode.equalsIgnoreCase(this.zipCode) &&
                            address.referredFromId == this.referredFromId;
        }
    }

    /**
     * Shallow copy through Object.clone: every field value is copied as is, so the copy points at
     * the original's cellView until clearCellView or renewCellView is called on it. Returns null
     * only if super.clone throws, which the Cloneable interface on this class prevents.
     */
    @Override
    public ShippingAddress clone() {
        ShippingAddress o = null;
        try {
            o = (ShippingAddress) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
