/*
 * Periodically prunes a shared map of application records. A daemon thread sleeps, then drops each
 * entry whose last reference is older than the expiration age, and repeats until stopThread is
 * called. The map is the caller's own object, so removals are visible to whoever holds it.
 */
package com.ibm.mobile.analytics.sdk.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class CleanupThread extends Thread {
	private static final String CLASS_NAME = CleanupThread.class.getName();
	private static final String MESSAGE_BUNDLE = "com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle";
	private static final Logger logger = Logger.getLogger(CLASS_NAME, MESSAGE_BUNDLE);
	
	/**
	 * Volatile so that a stop requested from another thread is seen. It is only checked at the top
	 * of the loop, so a stop takes effect after the current sleep and sweep finish.
	 */
	private volatile boolean stopThread = false;
	private static long sleepTimeMs = (long) 24 * 60 * 60 * 1000;
	/**
	 * The defaults are one day between sweeps and seven days (604800 s) of idle time. Both are
	 * static, so the setters change them for every instance.
	 */
	private static long expirationSec = 7 * 24 * 60 * 60;
	private HashMap<String, AppInfo> appMap = null;

	public CleanupThread(HashMap<String, AppInfo> _appMap) {
		logger.fine("CleanupThread constructor");
		appMap = _appMap;
		setDaemon(true);
	}

	public void stopThread() {
		this.stopThread = true;
	}
	
	protected static void setSleepTimeMs(long _sleepTimeMs) {
		sleepTimeMs = _sleepTimeMs;
	}
	
	protected static void setExpirationSec(long _expirationSec) {
		expirationSec = _expirationSec;
	}

	public void setAppMap(HashMap<String, AppInfo> _appMap) {
		appMap = _appMap;
	}

	public void run() {

		String appId = null;
		AppInfo appInfo = null;
		long lastReferenceSec = 0;
		long currentSec = 0;

		while (!stopThread) {
			logger.fine("Going to sleep for millisec: " + sleepTimeMs);
			try {
				// An interrupt only cuts the sleep short: the sweep still runs, and the loop goes
				// on unless stopThread was set.
				Thread.sleep(sleepTimeMs);
			} catch (InterruptedException e) {
				logger.fine("Caught InterruptedException during sleep.  Moving on.");
			}

			logger.fine("Starting cycle in CleanupThread.  Size of map: " + appMap.size());

			
			// if any of the applications haven't been referenced in a while
			// simply delete them from the map.  they will be repopulated
			// if a new reference is received.
			for (Iterator<String> appIdIter = appMap.keySet().iterator(); appIdIter.hasNext();) {
				appId = appIdIter.next();
				appInfo = appMap.get(appId);
				lastReferenceSec = appInfo.getLastReferenceSec();
				currentSec = System.currentTimeMillis() / 1000;

				// The test is strictly greater: with the default expiration, a record last
				// referenced at 1000 s survives until currentSec reaches 605801.
				if (currentSec - lastReferenceSec > expirationSec) {
					logger.fine("Removing appID per expiration: " + appId);
					appIdIter.remove();
				}

			}

		}

	}

}
