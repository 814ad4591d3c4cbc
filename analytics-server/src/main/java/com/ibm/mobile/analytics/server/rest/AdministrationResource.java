package com.ibm.mobile.analytics.server.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK.ConfigurationKey;
import com.ibm.mobile.analytics.sdk.constants.AlertDefinitionConstants;
import com.ibm.mobile.analytics.sdk.constants.AnalyticsConfigurationConstants;
import com.ibm.mobile.analytics.sdk.constants.CustomChartsConstants;
import com.ibm.mobile.analytics.sdk.constants.DevicesConstants;
import com.ibm.mobile.analytics.sdk.constants.MobileUsersConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerDataActionConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerDataTotalsConstants;
import com.ibm.mobile.analytics.server.constants.Constants;
import com.ibm.mobile.analytics.server.migration.elasticsearch.MigrateDataV7;
import com.ibm.mobile.analytics.server.node.elasticsearch.IndexManager;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.params.ExportParameters;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.routing.RoutingTable;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.ImmutableSettings.Builder;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Resource used to query administration information about a cluster and its nodes and to respond with metadata
 */
@Path("/administration/apps/{appId}")
@Api(value = "administration", description = "API used to query administration information about a cluster, the nodes, and the metadata")
public class AdministrationResource {
	
	public static final int DEFAULT_SHARD_SIZE = 1000;
	public static final String TENANT = "tenant";
	public static final String REPO = "repository";
	public static final String SNAPSHOT = "snapshot";
	public static final String ACKNOWLEDGED = "acknowledged";
	public static final String TIME = "time";
	public static final String FAILED_SHARDS = "failedShards";
	public static final String SUCCESS_SHARDS = "successShards";
	public static final String FAILED_REASON = "failedReason";
	public static final String STATE = "state";
	public static final String COMPRESS = "compress";
	public static final String LOCATION = "location";
	public static final String CHUNK_SIZE = "chunkSize";
	public static final String INDICES = "indices";
	
	private static final Logger logger = Logger.getLogger(AdministrationResource.class.getName());

	@Context
	protected SecurityContext securityContext;
	
	/**
	 * Root of the resource.
	 * @return an empty JSON object
	 */
	@GET
	public Response get() {
		return Response.ok().entity("{}").build();
	}
	

	/**
	 * Retrieves information about the nodes in the cluster .<br>
	 * The length of the response JSON array will be equal to the number of nodes in the cluster plus
	 * one more for statistics across all of the nodes.
	 * 
	 * The last object in the array will always have the name "Total" and contain statistics that aggregate over all of
	 * the nodes.
	 * 
	 * @return all information on the nodes in the cluster as a structured JSON array
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("/nodeInformation")
	@Produces("application/json")
	@ApiOperation(value = "retrieves information about the nodes in the cluster", 
				  notes = "<strong>returns</strong> a json array with the following format: \n\n" + 
						  "[\n" + 
						  "	{\n" + 
						  "		\"bytesUsed\": ##,\n" + 
						  "		\"docCount\":##,\n" + 
						  "		\"heapSpace\": ##,\n" + 
						  "		\"name\": \"...\",\n" + 
						  "		\"heapSpaceUsedPct\": ##,\n" + 
						  "		\"heapSpaceUsed\": ##\n" + 
						  "	},\n" + 
						  "	{ ... },\n" + 
						  "	{ ... },\n"+ 
						  "	{\n" + 
						  "		\"bytesUsed\": ##,\n" + 
						  "		\"docCount\": ##,\n" + 
						  "		\"name\": \"Total\"\n" + 
						  "	}\n" + 
						  "]\n\n" + 
						  
						  "The length of the array will be <strong>n+1</strong> where <strong>n</strong> is the number of nodes in the cluster. "  + 
						  "The last element will always contain statistics across all of the nodes")
	public Response getMainStatistics(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the "+
					  "Elasticsearch index (by default: \"ralsalor\")", required = true)
		    @PathParam("appId") String appId) {
		
		logger.entering(AdministrationResource.class.getName(), "getNodeInformation");
		
		try {
			
			// setJvm(true) is required because the per-node heap figures below read getJvm(),
			// which is only filled in when JVM stats are requested.
			NodesStatsResponse nodeStatsResponse = 
					NodeManager.getClient(appId).admin().cluster()
					  .prepareNodesStats()
					  .setJvm(true)
					  .execute().actionGet();

			ClusterStatsResponse clusterStatsResponse = 
					NodeManager.getClient(appId).admin().cluster()
					  .prepareClusterStats()
					  .execute().actionGet();			
			
			JSONArray results = new JSONArray();
			
			// Per-node entries come first and the "Total" entry is appended last. Clients depend
			// on that ordering.
			for (NodeStats node : nodeStatsResponse) {
				JSONObject nodeData = new JSONObject();
				nodeData.put("name", node.getNode().name());
				nodeData.put("docCount", node.getIndices().getDocs().getCount());
				nodeData.put("bytesUsed", node.getIndices().getStore().getSizeInBytes());
				nodeData.put("heapSpace", node.getJvm().getMem().getHeapMax().bytes());
				nodeData.put("heapSpaceUsed", node.getJvm().getMem().getHeapUsed().bytes());
				nodeData.put("heapSpaceUsedPct", node.getJvm().getMem().getHeapUsedPrecent());
				results.add(nodeData);
			}
			
			JSONObject totalSizeInfo = new JSONObject();
			totalSizeInfo.put("name","Total");
			// The totals come from cluster-wide stats, not from summing the per-node values, so
			// they can differ slightly from the sum of the nodes' counts.
			totalSizeInfo.put("docCount", clusterStatsResponse.getIndicesStats().getDocs().getCount());
			totalSizeInfo.put("bytesUsed", clusterStatsResponse.getIndicesStats().getStore().getSizeInBytes());
			
			results.add(totalSizeInfo);
			
			logger.exiting(AdministrationResource.class.getName(), "getNodeInformation",
					results.toString());
			
			return Response.ok().entity(results.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));	
			logger.exiting(AdministrationResource.class.getName(), "getNodeInformation", e.getMessage());			
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	
	/**
	 * Retrieves high-level information about the Elasticsearch cluster for this analytics server.
	 * The response from this method is a JSON formatted object with the following keys:
	 * 
	 * clusterName - the name of the Elasticsearch cluster
	 * clusterStatus - the status of the cluster (GREEN, YELLOW, RED)
	 * numNodes - the number of nodes in the cluster
	 * numMasterNodes - the number of master nodes
	 * numDataNodes - the number of data nodes
	 * numActiveShards - the number of active shards
	 * numPrimaryShards - the number of primary shards
	 * numUnassignedShards - the number of unassigned shards
	 * 
	 * @return a response object with a JSON representation of cluster data in the shape of:
	 * 
	 * {
	 *  "clusterName": <String>,
	 *  "clusterStatus": <GREEN | YELLOW | RED>,
	 *  "numNodes": <integer>,
	 *  "numMasterNodes":<integer>,
	 *  "numDataNodes": <integer>,
	 *  "numActiveShards": <integer>,
	 *  "numPrimaryShards": <integer>,
	 *  "numUnassignedShards":<integer>
	 * }
	 */
	@GET
	@Path("/clusterInformation")
	@Produces("application/json")
	@ApiOperation(value = "retrieves information about the Elasticsearch cluster", 
				  notes = "<strong>returns</strong> a json object with the following format: \n\n" + 
						  "{\n" + 
						  "	\"numPrimaryShards\": ##,\n" + 
						  "	\"numMasterNodes\": ##,\n"+ 
						  "	\"clusterStatus\": \"(GREEN | YELLOW | RED)\",\n" + 
						  "	\"clusterName\": \"...\",\n" + 
						  "	\"numActiveShards\": ##,\n" + 
						  "	\"numNodes\": ##,\n" + 
						  "	\"numDataNodes\": ##,\n" + 
						  "	\"numUnassignedShards\":##\n" + 
						  "}")
	public Response getClusterInformation(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the "+
					  "Elasticsearch index (by default: \"ralsalor\")", required = true)
		    @PathParam("appId") String appId) {
		
		logger.entering(AdministrationResource.class.getName(), "getClusterInformation");
		
		try {
			
			ClusterHealthResponse clusterHealthResponse = 
					NodeManager.getClient(appId).admin().cluster()
					  .prepareHealth()
					  .execute().actionGet();
			
			JSONObject result = new JSONObject();
			
			result.put("clusterName", clusterHealthResponse.getClusterName());
			result.put("clusterStatus", clusterHealthResponse.getStatus().toString());
			result.put("numNodes", clusterHealthResponse.getNumberOfNodes());
			// This makes a second cluster call, so the node counts in the result come from two
			// separate snapshots and may disagree briefly while nodes are joining or leaving.
			result.put("numMasterNodes", getNumMasterNodes(appId));
			result.put("numDataNodes", clusterHealthResponse.getNumberOfDataNodes());
			result.put("numActiveShards", clusterHealthResponse.getActiveShards());
			result.put("numPrimaryShards", clusterHealthResponse.getActivePrimaryShards());
			result.put("numUnassignedShards",clusterHealthResponse.getUnassignedShards());
			
			logger.exiting(AdministrationResource.class.getName(), "getClusterInformation",
					result.toString());
						
			return Response.ok().entity(result.toString()).build();
			
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));			
			logger.exiting(AdministrationResource.class.getName(), "getClusterInformation",e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
		
	}

	/**
	 * Retrieves the number of documents for each document type (mapping) in the Elasticsearch index for this
	 * analytics server.<br>
	 * 
	 * @return a JSON array containing objects with the following structure:
	 * 
	 * [
	 *   {
	 *     "count": <integer>,
	 *     "name": <event name>,
	 *   }, ...
	 * ]
	 */

	@SuppressWarnings("unchecked")
	@GET
	@Path("/documentCount")
	@Produces("application/json")
	@ApiOperation(value = "retrieves the number of documents for each document type", 
				  notes = "<strong>returns</strong> a json array with the following format: \n\n" + 
						  "[\n" + 
						  "	{\n" + 
						  "		\"count\": ##,\n" + 
						  "		\"name\": \"(name of document type)\"\n" +
						  "	}\n" +
						  "]\n\n" + 
						  "The length of the array will be equal to the number of document types (mappings) in Elasticsearch.")
	public Response getDocumentCount(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the "+
					  "Elasticsearch index (by default: \"ralsalor\")", required = true)
		    @PathParam("appId") String appId) {
		
		logger.entering(AdministrationResource.class.getName(), "getDocumentCount");
		
		try {
			
			String tenant = appId;
			
			JSONArray allDocuments = new JSONArray();
			
			//Get the counts for each event type
			for (String event : Constants.eventTypesV8) {
				
				BoolFilterBuilder typeFilter = new BoolFilterBuilder();
		        typeFilter.must(FilterBuilders.termFilter("_type", event));
	
				// The count is restricted twice, by setTypes and by a _type term filter. The
				// result is one entry per V8 event type, in Constants.eventTypesV8 order, and
				// types with no documents are reported with count 0.
				CountResponse cr = NodeManager.getClient(tenant).prepareCount().
				setIndices(appId).
				setTypes(event).
				setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), typeFilter)).
				execute().actionGet();
							
				JSONObject documentObj = new JSONObject();
				
				documentObj.put("name", event);
				documentObj.put("count",cr.getCount());
				allDocuments.add(documentObj);
			}
					
			logger.exiting(AdministrationResource.class.getName(), "getDocumentCount",
					allDocuments.toString());
			
			return Response.ok().entity(allDocuments.toString()).build();
			
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));			
			logger.exiting(AdministrationResource.class.getName(), "getDocumentCount", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
		
	}
	
	
	@Path("/getSettings")
	@GET
	@ApiOperation(value = "retrieves the settings for an Elasticsearch index", 
				  notes = "<strong>returns</strong> a json array where each element has the following structure:\n\n" + 
						  "{\n" + 
						  "	\"key\": \"(setting key)\", \n" + 
						  "	\"value\": (setting value), \n" + 
						  "	\"type\":\"(number|string|boolean|list)\",\n" + 
						  "	\"lastModifiedDate\": ## (optional), \n" + 
						  "	\"lastModifiedBy\": \"(username - optional)\"\n" + 
						  "}")
	public Response getSettings(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the "+
					  "Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId) {
		logger.entering(AdministrationResource.class.getName(), "getSettings");
		
		// Need to refresh index to pick up any changes
		NodeManager.getClient(appId).admin().indices().refresh(new RefreshRequest(appId)).actionGet();
		
		logger.entering(AdministrationResource.class.getName(), "getSettings");

		JSONArray allSettings = new JSONArray();
		
		getAnalyticsSettings(appId, allSettings);
		getESSettings(appId, allSettings);
		
		logger.exiting(AdministrationResource.class.getName(), "getSettings");
		
		return Response.ok().entity(allSettings.toString()).build();
	}
	
	@SuppressWarnings("unchecked")
	private void getAnalyticsSettings(String index, JSONArray settings) {
		SearchResponse sr = NodeManager.getClient(index).prepareSearch(index)
			    .setTypes(AnalyticsConfigurationConstants.MAPPING_TYPE)
			    .setQuery(QueryBuilders.matchAllQuery())
			    .addSort("_uid", SortOrder.DESC)      
			    .execute().actionGet();
		
		SearchHit[] hits = sr.getHits().getHits();
				
		Set<String> excludes = new HashSet<String>();
		excludes.add(ConfigurationKey.DEFAULT_Tenant.toString());
		excludes.add(ConfigurationKey.IGNORE_CustomCharts.toString());
		excludes.add(ConfigurationKey.IGNORE_ServerDataAction.toString());
		excludes.add(ConfigurationKey.IGNORE_ServerDataTotals.toString());
		for (SearchHit hit : hits) {
			// Each configuration key is emitted once: it is added to excludes after its first
			// appearance, so hits seen later in the descending _uid sort cannot repeat a key.
			try {
				JSONObject configuration = (JSONObject) JSONObject.parse(hit.getSourceAsString());
				Set<Entry<String, Object>> entries = configuration.entrySet();
				for (Entry<String, Object> entry : entries) {
					if (!excludes.contains(entry.getKey())) {
						// Each stored configuration entry must be a JSON object; a non-object entry
						// fails the cast, which the IOException handler does not catch.
						JSONObject setting = (JSONObject) entry.getValue();
						setting.put("key", entry.getKey());
						setting.put("type", "boolean");
						// A stored value that is not exactly "true" (case-insensitive), such as
						// "yes", "1" or a missing value, becomes false.
						setting.put("value", Boolean.parseBoolean(String.valueOf(setting.get("value")))); //Stored values are strings; converted to boolean for consistency
						settings.add(setting);
						excludes.add(entry.getKey());
					}
				}
			} catch (IOException e) {
				logger.fine("Could not parse the following document: " + hit.getSourceAsString());
			}
		}
		
		// Add any in ConfigurationKey that we have missed with default of false
		for (ConfigurationKey configKey : ConfigurationKey.values()) {
			if (!excludes.contains(configKey.toString())) {
				JSONObject setting = new JSONObject();
				setting.put("key", configKey.toString());
				setting.put("value", false);
				setting.put("type", "boolean");
				setting.put("lastModifiedTime", 0);
				setting.put("lastModifiedBy", "default");
				settings.add(setting);
			}
		}
		
		// DEFAULT_Tenant is always emitted last as a list of the available indices, not as a
		// boolean. That is why it is excluded from both loops above.
		JSONObject setting = new JSONObject();
		JSONArray indices;
		try {
			//Dispatch to the indicies API to retrieve the matching list of indices
			indices = (JSONArray) JSONArray.parse(new IndexManagerResource().getIndices().getEntity().toString());
		} catch (IOException e) {
			e.printStackTrace();
			indices = new JSONArray();
		}
		setting.put("key", ConfigurationKey.DEFAULT_Tenant.toString());
		setting.put("value", indices);
		setting.put("type", "list");
		
		settings.add(setting);
	}
	
	@SuppressWarnings("unchecked")
	static private void getESSettings(String index, JSONArray settings) {
		GetSettingsResponse settingsResponse = NodeManager.getClient(index).admin().indices()
				.prepareGetSettings(index).execute().actionGet();
		
		// getAsStructuredMap nests dotted keys, so "index.number_of_replicas" is read as the
		// "index" sub-map first and then its "number_of_replicas" entry.
		Map<String, Object> settingsMap = settingsResponse.getIndexToSettings().get(index).getAsStructuredMap();
		settingsMap = (Map<String, Object>) settingsMap.get("index");
		
		JSONObject setting = new JSONObject();
		setting.put("key", "number_of_replicas");
		setting.put("type", "number");
		setting.put("value", Integer.parseInt(settingsMap.get("number_of_replicas").toString()));
		
		settings.add(setting);
	}
	
	/**
	 * Returns the TTL settings for each document type (mapping). <br>
	 * 
	 * @param appId The application tenant
	 * @return a JSON array of TTL settings in the shape of:
	 * [
	 *   {
	 *     "event" : <event type name>,
	 *     "ttl" : <TTL currently enforced by Elasticsearch>,
	 *     "system" : <TTL in milliseconds provided via environment variable or JNDI (optional)>
	 *   },...
	 * ]
	 * 
	 * The "system" value can be used by the client to notify users that once the server is restarted, the TTL in ES will probably update to this value.
	 */
	@GET
	@Path("/getTTLSettings")
	@ApiOperation(value = "retrieves the TTL settings for each document type", 
				  notes = "<strong>returns</strong> a json array with the following structure:\n\n" +
						  "[\n" + 
						  "	{\n" +
						  "		\"event\": \"(event type name)\",\n" + 
						  "		\"ttl\": ##,\n" + 
						  "		\"system\": ##\n" + 
						  "	}\n" +
						  "]\n\n" + 
						  "The length of the json array is equal to the number of event types.  " +
						  "The value corresponding to <strong>ttl</strong> is the current TTL enforced by Elasticsearch for a given event type. " + 
						  "The <strong>system</strong> key/value pair is optional, and it signifies a TTL that the user has specified either through an environment variable or JNDI.\n" + 
						  "\n" + 
						  "<strong>NOTE:</strong> The next time the analytics server is restarted, the <strong>system</strong> value will override the <strong>ttl</strong> value. The user should be notified of this.")
	public Response getTTLSettings(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the "+
					  "Elasticsearch index (by default: \"ralsalor\")", required = true)
		    @PathParam("appId") String appId) throws IOException {
		
		logger.entering(AdministrationResource.class.getName(), "getTTLSettings");
		
		try {

			String tenant = appId;

			GetMappingsResponse resp = NodeManager.getClient(tenant).admin().indices().getMappings(
					new GetMappingsRequest().indices(tenant)
					).actionGet();
			
			ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings = 
					resp.getMappings();
			
			ImmutableOpenMap<String, MappingMetaData> tenantMappings = mappings.get(tenant);
			
			Map<String, String> ttlSettingsFromJNDIorSysenv = com.ibm.mobile.analytics.server.util.config.Settings.getInstance().getTTLSettings();
			
			Set<String> excludes = new HashSet<String>();
			excludes.add(DevicesConstants.MAPPING_TYPE);
			excludes.add(CustomChartsConstants.MAPPING_TYPE);
			excludes.add(MobileUsersConstants.MAPPING_TYPE);
			excludes.add(AnalyticsConfigurationConstants.MAPPING_TYPE);
			excludes.add(ServerDataActionConstants.MAPPING_TYPE);
			excludes.add(ServerDataTotalsConstants.MAPPING_TYPE);
			excludes.add(AlertDefinitionConstants.MAPPING_TYPE);
			
			JSONArray allEvents = new JSONArray();
			// Only event types in Constants.eventTypesV8 that are not in excludes are reported. A
			// type with no mapping in the tenant index (yet) has no TTL either.
			for (String event : Constants.eventTypesV8) {
				if (!excludes.contains(event)) {
					MappingMetaData eventMapping = tenantMappings == null ? null : tenantMappings.get(event);
					JSONObject eventObj = eventMapping == null ? new JSONObject()
							: (JSONObject) ((JSONObject) JSONObject.parse(eventMapping.source().toString())).get(event);
					
					JSONObject settingObj = new JSONObject();
					settingObj.put("event", event);
					// A mapping without _ttl is reported as 0L, meaning no TTL is enforced.
					// Otherwise this is the mapping's raw "default" value, as stored by
					// Elasticsearch.
					settingObj.put("ttl", eventObj.containsKey("_ttl") ? ((JSONObject)eventObj.get("_ttl")).get("default") : 0L);
					
					// Check for a TTL setting provided via an environment variable or the JNDI
					String ttlSettingFromSystem = ttlSettingsFromJNDIorSysenv.get("TTL_" + event);
					if (ttlSettingFromSystem != null) {
						try {
							// The parsed value is reported in milliseconds, so "1d" is reported as
							// 86400000. A value that fails to parse as a number is skipped
							// silently, and the entry then has no "system" key.
							TimeValue tv = TimeValue.parseTimeValue(ttlSettingFromSystem, new TimeValue(-1));
							settingObj.put("system", tv.getMillis());
						} catch (ElasticsearchParseException e) {}
					}
					allEvents.add(settingObj);
				}
			}
			
			logger.exiting(AdministrationResource.class.getName(), "getTTLSettings",
					allEvents.toString());
			
			return Response.ok().entity(allEvents.toString()).build();
			
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));			
			logger.exiting(AdministrationResource.class.getName(), "getTTLSettings", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	@POST
	@Path("/updateSetting")
	@Consumes("application/json")
	@ApiOperation(value = "updates the Elasticsearch settings",
				  notes = "The body of the POST is expected to look like the following:\n\n" +
						  "{\n" +
						  "	\"settings\": [\n" +
						  "		{\"key\":\"number_of_replicas\", \"value\": \"(number of replicas)\"},\n" +
						  "		{\"key\":\"IGNORE_CustomData\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_MfpAppLogs\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_MfpAppNetworkTransactions\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_MfpAppPushAction\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_ServerDataAction\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_ServerDataTotals\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_ServerLogs\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_ServerNetworkTransactions\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_ServerPushNotifications\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_ServerPushSubscriptions\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_ServerSecurityValidations\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_CustomCharts\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_Devices\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"IGNORE_MobileUsers\", \"value\": \"(true|false)\"},\n" +
						  "		{\"key\":\"DEFAULT_Tenant\", \"value\": \"(tenant)\"}\n" +
						  "	]\n" + 
						  "}\n\n" +
						  " Notice that each value is of type string.")
	public Response updateSetting(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the "+
					  "Elasticsearch index (by default: \"ralsalor\")", required = true)
		    @PathParam("appId") String appId,
		    String data) {
		logger.entering(AdministrationResource.class.getName(), "updateSettings", data);
		
		String creator = getCreatorUserID();
		
		JSONObject parameters;
		try {
			parameters = (JSONObject) JSONObject.parse(data);
		} catch (IOException e) {
			return Response.status(Status.BAD_REQUEST).build();
		}
		
		JSONArray settings = (JSONArray) parameters.get("settings");
		Builder settingsBuilder = ImmutableSettings.settingsBuilder();
		HashMap<ConfigurationKey, String> sdkSettings = new HashMap<ConfigurationKey, String>();
	
		// A missing "settings" array, or a "value" that is not a JSON string, throws here. Nothing
		// in this method catches it, so the error goes to the container rather than coming back as
		// BAD_REQUEST.
		for (int i = 0; i < settings.size(); i++) {
			JSONObject setting = (JSONObject) settings.get(i);
			
			String key = (String) setting.get("key");
			String value = (String) setting.get("value");
			
			// Check if this a setting for the Analytics SDK
			ConfigurationKey configKey = ConfigurationKey.fromString(key);
			if (configKey != null) {
				
				// The default tenant is applied directly and is not persisted through
				// applyAnalyticsSDKSettings with the other SDK keys.
				if (configKey.equals(ConfigurationKey.DEFAULT_Tenant)) { //Default tenant setting
					ESUtility.setDefaultTenant(value);
				} else {
					sdkSettings.put(configKey, value);
				}
			} else {
				settingsBuilder.put("index." + key, value);
			}
		}
		// SDK settings are written before the index settings. If updateSettings fails, the SDK
		// changes made here are not rolled back.
		IndexManager.applyAnalyticsSDKSettings(
				NodeManager.getClient(appId), appId,
				sdkSettings, true, creator == null ? "unknown" : creator);
		
		IndexManager.updateSettings(NodeManager.getClient(appId), appId, settingsBuilder);
		
		JSONObject response = new JSONObject();
		
		logger.exiting(AdministrationResource.class.getName(), "updateSetting");
		
		return Response.status(Status.CREATED).entity(response.toString()).build();
	}
	
	@POST
	@Path("/updateTTLSetting")
	@ApiOperation(value = "updates the TTL settings for a document type", 
	notes = "The body of the POST is expected to look like the following:\n\n" +
			"{ \n" +
			"	\"settings\": [{\"key\": \"(mapping type)\", \"value\": \"(duration)\"}, ...],\n" +
			"	\"purgeOldData\": (true|false)\n" + 
			"}\n\n" +
			"The duration should be in the ttl format Elasticsearch expects:\n <a>https://www.elastic.co/guide/en/elasticsearch/reference/current/mapping-ttl-field.html</a> \n\n" +
			"Set purgeOldData to true if documents older than the new ttl should be deleted, false otherwise.")
	@Consumes("application/json")
	@Produces("application/json")
	public Response updateTTLSetting(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the "+
					  "Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			String data) {
		logger.entering(AdministrationResource.class.getName(), "updateTTLSetting", data);
		
		JSONObject parameters;
		try {
			parameters = (JSONObject) JSONObject.parse(data);
		} catch (IOException e) {
			return Response.status(Status.BAD_REQUEST).build();
		}
		
		JSONArray settings = (JSONArray) parameters.get("settings");
		// purgeOldData defaults to false when absent. If it is present, it must be a JSON boolean,
		// because a string such as "true" fails the cast.
		boolean purgeOldData = parameters.containsKey("purgeOldData") ? (Boolean)parameters.get("purgeOldData") : false;
		for (int i = 0; i < settings.size(); i++) {
			JSONObject setting = (JSONObject) settings.get(i);
			
			String key = (String) setting.get("key");
			String value = (String) setting.get("value");
			
			// Each mapping type is updated in its own call, in request order. A failure partway
			// through leaves the earlier types already changed.
			IndexManager.updateMappingTTL(NodeManager.getClient(appId), key, value, appId, purgeOldData);
		}
		
		JSONObject response = new JSONObject();
		
		logger.exiting(AdministrationResource.class.getName(), "updateTTLSetting");
		
		return Response.status(Status.CREATED).entity(response.toString()).build();
	}
	
	/**
	 * Retrieves the cluster and the nodes holding its active shards. This method
	 * returns a JSON object with the following structure:
	 * 
	 * {
	 *   name: <string>,
	 *   children: <array of nodes, each with id, name and children (its shards)>
	 * }
	 * 
	 * @return a JSON object containing data on the cluster
	 */
	@GET
	@Path("/cluster")
	@ApiOperation(value = "returns the cluster and a list of its nodes",
				  notes = "")
	public Response getClusters(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the "+
					           "Elasticsearch index (by default: \"ralsalor\")", required = true)   
			@PathParam("appId") String appId) {
		
		logger.entering(AdministrationResource.class.getName(), "getClusters");
		
		try {			
			
			ClusterStateResponse clusterStateResponse = 
					NodeManager.getClient(appId).admin().cluster()
					  .prepareState()
					  .setRoutingTable(true)
					  .execute().actionGet();
			
			JSONObject result = 
					new JSONObject();
			
			result.put("name", clusterStateResponse.getClusterName().value());
			
			ImmutableOpenMap<String, DiscoveryNode> nodes = clusterStateResponse.getState().getNodes().getNodes();
			
			RoutingTable routingTable = clusterStateResponse.getState().getRoutingTable();

			JSONArray nodesResults = new JSONArray();
			
			// Only active shards are grouped. Unassigned and initializing shards are left out, so
			// each node appears only if it holds at least one active shard.
			for (ShardRouting shard : routingTable.allShards()) {				
				
				if (shard.active()) {
					
					boolean foundNode = false;
					
					String name = "";
					
					// The loop searches linearly for the node already created for this shard's
					// node id, so each node object appears once no matter how many shards it
					// holds.
					for (int i = 0; i < nodesResults.size(); i++) {
					
						JSONObject currNode = (JSONObject)nodesResults.get(i);
						
						if (currNode.get("id").equals(shard.currentNodeId())) {
							
							JSONArray shardsArray = (JSONArray)currNode.get("children");
							
							if (shard.primary())
								name = "Primary";
							else
								name = "Replica";
							
							// Every shard gets the same fixed size, DEFAULT_SHARD_SIZE (1000).
							// This value is not the real shard size.
							shardsArray.add(createShardJsonObject(name,DEFAULT_SHARD_SIZE,shard.primary()));
							
							foundNode = true;						
						}
						
					}
					
					if (!foundNode) {
						
						JSONObject newNode = new JSONObject();						
						newNode.put("id", shard.currentNodeId());
						// The node name is looked up in the cluster state's node map. A shard
						// whose node id is absent from that map would cause a NullPointerException
						// here, and the request would return an error response.
						newNode.put("name", "Node: " + nodes.get(shard.currentNodeId()).name());
						
						JSONArray shardsArray = new JSONArray();
						
						if (shard.primary())
							name = "Primary";
						else
							name = "Replica";
						
						shardsArray.add(createShardJsonObject(name,DEFAULT_SHARD_SIZE,shard.primary()));
						
						newNode.put("children", shardsArray);
						
						nodesResults.add(newNode);
					}
				}
			}
			
			result.put("children", nodesResults);			

			logger.exiting(AdministrationResource.class.getName(), "getClusters",
					result.toString());
			
			return Response.ok().entity(result.toString()).build();
			
			
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));			
			logger.exiting(AdministrationResource.class.getName(), "getClusters", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	
	private JSONObject createShardJsonObject(String name, int size, boolean isPrimary) {
		JSONObject result = new JSONObject();
		result.put("name", name);
		result.put("size",size);
		result.put("primary", isPrimary);		
		return result;
	}
	
	/**
	 * Settings keys are the plain names, except that chunkSize is written as "chunk_size". Any
	 * absent parameter is put as a null value.
	 */
	private Builder buildSettings(JSONObject params) {
		
		// First, we build the settings for the which include, location,
		// compress, and the chunk_size
		
		Builder settings = ImmutableSettings.settingsBuilder().put(LOCATION, params.get(LOCATION)).put(COMPRESS,
				params.get(COMPRESS)).put("chunk_size", params.get(CHUNK_SIZE));
	
		return settings;	
	}	
	
	private int getNumMasterNodes(String tenant) {
		
		int numMasterNodes = 0;
		
		// Only node roles are needed here, so no extra stats flags are requested. The count covers
		// master-eligible nodes, not just the elected master.
		NodesStatsResponse nodesStatsResponse = 
				NodeManager.getClient(tenant).admin().cluster()
				  .prepareNodesStats()
				  .execute().actionGet();
		
		for (NodeStats node : nodesStatsResponse) {
			
			if (node.getNode().isMasterNode())
				numMasterNodes++;
		}		
		return numMasterNodes;
	}

	/**
	 * Exports Elasticsearch event recod data to either a JSON, CSV, or XML file depending on the requested format.
	 * 
	 * <p>The query parameter of the REST call holds a JSON object that should have the following structure:
	 * 
	 * query: {"limit":10,"offset":0,"event":"ServerNetworkTransactions","format":"json"}
	 * 
	 * where limit is the number of records to retrieve from Elasticsearch, offset is a starting position, event
	 * is a mapping/record type, and format is the file format to export (json, xml, or csv).
	 * 
	 * @return a file in the specified format containing exported Elasticsearch data
	 */
	@GET
	@Path("/export")
	@Produces({"application/csv", "application/json", "application/xml"})
	@ApiOperation(value = "returns a file in the specified format containing exported Elasticsearch data", 
			notes = "<strong>query</strong> requires the following filters\n" +
					"{\n" +
					"	\"limit\": 10,\n" +
					"	\"offset\": 0,\n" +
					"	\"event\": \"ServerNetworkTransactions\",\n" +
					"	\"format\": \"json\"\n" +
					"}")
	public Response export(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the "+
					  "Elasticsearch index (by default: \"ralsalor\")", required = true)
			@PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) 
			@QueryParam("query") ExportParameters parameters) {
		logger.entering(Export.class.getName(), "export", parameters);
		
		return Export.export(appId, parameters);
	}	
	
	
	/**
	 * Retrieves migration information for each index possibly needing migration.  This returns a JSON array with one object
	 * per index:
	 * 
	 * [
	 *   {
	 *    index: <string>,
	 *   	numMigratableDocuments: <number>,
	 *   	canPerformMigration: <boolean>
	 *    },...
	 * ]
	 * 
	 * @return a JSON array containing the migration info
	 * @throws IOException if there is an error generating the JSON
	 */
	@GET
	@Path("/migrate/getMigrationInfo")
	@Produces("application/json")
	@ApiOperation(value = "retrieves migration information for the indices", 
				  notes = "<strong>returns</strong> a json array with the following format:\n\n" + 
						  "[\n" + 
						  "	{\n" + 
						  "		\"index\": \"...\",\n" + 
						  "		\"numMigratableDocuments\":\"...\",\n" + 
						  "		\"canPerformMigration\":(true | false)\n" + 
						  "	}\n" + 
						  "]\n\n" + 
						  "The length of the array will be equal to the number of Elasticsearch indices.")
	public Response getMigrationStatus() throws IOException {
		// Build the array of migration info for the indices.
		JSONArray response = MigrateDataV7.getInstance().getMigrationInfo();
		
		return Response.ok().entity(response.serialize()).build();
	}
	
	/**
	 * Kicks off the migration process for all of the indices on the Elasticsearch node 
	 * 
	 * @return Status.Ok
	 */
	@POST
	@Path("/migrate/performMigration")
	@ApiOperation(value = "kicks off the migration process",
				  notes = "")
	public Response migrateData() {
		MigrateDataV7 migrator = MigrateDataV7.getInstance();

		// The in-progress check and the thread start are not atomic, so two close requests could
		// both start a migration. The response is "{}" whether or not a migration was started.
		if (!migrator.isMigrationInProgress()) {
			// Perform the migration on a separate thread.
			Thread migrationThread = new Thread(new Runnable() {
				@Override
				public void run() {
					MigrateDataV7.getInstance().performMigration();
				}
			});
			
			migrationThread.start();
		}
		
		return Response.ok().entity("{}").build();
	}
	
	/**
	 * Retrieves the status of the migration process
	 * 
	 * @return migration data in the following format:
	 * 
	 * {
	 *    migrationInProgress: <boolean>,
	 *    index: <string>,
	 *    totalDocsToMigrate: <long>,
	 *    totalDocsMigrated: <long>,
	 * }
	 * 
	 * @throws IOException if there is an error generating the JSON
	 */
	@GET
	@Path("/migrate/getMigrationStatus")
	@Produces("application/json")
	@ApiOperation(value = "retrieves the status of the migration", 
				  notes = "<strong>returns</strong> a json object with the following stucture:\n\n" + 
						  "{\n" + 
						  "	\"migrationInProgress\": (true | false), \n" + 
						  "	\"index\": \"...\",\n" + 
						  "	\"totalDocsToMigrate\": ##,\n" + 
						  "	\"totalDocsMigrated\":##\n" + 
						  "}")
	public Response getIndicies() throws IOException {
		return Response.ok().entity(MigrateDataV7.getInstance().getMigrationStatus().serialize()).build();
	}

	/** 
	 * Retrieves the current user's ID.
	 */
	private String getCreatorUserID() {
		// Check security first
		if (this.securityContext != null && securityContext.getUserPrincipal() != null) {
			return securityContext.getUserPrincipal().getName();
		}
		return null;	
	}
}
