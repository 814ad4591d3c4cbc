package com.ibm.mobile.services.core.plugins;

import android.content.Context;
import android.util.Log;

import com.ibm.mobile.services.core.PelmeRixConfig;
import com.ibm.mobile.services.core.IBMPluginManager;
import com.ibm.mobile.services.core.events.IBMEvent;
import com.ibm.mobile.services.core.events.IBMEventHandler;
import com.ibm.mobile.services.core.events.IBMInitializationCompleteEvent;

import org.json.JSONObject;

/**
 * Base class for all IBM Mobile First Services plugins. Implements the {@link IBMEventHandler} interface
 * to manage the initialization sequence of plugins.
 * 
 */
public abstract class PelmeRixBasePlugin implements PelmeRixPlugin, IBMEventHandler {
    
    /**
     * Used for logging output messages into LogCat.
     */
	private final static String TAG = PelmeRixBasePlugin.class.getName();

    /**
     * Configuration service field
     */
	private PelmeRixConfig wlConfig;

    /**
     * Application context field
     */
    private Context context;

    /**
     * The plug-in manager the plug-in was loaded in.
     */
    private IBMPluginManager pluginManager;

	/**
	 * @see PelmeRixPlugin#initialize(IBMPluginManager, JSONObject)
	 */
	@Override
	public void initialize(IBMPluginManager pluginManager,
			JSONObject properties) {
		
		if (null != this.pluginManager) {
			throw new RuntimeException("Plugin " + this.getClass().getCanonicalName() + " already initialized.");
		}
  
		this.pluginManager = pluginManager;
		
		this.context = pluginManager.getContext();
		
		this.wlConfig = pluginManager.getConfig();
		
	}

	/**
     * The configuration service.
     *
     * @return A {@link PelmeRixConfig} object.
     */
	public PelmeRixConfig getConfig() {
		
		return wlConfig;
	}

	/**
	 * The plug-in manager.
	 */
	public IBMPluginManager getPluginManager() {
		
		return pluginManager;
	}
	
	public Context getContext() {
		
		return context;
	}



	@Override
	public void handleEvent(IBMEvent event) {
		
		if (event instanceof IBMInitializationCompleteEvent) {
			
			postInit();
		}
	}



	public void postInit() {
		Log.d(TAG, "postInit " + this.getClass().getCanonicalName());
		
	}

}
