/*
 * Serves the REST endpoints behind a devices analytics page for one application, where the appId
 * path segment picks both the Elasticsearch client and the index searched. Most endpoints turn the
 * query parameter into Elasticsearch filters and build a count-only aggregation search; device
 * lookup and log download build a hit search instead. Results go through
 * ESUtility.performSearchRequest and are rewritten into the JSON array or object the client
 * expects. Session counts throughout are the distinct sessionID count plus the number of
 * transactions whose validationCode is TOKEN_ISSUED. Network transaction documents feed the
 * session, adapter, app and server figures, device documents feed device counts keyed on
 * firstAccessTimestamp, and log documents feed the download.
 */
package com.ibm.mobile.analytics.server.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.DevicesConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.server.constants.Constants;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.ESResponseWrapper.Aggregation;
import com.ibm.mobile.analytics.server.rest.params.FilterParameters;
import com.ibm.mobile.analytics.server.rest.params.SearchQuery;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * api to perform queries on the "Device" resource
 */
@Path("/devices/apps/{appId}")
@Api(value = "devices", description = "API used to query information for the Devices page")
public class DevicesResource {
	/**
	 * Used for entering and exiting traces and for logging stack traces at severe level before an
	 * error response is returned.
	 */
	private static final Logger logger = Logger.getLogger(DevicesResource.class.getName());
	/**
	 * JSON keys shared by getMainStatistics and getSingleDeviceStatistics, so both responses use
	 * the same names. They are non-final statics, so reassigning one changes the key for every
	 * later request.
	 */
	protected static String NUM_SESSIONS = "numSessions";
	protected static String ADAPTER_CALLS = "adapterCalls";
	protected static String TOTAL_DEVICES = "totalDevices";
	
	/**
	 * returns an empty JSON object
	 * @return
	 */
	@GET
	public Response get() {
		// Fixed body for the base path: no search is made and appId is not read.
		return Response.ok().entity("{}").build();
	}
	
	/**
	 * gets the statistics used in the Statistics section of Devices
	 * @param appId
	 * @param parameters
	 * @return
	 */
	@GET
	@Path("/getStatistics")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of sessions/token renewals, adapter calls, and total devices", 
	produces = MediaType.APPLICATION_JSON)
	public Response getMainStatistics(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getStatistics", parameters);
		
		// Names of the top-level filter aggregations. The same strings build the request and read
		// each result back from the response, so the two uses must stay in step.
		String UNIQUE_SESSIONS_FILTER = "uniqueSessionsFilter";
		String TOTAL_ADAPTER_CALLS_FILTER = "totalAdapterCallsFilter";
		String TOTAL_DEVICES_FILTER = "totalDevicesFilter";
		
		try {
			// sessions
			BoolFilterBuilder totalSessionsFilter = parameters.getFilter();
			// Restricts the sessions aggregation to transactions that carry a deviceID field.
			totalSessionsFilter.must(FilterBuilders.existsFilter("deviceID"));
			FilterAggregationBuilder totalSessionsAggregationFilter = AggregationBuilders.filter(UNIQUE_SESSIONS_FILTER).filter(totalSessionsFilter);
			// adapter calls
			BoolFilterBuilder adapterCallFilter = parameters.getFilter();
			// Adapter calls are counted only on transactions that have an adapterName field; the
			// value_count sub-aggregation below then counts those adapterName values.
			adapterCallFilter.must(FilterBuilders.existsFilter("adapterName"));
			FilterAggregationBuilder adaperCallAggregationFilter = AggregationBuilders.filter(TOTAL_ADAPTER_CALLS_FILTER).filter(adapterCallFilter);
			
			// The sessions and adapter-call aggregations share one request over the network
			// transaction type. Total devices needs the device type, so it takes a second request.
			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
			// COUNT search type returns aggregations and no hits. Under the sessions filter, the
			// cardinality gives a distinct sessionID count, which Elasticsearch approximates once
			// it passes PRECISION_THRESHOLD. The nested filter gathers TOKEN_ISSUED transactions,
			// and its doc count is added later as token renewals.
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId).setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(totalSessionsAggregationFilter
							.subAggregation(AggregationBuilders.cardinality("count").precisionThreshold(Constants.PRECISION_THRESHOLD).field("sessionID"))
							.subAggregation(AggregationBuilders.filter("filter")
									.filter(FilterBuilders.termFilter("validationCode", ServerNetworkTransactions.SecurityValidationCode.TOKEN_ISSUED.toString()))
									.subAggregation(AggregationBuilders.terms("terms").field("validationCode"))))
						.addAggregation(adaperCallAggregationFilter
							.subAggregation(AggregationBuilders.count("count").field("adapterName")));
			
			// performSearchRequest receives the prepared builder, the index and the type, and
			// returns an ESResponseWrapper whose aggregations are read by name below.
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			
			// The sessions filter result holds both the count cardinality and the filter bucket of
			// token issues, each looked up under the name given when the request was built.
			Aggregation totalSessionsFilterResult = searchResponse.getAggregations().get(UNIQUE_SESSIONS_FILTER);
			Aggregation totalSessions = totalSessionsFilterResult.get("count");
			Aggregation tokensIssued = totalSessionsFilterResult.get("filter");
			
			Aggregation adapterCallsFilterResult = searchResponse.getAggregations().get(TOTAL_ADAPTER_CALLS_FILTER);
			// A value_count result: the number of adapterName values among the matching
			// transactions.
			Aggregation totalAdapterCalls = adapterCallsFilterResult.get("count");
			
			//total devices
			parameters.setTimestampKey("firstAccessTimestamp");
			// The timestamp key is switched to firstAccessTimestamp just before this getFilter
			// call, after both transaction filters were already built. The change stays on the
			// parameters object for the rest of the call.
			BoolFilterBuilder totalDevicesFilter = parameters.getFilter();
			totalDevicesFilter.must(FilterBuilders.existsFilter("deviceID"));
			FilterAggregationBuilder totalDevicesAggFilter = AggregationBuilders.filter(TOTAL_DEVICES_FILTER).filter(totalDevicesFilter);
			
			// Total devices is the approximate distinct deviceID count among device documents that
			// have a deviceID.
			String totalDevicesSearchTypes = DevicesConstants.MAPPING_TYPE;
			SearchRequestBuilder totalDevicesSearchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId).setTypes(totalDevicesSearchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(totalDevicesAggFilter
							.subAggregation(AggregationBuilders.cardinality("cardinality").precisionThreshold(Constants.PRECISION_THRESHOLD).field("deviceID")));

			ESResponseWrapper totalDevicesSearchResponse = ESUtility.performSearchRequest(totalDevicesSearchRequest, appId, totalDevicesSearchTypes, true);
			
			Aggregation totalDevicesFilterResult = totalDevicesSearchResponse.getAggregations().get(TOTAL_DEVICES_FILTER);
			// Read under the name cardinality given to the device sub-aggregation above.
			Aggregation totalDevicesValue = totalDevicesFilterResult.get("cardinality");
			
			// construct json
			JSONObject statistics = new JSONObject();
			// Example: 40 distinct sessionIDs and 5 TOKEN_ISSUED transactions give numSessions 45.
			statistics.put(NUM_SESSIONS, totalSessions.getLongValue() + tokensIssued.getDocCount());
			statistics.put(ADAPTER_CALLS, totalAdapterCalls.getLongValue());
			statistics.put(TOTAL_DEVICES, totalDevicesValue.getLongValue());
			
			return Response.ok().entity(statistics.toString()).build();
		}
		catch (Exception e) {
			// Any failure in the try block ends here, including a null parameters object failing
			// at its first getFilter call or a missing aggregation name. The stack trace is logged
			// and converted into the analytics error response.
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * gets sessions count per day
	 * @param appId
	 * @param parameters
	 * @return
	 */
	@GET
	@Path("/getSessionsHistogram")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of sessions/token renewals per day for a given device", 
	produces = MediaType.APPLICATION_JSON)
	public Response getSessionsHistogram(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getSessionsHistogram", parameters);
		
		try {
			// set filter
			BoolFilterBuilder filter = parameters.getFilter();
			// Only transactions with a deviceID count toward the daily session totals.
			filter.must(FilterBuilders.existsFilter("deviceID"));
			FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFacet").filter(filter);
			
			// perform search
			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
			// ESUtility builds the date histogram over the timestamp field from the parameters;
			// its buckets are named dateHistogram and read back by that name.
			DateHistogramBuilder aggregation = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");
			// Each histogram bucket holds its own distinct-session cardinality and TOKEN_ISSUED
			// filter. The per-day count is therefore computed the same way as numSessions in
			// getMainStatistics.
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId).setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregationFilter
							.subAggregation(aggregation
									.subAggregation(AggregationBuilders.cardinality("cardinality").precisionThreshold(Constants.PRECISION_THRESHOLD).field("sessionID"))
									.subAggregation(AggregationBuilders.filter("filter")
										.filter(FilterBuilders.termFilter("validationCode", ServerNetworkTransactions.SecurityValidationCode.TOKEN_ISSUED.toString()))
										.subAggregation(AggregationBuilders.terms("terms").field("validationCode")))));
			
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			
			// parse results
			Aggregation aggregationFilterResult = searchResponse.getAggregations().get("aggregationFacet");
			// Buckets are read under the names aggregationFacet and dateHistogram given when the
			// request was built.
			List<Aggregation> buckets = aggregationFilterResult.get("dateHistogram").getBuckets();
			JSONArray allSessions = new JSONArray();
			
			// A single bucket with zero sessions and zero token issues counts as no data and is
			// answered with an empty array, without calling extendHistogram.
			if (buckets.size() == 1 && buckets.get(0).get("cardinality").getLongValue() == 0 && buckets.get(0).get("filter").getDocCount() == 0) { // check for zero case
				logger.exiting(DevicesResource.class.getName(), "getSessionsHistogram", allSessions.toString());
				return Response.ok().entity(allSessions.toString()).build();
			}
			// extendHistogram gets the bucket list and the parameters before the loop runs, so the
			// loop emits whatever buckets it leaves in the list.
			ESUtility.extendHistogram(buckets, parameters);
			
			for(Aggregation bucket : buckets) {
				// The bucket key is the day's epoch-millisecond value, sent to the client as a
				// string.
				String date = bucket.getLong("key").toString();
				Aggregation cardinality = bucket.get("cardinality");
				Aggregation tokensIssued = bucket.get("filter");
				
				JSONObject thisDay = new JSONObject();
				thisDay.put("date", date);
				// Per-day count, for example 7 distinct sessions plus 2 token issues gives count
				// 9.
				thisDay.put("count", cardinality.getLongValue() + tokensIssued.getDocCount());
				allSessions.add(thisDay);
			}
			
			return Response.ok().entity(allSessions.toString()).build();
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * gets data for sankey diagram
	 * @param appId
	 * @param parameters
	 * @return
	 */
	@GET
	@Path("/getDeviceFlow")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves data for a sankey diagram representing application and server usage for a device", 
	produces = MediaType.APPLICATION_JSON)
	public Response getDeviceFlow(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getDeviceFlow", parameters);
		
		try {
			// setup results
			JSONArray nodes = new JSONArray();
			JSONArray links = new JSONArray();
			
			// add the Device node
			JSONObject device = new JSONObject();
			// The Device node is always at index 0, the source of every device-to-app link.
			device.put("name","Device");
			nodes.add(device);
			
			// define filter
			BoolFilterBuilder deviceFilter = FilterBuilders.boolFilter();
			// deviceID is lowercased before the exact term match, so only documents whose stored
			// deviceID equals the lowercase form match. A missing deviceID throws a
			// NullPointerException, which the catch turns into an error response.
			deviceFilter.must(FilterBuilders.termFilter("deviceID", parameters.getDeviceID().toLowerCase()));
			
			// gets the gadgets this device connects to
			JSONArray gadgetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "mfpAppName", deviceFilter);
			JSONArray gadgets = ESUtility.getFacetTerms(gadgetArray);
			
			// gets the servers this device connects to
			JSONArray serverArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "serverIpAddress", deviceFilter);
			JSONArray servers = ESUtility.getFacetTerms(serverArray);
			
			// add gadgets to the node array
			int gadgetIndex = 1;
			for (Object gadget : gadgetArray) {
				JSONObject gadgetClient = new JSONObject();
				// Each facet object carries term and count keys: term becomes the node name and
				// count the link weight.
				gadgetClient.put("name", ((JSONObject) gadget).get("term"));
				nodes.add(gadgetClient);
				
				JSONObject gadgetLink = new JSONObject();
				gadgetLink.put("source", 0);
				gadgetLink.put("target", gadgetIndex);
				gadgetLink.put("value", ((JSONObject) gadget).get("count"));
				
				links.add(gadgetLink);
				gadgetIndex += 1;
			}
			
			// add servers to the node array
			int serverIndex = gadgetIndex;
			for (Object server : servers) {
				JSONObject serverNode = new JSONObject();
				String serverName = (String) server;
				serverNode.put("name", serverName);
				nodes.add(serverNode);
				
				// compute number of transactions from each gadget for this particular server
				int sGadgetIndex = 1;
				for (Object gadget : gadgets) {
					// setup parameters
					String gadgetName = (String) gadget; 
					// setup filter
					BoolFilterBuilder filter = FilterBuilders.boolFilter();
					filter.must(FilterBuilders.termFilter("deviceID", parameters.getDeviceID().toLowerCase()));
					filter.must(FilterBuilders.termFilter("mfpAppName", gadgetName));
					filter.must(FilterBuilders.termFilter("serverIpAddress", serverName));
					FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFilter").filter(filter);
					
					// perform search
					String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
					// Each pair query is count-only, and only the value_count on serverIpAddress
					// is read from it.
					SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
							.setIndices(appId).setTypes(searchTypes)
							.setSearchType(SearchType.COUNT)
							.addAggregation(aggregationFilter
									.subAggregation(AggregationBuilders.count("count").field("serverIpAddress")));
					
					ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
					
					// parse results
					Aggregation aggregationFilterResult = searchResponse.getAggregations().get("aggregationFilter");
					Aggregation count = aggregationFilterResult.get("count");
					Long countValue = count.getLongValue();

					// add to JSON if > 0
					if (countValue > 0) {
						JSONObject gadgetLink = new JSONObject();
						gadgetLink.put("source", sGadgetIndex);
						gadgetLink.put("target", serverIndex);
						gadgetLink.put("value", countValue);		
									
						links.add(gadgetLink);
					}
					
					sGadgetIndex += 1;
				}
				
				serverIndex += 1;
			}
			
			// The response is an object with nodes and links arrays, each link holding source,
			// target and value.
			JSONObject flow = new JSONObject();
			flow.put("nodes", nodes);
			flow.put("links", links);
			
			logger.exiting(DevicesResource.class.getName(), "deviceFlow", flow.toString());
			return Response.ok().entity(flow.toString()).build();
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DevicesResource.class.getName(), "deviceFlow", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * gets the number of devices per OS
	 * @param appId
	 * @param parameters
	 * @return
	 */
	@GET
	@Path("/getDeviceOSUsage")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of devices per device OS", 
	produces = MediaType.APPLICATION_JSON)
	public Response getDeviceOSCount(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getDeviceOSUsage", parameters);
		
		try {
			// Device documents are filtered on firstAccessTimestamp, so the range selects devices
			// by when they were first seen rather than by transaction time.
			parameters.setTimestampKey("firstAccessTimestamp");
			BoolFilterBuilder filter = parameters.getFilter();
			// No deviceID exists-filter is added here, unlike the transaction-based counts.
			FilterAggregationBuilder aggregationfilter = AggregationBuilders.filter("aggregationFilter").filter(filter);
			
			// perform search
			String searchTypes = DevicesConstants.MAPPING_TYPE;
			// Groups device documents by deviceOS, keeping at most 200 OS values. Within each OS
			// it counts approximate distinct deviceIDs, so a device with several documents counts
			// once per OS.
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId).setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregationfilter
							.subAggregation(((TermsBuilder) AggregationBuilders.terms("termsAggregation").field("deviceOS")).size(200)
									.subAggregation(AggregationBuilders.cardinality("cardinality").precisionThreshold(Constants.PRECISION_THRESHOLD).field("deviceID"))));
			
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			
			Aggregation filterResult = searchResponse.getAggregations().get("aggregationFilter");			
			List<Aggregation> deviceOSBuckets = filterResult.get("termsAggregation").getBuckets();
			JSONArray returnArray = new JSONArray();
			
			// Each OS becomes a term and count pair. Buckets keep the terms aggregation order,
			// which by default is document count descending, not device count.
			for(Aggregation bucket : deviceOSBuckets) {
				String thisEnv = bucket.getKey();
				Aggregation deviceCardinality = bucket.get("cardinality");
				Long cardinalityValue = deviceCardinality.getLongValue();
				
				JSONObject hit = new JSONObject();
				hit.put("term", thisEnv);
				hit.put("count", cardinalityValue);
				returnArray.add(hit);
			}
			
			logger.exiting(DevicesResource.class.getName(), "getMainOSUsage", returnArray.toString());
			return Response.ok().entity(returnArray.toString()).build();
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DevicesResource.class.getName(), "getMainOSUsage", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * gets the number of devices per model
	 * @param appId
	 * @param parameters
	 * @return
	 */
	@GET
	@Path("/getDeviceModelUsage")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of devices per device model", 
	produces = MediaType.APPLICATION_JSON)
	public Response getDeviceModelCount(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getDeviceModelUsage", parameters);
		
		try {
			// Same steps as getDeviceOSCount but grouped by deviceModel, keeping up to 200 models.
			parameters.setTimestampKey("firstAccessTimestamp");
			BoolFilterBuilder filter = parameters.getFilter();
			FilterAggregationBuilder aggregationfilter = AggregationBuilders.filter("aggregationFilter").filter(filter);
			
			// perform search
			String searchTypes = DevicesConstants.MAPPING_TYPE;
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId).setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregationfilter
							.subAggregation(((TermsBuilder) AggregationBuilders.terms("termsAggregation").field("deviceModel")).size(200)
									.subAggregation(AggregationBuilders.cardinality("cardinality").precisionThreshold(Constants.PRECISION_THRESHOLD).field("deviceID"))));
			
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			
			Aggregation filterResult = searchResponse.getAggregations().get("aggregationFilter");			
			List<Aggregation> deviceModelBuckets = filterResult.get("termsAggregation").getBuckets();
			JSONArray returnArray = new JSONArray();
			
			for(Aggregation bucket : deviceModelBuckets) {
				String thisEnv = bucket.getKey();
				Aggregation deviceCardinality = bucket.get("cardinality");
				Long cardinalityValue = deviceCardinality.getLongValue();
				
				JSONObject hit = new JSONObject();
				hit.put("term", thisEnv);
				hit.put("count", cardinalityValue);
				returnArray.add(hit);
			}
			
			logger.exiting(DevicesResource.class.getName(), "getMainOSUsage", returnArray.toString());
			return Response.ok().entity(returnArray.toString()).build();
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DevicesResource.class.getName(), "getMainOSUsage", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * gets the number of devices per OS version
	 * @param appId
	 * @param parameters
	 * @return
	 */
	@GET
	@Path("/getDeviceOSVersionUsage")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of devices per device OS version", 
	produces = MediaType.APPLICATION_JSON)
	public Response getDeviceOSVersionUsage(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getDeviceOSVersionUsage", parameters);
		
		// The timestamp key is set before the try block. A null parameters object therefore throws
		// here, outside the catch, instead of becoming the analytics error response.
		parameters.setTimestampKey("firstAccessTimestamp");
		try {
			BoolFilterBuilder filter = parameters.getFilter();
			FilterAggregationBuilder aggregationfilter = AggregationBuilders.filter("aggregationFilter").filter(filter);
			
			// perform search
			String searchTypes = DevicesConstants.MAPPING_TYPE;
			// Two-level grouping: up to 200 deviceOS values, each with up to 200 deviceOSversion
			// values, and a distinct deviceID count per pair. The inner terms aggregation is named
			// deviceOS, and its cardinality sets no precision threshold, so the library default
			// applies.
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId).setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregationfilter
							.subAggregation(((TermsBuilder) AggregationBuilders.terms("termsAggregation").field("deviceOS")).size(200)
								.subAggregation(((TermsBuilder) AggregationBuilders.terms("deviceOS").field("deviceOSversion")).size(200)
										.subAggregation(AggregationBuilders.cardinality("cardinality").field("deviceID")))));
			
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			
			Aggregation filterResult = searchResponse.getAggregations().get("aggregationFilter");			
			List<Aggregation> filterBuckets = filterResult.get("termsAggregation").getBuckets();
			JSONArray resultArray = new JSONArray();
			
			for(Aggregation bucket : filterBuckets) {
				String thisEnv = bucket.getKey();
				// The inner version buckets are read under the name deviceOS given to the version
				// terms aggregation.
				List<Aggregation> osVersions = bucket.get("deviceOS").getBuckets();
								
				// Nested buckets are flattened: one OS with two versions yields two entries, each
				// with a term object holding deviceOS and deviceOSversion, plus the device count.
				for (Aggregation osBucket : osVersions) {
					String osVersion = osBucket.getKey();
					Aggregation cardinality = osBucket.get("cardinality");
										
					JSONObject facetHit = new JSONObject();
					JSONObject term = new JSONObject();
					term.put("deviceOS", thisEnv);
					term.put("deviceOSversion", osVersion);
					facetHit.put("term", term);
					facetHit.put("count", cardinality.getLongValue());
					resultArray.add(facetHit);
				}
			}
			
			logger.exiting(DevicesResource.class.getName(), "getMainOSUsage", resultArray.toString());
			return Response.ok().entity(resultArray.toString()).build();
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DevicesResource.class.getName(), "getMainOSUsage", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * searches for devices by ID
	 * @param appId
	 * @param parameters
	 * @return
	 */
	@GET
	@Path("/searchDevicesByID")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retreive devices with a devices ID which partially matches the input",
	produces = MediaType.APPLICATION_JSON)
	public Response searchDevicesByID(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") SearchQuery parameters) {
		logger.entering(DevicesResource.class.getName(), "searchDevicesByID", parameters);
		
		try {
			// Paging is zero-based, with from equal to page times pageSize. For example, page 2
			// with pageSize 10 returns hits 21 to 30.
			int page = parameters.getPage();
			int pageSize = parameters.getPageSize();
			// processQuery prepares the user text, which then runs as a query-string query on
			// deviceID only. The parameters' filter narrows the matches without affecting scoring.
			String searchQuery = ESUtility.processQuery(parameters.getQuery());
			FilterBuilder filter = parameters.getFilter();
			
			// perform search
			String searchTypes = DevicesConstants.MAPPING_TYPE;
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId).setTypes(searchTypes)
					.setQuery(QueryBuilders.filteredQuery(
							QueryBuilders.queryString(searchQuery).field("deviceID"), filter))
					.setFrom(page * pageSize).setSize(pageSize);
			
			// This search returns hits rather than aggregations, and it passes false as the last
			// argument where the aggregation searches pass true.
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, false);
			
			// prepare and return results
			List<Aggregation> searchResults = searchResponse.get("hits").getHits();
			JSONArray devices = new JSONArray();
			
			for (Aggregation device : searchResults) {
				JSONObject deviceObj = new JSONObject();
				// Only these five source fields are copied into each result.
				deviceObj.put("deviceID", device.get("_source").getString("deviceID"));
				deviceObj.put("deviceOS", device.get("_source").getString("deviceOS"));
				deviceObj.put("deviceOSversion", device.get("_source").getString("deviceOSversion"));
				deviceObj.put("deviceModel", device.get("_source").getString("deviceModel"));
				// firstAccessTimestamp is read as text and parsed to a long. A missing or
				// non-numeric value throws, and the whole request becomes an error response.
				deviceObj.put("firstAccessTimestamp", Long.parseLong(device.get("_source").getString("firstAccessTimestamp")));
				devices.add(deviceObj);
			}
			JSONObject allDevices = new JSONObject();
			allDevices.put("hits", devices);
			// total is the number of all matching devices, not just this page, so the client can
			// work out the page count.
			allDevices.put("total", searchResponse.get("hits").getLong("total"));
			
			logger.exiting(DevicesResource.class.getName(), "searchDevicesByID", allDevices.toString());
			return Response.ok().entity(allDevices.toString()).build();
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DevicesResource.class.getName(), "searchDevicesByID", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Looks a device up by calling searchDevicesByID in-process with page 0 and page size 1, then
	 * re-parsing that method's JSON entity. The deviceID is sent as query text, so it matches
	 * under the same query-string rules as the search endpoint rather than as an exact term.
	 */
	@GET
	@Path("/getDeviceByDeviceID")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieve a device by its ID",
	produces = MediaType.APPLICATION_JSON)
	public Response getDeviceByDeviceID(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getDeviceByDeviceID", parameters);
		
		try {
			SearchQuery query = new SearchQuery();
			query.setPageSize(1);
			query.setPage(0);
			query.setQuery(parameters.getDeviceID());
			
			Response response = searchDevicesByID(appId, query);
			ESResponseWrapper searchResponse = new ESResponseWrapper(response.getEntity().toString());
			List<Aggregation> searchResults = searchResponse.getHits();
			JSONObject deviceObject = new JSONObject();
			
			// Only the first entry is used; with none, the empty object created above is returned.
			if (searchResults.size() > 0) {
				deviceObject = ((Aggregation) searchResults.get(0)).toJSONObject();
			}
			
			logger.exiting(DevicesResource.class.getName(), "getDeviceByDeviceID", deviceObject.toString());
			return Response.ok().entity(deviceObject.toString()).build();
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DevicesResource.class.getName(), "getDeviceByDeviceID", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Device-level counterpart of getMainStatistics. One filter on the lowercased deviceID holds
	 * the session cardinality, the TOKEN_ISSUED filter and the adapterName value count side by
	 * side, so both figures come from a single search. It builds its own filter and ignores the
	 * other filter parameters, such as the time range.
	 */
	@GET
	@Path("/getSingleDeviceStatistics")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves sessions/token renewals and adapter calls for a single device", 
	produces = MediaType.APPLICATION_JSON)
	public Response getSingleDeviceStatistics(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getSingleDeviceStatistics", parameters);
		
		try {
			// A missing deviceID is rejected with IllegalArgumentException, which the catch turns
			// into the error response.
			if (parameters.getDeviceID() == null) {
				throw new IllegalArgumentException("Device ID is required");
			}
			
			BoolFilterBuilder filter = FilterBuilders.boolFilter();
			filter.must(FilterBuilders.termFilter("deviceID", parameters.getDeviceID().toLowerCase()));
			FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFilter").filter(filter);

			// perform search
			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
			// The value_count on adapterName counts this device's transactions that carry an
			// adapterName.
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId).setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregationFilter
							.subAggregation(AggregationBuilders.cardinality("cardinality").precisionThreshold(Constants.PRECISION_THRESHOLD).field("sessionID"))
							.subAggregation(AggregationBuilders.filter("filter")
									.filter(FilterBuilders.termFilter("validationCode", ServerNetworkTransactions.SecurityValidationCode.TOKEN_ISSUED.toString()))
									.subAggregation(AggregationBuilders.terms("terms").field("validationCode")))
										.subAggregation(AggregationBuilders.count("count").field("adapterName")));
			
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			
			// The sub-aggregations are read by the names cardinality, filter and count used when
			// building the request.
			Aggregation aggregationFilterResult = searchResponse.getAggregations().get("aggregationFilter");
			Aggregation numSessionsCardinality = aggregationFilterResult.get("cardinality");
			Aggregation tokensIssued = aggregationFilterResult.get("filter");
			Aggregation numAdapterCallsCount = aggregationFilterResult.get("count");
			
			JSONObject statistics = new JSONObject();
			// numSessions is distinct sessions plus token issues, as in getMainStatistics.
			statistics.put(NUM_SESSIONS, numSessionsCardinality.getLongValue()+tokensIssued.getDocCount());
			statistics.put(ADAPTER_CALLS, numAdapterCallsCount.getLongValue());
			
			logger.exiting(DevicesResource.class.getName(), "getSingleDeviceStatistics", statistics.toString());
			return Response.ok().entity(statistics.toString()).build();			
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DevicesResource.class.getName(), "getSingleDeviceStatistics", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Per-day sessions for one device. A deviceID must be present, but the filter is taken as-is
	 * from parameters.getFilter(), with no deviceID term added here.
	 */
	@GET
	@Path("/getSingleDeviceSessionsHistogram")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves sessions/token renewals per day for a single device", 
	produces = MediaType.APPLICATION_JSON)
	public Response getSingleDeviceSessionsHistogram(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getSingleDeviceSessionsHistogram", parameters);
		
		try {
			if (parameters.getDeviceID() == null) {
				throw new IllegalArgumentException("Device ID is required");
			}
			
			BoolFilterBuilder filter = parameters.getFilter();
			FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFilter").filter(filter);
			
			// perform search
			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
			DateHistogramBuilder aggregation = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId).setTypes(searchTypes)
					.addAggregation(aggregationFilter
							.subAggregation(aggregation
									.subAggregation(AggregationBuilders.cardinality("cardinality") .precisionThreshold(Constants.PRECISION_THRESHOLD).field("sessionID"))
										.subAggregation(AggregationBuilders.filter("filter")
												.filter(FilterBuilders.termFilter("validationCode", ServerNetworkTransactions.SecurityValidationCode.TOKEN_ISSUED.toString()))
												.subAggregation(AggregationBuilders.terms("terms").field("validationCode")))));
			
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			
			// parse results
			Aggregation aggregationFilterResult = searchResponse.getAggregations().get("aggregationFilter");
			Aggregation dateHistogram = aggregationFilterResult.get("dateHistogram");
			List<Aggregation> buckets = dateHistogram.getBuckets();
			JSONArray resultsArray = new JSONArray();
			
			// As in getSessionsHistogram, a lone bucket with zero sessions and zero token issues
			// is answered with an empty array before extendHistogram runs.
			if (buckets.size() == 1 && buckets.get(0).get("cardinality").getLongValue() == 0 && buckets.get(0).get("filter").getDocCount() == 0) { // zero results case
				logger.exiting(DevicesResource.class.getName(), "getSingleDeviceSessionsHistogram", resultsArray.toString());
				return Response.ok().entity(resultsArray.toString()).build();
			}
			
			// Per-day entries are built the same way as in getSessionsHistogram, with the date as
			// the epoch-millisecond key string and the count as sessions plus token issues.
			ESUtility.extendHistogram(buckets, parameters);
			for(Aggregation bucket : buckets) {
				String date = bucket.getLong("key").toString();
				Aggregation cardinality = bucket.get("cardinality");
				Aggregation tokensIssued = bucket.get("filter");
				
				JSONObject thisDay = new JSONObject();
				thisDay.put("date", date);
				thisDay.put("count", cardinality.getLongValue()+tokensIssued.getDocCount());
				resultsArray.add(thisDay);
			}
			
			logger.exiting(DevicesResource.class.getName(), "getSingleDeviceSessionsHistogram", resultsArray.toString());
			return Response.ok().entity(resultsArray.toString()).build();
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DevicesResource.class.getName(), "getSingleDeviceSessionsHistogram", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * retrieves gadgets and counts for a single device
	 * @param appId
	 * @param parameters
	 * @return
	 */
	@GET
	@Path("/getSingleMfpAppUsage")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves app usage for a single device",
	produces = MediaType.APPLICATION_JSON)
	public Response getSingleMfpAppUsage(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId, 
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getSingleMfpAppUsage", parameters);
		
		try {
			// Counts transactions per mfpAppName through genericFacet under the parameters' filter
			// and returns its JSON array unchanged.
			BoolFilterBuilder filter = parameters.getFilter();
			JSONArray facetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "mfpAppName", filter);
			return Response.ok().entity(facetArray.toString()).build();
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Same pattern as getSingleMfpAppUsage, faceting on adapterName.
	 */
	@GET
	@Path("/getSingleDeviceAdapterUsage")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves adapter usage for a single device",
	produces = MediaType.APPLICATION_JSON)
	public Response getSingleDeviceAdapterUsage(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId, 
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getSingleDeviceAdapterUsage", parameters);
		
		try {
			BoolFilterBuilder filter = parameters.getFilter();
			JSONArray facetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "adapterName", filter);
			return Response.ok().entity(facetArray.toString()).build();
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Same pattern again, faceting on serverIpAddress. Like the app and adapter usage endpoints,
	 * it does not check for a deviceID.
	 */
	@GET
	@Path("/getSingleDeviceServerUsage")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves server usage for a single device",
	produces = MediaType.APPLICATION_JSON)
	public Response getSingleDeviceServerUsage(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") FilterParameters parameters) {
		logger.entering(DevicesResource.class.getName(), "getSingleDeviceServerUsage", parameters);

		try {
			BoolFilterBuilder filter = parameters.getFilter();
			JSONArray facetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "serverIpAddress", filter);
			return Response.ok().entity(facetArray.toString()).build();
		}
		catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Exports up to 100000 log documents for one device as a JSON attachment, newest first. This
	 * method has no catch, so search or parsing failures propagate to the JAX-RS runtime instead
	 * of becoming the analytics error response.
	 */
	@GET
	@Path("/search/downloadLogs")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@ApiOperation(value = "retreives the logs for this device",
	notes = "<strong>deviceID</strong> is the only mandatory field.")
	public Response downloadLogs(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true)
			@QueryParam("query") SearchQuery parameters) throws IOException {
		logger.entering(DevicesResource.class.getName(), "downloadLogs", parameters);
		
		// Checked before any other use of parameters, so a missing query or deviceID gets the
		// error response rather than an exception.
		if (parameters == null || parameters.getDeviceID() == null) {
			return ESUtility.getAnalyticsErrorResponse("Device ID is required");
		}
		
		// set filter
		BoolFilterBuilder filter = FilterBuilders.boolFilter();
		// The lowercased deviceID is matched exactly, as in the other single-device filters.
		filter.must(FilterBuilders.termFilter("deviceID", parameters.getDeviceID().toLowerCase()));
		
		// perform search
		SearchResponse sr = NodeManager.getClient(appId).prepareSearch()
				.setIndices(appId).setTypes(MfpAppLogsConstants.MAPPING_TYPE)
				.setSize(100000).addSort("timestamp", SortOrder.DESC)
				.setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filter))
				.execute().actionGet();
		// The search runs synchronously through execute().actionGet() rather than through
		// performSearchRequest. Only the first 100000 hits by descending timestamp are returned.
		SearchHit[] results = sr.getHits().getHits();
		
		// setup the results
		JSONArray logs = new JSONArray();
		for (SearchHit log : results) {
			// Each log's source is parsed whole, so every stored field is kept; only timestamp is
			// rewritten, from the stored number into the form ESDateUtility produces.
			JSONObject logObj = (JSONObject) JSONObject.parse(log.getSourceAsString());
			Long timestamp = Long.parseLong(logObj.get("timestamp").toString());
			logObj.put("timestamp", ESDateUtility.timestampToDate(timestamp));
			logs.add(logObj);
		}
		// The file name uses the deviceID as given, not lowercased, followed by -logs.json.
		String filename = parameters.getDeviceID() + "-logs.json";
		logger.exiting(DevicesResource.class.getName(), "downloadLogs", logs.toString());
			
		// return results
		return Response.ok(logs.toString()).header("Content-Disposition", "attachment; filename=" + filename).build();
	}
}
