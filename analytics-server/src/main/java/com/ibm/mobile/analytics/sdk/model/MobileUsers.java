/*
 * Models a mobile user, meaning the app, device and user identity plus the time of first access
 * and the timezone. Besides an empty constructor, it can be built from a
 * `ServerNetworkTransactions` event or copied from another `MobileUsers`; any other source is
 * refused. Accessors delegate to `EventReportBase`, and `toJSONObject` adds the user fields to the
 * base JSON.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

/**
 * <p>This object represents a data model that corresponds to users of the <code>MOBILE_USERS</code> table</p>
 *
 */
public class MobileUsers extends EventReportBase {

	/**
	 * Leaves every field at the base class's defaults for the caller to set one by one.
	 */
	public MobileUsers() {}
	
	/**
	 * Accepts only two source types, `ServerNetworkTransactions` and `MobileUsers`. Both branches
	 * copy the same thirteen fields. Unlike the `MfpAppPushAction` copy constructor, a rejected
	 * timestamp or timezone is not caught here; its `AnalyticArgumentException` escapes, and no
	 * object is returned.
	 */
	public MobileUsers(EventReport copyFromEvent) throws AnalyticArgumentException {
		if(copyFromEvent instanceof ServerNetworkTransactions) {
			ServerNetworkTransactions snt = (ServerNetworkTransactions)copyFromEvent;
			setAppID(snt.getAppID());
			setClientID(snt.getClientID());
			setMfpAppName(snt.getMfpAppName());
			setMfpAppVersion(snt.getMfpAppVersion());
			setDeviceID(snt.getDeviceID());
			setDeviceModel(snt.getDeviceModel());
			setDeviceOS(snt.getDeviceOS());
			setDeviceOSversion(snt.getDeviceOSversion());
			// The transaction's own timestamp becomes the user's first-access time. A user built
			// from a transaction therefore records that transaction as the moment the user was
			// first seen.
			setFirstAccessTimestamp(snt.getTimestamp());
			setTimezone(snt.getTimezone());
			setUserAuthBy(snt.getUserAuthBy());
			setUserDisplayName(snt.getUserDisplayName());
			setUserID(snt.getUserID());
		}else if(copyFromEvent instanceof MobileUsers) {
			MobileUsers mu = (MobileUsers)copyFromEvent;
			setAppID(mu.getAppID());
			setClientID(mu.getClientID());
			setMfpAppName(mu.getMfpAppName());
			setMfpAppVersion(mu.getMfpAppVersion());
			setDeviceID(mu.getDeviceID());
			setDeviceModel(mu.getDeviceModel());
			setDeviceOS(mu.getDeviceOS());
			setDeviceOSversion(mu.getDeviceOSversion());
			// When copying another user, the first-access time is carried over unchanged rather
			// than taken from an event timestamp.
			setFirstAccessTimestamp(mu.getFirstAccessTimestamp());
			setTimezone(mu.getTimezone());
			setUserAuthBy(mu.getUserAuthBy());
			setUserDisplayName(mu.getUserDisplayName());
			setUserID(mu.getUserID());
		}else {
			// A null argument also ends up in this branch, because `instanceof` is false for null.
			// Calling `getClass()` on it then throws a `NullPointerException` instead of this
			// `IllegalArgumentException`.
			throw new IllegalArgumentException("Can not create a MobileUser event from " + copyFromEvent.getClass().getName());
		}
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
	public Date getFirstAccessTimestamp() {
		return super.getFirstAccessTimestamp();
	}

	@Override
	public void setFirstAccessTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setFirstAccessTimestamp(timestamp);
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
	public JSONObject toJSONObject() {
		// Adds twelve keys to the base JSON. "appID" is not among them, even though both copy
		// branches set it.
		JSONObject result = super.toJSONObject();
		
		addFieldToJSONObject(result, "clientID", getClientID());
		addFieldToJSONObject(result, "mfpAppName", getMfpAppName());
		addFieldToJSONObject(result, "mfpAppVersion", getMfpAppVersion());
		addFieldToJSONObject(result, "deviceID", getDeviceID());
		addFieldToJSONObject(result, "deviceModel", getDeviceModel());
		addFieldToJSONObject(result, "deviceOS", getDeviceOS());
		addFieldToJSONObject(result, "deviceOSversion", getDeviceOSversion());
		// The time is written under "firstAccessTimestamp" instead of "timestamp", matching the
		// getter that copies from another `MobileUsers` read.
		addFieldToJSONObject(result, "firstAccessTimestamp", getFirstAccessTimestamp());
		addFieldToJSONObject(result, "timezone", getTimezone());
		addFieldToJSONObject(result, "userAuthBy", getUserAuthBy());
		addFieldToJSONObject(result, "userDisplayName", getUserDisplayName());
		addFieldToJSONObject(result, "userID", getUserID());
		return result;
	}	
}
