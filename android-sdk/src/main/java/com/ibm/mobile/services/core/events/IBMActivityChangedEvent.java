package com.ibm.mobile.services.core.events;

import android.app.Activity;

/**
 * This event is invoked when the current Activity changes. A complete list of events can be found
 * in {@link com.ibm.mobile.services.core.events}.
 * 
 */
public class IBMActivityChangedEvent extends IBMBaseEvent {

	private final Activity newActivity;
	private final Activity previousActivity;

	/**
	 * Constructor initializing all member variables
	 * 
	 * @param newActivity
	 *            the activity recently resumed
	 * @param previousActivity
	 *            the activity before this change
	 */
	public IBMActivityChangedEvent(Activity newActivity, Activity previousActivity) {
		this.newActivity = newActivity;
		this.previousActivity = previousActivity;
	}

	/**
	 * Obtain the new Activity which triggered this event
	 * 
	 * @return The newly resumed Activity
	 */
	public Activity getNewActivity() {
		return newActivity;
	}

	/**
	 * Obtain the existing/previous activity
	 * 
	 * @return The previous Activity
	 */
	public Activity getPreviousActivity() {
		return previousActivity;
	}

}
