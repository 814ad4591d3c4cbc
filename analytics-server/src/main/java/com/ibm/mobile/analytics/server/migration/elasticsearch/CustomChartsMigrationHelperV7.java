/*
 * Rewrites saved custom chart definitions from an older field vocabulary to a newer one.
 * convertEventType maps old event type names to mapping type constants, and convertTerm strips
 * nested prefixes and renames single field names. The converters for filters, table columns,
 * metrics and chart properties build new JSON objects that copy only the keys they know and send
 * name-bearing values through convertTerm. No state is kept, so calls can come in any order.
 */
package com.ibm.mobile.analytics.server.migration.elasticsearch;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.CustomDataConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;

public class CustomChartsMigrationHelperV7 {
	
	/**
	 * Matches the old name exactly and case-sensitively, and several old names share one constant:
	 * both app_activities and security_validations give the server network transactions type. An
	 * unknown name returns null, just as null input does.
	 */
	public static String convertEventType(String eventType){
		if (eventType == null) {
			return null;
		}
		
		if (eventType.equals("app_activities") || eventType.equals("network_activities")){
			return ServerNetworkTransactionsConstants.MAPPING_TYPE;
        } else if (eventType.equals("client_logs")){
        	return MfpAppLogsConstants.MAPPING_TYPE;
        } else if (eventType.equals("custom_activities")){
        	return CustomDataConstants.MAPPING_TYPE;
        } else if (eventType.equals("security_validations")){
        	return ServerNetworkTransactionsConstants.MAPPING_TYPE;
        } else if (eventType.equals("server_logs")){
        	return ServerLogsConstants.MAPPING_TYPE;
        } else {
        	return null;
        }
	}
	
	
	/**
	 * Passes a null event type, so the startTime and endTime renames, which need the server
	 * network transactions type, never apply through this overload.
	 */
	public static String convertTerm(String term){
		return convertTerm(null, term);
	}
	
	public static String convertTerm(String eventType, String term){
		if (term == null) {
			return term;
		}
		
		// Each call removes every occurrence of the prefix, not only a leading one. The order
		// matters: "ralsalor_data.log.deviceId" becomes "deviceId" and then "deviceID".
		term = tryToRemoveNestedProperty(term, "ralsalor_data.");
		term = tryToRemoveNestedProperty(term, "serverContext.");
		term = tryToRemoveNestedProperty(term, "log.");
		term = tryToRemoveNestedProperty(term, "throwable.");
		
		// The checks below run on the stripped term and return at the first exact match:
		// "serverContext.ip" becomes "ip" and then "serverIpAddress", while "ipAddress" is a
		// separate term and becomes "deviceIpAddress".
		if (term.equals("gadgetName")){
			return "mfpAppName";
		}
		
		if (term.equals("gadgetVersion")){
			return "mfpAppVersion";
		}
		
		if (term.equals("environment")){
			return "deviceOS";
		}
		
		if (term.equals("deviceOs")){
			return "deviceOSversion";
		}
		
		if (term.equals("deviceId")){
			return "deviceID";
		}
		
		if (term.equals("clientId")){
			return "clientID";
		}
		
		if (term.equals("threadId")){
			return "threadID";
		}
		
		if (term.equals("adapter")){
			return "adapterName";
		}
		
		if (term.equals("ip")){
			return "serverIpAddress";
		}
		
		if (term.equals("ipAddress")){
			return "deviceIpAddress";
		}
		
		if (term.equals("procedure")){
			return "procedureName";
		}
		
		if (term.equals("package")){
			return "pkg";
		}
		
		if (term.equals("senderId")){
			return "senderID";
		}
		
		if (term.equals("trackingid") || term.equals("globalTrackingId")){
			return "trackingID";
		}
		
		if (term.equals("sessionId")){
			return "sessionID";
		}
		
		if (term.equals("useragent")){
			return "userAgent";
		}
		
		if (term.equals("$stacktrace")){
			return "stacktrace";
		}
		
		if (term.equals("resourceUrl")){
			return "inboundRequestURL";
		}
		
		if (term.equals("path")){
			return "resourceURL";
		}
		
		if (term.equals("firstAccess")){
			return "firstAccessTimestamp";
		}
		
		if (term.equals("responseTime")){
			return "serverProcessingTime";
		}
		
		//only for server network transactions
		if (eventType != null && eventType.equals(ServerNetworkTransactionsConstants.MAPPING_TYPE)) {
			// With the server network transactions type, "startTime" becomes "outboundTimestamp";
			// with any other type or with null, it falls through unchanged to convertFilterValue.
			if (term.equals("startTime")) return "outboundTimestamp";
			if (term.equals("endTime")) return "inboundTimestamp";
		}
		
		// A term with no rename still passes through the value conversion, so a stripped term
		// equal to "iphone" comes back as "ios".
		term =convertFilterValue(term);
		return term;
	}
	
	/**
	 * Returns the input string itself when the prefix is absent, so such terms reach the rename
	 * checks unchanged.
	 */
	private static String tryToRemoveNestedProperty(String term, String property){
		if (term.contains(property)){
			term = term.replace(property, "");
		}
		return term;
	}
	
	/**
	 * Only the exact lowercase value is rewritten; "iPhone" is returned as given.
	 */
	private static String convertFilterValue(String filterValue){
		if (filterValue == null) {
			return null;
		}
		
		if (filterValue.equals("iphone")){
			return "ios";
		}
		
		return filterValue;
	}
	
	/**
	 * Every entry must be a JSONObject whose filter and filterValue are Strings or absent, or the
	 * casts throw ClassCastException. Only the five listed keys are copied, and an empty input
	 * array gives null rather than an empty array.
	 */
	public static JSONArray convertFilters(JSONArray filters){
		if (filters == null) {
			return null;
		}
		
		JSONArray convertedFilters = new JSONArray();
		for (Object entry: filters){
			JSONObject filterObject = (JSONObject) entry;
			JSONObject newFilterObject = new JSONObject();
			newFilterObject.put("filter", convertTerm((String) filterObject.get("filter")));
			// Values go through convertTerm too, so a value that equals an old field name or
			// contains a stripped prefix is rewritten like a field name.
			newFilterObject.put("filterValue", convertTerm((String) filterObject.get("filterValue")));
			newFilterObject.put("filterOperator", filterObject.get("filterOperator"));
			newFilterObject.put("filterOperatorLabel", filterObject.get("filterOperatorLabel"));
			newFilterObject.put("filterLabel", filterObject.get("filterLabel"));
			convertedFilters.add(newFilterObject);
		}
		
		if (convertedFilters.isEmpty()) return null;
		
		return convertedFilters;
	}
	
	/**
	 * Works like convertFilters: only column is converted, columnLabel is copied, other keys are
	 * dropped and empty input gives null.
	 */
	public static JSONArray convertTableColumns(JSONArray columns){
		if (columns == null) {
			return null;
		}
		
		JSONArray convertedColumns = new JSONArray();
		for (Object entry: columns){
			JSONObject columnObject = (JSONObject) entry;
			JSONObject newColumnObject = new JSONObject();
			newColumnObject.put("column", convertTerm((String) columnObject.get("column")));
			newColumnObject.put("columnLabel", columnObject.get("columnLabel"));
			convertedColumns.add(newColumnObject);
		}
		
		if (convertedColumns.isEmpty()) return null;
		
		return convertedColumns;
	}

	public static JSONArray convertMetrics(JSONArray metrics){
		if (metrics == null) {
			return null;
		}
		
		JSONArray convertedMetrics = new JSONArray();
		for (Object entry: metrics){
			JSONObject metricObject = (JSONObject) entry;
			JSONObject newMetricObject = new JSONObject();
			// Unlike the label fields, the title is passed through convertTerm, so a title equal
			// to an old field name is renamed as well.
			newMetricObject.put("title", convertTerm((String) metricObject.get("title")));
			newMetricObject.put("metricType", metricObject.get("metricType"));
			newMetricObject.put("metricTypeLabel", metricObject.get("metricTypeLabel"));
			newMetricObject.put("term", convertTerm((String) metricObject.get("term")));
			newMetricObject.put("termLabel", metricObject.get("termLabel"));
			convertedMetrics.add(newMetricObject);
		}
		
		if (convertedMetrics.isEmpty()) return null;
		
		return convertedMetrics;
	}
	
	/**
	 * Copies four keys and converts only sortBy; unlike the array converters, it returns an object
	 * even when none of the keys are present.
	 */
	public static JSONObject convertChartProperties(JSONObject properties){
		if (properties == null) {
			return null;
		}
		
		JSONObject convertedProperties = new JSONObject();
		convertedProperties.put("gridLines", properties.get("gridLines"));
		convertedProperties.put("sortBy", convertTerm((String) properties.get("sortBy")));
		convertedProperties.put("sortOrder", properties.get("sortOrder"));
		convertedProperties.put("size", properties.get("size"));
		return convertedProperties;
	}
	
}
