/*
 * Models one app session, adding a duration and a closing party to the app and device fields kept
 * in `EventReportBase`. Those two values live in local fields with defaults. All other accessors
 * delegate to the base class, and `toJSONObject` writes both kinds of field into the base JSON.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.MfpAppSessionConstants;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

/**
 * <p>This object represents a data model that corresponds to session information of the <code>MFP_APP_SESSION</code> table</p>
 *
 */
public class MfpAppSession extends EventReportBase{

	/**
	 * Starts at zero, so a session whose duration is never set reports 0.
	 */
	private long duration = 0;
	/**
	 * Defaults to `USER`, so a session with no explicit closer reports `USER` as the party that
	 * closed it.
	 */
	private MfpAppSessionConstants.Closer closer = MfpAppSessionConstants.Closer.USER;
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject result = super.toJSONObject();
		
		addFieldToJSONObject(result, "duration", getDuration());
		// The JSON key is "closedBy" even though the field is named `closer`. Code reading the
		// JSON must use "closedBy".
		addFieldToJSONObject(result, "closedBy", getClosedBy());
		// Unlike the other models shown, this one writes "timestamp" explicitly. It also writes no
		// "clientID", "timezone" or "userID" keys.
		addFieldToJSONObject(result, "timestamp", getTimestamp());
		addFieldToJSONObject(result, "mfpAppName", getMfpAppName());
		addFieldToJSONObject(result, "mfpAppVersion", getMfpAppVersion());
		addFieldToJSONObject(result, "deviceID", getDeviceID());
		addFieldToJSONObject(result, "deviceModel", getDeviceModel());
		addFieldToJSONObject(result, "deviceOS", getDeviceOS());
		addFieldToJSONObject(result, "deviceOSversion", getDeviceOSversion());
		return result;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public MfpAppSessionConstants.Closer getClosedBy() {
		return closer;
	}

	/**
	 * Stores the argument as given. Passing null replaces the `USER` default with null.
	 */
	public void setClosedBy(MfpAppSessionConstants.Closer closer) {
		this.closer = closer;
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
}
