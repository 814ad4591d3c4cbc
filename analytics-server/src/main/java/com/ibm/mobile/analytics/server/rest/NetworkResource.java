package com.ibm.mobile.analytics.server.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.params.FilterParameters;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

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
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;

/**
 * This class is used to specify the RESTFul APIs being called by the client to get information to
 * display for the Network page
 */
@Path("/network/apps/{appId}")
@Api(value="network", description="API used to query information for the Network page")
public class NetworkResource {

    private static final Logger logger = Logger.getLogger(NetworkResource.class.getName());

    public NetworkResource() {
    }

    @GET
    public Response get() {
        return Response.ok().entity("{}").build();
    }

    /**
     * This function returns a JSON object containing the average server processing time,
     * round trip time and bytes received for the passed in app.
     * Averages that are not greater than 0 are left out.
     *
     * @param appId      Bluemix applicationID or On-Premises Elasticsearch index
     * @param parameters filter properties for return data
     * @return A JSON-formatted list of statistics
     */
    @GET
    @Path("/getStatistics")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value="retrieves average network statistics", produces="application/json")
    public Response getStatistics(@ApiParam(value="if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required=true) @PathParam("appId") String appId,
                                  @ApiParam(value="a json object used to filter properties", required=true) @QueryParam("query") FilterParameters parameters) {

        logger.entering(NetworkResource.class.getName(), "getStatistics", parameters);
        try {

            // Filter built from the query parameters
            BoolFilterBuilder filter = parameters.getFilter();

            // Add a filter for adapter calls
            if(parameters.isAdapter()) {
                filter.must(FilterBuilders.existsFilter("adapterName"));
            }
            FilterAggregationBuilder aggregationFilter = AggregationBuilders
                    .filter("aggregationFilter")
                    .filter(filter);

            // The types being retrieved
            String backendSearchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;

            String SPT_AVG = "SPT_average";
            String RTT_AVG = "RTT_average";
            String BR_AVG = "BR_average";

            // Build search request
            SearchRequestBuilder searchRequest = NodeManager
                    .getClient(appId)
                    .prepareSearch()
                    .setIndices(appId)
                    .setTypes(backendSearchTypes)
                    .setSearchType(SearchType.COUNT)
                    .addAggregation(aggregationFilter
                            .subAggregation(
                                    AggregationBuilders
                                            .avg(SPT_AVG)
                                            .field("serverProcessingTime"))
                            .subAggregation(
                                    AggregationBuilders
                                            .avg(RTT_AVG)
                                            .field("roundTripTime"))
                            .subAggregation(
                                    AggregationBuilders
                                            .avg(BR_AVG)
                                            .field("bytesReceived")));

            // Perform search request
            ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, backendSearchTypes, true);
            ESResponseWrapper.Aggregation filteredAggregations = searchResponse.getAggregations();
            double averageBackend = filteredAggregations.get("aggregationFilter").get(SPT_AVG).getDoubleValue();
            double averageRoundTrip = filteredAggregations.get("aggregationFilter").get(RTT_AVG).getDoubleValue();
            double averageBytesReceived = filteredAggregations.get("aggregationFilter").get(BR_AVG).getDoubleValue();

            JSONObject statistics = new JSONObject();

            if(averageBackend > 0) {
                statistics.put("averageBackendTime", averageBackend);
            }

            if(averageRoundTrip > 0) {
                statistics.put("averageRoundtrip", averageRoundTrip);
            }

            if(averageBytesReceived > 0) {
                statistics.put("averageBytesReceived", averageBytesReceived);
            }

            logger.exiting(NetworkResource.class.getName(), "getStatistics", statistics.toString());
            return Response.ok().entity(statistics.toString()).build();

        } catch (Exception e) {
            // Print Stack-trace and return error to caller
            logger.severe(ESUtility.stackTraceToString(e));
            logger.exiting(NetworkResource.class.getName(), "getStatistics", e.getMessage());
            return ESUtility.getAnalyticsErrorResponse(e);
        }

    }

    /**
     * This functions calls the ES API with the passed in parameters to pull the JSON data.
     * This data is then converted into the desired format and returned to the client.
     *
     * @param appId      Bluemix applicationID or On-Premises Elasticsearch index
     * @param parameters filter properties for return data
     * @return A JSON-formatted list of average server processing times for each day
     */
    @GET
    @Path("/getResponseTimeHistogram")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value="retreives average backend response times per day", produces="application/json")
    public Response getResponseTimeHistogram(@ApiParam(value="if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required=true) @PathParam("appId") String appId,
                                             @ApiParam(value="a json object used to filter properties", required=true) @QueryParam("query") FilterParameters parameters) {

        logger.entering(NetworkResource.class.getName(), "getResponseTimeHistogram", parameters);

        try {

            // Filter built from the query parameters
            BoolFilterBuilder filter = parameters.getFilter();

            // Add a filter for adapter calls
            if(parameters.isAdapter()) {
                filter.must(FilterBuilders.existsFilter("adapterName"));
            }
            FilterAggregationBuilder aggregationFilter = AggregationBuilders
                    .filter("aggregationFilter")
                    .filter(filter);

            // The types being retrieved
            String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;

            // Get the dateHistogram
            DateHistogramBuilder dateHistogram = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");

            // Build search request
            SearchRequestBuilder searchRequest = NodeManager
                    .getClient(appId)
                    .prepareSearch()
                    .setIndices(appId)
                    .setTypes(searchTypes)
                    .setSearchType(SearchType.COUNT)
                    .addAggregation(aggregationFilter
                            .subAggregation(
                                    dateHistogram
                                            .subAggregation(
                                                    AggregationBuilders
                                                            .avg("average")
                                                            .field("serverProcessingTime"))));

            // Perform search request
            ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
            List<ESResponseWrapper.Aggregation> aggregationBuckets = searchResponse.getAggregations().get("aggregationFilter").get("dateHistogram").getBuckets();
            ESUtility.extendHistogram(aggregationBuckets, parameters);

            // For each day, build the JSON returned to the client
            JSONArray allDates = new JSONArray();
            for(ESResponseWrapper.Aggregation agg : aggregationBuckets){

                Long date = agg.getLong("key");
                Double average = agg.get("average").getDoubleValue();

                // If the average is NaN, set it to 0
                if(average.isNaN()) { average = 0.0; }

                // Add the result to the JSON array
                JSONObject thisDay = new JSONObject();
                thisDay.put("average", average);
                thisDay.put("date", date);
                allDates.add(thisDay);
            }

            logger.exiting(NetworkResource.class.getName(), "getResponseTimeHistogram", allDates.toString());
            return Response.ok().entity(allDates.toString()).build();

        } catch (Exception e) {
            // Print Stack-trace and return error to caller
            logger.severe(ESUtility.stackTraceToString(e));
            logger.exiting(NetworkResource.class.getName(), "getResponseTimeHistogram", e.getMessage());
            return ESUtility.getAnalyticsErrorResponse(e);
        }

    }

    /**
     * This function calls the ES API with the passed in parameters to pull the JSON data.
     * This data is then converted into the desired format and returned to the client.
     *
     * @param appId      Bluemix applicationID or On-Premises Elasticsearch index
     * @param parameters filter properties for return data
     * @return A JSON-formatted list of request statistics per adapter and per request URL
     */
    @GET
    @Path("/getAllNetworkRequests")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value="retrieves percentage of server processing time", produces="application/json")
    public Response getAllNetworkRequests(@ApiParam(value="if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required=true) @PathParam("appId") String appId,
                                          @ApiParam(value="a json object used to filter properties", required=true) @QueryParam("query") FilterParameters parameters) {

        logger.entering(NetworkResource.class.getName(), "getAllNetworkRequests", parameters);

        try {

            /* =============== FILTERS ===============
             * Each aggregation gets its own filter built from the query parameters
             */
            BoolFilterBuilder adapterRoundtripFilter = parameters.getFilter()
                    .must(FilterBuilders.existsFilter("inboundTimestamp"))
                    .must(FilterBuilders.existsFilter("outboundTimestamp"));

            BoolFilterBuilder roundtripfilter = parameters.getFilter()
                    .must(FilterBuilders.existsFilter("inboundTimestamp"))
                    .must(FilterBuilders.existsFilter("outboundTimestamp"));

            BoolFilterBuilder filter = parameters.getFilter();

            // The filtered aggregation (picks out the correct docs with the filter)
            FilterAggregationBuilder aggregationfilter = AggregationBuilders
                    .filter("aggregationFilter")
                    .filter(filter);


            BoolFilterBuilder adapterFilter = parameters.getFilter();

            // The filtered aggregation (picks out the correct docs with the filter)
            FilterAggregationBuilder adapterAggregationfilter = AggregationBuilders
                    .filter("aggregationFilter2")
                    .filter(adapterFilter);


            // The script used for the "roundTripTime" calculation
            String scriptQuery = "doc['inboundTimestamp'].value - doc['outboundTimestamp'].value";

            // The types being retrieved
            String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;

            // Build Search request
            SearchRequestBuilder searchRequest = NodeManager
                    .getClient(appId)
                    .prepareSearch()
                    .setIndices(appId)
                    .setTypes(searchTypes)
                    .setSearchType(SearchType.COUNT)
                    .addAggregation(
                            adapterAggregationfilter
                                    .subAggregation(AggregationBuilders
                                            .terms("aggregationFacet")
                                            .field("adapterName").size(200)
                                            .subAggregation(AggregationBuilders
                                                    .avg("responseTime")
                                                    .field("serverProcessingTime"))
                                            .subAggregation(AggregationBuilders
                                                    .avg("bytesReceived")
                                                    .field("bytesReceived"))
                                            .subAggregation(AggregationBuilders
                                                    .terms("procedures")
                                                    .field("procedureName").size(200)
                                                    .subAggregation(AggregationBuilders
                                                            .avg("responseTime")
                                                            .field("serverProcessingTime")))
                                            .subAggregation(AggregationBuilders.filter("roundTripFilter")
                                                    .filter(adapterRoundtripFilter)
                                                    .subAggregation(AggregationBuilders
                                                            .avg("responseTime")
                                                            .field("serverProcessingTime"))
                                                    .subAggregation(AggregationBuilders
                                                            .avg("roundTripTime")
                                                            .script(scriptQuery)))))
                                    .addAggregation(
                                            aggregationfilter
                                                    .subAggregation(AggregationBuilders
                                                            .terms("aggregationFacet")
                                                            .field("inboundRequestURL").size(200)
                                                            .subAggregation(AggregationBuilders
                                                                    .avg("responseTime")
                                                                    .field("serverProcessingTime"))
                                                            .subAggregation(AggregationBuilders
                                                                    .avg("bytesReceived")
                                                                    .field("bytesReceived"))
                                                            .subAggregation(AggregationBuilders
                                                                    .filter("roundTripFilter")
                                                                    .filter(roundtripfilter)
                                                                    .subAggregation(AggregationBuilders
                                                                            .avg("responseTime")
                                                                            .field("serverProcessingTime"))
                                                                    .subAggregation(AggregationBuilders
                                                                            .avg("roundTripTime")
                                                                            .script(scriptQuery)))));

            // Perform the request and retreive the result
            ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);

            ESResponseWrapper.Aggregation adapterAggFilter = searchResponse.getAggregations().get("aggregationFilter2");
            ESResponseWrapper.Aggregation termsAdapterFilter = adapterAggFilter.get("aggregationFacet");

            List<ESResponseWrapper.Aggregation> adapterTermsBuckets = termsAdapterFilter.getBuckets();

            // Convert the result to the correct format
            // Put each one into the JSON Object
            JSONArray allRequests = new JSONArray();
            for(ESResponseWrapper.Aggregation termBucket : adapterTermsBuckets){
                // Create JSON Object for this one
                JSONObject thisRequest = new JSONObject();

                // Storing the parts of the filter in variables
                // Easier to keep track of what is what
                // Double as the result is a double
                String adapterName = termBucket.getKey();
                ESResponseWrapper.Aggregation responseTime = termBucket.get("responseTime");
                ESResponseWrapper.Aggregation bytesReceived = termBucket.get("bytesReceived");
                Long numRequests = termBucket.getDocCount();

                ESResponseWrapper.Aggregation roundTripFilter = termBucket.get("roundTripFilter");
                ESResponseWrapper.Aggregation roundTripTime = roundTripFilter.get("roundTripTime");
                ESResponseWrapper.Aggregation roundTripResponseTime = roundTripFilter.get("responseTime");

                // These are contained in the aggregation object and will need to be extracted
                Double responseTimeValue = responseTime.getDoubleValue();
                Double bytesReceivedValue = bytesReceived.getDoubleValue();
                Double roundTripTimeValue = roundTripTime.getDoubleValue();
                Double roundTripResponseValue = roundTripResponseTime.getDoubleValue();

                //if the value is NaN set it to 0
                if(Double.isNaN(responseTimeValue)) { responseTimeValue = 0.0; }
                if(Double.isNaN(bytesReceivedValue)) { bytesReceivedValue = 0.0; }
                if(Double.isNaN(roundTripTimeValue)) { roundTripTimeValue = 0.0;}
                if(Double.isNaN(roundTripResponseValue)) { roundTripResponseValue = 0.0; }

                JSONArray procedureArray = new JSONArray();
                ESResponseWrapper.Aggregation procedureFilter = termBucket.get("procedures");
                for (ESResponseWrapper.Aggregation procedureBucket : procedureFilter.getBuckets()) {

                    JSONObject procedureObject = new JSONObject();

                    ESResponseWrapper.Aggregation procedureResponseTime = procedureBucket.get("responseTime");

                    Double procedureResponseTimeValue = procedureResponseTime.getDoubleValue();

                    //if the response time is NaN set it to 0
                    if (Double.isNaN(procedureResponseTimeValue)) {
                        procedureResponseTimeValue = 0.0;
                    }

                    procedureObject.put("name", procedureBucket.getKey());
                    procedureObject.put("responseTime", procedureResponseTimeValue);
                    procedureObject.put("numRequests", procedureBucket.getDocCount());
                    procedureArray.add(procedureObject);
                }

                // Add the stuff to the object
                thisRequest.put("name", adapterName);
                thisRequest.put("responseTime", responseTimeValue);
                thisRequest.put("bytesReceived", bytesReceivedValue);
                thisRequest.put("numRequests", numRequests);
                thisRequest.put("roundtripTime", roundTripTimeValue);
                thisRequest.put("procedures", procedureArray);

                // Add the object to the list
                allRequests.add(thisRequest);
            }

            ESResponseWrapper.Aggregation aggFilter = searchResponse.getAggregations().get("aggregationFilter");
            ESResponseWrapper.Aggregation termsFilter = aggFilter.get("aggregationFacet");

            // Get the "buckets" for the request URLs, there will be:
            // key (request URL)
            // doc_count (number of calls)
            // and the sub-aggregations
            List<ESResponseWrapper.Aggregation> termsBuckets = termsFilter.getBuckets();

            // Convert the result to the correct format
            // Put each one into the JSON Object
            for(ESResponseWrapper.Aggregation termsBucket : termsBuckets){
                // Create JSON Object for this one
                JSONObject thisRequest = new JSONObject();

                // Storing the parts of the filter in variables
                // Easier to keep track of what is what
                // Double as the result is a double
                String requestURL = termsBucket.getKey();
                ESResponseWrapper.Aggregation responseTime = termsBucket.get("responseTime");
                ESResponseWrapper.Aggregation bytesReceived = termsBucket.get("bytesReceived");
                Long numRequests = termsBucket.getDocCount();

                ESResponseWrapper.Aggregation roundTripFilter = termsBucket.get("roundTripFilter");
                ESResponseWrapper.Aggregation roundTripTime = roundTripFilter.get("roundTripTime");
                ESResponseWrapper.Aggregation roundTripResponseTime = roundTripFilter.get("responseTime");

                // These are contained in the aggregation object and will need to be extracted
                Double responseTimeValue = responseTime.getDoubleValue();
                Double bytesReceivedValue = bytesReceived.getDoubleValue();
                Double roundTripTimeValue = roundTripTime.getDoubleValue();
                Double roundTripResponseValue = roundTripResponseTime.getDoubleValue();

                //if the value is NaN set it to 0
                if(Double.isNaN(responseTimeValue)) { responseTimeValue = 0.0; }
                if(Double.isNaN(bytesReceivedValue)) { bytesReceivedValue = 0.0; }
                if(Double.isNaN(roundTripTimeValue)) { roundTripTimeValue = 0.0;}
                if(Double.isNaN(roundTripResponseValue)) { roundTripResponseValue = 0.0; }

                // Add the stuff to the object
                thisRequest.put("name", requestURL);
                thisRequest.put("responseTime", responseTimeValue);
                thisRequest.put("bytesReceived", bytesReceivedValue);
                thisRequest.put("numRequests", numRequests);
                thisRequest.put("roundtripTime", roundTripTimeValue);

                // Add the object to the list
                allRequests.add(thisRequest);
            }
            logger.exiting(NetworkResource.class.getName(), "getAllNetworkRequests", allRequests.toString());
            // Return the requests as a JSON string to the client
            return Response.ok().entity(allRequests.toString()).build();

        } catch (Exception e) {
            // Print Stack-trace and return error to caller
            logger.severe(ESUtility.stackTraceToString(e));
            logger.exiting(NetworkResource.class.getName(), "getAllNetworkRequests", e.getMessage());
            return ESUtility.getAnalyticsErrorResponse(e);
        }

    }
}
