/*
 * Inner text-only page that keeps its own preview flag, false until set.
 */
package com.zalrolix.wrenda.mode;

public class WDPageInnerTextOnly extends WDPageInner{

    private boolean previewMode = false;

    @Override
    public boolean isPreviewMode() {
        return previewMode;
    }

    @Override
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }
}
