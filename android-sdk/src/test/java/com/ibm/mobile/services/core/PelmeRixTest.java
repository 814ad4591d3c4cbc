/*
 * Tests the PelmeRix core: SDK start-up from the app's configuration, event dispatch from
 * activities, and HTTP requests that pass through the OAuth2 security provider to the local back
 * end. Outcome implements both the invocation handler and the request delegate, so one recorder
 * serves the secure invocation and the built request. Security handling is only collected, while a
 * response or a failure stores its values and releases the latch that await waits on. OAuth tokens
 * are read from the baas.oauth2.client.preferences shared preferences to see whether sign-in
 * stored or replaced one.
 */
package com.ibm.mobile.services.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ibm.mobile.services.core.events.IBMActivityChangedEvent;
import com.ibm.mobile.services.core.events.IBMEvent;
import com.ibm.mobile.services.core.events.IBMInitializationCompleteEvent;
import com.ibm.mobile.services.core.events.IBMIntentEvent;
import com.ibm.mobile.services.core.internal.PelmeRixUtils;
import com.ibm.mobile.services.core.plugins.http.impl.IBMDefaultURLConnectionConfigurator;
import com.ibm.mobile.services.core.plugins.security.IBMSecurityProvider;
import com.ibm.mobile.services.core.plugins.security.oauth2.impl.IBMOAuth2SecurityProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import mobile.services.example.ExampleActivity;

public class PelmeRixTest extends BackendTestBase {

	/**
	 * Records what a request's handler or delegate is told, and lets the test wait for the end.
	 */
	private static class Outcome implements IBMSecureHttpURLRequestInvocationHandler, IBMHttpRequestDelegate {
		/**
		 * Only a response or a failure counts down, so await returns after the last callback of a
		 * request.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Vector is synchronized and the other fields are volatile, so values written in callbacks
		 * are visible to the test thread after await.
		 */
		final List<Object> securityHandling = new Vector<Object>();
		volatile Object request;
		volatile int code;
		volatile JSONObject body;
		volatile Exception failure;

		/**
		 * A body that fails to parse is stored as failure and the latch still counts down, so
		 * await never waits out its 30 seconds for it.
		 */
		private void response(Object request, URLConnection connection, InputStream stream) {
			this.request = request;
			try {
				code = ((HttpURLConnection) connection).getResponseCode();
				body = PelmeRixUtils.parseJsonStream(stream);
			} catch (Exception e) {
				failure = e;
			}
			done.countDown();
		}

		private void failure(Object request, Exception e) {
			this.request = request;
			failure = e;
			done.countDown();
		}

		@Override
		public void onResponse(IBMSecureHttpURLRequestInvocation invocation, URLConnection connection, InputStream stream) {
			response(invocation, connection, stream);
		}

		@Override
		public void onResponse(IBMHttpRequest request, URLConnection connection, InputStream stream) {
			response(request, connection, stream);
		}

		@Override
		public void onFailure(IBMSecureHttpURLRequestInvocation invocation, Exception e) {
			failure(invocation, e);
		}

		@Override
		public void onFailure(IBMHttpRequest request, Exception e) {
			failure(request, e);
		}

		@Override
		public void onSecurityHandling(IBMSecureHttpURLRequestInvocation invocation) {
			securityHandling.add(invocation);
		}

		@Override
		public void onSecurityHandling(IBMHttpRequest request) {
			securityHandling.add(request);
		}

		/**
		 * Returns this so a test can chain on the finished outcome. It fails if no response or
		 * failure comes within 30 seconds.
		 */
		Outcome await() throws InterruptedException {
			assertTrue(done.await(30, TimeUnit.SECONDS));
			return this;
		}
	}

	private SharedPreferences oauthPreferences() {
		return app.getSharedPreferences("baas.oauth2.client.preferences", Context.MODE_PRIVATE);
	}

	@Test
	public void initializeSdkRegistersPluginsAndDispatchesEvents() {
		// Without any arguments the SDK takes its application id from the app, and it matches
		// APPLICATION_ID from configuration.json.
		PelmeRix.initializeSDK(app);

		IBMPluginManager plugins = PelmeRix.getPluginManager();
		assertTrue(plugins.getPluginByClass(IBMSecurityProvider.class) instanceof IBMOAuth2SecurityProvider);
		assertTrue(plugins.getURLConnectionConfigurator() instanceof IBMDefaultURLConnectionConfigurator);
		assertEquals(APPLICATION_ID, PelmeRix.getApplicationId());
		// the services' configuration is set up as well
		assertEquals(plugins.getConfig().getBaaSURL(), com.ibm.mobile.services.core.internal.PelmeRixConfig.getInstance().getBaaSUrl());

		List<IBMEvent> events = new Vector<IBMEvent>();
		// Dispatch is synchronous: the event is in the list as soon as dispatchEvent returns.
		PelmeRix.registerEventHandler(events::add);
		IBMEvent event = new IBMInitializationCompleteEvent();
		PelmeRix.dispatchEvent(event);
		assertEquals(Arrays.asList(event), events);
	}

	@Test
	public void baseActivityStartsTheSdkAndDispatchesItsEvents() {
		// The first activity is set up before the handler is registered, so its events are not
		// recorded. Only the second activity's events are checked.
		ExampleActivity first = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		List<IBMEvent> events = new Vector<IBMEvent>();
		PelmeRix.registerEventHandler(events::add);

		ActivityController<ExampleActivity> second = Robolectric.buildActivity(ExampleActivity.class).setup();
		// Setting up the second activity gives two events in order: the activity change from first
		// to second, then the intent of the new activity.
		IBMActivityChangedEvent changed = (IBMActivityChangedEvent) events.get(0);
		assertSame(second.get(), changed.getNewActivity());
		assertSame(first, changed.getPreviousActivity());
		assertSame(second.get().getIntent(), ((IBMIntentEvent) events.get(1)).getIntent());

		// newIntent on a running activity adds a third event with that same intent.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		second.newIntent(intent);
		assertEquals(3, events.size());
		assertSame(intent, ((IBMIntentEvent) events.get(2)).getIntent());
	}

	@Test
	public void secureInvocationSignsInFirstAndIsSentWithTheToken() throws Exception {
		PelmeRix.initializeSDK(app);
		Outcome outcome = new Outcome();

		// The service path has its leading slash stripped here; the test below passes it with the
		// slash. With no token stored, security handling runs once before the request is sent, and
		// the token it gets is saved.
		IBMSecureHttpURLRequestInvocation.Builder.newInstance().servicePath(USERS_PATH.substring(1)).method("POST")
				.invocationHandler(outcome).build().invoke();

		outcome.await();
		assertEquals(1, outcome.securityHandling.size());
		assertEquals(200, outcome.code);
		assertNotNull(outcome.body.getJSONObject("user").getString("uuid"));
		assertNotNull(oauthPreferences().getString("access_token", null));

		// a later MAS login without the bearer token is the user of its own token
		grantPermissions();
		IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", BAAS_URL);
		// The Google login's user uuid differs from the one the OAuth token registered.
		String google = complete(IBMBluemix.setSecurityToken(IBMBluemix.IBMSecurityProvider.GOOGLE, "google-token")).getUuid();
		assertNotEquals(outcome.body.getJSONObject("user").getString("uuid"), google);
	}

	@Test
	public void builtRequestTellsItsDelegateWithTheRequestItself() throws Exception {
		PelmeRix.initializeSDK(app);
		Outcome outcome = new Outcome();

		// A relative URI is resolved against the configured BaaS URL, which gives BAAS_URL plus
		// USERS_PATH.
		IBMHttpRequest request = new IBMHttpRequestBuilder(null).setUri(USERS_PATH).setMethod("POST").setDelegate(outcome).build();
		assertEquals(new URL(BAAS_URL + USERS_PATH), request.getURL());
		request.invoke();

		outcome.await();
		// The delegate is handed the request object itself, both in security handling and in the
		// response.
		assertEquals(Arrays.asList(request), outcome.securityHandling);
		assertSame(request, outcome.request);
		assertEquals(200, outcome.code);

		Outcome failed = new Outcome();
		// An unreachable URL still reaches onFailure with the same request object.
		IBMHttpRequest unreachable = new IBMHttpRequestBuilder(null).setUrl(new URL("http://localhost:1/")).setDelegate(failed).build();
		unreachable.invoke();
		failed.await();
		assertSame(unreachable, failed.request);
		assertNotNull(failed.failure);
	}

	@Test
	public void unauthorizedChallengeRunsTheAuthorizationCodeFlowAndReplaysTheRequest() throws Exception {
		// An expired token is stored before the SDK starts, so the first attempt is sent with it.
		// The challenge then starts the authorization code flow.
		oauthPreferences().edit().putString("access_token", "expired-token").commit();
		PelmeRix.initializeSDK(app);
		Outcome outcome = new Outcome();

		// The request with its body is replayed after sign-in, which gives one security handling,
		// status 200 and a replaced token.
		IBMSecureHttpURLRequestInvocation.Builder.newInstance().servicePath(USERS_PATH).method("POST").invocationHandler(outcome)
				.contentStream(new BufferedInputStream(new ByteArrayInputStream("{}".getBytes("UTF-8")))).build().invoke();

		outcome.await();
		assertEquals(1, outcome.securityHandling.size());
		assertEquals(200, outcome.code);
		assertNotEquals("expired-token", oauthPreferences().getString("access_token", null));
	}
}
