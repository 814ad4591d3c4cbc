/*
 * Resolves a data service base URL, application id and client key, and uses them to start the
 * IBMData singleton with this plugin as its delegate. initialize runs first and may store an
 * endpoint parameter. handleEvent then acts only on the initialization-complete event, filling in
 * any value still missing from the plugin manager's configuration.
 */
package com.ibm.mobile.services.data;

import android.util.Log;

import com.ibm.mobile.services.core.PelmeRix;
import com.ibm.mobile.services.core.PelmeRixConfig;
import com.ibm.mobile.services.core.IBMPluginManager;
import com.ibm.mobile.services.core.events.IBMEvent;
import com.ibm.mobile.services.core.events.IBMInitializationCompleteEvent;
import com.ibm.mobile.services.core.plugins.PelmeRixBasePlugin;
import com.ibm.mobile.services.data.internal.IBMDataDelegate;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IBMDataService extends PelmeRixBasePlugin implements IBMDataDelegate{

	private String appId;
	private String mClientId;
	private String baseUrl;

	private static final String CONTEXT_ROOT = "/data";
	private static final String TAG = "DataServicePlugin";

	@Override
	public void initialize(IBMPluginManager manager, JSONObject params) {
		super.initialize(manager, params);

		// A readable endpoint parameter overrides the default. A malformed one only logs a warning
		// and leaves baseUrl null.
		if (params.has("endpoint")) {
			try {
				baseUrl = params.getString("endpoint");
			}
			catch (JSONException e) {
				Log.w(TAG, String.format(Messages.errorReadingEndpointParam, e));	
			}
		}
	}

	@Override
	public void handleEvent(IBMEvent evt) {

		if (evt instanceof IBMInitializationCompleteEvent) {

			PelmeRixConfig config = PelmeRix.getPluginManager().getConfig();

			// Example: a configured URL ending ".../api" becomes ".../api/data".
			if (baseUrl == null) {
				baseUrl = config.getBaaSURL() + CONTEXT_ROOT;
			}

			// appId
			try {
				appId = config.getApplicationId();
			} catch (RuntimeException ex) {
				// A random UUID stands in so initialization can still go ahead.
				appId = UUID.randomUUID().toString();
				Log.e(TAG, Messages.errorNoAppId);
			}

			// IBMData runs on the IBMBluemix configuration: before IBMBluemix.initialize it cannot start, and the
			// SDK starts without it.
			try {
				IBMData.getSingleton().setDelegate(this);

				IBMData.getSingleton().init(getContext(), getBaseUrl(), getAppId(), getAppKey(), null);
			} catch (RuntimeException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
	}

	private String getBaseUrl() {
		return baseUrl;
	}

	private String getAppId() {
		return appId;
	}

	// Client id: the app id followed by a random nine-digit number
	private String getAppKey() {
		// Generated once and cached, so later calls return the same key.
		if (mClientId == null) {
			long start = 100000000L;
			long end = 999999999L;
			long range = end - start + 1L;
			// range is 900000000 and nextDouble is in [0,1), so appKey falls in
			// 100000000..999999999, inside int range; 0.5 gives 550000000.
			long fraction = (long) (range * new Random().nextDouble());
			int appKey = (int) (fraction + start);
			mClientId = getAppId() + "-" + Integer.toString(appKey);
		}
		return mClientId;
	}
	
	@Override
	public void timerStats(Map<String, Map<String, Long>> map){
	}
}
