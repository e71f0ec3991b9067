package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.google.gson.JsonObject;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FBYForgetPasswordViewControllerTest {

	private static FBYForgetPasswordViewController openForgotPassword() {
		PAStartActivity start = PrintsFlow.home();
		SigninActivity signin = AccountFlow.openSignin(start);
		AppTestSupport.tap(signin.findViewById(R.id.btnForgetPassword));
		return AppTestSupport.follow(signin);
	}

	/** A known e-mail gets the server's reset mail; the app shows the server's message and closes the page. */
	@Test
	public void sendsTheResetMail() {
		FBYForgetPasswordViewController forgot = openForgotPassword();
		((EditText) forgot.findViewById(R.id.forgetpassword_email)).setText(AccountFlow.EMAIL);
		AppTestSupport.tap(forgot.findViewById(R.id.forgetpassword_reset));
		AccountFlow.waitFor(forgot::isFinishing);

		assertTrue(ShadowToast.showedToast("We sent you an e-mail with a link to reset your password."));
		List<JsonObject> mails = AppTestSupport.backend().service().mails();
		JsonObject mail = mails.get(mails.size() - 1);
		assertEquals(AccountFlow.EMAIL, mail.get("to").getAsString());
		assertEquals("Reset your password", mail.get("subject").getAsString());
	}

	/** An e-mail without an account: the server's answer is shown and the page stays for another try. */
	@Test
	public void unknownEmailKeepsThePageOpen() {
		FBYForgetPasswordViewController forgot = openForgotPassword();
		((EditText) forgot.findViewById(R.id.forgetpassword_email)).setText("nobody@example.com");
		AppTestSupport.tap(forgot.findViewById(R.id.forgetpassword_reset));
		// among the toasts: LeakCanary's "Dumping memory" toasts for the activities of the test before can come after it
		AccountFlow.waitFor(() -> ShadowToast.showedToast("There is no account with this e-mail address."));

		assertFalse(forgot.isFinishing());
	}
}
