package com.ibm.mobile.services.core.internal;

import com.ibm.mobile.services.core.http.IBMHttpRequest;
import com.ibm.mobile.services.core.http.IBMHttpResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * API to provide the means of interacting with the response to an HTTP request.
 *
 */
class IBMHttpResponseImpl implements IBMHttpResponse {
	// The HTTP request associated with this response.
	private IBMHttpRequest request;

	// The HTTP request connection associated with the response.
	private HttpURLConnection httpConnection;

	// The response's HTTP response code.
	private int httpResponseCode;

	// The response's input stream.
	private InputStream responseStream;



	/**
	 * @see IBMHttpResponse#getHttpResponseCode()
	 */
	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	void setHttpResponseCode(int httpResponseCode) {
		this.httpResponseCode = httpResponseCode;
	}

	/**
	 * @see IBMHttpResponse#getHttpConnection()
	 */
	public HttpURLConnection getHttpConnection() {
		return httpConnection;
	}

	/**
	 * @see IBMHttpResponse#getRequest()
	 */
	public IBMHttpRequest getRequest() {
		return request;
	}

	/**
	 * @see IBMHttpResponse#getInputStream()
	 */
	public InputStream getInputStream() {
		return responseStream;
	}

	void setHttpConnection(HttpURLConnection connection) {
		this.httpConnection = connection;
	}

	void setRequest(IBMHttpRequest request) {
		this.request = request;
	}

	void setResponseStream(InputStream responseStream) {
		this.responseStream = responseStream;
	}
}
