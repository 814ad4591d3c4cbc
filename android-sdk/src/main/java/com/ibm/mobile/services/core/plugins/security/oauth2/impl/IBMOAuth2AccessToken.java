package com.ibm.mobile.services.core.plugins.security.oauth2.impl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation for an OAuth 2.0 access token.
 * 
 */
public class IBMOAuth2AccessToken {

	/**
	 * The access token 
	 */
	private final String token;
	/**
	 * The time the token expires
	 */
    private final long expires;
    /**
     * The token type
     */
    private final String type;
    
    public IBMOAuth2AccessToken(long expires, String type, String token){
    	this.expires = expires;
    	this.type = type;
    	this.token = token;
    }
    
    /**
     * Parses the access token from a JSON object
     * @param json The JSON object representing the access token
     * @return the access token
     * @throws JSONException
     */
    public static IBMOAuth2AccessToken parse(JSONObject json) throws JSONException{
    	long expires = System.currentTimeMillis() + json.getLong("expires_in") * 1000L;
    	String type = json.getString("token_type");
    	String token = json.getString("access_token");
    	return new IBMOAuth2AccessToken(expires, type, token);
    }

    /**
     * @return the time the access token expires
     */
	public long getExpires() {
		return expires;
	}
	/**
	 * @return the token type
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}
	
	
 
}
