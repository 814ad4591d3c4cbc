/*
 * Turns custom chart request parameters into Elasticsearch filters, into field lists for the chart
 * editor, and into export arrays. getCustomFilter builds a bool filter from JSON entries that each
 * name a field, an operator and a value. It also records, for the current thread, whether any
 * entry asks for a search on the message text, and isMessageFilter reads that flag back.
 * getEventKeys maps display labels to key/type pairs for an event type, and it reads live index
 * mappings through addCustomActivityEventKeys for custom data events. exportCustomData pulls the
 * exportable array out of built chart data according to the chart type.
 */
package com.ibm.mobile.analytics.server.custom.elasticsearch;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.CustomDataConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerPushNotificationsConstants;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.model.CustomCharts.CustomChartType;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;
import com.ibm.mobile.analytics.server.rest.params.CustomParameters;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.hppc.cursors.ObjectObjectCursor;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;

/**
 * Class to house auxiliary methods for custom charts
 */
public class CustomChartHelper {

	private final static Logger logger = Logger.getLogger(CustomChartHelper.class.getName());
	
	/**
	 * Holds one flag per thread, so concurrent requests don't see each other's value. It is null
	 * on a thread until getCustomFilter first runs there.
	 */
	private static final ThreadLocal<Boolean> messageFilter = new ThreadLocal<Boolean>();
	
	/**
	 * Generate ES filter object from custom chart parameters
	 */
	@SuppressWarnings("unchecked")
	public static BoolFilterBuilder getCustomFilter(CustomParameters parameters) {		
		JSONArray customFilters = parameters.getFilters();
		
		BoolFilterBuilder filter = FilterBuilders.boolFilter();
		// Reset before the empty check, so a flag left by an earlier request on a reused thread
		// never carries into this one, even when this request has no filters.
		setMessageFilter(false);
		
		// With no filters the bool filter gets a single match_all clause, so every document
		// passes.
		if (customFilters == null || customFilters.isEmpty()) {
			filter.must(FilterBuilders.matchAllFilter());
			return filter;
		}
		
		for (int i = 0; i < customFilters.size(); i++) {
			// Each entry must be a JSONObject, or the cast throws. If an entry whose name isn't
			// message has no operator, the equals calls below throw NullPointerException.
			JSONObject customFilter = (JSONObject) customFilters.get(i);
			String filterName = (String) customFilter.get("filter");
			String filterValue = (String) customFilter.get("filterValue");
			String filterOperator = (String) customFilter.get("filterOperator");
			// the message is searched as text, by ESUtility.constructMessageQuery
			if("message".equals(filterName)) {
				// A message entry adds no clause here; it only raises the flag, whatever its
				// operator.
				setMessageFilter(true);
			}
			else if(filterOperator.equals("equals")) {
				// Term filters match the stored value exactly, so the value is compared as given
				// and not split into words.
				filter.must(FilterBuilders.termFilter(filterName, filterValue));
			}
			else if(filterOperator.equals("not_equals")) {
				filter.mustNot(FilterBuilders.termFilter(filterName, filterValue));
			}
			else if(filterOperator.equals("exists")) {
				filter.must(FilterBuilders.existsFilter(filterName));
			}
			else if(filterOperator.equals("not_exists")) {
				filter.mustNot(FilterBuilders.existsFilter(filterName));
			}
			else if(filterOperator.equals("greater_than")) {
				// Range bounds are passed as strings; for example, filter serverProcessingTime,
				// operator greater_than, value 200 adds a must clause of range gt 200.
				filter.must(FilterBuilders.rangeFilter(filterName).gt(filterValue));
			}
			else if(filterOperator.equals("greater_than_or_equal")) {
				filter.must(FilterBuilders.rangeFilter(filterName).gte(filterValue));
			}
			else if(filterOperator.equals("less_than")) {
				filter.must(FilterBuilders.rangeFilter(filterName).lt(filterValue));
			}
			else if(filterOperator.equals("less_than_or_equal")) {
				filter.must(FilterBuilders.rangeFilter(filterName).lte(filterValue));
			}
			else if(filterOperator.equals("customFilter") && filterValue.indexOf("message") < 0) {
				// Script filters supplied in request parameters are not accepted.
				JSONObject err = new JSONObject();
				err.put("err", "Unsupported filter operator: customFilter");
				// For example, operator customFilter with value doc score answers 400 with the
				// body {"err":"Unsupported filter operator: customFilter"}. A customFilter value
				// that contains message skips this branch and reaches the next one.
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(err.toString()).build());
			}
			else if(filterValue.indexOf("message") >= 0) {
				// Reached by any unrecognised operator and by a customFilter value that contains
				// message. An unrecognised operator whose value lacks message adds no clause and
				// is ignored.
				setMessageFilter(true);
			}
		}
		// If every entry only raised the message flag, the bool filter returned has no clauses at
		// all, since match_all is added only for an empty list.
		return filter;
	}
	
	private static void setMessageFilter(boolean filter){
		messageFilter.set(filter);
	}
	public static boolean isMessageFilter(){
		Boolean value = messageFilter.get();
		// A thread that never ran getCustomFilter reads false.
		return value != null && value.booleanValue();
	}
	
	
	
	/**
	 * Returns all the keys and their data types for use in a dropdown menu on the frontend
	 * @param index If on Bluemix, this is the application GUID for an Elasticsearch index. Otherwise, this is the name of the ES index for Ralsalor
	 * @param parameters Custom chart parameters
	 * @return JSONObject of all the keys and each key's type
	 */
	public static JSONObject getEventKeys(String index, CustomParameters parameters) {
		// Keyed by display label; putting the same label again replaces the earlier key/type pair.
		JSONObject customFilters = new JSONObject();
		
		String eventType = null;
		String chartType = null;
		
		// With null parameters both types stay null, so only the shared application and device
		// keys at the end are returned.
		if (parameters != null) {
			eventType = parameters.getCustomEventType();
			chartType = parameters.getCustomChartType();
		}

		String type_string = "string";
		String type_number = "number";
		String type_boolean = "boolean";

		if (eventType != null && eventType.equals(MfpAppLogsConstants.MAPPING_TYPE)) {
			customFilters.put("Level", createEventKeyObject("level", type_string));
			// Message is offered only for table charts, where whole log lines are shown.
			if (com.ibm.mobile.analytics.sdk.model.CustomCharts.CustomChartType.TABLE.toString().equals(chartType))
				customFilters.put("Message", createEventKeyObject("message", type_string));
		}
		else if(eventType !=null && eventType.equals(CustomDataConstants.MAPPING_TYPE)){
			// Custom data events get their keys from the index mapping, not from a fixed list.
			addCustomActivityEventKeys(index, customFilters);
		}
		else if(eventType!= null && eventType.equals(ServerNetworkTransactionsConstants.MAPPING_TYPE)) {
			customFilters.put("Adapter Name", createEventKeyObject("adapterName", type_string));
			customFilters.put("Server Processing Time", createEventKeyObject("serverProcessingTime", type_number));
			customFilters.put("Bytes Received", createEventKeyObject("bytesReceived", type_number));
			customFilters.put("Procedure Name", createEventKeyObject("procedureName", type_string));
			customFilters.put("Server", createEventKeyObject("serverIpAddress", type_string));
			customFilters.put("Tracking ID", createEventKeyObject("trackingID", type_string));
			customFilters.put("Client ID", createEventKeyObject("clientID", type_string));
			customFilters.put("Inbound Request URL", createEventKeyObject("inboundRequestURL", type_string));
			customFilters.put("Resource URL", createEventKeyObject("resourceURL", type_string));
			customFilters.put("Success", createEventKeyObject("authSuccess", type_boolean));
			customFilters.put("Validation Code", createEventKeyObject("validationCode", type_string));
			customFilters.put("Realm Name", createEventKeyObject("realmName", type_string));
			customFilters.put("Login Module Class", createEventKeyObject("loginModule", type_string));
			customFilters.put("Login Module Name", createEventKeyObject("loginModuleName", type_string));
			customFilters.put("Authenticator Name", createEventKeyObject("authenticator", type_string));
			// Session Id is added whenever any chart type is given, not just for tables.
			if(chartType != null)
				customFilters.put("Session Id", createEventKeyObject("sessionID", type_string));
		}
		else if(eventType != null && eventType.equals(ServerPushNotificationsConstants.MAPPING_TYPE)) {
			customFilters.put("Application Name", createEventKeyObject("mfpAppName", type_string));
			customFilters.put("Application Version", createEventKeyObject("mfpAppVersion", type_string));
			customFilters.put("Event Source", createEventKeyObject("eventSource", type_string));
			customFilters.put("Mediator", createEventKeyObject("mediator", type_string));
		}
		else if (eventType != null && eventType.equals(ServerLogsConstants.MAPPING_TYPE)) {
			customFilters.put("Level", createEventKeyObject("level", type_string));
			customFilters.put("Thread Id", createEventKeyObject("threadID", type_number));
			customFilters.put("Server", createEventKeyObject("serverIpAddress", type_string));
			if (com.ibm.mobile.analytics.sdk.model.CustomCharts.CustomChartType.TABLE.toString().equals(chartType))
				customFilters.put("Message", createEventKeyObject("message", type_string));
		}

		// Timestamp is added for table charts of every event type, including null.
		if (CustomChartType.TABLE.toString().equals(chartType))
			customFilters.put("Timestamp", createEventKeyObject("timestamp", type_number));
		
		// Server logs and push notification events skip the device keys. Push events already added
		// the application name and version above.
		if (eventType == null || (!eventType.equals(ServerLogsConstants.MAPPING_TYPE) && !eventType.equals(ServerPushNotificationsConstants.MAPPING_TYPE))) {
			customFilters.put("Application Name", createEventKeyObject("mfpAppName", type_string));
			customFilters.put("Application Version", createEventKeyObject("mfpAppVersion", type_string));
			customFilters.put("Device Model", createEventKeyObject("deviceModel", type_string));
			customFilters.put("Device OS", createEventKeyObject("deviceOS", type_string));
			customFilters.put("Device OS Version", createEventKeyObject("deviceOSversion", type_string));
			customFilters.put("Device Id", createEventKeyObject("deviceID", type_string));
		}
		
		return customFilters;
	}
	
	/**
	 * Type is string, number or boolean when called from getEventKeys; the mapping scan only
	 * yields string or number.
	 */
	private static JSONObject createEventKeyObject(String key, String type) {
		JSONObject obj = new JSONObject();
		obj.put("key", key);
		obj.put("type", type);
		return obj;
	}

	/**
	 * Add custom keys to the customFilters object that is to be retrieved in getEventKeys
	 */
	public static void addCustomActivityEventKeys(String index, JSONObject customFilters){
		// Fields kept out of the mapping-derived list. Several of them are added by getEventKeys
		// under readable labels instead, such as Device OS for deviceOS.
		ArrayList<String> excludeList = new ArrayList<String>();
		excludeList.add("mfpAppName");
		excludeList.add("mfpAppVersion");
		excludeList.add("serverIpAddress");
		excludeList.add("deviceOS");
		excludeList.add("deviceModel");
		excludeList.add("deviceOSversion");
		excludeList.add("timestamp");
		excludeList.add("deviceID");
		excludeList.add("timezone");
		excludeList.add("clientID");
		excludeList.add("hostname");
		excludeList.add("appID");
		//dont want this showing up as an available key
		excludeList.add("customDataMap");
		
		try{
			GetMappingsRequest getMappingsRequest = new GetMappingsRequest();
			// Only the custom data mapping type is requested, from the given index alone.
			getMappingsRequest.indices(index).types(CustomDataConstants.MAPPING_TYPE);
			// actionGet blocks until the cluster answers or the call fails.
			GetMappingsResponse getMappingsResponse = (GetMappingsResponse) NodeManager.getClient(index)
					.admin().indices().getMappings(getMappingsRequest).actionGet();
			ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappingsByIndex = getMappingsResponse.getMappings();
			for (ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetaData>> indexEntry: mappingsByIndex) {
				// Indices with no mapping for the requested type come back with an empty map and
				// are skipped.
				if(indexEntry.value.isEmpty()){
					continue;
				}
				for (ObjectObjectCursor<String, MappingMetaData> typeEntry: indexEntry.value) {
					// The mapping source nests the field definitions under the type name and then
					// under properties.
					JSONObject allMappings = JSONObject.parse(typeEntry.value.source().toString());
					//the customMapping object
					JSONObject currentMapping = (JSONObject) allMappings.get(CustomDataConstants.MAPPING_TYPE);

					//the fields under properties
					JSONObject mappingProperties = (JSONObject) currentMapping.get("properties");
					for(Object mappingKey: mappingProperties.keySet() ){
						String mappingKeyString = (String)mappingKey;
						//dont go through all the keys we dont want 
						if(excludeList.contains(mappingKeyString)) continue;
						// Fields ending in _number are never listed themselves; they only mark
						// their base field as numeric. For example, mapping keys duration and
						// duration_number give one entry, duration of type number. A lone
						// count_number with no count key is left out entirely.
						if(mappingKeyString.endsWith("_number")) continue;
						
						String type = "string";
						if(mappingProperties.containsKey(mappingKeyString + "_number")){
							type = "number";
						}
		
						// Custom keys use the raw field name as both label and key.
						customFilters.put(mappingKeyString,createEventKeyObject(mappingKeyString, type));
					}
				}
			}
		}catch(Exception e){
			// Any failure, such as a missing index, a null cast result or a bad cast, is only
			// logged. Keys added before the failure stay in customFilters, and the caller still
			// gets the object.
			logger.log(Level.SEVERE, AnalyticsServiceResourceBundle.getString("MSAN204E"), e);
		}
	}
	
	/**
	 * Take the data returned from ElasticSearch and clean it before exporting it
	 * @param parameters Custom chart parameters
	 * @param data Data returned from CustomChartDataBuilder
	 * @return	JSONArray of objects
	 */
	public static JSONArray exportCustomData(CustomParameters parameters, JSONArtifact data) {
		CustomChartType chartType;
		try {
			// Unrecognised chart type names throw AnalyticArgumentException, and that case is
			// treated the same as no type.
			chartType = CustomChartType.fromString(parameters.getCustomChartType());
		}
		catch (AnalyticArgumentException e) {
			chartType = null;
		}
		
		if (chartType == null) {
			logger.severe(AnalyticsServiceResourceBundle.getString("MSAN205E"));
			// Callers receive null, not an empty array, when the chart type is unknown.
			return null;
		}
		
		if (chartType.equals(CustomChartType.BARGRAPH) || chartType.equals(CustomChartType.LINEGRAPH)) {
			// These chart types return in the same format
			JSONArray output = (JSONArray) data;
			return output;
		}

		if (chartType.equals(CustomChartType.PIECHART)) {
			JSONArray output = (JSONArray) data;
			return output;
		}
		
		if (chartType.equals(CustomChartType.TABLE)) {
			// Table data is an object, and the rows sit under tableValues. If that key is missing,
			// the result is null.
			JSONArray output = (JSONArray) ((JSONObject) data).get("tableValues"); 
			return output;
		}

		if (chartType.equals(CustomChartType.FLOWCHART)) {
			// Flowchart rows are read from the tableData key of the data object.
			JSONArray output = (JSONArray) ((JSONObject) data).get("tableData");
			return output;
		}

		if (chartType.equals(CustomChartType.METRICGROUP)) {
			JSONArray output = (JSONArray) data;
			return output;
		}
		
		// Any chart type not handled above exports as null.
		return null;
	}
	

}
