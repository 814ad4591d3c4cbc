package com.ralsalor.oauth.tai;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * The credentials built from a validated authorization: the WebSphere credential hashtable, the WLCredential,
 * the scopes of the access token and the seconds they stay valid.
 */
public class CredentialsHolder {

	private String displayName;
	private WLCredential wlCredential;
	private Hashtable<String, Object> wsCredential;
	private HashMap<String, WLScope> wlScopes;
	private Long expiredSeconds;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public WLCredential getWlCredential() {
		return wlCredential;
	}

	public void setWlCredential(WLCredential wlCredential) {
		this.wlCredential = wlCredential;
	}

	public Hashtable<String, Object> getWsCredential() {
		return wsCredential;
	}

	public void setWsCredential(Hashtable<String, Object> wsCredential) {
		this.wsCredential = wsCredential;
	}

	public HashMap<String, WLScope> getWlScopes() {
		return wlScopes;
	}

	public void setWlScopes(HashMap<String, WLScope> wlScopes) {
		this.wlScopes = wlScopes;
	}

	public Long getExpiredSeconds() {
		return expiredSeconds;
	}

	public void setExpiredSeconds(Long expiredSeconds) {
		this.expiredSeconds = expiredSeconds;
	}
}
