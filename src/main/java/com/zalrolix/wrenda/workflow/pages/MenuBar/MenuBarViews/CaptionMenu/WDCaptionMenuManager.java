/*
 * Coordinates two caption tab menus built from the same tab set: a main menu whose tabs carry no
 * content panels, and a compact menu whose tabs open font, size, color and alignment panels. Both
 * menus report tab taps back here. The manager then swaps which menu is shown and tells the
 * caption editor either to start text editing or to hide the keyboard. Caption edits from the
 * compact menu's panels also come back here; they are forwarded to the CaptionEditListener and
 * then pushed into both menus so their icons and selections agree. show presents the main menu,
 * but first syncs both menus from the editor's current caption.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.CaptionFont;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewPresenter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionEditListener;

public class WDCaptionMenuManager extends WDMenuViewBase implements WDCaptionMenuTabView.CaptionChangeListener, WDCaptionMenuTabView.MenuItemListener {

    // UI
    private LayoutChangedListener   layoutListener = null;
    /**
     * Kept for the deferred show calls in onItemMenuSelected, which run on a later message rather
     * than inside the tap handler.
     */
    Activity                        activity = null;
    WDCaptionMenuTabView            compactMenu = null;
    WDCaptionMenuTabView            mainMenu = null;

    // Data
    CaptionEditListener             captionEditor = null;
    /**
     * Passed as the two-tab flag to both menus. When it is set, only the text and font tabs exist,
     * so show skips the color, align and size syncs.
     */
    boolean                         restrictedMode = false;



    /**
     * Receives the tab index after every tab tap, so the host can adjust its layout for the chosen
     * tab.
     */
    public interface LayoutChangedListener {
        void onLayoutChanged(int layout);
    }
    public void setLayoutChangedListener(LayoutChangedListener listener)
    {
        layoutListener = listener;
    }


    public WDCaptionMenuManager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public WDCaptionMenuManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    //==============================================================================================
    // WDCaptionMenuManager
    //      A MenuBar view which holds two Caption menus sharing the same tabs: a main menu
    //      without menu views, and a compact menu whose tabs open menu views. Selecting a tab
    //      switches between the two.
    //
    //      The tabs are:
    //          (1) CaptionEdit where user can use keyboard to update caption text
    //          (2) TextFont menu that edit text font
    //          (3) TextSize menu that edit text font size
    //          (4) TextColor menu that edit text color
    //          (5) TextAlign menu that edit text alignment

    public WDCaptionMenuManager(Activity activity, int[] colors, CaptionEditListener listener, boolean bendSizeMenu) {
        this(activity, colors, listener, bendSizeMenu, false);
    }

    /**
     * The compact menu gets a content height that depends on orientation, while the main menu gets
     * 0, so none of its tabs build a panel. The manager itself is set to GONE; only the two menus
     * it owns are presented.
     */
    public WDCaptionMenuManager(Activity activity, int[] colors, CaptionEditListener listener, boolean bendSizeMenu, boolean restrictMode) {
        super(activity);

        this.activity = activity;
        this.captionEditor = listener;
        this.restrictedMode = restrictMode;

        if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            compactMenu = WDCaptionMenuTabView.createInstance(activity, colors,
                    WDCaptionMenuTabView.LANDSCAPE_CONTENT_DP, WDCaptionMenuManager.this, bendSizeMenu, restrictMode);
        } else {
            compactMenu = WDCaptionMenuTabView.createInstance(activity, colors,
                    WDCaptionMenuTabView.PORTRAIT_CONTENT_DP, WDCaptionMenuManager.this, bendSizeMenu, restrictMode);
        }
        compactMenu.setOnMenuListener(this);

        mainMenu = WDCaptionMenuTabView.createInstance(activity, colors, 0, WDCaptionMenuManager.this, bendSizeMenu, restrictMode);
        mainMenu.setOnMenuListener(this);
        this.setVisibility(GONE);
    }

    /**
     * Dismissing a visible compact menu first and resetting the main menu to tab 0 makes every
     * show start on the text-edit tab. The animation listener is given only to the main menu.
     */
    @Override
    public void show(Activity activity, boolean animated, final MenuViewPresenter.MenuViewAnimationListener listener) {

        // hide compact menu view if it's showing
        if (compactMenu.isMenuViewPresented()) {
            compactMenu.dissMiss(true);
        }

        // reset selection of MainMenu
        mainMenu.setSelectedIndex(0);

        // sync everyone for color
        if (!restrictedMode){
            compactMenu.setColorMenuColor(DeviceUtils.colorWithHexString(captionEditor.getCaptionColor()));
            mainMenu.setColorMenuColor(DeviceUtils.colorWithHexString(captionEditor.getCaptionColor()));
        }

        // sync everyone for align text
        if (!restrictedMode){
            compactMenu.setAlignMenuText(captionEditor.getCaptionAlgin());
            mainMenu.setAlignMenuText(captionEditor.getCaptionAlgin());
        }

        // sync everyone for caption font
        compactMenu.setFontMenuFont(captionEditor.getCaptionFont());
        mainMenu.setFontMenuFont(captionEditor.getCaptionFont());

        // sync everyone for caption size
        if (!restrictedMode) {
            compactMenu.setSizeMenuSize(captionEditor.getCaptionSize());
            mainMenu.setSizeMenuSize(captionEditor.getCaptionSize());
        }

        // show
        mainMenu.show(activity, animated, listener);
    }

    /**
     * The same animation listener is handed to both menus.
     */
    @Override
    public void dissMiss(boolean animated, MenuViewPresenter.MenuViewAnimationListener listener) {
        compactMenu.dissMiss(animated, listener);
        mainMenu.dissMiss(animated, listener);
    }


    //----------------------------------------------------------------
    // Method defined by interface MenuItemListener

    @Override
    public void onItemMenuSelected(WDMenuViewBase menu, int index) {

        // Tab 0 is the text-edit tab. If the main menu is up, the tap only starts text editing. If
        // the compact menu is up, it is dismissed and the main menu is shown on a later
        // message-loop pass, after the dismissal has begun.
        if (index == 0) {
            if (mainMenu.isMenuViewPresented()) {
                captionEditor.onClickText();
                if (mainMenu.getSelectedIndex()!=0){
                    mainMenu.setSelectedIndex(0);
                }
            } else if (compactMenu.isMenuViewPresented()) {
                compactMenu.dissMiss(true);
                // show the main menu once the compact menu has been dismissed
                new Handler().post(new Runnable() {
                                       @Override
                                       public void run() {
                                           mainMenu.show(activity, true);
                                       }
                                   });
                if (mainMenu.getSelectedIndex()!=0){
                    mainMenu.setSelectedIndex(0);
                }

                captionEditor.onClickText();
            }

            // Runs in both branches, and also when neither menu is presented, so the compact menu
            // is hidden whenever text editing is chosen.
            compactMenu.setVisibility(View.GONE);

        } else if (index == 1 || index == 2 || index == 3 || index == 4) {
            // Tabs 1 to 4 open panels, so the keyboard is hidden first. Coming from the main menu,
            // the swap to the compact menu is delayed by 240 ms. The compact menu's selected tab
            // is set right away so it opens on the tapped panel.
            captionEditor.hideViewSoftKeyboard();

            if (mainMenu.isMenuViewPresented()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainMenu.dissMiss(true);
                        compactMenu.show(activity, true);
                    }
                }, 240);

                if (compactMenu.getSelectedIndex() != index){
                    compactMenu.setSelectedIndex(index);
                }

            } else if (compactMenu.isMenuViewPresented()) {
                if (compactMenu.getSelectedIndex() != index){
                    compactMenu.setSelectedIndex(index);
                }
            }

        }

        // tab is switched, update the layout
        if (layoutListener != null) {
            // Called for every index, including values outside 0 to 4.
            layoutListener.onLayoutChanged(index);
        }

        // resync both font menus with the caption's current font
        if (index == 1) {
            // Tab 1 is the font tab. Opening it reapplies the editor's current font to both menus,
            // so a font changed elsewhere shows as selected.
            compactMenu.setFontMenuFont(captionEditor.getCaptionFont());
            mainMenu.setFontMenuFont(captionEditor.getCaptionFont());
        }

    }

    //----------------------------------------------------------------
    // Method defined by interface CaptionChangeListener

    @Override
    public void onTextColorChanged(String hexColor) {
        // Each change handler first hands the new value to the editor and then updates both menus.
        // For example, tapping a color swatch recolors the color indicators of both the compact
        // and the main menu to that same value.
        captionEditor.onClickTextColor(hexColor);
        compactMenu.setColorMenuColor(DeviceUtils.colorWithHexString(hexColor));
        mainMenu.setColorMenuColor(DeviceUtils.colorWithHexString(hexColor));
    }

    @Override
    public void onTextSizeChanged(WDCaption.TextSize size) {
        captionEditor.onClickTextSize(size);
        compactMenu.setSizeMenuSize(size);
        mainMenu.setSizeMenuSize(size);
    }

    @Override
    public void onTextFontChanged(CaptionFont font, CaptionFont title) {
        captionEditor.onClickTextName(font, title);
        compactMenu.setFontMenuFont(font);
        mainMenu.setFontMenuFont(font);
    }

    @Override
    public void onTextAlignChanged(WDCaption.Alignment alignment) {
        captionEditor.onClickTextAlign(alignment);
        compactMenu.setAlignMenuText(alignment);
        mainMenu.setAlignMenuText(alignment);
    }
}
