/*
 * Performs one HTTP request synchronously on the calling thread with HttpURLConnection, writing an
 * optional body from the given stream and reading the whole reply into memory. invoke returns a
 * CLConnectionResponse holding the connection and either the buffered body or the IOException that
 * stopped it.
 */
package com.ibm.mobile.services.data.file.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * CLConnectionInvocation should only be used for internal use from Data SDK
 */
final class CLConnectionInvocation implements ICLConnectionInvocation {

	private final URL mURL;
	private final Integer mTimeout;
	private final String mMethod;
	private final InputStream mStream;
	private final Map<String, String> mHeaders;

	CLConnectionInvocation (URL url, Integer timeout, String method, InputStream stream, Map<String, String> headers) {
		this.mURL = url;
		this.mTimeout = timeout;
		this.mMethod = method;
		this.mStream = stream;
		// Copying the headers keeps later changes to the builder's map out of this request.
		this.mHeaders = new HashMap<String, String>(headers);
	}

	@Override
	public CLConnectionResponse invoke() {
		if (this.mURL == null) return null;

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)this.mURL.openConnection();
			conn.setConnectTimeout(this.mTimeout);
			conn.setReadTimeout(this.mTimeout);
			conn.setRequestMethod(this.mMethod);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			Set<String> names = this.mHeaders.keySet();
			for (String name : names) {
				String value = this.mHeaders.get(name);
				conn.setRequestProperty(name, value);
			}

			// Output is enabled only when there is a body. The body is written in 1024-byte
			// chunks, and the output stream is closed before the reply is read.
			conn.setDoOutput((this.mStream != null ? true : false));

			if (this.mStream != null) {
				OutputStream out = conn.getOutputStream();  // get the output stream from the connection you created

				try {
					// Now write out the bytes contained in the Input Stream
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = this.mStream.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					if (out != null) {
						out.close();  // very important to close so that it doesn't consume any more resources
					}
				}
			}

			// An empty reply leaves result as a zero-length array. Buffering lets the returned
			// stream be read after the connection's stream is closed.
			byte[] result = new byte[0];
			InputStream is = conn.getInputStream();
			try {

				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int numRead = 0;   // Number of bytes read
				while ((numRead = is.read(buf)) != -1) {
					bytesOut.write(buf, 0, numRead);
				}

				result = bytesOut.toByteArray();

			} finally {
				if (is != null) {
					is.close();
				}
			}

			return new CLConnectionResponse(conn, new ByteArrayInputStream(result), null);

		} catch (IOException e) {
			return new CLConnectionResponse(conn, null, e);
		}
	}
}
