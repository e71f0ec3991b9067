package com.zalrolix.wrenda.workflow.pages.designphotobook;

/**
 * Told when a page scroll animation starts and when it has ended.
 */
public interface PageAnimationEndListener {
    void OnAnimationStart();

    void OnAnimationEnd();
}
