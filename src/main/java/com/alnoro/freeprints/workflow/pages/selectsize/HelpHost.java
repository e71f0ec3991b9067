package com.alnoro.freeprints.workflow.pages.selectsize;

/**
 * A screen that can explain the easel and wallet sizes; the quantity dialog asks its activity.
 */
public interface HelpHost {
	void showEaselHelp();

	void showWalletHelp();
}
