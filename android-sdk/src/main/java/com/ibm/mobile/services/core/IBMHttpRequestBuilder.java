package com.ibm.mobile.services.core;

import com.ibm.mobile.services.core.service.PelmeRixService;

import java.io.InputStream;
import java.net.URL;

/**
 * Builds the {@link IBMHttpRequest}s of a service.
 */
public class IBMHttpRequestBuilder {

	private final IBMSecureHttpURLRequestInvocation.Builder builder = IBMSecureHttpURLRequestInvocation.Builder.newInstance();

	private IBMHttpRequestDelegate delegate;

	/**
	 * @param service
	 *            the service that makes the requests
	 */
	public IBMHttpRequestBuilder(PelmeRixService service) {
	}

	/**
	 * Set the path of the request, appended to the baas URL configured in configuration.json
	 */
	public IBMHttpRequestBuilder setUri(String uri) {
		builder.servicePath(uri);
		return this;
	}

	/**
	 * Set the full URL of the request, in place of a path
	 */
	public IBMHttpRequestBuilder setUrl(URL url) {
		builder.url(url);
		return this;
	}

	public IBMHttpRequestBuilder setMethod(String method) {
		builder.method(method);
		return this;
	}

	/**
	 * Add a value to an HTTP header; a header can have several
	 */
	public IBMHttpRequestBuilder addHeader(String headerName, String headerValue) {
		builder.addHeader(headerName, headerValue);
		return this;
	}

	/**
	 * Set the one value of an HTTP header
	 */
	public IBMHttpRequestBuilder setHeader(String headerName, String headerValue) {
		builder.setHeader(headerName, headerValue);
		return this;
	}

	public IBMHttpRequestBuilder setContentStream(InputStream contentStream) {
		builder.contentStream(contentStream);
		return this;
	}

	/**
	 * Set the connect and read timeout in milliseconds
	 */
	public IBMHttpRequestBuilder setTimeout(Integer timeout) {
		builder.timeout(timeout);
		return this;
	}

	public IBMHttpRequestBuilder setDelegate(IBMHttpRequestDelegate delegate) {
		this.delegate = delegate;
		return this;
	}

	/**
	 * @return a request with what was set so far
	 */
	public IBMHttpRequest build() {
		return new IBMHttpRequest(builder, delegate);
	}
}
