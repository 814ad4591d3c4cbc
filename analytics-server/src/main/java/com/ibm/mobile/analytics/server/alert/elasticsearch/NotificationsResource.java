/*
 * Serves JAX-RS endpoints that read and change alert notification documents in an Elasticsearch
 * index named by the appId path segment, under the notification mapping type. Each endpoint gets
 * its client from NodeManager for that appId and reads results through ESUtility and
 * ESResponseWrapper. Notifications are grouped into alert logs, one per alert definition id and
 * day. The list endpoint pages through day and definition buckets, while the single-log, delete
 * and mark-read endpoints pick one log with the shared day-and-id filter from
 * buildAlertLogFilters. Each path that writes refreshes the index afterwards so the next read sees
 * the change, and the bulk delete calls the list endpoint to report the remaining total.
 */
package com.ibm.mobile.analytics.server.alert.elasticsearch;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.AlertNotificationConstants;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.ESResponseWrapper;
import com.ibm.mobile.analytics.server.rest.ESUtility;
import com.ibm.mobile.analytics.server.rest.params.BulkDeleteParameters;
import com.ibm.mobile.analytics.server.rest.params.FilterParameters;
import com.ibm.mobile.analytics.server.rest.params.SearchQuery;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.index.query.TermFilterBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.aggregations.metrics.max.MaxBuilder;
import org.elasticsearch.search.aggregations.metrics.sum.SumBuilder;

/**
 * The root path carries the appId, which every method uses both to choose the client and as the
 * index name. The class keeps no per-request state; its only field is the shared logger.
 */
@Path("/notifications/apps/{appId}")
@Api(value = "notifications", description = "API to see and edit alert notifications")
public class NotificationsResource {
    /**
     * Used for entering and exiting traces in getAlertLogs and for severe stack traces in every
     * catch block.
     */
    private final static Logger logger = Logger.getLogger(NotificationsResource.class.getName());

    /**
     * Lists alert logs for a date range, one per (day, definition id) pair. Days come newest
     * first, and within a day the definition with the most recent notification comes first. One
     * search returns only aggregations, and paging is done in memory over those pairs. As a
     * result, totalAlertLogs and totalUnreadCount cover every pair, not only the returned page.
     * Any exception is turned into the analytics error response.
     */
    @GET
    @Path("/getAlertLogs")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets list of alert logs",
                  notes = "<strong>required</strong> fields in <strong>query parameter</strong>:\n" +
                          "{\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"page\": page number, starting at 0,\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"pageSize\": entries per page,\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"startDate\": \"\",\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"endDate\": \"\",\n" +
                          "}\n\n<strong>returns</strong> a page of alert logs:\n" +
                          "{\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"totalAlertLogs\": 87,\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"alertLogs\": [\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"count\": 12,\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"alertDefinitionId\": \"89b928dc-4282-4922-9109-b38e1b98b842\",\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"unreadCount\": 0,\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"alertDefinitionName\": \"ad1 Title\",\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"day\": 1435881600000,\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"eventType\": \"Network\"\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}, ...\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;],\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"totalUnreadCount\": 348\n}"
                          )
    public Response getAlertLogs(
            @ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
            @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) {
        try {
            // The entering and exiting traces bracket the method, and the catch block logs its own
            // exiting entry so the trace is closed on failure too.
            logger.entering(NotificationsResource.class.getName(), "getAlertLogs", parameters);
            // Without the query parameter there is no date range or paging, so the request is
            // rejected with 400 before any search.
            if (parameters == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            BoolFilterBuilder dateRangeFilter = parameters.getRangeFilter();
            // match_all inside the range filter means only documents in the date range feed the
            // aggregations. Scoring does not matter because no hits are returned.
            FilteredQueryBuilder filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), dateRangeFilter);

            // aggregations
            DateHistogramBuilder dayHistogram = ESUtility.getDateHistogram(DateHistogram.Interval.DAY, Histogram.Order.KEY_DESC, "timestamp", "byDayAgg");
            // Gives one bucket per alert definition id inside each day bucket.
            TermsBuilder defIdAgg = AggregationBuilders.terms("byAlertId").field("alert.id");
            // Counts the documents whose read flag is false within each definition bucket; the sum
            // nested under it gives the unread offenders total.
            FilterAggregationBuilder unreadStatusFilter = AggregationBuilders.filter("unreadCount").filter(new TermFilterBuilder("read", false));
            // The same sum builder is attached twice below, once under the unread filter and once
            // directly under the definition bucket. Each level therefore exposes its own
            // "offendersCount" value.
            SumBuilder offendersCountAgg = AggregationBuilders.sum("offendersCount").field("offendersCount");
            // sort by recency
            MaxBuilder latestOccurrence = AggregationBuilders.max("max").field("timestamp");
            // Orders definition buckets by the "max" timestamp sub-aggregation, descending. That
            // max must be attached as a sub-aggregation, which the next line does, for the order
            // to resolve.
            Terms.Order timeDescOrder = Terms.Order.aggregation("max", false);
            defIdAgg.order(timeDescOrder).subAggregation(latestOccurrence);
            defIdAgg.subAggregation(unreadStatusFilter.subAggregation(offendersCountAgg));
            defIdAgg.subAggregation(offendersCountAgg);
            
            // Title and event types are read back below with getKeySingleBucket, and only for
            // entries that fall inside the page.
            TermsBuilder titleAgg = AggregationBuilders.terms("title").field("alert.title");
            TermsBuilder eventTypeAgg = AggregationBuilders.terms("eventTypes").field("alert.input.eventTypes");
            defIdAgg.subAggregation(titleAgg);
            defIdAgg.subAggregation(eventTypeAgg);
            // The nesting is day, then definition id, then max, unread filter with sum, sum, title
            // and eventTypes. The parsing loop below walks this same path by the names given here.
            dayHistogram.subAggregation(defIdAgg);
            // search
            SearchRequestBuilder searchReq = NodeManager.getClient(appId).prepareSearch(appId).setTypes(AlertNotificationConstants.MAPPING_TYPE).setSearchType(SearchType.COUNT)
                    .setQuery(filteredQuery).addAggregation(dayHistogram);
            // The COUNT search type returns no hits, only totals and aggregations, which is all
            // this method reads.
            ESResponseWrapper response = ESUtility.performSearchRequest(searchReq, appId, AlertNotificationConstants.MAPPING_TYPE, true);
            // get results
            JSONObject resultsJson = new JSONObject();
            // page and pageSize define a half-open window over the running index of (day,
            // definition) pairs. For example, page 2 with pageSize 10 gives start 20 and end 30,
            // so pairs 20 through 29 are emitted. A pageSize of 0 makes the window empty while the
            // totals are still computed.
            int startIndex = parameters.getPage() * parameters.getPageSize();
            int endIndex = startIndex + parameters.getPageSize();
            long totalAlertLogs = 0;
            long totalUnreadCount = 0;
            JSONArray alertLogs = new JSONArray();
            ESResponseWrapper.Aggregation aggs = response.getAggregations();
            // Day buckets arrive newest first because of KEY_DESC, so the running index counts in
            // that order.
            List< ESResponseWrapper.Aggregation> byDayBuckets = aggs.get("byDayAgg").getBuckets();
            for (ESResponseWrapper.Aggregation dayBucket : byDayBuckets) {
                long dayTimestamp = dayBucket.getLong("key");
                List<ESResponseWrapper.Aggregation> byIdBuckets = dayBucket.get("byAlertId").getBuckets();
                for (ESResponseWrapper.Aggregation idBucket : byIdBuckets) {
                    String defId = idBucket.getKey();
                    // The unread value is the larger of the unread document count and the unread
                    // offenders sum. For example, 2 unread documents whose offendersCount sums to
                    // 5 give 5. The sum is looked up only when there is at least one unread
                    // document.
                    long unreadCount = idBucket.get("unreadCount").getDocCount();
                    if (unreadCount > 0) {
                        long unreadOffendersCount = idBucket.get("unreadCount").get("offendersCount").getDoubleValue().longValue();
                        if (unreadOffendersCount > unreadCount) {
                            unreadCount = unreadOffendersCount;
                        }
                    }
                    // Same rule for the total: 3 documents with offendersCount summing to 7 give a
                    // count of 7, while a sum of 2 keeps 3. longValue truncates the double sum.
                    long count = idBucket.getDocCount();
                    long offendersCount = idBucket.get("offendersCount").getDoubleValue().longValue();
                    if (offendersCount > count) {
                        count = offendersCount;
                    }
                    // Unread counts add up for every pair, including those outside the requested
                    // page.
                    totalUnreadCount += unreadCount;
                    // Only pairs inside the window are built into JSON, so the title and event
                    // type lookups happen just for returned entries.
                    if (totalAlertLogs >= startIndex && totalAlertLogs < endIndex) {
                        String title = idBucket.getKeySingleBucket("title");
                        String eventType = idBucket.getKeySingleBucket("eventTypes");
                        JSONObject log = new JSONObject();
                        log.put("day", dayTimestamp);
                        log.put("count", count);
                        log.put("unreadCount", unreadCount);
                        log.put("alertDefinitionId", defId);
                        log.put("alertDefinitionName", title);
                        log.put("eventType", eventType);
                        alertLogs.add(log);
                    }
                    // The index is incremented after the window test, so the first pair has index
                    // 0.
                    totalAlertLogs += 1;
                }
            }
            resultsJson.put("totalUnreadCount", totalUnreadCount);
            resultsJson.put("totalAlertLogs", totalAlertLogs);
            resultsJson.put("alertLogs", alertLogs);
            // The trace logs the serialized body, and the same serialization is done again for the
            // response.
            logger.exiting(NotificationsResource.class.getName(), "getAlertLogs", ESUtility.serializeJSONObject(resultsJson));
            // The body is a serialized String entity; bulkDeleteAlertLogs depends on this when it
            // casts getEntity() to String and parses it.
            return Response.ok().entity(ESUtility.serializeJSONObject(resultsJson)).build();
        } catch (Exception e) {
            // The full stack trace goes to the severe log, while the client receives whatever
            // getAnalyticsErrorResponse builds from the exception.
            logger.severe(ESUtility.stackTraceToString(e));
            logger.exiting(NotificationsResource.class.getName(), "getAlertLogs", e.getMessage());
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }

    /**
     * Returns one alert log: every notification for a definition id in the 24-hour window that
     * starts at the given day timestamp. The log is split into hourly entries, each with its
     * minute timestamps and offenders. A single search fetches one hit for the definition body,
     * plus the unread filter and the hour and minute histograms.
     */
    @GET
    @Path("/getAlertLog/{definitionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the notifications for an alert log",
                  notes = "<strong>required</strong> field in <strong>query parameter</strong>:\n" +
                          "{\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"day\": midnight timestamp of alert log day\n" +
                          "}\n\n" +
                          "<strong>returns</strong> an Alert Log object, which is all alert notifications, as defined by an alert definition, for one day:\n" +
                          "{\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"timestamps\": [ 1436054400000, ... ],\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"count\": 12,\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"unreadCount\": 12,\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"day\": 1436054400000,\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"alertDefinition\": { ... },\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"alerts\": [\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"count\": 4,\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"effectiveHour\": 1436054400000,\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"timestamps\": [ 1436054400000, ... ],\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"offenders\": [ {\"timestamp\": 1436054400000, \"name\": \"\", \"threshold\": 0.0}, ... ]\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}, ...\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;]\n" +
                          "}\n\n" +
                          "<strong>offenders</strong> lists the cause of the notification." +
                          " Ex: for application logs, it'll list all applications that caused that notification to trigger."
                          )
    public Response getAlertLog(
            @ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId, 
            @ApiParam(value = "ID of the alert definition", required = true) @PathParam("definitionId") String definitionId,
            @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) {
        try {
            // A missing or zero day is rejected with 400, because the day is the start of the
            // window.
            if (parameters == null || parameters.getDay() == null || parameters.getDay() == 0l) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            long day = parameters.getDay();
            BoolFilterBuilder filters = buildAlertLogFilters(day, definitionId);
            FilteredQueryBuilder filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filters);

            TermFilterBuilder readStatusFilter = new TermFilterBuilder("read", false);
            // This top-level filter aggregation's document count is the number of unread
            // notifications in this log.
            FilterAggregationBuilder aggReadStatusFilter = AggregationBuilders.filter("unreadCount").filter(readStatusFilter);
            DateHistogramBuilder hourlyAgg = ESUtility.getDateHistogram(DateHistogram.Interval.HOUR, Histogram.Order.KEY_ASC, "timestamp", "byHour");
            DateHistogramBuilder minuteAgg = ESUtility.getDateHistogram(DateHistogram.Interval.MINUTE, Histogram.Order.KEY_ASC, "timestamp", "byMinute");
            // A terms aggregation over a script on _source.offenders gives one bucket per distinct
            // offenders value, with a string key that is parsed below.
            TermsBuilder offendersAgg = AggregationBuilders.terms("offendersAgg").script("_source.offenders");
            minuteAgg.subAggregation(offendersAgg);
            // The nesting is hour, then minute, then offenders. Both histograms are ascending, so
            // hours and timestamps come out oldest first.
            hourlyAgg.subAggregation(minuteAgg);

            // setSize(1) fetches one hit, whose _source supplies alertDefinition; all counts come
            // from totals and aggregations instead.
            SearchRequestBuilder searchReq = NodeManager.getClient(appId).prepareSearch(appId).setTypes(AlertNotificationConstants.MAPPING_TYPE).setQuery(filteredQuery).setSize(1)
                    .addAggregation(aggReadStatusFilter).addAggregation(hourlyAgg);

            ESResponseWrapper response = ESUtility.performSearchRequest(searchReq, appId, AlertNotificationConstants.MAPPING_TYPE, false);

            // When no notification matches, the method returns 404 with an empty JSON object. This
            // check comes before hitsList.get(0) is read below.
            if (0 == ((Long) response.get("hits").toJSONObject().get("total")).longValue()) {
                return Response.status(Response.Status.NOT_FOUND).entity("{}").build();
            }
            JSONObject resultJson = new JSONObject();
            resultJson.put("day", day);

            JSONObject hits = (JSONObject) response.get("hits").toJSONObject();
            // count is the raw number of notification documents, unlike getAlertLogs, which can
            // raise the count to the offenders sum.
            resultJson.put("count", hits.get("total"));

            ESResponseWrapper.Aggregation aggs = response.getAggregations();
            resultJson.put("unreadCount", aggs.get("unreadCount").getDocCount());

            List<ESResponseWrapper.Aggregation> hitsList = response.get("hits").getHits();
            JSONObject hit = hitsList.get(0).toJSONObject();
            // The alert definition is copied from the single hit's _source.alert. Every hit here
            // matches the same alert.id term.
            JSONObject alertDef = (JSONObject) ((JSONObject) hit.get("_source")).get("alert");
            resultJson.put("alertDefinition", alertDef);

            JSONArray alerts = new JSONArray();
            JSONArray allTimestamps = new JSONArray();
            ESResponseWrapper.Aggregation byHourAgg = aggs.get("byHour");
            for (ESResponseWrapper.Aggregation hourBucket : byHourAgg.getBuckets()) {
                JSONObject hourObj = new JSONObject();
                // effectiveHour is the hour bucket key, and count is that bucket's document count.
                hourObj.put("effectiveHour", hourBucket.getLong("key"));
                hourObj.put("count", hourBucket.getDocCount());
                JSONArray timestamps = new JSONArray();
                JSONArray offenders = new JSONArray();
                ESResponseWrapper.Aggregation byMinuteAgg = hourBucket.get("byMinute");
                for (ESResponseWrapper.Aggregation minuteBucket : byMinuteAgg.getBuckets()) {
                    // Each minute key goes into both the hour's list and the log-wide list. The
                    // top-level timestamps array is therefore every hour's minute keys in
                    // ascending order.
                    long minuteTimestamp = minuteBucket.getLong("key");
                    timestamps.add(minuteTimestamp);
                    allTimestamps.add(minuteTimestamp);
                    List<ESResponseWrapper.Aggregation> offendersBucket = minuteBucket.get("offendersAgg").getBuckets();
                    for (ESResponseWrapper.Aggregation off : offendersBucket) {
                        String offStr = (String) off.toJSONObject().get("key");
                        // the key is a map rendered as "{name=threshold, ...}"
                        String[] offArr = offStr.replaceAll("[{}]", "").split("[=,]");
                        // An empty map renders as "{}", which leaves a single empty element after
                        // splitting, so it is skipped.
                        if (offArr.length < 2) {
                            continue;
                        }
                        for (int i = 0; i < offArr.length; i += 2) {
                            JSONObject offJson = new JSONObject();
                            // Each offender is tagged with its minute bucket key, not the
                            // notification's exact timestamp.
                            offJson.put("timestamp", minuteTimestamp);
                            offJson.put("name", offArr[i].trim());
                            offJson.put("threshold", Double.valueOf(offArr[i + 1].trim()));
                            offenders.add(offJson);
                        }
                    }
                }
                hourObj.put("timestamps", timestamps);
                hourObj.put("offenders", offenders);
                alerts.add(hourObj);
            }
            resultJson.put("alerts", alerts);
            resultJson.put("timestamps", allTimestamps);
            return Response.ok().entity(ESUtility.serializeJSONObject(resultJson)).build();
        } catch (Exception e) {
            logger.severe(ESUtility.stackTraceToString(e));
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }

    /**
     * Removes every notification for the definition in the day window with a delete-by-query, then
     * refreshes the index so later reads no longer see them. It answers 200 with no body.
     */
    @DELETE
    @Path("/deleteAlertLog/{definitionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete an existing alert log",
                  notes = "<strong>required</strong> field in <strong>query parameter</strong>:\n" +
                          "{\n" +
                          "&nbsp;&nbsp;&nbsp;&nbsp;\"day\": midnight timestamp of alert log day\n" +
                          "}"
                  )
    public Response deleteAlertLog(
            @ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
            @ApiParam(value = "ID of the alert definition", required = true) @PathParam("definitionId") String definitionId,
            @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) {
        try {
            // Same day check as getAlertLog: a missing or zero day gives 400.
            if (parameters == null || parameters.getDay() == null || parameters.getDay() == 0l) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            BoolFilterBuilder filters = buildAlertLogFilters(parameters.getDay(), definitionId);
            FilteredQueryBuilder filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filters);
            NodeManager.getClient(appId).prepareDeleteByQuery().setIndices(appId).setTypes(AlertNotificationConstants.MAPPING_TYPE).setQuery(filteredQuery).execute().actionGet();
            // Without this refresh, a list or count request made right after could still see the
            // deleted documents until the index refreshes on its own.
            NodeManager.getClient(appId).admin().indices().refresh(new RefreshRequest(appId)).actionGet();
            return Response.status(Response.Status.OK).build();
        } catch (Exception e) {
            logger.severe(ESUtility.stackTraceToString(e));
            return ESUtility.getAnalyticsErrorResponse(e);
        }

    }

    /**
     * Deletes with the filter that BulkDeleteParameters builds from the delete list, refreshes the
     * index, and then returns only totalAlertLogs as recomputed by getAlertLogs.
     */
    @DELETE
    @Path("/bulkDeleteAlertLogs")
    @ApiOperation(value = "Delete alert logs in bulk",
                  notes = "The accepted query parameter has the following structure for its value:\n\n" +
                          "{\n" +
                          "\t\"deleteParameters\": [\n" +
                          "\t\t{ \n" +
                          "\t\t\t\"alertId\": \"(id of the alert definition)\",\n" +
                          "\t\t\t\"day\": (the timestamp of alert log day)\n" +
                          "\t\t}\n" +
                          "\t]\n" +
                          "}\n\n" +
                          "returns the total alert logs count after the deletion\n\n" +
                          "{\n" +
                          "\t\"totalAlertLogs\": \n" +
                          "}"
                  )
    public Response bulkDeleteAlertLogs(
            @ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
            @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") BulkDeleteParameters parameters){
        try {
            // An empty or missing delete list is rejected, so the request never runs a delete-by-query with
            // an empty filter.
            if (parameters == null || parameters.getDeleteParameters() == null || parameters.getDeleteParameters().size() == 0)
                return Response.status(Response.Status.BAD_REQUEST).build();

            FilteredQueryBuilder filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), parameters.getFilter());
            NodeManager.getClient(appId).prepareDeleteByQuery().setIndices(appId).setTypes(AlertNotificationConstants.MAPPING_TYPE).setQuery(filteredQuery).execute().actionGet();
            NodeManager.getClient(appId).admin().indices().refresh(new RefreshRequest(appId) ).actionGet();
            // No dates are set on this query. Page 0 with pageSize 0 gives the window [0, 0), so
            // alertLogs comes back empty and only the totals are computed.
            SearchQuery params = new SearchQuery();
            params.setPage(0); 
            params.setPageSize(0);
            // The refresh above makes this count leave out the logs just deleted.
            Response response = getAlertLogs(appId, params);
            // The string body from getAlertLogs is parsed back into JSON, and the unread total and
            // empty list are removed so the response holds only totalAlertLogs.
            JSONObject entity = (JSONObject) JSONObject.parse( (String)response.getEntity() );
            entity.remove("alertLogs");
            entity.remove("totalUnreadCount");
            return Response.ok().entity(ESUtility.serializeJSONObject(entity)).build();
        } catch (Exception e) {
            logger.severe(ESUtility.stackTraceToString(e));
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }

    /**
     * Counts unread notifications in the range from FilterParameters. The count is the larger of
     * the unread document count and the summed offendersCount, the same rule getAlertLogs applies
     * per log.
     */
    @GET
    @Path("/getUnreadCount")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get number of unread notifications",
                  notes = "<strong>returns</strong> the number of unread notifications\n\n" +
                          "{\n" +
                          "\t\"count\": 0\n" +
                          "}"
                          )
    public Response getUnreadCount(
            @ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
            @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
        try {
            if (parameters == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            BoolFilterBuilder filter = parameters.getRangeFilter();
            // Adds a read=false term to the bool filter returned by getRangeFilter, so both the
            // date range and the unread flag must hold.
            filter.must(FilterBuilders.termFilter("read", Boolean.valueOf(false)));
            FilteredQueryBuilder filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filter);
            SumBuilder offendersAgg = AggregationBuilders.sum("offendersAgg").field("offendersCount");
            SearchRequestBuilder searchReq = NodeManager.getClient(appId)
                    .prepareSearch().setIndices(appId).setTypes(AlertNotificationConstants.MAPPING_TYPE).setQuery(filteredQuery).setSearchType(SearchType.COUNT).addAggregation(offendersAgg);
            ESResponseWrapper response = ESUtility.performSearchRequest(searchReq, appId, AlertNotificationConstants.MAPPING_TYPE, true);
            long totalNotifDocs = response.getHitsTotal();
            ESResponseWrapper.Aggregation offenders = response.getAggregations().get("offendersAgg");
            long totalOffenders = offenders.getDoubleValue().longValue();
            // For example, 4 unread documents whose offenders sum to 9 give 9, and a sum of 0
            // gives 4. The sum is truncated to a long first.
            long totalUnread = totalOffenders >= totalNotifDocs ? totalOffenders : totalNotifDocs;
            JSONObject json = new JSONObject();
            json.put("count", totalUnread);
            String jsonString = ESUtility.serializeJSONObject(json);
            // The serialized JSON string is passed straight to Response.ok as the entity.
            return Response.ok(jsonString).build();
        } catch (Exception e) {
            logger.severe(ESUtility.stackTraceToString(e));
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }

    /**
     * Sets read to true on the unread notifications of one alert log using bulk partial updates,
     * then refreshes the index so unread counts drop at once.
     */
    @PUT
    @Path("/markRead/{definitionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Mark an alert log read", notes = "<strong>required</strong> field in <strong>query parameter</strong>:\n" +
                                                            "{\n" +
                                                            "&nbsp;&nbsp;&nbsp;&nbsp;\"day\": midnight timestamp of alert log day\n" +
                                                            "}")
    public Response markRead(
            @ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
            @ApiParam(value = "ID of the alert definition", required = true) @PathParam("definitionId") String definitionId,
            @ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) {
        try {
            if (parameters == null || parameters.getDay() == null || parameters.getDay() == 0l) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // get the ids of the notifications to be marked
            BoolFilterBuilder filters = buildAlertLogFilters(parameters.getDay(), definitionId);
            // Searching only read=false documents keeps notifications that are already read out of
            // the update set.
            filters.must(FilterBuilders.termFilter("read", Boolean.valueOf(false)));
            FilteredQueryBuilder filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filters);
            // setSize(300) caps the hits per call, so one request updates at most 300
            // notifications. getTotalHits still counts every match.
            SearchResponse searchResponse = NodeManager.getClient(appId).prepareSearch().setIndices(appId).setTypes(AlertNotificationConstants.MAPPING_TYPE).setSize(300).setQuery(filteredQuery).execute()
                    .actionGet();
            // With no unread matches the method answers 200 right away, without building a bulk
            // request.
            if (searchResponse.getHits().getTotalHits() < 1) {
                return Response.ok().build();
            }
            // mark them all
            BulkRequestBuilder bulkRequest = NodeManager.getClient(appId).prepareBulk();
            for (SearchHit hit : searchResponse.getHits().getHits()) {
                JSONObject json;
                try {
                    // A hit whose source cannot be parsed is skipped rather than failing the whole
                    // request.
                    json = JSONObject.parse(hit.getSourceAsString());
                } catch (IOException e) {
                    continue;
                }
                // The source's read flag is checked again, and only documents still unread get an
                // update.
                if (! (Boolean) json.get("read")) {
                    // The partial document update sets only the read field, leaving the rest of
                    // the notification untouched.
                    UpdateRequestBuilder updateRequest = NodeManager.getClient(appId).prepareUpdate(appId, AlertNotificationConstants.MAPPING_TYPE, hit.getId())
                            .setDoc("read", Boolean.valueOf(true));
                    bulkRequest.add(updateRequest);
                }
            }
            // execute the bulk operation.
            BulkResponse bulkResponse = (BulkResponse) bulkRequest.execute().get();
            // Item failures are only logged as a warning, and the endpoint still answers 200 after
            // the refresh.
            if (bulkResponse.hasFailures()) {
                logger.warning(bulkResponse.buildFailureMessage());
            }
            NodeManager.getClient(appId).admin().indices().refresh(new RefreshRequest(appId)).actionGet();
            return Response.ok().build();
        } catch (Exception e) {
            logger.severe(ESUtility.stackTraceToString(e));
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }

    /**
     * Builds the filter for one alert log: timestamp in [dayStart, dayStart + 86400000) and
     * alert.id equal to definitionId. 86400000 ms is 24 hours, so dayStart 1436054400000 gives an
     * end of 1436140800000. A new builder is returned on each call, so callers such as markRead
     * can add must clauses without affecting others.
     */
    private BoolFilterBuilder buildAlertLogFilters(long dayStart, String definitionId) {
        long endDay = dayStart + 86400000L;
        // includeUpper(false) makes a notification stamped exactly at the end belong only to the
        // next day's log.
        RangeFilterBuilder dayFilter = FilterBuilders.rangeFilter("timestamp").from(dayStart).to(endDay).includeUpper(false);
        TermFilterBuilder defIdFilter = FilterBuilders.termFilter("alert.id",
                                                                  definitionId );
        BoolFilterBuilder filters = FilterBuilders.boolFilter().must(dayFilter).must(defIdFilter);
        return filters;
    }

}
