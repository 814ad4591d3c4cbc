package com.ibm.mobile.services.data.file.internal;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * CLConnectionResponse is only for internal use by Data SDK: the answer to an ICLConnectionInvocation, with its
 * connection, its body and the error that ended it, if any.
 */
public final class CLConnectionResponse {

	private final HttpURLConnection mConnection;
	private final InputStream mResponse;
	private final Exception mError;

	public CLConnectionResponse(HttpURLConnection connection, InputStream response, Exception error) {
		this.mConnection = connection;
		this.mResponse = response;
		this.mError = error;
	}

	public HttpURLConnection getConnection() {
		return this.mConnection;
	}

	public InputStream getResponse() {
		return this.mResponse;
	}

	public Exception getError() {
		return this.mError;
	}
}
