/*
 * Exercises the cloud code service against the local back end that BackendTestBase starts. Each
 * test resets the service singleton and initializes the SDK with a route whose hostname parameter
 * names the host. It then checks how requests, the base URL and errors come through. The answer
 * helper waits on a request task, requires status 200 and parses the JSON the back end echoes
 * back, so the assertions read method, host, route, query, headers and body from it.
 */
package com.ibm.mobile.services.cloudcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.mobile.services.cloudcode.internal.IBMCloudCodeException;
import com.ibm.mobile.services.core.BackendTestBase;
import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.internal.PelmeRixUtils;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import bolts.Task;
import mobile.services.backend.MobileBackend;

public class IBMCloudCodeTest extends BackendTestBase {

	/**
	 * JUnit runs BackendTestBase's startApp before this method. Clearing the static instance here
	 * means getService fails until initializeService runs again, which the last test relies on.
	 */
	@Before
	public void clearService() throws ReflectiveOperationException {
		field(IBMCloudCode.class, "instance").set(null, null);
	}

	/**
	 * Permissions must be granted before IBMBluemix.initialize, which otherwise throws error 1066.
	 * The hostname=example query is what makes the echoed host "example".
	 */
	private IBMCloudCode initialize() {
		grantPermissions();
		IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", BAAS_URL + "?hostname=example");
		return IBMCloudCode.initializeService();
	}

	/**
	 * @return what the stand-in cloud code application answered
	 */
	private static JSONObject answer(Task<IBMHttpResponse> sent) throws Exception {
		// complete turns a faulted task, or one that takes longer than 30 seconds, into an
		// AssertionError, so a failed request surfaces here and not as a JSON error.
		IBMHttpResponse response = complete(sent);
		assertEquals(200, response.getHttpResponseCode());
		return PelmeRixUtils.parseJsonStream(response.getInputStream());
	}

	@Test
	public void requestsReachTheApplicationsRouteWithTheirBodiesAndHeaders() throws Exception {
		IBMCloudCode cloudCode = initialize();
		assertSame(cloudCode, IBMCloudCode.getService());

		// The back end splits "/greeting?name=you" into route "greeting" and query "name=you". It
		// returns header names lower-cased, so "X-Example" is read back as "x-example".
		JSONObject get = answer(cloudCode.get("/greeting?name=you", Collections.singletonMap("X-Example", "yes")));
		assertEquals("GET example " + APPLICATION_ID + " greeting name=you", get.getString("method") + " " + get.getString("host")
				+ " " + get.getString("application") + " " + get.getString("route") + " " + get.getString("query"));
		JSONObject headers = get.getJSONObject("headers");
		assertEquals("yes", headers.getString("x-example"));
		// The caller never set this header; the service adds the application id to every request.
		assertEquals(APPLICATION_ID, headers.getString("ibm-application-id"));
		// cloud code is called on its own host: the domain is not rewritten
		assertFalse(headers.has("x-rewrite-domain"));

		// The trailing slash of "orders/" is dropped, so the route is "orders".
		JSONObject posted = answer(cloudCode.post("orders/", new JSONObject().put("item", "book")));
		assertEquals("POST orders", posted.getString("method") + " " + posted.getString("route"));
		assertEquals("book", posted.getJSONObject("body").getString("item"));

		// With a text/plain body the echoed body is the raw string, not a JSON object.
		JSONObject put = answer(cloudCode.put("notes/1", new ByteArrayInputStream("a note".getBytes("UTF-8")),
				Collections.singletonMap("Content-Type", "text/plain")));
		assertEquals("PUT notes/1 a note", put.getString("method") + " " + put.getString("route") + " " + put.getString("body"));

		JSONObject deleted = answer(cloudCode.delete("orders/1"));
		assertEquals("DELETE orders/1", deleted.getString("method") + " " + deleted.getString("route"));
	}

	@Test
	public void baseUrlTargetsAnotherServer() throws Exception {
		IBMCloudCode cloudCode = initialize();
		// The base URL is the route without its hostname query.
		assertEquals(BAAS_URL, cloudCode.getBaseUrl());

		String local = "http://127.0.0.1:" + MobileBackend.port();
		// The trailing slash is dropped when the base URL is stored.
		cloudCode.setBaseUrl(local + "/");
		assertEquals(local, cloudCode.getBaseUrl());
		// A path without a leading slash is still resolved against the new base.
		assertEquals("greeting", answer(cloudCode.get("greeting")).getString("route"));

		// no URL leaves it as it is, a malformed one is refused
		cloudCode.setBaseUrl("");
		assertEquals(local, cloudCode.getBaseUrl());
		try {
			// The space makes the URL malformed. The refusal comes as a RuntimeException, and the
			// previous base URL stays.
			cloudCode.setBaseUrl("http://local host");
			fail("malformed base URL taken");
		} catch (RuntimeException e) {
			assertEquals(local, cloudCode.getBaseUrl());
		}
	}

	@Test
	public void serviceBeforeInitializationAndRequestsWithoutUriFail() throws Exception {
		try {
			IBMCloudCode.getService();
			fail("no error before initialization");
		} catch (IBMCloudCodeException e) {
			assertEquals(IBMCloudCodeException.IBM_CLOUDCODE_SERVICE_NOT_INITIALIZED_FAILURE, e.getErrorCode());
			assertEquals(IBMCloudCodeException.IBM_CLOUD_CODE_DOMAIN, e.getDomain());
		}

		IBMCloudCode cloudCode = initialize();
		// A blank or null URI is not thrown; it is the error of the returned task.
		for (Task<IBMHttpResponse> sent : Arrays.asList(cloudCode.get(""), cloudCode.post(null, new JSONObject()))) {
			assertEquals(IBMCloudCodeException.IBM_CLOUDCODE_INVALID_URI, ((IBMCloudCodeException) sent.getError()).getErrorCode());
		}
	}
}
