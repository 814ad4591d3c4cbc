package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>This object represents a data model that corresponds to custom data of the <code>CUSTOM_DATA</code> table.
 * Each custom entry is stored as a top-level field of the event.</p>
 *
 */
public class CustomData extends EventReportBase {

	/** Keys of the v1 ralsalor_data that are the event's own fields, not custom data */
	private static final Set<String> DEFAULT_KEYS = new HashSet<String>(Arrays.asList(
			"appID", "deviceId", "deviceModel", "deviceOs", "environment", "gadgetName", "gadgetVersion", "timestamp"));

	public CustomData() {}

	/**
	 * <p>Constructor to provide the basic information available from a {@link MfpAppLogs} object</p>
	 * @param deviceLog The {@link MfpAppLogs} instance containing the device information to help initialize the object
	 */
	public CustomData(MfpAppLogs deviceLog) {
		setAppID(deviceLog.getAppID());
		setClientID(deviceLog.getClientID());
		setMfpAppName(deviceLog.getMfpAppName());
		setMfpAppVersion(deviceLog.getMfpAppVersion());
		setDeviceID(deviceLog.getDeviceID());
		setDeviceModel(deviceLog.getDeviceModel());
		setDeviceOS(deviceLog.getDeviceOS());
		setDeviceOSversion(deviceLog.getDeviceOSversion());
		try {
			setTimestamp(deviceLog.getTimestamp());
		} catch (AnalyticArgumentException e) {
			// Argument errors are ignored; the remaining fields are still copied.
		}
		try {
			setTimezone(deviceLog.getTimezone());
		} catch (AnalyticArgumentException e) {
			// Argument errors are ignored; the remaining fields are still copied.
		}
		setUserID(deviceLog.getUserID());
	}

	/**
	 * @param key a key of the v1 ralsalor_data
	 * @return true when the key is one of the event's own fields rather than custom data
	 */
	public static boolean isDefaultKey(String key) {
		return DEFAULT_KEYS.contains(key);
	}

	@Override
	public void setAppID(String appID) {
		super.setAppID(appID);
	}

	@Override
	public void setClientID(String clientID) {
		super.setClientID(clientID);
	}

	@Override
	public void setMfpAppName(String mfpAppName) {
		super.setMfpAppName(mfpAppName);
	}

	@Override
	public void setMfpAppVersion(String mfpAppVersion) {
		super.setMfpAppVersion(mfpAppVersion);
	}

	@Override
	public void setDeviceID(String deviceID) {
		super.setDeviceID(deviceID);
	}

	@Override
	public void setDeviceModel(String deviceModel) {
		super.setDeviceModel(deviceModel);
	}

	@Override
	public void setDeviceOS(String deviceOS) {
		super.setDeviceOS(deviceOS);
	}

	@Override
	public void setDeviceOSversion(String deviceOSversion) {
		super.setDeviceOSversion(deviceOSversion);
	}

	@Override
	public void setServerIpAddress(String serverIpAddress) throws AnalyticArgumentException {
		super.setServerIpAddress(serverIpAddress);
	}

	@Override
	public void setTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setTimestamp(timestamp);
	}

	@Override
	public void setTimezone(Integer timezone) throws AnalyticArgumentException {
		super.setTimezone(timezone);
	}

	@Override
	public void setUserID(String userID) {
		super.setUserID(userID);
	}

	@Override
	public void addCustomData(String key, Object value) throws AnalyticArgumentException {
		super.addCustomData(key, value);
	}

	/**
	 * @return the custom entries; the JSON key <code>customDataMap</code> of a reported event fills it
	 */
	@Override
	public HashMap<String, Object> getCustomDataMap() {
		return super.getCustomDataMap();
	}

	@Override
	public JSONObject toJSONObject() {
		// the custom entries first, so that they never hide a field of the event
		JSONObject result = new JSONObject();
		result.putAll(getCustomDataMap());
		result.putAll(super.toJSONObject());
		
		addFieldToJSONObject(result, "clientID", getClientID());
		addFieldToJSONObject(result, "mfpAppName", getMfpAppName());
		addFieldToJSONObject(result, "mfpAppVersion", getMfpAppVersion());
		addFieldToJSONObject(result, "deviceID", getDeviceID());
		addFieldToJSONObject(result, "deviceModel", getDeviceModel());
		addFieldToJSONObject(result, "deviceOS", getDeviceOS());
		addFieldToJSONObject(result, "deviceOSversion", getDeviceOSversion());
		addFieldToJSONObject(result, "serverIpAddress", getServerIpAddress());
		addFieldToJSONObject(result, "timezone", getTimezone());
		addFieldToJSONObject(result, "userID", getUserID());
		return result;
	}
}
