/*
 * Forwards debug and error messages for a tag to IBMLogger, first asking IBMLogger.isLoggable
 * whether that tag is enabled at the level. Because the check comes first, String.format runs only
 * when the message will be logged. Templates are expanded with String.format. The Throwable
 * overloads pass an empty message together with the throwable.
 */
package com.ibm.mobile.services.data.internal.utils;

import android.util.Log;

import com.ibm.mobile.services.core.internal.IBMLogger;

/**
 * The IBM Mobile Data Logger. Logging the messages on the device.
 * 
 * 
 */
public final class Logging {

	/**
	 * For example, debug(tag, "id %1$s", 7) logs "id 7" only when DEBUG is loggable for tag.
	 */
	public static void debug(String classname, String message, Object arg) {
		if (IBMLogger.isLoggable(classname, Log.DEBUG)) {
			IBMLogger.d(classname, String.format(message, arg));
		}
	}

	public static void debug(String classname, String message, Object arg1, Object arg2) {
		if (IBMLogger.isLoggable(classname, Log.DEBUG)) {
			IBMLogger.d(classname, String.format(message, arg1, arg2));
		}
	}

	public static void debug(String classname, Throwable t) {
		if (IBMLogger.isLoggable(classname, Log.DEBUG)) {
			IBMLogger.d(classname, "", t);
		}
	}

	public static void error(String logger, String message) {
		if (IBMLogger.isLoggable(logger, Log.ERROR)) {
			IBMLogger.e(logger, message);
		}
	}

	public static void error(String logger, String message, Object arg) {
		if (IBMLogger.isLoggable(logger, Log.ERROR)) {
			IBMLogger.e(logger, String.format(message, arg));
		}
	}

	/**
	 * An empty string is passed as the message, so all the logged detail comes from the throwable.
	 */
	public static void error(String logger, Throwable t) {
		if (IBMLogger.isLoggable(logger, Log.ERROR)) {
			IBMLogger.e(logger, "", t);
		}
	}
}
