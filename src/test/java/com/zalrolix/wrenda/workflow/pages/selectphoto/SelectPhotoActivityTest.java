/*
 * Exercises the picker's device-photos page against MediaStoreStandIn. It covers choosing photos,
 * the page limit, rotation, album order, face data, the full-screen browser and replacing a photo
 * from the book designer. openCameraAlbum seeds two Camera photos, opens the picker from home and
 * opens the Camera album, so each test starts on that album's two photos with the newer one at
 * position 0. The static home records the activity that started the picker, and tests read the
 * activities it starts next.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.facedetection.FaceDetectorStandIn;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignFlow;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.EditPageFragment;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotoActivityTest {
	/**
	 * Static because openPickerFromHome, which the online-source tests also use, records which
	 * home started the picker; the designer is later followed from it.
	 */
	static BaseStartActivity home;
	private SelectPhotoActivity select;
	private RecyclerView grid;

	/** Two photos of one album in the media store; a new book started from home opens the picker on it. */
	@Before
	public void openCameraAlbum() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The storage permissions are granted before the picker opens, so it can read the media
		// store.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MediaStoreStandIn.install();
		// older.jpg is landscape, 64x48, and taken earlier; newer.png is portrait, 48x64, and
		// taken later, so newer.png is listed first in the album.
		MediaStoreStandIn.addImage(app, "Camera", "older.jpg", 64, 48, 1500000000000L);
		MediaStoreStandIn.addImage(app, "Camera", "newer.png", 48, 64, 1600000000000L);
		select = openPickerFromHome();
		grid = localGrid(select);
		assertTrue(AppTestSupport.texts(select).contains("Camera"));
		// Camera is the only album, so it sits at position 0; tapping it lists its photos.
		AppTestSupport.tap(grid.findViewHolderForAdapterPosition(0).itemView);
		AppTestSupport.idle();
		AppTestSupport.idle();
		assertEquals(2, grid.getAdapter().getItemCount());
	}

	/**
	 * Starts a new book from home: this build's prints home takes its photo-book entry; the photo-book home of
	 * another build (asBuildOf) its "get started", the start area or its own row while a book can be continued.
	 */
	static SelectPhotoActivity openPickerFromHome() {
		// In the IN region the prints home starts the book through PrintsFlow.startBook; every
		// other region uses the photo-book StartActivity.
		if (RegionHelper.isIN()) {
			PAStartActivity start = PrintsFlow.home();
			PrintsFlow.startBook(start);
			home = start;
		} else {
			StartActivity start = AppTestSupport.start();
			View getStarted = start.findViewById(R.id.getStarted);
			// When getStarted has no click listener, the startinfo view is tapped instead.
			AppTestSupport.tap((getStarted.hasOnClickListeners() ? getStarted : start.findViewById(R.id.startinfo)));
			home = start;
		}
		// follow takes the activity the home launched and returns it as the picker.
		return AppTestSupport.follow(home);
	}

	/** The grid of the picker's device-photos page. */
	private static RecyclerView localGrid(SelectPhotoActivity select) {
		// Stays null when no Local SelectPhotoFragment is among the child fragments; when several
		// match, the last one wins.
		RecyclerView grid = null;
		Fragment main = select.getSupportFragmentManager().findFragmentById(R.id.container);
		for (Fragment page : main.getChildFragmentManager().getFragments()) {
			if (page instanceof SelectPhotoFragment && ((SelectPhotoFragment) page).source == Source.Local) {
				grid = (RecyclerView) page.getView().findViewById(R.id.recycleview);
			}
		}
		return grid;
	}

	@Test
	public void chosenGalleryPhotosGoIntoTheNewBookSortedByDateOnNext() {
		// the newest photo is listed first; it is chosen first
		AppTestSupport.tap(grid.findViewHolderForAdapterPosition(0).itemView);
		AppTestSupport.tap(grid.findViewHolderForAdapterPosition(1).itemView);
		AppTestSupport.idle();
		// The book keeps the order of selection: newer first, older second.
		assertTrue(uris().get(0).endsWith("/Camera/newer.png") && uris().get(1).endsWith("/Camera/older.jpg"));
		AppTestSupport.tapMenuItem(select, R.string.navigate_next);
		AppTestSupport.idle();
		// the page order is asked for: by date puts the oldest first
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		AppTestSupport.idle();
		assertTrue(uris().get(0).endsWith("/Camera/older.jpg") && uris().get(1).endsWith("/Camera/newer.png"));
		// Next starts the designer from home rather than from the picker, and the picker finishes.
		assertEquals(WDDesignPhotoBookActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(select.isFinishing());
	}

	@Test
	public void aFullBookTakesNoMorePhotos() {
		// the book limit the server set (the store outlives the test's application, so it is reset)
		PreferenceStore.instance().putInt("maxPages", 1);
		try {
			AppTestSupport.tap(grid.findViewHolderForAdapterPosition(0).itemView);
			AppTestSupport.tap(grid.findViewHolderForAdapterPosition(1).itemView);
			AppTestSupport.idle();
		} finally {
			// Removed in finally, so the limit is gone even when a tap throws.
			PreferenceStore.instance().remove("maxPages");
		}
		assertEquals(1, uris().size());
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message names the limit; with 1 it reads "at most 1 pages".
		assertEquals("A book can have at most 1 pages.", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
	}

	/** A turn of the device makes the picker anew: it stays open, and its album still gives its photos to the book. */
	@Test
	public void turningTheDeviceKeepsThePickerOpenForChoosing() {
		// rotate returns the recreated activity; select refers to the old one, so the grid is
		// looked up on the new activity.
		SelectPhotoActivity turned = AppTestSupport.rotate(select);
		assertFalse(turned.isFinishing());
		grid = localGrid(turned);
		// the Camera album, then its older photo
		AppTestSupport.tap(grid.findViewHolderForAdapterPosition(0).itemView);
		AppTestSupport.tap(grid.findViewHolderForAdapterPosition(1).itemView);
		AppTestSupport.idle();
		assertEquals(1, uris().size());
		assertTrue(uris().get(0), uris().get(0).endsWith("/Camera/older.jpg"));
		assertFalse(turned.isFinishing());
	}

	/**
	 * Both new albums get the same date, so their placement has to come from the order by name.
	 */
	@Test
	public void theGalleryAlbumsAreListedByName() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MediaStoreStandIn.addImage(app, "Beach", "sand.jpg", 64, 48, 1500000000000L);
		MediaStoreStandIn.addImage(app, "Zoo", "lion.jpg", 64, 48, 1500000000000L);
		// the picker is left and opened again, so it reads the device's albums afresh
		AppTestSupport.back(AppTestSupport.back(select));
		select = openPickerFromHome();
		List<String> albums = AppTestSupport.texts(select);
		// retainAll drops every other text on screen and keeps the album names in the order they
		// appear.
		albums.retainAll(Arrays.asList("Beach", "Camera", "Zoo"));
		assertEquals(Arrays.asList("Beach", "Camera", "Zoo"), albums);
	}

	/**
	 * The URIs of the book's photos, in the book's own order.
	 */
	private static List<String> uris() {
		List<String> uris = new ArrayList<>();
		for (CartItem item : PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems()) {
			uris.add(item.getUri());
		}
		return uris;
	}

	@Test
	@Config(shadows = FaceDetectorStandIn.class)
	public void faceFoundInTheChosenPhotoIsKeptForCentringItInItsSlot() {
		// One face is given to the detector shadow. The assertions expect an eye x of 0.5, an eye
		// y of 0.25 scaled by 64/48 (about 0.333), and a face x of 0.4, which is 0.5 less 0.1.
		FaceDetectorStandIn.faces = new float[][]{{0.5f, 0.25f, 0.1f}};
		// Position 1 is older.jpg, 64 wide and 48 high, whose ratio scales the expected eye y.
		AppTestSupport.tap(grid.findViewHolderForAdapterPosition(1).itemView);
		CartItem item = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems().get(0);
		// The face data arrives after the tap, so up to 20 idle passes wait for getTotalFace to be
		// set.
		for (int i = 0; i < 20 && item.getTotalFace() == null; i++) {
			AppTestSupport.idle();
		}
		assertEquals(0.5, item.getEyeCenterX(), 0.01);
		assertEquals(0.25 * 64 / 48, item.getEyeCenterY(), 0.01);
		assertEquals(0.4, item.getTotalFace().x, 0.01);
	}

	@Test
	public void longPressBrowsesThePhotosFullScreenAndSelectsFromThere() {
		// A long press on older.jpg opens the full-screen browser on that photo, index 1 of 2.
		grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
		FullScreenPhotoBrowserActivity browser = AppTestSupport.follow(select);
		AlbumViewPager pager = (AlbumViewPager) browser.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Selecting from the browser puts the photo it shows into the book.
		AppTestSupport.tapMenuItem(browser, R.string.TXT_SELECT);
		AppTestSupport.idle();
		List<CartItem> items = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems();
		assertEquals(1, items.size());
		assertTrue(items.get(0).getUri(), items.get(0).getUri().endsWith("/Camera/older.jpg"));
	}

	/** A finger swiping back a photo in the full-screen browser moves the picker back by one photo too. */
	@Test
	public void swipingBackAPhotoFullScreenMovesThePickerBackByOne() {
		grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
		FullScreenPhotoBrowserActivity browser = AppTestSupport.follow(select);
		AlbumViewPager pager = (AlbumViewPager) browser.findViewById(R.id.pager);
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		// The drag starts 10 px inside the pager's left edge at mid-height and moves right by a
		// fifteenth of the width each step, so 12 steps cover 12/15 of the width.
		float x = at[0] + 10, y = at[1] + pager.getHeight() / 2f, step = pager.getWidth() / 15f;
		long down = SystemClock.uptimeMillis();
		AppTestSupport.touch(pager.getRootView(), MotionEvent.ACTION_DOWN, x, y, down);
		for (int i = 1; i <= 12; i++) {
			// Time advances 50 ms before each move, spreading the 12 moves over 600 ms.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			AppTestSupport.touch(pager.getRootView(), MotionEvent.ACTION_MOVE, x + i * step, y, down);
		}
		AppTestSupport.touch(pager.getRootView(), MotionEvent.ACTION_UP, x + 12 * step, y, down);
		PrintsFlow.settle(pager.getRootView());
		assertEquals(0, pager.getCurrentItem());
		// _offsetpos records how far the picker moved, and -1 is one photo back.
		assertEquals(-1, FullScreenPhotoBrowserActivity._offsetpos);
	}

	@Test
	public void replacingAPhotoOfTheBookPicksTheNewOneInTheHalfScreenPicker() {
		// Only newer.png goes into the book before Next.
		AppTestSupport.tap(grid.findViewHolderForAdapterPosition(0).itemView);
		AppTestSupport.tapMenuItem(select, R.string.navigate_next);
		AppTestSupport.idle();
		AppTestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		AppTestSupport.idle();
		WDDesignPhotoBookActivity designer = AppTestSupport.follow(home);
		// the page with the photo opens in the page editor, whose Replace opens the picker
		WDPageView page = DesignFlow.pageView(designer.getWindow().getDecorView(), 2);
		page.onPageClicked(null, false, false);
		AppTestSupport.idle();
		// The editor fragment is read from a private field of the designer.
		EditPageFragment editor = ReflectionHelpers.getField(designer, "editPageFragment");
		editor.onReplacePhoto();
		WDReplacePhotoActivity replace = AppTestSupport.follow(designer);
		Fragment picker = replace.getSupportFragmentManager().findFragmentById(R.id.frame_replace_photo_select);
		// Each grid stays null when its tab is not among the picker's fragments.
		RecyclerView photos = null, recent = null;
		for (Fragment tab : picker.getChildFragmentManager().getFragments()) {
			if (tab instanceof SelectPhotoFragment && ((SelectPhotoFragment) tab).source == Source.Local) {
				photos = (RecyclerView) tab.getView().findViewById(R.id.recycleview);
			} else if (tab instanceof SelectPhotoFragment && ((SelectPhotoFragment) tab).source == Source.RecentPhotos) {
				recent = (RecyclerView) tab.getView().findViewById(R.id.recycleview);
			}
		}
		// the Recent tab draws the book's photo in a cell of the grid's size
		View recentPhoto = recent.getChildAt(0).findViewById(R.id.photoThumb);
		// A positive width equal to the cell's width shows that the thumbnail fills its cell.
		assertTrue(recentPhoto.getWidth() > 0 && recentPhoto.getWidth() == recent.getChildAt(0).getWidth());
		// the gallery opens on the album used last, newest first
		assertEquals(2, photos.getAdapter().getItemCount());
		// Position 1 is older.jpg, since the album lists the newest photo first.
		AppTestSupport.tap(photos.findViewHolderForAdapterPosition(1).itemView);
		AppTestSupport.idle();
		assertTrue(replace.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(replace).getResultCode());
		// The result carries the chosen Photo as a Serializable extra "photo" and the album's name
		// under "albumName".
		Photo chosen = (Photo) Shadows.shadowOf(replace).getResultIntent().getSerializableExtra("photo");
		assertTrue(chosen.path, chosen.path.endsWith("/Camera/older.jpg"));
		assertEquals("Camera", Shadows.shadowOf(replace).getResultIntent().getStringExtra("albumName"));
	}

}
