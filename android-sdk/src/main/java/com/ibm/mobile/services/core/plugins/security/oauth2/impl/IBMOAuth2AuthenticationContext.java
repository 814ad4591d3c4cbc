package com.ibm.mobile.services.core.plugins.security.oauth2.impl;

import android.util.Base64;

import com.ibm.mobile.services.core.internal.PelmeRixUtils;
import com.ibm.mobile.services.core.plugins.security.oauth2.IBMChallengeHandler;
import com.ibm.mobile.services.core.plugins.security.oauth2.IBMChallengeHandlerCoordinator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Represents the current OAuth 2.0 authorization context
 * 
 */
public class IBMOAuth2AuthenticationContext implements IBMChallengeHandlerCoordinator{
	
    /**
     * HTTP query parameter added to authorization requests representing the user scopes
     */
    private static final String PARAM_SCOPE = "scope";
    
    /**
     * HTTP query parameter added to all authorization requests representing the client id
     * 
     */
    private static final String PARAM_CLIENT_ID = "client_id";
    
    /**
     * HTTP query parameter added to all authorization requests with the value representing the request type (here always code)
     * 
     */
    private static final String PARAM_RESPONSE_TYPE = "response_type";

    /**
     * HTTP query parameter added to all authorization requests with the value representing the current redirect URI
     * of the client
     * 
     */
    private static final String PARAM_REDIRECT_URI = "redirect_uri";  
    
    /**
     * HTTP query parameter added to all authorization requests with the value representing the credentials
     * 
     */
    private static final String PARAM_CHALLENGE_RESPONSE = "challenge_response";
    
    /**
     * User scope.
     */
    private final String scopes;

    /**
     * The grant code
     */
    private String grantCode;

    /**
     * The credentials
     */
	private JSONObject credentials;
	
    /**
     * The challenge handler. Can be either a default provided implementation or an API user's plug-in
     */
    private final IBMChallengeHandler iBMChallengeHandler;
    
    /**
     * The security plug-in this instance belongs to
     */
    private final IBMOAuth2SecurityProvider oAuth2SecurityPlugin;

	public IBMOAuth2AuthenticationContext(String scopes, IBMOAuth2SecurityProvider oAuth2SecurityPlugin){
		this.scopes = scopes;
		this.oAuth2SecurityPlugin = oAuth2SecurityPlugin;
		this.iBMChallengeHandler = this.oAuth2SecurityPlugin.getPluginManager().getPluginByClass(IBMChallengeHandler.class);
	}
    
    
    /**
     * Called after the API user is prompted. The method must create and start an async task with the {@link #credentials} variable
     * and {@link #getAuthorizationURL} url.
     */
    public void submitChallengeResponse(JSONObject credentials) {
    	
    	this.credentials = credentials;
    	IBMOAuth2AuthorizationEndpointRequestInvocationTask invokationtask = new IBMOAuth2AuthorizationEndpointRequestInvocationTask(this, this.oAuth2SecurityPlugin.getPluginManager().getURLConnectionConfigurator());
    	invokationtask.execute();
    }
    
    /**
     * Aborts the challenge and fails all queued invocations with the given error
     * 
     * @param e
     */
    public void abortChallenge(Exception e) {
        this.oAuth2SecurityPlugin.discardQueue(e);
    }
   
	/**
	 * @return authorization endpoint of authorization server
	 */
	protected String getAuthorizationUrl(){
		return this.oAuth2SecurityPlugin.getAuthorizationUrl();
	}

    

	/**
	 * @return Grant endpoint of authorization server
	 */
	protected String getGrantUrl(){
		return this.oAuth2SecurityPlugin.getGrantUrl();
	}

	/**
	 * @return The client ID for the client
	 */
	protected String getClientId(){
		return this.oAuth2SecurityPlugin.getClientId();
	}
	
	/**
	 * @return the scopes set by the application
	 */
	protected String getScopes(){
		return this.scopes;
	}
	
	/**
	 * @return the credentials provided by the API user
	 */
	protected JSONObject getCredentials(){
		return this.credentials;
	}
	
	/**
	 * Called once a grant code is received. An async task is created with the {@link #grantCode} variable
	 * and {@link #getGrantUrl}.
	 * @param grantCode The grant code
	 */
	protected void handleGrantCode(String grantCode){
		this.grantCode = grantCode;
		IBMOAuth2GrantEndpointRequestInvocationTask invokationtask = new IBMOAuth2GrantEndpointRequestInvocationTask(this, this.oAuth2SecurityPlugin.getPluginManager().getURLConnectionConfigurator());
    	invokationtask.execute();
	}
	
	/**
	 * @return The grant code
	 */
	protected String getGrantCode(){
		return this.grantCode;
	}
	
	/**
	 * Called once an access token is received. Token is set to {@link IBMOAuth2SecurityProvider}
	 * @param token The access token
	 */
	protected void handleToken(IBMOAuth2AccessToken token){
		this.oAuth2SecurityPlugin.setToken(token);
	}
	
	/**
	 * @return redirect URI used by the client for callback url,
	 */
	protected String getRedirectUri(){
		return this.oAuth2SecurityPlugin.getRedirectUri();
	}

    /**
     * Retrieves the {@link IBMChallengeHandler} that can be used to display login UI
     * @return The configured {@link IBMChallengeHandler}, either default or provided by an API level plug-in
     */
    public IBMChallengeHandler getChallengeHandler() {
        return this.iBMChallengeHandler;
    }

	/**
	 * Generates the authorization request URL
	 * @return authorization request URL
	 */
	public URL getAuthorizationURL(){
		List<NameValuePair> nameValuePairs = new Vector<NameValuePair>();
		String scopes = this.getScopes();
		if (scopes != null) {
			nameValuePairs.add(new BasicNameValuePair(PARAM_SCOPE, scopes));
		}
		nameValuePairs.add(new BasicNameValuePair(PARAM_CLIENT_ID, this.getClientId()));
		nameValuePairs.add(new BasicNameValuePair(PARAM_RESPONSE_TYPE, "code"));
		nameValuePairs.add(new BasicNameValuePair(PARAM_REDIRECT_URI, this.getRedirectUri()));
		JSONObject credentials = this.getCredentials();
		if (credentials != null) {
			nameValuePairs.add(new BasicNameValuePair(PARAM_CHALLENGE_RESPONSE, credentials.toString()));
		}

		UrlEncodedFormEntity urlEncodedFormEntity;
		try {
			urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			throw new RuntimeException(e1);
		}
		URL authorizationURL;
		try {
			String query = PelmeRixUtils.readStream(urlEncodedFormEntity.getContent());

			authorizationURL = new URL(this.getAuthorizationUrl() + "?" + query);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return authorizationURL;
	}

	/**
	 * @return the client authorization header
	 */
	protected String getClientAuthorizationHeader() {
		String clientSecret = this.oAuth2SecurityPlugin.getClientSecret();
		if (clientSecret != null) {
			String userNameAndPass = this.getClientId() + ":" + clientSecret;
			try {
				return "Basic " + Base64.encodeToString(userNameAndPass.getBytes("UTF8"), Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e); // will never get here, UTF8 is always supported.
			}
		} else {
			return null;
		}
	}
	

	
}
