/*
 * Carries an HTTP failure together with the IBMHttpRequest that caused it, so handlers can inspect
 * its method, URL and headers. Both constructors fix the base error code at 554.
 */
package com.ibm.mobile.services.core.http;

import com.ibm.mobile.services.core.internal.IBMBluemixException;

public class IBMHttpException extends IBMBluemixException {
	private static final long serialVersionUID = -7790547569948904493L;

	private final IBMHttpRequest request;

	public IBMHttpException(String message, IBMHttpRequest request, Throwable cause) {
		super(554, message, cause);
		this.request = request;
	}

	public IBMHttpException(String message, IBMHttpRequest request) {
		super(554, message);
		this.request = request;
	}

	public IBMHttpRequest getRequest() {
		return this.request;
	}
}
