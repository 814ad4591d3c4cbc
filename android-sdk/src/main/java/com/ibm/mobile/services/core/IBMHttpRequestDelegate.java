package com.ibm.mobile.services.core;

import java.io.InputStream;
import java.net.URLConnection;

/**
 * Receives the result of an {@link IBMHttpRequest}. Each method is given the request object that
 * {@link IBMHttpRequestBuilder#build()} returned.
 */
public interface IBMHttpRequestDelegate {

	/**
	 * Handle the HTTP response returned for the request
	 * 
	 * @param request
	 *            the request
	 * @param urlConnection
	 *            the HTTP connection the response came on
	 * @param responseStream
	 *            the response data
	 */
	public void onResponse(IBMHttpRequest request, URLConnection urlConnection, InputStream responseStream);

	/**
	 * Called if the request could not complete
	 * 
	 * @param request
	 *            the request
	 * @param e
	 *            the exception that occurred during the request
	 */
	public void onFailure(IBMHttpRequest request, Exception e);

	/**
	 * Called when the security plugin takes the request over, for instance to authorize it before it is sent
	 * again
	 * 
	 * @param request
	 *            the request
	 */
	public void onSecurityHandling(IBMHttpRequest request);
}
