/*
 * Checks log search over client and server log messages, and the log downloads, against the shared
 * sample. Searches go through a helper that requires a 200 answer and returns the parsed object.
 */
package com.ibm.mobile.analytics.server.rest;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.Test;

/**
 * Log search over the messages of the client and server logs, and the log downloads.
 */
public class SearchResourceTest extends ConsoleSample {

	private static final String SEARCH = "/search/apps/ralsalor";

	private static JSONObject search(String path, String query) throws Exception {
		Reply reply = view(SEARCH + path, query);
		assertEquals(reply.body, 200, reply.status);
		return JSONObject.parse(reply.body);
	}

	@Test
	public void logSearchMatchesPartsOfWordsInAnyCaseNewestFirst() throws Exception {
		// PAYM matches both "payment" and "Payment": part of a word, in any case.
		JSONObject found = search("/getClientLogSearchResults", "{'query':'PAYM'}");
		assertEquals(2L, found.get("total"));
		JSONObject newest = (JSONObject) ((JSONArray) found.get("hits")).get(0);
		assertEquals("User logged in to the payment service", newest.get("message"));
		// The INFO log at T-30000 on D0 is newer than the ERROR log at Y; its timestamp comes back
		// as a string.
		assertEquals(String.valueOf(T - 30000), newest.get("timestamp"));
		assertEquals(true, newest.get("id") instanceof String);
		// every word, and the filter
		assertEquals(2L, search("/getClientLogSearchResults", "{'query':'nullpointer main'}").get("total"));
		// Only the FATAL messages hold both nullpointer and main; none holds both nullpointer and
		// payment.
		assertEquals(0L, search("/getClientLogSearchResults", "{'query':'nullpointer payment'}").get("total"));
		assertEquals(1L, search("/getClientLogSearchResults", "{'query':'payment','level':'ERROR'}").get("total"));
		// Of the two FATAL logs, the OS and version filters keep DEV-B's at Y.
		assertEquals(1L, search("/getClientLogSearchResults", "{'query':'nullpointer','pageSize':1,'page':1,'deviceOS':'ios','mfpAppVersion':'1.1'}").get("total"));

		JSONObject serverLogs = search("/getServerLogSearchResults", "{'query':'DISK'}");
		// One hit: OTHER's "Other disk" is not searched, and appID is added to the hit.
		assertEquals(JSONArray.parse("[{\"timestamp\":\"" + T + "\",\"level\":\"ERROR\",\"message\":\"Disk full on volume data\",\"serverIpAddress\":\"10.0.0.5\",\"appID\":\"ralsalor\"}]"),
				serverLogs.get("hits"));
	}

	@Test
	public void logDownloadsHoldTheFilteredLogsWithTheirDates() throws Exception {
		Reply server = view(SEARCH + "/downloadServerLogs", "{'serverIpAddress':'10.0.0.6'}");
		assertEquals("attachment; filename=contextual-log.json", server.headers.get("Content-Disposition").get(0));
		assertView("[{'timestamp':'14-11-23 10:00:00:000','level':'INFO','message':'Adapter Accounts deployed','serverIpAddress':'10.0.0.6','appID':'ralsalor'}]", server);
		// The lower-case id finds DEV-B's two logs, both at Y, with text timestamps.
		JSONArray client = JSONArray.parse(view(SEARCH + "/downloadClientLogs", "{'deviceID':'dev-b'}").body);
		assertEquals(2, client.size());
		assertEquals("14-11-23 10:00:00:000", ((JSONObject) client.get(0)).get("timestamp"));
	}
}
