/*
 * The push metrics store, as the PelmeRix generation's Manager reads it: the same store as the internal package's
 * MetricsDataAccess.
 */
package com.ibm.mobile.services.push.db;

import android.content.Context;

import com.ibm.mobile.services.push.metrics.Metric;

import java.util.ArrayList;
import java.util.Date;

public class MetricsDataAccess {

	private final com.ibm.mobile.services.push.internal.db.MetricsDataAccess store;

	public MetricsDataAccess(Context context) {
		store = new com.ibm.mobile.services.push.internal.db.MetricsDataAccess(context);
	}

	public void open() {
		store.open();
	}

	public void close() {
		store.close();
	}

	public void addMetric(String action, String value, Date timeStamp) {
		store.addMetric(action, value, timeStamp);
	}

	/**
	 * @return the stored metrics, oldest first
	 */
	public ArrayList<Metric> getAllMetrics() {
		ArrayList<Metric> metrics = new ArrayList<Metric>();
		for (com.ibm.mobile.services.push.internal.metrics.Metric metric : store.getAllMetrics()) {
			metrics.add(new Metric(metric.getAction(), metric.getValue(), metric.getTimeStamp()));
		}
		return metrics;
	}

	public void removeAllMetrics() {
		store.removeAllMetrics();
	}

	public void removeReadMetrics() {
		store.removeReadMetrics();
	}
}
