/*
 * Stand-in for MQ Everyplace's MQeMessageListenerInterface: told of each message that arrives on a queue.
 */
package com.ibm.mqe;

public interface MQeMessageListenerInterface {

	void messageArrived(MQeMessageEvent event);
}
