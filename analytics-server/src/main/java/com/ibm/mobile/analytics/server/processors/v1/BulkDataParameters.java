package com.ibm.mobile.analytics.server.processors.v1;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.rest.ESUtility;

import java.io.IOException;

/**
 * Holds one parsed pair from a bulk request: the action header line and the event data line that
 * follows it.
 */
public class BulkDataParameters {
	private String type = null;
	private String tenant = null;
	private JSONObject event = null;
	private JSONObject data = null;
	private String appId;
	
	/**
	 * Reads objects[index] and objects[index+1], so index must be below objects.length - 1. A
	 * header without a "create" object throws NullPointerException.
	 */
	public BulkDataParameters(String[] objects, int index, String tenant, String appId) throws IOException {
		//example input looks like { "create" : { "_index" : "audit", "_type" : "audit.stats" }}
		//and the second json object holds the event data.
		event = (JSONObject)JSONObject.parse(objects[index]);
		data = (JSONObject) JSONObject.parse(objects[index+1]);
		type = (String)((JSONObject) event.get("create")).get("_type");
		// The tenant passes through ESUtility.getTenant, while setTenant stores its argument as
		// given.
		this.tenant = ESUtility.getTenant(tenant);
		this.appId = appId;
	}
	
	/**
	 * @return the type
	 */
	public final String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public final void setType(String type) {
		this.type = type;
	}
	/**
	 * @return the tenant
	 */
	public final String getTenant() {
		return tenant;
	}
	/**
	 * @param tenant the tenant to set
	 */
	public final void setTenant(String tenant) {
		this.tenant = tenant;
	}
	/**
	 * @return the event
	 */
	public final JSONObject getEvent() {
		return event;
	}
	/**
	 * @param event the event to set
	 */
	public final void setEvent(JSONObject event) {
		this.event = event;
	}
	/**
	 * @return the data
	 */
	public final JSONObject getData() {
		return data;
	}
	/**
	 * @param data the data to set
	 */
	public final void setData(JSONObject data) {
		this.data = data;
	}

	/**
	 * @return the appId
	 */
	public final String getAppId() {
		return appId;
	}

	/**
	 * @param appId the appId to set
	 */
	public final void setAppId(String appId) {
		this.appId = appId;
	}
	
	
}
