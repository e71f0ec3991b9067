package com.zalrolix.wrenda.workflow.pages.uploading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FBYUploadingProgressActivityTest {

	@Test
	public void theBooksPhotosUploadWithProgressBeforeTheCart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StartActivity home = AppTestSupport.start();
		CheckoutSteps.signInNewCustomer();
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
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), PhotoBook.PrintType.SmallSoft, 1);
		System.out.println("UPLOAD designer " + designer.getClass().getSimpleName() + " photos " + PBCart.getInstance().getAllPhotoItems().size());
		designer.onBackPressed();
		home.backToHome();
		AppTestSupport.idle();
		CheckoutSteps.submitAddress(CheckoutSteps.openCart(home), "12345");
		Activity basket = CheckoutSteps.openCart(home);
		System.out.println("UPLOAD basket " + basket.getClass().getSimpleName() + " " + AppTestSupport.texts(basket));
		Activity progress = CheckoutSteps.checkout(basket);
		System.out.println("UPLOAD progress " + progress.getClass().getSimpleName() + " " + AppTestSupport.texts(progress));
		android.widget.ListView list = (android.widget.ListView) progress.findViewById(R.id.listView_upload);
		System.out.println("UPLOAD list " + list + " " + (list == null || list.getAdapter() == null ? "" : list.getAdapter().getCount()) + " status " + progress.findViewById(R.id.text_sd_unmounted));
		try { java.lang.reflect.Method m = progress.getClass().getDeclaredMethod("refreshItems"); m.setAccessible(true); m.invoke(progress); } catch (Throwable t) { t.printStackTrace(System.out); }
		try { java.lang.reflect.Method m = progress.getClass().getDeclaredMethod("onResume"); m.setAccessible(true); m.invoke(progress); } catch (Throwable t) { t.printStackTrace(System.out); }
		for (int i = 0; i < 40; i++) {
			AppTestSupport.idle();
		}
		try { java.lang.reflect.Field f = AppTestSupport.backend().service().getClass().getDeclaredField("uploads"); f.setAccessible(true); System.out.println("UPLOAD map " + f.get(AppTestSupport.backend().service())); } catch (Throwable t) { t.printStackTrace(System.out); }
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) { StringBuilder b = new StringBuilder(); for (StackTraceElement e : t.getValue()) b.append("\n    ").append(e); if (b.toString().contains("zalrolix") && !t.getKey().getName().contains("Main")) System.out.println("THREAD " + t.getKey().getName() + b); }
		for (com.zalrolix.wrenda.mode.CartItem it : PBCart.getInstance().getAllPhotoItems()) System.out.println("UPLOAD item " + it.getSource() + " " + it.getUri() + " attempts " + it.uploadAttempts + " done " + it.isUploadCompleted() + " ext " + android.os.Environment.getExternalStorageState() + " net " + com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.isNetworkAvailable(app) + " local " + com.zalrolix.wrenda.info.DeveloperPreferences.getLocalUploadNumber());
		System.out.println("UPLOAD after " + AppTestSupport.texts(progress) + " uploads " + AppTestSupport.backend().service().uploads(PBCart.getInstance().getGuid()).size() + " next " + Shadows.shadowOf(progress).getNextStartedActivity());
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
