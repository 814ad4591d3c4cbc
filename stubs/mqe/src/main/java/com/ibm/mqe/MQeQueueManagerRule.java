/*
 * Stand-in for MQ Everyplace's MQeQueueManagerRule: the queue manager's rules. This default one lets every
 * message put to a remote asynchronous queue be sent at once.
 */
package com.ibm.mqe;

public class MQeQueueManagerRule extends MQeRule {

	/** Called when the queue manager starts with this rule. */
	public void queueManagerActivate() throws Exception {
	}

	/** Called when the queue manager closes or takes other rules. */
	public void queueManagerClose() throws Exception {
	}

	/** Whether pending messages are to be sent now (noOfMsgs have just been put; msgFields is one of them). */
	public boolean triggerTransmission(int noOfMsgs, MQeFields msgFields) {
		return true;
	}
}
