/*
 * Models a data totals event made of an app ID, a byte size, a timestamp and a timezone. All state
 * is held in EventReportBase and reached through delegating accessors. toJSONObject extends the
 * base JSON with only sizeInBytes and timezone, so appID and timestamp reach the output only if
 * the base serialization writes them.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

//This class represent Data Totals Events
public class ServerDataTotals extends EventReportBase {

	//#### Parent class(es) methods 
	public String getAppID() {
		return super.getAppID();
	}

	public void setAppID(String appID) {
		super.setAppID(appID);
	}

	public Long getSizeInBytes() {
		return super.getSizeInBytes();
	}

	public void setSizeInBytes(Long sizeInBytes)
			throws AnalyticArgumentException {
		// Declares AnalyticArgumentException, so the base setter's exception propagates to the
		// caller unchanged.
		super.setSizeInBytes(sizeInBytes);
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

	public JSONObject toJSONObject() {
		JSONObject jsonObj = super.toJSONObject();
		addFieldToJSONObject(jsonObj, "sizeInBytes", getSizeInBytes());
		addFieldToJSONObject(jsonObj, "timezone", getTimezone());
		return jsonObj;
	}
}
