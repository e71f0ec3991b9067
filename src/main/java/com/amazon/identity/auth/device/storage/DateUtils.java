package com.amazon.identity.auth.device.storage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the sign-in database stores them: ISO 8601 text in UTC.
 */
class DateUtils {
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    static Date parseDate(final String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }
}
