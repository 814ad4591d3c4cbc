/*
 * Exposes a REST resource that creates, lists, reads, updates and deletes alert definitions stored
 * in Elasticsearch, plus two lookup endpoints that describe which event types and fields an alert
 * can target. Each storage call uses the appId path value twice: to obtain a client from
 * NodeManager and as the index name. Every alert is stored under
 * AlertDefinitionConstants.MAPPING_TYPE and keyed by its id. Create and full update run the same
 * validateAlertDefinition check before anything is written, and successful writes end with an
 * index refresh so the listing search sees the change. Every endpoint except the two lookups
 * catches any exception, logs its stack trace and answers with
 * ESUtility.getAnalyticsErrorResponse.
 */
package com.ibm.mobile.analytics.server.alert.elasticsearch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.constants.AlertDefinitionConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppSessionConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.ESUtility;
import com.ibm.mobile.analytics.server.rest.params.CustomParameters;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * API to create and see user defined alerts
 */
@Path("/alerts/apps/{appId}")
@Api(value = "alerts", description = "API to create and see user defined alerts")
public class AlertsResource {
    /**
     * Shared by every endpoint's catch block, which logs the full stack trace at SEVERE level
     * before building the error response.
     */
    private final static Logger logger = Logger.getLogger(AlertsResource.class.getName());
    
    // HTML indentation used in the API documentation
    private static final String ANALYTICS_TAB_SPACE = "&nbsp;&nbsp;&nbsp;&nbsp;";
    
    /**
     * Reused as the Swagger text for the appId path parameter on the alert endpoints, since appId
     * also names the Elasticsearch index that every call reads or writes.
     */
    private static final String PATH_APPID_DESCRIPTION = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")";
    
    /**
     * Creates a definition with a server-generated id and returns 201 Created with no body and a
     * Location header pointing at that id. Any id or timestamps the client sends are overwritten.
     * Validation runs first, so an incomplete definition is never indexed.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Save a new alert definition", 
            notes = "The structure for a new alert definition is:\n\n" +
                    "{\n" +
                    "\t\"title\": \"\",\n" +
                    "\t\"message\": \"\",\n" +
                    "\t\"condition\": {\n" +
                    "\t\t\"operator\": \"Operator\",\n" +
                    "\t\t\"value\": 0\n" +
                    "\t},\n" +
                    "\t\"trigger\": {\n" +
                    "\t\t\"scheduleType\": \"ScheduleType\", \n" +
                    "\t\t\"period\": (time in milliseconds)\n" +
                    "\t},\n" +
                    "\t\"actions\": { ... }, // see Actions details below\n" +
                    "\t\"input\": { ... } // see Input details below\n" +
                    "}\n\n" +
                    "<strong>Operator</strong>: list of available options available at /common/apps/{appId}/getOperators\n" +
                    "<strong>ScheduleType</strong>: list of available options available at /common/apps/{appId}/getScheduleTypes\n\n" + 
                    "<strong>actions</strong> is a map of actionId to Action. If only a Console Alert is desired, do not include actions in the request. Currently, only action of type <strong>webhook</strong> is supported:\n\n" + 
                    "\"actions\": {\n" +
                    ANALYTICS_TAB_SPACE + "\"myId0\": {\n" + 
                    ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"description\": \"description of webhook\",\n" +
                    ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"headers\":{\"Content-Type\":\"application/json\"},\n" + 
                    ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"id\":\"myId0\",\n" +
                    ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"username\":\"user\",\n" +
                    ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"authType\":\"BASIC\",\n" +
                    ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"type\":\"webhook\",\n" +
                    ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"password\":\"pass\",\n" +
                    ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"url\": \"http://foo:8080/url/to/post\"\n" + 
                    ANALYTICS_TAB_SPACE + "}\n" +
                    "}\n\n" +
                    "<strong>input</strong> is a dynamic object that will vary slightly depending on the query type or the event type selected. The following fields are required for input: \n\n" + 
                    "\"input\": {\n" +
                    "\t\"queryType\": \"QueryType\",\n" +
                    "\t\"indices\": [\n" +
                    "\t\t\"\"\n" +
                    "\t],\n" +
                    "\t\"eventTypes\": [\n" +
                    "\t\t\"\"\n" +
                    "\t]\n" +
                    "}\n\n" + 
                    "<strong>QueryType</strong>: options are COUNT and AVG. These are available at /common/apps/{appId}/getQueryTypes\n" +
                    "<strong>indices</strong>: elasticsearch indices to query. A list of options is available at /indices\n" +
                    "<strong>eventTypes</strong>: elasticsearch mappings to query. A list of options is available at /alerts/apps/{appId}/eventTypes\n\n"+
                    "Depending on the queryType that is chosen, input will require additional fields:\n\n" + 
                    "<u>COUNT query</u>\n" +
                    "\t- term: term to be queried\n" +
                    "\t- value: value of the term to count on\n" +
                    "<u>AVG query</u>\n" +
                    "\t- term: term to average on\n" +
                    "\n" +
                    "<strong>term</strong>: list of available terms is at /alerts/apps/{appId}/getEventKeys\n" +
                    "<strong>value</strong>: list of available values is at /custom/apps/{appId}/getFilterValues\n" + 
                    "\n" +
                    "In addition, if Server Network Transactions is chosen as the eventType, there is another optional parameter:\n\n" +
                    "<strong>adapterName</strong>: If adapterName is given a value, only Network Transactions with that Adapter Name " +
                    "will be considered in the query. If no Adapter Name is given, ALL Network Transactions will be considered in the " +
                    "query. A list of available Adapter Names are available at /common/apps/{appId}/getAllAdapters.")
    public Response createAlertDefinition(
            @ApiParam(value = PATH_APPID_DESCRIPTION, required = true) @PathParam("appId") String appId, 
            @ApiParam(value = "New alert definition to save", required = true) AlertDefinition newAlertDef,
            @Context UriInfo uriInfo) {
        
        try {
            // A validation failure throws WebApplicationException, which the catch below receives
            // like any other exception, so nothing is indexed and no id or timestamps are
            // assigned.
            validateAlertDefinition(newAlertDef);
            
            // One Date instance feeds both timestamps, so a new alert starts with timestamp equal
            // to lastModifiedTimestamp, the field getAlerts sorts on.
            Date currentTime = new Date();
            newAlertDef.setTimestamp(currentTime);
            newAlertDef.setLastModifiedTimestamp(currentTime);
            
            // The same value is stored inside the document and used as the Elasticsearch document
            // id, so get, update, state and delete by path id all find it.
            String alertID = "alert" + AnalyticsSDK.generateUUID();
            newAlertDef.setId(alertID);
            
            // The indexed body is the serialized output of toJSONObject, which already carries the
            // id and timestamps set above.
            String alertSource = ESUtility.serializeJSONObject(newAlertDef.toJSONObject());
            
            // Indexing with an explicit id means a later index call with that id replaces this
            // document, which the full update relies on when it re-indexes under the same id.
            NodeManager.getClient(appId)
                .prepareIndex(appId, AlertDefinitionConstants.MAPPING_TYPE)
                .setSource(alertSource)
                .setId(alertID)
                .execute()
                .actionGet();
            
            // Refresh makes the new document searchable at once, so an immediate listing through
            // getAlerts includes it instead of waiting for the next periodic refresh.
            NodeManager.getClient(appId)
                .admin()
                .indices()
                .refresh(new RefreshRequest(appId))
                .actionGet();
            
            // Appends the id to the request's absolute path. For example, a POST to
            // /alerts/apps/myApp yields a Location of .../alerts/apps/myApp/alert<uuid>.
            UriBuilder uriBuilder = uriInfo.getAbsolutePathBuilder();
            uriBuilder.path(alertID);
            URI uri = uriBuilder.build();
            
            return Response
                    .created(uri)
                    .build();
        } catch (Exception e) {
            logger.severe(ESUtility.stackTraceToString(e));
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }
    
    /**
     * Toggles only the disabled flag through a partial update, leaving every other stored field as
     * it was, including lastModifiedTimestamp. The JSON arrives in the "data" query parameter, not
     * in the request body.
     */
    @PUT
    @Path("/{id}/state")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Update the 'disabled' state of alert", 
                  notes = "pass in JSON, with true to set alert to disabled, false to set alert to enabled.\n" + 
                          "{\n" + 
                          "\t\"disabled\": true\n" + 
                          "}")
    public Response updateAlertDefinitionState(@ApiParam(value = PATH_APPID_DESCRIPTION, required = true) @PathParam("appId") String appId,
                                               @ApiParam(value = "ID of the alert being updated", required = true) @PathParam("id") String id,
                                               @ApiParam(value = "'disabled' state of the alert", required = true) @QueryParam("data") String data) {
        try {
            // Any parse or cast failure becomes 400 before Elasticsearch is contacted. For
            // example, data {"disabled": true} yields true, while {} or {"disabled": "yes"} makes
            // the cast or the unboxing to boolean throw, giving 400.
            boolean disabledState = false;
            try {
                JSONObject json = JSONObject.parse(data);
                disabledState = (boolean) json.get("disabled"); 
            }
            catch (Exception e) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            
             // Existence is checked first, so an unknown id answers 404 instead of falling through
             // to the generic error path.
             GetResponse getResponse = NodeManager
                     .getClient(appId)
                     .prepareGet(appId, AlertDefinitionConstants.MAPPING_TYPE, id)
                     .execute()
                     .actionGet();
            
            if (!getResponse.isExists()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            
            // The partial doc holds only the disabled field. Elasticsearch merges it into the
            // stored source, so title, condition, actions and timestamps stay unchanged.
            UpdateRequest updateRequest = new UpdateRequest(appId, AlertDefinitionConstants.MAPPING_TYPE, id)
                    .doc(XContentFactory.jsonBuilder()
                            .startObject()
                            .field("disabled", disabledState)
                            .endObject());
             
            // get() blocks like actionGet but reports failures as checked exceptions; either kind
            // ends in the outer catch.
            NodeManager.getClient(appId)
                .update(updateRequest)
                .get();
            
            // Refreshing after the update lets the listing show the new disabled state
            // immediately.
            NodeManager.getClient(appId)
                .admin()
                .indices()
                .refresh(new RefreshRequest(appId))
                .actionGet();
            
            return Response.ok().build();
        }
        catch (Exception e) {
            logger.severe(ESUtility.stackTraceToString(e));
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }
    
    /**
     * Replaces an alert wholesale with the request body but keeps the stored creation timestamp,
     * nodeID and disabled flag, and stamps a new lastModifiedTimestamp. Returns 404 if the id is
     * unknown and 200 with no body on success.
     */
    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Update an existing alert",
                  notes = "The structure for a new alert definition is:\n\n" +
                          "{\n" +
                          "\t\"title\": \"\",\n" +
                          "\t\"message\": \"\",\n" +
                          "\t\"condition\": {\n" +
                          "\t\t\"operator\": \"Operator\",\n" +
                          "\t\t\"value\": 0\n" +
                          "\t},\n" +
                          "\t\"trigger\": {\n" +
                          "\t\t\"scheduleType\": \"ScheduleType\", \n" +
                          "\t\t\"period\": (time in milliseconds)\n" +
                          "\t},\n" +
                          "\t\"actions\": { ... }, // see Actions details below\n" +
                          "\t\"input\": { ... } // see Input details below\n" +
                          "}\n\n" +
                          "<strong>Operator</strong>: list of available options available at /common/apps/{appId}/getOperators\n" +
                          "<strong>ScheduleType</strong>: list of available options available at /common/apps/{appId}/getScheduleTypes\n\n" + 
                          "<strong>actions</strong> is a map of actionId to Action. If only a Console Alert is desired, do not include actions in the request. Currently, only action of type <strong>webhook</strong> is supported:\n\n" + 
                          "\"actions\": {\n" +
                          ANALYTICS_TAB_SPACE + "\"myId0\": {\n" + 
                          ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"description\": \"description of webhook\",\n" +
                          ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"headers\":{\"Content-Type\":\"application/json\"},\n" + 
                          ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"id\":\"myId0\",\n" +
                          ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"username\":\"user\",\n" +
                          ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"authType\":\"BASIC\",\n" +
                          ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"type\":\"webhook\",\n" +
                          ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"password\":\"pass\",\n" +
                          ANALYTICS_TAB_SPACE + ANALYTICS_TAB_SPACE + "\"url\": \"http://foo:8080/url/to/post\"\n" + 
                          ANALYTICS_TAB_SPACE + "}\n" +
                          "}\n\n" +
                          "<strong>input</strong> is a dynamic object that will vary slightly depending on the query type or the event type selected. The following fields are required for input: \n\n" + 
                          "\"input\": {\n" +
                          "\t\"queryType\": \"QueryType\",\n" +
                          "\t\"indices\": [\n" +
                          "\t\t\"\"\n" +
                          "\t],\n" +
                          "\t\"eventTypes\": [\n" +
                          "\t\t\"\"\n" +
                          "\t]\n" +
                          "}\n\n" + 
                          "<strong>QueryType</strong>: options are COUNT and AVG. These are available at /common/apps/{appId}/getQueryTypes\n" +
                          "<strong>indices</strong>: elasticsearch indices to query. A list of options is available at /indices\n" +
                          "<strong>eventTypes</strong>: elasticsearch mappings to query. A list of options is available at /alerts/apps/{appId}/eventTypes\n\n" +
                          "Depending on the queryType that is chosen, input will require additional fields:\n\n" + 
                          "<u>COUNT query</u>\n" +
                          "\t- term: term to be queried\n" +
                          "\t- value: value of the term to count on\n" +
                          "<u>AVG query</u>\n" +
                          "\t- term: term to average on\n" +
                          "\n" +
                          "<strong>term</strong>: list of available terms is at /alerts/apps/{appId}/getEventKeys\n" +
                          "<strong>value</strong>: list of available values is at /custom/apps/{appId}/getFilterValues\n" + 
                          "\n" +
                          "In addition, if Server Network Transactions is chosen as the eventType, there is another optional parameter:\n\n" +
                          "<strong>adapterName</strong>: If adapterName is given a value, only Network Transactions with that Adapter Name " +
                          "will be considered in the query. If no Adapter Name is given, ALL Network Transactions will be considered in the " +
                          "query. A list of available Adapter Names are available at /common/apps/{appId}/getAllAdapters.")
    public Response updateAlertDefiniton(@ApiParam(value = PATH_APPID_DESCRIPTION, required = true) @PathParam("appId") String appId,
                                         @ApiParam(value = "ID of the alert being updated", required = true) @PathParam("id") String id,
                                         @ApiParam(value = "Properties of the alert that will be updated", required = true) AlertDefinition updatedAlertDef) {
        try {
            GetResponse getResponse = NodeManager
                .getClient(appId)
                .prepareGet(appId, AlertDefinitionConstants.MAPPING_TYPE, id)
                .execute()
                .actionGet();
            
            if (!getResponse.isExists()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            
            // Jackson reads the stored source back into an AlertDefinition only to recover the
            // fields the client may not change. If the stored JSON does not map onto
            // AlertDefinition, the exception lands in the catch below and nothing is written.
            AlertDefinition existingAlertDef = new ObjectMapper().readValue(getResponse.getSourceAsString(), AlertDefinition.class);
            
            // Copy over properties that cannot be edited from the stored alert definition
            updatedAlertDef.setTimestamp(existingAlertDef.getTimestamp());
            // Preserving nodeID and disabled means a full edit cannot change either. Among these
            // endpoints, only /{id}/state alters disabled on an existing alert.
            updatedAlertDef.setNodeID(existingAlertDef.getNodeID());
            updatedAlertDef.setDisabled(existingAlertDef.getDisabled());
            
            // also update the last modified timestamp
            updatedAlertDef.setLastModifiedTimestamp(new Date());
            
            // Validation runs after the merge. A body missing title, condition, trigger or input
            // fields therefore fails here with the same missing-fields error as create, before the
            // stored copy is touched.
            validateAlertDefinition(updatedAlertDef);
            
            // Reusing the path id keeps the alert's identity, so the Location returned at creation
            // still resolves after edits.
            String newAlertID = id;
            updatedAlertDef.setId(newAlertID);
            
            // The old document is removed and the merged body is indexed in its place. No field of
            // the old source survives except the three copied above; anything the client omits is
            // gone.
            NodeManager.getClient(appId)
                .prepareDelete(appId, AlertDefinitionConstants.MAPPING_TYPE, id)
                .execute()
                .actionGet();
            
            String alertSource = ESUtility.serializeJSONObject(updatedAlertDef.toJSONObject());
            
            NodeManager.getClient(appId)
                .prepareIndex(appId, AlertDefinitionConstants.MAPPING_TYPE)
                .setSource(alertSource)
                .setId(newAlertID)
                .execute()
                .actionGet();
            
            // One refresh after both the delete and the index makes the edited definition visible
            // to the listing search.
            NodeManager.getClient(appId)
                .admin()
                .indices()
                .refresh(new RefreshRequest(appId))
                .actionGet();
            
            return Response.ok().build();
            
        } catch (Exception e) {
            logger.severe(ESUtility.stackTraceToString(e));
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }
    
    /**
     * Lists the app's alert definitions as a JSON array of their stored sources, most recently
     * modified first.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Get all existing alerts", 
                  notes = "<strong>returns</strong> a list of existing alert definitions")
    public Response getAlerts(@ApiParam(value = PATH_APPID_DESCRIPTION, required = true) @PathParam("appId") String appId) {
        try {
            // Sorting on lastModifiedTimestamp descending puts the latest created or edited alert
            // first. State toggles do not touch that field, so they do not reorder the list.
            SortBuilder sort = SortBuilders.fieldSort("lastModifiedTimestamp").order(SortOrder.DESC);
            
            // setSize(100) caps the result. With 150 alerts stored, only the 100 most recently
            // modified are returned, and this endpoint takes no paging parameter.
            SearchResponse searchResponse = NodeManager.getClient(appId)
                .prepareSearch()
                .setIndices(appId)
                .setTypes(AlertDefinitionConstants.MAPPING_TYPE)
                .addSort(sort)
                .setSize(100)
                .execute().actionGet();
            
            JSONArray hitsArray = new JSONArray();
            // Each hit's source is reparsed into a JSONObject so the array serializes as a list of
            // objects rather than a list of JSON strings. When no alerts exist, the loop adds
            // nothing and the body is an empty array.
            for (SearchHit hit : searchResponse.getHits().getHits()) {
                JSONObject alertDef = JSONObject.parse(hit.getSourceAsString());
                hitsArray.add(alertDef);
            }
            
            return Response.ok().entity(ESUtility.serializeJSONArray(hitsArray)).build();
        }
        catch (Exception e) {
            logger.severe(ESUtility.stackTraceToString(e));
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }
    
    /**
     * Returns one stored definition as JSON, or 404 when no document with that id exists under the
     * alert mapping type.
     */
    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Get an existing alert",
                  notes = "<strong>returns</strong> an alert definition")
    public Response getAlert(@ApiParam(value = PATH_APPID_DESCRIPTION, required = true) @PathParam("appId") String appId,
                             @ApiParam(value = "ID of the alert definition", required = true) @PathParam("id") String id) {
        try {
            GetResponse getResponse = NodeManager.getClient(appId)
                    .prepareGet(appId, AlertDefinitionConstants.MAPPING_TYPE, id)
                    .execute()
                    .actionGet();
            
            if (!getResponse.isExists()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            
            // The stored source is parsed and re-serialized rather than returned raw, so
            // unparseable stored JSON surfaces through the error response instead of being passed
            // through.
            JSONObject hitObject = JSONObject.parse(getResponse.getSourceAsString());
            
            return Response.ok().entity(hitObject.toString()).build();
        }
        catch (Exception e) {
            logger.severe(ESUtility.stackTraceToString(e));
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }
    
    /**
     * Deletes an alert by id and answers 204 No Content. An id that isFound reports as absent
     * yields 404, and in that case no refresh is issued.
     */
    @DELETE
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Delete an existing alert")
    public Response deleteAlert(@ApiParam(value = PATH_APPID_DESCRIPTION, required = true) @PathParam("appId") String appId,
                                @ApiParam(value = "ID of the alert to delete", required = true) @PathParam("id") String id) {
        try {
            DeleteResponse deleteResponse = NodeManager.getClient(appId)
                    .prepareDelete(appId, AlertDefinitionConstants.MAPPING_TYPE, id)
                    .execute()
                    .actionGet();
            
            if (!deleteResponse.isFound()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            
            // Refreshing after a successful delete makes the alert drop out of the listing search
            // at once.
            NodeManager.getClient(appId)
                .admin()
                .indices()
                .refresh(new RefreshRequest(appId))
                .actionGet();
            
            return Response.noContent().build();
        }
        catch (Exception e) {
            logger.severe(ESUtility.stackTraceToString(e));
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }
    
    /**
     * Returns a fixed list of the four mapping types alerts may target: server network
     * transactions, app logs, server logs and app sessions. These are the same four types
     * getEventKeys recognizes.
     */
    @GET
    @Path("/getEventTypes")
    @ApiOperation(value = "returns a list of event types for alerts")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEventTypes(@PathParam("appId") String appId) {
        JSONArray json = new JSONArray();
        
        json.add(ServerNetworkTransactionsConstants.MAPPING_TYPE);
        json.add(MfpAppLogsConstants.MAPPING_TYPE);
        json.add(ServerLogsConstants.MAPPING_TYPE);
        json.add(MfpAppSessionConstants.MAPPING_TYPE);

        return Response.ok().entity(json.toString()).build();
    }
    
    /**
     * Describes the fields that can serve as an alert input term for one event type. The JAX-RS
     * runtime converts the "query" parameter into CustomParameters, and only its customEventType
     * is read.
     */
    @GET
    @Path("/getEventKeys")
    @ApiOperation(value = "Retrieves keys for a particular mapping for alerts",
                  notes = "<strong>required</strong> fields in <strong>query parameters</strong>:\n" +
                          "{\n" +
                          "\t\"customEventType\": \"\"\n" +
                          "}\n\n" +
                          "<strong>returns</strong> a json object where each top level key, is the " +
                          "friendly name of the property, and each value is another object with the " +
                          "following structure: \n\n" +
                          "{\n" +
                          "\t\"key\": \"(key as shown in elasticsearch)\",\n" +
                          "\t\"type\": \"(number|string|boolean)\"\n" +
                          "}"
                  )
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEventKeys(@PathParam("appId") String appId,
                                 @QueryParam("query") CustomParameters parameters) {
        JSONObject filters = new JSONObject();
        
        // A missing parameter object or a missing customEventType answers 400 before any lookup.
        // An unrecognized type is not rejected and falls through to 200 with an empty object.
        if (parameters == null || parameters.getCustomEventType() == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        
        String eventType = parameters.getCustomEventType();
        
        // constants for datatypes
        final String type_string = "string";
        // These three names are the only values ever emitted in an entry's type field.
        final String type_number = "number";
        final String type_boolean = "boolean";
        
        // constants for properties
        final String unit_ms = "ms";
        
        // Example: for the network transactions type the response has four entries, such as
        // "Roundtrip Time": {"key": "roundTripTime", "type": "number", "unit": "ms"}. Only the two
        // timing fields carry a unit.
        if (eventType.equals(ServerNetworkTransactionsConstants.MAPPING_TYPE)) {
            filters.put("Authentication Success", createEventKeyObject("authSuccess", type_boolean));
            filters.put("Server Processing Time", createEventKeyObject("serverProcessingTime", type_number, unit_ms));
            filters.put("Roundtrip Time", createEventKeyObject("roundTripTime", type_number, unit_ms));
            filters.put("Validation Code", createEventKeyObject("validationCode", type_string));
        }
        else if (eventType.equals(MfpAppLogsConstants.MAPPING_TYPE)) {
            // App logs and server logs each expose the same single key, level, under the friendly
            // name "Level".
            filters.put("Level", createEventKeyObject("level", type_string));
        }
        else if (eventType.equals(ServerLogsConstants.MAPPING_TYPE)) {
            filters.put("Level", createEventKeyObject("level", type_string));
        }
        else if (eventType.equals(MfpAppSessionConstants.MAPPING_TYPE)) {
            // App sessions expose only closedBy, as a string.
            filters.put("Closed By", createEventKeyObject("closedBy", type_string));
        }

        return Response.status(Response.Status.OK).entity(filters.toString()).build();
    }
    
    /**
     * Delegates with a null unit, so the resulting object holds only key and type.
     */
    private JSONObject createEventKeyObject(String key, String type) {
        return createEventKeyObject(key, type, null);
    }
    
    /**
     * Builds one entry of the getEventKeys response. The unit is added only when non-null, so
     * consumers must treat it as optional.
     */
    private JSONObject createEventKeyObject(String key, String type, String unit) {
        JSONObject obj = new JSONObject();
        obj.put("key", key);
        obj.put("type", type);
        if (unit != null) {
            obj.put("unit", unit);
        }
        return obj;
    }
    
    /**
     * Checks the required fields of a definition and throws WebApplicationException wrapping an
     * error response. It returns normally only when every required field is present and the input
     * yields a non-empty source. Callers handle the exception in their general catch block.
     */
    private void validateAlertDefinition(AlertDefinition newAlertDef) {
        // A set collects the field names, so each missing field is listed once and the list has no
        // fixed order.
        Set<String> missingKeys = new HashSet<>();
        if (newAlertDef.getTitle() == null || newAlertDef.getTitle().isEmpty()) {
            missingKeys.add("title");
        }
        
        // Precondition: condition, trigger and input are non-null objects; only their inner fields
        // are checked here.
        if (newAlertDef.getCondition().getOperator() == null) {
            missingKeys.add(AlertDefinitionConstants.ConditionConstants.getFullyQualifiedProperty("operator"));
        }
        
        // The checks treat -1 as "not set" for condition value and trigger period, so any other
        // number passes. For example, a value of 0 with an operator present is accepted.
        if (newAlertDef.getCondition().getValue() == -1) {
            missingKeys.add(AlertDefinitionConstants.ConditionConstants.getFullyQualifiedProperty("value"));
        }
        
        if (newAlertDef.getTrigger().getScheduleType() == null) {
            missingKeys.add(AlertDefinitionConstants.TriggerConstants.getFullyQualifiedProperty("scheduleType"));
        }
        
        if (newAlertDef.getTrigger().getPeriod() == -1) {
            missingKeys.add(AlertDefinitionConstants.TriggerConstants.getFullyQualifiedProperty("period"));
        }
        
        if (newAlertDef.getInput().getQueryType() == null) {
            missingKeys.add(AlertDefinitionConstants.InputConstants.getFullyQualifiedProperty("queryType"));
        }
        
        // Indices and eventTypes must be non-null and non-empty, so an empty array counts as
        // missing.
        if (newAlertDef.getInput().getIndices() == null || newAlertDef.getInput().getIndices().isEmpty()) {
            missingKeys.add(AlertDefinitionConstants.InputConstants.getFullyQualifiedProperty("indices"));
        }
        
        if (newAlertDef.getInput().getEventTypes() == null || newAlertDef.getInput().getEventTypes().isEmpty()) {
            missingKeys.add(AlertDefinitionConstants.InputConstants.getFullyQualifiedProperty("eventTypes"));
        }
        
        // Example: an empty title and a period of -1 give a fields array containing "title" and
        // the name returned by TriggerConstants.getFullyQualifiedProperty("period").
        if (!missingKeys.isEmpty()) {
            JSONObject json = new JSONObject();
            JSONArray fields = new JSONArray();
            for (String key : missingKeys) {
                fields.add(key);
            }
            
            json.put("err", "Missing required fields for creating an Alert Definition");
            json.put("fields", fields);
            
            throw new WebApplicationException(ESUtility.getAnalyticsErrorResponse(json));
        }
        
        // This check runs only after all required fields pass, so its error never appears together
        // with the missing-fields list. A null or empty source is reported with its own message.
        if (newAlertDef.getInput().getSource() == null || newAlertDef.getInput().getSource().isEmpty()) {
            throw new WebApplicationException(ESUtility.getAnalyticsErrorResponse("Could not generate source from given input"));
        }
    }
}
