/*
 * Models one server-side network transaction as an analytics event report, with all field storage
 * held by EventReportBase and reached through pass-through accessors. An instance starts empty
 * with a fresh tracking ID, as a field-by-field copy of another transaction, or seeded with
 * device, app, wifi and user data from an MfpAppLogs entry. merge then fills each still-null field
 * from a second transaction of the same request, choosing absolute URLs over relative ones and
 * deriving round-trip time from the merged timestamps when neither side has one. toJSONObject
 * finally extends the base JSON with every field of this class.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

/**
 * Records that may come from different places, such as a device log or a server hop, are combined
 * with merge. Values already present win over incoming ones, so the record merged into first sets
 * the priority.
 */
public class ServerNetworkTransactions extends EventReportBase {
	/**
	 * Outcomes of token, authorization and registration steps. A code is stored on the report only
	 * as its constant name, through setValidationCode, so renaming a constant changes the stored
	 * text.
	 */
	public enum SecurityValidationCode{
		TOKEN_FAILED_MISSING_PARAMETER, 
		TOKEN_FAILED_UNSUPPORTED_GRANT_TYPE, 
		TOKEN_FAILED_UNKNOWN_CLIENT, 
		TOKEN_FAILED_INVALID_GRANT, 
		TOKEN_FAILED_INVALID_REDIRECT_URI, 
		TOKEN_FAILED_INTERNAL_SERVER_ERROR, 
		TOKEN_FAILED_MISSING_AUTH_HEADER, 
		TOKEN_FAILED_INVALID_AUTH_HEADER, 
		TOKEN_FAILED_INVALID_CREDENTIALS, 
		TOKEN_FAILED_REQUEST_EXPIRED, 
		TOKEN_FAILED_UNTRUSTED_AUTH_HEADER, 
		TOKEN_FAILED_UNRECOGNIZED_CLIENT_ID, 
		TOKEN_FAILED_INVALID_CERTIFICATE_FORMAT, 
		TOKEN_FAILED_UNABLE_TO_DETERMINE_SCOPE, 
		TOKEN_FAILED_UNKNOWN_SECURITY_TEST,
		TOKEN_ISSUED,
		AUTHORIZATION_FAILED_MISSING_PARAMETER,
		AUTHORIZATION_FAILED_MISSING_AUTH_HEADER,
		AUTHORIZATION_FAILED_MISSING_TOKEN,
		AUTHORIZATION_FAILED_UNKNOWN_CLIENT,
		AUTHORIZATION_FAILED_INVALID_REDIRECT_URI,
		AUTHORIZATION_FAILED_UNSUPPORTED_RESPONSE_TYPE,
		AUTHORIZATION_FAILED_INTERNAL_SERVER_ERROR,
		AUTHORIZATION_FAILED_INVALID_ACCESS_TOKEN,
		AUTHORIZATION_FAILED_INVALID_ID_TOKEN,
		AUTHORIZATION_FAILED_INVALID_CREDENTIALS,
		AUTHORIZATION_FAILED_CLIENT_INTERACTION_REQUIRED,
		AUTHORIZATION_FAILED_INSUFFICIENT_SCOPE,
		AUTHORIZATION_PENDING,
		AUTHORIZATION_FAILED,
		AUTHORIZATION_SUCCESS,
		REGISTRATION_FAILED,
		REGISTRATION_FAILED_CLIENT_ALREADY_EXISTS,
		REGISTRATION_SUCCESS;
		
		/**
		 * A null input yields null rather than an exception. Any other input must match a constant
		 * name exactly, including case, or Enum.valueOf throws IllegalArgumentException.
		 */
		public static SecurityValidationCode fromString(String  stringValue){
			if (stringValue == null){
				return null;
			}
			return SecurityValidationCode.valueOf(stringValue);
		}
	}

	/**
	 * Each instance built this way gets its own random tracking ID, so two default-built
	 * transactions never share one unless it is overwritten later.
	 */
	public ServerNetworkTransactions(){
		super();
		try {
			// The UUID is rendered to its string form because the tracking ID is stored as text.
			setTrackingID(AnalyticsSDK.generateUUID().toString());
		} catch (AnalyticArgumentException e) {
			// Will never get here since trackingID is generated internally and not through the application code
		}
	}

	/**
	 * Copies every field from the source through the setters. It does not chain to the no-argument
	 * constructor, so no new UUID is generated and the tracking ID is the source's. An
	 * AnalyticArgumentException from any setter is passed to the caller, leaving the object partly
	 * filled.
	 */
	public ServerNetworkTransactions(ServerNetworkTransactions transaction) throws AnalyticArgumentException{
		setAdapterName(transaction.getAdapterName());
		setAppID(transaction.getAppID());
		setAuthenticator(transaction.getAuthenticator());
		setAuthSuccess(transaction.isAuthSuccess());
		setBytesReceived(transaction.getBytesReceived());
		setBytesSent(transaction.getBytesSent());
		setClientID(transaction.getClientID());
		setCompressed(transaction.isCompressed());
		setDeviceID(transaction.getDeviceID());
		setDeviceIpAddress(transaction.getDeviceIpAddress());
		setDeviceModel(transaction.getDeviceModel());
		setDeviceOS(transaction.getDeviceOS());
		setDeviceOSversion(transaction.getDeviceOSversion());
		setHostname(transaction.getHostname());
		setInboundRequestURL(transaction.getInboundRequestURL());
		setInboundTimestamp(transaction.getInboundTimestamp());
		setLoginModule(transaction.getLoginModule());
		setLoginModuleName(transaction.getLoginModuleName());
		setMfpAppName(transaction.getMfpAppName());
		setMfpAppVersion(transaction.getMfpAppVersion());
		setNetworkType(transaction.getNetworkType());
		setOutboundTimestamp(transaction.getOutboundTimestamp());
		setProcedureName(transaction.getProcedureName());
		setRealmName(transaction.getRealmName());
		setResourceURL(transaction.getResourceURL());
		setResponseCode(transaction.getResponseCode());
		setRoundTripTime(transaction.getRoundTripTime());
		setServerIpAddress(transaction.getServerIpAddress());
		setServerProcessingTime(transaction.getServerProcessingTime());
		setSessionID(transaction.getSessionID());
		setTimestamp(transaction.getTimestamp());
		setTimezone(transaction.getTimezone());
		setTrackingID(transaction.getTrackingID());
		setUserAgent(transaction.getUserAgent());
		setUserAuthBy(transaction.getUserAuthBy());
		setUserDisplayName(transaction.getUserDisplayName());
		setUserID(transaction.getUserID());
		// getValidationCode returns a String, so this call binds to the String-typed setter rather
		// than the enum overload declared below.
		setValidationCode(transaction.getValidationCode());
		setWifiAPS(transaction.getWifiAPS());
		setWifiConnectedMAC(transaction.getWifiConnectedMAC());
		setWifiConnectedSSID(transaction.getWifiConnectedSSID());
		setWifiTimestamp(transaction.getWifiTimestamp());	
	}

	/**
	 * Seeds only the fields a device log can supply: app and client identity, device description,
	 * time data, wifi state and user ID. Network, URL and security fields stay null and are
	 * expected to arrive later through merge. No tracking ID is generated here.
	 */
	public ServerNetworkTransactions(MfpAppLogs deviceLog){
		setAppID(deviceLog.getAppID());
		setClientID(deviceLog.getClientID());
		setMfpAppName(deviceLog.getMfpAppName());
		setMfpAppVersion(deviceLog.getMfpAppVersion());
		setDeviceID(deviceLog.getDeviceID());
		setDeviceModel(deviceLog.getDeviceModel());
		setDeviceOS(deviceLog.getDeviceOS());
		setDeviceOSversion(deviceLog.getDeviceOSversion());
		
		// The timestamp sits in its own try block, so a rejected timestamp does not stop the
		// timezone and wifi fields from being copied.
		try {
			setTimestamp(deviceLog.getTimestamp());
		} catch (AnalyticArgumentException e) {
			// Argument errors are ignored; the remaining fields are still copied.
		}
		try {
			setTimezone(deviceLog.getTimezone());
			
			setWifiConnectedMAC(deviceLog.getWifiConnectedMAC());
			setWifiTimestamp(deviceLog.getWifiTimestamp());
		} catch (AnalyticArgumentException ignore) { } // never occurs

		setWifiAPS(deviceLog.getWifiAPS());
		setWifiConnectedSSID(deviceLog.getWifiConnectedSSID());
		setUserID(deviceLog.getUserID());
	}

	/**
	 * Fills only the fields that are null on this instance, so a value already set is never
	 * replaced, except the inbound request URL, which may be upgraded to an absolute one. A null
	 * argument leaves the object unchanged. The setters run in order inside one try block, so an
	 * exception from one of them leaves every later field unmerged.
	 */
	public void merge(ServerNetworkTransactions transactionToMerge){
		
		if (transactionToMerge == null){
			return;
		}
		
		
		try {
		
			setAdapterName((getAdapterName() != null) ? getAdapterName() : transactionToMerge.getAdapterName());
			setAppID((getAppID() != null) ? getAppID() : transactionToMerge.getAppID());
			setAuthenticator((getAuthenticator() != null) ? getAuthenticator() : transactionToMerge.getAuthenticator());
			setAuthSuccess((isAuthSuccess() != null) ? isAuthSuccess() : transactionToMerge.isAuthSuccess());
			setBytesReceived((getBytesReceived() != null) ? getBytesReceived() : transactionToMerge.getBytesReceived());
			setBytesSent((getBytesSent() != null) ? getBytesSent() : transactionToMerge.getBytesSent());
			setClientID((getClientID() != null) ? getClientID() : transactionToMerge.getClientID());
			setCompressed((isCompressed() != null) ? isCompressed() : transactionToMerge.isCompressed());
			setDeviceID((getDeviceID() != null) ? getDeviceID() : transactionToMerge.getDeviceID());
			setDeviceIpAddress((getDeviceIpAddress() != null) ? getDeviceIpAddress() : transactionToMerge.getDeviceIpAddress());
			setDeviceModel((getDeviceModel() != null) ? getDeviceModel() : transactionToMerge.getDeviceModel());
			setDeviceOS((getDeviceOS() != null) ? getDeviceOS() : transactionToMerge.getDeviceOS());
			setDeviceOSversion((getDeviceOSversion() != null) ? getDeviceOSversion() : transactionToMerge.getDeviceOSversion());
			setHostname((getHostname() != null) ? getHostname() : transactionToMerge.getHostname());
			
			// Both timestamps are merged before the round-trip block further down, which reads
			// them through the getters and relies on them already being filled in.
			setInboundTimestamp((getInboundTimestamp() != null) ? getInboundTimestamp() : transactionToMerge.getInboundTimestamp());
			setLoginModule((getLoginModule() != null) ? getLoginModule() : transactionToMerge.getLoginModule());
			setLoginModuleName((getLoginModuleName() != null) ? getLoginModuleName() : transactionToMerge.getLoginModuleName());
			setMfpAppName((getMfpAppName() != null) ? getMfpAppName() : transactionToMerge.getMfpAppName());
			setMfpAppVersion((getMfpAppVersion() != null) ? getMfpAppVersion() : transactionToMerge.getMfpAppVersion());
			setNetworkType((getNetworkType() != null) ? getNetworkType() : transactionToMerge.getNetworkType());
			
			setOutboundTimestamp((getOutboundTimestamp() != null) ? getOutboundTimestamp() : transactionToMerge.getOutboundTimestamp());
			
			setProcedureName((getProcedureName() != null) ? getProcedureName() : transactionToMerge.getProcedureName());
			setRealmName((getRealmName() != null) ? getRealmName() : transactionToMerge.getRealmName());
			
			
			// Prefer the absolute URL when the other side holds only its trailing part
			String inboundRequestURL = getInboundRequestURL();
			if (inboundRequestURL == null || (transactionToMerge.getInboundRequestURL() != null && transactionToMerge.getInboundRequestURL().startsWith("http") && transactionToMerge.getInboundRequestURL().endsWith(inboundRequestURL))){
				inboundRequestURL = transactionToMerge.getInboundRequestURL();
				setInboundRequestURL(inboundRequestURL);
			}
			// The resource URL is resolved in steps: our own value, then the other side's. If both
			// are null it falls back to an inbound URL. If the value is relative, an absolute
			// inbound URL that ends with it replaces it.
			String resourceURL = getResourceURL();
			if (resourceURL == null){
				resourceURL = transactionToMerge.getResourceURL();
			}
			if (resourceURL == null){
				// getInboundRequestURL here already returns the value merged above, not the value
				// this object held before merge began.
				resourceURL = getInboundRequestURL();
				if (resourceURL == null){
					resourceURL = transactionToMerge.getInboundRequestURL();
				}
			}
			else if ((!resourceURL.startsWith("http"))){
					if (transactionToMerge.getInboundRequestURL() != null && transactionToMerge.getInboundRequestURL().startsWith("http") && transactionToMerge.getInboundRequestURL().endsWith(resourceURL)){
						resourceURL = transactionToMerge.getInboundRequestURL();
					}
					else if (getInboundRequestURL() != null && getInboundRequestURL().startsWith("http") && getInboundRequestURL().endsWith(resourceURL)){
						resourceURL = getInboundRequestURL();
					}
				}
			
			setResourceURL(resourceURL);
			
			setResponseCode((getResponseCode() != null) ? getResponseCode() : transactionToMerge.getResponseCode());
			
			// Round-trip time comes from our value, then the other side's, and only then from the
			// timestamp gap. For example, inbound 12,500 ms and outbound 12,200 ms give 300.
			// Math.abs makes the result the same whichever timestamp is later.
			Long rtt = getRoundTripTime();
			if (rtt == null){
				rtt = transactionToMerge.getRoundTripTime();
			}
			if (rtt == null && getInboundTimestamp() != null && getOutboundTimestamp() != null){
				rtt = Math.abs(getInboundTimestamp().getTime() - getOutboundTimestamp().getTime());
			}
			setRoundTripTime(rtt);
			setServerIpAddress((getServerIpAddress() != null) ? getServerIpAddress() : transactionToMerge.getServerIpAddress());
			setServerProcessingTime((getServerProcessingTime() != null) ? getServerProcessingTime() : transactionToMerge.getServerProcessingTime());
			setSessionID((getSessionID() != null) ? getSessionID() : transactionToMerge.getSessionID());
			setTimestamp((getTimestamp() != null) ? getTimestamp() : transactionToMerge.getTimestamp());
			setTimezone((getTimezone() != null) ? getTimezone() : transactionToMerge.getTimezone());
			// The no-argument constructor always sets a tracking ID, so an instance built that way
			// keeps its own ID and ignores the other side's.
			setTrackingID((getTrackingID() != null) ? getTrackingID() : transactionToMerge.getTrackingID());
			setUserAgent((getUserAgent() != null) ? getUserAgent() : transactionToMerge.getUserAgent());
			setUserAuthBy((getUserAuthBy() != null) ? getUserAuthBy() : transactionToMerge.getUserAuthBy());
			setUserDisplayName((getUserDisplayName() != null) ? getUserDisplayName() : transactionToMerge.getUserDisplayName());
			setUserID((getUserID() != null) ? getUserID() : transactionToMerge.getUserID());
			// Like the copy constructor, this passes a String and so binds to the String-typed
			// setter, not the enum overload.
			setValidationCode((getValidationCode() != null) ? getValidationCode() : transactionToMerge.getValidationCode());
			setWifiAPS((getWifiAPS() != null) ? getWifiAPS() : transactionToMerge.getWifiAPS());
			setWifiConnectedMAC((getWifiConnectedMAC() != null) ? getWifiConnectedMAC() : transactionToMerge.getWifiConnectedMAC());
			setWifiConnectedSSID((getWifiConnectedSSID() != null) ? getWifiConnectedSSID() : transactionToMerge.getWifiConnectedSSID());
			setWifiTimestamp((getWifiTimestamp() != null) ? getWifiTimestamp() : transactionToMerge.getWifiTimestamp());	
		} catch (AnalyticArgumentException ignore){ } // never occurs
	}

	/**
	 * This override and all those below simply delegate to EventReportBase. Because an override
	 * cannot declare broader checked exceptions, the setters declaring AnalyticArgumentException
	 * mirror base setters that declare it too.
	 */
	@Override
	public String getAppID() {
		return super.getAppID();
	}

	@Override
	public void setAppID(String appID) {
		super.setAppID(appID);
	}

	@Override
	public Long getBytesReceived() {
		return super.getBytesReceived();
	}

	@Override
	public void setBytesReceived(Long bytesReceived) throws AnalyticArgumentException {
		super.setBytesReceived(bytesReceived);
	}

	@Override
	public Long getBytesSent() {
		return super.getBytesSent();
	}

	@Override
	public void setBytesSent(Long bytesSent) throws AnalyticArgumentException {
		super.setBytesSent(bytesSent);
	}

	@Override
	public String getClientID() {
		return super.getClientID();
	}

	@Override
	public void setClientID(String clientID) {
		super.setClientID(clientID);
	}

	@Override
	public Boolean isCompressed() {
		return super.isCompressed();
	}

	@Override
	public void setCompressed(Boolean compressed) {
		super.setCompressed(compressed);
	}

	@Override
	public String getMfpAppName() {
		return super.getMfpAppName();
	}

	@Override
	public void setMfpAppName(String mfpAppName) {
		super.setMfpAppName(mfpAppName);
	}

	@Override
	public String getMfpAppVersion() {
		return super.getMfpAppVersion();
	}

	@Override
	public void setMfpAppVersion(String mfpAppVersion) {
		super.setMfpAppVersion(mfpAppVersion);
	}

	@Override
	public String getDeviceID() {
		return super.getDeviceID();
	}

	@Override
	public void setDeviceID(String deviceID) {
		super.setDeviceID(deviceID);
	}

	@Override
	public String getDeviceModel() {
		return super.getDeviceModel();
	}

	@Override
	public void setDeviceModel(String deviceModel) {
		super.setDeviceModel(deviceModel);
	}

	@Override
	public String getDeviceOS() {
		return super.getDeviceOS();
	}

	@Override
	public void setDeviceOS(String deviceOS) {
		super.setDeviceOS(deviceOS);
	}

	@Override
	public String getDeviceOSversion() {
		return super.getDeviceOSversion();
	}

	@Override
	public void setDeviceOSversion(String deviceOSversion) {
		super.setDeviceOSversion(deviceOSversion);
	}

	@Override
	public String getHostname() {
		return super.getHostname();
	}
	
	/**
	 * Callers of this setter must handle AnalyticArgumentException, as the copy constructor and
	 * merge do.
	 */
	@Override
	public void setHostname(String hostname) throws AnalyticArgumentException {
		super.setHostname(hostname);
	}
	
	@Override
	public String getInboundRequestURL() {
		return super.getInboundRequestURL();
	}

	@Override
	public void setInboundRequestURL(String inboundRequestURL) {
		super.setInboundRequestURL(inboundRequestURL);
	}

	@Override
	public Long getServerProcessingTime() {
		return super.getServerProcessingTime();
	}

	@Override
	public void setServerProcessingTime(Long serverProcessingTime) throws AnalyticArgumentException {
		super.setServerProcessingTime(serverProcessingTime);
	}

	@Override
	public Date getTimestamp() {
		return super.getTimestamp();
	}

	/**
	 * The device-log constructor wraps this call on its own so that a thrown exception is absorbed
	 * there.
	 */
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

	/**
	 * Called by the no-argument constructor, which swallows the checked exception, and by the copy
	 * constructor and merge.
	 */
	@Override
	public void setTrackingID(String trackingID) throws AnalyticArgumentException {
		super.setTrackingID(trackingID);
	}

	@Override
	public String getUserAgent() {
		return super.getUserAgent();
	}

	@Override
	public void setUserAgent(String userAgent) {
		super.setUserAgent(userAgent);
	}

	@Override
	public String getServerIpAddress() {
		return super.getServerIpAddress();
	}

	@Override
	public void setServerIpAddress(String serverIpAddress) throws AnalyticArgumentException {
		super.setServerIpAddress(serverIpAddress);
	}

	@Override
	public String getUserAuthBy() {
		return super.getUserAuthBy();
	}

	@Override
	public void setUserAuthBy(String userAuthBy) {
		super.setUserAuthBy(userAuthBy);
	}

	@Override
	public String getUserDisplayName() {
		return super.getUserDisplayName();
	}

	@Override
	public void setUserDisplayName(String userDisplayName) {
		super.setUserDisplayName(userDisplayName);
	}

	@Override
	public String getUserID() {
		return super.getUserID();
	}

	@Override
	public void setUserID(String userID) {
		super.setUserID(userID);
	}

	@Override
	public String getAdapterName() {
		return super.getAdapterName();
	}

	@Override
	public void setAdapterName(String adapterName) {
		super.setAdapterName(adapterName);
	}

	@Override
	public String getProcedureName() {
		return super.getProcedureName();
	}

	@Override
	public void setProcedureName(String procedureName) {
		super.setProcedureName(procedureName);
	}

	@Override
	public String getSessionID() {
		return super.getSessionID();
	}

	@Override
	public void setSessionID(String sessionID) {
		super.setSessionID(sessionID);
	}

	@Override
	public String getAuthenticator() {
		return super.getAuthenticator();
	}

	@Override
	public void setAuthenticator(String authenticator) {
		super.setAuthenticator(authenticator);
	}

	@Override
	public String getLoginModule() {
		return super.getLoginModule();
	}

	@Override
	public void setLoginModule(String loginModule) {
		super.setLoginModule(loginModule);
	}

	@Override
	public String getLoginModuleName() {
		return super.getLoginModuleName();
	}

	@Override
	public void setLoginModuleName(String loginModuleName) {
		super.setLoginModuleName(loginModuleName);
	}

	@Override
	public String getRealmName() {
		return super.getRealmName();
	}

	@Override
	public void setRealmName(String realmName) {
		super.setRealmName(realmName);
	}

	@Override
	public Boolean isAuthSuccess() {
		return super.isAuthSuccess();
	}

	@Override
	public void setAuthSuccess(Boolean authSuccess) {
		super.setAuthSuccess(authSuccess);
	}

	@Override
	public String getValidationCode() {
		return super.getValidationCode();
	}

	
	/**
	 * This is an overload, not an override. A null code is ignored, so the earlier value stays
	 * rather than being cleared. A non-null code is stored by its constant name, which fromString
	 * can turn back into the same constant.
	 */
	public void setValidationCode(SecurityValidationCode validationCode) {
		if (validationCode != null){
			super.setValidationCode(validationCode.toString());
		}
	}

	@Override
	public String getDeviceIpAddress() {
		return super.getDeviceIpAddress();
	}

	@Override
	public void setDeviceIpAddress(String deviceIpAddress) throws AnalyticArgumentException {
		super.setDeviceIpAddress(deviceIpAddress);
	}

	@Override
	public String getNetworkType() {
		return super.getNetworkType();
	}

	@Override
	public void setNetworkType(String networkType) {
		super.setNetworkType(networkType);
	}

	@Override
	public String getResourceURL() {
		return super.getResourceURL();
	}

	@Override
	public void setResourceURL(String resourceURL) {
		super.setResourceURL(resourceURL);
	}

	@Override
	public Long getRoundTripTime() {
		return super.getRoundTripTime();
	}

	/**
	 * merge passes a value that may be computed from the timestamp difference, or null when
	 * nothing was available.
	 */
	@Override
	public void setRoundTripTime(Long roundTripTime) throws AnalyticArgumentException {
		super.setRoundTripTime(roundTripTime);
	}

	@Override
	public String getWifiAPS() {
		return super.getWifiAPS();
	}

	@Override
	public void setWifiAPS(String wifiAPS) {
		super.setWifiAPS(wifiAPS);
	}

	@Override
	public String getWifiConnectedMAC() {
		return super.getWifiConnectedMAC();
	}

	@Override
	public void setWifiConnectedMAC(String wifiConnectedMAC) throws AnalyticArgumentException {
		super.setWifiConnectedMAC(wifiConnectedMAC);
	}

	@Override
	public String getWifiConnectedSSID() {
		return super.getWifiConnectedSSID();
	}

	@Override
	public void setWifiConnectedSSID(String wifiConnectedSSID) {
		super.setWifiConnectedSSID(wifiConnectedSSID);
	}

	@Override
	public Date getWifiTimestamp() {
		return super.getWifiTimestamp();
	}

	@Override
	public void setWifiTimestamp(Date wifiTimestamp) throws AnalyticArgumentException {
		super.setWifiTimestamp(wifiTimestamp);
	}

	@Override
	public Long getResponseCode() {
		return super.getResponseCode();
	}

	@Override
	public void setResponseCode(Long responseCode) {
		super.setResponseCode(responseCode);
	}


	@Override
	public Date getInboundTimestamp() {
		return super.getInboundTimestamp();
	}

	/**
	 * Read by merge after the timestamps are combined, to derive round-trip time when it is
	 * missing on both sides.
	 */
	@Override
	public void setInboundTimestamp(Date inboundTimestamp) throws AnalyticArgumentException {
		super.setInboundTimestamp(inboundTimestamp);
	}


	@Override
	public Date getOutboundTimestamp() {
		return super.getOutboundTimestamp();
	}

	@Override
	public void setOutboundTimestamp(Date outboundTimestamp) throws AnalyticArgumentException {
		super.setOutboundTimestamp(outboundTimestamp);
	}

	@Override
	public JSONObject toJSONObject(){
		JSONObject jsonObject = super.toJSONObject();
		
		addFieldToJSONObject(jsonObject, "bytesReceived", getBytesReceived());
		addFieldToJSONObject(jsonObject, "bytesSent", getBytesSent());
		addFieldToJSONObject(jsonObject, "clientID", getClientID());
		addFieldToJSONObject(jsonObject, "compressed", isCompressed());
		addFieldToJSONObject(jsonObject, "mfpAppName", getMfpAppName());
		addFieldToJSONObject(jsonObject, "mfpAppVersion", getMfpAppVersion());
		addFieldToJSONObject(jsonObject, "deviceID", getDeviceID());
		addFieldToJSONObject(jsonObject, "deviceModel", getDeviceModel());
		addFieldToJSONObject(jsonObject, "deviceOS", getDeviceOS());
		addFieldToJSONObject(jsonObject, "deviceOSversion", getDeviceOSversion());
		addFieldToJSONObject(jsonObject, "hostname", getHostname());
		addFieldToJSONObject(jsonObject, "inboundRequestURL", getInboundRequestURL());
		addFieldToJSONObject(jsonObject, "inboundTimestamp", getInboundTimestamp());
		addFieldToJSONObject(jsonObject, "outboundTimestamp", getOutboundTimestamp());
		addFieldToJSONObject(jsonObject, "serverProcessingTime", getServerProcessingTime());
		addFieldToJSONObject(jsonObject, "timezone", getTimezone());
		addFieldToJSONObject(jsonObject, "trackingID", getTrackingID());
		addFieldToJSONObject(jsonObject, "userAgent", getUserAgent());
		addFieldToJSONObject(jsonObject, "serverIpAddress", getServerIpAddress());
		addFieldToJSONObject(jsonObject, "userAuthBy", getUserAuthBy());
		addFieldToJSONObject(jsonObject, "userDisplayName", getUserDisplayName());
		addFieldToJSONObject(jsonObject, "userID", getUserID());
		addFieldToJSONObject(jsonObject, "adapterName", getAdapterName());
		addFieldToJSONObject(jsonObject, "procedureName", getProcedureName());
		addFieldToJSONObject(jsonObject, "sessionID", getSessionID());
		addFieldToJSONObject(jsonObject, "loginModule", getLoginModule());
		addFieldToJSONObject(jsonObject, "loginModuleName", getLoginModuleName());
		addFieldToJSONObject(jsonObject, "realmName", getRealmName());
		addFieldToJSONObject(jsonObject, "authSuccess", isAuthSuccess());
		addFieldToJSONObject(jsonObject, "authenticator", getAuthenticator());
		// The stored text here is the enum constant name written by setValidationCode, or the
		// string passed to the String-typed setter.
		addFieldToJSONObject(jsonObject, "validationCode", getValidationCode());
		addFieldToJSONObject(jsonObject, "deviceIpAddress", getDeviceIpAddress());
		addFieldToJSONObject(jsonObject, "networkType", getNetworkType());
		addFieldToJSONObject(jsonObject, "resourceURL", getResourceURL());
		// The value written is the one stored by merge, including a round-trip time derived from
		// the timestamps.
		addFieldToJSONObject(jsonObject, "roundTripTime", getRoundTripTime());
		addFieldToJSONObject(jsonObject, "wifiAPS", getWifiAPS());
		addFieldToJSONObject(jsonObject, "wifiConnectedMAC", getWifiConnectedMAC());
		addFieldToJSONObject(jsonObject, "wifiConnectedSSID", getWifiConnectedSSID());
		addFieldToJSONObject(jsonObject, "wifiTimestamp", getWifiTimestamp());
		addFieldToJSONObject(jsonObject, "responseCode", getResponseCode());
		
		// The same object built by the base class, now holding the added fields, is returned to
		// the caller.
		return jsonObject;
	}

}
