/*
 * Lazily creates one shared AnalyticsSDK on the first getInstance call, built from that caller's
 * data store and the SDK settings held by Settings, and returns the same object on every later
 * call.
 */
package com.ibm.mobile.analytics.server;

import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsDataStore;
import com.ibm.mobile.analytics.server.util.config.Settings;

/**
 * This should be the only reference in the Java code base to the AnalyticsSDK object.
 * 
 * If you need access to the AnalyticsSDK use this class.
 * 
 */
public class AnalyticsSDKSingleton
{
	/**
	 * Stays null until the first getInstance call fills it.
	 */
	protected static AnalyticsSDK	singleton	= null;

	protected AnalyticsSDKSingleton()
	{
	}

	/**
	 * Get the one and only AnalyticsSDK instance.
	 * @param datastore The datastore you wish to use.
	 * @return the AnalyticsSDK instance.
	 */
	public static synchronized AnalyticsSDK getInstance(AnalyticsDataStore datastore)
	{
		// Only the first caller's datastore is used; once the instance exists, later datastore
		// arguments are ignored.
		if (singleton == null)
		{
			singleton = AnalyticsSDK.createInstance(datastore, Settings.getInstance().getSDKSettings());
		}

		return singleton;
	}

}
