package com.ibm.mobile.analytics.sdk.internal;

/**
 * Modeling of application data
 * 
 */
public class AppInfo {

	private String orgId = null;
	private String spaceId = null;
	private String instanceId = null;
	private long lastReferenceSec = 0;

	/**
	 * Constructor for the class
	 * 
	 * @param _orgId
	 *            organization ID of the application
	 * @param _spaceId
	 *            space GUID of the application
	 * @param _instanceId
	 *            instance GUID of the application
	 */
	public AppInfo(String _orgId, String _spaceId, String _instanceId) {
		orgId = _orgId;
		spaceId = _spaceId;
		instanceId = _instanceId;
		updateLastReference();
	}

	/**
	 * Update the time that application was last referenced
	 */
	public void updateLastReference() {
		lastReferenceSec = System.currentTimeMillis() / 1000;
	}

	/**
	 * @return the orgId
	 */
	public String getOrgId() {
		return orgId;
	}

	/**
	 * @return the spaceId
	 */
	public String getSpaceId() {
		return spaceId;
	}

	/**
	 * @return the instanceId
	 */
	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * @return the lastReference time in seconds
	 */
	public long getLastReferenceSec() {
		return lastReferenceSec;
	}

}
