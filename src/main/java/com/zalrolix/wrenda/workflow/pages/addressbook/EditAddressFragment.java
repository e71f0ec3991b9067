package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AddressFields;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.PhoneNumberWatcher;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.CustomScrollView;
import com.zalrolix.wrenda.tools.PermissionManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.ServerDevelopModeActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.BaseSpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.CitySpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.Country;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.CountryAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.KnownFrom;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.LinearBoxView;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddressSpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateEntry;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateSpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EditAddressFragment extends BaseFragment {

    private static final String LOG_TAG = "EditAddressFragment";

    /**
     * Shared formatter and validator for postcodes and phone numbers. Postcode rules are looked up
     * under the validation country code plus "ZIP", for example "ieZIP" or "gbZIP". Phone rules
     * are looked up under the bare code. It provides maxLength for the length filters, checkLength
     * and checkValid for validateAddress, and format for the postcode watcher.
     */
    protected AddressFormatter addressValidator = new AddressFormatter();
    /**
     * Permission set that is checked before the contact picker opens and requested with request
     * code 1 when missing. onRequestPermissionsResult opens the picker on any grant without
     * looking at the request code.
     */
    private String[] contactPermissions = {Manifest.permission.READ_CONTACTS};
    /**
     * Parsed in initViews from the shippingaddress_how_find_us string. onResume walks this list
     * and uses the index of the matching code as the spinner position, so its order must match the
     * order of the items in knownFromAdapter.
     */
    protected List<KnownFrom> knownFroms;
    /**
     * These tip views are assigned only in setupPasswordTip, which returns early outside the IN
     * region. In other regions they stay null, and that is why setPasswordTipVisible checks for
     * null.
     */
    private LinearLayout passwordTipContainer;
    private RelativeLayout phoneLayout;
    private TextView passwordTipText;

    private EditText address1Field;
    /**
     * Present only in layouts that define the numero civico view, so the code null-checks it
     * before use. Its text is read and stored only when usesViaAddressLayout() is true.
     */
    private EditText numeroCivicoField;
    private EditText address2Field;
    private EditText address3Field;
    private EditText address4Field;
    private EditText cityField;
    private EditText countyField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText phoneField;
    /**
     * Free-text state input, used only outside US, IT and IN. In those three regions stateSpinner
     * holds the state code instead, and getFieldView places the matching one of the two views in
     * the STATE slot.
     */
    private EditText stateTextField;
    /**
     * An EditText used as a plain notice line. It is shown only for FR or BE with French language,
     * and hidden otherwise.
     */
    private EditText noticeView;
    private Spinner countrySpinner;
    private Spinner knownFromSpinner;
    private Spinner stateSpinner;
    /**
     * Shown in place of cityField whenever the selected state has a non-empty city list. onPause
     * and validateAddress decide which of the two to read by checking whether cityField is
     * visible.
     */
    private Spinner citySpinner;
    /**
     * Assigned after the phone watcher is registered, and only read inside that watcher's
     * afterTextChanged, where it is toggled visible while the formatted number is empty.
     */
    private ImageButton phoneHelpButton;
    protected ShippingAddressSpinnerAdapter knownFromAdapter;
    /**
     * initViews reloads and re-bounds this drawable many times. The touch listeners and watchers
     * read the field when an event arrives, not when they are created, so all of them use the
     * instance left by the last reload in initViews.
     */
    private Drawable clearIcon;
    /**
     * Postcode and phone rule code used by getValidationCountryCode, but only in the IE region. It
     * is "gb" when languageCode is "uk" (ignoring case) and "ie" for any other language code.
     * setLanguageCode, the country spinner listener and onResume keep the two fields in step.
     */
    private String zipValidationCode = "ie";
    private String languageCode = "ie";

    /**
     * Captured in onCreate and set to null by release(). After release, submitAddress builds the
     * address but skips gotoNext because this is null.
     */
    private Activity activity;
    /**
     * Starts as the deep-link referral in initViews. There it decides whether the how-did-you-hear
     * spinner is shown. onResume may replace it with the hint string for the cart address's
     * referredFromId.
     */
    private String referralCode = "";
    /**
     * Set just before the code makes a programmatic selection of referral code 8. The spinner
     * listener clears it on the next code-8 selection and returns early, so that one selection
     * does not open ReferralOtherDialog.
     */
    private boolean skipReferralDialog = false;
    private String selectedStateCode = "";
    private boolean selectionPending = false;
    /**
     * Resolved from the application's resources when the fragment is constructed. It colours the
     * IN-region too-long tip text.
     */
    private int errorTextColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrRed);
    /**
     * Last address field that went over its length limit. scrollToPasswordTip records it, a scroll
     * end re-positions the tip against it, and any under-limit edit in a LengthLimitingWatcher
     * clears it.
     */
    private View exceededView = null;

    private Button continueButton;
    private EditText zipField;

    /**
     * Besides scrolling the form, its ScrollStateListener (set only in the IN region) hides the
     * tip while scrolling and shows it again when scrolling ends.
     */
    private CustomScrollView addressScrollView;

    /**
     * Auto-complete input that receives the same line-1 text as address1Field when addresses are
     * restored. Its dropdown is dismissed whenever the screen is not in portrait.
     */
    private AutoCompleteTextView address1AutoField;
    private AdapterView.OnItemClickListener itemClickListener;
    private ArrayAdapter dropdownAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so that adapters, dialogs and the submitAddress cast can use the host without
        // calling getActivity() each time.
        activity = this.getActivity();
    }

    /**
     * On any exception during inflation or initViews, the exception is logged and null is
     * returned, so the fragment then has no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View v = inflater.inflate(R.layout.shipping_address_newaddress_fragment, container, false);
            // Runs before initViews because the state adapter and every state-code lookup in
            // initViews read StateEntry.statesUSA().
            StateEntry.renewStateList();

            initViews(v);
            return v;
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Dismiss the dropdown unless the screen is in portrait
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            // address1AutoField is assigned in initViews, so this relies on the view having been
            // created before a configuration change arrives.
            address1AutoField.dismissDropDown();
        }
    }

    /**
     * Fills the form from separately supplied parts and writes each non-empty value to the same
     * PreferenceStore keys that onPause uses, so a later restore sees the same data. Null or empty
     * arguments leave the matching field and key unchanged. Any failure is logged as an error and
     * the method returns.
     */
    public void UpdateAddressInfo(String sFirstName, String sLastName, ArrayList<String> ary_address,
                                   String sCity, String sCounty, String sState, String sZipCode, String sPhone) {

        String sState2 = "";
        try {
            // person name
            if (null != sFirstName && !sFirstName.isEmpty()) {
                firstNameField.setText(sFirstName);
                PreferenceStore.instance().putString("shippingaddress_first_name", sFirstName);
            }
            if (null != sLastName && !sLastName.isEmpty()) {
                lastNameField.setText(sLastName);
                PreferenceStore.instance().putString("shippingaddress_last_name", sLastName);
            }
            // address
            if (null != ary_address && ary_address.size() > 0) {
                String sAddress = ary_address.get(0);
                if (null != sAddress && !sAddress.isEmpty()) {
                    address1Field.setText(sAddress);
                    PreferenceStore.instance().putString("shippingaddress_address_line1", sAddress);
                }
                try {
                    sAddress = ary_address.get(1);
                    if (null != sAddress && !sAddress.isEmpty()) {
                        address2Field.setText(sAddress);
                        PreferenceStore.instance().putString(
                                "shippingaddress_address_line2", sAddress);
                    }
                    sAddress = ary_address.get(2);
                    if (null != sAddress && !sAddress.isEmpty()) {
                        address3Field.setText(sAddress);
                        PreferenceStore.instance().putString(
                                "shippingaddress_address_line3", sAddress);
                    }
                    sAddress = ary_address.get(3);
                    if (null != sAddress && !sAddress.isEmpty()) {
                        address4Field.setText(sAddress);
                        PreferenceStore.instance().putString(
                                "shippingaddress_address_line4", sAddress);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != sCity && !sCity.isEmpty()) {
                cityField.setText(sCity);
                PreferenceStore.instance().putString("shippingaddress_city", sCity);
            }
            if (null != sCounty && !sCounty.isEmpty()) {
                countyField.setText(sCounty);
                PreferenceStore.instance().putString("shippingaddress_county",
                        sCounty);
            }
            if (null != sState && !sState.isEmpty()) {
                sState2 = sState;
                PreferenceStore.instance().putString("shippingaddress_state",
                        sState);
            }
            // The state is stored in preferences first and then applied to the view. For US, IT
            // and IN it selects the statesUSA index whose code is exactly equal (case-sensitive).
            // If no code matches, the spinner keeps its current selection. The spinner positions
            // line up with statesUSA because initViews builds StateSpinnerAdapter from that list.
            if (null != sState2 && !sState2.isEmpty()) {
                if (RegionHelper.isUS() || RegionHelper.isIT() || RegionHelper.isIN()) {
                    for (int i = 0; i < StateEntry.statesUSA().size(); i++) {
                        if (0 == sState2.compareTo(StateEntry.statesUSA().get(i).code)) {
                            stateSpinner.setSelection(i);
                            break;
                        }
                    }
                } else {
                    stateTextField.setText(sState2);
                }
            }
            if (null != sZipCode && !sZipCode.isEmpty()) {
                zipField.setText(sZipCode);
                PreferenceStore.instance().putString("shippingaddress_zipcode",
                        sZipCode);
            }

            // In the IN region a supplied phone always fills the field. In other regions it fills
            // only in ACTION_NEW_USER mode.
            if (RegionHelper.isIN()) {
                if (null != sPhone && !sPhone.isEmpty()) {
                    phoneField.setText(sPhone);
                    PreferenceStore.instance().putString("shippingaddress_phone",
                            sPhone);
                }
            } else {
                // Only autofill this phone for new user signup
                if (null != sPhone && !sPhone.isEmpty() && EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_NEW_USER) {
                    phoneField.setText(sPhone);
                    PreferenceStore.instance().putString("shippingaddress_phone",
                            sPhone);
                }
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Saves the current form to PreferenceStore so that onResume's new-user branch can restore it
     * when the cart has no address. The keys are written one after another, so if a step throws
     * (for example a spinner with no selected item), the keys written before that step stay saved
     * and the rest keep their old values.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            String sFirstName = firstNameField.getEditableText().toString();
            String sLastName = lastNameField.getEditableText().toString();

            String sAddress1 = address1Field.getEditableText().toString();
            String sAddress2 = address2Field.getEditableText().toString();
            String sAddress3 = address3Field.getEditableText().toString();
            String sAddress4 = address4Field.getEditableText().toString();
            sAddress1.trim();

            String sNumeroCivico = "";
            // The numero civico is read only in the via layout. Otherwise its key keeps whatever
            // value it had before.
            if (usesViaAddressLayout()) {
                sNumeroCivico = numeroCivicoField.getEditableText().toString();
                sNumeroCivico.trim();
            }

            String sCity;
            // initViews hides cityField when the selected state has cities, so visibility tells
            // which view holds the city.
            if (cityField.getVisibility() == View.VISIBLE) {
                sCity = cityField.getEditableText().toString();
            } else {
                sCity = citySpinner.getSelectedItem().toString();
            }
            AppLogger.debug(LOG_TAG, "onPause--->sCity = " + sCity);

            String sCounty = countyField.getEditableText().toString();
            String sState = "";
            // For US, IT and IN the saved state is the code of the selected StateEntry, not its
            // display text.
            if (RegionHelper.isUS() || RegionHelper.isIT() || RegionHelper.isIN()) {
                StateEntry selectedEntry = (StateEntry) stateSpinner.getSelectedItem();
                sState = selectedEntry.code;
            } else {
                sState = stateTextField.getText().toString().trim();
            }
            String sZipCode = zipField.getEditableText().toString();
            String sPhone = phoneField.getEditableText().toString();

            PreferenceStore.instance().putString("shippingaddress_first_name",
                    sFirstName);
            PreferenceStore.instance().putString("shippingaddress_last_name",
                    sLastName);

            if (usesViaAddressLayout()) {
                PreferenceStore.instance().putString("shippingaddress_address_via",
                        sAddress1);
                PreferenceStore.instance().putString("shippingaddress_address_numerocivico",
                        sNumeroCivico);
                if (!TextUtils.isEmpty(sNumeroCivico)) {
                    PreferenceStore.instance().putString("shippingaddress_address_line1",
                            sAddress1 + " " + sNumeroCivico);
                } else {
                    PreferenceStore.instance().putString("shippingaddress_address_line1",
                            sAddress1);
                }
            } else {
                PreferenceStore.instance().putString("shippingaddress_address_line1",
                        sAddress1);
            }

            PreferenceStore.instance().putString("shippingaddress_address_line2",
                    sAddress2);
            PreferenceStore.instance().putString("shippingaddress_address_line3",
                    sAddress3);
            PreferenceStore.instance().putString("shippingaddress_address_line4",
                    sAddress4);
            PreferenceStore.instance().putString("shippingaddress_city", sCity);
            PreferenceStore.instance().putString("shippingaddress_county",
                    sCounty);
            PreferenceStore.instance().putString("shippingaddress_state", sState);

            // Saved as the int code of the selected KnownFrom. onResume matches it back against
            // item.code, where -1 means nothing stored.
            KnownFrom selectedKnownFrom = (KnownFrom) knownFromSpinner.getSelectedItem();
            PreferenceStore.instance().putInt("shippingaddress_reference",
                    selectedKnownFrom.code);

            PreferenceStore.instance().putString("shippingaddress_zipcode",
                    sZipCode);
            PreferenceStore.instance().putString("shippingaddress_phone",
                    sPhone);

            // The language is saved only in the IE region. onResume reads it back with "ie" as the
            // default.
            if (RegionHelper.isIE()) {
                PreferenceStore.instance().putString("shippingaddress_language_id", languageCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * There are three paths. A signed-out user is sent to SigninActivity and this screen is
     * finished. A signed-in user in ACTION_NEW_USER mode gets the form refilled, from the cart's
     * address if there is one, otherwise from PreferenceStore. The other modes do nothing here,
     * because initViews already filled the edit modes.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            if (PurpleRainApp.getLastInstance().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                address1AutoField.dismissDropDown();
            }
            // Account.hasLogin() decides between restoring the form and the sign-in redirect at
            // the end of this method.
            if (Account.hasLogin()) {
                // Restore the address for a new user
                if (EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_NEW_USER) {

                    // The cart manager's address takes priority over the saved preference keys.
                    // The else branch below reads the keys only when this is null.
                    ShippingAddress address = CartManager.getInstance().getAddressObj();
                    if (address != null) {
                        // Runs before selectCountryForLanguage further down, so that the country
                        // spinner and postcode rules follow address.country.
                        setLanguageCode(address.country);
                        if (address.firstName != null && !address.firstName.isEmpty()) {
                            firstNameField.setText(address.firstName);
                        }
                        if (address.lastName != null && !address.lastName.isEmpty()) {
                            lastNameField.setText(address.lastName);
                        }

                        if (usesViaAddressLayout()) {
                            if (address.via != null && !address.via.isEmpty()) {
                                address1Field.setText(address.via);
                            } else if (address.address1 != null && !address.address1.isEmpty()) {
                                address1Field.setText(address.address1);
                                address1AutoField.setText(address.address1);
                            }
                            if (address.streetNumber != null && !address.streetNumber.isEmpty()) {
                                numeroCivicoField.setText(address.streetNumber);
                            }
                        } else {
                            if (address.address1 != null && !address.address1.isEmpty()) {
                                address1Field.setText(address.address1);
                                address1AutoField.setText(address.address1);
                            }
                        }

                        if (address.address2 != null && !address.address2.isEmpty()) {
                            address2Field.setText(address.address2);
                        }
                        if (address.address3 != null && !address.address3.isEmpty()) {
                            address3Field.setText(address.address3);
                        }
                        if (address.address4 != null && !address.address4.isEmpty()) {
                            address4Field.setText(address.address4);
                        }
                        if (address.city != null && !address.city.isEmpty()) {
                            cityField.setText(address.city);
                        }
                        if (address.county != null && !address.county.isEmpty()) {
                            countyField.setText(address.county);
                        }
                        String sState = "";
                        if (address.state != null && !address.state.isEmpty()) {
                            sState = address.state;
                        }

                        if (null != sState && !sState.isEmpty()) {
                            if (RegionHelper.isUS() || RegionHelper.isIT() || RegionHelper.isIN()) {
                                for (int i = 0; i < StateEntry.statesUSA().size(); i++) {
                                    if (0 == sState.compareTo(StateEntry.statesUSA().get(i).code)) {
                                        stateSpinner.setSelection(i);
                                        break;
                                    }
                                }
                            } else {
                                stateTextField.setText(sState);
                            }
                        }

                        // The referral is resolved in one of two directions. A real id (not -1 and
                        // not 999) overwrites referralCode with that id's hint string. An id of -1
                        // or 999 is replaced by the id looked up from the current referralCode.
                        // For example, referredFromId 999 with a deep-link referral gives nIdRefer
                        // = knowFromsHint(referralCode).
                        int nIdRefer = address.referredFromId;
                        if (-1 != nIdRefer && 999 != nIdRefer) {
                            referralCode = KnownFrom.knowFromsID(nIdRefer);
                        } else {
                            nIdRefer = KnownFrom.knowFromsHint(referralCode);
                        }

                        // Finds the KnownFrom with this code. Code 999 selects the adapter's last
                        // position. Any other match selects index n and hides the spinner, so the
                        // question is not asked again. When no entry matches, nothing changes.
                        if (-1 != nIdRefer) {
                            for (int n = 0; n < knownFroms.size(); n++) {
                                KnownFrom item = knownFroms.get(n);
                                if (nIdRefer == item.code) {
                                    try {
                                        if (nIdRefer == 999) {
                                            knownFromSpinner.setSelection(knownFromAdapter.getCount() - 1);
                                        } else {
                                            knownFromSpinner.setSelection(n);
                                            knownFromSpinner.setVisibility(View.GONE);
                                        }
                                        // Code 8 is the selection whose listener opens
                                        // ReferralOtherDialog. Setting the flag here lets the
                                        // listener consume this programmatic selection without
                                        // showing the dialog.
                                        if (nIdRefer == 8) {
                                            // Skip the referral dialog triggered by this selection
                                            skipReferralDialog = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                        if (address.zipCode != null && !address.zipCode.isEmpty()) {
                            zipField.setText(address.zipCode);
                        }
                        if (address.phone != null && !address.phone.isEmpty()) {
                            phoneField.setText(address.phone);
                        }

                        // The country spinner is re-selected only in the IE region and only when
                        // the address actually names a country.
                        if (RegionHelper.isIE() && !TextUtils.isEmpty(address.country)) {
                            selectCountryForLanguage();
                        }

                    } else {
                        // Restores from the keys written by onPause and UpdateAddressInfo. A
                        // missing or empty key leaves that field as it is.
                        String sFirstName = PreferenceStore.instance().getString(
                                "shippingaddress_first_name", null);
                        if (null != sFirstName && !sFirstName.isEmpty()) {
                            firstNameField.setText(sFirstName);
                        }
                        String sLastName = PreferenceStore.instance().getString(
                                "shippingaddress_last_name", null);
                        if (null != sLastName && !sLastName.isEmpty()) {
                            lastNameField.setText(sLastName);
                        }

                        // address lines
                        String address1 = PreferenceStore.instance().getString(
                                "shippingaddress_address_line1", null);
                        String viaAddress = PreferenceStore.instance().getString(
                                "shippingaddress_address_via", null);
                        String numeroCivico = PreferenceStore.instance().getString(
                                "shippingaddress_address_numerocivico", null);

                        // The saved language decides the postcode rules before the country spinner
                        // is selected. For example, "uk" gives zipValidationCode "gb", and "ie" or
                        // a missing value gives "ie".
                        if (RegionHelper.isIE()) {
                            languageCode = PreferenceStore.instance().getString("shippingaddress_language_id", "ie");
                            if (languageCode.equalsIgnoreCase("uk")) {
                                zipValidationCode = "gb";
                            } else {
                                zipValidationCode = "ie";
                            }
                            selectCountryForLanguage();
                        }

                        if (usesViaAddressLayout()) {
                            if (!TextUtils.isEmpty(viaAddress)) {
                                address1Field.setText(viaAddress);
                            } else if (!TextUtils.isEmpty(address1)) {
                                address1Field.setText(address1);
                                address1AutoField.setText(address1);
                            }
                            if (!TextUtils.isEmpty(numeroCivico)) {
                                numeroCivicoField.setText(numeroCivico);
                            }
                        } else {
                            if (null != address1 && !address1.isEmpty()) {
                                address1Field.setText(address1);
                                address1AutoField.setText(address1);
                            }
                        }
                        String address2 = PreferenceStore.instance().getString(
                                "shippingaddress_address_line2", null);
                        if (null != address2 && !address2.isEmpty()) {
                            address2Field.setText(address2);
                        }
                        String address3 = PreferenceStore.instance().getString(
                                "shippingaddress_address_line3", null);
                        if (null != address3 && !address3.isEmpty()) {
                            address3Field.setText(address3);
                        }
                        String address4 = PreferenceStore.instance().getString(
                                "shippingaddress_address_line4", null);
                        if (null != address4 && !address4.isEmpty()) {
                            address4Field.setText(address4);
                        }

                        // city, county, state, zip, phone
                        String sCity = PreferenceStore.instance().getString(
                                "shippingaddress_city", null);
                        if (null != sCity && !sCity.isEmpty()) {
                            cityField.setText(sCity);
                        }
                        String sCounty = PreferenceStore.instance().getString(
                                "shippingaddress_county", null);
                        if (null != sCounty && !sCounty.isEmpty()) {
                            countyField.setText(sCounty);
                        }
                        String sState = PreferenceStore.instance().getString(
                                "shippingaddress_state", null);
                        // A null or empty state becomes "", which the next check then skips, so no
                        // state view is changed.
                        if (null == sState || sState.isEmpty()) {
                            sState = "";
                        }
                        if (null != sState && !sState.isEmpty()) {
                            if (RegionHelper.isUS() || RegionHelper.isIT() || RegionHelper.isIN()) {
                                for (int i = 0; i < StateEntry.statesUSA().size(); i++) {
                                    if (0 == sState.compareTo(StateEntry.statesUSA().get(i).code)) {
                                        stateSpinner.setSelection(i);
                                        break;
                                    }
                                }
                            } else {
                                stateTextField.setText(sState);
                            }
                        }

                        // -1 means no referral code was saved. Unlike the cart branch, a match
                        // here never hides the spinner. Here the skip flag for code 8 is set
                        // before the selection is made.
                        int nHowKnow = PreferenceStore.instance().getInt(
                                "shippingaddress_reference", -1);
                        if (-1 != nHowKnow) {
                            for (int n = 0; n < knownFroms.size(); n++) {
                                KnownFrom item = knownFroms.get(n);
                                if (nHowKnow == item.code) {
                                    try {
                                        // Skip the referral dialog triggered by this selection
                                        if (nHowKnow == 8) {
                                            skipReferralDialog = true;
                                        }
                                        if (nHowKnow == 999) {
                                            knownFromSpinner.setSelection(knownFromAdapter.getCount() - 1);
                                        } else {
                                            item = (KnownFrom) knownFromSpinner.getAdapter().getItem(n);
                                            knownFromSpinner.setSelection(n);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }

                        String sZipCode = PreferenceStore.instance().getString(
                                "shippingaddress_zipcode", null);
                        if (null != sZipCode && !sZipCode.isEmpty()) {
                            zipField.setText(sZipCode);
                        }
                        String sPhone = PreferenceStore.instance().getString(
                                "shippingaddress_phone", null);
                        if (null != sPhone && !sPhone.isEmpty()) {
                            phoneField.setText(sPhone);
                        }
                    }
                }
            } else {
                // The extras ask the sign-in screen for page 1 and carry the page to forward to
                // afterwards. Finishing removes this form from the back stack.
                Bundle args = new Bundle();
                args.putInt("SelectPage", 1);
                Intent i = new Intent(activity, SigninActivity.class);
                // ForwardPage drops the package prefix:
                // "com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity" becomes
                // "workflow.pages.shoppingcart.ShoppingCartActivity".
                i.putExtra("ForwardPage", ShoppingCartActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
                i.putExtras(args);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation);
                getActivity().finish();
            }

        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Acts only in the IE region and only for a non-empty code. The comparison ignores case, so
     * "UK" gives zipValidationCode "gb", and "fr" or "ie" give "ie".
     */
    private void setLanguageCode(String languageCode){
        if (RegionHelper.isIE() && !TextUtils.isEmpty(languageCode)) {
            this.languageCode = languageCode;

            if (this.languageCode.equalsIgnoreCase("uk")) {
                zipValidationCode = "gb";
            } else {
                zipValidationCode = "ie";
            }
        }
    }

    /**
     * Selects the country entry whose code equals languageCode, ignoring case. The loop does not
     * stop at a match, so with duplicate codes the last match ends up selected. A null country
     * list or a null spinner leaves the selection unchanged.
     */
    private void selectCountryForLanguage() {

        String languageCode = this.languageCode;

        ArrayList<Country> arrayList = Country.GetCountryList(DeveloperPreferences.getCountryList());
        String countryCode;
        if (arrayList != null) {
            for (int n = 0; n < arrayList.size(); n++) {
                countryCode = arrayList.get(n).code;
                if (countryCode.equalsIgnoreCase(languageCode)) {
                    if(countrySpinner !=null)
                        countrySpinner.setSelection(n);
                }
            }
        }
    }


    /**
     * Order matters here. Without a network connection it only shows a toast. validateAddress
     * shows its own dialog and returns null on any error. Only a non-null address and a live
     * activity reach gotoNext.
     */
    private void submitAddress() {
        try {
            if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                ToastHelper.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
                return;
            }

            // Validate address first
            ShippingAddress newAddress = validateAddress();
            if (newAddress != null && activity != null) {
                // The host must be an EditAddressActivity. Any other host makes this cast throw,
                // and the outer catch logs the exception.
                final EditAddressActivity myActivity = (EditAddressActivity) activity;
                myActivity.gotoNext(false, "", newAddress);
            }

        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

    }

    /**
     * The request code is not checked. The only request made in this fragment is the contacts
     * permission with code 1, and a grant opens the picker right away.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (PermissionManager.getInstance().verifyPermission(grantResults)) {
            pickContact();
        } else {
            AppLogger.error(LOG_TAG, "permission denied");
        }
    }

    /**
     * Drops the activity reference and the two dropdown references. After this, submitAddress no
     * longer reaches gotoNext.
     */
    @Override
    protected void release() {
        activity = null;
        dropdownAdapter = null;
        itemClickListener = null;
    }

    /**
     * Forwards the flag to the host. If there is no EditAddressActivity host (a different host or
     * a detached fragment), the resulting exception is printed and ignored.
     */
    private void markDirty(boolean dirty) {
        try {
            ((EditAddressActivity) getActivity()).setDirty(dirty);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the views in a fixed order. Fields and their watchers come first, then the spinners,
     * then the edit-mode prefill (so restored text passes through the watchers), and finally the
     * rows are rebuilt and the dirty flag is cleared.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View v) {

        // Read first because the referral spinner's visibility, further down, depends on whether
        // this is empty.
        referralCode = DeepLinkController.sharedController().getDeepLinkReferral();
        addressScrollView = (CustomScrollView) v.findViewById(R.id.scrollview1);
        addressScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
            }
        });

        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.addressFieldLayout);
        final LinearBoxView linearBoxView = (LinearBoxView) v.findViewById(R.id.addressFieldBox);

        View importContact = v.findViewById(R.id.shippingaddress_selectfrom_contacts);

        importContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the permission already held, the picker opens at once. Otherwise the
                // request goes out with code 1, and onRequestPermissionsResult opens the picker
                // after a grant.
                boolean isGranted = PermissionManager.getInstance().checkSelfPermission(getContext(), contactPermissions);
                if (isGranted) {
                    pickContact();
                } else {
                    PermissionManager.getInstance().requestPermissions(EditAddressFragment.this, contactPermissions, 1,
                            "read contacts permission", true, null);
                }
            }
        });

        // First name
        firstNameField = (EditText) v.findViewById(R.id.shippingaddress_firstname);
        firstNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        firstNameField
                .setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // setFilters replaces the whole filter array, so the angle-bracket filter is the only
        // filter on the name fields.
        firstNameField.setFilters(new InputFilter[]{new AddressFields.AngleBracketFilter()});
        // setCompoundDrawables only draws drawables whose bounds are set, so the icon is sized to
        // its intrinsic width and height. Each field starts with no icon, and the watchers add the
        // icon once the field has text.
        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        firstNameField.setCompoundDrawables(null, null, null, null);

        if (firstNameField != null) {
            // In new-user mode the account's first name is prefilled after emoji and illegal
            // characters are removed. The null check guards the second cleanup step.
            if (EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_NEW_USER) {
                String accountName = Account.getAccountFirstName();
                accountName = WrendaCommonUtils.removeEmoji(accountName);
                if (accountName != null) {
                    accountName = WrendaCommonUtils.removeIllegalCharactor(accountName);
                }
                firstNameField.setText(accountName);
            }

            // Handles taps on the clear icon. It does nothing unless the right-hand drawable is
            // present and the event is ACTION_UP. The tap must land within one icon width of the
            // inner right edge. For example, with a width of 600, right padding of 20 and an icon
            // of 48, any x above 532 clears the field. Returning false lets the EditText still
            // place the cursor.
            firstNameField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (firstNameField.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    if (event.getX() > firstNameField.getWidth() - firstNameField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        firstNameField.setText("");
                        firstNameField.setCompoundDrawables(null, null, null, null);
                    }

                    firstNameField.requestFocus();

                    return false;
                }
            });
            // The sanitizing watcher marks the form dirty, removes emoji and illegal characters
            // from each edit, and toggles the clear icon.
            firstNameField.addTextChangedListener(new InputSanitizingWatcher(firstNameField));

        }

        // Last Name
        lastNameField = (EditText) v.findViewById(R.id.shippingaddress_lastname);
        lastNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        lastNameField
                .setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The last name gets the same single angle-bracket filter, clear-icon handling and
        // sanitizing watcher as the first name.
        lastNameField.setFilters(new InputFilter[]{new AddressFields.AngleBracketFilter()});

        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        lastNameField.setCompoundDrawables(null, null, null, null);

        if (lastNameField != null) {
            if (EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_NEW_USER) {
                String accountName = Account.getAccountLastName();
                accountName = WrendaCommonUtils.removeEmoji(accountName);
                if (accountName != null) {
                    accountName = WrendaCommonUtils.removeIllegalCharactor(accountName);
                }
                lastNameField.setText(accountName);
            }
            lastNameField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (lastNameField.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    if (event.getX() > lastNameField.getWidth() - lastNameField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        lastNameField.setText("");
                        lastNameField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            lastNameField.addTextChangedListener(new InputSanitizingWatcher(lastNameField));
        }

        // Country spinner
        countrySpinner = (Spinner) v.findViewById(R.id.shippingaddress_country_spinner);
        // The country spinner is set up only in the IE region. An empty or missing country list
        // hides it. Outside IE its visibility is left as the layout declares it.
        if (countrySpinner != null && RegionHelper.isIE()) {
            ArrayList<Country> arrayList = Country.GetCountryList(DeveloperPreferences.getCountryList());

            if (arrayList != null && arrayList.size() > 0) {
                countrySpinner.setVisibility(View.VISIBLE);
                CountryAdapter countryAdapter = new CountryAdapter(activity, R.layout.sp_item_edit_text,
                        arrayList, countrySpinner);

                // The adapter's item view is an EditText, so a tap on it is forwarded to
                // performClick to open the dropdown.
                countryAdapter.setListener(new BaseSpinnerAdapter.EditTextClickListener() {
                    @Override
                    public void onEditTextClick(EditText spinner) {
                        countrySpinner.performClick();
                    }
                });

                countrySpinner.setAdapter(countryAdapter);
                countryAdapter.setOnCountrySpinnerChangedListener(new CountryAdapter.OnCountrySpinnerChangedListener() {
                    @Override
                    public void onChanged() {
                        markDirty(true);
                    }
                });

                countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        try {
                            Country currentItem = (Country) countrySpinner.getAdapter().getItem(position);
                            // Reacts only when the selected code differs from languageCode, so
                            // re-selecting the current country changes nothing. On a real change
                            // it updates both codes, re-applies the phone and postcode length
                            // filters under the new rules, and clears the postcode if it is empty
                            // or fails the new length or pattern check. For example, switching to
                            // "uk" moves the postcode checks to the "gbZIP" rules.
                            if (currentItem != null && !TextUtils.isEmpty(currentItem.code) && !languageCode.equalsIgnoreCase(currentItem.code)) {
                                languageCode = currentItem.code;

                                if (languageCode.equalsIgnoreCase("uk")) {
                                    zipValidationCode = "gb";
                                } else {
                                    zipValidationCode = "ie";
                                }

                                int maxlength = addressValidator.maxLength(getValidationCountryCode());
                                InputFilter[] fArray = new InputFilter[1];
                                fArray[0] = new InputFilter.LengthFilter(maxlength);
                                phoneField.setFilters(fArray);

                                InputFilter[] FilterArray = new InputFilter[1];
                                FilterArray[0] = new InputFilter.LengthFilter(addressValidator.maxLength(getValidationCountryCode() + "ZIP"));
                                zipField.setFilters(FilterArray);

                                String currentZip = zipField.getEditableText().toString();

                                boolean fail = false;
                                if (currentZip.isEmpty()) {
                                    fail = true;
                                } else if (!addressValidator.checkLength(currentZip, getValidationCountryCode() + "ZIP")) {
                                    fail = true;
                                } else if (!addressValidator.checkValid(currentZip, getValidationCountryCode() + "ZIP")) {
                                    fail = true;
                                }
                                if (fail) {
                                    zipField.setText("");
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                // This hides the spinner only in the IE region, when it has no countries to offer.
                countrySpinner.setVisibility(View.GONE);
            }
        }


        // Address Lines
        address1Field = (EditText) v.findViewById(R.id.shippingaddress_address1);
        address1Field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        address1Field
                .setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        if (usesViaAddressLayout()) {
            address1Field.setHint(R.string.TXT_ADDRESS_VIA);
        }

        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        address1Field.setCompoundDrawables(null, null, null, null);

        if (address1Field != null) {
            address1Field.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (address1Field.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    if (event.getX() > address1Field.getWidth() - address1Field.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        address1Field.setText("");
                        address1Field.setCompoundDrawables(null, null, null, null);
                    }

                    return false;
                }
            });

            boolean isIndia = RegionHelper.isIN();

            if (isIndia) {
                address1Field.addTextChangedListener(new LengthLimitingWatcher(address1Field));
            } else {
                address1Field.addTextChangedListener(new InputSanitizingWatcher(address1Field));
            }
        }

        numeroCivicoField = (EditText) v.findViewById(R.id.shippingaddress_numerocivico);
        if (numeroCivicoField != null) {
            numeroCivicoField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            // The numero civico field takes its length limit from the FieldAddr1 field type.
            DeveloperPreferences.setAddressFieldLimit(numeroCivicoField, DeveloperPreferences.FBYAddressFieldType.FieldAddr1);

            numeroCivicoField.setCompoundDrawables(null, null, null, null);
            numeroCivicoField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (numeroCivicoField.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    if (event.getX() > numeroCivicoField.getWidth() - numeroCivicoField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        numeroCivicoField.setText("");
                        numeroCivicoField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            numeroCivicoField.addTextChangedListener(new InputSanitizingWatcher(numeroCivicoField));
        }

        address2Field = (EditText) v.findViewById(R.id.shippingaddress_address2);
        address2Field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        address2Field
                .setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        address2Field.setCompoundDrawables(null, null, null, null);
        if (address2Field != null) {
            address2Field.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (address2Field.getCompoundDrawables()[2] == null) {
                            return false;
                        }

                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }

                        if (event.getX() > address2Field.getWidth() - address2Field.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            address2Field.setText("");
                            address2Field.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }

                    return false;
                }
            });
            boolean isIndia = RegionHelper.isIN();
            if (isIndia) {
                address2Field.addTextChangedListener(new LengthLimitingWatcher(address2Field));
            } else {
                address2Field.addTextChangedListener(new InputSanitizingWatcher(address2Field));
            }
        }

        address3Field = (EditText) v.findViewById(R.id.shippingaddress_address3);
        address3Field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        address3Field
                .setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        DeveloperPreferences.setAddressFieldLimit(address3Field, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);

        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        address3Field.setCompoundDrawables(null, null, null, null);
        if (address3Field != null) {
            address3Field.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (address3Field.getCompoundDrawables()[2] == null) {
                            return false;
                        }

                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }

                        if (event.getX() > address3Field.getWidth() - address3Field.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            address3Field.setText("");
                            address3Field.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }

                    return false;
                }
            });
            address3Field.addTextChangedListener(new InputSanitizingWatcher(address3Field));
        }

        address4Field = (EditText) v.findViewById(R.id.shippingaddress_address4);
        address4Field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        address4Field
                .setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        DeveloperPreferences.setAddressFieldLimit(address4Field, DeveloperPreferences.FBYAddressFieldType.FieldAddr4);

        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        address4Field.setCompoundDrawables(null, null, null, null);
        if (address4Field != null) {
            address4Field.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (address4Field.getCompoundDrawables()[2] == null) {
                            return false;
                        }

                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }

                        if (event.getX() > address4Field.getWidth() - address4Field.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            address4Field.setText("");
                            address4Field.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }

                    return false;
                }
            });
            boolean isIndia = RegionHelper.isIN();
            if (isIndia) {
                address4Field.addTextChangedListener(new LengthLimitingWatcher(address4Field));
            } else {
                address4Field.addTextChangedListener(new InputSanitizingWatcher(address4Field));
            }
        }

        // This must run after address1Field, address2Field and addressScrollView are assigned,
        // because it attaches focus and scroll listeners to them.
        setupPasswordTip(v);


        // Autofill address
        address1AutoField = (AutoCompleteTextView) v.findViewById(R.id.shippingaddress_address1_auto);
        address1AutoField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // The auto-complete line-1 input takes the FieldAddr2 limit, not FieldAddr1.
        DeveloperPreferences.setAddressFieldLimit(address1AutoField, DeveloperPreferences.FBYAddressFieldType.FieldAddr2);

        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        address1AutoField.setCompoundDrawables(null, null, null, null);
        if (address1AutoField != null) {
            address1AutoField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (address1AutoField.getCompoundDrawables()[2] == null) {
                            return false;
                        }

                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }

                        if (event.getX() > address1AutoField.getWidth() - address1AutoField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            address1AutoField.setText("");
                            address1AutoField.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }

                    return false;
                }
            });
            address1AutoField.addTextChangedListener(new InputSanitizingWatcher(address1AutoField));
        }



        // City
        cityField = (EditText) v.findViewById(R.id.shippingaddress_city);
        cityField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        cityField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        DeveloperPreferences.setAddressFieldLimit(cityField, DeveloperPreferences.FBYAddressFieldType.FieldCity);

        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        cityField.setCompoundDrawables(null, null, null, null);
        if (cityField != null) {
            cityField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (cityField.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    if (event.getX() > cityField.getWidth() - cityField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        cityField.setText("");
                        cityField.setCompoundDrawables(null, null, null, null);
                    }

                    return false;
                }
            });
            cityField.addTextChangedListener(new InputSanitizingWatcher(cityField));
        }

        // County
        countyField = (EditText) v.findViewById(R.id.shippingaddress_county);
        countyField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        countyField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        DeveloperPreferences.setAddressFieldLimit(countyField, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);

        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        countyField.setCompoundDrawables(null, null, null, null);
        if (countyField != null) {
            countyField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (countyField.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    if (event.getX() > countyField.getWidth() - countyField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        countyField.setText("");
                        countyField.setCompoundDrawables(null, null, null, null);
                    }

                    return false;
                }
            });
            countyField.addTextChangedListener(new InputSanitizingWatcher(countyField));
        }

        // This is the last reload of clearIcon in initViews, so it is the instance that every
        // clear-icon check and watcher uses when events arrive.
        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // Post code
        zipField = (EditText) v.findViewById(R.id.shippingaddress_zipcode);
        zipField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // In the UK, IE and NL regions the postcode uses a text keyboard with automatic capitals.
        // Other regions get a phone keypad.
        if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isNL()) {
            zipField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        } else {
            zipField.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        zipField.setCompoundDrawables(null, null, null, null);
        // The length cap comes from the validator's "ZIP" rule for the current validation code.
        // The country spinner listener replaces this filter when the IE country changes.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(addressValidator.maxLength(getValidationCountryCode() + "ZIP"));
        zipField.setFilters(FilterArray);

        DeveloperPreferences.setAddressFieldLimit(zipField, DeveloperPreferences.FBYAddressFieldType.FieldZip);

        zipField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                markDirty(true);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            // Rewrites the postcode into the validator's format. While it writes, it removes
            // itself so that clear and append do not re-enter this method, then re-adds itself.
            // Empty text returns early and leaves the clear icon as it was.
            public synchronized void afterTextChanged(Editable s) {
                try {
                    if (TextUtils.isEmpty(s.toString())) {
                        return;
                    }

                    String formatted = addressValidator.format(s.toString(), getValidationCountryCode() + "ZIP");
                    if (!formatted.equals(s.toString())) {
                        zipField.removeTextChangedListener(this);
                        s.clear();
                        s.append(formatted);
                        zipField.addTextChangedListener(this);
                    }

                    // The clear icon follows the formatted text: it is shown for non-empty text
                    // and hidden for an empty result.
                    boolean isEmpty = formatted.equals("");
                    zipField.setCompoundDrawables(null, null,
                            isEmpty ? null : clearIcon, null);
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                }
            }
        });
        if (zipField != null) {
            zipField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (zipField.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    if (event.getX() > zipField.getWidth() - zipField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        zipField.setText("");
                        zipField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
        }

        // Phone number
        phoneLayout = (RelativeLayout) v.findViewById(R.id.phonenumber_linearlayout);
        phoneField = (EditText) v.findViewById(R.id.shippingaddress_phone_number);

        if (RegionHelper.isIN()) {
            phoneField.setHint(R.string.TXT_PHONE);
        }

        phoneField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // The phone length cap uses the validation code, so in the IE region it follows the
        // selected country. In phone-number debug mode no length filter is set.
        int maxlength = addressValidator.maxLength(getValidationCountryCode());
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxlength);

        if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
            phoneField.setFilters(fArray);
        }

        phoneField.setCompoundDrawables(null, null, null, null);

        if (RegionHelper.isUK() || RegionHelper.isIE()) {
            phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        // Extends PhoneNumberWatcher, which does its own processing in each super call. This
        // subclass adds the dirty flag, the clear-icon toggle and the help-button toggle.
        phoneField.addTextChangedListener(new PhoneNumberWatcher(phoneField, addressValidator) {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                super.onTextChanged(s, start, before, count);
                markDirty(true);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                super.beforeTextChanged(s, start, count, after);
            }

            public synchronized void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                try {
                    if (TextUtils.isEmpty(s.toString())) {
                        return;
                    }
                    // Outside debug mode, the formatted text decides the UI. An empty result hides
                    // the clear icon and shows the help button, and a non-empty result does the
                    // opposite. Formatting here uses the region code, not the IE validation code.
                    if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
                        String formatted = m_phoneNumberFormatter.format(s.toString(),
                                RegionHelper.getCountryCode());

                        boolean isEmpty = formatted.equals("");
                        phoneField.setCompoundDrawables(null, null,
                                isEmpty ? null : clearIcon, null);
                        phoneHelpButton.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                    }
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                }
            }
        });

        if (phoneField != null) {
            phoneField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (phoneField.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    if (event.getX() > phoneField.getWidth() - phoneField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        phoneField.setText("");
                        phoneField.setCompoundDrawables(null, null, null, null);
                    }

                    return false;
                }
            });
        }

        // In the IN region, for a new address or new user, the account phone is prefilled unless
        // the account is marked as a returning user.
        if (RegionHelper.isIN()) {
            if ((EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_NEW_ADDRESS)
                    || (EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_NEW_USER)) {
                if (!Account.isReturningUser()) {
                    phoneField.setText(Account.getAccountPhoneNumber());
                }
            }
        }

        phoneHelpButton = (ImageButton) v.findViewById(R.id.btnPhoneNumberHelp);
        // In the IN region the help button starts hidden. The phone watcher's empty-number branch
        // can still make it visible later.
        if (RegionHelper.isIN()) {
            phoneHelpButton.setVisibility(View.GONE);
        }

        if (phoneHelpButton != null) {
            phoneHelpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A simple informational dialog with only an OK button, built from the phone
                    // help title and message strings.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    alertDialog.setTitle(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_TITLE));
                    alertDialog.setPositiveButton(R.string.TXT_OK, null);
                    alertDialog.setMessage(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_MSG));

                    AlertDialog dialog = alertDialog.create();
                    dialog.show();

                }
            });
        }

        // How do you know us
        knownFromSpinner = (Spinner) v.findViewById(R.id.shippingaddress_howknowus_spinner);
        knownFroms = KnownFrom.knownFroms(getString(R.string.shippingaddress_how_find_us));
        // The adapter is created only when there are at least two entries. With fewer, the spinner
        // gets no adapter and the referral listener below never passes its count check.
        if (knownFroms.size() > 1) {

            knownFromAdapter = new ShippingAddressSpinnerAdapter(activity, R.layout.sp_item_edit_text,
                    knownFroms, knownFromSpinner);

            knownFromAdapter.setListener(new BaseSpinnerAdapter.EditTextClickListener() {
                @Override
                public void onEditTextClick(EditText spinner) {
                    knownFromSpinner.performClick();
                }
            });

            knownFromSpinner.setAdapter(knownFromAdapter);
            try {
                // Select the last option by default
                knownFromSpinner.setSelection(knownFromAdapter.getCount() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Decides whether to ask how the user heard about the service. The referrer is taken from
        // the deep-link hint when referralCode is set, otherwise from the account. A known
        // referrer hides the spinner, and its listener is attached only while the spinner is
        // shown. For example, a hint of 3 gives "3", so the spinner is hidden. No referral with an
        // account ref of "-1" or "0" shows it.
        if (knownFromSpinner != null) {

            String referrer;

            if (!TextUtils.isEmpty(referralCode)) {
                referrer = String.valueOf(KnownFrom.knowFromsHint(referralCode));
            } else {
                referrer = Account.getShippingAccountRef();
            }
            if (null != referrer && !referrer.equals("-1") && !referrer.equals("0")) {
                knownFromSpinner.setVisibility(View.GONE);

            } else {
                knownFromSpinner.setVisibility(View.VISIBLE);
                knownFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Selecting code 8 opens ReferralOtherDialog, pre-filled with any saved
                        // "referralOther" text. A pending skipReferralDialog is consumed instead,
                        // once. Other codes do nothing here.
                        KnownFrom k = (KnownFrom) knownFromSpinner.getAdapter().getItem(position);
                        if (knownFromAdapter.getCount() > 1) {
                            if (k != null && k.code == 8) {

                                if (skipReferralDialog) {
                                    skipReferralDialog = false;
                                    return;
                                }
                                try {
                                    ReferralOtherDialog myDialog = new ReferralOtherDialog();
                                    Bundle args = new Bundle();
                                    // The dialog always receives the "referralOther" argument, as
                                    // an empty string when nothing is saved.
                                    String referralText = PreferenceStore.instance().getString("referralOther", "");
                                    if (!TextUtils.isEmpty(referralText)) {
                                        args.putString("referralOther", referralText);
                                    } else {
                                        args.putString("referralOther", "");
                                    }
                                    myDialog.setArguments(args);
                                    myDialog.show(getFragmentManager(), "ReferralOtherDialog");
                                } catch (Exception e) {
                                    PhotobookLogger.sendExceptionToGA(e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

        }

        // Looked up before the state views because the state listener switches between this
        // spinner and cityField.
        citySpinner = (Spinner) v.findViewById(R.id.shippingaddress_city_spinner);
        // State (specially for US user)
        stateSpinner = (Spinner) v.findViewById(R.id.shippingaddress_state_spinner);
        stateTextField = (EditText) v
                .findViewById(R.id.shippingaddress_state_edittext);

        if (!RegionHelper.isUS() && !RegionHelper.isIT() && !RegionHelper.isIN()) {
            // Other regions use a free-text state field
            stateTextField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            DeveloperPreferences.setAddressFieldLimit(stateTextField, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);
            stateTextField.setCompoundDrawables(null, null, null, null);
            if (stateTextField != null) {
                stateTextField.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (stateTextField.getCompoundDrawables()[2] == null) {
                            return false;
                        }

                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }

                        if (event.getX() > stateTextField.getWidth() - stateTextField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            stateTextField.setText("");
                            stateTextField.setCompoundDrawables(null, null, null, null);
                        }

                        return false;
                    }
                });
                stateTextField.addTextChangedListener(new InputSanitizingWatcher(stateTextField));
            }

        } else {
            // For US, IT and IN the states come from statesUSA. A spinner position therefore
            // equals the index used by every state-code lookup in this class.
            StateSpinnerAdapter stateAdapter = new StateSpinnerAdapter(activity,
                    R.layout.sp_item_edit_text, StateEntry.statesUSA(), stateSpinner);

            stateAdapter.setListener(new BaseSpinnerAdapter.EditTextClickListener() {
                @Override
                public void onEditTextClick(EditText spinner) {
                    stateSpinner.performClick();
                }
            });

            stateSpinner.setAdapter(stateAdapter);
            stateAdapter.setOnStateSpinnerChangedListener(new StateSpinnerAdapter.StateChangeListener() {
                @Override
                public void onChanged() {
                    markDirty(true);
                }
            });

            // When the state changes, a non-empty city list shows the city spinner with a fresh
            // adapter, which resets the chosen city. An empty list shows the free-text city field.
            // A null list leaves both views as they are.
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    selectedStateCode = ((StateEntry) stateSpinner.getSelectedItem()).code;
                    ArrayList<String> ary_city = ((StateEntry) stateSpinner.getSelectedItem()).cities;
                    AppLogger.debug(LOG_TAG, "stateAdapter onChanged--->ary_city = " + ((StateEntry) stateSpinner.getSelectedItem()).cities);
                    if (ary_city != null) {
                        if (ary_city.size() > 0) {
                            citySpinner.setVisibility(View.VISIBLE);
                            cityField.setVisibility(View.GONE);
                            CitySpinnerAdapter cityAdapter = new CitySpinnerAdapter(activity,
                                    R.layout.sp_item_edit_text, ary_city);

                            cityAdapter.setListener(new BaseSpinnerAdapter.EditTextClickListener() {
                                @Override
                                public void onEditTextClick(EditText spinner) {
                                    citySpinner.performClick();
                                }
                            });

                            citySpinner.setAdapter(cityAdapter);
                            cityAdapter.setOnCitySpinnerChangedListener(new CitySpinnerAdapter.OnCitySpinnerChangedListener() {
                                @Override
                                public void onChanged() {
                                    markDirty(true);
                                }
                            });
                        } else {
                            citySpinner.setVisibility(View.GONE);
                            cityField.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }


        // In the edit modes with a signed-in user, the address is loaded from the address book by
        // the "AddressIndex" intent extra. Unlike onResume, only null is skipped here, so empty
        // strings also overwrite fields. A missing address leaves the form as initialised.
        if ((EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_EDIT_ADDRESS
                || EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_SELFSERVICE_EDIT_ADDRESS)
                && Account.hasLogin()) {
            String id = getActivity().getIntent().getStringExtra("AddressIndex");
            ShippingAddress address = Account.getAddressBook()
                    .findAddressByID(id);
            if (address != null) {
                // Called first so that the postcode rules follow the stored country before any
                // field text is applied.
                setLanguageCode(address.country);
                if (address.firstName != null) {
                    if (firstNameField != null) {
                        firstNameField.setText(address.firstName);
                    }
                }
                if (address.lastName != null) {
                    if (lastNameField != null) {
                        lastNameField.setText(address.lastName);
                    }
                }

                if (usesViaAddressLayout()) {
                    if (!TextUtils.isEmpty(address.via)) {
                        if (address1Field != null) {
                            address1Field.setText(address.via);
                        }
                    } else if (!TextUtils.isEmpty(address.address1)) {
                        if (address1Field != null) {
                            address1Field.setText(address.address1);
                        }
                    }

                    if (!TextUtils.isEmpty(address.streetNumber)) {
                        if (numeroCivicoField != null) {
                            numeroCivicoField.setText(address.streetNumber);
                        }
                    }
                } else {
                    if (address.address1 != null) {
                        if (address1Field != null) {
                            address1Field.setText(address.address1);
                        }
                    }
                }

                if (address.address2 != null) {
                    if (address2Field != null) {
                        address2Field.setText(address.address2);
                    }
                }
                if (address.address3 != null) {
                    if (address3Field != null) {
                        address3Field.setText(address.address3);
                    }
                }
                if (address.address4 != null) {
                    if (address4Field != null) {
                        address4Field.setText(address.address4);
                    }
                }
                if (address.city != null) {
                    if (cityField != null) {
                        cityField.setText(address.city);
                    }
                }
                if (address.county != null) {
                    if (countyField != null) {
                        countyField.setText(address.county);
                    }
                }
                if (address.zipCode != null) {
                    if (zipField != null) {
                        zipField.setText(address.zipCode);
                    }
                }
                if (address.phone != null) {
                    if (phoneField != null) {
                        phoneField.setText(address.phone);
                    }
                }

                // The state code is matched ignoring case here, while onResume and
                // UpdateAddressInfo use an exact comparison.
                if (RegionHelper.isUS() || RegionHelper.isIT() || RegionHelper.isIN()) {
                    for (int i = 0; i < StateEntry.statesUSA().size(); i++) {
                        if (address.state != null && 0 == address.state.compareToIgnoreCase(StateEntry
                                .statesUSA().get(i).code)) {
                            if (stateSpinner != null) {
                                stateSpinner.setSelection(i);
                            }
                            break;
                        }
                    }
                } else {
                    if (address.state != null) {
                        if (stateTextField != null) {
                            stateTextField.setText(address.state);
                        }
                    }
                }

                // Worked cases: country "gb" selects the "uk" entry. An empty country or "ie"
                // selects the entry for the current languageCode, which setLanguageCode has just
                // set from the address.
                if (RegionHelper.isIE()) {
                    String addressLanguageCode = languageCode;
                    // Addresses outside Ireland select the UK entry
                    if (!TextUtils.isEmpty(address.country) && !address.country.equalsIgnoreCase("ie")) {
                        addressLanguageCode = "uk";
                    }

                    ArrayList<Country> arrayList = Country.GetCountryList(DeveloperPreferences.getCountryList());
                    if (arrayList != null) {
                        for (int n = 0; n < arrayList.size(); n++) {
                            String countryCode = arrayList.get(n).code;
                            if (countryCode.equalsIgnoreCase(addressLanguageCode)) {
                                if(countrySpinner !=null)
                                    countrySpinner.setSelection(n);
                            }
                        }
                    }
                }

            }
        } else {
            // Outside the edit modes, the IE country spinner starts on the entry for the current
            // languageCode ("ie" by default).
            if (RegionHelper.isIE()) {
                selectCountryForLanguage();
            }
        }

        // Notice
        noticeView = (EditText) v.findViewById(R.id.frZipNoticeView);
        noticeView.setVisibility(View.GONE);
        // For FR or BE with French language the notice is shown as centred 14sp text with no
        // background. In every other case it stays hidden, and it only gets a click listener that
        // shows the same text as a toast.
        if ((RegionHelper.isFR() || RegionHelper.isBE()) && RegionHelper.isLaunguageFR()) {
            noticeView.setVisibility(View.VISIBLE);
            noticeView.setText(getResources().getString(R.string.TXT_NOTICE_COUNTRY));
            noticeView.setTextSize(14);
            noticeView.setGravity(Gravity.CENTER);

            // setBackground exists from API 16 (JELLY_BEAN). Older releases need
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                noticeView.setBackground(null);
            } else {
                noticeView.setBackgroundDrawable(null);
            }
        } else {
            noticeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ToastHelper.makeText(getActivity(), getResources().getString(R.string.TXT_NOTICE_COUNTRY),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Continue button
        continueButton = (Button) v.findViewById(R.id.shipping_address_newaddress_continue);
        continueButton.setText(R.string.TXT_SHIP_TO_THIS_ADDRESS);
        // The continue button runs the same path as NavigateNext.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAddress();
            }
        });

        // first remove all possible ordered field views, then add buttons and
        // add field views in order
        linearLayout.removeView(firstNameField);
        // A view that still has a parent cannot be added to another layout, so each field is
        // detached here before linearBoxView adds the rows. Removing a null or absent view is
        // harmless.
        linearLayout.removeView(lastNameField);
        linearLayout.removeView(address1Field);
        linearLayout.removeView(numeroCivicoField);
        linearLayout.removeView(address1AutoField);
        linearLayout.removeView(address2Field);
        linearLayout.removeView(address3Field);
        linearLayout.removeView(address4Field);
        linearLayout.removeView(cityField);
        linearLayout.removeView(citySpinner);
        linearLayout.removeView(countyField);
        linearLayout.removeView(stateSpinner);
        linearLayout.removeView(stateTextField);
        linearLayout.removeView(zipField);
        linearLayout.removeView(phoneLayout);
        linearLayout.removeView(knownFromSpinner);
        linearLayout.removeView(noticeView);
        linearLayout.removeView(continueButton);
        linearLayout.removeView(countrySpinner);

        // get address field order from resource string
        String sAddressOrder = RegionHelper.getString(R.string.ADDRESS_ORDER);
        // if is not new user and country is not India - remove phone number
        if (((EditAddressActivity.getMode() != EditAddressActivity.EditAddressAction.ACTION_NEW_USER)) && !RegionHelper.isIN()) {
            // The string is split on '#' further down, so "#PHONE" is removed together with its
            // separator. For example, "FIRST_NAME|LAST_NAME#ZIP|CITY#PHONE" becomes
            // "FIRST_NAME|LAST_NAME#ZIP|CITY".
            sAddressOrder = sAddressOrder.replace("#PHONE", "");
        }
        // Unless the via layout is in use, the NUMERO_CIVICO slot and its '#' are removed in the
        // same way.
        if (!usesViaAddressLayout()) {
            sAddressOrder = sAddressOrder.replace("#NUMERO_CIVICO", "");
        }
        // Rows are separated by '#' and fields within a row by '|'. Each name must be an
        // AddressField constant, because valueOf throws on anything else, and onCreateView then
        // catches the exception and returns null.
        String[] addrOrderArr = sAddressOrder.split("#");
        View focusView = null;
        for (int i = 0; i < addrOrderArr.length; i++) {
            String[] rowFields = addrOrderArr[i].split("\\|");
            ArrayList<View> arrayList = new ArrayList<View>();
            for (int j = 0; j < rowFields.length; j++) {
                String strkey = rowFields[j];
                // A bracketed key is unwrapped by taking the text from the second character up to
                // ']'. For example, "[ZIP]" becomes "ZIP". This assumes '[' is the first
                // character.
                if (strkey.contains("[")) {
                    strkey = strkey.substring(1, strkey.indexOf("]"));
                }
                AddressFields.AddressField addrField = AddressFields.AddressField.valueOf(strkey);
                // Fields whose view is null, such as a missing numero civico view, are left out of
                // the row and out of the focus chain.
                View addrFildView = getFieldView(addrField);
                if (addrFildView != null) {
                    arrayList.add(addrFildView);

                    // If field is city then add spinner view also
                    if (addrField == AddressFields.AddressField.CITY) {
                        // CITY also places citySpinner in the same row, so whichever of the two
                        // the state listener shows fills that slot.
                        arrayList.add(citySpinner);
                    }

                    // NOTICE and CITY are left out of the focus chain. For example, with ADDRESS1,
                    // CITY and ZIP in that order, focus moves from address1 straight to zip.
                    if (addrField == AddressFields.AddressField.NOTICE || addrField == AddressFields.AddressField.CITY) {
                        continue;
                    }

                    // Links the previous field's next-right and next-down to this field, and this
                    // field's up and left back to the previous one.
                    if (focusView != null) {
                        focusView.setNextFocusRightId(addrFildView.getId());
                        focusView.setNextFocusDownId(addrFildView.getId());
                        addrFildView.setNextFocusUpId(focusView.getId());
                        addrFildView.setNextFocusLeftId(focusView.getId());
                    }
                    focusView = addrFildView;
                }
            }

            // A row is added even when none of its fields had a view, in which case the list is
            // empty.
            linearBoxView.addRow(arrayList);
        }

        // The continue button always gets its own final row.
        linearBoxView.addRow(new View[]{continueButton});

        // The setText calls above run through the watchers, which set the dirty flag. Clearing it
        // here means that only changes made after setup count as edits.
        markDirty(false);
    }


    /**
     * Sets up the IN-only too-long tip shown next to an address line that was truncated.
     */
    private void setupPasswordTip(View v) {

        if (!RegionHelper.isIN())
            return;

        // The tip parent is hidden, and the text is fixed to the too-long message in red.
        passwordTipContainer = (LinearLayout) v.findViewById(R.id.passwordtipcontainer);
        LinearLayout passwordTipParent = (LinearLayout) v.findViewById(R.id.passwordtipparent);
        passwordTipParent.setVisibility(View.GONE);
        passwordTipText = (TextView) v.findViewById(R.id.passwordtipmessage);

        passwordTipText.setTextColor(errorTextColor);
        passwordTipText.setText(R.string.TXT_ADDRESS_TOO_LONG);

        passwordTipContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int tipHeight = passwordTipContainer.getMeasuredHeight();
                if (tipHeight > 0) {
                    if (isExceedTagged(address1Field)) {
                        address1Field.requestFocus();
                        scrollToPasswordTip(address1Field);
                        passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else if (isExceedTagged(address2Field)) {
                        address2Field.requestFocus();
                        scrollToPasswordTip(address2Field);
                        passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });

        // Scrolling moves the fields relative to the tip, so the tip is hidden when a scroll
        // starts and re-positioned at exceededView when it ends.
        addressScrollView.setListener(new CustomScrollView.ScrollStateListener() {
            @Override
            public void onScrollStart() {
                setPasswordTipVisible(false);
            }

            @Override
            public void onScrollEnd() {
                if (exceededView != null) {
                    setPasswordTipVisible(true);
                    scrollToPasswordTip(exceededView);
                }
            }
        });

        attachExceedFocusListener(address1Field);
        attachExceedFocusListener(address2Field);
    }

    /**
     * Null-checked because the container exists only after setupPasswordTip has run in the IN
     * region.
     */
    private void setPasswordTipVisible(boolean show) {
        if (passwordTipContainer != null) {
            passwordTipContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Places the tip just above the field that exceeded its limit, by setting the container's top
     * margin to the field's height on screen relative to the scroll view. Nothing happens until
     * the tip has been measured.
     */
    private void scrollToPasswordTip(View exceedingField) {

        final int tipHeight = passwordTipContainer.getMeasuredHeight();
        if (tipHeight > 0 && exceedingField != null) {
            try {
                // Recorded so that a scroll end can re-position the tip at the same field.
                exceededView = exceedingField;
                // Scales linearly with the tip height. For example, a height of 334 gives 84, and
                // 167 gives 42.
                int anchorThickness = (int)(tipHeight / 334.f * 84.f);

                // The container's parent must be a FrameLayout. Any other parent makes this cast
                // throw, and the exception is printed.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) passwordTipContainer.getLayoutParams();
                int[] scrollViewLocation = new int[2];
                addressScrollView.getLocationOnScreen(scrollViewLocation);
                int[] exceedingFieldLocation = new int[2];
                exceedingField.getLocationOnScreen(exceedingFieldLocation);
                // Worked example: a field at screen y 900, the scroll view at 200, a tip of 334
                // with anchor 84, and 5dp equal to 10px give a margin of 900 - 200 - 334 + 84 + 10
                // = 460.
                int requiredMargin = exceedingFieldLocation[1] - scrollViewLocation[1] - tipHeight + anchorThickness + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f);
                lp.topMargin = requiredMargin;

                passwordTipContainer.setLayoutParams(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the field gains focus while tagged "isExceed", the tip is shown and positioned. Any
     * other focus change hides it and clears the tag, so after leaving the field the tip stays
     * away until a new overflow tags it again.
     */
    private void attachExceedFocusListener(final EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                boolean isExceeded = false;
                String tag = (String) editText.getTag();
                if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("isExceed")) {
                    isExceeded = true;
                }

                if (hasFocus && isExceeded) {
                    setPasswordTipVisible(true);
                    scrollToPasswordTip(editText);
                } else {
                    setPasswordTipVisible(false);
                    editText.setTag("");
                }
            }
        });
    }

    /**
     * The tag is compared ignoring case. It must be a String, because a tag of any other type
     * makes the cast throw.
     */
    private boolean isExceedTagged(EditText editText) {
        String tag = (String) editText.getTag();
        if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("isExceed")) {
            return true;
        }
        return false;
    }

    /**
     * Opens the system contact picker only if some activity can handle it. The request goes
     * through the host activity, so the result arrives in that activity with REQUEST_PICK_CONTACT,
     * not in this fragment.
     */
    private void pickContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        if (contactPickerIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivityForResult(contactPickerIntent, EditAddressActivity.REQUEST_PICK_CONTACT);
        }
    }

    private boolean usesViaAddressLayout() {
        if (RegionHelper.isIT() && Account.hasLogin()) {
            if (EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_NEW_USER ||
                    EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_SELFSERVICE_NEW_ADDRESS ||
                    EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_NEW_ADDRESS ||
                    EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_SELFSERVICE_FRIEND_ADDRESS) {
                return true;
            }

            if (EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_EDIT_ADDRESS ||
                    EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_SELFSERVICE_EDIT_ADDRESS) {
                // Reads the intent and the address book on every call, so the answer can change if
                // the stored address changes.
                String id = getActivity().getIntent().getStringExtra("AddressIndex");
                ShippingAddress address = Account.getAddressBook()
                        .findAddressByID(id);
                if (address == null) {
                    return true;
                }
                if (!TextUtils.isEmpty(address.via) && !TextUtils.isEmpty(address.streetNumber)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Maps an address-order key to the view placed in a layout row. Any constant not listed
     * returns null, and the caller then skips it.
     */
    private View getFieldView(AddressFields.AddressField addrField) {
        View returnView = null;
        switch (addrField) {
            case FIRST_NAME:
                returnView = firstNameField;
                break;
            case LAST_NAME:
                returnView = lastNameField;
                break;
            case ADDRESS1:
                returnView = address1Field;
                break;
            case NUMERO_CIVICO:
                returnView = numeroCivicoField;
                break;
            case ADDRESS2:
                returnView = address2Field;
                break;
            case ADDRESS3:
                returnView = address3Field;
                break;
            case ADDRESS4:
                returnView = address4Field;
                break;
            case CITY:
                returnView = cityField;
                break;
            case COUNTY:
                returnView = countyField;
                break;
            case STATE:
                // The STATE slot uses the spinner for US, IT and IN, and the free-text field
                // elsewhere, matching how initViews configured them.
                returnView = (RegionHelper.isUS() || RegionHelper.isIT() || RegionHelper.isIN()) ? stateSpinner : stateTextField;
                break;
            case ZIP:
                returnView = zipField;
                break;
            case PHONE:
                // PHONE returns the whole phone row layout, so the help button moves together with
                // the number field.
                returnView = phoneLayout;
                break;
            case KNOWUS:
                returnView = knownFromSpinner;
                break;
            case NOTICE:
                returnView = noticeView;
                break;
            case COUNTRY:
                returnView = countrySpinner;
                break;
        }

        return returnView;
    }

    /**
     * Reads every input, collects all problems into one message, and returns null after showing
     * it. It then rejects blocked postcodes. Only after that does it write the values into a
     * ShippingAddress. In the edit and new-user modes it updates an existing address-book instance
     * in place; otherwise it creates a new one. Any exception is logged and null is returned.
     */
    public ShippingAddress validateAddress() {
        // Check and show error messages

        AlertDialog.Builder alertBoxAddress = new AlertDialog.Builder(activity);
        alertBoxAddress.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS);
        String sErrorMessage = "";
        alertBoxAddress.setPositiveButton(R.string.TXT_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // The string locals start as "" so that the catch block and later checks never see null
        // for them.
        String sFirstName = null;
        String sLastName = null;
        String sAddress, sAddress1, sAddress2, sAddress3, sAddress4, sCity, sCounty, sState, sZipCode, sPhone;
        sAddress = sAddress1 = sAddress2 = sAddress3 = sAddress4 = sCity = sCounty = sState = sZipCode = sPhone = "";
        try {
            sFirstName = firstNameField.getText().toString();
            sFirstName.trim();
            sLastName = lastNameField.getText().toString();
            sLastName.trim();

            sAddress1 = address1Field.getText().toString();
            sAddress1.trim();
            sAddress2 = address2Field.getText().toString();
            sAddress2.trim();
            sAddress3 = address3Field.getText().toString();
            sAddress3.trim();
            sAddress4 = address4Field.getText().toString();
            sAddress4.trim();
            // sAddress is the value saved as address1. In the via layout it is the via plus a
            // space and the number. For example, "Roma" and "12" give "Roma 12", and an empty
            // number gives "Roma ", which is trimmed when stored.
            sAddress = sAddress1;

            String sNumeroCivico = "";
            if (usesViaAddressLayout() && numeroCivicoField != null) {
                sNumeroCivico = numeroCivicoField.getText().toString();
                sAddress += " " + sNumeroCivico;
            }

            // Reads the city from whichever of the text field and spinner the state listener left
            // visible.
            if (cityField.getVisibility() == View.VISIBLE) {
                sCity = cityField.getText().toString();
            } else {
                sCity = citySpinner.getSelectedItem().toString();
            }

            AppLogger.debug(LOG_TAG, "validateAddress--->sCity = " + sCity);

            sCounty = countyField.getText().toString();

            try {
                if (RegionHelper.isUS() || RegionHelper.isIT() || RegionHelper.isIN()) {
                    StateEntry selectedEntry = (StateEntry) stateSpinner.getSelectedItem();
                    sState = selectedEntry.code;
                } else {
                    sState = stateTextField.getText().toString().trim();
                }
                // A "STATE" code counts as no state chosen and becomes "".
                if (sState.equals("STATE")) {
                    sState = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String referrer;
            try {
                // With the spinner shown, the referrer is the selected code. With it hidden, the
                // referrer comes from the deep-link hint or the account, as in initViews. Any
                // failure falls back to "999", and the visible-spinner check below rejects that
                // value.
                if (knownFromSpinner.getVisibility() == View.VISIBLE) {
                    KnownFrom knownFrom = (KnownFrom) knownFromSpinner.getSelectedItem();
                    referrer = String.valueOf(knownFrom.code);
                } else {
                    if (!TextUtils.isEmpty(referralCode)) {
                        referrer = String.valueOf(KnownFrom.knowFromsHint(referralCode));
                    } else {
                        referrer = Account.getShippingAccountRef();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                PhotobookLogger.sendExceptionToGA(e);
                referrer = "999";
            }

            // The country code defaults to "IE". In the IE region, when the country spinner is
            // shown, the selected entry's code replaces it.
            String sLanguageCode = "IE";
            try {
                if (RegionHelper.isIE() && countrySpinner.getVisibility() == View.VISIBLE) {
                    Country currentItem = (Country) countrySpinner.getSelectedItem();
                    if (currentItem != null) {
                        sLanguageCode = currentItem.code;
                    }
                }
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }

            sZipCode = zipField.getText().toString();
            sZipCode.trim();
            sPhone = phoneField.getText().toString();
            sPhone.trim();

            // An empty name and a whitespace-only name get different messages. For example, "  "
            // gets the invalid-name message, not the required one.
            if (sFirstName.isEmpty()) {
                sErrorMessage += RegionHelper
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN);
            } else if (sFirstName.trim().isEmpty()) {
                sErrorMessage += RegionHelper
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);
            }
            if (sLastName.isEmpty()) {
                sErrorMessage += RegionHelper
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN);
            } else if (sLastName.trim().isEmpty()) {
                sErrorMessage += RegionHelper
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);
            }

            if (RegionHelper.isIN()) {
                // both address1 & address2 are missing
                if (TextUtils.isEmpty(sAddress) && TextUtils.isEmpty(sAddress2)
                        && !sErrorMessage.contains(RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS))) {
                    sErrorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
                }
            } else if (usesViaAddressLayout()) {
                // The via layout needs both the number and the via, each with its own message.
                if (sNumeroCivico.trim().isEmpty()) {
                    sErrorMessage += RegionHelper
                            .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_NUMEROCIVICO_STATE);
                }
                if (sAddress1.trim().isEmpty()) {
                    sErrorMessage += RegionHelper
                            .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_VIA_STATE);
                }
            } else {
                if (sAddress.trim().isEmpty()) {
                    sErrorMessage += RegionHelper
                            .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
                }
            }

            if (sCity.trim().isEmpty()) {
                sErrorMessage += RegionHelper
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_CITY);
            }

            if (RegionHelper.isIN()) {
                // The state is required only in the IN region, and only when AddressFields marks
                // STATE as required.
                if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.STATE)) {
                    if (sState.isEmpty()) {
                        sErrorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_STATE);
                    }
                }
            }

            // Postcode checks are tried in order: required, then length, then pattern. All of them
            // use the validation code plus "ZIP", so in the IE region the "uk" entry checks
            // against "gbZIP".
            if (sZipCode.isEmpty()) {
                sErrorMessage += RegionHelper
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE);
            } else if (!addressValidator.checkLength(sZipCode, getValidationCountryCode() + "ZIP")) {
                sErrorMessage += RegionHelper
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);
            } else if (!addressValidator.checkValid(sZipCode, getValidationCountryCode() + "ZIP")) {
                sErrorMessage += RegionHelper
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);
            }

            // A phone number is required only in IN. An entered number is checked only in IN or
            // new-user mode, and never in phone-number debug mode. For example, in FR "0612345678"
            // passes, while "612345678" and "0033612345678" fail.
            String strError = RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
            if (RegionHelper.isIN()) {
                strError = RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA_INDIA);
            }

            if (sPhone.isEmpty()) {
                if (RegionHelper.isIN()) {
                    sErrorMessage += strError;
                }
            } else {
                if (RegionHelper.isIN() || EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_NEW_USER) {
                    if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
                        if (!addressValidator.checkLength(sPhone, RegionHelper.getCountryCode())) {
                            sErrorMessage += strError;
                        } else if (!addressValidator.checkValid(sPhone, RegionHelper.getCountryCode())) {
                            sErrorMessage += strError;
                        } else {
                            // A US number containing "(0" is rejected even when it passes the
                            // length and pattern checks.
                            if (RegionHelper.isUS()) {
                                if (sPhone.contains("(0")) {
                                    sErrorMessage += strError;
                                }
                            }

                            if (RegionHelper.isFR()) {
                                if (!sPhone.startsWith("0")
                                        || sPhone.startsWith("00")) {
                                    sErrorMessage += strError;
                                }
                            }
                        }
                    }
                }
            }

            if (knownFromSpinner != null) {
                if (knownFromSpinner.getVisibility() == View.VISIBLE) {
                    // While the spinner is shown, a null referrer or the values 999, -1 and 0
                    // count as no answer, and the how-did-you-hear prompt is added.
                    if (referrer == null
                            || 0 == referrer.compareToIgnoreCase("999") || 0 == referrer.compareToIgnoreCase("-1") || 0 == referrer.compareToIgnoreCase("0")) {
                        sErrorMessage += RegionHelper
                                .getString(R.string.TXT_HOW_YOU_HEAR_US_1) + " "
                                + RegionHelper.getString(R.string.TXT_HOW_YOU_HEAR_US_2)
                                + "\r\n";
                    }
                }
            }
            // Every collected problem goes into one dialog, and the caller receives null.
            if (!sErrorMessage.isEmpty()) {
                alertBoxAddress.setMessage(sErrorMessage);
                AlertDialog dialog = alertBoxAddress.create();
                dialog.show();

                return null;
            }

            // Blocked postcodes are checked only after all fields are valid. FR uses a different
            // dialog title, and every region uses the same message.
            if (isBlockedZip(sZipCode.trim(), sCounty.trim())) {
                if (RegionHelper.isFR()) {
                    alertBoxAddress.setTitle(R.string.DLG_TITLE_COUNTRY_ONLY);
                }
                alertBoxAddress.setMessage(RegionHelper
                        .getString(R.string.DLG_TEXT_COUNTRY_ONLY));
                AlertDialog dialog = alertBoxAddress.create();
                dialog.show();
                return null;
            }

            ShippingAddress addr = null;
            try {
                // Edit modes update the address-book entry found by the intent's "AddressIndex".
                // New-user mode updates the first address in the book. Anything else, a missing
                // entry or a lookup failure gets a new ShippingAddress. Fields not assigned below
                // keep their existing values on a reused instance.
                if (EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_EDIT_ADDRESS
                        || EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_SELFSERVICE_EDIT_ADDRESS) {
                    String id = getActivity().getIntent().getStringExtra("AddressIndex");
                    addr = Account.getAddressBook().findAddressByID(id);
                } else if (EditAddressActivity.getMode() == EditAddressActivity.EditAddressAction.ACTION_NEW_USER) {
                    ArrayList<ShippingAddress> addresses = Account.getAddressBook().getAddresses();
                    if (null != addresses && addresses.size() > 0) {
                        addr = addresses.get(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                addr = null;
            }
            if (addr == null) {
                addr = new ShippingAddress();
            }
            addr.firstName = sFirstName.trim();
            addr.lastName = sLastName.trim();
            addr.address1 = sAddress.trim();
            // via and streetNumber are written only in the via layout, county only for UK, IE and
            // IT, and country only for IE. Otherwise those fields keep their earlier values.
            if (usesViaAddressLayout()) {
                addr.via = sAddress1;
                addr.streetNumber = sNumeroCivico;
            }
            addr.address2 = sAddress2.trim();
            addr.address3 = sAddress3.trim();
            addr.address4 = sAddress4.trim();
            addr.city = sCity.trim();
            if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isIT()) {
                addr.county = sCounty.trim();
            }
            addr.state = sState.trim();
            addr.zipCode = sZipCode.trim();
            addr.phone = sPhone.trim();

            // A referrer that is not a number makes parseInt throw. The outer catch then logs it
            // and, since the message is empty by this point, returns null without showing a
            // dialog.
            addr.referredFromId = Integer.parseInt(referrer);
            if (RegionHelper.isIE()) {
                addr.country = sLanguageCode.trim();
            }
            return addr;
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
            // The collected messages are shown only when an exception interrupted validation after
            // something had already been added.
            if (!sErrorMessage.isEmpty()) {
                try {
                    alertBoxAddress.setMessage(sErrorMessage);
                    AlertDialog dialog = alertBoxAddress.create();
                    dialog.show();
                } catch (Exception ex) {

                }
            }
        }

        return null;
    }

    /**
     * In the IE region, postcode and length-filter rules follow the selected country through
     * zipValidationCode ("ie" or "gb"). Every other region uses its own country code.
     */
    private String getValidationCountryCode() {
        if (RegionHelper.isIE()) {
            return zipValidationCode;
        }
        return RegionHelper.getCountryCode();
    }

    /**
     * Attaches the saved "referralOther" text only when the referral code is 8, and clears it for
     * any other code, before the address is put in the cart. Failures are printed and ignored.
     */
    public void saveToCart(ShippingAddress shippingAddress) {
        try {
            if (shippingAddress.referredFromId == 8) {
                shippingAddress.referredFromOtherText = PreferenceStore.instance().getString("referralOther", "");
            } else {
                shippingAddress.referredFromOtherText = "";
            }
            CartManager.getInstance().putShippingAddress(shippingAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point that runs the same submit path as the continue button.
     */
    public void NavigateNext() {
        submitAddress();
    }

    /**
     * Shared text watcher that marks the form dirty, strips emoji and illegal characters from each
     * edit, and shows the clear icon while its field has text.
     */
    class InputSanitizingWatcher implements TextWatcher {
        EditText editText;

        public InputSanitizingWatcher(EditText field) {
            this.editText = field;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            markDirty(true);

            String sanitizedTxt = WrendaCommonUtils.removeEmoji(s.toString());
            if (sanitizedTxt != null) {
                sanitizedTxt = WrendaCommonUtils.removeIllegalCharactor(sanitizedTxt);
            }

            // Writes the cleaned text only when something was actually removed. The watcher
            // removes itself during the replace so that the edit it causes does not re-enter, and
            // the range end is the shorter of the two lengths, so it never runs past the current
            // text.
            if (!s.toString().equals(sanitizedTxt)) {
                editText.removeTextChangedListener(this);

                int offset = s.length() < editText.getText().length() ? s.length() : editText.getText().length();
                editText.getText().replace(0, offset, sanitizedTxt);
                editText.addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Reads the field rather than the Editable argument, so the icon reflects the text after
         * any replacement.
         */
        @Override
        public void afterTextChanged(Editable s) {
            boolean isEmpty = editText.getText().toString().equals("");
            editText.setCompoundDrawables(null, null, isEmpty ? null : clearIcon, null);
        }
    }

    class LengthLimitingWatcher extends InputSanitizingWatcher {

        public LengthLimitingWatcher(EditText field) {
            super(field);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            super.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            // Sanitizes again here because the base class may already have replaced the text, and
            // the length check needs the cleaned value.
            int maxlength = DeveloperPreferences.getAddressFieldLimit(DeveloperPreferences.FBYAddressFieldType.FieldAddr1);

            // Sanitizing the input text
            String sanitizedTxt = WrendaCommonUtils.removeEmoji(s.toString());
            if (sanitizedTxt != null) {
                sanitizedTxt = WrendaCommonUtils.removeIllegalCharactor(sanitizedTxt);
            }

            try {
                // Over the limit, the text is cut to the limit. For example, with a limit of 35, a
                // 40-character text keeps its first 35 characters, with the cursor at the end. The
                // field is tagged "isExceed" and the tip is shown beside it. The watcher is
                // detached around setText so the truncation does not trigger itself.
                if (sanitizedTxt.length() > maxlength) {
                    editText.removeTextChangedListener(this);
                    editText.setText(sanitizedTxt.substring(0, maxlength));
                    editText.setSelection(maxlength);
                    editText.setTag("isExceed");

                    setPasswordTipVisible(true);
                    scrollToPasswordTip(editText);

                    editText.addTextChangedListener(this);
                } else {
                    editText.setTag("");
                    exceededView = null;
                    setPasswordTipVisible(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
        }
    }

    /**
     * Hides the soft keyboard using the first-name field as the anchor view. Any failure is
     * ignored.
     */
    public void cleanSoftKeyboard() {
        try {
            DeviceUtils.hideSoftKeyboard(getContext(), firstNameField);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when either argument is empty. Otherwise the whole string must match the
     * pattern. For example, "BT.*" matches "BT1 1AA" but not "XBT1".
     */
    private boolean matchesPattern(String aString, String aPattern) {
        if (TextUtils.isEmpty(aString) || TextUtils.isEmpty(aPattern)) {
            return false;
        }

        // The pattern is compiled again on every call, and an invalid pattern throws
        // PatternSyntaxException to the caller.
        Pattern pattern = Pattern.compile(aPattern);

        return pattern.matcher(aString).matches();
    }

    /**
     * Checks the postcode against each blocked entry and stops at the first hit. An empty entry
     * blocks any postcode. A non-empty entry blocks only a non-empty postcode that fully matches
     * it. A null list never blocks. The county argument is not used in the check.
     */
    private boolean isBlockedZip(String aZip, String aCounty) {
        boolean bResult = false;
        ArrayList<String> aBlockZips = getBlockedZips();
        if (aBlockZips != null) {
            for (String aBlockZip : aBlockZips) {
                if (!TextUtils.isEmpty(aBlockZip)) {
                    if (TextUtils.isEmpty(aZip)) {
                        bResult = false;
                    } else {
                        bResult = matchesPattern(aZip, aBlockZip);
                    }
                } else {
                    bResult = true;
                }
                if (bResult) {
                    break;
                }
            }
        }

        return bResult;
    }

    /**
     * In the IE region the block list belongs to the selected country entry. Elsewhere it comes
     * from DeveloperPreferences. Either source can yield null, which isBlockedZip treats as
     * nothing blocked.
     */
    private ArrayList<String> getBlockedZips() {
        ArrayList<String> blockZips = null;

        if (RegionHelper.isIE()) {
            Country currentItem = (Country) countrySpinner.getSelectedItem();
            if (currentItem != null) {
                blockZips = currentItem.blockZips;
            }
        } else {
            blockZips = DeveloperPreferences.getBlockZips();
        }

        return blockZips;
    }

}
