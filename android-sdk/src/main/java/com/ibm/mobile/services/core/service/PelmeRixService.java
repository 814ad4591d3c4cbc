package com.ibm.mobile.services.core.service;

import android.util.Log;

import com.ibm.mobile.services.core.internal.PelmeRixConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The base class for the Bluemix Mobile Services
 * All services must subclass this class
 */
public abstract class PelmeRixService {
	protected String TAG;
	protected JSONObject params;
	private static final String SERVICE_PROPERTY_VERSION = "version";
	
	private String version;
	
	/**
	 * Create an PelmeRixService.
	 */
	public PelmeRixService() {
		TAG = this.getClass().getName();
		params = PelmeRixConfig.getInstance().getPluginConfigurationSettings(this.getClass().getCanonicalName());
		
		Properties versionProperty = new Properties();
		InputStream in = getClass().getResourceAsStream("service.properties");
		if(null != in) {
			try {
				versionProperty.load(in);
				version = versionProperty.getProperty(SERVICE_PROPERTY_VERSION);
				if(null == version || version.equals("")) {
					throw new java.lang.RuntimeException("No version set for service with class " + getClass().getCanonicalName());
				}
			} 
			//Don't crash if the properties file can't be read
			catch ( java.io.IOException e) {
				Log.e(TAG,"Unable to parse service.properties file for " + getClass().getCanonicalName());
				version = "UNKNOWN";
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG,"Unable to close service.properties file for " + getClass().getCanonicalName());
				}
			}
		}
	}

	
	/**
	 * Return the version of this service.
	 * 
	 * @return version
	 */
	public String getVersion() {
		return version;
	}
    
    
    /**
     * Returns the name of this service. By default, this is just the class name of the instance.
     * 
     * @return The name of the service.
     */
    public String getName() {
    	return this.getClass().getName();
    }
    
    /**
     * Log init message on success
     */
    protected void logInitSuccess(){
    	Log.i(TAG, getClass().getSimpleName()+" SDK initialization successful. \n"+getClass().getSimpleName()+" SDK Version: "+getVersion());
    }
}
