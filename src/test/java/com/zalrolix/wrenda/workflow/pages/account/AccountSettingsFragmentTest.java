package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.backend.BackendSeed;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.info.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsFragmentTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/** Signs the given customer in from the drawer and opens account settings from the drawer's account entry. */
	private static PAStartActivity openSettings(String email) throws Exception {
		BackendSeed.account(AppTestSupport.backend().service(), email, "goodpass1", "Bea", "Fox");
		PAStartActivity start = AppTestSupport.back(AccountFlow.signIn(PrintsFlow.home(), email, "goodpass1"));
		AccountFlow.drawer(start, R.id.menu_account_layout);
		assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof AccountSettingsFragment);
		return start;
	}

	/** Types the mobile number, the old password and the new one twice into the form, then taps Change. */
	private static void changePassword(PAStartActivity start, String phone, String newPassword, String confirmation) {
		((EditText) start.findViewById(R.id.accountsetting_phonenumber)).setText(phone);
		((EditText) start.findViewById(R.id.accountsetting_edtOldPass)).setText("goodpass1");
		((EditText) start.findViewById(R.id.accountsetting_edtNewPass)).setText(newPassword);
		((EditText) start.findViewById(R.id.accountsetting_edtConfirmNewPass)).setText(confirmation);
		AppTestSupport.tap(start.findViewById(R.id.btnChange));
	}

	/** The form shows the account; a changed name (with the mobile number the India form asks for) is saved on the server; "log out" signs out and returns home. */
	@Test
	public void changesTheNameThenLogsOut() throws Exception {
		PAStartActivity start = openSettings("bea.fox@example.com");
		assertEquals("Bea", AccountFlow.text(start, R.id.accountsetting_firstname));
		assertEquals("bea.fox@example.com", AccountFlow.text(start, R.id.accountsetting_edtEmail));

		((EditText) start.findViewById(R.id.accountsetting_firstname)).setText("Beatrice");
		((EditText) start.findViewById(R.id.accountsetting_phonenumber)).setText("9812345601");
		AppTestSupport.tap(start.findViewById(R.id.btnChange));
		AccountFlow.waitFor(() -> "Beatrice".equals(Account.getAccountFirstName()));
		assertEquals(start.getString(R.string.TXT_UPDAATED_USER_PASSWORD), AccountFlow.dialogMessage());

		AppTestSupport.tapMenuItem(start, R.string.TXT_LOG_OUT); // in the action bar's overflow menu
		AppTestSupport.idle();
		assertFalse(Account.hasLogin());
		assertTrue(start.getHomeViewFragment().isVisible());
		assertEquals(View.VISIBLE, start.findViewById(R.id.menu_login_layout).getVisibility());
	}

	/** New passwords that differ are refused on the phone; nothing is sent and the name stays. */
	@Test
	public void mismatchedNewPasswordsAreRefused() throws Exception {
		PAStartActivity start = openSettings("cy.fox@example.com");
		((EditText) start.findViewById(R.id.accountsetting_firstname)).setText("Cyrus");
		changePassword(start, "9812345602", "newpass12", "newpass13");
		AppTestSupport.idle();

		assertEquals(start.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_PNM) + "\r\n", AccountFlow.dialogMessage());
		assertEquals("Bea", Account.getAccountFirstName());
	}

	/** A change that the server refuses for its mobile number (another account's) saves nothing: the old password still signs in. */
	@Test
	public void aChangeRefusedForItsPhoneKeepsTheOldPassword() throws Exception {
		PAStartActivity start = openSettings("di.fox@example.com");
		changePassword(start, "5551234567", "newpass12", "newpass12");
		AccountFlow.waitFor(() -> "This mobile number belongs to another account.".equals(AccountFlow.dialogMessage()));

		AccountFlow.signOut();
		CheckoutSteps.signIn("di.fox@example.com", "goodpass1");
	}
}
