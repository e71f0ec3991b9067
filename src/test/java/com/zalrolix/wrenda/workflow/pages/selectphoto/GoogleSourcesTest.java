package com.zalrolix.wrenda.workflow.pages.selectphoto;

import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.chosenUri;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.grid;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.image;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.page;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.position;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.tab;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.zalrolix.backend.GoogleServer;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.ServiceHosts;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** Google Drive and Google Photos in the picker: Google sign-in, then folders/albums and photos served by the Google stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSourcesTest {
	private SelectPhotoActivity select;
	private GoogleServer server;

	@Before
	public void openPicker() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		server = GoogleServer.start(new File(files, "drive"), new File(files, "photos"));
		for (String host : GoogleServer.HOSTS) {
			ServiceHosts.route(host, server.url());
		}
		// the app's Google client lives as long as the process, and an earlier test's (its token) would outlive
		// that test's preferences: drop it, as a new process starts without one
		GoogleAPIProvider.getInstance().clearDriveServiceCredential();
		select = SelectPhotoActivityTest.openPickerFromHome();
	}

	@After
	public void stopServer() {
		ServiceHosts.clear();
		server.stop();
	}

	/** The Google sign-in screen that the page opened answers, and its result goes back to the picker. */
	private void signIn() {
		Intent signIn = Shadows.shadowOf(select).getNextStartedActivity();
		while (signIn != null && !SignInActivity.class.getName().equals(signIn.getComponent().getClassName())) {
			signIn = Shadows.shadowOf(select).getNextStartedActivity();
		}
		SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
		Shadows.shadowOf(select).receiveResult(signIn, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
	}

	/** Taps the Google Photos page's sign-in button and signs in; gives the grid once it lists "Photos" and the albums. */
	private RecyclerView signInToGooglePhotos() {
		Fragment page = page(select, Source.Picasa);
		AppTestSupport.tap(page.getView().findViewById(R.id.btn_login_google_photo));
		AppTestSupport.idle();
		signIn();
		RecyclerView grid = grid(page);
		int albums = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos").list().length;
		AccountFlow.waitFor(() -> grid.getAdapter().getItemCount() == 1 + albums);
		return grid;
	}

	@Test
	public void googleDriveSignInListsTheFoldersAndTheirPhotos() throws Exception {
		image("drive", "top.jpg", 40);
		image("drive/Trip", "beach.jpg", 44);
		File hill = image("drive/Trip", "hill.jpg", 48);
		RecyclerView grid = tab(select, Source.GoogleDrive);
		signIn();
		// the root: its folder, the shared-with-me folder and its photo
		AccountFlow.waitFor(() -> grid.getAdapter().getItemCount() == 3);
		tap(grid, position(grid, "Trip"));
		AccountFlow.waitFor(() -> grid.getAdapter().getItemCount() == 2);
		tap(grid, 1);
		// the book's address of the photo (with the signed-in token) serves the chosen file
		assertArrayEquals(Files.readAllBytes(hill.toPath()), fetch(chosenUri()));
	}

	@Test
	public void googlePhotosSignInListsTheAlbumsAndTheirPhotos() throws Exception {
		File lake = image("photos/Holidays", "lake.jpg", 40);
		File sea = image("photos/Holidays", "sea.jpg", 44);
		image("photos/Party", "cake.jpg", 48);
		sea.setLastModified(1500000000000L);
		lake.setLastModified(1600000000000L);
		RecyclerView grid = signInToGooglePhotos();
		List<String> texts = AppTestSupport.texts(select);
		assertTrue(texts.toString(), texts.contains("Holidays") && texts.contains("Party"));
		tap(grid, position(grid, "Holidays"));
		AccountFlow.waitFor(() -> grid.getAdapter().getItemCount() == 2);
		// newest first
		tap(grid, 0);
		assertArrayEquals(Files.readAllBytes(lake.toPath()), fetch(chosenUri()));
	}

	@Test
	public void anExpiredGooglePhotosTokenIsRefreshedEachTimeItExpires() throws Exception {
		image("photos/Party", "cake.jpg", 40);
		signInToGooglePhotos();
		// the service stops taking the token; the picker opened later renews it with the refresh token,
		// which must still be there the next time
		for (int expiry = 0; expiry < 2; expiry++) {
			server.expireAccessTokens();
			select = SelectPhotoActivityTest.openPickerFromHome();
			RecyclerView grid = tab(select, Source.Picasa);
			AccountFlow.waitFor(() -> grid.getAdapter().getItemCount() == 2);
		}
	}

	private static byte[] fetch(String uri) throws Exception {
		try (InputStream in = new URL(uri).openStream()) {
			return in.readAllBytes();
		}
	}
}
