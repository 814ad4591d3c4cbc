/*
 * Base activity that bootstraps the SDK in onCreate and turns the activity lifecycle into SDK
 * events. Whenever a different activity becomes current, it dispatches an activity-changed event
 * carrying the new and the previous activity, followed by an intent event for the delivering
 * intent.
 */
package com.ibm.mobile.services.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ibm.mobile.services.core.events.IBMActivityChangedEvent;
import com.ibm.mobile.services.core.events.IBMIntentEvent;

/**
 * Base class for Activities in order to identify them.
 */
public abstract class IBMBaseActivity extends Activity {
	
	/**
	 * Static, so it tracks the last activity that dispatched across all subclasses; it is null
	 * before the first one.
	 */
	private static Activity currentActivity;

	/**
	 * Returns the BackendId for an activity. Plugins will identify activities by its BackendId.
	 * @return backend ID
	 */
	public abstract String getBackendId();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// bootstrap the SDK
		PelmeRix.initializeSDK(this);
		
		// get activity information and broadcast as an event
		dispatchActivityChangedEvent();

		// if there is an intent, dispatch an intent event
		Intent intent = getIntent();
		if (intent != null) {
			PelmeRix.dispatchEvent(new IBMIntentEvent(intent));
		}		
	}
	
	private void dispatchActivityChangedEvent() {
		if (this != currentActivity) {
			IBMActivityChangedEvent IActivityChangedEvent = new IBMActivityChangedEvent(this, currentActivity);
			currentActivity = this;
			PelmeRix.dispatchEvent(IActivityChangedEvent);							
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// get activity information and broadcast as an event
		dispatchActivityChangedEvent();

		// generate activity intent event
		PelmeRix.dispatchEvent(new IBMIntentEvent(intent));
	}
}
