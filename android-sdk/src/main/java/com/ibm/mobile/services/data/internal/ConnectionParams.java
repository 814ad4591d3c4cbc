package com.ibm.mobile.services.data.internal;

import android.os.Build;

import com.ibm.mobile.services.data.IBMDataConnectionParams;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.file.internal.ICLHttpTransport;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.util.HashMap;
import java.util.Map;

final class ConnectionParams implements IBMDataConnectionParams {

	/**
	 * Returns the userID parameter.
	 * @return The userID.
	 */
	String getUserId() {
		return mUserId;
	}

	/**
	 * Returns the appID parameter.
	 * @return The appID.
	 */
	String getAppId() {
		return mAppId;
	}

	/**
	 * Returns the clientID parameter.
	 * @return The clientID.
	 */
	String getClientId() {
		return mClientId;
	}

	/**
	 * Sets the clientID parameter.
	 * @param value The new clientID value.
	 */
	void setClientId(String value) {
		mClientId = value;
	}

	/**
	 * Returns the host.
	 * @return The host.
	 */
	String getHost() {
		return mHost;
	}

	/**
	 * Sets the host.
	 * @param value The new host value.
	 */
	void setHost(String value) {
		// Check if the entered host is local host and replace it with 10.0.2.2 if connecting to the emulator 
		if (value != null && (value.equalsIgnoreCase(HOST_LOCALHOST) || value.equals(HOST_LOCALIP)) && Build.BRAND.startsWith(EMULATOR_BRAND) && Build.DEVICE.startsWith(EMULATOR_BRAND)) {
			mHost = EMULATOR_LOCALHOST;
		} else{
			mHost = value;
		}
	}

	/**
	 * Returns the port.
	 * @return The port.
	 */
	int getPort() {
		return mPort;
	}

	/**
	 * Sets the port.
	 * @param value The new port value.
	 */
	void setPort(int value) {
		mPort = value;
	}

	
	/**
	 * Returns the base host URL without paths and CGI elements. Normally
	 * provided by the return object for the 'getBaseURL()' factory method of
	 * the ICLHttpTransport implementation. Form is;
	 * <code>http://[hostname]:[port]'</code>.
	 * @return The base host URL.
	 */
	String getHostURL() {
		return mHostURL;
	}

	/**
	 * Returns the LiveSync parameter.
	 * @return The LiveSync.
	 */
	boolean getLiveSync() {
		return mLiveSync;
	}

	/**
	 * Construct internal connection parameters instance from external form.
	 * @param parameters The required parameters.
	 * @throws IBMDataFileException Thrown if a required parameter is missing.
	 */
	synchronized void fromDictionary(Map<String, Object> parameters)
			throws IBMDataFileException {
		// Check parameters exists
		if (null == parameters) {
			throw new IBMDataFileException(
					"com.ibm.cloud.storage", ResBundle
							.getString(4));
		}

		// =========================================================================
		// Check required parameters
		// =========================================================================
		String userId = (String) parameters
				.get(ConnectionParams.PARAM_USERID);
		
		if (null == userId || userId.isEmpty()){
			throw new IBMDataFileException(
					"com.ibm.cloud.storage", ResBundle
							.getString(4));
		}

		// Check application identifier, must be from the client
		ICLHttpTransport httpTransport = CLClientManager
				.getHttpTransport();
		String appId = httpTransport.getAppId();
		if (null == appId || appId.isEmpty()){
			throw new IBMDataFileException(
					"com.ibm.cloud.storage", ResBundle
							.getString(4));
		}
		String hostURL = httpTransport.getBaseURL();
		if (null == hostURL || hostURL.isEmpty()){
			throw new IBMDataFileException(
					"com.ibm.cloud.storage", ResBundle
							.getString(4));
		}

		// Get optional parameters;
		// =========================================================================
		// 'LiveSync' - Obtains background subscription state.
		// =========================================================================

		mLiveSync = true;
		Boolean val = (Boolean) parameters
				.get(ConnectionParams.PARAM_LIVESYNC);
		if (val != null) {
			mLiveSync = val.booleanValue();
		}

		// Set the fields
		mUserId = userId;
		mAppId = appId;
		mHostURL = hostURL;
		
		// Check if we are running in the emulator environment
		if (Build.BRAND.startsWith(EMULATOR_BRAND) && Build.DEVICE.startsWith(EMULATOR_BRAND)) {
			if (mHostURL.contains(HOST_LOCALHOST)){
				mHostURL = mHostURL.replace(HOST_LOCALHOST, EMULATOR_LOCALHOST);
			} else if (mHostURL.contains(HOST_LOCALIP)){
				mHostURL = mHostURL.replace(HOST_LOCALIP, EMULATOR_LOCALHOST);
			} 
			
		} 
	}

	/**
	 * Returns a Dictionary converted to an external form of the instance data.
	 * @return A Dictionary collection of data.
	 */
	public synchronized Map<String, Object> toDictionary() {
		// Create the external result
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put(ConnectionParams.PARAM_USERID, getUserId());
		dict.put(ConnectionParams.PARAM_LIVESYNC, getLiveSync());

		return dict;
	}

	/** 
	 * The userid parameter must be provided to connect to the server.
	 */
	private String mUserId;

	/**
	 * The clientid parameter must be provided to connect to the server.
	 */
	private String mClientId;

	/**
	 * The appid parameter must be provided to connect to the server. Populated via the client ICLHttpTransport instance.
	 */
	private String mAppId;

	/**
	 * The livesync parameter can be optionally provided. If true subscription to server messages is enabled. 
	 * The default if not provided is true.
	 */
	private boolean mLiveSync;

	/**
	 * The host parameter can be optionally provided.
	 */
	private String mHost;

	/**
	 * The port parameter can be optionally provided.
	 */
	private int mPort;

	/**
	 * The base host URL without paths and CGI elements. Normally
	 * provided by the return object for the 'getBaseURL()' factory method of
	 * the ICLHttpTransport implementation. Form is;
	 * <code>http://[hostname]:[port]</code> or 
	 * <code>https://[hostname]:[port]</code>.
	 */
	private String mHostURL;
	
	/**
	 * String constant.
	 */
	private static final String HOST_LOCALHOST = "localhost";
	
	/**
	 * String constant.
	 */
	private static final String EMULATOR_LOCALHOST = "10.0.2.2";
	
	/**
	 * String constant.
	 */
	private static final String HOST_LOCALIP = "127.0.0.1";
	
	/**
	 * String constant.
	 */
	private static final String EMULATOR_BRAND = "generic";
	
	/**
	 * The protocol.
	 */
	public final static String PROTOCOL = "tcp";

	/**
	 * String constants for IBMDataConnectionParams.
	 */
	public static final String PARAM_LIVESYNC = "livesync"; //$NON-NLS-1$
	public static final String PARAM_USERID = "userid"; //$NON-NLS-1$
}
