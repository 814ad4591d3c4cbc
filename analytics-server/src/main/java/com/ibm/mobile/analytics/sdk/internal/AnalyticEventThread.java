package com.ibm.mobile.analytics.sdk.internal;

import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;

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
 * The AnalyticEventThread runs separately from the thread that invokes any
 * AnalyticSDK events and processes the request. This {@link Thread} will wait
 * until the {@link AnalyticsSDK#getMinimumEventQueueDepth} is reached before it
 * processes the events and send them to the respective data stores.
 */
public class AnalyticEventThread extends Thread {

    public final Object THREAD_WAIT = new Object();

    // Data store that receives the events sent by this thread
    protected AnalyticsDataStore analyticsRepo = null;
    protected AnalyticsSDK sdk = null;
    protected ThreadPoolExecutor threadPool = null;
    protected BlockingQueue<Runnable> threadQueue = null;

    protected Timer timer;
    protected boolean timerSend = false;

    // Thread and queue variables
    private static final int THREAD_IDLE_TIME = 20; // idle time in seconds
    private static final int DEFAULT_NUM_QUEUES = 100;
    private static final int MIN_THREADS = 10;
    private static final int MAX_THREADS = 30;

    // Timer variables
    protected static final int DEFAULT_TIMER_PERIOD = 2000;

    private boolean stopThread = false;

    private static final String CLASS_NAME = AnalyticEventThread.class
            .getName();
    private static final String MESSAGE_BUNDLE = "com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle";
    private static final Logger logger = Logger
            .getLogger(CLASS_NAME, MESSAGE_BUNDLE);

    public AnalyticEventThread(AnalyticsSDK sdk,
            AnalyticsDataStore analyticsRepo) {
        this.sdk = sdk;
        this.analyticsRepo = analyticsRepo;

        initThreadPool();
        initTimer();
    }

    /**
     * Initialize the {@link ThreadPoolExecutor}.
     */
    protected void initThreadPool() {
        // Bounded queue of pending send tasks
        this.threadQueue = new ArrayBlockingQueue<Runnable>(
                DEFAULT_NUM_QUEUES);
        threadPool = new ThreadPoolExecutor(MIN_THREADS, MAX_THREADS,
                THREAD_IDLE_TIME, TimeUnit.SECONDS, threadQueue,
                new ThreadFactory() {

                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable);
                        thread.setDaemon(true);
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    }
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Initialize the {@link Timer} that will automatically notify this thread to send data.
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
     * Called from the timer thread to notify our main thread (which we rely on
     * having the same life cycle as this instance, and which is waiting on
     * THREAD_WAIT) that it should send events even though the queue isn't
     * deep enough. Obviously, if the queue is also deep enough, this will
     * be the reason we send events.
     */
    private void doTimerSend() {
        synchronized (THREAD_WAIT) {
            logger.finest("Triggering a timer-based send");
            timerSend = true;
            THREAD_WAIT.notifyAll();
        }
    }

    /**
     * Clean up timers threads and other resources when the thread is terminated.
     */
    public void stopThread() {
        shutdownTimer();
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

    public void run() {
        final String METHOD_NAME = "run";
        logger.entering(CLASS_NAME, METHOD_NAME);

        // Prefix the thread name so it can be identified
        setName("AnalyticEventThread-" + getName());

        while (!stopThread) {
            synchronized (THREAD_WAIT) {
                timerSend = false;
                while (!stopThread
                        && (sdk
                                .getAnalyticEventListSize() < sdk
                                    .getMinimumEventQueueDepth())
                        && !timerSend) {
                    try {
                        THREAD_WAIT.wait();
                    } catch (InterruptedException e) {
                        // No need to log an error on this exception, b/c it will only occur
                        // when we are shutting down, and if it occurs at any other point
                        // then we just loop again and re-wait.
                    }
                }
            }

            if (sdk.getAnalyticEventListSize() > 0) {
                ArrayList<EventReportContext> eventList = sdk
                        .getAnalyticEvents();
                logger.fine("Found analytics events to send to analytics repo: "
                        + eventList.size());
                doSend(eventList);
            }
        }

        if (sdk.getAnalyticEventListSize() > 0) {
            doSend(sdk.getAnalyticEvents());
        }
        threadPool.shutdown();
    }

    /**
     * Sends the event data to the analytics repository using the {@link AnalyticsForwarder} class.
     *
     * @param eventList
     */
    protected void doSend(ArrayList<EventReportContext> eventList) {
        AnalyticsForwarder forwarder = null;

        try {
            forwarder = new AnalyticsForwarder(eventList, analyticsRepo);
            threadPool.execute(forwarder);
        } catch (RejectedExecutionException rej) {
            // We were unable to send the events to a data store.  Log the error and call the event callback.
            logger.warning("Unable to send events to repository due to exception "
                    + rej);
            logger.warning("Consider scaling to multiple servers and load balancing network requests.");
            callCallback(eventList, rej);

        } catch (Exception e) {
            // Can't send any more events - log the error and call the event callback.
            logger.info("Unable to send events to repository due to exception "
                    + e);
            callCallback(eventList, e);
        }
    }

    /**
     * The Runnable object called asynchronously to send the event data to the analytics data store.
     */
    protected class AnalyticsForwarder implements Runnable {
        private ArrayList<EventReportContext> eventList;
        private AnalyticsDataStore analyticsRepo = null;

        public AnalyticsForwarder(ArrayList<EventReportContext> eventList,
                AnalyticsDataStore analyticsRepo) {
            this.eventList = eventList;
            this.analyticsRepo = analyticsRepo;
        }

        public void run() {
            try {
                logger.fine("Sending event to analytics repo");
                if (eventList.size() == 1) {
                    analyticsRepo.storeEvent(eventList.get(0));
                } else {
                    analyticsRepo.storeEvents(eventList);
                }
                callCallback(eventList, null);
            } catch (Exception e) {
                callCallback(eventList, e);
            }
        }

    }

    /**
     * Invokes the callback method to handle either an exception in sending the event data to the server, or success
     * in sending the event data to the server.
     *
     * @param events are the {@link EventReportContext} data that is being sent asynchronously
     * @param e is the exception that may have occurred for these events; will be null for successful response
     */
    public static void callCallback(ArrayList<EventReportContext> events,
            Exception e) {
        for (EventReportContext event : events) {
            AnalyticCallback callback = event.getCallback();
            if (callback != null) {
                logger.fine("Calling callback for event: " + event.getType());
                if (e != null) {
                    logger.fine("Calling handleError callback with arguments: "
                            + event.getOriginalEvent().toJSONObject()
                            + ", "
                            + e.getMessage());
                    callback.handleError(
                            event.getOriginalEvent().toJSONObject(), e);
                } else {
                    logger.fine("Calling handleSuccess for event with argument: "
                            + event.getOriginalEvent().toJSONObject());
                    callback.handleSuccess(event.getOriginalEvent()
                            .toJSONObject());
                }
            }
        }
    }
}
