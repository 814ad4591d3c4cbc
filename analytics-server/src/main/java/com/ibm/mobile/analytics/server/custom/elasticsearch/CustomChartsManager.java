/*
 * Stores, updates, deletes and lists custom chart definitions as Elasticsearch documents kept in
 * the index named by the appId path segment, under the custom-chart mapping type. Each write
 * (create, update, delete) is followed by a refresh of that index, so a list or get issued right
 * after it sees the change. Creation stamps the document with server time and, when a user is
 * authenticated, the principal name. Listing returns the newest charts first by that timestamp.
 * Import runs each array element through the same create method and counts the creates that
 * succeed.
 */
package com.ibm.mobile.analytics.server.custom.elasticsearch;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.CustomChartsConstants;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.ESUtility;
import com.ibm.mobile.analytics.server.rest.params.CustomParameters;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.UUID;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;

@Path("/customCharts/apps/{appId}")
@Api(value = "customCharts", description = "API to set custom chart preferences for the console user")
public class CustomChartsManager {
	/**
	 * Used only to log full stack traces of failures before they are mapped to an error response.
	 */
	private static final Logger logger = Logger.getLogger(CustomChartsManager.class.getName());
	/**
	 * Injected per request by JAX-RS and read only by getCreatorUserID, which checks it for null
	 * before use.
	 */
	@Context SecurityContext securityContext;

	/**
	 * Shares the base path with getCustomCharts, which declares JSON output; the container's
	 * media-type matching decides which of the two answers a GET.
	 */
	@GET
	public Response get(){
	    return Response.ok().entity("{}").build();
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "submitChart", notes = "Save a new chart.\n\nThe body of this POST request should be a JSON representation of a Custom Chart.\n\n\n" +
		"{\n" +
		"	\"tableColumns\": [],\n" +
		"	\"customChartType\": \"(BARGRAPH | LINEGRAPH | PIECHART | TABLE | FLOWCHART | METRICGROUP)\",\n" +
		"	\"chartProperties\": {\n" +
		"		\"sortBy\": (property name),\n" +
		"		\"sortOrder\": \"(desc | asc)\",\n" +
		"		\"offset\": ##,\n" +
		"		\"size\": ##\n" +
		"	},\n" +
		"	\"customEventType\": \"(event type)\",\n" +
		"	\"customYAxis\": \"(count | average | cardinality)\",\n" +
		"	\"id\": \"(custom chart id)\",\n" +
		"	\"timestamp\": (unix timestamp),\n" +
		"	\"title\": \"\",\n" +
		"	\"customXAxis\": \"(timeline | term)\",\n" +
		"	\"dest\": \"(property name)\",\n" +
		"	\"source\": \"(property name)\",\n" +
		"	\"term\": \"(if creating a flow chart, this is the property value, otherwise it's the property name)\",\n" +
		"	\"creatorUserID\": \"\",\n" +
		"	\"filters\": [{\n" +
		"		\"filterValue\": \"(property value)\",\n" +
		"		\"filterLabel\": \"(friendly property name)\",\n" +
		"		\"filterOperator\": \"(equals | not_equals | exists | not_exists | greater_than | greater_than_or_equal | less_than | less_than_or_equal)\",\n" +
		"		\"filterOperatorLabel\": \"(friendly operator name)\",\n" +
		"		\"filter\": \"(property name)\"\n" +
		"	}]\n" +
		"}")
	public Response submitChart(@PathParam("appId") String appId, CustomParameters parameters) {
		try {
			// The id is "cc" followed by a random 36-character UUID and becomes the Elasticsearch
			// document id, not a field in the stored source.
			String chartId = CustomConstants.ID_PREFIX + UUID.randomUUID();
			JSONObject customChart = parameters.getElasticsearchObject();
            // Any timestamp sent in the body is overwritten with server time in milliseconds, and
            // getCustomCharts sorts on this field.
            customChart.put(CustomConstants.CHART_TIMESTAMP, System.currentTimeMillis());
            String creatorUserID = getCreatorUserID();
            // Without an authenticated principal the creator field is left as the parameters
            // produced it.
            if(creatorUserID != null){
            	customChart.put("creatorUserID", creatorUserID);
            }
            NodeManager.getClient(appId).prepareIndex(appId, CustomChartsConstants.MAPPING_TYPE).setSource(customChart.toString()).setId(chartId).execute().actionGet();
            // The refresh makes the new document searchable at once; without it an immediate list
            // could miss it until the index's next periodic refresh.
            NodeManager.getClient(appId).admin().indices().refresh(new RefreshRequest(appId)).actionGet();
            // importChart counts an element as imported only when this exact 201 status comes
            // back.
            return Response.status(Status.CREATED).entity("{}").build();
   	        } catch (Exception e) {
   	            logger.severe(ESUtility.stackTraceToString(e));
   	            // Any failure, including a bad index or an unreachable node, is logged and
   	            // converted by ESUtility rather than thrown.
   	            return ESUtility.getAnalyticsErrorResponse(e);
   	        }
	}

	@POST
	@Path("/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "updateChart", notes = "Update an existing chart")
	public Response updateChart(@PathParam("appId") String appId, CustomParameters parameters, @PathParam("id") String id) {
		try {
			// setDoc does a partial update, so fields absent from the body keep their stored
			// values, including timestamp and creatorUserID, which are not reset here.
			NodeManager.getClient(appId).prepareUpdate(appId, CustomChartsConstants.MAPPING_TYPE, id).setDoc(parameters.getElasticsearchObject().toString()).execute().actionGet();
            NodeManager.getClient(appId).admin().indices().refresh(new RefreshRequest(appId)).actionGet();
            // Replies 201 with an empty object, the same as a create.
            return Response.status(Status.CREATED).entity("{}").build();
   	        } catch (Exception e) {
   	            logger.severe(ESUtility.stackTraceToString(e));
   	            return ESUtility.getAnalyticsErrorResponse(e);
   	        }
	}

	@DELETE
	@Path("/{id}")
	@ApiOperation(value = "deleteChart", notes = "Delete a chart")
	public Response deleteCustomChart(@PathParam("appId") String appId, @PathParam("id") String id) {
		try{
			// The refresh after the delete keeps a following list from still returning the removed
			// chart.
			NodeManager.getClient(appId).prepareDelete(appId, CustomChartsConstants.MAPPING_TYPE, id).execute().actionGet();
            NodeManager.getClient(appId).admin().indices().refresh(new RefreshRequest(appId)).actionGet();
            return Response.status(Status.OK).build();
   	        } catch (Exception e) {
   	            logger.severe(ESUtility.stackTraceToString(e));
   	            return ESUtility.getAnalyticsErrorResponse(e);
   	        }
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "getCharts", notes = "Get existing charts")
	public Response getCustomCharts(@ApiParam("if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")") @PathParam("appId") String appId) {
		// Reads at most 200 charts, newest timestamp first; a larger collection is cut off after
		// the first 200.
		SearchResponse sr = NodeManager.getClient(appId).prepareSearch().setIndices(appId).setTypes(CustomChartsConstants.MAPPING_TYPE).setSize(200).addSort(CustomConstants.CHART_TIMESTAMP, SortOrder.DESC).execute().actionGet();
		JSONArray allCharts = new JSONArray();
		SearchHit[] results = sr.getHits().getHits();
		for (SearchHit result: results){
			JSONObject obj = null;
			try {
				// One stored source that fails to parse ends the whole listing with 400 instead of
				// skipping that chart.
				obj = JSONObject.parse(result.getSourceAsString());
			} catch (IOException e) {
				logger.severe(ESUtility.stackTraceToString(e));
				return Response.status(Status.BAD_REQUEST).build();
			}
			// The document id, such as the "cc…" value from submitChart, is written into each
			// object so the client can address it in update, get and delete.
			obj.put("id", result.getId());
			allCharts.add(obj);
		}

		return Response.status(Status.OK).entity(allCharts.toString()).build();
	}

	@GET
	@Path("/{id}")
	@ApiOperation(value = "getChart", notes = "Get an existing chart")
	public Response getChart(@PathParam("appId") String appId, @QueryParam("query") CustomParameters parameters, @PathParam("id") String id) {
		try {
			GetResponse gr = NodeManager.getClient(appId).prepareGet(appId, CustomChartsConstants.MAPPING_TYPE, id).execute().actionGet();
			// A missing id gives 404 with no body.
			if (!gr.isExists()) {
				return Response.status(Status.NOT_FOUND).build();
			}
            // The stored source is returned as is, so unlike the list it carries no injected id
            // field.
            return Response.status(Status.OK).entity(gr.getSourceAsString()).build();
   	        } catch (Exception e) {
   	            logger.severe(ESUtility.stackTraceToString(e));
   	            return ESUtility.getAnalyticsErrorResponse(e);
   	        }
	}

	/**
	 * Returns the principal's name, or null when there is no security context or no authenticated
	 * user.
	 */
	private String getCreatorUserID(){
		if(securityContext != null && securityContext.getUserPrincipal() != null){
			return securityContext.getUserPrincipal().getName();
		}
		return null;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/import")
	@ApiOperation(value = "importChart", notes = "Import a set of custom chart definitions.\n\nThe body of this POST request should be a JSON array of Custom Chart objects.  Please see the submitChart method for more details.")
	public Response importChart(@PathParam("appId") String appId, String parameters) {
		try {
			// The body is taken as a raw string and parsed here; a body that fails to parse as an
			// array reaches the catch below.
			JSONArray parametersJSON = JSONArray.parse(parameters);
			int count = 0;
			for(Object j : parametersJSON){
				// Errors inside submitChart become a non-201 response and only skip that element,
				// while an exception from CustomParameters.valueOf reaches the outer catch and
				// ends the import, leaving earlier charts stored; three elements with one failing
				// create give {"count":2}.
				if(submitChart(appId, CustomParameters.valueOf(j.toString())).getStatus() == 201){
					count++;
				}
			}
			return Response.status(Status.CREATED).entity("{\"count\":" + count + "}").build();
   	        } catch (Exception e) {
   	            logger.severe(ESUtility.stackTraceToString(e));
   	            return ESUtility.getAnalyticsErrorResponse(e);
   	        }
	}
}
