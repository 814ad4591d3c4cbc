/*
 * Serves the console's custom charts over REST under /custom/apps/{appId}. It offers three kinds
 * of data: the keys of an event type, the values found for those keys, and the data of a chart. It
 * can also export that data as JSON, CSV or XML. Query parameters are bound into CustomParameters
 * or FilterValuesParameter. CustomChartDataBuilder computes the chart data and CustomChartHelper
 * shapes it for export. exportChartDataById first loads a saved chart definition from
 * Elasticsearch by its id and then reuses the same export path. Most handlers log an exception and
 * answer with ESUtility's error response.
 */
package com.ibm.mobile.analytics.server.custom.elasticsearch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.CustomChartsConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerLogsConstants;
import com.ibm.mobile.analytics.sdk.model.Level;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.ESUtility;
import com.ibm.mobile.analytics.server.rest.params.CustomParameters;
import com.ibm.mobile.analytics.server.rest.params.FilterValuesParameter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Logger;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.index.query.FilterBuilders;

/**
 * The appId is used both to choose the Elasticsearch client and, in exportChartDataById, as the
 * index name.
 */
@Path("/custom/apps/{appId}")
@Api(value = "custom", description = "API to get available custom chart information for the console user")
public class CustomCharts {

	private static final Logger logger = Logger.getLogger(CustomCharts.class.getName());

	/**
	 * Answers every plain GET with an empty JSON object.
	 */
	@GET
	public Response get() {
		return Response.ok().entity("{}").build();
	}
	
	@SuppressWarnings("unchecked")
	@GET
	@Path("/getEventKeys")
	@ApiOperation(value = "Retrieves keys for a particular mapping", 
			notes = "<strong>returns</strong> a json object where each top level key, is the friendly name of the property, and each value is another object with the following structure: \n\n"
					+ "{\n" + "\t\"key\": \"(key as shown in elasticsearch)\",\n" + "\t\"type\": \"(number|string|boolean)\"\n"
					+ "}")
	public Response getEventKeys(@PathParam("appId") String appId, @QueryParam("query") CustomParameters parameters) {

		// This handler has no catch, so an exception from the helper reaches the JAX-RS runtime
		// instead of becoming an analytics error response.
		JSONObject filters = CustomChartHelper.getEventKeys(appId, parameters);

		return Response.status(Response.Status.OK).entity(filters.toString()).build();
	}
	
	@SuppressWarnings("unchecked")
	@GET
	@Path("/getCustomEventKeys")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(value = "Keys created from custom data", 
		notes = "<strong>returns</strong> a json object where each top level key, is the friendly name of the property, and each value is another object with the following structure: \n\n"
				+ "{\n" + "\t\"key\": \"(key as shown in elasticsearch)\",\n" + "\t\"type\": \"(number|string|boolean)\"\n"
				+ "}")
	public Response getCustomEventKeys(@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId){
		try {
			JSONObject customKeys = new JSONObject();
			// The helper fills the object passed to it, so customKeys must exist before the call.
			CustomChartHelper.addCustomActivityEventKeys(appId, customKeys);
			return Response.ok().entity(customKeys.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	

	@SuppressWarnings("unchecked")
	@GET
	@Path("/getValuesForKeys")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(value = "Values for keys", notes = "Values for keys notes")
	public Response getValuesForKeys(@PathParam("appId") String appId, @QueryParam("query") CustomParameters parameters) {
		try {
			// Null terms throw NullPointerException here, which the catch turns into an error
			// response.
			JSONArray terms = parameters.getTerms();
	
			Object[] keyArray = terms.toArray();
			JSONArray values = new JSONArray();
			// Each key is faceted on its own and the results are appended to one flat array. For
			// example, terms ["a","b"] give a's values followed by b's, and a value found under
			// both keys appears twice.
			for (Object key : keyArray) {
				String keyString = (String) key;
				// The request's filter narrows the documents whose values are collected.
				JSONArray facetArray = ESUtility.genericFacet(appId, parameters.getCustomEventType(), keyString, parameters.getFilter());
				values.addAll(ESUtility.getFacetTerms(facetArray));
				
			}
	
			return Response.ok().entity(values.serialize()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	@GET
	@Path("/getFilterValues")
	@ApiOperation(value = "Filters", notes = "Filters notes")
	public Response getFilterValues(@PathParam("appId") String appId, @QueryParam("query") FilterValuesParameter filterValuesParam) throws IOException {
		String property = filterValuesParam.getProperty();
		String eventType = filterValuesParam.getCustomEventType();
		// Log levels of the two log types come from the Level enum rather than from Elasticsearch,
		// e.g. MfpAppLogs with property "level" gives
		// ["ANALYTICS","FATAL","ERROR","WARN","INFO","LOG","DEBUG","TRACE"].
		if ((eventType.equals(ServerLogsConstants.MAPPING_TYPE) || eventType.equals(MfpAppLogsConstants.MAPPING_TYPE)) && property.equals("level")) {
			JSONArray values = new JSONArray();
			for (Level level : Level.values()) {
				values.add(level.toString());
			}

			return Response.status(Response.Status.OK).entity(values.serialize()).build();
		}
		else if (property.equals("validationCode")) {
			JSONArray values = new JSONArray();
			for (ServerNetworkTransactions.SecurityValidationCode code : ServerNetworkTransactions.SecurityValidationCode.values()) {
				values.add(code.toString());
			}

			return Response.status(Response.Status.OK).entity(values.serialize()).build();
		}
		else {
			// The match-all filter collects values from every document of the event type.
			JSONArray facetArray = ESUtility.genericFacet(appId, eventType, property, FilterBuilders.matchAllFilter());
			
			JSONArray values = ESUtility.getFacetTerms(facetArray);
						
			return Response.status(Response.Status.OK).entity(values.serialize()).build();
		}
	}
	
	@SuppressWarnings("unchecked")
	@GET
	@Path("/getCustomChartData")
	@ApiOperation(value = "All chart data", notes = "All chart data notes")
	public Response getCustomChartData(@PathParam("appId") String appId, @QueryParam("query") CustomParameters parameters) {
		try {
			JSONArtifact chartData = CustomChartDataBuilder.getCustomData(appId, parameters);
			
			JSONObject returnData = new JSONObject();
			// The response echoes the request parameters under "chart" next to the computed data.
			returnData.put("chart", parameters.getAsJsonObject());
			returnData.put("chartData", chartData);
			
			return Response.status(Response.Status.OK).entity(returnData.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	@GET
	@Path("/export/{id}")
	@ApiOperation(value = "Export for chart ID" , notes = "Export for chart ID notes")
	public Response exportChartDataById(@PathParam("id") String id, @PathParam("appId") String appId, @DefaultValue("json") @QueryParam("format") String format, @DefaultValue("10") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("day") @QueryParam("interval") String interval, @QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate ){
		
		try {
			// Fetches the saved chart definition by its id from the CustomCharts type of the app's
			// index.
			GetResponse gr = NodeManager.getClient(appId).prepareGet(appId, CustomChartsConstants.MAPPING_TYPE, id).execute().actionGet();
			
			CustomParameters parameters = null;
			
			// A definition that cannot be read into CustomParameters is answered with an error
			// response at once, without logging.
			try {
				ObjectMapper mapper = new ObjectMapper();
				parameters = mapper.readValue(gr.getSourceAsString(), CustomParameters.class);
			} catch (Exception e) {
				return ESUtility.getAnalyticsErrorResponse(e);
			}

			// The query's dates replace the saved ones, and they become null when the query leaves
			// them out.
			parameters.setStartDate(startDate);
			parameters.setEndDate(endDate);
			if (parameters.getChartProperties() == null) {
				parameters.setChartProperties(new JSONObject());
			}
			// as Long, the type that numbers parsed from JSON have
			parameters.getChartProperties().put("size", Long.valueOf(limit));
			// With the defaults, limit 10 and offset 0 ask for the first ten entries.
			parameters.getChartProperties().put("offset", Long.valueOf(offset));
			parameters.setFormat(format);
			Response exportResponse = exportChartData(appId, parameters);
			// An error response from the export is passed on unchanged.
			if (exportResponse.getStatus() != Response.Status.OK.getStatusCode()) {
				return exportResponse;
			}
			// On success the entity is the output string built by exportChartData.
			String output = exportResponse.getEntity().toString();
			
			// The content type follows the format, e.g. "csv" gives text/csv and "json" gives
			// application/json.
			return Response.ok(output).header("Content-Type", getContentTypeHeader(parameters.getFormat())).build();
			
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	@SuppressWarnings("unchecked")
	@GET
	@Path("/export")
	@ApiOperation(value = "Export", notes = "Export notes")
	public Response exportAsFile(@PathParam("appId") String appId, @QueryParam("query") CustomParameters parameters) {

		try {
			Response exportResponse = exportChartData(appId, parameters);
			// An error response from the export is passed on unchanged.
			if (exportResponse.getStatus() != Response.Status.OK.getStatusCode()) {
				return exportResponse;
			}
			String output = exportResponse.getEntity().toString();
			
			String format = parameters.getFormat();
		
			// For example the title "Daily users" with format csv becomes "Daily_users.csv"; a
			// missing title gives "untitled_chart.csv".
			String filename = (parameters.getTitle() == null) ? "untitled_chart" : parameters.getTitle().replace(" ", "_");
			
			filename = filename + "." + format;
			// Percent-encodes characters outside the URL-safe set. Spaces were already replaced,
			// so the '+' that URLEncoder uses for a space never appears.
			filename = URLEncoder.encode(filename, "UTF-8");
			
			// The filename* form with the UTF-8 prefix tells the client how to decode the encoded
			// name.
			return Response.ok(output).header("Content-Disposition", "attachment; filename*=UTF-8''"+filename).build();
		
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	@SuppressWarnings("unchecked")
	private Response exportChartData(String appId, CustomParameters parameters) {
		try {
			JSONArtifact chartData = CustomChartDataBuilder.getCustomData(appId, parameters);
			
			JSONArray exportData = CustomChartHelper.exportCustomData(parameters, chartData);
			
			String format = parameters.getFormat();
			// Pretty-printed JSON is the result for any format other than "csv" or "xml", e.g.
			// "txt". A null format throws at the equals below and becomes an error response.
			String output = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(exportData);
			
			if (format.equals("csv")) {
				output = ESUtility.jsonToCsv(exportData, true);
			}
			else if (format.equals("xml")) {
				output = ESUtility.jsonToXml(exportData);
			}
			
			return Response.ok(output).build();
			
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Anything other than "json" maps to text/<format>, e.g. "xml" gives text/xml.
	 */
	private static String getContentTypeHeader(String format){
		if(format.equals("json"))
			return "application/" +format;

		return "text/" +format;
	}
}
