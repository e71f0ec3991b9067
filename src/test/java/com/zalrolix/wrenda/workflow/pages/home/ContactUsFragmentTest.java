package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.google.gson.JsonObject;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.help.HelpBottomSheetFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactUsFragmentTest {

	/** The server's switch of this build's live chat for prints. */
	private static final String PRINTS_LIVE_CHAT = "switch_enable_livechat_cbin_fp";

	@After
	public void liveChatOffAndSignOut() {
		AppTestSupport.backend().service().setPreference(PRINTS_LIVE_CHAT, false);
		if (DeveloperPreferences.FP_SWITCH_ENABLE_LIVE_CHAT) {
			// the app keeps the server's switches for the life of the process: have it ask again
			DeveloperPreferences.update(null);
			AccountFlow.waitFor(() -> !DeveloperPreferences.FP_SWITCH_ENABLE_LIVE_CHAT);
		}
		AccountFlow.signOut();
	}

	/** The contact-us row whose text is the given string. */
	private static View question(PAStartActivity start, int textId) {
		ViewGroup questions = start.findViewById(R.id.contactUsQuestionContainer);
		for (int i = 0; i < questions.getChildCount(); i++) {
			TextView text = questions.getChildAt(i).findViewById(R.id.contactUsQuestionText);
			if (text != null && text.getText().toString().equals(start.getString(textId))) {
				return questions.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + start.getString(textId));
	}

	/** Contact us from the drawer, "app problem" about prints: the question form sends an urgent ticket to the server and thanks the customer. */
	@Test
	public void appProblemQuestionReachesTheServer() {
		PAStartActivity start = PrintsFlow.home();
		AccountFlow.drawer(start, R.id.menu_contactus_layout);
		assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof ContactUsFragment);
		AppTestSupport.tap(question(start, R.string.CONTACT_US_APP_PROBLEM));
		FeedbackQuestionActivity form = AppTestSupport.follow(start);

		AppTestSupport.tap(form.findViewById(R.id.tv_fp));
		((EditText) form.findViewById(R.id.feedbackquesion_name)).setText("Gil Park");
		((EditText) form.findViewById(R.id.feedbackquestion_email)).setText("gil.park@example.com");
		((EditText) form.findViewById(R.id.feedbackquestion_help_info)).setText("The app closes when I pick photos.");
		AppTestSupport.tapMenuItem(form, R.id.navigate_next);
		String thanks = form.getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_SUSSEEDED_INFO_TITLE);
		AccountFlow.waitFor(() -> thanks.equals(AccountFlow.dialogTitle()));

		List<JsonObject> tickets = AppTestSupport.backend().service().feedback();
		JsonObject ticket = tickets.get(tickets.size() - 1);
		assertEquals("gil.park@example.com", ticket.get("email").getAsString());
		assertEquals("App Problem", ticket.get("subject").getAsString());
		assertEquals("Urgent", ticket.get("priority").getAsString());
		assertEquals("The app closes when I pick photos.", ticket.get("desc").getAsString());
		assertEquals("fp", ticket.get("project").getAsString());
	}

	/** The help entry of the sign-in page shows the help sheet; without live chat on the server it offers the FAQs, which open in the web view screen. */
	@Test
	public void helpSheetOpensTheFaqs() {
		PAStartActivity start = PrintsFlow.home();
		SigninActivity signin = AccountFlow.openSignin(start);
		AppTestSupport.tapMenuItem(signin, 10001);
		AppTestSupport.idle();
		HelpBottomSheetFragment sheet = (HelpBottomSheetFragment) signin.getSupportFragmentManager().findFragmentByTag("tag");
		assertEquals(View.GONE, sheet.getView().findViewById(R.id.live_help).getVisibility());

		AppTestSupport.tap(sheet.getView().findViewById(R.id.faqs));
		WebViewActivity faqs = AppTestSupport.follow(signin);
		assertEquals(signin.getString(R.string.FAQs), faqs.getTitle().toString());
		String url = Shadows.shadowOf((WebView) faqs.findViewById(R.id.fragment_webview_web)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(AppTestSupport.backend().url() + "/services/inapp/FAQs.php?"));
	}

	/** With live chat for prints switched on at the server, a contact-us question opens the live chat for the signed-in customer's name and e-mail, in the app's chat group. */
	@Test
	public void questionOpensTheLiveChat() {
		AppTestSupport.backend().service().setPreference(PRINTS_LIVE_CHAT, true);
		// a launch of a new process: its first resume asks the server for the app's switches
		PurpleRainApp.inFront = true;
		PAStartActivity home = PrintsFlow.home();
		AccountFlow.waitFor(() -> DeveloperPreferences.FP_SWITCH_ENABLE_LIVE_CHAT);
		PAStartActivity start = AppTestSupport.back(AccountFlow.signIn(home, AccountFlow.EMAIL, AccountFlow.PASSWORD));
		AccountFlow.drawer(start, R.id.menu_contactus_layout);
		AppTestSupport.tap(question(start, R.string.CONTACT_US_APP_PROBLEM));
		FeedbackInitScreenActivity entry = AppTestSupport.follow(start);
		FeedbackLiveChatActivity chat = AppTestSupport.follow(entry);

		assertEquals(chat.getString(R.string.TXT_LIVE_CHAT), chat.getTitle().toString());
		String page = Shadows.shadowOf((WebView) chat.findViewById(R.id.chat_window_web_view)).getLastLoadData().data;
		assertTrue(page, page.contains("group " + chat.getString(R.string.live_chat_group_id) + ") for Test User &lt;" + AccountFlow.EMAIL + "&gt;"));
	}
}
