/*
 * Models a data action event. All state lives in EventReportBase, and each accessor here hands its
 * call straight to the matching base method, so this class only decides which fields callers can
 * reach and which ones it serializes. The action comes in as a CRUDOperation but is kept as its
 * string form. toJSONObject takes the base class's JSON and then appends this event's fields
 * through addFieldToJSONObject, reading each value through its getter at the moment of the call.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

//This class represent Data Action Events
public class ServerDataAction extends EventReportBase {
	
	//#### Current class specific methods and variables
	public String getAction() {
		// Returns the text that setAction stored, which is the CRUDOperation's toString result,
		// not the enum constant.
		return super.getAction();
	}

	public void setAction(CRUDOperation Action) {
		// The enum is kept only as its toString text. A null Action throws NullPointerException
		// here, before the base setter is reached, because toString is called on it directly.
		super.setAction(Action.toString());
	}

	//#### Parent class(es) methods 
	public String getAppID() {
		return super.getAppID();
	}

	public void setAppID(String appID) {
		super.setAppID(appID);
	}

	public String getClientID() {
		return super.getClientID();
	}

	public void setClientID(String clientID) {
		super.setClientID(clientID);
	}

	public String getDatabase() {
		return super.getDatabase();
	}

	public void setDatabase(String Database) {
		super.setDatabase(Database);
	}

	public String getMfpAppName() {
		return super.getMfpAppName();
	}

	public void setMfpAppName(String mfpAppName) {
		super.setMfpAppName(mfpAppName);
	}

	public String getMfpAppVersion() {
		return super.getMfpAppVersion();
	}

	public void setMfpAppVersion(String mfpAppVersion) {
		super.setMfpAppVersion(mfpAppVersion);
	}

	public String getDeviceID() {
		return super.getDeviceID();
	}

	public void setDeviceID(String deviceID) {
		super.setDeviceID(deviceID);
	}

	public String getDeviceModel() {
		return super.getDeviceModel();
	}

	public void setDeviceModel(String deviceModel) {
		super.setDeviceModel(deviceModel);
	}

	public String getDeviceOS() {
		return super.getDeviceOS();
	}

	public void setDeviceOS(String deviceOS) {
		super.setDeviceOS(deviceOS);
	}

	public String getDeviceOSversion() {
		return super.getDeviceOSversion();
	}

	public void setDeviceOSversion(String deviceOSversion) {
		super.setDeviceOSversion(deviceOSversion);
	}

	public String getHostname() {
		return super.getHostname();
	}

	/**
	 * This setter and the others that declare AnalyticArgumentException pass on whatever the base
	 * setter throws. Callers must catch or declare that checked exception.
	 */
	public void setHostname(String hostname) throws AnalyticArgumentException {
		super.setHostname(hostname);
	}

	public String getServerIpAddress() {
		return super.getServerIpAddress();
	}

	public void setServerIpAddress(String serverIpAddress)
			throws AnalyticArgumentException {
		super.setServerIpAddress(serverIpAddress);
	}

	public Date getTimestamp() {
		return super.getTimestamp();
	}

	public void setTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setTimestamp(timestamp);
	}

	public Integer getTimezone() {
		return super.getTimezone();
	}

	public void setTimezone(Integer timezone) throws AnalyticArgumentException {
		super.setTimezone(timezone);
	}

	public String getType() {
		return super.getType();
	}

	public void setType(String type) {
		super.setType(type);
	}

	public String getSessionID() {
		return super.getSessionID();
	}

	public void setSessionID(String sessionID) {
		super.setSessionID(sessionID);
	}

	public String getUserID() {
		return super.getUserID();
	}

	public void setUserID(String userID) {
		super.setUserID(userID);
	}

	public JSONObject toJSONObject() {
		// The base JSON is built first and the fields below are layered onto it. appID and
		// timestamp get no line here, so whether they appear depends only on what the base
		// serialization writes.
		JSONObject jsonObj = super.toJSONObject();
		addFieldToJSONObject(jsonObj, "action", getAction());
		addFieldToJSONObject(jsonObj, "clientID", getClientID());
		addFieldToJSONObject(jsonObj, "database", getDatabase());
		addFieldToJSONObject(jsonObj, "mfpAppName", getMfpAppName());
		addFieldToJSONObject(jsonObj, "mfpAppVersion", getMfpAppVersion());
		addFieldToJSONObject(jsonObj, "deviceID", getDeviceID());
		addFieldToJSONObject(jsonObj, "deviceModel", getDeviceModel());
		addFieldToJSONObject(jsonObj, "deviceOS", getDeviceOS());
		addFieldToJSONObject(jsonObj, "deviceOSversion", getDeviceOSversion());
		addFieldToJSONObject(jsonObj, "hostname", getHostname());
		addFieldToJSONObject(jsonObj, "serverIpAddress", getServerIpAddress());
		addFieldToJSONObject(jsonObj, "sessionID", getSessionID());
		// Timezone is passed as an Integer. The other fields in this method are Strings taken
		// straight from the getters above.
		addFieldToJSONObject(jsonObj, "timezone", getTimezone());
		addFieldToJSONObject(jsonObj, "type", getType());
		addFieldToJSONObject(jsonObj, "userID", getUserID());
		return jsonObj;
	}
}
