/*
 * Reports whether the device matches a fixed brand string, checked first in Build.BRAND and then
 * in build.prop, where the presence of an emui version key also counts.
 */
package com.zalrolix.wrenda.tools;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;

public class EmuiDetector {
    public static boolean isEMUI() {
        try {
            // This check comes first so the build.prop read is skipped when Build.BRAND already
            // matches.
            if(!TextUtils.isEmpty(Build.BRAND) && Build.BRAND.equalsIgnoreCase("Huawei")){
                return true;
            }
            BuildPropertiesReader buildPropReader = BuildPropertiesReader.newInstance();
            String emui_version = buildPropReader.getProperty("ro.build.version.emui", null);
            String brand = buildPropReader.getProperty("ro.product.brand", "");
            // Any value for the version key counts, even an empty one; only a missing key gives
            // null.
            if ( emui_version != null || brand.equalsIgnoreCase("Huawei")) {
                return true;
            }
        } catch (IOException e) {
            // build.prop not readable: treat as not EMUI
        }
        return false;
    }
}
