package mobile.services.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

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

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
			shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE);
			String users = "http://localhost:" + port + "/mas/v1/apps/" + APPLICATION_ID + "/users";

			System.out.println("== IBMBluemix generation");
			IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", "http://localhost:" + port + "?hostname=example");
			IBMCurrentDevice device = IBMBluemix.getCurrentDevice();
			System.out.println("SDK version " + IBMBluemix.getVersion() + ", device " + device.getHardwareId() + " ("
					+ device.getModel() + ", " + device.getPlatform() + " " + device.getPlatformVersion() + ")");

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

			System.out.println("== PelmeRix generation");
			PelmeRix.initializeSDK(app);
			PelmeRix.registerEventHandler(event -> System.out.println("Event " + event.getClass().getSimpleName()));
			for (PelmeRixPlugin plugin : PelmeRix.getPluginManager().getPluginsByClass(PelmeRixPlugin.class)) {
				System.out.println("Plugin " + plugin.getClass().getName());
			}
			Robolectric.buildActivity(ExampleActivity.class).setup();

			final CountDownLatch invoked = new CountDownLatch(1);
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

			DataExample.run(app, "http://localhost:" + port);
		} finally {
			backend.stop();
		}
	}

	private static void print(String what, URLConnection connection, InputStream stream) {
		try {
			System.out.println(what + " -> " + connection.getHeaderField(0) + " " + PelmeRixUtils.readStream(stream).trim());
		} catch (Exception e) {
			System.out.println(what + " unreadable: " + e);
		}
	}
}
