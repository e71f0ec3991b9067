/*
 * Signs in with AccountFlow's account, opens the share screen from the drawer, and picks e-mail.
 * It checks that a SENDTO mailto intent carries invite text ending in the backend's invite link
 * with the account's invite code. The @After signs out so the session does not carry into other
 * tests.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class InviteAndEarnFragmentTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/** Taps the row of the share sheet that shows the given text. */
	private static void choose(View view, String text) {
		// Finds the row by its displayed text, so callers pass the screen's localized string.
		AppTestSupport.tap(PrintsFlow.findText(view, text));
	}

	/** The drawer's share entry offers the ways to share, and e-mail carries the invite with the customer's code. */
	@Test
	public void sharesTheInviteByEmail() {
		PAStartActivity start = AppTestSupport.back(AccountFlow.signIn(PrintsFlow.home(), AccountFlow.EMAIL, AccountFlow.PASSWORD));
		AccountFlow.drawer(start, R.id.menu_share_layout);

		WDShareActivity share = AppTestSupport.follow(start);
		choose(share.getWindow().getDecorView(), share.getString(R.string.TXT_EMAIL));
		AppTestSupport.idle();

		// Taking the next started intent removes it from the activity's queue.
		Intent mail = Shadows.shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The message argument is the text itself, so a failure shows what was actually sent.
		assertTrue(text, text.endsWith(" " + AppTestSupport.backend().url() + "/services/invite.php?code=" + Account.getInviteCode()));
		// Choosing a way to share also closes the share screen.
		assertTrue(share.isFinishing());
	}
}
