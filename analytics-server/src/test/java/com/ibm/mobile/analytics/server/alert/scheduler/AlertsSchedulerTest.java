/*
 * Runs the real AlertsScheduler against the web app, with a LoopbackReceiver standing in for
 * webhook targets, and then drives SlaveNode directly. The first test stores four ServerLogs in
 * index shop and creates an enabled COUNT alert, a disabled one and an enabled AVG alert. It
 * starts the scheduler and checks the two webhook calls, the two stored notifications and which
 * definitions got a nodeID. After stopping, it checks that no further call arrived and that the
 * pool- threads are the same. The second test feeds a definition that changes while it is fetched
 * and checks that its job is replaced.
 */
package com.ibm.mobile.analytics.server.alert.scheduler;

import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.LoopbackReceiver;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition;
import com.ibm.mobile.analytics.server.AnalyticsServerTestBase;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The alert scheduler: an enabled alert definition of an app is given to this node and runs on its period; when
 * its condition is met it stores a notification in the app's index and calls its web hooks. Stopped, it leaves no
 * job or thread behind.
 */
public class AlertsSchedulerTest extends AnalyticsServerTestBase {

	/**
	 * The slots are the title, the disabled flag and the webhook URL; the query counts ERROR
	 * ServerLogs in index shop, and a group with 2 or more meets the condition.
	 */
	private static final String ALERT = "{'title':'%s','condition':{'operator':'gte','value':2},'trigger':{'scheduleType':'interval','period':600000},"
			+ "'input':{'queryType':'COUNT','indices':['shop'],'eventTypes':['ServerLogs'],'term':'level','value':'ERROR'},'disabled':%s,"
			+ "'actions':{'hook':{'type':'webhook','url':'%s','authType':'BASIC','username':'ops','password':'s3cret','headers':{'X-Team':'shop'}}}}";

	private static String createAlert(String title, boolean disabled, String url) throws Exception {
		// Definitions are posted under app shop; single quotes become double quotes after
		// formatting, so the URL must contain none.
		Reply created = post("/alerts/apps/shop", String.format(ALERT, title, disabled, url).replace('\'', '"'), "Content-Type", "application/json");
		assertEquals(201, created.status);
		return created.headers.get("Location").get(0).replaceAll(".*/", "");
	}

	/**
	 * Threads named pool-... come from executors using the default thread factory; comparing the
	 * set before and after shows whether the scheduler left any running.
	 */
	private static Set<String> poolThreads() {
		Set<String> names = new HashSet<String>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("pool-")) {
				names.add(thread.getName());
			}
		}
		return names;
	}

	@Test
	public void anEnabledAlertOfAnAppRunsAndCallsItsWebHook() throws Exception {
		long now = System.currentTimeMillis();
		String logs = "[{'_type':'ServerLogs','timestamp':" + now + ",'level':'ERROR','message':'a','serverIpAddress':'10.0.0.7'},"
				+ "{'_type':'ServerLogs','timestamp':" + now + ",'level':'ERROR','message':'b','serverIpAddress':'10.0.0.7'},"
				+ "{'_type':'ServerLogs','timestamp':" + now + ",'level':'ERROR','message':'c','serverIpAddress':'10.0.0.8'},"
				+ "{'_type':'ServerLogs','timestamp':" + now + ",'level':'INFO','message':'d','serverIpAddress':'10.0.0.9'}]";
		// Creates index shop with its mappings before the POST stores into it.
		NodeManager.getClient("shop");
		assertEquals(201, post("/shop?tenant=shop", logs.replace('\'', '"'), "x-mfp-analytics-version", "2", "Content-Type", "application/json").status);
		// Waits until all four logs are countable in shop, so the first alert run sees them.
		awaitCount("shop", matchAllQuery(), 4, "ServerLogs");
		LoopbackReceiver receiver = new LoopbackReceiver();
		receiver.status = 200;
		// Taken before the scheduler exists, so none of its threads are in the baseline.
		Set<String> threadsBefore = poolThreads();
		AlertsScheduler scheduler = new AlertsScheduler();
		try {
			String enabled = createAlert("Shop errors", false, receiver.url("/enabled"));
			String disabled = createAlert("Shop errors off", true, receiver.url("/disabled"));
			// the errors averaged over all the servers that have any: (2 + 1) / 2 is over 1
			String average = ALERT.replace("COUNT", "AVG").replace("'gte','value':2", "'gt','value':1");
			post("/alerts/apps/shop", String.format(average, "Shop average", false, receiver.url("/average")).replace('\'', '"'),
					"Content-Type", "application/json");
			// as the web app starts it: its first run is at once
			scheduler.start();

			// Two calls are expected, from the enabled COUNT alert and the AVG alert; the size
			// check after stop confirms that the disabled one posts nothing.
			assertNotNull(receiver.await(2));
			Map<String, LoopbackReceiver.Request> calls = new HashMap<String, LoopbackReceiver.Request>();
			for (LoopbackReceiver.Request request : receiver.requests) {
				calls.put(request.method + " " + request.path, request);
			}
			// The AVG offender stands for all servers together: (2 + 1) / 2 = 1.5, which is over
			// 1.
			assertEquals("{\"AVG across all servers\":1.5}", JSONObject.parse(calls.get("POST /average").body).get("offenders").toString());
			LoopbackReceiver.Request call = calls.get("POST /enabled");
			assertEquals("shop", call.headers.getFirst("X-Team"));
			assertEquals("Basic " + Base64.getEncoder().encodeToString("ops:s3cret".getBytes()), call.headers.getFirst("Authorization"));
			JSONObject notification = JSONObject.parse(call.body);
			assertEquals("{\"10.0.0.7\":2.0}", notification.get("offenders").toString());
			assertEquals(enabled, ((JSONObject) notification.get("alert")).get("id"));

			// the notification is stored in the app's index
			String unread = "/notifications/apps/shop/getUnreadCount?query=" + URLEncoder.encode("{}", "UTF-8");
			// The count is polled for up to five seconds; 2 means one notification with one
			// offender from each enabled alert.
			long end = System.currentTimeMillis() + 5000;
			while (!get(unread).body.equals("{\"count\":2}") && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertEquals("{\"count\":2}", get(unread).body);
			// Only the enabled definition was given a nodeID.
			assertFalse(JSONObject.parse(get("/alerts/apps/shop/" + disabled).body).containsKey("nodeID"));
			assertTrue(JSONObject.parse(get("/alerts/apps/shop/" + enabled).body).containsKey("nodeID"));
		} finally {
			// Stopped in finally so that a failed check can't leave the scheduler's threads
			// running into other tests.
			scheduler.stop();
			receiver.stop();
		}
		assertEquals(2, receiver.requests.size());
		// Identical pool- thread names before and after show that stop ended the pool- threads the
		// scheduler had started.
		assertEquals(threadsBefore, poolThreads());
	}

	@Test
	public void aDefinitionModifiedWhileItIsFetchedIsFreshOnTheNextRun() throws Exception {
		// Stands in for SlaveNode's job table, keyed by definition id, so the test can see which
		// job object each run leaves.
		Map<Object, Object> jobs = new HashMap<Object, Object>();
		// A one-element array lets the anonymous helper change the modification time; it starts a
		// minute in the past.
		final long[] modified = { System.currentTimeMillis() - 60000 };
		NodeHelper helper = new NodeHelper() {
			@Override
			public List<AlertDefinition> fetchAlertDefinitions(String nodeId) {
				AlertDefinition definition = new AlertDefinition();
				definition.setId("changing");
				try {
					definition.setLastModifiedTimestamp(new Date(modified[0]));
					// the definition is modified just after it was read
					modified[0] = System.currentTimeMillis();
					// The pause makes the run that follows happen at least 5 ms after the recorded
					// modification.
					Thread.sleep(5);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				return Collections.singletonList(definition);
			}
		};
		SlaveNode slave = new SlaveNode(jobs, "shop");
		// The first run creates a job for changing; the second sees a newer modification time and
		// must put a new job in its place.
		slave.doSlaveLogic(helper);
		Object first = jobs.get("changing");
		slave.doSlaveLogic(helper);
		assertNotSame(first, jobs.get("changing"));
	}
}
