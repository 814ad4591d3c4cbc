package com.ibm.mobile.services.core.plugins.http;

import com.ibm.mobile.services.core.plugins.PelmeRixPlugin;

import java.util.concurrent.ExecutorService;

/**
 * Providers of {@link ExecutorService} instances can implement this
 * interface in order to plug into the IBM Mobile First Services async task handling.
 */
public interface IBMExecutorServiceFactory extends PelmeRixPlugin {
    /**
     * Factory method used to create {@link ExecutorService} instances
     * for asynchronous tasks within the IBM Mobile First Services client
     * 
     * @return
     *  A new {@link ExecutorService} 
     */
    public ExecutorService newExecutorService();
}
