package com.ibm.mobile.analytics.server.processors.v1;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.Devices;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps one app_activities event to at most one Devices record, keyed by device id and app
 * name/version.
 */
public class DeviceProcessor implements DataProcessor {

	private static final Logger logger = Logger.getLogger(DeviceProcessor.class.getName());
	
	private static final String EVENT_TYPE_APP_ACTIVITIES = "app_activities";
	
	@Override
	public boolean shouldProcessData(String eventType) {
		// this processor handles events of type app_activities
		if(eventType.equals(EVENT_TYPE_APP_ACTIVITIES)){
			return true;
		}
		else{
			return false;
		}
	}

	@Override
	public List<EventReportContext> processData(String index, BulkDataParameters params, AnalyticCallback callback) {
		List<EventReportContext> eventList = new ArrayList<EventReportContext>();
		
		// create a new Devices object from the bulk data parameters
		Devices newDevice = extractDevicesObject(params);
		
		if(newDevice != null){
			// create a new EventReportContext with the new Devices object
			EventReportContext eventContext = new EventReportContext(newDevice, callback);
			// set values of the EventReportContext
			eventContext.setIndex(index);
			eventList.add(eventContext);
		}
		return eventList;
	}
	
	/**
	 * Builds a Devices object from the ralsalor data of the bulk parameters.
	 * 
	 * @param params
	 * @return Devices object, or null if the data is incomplete
	 */
	private Devices extractDevicesObject(BulkDataParameters params) {
		
		JSONObject jsonObject = params.getData();
		
		if(jsonObject == null){
			return null;
		}
		
		JSONObject ralsalorData = 
				(JSONObject) jsonObject.get("ralsalor_data");
		
		if(ralsalorData == null){
			return null;
		}

		// only events carrying a device id are processed
		if(!ralsalorData.containsKey("deviceId")){
			return null;
		}
		
		// retrieve parameters 
		String gadget = (String) ralsalorData.get("gadgetName");
		
		String version = (String) ralsalorData.get("gadgetVersion");
		
		// Built before the null check, so a missing name or version gives the text "null"; for
		// example "MyApp" and "1.2" give "myapp_1_2". The null check then drops such events
		// before the key is used.
		String gadgetAndVersion = (gadget + "_" + version).replace('.', '_').toLowerCase();
		if(gadget == null || version == null){
			return null;
		}
		
		// Throws ClassCastException if the timestamp is not a Long, for example when it arrives as
		// a string.
		Long timestamp = (Long) ralsalorData.get("timestamp");
				
		// Version data
		JSONObject firstAccessObject = new JSONObject();
		firstAccessObject.put("firstAccess", timestamp);

		// The map is filled but never read; only the versions object is built from
		// firstAccessObject.
		Map<String, Long> firstAccessMap = new HashMap<String, Long>();
		firstAccessMap.put("firstAccess", timestamp);
		JSONObject versions = new JSONObject();
		versions.put(gadgetAndVersion, firstAccessObject); 

		String deviceId = (String) ralsalorData.get("deviceId");
		String deviceModel = (String) ralsalorData.get("deviceModel");
		String deviceOs = (String) ralsalorData.get("environment");
		String deviceOSversion = (String) ralsalorData.get("deviceOs");
		
		String appId = params.getAppId();
		// create a new Devices object
		Devices device = new Devices();

		// put the parameters in the object
		device.setMfpAppName(gadget);
		device.setMfpAppVersion(version);
		device.setDeviceID(deviceId);
		device.setDeviceModel(deviceModel);
		device.setDeviceOS(deviceOs);
		device.setDeviceOSversion(deviceOSversion);
		try {

			// A missing timestamp falls back to the processing time, so first access then means
			// when the event was handled.
			device.setFirstAccessTimestamp(new Date(timestamp!=null ? timestamp : System.currentTimeMillis()));
		} catch (AnalyticArgumentException e) {
			// A rejected timestamp is logged and skipped, and the device is still returned without
			// a first-access time.
			logger.log(Level.WARNING, 
					AnalyticsServiceResourceBundle.getString(
							"MSAN222W", timestamp, "timestamp", jsonObject.toString()), e);
			e.printStackTrace();
		}
		// Without an app id the device keeps whatever app id Devices starts with.
		if(appId != null){
			device.setAppID(appId);
		}
		
		return device;
	}

}
