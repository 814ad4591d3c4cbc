package com.ibm.mobile.services.core.events;

import android.content.Intent;

/**
 * A new intent has been added to an Activity, resulting in the onNewIntent() method being called.
 * A complete list of events can be found in {@link com.ibm.mobile.services.core.events}.
 * 
 * 
 */
public class IBMIntentEvent extends IBMBaseEvent {

	private final Intent intent;

	/**
	 * Constructor initializing all member variables
	 * 
	 * @param intent
	 */
	public IBMIntentEvent(Intent intent) {
		this.intent = intent;
	}

	/**
	 * The Intent added.
	 * 
	 * @return The new Intent for an Activity
	 */
	public Intent getIntent() {
		return intent;
	}
}
