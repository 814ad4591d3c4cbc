/*
 * Drives the alerts REST resource of the running web app over HTTP, and checks Condition directly.
 * One definition in index defs goes through create, list, read, disable, update and delete,
 * followed by the event type and key lookups. Bad definitions must get 400, name the faulty fields
 * or action and leave nothing stored.
 */
package com.ibm.mobile.analytics.server.alert.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition.Condition;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition.Condition.Operator;
import com.ibm.mobile.analytics.server.AnalyticsServerTestBase;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Alert definitions of the console: stored, listed, changed, switched on and off, deleted, validated.
 */
public class AlertsResourceTest extends AnalyticsServerTestBase {

	/**
	 * A definition template with single quotes standing for JSON quotes; the slots are the title,
	 * the one index, and extra members appended after input, which are empty or start with a
	 * comma.
	 */
	static final String ALERT = "{'title':'%s','message':'Too many errors','condition':{'operator':'gte','value':2},"
			+ "'trigger':{'scheduleType':'interval','period':600000},'input':{'queryType':'COUNT','indices':['%s'],'eventTypes':['ServerLogs'],"
			+ "'term':'level','value':'ERROR'}%s}";

	static String alert(String title, String index, String more) {
		// Fills the slots and then turns every single quote into a double quote, so no title or
		// extra text may contain an apostrophe; alert("Mail", "defs", "") gives a title of "Mail"
		// and an indices list of ["defs"].
		return String.format(ALERT, title, index, more).replace('\'', '"');
	}

	private static Reply postJson(String path, String body) throws Exception {
		return post(path, body, "Content-Type", "application/json");
	}

	@Test
	public void definitionsAreCreatedListedUpdatedSwitchedAndDeleted() throws Exception {
		String alerts = "/alerts/apps/defs";
		Reply created = postJson(alerts, alert("Server errors", "defs", ""));
		assertEquals(201, created.status);
		// The id is the last segment of the Location header, since everything up to the final
		// slash is removed.
		String id = created.headers.get("Location").get(0).replaceAll(".*/", "");
		assertTrue(id.startsWith("alert"));
		// Exactly one definition is expected, which holds because the base class empties the data
		// folder before the web app starts.
		JSONArray list = JSONArray.parse(get(alerts).body);
		assertEquals(1, list.size());
		JSONObject stored = JSONObject.parse(get(alerts + "/" + id).body);
		// The operator sent in lower case is stored in upper case.
		assertEquals("GTE", ((JSONObject) stored.get("condition")).get("operator"));
		// the query that the scheduler runs is built from the input
		JSONObject source = (JSONObject) ((JSONObject) stored.get("input")).get("source");
		// The stored input gains a source whose aggregation, named terms, groups by
		// serverIpAddress.
		assertEquals("{\"terms\":{\"terms\":{\"field\":\"serverIpAddress\"}}}", source.get("aggs").toString());

		// The new state travels URL-encoded in the query parameter data, with no request body.
		assertEquals(200, send("PUT", alerts + "/" + id + "/state?data=" + URLEncoder.encode("{\"disabled\":true}", "UTF-8"), null, "Content-Type", "application/json").status);
		assertEquals(true, JSONObject.parse(get(alerts + "/" + id).body).get("disabled"));

		// an update keeps the definition's id and its state
		assertEquals(200, send("PUT", alerts + "/" + id, alert("Errors", "defs", "").getBytes("UTF-8"), "Content-Type", "application/json").status);
		assertEquals("Errors", JSONObject.parse(get(alerts + "/" + id).body).get("title"));
		JSONObject updated = (JSONObject) JSONArray.parse(get(alerts).body).get(0);
		assertEquals(id, updated.get("id"));
		assertEquals(true, updated.get("disabled"));

		assertEquals(204, send("DELETE", alerts + "/" + updated.get("id"), null).status);
		// A second delete of the same id gets 404.
		assertEquals(404, send("DELETE", alerts + "/" + updated.get("id"), null).status);
		assertEquals("[]", get(alerts).body);

		// The event types are compared as one string, so they must come back in exactly this
		// order.
		assertEquals("[\"ServerNetworkTransactions\",\"MfpAppLogs\",\"ServerLogs\",\"MfpAppSession\"]", get(alerts + "/getEventTypes").body);
		JSONObject keys = JSONObject.parse(get(alerts + "/getEventKeys?query=" + URLEncoder.encode("{\"customEventType\":\"ServerNetworkTransactions\"}", "UTF-8")).body);
		assertEquals("ms", ((JSONObject) keys.get("Server Processing Time")).get("unit"));
		// Without a query parameter, the keys lookup answers 400.
		assertEquals(400, get(alerts + "/getEventKeys").status);
	}

	@Test
	public void invalidDefinitionsAreRefusedNamingTheirFaults() throws Exception {
		Reply missing = postJson("/alerts/apps/defs", "{'condition':{'operator':'gte'},'input':{'queryType':'COUNT','eventTypes':['ServerLogs'],'term':'level','value':'ERROR'}}"
				.replace('\'', '"'));
		assertEquals(400, missing.status);
		// The fields may come in any order, so both sides become sets; condition.operator is not
		// listed because it was given.
		assertEquals(new HashSet<Object>(Arrays.asList("title", "condition.value", "trigger.period", "trigger.scheduleType", "input.indices")),
				new HashSet<Object>((JSONArray) JSONObject.parse(missing.body).get("fields")));

		// The definition is valid except for its email action; the list check after the 400 shows
		// that nothing was stored.
		Reply action = postJson("/alerts/apps/defs", alert("Mail", "defs", ",'actions':{'a':{'type':'email'}}"));
		assertEquals(400, action.status);
		assertTrue(action.body.contains("Invalid action type email"));
		assertFalse(get("/alerts/apps/defs").body.contains("Mail"));
	}

	@Test
	public void conditionsCompareTheValueWithTheirOperator() {
		// At value 2, GTE and LTE hold while GT and LT don't, so each pair pins the boundary.
		assertTrue(new Condition(Operator.GTE, 2).isMet(2) && !new Condition(Operator.GT, 2).isMet(2));
		assertTrue(new Condition(Operator.LTE, 2).isMet(2) && !new Condition(Operator.LT, 2).isMet(2));
		assertTrue(new Condition(Operator.EQ, 2).isMet(2) && !new Condition(Operator.EQ, 2).isMet(3));
		// A condition without an operator is not met, even when the value matches.
		assertFalse(new Condition(null, 2).isMet(2));
		// Operator names parse regardless of case.
		assertEquals(Operator.LTE, Operator.fromString("LtE"));
	}
}
