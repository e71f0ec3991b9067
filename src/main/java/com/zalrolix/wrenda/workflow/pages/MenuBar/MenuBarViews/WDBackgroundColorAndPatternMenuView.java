/*
 * Builds the background picker menu from the list returned by getMenuList, with one circular
 * button per color, pattern or theme spec. createInstance fills menuViewItems and gives the base
 * menu an adapter over them. addItemsToUI then places the views in one scrolling row in landscape,
 * or in color, pattern and theme rows with a title each in portrait. updateItemsPosition works out
 * a side margin and spacing from the screen width, then a posted runnable sets each button's
 * margins inside its row. A click marks only that button as selected and passes its spec to the
 * listener, while show re-marks the button that matches the current photo book's background.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.AppLogger;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.SyncHorizontalScrollView;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewPresenter;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.Theme;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;

import java.util.ArrayList;
import java.util.List;

public class WDBackgroundColorAndPatternMenuView extends WDMenuView {
    /**
     * Receives the spec of the tapped button. It is registered through setOnColorSelectedListener,
     * which replaces any earlier listener.
     */
    public interface BackgroundColorSelectedListener {
        void onBackgroundColorSelected(BackgroundSpec bg);
    }

    /**
     * The adapter returns this as the menu line height; the field is static and public, so one
     * value serves every instance.
     */
    public static int lineHeightPixels = 64;

    /**
     * Number of specs in the menu list, which the adapter reports as the item count; it stays 0
     * when the list is null.
     */
    protected int backgroundCount = 0;
    /**
     * One item per spec, in list order, built once in createMenuViewItems and reused on every
     * reload.
     */
    protected List<MenuItem2> menuViewItems = null;

    private LinearLayout scrollsLayout;
    private SyncHorizontalScrollView colorScroll;
    private SyncHorizontalScrollView patternScroll;
    private SyncHorizontalScrollView themeScroll;

    private DeskRootView colorRow;
    private DeskRootView patternRow;
    private DeskRootView themeRow;

    /**
     * Per-type counts set in createMenuViewItems. getRowOfItem and getIndexInRow treat the first
     * colorItemCount indexes as colors, the next patternItemCount as patterns and the rest as
     * themes, so a button lands in its own type's row only when the list is grouped in that order.
     */
    private int colorItemCount = 0;
    private int patternItemCount = 0;
    private int themeItemCount = 0;

    /**
     * Portrait-only titles, one per row, indexed by the row number from getRowOfItem.
     */
    List<TextView> titleViews = new ArrayList<>();
    private FrameLayout titleLayout;
    /**
     * Measured height of the first title. It stays 0 until addItemsToUI runs in portrait, and it
     * raises the bar top and shifts button and title positions.
     */
    private int titleHeight = 0;

    /**
     * Title texts in row order: color, pattern, theme.
     */
    private int[] titleStringIds = {
            R.string.TXT_MENU_BACKGROUND_COLOR,
            R.string.TXT_MENU_BACKGROUND_PATTERN,
            R.string.TXT_MENU_BACKGROUND_THEME
    };

    private BackgroundColorSelectedListener colorSelectedListener;

    /**
     * The items must exist before the adapter is attached so that its count reflects
     * backgroundCount; an index outside the list gives a null item through getMenuViewItem.
     */
    public static WDBackgroundColorAndPatternMenuView createInstance(Context context) {
        final WDBackgroundColorAndPatternMenuView menuView = new WDBackgroundColorAndPatternMenuView(context);
        menuView.createMenuViewItems(context);

        menuView.setMenuViewAdapter(new MenuViewAdapter() {

            @Override
            public int getNumberOfMenuItems() {
                return menuView.backgroundCount;
            }

            @Override
            public int getMenuLineHeight() {
                return lineHeightPixels;
            }

            @Override
            public MenuItem2 getMenuViewItemWithItemIndex(int index) {
                return menuView.getMenuViewItem(index);
            }
        });

        return menuView;
    }

    public WDBackgroundColorAndPatternMenuView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout() {
        // Inflates the page layout into this view and caches its scroll views, row containers and
        // title layer; the other methods rely on these lookups having succeeded.
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.wd_menu_view_page_bg, this, true);

        scrollsLayout = (LinearLayout) findViewById(R.id.layout_scrolls);

        colorScroll = (SyncHorizontalScrollView) findViewById(R.id.scroll_color);
        patternScroll = (SyncHorizontalScrollView) findViewById(R.id.scroll_pattern);
        themeScroll = (SyncHorizontalScrollView) findViewById(R.id.scroll_theme);
        colorRow = (DeskRootView) findViewById(R.id.row_color);
        patternRow = (DeskRootView) findViewById(R.id.row_pattern);
        themeRow = (DeskRootView) findViewById(R.id.row_theme);

        titleLayout = (FrameLayout) findViewById(R.id.layout_title);
    }

    @Override
    public void reloadData() {
        // The same button views are reused across reloads, and Android will not add a view that
        // still has a parent. So the rows, titles and viewItemButtons are emptied, and the scrolls
        // reset to the start, before the base reload runs.
        colorRow.removeAllViews();
        patternRow.removeAllViews();
        themeRow.removeAllViews();

        titleLayout.removeAllViews();
        viewItemButtons.clear();

        colorScroll.scrollTo(0, 0);
        patternScroll.scrollTo(0, 0);
        themeScroll.scrollTo(0, 0);

        super.reloadData();
    }

    public void setOnColorSelectedListener(BackgroundColorSelectedListener listener) {
        colorSelectedListener = listener;
    }

    /**
     * Turns each spec into the button class for its type and counts each type for the row layout.
     */
    protected void createMenuViewItems(Context context) {
        menuViewItems = new ArrayList<MenuItem2>();
        BackgroundSpec[] list = getMenuList();
        // On a null list, menuViewItems stays empty and backgroundCount stays 0, so the menu shows
        // nothing.
        if (list == null || list.length < 0) {
            AppLogger.e("WDBackgroundColorAndPattern", "createMenuViewItems: menu data init error, no colors data");
            return;
        }

        backgroundCount = list.length;

        int nColor = 0;
        int nPattern = 0;
        int nTheme = 0;

        for (int i = 0; i < backgroundCount; i++) {
            WDCircleButton button = null;
            if (list[i].getType() == BackgroundSpec.BackgroundType.COLOR) {
                button = new WDCircleBgColorButton(context, (ColorBackground) list[i]);
                ++nColor;
            } else if (list[i].getType() == BackgroundSpec.BackgroundType.PATTERN) {
                button = new WDCirclePatternButton(context, (PatternBackground) list[i]);
                ++nPattern;
            } else if (list[i].getType() == BackgroundSpec.BackgroundType.THEME) {
                button = new WDCircleThemeButton(context, (Theme) list[i]);
                ++nTheme;
            }

            // Click path: mark only this button as selected, then pass its spec to the listener if
            // one is set.
            WDCircleButton.OnClickListener listener = new WDCircleButton.OnClickListener() {
                @Override
                public void onClick(WDCircleButton button) {
                    setSelected(button);
                    if (colorSelectedListener != null) {
                        colorSelectedListener.onBackgroundColorSelected(button.getWDBackground());
                    }
                }
            };
            button.clickListener = listener;

            // Starting size is 50dp square; updateItemsPosition later overwrites the gravity,
            // margins, width and height.
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                    DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 50),
                    DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 50));
            ((FrameLayout.LayoutParams) params).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            ((FrameLayout.LayoutParams) params).leftMargin = 0;
            button.setLayoutParams(params);

            // The menu item carries no data or label and has a listener that does nothing, because
            // clicks are handled by the button's own clickListener.
            MenuItem2 menuItem = new MenuItem2();
            menuItem.view = button;
            menuItem.data = null;
            menuItem.label = "";
            MenuItem2.MenuItemListener menuItemListener = new MenuItem2.MenuItemListener() {
                @Override
                public void onClick(MenuItem2 item) {
                }
            };
            menuItem.listener = menuItemListener;
            menuViewItems.add(menuItem);
        }
        colorItemCount = nColor;
        patternItemCount = nPattern;
        themeItemCount = nTheme;
    }

    protected BackgroundSpec[] getMenuList() {
        return DeveloperPreferences.getMenuList();
    }

    /**
     * Bounds-checked lookup: returns null rather than throwing for a negative or too-large index.
     */
    public MenuItem2 getMenuViewItem(int index) {
        if (index >= 0 && index < menuViewItems.size()) {
            return menuViewItems.get(index);
        } else {
            return null;
        }
    }

    /**
     * The shared WDCommonMenuView line height in dip, converted to pixels for the current display.
     */
    @Override
    public int getMenuTotalHeightInPixels() {
        return DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeightDip);
    }

    @Override
    public void show(Activity activity, boolean showAnimationEnabled, MenuViewPresenter.MenuViewAnimationListener listener) {
        super.show(activity, showAnimationEnabled, listener);

        // update the UI with the photoBook bg data
        BackgroundSpec bgSpec = PhotoBookManager.getInstance().getCurrentPhotoBook().getBookBg();
        // Marks only the buttons whose spec equals the current photo book's background and clears
        // the rest; a button with a null spec is always cleared.
        for (MenuItem2 menuItem : menuViewItems) {
            // set the selected flag
            if (menuItem.view instanceof WDCircleButton) {
                WDCircleButton circleBtn = (WDCircleButton) menuItem.view;
                if (circleBtn.getWDBackground() != null && circleBtn.getWDBackground().equals(bgSpec)) {
                    circleBtn.setSelected(true);
                } else {
                    circleBtn.setSelected(false);
                }
            }
        }
    }

    /**
     * Selects the given button and clears the button of every other item; each item view must be a
     * WDCircleButton for the cast to hold.
     */
    private void setSelected(WDCircleButton selectedButton) {
        selectedButton.setSelected(true);

        for (MenuItem2 item : menuViewItems) {
            WDCircleButton button = (WDCircleButton) item.view;
            if (button != selectedButton) {
                button.setSelected(false);
            }
        }
    }

    /**
     * Divisor for the spacing between the side margins. With 4.5 in portrait the span holds 3.5
     * spacings, so the fifth button's centre lies past the right margin and the row has to scroll
     * to show it.
     */
    private float getVisibleCountOneLine() {
        if (WrendaCommonUtils.isScreenLandscape(getContext())) {
            return 9.5f;
        } else {
            return 4.5f;
        }
    }

    @Override
    protected void addItemsToUI() {
        // Stops when items is null or holds fewer entries than itemCount, either of which would
        // break the loop below.
        if (items == null || itemCount > items.size()) {
            AppLogger.e("WDBackgroundColorAndPattern", "addItemsToUI: view items is null");
            return;
        }

        for (int i = 0; i < itemCount; i++) {
            // Landscape puts every button in colorRow in list order; portrait sends each one to
            // the row for its index range.
            if (WrendaCommonUtils.isScreenLandscape(getContext())) {
                MenuItem2 item = items.get(i);
                if (item.view != null) {
                    colorRow.addView(item.view);
                    viewItemButtons.add(item.view);
                }
            } else {
                int row = getRowOfItem(i);
                MenuItem2 item = items.get(i);
                if (item.view != null) {
                    if (row == 0) {
                        colorRow.addView(item.view);
                    } else if (row == 1) {
                        patternRow.addView(item.view);
                    } else if (row == 2) {
                        themeRow.addView(item.view);
                    }
                }
                viewItemButtons.add(item.view);
            }
        }

        // add the title
        if (!WrendaCommonUtils.isScreenLandscape(getContext())) {
            // The titles are rebuilt on each call because reloadData emptied titleLayout; three
            // are always created, whatever the item counts.
            titleViews.clear();
            for (int i = 0; i < 3; i++) {
                TextView title = new TextView(getContext());
                title.setText(titleStringIds[i]);
                title.setTextSize(11);
                title.setTextColor(getResources().getColor(R.color.clrWhite));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.leftMargin = 0;
                params.topMargin = 0;
                titleLayout.addView(title, params);

                titleViews.add(title);
            }

            // Measuring with unspecified specs gives the title's natural height before any layout
            // pass, and that height becomes titleHeight for bar and row sizing.
            titleViews.get(0).measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            titleHeight = titleViews.get(0).getMeasuredHeight();
        }
    }

    @Override
    public int getLines() {
        // One row in landscape; three rows (color, pattern, theme) in portrait.
        return WrendaCommonUtils.isScreenLandscape(getContext()) ? 1 : 3;
    }

    @Override
    protected Rect getMenuBarRect() {
        if (WrendaCommonUtils.isScreenLandscape(getContext())) {
            return super.getMenuBarRect();
        }

        // In portrait the bar grows upward by titleHeight to make room for the titles; for
        // example, a base top of 1500 with a 40px title becomes 1460.
        Rect rect = super.getMenuBarRect();

        rect.top = rect.top - titleHeight;

        return rect;
    }

    @Override
    protected void updateItemsPosition() {
        final DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double screenWidth = metrics.widthPixels;

        double buttonWidth = getIconOrViewWidth();
        int lineCount = this.getLines();
        double itemCountPerLine = itemCount / lineCount;

        // grow the side margin until the spacing is no wider than a button or less than twice the margin
        double leftMargin = buttonWidth * 0.5;
        double spacing = (screenWidth - leftMargin * 2.0) / (getVisibleCountOneLine() - 1.0f);
        // Example: 1080px wide, 100px buttons, portrait divisor 3.5. A margin of 50 gives spacing
        // 280 and ratio 5.6, so the margin grows. At 120 the spacing is 240 and the ratio is
        // exactly 2.0, so it still grows. At 121 the spacing is about 239.4 and the ratio about
        // 1.98, so the loop stops with leftMargin 121.
        while (spacing > buttonWidth && spacing * 1.0 / leftMargin >= 2.0) {
            leftMargin += 1.0;
            spacing = (screenWidth - leftMargin * 2.0) / (getVisibleCountOneLine() - 1.0f);
        }

        double finalSpacing = spacing;

        // Read before resizeRows; the posted runnable captures it and sets this menu's height from
        // it.
        Rect menuBarRect = getMenuBarRect();

        resizeRows();

        // Each row gets right padding equal to the side margin less half the last button's width;
        // with no buttons, the padding keeps its old value.
        if (viewItemButtons.size() > 0) {
            colorRow.setPadding(0, 0, (int) (leftMargin - 0.5f * getMenuButtonWidth(viewItemButtons.size() - 1)), 0);
            patternRow.setPadding(0, 0, (int) (leftMargin - 0.5f * getMenuButtonWidth(viewItemButtons.size() - 1)), 0);
            themeRow.setPadding(0, 0, (int) (leftMargin - 0.5f * getMenuButtonWidth(viewItemButtons.size() - 1)), 0);
        }

        final double finalLeftMargin = leftMargin;
        // Posted to the UI queue so placement runs after the layout changes made by resizeRows;
        // each button's left and top margins then place it inside the row that holds it.
        colorRow.post(new Runnable() {
            @Override
            public void run() {
                final FrameLayout.LayoutParams menuParams = (FrameLayout.LayoutParams) getLayoutParams();
                if (menuParams == null) {
                    AppLogger.e("WDBackgroundColorAndPattern", "menu param is null");
                    return;
                }

                menuParams.height = menuBarRect.height();
                setLayoutParams(menuParams);

                int menuButtonHeight = getMenuButtonHeight();
                for (int i = 0; i < viewItemButtons.size(); i++) {
                    int menuButtonWidth = getMenuButtonWidth(i);
                    int indexInLine = getIndexInRow(i);
                    int row = getRowOfItem(i);
                    // The button's centre lands at leftMargin + indexInLine × spacing; with margin
                    // 121 and spacing about 239.4, index 2 centres at about 599.9.
                    double buttonXPosition = finalLeftMargin + indexInLine * finalSpacing - 0.5 * menuButtonWidth;

                    // Centres the button vertically within one line height, measured from the bar
                    // top.
                    Rect lineRect = getLineFrameWithItemIndex(i);
                    float buttonYPosition = (lineRect.top - menuBarRect.top) + lineRect.height() * 0.5f;
                    buttonYPosition = buttonYPosition - 0.5f * menuButtonHeight;

                    // Portrait offsets in whole pixels, with titleHeight 30: row 0 moves down 30,
                    // row 1 moves 30 − 10 − 15 = 5, and row 2 moves 30 − 20 − 15 = −5. Each row is
                    // a separate view, so these offsets apply within that row.
                    if (!WrendaCommonUtils.isScreenLandscape(getContext())) {
                        buttonYPosition += titleHeight;
                        buttonYPosition -= titleHeight * row / 3;
                        if (row > 0) {
                            buttonYPosition -= (titleHeight / 2);
                        }
                    }

                    // The text frame uses the item's own line. When itemCount exceeds the line
                    // count, subtracting titleHeight back out puts the title top at line ×
                    // lineHeight + half a line − half a button height.
                    Rect lineTextRect = getLineTextFrameWithItemIndex(i);
                    double textYPosition = (lineTextRect.top - menuBarRect.top) + lineTextRect.height() * 0.5f;
                    textYPosition = textYPosition - 0.5f * menuButtonHeight;
                    if (!WrendaCommonUtils.isScreenLandscape(getContext())) {
                        textYPosition += titleHeight;
                    }

                    View button = viewItemButtons.get(i);
                    if (button.getVisibility() != View.VISIBLE) {
                        button.setVisibility(View.VISIBLE);
                    }
                    // Pattern and theme buttons refresh their status here; color buttons have no
                    // such step.
                    if (button instanceof WDCirclePatternButton) {
                        ((WDCirclePatternButton) button).setBtnStatus();
                    } else if (button instanceof WDCircleThemeButton) {
                        ((WDCircleThemeButton) button).setBtnStatus();
                    }

                    ViewGroup.LayoutParams buttonParam = (FrameLayout.LayoutParams) button.getLayoutParams();
                    ((FrameLayout.LayoutParams) buttonParam).gravity = Gravity.LEFT | Gravity.TOP;
                    ((FrameLayout.LayoutParams) buttonParam).leftMargin = (int) buttonXPosition;
                    ((FrameLayout.LayoutParams) buttonParam).topMargin = (int) buttonYPosition;
                    ((FrameLayout.LayoutParams) buttonParam).width = menuButtonWidth;
                    ((FrameLayout.LayoutParams) buttonParam).height = menuButtonHeight;

                    // The updated params are applied through updateViewLayout only on the row that
                    // is the button's parent.
                    if (colorRow.equals(button.getParent())) {
                        colorRow.updateViewLayout(button, buttonParam);
                    } else if (patternRow.equals(button.getParent())) {
                        patternRow.updateViewLayout(button, buttonParam);
                    } else if (themeRow.equals(button.getParent())) {
                        themeRow.updateViewLayout(button, buttonParam);
                    }

                    if (!WrendaCommonUtils.isScreenLandscape(getContext())) {
                        // Each row's title is placed once, at the row's first button. Its left
                        // edge is that button's left margin plus half the even padding, it is as
                        // wide as the button, and its bottom sits at textYPosition.
                        if (indexInLine == 0) {
                            TextView title = titleViews.get(row);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) title.getLayoutParams();
                            int padding = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 7);
                            // Rounded up to an even number so the half is whole; for example, 7dp
                            // at density 3 is 21px, which becomes 22, so the title shifts 11px.
                            padding = padding % 2 != 0 ? padding + 1 : padding;
                            params.leftMargin = ((FrameLayout.LayoutParams) buttonParam).leftMargin + padding / 2;
                            params.width = ((FrameLayout.LayoutParams) buttonParam).width;
                            params.height = titleHeight;
                            params.topMargin = (int) textYPosition - titleHeight;
                            title.setVisibility(View.VISIBLE);
                            title.setLayoutParams(params);
                            title.bringToFront();
                        }
                    } else {
                        // addItemsToUI builds no titles in landscape, so any titles still in
                        // titleViews from a portrait pass are hidden.
                        if (titleViews != null && titleViews.size() > row && titleViews.get(row) != null) {
                            titleViews.get(row).setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * In portrait each row gets a third of the bar height, and colorRow also gets half the title
     * height; for example, a 300px bar with a 30px title gives 100, 100 and 115. In landscape only
     * colorRow is sized, to the full bar. The title layer always covers the bar.
     */
    private void resizeRows() {
        Rect menuBarRect = getMenuBarRect();

        if (!WrendaCommonUtils.isScreenLandscape(getContext())) {
            int heightPerRow = menuBarRect.height() / 3;
            FrameLayout.LayoutParams rowParam = (FrameLayout.LayoutParams) colorRow.getLayoutParams();
            rowParam.height = heightPerRow;
            rowParam.height += titleHeight / 2;
            rowParam.width = menuBarRect.width();
            colorRow.setLayoutParams(rowParam);

            rowParam = (FrameLayout.LayoutParams) patternRow.getLayoutParams();
            rowParam.height = heightPerRow;
            rowParam.width = menuBarRect.width();
            patternRow.setLayoutParams(rowParam);

            rowParam = (FrameLayout.LayoutParams) themeRow.getLayoutParams();
            rowParam.height = heightPerRow;
            rowParam.width = menuBarRect.width();
            themeRow.setLayoutParams(rowParam);
        } else {
            FrameLayout.LayoutParams rowLayout;
            rowLayout = (FrameLayout.LayoutParams) colorRow.getLayoutParams();
            rowLayout.height = menuBarRect.height();
            rowLayout.width = menuBarRect.width();
            colorRow.setLayoutParams(rowLayout);
        }

        FrameLayout.LayoutParams titleLayoutParams = (FrameLayout.LayoutParams) titleLayout.getLayoutParams();
        titleLayoutParams.height = menuBarRect.height();
        titleLayoutParams.width = menuBarRect.width();
        titleLayout.setLayoutParams(titleLayoutParams);
    }

    /**
     * Returns the whole bar rect unless itemCount exceeds getLineCount. Otherwise it returns one
     * line-height band, starting row × lineHeight below the bar top and spanning the bar width
     * from x 0.
     */
    protected Rect getLineTextFrameWithItemIndex(int index) {
        int lineCount = getLineCount();
        double lineHeight = menuLineHeight;

        Rect frameRect = getMenuBarRect();
        if (itemCount > lineCount) {
            int line = getRowOfItem(index);
            double startingYPosition = frameRect.top + lineHeight * line;
            frameRect = new Rect(
                    (int) (0),
                    (int) startingYPosition,
                    (int) (frameRect.width() + 0),
                    (int) (startingYPosition + lineHeight));
        }

        return frameRect;
    }

    @Override
    protected Rect getLineFrameWithItemIndex(int index) {
        int lineCount = getLineCount();
        double lineHeight = menuLineHeight;

        Rect frameRect = getMenuBarRect();
        if (itemCount > lineCount) {
            int line = 0;
            double startingYPosition = frameRect.top + lineHeight * line;
            frameRect = new Rect(
                    (int) (0),
                    (int) startingYPosition,
                    (int) (frameRect.width() + 0),
                    (int) (startingYPosition + lineHeight));
        }

        return frameRect;
    }

    /**
     * Position within the item's row. In landscape all items share row 0, so the index is returned
     * as is. In portrait, with 5 colors and 3 patterns, index 6 is pattern 1 and index 8 is theme
     * 0.
     */
    private int getIndexInRow(int index) {
        if (WrendaCommonUtils.isScreenLandscape(getContext())) {
            return index;
        } else {
            if (index < colorItemCount) {
                return index;
            } else if (index < colorItemCount + patternItemCount) {
                return index - colorItemCount;
            } else {
                return index - colorItemCount - patternItemCount;
            }
        }
    }

    /**
     * Row by index range: with 5 colors and 3 patterns, indexes 0–4 give 0, 5–7 give 1, and 8 and
     * up give 2.
     */
    private int getRowOfItem(int index) {
        if (WrendaCommonUtils.isScreenLandscape(getContext())) {
            return 0;
        } else {
            if (index < colorItemCount) {
                return 0;
            } else if (index < colorItemCount + patternItemCount) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Portrait rounds itemCount / 3 up: 9 gives 3, and 10 gives (10 + 2) / 3 = 4. Landscape
     * returns itemCount itself, so the two line-frame methods above fall back to the whole bar.
     */
    private int getLineCount() {
        if (WrendaCommonUtils.isScreenLandscape(getContext())) {
            return itemCount;
        } else {
            if (itemCount % 3 == 0) {
                return (itemCount / 3);
            }
            return (itemCount + (3 - itemCount % 3)) / 3;
        }
    }
}
