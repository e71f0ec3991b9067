/*
 * Static logging facade: debug, info and error each pass their tag and message straight to d, i
 * and e, while the two public flags are plain shared switches callers may set.
 */
package com.alnoro.wrenda.commonlibrary.tools;

public class AppLogger {
    private static String tag = "";

    public static boolean debugEnabled = false;
    public static boolean infoEnabled = false;

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }
}
