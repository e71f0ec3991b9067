package com.zalrolix.wrenda.workflow.pages.selectphoto;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

/** Steps of the online-source tests: images in folders on this machine, the picker's source tabs, taps, the chosen photo. */
public final class OnlineSourceSteps {
	private OnlineSourceSteps() {
	}

	/** A photo (width x 30; a GIF for a .gif name, else a JPEG) in a folder under the app's files, which the stand-ins serve. */
	public static File image(String folder, String name, int width) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), folder + "/" + name);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), name.endsWith(".gif") ? "gif" : "jpg", file);
		return file;
	}

	/** Turns the picker's source tabs to the source and gives its page. */
	public static Fragment page(SelectPhotoActivity select, Source source) {
		SelectPhotoMainFragment main = (SelectPhotoMainFragment) select.getSupportFragmentManager().findFragmentById(R.id.container);
		Source[] sources = ReflectionHelpers.getField(main, "sourceList");
		for (int i = 0; i < sources.length; i++) {
			if (sources[i] == source) {
				((ViewPager) main.getView().findViewById(R.id.pager)).setCurrentItem(i);
			}
		}
		PrintsFlow.settle(select.getWindow().getDecorView());
		for (Fragment page : main.getChildFragmentManager().getFragments()) {
			if (page instanceof ISelectPhotoInterface && ((ISelectPhotoInterface) page).getSource() == source) {
				return page;
			}
		}
		throw new AssertionError("no page for " + source);
	}

	static RecyclerView grid(Fragment page) {
		return (RecyclerView) page.getView().findViewById(R.id.recycleview);
	}

	/** The grid of the source's page, its tab turned to. */
	static RecyclerView tab(SelectPhotoActivity select, Source source) {
		return grid(page(select, source));
	}

	static void tap(RecyclerView grid, int position) {
		// a frame passes, so that the grid lays out what it was given
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AppTestSupport.tap(grid.findViewHolderForAdapterPosition(position).itemView);
		AppTestSupport.idle();
	}

	/** Waits until the grid lists an album or photo of that name (or id), and gives its position. */
	static int position(RecyclerView grid, String name) {
		PhotoAlbumRecycleViewAdapter items = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
		for (int wait = 0; wait < 40; wait++) {
			for (int i = 0; i < items.getItemCount(); i++) {
				if (items.getItem(i) != null && (name.equals(items.getItem(i).name) || name.equals(items.getItem(i).id))) {
					return i;
				}
			}
			AppTestSupport.idle();
		}
		throw new AssertionError("no " + name + " in the grid");
	}

	/** The one photo that the picker put into the book. */
	static String chosenUri() {
		List<CartItem> items = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems();
		assertEquals(1, items.size());
		return items.get(0).getUri();
	}

	/** The view under {@code view} that shows the text, or null. */
	public static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
