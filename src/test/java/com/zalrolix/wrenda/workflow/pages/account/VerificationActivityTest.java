/*
 * Drives a new customer's sign-up through phone verification under Robolectric. The sign-up form
 * is filled and submitted, the VerificationActivity that sign-in starts for a result is caught and
 * built by hand from its intent, and a wrong code and then the right one, read from the test
 * backend, are entered. The verification result is then handed back to the sign-in activity. The
 * sign-out after each test clears the account state that the static Account calls read, so nothing
 * carries over between tests.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.verificationcode.VerificationCodeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/** In the IN region: signing up texts a code to the phone; a wrong code is refused, the right one creates the account and signs it in. */
	@Test
	public void smsCodeVerifiesThePhoneAndCreatesTheAccount() {
		PAStartActivity start = PrintsFlow.home();
		SigninActivity signin = AccountFlow.openSignup(start);
		((EditText) signin.findViewById(R.id.edtFirstname)).setText("Ira");
		((EditText) signin.findViewById(R.id.edtLastname)).setText("Sen");
		((EditText) signin.findViewById(R.id.edtEmail)).setText("ira.sen@example.com");
		((EditText) signin.findViewById(R.id.edtPassword)).setText("goodpass1");
		((EditText) signin.findViewById(R.id.shippingaddress_phone_number)).setText("9876543210");
		AppTestSupport.tap(signin.findViewById(R.id.btnCreateAccount));
		// A one-element array, because the lambda below can capture only effectively final locals;
		// it keeps the matching start request once found.
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// Each call to getNextStartedActivityForResult takes one recorded start, so other
		// activities are passed over and polling goes on until a VerificationActivity start turns
		// up.
		AccountFlow.waitFor(() -> {
			ShadowActivity.IntentForResult next = Shadows.shadowOf(signin).getNextStartedActivityForResult();
			if (next != null && VerificationActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
				started[0] = next;
			}
			return started[0] != null;
		});
		// Robolectric records started activities but does not launch them, so the activity is
		// built from the captured intent, which carries the sign-up data; setup takes it through
		// create, start and resume.
		VerificationActivity verify = org.robolectric.Robolectric.buildActivity(VerificationActivity.class, started[0].intent).setup().get();
		AppTestSupport.idle();

		// a code other than the one texted makes no account: the server's refusal is shown
		String code = AppTestSupport.backend().service().phoneCode("9876543210");
		((VerificationCodeView) verify.findViewById(R.id.code)).setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
		((EditText) verify.findViewById(R.id.edtPassword)).setText("goodpass1");
		// The wrong code is the texted one plus one, wrapped to four digits: 0042 becomes 0043 and
		// 9999 becomes 0000, so it never equals the real code.
		AppTestSupport.tap(verify.findViewById(R.id.btn_verify));
		// The server's reply arrives later, so the test waits until an AlertDialog is the latest
		// dialog and is showing.
		AccountFlow.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The verification code is not correct.", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
		assertFalse(Account.hasLogin());
		// Dismissed so that the second attempt starts with no refusal on screen.
		refusal.dismiss();

		((VerificationCodeView) verify.findViewById(R.id.code)).setText(code);
		AppTestSupport.tap(verify.findViewById(R.id.btn_verify));
		AccountFlow.waitFor(verify::isFinishing);
		// Robolectric does not pass results between activities, so verify's result code and intent
		// are handed to signin by hand; the asserts below check what signin does with them.
		Shadows.shadowOf(signin).receiveResult(started[0].intent, Shadows.shadowOf(verify).getResultCode(), Shadows.shadowOf(verify).getResultIntent());
		AppTestSupport.idle();

		assertTrue(Account.hasLogin());
		assertEquals("ira.sen@example.com", Account.getEmail());
		assertTrue(signin.isFinishing());
	}
}
