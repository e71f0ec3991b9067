/*
 * Keeps the cart state that concrete carts share: the shipping address, upselling selections, the
 * shipping method, totals, a shared promo code and address-correction logs. putShippingAddress
 * flattens a ShippingAddress into a string map keyed by the static key constants, picking fields
 * by AddressFields and region rules. It then saves that map as JSON under "last_shipping_address",
 * which restoreShippingAddress and getAddressObj read back. Upselling state lives in three
 * collections that update one another. Each address-correction setter writes through to
 * PreferenceStore, so restoreAddressLogs can rebuild the fields and removeAddressLogs clears both
 * copies.
 */
package com.alnoro.freeprints;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrolix.wrenda.AddressFields;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCart {

    /**
     * Key constants for the shipping-address map, the per-item upselling flag maps and the
     * shipping method values; persisted JSON depends on these strings, so renaming one orphans
     * saved data.
     */
    public static String photoBoxCheckStateKey = "photoBoxCheckState";
    public static String firstNameKey = "firstName";
    public static String lastNameKey = "lastName";
    public static String address1Key = "address1";
    public static String viaKey = "via";
    public static String numeroCivicoKey = "numero_civico";
    public static String address2Key = "address2";
    public static String address3Key = "address3";
    public static String address4Key = "address4";
    public static String cityKey = "city";
    public static String countyKey = "county";
    public static String stateKey = "state";
    public static String zipCodeKey = "zipCode";
    public static String phoneKey = "phone";
    public static String referredFromIdKey = "referredFromId";
    public static String referredFromOtherTextKey = "referredFromOtherText";
    public static String countryKey = "country";
    public static String selectableKey = "selectable";
    public static String selectedKey = "selected";
    public static String disabledKey = "disabled";
    public static String modifiedKey = "modified";
    public static String utmCampaignKey = "utm_campaign";
    public static String utmKey = "utm";
    public static String upsellingFinalResultKey = "upselling_final_result";
    /**
     * Values for shippingMethod; stdShipKey is the default until setShippingMethod is called.
     */
    public static String stdShipKey = "stdship";
    public static String expShipKey = "expship";
    public static String ovnShipKey = "ovnship";

    protected String guid;

    protected String promoOverlayCode;
    protected String deepLinkPromoCode;
    protected String notificationPromoCode;

    /**
     * Null until putShippingAddress or restoreShippingAddress fills it; every value is a String,
     * and keys absent for the current region or field rules are simply missing rather than mapped
     * to null.
     */
    protected HashMap<String, String> shippingAddress;

    protected JSONObject originalAddress;
    protected JSONObject correctedAddress;
    protected JSONArray errorFields;
    /**
     * These correction fields each mirror a "cart_..." PreferenceStore key written by their setter
     * and reloaded by restoreAddressLogs.
     */
    protected String footNotes;    // Address Correction
    protected String dpvFootNotes; // Address Correction
    protected String devMatchMode;
    protected int correctionsMode;
    protected JSONArray additionalLogs;

    /**
     * Cart IDs currently chosen for upselling; added and removed by putUpsellingData and
     * updatePhotoBoxUnCheck.
     */
    protected HashSet<String> upsellingData = new HashSet<String>();
    /**
     * Cart ID to the last checked state the user set; its keys also decide the modified flag when
     * a final result is built.
     */
    protected HashMap<String, Boolean> upsellingResult = new HashMap<String , Boolean>();
    /**
     * Item ID to a flag map keyed by disabledKey, modifiedKey, selectableKey and selectedKey.
     */
    protected HashMap<String, HashMap<String, Boolean>> finalUpsellingResult = new HashMap<String, HashMap<String, Boolean>>();

    protected String version = "1.0";
    /**
     * The shared PromoCode singleton, so every cart instance reads and changes the same promo
     * object.
     */
    protected PromoCode promoCode = PromoCode.getInstance();
    /**
     * Both totals stay at -1 until setSubTotal or setTotal stores a value.
     */
    protected double subTotal = -1;
    protected double total = -1;

    protected String shippingMethod = stdShipKey;
    protected HashMap<String, String> unusedAddressMap = new HashMap<String, String>();
    protected boolean unusedFlag = false;

    protected boolean correctedAccepted = false;

    /**
     * Mirrored under "cart_address_api_retry"; restoreAddressLogs reloads it with 0 as the
     * default.
     */
    private int addressApiRetryTime = 0;


    public abstract void refreshCartGUID();
    
    public String getGuid() {
        return guid;
    }

    public abstract List<CartItem> getAllPhotoItems();
    
    protected abstract String toJSONFilePath(ProductCheckoutManager.PRODUCT product);
    /**
     * Asks the subclass for the JSON path of the NORMAL_CART product.
     */
    String normalCartPath() {
        return toJSONFilePath(ProductCheckoutManager.PRODUCT.NORMAL_CART);
    }
    public abstract void clear();
    protected abstract boolean isUploadAllDone();
    protected abstract boolean copyOrder();
    public abstract void clearUTM();

    protected void removeUpsellingData() {
        if (upsellingData != null)
            upsellingData.clear();
    }

    /**
     * Creates the set on demand; adding an ID already present leaves the set unchanged.
     */
    protected void putUpsellingData(String cartID) {
        if (upsellingData == null)
            upsellingData = new HashSet<String>();
        upsellingData.add(cartID);
    }

    /**
     * Records the user's choice, then updates an existing final-result entry for the same ID so it
     * reads modified and shows the new selection. No final entry is created here; that is left to
     * updateUpsellingFinalResult.
     */
    protected void updateUpsellingResult(String cartID, boolean isChecked) {
        if (upsellingResult == null) {
            upsellingResult = new HashMap<String , Boolean>();
        }
        upsellingResult.put(cartID,isChecked);

        if (finalUpsellingResult != null) {
            HashMap<String, Boolean> result = finalUpsellingResult.get(cartID);
            if (result != null) {
                result.put(modifiedKey, true);
                result.put(selectedKey, isChecked);
            }
        }

    }

    /**
     * Replaces any earlier flags for itemID. The modified flag is true only if the user has
     * already toggled that ID through updateUpsellingResult; for example, after
     * updateUpsellingResult("a", false), a later call for "a" stores modified=true, while one for
     * "b" stores modified=false.
     */
    protected void updateUpsellingFinalResult(final String itemID, boolean selectable, boolean selected, boolean disabled) {
        if (finalUpsellingResult == null) {
            finalUpsellingResult = new HashMap<String, HashMap<String, Boolean>>();
        }
        HashMap<String, Boolean> result = new HashMap<String, Boolean>();
        result.put(disabledKey, disabled);
        result.put(modifiedKey, upsellingResult != null ? upsellingResult.containsKey(itemID) : false);
        result.put(selectableKey, selectable);
        result.put(selectedKey, selected);
        finalUpsellingResult.put(itemID, result);
    }

    /**
     * Both branches log the choice in upsellingResult; only set membership differs. Checking adds
     * the ID to upsellingData and unchecking removes it.
     */
    protected void updatePhotoBoxUnCheck(final String id, boolean isChecked) {
        if (isChecked) {
            upsellingData.add(id);
            updateUpsellingResult(id, isChecked);
        }else {
            upsellingData.remove(id);
            updateUpsellingResult(id, isChecked);
        }
    }

    /**
     * Clears all three upselling collections but keeps the objects, so later puts reuse them.
     */
    protected void clearPhotoBoxCheckState() {
        removeUpsellingData();
        clearUpsellingResult();
        clearFinalUpsellingResult();
    }

    protected void clearFinalUpsellingResult() {
        if (finalUpsellingResult != null) {
            finalUpsellingResult.clear();
        }
    }

    protected void clearUpsellingResult() {
        if (upsellingResult != null) {
            upsellingResult.clear();
        }
    }

    /**
     * A null set counts as "no valid IDs" and wipes every result. Entries are removed through the
     * iterator so the map can be changed during traversal without a
     * ConcurrentModificationException. For example, results {a, b, c} with the set {b} leave only
     * b.
     */
    protected void filterUselessUpsellingResult(Set<String> unExistCartIDs) {
        // Keeps only the results whose IDs are in the given set
        if (upsellingResult != null) {
            if (unExistCartIDs == null) {
                upsellingResult.clear();
                return;
            }
            Iterator<String> removeKeys = upsellingResult.keySet().iterator();
            while (removeKeys.hasNext()) {
                String k = removeKeys.next();
                if (!unExistCartIDs.contains(k)) {
                    removeKeys.remove();
                }
            }
        }
    }

    protected void setShippingMethod(String shipping) {
        shippingMethod = shipping;
    }
    protected String getShippingMethod() {
        return shippingMethod;
    }

    /**
     * The tracking call has its own try so a tracking failure cannot stop the address from being
     * saved.
     */
    protected void putShippingAddress(ShippingAddress shippingAddress) {
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Referral ID", "put: " + shippingAddress.toString(), "", (long) 1,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            // The new map replaces this.shippingAddress only after every field is set. If any step
            // throws, the earlier map stays in place, and the save at the end writes that earlier
            // map.
            HashMap<String, String> map = new HashMap<>();
            map.put(firstNameKey, shippingAddress.firstName); // Always present
            map.put(lastNameKey, shippingAddress.lastName);   // Always present
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.ADDRESS1)) {
                // When both via and street number are filled, address1 is built from them, e.g.
                // via "Roma" and number "12" give "Roma 12". Otherwise the plain address1 is used
                // if it is non-empty; if neither applies, no address1 key is stored.
                if (!TextUtils.isEmpty(shippingAddress.via) && !TextUtils.isEmpty(shippingAddress.streetNumber)) {
                    map.put(address1Key, shippingAddress.via + " " + shippingAddress.streetNumber);
                } else if (!TextUtils.isEmpty(shippingAddress.address1)) {
                    map.put(address1Key, shippingAddress.address1);
                }
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.ADDRESS1)) {
                map.put(viaKey, shippingAddress.via);
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.NUMERO_CIVICO)) {
                map.put(numeroCivicoKey, shippingAddress.streetNumber);
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.ADDRESS2)) {
                map.put(address2Key, shippingAddress.address2);
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.ADDRESS3)) {
                map.put(address3Key, shippingAddress.address3);
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.ADDRESS4)) {
                map.put(address4Key, shippingAddress.address4);
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.CITY)) {
                map.put(cityKey, shippingAddress.city);
            }
            // County is stored only in the UK, IE and ES regions, and only when non-empty,
            // whatever the field rules say.
            if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isES()) {
                if (shippingAddress.county != null && !shippingAddress.county.isEmpty()) {
                    map.put(countyKey, shippingAddress.county);
                }
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.STATE)) {
                map.put(stateKey, shippingAddress.state);
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.ZIP)) {
                map.put(zipCodeKey, shippingAddress.zipCode);
            }
            // Phone must be both required and non-empty to be stored, so an empty phone leaves the
            // key absent.
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.PHONE)) {
                if (shippingAddress.phone != null && !shippingAddress.phone.isEmpty()) {
                    map.put(phoneKey, shippingAddress.phone);
                }
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.COUNTRY)) {
                map.put(countryKey, shippingAddress.country);
            }

            // A missing or non-positive ID falls back to the account's stored referral reference.
            // A positive ID is stored as its decimal string, and the value 8 also stores the
            // free-text field.
            if (shippingAddress.referredFromId <= 0) {
                map.put(referredFromIdKey, Account.getShippingAccountRef());
            } else {
                map.put(referredFromIdKey, shippingAddress.referredFromId + "");
                if (shippingAddress.referredFromId == 8) {
                    map.put(referredFromOtherTextKey, shippingAddress.referredFromOtherText);
                }
            }
            this.shippingAddress = map;
        } catch (Exception exception) {
            exception.printStackTrace();
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Save Address Exception", shippingAddress !=null ? shippingAddress.toString() : "", Preference.getInstallID() + ":" + exception.getMessage(), (long) 1, true);
            }catch (Exception e){}
        }

        // Persists the map as a JSON string for restoreShippingAddress; an empty or null map
        // leaves the saved copy untouched.
        if (this.shippingAddress != null && this.shippingAddress.size() > 0) {
            PreferenceStore.instance().putString("last_shipping_address", (new JSONObject(this.shippingAddress)).toString());
        }
    }

    protected HashMap<String, String> getShippingAddress() {
        return shippingAddress;
    }
    /**
     * Rebuilds a ShippingAddress from the map, or returns null when the map is null or empty.
     * Missing keys become null fields. via and street number are restored only in the IT region.
     */
    protected ShippingAddress getAddressObj() {
        try {
            if (shippingAddress != null && shippingAddress.size() > 0) {
                ShippingAddress shippingAddr = new ShippingAddress();
                shippingAddr.firstName = shippingAddress.get(ShoppingCart.firstNameKey);
                shippingAddr.lastName = shippingAddress.get(ShoppingCart.lastNameKey);
                shippingAddr.address1 = shippingAddress.get(ShoppingCart.address1Key);
                if (RegionHelper.isIT()) {
                    if(shippingAddress.containsKey(viaKey))
                        shippingAddr.via = shippingAddress.get(viaKey);
                    if(shippingAddress.containsKey(numeroCivicoKey))
                        shippingAddr.streetNumber = shippingAddress.get(numeroCivicoKey);
                }
                shippingAddr.address2 = shippingAddress.get(ShoppingCart.address2Key);
                shippingAddr.address3 = shippingAddress.get(ShoppingCart.address3Key);
                shippingAddr.address4 = shippingAddress.get(ShoppingCart.address4Key);
                shippingAddr.city = shippingAddress.get(ShoppingCart.cityKey);
                shippingAddr.county = shippingAddress.get(ShoppingCart.countyKey);
                shippingAddr.state = shippingAddress.get(ShoppingCart.stateKey);
                shippingAddr.zipCode = shippingAddress.get(ShoppingCart.zipCodeKey);
                shippingAddr.phone = shippingAddress.get(ShoppingCart.phoneKey);
                shippingAddr.country = shippingAddress.get(ShoppingCart.countryKey);
                // A referral ID that does not parse as an int is logged and skipped here, so
                // referredFromId keeps its default and the rest of the address is still returned.
                try {
                    if (shippingAddress.containsKey(ShoppingCart.referredFromIdKey)) {
                        shippingAddr.referredFromId = Integer.parseInt(shippingAddress.get(ShoppingCart.referredFromIdKey));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                return shippingAddr;
            }

        }catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Loads the saved JSON only when no address is in memory, so a current address is never
     * overwritten. A parse failure is reported through PhotobookLogger and leaves the map
     * unchanged.
     */
    protected void restoreShippingAddress() {
        if (this.shippingAddress == null || this.shippingAddress.size() == 0) {
            String savedString = PreferenceStore.instance().getString("last_shipping_address", "");
            if (!savedString.isEmpty()) {
                try {
                    this.shippingAddress = toMap(new JSONObject(savedString));
                } catch (JSONException e) {
                    PhotobookLogger.sendExceptionToGA(e, "savedString: " + savedString);
                }
            }
        }
    }
    /**
     * Clears both saved keys but leaves the in-memory map alone; restoreShippingAddress will not
     * bring it back while this.shippingAddress is non-empty.
     */
    protected void removePersistentShippingAddress() {
        PreferenceStore.instance().remove("referred_from_id");
        PreferenceStore.instance().remove("last_shipping_address");
    }

    public void removeShippingAddress(){
        PreferenceStore.instance().remove("referred_from_id");
        PreferenceStore.instance().remove("last_shipping_address");
    }

    /**
     * Expects every value to be a String, as putShippingAddress writes them. Entries holding
     * JSONObject.NULL are skipped, so a key whose value was null simply does not appear in the
     * returned map.
     */
    protected HashMap<String, String> toMap(JSONObject jsonObject )throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = jsonObject.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            if (jsonObject.get(key) != JSONObject.NULL) {
                map.put(key, (String) jsonObject.get(key));
            }
        }
        return map;
    }

    public void setSubTotal(double value) {
        this.subTotal = value;
    }
    public void setTotal(double total) {
        this.total = total;
    }
    public double getTotal() {
        return this.total;
    }
    public PromoCode getPromoCode() {
        return this.promoCode;
    }
    protected void setPromoOverlayCode(String promoOverlayCode) {
        this.promoOverlayCode = promoOverlayCode;
    }
    protected void setDeepLinkPromoCode(String deepLinkPromoCode) {
        this.deepLinkPromoCode = deepLinkPromoCode;
    }
    protected void setNotificationPromoCode(String UNPromoCode) {
        this.notificationPromoCode = UNPromoCode;
    }
    /**
     * True only for a non-null, non-empty overlay code; the deep-link and notification codes play
     * no part.
     */
    protected boolean isUsingPromoOverlay() {
        return this.promoOverlayCode != null && !this.promoOverlayCode.isEmpty();
    }
    /**
     * Stores the log JSON form of the address and mirrors it to "cart_orignal_address". Passing
     * null clears both the field and the saved key.
     */
    protected void setOrignalAddress(ShippingAddress orignalAddress) {
        this.originalAddress = orignalAddress == null ? null : orignalAddress.jsonExportForLog();
        if (this.originalAddress != null) {
            PreferenceStore.instance().putString("cart_orignal_address", this.originalAddress.toString());
        }else {
            PreferenceStore.instance().remove("cart_orignal_address");
        }
    }
    protected void setCorrectedAddress(ShippingAddress correctedAddress) {
        this.correctedAddress = correctedAddress == null ? null : correctedAddress.jsonExportForLog();
        if (this.correctedAddress != null) {
            PreferenceStore.instance().putString("cart_corrected_address", this.correctedAddress.toString());
        }else {
            PreferenceStore.instance().remove("cart_corrected_address");
        }
    }
    /**
     * Same write-through rule as the address setters: null removes the saved key, anything else
     * stores its JSON text.
     */
    protected void setErrorFields(JSONArray errorFields) {
        this.errorFields = errorFields;
        if (this.errorFields != null) {
            PreferenceStore.instance().putString("cart_error_fields", this.errorFields.toString());
        }else {
            PreferenceStore.instance().remove("cart_error_fields");
        }
    }

    protected void setCorrectedAccepted(boolean corrected) {
        this.correctedAccepted = corrected;
        PreferenceStore.instance().putBoolean("cart_is_corrected_accepted", this.correctedAccepted);
    }
    protected void setFootNotes(String footNotes) {
        this.footNotes = footNotes;
        PreferenceStore.instance().putString("cart_footnotes", this.footNotes);
    }
    protected void setDpvFootNotes(String footNotes) {
        this.dpvFootNotes = footNotes;
        PreferenceStore.instance().putString("cart_dpvfootnotes", this.dpvFootNotes);
    }
    protected void setDevMatchMode(String mode) {
        this.devMatchMode = mode;
        PreferenceStore.instance().putString("cart_dev_match_mode", this.devMatchMode);
    }

    public void setAddressCorrectAPIRetryTime(int time) {
        this.addressApiRetryTime = time;
        PreferenceStore.instance().putInt("cart_address_api_retry", this.addressApiRetryTime);
    }
    protected void setCrrectionsMode(int mode) {
        this.correctionsMode = mode;
        PreferenceStore.instance().putInt("cart_corrections_mode", this.correctionsMode);
    }
    /**
     * Creates the array on first use, appends the entry and saves the whole array each time, so
     * the saved copy always holds every entry logged so far.
     */
    protected void addAdditionaAddressLog(String log) {
        if (additionalLogs == null) {
            additionalLogs = new JSONArray();
        }
        try {
            additionalLogs.put(log);
            if (this.additionalLogs != null) {
                PreferenceStore.instance().putString("additional_logs", this.additionalLogs.toString());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each JSON or string field is replaced only when its key exists and reading succeeds;
     * otherwise the in-memory value is kept. correctedAccepted and addressApiRetryTime are always
     * overwritten, falling back to false and 0 when nothing is saved.
     */
    protected void restoreAddressLogs() {
        if (PreferenceStore.instance().contains("cart_orignal_address")) {
            try {
                this.originalAddress = new JSONObject(PreferenceStore.instance().getString("cart_orignal_address", null));
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (PreferenceStore.instance().contains("cart_corrected_address")) {
            try {
                this.correctedAddress = new JSONObject(PreferenceStore.instance().getString("cart_corrected_address", null));
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (PreferenceStore.instance().contains("cart_error_fields")) {
            try {
                this.errorFields = new JSONArray(PreferenceStore.instance().getString("cart_error_fields", null));
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.correctedAccepted =  PreferenceStore.instance().getBoolean("cart_is_corrected_accepted", false);
        if (PreferenceStore.instance().contains("cart_footnotes")) {
            try {
                this.footNotes = PreferenceStore.instance().getString("cart_footnotes", null);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (PreferenceStore.instance().contains("cart_dpvfootnotes")) {
            try {
                this.dpvFootNotes = PreferenceStore.instance().getString("cart_dpvfootnotes", null);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (PreferenceStore.instance().contains("cart_dev_match_mode")) {
            try {
                this.devMatchMode = PreferenceStore.instance().getString("cart_dev_match_mode", null);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (PreferenceStore.instance().contains("cart_corrections_mode")) {
            try {
                this.correctionsMode = PreferenceStore.instance().getInt("cart_corrections_mode", -1);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (PreferenceStore.instance().contains("additional_logs")) {
            try {
                this.additionalLogs = new JSONArray(PreferenceStore.instance().getString("additional_logs", null));
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.addressApiRetryTime = PreferenceStore.instance().getInt("cart_address_api_retry", 0);
    }
    /**
     * Resets the in-memory fields and removes every key the correction setters write.
     * correctionsMode goes to -1, the same default restoreAddressLogs uses.
     */
    protected void removeAddressLogs() {
        this.originalAddress = null;
        this.correctedAddress = null;
        this.errorFields = null;
        this.correctedAccepted = false;
        this.footNotes = null;
        this.dpvFootNotes = null;
        this.devMatchMode = null;
        this.correctionsMode = -1;
        this.additionalLogs = null;
        PreferenceStore.instance().remove("cart_orignal_address");
        PreferenceStore.instance().remove("cart_corrected_address");
        PreferenceStore.instance().remove("cart_error_fields");
        PreferenceStore.instance().remove("cart_is_corrected_accepted");
        PreferenceStore.instance().remove("cart_address_api_retry");
        PreferenceStore.instance().remove("cart_footnotes");
        PreferenceStore.instance().remove("cart_dpvfootnotes");
        PreferenceStore.instance().remove("cart_dev_match_mode");
        PreferenceStore.instance().remove("cart_corrections_mode");
        PreferenceStore.instance().remove("additional_logs");
    }

    /**
     * One process-wide instance comes from getInstance. Instances rebuilt from a Parcel are
     * separate objects and do not replace the shared one.
     */
    public static class PromoCode implements Parcelable {

        private static PromoCode sharedInstance = null;

        private String  code;
        private double  discountValue = 0;
        private double  discountThreshold = 0;
        private boolean applied = false;

        private PromoCode() {
            this.code = "";
        }

        /**
         * Lazily creates the shared instance on first call; later calls return that same object.
         */
        public static PromoCode getInstance() {
            if (sharedInstance == null) {
                sharedInstance = new PromoCode();
            }
            return sharedInstance;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public static final Creator<PromoCode> CREATOR = new Creator<com.alnoro.freeprints.BaseCart.PromoCode>() {
            @Override
            public com.alnoro.freeprints.BaseCart.PromoCode createFromParcel(Parcel source) {
                return new com.alnoro.freeprints.BaseCart.PromoCode(source);
            }

            @Override
            public com.alnoro.freeprints.BaseCart.PromoCode[] newArray(int size) {
                return new com.alnoro.freeprints.BaseCart.PromoCode[size];
            }
        };

        /**
         * Must read fields in the exact order writeToParcel writes them: code, discountValue,
         * discountThreshold, then applied as a one-element boolean array.
         */
        private PromoCode(Parcel in) {
            this.code = in.readString();
            this.discountValue = in.readDouble();
            this.discountThreshold = in.readDouble();
            boolean[] bs = new boolean[1];
            in.readBooleanArray(bs);
            this.applied = bs[0];
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The applied flag is wrapped in a one-element array because the constructor reads it back
         * with readBooleanArray.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.code);
            dest.writeDouble(this.discountValue);
            dest.writeDouble(this.discountThreshold);
            boolean[] bs = new boolean[1];
            bs[0] = this.applied;
            dest.writeBooleanArray(bs);
        }

    }
}
