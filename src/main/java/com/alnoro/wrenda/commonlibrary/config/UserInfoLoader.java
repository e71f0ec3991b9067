/*
 * Reads user session data from another installed app. invoke queries that app's content provider
 * for its user_info row and copies four string columns into fields, which the getters then return.
 * The fields stay null until invoke finds a row.
 */
package com.alnoro.wrenda.commonlibrary.config;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class UserInfoLoader {
	private String sessionKey;
	private String clientId;
	private String country;
	private String language;

	private PackageMatcher resolver;

	public UserInfoLoader(PackageMatcher resolver) {
		this.resolver = resolver;
	}

	public String getInstalledId() {
		return clientId;
	}

	public String getSessionkey() {
		return sessionKey;
	}

	public String getCountry() {
		return country;
	}

	public String getLanguage() {
		return language;
	}

	public UserInfoLoader invoke(Context context) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		try {
			// The authority is the package name of the Context held by the PackageMatcher. A
			// matcher with a null context throws here, and the exception is printed and swallowed.
			cursor = cr.query(Uri.parse(String
							.format("content://%s/user_info/0", resolver.context.getPackageName())),
					null, null, new String[]{}, null);
			if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
				int sessionIdx = cursor.getColumnIndex("autologin_sessionkey");
				int idIdx = cursor.getColumnIndex("client_id");
				int countryIdx = cursor.getColumnIndex("country");
				int languageIdx = cursor.getColumnIndex("launguage");
				// A column missing from the cursor gives index -1 and leaves that field as it was.
				if (sessionIdx >= 0)
					sessionKey = cursor.getString(sessionIdx);
				if (idIdx >= 0)
					clientId = cursor.getString(idIdx);
				if (countryIdx >= 0)
					country = cursor.getString(countryIdx);
				if (languageIdx >= 0)
					language = cursor.getString(languageIdx);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return this;
	}
}
