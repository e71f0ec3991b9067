/*
 * Both values are fixed once at class load: serverTier is 3 for STAGE or PATCH servers and 1
 * otherwise, and US-only features need a US region and a false flavor check.
 */
package com.zalrolix.wrenda.tools;

import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Preference;

public class ServerConfig {
    public static final int serverTier = (Preference.serverKind() == Preference.SERVER_KIND.STAGE ||
                    Preference.serverKind() == Preference.SERVER_KIND.PATCH) ? 3 : 1;
    public static final boolean useUsOnlyFeatures = (RegionHelper.isUS() && !com.zalrolix.wrenda.config.AppFlavor.ISAMAZON());
}
