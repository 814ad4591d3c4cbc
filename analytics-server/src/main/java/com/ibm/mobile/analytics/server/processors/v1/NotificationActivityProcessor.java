/*
 * Turns one notification_activities event into at most one ServerPushNotifications record wrapped
 * in an EventReportContext. processData delegates to processNotificationActivity, which reads
 * every field from the nested ralsalor_data object, and then tags the returned context with the
 * index. If the timestamp or message count setter rejects its value, the failure is logged and the
 * record is still returned without that field. A missing data object or a missing ralsalor_data
 * gives an empty list instead.
 */
package com.ibm.mobile.analytics.server.processors.v1;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.ServerPushNotifications;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;
import com.ibm.mobile.analytics.server.rest.ESDateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationActivityProcessor implements DataProcessor {

	private static final Logger logger = 
			Logger.getLogger(NotificationActivityProcessor.class.getName());

	private static final String EVENT_TYPE_NOTIFICATION_ACTIVITIES = "notification_activities";

	@Override
	public boolean shouldProcessData(String eventType) {
		// this processor handles events of type notification_activities
		if(eventType.equals(EVENT_TYPE_NOTIFICATION_ACTIVITIES)){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Returns a list of zero or one contexts. The index is set here rather than in the helper, so
	 * the helper never needs it.
	 */
	@Override
	public List<EventReportContext> processData(String index, BulkDataParameters params, AnalyticCallback callback) {
		List<EventReportContext> eventList = new ArrayList<EventReportContext>();

		EventReportContext eventContext = processNotificationActivity(params, callback);

		if(eventContext != null){
			eventContext.setIndex(index);
			eventList.add(eventContext);	
		}

		return eventList;
	}

	/**
	 * Returns null when there is nothing to map. Otherwise it returns a context even if some
	 * setters rejected their values.
	 */
	private EventReportContext processNotificationActivity(BulkDataParameters params, AnalyticCallback callback) {
		JSONObject jsonObject = params.getData();

		if(jsonObject == null){
			return null;
		}

		JSONObject ralsalorData = (JSONObject) jsonObject.get("ralsalor_data");

		if(ralsalorData == null){
			// Unlike the other processors, a missing ralsalor_data is logged here before the
			// event is dropped.
			logger.warning(AnalyticsServiceResourceBundle.getString("MSAN225W",jsonObject.toString()));
			return null;
		}


		ServerPushNotifications newNotification = new ServerPushNotifications();

		// The timestamp is read in its string form and converted by ESDateUtility. If the
		// conversion gives null, the stored timestamp is null.
		String date = ralsalorData.get("timestamp").toString();

		Long timestamp = ESDateUtility.dateToTimestamp(date);

		try {
			newNotification.setTimestamp(timestamp!=null ? new Date(timestamp) : null);
		} catch (AnalyticArgumentException e1) {
			logger.log(Level.WARNING, 
					AnalyticsServiceResourceBundle.getString(
							"MSAN222W", timestamp, "timestamp", jsonObject.toString()), e1);
		}


		// retrieve parameters
		newNotification.setDestNumber((String) ralsalorData.get("destNumber"));
		newNotification.setSenderID((String) ralsalorData.get("senderId"));
		newNotification.setEventSource((String) ralsalorData.get("eventSource"));
		newNotification.setMfpAppName((String) ralsalorData.get("applicationName"));
		newNotification.setSubscriptionProperties((String) ralsalorData.get("subscriptionProperties"));
		newNotification.setMediator((String) ralsalorData.get("mediator"));
		// A rejected message count is logged with its value and the full event, and the context is
		// still built.
		Long messageCount = (Long) ralsalorData.get("messageCount");
		try {
			newNotification.setMessageCount(messageCount);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, 
					AnalyticsServiceResourceBundle.getString(
							"MSAN222W", messageCount, "messageCount", jsonObject.toString()), e);
		}

		EventReportContext context = new EventReportContext(newNotification, callback);
		return context;

	}
}
