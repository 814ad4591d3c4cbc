/*
 * Supplies the thread pool for async tasks: each call to newExecutorService builds a fresh
 * ThreadPoolExecutor from the fixed constants below, with no input from the plugin configuration.
 */
package com.ibm.mobile.services.core.plugins.http.impl;

import com.ibm.mobile.services.core.plugins.PelmeRixBasePlugin;
import com.ibm.mobile.services.core.plugins.http.IBMExecutorServiceFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates default ExecutorService according to default configuration
 *
 */
public class IBMDefaultExecutorFactory extends PelmeRixBasePlugin implements IBMExecutorServiceFactory {
    /**
     * Threads beyond the core five start only once the queue is full, and those extra threads end
     * after five idle seconds.
     */
    private final static int DEFAULT_CORE_POOL_SIZE = 5;
    private final static int DEFAULT_MAXIMUM_POOL_SIZE = 10;
    private final static int DEFAULT_IDLE_THREAD_TIMEOUT_SECONDS = 5;
    private final static int DEFAULT_MAXIMUM_QUEUE_LENGTH = 50;
    

	@Override
	public ExecutorService newExecutorService() {
        
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(DEFAULT_MAXIMUM_QUEUE_LENGTH);    // Record how many pending requests can be queued before executor service starts throwing an exception.
        // With ten threads busy and fifty tasks queued, the 61st pending submission is rejected by
        // the default abort policy with a RejectedExecutionException.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(DEFAULT_CORE_POOL_SIZE, DEFAULT_MAXIMUM_POOL_SIZE, DEFAULT_IDLE_THREAD_TIMEOUT_SECONDS, 
                TimeUnit.SECONDS, queue);   

        return threadPoolExecutor;
	}

}
