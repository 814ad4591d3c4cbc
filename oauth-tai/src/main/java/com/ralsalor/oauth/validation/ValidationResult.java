package com.ralsalor.oauth.validation;

import com.ralsalor.oauth.tai.CredentialsHolder;
import com.ralsalor.oauth.util.JSONWrapper;

import java.util.HashMap;

/**
 * What Validator found: "ok" with the decoded tokens and the credentials, or one of missing_authorization,
 * invalid_request, invalid_access_token, invalid_id_token, insufficient_scope with its error details
 * (scope, error_description).
 */
public class ValidationResult {

	private final String result;
	private final HashMap<String, String> errorDetails;
	private final boolean invalidSignature;
	private final JSONWrapper accessToken;
	private final JSONWrapper idToken;
	private final CredentialsHolder credentialsHolder;

	public ValidationResult(String result, HashMap<String, String> errorDetails) {
		this(result, errorDetails, false);
	}

	public ValidationResult(String result, HashMap<String, String> errorDetails, boolean invalidSignature) {
		this(result, errorDetails, invalidSignature, null, null, null);
	}

	public ValidationResult(String result, HashMap<String, String> errorDetails, JSONWrapper accessToken, JSONWrapper idToken,
			CredentialsHolder credentialsHolder) {
		this(result, errorDetails, false, accessToken, idToken, credentialsHolder);
	}

	private ValidationResult(String result, HashMap<String, String> errorDetails, boolean invalidSignature, JSONWrapper accessToken,
			JSONWrapper idToken, CredentialsHolder credentialsHolder) {
		this.result = result;
		this.errorDetails = errorDetails;
		this.invalidSignature = invalidSignature;
		this.accessToken = accessToken;
		this.idToken = idToken;
		this.credentialsHolder = credentialsHolder;
	}

	public String getResult() {
		return result;
	}

	public HashMap<String, String> getErrorDetails() {
		return errorDetails;
	}

	/**
	 * @return true if the access or id token failed its signature check (the server key may have changed)
	 */
	public boolean isInvalidSignature() {
		return invalidSignature;
	}

	public JSONWrapper getAccessToken() {
		return accessToken;
	}

	public JSONWrapper getIdToken() {
		return idToken;
	}

	public CredentialsHolder getCredentialsHolder() {
		return credentialsHolder;
	}
}
