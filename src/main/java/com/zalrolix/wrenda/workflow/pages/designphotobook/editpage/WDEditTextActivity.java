/*
 * Edits the text captions of one photo-book page or cover. The page comes from the launching
 * intent, or from the current photo book by index. One EditText is shown per editable caption, and
 * the edited captions are written back into the book when the user confirms. Each EditText has a
 * CaptionTextWatcher that measures the text against its caption slot, stores the fitting part and
 * the overflow in a CaptionTag on the view, and colours the overflow. Caption-menu callbacks act
 * on the caption at focusedIndex, so editTexts and captions must stay index-aligned. A layout
 * listener and a Handler resize contentLayout to the space above the keyboard and menu, and
 * trySaveAndFinish or handleExit validate text before saveCaptions and saveCaptionPage replace the
 * page in the book.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CaptionFont;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.CaptionSlot.CaptionType;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.SlotInfo;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCaption.Alignment;
import com.zalrolix.wrenda.mode.WDCaption.TextSize;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuTabView;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class WDEditTextActivity extends FBYActivity implements CaptionEditListener
{
	private static final String TAG = "WDEditTextActivity";
	TimerTask refreshTask;
	Timer refreshTimer;
	/**
	 * One EditText per entry of captions, in the same order, built by buildCaptionViews;
	 * focusedIndex, CaptionTextWatcher.index and the save loops all rely on this index match.
	 */
	private ArrayList<EditText> editTexts = null;
	/**
	 * The page's captions narrowed in onCreate to those whose slot is missing or of type Normal or
	 * Comments; other caption types are never shown or edited here.
	 */
	private ArrayList<WDCaption> captions = null;
	/**
	 * Created on the first showCaptionMenu call that finds a page, and never created while
	 * commentsMode is on.
	 */
	private WDCaptionMenuManager captionMenuManager = null;
	private WDPage page = null;
	/**
	 * Stays -1 when the intent carries no "page_index", which makes onCreate cancel; otherwise it
	 * is the slot that saveCaptionPage replaces in the current photo book.
	 */
	private int pageIndex = -1;
	/**
	 * Used with pageHeight as the text-box size for covers in computeCaptionLayout, and passed to
	 * the multi-line helper in refreshMultiLineValues; computeCaptionLayout only uses them when
	 * both are positive.
	 */
	private int pageWidth = 0;
	private int pageHeight = 0;
	/**
	 * Index of the caption whose EditText last gained focus; every caption-menu callback, the
	 * getters below and CaptionInputFilter read or write the caption at this index.
	 */
	private int focusedIndex = 0;
	/**
	 * Receives, in order, each caption row and the optional hint labels above or below it.
	 */
	private LinearLayout rootLayout;
	// Keyboard handling: the height of contentLayout is adjusted to the really visible height above the keyboard.
	private LinearLayout contentLayout;
	/**
	 * Keyboard height in pixels as last measured by the global layout listener; the handler
	 * subtracts it in message 0.
	 */
	private int keyboardHeight;
	/**
	 * Bottom of the usable area measured from the top of the visible frame, excluding the
	 * caption-menu header, as computed by the layout listener.
	 */
	private int visibleBottom;
	/**
	 * Layout value reported by the caption menu's LayoutChangedListener; 0 makes the content
	 * height depend on the keyboard only, any other value on the menu content height.
	 */
	private int captionMenuLayout;
	/**
	 * Receives delayed messages 0 to 3; each one ends in setContentHeight with a height derived
	 * from visibleBottom, keyboardHeight or the menu height.
	 */
	private Handler handler;
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	private Configuration configuration;
	/**
	 * Set when typed text differs from the snapshot in originalCaptions or when a style is changed
	 * from the menu; decides whether handleExit asks to save.
	 */
	private boolean dirty = false;
	/**
	 * Replaced by a fresh instance on each computeCaptionLayout call, so no layout state carries
	 * over between measurements.
	 */
	private CaptionTextLayout layoutCalculator = new CaptionTextLayout();
	/**
	 * Value of the "from" intent extra; it is compared with the TAGs of the cover and
	 * change-layout screens to decide how back and save finish.
	 */
	private String fromScreen = null;
	/**
	 * Copies of the captions taken before editing, keyed by slot name and kept for the first
	 * caption of each slot. Discarding restores font, size, colour and alignment from them, and
	 * the text watcher compares typed text against them, looking them up by the slot's imagePath.
	 */
	private HashMap<String, WDCaption> originalCaptions = new HashMap<String, WDCaption>();
	private boolean updatingFont = false;
	private ForegroundColorSpan[][] colorSpans = new ForegroundColorSpan[4][2]; // [index of field][color span index]
	/**
	 * Turned on by refreshMultiLineValues as soon as a Comments slot is seen; it suppresses the
	 * caption menu and drops the menu header from the height calculation.
	 */
	private boolean commentsMode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before findViewById below returns the root and content layouts.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wd_activity_editpage);
		
        // The receiver is unregistered in onDestroy, which pairs with this registration.
        IntentFilter inputMethodFilter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
        registerReceiver(inputMethodReceiver, inputMethodFilter);
        
        // !--- Initialize views and data --->
		// Do not go full screen because the content view height is modified according to the keyboard height
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Only the orientation of this configuration is read later, to pick landscape or portrait
        // menu heights.
        configuration = getResources().getConfiguration();
        
        // The Up button shows a tick; on Lollipop and later onOptionsItemSelected treats
        // android.R.id.home as the save action rather than as leaving.
        setHomeAsUp(R.drawable.ic_action_tick, true);
		
		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);

        Intent intent = getIntent();

        try {
            // A null page extra is allowed; it falls back to the current photo book's page at
            // pageIndex once the index is known to be valid.
            page = intent.getParcelableExtra("page");

            pageIndex = intent.getIntExtra("page_index", -1);
            // RESULT_CANCELED is 0, so the result code set here is 0 as well.
            if (pageIndex == -1) {
                setResult(-1 * RESULT_CANCELED);
                finish();
                return;
            }

            if (this.page == null) {
                page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(pageIndex);
            }
            
            // A page without a parent is linked back to the current photo book and its photos to
            // the page, so later parent lookups in buildCaptionViews and saving find them.
            if (this.page.getParent() == null) {
            	this.page.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
            	for (WDPhoto photo : (List<WDPhoto>) this.page.getAllPhotos()) {
            		photo.setParent(this.page);
            	}
            }
        
	        fromScreen = intent.getStringExtra("from");

			captions = new ArrayList<>();
			for (WDCaption c : (List<WDCaption>) page.getAllCaptions()) {
				CaptionSlot slot = page.getCaptionSlot(c.getSlotName());
				// A caption whose slot cannot be found is kept as a normal caption; only slots of
				// other explicit types are left out.
				if (slot == null || slot.captionType == CaptionSlot.CaptionType.Normal || slot.captionType == CaptionSlot.CaptionType.Comments) {
					captions.add(c);
				}
			}

			// Must run before initCaptionViews and showCaptionMenu: it fills lineBreakCache for
			// comments and text-only slots and may switch on commentsMode, which both the text
			// watcher and the menu depend on.
			for (int i = 0; i < captions.size(); i++) {
				refreshMultiLineValues(captions.get(i));
			}
		} catch (Exception e) {
			AppLogger.error(TAG, "There is a exception happened on getting page parameters.");
			e.printStackTrace();
		}
        // --- Initialize views and data <--- !
        
		// !--- Setup core logics according to keyboard height --->
		globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				contentLayout.getWindowVisibleDisplayFrame(r);
				// Keyboard height is the root view height minus the visible frame height minus the
				// frame top. Example: root 1920, r.top 60, r.bottom 1100 gives 1920 - 1040 - 60 =
				// 820 px.
				int currentKeyboardHeight = contentLayout.getRootView().getHeight() - (r.bottom - r.top) - r.top;
				int captionMenuHeight = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 
						WDCaptionMenuTabView.LANDSCAPE_HEADER_DP : WDCaptionMenuTabView.PORTRAIT_HEADER_DP;
				if (commentsMode) {/* There is no caption menu for the comments editor so the visible bottom is bigger */
					captionMenuHeight = 0;
				}
				// With the same numbers and a menu header of h px this gives 1100 - h - 60 + 820 =
				// 1860 - h. The keyboard term cancels the shrinking frame, so visibleBottom stays
				// the full height below the frame top.
				int currentVisibleBottom = r.bottom - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), captionMenuHeight) - r.top + currentKeyboardHeight;
				// Messages are only posted when the measurement changed, so the repeated layout
				// passes that follow a resize do not queue work again and again.
				if ((currentKeyboardHeight > 0 && keyboardHeight != currentKeyboardHeight) || 
					visibleBottom != currentVisibleBottom)
				{
					keyboardHeight = currentKeyboardHeight;
					visibleBottom = currentVisibleBottom;
					if (captionMenuLayout == 0)
					{
						// Message 0 later sets the content height to visibleBottom -
						// keyboardHeight; with the numbers above and no header that is 1860 - 820
						// = 1040 px.
						handler.sendEmptyMessageDelayed(0, 100);		// Delay 100ms before adjusting the content height
					}
					else
					{
						handler.sendEmptyMessageDelayed(2, 100);
					}
				}
				
				// Keyboard is closed: reset the content height
				if (captionMenuLayout == 0 && currentKeyboardHeight == 0)
				{
					// With no menu layout and no keyboard, the content gets the full visibleBottom
					// at once, without the 100 ms delay used above.
					handler.sendEmptyMessage(1);
				}
			}
		};
		contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		
		// The global layout listener above posts to this handler, so the handler must exist before
		// the first layout pass delivers a callback.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
						setContentHeight(visibleBottom - keyboardHeight);
						break;
					case 1:
						setContentHeight(visibleBottom);
						break;
					// Subtracts the menu content height (landscape or portrait dp, converted to
					// px) from visibleBottom. This leaves room for an open caption menu instead of
					// the keyboard.
					case 2:
						int captionMenuHeight = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 
								WDCaptionMenuTabView.LANDSCAPE_CONTENT_DP : WDCaptionMenuTabView.PORTRAIT_CONTENT_DP;
						setContentHeight(visibleBottom - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), captionMenuHeight));		
						break;
					case 3:
						setContentHeight(visibleBottom);
						break;
					default:
						break;
				}
			}
		};
		// --- Setup core logics according to keyboard height <--- !
		
		initCaptionViews();
		// Cover fronts get the "add caption" title and every other page type the edit title.
		updateTitle(); 
        // Opens the caption menu right away unless refreshMultiLineValues switched on
        // commentsMode.
        showCaptionMenu();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The field is nulled after unregistering so a second onDestroy cannot unregister it
		// twice.
		if (inputMethodReceiver != null) {
			unregisterReceiver(inputMethodReceiver);
			inputMethodReceiver = null;
		}
		if (lineBreakCache != null) {
			lineBreakCache.clear();
		}
		
		// Both the task and the timer are cancelled and released here so no timer thread outlives
		// the activity.
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	private void updateTitle() {
		setTitle(page.getPageType() == PageType.CoverFront ? R.string.TXT_CAPTION_COVER_ADD : R.string.TXT_CAPTION_EDIT);
	}
    
	private void initCaptionViews() {
		// The list is created once and reused, since buildCaptionViews appends to it.
		if (editTexts == null) {
			editTexts = new ArrayList<>();
			
		}
        if (page == null) {
            return;
        }
        if (page.getPageType() == PageType.Page) {
        	buildCaptionViews();
        } else if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) {
        	// A cover with no captions has nothing to edit: the page is saved as is, RESULT_OK is
        	// returned with its index, and the screen closes before any view is built.
        	if (page.getAllCaptions() == null || page.getAllCaptions().size() == 0)
        	{
        		Intent intent = new Intent();
                intent.putExtra("page_index", pageIndex);
                saveCaptionPage(page);
                setResult(RESULT_OK, intent);
                finish();
        	}
        	else
        	{
        		buildCaptionViews();
        	}
		}
	}
    
	@SuppressLint("ClickableViewAccessibility")
	private void buildCaptionViews() {
    	// Cleared so the snapshot only holds captions seen in this build.
    	originalCaptions.clear();
		for (int i = 0; i < captions.size(); i++) {
			final WDCaption thisCaption = captions.get(i);
			WDPage captionParent = thisCaption.getParent();
			CaptionSlot slot = page.getCaptionSlot(thisCaption.getSlotName());
			// A caption without its own parent uses the edited page as parent, which decides the
			// input type further down.
			if (captionParent == null) {
				captionParent = page;
			}
			// Same filter as the one that built captions in onCreate, so captions of other slot
			// types are never turned into EditTexts.
			if (slot != null && slot.captionType != CaptionType.Normal && slot.captionType != CaptionType.Comments) {
				continue;
			}
			
			if (thisCaption != null) {
				// A caption with no content takes the template's default text for the first layout
				// mode. On inner pages an empty content does too, while an empty cover caption
				// stays empty.
				if (thisCaption.getContent() == null) { // needs default content
					try {
						thisCaption.setContent(page.getLayoutTemplate().getDefaultCaptionText(thisCaption.getSlotName(), (WDPage.LayoutMode) page.getLayoutTemplate().getLayoutModes().get(0)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (page.getPageType() != PageType.CoverFront && page.getPageType() != PageType.CoverRear) {// other than cover captions
					if (thisCaption.getContent().isEmpty()) {	// default captions
						try {
							thisCaption.setContent(page.getLayoutTemplate().getDefaultCaptionText(thisCaption.getSlotName(), (WDPage.LayoutMode) page.getLayoutTemplate().getLayoutModes().get(0)));
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
			}
			
			final EditText captionEdit = (EditText) View.inflate(this,
					R.layout.addcaption_title, null);


			LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			editLayoutParams.setMargins(
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f),
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f),
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f),
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f));

			// Text-only templates with a multi-line slot get an EditText at least 100 dp tall.
			if (page.isTemplateTextOnly() && slot != null && slot.multiLines) {
				//如果是new products textOnly的模板内页样式就显示肯定是多行
				captionEdit.setMinimumHeight(WrendaCommonUtils.dipToPixels(100));
			}
			captionEdit.setLayoutParams(editLayoutParams);

			// A single-line front-cover slot scrolls horizontally and shows a 20 dp clear icon at
			// the right when the caption has text; the touch listener below clears the field when
			// that icon is tapped.
			if (page.getPageType() == PageType.CoverFront && slot != null && !slot.multiLines)  {
				captionEdit.setSingleLine(true);
				captionEdit.setHorizontallyScrolling(true);
				final Drawable x = ContextCompat.getDrawable(this,
						android.R.drawable.presence_offline);
				x.setBounds(0, 0, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20),
						DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20));
				if (!thisCaption.getContent().isEmpty()) {
					captionEdit.setCompoundDrawables(null, null, x, null);
				}
			} else {
				captionEdit.setHorizontallyScrolling(false);

				if (captionParent != null) {
					// A parent with no current photo gets a multi-line field with no IME action. A
					// parent with a photo gets the Done action, and is multi-line only for
					// single-line inner-page slots in Dutch or French, with a 60 dp minimum
					// height.
					if (captionParent.getCurrentPhoto() == null) {// it is from captionView
						captionEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
						captionEdit.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
								| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					} else {  // it is from photoView
						if (page.getPageType() == PageType.Page && slot != null && !slot.multiLines
								&& (RegionHelper.isLaunguageNL() || RegionHelper.isLaunguageFR())) {
							captionEdit.setMinimumHeight(WrendaCommonUtils.dipToPixels(60));
							captionEdit.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
									| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						} else {
							captionEdit.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
						}
						captionEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
								| EditorInfo.IME_ACTION_DONE);
					}
				}
			}
			// Adds the no-extract flag in every branch, so landscape keyboards never replace the
			// field with a full-screen editor.
			captionEdit.setImeOptions(captionEdit.getImeOptions()
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			// Background order: social templates use the text-wrap slot colour. Pattern
			// backgrounds use the pattern image, except on covers whose template overlaps the
			// layout or disables the background menu. Every other case uses a plain colour.
			if (page.getLayoutTemplate().isSocialTemplate()) {
				applyTextWrapBackground(captionEdit);
			} else if (page.isBgPattern()) {
				if (!page.isCover() || (!page.getLayoutTemplate().isLayoutOverlap() && !page.getLayoutTemplate().isBgMenuDisable())) {
					ResourceHelper.getInstance().loadImageEnsureComplete(page.getPatternFile(), null, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							int bw = loadedImage.getWidth();
							int bh = loadedImage.getHeight();
							// Target width is the screen width minus 3 dp and 40 dp.
							int screenWidth = DeviceUtils.getScreenWidth(WDEditTextActivity.this) - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 3) - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 40);
							// Scaling keeps the aspect ratio and makes the width equal the target.
							// Example: target 951 px and a 500x300 bitmap give ratio 1.902, so the
							// scaled bitmap is 951x570.
							float radio = (float)screenWidth / bw;
							int width = (int) (bw * radio);
							int heigh = (int) (bh * radio);
							Bitmap bitmap = Bitmap.createScaledBitmap(loadedImage, width, heigh, false);

							// Returning zero minimum sizes keeps the background from imposing its
							// own size as the EditText's minimum, so the field still wraps its
							// text.
							BitmapDrawable normalDrawable = new BitmapDrawable(getResources(), bitmap) {
								@Override
								public int getMinimumWidth() {
									return 0;
								}

								@Override
								public int getMinimumHeight() {
									return 0;
								}
							};
							// Mirror tiling fills any part of the field larger than the scaled
							// bitmap instead of stretching it.
							normalDrawable.setTileModeXY(Shader.TileMode.MIRROR,Shader.TileMode.MIRROR);
							captionEdit.setBackground(normalDrawable);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
				} else {
					captionEdit.setBackgroundColor(getCaptionBackgroundColor(thisCaption));
				}
			}else {
				captionEdit.setBackgroundColor(getCaptionBackgroundColor(thisCaption));
			}

			// May switch this caption to a system font when its text holds emoji, as well as
			// removing newlines for most templates.
			String captionText = sanitizeCaptionText(thisCaption.getContent(), captionEdit, thisCaption);

			// For comments or text-only inner templates, a caption that was cut to fit is shown
			// with its full original content; if that read fails the sanitized text is kept.
			if ((commentsMode || page.isPageInnerTemplateTextOnly()) && thisCaption.isTextCut()) {
				try {
					captionText = thisCaption.getOriginalContent();
				} catch (Exception e) {
				}
			}

			final LayoutTemplate template = page.getLayoutTemplate();
			// Uses the first layout mode, matching the defaults filled in above, so an untouched
			// caption compares equal.
			final String defaultText = template.getDefaultCaptionText(thisCaption.getSlotName(), (WDPage.LayoutMode) template.getLayoutModes().get(0));

			// A caption still holding the template default shows the slot's placeholder instead
			// and selects all on focus, so the first keystroke replaces it.
			if (captionText.equals(defaultText)) {
				captionEdit.setSelectAllOnFocus(true);
				if (page.getPageType() == PageType.Page) {
					if (shouldRightAlign(thisCaption)) {
						if (thisCaption.getAlgin() == Alignment.LEFT
								|| (slot != null && slot.alignment == null && page.isPageInnerTemplateTextOnly()))
							try {
								thisCaption.setAlgin(Alignment.RIGHT);
							} catch (Exception e) {
								e.printStackTrace();
							}
					} else if (slot != null && slot.alignment == null && page.isPageInnerTemplateTextOnly()) {
						try {
							thisCaption.setAlgin(Alignment.LEFT);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				captionEdit.setText(getPlaceholderText(thisCaption.getSlotName()));
			} else {
				captionEdit.setText(captionText);
			}
			// Sizes are in sp; getTextSizeFor maps the caption's size setting to one of three
			// values.
			captionEdit.setTextSize(getTextSizeFor(thisCaption.getSize()));
			captionEdit.setTextColor(Color.parseColor(thisCaption.getColor()));
			captionEdit.setTypeface(thisCaption.getFont().getTypeface());
			// setLetterSpacing exists only from Lollipop, so older devices show the text without
			// tracking.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				captionEdit.setLetterSpacing(CaptionTextLayout.initCaptionTracking(this.page, thisCaption.getSlotName()) / 1000.0f); // letter spacing = tracking / 1000
			}
			applyGravity(captionEdit, thisCaption);
			captionEdit.setOnTouchListener(new View.OnTouchListener()
			{
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Every touch reopens the caption menu, which is how tapping a field brings
					// the menu back after it was closed.
					showCaptionMenu();
					if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)
					{
						if (captionEdit.getCompoundDrawables()[2]==null){
							return false;
						}
						//如果触摸的位置 在clean 按钮的内部
						if (event.getAction()!=MotionEvent.ACTION_UP){
							return false;
						}

						// Only an ACTION_UP inside the rightmost 20 dp plus right padding counts
						// as a tap on the clear icon; it empties the field and removes the icon.
						if (event.getX() > captionEdit.getWidth() - captionEdit.getPaddingRight() - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20)) {
							captionEdit.setText("");
							captionEdit.setCompoundDrawables(null, null, null, null);   //清空右边button
						}

						captionEdit.requestFocus();
					}
					// Returns false so the EditText still handles the touch itself for cursor
					// placement and focus.
					return false;
				}
			});

			final int captionIndex = i;
			// Captured at build time so the focus listener can tell whether the field opened with
			// the default text.
			final String originalText = captionText;
			captionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					EditText editText = (EditText) v;

					if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear || page.getPageType() == PageType.Page) {
						// On any focus change of a cover or inner page, a field still at its
						// default is fully selected, while any other field collapses its selection
						// to the current start.
						if ((!thisCaption.isLocalEdited() && originalText.equals(defaultText)) || (editText.getText() != null && defaultText.equals("" + editText.getText()))) {
							editText.selectAll();
						}
						else {
							int pos = editText.getText() != null ? editText.getSelectionStart() : 0;
							editText.setSelection(pos);
						}
					}
					if (hasFocus)
					{
						// Recorded before showCaptionMenu so the menu reads the style of the newly
						// focused caption through the getters below.
						focusedIndex = captionIndex;

						// The row, not the EditText, carries the focus colour: red-tinted when the
						// tag marks the text as overflowing, light otherwise, and transparent once
						// focus leaves.
						if (v.getTag() != null && v.getTag() instanceof CaptionTag && !((CaptionTag) v.getTag()).valid)
						{
							((View) (v.getParent())).setBackgroundResource(R.color.invalid_caption_color);
						}
						else
						{
							((View) (v.getParent())).setBackgroundResource(R.color.button_light_color);
						}

						showCaptionMenu();

					}
					else
					{
						((View) (v.getParent())).setBackgroundResource(android.R.color.transparent);
					}
				}
			});

			// Done from the keyboard follows the same save rules as the tick button.
			captionEdit.setOnEditorActionListener((v, actionId, keyEvent) -> WDEditTextActivity.this.onEditorAction(v, actionId, keyEvent));

			// Each EditText sits in its own row so the row background can mark focus or overflow;
			// the listeners reach it through getParent().
			LinearLayout captionRow = new LinearLayout(this);
			LinearLayout.LayoutParams captionRowLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			captionRowLayoutParams.setMargins(
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20),
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10),
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20),
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10));
			captionRow.setLayoutParams(captionRowLayoutParams);

			if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) {
				// Cover labels follow the caption index when there is more than one caption:
				// indexes 1 to 3 get their own titles, and index 0 or anything above 3 gets the
				// first title.
				if (captions.size() > 1) {
					TextView captionHint = new TextView(this);
					String title = getResources().getString(R.string.edit_caption_title_one);
					if (i == 1) {
						title = getResources().getString(
								R.string.edit_caption_title_two);
					} else if (i == 2) {
						title = getResources().getString(
								R.string.edit_caption_title_three);
					} else if (i == 3) {
						title = getResources().getString(
								R.string.edit_caption_title_four);
					}
					captionHint.setText(title);
					captionHint.setGravity(Gravity.CENTER);
					captionHint.setTextSize(12);

					LinearLayout.LayoutParams captionHintLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					captionHintLayoutParams.topMargin = DeviceUtils.dipToPixels(
							PurpleRainApp.getLastInstance(), 10);
					rootLayout.addView(captionHint, captionHintLayoutParams);
				}
			} else if (page.isInnerPage()){
				// An inner-page slot with a title id gets a label above its row; an id that
				// matches none of the four known values falls back to the left-caption label.
				if (slot != null && !TextUtils.isEmpty(slot.titleSid)) {
					String title = RegionHelper.getString(R.string.TXT_LEFT_CAPTION);
					if ("caption_title_left".equalsIgnoreCase(slot.titleSid)) {
						title = RegionHelper.getString(R.string.TXT_LEFT_CAPTION);
					} else if ("caption_title_right".equalsIgnoreCase(slot.titleSid)) {
						title = RegionHelper.getString(R.string.TXT_RIGHT_CAPTION);
					} else if ("caption_title_line1".equalsIgnoreCase(slot.titleSid)) {
						title = RegionHelper.getString(R.string.edit_caption_title_one);
					} else if ("caption_title_line2".equalsIgnoreCase(slot.titleSid)) {
						title = RegionHelper.getString(R.string.edit_caption_title_two);
					}
					if (!TextUtils.isEmpty(title)) {
						TextView captionHint = new TextView(this);
						captionHint.setText(title);
						captionHint.setGravity(Gravity.CENTER);
						captionHint.setTextSize(12);

						LinearLayout.LayoutParams captionHintLayoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						captionHintLayoutParams.topMargin = DeviceUtils.dipToPixels(
								PurpleRainApp.getLastInstance(), 10);

						rootLayout.addView(captionHint, captionHintLayoutParams);
					}
				}
			}

			captionRow.addView(captionEdit);
			rootLayout.addView(captionRow);

			editTexts.add(captionEdit);


			// Only the first cover caption takes focus and gets the highlighted row when the
			// screen opens.
			if (i == 0)
			{
				if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)
				{
					captionEdit.requestFocus();

					if (!thisCaption.isLocalEdited() && captionText.equals(defaultText)) {
						captionEdit.selectAll();
					} else {
						if (captionEdit.getText() != null && defaultText.equals("" + captionEdit.getText()))
							captionEdit.selectAll();
						else {
							int pos = captionEdit.getText().length();
							captionEdit.setSelection(pos);
						}
					}
					((View) (captionEdit.getParent())).setBackgroundResource(R.color.button_light_color);
				}
			}

			// reset text scale X, in case there is a negative number.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
				captionEdit.setTextScaleX(1);
			}

			// The first caption seen for a slot name keeps the snapshot, so a later caption with
			// the same slot name does not overwrite it.
			if (!originalCaptions.containsKey(thisCaption.getSlotName()))
			{
				originalCaptions.put(thisCaption.getSlotName(), thisCaption.copy());
			}

			// Captions without a slot get neither watcher nor filter, so their fields never carry
			// a CaptionTag and the save-time overflow checks skip them.
			if (slot != null)
			{
				captionEdit.addTextChangedListener(new CaptionTextWatcher(captionEdit, slot, captionIndex));
				captionEdit.setFilters(new InputFilter[] { new CaptionInputFilter() });
			}
			// Setting the same text again runs the input filter and fires the watcher once, so the
			// CaptionTag and colour spans exist before the user types. The filter uses the field
			// at focusedIndex, which is 0 while the views are being built.
			captionEdit.setText(captionEdit.getText());
			// select the default text, otherwise set cursor to the end of the text
			if ((!thisCaption.isLocalEdited() && captionText.equals(defaultText))
					|| (captionEdit.getText() != null && defaultText.equals("" + captionEdit.getText()))) {
				captionEdit.selectAll();
			} else {
				captionEdit.setSelection(captionEdit.getText().length());
			}
		}
		
		// Front covers get an italic hint under the fields, plus a second hint when there are at
		// least two captions.
		if (page.getPageType() == PageType.CoverFront) {
			LinearLayout.LayoutParams commonLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			commonLayoutParams.topMargin = DeviceUtils.dipToPixels(
					PurpleRainApp.getLastInstance(), 15);
			TextView hintTitle = new TextView(this);
			SpannableString spannableString = new SpannableString(getResources().getString(R.string.edit_caption_description_title));
			spannableString.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0,spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			hintTitle.setText(spannableString);
			hintTitle.setGravity(Gravity.CENTER);
			hintTitle.setTextSize(12);
			rootLayout.addView(hintTitle, commonLayoutParams);

			if (captions.size() >= 2) {
				TextView hint = new TextView(this);
				SpannableString spannableStringHint = new SpannableString(getResources().getString(R.string.edit_caption_description_content_new));
				spannableStringHint.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0,spannableStringHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				hint.setText(spannableStringHint);
				hint.setGravity(Gravity.CENTER);
				hint.setTextSize(12);
				rootLayout.addView(hint, commonLayoutParams);
			}
		}
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
		// Any action other than Done returns false so the keyboard keeps its normal behaviour for
		// it.
		if (actionId != EditorInfo.IME_ACTION_DONE) {
			return false;
		} else if (isCoverCaptionDefault()) {
			showDefaultTitleWarning();
			return true;
		} else {
			return trySaveAndFinish();
		}
	}

	private int getCaptionBackgroundColor(WDCaption caption) {
		final LayoutTemplate template = page.getLayoutTemplate();
		// Covers whose template overlaps the layout or disables the background menu get a
		// contrasting background: black behind light caption colours and white behind dark ones.
		// All other cases use the page background colour.
		if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) {
			if (template != null && (template.isLayoutOverlap() || template.isBgMenuDisable())) {
				int currentCaptionColor = DeviceUtils.colorWithHexString(caption.getColor());
				if (DeviceUtils.isLightColor(currentCaptionColor)) {
					return Color.BLACK;
				} else {
					return Color.WHITE;
				}
			}
		}
		return page.getBgColor();
	}

	private void applyTextWrapBackground(EditText editText) {
		// The first text-wrap slot of the current layout supplies the colour string in its
		// subtitle field; without one the field is white.
		final List<SlotInfo> textWrapSlots = page.getLayoutTemplate().getLayoutTemplateTextWrapSlots(page.getLayout());
		if (textWrapSlots != null && textWrapSlots.size() > 0 && textWrapSlots.get(0) != null) {
			SlotInfo wrapSlot = textWrapSlots.get(0);
			editText.setBackgroundColor(Color.parseColor(wrapSlot.subtitle));
		} else {
			editText.setBackgroundColor(Color.WHITE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Rect r = new Rect();
		contentLayout.getWindowVisibleDisplayFrame(r);
		
		// An open caption menu is measured again after rotation, using message 2 with the new
		// orientation's menu height.
		if (captionMenuLayout != 0)
		{
			handler.sendEmptyMessageDelayed(2, 100);
		}
		
		if (editTexts != null && !editTexts.isEmpty()) {
			// reset pattern background
			for (final EditText captionEdit : editTexts) {
				if (captionEdit.getBackground() != null && captionEdit.getBackground() instanceof BitmapDrawable) {
					BitmapDrawable normalDrawable = (BitmapDrawable) captionEdit.getBackground();
					if (normalDrawable != null && normalDrawable.getBitmap() != null) {
						Bitmap loadedImage = normalDrawable.getBitmap();
						int bw = loadedImage.getWidth();
						int bh = loadedImage.getHeight();

						int screenWidth = DeviceUtils.getScreenWidth(WDEditTextActivity.this) - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 3) - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 40);
						float radio = (float)screenWidth / bw;
						int width = (int) (bw * radio);
						int heigh = (int) (bh * radio);
						Bitmap bitmap = Bitmap.createScaledBitmap(loadedImage, width, heigh, false);

						BitmapDrawable newBg = new BitmapDrawable(getResources(), bitmap) {
							@Override
							public int getMinimumWidth() {
								return 0;
							}

							@Override
							public int getMinimumHeight() {
								return 0;
							}
						};
						newBg.setTileModeXY(Shader.TileMode.MIRROR,Shader.TileMode.MIRROR);
						captionEdit.setBackground(newBg);
					}
				}
			}
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Before Lollipop an explicit tick item is added, using the string id as its item id,
		// which onOptionsItemSelected compares against.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			MenuItem item = menu.add(1, R.string.done_legal, 0, R.string.done_legal);
			item.setIcon(R.drawable.ic_action_tick);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/****
	 * Shows empty caption warning dialog
	 */
	private void showEmptyCaptionWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setTitle(getResources().getString(R.string.alert_add_caption_title))
				.setMessage(getResources().getString(R.string.alert_add_caption_message))
				.setPositiveButton(getResources().getString(R.string.TXT_OK), null)
				.create();
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Before Lollipop every item other than the tick behaves like Back.
		if (item.getItemId() != R.string.done_legal && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			onBackPressed();
			return super.onOptionsItemSelected(item);
		}

		// Check for non-empty cover captions
		if (page != null && page.getPageType() == PageType.CoverFront) {
			if (editTexts != null && editTexts.size() >= 1) {
				EditText firstEditText = editTexts.get(0);
				if (firstEditText != null && TextUtils.isEmpty(firstEditText.getText().toString())) {
					firstEditText.requestFocus();
					showEmptyCaptionWarning();
					return super.onOptionsItemSelected(item);
				}

			}
		}

		// On Lollipop and later the Up button (android.R.id.home) falls through to the save
		// branches, while any other item exits through handleExit. Example: home pressed gives
		// itemId != done true but the second clause false, so saving runs.
		if (item.getItemId() != R.string.done_legal
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || item.getItemId() != android.R.id.home)) {
			handleExit();
			return super.onOptionsItemSelected(item);
		} else if (isCoverCaptionDefault()) {
			showDefaultTitleWarning();
			return true;
		} else {
			return trySaveAndFinish();
		}
	}

	private boolean trySaveAndFinish() {
		// Text-only inner pages and text-only rear covers refuse to save while any field still
		// shows its placeholder or is empty (non-breaking spaces count as spaces); a dialog is
		// shown and the screen stays.
		if (page != null && (page.isTextOnlyInnerPage() || page.isPageInnerTemplateTextOnly()
				|| page.getPageType() == PageType.CoverRear && page.isTemplateTextOnly())) {
			if (editTexts != null && editTexts.size() > 0) {
				boolean oneOfThemIsDefault = false;
				for (int i = 0; i < editTexts.size(); i++) {
					EditText editText = editTexts.get(i);
					if (getPlaceholderText(captions.get(i).getSlotName()).equals(("" + editText.getText()).replace('\u00A0', ' '))) {
						oneOfThemIsDefault = true;
						break;
					}
				}

				boolean oneOfThemIsEmpty = false;
				for (EditText captionEdittext : editTexts) {
					if (TextUtils.isEmpty(("" + captionEdittext.getText()).replace('\u00A0', ' '))) {
						oneOfThemIsEmpty = true;
						break;
					}
				}

				if (oneOfThemIsDefault || oneOfThemIsEmpty) {
					showDefaultCaptionDialog();
					return true;
				}
			}
		}

		// Overflow made only of blanks is cut off silently by writing back the valid part; any
		// other overflow stops the save with the too-long dialog.
		for (EditText editText : editTexts) {
			CaptionTag tag = (CaptionTag) (editText.getTag());
			boolean textValid = true;
			if (tag != null) {
				// an overflow made of blanks only can be dropped
				if (!TextUtils.isEmpty(tag.overflowText)
						&& TextUtils.isEmpty(tag.overflowText.replace('\u00A0', ' ').trim())) {
					textValid = true;
				} else {
					textValid = false;
				}

				if (!tag.valid) {
					if (textValid) {
						editText.setText(tag.validText);
					} else {
						showCaptionTooLongDialog();
						return true;
					}
				}
			}
		}

		// Saving the captions also sets RESULT_OK. Coming from the cover selection screen, the
		// page is stored once more and the result is set again with its index.
		saveCaptions();
		if (fromScreen != null) {
			if (fromScreen.equalsIgnoreCase(WDSelectCoverActivity.TAG)) {
				Intent intent = new Intent();
				intent.putExtra("page_index", pageIndex);
				saveCaptionPage(page);
				setResult(RESULT_OK, intent);
			}
		}
		finish();
		return true;
	}

	/**
	 * Save captions
	 */
	private void saveCaptions() {
		// Becomes true once any caption processed so far has a non-Normal slot (a Comments slot);
		// it changes how refer content and the final caption list are handled.
		boolean hasCustomizedCaptionType = false;
		int emptyCount = 0;
		for (int k = 0; k < captions.size(); k++) {
			WDCaption caption = captions.get(k);
			CaptionSlot slot = page.getCaptionSlot(caption.getSlotName());
			if (slot != null && slot.captionType != CaptionType.Normal) {
				hasCustomizedCaptionType = true;
			}

			try {
				String val = editTexts.get(k).getText().toString();
				// Non-breaking spaces are turned into ordinary spaces before any comparison or
				// storage.
				val = val.replace('\u00A0', ' ');
				String valueAfterSave = val;
				if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) {
					// Trailing spaces are only removed on covers; inner-page text keeps them.
					valueAfterSave = trimTrailingSpaces(valueAfterSave);
				}

				// Writing is skipped only for a front-cover field after the first that is unedited
				// and still shows its placeholder. Such a caption keeps its previous content, for
				// example an untouched second title line.
				if (k < 1 || page.getPageType() != PageType.CoverFront || caption.isLocalEdited()
						|| !getPlaceholderText(caption.getSlotName()).equals(val)) {
					caption.setContent(valueAfterSave);

					// Counts fields left empty or at the placeholder; the count decides the
					// "noCaption" extra below.
					if (valueAfterSave.equals("") || valueAfterSave.equalsIgnoreCase(getPlaceholderText(caption.getSlotName()))) {
						emptyCount++;
					}

					// Reached for rear covers only, since front-cover fields in this state were
					// skipped above: an unedited later field at its placeholder is stored as empty
					// text.
					if (k >= 1
							&& (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)
							&& !caption.isLocalEdited()
							&& getPlaceholderText(caption.getSlotName()).equals(val)) {
						caption.setContent("");
						valueAfterSave = "";
					} else if (page.isPageInnerTemplateTextOnly() && !caption.isLocalEdited()
							&& getPlaceholderText(caption.getSlotName()).equals(val)) {
						caption.setContent("");
						valueAfterSave = "";
					}

					// Refer content is only computed while no Comments slot has been seen yet in
					// this loop and the page is not a text-only inner template.
					if (!hasCustomizedCaptionType && !page.isPageInnerTemplateTextOnly()) {
						saveReferContent(caption, valueAfterSave);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// For comments and text-only pages the edited captions are merged with the page's hidden
		// captions (matched by slot name, ignoring case), and every caption's text-cut flag is
		// reset.
		if (hasCustomizedCaptionType || page.isPageInnerTemplateTextOnly()) {
			ArrayList<WDCaption> newCopyCaptions = (ArrayList<WDCaption>) captions.clone();
			ArrayList<WDCaption> oldCaptions = (ArrayList<WDCaption>) page
					.getAllCaptions();
			for (int k = 0; k < oldCaptions.size(); k++) {
				WDCaption caption = oldCaptions.get(k);
				boolean notfound = true;
				for (int m = 0; m < captions.size(); m++) {
					WDCaption visibleCaption = captions.get(m);
					if (caption.getSlotName().equalsIgnoreCase(visibleCaption.getSlotName())) {
						notfound = false;
						break;
					}
				}

				if (notfound) {
					newCopyCaptions.add(caption);
				}
			}

			for (int i = 0; i < newCopyCaptions.size(); i++) {
				try {
					newCopyCaptions.get(i).setIsTextCut(false);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			page.setAllCaptions(newCopyCaptions);
		} else {
			// Otherwise the page's caption list is replaced by the edited list.
			page.setAllCaptions(captions);
		}

		if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) {
			if (page.getPageType() == PageType.CoverFront) {
				// Unless the book was renamed by hand, the first front-cover caption becomes the
				// book name and the spine is marked as set.
				if (!PhotoBookManager.getInstance().getCurrentPhotoBook().isManualRenamed()) {
					if (captions != null && captions.size() > 0 && !TextUtils.isEmpty(captions.get(0).getContent())) {
						if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
							String tmpName = captions.get(0).getContent();
							PhotoBookManager.getInstance().getCurrentPhotoBook().setName(tmpName);
							PhotoBookManager.getInstance().getCurrentPhotoBook().setIsCoverSpineSet(true);
						}
					}
				}
			}

			if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
				// Covers are stored as a copy in position 0 of the book, then the book is saved
				// and the copy becomes the current page. Without a current book an analytics event
				// is sent instead.
				WDPage newPage = page.copy();
				if (newPage != null) {
					newPage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
					newPage.resetPhotoParent();
					PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(newPage, 0);
					PhotoBookManager.getInstance().getCurrentPhotoBook().save();
					PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(newPage);
				}
			} else {
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDEditTextActivity-getCurrentPhotoBook==null!", Preference.getInstallID(), 1L);
			}
		} else if (page.getPageType() == PageType.Page && !page.isMultiSlot()) {
			if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSocialBook()) {
				@SuppressWarnings("unchecked")
				ArrayList<WDPhoto> photos = (ArrayList<WDPhoto>) page.getAllPhotos();
				// In a social book, a single-photo inner page whose text changed stores its
				// caption cache under the selected photo.
				if (photos != null && photos.size() == 1) {
					if (dirty) {
						page.setCaptionCacheByPhotoItem(photos.get(0).getSelectedPhoto());
					}
				}
			}
		}

		Intent intent = new Intent();
		// "noCaption" tells the caller that every caption of an inner page is empty or at its
		// placeholder. Example: two captions, both cleared, give emptyCount 2 == size 2.
		if (emptyCount == captions.size() && page.getPageType() == PageType.Page) {
			intent.putExtra("noCaption", true);
		}
		
		intent.putExtra("page_index", pageIndex);
		// The page is stored again at pageIndex and RESULT_OK carries the index back to the
		// caller.
		saveCaptionPage(page);
		setResult(RESULT_OK, intent);
	}

	private void saveReferContent(WDCaption caption, String value) {
		CaptionSlot slot = page.getCaptionSlot(caption.getSlotName());
		if (slot == null) {
			AppLogger.error(TAG, "saveReferContent--->captionSlot==null!");
			return;
		}

		if (TextUtils.isEmpty(value)) {
			AppLogger.error(TAG, "saveReferContent--->content==null!");
			return;
		}

		// The refer content is the part of the text that fits the slot as measured by
		// CaptionTextLayout.
		CaptionTextLayout.FitResult fr = computeCaptionLayout(slot, value);

		try {
			caption.setReferContent(fr.text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void showCaptionMenu()
	{
		if (commentsMode) {
			return; // no caption menu when editing comments
		}
		if (captionMenuManager == null && page != null)
		{
			int[] defaultCaptionColors = page.getDefaultCaptionColors();
			boolean isCover = page.getPageType() == PageType.CoverFront ? true : false;
			AppLogger.debug(TAG, "showCaptionMenu--->isCover = " + isCover);
			captionMenuManager = new WDCaptionMenuManager(this, defaultCaptionColors, this, isCover);
		}
		// The listener is set again on every call. A collapsed menu (layout 0) resizes for the
		// keyboard after 300 ms when one is up and 800 ms otherwise; an open menu resizes after
		// 100 ms.
		captionMenuManager.setLayoutChangedListener(new WDCaptionMenuManager.LayoutChangedListener() {
			@Override
			public void onLayoutChanged(int newLayout)
			{
				captionMenuLayout = newLayout;
				if (newLayout == 0)
				{					
					if (keyboardHeight != 0)
					{
						handler.sendEmptyMessageDelayed(0, 300);
					}
					else
					{
						handler.sendEmptyMessageDelayed(0, 800);
					}
				}
				else
				{
					handler.sendEmptyMessageDelayed(2, 100);
				}
			}
		});
		
		// Called on every touch and focus gain, so the menu is reopened each time.
		captionMenuManager.show(this, true, null);
	}

	@Override
	public void onBackPressed() {
		if (page != null) {
			// Covers opened from the cover selection or change-layout screens, and inner pages
			// opened from change layout, close on Back with no save and no result set here.
			if ((page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)
					&& fromScreen != null && (fromScreen.equals(WDSelectCoverActivity.TAG) || fromScreen.equals(WDChangeLayoutActivity.TAG))) {
				finish();
				return;
			} else if (page.getPageType() == PageType.Page && fromScreen != null && fromScreen.equalsIgnoreCase(WDChangeLayoutActivity.TAG)) {
				finish();
				return;
			}
		}
		handleExit();
	}

	private void handleExit() {
		// Only unsaved changes trigger the dialog; an unchanged screen goes through the quiet path
		// at the end, which still stores the page and returns RESULT_OK.
		if (dirty) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(RegionHelper.getString(R.string.DLG_TITLE_UNSAVED_CHANGES));
			dialog.setMessage(RegionHelper.getString(R.string.DLG_TXT_ALERTTOSAVE));

			dialog.setButton(AlertDialog.BUTTON_POSITIVE,
					RegionHelper.getString(R.string.BTN_SAVE),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The Save button runs the front-cover default-title check, the
							// placeholder check for text-only inner pages, the empty first-field
							// check and the overflow check before saving; any failing check keeps
							// the dialog's screen open.
							if (isCoverCaptionDefault()) {
								showDefaultTitleWarning();
								return;
							}

							if (page != null && (page.isTextOnlyInnerPage() || page.isPageInnerTemplateTextOnly())) {
								if (editTexts != null && editTexts.size() > 0) {
									boolean oneOfThemIsDefault = false;
									for (int i = 0; i < editTexts.size(); i++) {
										EditText editText = editTexts.get(i);
										if (getPlaceholderText(captions.get(i).getSlotName()).equals(("" + editText.getText()).replace('\u00A0', ' '))) {
											oneOfThemIsDefault = true;
											break;
										}
									}

									if (oneOfThemIsDefault) {
										showDefaultCaptionDialog();
										return;
									}
								}
							}


							if (page.getPageType() == PageType.CoverFront) {
								if (editTexts != null && editTexts.size() > 0) {
									EditText firstEditText = editTexts.get(0);
									if (firstEditText != null && TextUtils.isEmpty(firstEditText.getText().toString())) {
										firstEditText.requestFocus();
										showEmptyCaptionWarning();
										return;
									}
								}
							}

							for (EditText editText : editTexts) {
								CaptionTag tag = (CaptionTag) (editText.getTag());
								boolean textValid;
								if (tag != null && !TextUtils.isEmpty(tag.overflowText)
										&& TextUtils.isEmpty(tag.overflowText.replace('\u00A0', ' ').trim())) {
									textValid = true;
								} else {
									textValid = false;
								}

								if (tag != null && !tag.valid) {
									if (textValid) {
										editText.setText(tag.validText);
									} else {
										showCaptionTooLongDialog();
										return;
									}
								}
							}

							saveCaptions();
							finish();
							dialog.cancel();
						}
					});

			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					RegionHelper.getString(R.string.BTN_DONOT_SAVE),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog_, int which) {
							/*** restore the caption styles when not saving ***/
							Intent intent = new Intent();
							// Don't Save writes no text back, but restores font, size, colour and
							// alignment from the snapshots, since menu actions changed those on
							// the captions directly. It sets "noCaption" if any caption still
							// equals its template default or that lookup throws.
							for (int i = 0; i < page.getAllCaptions().size(); i++) {
								WDCaption caption = page.getAllCaptions().get(i);
								try {
									if (caption.getContent().equalsIgnoreCase(
											page.getLayoutTemplate().getDefaultCaptionText(caption.getSlotName(), page.getLayout()))) {
										intent.putExtra("noCaption", true);
									}
								} catch (NullPointerException e) {
									intent.putExtra("noCaption", true);
								}

								WDCaption oCaption = originalCaptions.get(caption.getSlotName());
								if (oCaption != null) {

									try {
										caption.setFont(oCaption.getFont());
										caption.setSize(oCaption.getSize());
										caption.setColor(oCaption.getColor());
										caption.setAlgin(oCaption.getAlgin());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

							intent.putExtra("page_index", pageIndex);
							// Even when discarding, the page is stored and RESULT_OK is returned
							// so the caller refreshes with the restored styles.
							saveCaptionPage(page);
							setResult(RESULT_OK, intent);
							finish();
							dialog_.cancel();
						}
					});

			dialog.show();

		} else {
			Intent intent = new Intent();
			// With nothing changed, an inner page reports "noCaption" when its Comments caption
			// (social mode) or its first caption (non-text-only templates) still holds the default
			// caption string.
			if (page.getPageType() == PageType.Page) {
				boolean emptyCaption = false;
				if (page.isSocialMode()) {
					WDCaption caption = page.getTypedCaption(CaptionType.Comments);
					if (caption.getContent().equalsIgnoreCase(PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION))) {
						emptyCaption = true;
					}
				} else if (page.getAllCaptions().size() > 0) {
					if (!page.isTemplateTextOnly()) {
						WDCaption caption = page.getAllCaptions().get(0);
						if (caption.getContent().equalsIgnoreCase(PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION))) {
							emptyCaption = true;
						}
					}
				}

				// Unedited default text on text-only inner templates is cleared before the page is
				// stored; a missing default text or content is only logged.
				if (page.isPageInnerTemplateTextOnly()) {
					List<WDCaption> captions = page.getAllCaptions();
					if (captions != null && !captions.isEmpty()) {
						for (WDCaption caption : captions) {
							try {
								if (!caption.isLocalEdited()
										&& page.getLayoutTemplate().getDefaultCaptionText(caption.getSlotName(), page.getLayout()).equals(caption.getContent())) {
									// Remove the unedited default text
									try {
										caption.setContent("");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}
					}
				}

				if (emptyCaption) {
					intent.putExtra("noCaption", true);
				}
			}

			intent.putExtra("page_index", pageIndex);
			saveCaptionPage(page);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	private void showDefaultTitleWarning() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Continue saves through trySaveAndFinish, which does not repeat this default-title check,
		// so the warning is not shown again.
		dialog.setTitle(R.string.DLG_TITLE_ADD_TITLE_DEFAULT_WARNING)
		.setMessage(R.string.DLG_TEXT_ADD_TITLE_DEFAULT_WARNING)
		.setPositiveButton(R.string.commmon_continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				dialog.dismiss();
				
				trySaveAndFinish();
			}
		})
		.setNegativeButton(R.string.TXT_REVIEW, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Review focuses the first field that is unedited and still shows its placeholder,
				// selects its text and highlights its row.
				if (editTexts != null && editTexts.size() > 0) {
					EditText editText = null;
					
					for (int i = 0; i < captions.size(); i++) {
						WDCaption caption = captions.get(i);
						if (!getPlaceholderText(caption.getSlotName()).equals(("" + editTexts.get(i).getText()).replace('\u00A0', ' '))
								|| caption.isLocalEdited()) {
							continue;
						}
						
						editText = editTexts.get(i);
						break;
					}
					
					if (editText != null) {
						editText.requestFocus();
						editText.selectAll();
						((View) (editText.getParent())).setBackgroundResource(R.color.button_light_color);
					}
				}
				dialog.dismiss();
			}
		}).create().show();
	}

	private void showDefaultCaptionDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.TXT_DLG_DEFAULT_CAPTION)
				.setMessage(R.string.TXT_DLG_DEFAUKT_CAPTION_MSG)
				.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
	}

	private void showCaptionTooLongDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Covers and inner pages get different message texts for the same too-long state.
		dialog.setTitle(R.string.TITLE_CAPTION_TOO_LONG)
				.setMessage(page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear
						? R.string.TXT_MSG_COVE_CAPTION_TOO_LONG : R.string.TXT_MSG_CAPTION_TOO_LONG)
				.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
	}
	
    /**
     * Handle pause event and hide soft keyboard
     */
    @Override
	protected void onPause() {
        super.onPause();
        // The keyboard is closed whenever the screen leaves the foreground.
        hideViewSoftKeyboard();
    }
	
    @Override
	protected void release() {
    	// Drops the caption and view lists and the handler, and detaches the layout listener so no
    	// further layout pass posts resize messages.
    	captions = null;
    	editTexts = null;
		handler = null;
    	contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		TrackerHelper.sendTaplyticsView(this, "DesignBook-EditText");
		// Toggles the soft keyboard each time the screen returns to the foreground.
		DeviceUtils.toggleSoftKeyboard(this);
	}
	
	@Override
	public void onClickText() {
		// show soft keypad
		DeviceUtils.showSoftKeyboard(this, getCurrentFocus());
	}

	@Override
	public void onClickTextName(CaptionFont newFont, CaptionFont oldFont) {
		final EditText editText = editTexts.get(focusedIndex);
		// Moving from a system font to a non-system font while the text holds emoji is refused
		// with a dialog. Its OK button hands the first system font back to the caption menu
		// instead of applying the chosen one.
		if (oldFont != null && oldFont.isIs_system_font() && newFont != null && !newFont.isIs_system_font()) {
			if (containsEmoji(editText.getText().toString())) {
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(WDEditTextActivity.this);
				confirmDialog.setTitle(getResources().getString(R.string.DLG_TITLE_LANGUAGE_SUPPORT))
						.setMessage(getResources().getString(R.string.DLG_TXT_LANGUAGE_SUPPORT))
						.setPositiveButton(getResources().getString(R.string.TXT_OK),
								(dialog, which) -> applySystemFont(newFont, dialog, which))
						.create().show();
				return;
			}
		}
		// The flag is raised for the duration of the font update.
		updatingFont = true;
		editText.setTypeface(newFont.getTypeface());

		WDCaption caption = captions.get(focusedIndex);
		try {
			caption.setFont(newFont);
			if (page.getPageType() == PageType.Page) {
				// The last chosen font is remembered only for inner pages.
				PreferenceStore.instance().putString("last_font", newFont.getFont_export_name());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Multi-line captions recompute their line metrics because the new font changes the text
		// width.
		if (page.isCaptionMultiLine(caption)) {
			refreshMultiLineValues(caption);
		}
		// Setting the same text again runs the watcher, so the fit and the overflow colouring are
		// measured with the new font.
		editText.setText(editText.getText());
		editText.setSelection(editText.getText().length());
		updatingFont = false;
		setDirty(true);
	}

	private void applySystemFont(CaptionFont newFont, DialogInterface dialog, int which) {
		captionMenuManager.onTextFontChanged(FontManager.getInstance().getFirstSystemFont(), newFont);
	}

	@Override
	public void onClickTextColor(String selectedColor) {
		final EditText editText = editTexts.get(focusedIndex);
		final WDCaption caption = captions.get(focusedIndex);
		try {
			caption.setColor(selectedColor);
			// The colour is stored on the caption and in the page's per-slot colour record; the
			// last colour is remembered only for inner pages.
			page.saveSelectedCaptionColor(caption.getSlotName(), selectedColor);

			if (page.getPageType() == PageType.Page)
			{
				PreferenceStore.instance().putString("last_color", selectedColor);
			}
			page.setHasChangedTextColor(true);

			// Backgrounds that depend on the caption colour are refreshed: the text-wrap colour
			// for social templates, and the contrast or page colour when no pattern background
			// applies.
			if (page.getLayoutTemplate().isSocialTemplate()) {
				applyTextWrapBackground(editText);
			} else if (!page.isBgPattern() || (page.isCover() && (page.getLayoutTemplate().isLayoutOverlap() || page.getLayoutTemplate().isBgMenuDisable()))) {
				editText.setBackgroundColor(getCaptionBackgroundColor(caption));
			}

			// Recolor both the valid and the invalid part when the user changes color.
			if (editText.getTag() != null)
			{
				CaptionTag tag = (CaptionTag) (editText.getTag());
				Editable content = editText.getEditableText();
				// remove the previous colors if they exist, otherwise Android will not update the colors even if a new colorSpan is set to the Spannable
				if (colorSpans[focusedIndex][0] != null)
				{
					content.removeSpan(colorSpans[focusedIndex][0]);
				}
				if (colorSpans[focusedIndex][1] != null)
				{
					content.removeSpan(colorSpans[focusedIndex][1]);
				}
				// The valid part gets the new colour. The overflow part, when present, keeps the
				// invalid colour, whose span is created once per field and reused.
				colorSpans[focusedIndex][0] = new ForegroundColorSpan(Color.parseColor(selectedColor));
				content.setSpan(colorSpans[focusedIndex][0], 0, tag.validText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (!tag.valid)
				{
					if (colorSpans[focusedIndex][1] == null)
					{
						colorSpans[focusedIndex][1] = new ForegroundColorSpan(getResources().getColor(R.color.invalid_caption_color));
					}
					content.setSpan(colorSpans[focusedIndex][1], tag.validText.length(), content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setDirty(true);
	}

	@Override
	public void onClickTextSize(WDCaption.TextSize size)
	{
		float textSize = getTextSizeFor(size);

		EditText editText = editTexts.get(focusedIndex);
		// The field always shows the new size, but the caption stores it only on inner pages and
		// text-only rear covers.
		editText.setTextSize(textSize);

		WDCaption caption = captions.get(focusedIndex);
		try {
			if (page.getPageType() == PageType.Page || (page.getPageType() == PageType.CoverRear && page.getLayoutTemplate().isTextOnlyTemplate())) {
				caption.setSize(size);
				PreferenceStore.instance().putString("last_size", size.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (page.isCaptionMultiLine(caption)) {
			refreshMultiLineValues(caption);
		}
		// Using toString drops the old spans; the watcher then fits the text again at the new size
		// and recolours it.
		editText.setText(editText.getText().toString());
		editText.setSelection(editText.getText().length());
		setDirty(true);
	}

	@Override
	public void onClickTextAlign(Alignment align) {
		WDCaption caption = captions.get(focusedIndex);
		EditText editText = editTexts.get(focusedIndex);

		try {
			caption.setAlgin(align);

			// The last alignment is remembered only for inner pages.
			if (page.getPageType() == PageType.Page) {
				PreferenceStore.instance().putString("last_align", align.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		applyGravity(editText, caption);
		try {
			// Marks the alignment as chosen by the user.
			caption.setIsAlignEdited(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setDirty(true);
	}

	private void applyGravity(EditText et, WDCaption cap) {
		// defaults
		int gravity = Gravity.CENTER;

		// horizontal
		Alignment alignment = cap.getAlgin();
		if (alignment != null) {
			switch (alignment) {
				case LEFT:
					gravity = Gravity.LEFT;
					break;
				case CERTER:
					gravity = Gravity.CENTER_HORIZONTAL;
					break;
				case RIGHT:
					gravity = Gravity.RIGHT;
					break;
			}
		}

		// vertical
		WDCaption.VerticalAlign verticalAlign = cap.getVerticalAlign();
		if (verticalAlign != null) {
			switch (verticalAlign) {
				case TOP:
					gravity |= Gravity.TOP;
					break;
				case CENTER:
					gravity |= Gravity.CENTER_VERTICAL;
					break;
				case BOTTOM:
					gravity |= Gravity.BOTTOM;
					break;
			}
		}

		et.setGravity(gravity);
	}

	@Override
	public void hideViewSoftKeyboard() {
		DeviceUtils.hideSoftKeyboard(this, this.getCurrentFocus());
	}

	@Override
	public String getCaptionColor() {
		List<WDCaption> Captions = captions;
		// These getters index the edited captions list with focusedIndex. On any exception they fall
		// back to fixed defaults.
		try {
			return Captions.get(focusedIndex).getColor();
		} catch (Exception e) {
			e.printStackTrace();
			return "#000000";
		}
	}

	@Override
	public Alignment getCaptionAlgin() {
		List<WDCaption> Captions = captions;
		try {
			return Captions.get(focusedIndex).getAlgin();
		} catch (Exception e) {
			e.printStackTrace();
			return Alignment.CERTER;
		}
	}
	@Override
	public CaptionFont getCaptionFont() {
		List<WDCaption> Captions = captions;
		try {
			return Captions.get(focusedIndex).getFont();
		} catch (Exception e) {
			e.printStackTrace();
			return FontManager.getInstance().getFont("Slabo");
		}
	}

	public void setCaptionFont(CaptionFont font) {
		// Applies the font to the caption at focusedIndex; a failure is only logged.
		List<WDCaption> Captions = captions;
		try {
			Captions.get(focusedIndex).setFont(font);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public TextSize getCaptionSize() {
		List<WDCaption> Captions = captions;
		try {
			return Captions.get(focusedIndex).getSize();
		} catch (Exception e) {
			e.printStackTrace();
			return TextSize.SMALL;
		}
	}

	// Compute the caption layout for the given text.
	private CaptionTextLayout.FitResult computeCaptionLayout(CaptionSlot slot, String textContent) {
		// Returns null for a missing slot or text; saveReferContent and the text watcher are its
		// callers.
		if (slot == null || textContent == null) {
			AppLogger.error(TAG, "refreshCaptionFontSize--->slot==null || editText==null!");
			return null;
		}
		
		CaptionTextLayout.FitResult fr = null;
		layoutCalculator = new CaptionTextLayout();
		SizeF sf = CaptionTextLayout.getScreenBaseLineSize(this);
		layoutCalculator.slotKey = slot.imagePath;
		layoutCalculator.pageView = null;
		layoutCalculator.page = page;
		layoutCalculator.textContent = textContent;
		// Covers are laid out with a fixed font size; inner pages let the calculator choose one.
		layoutCalculator.fixedFontSize = page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear;

		// need to set the text box's width and height
		if (getIntent() != null && !page.isCover()) {
			int page_width = getIntent().getIntExtra("page_width", 0);
			int page_height = getIntent().getIntExtra("page_height", 0);

			if (page_width > 0 && page_height > 0) {
				layoutCalculator.textBox = new RectF(0, 0, page_width * slot.width, page_height * slot.height);
			}
		} else {
			if (pageWidth > 0 && pageHeight > 0) {
				layoutCalculator.textBox = new RectF(0, 0, pageWidth * slot.width, pageHeight * slot.height);
			}
		}
		// The page bounds are the screen baseline size from CaptionTextLayout.
		layoutCalculator.pageBounds = new RectF(0, 0, sf.getWidth(),
				sf.getHeight());
		layoutCalculator.needsRelayout = true;

		fr = layoutCalculator.run();

		return fr;
	}

	public class InputMethodChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
        	intent.getAction().equals(Intent.ACTION_INPUT_METHOD_CHANGED);
		}
	}
	/**
	 * Created with the activity, so it already exists when onCreate registers it.
	 */
	private InputMethodChangeReceiver inputMethodReceiver = new InputMethodChangeReceiver();
	
	private boolean containsEmoji(String source) {
		if (TextUtils.isEmpty(source)) {
			return false;
		}

		// Emoji are detected by whether removing them changes the string; a null result counts as
		// no emoji.
		String newStr = DeviceUtils.removeIllegalCharactorEmoji(source);
		if (newStr == null || newStr.equals(source)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Removes the characters with right-to-left directionality,
	 * including the right-to-left embedding and override controls.
	 */
	private String stripBidiControls(String input) {
		if (TextUtils.isEmpty(input)) {
			return "";
		}

		StringBuffer stringBuffer = new StringBuffer();
		// Each char is tested on its own, so right-to-left letters and the embedding and override
		// controls are dropped while everything else keeps its order.
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
					|| Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
					|| Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
					|| Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE)
			{
				continue;
			}
			stringBuffer.append(c);
		}
		if (stringBuffer.length() <= 0) {
			return "";
		}
		return stringBuffer.toString();
	}

	/**
	 * Removes unsupported characters from the caption text and switches to a system font
	 * when the text contains emoji.
	 */
	private String sanitizeCaptionText(String inputText, EditText editText, WDCaption thisCaption) {
		inputText = DeviceUtils.removeIllegalCharactorEmojiFromSamsung(inputText);
		// firstly remove \n
		if (page!=null && !page.getLayoutTemplate().isSocialTemplate() && !page.isPageInnerTemplateTextOnly()) {
			inputText = inputText.replace("\n","");
		}

		// Emoji in a non-system font switch the font to the first system font. This is applied to
		// the view, to the caption at focusedIndex and to the given caption, which may differ, and
		// the screen is marked changed.
		if (!TextUtils.isEmpty(inputText) && containsEmoji(inputText) && !getCaptionFont().isIs_system_font()) {
			CaptionFont tempFont = FontManager.getInstance().getFirstSystemFont();
			if (editText != null) {
				editText.setTypeface(tempFont.getTypeface());
			}
			setCaptionFont(tempFont);

			try {
				thisCaption.setFont(tempFont);
				if (page.getPageType() == PageType.Page) {
					PreferenceStore.instance().putString("last_font", tempFont.getFont_export_name());
					// The font change alters text width, so a multi-line inner-page caption
					// recomputes its line metrics.
					if (page.isCaptionMultiLine(thisCaption)) {
						refreshMultiLineValues(thisCaption);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setDirty(true);
		}
		return inputText;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	private void setContentHeight(int newContentHeight)
	{
		ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
		// The layout listener asks for the height on every layout pass; setting an unchanged
		// height would lay out again and so call the listener again, without end.
		if (params.height == newContentHeight) {
			return;
		}
		params.height = newContentHeight;
		contentLayout.setLayoutParams(params);
	}

	/**
	 * Fit state of one field, stored as the EditText's tag by CaptionTextWatcher and read by the
	 * focus listener, colour changes and the save checks.
	 */
	public static class CaptionTag {
		boolean valid = false;
		String overflowText;
		String validText;

		public CaptionTag() {
			clear();
		}

		public void clear() {
			valid = false;
			overflowText = "";
			validText = "";
		}
	}

	/**
	 * Removes only ASCII spaces at the end. Example: "Ann  " becomes "Ann", and "   " becomes "".
	 */
	private String trimTrailingSpaces(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}

		while (str.charAt(str.length() - 1) == ' ') {
			str = str.substring(0, str.length() - 1);
			if (TextUtils.isEmpty(str)) {
				return str;
			}
		}

		return str;
	}

	private float getTextSizeFor(TextSize size) {
		// Three sizes in sp; SMALL and any other value fall to 15.
		switch (size) {
			case BIG:
				return 22.826086f;
			case MEDIUM:
				return 18.913044f;
			default:
				return 15f;
		}
	}

	private void saveCaptionPage(WDPage newpage) {
		// Parent links are reset before the page replaces the one at pageIndex, then it becomes
		// the current page and the whole book is saved.
		newpage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
		newpage.resetPhotoParent();
		PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(newpage, pageIndex);
		PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(newpage);
		PhotoBookManager.getInstance().getCurrentPhotoBook().save();
	}

	class CaptionTextWatcher implements TextWatcher {
		/**
		 * One tag per watcher, cleared and reused on every change and set as the field's tag again
		 * each time.
		 */
		CaptionTag tag = new CaptionTag();
		EditText editText;
		CaptionSlot captionSlot;
		String lastColor;
		/**
		 * Fixed index of this field in captions, editTexts and colorSpans.
		 */
		private int index = 0;

		public CaptionTextWatcher(EditText editText, CaptionSlot captionSlot, int index) {
			this.editText = editText;
			this.captionSlot = captionSlot;
			this.index = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			WDCaption caption = captions.get(index);

			// On covers an unedited field that gets a character added to its placeholder keeps
			// only the new text. Example: placeholder "Title" plus typed "A" gives "TitleA", which
			// becomes "A". setText fires this watcher again for "A", so this pass returns.
			if (page != null && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)) {
				if (!caption.isLocalEdited() && s.toString().contains(getPlaceholderText(caption.getSlotName()))
						&& !s.toString().equals(getPlaceholderText(caption.getSlotName()))) {
					editText.setText(s.toString().replace(getPlaceholderText(caption.getSlotName()), ""));
					editText.setSelection(s.toString().replace(getPlaceholderText(caption.getSlotName()), "").length());
					return;
				}
			}

			String defaultText = getPlaceholderText(caption.getSlotName());
			if (page != null && page.getPageType() == PageType.Page) {
				// On inner pages any text other than the placeholder marks the caption as edited
				// by the user.
				if (!caption.isLocalEdited() && !s.toString().equals(defaultText)) {
					try {
						caption.setIsLocalEdited(true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			if (page != null && page.getPageType() == PageType.Page) {
				if (!caption.isLocalEdited() && s.toString().contains(defaultText)
						&& !s.toString().equals(defaultText)) {
					editText.setText(s.toString().replace(defaultText, ""));
					editText.setSelection(s.toString().replace(defaultText, "").length());
				}
			}

			lastColor = caption.getColor();

			String content = s.toString();

			// On covers any text other than the placeholder marks the caption as edited.
			if (page != null && (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)
					&& !getPlaceholderText(caption.getSlotName()).equals(s.toString())) {
				if (!s.toString().equals(defaultText)) {
					markLocalEdited();
				}
			}

			// The screen becomes dirty as soon as the text differs from the snapshot taken for
			// this slot.
			if (originalCaptions.get(captionSlot.imagePath) != null && !s.toString().equals(originalCaptions.get(captionSlot.imagePath).getContent())) {
				setDirty(true);
			}

			if (!TextUtils.isEmpty(s.toString())) {
				tag.clear();
				String valid;

				// Comments and text-only slots are measured line by line with the cached paint,
				// width, maximum line count and spacing, and the resulting line ends are stored on
				// the caption. Other slots are fitted by computeCaptionLayout.
				if ((commentsMode || page.isPageInnerTemplateTextOnly()) && lineBreakCache.get(caption.getSlotName()) != null) {
					// Only slots with a cache entry reach here. onCreate calls
					// refreshMultiLineValues for every caption, which fills it for Comments slots
					// and text-only inner templates.
					CaptionLineBreaks info = lineBreakCache.get(caption.getSlotName());

					CaptionTextLayout.CommentsResult cr = CaptionTextLayout.validateComments(content, info.textPaint, info.captionWidth, info.maxLineCount, info.lineSpacing);

					if (cr != null) {
						valid = cr.text;
						caption.setLineBreaks(cr.lineEnds);
					} else {
						valid = null;
					}
				} else {
					CaptionTextLayout.FitResult fr = computeCaptionLayout(captionSlot, content);
					valid = (fr == null) ? null : fr.text;
				}

				// When measuring yields no text, the tag keeps the state clear() gave it: not
				// valid, with empty valid and overflow parts.
				if (!TextUtils.isEmpty(valid)) {
					if (!content.equals(valid)) {
						// The overflow is whatever follows the fitting prefix. Example: "Summer
						// trip" with valid "Summer t" gives overflow "rip" and an invalid tag.
						String overflow = content.substring(valid.length(), content.length());
						tag.valid = overflow.length() > 0 ? false : true;

						// Keep an emoji whole when the cut falls inside it.
						char lastValidChar = valid.charAt(valid.length() - 1);
						char firstOverflowChar = overflow.charAt(0);
						// If the cut falls between the two chars of one emoji, that char moves
						// from the overflow into the valid part so the emoji is not split.
						boolean startsWithEmoji = DeviceUtils.isEmojiString(String.valueOf(new char[]{lastValidChar, firstOverflowChar}));
						if (startsWithEmoji) {
							valid += firstOverflowChar;
							if (overflow.length() >= 1) {
								overflow = overflow.substring(1);
							}
						}

						tag.validText = valid;
						tag.overflowText = overflow;
						editText.setTag(tag);
					} else {
						tag.valid = true;
						tag.validText = content;
						editText.setTag(tag);
					}
				}
			} else {
				// Empty text always counts as fitting.
				tag.valid = true;
				tag.validText = "";
				tag.overflowText = "";
				editText.setTag(tag);
			}

			// Reset span in color0
			if (colorSpans[index][0] != null)
			{
				ForegroundColorSpan[] recolors = s.getSpans(0, s.length(), ForegroundColorSpan.class);
				for (ForegroundColorSpan color : recolors)
				{
					s.removeSpan(color);
				}
			}

			// Reset span in color1
			if (colorSpans[index][1] != null)
			{
				ForegroundColorSpan[] recolors = s.getSpans(0, s.length(), ForegroundColorSpan.class);
				for (ForegroundColorSpan color : recolors)
				{
					s.removeSpan(color);
				}
			}

			// The valid-part span is created once from the caption colour at that time; later
			// colour changes go through onClickTextColor, which replaces it.
			if (colorSpans[index][0] == null)
			{
				colorSpans[index][0] = new ForegroundColorSpan(DeviceUtils.colorWithHexString(lastColor));
			}
			s.setSpan(colorSpans[index][0], 0, tag.validText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Overflow is shown in the invalid colour and tints the row whether or not the field
			// has focus. A fitting text highlights the row only when focused and leaves it
			// transparent otherwise.
			if (editText.hasFocus()) {
				if (!tag.valid) {
					if (colorSpans[index][1] == null)
					{
						colorSpans[index][1] = new ForegroundColorSpan(getResources().getColor(R.color.invalid_caption_color));
					}
					s.setSpan(colorSpans[index][1], tag.validText.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					((View) (editText.getParent())).setBackgroundResource(R.color.invalid_caption_color);
				} else {
					((View) (editText.getParent())).setBackgroundResource(R.color.button_light_color);
				}
			} else {
				if (!tag.valid) {
					if (colorSpans[index][1] == null)
					{
						colorSpans[index][1] = new ForegroundColorSpan(getResources().getColor(R.color.invalid_caption_color));
					}
					s.setSpan(colorSpans[index][1], tag.validText.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					((View) (editText.getParent())).setBackgroundResource(R.color.invalid_caption_color);
				} else {
					((View) (editText.getParent())).setBackgroundResource(android.R.color.transparent);
				}
			}

			// A front-cover field that gets text again shows the clear icon, once, after the touch
			// listener removed it.
			if (page.getPageType() == PageType.CoverFront && !s.toString().isEmpty() && editText.getCompoundDrawables()[2]==null){
				final Drawable x = ContextCompat.getDrawable(WDEditTextActivity.this,
						android.R.drawable.presence_offline);
				x.setBounds(0, 0, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20),
						DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20));
				editText.setCompoundDrawables(null, null, x , null);   //右边button
			}
		}

		private void markLocalEdited() {
			try {
				captions.get(index).setIsLocalEdited(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean shouldRightAlign(WDCaption caption) {
		return false;
	}
	
	/**
	 * Line-break measurement values for one caption, built from the values stored on the caption
	 * and cached per slot name.
	 */
	private class CaptionLineBreaks {
		public float lineSpacing = 0;
		public float fontSize = 0;
		public int maxLineCount = 0;
		public int captionWidth = 0;
		public TextPaint textPaint = null;
	}
	
	/**
	 * Filled by refreshMultiLineValues and read by the text watcher; only slots present here are
	 * measured line by line.
	 */
	private HashMap<String, CaptionLineBreaks> lineBreakCache = new HashMap<String, CaptionLineBreaks>();
	
	private CaptionLineBreaks buildLineBreakInfo(WDCaption caption) {
		CaptionLineBreaks info = new CaptionLineBreaks();
		info.captionWidth = (int) (caption.getLineBreaks_CaptionWidth());
		info.lineSpacing = caption.getLineBreaks_CaptionLineSpace();
		info.maxLineCount = caption.getLineBreaks_CaptionMaxLineCount();
		info.fontSize = caption.getLineBreaks_CaptionFontSize();
		// Text-only inner templates measure with the caption's own font; comments use the comments
		// paint, both with the slot's tracking.
		info.textPaint = page.isPageInnerTemplateTextOnly() ? CaptionTextLayout.initTextPaint(caption.getFont(), info.fontSize, CaptionTextLayout.initCaptionTracking(page, caption.getSlotName())) :
				CaptionTextLayout.initCommentsTextPaint(info.fontSize, CaptionTextLayout.initCaptionTracking(page, caption.getSlotName()));
		
		return info;
	}
	
	// Computes and stores the multi-line layout values of the caption (line width, max line count, line spacing, font size).
	protected void refreshMultiLineValues(WDCaption caption) {
		CaptionSlot captionSlot = page.getCaptionSlot(caption.getSlotName());
		// Only Comments slots and text-only inner templates have line-break values; other captions
		// are ignored.
		if (captionSlot == null || captionSlot.captionType != CaptionType.Comments && !page.isPageInnerTemplateTextOnly()) {
			return;
		}
		if (captionSlot.captionType == CaptionType.Comments) {
			commentsMode = true; // disable caption menu
		}
		if (page.isPageInnerTemplateTextOnly()) {
			PhotoBook pb = PhotoBookManager.getInstance().getCurrentPhotoBook();
			CaptionTextLayout.SocialFontParams params = CaptionLayoutHelper.getInstance().refreshMultiLineCaptionContentAndFontSize(pb, page, captionSlot, caption.getContent(),
					pageWidth, pageHeight);
			float textSize = params.fontSize;

			// 计算最多显示多少行
			int maxLineCount = (int) ((CaptionLayoutHelper.getInstance().getPageSize(pb).getHeight() * captionSlot.height + params.lineHeight / 3) / params.lineHeight);

			caption.getContent();

			try {
				caption.setLineBreaks_CaptionLineSpace(params.lineTop * 5);
				caption.setLineBreaks_CaptionMaxLineCount(maxLineCount);
				caption.setLineBreaks_CaptionWidth(captionSlot.width * CaptionLayoutHelper.getInstance().getPageSize(pb).getWidth() * 5);
				caption.setLineBreaks_CaptionFontSize(textSize * 5);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (lineBreakCache.containsKey(caption.getSlotName())) {
    		lineBreakCache.remove(caption.getSlotName());
    	}
		// Any previous cache entry for the slot is replaced, so later measurements use the values
		// just stored on the caption.
		lineBreakCache.put(caption.getSlotName(), buildLineBreakInfo(caption));
    }

    private String getPlaceholderText(String slotName) {
		// Fallback order: the default caption string when there is no page or template, then the
		// template's placeholder for the slot and layout. If that is empty, covers use the default
		// cover caption string and inner pages use the template's default caption text.
		String placeholderText = RegionHelper.getString(R.string.TXT_DEFAULT_CAPTION);
		if (page == null ) {
			return placeholderText;
		}
		LayoutTemplate template = page.getLayoutTemplate();
		if (template == null) {
			return placeholderText;
		}

		placeholderText = template.getPlaceHolderText(slotName, page.getLayout());

		if (TextUtils.isEmpty(placeholderText)) {
			if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) {
				placeholderText = getResources().getString(R.string.TXT_DEFAULT_COVER_CAPTION);
			} else {
				placeholderText = template.getDefaultCaptionText(slotName, page.getLayout());
			}

		}

		return placeholderText;
	}

	private boolean isCoverCaptionDefault() {
		int i;
		for (i = 0; captions != null && i < captions.size(); i++)
		{
			// Only front covers can have a default title; for any other page type this returns
			// false.
			if (page != null && page.getPageType() == PageType.CoverFront)
			{
				// A field counts as default when it shows its placeholder (non-breaking spaces
				// read as spaces) and the caption was never edited.
				if (editTexts != null && editTexts.size() > 0 && getPlaceholderText(captions.get(i).getSlotName()).equals(("" + editTexts.get(i).getText()).replace('\u00A0', ' ')) && !captions.get(i).isLocalEdited()) {
					return true;
				}
			}
		}

		return false;

	}

	private class CaptionInputFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Only the inserted characters are checked, with the field and caption at focusedIndex
			// rather than the field the filter is attached to.
			String sourceText = source.subSequence(start, end).toString();
			String filteredText = sanitizeCaptionText(sourceText, editTexts.get(focusedIndex), captions.get(focusedIndex));

			// If sanitizing changed the insertion, the whole insertion is rejected. Example:
			// pasting "Hi\nthere" on a normal template loses its newline, so nothing is inserted.
			if (!sourceText.equals(filteredText)) {
				return "";
			}
			// Right-to-left characters are removed from an otherwise accepted insertion; returning
			// null keeps the insertion unchanged.
			String stripTex = stripBidiControls(filteredText);
			if (!filteredText.equals(stripTex)) {
				return stripTex;
			}
			return null;
		}
	}
}
