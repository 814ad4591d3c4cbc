/*
 * Turns one bulk-upload record of type "app_activities" into an analytics report context.
 * processData takes the parsed data object from BulkDataParameters, passes it to
 * processAppActivity, and tags the resulting context with the target index. The record's
 * "ralsalor_data" node becomes a server network transaction when its "activity" is in a fixed set
 * of known activity names, and custom data otherwise. When a setter rejects a value, a warning is
 * logged and the event is still returned.
 */
package com.ibm.mobile.analytics.server.processors.v1;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.CustomData;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppActivityProcessor implements DataProcessor {
	
	private static final Logger logger = Logger.getLogger(AppActivityProcessor.class.getName());
	
	/**
	 * Membership in this shared, package-visible set decides which branch processAppActivity
	 * takes; the match is exact and case-sensitive.
	 */
	static HashSet<String> KNOWN_ACTIVITIES = new HashSet<String>();
	static {
		KNOWN_ACTIVITIES.add("init");
		KNOWN_ACTIVITIES.add("login");
		KNOWN_ACTIVITIES.add("query");
		KNOWN_ACTIVITIES.add("getuserprefs");
		KNOWN_ACTIVITIES.add("setuserprefs");
		KNOWN_ACTIVITIES.add("deleteuserprefs");
		KNOWN_ACTIVITIES.add("logout");
		KNOWN_ACTIVITIES.add("proxy");
		KNOWN_ACTIVITIES.add("getgadgetprops");
		KNOWN_ACTIVITIES.add("authentication");
		KNOWN_ACTIVITIES.add("setlanguage");
		KNOWN_ACTIVITIES.add("login");
		KNOWN_ACTIVITIES.add("login-sso");
		KNOWN_ACTIVITIES.add("getuserinfo");
		KNOWN_ACTIVITIES.add("receivedevents");
		KNOWN_ACTIVITIES.add("event");
    }
	private static final String EVENT_TYPE_APP_ACTIVITIES = "app_activities";

	
	/**
	 * The type must be non-null, or equals throws a NullPointerException; only the exact string
	 * "app_activities" is accepted.
	 */
	public boolean shouldProcessData(String type) {
		if (type.equals(EVENT_TYPE_APP_ACTIVITIES)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a list of zero or one contexts: it is empty when the record has no data object or
	 * when processAppActivity returns null.
	 */
	public List<EventReportContext> processData(String index, BulkDataParameters params, AnalyticCallback callback) {
		List<EventReportContext> eventList = new ArrayList<EventReportContext>();
		JSONObject data = params.getData();
		if (data == null) {
			return eventList;
		}
		EventReportContext eventContext = processAppActivity(data, callback);
		if (eventContext != null) {
			// The index is set here because processAppActivity is not given it.
			eventContext.setIndex(index);
			eventList.add(eventContext);
		}
		return eventList;
	}

	/**
	 * Process app_activities event.
	 * Known activities become server network transactions, all others become custom data.
	 * @param data the event data containing the ralsalor_data node
	 * @param callback the callback for the report
	 * @return the event context, or null if the data lacks ralsalor_data or a tracking id
	 */
	public static EventReportContext processAppActivity(JSONObject data, AnalyticCallback callback) {
		EventReportContext result = null;
		JSONObject ralsalorData = (JSONObject) data.get("ralsalor_data");
		if ( ralsalorData == null ) {
			return null;
		}
		String activity = (String)ralsalorData.get("activity");
		// A missing activity gives null, which is never in the set, so such records fall through
		// to the custom data branch.
		if (KNOWN_ACTIVITIES.contains(activity)) {
			String trackingID = (String)ralsalorData.get("$trackingid");
			// The tracking id is required only for known activities; without it the record is
			// dropped.
			if ( trackingID == null ) {
				return null;
			}
			// Stays null when there is no "serverContext" node, and is then passed as null to
			// setServerIpAddress below.
			String serverIP = null;
			JSONObject serverContextNode = (JSONObject)ralsalorData.get("serverContext");
			if ( serverContextNode != null ) {
				serverIP = (String)serverContextNode.get("ip");
			}
			ServerNetworkTransactions serverNetworkTransaction = new ServerNetworkTransactions();
			
			// The cast requires the JSON number to be held as a Long, and Date(long) reads it as
			// milliseconds since the epoch.
			Long timestamp = (Long)ralsalorData.get("timestamp");
			if ( timestamp != null ) {
				try {
					//Ralsalor timestamp is based on epoch time
					serverNetworkTransaction.setTimestamp(new Date(timestamp));
				} catch (AnalyticArgumentException e) {
					logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN222W", timestamp,"timestamp", data.toString()),e);
				}
			}
			// If the tracking id is rejected, the transaction is still built and returned.
			try {
				serverNetworkTransaction.setTrackingID(trackingID);
			} catch (AnalyticArgumentException e) {
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN222W", trackingID,"trackingID", data.toString()),e);
			}
			String mfpAppName = (String) ralsalorData.get("gadgetName");
			serverNetworkTransaction.setUserAgent((String)ralsalorData.get("useragent"));
			serverNetworkTransaction.setDeviceID((String)ralsalorData.get("deviceId"));
			serverNetworkTransaction.setDeviceModel((String)ralsalorData.get("deviceModel"));
			serverNetworkTransaction.setDeviceOS((String)ralsalorData.get("environment"));
			// A gadget name of "UNKNOWN" is stored as null here, but the custom data branch stores
			// it unchanged.
			serverNetworkTransaction.setMfpAppName(("UNKNOWN".equals(mfpAppName)) ? null : mfpAppName);
			serverNetworkTransaction.setMfpAppVersion((String)ralsalorData.get("gadgetVersion"));
			serverNetworkTransaction.setAdapterName((String)ralsalorData.get("adapter"));
			serverNetworkTransaction.setProcedureName((String)ralsalorData.get("procedure"));

			serverNetworkTransaction.setSessionID((String)ralsalorData.get("sessionId"));
			
			// This value can be null when "responseTime" is absent; it is passed to the setter
			// without a check.
			Long serverProcessingTime = (Long) ralsalorData.get("responseTime");
		
			try {
				serverNetworkTransaction.setServerProcessingTime(serverProcessingTime);
			} catch (AnalyticArgumentException e) {
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN222W", serverProcessingTime,"serverProcessingTime", data.toString()),e);
				e.printStackTrace();
			}

			// Falls back to the activity name, so a "login" record with no "path" gets the inbound
			// URL "login".
			String url = (String)ralsalorData.get("path");
			if ( url == null ) {
				url = activity;
			}
			serverNetworkTransaction.setInboundRequestURL(url);

			try {
				serverNetworkTransaction.setServerIpAddress(serverIP);
			} catch (AnalyticArgumentException e) {
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN222W", serverIP,"ip", data.toString()),e);
				e.printStackTrace();
			}
			// The caller's callback is carried in the context and is not invoked here.
			result = new EventReportContext(serverNetworkTransaction,callback);
		} else {
			// Unknown activities need no tracking id, so any record that has "ralsalor_data"
			// produces a context in this branch.
			CustomData customData = new CustomData();
			String appName = (String)ralsalorData.get("gadgetName");
			Long timestamp = (Long)ralsalorData.get("timestamp");
			if ( timestamp != null ) {
				try {
					customData.setTimestamp(new Date(timestamp));
				} catch (AnalyticArgumentException e) {
					logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN222W", timestamp,"timestamp", data.toString()),e);
					e.printStackTrace();
				}
			}
			
			customData.setClientID((String)ralsalorData.get("clientId"));
			customData.setMfpAppName(appName);
			customData.setMfpAppVersion((String)ralsalorData.get("gadgetVersion"));
			customData.setDeviceID((String)ralsalorData.get("deviceId"));
			customData.setDeviceModel((String)ralsalorData.get("deviceModel"));
			customData.setDeviceOS((String)ralsalorData.get("environment"));
			// "environment" fills the OS field and "deviceOs" fills the OS version field, the same
			// split the transaction branch uses for the OS.
			customData.setDeviceOSversion((String)ralsalorData.get("deviceOs"));

			try {
				// Custom data reads "ipAddress" directly from ralsalor_data, not serverContext.ip
				// as the transaction branch does.
				customData.setServerIpAddress((String) ralsalorData.get("ipAddress"));
			} catch (AnalyticArgumentException e) {
				// The log message re-reads "ipAddress" so that it reports the raw value the setter
				// rejected.
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN222W", (String) ralsalorData.get("ipAddress"),"ipAddress", data.toString()),e);
				e.printStackTrace();
			}
			result = new EventReportContext(customData,callback);

		}
		return result;
	}
}
