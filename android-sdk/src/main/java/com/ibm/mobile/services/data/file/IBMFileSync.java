package com.ibm.mobile.services.data.file;

import com.ibm.mobile.services.core.internal.PelmeRixConfig;
import com.ibm.mobile.services.core.service.PelmeRixService;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import org.json.JSONObject;

/**
 * IBMFileSync class is only for internal use by Data SDK
 */
public final class IBMFileSync extends PelmeRixService {
	
	private static IBMFileSync instance = null;
	private String mBaseUrl;
	private String mAppId;
	
	private IBMFileSync() {
		PelmeRixConfig config = PelmeRixConfig.getInstance();
		mBaseUrl = config.getBaaSUrl();
		mAppId = config.getApplicationId();
		if (mAppId == null) {
			throw new RuntimeException(ResBundle.getString(15));
		}	
	}

	/**
	 * Method for initializing IBMFileSync service
	 * Customs must initialize IBMCore prior to initializing this service
	 */
	public static synchronized IBMFileSync initializeService() {
		if (instance == null) {
			instance = new IBMFileSync();
			instance.logInitSuccess();
		}
		return instance;
	}

	/**
	 * Method for getting the IBMFileSync service instance
	 * If the service has not been initialized a RuntimeException will be thrown
	 * Customs must initialize IBMFileSync first by calling "IBMFileSync.initializeService" method
	 */
	public static synchronized IBMFileSync getService() {
		if (instance == null) {
			throw new RuntimeException(ResBundle.getString(16));
		}
		return instance;
	}

	/**
	 * Method for getting the BaseURL configured for this service
	 */
	public String getBaseURL() {
		return mBaseUrl;
	}

	/**
	 * Method for getting the AppId configured for this service
	 */
	public String getAppId() {
		return mAppId;
	}
	
	/**
	 * Method for getting the PelmeRix parameters of this service
	 */
	public JSONObject getParams() {
		return this.params;
	}
}
