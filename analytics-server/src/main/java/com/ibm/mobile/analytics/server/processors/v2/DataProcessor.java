package com.ibm.mobile.analytics.server.processors.v2;

import com.ibm.mobile.analytics.sdk.model.EventReport;

/**
 * Contract for event processors: a caller asks shouldProcessData for an event type, passes
 * matching events to processData, and calls flush to report whatever the processor has held back.
 */
public interface DataProcessor {
	
	/**
	 * Identifies whether the processor should handle the specific type
	 * 
	 * @param type The type of event to check if to process
	 * @return true if this processor is supposed to process this type, false otherwise.
	 */
	boolean shouldProcessData(String type);
	
	/**
	 * Process the given event. The implementation is responsible to handle any validation required and create the
	 * correct event (verify it's validity)
	 * 
	 * @param index The index to the event the the report should be sent to
	 * @param event The event to process
	 */
	void processData(String index, EventReport event);
	
	/**
	 * Flush the data stored during the data processing. All cached data should be processed and sent out to the server.
	 * Once it returns the implementation should assure it is fully processed and sent or an appropriate log will be written. 
	 */
	void flush();
	
	
}
