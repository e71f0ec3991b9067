/*
 * Keeps one account's shipping addresses, keyed by email, in PreferenceStore as a JSON array under
 * "addressbook" plus the email, with the selected address id under "addressbook_selected" plus the
 * email. getAddresses loads the list lazily, and only while it is still null. setDefault,
 * saveAddressesInLocal and the server delete write changes back through save. A second,
 * server-fetched list filled by getAllAddresses is read only by findAddressByIDFromAllAddresses.
 * The refresh listener is told when that fetch finishes or when the session key has expired.
 */
package com.zalrolix.wrenda.info;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookHelper {
	/**
	 * Local address list; null means not yet loaded, which is what makes getAddresses read
	 * storage.
	 */
	private ArrayList<ShippingAddress> mAddressBook;
	/**
	 * Server list filled by getAllAddresses; save never writes it.
	 */
	private ArrayList<ShippingAddress> mAllAddressBook;
	private static final String DATA_HEAD_NAME = "addressbook";
	private static final String DATA_SELECTED  = "addressbook_selected";
	/**
	 * Selected address id; an empty string means no selection, so getSelected falls back to
	 * getDefaultAddress.
	 */
	private String mSelectedId;
	private AddressBookRefreshListener mRefreshListener = null;
	private String mEmail;
	
	/**
	 * A null email leaves the helper empty; any other email loads the stored list at once.
	 */
	public AddressBookHelper(String email) {
		try {
			if (email != null) {
				mEmail = email;
				getAddresses();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadByEmail(String email) {
		// Reloads only when the email changes; with the same email the in-memory list, including
		// unsaved edits, is kept.
		if (email != null && !email.equals(mEmail)) {
			// Clearing first sets the list to null, which getAddresses needs before it will read
			// storage.
			clear();
			mEmail = email;
			getAddresses();	
		}
	}
	
	/**
	 * Resets the list and the selection in memory only; the stored copies stay as they were.
	 */
	public void clear() {
		try {
			if (mAddressBook != null) {
				mAddressBook.clear();
				mAddressBook = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mSelectedId = "";
	}

	public ArrayList<ShippingAddress> getAddresses() {
		
		try {
			// Reads storage only while the list is null and the email is non-empty, so later calls
			// return the cached list; the result stays null when nothing is stored.
			if (mAddressBook == null && (mEmail != null) && !mEmail.isEmpty()) {
				String jsonstr = PreferenceStore.instance().getString(DATA_HEAD_NAME + mEmail, null);
				if (jsonstr != null && !jsonstr.isEmpty()) {
					loadByJSONArray(new JSONArray(jsonstr));
				}
				// The selection is read even when no list is stored.
				mSelectedId = PreferenceStore.instance().getString(DATA_SELECTED + mEmail, "");
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
		
		return mAddressBook;
	}

	/**
	 * Replaces the contents rather than appending; a null array gives an empty list, and a
	 * JSONException stops the loop, keeping the entries parsed so far.
	 */
	public void loadByJSONArray(JSONArray jsonarray) {
		if (mAddressBook == null) {
			mAddressBook = new ArrayList<ShippingAddress>();
		} else {
			mAddressBook.clear();
		}
		
		if (jsonarray != null) {
			try {
				for(int i = 0; i < jsonarray.length(); i++) {
					ShippingAddress addr = new ShippingAddress();
					addr.loadByJson( (JSONObject) jsonarray.get(i) );
					mAddressBook.add(addr);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}

	/**
	 * Returns true whenever a list and an email exist, and false otherwise or on an exception; an
	 * empty list writes empty strings for both keys, which getAddresses then treats as nothing
	 * stored.
	 */
	public boolean save() {
		try {
			if (mAddressBook != null && (mEmail != null) && !mEmail.isEmpty()) {
				if (mAddressBook.size() > 0) {
					JSONArray json = new JSONArray();
					
					for(ShippingAddress addr : mAddressBook) {
						json.put(addr.jsonExport());
					}
					
					String jsonstr = json.toString();
					PreferenceStore.instance().putString(DATA_HEAD_NAME + mEmail, jsonstr);
					PreferenceStore.instance().putString(DATA_SELECTED + mEmail, mSelectedId);
					
				} else {
					PreferenceStore.instance().putString(DATA_HEAD_NAME + mEmail, "");	
					PreferenceStore.instance().putString(DATA_SELECTED + mEmail, "");
				}
				
				return true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the position of the selected id, or 0 when there is no selection, no match, or no
	 * loaded list (the exception is swallowed).
	 */
	public int getSelectedIndex()  {
		try {
			if (mSelectedId == null || mSelectedId.isEmpty()) {
				return 0;
			}
			for(int i = 0; i < mAddressBook.size(); i++) {
				if (mAddressBook.get(i).id.equals(mSelectedId)) {
					return i;
				}
			}
		} catch (Exception e) {
		
		}
		return 0;
	}
	
	public ShippingAddress getSelected() {
		// With no selection, the default address is picked and persisted; the result is null when
		// the list is empty or no entry has that id.
		if (mSelectedId == null || mSelectedId.isEmpty()) {
			mSelectedId = getDefaultAddress();
			setSelected(mSelectedId);
		}
		try {
			return findAddressByID(mSelectedId);	
		} catch (Exception e) {
			
		}
		return null;
	}

	/**
	 * Ignores null or empty ids and does not check that the id exists in the list.
	 */
	public void setSelected(String ID) {
		try {
			if (ID != null  && !ID.isEmpty()) {
				mSelectedId = ID;
				PreferenceStore.instance().putString(DATA_SELECTED + mEmail, mSelectedId);
		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches with equals, and the last match wins; with no match the previous selection is
	 * written back unchanged.
	 */
	public void setSelected(ShippingAddress address) {
		try {
			if(mAddressBook!=null && mAddressBook.size()>0) {
				for(int i=0; i<mAddressBook.size(); i++) {
					if(mAddressBook.get(i).equals(address)) {
						mSelectedId = mAddressBook.get(i).id; 
					}
				}
			}
			PreferenceStore.instance().putString(DATA_SELECTED + mEmail, mSelectedId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Accepts only ids present in the list; otherwise the current selection is rewritten
	 * unchanged.
	 */
	public void setSelectedByID(String ID) {
		try {
			if(mAddressBook!=null && mAddressBook.size()>0) {
				for(int i=0; i<mAddressBook.size(); i++) {
					if(mAddressBook.get(i).id.equals(ID)) {
						mSelectedId = ID; 
					}
				}
			}
			PreferenceStore.instance().putString(DATA_SELECTED + mEmail, mSelectedId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Priority is the first entry flagged isDefault, then the first with lastUsed > 0, then the
	 * first entry, and null when the list is empty. Example: [a lastUsed 0, b lastUsed 5, c
	 * isDefault] gives c; without c's flag it gives b.
	 */
	public String getDefaultAddress() {
		try {
			if (mAddressBook != null && mAddressBook.size() > 0) {
				for(int i=0; i<mAddressBook.size(); i++) {
					if(mAddressBook.get(i).isDefault) {
						return mAddressBook.get(i).id;	
					}
				}
				for(int i=0; i<mAddressBook.size(); i++) {
					if(mAddressBook.get(i).lastUsed > 0) {
						return mAddressBook.get(i).id;	
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (mAddressBook != null && mAddressBook.size() > 0) {
				return mAddressBook.get(0).id;	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void setDefault(int addressIndex) {
		try {
			if (mAddressBook != null && mAddressBook.size() > 0) {
				for(int i=0; i<mAddressBook.size(); i++) {
					// Only the given index stays flagged; an out-of-range index clears every flag.
					mAddressBook.get(i).isDefault = i != addressIndex ? false : true;
				}
				// Moves the new default to the front and selects it: index 2 in [a,b,c] gives
				// [c,b,a] with c selected. Index 0 leaves the order and the selection alone.
				if (addressIndex != 0 && addressIndex < mAddressBook.size()) {
					ShippingAddress defaddress = mAddressBook.get(addressIndex);
					mAddressBook.set(addressIndex, mAddressBook.get(0));
					mAddressBook.set(0, defaddress);
					mSelectedId = mAddressBook.get(0).id;
					PreferenceStore.instance().putString(DATA_SELECTED + mEmail, mSelectedId);
				}
				
				save();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void getAllAddresses() {
		AppLogger.info("AddressBook", "getRemoteAddresses");
		PhotoBookAPI.getsInstance().getAddressUrl(new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(final JSONObject data) {
				
				// A missing "addresses" key leaves the server list unchanged, and an empty array
				// clears it; the listener is notified in both cases.
				if (data.has("addresses")) {
					JSONArray jsonarray = data.optJSONArray("addresses");
					if(jsonarray.length() != 0){
						if (mAllAddressBook == null) {
							mAllAddressBook = new ArrayList<ShippingAddress>();
						} else {
							mAllAddressBook.clear();
						}
						
						if (jsonarray != null) {
							try {
								for(int i = 0; i < jsonarray.length(); i++) {
									ShippingAddress addr = new ShippingAddress();
									addr.loadByJson( (JSONObject) jsonarray.get(i));
									mAllAddressBook.add(addr);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}	
					} else {
						if (mAllAddressBook != null) {
							mAllAddressBook.clear();
						}
				}
				}
				
				updateRefreshListener();
			}

			@Override
			public void onFailed(JSONObject data) {
				// Only the session-key error broadcasts the expiry action (with the email, when
				// present) and notifies the listener; other errors tell the listener nothing.
				int errorCode = data.optInt("error");
				// error code 3: session key expired
				if (errorCode == ServerResponseErrorCode.ERROR_SESSIONKEY_INVALID) {
					Intent intent = new Intent(HttpHelper.kActionSessionKeyExpired);
					if (!data.isNull("email")) {
						String email = data.optString("email");
						intent.putExtra("email", email);
					}
					LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
					updateRefreshListener();
				}
			}
		});

	}

	public void asyncGetAddresses() {
		try {
			getRemoteAddresses();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getRemoteAddresses() {
	
	}

	private void updateRefreshListener() {
		if (mRefreshListener != null) {
			mRefreshListener.onRefreshed();
		}
	}
	
	
	/**
	 * Searches the server list first and falls back to the local list.
	 */
	public ShippingAddress findAddressByIDFromAllAddresses(String id) {
		try {
			if (mAllAddressBook != null && mAllAddressBook.size() > 0) {
				for (int i = 0; i < mAllAddressBook.size(); i++) {
					if (mAllAddressBook.get(i).id.equals(id)) {
						return mAllAddressBook.get(i);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return findAddressByID(id);
	}
	
	/**
	 * Appends and persists; the address is dropped when the local list has not been loaded.
	 */
	public void saveAddressesInLocal(ShippingAddress address){
		try{
			if(mAddressBook != null && address!=null){
				mAddressBook.add(address);
				save();
			}	
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes by equals in memory only; call save to persist.
	 */
	public void deleteAddresses(ShippingAddress address) {
		try{
			if(mAddressBook != null && mAddressBook.size() > 0){
				mAddressBook.remove(address);		
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * On success the server's remaining list replaces the local one and is saved before the
	 * listener hears of it; a failure leaves the local list untouched.
	 */
	public void deleteAddresses(String id, final AddressBookDeleteListener deleteListener) {

	PhotoBookAPI.getsInstance().deleteAddressUrl(id, new PhotoBookAPI.APICallBack() {
		@Override
		public void onSuccess(final JSONObject data) {

			if (data.has("addresses")) {
					JSONArray jsonarray = data.optJSONArray("addresses");
					loadByJSONArray(jsonarray);
					save();
				}
			if (deleteListener != null) {
				deleteListener.onsucess(data);
			}
		}

		@Override
		public void onFailed(JSONObject data) {
			AppLogger.debug(AddressBookHelper.this.getClass().getSimpleName(), HttpHelper.kResponseMessage);
			if(deleteListener != null) {
				deleteListener.onfail(data);
			}

		}
	});
}
	
	/**
	 * Returns null when the list is empty or nothing matches.
	 */
	public ShippingAddress findAddressByID(String id) {
		try {
			if (mAddressBook != null && mAddressBook.size() > 0) {
				for(int i=0; i<mAddressBook.size(); i++) {
					if( mAddressBook.get(i).id.equals(id)) {
						return  mAddressBook.get(i);	
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void renewCellView(Context context) {
		try {
			if (mAddressBook != null && mAddressBook.size() > 0) {
				for(int i=0; i<mAddressBook.size(); i++) {
					mAddressBook.get(i).renewCellView(context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearCellView() {
		try {
			if (mAddressBook != null && mAddressBook.size() > 0) {
				for(int i=0; i<mAddressBook.size(); i++) {
					mAddressBook.get(i).clearCellView();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setOnAddressBookRefreshListener(AddressBookRefreshListener listener) {
		mRefreshListener = listener;
	}
	/**
	 * True only when a list is loaded and non-empty.
	 */
	public boolean hasAddress() {
		if (mAddressBook != null && mAddressBook.size() >0) {
			return true;
		}
		return false;
	}
	
	public interface AddressBookRefreshListener {
		public void onRefreshed();
	}

	public interface AddressBookDeleteListener {
		public void onfail(JSONObject data);
		public void onsucess(JSONObject data);
	}
}
