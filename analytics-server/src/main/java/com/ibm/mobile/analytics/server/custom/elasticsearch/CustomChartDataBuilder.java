/*
 * Sends a custom-chart data request to the builder for its chart type, comparing the parameters'
 * chart type string against CustomChartType names. Bar and line graphs share BarGraphDataBuilder,
 * so both accept the same axis combinations. A missing chart type is logged and yields null, and
 * an unrecognised type also yields null, so callers must handle a null result.
 */
package com.ibm.mobile.analytics.server.custom.elasticsearch;

import com.ibm.json.java.JSONArtifact;
import com.ibm.mobile.analytics.sdk.model.CustomCharts.CustomChartType;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;
import com.ibm.mobile.analytics.server.rest.params.CustomParameters;
import com.ibm.mobile.analytics.server.util.AnalyticsException;

import java.util.logging.Logger;

public class CustomChartDataBuilder {
	private final static Logger logger = Logger.getLogger(CustomChartDataBuilder.class.getName());
	public static JSONArtifact getCustomData(String index, CustomParameters parameters) throws AnalyticsException{

		String chartType = parameters.getCustomChartType();

		if(chartType == null){
			logger.severe( AnalyticsServiceResourceBundle.getString("MSAN202E") );
			return null;	
		}
		if(chartType.equals(CustomChartType.BARGRAPH.toString()) || chartType.equals(CustomChartType.LINEGRAPH.toString())){
			return BarGraphDataBuilder.getData(index, parameters);
		}else if(chartType.equals(CustomChartType.PIECHART.toString())){
			return PieChartDataBuilder.getData(index, parameters);
		}else if(chartType.equals(CustomChartType.TABLE.toString())){
			return TableDataBuilder.getData(index, parameters);
		}else if(chartType.equals(CustomChartType.FLOWCHART.toString())){
			return FlowChartDataBuilder.getData(index, parameters);
		}else if(chartType.equals(CustomChartType.METRICGROUP.toString())){
			return MetricGroupDataBuilder.getData(index, parameters);
		}
		
		return null;
		
	}
}
