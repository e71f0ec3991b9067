/*
 * Lets the user edit the text on a photo book's cover spine in a one-line field and writes it back
 * to the current photo book. onCreate takes the page from the intent or the book, copies the spine
 * for a later restore, and builds the field from the spine's text, colour and font. A global
 * layout listener measures the keyboard and the caption menu header and posts messages to
 * layoutHandler, which resizes contentLayout for the keyboard, full or menu layout. The caption
 * menu reports font choices through the CaptionEditListener callbacks. Done checks the input and
 * saves it, and back asks first when something was modified.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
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

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CaptionFont;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuTabView;

/**
 * Acts as the caption menu's CaptionEditListener, so font changes from the menu reach the EditText
 * and the live cover spine through the callbacks below.
 */
public class WDEditSpineTextActivity extends FBYActivity implements CaptionEditListener {
    private static final String TAG = WDEditSpineTextActivity.class.getSimpleName();

    /**
     * State read back from the EditText's tag. valid picks the parent's highlight colour on focus
     * and decides whether done may save. originalText is what the field falls back to when the
     * typed text is only whitespace, and text is the input that check looks at.
     */
    public static class CaptionTag {
        String text;
        String originalText;
        boolean valid = false;
        public CaptionTag() {
            clear();
        }
        /**
         * Resets to an invalid, empty state; the constructor calls it, so a new tag has valid
         * false and empty strings rather than nulls.
         */
        public void clear() {
            valid = false;
            text = "";
            originalText = "";
        }
    }

    private EditText captionEditText  = null;
    /**
     * Copy of the book's spine made in onCreate; the do-not-save button puts it back into the
     * photo book.
     */
    private WDCoverSpine originalCoverSpine = null;
    /**
     * The photo book's own spine object, changed in place by font changes and by saveCaption.
     */
    private WDCoverSpine coverSpine   = null;

    private LinearLayout rootLayout;
    private LinearLayout contentLayout;
    private Configuration cfg; 	// to indicate current orientation

    private WDCaptionMenuManager captionMenuManager = null;
    private WDPage page = null;
    /**
     * -1 stands for a missing page_index extra, which makes onCreate cancel and finish.
     */
    private int    pageIndex = -1;
    /**
     * Last state reported by the caption menu; 0 selects the keyboard layout and any other value
     * selects the menu layout.
     */
    private int menuLayoutState;
    private Handler layoutHandler;

    /**
     * Set through setDirty when the font changes; exitWithConfirm asks about unsaved changes only
     * while it is true.
     */
    private boolean modified = false;

	/**
	 * Last positive keyboard height measured by the layout listener; a pass with no keyboard
	 * leaves it unchanged.
	 */
	private int keyboardHeight;
	/**
	 * Equals root view height minus the visible top minus the menu header: the space the content
	 * gets before the keyboard or menu panel is subtracted.
	 */
	private int availableHeight;

	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
	private CaptionTextLayout helper = new CaptionTextLayout();

	/**
	 * Message codes for layoutHandler. KEYBOARD_HEIGHT_CHANGE_LAYOUT sizes the content the same
	 * way as SHOW_FULL_LAYOUT.
	 */
	private final static int SHOW_KEYBOARD_LAYOUT = 0;
	private final static int SHOW_FULL_LAYOUT = 1;
	private final static int SHOW_MENU_LAYOUT = 2;
	private final static int KEYBOARD_HEIGHT_CHANGE_LAYOUT = 3;


	private ForegroundColorSpan[][] spanGrid = new ForegroundColorSpan[4][2];

    private InputMethodChangeReceiver inputMethodReceiver = new InputMethodChangeReceiver();
    public class InputMethodChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)){
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wd_activity_editpage);

        IntentFilter filter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
        // Registered here and unregistered in onDestroy.
        registerReceiver( inputMethodReceiver, filter );

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        cfg = getResources().getConfiguration();

        setHomeAsUp(R.drawable.ic_action_tick, true);

        rootLayout = (LinearLayout)findViewById(R.id.root_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);

        Intent intent = getIntent();
        try{
            // When the page is not passed as a parcelable extra, it is looked up in the current
            // photo book by index.
            page     = intent.getParcelableExtra("page");
            pageIndex = intent.getIntExtra("page_index", -1);
            if (pageIndex == -1)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
            if (page == null)
            {
                page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(pageIndex);
            }
            // A page with no parent gets the current book as parent, and each of its photos gets
            // the page as parent, before it is used.
            if (page.getParent() ==  null){
                page.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
                for(WDPhoto child_photo : page.getAllPhotos()){
                    child_photo.setParent(page);
                }
            }
            coverSpine = PhotoBookManager.getInstance().getCurrentPhotoBook().getCoverSpine();
            // Copied through doCopy before any editing, so the exit dialog can restore the spine
            // as it was.
            originalCoverSpine = new WDCoverSpine();
            originalCoverSpine.doCopy(coverSpine);
        }catch(Exception ex){
            AppLogger.e(TAG, "There is a exception happened on getting page parameters.");
            ex.printStackTrace();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // initialize keyboard layout change listener
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            	// check current display rect
            	Rect visibleRect = new Rect();
            	contentLayout.getWindowVisibleDisplayFrame(visibleRect);

            	// Works out to root height minus visible bottom, the part the keyboard covers.
            	// Example: root 1920, visible top 72 and bottom 1200 give 1920 - 1128 - 72 = 720.
            	int keyboardH = contentLayout.getRootView().getHeight() - (visibleRect.bottom - visibleRect.top) - visibleRect.top;
            	int menuH = 0;
            	if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
            	{
            		menuH = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCaptionMenuTabView.LANDSCAPE_HEADER_DP);
            	}
            	else
            	{
            		menuH = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCaptionMenuTabView.PORTRAIT_HEADER_DP);
            	}

            	// Adding keyboardH back keeps availH at root height minus top minus header whether
            	// the keyboard is open or not. With a 150 px header the example gives 1200 - 150 -
            	// 72 + 720 = 1698.
            	int availH = visibleRect.bottom - menuH - visibleRect.top + keyboardH;

            	// Reacts only to a new non-zero keyboard height or a new available height. The
            	// messages resize contentLayout, which causes another layout pass and another call
            	// here.
            	if ((keyboardH > 0 && WDEditSpineTextActivity.this.keyboardHeight != keyboardH) || WDEditSpineTextActivity.this.availableHeight != availH)
            	{
            		if (keyboardH > 0)
            		{
            			WDEditSpineTextActivity.this.keyboardHeight = keyboardH;
            		}
            		WDEditSpineTextActivity.this.availableHeight = availH;
            		if (menuLayoutState == 0)
            		{
                        // Posted with a 100 ms delay instead of being applied inside the layout
                        // pass. With the example values the keyboard layout sets 1698 - 720 = 978
                        // px.
                        layoutHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD_LAYOUT, 100);
            		}
            		else
            		{
            			layoutHandler.sendEmptyMessageDelayed(SHOW_MENU_LAYOUT, 100);
            		}
            	}
            	// With the keyboard closed and the menu in state 0, the content takes the whole
            	// available height, sent without delay.
            	if (menuLayoutState == 0 && keyboardH == 0)
            	{
                    layoutHandler.sendEmptyMessage(SHOW_FULL_LAYOUT);
            	}
            }
        };

        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        // Created with no looper argument in onCreate, so it handles messages on the main thread.
        // Each case only computes a height and passes it to setContentHeight.
        layoutHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                int contentH = 0;
                switch (msg.what) {
                    case SHOW_FULL_LAYOUT:
                        contentH = availableHeight;
                        setContentHeight(contentH);
                        break;

                    case SHOW_KEYBOARD_LAYOUT:
                        contentH = availableHeight - keyboardHeight;
                        setContentHeight(contentH);
                        break;

                    // Subtracts the menu panel's content height, chosen by orientation and
                    // converted from dp to pixels, from the available height.
                    case SHOW_MENU_LAYOUT:
                        int menuH = 0;
                        int contentChangeH = 0;
                        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            contentChangeH = WDCaptionMenuTabView.LANDSCAPE_CONTENT_DP;
                        }
                        else
                        {
                            contentChangeH = WDCaptionMenuTabView.PORTRAIT_CONTENT_DP;
                        }
                        menuH = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), contentChangeH);
                        contentH = availableHeight - menuH;
                        setContentHeight(contentH);
                        break;
                    case KEYBOARD_HEIGHT_CHANGE_LAYOUT:
                        contentH = availableHeight;
                        setContentHeight(contentH);
                }
            }
        };

        // Runs after page, coverSpine and layoutHandler are set: the caption view reads the first
        // two, and showCaptionMenu's layout listener posts to the handler.
        initCaptionView();
        applyTitle();
        showCaptionMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulled after unregistering so a repeated call does not unregister twice.
        if (inputMethodReceiver != null) {
            unregisterReceiver(inputMethodReceiver);
            inputMethodReceiver = null;
        }
    }

    private void applyTitle() {
        setTitle(R.string.TXT_TITLE_SPINECAPTION);
    }

    private void initCaptionView(){
        createCaptionEditText();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createCaptionEditText(){
        // A one-line field that scrolls sideways, with the IME action done and no full-screen
        // extract editor. It is at least 100 dp tall.
        final EditText caption = (EditText) View.inflate(this, R.layout.addcaption_title, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),1.5f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),1.5f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),1.5f));
        caption.setMinimumHeight(WrendaCommonUtils.dipToPixels(100));
        caption.setLayoutParams(lp);
        caption.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
        caption.setSingleLine(true);
        caption.setHorizontallyScrolling(true);
        // Tiles the page's background pattern behind the text, except on a cover with an
        // overlapping layout, where resolveBackgroundColor picks a plain colour.
        if(page.isBgPattern() && !(page.isCover() && page.getLayoutTemplate().isLayoutOverlap())){
            ResourceHelper.getInstance().loadImageEnsureComplete(page.getPatternFile(), null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Reporting a zero minimum size keeps the bitmap's pixel size from becoming
                    // the field's minimum size; the image is mirror-tiled to fill the field
                    // instead.
                    BitmapDrawable bd = new BitmapDrawable(getResources(), loadedImage){
                        @Override
                        public int getMinimumHeight() {
                            return 0;
                        }

                        @Override
                        public int getMinimumWidth() {
                            return 0;
                        }
                    };
                    bd.setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
                    caption.setBackground(bd);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }else{
            caption.setBackgroundColor(resolveBackgroundColor(coverSpine));
        }

        // The stored text goes through sanitizeText, which can drop newlines and switch to a
        // system font when the text holds emoji. The cursor is then placed at the end.
        caption.setText(sanitizeText(coverSpine.getText()));
        caption.setTextSize(14);
        caption.setTextColor(Color.parseColor(coverSpine.getColor()));
        caption.setTypeface(coverSpine.getFont().getTypeface());
        caption.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        caption.setSelection(caption.getText().length());

        caption.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the EditText, so it still takes focus and
                // moves the cursor.
                showCaptionMenu();
                return false;
            }
        });

        caption.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v,boolean hasFocus){
                if (hasFocus)
                {
                    boolean captionValid = true;
                    // A view without a CaptionTag counts as valid and gets the normal highlight.
                    if (v.getTag() != null && v.getTag() instanceof WDEditSpineTextActivity.CaptionTag)
                    {
                        WDEditSpineTextActivity.CaptionTag tag = (WDEditSpineTextActivity.CaptionTag)v.getTag();
                        captionValid = tag.valid;
                    }

                    if (!captionValid)
                    {
                        ((View)v.getParent()).setBackgroundResource(R.color.invalid_caption_color);
                    }
                    else
                    {
                        ((View)v.getParent()).setBackgroundResource(R.color.button_light_color);
                    }

                    showCaptionMenu();
                }
                else
                {
                    ((View)v.getParent()).setBackgroundResource(android.R.color.transparent);
                }
            }
        });

        // Wrapper whose background the focus listener recolours, since it changes the field's
        // parent.
        LinearLayout captionLayout = new LinearLayout(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),10.0f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),20.0f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),10.0f));
        captionLayout.setLayoutParams(lp);
        captionLayout.addView(caption);

        rootLayout.addView(captionLayout);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            caption.setTextScaleX(1.0f);
        }

        if(coverSpine !=null){
            // Set after the initial setText, so the filter covers typing and the later setText
            // calls in this class.
            caption.setFilters(new InputFilter[] {new CaptionInputFilter()});
        }

        captionEditText = caption;
    }

    private int resolveBackgroundColor(WDCoverSpine coverSpine) {
        LayoutTemplate layout = page.getLayoutTemplate();
        if(page.getPageType() == WDPage.PageType.CoverFront){
            if(layout != null && layout.isLayoutOverlap()){
                // On an overlapping front cover, returns black when the spine text colour is light
                // and white when it is dark. Other pages use the page's background colour.
                return (DeviceUtils.isLightColor(DeviceUtils.colorWithHexString(coverSpine.getColor())))?0xff000000:0xffffffff;
            }else{
                return page.getBgColor();
            }
        }else{
            return page.getBgColor();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Rect visibleRect = new Rect();
    	contentLayout.getWindowVisibleDisplayFrame(visibleRect);

    	// Only the menu panel layout is posted again after rotation; the keyboard and full layouts
    	// come from the global layout listener.
    	if (menuLayoutState != 0)
    	{
    		layoutHandler.sendEmptyMessageDelayed(SHOW_MENU_LAYOUT, 100);
    	}

    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Below Lollipop a done item with id R.string.done_legal is added; from Lollipop on the
        // home button, shown with the tick drawable, acts as done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MenuItem doneMenuItem = menu.add(1, R.string.done_legal, 0, R.string.done_legal);
            doneMenuItem.setIcon(R.drawable.ic_action_tick);
            doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void showEmptyCaptionAlert() {
        AlertDialog.Builder builder	= new AlertDialog.Builder(WDEditSpineTextActivity.this);
        builder.setTitle(getResources().getString(R.string.alert_add_caption_title))
                .setMessage(getResources().getString(R.string.alert_add_caption_message))
                .setPositiveButton(getResources().getString(R.string.TXT_OK), null)
                .create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // From Lollipop on every item enters this branch. It blocks saving an empty caption by
        // focusing the field and showing an alert.
        if (item.getItemId() == R.string.done_legal || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(captionEditText!=null&&
                    TextUtils.isEmpty(captionEditText.getText().toString())) {
                captionEditText.requestFocus();
                showEmptyCaptionAlert();
                return super.onOptionsItemSelected(item);
            }

        }else{
            // Below Lollipop any item other than done is treated as back.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        }


        // Done and the Lollipop home button go on to validation and saving; any other item ends in
        // exitWithConfirm.
        if (item.getItemId() == R.string.done_legal || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && item.getItemId() == android.R.id.home)) {
            EditText captionEditText = this.captionEditText;
            WDEditSpineTextActivity.CaptionTag tag = (WDEditSpineTextActivity.CaptionTag) captionEditText.getTag();
            if (tag != null)
            {
                boolean emptyInput = false;
                if (! TextUtils.isEmpty(tag.text)) {
                    emptyInput = TextUtils.isEmpty(tag.text.replace("\u00A0", " ").trim());
                }

                // Invalid input that is only whitespace is replaced by the original text, then
                // saved. Any other invalid input shows the too-long alert and saves nothing.
                if (!tag.valid)
                {
                    if (emptyInput)
                    {
                        captionEditText.setText(tag.originalText);
                    }
                    else
                    {
                        showCaptionTooLongAlert();
                        return super.onOptionsItemSelected(item);
                    }
                }
            }
            saveCaption();
            finish();
        } else {
            exitWithConfirm();
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveCaption() {
        if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null){
            String text =  captionEditText.getText().toString();
            text = text.replace("\u00A0", " ");
            if(page.getPageType() == WDPage.PageType.CoverFront){
                text = trimTrailingSpaces(text);
            }

            coverSpine.setText(text);

            PhotoBookManager.getInstance().getCurrentPhotoBook().save();
        }else{
            // Without a current photo book nothing is written and a tracking event is sent, but
            // the result is still RESULT_OK.
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDEditSpineTextActivity-getCurrentPhotoBook==null!", Preference.getInstallID(), 1L);
        }
        setResult(Activity.RESULT_OK, new Intent());
    }

    public void showCaptionMenu() {
        // Created once, and only when page is known; later calls reuse it but replace its layout
        // listener each time.
        if (captionMenuManager == null) {
            if (page != null)
            {
                int[] colorList = page.getDefaultCaptionColors();
                boolean isCover = false;
                if(page.getPageType() == WDPage.PageType.CoverFront)
                    isCover = true;

                AppLogger.d(TAG, "showCaptionMenu--->isCover = " + isCover);
                captionMenuManager = new WDCaptionMenuManager(this, colorList,this,isCover,true);
            }
        }

        captionMenuManager.setLayoutChangedListener(new WDCaptionMenuManager.LayoutChangedListener() {

            @Override
            public void onLayoutChanged(int current) {
                menuLayoutState = current;

                if (current == 0)
                {
                	// Uses an 800 ms delay while no keyboard height has been measured yet, and 300
                	// ms once one has.
                	if (keyboardHeight != 0)
                	{
                		layoutHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD_LAYOUT, 300);
                	}
                	else
                	{
                		layoutHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD_LAYOUT, 800);
                	}

                }
                else
                {
                	layoutHandler.sendEmptyMessageDelayed(SHOW_MENU_LAYOUT, 100);

                }
            }
        });
        captionMenuManager.show(this, true, null);
    }

    @Override
    public void onBackPressed() {
        exitWithConfirm();
    }

    private void exitWithConfirm()
    {
        // With no changes it saves and closes without asking.
        if (modified)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(RegionHelper.getString(R.string.DLG_TITLE_UNSAVED_CHANGES));
            alertDialog.setMessage(RegionHelper.getString( R.string.DLG_TXT_ALERTTOSAVE));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, RegionHelper.getString(R.string.BTN_SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveCaption();

                    finish();
                    dialog.cancel();
                }
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, RegionHelper.getString(R.string.BTN_DONOT_SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Puts the copy taken in onCreate back into the photo book before saving, so
                    // the book keeps the spine as it was when the activity opened.
                    PhotoBookManager.getInstance().getCurrentPhotoBook().setCoverSpine(originalCoverSpine);
                    saveCaption();
                    finish();
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
        else
        {
            saveCaption();
            finish();
        }
    }

    private void showCaptionTooLongAlert() {
        AlertDialog.Builder builder	= new AlertDialog.Builder(WDEditSpineTextActivity.this);
        // The front cover uses its own message text.
        builder.setTitle(R.string.TITLE_CAPTION_TOO_LONG)
                .setMessage(page.getPageType() == WDPage.PageType.CoverFront ?
                        R.string.TXT_MSG_COVE_CAPTION_TOO_LONG : R.string.TXT_MSG_CAPTION_TOO_LONG)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the activity pauses.
        hideViewSoftKeyboard();
    }

    /**
     * Clears references and removes the layout listener. The version check uses
     * removeOnGlobalLayoutListener from Jelly Bean on, and the older removeGlobalOnLayoutListener
     * before that.
     */
    @Override
    protected void release() {
    	coverSpine = null;
    	captionEditText = null;
    	layoutHandler = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        } else {
            contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }

    }

    @Override
    protected void onResume(){
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "DesignBook-EditText");
        // The soft keyboard is toggled on each resume.
        DeviceUtils.toggleSoftKeyboard(this);
    }

    @Override
    public String getCaptionColor() {
        // Falls back to black if reading the spine throws, for example once release has cleared
        // coverSpine.
        String hexColor = null;
        try{
            hexColor = coverSpine.getColor();
        }catch (Exception e){
            e.printStackTrace();
            hexColor = "#000000";
        }
        return hexColor;
    }

    @Override
    public WDCaption.Alignment getCaptionAlgin() {
        // Spine text is left-aligned, matching the gravity of the field.
        return WDCaption.Alignment.LEFT;
    }

    @Override
    public CaptionFont getCaptionFont() {
        // Falls back to the FontManager font named "Slabo" if reading the spine throws.
        CaptionFont captionFont = null;
        try{
            captionFont = coverSpine.getFont();
        }catch (Exception e){
            e.printStackTrace();
            captionFont = FontManager.getInstance().getFont("Slabo");
        }
        return captionFont;
    }

    /**
     * Errors are printed and swallowed, so a missing spine leaves the font unchanged.
     */
    public void setCaptionFont(CaptionFont captionFont) {
        try{
            coverSpine.setFont(captionFont);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public WDCaption.TextSize getCaptionSize() {
        // Spine text uses the small size.
        return WDCaption.TextSize.SMALL;
    }

    @Override
    public void onClickText() {
    	DeviceUtils.showSoftKeyboard(this, getCurrentFocus());
    }

    @Override
    public void onClickTextName(CaptionFont newFont, CaptionFont oldFont) {
        EditText textInput = captionEditText;

        // Refuses to go from a system font to a non-system font while the text holds emoji. OK
        // asks the menu manager to switch to the first system font, and the requested font is not
        // applied here.
        if (oldFont != null && oldFont.isIs_system_font() && newFont != null && ! newFont.isIs_system_font() &&
            containsEmoji(textInput.getText().toString())) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.DLG_TITLE_LANGUAGE_SUPPORT))
                    .setMessage(getResources().getString(R.string.DLG_TXT_LANGUAGE_SUPPORT))
                    .setPositiveButton(getResources().getString(R.string.TXT_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // switch back to a system font
                            CaptionFont systemFont = FontManager.getInstance().getFirstSystemFont();
                            captionMenuManager.onTextFontChanged(systemFont, newFont);
                        }
                    }).create().show();
            return;
        }

        textInput.setTypeface(newFont.getTypeface());
        coverSpine.setFont(newFont);

        // Setting the text again passes it through the input filter once more and lays it out with
        // the new typeface. The cursor is then put at the end.
        textInput.setText(textInput.getText());
        textInput.setSelection(textInput.getText().length());
        setDirty(true);
    }

    @Override
    public void onClickTextAlign(WDCaption.Alignment align) {
    }

    @Override
    public void onClickTextColor(String colorHex) {
    }

    @Override
    public void onClickTextSize(WDCaption.TextSize textSize) {

    }


	/**
	 * Hides the keyboard for whichever view currently has focus.
	 */
	@Override
	public void hideViewSoftKeyboard() {
		// hide keyboard
		DeviceUtils.hideSoftKeyboard(this, getCurrentFocus());
	}

    /**
     * Runs on each edit of the caption field, checking only the inserted range.
     */
    private class CaptionInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){
            // Rejects the whole insertion when sanitizeText would change it; pasting "ab\ncd" on a
            // page that drops newlines inserts nothing. sanitizeText may also switch the font when
            // emoji are found. Otherwise right-to-left characters are removed, and null keeps the
            // inserted text as it is.
            String test = source.subSequence(start, end).toString();
            String testChanged = sanitizeText(test);
            if(!test.equals(testChanged))
                return "";

            String testIgnoredBidi = stripBidiControls(testChanged);
            if(!testChanged.equals(testIgnoredBidi))
                return testIgnoredBidi;

            return null;
        }

    }

    private boolean containsEmoji(String source) {

        if(TextUtils.isEmpty(source))
            return false;


        // Emoji are detected by DeviceUtils.removeIllegalCharactorEmoji changing the string; a
        // null result counts as no emoji.
        String dest = DeviceUtils.removeIllegalCharactorEmoji(source);
        if (dest != null && !dest.equals(source)) {
            return true;
        }

        return false;
    }

    // drops right-to-left characters and right-to-left embedding/override marks
    private String stripBidiControls(String text) {
        if (TextUtils.isEmpty(text))
            return "";

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Each character is tested against four directionality classes, so "a" then a Hebrew
            // letter then "c" becomes "ac". Empty input or an empty result gives "".
            if (Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                    || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                    || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
                    ) {
                continue;
            }

            result.append(ch);
        }
        if (result.length() <= 0) {
            return "";
        }
        return result.toString();
    }

    private String sanitizeText(String text) {
        // Drops newlines unless the page uses a social template or an inner text-only template;
        // when page is null the text is kept.
        if(page !=null && !page.getLayoutTemplate().isSocialTemplate() && !page.isPageInnerTemplateTextOnly())
            text = text.replace("\n","");
        // When the text holds emoji and the current font is not a system font, switches the field
        // and the spine to the first system font and marks the activity modified.
        if(!TextUtils.isEmpty(text)&&containsEmoji(text)){
            if(!getCaptionFont().isIs_system_font()){
                CaptionFont systemFont = FontManager.getInstance().getFirstSystemFont();
                if (captionEditText != null) {
                    captionEditText.setTypeface(systemFont.getTypeface());
                }
                setCaptionFont(systemFont);
                coverSpine.setFont(systemFont);
                setDirty(true);
            }
        }
        return text;
    }

    public void setDirty(boolean dirty) {
        modified = dirty;
    }

    private void setContentHeight(int height)
    {
    	ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
    	// The layout listener asks for the height on every layout pass; setting an unchanged
    	// height would lay out again and so call the listener again, without end.
    	if (lp.height == height) {
    		return;
    	}
    	lp.height = height;
        contentLayout.setLayoutParams(lp);
    }

    /**
     * Removes trailing ASCII spaces one per recursive call: "Title  " becomes "Title " and then
     * "Title". An all-space string ends as "", and tabs or other whitespace stay.
     */
    private String trimTrailingSpaces(String text) {
        if(TextUtils.isEmpty(text))
            return text;

        char ch = text.charAt(text.length() - 1);
        if(ch!= ' ')
            return text;

        text = text.substring(0, text.length() - 1);
        if(TextUtils.isEmpty(text))
            return text;
        else
            return trimTrailingSpaces(text);
    }
}
