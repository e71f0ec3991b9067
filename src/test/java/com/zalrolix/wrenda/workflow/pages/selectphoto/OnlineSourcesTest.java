/*
 * Drives the picker's online-source tabs (OneDrive, Facebook, Instagram and the app's own uploads)
 * and checks which photo ends up in the book. Each test writes images into folders under the app's
 * files directory or seeds the backend, then opens a tab. Where the source needs a sign-in, the
 * test answers the started activity or the web redirect. It then taps an album and a photo and
 * reads the URI the book kept.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.chosenUri;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.grid;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.image;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.page;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.position;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.tab;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.zalrolix.backend.BackendSeed;
import com.zalrolix.backend.BackendService;
import com.zalrolix.backend.InstagramServer;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** Albums and photos of the online sources served by their stand-ins from folders on this machine. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSourcesTest {
	/**
	 * Replaced in the FreePrints test by the picker that comes back after the app's own sign-in.
	 */
	private SelectPhotoActivity select;

	@Before
	public void openPicker() {
		// Every test starts on a fresh picker opened from home, by the same path
		// SelectPhotoActivityTest uses.
		select = SelectPhotoActivityTest.openPickerFromHome();
	}

	/**
	 * Opening the tab starts a sign-in activity, and answering it with RESULT_OK and no data
	 * counts as signed in. The tab is looked up again after idling, so the grid returned is the
	 * one listing the albums.
	 */
	private RecyclerView facebookSignedIn() {
		tab(select, Source.Facebook);
		Intent signIn = Shadows.shadowOf(select).getNextStartedActivity();
		Shadows.shadowOf(select).receiveResult(signIn, Activity.RESULT_OK, null);
		AppTestSupport.idle();
		return tab(select, Source.Facebook);
	}

	@Test
	public void oneDriveFolderIsAnAlbumAndItsPhotoGoesIntoTheBook() throws Exception {
		// Two photos in one folder make the album "Trip", which must show by name before it is
		// opened.
		image("onedrive/Trip", "beach.jpg", 40);
		image("onedrive/Trip", "hill.jpg", 40);
		RecyclerView grid = tab(select, Source.OneDrive);
		assertTrue(AppTestSupport.texts(select).contains("Trip"));
		tap(grid, position(grid, "Trip"));
		// Inside the album the grid holds only its two photos, and tapping position 1 must choose
		// hill.jpg.
		assertEquals(2, grid.getAdapter().getItemCount());
		tap(grid, 1);
		assertTrue(chosenUri(), chosenUri().endsWith("hill.jpg"));
	}

	/** A OneDrive folder whose listing failed once (the picker then falls back to the device's photos) is listed when the user comes back to it. */
	@Test
	public void oneDriveFolderIsListedAgainAfterItsListingFailed() throws Exception {
		image("onedrive/Trip", "beach.jpg", 40);
		image("onedrive/Trip", "hill.jpg", 40);
		// Renaming the folder away makes it missing for one listing; renaming it back restores it
		// before the tab is opened again.
		File trip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "onedrive/Trip");
		File away = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Trip-away");
		RecyclerView grid = tab(select, Source.OneDrive);
		// The position is taken while the folder still exists, because the album must be in the
		// grid to be tapped.
		int at = position(grid, "Trip");
		// the drive fails to list the folder this once
		assertTrue(trip.renameTo(away));
		tap(grid, at);
		assertTrue(away.renameTo(trip));
		// The tab is looked up afresh after the failed tap; its two items show that the folder's
		// photos were listed on return.
		grid = tab(select, Source.OneDrive);
		assertEquals(2, grid.getAdapter().getItemCount());
	}

	@Test
	public void facebookSignInListsTheAlbumsAndTheirPhotos() throws Exception {
		// Two albums: Holidays holds two photos and Party holds one.
		image("facebook/Holidays", "lake.jpg", 40);
		image("facebook/Holidays", "sea.jpg", 40);
		image("facebook/Party", "cake.jpg", 40);
		RecyclerView grid = facebookSignedIn();
		List<String> texts = AppTestSupport.texts(select);
		assertTrue(texts.toString(), texts.contains("Holidays") && texts.contains("Party"));
		tap(grid, position(grid, "Holidays"));
		assertEquals(2, grid.getAdapter().getItemCount());
		tap(grid, 1);
		// The chosen URI keeps the folder path, so its ending names both the album and the file.
		assertTrue(chosenUri(), chosenUri().endsWith("/facebook/Holidays/sea.jpg"));
	}

	@Test
	public void instagramSignInListsThePhotosFromTheService() throws Exception {
		image("instagram", "moon.jpg", 40);
		image("instagram", "sun.jpg", 40);
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "instagram");
		// The modification times set the order: sun.jpg, the later one, is expected at position 0.
		new File(folder, "moon.jpg").setLastModified(1500000000000L);
		new File(folder, "sun.jpg").setLastModified(1600000000000L);
		InstagramServer server = InstagramServer.start(folder);
		// The query format is a static field, so it is saved here and restored in finally, and
		// later tests reach the service address it held before.
		String service = InstagramGalleryProvider.cQueryFormat;
		try {
			InstagramGalleryProvider.cQueryFormat = server.queryFormat();
			RecyclerView grid = tab(select, Source.Instagram);
			// the sign-in page hands the token back through its redirect
			WebView web = (WebView) ((View) grid.getParent()).findViewById(R.id.web);
			// Calling onPageFinished with the redirect URL carrying an access_token fragment hands
			// the tab its token without loading any page.
			Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, InstagramGalleryProvider.cRedirectURL + "#access_token=stand-in");
			// Three idle passes let the queued token handling and the listing request finish
			// before the count is read.
			for (int i = 0; i < 3; i++) {
				AppTestSupport.idle();
			}
			assertEquals(2, grid.getAdapter().getItemCount());
			tap(grid, 0);
			// The book keeps the server's media URL rather than a path on the device.
			assertEquals(server.url() + "/media/sun.jpg", chosenUri());
		} finally {
			InstagramGalleryProvider.cQueryFormat = service;
			// Stopped after the field is restored, even when an assertion above failed.
			server.stop();
		}
	}

	@Test
	public void freePrintsSignInListsTheUploadsOfEarlierOrdersAsAlbums() throws Exception {
		// The account and its two uploads under the order cart-one are seeded into the backend
		// before the tab is opened.
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "ivy.uploads@example.com", "goodpass1", "Ivy", "Bell");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		BackendSeed.upload(service, key, "cart-one", "dog.jpg", jpeg.toByteArray());
		BackendSeed.upload(service, key, "cart-one", "cat.jpg", jpeg.toByteArray());
		// the tab asks for the app's own sign-in first
		tab(select, Source.FreePrints);
		// The sign-in intent is only peeked, so follow can still take it and start SigninActivity,
		// and the same intent is answered later.
		Intent signIn = Shadows.shadowOf(select).peekNextStartedActivity();
		SigninActivity signin = AppTestSupport.follow(select);
		AccountFlow.submitLogin(signin, "ivy.uploads@example.com", "goodpass1");
		// The login must be complete before the picker receives RESULT_OK, so the picker already
		// finds an account when it returns.
		AccountFlow.waitFor(Account::hasLogin);
		Shadows.shadowOf(select).receiveResult(signIn, Activity.RESULT_OK, null);
		// Leaving the sign-in screen gives back the picker, which replaces the one opened in
		// openPicker.
		select = AppTestSupport.back(signin);
		RecyclerView grid = tab(select, Source.FreePrints);
		// Each earlier order is one album: cart-one shows as one item, and opening it lists its
		// two uploads.
		AccountFlow.waitFor(() -> grid.getAdapter().getItemCount() == 1);
		tap(grid, 0);
		AccountFlow.waitFor(() -> grid.getAdapter().getItemCount() == 2);
		tap(grid, 1);
		assertTrue(chosenUri(), chosenUri().endsWith("/uploads/cart-one/cat.jpg"));
	}
}
