package com.zalrolix.wrenda.workflow.pages.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.facedetection.FaceDetectorStandIn;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotoActivityTest {
	private SelectPhotoActivity select;
	private RecyclerView grid;

	/** Two photos of one album in the media store; "get started" on home opens the picker on it. */
	@Before
	public void openCameraAlbum() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MediaStoreStandIn.install();
		MediaStoreStandIn.addImage(app, "Camera", "older.jpg", 64, 48, 1500000000000L);
		MediaStoreStandIn.addImage(app, "Camera", "newer.png", 48, 64, 1600000000000L);
		StartActivity start = AppTestSupport.start();
		start.findViewById(R.id.startinfo).performClick();
		select = AppTestSupport.follow(start);
		Fragment main = select.getSupportFragmentManager().findFragmentById(R.id.container);
		for (Fragment page : main.getChildFragmentManager().getFragments()) {
			if (page instanceof SelectPhotoFragment && ((SelectPhotoFragment) page).source == Source.Local) {
				grid = (RecyclerView) page.getView().findViewById(R.id.recycleview);
			}
		}
		assertTrue(AppTestSupport.texts(select).contains("Camera"));
		grid.findViewHolderForAdapterPosition(0).itemView.performClick();
		AppTestSupport.idle();
		AppTestSupport.idle();
		assertEquals(2, grid.getAdapter().getItemCount());
	}

	@Test
	public void chosenGalleryPhotoGoesIntoTheNewBook() {
		grid.findViewHolderForAdapterPosition(0).itemView.performClick();
		AppTestSupport.idle();
		List<CartItem> items = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems();
		assertEquals(1, items.size());
		// the newest photo comes first
		assertTrue(items.get(0).getUri(), items.get(0).getUri().endsWith("/Camera/newer.png"));
	}

	@Test
	@Config(shadows = FaceDetectorStandIn.class)
	public void faceFoundInTheChosenPhotoIsKeptForCentringItInItsSlot() {
		FaceDetectorStandIn.faces = new float[][]{{0.5f, 0.25f, 0.1f}};
		grid.findViewHolderForAdapterPosition(1).itemView.performClick();
		CartItem item = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems().get(0);
		for (int i = 0; i < 20 && item.getTotalFace() == null; i++) {
			AppTestSupport.idle();
		}
		assertEquals(0.5, item.getEyeCenterX(), 0.01);
		assertEquals(0.25 * 64 / 48, item.getEyeCenterY(), 0.01);
		assertEquals(0.4, item.getTotalFace().x, 0.01);
	}

	@Test
	public void longPressBrowsesThePhotosFullScreenAndSelectsFromThere() {
		grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
		FullScreenPhotoBrowserActivity browser = AppTestSupport.follow(select);
		AlbumViewPager pager = (AlbumViewPager) browser.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		Shadows.shadowOf(browser).clickMenuItem(R.string.TXT_SELECT);
		AppTestSupport.idle();
		List<CartItem> items = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems();
		assertEquals(1, items.size());
		assertTrue(items.get(0).getUri(), items.get(0).getUri().endsWith("/Camera/older.jpg"));
	}
}
