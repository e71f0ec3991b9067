package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.view.WDPageView;

/**
 * The view of the page that stands for adding pages; WDPageView lays it out from the page's type and template.
 */
public class WDPageViewAddPage extends WDPageView {

    public WDPageViewAddPage(Context context) {
        super(context);
    }

    public WDPageViewAddPage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
