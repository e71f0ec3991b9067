/*
 * Builds and runs a form where the user corrects a shipping address after a verification pass.
 * onCreate reads the verify and address2 modes from the launching intent and takes the shared
 * validation address from SmartyStreetsAPIHelper. initViews then sets up each field and fills it
 * from that address. It flags the fields listed in the correction option map, and lays the fields
 * out in rows in the order given by the region's ADDRESS_ORDER string. Continue runs
 * validateAddress and sends the result back through loopValidateAddress; handleContinueOperation
 * runs submitAddress, which saves preferences, stores the address on the cart and records whether
 * the corrected address was accepted unchanged. View tags carry shared state: integer 1 marks a
 * missing field, integer 2 marks a corrected field, and the string "isExceed" marks an address
 * line that was cut at its length limit.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AddressFields;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.PhoneNumberWatcher;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.CustomScrollView;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.home.ServerDevelopModeActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.BaseSpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.CitySpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.LinearBoxView;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateEntry;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateSpinnerAdapter;

import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * NavigateNext passes this fragment to loopValidateAddress as the IAfterValidationOperation
 * callback. The hosting activity is later cast to VerifyAddressActivity, so the fragment only
 * works inside that activity.
 */
public class AddressUpdateFragment extends BaseFragment implements SmartyStreetsAPIHelper.IAfterValidationOperation {

    /**
     * Cached in onCreate. It is used for the spinner adapters, the validation dialogs, setResult,
     * and the final cast to VerifyAddressActivity in storeAddressAndProceed.
     */
    private Activity activity;

    /**
     * Taken from the helper singleton in onCreate. It fills the form only for a logged-in account,
     * and validateAddress clones it as the base of the address it returns, so fields the form does
     * not edit carry through.
     */
    private ShippingAddress validationAddress;
    private TextView noticeTitle;
    /**
     * Reassigned once per field in initViews, always from the same system drawable with its
     * intrinsic bounds. The touch handlers and watchers read this field when they run, not a copy,
     * so they all see the last assignment.
     */
    private Drawable clearDrawable;
    /**
     * The tip overlay that shows the "address too long" message. It is set only when
     * setupAddressTip runs for the IN region and stays null elsewhere, which is why
     * setPasswordTipVisible checks it for null.
     */
    private LinearLayout passwordTipContainer;
    private TextView passwordTipMessage;
    /**
     * Read from the first name field before any field is flagged, so resetFieldStyle can restore
     * the normal look after flagMissingEdit has turned a field red and bold.
     */
    int hintColor;
    int textColor;
    /**
     * Assigned after the phone watcher is attached. The watcher only reaches it after later text
     * changes, and it does so inside a try block.
     */
    private ImageButton phoneHelpButton;
    private ArrayAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Receives the layout-change listener that keeps the focused field in view, and the
     * scroll-state listener that hides and re-shows the length tip.
     */
    private CustomScrollView scrollView;

    // Orderable address fields.
    private RelativeLayout phoneLayout;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText address1Field;
    /**
     * Street-number input, shown only when needsSplitAddress is true. In that mode address1Field
     * holds the via part, and the two are joined into address1 when the form is submitted.
     */
    private EditText numeroCivicoField;

    private AutoCompleteTextView address1AutoField;

    private EditText address2Field;
    private EditText address3Field;
    private EditText address4Field;
    private EditText cityField;
    private EditText countyField;
    /**
     * Used in the US, IT and IN regions; stateEditField is used in every other region. The same
     * region test is repeated in initViews, getFieldView and validateAddress, and the three must
     * stay in step.
     */
    private Spinner stateSpinner;
    private EditText stateEditField;
    private EditText zipField;
    private EditText phoneField;
    /**
     * Takes the place of cityField when the selected state entry has a non-empty city list.
     * validateAddress reads whichever of the two is visible.
     */
    private Spinner citySpinner;

    /**
     * An EditText used as a notice label. In FR it sits inline with no background; in other
     * regions it only gets a click listener that shows a toast.
     */
    private EditText zipNoticeView;

    public Button continueButton;

    /**
     * Maps each correction action to the address options that action covers. CORRECT_AND_NOTICE
     * entries are flagged as corrected and CORRECT_ERROR_MESSAGE entries as missing, and
     * storeAddressAndProceed checks whether the CORRECT_AND_NOTICE list is empty.
     */
    private HashMap<SmartyStreetsAPIHelper.AddressCorrectionActionEnum, ArrayList<SmartyStreetsAPIHelper.AddressOptionEnum>> correctionOptionMap = SmartyStreetsAPIHelper.getsInstance().getOptionMap();

    /**
     * The same formatter is used for the zip and the phone. The zip key is the country code plus
     * "ZIP" and the phone key is the bare country code.
     */
    protected AddressFormatter addressFormatter = new AddressFormatter();

    /**
     * Updated on every state spinner selection with the selected entry's code.
     */
    private String selectedStateCode = "";

    /**
     * These defaults apply only when the intent has no extras at all. A bundle that lacks a key
     * makes getSerializable return null, so the mode becomes null.
     */
    private VerifyAddressActivity.VerifyMode verifyMode = VerifyAddressActivity.VerifyMode.UPDATE_ADDRESS;
    private VerifyAddressActivity.Address2Mode address2Mode = VerifyAddressActivity.Address2Mode.NORMAL_ADDRESS2;

    /**
     * Links correction options to the EditText that gets flagged. It is filled during the
     * logged-in prefill; numeroCivicoField is put under ADDRESS1 first and then replaced by
     * address1Field, so the flagging loops only ever mark address1, address2, city and zip.
     */
    HashMap<SmartyStreetsAPIHelper.AddressOptionEnum, EditText> fieldByOption = new HashMap<SmartyStreetsAPIHelper.AddressOptionEnum, EditText>();

    private String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};

    /**
     * Resolved when the fragment is created, from the application instance, and used as the tip
     * message colour.
     */
    private int missingColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrRed);
    /**
     * The field the length tip was last placed against. onScrollEnd re-shows the tip there, and
     * AddressLineWatcher clears it when the line is back within its limit.
     */
    private View pendingFocusView = null;
    /**
     * Set when the user edits a field flagged as corrected (tag 2), changes a tag-2 state spinner,
     * or picks a city. storeAddressAndProceed turns it into the cart's corrected-accepted flag,
     * and initViews resets it to false as its last step.
     */
    protected boolean addressChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            verifyMode = (VerifyAddressActivity.VerifyMode) bundle.getSerializable("VerifyAddressMode");
            address2Mode = (VerifyAddressActivity.Address2Mode) bundle.getSerializable("Address2Mode");
        }

        validationAddress = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.address_update_fragment, container, false);
            initViews(view);
            return view;
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SmartyStreetsAPIHelper.getsInstance().trackAddressVerificationAB(SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr(),
                "update", CartManager.getInstance().getGuid());
    }

    @Override
    protected void release() {
        adapter = null;
        itemClickListener = null;
    }

    @Override
    public void handleContinueOperation() {
        submitAddress();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        noticeTitle = (TextView) view.findViewById(R.id.update_address_notice_title);
        // Picks the notice text by priority: match code "D", then "S", then the address2-only
        // mode, then validation string "B", and otherwise a default. A footnote value of "AAM3"
        // then overrides all of these, and each of the three special messages also enlarges the
        // title to 19sp.
        if (noticeTitle != null) {
            String messageString = null;

            if ("D".equals(SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode())) {
                messageString = RegionHelper.getString(R.string.UPDATE_ADDRESS_MESSAGE_D);
                noticeTitle.setTextSize(19);
            } else if ("S".equals(SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode())) {
                messageString = RegionHelper.getString(R.string.UPDATE_ADDRESS_MESSAGE_S);
                noticeTitle.setTextSize(19);
            } else if (address2Mode == VerifyAddressActivity.Address2Mode.NEED_ADDRESS2_NO_OTHER_ERROR) {
                messageString = RegionHelper.getString(R.string.VERIFY_ADDRESS_ONLY_ERROR_MESSAGE);
            }else if(TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())){
                messageString = RegionHelper.getString(R.string.VERIFY_ADDRESS_CORRECT_ERROR_MESSAGE_B);
            } else {
                messageString = RegionHelper.getString(R.string.VERIFY_ADDRESS_CORRECT_ERROR_MESSAGE);
            }

            if ("AAM3".equals(SmartyStreetsAPIHelper.getsInstance().getDpvFootnotes())) {
                messageString = RegionHelper.getString(R.string.UPDATE_ADDRESS_MESSAGE_AAM3);
                noticeTitle.setTextSize(19);
            }

            SpannableString content = new SpannableString(messageString);
            String needSetColorString = RegionHelper.getString(R.string.VERIFY_ADDRESS_NEED_RED_STRING);
            // Colours the first place the highlight string appears; if it does not appear, no span
            // is added. For example, pos 10 and a length of 5 colour characters 10 to 14, because
            // the end index 15 is exclusive.
            int pos = messageString.indexOf(needSetColorString);
            if (pos != -1) {
                int end = pos + needSetColorString.length();
                content.setSpan(new ForegroundColorSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.update_address_missing_color)), pos, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            noticeTitle.setText(content);
        }

        scrollView = (CustomScrollView) view.findViewById(R.id.scrollview1);
        // Runs whenever the scroll view's bounds change, for example when the soft keyboard
        // resizes it. The first name field's bottom is used as the height of one row: with a
        // bottom of 120px and 60dp equal to 120px, address2 scrolls to 120*2+120 = 360.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (address1AutoField.isFocused() || address1Field.isFocused()) {
                    scrollView.smoothScrollTo(0, firstNameField.getBottom() + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 55));
                } else if (firstNameField.isFocused() || lastNameField.isFocused()) {
                    scrollView.smoothScrollTo(0, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 50));
                }else if (address2Field.isFocused()) {
                    scrollView.smoothScrollTo(0, firstNameField.getBottom() * 2 + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 60));
                }else if (address3Field.isFocused()) {
                    scrollView.smoothScrollTo(0, firstNameField.getBottom() * 3 + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 65));
                }else if (address4Field.isFocused()) {
                    scrollView.smoothScrollTo(0, firstNameField.getBottom() * 4 + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 70));
                }else if (stateSpinner.isFocused() || stateEditField.isFocused() || zipField.isFocused() || phoneField.isFocused()) {
                    scrollView.smoothScrollTo(0, firstNameField.getBottom() * 5 + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 75));
                }
            }
        });

        LinearLayout addressFieldsLayout = (LinearLayout) view.findViewById(R.id.addressFieldLayout);
        LinearBoxView linearBoxView = (LinearBoxView) view.findViewById(R.id.addressFieldBox);
        // Add the orderable fields in the order returned from RegionHelper.
        View previousView = null;

        // Each text field below follows the same setup: no extract UI, an input type, an optional
        // length limit, a hidden clear icon, a touch handler for the icon, and a sanitizing text
        // watcher.
        firstNameField = (EditText) view.findViewById(R.id.shippingaddress_firstname);
        firstNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        firstNameField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        firstNameField.setFilters(new InputFilter[]{new AddressFields.AngleBracketFilter()});
        // Bounds must be set because setCompoundDrawables, unlike the intrinsic-bounds variant,
        // draws a drawable using the bounds it already has.
        clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        // The clear icon starts hidden. FieldTextWatcher shows it as the right drawable once the
        // field has text, and the touch handler checks for that right drawable.
        firstNameField.setCompoundDrawables(null, null, null, null);
        if (firstNameField != null) {
            // Starts with the account's first name; the logged-in prefill below overwrites it when
            // the validation address has a non-empty first name.
            firstNameField.setText(Account.getAccountFirstName());
            hintColor = firstNameField.getCurrentHintTextColor();
            textColor = firstNameField.getCurrentTextColor();
            // Handles a tap on the clear icon, only on ACTION_UP and only while the icon is shown.
            // The hit zone is the icon's width inside the right padding: with a width of 600,
            // padding 20 and an icon width of 40, a touch at x > 540 clears the field.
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

                    if (event.getX() > firstNameField.getWidth() - firstNameField.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                        firstNameField.setText("");
                        firstNameField.setCompoundDrawables(null, null, null, null);
                    }
                    // Only the first name handler asks for focus after a touch. It returns false
                    // like the others, so the EditText still handles the touch itself.
                    firstNameField.requestFocus();
                    return false;
                }
            });
            firstNameField.addTextChangedListener(new FieldTextWatcher(firstNameField));
        }

        lastNameField = (EditText) view.findViewById(R.id.shippingaddress_lastname);
        lastNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        lastNameField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        lastNameField.setFilters(new InputFilter[]{new AddressFields.AngleBracketFilter()});
        clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        lastNameField.setCompoundDrawables(null, null, null, null);
        if (lastNameField != null) {
            lastNameField.setText(Account.getAccountLastName());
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

                    if (event.getX() > lastNameField.getWidth() - lastNameField.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                        lastNameField.setText("");
                        lastNameField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            lastNameField.addTextChangedListener(new FieldTextWatcher(lastNameField));
        }

        address1Field = (EditText) view.findViewById(R.id.shippingaddress_address1);
        address1Field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        address1Field.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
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

                    if (event.getX() > address1Field.getWidth() - address1Field.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                        address1Field.setText("");
                        address1Field.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            // In IN, AddressLineWatcher adds a length limit with a tip on top of the usual
            // sanitizing; other regions use the plain watcher.
            address1Field.addTextChangedListener(RegionHelper.isIN() ? new AddressLineWatcher(address1Field) : new FieldTextWatcher(address1Field));
        }

        numeroCivicoField = (EditText) view.findViewById(R.id.shippingaddress_numerocivico);
        // The null check allows a layout that has no street-number view. Its visibility follows
        // needsSplitAddress, and the same test removes NUMERO_CIVICO from the row order.
        if (numeroCivicoField != null) {
            numeroCivicoField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS|InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            DeveloperPreferences.setAddressFieldLimit(numeroCivicoField, DeveloperPreferences.FBYAddressFieldType.FieldAddr1);

            numeroCivicoField.setCompoundDrawables(null, null, null, null);
            // A temporary mapping: when the logged-in prefill runs it puts address1Field under the
            // same key, so only the via field gets flagged.
            fieldByOption.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1, numeroCivicoField);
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

                    if (event.getX() > numeroCivicoField.getWidth() - numeroCivicoField.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                        numeroCivicoField.setText("");
                        numeroCivicoField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            numeroCivicoField.addTextChangedListener(new FieldTextWatcher(numeroCivicoField));

            if (needsSplitAddress()) {
                numeroCivicoField.setVisibility(View.VISIBLE);
            } else {
                numeroCivicoField.setVisibility(View.GONE);
            }
        }

        address2Field = (EditText) view.findViewById(R.id.shippingaddress_address2);
        address2Field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        address2Field.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        address2Field.setCompoundDrawables(null, null, null, null);
        // In both address2-required modes the hint changes to the missing-address2 prompt, so the
        // empty field itself tells the user what is needed.
        if (address2Mode == VerifyAddressActivity.Address2Mode.NEED_ADDRESS2 || address2Mode == VerifyAddressActivity.Address2Mode.NEED_ADDRESS2_NO_OTHER_ERROR) {
            address2Field.setHint(R.string.VERIFY_ADDRESS_UPDATE_ADDRESS2_MISSING_HINT);
        }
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

                        if (event.getX() > address2Field.getWidth() - address2Field.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                            address2Field.setText("");
                            address2Field.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                    return false;
                }
            });
            address2Field.addTextChangedListener(RegionHelper.isIN() ? new AddressLineWatcher(address2Field) : new FieldTextWatcher(address2Field));
        }

        address3Field = (EditText) view.findViewById(R.id.shippingaddress_address3);
        address3Field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        address3Field.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS|InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        DeveloperPreferences.setAddressFieldLimit(address3Field, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);

        clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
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

                        if (event.getX() > address3Field.getWidth() - address3Field.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                            address3Field.setText("");
                            address3Field.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                    return false;
                }
            });
            address3Field.addTextChangedListener(new FieldTextWatcher(address3Field));
        }

        address4Field = (EditText) view.findViewById(R.id.shippingaddress_address4);
        address4Field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        address4Field.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        DeveloperPreferences.setAddressFieldLimit(address4Field, DeveloperPreferences.FBYAddressFieldType.FieldAddr4);
        clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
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

                        if (event.getX() > address4Field.getWidth() - address4Field.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                            address4Field.setText("");
                            address4Field.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                    return false;
                }
            });
            address4Field.addTextChangedListener(RegionHelper.isIN() ? new AddressLineWatcher(address4Field) : new FieldTextWatcher(address4Field));
        }
        setupAddressTip(view);

        address1AutoField = (AutoCompleteTextView) view.findViewById(R.id.shippingaddress_address1_auto);
        address1AutoField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        DeveloperPreferences.setAddressFieldLimit(address1AutoField, DeveloperPreferences.FBYAddressFieldType.FieldAddr2);
        clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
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

                        if (event.getX() > address1AutoField.getWidth() - address1AutoField.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                            address1AutoField.setText("");
                            address1AutoField.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                    return false;
                }
            });
            address1AutoField.addTextChangedListener(new FieldTextWatcher(address1AutoField));
        }

        cityField = (EditText) view.findViewById(R.id.shippingaddress_city);
        cityField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        cityField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        DeveloperPreferences.setAddressFieldLimit(cityField, DeveloperPreferences.FBYAddressFieldType.FieldCity);
        clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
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

                    if (event.getX() > cityField.getWidth() - cityField.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                        cityField.setText("");
                        cityField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            cityField.addTextChangedListener(new FieldTextWatcher(cityField));
        }

        countyField = (EditText) view.findViewById(R.id.shippingaddress_county);
        countyField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        countyField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS|InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        DeveloperPreferences.setAddressFieldLimit(countyField, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);

        clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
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

                    if (event.getX() > countyField.getWidth() - countyField.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                        countyField.setText("");
                        countyField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            countyField.addTextChangedListener(new FieldTextWatcher(countyField));
        }

        // The last assignment of clearDrawable. Every handler and watcher reads the field at run
        // time, so this instance is the one they all use.
        clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());

        zipField = (EditText) view.findViewById(R.id.shippingaddress_zipcode);
        zipField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // UK, IE and NL get a text keyboard with capital letters for alphanumeric postcodes; every
        // other region gets the phone keypad.
        if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isNL()) {
            zipField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        } else {
            zipField.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        zipField.setCompoundDrawables(null, null, null, null);
        InputFilter[] zipFieldFilter = new InputFilter[1];
        // The length cap comes from the formatter's rule for this country's zip.
        zipFieldFilter[0] = new InputFilter.LengthFilter(addressFormatter.maxLength(RegionHelper.getCountryCode() + "ZIP"));
        zipField.setFilters(zipFieldFilter);

        DeveloperPreferences.setAddressFieldLimit(zipField, DeveloperPreferences.FBYAddressFieldType.FieldZip);

        zipField.addTextChangedListener(new TextWatcher() {

            // Reformats the zip after each edit. The listener removes itself before rewriting the
            // text and adds itself back afterwards; otherwise the rewrite would call it again. The
            // clear icon shows whenever the formatted text is not empty.
            public void afterTextChanged(Editable s) {
                try {
                    if (TextUtils.isEmpty(s.toString())) {
                        zipField.setCompoundDrawables(null, null, null, null);
                        return;
                    }
                    String formatted = addressFormatter.format(s.toString(),
                            RegionHelper.getCountryCode() + "ZIP");
                    if (!formatted.equals(s.toString())) {
                        zipField.removeTextChangedListener(this);
                        s.clear();
                        s.append(formatted);
                        zipField.addTextChangedListener(this);
                    }
                    boolean empty = formatted.equals("");
                    zipField.setCompoundDrawables(null, null, empty ? null : clearDrawable, null);
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // A zip flagged missing (tag 1) gets its normal style back on the first edit; a zip
            // flagged corrected (tag 2) marks the address as changed.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (zipField.getTag() != null && (int) zipField.getTag() == 1) {
                    resetFieldStyle(zipField);
                } else if (zipField.getTag() != null && (int) zipField.getTag() == 2) {
                    setAddressChanged(true);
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

                    if (event.getX() > zipField.getWidth() - zipField.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                        zipField.setText("");
                        zipField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
        }

        phoneLayout = (RelativeLayout) view.findViewById(R.id.phonenumber_linearlayout);
        phoneField = (EditText) view.findViewById(R.id.shippingaddress_phone_number);
        if (RegionHelper.isIN()) {
            phoneField.setHint(R.string.TXT_PHONE);
        }
        phoneField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // The phone cap is keyed by the bare country code, while the zip key adds "ZIP".
        int maxLength = addressFormatter.maxLength(RegionHelper.getCountryCode());
        InputFilter[] phoneFieldFilter = new InputFilter[1];

        phoneFieldFilter[0] = new InputFilter.LengthFilter(maxLength);

        // In phone-number debug mode no length filter is set, so the user can type a number of any
        // length.
        if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
            phoneField.setFilters(phoneFieldFilter);
        }
        phoneField.setCompoundDrawables(null, null, null, null);

        if (RegionHelper.isUK() || RegionHelper.isIE()) {
            phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        phoneField.addTextChangedListener(new PhoneNumberWatcher(phoneField, addressFormatter) {
            // The base watcher runs first. A non-empty formatted number shows the clear icon and
            // hides the help button, and an empty one does the reverse. Text that is empty is
            // skipped, so the icon is hidden only by the touch handler.
            public synchronized void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                try {
                    if (TextUtils.isEmpty(s.toString())) {
                        return;
                    }
                    if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
                        boolean empty = m_phoneNumberFormatter.format(s.toString(), RegionHelper.getCountryCode()).equals("");
                        phoneField.setCompoundDrawables(null, null, empty ? null : clearDrawable, null);
                        phoneHelpButton.setVisibility(empty ? View.VISIBLE : View.GONE);
                    }
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // Only a phone tagged 2 marks the address as changed. No correction option maps to
                // the phone field, so the flagging loops never set such a tag.
                if (phoneField.getTag() != null && (int) phoneField.getTag() == 2) {
                    setAddressChanged(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                super.beforeTextChanged(s, start, count, after);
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

                    if (event.getX() > phoneField.getWidth() - phoneField.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                        phoneField.setText("");
                        phoneField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
        }

        phoneHelpButton = (ImageButton) view.findViewById(R.id.btnPhoneNumberHelp);
        // The help button is hidden in IN; in other regions it opens a dialog with the phone help
        // text.
        if (RegionHelper.isIN()) {
            phoneHelpButton.setVisibility(View.GONE);
        }
        if (phoneHelpButton != null) {
            phoneHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_TITLE));
                    alertDialogBuilder.setPositiveButton(R.string.TXT_OK, null);
                    alertDialogBuilder.setMessage(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_MSG));
                    alertDialogBuilder.create().show();
                }
            });
        }

        citySpinner = (Spinner) view.findViewById(R.id.shippingaddress_city_spinner);
        stateSpinner = (Spinner) view.findViewById(R.id.shippingaddress_state_spinner);
        stateEditField = (EditText) view.findViewById(R.id.shippingaddress_state_edittext);

        // The same StateEntry.statesUSA list backs the spinner in the US, IT and IN regions. Every
        // other region gets a free-text state with the FieldAddr3 limit.
        if(!(RegionHelper.isUS() || RegionHelper.isIT() || RegionHelper.isIN())){
            stateEditField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            DeveloperPreferences.setAddressFieldLimit(stateEditField, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);
            stateEditField.setCompoundDrawables(null, null, null, null);
            if (stateEditField != null) {
                stateEditField.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (stateEditField.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }

                        if (event.getX() > stateEditField.getWidth() - stateEditField.getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                            stateEditField.setText("");
                            stateEditField.setCompoundDrawables(null, null, null, null);
                        }
                        return false;
                    }
                });
                stateEditField.addTextChangedListener(new FieldTextWatcher(stateEditField));
            }
        } else {
            StateSpinnerAdapter stateAdapter = new StateSpinnerAdapter(activity, R.layout.sp_item_edit_text, StateEntry.statesUSA(), stateSpinner);
            // The adapter starts with correction state 0. The edit-text click handler below writes
            // 0 back once a flagged spinner is tapped.
            stateAdapter.setInititlizeMissingCorrction(0);
            stateAdapter.setListener(new BaseSpinnerAdapter.EditTextClickListener() {
                @Override
                public void onEditTextClick(EditText editText) {
                    // Tapping the adapter's edit text opens the spinner. A tag-1 spinner has its
                    // missing mark cleared, and a tag-2 spinner also marks the address as changed.
                    stateSpinner.performClick();
                    if (stateSpinner.getTag() != null && (int) stateSpinner.getTag() == 1) {
                        ((StateSpinnerAdapter) stateSpinner.getAdapter()).setInititlizeMissingCorrction(0);
                    } else if (stateSpinner.getTag() != null && (int) stateSpinner.getTag() == 2) {
                        setAddressChanged(true);
                        ((StateSpinnerAdapter) stateSpinner.getAdapter()).setInititlizeMissingCorrction(0);
                    }
                }
            });
            stateSpinner.setAdapter(stateAdapter);
            stateAdapter.setOnStateSpinnerChangedListener(new StateSpinnerAdapter.StateChangeListener() {
                @Override
                public void onChanged() {
                    if (stateSpinner.getTag() != null && (int) stateSpinner.getTag() == 2) {
                        setAddressChanged(true);
                    }
                }
            });

            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    // Stores the selected state code and picks the city control. A non-empty city
                    // list swaps in a new city spinner adapter, an empty list brings back the
                    // free-text city field, and a null list leaves both as they are.
                    selectedStateCode = ((StateEntry) stateSpinner.getSelectedItem()).code;
                    ArrayList<String> ary_city = ((StateEntry) stateSpinner.getSelectedItem()).cities;
                    AppLogger.d("AddressUpdateFragment", "stateAdapter onChanged--->ary_city = " + ((StateEntry) stateSpinner.getSelectedItem()).cities);


                    if (ary_city != null) {
                        if (ary_city.size() > 0) {
                            citySpinner.setVisibility(View.VISIBLE);
                            cityField.setVisibility(View.GONE);
                            CitySpinnerAdapter cityAdapter = new CitySpinnerAdapter(activity, R.layout.sp_item_edit_text, ary_city);
                            cityAdapter.setListener(new BaseSpinnerAdapter.EditTextClickListener() {
                                @Override
                                public void onEditTextClick(EditText editText) {
                                    citySpinner.performClick();
                                }
                            });
                            citySpinner.setAdapter(cityAdapter);
                            // Any city pick marks the address as changed; no tag is checked here.
                            cityAdapter.setOnCitySpinnerChangedListener(new CitySpinnerAdapter.OnCitySpinnerChangedListener() {
                                @Override
                                public void onChanged() {
                                    setAddressChanged(true);
                                }
                            });
                        } else {
                            citySpinner.setVisibility(View.GONE);
                            cityField.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        // Only a logged-in account with a validation address is prefilled. The correction flags
        // are applied only in this branch, so other users see an unflagged form.
        if(Account.hasLogin() && validationAddress != null){
            if (!TextUtils.isEmpty(validationAddress.firstName) && firstNameField != null)
                firstNameField.setText(validationAddress.firstName);
            if (!TextUtils.isEmpty(validationAddress.lastName) && lastNameField != null)
                lastNameField.setText(validationAddress.lastName);
            if (!TextUtils.isEmpty(validationAddress.address1) && address1Field != null)
                address1Field.setText(validationAddress.address1);

            if (needsSplitAddress()) {
                if (!TextUtils.isEmpty(validationAddress.via)) {
                    address1Field.setText(validationAddress.via);
                } else if (!TextUtils.isEmpty(validationAddress.address1) && address1Field != null) {
                    address1Field.setText(validationAddress.address1);
                    if (address1AutoField != null) {
                        address1AutoField.setText(validationAddress.address1);
                    }
                }

                if (!TextUtils.isEmpty(validationAddress.streetNumber) && numeroCivicoField != null) {
                    numeroCivicoField.setText(validationAddress.streetNumber);
                }
            } else if (!TextUtils.isEmpty(validationAddress.address1) && address1Field != null) {
                address1Field.setText(validationAddress.address1);
            }
            if (address1Field != null) {
                // Maps ADDRESS1 to address1Field, replacing the earlier street-number mapping, so
                // an address1 correction flags the via field.
                fieldByOption.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1, address1Field);
            }

            if (!TextUtils.isEmpty(validationAddress.address2) && address2Field != null)
                address2Field.setText(validationAddress.address2);
            if (address2Field != null) {
                fieldByOption.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2, address2Field);
            }

            if (!TextUtils.isEmpty(validationAddress.address3) && address3Field != null)
                address3Field.setText(validationAddress.address3);
            if (!TextUtils.isEmpty(validationAddress.address4) && address4Field != null)
                address4Field.setText(validationAddress.address4);
            if (!TextUtils.isEmpty(validationAddress.city) && cityField != null)
                cityField.setText(validationAddress.city);
            if (cityField != null) {
                fieldByOption.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_CITY, cityField);
            }

            if (!TextUtils.isEmpty(validationAddress.county) && countyField != null)
                countyField.setText(validationAddress.county);
            if (!TextUtils.isEmpty(validationAddress.zipCode) && zipField != null)
                zipField.setText(validationAddress.zipCode);
            if (zipField != null) {
                fieldByOption.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ZIPCODE, zipField);
            }
            if (!TextUtils.isEmpty(validationAddress.phone) && phoneField != null)
                phoneField.setText(validationAddress.phone);

            // Selects the first entry whose code matches the stored state, ignoring case. For a
            // stored "ca" matching the entry at index 4, the spinner selects 4 and its
            // item-selected listener then rebuilds the city control.
            if (RegionHelper.isUS() || RegionHelper.isIT() || RegionHelper.isIN()) {
                for (int i = 0; i < StateEntry.statesUSA().size(); i++) {
                    if (validationAddress.state != null && validationAddress.state.compareToIgnoreCase(StateEntry.statesUSA().get(i).code) == 0) {
                        if (stateSpinner != null) {
                            stateSpinner.setSelection(i);
                            break;
                        }
                    }
                }
            } else if (validationAddress.state != null && stateEditField != null) {
                stateEditField.setText(validationAddress.state);
            }


            // Marks every field listed under CORRECT_AND_NOTICE with tag 2, so an edit counts
            // against accepting the correction. The state option tags the spinner instead, because
            // state has no entry in fieldByOption.
            for (SmartyStreetsAPIHelper.AddressOptionEnum option : correctionOptionMap.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_AND_NOTICE)) {
                if (option == SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE) {
                    stateSpinner.setTag(2);
                    flagCorrectSpinner(stateSpinner);
                }
                EditText field = fieldByOption.get(option);
                if (field != null) {
                    flagCorrectEdit(field);
                }
            }


            // Runs after the corrected loop, so a field listed under both actions ends with tag 1.
            // It is shown red and bold until the user edits it.
            for (SmartyStreetsAPIHelper.AddressOptionEnum option : correctionOptionMap.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE)) {
                if (option == SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE) {
                    stateSpinner.setTag(1);
                    flagMissingSpinner(stateSpinner);
                }
                EditText field = fieldByOption.get(option);
                if (field != null) {
                    flagMissingEdit(field);
                }
            }
        }

        zipNoticeView = (EditText) view.findViewById(R.id.frZipNoticeView);
        zipNoticeView.setVisibility(View.GONE);
        if (RegionHelper.isFR()) {
            zipNoticeView.setVisibility(View.VISIBLE);
            zipNoticeView.setText(getResources().getString(R.string.TXT_NOTICE_COUNTRY));
            zipNoticeView.setTextSize(14);
            zipNoticeView.setGravity(Gravity.CENTER);

            // setBackground exists only from API 16; older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                zipNoticeView.setBackground(null);
            } else {
                zipNoticeView.setBackgroundDrawable(null);
            }
        } else {
            zipNoticeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToastHelper.makeText(getActivity(), getString(R.string.TXT_NOTICE_COUNTRY), Toast.LENGTH_SHORT).show();
                }
            });
        }

        continueButton = (Button) view.findViewById(R.id.shipping_address_newaddress_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigateNext();
            }
        });
        continueButton.setText(R.string.TXT_SHIP_TO_THIS_ADDRESS);

        // Each view is detached from the static layout because an Android view can have only one
        // parent, and addRow below gives it a new one.
        addressFieldsLayout.removeView(firstNameField);
        addressFieldsLayout.removeView(lastNameField);
        addressFieldsLayout.removeView(address1Field);
        addressFieldsLayout.removeView(address1AutoField);
        addressFieldsLayout.removeView(address2Field);
        addressFieldsLayout.removeView(address3Field);
        addressFieldsLayout.removeView(address4Field);
        addressFieldsLayout.removeView(cityField);
        addressFieldsLayout.removeView(citySpinner);
        addressFieldsLayout.removeView(countyField);
        addressFieldsLayout.removeView(stateSpinner);
        addressFieldsLayout.removeView(stateEditField);
        addressFieldsLayout.removeView(zipField);
        addressFieldsLayout.removeView(phoneLayout);
        addressFieldsLayout.removeView(zipNoticeView);
        addressFieldsLayout.removeView(continueButton);

        // Rows are separated by '#' and the fields in a row by '|'; a name may be wrapped in
        // brackets. For a value such as "FIRST_NAME|LAST_NAME#ADDRESS1#CITY|[ZIP]#PHONE" outside
        // IN, removing "#PHONE" leaves three rows, and "[ZIP]" is read as ZIP.
        String addressOrder = RegionHelper.getString(R.string.ADDRESS_ORDER);
        if (!RegionHelper.isIN()) {
            addressOrder = addressOrder.replace("#PHONE", "");
        }

        if (!needsSplitAddress()) {
            addressOrder = addressOrder.replace("#NUMERO_CIVICO", "");
        }

        String[] addressRows = addressOrder.split("#");
        for (int i = 0; i < addressRows.length; i++) {
            String row = addressRows[i];
            String[] fieldNames = row.split("\\|");
            ArrayList<View> viewList = new ArrayList<View>();
            for (int j = 0; j < fieldNames.length; j++) {
                String fieldName = fieldNames[j];
                if (fieldName.contains("[")) {
                    fieldName = fieldName.substring(1, fieldName.indexOf("]"));
                }
                // Every name must be an AddressFields.AddressField constant, or valueOf throws and
                // onCreateView returns a null view.
                AddressFields.AddressField field = AddressFields.AddressField.valueOf(fieldName);
                View fieldView = getFieldView(field);
                if (fieldView != null) {
                    viewList.add(fieldView);
                    // The city spinner shares the city row so either control can show there; only
                    // cityField joins the focus chain.
                    if (field == AddressFields.AddressField.CITY) {
                        viewList.add(citySpinner);
                    }
                    // Links each field to the one placed before it for d-pad and keyboard focus,
                    // across rows as well. The notice view is placed but left out of the chain.
                    if (field != AddressFields.AddressField.NOTICE) {
                        if (previousView != null) {
                            previousView.setNextFocusRightId(fieldView.getId());
                            previousView.setNextFocusDownId(fieldView.getId());
                            fieldView.setNextFocusUpId(previousView.getId());
                            fieldView.setNextFocusLeftId(previousView.getId());
                        }
                        previousView = fieldView;
                    }
                }
            }
            linearBoxView.addRow(viewList);
        }
        // Add the Submit button in its own row below.
        linearBoxView.addRow(new View[]{continueButton});
        // Clears any change flag set while the fields were being filled, selected and flagged
        // above.
        setAddressChanged(false);
    }

    /**
     * Only the IN region uses the length tip. A global layout listener waits until the tip has a
     * measured height. It then focuses the first of address1 and address2 tagged "isExceed" by
     * AddressLineWatcher during the fill, places the tip there, and removes itself.
     */
    private void setupAddressTip(View view) {
        if (!RegionHelper.isIN()) return;

        passwordTipContainer = (LinearLayout) view.findViewById(R.id.passwordtipcontainer);
        LinearLayout passwordTipWrapper = (LinearLayout) view.findViewById(R.id.passwordtipparent);
        passwordTipWrapper.setVisibility(View.GONE);
        passwordTipMessage = (TextView) view.findViewById(R.id.passwordtipmessage);
        passwordTipMessage.setTextColor(missingColor);
        passwordTipMessage.setText(R.string.TXT_ADDRESS_TOO_LONG);

        passwordTipContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (passwordTipContainer.getMeasuredHeight() > 0) {
                    if (hasExceedTag(address1Field)) {
                        address1Field.requestFocus();
                        positionPasswordTip(address1Field);
                        passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else if (hasExceedTag(address2Field)) {
                        address2Field.requestFocus();
                        positionPasswordTip(address2Field);
                        passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });

        // The tip is hidden while scrolling, because its margin was computed for the old position.
        // After scrolling ends it is shown again and placed at pendingFocusView.
        scrollView.setListener(new CustomScrollView.ScrollStateListener() {
            @Override
            public void onScrollStart() {
                setPasswordTipVisible(false);
            }

            @Override
            public void onScrollEnd() {
                if (pendingFocusView != null) {
                    setPasswordTipVisible(true);
                    positionPasswordTip(pendingFocusView);
                }
            }
        });

        setFocusTagListener(address1Field);
        setFocusTagListener(address2Field);
    }

    private void setPasswordTipVisible(boolean isVisible) {
        if (passwordTipContainer != null)
            passwordTipContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Places the tip above the field, with its arrow reaching down. The arrow is taken as 84/334
     * of the tip height: a tip 334px high gives subHeight 84, and with the field 500px below the
     * scroll view's top and 5dp = 10px, topMargin = 500 - 334 + 84 + 10 = 260.
     */
    private void positionPasswordTip(View scrollToView) {
        if (passwordTipContainer.getMeasuredHeight() > 0 && scrollToView != null) {
            try {
                pendingFocusView = scrollToView;
                float real_height_of_arrow = (float) 334.0;
                float height_of_arrow = (float) 84.0;

                int subHeight = (int) (passwordTipContainer.getMeasuredHeight() / real_height_of_arrow * height_of_arrow);

                // The container's layout params must be FrameLayout params; any other type throws,
                // and the catch leaves the tip where it was.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) passwordTipContainer.getLayoutParams();
                int[] scrollviewLocation = new int[2];
                scrollView.getLocationOnScreen(scrollviewLocation);
                int[] addressLocation = new int[2];
                scrollToView.getLocationOnScreen(addressLocation);
                int scrollY = addressLocation[1] - scrollviewLocation[1];
                layoutParams.topMargin = scrollY - passwordTipContainer.getMeasuredHeight() + subHeight + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                passwordTipContainer.setLayoutParams(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gaining focus with an "isExceed" tag shows and places the tip. Any other focus change hides
     * the tip and clears the tag, so the tip shows again only after a new overflow.
     */
    private void setFocusTagListener(final EditText field) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String tag = field.getTag() instanceof String ? (String) field.getTag() : null;
                boolean isExceed = false;
                if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("isExceed")) {
                    isExceed = true;
                }
                if (hasFocus && isExceed) {
                    setPasswordTipVisible(true);
                    positionPasswordTip(field);
                } else {
                    setPasswordTipVisible(false);
                    field.setTag("");
                }
            }
        });
    }

    private boolean hasExceedTag(EditText field) {
        String tag = field.getTag() instanceof String ? (String) field.getTag() : null;
        if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("isExceed")) {
            return true;
        }
        return false;
    }

    /**
     * True only for IT with a logged-in account. With no address in the book for the intent's
     * "AddressIndex" extra it returns true; for an existing address, only when both via and
     * streetNumber are set. Every call does the lookup again and needs the fragment attached.
     */
    private boolean needsSplitAddress() {
        if (!RegionHelper.isIT() || !Account.hasLogin()) {
            return false;
        }

        String addressID = getActivity().getIntent().getStringExtra("AddressIndex");
        ShippingAddress existingAddress = Account.getAddressBook().findAddressByID(addressID);

        if (existingAddress == null) {
            return true;
        } else {
            if (!TextUtils.isEmpty(existingAddress.via) && !TextUtils.isEmpty(existingAddress.streetNumber)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void setAddressChanged(boolean changed) {
        try {
            addressChanged = changed;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tag 1 plus a red hint, red text and bold type. FieldTextWatcher and the zip watcher restore
     * the normal style on the first edit through resetFieldStyle.
     */
    public static void flagMissingEdit(EditText et) {
        et.setTag(1);
        et.setHintTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.update_address_missing_color));
        et.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.update_address_missing_color));
        et.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * The spinner's adapter must already be a StateSpinnerAdapter, which holds only in the regions
     * where initViews set one.
     */
    public static void flagMissingSpinner(Spinner spinner) {
        spinner.setTag(1);
        ((StateSpinnerAdapter) spinner.getAdapter()).setFlagMissingCorrection(1);
    }

    /**
     * Only sets tag 2, with no visual change; the watchers then record any edit of this field as a
     * change to the corrected address.
     */
    public static void flagCorrectEdit(EditText et) {
        et.setTag(2);
    }

    public static void flagCorrectSpinner(Spinner spinner) {
        spinner.setTag(2);
        ((StateSpinnerAdapter) spinner.getAdapter()).setFlagMissingCorrection(2);
    }

    private void resetFieldStyle(EditText field) {
        field.setHintTextColor(hintColor);
        field.setTextColor(textColor);
        field.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    }

    /**
     * Returns null for any unmapped value, and the row builder skips it. STATE uses the same
     * region test as initViews.
     */
    private View getFieldView(AddressFields.AddressField field) {
        switch (field) {
            case FIRST_NAME:
                return firstNameField;
            case LAST_NAME:
                return lastNameField;
            case ADDRESS1:
                return address1Field;
            case NUMERO_CIVICO:
                return numeroCivicoField;
            case ADDRESS2:
                return address2Field;
            case ADDRESS3:
                return address3Field;
            case ADDRESS4:
                return address4Field;
            case CITY:
                return cityField;
            case COUNTY:
                return countyField;
            case STATE:
                if (RegionHelper.isUS() || RegionHelper.isIT() || RegionHelper.isIN()) {
                    return stateSpinner;
                } else {
                    return stateEditField;
                }
            case ZIP:
                return zipField;
            case PHONE:
                return phoneLayout;
            case NOTICE:
                return zipNoticeView;
            default:
                return null;
        }

    }

    /**
     * The button is disabled while the form is checked and the address is handed to
     * loopValidateAddress; the finally block enables it again once that call returns or throws. A
     * null address means validateAddress has already shown its dialog.
     */
    public void NavigateNext() {
        try {
            continueButton.setEnabled(false);
            ShippingAddress address = validateAddress();
            if (address != null) {
                DeviceUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                SmartyStreetsAPIHelper.getsInstance().loopValidateAddress(getActivity(), this, address);
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        } finally {
            continueButton.setEnabled(true);
        }
    }

    private void submitAddress() {
        try {
            if (continueButton != null) {
                continueButton.setEnabled(false);
            }
            final ShippingAddress submitAddress = validateAddress();
            if (submitAddress != null) {
                // The extra lookup runs only when three things hold: the match code's validation
                // type is the footnote type, the mode is address2-only, and the user entered an
                // address2. Success stores the address the helper selected, with result code 11;
                // failure stores the address as the user submitted it.
                if (SmartyStreetsAPIHelper.getsInstance().getValidationType(SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode()) == SmartyStreetsAPIHelper.ValidationTypeEnum.TYPE_FOOT_NOTE && address2Mode == VerifyAddressActivity.Address2Mode.NEED_ADDRESS2_NO_OTHER_ERROR && !TextUtils.isEmpty(submitAddress.address2)) {
                    SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(submitAddress, true, new SmartyStreetsAPIHelper.APICallBack() {
                        @Override
                        public void onSuccess(VerifyAddressActivity.VerifyMode verifyMode, VerifyAddressActivity.Address2Mode a2Mode) {
                            ShippingAddress selectedAddress = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
                            saveAddressPreferences(selectedAddress);

                            activity.setResult(11);

                            storeAddressAndProceed(selectedAddress);
                        }

                        @Override
                        public void onFailed(JSONObject jsonObject) {
                            saveAddressPreferences(submitAddress);
                            storeAddressAndProceed(submitAddress);
                        }
                    });
                } else {
                    saveAddressPreferences(submitAddress);
                    storeAddressAndProceed(submitAddress);
                }
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        // Enabled again as soon as the method returns, which can be before the lookup's callback
        // has run.
        if (continueButton != null) {
            continueButton.setEnabled(true);
        }
    }

    private void saveAddressPreferences(ShippingAddress selectedAddress) {
        if (selectedAddress != null) {
            try {
                if (!TextUtils.isEmpty(selectedAddress.firstName)) {
                    PreferenceStore.instance().putString("shippingaddress_first_name", selectedAddress.firstName);
                }
                if (!TextUtils.isEmpty(selectedAddress.lastName)) {
                    PreferenceStore.instance().putString("shippingaddress_last_name", selectedAddress.lastName);
                }

                if (needsSplitAddress()) {
                    PreferenceStore.instance().putString("shippingaddress_address_via", selectedAddress.via);
                    PreferenceStore.instance().putString("shippingaddress_address_numerocivico", selectedAddress.streetNumber);
                    PreferenceStore.instance().putString("shippingaddress_address_line1", selectedAddress.via + " " + selectedAddress.streetNumber);
                } else if (!TextUtils.isEmpty(selectedAddress.address1)) {
                    PreferenceStore.instance().putString("shippingaddress_address_line1", selectedAddress.address1);
                }

                if (!TextUtils.isEmpty(selectedAddress.address2)) {
                    PreferenceStore.instance().putString("shippingaddress_address_line2", selectedAddress.address2);
                }
                if (!TextUtils.isEmpty(selectedAddress.address3)) {
                    PreferenceStore.instance().putString("shippingaddress_address_line3", selectedAddress.address3);
                }
                if (!TextUtils.isEmpty(selectedAddress.address4)) {
                    PreferenceStore.instance().putString("shippingaddress_address_line4", selectedAddress.address4);
                }
                if (!TextUtils.isEmpty(selectedAddress.city)) {
                    PreferenceStore.instance().putString("shippingaddress_city", selectedAddress.city);
                }
                if (!TextUtils.isEmpty(selectedAddress.county)) {
                    PreferenceStore.instance().putString("shippingaddress_county", selectedAddress.county);
                }
                if (!TextUtils.isEmpty(selectedAddress.state)) {
                    PreferenceStore.instance().putString("shippingaddress_state", selectedAddress.state);
                }
                if (!TextUtils.isEmpty(selectedAddress.zipCode)) {
                    PreferenceStore.instance().putString("shippingaddress_zipcode", selectedAddress.zipCode);
                }
                if (!TextUtils.isEmpty(selectedAddress.phone)) {
                    PreferenceStore.instance().putString("shippingaddress_phone", selectedAddress.phone);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
    }

    public static void refreshAddress(ShippingAddress selectedAddress) {
        if (selectedAddress != null) {
            try {
                if (!TextUtils.isEmpty(selectedAddress.firstName)) {
                    PreferenceStore.instance().putString("shippingaddress_first_name", selectedAddress.firstName);
                }
                if (!TextUtils.isEmpty(selectedAddress.lastName)) {
                    PreferenceStore.instance().putString("shippingaddress_last_name", selectedAddress.lastName);
                }
                if (!TextUtils.isEmpty(selectedAddress.address1)) {
                    PreferenceStore.instance().putString("shippingaddress_address_line1", selectedAddress.address1);
                }
                if (!TextUtils.isEmpty(selectedAddress.address2)) {
                    PreferenceStore.instance().putString("shippingaddress_address_line2", selectedAddress.address2);
                }
                if (!TextUtils.isEmpty(selectedAddress.address3)) {
                    PreferenceStore.instance().putString("shippingaddress_address_line3", selectedAddress.address3);
                }
                if (!TextUtils.isEmpty(selectedAddress.address4)) {
                    PreferenceStore.instance().putString("shippingaddress_address_line4", selectedAddress.address4);
                }
                if (!TextUtils.isEmpty(selectedAddress.city)) {
                    PreferenceStore.instance().putString("shippingaddress_city", selectedAddress.city);
                }
                if (!TextUtils.isEmpty(selectedAddress.county)) {
                    PreferenceStore.instance().putString("shippingaddress_county", selectedAddress.county);
                }
                if (!TextUtils.isEmpty(selectedAddress.state)) {
                    PreferenceStore.instance().putString("shippingaddress_state", selectedAddress.state);
                }
                if (!TextUtils.isEmpty(selectedAddress.zipCode)) {
                    PreferenceStore.instance().putString("shippingaddress_zipcode", selectedAddress.zipCode);
                }
                if (!TextUtils.isEmpty(selectedAddress.phone)) {
                    PreferenceStore.instance().putString("shippingaddress_phone", selectedAddress.phone);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

    }

    /**
     * The address is marked as an accepted correction only when CORRECT_AND_NOTICE listed at least
     * one option and the user changed none of the flagged inputs. An empty or missing list, or any
     * change, gives false. The activity must be a VerifyAddressActivity for gotoNext.
     */
    private void storeAddressAndProceed(ShippingAddress selectedAddress){
        CartManager.getInstance().putShippingAddress(selectedAddress);

        if ((correctionOptionMap.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_AND_NOTICE) == null)
                || (correctionOptionMap.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_AND_NOTICE).size() == 0)) {
            CartManager.getInstance().setCorrectedAccepted(false);
        } else {
            if (addressChanged) {
                CartManager.getInstance().setCorrectedAccepted(false);
            } else {
                CartManager.getInstance().setCorrectedAccepted(true);
            }
        }

        if (activity != null) {
            ((VerifyAddressActivity) activity).gotoNext();
        }
    }

    /**
     * Collects every problem into a single message and shows it in one dialog, returning null. It
     * then checks the zip against the block list. If both pass, it clones validationAddress and
     * fills in the trimmed values. Any exception also returns null, after showing whatever message
     * had been built.
     */
    public ShippingAddress validateAddress() {

        String errorMessage = "";

        // The one builder is used for both the required-fields dialog and the blocked-zip dialog;
        // only the message, and for FR the title, change.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        try {

            String sFN = firstNameField.getText().toString();
            sFN.trim();

            String sLN = lastNameField.getText().toString();
            sLN.trim();

            String sA1 = address1Field.getText().toString();
            sA1.trim();

            String sNC = "";

            String sA1Total = "";
            if (needsSplitAddress() && numeroCivicoField != null) {
                sNC = numeroCivicoField.getText().toString();
                sA1Total = sA1 + " " + sNC;
            } else {
                sA1Total = sA1;
            }

            String sA2 = address2Field.getText().toString();
            sA2.trim();

            String sA3 = address3Field.getText().toString();
            sA3.trim();

            String sA4 = address4Field.getText().toString();
            sA4.trim();

            String sCN;
            // The city is read from whichever control is visible, the text field or the city
            // spinner.
            if (cityField.getVisibility() == View.VISIBLE) {
                sCN = cityField.getText().toString();
            } else {
                sCN = citySpinner.getSelectedItem().toString();
            }
            AppLogger.d("UpdateAddressFragment", "validateAddress--->sCity = " + sCN);

            String sCY = countyField.getText().toString();

            String sST = "";
            try {
                // Spinner regions send the entry code and the others the trimmed text; the "STATE"
                // placeholder counts as empty. If reading fails, the state stays empty.
                if (RegionHelper.isUS() || RegionHelper.isIT() || RegionHelper.isIN()) {
                    sST = ((StateEntry) stateSpinner.getSelectedItem()).code;
                } else {
                    sST = stateEditField.getText().toString().trim();
                }
                if (sST.equals("STATE"))
                    sST = "";
            } catch (Exception e) {
                e.printStackTrace();
            }

            String sZ = zipField.getText().toString();
            sZ.trim();

            String sP = phoneField.getText().toString();
            sP.trim();

            // An empty name gives the required message; a name of spaces only gives the invalid
            // message instead.
            if (sFN.isEmpty()) {
                errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN);
            } else if (sFN.trim().isEmpty()) {
                errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);
            }
            if (sLN.isEmpty()) {
                errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN);
            } else if (sLN.trim().isEmpty()) {
                errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);
            }

            if (RegionHelper.isIN()) {
                if (TextUtils.isEmpty(sA1Total) && TextUtils.isEmpty(sA2)) {
                    if (!errorMessage.contains(RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS))) {
                        errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
                    }
                }
            } else {
                // Split mode needs both the street number and the via, each with its own message.
                if (needsSplitAddress()) {
                    if (sNC.trim().isEmpty()) {
                        errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_NUMEROCIVICO_STATE);
                    }
                    if (sA1.trim().isEmpty()) {
                        errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_VIA_STATE);
                    }
                } else if (sA1Total.trim().isEmpty()) {
                    if (!errorMessage.contains(RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS))) {
                        errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
                    }
                }
            }

            if (sCN.trim().isEmpty()) {
                errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_CITY);
            }

            // The state is checked only in IN, and only when AddressFields marks STATE as
            // required.
            if(RegionHelper.isIN() && AddressFields.addressFieldIsRequired(AddressFields.AddressField.STATE) && sST.isEmpty()){
                errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_STATE);
            }

            // The zip is checked for presence, then length, then validity, each against the
            // country's zip rule; one invalid message covers both failures.
            if (sZ.isEmpty()) {
                errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE);
            } else if (!addressFormatter.checkLength(sZ, RegionHelper.getCountryCode() + "ZIP")) {
                errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);
            } else if (!addressFormatter.checkValid(sZ, RegionHelper.getCountryCode() + "ZIP")) {
                errorMessage += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);
            }

            String errorPhoneInva = RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
            if (RegionHelper.isIN()) {
                errorPhoneInva = RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA_INDIA);
            }

            // The phone is optional except in IN, and debug mode skips every format check. A US
            // number containing "(0" fails, and a French number must start with exactly one 0:
            // "0612" passes while "00612" and "612" fail.
            if (sP.isEmpty()) {
                if (RegionHelper.isIN()) {
                    errorMessage += errorPhoneInva;
                }
            } else {
                if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
                    if (!addressFormatter.checkLength(sP, RegionHelper.getCountryCode())) {
                        errorMessage += errorPhoneInva;
                    } else if (!addressFormatter.checkValid(sP, RegionHelper.getCountryCode())) {
                        errorMessage += errorPhoneInva;
                    } else {
                        if ((RegionHelper.isUS() && sP.contains("(0"))) {
                            errorMessage += errorPhoneInva;
                        }
                        if (RegionHelper.isFR() && ((!sP.startsWith("0")) || sP.startsWith("00"))) {
                            errorMessage += errorPhoneInva;
                        }
                    }
                }
            }

            if (!errorMessage.isEmpty()) {
                builder.setMessage(errorMessage);
                builder.create().show();
                return null;
            }

            // The block check uses the trimmed zip. FR shows its own dialog title for a blocked
            // zip.
            if (isBlockedZip(sZ.trim(), sCY.trim())) {

                if (RegionHelper.isFR()) {
                    builder.setTitle(R.string.DLG_TITLE_COUNTRY_ONLY);
                }
                builder.setMessage(RegionHelper.getString(R.string.DLG_TEXT_COUNTRY_ONLY));
                builder.create().show();
                return null;
            }

            // The clone keeps whatever this form does not edit. The county is copied only for UK,
            // IE, IT and ES, so other regions keep the cloned county.
            ShippingAddress selectedAddress = validationAddress.clone();
            selectedAddress.firstName = sFN.trim();
            selectedAddress.lastName = sLN.trim();
            selectedAddress.address1 = sA1Total.trim();
            // via and streetNumber are set only in split mode; otherwise they keep the cloned
            // values.
            if (needsSplitAddress() && numeroCivicoField != null) {
                selectedAddress.via = sA1.trim();
                selectedAddress.streetNumber = sNC.trim();
            }
            selectedAddress.address2 = sA2.trim();
            selectedAddress.address3 = sA3.trim();
            selectedAddress.address4 = sA4.trim();
            selectedAddress.city = sCN.trim();

            if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isIT() || RegionHelper.isES()) {
                selectedAddress.county = sCY.trim();
            }

            selectedAddress.state = sST.trim();
            selectedAddress.zipCode = sZ.trim();
            selectedAddress.phone = sP.trim();

            return selectedAddress;
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
            if (!errorMessage.isEmpty()) {
                try {
                    builder.setMessage(errorMessage);
                    builder.create().show();
                } catch (Exception ex) {

                }
            }
            return null;
        }
    }

    /**
     * Requires a whole-string match and compiles the pattern on each call. An empty input or
     * pattern counts as no match.
     */
    private boolean matchesPattern(String toMatch, String pattern) {
        if (TextUtils.isEmpty(toMatch) || TextUtils.isEmpty(pattern)) {
            return false;
        }
        final Pattern ptn = Pattern.compile(pattern);
        return ptn.matcher(toMatch).matches();
    }

    /**
     * Checks each entry in DeveloperPreferences' block list. A non-empty entry is a regex that
     * blocks a zip it fully matches, and an empty entry blocks every zip. With the list ["^75.*"],
     * "75001" is blocked and "13001" is not. Once a block is found, the method returns on the next
     * pass or at the end.
     */
    private boolean isBlockedZip(String zip, String county) {

        ArrayList<String> blockZips = DeveloperPreferences.getBlockZips();
        boolean isBlocked = false;

        if (blockZips != null) {
            Iterator<String> iterator = blockZips.iterator();
            while (iterator.hasNext()) {
                if (!isBlocked) {
                    String blockingxpression = iterator.next();
                    if (!TextUtils.isEmpty(blockingxpression)) {
                        if (!TextUtils.isEmpty(zip) && matchesPattern(zip, blockingxpression)) {
                            isBlocked = true;
                        }
                    } else {
                        // An empty entry in the block list blocks every zip.
                        isBlocked = true;
                    }
                } else {
                    return isBlocked;
                }
            }
        }

        return isBlocked;
    }

    /**
     * The shared watcher for text fields. Its first job is to react to correction tags: tag 1
     * restores the normal style on the first edit and tag 2 marks the address as changed. Its
     * second job is to strip emoji and illegal characters and to uppercase the city in UK and FR.
     */
    class FieldTextWatcher implements TextWatcher {

        EditText editText;

        public FieldTextWatcher(EditText editText) {
            this.editText = editText;
        }

        /**
         * Shows the clear icon while the field has text, and records a change again for a tag-2
         * field.
         */
        public void afterTextChanged(Editable s) {
            boolean empty = editText.getText().toString().equals("");

            editText.setCompoundDrawables(null, null, empty ? null : clearDrawable, null);
            if (editText.getTag() instanceof Integer && (int) editText.getTag() == 2) {
                setAddressChanged(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (editText.getTag() instanceof Integer && (int) editText.getTag() == 1) {
                resetFieldStyle(editText);
            } else if (editText.getTag() instanceof Integer && (int) editText.getTag() == 2) {
                setAddressChanged(true);
            }

            String result = WrendaCommonUtils.removeEmoji(s.toString());
            if (result != null) {
                result = WrendaCommonUtils.removeIllegalCharactor(result);
            }
            if (RegionHelper.isUK() || RegionHelper.isFR()) {
                if (editText != null && editText.getId() == R.id.shippingaddress_city && !TextUtils.isEmpty(result)) {
                    result = result.toUpperCase();
                }
            }
            // Rewrites the field only when cleaning changed the text, with the watcher detached so
            // the rewrite does not call it again. The replaced range ends at the smaller of the
            // two lengths, so replacing never goes past the current text.
            if (!s.toString().equals(result)) {
                editText.removeTextChangedListener(this);
                int selection;
                if (s.length() < editText.getText().length()) {
                    selection = s.length();
                } else {
                    selection = editText.getText().length();
                }
                editText.getText().replace(0, selection, result);
                editText.addTextChangedListener(this);
            }
        }
    }

    /**
     * Adds a length limit after the base cleaning, always using the FieldAddr1 limit. With a limit
     * of 35, typing 37 characters keeps the first 35, puts the cursor at 35, tags "isExceed" and
     * shows the tip. Within the limit it writes tag "", so a field that had a correction tag loses
     * it after its first edit.
     */
    class AddressLineWatcher extends FieldTextWatcher {

        public AddressLineWatcher(EditText editText) {
            super(editText);
        }

        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            super.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            int maxCount = DeveloperPreferences.getAddressFieldLimit(DeveloperPreferences.FBYAddressFieldType.FieldAddr1);
            try {
                String string = s.toString();
                if (string.length() > maxCount) {
                    editText.removeTextChangedListener(this);
                    editText.setText(string.substring(0, maxCount));
                    editText.setSelection(maxCount);
                    editText.setTag("isExceed");
                    setPasswordTipVisible(true);
                    positionPasswordTip(editText);
                    editText.addTextChangedListener(this);
                } else {
                    editText.setTag("");
                    pendingFocusView = null;
                    setPasswordTipVisible(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void refreshSelectedAddress() {
    }

}
