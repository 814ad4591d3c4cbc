package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;
import java.util.Map;

/**
 * Represents an alert notification
 *
 */
public class AlertNotification extends EventReportBase {
	
	/** The alert definition that matches the notification */
	private AlertDefinition alert;
	
	public AlertNotification() {
		setRead(false);
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#getTimestamp()
	 */
	public Date getTimestamp() {
		return super.getTimestamp();
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#setTimestamp(java.util.Date)
	 */
	public void setTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setTimestamp(timestamp);
	}
	
	/**
	 * Get the alert definition that matches the notification
	 * @return the alert definition
	 */
	public AlertDefinition getAlert() {
		return alert;
	}
	
	/**
	 * Set the alert definition
	 * @param alert the alert definition
	 */
	public void setAlert(AlertDefinition alert) {
		this.alert = alert;
	}
	
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#isRead()
	 */
	public Boolean isRead() {
		return super.isRead();
	}

	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#setRead(java.lang.Boolean)
	 */
	public void setRead(Boolean read) {
		super.setRead(read);
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#getOffenders()
	 */
	public Map<String, Double> getOffenders() {
		return super.getOffenders();
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#setOffenders(java.util.Map)
	 */
	public void setOffenders(Map<String, Double> offenders) {
		super.setOffenders(offenders);
	}

	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#getOffendersCount()
	 */
	public int getOffendersCount() {
		return super.getOffendersCount();
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		JSONObject json = super.toJSONObject();
		AlertDefinition alert = getAlert();
		if (alert != null) {
			addFieldToJSONObject(json, "alert", getAlert().toJSONObject());
		}
		addFieldToJSONObject(json, "read", isRead());
		
		if (getOffenders() != null) {
			JSONObject offenders = new JSONObject();
			for ( Map.Entry<String, Double> entry : getOffenders().entrySet()) {
				offenders.put(entry.getKey(), entry.getValue());
			}
			addFieldToJSONObject(json, "offenders", offenders);
			addFieldToJSONObject(json, "offendersCount", getOffendersCount());
		}
		return json;
	}
	
}
