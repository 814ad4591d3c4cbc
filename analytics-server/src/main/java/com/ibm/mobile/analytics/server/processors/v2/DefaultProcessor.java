/*
 * Reports each event to the analytics SDK as soon as it arrives, for every type except devices,
 * mobile users and server network transactions. Those three types are left to processors that
 * gather and deduplicate events before reporting. Nothing is held between calls, so flush has no
 * work to do.
 */
package com.ibm.mobile.analytics.server.processors.v2;

import com.ibm.mobile.analytics.sdk.InvalidEventException;
import com.ibm.mobile.analytics.sdk.constants.DevicesConstants;
import com.ibm.mobile.analytics.sdk.constants.MobileUsersConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used for the cases where events do not require specific or extra processing and the events are simply sent as reports such us
 * {@link CustomData} events and {@link MfpAppPushAction} events
 *
 */
public class DefaultProcessor implements DataProcessor {

	private static final Logger logger = Logger.getLogger(DefaultProcessor.class.getName());
	
	/**
	 * Types handed to the dedicated processors; shouldProcessData answers false only for these
	 * three.
	 */
	private final static Set<String> TYPES_TO_NOT_PROCESS = new HashSet<String>() {{ add(DevicesConstants.MAPPING_TYPE);
																					 add(MobileUsersConstants.MAPPING_TYPE);
																					 add(ServerNetworkTransactionsConstants.MAPPING_TYPE);
																				   }};
	
	public DefaultProcessor() {}
	
	@Override
	public boolean shouldProcessData(String type) {
		// A null type is not in the set, so it is accepted like any other unlisted type.
		if (TYPES_TO_NOT_PROCESS.contains(type)) {
			return false;
		}
		return true;
	}

	@Override
	public void processData(String index, EventReport event) {
		// No callback is attached, and the index given by the caller must be set on the context
		// before reportEvent so the report goes to that index.
		EventReportContext context = new EventReportContext(event, null);
		context.setIndex(index);
		try {
			AnalyticsSDKSingleton.getInstance(null).reportEvent(context);
		} catch (InvalidEventException e) {
			// An invalid event is logged as a warning and dropped, so processData never passes
			// InvalidEventException on to its caller.
			logger.log(Level.WARNING,  AnalyticsServiceResourceBundle.getString("MSAN221W"), e);
		}
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.mobile.analytics.server.processors.v2.DataProcessor#flush()
	 */
	@Override
	public void flush() {
		//nothing to flush
	}

}
