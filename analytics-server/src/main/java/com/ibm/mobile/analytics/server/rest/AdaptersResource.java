/*
 * Serves the JSON queries behind the Adapters page for one application, reading network
 * transaction records from the Elasticsearch index whose name is the appId path value. Each
 * endpoint takes FilterParameters from the "query" parameter, gets a boolean filter from it, and
 * narrows that filter to records that carry an adapterName field. It then either runs its own
 * aggregation search or sets the adapter flag and delegates to a NetworkResource instance. Results
 * are returned as JSON text in a 200 response. Most endpoints catch any exception, log its stack
 * trace and return ESUtility's analytics error response instead. getNetworkFlow builds its answer
 * from the JSON that getMainStatistics returns.
 */
package com.ibm.mobile.analytics.server.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.params.FilterParameters;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.Iterator;
import java.util.List;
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
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.Avg;

/**
 * This is the resource class for all adapter related calls.  It is used by the Adapters page.
 */
@Path("/adapters/apps/{appId}")
@Api(value = "adapters", description = "API used to query information for the Adapters page")
public class AdaptersResource {

	/**
	 * Used both for entering/exiting trace records and for severe-level stack traces on failures.
	 */
	private static final Logger logger = Logger.getLogger(AdaptersResource.class.getName());
	private NetworkResource networkResource;

	{
		// Created in an instance initializer, so every resource instance has its own
		// NetworkResource; the statistics and response-time endpoints delegate to it.
		networkResource = new NetworkResource();
	}

	/**
	 * Answers the bare resource path with an empty JSON object and a 200 status, without querying
	 * anything.
	 */
	@GET
	public Response get()
	{
		final String json = "{}";
        return Response.ok().entity(json).build();
	}
	
	@GET
	@Path("/getStatistics")
	@Produces({ "application/json" })
	@ApiOperation(value = "retrieves average network statistics for adapters",
			produces = "application/json",
			notes = "<strong>query</strong> can be empty JSON object ({}) or provide additional parameters\n" +
					"{\n" +
					"	\"adapterName\": \"RegistrationAdapter\"\n" +
					"}"
			)
    public Response getMainStatistics(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
	                                  @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(AdaptersResource.class.getName(), "getStatistics", parameters);
		// The adapter flag is set on the caller's parameters object in place before delegation, so
		// the object keeps the flag afterwards. There is no try block here, so any exception from
		// the delegated call reaches the caller.
		parameters.setAdapter(true);	
		return networkResource.getStatistics(appId, parameters);
	}

	@GET
	@Path("/getAdapterCallsHistogram")
	@Produces({ "application/json" })
	@ApiOperation(value = "retrieves the number of calls per day for a given adapter",
		produces = "application/json",
		notes = "<strong>query</strong> can be empty JSON object ({}) or provide additional parameters\n" +
				"{\n" +
				"	\"adapterName\": \"RegistrationAdapter\",\n" +
				"	\"startDate\": 0,\n" +
				"	\"endDate\": 1439164800000\n" +
				"}"
				)
    public Response getAdapterCallsHistogram(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
	                                         @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		
		// The histogram buckets count only records matching the request filter that also have an
		// adapterName field.
		logger.entering(AdaptersResource.class.getName(), "getAdapterCallsHistogram", parameters);

		try {
			// Each endpoint adds its own exists clauses to the filter returned by getFilter before
			// it builds the search.
			BoolFilterBuilder filter = parameters.getFilter();
			filter.must(FilterBuilders.existsFilter("adapterName"));

			// The date histogram is nested under this filter aggregation, so its buckets count
			// only filtered records. The names "aggregationFilter" and "dateHistogram" must match
			// the lookups on the response below.
			FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFilter").filter(filter);
			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;

			// ESUtility.getDateHistogram builds the histogram over the "timestamp" field from the
			// request parameters.
			DateHistogramBuilder aggregation = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");

			// SearchType.COUNT returns the aggregations without any hit documents, which is all
			// this endpoint reads.
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
				.setIndices(new String[] { appId })
				.setTypes(new String[] { searchTypes })
				.setSearchType(SearchType.COUNT)
				.addAggregation(aggregationFilter.subAggregation(aggregation));

			// ESUtility.performSearchRequest runs the search and wraps the response. Its last
			// argument is true here and false in getProcedureBytesSent.
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);

			ESResponseWrapper.Aggregation aggregationFilterResult = searchResponse.getAggregations().get("aggregationFilter");
			ESResponseWrapper.Aggregation histogram = aggregationFilterResult.get("dateHistogram");

			List<ESResponseWrapper.Aggregation> buckets = histogram.getBuckets();
			// extendHistogram is called only for its effect on the buckets list, since its return
			// value is not used; the loop below emits whatever the list holds afterwards.
			ESUtility.extendHistogram(buckets, parameters);

			JSONArray resultArray = new JSONArray();
			for (ESResponseWrapper.Aggregation bucket : buckets) {
				// A date histogram bucket key is the bucket's start time in epoch milliseconds.
				// For example, 1439164800000 becomes the string "1439164800000", giving an element
				// {"date":"1439164800000","count":n}.
				String date = bucket.getLong("key").toString();
				JSONObject thisDay = new JSONObject();
				thisDay.put("date", date);
				thisDay.put("count", bucket.getDocCount());
				resultArray.add(thisDay);
			}

			logger.exiting(AdaptersResource.class.getName(), "getAdapterCallsHistogram", resultArray.toString());
			return Response.ok().entity(resultArray.toString()).build();
		} catch (Exception e) {
			// Any failure while building, running or reading the search is logged, and ESUtility
			// turns it into the error response.
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(AdaptersResource.class.getName(), "getAdapterCallsHistogram", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	@GET
	@Path("/getMfpAppUsage")
	@Produces({ "application/json" })
	@ApiOperation(value = "retrieves the number of calls per app to a given adapter",
			produces = "application/json",
			notes = "<strong>query</strong> can be empty JSON object ({}) or provide additional parameters\n" +
					"{\n" +
					"	\"mfpAppName\": \"MobileBanking\",\n" +
					"	\"adapterName\": \"RegistrationAdapter\"\n" +
					"}"
					)
    public Response getMfpAppUsage(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
	                               @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		
		logger.entering(AdaptersResource.class.getName(), "getMfpAppUsage", parameters);

		try {
			// The three usage endpoints differ only in the field passed to ESUtility.genericFacet:
			// mfpAppName here, then procedureName, then serverIpAddress. Each applies the same
			// adapterName exists restriction and returns the resulting JSON array unchanged.
			BoolFilterBuilder filter = parameters.getFilter();
			filter.must(FilterBuilders.existsFilter("adapterName"));
			JSONArray facetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "mfpAppName", filter);
			return Response.ok().entity(facetArray.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	@GET
	@Path("/getProcedureUsage")
	@Produces({ "application/json" })
	@ApiOperation(value = "retrieves the number of calls for each procedure of a given adapter",
			produces = "application/json",
			notes = "<strong>query</strong> can be empty JSON object ({}) or provide additional parameters\n" +
					"{\n" +
					"	\"adapterName\": \"RegistrationAdapter\"\n" +
					"}"
					)
    public Response getProcedureUsage(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
	                                  @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		
		logger.entering(AdaptersResource.class.getName(), "getProcedureUsage", parameters);

		try {
			BoolFilterBuilder filter = parameters.getFilter();
			filter.must(FilterBuilders.existsFilter("adapterName"));
			// Counts calls grouped by procedureName among records that have an adapterName.
			JSONArray facetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "procedureName", filter);
			return Response.ok().entity(facetArray.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	@GET
	@Path("/getServerUsage")
	@Produces({ "application/json" })
	@ApiOperation(value = "retrieves the number of calls per server to a given adapter",
	produces = "application/json",
	notes = "<strong>query</strong> can be empty JSON object ({}) or provide additional parameters\n" +
			"{\n" +
			"	\"serverIpAddress\": \"203.0.113.94\",\n" +
			"	\"adapterName\": \"RegistrationAdapter\"\n" +
			"}"
			)
    public Response getServerUsage(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
	                               @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		
		logger.entering(AdaptersResource.class.getName(), "getServerUsage", parameters);
		
		try {
			BoolFilterBuilder filter = parameters.getFilter();
			filter.must(FilterBuilders.existsFilter("adapterName"));
			// Counts calls grouped by serverIpAddress among records that have an adapterName.
			JSONArray facetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "serverIpAddress", filter);
			return Response.ok().entity(facetArray.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	/**
	 * Retrieves average adapter processing times per day
	 * @param appId The index name in the underlying Elasticsearch search engine
	 * @param parameters A JSON object used to filter the data returned
	 * @return The response object in JSON format
	 */
	@GET
	@Path("/getResponseTimeHistogram")
	@Produces({ "application/json" })
	@ApiOperation(value = "retrieves average adapter processing times per day",
		produces = "application/json",
		notes = "<strong>query</strong> can be empty JSON object ({}) or provide additional parameters\n" +
				"{\n" +
				"	\"adapterName\": \"RegistrationAdapter\",\n" +
				"	\"startDate\": 0,\n" +
				"	\"endDate\": 1439164800000\n" +
				"}")
    public Response getResponseTimeHistogram(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
	                                         @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		
		logger.entering(AdaptersResource.class.getName(), "getResponseTimeHistogram", parameters);
		// Same delegation pattern as getMainStatistics: the flag is set in place, and exceptions
		// are not caught here.
		parameters.setAdapter(true);
		return networkResource.getResponseTimeHistogram(appId, parameters);
	}
	
	/**
	 * Retrieves the average procedure response time for all adapters.
	 * @param appId The index name in the underlying Elasticsearch search engine.
	 * @param parameters Named query parameters
	 * @return A json array with average procedures times for adapters
	 */
	@GET
	@Path("/procedureResponseTimes")
	@Produces({ "application/json" })
	@ApiOperation(value = "retrieves the average response time for adapter procedures",
		produces = "application/json",
		notes = "<strong>query</strong> can be empty JSON object ({}) or provide additional parameters\n" +
				"{\n" +
				"	\"procedureName\": \"register\"\n" +
				"}")
    public Response getProcedureResponseTimes(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
	                                          @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		
		logger.entering(AdaptersResource.class.getName(), "getProcedureResponseTimes", parameters);

		// Unlike the other endpoints, this one executes the search itself with
		// execute().actionGet() and reads the raw SearchResponse without a try block, so
		// exceptions are not turned into the analytics error response here.
		BoolFilterBuilder filter = parameters.getFilter();
		filter.must(FilterBuilders.existsFilter("adapterName"));
		// Requiring serverProcessingTime makes each average cover only records that actually carry
		// a processing time.
		filter.must(FilterBuilders.existsFilter("serverProcessingTime"));
		// Filter aggregation named "filter", read back below under the same name.
		FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("filter").filter(filter);

		String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
		// One terms bucket per procedureName, each with the average serverProcessingTime. No size
		// is set on the terms aggregation, so Elasticsearch's default bucket count limits how many
		// procedures appear.
		SearchResponse searchResponse = NodeManager.getClient(appId).prepareSearch()
				.setIndices(new String[] { appId })
				.setTypes(new String[] { searchTypes } )
				.addAggregation(aggregationFilter.subAggregation(((TermsBuilder) AggregationBuilders.terms("aggregationFacet").field("procedureName"))
						.subAggregation(AggregationBuilders.avg("average").field("serverProcessingTime")))).execute().actionGet();

		Filter aggFilter = searchResponse.getAggregations().get("filter");
		Terms operationsTermsFilter = aggFilter.getAggregations().get("aggregationFacet");
		// Starts at 0.0, so with no buckets, or only non-positive averages, every "max" written
		// below is 0.0.
		double maxAverage = 0.0;

		JSONArray allProcedures = new JSONArray();
		for (Terms.Bucket bucket : operationsTermsFilter.getBuckets()) {
			JSONObject procedure = new JSONObject();

			String procedureName = bucket.getKey();
			Avg average = (Avg) bucket.getAggregations().get("average");
			double average1 = average.getValue();

			procedure.put("name", procedureName);
			procedure.put("value", average1);

			if (average1 > maxAverage) {
				maxAverage = average1;
			}

			allProcedures.add(procedure);
		}

		JSONObject obj = null;
		// Second pass: "max" can only be written once the first loop has seen every average. For
		// example, averages 120.0 and 80.0 both get max 120.0, so value/max gives 1.0 and about
		// 0.67.
		for (Iterator<?> it = allProcedures.iterator(); it.hasNext(); ) {
			obj = (JSONObject) it.next();
			obj.put("max", maxAverage);
		}

		logger.exiting(AdaptersResource.class.getName(), "getProcedureResponseTimes", allProcedures.toString());
		return Response.ok().entity(allProcedures.toString()).build();
	}
	
	/**
	 * Gets the average number of bytes sent to a client by an adapter procedure
	 *
	 * @return A json structure with the results of the search
	 */
	@GET
	@Path("/getProcedureBytesSent")
	@Produces({ "application/json" })
	@ApiOperation(value = "retrieves the average bytes sent from an adapter procedure to a client.",
		notes = "<strong>query</strong> can be empty JSON object ({}) or provide additional parameters\n" +
				"{\n" +
				"	\"procedureName\": \"register\"\n" +
				"}\n\n" +
			    "<strong>returns</strong> a json array with the following structure:\n\n" +
			    "[\n" +
			    "	{\n" +
			    "		\"name\": \"(procedure name)\",\n" +
			    "		\"value\": (average bytes sent to client),\n" +
			    "		\"max\": (maximum average bytes sent)" +
			    "}\n" +
			    "]\n\n" +
		        "The length of the array is determined by the number of adapter procedures available and the filter parameters " +
			    "passed to the server."
		)
	public Response getProcedureBytesSent(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
		                                  @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		
		// Despite the method name, the value averaged below is the bytesReceived field, grouped by
		// procedureName.
		logger.entering(AdaptersResource.class.getName(), "getProcedureBytesSent", parameters);
		try {
			BoolFilterBuilder filter = parameters.getFilter();
			filter.must(FilterBuilders.existsFilter("adapterName"));
			// Only records that have both adapterName and bytesReceived contribute to the
			// averages.
			filter.must(FilterBuilders.existsFilter("bytesReceived"));
			// The aggregation names "aggregationFilter", "termsAggregation" and "average" must
			// match the lookups on the wrapped response.
			FilterAggregationBuilder aggregationfilter = AggregationBuilders.filter("aggregationFilter").filter(filter);
			SearchRequestBuilder sr = 
					NodeManager.getClient(appId).prepareSearch()
					.setIndices(new String[] { appId })
					.setTypes(new String[] { ServerNetworkTransactionsConstants.MAPPING_TYPE } )
					.addAggregation(aggregationfilter.subAggregation(((TermsBuilder) AggregationBuilders.terms("termsAggregation")
						.field("procedureName")).subAggregation(
						AggregationBuilders.avg("average").field("bytesReceived"))));
			
			// This search goes through ESUtility.performSearchRequest with false as its last
			// argument, and the result is read through the ESResponseWrapper accessors.
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(sr, appId, 
												ServerNetworkTransactionsConstants.MAPPING_TYPE, false);
			
			ESResponseWrapper.Aggregation aggregationFilter = searchResponse.getAggregations().get("aggregationFilter");
			ESResponseWrapper.Aggregation termsAggregation = aggregationFilter.get("termsAggregation");
			double maxAverage = 0.0;
			JSONArray allProcedures = new JSONArray();
			for (ESResponseWrapper.Aggregation bucket : termsAggregation.getBuckets()) {
				JSONObject procedureValues = new JSONObject();
				String procedure = bucket.getKey();
				Double average = bucket.get("average").getDoubleValue();
				procedureValues.put("name", procedure);
				procedureValues.put("value", average);
				// Same running maximum as in getProcedureResponseTimes, followed by the same
				// second pass that stamps it onto every element.
				maxAverage = average > maxAverage ? average : maxAverage;
				allProcedures.add(procedureValues);
			}

			for (Iterator<?> it = allProcedures.iterator(); it.hasNext(); ) {
				 JSONObject obj = (JSONObject) it.next();
				 obj.put("max", maxAverage);
			}
			logger.exiting(AdaptersResource.class.getName(), "getProcedureBytesSent", allProcedures.toString());
			return Response.ok().entity(allProcedures.toString()).build();

		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(AdaptersResource.class.getName(), "getProcedureBytesSent", e.getMessage());
			// Failures are logged and converted by ESUtility into the analytics error response.
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Retrieves the percentage of server processing time for adapters.
	 * @param appId The index name in the underlying search engine
	 * @param parameters A JSON object used to filter the data returned
	 * @return The response object in JSON format
	 */
	@GET
	@Path("/getNetworkFlow")
	@Produces({ "application/json" })
	@ApiOperation(value = "retrieves percentage of server processing time, all adapters",
		produces = "application/json",
		notes = "<strong>query</strong> object takes an empty JSON object ({})")
    public Response getNetworkFlow(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
	                               @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		
		logger.entering(NetworkResource.class.getName(), "getNetworkFlow", parameters);
		try {
			logger.entering(NetworkResource.class.getName(), "getNetworkFlow", parameters);
			// Calls getMainStatistics in-process, which sets the flag again and returns
			// NetworkResource's result. Its entity is cast to String and parsed as JSON, so the
			// result depends on the keys that NetworkResource writes.
			parameters.setAdapter(true);
			Response networkStatistics = getMainStatistics(appId, parameters);
			JSONObject networkJson = JSONObject.parse((String)networkStatistics.getEntity());
			JSONObject networkFlow = new JSONObject();
			// If the statistics lack either average, the response is an empty JSON object rather
			// than an error.
			if (networkJson.size() > 0 && networkJson.get("averageRoundtrip") != null && networkJson.get("averageBackendTime") != null) {
			    double avgRoundtripTime = (Double) networkJson.get("averageRoundtrip");
			    double avgServerTime = (Double) networkJson.get("averageBackendTime");
			    double serverTimePercentage = 0.0;
			    // The percentage is computed only for a positive backend time, otherwise it stays
			    // 0.0. For example, averageRoundtrip 200.0 and averageBackendTime 50.0 give
			    // 50/200*100 = 25.0.
			    if (avgServerTime > 0.0) {
			    	serverTimePercentage = avgServerTime / avgRoundtripTime * 100.0;
			    }
			    networkFlow.put("serverTimePercentage", serverTimePercentage);
			}
			logger.exiting(NetworkResource.class.getName(), "getNetworkFlow", networkFlow.toString());
			return Response.ok().entity(networkFlow.toString()).build();
		} catch (Exception e) {
			// A parse failure, a failed cast or an error from the statistics call ends here and
			// becomes the analytics error response.
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(NetworkResource.class.getName(), "getNetworkFlow", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

}
