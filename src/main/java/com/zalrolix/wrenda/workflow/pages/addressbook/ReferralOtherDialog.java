/*
 * Shows a one-field dialog for a free-text referral answer, prefilled from the "referralOther"
 * fragment argument when that is non-empty. The keyboard Send action and the btnEnterPromoCode
 * button both run saveAndDismiss, which writes the field's current text to PreferenceStore under
 * "referralOther", hides the keyboard and closes the dialog. The cancel button closes without
 * writing. The argument is read in onCreate, which the fragment lifecycle runs before
 * onCreateView, so the value is ready for the prefill.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.PhotobookLogger;

/**
 * Dialog for free-text "referralOther" input, which is saved to PreferenceStore under the same key.
 */
public class ReferralOtherDialog extends DialogFragment {
    /**
     * Argument value read in onCreate; it stays null when the argument is absent or reading the
     * arguments threw.
     */
    private String referralText;
    private EditText inputField;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try{
            // getArguments() returns null when the dialog was created without a Bundle; the
            // resulting exception is logged and referralText stays null, so the field starts
            // empty.
            referralText = getArguments().getString("referralOther", null);
        }catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

        super.onCreate(savedInstanceState);

        // Drops the title bar and sets the host activity's window, not the dialog's, to start with
        // the soft keyboard hidden.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoActionBar);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.dialog_referral_other, container, false);

        inputField = (EditText) rootview.findViewById(R.id.text_referral_other);
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                // Only the Send action is consumed; returning false for any other action lets the
                // editor's default handling run.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    saveAndDismiss();
                    handled = true;
                }

                return handled;
            }
        });

        // A null or empty argument leaves the field as the layout defines it.
        if (!TextUtils.isEmpty(referralText)) {
            inputField.setText(referralText);
        }

        AppCompatButton enterPromoCode = (AppCompatButton) rootview.findViewById(R.id.btnEnterPromoCode);
        // The null checks let the layout leave out either button without a crash.
        if (enterPromoCode != null) {
            enterPromoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAndDismiss();
                }
            });
        }

        AppCompatButton cancelButton = (AppCompatButton) rootview.findViewById(R.id.btnCancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // [Cancel] closes the dialog without saving the text.
                    DeviceUtils.hideSoftKeyboard(getContext(), inputField);
                    dismiss();
                }
            });
        }

        return rootview;
    }

    private void saveAndDismiss() {
        // This local shadows the field, so what gets saved is what is typed now, not the original
        // argument.
        String referralText = inputField.getEditableText().toString();

        // Both branches write the key, so clearing the field replaces an earlier answer with an
        // empty string instead of keeping it.
        if (!TextUtils.isEmpty(referralText)) {
            PreferenceStore.instance().putString("referralOther", referralText);
        } else {
            PreferenceStore.instance().putString("referralOther", "");
        }

        DeviceUtils.hideSoftKeyboard(getContext(), inputField);
        dismiss();
    }
}
