package com.ibm.mobile.services.core.events;

/**
 * Simple interface for receiving {@link IBMEvent}s
 */
public interface IBMEventHandler {

	/**
	 * Receive events that were registered for by an observer
	 * 
	 * @param event
	 *            the event to be handled
	 */
	void handleEvent(IBMEvent event);
}
