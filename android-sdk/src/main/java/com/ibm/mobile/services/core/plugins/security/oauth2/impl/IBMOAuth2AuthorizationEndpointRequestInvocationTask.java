package com.ibm.mobile.services.core.plugins.security.oauth2.impl;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ibm.mobile.services.core.internal.PelmeRixUtils;
import com.ibm.mobile.services.core.plugins.http.IBMURLConnectionConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Runnable object which performs the authorization request 
 * 
 */
public class IBMOAuth2AuthorizationEndpointRequestInvocationTask extends AsyncTask<Void, Void, Void> {
	
	
	static final String TAG = IBMOAuth2AuthorizationEndpointRequestInvocationTask.class.getName();
	
    /**
     * HTTP query parameter of the redirect location that carries the grant code
     */
    private static final String PARAM_GRANT_CODE = "code";

    /**
     * HTTP response redirect header
     */
    private static final String HTTP_HEADER_LOCATION = "Location";
    
	/**
	 * The context this task belongs to
	 */
	private IBMOAuth2AuthenticationContext context;
	
	/**
	 * The URLConnectionConfigurator used to get a URL connection to the authorization server
	 */
    private IBMURLConnectionConfigurator urlConnectionConfigurator;
	
    /**
     * Constructor 
     * @param context The authentication context
     * @param urlConnectionConfigurator The configurator for URL connections
     */
	protected IBMOAuth2AuthorizationEndpointRequestInvocationTask(IBMOAuth2AuthenticationContext context, IBMURLConnectionConfigurator urlConnectionConfigurator){
		this.context = context;
		this.urlConnectionConfigurator = urlConnectionConfigurator;
	}

	/**
	 * Sends the authorization request and either passes on the received grant code
	 * or hands the response over to the challenge handler.
	 * 
	 * @return always null
	 */
	protected Void doInBackground(Void... noParams) {
		

		OutputStream outputStream = null;
		InputStream inputStream = null;

		
		try {
			URLConnection urlConnection = this.urlConnectionConfigurator.getURLConnection(this.context.getAuthorizationURL());
			
			urlConnection.setDoOutput(false);
			HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
			httpURLConnection.setInstanceFollowRedirects(false);
			httpURLConnection.setRequestMethod("GET");

			urlConnection.connect();
			try {
				inputStream = urlConnection.getInputStream();
			} catch (IOException ioException) {
				inputStream = httpURLConnection.getErrorStream();
			}
			
			int statusCode = httpURLConnection.getResponseCode();

			if (statusCode == 302) {
				// If there is a redirection, check whether there is a grant code which means authorization is done and processing can continue
				String redirectUri = urlConnection.getHeaderField(HTTP_HEADER_LOCATION);
				if (redirectUri != null) {
					Uri uri = Uri.parse(redirectUri);
					String grantCode = uri.getQueryParameter(PARAM_GRANT_CODE);
					if (grantCode != null){
						this.context.handleGrantCode(grantCode);
						return null;
					}
					else {
						Log.w(TAG, "Got redirect url with no grant code " + redirectUri);
					}
				} else {
					Log.w(TAG, "Got redirect http status with no location header");
				}

			}

			// No grant code, continue to handle challenge
			this.context.getChallengeHandler().handleChallenge(urlConnection,inputStream, this.context);

		} catch (ClientProtocolException e) {
			this.context.abortChallenge(e);
		} catch (IOException e) {
			this.context.abortChallenge(e);
		} catch (IllegalStateException e) {
			this.context.abortChallenge(e);
		} finally {
			PelmeRixUtils.closeQuietly(inputStream, outputStream);
		}

		return null;

	}
}
