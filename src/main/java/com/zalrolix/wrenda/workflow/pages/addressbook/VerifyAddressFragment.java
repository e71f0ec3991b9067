/*
 * Shows the address the user entered next to a validated suggestion, both taken from the
 * SmartyStreetsAPIHelper singleton, and lets the user pick one and commit it to the cart. The
 * choice lives in addressCheckMode, where 0 means the original and any other value means the
 * suggestion. It is saved to PreferenceStore on pause, restored on resume and reset to 1 by
 * release. A ship button or NavigateNext passes the chosen address to loopValidateAddress with
 * this fragment as the callback. The helper then calls handleContinueOperation, which writes the
 * address to CartManager and advances VerifyAddressActivity. The edit buttons instead hand control
 * to the activity's changeAddress.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import java.util.ArrayList;
import java.util.HashMap;

public class VerifyAddressFragment extends BaseFragment implements SmartyStreetsAPIHelper.IAfterValidationOperation {

	protected TextView originalNotification;
	protected TextView originalUserName;
	protected TextView originalAddressLines;
	protected ImageView originalCheckIcon;
	protected TextView noticeTitle;


	protected TextView notification;
	protected TextView userName;
	protected TextView addressLines;
	protected ImageView checkIcon;

	private Button originalShipButton;
	private Button originalEditButton;
	private Button shipButton;
	private Button editButton;
	private Activity activity;

	private ShippingAddress validatedAddress;
	private ShippingAddress originalAddress;


	/**
	 * Maps a correction action to its address options; showOriginalAddress uses only the
	 * CORRECT_AND_NOTICE list, to choose which parts of the original address to highlight.
	 */
	private HashMap<SmartyStreetsAPIHelper.AddressCorrectionActionEnum, ArrayList<SmartyStreetsAPIHelper.AddressOptionEnum>> optionMap;
	private SpannableString originalSpannable;
	private SpannableString validatedSpannable;

	/**
	 * Only compared with 0 (by setAddressCheck, NavigateNext and the click handlers) and with 1
	 * (by the suggestion row), so any value other than 0 acts as "suggested address selected".
	 */
	private int addressCheckMode;

	public VerifyAddressFragment() {
		optionMap = SmartyStreetsAPIHelper.getsInstance().getOptionMap();
		addressCheckMode = 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = getActivity();

		// Read here so both addresses are set before onCreateView calls bindViews, which renders
		// them.
		originalAddress = SmartyStreetsAPIHelper.getsInstance().getOrgAddress();
		validatedAddress = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = null;
		try {
			v = inflater.inflate(R.layout.address_verify_fragment, container, false);
			bindViews(v);
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
			return null;
		}
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved so the selection survives a pause; onResume reads it back with a default of 1.
		PreferenceStore.instance().putInt("verify_address_active", addressCheckMode);
	}

	@Override
	public void onResume() {
		super.onResume();
		SmartyStreetsAPIHelper.getsInstance()
				.trackAddressVerificationAB(SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr(), "verify", CartManager.getInstance().getGuid());

		addressCheckMode = PreferenceStore.instance().getInt("verify_address_active", 1);
		setAddressCheck(addressCheckMode);
	}

	@Override
	protected void release() {
		// Resets the stored choice so a later instance starts on the suggested address rather than
		// a stale selection.
		PreferenceStore.instance().putInt("verify_address_active", 1);
	}

	public void NavigateNext() {
		// Validates the selected address; the outcome comes back through handleContinueOperation,
		// which commits according to addressCheckMode.
		SmartyStreetsAPIHelper.getsInstance().loopValidateAddress(getActivity(), this, (addressCheckMode == 0) ? originalAddress : validatedAddress);
	}

	private void bindViews(View v) {
		originalNotification = (TextView) v.findViewById(R.id.txtOriginalNotification);
		originalUserName = (TextView) v.findViewById(R.id.txtOriginalUserName);
		originalAddressLines = (TextView) v.findViewById(R.id.txtOriginalAddressLines);
		originalCheckIcon = (ImageView) v.findViewById(R.id.OriginalcheckButton);

		// When the validation string equals "B", the original address shows no check icon.
		if (TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())) {
			originalCheckIcon.setVisibility(View.INVISIBLE);
		} else {
			originalCheckIcon.setVisibility(View.VISIBLE);
		}

		originalCheckIcon.setFocusable(false);
		originalCheckIcon.setImageResource(R.drawable.checkshoppingcartoff);
		try{
			if (originalAddress == null) {
				originalUserName.setText("");
				originalAddressLines.setText("");
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		noticeTitle = (TextView) v.findViewById(R.id.txtNoticeTitle);
		if (TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())) {
			noticeTitle.setText(R.string.VERIFY_ADDRESS_NOTICE_TITLE_B);
		} else {
			noticeTitle.setText(R.string.VERIFY_ADDRESS_NOTICE_TITLE);
		}

		// Must run after the original name and address views above are bound, because it writes
		// into them.
		showOriginalAddress();
		originalShipButton = (Button) v.findViewById(R.id.btn_original_ship_to_address);
		originalShipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This button is visible only while mode is 0 (see setAddressCheck), so the
				// address validated here matches the one applyAddressChoice later commits.
				SmartyStreetsAPIHelper.getsInstance().loopValidateAddress(getActivity(), VerifyAddressFragment.this, originalAddress);
			}
		});

		originalEditButton = (Button) v.findViewById(R.id.btn_original_edit);
		originalEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Editing the original commits nothing to the cart; it only clears the accepted
				// flag before the activity takes over.
				CartManager.getInstance().setCorrectedAccepted(false);
				changeActivityAddress(false);
			}
		});

		v.findViewById(R.id.original_relative).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns early so a tap on the already selected row does not redraw.
				if (addressCheckMode == 0) {
					return;
				}
				addressCheckMode = 0;
				setAddressCheck(addressCheckMode);
			}
		});

		if (!TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())) {
			v.findViewById(R.id.original_relative).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (addressCheckMode == 0) {
						return;
					}
					addressCheckMode = 0;
					setAddressCheck(addressCheckMode);
				}
			});
		}


		notification = (TextView) v.findViewById(R.id.txtNotification);
		userName = (TextView) v.findViewById(R.id.txtUserName);
		addressLines = (TextView) v.findViewById(R.id.txtAddressLines);
		checkIcon = (ImageView) v.findViewById(R.id.checkButton);
		checkIcon.setFocusable(false);
		checkIcon.setImageResource(R.drawable.checkshoppingcartoff);

		try{
			if (originalAddress == null) {
				originalUserName.setText("");
				originalAddressLines.setText("");
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		// Needs userName and addressLines bound above.
		showValidatedAddress();
		v.findViewById(R.id.suggest_relative).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (addressCheckMode == 1) {
					return;
				}
				addressCheckMode = 1;
				setAddressCheck(addressCheckMode);
			}
		});

		shipButton = (Button) v.findViewById(R.id.btn_ship_to_address);
		shipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SmartyStreetsAPIHelper.getsInstance().loopValidateAddress(getActivity(), VerifyAddressFragment.this, validatedAddress);
			}
		});

		editButton = (Button) v.findViewById(R.id.btn_edit);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike the original's edit button, this one commits the suggested address to the
				// cart and marks it accepted before handing over to the activity.
				AddressUpdateFragment.refreshAddress(validatedAddress);
				CartManager.getInstance().putShippingAddress(validatedAddress);
				CartManager.getInstance().setCorrectedAccepted(true);
				changeActivityAddress(true);
			}
		});

		// Draws the initial selection; onResume applies it again with the restored value.
		setAddressCheck(addressCheckMode);
	}

	private void showOriginalAddress() {
		try {
			// Any exception here, such as a null originalAddress, is caught and leaves the views
			// as they were.
			originalUserName.setText(String.format("%s %s", originalAddress.firstName, originalAddress.lastName));
			originalSpannable = new SpannableString(originalAddress.correctionToAddressString());
			HashMap<SmartyStreetsAPIHelper.AddressOptionEnum, AddressAnalysisItem> infoMap = originalAddress.analysisOptionItemInfo();
			ArrayList<SmartyStreetsAPIHelper.AddressOptionEnum> highLightList = optionMap.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_AND_NOTICE);
			// Colours each CORRECT_AND_NOTICE option that has an analysis item; for example,
			// startIndex 10 and endIndex 15 colour characters 10 to 14, and the inclusive end lets
			// text inserted at 15 take the colour too.
			for (SmartyStreetsAPIHelper.AddressOptionEnum highLightOption : highLightList) {
				AddressAnalysisItem item = infoMap.get(highLightOption);
				if (item == null) {
					continue;
				}
				originalSpannable.setSpan(new ForegroundColorSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.update_address_missing_color)), item.startIndex, item.endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			originalAddressLines.setText(originalSpannable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showValidatedAddress() {
		try {
			userName.setText(String.format("%s %s", validatedAddress.firstName, validatedAddress.lastName));
			validatedSpannable = new SpannableString(validatedAddress.correctionToAddressString());
			validatedAddress.analysisOptionItemInfo();
			addressLines.setText(validatedSpannable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void changeActivityAddress(boolean isAccepted) {
		// Does nothing unless the host is a VerifyAddressActivity.
		if (getActivity() != null && (getActivity() instanceof VerifyAddressActivity)) {
			((VerifyAddressActivity) getActivity()).changeAddress(isAccepted);
		}
	}

	/**
	 * Commits the choice (0 for the original, otherwise the suggestion) and moves on. With no
	 * network it only shows a toast and returns, leaving the cart and the buttons as they were.
	 * The matching ship button is disabled while committing, which blocks a second tap.
	 */
	private void applyAddressChoice(int choice) {
		try {
			if (!DeviceUtils.isNetworkAvailable(getActivity())) {
				ToastHelper.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
				return;
			}
			if (choice == 0) {
				try {
					if (originalShipButton != null) {
						originalShipButton.setEnabled(false);
					}
					AddressUpdateFragment.refreshAddress(originalAddress);
					CartManager.getInstance().putShippingAddress(originalAddress);
					CartManager.getInstance().setCorrectedAccepted(false);
				} catch (Exception e2) {
					PhotobookLogger.sendExceptionToGA(e2);
				}

			} else {
				if (shipButton != null) {
					shipButton.setEnabled(false);
				}
				AddressUpdateFragment.refreshAddress(validatedAddress);
				CartManager.getInstance().putShippingAddress(validatedAddress);
				CartManager.getInstance().setCorrectedAccepted(true);
				// Result code 11 is set only when the suggested address is committed.
				activity.setResult(11);
			}

			if (activity != null) {
				((VerifyAddressActivity) activity).gotoNext();
			}

		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}

		// Re-enables the button after gotoNext returns, whether or not an exception was logged on
		// the way.
		if (choice == 0) {
			if (originalShipButton != null) {
				originalShipButton.setEnabled(true);
			}
		} else {
			if (shipButton != null) {
				shipButton.setEnabled(true);
			}
		}
	}

	/**
	 * 0 checks the original row and shows its ship and edit buttons while hiding the suggestion's;
	 * any other value does the reverse. The buttons are null-checked because they are only bound
	 * in bindViews.
	 */
	public void setAddressCheck(int theChoice) {
		if (theChoice == 0) {
			setChecked(true, originalCheckIcon);
			setChecked(false, checkIcon);
			if (originalShipButton != null) {
				originalShipButton.setVisibility(View.VISIBLE);
			}
			if (originalEditButton != null) {
				originalEditButton.setVisibility(View.VISIBLE);
			}
			if (shipButton != null) {
				shipButton.setVisibility(View.GONE);
			}
			if (editButton != null) {
				editButton.setVisibility(View.GONE);
			}
		} else {
			setChecked(false, originalCheckIcon);
			setChecked(true, checkIcon);
			if (originalShipButton != null) {
				originalShipButton.setVisibility(View.GONE);
			}
			if (originalEditButton != null) {
				originalEditButton.setVisibility(View.GONE);
			}
			if (shipButton != null) {
				shipButton.setVisibility(View.VISIBLE);
			}
			if (editButton != null) {
				editButton.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Exceptions such as a null ImageView are printed and ignored, leaving the icon unchanged.
	 */
	public void setChecked(boolean isChecked, ImageView aChecker) {
		int resId = isChecked ? R.drawable.verify_address_select : R.drawable.verify_address_unselect;
		try {
			aChecker.setImageResource(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the original with the address book's selected entry when their toString values
	 * differ, ignoring case, and redraws it. Any exception, including a null selection or
	 * original, is swallowed. The suggestion and the mode stay as they are.
	 */
	public void refreshSelectedAddress() {
		try{
			ShippingAddress newAddress = Account.getAddressBook().getSelected();
			if (!newAddress.toString().equalsIgnoreCase(originalAddress.toString())){
				originalAddress = newAddress;
				showOriginalAddress();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void handleContinueOperation() {
		applyAddressChoice(addressCheckMode);
	}
}
