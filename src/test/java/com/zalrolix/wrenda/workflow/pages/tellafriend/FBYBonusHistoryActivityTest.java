package com.zalrolix.wrenda.workflow.pages.tellafriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.backend.BackendSeed;
import com.zalrolix.backend.BackendService;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FBYBonusHistoryActivityTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/** A friend who signed up with the customer's invite code shows in the bonus history of invite and earn. */
	@Test
	public void bonusHistoryListsTheInvitedFriend() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "hal.invites@example.com", "goodpass1", "Hal", "Gray");
		String code = BackendSeed.ask(service, "customer.get_info", key).get("invite_code").getAsString();
		BackendSeed.account(service, "ivy.friend@example.com", "goodpass1", "Ivy", "Lane", code);
		PAStartActivity start = PrintsFlow.home();
		start = AppTestSupport.back(AccountFlow.signIn(start, "hal.invites@example.com", "goodpass1"));

		Shadows.shadowOf(start).clickMenuItem(R.string.navigate_share); // no menu of this build adds the item: the invite screen has no other way in
		FBYInviteAndEarnActivity invite = AppTestSupport.follow(start);
		AppTestSupport.tapMenuItem(invite, 106); // history, in the overflow menu
		FBYBonusHistoryActivity history = AppTestSupport.follow(invite);
		ListView list = history.findViewById(R.id.bonus_history_list);
		AccountFlow.waitFor(() -> list.getAdapter() != null);

		assertEquals(1, list.getAdapter().getCount());
		assertTrue(AppTestSupport.texts(history).contains("ivy.friend@example.com"));
	}
}
