/*
 * Checks that a servlet request recorded by the SDK reaches its data store as one
 * ServerNetworkTransactions event, built from the request's headers, URL and remote address and
 * from a credentials object. A dynamic proxy plays the servlet request. It answers three methods
 * and throws for any other, so an unexpected call fails the test. A RecordingStore catches what
 * the SDK stores, and the test waits on it rather than reading it at once. A second round with a
 * malformed tracking header checks that a generated UUID is used instead.
 */
package com.ibm.mobile.analytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class NetworkTransactionTest {

	/**
	 * Builds the fake request from a header map, a URL and a remote address; calls other than
	 * getHeader, getRequestURL and getRemoteAddr throw UnsupportedOperationException naming the
	 * method.
	 */
	private static HttpServletRequest request(Map<String, String> headers, String url, String remoteAddr) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getHeader":
						// The asked name is lower-cased before the lookup, so map keys must be
						// lower case; getHeader("User-Agent") finds "user-agent".
						return headers.get(((String) args[0]).toLowerCase());
					case "getRequestURL":
						return new StringBuffer(url);
					case "getRemoteAddr":
						return remoteAddr;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	public void reportsAServletRequestAsServerNetworkTransaction() throws Exception {
		RecordingStore store = new RecordingStore();
		// The SDK gets the recording store as its data store, so what it reports ends up in
		// store.batches.
		AnalyticsSDK sdk = AnalyticsSDK.createInstance(store);
		String trackingID = AnalyticsSDK.generateUUID().toString();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-wl-analytics-tracking-id", trackingID);
		headers.put("user-agent", "test-agent");
		HttpServletRequest req = request(headers, "http://127.0.0.1/app/orders", "10.1.2.3");
		JSONObject credentials = JSONObject.parse("{\"imf.device\":{\"id\":\"d1\",\"model\":\"Pixel\",\"platform\":\"Android\",\"osVersion\":\"14\"},"
				+ "\"imf.user\":{\"id\":\"u1\",\"displayName\":\"User One\",\"authBy\":\"realm1\"},"
				+ "\"imf.application\":{\"id\":\"appA\",\"version\":\"1.0\"},\"imf.analytics\":{\"id\":\"appB\",\"version\":\"2.0\"}}");

		// Recording the inbound request and then the outbound response yields one stored event;
		// awaitEvents(1) fails the test if none arrives within ten seconds.
		AnalyticNetworkContext context = sdk.recordInboundNetworkRequest(req, credentials);
		sdk.recordAndReportOutboundNetworkResponseEvent(context);
		EventReportContext stored = store.awaitEvents(1).get(0);

		assertEquals(trackingID, AnalyticsSDK.extractGlobalTrackingId(req));
		// The valid UUID from the tracking header becomes the stored document's id.
		assertEquals(trackingID, stored.getDocumentID());
		assertTrue(stored.isUpsert());
		JSONObject event = stored.getOriginalEvent().toJSONObject();
		assertEquals("ServerNetworkTransactions", stored.getType());
		assertEquals("ralsalor", event.get("appID"));
		assertEquals("http://127.0.0.1/app/orders", event.get("inboundRequestURL"));
		assertEquals("10.1.2.3", event.get("deviceIpAddress"));
		assertEquals("test-agent", event.get("userAgent"));
		assertTrue(Long.parseLong((String) event.get("serverProcessingTime")) >= 0);
		// Device, user and app fields are joined with spaces so that one assertion checks several;
		// the platform "Android" comes back as "android".
		assertEquals("d1 Pixel android 14", event.get("deviceID") + " " + event.get("deviceModel") + " " + event.get("deviceOS") + " " + event.get("deviceOSversion"));
		assertEquals("u1 User One realm1", event.get("userID") + " " + event.get("userDisplayName") + " " + event.get("userAuthBy"));
		// the analytics application takes priority over the application
		assertEquals("appB 2.0", event.get("mfpAppName") + " " + event.get("mfpAppVersion"));

		// a tracking id header that is no UUID is ignored and the generated one stays
		headers.put("x-wl-analytics-tracking-id", "not-a-uuid");
		// This uses the overload without credentials; the header map is shared with the proxy, so
		// the changed header is what the SDK reads now.
		sdk.recordAndReportOutboundNetworkResponseEvent(sdk.recordInboundNetworkRequest(req));
		String generated = store.awaitEvents(2).get(1).getDocumentID();
		assertNotEquals("not-a-uuid", generated);
		// A UUID's text form has four hyphens, so splitting gives five parts and 5 - 1 = 4.
		assertEquals(4, generated.split("-").length - 1);
	}
}
