package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;

import java.util.Date;

/**
 * An event that can be reported through the AnalyticsSDK. The event types are the classes of this package
 * that extend {@link EventReportBase}.
 */
public interface EventReport {

	/**
	 * @return the JSON document stored for this event
	 */
	public JSONObject toJSONObject();

	public String getAppID();

	public Date getTimestamp();
}
