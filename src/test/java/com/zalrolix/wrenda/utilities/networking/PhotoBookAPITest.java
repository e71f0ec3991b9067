/*
 * Checks PhotoBookAPI's request building and reply routing. getMethodNameQueryMap builds the
 * shared query for a method, and addSessionKeyIfHave adds the session key from Account.
 * APICallBack sorts Retrofit replies into onSuccess or onFailed.
 */
package com.zalrolix.wrenda.utilities.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager.eFreeprints_ProductType;
import com.zalrolix.wrenda.info.Preference;

import com.zalrolix.wrenda.helper.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoBookAPITest {

	/** Every method call names its method and carries the device, app, language, version and screen; this build's photo-book calls name their project. */
	@Test
	public void methodQueryMapCarriesTheCommonParameters() {
		AppTestSupport.start();
		HashMap<String, String> query = PhotoBookAPI.getMethodNameQueryMap("site.get_preferences", eFreeprints_ProductType.PB);

		assertEquals("site.get_preferences", query.get("_method"));
		assertEquals(Preference.getInstallID(), query.get("_device"));
		// The app identifier of this build, checked as exact text.
		assertEquals("Android-CBIN-1.0", query.get("_app"));
		assertEquals(RegionHelper.getLocaleString(), query.get("_language"));
		// versionName.versionCode of the manifest
		assertEquals("1.0.1", query.get("_full_version"));
		assertEquals("PAStartActivity", query.get("_screen"));
		// Only the PB product type adds project: COMMON leaves it out, and an empty method name
		// gives an empty map.
		assertEquals("pb", query.get("project"));
		assertFalse(PhotoBookAPI.getMethodNameQueryMap("site.get_preferences", eFreeprints_ProductType.COMMON).containsKey("project"));
		assertTrue(PhotoBookAPI.getMethodNameQueryMap("", eFreeprints_ProductType.PB).isEmpty());
	}

	/** The session key goes with a request only while signed in. */
	@Test
	public void sessionKeyOnlyWhenSignedIn() throws Exception {
		AppTestSupport.start();
		// Signing out first makes sure no session key is left over from an earlier test.
		Account.logoutByUser();
		HashMap<String, String> fields = new HashMap<>();
		PhotoBookAPI.addSessionKeyIfHave(fields);
		assertFalse(fields.containsKey(Preference.sessionKey));

		// updateAccountInfo with result true and a sessionKey signs in, and after that the key is
		// added under _sessionKey.
		Account.updateAccountInfo(new JSONObject().put("result", true).put("email", "key@example.com").put("sessionKey", "key-1"));
		try {
			PhotoBookAPI.addSessionKeyIfHave(fields);
			assertEquals("key-1", fields.get("_sessionKey"));
		} finally {
			Account.logoutByUser();
		}
	}

	/** A reply with result true reaches onSuccess; a server error reply reaches onFailed as sent; an HTTP or network failure gives the generic error. */
	@Test
	public void repliesAreRoutedToSuccessOrFailure() throws Exception {
		final List<String> seen = new ArrayList<>();
		PhotoBookAPI.APICallBack callBack = new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject json) {
				seen.add("success " + json);
			}

			@Override
			public void onFailed(JSONObject json) {
				seen.add("failed " + json);
			}
		};
		// onResponse and onFailure are called directly with no Call, so each one routes at once
		// and seen records them in call order.
		callBack.onResponse(null, Response.success(new JSONObject("{result:true}")));
		// A reply with result false goes to onFailed with the body unchanged.
		callBack.onResponse(null, Response.success(new JSONObject("{result:false,error:5}")));
		// An HTTP 500 has no JSON body; it and the network failure both get the generic error from
		// handleJsonException.
		callBack.onResponse(null, Response.<JSONObject>error(500, ResponseBody.create(null, "")));
		callBack.onFailure(null, new IOException("offline"));

		String generic = "failed " + HttpHelper.handleJsonException();
		assertEquals("[success {\"result\":true}, failed {\"result\":false,\"error\":5}, " + generic + ", " + generic + "]",
				seen.toString());
	}
}
