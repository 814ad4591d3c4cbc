package com.ibm.mobile.analytics.sdk;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticEventThread;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsDataStore;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsUtils;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.internal.TimeBasedUUIDGenerator;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition;
import com.ibm.mobile.analytics.sdk.model.AnalyticsConfiguration;
import com.ibm.mobile.analytics.sdk.model.CustomCharts;
import com.ibm.mobile.analytics.sdk.model.CustomData;
import com.ibm.mobile.analytics.sdk.model.Devices;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.model.MfpAppLogs;
import com.ibm.mobile.analytics.sdk.model.MfpAppPushAction;
import com.ibm.mobile.analytics.sdk.model.MfpAppSession;
import com.ibm.mobile.analytics.sdk.model.MobileUsers;
import com.ibm.mobile.analytics.sdk.model.ServerDataAction;
import com.ibm.mobile.analytics.sdk.model.ServerDataTotals;
import com.ibm.mobile.analytics.sdk.model.ServerLogs;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.sdk.model.ServerPushNotifications;
import com.ibm.mobile.analytics.sdk.model.ServerPushSubscriptions;
import com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AnalyticsSDK {

	private static final String CLASS_NAME = AnalyticsSDK.class.getName();
	private static final Logger logger = Logger.getLogger(AnalyticsSDK.class.getName(), "com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle");	
	protected static final String ES_INDEX_KEY = "__id";
	
	protected static final String CREDENTIAL_DEVICE = "imf.device";
	protected static final String CREDENTIAL_USER = "imf.user";
	protected static final String CREDENTIAL_APP = "imf.application";
	protected static final String CREDENTIAL_ANALYTICS = "imf.analytics";
	
	private static final String CREDENTIAL_DEVICE_ID = "id";
	private static final String CREDENTIAL_DEVICE_MODEL = "model";
	private static final String CREDENTIAL_DEVICE_PLATFORM = "platform";
	private static final String CREDENTIAL_OS_DEVICE_VERSION = "osVersion";

	private static final String CREDENTIAL_USER_ID = "id";
	private static final String CREDENTIAL_USER_DISPLAY_NAME = "displayName";
	private static final String CREDENTIAL_USER_AUTH_BY = "authBy";

	private static final String CREDENTIAL_APP_NAME = "id";
	private static final String CREDENTIAL_APP_VERSION = "version";
	public static final String ANALYTICS_VERSION_HEADER = "x-mfp-analytics-version";
	protected static final String NO_DEVICEID_DOCUMENT_NAME = "NODEVICE";
	
	protected AnalyticEventThread analyticThread;
	protected AnalyticsDataStore analyticsDataStore = null;
	protected int maximumEventQueueDepth = 10000;
	protected int mimimumEventQueueDepth = 200;
	
	protected Queue<EventReportContext> eventQueue;
	
	public static enum ConfigurationKey {
		IGNORE_CustomData,
		IGNORE_MfpAppLogs,
		IGNORE_MfpAppPushAction,
		IGNORE_ServerDataAction,
		IGNORE_ServerDataTotals,
		IGNORE_ServerLogs,
		IGNORE_ServerNetworkTransactions,
		IGNORE_ServerPushNotifications,
		IGNORE_ServerPushSubscriptions,
		IGNORE_CustomCharts,
		IGNORE_Devices,
		IGNORE_MobileUsers,
		IGNORE_MfpAppSession,
		DEFAULT_Tenant;
		
		public static ConfigurationKey fromString(String s) {
			try {
				if (s == null) {
				return null;
				}
				return ConfigurationKey.valueOf(s);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}
	
	protected Map<ConfigurationKey, String> configuration = new HashMap<ConfigurationKey, String>();
	
	public static enum CredentialKey {
		CredentialDeviceId,
		CredentialDeviceModel,
		CredentialDeviceOS,
		CredentialDeviceOSVersion,
		CredentialUserId,
		CredentialUserDisplayName,
		CredentialUserAuthBy,
		CredentialAppName,
		CredentialAppVersion
	}
	
	private static class InternalAnalyticCallback implements AnalyticCallback {
		public void handleSuccess(JSONArtifact event) {
			logger.fine("Successfully reported " + event.toString());
		}

		public void handleError(JSONArtifact event, Exception e) {
			try {
				logger.fine("Failed to report " + (event.serialize()) + " due to " +  ((e == null)? "unknown reason" : e.getMessage()));
			} catch (IOException f) {
				logger.fine("Failed to report an event, and we could not serialize it to report it in this debug output.");
			}
		}

		public void handleIgnored(JSONArtifact event) {
			logger.fine("Event report dropped " + event.toString());
		}	
	}
	
	protected AnalyticsSDK(AnalyticsDataStore storePlugin) {
		if (storePlugin == null) {
			throw new IllegalArgumentException(MobileAnalyticsResourceBundle.getString("MSAN017E"));
		} else {
			analyticsDataStore = storePlugin;
		}
		eventQueue = new ConcurrentLinkedQueue<EventReportContext>();
		initThreads(analyticsDataStore);		
	}
	
	
	protected AnalyticsSDK(AnalyticsDataStore storePlugin, Map<ConfigurationKey, String> configuration) {
		this(storePlugin);
		if (configuration != null) {
			this.configuration = configuration;
		}
	}
	
	/**
	 * Create an instance of AnalyticsSDK related to the given storage plug-in.
	 * Each instance of AnalyticsSDK owns it's own thread.  Thread resource is made available after object has expired.
	 * @param storePlugin The specific implementation of AnalyticsDataStore to use.
	 * @return AnalyticSDK instance
	 */
	public static AnalyticsSDK createInstance(AnalyticsDataStore storePlugin) {
		return new AnalyticsSDK(storePlugin);
	}
	
	public static AnalyticsSDK createInstance(AnalyticsDataStore storePlugin, Map<ConfigurationKey, String> configuration) {
		return new AnalyticsSDK(storePlugin, configuration);
	}
	
	protected void initThreads(AnalyticsDataStore analyticsRepository) {
		analyticThread = new AnalyticEventThread(this, analyticsRepository);
		analyticThread.setDaemon(true);
		analyticThread.start();
	}

	
	/**
	 * Report an event to the Analytics SDK to be processed and persisted.  A callback is used to indicate success or failure.  If failure,
	 * the callback reports the failed document.
	 * @param event A valid EventReport subtype (CustomData, Devices etc.)
	 * @param callback A valid AnalyticCallback to be called when the event is persistd or fails to persist.
	 * @throws InvalidEventException Thrown if the event is invalid based on the EventReport subtype provided.
	 */
	public void reportEvent(EventReport event, AnalyticCallback callback) throws InvalidEventException {
		EventReportContext analyticEvent = new EventReportContext(event, callback);
		doReportEvent(analyticEvent);
	}
	
	/**
	 * Report an event to the Analytics SDK to be processed and persisted.  A generic callback is used to indicate success or failure.  If failure,
	 * the callback reports the failed document.
	 * @param event A valid EventReport subtype (CustomData, Devices etc.)
	 * @throws InvalidEventException Thrown if the event is invalid based on the EventReport subtype provided.
	 */
	public void reportEvent(EventReport event) throws InvalidEventException {
		reportEvent(event, new InternalAnalyticCallback());
	}
	
	/**
	 * Report an EventReport that has already been encapsulated with an AnalyticCallback.
	 * @param eventContext The event together with its callback
	 * @throws InvalidEventException Thrown if the event is invalid based on the EventReport subtype provided.
	 */
	public void reportEvent(EventReportContext eventContext) throws InvalidEventException {
		doReportEvent(eventContext);
	}
	
	public void setConfiguration(Map<ConfigurationKey, String> configuration) {
		this.configuration = configuration;
	}
	
	/**
	 * Validate the event, then add it to the event pool to be sent to the analytic repository.
	 * @param eventContext
	 * @throws InvalidEventException
	 */
	protected void doReportEvent(EventReportContext eventContext) throws InvalidEventException {
		if (eventContext == null) {
			throw new IllegalArgumentException(MobileAnalyticsResourceBundle.getString("MSAN016E"));
		}
		EventReport event = eventContext.getOriginalEvent();
		
		boolean drop = false;
		
		if ("true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_CustomData)) && event instanceof CustomData ||
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_MfpAppLogs)) && event instanceof MfpAppLogs||
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_MfpAppPushAction)) && event instanceof MfpAppPushAction|| 
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_ServerDataAction)) && event instanceof ServerDataAction||
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_ServerDataTotals)) && event instanceof ServerDataTotals||
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_ServerLogs)) && event instanceof ServerLogs||
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_ServerNetworkTransactions)) && event instanceof ServerNetworkTransactions||
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_ServerPushNotifications)) && event instanceof ServerPushNotifications||
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_ServerPushSubscriptions)) && event instanceof ServerPushSubscriptions||
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_CustomCharts)) && event instanceof CustomCharts||
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_Devices)) && event instanceof Devices||
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_MobileUsers)) && event instanceof MobileUsers||
				"true".equalsIgnoreCase(configuration.get(ConfigurationKey.IGNORE_MfpAppSession)) && event instanceof MfpAppSession
				) {
			drop = true;
		}
		if (drop) {
			AnalyticCallback callback = eventContext.getCallback();
			if (callback != null) {
				logger.fine("Event dropped because your configuration actively ignores this data type: " + event.getClass().getSimpleName());
				callback.handleIgnored(event.toJSONObject());
				return;
			}
		}
		validateRequiredProperties(event);
		String docID = null;
		if (event instanceof MobileUsers) {
			MobileUsers user = (MobileUsers) event;
			docID = user.getUserID();
			String deviceID = user.getDeviceID();
			if (deviceID  == null || deviceID.trim().equals("")) {
				deviceID = NO_DEVICEID_DOCUMENT_NAME;
			}
			docID = docID + "_" + deviceID;
			docID = docID + "_" + user.getMfpAppName();
			docID = docID + "_" + user.getMfpAppVersion();
			eventContext.setDocumentID(docID);
		} else if (event instanceof Devices) {
			Devices device = (Devices) event;
			docID = device.getDeviceID();
			docID = docID + "_" + device.getMfpAppName();
			docID = docID + "_" + device.getMfpAppVersion();
			eventContext.setDocumentID(docID);
		} else if (event instanceof ServerNetworkTransactions) {
			ServerNetworkTransactions transaction = (ServerNetworkTransactions) event;
			docID = transaction.getTrackingID();
			eventContext.setDocumentID(docID);
			eventContext.setUpsert(true);
		} else if(event instanceof AlertDefinition) {
			eventContext.setDocumentID(((AlertDefinition)event).getId());
		}
		doQueueEvent(eventContext);
	}
	
	private void doQueueEvent(EventReportContext eventContext) {
		synchronized (eventQueue) {
			if (eventQueue.size() >= getMaxiumEventQueueDepth()) {
				logger.fine("The maximum event queue depth of " + getMaxiumEventQueueDepth() + "has been reached.  The oldest event is being removed and will not be sent to the analytics repository");
				EventReportContext droppedEvent = eventQueue.poll();
				if (droppedEvent != null) {
					ArrayList<EventReportContext> droppedEventList = new ArrayList<EventReportContext>();
					droppedEventList.add(droppedEvent);
					Exception ex = new Exception("Event dropped because queue full");
					AnalyticEventThread.callCallback(droppedEventList, ex);
				}
			}
			eventQueue.add(eventContext);
		}
	
		if (analyticThread != null) {
			synchronized (analyticThread.THREAD_WAIT) {
				analyticThread.THREAD_WAIT.notifyAll();
			}
		}
	}
	
	/**
	 * Validate the event contains everything required before sending to the repository.  Throw an exception if not.
	 * @param event
	 * @throws InvalidEventException
	 */
	private void validateRequiredProperties(EventReport event) throws InvalidEventException {
		if (event == null) {
			throw new InvalidEventException(MobileAnalyticsResourceBundle.getString("MSAN014E"));
		} else {
			boolean isValid = true;
			ArrayList<String> missingKeys = new ArrayList<String>();
			if(!(event instanceof Devices) && !(event instanceof MobileUsers) && !(event instanceof AnalyticsConfiguration)) {
				try {
					if (event.getTimestamp() ==  null) {
						isValid = false;
						missingKeys.add("timestamp");
					} 
				} catch (UnsupportedOperationException e) {
					//We can eat this. Not all objects have timestamps
				}
			}
			if (event.getAppID() ==  null || event.getAppID().trim().equals("")) {
				isValid = false;
				missingKeys.add("appID");
			}
			if (event instanceof MobileUsers) {
				MobileUsers mobileUser = (MobileUsers) event;
				if (mobileUser.getUserID() == null|| mobileUser.getUserID().trim().equals("")) {
					isValid = false;
					missingKeys.add("userID");
				}
				if (mobileUser.getDeviceID() != null && mobileUser.getDeviceID().trim().equals("")) {
					mobileUser.setDeviceID(null); //Wipe this out so we can use it for the upsert ID. If this is an empty string we have a problem.
				}
				if (mobileUser.getMfpAppName() == null|| mobileUser.getMfpAppName().trim().equals("")) {
					isValid = false;
					missingKeys.add("mfpAppName");
				}
				if (mobileUser.getMfpAppVersion() == null|| mobileUser.getMfpAppVersion().trim().equals("")) {
					isValid = false;
					missingKeys.add("mfpAppVersion");
				}
			} else if (event instanceof ServerNetworkTransactions) {
				ServerNetworkTransactions transaction = (ServerNetworkTransactions) event;
				String trackingid = transaction.getTrackingID();
				if (trackingid == null|| trackingid.trim().equals("")) {
					isValid = false;
					missingKeys.add("trackingID");
				}
			} else if (event instanceof Devices) {
				Devices transaction = (Devices) event;
				String deviceid = transaction.getDeviceID();
				if (deviceid == null|| deviceid.trim().equals("")) {
					isValid = false;
					missingKeys.add("deviceID");
				}
				if (transaction.getMfpAppName() == null|| transaction.getMfpAppName().trim().equals("")) {
					isValid = false;
					missingKeys.add("mfpAppName");
				}
				if (transaction.getMfpAppVersion() == null|| transaction.getMfpAppVersion().trim().equals("")) {
					isValid = false;
					missingKeys.add("mfpAppVersion");
				}
			}
			if (!isValid) {
				throw new InvalidEventException(MobileAnalyticsResourceBundle.getString("MSAN015E", event.getClass().getSimpleName(), missingKeys.toString()));
			}
		}
	}
	
	
	protected int getMaxiumEventQueueDepth() {
		return maximumEventQueueDepth;
	}
	
	public int getMinimumEventQueueDepth() {
		return mimimumEventQueueDepth;
	}
	
	public void setMinimumEventQueueDepth(int minimumDepth) {
		if (minimumDepth > 0) {
			mimimumEventQueueDepth = minimumDepth;
		}
	}
	
	public ArrayList<EventReportContext> getAnalyticEvents() {
		ArrayList <EventReportContext> eventList = new ArrayList<EventReportContext>();
		int size = this.eventQueue.size();
		for (int i = 0; i < size; i++) {
			EventReportContext event = eventQueue.poll();
			if (event == null) {
				break;
			}
			eventList.add(event);
		}
		return eventList;
	}

	public int getAnalyticEventListSize(){
		return eventQueue.size();
	}

	/**
	 * Pass in the HttpServletRequest to be used to create the network timing event.
	 * This is to be used in conjunction with recordAndReportOutboundNetworkResponseEvent
	 * @param req HttpServletRequest from container that is being serviced
	 * @return A context object to be used with recordAndReportOutboundNetworkResponseEvent
	 */
	public AnalyticNetworkContext recordInboundNetworkRequest(HttpServletRequest req) {
		return recordInboundNetworkRequest(req,null);
	}
	
	/**
	 * Pass in the HttpServletRequest to be used to create the network timing event.
	 * This is to be used in conjunction with recordAndReportOutboundNetworkResponseEvent
	 * @param req HttpServletRequest from container that is being serviced
	 * @param authCredentials the authentication credentials contained in JSON, may be null
	 * @return A context object to be used with recordAndReportOutboundNetworkResponseEvent
	 */
	public AnalyticNetworkContext recordInboundNetworkRequest(HttpServletRequest req, JSONObject authCredentials) {
		AnalyticNetworkContext context = new AnalyticNetworkContext(req);
		context.setInboundTimestamp();
		context.setCredentials(authCredentials);
		return context;
	}

	/**
	 * Once the network request is completed, call this to record the time of completion and report the event
	 * This is to be used in conjunction with recordInboundNetworkRequest
	 * @param context The context returned by recordInboundNetworkRequest
	 */
	public void recordAndReportOutboundNetworkResponseEvent(AnalyticNetworkContext context) {
		context.setOutboundTimestamp();
		ServerNetworkTransactions event = context.getReportObject(this);
		fillEventFromAuthToken(event, context.credentials);
		if (!AnalyticsUtils.isOnBluemix()) {
			event.setAppID("ralsalor");
		}
		try {
			reportEvent(event, new InternalAnalyticCallback());
		} catch (InvalidEventException e) {
			logger.logp(Level.SEVERE, CLASS_NAME, "recordAndReportOutboundNetworkResponseEvent", "Failed to report " + ServerNetworkTransactions.class.getSimpleName(), e);
		}
	}
	
	public static String extractGlobalTrackingId(HttpServletRequest req) {
		String returnVal = null;
		if (req !=  null) {
			returnVal =  req.getHeader("x-wl-analytics-tracking-id");
		}
		return returnVal;
	}
	
	protected static String extractValueFromCredential(CredentialKey key, JSONObject credentialObject) {
		String returnVal = null;
		if (credentialObject == null || key == null) {
			return returnVal;
		}
		JSONObject deviceInfo = (JSONObject)credentialObject.get(CREDENTIAL_DEVICE);
		JSONObject userInfo = (JSONObject)credentialObject.get(CREDENTIAL_USER);
		JSONObject appInfo = (JSONObject)credentialObject.get(CREDENTIAL_APP);
		JSONObject analyticsInfo = (JSONObject)credentialObject.get(CREDENTIAL_ANALYTICS);
		switch (key) {
		case CredentialDeviceId:
			returnVal = getPropertyValue(deviceInfo, CREDENTIAL_DEVICE_ID);
			break;
		case CredentialDeviceModel:
			returnVal = getPropertyValue(deviceInfo, CREDENTIAL_DEVICE_MODEL);
			break;
		case CredentialDeviceOS:
			returnVal = getPropertyValue(deviceInfo, CREDENTIAL_DEVICE_PLATFORM);
			break;
		case CredentialDeviceOSVersion:
			returnVal = getPropertyValue(deviceInfo, CREDENTIAL_OS_DEVICE_VERSION);
			break;
		case CredentialUserId:
			returnVal = getPropertyValue(userInfo, CREDENTIAL_USER_ID);
			break;
		case CredentialUserDisplayName:
			returnVal = getPropertyValue(userInfo, CREDENTIAL_USER_DISPLAY_NAME);
			break;
		case CredentialUserAuthBy:
			returnVal = getPropertyValue(userInfo, CREDENTIAL_USER_AUTH_BY);
			break;
		case CredentialAppName:
			if(analyticsInfo != null)
				returnVal = getPropertyValue(analyticsInfo, CREDENTIAL_APP_NAME);
			else
				returnVal = getPropertyValue(appInfo, CREDENTIAL_APP_NAME);
			break;
		case CredentialAppVersion:
			if(analyticsInfo != null)
				returnVal = getPropertyValue(analyticsInfo, CREDENTIAL_APP_VERSION);
			else
				returnVal = getPropertyValue(appInfo, CREDENTIAL_APP_VERSION);
			break;
		}
		return returnVal;
	}
	
	public void fillEventFromAuthToken (ServerNetworkTransactions event, JSONObject authToken) {
		if(authToken == null)
			return;
		setPropertyValue(event, authToken, CredentialKey.CredentialDeviceId);
		setPropertyValue(event, authToken, CredentialKey.CredentialDeviceModel);
		setPropertyValue(event, authToken, CredentialKey.CredentialDeviceOS);
		setPropertyValue(event, authToken, CredentialKey.CredentialDeviceOSVersion);
		setPropertyValue(event, authToken, CredentialKey.CredentialAppName);
		setPropertyValue(event, authToken, CredentialKey.CredentialAppVersion);
		setPropertyValue(event, authToken, CredentialKey.CredentialUserId);
		setPropertyValue(event, authToken, CredentialKey.CredentialUserAuthBy);
		setPropertyValue(event, authToken, CredentialKey.CredentialUserDisplayName);
	}
	
	private void setPropertyValue(ServerNetworkTransactions event, JSONObject credentials, CredentialKey credentialKey) {
		if (event != null) {
			String value = extractValueFromCredential(credentialKey, credentials);
			if (value != null){
				if (credentialKey.equals(CredentialKey.CredentialDeviceId)) {
					event.setDeviceID(value);
				} else if (credentialKey.equals(CredentialKey.CredentialDeviceModel)) {
					event.setDeviceModel(value);
				} else if (credentialKey.equals(CredentialKey.CredentialDeviceOS)) {
					event.setDeviceOS(value);
				} else if (credentialKey.equals(CredentialKey.CredentialDeviceOSVersion)) {
					event.setDeviceOSversion(value);
				} else if (credentialKey.equals(CredentialKey.CredentialAppName)) {
					event.setMfpAppName(value);
				} else if (credentialKey.equals(CredentialKey.CredentialAppVersion)) {
					event.setMfpAppVersion(value);
				} else if (credentialKey.equals(CredentialKey.CredentialUserId)) {
					event.setUserID(value);
				} else if (credentialKey.equals(CredentialKey.CredentialUserAuthBy)) {
					event.setUserAuthBy(value);
				} else if (credentialKey.equals(CredentialKey.CredentialUserDisplayName)) {
					event.setUserDisplayName(value);
				}
			}
			
		}
	}
	private static String getPropertyValue(JSONObject jsonObject, String key) {
		String propertyValue = null;
		if (jsonObject != null && key != null) {
			propertyValue = (String) jsonObject.get(key);
		}
		return propertyValue;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (analyticThread != null) {
			analyticThread.stopThread();
		}
	}
	
	/**
	 * Generate a UUID that will be time based.  Use this to have a UUID that is unique and better suited for indexing.
	 */
	public static UUID generateUUID() {
		return TimeBasedUUIDGenerator.generateId();
	}
}
