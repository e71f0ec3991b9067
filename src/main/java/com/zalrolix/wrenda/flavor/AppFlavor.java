package com.zalrolix.wrenda.flavor;

/**
 * Which store build this is. The Amazon Appstore build leaves out what that store does not
 * allow, such as the Snapfish source.
 */
public class AppFlavor {
    private static final boolean IS_AMAZON = false;

    public static boolean ISAMAZON() {
        return IS_AMAZON;
    }
}
