/*
 * Models one application log entry, such as a log line with its level, source location, message
 * and stack trace, together with the app, device, user and Wi-Fi details of the device that sent
 * it. Almost every accessor here passes straight through to the `EventReportBase` member of the
 * same name. The class has two pieces of logic of its own. `setLevel` turns a `Level` into its
 * string form, and `toJSONObject` extends the base class's JSON with one key per log field.
 * `MfpAppPushAction` reads the app, device, user and time fields of an instance to start a
 * push-action record.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

/**
 * <p>This object represents a data model that corresponds to logs of the <code>MFP_APP_LOGS</code> table</p>
 *
 */
public class MfpAppLogs extends EventReportBase{

	@Override
	public String getAppID() {
		return super.getAppID();
	}

	@Override
	public void setAppID(String appID) {
		super.setAppID(appID);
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
	public String getFile() {
		return super.getFile();
	}

	@Override
	public void setFile(String file) {
		super.setFile(file);
	}

	@Override
	public String getLevel() {
		return super.getLevel();
	}

	/**
	 * Takes a `Level` instead of a `String`, so it overloads the base setter rather than
	 * overriding it. The stored value is `level.toString()`, which is what `getLevel` returns and
	 * what `toJSONObject` writes under "level". A null argument is ignored, so the previous level
	 * stays in place instead of being cleared.
	 */
	public void setLevel(Level level) {
		if(level != null){
			super.setLevel(level.toString());
		}
	}

	@Override
	public Integer getLine() {
		return super.getLine();
	}

	@Override
	public void setLine(Integer line) {
		super.setLine(line);
	}

	@Override
	public String getMessage() {
		return super.getMessage();
	}

	@Override
	public void setMessage(String message) {
		super.setMessage(message);
	}

	@Override
	public String getMethod() {
		return super.getMethod();
	}

	@Override
	public void setMethod(String method) {
		super.setMethod(method);
	}

	@Override
	public String getPkg() {
		return super.getPkg();
	}

	@Override
	public void setPkg(String pkg) {
		super.setPkg(pkg);
	}

	@Override
	public String[] getStacktrace() {
		return super.getStacktrace();
	}

	/**
	 * Because the parameter is varargs, callers can pass the trace lines one by one or as a
	 * ready-made array. Either way the base setter receives a `String[]`, and `toJSONObject`
	 * serialises that array under "stacktrace".
	 */
	@Override
	public void setStacktrace(String... stacktrace) {
		super.setStacktrace(stacktrace);
	}

	@Override
	public Date getTimestamp() {
		return super.getTimestamp();
	}

	/**
	 * The base setter can reject the value with `AnalyticArgumentException`, so callers must
	 * handle it. The `MfpAppPushAction` copy constructor catches it and keeps copying the
	 * remaining fields.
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

	/**
	 * Like the timestamp setters, this one declares `AnalyticArgumentException`, so the base class
	 * may refuse a MAC value instead of storing it.
	 */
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
	public String getUserID() {
		return super.getUserID();
	}

	@Override
	public void setUserID(String userID) {
		super.setUserID(userID);
	}

	@Override
	public JSONObject toJSONObject() {
		// Starts from whatever the base class serialises and adds the subclass fields on top. Each
		// key is named after its getter, so renaming a key changes the JSON contract even though
		// the getter stays the same.
		JSONObject result = super.toJSONObject();
		
		addFieldToJSONObject(result, "clientID", getClientID());
		addFieldToJSONObject(result, "mfpAppName", getMfpAppName());
		addFieldToJSONObject(result, "mfpAppVersion", getMfpAppVersion());
		addFieldToJSONObject(result, "deviceID", getDeviceID());
		addFieldToJSONObject(result, "deviceModel", getDeviceModel());
		addFieldToJSONObject(result, "deviceOS", getDeviceOS());
		addFieldToJSONObject(result, "deviceOSversion", getDeviceOSversion());
		addFieldToJSONObject(result, "file", getFile());
		addFieldToJSONObject(result, "level", getLevel());
		addFieldToJSONObject(result, "line", getLine());
		addFieldToJSONObject(result, "message", getMessage());
		addFieldToJSONObject(result, "method", getMethod());
		addFieldToJSONObject(result, "pkg", getPkg());
		addFieldToJSONObject(result, "stacktrace", getStacktrace());
		// This method adds "timezone" and "wifiTimestamp" but no "timestamp" key. Whether the
		// event timestamp reaches the JSON depends on `super.toJSONObject()`, unlike
		// `MfpAppSession`, which adds it explicitly.
		addFieldToJSONObject(result, "timezone", getTimezone());
		addFieldToJSONObject(result, "wifiAPS", getWifiAPS());
		addFieldToJSONObject(result, "wifiConnectedMAC", getWifiConnectedMAC());
		addFieldToJSONObject(result, "wifiConnectedSSID", getWifiConnectedSSID());
		addFieldToJSONObject(result, "wifiTimestamp", getWifiTimestamp());
		addFieldToJSONObject(result, "userID", getUserID());
		return result;
	}
}
