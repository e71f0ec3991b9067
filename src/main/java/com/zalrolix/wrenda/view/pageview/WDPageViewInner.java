package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.view.WDPageView;

/**
 * The view of an inner page of the book; WDPageView lays it out from the page's type and template.
 */
public class WDPageViewInner extends WDPageView {

    public WDPageViewInner(Context context) {
        super(context);
    }

    public WDPageViewInner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
