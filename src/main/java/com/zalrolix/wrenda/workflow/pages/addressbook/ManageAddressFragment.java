/*
 * Shows the account's address book as a list whose first row is a new-address button and whose
 * later rows are address cells with ship-to, edit and delete buttons. A row tap goes through
 * setSelected, which changes the book's selection, redraws the check marks and, in self-service
 * change-address mode, hands the chosen id to ManageAddressActivity.goBack. Edit and new-address
 * requests start EditAddressActivity with request codes 102 and 101, and onActivityResult
 * refreshes the list and may pass a submitted id back. Deletion removes the address on the server
 * and locally, moves the selection to the first address and updates the cart if the deleted
 * address was the cart's. All state lives in the static Account address book, so list position n
 * shows the book's address at index n - 1.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ActionMode.Callback;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.alnoro.freeprints.CartManager;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.AddressBookHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity.ManageMode;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import org.json.JSONObject;

public class ManageAddressFragment extends BaseFragment {
	private AddressListAdapter adapter;
	private ListView listView;
	private Activity activity;
	/**
	 * setSelected reads this flag when deciding whether to go back to the previous screen; both
	 * action-mode callbacks that touch it reset it to false.
	 */
	private boolean actionModeActive = false;
	private Handler handler = new Handler();

	private ActionMode actionMode;
	/**
	 * Contextual action mode offering edit and delete from address_edit_menu; both items act on
	 * the book's currently selected address, and the mode is finished after either one.
	 */
	private Callback actionModeCallback = new Callback() {

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Drop the finished mode so no stale reference remains.
			actionMode = null;
			actionModeActive = false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.address_edit_menu, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			actionModeActive = false;

			if (item.getItemId() == R.id.menu_edit) {
				onEdit(Account.getAddressBook().getSelected());
				mode.finish();
				return true;
			} else if (item.getItemId() == R.id.menu_delete) {
				// The item stays disabled while onDelete runs and is enabled again after the mode
				// is finished.
				item.setEnabled(false);
				onDelete(Account.getAddressBook().getSelected());
				mode.finish();
				item.setEnabled(true);
				return true;
			}

			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached host activity, passed to getAddressCellView and cast to ManageAddressActivity;
		// null checks guard the casts in onActivityResult and setSelected.
		activity = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try {
			View view = inflater.inflate(R.layout.address_manage_fragment, container,
					false);

			initListView(view);

			return view;
		} catch (Exception e) {
			// If inflation or list setup throws, the exception is reported and null is returned,
			// so the fragment shows no view.
			PhotobookLogger.sendExceptionToGA(e);
		}
		return null;
	}

	private void initListView(View view) {
		// The mode is read once here; only normal and self-service change-address modes get their
		// initial check marks from updateCheckedState.
		ManageMode mode = ManageAddressActivity.getMode();
		try {
			listView = (ListView) view.findViewById(R.id.addressList);
			// The adapter constructor renews the cell view of every address before the list first
			// draws.
			adapter = new AddressListAdapter(getActivity());
			
			
			listView.setHeaderDividersEnabled(false);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
					// Position 0 is the new address button, so position 1 is the address at index 0
					if (adapterView.getFirstVisiblePosition() == position || adapterView.getLastVisiblePosition() == position) {
						// When the tapped row is the first or last visible row, scroll it fully
						// into view; post runs the scroll after the click handling has finished.
						listView.post(new Runnable() {
							@Override
							public void run() {
								listView.smoothScrollToPosition(position);
							}
						});
					}
					
					// Remove the header row's offset, e.g. tapping position 3 selects book index
					// 2, while position 0 gives -1 and is only logged.
					int offsetPosition = position - 1 ;
					if (offsetPosition < 0 || offsetPosition > adapterView.getCount() - 1) {
						AppLogger.error("ManageAddressFragment",
								"onItemClick: position = " + offsetPosition + " item count = "
										+ adapterView.getCount());
					} else {
						if (!Account.hasAddress()) {
							AppLogger.error("ManageAddressFragment",
									"onItemClick: address book is empty");
							return;
						}
						// jumpBack is true so that a row tap can return to the caller in
						// self-service mode.
						setSelected(offsetPosition, true);
					}
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mode == ManageMode.ACTION_NORMAL || mode == ManageMode.ACTION_SELF_SERVICE_CHANGE_ADDRESS) {
			updateCheckedState() ;
		}
	}

	/**
	 * Deletes on the server first; any exception from that call is swallowed, so the local removal
	 * below runs either way.
	 */
	public void onDelete(ShippingAddress address) {
		try {
			asyncDeleteAddress(address.id);
		} catch (Exception e) {
		}

		try {
			// check if the selected need to be reset
			ShippingAddress selectedAddress = CartManager.getInstance().getAddressObj();
			// The comparison must happen before removal, because the cart's address is replaced
			// only when it is the one being deleted.
			boolean selectedNeedsResetting = address.isEqual(selectedAddress);

			Account.getAddressBook().deleteAddresses(address);
			// Select the first address of the address book
			setSelected(0, false) ;

			refreshAddressList();

			if (selectedNeedsResetting) {
				try {
					// After setSelected(0, false) the book's selection is its first remaining
					// address, which becomes the cart's shipping address.
					ShippingAddress firstRecord = Account.getAddressBook().getSelected() ;
					// Update the cart manager with the newly selected address
					CartManager.getInstance().putShippingAddress(firstRecord);
				} catch (Exception e) {
					e.printStackTrace();
					PhotobookLogger.sendExceptionToGA(e);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the delete request by id; on success the list is refreshed again, and on failure only
	 * a debug message is logged while the local removal stands.
	 */
	public void asyncDeleteAddress(String id) {
		try {
			Account.getAddressBook().deleteAddresses(id,
					new AddressBookHelper.AddressBookDeleteListener() {

						@Override
						public void onsucess(JSONObject response) {
							refreshAddressList();
						}

						@Override
						public void onfail(JSONObject response) {
							AppLogger.debug(ManageAddressFragment.this.getClass().getSimpleName(),
									HttpHelper.kResponseMessage);
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 101 is the new-address flow; a non-empty addressid_tosubmit extra is handed to
		// ManageAddressActivity.goBack and processing stops there.
		switch (requestCode) {
		case 101:
			refreshAddressList();
			if (data != null) {
				String addressid = data.getStringExtra("addressid_tosubmit");
				if (!TextUtils.isEmpty(addressid) && activity != null) {
					((ManageAddressActivity) activity).goBack(addressid);
					return;
				}
			}
			break;
		// Returned from the edit address screen
		case 102:
			refreshAddressList();
			if (data != null) {
				String addressid = data.getStringExtra(
						"addressid_tosubmit");
				if (!TextUtils.isEmpty(addressid) && activity != null) {
					((ManageAddressActivity) activity).goBack(addressid);
					return;
				}
			}
			// In duplicate mode, after an edit that returned no submitted id, the selected cell's
			// check mark is cleared.
			ManageMode mode = ManageAddressActivity.getMode();
			if (mode == ManageMode.ACTION_DUPLICATE) {
				try {
					Account.getAddressBook().getSelected().getAddressCellView(activity).setChecked(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Selects the book address at index position by its id, redraws the check marks, then may
	 * leave the screen. An out-of-range index is caught and printed, and the list is still
	 * refreshed.
	 */
	public void setSelected(int position, boolean jumpBack) {
		try {
			Account.getAddressBook().setSelected(Account.getAddressBook().getAddresses().get(position)
					.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		refreshAddressList();
		// The test also requires action mode to be inactive; once that and self-service mode both
		// hold, the first two clauses are automatically true.
		try {
			// Only go back to the previous screen in self service change address mode,
			// not in editing or duplicate address mode.
			if( (actionModeActive == true || ManageAddressActivity.getMode() != ManageMode.ACTION_DUPLICATE) &&
					(actionModeActive == true || ManageAddressActivity.getMode() != ManageMode.ACTION_EDITADDRESS) &&
					( actionModeActive == false && ManageAddressActivity.getMode() == ManageMode.ACTION_SELF_SERVICE_CHANGE_ADDRESS ) ) {
				// jumpBack is false when called from onDelete, so deleting never leaves the
				// screen.
				if (activity != null && jumpBack) {
					((ManageAddressActivity) activity).goBack(Account.getAddressBook().getAddresses().get(position)
							.id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts EditAddressActivity with request code 102 and the address id in the AddressIndex
	 * extra, choosing the self-service edit action in self-service change-address mode and the
	 * plain edit action otherwise.
	 */
	public void onEdit(ShippingAddress address) {
		try {
			Intent intent = new Intent();
			intent.setClass(this.getActivity(), EditAddressActivity.class);
			if (ManageAddressActivity.getMode() == ManageMode.ACTION_SELF_SERVICE_CHANGE_ADDRESS) {
				intent.setAction(EditAddressActivity.SELFSERVICE_EDIT_ADDRESS_ACTION);
			} else {
				intent.setAction(EditAddressActivity.EDIT_ADDRESS_ACTION);
			}
			intent.putExtra("AddressIndex", address.id);
			getActivity().startActivityForResult(intent, 102);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Clears every cell's check and then checks the selected one, so only one cell is checked. The
	 * adapter is notified in a separate try block, so a failure while checking still refreshes the
	 * list.
	 */
	private void refreshAddressList() {

		
		try {
			// set the checked status for the address list of address book
			for (int i =0 ; i < Account.getAddressBook().getAddresses().size(); i++) {
				Account.getAddressBook().getAddresses().get(i).getAddressCellView(activity).setChecked(false);
			}
			Account.getAddressBook().getSelected().getAddressCellView(activity).setChecked(true);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Works like refreshAddressList, except that in self-service mode the checked cell is the one
	 * whose id matches the activity's original self-service id, ignoring case; with an empty
	 * original id or no match, no cell is checked.
	 */
	private void updateCheckedState() {

		try {
			// set the checked status for the address list of address book
			for (int i = 0; i < Account.getAddressBook().getAddresses().size(); i++) {
				Account.getAddressBook().getAddresses().get(i).getAddressCellView(activity).setChecked(false);
			}

			if (ManageAddressActivity.getMode() == ManageMode.ACTION_SELF_SERVICE_CHANGE_ADDRESS) {
				String selfServIDOriginal = ((ManageAddressActivity) activity).getSelfserviceAddressIDOriginal();
				if (!TextUtils.isEmpty(selfServIDOriginal)) {
					ShippingAddress found = null;

					for (int i = 0; i < Account.getAddressBook().getAddresses().size(); i++) {
						ShippingAddress item = Account.getAddressBook().getAddresses().get(i);
						if (!TextUtils.isEmpty(item.id) && selfServIDOriginal.equalsIgnoreCase(item.id)) {
							found = item;
							break;
						}
					}

					if (found != null) {
						found.getAddressCellView(activity).setChecked(true);
					}
				}
			} else {
				Account.getAddressBook().getSelected().getAddressCellView(activity).setChecked(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Row 0 is the new-address button (view type 0), and rows 1 to n are address cells (type 1).
	 * getCount is the book size plus one, or 1 if reading the book throws, so the button still
	 * shows.
	 */
	private class AddressListAdapter extends BaseAdapter {

		private Context context = null;

		public AddressListAdapter(Context context) {
			this.context = context;
			try {
				for (int i = 0; i < Account.getAddressBook().getAddresses().size(); i++) {
					Account.getAddressBook().getAddresses().get(i).renewCellView(context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			try {
				return Account.getAddressBook().getAddresses().size() + 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		public Object getItem(int position) {
			try {
				
				// Position 0 maps to index -1; the resulting exception is caught and null is
				// returned.
				AddressCellView cellView = Account.getAddressBook().getAddresses().get(position - 1)
					.getAddressCellView(activity) ;
				
				cellView.setCellMode(AddressCellView.CellMode.CELL_NORMAL);
				return cellView;
				

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				
				if (getItemViewType(position) == 0) {
					View newAddressView = convertView;
					if (newAddressView == null) {
						// The button layout is inflated only when there is no recycled view, but
						// its click listener is set again on every bind.
						newAddressView = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_new_address, parent, false);
					}
					Button newAddressButton = ((Button) newAddressView.findViewById(R.id.new_address_button));
					newAddressButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(ManageAddressFragment.this.getActivity(), EditAddressActivity.class);
							if (ManageAddressActivity.getMode() == ManageMode.ACTION_SELF_SERVICE_CHANGE_ADDRESS) {
								intent.setAction(EditAddressActivity.SELFSERVICE_NEW_ADDRESS_ACTION);
							} else {
								intent.setAction(EditAddressActivity.NEW_ADDRESS_ACTION);
							}
							// Request code 101 marks the new-address flow handled in
							// onActivityResult.
							ManageAddressFragment.this.getActivity().startActivityForResult(intent, 101);
							ManageAddressFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
						}
					});
					return newAddressView;
				} else {
					// Address rows reuse an AddressCellViewWithButtons and keep its three buttons
					// in a tag holder, so they are looked up only once per view.
					AddressViewHolder holder = null;
					if (convertView != null) {
						holder = (AddressViewHolder) convertView.getTag();
					} else {
						AddressCellViewWithButtons addressCellViewWithButtons = new AddressCellViewWithButtons(parent.getContext());
						convertView = addressCellViewWithButtons;
						holder = new AddressViewHolder();
						holder.shipToButton = (Button) addressCellViewWithButtons.findViewById(R.id.btn_ship_to_address);
						holder.deleteButton = (Button) addressCellViewWithButtons.findViewById(R.id.btn_delete);
						holder.editButton = (Button) addressCellViewWithButtons.findViewById(R.id.btn_edit);
						addressCellViewWithButtons.setTag(holder);
					}
					
					int adjustedPosition = position - 1;
					// The cast relies on every type-1 row view being the
					// AddressCellViewWithButtons created above.
					AddressCellView cellView = (AddressCellView) convertView;
					cellView.setAddress(Account.getAddressBook().getAddresses().get(adjustedPosition));
					// The check mark follows the book's selected index, e.g. position 2 is checked
					// when the selected index is 1.
					if (adjustedPosition == Account.getAddressBook().getSelectedIndex()) {
						cellView.setChecked(true);
					} else {
						cellView.setChecked(false);
					}
					
					// ButtonClickListener edits the book selection; delete acts on the address of
					// the row the button sits in.
					holder.deleteButton.setTag(Account.getAddressBook().getAddresses().get(adjustedPosition));
					// A new listener is attached on each bind; ButtonClickListener tells the
					// buttons apart by view id.
					holder.shipToButton.setOnClickListener(new ButtonClickListener());
					holder.deleteButton.setOnClickListener(new ButtonClickListener());
					holder.editButton.setOnClickListener(new ButtonClickListener());
					
					// if there is only one address in the address book, hide the 'trash' button so the 'edit' button is the only thing visible.
					if (Account.getAddressBook() != null && Account.getAddressBook().getAddresses() != null && Account.getAddressBook().getAddresses().size() == 1) {
						holder.deleteButton.setVisibility(View.GONE);
						MarginLayoutParams params = (MarginLayoutParams)holder.editButton.getLayoutParams();
						// Both branches set the edit button's margin, because holder views are
						// recycled between the one-address and many-address layouts.
						params.rightMargin = WrendaCommonUtils.dipToPixels(10);
						holder.editButton.setLayoutParams(params);
					} else {
						MarginLayoutParams params = (MarginLayoutParams)holder.editButton.getLayoutParams();
						params.rightMargin = WrendaCommonUtils.dipToPixels(5);
						holder.editButton.setLayoutParams(params);
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// If binding throws, the current convertView is returned, which may still be null.
			return convertView;
		}
		
		private class AddressViewHolder {
			Button shipToButton = null;
			Button deleteButton = null;
			Button editButton = null;
		}
	}
	
	/**
	 * Edit acts on the currently selected address and delete on the address of its row. Delete
	 * runs only after the user confirms.
	 */
	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			int viewId = v.getId();
			switch (viewId) {
			case R.id.btn_edit:{
				onEdit(Account.getAddressBook().getSelected());
				AppLogger.debug("ManageAddressFragment", "onClick: edit");
			}
			break;
			case R.id.btn_delete:{
				// The row's address was stored in the delete button's tag during getView.
				final ShippingAddress rowAddress = (ShippingAddress) v.getTag();
				// The deletion waits for the Yes button; No only dismisses the dialog.
				new AlertDialog.Builder(getActivity())
				.setMessage(R.string.TXT_DELETE_ADDRESS_CONFIRM_ADDRESS)
				.setPositiveButton(R.string.TXT_YES,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onDelete(rowAddress);
						AppLogger.debug("ManageAddressFragment", "onClick: delete");
					}
				})
				.setNegativeButton(R.string.TXT_NO,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog,	close the dialog
						dialog.dismiss();
					}
				}).create().show();
			}
			break;
			case R.id.btn_ship_to_address:{
				// Moving on is delegated to the host only when it is a ManageAddressActivity.
				if (getActivity() != null && getActivity() instanceof ManageAddressActivity) {
					((ManageAddressActivity) getActivity()).gotoNext();
				}
				AppLogger.debug("ManageAddressFragment", "onClick: continue");
			}
			break;
			}
		}
	}

	@Override
	protected void release() {

	}

}
