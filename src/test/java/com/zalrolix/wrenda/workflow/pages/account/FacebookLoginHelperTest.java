/*
 * Checks that the sign-in screen's Facebook button starts Facebook's LoginActivity for a result.
 * An OK result fed back to that request makes the app sign the account in with the server and
 * close the sign-in screen. The @After step signs out so the account does not carry into other
 * tests.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.facebook.login.LoginActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginHelperTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/** "sign in with Facebook" opens Facebook's login; its answer and the Facebook profile sign the account in with the server. */
	@Test
	public void facebookLoginSignsTheFacebookAccountIn() {
		PAStartActivity start = PrintsFlow.home();
		SigninActivity signin = AccountFlow.openSignin(start);
		AppTestSupport.tap(signin.findViewById(R.id.sing_in_loginFacebook));
		// A one-element array lets the polling lambda keep the request it finds.
		ShadowActivity.IntentForResult[] facebook = new ShadowActivity.IntentForResult[1];
		AccountFlow.waitFor(() -> {
			// Each call takes the next queued start-for-result, so other activities started first
			// are passed over until LoginActivity appears.
			ShadowActivity.IntentForResult next = Shadows.shadowOf(signin).getNextStartedActivityForResult();
			if (next != null && LoginActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
				facebook[0] = next;
			}
			return facebook[0] != null;
		});
		// An OK result with an empty intent stands for a finished Facebook login.
		Shadows.shadowOf(signin).receiveResult(facebook[0].intent, Activity.RESULT_OK, new Intent());
		AccountFlow.waitFor(Account::hasLogin);
		AccountFlow.waitFor(signin::isFinishing);

		assertEquals("stand-in.user@example.com", Account.getEmail());
	}
}
