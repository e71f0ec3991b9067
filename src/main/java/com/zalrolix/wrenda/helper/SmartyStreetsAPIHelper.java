/*
 * Sends an address's five fields to the address service through PhotoBookAPI, takes the first
 * candidate returned, compares it with the entered address field by field, and picks a
 * VerifyAddressActivity mode. Two tables that the server can adjust drive that choice: the fields
 * that each correction action applies to, and the type of each DPV match code. The mode is
 * recorded in CartManager and reported through APICallBack. The singleton keeps the entered
 * address, the suggestion, the codes and the last raw reply between calls, so the getters,
 * loopValidateAddress and showDebugDialog all read the most recent request. getMultipleAddresses
 * starts a check; loopValidateAddress re-checks the user's choice until the flow may go on.
 */
package com.zalrolix.wrenda.helper;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.addressbook.VerifyAddressActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a US shipping address with the address service (SmartyStreets, through the app's server)
 * and decides what the user is shown next:
 * - the service finds no address: UPDATE_ADDRESS_MISSING (the user edits the address);
 * - a field that the server's "address_validation_action" lists under CORRECT_ERROR_MESSAGE was
 *   corrected, or the delivery point check asks for the apartment/suite (DPV code D or S):
 *   UPDATE_ADDRESS;
 * - a field listed under CORRECT_AND_NOTICE was corrected: VERIFY_ADDRESS (the user picks the
 *   entered or the suggested address);
 * - otherwise: CORRECT_ADDRESS (the suggested address is taken as it is).
 * The entered and the corrected address, the codes and the corrected fields go with the cart.
 */
public class SmartyStreetsAPIHelper {
    private static final String TAG = "SmartyStreetsAPIHelper";
    private static final String AB_EXPERIMENT = "address_validation";
    /**
     * The number of candidates asked for when multiple is true; otherwise one is asked for, and
     * only the first is used either way.
     */
    private static final int MAX_CANDIDATES = 5;
    /**
     * Rounds 1 to 3 of loopValidateAddress may call the service; from round 4 on, the flow goes on
     * without asking.
     */
    private static final int MAX_VALIDATION_ROUNDS = 3;

    public enum AddressOptionEnum {
        OPTION_INDEX_ADDRESS1("address1"),
        OPTION_INDEX_ADDRESS2("address2"),
        OPTION_INDEX_CITY("city"),
        OPTION_INDEX_STATE("state"),
        OPTION_INDEX_ZIPCODE("zipcode");

        private final String value;

        AddressOptionEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * A case-insensitive match on the field name; unknown text gives null, which
         * updateAddressValidationMap skips.
         */
        public static AddressOptionEnum fromString(String text) {
            for (AddressOptionEnum option : values()) {
                if (option.value.equalsIgnoreCase(text)) {
                    return option;
                }
            }
            return null;
        }
    }

    /**
     * What a correction of a field leads to.
     */
    public enum AddressCorrectionActionEnum {
        CORRECT_AND_NOTICE("correct_and_notice"),
        CORRECT_ERROR_MESSAGE("correct_error_message");

        private final String value;

        AddressCorrectionActionEnum(String value) {
            this.value = value;
        }

        /**
         * Unknown action names give null and are skipped by updateAddressValidationMap.
         */
        public static AddressCorrectionActionEnum fromString(String text) {
            for (AddressCorrectionActionEnum action : values()) {
                if (action.value.equalsIgnoreCase(text)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * How a delivery point (DPV) match code is treated: the address is deliverable as it is, the
     * apartment/suite part is missing or wrong (footnote), or it is not deliverable.
     */
    public enum ValidationTypeEnum {
        TYPE_PASS("pass"),
        TYPE_FOOT_NOTE("foot_note"),
        TYPE_ERROR("error");

        private final String value;

        ValidationTypeEnum(String value) {
            this.value = value;
        }

        /**
         * An unknown type name gives null, so updateAddressValidationDpvMap leaves that code
         * unchanged.
         */
        public static ValidationTypeEnum fromString(String text) {
            for (ValidationTypeEnum type : values()) {
                if (type.value.equalsIgnoreCase(text)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Told when the chosen address needs no more checking and the flow may go on.
     */
    public interface IAfterValidationOperation {
        void handleContinueOperation();
    }

    public interface APICallBack {
        void onSuccess(VerifyAddressActivity.VerifyMode verifyMode, VerifyAddressActivity.Address2Mode address2Mode);

        void onFailed(JSONObject json);
    }

    private static SmartyStreetsAPIHelper instance;

    /**
     * The constructor sets the defaults, and updateAddressValidationMap replaces them per action.
     * A corrected field listed under neither action still goes into the error fields but marks
     * neither a notice nor an error.
     */
    private final HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> optionMap =
            new HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>>();
    /**
     * Keys are upper-case DPV match codes; getValidationType maps any code that is not present to
     * TYPE_ERROR.
     */
    private final HashMap<String, ValidationTypeEnum> dpvTypeMap = new HashMap<String, ValidationTypeEnum>();

    private ShippingAddress orgAddress;
    private ShippingAddress validationAddress;
    /**
     * Reset to empty when the service finds no candidate; also empty when a candidate has no
     * analysis.
     */
    private String dpvMatchCode = "";
    private String dpvFootnotes = "";
    private String footnotes = "";
    /**
     * The raw reply of the latest request, success or failure alike; only showDebugDialog reads
     * it.
     */
    private JSONObject lastResponse;
    /**
     * Counts loopValidateAddress calls; getMultipleAddresses and continueWith both set it back to
     * 0.
     */
    private int validationRounds = 0;

    public static synchronized SmartyStreetsAPIHelper getsInstance() {
        if (instance == null) {
            instance = new SmartyStreetsAPIHelper();
        }
        return instance;
    }

    /**
     * By default a corrected street line, secondary line or city is a notice, and a corrected
     * state or ZIP code is an error. Y passes, S and D ask for the apartment or suite, and N
     * fails.
     */
    private SmartyStreetsAPIHelper() {
        ArrayList<AddressOptionEnum> notice = new ArrayList<AddressOptionEnum>();
        notice.add(AddressOptionEnum.OPTION_INDEX_ADDRESS1);
        notice.add(AddressOptionEnum.OPTION_INDEX_ADDRESS2);
        notice.add(AddressOptionEnum.OPTION_INDEX_CITY);
        ArrayList<AddressOptionEnum> error = new ArrayList<AddressOptionEnum>();
        error.add(AddressOptionEnum.OPTION_INDEX_STATE);
        error.add(AddressOptionEnum.OPTION_INDEX_ZIPCODE);
        optionMap.put(AddressCorrectionActionEnum.CORRECT_AND_NOTICE, notice);
        optionMap.put(AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE, error);

        dpvTypeMap.put("Y", ValidationTypeEnum.TYPE_PASS);
        dpvTypeMap.put("S", ValidationTypeEnum.TYPE_FOOT_NOTE);
        dpvTypeMap.put("D", ValidationTypeEnum.TYPE_FOOT_NOTE);
        dpvTypeMap.put("N", ValidationTypeEnum.TYPE_ERROR);
    }

    /**
     * Returns the map itself, so whatever a caller changes in it affects later decisions.
     */
    public HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> getOptionMap() {
        return optionMap;
    }

    /**
     * The server's "address_validation_action": per action, the fields it applies to, e.g.
     * {"correct_and_notice": ["address1", "city"], "correct_error_message": ["state", "zipcode"]}.
     * An action that is present replaces the fields of that action.
     */
    public void updateAddressValidationMap(JSONObject actions) {
        if (actions == null) {
            return;
        }
        Iterator<String> keys = actions.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            AddressCorrectionActionEnum action = AddressCorrectionActionEnum.fromString(key);
            JSONArray fields = actions.optJSONArray(key);
            // Skips unknown action names and values that are not arrays, leaving that action's
            // current fields in place.
            if (action == null || fields == null) {
                continue;
            }
            ArrayList<AddressOptionEnum> options = new ArrayList<AddressOptionEnum>();
            for (int i = 0; i < fields.length(); i++) {
                // Unknown field names are dropped, so a list such as ["street"], or an empty
                // array, leaves the action with no fields, and no correction then triggers it.
                AddressOptionEnum option = AddressOptionEnum.fromString(fields.optString(i));
                if (option != null) {
                    options.add(option);
                }
            }
            optionMap.put(action, options);
        }
    }

    /**
     * The server's "address_validation_dpv": per DPV match code, its type, e.g. {"D": "foot_note"}.
     */
    public void updateAddressValidationDpvMap(JSONObject dpvTypes) {
        if (dpvTypes == null) {
            return;
        }
        Iterator<String> keys = dpvTypes.keys();
        while (keys.hasNext()) {
            String code = keys.next();
            // A missing value gives "" from optString, and fromString turns that into null, so the
            // entry is skipped. Entries only add or overwrite codes; none are removed.
            ValidationTypeEnum type = ValidationTypeEnum.fromString(dpvTypes.optString(code));
            if (type != null) {
                // Stored in upper case to match the lookup in getValidationType.
                dpvTypeMap.put(code.toUpperCase(), type);
            }
        }
    }

    public ValidationTypeEnum getValidationType(String dpvMatchCode) {
        // An empty or unknown code counts as an error; for example, a candidate without analysis
        // gives "". Lookup ignores case, so "d" is treated as D, a footnote.
        if (TextUtils.isEmpty(dpvMatchCode)) {
            return ValidationTypeEnum.TYPE_ERROR;
        }
        ValidationTypeEnum type = dpvTypeMap.get(dpvMatchCode.toUpperCase());
        return type == null ? ValidationTypeEnum.TYPE_ERROR : type;
    }

    public ShippingAddress getOrgAddress() {
        return orgAddress;
    }

    public ShippingAddress getValidationAddress() {
        return validationAddress;
    }

    public String getDpvMatchCode() {
        return dpvMatchCode;
    }

    public String getDpvFootnotes() {
        return dpvFootnotes;
    }

    /**
     * The variation of the address validation screens this user sees ("A" or "B").
     */
    public String getAddressValidationStr() {
        return AorBTestHelper.sharedInstance().getABTestVariations(AB_EXPERIMENT);
    }

    public void trackAddressVerificationAB(String ab, String updateOrVerify, String cartId) {
        // The result is not used: success is ignored and a failure is only logged.
        FreePrintsApi.getsInstance().trackAddressVerificationAB(ab, updateOrVerify, cartId, new FreePrintsApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
            }

            @Override
            public void onFailed(JSONObject json) {
                AppLogger.error(TAG, "trackAddressVerificationAB failed: " + json);
            }
        });
    }

    /**
     * Asks the address service about the address; with multiple, up to MAX_CANDIDATES candidates
     * are asked for and the first (best) one is used.
     */
    public void getMultipleAddresses(final ShippingAddress address, boolean multiple, final APICallBack callBack) {
        // A new check starts a new count of validation rounds.
        validationRounds = 0;
        requestAddresses(address, multiple, callBack);
    }

    private void requestAddresses(final ShippingAddress address, boolean multiple, final APICallBack callBack) {
        // Null fields are sent as empty strings, so the request always carries all six keys.
        final HashMap<String, String> fieldMap = new HashMap<String, String>();
        fieldMap.put("street", address.address1 == null ? "" : address.address1);
        fieldMap.put("secondary", address.address2 == null ? "" : address.address2);
        fieldMap.put("city", address.city == null ? "" : address.city);
        fieldMap.put("state", address.state == null ? "" : address.state);
        fieldMap.put("zipcode", address.zipCode == null ? "" : address.zipCode);
        // For example, multiple=true sends "5" and false sends "1".
        fieldMap.put("candidates", String.valueOf(multiple ? MAX_CANDIDATES : 1));

        PhotoBookAPI.getsInstance().smartyStreetsValidate(fieldMap, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                lastResponse = json;
                writeLog(fieldMap, json);
                JSONArray candidates = json.optJSONArray("candidates");
                // A missing or empty candidates array yields null, which processCandidate treats
                // as an address the service did not find.
                processCandidate(address, candidates == null ? null : candidates.optJSONObject(0), callBack);
            }

            @Override
            public void onFailed(JSONObject json) {
                // On failure, the stored addresses and codes from the previous reply are left as
                // they were; only lastResponse changes.
                lastResponse = json;
                writeLog(fieldMap, json);
                // Besides the callback, the failure is also written to the cart's address log.
                CartManager.getInstance().addAdditionaAddressLog("validation failed: " + json);
                if (callBack != null) {
                    callBack.onFailed(json);
                }
            }
        });
    }

    private void processCandidate(ShippingAddress address, JSONObject candidate, APICallBack callBack) {
        // Each processed reply records the entered address as the original, even when no candidate
        // came back.
        orgAddress = address.clone();
        CartManager.getInstance().setOrignalAddress(orgAddress);

        VerifyAddressActivity.VerifyMode verifyMode;
        // Stays NORMAL_ADDRESS2 unless the DPV type is a footnote.
        VerifyAddressActivity.Address2Mode address2Mode = VerifyAddressActivity.Address2Mode.NORMAL_ADDRESS2;
        // Gets the names of the corrected fields in the order address1, address2, city, state,
        // zipcode; stays empty when there is no candidate.
        JSONArray errorFields = new JSONArray();

        if (candidate == null) {
            // With no suggestion, the entered address is recorded as the corrected one and all
            // codes are cleared, so the cart gets nothing from an earlier reply.
            validationAddress = address.clone();
            dpvMatchCode = "";
            dpvFootnotes = "";
            footnotes = "";
            verifyMode = VerifyAddressActivity.VerifyMode.UPDATE_ADDRESS_MISSING;
        } else {
            validationAddress = toShippingAddress(address, candidate);
            JSONObject analysis = candidate.optJSONObject("analysis");
            // optString gives "" when a key is missing.
            dpvMatchCode = analysis == null ? "" : analysis.optString("dpv_match_code");
            dpvFootnotes = analysis == null ? "" : analysis.optString("dpv_footnotes");
            footnotes = analysis == null ? "" : analysis.optString("footnotes");

            ArrayList<AddressOptionEnum> corrected = correctedOptions(address, validationAddress);
            boolean hasError = false;
            boolean hasNotice = false;
            for (AddressOptionEnum option : corrected) {
                errorFields.put(option.getValue());
                // An error outranks a notice for a field listed under both actions.
                if (contains(AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE, option)) {
                    hasError = true;
                } else if (contains(AddressCorrectionActionEnum.CORRECT_AND_NOTICE, option)) {
                    hasNotice = true;
                }
            }

            ValidationTypeEnum type = getValidationType(dpvMatchCode);
            // The footnote case is decided first, so D or S always gives UPDATE_ADDRESS, even when
            // no field changed; for example, D with only the city corrected gives NEED_ADDRESS2,
            // while D with nothing corrected gives NEED_ADDRESS2_NO_OTHER_ERROR.
            if (type == ValidationTypeEnum.TYPE_FOOT_NOTE) {
                address2Mode = (hasError || hasNotice) ? VerifyAddressActivity.Address2Mode.NEED_ADDRESS2
                        : VerifyAddressActivity.Address2Mode.NEED_ADDRESS2_NO_OTHER_ERROR;
                verifyMode = VerifyAddressActivity.VerifyMode.UPDATE_ADDRESS;
            } else if (hasError || type == ValidationTypeEnum.TYPE_ERROR) {
                verifyMode = VerifyAddressActivity.VerifyMode.UPDATE_ADDRESS;
            } else if (hasNotice) {
                verifyMode = VerifyAddressActivity.VerifyMode.VERIFY_ADDRESS;
            } else {
                verifyMode = VerifyAddressActivity.VerifyMode.CORRECT_ADDRESS;
            }
        }

        CartManager.getInstance().setCorrectedAddress(validationAddress);
        CartManager.getInstance().setErrorFields(errorFields);
        CartManager.getInstance().setDevMatchMode(dpvMatchCode);
        CartManager.getInstance().setDpvFootNotes(dpvFootnotes);
        CartManager.getInstance().setFootNotes(footnotes);
        // The cart records the mode as its ordinal, so reordering VerifyMode's constants changes
        // what is stored.
        CartManager.getInstance().setCrrectionsMode(verifyMode.ordinal());

        if (callBack != null) {
            callBack.onSuccess(verifyMode, address2Mode);
        }
    }

    /**
     * False when an action has no list, for example after a caller of getOptionMap removed it.
     */
    private boolean contains(AddressCorrectionActionEnum action, AddressOptionEnum option) {
        ArrayList<AddressOptionEnum> options = optionMap.get(action);
        return options != null && options.contains(option);
    }

    /**
     * The entered address with the candidate's street lines, city, state and ZIP code.
     */
    private ShippingAddress toShippingAddress(ShippingAddress address, JSONObject candidate) {
        ShippingAddress result = address.clone();
        JSONObject components = candidate.optJSONObject("components");
        // The fallback keeps the entered value when the candidate lacks the key.
        result.address1 = candidate.optString("delivery_line_1", address.address1);
        // A candidate without a second delivery line keeps the entered address2, with null turned
        // into "".
        result.address2 = candidate.optString("delivery_line_2", address.address2 == null ? "" : address.address2);
        // Without components, the city, state and ZIP code stay as address.clone() returned them.
        if (components != null) {
            result.city = components.optString("city_name", address.city);
            result.state = components.optString("state_abbreviation", address.state);
            String zipCode = components.optString("zipcode", address.zipCode);
            String plus4 = components.optString("plus4_code");
            // For example, zipcode 12345 with plus4_code 6789 gives 12345-6789; an empty plus4
            // leaves 12345.
            result.zipCode = TextUtils.isEmpty(plus4) ? zipCode : zipCode + "-" + plus4;
        }
        return result;
    }

    private ArrayList<AddressOptionEnum> correctedOptions(ShippingAddress entered, ShippingAddress validated) {
        ArrayList<AddressOptionEnum> corrected = new ArrayList<AddressOptionEnum>();
        if (!sameText(entered.address1, validated.address1)) {
            corrected.add(AddressOptionEnum.OPTION_INDEX_ADDRESS1);
        }
        if (!sameText(entered.address2, validated.address2)) {
            corrected.add(AddressOptionEnum.OPTION_INDEX_ADDRESS2);
        }
        if (!sameText(entered.city, validated.city)) {
            corrected.add(AddressOptionEnum.OPTION_INDEX_CITY);
        }
        if (!sameText(entered.state, validated.state)) {
            corrected.add(AddressOptionEnum.OPTION_INDEX_STATE);
        }
        String enteredZip = entered.zipCode == null ? "" : entered.zipCode.trim();
        // For example, 12345 against 12345-6789 is unchanged; 12346 against 12345-6789 is
        // corrected, and an entered 1234 is always corrected because it has fewer than five
        // characters.
        String validatedZip = validated.zipCode == null ? "" : validated.zipCode.trim();
        // A ZIP code that only gains its "+4" part counts as unchanged.
        if (!validatedZip.toLowerCase().startsWith(enteredZip.toLowerCase()) || enteredZip.length() < 5) {
            corrected.add(AddressOptionEnum.OPTION_INDEX_ZIPCODE);
        }
        return corrected;
    }

    /**
     * Treats null and blank as equal, and ignores case and surrounding spaces: " main st" matches
     * "MAIN ST".
     */
    private static boolean sameText(String a, String b) {
        String left = a == null ? "" : a.trim();
        String right = b == null ? "" : b.trim();
        return left.equalsIgnoreCase(right);
    }

    /**
     * Checks the address the user settled on in the verify or update screen. The flow goes on when
     * the address needs no more correction, when it is the address the user already confirmed in
     * the last round (the entered one or the suggestion), when the service cannot be reached, or
     * after MAX_VALIDATION_ROUNDS rounds; otherwise the verify screen opens again for the new
     * result, in place of the current one.
     */
    public void loopValidateAddress(final Activity activity, final IAfterValidationOperation operation, final ShippingAddress address) {
        // A null address does nothing: the operation is not called and the round count stays as it
        // was.
        if (address == null) {
            return;
        }
        // Counted before any check, so a round that goes straight on also increments the count,
        // before continueWith resets it.
        validationRounds++;
        CartManager.getInstance().setAddressCorrectAPIRetryTime(validationRounds);
        // Compares with the original and the suggestion of the latest reply. Each request replaces
        // both, so choosing either of the last round's pair counts as confirmed.
        boolean confirmed = (orgAddress != null && sameAddress(address, orgAddress))
                || (validationAddress != null && sameAddress(address, validationAddress));
        // When the service is switched off in DeveloperPreferences, every call goes on at once.
        if (!DeveloperPreferences.enableSmartystreets() || confirmed || validationRounds > MAX_VALIDATION_ROUNDS) {
            continueWith(operation);
            return;
        }
        // Calls requestAddresses rather than getMultipleAddresses so the round count carries over;
        // this reply sets the pair that the next round compares with.
        requestAddresses(address, true, new APICallBack() {
            @Override
            public void onSuccess(VerifyAddressActivity.VerifyMode verifyMode, VerifyAddressActivity.Address2Mode address2Mode) {
                // Only CORRECT_ADDRESS goes on; VERIFY_ADDRESS, UPDATE_ADDRESS and
                // UPDATE_ADDRESS_MISSING show the screen again. Without a live activity, the flow
                // goes on instead.
                if (verifyMode == VerifyAddressActivity.VerifyMode.CORRECT_ADDRESS || activity == null || activity.isFinishing()) {
                    continueWith(operation);
                    return;
                }
                Intent intent = new Intent(activity, VerifyAddressActivity.class);
                Intent current = activity.getIntent();
                // Carries the current screen's jumpParam bundle on to the new screen.
                if (current != null && current.getBundleExtra("jumpParam") != null) {
                    intent.putExtra("jumpParam", current.getBundleExtra("jumpParam"));
                }
                intent.putExtra("VerifyAddressMode", verifyMode);
                intent.putExtra("Address2Mode", address2Mode);
                // FLAG_ACTIVITY_FORWARD_RESULT hands the current activity's pending result on to
                // the new screen, so finishing this one does not cut off the caller waiting for a
                // result.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void onFailed(JSONObject json) {
                // A failed request lets the flow go on with the address the user chose.
                continueWith(operation);
            }
        });
    }

    private void continueWith(IAfterValidationOperation operation) {
        // The next loop then starts counting from round 1.
        validationRounds = 0;
        if (operation != null) {
            operation.handleContinueOperation();
        }
    }

    /**
     * Compares all five fields with sameText; unlike correctedOptions, a ZIP code that differs
     * only by its +4 part counts as different here.
     */
    private static boolean sameAddress(ShippingAddress a, ShippingAddress b) {
        return sameText(a.address1, b.address1) && sameText(a.address2, b.address2) && sameText(a.city, b.city)
                && sameText(a.state, b.state) && sameText(a.zipCode, b.zipCode);
    }

    /**
     * Sends the request and the answer to the server's address log, when the server asks for it.
     */
    private void writeLog(HashMap<String, String> request, JSONObject response) {
        // When DeveloperPreferences does not ask for the log, nothing is sent.
        if (!DeveloperPreferences.shouldWriteSmartystreetsLog()) {
            return;
        }
        HashMap<String, String> fieldMap = new HashMap<String, String>();
        // The request map becomes one JSON object string holding the six fields sent to the
        // service.
        fieldMap.put("request", new JSONObject(request).toString());
        fieldMap.put("response", response == null ? "" : response.toString());
        // The result is not used; a failure is only logged.
        PhotoBookAPI.getsInstance().writeSmartystreetsLog(fieldMap, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject json) {
            }

            @Override
            public void onFailed(JSONObject json) {
                AppLogger.error(TAG, "writeSmartystreetsLog failed: " + json);
            }
        });
    }

    /**
     * In debug builds, shows what the address service answered last.
     */
    public void showDebugDialog(Activity activity) {
        // Nothing is shown outside debug builds or when the activity is gone or finishing.
        if (!PurpleRainApp.isDebug() || activity == null || activity.isFinishing()) {
            return;
        }
        String message;
        try {
            // toString(2) indents the reply by two spaces; it can throw JSONException, and the
            // catch then falls back to the one-line form.
            message = "dpv_match_code: " + dpvMatchCode + "\ndpv_footnotes: " + dpvFootnotes
                    + "\nfootnotes: " + footnotes + "\n\n" + (lastResponse == null ? "" : lastResponse.toString(2));
        } catch (JSONException e) {
            message = String.valueOf(lastResponse);
        }
        new AlertDialog.Builder(activity).setTitle(TAG).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
