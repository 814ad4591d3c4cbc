/*
 * Checks that the started web app has created the index with its type mappings, runs its two named
 * timer threads and stores an event reported through the server's SDK singleton. It then stops the
 * server and waits for those timers, and for every thread whose name starts with "elasticsearch[",
 * to end. The helpers work from a snapshot of live thread names, so each check sees only the
 * threads alive at that moment.
 */
package com.ibm.mobile.analytics.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.ServerLogs;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.AnalyticsServerTestBase;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Test;

/**
 * The web app's start and stop: the SDK on the Elasticsearch store, the alert scheduler, the settings
 * refresh, the index with its mappings; all of it stopped with the web app.
 */
public class ContextListenerTest extends AnalyticsServerTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void startsTheSdkSchedulerAndIndexAndStopsThemAll() throws Exception {
		ImmutableOpenMap<String, MappingMetaData> mappings = client().admin().indices().prepareGetMappings(INDEX).get().mappings().get(INDEX);
		// Sixteen mapped types are expected in the index, so adding or removing a mapped type
		// means changing this number.
		assertEquals(16, mappings.size());
		Map<String, Object> logs = (Map<String, Object>) mappings.get("MfpAppLogs").sourceAsMap().get("properties");
		// The message field must carry sub-fields, because the term query on message.raw below
		// depends on them.
		assertTrue(((Map<String, Object>) logs.get("message")).containsKey("fields"));
		assertTrue(threadNames().contains("Alert Scheduler Timer"));
		assertTrue(threadNames().contains("Settings Configuration Timer"));

		ServerLogs log = new ServerLogs();
		log.setTimestamp(new Date());
		log.setMessage("through the server's SDK");
		EventReportContext context = new EventReportContext(log, null);
		context.setIndex(INDEX);
		AnalyticsSDKSingleton.getInstance(null).reportEvent(context);
		// The event names INDEX through its context, so it lands in the index whose mappings were
		// checked above.
		assertEquals(1, awaitCount("ServerLogs", QueryBuilders.termQuery("message.raw", "through the server's SDK"), 1));

		stopServer();
		// Threads end asynchronously after stopServer, so the check polls every 100 ms for up to
		// 10 seconds, and a failure message lists the names still alive.
		long end = System.currentTimeMillis() + 10000;
		while (running() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(threadNames().toString(), !running());
	}

	private static boolean running() {
		for (String name : threadNames()) {
			// A single matching thread is enough to count as still running.
			if (name.equals("Alert Scheduler Timer") || name.equals("Settings Configuration Timer") || name.startsWith("elasticsearch[")) {
				return true;
			}
		}
		return false;
	}

	private static Set<String> threadNames() {
		// A set merges threads that share a name, so presence is known but not how many there are.
		Set<String> names = new java.util.HashSet<String>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			names.add(thread.getName());
		}
		return names;
	}
}
