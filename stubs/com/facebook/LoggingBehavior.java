// Stand-in for the Facebook SDK's logging switches (com.facebook.LoggingBehavior).
package com.facebook;

public enum LoggingBehavior {
    REQUESTS,
    INCLUDE_ACCESS_TOKENS
}
