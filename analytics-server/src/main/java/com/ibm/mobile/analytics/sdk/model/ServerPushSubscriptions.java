/*
 * Models a server push subscription event, tying an app and client to a device (ID, model, OS and
 * OS version) and to a session, tracking ID and user. Every accessor forwards to EventReportBase,
 * which holds the values. toJSONObject adds these identity and device fields to the base JSON. It
 * writes no key for appID or timestamp, so those appear only if the base serialization writes
 * them.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

//This class represent Server Push Subscriptions Events
public class ServerPushSubscriptions extends EventReportBase {
	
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

	public Date getTimestamp() {
		return super.getTimestamp();
	}

	/**
	 * Like the other setters that declare AnalyticArgumentException, this passes on whatever the
	 * base setter throws, so callers must catch or declare it.
	 */
	public void setTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setTimestamp(timestamp);
	}

	public Integer getTimezone() {
		return super.getTimezone();
	}

	public void setTimezone(Integer timezone) throws AnalyticArgumentException {
		super.setTimezone(timezone);
	}
	
	public String getSessionID() {
		return super.getSessionID();
	}

	public void setSessionID(String sessionID) {
		super.setSessionID(sessionID);
	}

	public String getTrackingID() {
		return super.getTrackingID();
	}

	public void setTrackingID(String trackingID)
			throws AnalyticArgumentException {
		// The tracking ID setter declares AnalyticArgumentException, while the session and user
		// setters beside it declare none. So only this identifier may be refused by the base
		// class.
		super.setTrackingID(trackingID);
	}
	
	public String getUserID() {
		return super.getUserID();
	}

	public void setUserID(String userID) {
		super.setUserID(userID);
	}

	public JSONObject toJSONObject() {
		// The base JSON comes first, then client, app, device, timezone, session, tracking and
		// user fields, each read through its getter at the moment of the call.
		JSONObject jsonObj = super.toJSONObject();
		addFieldToJSONObject(jsonObj, "clientID", getClientID());
		addFieldToJSONObject(jsonObj, "mfpAppName", getMfpAppName());
		addFieldToJSONObject(jsonObj, "mfpAppVersion", getMfpAppVersion());
		addFieldToJSONObject(jsonObj, "deviceID", getDeviceID());
		addFieldToJSONObject(jsonObj, "deviceModel", getDeviceModel());
		addFieldToJSONObject(jsonObj, "deviceOS", getDeviceOS());
		addFieldToJSONObject(jsonObj, "deviceOSversion", getDeviceOSversion());
		addFieldToJSONObject(jsonObj, "timezone", getTimezone());
		addFieldToJSONObject(jsonObj, "sessionID", getSessionID());
		addFieldToJSONObject(jsonObj, "trackingID", getTrackingID());
		addFieldToJSONObject(jsonObj, "userID", getUserID());
		return jsonObj;
	}
}
