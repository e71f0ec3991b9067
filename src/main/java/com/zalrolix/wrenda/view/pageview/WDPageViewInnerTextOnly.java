package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.view.WDPageView;

/**
 * The view of a page whose template holds only text; WDPageView lays it out from the page's type and template.
 */
public class WDPageViewInnerTextOnly extends WDPageView {

    public WDPageViewInnerTextOnly(Context context) {
        super(context);
    }

    public WDPageViewInnerTextOnly(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * A page shown as one of the layouts to choose from.
     */
    public boolean isPreviewMode() {
        return page != null && page.isPreviewMode();
    }

    /**
     * Redraws the page's background and foreground.
     */
    public void showFgAndBg() {
        refreshFgAndBg();
    }
}
