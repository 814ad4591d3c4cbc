/*
 * Deduplicates mobile user records built from user events and server network transaction events,
 * holding one record per user ID until flush reports them. processData builds a MobileUsers object
 * from each event and drops it if that fails or the user ID is null. It then compares the new
 * record with any stored record for the same ID. flush sends every stored record through the
 * analytics SDK. The state lives in the instance map, so only that same instance can flush the
 * events it received.
 */
package com.ibm.mobile.analytics.server.processors.v2;

import com.ibm.mobile.analytics.sdk.InvalidEventException;
import com.ibm.mobile.analytics.sdk.constants.MobileUsersConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.model.MobileUsers;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps one mobile user event per user ID, the one with the earliest first access timestamp,
 * and reports the collected events on flush
 *
 */
public class MobileUsersProcessor implements DataProcessor {

	private static final Logger logger = Logger.getLogger(MobileUsersProcessor.class.getName());
	/**
	 * Keyed by user ID; public, so code outside the class can reach it directly.
	 */
	public Map<String, EventReportContext> usersMap = new HashMap<String, EventReportContext>();
	private static final Set<String> TYPES_TO_PROCESS = new HashSet<String>() {{ add(ServerNetworkTransactionsConstants.MAPPING_TYPE); add(MobileUsersConstants.MAPPING_TYPE); }};

	public MobileUsersProcessor() {
	}

	@Override
	public boolean shouldProcessData(String type) {
		if (TYPES_TO_PROCESS.contains(type)) {
			return true;
		}
		return false;
	}

	@Override
	public void processData(String index, EventReport event) {

		MobileUsers newUser;
		try {
			// A failed conversion, or a null user ID below, drops the event without logging.
			newUser = new MobileUsers(event);
		} catch (AnalyticArgumentException e) {
			return;
		}
		if (newUser.getUserID() == null) {
			return;
		}
		// No callback is attached; the given index is carried into the report.
		EventReportContext eventContext = new EventReportContext(newUser, null);
		eventContext.setIndex(index);

		String userID = newUser.getUserID();
		if (usersMap.containsKey(userID) ) {
			// in case we already got a user with the same id, keep the one with the earliest first access timestamp
			EventReportContext existingEvent = usersMap.get(userID);
			MobileUsers existingUser = (MobileUsers) existingEvent.getOriginalEvent();
			// Strict comparison: with a stored first access of 200, a new user at 150 wins, and at
			// 200 or later the stored one stays.
			if (newUser.getFirstAccessTimestamp().before(existingUser.getFirstAccessTimestamp())) {
				usersMap.put(userID, eventContext);
			}
		}
		else {
			usersMap.put(userID, eventContext);
		}

	}

	/* (non-Javadoc)
	 * @see com.ibm.mobile.analytics.server.processors.v2.DataProcessor#flush()
	 */
	@Override
	public void flush() {

		Iterator<Map.Entry<String,EventReportContext>> it = usersMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,EventReportContext> entry = it.next();
			EventReportContext context = entry.getValue();

			try {
				// An invalid record is logged at FINE and skipped; the rest are still reported.
				AnalyticsSDKSingleton.getInstance(null).reportEvent(context);
			} catch (InvalidEventException e) {
				logger.log(Level.FINE, AnalyticsServiceResourceBundle.getString("MSAN221W"), e);
			}
		}
	}
}
