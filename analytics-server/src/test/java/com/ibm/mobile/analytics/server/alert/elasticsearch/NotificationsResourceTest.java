/*
 * Stores AlertNotification events through the web app's SDK and checks the notifications resource
 * that groups them into alert logs, one per definition and day. The helper notify builds a
 * notification with one entry per offender address and reports it into the ralsalor index. The
 * test waits until all four are stored before reading. It then pages the logs, reads one, marks it
 * read and deletes logs singly and in bulk, checking the counts after each step.
 */
package com.ibm.mobile.analytics.server.alert.elasticsearch;

import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition;
import com.ibm.mobile.analytics.sdk.model.AlertNotification;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.AnalyticsServerTestBase;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Alert logs: the notifications of each alert definition, day by day, with their unread counts.
 */
public class NotificationsResourceTest extends AnalyticsServerTestBase {

	private static final long DAY = 86400000L;

	/**
	 * Every offender gets the value 5.0; only the number of offenders matters to the counts below.
	 */
	private static void notify(String alertId, long timestamp, String... offenders) throws Exception {
		AlertDefinition alert = new AlertDefinition();
		alert.setId(alertId);
		alert.setTitle("Title of " + alertId);
		alert.getInput().setEventTypes(Arrays.asList("ServerLogs"));
		AlertNotification notification = new AlertNotification();
		notification.setAlert(alert);
		Map<String, Double> offending = new HashMap<String, Double>();
		for (String offender : offenders) {
			offending.put(offender, 5.0);
		}
		notification.setOffenders(offending);
		notification.setTimestamp(new Date(timestamp));
		EventReportContext context = new EventReportContext(notification, null);
		// The event goes to the base class's index, which the resource reads for app ralsalor.
		context.setIndex(INDEX);
		// Storing isn't immediate, so the test uses awaitCount before it queries.
		AnalyticsSDKSingleton.getInstance(null).reportEvent(context);
	}

	private static Reply call(String method, String path, String query) throws Exception {
		// The resource takes its parameters as one URL-encoded JSON object in the parameter query.
		return send(method, "/notifications/apps/ralsalor/" + path + "?query=" + URLEncoder.encode(query, "UTF-8"), null);
	}

	private static JSONObject logs(int page, int pageSize) throws Exception {
		return JSONObject.parse(call("GET", "getAlertLogs", "{\"page\":" + page + ",\"pageSize\":" + pageSize + "}").body);
	}

	@Test
	public void alertLogsArePagedReadMarkedReadAndDeleted() throws Exception {
		// Integer division truncates to the start of the current UTC day; adding one minute keeps
		// today + 1000 on the same day and puts today - DAY on the previous one.
		long today = System.currentTimeMillis() / DAY * DAY + 60000;
		notify("alertA", today, "10.0.0.1", "10.0.0.2", "10.0.0.3");
		notify("alertA", today + 1000, "10.0.0.1");
		notify("alertB", today, "10.0.0.4");
		notify("alertA", today - DAY, "10.0.0.1");
		assertEquals(4, awaitCount("AlertNotification", matchAllQuery(), 4));

		// one log a day and definition, newest first; a log counts its offenders
		JSONObject first = logs(0, 2);
		// There are three logs: alertA today with two notifications, alertB today, and alertA
		// yesterday. Unread counts offenders, giving 3 + 1 + 1 + 1 = 6.
		assertEquals(3L, first.get("totalAlertLogs"));
		assertEquals(6L, first.get("totalUnreadCount"));
		// With pageSize 2, page 0 holds two logs, so page 1 holds only the oldest one, yesterday's
		// alertA.
		assertEquals(2, ((JSONArray) first.get("alertLogs")).size());
		JSONObject yesterday = (JSONObject) ((JSONArray) logs(1, 2).get("alertLogs")).get(0);
		assertEquals("alertA", yesterday.get("alertDefinitionId"));
		assertEquals("Title of alertA", yesterday.get("alertDefinitionName"));
		assertEquals("ServerLogs", yesterday.get("eventType"));
		// Yesterday's day value plus one day gives today's, which the calls below use.
		long day = (Long) yesterday.get("day") + DAY;
		assertEquals("{\"count\":6}", call("GET", "getUnreadCount", "{}").body);

		JSONObject log = JSONObject.parse(call("GET", "getAlertLog/alertA", "{\"day\":" + day + "}").body);
		// Today's alertA has two notifications, and the first entry of alerts lists their 3 + 1 =
		// 4 offenders.
		assertEquals(2L, log.get("count"));
		assertEquals(2L, log.get("unreadCount"));
		assertEquals(4, ((JSONArray) ((JSONObject) ((JSONArray) log.get("alerts")).get(0)).get("offenders")).size());
		assertEquals(404, call("GET", "getAlertLog/alertC", "{\"day\":" + day + "}").status);

		assertEquals(200, call("PUT", "markRead/alertA", "{\"day\":" + day + "}").status);
		// Marking today's alertA read removes its four unread offenders, leaving 6 - 4 = 2 from
		// alertB and yesterday's alertA.
		assertEquals("{\"count\":2}", call("GET", "getUnreadCount", "{}").body);

		assertEquals(200, call("DELETE", "deleteAlertLog/alertB", "{\"day\":" + day + "}").status);
		// Deleting today's alertB leaves two logs.
		assertEquals(2L, logs(0, 10).get("totalAlertLogs"));
		Reply bulk = call("DELETE", "bulkDeleteAlertLogs", "{\"deleteParameters\":[{\"alertId\":\"alertA\",\"day\":" + (day - DAY) + "}]}");
		// Removing yesterday's alertA leaves one log, which the reply counts.
		assertEquals("{\"totalAlertLogs\":1}", bulk.body);
		// A bulk delete without deleteParameters and a log read without day both answer 400.
		assertEquals(400, call("DELETE", "bulkDeleteAlertLogs", "{}").status);
		assertEquals(400, call("GET", "getAlertLog/alertA", "{}").status);
	}
}
