/*
 * Builds static pools of sample analytics data and random-value helpers for load-testing code to
 * draw from. The static initializer fills the pools once, when the class loads: alert definitions,
 * device, app, adapter and security groups, protected resources, custom data, server addresses,
 * push notifications, wifi connections, and client and server log templates. reset must run before
 * getMfpAppSessions, because sessions pick IDs from deviceIDs and picking from an empty list
 * throws. getDeviceInformationFromID caches one DeviceContext per ID in the shared deviceMap.
 * getAlertNotifications turns the stored alert definitions into timestamped notifications with
 * offender values.
 */
package com.ibm.mobile.analytics.server.loadtesting;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.CustomDataConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppSessionConstants.Closer;
import com.ibm.mobile.analytics.sdk.constants.ServerLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerPushNotificationsConstants;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition.Condition;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition.Input;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition.Trigger;
import com.ibm.mobile.analytics.sdk.model.AlertNotification;
import com.ibm.mobile.analytics.sdk.model.Devices;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.model.Level;
import com.ibm.mobile.analytics.sdk.model.MfpAppSession;
import com.ibm.mobile.analytics.sdk.model.alert.WebHook;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Logger;

import org.joda.time.DateTime;

/**
 * All data lives in static fields shared by every caller, so changes made by reset or by the add
 * methods are seen by every later generator call.
 */
public class LoadHelper {

	/**
	 * Shared logger for load-testing classes; no shown method writes to it.
	 */
	protected static final Logger logger = Logger.getLogger(LoadHelper.class.getName());

	/**
	 * Emptied by reset; no shown method adds to it.
	 */
	protected static ArrayList<String> appIDs = new ArrayList<String>();
	/**
	 * Filled by reset with one random UUID per requested device; getMfpAppSessions draws session
	 * device IDs from it.
	 */
	protected static ArrayList<String> deviceIDs = new ArrayList<String>();

	/**
	 * Computed once at class load, as now minus 60 days in milliseconds. It must be declared
	 * before the static block, because addWifiConnection calls getTimestamp during initialization
	 * and reads these two fields.
	 */
	protected static Long earliestEventTime = LoadHelper.getDateOffset("day", -60);
	protected static Long latestEventTime = LoadHelper.getDateOffset("day", 60);
	
	// Server MfpAppSession data
	protected static final String APP_NAME = "appName";
	/**
	 * Key under which an app group stores its JSONArray of version strings; readers use the same
	 * constant, so the text only has to match itself.
	 */
	protected static final String APP_VERSION_LIST = "appVerisonList";
	/**
	 * Each entry maps APP_NAME to a name and APP_VERSION_LIST to a JSONArray of versions, as built
	 * by addAppGroup.
	 */
	protected static ArrayList<JSONObject> appGroups = new ArrayList<JSONObject>();

	// Adapter data
	protected static final String ADAPTER_NAME = "adapterName";
	/**
	 * Key for an adapter group's JSONArray of procedure names.
	 */
	protected static final String PROCEDURE_NAME_LIST = "procedureNameList";
	/**
	 * Entries built by addAdapterGroup; the static block adds a single group.
	 */
	protected static ArrayList<JSONObject> adapterGroups = new ArrayList<JSONObject>();

	// Server MfpAppSession, Device data, and Crash Logs
	protected static final String DEVICE_OS_NAME = "deviceOSName";
	/**
	 * Key for a device group's JSONArray of OS version strings.
	 */
	protected static final String DEVICE_OS_VERSION_LIST = "deviceOSVersionList";
	/**
	 * Key for a device group's JSONArray of model names.
	 */
	protected static final String DEVICE_MODEL_LIST = "deviceModelList";
	/**
	 * Key for the crash-log JSONArray passed to addDeviceGroup; getDeviceInformationFromID copies
	 * the reference into each DeviceContext.
	 */
	protected static final String CRASH_LOGS = "crashLogs";
	/**
	 * Three groups are added at load: iphone, android and windows8.
	 */
	protected static ArrayList<JSONObject> deviceGroups = new ArrayList<JSONObject>();
	/**
	 * Cache from device ID to the DeviceContext first built for it; cleared by reset.
	 */
	protected static HashMap<String, DeviceContext> deviceMap = new HashMap<String, DeviceContext>();

	// Security Group and Restricted Resources data
	protected static final String RESOURCE_URL_NAME = "resourceUrlName";
	/**
	 * Order matters: the static block reads entries 0, 1 and 2 by index when binding protected
	 * resources.
	 */
	protected static ArrayList<JSONObject> securityGroups = new ArrayList<JSONObject>();
	/**
	 * Maps a resource URL to every security group added for it; getOffenders uses the URL keys as
	 * offender names for network-transaction alerts.
	 */
	protected static HashMap<String, ArrayList<JSONObject>> resources = new HashMap<String, ArrayList<JSONObject>>();

	// Custom Data
	protected static final String CUSTOM_KEY = "customKey";
	/**
	 * Key for a custom-data group's JSONArray of values.
	 */
	protected static final String CUSTOM_VALUES_LIST = "customValues";
	/**
	 * Entries built by addCustomData, each a key plus its possible values.
	 */
	protected static ArrayList<JSONObject> customData = new ArrayList<JSONObject>();
	
	// Alert Definitions
	protected static List<AlertDefinition> alertDefinitions = new ArrayList<AlertDefinition>();
	
	// Server data for use in Server Logs and in Server Network transactions
	protected static ArrayList<String> servers = new ArrayList<String>();
	
	// Client Logs data
	protected static ArrayList<JSONObject> clientLogs = new ArrayList<JSONObject>();
	
	// Server Logs
	protected static ArrayList<JSONObject> serverLogs = new ArrayList<JSONObject>();
	
	// Push Notification data
	protected static ArrayList<String> notificationActions = new ArrayList<String>();
	/**
	 * Filled at load by addPushNotifications with 25 generated notification objects.
	 */
	protected static ArrayList<JSONObject> pushNotifications = new ArrayList<JSONObject>();

	// Wifi data
	protected static ArrayList<JSONObject> wifiConnections = new ArrayList<JSONObject>();
	
	// Constants for loading data
	protected static final int CLIENT_LOG_MIN = 10, CLIENT_LOG_MAX = 50;
	/**
	 * Bounds on the number of log entries to generate; no shown method reads them.
	 */
	protected static final int SERVER_LOG_MIN = 5, SERVER_LOG_MAX = 15;
	
	static {
		//------ Load data sets for the program to draw from.
		// ALERT DEFINITIONS
		createAlertDefinitions();
		
		// DEVICE GROUP INFORMATION
		addDeviceGroup("iphone", new String[]{"6.0", "7.0", "8.0"}, new String[]{"iPhone 4", "iPhone 5", "iPad 3"}, Crashes.iosStackTraces);
		// Crash logs come from the Crashes class; each group keeps the array reference it is
		// given.
		addDeviceGroup("android", new String[]{"4.0.0", "4.0.1"}, new String[]{"galaxy", "nexus"}, Crashes.androidStackTraces);
		// Windows entries reuse the hybrid stack traces.
		addDeviceGroup("windows8", new String[]{"8.0", "8.0.1"}, new String[]{"Nokia"}, Crashes.hybridStackTraces);
		
		// APP GROUP INFORMATION
		addAppGroup("MobileBanking", new String[]{"1.0", "2.0", "3.0"});
		// Each app group pairs a name with three version strings.
		addAppGroup("InsuranceReporter", new String[]{"1.0", "1.1", "1.2"});
		// getMfpAppSessions and getOffenders pick versions from these lists at random.
		addAppGroup("StoreFinder", new String[]{"1.0.0", "2.0.0", "3.0.0"});
		// Four app groups in total.
		addAppGroup("PictureGallery", new String[]{"1.0.0", "1.2.0", "1.3.0"});
		
		// ADAPTER GROUP INFORMATION
		String[] procedures = new String[] { "login", "checkout", "register", "com.ralsalor.adapters.rest.JSAdapterRestWrapper.loginGet" };
		// The procedures array holds the same four names that createAlertDefinitions uses as
		// adapter names.
		addAdapterGroup("RegistrationAdapter", procedures);
		
		// SECURITY GROUP INFORMATION
		addSecurityGroup("UserNamePasswordRealm", "com.ibm.loginModule", "UserLoginModule", "UserAuthenticator");
		// Security groups land at indexes 0, 1 and 2 in call order, which the resource calls below
		// depend on.
		addSecurityGroup("TigerRealm", "com.ibm.login.TigerLoginModule", "TigerLoginModule", "TigerAuthenticator");
		// Same login-module class as the first realm, but with a different module name.
		addSecurityGroup("TucanRealm", "com.ibm.loginModule", "TigerLoginModule", "UserAuthenticator");
		
		// RESOURCE INFORMATION
		addProtectedResource("http://hostname:123/myprotectedresource", securityGroups.get(0));
		// Each URL is bound to one security group by position.
		addProtectedResource("http://frostedflakes.com/tony", securityGroups.get(1));
		// Three protected URLs in total, one per security group.
		addProtectedResource("http://frootloops.com/tiger", securityGroups.get(2));
		
		// CUSTOM DATA INFORMATION
		addCustomData("mykey", new String[] {"myvalue1", "myvalue2", "myvalue3"});
		// Two custom-data keys, each with three values.
		addCustomData("buttonPress", new String[] {"buttonA", "buttonB", "buttonC"});
		
		// SERVER INFORMATION
		servers.add("203.0.113.12");
		// These addresses become offender names for server-log alerts in getOffenders.
		servers.add("203.0.113.94");
		
		// NOTIFICATION ACTION NAMES
		notificationActions.add("NEED REAL ACTIONS");
		
		// PUSH NOTIFICATIONS INFORMATION
		String[] pushMessages = new String[] {
			"This is a push notification", 
			"Buy some in-app purchases!!!", 
			"Keep playing our game!!", 
			"Don't forget about the thing",
			"PushNotification1",
			"aPushNotification"
			};
		// One mediator is picked at random for each generated notification.
		String[] mediators = new String[]{"APNS", "GCM"};
		// Only about 15% of notifications get one of these as destNumber.
		String[] phoneNumbers = new String[] {
			"555-123-4567", 
			"1-888-555-0142",
			"123-456-7890",
			"256-555-0189"		
			};
		// Generates 25 notification objects from these three pools.
		addPushNotifications(pushMessages, mediators, phoneNumbers);
		
		// WIFI CONNECTION INFORMATION
		String[] wifiNames = new String[] {
			"wifiName1",
			"wifiName2",			
			"Corporate Internet Connection",
			"free wifi",
			"WiFi HotSpot",
			"Home wifi",
			"home",
			"internet",
			"click here for internet!"			
			};
		// Paired at random with SSIDs, so a MAC can appear with different names.
		String[] wifiMacs = new String[] {
			"D1-35-78-5B-22-B3",
			"56-EC-C2-66-E3-A3",
			"71-51-84-8C-FC-98",
			"60-2E-6B-DE-A5-4F",
			"36-58-AC-64-2B-99",
			"C5-68-99-4D-78-CF",
			"43-AE-67-49-00-8A",			
			};
		// Produces 12 connections with timestamps from getTimestamp, within 60 days either side of
		// class load.
		addWifiConnection(wifiNames, wifiMacs);
		
		// CLIENT LOG INFORMATION
		String[] clientLogMessages = new String[] {
				"A client log message",
				"A message",
				"Some message",
				"Somebody's poisoned the waterhole!",
				"Leave a message after the beep",
				"Text being searched is M" + '\u00fc' + "ller",
				"Text being searched is " + '\u0131' + 'i',
				"Text being searched is Hello" + '\u4e00' + '\u4e01' + '\u4e03',
				"Text being searched is re" + '\u0301' + "sume" + '\u0301',
	            "Text being searched is " + '\u062f' + '\u0651' + '\u0650',
	            "Text being searched is " + '\u0061' + '\u0065' + '\u0069' + '\u0068' + 'A' + 'E'  + 'I' + 'H' + '\u00e0' + '\u00e8' + '\u00ec' + '\u00c0' + '\u00c8' + '\u00cc',
	            "Text being searched is " + '\u0061' + '\u0065' + '\u0069' + '\u0068' + 'A' + 'E'  + 'I' + 'H' + '\u00e0' + '\u00e8' + '\u00ec' + '\u00c0' + '\u00c8' + '\u00cc',
	            "Text being searched is ae ihaeih \u00e0\u00e8 \u00ec\u00e0\u00e8\u00ec",
	            "Text being searched is ae ihaeih \u00e0\u00e8 \u00ec\u00e0\u00e8\u00ec",
	            "Text being searched is ae!ihaeih \u00e0\u00e8,\u00ec\u00e0\u00e8\u00ec",
	            "Text being searched is r\u00e9sum\u00e9 r\u00e9sum\u00e9",
				"This is a log",
				"Log log level log"
				};
		// Shared by the client and server log generators; server logs join a package with a file
		// base name to form sourceClass.
		String[] packageNames = new String[] {
				"mypackage",
				"com.company.thing",
				"self.whw.software",
				"some.package",
				"a.random.package",
				"com.ibm.analytics",
				"com.elastic.search",
				"package.software.stuff"
				};
		// File names used for client log metadata.
		String[] logFileNames = new String[] {
				"Chevy.js",
				"ApiController.js",
				"Marlo.js",
				"BananaPepper.js",
				"DataTesting.js",
				"RestApi.js",
				"Random.js",
				"ClientLogUploader.js",
				"FileUploader.js"
				};
		// File names for server logs; only the part before the first dot reaches sourceClass.
		String[] serverFileNames = new String[] {
				"Harry.java",
				"Logger.java",
				"Lenovo.java",
				"DataProcessor.java",
				"HttpServletRequest.java",
				"Shenanigans.java",
				"LogReceiver.java",
				"DataSource.java"
				};
		// Method names shared by both log generators.
		String[] methods = new String[] {
				"logEvent",
				"logError",
				"get",
				"runThisAction",
				"someMethodName",
				"thisAPIMethod",
				"getAllTheThings",
				"processData",
				"sendLogs",
				"receiveData"
				};
		// Line numbers placed in client log metadata as $line.
		Integer[] lines = new Integer[] {
				67,
				927,
				1000,
				7,
				88,
				455,
				234,
				90,
				1
				};
		// Three parsed stack-trace arrays shared by client and server logs.
		JSONArray[] stacktraces = new JSONArray[3];
		// JSONArray.parse declares IOException; if one parse fails, that slot and any after it
		// stay null and can be picked as a stack trace.
		try {
			// Single-quoted elements are parsed into a JSONArray of strings.
			stacktraces[0] = JSONArray.parse("['0   CoreFoundation                      0x0000000107bcff35 __exceptionPreprocess + 165', '1   libobjc.A.dylib                     0x0000000107868bb7 objc_exception_throw + 45', '2   CoreFoundation                      0x0000000107bcfe6d +[NSException raise:format:] + 205']");
			stacktraces[1] = JSONArray.parse("['Exception in thread \"main\" java.lang.NullPointerException', 'at com.example.myproject.Book.getTitle(Book.java:16)', 'at com.example.myproject.Author.getBookTitles(Author.java:25)', 'at com.example.myproject.Bootstrap.main(Bootstrap.java:14)']");
			stacktraces[2] = JSONArray.parse("['stacktraceelement1', 'stacktraceelement2', 'stacktraceelement3', 'stacktraceelement4']");
		} catch (IOException e) {
			// Failure is printed and initialization goes on with the slots filled so far.
			e.printStackTrace();
		}
		// Builds 50 client log objects from these pools.
		addClientLogMessages(clientLogMessages, packageNames, logFileNames, methods, lines, stacktraces);
		
		// SERVER LOG INFORMATION
		String[] loggerNames = new String[] {"logger", "Lumberjack", "OCLogger", "Logger"};
		// Thread IDs as Long values, stored in server logs under threadID.
		Long[] threadIDs = new Long[] {927l, 123l, 491l, 8l, 67l};
		// One message is chosen at random for each server log's stacktraceMessage.
		String[] stacktraceMessages = new String[] {
			"A stacktrace message",
			"An exception blew your code up",
			"Something went wrong at ClassName:127",
			"Some stacktrace message"
			};
		// Server logs reuse the client message and package pools but use server file names.
		addServerLogMessages(
				clientLogMessages,
				packageNames, 
				serverFileNames, 
				methods, 
				lines, 
				loggerNames,
				threadIDs,
				stacktraces,
				stacktraceMessages
				);
	}
	
	/**
	 * Reset the LoadHelper for another round of load testing with completely
	 * new data sets.
	 * 
	 * @param options 
	 */
	public static void reset(LoadOptions options) {
		// Clears cached device contexts so the same IDs cannot return data from the last round.
		deviceMap.clear();
		deviceIDs.clear();
		appIDs.clear();

		// A count of zero leaves deviceIDs empty, and getMfpAppSessions would then throw when
		// picking a device.
		int uniqueDevices = options.getNumDevices();
		// Each UUID is new, so device IDs are not reused across rounds.
		for(int i = 0; i < uniqueDevices; i++)
			deviceIDs.add(UUID.randomUUID().toString());
	}
	
	/**
	 * Assemble a list of sample MfpAppSession objects to push up.
	 * @return a list of messages which can be converted to JSON and posted to our REST API for event ingestion
	 */
	protected static List<EventReport> getMfpAppSessions() {
		
		// Collects a fixed batch of sessions; the count is not taken from LoadOptions.
		List<EventReport> events = new ArrayList<EventReport>();
		// One reference time for the whole batch, so every offset is measured from the same
		// instant.
		DateTime date = new DateTime();
		
		// Always 100 sessions per call.
		int numMfpAppSessions = 100;
		// Each session draws its device, OS, model and app on its own, so the same device ID can
		// get different models in different sessions.
		for(int i = 0; i < numMfpAppSessions; i++) {
			MfpAppSession session = new MfpAppSession();
			// Set isClosedBy to crash roughly 10% of the time
			if(randInt(0,100) < 10) session.setClosedBy(Closer.CRASH);
			else session.setClosedBy(Closer.USER);
			// Throws if reset has not filled deviceIDs.
			session.setDeviceID((String) getRandomItem(deviceIDs));
			// OS name, version and model all come from this one group, so they stay consistent
			// with each other.
			JSONObject device = (JSONObject) getRandomItem(deviceGroups);
			session.setDeviceModel((String) getRandomItem((JSONArray) device.get(DEVICE_MODEL_LIST)));
			session.setDeviceOS((String) device.get(DEVICE_OS_NAME));
			session.setDeviceOSversion((String) getRandomItem((JSONArray) device.get(DEVICE_OS_VERSION_LIST)));
			// App name and version come from the same group, so a version always belongs to its
			// app.
			JSONObject app = (JSONObject) getRandomItem(appGroups);
			session.setMfpAppName((String) app.get(APP_NAME));
			session.setMfpAppVersion((String) getRandomItem((JSONArray) app.get(APP_VERSION_LIST)));
			// Duration falls between 5 seconds and just under 10 minutes, in milliseconds.
			session.setDuration(randLong(5000, 600000));
			
			// Set timestamp to be offset from current time by up to 10 days
			try {
				// 864000000 ms is 10 days; for example, a draw of 86400000 dates the session one
				// day before the reference time.
				session.setTimestamp(date.minusMillis(randInt(0, 864000000)).toDate());
			} catch (AnalyticArgumentException e) {
				// If the timestamp is rejected, the session is still added without it.
				e.printStackTrace();
			}
			// Every session is added, whether it ended by crash or by user.
			events.add(session);
		}
		
		// Returned as EventReport, so callers can mix these sessions with other report types.
		return events;
	}

	/**
	 * Appends 10 to 19 disabled definitions with random conditions, query types, event types and
	 * periods to alertDefinitions. It runs from the static block, and again from
	 * getAlertNotifications if the list is empty.
	 */
	protected static void createAlertDefinitions() {
		// Built with an anonymous subclass initializer; it is not read after creation.
		List<String> recommendedFields = new ArrayList<String>() {
			{
                add(CustomDataConstants.MAPPING_TYPE);
                add(MfpAppLogsConstants.MAPPING_TYPE);
                add(ServerLogsConstants.MAPPING_TYPE);
                add(ServerNetworkTransactionsConstants.MAPPING_TYPE);
                add(ServerPushNotificationsConstants.MAPPING_TYPE);
			}
		};
		
		// Stays null if the literal cannot be parsed, and the WebHook is then built with a null
		// URL.
		URL url = null;
		try {
			url = new URL("http://hostname.com:8080/path");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		// Headers passed to the shared webhook attached to every definition.
		Map<String,String> headers = new HashMap<String, String>() {
			{
				put("Content-Type", "application/json");
				put("custom-header","custom-value");
			}
		};
		// One WebHook instance is shared as the action of all generated definitions.
		WebHook hook = new WebHook("id", "webhook description", url, "user", "pass", WebHook.AuthType.BASIC, headers );
		
		// Every operator value can be chosen, including ones that getAdjustedThreshold leaves
		// unchanged.
		Condition.Operator[] ops = Condition.Operator.values();
		Input.QueryType[] qts = Input.QueryType.values();
		// Periods are 5, 10 and 15 minutes and one day, in milliseconds. All are whole minutes of
		// at least five, which keeps the minute step in getAlertNotifications above zero.
		Long[] periods = {300000L, 600000L, 900000L, 86400000L};
		String[] serverTerms = {"roundTripTime", "serverProcessingTime", "level"};
		// Level values used for COUNT queries.
		String[] values = {"ERROR", "FATAL"};

		// add random amount of AlertDefinitions to the list
		Random randGen = new Random();
		// The bound nextInt(10)+10 is drawn again on each test, so the number of definitions
		// varies from run to run.
		for(int i = 0; i < randGen.nextInt(10)+10; i++){
			Condition condition = new Condition();
			condition.setOperator((Condition.Operator) getRandomItem(ops));
			// Condition value is 1 to 99 under randInt's modulo.
			condition.setValue(randInt(1,100));
			Input input = new Input();
			input.setIndices(new String[]{"ralsalor"});
			input.setQueryType((Input.QueryType) getRandomItem(qts));
			input.setSource(new JSONObject());
			// Only AVG and COUNT get event types and a term; any other query type keeps only the
			// indices, query type and source.
			if(input.getQueryType() == Input.QueryType.AVG) {
				input.setEventTypes(new String[]{ServerNetworkTransactionsConstants.MAPPING_TYPE});
				// The offset of 1 limits the pick to the first two terms, so AVG terms are
				// roundTripTime or serverProcessingTime.
				input.setTerm((String) getRandomItem(serverTerms,1));
				// Half of AVG definitions also get one of the procedure names as their adapter
				// name.
				if(new Random().nextBoolean()) {
					String[] adapters = new String[] { "login", "checkout", "register", "com.ralsalor.adapters.rest.JSAdapterRestWrapper.loginGet" };
					input.setAdapterName((String) getRandomItem(adapters));
				}
			} else if(input.getQueryType() == Input.QueryType.COUNT) {
				String[] countEventTypes = {MfpAppLogsConstants.MAPPING_TYPE, ServerLogsConstants.MAPPING_TYPE};
				// A single event type, either client app logs or server logs, chosen at random.
				input.setEventTypes(new String[]{(String) getRandomItem(countEventTypes)});
				input.setTerm("level");
				if (input.getTerm().equals("level")){
					// COUNT definitions match an ERROR or FATAL level value.
					input.setValue((String) getRandomItem(values));
				}
			}
						
			Trigger trigger = new Trigger();
			// The period sets the minute step used later in getAlertNotifications.
			trigger.setPeriod((Long) getRandomItem(periods));
			trigger.setScheduleType(Trigger.ScheduleType.INTERVAL);
			AlertDefinition ad = new AlertDefinition();
			// Every generated definition is disabled.
			ad.setDisabled(true);
			// Keyed by the webhook ID "id", so all definitions share the same action key.
			ad.addAction(hook.getId(), hook);
			ad.setCondition(condition);
			ad.setCreatorUserID("creatorUserId");
			// The same UUID is reused in the message and title so they can be matched to the ID.
			String id = UUID.randomUUID().toString();
			ad.setId(id);			
			ad.setInput(input);
			ad.setMessage("Message for this AlertDefinition " + id);
			try {
				ad.setTimestamp(new Date());
				// Last-modified lies 1 ms to about 10 days after now, so it is never earlier than
				// the creation timestamp.
				ad.setLastModifiedTimestamp(new Date(System.currentTimeMillis() + new Random().nextInt(864000000) + 1)); // now + (0 to 10 days)
			} catch (AnalyticArgumentException e1) {
				e1.printStackTrace();
			}
			ad.setTitle("AlertDefinition name " + id);			
			ad.setTrigger(trigger);

			// Appends rather than replaces, so another call grows the list further.
			alertDefinitions.add(ad);
		}
	}
	
	/**
	 * Builds notifications for the day dayOffset days before today. Each definition fires on that
	 * day with about 30% chance, and then each time slot gets a notification with about 10%
	 * chance.
	 */
	protected static List<AlertNotification> getAlertNotifications(int dayOffset) {
		// Rebuilds definitions lazily if the list is empty.
		if(alertDefinitions == null || alertDefinitions.size() == 0) createAlertDefinitions();
		// Notifications from every definition go into one list in definition order.
		List<AlertNotification> alertNotifications = new ArrayList<AlertNotification>();
		// Midnight at the start of today in the default time zone, moved back dayOffset days.
		DateTime day = DateTime.now().withTimeAtStartOfDay().minusDays(dayOffset);
		// for each alert definition
		for(AlertDefinition def : alertDefinitions){
			
			// establish a rate of notifications an alert should object.  There will be one notification per period
			long interval = def.getTrigger().getPeriod() / 60000L;
			
			// randInt(0,10) gives 0 to 9, so values 0 to 2 pass, about 30%.
			if(randInt(0, 10) < 3){	// 30% chance we'll fire notifications for an alert
				// the other variable determines the percent chance we'll get an notifications per time slot
				boolean isRead;
				// number in nested ifs is percent chance that an alert will be marked read
				if(randInt(0, 10) < 3+dayOffset) isRead = true;
				else isRead = false;
				// Covers all 24 hours of the target day.
				for(int hour = 0; hour < 24; hour++){
					// For a 5-minute period the step is 5, giving 12 slots per hour; a one-day
					// period gives a step of 1440, so only minute 0 of each hour is tried.
					for(int minute = 0; minute < 60; minute+=interval){
						// Values 0 and 1 of 0 to 19 pass, about 10% per slot.
						if(randInt(0,20) < 2){  
							// Number of minutes away from current date
							DateTime currentDate = day.plusHours(hour).plusMinutes(minute).plusMillis(randInt(0, 60000));
							
							// Every notification for one definition shares the same read flag
							// chosen above.
							AlertNotification notif = new AlertNotification();
							notif.setRead(isRead);
							notif.setAlert(def);
							try {
								notif.setTimestamp(currentDate.toDate());
								// Offenders are recomputed for each notification, so each one
								// carries fresh random values.
								notif.setOffenders(getOffenders(def));
								alertNotifications.add(notif);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}			
		}
		// May be empty if no definition fired on that day.
		return alertNotifications;
	}

	/**
	 * Maps offender names to a value near the alert threshold, choosing names by the definition's
	 * first event type. Any exception while reading the definition leaves a single "app" offender
	 * with value 8.0.
	 */
	private static Map<String,Double> getOffenders(AlertDefinition def) {
		Map<String,Double> offenders = new HashMap<String,Double>();		
		try {
			// Only the first event type decides which offender names are used.
			String eventType = (String) def.getInput().getEventTypes().get(0);
			Condition.Operator op = def.getCondition().getOperator();
			// The integer condition value is widened to double for adjustment.
			double threshold = def.getCondition().getValue();
						
			if(eventType.equalsIgnoreCase(MfpAppLogsConstants.MAPPING_TYPE)) {
				// Each app group is included with 50% chance, under its name, a random version and
				// a new UUID.
				for (int i = 0; i < appGroups.size(); i++) {
					if (new Random().nextBoolean()){
						JSONObject appG = appGroups.get(i);
						String appName = (String) appG.get(APP_NAME);
						String ver = (String) getRandomItem((JSONArray) appG.get(APP_VERSION_LIST));
						String deviceId = UUID.randomUUID().toString();
						offenders.put(appName+" "+ver+" "+deviceId,getAdjustedThreshold(op, threshold));
					}
				}
				// Makes sure at least one offender exists when no group was picked.
				if (offenders.size() == 0) offenders.put("Stargazer App 3.0 "+UUID.randomUUID().toString(),getAdjustedThreshold(op, threshold));
			}
			else if (eventType.equalsIgnoreCase(ServerNetworkTransactionsConstants.MAPPING_TYPE)) {
				// Uses the protected-resource URLs as offender names.
				for (String res : resources.keySet()) {
					if (new Random().nextBoolean()) offenders.put(res, getAdjustedThreshold(op, threshold));
				}
				// Fallback name when no resource was picked.
				if (offenders.size() == 0) offenders.put("http://sugartreats.com/chocolate",getAdjustedThreshold(op, threshold));
			}
			else if (eventType.equalsIgnoreCase(ServerLogsConstants.MAPPING_TYPE)) {
				// Uses the configured server addresses as offender names.
				for (String server : servers) {
					if (new Random().nextBoolean()) offenders.put(server, getAdjustedThreshold(op, threshold));
				}
				// Fallback address when no server was picked.
				if (offenders.size() == 0) offenders.put("203.0.113.5",getAdjustedThreshold(op, threshold));
			}
			else {
				// Any other event type yields one generic offender.
				offenders.put("app", getAdjustedThreshold(op, threshold));
			}
		}
		catch(Exception e) {
			// Adds the fallback only if nothing was stored before the exception.
			if (offenders.size() == 0) offenders.put("app",8.0);
		}

		return offenders;
	}
	
	/**
	 * Moves the threshold by 1 to 9 in the direction that would trigger the operator, then clamps
	 * at zero. For example, GT with 50 and adj 4 gives 54, while LT with 3 and adj 7 gives -4,
	 * which is clamped to 0.0.
	 */
	private static double getAdjustedThreshold(Condition.Operator op, double threshold) {
		// adjust the threshold slightly
		int adj = randInt(1,10);
		switch (op) {
		case LT:
		case LTE:
			threshold -= adj;
			break;
		case GTE:
		case GT:
			threshold += adj;
			break;
		// Other operators return the threshold unchanged.
		default:
		}		
		return threshold < 0.0?0.0:threshold;
	}
	
	/**
	 * Appends 50 random client log objects with level, message, package and a metadata object,
	 * built from the given pools.
	 */
	protected static void addClientLogMessages(
			String[] messages, 
			String[] packageNames,
			String[] logFileNames,
			String[] methods,
			Integer[] lines,
			JSONArray[] stacktraces
			) {
		Level[] levels = Level.values();
		int numClientLogMessages = 50;
		for(int i = 0; i < numClientLogMessages; i++) {
			JSONObject logObj = new JSONObject();
			// Level is stored by its toString form.
			logObj.put("level", getRandomItem(levels).toString());
			logObj.put("msg", getRandomItem(messages));
			logObj.put("pkg", getRandomItem(packageNames));
			JSONObject metadata = new JSONObject();
			// Metadata keys begin with a dollar sign.
			metadata.put("$line", getRandomItem(lines));
			metadata.put("$method", getRandomItem(methods));
			metadata.put("$file", getRandomItem(logFileNames));
			// Stores a parsed stack-trace array, or null if its parse failed.
			metadata.put("$stacktrace", getRandomItem(stacktraces));
			logObj.put("metadata", metadata);
			clientLogs.add(logObj);
		}
	}
	
	/**
	 * Appends 50 random server log objects to serverLogs.
	 */
	protected static void addServerLogMessages(
			String[] messages, 
			String[] packageNames,
			String[] logFileNames,
			String[] methods,
			Integer[] lines,
			String[] loggerNames,
			Long[] threadIDs,
			JSONArray[] stacktraces,
			String[] stacktraceMessages
			) {
		Level[] levels = Level.values();
		int numServerLogs = 50;
		for(int i = 0; i < numServerLogs; i++) {
			JSONObject logObj = new JSONObject();
			logObj.put("level", getRandomItem(levels).toString());
			logObj.put("message", getRandomItem(messages));
			logObj.put("sourceMethodName", getRandomItem(methods));
			String sourceClass = (String) getRandomItem(packageNames);
			// Keeps the file name up to its first dot; for example, "com.company.thing" and
			// "Harry.java" give "com.company.thing.Harry".
			sourceClass += "." + ((String) getRandomItem(logFileNames)).split("\\.")[0];
			logObj.put("sourceClass", sourceClass);
			logObj.put("loggerName", getRandomItem(loggerNames));
			logObj.put("threadID", getRandomItem(threadIDs));
			// The same JSONArray instances are shared between client and server logs.
			logObj.put("stacktrace", getRandomItem(stacktraces));
			logObj.put("stacktraceMessage", getRandomItem(stacktraceMessages));
			serverLogs.add(logObj);
		}
		
	}

	/**
	 * Appends a single server log holding only level and message, without the source or thread
	 * fields.
	 */
	protected static void addServerLogMessage(Level level, String message) {
		JSONObject logObj = new JSONObject();
		logObj.put("level", level.toString());
		logObj.put("message", message);
		serverLogs.add(logObj);
	}
	
	/**
	 * Appends 12 random wifi connections; MAC and SSID are drawn independently.
	 */
	protected static void addWifiConnection(
			String[] wifiNames,
			String[] wifiMacs
	) {
		int numConnections = 12;
		for (int i = 0; i < numConnections; i++) {
			JSONObject wifiConnection = new JSONObject();
			wifiConnection.put("wifiConnectedMAC", getRandomItem(wifiMacs));
			wifiConnection.put("wifiConnectedSSID", getRandomItem(wifiNames));
			// Timestamps are random milliseconds between the static bounds.
			wifiConnection.put("timestamp", getTimestamp());
			wifiConnections.add(wifiConnection);
		}
	}

	/**
	 * Gets the device information given a device ID. This function should be
	 * called so that the same device information is always provided for a 
	 * specific device ID.
	 * 
	 * @param deviceID UUID string identifying this device
	 * @return a DeviceContext instance
	 */
	protected DeviceContext getDeviceInformationFromID(String deviceID) {
		// If we haven't seen the device before, assign information
		// that we haven't assigned to any other device.
		DeviceContext context = deviceMap.get(deviceID);
		// Device data comes from random draws, so two different IDs can end up with the same OS
		// and model.
		if (context == null) {
			Devices device = new Devices();
			// A new user ID is created once per device, so later lookups return the same user.
			String userID = UUID.randomUUID().toString();
			
			// Now we can use pre-defined properties from the architecture. 
			// Pick a model of device.
			JSONObject deviceGroup = (JSONObject) getRandomItem(deviceGroups);
			String deviceOS = (String) deviceGroup.get(DEVICE_OS_NAME);
			// Version and model come from the group chosen above, so they match the OS.
			String deviceOSVersion = (String) getRandomItem((JSONArray) deviceGroup.get(DEVICE_OS_VERSION_LIST));
			String deviceModel = (String) getRandomItem((JSONArray) deviceGroup.get(DEVICE_MODEL_LIST));
			// Shares the group's crash-log array rather than a copy.
			JSONArray crashLogs = (JSONArray) deviceGroup.get(CRASH_LOGS);
			
			// Assign aspects of the device
			device.setDeviceID(deviceID);
			device.setDeviceOS(deviceOS);
			device.setDeviceOSversion(deviceOSVersion);
			device.setDeviceModel(deviceModel);
			
			// Store our device to make sure that it is referenced
			// the same way for consistency
			context = new DeviceContext(device, userID, crashLogs);
			// Caching here makes later lookups for this ID return this same context until reset
			// clears the map.
			deviceMap.put(deviceID, context);
		}
		return context;
	}
	
	/**
	 * Wraps common values and a device log array under the "ralsalor_data" and "client_logs"
	 * keys. getTimestamp always throws, so callers must not ask this report for a time.
	 */
	protected static class RawMfpAppLogs implements EventReport {
		
		/**
		 * The constructor replaces both default instances, so null arguments are stored as null.
		 */
		private JSONObject commonValues 	= new JSONObject();
		private JSONArray deviceLogsArray 	= new JSONArray();
		
		public RawMfpAppLogs(JSONObject commonValues, JSONArray deviceLogsArray) {
			this.commonValues = commonValues;
			this.deviceLogsArray = deviceLogsArray;
		}
		
		/**
		 * Builds a new wrapper on each call, but it refers to the same inner objects.
		 */
		public JSONObject toJSONObject() {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ralsalor_data", this.commonValues);
			jsonObject.put("client_logs", this.deviceLogsArray);
			return jsonObject;
		}
		/**
		 * A fixed app ID for every instance.
		 */
		public String getAppID() {
			return "ralsalor";
		}
		public Date getTimestamp() {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Holds one generated session's app, device, session ID, start time and server address, with a
	 * client ID created once per context.
	 */
	protected static class SessionContext {
		
		public String appName;
		public String appVersion;
		public String sessionID;
		public DeviceContext deviceContext;
		public Long timestamp;
		public String serverIPAddress;
		public String clientId;
		
		/**
		 * The timestamp is the session start in milliseconds; a null value makes
		 * getTimeWithinSession throw on unboxing.
		 */
		public SessionContext(DeviceContext deviceContext, String appName, String appVersion, String sessionID, Long timestamp, String serverIPAddress) {
			this.appName = appName;
			this.appVersion = appVersion;
			this.sessionID = sessionID;
			this.deviceContext = deviceContext;
			this.timestamp = timestamp;
			this.serverIPAddress = serverIPAddress;
			// Each new context gets a new client ID, separate from the session ID.
			this.clientId = UUID.randomUUID().toString();
		}
		
		/**
		 * Returns the start plus 0 to just under 5 minutes, so events fall shortly after the
		 * session begins.
		 */
		public Date getTimeWithinSession() {
			return new Date(timestamp + randLong(0, 300000));
		}
		
	}
	
	/**
	 * Per-device state kept in deviceMap, including the push-subscription flags.
	 */
	protected static class DeviceContext {
		
		public Devices device;
		public String userID;
		/**
		 * Drawn once per device, so whether a device should subscribe stays fixed for its
		 * lifetime.
		 */
		public boolean shouldSubscribeForPush;
		/**
		 * Starts false for every new context.
		 */
		public boolean hasSubscribedForPush;
		public JSONArray crashLogs;
		
		public DeviceContext(Devices device, String userID, JSONArray crashLogs) {
			super();
			this.device = device;
			this.userID = userID;
			this.crashLogs = crashLogs;
			this.shouldSubscribeForPush = LoadHelper.randBool();
			this.hasSubscribedForPush = false;
		}
		
	}
	
	/**
	 * Holds a tracking ID for one request.
	 */
	protected static class RequestContext {
		
		public String trackingID;
		
		public RequestContext(String trackingID) {
			this.trackingID = trackingID;
		}
		
	}
	
	/* ==================
	 *   HELPER METHODS
	 * ==================
	 */
	
	/** 
	 * Defines a list of known Custom Data components for our data set. 
	 * 
	 * @param key key value used to define these Custom Data components
	 * @param values different values used for the given key 
	 */
	public static void addCustomData(String key, String[] values) {
		// Values are stored as a JSONArray under the shared custom keys.
		JSONObject group = new JSONObject();
		group.put(CUSTOM_KEY, key);
		group.put(CUSTOM_VALUES_LIST, stringArrayToJSONArray(values));
		customData.add(group);
	}
	
	/** 
	 * Defines a list of known adapters for our data set. 
	 * 
	 * @param adapterName adapter name
	 * @param procedures different procedures used for this adapter
	 */
	public static void addAdapterGroup(String adapterName, String[] procedures) {
		// Stored in adapterGroups even though the local name says app group.
		JSONObject appGroup = new JSONObject();
		appGroup.put(ADAPTER_NAME, adapterName);
		appGroup.put(PROCEDURE_NAME_LIST, stringArrayToJSONArray(procedures));
		adapterGroups.add(appGroup);
	}
	
	/** 
	 * Defines a list of known app groups for our data set. 
	 * 
	 * @param appVersions different versions of the app
	 */
	public static void addAppGroup(String appName, String[] appVersions) {
		// Readers depend on APP_NAME and APP_VERSION_LIST being set as here.
		JSONObject appGroup = new JSONObject();
		appGroup.put(APP_NAME, appName);
		appGroup.put(APP_VERSION_LIST, stringArrayToJSONArray(appVersions));
		appGroups.add(appGroup);
	}
	/** 
	 * Defines a list of known device groups for our data set. 
	 * 
	 * @param deviceOS OS type for this group
	 * @param deviceOSVersions different device OS versions
	 * @param deviceModels different device models
	 */
	public static void addDeviceGroup(String deviceOS, String[] deviceOSVersions, String[] deviceModels, JSONArray crashLogs) {
		// All four keys are set, so readers can cast each one without a null check.
		JSONObject deviceGroup = new JSONObject();
		deviceGroup.put(DEVICE_OS_NAME, deviceOS);
		deviceGroup.put(DEVICE_OS_VERSION_LIST, stringArrayToJSONArray(deviceOSVersions));
		deviceGroup.put(DEVICE_MODEL_LIST, stringArrayToJSONArray(deviceModels));
		deviceGroup.put(CRASH_LOGS, crashLogs);
		deviceGroups.add(deviceGroup);
	}
	
	/** 
	 * Defines a list of known security groups for our data set. 
	 * 
	 * @param realmName realm name
	 * @param loginModule realm's login module
	 * @param loginModuleName realm's login module name
	 * @param authenticatorName realm's authenticator
	 */
	protected static void addSecurityGroup(String realmName, String loginModule, String loginModuleName, String authenticatorName) {
		// Field names are literal strings, not shared constants.
		JSONObject securityGroup = new JSONObject();
		securityGroup.put("realmName", realmName);
		securityGroup.put("loginModule", loginModule);
		securityGroup.put("loginModuleName", loginModuleName);
		securityGroup.put("authenticator", authenticatorName);
		securityGroups.add(securityGroup);
	}
	
	
	/** 
	 * Defines a list of known protected resources for our data set. 
	 * 
	 * @param resourceURL URL protected by the given security group
	 * @param securityGroup security group that matches (protects) the resourceURL
	 */
	protected static void addProtectedResource(String resourceURL, JSONObject securityGroup) {
		// A URL can collect several security groups, because repeated calls append to the same
		// list.
		ArrayList<JSONObject> securityGroupArray = resources.get(resourceURL);
		if(securityGroupArray == null) {
			securityGroupArray = new ArrayList<JSONObject>();
			resources.put(resourceURL, securityGroupArray);
		}
		securityGroupArray.add(securityGroup);
	}
	
	/** 
	 * Defines a list of known push notifications for our data set. 
	 * 
	 * @param notificationMessages different messages to use for notifications
	 * @param mediators different mediators used for notification distribution
	 * @param destinations different intended destinations for notifications
	 */
	protected static void addPushNotifications(String[] notificationMessages, String[] mediators, String[] destinations) {
		// Always 25 notifications per call, appended to the shared list.
		int numNotifications = 25;
		for (int i = 0; i < numNotifications; i++) {
			JSONObject newNoti = new JSONObject();
			newNoti.put("messageText", getRandomItem(notificationMessages));
			// Every notification in a batch gets the current time, so timestamps are nearly equal.
			newNoti.put("messagePushTimestamp", System.currentTimeMillis());
			// Each platform count is 100 to 9999.
			newNoti.put("notificationCountAndroid", randLong(100, 10000));
			newNoti.put("notificationCountIOS", randLong(100, 10000));
			newNoti.put("notificationCountWeb", randLong(100, 10000));
			newNoti.put("notificationCountWindows", randLong(100, 10000));
			newNoti.put("senderID", UUID.randomUUID().toString());
			newNoti.put("mediator", getRandomItem(mediators));
			// 15% of the time, add a destination number as well
			if(new Random().nextDouble() < 0.15) {
				newNoti.put("destNumber", getRandomItem(destinations));
			}
			pushNotifications.add(newNoti);
		}
	}
	
	/**
	 * Copies each string into a new JSONArray in order; an empty array gives an empty JSONArray.
	 */
	public static JSONArray stringArrayToJSONArray(String[] array) {
		JSONArray jsonArray = new JSONArray();
		for(String s : array) {
			jsonArray.add(s);
		}
		return jsonArray;
	}
	
	/**
	 * Picks a uniform index; an empty list throws IllegalArgumentException from nextInt.
	 */
	public static <T> T getRandomItem(java.util.List<T> list) {
		int randomIndex = new Random().nextInt(list.size());
		return list.get(randomIndex);
	}
	
	/**
	 * Same as the list version, for raw JSONArray contents.
	 */
	public static Object getRandomItem(JSONArray list) {
		int randomIndex = new Random().nextInt(list.size());
		return list.get(randomIndex);
	}
	
	/**
	 * Offset 0 lets any element be picked.
	 */
	public static <T> T getRandomItem(T[] list) {
		return getRandomItem(list, 0);
	}
	
	/**
	 * Only indexes 0 through length minus offset minus 1 can be picked; for example, length 3 with
	 * offset 1 picks index 0 or 1.
	 */
	public static <T> T getRandomItem(T[] list, int offset) {
		int randomIndex = new Random().nextInt(list.length-offset);
		return list[randomIndex];
	}
	
	/**
	 * Folds a random long into a span of max minus min and adds min; for example, randLong(5000,
	 * 600000) gives about 5000 to 599999. Equal bounds throw ArithmeticException.
	 */
	public static long randLong(long min, long max) {
		return (Math.abs(new Random().nextLong()) % (max-min)) + min;
	}
	
	/**
	 * Same scheme for ints: randInt(0,100) normally gives 0 to 99, so "< 10" is about 10%. Equal
	 * bounds throw ArithmeticException.
	 */
	public static int randInt(int min, int max) {
		return (Math.abs(new Random().nextInt()) % (max-min)) + min;
	}
	
	/**
	 * Each call uses a new Random instance.
	 */
	public static boolean randBool() {
		return new Random().nextBoolean();
	}
	
	/**
	 * Returns now shifted by offset days, hours or minutes, in epoch milliseconds. Any other unit
	 * returns the current time unchanged.
	 */
	public static Long getDateOffset(String timeUnit, int offset) {
		
	    // Set current time
		Date currentDate = new Date();
		Calendar cal = Calendar.getInstance();
		// In UTC, adding a day always moves exactly 24 hours, because UTC has no daylight-saving
		// shifts.
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(currentDate);

		if (timeUnit.equals("day")) {
			cal.add(Calendar.DATE, offset);
		}
		else if (timeUnit.equals("hour")) {
			cal.add(Calendar.HOUR_OF_DAY, offset);
		}
		else if (timeUnit.equals("minute")) {
			cal.add(Calendar.MINUTE, offset);
		}
		// Epoch milliseconds do not depend on the calendar's time zone.
		return cal.getTimeInMillis();
		
	}
	
	/**
	 * Uniform between the two bounds fixed at class load, so timestamps range from 60 days before
	 * load to 60 days after.
	 */
	public static Long getTimestamp() {
		return randLong(earliestEventTime, latestEventTime);
	}

}
