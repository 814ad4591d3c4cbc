/*
 * Tests AnalyticsSDK against a RecordingStore that keeps what it is given. Events of every model
 * type are stored, some of them in batches. Events that lack required properties are refused with
 * a message naming those properties. Setters reject bad values, configured IGNORE_ keys drop
 * events, and document IDs and upsert bodies take the expected shape. Each test that reports
 * events builds its own SDK and store, so the tests share nothing but the fixed NOW timestamp.
 */
package com.ibm.mobile.analytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition;
import com.ibm.mobile.analytics.sdk.model.AlertNotification;
import com.ibm.mobile.analytics.sdk.model.AnalyticsConfiguration;
import com.ibm.mobile.analytics.sdk.model.CustomCharts;
import com.ibm.mobile.analytics.sdk.model.CustomData;
import com.ibm.mobile.analytics.sdk.model.Devices;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.model.MfpAppLogs;
import com.ibm.mobile.analytics.sdk.model.MfpAppNetworkTransactions;
import com.ibm.mobile.analytics.sdk.model.MfpAppPushAction;
import com.ibm.mobile.analytics.sdk.model.MfpAppSession;
import com.ibm.mobile.analytics.sdk.model.MobileUsers;
import com.ibm.mobile.analytics.sdk.model.ServerDataAction;
import com.ibm.mobile.analytics.sdk.model.ServerDataTotals;
import com.ibm.mobile.analytics.sdk.model.ServerLogs;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.sdk.model.ServerPushNotifications;
import com.ibm.mobile.analytics.sdk.model.ServerPushSubscriptions;
import com.ibm.mobile.analytics.sdk.model.ServerSecurityValidations;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class AnalyticsSDKTest {

	/**
	 * One instant shared by all tests, so that a timestamp set on one event, and a device's
	 * firstAccessTimestamp, can be compared with it.
	 */
	private static final Date NOW = new Date();

	@Test
	public void reportsEventsOfEachTypeInBatches() throws Exception {
		RecordingStore store = new RecordingStore();
		RecordingStore.Callback callback = new RecordingStore.Callback();
		AnalyticsSDK sdk = AnalyticsSDK.createInstance(store);
		List<EventReport> events = eventOfEachType();
		// The minimum queue depth is set to the event count because the largestBatch assertion
		// below expects at least one batch that holds more than one event.
		sdk.setMinimumEventQueueDepth(events.size());

		for (EventReport event : events) {
			sdk.reportEvent(event, callback);
		}
		// Waits until the callback has heard about every reported event before anything is
		// asserted.
		callback.await(events.size());

		assertEquals(events.size(), callback.succeeded.size());
		assertEquals(events.size(), store.events().size());
		int largestBatch = 0;
		for (List<EventReportContext> batch : store.batches) {
			largestBatch = Math.max(largestBatch, batch.size());
		}
		assertTrue(largestBatch > 1);
		// custom data entries are top-level fields, numbers with a _number twin
		JSONObject customData = events.get(0).toJSONObject();
		// The custom value 4 was added as an Integer, and it comes back twice: as the text "4"
		// under rating and as the number 4 under rating_number.
		assertEquals("4", customData.get("rating"));
		assertEquals(4, customData.get("rating_number"));
	}

	@Test
	public void refusesEventsMissingRequiredFields() throws Exception {
		AnalyticsSDK sdk = AnalyticsSDK.createInstance(new RecordingStore());
		// A bare ServerLogs lacks only its timestamp, so the bracketed list holds that single key.
		assertRefused(sdk, new ServerLogs(), "[timestamp]");
		MobileUsers user = new MobileUsers();
		assertRefused(sdk, user, "[userID, mfpAppName, mfpAppVersion]");
		Devices device = new Devices();
		// A blank appID still counts as missing: the single space leaves appID in the list of
		// missing keys.
		device.setAppID(" ");
		assertRefused(sdk, device, "[appID, deviceID, mfpAppName, mfpAppVersion]");
	}

	private static void assertRefused(AnalyticsSDK sdk, EventReport event, String missingKeys) {
		try {
			sdk.reportEvent(event);
			fail("reported " + event.toJSONObject());
		} catch (InvalidEventException e) {
			// The message must match exactly, including the event class's simple name and the
			// bracketed keys in the order the SDK lists them.
			assertEquals("The " + event.getClass().getSimpleName() + " event is missing required properties: " + missingKeys, e.getMessage());
		}
	}

	@Test
	public void settersRefuseBadValues() throws Exception {
		ServerNetworkTransactions transaction = new ServerNetworkTransactions();
		// Each bad value raises an AnalyticArgumentException whose cause reads "Invalid value: "
		// plus the value. The cases are an octet above 255, a tracking ID of "no-uuid", a negative
		// byte count, a timezone of 721 and a date five seconds after the epoch.
		assertInvalid("Invalid value: 300.1.1.1", () -> transaction.setServerIpAddress("300.1.1.1"));
		assertInvalid("Invalid value: no-uuid", () -> transaction.setTrackingID("no-uuid"));
		assertInvalid("Invalid value: -1", () -> transaction.setBytesSent(-1L));
		assertInvalid("Invalid value: 721", () -> transaction.setTimezone(721));
		// The expected text formats the Date through MessageFormat, so this case depends on the
		// exception rendering the date the same way.
		assertInvalid(MessageFormat.format("Invalid value: {0}", new Date(5000)), () -> transaction.setTimestamp(new Date(5000)));
		assertInvalid("The custom data flag is neither a String nor a Number.", () -> new CustomData().addCustomData("flag", Boolean.TRUE));
		// An address written as host/address is stored as only the part after the slash, and the
		// IPv6 address is kept as given, as the two assertions check.
		transaction.setServerIpAddress("host/10.0.0.1");
		transaction.setDeviceIpAddress("fe80::1");
		assertEquals("10.0.0.1", transaction.toJSONObject().get("serverIpAddress"));
		assertEquals("fe80::1", transaction.toJSONObject().get("deviceIpAddress"));
	}

	/**
	 * Lets a lambda call a setter that throws the checked AnalyticArgumentException, which a
	 * Runnable could not do.
	 */
	private interface Setter {
		void set() throws AnalyticArgumentException;
	}

	private static void assertInvalid(String message, Setter setter) {
		try {
			setter.set();
			fail("accepted: " + message);
		} catch (AnalyticArgumentException e) {
			// The message is read from the cause, not from the exception that was caught.
			assertEquals(message, e.getCause().getMessage());
		}
	}

	@Test
	public void dropsIgnoredTypesWithOrWithoutCallback() throws Exception {
		RecordingStore store = new RecordingStore();
		// The assertions below show that setConfiguration replaces this creation-time map:
		// afterwards only MfpAppLogs is ignored, and the ServerLogs event is stored. The value
		// "TRUE" in capitals still counts as true.
		AnalyticsSDK sdk = AnalyticsSDK.createInstance(store,
				Collections.singletonMap(AnalyticsSDK.ConfigurationKey.IGNORE_ServerLogs, "true"));
		sdk.setConfiguration(Collections.singletonMap(AnalyticsSDK.ConfigurationKey.IGNORE_MfpAppLogs, "TRUE"));
		RecordingStore.Callback callback = new RecordingStore.Callback();
		MfpAppLogs log = new MfpAppLogs();
		log.setTimestamp(NOW);
		sdk.reportEvent(log, callback);
		// The same log, reported without a callback, must be dropped as well, yet it adds nothing
		// to the callback's ignored count.
		sdk.reportEvent(new EventReportContext(log, null));
		ServerLogs serverLog = new ServerLogs();
		serverLog.setTimestamp(NOW);
		sdk.reportEvent(serverLog, callback);
		callback.await(1);

		assertEquals(1, callback.ignored.size());
		assertEquals(1, callback.succeeded.size());
		// The store holds the ServerLogs event only; neither MfpAppLogs report reached it.
		assertEquals(Collections.singletonList(serverLog), originalEvents(store.events()));
	}

	@Test
	public void setsDocumentIdsAndUpsertBodies() throws Exception {
		RecordingStore store = new RecordingStore();
		AnalyticsSDK sdk = AnalyticsSDK.createInstance(store);
		MobileUsers user = new MobileUsers();
		user.setUserID("u1");
		// An empty deviceID appears as NODEVICE in the user's document ID, which joins the user
		// ID, the device, the app name and the version with underscores.
		user.setDeviceID("");
		user.setMfpAppName("app");
		user.setMfpAppVersion("1.0");
		// The device takes its deviceID, app name, version and time from the transaction, giving
		// the ID "d1_app_1.0" in a create action.
		Devices device = new Devices(serverTransaction());
		ServerNetworkTransactions transaction = serverTransaction();
		EventReportContext scripted = new EventReportContext(transaction, null);
		// With its own script and a doc parameter, this context is sent as a scripted upsert
		// instead of a doc_as_upsert body.
		scripted.setUpsertScript("ctx._source.count += 1");
		scripted.addUpdateParam("doc", transaction.toJSONObject());
		sdk.reportEvent(user);
		sdk.reportEvent(device);
		sdk.reportEvent(transaction);
		sdk.reportEvent(scripted);
		List<EventReportContext> stored = store.awaitEvents(4);
		// Both the plain and the scripted contexts wrap the same transaction, so the scripted one
		// is removed first; otherwise indexOf(transaction) could land on it.
		stored.remove(scripted);

		// Each stored context is found through the event it wraps, so the checks do not rely on
		// the order of storage.
		assertEquals("u1_NODEVICE_app_1.0", stored.get(originalEvents(stored).indexOf(user)).getDocumentID());
		assertEquals(JSONObject.parse("{\"create\":{\"_id\":\"d1_app_1.0\",\"_type\":\"Devices\"}}"),
				JSONObject.parse(stored.get(originalEvents(stored).indexOf(device)).getTypeSpecifier()));
		assertEquals(String.valueOf(NOW.getTime()), device.toJSONObject().get("firstAccessTimestamp"));
		EventReportContext upserted = stored.get(originalEvents(stored).indexOf(transaction));
		JSONObject upsert = upserted.getEventToSend();
		// The plain transaction is keyed by its tracking ID and sent as {doc: event,
		// doc_as_upsert: true}.
		assertEquals(transaction.getTrackingID(), upserted.getDocumentID());
		assertEquals(transaction.toJSONObject(), upsert.get("doc"));
		assertEquals(Boolean.TRUE, upsert.get("doc_as_upsert"));
		// The scripted body is read from the context that was passed to reportEvent. It carries
		// the event as upsert, the given params and the script text.
		JSONObject scriptedUpsert = scripted.getEventToSend();
		assertEquals(transaction.toJSONObject(), scriptedUpsert.get("upsert"));
		assertEquals(transaction.toJSONObject(), ((JSONObject) scriptedUpsert.get("params")).get("doc"));
		assertEquals("ctx._source.count += 1", scriptedUpsert.get("script"));
		// a device needs the time of its source event
		assertInvalid("Invalid value: null", () -> new Devices(new CustomData()));
	}

	/**
	 * Builds a new transaction each call, with NOW as its time and the device and app fields that
	 * the Devices and MobileUsers built from it take over.
	 */
	private static ServerNetworkTransactions serverTransaction() throws AnalyticArgumentException {
		ServerNetworkTransactions transaction = new ServerNetworkTransactions();
		transaction.setTimestamp(NOW);
		transaction.setDeviceID("d1");
		transaction.setMfpAppName("app");
		transaction.setMfpAppVersion("1.0");
		return transaction;
	}

	/**
	 * Keeps the order of the contexts, so an index found in this list also points into the context
	 * list.
	 */
	private static List<EventReport> originalEvents(List<EventReportContext> contexts) {
		List<EventReport> events = new ArrayList<EventReport>();
		for (EventReportContext context : contexts) {
			events.add(context.getOriginalEvent());
		}
		return events;
	}

	/**
	 * Gives one event of each model type, most of them timed at NOW. CustomData comes first
	 * because the batch test reads it back at index 0.
	 */
	private static List<EventReport> eventOfEachType() throws AnalyticArgumentException {
		List<EventReport> events = new ArrayList<EventReport>();
		CustomData customData = new CustomData();
		customData.setTimestamp(NOW);
		customData.addCustomData("rating", 4);
		events.add(customData);
		MfpAppLogs log = new MfpAppLogs();
		log.setTimestamp(NOW);
		events.add(log);
		// Built from the log, as the user and the device below are built from transactions,
		// instead of being given a time of its own.
		MfpAppPushAction pushAction = new MfpAppPushAction(log);
		events.add(pushAction);
		MfpAppSession session = new MfpAppSession();
		session.setTimestamp(NOW);
		events.add(session);
		MobileUsers user = new MobileUsers(serverTransaction());
		user.setUserID("u1");
		events.add(user);
		events.add(new Devices(serverTransaction()));
		ServerDataAction dataAction = new ServerDataAction();
		dataAction.setTimestamp(NOW);
		events.add(dataAction);
		ServerDataTotals dataTotals = new ServerDataTotals();
		dataTotals.setTimestamp(NOW);
		events.add(dataTotals);
		ServerLogs serverLog = new ServerLogs();
		serverLog.setTimestamp(NOW);
		events.add(serverLog);
		events.add(serverTransaction());
		ServerPushNotifications notifications = new ServerPushNotifications();
		notifications.setTimestamp(NOW);
		events.add(notifications);
		ServerPushSubscriptions subscriptions = new ServerPushSubscriptions();
		subscriptions.setTimestamp(NOW);
		events.add(subscriptions);
		CustomCharts chart = new CustomCharts();
		chart.setTimestamp(NOW);
		chart.setCustomChartType(CustomCharts.CustomChartType.fromString("table"));
		events.add(chart);
		AlertDefinition alert = new AlertDefinition();
		alert.setTimestamp(NOW);
		alert.setId("alert1");
		events.add(alert);
		AlertNotification notification = new AlertNotification();
		notification.setTimestamp(NOW);
		events.add(notification);
		// The configuration event is added with nothing set on it, yet it is still expected to be
		// stored and succeed.
		events.add(new AnalyticsConfiguration());
		MfpAppNetworkTransactions appTransaction = new MfpAppNetworkTransactions();
		appTransaction.setTimestamp(NOW);
		events.add(appTransaction);
		ServerSecurityValidations validation = new ServerSecurityValidations();
		validation.setTimestamp(NOW);
		events.add(validation);
		return events;
	}
}
