/*
 * Callback that receives an int type when navigation to privacy is requested.
 */
package com.zalrolix.wrenda.workflow.pages.home;

public interface PrivacyNavigationListener
{
	void NavigateToPrivacy(int type);
}
