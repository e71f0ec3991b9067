/*
 * Lets the user pick how many prints of one size to order from a NumberPicker whose labels show
 * the price of each quantity, and reports the choice to the host activity. onCreateDialog reads
 * the size, maximum and recorded quantity from the arguments, builds the labels and picker, and
 * wires the buttons and the help title. The picked position is kept in the arguments under
 * "quantity", and the OK label is refreshed from it. On OK the position is turned into a print
 * count and passed to the host as a QuantityListener, after a second confirmation for large
 * counts; the help actions cast the host to HelpHost.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.freeprints.ShoppingCart;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

import java.lang.reflect.Method;

public class SizeQuantityDialog extends DialogFragment
{
	/**
	 * Kept so refreshOkButton and the show listener can reach the buttons; null until
	 * onCreateDialog runs.
	 */
	private AlertDialog dialog;
	private String sizeType;
	/**
	 * Upper bound from the "max" argument; for wallet sizes the picker has maxQuantity / 4
	 * positions, each standing for four prints.
	 */
	private int maxQuantity;
	/**
	 * One label per picker position, from 0 up to the picker maximum, so every position has a
	 * label.
	 */
	private String[] displayValues;
	/**
	 * Quantity in the arguments when the picker was set up, before a zero is raised to 1;
	 * getOkButtonText compares against it.
	 */
	private int currentQuantity = 0;
	/**
	 * Taken from "useQuantityRecord" only when that key is present, otherwise 0; setItemQuantity
	 * receives the smaller of it and the new quantity.
	 */
	private int recordedQuantity;
	private DialogInterface.OnClickListener okListener = null;
	private DialogInterface.OnClickListener cancelListener = null;

	/**
	 * Writing into the arguments rather than a field lets the value outlive re-creation of the
	 * fragment, since the arguments bundle is kept with it.
	 */
	private void setQuantity(int quantity)
	{
		getArguments().putInt("quantity", quantity);
		refreshOkButton();
	}

	/**
	 * Returns the picker position, not the print count for wallet sizes, and 0 when nothing was
	 * stored.
	 */
	private int getQuantity()
	{
		return getArguments().getInt("quantity");
	}

	private int getCustomArgument()
	{
		return getArguments().getInt("custom_argument", 0);
	}

	private int getForce4x6Paid()
	{
		return getArguments().getInt("force4x6Paid", 0);
	}

	private boolean isAlertShown()
	{
		return getArguments().getBoolean("isAlertShown", false);
	}

	private int selectedQuantity = -1;

	private void createListeners()
	{
		okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// Wallet positions are scaled to prints and get a higher limit: position 3
					// gives 12 prints, and position 10 gives 40, which reaches the limit of 40.
					int quantity = getQuantity();
					int limit = 10;
					if (SizeTypeManager.isWalletType(sizeType))
					{
						limit = 40;
						quantity *= 4;
					}
					boolean isAlertShown = isAlertShown();
					// At or above the limit, and with "isAlertShown" not set, the confirmation
					// dialog reports the quantity instead, and this listener returns before its
					// own dismiss call.
					if (quantity >= limit && !isAlertShown)
					{
						// large quantities need an extra confirmation; this dialog is left as is
						showMultipleCopiesConfirm(quantity, (QuantityListener) getActivity());
						return;
					} else
					{
						// Sizes in the small size list are priced as glossy, all others as matte.
						String priceType = SizeTypeManager.sharedController().getSmallSizeTypes().contains(sizeType) ? ShoppingCart.glossyFinish : ShoppingCart.matteFinish;
						QuantityListener listener = (QuantityListener) getActivity();
						if (listener != null)
						{
							// Last argument is the lower of the two: quantity 5 with a recorded 3
							// passes 3, and quantity 2 passes 2.
							listener.setItemQuantity(sizeType, quantity, priceType, getCustomArgument(), quantity > recordedQuantity ? recordedQuantity : quantity);
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		};
		cancelListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		};
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Arguments must be set before the dialog is built; size and maximum are read first
		// because setupPicker needs both.
		Bundle arguments = getArguments();
		maxQuantity = arguments.getInt("max");
		sizeType = arguments.getString("size");
		if (arguments.containsKey("useQuantityRecord"))
		{
			recordedQuantity = arguments.getInt("useQuantityRecord");
		}
		final Activity activity = getActivity();
		dialog = new AlertDialog.Builder(activity).create();
		LayoutInflater inflater = activity.getLayoutInflater();
		View contentView = inflater.inflate(R.layout.selectsize_quantity, null);
		initViews(contentView);
		setupPicker(contentView);
		createListeners();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, RegionHelper.getString(R.string.add), okListener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, RegionHelper.getString(R.string.TXT_CANCEL), cancelListener);
		// Button colours are set on show, as an AlertDialog has no button views before then;
		// refreshOkButton skips its update for the same reason.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				Button btnOk = SizeQuantityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (btnOk != null)
				{
					btnOk.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
				}
				Button btnCancel = SizeQuantityDialog.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (btnCancel != null)
				{
					btnCancel.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
				}
			}
		});
		// Both the title and the info button branch on this description's size type.
		final SizeTypeManager.SizeTypeDescription description = SizeTypeManager.sharedController().findSizeTypeDescription(sizeType);
		View customView = activity.getLayoutInflater().inflate(R.layout.selectsize_quantity_cutomtitle, null);
		TextView titleView = (TextView) customView.findViewById(R.id.view_text_title);
		if (titleView != null)
		{
			titleView.setText(String.format(RegionHelper.getString(R.string.TXT_QUANTITY_PICKER_TITLE), SizeTypeManager.sharedController().getSizeTypeShortTitle(sizeType)));
			// Tapping the title opens easel or wallet help from the host, cast to HelpHost; for
			// other sizes it does nothing.
			titleView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (SizeTypeManager.sharedController().isEaselType(description.sizeType))
					{
						HelpHost host = (HelpHost) getActivity();
						if (host != null)
							host.showEaselHelp();
					} else if (SizeTypeManager.sharedController().isWalletType(description.sizeType))
					{
						HelpHost host = (HelpHost) getActivity();
						if (host != null)
							host.showWalletHelp();
					}
				}
			});
		}
		ImageButton infoButton = (ImageButton) customView.findViewById(R.id.button_info);
		if (infoButton != null)
		{
			// The info button is shown only for easel and wallet sizes, the two cases that have
			// help.
			if (SizeTypeManager.sharedController().isEaselType(description.sizeType))
			{
				infoButton.setVisibility(View.VISIBLE);
			} else if (SizeTypeManager.sharedController().isWalletType(description.sizeType))
			{
				infoButton.setVisibility(View.VISIBLE);
			} else
			{
				infoButton.setVisibility(View.GONE);
			}
			infoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (SizeTypeManager.sharedController().isEaselType(description.sizeType))
					{
						HelpHost host = (HelpHost) getActivity();
						if (host != null)
							host.showEaselHelp();
					} else if (SizeTypeManager.sharedController().isWalletType(description.sizeType))
					{
						HelpHost host = (HelpHost) getActivity();
						if (host != null)
							host.showWalletHelp();
					}
				}
			});
		}
		dialog.setCustomTitle(customView);
		dialog.setView(contentView);
		return dialog;
	}

	/**
	 * The quantity parameter only fills the message; Yes recomputes the count from the stored
	 * position and passes the same values as the OK path.
	 */
	private void showMultipleCopiesConfirm(final int quantity, final QuantityListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.DLG_TITLE_MULTIPLE_COPIES));
		builder.setMessage(String.format(getString(R.string.DLG_TEXT_MULTIPLE_COPIES), quantity));
		builder.setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					int myQuantity = getQuantity();
					if (SizeTypeManager.isWalletType(sizeType))
					{
						myQuantity = myQuantity * 4;
					}
					String priceType = SizeTypeManager.sharedController().getSmallSizeTypes().contains(sizeType) ? ShoppingCart.glossyFinish : ShoppingCart.matteFinish;
					if (listener != null)
						listener.setItemQuantity(sizeType, myQuantity, priceType, getCustomArgument(), myQuantity > recordedQuantity ? recordedQuantity : myQuantity);
				} catch (Exception e)
				{
					// Errors here, including a failed call to the listener, are sent to the logger
					// rather than printed.
					PhotobookLogger.sendExceptionToGA(e);
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Label count follows the picker range: with a maximum of 40 a wallet size gets 11 labels for
	 * 0, 4, …, 40, and other sizes get 41.
	 */
	private void buildPriceLabels()
	{
		int end = maxQuantity + 1;
		if (SizeTypeManager.isWalletType(sizeType))
		{
			end = maxQuantity / 4 + 1;
		}
		displayValues = new String[end];
		String free = getResources().getString(R.string.TXT_FREE);
		for (int i = 0; i < end; i++)
		{
			int tmp = i;
			if (SizeTypeManager.isWalletType(sizeType))
			{
				tmp = i * 4;
			}
			// Counts below 10 get two leading spaces so the labels line up.
			String prefix = (tmp < 10 ? "  " : "") + tmp;
			String suffix = free;
			// Price and free count are read again on each pass, so the multiplication below never
			// builds on the previous label's price.
			float price = RemoteConfig.getSinglePrice(sizeType);
			int free_quantity = RemoteConfig.getFreeNumbers(sizeType, 10);
			boolean freeSku;
			// Only the free size type can be free, and only while the number from the custom
			// argument plus one is within the account's free count.
			if (sizeType.equals(SizeTypeManager.sharedController().getFreeSizeType()))
			{
				int count = Account.getFPFreeCount();
				int ordered = getCustomArgument() + 1;
				freeSku = ordered <= count;
			} else
			{
				freeSku = false;
			}
			if (freeSku && getForce4x6Paid() != 1)
			{
				// Caps the free count at the account's count: 10 free from config with 6 left on
				// the account gives 6, so 8 prints cost (8 - 6) × price and 4 prints are shown as
				// free.
				if (free_quantity > Account.getFPFreeCount())
				{
					free_quantity = free_quantity - (free_quantity - Account.getFPFreeCount());
				}
				if (tmp > free_quantity)
				{
					price = (tmp - free_quantity) * price;
				} else
				{
					price = 0;
				}
				if (price <= 0)
				{
					if (tmp == 0)
					{
						suffix = "      0      ";
					} else
					{
						suffix = prefix + "        " + suffix;
					}
					displayValues[i] = suffix;
				} else
				{
					suffix = prefix + "        " + RegionHelper.getRegionPrice(price);
					displayValues[i] = suffix;
				}
			} else
			{
				if (tmp == 0)
				{
					suffix = "      0      ";
					displayValues[i] = suffix;
				} else
				{
					price = tmp * price;
					suffix = RegionHelper.getRegionPrice(price);
					suffix = prefix + "        " + suffix;
					displayValues[i] = suffix;
				}
			}
		}
	}

	private void initViews(View contentView)
	{

	}


	/**
	 * The picker holds positions, not prints; buildPriceLabels must run before setDisplayedValues
	 * so the label array exists.
	 */
	@SuppressLint("NewApi")
	private void setupPicker(View contentView)
	{
		currentQuantity = getArguments().getInt("quantity");
		buildPriceLabels();
		ImageButton increaseButton = (ImageButton) contentView.findViewById(R.id.increment);
		ImageButton decreaseButton = (ImageButton) contentView.findViewById(R.id.decrement);
		final NumberPicker picker = (NumberPicker) contentView.findViewById(R.id.picker_price);
		// Blocking descendant focus keeps the picker's text field from taking focus and opening
		// the keyboard.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		WrendaCommonUtils.setDividerColor(picker, getActivity());
		picker.setMinValue(0);
		if (SizeTypeManager.isWalletType(sizeType))
		{
			picker.setMaxValue(maxQuantity / 4);
		} else
		{
			picker.setMaxValue(maxQuantity);
		}
		picker.setLongClickable(false);
		picker.setDisplayedValues(displayValues);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldValue, int newValue)
			{
				picker.requestFocus();
				// Each scroll stores the new position and relabels the OK button.
				setQuantity(newValue);
			}
		});
		picker.setLongClickable(false);
		// A stored zero opens the picker on position 1, which is four prints for wallet sizes,
		// while currentQuantity keeps the 0.
		if (getQuantity() == 0)
		{
			setQuantity(1);
		}
		picker.setValue(getQuantity());
		increaseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				invokeChangeValue(picker, true);
			}
		});
		decreaseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				invokeChangeValue(picker, false);
			}
		});
	}

	// Steps the picker through its non-public changeValueByOne method so the change is animated
	private void invokeChangeValue(Object picker, boolean increase)
	{
		// If the method cannot be found or called, the throwable is swallowed and the tap does
		// nothing.
		try
		{
			Method m = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
			m.setAccessible(true);
			m.invoke(picker, increase);
		} catch (Throwable e)
		{
		}
	}

	/**
	 * Position 0 reads as remove, a position below currentQuantity as change, and anything else as
	 * add: opened at 5, moving to 3 shows change and moving to 7 shows add.
	 */
	private String getOkButtonText()
	{
		String text = RegionHelper.getString(R.string.add);
		int qty = getQuantity();
		if (qty == 0)
		{
			text = RegionHelper.getString(R.string.str_remove);
		} else if (qty < currentQuantity)
		{
			text = RegionHelper.getString(R.string.change);
		}
		return text;
	}

	private void refreshOkButton()
	{
		// Covers calls made before onCreateDialog has run or before the dialog has been shown.
		if (dialog == null || dialog.getButton(DialogInterface.BUTTON_POSITIVE) == null)
			return;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getOkButtonText());
	}
}
