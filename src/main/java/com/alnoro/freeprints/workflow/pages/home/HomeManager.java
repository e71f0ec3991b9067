package com.alnoro.freeprints.workflow.pages.home;

/**
 * The home cart manager under the name the checkout code uses: setCheckoutClicked(boolean) is
 * CartManager's. Never built itself.
 */
public class HomeManager extends CartManager {

	private HomeManager() {
	}
}
