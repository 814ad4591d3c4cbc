/*
 * Sets up and maintains Elasticsearch indices for the analytics server, through either the
 * embedded node's client or, when a remote connection is configured, REST calls made with
 * RequestManager. An index is prepared by creating it if needed, closing it to apply the
 * analyzers, reopening it, and putting a mapping for each event type. TTL mappings (with optional
 * purging of old documents) and the SDK configuration document are then written to it. Helpers
 * list indices, count their documents, and read, check or delete mappings from cluster state. The
 * static synchronized methods share the IndexManager class lock, so preparations of different
 * indices run one at a time.
 */
package com.ibm.mobile.analytics.server.node.elasticsearch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.Utilities;
import com.ibm.mobile.analytics.sdk.constants.AnalyticsConfigurationConstants;
import com.ibm.mobile.analytics.sdk.model.AnalyticsConfiguration;
import com.ibm.mobile.analytics.sdk.model.CustomCharts;
import com.ibm.mobile.analytics.sdk.model.CustomData;
import com.ibm.mobile.analytics.sdk.model.Devices;
import com.ibm.mobile.analytics.sdk.model.MfpAppLogs;
import com.ibm.mobile.analytics.sdk.model.MfpAppPushAction;
import com.ibm.mobile.analytics.sdk.model.MobileUsers;
import com.ibm.mobile.analytics.sdk.model.ServerDataAction;
import com.ibm.mobile.analytics.sdk.model.ServerDataTotals;
import com.ibm.mobile.analytics.sdk.model.ServerLogs;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.sdk.model.ServerPushNotifications;
import com.ibm.mobile.analytics.sdk.model.ServerPushSubscriptions;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.constants.Constants;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;
import com.ibm.mobile.analytics.server.rest.ESUtility;
import com.ibm.mobile.analytics.server.util.DatastoreUtility;
import com.ibm.mobile.analytics.server.util.HttpConnection;
import com.ibm.mobile.analytics.server.util.RequestManager;
import com.ibm.mobile.analytics.server.util.config.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.close.CloseIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.delete.DeleteMappingRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.open.OpenIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.action.count.CountRequestBuilder;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.deletebyquery.DeleteByQueryRequestBuilder;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.hppc.cursors.ObjectCursor;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Performs operations for managing ElasticSearch indices
 *
 */
public class IndexManager
{
	/**
	 * Shared by every method here; failures are logged rather than rethrown, except in the null
	 * checks and in index creation.
	 */
	static Logger logger = Logger.getLogger(IndexManager.class.getName());

	/**
	 * Twelve mapping type names, taken from the model classes' simple names, that restrict the
	 * document counts in getIndices.
	 */
	private static final String[] types = {CustomCharts.class.getSimpleName(), CustomData.class.getSimpleName(), MfpAppLogs.class.getSimpleName(),  MfpAppPushAction.class.getSimpleName(),
	                                       Devices.class.getSimpleName(),  MobileUsers.class.getSimpleName(), ServerDataAction.class.getSimpleName(), ServerDataTotals.class.getSimpleName(),
	                                       ServerLogs.class.getSimpleName(), ServerNetworkTransactions.class.getSimpleName(), ServerPushNotifications.class.getSimpleName(), ServerPushSubscriptions.class.getSimpleName()};

	/*
	 * HELPERS
	 */
	public static List<String> getIndicesList(){
		List<String> indices = new ArrayList<String>();
		if (DatastoreUtility.usingElasticsearchRemoteConnection()) {
			HttpConnection.HttpResponse response = RequestManager.getInstance().doGet("/_status");
			String resString = response.getResponseString();
			JSONObject json = null;
			try {
				json = JSONObject.parse(resString);
			} catch (IOException e) {
				e.printStackTrace();
			}
			List<Object> objects = new ArrayList<Object>();
			// The index names are the keys of the "indices" object in the /_status reply; the
			// values are ignored.
			objects = Arrays.asList(((JSONObject) json.get("indices")).keySet().toArray(new String[]{}));
			for(Object obj : objects){
				indices.add((String) obj);
			}
		} else {
			// The embedded path always uses the client registered for "ralsalor" and lists every
			// index that has mappings.
			GetFieldMappingsResponse getIndiciesRequest = (GetFieldMappingsResponse) NodeManager.getClient("ralsalor")
					.admin().indices().prepareGetFieldMappings()
					.execute().actionGet();
			// The mapping response is keyed by index name, so its key set is the list of indices.
			for (String index : getIndiciesRequest.mappings().keySet()) {
				indices.add(index);
			}
		}
		return indices;
	}

	/**
	 * Returns each index name mapped to its count of documents of the listed types. In embedded
	 * mode, getClient prepares any index it has not seen before counting, so listing can trigger
	 * mapping work.
	 */
	public static HashMap<String, Long> getIndices(){
		List<String> indicies = getIndicesList();

		HashMap<String, Long> result = new HashMap<String, Long>();
		// Count the documents of the known event types in each index
		for(String index: indicies){
			CountResponse cr= (CountResponse) NodeManager.getClient(index).prepareCount()
					.setIndices(index)
					.setTypes(types)
					.execute()
					.actionGet();
			// A count of 0 means the index holds no documents of the listed types, not that the
			// index is missing.
			result.put(index, cr.getCount());
		}
		return result;
	}

	/**
	 * Adds index
	 */
	public static void createIndex(String index){
		// Passes NodeManager's shared client field as it is, with no lazy start. If it is still
		// null, addMappings throws its null-values RuntimeException.
		initializeIndex(NodeManager.client, index);
	}

	/**
	 * Creates the specified index if it does not exist.
	 * Updates the mappings and analysers
	 */
	protected static synchronized void initializeIndex(Client client, String index)
	{
		if (index == null){
			throw new RuntimeException("Null index passed to IndexManager");
		}
		/*
		 * Adds the mappings, sets the TTL and Analytics SDK settings
		 */
		IndexManager.addMappings(client, index);
		// TTL comes after addMappings because it puts _ttl onto the event type mappings, and the
		// index must already exist and be open.
		IndexManager.applyTTLSettings(client, index, Settings.getInstance().getTTLSettings());
		// overwrite is false, so configuration keys already in the stored mapping are skipped, and
		// the document records "system" as the modifier.
		IndexManager.applyAnalyticsSDKSettings(client, index, Settings.getInstance().getSDKSettings(), false, "system");

		// Returns only once the cluster reports at least yellow, meaning the primary shards are
		// allocated.
		client.admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();

	}

	/**
	 * Adds event type mappings to specified index in specified elasticsearch node
	 */
	protected static synchronized void addMappings(Client client, String index)
	{
		if (index == null || client == null){
			throw new RuntimeException("Null values passed to addMappings");
		}

		createIndexIfNotExists(client, index);

		// Makes the close, apply analyzers and reopen cycle run once per call, just before the
		// first mapping, rather than once per event type.
		boolean settingsUpdated = false;
		try
		{
			// A failure loading the mapping files skips every step below, and the outer catch logs
			// it.
			HashMap<String, JSONObject> eventMappings = Utilities.loadEventTypesMappingFiles();

			for (String mapping : Constants.eventTypesV8)
			{
				if (!settingsUpdated)
				{
					updateAnalyzersSettings(client, index);
					settingsUpdated = true;
				}
				JSONObject eventMapping = eventMappings.get(mapping);
				if (eventMapping != null)
				{
					try
					{
						String mapString = eventMapping.toString();
						// Each mapping is put separately, so a bad mapping file is logged by the
						// inner catch and the loop moves on to the next event type.
						client.admin().indices().preparePutMapping(index).setType(mapping).setSource(mapString).execute().actionGet();
						client.admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
					}
					catch (Exception e)
					{
						logger.log(Level.SEVERE, AnalyticsServiceResourceBundle.getString("MSAN217E"), e);
					}
				}
			}
			client.admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, AnalyticsServiceResourceBundle.getString("MSAN217E"), ex);
		}
	}

	public static ArrayList<String> getMappingsInIndex(Client client, String index) {
		// Reads the whole cluster state and takes this index's mapping metadata, whose keys are
		// the mapping type names.
		ClusterStateResponse mappingExistsResp = client.admin().cluster().prepareState().execute().actionGet();
		ImmutableOpenMap<String, MappingMetaData> mappings = mappingExistsResp.getState().metaData().index(index).mappings();

		ArrayList<String> mappingList = new ArrayList<String>();
		for (ObjectCursor<String> mappingObject : mappings.keys()) {
			mappingList.add(mappingObject.value);
		}
		return mappingList;
	}
	/**
	 * Same cluster state lookup as getMappingsInIndex, but returns whether the index has a mapping
	 * for the given type.
	 */
	public static boolean doesMappingExistInIndex(Client client, String index, String eventType) {
		ClusterStateResponse mappingExistsResp = client.admin().cluster().prepareState().execute().actionGet();
		ImmutableOpenMap<String, MappingMetaData> mappings = mappingExistsResp.getState().metaData().index(index).mappings();

		return mappings.containsKey(eventType);
	}

	public static void deleteMapping(Client client, String index, String eventType) {
		// The existence check means that deleting a type the index lacks makes no request and logs
		// nothing.
		boolean mappingExists = doesMappingExistInIndex(client, index, eventType);

		if(mappingExists){
			try {
				DeleteMappingRequest deleteMapping = new DeleteMappingRequest(index).types(eventType);
				client.admin().indices().deleteMapping(deleteMapping).get();
			}  catch (Exception e) {
				// Delete failures are logged as warnings and not thrown, so callers cannot tell
				// from this method whether the mapping is gone.
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN218W", eventType), e);
			}
		}
	}

	/**
	 * Checks if specified index exists and if not creates it.
	 * @param index The index to be created
	 */
	protected static synchronized void createIndexIfNotExists(Client client, String index)
	{
		if (index == null || client == null){
			throw new RuntimeException("Null values passed to createIndexIfNotExists");
		}

		// Check if the index exists
		boolean indexExists = client.admin().indices().prepareExists(index).execute().actionGet().isExists();

		if (!indexExists)
		{
			try
			{
				// Creates the index with default settings.
				client.admin().indices().prepareCreate(index).execute().get();
			}
			catch (Exception e)
			{
				// Unlike the mapping steps, a failed create is rethrown as unchecked, which aborts
				// addMappings and initializeIndex.
				throw new RuntimeException(e);
			}
			// This wait runs only after a new index is created; an existing index skips it.
			client.admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
		}
	}

	/**
	 * Closes index, updates the analyzers settings, reopens index.
	 */
	protected static void updateAnalyzersSettings(Client client, String tenant)
	{
		// Close the index so that analysers can be applied
		CloseIndexRequestBuilder closeRequestBuilder = client.admin().indices().prepareClose(tenant);
		// Analysis settings cannot change on an open index, so the index is closed first; until
		// the open call below, searches and writes to it fail.
		closeRequestBuilder.execute().actionGet();

		// Load the analyzers.json, which contains all the analyzers.
		String analyzers = ESUtility.getResourceAsString("analyzers.json");

		// Applies the analyzers to specified index
		client.admin().indices().prepareUpdateSettings(tenant).setSettings(analyzers).execute().actionGet();

		// Open the index ready for use
		OpenIndexRequestBuilder openRequestBuilder = client.admin().indices().prepareOpen(tenant);
		// Reopening is required before the mapping puts in addMappings, which run right after this
		// method returns.
		openRequestBuilder.execute().actionGet();
	}

	/**
	 * Updates settings for a particular index
	 * @param index The index for which the settings will be updated
	 * @param settings The settings which need to be updated.
	 * @return True if settings are successfully updated
	 */
	public static boolean updateSettings(Client client, String index, ImmutableSettings.Builder settings)
	{
		// "tenant" is removed because it names the index rather than being an index setting, so it
		// never reaches Elasticsearch.
		settings.remove("tenant");

		// If only "tenant" was given, nothing is sent and the result is false, the same as an
		// unacknowledged update.
		if (settings.internalMap().size() > 0)
		{
			UpdateSettingsResponse updateResponse = client.admin().indices().prepareUpdateSettings(index).setSettings(settings).execute().actionGet();
			return updateResponse.isAcknowledged();
		}
		// False here means there was nothing to send, not that a request failed.
		return false;
	}

	/**
	 * Applies the configured TTL settings to the given event types
	 * @param client The elastic search Client object
	 * @param ttlSettings A map of TTL settings keyed by "TTL_" plus the event type
	 */
	public static void applyTTLSettings(Client client, String index,  Map<String, String> ttlSettings)
	{
		Set<Map.Entry<String, String>> set = ttlSettings.entrySet();
		for (Map.Entry<String, String> entry : set)
		{
			// Drops the four-character "TTL_" prefix; "TTL_ServerLogs" gives the event type
			// "ServerLogs". Keys must be at least four characters, because this line is outside
			// the try.
			String key = entry.getKey().substring("TTL_".length());;
			String value = entry.getValue();
			try
			{
				// purgeOldData is true, so applying the settings also deletes documents already
				// older than the retention period.
				updateMappingTTL(client, key, value, index, true);
			}
			catch (Exception e)
			{
				// The catch also traps NumberFormatException from an unparsable value, so one bad
				// entry does not stop the others.
				logger.log(Level.SEVERE, AnalyticsServiceResourceBundle.getString("MSAN219E", key), e);
			}
		}
	}

	/**
	 * Update mapping TTL for specified activity and specified data retention period
	 *
	 * @param activity The activity to update TTL
	 * @param value The new retention period value
	 * @param tenant The tenant to update
	 * @param purgeOldData whether old data should be removed
	 */
	public static void updateMappingTTL(Client client, String activity, Object value, String tenant, boolean purgeOldData)
	{
		try
		{
			// Builds {activity: {_ttl: {enabled: "true", default: value}}}, which gives newly
			// indexed documents of that type a default expiry.
			XContentBuilder ttlContent = XContentFactory.jsonBuilder()
					.startObject()
					.startObject(activity)
					.startObject("_ttl")
					.field("enabled", "true")
					.field("default", value)
					.endObject()
					.endObject()
					.endObject();

			client.admin().indices().preparePutMapping(tenant).setType(activity).setSource(ttlContent).execute().actionGet();

			if (purgeOldData)
			{
				// For value "1d" this gives 86,400,000, so documents whose timestamp is at or
				// before now minus one day are deleted.
				long ttl = getTTLinMillis(value);
				DeleteByQueryResponse response = client.prepareDeleteByQuery()
						.setIndices(tenant)
						.setTypes(activity)
						.setQuery(QueryBuilders.rangeQuery("timestamp").to(String.valueOf(System.currentTimeMillis() - ttl))).execute().actionGet();
			}
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, AnalyticsServiceResourceBundle.getString("MSAN220E", activity), e);
		}
	}

	/**
	 * Converts a duration string with suffix w, d, h, m, ms or s to milliseconds; a bare number
	 * counts as milliseconds. For example, "2w" gives 2*7*24*60*60*1000 = 1,209,600,000 and "30s"
	 * gives 30,000.
	 */
	private static long getTTLinMillis(Object value){
		String ttl = String.valueOf(value);
		long ttlInMS = 0;
		// "ms" needs no earlier check than "m", because "500ms" ends with "s" and so fails the "m"
		// test and reaches the "ms" branch.
		if (ttl.endsWith("w"))
		{
			ttlInMS = Long.parseLong(ttl.substring(0, ttl.length() - 1)) * 7 * 24 * 60 * 60 * 1000l;
		}
		else if (ttl.endsWith("d"))
		{
			ttlInMS = Long.parseLong(ttl.substring(0, ttl.length() - 1)) * 24 * 60 * 60 * 1000l;
		}
		else if (ttl.endsWith("h"))
		{
			ttlInMS = Long.parseLong(ttl.substring(0, ttl.length() - 1)) * 60 * 60 * 1000l;
		}
		else if (ttl.endsWith("m"))
		{
			ttlInMS = Long.parseLong(ttl.substring(0, ttl.length() - 1)) * 60 * 1000l;
		}
		else if (ttl.endsWith("ms"))
		{
			// Strips both suffix characters: "500ms" becomes 500.
			ttlInMS = Long.parseLong(ttl.substring(0, ttl.length() - 2));
		}
		else if (ttl.endsWith("s"))
		{
			ttlInMS = Long.parseLong(ttl.substring(0, ttl.length() - 1)) * 1000l;
		}
		else
		{
			// Values without a known suffix must be plain digits, or parseLong throws
			// NumberFormatException.
			ttlInMS = Long.parseLong(ttl);
		}
		return ttlInMS;
	}

	/**
	 * Applies the configured Analytics SDK settings to connected Elastic Search node
	 * @param client The elastic search Client object
	 * @param sdkSettings A map of SDK configurations
	 * @param overwrite Whether to remove old and write new values
	 */
	@SuppressWarnings("null")
	public static void applyAnalyticsSDKSettings(Client client, String index, Map<AnalyticsSDK.ConfigurationKey, String> sdkSettings, boolean overwrite, String modifiedBy)
	{
		// With overwrite false, any key already named as a property of the stored configuration
		// mapping is kept as it is and not written again.
		Set<String> storedSettings = !overwrite ? getStoredSettings(client, index) : new HashSet<String>();

		try {
			ObjectMapper mapper = new ObjectMapper();
			Date modifiedDate = new Date();
			final AnalyticsConfiguration configurations = new AnalyticsConfiguration();

			for(Map.Entry<AnalyticsSDK.ConfigurationKey, String> entry : sdkSettings.entrySet()) {
				// The default tenant is passed to ESUtility and never stored in the configuration
				// document.
				if(entry.getKey().equals(AnalyticsSDK.ConfigurationKey.DEFAULT_Tenant)) {
					ESUtility.setDefaultTenant(entry.getValue());
				} else if (!storedSettings.contains(entry.getKey().toString())){
					configurations.addConfiguration(entry.getKey(), entry.getValue(), modifiedBy, modifiedDate);
				}
			}

			// When every key is skipped or is the default tenant, no document is indexed.
			if (configurations.getConfiguration().size() > 0)
			{
				// The document id is the modification time in milliseconds, so each write adds a
				// new configuration document rather than replacing one.
				client.prepareIndex(index, AnalyticsConfigurationConstants.MAPPING_TYPE, String.valueOf(modifiedDate.getTime()))
				.setSource(mapper.writeValueAsBytes(configurations.getConfiguration()))
				.execute()
				.actionGet();
			}
		}
		catch (ElasticsearchException e) {
			// Indexing and serialization failures are logged only at fine level and do not stop
			// the singleton update below.
			logger.fine("Elasticsearch failed to index options: " + e.getMessage());
		} catch (JsonProcessingException e) {
			logger.fine("ObjectMapper failed to read HashMap: " + e.getMessage());
		}

		// Update the SDK singleton with the new settings.
		AnalyticsSDKSingleton.getInstance(null).setConfiguration(sdkSettings);
	}

	/**
	 * Returns the field names under "properties" of the configuration mapping type, which are the
	 * configuration keys written to this index before.
	 */
	private static Set<String> getStoredSettings(Client client, String index) {
		// Get values that have been stored before
		ClusterStateResponse mappingExistsResp = client.admin().cluster().prepareState().execute().actionGet();
		ImmutableOpenMap<String, MappingMetaData> mappings = mappingExistsResp.getState().metaData().index(index).mappings();

		try {
			String source = mappings.get(AnalyticsConfigurationConstants.MAPPING_TYPE).source().string();
			JSONObject json = JSONObject.parse(source);
			JSONObject root = (JSONObject) json.get(AnalyticsConfigurationConstants.MAPPING_TYPE);
			JSONObject props = (JSONObject) root.get("properties");
			return props.keySet();

		} catch (IOException e) {
			logger.fine("Unable to parse response from Elasticsearch. " + e.getMessage());
			// An unparsable mapping source counts as nothing stored, so every setting is written
			// again.
			return new HashSet<String>();
		}
	}

	/**
	 * REST counterpart of addMappings for a remote cluster, which NodeManager runs when the
	 * initializeRemoteElasticsearchMappings setting names an index. Any exception ends the whole
	 * sequence and is logged.
	 */
	protected static synchronized void addRemoteMappings(String index){
		try {
			RequestManager.getInstance().doPut("/"+index, null);
			// as addMappings does, waits for the new index's primary shards: a close before then is refused
			RequestManager.getInstance().doGet("/_cluster/health/"+index+"?wait_for_status=yellow");

			HashMap<String, JSONObject> eventMappings = Utilities.loadEventTypesMappingFiles();
			String analyzers = ESUtility.getResourceAsString("analyzers.json");
			// The same close, apply settings and open cycle as updateAnalyzersSettings, carried
			// out with HTTP calls.
			RequestManager.getInstance().doPost("/"+index+"/_close", null);
			RequestManager.getInstance().doPut("/"+index+"/_settings", analyzers);
			RequestManager.getInstance().doPost("/"+index+"/_open", null);
			// Unlike addMappings, the calls here do not wait for yellow status between event type
			// mappings.
			for(String mapping : Constants.eventTypesV8){


				JSONObject eventMapping = eventMappings.get(mapping);
				if(eventMapping != null){
					String mapString = eventMapping.toString();
					RequestManager.getInstance().doPut("/"+index+"/_mapping/" + mapping, mapString);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, AnalyticsServiceResourceBundle.getString("MSAN217E"), ex);
		}
	}
}
