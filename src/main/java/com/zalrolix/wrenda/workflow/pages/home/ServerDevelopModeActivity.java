/*
 * Shows a developer settings screen of five sections of switch rows and applies the chosen
 * settings when the Apply menu item is pressed. On resume, once storage permission is granted, the
 * sections are read from a serialized file or built from fixed label arrays, and one view is
 * inflated per section. Each switch has an ItemCheckListener that keeps the SectionItem flags in
 * sectionList in step with the views. Apply first writes the list back to the same file, then goes
 * through each section to switch server, write preference flags or wipe user data, and finishes
 * with result code 119 if data was wiped and 112 otherwise.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.gcm.RegistrationHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.InstallIdUtils;
import com.zalrolix.wrenda.tools.PermissionManager;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.QuantityPickerDialog;
import com.zalrolix.wrenda.tools.SerializableFileUtils;
import com.zalrolix.wrenda.utilities.networking.FacebookAppUserIdManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.AddPageDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ServerDevelopModeActivity extends FBYActivity implements AddPageDialog.ItemQuantityListener {
	
	/**
	 * Receives the value picked in the QuantityPickerDialog opened from the "Page dragging
	 * transparency" row and stores it at once rather than at Apply; the icon position argument is
	 * not used.
	 */
	@Override public void setItemQuantity(int quantity, int draggingIconPosition) {
		AppLogger.debug(logTag, "setItemQuantity--->" + quantity);
		PreferenceStore.instance().putInt("page_dragging_transparency", quantity);
	}
	
	private static final String logTag = ServerDevelopModeActivity.class.getSimpleName();
	public static final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	/**
	 * Label of the last server row; only the SERVER row with this label shows the editable URL
	 * field.
	 */
	public static String customKindLabel = "CUSTOM";
	public static Pattern urlPattern = Pattern.compile("^([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\/])+$");
	
	private LinearLayout itemContainer;
	/**
	 * Model shared by view building, row listeners and apply; loadSections replaces it wholesale
	 * when a saved list is read from file.
	 */
	private ArrayList<SectionGroup> sectionList = new ArrayList<>();
	/**
	 * Indexed by section position 0 to 4, the same position buildSection maps to a SectionKind.
	 */
	private String[] sectionTitles = { "SERVER", "UNIVERSALLY UNIQUE IDENTIFIER", "GOOGLEDRIVE OPTIONS", "SHOW/HIDE ACTION", "OTHER ACTION" };
	/**
	 * Order must match Preference.SERVER_KIND: applySection uses the row index into
	 * SERVER_KIND.values(), and buildSection uses the current kind's ordinal into this array.
	 */
	private String[] serverKindNames = { "STAGE", "PRE", "LIVE", "PATCH", customKindLabel };
	/**
	 * applySection chooses the action by row index (0 reset, 1 copy, 2 deep link clean, 3 full
	 * reset), so reordering changes which action runs.
	 */
	private String[] uuidItemNames = { "Reset UUID", "Copy UUID", "Deeplink clean", "First Launch Reset" };
	private String[] googleDriveItemNames = { "GoogleDrive Download Local", "GoogleDrive Upload URL" };
	/**
	 * Index 0 is not stored; indexes 1 to 7 each map to a fixed preference key in applySection.
	 */
	private String[] showHideItemNames = { "Debug Log", "Self Service Error Code", "Face Detection recognized area", "Template id", "Show Address Debug Dialog", "Show textview border", "Show raster area border", "Enable test card payment" };
	/**
	 * applySection acts on indexes 0, 2, 3, 4 and 5; index 1 is stored through the picker dialog
	 * instead.
	 */
	private String[] otherItemNames = { "FB Purchase Event Toast", "Page dragging transparency", "Clear templates", "Save Online Book to SDcard", "Disable CC Luhn Test", "Disable mobile phone checking" };
	/**
	 * Set only by resetAllData; makes applySettings return result 119 with the three test flags
	 * instead of 112.
	 */
	private boolean dataCleared = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_server_mode);
		itemContainer = findViewById(R.id.develop_item);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			setTitle("The Secret Lab");
		}
		
		// Request code 1 is the one onRequestPermissionsResult handles; the sections are not built
		// until write permission is granted.
		if (!PermissionManager.getInstance().checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			PermissionManager.getInstance().requestPermissions(this, storagePermissions, 1, true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sections are reloaded from file on each resume, so toggles not yet applied are replaced
		// by the saved state.
		if (PermissionManager.getInstance().checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			loadSections();
			rebuildViews();
		}
	}
	
	private void rebuildViews() {
		// Removes the previous views so repeated resumes do not stack duplicate sections.
		itemContainer.removeAllViews();
		for (SectionGroup sectionGroup : sectionList) {
			addSectionView(sectionGroup);
		}
	}
	
	private void addSectionView(SectionGroup section) {
		if (section == null)
			return;
		
		LinearLayout item = (LinearLayout) View.inflate(this, R.layout.activity_server_mode_item, null);
		TextView itemHeader = item.findViewById(R.id.item_header);
		itemHeader.setText(section.title);
		LinearLayout content_items = item.findViewById(R.id.content_items);
		
		int itemSize = section.items.size();
		for (int i = 0; i < itemSize; i++) {
			SectionItem itemList = section.items.get(i);
			View activiteConten_item = View.inflate(this, R.layout.activity_server_mode_content_item, null);
			content_items.addView(activiteConten_item);
			TextView itemName = activiteConten_item.findViewById(R.id.item_name);
			itemName.setText(itemList.label);
			SwitchCompat itemCheckBox = activiteConten_item.findViewById(R.id.cbox_action);
			
			// Each row is added to the container before its state is restored and its listener
			// attached. Container child i must always correspond to section.items index i, because
			// the listener reads rows by child index.
			itemCheckBox.setChecked(itemList.checked);
			ItemCheckListener listener = new ItemCheckListener(section, content_items, i, this);
			itemCheckBox.setOnCheckedChangeListener(listener);
			
			// The Copy UUID row hides its switch and copies when the row itself is tapped, so it
			// does not wait for Apply.
			if (section.kind == SectionKind.UNIVERSALLY_UNIQUE_IDENTIFIER && "Copy UUID".equals(itemList.label)) {
				itemCheckBox.setVisibility(View.GONE);
				activiteConten_item.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						copyUuid();
					}
				});
			}
			
			// Compares the title with the enum name, which works because sectionTitles[0] is
			// "SERVER".
			if (TextUtils.equals(section.title, SectionKind.SERVER.toString())) {
				if (TextUtils.equals(section.items.get(i).label, customKindLabel)) {
					EditText ed_domain = activiteConten_item.findViewById(R.id.item_domain);
					ed_domain.setVisibility(View.VISIBLE);
					ed_domain.setText(Preference.getCustomServerURL());
					// The value is seeded from the stored custom URL each time views are built,
					// overriding any value read from file.
					section.items.get(i).value = Preference.getCustomServerURL();
					// The URL field is editable only while the custom row is checked;
					// checkOnlyThis and uncheckAllItems change this as the selection moves.
					ed_domain.setEnabled(itemCheckBox.isChecked());
					final int position = i;// position used in inner class should be final or effective final
					ed_domain.addTextChangedListener(new TextWatcher() {
						@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
						@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
						@Override public void afterTextChanged(Editable s) {
							section.items.get(position).value = s.toString();
						}
					});
				}
			}
		}
		itemContainer.addView(item);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		hideSoftKeyboard(this);
	}
	
	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus can return null when no view has focus; the exception from that is
			// swallowed, leaving the keyboard as it is.
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) { }
	}
	
	private void loadSections() {
		sectionList.clear();
		try {
			// Reads the list saved by saveSections; null means nothing was saved yet, so defaults
			// are built from the label arrays.
			Serializable sectionObject = SerializableFileUtils.readSerializableObjectFromFile("save_server_list");
			if (sectionObject == null) {
				// Position i selects the label array; any position from 4 on uses the OTHER
				// labels.
				for (int i = 0; i < sectionTitles.length; i++) {
					if (i == 0) {
						buildSection(i, serverKindNames);
						
					} else if (i == 1) {
						buildSection(i, uuidItemNames);
						
					} else if (i == 2) {
						buildSection(i, googleDriveItemNames);
						
					} else if (i == 3) {
						buildSection(i, showHideItemNames);
						
					} else {
						buildSection(i, otherItemNames);
					}
				}
				
			} else {
				try {
					// If the stored object is not an ArrayList, the cast throws, is caught, and
					// sectionList stays empty, so no sections are shown.
					sectionList = (ArrayList<SectionGroup>) sectionObject;
					// UUID actions are one-shot: their checks are dropped on load so a saved list
					// does not repeat a reset at the next Apply.
					clearUuidChecks();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void clearUuidChecks() {
		for (ServerDevelopModeActivity.SectionGroup sectionGroup : sectionList) {
			if (sectionGroup.kind == ServerDevelopModeActivity.SectionKind.UNIVERSALLY_UNIQUE_IDENTIFIER) {
				List<ServerDevelopModeActivity.SectionItem> items = sectionGroup.items;
				Iterator<ServerDevelopModeActivity.SectionItem> iterator = items.iterator();
				while (iterator.hasNext()) {
					ServerDevelopModeActivity.SectionItem next = iterator.next();
					next.checked = false;
				}
			}
		}
	}
	
	/**
	 * Maps position to SectionKind, takes the title from sectionTitles at the same position, and
	 * appends one unchecked item per label.
	 */
	private void buildSection(int position, String[] items) {
		SectionGroup section = new SectionGroup();
		if (position == 0) {
			section.kind = SectionKind.SERVER;
		} else if (position == 1) {
			section.kind = SectionKind.UNIVERSALLY_UNIQUE_IDENTIFIER;
		} else if (position == 2) {
			section.kind = SectionKind.GOOGLEDRIVE_OPTIONS;
		} else if (position == 3) {
			section.kind = SectionKind.SHOW_HIDE_ACTION;
		} else if (position == 4) {
			section.kind = SectionKind.OTHER_ACTION;
		} else
			section.kind = SectionKind.NONE;
		
		section.title = sectionTitles[position];
		for (String i : items) {
			SectionItem item = new SectionItem();
			item.label = i;
			if (section.kind == SectionKind.SERVER) {
				// Only the row whose label matches, ignoring case, the current server kind starts
				// checked; e.g. a current kind with ordinal 2 checks the LIVE row.
				Preference.SERVER_KIND currentServerKind = Preference.serverKind();
				String serverKindName = serverKindNames[currentServerKind.ordinal()];
				item.checked = i.toLowerCase().equals(serverKindName.toLowerCase());
			} else
				item.checked = false;
			section.items.add(item);
		}
		sectionList.add(section);
	}
	
	private enum SectionKind {
		SERVER, UNIVERSALLY_UNIQUE_IDENTIFIER, GOOGLEDRIVE_OPTIONS, SHOW_HIDE_ACTION, OTHER_ACTION, NONE;
	}
	
	/**
	 * Drops the section list and label arrays, so nothing that builds or applies sections can run
	 * afterwards.
	 */
	@Override protected void release() {
		sectionList.clear();
		sectionList = null;
		serverKindNames = null;
		uuidItemNames = null;
		googleDriveItemNames = null;
		showHideItemNames = null;
		otherItemNames = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Apply item gets id Menu.NONE, which onOptionsItemSelected uses to tell it from the
		// home arrow.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, (CharSequence) "Apply").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow leaves without saving or applying anything toggled since the last Apply.
		if (item.getItemId() == android.R.id.home)
			super.onBackPressed();
		else if (item.getItemId() == Menu.NONE)
			applySettings();
		return super.onOptionsItemSelected(item);
	}
	
	private void applySettings() {
		// The list is written before any section is applied, so changes applySection later makes
		// to items reach only the in-memory list.
		saveSections();
		int sectionSize = sectionList.size();
		for (int i = 0; i < sectionSize; i++) {
			applySection(sectionList.get(i));
		}
		
		// After a full reset the result carries the three test flags read back from the store;
		// otherwise only result code 112 is set.
		if (dataCleared) {
			Intent intent = new Intent();
			intent.putExtra("DisableCCLuhnTest", PreferenceStore.instance().getBoolean("DisableCCLuhnTest", false));
			intent.putExtra("DisableMobilePhoneChecking", PreferenceStore.instance().getBoolean("DisableMobilePhoneChecking", false));
			intent.putExtra("EnableTestCardPayment", PreferenceStore.instance().getBoolean("EnableTestCardPayment", false));
			setResult(119, intent);
			
		} else {
			setResult(112);
		}
		
		finish();
	}
	
	private void saveSections() {
		try {
			SerializableFileUtils.saveSerializableObjectToFile(sectionList, "save_server_list");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void applySection(SectionGroup section) {
		if (section == null)
			return;
		
		// The first checked server row decides the kind, and the break stops after it; with no row
		// checked, nothing changes.
		if (section.kind == SectionKind.SERVER) {
			int sectionItemSize = section.items.size();
			for (int i = 0; i < sectionItemSize; i++) {
				SectionItem item = section.items.get(i);
				if (item.checked) {
					AppLogger.info("Change server kind", Preference.SERVER_KIND.values()[i] + "");
					if (TextUtils.equals(Preference.SERVER_KIND.CUSTOM.toString(), Preference.SERVER_KIND.values()[i].toString())) {
						if (!(TextUtils.isEmpty(section.items.get(i).value) || !urlPattern.matcher(section.items.get(i).value).matches())) {
							Preference.setServerKind(Preference.SERVER_KIND.values()[i], section.items.get(i).value);
						} else {
							item.checked = false;
							for (SectionItem sectionItem : section.items) {
								// Row labels are matched against the LIVE enum name, so this
								// relies on serverKindNames spelling it the same way.
								if (TextUtils.equals(sectionItem.label, Preference.SERVER_KIND.LIVE.toString())) {
									sectionItem.checked = true;
								}
							}
							Preference.setServerKind(Preference.SERVER_KIND.LIVE);
							i = Preference.SERVER_KIND.LIVE.ordinal();
						}
					} else {
						Preference.setServerKind(Preference.SERVER_KIND.values()[i]);
					}
					applyServerKind(i);
					// Every server change, including the fallback to LIVE, logs the user out.
					logoutUser();
					break;
				}
			}
		} else if (section.kind == SectionKind.UNIVERSALLY_UNIQUE_IDENTIFIER) {
			int itemSize = section.items.size();
			// Runs the action of each checked row in order, so several can run in one Apply, e.g.
			// reset UUID and then full reset.
			for (int i = 0; i < itemSize; i++) {
				if (section.items.get(i).checked) {
					if (i == 0) {
						resetUuid();
					} else if (i == 1) {
						copyUuid();
					} else if (i == 2) {
						clearDeepLink();
					} else if (i == 3) {
						resetAllData();
					}
				}
			}
		} else if (section.kind == SectionKind.GOOGLEDRIVE_OPTIONS) {
			int itemSize = section.items.size();
			for (int i = 0; i < itemSize; i++) {
				if (section.items.get(i).checked) {
					// Only the first checked row counts: index 0 stores true, index 1 stores
					// false, and with none checked the stored value is kept.
					PreferenceStore.instance().putBoolean("GoogleDriveDownloadLocalPhoto", i == 0);
					break;
				}
			}
		} else if (section.kind == SectionKind.SHOW_HIDE_ACTION) {
			int itemSize = section.items.size();
			// Each row from index 1 writes its state unconditionally, so unchecked rows store
			// false.
			for (int i = 0; i < itemSize; i++) {
				SectionItem item = section.items.get(i);
				// the first item (Debug Log) is not stored
				if (i == 1) {
					PreferenceStore.instance().putBoolean("SelfServiceErrorCodeOption", item.checked);
				} else if (i == 2) {
					PreferenceStore.instance().putBoolean("ShowFaceRectOption", item.checked);
				} else if (i == 3) {
					PreferenceStore.instance().putBoolean("showTemplateId", item.checked);
				} else if (i == 4) {
					PreferenceStore.instance().putBoolean("ShowAddressDebugDialog", item.checked);
				} else if (i == 5) {
					PreferenceStore.instance().putBoolean("ShowTextBorder", item.checked);
				} else if (i == 6) {
					PreferenceStore.instance().putBoolean("ShowRasterAreaBorder", item.checked);
				} else if (i == 7) {
					PreferenceStore.instance().putBoolean("EnableTestCardPayment", item.checked);
				}
			}
		} else if (section.kind == SectionKind.OTHER_ACTION) {
			int itemSize = section.items.size();
			for (int i = 0; i < itemSize; i++) {
				SectionItem item = section.items.get(i);
				// the page dragging transparency (index 1) is stored through setItemQuantity
				if (i == 0) {
					boolean showFPEvent = item.checked;
					setFpPurchaseEventEnabled(showFPEvent);
				} else if (i == 2) {
					if (item.checked)
						PhotoBookManager.clearTemplates();
				} else if (i == 3) {
					PreferenceStore.instance().putBoolean("saveOnlineBookToSDcard", item.checked);
				} else if (i == 4) {
					PreferenceStore.instance().putBoolean("DisableCCLuhnTest", item.checked);
				} else if (i == 5) {
					PreferenceStore.instance().putBoolean("DisableMobilePhoneChecking", item.checked);
				}
			}
		}
	}
	
	/**
	 * Stores the FB purchase event toast flag from the OTHER section's first row.
	 */
	private void setFpPurchaseEventEnabled(boolean enabled) {
		PreferenceStore.instance().putBoolean("FPPurchaseEventShowEnable", enabled);
	}
	
	private void applyServerKind(int index) {
		// Looks up the SERVER_KIND constant by the row's label, so every name in serverKindNames
		// must be a SERVER_KIND constant; e.g. index 4 gives CUSTOM. Templates are cleared after
		// the kind changes.
		Preference.setTemplateKind(Enum.valueOf(Preference.SERVER_KIND.class, serverKindNames[index]));
		PhotoBookManager.clearTemplates();
	}
	
	private void logoutUser() {
		Account.logoutByUser();
	}
	
	private void copyUuid() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Copies the installation id to the clipboard as plain text under the clip label "UUID".
		ClipData clip = ClipData.newPlainText("UUID", InstallIdUtils.getInstalledId());
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Logs out and clears the install id, promo overlay info, deep link referral and stored
	 * version code; resetAllData does all of this and more.
	 */
	private void resetUuid() {
		Account.logoutByUser();
		PreferenceStore.instance().remove("promo_overlay_info");
		InstallIdUtils.writeInstalledId("");
		DeepLinkController.sharedController().setDeepLinkReferral("");
		PreferenceStore.instance().putString(DeepLinkController.REFERRAL_KEY, "");
		PreferenceStore.instance().remove("app_version_code");
	}
	
	/**
	 * Besides the UUID reset steps, clears the registration id, app user id, stored deep link,
	 * version update flag, cart, all photo books and templates.
	 */
	private void resetAllData() {
		Account.logoutByUser();
		PreferenceStore.instance().remove("promo_overlay_info");
		InstallIdUtils.writeInstalledId("");
		RegistrationHelper.setRegisterID(null);
		FacebookAppUserIdManager.shareInstance().setAppUserID(null);
		DeepLinkController.sharedController().setDeepLinkReferral("");
		PreferenceStore.instance().putString(DeepLinkController.REFERRAL_KEY, "");
		DeepLinkController.sharedController().remove();
		PreferenceStore.instance().remove("app_version_code");
		PreferenceStore.instance().remove("app_version_updated");
		PBCart.getInstance().clear();
		PhotoBookManager.getInstance().deleteAllPhotoBooks();
		PhotoBookManager.clearTemplates();
		// Only this method sets the flag, which switches applySettings to result 119.
		dataCleared = true;
	}
	
	public void clearDeepLink() {
		DeepLinkController.sharedController().remove();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Matches the request made in onCreate; if permission is denied the screen closes, since
		// sections are built only after a grant.
		if (requestCode == 1) {
			if (!PermissionManager.getInstance().verifyPermission(grantResults)) {
				finish();
			} else {
				InstallIdUtils.checkOldIdExisted();
				loadSections();
				rebuildViews();
			}
		}
	}

	/**
	 * Reads the flag the last OTHER row writes at Apply; false until that row has been applied
	 * checked.
	 */
	public static boolean isPhoneNumberDebugMode() {
		return PreferenceStore.instance().getBoolean("DisableMobilePhoneChecking", false);
	}
	
	/**
	 * One row: label is its display text, checked its switch state, and value holds the custom
	 * server URL, used only on the custom SERVER row.
	 */
	private static class SectionItem implements Serializable {
		public String label;
		public boolean checked;
		public String value;
	}
	
	/**
	 * Serializable so the whole list can be written to and read from the save file; the kind
	 * defaults to NONE.
	 */
	private static class SectionGroup implements Serializable {
		public String title;
		public SectionKind kind = SectionKind.NONE;
		public List<SectionItem> items = new ArrayList<>();
	}
	
	/**
	 * Attached per row, it finds rows by child index in container, which matches the index in
	 * section.items because rows are added in item order.
	 */
	private static class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
		SectionGroup section;
		LinearLayout container;
		int position;
		ServerDevelopModeActivity activity;
		
		@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// SERVER and GOOGLEDRIVE_OPTIONS rows act as a single choice: switches are
				// cleared, then only the tapped row is checked in view and model, and only its URL
				// field stays enabled.
				if (section.kind == SectionKind.SERVER || section.kind == SectionKind.GOOGLEDRIVE_OPTIONS) {
					setHasCheckBoxFalse();
					checkOnlyThis(buttonView);
				} else {
					applyCheckedState(buttonView, true);
				}
				
			} else {
				// For these three kinds, turning a row off clears checked on every item of the
				// section and disables URL fields, without changing other switch views.
				if (section.kind == SectionKind.SERVER || section.kind == SectionKind.GOOGLEDRIVE_OPTIONS || section.kind == SectionKind.UNIVERSALLY_UNIQUE_IDENTIFIER) {
					uncheckAllItems();
				} else {
					applyCheckedState(buttonView, false);
				}
			}
		}
		
		/**
		 * Locates the tapped row by matching its switch, then sets both view and model for that
		 * index only.
		 */
		private void applyCheckedState(CompoundButton buttonView, boolean checked) {
			int count = container.getChildCount();
			for (int i = 0; i < count; i++) {
				View itemView = container.getChildAt(i);
				SwitchCompat itemCheckBox = itemView.findViewById(R.id.cbox_action);
				if (buttonView.equals(itemCheckBox)) {
					itemCheckBox.setChecked(checked);
					section.items.get(i).checked = checked;
					// Turning on the transparency row opens a picker from 0 to 100, starting at
					// the stored value or 75; the pick comes back through setItemQuantity.
					if (section.kind == SectionKind.OTHER_ACTION && section.items.get(i).label.equals("Page dragging transparency")) {
						if (buttonView.isChecked()){
							QuantityPickerDialog bookPriceQuantityDialog = new QuantityPickerDialog();
							bookPriceQuantityDialog.setM_IQuantityUpdate(activity);
							int finalI = PreferenceStore.instance().getInt("page_dragging_transparency", 75);
							bookPriceQuantityDialog.show(activity, 0, 100, finalI);
					}	}	break;
		}	}	}
		
		private void checkOnlyThis(CompoundButton buttonView) {
			int count = container.getChildCount();
			for (int i = 0; i < count; i++) {
				View itemView = container.getChildAt(i);
				SwitchCompat itemCheckBox = itemView.findViewById(R.id.cbox_action);
				itemCheckBox.setChecked(buttonView.equals(itemCheckBox));
				section.items.get(i).checked = buttonView.equals(itemCheckBox);
				// Every row inflates the same layout, so each has a URL field even though only the
				// custom row shows it.
				EditText ed_domain = itemView.findViewById(R.id.item_domain);
				ed_domain.setEnabled(buttonView.equals(itemCheckBox));
		}	}
		
		private void uncheckAllItems() {
			int count = container.getChildCount();
			for (int i = 0; i < count; i++) {
				View itemView = container.getChildAt(i);
				section.items.get(i).checked = false;
				EditText ed_domain = itemView.findViewById(R.id.item_domain);
				ed_domain.setEnabled(false);
		}	}
		
		/**
		 * Turns off every switch that is on; each change fires that row's listener, which updates
		 * the model.
		 */
		public void setHasCheckBoxFalse() {
			int count = container.getChildCount();
			for (int i = 0; i < count; i++) {
				View itemView = container.getChildAt(i);
				SwitchCompat itemCheckBox = itemView.findViewById(R.id.cbox_action);
				if (itemCheckBox.isChecked()) {
					itemCheckBox.setChecked(false);
		}	}	}
		
		public ItemCheckListener(SectionGroup section, LinearLayout container, int position, ServerDevelopModeActivity activity) {
			super();
			this.section = section;
			this.container = container;
			this.position = position;
			this.activity = activity;
	}	}
	
}
