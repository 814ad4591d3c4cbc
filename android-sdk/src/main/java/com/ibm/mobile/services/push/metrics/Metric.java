/*
 * One stored push metric, as the PelmeRix generation's Manager reads it.
 */
package com.ibm.mobile.services.push.metrics;

import java.util.Date;

public class Metric extends com.ibm.mobile.services.push.internal.metrics.Metric {

	public Metric(String action, String value, Date timeStamp) {
		super(action, value, timeStamp);
	}
}
