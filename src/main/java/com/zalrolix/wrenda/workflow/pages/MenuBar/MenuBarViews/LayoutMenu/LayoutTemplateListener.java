/*
 * Declares a single callback that receives a LayoutTemplate and returns a boolean.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import com.zalrolix.wrenda.mode.LayoutTemplate;

public interface LayoutTemplateListener {
    boolean LayoutTempalteUpdated(LayoutTemplate template);
}
