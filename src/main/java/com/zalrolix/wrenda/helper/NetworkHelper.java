/*
 * Checks connectivity on the application instance and, when offline, shows the network error
 * dialog on the given context and returns false; otherwise returns true.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;

public class NetworkHelper {

    public static boolean checkNetworkAvailableAndAlert(Context context) {
        boolean isNetworkAvailable = DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance());
        if (!isNetworkAvailable) {
            AlertDialogHelper.sharedController().showNetworkErrorDialog(context);
            return false;
        }
        return true;
    }
}
