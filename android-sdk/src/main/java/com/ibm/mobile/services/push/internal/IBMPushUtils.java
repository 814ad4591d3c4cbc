/*
 * Helpers of the push service that both push generations share: the values that the push registration keeps for
 * each application in the shared preferences, and the service's log lines.
 */
package com.ibm.mobile.services.push.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ibm.mobile.services.core.internal.IBMLogger;

public class IBMPushUtils {

	private static final String TAG = "IBMPush";

	/** The shared preferences of an application's push registration are named this, followed by its id */
	public static final String PREFERENCES_PREFIX = "com.ibm.mobile.services.push.";

	/**
	 * @return the value stored under the key for the application, or null
	 */
	public static String getContentFromSharedPreferences(Context context, String applicationId, String key) {
		return context.getSharedPreferences(PREFERENCES_PREFIX + applicationId, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void error(String message) {
		IBMLogger.e(TAG, message);
	}

	public static void entering(String method) {
		IBMLogger.t(TAG, "Entering " + method);
	}

	public static void exiting(String method) {
		IBMLogger.t(TAG, "Exiting " + method);
	}

	/**
	 * Logs the intent's action and extras.
	 */
	public static void dumpIntent(Intent intent) {
		StringBuilder dump = new StringBuilder("Intent ").append(intent.getAction());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				dump.append(", ").append(key).append('=').append(extras.get(key));
			}
		}
		IBMLogger.d(TAG, dump.toString());
	}
}
