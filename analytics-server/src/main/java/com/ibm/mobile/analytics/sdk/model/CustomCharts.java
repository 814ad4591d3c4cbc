/*
 * Models a console chart definition as an event. Its setters forward to EventReportBase, and
 * setCustomChartType stores the chosen enum value there as a plain string. toJSONObject builds on
 * the base document and then adds every chart field, so the stored JSON holds the base fields and
 * the chart settings side by side.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle;

import java.util.Date;

/**
 * <p>This object represents a custom chart definition of the console</p>
 *
 */
public class CustomCharts extends EventReportBase {

	/**
	 * The kinds of custom chart; the name is what the console sends
	 */
	public static enum CustomChartType {
		BARGRAPH, LINEGRAPH, PIECHART, TABLE, FLOWCHART, METRICGROUP;

		/**
		 * Finds the chart type that corresponds to the given string
		 * @param chartType the name, in any case
		 * @return the chart type
		 * @throws AnalyticArgumentException when the string names no chart type
		 */
		public static CustomChartType fromString(String chartType) throws AnalyticArgumentException {
			// A null argument makes toUpperCase throw, and the catch turns that into the same
			// AnalyticArgumentException as an unknown name.
			try {
				// Upper-casing first lets any case match, e.g. "pieChart" becomes "PIECHART" and
				// gives PIECHART.
				return CustomChartType.valueOf(chartType.toUpperCase());
			}
			catch (Exception e) {
				// The MSAN018E message carries the rejected string so the caller can see what
				// failed.
				throw new AnalyticArgumentException(new IllegalArgumentException(
						MobileAnalyticsResourceBundle.getString("MSAN018E", chartType)));
			}
		}
	}

	public CustomCharts() {}

	@Override
	public void setAppID(String appID) {
		super.setAppID(appID);
	}

	@Override
	public void setTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setTimestamp(timestamp);
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
	}

	public void setCustomChartType(CustomChartType customChartType) {
		// Stores the enum by name, e.g. TABLE as "TABLE", which CustomChartType.fromString can
		// read back; null clears the type rather than failing.
		super.setCustomChartType(customChartType == null ? null : customChartType.toString());
	}

	@Override
	public void setCustomEventType(String customEventType) {
		super.setCustomEventType(customEventType);
	}

	@Override
	public void setCustomXAxis(String customXAxis) {
		super.setCustomXAxis(customXAxis);
	}

	@Override
	public void setCustomYAxis(String customYAxis) {
		super.setCustomYAxis(customYAxis);
	}

	@Override
	public void setChartProperties(JSONObject chartProperties) {
		super.setChartProperties(chartProperties);
	}

	@Override
	public void setFlowDestination(String flowDestination) {
		super.setFlowDestination(flowDestination);
	}

	@Override
	public void setFlowSource(String flowSource) {
		super.setFlowSource(flowSource);
	}

	@Override
	public void setTerm(String term) {
		super.setTerm(term);
	}

	@Override
	public void setFilters(JSONArray filters) {
		super.setFilters(filters);
	}

	@Override
	public void setMetrics(JSONArray metrics) {
		super.setMetrics(metrics);
	}

	@Override
	public void setTableColumns(JSONArray tableColumns) {
		super.setTableColumns(tableColumns);
	}

	@Override
	public JSONObject toJSONObject() {
		// The base document comes first so that the chart fields below are added to it rather than
		// replacing it.
		JSONObject result = super.toJSONObject();
		
		addFieldToJSONObject(result, "title", getTitle());
		// Writes the chart type as the string that setCustomChartType handed to the base class.
		addFieldToJSONObject(result, "customChartType", getCustomChartType());
		addFieldToJSONObject(result, "customEventType", getCustomEventType());
		addFieldToJSONObject(result, "customXAxis", getCustomXAxis());
		addFieldToJSONObject(result, "customYAxis", getCustomYAxis());
		addFieldToJSONObject(result, "chartProperties", getChartProperties());
		addFieldToJSONObject(result, "flowDestination", getFlowDestination());
		addFieldToJSONObject(result, "flowSource", getFlowSource());
		addFieldToJSONObject(result, "term", getTerm());
		addFieldToJSONObject(result, "filters", getFilters());
		addFieldToJSONObject(result, "metrics", getMetrics());
		addFieldToJSONObject(result, "tableColumns", getTableColumns());
		return result;
	}
}
