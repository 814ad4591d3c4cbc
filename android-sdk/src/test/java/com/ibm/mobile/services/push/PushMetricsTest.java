/*
 * Checks that push metrics kept on the device are sent as one batch and deleted only once the push
 * service accepts them. Both metrics Managers are covered: the one in push.internal.metrics, used
 * after IBMBluemix.initialize, and the one in push.metrics, used after PelmeRix.initializeSDK.
 * Each test writes a fresh device id into the push preferences, adds metrics, counts the local
 * store through MetricsDataAccess, and reads what the service received through its metrics URL.
 * Two tests start the send from an alarm instead. One checks the alarm's type, interval and
 * broadcast intent, and the other checks that MetricSchedulingService runs under a wake lock.
 */
package com.ibm.mobile.services.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.ibm.mobile.services.core.BackendTestBase;
import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.PelmeRix;
import com.ibm.mobile.services.core.internal.PelmeRixUtils;
import com.ibm.mobile.services.push.internal.IBMPushUrlBuilder;
import com.ibm.mobile.services.push.internal.IBMPushUtils;
import com.ibm.mobile.services.push.internal.db.MetricsDataAccess;
import com.ibm.mobile.services.push.internal.metrics.Manager;
import com.ibm.mobile.services.push.internal.metrics.MetricAction;
import com.ibm.mobile.services.push.internal.wakeful.AlarmReceiver;
import com.ibm.mobile.services.push.wakeful.MetricSchedulingService;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

public class PushMetricsTest extends BackendTestBase {

	/** A device of its own for each test, as the stand-in keeps what it receives */
	private String deviceId;

	@Before
	public void registerDevice() {
		// receivedEvents builds its URL from this same id, so the preference and the URL must
		// agree.
		deviceId = "device-" + System.nanoTime();
		// as the push registration keeps it
		app.getSharedPreferences(IBMPushUtils.PREFERENCES_PREFIX + APPLICATION_ID, Context.MODE_PRIVATE).edit()
				.putString("deviceId", deviceId).commit();
	}

	private void initializeBluemix() {
		grantPermissions();
		IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", BAAS_URL + "?hostname=example");
	}

	/**
	 * Opens a new store on each call and closes it in finally, so repeated counts inside until
	 * polls leave no handle open. Returns the number of metrics still waiting to be sent.
	 */
	private int storedMetrics() {
		MetricsDataAccess store = new MetricsDataAccess(app);
		store.open();
		try {
			return store.getAllMetrics().size();
		} finally {
			store.close();
		}
	}

	/**
	 * @return the events that the stand-in push service has stored for the device
	 */
	private JSONArray receivedEvents() throws Exception {
		// Appends this application's and device's metrics path to the base URL. The tests read the
		// events array with index 0 as the first metric added.
		URL metrics = new URL(BAAS_URL + new IBMPushUrlBuilder(APPLICATION_ID).getMetricsUrl(deviceId));
		return new JSONObject(PelmeRixUtils.readStream(metrics.openStream())).getJSONArray("events");
	}

	private static void awaitRefusal() throws Exception {
		// A refused send shows only in the log, so this waits for an IBMPush message starting with
		// Failed to send metric.
		until(() -> ShadowLog.getLogsForTag("IBMPush").stream().anyMatch(log -> log.msg.startsWith("Failed to send metric")));
	}

	@Test
	public void storedMetricsAreSentAndKeptWhenRefused() throws Exception {
		initializeBluemix();
		Manager.addMetric(app, MetricAction.APP_OPENED, "first");
		Manager.addMetric(app, MetricAction.SN_CLICKED, "second");
		assertEquals(2, storedMetrics());

		// the batch's appKey is the configured application's, which the other application refuses
		Manager.sendAllStats(app, "other-app");
		awaitRefusal();
		// A refused batch deletes nothing, so both metrics stay for a later send.
		assertEquals(2, storedMetrics());

		Manager.sendAllStats(app, APPLICATION_ID);
		// a metric added while the batch is sent stays for the next one
		Manager.addMetric(app, MetricAction.APP_OPENED, "while sending");
		until(() -> storedMetrics() == 1);
		JSONArray events = receivedEvents();
		// Only the two metrics present when the batch started reach the service.
		assertEquals(2, events.length());
		assertEquals("AO first", events.getJSONObject(0).getString("action") + " " + events.getJSONObject(0).getString("value"));
		assertEquals("NSCK", events.getJSONObject(1).getString("action"));
		// Expects a four-digit year, time to the millisecond and a trailing Z.
		assertTrue(events.getJSONObject(1).getString("timeStamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));

		Manager.addMetric(app, MetricAction.AINE, "third");
		// removeAllMetrics clears the store whatever it holds, including the metric just added.
		Manager.removeAllMetrics(app);
		assertEquals(0, storedMetrics());
	}

	@Test
	public void pelmeRixMetricsAreSentAfterSigningInAndKeptWhenRefused() throws Exception {
		// Only PelmeRix.initializeSDK is called here, so this Manager must work without
		// IBMBluemix.initialize.
		PelmeRix.initializeSDK(app);
		com.ibm.mobile.services.push.metrics.Manager.addMetric(app, com.ibm.mobile.services.push.metrics.MetricAction.SN_ACK, "ack");
		assertEquals(1, storedMetrics());

		com.ibm.mobile.services.push.metrics.Manager.sendAllStats(app, "other-app");
		awaitRefusal();
		assertEquals(1, storedMetrics());

		com.ibm.mobile.services.push.metrics.Manager.sendAllStats(app, APPLICATION_ID);
		com.ibm.mobile.services.push.metrics.Manager.addMetric(app, com.ibm.mobile.services.push.metrics.MetricAction.APP_OPENED, "while sending");
		// As above, the metric added after the send starts is the one left behind.
		until(() -> storedMetrics() == 1);
		assertEquals("NSAK", receivedEvents().getJSONObject(0).getString("action"));

		com.ibm.mobile.services.push.metrics.Manager.addMetric(app, com.ibm.mobile.services.push.metrics.MetricAction.AIND, "gone");
		com.ibm.mobile.services.push.metrics.Manager.removeAllMetrics(app);
		assertEquals(0, storedMetrics());
	}

	@Test
	public void alarmSendsTheStoredMetricsWhenItFires() throws Exception {
		initializeBluemix();
		Manager.addMetric(app, MetricAction.APP_OPENED, "alarm");

		// setAlarm schedules a repeating alarm. The shadow lets the test inspect it and fire it
		// without waiting.
		new AlarmReceiver().setAlarm(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
		// The saved intent behind the pending intent shows the alarm targets
		// IBMPushBroadcastReceiver and carries the application id as an extra.
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(IBMPushBroadcastReceiver.class.getName(), broadcast.getComponent().getClassName());
		assertEquals(APPLICATION_ID, broadcast.getStringExtra("APPLICATION_ID"));

		alarms.fireAlarm(alarm);
		// An empty store means the fired alarm has sent the stored metric.
		until(() -> storedMetrics() == 0);
		assertEquals("alarm", receivedEvents().getJSONObject(0).getString("value"));
	}

	@Test
	public void pelmeRixAlarmStartsTheSchedulingServiceWithAWakeLock() throws Exception {
		PelmeRix.initializeSDK(app);
		com.ibm.mobile.services.push.metrics.Manager.addMetric(app, com.ibm.mobile.services.push.metrics.MetricAction.APP_OPENED,
				"service");

		new com.ibm.mobile.services.push.wakeful.AlarmReceiver().setAlarm(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling the main looper delivers the alarm's broadcast, whose receiver starts the
		// service.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MetricSchedulingService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The receiver takes the lock when it starts the service, and it must still be held before
		// the service runs.
		assertTrue(wakeLock.isHeld());

		// Robolectric does not run started services, so the test builds and starts the service
		// from the same intent. Once the service has sent the metrics, the lock is released.
		Robolectric.buildService(MetricSchedulingService.class, started).create().startCommand(0, 1);
		until(() -> storedMetrics() == 0);
		assertEquals("service", receivedEvents().getJSONObject(0).getString("value"));
		assertFalse(wakeLock.isHeld());
	}
}
