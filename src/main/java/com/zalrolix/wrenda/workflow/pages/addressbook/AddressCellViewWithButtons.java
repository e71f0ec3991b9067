/*
 * Address row that inflates a layout with three extra buttons (ship to, edit, delete) and shows
 * them only while the row is checked. It has no setup of its own in the constructors. The parent's
 * constructors call the overridden initUI and initLayout, so the inherited view fields come from
 * the alternative layout. Unlike the parent, initUI sets no initial check image, so the layout's
 * own image shows until setChecked is called.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.fpin.R;

public class AddressCellViewWithButtons extends AddressCellView {
	/**
	 * These fields are assigned during the super constructor through the overridden initUI. They
	 * must keep no initializers, because Java runs field initializers after super() returns, and
	 * an initializer would reset them.
	 */
	private Button shipToAddressButton;
	private Button editButton;
	private Button deleteButton;

	public AddressCellViewWithButtons(Context context) {
		super(context);
	}

	public AddressCellViewWithButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddressCellViewWithButtons(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initUI(Context context) {
		try {
			initLayout(context);
			nameView = (TextView) findViewById(R.id.txtUserName);
			addressLinesView = (TextView) findViewById(R.id.txtAddressLines);
			addressLinesTwoView = (TextView) findViewById(R.id.txtAddressLinesTwo);
			addressLinesThreeView = (TextView) findViewById(R.id.txtAddressLinesThree);
			townCountryPostcodeView = (TextView) findViewById(R.id.townCountryPostcode);
			contentView = (LinearLayout) findViewById(R.id.content_view);
			checkButton = (ImageView) findViewById(R.id.checkButton);
			checkButton.setFocusable(false);
			shipToAddressButton = (Button) findViewById(R.id.btn_ship_to_address);
			editButton = (Button) findViewById(R.id.btn_edit);
			deleteButton = (Button) findViewById(R.id.btn_delete);

			// Hide them by default
			shipToAddressButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void initLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.address_cell_view_with_buttons, this);
	}

	@Override
	public void setChecked(boolean ischecked) {
		try {
			// The parent catches its own exceptions, so the buttons below still update even if the
			// icon swap fails.
			super.setChecked(ischecked);
			// Set the visibility of the related buttons
			shipToAddressButton.setVisibility(ischecked ? View.VISIBLE : View.GONE);
			editButton.setVisibility(ischecked ? View.VISIBLE : View.GONE);
			deleteButton.setVisibility(ischecked ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
