/*
 * Tests how the app reacts when the server reports an expired session. Each test first signs in,
 * puts one item in the ShoppingCart and clears the recorded activity starts. It then expires every
 * session on the test backend and calls Account.update, idling until the app reacts. One test
 * expects a sign-in page carrying the account's e-mail and the page to return to. The other builds
 * a sign-in page first and expects no second one.
 */
package com.zalrolix.wrenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurpleRainAppTest {

	/**
	 * When the server answers that the session has expired, the app logs out, empties the
	 * cart and opens sign-in with the account's e-mail, to return to the prints home.
	 */
	@Test
	public void expiredSessionLogsOutClearsTheCartAndOpensSignIn() {
		startSignedInWithACartItem();

		AppTestSupport.backend().service().expireAllSessions();
		Account.update();
		Intent signin = null;
		// Polls for up to 40 idle rounds. getNextStartedActivity consumes the recorded intent, so
		// signin holds the first start after the expiry, or stays null if none comes.
		for (int i = 0; i < 40 && signin == null; i++) {
			AppTestSupport.idle();
			signin = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}

		assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
		assertEquals(1, signin.getIntExtra("SelectPage", -1));
		assertEquals("test@example.com", signin.getStringExtra("DefaultEmail"));
		assertEquals(PAStartActivity.class.getName(), signin.getStringExtra("ForwardPage"));
		assertFalse(Account.hasLogin());
		assertEquals(0, ShoppingCart.getInstance().getItems().size());
		// Building the page from the captured intent checks that SigninActivity puts the
		// DefaultEmail extra into its login field.
		SigninActivity page = Robolectric.buildActivity(SigninActivity.class, signin).setup().get();
		AppTestSupport.idle();
		assertEquals("test@example.com", ((EditText) page.findViewById(R.id.edtEmail_login)).getText().toString());
	}

	/** With the sign-in page already in front, the app logs out and empties the cart but opens no second sign-in. */
	@Test
	public void expiredSessionOnTheSignInPageOpensNoSecondOne() {
		startSignedInWithACartItem();
		ActivityController<SigninActivity> signinPage = Robolectric.buildActivity(SigninActivity.class).setup();
		// setup records the page's own start, so it is cleared here. The later null check then
		// sees only what the expiry starts.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		AppTestSupport.backend().service().expireAllSessions();
		Account.update();
		// No activity start is expected here, so the loop waits for the logout instead.
		for (int i = 0; i < 40 && Account.hasLogin(); i++) {
			AppTestSupport.idle();
		}

		assertFalse(Account.hasLogin());
		assertEquals(0, ShoppingCart.getInstance().getItems().size());
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Ends the lifecycle that setup began.
		signinPage.pause().stop().destroy();
	}

	private static void startSignedInWithACartItem() {
		AppTestSupport.start();
		Account.tryLogin("test@example.com", "secret123", null, null);
		for (int i = 0; i < 40 && !Account.hasLogin(); i++) {
			AppTestSupport.idle();
		}
		assertTrue(Account.hasLogin());
		ShoppingCart.getInstance().addItem(new ShoppingCart.CartItem());
		// Drops the starts made by startup and sign-in, so the tests see only those that follow
		// the expiry.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}
}
