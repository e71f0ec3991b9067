package com.alnoro.freeprints.workflow.pages.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.workflow.pages.selectphoto.MediaStoreStandIn;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A square photo picked for prints brings up the square warning with the square print's price
 * from the backend's price table; Yes makes it a square print on the size screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SquareWarningTest {

	@Test
	public void squarePhotoOffersSquarePrintAtBackendPrice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MediaStoreStandIn.install();
		// Equal width and height make the photo square, which is what brings up the warning.
		MediaStoreStandIn.addImage(app, "Camera", "square.jpg", 600, 600, 1600000000000L);
		PAStartActivity home = PrintsFlow.home();
		PrintsFlow.tapHome(home, false);
		SelectPhotoActivity picker = AppTestSupport.follow(home);
		RecyclerView grid = localGrid(picker);
		AppTestSupport.tap(grid.findViewHolderForAdapterPosition(0).itemView); // the album
		// The grid is the same view for albums and photos, so idling lets it rebind to the album's
		// photos before position 0 is read again.
		AppTestSupport.idle();
		AppTestSupport.tap(grid.findViewHolderForAdapterPosition(0).itemView); // its photo
		AppTestSupport.idle();
		AppTestSupport.tapMenuItem(picker, R.string.navigate_next);
		AppTestSupport.idle();
		// The warning is looked up under the tag "UpgradePromptDialog", not under its own class
		// name.
		SquareWarningDialog warning = (SquareWarningDialog) picker.getSupportFragmentManager().findFragmentByTag("UpgradePromptDialog");
		AlertDialog dialog = (AlertDialog) warning.getDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// 4x4 costs 15 rupees in the IN site's price table
		assertTrue(message, message.contains("\u20b915"));
		AppTestSupport.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.idle();
		// The size screen is started from the home, not from the picker, so it is followed from
		// the home.
		SelectSizeActivity sizes = AppTestSupport.follow(home);
		ShoppingCart.CartItem item = ShoppingCart.getInstance().getItems().get(0);
		assertEquals(1, item.getQuantity("4x4"));
		assertEquals(0, item.getQuantity("4x6"));
		// One 4x4 print at 15 rupees gives a subtotal of 15.
		assertTrue(AppTestSupport.texts(sizes).contains("Subtotal: \u20b915"));
	}

	private static RecyclerView localGrid(SelectPhotoActivity picker) {
		Fragment main = picker.getSupportFragmentManager().findFragmentById(R.id.container);
		// Only pages with a view and a grid with a set adapter that lists at least one item count.
		// The first such grid is returned.
		for (Fragment page : main.getChildFragmentManager().getFragments()) {
			if (page instanceof SelectPhotoFragment && page.getView() != null) {
				RecyclerView grid = (RecyclerView) page.getView().findViewById(R.id.recycleview);
				if (grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0) {
					return grid;
				}
			}
		}
		throw new AssertionError("no gallery grid with photos");
	}
}
