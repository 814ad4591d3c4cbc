package com.ibm.mobile.services.core.internal;

import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper class of the Android Log class.
 * This class wraps the android.util.Log class so that we can override and 
 * modify functionality of logs as needed.
 *
 */
public class IBMLogger {

	// The set of logging disposition values which this instance handles.
	private static Set<String> categorySet = Collections.synchronizedSet(new HashSet<String>());
	
	// The set of logging disposition values which this instance handles
	// unconditionally.
	private static Set<String> requiredSet = new HashSet<String>();
	
	// Declare the single instance of the client.
	private static IBMLogger instance;
	
	/**
	 * Enumerated type for the logging levels
	 *
	 */
	private enum LogLevel {
		// A fatal or unrecoverable error was encountered.
		ERROR,
		// A recoverable error was found.
		WARNING,
		// Information pertaining to normal operation.
		INFO,
		// Information pertaining to code execution-related issues.
		TRACE,
		// Non-sensitive detailed information intended to help debug issues.
		DEBUG,
		// Catastrophic failure.
		WTF,
		// Most detailed output.
		VERBOSE
	}
	
	static {
		
		requiredSet.add(LogLevel.WTF.toString());
		requiredSet.add(LogLevel.ERROR.toString());
		requiredSet.add(LogLevel.WARNING.toString());
		requiredSet.add(LogLevel.INFO.toString());
	}
	
	/**
	 * Constructor is set to private as this class follows the singleton pattern
	 * where only a single instance of the class is used.
	 *
	 */
	private IBMLogger() { }
	
	/**
	 * This method adds a category and enables the tracing for it.
	 *
	 * @param category - The category name to enable.
	 */
	public static synchronized void addLogCategory(String category) {
		categorySet.add(category);
	}
	
	/**
	 * Send a DEBUG log message
	 *
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 * the class or activity where the log call occurs.
	 * @param message - The message you would like logged.
	 */
	public static void d(String tag, String message) {
		
		if (requiredSet.contains(LogLevel.DEBUG.toString()) || categorySet.contains(LogLevel.DEBUG.toString())) {
			Log.d(tag, message);
		}
	}

	/**
	 * Send a DEBUG log message and log the exception.
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 * @param t -  including an exception to be logged.
	 */
	public static void d(String tag, String message, Throwable t) {
		if (requiredSet.contains(LogLevel.DEBUG.toString()) || categorySet.contains(LogLevel.DEBUG.toString())) {
			Log.d(tag, message, t);
		}
	}

	/**
	 * Send an ERROR log message
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 *
	 */
	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
	
	/**
	 * Send an ERROR log message and log the exception.
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 * @param t -  including an exception to be logged.
	 */
	public static void e(String tag, String message, Throwable t) {
		Log.e(tag, message, t);
	}

	/**
	 * Send an INFO log message
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 */
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	/**
	 * Send an INFO log message and log the exception.
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 * @param t -  including an exception to be logged.
	 */
	public static void i(String tag, String message, Throwable t) {
		Log.i(tag, message, t);
	}

	/**
	 * Initializes the logger once, enabling the given categories.
	 *
	 */
	final static IBMLogger initializeLogger(Set<String> set) {
		if (instance == null) {
			instance = new IBMLogger();
			categorySet.addAll(set);
		}
		return instance;
	}

	/**
	 * Determines whether logging is enabled for the tag at the level
	 * specified.
	 *
	 * @param tag - The tag to check.
	 * @param level - The level to check.
	 * @return - Returns whether or not the log gets written.
	 */
	public static boolean isLoggable(String tag, int level) {
		return Log.isLoggable(tag, level);
	}
	
	/**
	 * Send a VERBOSE log message if the category is enabled
	 *
	 * @param category - The category the message belongs to.
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 */
	public static void l(String category, String tag, String message) {
		if (requiredSet.contains(category) || categorySet.contains(category)) {
			Log.v(tag, message);
		}
	}
	
	/**
	 * Send a VERBOSE log message and log the exception if the category is enabled.
	 *
	 * @param category - The category the message belongs to.
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 * @param t -  including an exception to be logged.
	 */
	public static void l(String category, String tag, String message, Throwable t) {
		if (requiredSet.contains(category) || categorySet.contains(category)) {
			Log.v(tag, message, t);
		}
	}
	
	/**
	 * This method removes the category and stops the tracing for it.
	 *
	 * @param category - The category name to disable.
	 */
	public static synchronized void removeLogCategory(String category) {
		categorySet.remove(category);
	}
	
	/**
	 * Send a VERBOSE log message
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 */
	public static void t(String tag, String message) {
		l(LogLevel.TRACE.toString(), tag, message);
	}
	
	/**
	 * Send a VERBOSE log message and log the exception.
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 * @param t -  including an exception to be logged.
	 */
	public static void t(String tag, String message, Throwable t) {
		l(LogLevel.TRACE.toString(), tag, message, t);
	}
	
	/**
	 * Send a VERBOSE log message
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 */
	public static void v(String tag, String message) {
		l(LogLevel.VERBOSE.toString(), tag, message);
	}
	
	/**
	 * Send a VERBOSE log message and log the exception.
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 * @param t -  including an exception to be logged.
	 */
	public static void v(String tag, String message, Throwable t) {
		l(LogLevel.VERBOSE.toString(), tag, message, t);
	}
	/**
	 * Send a WARN log message
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 */
	public static void w(String tag, String message) {
		Log.w(tag, message);
	}

	/**
	 * Send a WARN log message and log the exception.
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 * @param t -  including an exception to be logged.
	 */
	public static void w(String tag, String message, Throwable t) {
		Log.w(tag, message, t);
	}
	
	/**
	 * Send a WARN log message and log the exception.
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param t -  including an exception to be logged.
	 */
	public static void w(String tag, Throwable t) {
		Log.w(tag, t);
	}

	/**
	 * Send a WTF log message
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 */
	public static void wtf(String tag, String message) {
		Log.wtf(tag, message);
	}

	/**
	 * Send a WTF log message and log the exception.
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param message -  The message you would like logged.
	 * @param t -  including an exception to be logged.
	 */
	public static void wtf(String tag, String message, Throwable t) {
		Log.wtf(tag, message, t);
	}
	
	/**
	 * Send a WTF log message and log the exception.
	 *
	 * @param tag -  Used to identify the source of a log message.  It usually identifies the
	 * class or activity where the log call occurs.
	 * @param t -  including an exception to be logged.
	 */
	public static void wtf(String tag, Throwable t) {
		Log.wtf(tag, t);
	}
}
