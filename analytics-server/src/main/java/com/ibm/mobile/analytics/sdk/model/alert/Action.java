package com.ibm.mobile.analytics.sdk.model.alert;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.ibm.mobile.analytics.sdk.model.AlertNotification;

/**
 * An action of an alert definition, run when the alert's condition is met.
 * Its JSON names its kind in the property "type", which each kind of action gives through getType().
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = WebHook.class, name = WebHook.TYPE) })
public abstract class Action {

	/** The action id, unique within its alert definition */
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Runs the action for a notification of its alert
	 * @param notification the alert notification
	 */
	public abstract void execute(AlertNotification notification);
}
