/*
 * Posts event batches to the server's ingest path and waits for the documents they should produce
 * in each Elasticsearch type. Bodies are written with single quotes and turned into JSON by
 * swapping quote characters just before sending, so no value may hold a quote of its own. Version
 * 1 bodies are newline-separated pairs built by pair, while a header selecting version 2 switches
 * to a JSON array. Checks go through awaitCount, which is given the count to wait for, so they do
 * not depend on when documents become searchable.
 */
package com.ibm.mobile.analytics.server.servlet;

import static org.elasticsearch.index.query.QueryBuilders.boolQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;
import static org.junit.Assert.assertEquals;

import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsRESTDataStore;
import com.ibm.mobile.analytics.sdk.model.ServerLogs;
import com.ibm.mobile.analytics.server.AnalyticsServerTestBase;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * Event ingest at POST /data/{appId}: the v1 line pairs, the v2 typed list, and the SDK's REST data store.
 */
public class DataReceiverTest extends AnalyticsServerTestBase {

	/**
	 * Taken once when the class loads, so every event in the class shares one timestamp, and the
	 * round-trip case can compare NOW with NOW + 250.
	 */
	private static final long NOW = System.currentTimeMillis();

	/**
	 * Builds one pair: an action line naming the source type, then the data line, each ended by a
	 * newline; pair("server_logs", "{}") gives {"create":{"_type":"server_logs"}} and {} on two
	 * lines.
	 */
	private static String pair(String type, String data) {
		return "{\"create\":{\"_type\":\"" + type + "\"}}\n" + data + "\n";
	}

	@Test
	public void v1PairsOfEveryTypeBecomeTheirEvents() throws Exception {
		// Six pairs of five source types; the security validation record is sent flat, without the
		// ralsalor_data wrapper the others use.
		String body = pair("app_activities", "{'ralsalor_data':{'activity':'login','$trackingid':'11111111-2222-3333-4444-555555555555','timestamp':" + NOW
				+ ",'gadgetName':'BankApp','gadgetVersion':'1.0','deviceId':'dev-v1','deviceModel':'Pixel','environment':'android','adapter':'Accounts',"
				+ "'procedure':'getBalance','responseTime':120,'serverContext':{'ip':'10.0.0.5'}}}")
				+ pair("app_activities", "{'ralsalor_data':{'activity':'buttonPressed','timestamp':" + NOW + ",'gadgetName':'BankApp','gadgetVersion':'1.0','deviceId':'dev-v1'}}")
				+ pair("client_logs", "{'ralsalor_data':{'appName':'BankApp','appVersion':'1.0','deviceId':'dev-v1b','systemName':'iOS'},'client_logs':["
						+ "{'timestamp':" + NOW + ",'level':'fatal','pkg':'bank.ui','msg':'Crash in the v1 test'},"
						+ "{'timestamp':" + NOW + ",'level':'info','msg':'session','metadata':{'$category':'appSession','$duration':5000,'$closedBy':'CRASH'}}]}")
				+ pair("server_logs", "{'ralsalor_data':{'timestamp':" + NOW + ",'serverContext':{'ip':'10.0.0.5'},'log':{'message':'Adapter started in v1','level':'INFO','threadId':7}}}")
				+ pair("notification_activities", "{'ralsalor_data':{'timestamp':" + NOW + ",'applicationName':'BankApp','mediator':'GCM','messageCount':2}}")
				+ pair("MobileSecurityValidation", "{'timestamp':" + NOW + ",'appId':'BankApp','globalTrackingId':'99999999-2222-3333-4444-555555555555',"
						+ "'mfpAppName':'BankApp','mfpAppVersion':'1.0','deviceId':'dev-v1c','validationCode':'TOKEN_ISSUED','success':true,'realmName':'realmA'}");
		// The quote swap runs over the whole body, action lines included.
		assertEquals(201, post("/ralsalor", body.replace('\'', '"')).status);

		// The login activity carries adapter, procedure and responseTime, and it is expected as a
		// transaction whose serverProcessingTime is that responseTime of 120.
		assertEquals(1, awaitCount("ServerNetworkTransactions", boolQuery().must(termQuery("trackingID", "11111111-2222-3333-4444-555555555555"))
				.must(termQuery("adapterName", "Accounts")).must(termQuery("serverProcessingTime", 120)), 1));
		assertEquals(1, awaitCount("CustomData", termQuery("deviceID", "dev-v1"), 1));
		// The level is sent as "fatal" and queried as "FATAL", so the stored level must be
		// upper-case for the term query to match.
		assertEquals(1, awaitCount("MfpAppLogs", boolQuery().must(termQuery("level", "FATAL")).must(termQuery("message.raw", "Crash in the v1 test")), 1));
		assertEquals(1, awaitCount("MfpAppSession", boolQuery().must(termQuery("deviceID", "dev-v1b")).must(termQuery("closedBy", "CRASH")), 1));
		assertEquals(1, awaitCount("ServerLogs", termQuery("message.raw", "Adapter started in v1"), 1));
		assertEquals(1, awaitCount("ServerPushNotifications", termQuery("mediator", "GCM"), 1));
		// The flat validation record lands in the same type as the login transaction, and its own
		// device id tells the two apart.
		assertEquals(1, awaitCount("ServerNetworkTransactions", boolQuery().must(termQuery("deviceID", "dev-v1c"))
				.must(termQuery("validationCode", "TOKEN_ISSUED")).must(termQuery("realmName", "realmA")), 1));
		// the device of the login and of its app activity is one document
		assertEquals(1, awaitCount("Devices", termQuery("deviceID", "dev-v1"), 1));
		// A direct search confirms that exactly one Devices document holds dev-v1.
		assertEquals(1, search("Devices", termQuery("deviceID", "dev-v1")).length);
	}

	@Test
	public void networkHalvesOfOneTrackingIdAreUpsertedIntoOneTransaction() throws Exception {
		// Both halves share this tracking id, which is what joins them into one transaction.
		String trackingID = "aaaaaaaa-bbbb-cccc-dddd-000000000001";
		// The template takes the half's $type, its $time and its $bytes, in that order.
		String half = "{'ralsalor_data':{'appName':'BankApp','appVersion':'1.0','deviceId':'dev-net'},'client_logs':[{'timestamp':" + NOW
				+ ",'level':'info','msg':'net','metadata':{'$category':'network','$trackingid':'" + trackingID + "','$type':'%s','$path':'/bank/pay','$time':%d,'$bytes':%d}}]}";
		assertEquals(201, post("/ralsalor", pair("client_logs", String.format(half, "request", NOW, 300)).replace('\'', '"')).status);
		// Waiting for the request half before posting the response makes the response the second
		// write to the transaction.
		assertEquals(1, awaitCount("ServerNetworkTransactions", termQuery("trackingID", trackingID), 1));
		assertEquals(201, post("/ralsalor", pair("client_logs", String.format(half, "response", NOW + 250, 4000)).replace('\'', '"')).status);

		// The query includes the response's byte count, so it passes only once the second half has
		// been merged into the same document.
		assertEquals(1, awaitCount("ServerNetworkTransactions", boolQuery().must(termQuery("trackingID", trackingID)).must(termQuery("bytesReceived", 4000)), 1));
		Map<String, Object> transaction = search("ServerNetworkTransactions", termQuery("trackingID", trackingID))[0].getSource();
		// The stored source keeps byte counts as strings, and roundTripTime is the response time
		// minus the request time: (NOW + 250) - NOW = 250.
		assertEquals("300", transaction.get("bytesSent"));
		assertEquals("4000", transaction.get("bytesReceived"));
		assertEquals(250, Double.parseDouble(transaction.get("roundTripTime").toString()), 0);

		// a byte count sent as text is read as a number, and the rest of the batch is stored too
		String text = "{'ralsalor_data':{'appName':'BankApp','appVersion':'1.0','deviceId':'dev-net'},'client_logs':[{'timestamp':" + NOW
				+ ",'level':'info','msg':'net','metadata':{'$category':'network','$trackingid':'aaaaaaaa-bbbb-cccc-dddd-000000000002','$type':'response','$path':'/bank/pay','$time':" + NOW
				+ ",'$bytes':'512'}},{'timestamp':" + NOW + ",'level':'info','msg':'after the text bytes'}]}";
		assertEquals(201, post("/ralsalor", pair("client_logs", text).replace('\'', '"')).status);
		// Finding the later log shows that the text byte count did not stop the rest of the batch.
		assertEquals(1, awaitCount("MfpAppLogs", termQuery("message.raw", "after the text bytes"), 1));
		// This response half has no request half, yet it still makes a transaction.
		assertEquals(1, awaitCount("ServerNetworkTransactions", boolQuery().must(termQuery("trackingID", "aaaaaaaa-bbbb-cccc-dddd-000000000002")).must(termQuery("bytesReceived", 512)), 1));
	}

	@Test
	public void v2ListIsStoredWithoutItsMalformedElementsAlsoGzipped() throws Exception {
		// The unknown type, the element without _type and the bare 42 are malformed, and the
		// ServerLogs with unknownField is expected to be dropped; a version 1 shaped client_logs
		// element is also accepted inside the list.
		String events = "[{'_type':'ServerLogs','timestamp':" + NOW + ",'level':'ERROR','message':'v2 server log'},"
				+ "{'_type':'NoSuchType','timestamp':" + NOW + "}, {'timestamp':" + NOW + "}, 42,"
				+ "{'_type':'ServerLogs','timestamp':" + NOW + ",'message':'v2 unknown field','unknownField':1},"
				+ "{'_type':'CustomData','timestamp':" + NOW + ",'mfpAppName':'ShopApp','mfpAppVersion':'2.0','deviceID':'dev-v2','customDataMap':{'cart':'full'}},"
				+ "{'ralsalor_data':{'appName':'ShopApp','appVersion':'2.0','deviceId':'dev-v2'},'client_logs':[{'timestamp':" + NOW
				+ ",'level':'DEBUG','msg':'v2 client log'}]}]";
		byte[] body = events.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
		// The version header selects the list format, and the same bytes are then sent again
		// gzip-compressed.
		assertEquals(201, send("POST", "/ralsalor", body, "x-mfp-analytics-version", "2", "Content-Type", "application/json").status);
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so the bytes are complete only after this
		// block.
		try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
			out.write(body);
		}
		assertEquals(201, send("POST", "/ralsalor", gzipped.toByteArray(), "x-mfp-analytics-version", "2", "Content-Type", "application/json",
				"Content-Encoding", "gzip").status);

		// Each accepted element arrives once per post, hence counts of 2.
		assertEquals(2, awaitCount("ServerLogs", termQuery("message.raw", "v2 server log"), 2));
		assertEquals(2, awaitCount("MfpAppLogs", termQuery("message.raw", "v2 client log"), 2));
		assertEquals(2, awaitCount("CustomData", termQuery("cart", "full"), 2));
		// Only one Devices document exists for dev-v2, though the device appears in two elements
		// and in both posts.
		assertEquals(1, awaitCount("Devices", termQuery("deviceID", "dev-v2"), 1));
		// A direct search is enough here, since the valid elements of the same posts have already
		// been awaited.
		assertEquals(0, search("ServerLogs", termQuery("message.raw", "v2 unknown field")).length);
	}

	@Test
	public void v2TransactionsWithoutTrackingIdAreEachStored() throws Exception {
		StringBuilder events = new StringBuilder("[");
		// Twenty copies joined by commas, with none before the first.
		for (int i = 0; i < 20; i++) {
			events.append(i == 0 ? "" : ",").append("{'_type':'ServerNetworkTransactions','timestamp':" + NOW + ",'adapterName':'untracked'}");
		}
		assertEquals(201, post("/ralsalor", events.append(']').toString().replace('\'', '"'), "x-mfp-analytics-version", "2", "Content-Type", "application/json").status);

		// With no tracking id to merge on, each of the twenty becomes its own document.
		assertEquals(20, awaitCount("ServerNetworkTransactions", termQuery("adapterName", "untracked"), 20));
	}

	@Test
	public void theSdksRestDataStoreDeliversToTheServer() throws Exception {
		// The SDK's REST store sends to the same ingest path as the posts above, with a user and
		// password.
		AnalyticsRESTDataStore store = AnalyticsRESTDataStore.getInstance(new URL(base + "/ralsalor"), "admin", "secret");
		AnalyticsSDK sdk = AnalyticsSDK.createInstance(store);
		// The SDK is created with the store and the store is attached back to it before anything
		// is reported.
		store.attach(sdk);
		for (int i = 0; i < 12; i++) {
			ServerLogs log = new ServerLogs();
			log.setTimestamp(new Date());
			log.setMessage("delivered by the SDK");
			sdk.reportEvent(log, null);
		}
		// All twelve reports must reach the server.
		assertEquals(12, awaitCount("ServerLogs", termQuery("message.raw", "delivered by the SDK"), 12));
	}
}
