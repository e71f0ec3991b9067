/*
 * Background color menu that inflates the generic menu layout and reports the shared line height
 * in pixels. On show it marks the button whose background spec equals the current photo book's and
 * clears the others. Selection state lives on the circle buttons themselves. A listener that takes
 * a color and a url can be stored through setOnColorSelectedListener.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewPresenter;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;

import java.util.List;

public class WDBackgroundColorMenuView extends WDMenuView {
    public interface OnColorSelectedListener {
        void onBackgroundColorSelected(int bgColor, String url);
    }

    /**
     * Static and public, so one value serves every instance.
     */
    public static int lineHeightPixels = 60;
    private OnColorSelectedListener colorSelectedListener;

    /**
     * Iterated by show and setSelected, one entry per button.
     */
    protected List<MenuItem2> menuViewItems;

    @Override
    protected void initLayout() {
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.wd_menu_view, this, true);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        colorSelectedListener = listener;
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        return DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeightDip);
    }

    @Override
    public void show(Activity activity, boolean showAnimationEnabled, MenuViewPresenter.MenuViewAnimationListener listener) {
        super.show(activity, showAnimationEnabled, listener);

        // update the UI with the photoBook bg data
        BackgroundSpec bgSpec = PhotoBookManager.getInstance().getCurrentPhotoBook().getBookBg();
        // The match uses equals on the spec; a button whose spec is null is always cleared.
        for (MenuItem2 menuItem : menuViewItems) {
            // set the selected flag
            if (menuItem.view instanceof WDCircleButton) {
                WDCircleButton circleBtn = (WDCircleButton) menuItem.view;
                if (circleBtn.getWDBackground() != null && circleBtn.getWDBackground().equals(bgSpec)) { // found the selected one
                    circleBtn.setSelected(true);
                } else {
                    circleBtn.setSelected(false);
                }
            }
        }
    }

    /**
     * Selects the given button and clears each other item's button; every item view must be a
     * WDCircleColorButton or the cast throws.
     */
    private void setSelected(WDCircleButton selectedButton) {
        selectedButton.setSelected(true);

        for (MenuItem2 item : menuViewItems) {
            WDCircleColorButton button = (WDCircleColorButton) item.view;
            if (button != selectedButton) {
                button.setSelected(false);
            }
        }
    }

    /**
     * Protected, so only subclasses or classes in this package can create an instance.
     */
    protected WDBackgroundColorMenuView(Context context) {
        super(context);
    }
}
