package com.ibm.mobile.analytics.sdk.model;

import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle;

/**
 * Log level of {@link MfpAppLogs} and {@link ServerLogs}
 */
public enum Level {
	ANALYTICS, FATAL, ERROR, WARN, INFO, LOG, DEBUG, TRACE;

	/**
	 * Finds the level that corresponds to the given string
	 * @param level the level name, in any case
	 * @return the level
	 * @throws AnalyticArgumentException when the string names no level
	 */
	public static Level fromString(String level) throws AnalyticArgumentException {
		try {
			return Level.valueOf(level.toUpperCase());
		}
		catch (Exception e) {
			throw new AnalyticArgumentException(new IllegalArgumentException(
					MobileAnalyticsResourceBundle.getString("MSAN018E", level)));
		}
	}

	/**
	 * Maps a java.util.logging level onto a level of this enum
	 * @param javaLevel the java.util.logging level
	 * @return the matching level
	 */
	public static Level fromJavaLevel(java.util.logging.Level javaLevel) {
		int value = javaLevel.intValue();
		if (value >= java.util.logging.Level.SEVERE.intValue()) {
			return ERROR;
		} else if (value >= java.util.logging.Level.WARNING.intValue()) {
			return WARN;
		} else if (value >= java.util.logging.Level.INFO.intValue()) {
			return INFO;
		} else if (value >= java.util.logging.Level.CONFIG.intValue()) {
			return LOG;
		} else if (value >= java.util.logging.Level.FINE.intValue()) {
			return DEBUG;
		}
		return TRACE;
	}
}
