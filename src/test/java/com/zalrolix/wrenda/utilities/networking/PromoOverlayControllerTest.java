/*
 * Tests that the promo overlay the backend sends at app start is shown over the prints home only
 * while its start–end window is current and no push promo code is held. Each test first sets the
 * backend's overlay JSON, built by overlay(). Then startAndWaitForThePromo opens home and runs the
 * main looper until PromoOverlayController holds the expected code, and returns the latest dialog
 * for the assertions. The @After step empties the backend overlay and clears every promo holder,
 * so that no promo state carries into later tests.
 */
package com.zalrolix.wrenda.utilities.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.WebView;

import com.alnoro.freeprints.PrintsFlow;
import com.google.gson.JsonObject;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.gcm.GCMIntentService;
import com.zalrolix.wrenda.workflow.pages.home.PromoOverlayDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PromoOverlayControllerTest {

	@After
	public void noOverlayForOtherTests() {
		// With an overlay object that has no fields, later fetches in other tests find no promo to
		// store or show.
		AppTestSupport.backend().service().setPromoOverlay(new JsonObject());
		FpinPromoManager.getInstance().clearPromoOverlay();
		PbinPromoOverlay.getInstance().clearPromoOverlay();
		NotificationPromoController.sharedController().removePromoCode();
	}

	private static JsonObject overlay(String code, String start, String end) {
		JsonObject overlay = new JsonObject();
		overlay.addProperty("promo", code);
		// The overlay page lives under the backend's base URL at /overlay/<code>;
		// serverPromoIsShownOverHomeAtStart checks that the WebView loaded a URL starting with
		// this plus a query.
		overlay.addProperty("url", AppTestSupport.backend().url() + "/overlay/" + code);
		overlay.addProperty("start", start);
		overlay.addProperty("end", end);
		return overlay;
	}

	/** Starts the app and waits until it has fetched the promo and handled the fetch's success. */
	private static Dialog startAndWaitForThePromo(String code) {
		PrintsFlow.home();
		// Up to 40 passes, each advancing the main looper 200 ms and then idling, which gives at
		// most about 8 s of looper time. The loop stops once the controller holds the code; on
		// timeout it falls through without failing.
		for (int i = 0; i < 40 && !code.equals(PromoOverlayController.getCurrentPromoOverlay().getPromoCode()); i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			AppTestSupport.idle();
		}
		// One more idle after the code arrives lets the fetch's success handling, such as showing
		// the dialog, run before the latest dialog is read.
		AppTestSupport.idle();
		// This may be null or an unrelated dialog when no overlay was shown, which the negative
		// tests rely on.
		return ShadowDialog.getLatestDialog();
	}

	/** The promo the server sends at start is shown over the prints home as the overlay page, once. */
	@Test
	public void serverPromoIsShownOverHomeAtStart() {
		AppTestSupport.backend().service().setPromoOverlay(overlay("SAVE10", "2020-01-01 00:00:00", "2099-01-01 00:00:00"));
		Dialog dialog = startAndWaitForThePromo("SAVE10");

		assertTrue(dialog instanceof PromoOverlayDialog);
		assertTrue(dialog.isShowing());
		String url = Shadows.shadowOf((WebView) dialog.findViewById(R.id.fragment_webview_web)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(AppTestSupport.backend().url() + "/overlay/SAVE10?"));
		assertEquals("SAVE10", PromoOverlayController.getCurrentPromoOverlay().getPromoCode());
		assertTrue(PromoOverlayController.getCurrentPromoOverlay().hasShownCurrentPromoOverlay());
	}

	/** A promo whose window has ended is stored but not shown. */
	@Test
	public void endedPromoIsNotShown() {
		AppTestSupport.backend().service().setPromoOverlay(overlay("OLD5", "2020-01-01 00:00:00", "2020-02-01 00:00:00"));
		Dialog dialog = startAndWaitForThePromo("OLD5");

		// The end time is already past, so the code is stored but the window check fails and no
		// overlay dialog opens.
		assertTrue(!(dialog instanceof PromoOverlayDialog));
		assertEquals("OLD5", PromoOverlayController.getCurrentPromoOverlay().getPromoCode());
		assertTrue(!PromoOverlayController.getCurrentPromoOverlay().isActiveForDisplay());
	}

	/** A promo code that came with a push message takes precedence: the overlay is held back. */
	@Test
	public void pushPromoCodeHoldsBackTheOverlay() throws Exception {
		AppTestSupport.backend().service().setPromoOverlay(overlay("SAVE10", "2020-01-01 00:00:00", "2099-01-01 00:00:00"));
		JSONObject push = new JSONObject().put("msg_id", "m9").put("type", "promo").put("promo_code", "PUSH15");
		// This stores PUSH15 as the notification promo code before the app starts. The overlay
		// SAVE10 is still fetched, which is what the wait below watches for.
		GCMIntentService.processLastPushinPO(RuntimeEnvironment.getApplication(), push, "15% off today");
		Dialog dialog = startAndWaitForThePromo("SAVE10");

		assertEquals("PUSH15", NotificationPromoController.sharedController().getPromoCode());
		assertTrue(!(dialog instanceof PromoOverlayDialog));
	}
}
