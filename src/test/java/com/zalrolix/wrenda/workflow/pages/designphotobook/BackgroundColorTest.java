package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleBgColorButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundColorTest {

	/** E6: the background menu offers the colours of the server's menu list; the tapped one becomes the saved book's background. */
	@Test
	public void tappedBackgroundColourIsTheSavedBooksBackground() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.tap(designer, R.string.TXT_MENU_BACKGROUND);
		WDBackgroundColorAndPatternMenuView menu = DesignFlow.findView(designer.getWindow().getDecorView(), WDBackgroundColorAndPatternMenuView.class);
		List<WDCircleBgColorButton> colours = new ArrayList<>();
		collect(menu, colours);
		assertEquals(5, colours.size()); // preferences.json: background_info.menu_list.colors

		colours.get(2).performClick();
		designer.onBackPressed(); // closes the menu
		designer.onBackPressed(); // leaves the designer, which saves the book

		ColorBackground saved = (ColorBackground) PhotoBook.loadWithUUID(book.getUUID()).getBookBg();
		assertEquals("#0c2f59", saved.getColorHex().toLowerCase());
	}

	private static void collect(View view, List<WDCircleBgColorButton> out) {
		if (view instanceof WDCircleBgColorButton) {
			out.add((WDCircleBgColorButton) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
