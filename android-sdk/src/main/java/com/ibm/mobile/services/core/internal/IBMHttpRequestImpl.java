/*
 * Holds one request's service, method, URL, headers, body stream and timeout exactly as the
 * constructor receives them; every field is final and nothing here changes them. The interface
 * exposes the first four, while the body stream and the timeout are readable only within the
 * package.
 */
package com.ibm.mobile.services.core.internal;

import com.ibm.mobile.services.core.http.IBMHttpRequest;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The request as it is sent: a snapshot of an {@link IBMMutableHttpRequestImpl} taken by sendRequest,
 * with the context headers merged in.
 */
class IBMHttpRequestImpl implements IBMHttpRequest {

	private final IBMBluemixService service;

	private final IBMMutableHttpRequest.IBMHttpMethod method;

	private final URL url;

	/**
	 * The map is kept as the caller passed it, so later changes by the caller show through
	 * getHeaders.
	 */
	private final Map<String, List<String>> headers;

	private final BufferedInputStream contentStream;

	/**
	 * An Integer, so it can be null.
	 */
	private final Integer timeout;

	IBMHttpRequestImpl(IBMBluemixService service, IBMMutableHttpRequest.IBMHttpMethod method, URL url,
			Map<String, List<String>> headers, BufferedInputStream contentStream, Integer timeout) {
		this.service = service;
		this.method = method;
		this.url = url;
		this.headers = headers;
		this.contentStream = contentStream;
		this.timeout = timeout;
	}

	@Override
	public IBMMutableHttpRequest.IBMHttpMethod getMethod() {
		return method;
	}

	@Override
	public IBMBluemixService getService() {
		return service;
	}

	@Override
	public URL getUrl() {
		return url;
	}

	@Override
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	/**
	 * Returns the buffered stream typed as a plain InputStream.
	 */
	InputStream getContentStream() {
		return contentStream;
	}

	Integer getTimeout() {
		return timeout;
	}
}
