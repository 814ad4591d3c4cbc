/*
 * Checks the shared console endpoints against one ingested client log: the index and event-type
 * lists, type definitions, filter-value lists, the API docs, the no-cache headers and the gate on
 * the load-testing URLs. The class setup posts the log and waits until it is stored, so both tests
 * read stored data.
 */
package com.ibm.mobile.analytics.server.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.AnalyticsServerTestBase;

import java.net.URLEncoder;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lists that answer from the stored data (indices, event types and their definitions, filter values),
 * the API docs, the debug-only load-testing URLs and the no-cache headers.
 */
public class CommonResourceTest extends AnalyticsServerTestBase {

	@BeforeClass
	public static void ingest() throws Exception {
		// Two lines, an action naming client_logs and then the document, each ended by a newline;
		// the log's timestamp is taken at run time.
		String logs = "{\"create\":{\"_type\":\"client_logs\"}}\n{\"ralsalor_data\":{\"appName\":\"CatalogApp\",\"appVersion\":\"3.1\",\"deviceId\":\"DEV-Case\","
				+ "\"systemName\":\"android\"},\"client_logs\":[{\"timestamp\":" + System.currentTimeMillis() + ",\"level\":\"warn\",\"pkg\":\"catalog\",\"msg\":\"slow\"}]}\n";
		post("/ralsalor", logs);
		// The posted appName is looked for as mfpAppName, so the tests start only once the log has
		// been converted and stored rather than racing the ingestion.
		awaitCount("MfpAppLogs", QueryBuilders.termQuery("mfpAppName", "CatalogApp"), 1);
	}

	@Test
	public void listsAnswerFromTheStoredData() throws Exception {
		assertEquals("[\"ralsalor\"]", get("/indices").body);
		JSONArray eventTypes = JSONArray.parse(get("/common/apps/ralsalor/eventTypes").body);
		assertTrue(eventTypes.contains("MfpAppLogs"));
		// Only a log was posted, so Devices is not listed, and its definition below answers 400.
		assertTrue(!eventTypes.contains("Devices"));

		Reply definition = get("/common/apps/ralsalor/eventTypeDefinition/MfpAppLogs");
		assertEquals(200, definition.status);
		assertTrue(JSONObject.parse(definition.body).containsKey("message"));
		assertEquals(400, get("/common/apps/ralsalor/eventTypeDefinition/Devices").status);
		assertTrue(JSONObject.parse(get("/common/apps/ralsalor/eventTypeDefinition/ClientLogData").body).containsKey("ralsalor_data"));

		// a device filter matches whatever the case of the stored id
		String query = URLEncoder.encode("{\"deviceID\":\"DEV-CASE\"}", "UTF-8");
		assertEquals("[\"CatalogApp\"]", get("/common/apps/ralsalor/getAllMfpApplications?query=" + query).body);
		assertEquals("[\"catalog\"]", get("/common/apps/ralsalor/getAllClientLogPackages?query=" + query).body);
	}

	@Test
	public void apiDocsLoadTestingAndNoCacheHeaders() throws Exception {
		Reply listing = get("/api-docs");
		assertEquals(200, listing.status);
		assertTrue(listing.body.contains("\"path\":\"/common\""));
		assertTrue(get("/api-docs/common").body.contains("\"basePath\":\"/ralsalor-analytics-service/data\""));
		assertEquals("no-cache", listing.headers.get("Pragma").get(0));
		// startsWith lets further directives follow no-cache.
		assertTrue(listing.headers.get("Cache-Control").get(0).startsWith("no-cache"));

		Reply blocked = get("/loadTesting/apps/ralsalor/status");
		assertEquals(403, blocked.status);
		assertTrue(blocked.body.contains("-DwlDevEnv=true"));
		// The gate is read at request time: the URL that gave 403 above answers 200 once the
		// property is set.
		System.setProperty("wlDevEnv", "true");
		try {
			Reply status = get("/loadTesting/apps/ralsalor/status");
			assertEquals(200, status.status);
			assertEquals(Boolean.FALSE, JSONObject.parse(status.body).get("isRunning"));
		} finally {
			// Cleared in finally so the property does not leak into other tests when an assertion
			// fails.
			System.clearProperty("wlDevEnv");
		}
	}
}
