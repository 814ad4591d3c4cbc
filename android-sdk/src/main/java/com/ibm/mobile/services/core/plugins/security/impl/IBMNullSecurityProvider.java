/*
 * Security provider that passes every request and response through unchanged, so invocations are
 * never queued or held back.
 */
package com.ibm.mobile.services.core.plugins.security.impl;

import com.ibm.mobile.services.core.IBMSecureHttpURLRequestInvocation;
import com.ibm.mobile.services.core.plugins.PelmeRixBasePlugin;
import com.ibm.mobile.services.core.plugins.security.IBMSecurityProvider;

import java.io.InputStream;
import java.net.URLConnection;

/**
 * A {@link IBMSecurityProvider} implementation that performs no security actions 
 *
 */
public class IBMNullSecurityProvider extends PelmeRixBasePlugin implements IBMSecurityProvider {

	@Override
	public boolean handleResponse(IBMSecureHttpURLRequestInvocation secureInvocation, URLConnection urlConnection, InputStream inputStream) {
		// Returning true tells the caller the response was not recognized, so normal processing
		// continues.
		return true;
	}

	
	/*
	 * Does not actually modify the request
	 */
	@Override
	public IBMSecureHttpURLRequestInvocation handleRequest(IBMSecureHttpURLRequestInvocation secureInvocationToAction) {
		// Returning the same invocation, never null, means the request is sent as given.
		return secureInvocationToAction;
	}

}
