/*
 * Exercises the load-testing endpoints, which the class opens by setting the wlDevEnv property
 * before its tests and clears afterwards. One test starts an open-ended run, stops it, and waits
 * until the stored session count stops growing. It then starts a two-second run and waits for it
 * to end by itself. The other test posts single events to the per-type endpoints and finds each
 * under its own type. status and awaitStatus poll the status JSON, and sessions refreshes the
 * index so that it counts fresh writes.
 */
package com.ibm.mobile.analytics.server.loadtesting;

import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;
import static org.junit.Assert.assertEquals;

import com.ibm.mobile.analytics.server.AnalyticsServerTestBase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Load testing, open in debug mode only: generated sessions for a time, stopped on request; single events stored.
 */
public class LoadTestingTest extends AnalyticsServerTestBase {

	@BeforeClass
	public static void debugMode() {
		// This turns on the debug mode that load testing requires, for every request this class
		// makes.
		System.setProperty("wlDevEnv", "true");
	}

	@AfterClass
	public static void productionMode() {
		// Clearing the property keeps later test classes in production mode.
		System.clearProperty("wlDevEnv");
	}

	private static String status() throws Exception {
		return get("/loadTesting/apps/ralsalor/status").body;
	}

	/**
	 * This polls every 100 ms until the status matches or time runs out. It returns the last
	 * status read either way, so the caller's assertEquals shows the real status on a timeout.
	 */
	private static String awaitStatus(String status, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!status().equals(status) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return status();
	}

	private static long sessions() {
		// Without a refresh, sessions indexed since the last refresh would not be counted.
		client().admin().indices().prepareRefresh(INDEX).get();
		return client().prepareCount(INDEX).setTypes("MfpAppSession").setQuery(matchAllQuery()).get().getCount();
	}

	@Test
	public void aTestRunsUntilItIsStoppedOrItsDurationEnds() throws Exception {
		String running = "{\"isRunning\":true}", stopped = "{\"isRunning\":false}";
		// with no rate: as many sessions a second as the server manages
		assertEquals(204, post("/loadTesting/apps/ralsalor/start", "{\"duration\":600000,\"numDevices\":3}", "Content-Type", "application/json").status);
		assertEquals(running, awaitStatus(running, 5000));
		// After the stop answers 201, the status reads false at once.
		assertEquals(201, post("/loadTesting/apps/ralsalor/stop", "").status);
		assertEquals(stopped, status());
		// once the sessions sent are stored, no more come
		long afterStop = -1;
		long end = System.currentTimeMillis() + 20000;
		while (afterStop != sessions() && System.currentTimeMillis() < end) {
			afterStop = sessions();
			Thread.sleep(1500);
		}
		// A further pause before the final count shows that no session arrives after the count
		// settled.
		Thread.sleep(2000);
		assertEquals(afterStop, sessions());
		assertEquals(stopped, status());

		assertEquals(204, post("/loadTesting/apps/ralsalor/start", "{\"duration\":2000,\"numDevices\":3}", "Content-Type", "application/json").status);
		assertEquals(running, awaitStatus(running, 5000));
		// The 2000 ms run must report false within 10 s without any stop request.
		assertEquals(stopped, awaitStatus(stopped, 10000));
	}

	@Test
	public void eachEventTypeIsStoredAsItself() throws Exception {
		long now = System.currentTimeMillis();
		assertEquals(201, post("/loadTesting/apps/ralsalor/serverLog", "{\"timestamp\":" + now + ",\"level\":\"WARN\",\"message\":\"load server log\"}",
				"Content-Type", "application/json").status);
		// message.raw is matched as one exact term.
		assertEquals(1, awaitCount("ServerLogs", termQuery("message.raw", "load server log"), 1));
		assertEquals(201, post("/loadTesting/apps/ralsalor/mfpAppLog", "{\"timestamp\":" + now + ",\"level\":\"ERROR\",\"message\":\"load app log\","
				+ "\"deviceID\":\"load-1\",\"mfpAppName\":\"LoadApp\",\"mfpAppVersion\":\"1.0\"}", "Content-Type", "application/json").status);
		assertEquals(1, awaitCount("MfpAppLogs", termQuery("message.raw", "load app log"), 1));
		// an event without the properties its type requires
		assertEquals(500, post("/loadTesting/apps/ralsalor/mobileUser", "{\"timestamp\":" + now + "}", "Content-Type", "application/json").status);
	}
}
