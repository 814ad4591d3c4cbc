/*
 * Sends one JSON request to the push service of the mobile back end and gives its JSON answer. Each push generation
 * sends it through its own core: a method given as a PushInvokerMethod sends it as a PelmeRix service request
 * (signed in by the configured security provider), one given as an IBMHttpMethod as an IBMBluemix request. The
 * resource path is relative to that core's back end URL. The answer, or an IBMPushException when the request fails or
 * the service answers with an error, completes the task that execute returns and is told to the response listener.
 */
package com.ibm.mobile.services.push.internal;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.IBMHttpRequestBuilder;
import com.ibm.mobile.services.core.IBMHttpRequestDelegate;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.PelmeRixUtils;
import com.ibm.mobile.services.push.IBMPushException;
import com.ibm.mobile.services.push.IBMPushResponseListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class IBMPushInvoker {

	public enum PushInvokerMethod {
		GET, POST, PUT, DELETE
	}

	private static final String CHARSET = "UTF-8";

	private PushInvokerMethod pushMethod;
	private IBMMutableHttpRequest.IBMHttpMethod httpMethod;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String resourcePath;
	private JSONObject content;
	private IBMPushResponseListener<JSONObject> responseListener;
	private final Task<JSONObject>.TaskCompletionSource result = Task.create();

	private IBMPushInvoker() {
	}

	public static IBMPushInvoker newInstance() {
		return new IBMPushInvoker();
	}

	/**
	 * Sends the request through the PelmeRix core.
	 */
	public IBMPushInvoker setMethod(PushInvokerMethod method) {
		pushMethod = method;
		return this;
	}

	/**
	 * Sends the request through the IBMBluemix core.
	 */
	public IBMPushInvoker setMethod(IBMMutableHttpRequest.IBMHttpMethod method) {
		httpMethod = method;
		return this;
	}

	/**
	 * Adds the headers of a JSON request.
	 */
	public IBMPushInvoker addHeaders() {
		headers.put("Content-Type", "application/json; charset=" + CHARSET);
		headers.put("Accept", "application/json");
		return this;
	}

	public IBMPushInvoker setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
		return this;
	}

	public IBMPushInvoker setContent(JSONObject content) {
		this.content = content;
		return this;
	}

	public IBMPushInvoker setResponseListener(IBMPushResponseListener<JSONObject> responseListener) {
		this.responseListener = responseListener;
		return this;
	}

	/**
	 * Sends the request.
	 * 
	 * @return the task that completes with the service's answer
	 */
	public Task<JSONObject> execute() {
		try {
			InputStream body = content == null ? null : new ByteArrayInputStream(content.toString().getBytes(CHARSET));
			if (httpMethod != null) {
				IBMMutableHttpRequest request = new IBMMutableHttpRequest();
				request.setUrl(new URL(IBMBluemixConfig.getInstance().getBaaSUrl() + resourcePath));
				request.setMethod(httpMethod);
				for (Map.Entry<String, String> header : headers.entrySet()) {
					request.addHeader(header.getKey(), header.getValue());
				}
				request.setContentStream(body);
				request.sendRequest().continueWith(new Continuation<IBMHttpResponse, Void>() {
					@Override
					public Void then(Task<IBMHttpResponse> task) {
						if (task.isFaulted()) {
							fail(task.getError());
						} else {
							respond(task.getResult().getHttpResponseCode(), task.getResult().getInputStream());
						}
						return null;
					}
				});
			} else {
				IBMHttpRequestBuilder builder = new IBMHttpRequestBuilder(null).setUri(resourcePath).setMethod(pushMethod.name())
						.setContentStream(body);
				for (Map.Entry<String, String> header : headers.entrySet()) {
					builder.setHeader(header.getKey(), header.getValue());
				}
				builder.setDelegate(new IBMHttpRequestDelegate() {
					@Override
					public void onResponse(IBMHttpRequest request, URLConnection connection, InputStream stream) {
						int code;
						try {
							code = ((HttpURLConnection) connection).getResponseCode();
						} catch (IOException e) {
							fail(e);
							return;
						}
						respond(code, stream);
					}

					@Override
					public void onSecurityHandling(IBMHttpRequest request) {
						// the security provider signs in and sends the request again
					}

					@Override
					public void onFailure(IBMHttpRequest request, Exception e) {
						fail(e);
					}
				}).build().invoke();
			}
		} catch (Exception e) {
			fail(e);
		}
		return result.getTask();
	}

	private void respond(int code, InputStream stream) {
		JSONObject response;
		try {
			String answer = stream == null ? "" : PelmeRixUtils.readStream(stream).trim();
			if (code / 100 != 2) {
				throw new IBMPushException("The push service answered " + code + ": " + answer);
			}
			response = answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
		} catch (Exception e) {
			fail(e);
			return;
		}
		result.setResult(response);
		if (responseListener != null) {
			responseListener.onSuccess(response);
		}
	}

	private void fail(Exception e) {
		IBMPushException exception = e instanceof IBMPushException ? (IBMPushException) e : new IBMPushException(e);
		result.setError(exception);
		if (responseListener != null) {
			responseListener.onFailure(exception);
		}
	}
}
