package com.ibm.mobile.services.data.internal.utils;

import android.util.Log;

/**
 * A wrapper around Android logger. Allows delaying of the <code>String.format</code> invocations when the appropriate loglevel is not enabled yet. Also allows logging the stacktrace
 * of an exception.
 * <p>
 * For the filtering of loglevels, refer to {@link Log#isLoggable(String, int)}.
 */
public final class Logging {

    /**
     * Log an formatted debug message (when debug loglevel is enabled)
     * 
     * @param tag the tag that identifies the application component
     * @param message the message that when logged contains format specifiers ({@link String#format(String, Object...)})
     * @param value1 first formatting message parameter
     */
    public static void debug(String tag,
                             String message,
                             Object value1) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(message, value1));
        }
    }

    /**
     * Log an formatted debug message (when debug loglevel is enabled)
     * 
     * @param tag the tag that identifies the application component
     * @param message the message that when logged contains format specifiers ({@link String#format(String, Object...)})
     * @param value1 first formatting message parameter
     * @param value2 second formatting message parameter
     */
    public static void debug(String tag,
                             String message,
                             Object value1,
                             Object value2) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(message, value1, value2));
        }
    }

    /**
     * Log an debug message with the stacktrace from an exception (when debug loglevel is enabled).
     * 
     * @param tag the tag that identifies the application component
     * @param throwable exception that will accompany the log message
     */
    public static void debug(String tag,
                             Throwable throwable) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, "", throwable);
        }
    }

    /**
     * Log and error message (when error loglevel is enabled).
     * <p>
     * Note: No string formatting is performed on this message.
     * 
     * @param tag the tag that identifies the application component
     * @param message the message that be logged
     */
    public static void error(String tag,
                             String message) {
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message);
        }
    }

    /**
     * Log an formatted error message (when error loglevel is enabled)
     * 
     * @param tag the tag that identifies the application component
     * @param message the message that when logged contains format specifiers ({@link String#format(String, Object...)})
     * @param value1 first formatting message parameter
     */
    public static void error(String tag,
                             String message,
                             Object value1) {
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, String.format(message, value1));
        }
    }

    /**
     * Log an error message with the stacktrace from an exception (when error loglevel is enabled).
     * 
     * @param tag the tag that identifies the application component
     * @param throwable exception that will accompany the log message
     */
    public static void error(String tag,
                             Throwable throwable) {
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, "", throwable);
        }
    }

}
