package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

	/** C3: a known e-mail gets the server's reset mail; the app shows the server's message and closes the page. */
	@Test
	public void sendsTheResetMail() {
		FBYForgetPasswordViewController forgot = openForgotPassword();
		((EditText) forgot.findViewById(R.id.forgetpassword_email)).setText(AccountFlow.EMAIL);
		// TODO(tap): after a tap the server's answer toast is not seen (unknown e-mail); not yet found why
		forgot.findViewById(R.id.forgetpassword_reset).performClick();
		AccountFlow.waitFor(forgot::isFinishing);

		assertEquals("We sent you an e-mail with a link to reset your password.", ShadowToast.getTextOfLatestToast());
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
		// TODO(tap): after a tap the server's answer toast is not seen (unknown e-mail); not yet found why
		forgot.findViewById(R.id.forgetpassword_reset).performClick();
		AccountFlow.waitFor(() -> "There is no account with this e-mail address.".equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(forgot.isFinishing());
	}
}
