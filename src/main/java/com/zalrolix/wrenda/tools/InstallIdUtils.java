/*
 * Keeps one install identifier in two places: the preference store and a JSON file with key
 * client_id at INFO_FILE_PATH on external storage. getInstalledId prefers the preference value and
 * copies it to the file if the file lacks one. Failing that, it falls back to the file, and
 * otherwise generates an uppercase random UUID and saves it through writeInstalledId.
 * writeInstalledId passes the id to Crashlytics, Preference, the preference store, Account and the
 * file. checkOldIdExisted reconciles the two copies: when they disagree it switches to the file's
 * id and notifies the server.
 */
package com.zalrolix.wrenda.tools;

import android.os.Environment;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Helper functions related to the installed ID
 */
public class InstallIdUtils {

	/**
	 * Appended to the external storage root, giving a hidden .fp directory that holds .info.pb.
	 */
	public final static String INFO_FILE_PATH = File.separator + ".fp" + File.separator + ".info.pb";

	/**
	 * Get the install id, if it doesn't exist, create a new one
	 * 
	 * @return the install id
	 */
	public synchronized static String getInstalledId() {
		String installedId = null;
		PreferenceStore pref = PreferenceStore.instance();
		installedId = pref.getString("client_id", null);
		// A non-empty preference id wins; on this branch the file is only written, never read back
		// into installedId.
		if (null != installedId && !installedId.isEmpty()) {
			// save installedId to external storage if it isn't there yet
			try {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + INFO_FILE_PATH;
				JSONObject joExtInfo = JsonFileHelper.getJSONFormFile(path);
				String extInstalledId = null;
				if (joExtInfo != null && joExtInfo.has("client_id")) {
					extInstalledId = joExtInfo.optString("client_id");
				}
				// An existing file id is left alone even if it differs from the preference; only
				// an absent or empty one is filled in.
				if (TextUtils.isEmpty(extInstalledId)) {
					JSONObject jo = new JSONObject();
					jo.put("client_id", installedId);
					JsonFileHelper.saveJSONToFile(path, jo);
				}
			} catch (Exception e) {
				// File read or write failures are printed and ignored, so the preference value is
				// still returned.
				e.printStackTrace();
			}
		} else {
			try {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + INFO_FILE_PATH;
				JSONObject jo_info = JsonFileHelper.getJSONFormFile(path);
				if (jo_info != null && jo_info.has("client_id")) {
					installedId = jo_info.optString("client_id");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// if there's no installedId, create a new one
		if (null == installedId || installedId.isEmpty()) {
			String id = UUID.randomUUID().toString().toUpperCase(Locale.US);
			InstallIdUtils.writeInstalledId(id);
			installedId = id;
		}
		return installedId;
	}

	public synchronized static void writeInstalledId(String installedId, boolean fromPartner) {
		// identify the user in crash reports
		Crashlytics.setUserIdentifier(installedId);

		Preference.setInstallID(installedId);
		PreferenceStore pref = PreferenceStore.instance();
		pref.putString("client_id", installedId);

		// Records whether the id came from a partner; checkOldIdExisted reads this flag to keep
		// such an id rather than adopt the file's.
		pref.putBoolean("client_id_from_partners", fromPartner);

		Account.setAutoLoginInstallId(installedId);

		try {
			JSONObject jo = new JSONObject();
			jo.put("client_id", installedId);
			JsonFileHelper.saveJSONToFile(Environment.getExternalStorageDirectory().getAbsolutePath() + INFO_FILE_PATH, jo);
		} catch (Exception e) {
			// A failed file write is reported but does not undo the preference and account updates
			// made above.
			PhotobookLogger.sendExceptionToGA(e);
		}
	}

	public synchronized static void writeInstalledId(String installedId) {
		writeInstalledId(installedId, false);
	}

	/**
	 * Switches to the client id stored on external storage when it differs from the saved one,
	 * and tells the server to restore the device id.
	 */
	public static void checkOldIdExisted() {
		PreferenceStore pref = PreferenceStore.instance();
		String pbInfoClientId = pref.getString("client_id", null);
		boolean hasParentID = PreferenceStore.instance().getBoolean("client_id_from_partners", false);

		String oldInfoClientId = null;
		try {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + INFO_FILE_PATH;
			JSONObject joExtInfo = JsonFileHelper.getJSONFormFile(path);
			if (joExtInfo != null && joExtInfo.has("client_id")) {
				oldInfoClientId = joExtInfo.optString("client_id");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// Taken when there is no file id or the current id is flagged as a partner's. With no
		// preference id, getInstalledId finds the file id or makes a new one. Otherwise the
		// preference id is rewritten everywhere, and because this overload passes false, the
		// partner flag is cleared.
		if (TextUtils.isEmpty(oldInfoClientId) || hasParentID) {
			// if current client id is from partner, just keep it
			if (TextUtils.isEmpty(pbInfoClientId)) {
				getInstalledId();
			} else {
				writeInstalledId(pbInfoClientId);
			}

		} else {
			// Acts only when both ids exist and differ ignoring case; e.g. file "AB" and
			// preference "ab" count as equal and nothing happens.
			if (!TextUtils.isEmpty(oldInfoClientId) && !TextUtils.isEmpty(pbInfoClientId) && !oldInfoClientId.equalsIgnoreCase(pbInfoClientId)) {

				// The file id becomes current first; the replaced preference id is then passed to
				// the server restore call and to the push token upload.
				writeInstalledId(oldInfoClientId);

				PhotoBookAPI.getsInstance().restoreDeviceId(pbInfoClientId, oldInfoClientId, new PhotoBookAPI.APICallBack() {

					@Override
					public void onSuccess(JSONObject response) {

						AppLogger.d("restoreDeviceId", response == null ? "" : response.toString());

					}

					@Override
					public void onFailed(JSONObject error) {

						AppLogger.d("restoreDeviceId", error == null ? "" : error.toString());
					}
				});

				PushNotificationHelper.uploadPushTokenAndRemoveTempInstallId(PurpleRainApp.getLastInstance(), pbInfoClientId);

				PromoOverlayController.getInstance().requestPromoOverlayAsync();
			}
		}
	}

}
