package com.ibm.mobile.analytics.sdk.model;

import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

/**
 * <p>
 * Event report describing a server security validation, such as an authentication or authorization attempt.
 * </p>
 */
public class ServerSecurityValidations extends EventReportBaseDevice  {
	
	/**
	 * Security validation events 
	 *
	 */
	public enum SecurityValidationCode {
		/** Tried to get a token but either a missing or empty parameter in request(s). */
		TOKEN_FAILED_MISSING_PARAMETER,
		/** Tried to get a token but unsupported grant type in request. */
		TOKEN_FAILED_UNSUPPORTED_GRANT_TYPE,
		/** Tried to get a token but unknown client in request. */
		TOKEN_FAILED_UNKNOWN_CLIENT,
		/** Tried to get a token but invalid grant in request. */
		TOKEN_FAILED_INVALID_GRANT,
		/** Tried to get a token but invalid redirect URI in request. */
		TOKEN_FAILED_INVALID_REDIRECT_URI,
		/** Tried to get a token but got an internal server error */
		TOKEN_FAILED_INTERNAL_SERVER_ERROR,
		/** Tried to get a token but missing authorization header in request. */
		TOKEN_FAILED_MISSING_AUTH_HEADER,
		/** Tried to get a token but invalid authorization header in request. */
		TOKEN_FAILED_INVALID_AUTH_HEADER,
		/** Tried to get a token but got invalid credentials */
		TOKEN_FAILED_INVALID_CREDENTIALS,
		/** Tried to get a token but request expired. */
		TOKEN_FAILED_REQUEST_EXPIRED,
		/** Tried to get a token but untrusted authorization header in request. */
		TOKEN_FAILED_UNTRUSTED_AUTH_HEADER,
		/** Tried to get a token but unrecognized client id in request. */
		TOKEN_FAILED_UNRECOGNIZED_CLIENT_ID,
		/** Tried to get a token but invalid certificate format in request. */
		TOKEN_FAILED_INVALID_CERTIFICATE_FORMAT,
		/** Tried to get a token but unable to determine scope of request.  */
		TOKEN_FAILED_UNABLE_TO_DETERMINE_SCOPE,
		/** Tried to get a token but unknown security test. */
		TOKEN_FAILED_UNKNOWN_SECURITY_TEST,
		/** Token is issued successfully. */
		TOKEN_ISSUED,
		/** Failed to provide client authorization but missing or empty parameter in request. */
		AUTHORIZATION_FAILED_MISSING_PARAMETER,
		/** Failed to provide client authorization but missing authorization header in request. */
		AUTHORIZATION_FAILED_MISSING_AUTH_HEADER,
		/** Failed to provide client authorization but missing token in request. */
		AUTHORIZATION_FAILED_MISSING_TOKEN,
		/** Failed to provide client authorization but unknown client in request. */
		AUTHORIZATION_FAILED_UNKNOWN_CLIENT,
		/** Failed to provide client authorization but invalid redirect URI in request. */
		AUTHORIZATION_FAILED_INVALID_REDIRECT_URI,
		/** Failed to provide client authorization but unsupported response type in request. */
		AUTHORIZATION_FAILED_UNSUPPORTED_RESPONSE_TYPE,
		/** Failed to provide client authorization but internal server error */
		AUTHORIZATION_FAILED_INTERNAL_SERVER_ERROR,
		/** Failed to provide client authorization but invalid access token in request */
		AUTHORIZATION_FAILED_INVALID_ACCESS_TOKEN,
		/** Failed to provide client authorization but invalid ID token in request */
		AUTHORIZATION_FAILED_INVALID_ID_TOKEN,
		/** Failed to provide client authorization but invalid credentials */
		AUTHORIZATION_FAILED_INVALID_CREDENTIALS,
		/** Failed to provide client authorization but client interaction required */
		AUTHORIZATION_FAILED_CLIENT_INTERACTION_REQUIRED,
		/** Failed to provide client authorization but insufficient scope */
		AUTHORIZATION_FAILED_INSUFFICIENT_SCOPE,
		/** Authorization pending */
		AUTHORIZATION_PENDING,
		/** Authorization failed */
		AUTHORIZATION_FAILED,
		/** Authorization success */
		AUTHORIZATION_SUCCESS,	
		/** Registration failed */
		REGISTRATION_FAILED,
		/** Registration failed because client with the same ID already exists. */
		REGISTRATION_FAILED_CLIENT_ALREADY_EXISTS,
		/** Registration success */
		REGISTRATION_SUCCESS;	
		
		/**
		 * This method transforms a parameter of type String to an enumeration.
		 * 
		 * @param stringValue The string holding the enumeration as string.
		 * @return the enumeration constant, or null if the string is null.
		 */
		public static SecurityValidationCode fromString(String stringValue){
			if(stringValue == null) return null;
			return Enum.valueOf(SecurityValidationCode.class, stringValue);
		}
	}

	public ServerSecurityValidations( ) {

	}

	@Override
	public String getAppID( ) {
		return super.getAppID();
	}
	
	@Override
	public void setAppID(String appID) {
		super.setAppID(appID);
	}
	
	@Override
	public String getAuthenticator( ) {
		return super.getAuthenticator();
	}
	
	@Override
	public void setAuthenticator( String authenticator ) {
		super.setAuthenticator(authenticator);
	}
	
	@Override
	public String getClientID( ) {
		return super.getClientID();
	}
	
	@Override
	public void setClientID( String clientID ) {
		super.setClientID(clientID);
	}
	
	@Override
	public String getMfpAppName( ) {
		return super.getMfpAppName();
	}
	
	@Override
	public void setMfpAppName( String mfpAppName ) {
		super.setMfpAppName(mfpAppName);
	}

	@Override
	public String getMfpAppVersion( ) {
		return super.getMfpAppVersion();
	}
	
	@Override
	public void setMfpAppVersion( String mfpAppVersion ) {
		super.setMfpAppVersion(mfpAppVersion);
	}
	
	@Override
	public String getDeviceID( ) {
		return super.getDeviceID();
	}
	
	@Override
	public void setDeviceID( String deviceID ) {
		super.setDeviceID(deviceID);
	}
	
	@Override
	public String getDeviceModel( ) {
		return super.getDeviceModel();
	}
	
	@Override
	public void setDeviceModel( String deviceModel ) {
		super.setDeviceModel(deviceModel);
	}
	
	@Override
	public String getDeviceOS( ) {
		return super.getDeviceOS();
	}
	
	@Override
	public void setDeviceOS( String deviceOS ) {
		super.setDeviceOS(deviceOS);
	}

	/**
	 * Get the Device OS version
	 */
	@Override
	public String getDeviceOSversion( ) {
		return super.getDeviceOSversion();
	}
	
	/**
	 * Set the Device OS version
	 */
	@Override
	public void setDeviceOSversion( String deviceOSversion ) {
		super.setDeviceOSversion(deviceOSversion);
	}

	@Override
	public String getInboundRequestURL( ) {
		return super.getInboundRequestURL();
	}
	
	@Override
	public void setInboundRequestURL( String inboundRequestURL ) {
		super.setInboundRequestURL(inboundRequestURL);
	}

	@Override
	public String getHostname() {
		return super.getHostname();
	}
	
	@Override
	public void setHostname(String hostname) throws AnalyticArgumentException {
		super.setHostname(hostname);
	}
	
	@Override
	public String getLoginModule( ) {
		return super.getLoginModule();
	}
	
	@Override
	public void setLoginModule( String loginModule ) {
		super.setLoginModule(loginModule);
	}
	
	@Override
	public String getLoginModuleName( ) {
		return super.getLoginModuleName();
	}
	
	@Override
	public void setLoginModuleName( String loginModuleName ) {
		super.setLoginModuleName(loginModuleName);
	}
	
	@Override
	public String getRealmName( ) {
		return super.getRealmName();
	}
	
	@Override
	public void setRealmName( String realmName ) {
		super.setRealmName(realmName);
	}

	@Override
	public String getServerIpAddress( ) {
		return super.getServerIpAddress();
	}
	
	@Override
	public void setServerIpAddress( String serverIpAddress ) throws AnalyticArgumentException {
		super.setServerIpAddress(serverIpAddress);
	}
	
	@Override
	public String getSessionID() {
		return super.getSessionID();
	}
	
	@Override
	public void setSessionID(String sessionID) {
		super.setSessionID(sessionID);
	}

	public Boolean isSuccess() {
		return super.isAuthSuccess();
	}
	
	public void setSuccess(Boolean success) {
		super.setAuthSuccess(success);
	}
	
	@Override
	public Date getTimestamp() {
		return super.getTimestamp();
	}
	
	@Override
	public void setTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setTimestamp(timestamp);
	}
	
	@Override
	public Integer getTimezone() {
		return super.getTimezone();
	}
	
	@Override
	public void setTimezone(Integer timezone) throws AnalyticArgumentException {
		super.setTimezone(timezone);
	}

	@Override
	public String getTrackingID() {
		return super.getTrackingID();
	}
	
	@Override
	public void setTrackingID(String trackingID) throws AnalyticArgumentException {
		super.setTrackingID(trackingID);
	}
	
	@Override
	public String getValidationCode( ) {
		return super.getValidationCode();
	}
	
	/**
	 * This method stores a {@link SecurityValidationCode} as its String form; null is ignored.
	 * 
	 * @param validationCode The enumeration 
	 */
	public void setValidationCode(SecurityValidationCode validationCode) { 
		if(validationCode != null) {
			super.setValidationCode(validationCode.toString());
		}
	}
	
	@Override
	public void setUserAuthBy( String userAuthBy ) {
		super.setUserAuthBy(userAuthBy);
	}
	
	@Override
	public void setUserDisplayName( String userDisplayName ) {
		super.setUserDisplayName(userDisplayName);
	}
	
	@Override
	public String getUserID( ) {
		return super.getUserID();
	}
	
	@Override
	public void setUserID( String userID ) {
		super.setUserID(userID);
	}


}
