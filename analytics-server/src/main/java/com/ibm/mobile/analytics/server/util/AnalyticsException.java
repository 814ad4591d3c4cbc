/*
 * Checked exception that carries only a message string to its caller.
 */
package com.ibm.mobile.analytics.server.util;

public class AnalyticsException extends Exception {

	private static final long serialVersionUID=1L;

	public AnalyticsException(String string) {
		super(string);
	}
	
	

}
