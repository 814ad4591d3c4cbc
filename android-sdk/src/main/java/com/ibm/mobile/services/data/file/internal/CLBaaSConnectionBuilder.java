/*
 * Sends file-service HTTP requests through the core IBMHttpRequest layer while offering a blocking
 * ICLConnectionInvocation. The setters forward to a wrapped IBMHttpRequestBuilder whose delegate
 * is one ConnectionHandler, shared by all invocations this builder builds. When a request succeeds
 * or fails, the handler finds its invocation, buffers the body, stores the response and wakes the
 * thread blocked in invoke.
 */
package com.ibm.mobile.services.data.file.internal;

import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.IBMHttpRequestBuilder;
import com.ibm.mobile.services.core.IBMHttpRequestDelegate;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.file.IBMFileSync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * CLBaaSConnectionBuilder class is used to create an IBMHttpRequest object and then convert this object into a ICLConnectionInvocation object
 * so it can be used to invoke an HTTP request and return a ICLConnectionResponse object
 */
@SuppressWarnings("deprecation")
final class CLBaaSConnectionBuilder implements ICLConnectionBuilder {

	private final IBMHttpRequestBuilder mBuilder;

	/**
	 * Throws IBMDataFileException wrapping the cause if setup fails, for example when the file
	 * sync service is not initialized and getService throws. mDelegate is already set here
	 * although it is declared below, because field initializers run before the constructor body.
	 */
	CLBaaSConnectionBuilder() throws IBMDataFileException {
		try
		{
			this.mBuilder = new IBMHttpRequestBuilder(IBMFileSync.getService());
	       	this.mBuilder.setDelegate(this.mDelegate);
		}
		catch (Throwable t)
		{
			throw new IBMDataFileException("com.ibm.cloud.network", t);
		}
	}

	/**
	 * Helper class that handles the async responses from the IBMHttpRequest
	 *
	 */
	final static class ConnectionHandler implements IBMHttpRequestDelegate {

		/**
		 * Holds each request still in flight with its waiting invocation. An entry is added when
		 * the invocation is built and removed when its response or failure arrives.
		 */
		private final Map<IBMHttpRequest, CLBaaSConnectionInvocation> mInvocations = new HashMap<IBMHttpRequest, CLBaaSConnectionInvocation>();

		void setInvocation(IBMHttpRequest secureInvocation, CLBaaSConnectionInvocation invocation) {
			synchronized (this.mInvocations) {
				this.mInvocations.put(secureInvocation, invocation);
			}
		}

		@Override
		public void onResponse(IBMHttpRequest secureInvocation, URLConnection connection, InputStream iStream) {
			notifyInvocation(secureInvocation, (HttpURLConnection)connection, iStream, null);
		}

		@Override
		public void onSecurityHandling(IBMHttpRequest secureInvocation) {
			// the security provider signs in and sends the request again, or fails it: the invocation waits for that
		}

		@Override
		public void onFailure(IBMHttpRequest secureInvocation, Exception reason) {
			notifyInvocation(secureInvocation, null, null, reason);
		}
		
        private void notifyInvocation(IBMHttpRequest secureInvocation, HttpURLConnection connection, InputStream iStream, Exception reason) {
            CLBaaSConnectionInvocation invocation = null;
            synchronized (this.mInvocations) {
                // Removing under the lock delivers each request only once. A callback for a
                // request without an entry is dropped.
                invocation = this.mInvocations.remove(secureInvocation);
            }

            if (null == invocation) return;
            
            InputStream realInputStream = null;
            if (iStream != null)
            {
                // The body is copied into memory in reads of up to 4096 bytes, so a 10000-byte
                // body takes reads of 4096, 4096 and 1808 bytes. The waiter then gets a stream
                // that does not depend on the callback's stream.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int numRead = 0;   // Number of bytes read
                try {
                    while ((numRead = iStream.read(buf)) != -1) {
                        out.write(buf, 0, numRead);
                    }
                    byte[] ba = out.toByteArray();
                    realInputStream = new ByteArrayInputStream(ba);
                }
                catch (IOException e) {
                	// A read failure becomes the reason only when none was given, and the response
                	// then carries a null stream.
                	if (reason == null) {
                		reason = e;
                	}
                } 
            }

            invocation.setResponse(new CLConnectionResponse(connection, realInputStream, reason));
            synchronized (invocation) {
                invocation.notifyAll();
            }            
        }
	}
	
	private ConnectionHandler mDelegate = new ConnectionHandler();

	@Override
	public ICLConnectionBuilder setUrl(URL url) {
		this.mBuilder.setUrl(url);
		return this;
	}

	@Override
	public ICLConnectionBuilder setTimeout(Integer timeout) {
		this.mBuilder.setTimeout(timeout);
		return this;
	}


	@Override
	public ICLConnectionBuilder setMethod(String method) {
		this.mBuilder.setMethod(method);
		return this;
	}

	@Override
	public ICLConnectionBuilder setHeader(String name, String value) {
		this.mBuilder.setHeader(name, value);
		return this;
	}

	@Override
	public ICLConnectionBuilder setContentStreamData(InputStream contentStreamData) {
		this.mBuilder.setContentStream(contentStreamData);
		return this;
	}

	@Override
	public ICLConnectionInvocation build() {
		IBMHttpRequest invocation = this.mBuilder.build();
		// No invocation is built or registered when the core builder returns no request.
		if (null == invocation) return null;
		
		return new CLBaaSConnectionInvocation(invocation, this.mDelegate);
	}
}
