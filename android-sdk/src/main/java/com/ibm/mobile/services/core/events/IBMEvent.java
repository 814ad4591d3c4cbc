package com.ibm.mobile.services.core.events;

import java.util.Date;

/**
 * An IBMEvent defines the minimum requirements for a event
 * 
 */
public interface IBMEvent {

	/**
	 * @return The name of the event
	 */
	public String getName();

	/**
	 * @return The time any time associated with this event
	 */
	public Date getTime();

}
