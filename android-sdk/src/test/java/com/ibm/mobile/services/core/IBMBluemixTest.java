/*
 * Checks IBMBluemix initialization and the configuration it builds, login and logout against the
 * local back end, and sending plain HTTP requests. Every test starts from cleared singletons, so
 * the tests do not depend on each other's order. Failures are checked by numeric error code. Some
 * codes are thrown by initialize, and others are carried as the error of a returned task.
 */
package com.ibm.mobile.services.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mobile.services.core.IBMBluemix.IBMSecurityProvider;
import com.ibm.mobile.services.core.http.IBMHttpException;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMBluemixException;
import com.ibm.mobile.services.core.internal.PelmeRixUtils;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

import bolts.Task;

public class IBMBluemixTest extends BackendTestBase {

	/**
	 * The hostname query becomes the application host name "example", while getBaaSUrl gives
	 * BAAS_URL without the query.
	 */
	private static final String ROUTE = BAAS_URL + "?hostname=example";

	private void initialize() {
		grantPermissions();
		IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", ROUTE);
	}

	/**
	 * Only IBMBluemixException is caught, so any other exception, or none at all, fails the test.
	 */
	private static void assertError(int errorCode, Runnable initialize) {
		try {
			initialize.run();
			fail("no error " + errorCode);
		} catch (IBMBluemixException e) {
			assertEquals(errorCode, e.getErrorCode());
		}
	}

	@Test
	public void initializeGivesVersionAndCurrentDevice() {
		initialize();

		assertEquals("1.0.0", IBMBluemix.getVersion());
		IBMCurrentDevice device = IBMBluemix.getCurrentDevice();
		assertEquals("ANDROID", device.getPlatform());
		assertNotNull(device.getHardwareId());
		// No user exists until a security token has been set.
		assertNull(IBMBluemix.getCurrentUser());
		IBMBluemixConfig config = IBMBluemixConfig.getInstance();
		assertEquals(BAAS_URL, config.getBaaSUrl());
		assertEquals("example", config.getApplicationHostName());
		assertEquals("1.0", config.getApplicationVersion());
	}

	@Test
	public void initializeRefusesMissingPermissionsAndSettings() {
		// Permissions are checked before the arguments: error 1066 comes even with valid values.
		// After the grant, a blank id (a single space counts) gives 42, an empty secret 43 and an
		// empty route 44.
		assertError(1066, () -> IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", ROUTE));
		grantPermissions();
		assertError(42, () -> IBMBluemix.initialize(app, " ", "example-secret", ROUTE));
		assertError(43, () -> IBMBluemix.initialize(app, APPLICATION_ID, "", ROUTE));
		assertError(44, () -> IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", ""));

		// a failed attempt leaves the SDK uninitialized, so the next one starts over
		IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", ROUTE);
		assertEquals(APPLICATION_ID, IBMBluemixConfig.getInstance().getApplicationId());
	}

	@Test
	public void applicationRouteGivesServerHostNameAndRewriteDomain() {
		initialize();
		IBMBluemixConfig config = IBMBluemixConfig.getInstance();

		// The http scheme becomes https and the trailing slash goes. The first label, "myapp", is
		// the host name, and the rest of the host is the rewrite domain.
		config.setApplicationRoute("http://myapp.eu-gb.bluemix.net/");
		assertEquals("https://myapp.eu-gb.bluemix.net", config.getBaaSUrl());
		assertEquals("myapp", config.getApplicationHostName());
		assertEquals("eu-gb.bluemix.net", config.getRewriteDomain());

		// A route without a scheme works too. The subzone value joins the second label, so
		// "stage1" plus "dev" gives "stage1-dev.ng.bluemix.net".
		config.setApplicationRoute("myapp.stage1.ng.bluemix.net?subzone=dev");
		assertEquals("https://myapp.stage1.ng.bluemix.net", config.getBaaSUrl());
		assertEquals("stage1-dev.ng.bluemix.net", config.getRewriteDomain());
	}

	@Test
	public void logInRegistersTheUserWithMasAndLogOutClearsIt() throws InterruptedException {
		initialize();

		// complete waits for the back end to register the user. The device gets its uuid only
		// after this login.
		IBMCurrentUser user = complete(IBMBluemix.setSecurityToken(IBMSecurityProvider.GOOGLE, "google-token"));
		assertNotNull(user.getUuid());
		assertEquals(IBMSecurityProvider.GOOGLE, user.getSecurityProvider());
		assertSame(user, IBMBluemix.getCurrentUser());
		assertNotNull(IBMBluemix.getCurrentDevice().getUuid());

		// The task of clearSecurityToken completes with the user who was logged out.
		assertSame(user, complete(IBMBluemix.clearSecurityToken()));
		assertNull(IBMBluemix.getCurrentUser());
	}

	@Test
	public void logInFailsWithoutProviderOrTokenOrMas() throws InterruptedException {
		initialize();

		// These tasks are already faulted when returned, since getError is read without waiting: a
		// null provider gives 298 and an empty token gives 299.
		Task<IBMCurrentUser> noProvider = IBMBluemix.setSecurityToken(null, "google-token");
		assertEquals(298, ((IBMBluemixException) noProvider.getError()).getErrorCode());
		Task<IBMCurrentUser> noToken = IBMBluemix.setSecurityToken(IBMSecurityProvider.RALSALOR, "");
		assertEquals(299, ((IBMBluemixException) noToken.getError()).getErrorCode());

		// Nothing listens on port 1, so registration fails with 300 and no current user is kept.
		IBMBluemixConfig.getInstance().setApplicationRoute("http://localhost:1");
		Task<IBMCurrentUser> unreachable = IBMBluemix.setSecurityToken(IBMSecurityProvider.GOOGLE, "google-token");
		unreachable.waitForCompletion();
		assertEquals(300, ((IBMBluemixException) unreachable.getError()).getErrorCode());
		assertNull(IBMBluemix.getCurrentUser());
	}

	@Test
	public void requestSendsHeadersAndBodyAndGivesTheResponse() throws Exception {
		initialize();
		IBMCurrentUser user = complete(IBMBluemix.setSecurityToken(IBMSecurityProvider.GOOGLE, "google-token"));

		IBMMutableHttpRequest request = new IBMMutableHttpRequest();
		request.setUrl(new URL(BAAS_URL + USERS_PATH));
		request.setMethod(IBMMutableHttpRequest.IBMHttpMethod.POST);
		request.setHeader("Content-Type", "application/json");
		// Only Content-Type shows up in getHeaders; the IBM-Security-Token added here does not.
		request.addHeader("IBM-Security-Token", "forged");
		request.setContentStream(new ByteArrayInputStream("{}".getBytes("UTF-8")));
		request.setTimeout(5000);
		assertEquals(Collections.singleton("Content-Type"), request.getHeaders().keySet());

		// the body is read after the task has completed
		IBMHttpResponse response = complete(request.sendRequest());
		assertEquals(200, response.getHttpResponseCode());
		JSONObject registration = PelmeRixUtils.parseJsonStream(response.getInputStream());
		// The back end registered the user who logged in above, not one named by the added token.
		assertEquals(user.getUuid(), registration.getJSONObject("user").getString("uuid"));
		// The sent request carries IBM-Application-ID, which the caller never set.
		assertEquals(Collections.singletonList(APPLICATION_ID), response.getRequest().getHeaders().get("IBM-Application-ID"));
	}

	@Test
	public void requestToAnUnreachableServerFails() throws Exception {
		initialize();
		IBMMutableHttpRequest request = new IBMMutableHttpRequest();
		request.setUrl(new URL("http://localhost:1/"));

		// Connection failure is reported as the task's error, an IBMHttpException with code 554
		// that still holds the request.
		Task<IBMHttpResponse> sent = request.sendRequest();
		sent.waitForCompletion();
		assertTrue(sent.getError() instanceof IBMHttpException);
		IBMHttpException error = (IBMHttpException) sent.getError();
		assertEquals(554, error.getErrorCode());
		assertEquals(request.getUrl(), error.getRequest().getUrl());
	}
}
