package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.view.WDPageView;

/**
 * The view of the inside of the front cover; WDPageView lays it out from the page's type and template.
 */
public class WDPageViewCoverFrontBack extends WDPageView {

    public WDPageViewCoverFrontBack(Context context) {
        super(context);
    }

    public WDPageViewCoverFrontBack(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
