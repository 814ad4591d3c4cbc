/*
 * Loads a fixed sample into two tenants once per test class and gives the view tests a helper that
 * sends a filter as query= and one that compares the JSON answer. The events are written with
 * single quotes and the placeholders T, Y and Z; ingest swaps in epoch milliseconds and double
 * quotes, posts the list with the v2 header and waits for the stored count before any test runs.
 * Every expected figure in the subclasses is traced from these events, so adding, removing or
 * moving one changes those figures and the count awaited.
 */
package com.ibm.mobile.analytics.server.rest;

import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.AnalyticsServerTestBase;

import java.net.URLEncoder;

import org.junit.BeforeClass;

/**
 * The sample the console view tests read: events of every type of the app BankApp, posted as the v2 list
 * to POST /data/{appId}?tenant= over three days (D2, D1 and D0, at UTC midnights), and a few of the app
 * OtherApp in a second tenant, OTHER. Times are fixed so that histogram buckets are known.
 */
public abstract class ConsoleSample extends AnalyticsServerTestBase {

	/**
	 * Milliseconds in a day, 24 × 3600 × 1000; D1, D2, Y and Z step back from D0 and T by whole
	 * days, so each lands in its own daily bucket.
	 */
	protected static final long DAY = 86400000L;
	protected static final long D0 = 1700006400000L;
	protected static final long D1 = D0 - DAY;
	protected static final long D2 = D0 - 2 * DAY;
	/** 10:00 on D0; Y and Z the same time a day and two days before */
	protected static final long T = D0 + 36000000L;
	protected static final long Y = T - DAY;
	protected static final long Z = T - 2 * DAY;
	/**
	 * Tenant of the second sample; the dashboard test reads OtherApp through it to show that the
	 * app id in the path picks its own data.
	 */
	protected static final String OTHER = "otheridx";

	/**
	 * Transactions 1 and 2 are adapter calls (session s1 at T, s2 at Y), 3 is a web request with
	 * no deviceID (session s3), and 4 to 7 are validations on /token: 4 issues a token, 5 asks for
	 * client interaction, 6 and 7 fail, and 7 has no realm. One of the three sessions closes by
	 * CRASH, the two FATAL logs share a message, and the INFO log is 30 s before T.
	 */
	private static final String SAMPLE = "["
			+ "{'_type':'ServerNetworkTransactions','trackingID':'11111111-0000-0000-0000-000000000001','timestamp':T,'mfpAppName':'BankApp','mfpAppVersion':'1.0',"
			+ "'deviceID':'DEV-A','deviceOS':'android','deviceModel':'Pixel','deviceOSversion':'13','sessionID':'s1','adapterName':'Accounts','procedureName':'getBalance',"
			+ "'serverProcessingTime':100,'bytesReceived':500,'inboundRequestURL':'/adapters/Accounts/getBalance','serverIpAddress':'10.0.0.5',"
			+ "'outboundTimestamp':T,'inboundTimestamp':T+150,'roundTripTime':150},"
			+ "{'_type':'ServerNetworkTransactions','trackingID':'11111111-0000-0000-0000-000000000002','timestamp':Y,'mfpAppName':'BankApp','mfpAppVersion':'1.1',"
			+ "'deviceID':'DEV-B','deviceOS':'ios','deviceModel':'iPhone12','deviceOSversion':'16','sessionID':'s2','adapterName':'Accounts','procedureName':'transfer',"
			+ "'serverProcessingTime':300,'bytesReceived':1500,'inboundRequestURL':'/adapters/Accounts/transfer','serverIpAddress':'10.0.0.6',"
			+ "'outboundTimestamp':Y,'inboundTimestamp':Y+350,'roundTripTime':350},"
			+ "{'_type':'ServerNetworkTransactions','trackingID':'11111111-0000-0000-0000-000000000003','timestamp':T,'mfpAppName':'BankApp','mfpAppVersion':'1.0',"
			+ "'deviceOS':'web','sessionID':'s3','inboundRequestURL':'/index.html','serverIpAddress':'10.0.0.5','serverProcessingTime':20,'bytesReceived':800},"
			+ "{'_type':'ServerNetworkTransactions','trackingID':'11111111-0000-0000-0000-000000000004','timestamp':T,'mfpAppName':'BankApp','mfpAppVersion':'1.0',"
			+ "'deviceID':'DEV-A','deviceOS':'android','validationCode':'TOKEN_ISSUED','realmName':'realmA','loginModule':'lm1','loginModuleName':'LM One',"
			+ "'authenticator':'auth1','authSuccess':true,'inboundRequestURL':'/token','serverIpAddress':'10.0.0.5'},"
			+ "{'_type':'ServerNetworkTransactions','trackingID':'11111111-0000-0000-0000-000000000005','timestamp':T,'mfpAppName':'BankApp','mfpAppVersion':'1.0',"
			+ "'deviceID':'DEV-B','deviceOS':'ios','validationCode':'AUTHORIZATION_FAILED_CLIENT_INTERACTION_REQUIRED','realmName':'realmA','authSuccess':false,"
			+ "'inboundRequestURL':'/token','serverIpAddress':'10.0.0.5'},"
			+ "{'_type':'ServerNetworkTransactions','trackingID':'11111111-0000-0000-0000-000000000006','timestamp':T,'mfpAppName':'BankApp','mfpAppVersion':'1.0',"
			+ "'deviceID':'DEV-B','deviceOS':'ios','validationCode':'TOKEN_FAILED_INVALID_CREDENTIALS','realmName':'realmA','authSuccess':false,"
			+ "'inboundRequestURL':'/token','serverIpAddress':'10.0.0.5'},"
			+ "{'_type':'ServerNetworkTransactions','trackingID':'11111111-0000-0000-0000-000000000007','timestamp':T,'mfpAppName':'BankApp','mfpAppVersion':'1.0',"
			+ "'deviceID':'DEV-B','deviceOS':'ios','validationCode':'TOKEN_FAILED_INVALID_CREDENTIALS','authSuccess':false,'inboundRequestURL':'/token','serverIpAddress':'10.0.0.5'},"
			+ "{'_type':'MfpAppSession','timestamp':T,'mfpAppName':'BankApp','mfpAppVersion':'1.0','deviceID':'DEV-A','deviceOS':'android','closedBy':'CRASH','duration':5000},"
			+ "{'_type':'MfpAppSession','timestamp':Y,'mfpAppName':'BankApp','mfpAppVersion':'1.1','deviceID':'DEV-B','deviceOS':'ios','closedBy':'USER','duration':7000},"
			+ "{'_type':'MfpAppSession','timestamp':T,'mfpAppName':'BankApp','mfpAppVersion':'1.0','deviceID':'DEV-A','deviceOS':'android','closedBy':'USER','duration':3000},"
			+ "{'_type':'MfpAppLogs','timestamp':T,'mfpAppName':'BankApp','mfpAppVersion':'1.0','deviceID':'DEV-A','deviceOS':'android','deviceModel':'Pixel','level':'FATAL',"
			+ "'pkg':'bank.ui','message':'NullPointerException in MainActivity','stacktrace':['at bank.ui.Main.onCreate','at android.app.Activity']},"
			+ "{'_type':'MfpAppLogs','timestamp':Y,'mfpAppName':'BankApp','mfpAppVersion':'1.1','deviceID':'DEV-B','deviceOS':'ios','deviceModel':'iPhone12','level':'FATAL',"
			+ "'pkg':'bank.ui','message':'NullPointerException in MainActivity'},"
			+ "{'_type':'MfpAppLogs','timestamp':T-30000,'mfpAppName':'BankApp','mfpAppVersion':'1.0','deviceID':'DEV-A','deviceOS':'android','level':'INFO','pkg':'bank.net',"
			+ "'message':'User logged in to the payment service'},"
			+ "{'_type':'MfpAppLogs','timestamp':Y,'mfpAppName':'BankApp','mfpAppVersion':'1.1','deviceID':'DEV-B','deviceOS':'ios','level':'ERROR','pkg':'bank.net',"
			+ "'message':'Payment declined for card'},"
			+ "{'_type':'Devices','mfpAppName':'BankApp','mfpAppVersion':'1.0','deviceID':'DEV-A','deviceOS':'android','deviceModel':'Pixel','deviceOSversion':'13','firstAccessTimestamp':Z},"
			+ "{'_type':'Devices','mfpAppName':'BankApp','mfpAppVersion':'1.1','deviceID':'DEV-B','deviceOS':'ios','deviceModel':'iPhone12','deviceOSversion':'16','firstAccessTimestamp':Y},"
			+ "{'_type':'ServerLogs','timestamp':T,'level':'ERROR','message':'Disk full on volume data','serverIpAddress':'10.0.0.5'},"
			+ "{'_type':'ServerLogs','timestamp':Y,'level':'INFO','message':'Adapter Accounts deployed','serverIpAddress':'10.0.0.6'},"
			+ "{'_type':'ServerPushNotifications','timestamp':T,'mfpAppName':'BankApp','mediator':'GCM','messageCount':3},"
			+ "{'_type':'ServerPushNotifications','timestamp':Y,'mfpAppName':'BankApp','mediator':'APNS','messageCount':1},"
			+ "{'_type':'CustomData','timestamp':T,'mfpAppName':'BankApp','deviceID':'DEV-A','customDataMap':{'screen':'home'}}]";

	/**
	 * Four OtherApp events with no MfpAppSession, so its crash figures rest on its FATAL log
	 * alone.
	 */
	private static final String OTHER_SAMPLE = "["
			+ "{'_type':'ServerNetworkTransactions','trackingID':'22222222-0000-0000-0000-000000000001','timestamp':T,'mfpAppName':'OtherApp','mfpAppVersion':'9.0',"
			+ "'deviceID':'DEV-O','deviceOS':'android','sessionID':'o1','adapterName':'Other','procedureName':'p','serverProcessingTime':999,'serverIpAddress':'10.9.9.9'},"
			+ "{'_type':'MfpAppLogs','timestamp':T,'mfpAppName':'OtherApp','deviceID':'DEV-O','deviceOS':'android','level':'FATAL','message':'Other crash'},"
			+ "{'_type':'MfpAppLogs','timestamp':T,'mfpAppName':'OtherApp','deviceID':'DEV-O','deviceOS':'android','level':'INFO','message':'Other info'},"
			+ "{'_type':'ServerLogs','timestamp':T,'level':'ERROR','message':'Other disk','serverIpAddress':'10.9.9.9'}]";

	/** Posts both samples, before the tests of the class, and waits until the SDK has stored them (the Devices of the transactions included). */
	@BeforeClass
	public static void ingestSample() throws Exception {
		// SAMPLE holds 21 events and 21 documents are awaited.
		ingest(INDEX, SAMPLE, 21);
		// OTHER_SAMPLE holds four events but five documents are awaited: one is stored from them
		// besides those posted.
		ingest(OTHER, OTHER_SAMPLE, 5);
	}

	private static void ingest(String tenant, String events, long stored) throws Exception {
		// Placeholders with arithmetic go first, since replacing :T first would leave
		// :<millis>+150, which is not JSON. Only bare placeholders follow a colon directly; string
		// values still start with a quote, so 'TOKEN_ISSUED' reads :'T and is untouched. The quote
		// swap comes last.
		String body = events.replace("T+150", String.valueOf(T + 150)).replace("Y+350", String.valueOf(Y + 350)).replace("T-30000", String.valueOf(T - 30000))
				.replace(":T", ":" + T).replace(":Y", ":" + Y).replace(":Z", ":" + Z).replace('\'', '"');
		// The tenant goes in both the path and the parameter; the header marks the v2 list, and
		// only 201 passes.
		assertEquals(201, post("/" + tenant + "?tenant=" + tenant, body, "x-mfp-analytics-version", "2", "Content-Type", "application/json").status);
		// matchAllQuery counts every document of the tenant, derived ones included, so the wait
		// ends only when the whole sample is stored.
		awaitCount(tenant, matchAllQuery(), stored);
	}

	/** GET of a view with the filter given as query= */
	protected static Reply view(String path, String query) throws Exception {
		// A path that already has a parameter, e.g. getCrashTrends?type=rate, gets &query=; the
		// filter is URL-encoded because braces, quotes and spaces cannot stand raw in a query
		// string.
		return get(path + (path.contains("?") ? "&" : "?") + "query=" + URLEncoder.encode(query.replace('\'', '"'), "UTF-8"));
	}

	/** Asserts that a 200 answer holds the JSON expected (single quotes for double), whatever the order of the keys. */
	protected static void assertView(String expected, Reply reply) throws Exception {
		// The body is the failure message, so an error status shows the server's text.
		assertEquals(reply.body, 200, reply.status);
		expected = expected.replace('\'', '"');
		// The first character of the expected text picks array or object parsing; the answer is
		// parsed the same way.
		if (expected.startsWith("[")) {
			assertEquals(JSONArray.parse(expected), JSONArray.parse(reply.body));
		} else {
			assertEquals(JSONObject.parse(expected), JSONObject.parse(reply.body));
		}
	}
}
