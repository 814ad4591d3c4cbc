/*
 * Plugin contract that maps an outgoing request to a request and a response connection to a
 * connection.
 */
package com.ibm.mobile.services.core.plugins.transport;

import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.internal.plugins.PelmeRixPlugin;

import java.net.URLConnection;

public interface IBMTransportFilter extends PelmeRixPlugin {

	public IBMHttpRequest processRequest(IBMHttpRequest request);
	public URLConnection processResponse(URLConnection connection);
	
}
