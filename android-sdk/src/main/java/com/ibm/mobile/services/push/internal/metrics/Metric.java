/*
 * One stored push metric: the action's code, its value and when it happened.
 */
package com.ibm.mobile.services.push.internal.metrics;

import java.util.Date;

public class Metric {

	private final String action;
	private final String value;
	private final Date timeStamp;

	public Metric(String action, String value, Date timeStamp) {
		this.action = action;
		this.value = value;
		this.timeStamp = timeStamp;
	}

	public String getAction() {
		return action;
	}

	public String getValue() {
		return value;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}
}
