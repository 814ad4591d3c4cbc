package com.ibm.mobile.services.cloudcode;

import android.util.Log;

import com.ibm.mobile.services.core.PelmeRix;
import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.IBMHttpRequestBuilder;
import com.ibm.mobile.services.core.IBMHttpRequestDelegate;
import com.ibm.mobile.services.core.IBMUriBuilder;
import com.ibm.mobile.services.core.service.PelmeRixService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The main cloud code API service class.  Gives access to the invocation of Cloud Code
 * methods on the server side for your app. This class consists static methods
 * to provide an easy way to create instances of the service.
 */
public class IBMCloudCode extends PelmeRixService {

	private static final String V1 = "v1";
	private static final String PATH_SEGMENT_APPS = "apps";
	private static final String SLASH = "/";
	private static final String METHOD_GET = "GET";
	private static final String METHOD_POST = "POST";
	private static final String METHOD_DELETE = "DELETE";
	private static final String METHOD_PUT = "PUT";
	private static final String DEFAULT_CHARSET = "UTF-8";
	private static IBMCloudCode instance = null;
	private String applicationName;

	/**
	 * Only private constructor so no one can instantiate directly.
	 * 
	 * @param applicationName The name of your application.
	 */
	private IBMCloudCode(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * Gets the service, as a singleton.
	 * 
	 * @return The created service
	 * 
	 * @throws RuntimeException Thrown if method is called before IBMCloudCode.initializeService(applicationName) is called
	 */
	public synchronized static IBMCloudCode getService() {
		if (instance == null) {
			throw new RuntimeException("IBMCloudCode was not initialized.  Please call IBMCloudCode.initializeService().");
		}
		return instance;
	}

	/**
	 * Initializes the service as a singleton.  If the singleton has already been created, simply returns the instance.
	 * 
	 * @param applicationName The name of your application.
	 * 
	 * @return The singleton, initialized service
	 */
	public synchronized static IBMCloudCode initializeService(String applicationName) {
		if (instance == null) {
			instance = new IBMCloudCode(applicationName);
			instance.logInitSuccess();
		}
		return instance;
	}

	/**
	 * HTTP DELETE invocation of a cloud code method.
	 * 
	 * @param method      The name of the method to call.
	 * @param delegate    The completion handler callback to use for async results
	 */
	public void delete(String method, IBMHttpRequestDelegate delegate) {
		this.internalJsonRequest(METHOD_DELETE, method, delegate, null, null);
	}

	/**
	 * HTTP DELETE invocation of a cloud code method.
	 * 
	 * @param method      The name of the method to call.
	 * @param delegate    The completion handler callback to use for async results
	 * @param headers      Headers to add to the HTTP request
	 */
	public void delete(String method, IBMHttpRequestDelegate delegate, Map<String, String> headers) {
		this.internalJsonRequest(METHOD_DELETE, method, delegate, headers, null);
	}

	/**
	 * HTTP GET invocation of a cloud code method.
	 * 
	 * @param method      The name of the method to call.
	 * @param delegate    The completion handler callback to use for async results
	 */
	public void get(String method, IBMHttpRequestDelegate delegate) {
		this.internalJsonRequest(METHOD_GET, method, delegate, null, null);
	}

	/**
	 * HTTP GET invocation of a cloud code method.
	 * 
	 * @param method      The name of the method to call.
	 * @param delegate    The completion handler callback to use for async results
	 * @param headers      Headers to add to the HTTP request
	 */
	public void get(String method, IBMHttpRequestDelegate delegate, Map<String, String> headers) {
		this.internalJsonRequest(METHOD_GET, method, delegate, headers, null);
	}

	/**
	 * HTTP POST invocation of a cloud code method, with completion handler as callback.
	 * 
	 * @param method      The name of the method to call.
	 * @param delegate    The completion handler callback to use for async results
	 * @param payload     The request body
	 * @param headers      Headers to add to the HTTP request
	 */
	public void post(String method, IBMHttpRequestDelegate delegate, InputStream payload, Map<String, String> headers) {
		this.internalRequest(METHOD_POST, method, delegate, headers, payload);
	}
	
	/**
	 * HTTP POST invocation of a cloud code method, with completion handler as callback.
	 * 
	 * @param method      The name of the method to call.
	 * @param delegate    The completion handler callback to use for async results
	 * @param json         A JSON Object that will be written out to the request body
	 */
	public void post(String method, IBMHttpRequestDelegate delegate, JSONObject json) {
		this.internalJsonRequest(METHOD_POST, method, delegate, null, json);
	}
	
	/**
	 * HTTP POST invocation of a cloud code method, with completion handler as callback.
	 * 
	 * @param method      The name of the method to call.
	 * @param delegate    The completion handler callback to use for async results
	 * @param json         A JSON Object that will be written out to the request body
	 * @param headers      Headers to add to the HTTP request
	 */
	public void post(String method, IBMHttpRequestDelegate delegate, JSONObject json, Map<String, String> headers) {
		this.internalJsonRequest(METHOD_POST, method, delegate, headers, json);
	}

	/**
	 * HTTP PUT invocation of a cloud code method, with completion handler as callback.
	 * 
	 * @param method      The name of the method to call.
	 * @param delegate    The completion handler callback to use for async results
	 * @param payload     The request body
	 * @param headers      Headers to add to the HTTP request
	 */
	public void put(String method, IBMHttpRequestDelegate delegate, InputStream payload, Map<String, String> headers) {
		this.internalRequest(METHOD_PUT, method, delegate, headers, payload);
	}

	/**
	 * HTTP PUT invocation of a cloud code method, with completion handler as callback.
	 * 
	 * @param method      The name of the method to call.
	 * @param delegate    The completion handler callback to use for async results
	 * @param json         A JSON Object that will be written out to the request body
	 */
	public void put(String method, IBMHttpRequestDelegate delegate, JSONObject json) {
		this.internalJsonRequest(METHOD_PUT, method, delegate, null, json);
	}
	
	/**
	 * HTTP PUT invocation of a cloud code method, with completion handler as callback.
	 * 
	 * @param method      The name of the method to call.
	 * @param delegate    The completion handler callback to use for async results
	 * @param json         A JSON Object that will be written out to the request body
	 * @param headers      Headers to add to the HTTP request
	 */
	public void put(String method, IBMHttpRequestDelegate delegate, JSONObject json, Map<String, String> headers) {
		this.internalJsonRequest(METHOD_PUT, method, delegate, headers, json);
	}
	
	private void internalJsonRequest(String httpMethod, String restMethod, IBMHttpRequestDelegate delegate, Map<String, String> headers, JSONObject json) {
		Map<String, String> allHeaders = (headers == null) ? new HashMap<String, String>() : new HashMap<String, String>(headers);
		InputStream stream = null;
		if (json != null) {
			try {
				allHeaders.put("Content-Type", "application/json; charset=UTF-8");
				stream = new ByteArrayInputStream((json.toString()).getBytes(DEFAULT_CHARSET));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		
		this.internalRequest(httpMethod, restMethod, delegate, allHeaders, stream);
	}
	
	private void internalRequest(String httpMethod, String restMethod, IBMHttpRequestDelegate delegate, Map<String, String> headers, InputStream stream) {
		if (restMethod.startsWith(SLASH)) {
			restMethod = restMethod.substring(1);
		}
		if (restMethod.endsWith(SLASH)) {
			restMethod = restMethod.substring(0, restMethod.length()-1);
		}
		
		IBMHttpRequestBuilder requestBuilder = new IBMHttpRequestBuilder(getService());
		
		IBMUriBuilder uriBuilder = new IBMUriBuilder().slash().append(applicationName).slash().append(V1).slash().append(PATH_SEGMENT_APPS).slash().append(PelmeRix.getApplicationId()).slash().append(restMethod).slash();
		
		requestBuilder.setUri(uriBuilder.toString());
		requestBuilder.setMethod(httpMethod);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				requestBuilder.addHeader(header.getKey(), header.getValue());
			}
		}
		if (stream != null) {
			requestBuilder.setContentStream(stream);
		}
		
		if (delegate != null) {
			requestBuilder.setDelegate(delegate);
		}
		
		IBMHttpRequest request = requestBuilder.build();
		
		Log.i(TAG, "IBMCloudCode making invocation to " + request.getURL() + " using method " + httpMethod);
		request.invoke();
	}

}
