package com.ibm.mobile.services.core.plugins.transport;

import com.ibm.mobile.services.core.IBMSecureHttpURLRequestInvocation;
import com.ibm.mobile.services.core.plugins.PelmeRixPlugin;

import java.net.URLConnection;

public interface IBMTransportFilter extends PelmeRixPlugin {

	/**
	 * Modify the value of request before it is performed.
	 * 
	 * @param request The input HTTP request.
	 * 
	 * @return The modified HTTP request. 
	 */
	public IBMSecureHttpURLRequestInvocation processRequest(IBMSecureHttpURLRequestInvocation request);

	/**
	 * Modify the value of response before it is returned.
	 * 
	 * @param response The input HTTP response.
	 * 
	 * @return The modified HTTP response.
	 */
	public URLConnection processResponse(URLConnection response);
}
