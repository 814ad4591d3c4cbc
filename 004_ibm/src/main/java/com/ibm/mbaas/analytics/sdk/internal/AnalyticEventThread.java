package com.ibm.mbaas.analytics.sdk.internal;

import com.ibm.mbaas.analytics.sdk.AnalyticCallback;
import com.ibm.mbaas.analytics.sdk.AnalyticsSDK;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The thread that checks the thread safe list and sends data out. 
 * 
 */
public class AnalyticEventThread extends Thread {
	
	public final Object THREAD_WAIT = new Object();

	protected AnalyticsRepo analyticsRepo = null;
	protected AnalyticsSDK sdk = null;

	protected ThreadPoolExecutor threadPool = null;
	protected BlockingQueue<Runnable> threadQueue = null;
	
	// The timer to use to trigger a send of data that has not yet reached the minQueueDepth.
	protected Timer timer;
	protected boolean timerSend = false;
	
	// The maximum idle time for worker threads
	private static final int THREAD_IDLE_TIME = 20; // 20 seconds
	
	// The maximum number of tasks that can be queued up to send before they are rejected.
	private static final int DEFAULT_NUM_QUEUES = 900;
	
	// The minimum number of threads that will be started in the thread pool
	private static final int MIN_THREADS = 10;
	
	// The maximum number of threads that will be started in the thread pool
	private static final int MAX_THREADS = 30;
	
	//Timer interval 2 seconds before we timeout and send what we have to storage
    protected static final int DEFAULT_TIMER_PERIOD = 2000;

	private boolean stopThread = false;
	
	private static final String CLASS_NAME = AnalyticEventThread.class.getName();
	private static final String MESSAGE_BUNDLE = "com.ibm.mbaas.analytics.sdk.resources.MobileAnalyticsResourceBundle";
	private static final Logger logger = Logger.getLogger(CLASS_NAME, MESSAGE_BUNDLE);
	
	/**
	 * Creates an AnalyticEventThread.
	 * 
	 * @param sdk The reference used to call back into the engine to manage
	 * scheduling of sends to the Analtyics repository.
	 */
	public AnalyticEventThread(AnalyticsSDK sdk) {
		super();
		
		this.sdk = sdk;
		
		// Initialize the thread pool to process events
		initThreadPool();
		
		// Initialize the analytics repository
		initRepository();
		
		// initialize the timer used to send events that have not reached minimum queue depth after a timeout.
		initTimer();
	}
	
	/**
	 * Initializes the connection to the analytics repo.
	 */
	protected void initRepository() {
		this.analyticsRepo = AnalyticsRepoFactory.getAnalyticsRepo();
	}	
	
	/**
	 * Initialize the thread pool to process events
	 */
	protected void initThreadPool() {
		threadQueue = new ArrayBlockingQueue<Runnable>(DEFAULT_NUM_QUEUES);
		threadPool = new ThreadPoolExecutor(MIN_THREADS, MAX_THREADS, THREAD_IDLE_TIME, TimeUnit.SECONDS, threadQueue, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread result = new Thread(r);
				
				// Ensure that the threads won't keep the JVM alive if the main thread exits.
				result.setDaemon(true);
				
				// Make sure these threads are at normal priority.
				result.setPriority(Thread.NORM_PRIORITY);
				
				// Return
				return result;
			}
		});
	}
	
	/**
	 * Initializes the timer used for sending events that have not reached minimum queue depth.
	 */
	protected void initTimer() {
		this.timer = new Timer("AnalyticEventTimer", true);
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				doTimerSend();
			}
		}, DEFAULT_TIMER_PERIOD, DEFAULT_TIMER_PERIOD);
	}
	
	/**
	 * Prematurely ends the listener thread.
	 */
	public void stopThread() {
		
		// Stop the timer.
		shutdownTimer();
	
		// Stop the thread.
		synchronized (THREAD_WAIT) {
			stopThread = true;
			THREAD_WAIT.notifyAll();
		}
	}

	/**
	 * Shuts down the timer
	 */
	protected void shutdownTimer() {
		timer.cancel();
	}
	
	@Override
	public void run() {
		final String METHOD_NAME = "run";
		logger.entering(CLASS_NAME,METHOD_NAME);
		
		setName("AnalyticEventThread-"+getName());
		
		while(!stopThread) {
			synchronized(THREAD_WAIT) {
				timerSend = false;
				while(!stopThread && sdk.getAnalyticEventListSize() < sdk.getMinimumEventQueueDepth() && !timerSend) {
					try {
						THREAD_WAIT.wait(); // Wait for a minQueueDepth event to trigger us.
					}
					catch (InterruptedException e) {
						// Nothing to do here
					}
				}
			}
			
			// Grab our events from the sdk thread safe list.
			if(sdk.getAnalyticEventListSize() > 0) {
				ArrayList<AnalyticEvent> eventList = sdk.getAnalyticEvents();
				// Send events to our repo, in a thread from the thread pool              
				logger.fine("Found analytics events to send to analytics repo: " + eventList.size());
                doSend(eventList);
            }
		} // while
		
		threadPool.shutdownNow();
	}
	
	protected void doSend(ArrayList<AnalyticEvent> eventList) {
		
		// Start a send to the analytics repo
		AnalyticsForwarder forwarder = null;
		try {
			forwarder = new AnalyticsForwarder(eventList, analyticsRepo);
			threadPool.execute(forwarder);
		} catch (RejectedExecutionException rej) {
			logger.info("Unable to send events to repository due to exception " + rej);
			callCallback(eventList, rej);
		} catch(Exception e) {
			logger.info("Unable to send events to repository due to exception " + e);
			callCallback(eventList, e);
		}
	}
	
	/**
	 * Causes the thread to awake and send an events that have not reached
	 * minimum queue depth required for sending.
	 */
	private void doTimerSend() {
        synchronized (THREAD_WAIT) {
        	logger.finest("Triggering a timer-based send");
        	timerSend = true;
        	THREAD_WAIT.notifyAll();
        }
	}

	/**
	 * <p>
	 * Class to send the analytics event to the repository in a separate thread
	 */
	protected class AnalyticsForwarder implements Runnable {
			private ArrayList<AnalyticEvent> eventList;
			private AnalyticsRepo analyticsRepo = null;

		public AnalyticsForwarder(ArrayList<AnalyticEvent> eventList, AnalyticsRepo analyticsRepo) {
			this.eventList = eventList;
			this.analyticsRepo = analyticsRepo;
		}
		
		@Override
		public void run() {
			try{
				// Send the event to the repo - FINE for each...
				logger.fine("Sending event to analytics repo");
				if(eventList.size() == 1){
				    analyticsRepo.sendEvent(eventList.get(0));
				}else{
				    analyticsRepo.sendBatchEvent(eventList);
				}
				callCallback(eventList, null);
			} catch (Exception e){
				callCallback(eventList, e);
			}
		} // run
	}
	
	public static void callCallback(ArrayList<AnalyticEvent> events, Exception e){
	    for(AnalyticEvent event:events){
            // Based on whether the send succeeded or not, call the appropriate callback
            logger.fine("Calling callback for event: " + event.getType());
            AnalyticCallback callback = event.getCallback();
            if(callback != null) {
                if(e != null) {
                    logger.fine("Calling handleError callback due to exception: " + e.getMessage());
                    callback.handleError(event.getOriginalEvent(), e);
                } else {
                    logger.fine("Calling handleSuccess for event: " + event.getType());
                    callback.handleSuccess(event.getOriginalEvent());
                }
            }
	    }
    }

}
