package com.ibm.mobile.analytics.server.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.ServerPushNotificationsConstants;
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
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;

/**
 * This class is used to specify the RESTful APIs being called by the client for the push page
 */
@Path("/push/apps/{appId}")
@Api(value="push", description="API used to query information for the Push page")
public class PushResource {

    private static final Logger logger = Logger.getLogger(PushResource.class.getName());

    public PushResource() {
    }

    @GET
    public Response get() {
        return Response.ok().entity("{}").build();
    }

    /**
     * This function returns the daily notification hit count for the given app
     * The data is returned in the form of a histogram.
     *
     * @param appId      Bluemix applicationID or On-Premises Elasticsearch index
     * @param parameters filter properties for return data
     * @return a list of notification hits histogram with the key as the days and values being the counts
     */
    @GET
    @Path("/getPushHistogram")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value="retrieves the number of notification hits per day", produces="application/json")
    public Response getPushHistogram(@ApiParam(value="if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required=true) @PathParam("appId") String appId,
                                     @ApiParam(value="a json object used to filter properties", required=true) @QueryParam("query") FilterParameters parameters) {

        logger.entering(PushResource.class.getName(), "getPushHistogram", parameters);

        try {

            // Filter built from the query parameters
            BoolFilterBuilder filter = parameters.getFilter();

            // Add the filter to the filtered aggregation
            FilterAggregationBuilder aggregationFilter = AggregationBuilders
                    .filter("aggregationFilter")
                    .filter(filter);

            // The types being retrieved
            String searchTypes = ServerPushNotificationsConstants.MAPPING_TYPE;

            // Find the number of notification hits per day
            DateHistogramBuilder aggregation = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");

            // Make the search request
            SearchRequestBuilder searchRequest = NodeManager
                    .getClient(appId).prepareSearch()
                    .setIndices(appId)
                    .setTypes(searchTypes)
                    .setSearchType(SearchType.COUNT)
                    .addAggregation(aggregationFilter.subAggregation(aggregation));

            // Execute the search request
            ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);

            // Retrieve and convert the date histogram
            ESResponseWrapper.Aggregation aggregationFilterResult = searchResponse.getAggregations().get("aggregationFilter");
            ESResponseWrapper.Aggregation histogram = aggregationFilterResult.get("dateHistogram");
            List<ESResponseWrapper.Aggregation> buckets = histogram.getBuckets();

            // Extend the histogram
            ESUtility.extendHistogram(buckets, parameters);

            // Build the response for the client and insert the information retrieved from ES
            JSONArray resultArray = new JSONArray();
            for (ESResponseWrapper.Aggregation bucket : buckets) {

                // Get the date (key) and the number of notification hits (doc_count)
                String date = bucket.getLong("key").toString();
                Long count = bucket.getLong("doc_count");

                // Build JSON for the result
                JSONObject thisDay = new JSONObject();
                thisDay.put("date", date);
                thisDay.put("count", count);

                // Add the result to the array
                resultArray.add(thisDay);
            }

            // Return the numbers as a JSON string to the client
            logger.exiting(PushResource.class.getName(), "getPushHistogram", resultArray.toString());
            return Response.ok().entity(resultArray.toString()).build();

        } catch (Exception e) {
            // Print Stack-trace and return error to caller
            logger.severe(ESUtility.stackTraceToString(e));
            logger.exiting(PushResource.class.getName(), "getPushHistogram", e.getMessage());
            return ESUtility.getAnalyticsErrorResponse(e);
        }

    }

    /**
     * This function queries the ES for the number of Notification hits per mediator.
     * A generic facet is used with the search query
     *
     * @param appId      Bluemix applicationID or On-Premises Elasticsearch index
     * @param parameters filter properties for return data
     * @return a list of the mediators with the values being the number of notification hits for that mediator
     */
    @GET
    @Path("/getMediatorUsage")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value="retrieves the number of notification hits per mediator", produces="application/json")
    public Response getMediatorUsage(@ApiParam(value="if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required=true) @PathParam("appId") String appId,
                                     @ApiParam(value="a json object used to filter properties", required=true) @QueryParam("query") FilterParameters parameters) {

        logger.entering(PushResource.class.getName(), "getMediatorUsage", parameters);


        try {

        // Filter built from the query parameters
        BoolFilterBuilder nestedFilter = parameters.getFilter();

        JSONArray facetArray = ESUtility.genericFacet(appId, ServerPushNotificationsConstants.MAPPING_TYPE, "mediator", nestedFilter);

        // Return the facet as a JSON string to the client
        return Response.ok().entity(facetArray.toString()).build();

    } catch (Exception e) {
        // Print Stack-trace and return error to caller
        logger.severe(ESUtility.stackTraceToString(e));
        return ESUtility.getAnalyticsErrorResponse(e);
    }

    }
}
