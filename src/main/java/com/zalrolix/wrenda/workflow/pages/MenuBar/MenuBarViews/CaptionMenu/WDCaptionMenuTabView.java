/*
 * Builds one caption tab menu: a row of tab icons, each optionally paired with a content panel,
 * which the WDMenuTabView base reads through an adapter created in createInstance. The constructor
 * records orientation and heights, then initItems fills menuItems in tab order. Panel edits go
 * straight to the CaptionChangeListener, while tab taps come back through onTabSelected to the
 * MenuItemListener. Setters let the owner push the caption's current color, alignment, font and
 * size into the matching icons and panels. A content height of 0 yields a tab row with no panels.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.CaptionFont;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleColorButton;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuTabItem;

import java.util.ArrayList;
import java.util.List;

public class WDCaptionMenuTabView extends WDMenuTabView implements WDMenuTabView.OnTabChangeListener {

    // UI
    protected List<MenuTabItem> menuItems = null;
    /**
     * Heights in dp. In portrait at density 2.0, the 38 dp header is 76 px and the 220 dp panel is
     * 440 px.
     */
    public static int PORTRAIT_HEADER_DP    = 38;
    public static int PORTRAIT_CONTENT_DP   = 220;
    public static int LANDSCAPE_HEADER_DP   = 28;
    public static int LANDSCAPE_CONTENT_DP  = 120;
    /**
     * Full tab count. The adapter reports fewer tabs when some are left out.
     */
    private static int  ITEM_COUNT  = 5;
    /**
     * Static, so it is shared by every instance and holds the value set by whichever instance was
     * constructed most recently.
     */
    private static int  headerHeightDp;         // Header of menu-tab (Menu Row) height/width
    /**
     * 0 means no panels. The constructor replaces any other value with the current orientation's
     * constant.
     */
    private int         contentHeightDp;        // Content of menu-tab (menu view) height/width

    private Configuration       configuration;
    /**
     * Set only when the color panel is built. setColorMenuColor uses it to mark the chosen swatch.
     */
    private WDTextColorMenuSubView colorSubView;
    /**
     * Shows the current color. It stays null when the two-tab layout returns early from initItems.
     */
    private WDCircleColorButton colorButton;
    /**
     * Icon of the align tab. Its image is applied as a background by setAlignMenuText rather than
     * at build time.
     */
    private ImageView           alignIcon;

    // Data
    private MenuItemListener itemListener;
    private CaptionChangeListener captionListener;

    public interface MenuItemListener {
        void onItemMenuSelected(WDMenuViewBase menu, int index);
    }

    public interface CaptionChangeListener{
        void onTextColorChanged(String newColor);
        void onTextSizeChanged(WDCaption.TextSize newSize);
        void onTextFontChanged(CaptionFont newFont, CaptionFont title);
        void onTextAlignChanged(WDCaption.Alignment align);
    }

    /**
     * The caller's contentHeight only decides between panels and no panels: any nonzero value, for
     * example 120, becomes 220 in portrait. bendColorMenu is the two-tab flag.
     */
    private WDCaptionMenuTabView(Context context, int[] colors, int contentHeight, CaptionChangeListener captionListener, boolean bendSizeMenu, boolean bendColorMenu) {
        super(context);

        this.captionListener = captionListener;
        contentHeightDp = contentHeight;

        configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            headerHeightDp = PORTRAIT_HEADER_DP;
            if (contentHeight != 0) {
                contentHeightDp = PORTRAIT_CONTENT_DP;
            }
        }else {
            headerHeightDp = LANDSCAPE_HEADER_DP;
            if (contentHeight != 0) {
                contentHeightDp = LANDSCAPE_CONTENT_DP;
            }
        }

        initItems(context, colors, bendSizeMenu, bendColorMenu);
    }

    void setOnMenuListener(MenuItemListener listener) {
        this.itemListener = listener;
    }

    /**
     * The adapter derives the tab count from the same flags initItems uses, so the counts match: 2
     * tabs when bendColorMenu is set, 4 when only bendSizeMenu is set, otherwise 5. Its content
     * height is the argument passed in, not the adjusted field. The view registers itself as its
     * own tab listener so taps reach onTabSelected.
     */
    public static WDCaptionMenuTabView createInstance(Context context, int[] colors, int contentHeight, CaptionChangeListener captionListener, boolean bendSizeMenu, boolean bendColorMenu) {
        final WDCaptionMenuTabView tabView = new WDCaptionMenuTabView(context, colors, contentHeight, captionListener, bendSizeMenu, bendColorMenu);
        tabView.setMenuTabViewAdapter(new MenuTabViewAdapter() {

            @Override
            public int getMenuTabHeaderHeight() {
                return headerHeightDp;
            }

            @Override
            public int getMenuTabContentHeight() {
                return contentHeight;
            }

            @Override
            public int getNumberOfMenuItems() {
                if (bendColorMenu) {
                    return 2;
                }

                if (bendSizeMenu) {
                    return ITEM_COUNT - 1;
                }

                return ITEM_COUNT;
            }

            @Override
            public MenuTabItem getMenuTabViewItemWithTabIndex(int index) {
                return tabView.getMenuTabViewItem(index);
            }
        });
        tabView.setOnTabChangeListener(tabView);
        return tabView;
    }

    //----------------------------------------------------------------
    // Method defined by abstract class WDMenuTabView

    public MenuTabItem getMenuTabViewItem(int index) {
        // An out-of-range index returns null instead of throwing.
        if (index < 0 || index >= menuItems.size()) {
            return null;
        }
        return menuItems.get(index);
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // Example: in landscape with panels, this is 28 + 120 = 148 dp before conversion to
        // pixels.
        return getMenuHeaderHeightInPixels() + getMenuContentHeightInPixels();     // HeaderHeight (Menu Bar) plus content
    }

    public int getMenuHeaderHeightInPixels() {
        return DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), headerHeightDp);             // Just HeaderHeight (Menu Bar)
    }
    public int getMenuContentHeightInPixels() {
        return DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), contentHeightDp);             // Just ContentHeight (menu view)
    }

    //----------------------------------------------------------------
    // Initialization: Create MenuViews for each MenuTabItem

    private void initItems(Context context, int[] colors,  boolean bendSizeMenu, boolean bendColorMenu) {

        // Tabs are appended in display order, so a tab's list index equals its tab index: 0 is
        // text, 1 is font, then size, color and align, with size skipped when bendSizeMenu is set.
        menuItems = new ArrayList<MenuTabItem>();

        // (1) First menu item: Tab only, has no menu view
        MenuTabItem item0 = new MenuTabItem();
        ImageView iv0 = new ImageView(context);
        iv0.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv0.setImageResource(R.drawable.menu_icon_text);
        item0.iconView = iv0;
        item0.contentView = null;
        menuItems.add(item0);

        // (2) Menu item 1, Caption Text Font menu tab & menu view
        MenuTabItem item1 = new MenuTabItem();
        // With no content height the tab stays icon-only; this is the main menu's case.
        if (contentHeightDp == 0) {
            item1.contentView = null;
        } else {
            WDTextFontMenuSubView menuView = new WDTextFontMenuSubView(context);
            menuView.setOnCaptionChangeListener(captionListener);
            item1.contentView = menuView;
        }
        ImageView iv1 = new ImageView(context);
        iv1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv1.setImageResource(R.drawable.menu_icon_fontname);
        item1.iconView = iv1;
        menuItems.add(item1);

        // (3) SHORTCUT if we have bendColorMenu flag set: do not create following views
        if (bendColorMenu){
            // The two-tab layout stops here, which leaves colorSubView, colorButton and alignIcon
            // null.
            return;
        }

        // (4) Menu item 2, Caption Text SIZE menu tab & menu view
        if (!bendSizeMenu) {
            MenuTabItem item2 = new MenuTabItem();
            if (contentHeightDp == 0) {
                item2.contentView = null;
            } else {
                WDTextSizeMenuSubView menuView = new WDTextSizeMenuSubView(context);
                menuView.setOnCaptionChangeListener(captionListener);
                item2.contentView = menuView;
            }
            ImageView iv2 = new ImageView(context);
            iv2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv2.setImageResource(R.drawable.menu_icon_fontsize);
            item2.iconView = iv2;
            menuItems.add(item2);
        }

        // (5) Menu item 3, Caption Text COLOR menu tab & menu view
        MenuTabItem item3 = new MenuTabItem();
        if (contentHeightDp == 0) {
            item3.contentView = null;
        } else {
            WDTextColorMenuSubView menuView = new WDTextColorMenuSubView(context, colors);
            menuView.setOnCaptionChangeListener(captionListener);
            colorSubView = menuView;

            item3.contentView = menuView;
        }
        ImageView iv3 = new ImageView(context);
        iv3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv3.setImageResource(R.drawable.menu_icon_paint_bucket);
        item3.iconView = iv3;
        menuItems.add(item3);

        // (5.5) EXTRA: a circled colored button that keeps the current color, not attached to any tab
        colorButton = new WDCircleColorButton(context, Color.BLACK);
        colorButton.setFocusable(false);
        colorButton.setClickable(false);

        // (6) Menu item 4, Caption Text ALIGN menu tab & menu view
        MenuTabItem item4 = new MenuTabItem();
        if (contentHeightDp == 0) {
            item4.contentView = null;
        } else {
            WDTextAlignMenuSubView menuView = new WDTextAlignMenuSubView(context);
            menuView.setOnCaptionChangeListener(captionListener);
            item4.contentView = menuView;
        }
        // No image is set here; setAlignMenuText later applies the matching icon as the
        // background.
        alignIcon = new ImageView(context);
        alignIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        item4.iconView = alignIcon;
        menuItems.add(item4);
    }

    //----------------------------------------------------------------
    // Setters - let caller update caption change from outside

    public void setColorMenuColor(int color){
        // Does nothing in the two-tab layout, where colorButton is null. The swatch is marked only
        // when a color panel exists, so the main menu updates just its button.
        if (colorButton!=null){
            colorButton.updateColor(color);

            if (colorSubView!=null){
                colorSubView.setSelected(color);
            }
        }
    }

    public void setAlignMenuText(WDCaption.Alignment alignment){

        // A null or unrecognized alignment falls back to the centered icon.
        if (alignment!=null && alignment == WDCaption.Alignment.LEFT){
            alignIcon.setBackgroundResource(R.drawable.menu_icon_alignleft);

        }else if(alignment!=null && alignment== WDCaption.Alignment.CERTER){
            alignIcon.setBackgroundResource(R.drawable.menu_icon_aligncenter);

        }else if(alignment!=null && alignment== WDCaption.Alignment.RIGHT){
            alignIcon.setBackgroundResource(R.drawable.menu_icon_alignright);

        }else {
            alignIcon.setBackgroundResource(R.drawable.menu_icon_aligncenter);
        }

        // The align panel sits at index 4 when all five tabs exist and at index 3 when the size
        // tab is left out, so both indices are tried. A failed cast, a missing index or a null
        // panel is ignored.
        try {
            ((WDTextAlignMenuSubView) menuItems.get(4).contentView).setCurrentAlign(alignment);
        }catch(Exception e){
            // no-op
        }

        try {
            ((WDTextAlignMenuSubView) menuItems.get(3).contentView).setCurrentAlign(alignment);
        }catch(Exception e){
            // no-op
        }
    }

    /**
     * The font panel is always at index 1. In the main menu it is null, and the resulting
     * exception is ignored.
     */
    public void setFontMenuFont(CaptionFont font){
        try {
            ((WDTextFontMenuSubView) menuItems.get(1).contentView).setCurrentFont(font);
        }catch(Exception e){
            // no-op
        }
    }

    public void setSizeMenuSize(WDCaption.TextSize size){

        // Index 2 holds the size panel only when that panel was built. Otherwise the cast or call
        // fails and nothing changes.
        try {
            ((WDTextSizeMenuSubView) menuItems.get(2).contentView).setCurrentSize(size);
        }catch(Exception e){
            // no-op
        }
    }

    //----------------------------------------------------------------
    // Method defined by interface OnTabChangeListener

    @Override
    public void onTabSelected(int index) {
        // Forwards every tab tap with this view as the menu argument, so the owner can tell its
        // two menus apart.
        if (itemListener != null) {
            itemListener.onItemMenuSelected(this, index);
        }
    }


    /**
     * Recomputes the inherited pixel heights from the orientation captured at construction, keeps
     * a zero content height at 0 for panel-less menus, and then calls refreshItems.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // recompute header and content sizes for the current orientation
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            headerHeightPx = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), PORTRAIT_HEADER_DP);
            if (contentHeightPx != 0) {
                contentHeightPx = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), PORTRAIT_CONTENT_DP);
            }
        } else {
            headerHeightPx = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), LANDSCAPE_HEADER_DP);
            if (contentHeightPx != 0) {
                contentHeightPx = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), LANDSCAPE_CONTENT_DP);
            }
        }
        refreshItems();
    }

}
