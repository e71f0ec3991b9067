package com.alnoro.freeprints.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.WebView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.selectphoto.PhotoPickerListener;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * In the IN region (locale en-IN gives app_country IN) the home is the prints home, whose prints
 * area opens the photo picker for prints. (The welcome shown on a first visit is runtime A's test.)
 */
@RunWith(RobolectricTestRunner.class)
public class PrintsHomeTest {

	/** A finger's tap on the upper half of the home's artwork opens the picker for prints, one on its lower half the picker for a photo book. */
	@Test
	public void eachHalfOfTheHomeOpensItsPicker() {
		PAStartActivity home = PrintsFlow.home();
		PrintsFlow.tapHome(home, false);
		assertEquals(SelectPhotoActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(SelectPhotoPicker.getSelectPhotoPickerListener() instanceof PhotoPickerListener);
		assertTrue(PAProductManager.getInstance().isFP());

		PrintsFlow.tapHome(home, true);
		assertEquals(SelectPhotoActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(PAProductManager.eFreeprints_ProductType.PB, PAProductManager.getInstance().getFreeprintsProductType());
	}

	/** The welcome's product-info button opens the overlay info dialog on its page. */
	@Test
	public void productInfoOnTheWelcomeOpensTheOverlayInfoDialog() {
		WelcomeViewController welcome = PrintsFlow.welcome();
		AppTestSupport.tap(welcome.findViewById(R.id.welcome_product_info));
		AppTestSupport.idle();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof OverlayInfoDialog && info.isShowing());
		WebView page = (WebView) info.findViewById(R.id.fragment_webview_web);
		assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().contains("/overlay_info.php?"));
	}
}
