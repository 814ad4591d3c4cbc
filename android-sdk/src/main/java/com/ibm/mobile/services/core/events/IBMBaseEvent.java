package com.ibm.mobile.services.core.events;

import java.util.Date;

/**
 * The base class for PelmeRix events
 * 
 */
public abstract class IBMBaseEvent implements IBMEvent {

	private final Date date = new Date();

	/**
	 * By default, the name is the fully qualified class name
	 * 
	 * @see com.ibm.mobile.services.core.events.IBMEvent#getName()
	 */
	@Override
	public String getName() {
		return this.getClass().getName();
	}

	/**
	 * Time is set in the constructor for all events
	 * 
	 * @see com.ibm.mobile.services.core.events.IBMEvent#getTime()
	 */
	@Override
	public Date getTime() {
		return date;
	}
}
