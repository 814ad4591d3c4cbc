/*
 * Plugin contract with two hooks: one maps an outgoing request to a request, the other inspects
 * that request's response.
 */
package com.ibm.mobile.services.core.plugins.security;

import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.internal.plugins.PelmeRixPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public interface IBMSecurityProvider extends PelmeRixPlugin {
	
	public IBMHttpRequest handleRequest(IBMHttpRequest request);
	/**
	 * Receives the request with its connection and body stream; reading may throw IOException.
	 */
	public boolean handleResponse(IBMHttpRequest request, URLConnection response, InputStream responseStream) throws IOException;

}
