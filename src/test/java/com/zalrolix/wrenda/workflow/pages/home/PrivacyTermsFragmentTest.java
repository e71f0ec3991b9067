/*
 * Checks that the FAQs, privacy and terms pages load from the test backend's inapp service paths,
 * reached from the drawer, from a link inside the FAQs page, and from the sign-in page's terms
 * text. Each test reads the URL that the Robolectric shadow of the web view last loaded and
 * compares it by prefix, so the query string may vary. The privacy link is driven through the FAQs
 * web view's client, and the terms link through a tap at the pixel position of the link's span.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTermsFragmentTest {

	/** The drawer's FAQs entry shows its page from the app's server in a web view. */
	@Test
	public void faqsEntryShowsTheServersPage() {
		PAStartActivity start = PrintsFlow.home();
		AccountFlow.drawer(start, R.id.menu_faqs_layout);
		// The drawer entry replaces the content of root_layout; the fragment shown there holds the
		// web views.
		Fragment shown = start.getSupportFragmentManager().findFragmentById(R.id.root_layout);
		assertTrue(shown instanceof PrivacyTermsFragment);

		WebView web = shown.getView().findViewById(R.id.fragment_webview_web);
		String url = Shadows.shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith(AppTestSupport.backend().url() + "/services/inapp/FAQs.php?"));
	}

	/** A privacy link in the FAQs page turns the pager to the server's privacy page. */
	@Test
	public void privacyLinkInTheFaqsShowsThePrivacyPage() {
		PAStartActivity start = PrintsFlow.home();
		AccountFlow.drawer(start, R.id.menu_faqs_layout);
		Fragment shown = start.getSupportFragmentManager().findFragmentById(R.id.root_layout);
		WebView faqs = shown.getView().findViewById(R.id.fragment_webview_web);
		// Calls the page's web view client directly with the URL a privacy link would carry, as if
		// the link inside the FAQs had been followed.
		Shadows.shadowOf(faqs).getWebViewClient().shouldOverrideUrlLoading(faqs,
				AppTestSupport.backend().url() + "/services/inapp/privacy_policy.php?mobile_client_internal_jump=privacy");
		AppTestSupport.idle();

		ViewPager pager = shown.getView().findViewById(R.id.privacyterms_viewpager);
		// The link must turn the pager to its second page, index 1.
		assertEquals(1, pager.getCurrentItem());
		// The pager's second child fragment is taken to be the page at index 1, so the check
		// depends on the order in which child fragments were added.
		WebViewFragment page = (WebViewFragment) shown.getChildFragmentManager().getFragments().get(1);
		String url = Shadows.shadowOf((WebView) page.getView().findViewById(R.id.fragment_webview_web)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(AppTestSupport.backend().url() + "/services/inapp/privacy_policy.php?"));
	}

	/** The "Terms of Use" link of the sign-in page opens the terms page of the server in the web view screen. */
	@Test
	public void termsLinkOpensTheTermsPage() {
		PAStartActivity start = PrintsFlow.home();
		SigninActivity signin = AccountFlow.openSignin(start);
		TextView terms = signin.findViewById(R.id.tvTermsAndPrivacy);
		Spanned text = (Spanned) terms.getText();
		// Takes the start offset of the first clickable span in the text, which is the terms link.
		int link = text.getSpanStart(text.getSpans(0, text.length(), ClickableSpan.class)[0]);
		int line = terms.getLayout().getLineForOffset(link);
		// Converts that offset to view coordinates, adding the text's padding, and moves 2 px
		// right of the first glyph's left edge and 2 px above the baseline, so the tap lands
		// inside the link's first character.
		AppTestSupport.tapAt(terms, terms.getTotalPaddingLeft() + terms.getLayout().getPrimaryHorizontal(link) + 2,
				terms.getTotalPaddingTop() + terms.getLayout().getLineBaseline(line) - 2);
		WebViewActivity page = AppTestSupport.follow(signin);

		// The web view screen takes its title from the link; the terms title confirms which page
		// was opened.
		assertEquals(signin.getString(R.string.TXT_TAB_TERMS), page.getTitle().toString());
		WebView web = page.findViewById(R.id.fragment_webview_web);
		String url = Shadows.shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith(AppTestSupport.backend().url() + "/services/inapp/terms.php?"));
	}
}
