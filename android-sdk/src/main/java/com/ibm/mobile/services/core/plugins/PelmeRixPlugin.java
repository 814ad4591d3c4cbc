package com.ibm.mobile.services.core.plugins;

import com.ibm.mobile.services.core.IBMPluginManager;

import org.json.JSONObject;

/**
 * All plugins must implement this interface.
 * 
 * The purpose of an PelmeRixPlugin implementor is to extend services of the IBM Mobile First Services core framework.
 * 
 * 
 */
public interface PelmeRixPlugin {
    /**
     * Initializes the plug-in with properties from the built configuration
     */
    public void initialize(IBMPluginManager pluginManager, JSONObject properties);
}
