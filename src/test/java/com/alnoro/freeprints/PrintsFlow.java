package com.alnoro.freeprints;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.home.HomeFragment;
import com.alnoro.freeprints.workflow.pages.home.PADrawerMenuScrollView;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.alnoro.freeprints.workflow.pages.home.WelcomeViewController;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Test support for the prints flow of this (India) build: the prints home reached from the launcher,
 * and local photos handed to the prints flow the way the photo picker hands them on.
 */
public final class PrintsFlow {

	private PrintsFlow() {
	}

	/** The app's home (PAStartActivity), launched from the launcher with the welcome already seen. */
	public static PAStartActivity home() {
		AppTestSupport.backend();
		PreferenceStore.instance().putBoolean("welcome_done", true);
		PAStartActivity home = AppTestSupport.start();
		// the prints price table comes from the backend in the background; the app's first request may
		// have gone out before the test pointed it at the stand-in, so it is asked for as the app does on a promo
		if (!RemoteConfig.isReady()) {
			RemoteConfig.updatePriceTable(null);
		}
		for (int i = 0; i < 40 && !RemoteConfig.isReady(); i++) {
			AppTestSupport.idle();
		}
		return home;
	}

	/** The welcome screen that the home (PAStartActivity) opens on a first launch. */
	public static WelcomeViewController welcome() {
		WelcomeViewController welcome = AppTestSupport.follow(AppTestSupport.start());
		for (int i = 0; i < 20 && welcome.getSupportFragmentManager().findFragmentById(R.id.root_layout) == null; i++) {
			AppTestSupport.idle();
		}
		return welcome;
	}

	/**
	 * Taps the photo-book half of the home's artwork, which the home shows (combined with the prints one) to a
	 * customer who may make books: it starts a new book on the photo picker.
	 */
	public static void startBook(PAStartActivity home) {
		HomeFragment fragment = (HomeFragment) ((PADrawerMenuScrollView) home.findViewById(R.id.drawer_menu)).getCurFragment();
		if (!Boolean.TRUE.equals(fragment.getIVPB().getTag())) {
			throw new AssertionError("the home shows no photo-book entry");
		}
		tapHome(home, true);
	}

	/** A finger's tap through the window on the home's artwork, in its lower (photo book) or upper (prints) half. */
	public static void tapHome(PAStartActivity home, boolean lowerHalf) {
		View artwork = ((HomeFragment) ((PADrawerMenuScrollView) home.findViewById(R.id.drawer_menu)).getCurFragment()).getIVPB();
		AppTestSupport.tapAt(artwork, artwork.getWidth() / 2f, artwork.getHeight() * (lowerHalf ? 0.75f : 0.25f));
	}

	/** Taps the prints area of the home, picks local photos of the given pixel sizes and closes the picker. */
	public static SelectSizeActivity choosePhotos(PAStartActivity home, int[]... sizes) {
		tapHome(home, false);
		// the gallery screens (part D) are skipped: the photos go to the listener the home gave the picker
		Shadows.shadowOf(home).getNextStartedActivity();
		SelectPhotoPicker.SelectPhotoPickerListener listener = SelectPhotoPicker.getSelectPhotoPickerListener();
		for (int i = 0; i < sizes.length; i++) {
			listener.photoSelected("Camera", localPhoto("photo" + i, sizes[i][0], sizes[i][1]), null, null);
		}
		listener.pickerDismissed();
		return AppTestSupport.follow(home);
	}

	/** Taps a visible text view showing exactly {@code text}, at its place in the window. */
	public static void clickText(View root, String text) {
		View view = findText(root, text);
		if (view == null) {
			throw new AssertionError("no view shows " + text);
		}
		AppTestSupport.tap(view);
	}

	/** The first shown text view under {@code view} that shows exactly {@code text}, or null. */
	public static View findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the quantity picker of the size tab showing {@code sizeLabel} and steps it up {@code steps} times; OK is left to the caller. */
	public static AlertDialog openQuantityPicker(SelectSizeActivity select, String sizeLabel, int steps) {
		clickText(select.getWindow().getDecorView(), sizeLabel);
		DialogFragment picker = (DialogFragment) select.getSupportFragmentManager().findFragmentByTag("QuantityPickerDialog");
		AlertDialog dialog = (AlertDialog) picker.getDialog();
		for (int i = 0; i < steps; i++) {
			AppTestSupport.tap(dialog.findViewById(R.id.increment));
			settle(dialog.getWindow().getDecorView());
		}
		return dialog;
	}

	/**
	 * Lets the animations of a window run to their end: the clock moves on and the views are drawn twice (a
	 * drawer's scrim follows where the frame before left the drawer).
	 */
	public static void settle(View root) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Bitmap canvasBitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 2; i++) {
			root.draw(new Canvas(canvasBitmap));
			AppTestSupport.idle();
		}
	}

	/** A real JPEG file of the given pixel size, as the local gallery lists it. */
	public static Photo localPhoto(String name, int width, int height) {
		File file = new File(PurpleRainApp.getLastInstance().getFilesDir(), name + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40 * name.length() % 255, 120, 200));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Photo photo = new Photo();
		photo.from = Source.Local;
		photo.id = String.valueOf(Math.abs(file.getPath().hashCode()));
		photo.name = file.getName();
		photo.path = "file://" + file.getPath();
		photo.width = width;
		photo.height = height;
		photo.timestamp = file.lastModified();
		photo.latestmodifieditemstamp = file.lastModified();
		return photo;
	}
}
