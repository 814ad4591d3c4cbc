/*
 * Drives the administration endpoints against events posted through /ralsalor with the version
 * header. Each test ingests its own event types and waits with awaitCount before it asks anything.
 * setting scans the getSettings array for a key. export builds a query for the first ten network
 * transactions in a format, and the caller appends further fields. The migration test writes
 * v7-shaped documents straight into the index with the client, then polls the migration status
 * until it ends.
 */
package com.ibm.mobile.analytics.server.rest;

import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.AnalyticsServerTestBase;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.elasticsearch.action.admin.indices.mapping.delete.DeleteMappingRequest;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Administration at /data/administration/apps/{appId}: cluster and node figures, settings, TTL, export and
 * migration of v7 data, each on events ingested through /data/ralsalor.
 */
public class AdministrationResourceTest extends AnalyticsServerTestBase {

	private static final String ADMIN = "/administration/apps/ralsalor";
	/**
	 * This is fixed once at class load, so every timestamp in the class derives from the same
	 * instant.
	 */
	private static final long NOW = System.currentTimeMillis();

	private static void ingest(String events) throws Exception {
		assertEquals(201, post("/ralsalor", events.replace('\'', '"'), "x-mfp-analytics-version", "2", "Content-Type", "application/json").status);
	}

	/** The setting of the key in a getSettings answer */
	private static JSONObject setting(String key) throws Exception {
		// The whole settings list is fetched on each call. A missing key yields null, so a
		// caller's get would throw.
		for (Object setting : JSONArray.parse(get(ADMIN + "/getSettings").body)) {
			if (key.equals(((JSONObject) setting).get("key"))) {
				return (JSONObject) setting;
			}
		}
		return null;
	}

	/** The network transactions exported in the format, with more query fields after a comma */
	private static Reply export(String format, String more) throws Exception {
		// more must be empty or start with a comma. A limit of 10 and offset of 0 cover both
		// exported events.
		String query = "{\"limit\":10,\"offset\":0,\"event\":\"ServerNetworkTransactions\",\"format\":\"" + format + "\"" + more + "}";
		return get(ADMIN + "/export?query=" + URLEncoder.encode(query, "UTF-8"));
	}

	@Test
	public void clusterNodesAndDocumentCounts() throws Exception {
		ingest("[{'_type':'ServerPushNotifications','timestamp':" + NOW + ",'mediator':'GCM'},{'_type':'ServerPushNotifications','timestamp':" + NOW + ",'mediator':'APNS'}]");
		awaitCount("ServerPushNotifications", matchAllQuery(), 2);

		JSONArray counts = JSONArray.parse(get(ADMIN + "/documentCount").body);
		// Matching a whole object means the count for this type must be exactly 2.
		assertTrue(counts.contains(JSONObject.parse("{\"name\":\"ServerPushNotifications\",\"count\":2}")));
		JSONArray nodes = JSONArray.parse(get(ADMIN + "/nodeInformation").body);
		// The last entry is the Total row. Other tests also add documents, so only a lower bound
		// of 2 holds.
		JSONObject total = (JSONObject) nodes.get(nodes.size() - 1);
		assertEquals("Total", total.get("name"));
		assertTrue((Long) total.get("docCount") >= 2);
		JSONObject cluster = JSONObject.parse(get(ADMIN + "/clusterInformation").body);
		assertEquals("ralsalor", cluster.get("clusterName"));
		assertEquals(1L, cluster.get("numMasterNodes"));
		JSONObject shards = JSONObject.parse(get(ADMIN + "/cluster").body);
		JSONObject node = (JSONObject) ((JSONArray) shards.get("children")).get(0);
		// The first node's child count in the shard tree must equal numActiveShards from the
		// cluster information.
		assertEquals(cluster.get("numActiveShards"), (long) ((JSONArray) node.get("children")).size());
	}

	@Test
	public void updatedSettingsTakeEffectOnTheNextIngest() throws Exception {
		// Values are posted as strings, and the last entry carries no value at all.
		String settings = "{'settings':[{'key':'IGNORE_CustomData','value':'true'},{'key':'IGNORE_MfpAppNetworkTransactions','value':'true'},"
				+ "{'key':'number_of_replicas','value':'0'},{'key':'DEFAULT_Tenant','value':'ralsalor'},{'key':'IGNORE_ServerLogs'}]}";
		assertEquals(201, post(ADMIN + "/updateSetting", settings.replace('\'', '"'), "Content-Type", "application/json").status);
		// Values come back typed: "true" as Boolean, "0" as a long, and the valueless entry as
		// false.
		assertEquals(Boolean.TRUE, setting("IGNORE_CustomData").get("value"));
		assertEquals(Boolean.TRUE, setting("IGNORE_MfpAppNetworkTransactions").get("value"));
		assertEquals(0L, setting("number_of_replicas").get("value"));
		assertEquals(Boolean.FALSE, setting("IGNORE_ServerLogs").get("value"));

		// The two ignored types are followed by a server log, whose arrival shows the batch was
		// processed.
		ingest("[{'_type':'CustomData','timestamp':" + NOW + ",'deviceID':'dev-ignored','customDataMap':{'cart':'full'}},"
				+ "{'_type':'MfpAppNetworkTransactions','timestamp':" + NOW + ",'mfpAppName':'IgnoredApp'},"
				+ "{'_type':'ServerLogs','timestamp':" + NOW + ",'message':'after the ignored ones'}]");
		assertEquals(1, awaitCount("ServerLogs", termQuery("message.raw", "after the ignored ones"), 1));
		// These absences are checked only after the server log is found, so they do not merely
		// reflect indexing delay.
		assertEquals(0, search("CustomData", termQuery("deviceID", "dev-ignored")).length);
		assertEquals(0, search("MfpAppNetworkTransactions", matchAllQuery()).length);
		// The replica count is also applied to the index settings themselves.
		assertEquals("0", client().admin().indices().prepareGetSettings(INDEX).get().getSetting(INDEX, "index.number_of_replicas"));
	}

	@Test
	public void ttlUpdatePurgesOldDataAndIsReported() throws Exception {
		// 3 × 86400000 ms is three days, which is older than the two-day TTL set below.
		ingest("[{'_type':'MfpAppLogs','timestamp':" + (NOW - 3 * 86400000L) + ",'message':'three days old'},{'_type':'MfpAppLogs','timestamp':" + NOW + ",'message':'fresh'}]");
		awaitCount("MfpAppLogs", termQuery("message.raw", "fresh"), 1);
		awaitCount("MfpAppLogs", termQuery("message.raw", "three days old"), 1);

		// With purgeOldData the old log is gone by the time the request answers, since the search
		// follows with no wait.
		assertEquals(201, post(ADMIN + "/updateTTLSetting", "{\"settings\":[{\"key\":\"MfpAppLogs\",\"value\":\"2d\"}],\"purgeOldData\":true}",
				"Content-Type", "application/json").status);
		assertEquals(0, search("MfpAppLogs", termQuery("message.raw", "three days old")).length);
		assertEquals(1, search("MfpAppLogs", termQuery("message.raw", "fresh")).length);
		JSONArray ttls = JSONArray.parse(get(ADMIN + "/getTTLSettings").body);
		// 2d is 2 × 86400000 = 172800000 ms. ServerLogs has no TTL set and reports 0.
		assertTrue(ttls.contains(JSONObject.parse("{\"event\":\"MfpAppLogs\",\"ttl\":172800000}")));
		assertTrue(ttls.contains(JSONObject.parse("{\"event\":\"ServerLogs\",\"ttl\":0}")));

		// an index that lacks an event type's mapping reports that type without a TTL
		NodeManager.getClient("nomapping").admin().indices().deleteMapping(new DeleteMappingRequest("nomapping").types("AlertNotification")).get();
		ttls = JSONArray.parse(get("/administration/apps/nomapping/getTTLSettings").body);
		assertTrue(ttls.contains(JSONObject.parse("{\"event\":\"AlertNotification\",\"ttl\":0}")));
	}

	@Test
	public void exportAsJsonCsvAndXmlFilteredByResourceUrl() throws Exception {
		// The second event is 1 ms later, and its adapter name holds the characters that CSV and
		// XML must carry intact.
		ingest("[{'_type':'ServerNetworkTransactions','timestamp':" + NOW + ",'trackingID':'11111111-2222-3333-4444-000000000001','inboundRequestURL':'/shop/pay','adapterName':'Pay'},"
				+ "{'_type':'ServerNetworkTransactions','timestamp':" + (NOW + 1) + ",'trackingID':'11111111-2222-3333-4444-000000000002','inboundRequestURL':'/shop/list','adapterName':'List & <more>'}]");
		awaitCount("ServerNetworkTransactions", termQuery("inboundRequestURL", "/shop/list"), 1);
		awaitCount("ServerNetworkTransactions", termQuery("inboundRequestURL", "/shop/pay"), 1);

		Reply json = export("json", "");
		assertTrue(json.headers.get("Content-Disposition").get(0).matches("attachment; filename=export-.*\\.json"));
		JSONArray all = JSONArray.parse(json.body);
		assertEquals(2, all.size());
		// The earlier event, /shop/pay, comes first.
		assertEquals("/shop/pay", ((JSONObject) all.get(0)).get("inboundRequestURL"));

		// The extra field keeps only transactions with that exact URL.
		JSONArray filtered = JSONArray.parse(export("json", ",\"inboundRequestURL\":\"/shop/list\"").body);
		assertEquals(1, filtered.size());
		assertEquals("/shop/list", ((JSONObject) filtered.get(0)).get("inboundRequestURL"));

		String[] csv = export("csv", "").body.split("\n");
		// The output is a header line plus one line for each of the two events.
		assertEquals(3, csv.length);
		assertTrue(csv[0].contains("adapterName,"));
		// In CSV the name appears as is, with & and < unescaped.
		assertTrue(csv[2].contains("List & <more>,"));

		Reply xml = export("xml", "");
		// Parsing succeeds only if the XML escapes & and <, and getTextContent gives the original
		// name back.
		Element results = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		assertEquals("Results", results.getTagName());
		assertEquals(2, results.getElementsByTagName("trackingID").getLength());
		assertEquals("List & <more>", results.getElementsByTagName("adapterName").item(1).getTextContent());
	}

	@Test
	public void migrationTurnsV7DataIntoEvents() throws Exception {
		// Documents are indexed directly with the v7 types server_logs and devices, with the log
		// nested under ralsalor_data.
		client().prepareIndex(INDEX, "server_logs", "sl1").setSource(("{'appID':'ralsalor','ralsalor_data':{'timestamp':" + NOW
				+ ",'serverContext':{'ip':'10.0.0.5'},'log':{'message':'v7 server log','level':'SEVERE','threadId':7}}}").replace('\'', '"')).get();
		client().prepareIndex(INDEX, "devices", "dv1").setSource(("{'appID':'ralsalor','deviceId':'dev-v7','deviceModel':'Pixel','environment':'android',"
				+ "'gadgets':{'BankApp':{}},'versions':{'bankapp_1_0':{'firstAccess':" + NOW + "}}}").replace('\'', '"')).get();
		// The refresh lets the migration info count the two documents just written.
		client().admin().indices().prepareRefresh(INDEX).get();
		assertTrue(JSONArray.parse(get(ADMIN + "/migrate/getMigrationInfo").body)
				.contains(JSONObject.parse("{\"index\":\"ralsalor\",\"numMigratableDocuments\":2,\"canPerformMigration\":true}")));

		assertEquals(200, post(ADMIN + "/migrate/performMigration", "").status);
		// Polls for up to 60 s while migrationInProgress reads true.
		long end = System.currentTimeMillis() + 60000;
		while (Boolean.TRUE.equals(JSONObject.parse(get(ADMIN + "/migrate/getMigrationStatus").body).get("migrationInProgress"))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		// The v7 serverContext ip becomes serverIpAddress.
		assertEquals(1, awaitCount("ServerLogs", termQuery("serverIpAddress", "10.0.0.5"), 1));
		assertEquals(1, awaitCount("Devices", termQuery("mfpAppName", "BankApp"), 1));
		// The gadgets key gives mfpAppName, and the versions key bankapp_1_0 gives mfpAppVersion
		// 1.0.
		assertEquals("1.0", search("Devices", termQuery("deviceID", "dev-v7"))[0].getSource().get("mfpAppVersion"));
		assertFalse(JSONObject.parse(get(ADMIN + "/migrate/getMigrationStatus").body).containsKey("index"));
		// Once migrated, the index has nothing left to migrate and migration is no longer offered.
		assertTrue(JSONArray.parse(get(ADMIN + "/migrate/getMigrationInfo").body)
				.contains(JSONObject.parse("{\"index\":\"ralsalor\",\"numMigratableDocuments\":0,\"canPerformMigration\":false}")));
	}
}
