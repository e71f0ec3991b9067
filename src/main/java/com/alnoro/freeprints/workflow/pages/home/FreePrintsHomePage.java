package com.alnoro.freeprints.workflow.pages.home;

/**
 * The prints home under the name other screens use to start photo selection:
 * startSelectPhoto and startSelectPhoto_FP are HomeFragment's. Never shown itself.
 */
public class FreePrintsHomePage extends HomeFragment {
}
