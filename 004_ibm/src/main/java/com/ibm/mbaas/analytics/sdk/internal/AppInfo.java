/*
 * Holds an application's organization, space and instance identifiers together with a
 * last-reference time in epoch seconds, set at construction and refreshed by updateLastReference.
 */
package com.ibm.mbaas.analytics.sdk.internal;

public class AppInfo {

	private String orgId = null;
	private String spaceId = null;
	private String instanceId = null;
	private long lastReferenceSec = 0;

	public AppInfo(String _orgId, String _spaceId, String _instanceId) {
		this.orgId = _orgId;
		this.spaceId = _spaceId;
		this.instanceId = _instanceId;
		updateLastReference();
	}

	public void updateLastReference() {
		// Integer division truncates to whole seconds, e.g. 1500 ms becomes 1.
		lastReferenceSec = System.currentTimeMillis() / 1000;
	}

	public String getOrgId() {
		return orgId;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public long getLastReferenceSec() {
		return lastReferenceSec;
	}

}
