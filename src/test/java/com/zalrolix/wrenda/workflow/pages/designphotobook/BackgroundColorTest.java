/*
 * Tests the designer's background menus against the saved book. The first two tests open the
 * background menu, gather its colour, pattern and theme buttons in layout order, check their
 * counts against the server's menu list, tap one, and leave the designer so that it saves. Then
 * they load the book again by its UUID and read its background. The cover test opens the front
 * cover in the page editor and taps its background entry by text. There, the tapped colour is on
 * the saved front and rear covers at once, without leaving the designer, while the book's own
 * background stays white.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleBgColorButton;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCirclePatternButton;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleThemeButton;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCoverColorMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundColorTest {

	/** The background menu offers the colours of the server's menu list; the tapped one becomes the saved book's background. */
	@Test
	public void tappedBackgroundColourIsTheSavedBooksBackground() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.tap(designer, R.string.TXT_MENU_BACKGROUND);
		WDBackgroundColorAndPatternMenuView menu = DesignFlow.findView(designer.getWindow().getDecorView(), WDBackgroundColorAndPatternMenuView.class);
		List<WDCircleBgColorButton> colours = new ArrayList<>();
		// The colour buttons may sit inside nested groups, so they are gathered recursively in
		// layout order, which the index taps below rely on.
		collect(menu, WDCircleBgColorButton.class, colours);
		assertEquals(5, colours.size()); // preferences.json: background_info.menu_list.colors

		// The third colour in the menu is tapped; the assert below expects its hex.
		AppTestSupport.tap(colours.get(2));
		designer.onBackPressed(); // closes the menu
		designer.onBackPressed(); // leaves the designer, which saves the book

		// The book is loaded again by UUID, so the check reads what was saved, not the open book;
		// the cast fails if the background is not a colour.
		ColorBackground saved = (ColorBackground) PhotoBook.loadWithUUID(book.getUUID()).getBookBg();
		// Lower-cased so that the hex comparison ignores case.
		assertEquals("#0c2f59", saved.getColorHex().toLowerCase());
	}

	/** The background menu also offers the server's patterns and themes; the tapped pattern, with its art on the server, becomes the saved book's background. */
	@Test
	public void tappedBackgroundPatternIsTheSavedBooksBackground() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.tap(designer, R.string.TXT_MENU_BACKGROUND);
		WDBackgroundColorAndPatternMenuView menu = DesignFlow.findView(designer.getWindow().getDecorView(), WDBackgroundColorAndPatternMenuView.class);
		List<WDCirclePatternButton> patterns = new ArrayList<>();
		collect(menu, WDCirclePatternButton.class, patterns);
		List<WDCircleThemeButton> themes = new ArrayList<>();
		collect(menu, WDCircleThemeButton.class, themes);
		assertEquals(3, patterns.size()); // preferences.json: background_info.menu_list.patterns
		// The themes are checked too, though only a pattern is tapped.
		assertEquals(2, themes.size());

		// The second pattern is tapped; the asserts expect it to be "stripes".
		AppTestSupport.tap(patterns.get(1));
		designer.onBackPressed(); // closes the menu
		designer.onBackPressed(); // leaves the designer, which saves the book

		PatternBackground saved = (PatternBackground) PhotoBook.loadWithUUID(book.getUUID()).getBookBg();
		assertEquals("stripes", saved.getName());
		// The saved pattern file is the test backend's URL plus the art path, so the pattern's art
		// is taken from the server.
		assertEquals(AppTestSupport.backend().url() + "/art/stripes.png", saved.getPatternFile());
	}

	/** On the front cover the page editor's background entry opens the cover colours; the tapped one is the saved covers' colour, the pages keep theirs. */
	@Test
	public void tappedCoverColourIsTheSavedCoversBackground() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.editFrontCover(designer);
		// The entry is found by its text, which is read through RegionHelper, so the match uses
		// the region's string.
		tapText(DesignFlow.findView(designer.getWindow().getDecorView(), WDEditMenuView.class), RegionHelper.getString(R.string.TXT_MENU_BACKGROUND));
		List<WDCircleBgColorButton> colours = new ArrayList<>();
		collect(DesignFlow.findView(designer.getWindow().getDecorView(), WDCoverColorMenuView.class), WDCircleBgColorButton.class, colours);

		// No back presses follow: the load below shows the cover colour is saved when the colour
		// is tapped.
		AppTestSupport.tap(colours.get(2));

		PhotoBook saved = PhotoBook.loadWithUUID(book.getUUID());
		assertEquals(Color.parseColor("#0c2f59"), saved.getCoverBgColor());
		assertEquals(Color.parseColor("#0c2f59"), saved.getPageCoverRear().getBgColor());
		// The book's own background stays white; only the covers take the tapped colour.
		assertEquals("#ffffff", ((ColorBackground) saved.getBookBg()).getColorHex().toLowerCase());
	}

	/**
	 * Walks the view tree depth first and taps every TextView whose text matches, not only the
	 * first; if none match, nothing is tapped and no error is raised.
	 */
	private static void tapText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			AppTestSupport.tap(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				tapText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/**
	 * Depth first in child order, so the list follows the layout order; a view of the wanted type
	 * is added without its children being searched.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
	}
}
