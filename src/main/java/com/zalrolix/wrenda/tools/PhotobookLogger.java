/*
 * Static logging and crash-report helpers shared across the app. log(String) writes through
 * AppLogger at error level under a fixed tag. The sendExceptionToGA variants build a "location =
 * class/method:line (message)" string, read from a stack trace, and pass it to
 * TrackerHelper.sendExceptionToFirebase, catching any exception so that reporting never propagates
 * an error to the caller.
 */
package com.zalrolix.wrenda.tools;

import com.zalrolix.wrenda.helper.TrackerHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PhotobookLogger {
    protected static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    protected static String logTag = "photobooks";
    protected static String logFolder = "/photobooks";
    protected static String logFileName = "/photobookslog.txt";

    public static void log(String tag, String content) {

    }

    public static void log(String content) {
        AppLogger.error(logTag, content);
    }

    public static void error(String content) {
        if (content == null) {
            return;
        }
    }

    /**
     * Send exception as string message to GA
     */
    public static void sendExceptionToGA(String exMessage) {
        if (exMessage == null){
            return;
        }

        try {
            String caller = "";

            // In a freshly created exception, element 0 is this method and element 1 is its
            // caller, so the reported location is whoever called sendExceptionToGA.
            Exception ex = new Exception();
            StackTraceElement[] stackTrace = ex.getStackTrace();

            if (stackTrace.length > 1) {
                StackTraceElement call = stackTrace[1];
                caller = call.getClassName() + "/" + call.getMethodName() + ":" + call.getLineNumber();
            }

            String output = "location = " + caller + "\t(" + exMessage + ")\t";
            TrackerHelper.sendExceptionToFirebase(output, false);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Send exception as string message to GA
     */
    public static void sendExceptionToGA(Exception e, String exMessage) {
        if (e == null){
            return;
        }

        try {
            String caller = "";

            // Here element 0 is the top frame of the given exception's stack, which is where it
            // was created.
            StackTraceElement[] stackTrace = e.getStackTrace();

            if (stackTrace != null && stackTrace.length > 0) {
                StackTraceElement call = stackTrace[0];
                caller = call.getClassName() + "/" + call.getMethodName() + ":" + call.getLineNumber();
            }

            // A null message becomes empty, so the output still has "()" followed by the
            // exception's toString text.
            exMessage = exMessage == null ? "" : exMessage;
            String output = "location = " + caller + "\t" + "(" + exMessage + ")\t" + e.toString();
            TrackerHelper.sendExceptionToFirebase(output, false);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void sendExceptionToGA(Exception e) {
        sendExceptionToGA(e, null);
    }
}
