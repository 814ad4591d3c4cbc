package com.ibm.mobile.services.core;

import android.util.Log;

import com.ibm.mobile.services.core.internal.PelmeRixUtils;
import com.ibm.mobile.services.core.plugins.http.IBMExecutorServiceFactory;
import com.ibm.mobile.services.core.plugins.security.IBMSecurityProvider;
import com.ibm.mobile.services.core.plugins.transport.IBMTransportFilter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.ClientProtocolException;

abstract public class IBMSecureHttpURLRequestInvocation {

	/**
	 * Builder for the IBMSecureHttpURLRequestInvocation class. Allows for preparing multiple
	 * IBMSecureHttpURLRequestInvocation for a single request with different
	 * IBMSecureHttpURLRequestInvocationHandler
	 *
	 */
	static public class Builder {
		private URL url;
		private Map<String, List<String>> headers = new HashMap<String, List<String>>();
		private String method;
		private InputStream contentStream;
		private IBMSecureHttpURLRequestInvocationHandler secureInvocationHandler;
		private Integer timeout;
		private String servicePath;

		private Builder() {
		}

		/**
		 * Set the InputStream to write as the content body of the request
		 * 
		 * @param contentStream
		 *            InputStream to send as content
		 * @return an instance of the Builder used to chain method calls
		 */
		public Builder contentStream(InputStream contentStream) {
			this.contentStream = contentStream;
			return this;
		}

		/**
		 * Set the HTTP method for the request
		 * 
		 * @param method
		 * @return an instance of the Builder used to chain method calls
		 */
		public Builder method(String method) {
			this.method = method;
			return this;
		}

		/**
		 * Provide a collection of HTTP headers to extend the request
		 * 
		 * @param headers
		 *            a hash map of String HTTP header names to a list of String values
		 * @return an instance of the Builder used to chain method calls
		 */
		public Builder headers(Map<String, List<String>> headers) {
			this.headers = headers;
			return this;
		}

		/**
		 * An URL to invoke
		 * 
		 * @param url
		 *            a URL for the request to be made against
		 * @return an instance of the Builder used to chain method calls
		 */
		@Deprecated
		public Builder url(URL url) {
			this.url = url;
			return this;
		}

		/**
		 * Set the service path to invoke. The specified path will be appended to the baas URL
		 * configured in PelmeRixConfig
		 * 
		 * @param servicePath
		 *            the path portion of the URL to invoke, default is to append the servicePath
		 *            to the PelmeRixConfig BaaS URL
		 * @return an instance of the Builder used to chain method calls
		 */
		public Builder servicePath(String servicePath) {
			this.servicePath = servicePath;
			return this;
		}

		/**
		 * Set the handler that receives the result of the request
		 * 
		 * @param invocationHandler
		 * @return an instance of the Builder used to chain method calls
		 */
		public Builder invocationHandler(IBMSecureHttpURLRequestInvocationHandler invocationHandler) {
			this.secureInvocationHandler = invocationHandler;
			return this;
		}

		/**
		 * Return a new builder with empty contents ready to include defaults for HTTP invocations
		 * 
		 * @return
		 */
		public static Builder newInstance() {
			return new Builder();
		}

		/**
		 * Remove a single HTTP header
		 * 
		 * @param headerName
		 *            Name to remove
		 * @return an instance of the Builder used to chain method calls
		 */
		public Builder removeHeader(String headerName) {
			this.headers.remove(headerName);
			return this;
		}

		/**
		 * Add a single HTTP header, duplicate values are allowed
		 * 
		 * @param headerName
		 *            Name of the header to add
		 * @param headerValue
		 *            The header value to add
		 * @return an instance of the Builder used to chain method calls
		 * 
		 * @see #setHeader(String, String)
		 */
		public Builder addHeader(String headerName, String headerValue) {
			List<String> values = headers.get(headerName);
			if (values == null) {
				values = new Vector<String>();
				headers.put(headerName, values);
			}
			values.add(headerValue);
			return this;
		}

		/**
		 * Sets the value for a single HTTP header name
		 * 
		 * @param headerName
		 *            Name of the header to set, all old values will be removed//cleared out
		 * @param headerValue
		 *            The header value to set
		 * @return an instance of the Builder used to chain method calls
		 */
		public Builder setHeader(String headerName, String headerValue) {
			return this.removeHeader(headerName).addHeader(headerName, headerValue);
		}

		/**
		 * Build an IBMSecureHttpURLRequestInvocation object that is immutable
		 * 
		 * @return a new instance of IBMSecureHttpURLRequestInvocation that contains all of the
		 *         configuration from the builder
		 */
		public IBMSecureHttpURLRequestInvocation build() {
			final URL url;
			if (this.url != null) {
				url = this.url;
			} else {
				if (servicePath == null) {
					throw new RuntimeException("Request URL and servicePath were not specified");
				}
				StringBuilder builder = new StringBuilder();
				builder.append(PelmeRix.getPluginManager().getConfig().getBaaSURL());
				if (!servicePath.startsWith("/")) {
					builder.append("/");
				}
				builder.append(servicePath);

				try {
					url = new URL(builder.toString());
				} catch (MalformedURLException e) {
					throw new RuntimeException(e);
				}
			}

			final IBMSecureHttpURLRequestInvocationHandler secureInvocationHandler = this.secureInvocationHandler;
			final Map<String, List<String>> headers = Collections.unmodifiableMap(deepClone(this.headers));
			final String method = this.method;
			final InputStream contentStream = this.contentStream;
			final Integer timeout = this.timeout;

			return new IBMSecureHttpURLRequestInvocation() {
				@Override
				public IBMSecureHttpURLRequestInvocationHandler getSecureInvocationHandler() {
					return secureInvocationHandler;
				}

				@Override
				public URL getURL() {
					return url;
				}

				@Override
				public Map<String, List<String>> getHeaders() {
					return headers;
				}

				@Override
				public String getMethod() {
					return method;
				}

				@Override
				public InputStream getContentStream() {
					return contentStream;
				}

				@Override
				public Integer getTimeout() {
					return timeout;
				}
			};
		}

		/**
		 * Set the timeout in milliseconds to be set to the HttpConnection
		 * 
		 * @param timeout
		 *            timeout in milliseconds to be set to the HttpConnection
		 * @return an instance of the Builder used to chain method calls
		 */
		public Builder timeout(Integer timeout) {
			this.timeout = timeout;
			return this;
		}
	}

	private static final String TAG = IBMSecureHttpURLRequestInvocation.class.getName();
	static final private String CLIENT_ID_HEADER_NAME = "Client-Id";
	static final private String CLIENT_PLATFORM_TYPE_HEADER_NAME = "Client-Platform-Type";
	static final private String CLIENT_SDK_VERSION_HEADER_NAME = "Client-SDK-Version";
	private static ExecutorService executor;;

	/**
	 * @return Get the object for an invocation handler
	 */
	abstract public IBMSecureHttpURLRequestInvocationHandler getSecureInvocationHandler();

	/**
	 * @return Get the URL for a request
	 */
	abstract public URL getURL();

	/**
	 * @return Obtain the list of HTTP headers and associated values for a request
	 */
	abstract public Map<String, List<String>> getHeaders();

	/**
	 * @return the HTTP method for the connection
	 */
	abstract public String getMethod();

	/**
	 * @return the content InputStream for the message body
	 */
	abstract public InputStream getContentStream();

	/**
	 * @return the HttpConnection timeout
	 */
	abstract public Integer getTimeout();

	/**
	 * Copy a request using a builder to allow for easy reuse of a request to provide an alternate
	 * invocation handler
	 * 
	 * @return a builder initialized with the request from this object
	 */
	public Builder cloneAsBuilder() {
		Builder builder = Builder.newInstance();
		builder.url(this.getURL());
		builder.headers(deepClone(this.getHeaders()));
		builder.method(this.getMethod());
		builder.invocationHandler(this.getSecureInvocationHandler());
		builder.contentStream(this.getContentStream());
		builder.timeout(this.getTimeout());
		return builder;
	}

	private void doInvoke() {

		IBMSecureHttpURLRequestInvocation processedInvocation = this;

		// Send the request to all TransportFilters for processing
		List<IBMTransportFilter> transportFilters = PelmeRix.getPluginManager().getTransportPlugins();
		for (IBMTransportFilter transportFilter : transportFilters) {
			processedInvocation = transportFilter.processRequest(processedInvocation);
		}

		final IBMSecurityProvider securityPlugin = PelmeRix.getPluginManager().getSecurityProvider();

		IBMSecureHttpURLRequestInvocationHandler preSecrityInvocationhandler = processedInvocation.getSecureInvocationHandler();

		processedInvocation = securityPlugin.handleRequest(processedInvocation);
		if (processedInvocation == null) {
			Log.d(TAG, "Request blocked by SecurityPlugin :: " + securityPlugin.getClass().getCanonicalName());
			preSecrityInvocationhandler.onSecurityHandling(this);
			return;
		}

		final IBMSecureHttpURLRequestInvocationHandler invocationhandler = processedInvocation.getSecureInvocationHandler();

		URLConnection connection = null;
		InputStream contentStream = null;
		OutputStream connOutputStream = null;
		InputStream responseStream = null;
		try {
			connection = processedInvocation.getConfiguredURLConnection();

			Log.d(TAG, "Connecting to " + connection.getURL());
			connection.connect();

			contentStream = processedInvocation.getContentStream();
			if (contentStream != null) {
				if (!contentStream.markSupported()) {
					contentStream = new BufferedInputStream(contentStream);
					processedInvocation = processedInvocation.cloneAsBuilder().contentStream(contentStream).build();
				}
				// Mark so the body can be replayed if the security provider takes over the response
				contentStream.mark(Integer.MAX_VALUE);
				connOutputStream = connection.getOutputStream();
				int sentByteCount = copyStream(contentStream, connOutputStream);
				Log.d(TAG, "Sent " + sentByteCount + " bytes as request body");
				connOutputStream.close();
			}

			// Pass the connection to all TransportFilters for response processing
			for (IBMTransportFilter transportFilter : transportFilters) {
				connection = transportFilter.processResponse(connection);
			}

			try {
				responseStream = connection.getInputStream();
			} catch (IOException ioe) {
				// Error responses such as 401, 404 or 500 end up here
				HttpURLConnection httpUrlConnection = (HttpURLConnection) connection;
				int responseCode = httpUrlConnection.getResponseCode();

				responseStream = httpUrlConnection.getErrorStream();
				if (responseStream == null) {
					Log.d(TAG, "Response stream was null. Replacing with empty response stream.");
					String emptyString = "";
					responseStream = new ByteArrayInputStream(emptyString.getBytes());
				}
				Log.d(TAG, "Error Response Code: " + responseCode);
			}
			if (!responseStream.markSupported()) {
				responseStream = new BufferedInputStream(responseStream);
			}
			// Mark so the response can be replayed after the security provider has read it
			responseStream.mark(Integer.MAX_VALUE);

			if (!securityPlugin.handleResponse(processedInvocation, connection, responseStream)) {
				Log.d(TAG, "Response hijacked by SecurityPlugin :: " + securityPlugin.getClass().getCanonicalName());
				if (contentStream != null) {
					contentStream.reset();
					contentStream.mark(-1);
					// Leave the body open so the replayed request can read it
					contentStream = null;
				}
				invocationhandler.onSecurityHandling(processedInvocation);
			} else {
				responseStream.reset();
				responseStream.mark(-1);
				invocationhandler.onResponse(processedInvocation, connection, responseStream);
			}
		} catch (ClientProtocolException e) {
			invocationhandler.onFailure(processedInvocation, e);
		} catch (IOException e) {
			invocationhandler.onFailure(processedInvocation, e);
		} finally {
			if (connection != null && connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}

			PelmeRixUtils.closeQuietly(responseStream, connOutputStream, contentStream);
		}
	}

	private synchronized static ExecutorService getExecutor() {
		if (executor == null)
			executor = PelmeRix.getPluginManager().getPluginByClass(IBMExecutorServiceFactory.class).newExecutorService();
		return executor;
	}

	/**
	 * Invokes the request on the shared executor. The invocation handler's onResponse(),
	 * onFailure() or onSecurityHandling() will be called when the task is performed on the
	 * executor. On exception, the onFailure method is called.
	 * 
	 * This implementation will execute all TransportFilters in the order they were added.
	 * Placement of registered TranportFilters is predictable, but TransportFilters should not
	 * assume placement order.
	 * 
	 * A SecurityPlugin can intercept and hijack the request before it is sent or after the response
	 * is received. If the request is hijacked, IBMSecureHttpURLRequestInvocationHandler.onResponse
	 * will not be called, instead onSecurityHandling() will be called to complete the request.
	 * 
	 * 
	 */
	public void invoke() {
		ExecutorService executor = getExecutor();
		executor.submit(new Runnable() {
			@Override
			public void run() {
				doInvoke();
			}

		});
	}

	private URLConnection getConfiguredURLConnection() throws IOException {
		boolean hasContent = getContentStream() != null;

		URLConnection rtnValue = PelmeRix.getPluginManager().getURLConnectionConfigurator().getURLConnection(getURL());

		rtnValue.setDoOutput(hasContent);

		PelmeRixConfig config = PelmeRix.getPluginManager().getConfig();

		rtnValue.addRequestProperty(CLIENT_ID_HEADER_NAME, config.getClientId());
		rtnValue.addRequestProperty(CLIENT_PLATFORM_TYPE_HEADER_NAME, config.getClientPlatformType());
		rtnValue.addRequestProperty(CLIENT_SDK_VERSION_HEADER_NAME, PelmeRix.getSDKVersion());
		for (Map.Entry<String, List<String>> httpHeader : this.getHeaders().entrySet()) {
			for (String headerValue : httpHeader.getValue()) {
				rtnValue.addRequestProperty(httpHeader.getKey(), headerValue);
			}
		}

		String method = getMethod();
		if (method != null) {
			((HttpURLConnection) rtnValue).setRequestMethod(method);
		}

		Integer timeout = getTimeout();
		if (timeout != null) {
			rtnValue.setReadTimeout(timeout.intValue());
			rtnValue.setConnectTimeout(timeout.intValue());
		}

		return rtnValue;
	}

	private static Map<String, List<String>> deepClone(Map<String, List<String>> headers) {
		Map<String, List<String>> newMap = new HashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			List<String> vector = entry.getValue();
			if (vector != null) {
				vector = new Vector<String>(vector);
				newMap.put(entry.getKey(), vector);
			}
		}
		return newMap;
	}

	private static int copyStream(InputStream is, OutputStream os) throws IOException {
		int rtnValue = 0;
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
			rtnValue = rtnValue + len;
		}
		return rtnValue;
	}
}
