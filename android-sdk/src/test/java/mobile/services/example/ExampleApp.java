/*
 * Drives each SDK feature in turn against a MobileBackend on the port MobileBackend.port() gives,
 * and stops the backend in finally whatever fails. Under Robolectric it grants network
 * permissions, initializes IBMBluemix, signs in and out, and sends raw HTTP and cloud code
 * requests. It then sends push metrics both directly and by alarm with each metrics Manager,
 * starts PelmeRix with its plugins and activity, makes a secure and a built request, and hands
 * over to DataExample. Asynchronous steps are waited on through waitForCompletion, latches or
 * polling of the metrics store, so each printed line follows a finished step.
 */
package mobile.services.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ibm.mobile.services.cloudcode.IBMCloudCode;
import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentDevice;
import com.ibm.mobile.services.core.IBMCurrentUser;
import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.IBMHttpRequestBuilder;
import com.ibm.mobile.services.core.IBMHttpRequestDelegate;
import com.ibm.mobile.services.core.IBMSecureHttpURLRequestInvocation;
import com.ibm.mobile.services.core.IBMSecureHttpURLRequestInvocationHandler;
import com.ibm.mobile.services.core.PelmeRix;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.internal.PelmeRixUtils;
import com.ibm.mobile.services.core.plugins.PelmeRixPlugin;
import com.ibm.mobile.services.push.internal.IBMPushUrlBuilder;
import com.ibm.mobile.services.push.internal.IBMPushUtils;
import com.ibm.mobile.services.push.internal.db.MetricsDataAccess;
import com.ibm.mobile.services.push.internal.metrics.Manager;
import com.ibm.mobile.services.push.internal.metrics.MetricAction;
import com.ibm.mobile.services.push.internal.wakeful.AlarmReceiver;
import com.ibm.mobile.services.push.wakeful.MetricSchedulingService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import bolts.Task;
import mobile.services.backend.MobileBackend;

/**
 * The example app (README, "Start"): it starts the stand-in mobile back end and, under Robolectric, uses the SDK as
 * an app does, printing what each job gives. It is run on its own, not among the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	private static final String APPLICATION_ID = "example-app-id";

	@Test
	public void run() throws Exception {
		int port = MobileBackend.port();
		MobileBackend backend = new MobileBackend(port);
		try {
			Application app = RuntimeEnvironment.getApplication();
			// Granted before any SDK call that opens a connection.
			shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE);
			String users = "http://localhost:" + port + "/mas/v1/apps/" + APPLICATION_ID + "/users";

			System.out.println("== IBMBluemix generation");
			IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", "http://localhost:" + port + "?hostname=example");
			IBMCurrentDevice device = IBMBluemix.getCurrentDevice();
			System.out.println("SDK version " + IBMBluemix.getVersion() + ", device " + device.getHardwareId() + " ("
					+ device.getModel() + ", " + device.getPlatform() + " " + device.getPlatformVersion() + ")");

			// Blocks until the token exchange completes, after which getResult is the signed-in
			// user.
			Task<IBMCurrentUser> login = IBMBluemix.setSecurityToken(IBMBluemix.IBMSecurityProvider.GOOGLE, "example-google-token");
			login.waitForCompletion();
			IBMCurrentUser user = login.getResult();
			System.out.println("Logged in: user " + user.getUuid() + " by " + user.getSecurityProvider() + ", device "
					+ IBMBluemix.getCurrentDevice().getUuid());

			IBMMutableHttpRequest request = new IBMMutableHttpRequest();
			request.setUrl(new URL(users));
			request.setMethod(IBMMutableHttpRequest.IBMHttpMethod.POST);
			request.addHeader("Content-Type", "application/json");
			request.addHeader("IBM-Application-ID", "not-mine");
			request.setContentStream(new ByteArrayInputStream("{}".getBytes("UTF-8")));
			request.setTimeout(5000);
			Task<IBMHttpResponse> sent = request.sendRequest();
			sent.waitForCompletion();
			IBMHttpResponse response = sent.getResult();
			System.out.println("Request headers " + request.getHeaders().keySet() + " -> " + response.getHttpResponseCode() + " "
					+ PelmeRixUtils.readStream(response.getInputStream()).trim());

			Task<IBMCurrentUser> logout = IBMBluemix.clearSecurityToken();
			System.out.println("Logged out the " + logout.getResult().getSecurityProvider() + " user, current user "
					+ IBMBluemix.getCurrentUser());

			System.out.println("== Cloud code");
			IBMCloudCode cloudCode = IBMCloudCode.initializeService();
			printCloudCode("GET", cloudCode.get("greeting?name=example", Collections.singletonMap("X-Example", "yes")));
			printCloudCode("POST", cloudCode.post("orders", new JSONObject().put("item", "book")));
			printCloudCode("PUT", cloudCode.put("notes/1", new ByteArrayInputStream("a note".getBytes("UTF-8")),
					Collections.singletonMap("Content-Type", "text/plain")));
			printCloudCode("DELETE", cloudCode.delete("orders/1"));
			// Only later calls use the new base URL, as the next GET and its getBaseUrl print
			// show.
			cloudCode.setBaseUrl("http://127.0.0.1:" + port + "/");
			printCloudCode("GET at " + cloudCode.getBaseUrl(), cloudCode.get("greeting"));

			System.out.println("== Push metrics (IBMBluemix generation)");
			// the device id that the push registration keeps
			String deviceId = device.getHardwareId();
			// Written to the preferences the push registration uses, so the metrics are sent for
			// this device and printMetrics reads them back by the same id.
			app.getSharedPreferences(IBMPushUtils.PREFERENCES_PREFIX + APPLICATION_ID, Context.MODE_PRIVATE).edit()
					.putString("deviceId", deviceId).commit();
			Manager.addMetric(app, MetricAction.APP_OPENED, "example");
			Manager.sendAllStats(app, APPLICATION_ID);
			awaitMetricsSent(app);
			Manager.addMetric(app, MetricAction.SN_CLICKED, "alarm");
			new AlarmReceiver().setAlarm(app);
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			// The fired alarm sends the metric just added, and awaitMetricsSent waits until the
			// store is empty.
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			awaitMetricsSent(app);
			printMetrics(port, deviceId);

			System.out.println("== PelmeRix generation");
			PelmeRix.initializeSDK(app);
			PelmeRix.registerEventHandler(event -> System.out.println("Event " + event.getClass().getSimpleName()));
			for (PelmeRixPlugin plugin : PelmeRix.getPluginManager().getPluginsByClass(PelmeRixPlugin.class)) {
				System.out.println("Plugin " + plugin.getClass().getName());
			}
			// Setting up ExampleActivity runs its lifecycle, which starts the SDK with the backend
			// id the activity returns.
			Robolectric.buildActivity(ExampleActivity.class).setup();

			com.ibm.mobile.services.push.metrics.Manager.addMetric(app, com.ibm.mobile.services.push.metrics.MetricAction.SN_ACK,
					"example");
			com.ibm.mobile.services.push.metrics.Manager.sendAllStats(app, APPLICATION_ID);
			awaitMetricsSent(app);
			com.ibm.mobile.services.push.metrics.Manager.addMetric(app, com.ibm.mobile.services.push.metrics.MetricAction.SN_DISP,
					"alarm");
			new com.ibm.mobile.services.push.wakeful.AlarmReceiver().setAlarm(app);
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			// Idling the main looper delivers the alarm's broadcast.
			shadowOf(Looper.getMainLooper()).idle();
			// the receiver has started the scheduling service, which the system runs
			Robolectric.buildService(MetricSchedulingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			awaitMetricsSent(app);
			printMetrics(port, deviceId);

			final CountDownLatch invoked = new CountDownLatch(1);
			// Only onResponse and onFailure count the latch down. If onSecurityHandling runs
			// instead, the wait below lasts the full 30 seconds.
			IBMSecureHttpURLRequestInvocation.Builder.newInstance().servicePath("mas/v1/apps/" + APPLICATION_ID + "/users")
					.method("POST").invocationHandler(new IBMSecureHttpURLRequestInvocationHandler() {
						@Override
						public void onResponse(IBMSecureHttpURLRequestInvocation invocation, URLConnection connection, InputStream stream) {
							print("Secure invocation", connection, stream);
							invoked.countDown();
						}

						@Override
						public void onSecurityHandling(IBMSecureHttpURLRequestInvocation invocation) {
							System.out.println("Secure invocation taken over by the security provider to sign in");
						}

						@Override
						public void onFailure(IBMSecureHttpURLRequestInvocation invocation, Exception e) {
							System.out.println("Secure invocation failed: " + e);
							invoked.countDown();
						}
					}).build().invoke();
			invoked.await(30, TimeUnit.SECONDS);

			final CountDownLatch built = new CountDownLatch(1);
			// Follows the same pattern as the secure invocation: only a response or a failure
			// releases the latch.
			IBMHttpRequest builtRequest = new IBMHttpRequestBuilder(null).setUri("/mas/v1/apps/" + APPLICATION_ID + "/users")
					.setMethod("POST").setDelegate(new IBMHttpRequestDelegate() {
						@Override
						public void onResponse(IBMHttpRequest request, URLConnection connection, InputStream stream) {
							print("Built request", connection, stream);
							built.countDown();
						}

						@Override
						public void onSecurityHandling(IBMHttpRequest request) {
							System.out.println("Built request taken over by the security provider");
						}

						@Override
						public void onFailure(IBMHttpRequest request, Exception e) {
							System.out.println("Built request failed: " + e);
							built.countDown();
						}
					}).build();
			builtRequest.invoke();
			built.await(30, TimeUnit.SECONDS);

			// Runs last while the backend is still up, with the backend's root URL as its base.
			DataExample.run(app, "http://localhost:" + port);
		} finally {
			backend.stop();
		}
	}

	/**
	 * Waits for the response, parses the body as JSON and drops its headers field, so the printed
	 * line shows only the body's other fields.
	 */
	private static void printCloudCode(String what, Task<IBMHttpResponse> sent) throws Exception {
		sent.waitForCompletion();
		JSONObject answer = PelmeRixUtils.parseJsonStream(sent.getResult().getInputStream());
		answer.remove("headers");
		System.out.println("Cloud code " + what + " -> " + sent.getResult().getHttpResponseCode() + " " + answer);
	}

	/**
	 * Polls the store up to 300 times, 100 ms apart (about 30 seconds), idling the main looper
	 * each time so work posted to it can run. It stops early once the store is empty, then prints
	 * the count left, which is 0 when all were sent.
	 */
	private static void awaitMetricsSent(Application app) throws InterruptedException {
		MetricsDataAccess store = new MetricsDataAccess(app);
		store.open();
		for (int i = 0; i < 300 && !store.getAllMetrics().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("Metrics stored on the device: " + store.getAllMetrics().size());
		store.close();
	}

	private static void printMetrics(int port, String deviceId) throws Exception {
		// This is the metrics URL the push service uses for this application and device, rooted at
		// the backend's port.
		URL metrics = new URL("http://localhost:" + port + new IBMPushUrlBuilder(APPLICATION_ID).getMetricsUrl(deviceId));
		System.out.println("Metrics the push service holds: " + PelmeRixUtils.readStream(metrics.openStream()).trim());
	}

	/**
	 * getHeaderField(0) is the HTTP status line. A read failure is printed rather than thrown, so
	 * the handler calling this never throws.
	 */
	private static void print(String what, URLConnection connection, InputStream stream) {
		try {
			System.out.println(what + " -> " + connection.getHeaderField(0) + " " + PelmeRixUtils.readStream(stream).trim());
		} catch (Exception e) {
			System.out.println(what + " unreadable: " + e);
		}
	}
}
