package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Part E's way into the designer: the photo-book half of the prints home's artwork opens the photo picker,
 * the test hands it real small image files the way the picker's grid does (its listener), and closing the
 * picker opens the designer.
 */
public final class DesignFlow {
	private DesignFlow() {
	}

	/** Opens the designer on a new book made from {@code count} photos, alternating landscape and portrait. */
	public static WDDesignPhotoBookActivity openDesigner(int count) {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PAStartActivity start = PrintsFlow.home();
		PrintsFlow.startBook(start);
		Shadows.shadowOf(start).getNextStartedActivity(); // the picker, driven here through its listener
		SelectPhotoPicker.SelectPhotoPickerListener picker = SelectPhotoPicker.getSelectPhotoPickerListener();
		for (int i = 0; i < count; i++) {
			Photo photo;
			try {
				photo = photo(app, i, i % 2 == 0 ? 64 : 48, i % 2 == 0 ? 48 : 64);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			picker.photoWillSelect(photo);
			picker.photoSelected("Camera", photo, null, null);
		}
		picker.pickerWillDismissed();
		picker.pickerDismissed();
		return AppTestSupport.follow(start);
	}

	/** Opens the page editor on the front cover: a tap on the first inner page's photo, then a finger swiped left to right below the editor's page. */
	static void editFrontCover(WDDesignPhotoBookActivity designer) {
		tapPhoto(designer, 2);
		View page = pageView(designer.findViewById(R.id.all_page_container), 2);
		int[] at = new int[2];
		page.getLocationInWindow(at);
		float y = at[1] + page.getHeight() + 10;
		float[][] swipe = new float[9][];
		for (int i = 0; i < swipe.length; i++) {
			swipe[i] = new float[]{20 + i * 25, y};
		}
		touches(designer.getWindow().getDecorView(), swipe);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Finger gestures through the window one after another: each goes down at its first point, moves through the others and goes up at its last. */
	static void touches(View root, float[][]... gestures) {
		for (float[][] points : gestures) {
			long down = SystemClock.uptimeMillis();
			for (int i = 0; i < points.length; i++) {
				int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
				AppTestSupport.touch(root, action, points[i][0], points[i][1], down);
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			}
			AppTestSupport.touch(root, MotionEvent.ACTION_UP, points[points.length - 1][0], points[points.length - 1][1], down);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AppTestSupport.idle();
	}

	/** A finger's tap on the photo of the book page of the given index, where the designer shows it. */
	static void tapPhoto(Activity designer, int index) {
		AppTestSupport.tap(findView(pageView(designer.getWindow().getDecorView(), index), ImageTouchView.class));
	}

	/** Creates the activity that {@code from} asked to start last, keeping its controller to pause or finish it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> open(Activity from) throws ClassNotFoundException {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		AppTestSupport.idle();
		return controller;
	}

	/** Taps the shown bottom-menu entry (or any shown view) whose text is the given string, as a user can. */
	static void tap(Activity activity, int text) {
		View view = PrintsFlow.findText(activity.getWindow().getDecorView(), RegionHelper.getString(text));
		if (view == null) {
			throw new AssertionError("no \"" + RegionHelper.getString(text) + "\" on " + activity.getClass().getSimpleName());
		}
		AppTestSupport.tap(view);
	}

	/** The first view of the given type under {@code view}. */
	static <T> T findView(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = findView(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The items of the photos on each page of the book as saved on disk, null for a page without one. */
	static List<String> savedPhotos(PhotoBook book) {
		PhotoBook saved = PhotoBook.loadWithUUID(book.getUUID());
		List<String> items = new ArrayList<>();
		for (WDPage page : saved.getAllPages()) {
			items.add(page.getAllPhotos().isEmpty() ? null : page.getAllPhotos().get(0).getItemID());
		}
		return items;
	}

	/** A real image file in the app's storage, described as the local gallery describes it. */
	static Photo photo(Application app, int number, int width, int height) throws IOException {
		File folder = new File(app.getFilesDir(), "Camera");
		folder.mkdirs();
		File file = new File(folder, "photo" + number + ".jpg");
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, width / 2, height / 2);
		ImageIO.write(image, "jpg", file);
		Photo photo = new Photo();
		photo.from = Source.Local;
		photo.id = String.valueOf(number + 1);
		photo.name = file.getName();
		photo.path = "file://" + file.getAbsolutePath();
		photo.width = width;
		photo.height = height;
		photo.timestamp = 1500000000000L + number * 1000L;
		return photo;
	}

	/** The page view of the given book page index under {@code view}. */
	public static WDPageView pageView(View view, int index) {
		if (view instanceof WDPageView && ((WDPageView) view).getPageIndex() == index) {
			return (WDPageView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WDPageView found = pageView(((ViewGroup) view).getChildAt(i), index);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
