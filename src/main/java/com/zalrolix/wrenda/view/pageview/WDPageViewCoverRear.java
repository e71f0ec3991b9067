package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.view.WDPageView;

/**
 * The view of the back cover; WDPageView lays it out from the page's type and template.
 */
public class WDPageViewCoverRear extends WDPageView {

    public WDPageViewCoverRear(Context context) {
        super(context);
    }

    public WDPageViewCoverRear(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
