/*
 * Answers the dashboard's server-page queries by building Elasticsearch aggregation searches
 * against the index named by appId and reshaping the aggregation results into JSON for charts.
 * Most endpoints turn the request's FilterParameters into a bool filter, wrap it in a filter
 * aggregation named "aggregationFilter", run the search through ESUtility.performSearchRequest,
 * and then read each sub-aggregation back by the exact name it was given when built, so builder
 * names and lookup names must change together. Session totals are computed the same way
 * throughout: distinct sessionID count plus the number of TOKEN_ISSUED transactions. The class
 * keeps no mutable state, only constant labels and keys. Exceptions become an analytics error
 * response in every endpoint except the two log endpoints, which have no catch around the search.
 */
package com.ibm.mobile.analytics.server.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.ServerLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions.SecurityValidationCode;
import com.ibm.mobile.analytics.server.constants.Constants;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.ESResponseWrapper.Aggregation;
import com.ibm.mobile.analytics.server.rest.params.FilterParameters;
import com.ibm.mobile.analytics.server.rest.params.SearchQuery;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * This REST service is used by the different data visualizations in the Servers page.
 *
 */
@Path("/servers/apps/{appId}")
@Api(value = "servers", description = "API used to query information for the Servers page")
public class ServersResource {
		
	/**
	 * Used for entering/exiting trace records carrying the request parameters and the serialized
	 * result, and for severe records holding stack traces.
	 */
	private final static Logger logger = Logger.getLogger(ServersResource.class.getName());
	
	//labels used by the dashboard
	private final static String APP_OPENS_LBL = "Sessions";
	/**
	 * This label and APP_OPENS_LBL are the per-day keys written by getSessionsHistogram, so the
	 * client reads these strings directly as series names.
	 */
	private final static String ADAPTER_CALLS_LBL = "Adapter Calls";
	/**
	 * Name of the node at index 0 in getServerUsageFlow; every link uses index 0 as its source.
	 */
	private final static String TRAFFIC_LBL = "Traffic";
	
	/**
	 * These three keys form the JSON object returned by getStatistics.
	 */
	private final static String APP_OPENS = "appOpens";
	private final static String ADAPTER_CALLS = "adapterCalls";
	private final static String UTILIZATION = "utilization";
		
	/**
	 * The bare resource path runs no query and always answers with an empty JSON object.
	 */
	@GET
	public Response get(){
		return Response.ok().entity("{}").build();
	}
	
	/**
	 * Gets a set of statistics for a particular application.
	 * 
	 * @param appId
	 * @param parameters
	 * @return Response
	 * 
	 * Each statistic is returned as key: {obj_key, obj_value} where:
	 * {
	 * 	appOpens: aggregate number of app opens,
	 *  adapterCalls: aggregate value for number of adapter calls,
	 *  utilization: fraction denoting how much load its under relative to all other servers
	 * } 
	 * 
	 */		
	@GET
	@Path("/getStatistics")
	@Produces("application/json")
	@ApiOperation(value = "retrieves the number of sessions/token renewals and adapter calls", notes = "")
	public Response getStatistics(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
							   @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters){
		logger.entering(ServersResource.class.getName(), "getStatistics", parameters);
		try {
			
			//filter sessions that are associated with a server
			BoolFilterBuilder sessionsFilter = parameters.getFilter();
			// This filter keeps any server restriction from the request, so it counts only the
			// selected server's transactions, and the exists clause drops transactions with no
			// serverIpAddress.
			sessionsFilter.must(FilterBuilders.existsFilter("serverIpAddress"));			
			FilterAggregationBuilder sessionsAggregationFilter = AggregationBuilders.filter("aggregationFilter").filter(sessionsFilter);
			
			//remove server filter
			parameters.setServerIpAddress(null);
			// getFilter is called again only after the server IP is cleared, so this second filter
			// spans every server; building it before the clear would make both filters identical
			// and utilization would be 1 whenever any sessions exist.
			BoolFilterBuilder allSessionsFilter = parameters.getFilter();
			allSessionsFilter.must(FilterBuilders.existsFilter("serverIpAddress"));			
			// A distinct name is required because both filter aggregations sit at the top level of
			// the same request and are read back separately.
			FilterAggregationBuilder allSessionsAggregationFilter = AggregationBuilders.filter("aggregationFilter2").filter(allSessionsFilter);
			
			// Both filters run over network transaction documents only.
			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
			
			// COUNT search type returns aggregations without hits. Each filter aggregation gets an
			// approximate distinct count of sessionID, bounded by the precision threshold, plus a
			// sub-filter on TOKEN_ISSUED validation codes; only the per-server filter also gets a
			// value count of adapterName, which counts documents that carry that field.
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(allSessionsAggregationFilter.subAggregation(AggregationBuilders.cardinality("cardinality")
																					.precisionThreshold(Constants.PRECISION_THRESHOLD)
																					.field("sessionID"))
																		.subAggregation(AggregationBuilders.filter("filter")
																							.filter(FilterBuilders.termFilter("validationCode", SecurityValidationCode.TOKEN_ISSUED.toString()))
																							.subAggregation(AggregationBuilders.terms("terms").field("validationCode")))
					)
					.addAggregation(sessionsAggregationFilter.subAggregation(AggregationBuilders.cardinality("cardinality")
																							.precisionThreshold(Constants.PRECISION_THRESHOLD)	
																							.field("sessionID"))
																		.subAggregation(AggregationBuilders.filter("filter")
																							.filter(FilterBuilders.termFilter("validationCode", SecurityValidationCode.TOKEN_ISSUED.toString()))
																							.subAggregation(AggregationBuilders.terms("terms").field("validationCode")))
																							.subAggregation(AggregationBuilders.count("count").field("adapterName"))
					);
	
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			
			//retrieve sessions aggregation
			Aggregation aggregationFilterResult = searchResponse.getAggregations().get("aggregationFilter");
			// Sessions are counted as distinct sessionIDs plus TOKEN_ISSUED transactions; for
			// example, 40 distinct IDs and 10 issued tokens give 50.
			Aggregation numSessions = aggregationFilterResult.get("cardinality");
			Aggregation tokensIssued = aggregationFilterResult.get("filter");

			//retrieve count aggregation
			Aggregation numAdapterHits = aggregationFilterResult.get("count");
			
			//retrieve all (including unknown sessions) sessions aggregation
			Aggregation allServersAggregationFilterResult = searchResponse.getAggregations().get("aggregationFilter2");
			// The same two parts are read from the all-servers filter to form the denominator of
			// utilization.
			Aggregation allServersNumSessions = allServersAggregationFilterResult.get("cardinality");
			Aggregation allTokensIssued = allServersAggregationFilterResult.get("filter");

			//retrieve actual values
			Long numSesssionsValue = numSessions.getLongValue() + tokensIssued.getDocCount();
			// Number of transactions under the selected server filter that have an adapterName
			// value.
			Long adapterCallsValue = numAdapterHits.getLongValue();
			
			//retrieve all session aggregation
			Long allServersNumSessionsValue = allServersNumSessions.getLongValue() + allTokensIssued.getDocCount();

			//report statistics
			double utilization = 0;
			// With no sessions on any server the ratio is skipped and utilization stays 0;
			// otherwise, for example, 50 of 200 sessions gives 0.25.
			if(allServersNumSessionsValue > 0){
				utilization = ((double) numSesssionsValue) / allServersNumSessionsValue;
			}
			
			// The response is a single object such as
			// {"appOpens":50,"adapterCalls":120,"utilization":0.25}.
			JSONObject statistics = new JSONObject();
			statistics.put(APP_OPENS, numSesssionsValue);
			statistics.put(ADAPTER_CALLS, adapterCallsValue);
			statistics.put(UTILIZATION, utilization);
			logger.exiting(ServersResource.class.getName(), "getStatistics", statistics.toString());

			return Response.ok().entity(statistics.toString()).build();
		} catch (Exception e) {
			// Any failure, including a missing query parameter that makes getFilter throw, is
			// logged with its stack trace and turned into the shared error response.
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(ServersResource.class.getName(), "getStatistics", e.getMessage());

			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Get session histogram for particular time period
	 * 
	 * @param appId
	 * @param parameters
	 * @return Response
	 */	
	@GET
	@Path("/getSessionsHistogram")
	@Produces("application/json")
	@ApiOperation(value = "retrieves the number of sessions/token renewals per day", notes = "")
	public Response getSessionsHistogram(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
							   @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters){
		logger.entering(ServersResource.class.getName(), "getSessionsHistogram", parameters);

		try {
			
			// Unlike getStatistics, no serverIpAddress exists clause is added, so only the
			// request's own filter applies.
			BoolFilterBuilder filter = parameters.getFilter();
			FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFilter").filter(filter);		
	
			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
	
			// Two histograms are built over the same timestamp field with the same parameters, so
			// their buckets share keys; they need distinct names because they are siblings under
			// one filter aggregation.
			DateHistogramBuilder aggregation1 = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");
			DateHistogramBuilder aggregation2 = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram2");
			
			// dateHistogram carries the session parts (distinct sessionID and the TOKEN_ISSUED
			// filter) and dateHistogram2 carries the adapterName value count per bucket.
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregationFilter.subAggregation(aggregation1.subAggregation(AggregationBuilders.cardinality("cardinality")
																					.precisionThreshold(Constants.PRECISION_THRESHOLD)
																					.field("sessionID"))
																		.subAggregation(AggregationBuilders.filter("filter")
																							.filter(FilterBuilders.termFilter("validationCode", SecurityValidationCode.TOKEN_ISSUED.toString()))
																							.subAggregation(AggregationBuilders.terms("terms").field("validationCode"))))
													.subAggregation(aggregation2.subAggregation(AggregationBuilders.count("count").field("adapterName")))
					);

			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			
			//retrieve session aggregations
			Aggregation aggregationFilterResult = searchResponse.getAggregations().get("aggregationFilter");
			// Each session bucket holds "cardinality" and "filter" sub-results; each adapter-call
			// bucket holds "count".
			Aggregation sessionDateHistogram = aggregationFilterResult.get("dateHistogram");
			List<Aggregation> sessionBuckets = sessionDateHistogram.getBuckets();

			//retrieve adapter calls aggregations
			Aggregation adapterCallsDateHistogram = aggregationFilterResult.get("dateHistogram2");
			List<Aggregation> adapterCallsBuckets = adapterCallsDateHistogram.getBuckets();

			//no data retrieved
			if(sessionBuckets.size() == 1 && sessionBuckets.get(0).get("cardinality").getLongValue() == 0 && sessionBuckets.get(0).get("filter").getDocCount() == 0 
					&& adapterCallsBuckets.size() == 1 && adapterCallsBuckets.get(0).get("count").getLongValue() == 0){		
				// Reached only when each histogram has exactly one bucket and every count in it is
				// zero; the client then gets an empty array instead of a single zero-valued day.
				logger.exiting(ServersResource.class.getName(), "getSessionsHistogram", "[]");

				return Response.ok().entity(new JSONArray().toString()).build();			
			}

			//extend session and adapter call histograms to all days in selected date range
			ESUtility.extendHistogram(sessionBuckets, parameters);
			// Both lists are extended with the same parameters so their bucket keys line up before
			// the two series are merged by key below.
			ESUtility.extendHistogram(adapterCallsBuckets, parameters);
						
			// Maps each bucket key string to that day's object, so the adapter-call loop can merge
			// into days already created by the session loop.
			JSONObject allDates = new JSONObject();
			//auxiliary data structure to sort dates
			Set<String> sortedDates = new TreeSet<String>();

			for(Aggregation bucket: sessionBuckets){
				// The date histogram key is the bucket start in epoch milliseconds, turned into a
				// string to serve as a map key and a TreeSet entry; string order matches numeric
				// order while all keys have the same number of digits.
				String date = ((Long) bucket.getLong("key")).toString();
				
				Aggregation cardinality = bucket.get("cardinality");
				Aggregation tokensIssued = bucket.get("filter");
				JSONObject thisDay = new JSONObject();
				// Day value equals distinct sessions plus issued tokens; adapter calls start at 0
				// and are overwritten when the second loop finds the same key.
				thisDay.put(APP_OPENS_LBL, cardinality.getLongValue() + tokensIssued.getDocCount());
				thisDay.put(ADAPTER_CALLS_LBL, 0);
				allDates.put(date, thisDay);
				sortedDates.add(date);
			}
			
			for(Aggregation bucket: adapterCallsBuckets){
				String date = ((Long) bucket.getLong("key")).toString();
				
				Aggregation count = bucket.get("count");
				
				// Days already made by the session loop keep their session count and only gain the
				// adapter-call value.
				if(allDates.containsKey(date)){
					JSONObject thisDate = (JSONObject) allDates.get(date); 
					thisDate.put(ADAPTER_CALLS_LBL, count.getLongValue());
				}else{
					// A key present only in the adapter-call histogram gets a new day with zero
					// sessions.
					JSONObject thisDate = new JSONObject();
					thisDate.put(APP_OPENS_LBL, 0);
					thisDate.put(ADAPTER_CALLS_LBL, count.getLongValue());
					allDates.put(date, thisDate);
					sortedDates.add(date);
				}
			}
			
			JSONArray reducedDays = new JSONArray();
			
			//iterate over sorted date range
			for(String date: sortedDates){
				// Days are read in key order from the TreeSet, so the output array is
				// chronological regardless of map ordering.
				JSONObject thisDay = (JSONObject) allDates.get(date);
				JSONObject dayEntry = new JSONObject();
				Long sessions = (Long) thisDay.get(APP_OPENS_LBL);
				Long adapterCalls = (Long) thisDay.get(ADAPTER_CALLS_LBL);
				
				// Each element looks like {"date":"<epoch ms>","Sessions":n,"Adapter Calls":m}.
				dayEntry.put("date", date);
				dayEntry.put(APP_OPENS_LBL, sessions);
				dayEntry.put(ADAPTER_CALLS_LBL, adapterCalls);
				
				reducedDays.add(dayEntry);
			}

			logger.exiting(ServersResource.class.getName(), "getSessionsHistogram", reducedDays.toString());

			return Response.ok().entity(reducedDays.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(ServersResource.class.getName(), "getSessionsHistogram", e.getMessage());

			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Get the distribution of app usage for each of the application's servers and their associated clusters
	 * 
	 * @param appId
	 * @param parameters
	 * @return Response
	 */	
	@GET
	@Path("/getServerUsageFlow")
	@Produces("application/json")
	@ApiOperation(value = "retrieves the number of network requests that have been made to each server in the cluster", notes = "")
	public Response getServerUsageFlow(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
							   @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters){
		logger.entering(ServersResource.class.getName(), "getServerUsageFlow", parameters);

		try {
	
			// Nodes and links form a flow graph: a link's source and target are positions in the
			// nodes array, so node order must match the indexes used below.
			JSONArray nodes = new JSONArray();
			JSONArray links = new JSONArray();
			
			//A node used to designate the total application traffic
			JSONObject appOpenNode = new JSONObject();
			// The traffic node is added first so it sits at index 0, the fixed source of every
			// link.
			appOpenNode.put("name", TRAFFIC_LBL);

			nodes.add(appOpenNode);
			
			BoolFilterBuilder filter = parameters.getFilter();
			FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFilter").filter(filter);		
	
			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
	
			// A terms aggregation on serverIpAddress gives one bucket per server value with its
			// transaction count.
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregationFilter.subAggregation(AggregationBuilders.terms("terms").field("serverIpAddress")));
			
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			Aggregation aggregationFilterResult = searchResponse.getAggregations().get("aggregationFilter");
			List<Aggregation> buckets = aggregationFilterResult.get("terms").getBuckets();
			
			// Starts at 1 because index 0 is the traffic node; it advances with every bucket so
			// each target equals the position of the node just added.
			int serverIndex = 1;

			//iterate over buckets and add a node for each server
			for(Aggregation bucket: buckets){
				String serverName = bucket.getKey();
				// Doc count equals the number of filtered transactions recorded for this server
				// IP.
				Long serverTrafficCount = bucket.getDocCount();
				
				JSONObject serverNode = new JSONObject();
				serverNode.put("name", serverName);
				
				nodes.add(serverNode);
				
				//connect each server node with non-zero traffic to the main traffic node with a link representing the total network traffic
				JSONObject appLink = new JSONObject();
				appLink.put("source", 0);
				appLink.put("target", serverIndex);
				appLink.put("value", serverTrafficCount);
				
				// A server with no traffic still gets a node but no link. For example, buckets A
				// with 30 and B with 12 give nodes [Traffic, A, B] and links {0→1, 30} and {0→2,
				// 12}.
				if(serverTrafficCount > 0){
					links.add(appLink);
				}
				
				serverIndex++;
			}

			JSONObject flow = new JSONObject();
			flow.put("nodes", nodes);
			flow.put("links", links);

			// Exit is traced under the name "serverFlow" rather than the method name.
			logger.exiting(ServersResource.class.getName(), "serverFlow", flow.toString());		

			return Response.ok().entity(flow.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(ServersResource.class.getName(), "serverFlow", e.getMessage());

			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Get the distribution of how much each adapter on an application server is being used
	 * 
	 * @param appId
	 * @param parameters
	 * @return Response
	 */	
	@GET
	@Path("/getAdapterUsage")
	@Produces("application/json")
	@ApiOperation(value = "retrieves adapter usage for a server", notes = "")
	public Response getAdapterUsage(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
							   @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters){
		logger.entering(ServersResource.class.getName(), "getAdapterUsage", parameters);

		try {
	
			// The distribution over adapterName under the request filter is computed and
			// serialized entirely by ESUtility.genericFacet; this method only wraps it in a
			// response.
			JSONArray facetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "adapterName", parameters.getFilter());
	
			return Response.ok().entity(facetArray.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));

			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Get the number of log by level for each of the past several days
	 * 
	 * @param appId
	 * @param parameters
	 * @return Response
	 */		
	@GET
	@Path("/getServerLogsHistogram")
	@Produces("application/json")
	@ApiOperation(value = "retrieves the number logs per log severity per day", notes = "")
	public Response getServerLogsHistogram(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
							   @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters){
		// No try block surrounds this method, so a failure while building or running the search
		// leaves it as an exception rather than the analytics error response.
		logger.entering(ServersResource.class.getName(), "getServerLogsHistogram", parameters);

		BoolFilterBuilder filter = parameters.getFilter();
		FilterAggregationBuilder aggregationfilter = AggregationBuilders.filter("aggregationFilter").filter(filter);		

		// Queries server log documents instead of network transactions.
		String searchTypes = ServerLogsConstants.MAPPING_TYPE;

		// Each histogram bucket gets a terms aggregation on level, giving per-day counts for each
		// log level.
		DateHistogramBuilder aggregation = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");
		
		SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
				.setIndices(appId)
				.setTypes(searchTypes)
				.setSearchType(SearchType.COUNT)
				.addAggregation(aggregationfilter.subAggregation(aggregation.subAggregation(AggregationBuilders.terms("terms").field("level"))));
		
		ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
		
		//retrieve logs aggregation
		Aggregation aggregationFilterResult = searchResponse.getAggregations().get("aggregationFilter");
		Aggregation dateHistogram = aggregationFilterResult.get("dateHistogram");
		List<Aggregation> buckets = dateHistogram.getBuckets();
		
		//extend histogram
		ESUtility.extendHistogram(buckets, parameters);
		
		JSONArray allDates = new JSONArray();
		
		//iterate over time buckets, serialize inner logs aggregation and add to each time bucket
		for(Aggregation bucket: buckets){
			// Bucket key is the bucket start in epoch milliseconds, sent as a string like the
			// other histograms.
			String date = ((Long) bucket.getLong("key")).toString();
			JSONObject thisDay = new JSONObject();
			thisDay.put("date", date);
			List<Aggregation> levelBuckets = bucket.get("terms").getBuckets();
			
			JSONObject termsData = new JSONObject();

			for(Aggregation levelBucket : levelBuckets){
				// Only levels present that day appear, e.g. {"INFO":12,"ERROR":3}; absent levels
				// are missing keys, not zeros.
				termsData.put(levelBucket.getKey(), levelBucket.getDocCount());
			}

			thisDay.put("data", termsData);

			allDates.add(thisDay);
		}
		
		logger.exiting(ServersResource.class.getName(), "getServerLogsHistogram", allDates.toString());
		
		return Response.ok().entity(allDates.toString()).build();
	}
	
	/**
	 * Returns one day of server logs as a JSON array attachment, newest first. It builds its own
	 * filter from the SearchQuery instead of using getFilter, runs a plain hit search, converts
	 * each hit's timestamp to a date string and names the file after the day.
	 */
	@GET
	@Path("/downloadLogs")
	@Produces("application/octet-stream")
	@ApiOperation(value = "downloads logs for a particular day", notes = "")
	public Response downloadLogs(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
			   @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters){
		logger.entering(ServersResource.class.getName(), "downloadLogs", parameters);

		// Only log entries that carry a serverIpAddress are eligible for download.
		BoolFilterBuilder filter = FilterBuilders.boolFilter();
		filter.must(FilterBuilders.existsFilter("serverIpAddress"));
		
		// "*" selects every server; any other value restricts to that exact IP. The server IP must
		// be non-null, since equals is called on it.
		if(!parameters.getServerIpAddress().equals("*")){
			filter.must(FilterBuilders.termFilter("serverIpAddress", parameters.getServerIpAddress()));
		}
			
		//range covers the whole selected day
		QueryBuilder query = QueryBuilders.rangeQuery("timestamp").from(parameters.getDay()).to(parameters.getDay() + 86399999L);

		// The range runs inclusively from day to day + 86,399,999 ms, i.e. 86,400,000 ms minus
		// one, so the next midnight is excluded. Hits are sorted by timestamp descending and
		// capped at 100000 per request.
		SearchResponse sr = NodeManager.getClient(appId).prepareSearch()
				.setIndices(appId)
				.setTypes(ServerLogsConstants.MAPPING_TYPE)
				.addSort("timestamp", SortOrder.DESC)
				.setSize(100000)
				.setQuery(QueryBuilders.filteredQuery(query, filter))
				.execute().actionGet();
		
		SearchHit[] results = sr.getHits().getHits();
		
		JSONArray logs = new JSONArray();
		
		for(SearchHit log : results){
			try {
				// Each hit's stored source is reparsed; a source that fails to parse is logged at
				// fine level and skipped.
				JSONObject logObj = ((JSONObject) JSONObject.parse(log.getSourceAsString()));
				// The stored timestamp is expected as a numeric string; only IOException is caught
				// here, so a non-numeric value ends the request with an exception.
				Long timestamp  = Long.parseLong((String) logObj.get("timestamp"));
				logObj.put("timestamp", ESDateUtility.timestampToDate(timestamp));
				logs.add(logObj);
			} catch (IOException e) {
				logger.fine("invalid JSON: " + log.getSourceAsString());
			}
		}
		
		// Month-day-two-digit-year in the server's default time zone.
		String date = new SimpleDateFormat("MM-dd-yy").format(parameters.getDay());
		String filename = date + "-serverLog.json";
		
		logger.exiting(ServersResource.class.getName(), "downloadLogs", logs.toString());

		// The attachment disposition makes browsers save the body as a file with the computed name
		// instead of displaying it.
		return Response.ok(logs.toString()).header("Content-Disposition", "attachment; filename="+filename).build();
	}
}
