// Stand-in for the Facebook SDK's app event names (com.facebook.appevents.AppEventsConstants); the
// values are the ones the app also writes out in full.
package com.facebook.appevents;

public final class AppEventsConstants {
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
    public static final String EVENT_PARAM_REGISTRATION_METHOD = "fb_registration_method";

    private AppEventsConstants() {
    }
}
