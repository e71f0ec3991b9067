package com.zalrolix.wrenda.workflow.pages.selectphoto;

import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.chosenUri;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.grid;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.image;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.page;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.position;
import static com.zalrolix.wrenda.workflow.pages.selectphoto.OnlineSourceSteps.tap;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dropbox.core.android.AuthActivity;
import com.zalrolix.backend.DropboxServer;
import com.zalrolix.backend.FlickrServer;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.ServiceHosts;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/** Flickr photosets and Dropbox folders, signed in the way the app does, served by their stand-ins from folders on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FlickrDropboxSourcesTest {
	private SelectPhotoActivity select;

	@Before
	public void openPicker() {
		select = SelectPhotoActivityTest.openPickerFromHome();
	}

	@After
	public void dropRoutes() {
		ServiceHosts.clear();
	}

	/** A folder of images on this machine: Holidays with two photos and a GIF (which no book takes), Party with one photo. */
	private static File photos(String service) throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), service);
		for (String path : new String[] {"Holidays/lake.jpg", "Holidays/sea.jpg", "Holidays/clip.gif", "Party/cake.jpg"}) {
			image(service, path, 40);
		}
		return folder;
	}

	/** Routes Flickr's hosts to the stand-in and signs in on the picker's Flickr page, whose grid it gives. */
	private RecyclerView signInToFlickr(FlickrServer server) throws Exception {
		for (String host : new String[] {"api.flickr.com", "www.flickr.com", "farm1.static.flickr.com"}) {
			ServiceHosts.route(host, server.url());
		}
		RecyclerView grid = grid(page(select, Source.Flickr));
		// Flickr's sign-in page, opened in the web view, approves and sends the browser back to the app
		WebView web = (WebView) ((View) grid.getParent()).findViewById(R.id.web);
		for (int i = 0; i < 40 && Shadows.shadowOf(web).getLastLoadedUrl() == null; i++) {
			AppTestSupport.idle();
		}
		HttpURLConnection signIn = (HttpURLConnection) new URL(Shadows.shadowOf(web).getLastLoadedUrl()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location"));
		return grid;
	}

	@Test
	public void flickrSignInListsThePhotosetsAndTheirPhotos() throws Exception {
		FlickrServer server = FlickrServer.start(photos("flickr"));
		try {
			RecyclerView grid = signInToFlickr(server);
			// the photosets, after "All photos", which counts every photo of the user
			position(grid, "Party");
			assertEquals(4, ((Album) ((PhotoAlbumRecycleViewAdapter) grid.getAdapter()).getItem(position(grid, "All photos"))).count);
			tap(grid, position(grid, "Holidays"));
			// the last of the set's photos is listed, the GIF is not
			String sea = server.photoId("Holidays/sea.jpg");
			int seaPosition = position(grid, sea);
			assertEquals(2, grid.getAdapter().getItemCount());
			tap(grid, seaPosition);
			assertEquals("filckr://" + sea, chosenUri());
		} finally {
			server.stop();
		}
	}

	@Test
	public void flickrSetOfMoreThanAPageListsThePhotosOfItsLaterPages() throws Exception {
		// 201 images, the first a GIF: Flickr's first page of 200 keeps 199 photos, its second page the last one
		image("flickr", "Big/a.gif", 8);
		for (int i = 0; i < 200; i++) {
			image("flickr", String.format("Big/p%03d.jpg", i), 8);
		}
		FlickrServer server = FlickrServer.start(new File(RuntimeEnvironment.getApplication().getFilesDir(), "flickr"));
		try {
			RecyclerView grid = signInToFlickr(server);
			tap(grid, position(grid, "Big"));
			position(grid, server.photoId("Big/p199.jpg"));
			assertEquals(200, grid.getAdapter().getItemCount());
		} finally {
			server.stop();
		}
	}

	/** Signs in on the picker's Dropbox page through the SDK's sign-in screen and comes back to the picker, whose Files page then lists the folders; gives the Dropbox page. */
	private Fragment signInToDropbox() {
		Fragment dropboxPage = page(select, Source.Dropbox);
		// the SDK's sign-in screen opens Dropbox's page in the browser, which comes back to it with the token
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, Shadows.shadowOf(select).getNextStartedActivity()).setup();
		AppTestSupport.idle();
		Uri page = Shadows.shadowOf(auth.get()).getNextStartedActivity().getData();
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-dropbox_app_key://1/connect?oauth_token=oauth2:&oauth_token_secret=stand-in&uid=7&state=" + page.getQueryParameter("state"))));
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(select);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(select);
		AppTestSupport.idle();
		return dropboxPage;
	}

	@Test
	public void dropboxSignInListsTheFoldersAndTheirPhotos() throws Exception {
		DropboxServer server = DropboxServer.start(photos("dropbox"));
		ServiceHosts.route("api.dropboxapi.com", server.url());
		try {
			Fragment dropboxPage = signInToDropbox();
			// back in the picker, whose Files page lists the folders
			((BottomNavigationView) dropboxPage.getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_files);
			RecyclerView grid = null;
			for (Fragment files : dropboxPage.getChildFragmentManager().getFragments()) {
				if (((SelectPhotoFragment) files).source == Source.Dropbox) {
					grid = grid(files);
				}
			}
			position(grid, "Party");
			tap(grid, position(grid, "Holidays"));
			int seaPosition = position(grid, "sea.jpg");
			assertEquals(2, grid.getAdapter().getItemCount());
			tap(grid, seaPosition);
			assertEquals("https://db.tt/holidays/sea.jpg", chosenUri());
		} finally {
			DropboxGalleryProvider.signout();
			// the SDK keeps the sign-in's answer for the life of the process
			AuthActivity.result = null;
			server.stop();
		}
	}

	@Test
	public void dropboxFilesThatCannotBeListedShowTheDropboxError() throws Exception {
		// nothing answers at Dropbox's address when the picker, back from the sign-in, lists the folders
		ServiceHosts.route("api.dropboxapi.com", "http://127.0.0.1:9");
		try {
			signInToDropbox();
			String error = RuntimeEnvironment.getApplication().getString(R.string.TXT_DROP_BOX_ERROR);
			AccountFlow.waitFor(() -> error.equals(AccountFlow.dialogMessage()));
		} finally {
			DropboxGalleryProvider.signout();
			AuthActivity.result = null;
		}
	}
}
