/*
 * Shows one shipping address as a list row. Each constructor calls initUI, which inflates a layout
 * into the view through initLayout and looks up the text and check views by id. setAddress then
 * fills those views from a ShippingAddress. setCellMode restyles the row and shows or hides the
 * check button, and setChecked swaps the check icon. initUI and initLayout are protected and run
 * from every constructor, so a subclass can inflate a different layout, as long as that layout
 * uses the same view ids.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import java.util.Locale;

public class AddressCellView extends RelativeLayout {
	public ShippingAddress address;
	protected TextView nameView;
	protected TextView addressLinesView;
	protected TextView addressLinesTwoView;
	protected TextView addressLinesThreeView;
	protected TextView townCountryPostcodeView;
	
	protected LinearLayout contentView;
	protected ImageView checkButton;
	/**
	 * Stays null until setCellMode is first called, so getCellMode returns null before that.
	 */
	private CellMode cellMode;
	public AddressActionListener actionListener;

	public enum CellMode {
		CELL_NOTOUCH, // read only, check button hidden
		CELL_NORMAL, // check button shown
		CELL_SELFSERVICE, // check button hidden, text greyed out
		CELL_REPRINT // white background, check button hidden
	}

	public interface AddressActionListener {
		// TODO: no using now
	}

	public AddressCellView(Context context) {
		super(context);
		initUI(context);
	}

	public AddressCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
	}

	public AddressCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUI(context);
	}

	/**
	 * Runs inside the superclass constructor chain. Any exception is printed and swallowed, which
	 * can leave later view fields null. setAddress returns false when nameView or addressLinesView
	 * is null.
	 */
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
			// Stops the image from taking focus away from the row it sits in.
			checkButton.setFocusable(false);
			checkButton.setImageResource(R.drawable.check_address);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void initLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views as children of this RelativeLayout,
		// which is what lets the findViewById calls in initUI find them.
		inflater.inflate(R.layout.address_cell_view, this);
	}

	/**
	 * Returns true only when every view was filled. It returns false when the views are missing,
	 * when the address is null, or when any address formatting call throws.
	 */
	public boolean setAddress(ShippingAddress address_) {
		if (nameView == null || addressLinesView == null) {
			return false;
		}

		// A null address blanks all five text views. The visibility of lines two and three stays
		// as it was.
		if (address_ == null) {
			nameView.setText("");
			addressLinesView.setText("");
			addressLinesTwoView.setText("");
			addressLinesThreeView.setText("");
			townCountryPostcodeView.setText("");
			return false;
		}

		try {
			// First and last name are joined with one space, so "Ann" and "Lee" become "Ann Lee".
			nameView.setText(String.format(Locale.getDefault(), "%s %s", address_.firstName, address_.lastName));
			addressLinesView.setText(address_.toAddressString());
			// Lines two and three are set to GONE when empty, so they take no space. Any old text
			// stays on the hidden view.
			if (!TextUtils.isEmpty(address_.toAddressTwoString())) {
				addressLinesTwoView.setText(address_.toAddressTwoString());
				addressLinesTwoView.setVisibility(View.VISIBLE);
			} else {
				addressLinesTwoView.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(address_.toAddressThreeString())) {
				addressLinesThreeView.setText(address_.toAddressThreeString());
				addressLinesThreeView.setVisibility(View.VISIBLE);
			} else {
				addressLinesThreeView.setVisibility(View.GONE);
			}
			townCountryPostcodeView.setText(address_.toTownCountryPostcode());
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public CellMode getCellMode() {
		return cellMode;
	}

	/**
	 * Only CELL_SELFSERVICE changes text styling, and only CELL_REPRINT changes the background. No
	 * branch restores either one, so switching away from those modes keeps their look.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setCellMode(CellMode cellMode) {
		this.cellMode = cellMode;
		if (this.cellMode == CellMode.CELL_NOTOUCH) {
			checkButton.setVisibility(View.GONE);
		} else if (this.cellMode == CellMode.CELL_SELFSERVICE) {
			checkButton.setVisibility(View.GONE);
			// For each text view the typeface is reset first, then the small appearance is
			// applied, then the grey color. The color has to come after the appearance, because
			// setTextAppearance also sets the text color and would replace the grey.
			nameView.setTypeface(null, Typeface.NORMAL);
			// The int-only overload of setTextAppearance exists from API 23. Older devices use the
			// deprecated Context overload, which is why the deprecation and NewApi suppressions
			// are on this method.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				nameView.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
			} else {
				nameView.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
			}
			nameView.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
			addressLinesView.setTypeface(null, Typeface.NORMAL);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				addressLinesView.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
			} else {
				addressLinesView.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
			}
			addressLinesView.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
			// Two
			addressLinesTwoView.setTypeface(null, Typeface.NORMAL);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				addressLinesTwoView.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
			} else {
				addressLinesTwoView.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
			}
			addressLinesTwoView.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
			// Three
			addressLinesThreeView.setTypeface(null, Typeface.NORMAL);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				addressLinesThreeView.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
			} else {
				addressLinesThreeView.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
			}
			addressLinesThreeView.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));

			townCountryPostcodeView.setTypeface(null, Typeface.NORMAL);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				townCountryPostcodeView.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
			} else {
				townCountryPostcodeView.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
			}
			townCountryPostcodeView.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));

		} else if (this.cellMode == CellMode.CELL_REPRINT) {
            // Sets a white background; the check button is hidden as in the other read-only modes.
            setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrWhite));
			checkButton.setVisibility(View.GONE);
		} else {
			// Reached for CELL_NORMAL and also for a null mode.
			checkButton.setVisibility(View.VISIBLE);
		}
	}

	public void setAddressActionListener(AddressActionListener listener) {
		actionListener = listener;
	}

	/**
	 * Shows the "on" image when checked and the plain image otherwise. If checkButton is null, the
	 * exception is printed instead of thrown.
	 */
	public void setChecked(boolean ischecked) {
		try {
			checkButton.setImageResource(ischecked ? R.drawable.check_address_on
			        : R.drawable.check_address);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
