/*
 * Declares callbacks that take a WDPageView for page clicks (with caption and photo flags),
 * caption clicks, double clicks, long presses, page changes, photo deletion, swipes, the dirty
 * flag and photo book state changes.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.view.View;

import com.zalrolix.wrenda.view.WDPageView;

public interface PageEventListener {
    void setDirty(boolean dirty);

    void onPageClicked(WDPageView pageView, View v, boolean clickOnCaption, boolean clickOnPhotos);
    boolean onCaptionClicked(WDPageView pageView, View v);
    void onPageDoubleClicked(WDPageView pageView, View view);
    void onPageLongPressed(WDPageView pageView, View view);
    void onPageChanged(WDPageView view);

    void onPhotoSlotImageDeleted(WDPageView pageView, View v);
    void onPhotoBookChanged(int state);

    void onPageLeftSwipe(WDPageView pageView);
    void onPageRightSwipe(WDPageView pageView);
}
