package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

/**
 * Told how the user turns the sheets of a CurlView.
 */
public interface CurlPageCallback {
    /**
     * A turn ended, finished or given up; index is the book's spread index after it.
     */
    void onCurlPageChanged(int index);

    /**
     * A finished turn went one spread forward.
     */
    void onCurlPageIndexPlus();

    /**
     * A finished turn went one spread back.
     */
    void onCurlPageIndexMinus();

    /**
     * The finger started turning the sheet at sheetIndex; direction 1 turns forward, -1 back.
     */
    default void onCurlPageStartCurl(int sheetIndex, int direction) {
    }

    /**
     * The finger was lifted and the sheet at sheetIndex is animated to its end.
     */
    default void onCurlPageStartCurlAnimation(int sheetIndex) {
    }
}
