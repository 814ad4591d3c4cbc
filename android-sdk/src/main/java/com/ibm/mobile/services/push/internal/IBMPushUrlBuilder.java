/*
 * Builds the paths of an application's resources on the push service of the mobile back end, relative to the back
 * end's URL.
 */
package com.ibm.mobile.services.push.internal;

public class IBMPushUrlBuilder {

	private final String applicationPath;

	public IBMPushUrlBuilder(String applicationId) {
		applicationPath = "/push/v1/apps/" + applicationId;
	}

	/**
	 * @return the path to which the device's metrics are sent
	 */
	public String getMetricsUrl(String deviceId) {
		return applicationPath + "/metrics/user/" + deviceId;
	}
}
