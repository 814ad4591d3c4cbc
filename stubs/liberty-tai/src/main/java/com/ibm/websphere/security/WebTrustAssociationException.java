/*
 * Stand-in for WebSphere Liberty's WebTrustAssociationException: an interceptor could not decide on a request.
 */
package com.ibm.websphere.security;

public class WebTrustAssociationException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebTrustAssociationException(String message) {
		super(message);
	}
}
