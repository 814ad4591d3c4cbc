package com.ibm.mobile.analytics.server.node.elasticsearch;

import static org.elasticsearch.index.query.QueryBuilders.boolQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.AnalyticsServerTestBase;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Remote datastore mode: an Elasticsearch node of its own with HTTP and transport on loopback (free ports, the
 * transport's away from the default 9300) stands for the remote server; the web app, started with
 * datastore_type=elasticsearch_remote, writes to it through the HTTP bulk API at datastore_url and reads through
 * the transport client at remotehost:remoteport.
 */
public class RemoteDataStoreTest extends AnalyticsServerTestBase {

	private static Node remote;

	/** starts the remote node and points the settings at it before the web app starts */
	@ClassRule
	public static ExternalResource remoteNode = new ExternalResource() {
		@Override
		protected void before() throws Throwable {
			String dataPath = System.getProperty("datapath") + "-remote";
			FileUtils.deleteDirectory(new File(dataPath));
			remote = NodeBuilder.nodeBuilder().settings(ImmutableSettings.settingsBuilder().put("cluster.name", "ralsalor")
					.put("network.host", "127.0.0.1").put("transport.tcp.port", "19300-19400").put("discovery.zen.ping.multicast.enabled", "false")
					.put("script.disable_dynamic", "false").put("path.data", dataPath)).node();
			NodeInfo info = remote.client().admin().cluster().prepareNodesInfo().setHttp(true).setTransport(true).get().getNodes()[0];
			InetSocketTransportAddress http = (InetSocketTransportAddress) info.getHttp().address().publishAddress();
			InetSocketTransportAddress transport = (InetSocketTransportAddress) info.getTransport().address().publishAddress();
			System.setProperty("datastore_type", "elasticsearch_remote");
			System.setProperty("datastore_url", "http://127.0.0.1:" + http.address().getPort());
			System.setProperty("remotehost", "127.0.0.1");
			System.setProperty("remoteport", String.valueOf(transport.address().getPort()));
			System.setProperty("initializeRemoteElasticsearchMappings", INDEX);
		}

		@Override
		protected void after() {
			remote.close();
		}
	};

	private static String pair(String type, String data) {
		return ("{'create':{'_type':'" + type + "'}}\n" + data + "\n").replace('\'', '"');
	}

	@Test
	public void eventsAreWrittenThroughHttpAndReadThroughTransport() throws Exception {
		// the server puts the mappings on the remote index as it starts: wait for the last of them
		long end = System.currentTimeMillis() + 20000;
		while (!hasMapping("MfpAppSession") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		long now = System.currentTimeMillis();
		String trackingID = "aaaaaaaa-bbbb-cccc-dddd-000000000009";
		String half = "{'ralsalor_data':{'appName':'BankApp','appVersion':'1.0','deviceId':'dev-remote'},'client_logs':[{'timestamp':" + now
				+ ",'level':'info','msg':'net','metadata':{'$category':'network','$trackingid':'" + trackingID + "','$type':'%s','$time':%d,'$bytes':%d}}]}";
		String log = "{'ralsalor_data':{'appName':'BankApp','appVersion':'1.0','deviceId':'dev-remote'},'client_logs':[{'timestamp':" + now + ",'level':'error','msg':'remote log'}]}";
		assertEquals(201, post("/ralsalor", pair("client_logs", String.format(half, "request", now, 300)) + pair("client_logs", log)).status);
		assertEquals(1, awaitCount("ServerNetworkTransactions", termQuery("trackingID", trackingID), 1));
		assertEquals(201, post("/ralsalor", pair("client_logs", String.format(half, "response", now + 250, 4000))).status);

		// the upsert script merged the two halves, and the device is one document
		assertEquals(1, awaitCount("ServerNetworkTransactions", boolQuery().must(termQuery("trackingID", trackingID)).must(termQuery("bytesReceived", 4000)), 1));
		Map<String, Object> transaction = search("ServerNetworkTransactions", termQuery("trackingID", trackingID))[0].getSource();
		assertEquals("300", transaction.get("bytesSent"));
		assertEquals(250, Double.parseDouble(transaction.get("roundTripTime").toString()), 0);
		assertEquals(1, awaitCount("MfpAppLogs", termQuery("deviceID", "dev-remote"), 1));
		assertEquals(1, awaitCount("Devices", termQuery("deviceID", "dev-remote"), 1));
		// the documents are on the remote node, which is the node the console's views read
		assertEquals(1, remote.client().prepareCount(INDEX).setTypes("MfpAppLogs").get().getCount());
		JSONArray counts = JSONArray.parse(get("/administration/apps/ralsalor/documentCount").body);
		assertTrue(counts.contains(JSONObject.parse("{\"name\":\"MfpAppLogs\",\"count\":1}")));
		assertEquals(remote.client().admin().cluster().prepareState().get().getState().getNodes().getLocalNode().name(),
				((JSONObject) JSONArray.parse(get("/administration/apps/ralsalor/nodeInformation").body).get(0)).get("name"));
	}

	private static boolean hasMapping(String type) {
		ImmutableOpenMap<String, MappingMetaData> mappings = remote.client().admin().indices().prepareGetMappings(INDEX).get().getMappings().get(INDEX);
		return mappings != null && mappings.containsKey(type);
	}
}
