package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.view.WDPageView;

/**
 * The view of the inside of the back cover; WDPageView lays it out from the page's type and template.
 */
public class WDPageViewCoverRearBack extends WDPageView {

    public WDPageViewCoverRearBack(Context context) {
        super(context);
    }

    public WDPageViewCoverRearBack(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
