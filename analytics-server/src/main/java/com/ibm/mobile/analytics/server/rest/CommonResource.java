/*
 * Serves lookup data for an analytics front end under /common/apps/{appId}, where appId picks the
 * Elasticsearch client and is also used as the index name. Three endpoints list the constants of
 * the alert definition enums, one lists the mapping types found in the index minus a fixed set of
 * excluded types, and one returns a sample JSON shape for an event model class after checking the
 * name against that list. Most of the remaining endpoints list the distinct values of one field,
 * and all of those delegate to the static getValuesForKey overloads, which run a facet query
 * through ESUtility. The class holds no state besides its static logger, so requests share
 * nothing.
 */
package com.ibm.mobile.analytics.server.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONArray;
import com.ibm.mobile.analytics.sdk.constants.AlertDefinitionConstants;
import com.ibm.mobile.analytics.sdk.constants.AlertNotificationConstants;
import com.ibm.mobile.analytics.sdk.constants.AnalyticsConfigurationConstants;
import com.ibm.mobile.analytics.sdk.constants.CustomChartsConstants;
import com.ibm.mobile.analytics.sdk.constants.DevicesConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppPushActionConstants;
import com.ibm.mobile.analytics.sdk.constants.MobileUsersConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerDataActionConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerDataTotalsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerPushSubscriptionsConstants;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition;
import com.ibm.mobile.analytics.sdk.model.CustomData;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.model.MfpAppLogs;
import com.ibm.mobile.analytics.sdk.model.MfpAppSession;
import com.ibm.mobile.analytics.sdk.model.ServerLogs;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.sdk.model.ServerPushNotifications;
import com.ibm.mobile.analytics.server.node.elasticsearch.IndexManager;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.params.FilterParameters;
import com.ibm.mobile.analytics.server.rest.swagger.DataReceiverAPI;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

//This annotation defines the endpoint
@Path("/common/apps/{appId}")
@Api(value = "common", description = "API used to general information stored in the analytics platform")
public class CommonResource {

	// Initialize the logger class
	private final static Logger logger = Logger.getLogger(CommonResource.class.getName());

	/**
	 * Answers a GET on the bare resource path with status 200 and the literal body "{}", ignoring
	 * appId.
	 */
	@GET
	public Response get() {
		return Response.ok().entity("{}").build();
	}

	/**
	 * appId is required by the path but not read; the answer is the same for every app.
	 */
	@GET
	@Path("/getOperators")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all Operators", notes = "<strong>returns</strong> a list of Operator values\n" +
			"[\n" +
			"\t\"EQ\", // Equals\n" +
			"\t\"GT\", // Greater Than\n" +
			"\t\"LT\", // Less Than\n" +
			"\t\"GTE\", // Greater Than or Equal To\n" +
			"\t\"LTE\" // Less Than or Equal To\n" +
			"]")
	public Response getOperators(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId) {

		// The names come from the enum's values(), so they appear in declaration order, and adding
		// a constant to the enum adds it to this response without any change here.
		JSONArray operators = new JSONArray();
		for(AlertDefinition.Condition.Operator op : AlertDefinition.Condition.Operator.values()) {
			operators.add(op.toString());
		}
		// The array is turned into its JSON text by ESUtility before being set as the entity.
		return Response.ok().entity(ESUtility.serializeJSONArray(operators)).build();
	}

	/**
	 * Like getOperators, this reads no data from the index; appId is only part of the path.
	 */
	@GET
	@Path("/getScheduleTypes")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all ScheduleTypes", notes = "<strong>returns</strong> a list of ScheduleType values\n" +
			"[\n" +
			"\t\"INTERVAL\", // means at defined intervals, such as \"5m\" (every 5 minutes)\n" +
			"\t\"CRON\" // means Cron syntax\n" +
			"]")
	public Response getScheduleTypes(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId) {

		JSONArray scheduleTypes = new JSONArray();
		// Iterates the ScheduleType constants in declaration order and sends each one's toString
		// value.
		for(AlertDefinition.Trigger.ScheduleType type : AlertDefinition.Trigger.ScheduleType.values()) {
			scheduleTypes.add(type.toString());
		}
		return Response.ok().entity(ESUtility.serializeJSONArray(scheduleTypes)).build();
	}

	/**
	 * Same pattern as the two endpoints above, over the Input.QueryType enum.
	 */
	@GET
	@Path("/getQueryTypes")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all QueryTypes", notes = "<strong>returns</strong> a list of QueryType values\n" +
			"[\n" +
			"\t\"COUNT\",\n" +
			"\t\"AVG\"\n" +
			"]")
	public Response getQueryTypes(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId) {

		JSONArray queryTypes = new JSONArray();
		// One entry per QueryType constant, in declaration order.
		for(AlertDefinition.Input.QueryType type : AlertDefinition.Input.QueryType.values()) {
			queryTypes.add(type.toString());
		}
		return Response.ok().entity(ESUtility.serializeJSONArray(queryTypes)).build();
	}

	@GET
	@Path("/eventTypes")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "returns the list of available mappings", produces = "application/json")
	public Response getEventTypes(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId) {

		JSONArray json = new JSONArray();

		// The array built here is kept only if its name is not among these excluded mapping types,
		// which cover alerts, notifications, custom charts, devices, push actions, mobile users,
		// server data actions and totals, push subscriptions and analytics configuration. The list
		// is rebuilt on each request, and contains() scans its ten entries in order.
		List<String> excludesList = new ArrayList<String>();
		excludesList.add(AlertDefinitionConstants.MAPPING_TYPE);
		excludesList.add(AlertNotificationConstants.MAPPING_TYPE);
		excludesList.add(CustomChartsConstants.MAPPING_TYPE);
		excludesList.add(DevicesConstants.MAPPING_TYPE);
		excludesList.add(MfpAppPushActionConstants.MAPPING_TYPE);
		excludesList.add(MobileUsersConstants.MAPPING_TYPE);
		excludesList.add(ServerDataActionConstants.MAPPING_TYPE);
		excludesList.add(ServerDataTotalsConstants.MAPPING_TYPE);
		excludesList.add(ServerPushSubscriptionsConstants.MAPPING_TYPE);
		excludesList.add(AnalyticsConfigurationConstants.MAPPING_TYPE);

		// The client is looked up by appId and the mappings are read from the index of the same
		// name, so an appId with no matching index reaches whatever IndexManager does in that
		// case; nothing here catches an exception.
		List<String> mappings = IndexManager.getMappingsInIndex(NodeManager.getClient(appId), appId);
		for(String mapping : mappings) {
			// Matching is exact and case-sensitive, so a mapping named differently from an
			// excluded constant passes through.
			if(excludesList.contains(mapping)) {
				continue;
			}
			json.add(mapping);
		}
		// The entity is set as a plain String from toString(); getEventTypeDefinition casts this
		// entity back to String, so it has to stay a String.
		return Response.ok().entity(json.toString()).build();
	}


	/**
	 * Returns a JSON object with the fields of a new instance of the model class for the given
	 * event type, so a client can see which properties that event type has.
	 */
	@GET
	@Path("/eventTypeDefinition/{eventType}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get the definition (fields) for given EventType")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "CustomData", response = CustomData.class),
			@ApiResponse(code = 200, message = "ServerPushNotifications", response = ServerPushNotifications.class),
			@ApiResponse(code = 200, message = "ServerLogs", response = ServerLogs.class),
			@ApiResponse(code = 200, message = "MfpAppLogs", response = MfpAppLogs.class),
			@ApiResponse(code = 200, message = "ServerNetworkTransactions", response = ServerNetworkTransactions.class),
			@ApiResponse(code = 200, message = "MfpAppSession", response = MfpAppSession.class),
			@ApiResponse(code = 200, message = "ClientLogData", response = DataReceiverAPI.V2.ClientLogData.class)
	})
	public Response getEventTypeDefinition(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam("The EventType to get definition for") @PathParam("eventType") String eventType) {

		// Every failure inside, such as a class that cannot be found or built or a serialization
		// error, ends in the catch below and becomes a 500 with no body.
		try {
			Object pojo = null;
			// keeping this as a string, in order to validate eventType is valid
			// returns a json array
			Response response = getEventTypes(appId);
			// getEventTypes returns its array as a string; parsed back, it holds the plain mapping
			// names that the path parameter is compared against.
			JSONArray validTypes = JSONArray.parse((String) response.getEntity());
			// The event type has to match a returned mapping name exactly. Because it is then used
			// as a simple class name in the SDK model package, a mapping such as "ServerLogs"
			// loads com.ibm.mobile.analytics.sdk.model.ServerLogs. A valid mapping with no class
			// of that name throws ClassNotFoundException and gives a 500, not a 400.
			if (validTypes.contains(eventType)) {
				// The cast is unchecked and only the name is checked, so any class found under
				// that name is loaded. newInstance needs an accessible no-argument constructor,
				// and without one it throws into the catch.
				Class<EventReport> c = (Class<EventReport>) Class.forName("com.ibm.mobile.analytics.sdk.model." + eventType);
				pojo = c.newInstance();
			} else {
				// ClientLogData is not a mapping in the index but is accepted as a special case
				// and served from the DataReceiverAPI nested class. Any other name missing from
				// the mapping list gets a 400 with no body.
				if (!eventType.equals("ClientLogData")) {
					return Response.status(Response.Status.BAD_REQUEST).build();
				} else {
					pojo = new DataReceiverAPI.V2.ClientLogData();
				}
			}

			// A new mapper is built on each request and shared with nothing else.
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
			objectMapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// The object has just been built by its no-argument constructor, so the JSON lists
			// each property that Jackson finds on it, with the values that constructor leaves,
			// such as null or 0.
			String json = objectMapper.writeValueAsString(pojo);

			return Response.ok().entity(json).build();
		} catch (Exception e) {
			// Logs the full stack trace as a single severe entry before answering with 500.
			logger.severe(ESUtility.stackTraceToString(e));
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * The appName lookup and the endpoints after it differ only in the field name they ask
	 * getValuesForKey for, and all but getAllServers search every type in the index.
	 */
	@GET
	@Path("/getAllMfpApplications")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all device application names in all event types", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllMfpApplications(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		// entering() logs at FINER, so this record shows only when the logger is set to that level
		// or finer; parameters is logged through its toString.
		logger.entering(CommonResource.class.getName(), "getAllMfpApplications", parameters);

		// Uses the three-argument overload, which searches all types with the wildcard type "*".
		return getValuesForKey(appId, parameters, "mfpAppName");
	}

	/**
	 * The query object may carry a filter such as an mfpAppName, which narrows the versions to the
	 * ones recorded for that application.
	 */
	@GET
	@Path("/getAllMfpApplicationVersions")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all device application versions for a particular application", produces = "application/json", notes = "<strong>query</strong> can be empty JSON object ({}) or provide additional parameters\n" +
			"{\n" +
			"\t\"mfpAppName\": \"PictureGallery\"\n" +
			"}")
	public Response getAllMfpApplicationVersions(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllMfpApplicationVersions", parameters);

		// Returns distinct mfpAppVersion values that match the filter in parameters.
		return getValuesForKey(appId, parameters, "mfpAppVersion");
	}

	@GET
	@Path("/getAllAdapters")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all adapter names", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllAdapters(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllAdapters", parameters);

		// Returns the distinct adapterName values across all types.
		return getValuesForKey(appId, parameters, "adapterName");
	}

	/**
	 * As with versions, the filter can name an adapterName so that only the procedures seen for
	 * that adapter are returned.
	 */
	@GET
	@Path("/getAllAdapterProcedures")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all procedure names", produces = "application/json", notes = "<strong>query</strong> can be empty JSON object ({}) or provide additional parameters\n" +
			"{\n" +
			"\t\"adapterName\": \"RegistrationAdapter\"\n" +
			"}")
	public Response getAllAdapterProcedures(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllAdapterProcedures", parameters);

		// The procedureName key is faceted across all types, narrowed only by whatever filter
		// parameters carries.
		return getValuesForKey(appId, parameters, "procedureName");
	}

	@GET
	@Path("/getAllServers")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all server ip addresses", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllServers(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllServers", parameters);

		// This is the only endpoint here that limits the facet to a single type, the server logs
		// mapping, and it asks for the serverIpAddress field.
		return getValuesForKey(appId, ServerLogsConstants.MAPPING_TYPE, parameters, "serverIpAddress");
	}

	@GET
	@Path("/getAllClientLogPackages")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all client log package names", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllClientLogPackages(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllClientLogPackages", parameters);

		// Returns distinct values of the pkg field, which is the client log package name in the
		// event data.
		return getValuesForKey(appId, parameters, "pkg");
	}

	@GET
	@Path("/getAllDeviceOSs")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all device OS names", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllDeviceOSs(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllDeviceOSs", parameters);

		// Returns distinct deviceOS values; the filter can be an empty JSON object.
		return getValuesForKey(appId, parameters, "deviceOS");
	}

	@GET
	@Path("/getAllDeviceOSVersions")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all device OS versions", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllDeviceOSVersions(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllDeviceOSVersions", parameters);

		// The field name is deviceOSversion with a lowercase "v"; the facet uses it exactly as
		// written, so a field spelled another way returns no values.
		return getValuesForKey(appId, parameters, "deviceOSversion");
	}

	@GET
	@Path("/getAllDeviceModels")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all device models", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllDeviceModels(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllDeviceModels", parameters);

		// Returns distinct deviceModel values across all types.
		return getValuesForKey(appId, parameters, "deviceModel");
	}

	@GET
	@Path("/getAllJSONStoreCollections")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all jsonstore collection names", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllJSONStoreCollections(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllJSONStoreCollections", parameters);

		// The key contains a "$" and a dot and is passed to the facet exactly as written.
		return getValuesForKey(appId, parameters, "$js.collection");
	}

	@GET
	@Path("/getAllJSONStoreOperations")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all jsonstore operation names", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllJSONStoreOperations(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllJSONStoreOperations", parameters);

		// Same as the collection lookup, for the $js.operation field.
		return getValuesForKey(appId, parameters, "$js.operation");
	}

	@GET
	@Path("/getAllSecurityResourceURLs")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all resource urls", produces = "application/json",
	notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllSecurityResourceURLs(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllSecurityResourceURLs", parameters);

		// The resource URLs are the distinct values of inboundRequestURL.
		return getValuesForKey(appId, parameters, "inboundRequestURL");
	}

	@GET
	@Path("/getAllSecurityRealms")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all security realms", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllSecurityRealms(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllSecurityRealms", parameters);

		// Returns distinct realmName values across all types.
		return getValuesForKey(appId, parameters, "realmName");
	}

	@GET
	@Path("/getAllSecurityLoginModules")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all security login modules", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllSecurityLoginModules(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllSecurityLoginModules", parameters);

		// Returns distinct loginModule values across all types.
		return getValuesForKey(appId, parameters, "loginModule");
	}

	@GET
	@Path("/getAllSecurityAuthenticators")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all security authenticators", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllSecurityAuthenticators(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllSecurityAuthenticators", parameters);

		// Returns distinct authenticator values across all types.
		return getValuesForKey(appId, parameters, "authenticator");
	}

	@GET
	@Path("/getAllSecurityValidationCodes")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all security validation codes", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllSecurityValidationCodes(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllSecurityValidationCodes", parameters);

		// Returns distinct validationCode values across all types.
		return getValuesForKey(appId, parameters, "validationCode");
	}

	@GET
	@Path("/getAllMediators")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves all push notification mediators (apns, gcm, mpns)", produces = "application/json", notes = "<strong>query</strong> object takes an empty JSON object ({})")
	public Response getAllMediators(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(CommonResource.class.getName(), "getAllMediators", parameters);

		// Returns the distinct values of the mediator field across all types.
		return getValuesForKey(appId, parameters, "mediator");
	}

	/**
	 * Retrieves all the unique-values for given key, across all types
	 */
	public static Response getValuesForKey(String index, FilterParameters parameters, String key) {
		// The wildcard type "*" lets the facet cover every mapping type in the index, so a field
		// that appears in several event types gives one merged list of values.
		return getValuesForKey(index, "*", parameters, key);
	}

	/**
	 * Retrieves all the unique-values for given key, and the given type
	 */
	public static Response getValuesForKey(String index, String type, FilterParameters parameters, String key) {
		// Declared outside the try, though it is only used inside it.
		JSONArray facetArray;

		try {
			// parameters must not be null, because getFilter() is called on it. A missing query
			// parameter leaves it null, and the NullPointerException that follows is handled by
			// the catch below like any other failure.
			facetArray = ESUtility.genericFacet(index, type, key, parameters.getFilter());
			// The raw facet result is reduced to only its term values, which form the JSON array
			// that is returned.
			JSONArray facetValues = ESUtility.getFacetTerms(facetArray);
			logger.exiting(CommonResource.class.getName(), "getValuesForKey", facetValues);
			// On success the exiting log entry carries the values, and the body is the serialized
			// array.
			return Response.ok().entity(facetValues.serialize()).build();
		} catch (Exception e) {
			// The stack trace is logged at severe level and the exit is logged with the exception
			// message, so FINER tracing still pairs each entering record with an exit.
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(CommonResource.class.getName(), "getValuesForKey", e.getMessage());
			// ESUtility builds the error response from the exception, so the status and body of a
			// failed lookup depend on that helper rather than on this class.
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

}
