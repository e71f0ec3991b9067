package com.zalrolix.wrenda.workflow.pages.changelayout;

/**
 * The host of the layout panel: told when the panel's title changes height and while the user
 * drags the panel's edge to resize it.
 */
public interface UpdatePanelObserver {
    void onLayoutSizeChanged(int titleHeight, boolean titleVisible);

    /**
     * The edge is at the given screen y while the finger moves.
     */
    void updatePanelView(float rawY);

    /**
     * The finger is lifted; distanceY is how far it moved since it went down.
     */
    void finishUpdatePanelView(float distanceY);
}
