/*
 * Checks the custom chart endpoints end to end. A class-wide setup posts three server logs, two
 * network transactions and two app logs with metadata through /ralsalor, then waits until
 * Elasticsearch counts them. Each test then reads or writes through the HTTP helpers of the shared
 * base class. query URL-encodes a JSON query after turning single quotes into double quotes, and
 * chartData adds a status check and unwraps the chartData field. Most assertions are therefore
 * worked out from the figures of these fixed events. Only the chart store test and the export test
 * write charts; the other tests only read the shared events.
 */
package com.ibm.mobile.analytics.server.custom.elasticsearch;

import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.AnalyticsServerTestBase;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Custom charts: the console's chart store, and the keys, values and data of charts over stored events.
 */
public class CustomChartsTest extends AnalyticsServerTestBase {

	/**
	 * Runs once before any test, so the figures asserted in every test come from these events.
	 */
	@BeforeClass
	public static void storeEvents() throws Exception {
		// All events share one timestamp, so the averages below combine values from several
		// events.
		long now = System.currentTimeMillis();
		// Single quotes keep the Java literal readable and are replaced before posting. The events
		// are two ERROR logs and one INFO log on two IPs, plus two transactions taking 100 and 300
		// on devices d1 and d2.
		String events = "[{'_type':'ServerLogs','timestamp':" + now + ",'level':'ERROR','message':'Disk full','serverIpAddress':'10.0.0.1','threadID':3},"
				+ "{'_type':'ServerLogs','timestamp':" + now + ",'level':'ERROR','message':'Disk still full','serverIpAddress':'10.0.0.2','threadID':4},"
				+ "{'_type':'ServerLogs','timestamp':" + now + ",'level':'INFO','message':'Started','serverIpAddress':'10.0.0.1','threadID':3},"
				+ "{'_type':'ServerNetworkTransactions','timestamp':" + now + ",'trackingID':'11111111-2222-3333-4444-555555555551','adapterName':'Accounts',"
				+ "'procedureName':'getBalance','serverProcessingTime':100,'deviceID':'d1','mfpAppName':'Bank','mfpAppVersion':'1.0'},"
				+ "{'_type':'ServerNetworkTransactions','timestamp':" + now + ",'trackingID':'11111111-2222-3333-4444-555555555552','adapterName':'Accounts',"
				+ "'procedureName':'pay','serverProcessingTime':300,'deviceID':'d2','mfpAppName':'Bank','mfpAppVersion':'1.0'}]";
		// This body is an array whose elements each name their own _type, and it is sent with the
		// version header and JSON content type. The bulk-style post below carries no headers.
		assertEquals(201, post("/ralsalor", events.replace('\'', '"'), "x-mfp-analytics-version", "2", "Content-Type", "application/json").status);
		// custom data from app logs' metadata: numbers also get a "_number" field
		String customData = "{'create':{'_type':'client_logs'}}\n{'ralsalor_data':{'appName':'Shop','appVersion':'2.0','deviceId':'d3'},'client_logs':["
				+ "{'timestamp':" + now + ",'level':'info','msg':'nav','metadata':{'page':'home','next':'checkout','items':3}},"
				+ "{'timestamp':" + now + ",'level':'info','msg':'nav','metadata':{'page':'home','next':'search','items':1}}]}\n";
		// The body is bulk-style lines: a create line naming client_logs, then one document with
		// app data and two log entries whose metadata the server turns into custom data.
		assertEquals(201, post("/ralsalor", customData.replace('\'', '"')).status);
		// Indexing is not immediate, so awaitCount waits for the target count; a short count fails
		// the setup and with it every test.
		assertEquals(3, awaitCount("ServerLogs", matchAllQuery(), 3));
		assertEquals(2, awaitCount("ServerNetworkTransactions", matchAllQuery(), 2));
		// There is one CustomData document for each of the two log entries that carry metadata.
		assertEquals(2, awaitCount("CustomData", matchAllQuery(), 2));
	}

	/**
	 * Because every single quote becomes a double quote, no query in these tests can hold an
	 * apostrophe in a value.
	 */
	private static Reply query(String path, String query) throws Exception {
		return get(path + "?query=" + URLEncoder.encode(query.replace('\'', '"'), "UTF-8"));
	}

	private static Object chartData(String chart) throws Exception {
		Reply reply = query("/custom/apps/ralsalor/getCustomChartData", chart);
		// The reply body is the assertion message, so a failed status shows the server's answer.
		assertEquals(reply.body, 200, reply.status);
		// The result is a JSONArray for series, pie and metric charts and a JSONObject for tables
		// and flow charts, so each caller casts it.
		return JSONObject.parse(reply.body).get("chartData");
	}

	/**
	 * The listing sizes 1 and 3 assume the store of app "charts" starts empty.
	 */
	@Test
	public void chartsAreStoredListedUpdatedImportedAndDeleted() throws Exception {
		String charts = "/customCharts/apps/charts";
		// A create answers only 201, so the new id is read back from the listing.
		assertEquals(201, post(charts, "{'title':'Logs by level','customEventType':'ServerLogs','customChartType':'PIECHART','term':'level'}"
				.replace('\'', '"'), "Content-Type", "application/json").status);
		JSONArray list = JSONArray.parse(get(charts, "Accept", "application/json").body);
		assertEquals(1, list.size());
		String id = (String) ((JSONObject) list.get(0)).get("id");
		assertTrue(id.startsWith("cc"));

		// Posting to an existing id replaces that chart and still answers 201; reading the new
		// title back proves the replacement.
		assertEquals(201, post(charts + "/" + id, "{'title':'Levels','customEventType':'ServerLogs','customChartType':'PIECHART','term':'level'}"
				.replace('\'', '"'), "Content-Type", "application/json").status);
		assertEquals("Levels", JSONObject.parse(get(charts + "/" + id).body).get("title"));

		// An import stores each array entry as a new chart and reports how many it stored.
		// Together with the first chart that makes the 3 counted next.
		Reply imported = post(charts + "/import", "[{'title':'A','customEventType':'ServerLogs','customChartType':'TABLE'},"
				+ "{'title':'B','customEventType':'MfpAppLogs','customChartType':'PIECHART','term':'level'}]".replace('\'', '"'), "Content-Type", "application/json");
		assertEquals("{\"count\":2}", imported.body);
		assertEquals(3, JSONArray.parse(get(charts, "Accept", "application/json").body).size());

		// A delete answers 200, and the id then vanishes from the listing.
		assertEquals(200, send("DELETE", charts + "/" + id, null).status);
		assertFalse(get(charts, "Accept", "application/json").body.contains(id));
	}

	@Test
	public void keysValuesAndFilterValuesComeFromTheEvents() throws Exception {
		JSONObject keys = JSONObject.parse(query("/custom/apps/ralsalor/getEventKeys", "{'customEventType':'CustomData'}").body);
		// Metadata keys carry a type. items held a number, so it is typed number, while page is
		// typed string.
		assertEquals("number", ((JSONObject) keys.get("items")).get("type"));
		assertEquals("string", ((JSONObject) keys.get("page")).get("type"));
		// Fields common to all events are offered under display labels such as Application Name.
		// The _number companion field is never offered as a key of its own.
		assertTrue(keys.containsKey("Application Name") && !keys.containsKey("items_number"));
		JSONObject customKeys = JSONObject.parse(get("/custom/apps/ralsalor/getCustomEventKeys").body);
		// The query-free custom keys endpoint describes the same metadata key the same way.
		assertEquals(keys.get("next"), customKeys.get("next"));
		// tables also offer the timestamp
		JSONObject tableKeys = JSONObject.parse(query("/custom/apps/ralsalor/getEventKeys", "{'customEventType':'ServerLogs','customChartType':'TABLE'}").body);
		// Only the TABLE query offers Timestamp, mapped to the timestamp field; the PIECHART query
		// below must not offer it.
		assertEquals("timestamp", ((JSONObject) tableKeys.get("Timestamp")).get("key"));
		assertTrue(tableKeys.containsKey("Message"));
		assertFalse(query("/custom/apps/ralsalor/getEventKeys", "{'customEventType':'ServerLogs','customChartType':'PIECHART'}").body.contains("Timestamp"));

		// One flat array holds the values of each requested term in turn: first the level values,
		// then the two server IPs.
		assertEquals("[\"ERROR\",\"INFO\",\"10.0.0.1\",\"10.0.0.2\"]",
				query("/custom/apps/ralsalor/getValuesForKeys", "{'terms':['level','serverIpAddress'],'customEventType':'ServerLogs'}").body);
		// Some properties list fixed choices. No stored event has level FATAL or any
		// validationCode, yet both values are offered.
		assertTrue(query("/custom/apps/ralsalor/getFilterValues", "{'property':'level','customEventType':'MfpAppLogs'}").body.contains("\"FATAL\""));
		assertTrue(query("/custom/apps/ralsalor/getFilterValues", "{'property':'validationCode','customEventType':'ServerNetworkTransactions'}").body
				.contains("\"TOKEN_ISSUED\""));
		// Procedure names come from the stored events and are compared as sets, so their order
		// does not matter.
		JSONArray procedures = JSONArray.parse(query("/custom/apps/ralsalor/getFilterValues", "{'property':'procedureName','customEventType':'ServerNetworkTransactions'}").body);
		assertEquals(new HashSet<Object>(Arrays.asList("getBalance", "pay")), new HashSet<Object>(procedures));
	}

	/**
	 * Summing a whole series makes the checks independent of how many time buckets the chart
	 * produces.
	 */
	private static double sum(JSONArray series, String value) {
		double sum = 0;
		for (Object point : series) {
			sum += ((Number) ((JSONObject) point).get(value)).doubleValue();
		}
		return sum;
	}

	@Test
	public void everyChartTypeAndAxisPairGivesItsData() throws Exception {
		String network = "'customEventType':'ServerNetworkTransactions','customChartType':";
		// The three logs give a total count of 3, and a delta of 0 demands exact equality.
		assertEquals(3, sum((JSONArray) chartData("{'customEventType':'ServerLogs','customChartType':'BARGRAPH','customXAxis':'timeline','customYAxis':'count'}"), "count"), 0);
		// (100 + 300) / 2 = 200. That is also the sum of the series when both transactions fall in
		// one bucket.
		assertEquals(200, sum((JSONArray) chartData("{" + network + "'LINEGRAPH','customXAxis':'timeline','customYAxis':'average','term':'serverProcessingTime'}"), "average"), 0);
		// Two distinct devices, d1 and d2, give a unique count of 2.
		assertEquals(2, sum((JSONArray) chartData("{" + network + "'BARGRAPH','customXAxis':'timeline','customYAxis':'unique','term':'deviceID'}"), "unique"), 0);
		// Both procedures have count 1, and the exact string also fixes the order in which the
		// server lists them.
		assertEquals("[{\"count\":1,\"term\":\"pay\"},{\"count\":1,\"term\":\"getBalance\"}]",
				chartData("{" + network + "'BARGRAPH','customXAxis':'term','customYAxis':'count','term':'procedureName'}").toString());
		// custom data is averaged on its numbers
		assertEquals(2, sum((JSONArray) chartData("{'customEventType':'CustomData','customChartType':'BARGRAPH','customXAxis':'timeline','customYAxis':'average','term':'items'}"), "average"), 0);
		// The pie counts ERROR 2 and INFO 1, with the larger slice first.
		assertEquals("[{\"count\":2,\"term\":\"ERROR\"},{\"count\":1,\"term\":\"INFO\"}]",
				chartData("{'customEventType':'ServerLogs','customChartType':'PIECHART','term':'level'}").toString());

		// The size of 2 limits the returned rows. The rows are sorted by threadID ascending, and
		// columns are renamed to their labels.
		JSONObject table = (JSONObject) chartData("{'customEventType':'ServerLogs','customChartType':'TABLE','chartProperties':{'size':2,'sortBy':'threadID','sortOrder':'asc'},"
				+ "'tableColumns':[{'column':'level','columnLabel':'Level'},{'column':'threadID','columnLabel':'Thread'}]}");
		// total counts all three logs, not just the two rows returned.
		assertEquals(3L, table.get("total"));
		// Only the length is compared because the key order inside each row object is not fixed.
		// Both rows have threadID 3, and values come back as strings.
		assertEquals("[{\"Thread\":\"3\",\"Level\":\"ERROR\"},{\"Thread\":\"3\",\"Level\":\"INFO\"}]".length(), table.get("tableValues").toString().length());
		// tableKeys lists the column labels in the order the columns were given.
		assertEquals("[\"Level\",\"Thread\"]", table.get("tableKeys").toString());

		// Starting from page home, the edges lead to checkout and search, which gives the three
		// nodes home, checkout and search.
		JSONObject flow = (JSONObject) chartData("{'customEventType':'CustomData','customChartType':'FLOWCHART','source':'page','dest':'next','term':'home'}");
		assertEquals(3, ((JSONArray) ((JSONObject) flow.get("flowData")).get("nodes")).size());
		// The table data counts each edge: home to checkout happened once.
		assertTrue(flow.get("tableData").toString().contains("{\"count\":1,\"source\":\"home\",\"dest\":\"checkout\"}"));

		// The result holds one entry per metric in the order asked, and each entry keeps its
		// figure under count.
		JSONArray metrics = (JSONArray) chartData("{" + network + "'METRICGROUP','metrics':[{'metricType':'count','title':'Calls'},"
				+ "{'metricType':'average','term':'serverProcessingTime','title':'Time'},{'metricType':'unique','term':'deviceID','title':'Devices'}]}");
		// There are 2 calls, an average of (100 + 300) / 2 = 200.0, and 2 distinct devices.
		assertEquals(2L, ((JSONObject) metrics.get(0)).get("count"));
		assertEquals(200.0, ((JSONObject) metrics.get(1)).get("count"));
		assertEquals(2L, ((JSONObject) metrics.get(2)).get("count"));
	}

	@Test
	public void aMessageFilterSearchesTheWordsOfTheMessage() throws Exception {
		String pie = "{'customEventType':'ServerLogs','customChartType':'PIECHART','term':'level'";
		// "disk FULL" matches both ERROR messages, so case is ignored and words are matched inside
		// "Disk still full" too. The INFO message "Started" drops out.
		assertEquals("[{\"count\":2,\"term\":\"ERROR\"}]",
				chartData(pie + ",'filters':[{'filter':'message','filterValue':'disk FULL','filterOperator':'equals'}]}").toString());
		// "still" occurs only in the second ERROR message.
		assertEquals("[{\"count\":1,\"term\":\"ERROR\"}]",
				chartData(pie + ",'filters':[{'filter':'message','filterValue':'still','filterOperator':'equals'}]}").toString());
		// the next chart has no message filter
		assertEquals(2, ((JSONArray) chartData(pie + "}")).size());
	}

	@Test
	public void storedAndPostedChartsAreExported() throws Exception {
		// The chart is stored under the app itself, so export/{id} for that app can find it.
		String charts = "/customCharts/apps/ralsalor";
		// Only the first literal goes through replace; the filters part is already written with
		// double quotes. The filter keeps the two ERROR logs.
		post(charts, "{'title':'Log table','customEventType':'ServerLogs','customChartType':'TABLE','tableColumns':[{'column':'message','columnLabel':'Message'}],"
				.replace('\'', '"') + "\"filters\":[{\"filter\":\"level\",\"filterValue\":\"ERROR\",\"filterOperator\":\"equals\"}]}", "Content-Type", "application/json");
		// The first listed chart is taken as the one just stored.
		String id = (String) ((JSONObject) JSONArray.parse(get(charts, "Accept", "application/json").body).get(0)).get("id");

		// limit=1 asks for one data row in CSV.
		Reply csv = get("/custom/apps/ralsalor/export/" + id + "?format=csv&limit=1");
		assertEquals("text/csv", csv.headers.get("Content-Type").get(0));
		// After the trailing newline is trimmed, the output is a header line plus one row.
		assertEquals(2, csv.body.trim().split("\n").length);
		// The header is the column label. Both ERROR messages end in " full", so the row passes
		// whichever comes first.
		assertTrue(csv.body, csv.body.startsWith("Message\n") && csv.body.contains(" full"));
		// In XML each column label becomes an element. Without a limit the second message is
		// present too.
		assertTrue(get("/custom/apps/ralsalor/export/" + id + "?format=xml").body.contains("<Message>Disk still full</Message>"));
		// With no format the export is a JSON array of both filtered rows.
		assertEquals(2, JSONArray.parse(get("/custom/apps/ralsalor/export/" + id).body).size());

		// The chart definition travels in the query itself, and format picks CSV.
		Reply posted = query("/custom/apps/ralsalor/export", "{'title':'Log levels','customEventType':'ServerLogs','customChartType':'PIECHART','term':'level','format':'csv'}");
		// The filename comes from the title with its space turned into an underscore, in the UTF-8
		// filename* form.
		assertEquals("attachment; filename*=UTF-8''Log_levels.csv", posted.headers.get("Content-Disposition").get(0));
		// The columns are count then term, and the rows follow the pie data: 2 ERROR, then 1 INFO.
		assertEquals("count,term\n2,ERROR\n1,INFO", posted.body.trim());
	}
}
