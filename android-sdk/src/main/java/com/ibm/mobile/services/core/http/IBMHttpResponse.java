/*
 * A read-only view of a finished call: the raw connection, status code, originating request and
 * body stream.
 */
package com.ibm.mobile.services.core.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

public interface IBMHttpResponse {
	HttpURLConnection getHttpConnection();

	int getHttpResponseCode();

	IBMHttpRequest getRequest();

	InputStream getInputStream();
}
