package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/** An account the backend holds signs in from the drawer; the app welcomes it and the drawer turns to the account. */
	@Test
	public void signsInAnAccountTheServerHolds() {
		PAStartActivity start = PrintsFlow.home();
		SigninActivity signin = AccountFlow.signIn(start, AccountFlow.EMAIL, AccountFlow.PASSWORD);

		assertEquals("Test", Account.getAccountFirstName());
		assertEquals("Welcome back, Test!", ShadowToast.getTextOfLatestToast());
		assertTrue(signin.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(signin).getResultCode());
		PAStartActivity home = AppTestSupport.back(signin);
		assertEquals(View.GONE, home.findViewById(R.id.menu_login_layout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_account_layout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_myorders_layout).getVisibility());
	}

	/** An empty e-mail or mobile number never reaches the server; the code's own "unable to sign in" dialog names the field. */
	@Test
	public void emptyEmailGetsTheUnableToSignInDialog() {
		PAStartActivity start = PrintsFlow.home();
		SigninActivity signin = AccountFlow.openSignin(start);
		AccountFlow.submitLogin(signin, "", AccountFlow.PASSWORD);
		AppTestSupport.idle();

		assertEquals(start.getString(R.string.DLG_TITLE_UNABLE_SIGN_IN), AccountFlow.dialogTitle());
		assertEquals(start.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMPTY_EMAIL_MOBILE), AccountFlow.dialogMessage());
		assertFalse(Account.hasLogin());
		assertFalse(signin.isFinishing());
	}

	/** A wrong password: the server's own message is shown and the app stays signed out on the login page. */
	@Test
	public void wrongPasswordShowsTheServersMessage() {
		PAStartActivity start = PrintsFlow.home();
		SigninActivity signin = AccountFlow.openSignin(start);
		AccountFlow.submitLogin(signin, AccountFlow.EMAIL, "not-the-password");
		AccountFlow.waitFor(() -> "The e-mail address and password do not match.".equals(AccountFlow.dialogMessage()));

		assertEquals(start.getString(R.string.DLG_TITLE_UNABLE_SIGN_IN), AccountFlow.dialogTitle());
		assertFalse(Account.hasLogin());
		assertFalse(signin.isFinishing());
	}
}
