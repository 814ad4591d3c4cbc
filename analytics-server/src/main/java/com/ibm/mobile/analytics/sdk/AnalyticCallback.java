/*
 * Callbacks receiving an event's JSON when its report succeeds, fails with an exception, or is
 * ignored.
 */
package com.ibm.mobile.analytics.sdk;

import com.ibm.json.java.JSONArtifact;

public interface AnalyticCallback {
	public void handleSuccess(JSONArtifact analyticData);
	public void handleError(JSONArtifact analyticData, Exception e);
	public void handleIgnored(JSONArtifact analyticData);
}
