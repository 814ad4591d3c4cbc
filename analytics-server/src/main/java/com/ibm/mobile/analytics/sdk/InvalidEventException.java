package com.ibm.mobile.analytics.sdk;

/**
 * This class represents an event that the AnalyticsSDK refuses to report, because it is null or
 * misses required properties.
 */
public class InvalidEventException extends Exception {

	public InvalidEventException(String message) {
		super(message);
	}
}
