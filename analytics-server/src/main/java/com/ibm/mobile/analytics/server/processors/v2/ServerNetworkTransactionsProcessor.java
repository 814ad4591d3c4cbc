/*
 * Combines server network transaction events that share a tracking ID into one merged event per
 * ID, which flush then reports. processData copies each event and passes the copy to
 * processNetworkContextWithMap. That method merges the copy with the event already stored for the
 * same ID and puts the newest context in its place. Events build up in the instance map across
 * calls until flush sends each entry through the analytics SDK.
 */
package com.ibm.mobile.analytics.server.processors.v2;

import com.ibm.mobile.analytics.sdk.InvalidEventException;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerNetworkTransactionsProcessor implements DataProcessor {

	private static final Logger logger = Logger.getLogger(ServerNetworkTransactionsProcessor.class.getName());
	
	public ServerNetworkTransactionsProcessor() {}
	/**
	 * Tracking ID mapped to the latest merged context; public, and kept across calls.
	 */
	public Map<String, EventReportContext> eventsMap = new HashMap<String, EventReportContext>();
	
	@Override
	public boolean shouldProcessData(String eventType) {
		// eventType must not be null, as equals is called on it.
		if (eventType.equals(ServerNetworkTransactionsConstants.MAPPING_TYPE)) {
			return true;
		}
		return false;
	}

	/**
	 * Receives a ServerNetworkTransactions event
	 * Creates a copy of the event to avoid affecting the original event
	 * Merges the event with any previous event received with the same trackingID
	 */
	@Override
	public void processData(String index, EventReport event) {
		
		ServerNetworkTransactions networkTransactionToMerge;
		try{
			// An event of another class raises ClassCastException and, like a failed copy, is
			// dropped without logging.
			networkTransactionToMerge = new ServerNetworkTransactions((ServerNetworkTransactions)event);
		} catch (AnalyticArgumentException e){ 
			return;
		} catch (ClassCastException cce){
			return;
		}
		
		EventReportContext eventContext = new EventReportContext(networkTransactionToMerge, null);
		eventContext.setIndex(index);
		
		processNetworkContextWithMap(eventContext,eventsMap);
	
	}

	/**
	 * Static synchronized, so calls lock on the class and run one at a time whatever map they
	 * pass. Contexts whose event is not a ServerNetworkTransactions are ignored.
	 */
	public synchronized static void processNetworkContextWithMap(EventReportContext eventContext, Map<String, EventReportContext> map) {
		if (! (eventContext.getOriginalEvent() instanceof ServerNetworkTransactions) ){
			return;
		}
		
		ServerNetworkTransactions networkTransaction = (ServerNetworkTransactions)eventContext.getOriginalEvent();
		
		String mapKey = networkTransaction.getTrackingID();
		if (map.containsKey(mapKey)) {
			ServerNetworkTransactions originalNetworkTransaction = (ServerNetworkTransactions)map.get(mapKey).getOriginalEvent();
			// The new transaction absorbs the stored one, so the newest context carries the data
			// of all earlier events with this ID; the stored context is then replaced.
			networkTransaction.merge(originalNetworkTransaction);
		}
		
		// A null tracking ID is a legal HashMap key, so such events are merged together under it.
		map.put(mapKey, eventContext);
	}

	/* (non-Javadoc)
	 * @see com.ibm.mobile.analytics.server.processors.v2.DataProcessor#flush()
	 */
	@Override
	public void flush() {
		Iterator<Map.Entry<String,EventReportContext>> it = eventsMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,EventReportContext> entry = it.next();
			EventReportContext context = entry.getValue();

			try {
				// Each merged transaction is reported; an invalid one is logged at FINE and
				// skipped.
				AnalyticsSDKSingleton.getInstance(null).reportEvent(context);
			} catch (InvalidEventException e) {
				logger.log(Level.FINE, AnalyticsServiceResourceBundle.getString("MSAN221W"), e);
			}
		}
	}
}
