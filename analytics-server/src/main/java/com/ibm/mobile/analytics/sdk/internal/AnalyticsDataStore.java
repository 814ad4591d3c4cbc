/*
 * Contract for storing one event or a list of events, where either call may throw any Exception.
 * AnalyticsRESTDataStore implements both by POSTing a JSON array.
 */
package com.ibm.mobile.analytics.sdk.internal;

import java.util.List;

public interface AnalyticsDataStore {


	public void storeEvent(EventReportContext eventData) throws Exception;
	public void storeEvents(List<EventReportContext> eventData) throws Exception;
}
