// Stand-in for the Bolts App Links helper: reads the target URL that an App Link puts into the
// inbound intent (the "al_applink_data" bundle and its "target_url").
package bolts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class AppLinks {
    private static final String KEY_APP_LINK_DATA = "al_applink_data";
    private static final String KEY_TARGET_URL = "target_url";

    private AppLinks() {
    }

    public static Uri getTargetUrlFromInboundIntent(Context context, Intent intent) {
        Bundle appLinkData = intent != null ? intent.getBundleExtra(KEY_APP_LINK_DATA) : null;
        String targetUrl = appLinkData != null ? appLinkData.getString(KEY_TARGET_URL) : null;
        return targetUrl != null ? Uri.parse(targetUrl) : null;
    }
}
