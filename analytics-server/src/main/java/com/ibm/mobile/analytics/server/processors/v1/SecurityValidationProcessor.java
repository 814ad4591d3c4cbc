/*
 * Fills the ServerNetworkTransactions fields from top-level keys of the event, with fallbacks for
 * the tracking id, timestamp and device id. If the timestamp, tracking id or IP address setter
 * rejects its value, the failure is logged and the record is still built. Whenever
 * processSecurityValidation completes, processData returns a one-element list.
 */
package com.ibm.mobile.analytics.server.processors.v1;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps one MobileSecurityValidation event to one ServerNetworkTransactions record. Unlike the
 * other processors, it reads fields from the top level of the data rather than from
 * ralsalor_data.
 */
public class SecurityValidationProcessor implements DataProcessor {

	private static final Logger logger = Logger.getLogger(SecurityValidationProcessor.class.getName());

	/**
	 * Key names looked up in the event data. The two device id constants differ only in case, and
	 * both are tried.
	 */
	private final static String APPID = "appId";
	private final static String TIMESTAMP = "timestamp";
	private final static String DEVICE_ID = "deviceId";
	private final static String DEVICE_ID_UPPER = "deviceID";
	private final static String DEVICE_MODEL = "deviceModel";
	private final static String DEVICE_OS = "deviceOS";
	private final static String DEVICE_OS_VERSION = "deviceOSVersion";
	private final static String APP_NAME = "mfpAppName";
	private final static String APP_VERSION = "mfpAppVersion";
	private final static String GLOBAL_TRACKING_ID = "globalTrackingId";
	private final static String SERVER_CONTEXT = "serverContext";
	private final static String SUCCESS = "success";
	private final static String VALIDATION_CODE = "validationCode";
	private final static String CLIENT_ID = "clientId";
	private final static String RESOURCE_URL = "resourceUrl";
	private final static String REALM_NAME = "realmName";
	private final static String LOGIN_MODULE = "loginModule";
	private final static String LOGIN_MODULE_NAME = "loginModuleName";
	private final static String AUTHENTICATOR = "authenticator";

	@Override
	public boolean shouldProcessData(String eventType) {

		if(eventType.equals("MobileSecurityValidation"))
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * Stamps the context with the target index and returns it in a list.
	 */
	@Override
	public List<EventReportContext> processData(String index, BulkDataParameters params, AnalyticCallback callback) {
		List<EventReportContext> eventList = new ArrayList<EventReportContext>(); 

		EventReportContext eventContext = null;

		eventContext = processSecurityValidation(params,callback);

		if(eventContext != null){
			eventContext.setIndex(index);
			eventList.add(eventContext);	
		}

		return eventList;
	}

	private EventReportContext processSecurityValidation(BulkDataParameters params, AnalyticCallback callback) {

		JSONObject data = params.getData();

		// Tracking id precedence is globalTrackingId first, then $trackingid only when the first
		// key is absent or null, then a random UUID when the result is null or blank. An empty
		// globalTrackingId does not fall back to $trackingid; it goes straight to a generated
		// UUID.
		String trackingId = (String) data.get(GLOBAL_TRACKING_ID);
		if(trackingId == null)
		{
			// fall back to the $trackingid key
			trackingId = (String) data.get("$trackingid");
		}
		if(trackingId == null || trackingId.trim().equals(""))
		{
			trackingId = UUID.randomUUID().toString();
		}

		// A missing timestamp is replaced below by the current time, so the record gets a
		// timestamp unless the setter rejects it.
		Long timestamp = (Long) data.get(TIMESTAMP);

		String ipAddress = (String) data.get(SERVER_CONTEXT);

		if (ipAddress != null && ipAddress.contains("/")) {
			String[] addressParts = ipAddress.split("/");
			ipAddress = addressParts[1];
		}

		ServerNetworkTransactions transaction = new ServerNetworkTransactions();

		try {

			transaction.setTimestamp(new Date(timestamp != null ? timestamp : System.currentTimeMillis()));

		} catch (AnalyticArgumentException e1) {
			logger.log(Level.WARNING, 
					AnalyticsServiceResourceBundle.getString(
							"MSAN222W", timestamp, "timestamp", data.toString()), e1);
		}

		transaction.setValidationCode(ServerNetworkTransactions.SecurityValidationCode.fromString((String) data.get(VALIDATION_CODE)));

		try {
			transaction.setTrackingID(trackingId);
		} catch (AnalyticArgumentException e2) {
			logger.log(Level.WARNING, 
					AnalyticsServiceResourceBundle.getString(
							"MSAN222W", trackingId, "trackingId", data.toString()), e2);
		}
		transaction.setAppID((String) data.get(APPID));
		transaction.setMfpAppName((String) data.get(APP_NAME));
		transaction.setMfpAppVersion((String) data.get(APP_VERSION));
		transaction.setDeviceOS((String) data.get(DEVICE_OS));
		transaction.setDeviceOSversion((String) data.get(DEVICE_OS_VERSION));
		transaction.setDeviceModel((String) data.get(DEVICE_MODEL));

		try {
			// A rejected IP is logged with its value after the slash has been stripped.
			transaction.setServerIpAddress(ipAddress);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, 
					AnalyticsServiceResourceBundle.getString(
							"MSAN222W", ipAddress, "ipAddress", data.toString()), e);
		}

		transaction.setInboundRequestURL((String) data.get(RESOURCE_URL));
		transaction.setClientID((String) data.get(CLIENT_ID));
		// success is expected as a JSON boolean; a missing key passes null to setAuthSuccess.
		transaction.setAuthSuccess((Boolean) data.get(SUCCESS));

		// accept the device id under either deviceID or deviceId
		String deviceID = (String) data.get(DEVICE_ID_UPPER);
		// When both keys are present, the deviceID value is used.
		if(deviceID == null)
		{
			deviceID = (String) data.get(DEVICE_ID);
		}
		transaction.setDeviceID(deviceID);

		transaction.setLoginModule((String) data.get(LOGIN_MODULE));
		transaction.setLoginModuleName((String) data.get(LOGIN_MODULE_NAME));
		transaction.setRealmName((String) data.get(REALM_NAME));
		transaction.setAuthenticator((String) data.get(AUTHENTICATOR));

		// The context pairs the record with the caller's callback; processData sets the index.
		EventReportContext context = new EventReportContext(transaction, callback);
		return context;
	}
}
