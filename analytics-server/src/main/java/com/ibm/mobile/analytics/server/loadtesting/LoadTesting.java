/*
 * Runs a load test that fills the analytics store with generated mobile and server events, and
 * offers REST endpoints that store one event of a given type. A start request parses lenient JSON
 * options, fills in defaults and starts one static Timer. The timer's task runs about once a
 * second until the duration has passed. Each run clears alert documents, builds device sessions
 * through loadDeviceSession and its helpers, turns them into JSON and back through
 * EventReportListProvider, and gives each batch to DataReceiverV2 for the chosen tenant. The
 * static timer and isRunning flag tie start, stop and status together. The single-event endpoints
 * all go through addEventReport, which reports to the SDK singleton and blocks on a ResponseHolder
 * until the asynchronous callback supplies an HTTP response or 30 seconds pass.
 */
package com.ibm.mobile.analytics.server.loadtesting;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.InvalidEventException;
import com.ibm.mobile.analytics.sdk.constants.AlertDefinitionConstants;
import com.ibm.mobile.analytics.sdk.constants.AlertNotificationConstants;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.AlertNotification;
import com.ibm.mobile.analytics.sdk.model.CRUDOperation;
import com.ibm.mobile.analytics.sdk.model.CustomCharts;
import com.ibm.mobile.analytics.sdk.model.CustomData;
import com.ibm.mobile.analytics.sdk.model.Devices;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.model.Level;
import com.ibm.mobile.analytics.sdk.model.MfpAppLogs;
import com.ibm.mobile.analytics.sdk.model.MfpAppPushAction;
import com.ibm.mobile.analytics.sdk.model.MobileUsers;
import com.ibm.mobile.analytics.sdk.model.ServerDataAction;
import com.ibm.mobile.analytics.sdk.model.ServerDataTotals;
import com.ibm.mobile.analytics.sdk.model.ServerLogs;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.sdk.model.ServerPushNotifications;
import com.ibm.mobile.analytics.sdk.model.ServerPushSubscriptions;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.ESUtility;
import com.ibm.mobile.analytics.server.servlet.DataReceiverV2;
import com.ibm.mobile.analytics.server.servlet.EventReportListProvider;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.elasticsearch.index.query.QueryBuilders;

/**
 * The template data (resources, appGroups, clientLogs, servers and the rest) and the random
 * helpers randInt, randBool, randLong and getRandomItem come from LoadHelper; this class only
 * combines them into events.
 */
@Path("/loadTesting/apps/{appId}")
@Produces(value = { "application/json" })
@Api(value = "loadTesting", description = "Internal API used to populate ES with dummy data")
public class LoadTesting extends LoadHelper {
	private static final Logger logger = Logger.getLogger(LoadTesting.class.getName());
	// one per server: each request has its own LoadTesting, and stop must reach the running test
	private static Timer timer = null;
	// Each timer tick sets this to true before it generates data, and stopLoadTesting sets it to
	// false; the status endpoint reports its value.
	private static boolean isRunning = false;
	int failures = 0;
	int successes = 0;
	
	@POST
	@Path("/start")
	@Consumes(value = { "application/json"})
	public void start(@PathParam("appId") String appID, final String optionsString) throws Exception {

		// The mapper accepts unquoted field names and single-quoted strings, and ignores unknown
		// properties, so a body such as {numDevices:5, 'duration':1000, extra:1} still parses into
		// LoadOptions.
		final ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		final LoadOptions optionsObject = mapper.readValue(optionsString,LoadOptions.class);
		
		final LoadOptions options = optionsObject;
		// Values below 1 fall back to 100 devices and a duration of 60000 ms (one minute). A blank
		// or missing tenant gets a fixed default name. A negative rate becomes 0, which
		// runLoadTesting treats as no per-tick limit.
		if (options.getNumDevices() < 1) {
			options.setNumDevices(100);
		}

		if (options.getDuration() < 1 ) {
			options.setDuration(60000);
		}

		if (options.getTenant() == null || options.getTenant().trim().equals("")) {
			options.setTenant("ralsalor");
		}

		if (options.getDeviceSessionsPerSecond() < 0) {
			options.setDeviceSessionsPerSecond(0);
		}

		// reset runs on every start, including when a test is already running, and it receives the
		// options after the defaults above are filled in.
		reset(options);
		// Only a start with no timer creates one. While a timer exists, a later start leaves the
		// running task alone, and that task keeps using the options object captured from the start
		// that created it.
		if (timer == null ) {
			timer = new Timer();
			// A delay of 0 and a period of 1000 give fixed-delay runs on the Timer's single
			// thread. The first tick runs at once, and each later tick runs 1000 ms after the
			// previous one ends, so a slow tick pushes all later ticks back.
			timer.schedule(new TimerTask() {
				// This is set when the task is built, so the duration counts from the start
				// request that created the timer.
				long startTime = System.currentTimeMillis();
				public void run() {
					// With the default 60000 ms, the first tick that finds 60 seconds or more
					// elapsed calls stopLoadTesting instead of generating data, and that call
					// cancels the timer from inside its own task. Every earlier tick runs one
					// batch of sessions.
					if ((System.currentTimeMillis() - startTime) >= options.getDuration() ) {
						stopLoadTesting();
					} else {
						try {
							LoadTesting.isRunning = true;
							runLoadTesting(options);
						} catch (Exception e) {
							e.printStackTrace();
							stopLoadTesting();
						}
					}
				}
			}, 0, 1000);
		}
			
	}

	@POST
	@Path("/stop")
	@Produces(value = { "application/json" })
	public Response stopLoadTesting() {
		logger.entering(LoadTesting.class.getName(),"stopLoadTesting");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		LoadTesting.isRunning = false;
		logger.exiting(LoadTesting.class.getName(), "stopLoadTesting");
		return Response.status(Response.Status.CREATED).entity("{}").build();
	}

	@GET
	@Path("/status")
	public String isRunning() {
		final String methodName = "isRunning";
		logger.entering(LoadTesting.class.getName(),methodName);
		JSONObject status = new JSONObject();
		// The body looks like {"isRunning":true}. The flag is set at the first tick and cleared by
		// stop, so it reads false after the duration ends.
		status.put("isRunning", isRunning);
		logger.exiting(LoadTesting.class.getName(),methodName,status);
		return status.toString();
	}

	// Generates one tick's worth of sessions. Each loop pass builds one device session plus the
	// app session events, parses the batch into EventReport objects, adds alert data on some
	// passes, and reports the batch for the tenant.
	private void runLoadTesting(final LoadOptions options) throws Exception {
		int sessionsPerSecond = options.getDeviceSessionsPerSecond();
		// with no rate, as many sessions as this one-second tick holds, so that the next tick
		// checks the duration
		long tickEnd = sessionsPerSecond == 0 ? System.currentTimeMillis() + 1000 : Long.MAX_VALUE;
		// A zero rate becomes an effectively unbounded count, which leaves tickEnd as the only
		// limit. For example, rate 0 keeps creating sessions for 1000 ms. Rate 50 creates exactly
		// 50 sessions however long they take, because tickEnd is then Long.MAX_VALUE.
		if (sessionsPerSecond == 0 ) {
			sessionsPerSecond = Integer.MAX_VALUE;
		}
		// Each tick first removes all alert notification documents and then all alert definition
		// documents from the fixed index, using match-all delete-by-query. actionGet blocks until
		// each delete finishes, so the sessions below start only after both deletes.
		String[] types = { AlertNotificationConstants.MAPPING_TYPE};
		//delete alert notifications
		NodeManager.getClient("ralsalor")
			.prepareDeleteByQuery("ralsalor")
			.setTypes(types)
			.setQuery(QueryBuilders.matchAllQuery())
			.execute()
			.actionGet();
		// This guards the one-time addition of the alert definitions to the first batch of this
		// tick.
		boolean alertDefinitionAdded = false;
		
		String[] types1 = { AlertDefinitionConstants.MAPPING_TYPE };
		NodeManager.getClient("ralsalor")
			.prepareDeleteByQuery("ralsalor")
			.setTypes(types1)
			.setQuery(QueryBuilders.matchAllQuery())
			.execute()
			.actionGet();

		// The loop stops at whichever comes first: the session count or the end of the one-second
		// window.
		for ( int i = 0 ; i < sessionsPerSecond && System.currentTimeMillis() < tickEnd; i++) {
			List<EventReport> events = loadDeviceSession();
			
			JSONArray eventArray = new JSONArray();
			for (EventReport event : events ) {
				JSONObject eventObject = event.toJSONObject();
				// _type records each event's simple class name next to its fields, so the event's
				// type travels with its JSON into the provider below.
				eventObject.put("_type", event.getClass().getSimpleName());
				eventArray.add(eventObject);
			}
			// The app session events from getMfpAppSessions join the same JSON array, so each
			// batch holds one device session plus these events.
			List<EventReport> appSessionEvents = getMfpAppSessions();
			for (EventReport event : appSessionEvents ) {
				JSONObject eventObject = event.toJSONObject();
				eventObject.put("_type", event.getClass().getSimpleName());
				eventArray.add(eventObject);
			}

			// The batch is serialized and parsed back through EventReportListProvider. Its
			// readFrom receives only the stream; the other five arguments are null.
			InputStream stream = new ByteArrayInputStream(eventArray.toString().getBytes());
			EventReportListProvider provider = new EventReportListProvider();
			List<EventReport> processedEvents = provider.readFrom(null, null, null, null,null , stream);
			// alertDefinitions go only into the first batch of each tick, after the match-all
			// delete above has removed the definitions stored by the previous tick.
			if (!alertDefinitionAdded) {
				processedEvents.addAll(alertDefinitions);
				alertDefinitionAdded = true;
			}
			// Alert notifications join some batches: only when randInt(0,10) returns a value below
			// 3, and only for session indexes under 5000 in a tick. The session index is passed to
			// getAlertNotifications.
			if (randInt(0,10) < 3 && i < 5000) {
				List<AlertNotification> notifs = getAlertNotifications(i);
				if (notifs != null && notifs.size() > 0 ) {
					processedEvents.addAll(notifs);
				}
			}
			
			// A new DataReceiverV2 reports each batch under the tenant from the options, which can
			// differ from the fixed index the deletes above use.
			DataReceiverV2 receiver = new DataReceiverV2();
			receiver.report(options.getTenant(), processedEvents);
		}
	}

	// Builds one simulated session. The device-side JSON logs (a network request and response
	// pair, client logs, a custom data log and a crash log) are wrapped into one RawMfpAppLogs
	// event. The server-side events are security validations, a network transaction, server logs,
	// optional push events and data actions.
	public List<EventReport> loadDeviceSession() {
		List<EventReport> events = new ArrayList<EventReport>();
	
		JSONArray deviceLogsArray = new JSONArray();
		// One SessionContext picks the app, version, device and server for the whole session, so
		// every event below shares them.
		SessionContext sessionContext = createSessionContext();

		// This tracking ID links the device network logs with the server logs of this session. The
		// server network and security events get their own random IDs instead.
		String trackingID = UUID.randomUUID().toString();

		RequestContext requestContext = new RequestContext(trackingID);
		Long requestStartTime = sessionContext.getTimeWithinSession().getTime();
		
		// The resource picked here drives the network log pair, the security validations and the
		// server network event.
		String resource = getRandomItem(new ArrayList<String>(resources.keySet()));


		JSONObject networkRequestLog = createDeviceNetworkRequestLog(resource, requestContext, requestStartTime);
		JSONObject networkResponseLog = createDeviceNetworkResponseLog(resource, requestContext, requestStartTime);

		deviceLogsArray.add(networkRequestLog);
		deviceLogsArray.add(networkResponseLog);


		JSONArray clientLogs = getClientLogs(resource, sessionContext);	
		deviceLogsArray.addAll(clientLogs);

		List<EventReport> securityValidations = getSecurityValidations(resource, sessionContext);
		events.addAll(securityValidations);

		EventReport serverNetworkEvent = getServerNetworkEvent(resource, sessionContext);
		events.add(serverNetworkEvent);

		JSONObject customDataLog = createCustomDataLog(sessionContext);
		deviceLogsArray.add(customDataLog);


		/*
		 * Create a crash log
		 */
		JSONObject crashLog = getCrashLog(sessionContext);
		// Every session adds exactly one crash log.
		deviceLogsArray.add(crashLog);


		List<EventReport> serverLogEvents = getServerLogs(sessionContext, trackingID);
		events.addAll(serverLogEvents);

		// A push subscription is emitted only for a device whose context asks for push and has not
		// subscribed yet. Setting the flag makes the block below also produce a push action and a
		// matching notification in this same session.
		if (sessionContext.deviceContext.shouldSubscribeForPush && !sessionContext.deviceContext.hasSubscribedForPush) {

			EventReport pushSubscriptionEvent = getSubscribeForPushNotificationEvent(sessionContext, requestContext);
			events.add(pushSubscriptionEvent);
			sessionContext.deviceContext.hasSubscribedForPush = true;

		}

		if (sessionContext.deviceContext.hasSubscribedForPush) {

			EventReport devicePushAction = getDevicePushActionEvent(sessionContext);
			events.add(devicePushAction);

			// The cast holds because getDevicePushActionEvent builds an MfpAppPushAction. The
			// notification copies its notification ID, so the two events pair up.
			EventReport pushNotifications = getPushNotifications(sessionContext, (MfpAppPushAction) devicePushAction);
			events.add(pushNotifications);
		}

		String[] databases = {"db", "database", "database2", "database3", "aDatabaseName"};
		// getDataActions draws each action's database name from this fixed list.
		List<EventReport> dataActions = getDataActions(sessionContext, databases);
		events.addAll(dataActions);

		// This header carries the app and device fields once for the whole log array; the
		// individual log entries do not hold them.
		JSONObject deviceLogInformation = getDeviceClientLogInformation(sessionContext);

		/*
		 * This is special because we're lumping all
		 * of the device client logs into a single event 
		 */
		RawMfpAppLogs deviceLogs = new RawMfpAppLogs(deviceLogInformation, deviceLogsArray);
		events.add(deviceLogs);

		return events;
	}

	// Maps the session's device onto the header keys: the device OS goes under systemName and the
	// OS version under systemVersion.
	private JSONObject getDeviceClientLogInformation(SessionContext context) {
		JSONObject info = new JSONObject();
		info.put("appName", context.appName);
		info.put("appVersion", context.appVersion);
		info.put("deviceId", context.deviceContext.device.getDeviceID());
		info.put("model", context.deviceContext.device.getDeviceModel());
		info.put("systemName", context.deviceContext.device.getDeviceOS());
		info.put("systemVersion", context.deviceContext.device.getDeviceOSversion());		
		return info;
	}

	private JSONObject getCrashLog(SessionContext context) {
		JSONObject crashLogMetadata = new JSONObject();
		// The stack trace is one random entry of the device's crashLogs list. Its timestamp is
		// stored as a number, while the network logs store theirs as strings.
		crashLogMetadata.put("$stacktrace", getRandomItem(context.deviceContext.crashLogs));

		JSONObject crashLog = new JSONObject();
		crashLog.put("metadata", crashLogMetadata);
		crashLog.put("timestamp", context.getTimeWithinSession().getTime());

		return crashLog;
	}

	// Returns null if a setter throws AnalyticArgumentException. The notification ID is a new
	// random UUID, which getPushNotifications later copies.
	private EventReport getDevicePushActionEvent(SessionContext context) {
		MfpAppPushAction event = new MfpAppPushAction();
		try {

			event.setMfpAppName(context.appName);
			event.setMfpAppVersion(context.appVersion);
			event.setDeviceID(context.deviceContext.device.getDeviceID());
			event.setDeviceModel(context.deviceContext.device.getDeviceModel());
			event.setDeviceOS(context.deviceContext.device.getDeviceOS());
			event.setDeviceOSversion(context.deviceContext.device.getDeviceOSversion());
			event.setTimestamp(context.getTimeWithinSession());
			event.setNotificationID(UUID.randomUUID().toString());
			event.setNotificationAction(getRandomItem(notificationActions));
			return event;

		} catch (AnalyticArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Builds the server-side subscription for the session's device, tagged with the request's
	// tracking ID; it returns null if a setter throws.
	private EventReport getSubscribeForPushNotificationEvent(
			SessionContext sessionContext, RequestContext requestContext) {
		ServerPushSubscriptions event = new ServerPushSubscriptions();
		try {

			event.setMfpAppName(sessionContext.appName);
			event.setMfpAppVersion(sessionContext.appVersion);
			event.setDeviceID(sessionContext.deviceContext.device.getDeviceID());
			event.setDeviceModel(sessionContext.deviceContext.device.getDeviceModel());
			event.setDeviceOS(sessionContext.deviceContext.device.getDeviceOS());
			event.setDeviceOSversion(sessionContext.deviceContext.device.getDeviceOSversion());
			event.setSessionID(sessionContext.sessionID);
			event.setTimestamp(sessionContext.getTimeWithinSession());
			event.setTrackingID(requestContext.trackingID);
			return event;
		} catch (AnalyticArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	// A random app group gives the app name and one version from its version list. The device ID
	// is turned into a DeviceContext by getDeviceInformationFromID, and getTimestamp supplies the
	// session's base time.
	private SessionContext createSessionContext() {
		String sessionID = UUID.randomUUID().toString();

		JSONObject appGroup = getRandomItem(appGroups);

		String appName = (String) appGroup.get("appName");
		String appVersion = (String) getRandomItem((JSONArray)appGroup.get("appVerisonList"));

		String deviceID = (String) getRandomItem(deviceIDs);
		DeviceContext deviceContext = getDeviceInformationFromID(deviceID);
		String serverIP = (String) getRandomItem(servers);

		SessionContext context = new SessionContext(deviceContext, appName, appVersion, sessionID, getTimestamp(), serverIP);
		return context;
	}

	private EventReport getServerNetworkEvent(String resource,
			SessionContext context) {
		ServerNetworkTransactions event = new ServerNetworkTransactions();
		try {
			Random random = new Random();
			// nextDouble lies in [0,1), so the processing time is 0 to 299999 ms. For example, a
			// draw of 0.5 gives 150000 ms.
			long serverProcessingTime = 0 + ((long) (random.nextDouble()*(5*60*1000-0)));
			event.setCompressed(randBool());
			event.setMfpAppName(context.appName);
			event.setMfpAppVersion(context.appVersion);
			event.setDeviceID(context.deviceContext.device.getDeviceID());
			event.setDeviceModel(context.deviceContext.device.getDeviceModel());
			event.setDeviceOS(context.deviceContext.device.getDeviceOS());
			event.setDeviceOSversion(context.deviceContext.device.getDeviceOSversion());
			event.setInboundRequestURL(resource);
			event.setSessionID(context.sessionID);
			event.setTimestamp(context.getTimeWithinSession());
			event.setServerIpAddress(context.serverIPAddress);
			event.setUserID(context.deviceContext.userID);
			event.setServerProcessingTime(serverProcessingTime);
			event.setTrackingID(UUID.randomUUID().toString());

			// About half of the transactions, decided by randBool, also get an adapter and one of
			// its procedures, a round-trip time and a byte count.
			if (randBool()) {
				JSONObject adapterGroup = getRandomItem(adapterGroups);
				String adapterName = (String) adapterGroup.get("adapterName");
				String procedureName = (String) getRandomItem((JSONArray)adapterGroup.get("procedureNameList"));
				event.setAdapterName(adapterName);
				event.setProcedureName(procedureName);
				// The round trip is the processing time plus a second draw of up to 300000 ms, so
				// it is never below the processing time. For example, 150000 plus 0.1 × 300000
				// gives 180000.
				event.setRoundTripTime(serverProcessingTime + ((long) (random.nextDouble()*(5*60*1000-0))));
				event.setBytesReceived((long) (random.nextDouble()*(30000-0)));
			}

			return event;

		} catch (AnalyticArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	// By default a session gets between 10 and 50 client logs, as randInt(10, 50) picks.
	private JSONArray getClientLogs(String resource, SessionContext context) {	
		return getClientLogs(resource, context, 10, 50);
	}

	private JSONArray getClientLogs(String resource, SessionContext context, int min, int max) {
		JSONArray clientLogsResult = new JSONArray();
		int numClientLogs = randInt(min, max);
		// All client logs of one session share this one timestamp, which is stored as a string.
		Long clientLogTimestamp = context.getTimeWithinSession().getTime();
		for (int i = 0; i < numClientLogs; i++) {
			JSONObject clientLog = new JSONObject();
			// putAll copies a random template's top-level entries into a new object, so the puts
			// below change only the copy, not the template in clientLogs.
			clientLog.putAll(clientLogs.get(randInt(0,clientLogs.size()-1)));
			clientLog.put("timestamp", clientLogTimestamp.toString());
			clientLog.put("clientID", context.clientId);

			// One random connection fills the connected SSID, MAC and timestamp fields.
			JSONObject wifiConnection = (JSONObject) getRandomItem(wifiConnections);
			clientLog.put("wifiConnectedSSID", wifiConnection.get("wifiConnectedSSID"));
			clientLog.put("wifiConnectedMAC", wifiConnection.get("wifiConnectedMAC"));
			clientLog.put("wifiTimestamp", wifiConnection.get("wifiTimestamp"));

			JSONArray aps = new JSONArray();
			// The first access point equals the connected SSID. The other two are independent
			// random picks and may repeat it.
			aps.add(wifiConnection.get("wifiConnectedSSID"));
			wifiConnection = (JSONObject) getRandomItem(wifiConnections);
			aps.add(wifiConnection.get("wifiConnectedSSID"));
			wifiConnection = (JSONObject) getRandomItem(wifiConnections);
			aps.add(wifiConnection.get("wifiConnectedSSID"));
			clientLog.put("wifiAPS", aps);

			clientLogsResult.add(clientLog);	
		}
		return clientLogsResult;
	}

	private List<EventReport> getServerLogs(SessionContext session, String trackingId) {
		// By default a session gets between 5 and 15 server logs.
		return getServerLogs(session, trackingId, 5, 15);
	}

	// Every log copies a random template from serverLogs and carries the session's tracking ID and
	// server address. If any setter throws, the whole list is dropped and null is returned.
	private List<EventReport> getServerLogs(SessionContext sessionContext, String trackingId, int min, int max) {
		List<EventReport> result = new ArrayList<EventReport>();
		int numServerLogs = randInt(min,max);
		// All server logs of the session share this one timestamp.
		Long timestamp = sessionContext.getTimeWithinSession().getTime();
		for (int i = 0; i < numServerLogs; i++) {
			ServerLogs newLog = new ServerLogs();
			JSONObject serverLogObj = getRandomItem(serverLogs);
			try {
				newLog.setTimestamp(new Date(timestamp));
				newLog.setTrackingID(trackingId);
				newLog.setServerIpAddress(sessionContext.serverIPAddress);
				newLog.setLevel(Level.fromString((String) serverLogObj.get("level")));
				newLog.setMessage((String) serverLogObj.get("message"));
				newLog.setSourceClass((String) serverLogObj.get("sourceClass"));
				newLog.setSourceMethodName((String) serverLogObj.get("sourceMethodName"));
				newLog.setLoggerName((String) serverLogObj.get("loggerName"));
				newLog.setThreadID((Long) serverLogObj.get("threadID"));
			} catch (AnalyticArgumentException e) {
				e.printStackTrace();
				return null;
			}
			// The template's JSON stacktrace array is copied element by element into the String
			// array that the setter takes.
			JSONArray stacktrace = (JSONArray) serverLogObj.get("stacktrace");
			String [] stacktraceArray = new String[stacktrace.size()];

			for ( int j = 0; j < stacktrace.size(); j++) {
				stacktraceArray[j] = (String) stacktrace.get(j);
			}

			newLog.setStacktrace(stacktraceArray);
			newLog.setStacktraceMessage((String) serverLogObj.get("stacktraceMessage"));
			result.add(newLog);
		}
		return result;
	}

	// Makes one ServerNetworkTransactions event per validation template of the resource, each with
	// a random success flag and a matching validation code. It returns null if any setter throws.
	private List<EventReport> getSecurityValidations(String resource, SessionContext context) {
		List<EventReport> securityValidationsEvents = new ArrayList<EventReport>();
		// Each resource maps to its list of validation templates, so the event count equals that
		// list's length; an empty list yields no events.
		ArrayList<JSONObject> securityValidations = resources.get(resource);

		for (JSONObject validation : securityValidations) {
			ServerNetworkTransactions event = new ServerNetworkTransactions();	
			try {
				event.setTimestamp(context.getTimeWithinSession());
				event.setAuthenticator((String) validation.get("authenticator"));
				event.setMfpAppName(context.appName);
				event.setMfpAppVersion(context.appVersion);
				event.setDeviceID(context.deviceContext.device.getDeviceID());
				event.setDeviceModel(context.deviceContext.device.getDeviceModel());
				event.setDeviceOS(context.deviceContext.device.getDeviceOS());
				event.setDeviceOSversion(context.deviceContext.device.getDeviceOSversion());
				event.setInboundRequestURL(resource);
				event.setLoginModule((String) validation.get("loginModule"));
				event.setLoginModuleName((String) validation.get("loginModuleName"));
				event.setRealmName((String) validation.get("realmName"));
				// Success is drawn first so that randomValidationCode can pick a code that agrees
				// with it.
				event.setAuthSuccess(randBool());
				event.setValidationCode(randomValidationCode(event.isAuthSuccess()));
				event.setSessionID(context.sessionID);
				event.setServerIpAddress(context.serverIPAddress);
				event.setUserID(context.deviceContext.userID);
				event.setTrackingID(UUID.randomUUID().toString());
			} catch (AnalyticArgumentException e) {
				e.printStackTrace();
				return null;
			}
			securityValidationsEvents.add(event);

		}
		return securityValidationsEvents;
	}

	// Chooses a code by drawing random constants until one's name contains SUCCESS or FAILED,
	// whichever matches the flag. The loop ends only if at least one constant contains the
	// requested word.
	private com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions.SecurityValidationCode randomValidationCode(boolean success) {
		com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions.SecurityValidationCode[] codes = ServerNetworkTransactions.SecurityValidationCode.values();
		String successString = null;
		if (success) {
			successString = "SUCCESS";
		} else {
			successString = "FAILED";
		}

		com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions.SecurityValidationCode code = codes[randInt(0,codes.length)];
		while (!(code.toString().contains(successString))) {
			code = codes[randInt(0,codes.length)];
		}
		return code;
	}

	// Fills a ServerPushNotifications from one random template in pushNotifications. The
	// notification ID comes from the device push action, and null is returned if a setter throws.
	private EventReport getPushNotifications(SessionContext context, MfpAppPushAction devicePushAction) {
		ServerPushNotifications noti = new ServerPushNotifications();
		JSONObject pushNotification = getRandomItem(pushNotifications);
		try {
			// This uses the session's base timestamp directly, not getTimeWithinSession.
			// getDataActions does the same.
			noti.setTimestamp(new Date(context.timestamp));
			noti.setMfpAppName(context.appName);
			noti.setMfpAppVersion(context.appVersion);
			noti.setServerIpAddress(context.serverIPAddress);
			noti.setTag((String) pushNotification.get("tag"));
			noti.setNotificationCountAndroid((Long) pushNotification.get("notificationCountAndroid"));
			noti.setNotificationCountIOS((Long) pushNotification.get("notificationCountIOS"));
			noti.setNotificationCountWeb((Long) pushNotification.get("notificationCountWeb"));
			noti.setNotificationCountWindows((Long) pushNotification.get("notificationCountWindows"));
			noti.setNotificationID(devicePushAction.getNotificationID());
			Long messagePushTimestamp = (Long) pushNotification.get("messagePushTimestamp");
			// A template without messagePushTimestamp gets the epoch, Date(0), instead of a null
			// date.
			noti.setMessagePushTimestamp(new Date(messagePushTimestamp != null ? messagePushTimestamp : 0));
			noti.setMessageText((String) pushNotification.get("messageText"));
			noti.setProduction((Boolean) pushNotification.get("production"));
			noti.setDestNumber((String) pushNotification.get("destNumber"));
			noti.setSenderID((String) pushNotification.get("senderID"));
			noti.setEventSource((String) pushNotification.get("eventSource"));
			noti.setSubscriptionProperties((String) pushNotification.get("subscriptionProperties"));
			noti.setMediator((String) pushNotification.get("mediator"));
			noti.setMessageCount((Long) pushNotification.get("messageCount"));
			return noti;
		} catch (AnalyticArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Makes exactly five data actions. Each has a new random client ID, a random CRUD operation
	// and a database drawn from the given names, and null is returned if any setter throws.
	private List<EventReport> getDataActions(SessionContext context, String[] databases) {	
		List<EventReport> results = new ArrayList<EventReport>(); 
		int numDataActions = 5;

		for (int i = 0; i < numDataActions; i++) {
			ServerDataAction event = new ServerDataAction();
			try {
				event.setTimestamp(new Date(context.timestamp));
				event.setMfpAppName(context.appName);
				event.setMfpAppVersion(context.appVersion);
				event.setDeviceID(context.deviceContext.device.getDeviceID());
				event.setDeviceModel(context.deviceContext.device.getDeviceModel());
				event.setDeviceOS(context.deviceContext.device.getDeviceOS());
				event.setDeviceOSversion(context.deviceContext.device.getDeviceOSversion());
				event.setServerIpAddress(context.serverIPAddress);
				event.setClientID(UUID.randomUUID().toString());
				event.setSessionID(context.sessionID);
				event.setAction(getRandomItem(CRUDOperation.values()));
				event.setDatabase(getRandomItem(databases));
			} catch (AnalyticArgumentException e) {
				e.printStackTrace();
				return null;
			}
			results.add(event);
		}
		return results;
	}

	private JSONObject createDeviceNetworkRequestLog(String resource,
			RequestContext requestContext, Long time) {
		// The request log stores the start time as a string both in $time and in timestamp; the
		// response log below uses the same key layout.
		JSONObject networkRequestMetadata = new JSONObject();
		networkRequestMetadata.put("message", "Network transaction");
		networkRequestMetadata.put("$trackingid", requestContext.trackingID);
		networkRequestMetadata.put("$category", "network");
		networkRequestMetadata.put("$type", "request");
		networkRequestMetadata.put("$time", time.toString());
		networkRequestMetadata.put("$path", resource);

		JSONObject networkRequestLog = new JSONObject();
		networkRequestLog.put("metadata", networkRequestMetadata);
		networkRequestLog.put("timestamp", time.toString());
		return networkRequestLog;
	}

	// Takes one random custom data group and one of its values. The group's key itself becomes the
	// metadata key, for example {"metadata":{key:value}}.
	private JSONObject createCustomDataLog(SessionContext sessionContext) {
		JSONObject customDataGroup = getRandomItem(customData);
		String customKey = (String) customDataGroup.get("customKey");
		String customValue = (String) getRandomItem((JSONArray)customDataGroup.get("customValues"));

		JSONObject customDataMetadata = new JSONObject();
		customDataMetadata.put(customKey,customValue);

		JSONObject customDataRequestLog = new JSONObject();
		customDataRequestLog.put("metadata",customDataMetadata);
		customDataRequestLog.put("timestamp", sessionContext.getTimeWithinSession().getTime());
		return customDataRequestLog;
	}

	

	private JSONObject createDeviceNetworkResponseLog(String resource, RequestContext requestContext, Long time) {
		// The response's $time is the start time plus a random round trip up to 10000 ms, while
		// its timestamp stays at the start time. For example, a start of 1000 and a round trip of
		// 250 give $time "1250" and timestamp "1000".
		Long roundTripTime = randLong(0L,10000L);
		Long endTime = time + roundTripTime;

		JSONObject networkReponseMetadata = new JSONObject();
		networkReponseMetadata.put("message", "Network transaction");
		networkReponseMetadata.put("$trackingid", requestContext.trackingID);
		networkReponseMetadata.put("$category", "network");
		networkReponseMetadata.put("$type", "response");
		networkReponseMetadata.put("$bytes", randInt(300,600));
		networkReponseMetadata.put("$time", endTime.toString());
		networkReponseMetadata.put("$path", resource);

		JSONObject networkReponseLog = new JSONObject();
		networkReponseLog.put("metadata", networkReponseMetadata);
		networkReponseLog.put("timestamp", time.toString());
		return networkReponseLog;
	}
	
	// Hands the HTTP response from the SDK callback thread to the request thread waiting in
	// addEventReport. The holder's own monitor is both the lock and the wait object.
	class ResponseHolder {
		private Response response;
		
		public Response getResponse() {
			return response;
		}
		public void setResponse(Response response) {
			this.response = response;
			// notify wakes the request thread if it is waiting in responseHolder.wait; that thread
			// rechecks getResponse before it waits again.
			synchronized (this) {
				notify();
			}
		}
	}
	
	// This endpoint and those below each bind the JSON body to one event model class and pass it
	// unchanged to addEventReport, so they share its status codes and its 30-second wait.
	@POST
	@Path("/customChart")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Custom Chart in the ElasticSearch database")
	public Response addCustomChart(@ApiParam(value="the Custom Chart to store") CustomCharts customChart) {
		return addEventReport(customChart);
	}

	@POST
	@Path("/customData")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Custom Data event in the ElasticSearch database")
	public Response addCustomData(@ApiParam(value="the Custom Data event to store") CustomData customData) {
		return addEventReport(customData);
	}

	@POST
	@Path("/mfpAppLog")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Device App Log in the ElasticSearch databasee")
	public Response addMfpAppLog(@ApiParam(value="the Device App Log to store") MfpAppLogs deviceLog) {
		return addEventReport(deviceLog);
	}

	@POST
	@Path("/mfpAppPushAction")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Device App Push Action in the ElasticSearch database")
	public Response addMfpAppPushAction(@ApiParam(value="the Device App Push Action to store") MfpAppPushAction devicePushAction) {
		return addEventReport(devicePushAction);
	}
	
	@POST
	@Path("/device")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Device in the ElasticSearch database")
	public Response addDevice(@ApiParam(value="the Device to store") Devices device) {
		return addEventReport(device);
	}
	
	@POST
	@Path("/mobileUser")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Mobile User in the ElasticSearch database")
	public Response addMobileUser(@ApiParam(value="the Mobile User to store") MobileUsers mobileUser) {
		return addEventReport(mobileUser);
	}
	
	@POST
	@Path("/serverDataAction")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Server Data Action in the ElasticSearch database")
	public Response addServerDataAction(@ApiParam(value="the Server Data Action to store") ServerDataAction serverDataAction) {
		return addEventReport(serverDataAction);
	}
	
	@POST
	@Path("/serverDataTotal")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Server Data Total in the ElasticSearch database")
	public Response addServerDataTotal(@ApiParam(value="the the Server Data Total to store") ServerDataTotals serverDataTotal) {
		return addEventReport(serverDataTotal);
	}
	
	@POST
	@Path("/serverLog")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Server Log in the ElasticSearch database")
	public Response addServerLog(@ApiParam(value="the Server Log to store") ServerLogs serverLog) {
		return addEventReport(serverLog);
	}
	
	// Both this endpoint and serverSecurityValidation take a ServerNetworkTransactions body, so
	// they store the same event type.
	@POST
	@Path("/serverNetworkTranaction")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Server Network Tranaction in the ElasticSearch database")
	public Response addServerNetworkTransaction(@ApiParam(value="the Server Network Transaction to store") ServerNetworkTransactions serverNetworkTransaction) {
		return addEventReport(serverNetworkTransaction);
	}
	
	@POST
	@Path("/serverPushNotification")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Server Push Notification in the ElasticSearch database")
	public Response addServerPushNotification(@ApiParam(value="the Server Push Notification to store") ServerPushNotifications pushNotification) {
		return addEventReport(pushNotification);
	}
	
	@POST
	@Path("/serverPushSubscription")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Server Push Subscription in the ElasticSearch database")
	public Response addServerPushSubscription(@ApiParam(value="the Server Push Subscription to store") ServerPushSubscriptions pushSubscription) {
		return addEventReport(pushSubscription);
	}
	
	@POST
	@Path("/serverSecurityValidation")
	@Consumes(value = { "application/json" })
	@ApiOperation(value = "creates a new Server Security Validation in the ElasticSearch database")
	public Response addServerSecurityValidation(@ApiParam(value="the Server Security Validation to store") ServerNetworkTransactions securityValidation) {
		return addEventReport(securityValidation);
	}
	
	// Reports the event asynchronously and then blocks until the callback sets a response. An
	// InvalidEventException thrown while reporting returns an error response at once, without
	// waiting.
	private Response addEventReport(EventReport event) {
		ResponseHolder responseHolder = new ResponseHolder();
		try {
			reportEvent(event, createCallback(responseHolder));
		} catch (InvalidEventException e) {
			return ESUtility.getAnalyticsErrorResponse(e);
		}
		synchronized (responseHolder) {
			try {
				// The loop recomputes the time left after every wake-up, so an early or spurious
				// wake-up waits again only for the rest. For example, waking after 12 s with no
				// response leaves 18000 ms.
				long deadline = System.currentTimeMillis() + 30000;
				long remaining = 30000;
				while (responseHolder.getResponse() == null && remaining > 0) {
					responseHolder.wait(remaining);
					remaining = deadline - System.currentTimeMillis();
				}
				Response response = responseHolder.getResponse();
				// If no callback arrived within 30 seconds, the request answers 500 Internal
				// Server Error.
				if (response == null) {
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
				}
				return response;
			} catch (InterruptedException e) {
				// An interrupt while waiting becomes an analytics error response rather than an
				// exception.
				return ESUtility.getAnalyticsErrorResponse(e);
			}
		}
	}
	
	// Maps each callback outcome to a status: success gives 201 Created, an error gives 400 with
	// the exception message as the body, and an ignored event gives 406 Not Acceptable.
	private static AnalyticCallback createCallback(final ResponseHolder responseHolder) {
		AnalyticCallback callback = new AnalyticCallback() {

			@Override
			public void handleSuccess(JSONArtifact event) {
				responseHolder.setResponse(Response.status(Response.Status.CREATED).build());
			}

			@Override
			public void handleError(JSONArtifact event, Exception e) {
				responseHolder.setResponse(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build());
			}

			@Override
			public void handleIgnored(JSONArtifact event) {
				responseHolder.setResponse(Response.status(Response.Status.NOT_ACCEPTABLE).build());
			}
		};
		
		return callback;
	}
	
	// This is the fixed index the single-event endpoints write to; it is the same name
	// runLoadTesting clears.
	private final static String INDEX = "ralsalor";
	
	// Wraps the event and callback in an EventReportContext, sets the fixed index, and hands the
	// context to the SDK singleton, which later calls one of the callback's three methods.
	private static void reportEvent(EventReport event, AnalyticCallback callback) throws InvalidEventException {
		EventReportContext context = new EventReportContext(event, callback);
		context.setIndex(INDEX);
		AnalyticsSDKSingleton.getInstance(null).reportEvent(context);
	}
}
