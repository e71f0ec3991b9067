package com.zalrolix.wrenda.workflow.pages.account;

/**
 * A page of the sign-in screen that the toolbar's Next item moves on (signs in, creates the
 * account).
 */
public interface NextStepListener {
    void NavigateNext();
}
