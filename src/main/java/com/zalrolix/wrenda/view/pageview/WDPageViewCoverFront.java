package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.view.WDPageView;

/**
 * The view of the front cover; WDPageView lays it out from the page's type and template.
 */
public class WDPageViewCoverFront extends WDPageView {

    public WDPageViewCoverFront(Context context) {
        super(context);
    }

    public WDPageViewCoverFront(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /** A social book's front cover holds its title only, none of the likes, date, location and caption of its inner pages. */
    @Override
    protected void refreshSocialCtrlsPosition() {
    }
}
