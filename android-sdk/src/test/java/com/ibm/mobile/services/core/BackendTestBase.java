package com.ibm.mobile.services.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.ibm.mobile.services.core.internal.IBMBluemixConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bolts.Task;
import mobile.services.backend.MobileBackend;

/**
 * Runs tests under Robolectric as the example app (src/test/AndroidManifest.xml and assets), with the stand-in
 * mobile back end on its port. Each test starts as a fresh app: the SDK's singletons are cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

	/** As configuration.json has it */
	protected static final String APPLICATION_ID = "example-app-id";

	protected static final String BAAS_URL = "http://localhost:" + MobileBackend.port();

	protected static final String USERS_PATH = "/mas/v1/apps/" + APPLICATION_ID + "/users";

	private static MobileBackend backend;

	protected Application app;

	@BeforeClass
	public static void startBackend() throws IOException {
		backend = new MobileBackend(MobileBackend.port());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void startApp() throws ReflectiveOperationException {
		for (Class<?> singleton : new Class<?>[] { IBMBluemix.class, IBMBluemixConfig.class, PelmeRix.class,
				com.ibm.mobile.services.core.internal.PelmeRixConfig.class }) {
			field(singleton, "instance").set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * @return the field, made accessible: the SDK keeps its state in private fields
	 */
	protected static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Waits for the condition to give a value other than null or false, delivering what the main looper was posted
	 * meanwhile.
	 */
	protected static <T> T until(Callable<T> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not in time");
	}

	protected static <T> T complete(Task<T> task) throws InterruptedException {
		assertTrue("no answer", task.waitForCompletion(30, TimeUnit.SECONDS));
		if (task.isFaulted()) {
			throw new AssertionError(task.getError());
		}
		return task.getResult();
	}

	protected void grantPermissions() {
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE);
	}
}
