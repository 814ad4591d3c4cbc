package com.ibm.mobile.services.cloudcode;

import bolts.Task;

import com.ibm.mobile.services.cloudcode.internal.IBMCloudCodeException;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Provides a mechanism to invoke Node.js custom code.
 */
public final class IBMCloudCode extends IBMBluemixService {

	private static final String EMPTY_STRING = "";
	private static final String V1 = "v1";
	private static final String PATH_SEGMENT_APPS = "apps";
	private static final String SLASH = "/";
	private static final String DEFAULT_CHARSET = "UTF-8";

	private static IBMCloudCode instance = null;

	private String baseUrl = IBMBluemixConfig.getInstance().getBaaSUrl();

	private IBMCloudCode() {
	}

	/**
	 * Returns the initialized instance of the IBMCloudCode client.
	 * 
	 * @return instance. The IBMCloudCode instance that was initialized.
	 * @exception RuntimeException
	 *                If IBMCloudCode wasn't initialized.
	 */
	public static synchronized IBMCloudCode getService() {
		if (instance == null) {
			throw new IBMCloudCodeException(IBMCloudCodeException.IBM_CLOUDCODE_SERVICE_NOT_INITIALIZED_FAILURE,
					"IBMCloudCode was not initialized.  Please call IBMCloudCode.initializeService(hostName).");
		}
		return instance;
	}

	/**
	 * Initialize an instance of the IBMCloudCode client.
	 * 
	 * @return instance. The IBMCloudCode instance that is initialized.
	 */
	public static synchronized IBMCloudCode initializeService() {
		if (instance == null) {
			instance = new IBMCloudCode();
			instance.logInitSuccess();
		}
		return instance;
	}

	/**
	 * This method is used to send a request using HTTP Delete.
	 * 
	 * @param uri
	 *            The URI of the route to delete.
	 * @return Task&lt;IBMHttpResponse&gt; task for what will happen.
	 */
	public Task<IBMHttpResponse> delete(String uri) {
		return internalJsonRequest(IBMMutableHttpRequest.IBMHttpMethod.DELETE, uri, null, null);
	}

	/**
	 * This method is used to send a request using HTTP Delete.
	 * 
	 * @param uri
	 *            The URI of the route to delete.
	 * @param headers
	 *            The HTTP headers to add on this request.
	 * @return Task&lt;IBMHttpResponse&gt; task for what will happen.
	 */
	public Task<IBMHttpResponse> delete(String uri, Map<String, String> headers) {
		return internalJsonRequest(IBMMutableHttpRequest.IBMHttpMethod.DELETE, uri, headers, null);
	}

	/**
	 * This method is used to send a request using HTTP Get.
	 * 
	 * @param uri
	 *            The URI of the route.
	 * @return Task&lt;IBMHttpResponse&gt; task for what will happen.
	 */
	public Task<IBMHttpResponse> get(String uri) {
		return internalJsonRequest(IBMMutableHttpRequest.IBMHttpMethod.GET, uri, null, null);
	}

	/**
	 * This method is used to send a request using HTTP Get.
	 * 
	 * @param uri
	 *            The URI of the route.
	 * @param headers
	 *            The HTTP headers to add on this request.
	 * @return Task&lt;IBMHttpResponse&gt; task for what will happen.
	 */
	public Task<IBMHttpResponse> get(String uri, Map<String, String> headers) {
		return internalJsonRequest(IBMMutableHttpRequest.IBMHttpMethod.GET, uri, headers, null);
	}

	/**
	 * Get the base Url of the route
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * This method is used to send a request using HTTP Post.
	 * 
	 * @param uri
	 *            The URI of the route.
	 * @param inputStream
	 *            The HTTP payload to send.
	 * @param headers
	 *            The HTTP headers to add on this request.
	 * @return Task&lt;IBMHttpResponse&gt; task for what will happen.
	 */
	public Task<IBMHttpResponse> post(String uri, java.io.InputStream inputStream, Map<String, String> headers) {
		return internalRequest(IBMMutableHttpRequest.IBMHttpMethod.POST, uri, headers, inputStream);
	}

	/**
	 * This method is used to send a request using HTTP Post.
	 * 
	 * @param uri
	 *            The URI of the route.
	 * @param jsonObject
	 *            The JSONObject to send.
	 * @return Task&lt;IBMHttpResponse&gt; task for what will happen.
	 */
	public Task<IBMHttpResponse> post(String uri, org.json.JSONObject jsonObject) {
		return internalJsonRequest(IBMMutableHttpRequest.IBMHttpMethod.POST, uri, null, jsonObject);
	}

	/**
	 * This method is used to send a request using HTTP Post.
	 * 
	 * @param uri
	 *            The URI of the route.
	 * @param jsonObject
	 *            The JSONObject to send.
	 * @param headers
	 *            The HTTP headers to add on this request.
	 * @return Task&lt;IBMHttpResponse&gt; task for what will happen.
	 */
	public Task<IBMHttpResponse> post(String uri, org.json.JSONObject jsonObject, Map<String, String> headers) {
		return internalJsonRequest(IBMMutableHttpRequest.IBMHttpMethod.POST, uri, headers, jsonObject);
	}

	/**
	 * This method is used to send a request using HTTP Put.
	 * 
	 * @param uri
	 *            The URI of the route.
	 * @param inputStream
	 *            The HTTP payload to send.
	 * @param headers
	 *            The HTTP headers to add on this request.
	 * @return Task&lt;IBMHttpResponse&gt; task for what will happen.
	 */
	public Task<IBMHttpResponse> put(String uri, java.io.InputStream inputStream, Map<String, String> headers) {
		return internalRequest(IBMMutableHttpRequest.IBMHttpMethod.PUT, uri, headers, inputStream);
	}

	/**
	 * This method is used to send a request using HTTP Put.
	 * 
	 * @param uri
	 *            The URI of the route.
	 * @param jsonObject
	 *            The JSONObject to send.
	 * @return Task&lt;IBMHttpResponse&gt; task for what will happen.
	 */
	public Task<IBMHttpResponse> put(String uri, org.json.JSONObject jsonObject) {
		return internalJsonRequest(IBMMutableHttpRequest.IBMHttpMethod.PUT, uri, null, jsonObject);
	}

	/**
	 * This method is used to send a request using HTTP Put.
	 * 
	 * @param uri
	 *            The URI of the route.
	 * @param jsonObject
	 *            The JSONObject to send.
	 * @param headers
	 *            The HTTP headers to add on this request.
	 * @return Task&lt;IBMHttpResponse&gt; task for what will happen.
	 */
	public Task<IBMHttpResponse> put(String uri, org.json.JSONObject jsonObject, Map<String, String> headers) {
		return internalJsonRequest(IBMMutableHttpRequest.IBMHttpMethod.PUT, uri, headers, jsonObject);
	}

	/**
	 * Sets the route that the Cloud Code library uses to talk to services. By
	 * default, this is the BaaS URL from the Bluemix configuration. Throws a
	 * RuntimeException if an invalid url is passed.
	 */
	public void setBaseUrl(String baseUrl) {
		// If no baseUrl was set, we just skip setting it.
		if (baseUrl != null && !baseUrl.equals(EMPTY_STRING) && !baseUrl.equals(SLASH)) {

			// Verify the URL.
			try {
				new URI(baseUrl).toURL();
			} catch (Throwable t) {
				throw new RuntimeException("Invalid URL passed into IBMCloudCode.setBaseUrl: " + baseUrl, t);
			}

			this.baseUrl = baseUrl;

			// Remove the last '/', if it exists.
			if (this.baseUrl.endsWith(SLASH) && this.baseUrl.endsWith(SLASH)) {
				this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - 1);
			}
			if (!this.baseUrl.equals(IBMBluemixConfig.getInstance().getBaaSUrl())) {
				IBMLogger.w(TAG, "##### Targeting Local Node: " + this.baseUrl + " #####");
			}
		}
	}

	private Task<IBMHttpResponse> internalJsonRequest(IBMMutableHttpRequest.IBMHttpMethod method, String uri,
			Map<String, String> headers, org.json.JSONObject jsonObject) {
		InputStream requestInputStream = null;

		if (headers == null) {
			headers = new HashMap<String, String>();
		} else {
			headers = new HashMap<String, String>(headers);
		}

		if (jsonObject != null) {
			try {
				headers.put("Content-Type", "application/json; charset=" + DEFAULT_CHARSET);
				requestInputStream = new ByteArrayInputStream(jsonObject.toString().getBytes(DEFAULT_CHARSET));
			} catch (UnsupportedEncodingException e) {
				IBMCloudCodeException cce = new IBMCloudCodeException(
						IBMCloudCodeException.IBM_CLOUDCODE_INVALID_JSON_PAYLOAD,
						String.format("Invalid JSON payload passed into Cloud Code %s request.  JSON: %s",
								method.toString(), jsonObject.toString()),
						e);
				IBMLogger.e(TAG, "Cloud Code request failed.", cce);
				return Task.forError(cce);
			}
		}

		return internalRequest(method, uri, headers, requestInputStream);
	}

	private Task<IBMHttpResponse> internalRequest(IBMMutableHttpRequest.IBMHttpMethod method, String uri,
			Map<String, String> headers, InputStream payload) {
		// If the uri is not set this request is considered invalid.
		if (uri == null || uri.equals(EMPTY_STRING)) {
			return Task.forError(new IBMCloudCodeException(IBMCloudCodeException.IBM_CLOUDCODE_INVALID_URI,
					"Invalid uri passed to IBMCloudCode " + method.toString() + " request.  URI was null"));
		}

		// If the baseUrl is not set this request is considered invalid.
		if (baseUrl == null || baseUrl.equals(EMPTY_STRING)) {
			return Task.forError(new IBMCloudCodeException(IBMCloudCodeException.IBM_CLOUDCODE_INVALID_URI,
					"Invalid baseUrl passed to IBMCloudCode " + method.toString() + " request.  baseUrl was null"));
		}

		try {
			// Trim any preceding SLASH if necessary.
			String pathSegment = uri;
			if (pathSegment.startsWith(SLASH)) {
				pathSegment = pathSegment.substring(1);
			}

			// Trim any trailing SLASH if necessary.
			if (pathSegment.endsWith(SLASH)) {
				pathSegment = pathSegment.substring(0, pathSegment.length() - 1);
			}

			IBMMutableHttpRequest httpRequest = new IBMMutableHttpRequest(IBMCloudCode.getService());

			StringBuffer uriBuilder = new StringBuffer(baseUrl);

			uriBuilder.append(SLASH) // /<hostName>/v1/apps/<appId>/pathSegment
					.append(IBMBluemixConfig.getInstance().getApplicationHostName()).append(SLASH).append(V1)
					.append(SLASH).append(PATH_SEGMENT_APPS).append(SLASH)
					.append(IBMBluemixConfig.getInstance().getApplicationId()).append(SLASH).append(pathSegment);

			URL url = new URL(uriBuilder.toString());

			// URL encode the url just in case
			URI encodedUrl;
			try {
				encodedUrl = url.toURI();
			} catch (URISyntaxException notEncoded) {
				encodedUrl = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
						url.getQuery(), url.getRef());
			}
			url = encodedUrl.toURL();

			httpRequest.setUrl(url);
			httpRequest.setMethod(method);

			// Attach headers to the request
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					httpRequest.addHeader(header.getKey(), header.getValue());
				}
			}

			// Attach the payload to the request
			if (payload != null) {
				httpRequest.setContentStream(payload);
			}

			IBMLogger.d(TAG, "IBMCloudCode making invocation to " + url + " using method " + method);
			return httpRequest.sendRequest();
		} catch (MalformedURLException e) {
			return Task.forError(new IBMCloudCodeException(IBMCloudCodeException.IBM_CLOUDCODE_INVALID_URI,
					"Invalid baseUrl passed to IBMCloudCode " + method.toString() + " request.  baseUrl was null", e));
		} catch (URISyntaxException e) {
			return Task.forError(new IBMCloudCodeException(IBMCloudCodeException.IBM_CLOUDCODE_INVALID_URI,
					"Invalid baseUrl passed to IBMCloudCode " + method.toString() + " request.  baseUrl was null", e));
		}
	}

	/**
	 * This indicates that this service should not have its domain rewritten.
	 */
	public boolean shouldRewriteDomain() {
		return false;
	}
}
