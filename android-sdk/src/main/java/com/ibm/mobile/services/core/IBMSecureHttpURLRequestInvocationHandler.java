package com.ibm.mobile.services.core;

import java.io.InputStream;
import java.net.URLConnection;

/**
 * The responsibility of this interface is to allow for processing an HTTP response and convey any
 * failure.
 * 
 */
public interface IBMSecureHttpURLRequestInvocationHandler {

	/**
	 * Handle any HTTP response returned from the request
	 * 
	 * @param invocation
	 *            http request context
	 * @param urlConnection
	 *            HTTP connection for implementors who need direct access to the URLConnection object
	 * @param responseStream
	 *            HTTP response data from the request to be handled
	 */
	public void onResponse(IBMSecureHttpURLRequestInvocation invocation, URLConnection urlConnection, InputStream responseStream);

	/**
	 * Called if the request could not complete as expected
	 * 
	 * @param invocation
	 *            http request context
	 * @param e
	 *            exception that occurred during the request
	 */
	public void onFailure(IBMSecureHttpURLRequestInvocation invocation, Exception e);

	/**
	 * A Security Plugin can intercept this request and perform some operation or alter it before
	 * this handler is called
	 * 
	 * @param invocation
	 * 
	 */
	public void onSecurityHandling(IBMSecureHttpURLRequestInvocation invocation);

}
