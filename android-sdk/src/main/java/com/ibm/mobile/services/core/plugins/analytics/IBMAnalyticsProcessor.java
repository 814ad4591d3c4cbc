package com.ibm.mobile.services.core.plugins.analytics;

import com.ibm.mobile.services.core.plugins.PelmeRixPlugin;

/**
 * Class responsible for implementing Analytics data-processing
 * plug-ins.
 * 
 * Note that plug-in initialization methods are not thread-safe. Plug-in
 * code must be prepared to be called from multiple threads simultaneously
 * once the initialization methods have run to completion and the plug-in
 * is actually in use
 */
public interface IBMAnalyticsProcessor extends PelmeRixPlugin {
    /**
     * Reports a single event with the given data portion being
     * represented by the given type identifier. 
     * 
     * Implementors of report event should avoid taking any action that requires
     * a large amount of processing time as this could cause the app to become 
     * non-responsive.
     * 
     * @param type a text string representing the type of data recorded.
     * @param data the data of the event.
     */
    public void reportEvent(String type, Object data);
}
