/*
 * Queue-manager rule whose background thread wakes every triggerInterval milliseconds (5000). When
 * triggerTransmission(0, null) returns true, it asks the owning queue manager to transmit.
 * Whichever of activate or queueManagerActivate first finds th null starts the thread.
 * queueManagerClose clears the run flag, joins the thread and resets th.
 */
package com.ibm.mobile.server.transport.mqe;

import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeQueueManagerRule;

public class QueueManagerRules extends MQeQueueManagerRule implements Runnable {

    public static short[] version = {1,2,0};
    protected int triggerInterval = 5000;
    protected Thread th = null;
    /**
     * volatile so the loop sees the flag cleared by the closing thread.
     */
    protected volatile boolean backgroundThreadShouldRun = true;

    // Activate the rule when the queue manager is started
    public void queueManagerActivate() throws Exception {
        super.queueManagerActivate();

	if (th == null) {
	    th = new Thread(this, "QMgrTriggerThread");
	    backgroundThreadShouldRun = true;
	    th.start();
	}
    }

    // Deactivate the rule when the queue manager is stopped
    public void queueManagerClose() throws Exception {
	if (th != null) {
            backgroundThreadShouldRun = false;
	    // The loop checks the flag only after sleeping, so this join can block for about one full
	    // interval.
	    th.join();
	}
        th = null;
        super.queueManagerClose();
    }

    public void run() {
	while (backgroundThreadShouldRun) {
	    try {
		Thread.sleep(triggerInterval);
                if (triggerTransmission(0, null)) {
                    ((MQeQueueManager)owner).triggerTransmission();
                }
	    }
	    catch (Exception e) {
		// Errors are printed and the loop keeps running.
		e.printStackTrace(System.err);
	    }
	}
    }

    public void activate(Object thisOwner) {
        super.activate(thisOwner);

	if (th == null) {
	    th = new Thread(this, "QMgrTriggerThread");
	    th.start();
	}
    }
}
