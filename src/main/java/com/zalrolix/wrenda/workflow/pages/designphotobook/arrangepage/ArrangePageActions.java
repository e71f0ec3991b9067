package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

/**
 * What the page grid asks of its adapter while a page is dragged.
 */
public interface ArrangePageActions {
    /**
     * Moves the page at originalPosition to newPosition.
     */
    void reorderItems(int originalPosition, int newPosition);

    /**
     * Merges the page at originalPosition into the one at newPosition.
     */
    void mergeItems(int originalPosition, int newPosition);

    /**
     * Hides the cell at pos while its page is dragged; -1 hides none.
     */
    void setHideItem(int pos);

    void showTrashBin(boolean show);

    void beginDrag();

    void endDrag();

    int getPageViewWidth();
}
