/*
 * Collects six direct-debit bank fields and pays through ProductCheckoutManager. onCreate reads
 * the order id, product, checkout way and "OrderSummary" cart summary from the extras, leaving a
 * field unchanged when its extra is absent, then wires the pay button to payByELV. payByELV copies
 * the trimmed fields into elvInformation and validates them. When they pass, it disables the
 * button and hands the data to the checkout factory chosen by checkout. The factory answers
 * through the overridden callbacks: errors re-enable the button, a normal-pay replay repeats the
 * payment with the NORMAL way, and startOrderConfirmActivity moves on after a paid ELV order.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Takes the bank details for an ELV (direct debit) payment, checks them with ELVInformation.isValid
 * and pays through the checkout factory of the current checkout way.
 */
public class ELVInformationActivity extends BasePaymentActivity {
    /**
     * One object is reused across attempts; each payByELV overwrites all six of its input fields
     * before validating.
     */
    private ELVInformation elvInformation = new ELVInformation();
    private EditText accountHolderNameField;
    private EditText bankAccountNumberField;
    private EditText bankAccountNumber2Field;
    private EditText bankNameField;
    private EditText bankLocationIdField;
    private EditText bankLocationField;
    private Button payButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, since the success path later passes it on to jumpAfterSuccessPaid.
        _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.ELV;
        Intent intent = getIntent();
        // With no extras, originalId, product, checkout and _orderinfo keep whatever
        // BasePaymentActivity gave them.
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            originalId = bundle.getString(INTENT_PARAM_ORDER_ID);
            Serializable s = bundle.getSerializable(INTENT_PARAM_PRODUCT);
            if (s != null) {
                product = (ProductCheckoutManager.PRODUCT) s;
            }
            s = bundle.getSerializable(INTENT_PARAM_CHECKOUT_WAY);
            if (s != null) {
                checkout = (ProductCheckoutManager.CHECKOUT) s;
            }
            s = bundle.getSerializable("OrderSummary");
            if (s != null) {
                _orderinfo = (CartSummary) s;
            }
        }

        setContentView(R.layout.activity_elv_information);
        accountHolderNameField = (EditText) findViewById(R.id.elv_account_holder_name);
        bankAccountNumberField = (EditText) findViewById(R.id.elv_bank_account_number);
        bankAccountNumber2Field = (EditText) findViewById(R.id.elv_bank_account_number2);
        bankNameField = (EditText) findViewById(R.id.elv_bank_name);
        bankLocationIdField = (EditText) findViewById(R.id.elv_bank_location_id);
        bankLocationField = (EditText) findViewById(R.id.elv_bank_location);
        payButton = (Button) findViewById(R.id.elv_pay_button);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payByELV();
            }
        });

        showBackButton();
        setTitle(R.string.SECURE_CHECKOUT);
    }

    private void payByELV() {
        elvInformation._accountholdername = accountHolderNameField.getText().toString().trim();
        elvInformation._bankAccountNumber = bankAccountNumberField.getText().toString().trim();
        elvInformation._bankAccountNumber2 = bankAccountNumber2Field.getText().toString().trim();
        elvInformation._bankname = bankNameField.getText().toString().trim();
        elvInformation._bankLocationId = bankLocationIdField.getText().toString().trim();
        elvInformation._bankLocation = bankLocationField.getText().toString().trim();

        // A non-zero result is a string resource id, shown as the dialog message. The repeat
        // account number is compared only after isValid passes, so any other error is reported
        // first. For example, "123" and "124" with all else valid give the mismatch message.
        int error = elvInformation.isValid(false);
        if (error == 0 && !elvInformation._bankAccountNumber.equals(elvInformation._bankAccountNumber2)) {
            error = R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID;
        }
        if (error != 0) {
            new AlertDialog.Builder(this)
                    .setMessage(RegionHelper.getString(error))
                    .setPositiveButton(R.string.TXT_OK, null)
                    .create()
                    .show();
            return;
        }

        // Kept disabled while the request runs, so a second tap cannot pay twice; only the null,
        // failed and merchant error callbacks enable it again.
        payButton.setEnabled(false);
        // The repeated account number is not sent; it served only for the match check above.
        ProductCheckoutManager.getCheckoutFactory(checkout).payByELV(this, elvInformation._accountholdername,
                elvInformation._bankAccountNumber, elvInformation._bankLocation, elvInformation._bankLocationId,
                elvInformation._bankname, elvInformation._elvRechareAgreementId, originalId, getZeroBalanceMode(), product);
    }

    @Override
    protected void release() {
    }

    @Override
    public void klarnaSucceededResultProcess(JSONObject result) {
    }

    @Override
    public void palpaySucceededResultProcess(JSONObject result) {
    }

    @Override
    public void processNormalPayReplay() {
        // Switches to the normal checkout way, then pays again; payByELV re-reads and re-validates
        // the fields.
        checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
        payByELV();
    }

    @Override
    public void processUpsellReplay() {
    }

    @Override
    public void processNullError() {
        // The pay task ended without payment, so the user may try again.
        payButton.setEnabled(true);
    }

    @Override
    public void processFailedError() {
        payButton.setEnabled(true);
    }

    @Override
    public void processMerchantError() {
        payButton.setEnabled(true);
    }

    @Override
    public void processIDEALPreCheckSucceedResult(JSONObject paydata, ProductCheckoutManager.PAYMENTMETHOD method) {
    }

    @Override
    public void connectionStatusUpdate(Observable o, Object arg) {
    }

    @Override
    public void startOrderConfirmActivity(JSONObject result, String paymethod) {
        // The page's own ELV type and payment method are passed, whatever paymethod the factory
        // reports.
        jumpAfterSuccessPaid(result, vTypeELV, _paymentMethod);
    }
}
