/*
 * Gathers one device record per device ID from several event types and reports them all on flush.
 * processData turns each accepted event into a Devices object and hands it, with its index, to
 * processDevicesContextWithMap. That helper keeps, for each ID, the record with the earliest first
 * access timestamp. The map lives in the instance between calls, so flush must come after the
 * events to report them. The static helper can also fill any map a caller supplies.
 */
package com.ibm.mobile.analytics.server.processors.v2;

import com.ibm.mobile.analytics.sdk.InvalidEventException;
import com.ibm.mobile.analytics.sdk.constants.CustomDataConstants;
import com.ibm.mobile.analytics.sdk.constants.DevicesConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppPushActionConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerPushSubscriptionsConstants;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.Devices;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DevicesProcessor implements DataProcessor{

	private static final Logger logger = Logger.getLogger(DevicesProcessor.class.getName());
	/**
	 * Device ID mapped to the chosen context; filled by processData and read by flush.
	 */
	private Map<String, EventReportContext> devicesMap = new HashMap<String, EventReportContext>();

	/**
	 * Types from which a device record can be built; any other type is refused by
	 * shouldProcessData.
	 */
	private final static Set<String> TYPES_TO_PROCESS = new HashSet<String>() {{ add(CustomDataConstants.MAPPING_TYPE); 
																					add(MfpAppPushActionConstants.MAPPING_TYPE);
																					add(ServerNetworkTransactionsConstants.MAPPING_TYPE);
																					add(ServerPushSubscriptionsConstants.MAPPING_TYPE);
																					add(DevicesConstants.MAPPING_TYPE);
																				   }};

	public DevicesProcessor() {
	}

	@Override
	public boolean shouldProcessData(String eventType) {
		if (TYPES_TO_PROCESS.contains(eventType)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void processData(String index, EventReport event) {
		Devices newDevice;
		try {
			// Events that cannot be turned into a Devices object, or that yield no device ID, are
			// dropped without logging.
			newDevice = new Devices(event);
		} catch (AnalyticArgumentException e) {
			return;
		}
		if (newDevice.getDeviceID() == null) {
			return;
		}

		EventReportContext eventContext = new EventReportContext(newDevice, null);
		eventContext.setIndex(index);
		processDevicesContextWithMap(eventContext, this.devicesMap);
	}


	/**
	 * Accepts a context whose event is already a Devices, or a ServerNetworkTransactions that is
	 * converted here; anything else is ignored. The stored context wraps the Devices object but
	 * keeps the caller's callback and index.
	 */
	public static void processDevicesContextWithMap(EventReportContext eventContext, Map<String, EventReportContext> map) {
		
		Devices newDevice = null;
		
		if (! (eventContext.getOriginalEvent() instanceof Devices)  ){
			if (!(eventContext.getOriginalEvent() instanceof ServerNetworkTransactions)){
				return;
			}
			try {
				newDevice = new Devices(eventContext.getOriginalEvent());
			} catch (AnalyticArgumentException e) {
				return;
			}
		}
		else {
			newDevice = (Devices)eventContext.getOriginalEvent();
		}
		
		if (newDevice.getDeviceID() == null) {
			return;
		}

		EventReportContext newEventContext = new EventReportContext(newDevice, eventContext.getCallback());
		newEventContext.setIndex(eventContext.getIndex());
		
		String deviceID = newDevice.getDeviceID();
		if (map.containsKey(deviceID) ) {
			// in case we already got a device with the same id, keep the one with the earliest first access timestamp
			Devices existingDevice = (Devices) map.get(deviceID).getOriginalEvent();
			// Example: with a stored first access of 100, a new device at 50 replaces it, while
			// one at 100 or later leaves the stored one, since before is strict.
			if (newDevice.getFirstAccessTimestamp().before(existingDevice.getFirstAccessTimestamp())) {
				map.put(deviceID, newEventContext);
			}
		}
		else {
			map.put(deviceID, newEventContext);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.mobile.analytics.server.processors.v2.DataProcessor#flush()
	 */
	@Override
	public void flush() {
		Iterator<Map.Entry<String,EventReportContext>> it = devicesMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,EventReportContext> entry = it.next();
			EventReportContext context = entry.getValue();

			try {
				// Each kept device is reported once per flush; an invalid one is logged at FINE
				// and the loop goes on to the rest.
				AnalyticsSDKSingleton.getInstance(null).reportEvent(context);
			} catch (InvalidEventException e) {
				logger.log(Level.FINE, AnalyticsServiceResourceBundle.getString("MSAN221W"), e);
			}
		}
	}
}
