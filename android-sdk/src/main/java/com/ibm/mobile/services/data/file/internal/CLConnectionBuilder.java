/*
 * Collects request settings for a direct HttpURLConnection call and passes them to a new
 * CLConnectionInvocation on build.
 */
package com.ibm.mobile.services.data.file.internal;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * CLConnectionBuilder is only for internal use by Data SDK
 */
final class CLConnectionBuilder implements ICLConnectionBuilder {

	private URL mURL;
	private Integer mTimeout;
	private String mMethod;
	private InputStream mStream;
	private final Map<String, String> mHeaders = new HashMap<String, String>();

	@Override
	public ICLConnectionBuilder setUrl(URL url) {
		this.mURL = url;
		return this;
	}

	@Override
	public ICLConnectionBuilder setTimeout(Integer timeout) {
		this.mTimeout = timeout;
		return this;
	}

	@Override
	public ICLConnectionBuilder setMethod(String method) {
		this.mMethod = method;
		return this;
	}

	@Override
	public ICLConnectionBuilder setHeader(String name, String value) {
		// Setting the same header name again replaces its earlier value.
		this.mHeaders.put(name, value);
		return this;
	}

	@Override
	public ICLConnectionBuilder setContentStreamData(InputStream contentStreamData) {
		this.mStream = contentStreamData;
		return this;
	}

	@Override
	public ICLConnectionInvocation build() {
		// Without a URL, build returns null instead of an invocation. The invocation copies the
		// header map, so headers set after build do not reach it, but the content stream is passed
		// as the same object.
		if (this.mURL == null) return null;

		return new CLConnectionInvocation(
				this.mURL, 
				this.mTimeout, 
				this.mMethod, 
				this.mStream, 
				this.mHeaders
				);
	}
}
