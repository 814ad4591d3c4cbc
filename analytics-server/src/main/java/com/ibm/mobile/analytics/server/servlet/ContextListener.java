package com.ibm.mobile.analytics.server.servlet;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsDataStore;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.alert.scheduler.AlertsScheduler;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.AdministrationResource;
import com.ibm.mobile.analytics.server.util.DatastoreUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.ws.rs.core.Response;

/**
 * Main servlet listener.
 *
 * This contains startup/shutdown routines and starts up the
 * AnalyticSDKSingleton which will handle the event storage
 *
 */
public class ContextListener implements ServletContextListener {
	private static final Logger logger = Logger.getLogger(ContextListener.class.getName());
	private Timer timer;
	/**
	 * Both the delay before the first settings refresh and the period between refreshes, in
	 * milliseconds: 1 * 60 * 1000 = 60000.
	 */
	private final long THRESHOLD = 1*60*1000; // 1 min
	AdministrationResource administrationResource = new AdministrationResource();
	AlertsScheduler alertsScheduler = new AlertsScheduler();

	public ContextListener() {
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {

		// get the datastore
		AnalyticsDataStore analyticsDatastore = DatastoreUtility.getAnalyticsDataStore();

		// Initialize the Analytics SDK
		AnalyticsSDKSingleton.getInstance(analyticsDatastore);

		// start the alerts scheduler
		alertsScheduler.start();

		// Settings are refreshed for the "ralsalor" tenant only, and the first refresh runs one
		// THRESHOLD after startup, not at once.
		this.runTimer("ralsalor", THRESHOLD);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// stop the alerts scheduler
		alertsScheduler.stop();

		// Stops the settings refresh before the local node is closed, so no refresh is started
		// against a closed node.
		this.cancelTimer();
		// close the elasticsearch private node
		if(!DatastoreUtility.usingElasticsearchRemoteConnection()){
			NodeManager.close();
		}
	}
	
	/**
	 * Replaces the timer field without cancelling an earlier one, so calling this twice leaves the
	 * first timer running and out of reach of cancelTimer.
	 */
	protected void runTimer(final String tenant, long threshold) {
		timer = new Timer("Settings Configuration Timer");
		
		// With fixed-rate scheduling, runs that fall behind are made up in quick succession. An
		// uncaught exception in run ends the timer thread for good.
		timer.scheduleAtFixedRate(new TimerTask() { 
			  public void run() {
			    configureSdkSettings(tenant);
			  }
			}, threshold, threshold);
	}
	
	/**
	 * Throws a NullPointerException if runTimer has not run first.
	 */
	protected void cancelTimer() {
		timer.cancel();
	}
	
	/**
	 * Reads the tenant's settings and pushes only the keys that map to a ConfigurationKey into the
	 * SDK. Each run applies a freshly built map.
	 */
	private void configureSdkSettings(String tenant) {
		try {
			//Build configuration Map from the settings String
			Map<AnalyticsSDK.ConfigurationKey, String> config = new HashMap<AnalyticsSDK.ConfigurationKey, String>();  
			
			//Get Settings
			Response resp = administrationResource.getSettings(tenant);
			// Assumes the response entity is a JSON array string. Any other entity type fails this
			// cast with a ClassCastException, which the IOException handler does not catch.
			String entity = (String) resp.getEntity();
			JSONArray json = JSONArray.parse(entity);
			for (Object obj : json) {
				JSONObject jsonObj = (JSONObject) obj;
				String key = (String) jsonObj.get("key");
				AnalyticsSDK.ConfigurationKey configKey = AnalyticsSDK.ConfigurationKey.fromString(key);
				// Skips unknown keys, which come back as null, and also skips the DEFAULT_Tenant
				// key.
				if (configKey != null && !configKey.equals(AnalyticsSDK.ConfigurationKey.fromString("DEFAULT_Tenant"))) {
					// Every accepted setting must hold a JSON boolean. A setting whose value is
					// missing or not a boolean is skipped.
					Object value = jsonObj.get("value");
					if (value instanceof Boolean) {
						config.put(configKey, value.toString());
					}
				}
			}	
			//Set configuration
			logger.fine("Applying configuration object " + config.toString());
			// Passing null assumes the singleton was already created with the datastore in
			// contextInitialized.
			AnalyticsSDKSingleton.getInstance(null).setConfiguration(config);
		} catch (IOException e) {
			logger.fine("Unable to set SDK configuration settings. Unable to parse settings response " + e.getMessage());
		}
	}
}
