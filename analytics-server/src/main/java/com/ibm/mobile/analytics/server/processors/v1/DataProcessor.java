/*
 * Contract for a processor of one kind of bulk event: shouldProcessData tests the event type, and
 * processData turns the parameters into event contexts for the given index.
 */
package com.ibm.mobile.analytics.server.processors.v1;

import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;

import java.util.List;

public interface DataProcessor {

    public boolean shouldProcessData(String event);

    public List<EventReportContext> processData(String index, BulkDataParameters params, AnalyticCallback callback);
}
