package com.ibm.mobile.services.core;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A request made by a service, built by {@link IBMHttpRequestBuilder}. It is sent as an
 * {@link IBMSecureHttpURLRequestInvocation}, through the transport filters and the security provider, and its
 * delegate hears of the result with this very object, whatever invocation the security provider sends in the end.
 */
public class IBMHttpRequest {

	private final IBMSecureHttpURLRequestInvocation invocation;

	IBMHttpRequest(IBMSecureHttpURLRequestInvocation.Builder builder, final IBMHttpRequestDelegate delegate) {
		// without a delegate, nothing is told of the result
		this.invocation = builder.invocationHandler(new IBMSecureHttpURLRequestInvocationHandler() {
			@Override
			public void onResponse(IBMSecureHttpURLRequestInvocation invocation, URLConnection urlConnection, InputStream responseStream) {
				if (delegate != null) {
					delegate.onResponse(IBMHttpRequest.this, urlConnection, responseStream);
				}
			}

			@Override
			public void onFailure(IBMSecureHttpURLRequestInvocation invocation, Exception e) {
				if (delegate != null) {
					delegate.onFailure(IBMHttpRequest.this, e);
				}
			}

			@Override
			public void onSecurityHandling(IBMSecureHttpURLRequestInvocation invocation) {
				if (delegate != null) {
					delegate.onSecurityHandling(IBMHttpRequest.this);
				}
			}
		}).build();
	}

	/**
	 * @return the URL of the request
	 */
	public URL getURL() {
		return invocation.getURL();
	}

	/**
	 * Sends the request on the shared executor; the delegate is called when it is done.
	 */
	public void invoke() {
		invocation.invoke();
	}
}
