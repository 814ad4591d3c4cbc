package com.ibm.mobile.analytics.server.util;

import com.ibm.mobile.analytics.server.node.elasticsearch.IndexManager;
import com.ibm.mobile.analytics.server.rest.AdaptersResource;
import com.ibm.mobile.analytics.server.rest.DashboardResource;
import com.ibm.mobile.analytics.server.rest.DevicesResource;
import com.ibm.mobile.analytics.server.rest.NetworkResource;
import com.ibm.mobile.analytics.server.rest.PushResource;
import com.ibm.mobile.analytics.server.rest.SecurityResource;
import com.ibm.mobile.analytics.server.rest.ServersResource;
import com.ibm.mobile.analytics.server.rest.params.FilterParameters;
import com.ibm.mobile.analytics.server.util.config.Settings;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/*
 * The single instance that periodically runs the warm-up queries
 */
public class Warmers {
	// Singleton
	private static Warmers instance;

	// Logger
	private static final Logger logger = Logger.getLogger(Warmers.class.getName());
	/**
	 * Null whenever the warmers are not scheduled; startWarmers and stopWarmers switch it under
	 * the instance lock.
	 */
	private Timer timer = null;
	private static int frequencyInMilliseconds = 1000 * 60 * 10; // default is 10 minutes
	private static int warmersStartDelayInMilliseconds = 1000 * 10; // 10 seconds
	/**
	 * Stays false unless warmupFrequencyInSeconds is set to a positive value, so the 10-minute
	 * default never runs by itself.
	 */
	private static boolean enabled = false;
	private FilterParameters parameters = new FilterParameters();
	
	// REST resources queried by the warmers
	private AdaptersResource adaptersResource = new AdaptersResource();
	private DashboardResource dashboardResource = new DashboardResource();
	private DevicesResource devicesResource = new DevicesResource();
	private NetworkResource networkResource = new NetworkResource();
	private PushResource pushResource = new PushResource();
	private SecurityResource securityResource = new SecurityResource();
	private ServersResource serversResource = new ServersResource();

	/*
	 * Gets an instance of the single warmers instance
	 * 
	 * Reads the warmup frequency from the JNDI Settings instance variable
	 * The warmers are only enabled when the frequency is set to more than 0 seconds
	 */
	public static Warmers getInstance() {
		// The null check is unsynchronized, so concurrent first calls may construct more than once
		// and re-read the setting.
		if (instance == null) {
			instance = new Warmers();
			
			String warmerFrequencyProperty = (String) Settings.getInstance().getSettings().get("warmupFrequencyInSeconds");
			if (warmerFrequencyProperty != null) {
				// Example: "30" gives 30000 ms. A non-numeric value throws NumberFormatException
				// after instance is assigned, so the next call skips parsing. Values above about
				// 2147483 seconds overflow the int.
				frequencyInMilliseconds = Integer.parseInt(warmerFrequencyProperty) * 1000;
				if (frequencyInMilliseconds <= 0) {
					logger.info("Warmers have been disabled");
				} else {
					enabled = true;
				}
			}
			logger.info("Warmer frequency set to " + frequencyInMilliseconds + " milliseconds");
		}
		return instance;
	}
	
	/*
	 * Runs the warm-up queries against every index
	 */
	public void runWarmers() {
		logger.fine("Invoking warmers");
		// Each index gets seven queries per run, so the load grows with the number of indices.
		List<String> indexes = IndexManager.getIndicesList();
		for (String index : indexes) {
			dashboardResource.getSessionsHistogram(index, parameters);
			adaptersResource.getAdapterCallsHistogram(index, parameters);
			devicesResource.getSessionsHistogram(index, parameters);
			networkResource.getAllNetworkRequests(index, parameters);
			pushResource.getMediatorUsage(index, parameters);
			securityResource.getRealms(index, parameters);
			serversResource.getSessionsHistogram(index, parameters);
		}
	}
	
	/*
	 * Start the warmers
	 * Uses the frequency assigned from the JNDI settings
	 * 
	 */
	public synchronized void startWarmers() {
		// Repeat calls are ignored while a timer exists, and nothing is scheduled when disabled.
		if (timer == null && enabled) {
			timer = new Timer();
			// Fixed-delay schedule: the first run starts 10 s after this call, and each later run
			// starts one period after the previous run finishes.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runWarmers();
				}
			}, warmersStartDelayInMilliseconds, frequencyInMilliseconds);
		}
	}
	
	/*
	 * Stop the warmers
	 */
	public synchronized void stopWarmers() {
		if (timer != null) {
			// A cancelled Timer cannot be reused, so the field is cleared so that start can create
			// a new one.
			timer.cancel();
			timer = null;
		}
	}
}
