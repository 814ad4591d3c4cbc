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

	// Keys of the credential object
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
	
	protected static final String NO_DEVICEID_DOCUMENT_NAME = "NODEVICE";
	
	protected AnalyticEventThread analyticThread;
	
	public static final String ANALYTICS_VERSION_HEADER = "x-mfp-analytics-version";
	
	protected AnalyticsDataStore analyticsDataStore = null;
	
	protected Queue<EventReportContext> eventQueue;
	protected int maximumEventQueueDepth = 10000;
	protected int mimimumEventQueueDepth = 200;
	
	//The following fields are used for configuration of the AnalyticsSDK, i.e., ignore a certain data type.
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
		IGNORE_MfpAppNetworkTransactions,
		IGNORE_ServerSecurityValidations,
		DEFAULT_Tenant;
		
		
		public static ConfigurationKey fromString(String configurationKey) {
			try {
				if (configurationKey == null) {
					return null;
				}
				return valueOf(configurationKey);
			} catch (IllegalArgumentException e) {
				return null;
			}
			
		}
	}
	
	protected Map<ConfigurationKey,String> configuration = new HashMap<ConfigurationKey,String>();
	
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
	
	
	private static class InternalAnalyticCallback implements AnalyticCallback
	{

		@Override
		public void handleSuccess(JSONArtifact event) {
			logger.fine("Successfully reported "+ event.toString());
		}

		@Override
		public void handleError(JSONArtifact event, Exception e) {
			try {
				logger.fine("Failed to report "+event.serialize()+" due to "+ (e == null ? "unknown reason" : e.getMessage()));
			} catch (IOException e1) {
				logger.fine("Failed to report an event, and we could not serialize it to report it in this debug output.");
			}
		}

		@Override
		public void handleIgnored(JSONArtifact event) {
			logger.fine("Event report dropped "+ event.toString());
		}
		
	}
	
	/**
	 * Protected constructor for AnalyticsSDK class.
	 * @param analyticsDataStore an AnalyticsDataStore class
	 * @throws IllegalArgumentException When the client provides an analyticsDataStore that is null.
	 */
	protected AnalyticsSDK( AnalyticsDataStore analyticsDataStore)
	{
		if (analyticsDataStore == null) {
			throw new IllegalArgumentException(MobileAnalyticsResourceBundle.getString("MSAN017E"));
		}
		this.analyticsDataStore = analyticsDataStore;
		eventQueue = new ConcurrentLinkedQueue<EventReportContext>();
		initThreads(this.analyticsDataStore);
	}
	
	
	/**
	 * Protected constructor for AnalyticsSDK class.
	 * @param analyticsDataStore an AnalyticsDataStore class
	 * @param configuration a map of configuration settings, may be null
	 * @throws IllegalArgumentException When the client provides an analyticsDataStore that is null.
	 */
	protected AnalyticsSDK( AnalyticsDataStore analyticsDataStore, Map<ConfigurationKey,String> configuration)
	{
		this(analyticsDataStore);
		//set the configuration if the map is passed in
		if(configuration != null){
			this.configuration = configuration;
		}
	}
	
	/**
	 * Static method to create an instance of AnalyticsSDK
	 * @param analyticRepository an AnalyticsDataStore class
	 * @return AnalyticsSDK instance
	 */
	public static AnalyticsSDK createInstance(AnalyticsDataStore analyticRepository) {
		AnalyticsSDK mobileAnalytics = new AnalyticsSDK(analyticRepository);
		return mobileAnalytics;		
	}
	
	/**
	 * Static method to create an instance of AnalyticsSDK
	 * @param analyticRepository an AnalyticsDataStore class
	 * @param configuration a map of configuration settings
	 * @return AnalyticsSDK instance
	 */
	public static AnalyticsSDK createInstance(AnalyticsDataStore analyticRepository, Map<ConfigurationKey,String> configuration) {
		AnalyticsSDK mobileAnalytics = new AnalyticsSDK(analyticRepository,configuration);
		return mobileAnalytics;		
	}

	/**
	 * Starts the daemon thread that sends queued events to the data store.
	 * @param analyticsRepository the data store the events are sent to
	 */
	protected void initThreads(AnalyticsDataStore analyticsRepository) {
		analyticThread = new AnalyticEventThread(this,analyticsRepository);
		analyticThread.setDaemon(true);
		analyticThread.start();
	}
	
	/**
	 * Method to report an analytics event from a Java EE server. The supported event types are those listed in the {@link EventReport} class.
	 * @param event An EventReport instance.
	 * @param callback is a callback to receive the result of your call.  The <code>handleError</code> method is triggered when an upload fails and the <code>handleSuccess</code> method is triggered if the upload succeeds.
	 * @throws InvalidEventException If the event parameter is null or required properties are missing.
	 */
	public void reportEvent (EventReport event, AnalyticCallback callback) throws InvalidEventException {
		EventReportContext analyticEvent = new EventReportContext(event, callback);
		
		doReportEvent(analyticEvent);
	}
	
	/**
	 * Method to report an analytics event from a Java EE server. The supported event types are those listed in the {@link EventReport} class.
	 * @param event An EventReport instance.
	 * @throws InvalidEventException If the event parameter is null or required properties are missing.
	 */
	public void reportEvent (EventReport event) throws InvalidEventException
	{
		reportEvent(event,new InternalAnalyticCallback());
	}
	
	/**
	 * This is an advanced use case of the method to report an analytics event from a Java EE server.
	 * @param eventContext An EventReportContext instance.
	 * @throws InvalidEventException If the event is null or required properties are missing.
	 */
	public void reportEvent (EventReportContext eventContext) throws InvalidEventException {
		doReportEvent(eventContext);
	}
	
	/**
	 * Sets the configuration for the AnalyticsSDK after the instance has been created.
	 * Normally this is provided at the time of creation using createInstance(AnalyticsDataStore analyticRepository, Map<ConfigurationKey,String> configuration).
	 */
	public void setConfiguration(Map<ConfigurationKey,String> configuration)
	{
		this.configuration = configuration;
	}
	
	
	protected void doReportEvent(EventReportContext eventContext) throws InvalidEventException {
		if (eventContext == null) {
			throw new IllegalArgumentException(MobileAnalyticsResourceBundle.getString("MSAN016E"));
		}
		
		EventReport event = eventContext.getOriginalEvent();
		
		boolean drop = false;
		
		if(  "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_CustomData)) && event instanceof  CustomData ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_MfpAppLogs)) && event instanceof  MfpAppLogs ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_MfpAppPushAction)) && event instanceof  MfpAppPushAction ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_ServerDataAction)) && event instanceof  ServerDataAction ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_ServerDataTotals)) && event instanceof  ServerDataTotals ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_ServerLogs)) && event instanceof  ServerLogs ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_ServerNetworkTransactions)) && event instanceof  ServerNetworkTransactions ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_ServerPushNotifications)) && event instanceof  ServerPushNotifications ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_ServerPushSubscriptions)) && event instanceof  ServerPushSubscriptions ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_CustomCharts)) && event instanceof  CustomCharts ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_Devices)) && event instanceof  Devices ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_MobileUsers)) && event instanceof  MobileUsers ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_MfpAppSession)) && event instanceof  MfpAppSession ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_MfpAppNetworkTransactions)) && event instanceof  MfpAppNetworkTransactions ||
			 "true".equalsIgnoreCase( configuration.get(ConfigurationKey.IGNORE_ServerSecurityValidations)) && event instanceof  ServerSecurityValidations
		)
		{
			drop = true;
		}

		if( drop){
			logger.fine("Event dropped because your configuration actively ignores this data type: " +  event.getClass().getSimpleName());
			AnalyticCallback callback = eventContext.getCallback();
			if(callback!=null)
			{
				callback.handleIgnored(event.toJSONObject());
			}
			return;
		}
		
		validateRequiredProperties(event);
		
		
		// set document IDs for certain event types
		String docID = null;
		if (event instanceof MobileUsers) {
			MobileUsers user = (MobileUsers) event;
			docID = user.getUserID();
			String deviceID = user.getDeviceID();
			if(null == deviceID || deviceID.trim().equals("")){
				deviceID = AnalyticsSDK.NO_DEVICEID_DOCUMENT_NAME;
			}
			docID += "_" + deviceID;
			docID += "_"+ user.getMfpAppName();
			docID += "_" + user.getMfpAppVersion();
			eventContext.setDocumentID(docID);
		} else if (event instanceof Devices) {
			Devices device = (Devices) event;
			docID = device.getDeviceID();
			docID += "_"+ device.getMfpAppName();
			docID += "_" + device.getMfpAppVersion();
			eventContext.setDocumentID(docID);
		} else if (event instanceof ServerNetworkTransactions) {
			ServerNetworkTransactions transaction = (ServerNetworkTransactions) event;
			docID = transaction.getTrackingID();
			eventContext.setDocumentID(docID);
			eventContext.setUpsert(true);
		} else if (event instanceof AlertDefinition) {
			eventContext.setDocumentID(((AlertDefinition) event).getId());
		}

		doQueueEvent(eventContext);
	}
	
	private void doQueueEvent(EventReportContext eventContext) {
		
		synchronized (eventQueue) {
		//add queue depth cheeck
		if(eventQueue.size() >= this.getMaxiumEventQueueDepth()){
			//Queue full - take oldest element off
			logger.fine("The maximum event queue depth of "+ this.getMaxiumEventQueueDepth() + "has been reached.  The oldest event is being removed and will not be sent to the analytics repository");
			
			EventReportContext droppedEvent = eventQueue.poll();
			if (droppedEvent != null) {
			ArrayList<EventReportContext> droppedEventList = new ArrayList<EventReportContext>();
			droppedEventList.add(droppedEvent);
			Exception ex = new Exception("Event dropped because queue full");

			//Call failure callback
			AnalyticEventThread.callCallback(droppedEventList, ex);
			}
		}
		
		//There is space on the queue
		eventQueue.add(eventContext);
		}
		
		if (analyticThread!= null) {
			synchronized (analyticThread.THREAD_WAIT) {
				analyticThread.THREAD_WAIT.notifyAll();
			}
		}
	}
	
	private void validateRequiredProperties(EventReport event) throws InvalidEventException{
		// check that the provided object is not null
		if (event == null) {
			throw new InvalidEventException(MobileAnalyticsResourceBundle.getString("MSAN014E"));
		}
		
		boolean isValid = true;
		ArrayList<String> missingKeys = new ArrayList<String>();
		
		//check that the provided object has a timestamp
		// We omit Timestamp in a couple of cases - Devices, MobileUsers, and AnalyticsConfiguration
		if (!(event instanceof Devices)
			&& !(event instanceof MobileUsers)
			&& !(event instanceof AnalyticsConfiguration)) {
			try {
				if (event.getTimestamp() == null) {
					isValid = false;
					missingKeys.add("timestamp");
				}
			}
			catch(UnsupportedOperationException e)
			{
				// not all events support the timestamp
			}
		}
		
		// do ambiguous validation. Is it a field that every event requires?
		if ( (event.getAppID() == null ||  event.getAppID().trim().equals("")) ) {
			isValid = false;
			missingKeys.add("appID");
		}
		
		// now do class-specific validation
		if (event instanceof MobileUsers) {
			MobileUsers mobileUser = (MobileUsers) event;
			if (mobileUser.getUserID() == null || mobileUser.getUserID().trim().equals("")) {
				isValid = false;
				missingKeys.add("userID");
			}
			
			if(mobileUser.getDeviceID() != null && mobileUser.getDeviceID().trim().equals("")){
				mobileUser.setDeviceID(null);
			}
			
			if (mobileUser.getMfpAppName() == null || mobileUser.getMfpAppName().trim().equals("")) {
				isValid = false;
				missingKeys.add("mfpAppName");
			}
			
			if (mobileUser.getMfpAppVersion() == null || mobileUser.getMfpAppVersion().trim().equals("")) {
				isValid = false;
				missingKeys.add("mfpAppVersion");
			}
		} else if (event instanceof ServerNetworkTransactions) {
			ServerNetworkTransactions transaction = (ServerNetworkTransactions) event;
			
			String trackingid = transaction.getTrackingID();
			
			if (null == trackingid || trackingid.trim().equals("")) {
				isValid = false;
				missingKeys.add("trackingID");
			}
		} else if (event instanceof Devices) {
			Devices transaction = (Devices) event;
			
			String deviceid = transaction.getDeviceID();
			
			if (null == deviceid || deviceid.trim().equals("")) {
				isValid = false;
				missingKeys.add("deviceID");
			}
			
			if (transaction.getMfpAppName() == null || transaction.getMfpAppName().trim().equals("")) {
				isValid = false;
				missingKeys.add("mfpAppName");
			}
			
			if (transaction.getMfpAppVersion() == null || transaction.getMfpAppVersion().trim().equals("")) {
				isValid = false;
				missingKeys.add("mfpAppVersion");
			}
		}
		
		// handle invalid case
		if (!isValid) {
			throw new InvalidEventException (MobileAnalyticsResourceBundle.getString("MSAN015E", event.getClass().getSimpleName(), missingKeys.toString()));
		}
	}
	
	
	protected int getMaxiumEventQueueDepth(){
		return this.maximumEventQueueDepth;
	}
	
	
	public int getMinimumEventQueueDepth() {
		return this.mimimumEventQueueDepth;
	}
	
	public void setMinimumEventQueueDepth(int minimumDepth) {
		if(minimumDepth > 0){
			mimimumEventQueueDepth = minimumDepth;
		}
	}
	
	/**
	 * Gets the analytic events array list.
	 *
	 * @return the analyticEvents
	 */
	public ArrayList<EventReportContext> getAnalyticEvents() {
		ArrayList<EventReportContext> eventList = new ArrayList<EventReportContext>();
		
		int size = eventQueue.size();
		for (int i = 0; i < size; i++) {
			EventReportContext event = eventQueue.poll();
			if (event == null) {
				break;
			}
			eventList.add(event);
		}
		return eventList;
	}
	
	public int getAnalyticEventListSize() {
		return eventQueue.size();
	}
	
	// BEGIN Functions for HTTP Servlet Request OOBT
	
	/**
	 * Records the ServletRequest.
	 * @param req The ServletRequest
	 * @return the network context of the request
	 */
	public AnalyticNetworkContext recordInboundNetworkRequest (HttpServletRequest req) {
		return recordInboundNetworkRequest(req,null);		
	}
	
	/**
	 * Records the ServletRequest.
	 * @param req The ServletRequest
	 * @param authCredentials the credentials of the request, may be null
	 * @return the network context of the request
	 */
	public AnalyticNetworkContext recordInboundNetworkRequest (HttpServletRequest req, JSONObject authCredentials) {
		AnalyticNetworkContext context = new AnalyticNetworkContext(req);
		context.setInboundTimestamp();
		context.setCredentials(authCredentials);
		
		return context;
	}
	
	/**
	 * Records the AnalyticNetworkContext and report the resulting event.
	 * @param context
	 */
	public void recordAndReportOutboundNetworkResponseEvent(AnalyticNetworkContext context) {
		context.setOutboundTimestamp();
		ServerNetworkTransactions event = context.getReportObject(this);
		fillEventFromAuthToken(event, context.credentials);
		
		// default app ID for local code
		if (!AnalyticsUtils.isOnBluemix()) {
			event.setAppID("ralsalor");
		}
		
		try {
			reportEvent(event, new AnalyticsSDK.InternalAnalyticCallback());
		} catch (InvalidEventException e) {
			logger.logp(Level.SEVERE, CLASS_NAME, "recordAndReportOutboundNetworkResponseEvent", "Failed to report " + ServerNetworkTransactions.class.getSimpleName(), e);
		}
	}
	
	/**
	 * Extract global tracking ID from incoming HTTP request.
	 * @param req incoming HTTP request
	 * @return global tracking UUID, if not contained in request then null
	 * */
	public static String extractGlobalTrackingId(HttpServletRequest req) {
		if (req != null) {
			return req.getHeader(AnalyticNetworkContext.TRACKING_ID_HEADER);
		} else {
			return null;
		}
	}
	
	/**
	 * Extracts a property value from the Credential JSONObject given a valid CredentialKey
	 * @param key the property to extract
	 * @param credentialObject the credentials
	 * @return the property value, or null
	 */
	protected static String extractValueFromCredential(CredentialKey key, JSONObject credentialObject) {
		
		String returnVal = null;

		if (credentialObject != null && key != null) {
		
			JSONObject deviceInfo = (JSONObject)credentialObject.get(CREDENTIAL_DEVICE);
			JSONObject userInfo = (JSONObject)credentialObject.get(CREDENTIAL_USER);
			JSONObject appInfo = (JSONObject)credentialObject.get(CREDENTIAL_APP);
			JSONObject analyticsInfo = (JSONObject)credentialObject.get(CREDENTIAL_ANALYTICS);

			switch (key) {
			case CredentialDeviceId:
				returnVal = getPropertyValue(deviceInfo,CREDENTIAL_DEVICE_ID);
				break;
			case CredentialDeviceModel:
				returnVal = getPropertyValue(deviceInfo,CREDENTIAL_DEVICE_MODEL);
				break;
			case CredentialDeviceOS:
				returnVal = getPropertyValue(deviceInfo,CREDENTIAL_DEVICE_PLATFORM);
				break;
			case CredentialDeviceOSVersion:
				returnVal = getPropertyValue(deviceInfo,CREDENTIAL_OS_DEVICE_VERSION);
				break;
			case CredentialUserId:
				returnVal = getPropertyValue(userInfo,CREDENTIAL_USER_ID);
				break;
			case CredentialUserDisplayName:
				returnVal = getPropertyValue(userInfo,CREDENTIAL_USER_DISPLAY_NAME);
				break;
			case CredentialUserAuthBy:
				returnVal = getPropertyValue(userInfo,CREDENTIAL_USER_AUTH_BY);
				break;
			case CredentialAppName:
				// prefer the analytics info over the application info when present
				returnVal = analyticsInfo != null ? getPropertyValue(analyticsInfo,CREDENTIAL_APP_NAME) : getPropertyValue(appInfo,CREDENTIAL_APP_NAME);
	    		break;
			case CredentialAppVersion:
				// prefer the analytics info over the application info when present
				returnVal = analyticsInfo != null ? getPropertyValue(analyticsInfo,CREDENTIAL_APP_VERSION) : getPropertyValue(appInfo,CREDENTIAL_APP_VERSION);
	    		break;
			default:break;
			}
			
		}
		return returnVal;
	}
	
	/**
	 * Fills all the appropriate values of an AnalyticEvent from the authToken.
	 */
	public void fillEventFromAuthToken(ServerNetworkTransactions event, JSONObject authToken) {
		if (authToken == null) {
			return;
		}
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
	
	/**
	 * Sets a value of an AnalyticEvent based on its relevant CredentialKey and the passed in credentials
	 */
	private void setPropertyValue(ServerNetworkTransactions event, JSONObject credentials, CredentialKey credentialKey) {

		if (event != null){
			String value = extractValueFromCredential(credentialKey, credentials);
			if (value != null) {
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
			propertyValue = (String)jsonObject.get(key);
		}
		
		return propertyValue;
	}
	
	// END Functions for HTTP Servlet Request OOBT
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (analyticThread != null) {
			analyticThread.stopThread();
		}
	}
	
	public static UUID generateUUID()
	{
		return TimeBasedUUIDGenerator.generateId();
	}
	
}
