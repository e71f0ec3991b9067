package com.zalrolix.wrenda.workflow.pages.uploading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FBYUploadingProgressActivityTest {

	@Test
	public void theBooksPhotosUploadWithProgressBeforeTheCart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StartActivity home = AppTestSupport.start();
		CheckoutSteps.signInNewCustomer();
		// Uploads wait at the backend until the progress screen has been seen, whatever the machine's speed.
		AppTestSupport.backend().service().holdUploads(true);
		Activity progress;
		PhotoBook book;
		try {
			View getStarted = home.findViewById(R.id.getStarted);
			(getStarted.hasOnClickListeners() ? getStarted : home.findViewById(R.id.startinfo)).performClick();
			Shadows.shadowOf(home).getNextStartedActivity();
			SelectPhotoPicker.SelectPhotoPickerListener picker = SelectPhotoPicker.getSelectPhotoPickerListener();
			for (int i = 0; i < 3; i++) {
				Photo photo = photo(app, i);
				picker.photoWillSelect(photo);
				picker.photoSelected("Camera", photo, null, null);
			}
			picker.pickerWillDismissed();
			picker.pickerDismissed();
			Activity designer = AppTestSupport.follow(home);
			book = PhotoBookManager.getInstance().getCurrentPhotoBook();
			PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), PhotoBook.PrintType.SmallSoft, 1);
			designer.onBackPressed();
			home.backToHome();
			AppTestSupport.idle();
			CheckoutSteps.submitAddress(CheckoutSteps.openCart(home), "12345");
			progress = CheckoutSteps.checkout(CheckoutSteps.openCart(home));
			assertTrue(progress instanceof FBYUploadingProgressActivity);
			// Each photo shows its progress: waiting, or its bar once its bytes are on the way.
			List<String> texts = AppTestSupport.texts(progress);
			assertEquals(3, Collections.frequency(texts, "Waiting to upload") + visibleProgressBars(progress.getWindow().getDecorView()));
			assertEquals(0, Collections.frequency(texts, "Upload completed"));
		} finally {
			AppTestSupport.backend().service().holdUploads(false);
		}
		Intent next = null;
		for (int i = 0; i < 60 && next == null; i++) {
			AppTestSupport.idle();
			next = Shadows.shadowOf(progress).getNextStartedActivity();
		}
		assertEquals(3, AppTestSupport.backend().service().uploads(book.getUUID()).size());
		for (CartItem item : PBCart.getInstance().getAllPhotoItems()) {
			assertTrue(item.isUploadCompleted());
		}
		assertEquals(ShoppingCartActivity.class.getName(), next.getComponent().getClassName());
	}

	private static int visibleProgressBars(View view) {
		int count = view.getId() == R.id.upload_list_item_progressbar && view.isShown() ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += visibleProgressBars(((ViewGroup) view).getChildAt(i));
			}
		}
		return count;
	}

	private static Photo photo(Application app, int number) throws Exception {
		File folder = new File(app.getFilesDir(), "Camera");
		folder.mkdirs();
		File file = new File(folder, "upload" + number + ".jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		Photo photo = new Photo();
		photo.from = Source.Local;
		photo.id = String.valueOf(number + 1);
		photo.name = file.getName();
		photo.path = "file://" + file.getAbsolutePath();
		photo.width = 64;
		photo.height = 48;
		photo.timestamp = 1500000000000L + number * 1000L;
		return photo;
	}
}
