/*
 * Runs on a background thread as an AsyncTask and exchanges an OAuth 2.0 authorization code for an
 * access token by POSTing a UTF-8 form to the grant URL held by the authentication context. The
 * form is built from the context's grant code, client ID and redirect URI, and is written over a
 * connection obtained from the configurator. The JSON reply is parsed into an IBMOAuth2AccessToken
 * and handed to context.handleToken. An I/O or JSON failure goes to context.abortChallenge
 * instead.
 */
package com.ibm.mobile.services.core.plugins.security.oauth2.impl;

import android.os.AsyncTask;

import com.ibm.mobile.services.core.internal.PelmeRixUtils;
import com.ibm.mobile.services.core.plugins.http.IBMURLConnectionConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implementes the invocation to the token endpoint
 */

public class IBMOAuth2GrantEndpointRequestInvocationTask extends AsyncTask<Void, Void, Void> {

	
	static final String TAG = IBMOAuth2GrantEndpointRequestInvocationTask.class.getName();

	private static final String PARAM_GRANT_CODE = "code";
	
	private static final String PARAM_CLIENT_ID = "client_id";
	
	private static final String PARAM_GRANT_TYPE = "grant_type";
	
	private static final String PARAM_REDIRECT_URI = "redirect_uri";
	
	private static final String PARAM_STATE = "state";
	
	/**
	 * Supplies the grant code, client ID, redirect URI, grant URL and optional client
	 * Authorization header, and receives either the token or the failure.
	 */
	private IBMOAuth2AuthenticationContext context;
		
	private IBMURLConnectionConfigurator urlConnectionConfigurator;
	
	/**
	 * Creates a new instance of the class.
	 * @param context the authentication context as initialized with the data from the WWW-Authenticate header
	 */
	protected IBMOAuth2GrantEndpointRequestInvocationTask(IBMOAuth2AuthenticationContext context, IBMURLConnectionConfigurator urlConnectionConfigurator){
		this.context = context;
		this.urlConnectionConfigurator = urlConnectionConfigurator;
	}
	
	
	@Override
	protected Void doInBackground(Void... nothing) {
		// The grant_type value is fixed to authorization_code, so the only per-request inputs come
		// from the context.
		List<NameValuePair> parameters = new Vector<NameValuePair>();
		parameters.add(new BasicNameValuePair(PARAM_GRANT_CODE, context.getGrantCode()));
		parameters.add(new BasicNameValuePair(PARAM_CLIENT_ID, context.getClientId()));
		parameters.add(new BasicNameValuePair(PARAM_GRANT_TYPE, "authorization_code"));
		parameters.add(new BasicNameValuePair(PARAM_REDIRECT_URI, context.getRedirectUri()));
		// user and device are always sent as the literal empty JSON object {}.
		parameters.add(new BasicNameValuePair("user", "{}"));
		parameters.add(new BasicNameValuePair("device", "{}"));
		
		
		UrlEncodedFormEntity uefe;
		try{
			uefe = new UrlEncodedFormEntity(parameters, "UTF-8");
		}catch (UnsupportedEncodingException e1){
			// UTF-8 support is required on every Java platform, so this is not expected to happen;
			// it is rethrown unchecked rather than routed to abortChallenge.
			throw new RuntimeException(e1);	
		}

		
		InputStream response = null;
		OutputStream outputStream = null;
		try{
			URL url = new URL(context.getGrantUrl());
			URLConnection conn = urlConnectionConfigurator.getURLConnection(url);
			// Must be set before connect so the connection can carry a request body.
			conn.setDoOutput(true);
			String authorization = context.getClientAuthorizationHeader();
			// The header is only sent when the context supplies a value; otherwise the request
			// carries no client credentials header.
			if (authorization != null) {
				conn.addRequestProperty("Authorization",
						authorization);
			}
			conn.connect();
			outputStream = conn.getOutputStream();
			uefe.writeTo(outputStream);
			// The body is closed before reading the response so that the request is complete when
			// getInputStream is called.
			outputStream.close();

			response = conn.getInputStream();
			
			JSONObject json = PelmeRixUtils.parseJsonStream(response);
			IBMOAuth2AccessToken accessToken = IBMOAuth2AccessToken.parse(json);
			context.handleToken(accessToken);
		} catch (IOException e) {
			context.abortChallenge(e);
		} catch (JSONException e) {
			context.abortChallenge(e);
		}finally{
			// response is still null if the failure happened before it was opened.
			PelmeRixUtils.closeQuietly(response, outputStream);
		}
		// The result is unused; the outcome reaches callers only through the context callbacks.
		return null;
	}
	
	
}
