/*
 * Maps each tracked event to the short code that is stored as a metric's action and sent in the
 * events array.
 */
package com.ibm.mobile.services.push.internal.metrics;

/**
 * Enum that defines possible metrics
 * 
 */
public enum MetricAction {
	APP_OPENED("AO"), SN_CLICKED("NSCK"), SN_ACK("NSAK"), SN_DISP("NSDI"), OS_NOTIF_ENABLED("ONE"), OS_NOTIF_DISABLED("OND"), RN_INBOX_CLICKED("NRIC"), RN_DELETED(
			"NRDE"), NOTIF_DISP("NRDI"), NOTIF_RICH_ACTION("NRA"), NOTIF_RICH_SHARED("NRS"), NOTIF_RICH_MAP("NRM"),
			AINE("AINE"), AIND("AIND");

	/**
	 * Manager.addMetric passes this code to the store.
	 */
	private String metricName;

	private MetricAction(String metricName) {
		this.metricName = metricName;
	}

	public String getMetricName() {
		return metricName;
	}
}
