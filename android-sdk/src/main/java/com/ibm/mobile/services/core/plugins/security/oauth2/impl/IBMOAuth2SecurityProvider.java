package com.ibm.mobile.services.core.plugins.security.oauth2.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.ibm.mobile.services.core.PelmeRix;
import com.ibm.mobile.services.core.IBMPluginManager;
import com.ibm.mobile.services.core.IBMSecureHttpURLRequestInvocation;
import com.ibm.mobile.services.core.events.IBMEvent;
import com.ibm.mobile.services.core.events.IBMIntentEvent;
import com.ibm.mobile.services.core.plugins.security.impl.IBMBaseRequestQueuingSecurityProvider;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the OAuth 2.0 client side specification for the framework
 */

public class IBMOAuth2SecurityProvider extends IBMBaseRequestQueuingSecurityProvider {
	
	private static final String TAG = IBMOAuth2SecurityProvider.class.getName();
	
	/**
	 * Private preferences file that holds a single token under the key below; each save overwrites
	 * the previous one.
	 */
	private static final String  SHARED_PREFS_NAME = "baas.oauth2.client.preferences";
	
	private static final String SHARED_PREFS_KEY_ACCESS_TOKEN = "access_token";
	
	private static final String PARAM_AUTHORIZATION_URL = "authrizationUrl";
	
	private static final String PARAM_GRANT_URL = "grantUrl";
	
	private static final String PARAM_CLIENT_ID = "clientId";
	
	private static final String PARAM_CLIENT_SECRET = "clientSecret";
	
	private static final String PARAM_USE_EXTERNAL_BROWSER = "useExternalBrowser";
	
	private static final String PARAM_REDIRECT_URI = "redirectUri";

	private static final String RESPONSE_PARAM_ERROR = "error";
	
	private static final String RESPONSE_PARAM_ERROR_DESCRIPTION = "error_description";
	
	private static final String RESPONSE_PARAM_GRANT_CODE = "code";

	private static final String PARAM_STATE = "state";

	/**
	 * Source of the unguessable state value sent to the browser and checked on return.
	 */
	private static final SecureRandom STATE_RANDOM = new SecureRandom();
		
	private static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
	
	private static final String HEADER_WWW_AUTHENTICATE_PARAM_SCOPE = "scope";

	protected static final String HEADER_AUTHORIZATION = "Authorization";
		
	private static final String HEADER_ACCESS_TOKEN = "Authorization";


	private final static String DEFAULT_REDIRECT_URI = "http://localhost";
	
	private String authorizationUrl;
	
	private String grantUrl;
	
	private String clientId;
	
	private String clientSecret;
	
	private String redirectUri;

	private boolean useExternalBrowser;
	
	/**
	 * Non-null only while a challenge is running; it blocks a second challenge and stops
	 * modifyRequestForSending from attaching the stored token.
	 */
	private IBMOAuth2AuthenticationContext currentAuthenticationContext;

	/**
	 * Set only on the external browser path; it must match the state query parameter of the
	 * redirect intent.
	 */
	private String expectedState;
	
	@Override
	public void initialize(IBMPluginManager manager, JSONObject params) {
		super.initialize(manager, params);

		try{
			// isNull is true for both a missing key and a JSON null, so in either case
			// authorizationUrl and grantUrl stay null.
			if (!params.isNull(PARAM_AUTHORIZATION_URL)){
				this.authorizationUrl = params.getString(PARAM_AUTHORIZATION_URL);

			}
			Log.d(TAG, "Authorization URL: " + authorizationUrl);
			
			if (!params.isNull(PARAM_GRANT_URL)){
				this.grantUrl = params.getString(PARAM_GRANT_URL);
			}
			Log.d(TAG, "Grant URL: " + grantUrl);
			
			if (params.isNull(PARAM_CLIENT_ID)){
				// Falls back to the application's package name when no client ID is configured.
				this.clientId = manager.getContext().getPackageName();
			}else{
				this.clientId = params.getString(PARAM_CLIENT_ID);
			}
			
			if (!params.isNull(PARAM_CLIENT_SECRET)){
				this.clientSecret = params.getString(PARAM_CLIENT_SECRET);
			}
			
			Log.d(TAG, "Client ID: " + clientId);
			if (params.isNull(PARAM_REDIRECT_URI)){
				this.redirectUri = DEFAULT_REDIRECT_URI;
			}else{
				this.redirectUri = params.getString(PARAM_REDIRECT_URI);
			}
			Log.d(TAG, "Redirect URI: " + redirectUri);
			if (params.isNull(PARAM_USE_EXTERNAL_BROWSER )){
				this.useExternalBrowser = false;
			}else{
				this.useExternalBrowser = params.getBoolean(PARAM_USE_EXTERNAL_BROWSER);
			}
		}catch (JSONException e){
			// For example, a non-boolean useExternalBrowser value makes getBoolean throw, which
			// fails initialization with an unchecked exception.
			throw new RuntimeException(e);	
		}
	}
	
	
	@Override
	public final boolean isResponseRecognized(URLConnection connection, InputStream reponse) throws IOException {
		// Assumes an HttpURLConnection; any other connection type throws ClassCastException here.
		int statusCode = ((HttpURLConnection)connection).getResponseCode();
		
		// Both parts are required: for example, a 403 without a WWW-Authenticate header is not
		// treated as a challenge.
		if ((statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN)
			    && connection.getHeaderField(HEADER_WWW_AUTHENTICATE) != null)
		{
			return true;
		}
		return false;
	}



	@Override
	public void handleAuthrizationRequest(URLConnection connection,	InputStream reponse) {
		// Only one challenge may run at a time; the context is cleared again by processQueue or
		// discardQueue.
		if (currentAuthenticationContext != null){
			throw new RuntimeException("Authentication already in progress");
		}
		
		//get the scope from the WWW-Authenticate header of the connection
		String scopes = getScope(connection);
		
		// scopes may be null when the header or its scope property is absent.
		currentAuthenticationContext = new IBMOAuth2AuthenticationContext(scopes, this); 
		
		//In case "use external browser" is set, we need to open the system browser here
		if (useExternalBrowser){
			
			//go to the authorization endpoint (in case the user is not logged in yet)
			expectedState = new BigInteger(130, STATE_RANDOM).toString(32);
			Uri uri = Uri.parse(currentAuthenticationContext.getAuthorizationURL().toString())
					.buildUpon()
					.appendQueryParameter(PARAM_STATE, expectedState)
					.build();

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);

			PelmeRix.getPluginManager().getContext().startActivity(browserIntent);
		//this is an internal browser interaction
		}else{
			// The internal path generates no state, so handleEvent is not involved in it.
			IBMOAuth2AuthorizationEndpointRequestInvocationTask authEndpointRequest = new IBMOAuth2AuthorizationEndpointRequestInvocationTask(currentAuthenticationContext, getPluginManager().getURLConnectionConfigurator());
			
			authEndpointRequest.execute();
		}	
	}

	/**
	 * Returns null for a null connection, a missing header, or a header without a scope property.
	 */
	protected static String getScope(URLConnection connection){
		String scopes = null;
		if (connection != null){
			String value = connection.getHeaderField(HEADER_WWW_AUTHENTICATE);
			if (value != null){
				IBMWWWAuthenticateHeader header = IBMWWWAuthenticateHeader.from(value);
				scopes = header.getProperty(HEADER_WWW_AUTHENTICATE_PARAM_SCOPE);
			}
		}
		return scopes;
	}




	@Override
	public IBMSecureHttpURLRequestInvocation modifyRequestForSending(IBMSecureHttpURLRequestInvocation request) {
		// The token is reread from preferences on every call, so it reflects the latest saveToken.
		String accessToken = getAccessToken(getContext());
		IBMSecureHttpURLRequestInvocation modifiedRequest = null;
		// Returns null when no token is stored or a challenge is in progress; otherwise a copy
		// with Authorization: Bearer <token>.
		if (accessToken != null && currentAuthenticationContext == null){
			IBMSecureHttpURLRequestInvocation.Builder builder = request.cloneAsBuilder();
			builder.setHeader(HEADER_AUTHORIZATION, "Bearer " + accessToken);
			modifiedRequest = builder.build();
		}
		return modifiedRequest;
	}

	@Override
	protected void discardQueue(Exception e) {
		// Cleared before the superclass runs so a new challenge is accepted and
		// modifyRequestForSending no longer withholds the token.
		currentAuthenticationContext = null;
		expectedState = null;
		super.discardQueue(e);
	}

	@Override
	protected void processQueue() {
		currentAuthenticationContext = null;
		expectedState = null;
		super.processQueue();
	}



	protected String getAuthorizationUrl() {
		return authorizationUrl;
	}

	protected String getClientId() {
		return clientId;
	}

	protected String getGrantUrl() {
		return grantUrl;
	}

	protected void setToken(IBMOAuth2AccessToken iBMOAuth2AccessToken) {
		// The token is saved before processQueue so that anything sent from there can read it from
		// preferences.
		saveToken(getContext(), iBMOAuth2AccessToken.getToken());
		processQueue();
	}

	protected String getRedirectUri() {
		return redirectUri;
	}

	private static String getAccessToken(Context context){
		SharedPreferences wlPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		String storedAccessToken = wlPreferences.getString(SHARED_PREFS_KEY_ACCESS_TOKEN, null);
		return storedAccessToken;
	}

	
	private static void saveToken(Context context, String token){
		SharedPreferences wlPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		 SharedPreferences.Editor editor = wlPreferences.edit();
		    editor.putString(SHARED_PREFS_KEY_ACCESS_TOKEN, token);
		    // commit writes synchronously, so the token is stored before processQueue runs.
		    editor.commit();
	}
	
	public String getClientSecret() {
		return clientSecret;
	}

	public boolean isUseExternalBrowser() {
		return useExternalBrowser;
	}

	protected IBMOAuth2AuthenticationContext getCurrentAuthenticationContext() {
		return this.currentAuthenticationContext;
	}

	@Override
	public void handleEvent(IBMEvent event) {
		super.handleEvent(event);
		// Intent events only matter for the external browser flow; otherwise only the superclass
		// handles them.
		if (useExternalBrowser){
			// Redirects that arrive when no challenge is running, for example after it has
			// finished, are dropped.
			if (currentAuthenticationContext == null){
				//ignore event
				return;
			}
			String action = null;
			Intent intent = null;
			// Events other than IBMIntentEvent are ignored and leave the challenge running.
			if (event instanceof IBMIntentEvent){
				intent = ((IBMIntentEvent)event).getIntent();
				action = intent.getAction();
				if (Intent.ACTION_VIEW.equals(action)){
					Uri uri = intent.getData();
					String state = uri.getQueryParameter(PARAM_STATE);
					// A missing or different state value aborts the challenge before any code or
					// error is trusted.
					if (expectedState == null || !expectedState.equals(state)){
						currentAuthenticationContext.abortChallenge(new RuntimeException("Invalid state parameter in authorization response"));
						return;
					}
					String error = uri.getQueryParameter(RESPONSE_PARAM_ERROR);
					// An error with a description aborts with that text as the exception message;
					// without a description it aborts with null.
					if (error != null){
						String description = uri.getQueryParameter(RESPONSE_PARAM_ERROR_DESCRIPTION);
						if (description != null){
							currentAuthenticationContext.abortChallenge(new RuntimeException(description));
						}
						else{
							currentAuthenticationContext.abortChallenge(null);
						}
						
					}else{
						// The grant code is passed as given and may be null if the redirect has no
						// code parameter.
						currentAuthenticationContext.handleGrantCode(uri.getQueryParameter(RESPONSE_PARAM_GRANT_CODE));
					}
				}else{
					//No action - abort.
					currentAuthenticationContext.abortChallenge(null);
				}
			}
		}
	}	
	
}
