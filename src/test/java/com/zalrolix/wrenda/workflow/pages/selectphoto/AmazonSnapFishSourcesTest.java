package com.zalrolix.wrenda.workflow.pages.selectphoto;

import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.chosenUri;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.image;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.position;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.tab;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.zalrolix.backend.AmazonDriveServer;
import com.zalrolix.backend.SnapFishServer;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.ServiceHosts;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.clouddrive.CloudDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.snapfish.SnapFishGalleryProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.Base64;
import java.util.concurrent.Callable;

/**
 * Amazon Cloud Drive (US and UK builds) and SnapFish (FR, DE and IT builds), served by their
 * stand-ins from folders on this machine. The build's country comes from its flavour, so each test
 * first makes the app the build of a country that lists the source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class)
public class AmazonSnapFishSourcesTest {
	private SelectPhotoActivity select;
	private SnapFishServer snapFish;

	@After
	public void backToThisBuild() {
		if (snapFish != null) {
			snapFish.stop();
		}
		ServiceHosts.clear();
		// the sign-ins and the drive client live on in the test class loader: sign out as the app does
		SnapFishGalleryProvider.signout();
		CloudDriveGalleryProvider.reset();
		AccountFlow.signOut();
		AppTestSupport.asBuildOf("in_flaNormal");
	}

	/** Idles until the condition holds (the sources answer from background threads). */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 40 && !condition.call(); i++) {
			AppTestSupport.idle();
		}
		assertTrue(condition.call());
	}

	@Test
	public void amazonSignInListsTheDriveFoldersAndTheirPhotos() throws Exception {
		image("amazon/Garden", "rose.jpg", 40);
		image("amazon/Garden", "tulip.jpg", 40);
		image("amazon", "note.txt", 40);
		AmazonDriveServer server = AmazonDriveServer.start(new File(RuntimeEnvironment.getApplication().getFilesDir(), "amazon"));
		try {
			ServiceHosts.route("drive.amazonaws.com", server.url());
			AppTestSupport.asBuildOf("us_flaNormal");
			select = SelectPhotoActivityTest.openPickerFromHome();
			// Login with Amazon authorizes, then the drive's root folder is listed
			RecyclerView grid = tab(select, Source.Amazon);
			waitFor(() -> grid.getAdapter().getItemCount() == 1);
			tap(grid, position(grid, "Garden"));
			waitFor(() -> grid.getAdapter().getItemCount() == 2);
			tap(grid, 1);
			// the photo's temporary link names its node, whose id is its path in the drive
			String link = chosenUri();
			assertTrue(link, link.startsWith(server.url() + "/cdproxy/templink/"));
			assertEquals("/Garden/tulip.jpg", new String(Base64.getUrlDecoder().decode(link.substring(link.lastIndexOf('/') + 1)), "UTF-8"));
		} finally {
			server.stop();
		}
	}

	/** Opens the picker of an FR build on the SnapFish tab, whose sign-in page is shown. */
	private RecyclerView snapFish() throws Exception {
		image("snapfish/Wedding", "cake.jpg", 40).setLastModified(1500000000000L);
		image("snapfish/Wedding", "dance.jpg", 40).setLastModified(1600000000000L);
		image("snapfish/Beach", "wave.jpg", 40);
		snapFish = SnapFishServer.start(new File(RuntimeEnvironment.getApplication().getFilesDir(), "snapfish"), "good-token");
		ServiceHosts.route("openapi.snapfish.com", snapFish.url());
		AppTestSupport.asBuildOf("fr_flaNormal");
		select = SelectPhotoActivityTest.openPickerFromHome();
		return tab(select, Source.SnapFish);
	}

	/** The sign-in page hands the token back through its redirect. */
	private static void signInToSnapFish(RecyclerView grid, String token) {
		WebView web = (WebView) ((View) grid.getParent()).findViewById(R.id.web);
		Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "https://localhost/snapfish_redirect#access_token=" + token + "&expires_in=3600");
	}

	@Test
	public void snapFishSignInListsTheAlbumsAndTheirPhotos() throws Exception {
		RecyclerView grid = snapFish();
		signInToSnapFish(grid, "good-token");
		waitFor(() -> grid.getAdapter().getItemCount() == 2);
		tap(grid, position(grid, "Wedding"));
		waitFor(() -> grid.getAdapter().getItemCount() == 2);
		tap(grid, 1);
		assertTrue(chosenUri(), chosenUri().startsWith(snapFish.url() + "/media/") && chosenUri().endsWith("/dance.jpg"));
	}

	/** Logging out of the account (its settings' "log out") signs out of SnapFish too, so the next user cannot browse its photos. */
	@Test
	public void loggingOutSignsOutOfSnapFish() throws Exception {
		RecyclerView grid = snapFish();
		signInToSnapFish(grid, "good-token");
		waitFor(() -> grid.getAdapter().getItemCount() == 2);
		StartActivity start = AppTestSupport.back(select);
		AppTestSupport.back(AccountFlow.signIn(start, AccountFlow.EMAIL, AccountFlow.PASSWORD));
		AccountFlow.drawer(start, R.id.sliding_menu_sign_photaffection); // signed in, it opens the account settings
		AppTestSupport.tapMenuItem(start, R.string.TXT_LOG_OUT);
		AppTestSupport.idle();

		assertFalse(Account.hasLogin());
		assertFalse(SnapFishGalleryProvider.getSignStatus());
	}

	/** A token that SnapFish refuses signs the user out and shows the sign-in page again. */
	@Test
	public void aRefusedSnapFishTokenAsksForSignInAgain() throws Exception {
		RecyclerView grid = snapFish();
		View web = ((View) grid.getParent()).findViewById(R.id.web);
		signInToSnapFish(grid, "expired-token");
		waitFor(() -> web.getVisibility() == View.VISIBLE && !SnapFishGalleryProvider.getSignStatus());
		signInToSnapFish(grid, "good-token");
		waitFor(() -> grid.getAdapter().getItemCount() == 2 && web.getVisibility() != View.VISIBLE);
	}
}
