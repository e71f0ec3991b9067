package com.zalrolix.wrenda.mode;

/**
 * A cover front page shown with a text-only template (template previews of the layout picker).
 */
public class WDPageCoverFrontTextOnly extends WDPageCoverFront {

    /**
     * Held on this instance only; false until setPreviewMode is called.
     */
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
