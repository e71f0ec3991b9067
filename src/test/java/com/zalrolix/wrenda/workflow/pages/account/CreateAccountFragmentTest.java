package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.info.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * This build signs a new customer up through the mobile number's SMS code (VerificationActivityTest); the
 * e-mail and password alone create the account in the builds without that check, tried here as a US build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class)
public class CreateAccountFragmentTest {

	@After
	public void signOutAndBackToThisBuild() {
		AccountFlow.signOut();
		AppTestSupport.asBuildOf("in_flaNormal");
	}

	/** Opens sign-in from the home's drawer, switches to the sign-up tab and fills the form (the mobile number only where the form shows it). */
	private static SigninActivity fillSignUp(String firstName, String lastName, String email, String password, String phone) {
		SigninActivity signin = AccountFlow.openSignup(phone == null ? AppTestSupport.<BaseStartActivity>start() : PrintsFlow.home());
		((EditText) signin.findViewById(R.id.edtFirstname)).setText(firstName);
		((EditText) signin.findViewById(R.id.edtLastname)).setText(lastName);
		((EditText) signin.findViewById(R.id.edtEmail)).setText(email);
		((EditText) signin.findViewById(R.id.edtPassword)).setText(password);
		if (phone != null) {
			((EditText) signin.findViewById(R.id.shippingaddress_phone_number)).setText(phone);
		}
		AppTestSupport.tap(signin.findViewById(R.id.btnCreateAccount));
		return signin;
	}

	/** US build: a new account is created on the server and the app signs it in and welcomes it. */
	@Test
	public void createsAnAccountAndSignsItIn() {
		AppTestSupport.asBuildOf("us_flaNormal");
		SigninActivity signin = fillSignUp("Ann", "Lee", "ann.lee@example.com", "goodpass1", null);
		AccountFlow.waitFor(Account::hasLogin);
		AccountFlow.waitFor(signin::isFinishing);

		assertEquals("ann.lee@example.com", Account.getEmail());
		assertEquals("Ann", Account.getAccountFirstName());
		assertEquals(signin.getString(R.string.TXT_WELCOME) + " Ann !", ShadowToast.getTextOfLatestToast());
	}

	/** An empty first name is refused before anything is sent (the India form, with its mobile number). */
	@Test
	public void emptyFirstNameIsRefused() {
		SigninActivity signin = fillSignUp("", "Lee", "no.name@example.com", "goodpass1", "9876543210");
		AppTestSupport.idle();

		assertEquals(signin.getString(R.string.DLG_TITLE_REQUIRE_FIELDS), AccountFlow.dialogTitle());
		assertEquals(signin.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_FN), AccountFlow.dialogMessage());
		assertFalse(Account.hasLogin());
	}

	/** US build: an e-mail that already has an account: the server's message, and "log in" moves to the login tab with it filled in. */
	@Test
	public void existingEmailOffersTheLoginTab() {
		AppTestSupport.asBuildOf("us_flaNormal");
		SigninActivity signin = fillSignUp("Test", "User", AccountFlow.EMAIL, "goodpass1", null);
		AccountFlow.waitFor(() -> "An account with this e-mail address already exists.".equals(AccountFlow.dialogMessage()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		AppTestSupport.tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();

		assertFalse(Account.hasLogin());
		assertEquals(1, ((TabLayout) signin.findViewById(R.id.tabs)).getSelectedTabPosition());
		assertEquals(AccountFlow.EMAIL, AccountFlow.text(signin, R.id.edtEmail_login));
		assertTrue(!signin.isFinishing());
	}
}
