package com.zalrolix.wrenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.ContactUsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkControllerTest {

	/** The controller outlives the test: drop the links taken here (their promo would apply to later carts). */
	@After
	public void dropTheLinks() {
		DeepLinkController.sharedController().remove();
	}

	/** The app's own link, as the system hands it to the activity whose filter takes it (the prints home of a returning customer). */
	public static Intent link(String url) {
		AppTestSupport.backend();
		PreferenceStore.instance().putBoolean("welcome_done", true);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertEquals(PAStartActivity.class.getName(), target.activityInfo.name);
		return intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
	}

	/** A "my books" link opens sign-in when signed out, forwarding to My Projects afterwards. */
	@Test
	public void myBooksLinkOpensSignInThenMyProjects() {
		Account.logoutByUser();
		PAStartActivity start = AppTestSupport.start(link("wrendaapp://open?jump=my_books"));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

		SigninActivity signin = AppTestSupport.follow(start);
		assertEquals("WDMyProjectsActivity", signin.getIntent().getStringExtra("ForwardPage"));
	}

	/** A "contact us" link shows the contact page over the prints home. */
	@Test
	public void contactUsLinkShowsTheContactPage() {
		PAStartActivity start = AppTestSupport.start(link("wrenda://open?jump=contact_us"));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

		assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof ContactUsFragment);
	}

	/** A link with no known parameter is not taken, and leaves the active link as it was. */
	@Test
	public void linkWithoutKnownParametersIsIgnored() {
		AppTestSupport.start();
		DeepLinkController links = DeepLinkController.sharedController();
		links.handleOpenIntentString("https://www.example.com/app?promo=SAVE10", DeepLinkController.DeepLinkSource.OTHERS);

		links.handleOpenIntentString("https://www.example.com/app?colour=red", DeepLinkController.DeepLinkSource.OTHERS);
		assertTrue(links.isActiveDeepLinkEqualTo("https://www.example.com/app?promo=SAVE10"));
		assertEquals("SAVE10", links.getPromoCode());
		assertFalse(links.isActiveDeepLinkEqualTo("https://www.example.com/app?colour=red"));
	}
}
