/*
 * Runs the REST data store against a LoopbackReceiver to see what it sends. A batch goes as a
 * gzipped POST and a single event as a POST without Content-Encoding, both with Basic credentials
 * and the version header. The store also issues a settings GET, which the receiver answers from
 * responseBody; the test then checks that the attached SDK ignores ServerLogs. Both tests share
 * one receiver and one store, created once for the class.
 */
package com.ibm.mobile.analytics.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.LoopbackReceiver;
import com.ibm.mobile.analytics.sdk.RecordingStore;
import com.ibm.mobile.analytics.sdk.model.MfpAppLogs;
import com.ibm.mobile.analytics.sdk.model.ServerLogs;

import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AnalyticsRESTDataStoreTest {

	private static LoopbackReceiver receiver;
	private static AnalyticsRESTDataStore store;

	@BeforeClass
	public static void startReceiver() throws Exception {
		receiver = new LoopbackReceiver();
		// Events are posted to this URL; the settings GET goes to a path under the same data
		// prefix, which the loop further down asserts.
		store = AnalyticsRESTDataStore.getInstance(new URL(receiver.url("/ralsalor-analytics-service/data/ralsalor")), "admin", "secret");
	}

	@AfterClass
	public static void stopReceiver() {
		receiver.stop();
	}

	@Test
	public void postsBatchesAndAppliesTheServerSettings() throws Exception {
		AnalyticsSDK sdk = AnalyticsSDK.createInstance(store);
		// Attaching lets the store hand fetched settings to this SDK; the ignore check at the end
		// depends on it.
		store.attach(sdk);
		// Only GET requests receive this body; IGNORE_ServerLogs is the setting that the final
		// loop waits to see take effect.
		receiver.responseBody = "[{\"key\":\"IGNORE_ServerLogs\",\"value\":true,\"type\":\"boolean\"},{\"key\":\"DEFAULT_Tenant\",\"value\":\"ralsalor\"}]";
		List<EventReportContext> batch = new ArrayList<EventReportContext>();
		for (int i = 0; i < 11; i++) {
			MfpAppLogs log = new MfpAppLogs();
			log.setTimestamp(new Date());
			log.setMessage("message " + i);
			batch.add(new EventReportContext(log, null));
		}
		// Requests from the other test stay in the shared receiver, so request numbers are counted
		// from this mark.
		int sent = receiver.requests.size();
		store.storeEvents(batch);
		store.storeEvent(batch.get(0));

		LoopbackReceiver.Request post = receiver.await(sent + 1);
		assertEquals("POST /ralsalor-analytics-service/data/ralsalor", post.method + " " + post.path);
		assertEquals("2", post.headers.getFirst(AnalyticsSDK.ANALYTICS_VERSION_HEADER));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()), post.headers.getFirst("Authorization"));
		assertEquals("gzip", post.headers.getFirst("Content-Encoding"));
		JSONArray events = JSONArray.parse(post.body);
		// All eleven events arrive in one POST body, in order, each carrying its _type.
		assertEquals(11, events.size());
		assertEquals("MfpAppLogs", ((JSONObject) events.get(10)).get("_type"));
		assertEquals("message 10", ((JSONObject) events.get(10)).get("message"));
		LoopbackReceiver.Request single = receiver.await(sent + 2);
		// The settings GET can land between the two POSTs depending on timing, so it is skipped
		// when it does.
		if ("GET".equals(single.method)) {
			single = receiver.await(sent + 3);
		}
		assertNull(single.headers.getFirst("Content-Encoding"));
		assertEquals(1, JSONArray.parse(single.body).size());

		// the first send also fetches the server's settings into the attached SDK
		for (LoopbackReceiver.Request request : receiver.requests) {
			if (request.method.equals("GET")) {
				assertEquals("/ralsalor-analytics-service/data/administration/apps/ralsalor/getSettings", request.path);
			}
		}
		RecordingStore.Callback callback = new RecordingStore.Callback();
		ServerLogs serverLog = new ServerLogs();
		serverLog.setTimestamp(new Date());
		long end = System.currentTimeMillis() + 10000;
		// The settings may take effect after the POSTs return, so the event is reported again
		// every 50 ms until the callback records it as ignored or ten seconds pass.
		while (callback.ignored.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			sdk.reportEvent(serverLog, callback);
		}
		assertEquals(1, callback.ignored.size());
	}

	@Test
	public void failsOnAnErrorStatus() throws Exception {
		// Non-GET requests get this status, so the POST of the single event fails with a
		// RuntimeException carrying the code.
		receiver.status = 500;
		try {
			store.storeEvent(new EventReportContext(new MfpAppLogs(), null));
			fail();
		} catch (RuntimeException e) {
			assertEquals("The analytics server returned the HTTP response code 500.", e.getMessage());
		} finally {
			// Restores the receiver's default 201 so the other test, which shares it, sees normal
			// answers.
			receiver.status = 201;
		}
	}
}
