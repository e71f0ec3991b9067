package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountFragmentTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/** Opens sign-in from the drawer, switches to the sign-up tab and fills the form. */
	private static SigninActivity fillSignUp(String firstName, String lastName, String email, String password) {
		StartActivity start = AppTestSupport.start();
		SigninActivity signin = AccountFlow.openSignin(start);
		((TabLayout) signin.findViewById(R.id.tabs)).getTabAt(0).select();
		AppTestSupport.idle();
		((EditText) signin.findViewById(R.id.edtFirstname)).setText(firstName);
		((EditText) signin.findViewById(R.id.edtLastname)).setText(lastName);
		((EditText) signin.findViewById(R.id.edtEmail)).setText(email);
		((EditText) signin.findViewById(R.id.edtPassword)).setText(password);
		signin.findViewById(R.id.btnCreateAccount).performClick();
		return signin;
	}

	/** C2: a new account is created on the server and the app signs it in and welcomes it. */
	@Test
	public void createsAnAccountAndSignsItIn() {
		SigninActivity signin = fillSignUp("Ann", "Lee", "ann.lee@example.com", "goodpass1");
		AccountFlow.waitFor(Account::hasLogin);
		AccountFlow.waitFor(signin::isFinishing);

		assertEquals("ann.lee@example.com", Account.getEmail());
		assertEquals("Ann", Account.getAccountFirstName());
		assertEquals(signin.getString(R.string.TXT_WELCOME) + " Ann !", ShadowToast.getTextOfLatestToast());
	}

	/** C2: an empty first name is refused before anything is sent. */
	@Test
	public void emptyFirstNameIsRefused() {
		SigninActivity signin = fillSignUp("", "Lee", "no.name@example.com", "goodpass1");
		AppTestSupport.idle();

		assertEquals(signin.getString(R.string.DLG_TITLE_REQUIRE_FIELDS), AccountFlow.dialogTitle());
		assertEquals(signin.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_FN), AccountFlow.dialogMessage());
		assertFalse(Account.hasLogin());
	}

	/** An e-mail that already has an account: the server's message, and "log in" moves to the login tab with it filled in. */
	@Test
	public void existingEmailOffersTheLoginTab() {
		SigninActivity signin = fillSignUp("Test", "User", AccountFlow.EMAIL, "goodpass1");
		AccountFlow.waitFor(() -> "An account with this e-mail address already exists.".equals(AccountFlow.dialogMessage()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();

		assertFalse(Account.hasLogin());
		assertEquals(1, ((TabLayout) signin.findViewById(R.id.tabs)).getSelectedTabPosition());
		assertEquals(AccountFlow.EMAIL, AccountFlow.text(signin, R.id.edtEmail_login));
		assertTrue(!signin.isFinishing());
	}
}
