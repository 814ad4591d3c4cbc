package com.ibm.mobile.analytics.server.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.MfpAppLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerLogsConstants;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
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
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * REST interface for search operations
 */

@Path("/search/apps/{appId}")
@Api(value = "search", description = "API used to search for client and server logs")
public class SearchResource {

	/**
	 * Used for the entering and exiting trace records of each endpoint.
	 */
	private static final Logger logger = Logger.getLogger(SearchResource.class.getName());

	public SearchResource() {

	}

	/**
	 * A bare GET on the resource path answers with an empty JSON object.
	 */
	@GET
	public Response get() {
		return Response.ok().entity("{}").build();
	}

	/**
	 * Returns results from a full text search query over client logs
	 * 
	 * @param appId
	 *            the app ID or index name
	 * @param parameters
	 *            full text query, filter and paging parameters
	 * @return hits from search
	 * @throws IOException
	 */

	@GET
	@Path("/getClientLogSearchResults")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "API used to query client logs", notes = "")
	public Response getClientLogSearchResults(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) throws IOException {
		logger.entering(SearchResource.class.getName(), "getClientLogSearchResults", parameters);
		
		// Scopes the processed user text to the message field only. Without the prefix, the
		// query_string default field would be searched instead.
		String q = "message: " + ESUtility.processQuery(parameters.getQuery());
		QueryStringQueryBuilder qs = QueryBuilders.queryString(q);
		// The normalization analyzer must exist in the index settings, or the search request
		// fails. Wildcard analysis and lowercased expanded terms make patterns like Err* match the
		// same normalized terms as plain words.
		qs.analyzer("normalization");
		qs.analyzeWildcard(true);
		qs.lowercaseExpandedTerms(true);
		// AND means every term must appear in the message. With the default OR, a multi-word
		// search would broaden the result set instead of narrowing it.
		qs.defaultOperator(QueryStringQueryBuilder.Operator.AND);

		// Page is zero-based, because the offset is page * pageSize. For example, page 2 with
		// pageSize 20 skips 40 hits and returns hits 41 to 60.
		int page = parameters.getPage();
		int pageSize = parameters.getPageSize();
		
		String searchTypes = MfpAppLogsConstants.MAPPING_TYPE;

		// create a request builder which filters the results and selects the
		// requested page
		SearchRequestBuilder requestBuilder = NodeManager.getClient(appId).prepareSearch().setIndices(appId)
				.setTypes(searchTypes).setQuery(QueryBuilders.filteredQuery(qs, parameters.getFilter()))
				.setFrom(page * pageSize).setSize(pageSize).addSort("timestamp", SortOrder.DESC);

		// perform search and get the requested page of results
		ESResponseWrapper response = ESUtility.performSearchRequest(requestBuilder, appId, searchTypes, false);

		// Extract the results from the response
		List<ESResponseWrapper.Aggregation> results = response.get("hits").getHits();

		// put the results into a JSONArray
		JSONArray logs = new JSONArray();
		for (ESResponseWrapper.Aggregation log : results) {
			// Each hit becomes a new JSONObject built from its source, so adding fields here
			// affects only the response.
			JSONObject json = log.get("_source").toJSONObject();
			// The document id is added beside the source fields so callers can refer to a single
			// client log entry. If the source also has an "id" field, it is overwritten.
			json.put("id", log.getString("_id"));
			logs.add(json);
		}
		
		// Put both the results (logs) and the total number of (unpaged) results
		// into the hits array
		JSONObject hits = new JSONObject();
		hits.put("hits", logs);
		// Total is the number of matches before paging, so callers can compute the page count. It
		// is not the size of the hits array.
		hits.put("total", response.get("hits").getLong("total"));

		logger.exiting(SearchResource.class.getName(), "getClientLogSearchResults", hits.toString());

		// The serialize(true) call writes indented JSON text as the response body.
		return Response.ok().entity(hits.serialize(true)).build();
	}

	/**
	 * Returns results from a full text search query over server logs
	 * 
	 * @param appId
	 *            the app ID or index name
	 * @param parameters
	 *            full text query, filter and paging parameters
	 * @return hits from search
	 * @throws IOException
	 */

	@GET
	@Path("/getServerLogSearchResults")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "API used to query server logs", notes = "")
	public Response getServerLogSearchResults(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) throws IOException {
		logger.entering(SearchResource.class.getName(), "getServerLogSearchResults", parameters);

		// Builds the same message-scoped query with the same analysis options as the client log
		// search. Only the mapping type differs.
		String q = "message: " + ESUtility.processQuery(parameters.getQuery());
		QueryStringQueryBuilder qs = QueryBuilders.queryString(q);
		qs.analyzer("normalization");
		qs.analyzeWildcard(true);
		qs.lowercaseExpandedTerms(true);
		qs.defaultOperator(QueryStringQueryBuilder.Operator.AND);

		int page = parameters.getPage();
		int pageSize = parameters.getPageSize();
		String searchTypes = ServerLogsConstants.MAPPING_TYPE;

		// create a request builder which filters the results and selects the
		// requested page
		SearchRequestBuilder requestBuilder = NodeManager.getClient(appId).prepareSearch().setIndices(appId)
				.setTypes(searchTypes).setQuery(QueryBuilders.filteredQuery(qs, parameters.getFilter()))
				.setFrom(page * pageSize).setSize(pageSize).addSort("timestamp", SortOrder.DESC);

		// perform search and get the requested page of results
		ESResponseWrapper response = ESUtility.performSearchRequest(requestBuilder, appId, searchTypes, false);

		// Extract the results from the response
		List<ESResponseWrapper.Aggregation> results = response.get("hits").getHits();

		// put the results into a JSONArray
		JSONArray logs = new JSONArray();
		// Unlike client logs, server log results carry only the source fields, with no document
		// id.
		for (ESResponseWrapper.Aggregation log : results) {
			JSONObject object = log.get("_source").toJSONObject();
			logs.add(object);
		}

		// Put both the results (logs) and the total number of (unpaged) results
		// into the hits array
		JSONObject hits = new JSONObject();
		hits.put("hits", logs);
		hits.put("total", response.get("hits").getLong("total"));

		logger.exiting(SearchResource.class.getName(), "searchServerLogs", hits.toString());

		return Response.ok().entity(hits.serialize(true)).build();
	}

	/**
	 * Returns filtered server logs as a downloadable JSON file.
	 * 
	 * @param appId
	 *            the app ID or index name
	 * @param parameters
	 *            filter parameters
	 * @return response
	 * @throws IOException
	 */

	@GET
	@Path("/downloadServerLogs")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@ApiOperation(value = "Download server logs within specified time bounds", notes = "<strong>returns</strong> a stream to be downloaded to the client's local file system.\n\nRequired parameters are <strong>serverIpAddress</strong>, <strong>startDate</strong>, and <strong>endDate</strong>.")
	public Response getServerLogContextualSearchResults(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) throws IOException {
		logger.entering(SearchResource.class.getName(), "getServerLogSearchResults", parameters);

		String type = ServerLogsConstants.MAPPING_TYPE;

		return downloadData(appId, type, parameters);
	}

	/**
	 * Returns filtered client logs as a downloadable JSON file.
	 * 
	 * @param appId
	 *            the app ID or index name
	 * @param parameters
	 *            filter parameters
	 * @return response
	 * @throws IOException
	 */
	@GET
	@Path("/downloadClientLogs")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@ApiOperation(value = "Download client logs within specified time bounds", notes = "<strong>returns</strong> a stream to be downloaded to the client's local file system.\n\nRequired parameters are <strong>deviceID</strong>, <strong>startDate</strong>, and <strong>endDate</strong>.")
	public Response downloadLog(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) throws IOException {
		logger.entering(SearchResource.class.getName(), "downloadLogs", parameters);

		String type = MfpAppLogsConstants.MAPPING_TYPE;

		return downloadData(appId, type, parameters);
	}

	/**
	 * Shared by both download endpoints. It ignores the query text and paging, matching every
	 * document that passes the filter. It returns at most the 200 newest hits by timestamp, so no
	 * later page is reachable from here.
	 */
	private Response downloadData(String index, String type, SearchQuery parameters) throws IOException {
		logger.entering(SearchResource.class.getName(), "downloadData", parameters);

		// create a request builder to get JSON data that fits the params

		SearchRequestBuilder requestBuilder = NodeManager.getClient(index).prepareSearch().setIndices(index).setTypes(type)
				.setSize(200).setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), parameters.getFilter()))
				.addSort("timestamp", SortOrder.DESC);

		ESResponseWrapper response = ESUtility.performSearchRequest(requestBuilder, index, type, false);

		// Extract the results from the response
		List<ESResponseWrapper.Aggregation> results = response.get("hits").getHits();

		// put the results into a JSONArray
		JSONArray logs = new JSONArray();
		for (ESResponseWrapper.Aggregation log : results) {
			JSONObject source = log.get("_source").toJSONObject();
			// The stored timestamp must be a String holding epoch digits, because the cast throws
			// ClassCastException on any other type and Long.parseLong throws NumberFormatException
			// on non-numeric text. Either one aborts the whole download, not just that entry.
			Long timestamp = Long.parseLong((String) source.get("timestamp"));
			// Replaces the raw epoch value with the formatted date only in the returned copy. The
			// indexed document is left unchanged.
			source.put("timestamp", ESDateUtility.timestampToDate(timestamp));
			logs.add(source);
		}

		// Both download endpoints use the same file name, whichever log type they return.
		String filename = "contextual-log.json";
		logger.exiting(SearchResource.class.getName(), "downloadData", logs.toString());

		// return a response to download
		return Response.ok(logs.serialize(true)).header("Content-Disposition", "attachment; filename=" + filename).build();

	}
}
