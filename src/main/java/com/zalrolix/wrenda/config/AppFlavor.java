package com.zalrolix.wrenda.config;

/**
 * The store flavor this build is made for. This build is the Google Play flavor; the Amazon
 * flavor (Amazon Appstore: ADM push, no Dropbox or SMS sharing) is a separate build.
 */
public class AppFlavor {
    private static final boolean AMAZON = false;

    public static boolean ISAMAZON() {
        return AMAZON;
    }
}
