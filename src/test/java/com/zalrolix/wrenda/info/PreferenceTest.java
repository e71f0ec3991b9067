/*
 * Checks Preference's server choice and the request addresses built on it. The kind that was set
 * is read back by restoreServerKind and selects the base address, and method calls and static
 * pages build their query on that base.
 */
package com.zalrolix.wrenda.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Preference.SERVER_KIND;

import java.util.LinkedHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

	@After
	public void backToTheBackendStandIn() {
		// Without this, the custom server set in a test would stay chosen for later tests.
		AppTestSupport.backend();
	}

	/** The chosen server kind is kept over a restart and decides the address every request goes to. */
	@Test
	public void serverKindIsKeptAndGivesTheServerAddress() {
		AppTestSupport.start();
		// A custom kind uses the given address as the server, unchanged.
		Preference.setServerKind(SERVER_KIND.CUSTOM, "http://127.0.0.1:9");
		assertEquals("http://127.0.0.1:9", Preference.urlServer(true));
		assertEquals("http://127.0.0.1:9", Preference.getCustomServerURL());

		Preference.setServerKind(SERVER_KIND.STAGE);
		assertEquals(SERVER_KIND.STAGE, Preference.restoreServerKind());
		// Stage uses plain http even when the secure form is asked for, while live gives https
		// only when asked.
		assertEquals("http://" + Preference.serverName(), Preference.urlServer(true));

		Preference.setServerKind(SERVER_KIND.LIVE);
		assertEquals(SERVER_KIND.LIVE, Preference.restoreServerKind());
		assertEquals("https://" + Preference.serverName(), Preference.urlServer(true));
		assertEquals("http://" + Preference.serverName(), Preference.urlServer(false));
	}

	/** Method calls go to <server>/api/ with the parameters as a query; static pages get the locale inserted. */
	@Test
	public void methodAndPageAddresses() {
		AppTestSupport.start();
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("_method", "site.get_preferences");
		params.put("_app", "A");
		// A LinkedHashMap keeps insertion order, and the query follows that order.
		assertEquals(AppTestSupport.backend().url() + "/api/?_method=site.get_preferences&_app=A", Preference.urlMethod(params));

		String locale = RegionHelper.LocalIdentifier();
		// The locale goes in as the first query parameter, ahead of any parameters already
		// present.
		assertEquals("http://h/x.php?locale=" + locale, Preference.urlByInsertingLocalId("http://h/x.php"));
		assertEquals("http://h/x.php?locale=" + locale + "&a=1", Preference.urlByInsertingLocalId("http://h/x.php?a=1"));
		assertTrue(Preference.urlFAQ().startsWith(AppTestSupport.backend().url() + "/services/inapp/FAQs.php?_device="));
	}
}
