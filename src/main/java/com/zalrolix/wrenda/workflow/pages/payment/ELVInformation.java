/*
 * Holds the bank account details entered for an ELV payment as public Serializable fields. isValid
 * tests the fields in a fixed order and returns the string resource id of the first failure, or 0
 * when all pass.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import com.zalrolix.fpin.R;

import java.io.Serializable;

public class ELVInformation implements Serializable {
	private static final long serialVersionUID = 1503254531465767980L;
	public String _accountholdername = "";
	public String _bankAccountNumber = "";
	public String _bankAccountNumber2 = "";
	public String _bankname = "";
	public String _bankLocationId = "";
	public String _bankLocation =  "";
	public String _elvRechareAgreementId =  "";

	/**
	 * Returns 0 when all fields are valid, otherwise the string resource id of the first error.
	 */
	public int isValid(boolean isReverewise) {
		if (_accountholdername == null || _accountholdername.isEmpty()) {
			return R.string.elv_accountHolderName_invalid;
		}
		if (_bankAccountNumber == null || _bankAccountNumber.isEmpty()) {
			return R.string.elv_bankAccountNumber_invalid;
		}
		// When isReverewise is false, the repeated account number must be present and equal the
		// first. For example, "1234" and "1243" fail with the re-entry error.
		if (!isReverewise) {
			if (_bankAccountNumber2 == null || _bankAccountNumber2.isEmpty() || !_bankAccountNumber2.equals(_bankAccountNumber)) {
				return R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID;
			}
		}
		if (_bankname == null || _bankname.isEmpty()) {
			return R.string.elv_bankName_invalid;
		}
		if (_bankLocationId == null || _bankLocationId.isEmpty()) {
			return R.string.elv_bankLocationId_invalid;
		}
		if (!isReverewise) {
			// A length check only, in that same mode: any 8 characters pass.
			if (_bankLocationId.length() != 8)
				return R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR;
		}
		if (_bankLocation == null || _bankLocation.isEmpty()) {
			return R.string.elv_bankLocation_invalid;
		}

		return 0;
	}

}
