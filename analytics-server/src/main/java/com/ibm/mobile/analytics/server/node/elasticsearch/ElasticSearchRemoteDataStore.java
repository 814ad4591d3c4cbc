/*
 * Writes analytics events to Elasticsearch over HTTP by grouping them per index into
 * newline-delimited bulk bodies. storeEvent wraps one event in a list and passes it to
 * storeEvents. For each event, storeEvents appends a line from its type specifier and a line with
 * its payload, then posts each index's body to that index's _bulk path through
 * RequestManager.getInstance(). getInstance hands out one shared instance.
 */
package com.ibm.mobile.analytics.server.node.elasticsearch;

import com.ibm.mobile.analytics.sdk.internal.AnalyticsDataStore;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.server.util.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * Implements AnalyticsDataStore using Elasticsearch by posting to the bulk endpoint of each index.
 */

public class ElasticSearchRemoteDataStore implements AnalyticsDataStore{
	
	protected static ElasticSearchRemoteDataStore singleton = null;
    /**
     * The bulk format needs every line to end with a newline, the last one included.
     */
    private final String NEWLINE = "\n";
    private static final Logger logger = Logger.getLogger(ElasticSearchRemoteDataStore.class.getName());

    public static synchronized ElasticSearchRemoteDataStore getInstance() {
        if (singleton == null) {
            singleton = new ElasticSearchRemoteDataStore();
        }
        return singleton;
    }

    @Override
    public void storeEvent(EventReportContext event) throws Exception {
	    if (event == null) {
		    throw new IllegalArgumentException("Attempt to send a null event");
	    }
	    //We are doing storeEvents anyway, so let's just use this
	    List<EventReportContext> eventList = new ArrayList<EventReportContext>();
	    eventList.add(event);
	    storeEvents(eventList);
    }

    @Override
    public void storeEvents(List<EventReportContext> eventList) throws Exception {
	    // A null list and an empty list are both rejected with the null-event message.
	    if (eventList == null || eventList.size() == 0) {
		    throw new IllegalArgumentException("Attempt to send a null event");
	    }
	    //We can bulk the events by index and send them
	    HashMap<String, StringBuilder> indexMap = new HashMap<String, StringBuilder>();
	    for (EventReportContext event : eventList) {
		    // Events keep their list order within an index; the order across indexes follows
		    // HashMap iteration, not the input order.
		    StringBuilder bulkBuilder = indexMap.get(event.getIndex());
		    if (bulkBuilder == null) {
			    bulkBuilder = new StringBuilder();
			    indexMap.put(event.getIndex(), bulkBuilder);
		    }
		    // Two lines per event: events A and B for index x give the body
		    // "specifier-A\npayload-A\nspecifier-B\npayload-B\n".
		    bulkBuilder.append(event.getTypeSpecifier());
		    bulkBuilder.append(NEWLINE);
		    bulkBuilder.append(event.getEventToSend());
		    bulkBuilder.append(NEWLINE);
	    }
	    for (String key : indexMap.keySet()) {
		    StringBuilder bulkString = indexMap.get(key);
		    // One POST per index; the response is not read here, and if doPost throws, the
		    // remaining indexes are not posted.
		    RequestManager.getInstance().doPost("/"+key+"/_bulk", bulkString.toString());
	    }
    }

}
