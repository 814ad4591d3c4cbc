/*
 * Models one push-notification action, holding the action and notification ID together with the
 * app, device and user fields of the device it came from. Instances are either filled through the
 * setters or seeded from an `MfpAppLogs` entry by the copy constructor. After seeding, the
 * notification fields still have to be set separately. Accessors delegate to `EventReportBase`,
 * and `toJSONObject` adds the push-specific keys to the base JSON.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

/**
 * <p>This object represents a data model that corresponds to Push actions of the <code>MFP_APP_PUSH_ACTION</code> table</p>
 *
 */
public class MfpAppPushAction extends EventReportBase{

	/**
	 * Leaves every field at the base class's defaults, so the caller sets each value through the
	 * setters.
	 */
	public MfpAppPushAction(){}
	
	/**
	 * <p>Constructor to provide the basic information available from a {@link MfpAppLogs} object</p>
	 * @param deviceLog The {@link MfpAppLogs} instance containing the device information to help initialize the object
	 */
	public MfpAppPushAction(MfpAppLogs deviceLog){
		setAppID(deviceLog.getAppID());
		setClientID(deviceLog.getClientID());
		setMfpAppName(deviceLog.getMfpAppName());
		setMfpAppVersion(deviceLog.getMfpAppVersion());
		setDeviceID(deviceLog.getDeviceID());
		setDeviceModel(deviceLog.getDeviceModel());
		setDeviceOS(deviceLog.getDeviceOS());
		setDeviceOSversion(deviceLog.getDeviceOSversion());
		// The timestamp and timezone setters are the only ones here that can throw. Each sits in
		// its own try block, so a rejected timestamp neither skips the timezone nor stops
		// `setUserID` from running.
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
	public void setMfpAppVersion(String mfpAppVersion) {
		super.setMfpAppVersion(mfpAppVersion);
	}

	@Override
	public String getMfpAppVersion() {
		return super.getMfpAppVersion();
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
	public String getNotificationAction() {
		return super.getNotificationAction();
	}

	@Override
	public void setNotificationAction(String notificationAction) {
		super.setNotificationAction(notificationAction);
	}

	@Override
	public String getNotificationID() {
		return super.getNotificationID();
	}

	@Override
	public void setNotificationID(String notificationID) {
		super.setNotificationID(notificationID);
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
	public String getUserID() {
		return super.getUserID();
	}

	@Override
	public void setUserID(String userID) {
		super.setUserID(userID);
	}

	
	@Override
	public JSONObject toJSONObject() {
		// Adds eleven keys to the base JSON. There is no "timestamp" key among them, even though
		// the constructor copies a timestamp, so its presence in the output rests on
		// `super.toJSONObject()`.
		JSONObject result = super.toJSONObject();
		
		addFieldToJSONObject(result, "clientID", getClientID());
		addFieldToJSONObject(result, "mfpAppName", getMfpAppName());
		addFieldToJSONObject(result, "mfpAppVersion", getMfpAppVersion());
		addFieldToJSONObject(result, "deviceID", getDeviceID());
		addFieldToJSONObject(result, "deviceModel", getDeviceModel());
		addFieldToJSONObject(result, "deviceOS", getDeviceOS());
		addFieldToJSONObject(result, "deviceOSversion", getDeviceOSversion());
		// These two values come only from `setNotificationAction` and `setNotificationID`. The
		// copy constructor never fills them.
		addFieldToJSONObject(result, "notificationAction", getNotificationAction());
		addFieldToJSONObject(result, "notificationID", getNotificationID());
		addFieldToJSONObject(result, "timezone", getTimezone());
		addFieldToJSONObject(result, "userID", getUserID());
		return result;
	}
}
