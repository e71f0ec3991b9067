package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.google.gson.JsonObject;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WDInstagramLoginActivityTest {

	/** Opens the Instagram login page from the home screen, as the promo overlay's "login_instagram" link does (AbstractPromoOverlay.onShowInstagramLogin). */
	private static WDInstagramLoginActivity openLogin(PAStartActivity start) {
		start.startActivity(new Intent(start, WDInstagramLoginActivity.class).addCategory(Intent.CATEGORY_DEFAULT));
		return AppTestSupport.follow(start);
	}

	/**
	 * The Instagram login page loads Instagram's authorization; its redirect with a token saves the token,
	 * registers it with the server for a book, and the app says the book is being made, then closes.
	 */
	@Test
	public void redirectTokenIsSavedAndRegistered() {
		WDInstagramLoginActivity login = openLogin(PrintsFlow.home());
		WebView web = login.findViewById(R.id.web);
		assertEquals(login.getLoginURL(), Shadows.shadowOf(web).getLastLoadedUrl());
		assertTrue(login.getLoginURL().contains("redirect_uri=" + InstagramGalleryProvider.cRedirectURL));

		Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, InstagramGalleryProvider.cRedirectURL + "#access_token=tok123");
		String title = login.getString(R.string.TXT_PREMADEBOOK_INSTAGRAM_AUTH_TITLE);
		AccountFlow.waitFor(() -> title.equals(AccountFlow.dialogTitle()));

		assertEquals("tok123", InstagramGalleryProvider.readToken());
		List<JsonObject> events = AppTestSupport.backend().service().events();
		JsonObject registered = events.get(events.size() - 1);
		assertEquals("site.register_social_token", registered.get("_method").getAsString());
		assertEquals("tok123", registered.get("token").getAsString());
		assertEquals("1", registered.get("now_generate_book").getAsString());
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		assertTrue(login.isFinishing());
	}

	/** With the app's server out of reach, the token can't be registered: the login page closes, not left on the redirect. */
	@Test
	public void unregisteredTokenClosesTheLoginPage() {
		WDInstagramLoginActivity login = openLogin(PrintsFlow.home());
		WebView web = login.findViewById(R.id.web);
		Preference.setServerKind(Preference.SERVER_KIND.CUSTOM, "http://127.0.0.1:9");

		Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, InstagramGalleryProvider.cRedirectURL + "#access_token=tok123");
		AccountFlow.waitFor(login::isFinishing);
	}

	/** The user leaves the login page before the server has answered the token's registration: no dialog comes up for the page left. */
	@Test
	public void registrationAnsweredAfterLeavingShowsNoDialog() {
		WDInstagramLoginActivity login = openLogin(PrintsFlow.home());
		WebView web = login.findViewById(R.id.web);

		Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, InstagramGalleryProvider.cRedirectURL + "#access_token=tok456");
		// the back key, pressed before the app has handled the server's answer
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppTestSupport.back(login);
		AccountFlow.waitFor(() -> AppTestSupport.backend().service().events().stream()
				.anyMatch(e -> "site.register_social_token".equals(e.get("_method").getAsString()) && "tok456".equals(e.get("token").getAsString())));
		AppTestSupport.idle();

		assertTrue(login.isDestroyed());
		assertNotEquals(login.getString(R.string.TXT_PREMADEBOOK_INSTAGRAM_AUTH_TITLE), AccountFlow.dialogTitle());
	}

	/** Opened with an Instagram login already kept, there is nothing to log into: the page closes, not left loading blank. */
	@Test
	public void keptLoginClosesTheLoginPage() {
		PAStartActivity start = PrintsFlow.home();
		InstagramGalleryProvider.saveToken("tok789");
		WDInstagramLoginActivity login = openLogin(start);

		assertTrue(login.isFinishing());
	}
}
