/*
 * The book designer screen keeps its spread fragment in one container for its whole life and,
 * while a page is edited, adds an EditPageFragment over it and hides the spreads. A PageMenuStack
 * holds the bottom menus; the type of the top entry decides what Back and the home button do, and
 * closing the editor clears the stack down to the common menu alone. showHomeAsDrawer recomputes
 * the home icon (drawer, arrow or tick) from the editor and background-menu state after each
 * switch. The current book is saved on pause, when leaving by Back or Home, after Done, and before
 * checkout.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCoverColorMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewPresenter;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.EditPageFragment;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;

/**
 * The book designer: shows the spreads of the current book (WDDesignPhotoBookFragment) with the
 * common menu at the bottom, opens one page in EditPageFragment, and keeps the stack of bottom
 * menus (type 0 common, 1 edit, 2 background colour).
 */
public class WDDesignPhotoBookActivity extends FBYDrawerBaseActivity {
    private static final String TAG = WDDesignPhotoBookActivity.class.getSimpleName();

    /**
     * These values are stored in each PageMenuStack.MenuEntry and compared with getCurMenuType, so
     * a menu is popped only while it is the top entry.
     */
    public static final int MENU_TYPE_COMMON = 0;
    public static final int MENU_TYPE_EDIT = 1;
    public static final int MENU_TYPE_BACKGROUND = 2;
    public static final int MENU_TYPE_EDIT_PHOTO = 3;
    public static final int MENU_TYPE_COVER_COLOR = 4;

    /**
     * Shared flags of the add/remove page screen, read and cleared by the fragments.
     */
    public static boolean isAddRemovePageShowing = false;
    /**
     * Both flags are static, so their values outlive any one activity instance for as long as the
     * process lives.
     */
    public static boolean isAddRemoveResultPending = false;

    /**
     * Created or recovered once in onCreate; it stays in the container and is only hidden while a
     * page is edited.
     */
    private WDDesignPhotoBookFragment designFragment;
    /**
     * Non-null only between showEditPageFragment and dismissEditPageFragment; isEditFragmentShown
     * also requires isAdded.
     */
    private EditPageFragment editPageFragment;
    /**
     * One stack for the whole activity; dismissEditPageFragment clears it, then pushes the common
     * menu again.
     */
    private final PageMenuStack menuManager = new PageMenuStack();
    private WDCommonMenuView commonMenuView;
    private WDBackgroundColorAndPatternMenuView backgroundMenuView;
    private WDEditMenuView editMenuView;
    private WDEditPhotoMenuView editPhotoMenuView;
    private WDCoverColorMenuView coverColorMenuView;
    /**
     * Set by setDirtyAfterDelete(true) during an edit session and reset when a session opens and
     * closes; it picks a full data reload over a light refresh on close.
     */
    private boolean pagesDeleted = false;
    /**
     * Cleared only after the book has just been saved (onPause, performBackPressedByDone).
     */
    private boolean dirty = false;
    /**
     * Starts at -1, before any page has been opened or returned to.
     */
    private int lastClickedPageIndex = -1;
    /**
     * Non-null exactly while the dim tutorial overlay is on screen; onBackPressed handles it
     * before any other layer.
     */
    private View tutorialLayer;
    /**
     * While true, each home-icon routine passes false to setDisplayHomeAsUpEnabled, so no home
     * icon appears; only hideTutorial clears it.
     */
    private boolean menuIconHidden = false;

    @Override
    protected void setContentView() {
        setContentView(R.layout.wd_activity_design_photobook);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        // With no current book nothing is set up: no fragment, menu or receiver.
        if (book == null) {
            finish();
            return;
        }
        setTitle(book.getName());

        // A recreated activity gets its design fragment back from the fragment manager.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.design_fragment_container);
        // instanceof is false for null, so a first launch gets a new fragment and a recreated one
        // keeps its restored instance.
        designFragment = restored instanceof WDDesignPhotoBookFragment ? (WDDesignPhotoBookFragment) restored : new WDDesignPhotoBookFragment();
        Intent intent = getIntent();
        // The extra defaults to 0, so only an explicit 1 turns off the fragment's first-launch
        // behaviour.
        if (intent != null && intent.getIntExtra("jumpfromselectsamecover", 0) == 1) {
            designFragment.setFirstLaunchFlag(false);
        }
        // The common menu variant follows the book: 1 for a social book, 0 otherwise.
        commonMenuView = WDCommonMenuView.createInstance(this, book.isSocialBook() ? 1 : 0);
        commonMenuView.setPhotoBookFragmentObj(designFragment);
        designFragment.setCommonMenuView(commonMenuView);

        // A restored fragment is already added and must not be added twice; commitNow attaches it
        // synchronously, before the common menu is pushed.
        if (!designFragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.design_fragment_container, designFragment);
            ft.commitNow();
        }
        showCommonMenu(true, null);
        // Registered on the application's LocalBroadcastManager for "dialog_enlarge_shrink";
        // release unregisters the same receiver.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(
                enlargeShrinkReceiver, new IntentFilter("dialog_enlarge_shrink"));
    }

    // The enlarge/shrink prompt's choice redraws the designer's pages, as the arrange screen's receiver does.
    private final BroadcastReceiver enlargeShrinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "page_index" extra arrives as -1, and the fragment gets no view as its
            // first argument.
            designFragment.doUpdateAfterEnlargeShrink(null, intent.getIntExtra("page_index", -1));
        }
    };

    @Override
    protected void onPause() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book != null) {
            // The book is saved every time the screen leaves the foreground, which is why dirty is
            // reset right after.
            book.save();
        }
        dirty = false;
        super.onPause();
    }

    @Override
    protected void release() {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(enlargeShrinkReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Screens started from the activity (not from a fragment, whose request codes carry the
        // fragment's index in the upper bits and reach it directly) have their results handed to
        // the fragment that is showing.
        if ((requestCode >> 16) != 0) {
            // Worked example: a fragment's code 0x10001 >> 16 is 1, so it returns here; an
            // activity code such as 1006 >> 16 is 0 and goes on.
            return;
        }
        // The editor takes the result first because the spreads are hidden while it is added.
        if (isEditFragmentShown()) {
            editPageFragment.onActivityResult(requestCode, resultCode, data);
        } else if (designFragment != null && designFragment.isAdded()) {
            designFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // While the background menu is on top, the home button shows a tick and closes that
            // menu; in the editor it acts as Back; otherwise the base class handles it.
            if (isNeedShowOK()) {
                showBackgroundcolorMenu(false);
                return true;
            }
            if (isNeedShowBack()) {
                performBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Each press undoes only the topmost layer: with the background menu open in the editor,
        // the first Back pops that menu and the second closes the editor.
        if (tutorialLayer != null) {
            hideTutorial();
        } else if (isBackgroundColorMenuPresent()) {
            showBackgroundcolorMenu(false);
        } else if (isEditFragmentShown()) {
            closeEditPageFragment();
        } else {
            // Leaving the designer saves the book before the activity goes.
            PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (book != null) {
                book.save();
            }
            super.onBackPressed();
        }
    }

    public void performBackPressed() {
        // Goes through onBackPressed, so the same layer order applies to menu and editor callers.
        onBackPressed();
    }

    @Override
    public void backToHome() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book != null) {
            book.save();
        }
        Intent intent = new Intent(this, BaseStartActivity.getWorkingStartActivity());
        // FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing start screen in the task, and
        // finish removes the designer as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void backToHomeFromSettings() {
        // Leaving from settings takes the same save-and-go-home path.
        backToHome();
    }

    public boolean isNeedShowBack() {
        // The arrow is shown exactly while the page editor is added.
        return isEditFragmentShown();
    }

    public boolean isNeedShowOK() {
        // The tick is shown exactly while the background menu is the top entry and presented.
        return isBackgroundColorMenuPresent();
    }

    public void showHomeAsUp() {
        ActionBar bar = getSupportActionBar();
        if (drawerToggle != null) {
            // The drawer indicator is turned off so the action bar's own home-as-up arrow shows; a
            // null indicator restores the default arrow.
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(!menuIconHidden);
            bar.setHomeAsUpIndicator(null);
        }
        invalidateOptionsMenu();
    }

    public void showHomeAsOK() {
        ActionBar bar = getSupportActionBar();
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(!menuIconHidden);
            // Same as showHomeAsUp but with the tick drawable as the indicator.
            bar.setHomeAsUpIndicator(R.drawable.ic_action_tick);
        }
        invalidateOptionsMenu();
    }

    /**
     * Back to the drawer icon once neither Back nor OK is needed.
     */
    private void showHomeAsDrawer() {
        // The editor wins over the background menu: with both open the arrow is shown, not the
        // tick.
        if (isNeedShowBack()) {
            showHomeAsUp();
        } else if (isNeedShowOK()) {
            showHomeAsOK();
        } else {
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(true);
            }
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(!menuIconHidden);
                bar.setHomeAsUpIndicator(null);
            }
            invalidateOptionsMenu();
        }
    }

    public PageMenuStack getMenuManager() {
        return menuManager;
    }

    public void showCommonMenu(boolean show, MenuViewPresenter.MenuViewAnimationListener listener) {
        // Nothing happens before onCreate has made the common menu.
        if (commonMenuView == null) {
            return;
        }
        if (show) {
            // Showing always pushes a new entry, with no check that the common menu is already on
            // the stack.
            PageMenuStack.MenuEntry entry = new PageMenuStack.MenuEntry();
            entry.setType(MENU_TYPE_COMMON);
            entry.setMenuView(commonMenuView);
            menuManager.pushMenuView(this, entry, listener);
        } else if (commonMenuView.isMenuViewPresented()) {
            // Hiding only dismisses a presented view; the stack itself is not popped here.
            commonMenuView.dissMiss(true, listener);
        }
    }

    public boolean isBackgroundColorMenuPresent() {
        // All three must hold: the view exists, type 2 is on top of the stack, and the view
        // reports itself presented.
        return backgroundMenuView != null && menuManager.getCurMenuType() == MENU_TYPE_BACKGROUND
                && backgroundMenuView.isMenuViewPresented();
    }

    /**
     * Shows the background colour menu over the common one, or pops it again; the colours go to
     * the fragment that is showing.
     */
    public void showBackgroundcolorMenu(boolean show) {
        if (show) {
            // A second show while the menu is up is ignored, so the stack never gets two
            // background entries.
            if (isBackgroundColorMenuPresent()) {
                return;
            }
            // A new view is made each time, so its colour listener is always the fragment showing
            // now: the editor if added, otherwise the spreads.
            backgroundMenuView = WDBackgroundColorAndPatternMenuView.createInstance(this);
            if (isEditFragmentShown()) {
                backgroundMenuView.setOnColorSelectedListener(editPageFragment);
            } else {
                backgroundMenuView.setOnColorSelectedListener(designFragment);
            }
            PageMenuStack.MenuEntry entry = new PageMenuStack.MenuEntry();
            entry.setType(MENU_TYPE_BACKGROUND);
            entry.setMenuView(backgroundMenuView);
            menuManager.pushMenuView(this, entry);
            // Only the visible spread fragment is laid out again for the new menu's height; in the
            // editor this is skipped.
            if (!isEditFragmentShown() && designFragment != null) {
                designFragment.updateLayoutByMenuSwitch(backgroundMenuView);
            }
        } else if (isBackgroundColorMenuPresent()) {
            // Popping only while the menu is on top keeps another menu from being popped by
            // mistake.
            menuManager.popMenuView(this);
            backgroundMenuView = null;
            if (!isEditFragmentShown() && designFragment != null) {
                designFragment.updateLayoutByMenuSwitch(commonMenuView);
            }
        }
        showHomeAsDrawer();
    }

    public void updateBackgroundColorInAllFragment(BackgroundSpec backgroundSpec) {
        if (designFragment != null) {
            // Both fragments get the colour, even the hidden one, and the change marks the book
            // dirty until the next save.
            designFragment.setSelectedBgColor(backgroundSpec);
        }
        if (editPageFragment != null) {
            editPageFragment.setSelectedBgColor(backgroundSpec);
        }
        setDirty(true);
    }

    public void showEditPageFragment(EditPageFragment.PageViewInfo pageViewInfo) {
        // A second open while editing is ignored, as is an info without a page view.
        if (isEditFragmentShown() || pageViewInfo == null || pageViewInfo.pageView == null) {
            return;
        }
        lastClickedPageIndex = pageViewInfo.pageView.getPageIndex();
        // Each edit session starts with no deletions recorded.
        pagesDeleted = false;
        showCommonMenu(false, null);
        editPageFragment = new EditPageFragment();
        editPageFragment.setParamPageViewInfo(pageViewInfo);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Hiding rather than removing keeps the spreads' state; commitNow makes the editor added
        // before the edit menu is bound to it and before showHomeAsDrawer checks it.
        ft.hide(designFragment);
        ft.add(R.id.design_fragment_container, editPageFragment);
        ft.commitNow();
        showEditMenu(true, pageViewInfo.pageView.getWDPage());
        showHomeAsDrawer();
    }

    public boolean isEditFragmentShown() {
        return editPageFragment != null && editPageFragment.isAdded();
    }

    /**
     * Back from the page editor; the editor tells which page to show through
     * dismissEditPageFragment.
     */
    private void closeEditPageFragment() {
        // If the editor does not close itself, it is closed here with -1, so the spreads stay
        // where they were.
        if (!editPageFragment.backFromEditPage(null)) {
            dismissEditPageFragment(-1);
        }
    }

    /**
     * Closes the page editor and shows the spreads again, at the page of pageIndex when it is not
     * -1.
     */
    public void dismissEditPageFragment(int pageIndex) {
        // A second call after the editor is gone does nothing.
        if (editPageFragment == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Removed and the spreads shown in one synchronous commit, so isEditFragmentShown is false
        // from here on.
        ft.remove(editPageFragment);
        ft.show(designFragment);
        ft.commitNow();
        editPageFragment = null;
        // Dropping the session's menus makes the next session create them again, bound to the new
        // editor.
        editMenuView = null;
        editPhotoMenuView = null;
        coverColorMenuView = null;
        // After the clear, the common menu pushed next is the only entry on the stack.
        menuManager.clearAllMenuView();
        showCommonMenu(true, null);
        if (designFragment != null) {
            if (pageIndex >= 0) {
                lastClickedPageIndex = pageIndex;
                designFragment.notifyFlipToPageByIndex(pageIndex);
            }
            // After deletions the spreads reload all data; otherwise a lighter refresh is enough.
            if (pagesDeleted) {
                designFragment.notifyDataUpdated();
            } else {
                designFragment.doUIRefresh(true);
            }
        }
        pagesDeleted = false;
        showHomeAsDrawer();
    }

    /**
     * "Done" in the page editor: the book is saved before going back.
     */
    public void performBackPressedByDone() {
        // Saved first, then Back closes the topmost layer, normally the editor.
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book != null) {
            book.save();
        }
        dirty = false;
        performBackPressed();
    }

    public void setDirtyAfterDelete(boolean dirty) {
        setDirty(dirty);
        if (dirty) {
            // Only true records a deletion; false leaves pagesDeleted as it was.
            pagesDeleted = true;
        }
    }

    public void setCurrentPageIndex(int pageIndex) {
        lastClickedPageIndex = pageIndex;
    }

    public void notifyDataUpdated() {
        if (designFragment != null) {
            designFragment.notifyDataUpdated();
        }
    }

    /**
     * The edit menu of the page (type 1); it acts on the page editor.
     */
    public void showEditMenu(boolean show, WDPage page) {
        if (show) {
            // The edit menu is made once per session and reloaded with the page afterwards; each
            // show pushes a new entry.
            if (editMenuView == null) {
                editMenuView = WDEditMenuView.createInstance(this, page);
                editMenuView.setPhotoBookFragmentObj(editPageFragment);
            } else {
                editMenuView.reloadData(page);
            }
            PageMenuStack.MenuEntry entry = new PageMenuStack.MenuEntry();
            entry.setType(MENU_TYPE_EDIT);
            entry.setMenuView(editMenuView);
            menuManager.pushMenuView(this, entry);
        } else if (editMenuView != null && editMenuView.isMenuViewPresented()) {
            // Hiding dismisses the view but leaves its entry, which goes when the stack is cleared
            // on closing the editor.
            editMenuView.dissMiss(true);
        }
    }

    /**
     * The photo menu (replace, rotate, flip, filter) while a photo is edited in its slot.
     */
    public void showEditPhotoMenu(boolean show) {
        if (show) {
            if (editPhotoMenuView == null) {
                // Made once per session, with the editor as the target of its actions.
                editPhotoMenuView = WDEditPhotoMenuView.createInstance(this, editPageFragment);
            }
            PageMenuStack.MenuEntry entry = new PageMenuStack.MenuEntry();
            entry.setType(MENU_TYPE_EDIT_PHOTO);
            entry.setMenuView(editPhotoMenuView);
            menuManager.pushMenuView(this, entry);
        } else if (menuManager.getCurMenuType() == MENU_TYPE_EDIT_PHOTO) {
            menuManager.popMenuView(this);
        }
    }

    /**
     * The cover colour menu for the cover page; the colours go to the page editor.
     */
    public void showCoverColorMenu(boolean show, WDPage page) {
        if (show) {
            // A new view on every show, like the background menu, bound to the editor.
            coverColorMenuView = WDCoverColorMenuView.createInstance(this, page);
            coverColorMenuView.setOnColorSelectedListener(editPageFragment);
            PageMenuStack.MenuEntry entry = new PageMenuStack.MenuEntry();
            entry.setType(MENU_TYPE_COVER_COLOR);
            entry.setMenuView(coverColorMenuView);
            menuManager.pushMenuView(this, entry);
        } else if (menuManager.getCurMenuType() == MENU_TYPE_COVER_COLOR) {
            menuManager.popMenuView(this);
            coverColorMenuView = null;
        }
    }

    public void resetEditMenu(WDPage page) {
        if (editMenuView != null) {
            editMenuView.resetTextMenu(page);
        }
    }

    /**
     * Turns the edit menu's items on or off, in the menu's order, with the items of the page now
     * shown (a swipe in the editor may have brought a cover).
     */
    public void updateEditMenu(WDPage page, boolean... enabled) {
        if (editMenuView == null) {
            return;
        }
        // Example: updateEditMenu(page, true, false) enables item 0 and disables item 1; items
        // past the array length keep their state.
        for (int i = 0; i < enabled.length; i++) {
            editMenuView.enableItem(i, enabled[i]);
        }
        editMenuView.reloadData(page);
    }

    public void enableBottomMenubar(WDPage page, boolean enable) {
        if (editMenuView != null) {
            // Turns the whole menu on or off and reloads its current data; the page argument is
            // not passed on.
            editMenuView.enable(enable);
            editMenuView.reloadData();
        }
    }

    /**
     * Height of the menu at the bottom while a page is edited.
     */
    public int getEditMenuHeight() {
        PageMenuStack.MenuEntry entry = menuManager.getCurMenuInfo();
        // Example: with the background menu on top, its height is returned; failing any entry, the
        // edit menu's, and last one line height converted from dp.
        if (entry != null && entry.getMenuView() != null) {
            return entry.getMenuView().getMenuTotalHeightInPixels();
        }
        if (editMenuView != null) {
            return editMenuView.getMenuTotalHeightInPixels();
        }
        return DeviceUtils.dipToPixels(this, WDEditMenuView.lineHeight);
    }

    public void rememberLastClickedPageIndex(int pageIndex) {
        lastClickedPageIndex = pageIndex;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Before checkout: a front cover with neither photo nor caption is pointed out first, and the
     * user may go on or go back and fill it.
     */
    public void coverPhotoAndCaptionAlert() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book == null) {
            return;
        }
        WDPage cover = book.getPageCoverFront();
        // No book returns at once; a missing cover or one with a photo or caption goes straight to
        // checkout.
        if (cover != null && !cover.hasPhotoOrCaptionAdded()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.TXT_TITLE_EDITCOVER)
                    .setMessage(R.string.TXT_MSG_COVER_PHOTO_AND_CAPTION_EMPTY)
                    .setPositiveButton(R.string.TXT_CHECKOUT, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToCheckout();
                        }
                    })
                    .setNegativeButton(R.string.TXT_CANCEL, null)
                    .create().show();
        } else {
            goToCheckout();
        }
    }

    private void goToCheckout() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        // Saved so the checkout screen sees the latest pages; the designer is not finished and
        // stays under it.
        book.save();
        Intent intent = new Intent(this, WDChooseYourPhotoBookAcitivity.class);
        intent.putExtra("bookID", book.getUUID());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    public boolean isShowTutorial() {
        // Shown until the "design_tutorial_shown" preference is set, which happens only in
        // hideTutorial.
        return !PreferenceStore.instance().getBoolean("design_tutorial_shown", false);
    }

    /**
     * Dims the screen under the tutorial hint; a tap anywhere closes the tutorial for good.
     */
    public void showTutorialBg() {
        if (tutorialLayer != null) {
            return;
        }
        FrameLayout layer = new FrameLayout(this);
        // 0x99000000 is black at alpha 0x99 in ARGB, a translucent dim layer.
        layer.setBackgroundColor(0x99000000);
        // Clickable so taps stop at the layer and do not reach the views beneath.
        layer.setClickable(true);
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTutorial();
            }
        });
        ViewGroup root = (ViewGroup) findViewById(R.id.container);
        // Added last and full size to the container, so it lies above its other children.
        root.addView(layer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        tutorialLayer = layer;
    }

    /**
     * Shows the hint beside the point (x, y) of the given size; with no size the hint is centred.
     */
    public void showTutorial(View anchorView, Adapter adapter, int x, int y, float width, float height) {
        if (tutorialLayer == null) {
            showTutorialBg();
        }
        TextView hint = new TextView(this);
        hint.setTextColor(0xffffffff);
        // With no anchor view the design-page text is used, otherwise the arrange-page text.
        hint.setText(RegionHelper.getString(anchorView == null ? R.string.TXT_TUTORIAL_DESIGN_PAGE
                : R.string.TXT_TUTORIAL_ARRANGE_PAGE));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        if (width > 0 || height > 0) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // Example: x=300, y=200, width=100, height=80 gives leftMargin 250 and topMargin 240;
            // a negative left is clamped to 0.
            params.leftMargin = Math.max(0, (int) (x - width / 2));
            params.topMargin = (int) (y + height / 2);
        } else {
            // With neither size positive the hint is centred on the layer.
            params.gravity = Gravity.CENTER;
        }
        ((FrameLayout) tutorialLayer).addView(hint, params);
    }

    private void hideTutorial() {
        if (tutorialLayer != null) {
            ((ViewGroup) tutorialLayer.getParent()).removeView(tutorialLayer);
            tutorialLayer = null;
        }
        // The flag is stored even when no layer was shown, so isShowTutorial is false from then
        // on.
        PreferenceStore.instance().putBoolean("design_tutorial_shown", true);
        if (menuIconHidden) {
            menuIconHidden = false;
            // Once the tutorial is closed, the home icon is worked out again for the current
            // state.
            showHomeAsDrawer();
        }
    }

    /**
     * Hides the home icon while the tutorial is shown.
     */
    public void hideMenuIcon() {
        // Stays hidden until hideTutorial clears the flag, even if other routines run meanwhile.
        menuIconHidden = true;
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Lets the user pick a photo for the page, as the arrange screen does; WDSelectCoverActivity's
     * result comes back as request 1006.
     */
    public void doPopupSelectPhotoPicker(final WDPage page) {
        // Started from this activity, so 1006 >> 16 is 0 and onActivityResult hands the result to
        // the fragment that is showing.
        WDArrangePageActivity.doPopupSelectPhotoPicker(this, page);
    }
}
