package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDTextColorMenuSubView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleColorButton;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditSpineTextActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CaptionTest {

	/** The page editor's caption entry switches the page to its caption layout; the typed text, and the font, size, colour and alignment picked with taps from the caption menu's lists, are in the saved book. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // under legacy graphics the editor finds the caption too long and colours it as such
	public void typedCaptionIsInTheSavedBook() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.tapPhoto(designer, 2);
		DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_CAPTION);
		typeInTextEditorAndLeave(designer, "Summer by the sea", true);

		WDPage saved = PhotoBook.loadWithUUID(book.getUUID()).getAllPages().get(2);
		assertEquals(WDPage.LayoutMode.ModeDefaultCP, saved.getLayout());
		assertEquals(1, saved.getAllCaptions().size());
		WDCaption caption = saved.getAllCaptions().get(0);
		assertEquals("Summer by the sea", caption.getContent());
		assertEquals("Lora", caption.getFont().getFont_display_name());
		assertEquals(WDCaption.TextSize.BIG, caption.getSize());
		assertEquals("#000000", caption.getColor());
		assertEquals(WDCaption.Alignment.RIGHT, caption.getAlgin());
	}

	/** The page editor moved to a new book's front cover shows the cover alone; the cover has no photo, its caption entry still opens the title field, and the typed title stays on the saved cover. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor measures the title in its slot; under legacy graphics it finds any title too long
	public void titleTypedOnTheEmptyFrontCoverIsSaved() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.editFrontCover(designer);
		View editorPages = designer.findViewById(R.id.all_page_container);
		assertTrue(DesignFlow.pageView(editorPages, 0).getGlobalVisibleRect(new Rect()));
		assertFalse(DesignFlow.pageView(editorPages, 2).getGlobalVisibleRect(new Rect()));
		DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_COVER_CAPTION);
		typeInTextEditorAndLeave(designer, "Our summer", false);

		WDPage cover = PhotoBook.loadWithUUID(book.getUUID()).getPageCoverFront();
		assertEquals(0, cover.getAllPhotos().size());
		assertEquals("Our summer", cover.getAllCaptions().get(0).getContent());
	}

	/** A caption longer than its slot holds is not saved: the editor stays open and says it is too long. */
	@Test
	public void captionThatOverflowsItsSlotIsRefused() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(1);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.tapPhoto(designer, 2);
		DesignFlow.tap(designer, R.string.EDIT_PAGE_MENU_TEXT_CAPTION);
		ActivityController<WDEditTextActivity> edit = DesignFlow.open(designer);
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			longText.append("A long summer day by the sea. ");
		}
		DesignFlow.findView(edit.get().getWindow().getDecorView(), EditText.class).setText(longText);
		AppTestSupport.idle();
		edit.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppTestSupport.idle();

		assertFalse(edit.get().isFinishing());
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
		assertEquals(edit.get().getString(R.string.TITLE_CAPTION_TOO_LONG), title.getText().toString());
		for (WDCaption caption : PhotoBook.loadWithUUID(book.getUUID()).getAllPages().get(2).getAllCaptions()) {
			assertNotEquals(longText.toString(), caption.getContent());
		}
	}

	/** The arrange screen's spine entry opens the spine editor on the book's name; the typed spine text is in the saved book. */
	@Test
	public void typedSpineTextIsInTheSavedBook() throws Exception {
		WDDesignPhotoBookActivity designer = DesignFlow.openDesigner(2);
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		DesignFlow.tap(designer, R.string.TXT_MENU_ARRANGEPAGES);
		ActivityController<WDArrangePageActivity> arrange = DesignFlow.open(designer);
		// the page listener that the grid's spine area calls (it takes taps only while the book says its spine is set)
		((ArrangePageFragment) arrange.get().getSupportFragmentManager().findFragmentById(R.id.container)).onSpineClicked();
		ActivityController<WDEditSpineTextActivity> spine = DesignFlow.open(arrange.get());
		EditText text = DesignFlow.findView(spine.get().getWindow().getDecorView(), EditText.class);
		assertEquals(book.getName(), text.getText().toString());
		text.setText("Our summer");
		spine.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(spine.get()).getResultCode());
		assertEquals("Our summer", PhotoBookManager.getInstance().getCurrentPhotoBook().getCoverSpine().getText());
	}

	/** In the text editor the designer opened: types the text (and picks a style when asked) and closes it, hands its result back, then leaves the page editor and the designer, which saves the book. */
	private static void typeInTextEditorAndLeave(WDDesignPhotoBookActivity designer, String text, boolean pickStyle) throws Exception {
		ActivityController<WDEditTextActivity> edit = DesignFlow.open(designer);
		DesignFlow.findView(edit.get().getWindow().getDecorView(), EditText.class).setText(text);
		if (pickStyle) {
			pickLoraBigBlackAndRight(edit.get().getWindow().getDecorView());
		}
		edit.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppTestSupport.idle();
		Shadows.shadowOf(designer).receiveResult(edit.getIntent(), Shadows.shadowOf(edit.get()).getResultCode(), Shadows.shadowOf(edit.get()).getResultIntent());
		AppTestSupport.idle();
		designer.onBackPressed(); // closes the page editor
		designer.onBackPressed(); // leaves the designer, which saves the book
	}

	/** In the caption editor, with finger taps: the Font tab, then Lora in its list; the Size tab, then Big; the Colour tab, then black; the alignment tab, then Right. The text shows each. */
	private static void pickLoraBigBlackAndRight(View root) {
		EditText text = DesignFlow.findView(root, EditText.class);
		float size = text.getTextSize();
		AppTestSupport.tap(shownPicture(root, R.drawable.menu_icon_fontname));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the lists' menu slides up
		TextView lora = (TextView) DesignFlow.findView(root, ListView.class).getChildAt(2);
		assertEquals("Lora", lora.getText().toString());
		AppTestSupport.tap(lora);
		assertEquals(lora.getTypeface(), text.getTypeface());
		AppTestSupport.tap(shownPicture(root, R.drawable.menu_icon_fontsize));
		AppTestSupport.tap(DesignFlow.findView(root, ListView.class).getChildAt(2)); // Big
		assertTrue(text.getTextSize() > size);
		AppTestSupport.tap(shownPicture(root, R.drawable.menu_icon_paint_bucket));
		ViewGroup colours = DesignFlow.findView(root, WDTextColorMenuSubView.class).findViewById(R.id.layout_container);
		AppTestSupport.tap(DesignFlow.findView(colours.getChildAt(1), WDCircleColorButton.class)); // the first of the second row, black
		assertEquals(Color.BLACK, text.getText().getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		AppTestSupport.tap(shownPicture(root, R.drawable.menu_icon_aligncenter)); // the alignment tab shows the current alignment
		AppTestSupport.tap(DesignFlow.findView(root, ListView.class).getChildAt(2)); // Right
		assertEquals(Gravity.RIGHT, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	/** The shown picture made from the given drawable, as its image or its background (the caption menu's tabs are pictures of their words). */
	private static View shownPicture(View view, int drawable) {
		return AppTestSupport.find(view, v -> v instanceof ImageView && (madeFrom(((ImageView) v).getDrawable(), drawable) || madeFrom(v.getBackground(), drawable)));
	}

	private static boolean madeFrom(Drawable picture, int drawable) {
		return picture != null && Shadows.shadowOf(picture).getCreatedFromResId() == drawable;
	}
}
