/*
 * Shows an input that is prefilled with the cart's current code when the "hasPromoCode" argument
 * is true. The Done or Send key and the enter button both call applyAndDismiss. It writes the
 * trimmed text into CartManager's promo code, hides the keyboard, dismisses, and then calls
 * forceUpdatePrice(false) on m_iforceUpdate if the opener set one. Cancel only hides the keyboard
 * and dismisses, so the cart keeps its earlier code.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.tools.PhotobookLogger;

/**
 * Dialog in which the user types a promo code. The code is put into the cart and the page that
 * opened the dialog is asked, through m_iforceUpdate, to price the cart again; the server's answer
 * then says whether the code applies. An empty entry removes the code.
 */
public class PromoCodeDialog extends DialogFragment {
    /**
     * Set by the opener before showing; when it is null the code is still stored in the cart but
     * no page is asked to reprice.
     */
    public IForceUpdatePrice m_iforceUpdate = null;
    private EditText inputField;
    /**
     * Read in onCreate, so the argument has to be in the bundle before the dialog is created.
     */
    private boolean hasPromoCode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hasPromoCode = getArguments().getBoolean("hasPromoCode", false);
        }
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.dialog_promo_code, container, false);

        inputField = (EditText) rootview.findViewById(R.id.text_promo_code_input);
        if (hasPromoCode) {
            // Reopening shows the code already in the cart so it can be edited or cleared.
            inputField.setText(CartManager.getInstance().getPromoCode().getCode());
        }
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                    applyAndDismiss();
                    return true;
                }
                // Other editor actions are left to the default handling.
                return false;
            }
        });

        AppCompatButton enterPromoCode = (AppCompatButton) rootview.findViewById(R.id.btnEnterPromoCode);
        enterPromoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAndDismiss();
            }
        });

        AppCompatButton cancelButton = (AppCompatButton) rootview.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.hideSoftKeyboard(getContext(), inputField);
                dismiss();
            }
        });

        return rootview;
    }

    private void applyAndDismiss() {
        // Any exception is only logged; if it is thrown before dismiss, the dialog stays open.
        try {
            String code = inputField.getEditableText().toString().trim();
            CartManager.getInstance().getPromoCode().setCode(code);
            DeviceUtils.hideSoftKeyboard(getContext(), inputField);
            dismiss();
            if (m_iforceUpdate != null) {
                // Called after dismiss, so the reprice runs with the new code already in the cart.
                m_iforceUpdate.forceUpdatePrice(false);
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }
}
