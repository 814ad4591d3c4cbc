/*
 * A failed request to the push service.
 */
package com.ibm.mobile.services.push;

public class IBMPushException extends Exception {

	private static final long serialVersionUID = 1L;

	public IBMPushException(String message) {
		super(message);
	}

	public IBMPushException(Throwable cause) {
		super(cause);
	}
}
